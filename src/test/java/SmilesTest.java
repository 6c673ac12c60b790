import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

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
    /** The running SmileLevelScreen: Game.smileLevelScreen, a field of the engine's Game instance. */
    static final String SCREEN = "smileLevelScreen";

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.firstRunToMenu();
    }

    @Test
    public void a_firstLevelIsTaughtPlayedAndRecorded() throws Exception {
        Array.set(GameDriver.get("GameMenuScreen", "stageResults"), 4, (byte) 5);
        GameDriver.openGame(4, 34);
        GameDriver.leaveQuote();
        assertEquals("the tutorial runs first", 1, GameDriver.gameState(SCREEN));
        assertTrue(GameDriver.getBoolean("SmileLevelScreen", "firstRun"));
        GameDriver.pageTutorial(SCREEN, 1);

        answer(3);                                        // goal 30
        GameDriver.waitState(SCREEN, 15000, 11);          // no wrong answer: the bonus
        GameDriver.waitState(SCREEN, 15000, 12);          // then its result page
        assertEquals("passed", 0, GameDriver.getInt("Game", "modeState"));
        assertEquals("3 answers and the bonus", 50, GameDriver.screenInt(SCREEN, "score"));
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
        GameDriver.waitState(SCREEN, 15000, 12);
        GameDriver.answerResult(SOFT_LEFT);               // go on: level 2
        for (int i = 0; i < 40 && !GameDriver.getBoolean("Game", "inSubmenu"); i++)
            GameDriver.press(SOFT_RIGHT);                 // the level's menu (taken while faces show)
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.MIDDLE);
        GameDriver.press(SOFT_LEFT);                      // "quit", confirmed
        GameDriver.waitStage(4, 5000);

        GameDriver.set("SmileLevelScreen", "highestLevel", (byte) 5);
        GameDriver.openGame(4, 34);
        GameDriver.leaveQuote();
        assertEquals("the level list", 2, GameDriver.gameState(SCREEN));
        assertEquals(5, GameDriver.getInt("Game", "levelIndex"));
        GameDriver.press(SOFT_LEFT);
        assertEquals(5, GameDriver.screenInt(SCREEN, "level"));

        byte[] results = (byte[]) GameDriver.get("GameMenuScreen", "stageResults");
        int[] items = (int[]) GameDriver.get("GameMenuScreen", "stageItems");
        assertEquals(-1, results[5]);
        assertEquals(-1, results[6]);
        answer(4);                                        // goal 40
        GameDriver.waitState(SCREEN, 15000, 11);
        GameDriver.waitState(SCREEN, 15000, 16);
        // state 16 is set just before the unlock and its result page: let those land
        for (int i = 0; i < 100 && GameDriver.getInt("Game", "modeState") != 3; i++)
            Thread.sleep(30);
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
            GameDriver.waitState(SCREEN, 15000, 8);
            if (i == n - 1)
                GameDriver.setScreenField(SCREEN, "totalTimer", GameDriver.screenInt(SCREEN, "timeLimit"));
            int score = GameDriver.screenInt(SCREEN, "score");
            GameDriver.press(DIGIT_KEYS.charAt(GameDriver.screenInt(SCREEN, "smileTotal") - 1));
            assertTrue("the answer scores", GameDriver.screenInt(SCREEN, "score") >= score + 10);
        }
    }
}
