import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The notes game (NoteGame, "Fast Tracks", text 63, stages 42-44): faces fall down one to three tracks; the
 * track's key (one track: 2 = t; two: 1 = e, 3 = u; three: e t u) catches the first face near the hit line. A
 * scoring face (kind 2) scores; catching another face, or letting a scoring one fall past, costs the bonus. The
 * level ends when its time (timeLeft) is up.
 * It opens when Count the Smiles' level 6 is passed (SmileLevelScreen calls GameMenuScreen.tryPlaceSlot(5,
 * stageIndex6)); it opens no game itself, only its own next level.
 * <p>
 * Once the faces are caught, the tests move the level's time to its end, where waiting would bring it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NotesTest {
    static final int SOFT_LEFT = GameDriver.SOFT_LEFT, SOFT_RIGHT = GameDriver.SOFT_RIGHT;
    static final int HIT_Y = 166;

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.firstRunToMenu();
    }

    @Test
    public void a_firstLevelIsTaughtPlayedAndRecorded() throws Exception {
        // Count the Smiles' level 6 passed while Face Melody is still locked: Fast Tracks opens as the sixth entry
        byte slot = (byte) GameDriver.getInt("GameMenuScreen", "stageIndex6");
        invoke("GameMenuScreen", "tryPlaceSlot", new Class<?>[] { int.class, byte.class }, 5, slot);
        assertEquals(6, GameDriver.getInt("GameMenuScreen", "unlockedCount"));
        assertEquals(63, ((int[]) GameDriver.get("GameMenuScreen", "stageItems"))[5]);
        assertEquals(62, ((int[]) GameDriver.get("GameMenuScreen", "stageItems"))[6]);

        openGame(5, 43);
        leaveQuote();
        assertEquals("the tutorial runs first", 1, state());
        assertTrue(GameDriver.getBoolean("NoteGame", "firstRun"));
        pageTutorial();
        waitState(4);
        assertEquals(0, field("levelIndex"));
        assertEquals(1, field("laneCount"));

        catchFaces(4);                                    // goal 40
        endLevel();
        waitState(5);                                     // after the bonus (state 6), the result
        assertEquals("passed", 0, GameDriver.getInt("Game", "modeState"));
        assertEquals("4 faces and the bonus for no miss", 60, field("score"));
        assertEquals(60, GameDriver.getInt("NoteGame", "bestScores", 0));
        assertEquals(1, GameDriver.getInt("NoteGame", "levelsUnlocked"));
        assertFalse(GameDriver.getBoolean("NoteGame", "firstRun"));

        // the saved record holds them too
        java.lang.reflect.Array.set(GameDriver.get("NoteGame", "bestScores"), 0, 0);
        GameDriver.set("NoteGame", "levelsUnlocked", (byte) 0);
        GameDriver.call("Game", "loadGame");
        assertEquals(60, GameDriver.getInt("NoteGame", "bestScores", 0));
        assertEquals(1, GameDriver.getInt("NoteGame", "levelsUnlocked"));

        answerResult(SOFT_LEFT);                          // go on: level 2
        waitState(4);
        assertEquals(1, field("levelIndex"));
    }

    @Test
    public void b_aPlainFaceCostsTheBonusAndAFailedLevelRecordsNothing() throws Exception {
        assertEquals(1, field("bonusActive"));
        int lane = waitForFace(false);
        GameDriver.press(laneKey(lane));
        assertEquals("a plain face does not score", 0, field("score"));
        assertEquals(0, field("bonusActive"));

        endLevel();
        waitState(5);
        assertEquals("failed", 1, GameDriver.getInt("Game", "modeState"));
        assertEquals(0, GameDriver.getInt("NoteGame", "bestScores", 1));
        assertEquals(1, GameDriver.getInt("NoteGame", "levelsUnlocked"));

        answerResult(SOFT_LEFT);                          // try again: the same level, afresh
        waitState(4);
        assertEquals(1, field("levelIndex"));
        assertEquals(0, field("score"));
        assertEquals(1, field("bonusActive"));
    }

    // --- helpers ------------------------------------------------------------------------------------

    /** Catches n scoring faces, each as it nears the hit line. */
    static void catchFaces(int n) throws Exception {
        for (int done = 0; done < n; done++) {
            int lane = waitForFace(true);
            int score = field("score");
            GameDriver.press(laneKey(lane));
            assertEquals(score + 10, field("score"));
        }
    }

    /** Waits until a face of the kind asked (scoring or plain) is about to reach the hit line; returns its track. */
    static int waitForFace(boolean scoring) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Object o = screen();
            short[][][] notes = (short[][][]) field(o, "notes");
            byte[] counts = (byte[]) field(o, "noteCounts");
            for (int lane = 0; lane < counts.length; lane++)
                for (int j = 0; j < counts[lane]; j++) {
                    short[] note = notes[lane][j];
                    if ((note[1] == 2) == scoring && note[3] == 0 && note[2] >= HIT_Y - 28 && note[2] <= HIT_Y - 8)
                        return lane;
                }
            Thread.sleep(10);
        }
        throw new AssertionError("no face comes");
    }

    static int laneKey(int lane) throws Exception {
        switch (field("laneCount")) {
        case 1:
            return 't';
        case 2:
            return lane == 0 ? 'e' : 'u';
        default:
            return "etu".charAt(lane);
        }
    }

    /** Runs the level's time out, as a player waiting at the tracks would. */
    static void endLevel() throws Exception {
        waitState(4);
        Object o = screen();
        Field f = o.getClass().getDeclaredField("timeLeft");
        f.setAccessible(true);
        f.setInt(o, 0);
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

    /** Presses a key on a result page (state 5) once the page has slid in. */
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
                throw new AssertionError("NoteGame.state is " + s + ", Game.stage " + GameDriver.stage());
            Thread.sleep(30);
        }
    }

    static Object invoke(String className, String name, Class<?>[] types, Object... args) throws Exception {
        java.lang.reflect.Method m = Class.forName(className, true, GameDriver.loader).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** The running NoteGame (Game.summaryScreen, a field of the engine's Game instance). */
    static Object screen() throws Exception {
        return field(GameDriver.get("GameCanvas", "gameEngine"), "summaryScreen");
    }

    /** NoteGame.state, or -1 once the game has closed. */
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
