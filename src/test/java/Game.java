import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the game in MicroEmulator in-process and reads the canvas's private state. */
final class Game {

    static final int SOFT_LEFT = 21, SOFT_RIGHT = 22, SELECT = 53, UP = -1, DOWN = -2;

    static DownthehillCanvas canvas;

    /** Starts DownthehillMidlet in a new host (RMS in memory) and waits for the main menu. */
    static void start() throws Exception {
        if (canvas != null) set("gameThread", null);   // ends the previous host's game loop
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "640", "360", "DownthehillMidlet"});
        awaitMenu();
    }

    /** Starts the MIDlet again in the same host, which keeps its record store. */
    static void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        awaitMenu();
    }

    private static void awaitMenu() throws Exception {
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof DownthehillMidlet
                && ((DownthehillMidlet) MIDletBridge.getCurrentMIDlet()).display != null
                && ((DownthehillMidlet) MIDletBridge.getCurrentMIDlet()).display.getCurrent() instanceof DownthehillCanvas);
        canvas = (DownthehillCanvas) ((DownthehillMidlet) MIDletBridge.getCurrentMIDlet()).display.getCurrent();
        waitFor(() -> num("state") == 1);
    }

    static Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    static int num(String name) throws Exception {
        return (int) get(name);
    }

    static boolean flag(String name) throws Exception {
        return (boolean) get(name);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    private static Field field(String name) throws Exception {
        Field f = DownthehillCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Presses a key and waits until the game thread has taken it. */
    static void key(int code) throws Exception {
        canvas.keyPressed(code);
        waitFor(() -> num("pendingKey") == 0);
    }

    /** Presses and releases on the middle of a button of the canvas. */
    static void tap(String button) throws Exception {
        MenuButton b = (MenuButton) get(button);
        tap(b.x + b.width / 2, b.y + 10);
    }

    static void tap(int x, int y) throws Exception {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
        waitFor(() -> num("pendingKey") == 0);
    }

    /** Starts a new game from the main menu by touch. */
    static void newGame() throws Exception {
        tap("newButton");
        waitFor(() -> num("state") == 2);
    }

    /** The saved record, read from the host's record store. */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("record", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    static void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
