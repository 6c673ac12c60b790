import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The two codes typed on the keypad in the main menu (GameCanvas.keyPressed keeps the last eight digits typed;
 * 84836316 sets comboFlags bit 1, 61363848 bit 2; GameMenuScreen state 1 acts on them). A digit is a key group:
 * space 0, e/r 1, t/y 2, u/i 3, d/f 4, g/h 5, j/k 6, x/c 7, v/b 8, n/. 9.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnlockCodesTest {
    static final int DOWN = GameDriver.DOWN, UP = GameDriver.UP, MIDDLE = GameDriver.MIDDLE;
    static final int BACK = GameDriver.SOFT_RIGHT;

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.firstRunToMenu();
    }

    @Test
    public void a_codeTypedOutsideTheMainMenuIsDropped() throws Exception {
        assertTrue(GameDriver.getBoolean("GameCanvas", "keyComboEnabled"));
        GameDriver.chooseMain(25);                        // the info menu
        GameDriver.waitScreenState(7);
        GameDriver.type("vdvujuej");                      // 84836316
        assertEquals(1, GameDriver.getInt("GameCanvas", "comboFlags"));
        GameDriver.press(BACK);
        GameDriver.waitScreenState(1);
        Thread.sleep(300);
        assertEquals(0, GameDriver.getInt("GameCanvas", "comboFlags"));
        assertEquals(5, GameDriver.getInt("GameMenuScreen", "unlockedCount"));
        assertFalse(GameDriver.getBoolean("GameMenuScreen", "progressReset"));
    }

    @Test
    public void b_code84836316OpensEveryGameAndFillsTheHistory() throws Exception {
        GameDriver.type("vdvujuej");
        GameDriver.waitFlagsCleared();
        assertArrayEqualsTo(0, (byte[]) GameDriver.get("GameMenuScreen", "stageResults"));
        assertEquals(8, GameDriver.getInt("GameMenuScreen", "unlockedCount"));
        assertTrue(GameDriver.getBoolean("GameMenuScreen", "progressReset"));
        assertEquals(15, GameDriver.getInt("Game", "levelCount"));
        assertEquals(1, GameDriver.getInt("Game", "levelCountLock"));
        int[] marks = (int[]) GameDriver.get("GameScreen", "marks");
        assertEquals(90, marks.length);
        for (int mark : marks)
            assertTrue("mark " + mark, mark == 0 || mark >= 3 && mark <= 9);
        assertTrue("tutorials are kept", GameDriver.getBoolean("RewardScreen", "tutorialPending"));
        // nothing of it is saved: the record keeps Word Search locked, even after a setting is saved
        GameDriver.chooseMain(24);
        GameDriver.chooseSetting(7);
        GameDriver.press(DOWN, MIDDLE);
        GameDriver.waitScreenState(6);
        assertEquals(-1, GameDriver.savedStageResults()[1]);

        // the game list now shows all eight games
        GameDriver.press(BACK);
        GameDriver.waitScreenState(1);
        GameDriver.chooseMain(22);
        GameDriver.press(UP);
        assertEquals(7, GameDriver.menuInt("stageCursor"));
        GameDriver.press(BACK);
        GameDriver.waitScreenState(1);
    }

    @Test
    public void c_code61363848AlsoSkipsTheTutorials() throws Exception {
        GameDriver.type("jeujuvdv");
        GameDriver.waitFlagsCleared();
        assertEquals(2, GameDriver.getInt("Game", "levelCountLock"));
        assertFalse(GameDriver.getBoolean("RewardScreen", "tutorialPending"));
        assertFalse(GameDriver.getBoolean("LaneGame", "firstRun"));
        assertFalse(GameDriver.getBoolean("PatternGame", "practiceMode"));
        assertEquals(8, GameDriver.getInt("GameMenuScreen", "unlockedCount"));

        // the last game, locked before, starts from the list
        GameDriver.chooseMain(22);
        GameDriver.press(UP, MIDDLE);
        for (int i = 0; i < 40 && GameDriver.stage() == 4; i++)
            Thread.sleep(50);
        assertTrue("All About You did not start: stage " + GameDriver.stage(), GameDriver.stage() >= 45 && GameDriver.stage() <= 47);
    }

    // --- helpers ------------------------------------------------------------------------------------

    static void assertArrayEqualsTo(int value, byte[] array) {
        for (byte b : array)
            assertEquals(value, b);
    }
}
