import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The lanes game (LaneGame, "Fast Words", entry 2 of the game list, stages 30-32): words run along the lanes and
 * the lane's key catches a target word while it is near the left side. It opens when Word Search's level 2 is
 * passed (CrosswordCanvas calls GameMenuScreen.tryPlaceSlot(1, stageIndex2), which sets stageResults[2] to 1).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanesTest {
    static final int SOFT_LEFT = GameDriver.SOFT_LEFT, SOFT_RIGHT = GameDriver.SOFT_RIGHT;
    /** The running LaneGame: Game.laneGame, a field of the engine's Game instance. */
    static final String SCREEN = "laneGame";

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.firstRunToMenu();
    }

    @Test
    public void a_firstLevelIsTaughtPlayedAndRecorded() throws Exception {
        Array.set(GameDriver.get("GameMenuScreen", "stageResults"), 2, (byte) 1);
        GameDriver.openGame(2, 31);
        GameDriver.leaveQuote();
        assertEquals("the tutorial runs first", 1, GameDriver.gameState(SCREEN));
        assertTrue(GameDriver.getBoolean("LaneGame", "firstRun"));
        GameDriver.pageTutorial(SCREEN, 1);
        assertEquals(0, GameDriver.screenInt(SCREEN, "currentLevel"));

        playLevel();
        GameDriver.waitState(SCREEN, 10000, 6);
        int score = GameDriver.screenInt(SCREEN, "score");
        assertEquals("passed", 0, GameDriver.getInt("Game", "modeState"));
        assertTrue("score " + score, score >= 20);
        assertEquals(score, GameDriver.getInt("LaneGame", "scores", 0));
        assertEquals(1, GameDriver.getInt("LaneGame", "unlockedLevel"));
        assertFalse(GameDriver.getBoolean("LaneGame", "firstRun"));

        // the saved record holds them too
        Array.set(GameDriver.get("LaneGame", "scores"), 0, 0);
        GameDriver.set("LaneGame", "unlockedLevel", (byte) 0);
        GameDriver.set("LaneGame", "firstRun", true);
        GameDriver.call("Game", "loadGame");
        assertEquals(score, GameDriver.getInt("LaneGame", "scores", 0));
        assertEquals(1, GameDriver.getInt("LaneGame", "unlockedLevel"));
        assertFalse(GameDriver.getBoolean("LaneGame", "firstRun"));
    }

    @Test
    public void b_levelEndedBelowItsGoalIsNotRecordedAndTheListOffersTheNextLevel() throws Exception {
        answerResult(SOFT_LEFT);                          // the result's "go on": level 2
        GameDriver.waitState(SCREEN, 10000, 4);
        assertEquals(1, GameDriver.screenInt(SCREEN, "currentLevel"));
        GameDriver.setScreenField(SCREEN, "timer", 1);    // the time runs out with nothing caught
        GameDriver.waitState(SCREEN, 10000, 6);
        assertEquals("failed", 1, GameDriver.getInt("Game", "modeState"));
        assertEquals(0, GameDriver.getInt("LaneGame", "scores", 1));
        assertEquals(1, GameDriver.getInt("LaneGame", "unlockedLevel"));

        answerResult(SOFT_RIGHT);                         // leave
        GameDriver.waitStage(4, 5000);
        GameDriver.openGame(2, 31);
        GameDriver.leaveQuote();
        assertEquals("no tutorial the second time: the level list", 2, GameDriver.gameState(SCREEN));
        assertEquals(1, GameDriver.getInt("Game", "levelIndex"));
    }

    // --- helpers ------------------------------------------------------------------------------------

    /** Plays the level to its end: presses a lane's key while a target word is in the middle of its catch zone. */
    static void playLevel() throws Exception {
        long end = System.currentTimeMillis() + 45000;
        while (GameDriver.gameState(SCREEN) == 4 && System.currentTimeMillis() < end) {
            Object game = GameDriver.engineField(SCREEN);
            short[][][] objects = (short[][][]) GameDriver.field(game, "laneObjects");
            byte[] counts = (byte[]) GameDriver.field(game, "laneObjectCount");
            int lanes = GameDriver.screenInt(SCREEN, "laneCount"), step = GameDriver.screenInt(SCREEN, "scrollStep");
            int window = GameDriver.screenInt(SCREEN, "hitWindow");
            int key = 0;
            for (int lane = 0; lane < lanes && key == 0; lane++)
                for (int i = 0; i < counts[lane]; i++) {
                    short[] o = objects[lane][i];
                    // o: word, x, time since caught (0: running), width; words below 29 are targets
                    if (o[2] == 0 && o[0] < 29 && o[1] >= 11 + step && o[1] - 11 < step * window / 2) {
                        key = lanes == 1 ? 'd' : lanes == 2 ? (lane == 0 ? 'e' : 'x') : "edx".charAt(lane);
                        break;
                    }
                }
            if (key != 0)
                GameDriver.press(key);
            else
                Thread.sleep(30);
        }
    }

    /** Presses a key on the result page (state 6) once its page has slid in (Game.meterState 0), again until it closes. */
    static void answerResult(int key) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (GameDriver.gameState(SCREEN) == 6) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the result page takes no key");
            if (GameDriver.getInt("Game", "meterState") == 0 && !GameDriver.getBoolean("Game", "pauseRequested"))
                GameDriver.press(key);
            else
                Thread.sleep(50);
        }
    }
}
