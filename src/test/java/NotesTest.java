import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
    /** The running NoteGame: Game.noteGame, a field of the engine's Game instance. */
    static final String SCREEN = "noteGame";

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.firstRunToMenu();
    }

    @Test
    public void a_firstLevelIsTaughtPlayedAndRecorded() throws Exception {
        // Count the Smiles' level 6 passed while Face Melody is still locked: Fast Tracks opens as the sixth entry
        byte slot = (byte) GameDriver.getInt("GameMenuScreen", "stageIndex6");
        GameDriver.invoke("GameMenuScreen", "tryPlaceSlot", new Class<?>[] { int.class, byte.class }, 5, slot);
        assertEquals(6, GameDriver.getInt("GameMenuScreen", "unlockedCount"));
        assertEquals(63, ((int[]) GameDriver.get("GameMenuScreen", "stageItems"))[5]);
        assertEquals(62, ((int[]) GameDriver.get("GameMenuScreen", "stageItems"))[6]);

        GameDriver.openGame(5, 43);
        GameDriver.leaveQuote();
        assertEquals("the tutorial runs first", 1, GameDriver.gameState(SCREEN));
        assertTrue(GameDriver.getBoolean("NoteGame", "firstRun"));
        GameDriver.pageTutorial(SCREEN, 1);
        GameDriver.waitState(SCREEN, 15000, 4);
        assertEquals(0, GameDriver.screenInt(SCREEN, "levelIndex"));
        assertEquals(1, GameDriver.screenInt(SCREEN, "laneCount"));

        catchFaces(4);                                    // goal 40
        endLevel();
        GameDriver.waitState(SCREEN, 15000, 5);           // after the bonus (state 6), the result
        assertEquals("passed", 0, GameDriver.getInt("Game", "modeState"));
        assertEquals("4 faces and the bonus for no miss", 60, GameDriver.screenInt(SCREEN, "score"));
        assertEquals(60, GameDriver.getInt("NoteGame", "bestScores", 0));
        assertEquals(1, GameDriver.getInt("NoteGame", "levelsUnlocked"));
        assertFalse(GameDriver.getBoolean("NoteGame", "firstRun"));

        // the saved record holds them too
        java.lang.reflect.Array.set(GameDriver.get("NoteGame", "bestScores"), 0, 0);
        GameDriver.set("NoteGame", "levelsUnlocked", (byte) 0);
        GameDriver.call("Game", "loadGame");
        assertEquals(60, GameDriver.getInt("NoteGame", "bestScores", 0));
        assertEquals(1, GameDriver.getInt("NoteGame", "levelsUnlocked"));

        GameDriver.answerResult(SOFT_LEFT);               // go on: level 2
        GameDriver.waitState(SCREEN, 15000, 4);
        assertEquals(1, GameDriver.screenInt(SCREEN, "levelIndex"));
    }

    @Test
    public void b_aPlainFaceCostsTheBonusAndAFailedLevelRecordsNothing() throws Exception {
        assertEquals(1, GameDriver.screenInt(SCREEN, "bonusActive"));
        int lane = waitForFace(false);
        GameDriver.press(laneKey(lane));
        assertEquals("a plain face does not score", 0, GameDriver.screenInt(SCREEN, "score"));
        assertEquals(0, GameDriver.screenInt(SCREEN, "bonusActive"));

        endLevel();
        GameDriver.waitState(SCREEN, 15000, 5);
        assertEquals("failed", 1, GameDriver.getInt("Game", "modeState"));
        assertEquals(0, GameDriver.getInt("NoteGame", "bestScores", 1));
        assertEquals(1, GameDriver.getInt("NoteGame", "levelsUnlocked"));

        GameDriver.answerResult(SOFT_LEFT);               // try again: the same level, afresh
        GameDriver.waitState(SCREEN, 15000, 4);
        assertEquals(1, GameDriver.screenInt(SCREEN, "levelIndex"));
        assertEquals(0, GameDriver.screenInt(SCREEN, "score"));
        assertEquals(1, GameDriver.screenInt(SCREEN, "bonusActive"));
    }

    @Test
    public void c_everyFaceOfTheLevelComes() throws Exception {
        endLevel();
        GameDriver.waitState(SCREEN, 15000, 5);
        // level 2 again with 10 s and 7 faces (30 s and 13 faces) to keep the run short; the rules are the same
        Object game = GameDriver.engineField(SCREEN);
        ((byte[][]) GameDriver.field(game, "levelParams"))[2][1] = 10;
        ((short[][]) GameDriver.field(game, "levelCounts"))[0][1] = 7;
        GameDriver.answerResult(SOFT_LEFT);               // try again
        GameDriver.waitState(SCREEN, 15000, 4);
        assertEquals(1, GameDriver.screenInt(SCREEN, "levelIndex"));
        // the faces come until too little time is left for one to fall the whole track
        long end = System.currentTimeMillis() + 20000;
        while (GameDriver.screenInt(SCREEN, "timeLeft") > GameDriver.screenInt(SCREEN, "noteTravel")
                && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals("all 7 faces came", 7, GameDriver.screenInt(SCREEN, "spawnCounter"));
    }

    // --- helpers ------------------------------------------------------------------------------------

    /** Catches n scoring faces, each as it nears the hit line. */
    static void catchFaces(int n) throws Exception {
        for (int done = 0; done < n; done++) {
            int lane = waitForFace(true);
            int score = GameDriver.screenInt(SCREEN, "score");
            GameDriver.press(laneKey(lane));
            assertEquals(score + 10, GameDriver.screenInt(SCREEN, "score"));
        }
    }

    /** Waits until a face of the kind asked (scoring or plain) is about to reach the hit line; returns its track. */
    static int waitForFace(boolean scoring) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Object o = GameDriver.engineField(SCREEN);
            short[][][] notes = (short[][][]) GameDriver.field(o, "notes");
            byte[] counts = (byte[]) GameDriver.field(o, "noteCounts");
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
        switch (GameDriver.screenInt(SCREEN, "laneCount")) {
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
        GameDriver.waitState(SCREEN, 15000, 4);
        GameDriver.setScreenField(SCREEN, "timeLeft", 0);
    }
}
