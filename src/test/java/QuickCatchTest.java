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
 * Mini-game 1, Quick Catch (RewardScreen, Game stages 18-20, item 56 of the game list): a mark shows left, middle or
 * right and the player presses 4, 5 or 6 (d, g, j) while it shows. Passing level 1 unlocks Word Search (item 57,
 * GameMenuScreen.stageIndex1, "reach level 2"), passing level 6 unlocks Face Memory (item 59, stageIndex3).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickCatchTest {
    static final int DOWN = GameDriver.DOWN, MIDDLE = GameDriver.MIDDLE, LEFT = GameDriver.LEFT;
    static final int GO = GameDriver.SOFT_LEFT, BACK = GameDriver.SOFT_RIGHT;
    static final int[] PLACE_KEYS = { GameDriver.LEFT, GameDriver.MIDDLE, GameDriver.RIGHT };

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.firstRunToMenu();
    }

    @Test
    public void a_levelOnePlayedFromTheListIsSavedReportedAndUnlocksWordSearch() throws Exception {
        int wordSearch = GameDriver.getInt("GameMenuScreen", "stageIndex1");
        assertEquals(-1, stageResults()[wordSearch]);

        openQuickCatch();
        // the first time: the tutorial pages, then the countdown face and level 1
        assertEquals(1, state());
        assertTrue(GameDriver.getBoolean("RewardScreen", "unlocked"));
        pressUntilState(GO, 8);
        waitState(4, 6000);
        assertEquals(0, screenInt("level"));

        // a round as a player plays it, every mark caught, to the end of the level time
        play(Integer.MAX_VALUE);
        waitState(5, 5000);
        int score = screenInt("score");
        assertTrue("score " + score, score >= 100);
        assertEquals(3, GameDriver.getInt("Game", "modeState"));    // passed, a new game unlocked
        assertEquals(score, GameDriver.getInt("RewardScreen", "rewards", 0));
        assertEquals(1, GameDriver.getInt("RewardScreen", "rewardIndex"));
        assertFalse(GameDriver.getBoolean("RewardScreen", "unlocked"));
        assertEquals(0, stageResults()[wordSearch]);
        assertEquals(-1, stageResults()[GameDriver.getInt("GameMenuScreen", "stageIndex3")]);

        // all of it is in the saved record
        assertEquals(0, savedStageResults()[wordSearch]);
        ((int[]) GameDriver.get("RewardScreen", "rewards"))[0] = 0;
        GameDriver.set("RewardScreen", "rewardIndex", (byte) 0);
        GameDriver.set("RewardScreen", "unlocked", true);
        assertEquals(true, GameDriver.call("Game", "loadGame"));
        assertEquals(score, GameDriver.getInt("RewardScreen", "rewards", 0));
        assertEquals(1, GameDriver.getInt("RewardScreen", "rewardIndex"));
        assertFalse(GameDriver.getBoolean("RewardScreen", "unlocked"));

        // on to level 2, then back to the menu through the pause menu
        goOn();
        waitState(4, 6000);
        assertEquals(1, screenInt("level"));
        GameDriver.press(BACK);
        assertEquals(19, ((int[]) GameDriver.get("Game", "menuItems"))[4]);
        GameDriver.press(DOWN, DOWN, DOWN, DOWN, MIDDLE, GO);
        GameDriver.waitStage(4, 3000);

        // the report's first row is Quick Catch: levels passed and the sum of the best scores
        chooseMain(23);
        choose("extraItems", "extraCursor", 66);
        GameDriver.waitStage(56, 3000);
        for (int i = 0; i < 40 && GameDriver.getInt("ReportScreen", "state") != 1; i++)
            Thread.sleep(50);
        Object report = field(GameDriver.get("GameCanvas", "gameEngine"), "reportScreen");
        assertEquals(83, ((int[]) field(report, "labelIds"))[0]);
        assertEquals(score, ((int[]) field(report, "valuesB"))[0]);
        assertEquals(1, ((int[]) field(report, "valuesA"))[0]);
        GameDriver.pressUntilStage(BACK, 4, 10);
        for (int i = 0; i < 5 && GameDriver.getInt("GameMenuScreen", "screenState") != 1; i++)
            GameDriver.press(BACK);
        assertEquals(1, GameDriver.getInt("GameMenuScreen", "screenState"));
    }

    @Test
    public void b_aLowerScoreAndAFailAreNotKeptAndLevelSixUnlocksFaceMemory() throws Exception {
        int best = GameDriver.getInt("RewardScreen", "rewards", 0);

        // the level picker offers the highest level reached (2); level 1 passed again with a lower score
        openQuickCatch();
        assertEquals(2, state());
        assertEquals(1, GameDriver.getInt("Game", "dayIndex"));
        GameDriver.press(LEFT, GO);
        waitState(4, 6000);
        assertEquals(0, screenInt("level"));
        play(100);
        setScreen("timer", 1);      // the rest of the level time, waited
        waitState(5, 5000);
        assertTrue(screenInt("score") < best);
        assertEquals(0, GameDriver.getInt("Game", "modeState"));    // passed, no new best
        assertEquals(best, GameDriver.getInt("RewardScreen", "rewards", 0));
        assertEquals(1, GameDriver.getInt("RewardScreen", "rewardIndex"));

        // level 2 with no key pressed: failed, nothing recorded; the right soft key leaves the game
        goOn();
        waitState(4, 6000);
        assertEquals(1, screenInt("level"));
        setScreen("timer", 1);
        waitState(5, 5000);
        assertEquals(1, GameDriver.getInt("Game", "modeState"));
        assertEquals(0, screenInt("score"));
        assertEquals(0, GameDriver.getInt("RewardScreen", "rewards", 1));
        assertEquals(1, GameDriver.getInt("RewardScreen", "rewardIndex"));
        waitResultShown();
        GameDriver.press(BACK);
        GameDriver.waitStage(4, 3000);

        // a player who has passed five levels: passing level 6 unlocks Face Memory
        GameDriver.set("RewardScreen", "rewardIndex", (byte) 5);
        openQuickCatch();
        assertEquals(5, GameDriver.getInt("Game", "dayIndex"));
        GameDriver.press(GO);
        waitState(4, 6000);
        assertEquals(5, screenInt("level"));
        play(270);
        setScreen("timer", 1);
        waitState(5, 5000);
        int faceMemory = GameDriver.getInt("GameMenuScreen", "stageIndex3");
        assertEquals(3, GameDriver.getInt("Game", "modeState"));
        assertEquals(5, stageResults()[faceMemory]);
        assertEquals(5, savedStageResults()[faceMemory]);
        assertEquals(screenInt("score"), GameDriver.getInt("RewardScreen", "rewards", 5));
        assertEquals(6, GameDriver.getInt("RewardScreen", "rewardIndex"));
    }

    // --- helpers ------------------------------------------------------------------------------------

    /** Main menu -> Games -> Quick Catch, then past the loading quote (any key but the right soft key). */
    static void openQuickCatch() throws Exception {
        for (int i = 0; i < 60 && GameDriver.getInt("GameMenuScreen", "screenState") != 1; i++)
            Thread.sleep(50);
        Thread.sleep(300);
        chooseMain(22);
        assertEquals(56, ((int[]) GameDriver.get("GameMenuScreen", "stageItems"))[menuInt("stageCursor")]);
        GameDriver.press(MIDDLE);
        GameDriver.waitStage(19, 3000);
        for (int i = 0; i < 100 && !GameDriver.getBoolean("Game", "finished"); i++)
            Thread.sleep(50);
        GameDriver.press(MIDDLE);
        assertFalse(GameDriver.getBoolean("Game", "active"));
    }

    /** Catches every mark while the round runs, until the score reaches the given value (a quick player: one key a frame or two). */
    static void play(int untilScore) throws Exception {
        while (state() == 4 && screenInt("score") < untilScore) {
            int score = screenInt("score");
            int key = PLACE_KEYS[screenInt("place")];
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            Thread.sleep(40);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            for (int i = 0; i < 20 && state() == 4 && screenInt("score") == score; i++)
                Thread.sleep(10);
        }
    }

    /** The result screen's left soft key; a daily-training reminder in between is answered with the right soft key. */
    static void goOn() throws Exception {
        waitResultShown();
        GameDriver.press(GO);
        Thread.sleep(700);
        if (state() == 5 && GameDriver.getInt("Game", "modeState") == 5)
            GameDriver.press(BACK);
    }

    /** Waits until the result page has slid in and takes keys. */
    static void waitResultShown() throws Exception {
        for (int i = 0; i < 60 && GameDriver.getInt("Game", "meterState") != 0; i++)
            Thread.sleep(50);
        assertEquals(0, GameDriver.getInt("Game", "meterState"));
    }

    static Object screen() throws Exception {
        return field(GameDriver.get("GameCanvas", "gameEngine"), "rewardScreen");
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
