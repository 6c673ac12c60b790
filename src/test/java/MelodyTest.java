import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The melody game (MelodyGame, "Face Melody", text 62, stages 39-41): faces on a 3x3 board light up one after
 * another (state 4), then the player plays them back with the keys 1-9 (e t u d g j x v n; state 6). Each right
 * note scores, a played-back melody grows by one note, a wrong key replays it from its start and costs the bonus.
 * The level ends when its clock (timeInLevel, counted only in state 6) reaches levelTime.
 * It opens when Face Memory's level 6 is passed (MemoryGame calls GameMenuScreen.tryPlaceSlot(5, stageIndex5));
 * passing its own level 6 opens All About You (tryPlaceSlot(5, stageIndex7)).
 * <p>
 * Once the notes are played, the tests move the level's clock to its end, where waiting at the board would bring it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MelodyTest {
    static final int SOFT_LEFT = GameDriver.SOFT_LEFT, SOFT_RIGHT = GameDriver.SOFT_RIGHT;
    static final String TILE_KEYS = " etudgjxvn";

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.firstRunToMenu();
    }

    @Test
    public void a_firstLevelIsTaughtPlayedAndRecorded() throws Exception {
        // Face Memory's level 6 passed: the list's sixth entry opens
        byte slot = (byte) GameDriver.getInt("GameMenuScreen", "stageIndex5");
        invoke("GameMenuScreen", "tryPlaceSlot", new Class<?>[] { int.class, byte.class }, 5, slot);
        assertEquals(6, GameDriver.getInt("GameMenuScreen", "unlockedCount"));
        assertEquals(62, ((int[]) GameDriver.get("GameMenuScreen", "stageItems"))[5]);

        openGame(5, 40);
        leaveQuote();
        assertEquals("the tutorial runs first", 1, state());
        assertTrue(GameDriver.getBoolean("MelodyGame", "firstRun"));
        pageTutorial();
        assertEquals(0, field("levelIndex"));

        play(5, false);                                   // goal 50
        endLevel();
        waitState(7);                                     // after the bonus (state 8), the result
        assertEquals("passed", 0, GameDriver.getInt("Game", "modeState"));
        assertEquals("5 notes and the bonus for no wrong key", 100, field("score"));
        assertEquals(100, GameDriver.getInt("MelodyGame", "bestScores", 0));
        assertEquals(1, GameDriver.getInt("MelodyGame", "unlockedLevels"));
        assertFalse(GameDriver.getBoolean("MelodyGame", "firstRun"));

        // the saved record holds them too
        java.lang.reflect.Array.set(GameDriver.get("MelodyGame", "bestScores"), 0, 0);
        GameDriver.set("MelodyGame", "unlockedLevels", (byte) 0);
        GameDriver.call("Game", "loadGame");
        assertEquals(100, GameDriver.getInt("MelodyGame", "bestScores", 0));
        assertEquals(1, GameDriver.getInt("MelodyGame", "unlockedLevels"));

        answerResult(SOFT_LEFT);                          // go on: level 2
        waitState(4, 6);
        assertEquals(1, field("levelIndex"));
    }

    @Test
    public void b_level6FailsThenWithAWrongKeyPassesAndOpensAllAboutYou() throws Exception {
        quitToMenu();
        GameDriver.set("MelodyGame", "unlockedLevels", (byte) 5); // levels 2 to 5 passed before
        openGame(5, 40);
        leaveQuote();
        assertEquals("the level list", 2, state());
        assertEquals(5, GameDriver.getInt("Game", "dayIndex"));
        GameDriver.press(SOFT_LEFT);
        assertEquals(5, field("levelIndex"));
        byte slot = (byte) GameDriver.getInt("GameMenuScreen", "stageIndex7");
        assertEquals(-1, ((byte[]) GameDriver.get("GameMenuScreen", "stageResults"))[slot]);

        endLevel();                                       // nothing played: failed
        waitState(7);
        assertEquals("failed", 1, GameDriver.getInt("Game", "modeState"));
        assertEquals(5, GameDriver.getInt("MelodyGame", "unlockedLevels"));
        assertEquals(-1, ((byte[]) GameDriver.get("GameMenuScreen", "stageResults"))[slot]);

        answerResult(SOFT_LEFT);                          // try again
        waitState(4, 6);
        assertEquals(5, field("levelIndex"));
        assertEquals(0, field("score"));
        // the level's goal (100, ten notes) is set to 30 to keep the run short; the rules are the same
        ((short[][]) GameDriver.get("MelodyGame", "levelData"))[0][5] = 30;
        play(3, true);                                    // after one wrong key
        endLevel();
        waitState(7);
        assertEquals("no bonus after a wrong key", 30, field("score"));
        assertEquals(30, GameDriver.getInt("MelodyGame", "bestScores", 5));
        assertEquals(6, GameDriver.getInt("MelodyGame", "unlockedLevels"));
        // All About You opens and moves up to the seventh entry, ahead of the still locked Fast Tracks
        slot = (byte) GameDriver.getInt("GameMenuScreen", "stageIndex7");
        assertEquals(6, slot);
        assertEquals(5, ((byte[]) GameDriver.get("GameMenuScreen", "stageResults"))[slot]);
        assertEquals(7, GameDriver.getInt("GameMenuScreen", "unlockedCount"));
        assertEquals(64, ((int[]) GameDriver.get("GameMenuScreen", "stageItems"))[6]);
        assertEquals(-1, ((byte[]) GameDriver.get("GameMenuScreen", "stageResults"))[7]);
        assertEquals("the page says a game was opened", 3, GameDriver.getInt("Game", "modeState"));
    }

    // --- helpers ------------------------------------------------------------------------------------

    /** Plays back n notes, each once the board waits for a key (after one wrong key, if asked). */
    static void play(int n, boolean oneWrong) throws Exception {
        for (int done = 0; done < n;) {
            waitState(6);
            if (field("pressedKey") != -1) {
                Thread.sleep(30);
                continue;
            }
            int tile = ((byte[]) field(screen(), "sequence"))[field("sequenceStep")];
            if (oneWrong) {
                GameDriver.press(TILE_KEYS.charAt(tile == 1 ? 2 : 1));
                waitState(4);
                assertEquals("a wrong key replays the melody from its start", 0, field("sequenceStep"));
                assertEquals(0, field("sequenceOk"));
                oneWrong = false;
                continue;
            }
            int score = field("score");
            GameDriver.press(TILE_KEYS.charAt(tile));
            long end = System.currentTimeMillis() + 3000;
            while (field("score") == score && System.currentTimeMillis() < end)
                Thread.sleep(20);
            assertEquals(score + 10, field("score"));
            done++;
        }
    }

    /** Runs the level's clock out, as a player waiting at the board would. */
    static void endLevel() throws Exception {
        waitState(4, 6);
        Object o = screen();
        Field f = o.getClass().getDeclaredField("timeInLevel");
        f.setAccessible(true);
        f.setLong(o, (Long) field(o, "levelTime"));
    }

    /** Leaves the game through its menu (right soft key), "main menu", confirmed. */
    static void quitToMenu() throws Exception {
        for (int i = 0; i < 20 && !GameDriver.getBoolean("Game", "inSubmenu"); i++)
            GameDriver.press(SOFT_RIGHT);
        for (int i = 0; i < 4; i++)
            GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.MIDDLE, SOFT_LEFT);
        GameDriver.waitStage(4, 5000);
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

    /** Presses a key on a result page (state 7) once the page has slid in. */
    static void answerResult(int key) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (GameDriver.getInt("Game", "meterState") != 0 || GameDriver.getBoolean("Game", "pauseRequested")) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the result page takes no key");
            Thread.sleep(50);
        }
        GameDriver.press(key);
    }

    static void waitState(int... states) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            int s = state();
            for (int want : states)
                if (s == want)
                    return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("MelodyGame.state is " + s + ", Game.stage " + GameDriver.stage());
            Thread.sleep(30);
        }
    }

    static Object invoke(String className, String name, Class<?>[] types, Object... args) throws Exception {
        java.lang.reflect.Method m = Class.forName(className, true, GameDriver.loader).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** The running MelodyGame (Game.reminderScreen, a field of the engine's Game instance). */
    static Object screen() throws Exception {
        return field(GameDriver.get("GameCanvas", "gameEngine"), "reminderScreen");
    }

    /** MelodyGame.state, or -1 once the game has closed. */
    static int state() throws Exception {
        return screen() == null ? -1 : field("state");
    }

    static int field(String name) throws Exception {
        Object v = field(screen(), name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
