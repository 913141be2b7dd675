import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the operator's SMS billing SDK, which is not to be had here. It takes the order
 * and answers unpaid: no billing service is reached, so nothing is ever charged.
 */
public class SmsBilling {
    public static String term;
    public static int rewardType;
    public static String orderCode;
    /** The service that answers requestPayment. */
    static SmsBilling service = new SmsBilling();

    public static void init(MIDlet midlet) {
    }

    public static boolean requestPayment(MIDlet midlet, Canvas canvas, String text, int level, int mode, String title, String code) {
        return service.answer(text, code);
    }

    /**
     * No billing service is reachable, so every request stays unpaid.
     */
    protected boolean answer(String text, String code) {
        return false;
    }
}
