import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.Vector;

import org.junit.Test;

/**
 * Fights on map 1 once the task has brought the monsters (328, 112) and (376, 160). The
 * game's random source is held at one value so that each roll is known.
 */
public class CombatTest {
    /** Every roll randomInt(n) gives value % n. */
    static void rollsGive(int value) throws Exception {
        Field field = DrawUtil.class.getDeclaredField("random");
        field.setAccessible(true);
        field.set(null, new Random() {
            public int nextInt() {
                return value;
            }
        });
    }

    /** A new game with the monsters in, the player at (x, y) facing the given way. */
    static GameView fightAt(int x, int y, int direction) throws Exception {
        GameView view = GameHarness.newGame();
        GameHarness.idle(view);
        SpriteRegistry.tasks[0].value = 2;
        GameHarness.enterMap(view, 1, x, y, direction);
        assertEquals(2, view.monsters.size());
        return view;
    }

    static Player monster(GameView view, int slot) {
        for (int i = 0; i < view.monsters.size(); ++i) {
            if (((Player) view.monsters.elementAt(i)).typeId == slot) {
                return (Player) view.monsters.elementAt(i);
            }
        }
        return null;
    }

    /** Fires once and gives the first change of the monster's hp. */
    static int firstHit(Player monster) throws Exception {
        int before = monster.hp;
        GameHarness.canvas.keyPressed(GameHarness.FIRE);
        GameHarness.waitFor(() -> monster.hp != before, 3000);
        int dealt = before - monster.hp;
        GameHarness.canvas.keyReleased(GameHarness.FIRE);
        return dealt;
    }

    @Test
    public void aHitDealsPowerLessArmorWithinTheSpread() throws Exception {
        GameView view = fightAt(312, 112, 3);
        Player monster = monster(view, 0);
        // power 5 x 10, armor 5: raw 45, then 45 - 2 + randomInt(5)
        rollsGive(59);
        assertEquals(47, firstHit(monster));
        // the rest of the combo must not kill it
        GameHarness.frozen(() -> monster.hp = 1000);
        GameHarness.ticks(16);
        GameHarness.frozen(() -> monster.hp = 140);
        // the lucky third (a roll under the luck of 10) adds 15
        rollsGive(0);
        assertEquals(58, firstHit(monster));
    }

    @Test
    public void aKillGivesXpAndPastXpNeededALevelWithHpRefilled() throws Exception {
        GameView view = fightAt(312, 112, 3);
        rollsGive(59);
        Player first = monster(view, 0);
        // xp for this kill: twice (22 + randomInt(4)) = 50; reaching xpNeeded exactly is not enough
        GameHarness.frozen(() -> {
            first.hp = 10;
            view.player.xp = view.player.xpNeeded - 50;
            view.player.hp = 50;
        });
        firstHit(first);
        GameHarness.waitFor(() -> !view.monsters.contains(first), 2000);
        assertEquals(1, view.player.level);
        assertEquals(110, view.player.xp);
        Player second = monster(view, 1);
        GameHarness.frozen(() -> {
            second.x = 328;
            second.y = 112;
            second.hp = 10;
            view.player.xp = view.player.xpNeeded - 49;
        });
        firstHit(second);
        GameHarness.waitFor(() -> view.player.level == 2, 2000);
        assertEquals(0, view.player.xp);
        assertEquals(121, view.player.xpNeeded);
        assertEquals(240, view.player.maxHp);
        assertEquals(240, view.player.hp);
    }

    @Test
    public void aMonsterInReachLowersThePlayersHpAndDefeatReturnsToTheMenu() throws Exception {
        GameView view = fightAt(296, 112, 3);
        Player monster = monster(view, 0);
        // monster power 31 against armor 10: 31 - 10 - 3 + randomInt(6); a roll over 60 would
        // make it pause instead
        rollsGive(59);
        GameHarness.frozen(() -> monster.moveDelay = 0);
        GameHarness.waitFor(() -> view.player.hp < 200, 5000);
        assertEquals(177, view.player.hp);
        GameHarness.frozen(() -> view.player.hp = 5);
        GameHarness.waitFor(() -> view.player.defeated, 5000);
        assertEquals(0, view.player.hp);
        GameHarness.waitFor(() -> (Boolean) GameHarness.field(view, "messageShowing"), 5000);
        assertEquals("游戏失败！", ((String[]) ((Vector) GameHarness.field(view, "messageQueue")).elementAt(0))[0]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.screen() instanceof MenuScreen, 5000);
    }

    /** One swing of monster 0 at the player, with the player's luck and shield set first. */
    static int swing(GameView view, int luck, int shield, int roll) throws Exception {
        Player monster = monster(view, 0);
        rollsGive(roll);
        GameHarness.frozen(() -> {
            view.player.hp = 200;
            view.player.luck = luck;
            view.player.shield = shield;
            monster.moveDelay = 0;
        });
        // the swing lands on the first tick of its second frame
        GameHarness.waitFor(() -> monster.isFacing(2) && monster.frameIndex == 1 && monster.ticksRemaining < 4, 5000);
        GameHarness.frozen(() -> {
            monster.moveDelay = 9999;
            monster.stopLoop();
        });
        return 200 - view.player.hp;
    }

    @Test
    public void aMonsterThatStopsToSwingHitsFromEverySideAndDiagonalInItsReach() throws Exception {
        GameView view = fightAt(296, 112, 3);
        Player monster = monster(view, 0);
        Player other = monster(view, 1);
        GameHarness.frozen(() -> other.hp = 0);
        // inside the reach of 40 px: diagonals, the far ends of each side, and the side rows'
        // corners
        int[][] offsets = {{28, 28}, {-28, 28}, {28, -28}, {-28, -28}, {0, 39}, {0, -39}, {39, 0}, {-39, 0}, {-29, 27}, {29, -27}};
        for (int[] offset : offsets) {
            GameHarness.frozen(() -> {
                view.player.x = monster.x + offset[0];
                view.player.y = monster.y + offset[1];
            });
            assertEquals(offset[0] + "," + offset[1], 23, swing(view, 10, 0, 59));
        }
    }

    @Test
    public void defenceRulesArmorOtherDefenceDodgesAndShield() throws Exception {
        GameView view = fightAt(296, 112, 3);
        GameHarness.frozen(() -> view.player.techArmor = 4);
        // roll 59: randomInt(60) + level 1 beats luck 10, so armor 10 is taken: 31 - 10 - 3 + 5
        assertEquals(23, swing(view, 10, 0, 59));
        // roll 5: 5 + 1 does not beat luck 10, so the other defence (4) is taken: 31 - 4 - 3 + 5;
        // 5 under luck 10 cuts a third, and under 30 adds a third back: 29 - 9 + 6
        assertEquals(26, swing(view, 10, 0, 5));
        assertTrue(view.player.crit);
        // roll 0 under luck / 10 is a dodge
        assertEquals(0, swing(view, 10, 0, 0));
        // a shield larger than the hit takes it all; a smaller one takes its part
        assertEquals(0, swing(view, 10, 50, 59));
        assertEquals(27, view.player.shield);
        assertEquals(13, swing(view, 10, 10, 59));
        assertEquals(0, view.player.shield);
        assertFalse(view.player.defeated);
    }
}
