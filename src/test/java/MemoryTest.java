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
 * The memory game (MemoryGame, "Face Memory", entry 3 of the game list, stages 27-29): faces show, then boards of
 * nine; the key of a cell (1-9: e t u d g j x v n) picks it. A level ends after its picking time (state 10) is up.
 * It opens when Quick Catch's level 6 is passed (RewardScreen calls GameMenuScreen.tryPlaceSlot(5, stageIndex3),
 * which sets stageResults[3] to 5); passing its own level 6 opens Face Melody (stageIndex5).
 * <p>
 * The picking time counts only while a board waits for a pick, so a level lasts far longer than its 30 s; once the
 * picks are made, the tests move the level's clock (roundTimer) to its end, where waiting would bring it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MemoryTest {
    static final int SOFT_LEFT = GameDriver.SOFT_LEFT, SOFT_RIGHT = GameDriver.SOFT_RIGHT;
    static final String CELL_KEYS = "etudgjxvn";

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.firstRunToMenu();
    }

    @Test
    public void a_firstLevelIsTaughtPlayedAndRecorded() throws Exception {
        Array.set(GameDriver.get("GameMenuScreen", "stageResults"), 3, (byte) 5);
        openGame(3, 28);
        leaveQuote();
        assertEquals("the tutorial runs first", 1, state());
        assertTrue(GameDriver.getBoolean("MemoryGame", "firstRun"));
        pageTutorial();
        assertEquals(0, field("level"));

        pick(3, false);                                   // goal 30
        endLevel();
        waitState(17);                                    // after the bonus (state 13), the result
        assertEquals("passed", 0, GameDriver.getInt("Game", "modeState"));
        assertEquals("3 picks and the bonus for no wrong pick", 50, field("score"));
        assertEquals(50, GameDriver.getInt("MemoryGame", "bestScores", 0));
        assertEquals(1, GameDriver.getInt("MemoryGame", "maxLevelReached"));
        assertFalse(GameDriver.getBoolean("MemoryGame", "firstRun"));

        // the saved record holds them too
        Array.set(GameDriver.get("MemoryGame", "bestScores"), 0, 0);
        GameDriver.set("MemoryGame", "maxLevelReached", (byte) 0);
        GameDriver.call("Game", "loadGame");
        assertEquals(50, GameDriver.getInt("MemoryGame", "bestScores", 0));
        assertEquals(1, GameDriver.getInt("MemoryGame", "maxLevelReached"));
    }

    @Test
    public void b_newBestWithAWrongPickOnAnEarlierLevelLeadsToTheNextLevel() throws Exception {
        GameDriver.set("MemoryGame", "maxLevelReached", (byte) 3); // levels 2 and 3 passed before
        answerResult(SOFT_LEFT);                          // go on: level 2
        waitState(4, 5, 6);
        assertEquals(1, field("level"));
        pick(4, true);                                    // goal 35
        endLevel();
        waitState(12);
        assertEquals(40, GameDriver.getInt("MemoryGame", "bestScores", 1));
        assertEquals("the new-best page", 4, GameDriver.getInt("Game", "modeState"));
        assertEquals("then the passed page, not the end of the game", 0, GameDriver.getInt("Game", "nextMode"));
        answerResult(SOFT_LEFT);
        waitMode(0);
        answerResult(SOFT_LEFT);
        waitState(4, 5, 6);
        assertEquals(2, field("level"));
        assertEquals(3, GameDriver.getInt("MemoryGame", "maxLevelReached"));
    }

    @Test
    public void c_passingLevel6OpensFaceMelody() throws Exception {
        for (int i = 0; i < 20 && !GameDriver.getBoolean("Game", "inSubmenu"); i++)
            GameDriver.press(SOFT_RIGHT);                 // the level's menu (taken while faces or a board show)
        for (int key : new int[] { GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.MIDDLE }) {
            tap(key);
            Thread.sleep(100);
        }
        GameDriver.press(SOFT_LEFT);                      // "quit", confirmed
        GameDriver.waitStage(4, 5000);
        GameDriver.set("MemoryGame", "maxLevelReached", (byte) 5);
        openGame(3, 28);
        leaveQuote();
        assertEquals("the level list", 2, state());
        assertEquals(5, GameDriver.getInt("Game", "dayIndex"));
        GameDriver.press(SOFT_LEFT);
        assertEquals(5, field("level"));

        byte stage = (byte) GameDriver.getInt("GameMenuScreen", "stageIndex5");
        assertEquals(-1, ((byte[]) GameDriver.get("GameMenuScreen", "stageResults"))[stage]);
        pick(6, false);                                   // goal 55
        endLevel();
        waitState(17);
        assertEquals(5, ((byte[]) GameDriver.get("GameMenuScreen", "stageResults"))[stage]);
        assertEquals(6, GameDriver.getInt("GameMenuScreen", "unlockedCount"));
        assertEquals("the page says a game was opened", 3, GameDriver.getInt("Game", "modeState"));
        assertEquals(80, GameDriver.getInt("MemoryGame", "bestScores", 5));
    }

    // --- helpers ------------------------------------------------------------------------------------

    /** Picks the board's target cell n times (after one wrong pick, if asked). */
    static void pick(int n, boolean oneWrong) throws Exception {
        for (int done = 0; done < n;) {
            waitState(10);
            if (field("selectedCell") != -1) {
                Thread.sleep(30);
                continue;
            }
            int[] targets = (int[]) field(screen(), "targetCells"), board = (int[]) field(screen(), "boardCells");
            int cell = -1, other = -1;
            for (int i = 0; i < 9; i++) {
                boolean target = false;
                for (int t : targets)
                    target |= board[i] == t;
                if (target)
                    cell = i;
                else
                    other = i;
            }
            if (oneWrong) {
                GameDriver.press(CELL_KEYS.charAt(other));
                assertEquals(0, field("playMode"));
                oneWrong = false;
                continue;
            }
            int score = field("score");
            tap(CELL_KEYS.charAt(cell));
            for (int i = 0; i < 50 && field("score") == score; i++)
                Thread.sleep(20);
            assertEquals(score + 10, field("score"));
            done++;
        }
    }

    /** A short key press (GameDriver.press lets a quarter second pass after each key). */
    static void tap(int key) throws Exception {
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(40);
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Runs the level's picking time out, as a player waiting at the board would. */
    static void endLevel() throws Exception {
        waitState(10);
        Thread.sleep(100);
        setField("roundTimer", ((int[][]) field(screen(), "phaseLimits"))[1][field("level")]);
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

    /** Presses a key on a result page (state 12) once the page has slid in; the key is taken once. */
    static void answerResult(int key) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (GameDriver.getInt("Game", "meterState") != 0 || GameDriver.getBoolean("Game", "pauseRequested")) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the result page takes no key");
            Thread.sleep(50);
        }
        GameDriver.press(key);
    }

    static void waitMode(int mode) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (GameDriver.getInt("Game", "modeState") != mode) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Game.modeState is " + GameDriver.getInt("Game", "modeState"));
            Thread.sleep(30);
        }
    }

    static void waitState(int... states) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            int s = state();
            for (int want : states)
                if (s == want)
                    return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("MemoryGame.state is " + s + ", Game.stage " + GameDriver.stage());
            Thread.sleep(30);
        }
    }

    /** The running MemoryGame (Game.goalScreen, a field of the engine's Game instance). */
    static Object screen() throws Exception {
        return field(GameDriver.get("GameCanvas", "gameEngine"), "goalScreen");
    }

    /** MemoryGame.state, or -1 once the game has closed. */
    static int state() throws Exception {
        return screen() == null ? -1 : field("state");
    }

    static int field(String name) throws Exception {
        Object v = field(screen(), name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static void setField(String name, int value) throws Exception {
        Object o = screen();
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, value);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
