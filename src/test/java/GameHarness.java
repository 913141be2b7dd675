import java.lang.reflect.Field;

import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Hosts the real GameMidlet in MicroEmulator's headless mode, inside the test JVM, at 240x320,
 * and drives it with key codes as a player would. Each test class runs in its own JVM (see
 * pom.xml), so each starts the game afresh.
 */
final class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameCanvas canvas;
    /** What the MIDlet asked of the platform: the urls it asked to open, and whether it ended. */
    static Vector platformRequests = new Vector();
    static boolean destroyed;

    interface Condition {
        boolean holds() throws Exception;
    }

    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            GameCanvas.frameDelayMs = 20;
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--propertiesjad", "game.jad",
                    "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320", "GameMidlet"});
            waitFor(() -> GameView.canvas != null, 10000);
            canvas = GameView.canvas;
            MicroEmulator emulator = MIDletBridge.getMicroEmulator();
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(GameHarness.class.getClassLoader(),
                    new Class[]{MicroEmulator.class}, (proxy, method, arguments) -> {
                        if (method.getName().equals("platformRequest")) {
                            platformRequests.addElement(arguments[0]);
                        } else if (method.getName().equals("notifyDestroyed")) {
                            destroyed = true;
                        }
                        return method.invoke(emulator, arguments);
                    }));
        }
        return canvas;
    }

    static Object screen() throws Exception {
        Field field = GameCanvas.class.getDeclaredField("currentScreen");
        field.setAccessible(true);
        return field.get(canvas);
    }

    static Object field(Object target, String name) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                    System.err.println(e.getKey() + " " + java.util.Arrays.toString(e.getValue()));
                }
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
    }

    /** Waits for n game ticks. */
    static void ticks(int n) throws Exception {
        everyTick(tick -> tick >= n);
    }

    interface Step {
        boolean done(int tick) throws Exception;
    }

    /**
     * Holds the game loop at the start of each tick, where it waits for its paint before it takes
     * the tick's keys, and runs the step there: tick 0 at the first hold, then one each tick, until
     * the step is done. The loop is held by a call on the event thread, and the next hold is queued
     * before the loop goes on, so a key that the step sends reaches its tick whole and no tick slips.
     */
    static void everyTick(Step step) throws Exception {
        Thread loop = (Thread) field(canvas, "gameThread");
        Display display = Display.getDisplay(canvas.midlet);
        Object dispatcher = field(display, "eventDispatcher");
        CountDownLatch[] hold = holdEventThread(display);
        try {
            for (int tick = 0; ; hold = holdEventThread(display, hold)) {
                CountDownLatch held = hold[0];
                waitFor(() -> held.getCount() == 0 && paintWaitedFor(loop, dispatcher) != null, 2000);
                if (paintWaitedFor(loop, dispatcher).equals("GameCanvas.run") && step.done(tick++)) {
                    return;
                }
            }
        } finally {
            hold[1].countDown();
        }
    }

    /** Queues a call that holds the event thread until its second latch opens, then lets the last hold go. */
    static CountDownLatch[] holdEventThread(Display display, CountDownLatch... last) {
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        display.callSerially(() -> {
            held.countDown();
            try {
                go.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        if (last.length > 0) {
            last[1].countDown();
        }
        return new CountDownLatch[]{held, go};
    }

    /**
     * Where the game loop waits in serviceRepaints for a paint that is still to come: GameCanvas.run
     * itself, or a loading screen's progress bar; null while it does not.
     */
    static String paintWaitedFor(Thread loop, Object dispatcher) throws Exception {
        StackTraceElement[] stack = loop.getStackTrace();
        for (int i = 0; i + 1 < stack.length; ++i) {
            if (stack[i].getClassName().equals("javax.microedition.lcdui.Canvas") && stack[i].getMethodName().equals("serviceRepaints")
                    && loop.getState() == Thread.State.WAITING && field(dispatcher, "scheduledPaintEvent") != null) {
                return stack[i + 1].getClassName() + "." + stack[i + 1].getMethodName();
            }
        }
        return null;
    }

    /** Holds the key for the given number of ticks, then lets it go. */
    static void hold(int keyCode, int n) throws Exception {
        holdUntil(keyCode, () -> false, n);
    }

    /** Holds the key until the condition holds, or at most the given number of ticks. */
    static void holdUntil(int keyCode, Condition condition, int most) throws Exception {
        everyTick(tick -> {
            if (tick == 0) {
                canvas.keyPressed(keyCode);
            }
            if (tick < most && !condition.holds()) {
                return false;
            }
            canvas.keyReleased(keyCode);
            return true;
        });
        ticks(1);
    }

    static void press(int keyCode) throws Exception {
        hold(keyCode, 2);
    }

    /** Runs the change while the game loop stands still between two ticks. */
    static void frozen(Runnable change) throws Exception {
        canvas.showingExit = true;
        int frame;
        do {
            frame = canvas.frameTicks;
            Thread.sleep(60);
        } while (frame != canvas.frameTicks);
        try {
            change.run();
        } finally {
            canvas.showingExit = false;
        }
    }

    /** Moves the main menu's selection to the item, up or down the shorter way. */
    static MenuScreen menuItem(int item) throws Exception {
        MenuScreen menu = menu();
        for (int i = 0; i < 7 && (Integer) field(menu, "selected") != item; ++i) {
            press(item > (Integer) field(menu, "selected") ? DOWN : UP);
        }
        return menu;
    }

    /** The main menu, after its fade-in. */
    static MenuScreen menu() throws Exception {
        start();
        waitFor(() -> screen() instanceof MenuScreen && ((Byte) field(screen(), "state")) == 99, 15000);
        return (MenuScreen) screen();
    }

    /** Starts a new game from the main menu (leaving any game first) and waits for free play. */
    static GameView newGame() throws Exception {
        start();
        if (screen() instanceof GameView) {
            GameCanvas.pendingScene = 1;
        }
        menu();
        press(FIRE);
        waitFor(() -> screen() instanceof GameView && GameView.state == 1 && field(screen(), "player") != null, 15000);
        return (GameView) screen();
    }

    static Actor npc(GameView view, int typeId) {
        for (int i = 0; i < view.actors.size(); ++i) {
            if (((Actor) view.actors.elementAt(i)).typeId == typeId) {
                return (Actor) view.actors.elementAt(i);
            }
        }
        return null;
    }

    /** Takes the player to a map the way the game's own map change does. */
    static void enterMap(GameView view, int map, int x, int y, int direction) throws Exception {
        java.lang.reflect.Method method = GameView.class.getDeclaredMethod("enterMap", int.class, int.class, int.class, int.class, boolean.class);
        method.setAccessible(true);
        frozen(() -> {
            try {
                method.invoke(view, map, x, y, direction, true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        idle(view);
    }

    /** Waits for the choice menu and picks the entry, moving down from the first. */
    static void choose(int entry) throws Exception {
        waitFor(() -> GameView.state == 8, 5000);
        for (int i = 0; i < entry; ++i) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Presses fire until the dialogue closes. */
    static void closeDialogue() throws Exception {
        while (GameView.state == 4) {
            press(FIRE);
        }
    }

    /** The front modal message, its wrapped lines joined. */
    static String message(GameView view) throws Exception {
        String[] lines = (String[]) ((Vector) field(view, "messageQueue")).elementAt(0);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; ++i) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    /** Waits until no script runs and the world takes keys again. */
    static void idle(GameView view) throws Exception {
        ticks(3);
        waitFor(() -> GameView.state == 1 && field(view, "pendingTasks") == null && field(view, "currentTask") == null
                && !((Boolean) field(view, "messageShowing")), 20000);
    }
}
