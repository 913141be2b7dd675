/*
 * Selects menu item 5, presses fire, then left soft, and waits until the harness records
 * notifyDestroyed.
 */
import org.junit.Test;

/** Confirming exit ends the MIDlet. */
public class ExitTest {
    @Test
    public void confirmingExitQuitsTheMidlet() throws Exception {
        GameHarness.menuItem(5);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.canvas.keyPressed(GameHarness.LEFT_SOFT);
        GameHarness.waitFor(() -> GameHarness.destroyed, 3000);
    }
}
