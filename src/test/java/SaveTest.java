/*
 * Exercises the pause menu, the save slots and loading through GameHarness key presses, checking
 * GameView, PauseMenu and MenuScreen fields by name. The helpers hold the key paths: LEFT_SOFT
 * opens the pause menu once GameView.state is 10, its second entry leads to the slot list, and the
 * main menu's second entry leads to the load list. A save rewrites both the pause menu's subItems
 * label and the canvas's slotTimes. A load builds a new GameView whose player and task values must
 * match the ones set before saving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The task hint, the pause menu, saving and loading. */
public class SaveTest {
    private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, FIRE = GameHarness.FIRE;

    /**
     * Waits for state 10, the pause state, before reading pauseMenu, so the menu returned is the
     * one on screen.
     */
    static PauseMenu pause(GameView view) throws Exception {
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor(() -> GameView.state == 10, 2000);
        return (PauseMenu) GameHarness.field(view, "pauseMenu");
    }

    /** Saves into the slot from the pause menu and returns to play. */
    static void saveInto(GameView view, int slot) throws Exception {
        // DOWN then FIRE moves to the save entry and opens the slot list; slot counts DOWN presses
        // from the first slot, so slot 1 takes one press.
        PauseMenu menu = pause(view);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        for (int i = 0; i < slot; ++i) {
            GameHarness.press(DOWN);
        }
        GameHarness.press(FIRE);
        // The modal message confirms the save, and the slot label and the canvas's slotTimes both
        // read the play time 00:01.
        GameHarness.waitFor(() -> (Boolean) GameHarness.field(view, "messageShowing"), 2000);
        assertEquals("保存成功", GameHarness.message(view));
        // the slot's label changes in place to the play time
        assertEquals("00:01", ((String[]) GameHarness.field(menu, "subItems"))[slot]);
        assertEquals("00:01", GameHarness.canvas.slotTimes[slot]);
        // FIRE dismisses the message, and the two right soft presses leave the slot list and then
        // the pause menu, which brings state back to 1.
        GameHarness.press(FIRE);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor(() -> GameView.state == 1, 2000);
    }

    /** From the main menu's load list, confirms the entry. */
    static void loadFromMenu(int entry) throws Exception {
        // The load list is the main menu's second entry; entry counts DOWN presses from the first
        // slot.
        MenuScreen menu = GameHarness.menu();
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        for (int i = 0; i < entry; ++i) {
            GameHarness.press(DOWN);
        }
        GameHarness.press(FIRE);
    }

    @Test
    public void aSaveAndALaterLoadBringBackWhatWasSaved() throws Exception {
        GameView view = GameHarness.newGame();
        GameHarness.idle(view);
        // Walking left until blocked leaves him at x 72 facing left; the loaded x 72 and animIndex
        // 2 come from here, and y stays at the start's 160.
        GameHarness.holdUntil(LEFT, () -> false, 20);
        // Physical 12 makes the loaded maxHp 12 x 20 = 240, the same physical-times-grownHp rule
        // that gives 200 on a new game.
        GameHarness.frozen(() -> {
            view.player.level = 3;
            view.player.xp = 7;
            view.player.physical = 12;
            view.player.targetSlot = 2;
            SpriteRegistry.tasks[1].value = 5;
        });
        saveInto(view, 1);
        // pendingScene 1 brings up the main menu, which loadFromMenu then drives.
        GameCanvas.pendingScene = 1;
        loadFromMenu(1);
        // The wait covers the map load: the screen must be a GameView in play state with its
        // player built, within 15 s.
        GameHarness.waitFor(() -> GameHarness.screen() instanceof GameView && GameView.state == 1
                && ((GameView) GameHarness.screen()).player != null, 15000);
        GameView loaded = (GameView) GameHarness.screen();
        // A load makes a fresh GameView rather than reusing the one that saved.
        assertTrue(loaded != view);
        assertEquals(1, GameView.currentMapId);
        assertEquals(72, loaded.player.x);
        assertEquals(160, loaded.player.y);
        assertEquals(2, loaded.player.animIndex % 4);
        assertEquals(3, loaded.player.level);
        // the xp gathered toward the next level
        assertEquals(7, loaded.player.xp);
        assertEquals(240, loaded.player.maxHp);
        // hp reads 240 like maxHp, though only physical was raised before saving.
        assertEquals(240, loaded.player.hp);
        assertEquals(2, loaded.player.targetSlot);
        assertEquals(5, SpriteRegistry.tasks[1].value);
        // the start event was completed before the save, so it does not run again
        assertTrue(DrawUtil.containsPair(1, 1, loaded.completedTasks));
    }

