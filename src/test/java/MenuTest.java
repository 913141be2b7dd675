/*
 * Drives the main menu with GameHarness key presses and ticks, then reads MenuScreen fields by
 * name to check the fade-in, the falling flowers, the seven-item wrap, the volume dialog, the help
 * and about texts, and the exit and game center dialogs. Each test starts from the MenuScreen that
 * GameHarness.menu or menuItem hands back. SoundPlayer.volume and GameView.musicPlaying are
 * static, so later assertions in a test depend on the presses made before them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The main menu, volume and music, help and about, and backing out of exit and game center. */
public class MenuTest {
    private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE;

    /**
     * Callers cast the result to the boxed type the field holds, such as Byte for state and
     * Integer for selected.
     */
    static Object field(Object target, String name) throws Exception {
        return GameHarness.field(target, name);
    }

    @Test
    public void theMenuFadesInFlowersFallAndTheSevenItemsWrap() throws Exception {
        MenuScreen menu = GameHarness.menu();
        // entering the menu again starts its fade-in again
        GameHarness.frozen(() -> GameCanvas.pendingScene = 1);
        GameHarness.ticks(1);
        assertEquals(0, ((Byte) field(menu, "state")).intValue());
        // while it fades, the menu shows through the dark overlay
        Image frame = Image.createImage(240, 320);
        int[] pixels = new int[240 * 320];
        GameHarness.frozen(() -> {
            menu.render(frame.getGraphics());
            frame.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        });
        int lit = 0;
        for (int pixel : pixels) {
            lit |= pixel & 0xffffff;
        }
        assertTrue(lit != 0);
        // The same array is read again after GameHarness.menu, so a changed y shows that the first
        // flower moved in between.
        int[][] flowers = (int[][]) field(menu, "particles");
        int y = flowers[0][1];
        GameHarness.menu();
        assertTrue(flowers[0][1] != y);
        // the badge shows where info pages exist
        assertTrue(GameCanvas.hasExitLinks);
        assertNotNull(field(menu, "badgeImage"));
        // With seven items, UP from item 0 wraps to 6 and DOWN from 6 wraps back to 0.
        GameHarness.press(UP);
        assertEquals(6, field(menu, "selected"));
        GameHarness.press(DOWN);
        assertEquals(0, field(menu, "selected"));
    }

    @Test
    public void volumeChangesInTensAndConfirmAppliesIt() throws Exception {
        // Item 2 opens the volume dialog at 10, and each RIGHT adds 10, so two presses give 30.
        // FIRE copies that into SoundPlayer.volume, and with a nonzero volume the music plays and
        // a player exists.
        MenuScreen menu = GameHarness.menuItem(2);
        GameHarness.press(FIRE);
        assertEquals(10, field(menu, "volume"));
        GameHarness.press(RIGHT);
        GameHarness.press(RIGHT);
        assertEquals(30, field(menu, "volume"));
        GameHarness.press(FIRE);
        assertEquals(30, SoundPlayer.volume);
        assertTrue(GameView.musicPlaying);
        assertNotNull(field(SoundPlayer.class, "player"));
        // back discards
        GameHarness.press(FIRE);
        // RIGHT raises the edit, but the right soft key closes the dialog with busy false and
        // SoundPlayer.volume still 30, so only FIRE applies an edited value.
        GameHarness.press(RIGHT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertFalse((Boolean) field(menu, "busy"));
        assertEquals(30, SoundPlayer.volume);
        // down to 0, not below, and confirm stops the music
        GameHarness.press(FIRE);
        // Six LEFT presses from 30 would go to -30; the value stops at 0, and confirming 0 turns
        // the music off.
        for (int i = 0; i < 6; ++i) {
            GameHarness.press(LEFT);
        }
        assertEquals(0, field(menu, "volume"));
        GameHarness.press(FIRE);
        assertEquals(0, SoundPlayer.volume);
        assertFalse(GameView.musicPlaying);
    }

    @Test
    public void helpAndAboutShowTheirWrappedTextsAndScroll() throws Exception {
        // The help window shows 16 lines, so itemIndex, the top line, can reach at most
        // help.length - 16. For example, with 20 lines it stops at 4, and UP takes it back to 3.
        MenuScreen menu = GameHarness.menuItem(3);
        GameHarness.press(FIRE);
        String[] help = (String[]) field(menu, "menuLines");
        assertEquals("操作说明：", help[0]);
        assertTrue(help.length > 16);
        GameHarness.press(DOWN);
        GameHarness.press(DOWN);
        assertEquals(2, field(menu, "itemIndex"));
        for (int i = 0; i < help.length; ++i) {
            GameHarness.press(DOWN);
        }
        // the scroll stops where the last line shows
        assertEquals(help.length - 16, field(menu, "itemIndex"));
        GameHarness.press(UP);
        assertEquals(help.length - 17, field(menu, "itemIndex"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // The about text is read from the same menu object after the right soft key closed help.
        GameHarness.menuItem(4);
        GameHarness.press(FIRE);
        assertEquals("一款动作角色扮演游戏。", ((String[]) field(menu, "menuLines"))[0]);
        GameHarness.press(GameHarness.RIGHT_SOFT);
    }

    @Test
    public void exitAndGameCenterGoBackOnTheirBackKeys() throws Exception {
        // Items 5 and 6 each open a dialog that sets busy. The right soft key leaves the first,
        // and FIRE on the second dialog's starting choice leaves it; neither destroys the MIDlet
        // nor sends a platform request.
        MenuScreen menu = GameHarness.menuItem(5);
        GameHarness.press(FIRE);
        assertTrue((Boolean) field(menu, "busy"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertFalse((Boolean) field(menu, "busy"));
        GameHarness.menuItem(6);
        GameHarness.press(FIRE);
        assertTrue((Boolean) field(menu, "busy"));
        GameHarness.press(FIRE);
        assertFalse((Boolean) field(menu, "busy"));
        assertFalse(GameHarness.destroyed);
        assertTrue(GameHarness.platformRequests.isEmpty());
    }
}
