/*
 * Checks the world of a new game: where map 1 puts the player, movement and scrolling, sliding
 * past a wall's end, a wandering NPC's range, facing an NPC or hotspot before FIRE, and the change
 * to map 2. Each test starts from GameHarness.newGame and moves the player by holding keys for a
 * tick count or until a condition. It then reads pixel positions and GameView fields. animIndex %
 * 4 gives the facing; 0 is up and 2 is left, as the walks into walls show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The world on a new game, walking, events and map change, with STAGECHANGE and EFFECTSCREEN. */
public class WorldTest {
    private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT;

    @Test
    public void newGameLoadsMapOneWhereInitPutsThePlayer() throws Exception {
        // The start puts him at x 104, y 160, facing 1, with three actors on the map.
        GameView view = GameHarness.newGame();
        assertEquals(1, GameView.currentMapId);
        assertEquals("青石村", view.mapName);
        assertEquals(104, view.player.x);
        assertEquals(160, view.player.y);
        assertEquals(1, view.player.animIndex % 4);
        // hp is physical 10 x grownHp 20; the level is init.txt's
        assertEquals(200, view.player.maxHp);
        assertEquals(200, view.player.hp);
        assertEquals(1, view.player.level);
        assertEquals(3, view.actors.size());
    }

    @Test
    public void directionKeysMoveAndScrollUntilBlocked() throws Exception {
        GameView view = GameHarness.newGame();
        GameHarness.idle(view);
        // 4 px a tick; the view follows once he passes the screen's middle; NPC 1 at x 168 stops him
        GameHarness.holdUntil(RIGHT, () -> false, 20);
        assertEquals(156, view.player.x);
        assertEquals(36, GameHarness.field(view, "viewX"));
        assertEquals(156, GameHarness.field(view, "camX"));
        // the empty base cell at column 3 stops him going left
        GameHarness.holdUntil(LEFT, () -> false, 30);
        assertEquals(72, view.player.x);
        assertEquals(0, GameHarness.field(view, "viewX"));
        // the wall row 6 stops him going up
        GameHarness.holdUntil(UP, () -> false, 20);
        assertEquals(120, view.player.y);
        assertEquals(0, view.player.animIndex % 4);
    }

    @Test
    public void aBlockedStepSlidesTowardTheFreeSide() throws Exception {
        GameView view = GameHarness.newGame();
        GameHarness.idle(view);
        // at x 148 his feet cover columns 8 and 9; the wall row ends at column 8
        GameHarness.holdUntil(RIGHT, () -> view.player.x == 148, 20);
        GameHarness.holdUntil(UP, () -> view.player.y == 120, 20);
        GameHarness.hold(UP, 1);
        assertEquals(152, view.player.x);
        assertEquals(120, view.player.y);
        // clear of the wall, he goes up
        GameHarness.holdUntil(UP, () -> view.player.y < 112, 10);
        assertEquals(152, view.player.x);
    }

    @Test
    public void wanderingNpcStaysNearHome() throws Exception {
        GameView view = GameHarness.newGame();
        // For 150 ticks NPC 2 must stay within 54 px of home on each axis and leave home at least
        // once.
        Actor walker = GameHarness.npc(view, 2);
        assertTrue(walker.moving);
        boolean moved = false;
        for (int i = 0; i < 150; ++i) {
            GameHarness.ticks(1);
            moved |= walker.x != walker.homeX || walker.y != walker.homeY;
            assertTrue(Math.abs(walker.x - walker.homeX) <= 54 && Math.abs(walker.y - walker.homeY) <= 54);
        }
        assertTrue(moved);
    }

    @Test
    public void facingAnNpcShowsTheArrowAndFireRunsItsEvent() throws Exception {
        GameView view = GameHarness.newGame();
        GameHarness.idle(view);
        GameHarness.holdUntil(RIGHT, () -> view.player.x == 156, 20);
        assertTrue((Boolean) GameHarness.field(view, "showArrow"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameView.state == 4, 2000);
        assertEquals("阿若", GameHarness.field(view, "dialogueSpeaker"));
    }

    @Test
    public void aHotspotRunsOnlyWhenTouchedInItsDirection() throws Exception {
        GameView view = GameHarness.newGame();
        GameHarness.idle(view);
        // the sign at column 8, row 11 wants the player facing down
        GameHarness.holdUntil(DOWN, () -> view.player.y == 192, 20);
        GameHarness.holdUntil(RIGHT, () -> view.player.x == 124, 20);
        GameHarness.ticks(2);
        assertNull(GameHarness.field(view, "foundTask"));
        GameHarness.hold(DOWN, 1);
        GameHarness.ticks(2);
        assertTrue((Boolean) GameHarness.field(view, "showArrow"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> (Boolean) GameHarness.field(view, "bannerShowing"), 2000);
        assertEquals("村口的告示", ((java.util.Vector) GameHarness.field(view, "bannerLines")).elementAt(0));
    }

    @Test
    public void stageChangeTakesHimToMapTwoBehindATransition() throws Exception {
        GameView view = GameHarness.newGame();
        GameHarness.idle(view);
        GameHarness.holdUntil(RIGHT, () -> view.player.x == 156, 20);
        // The route right, up to 64, right to 440 and down to 160 puts him beside the exit. RIGHT
        // stays pressed until state 9, the transition, and is released only then.
        GameHarness.holdUntil(UP, () -> view.player.y == 64, 40);
        GameHarness.holdUntil(RIGHT, () -> view.player.x == 440, 100);
        GameHarness.holdUntil(DOWN, () -> view.player.y == 160, 40);
        assertEquals(1, GameView.currentMapId);
        // the exit at column 28 wants him facing right, and runs on contact
        GameHarness.canvas.keyPressed(RIGHT);
        GameHarness.waitFor(() -> GameView.state == 9, 2000);
        GameHarness.canvas.keyReleased(RIGHT);
        GameHarness.waitFor(() -> GameView.currentMapId == 2, 10000);
        GameHarness.idle(view);
        assertEquals("幽谷", view.mapName);
        // On map 2 he stands at x 72, y 208, and no transition is pending.
        assertEquals(72, view.player.x);
        assertEquals(208, view.player.y);
        assertEquals(3, view.player.animIndex % 4);
        assertFalse((Boolean) GameHarness.field(view, "transitionPending"));
    }
}
