import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
    /** The running MelodyGame: Game.melodyGame, a field of the engine's Game instance. */
    static final String SCREEN = "melodyGame";

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.firstRunToMenu();
    }

    @Test
    public void a_firstLevelIsTaughtPlayedAndRecorded() throws Exception {
        // Face Memory's level 6 passed: the list's sixth entry opens
        byte slot = (byte) GameDriver.getInt("GameMenuScreen", "stageIndex5");
        GameDriver.invoke("GameMenuScreen", "tryPlaceSlot", new Class<?>[] { int.class, byte.class }, 5, slot);
        assertEquals(6, GameDriver.getInt("GameMenuScreen", "unlockedCount"));
        assertEquals(62, ((int[]) GameDriver.get("GameMenuScreen", "stageItems"))[5]);

        GameDriver.openGame(5, 40);
        GameDriver.leaveQuote();
        assertEquals("the tutorial runs first", 1, GameDriver.gameState(SCREEN));
        assertTrue(GameDriver.getBoolean("MelodyGame", "firstRun"));
        GameDriver.pageTutorial(SCREEN, 1);
        assertEquals(0, GameDriver.screenInt(SCREEN, "levelIndex"));

        play(5, false);                                   // goal 50
        endLevel();
        GameDriver.waitState(SCREEN, 15000, 7);           // after the bonus (state 8), the result
        assertEquals("passed", 0, GameDriver.getInt("Game", "modeState"));
        assertEquals("5 notes and the bonus for no wrong key", 100, GameDriver.screenInt(SCREEN, "score"));
        assertEquals(100, GameDriver.getInt("MelodyGame", "bestScores", 0));
        assertEquals(1, GameDriver.getInt("MelodyGame", "unlockedLevels"));
        assertFalse(GameDriver.getBoolean("MelodyGame", "firstRun"));

        // the saved record holds them too
        java.lang.reflect.Array.set(GameDriver.get("MelodyGame", "bestScores"), 0, 0);
        GameDriver.set("MelodyGame", "unlockedLevels", (byte) 0);
        GameDriver.call("Game", "loadGame");
        assertEquals(100, GameDriver.getInt("MelodyGame", "bestScores", 0));
        assertEquals(1, GameDriver.getInt("MelodyGame", "unlockedLevels"));

        GameDriver.answerResult(SOFT_LEFT);               // go on: level 2
        GameDriver.waitState(SCREEN, 15000, 4, 6);
        assertEquals(1, GameDriver.screenInt(SCREEN, "levelIndex"));
    }

    @Test
    public void b_level6FailsThenWithAWrongKeyPassesAndOpensAllAboutYou() throws Exception {
        quitToMenu();
        GameDriver.set("MelodyGame", "unlockedLevels", (byte) 5); // levels 2 to 5 passed before
        GameDriver.openGame(5, 40);
        GameDriver.leaveQuote();
        assertEquals("the level list", 2, GameDriver.gameState(SCREEN));
        assertEquals(5, GameDriver.getInt("Game", "levelIndex"));
        GameDriver.press(SOFT_LEFT);
        assertEquals(5, GameDriver.screenInt(SCREEN, "levelIndex"));
        byte slot = (byte) GameDriver.getInt("GameMenuScreen", "stageIndex7");
        assertEquals(-1, ((byte[]) GameDriver.get("GameMenuScreen", "stageResults"))[slot]);

        endLevel();                                       // nothing played: failed
        GameDriver.waitState(SCREEN, 15000, 7);
        assertEquals("failed", 1, GameDriver.getInt("Game", "modeState"));
        assertEquals(5, GameDriver.getInt("MelodyGame", "unlockedLevels"));
        assertEquals(-1, ((byte[]) GameDriver.get("GameMenuScreen", "stageResults"))[slot]);

        GameDriver.answerResult(SOFT_LEFT);               // try again
        GameDriver.waitState(SCREEN, 15000, 4, 6);
        assertEquals(5, GameDriver.screenInt(SCREEN, "levelIndex"));
        assertEquals(0, GameDriver.screenInt(SCREEN, "score"));
        // the level's goal (100, ten notes) is set to 30 to keep the run short; the rules are the same
        ((short[][]) GameDriver.get("MelodyGame", "levelData"))[0][5] = 30;
        play(3, true);                                    // after one wrong key
        endLevel();
        GameDriver.waitState(SCREEN, 15000, 7);
        assertEquals("no bonus after a wrong key", 30, GameDriver.screenInt(SCREEN, "score"));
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

    @Test
    public void c_aNewBestOnAnEarlierLevelAfterTheBonusShowsTheRecordPage() throws Exception {
        GameDriver.answerResult(SOFT_LEFT);               // go on: level 7
        GameDriver.waitState(SCREEN, 15000, 4, 6);
        quitToMenu();
        GameDriver.openGame(5, 40);
        GameDriver.leaveQuote();
        for (int i = 0; i < 10 && GameDriver.getInt("Game", "levelIndex") > 0; i++)
            GameDriver.press(GameDriver.LEFT);
        GameDriver.press(SOFT_LEFT);                      // level 1 again, its best 100
        assertEquals(0, GameDriver.screenInt(SCREEN, "levelIndex"));

        play(6, false);
        endLevel();
        GameDriver.waitState(SCREEN, 15000, 7);
        assertEquals("6 notes and the bonus", 110, GameDriver.screenInt(SCREEN, "score"));
        assertEquals("a new best: the record page", 4, GameDriver.getInt("Game", "modeState"));
        assertEquals(110, GameDriver.getInt("MelodyGame", "bestScores", 0));
        java.lang.reflect.Array.set(GameDriver.get("MelodyGame", "bestScores"), 0, 0);
        GameDriver.call("Game", "loadGame");
        assertEquals(110, GameDriver.getInt("MelodyGame", "bestScores", 0));
    }

    // --- helpers ------------------------------------------------------------------------------------

    /** Plays back n notes, each once the board waits for a key (after one wrong key, if asked). */
    static void play(int n, boolean oneWrong) throws Exception {
        for (int done = 0; done < n;) {
            GameDriver.waitState(SCREEN, 15000, 6);
            if (GameDriver.screenInt(SCREEN, "pressedKey") != -1) {
                Thread.sleep(30);
                continue;
            }
            byte[] sequence = (byte[]) GameDriver.field(GameDriver.engineField(SCREEN), "sequence");
            int tile = sequence[GameDriver.screenInt(SCREEN, "sequenceStep")];
            if (oneWrong) {
                GameDriver.press(TILE_KEYS.charAt(tile == 1 ? 2 : 1));
                GameDriver.waitState(SCREEN, 15000, 4);
                assertEquals("a wrong key replays the melody from its start", 0,
                        GameDriver.screenInt(SCREEN, "sequenceStep"));
                assertEquals(0, GameDriver.screenInt(SCREEN, "sequenceOk"));
                oneWrong = false;
                continue;
            }
            int score = GameDriver.screenInt(SCREEN, "score");
            GameDriver.press(TILE_KEYS.charAt(tile));
            long end = System.currentTimeMillis() + 3000;
            while (GameDriver.screenInt(SCREEN, "score") == score && System.currentTimeMillis() < end)
                Thread.sleep(20);
            assertEquals(score + 10, GameDriver.screenInt(SCREEN, "score"));
            done++;
        }
    }

    /** Runs the level's clock out, as a player waiting at the board would. */
    static void endLevel() throws Exception {
        GameDriver.waitState(SCREEN, 15000, 4, 6);
        GameDriver.setScreenField(SCREEN, "timeInLevel", GameDriver.field(GameDriver.engineField(SCREEN), "levelTime"));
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
}
