import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts, the splash runs and hands over to the menu, the config is read. */
public class StartTest {
    @Test
    public void splashHandsOverToTheMenuWithTheConfigRead() throws Exception {
        GameHarness.start();
        Object intro = GameHarness.screen();
        assertTrue(intro instanceof IntroScreen);
        assertEquals("Journey", GameCanvas.gameName);
        assertArrayEquals(new String[]{"logo1", "logo2"}, GameCanvas.menuItems);
        assertTrue(GameCanvas.controlHint);
        assertEquals("http://localhost:8080/tj1", MenuScreen.urls[0]);
        assertEquals("/info2.png", MenuScreen.imagePaths[1]);
        assertEquals("空", GameHarness.canvas.slotTimes[0]);
        // fire cuts the 40-tick logo wait; the three bars then take 60 ticks
        assertEquals(0, ((Byte) GameHarness.field(intro, "state")).intValue());
        GameHarness.canvas.keyPressed(GameHarness.FIRE);
        GameHarness.waitFor(() -> (Byte) GameHarness.field(intro, "state") == 2, 500);
        int from = GameHarness.canvas.frameTicks;
        GameHarness.canvas.keyReleased(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.screen() instanceof MenuScreen, 10000);
        int took = GameHarness.canvas.frameTicks - from;
        assertTrue("bars took " + took, took >= 58 && took <= 62);
    }
}
