import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The game center's right soft stops the loop and asks the platform for GameCenterUrl. */
public class GameCenterTest {
    @Test
    public void rightSoftStopsTheLoopAndOpensTheGameCenter() throws Exception {
        GameHarness.menuItem(6);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.canvas.keyPressed(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor(() -> GameHarness.destroyed, 3000);
        assertEquals("http://localhost:8080/center", GameHarness.platformRequests.elementAt(0));
        int frame = GameHarness.canvas.frameTicks;
        Thread.sleep(200);
        assertEquals(frame, GameHarness.canvas.frameTicks);
    }
}
