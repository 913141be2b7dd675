import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Info pages from the menu's right soft key. */
public class InfoPagesTest {
    static Object field(Object target, String name) throws Exception {
        return GameHarness.field(target, name);
    }

    @Test
    public void pagesFlipConfirmTwiceOpensTheUrlAndBackReturns() throws Exception {
        MenuScreen menu = GameHarness.menu();
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue((Boolean) field(menu, "showingInfo"));
        int page = (Integer) field(menu, "infoIndex");
        assertNotNull(field(menu, "infoImage"));
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1 - page, field(menu, "infoIndex"));
        int scroll = (Integer) field(menu, "scrollY");
        GameHarness.ticks(3);
        assertTrue((Integer) field(menu, "scrollY") < scroll);
        // the first two urls come from the JAD's Tj1Url and Tj2Url
        if ((Integer) field(menu, "infoIndex") == 0) {
            GameHarness.press(GameHarness.LEFT);
        }
        assertEquals("http://localhost:8080/tj2", field(menu, "url"));
        // fire shows the overlay, back takes it away, back again closes the page
        GameHarness.press(GameHarness.FIRE);
        assertTrue((Boolean) field(menu, "confirmExit"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertFalse((Boolean) field(menu, "confirmExit"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertFalse((Boolean) field(menu, "showingInfo"));
        assertTrue(GameHarness.screen() instanceof MenuScreen);
        // fire twice asks the platform to open the page
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.canvas.keyPressed(GameHarness.FIRE);
        GameHarness.waitFor(() -> !GameHarness.platformRequests.isEmpty(), 3000);
        assertEquals(field(menu, "url"), GameHarness.platformRequests.elementAt(0));
    }
}