    @Test
    public void anEmptySlotDoesNotLoadAndTheLabelsReadBackAfterARestart() throws Exception {
        GameView view = GameHarness.newGame();
        GameHarness.idle(view);
        saveInto(view, 1);
        GameCanvas.pendingScene = 1;
        // Only slot 1 holds a save, so entry 2 is empty. The menu sets emptySlotNotice and is
        // still the screen ten ticks later, and FIRE clears the notice.
        loadFromMenu(2);
        MenuScreen menu = (MenuScreen) GameHarness.screen();
        assertTrue((Boolean) GameHarness.field(menu, "emptySlotNotice"));
        GameHarness.ticks(10);
        assertTrue(GameHarness.screen() instanceof MenuScreen);
        GameHarness.press(FIRE);
        assertFalse((Boolean) GameHarness.field(menu, "emptySlotNotice"));
        // what the canvas reads at start
        GameHarness.canvas.slotTimes = new String[]{"空", "空", "空"};
        new SaveManager(null, GameHarness.canvas).loadGame();
        assertEquals("空", GameHarness.canvas.slotTimes[0]);
        assertEquals("00:01", GameHarness.canvas.slotTimes[1]);
    }

    @Test
    public void thePauseMenuResumesShowsHelpAndAsksBeforeTheMainMenu() throws Exception {
        GameView view = GameHarness.newGame();
        GameHarness.idle(view);
        PauseMenu menu = pause(view);
        // FIRE on the first entry resumes play at state 1.
        GameHarness.press(FIRE);
        assertEquals(1, GameView.state);
        menu = pause(view);
        // Two DOWN presses then FIRE open help, whose text replaces subItems within two ticks.
        GameHarness.press(DOWN);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        GameHarness.ticks(2);
        assertEquals("操作说明：", ((String[]) GameHarness.field(menu, "subItems"))[0]);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // 回主菜单: 否 goes back to the list, 是 to the main menu
        GameHarness.press(UP);
        // UP then FIRE opens the confirm with submenuIndex 3. FIRE on its first choice returns to
        // the list, screen 0, and the second round, with one more UP, takes the other choice to
        // MenuScreen.
        GameHarness.press(FIRE);
        assertEquals(3, GameHarness.field(menu, "submenuIndex"));
        GameHarness.press(FIRE);
        assertEquals(0, GameHarness.field(menu, "screen"));
        GameHarness.press(UP);
        GameHarness.press(FIRE);
        GameHarness.press(UP);
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> GameHarness.screen() instanceof MenuScreen, 5000);
    }

    @Test
    public void theTaskHintNamesTheCurrentTask() throws Exception {
        GameView view = GameHarness.newGame();
        GameHarness.idle(view);
        // The right soft key in play shows the current task's text as a message; with targetSlot
        // set to -1, the same key reports no task.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor(() -> (Boolean) GameHarness.field(view, "messageShowing"), 2000);
        assertEquals("任务： 【#魂魄一/】前往夜魂基地找到魂魄一。", GameHarness.message(view));
        GameHarness.press(FIRE);
        GameHarness.frozen(() -> view.player.targetSlot = -1);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor(() -> (Boolean) GameHarness.field(view, "messageShowing"), 2000);
        assertEquals("无任务", GameHarness.message(view));
    }
}
