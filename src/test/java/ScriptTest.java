/*
 * Plays the shipped map scripts through GameHarness: it walks the player to NPCs and hotspots,
 * presses keys, waits on GameView.state, and reads GameView fields by name to check dialogue,
 * messages, choices, tasks, camera pans, NPC walks, transitions and completed events. The waits
 * use state 1 for play, 4 for dialogue, 5 while the camera pans, 6 while an NPC walks, 8 for a
 * choice and 9 for a transition. The helpers talkToNpcOne, meetNpcTwo and run put the game at a
 * known script step. run sets currentTask by reflection, so a single Command runs as if the queue
 * had reached it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Every action kind of the shipped map scripts, run in play, and completed events. */
public class ScriptTest {
    private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE;

    static Object field(Object target, String name) throws Exception {
        return GameHarness.field(target, name);
    }


    /** NPC 1's event: a long SPEAK, a reply, GETTASK and a choice. */
    static GameView talkToNpcOne() throws Exception {
        GameView view = GameHarness.newGame();
        GameHarness.idle(view);
        // From the start at x 104, holding RIGHT stops him at 156 in front of NPC 1 at 168, so
        // FIRE starts its event.
        GameHarness.holdUntil(RIGHT, () -> view.player.x == 156, 20);
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> GameView.state == 4, 2000);
        return view;
    }

    @Test
    public void dialogueTypesScrollsAndCloses() throws Exception {
        GameView view = talkToNpcOne();
        assertEquals("阿若", field(view, "dialogueSpeaker"));
        // The speech wraps into three lines; dialogueChar counts the characters typed so far and
        // grows over six ticks.
        String[] lines = (String[]) field(view, "dialogueLines");
        assertEquals(3, lines.length);
        int typed = (Integer) field(view, "dialogueChar");
        GameHarness.ticks(6);
        assertTrue((Integer) field(view, "dialogueChar") > typed);
        // the window holds two lines; the third needs a scroll
        GameHarness.waitFor(() -> (Boolean) field(view, "showArrow"), 5000);
        assertEquals(1, field(view, "dialogueLine"));
        GameHarness.press(FIRE);
        assertEquals(1, field(view, "dialogueTop"));
        GameHarness.waitFor(() -> (Integer) field(view, "dialogueChar") >= lines[2].length(), 5000);
        assertEquals(2, field(view, "dialogueLine"));
        GameHarness.press(FIRE);
        // the reply is the player's own, under his name
        GameHarness.waitFor(() -> "惊雷".equals(field(view, "dialogueSpeaker")), 2000);
        // Closing the last dialogue returns to play.
        GameHarness.closeDialogue();
        assertEquals(1, GameView.state);
    }

    @Test
    public void taskIsTakenSetAndCompletedWithItsMessages() throws Exception {
        GameView view = talkToNpcOne();
        GameHarness.closeDialogue();
        // Closing NPC 1's speech takes the task: the message names it, and targetSlot becomes 0,
        // the slot of tasks[0].
        GameHarness.waitFor(() -> (Boolean) field(view, "messageShowing"), 2000);
        assertEquals("得到主线任务 *魂魄一/ 任务", GameHarness.message(view));
        assertEquals(0, view.player.targetSlot);
        GameHarness.press(FIRE);
        // 马上出发: SETTASK to stage 2, a modal hint, REINIT, and the stage-2 phase brings the monsters
        GameHarness.choose(0);
        // The hint is modal; after FIRE and idle, two monsters are on the map.
        GameHarness.waitFor(() -> (Boolean) field(view, "messageShowing"), 2000);
        assertEquals("怪物在村子的东北边。", GameHarness.message(view));
        assertEquals(2, SpriteRegistry.tasks[0].value);
        GameHarness.press(FIRE);
        GameHarness.idle(view);
        assertEquals(2, view.monsters.size());
        // NPC 2 completes it once the player has level 2
        GameHarness.frozen(() -> view.player.level = 2);
        meetNpcTwo(view);
        GameHarness.waitFor(() -> (Boolean) field(view, "messageShowing"), 2000);
        assertEquals("完成主线任务 *魂魄一/ 任务", GameHarness.message(view));
        // Completion enables tasks[0] and clears targetSlot back to -1.
        assertTrue(SpriteRegistry.tasks[0].enabled);
        assertEquals(-1, view.player.targetSlot);
    }

    @Test
    public void choiceMenuWrapsAndPicksItsBranch() throws Exception {
        GameView view = talkToNpcOne();
        GameHarness.closeDialogue();
        GameHarness.waitFor(() -> (Boolean) field(view, "messageShowing"), 2000);
        GameHarness.press(FIRE);
        // The choice has two entries: UP from 0 wraps to 1 and DOWN from 1 wraps back to 0.
        GameHarness.waitFor(() -> GameView.state == 8, 2000);
        GameHarness.press(UP);
        assertEquals(1, field(view, "menuIndex"));
        GameHarness.press(DOWN);
        assertEquals(0, field(view, "menuIndex"));
        // UP then FIRE picks the second entry, and tasks[0] keeps its value 1.
        GameHarness.press(UP);
        GameHarness.press(FIRE);
        // 再等等 runs branch 4
        GameHarness.waitFor(() -> GameView.state == 4, 2000);
        assertEquals("准备好了再来找我。", ((String[]) field(view, "dialogueLines"))[0]);
        assertEquals(1, SpriteRegistry.tasks[0].value);
    }

    @Test
    public void movescreenPansToItsTargetAndBack() throws Exception {
        // FIRE on the menu's first item starts a new game. The loop samples every 2 ms for up to
        // 15 s, keeping the largest camX and whether state 5 appeared. It stops once camX has
        // reached 232, come back to 104 and no command is running.
        GameHarness.menu();
        GameHarness.press(FIRE);
        int most = 0;
        boolean panned = false;
        long end = System.currentTimeMillis() + 15000;
        GameView view = null;
        while (System.currentTimeMillis() < end) {
            if (GameHarness.screen() instanceof GameView) {
                view = (GameView) GameHarness.screen();
                panned |= GameView.state == 5;
                most = Math.max(most, (Integer) field(view, "camX"));
                if (most == 232 && (Integer) field(view, "camX") == 104 && field(view, "currentTask") == null) {
                    break;
                }
            }
            Thread.sleep(2);
        }
        assertTrue(panned);
        assertEquals(232, most);
        // After the pan, camX equals the player's x again.
        assertEquals(104, field(view, "camX"));
        assertEquals(104, view.player.x);
    }

    @Test
    public void npcWalksRoundABlockedCellWithTheCameraFollowing() throws Exception {
        GameView view = GameHarness.newGame();
        GameHarness.idle(view);
        // Walking left to x 72, the left limit, and down to y 224 faces NPC 3, and FIRE starts its
        // event, which walks it in state 6.
        Actor walker = GameHarness.npc(view, 3);
        GameHarness.holdUntil(LEFT, () -> view.player.x == 72, 20);
        GameHarness.holdUntil(DOWN, () -> view.player.y == 224, 30);
        GameHarness.press(FIRE);
        boolean inWall = false;
        boolean followed = false;
        GameHarness.waitFor(() -> GameView.state == 6, 5000);
        // Until the walk and the camera's return end, each 2 ms sample checks that the NPC never
        // stands inside x 88 to 120, y 232 to 256. It also checks that camX matched the NPC's x at
        // least once while that x was not 72.
        while (GameView.state == 6 || GameView.state == 5) {
            inWall |= walker.x > 88 && walker.x < 120 && walker.y > 232 && walker.y <= 256;
            followed |= GameView.state == 6 && ((Integer) field(view, "camX")).intValue() == walker.x && walker.x != 72;
            Thread.sleep(2);
        }
        // it stops beside its target cell (9, 14), facing left, and the camera comes back
        assertEquals(136, walker.x);
        assertEquals(240, walker.y);
        assertEquals(2, walker.animIndex % 4);
        assertFalse(inWall);
        assertTrue(followed);
        GameHarness.waitFor(() -> GameView.state == 4, 5000);
        // When the dialogue opens, the camera is back on the player at x 72.
        assertEquals(72, field(view, "camX"));
    }

    @Test
    public void everyTransitionModeRunsToItsEnd() throws Exception {
        GameView view = GameHarness.newGame();
        GameHarness.idle(view);
        // Command(mode, 19) is made the running command for each mode from 0 to 9, and each must
        // reach state 9 and return to 1 within the waits.
        for (int mode = 0; mode < 10; ++mode) {
            run(view, new Command(mode, 19));
            GameHarness.waitFor(() -> GameView.state == 9, 2000);
            GameHarness.waitFor(() -> GameView.state == 1, 5000);
        }
    }

    @Test
    public void hintsShowInTheirThreeStylesAndCleanhintClears() throws Exception {
        GameView view = GameHarness.newGame();
        // the start event's ticker
        assertEquals("欢迎来到青石村", field(view, "bannerText"));
        // The scrolling ticker is already up when newGame returns, before any idle.
        assertTrue((Boolean) field(view, "scrollShowing"));
        GameHarness.idle(view);
        // the sign: a drop-down banner, then the unpaid story gives a choice; 不了 runs CLEANHINT,
        // then a modal hint that stays until a key
        GameHarness.holdUntil(DOWN, () -> view.player.y == 192, 20);
        GameHarness.holdUntil(RIGHT, () -> view.player.x == 124, 20);
        GameHarness.hold(DOWN, 1);
        GameHarness.ticks(2);
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> (Boolean) field(view, "bannerShowing"), 2000);
        // choose(1) picks the second answer; five ticks later, the first queued message's first
        // line is the wind text and no command is running.
        GameHarness.choose(1);
        GameHarness.waitFor(() -> (Boolean) field(view, "messageShowing"), 2000);
        GameHarness.ticks(5);
        assertEquals("告示被风吹走了。", ((String[]) ((Vector) field(view, "messageQueue")).elementAt(0))[0]);
        assertNull(field(view, "currentTask"));
        GameHarness.press(FIRE);
        GameHarness.idle(view);
        // CLEANHINT takes a showing modal hint away without a key
        GameHarness.frozen(() -> view.showMessage("等待按键"));
        run(view, new Command(0, 61));
        // Two ticks let the command run, and messageShowing is false with no key pressed.
        GameHarness.ticks(2);
        assertFalse((Boolean) field(view, "messageShowing"));
    }

    /** Makes the command the running one, as the script queue would. */
    static void run(GameView view, Command command) throws Exception {
        // currentTask is set by reflection with the access check lifted. Any failure is rethrown
        // as a RuntimeException, so the lambda body throws no checked exception.
        GameHarness.frozen(() -> {
            try {
                java.lang.reflect.Field task = GameView.class.getDeclaredField("currentTask");
                task.setAccessible(true);
                task.set(view, command);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Puts the wandering NPC 2 three rows below the start and walks into it. */
    static void meetNpcTwo(GameView view) throws Exception {
        // NPC 2 is stopped at x 104, y 208. The player lines up at x 104 and holds DOWN until
        // blocked at y 200, 8 px above it, so FIRE faces it.
        Actor walker = GameHarness.npc(view, 2);
        GameHarness.frozen(() -> {
            walker.moving = false;
            walker.x = 104;
            walker.y = 208;
        });
        if (view.player.x != 104) {
            GameHarness.holdUntil(view.player.x > 104 ? LEFT : RIGHT, () -> view.player.x == 104, 40);
        }
        GameHarness.holdUntil(DOWN, () -> false, 15);
        assertEquals(200, view.player.y);
        GameHarness.press(FIRE);
    }

    @Test
    public void ishavelevelBranchesOnTheLevelAndReliveRefillsHp() throws Exception {
        // Below level 2 the event gives the not-enough text. Raised to level 2 with hp 50, UP then
        // holding DOWN turns him back toward the NPC, and the event refills hp to 200.
        GameView view = GameHarness.newGame();
        GameHarness.idle(view);
        meetNpcTwo(view);
        GameHarness.waitFor(() -> GameView.state == 4, 2000);
        assertEquals("你的等级还不够，打败怪物再来吧。", ((String[]) field(view, "dialogueLines"))[0]);
        GameHarness.closeDialogue();
        GameHarness.idle(view);
        GameHarness.frozen(() -> {
            view.player.level = 2;
            view.player.hp = 50;
        });
        GameHarness.press(UP);
        GameHarness.holdUntil(DOWN, () -> false, 5);
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> (Boolean) field(view, "messageShowing"), 2000);
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> GameView.state == 4, 2000);
        assertEquals(200, view.player.hp);
        assertEquals("你变强了，任务完成！", ((String[]) field(view, "dialogueLines"))[0]);
    }

    @Test
    public void completedEventStopsTriggeringUntilRecevent() throws Exception {
        GameView view = GameHarness.newGame();
        GameHarness.idle(view);
        GameHarness.holdUntil(LEFT, () -> view.player.x == 72, 20);
        GameHarness.holdUntil(DOWN, () -> view.player.y == 224, 30);
        // At x 72, y 224 he faces NPC 3 and the arrow shows.
        assertTrue((Boolean) field(view, "showArrow"));
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> GameView.state == 4, 10000);
        GameHarness.closeDialogue();
        GameHarness.idle(view);
        // DELEVENT 10: NPC 3 has moved on and its event is gone, even after the map reloads
        assertTrue(DrawUtil.containsPair(1, 10, view.completedTasks));
        GameHarness.enterMap(view, 1, 136, 224, 1);
        assertNull(findRecord(view, 10));
        // map 2's NPC 3 offers RECEVENT 10 on map 1
        GameHarness.enterMap(view, 2, 136, 256, 1);
        GameHarness.press(FIRE);
        // choose(2) picks the third answer, which removes the pair, so entering map 1 again brings
        // record 10 back.
        GameHarness.choose(2);
        GameHarness.waitFor(() -> (Boolean) field(view, "messageShowing"), 2000);
        assertFalse(DrawUtil.containsPair(1, 10, view.completedTasks));
        GameHarness.press(FIRE);
        GameHarness.enterMap(view, 1, 72, 224, 1);
        assertNotNull(findRecord(view, 10));
    }

    /**
     * Scans taskRecords for the record whose third element equals beid as a string, and returns
     * null if none matches.
     */
    static Vector findRecord(GameView view, int beid) {
        for (int i = 0; i < view.taskRecords.size(); ++i) {
            Vector record = (Vector) view.taskRecords.elementAt(i);
            if (record.elementAt(2).equals("" + beid)) {
                return record;
            }
        }
        return null;
    }

    @Test
    public void gamestartReloadsAndGameoverReturnsToTheMenu() throws Exception {
        GameView view = GameHarness.newGame();
        GameHarness.idle(view);
        GameHarness.enterMap(view, 2, 136, 256, 1);
        // Level 3 is set first, so the drop to 1 after the first answer shows the reload took
        // effect; the second answer ends on MenuScreen.
        GameHarness.frozen(() -> view.player.level = 3);
        GameHarness.press(FIRE);
        GameHarness.choose(0);
        // GAMESTART: the map is entered again; with no slot 99 saved the level drops to 1
        GameHarness.idle(view);
        assertTrue(view.mapReloaded);
        assertEquals(1, view.player.level);
        assertEquals(2, GameView.currentMapId);
        GameHarness.press(FIRE);
        GameHarness.choose(1);
        GameHarness.waitFor(() -> GameHarness.screen() instanceof MenuScreen, 5000);
    }
}
