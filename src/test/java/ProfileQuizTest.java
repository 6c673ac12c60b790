import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * All About You, the profile quiz (GameScene, Game stages 45-47, item 64, the last of the game list): four windows
 * (keys 1, 3, 7, 9) show faces, colours and numbers; the player picks a smiling face, the favourite colour and the
 * birth year of the profile (CalendarScreen.getColorCode(), getBirthYear()). It is unlocked by Face Melody's level 6;
 * here the keypad code 84836316 opens it (nothing is saved in that mode, so the test reads the game's statics).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileQuizTest {
    static final int DOWN = GameDriver.DOWN, UP = GameDriver.UP, MIDDLE = GameDriver.MIDDLE, LEFT = GameDriver.LEFT;
    static final int GO = GameDriver.SOFT_LEFT, BACK = GameDriver.SOFT_RIGHT;
    /** The window keys by column and row: 1 and 7 on the left, 3 and 9 on the right. */
    static final int[][] WINDOW_KEYS = { { 'e', 'x' }, { 'u', 'n' } };
    /** The running GameScene: Game.gameScene, a field of the engine's Game instance. */
    static final String SCREEN = "gameScene";

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.firstRunToMenu();
        // the colour and the year chosen in the profile: Blue, 1985
        GameDriver.set("CalendarScreen", "colorIndex", 4);
        GameDriver.set("CalendarScreen", "yearOffset", 85);
        GameDriver.type("vdvujuej");
        GameDriver.waitFlagsCleared();
        assertEquals(8, GameDriver.getInt("GameMenuScreen", "unlockedCount"));
    }

    @Test
    public void a_levelOneAsksForTheProfileAndIsPlayedByKeysAndReported() throws Exception {
        openQuiz();
        // the first time: the tutorial pages, then level 1
        assertEquals(1, GameDriver.gameState(SCREEN));
        assertTrue(GameDriver.getBoolean("GameScene", "tutorialPending"));
        GameDriver.pressUntilState(SCREEN, GO, 4);
        assertEquals(0, GameDriver.screenInt(SCREEN, "levelIndex"));

        // the colour to pick is the profile's, and one of the four numbers is its year, the others near it
        assertEquals(4, GameDriver.screenInt(SCREEN, "currentChoice"));
        String[] labels = (String[]) GameDriver.field(GameDriver.engineField(SCREEN), "labels");
        assertEquals("1985", labels[0]);
        for (int i = 1; i < labels.length; i++) {
            int n = Integer.parseInt(labels[i]);
            assertTrue(labels[i], n != 1985 && n >= 1955 && n <= 2015);
        }

        // every right window picked; no wrong pick earns the bonus at the end of the level time
        play(10, false);
        int score = GameDriver.screenInt(SCREEN, "score");
        GameDriver.setScreenField(SCREEN, "timer", 1);    // the rest of the level time, waited
        GameDriver.waitState(SCREEN, 6000, 5);
        GameDriver.waitResultShown();
        assertEquals(score + 5, GameDriver.screenInt(SCREEN, "score"));
        assertEquals(0, GameDriver.getInt("Game", "modeState"));    // passed
        assertEquals(score + 5, GameDriver.getInt("GameScene", "scores", 0));
        assertEquals(1, GameDriver.getInt("GameScene", "unlockedLevel"));
        assertFalse(GameDriver.getBoolean("GameScene", "tutorialPending"));
        best = score + 5;

        // the report's last row is this game
        GameDriver.press(GO);
        GameDriver.waitState(SCREEN, 3000, 4);
        GameDriver.press(BACK);
        assertEquals(19, ((int[]) GameDriver.get("Game", "menuItems"))[4]);
        GameDriver.press(DOWN, DOWN, DOWN, DOWN, MIDDLE, GO);
        GameDriver.waitStage(4, 3000);
        GameDriver.waitMainMenu();
        Object report = GameDriver.openReport();
        assertEquals(92, ((int[]) GameDriver.field(report, "labelIds"))[7]);
        assertEquals(best, ((int[]) GameDriver.field(report, "valuesB"))[7]);
        assertEquals(1, ((int[]) GameDriver.field(report, "valuesA"))[7]);
        GameDriver.pressUntilStage(BACK, 4, 10);
        GameDriver.waitMainMenu();
    }

    static int best;

    @Test
    public void b_aWrongPickCostsTheBonusAFailIsNotKeptAndABestScoreIsNotLowered() throws Exception {
        // the level picker (all 15 levels in this mode) back to level 1; passed with a wrong pick: no bonus
        openQuiz();
        assertEquals(2, GameDriver.gameState(SCREEN));
        for (int i = GameDriver.getInt("Game", "levelIndex"); i > 0; i--)
            GameDriver.press(LEFT);
        assertEquals(0, GameDriver.getInt("Game", "levelIndex"));
        GameDriver.press(GO);
        GameDriver.waitState(SCREEN, 6000, 4);
        assertEquals(0, GameDriver.screenInt(SCREEN, "levelIndex"));
        play(5, true);
        assertFalse((Boolean) GameDriver.field(GameDriver.engineField(SCREEN), "bonusActive"));
        int score = GameDriver.screenInt(SCREEN, "score");
        GameDriver.setScreenField(SCREEN, "timer", 1);
        GameDriver.waitState(SCREEN, 6000, 5);
        GameDriver.waitResultShown();
        assertEquals(score, GameDriver.screenInt(SCREEN, "score"));
        assertTrue(score < best);
        assertEquals(0, GameDriver.getInt("Game", "modeState"));    // passed
        assertEquals(best, GameDriver.getInt("GameScene", "scores", 0));

        // level 2 with no window picked: failed, nothing recorded; the right soft key leaves the game
        GameDriver.press(GO);
        GameDriver.waitState(SCREEN, 3000, 4);
        assertEquals(1, GameDriver.screenInt(SCREEN, "levelIndex"));
        GameDriver.setScreenField(SCREEN, "timer", 1);
        GameDriver.waitState(SCREEN, 6000, 5);
        GameDriver.waitResultShown();
        assertEquals(1, GameDriver.getInt("Game", "modeState"));
        assertEquals(0, GameDriver.getInt("GameScene", "scores", 1));
        assertEquals(1, GameDriver.getInt("GameScene", "unlockedLevel"));
        GameDriver.press(BACK);
        GameDriver.waitStage(4, 3000);
    }

    // --- helpers ------------------------------------------------------------------------------------

    /** Main menu -> Games -> the last game, then past the loading quote (any key but the right soft key). */
    static void openQuiz() throws Exception {
        GameDriver.chooseMain(22);
        GameDriver.press(UP);
        assertEquals(64, ((int[]) GameDriver.get("GameMenuScreen", "stageItems"))[GameDriver.menuInt("stageCursor")]);
        GameDriver.press(MIDDLE);
        GameDriver.waitStage(46, 3000);
        for (int i = 0; i < 100 && !GameDriver.getBoolean("Game", "finished"); i++)
            Thread.sleep(50);
        GameDriver.press(MIDDLE);
        assertFalse(GameDriver.getBoolean("Game", "active"));
    }

    /**
     * Picks the right windows as they show until the score reaches the given value; with oneWrong, first picks a
     * window that is not about the player.
     */
    static void play(int untilScore, boolean oneWrong) throws Exception {
        while (GameDriver.gameState(SCREEN) == 4 && GameDriver.screenInt(SCREEN, "score") < untilScore) {
            Object q = GameDriver.engineField(SCREEN);
            byte[][][] kinds = (byte[][][]) GameDriver.field(q, "cellKinds");
            boolean[][] revealed = (boolean[][]) GameDriver.field(q, "cellRevealed");
            short[][] timers = (short[][]) GameDriver.field(q, "cellTimers");
            byte[][] variants = (byte[][]) GameDriver.field(q, "cellVariants");
            int choice = GameDriver.screenInt(SCREEN, "currentChoice");
            int picked = -1;
            for (int c = 0; c < 2 && picked < 0; c++)
                for (int r = 0; r < 2 && picked < 0; r++) {
                    if (revealed[c][r] || timers[c][r] > 0)
                        continue;
                    boolean right = kinds[c][r][0] == 0 ? variants[c][r] == 2
                            : kinds[c][r][0] == 1 ? kinds[c][r][1] == choice : kinds[c][r][1] == 0;
                    if (right != oneWrong)
                        picked = c * 2 + r;
                }
            if (picked < 0) {
                Thread.sleep(20);
                continue;
            }
            int score = GameDriver.screenInt(SCREEN, "score");
            int key = WINDOW_KEYS[picked / 2][picked % 2];
            GameDriver.tap(key);
            for (int i = 0; i < 20 && GameDriver.screenInt(SCREEN, "score") == score
                    && (!oneWrong || (Boolean) GameDriver.field(q, "bonusActive")); i++)
                Thread.sleep(10);
            if (oneWrong) {
                assertEquals(score, GameDriver.screenInt(SCREEN, "score"));
                oneWrong = false;
            }
        }
    }
}
