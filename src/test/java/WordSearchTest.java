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
import org.microemu.MIDletBridge;

/**
 * Word Search (CrosswordCanvas, Game stages 21-23, item 57 of the game list): move with the keypad, 5 on a word's
 * first letter, then the key of its direction. Some words are the player's own (CalendarScreen.names() and the
 * month and colour of the profile). Passing level 2 unlocks Fast Words (item 58, GameMenuScreen.stageIndex2).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WordSearchTest {
    static final int DOWN = GameDriver.DOWN, MIDDLE = GameDriver.MIDDLE, LEFT = GameDriver.LEFT;
    static final int GO = GameDriver.SOFT_LEFT, BACK = GameDriver.SOFT_RIGHT;

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.firstRunToMenu();
        // Quick Catch's level 1 passed (QuickCatchTest plays it): Word Search is open
        ((byte[]) GameDriver.get("GameMenuScreen", "stageResults"))[GameDriver.getInt("GameMenuScreen", "stageIndex1")] = 0;
        // the favourite colour chosen in the profile: Orange, too long for level 1's grid, as is the month (January)
        GameDriver.set("CalendarScreen", "scrollPos", 1);
    }

    @Test
    public void a_levelOneShowsTheNamesIsPlayedByKeysSavedAndReported() throws Exception {
        openWordSearch();
        // the first time: the tutorial pages, then the countdown face and the grid of level 1
        assertEquals(3, state());
        assertTrue(GameDriver.getBoolean("CrosswordCanvas", "tutorialPending"));
        pressUntilState(GO, 10);
        waitState(1, 8000);
        assertEquals(0, GameDriver.getInt("CrosswordCanvas", "level"));

        // one of its words is about the player: a name typed in the profile
        String[] words = (String[]) field(screen(), "words");
        byte[] ids = (byte[]) field(screen(), "wordIds");
        int own = 0;
        for (int i = 0; i < words.length; i++)
            if (ids[i] >= 24) {
                own++;
                assertTrue(words[i], words[i].equals("anna") || words[i].equals("berg"));
            }
        assertEquals(1, own);

        // every word found by keys: 10 points each and 30 for the whole grid
        findAll();
        assertEquals(10 * words.length + 30, screenInt("score"));
        waitState(1, 5000);
        setScreen("timeLeft", 1);      // the rest of the level time, waited
        waitState(2, 3000);
        waitResultShown();
        int score = screenInt("score");
        assertEquals(0, GameDriver.getInt("Game", "modeState"));    // passed
        assertEquals(score, GameDriver.getInt("CrosswordCanvas", "bestScores", 0));
        assertEquals(1, GameDriver.getInt("CrosswordCanvas", "levelsUnlocked"));
        assertFalse(GameDriver.getBoolean("CrosswordCanvas", "tutorialPending"));

        // it is in the saved record
        ((int[]) GameDriver.get("CrosswordCanvas", "bestScores"))[0] = 0;
        GameDriver.set("CrosswordCanvas", "levelsUnlocked", (byte) 0);
        assertEquals(true, GameDriver.call("Game", "loadGame"));
        assertEquals(score, GameDriver.getInt("CrosswordCanvas", "bestScores", 0));
        assertEquals(1, GameDriver.getInt("CrosswordCanvas", "levelsUnlocked"));
        assertFalse(GameDriver.getBoolean("CrosswordCanvas", "tutorialPending"));

        // on to level 2 and back to the menu through the pause menu; the report's second row is Word Search
        GameDriver.press(GO);
        waitState(1, 8000);
        assertEquals(1, GameDriver.getInt("CrosswordCanvas", "level"));
        GameDriver.press(BACK);
        assertEquals(19, ((int[]) GameDriver.get("Game", "menuItems"))[4]);
        GameDriver.press(DOWN, DOWN, DOWN, DOWN, MIDDLE, GO);
        GameDriver.waitStage(4, 3000);
        waitMainMenu();
        chooseMain(23);
        choose("extraItems", "extraCursor", 66);
        GameDriver.waitStage(56, 3000);
        for (int i = 0; i < 40 && GameDriver.getInt("ReportScreen", "state") != 1; i++)
            Thread.sleep(50);
        Object report = field(GameDriver.get("GameCanvas", "gameEngine"), "reportScreen");
        assertEquals(84, ((int[]) field(report, "labelIds"))[1]);
        assertEquals(score, ((int[]) field(report, "valuesB"))[1]);
        assertEquals(1, ((int[]) field(report, "valuesA"))[1]);
        GameDriver.pressUntilStage(BACK, 4, 10);
        waitMainMenu();
    }

    @Test
    public void b_levelTwoUnlocksFastWordsAFailIsNotKeptAndABestScoreIsNotLowered() throws Exception {
        int fastWords = GameDriver.getInt("GameMenuScreen", "stageIndex2");
        assertEquals(-1, stageResults()[fastWords]);

        // the level picker offers level 2; every word found
        openWordSearch();
        assertEquals(8, state());
        assertEquals(1, GameDriver.getInt("Game", "dayIndex"));
        GameDriver.press(GO);
        waitState(1, 8000);
        assertEquals(1, GameDriver.getInt("CrosswordCanvas", "level"));
        findAll();
        waitState(1, 5000);
        setScreen("timeLeft", 1);
        waitState(2, 3000);
        waitResultShown();
        int best = screenInt("score");
        assertEquals(3, GameDriver.getInt("Game", "modeState"));    // passed, a new game unlocked
        assertEquals(1, stageResults()[fastWords]);
        assertEquals(1, savedStageResults()[fastWords]);
        assertEquals(best, GameDriver.getInt("CrosswordCanvas", "bestScores", 1));
        assertEquals(2, GameDriver.getInt("CrosswordCanvas", "levelsUnlocked"));

        // level 3 (its tutorial page first) with no word found: failed, nothing recorded; right soft key leaves
        GameDriver.press(GO);
        waitState(4, 3000);
        GameDriver.press(GO);
        waitState(1, 8000);
        assertEquals(2, GameDriver.getInt("CrosswordCanvas", "level"));
        setScreen("timeLeft", 1);
        waitState(2, 3000);
        waitResultShown();
        assertEquals(1, GameDriver.getInt("Game", "modeState"));
        assertEquals(0, GameDriver.getInt("CrosswordCanvas", "bestScores", 2));
        assertEquals(2, GameDriver.getInt("CrosswordCanvas", "levelsUnlocked"));
        GameDriver.press(BACK);
        GameDriver.waitStage(4, 3000);
        waitMainMenu();

        // level 2 again with two words only: passed, the best score stays
        openWordSearch();
        assertEquals(2, GameDriver.getInt("Game", "dayIndex"));
        GameDriver.press(LEFT, GO);
        waitState(1, 8000);
        assertEquals(1, GameDriver.getInt("CrosswordCanvas", "level"));
        findOne();
        findOne();
        setScreen("timeLeft", 1);
        waitState(2, 3000);
        waitResultShown();
        assertTrue(screenInt("score") < best);
        assertEquals(0, GameDriver.getInt("Game", "modeState"));
        assertEquals(best, GameDriver.getInt("CrosswordCanvas", "bestScores", 1));
        assertEquals(best, savedBestScore(1));
    }

    // --- helpers ------------------------------------------------------------------------------------

    /** Main menu -> Games -> Word Search, then past the loading quote (any key but the right soft key). */
    static void openWordSearch() throws Exception {
        chooseMain(22);
        GameDriver.press(DOWN);
        assertEquals(57, ((int[]) GameDriver.get("GameMenuScreen", "stageItems"))[menuInt("stageCursor")]);
        GameDriver.press(MIDDLE);
        GameDriver.waitStage(22, 3000);
        for (int i = 0; i < 100 && !GameDriver.getBoolean("Game", "finished"); i++)
            Thread.sleep(50);
        GameDriver.press(MIDDLE);
        assertFalse(GameDriver.getBoolean("Game", "active"));
    }

    /** Finds every word of the grid shown. */
    static void findAll() throws Exception {
        boolean[] found = (boolean[]) field(screen(), "wordFound");
        for (int i = 0; i < found.length; i++)
            findOne();
    }

    /** Finds the first word not found yet as a player does: to its first letter, 5, then its direction's key. */
    static void findOne() throws Exception {
        boolean[] found = (boolean[]) field(screen(), "wordFound");
        byte[][] pos = (byte[][]) field(screen(), "wordPos");
        byte[] dir = (byte[]) field(screen(), "wordDir");
        int i = 0;
        while (found[i])
            i++;
        while (screenInt("cursorX") != pos[i][0])
            key(screenInt("cursorX") < pos[i][0] ? 'j' : 'd', "cursorX");
        while (screenInt("cursorY") != pos[i][1])
            key(screenInt("cursorY") < pos[i][1] ? 'v' : 't', "cursorY");
        key(MIDDLE, "selecting");
        // 6 across, 8 down, 9 down-right, 3 up-right; 4, 2, 1, 7 the same backwards
        int k;
        switch (dir[i]) {
        case 1: k = 'j'; break;
        case 2: k = 'v'; break;
        case 4: k = 'n'; break;
        case 16: k = 'u'; break;
        case 9: k = 'd'; break;
        case 10: k = 't'; break;
        case 12: k = 'e'; break;
        default: k = 'x'; break;
        }
        key(k, "score");
        assertTrue(found[i]);
    }

    /** Presses a key and waits until the game has taken it (the named field changed). */
    static void key(int code, String changes) throws Exception {
        Object before = field(screen(), changes);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(40);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        for (int i = 0; i < 40 && field(screen(), changes).equals(before); i++)
            Thread.sleep(10);
    }

    /** Waits until the result page has slid in and takes keys. */
    static void waitResultShown() throws Exception {
        for (int i = 0; i < 60 && GameDriver.getInt("Game", "meterState") != 0; i++)
            Thread.sleep(50);
        assertEquals(0, GameDriver.getInt("Game", "meterState"));
    }

    static void waitMainMenu() throws Exception {
        for (int i = 0; i < 5 && GameDriver.getInt("GameMenuScreen", "screenState") != 1; i++)
            GameDriver.press(BACK);
        assertEquals(1, GameDriver.getInt("GameMenuScreen", "screenState"));
    }

    static Object screen() throws Exception {
        return field(GameDriver.get("GameCanvas", "gameEngine"), "tutorialScreen");
    }

    static int state() throws Exception {
        return screenInt("state");
    }

    static int screenInt(String name) throws Exception {
        return ((Number) field(screen(), name)).intValue();
    }

    static void setScreen(String name, int value) throws Exception {
        Field f = screen().getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(screen(), value);
    }

    static void waitState(int expected, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != expected && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertEquals(expected, state());
    }

    static void pressUntilState(int key, int expected) throws Exception {
        for (int i = 0; i < 40 && state() != expected; i++) {
            GameDriver.press(key);
            Thread.sleep(300);
        }
        assertEquals(expected, state());
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static int menuInt(String name) throws Exception {
        return ((Number) field(GameDriver.get("Game", "menuScreen"), name)).intValue();
    }

    /** Moves a GameMenuScreen list's cursor down to the entry with this text and chooses it. */
    static void choose(String items, String cursor, int textId) throws Exception {
        int[] list = (int[]) field(GameDriver.get("Game", "menuScreen"), items);
        for (int i = 0; i < list.length && list[menuInt(cursor)] != textId; i++)
            GameDriver.press(DOWN);
        assertEquals(textId, list[menuInt(cursor)]);
        GameDriver.press(MIDDLE);
        Thread.sleep(300);
    }

    static void chooseMain(int textId) throws Exception {
        choose("mainItems", "mainCursor", textId);
    }

    static byte[] stageResults() throws Exception {
        return (byte[]) GameDriver.get("GameMenuScreen", "stageResults");
    }

    static DataInputStream savedRecord() throws Exception {
        Method read = Class.forName("GameCanvas", true, GameDriver.loader).getDeclaredMethod("readSaveData", int.class);
        return new DataInputStream((InputStream) read.invoke(null, 0));
    }

    /** The stage results in the saved record (Game.saveGame: a count, the items, then the results). */
    static byte[] savedStageResults() throws Exception {
        DataInputStream in = savedRecord();
        int count = in.readInt();
        for (int i = 0; i < count; i++)
            in.readInt();
        byte[] results = new byte[count];
        in.readFully(results);
        return results;
    }

    /** A Word Search best score as the saved record gives it back (Game.loadGame). */
    static int savedBestScore(int level) throws Exception {
        ((int[]) GameDriver.get("CrosswordCanvas", "bestScores"))[level] = 0;
        assertEquals(true, GameDriver.call("Game", "loadGame"));
        return GameDriver.getInt("CrosswordCanvas", "bestScores", level);
    }
}
