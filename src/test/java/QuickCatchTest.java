import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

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
    /** The running RewardScreen: Game.rewardScreen, a field of the engine's Game instance. */
    static final String SCREEN = "rewardScreen";

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.firstRunToMenu();
    }

    @Test
    public void a_levelOnePlayedFromTheListIsSavedReportedAndUnlocksWordSearch() throws Exception {
        int wordSearch = GameDriver.getInt("GameMenuScreen", "stageIndex1");
        assertEquals(-1, GameDriver.stageResults()[wordSearch]);

        openQuickCatch();
        // the first time: the tutorial pages, then the countdown face and level 1
        assertEquals(1, GameDriver.gameState(SCREEN));
        assertTrue(GameDriver.getBoolean("RewardScreen", "tutorialPending"));
        GameDriver.pressUntilState(SCREEN, GO, 8);
        GameDriver.waitState(SCREEN, 6000, 4);
        assertEquals(0, GameDriver.screenInt(SCREEN, "level"));

        // a round as a player plays it, every mark caught, to the end of the level time
        play(Integer.MAX_VALUE);
        GameDriver.waitState(SCREEN, 5000, 5);
        int score = GameDriver.screenInt(SCREEN, "score");
        assertTrue("score " + score, score >= 100);
        assertEquals(3, GameDriver.getInt("Game", "modeState"));    // passed, a new game unlocked
        assertEquals(score, GameDriver.getInt("RewardScreen", "bestScores", 0));
        assertEquals(1, GameDriver.getInt("RewardScreen", "levelsUnlocked"));
        assertFalse(GameDriver.getBoolean("RewardScreen", "tutorialPending"));
        assertEquals(0, GameDriver.stageResults()[wordSearch]);
        assertEquals(-1, GameDriver.stageResults()[GameDriver.getInt("GameMenuScreen", "stageIndex3")]);

        // all of it is in the saved record
        assertEquals(0, GameDriver.savedStageResults()[wordSearch]);
        ((int[]) GameDriver.get("RewardScreen", "bestScores"))[0] = 0;
        GameDriver.set("RewardScreen", "levelsUnlocked", (byte) 0);
        GameDriver.set("RewardScreen", "tutorialPending", true);
        assertEquals(true, GameDriver.call("Game", "loadGame"));
        assertEquals(score, GameDriver.getInt("RewardScreen", "bestScores", 0));
        assertEquals(1, GameDriver.getInt("RewardScreen", "levelsUnlocked"));
        assertFalse(GameDriver.getBoolean("RewardScreen", "tutorialPending"));

        // on to level 2, then back to the menu through the pause menu
        goOn();
        GameDriver.waitState(SCREEN, 6000, 4);
        assertEquals(1, GameDriver.screenInt(SCREEN, "level"));
        GameDriver.press(BACK);
        assertEquals(19, ((int[]) GameDriver.get("Game", "menuItems"))[4]);
        GameDriver.press(DOWN, DOWN, DOWN, DOWN, MIDDLE, GO);
        GameDriver.waitStage(4, 3000);

        // the report's first row is Quick Catch: levels passed and the sum of the best scores
        Object report = GameDriver.openReport();
        assertEquals(83, ((int[]) GameDriver.field(report, "labelIds"))[0]);
        assertEquals(score, ((int[]) GameDriver.field(report, "valuesB"))[0]);
        assertEquals(1, ((int[]) GameDriver.field(report, "valuesA"))[0]);
        GameDriver.pressUntilStage(BACK, 4, 10);
        GameDriver.waitMainMenu();
    }

    @Test
    public void b_aLowerScoreAndAFailAreNotKeptAndLevelSixUnlocksFaceMemory() throws Exception {
        int best = GameDriver.getInt("RewardScreen", "bestScores", 0);

        // the level picker offers the highest level reached (2); level 1 passed again with a lower score
        openQuickCatch();
        assertEquals(2, GameDriver.gameState(SCREEN));
        assertEquals(1, GameDriver.getInt("Game", "levelIndex"));
        GameDriver.press(LEFT, GO);
        GameDriver.waitState(SCREEN, 6000, 4);
        assertEquals(0, GameDriver.screenInt(SCREEN, "level"));
        play(100);
        GameDriver.setScreenField(SCREEN, "timer", 1);    // the rest of the level time, waited
        GameDriver.waitState(SCREEN, 5000, 5);
        assertTrue(GameDriver.screenInt(SCREEN, "score") < best);
        assertEquals(0, GameDriver.getInt("Game", "modeState"));    // passed, no new best
        assertEquals(best, GameDriver.getInt("RewardScreen", "bestScores", 0));
        assertEquals(1, GameDriver.getInt("RewardScreen", "levelsUnlocked"));

        // level 2 with no key pressed: failed, nothing recorded; the right soft key leaves the game
        goOn();
        GameDriver.waitState(SCREEN, 6000, 4);
        assertEquals(1, GameDriver.screenInt(SCREEN, "level"));
        GameDriver.setScreenField(SCREEN, "timer", 1);
        GameDriver.waitState(SCREEN, 5000, 5);
        assertEquals(1, GameDriver.getInt("Game", "modeState"));
        assertEquals(0, GameDriver.screenInt(SCREEN, "score"));
        assertEquals(0, GameDriver.getInt("RewardScreen", "bestScores", 1));
        assertEquals(1, GameDriver.getInt("RewardScreen", "levelsUnlocked"));
        GameDriver.waitResultShown();
        GameDriver.press(BACK);
        GameDriver.waitStage(4, 3000);

        // a player who has passed five levels: passing level 6 unlocks Face Memory
        GameDriver.set("RewardScreen", "levelsUnlocked", (byte) 5);
        openQuickCatch();
        assertEquals(5, GameDriver.getInt("Game", "levelIndex"));
        GameDriver.press(GO);
        GameDriver.waitState(SCREEN, 6000, 4);
        assertEquals(5, GameDriver.screenInt(SCREEN, "level"));
        play(270);
        GameDriver.setScreenField(SCREEN, "timer", 1);
        GameDriver.waitState(SCREEN, 5000, 5);
        int faceMemory = GameDriver.getInt("GameMenuScreen", "stageIndex3");
        assertEquals(3, GameDriver.getInt("Game", "modeState"));
        assertEquals(5, GameDriver.stageResults()[faceMemory]);
        assertEquals(5, GameDriver.savedStageResults()[faceMemory]);
        assertEquals(GameDriver.screenInt(SCREEN, "score"), GameDriver.getInt("RewardScreen", "bestScores", 5));
        assertEquals(6, GameDriver.getInt("RewardScreen", "levelsUnlocked"));
    }

    // --- helpers ------------------------------------------------------------------------------------

    /** Main menu -> Games -> Quick Catch, then past the loading quote (any key but the right soft key). */
    static void openQuickCatch() throws Exception {
        for (int i = 0; i < 60 && GameDriver.getInt("GameMenuScreen", "screenState") != 1; i++)
            Thread.sleep(50);
        Thread.sleep(300);
        GameDriver.chooseMain(22);
        assertEquals(56, ((int[]) GameDriver.get("GameMenuScreen", "stageItems"))[GameDriver.menuInt("stageCursor")]);
        GameDriver.press(MIDDLE);
        GameDriver.waitStage(19, 3000);
        for (int i = 0; i < 100 && !GameDriver.getBoolean("Game", "finished"); i++)
            Thread.sleep(50);
        GameDriver.press(MIDDLE);
        assertFalse(GameDriver.getBoolean("Game", "active"));
    }

    /** Catches every mark while the round runs, until the score reaches the given value (a quick player: one key a frame or two). */
    static void play(int untilScore) throws Exception {
        while (GameDriver.gameState(SCREEN) == 4 && GameDriver.screenInt(SCREEN, "score") < untilScore) {
            int score = GameDriver.screenInt(SCREEN, "score");
            int key = PLACE_KEYS[GameDriver.screenInt(SCREEN, "place")];
            GameDriver.tap(key);
            for (int i = 0; i < 20 && GameDriver.gameState(SCREEN) == 4 && GameDriver.screenInt(SCREEN, "score") == score; i++)
                Thread.sleep(10);
        }
    }

    /** The result screen's left soft key; a daily-training reminder in between is answered with the right soft key. */
    static void goOn() throws Exception {
        GameDriver.waitResultShown();
        GameDriver.press(GO);
        Thread.sleep(700);
        if (GameDriver.gameState(SCREEN) == 5 && GameDriver.getInt("Game", "modeState") == 5)
            GameDriver.press(BACK);
    }
}
