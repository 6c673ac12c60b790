import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MHMidlet in MicroEmulator's headless mode in this JVM (one start per test class: surefire forks a JVM
 * for each class), presses keys on the game's canvas as a player does, and reads the game's statics through the
 * running MIDlet's class loader.
 */
public class GameDriver {
    public static final int UP = 116, DOWN = 118, LEFT = 100, MIDDLE = 103, RIGHT = 106;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, ARROW_RIGHT = -4, ARROW_LEFT = -3;

    static ClassLoader loader;
    static Object canvas;

    /** Starts the MIDlet once in this JVM and waits for its canvas. */
    public static void start() throws Exception {
        if (canvas != null)
            return;
        Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory",
                "--appclasspath", "target/classes", "MHMidlet" });
        MIDlet midlet = null;
        for (int i = 0; i < 200 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++)
            Thread.sleep(50);
        loader = midlet.getClass().getClassLoader();
        for (int i = 0; i < 200 && (canvas = get("MHMidlet", "engine")) == null; i++)
            Thread.sleep(50);
    }

    static Field field(String className, String name) throws Exception {
        Field f = Class.forName(className, true, loader).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Object get(String className, String name) throws Exception {
        return field(className, name).get(null);
    }

    public static int getInt(String className, String name) throws Exception {
        return ((Number) get(className, name)).intValue();
    }

    public static int getInt(String className, String name, int index) throws Exception {
        return ((Number) Array.get(get(className, name), index)).intValue();
    }

    public static boolean getBoolean(String className, String name) throws Exception {
        return ((Boolean) get(className, name)).booleanValue();
    }

    public static void set(String className, String name, Object value) throws Exception {
        field(className, name).set(null, value);
    }

    public static Object call(String className, String name) throws Exception {
        Method m = Class.forName(className, true, loader).getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(null);
    }

    public static int stage() throws Exception {
        return getInt("Game", "stage");
    }

    /** Presses and releases one key, then lets a few frames run. */
    public static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(60);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(200);
    }

    public static void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes)
            press(keyCode);
    }

    /** Waits until Game.stage is the given stage; fails after the time is up. */
    public static void waitStage(int expected, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (stage() != expected) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Game.stage is " + stage() + ", expected " + expected);
            Thread.sleep(50);
        }
    }

    /** Types a name into the profile's TextBox: 5 opens it, its OK command closes it. */
    public static void typeName(String name) throws Exception {
        press(MIDDLE);
        javax.microedition.lcdui.Displayable box = null;
        for (int i = 0; i < 100 && !((box = javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent()) instanceof javax.microedition.lcdui.TextBox); i++)
            Thread.sleep(50);
        ((javax.microedition.lcdui.TextBox) box).setString(name);
        Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(
                (javax.microedition.lcdui.Command) ((java.util.Vector) commands.invoke(box)).elementAt(0), box);
        Thread.sleep(300);
    }

    /** The first run as a player makes it: language, splash, sound, intro page, profile; ends in the main menu. */
    public static void firstRunToMenu() throws Exception {
        start();
        pressUntilStage(SOFT_LEFT, -1, 40);
        pressUntilStage(SOFT_LEFT, 1, 20);
        typeName("Anna");
        press(DOWN);
        typeName("Berg");
        pressUntilStage(SOFT_LEFT, 4, 20);
    }

    /** Presses a key every half second until Game.stage is the given stage. */
    public static void pressUntilStage(int keyCode, int expected, int tries) throws Exception {
        for (int i = 0; i < tries && stage() != expected; i++) {
            press(keyCode);
            Thread.sleep(300);
        }
        waitStage(expected, 1000);
    }
}
