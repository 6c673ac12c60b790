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
 * The lanes game (LaneGame, "Fast Words", entry 2 of the game list, stages 30-32): words run along the lanes and
 * the lane's key catches a target word while it is near the left side. It opens when Word Search's level 2 is
 * passed (CrosswordCanvas calls GameMenuScreen.tryPlaceSlot(1, stageIndex2), which sets stageResults[2] to 1).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanesTest {
    static final int SOFT_LEFT = GameDriver.SOFT_LEFT, SOFT_RIGHT = GameDriver.SOFT_RIGHT;

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.firstRunToMenu();
    }

    @Test
    public void a_firstLevelIsTaughtPlayedAndRecorded() throws Exception {
        Array.set(GameDriver.get("GameMenuScreen", "stageResults"), 2, (byte) 1);
        openGame(2, 31);
        leaveQuote();
        assertEquals("the tutorial runs first", 1, state());
        assertTrue(GameDriver.getBoolean("LaneGame", "firstRun"));
        pageTutorial();
        assertEquals(0, field("currentLevel"));

        playLevel();
        waitState(6);
        int score = field("score");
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
        waitState(4);
        assertEquals(1, field("currentLevel"));
        setField("timer", 1);                             // the time runs out with nothing caught
        waitState(6);
        assertEquals("failed", 1, GameDriver.getInt("Game", "modeState"));
        assertEquals(0, GameDriver.getInt("LaneGame", "scores", 1));
        assertEquals(1, GameDriver.getInt("LaneGame", "unlockedLevel"));

        answerResult(SOFT_RIGHT);                         // leave
        GameDriver.waitStage(4, 5000);
        openGame(2, 31);
        leaveQuote();
        assertEquals("no tutorial the second time: the level list", 2, state());
        assertEquals(1, GameDriver.getInt("Game", "dayIndex"));
    }

    // --- helpers ------------------------------------------------------------------------------------

    /** Plays the level to its end: presses a lane's key while a target word is in the middle of its catch zone. */
    static void playLevel() throws Exception {
        long end = System.currentTimeMillis() + 45000;
        while (state() == 4 && System.currentTimeMillis() < end) {
            Object game = screen();
            short[][][] objects = (short[][][]) field(game, "laneObjects");
            byte[] counts = (byte[]) field(game, "laneObjectCount");
            int lanes = field("laneCount"), step = field("scrollStep"), window = field("hitWindow");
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

    /** Presses a key on the result page (state 6) once its page has slid in (Game.meterState 0). */
    static void answerResult(int key) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (state() == 6) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the result page takes no key");
            if (GameDriver.getInt("Game", "meterState") == 0 && !GameDriver.getBoolean("Game", "pauseRequested"))
                GameDriver.press(key);
            else
                Thread.sleep(50);
        }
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

    static void waitState(int expected) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (state() != expected) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("LaneGame.state is " + state() + ", expected " + expected);
            Thread.sleep(30);
        }
    }

    /** The running LaneGame (Game.graphScreen, a field of the engine's Game instance). */
    static Object screen() throws Exception {
        Object game = GameDriver.get("GameCanvas", "gameEngine");
        return field(game, "graphScreen");
    }

    /** LaneGame.state, or -1 once the game has closed. */
    static int state() throws Exception {
        return screen() == null ? -1 : field("state");
    }

    static int field(String name) throws Exception {
        return ((Number) field(screen(), name)).intValue();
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
