import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * All About You, the profile quiz (GameScene, Game stages 45-47, item 64, the last of the game list): four windows
 * (keys 1, 3, 7, 9) show faces, colours and numbers; the player picks a smiling face, the favourite colour and the
 * birth year of the profile (CalendarScreen.getColorCode(), getNumber()). It is unlocked by Face Melody's level 6;
 * here the keypad code 84836316 opens it (nothing is saved in that mode, so the test reads the game's statics).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileQuizTest {
    static final int DOWN = GameDriver.DOWN, UP = GameDriver.UP, MIDDLE = GameDriver.MIDDLE, LEFT = GameDriver.LEFT;
    static final int GO = GameDriver.SOFT_LEFT, BACK = GameDriver.SOFT_RIGHT;
    /** The window keys by column and row: 1 and 7 on the left, 3 and 9 on the right. */
    static final int[][] WINDOW_KEYS = { { 'e', 'x' }, { 'u', 'n' } };

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.firstRunToMenu();
        // the colour and the year chosen in the profile: Blue, 1985
        GameDriver.set("CalendarScreen", "scrollPos", 4);
        GameDriver.set("CalendarScreen", "yearOffset", 85);
        for (char c : "vdvujuej".toCharArray())
            GameDriver.press(c);
        for (int i = 0; i < 40 && GameDriver.getInt("GameCanvas", "comboFlags") != 0; i++)
            Thread.sleep(50);
        assertEquals(8, GameDriver.getInt("GameMenuScreen", "unlockedCount"));
    }

    @Test
    public void a_levelOneAsksForTheProfileAndIsPlayedByKeysAndReported() throws Exception {
        openQuiz();
        // the first time: the tutorial pages, then level 1
        assertEquals(1, state());
        assertTrue(GameDriver.getBoolean("GameScene", "tutorialPending"));
        pressUntilState(GO, 4);
        assertEquals(0, screenInt("levelIndex"));

        // the colour to pick is the profile's, and one of the four numbers is its year, the others near it
        assertEquals(4, screenInt("currentChoice"));
        String[] labels = (String[]) field(screen(), "labels");
        assertEquals("1985", labels[0]);
        for (int i = 1; i < labels.length; i++) {
            int n = Integer.parseInt(labels[i]);
            assertTrue(labels[i], n != 1985 && n >= 1955 && n <= 2015);
        }

        // every right window picked; no wrong pick earns the bonus at the end of the level time
        play(10, false);
        int score = screenInt("score");
        setScreen("timer", 1);      // the rest of the level time, waited
        waitState(5, 6000);
        waitResultShown();
        assertEquals(score + 5, screenInt("score"));
        assertEquals(0, GameDriver.getInt("Game", "modeState"));    // passed
        assertEquals(score + 5, GameDriver.getInt("GameScene", "scores", 0));
        assertEquals(1, GameDriver.getInt("GameScene", "unlockedLevel"));
        assertFalse(GameDriver.getBoolean("GameScene", "tutorialPending"));
        best = score + 5;

        // the report's last row is this game
        GameDriver.press(GO);
        waitState(4, 3000);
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
        assertEquals(92, ((int[]) field(report, "labelIds"))[7]);
        assertEquals(best, ((int[]) field(report, "valuesB"))[7]);
        assertEquals(1, ((int[]) field(report, "valuesA"))[7]);
        GameDriver.pressUntilStage(BACK, 4, 10);
        waitMainMenu();
    }

    static int best;

    @Test
    public void b_aWrongPickCostsTheBonusAFailIsNotKeptAndABestScoreIsNotLowered() throws Exception {
        // the level picker (all 15 levels in this mode) back to level 1; passed with a wrong pick: no bonus
        openQuiz();
        assertEquals(2, state());
        for (int i = GameDriver.getInt("Game", "dayIndex"); i > 0; i--)
            GameDriver.press(LEFT);
        assertEquals(0, GameDriver.getInt("Game", "dayIndex"));
        GameDriver.press(GO);
        waitState(4, 6000);
        assertEquals(0, screenInt("levelIndex"));
        play(5, true);
        assertFalse((Boolean) field(screen(), "bonusActive"));
        int score = screenInt("score");
        setScreen("timer", 1);
        waitState(5, 6000);
        waitResultShown();
        assertEquals(score, screenInt("score"));
        assertTrue(score < best);
        assertEquals(0, GameDriver.getInt("Game", "modeState"));    // passed
        assertEquals(best, GameDriver.getInt("GameScene", "scores", 0));

        // level 2 with no window picked: failed, nothing recorded; the right soft key leaves the game
        GameDriver.press(GO);
        waitState(4, 3000);
        assertEquals(1, screenInt("levelIndex"));
        setScreen("timer", 1);
        waitState(5, 6000);
        waitResultShown();
        assertEquals(1, GameDriver.getInt("Game", "modeState"));
        assertEquals(0, GameDriver.getInt("GameScene", "scores", 1));
        assertEquals(1, GameDriver.getInt("GameScene", "unlockedLevel"));
        GameDriver.press(BACK);
        GameDriver.waitStage(4, 3000);
    }

    // --- helpers ------------------------------------------------------------------------------------

    /** Main menu -> Games -> the last game, then past the loading quote (any key but the right soft key). */
    static void openQuiz() throws Exception {
        chooseMain(22);
        GameDriver.press(UP);
        assertEquals(64, ((int[]) GameDriver.get("GameMenuScreen", "stageItems"))[menuInt("stageCursor")]);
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
        while (state() == 4 && screenInt("score") < untilScore) {
            Object q = screen();
            byte[][][] kinds = (byte[][][]) field(q, "cellKinds");
            boolean[][] revealed = (boolean[][]) field(q, "cellRevealed");
            short[][] timers = (short[][]) field(q, "cellTimers");
            byte[][] variants = (byte[][]) field(q, "cellVariants");
            int choice = screenInt("currentChoice");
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
            int score = screenInt("score");
            int key = WINDOW_KEYS[picked / 2][picked % 2];
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            Thread.sleep(40);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            for (int i = 0; i < 20 && screenInt("score") == score && (!oneWrong || (Boolean) field(q, "bonusActive")); i++)
                Thread.sleep(10);
            if (oneWrong) {
                assertEquals(score, screenInt("score"));
                oneWrong = false;
            }
        }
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
        return field(GameDriver.get("GameCanvas", "gameEngine"), "badgeScreen");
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
}
