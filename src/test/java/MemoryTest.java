import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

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
    /** The running MemoryGame: Game.memoryGame, a field of the engine's Game instance. */
    static final String SCREEN = "memoryGame";

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.firstRunToMenu();
    }

    @Test
    public void a_firstLevelIsTaughtPlayedAndRecorded() throws Exception {
        Array.set(GameDriver.get("GameMenuScreen", "stageResults"), 3, (byte) 5);
        GameDriver.openGame(3, 28);
        GameDriver.leaveQuote();
        assertEquals("the tutorial runs first", 1, GameDriver.gameState(SCREEN));
        assertTrue(GameDriver.getBoolean("MemoryGame", "firstRun"));
        GameDriver.pageTutorial(SCREEN, 1);
        assertEquals(0, GameDriver.screenInt(SCREEN, "level"));

        pick(3, false);                                   // goal 30
        endLevel();
        GameDriver.waitState(SCREEN, 15000, 12);          // after the bonus (state 13), the result
        assertEquals("passed", 0, GameDriver.getInt("Game", "modeState"));
        assertEquals("3 picks and the bonus for no wrong pick", 50, GameDriver.screenInt(SCREEN, "score"));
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
        GameDriver.answerResult(SOFT_LEFT);               // go on: level 2
        GameDriver.waitState(SCREEN, 15000, 4, 5, 6);
        assertEquals(1, GameDriver.screenInt(SCREEN, "level"));
        pick(4, true);                                    // goal 35
        endLevel();
        GameDriver.waitState(SCREEN, 15000, 12);
        assertEquals(40, GameDriver.getInt("MemoryGame", "bestScores", 1));
        assertEquals("the new-best page", 4, GameDriver.getInt("Game", "modeState"));
        assertEquals("then the passed page, not the end of the game", 0, GameDriver.getInt("Game", "nextMode"));
        GameDriver.answerResult(SOFT_LEFT);
        waitMode(0);
        GameDriver.answerResult(SOFT_LEFT);
        GameDriver.waitState(SCREEN, 15000, 4, 5, 6);
        assertEquals(2, GameDriver.screenInt(SCREEN, "level"));
        assertEquals(3, GameDriver.getInt("MemoryGame", "maxLevelReached"));
    }

    @Test
    public void c_passingLevel6OpensFaceMelody() throws Exception {
        for (int i = 0; i < 20 && !GameDriver.getBoolean("Game", "inSubmenu"); i++)
            GameDriver.press(SOFT_RIGHT);                 // the level's menu (taken while faces or a board show)
        for (int key : new int[] { GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.MIDDLE }) {
            GameDriver.tap(key);
            Thread.sleep(100);
        }
        GameDriver.press(SOFT_LEFT);                      // "quit", confirmed
        GameDriver.waitStage(4, 5000);
        GameDriver.set("MemoryGame", "maxLevelReached", (byte) 5);
        GameDriver.openGame(3, 28);
        GameDriver.leaveQuote();
        assertEquals("the level list", 2, GameDriver.gameState(SCREEN));
        assertEquals(5, GameDriver.getInt("Game", "levelIndex"));
        GameDriver.press(SOFT_LEFT);
        assertEquals(5, GameDriver.screenInt(SCREEN, "level"));

        byte stage = (byte) GameDriver.getInt("GameMenuScreen", "stageIndex5");
        assertEquals(-1, ((byte[]) GameDriver.get("GameMenuScreen", "stageResults"))[stage]);
        pick(6, false);                                   // goal 55
        endLevel();
        GameDriver.waitState(SCREEN, 15000, 12);
        assertEquals(5, ((byte[]) GameDriver.get("GameMenuScreen", "stageResults"))[stage]);
        assertEquals(6, GameDriver.getInt("GameMenuScreen", "unlockedCount"));
        assertEquals("the page says a game was opened", 3, GameDriver.getInt("Game", "modeState"));
        assertEquals(80, GameDriver.getInt("MemoryGame", "bestScores", 5));
    }

    @Test
    public void d_aFailedLevelWithoutAWrongPickKeepsItsBest() throws Exception {
        GameDriver.answerResult(SOFT_LEFT);               // go on: level 7 (level 6 ended on a highlighted pick)
        GameDriver.waitState(SCREEN, 15000, 4, 5, 6);
        assertEquals(6, GameDriver.screenInt(SCREEN, "level"));
        pick(1, false);                                   // goal 60: the first key picks its own cell
        endLevel();
        GameDriver.waitState(SCREEN, 15000, 12);
        assertEquals("failed", 1, GameDriver.getInt("Game", "modeState"));
        assertEquals(10, GameDriver.getInt("MemoryGame", "bestScores", 6));
    }

    // --- helpers ------------------------------------------------------------------------------------

    /** Picks the board's target cell n times (after one wrong pick, if asked). */
    static void pick(int n, boolean oneWrong) throws Exception {
        for (int done = 0; done < n;) {
            GameDriver.waitState(SCREEN, 15000, 10);
            if (GameDriver.screenInt(SCREEN, "selectedCell") != -1) {
                Thread.sleep(30);
                continue;
            }
            int[] targets = (int[]) GameDriver.field(GameDriver.engineField(SCREEN), "targetCells");
            int[] board = (int[]) GameDriver.field(GameDriver.engineField(SCREEN), "boardCells");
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
                assertEquals(0, GameDriver.screenInt(SCREEN, "noMistakes"));
                oneWrong = false;
                continue;
            }
            int score = GameDriver.screenInt(SCREEN, "score");
            GameDriver.tap(CELL_KEYS.charAt(cell));
            for (int i = 0; i < 50 && GameDriver.screenInt(SCREEN, "score") == score; i++)
                Thread.sleep(20);
            assertEquals(score + 10, GameDriver.screenInt(SCREEN, "score"));
            done++;
        }
    }

    /** Runs the level's picking time out, as a player waiting at the board would. */
    static void endLevel() throws Exception {
        GameDriver.waitState(SCREEN, 15000, 10);
        Thread.sleep(100);
        int[][] limits = (int[][]) GameDriver.field(GameDriver.engineField(SCREEN), "phaseLimits");
        GameDriver.setScreenField(SCREEN, "roundTimer", limits[1][GameDriver.screenInt(SCREEN, "level")]);
    }

    static void waitMode(int mode) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (GameDriver.getInt("Game", "modeState") != mode) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Game.modeState is " + GameDriver.getInt("Game", "modeState"));
            Thread.sleep(30);
        }
    }
}
