import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The two codes typed on the keypad in the main menu (GameCanvas.keyPressed keeps the last eight digits typed;
 * 84836316 sets comboFlags bit 1, 61363848 bit 2; GameMenuScreen state 1 acts on them). A digit is a key group:
 * space 0, e/r 1, t/y 2, u/i 3, d/f 4, g/h 5, j/k 6, x/c 7, v/b 8, n/. 9.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnlockCodesTest {
    static final int DOWN = GameDriver.DOWN, UP = GameDriver.UP, MIDDLE = GameDriver.MIDDLE;
    static final int BACK = GameDriver.SOFT_RIGHT;

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.firstRunToMenu();
    }

    @Test
    public void a_codeTypedOutsideTheMainMenuIsDropped() throws Exception {
        assertTrue(GameDriver.getBoolean("GameCanvas", "keyComboEnabled"));
        chooseMain(25);                                   // the info menu
        waitScreenState(7);
        type("vdvujuej");                                 // 84836316
        assertEquals(1, GameDriver.getInt("GameCanvas", "comboFlags"));
        GameDriver.press(BACK);
        waitScreenState(1);
        Thread.sleep(300);
        assertEquals(0, GameDriver.getInt("GameCanvas", "comboFlags"));
        assertEquals(5, GameDriver.getInt("GameMenuScreen", "unlockedCount"));
        assertFalse(GameDriver.getBoolean("GameMenuScreen", "progressReset"));
    }

    @Test
    public void b_code84836316OpensEveryGameAndFillsTheHistory() throws Exception {
        type("vdvujuej");
        waitFlagsCleared();
        assertArrayEqualsTo(0, (byte[]) GameDriver.get("GameMenuScreen", "stageResults"));
        assertEquals(8, GameDriver.getInt("GameMenuScreen", "unlockedCount"));
        assertTrue(GameDriver.getBoolean("GameMenuScreen", "progressReset"));
        assertEquals(15, GameDriver.getInt("Game", "dayCount"));
        assertEquals(1, GameDriver.getInt("Game", "dayCountLock"));
        int[] marks = (int[]) GameDriver.get("GameScreen", "marks");
        assertEquals(90, marks.length);
        for (int mark : marks)
            assertTrue("mark " + mark, mark == 0 || mark >= 3 && mark <= 9);
        assertTrue("tutorials are kept", GameDriver.getBoolean("RewardScreen", "unlocked"));
        // nothing of it is saved: the record keeps Word Search locked, even after a setting is saved
        chooseMain(24);
        chooseSetting(7);
        GameDriver.press(DOWN, MIDDLE);
        waitScreenState(6);
        assertEquals(-1, savedStageResults()[1]);

        // the game list now shows all eight games
        GameDriver.press(BACK);
        waitScreenState(1);
        chooseMain(22);
        GameDriver.press(UP);
        assertEquals(7, menuInt("stageCursor"));
        GameDriver.press(BACK);
        waitScreenState(1);
    }

    @Test
    public void c_code61363848AlsoSkipsTheTutorials() throws Exception {
        type("jeujuvdv");
        waitFlagsCleared();
        assertEquals(2, GameDriver.getInt("Game", "dayCountLock"));
        assertFalse(GameDriver.getBoolean("RewardScreen", "unlocked"));
        assertFalse(GameDriver.getBoolean("LaneGame", "firstRun"));
        assertFalse(GameDriver.getBoolean("PatternGame", "practiceMode"));
        assertEquals(8, GameDriver.getInt("GameMenuScreen", "unlockedCount"));

        // the last game, locked before, starts from the list
        chooseMain(22);
        GameDriver.press(UP, MIDDLE);
        for (int i = 0; i < 40 && GameDriver.stage() == 4; i++)
            Thread.sleep(50);
        assertTrue("All About You did not start: stage " + GameDriver.stage(), GameDriver.stage() >= 45 && GameDriver.stage() <= 47);
    }

    // --- helpers ------------------------------------------------------------------------------------

    static void type(String keys) throws Exception {
        for (char c : keys.toCharArray())
            GameDriver.press(c);
    }

    static void waitFlagsCleared() throws Exception {
        for (int i = 0; i < 40 && GameDriver.getInt("GameCanvas", "comboFlags") != 0; i++)
            Thread.sleep(50);
        assertEquals(0, GameDriver.getInt("GameCanvas", "comboFlags"));
    }

    static void assertArrayEqualsTo(int value, byte[] array) {
        for (byte b : array)
            assertEquals(value, b);
    }

    static int screenState() throws Exception {
        return GameDriver.getInt("GameMenuScreen", "screenState");
    }

    static void waitScreenState(int expected) throws Exception {
        for (int i = 0; i < 40 && screenState() != expected; i++)
            Thread.sleep(50);
        assertEquals(expected, screenState());
    }

    static Object menuField(String name) throws Exception {
        Object menu = GameDriver.get("Game", "menuScreen");
        Field f = menu.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(menu);
    }

    static int menuInt(String name) throws Exception {
        return ((Number) menuField(name)).intValue();
    }

    /** Moves a GameMenuScreen list's cursor down to the entry with this text and chooses it. */
    static void choose(String items, String cursor, int textId) throws Exception {
        int[] list = (int[]) menuField(items);
        for (int i = 0; i < list.length && list[menuInt(cursor)] != textId; i++)
            GameDriver.press(DOWN);
        assertEquals(textId, list[menuInt(cursor)]);
        GameDriver.press(MIDDLE);
        Thread.sleep(300);
    }

    static void chooseMain(int textId) throws Exception {
        choose("mainItems", "mainCursor", textId);
    }

    static void chooseSetting(int textId) throws Exception {
        choose("settingsItems", "settingsCursor", textId);
    }

    /** The stage results in the saved record (Game.saveGame: a count, the items, then the results). */
    static byte[] savedStageResults() throws Exception {
        Method read = Class.forName("GameCanvas", true, GameDriver.loader).getDeclaredMethod("readSaveData", int.class);
        DataInputStream in = new DataInputStream((InputStream) read.invoke(null, 0));
        int count = in.readInt();
        for (int i = 0; i < count; i++)
            in.readInt();
        byte[] results = new byte[count];
        in.readFully(results);
        return results;
    }
}
