import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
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

    /** A static field of a game class, loaded through the running MIDlet's class loader. */
    static Field staticField(String className, String name) throws Exception {
        Field f = Class.forName(className, true, loader).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The value of a static field of a game class. */
    public static Object get(String className, String name) throws Exception {
        return staticField(className, name).get(null);
    }

    /** A static number field of a game class as an int. */
    public static int getInt(String className, String name) throws Exception {
        return ((Number) get(className, name)).intValue();
    }

    /** One element of a static array field of a game class, as an int. */
    public static int getInt(String className, String name, int index) throws Exception {
        return ((Number) Array.get(get(className, name), index)).intValue();
    }

    /** A static boolean field of a game class. */
    public static boolean getBoolean(String className, String name) throws Exception {
        return ((Boolean) get(className, name)).booleanValue();
    }

    /** Sets a static field of a game class. */
    public static void set(String className, String name, Object value) throws Exception {
        staticField(className, name).set(null, value);
    }

    /** Calls a static method without arguments through the MIDlet's class loader. */
    public static Object call(String className, String name) throws Exception {
        Method m = Class.forName(className, true, loader).getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(null);
    }

    /** Game.stage: which part of the game runs (4 the menus, 19 Quick Catch, ...). */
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

    /** Presses the keys one after another. */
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

    // --- objects of the game: instance fields, and static methods called with arguments --------------------

    /** An instance field of one of the game's objects (private ones too). */
    public static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** An instance field of one of the game's objects as an int (a boolean as 1 or 0). */
    public static int intField(Object owner, String name) throws Exception {
        Object v = field(owner, name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    /** Calls a static method with arguments through the MIDlet's class loader. */
    public static Object invoke(String className, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = Class.forName(className, true, loader).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** A field of the Game instance the engine runs (GameCanvas.gameEngine); Game's statics read the same way. */
    public static Object engineField(String name) throws Exception {
        return field(get("GameCanvas", "gameEngine"), name);
    }

    /** From the main menu: Extras, then the report table (stage 56); returns the running ReportScreen. */
    public static Object openReport() throws Exception {
        chooseMain(23);
        choose("extraItems", "extraCursor", 66);
        waitStage(56, 3000);
        for (int i = 0; i < 40 && getInt("ReportScreen", "state") != 1; i++)
            Thread.sleep(50);
        return engineField("reportScreen");
    }

    // --- a running game or exercise, named by its field in Game (e.g. "melodyGame" for MelodyGame) ------

    /** The screen's state, or -1 once it has closed (its field in Game is null). */
    public static int gameState(String screenField) throws Exception {
        Object screen = engineField(screenField);
        return screen == null ? -1 : intField(screen, "state");
    }

    /** A field of the screen as an int (a boolean as 1 or 0). */
    public static int screenInt(String screenField, String name) throws Exception {
        return intField(engineField(screenField), name);
    }

    /** Sets a field of the screen (an Integer also fills a long field). */
    public static void setScreenField(String screenField, String name, Object value) throws Exception {
        Object screen = engineField(screenField);
        Field f = screen.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(screen, value);
    }

    /** Waits until the screen's state is one of the given states; fails after the time is up. */
    public static void waitState(String screenField, long millis, int... states) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            int s = gameState(screenField);
            if (among(s, states))
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Game." + screenField + ".state is " + s + ", Game.stage " + stage());
            Thread.sleep(30);
        }
    }

    /** Presses a key every 0.3 s (40 times at most) until the screen's state is the given one. */
    public static void pressUntilState(String screenField, int keyCode, int expected) throws Exception {
        for (int i = 0; i < 40 && gameState(screenField) != expected; i++) {
            press(keyCode);
            Thread.sleep(300);
        }
        assertEquals(expected, gameState(screenField));
    }

    /** Pages through the tutorial (the screen's pageStates) with the left soft key, each page once its text is out. */
    public static void pageTutorial(String screenField, int... pageStates) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (among(gameState(screenField), pageStates)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Game." + screenField + " stays in its tutorial");
            if (getInt("Game", "meterState") == 0 && (!getBoolean("Game", "timedMode") || getBoolean("Game", "pausedFlag")))
                press(SOFT_LEFT);
            else
                Thread.sleep(50);
        }
    }

    /** Whether the value is one of the given values. */
    static boolean among(int value, int... values) {
        for (int v : values)
            if (v == value)
                return true;
        return false;
    }

    // --- a game of the game list: started, its loading quote left, its result page answered ---------------

    /** Starts entry n of the game list, from the main menu ("Games", text 22) or from the list itself. */
    public static void openGame(int entry, int stage) throws Exception {
        Object menu = get("Game", "menuScreen");
        if (screenState() == 1) {
            int[] items = (int[]) field(menu, "mainItems");
            for (int i = 0; i < items.length && items[intField(menu, "mainCursor")] != 22; i++)
                press(DOWN);
            press(MIDDLE);
        }
        assertEquals(3, screenState());
        for (int i = 0; i < 8 && intField(menu, "stageCursor") != entry; i++)
            press(DOWN);
        press(MIDDLE);
        waitStage(stage, 5000);
    }

    /** The loading page with a quote: any key but the right soft key closes it once loading is done. */
    public static void leaveQuote() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!(getBoolean("Game", "active") && getBoolean("Game", "finished"))) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no quote page");
            Thread.sleep(50);
        }
        press(MIDDLE);
        assertFalse(getBoolean("Game", "active"));
    }

    /** Presses a key on a result page once the page has slid in (Game.meterState 0, no pause asked). */
    public static void answerResult(int keyCode) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (getInt("Game", "meterState") != 0 || getBoolean("Game", "pauseRequested")) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the result page takes no key");
            Thread.sleep(50);
        }
        press(keyCode);
    }

    /** Waits until the result page has slid in and takes keys. */
    public static void waitResultShown() throws Exception {
        for (int i = 0; i < 60 && getInt("Game", "meterState") != 0; i++)
            Thread.sleep(50);
        assertEquals(0, getInt("Game", "meterState"));
    }

    // --- the menus (GameMenuScreen, Game.menuScreen) -------------------------------------------------------

    /** GameMenuScreen.screenState: 1 the main menu, 3 the game list, 6 the settings, ... */
    public static int screenState() throws Exception {
        return getInt("GameMenuScreen", "screenState");
    }

    /** Waits up to 2 s until GameMenuScreen.screenState is the given state. */
    public static void waitScreenState(int expected) throws Exception {
        for (int i = 0; i < 40 && screenState() != expected; i++)
            Thread.sleep(50);
        assertEquals(expected, screenState());
    }

    /** Goes back with the right soft key (5 times at most) until the main menu shows. */
    public static void waitMainMenu() throws Exception {
        for (int i = 0; i < 5 && screenState() != 1; i++)
            press(SOFT_RIGHT);
        assertEquals(1, screenState());
    }

    /** A field of the menu screen (Game.menuScreen). */
    public static Object menuField(String name) throws Exception {
        return field(get("Game", "menuScreen"), name);
    }

    /** A number field of the menu screen (Game.menuScreen). */
    public static int menuInt(String name) throws Exception {
        return ((Number) menuField(name)).intValue();
    }

    /** Moves a GameMenuScreen list's cursor down to the entry with this text and chooses it. */
    public static void choose(String items, String cursor, int textId) throws Exception {
        int[] list = (int[]) menuField(items);
        for (int i = 0; i < list.length && list[menuInt(cursor)] != textId; i++)
            press(DOWN);
        assertEquals(textId, list[menuInt(cursor)]);
        press(MIDDLE);
        Thread.sleep(300);
    }

    /** Chooses the main menu's entry with this text. */
    public static void chooseMain(int textId) throws Exception {
        choose("mainItems", "mainCursor", textId);
    }

    /** Chooses the settings list's entry with this text. */
    public static void chooseSetting(int textId) throws Exception {
        choose("settingsItems", "settingsCursor", textId);
    }

    /** Types keys on the keypad, e.g. an unlock code's digits as key letters ("vdvujuej" is 84836316). */
    public static void type(String keys) throws Exception {
        for (char c : keys.toCharArray())
            press(c);
    }

    /** Waits up to 2 s until the main menu has acted on a typed code (GameCanvas.comboFlags 0 again). */
    public static void waitFlagsCleared() throws Exception {
        for (int i = 0; i < 40 && getInt("GameCanvas", "comboFlags") != 0; i++)
            Thread.sleep(50);
        assertEquals(0, getInt("GameCanvas", "comboFlags"));
    }

    /** GameMenuScreen.stageResults: per game list entry, -1 locked, else the level that opened it. */
    public static byte[] stageResults() throws Exception {
        return (byte[]) get("GameMenuScreen", "stageResults");
    }

    // --- the record store ----------------------------------------------------------------------------------

    /** The saved record (GameCanvas.readSaveData(0)), or null when there is none. */
    public static InputStream saveData() throws Exception {
        return (InputStream) invoke("GameCanvas", "readSaveData", new Class<?>[] { int.class }, 0);
    }

    /** The stage results in the saved record (Game.saveGame: a count, the items, then the results). */
    public static byte[] savedStageResults() throws Exception {
        DataInputStream in = new DataInputStream(saveData());
        int count = in.readInt();
        for (int i = 0; i < count; i++)
            in.readInt();
        byte[] results = new byte[count];
        in.readFully(results);
        return results;
    }

    // --- texts, the screen, short key presses ---------------------------------------------------------------

    /** A text as the game lays it out (GameCanvas.getShapeString), its {P..} fields filled in. */
    public static String text(int id) throws Exception {
        return (String) invoke("GameCanvas", "getShapeString", new Class<?>[] { int.class }, id);
    }

    /** The screen as the phone shows it now, 240x320 RGB values. */
    public static int[] screenPixels() {
        Image img = Image.createImage(240, 320);
        MIDletBridge.getMIDletAccess().getDisplayAccess().paint(img.getGraphics());
        int[] rgb = new int[240 * 320];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /** A short key press for rounds that answer quickly (press lets a quarter second pass after each key). */
    public static void tap(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(40);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    // --- the MIDlet's life ------------------------------------------------------------------------------------

    /** Whether the emulator still runs MHMidlet (after it ends, the emulator shows its launcher). */
    public static boolean running() {
        return MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MHMidlet");
    }

    /** Starts MHMidlet again in this emulator (a new class loader: every static afresh) and points the driver at it. */
    public static void restart() throws Exception {
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ClassLoader old = loader;
        ((Common) instance.get(null)).initMIDlet(true);
        MIDlet midlet = null;
        for (int i = 0; i < 200; i++) {
            midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet.getClass().getName().equals("MHMidlet") && midlet.getClass().getClassLoader() != old)
                break;
            Thread.sleep(50);
        }
        loader = midlet.getClass().getClassLoader();
        assertNotSame(old, loader);
        canvas = null;
        for (int i = 0; i < 200 && (canvas = get("MHMidlet", "engine")) == null; i++)
            Thread.sleep(50);
    }
}
