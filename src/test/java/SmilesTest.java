import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The smiles game (SmileLevelScreen, "Count the Smiles", entry 4 of the game list, stages 33-35): faces show one by
 * one, then the key of a digit (1-9: e t u d g j x v n) answers how many smiled. A level ends at the first answer
 * after its time (60 s of faces and waiting) is up. It opens when Word Search's level 6 is passed (CrosswordCanvas
 * calls GameMenuScreen.tryPlaceSlot(5, stageIndex4), which sets stageResults[4] to 5); passing its own level 6
 * opens Fast Tracks (stageIndex6).
 * <p>
 * Once the answers a level needs are given, the tests move the level's clock (totalTimer) to its end, where more
 * rounds would bring it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmilesTest {
    static final int SOFT_LEFT = GameDriver.SOFT_LEFT, SOFT_RIGHT = GameDriver.SOFT_RIGHT;
    static final String DIGIT_KEYS = "etudgjxvn";

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.firstRunToMenu();
    }

    @Test
    public void a_firstLevelIsTaughtPlayedAndRecorded() throws Exception {
        Array.set(GameDriver.get("GameMenuScreen", "stageResults"), 4, (byte) 5);
        openGame(4, 34);
        leaveQuote();
        assertEquals("the tutorial runs first", 1, state());
        assertTrue(GameDriver.getBoolean("SmileLevelScreen", "firstRun"));
        pageTutorial();

        answer(3);                                        // goal 30
        waitState(11);                                    // no wrong answer: the bonus
        waitState(16);
        assertEquals("passed", 0, GameDriver.getInt("Game", "modeState"));
        assertEquals("3 answers and the bonus", 50, field("score"));
        assertEquals(50, GameDriver.getInt("SmileLevelScreen", "bestScores", 0));
        assertEquals(1, GameDriver.getInt("SmileLevelScreen", "highestLevel"));
        assertFalse(GameDriver.getBoolean("SmileLevelScreen", "firstRun"));

        // the saved record holds them too
        Array.set(GameDriver.get("SmileLevelScreen", "bestScores"), 0, 0);
        GameDriver.set("SmileLevelScreen", "highestLevel", (byte) 0);
        GameDriver.set("SmileLevelScreen", "firstRun", true);
        GameDriver.call("Game", "loadGame");
        assertEquals(50, GameDriver.getInt("SmileLevelScreen", "bestScores", 0));
        assertEquals(1, GameDriver.getInt("SmileLevelScreen", "highestLevel"));
        assertFalse(GameDriver.getBoolean("SmileLevelScreen", "firstRun"));
    }

    @Test
    public void b_passingLevel6WithoutAMistakeOpensFastTracksAndSaysSo() throws Exception {
        waitState(12);
        answerResult(SOFT_LEFT);                          // go on: level 2
        for (int i = 0; i < 40 && !GameDriver.getBoolean("Game", "inSubmenu"); i++)
            GameDriver.press(SOFT_RIGHT);                 // the level's menu (taken while faces show)
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.MIDDLE);
        GameDriver.press(SOFT_LEFT);                      // "quit", confirmed
        GameDriver.waitStage(4, 5000);

        GameDriver.set("SmileLevelScreen", "highestLevel", (byte) 5);
        openGame(4, 34);
        leaveQuote();
        assertEquals("the level list", 2, state());
        assertEquals(5, GameDriver.getInt("Game", "dayIndex"));
        GameDriver.press(SOFT_LEFT);
        assertEquals(5, field("level"));

        byte[] results = (byte[]) GameDriver.get("GameMenuScreen", "stageResults");
        int[] items = (int[]) GameDriver.get("GameMenuScreen", "stageItems");
        assertEquals(-1, results[5]);
        assertEquals(-1, results[6]);
        answer(4);                                        // goal 40
        waitState(11);
        waitState(16);
        // Fast Tracks (63) is opened and, Face Melody being still locked, moves up to list entry 5
        int entry = GameDriver.getInt("GameMenuScreen", "stageIndex6");
        assertEquals(5, entry);
        assertEquals(63, items[entry]);
        assertEquals(5, results[entry]);
        assertEquals(-1, results[6]);
        assertEquals(6, GameDriver.getInt("GameMenuScreen", "unlockedCount"));
        assertEquals("the page says a game was opened", 3, GameDriver.getInt("Game", "modeState"));
        assertEquals(60, GameDriver.getInt("SmileLevelScreen", "bestScores", 5));
    }

    // --- helpers ------------------------------------------------------------------------------------

    /** Answers n rounds right; the last one once the level's time is up. */
    static void answer(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            waitState(8);
            if (i == n - 1)
                setField("totalTimer", field("timeLimit"));
            int score = field("score");
            GameDriver.press(DIGIT_KEYS.charAt(field("targetIndex") - 1));
            assertTrue("the answer scores", field("score") >= score + 10);
        }
    }

    /** Starts entry n of the game list, from the main menu ("Games", text 22) or from the list itself. */
    static void openGame(int entry, int stage) throws Exception {
        Object menu = GameDriver.get("Game", "menuScreen");
        if (GameDriver.getInt("GameMenuScreen", "screenState") == 1) {
            int[] items = (int[]) field(menu, "mainItems");
            for (int i = 0; i < items.length && items[((Number) field(menu, "mainCursor")).intValue()] != 22; i++)
                GameDriver.press(GameDriver.DOWN);
            GameDriver.press(GameDriver.MIDDLE);
        }
        assertEquals(3, GameDriver.getInt("GameMenuScreen", "screenState"));
        for (int i = 0; i < 8 && ((Number) field(menu, "stageCursor")).intValue() != entry; i++)
            GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.MIDDLE);
        GameDriver.waitStage(stage, 5000);
    }

    /** The loading page with a quote: any key but the right soft key closes it once loading is done. */
    static void leaveQuote() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!(GameDriver.getBoolean("Game", "active") && GameDriver.getBoolean("Game", "finished"))) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no quote page");
            Thread.sleep(50);
        }
        GameDriver.press(GameDriver.MIDDLE);
        assertFalse(GameDriver.getBoolean("Game", "active"));
    }

    /** Pages through the tutorial (state 1) with the left soft key, each page once its text is out. */
    static void pageTutorial() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (state() == 1) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the tutorial does not end");
            if (GameDriver.getInt("Game", "meterState") == 0
                    && (!GameDriver.getBoolean("Game", "timedMode") || GameDriver.getBoolean("Game", "pausedFlag")))
                GameDriver.press(SOFT_LEFT);
            else
                Thread.sleep(50);
        }
    }

    /** Presses a key on a result page (state 12) once the page has slid in. */
    static void answerResult(int key) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (GameDriver.getInt("Game", "meterState") != 0 || GameDriver.getBoolean("Game", "pauseRequested")) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the result page takes no key");
            Thread.sleep(50);
        }
        GameDriver.press(key);
    }

    static void waitState(int expected) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (state() != expected) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("SmileLevelScreen.state is " + state() + ", expected " + expected);
            Thread.sleep(30);
        }
    }

    /** The running SmileLevelScreen (Game.journalScreen, a field of the engine's Game instance). */
    static Object screen() throws Exception {
        return field(GameDriver.get("GameCanvas", "gameEngine"), "journalScreen");
    }

    /** SmileLevelScreen.state, or -1 once the game has closed. */
    static int state() throws Exception {
        return screen() == null ? -1 : field("state");
    }

    static int field(String name) throws Exception {
        return ((Number) field(screen(), name)).intValue();
    }

    static void setField(String name, long value) throws Exception {
        Object o = screen();
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setLong(o, value);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
