import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Word Search (CrosswordCanvas, Game stages 21-23, item 57 of the game list): move with the keypad, 5 on a word's
 * first letter, then the key of its direction. Some words are the player's own (CalendarScreen.names() and the
 * month and colour of the profile). Passing level 2 unlocks Fast Words (item 58, GameMenuScreen.stageIndex2).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WordSearchTest {
    static final int DOWN = GameDriver.DOWN, MIDDLE = GameDriver.MIDDLE, LEFT = GameDriver.LEFT;
    static final int GO = GameDriver.SOFT_LEFT, BACK = GameDriver.SOFT_RIGHT;
    /** The running CrosswordCanvas: Game.crosswordCanvas, a field of the engine's Game instance. */
    static final String SCREEN = "crosswordCanvas";

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.firstRunToMenu();
        // Quick Catch's level 1 passed (QuickCatchTest plays it): Word Search is open
        ((byte[]) GameDriver.get("GameMenuScreen", "stageResults"))[GameDriver.getInt("GameMenuScreen", "stageIndex1")] = 0;
        // the favourite colour chosen in the profile: Orange, too long for level 1's grid, as is the month (January)
        GameDriver.set("CalendarScreen", "colorIndex", 1);
    }

    @Test
    public void a_levelOneShowsTheNamesIsPlayedByKeysSavedAndReported() throws Exception {
        openWordSearch();
        // the first time: the tutorial pages, then the countdown face and the grid of level 1
        assertEquals(3, GameDriver.gameState(SCREEN));
        assertTrue(GameDriver.getBoolean("CrosswordCanvas", "tutorialPending"));
        GameDriver.pressUntilState(SCREEN, GO, 10);
        GameDriver.waitState(SCREEN, 8000, 1);
        assertEquals(0, GameDriver.getInt("CrosswordCanvas", "level"));

        // one of its words is about the player: a name typed in the profile
        String[] words = (String[]) GameDriver.field(GameDriver.engineField(SCREEN), "words");
        byte[] ids = (byte[]) GameDriver.field(GameDriver.engineField(SCREEN), "wordIds");
        int own = 0;
        for (int i = 0; i < words.length; i++)
            if (ids[i] >= 24) {
                own++;
                assertTrue(words[i], words[i].equals("anna") || words[i].equals("berg"));
            }
        assertEquals(1, own);

        // every word found by keys: 10 points each and 30 for the whole grid
        findAll();
        assertEquals(10 * words.length + 30, GameDriver.screenInt(SCREEN, "score"));
        GameDriver.waitState(SCREEN, 5000, 1);
        GameDriver.setScreenField(SCREEN, "timeLeft", 1);  // the rest of the level time, waited
        GameDriver.waitState(SCREEN, 3000, 2);
        GameDriver.waitResultShown();
        int score = GameDriver.screenInt(SCREEN, "score");
        assertEquals(0, GameDriver.getInt("Game", "modeState"));    // passed
        assertEquals(score, GameDriver.getInt("CrosswordCanvas", "bestScores", 0));
        assertEquals(1, GameDriver.getInt("CrosswordCanvas", "levelsUnlocked"));
        assertFalse(GameDriver.getBoolean("CrosswordCanvas", "tutorialPending"));

        // it is in the saved record
        ((int[]) GameDriver.get("CrosswordCanvas", "bestScores"))[0] = 0;
        GameDriver.set("CrosswordCanvas", "levelsUnlocked", (byte) 0);
        assertEquals(true, GameDriver.call("Game", "loadGame"));
        assertEquals(score, GameDriver.getInt("CrosswordCanvas", "bestScores", 0));
        assertEquals(1, GameDriver.getInt("CrosswordCanvas", "levelsUnlocked"));
        assertFalse(GameDriver.getBoolean("CrosswordCanvas", "tutorialPending"));

        // on to level 2 and back to the menu through the pause menu; the report's second row is Word Search
        GameDriver.press(GO);
        GameDriver.waitState(SCREEN, 8000, 1);
        assertEquals(1, GameDriver.getInt("CrosswordCanvas", "level"));
        GameDriver.press(BACK);
        assertEquals(19, ((int[]) GameDriver.get("Game", "menuItems"))[4]);
        GameDriver.press(DOWN, DOWN, DOWN, DOWN, MIDDLE, GO);
        GameDriver.waitStage(4, 3000);
        GameDriver.waitMainMenu();
        Object report = GameDriver.openReport();
        assertEquals(84, ((int[]) GameDriver.field(report, "labelIds"))[1]);
        assertEquals(score, ((int[]) GameDriver.field(report, "valuesB"))[1]);
        assertEquals(1, ((int[]) GameDriver.field(report, "valuesA"))[1]);
        GameDriver.pressUntilStage(BACK, 4, 10);
        GameDriver.waitMainMenu();
    }

    @Test
    public void b_levelTwoUnlocksFastWordsAFailIsNotKeptAndABestScoreIsNotLowered() throws Exception {
        int fastWords = GameDriver.getInt("GameMenuScreen", "stageIndex2");
        assertEquals(-1, GameDriver.stageResults()[fastWords]);

        // the level picker offers level 2; every word found
        openWordSearch();
        assertEquals(8, GameDriver.gameState(SCREEN));
        assertEquals(1, GameDriver.getInt("Game", "levelIndex"));
        GameDriver.press(GO);
        GameDriver.waitState(SCREEN, 8000, 1);
        assertEquals(1, GameDriver.getInt("CrosswordCanvas", "level"));
        findAll();
        GameDriver.waitState(SCREEN, 5000, 1);
        GameDriver.setScreenField(SCREEN, "timeLeft", 1);
        GameDriver.waitState(SCREEN, 3000, 2);
        GameDriver.waitResultShown();
        int best = GameDriver.screenInt(SCREEN, "score");
        assertEquals(3, GameDriver.getInt("Game", "modeState"));    // passed, a new game unlocked
        assertEquals(1, GameDriver.stageResults()[fastWords]);
        assertEquals(1, GameDriver.savedStageResults()[fastWords]);
        assertEquals(best, GameDriver.getInt("CrosswordCanvas", "bestScores", 1));
        assertEquals(2, GameDriver.getInt("CrosswordCanvas", "levelsUnlocked"));

        // level 3 (its tutorial page first) with no word found: failed, nothing recorded; right soft key leaves
        GameDriver.press(GO);
        GameDriver.waitState(SCREEN, 3000, 4);
        GameDriver.press(GO);
        GameDriver.waitState(SCREEN, 8000, 1);
        assertEquals(2, GameDriver.getInt("CrosswordCanvas", "level"));
        GameDriver.setScreenField(SCREEN, "timeLeft", 1);
        GameDriver.waitState(SCREEN, 3000, 2);
        GameDriver.waitResultShown();
        assertEquals(1, GameDriver.getInt("Game", "modeState"));
        assertEquals(0, GameDriver.getInt("CrosswordCanvas", "bestScores", 2));
        assertEquals(2, GameDriver.getInt("CrosswordCanvas", "levelsUnlocked"));
        GameDriver.press(BACK);
        GameDriver.waitStage(4, 3000);
        GameDriver.waitMainMenu();

        // level 2 again with two words only: passed, the best score stays
        openWordSearch();
        assertEquals(2, GameDriver.getInt("Game", "levelIndex"));
        GameDriver.press(LEFT, GO);
        GameDriver.waitState(SCREEN, 8000, 1);
        assertEquals(1, GameDriver.getInt("CrosswordCanvas", "level"));
        findOne();
        findOne();
        GameDriver.setScreenField(SCREEN, "timeLeft", 1);
        GameDriver.waitState(SCREEN, 3000, 2);
        GameDriver.waitResultShown();
        assertTrue(GameDriver.screenInt(SCREEN, "score") < best);
        assertEquals(0, GameDriver.getInt("Game", "modeState"));
        assertEquals(best, GameDriver.getInt("CrosswordCanvas", "bestScores", 1));
        assertEquals(best, savedBestScore(1));
    }

    // --- helpers ------------------------------------------------------------------------------------

    /** Main menu -> Games -> Word Search, then past the loading quote (any key but the right soft key). */
    static void openWordSearch() throws Exception {
        GameDriver.chooseMain(22);
        GameDriver.press(DOWN);
        assertEquals(57, ((int[]) GameDriver.get("GameMenuScreen", "stageItems"))[GameDriver.menuInt("stageCursor")]);
        GameDriver.press(MIDDLE);
        GameDriver.waitStage(22, 3000);
        for (int i = 0; i < 100 && !GameDriver.getBoolean("Game", "finished"); i++)
            Thread.sleep(50);
        GameDriver.press(MIDDLE);
        assertFalse(GameDriver.getBoolean("Game", "active"));
    }

    /** Finds every word of the grid shown. */
    static void findAll() throws Exception {
        boolean[] found = (boolean[]) GameDriver.field(GameDriver.engineField(SCREEN), "wordFound");
        for (int i = 0; i < found.length; i++)
            findOne();
    }

    /** Finds the first word not found yet as a player does: to its first letter, 5, then its direction's key. */
    static void findOne() throws Exception {
        Object grid = GameDriver.engineField(SCREEN);
        boolean[] found = (boolean[]) GameDriver.field(grid, "wordFound");
        byte[][] pos = (byte[][]) GameDriver.field(grid, "wordPos");
        byte[] dir = (byte[]) GameDriver.field(grid, "wordDir");
        int i = 0;
        while (found[i])
            i++;
        while (GameDriver.screenInt(SCREEN, "cursorX") != pos[i][0])
            key(GameDriver.screenInt(SCREEN, "cursorX") < pos[i][0] ? 'j' : 'd', "cursorX");
        while (GameDriver.screenInt(SCREEN, "cursorY") != pos[i][1])
            key(GameDriver.screenInt(SCREEN, "cursorY") < pos[i][1] ? 'v' : 't', "cursorY");
        key(MIDDLE, "selecting");
        // 6 across, 8 down, 9 down-right, 3 up-right; 4, 2, 1, 7 the same backwards
        int k;
        switch (dir[i]) {
        case 1: k = 'j'; break;
        case 2: k = 'v'; break;
        case 4: k = 'n'; break;
        case 16: k = 'u'; break;
        case 9: k = 'd'; break;
        case 10: k = 't'; break;
        case 12: k = 'e'; break;
        default: k = 'x'; break;
        }
        key(k, "score");
        assertTrue(found[i]);
    }

    /** Presses a key and waits until the game has taken it (the named field changed). */
    static void key(int code, String changes) throws Exception {
        Object before = GameDriver.field(GameDriver.engineField(SCREEN), changes);
        GameDriver.tap(code);
        for (int i = 0; i < 40 && GameDriver.field(GameDriver.engineField(SCREEN), changes).equals(before); i++)
            Thread.sleep(10);
    }

    /** A Word Search best score as the saved record gives it back (Game.loadGame). */
    static int savedBestScore(int level) throws Exception {
        ((int[]) GameDriver.get("CrosswordCanvas", "bestScores"))[level] = 0;
        assertEquals(true, GameDriver.call("Game", "loadGame"));
        return GameDriver.getInt("CrosswordCanvas", "bestScores", level);
    }
}
