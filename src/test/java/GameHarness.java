import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet once per test JVM in MicroEmulator's headless 240x320 device, with
 * records in memory, and drives it with key presses through the emulator's display.
 */
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;

    /** Starts the MIDlet and waits until GameWorld runs its first screen. */
    static synchronized void startGame() throws Exception {
        if (!started) {
            started = true;
            // With the system class loader the game's own threads get no MIDlet context from the
            // emulator; inheriting the one of the thread that builds the MIDlet lets the loading
            // thread find images before the emulator has registered the MIDlet.
            Field contexts = MIDletBridge.class.getDeclaredField("threadMIDletContexts");
            contexts.setAccessible(true);
            contexts.set(null, new InheritableThreadLocal<Object>());
            Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory",
                    "--appclassloader", "system", "GameMidlet"});
        }
        waitFor("the sound question", () -> MIDletBridge.getMIDletAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameCanvas
                && canvas().gameReady && GameWorld.frameCount == 7);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Presses and releases a key, and lets the game run frames on it. */
    static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(80);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(80);
    }

    /** Presses a key until the condition holds. */
    static void pressUntil(int keyCode, String what, Condition condition) throws Exception {
        for (int i = 0; i < 40 && !condition.holds(); i++) {
            press(keyCode);
        }
        waitFor(what, condition);
    }

    /** Reads a field of GameWorld that the game keeps private. */
    static int intField(String name) throws Exception {
        Field field = GameWorld.class.getDeclaredField(name);
        field.setAccessible(true);
        return ((Number) field.get(GameHarness.world())).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field field = GameWorld.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(world(), value);
    }

    /** Sets a number field of GameWorld, again if a frame in progress wrote its old value back. */
    static void set(String name, int value) throws Exception {
        Class<?> type = GameWorld.class.getDeclaredField(name).getType();
        for (int i = 0; i < 3 && intField(name) != value; i++) {
            set(name, type == byte.class ? (Object) (byte) value : type == short.class ? (Object) (short) value : value);
            Thread.sleep(40);
        }
    }

    /** Runs a private GameWorld method, found by its name. */
    static Object call(String name, Object... args) throws Exception {
        for (java.lang.reflect.Method method : GameWorld.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(world(), args);
            }
        }
        throw new AssertionError(name);
    }

    static Object field(String name) throws Exception {
        Field field = GameWorld.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(GameHarness.world());
    }

    /** The characters of the text the current frame queues, in drawing order. */
    static String drawnText() throws Exception {
        SpriteEngine engine = (SpriteEngine) field("graphics");
        Field list = SpriteEngine.class.getDeclaredField("commandList");
        list.setAccessible(true);
        StringBuilder text = new StringBuilder();
        synchronized (engine) {
            short[] commands = (short[]) list.get(engine);
            for (int i = 0; i < engine.commandCount; i += 6) {
                if (commands[i + 5] == 4) { // type 4: a font character
                    text.append((char) commands[i + 2]);
                }
            }
        }
        return text.toString();
    }

    static GameWorld world() throws Exception {
        Field field = GameCanvas.class.getDeclaredField("world");
        field.setAccessible(true);
        return (GameWorld) field.get(canvas());
    }

    static GameCanvas canvas() {
        return (GameCanvas) ((Canvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
    }
}
