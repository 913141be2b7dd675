import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The SMS and ISSMS actions of the sign on map 1, through SmsPurchase and the billing stand-in. */
public class PurchaseTest {
    /** A billing service that takes the payment; it exists among the tests alone. */
    static final class PaidBilling extends SmsBilling {
        protected boolean answer(String text, String code) {
            return true;
        }
    }

    @After
    public void unpaidAgain() {
        SmsBilling.service = new SmsBilling();
        SmsPurchase.purchasedSet7Flag = false;
    }

    /** Reads the sign facing down and, with the story still closed, picks 开启剧情. */
    static GameView buyTheStory() throws Exception {
        GameView view = GameHarness.newGame();
        GameHarness.idle(view);
        readTheSign(view);
        GameHarness.choose(0);
        return view;
    }

    static void readTheSign(GameView view) throws Exception {
        if (view.player.y < 192) {
            GameHarness.holdUntil(GameHarness.DOWN, () -> view.player.y == 192, 20);
            GameHarness.holdUntil(GameHarness.RIGHT, () -> view.player.x == 124, 20);
            GameHarness.hold(GameHarness.DOWN, 1);
        }
        GameHarness.ticks(2);
        GameHarness.press(GameHarness.FIRE);
    }

    @Test
    public void anUnpaidRequestLeavesTheStoryClosedAndSavesTheAutoSave() throws Exception {
        GameView view = buyTheStory();
        GameHarness.waitFor(() -> (Boolean) GameHarness.field(view, "messageShowing"), 3000);
        // the order went to the billing SDK with the story's price and item codes
        assertEquals("01 07", SmsBilling.orderCode);
        assertEquals(2, SmsBilling.rewardType);
        assertFalse(SmsPurchase.getPurchaseFlag(7));
        assertEquals("保存成功", GameHarness.message(view));
        assertEquals("00:01", GameHarness.canvas.slotTimes[0]);
        GameHarness.press(GameHarness.FIRE);
        // ISSMS takes its no branch again: the choice comes back
        readTheSign(view);
        GameHarness.waitFor(() -> GameView.state == 8, 3000);
    }

    @Test
    public void aPaidStoryPurchaseOpensTheStory() throws Exception {
        SmsBilling.service = new PaidBilling();
        GameView view = buyTheStory();
        GameHarness.waitFor(() -> (Boolean) GameHarness.field(view, "messageShowing"), 3000);
        assertEquals("剧情开启", GameHarness.message(view));
        assertTrue(SmsPurchase.getPurchaseFlag(7));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(() -> (Boolean) GameHarness.field(view, "messageShowing"), 3000);
        assertEquals("保存成功", GameHarness.message(view));
        GameHarness.press(GameHarness.FIRE);
        // ISSMS takes its yes branch now
        readTheSign(view);
        GameHarness.waitFor(() -> GameView.state == 4, 3000);
        assertEquals("剧情已经开启了。", ((String[]) GameHarness.field(view, "dialogueLines"))[0]);
    }
}
