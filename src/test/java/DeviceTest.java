/*
 * Checks how the game canvas behaves when another screen replaces it and then returns: the exit
 * prompt shows, the music stops and frameTicks stays still until left soft or a tap resumes play.
 * Also checks that taps at the two bottom corners act as the soft keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Hiding and showing the canvas, and taps in the bottom corners. */
public class DeviceTest {
    @Test
    public void hiddenTheCanvasWaitsWithTheMusicStoppedAndLeftSoftResumes() throws Exception {
        GameCanvas canvas = GameHarness.start();
        GameHarness.menu();
        // The music is started first so that its stopping while the canvas is hidden can be seen.
        GameView.soundPlayer.playTrack((byte) 0, -1);
        assertTrue(GameView.musicPlaying);
        Display display = Display.getDisplay(canvas.midlet);
        display.setCurrent(new Form("other"));
        GameHarness.waitFor(() -> canvas.showingExit, 3000);
        assertFalse(GameView.musicPlaying);
        display.setCurrent(canvas);
        GameHarness.waitFor(() -> canvas.isShown(), 3000);
        // An unchanged frameTicks after 200 ms shows that the loop does not tick while the prompt
        // is up.
        int frame = canvas.frameTicks;
        Thread.sleep(200);
        assertEquals(frame, canvas.frameTicks);
        // another key does nothing; left soft returns and the music plays again
        canvas.keyPressed(GameHarness.FIRE);
        assertTrue(canvas.showingExit);
        canvas.keyPressed(GameHarness.LEFT_SOFT);
        assertFalse(canvas.showingExit);
        assertTrue(GameView.musicPlaying);
        // a tap returns as well, once six more frames were painted
        GameHarness.ticks(8);
        display.setCurrent(new Form("other"));
        GameHarness.waitFor(() -> canvas.showingExit, 3000);
        display.setCurrent(canvas);
        GameHarness.waitFor(() -> canvas.isShown(), 3000);
        // This tap is at the centre of the 240x320 screen; no corner is needed to resume.
        canvas.pointerPressed(120, 160);
        assertFalse(canvas.showingExit);
        GameHarness.ticks(3);
    }

    static void tap(int x, int y) throws Exception {
        // Two ticks between press and release, then one more, let the game see both events.
        GameHarness.canvas.pointerPressed(x, y);
        GameHarness.ticks(2);
        GameHarness.canvas.pointerReleased(x, y);
        GameHarness.ticks(1);
    }

    @Test
    public void tapsInTheBottomCornersActAsTheSoftKeys() throws Exception {
        GameView view = GameHarness.newGame();
        GameHarness.idle(view);
        // A tap at the bottom-left corner moves state from 1 to 10; the bottom-right tap then
        // brings it back to 1, and a second bottom-right tap raises a modal message.
        tap(10, 310);
        assertEquals(10, GameView.state);
        tap(230, 310);
        assertEquals(1, GameView.state);
        tap(230, 310);
        assertTrue((Boolean) GameHarness.field(view, "messageShowing"));
        GameHarness.press(GameHarness.FIRE);
        // a tap elsewhere is no key
        tap(120, 310);
        assertEquals(1, GameView.state);
        assertFalse((Boolean) GameHarness.field(view, "messageShowing"));
    }
}
