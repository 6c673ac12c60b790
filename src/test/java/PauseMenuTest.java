import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The menu of a running game (Game.startMain, Game.inSubmenu; items 18 continue, 25 description, 26 help, 7 sound,
 * 19 main menu, 27 quit), opened with the right soft key, and the quick help the arrow keys open (Game.setSelection:
 * right arrow the game's description, left arrow its help). Played in Fast Tracks (NoteGame, stage 43). Both stop the
 * game's clock while they show.
 */
public class PauseMenuTest {
    static final int SOFT_LEFT = GameDriver.SOFT_LEFT, SOFT_RIGHT = GameDriver.SOFT_RIGHT;
    static final int DOWN = GameDriver.DOWN, UP = GameDriver.UP, MIDDLE = GameDriver.MIDDLE;
    /** The running NoteGame: Game.noteGame, a field of the engine's Game instance. */
    static final String SCREEN = "noteGame";

    @Test
    public void pauseMenuAndQuickHelpInAGame() throws Exception {
        GameDriver.firstRunToMenu();
        // Count the Smiles' level 6 passed (Fast Tracks opens as the sixth entry), Fast Tracks played before
        byte slot = (byte) GameDriver.getInt("GameMenuScreen", "stageIndex6");
        java.lang.reflect.Method open = Class.forName("GameMenuScreen", true, GameDriver.loader)
                .getDeclaredMethod("tryPlaceSlot", int.class, byte.class);
        open.invoke(null, 5, slot);
        GameDriver.set("NoteGame", "firstRun", false);
        GameDriver.openGame(5, 43);
        GameDriver.leaveQuote();
        assertEquals("the level list", 2, GameDriver.gameState(SCREEN));
        GameDriver.press(SOFT_LEFT);
        GameDriver.waitState(SCREEN, 10000, 4);           // after the count-down (state 8)

        // quick help: description, then help; the clock stands while they show
        GameDriver.press(GameDriver.ARROW_RIGHT);
        assertEquals(7, GameDriver.gameState(SCREEN));
        assertEquals(331, GameDriver.getInt("Game", "pendingValue"));
        assertEquals(0, GameDriver.getInt("Game", "pendingFlag"));
        assertClockStands();
        GameDriver.press(SOFT_RIGHT);
        assertEquals(4, GameDriver.gameState(SCREEN));
        GameDriver.press(GameDriver.ARROW_LEFT);
        assertEquals(7, GameDriver.gameState(SCREEN));
        assertEquals(332, GameDriver.getInt("Game", "pendingValue"));
        assertEquals(1, GameDriver.getInt("Game", "pendingFlag"));
        GameDriver.press(SOFT_RIGHT);
        assertEquals(4, GameDriver.gameState(SCREEN));

        // the game's menu
        GameDriver.press(SOFT_RIGHT);
        assertTrue(GameDriver.getBoolean("Game", "inSubmenu"));
        assertEquals(0, GameDriver.getInt("Game", "cursor"));
        assertClockStands();
        GameDriver.press(DOWN, MIDDLE);                   // description
        assertEquals(1, GameDriver.getInt("Game", "subState"));
        assertEquals(331, GameDriver.getInt("Game", "itemArg"));
        back();
        GameDriver.press(DOWN, MIDDLE);                   // help
        assertEquals(2, GameDriver.getInt("Game", "subState"));
        assertEquals(332, GameDriver.getInt("Game", "itemArg2"));
        back();
        boolean sound = GameDriver.getBoolean("Game", "soundEnabled");
        GameDriver.press(DOWN, MIDDLE);                   // sound: the other answer, taken and saved
        assertEquals(3, GameDriver.getInt("Game", "subState"));
        GameDriver.press(DOWN, MIDDLE);
        assertEquals(0, GameDriver.getInt("Game", "subState"));
        assertEquals(!sound, GameDriver.getBoolean("Game", "soundEnabled"));
        GameDriver.set("Game", "soundEnabled", sound);
        GameDriver.call("Game", "loadGame");
        assertEquals(!sound, GameDriver.getBoolean("Game", "soundEnabled"));
        GameDriver.press(UP, UP, UP, MIDDLE);             // continue
        assertFalse(GameDriver.getBoolean("Game", "inSubmenu"));
        int time = GameDriver.screenInt(SCREEN, "timeLeft");
        Thread.sleep(500);
        assertTrue("the level goes on", GameDriver.screenInt(SCREEN, "timeLeft") < time);

        // main menu: asked first; "no" stays in the game, "yes" leaves it without a record
        GameDriver.press(SOFT_RIGHT);
        for (int i = 0; i < 4; i++)
            GameDriver.press(DOWN);
        GameDriver.press(MIDDLE);
        assertEquals(4, GameDriver.getInt("Game", "subState"));
        GameDriver.press(SOFT_RIGHT);
        assertEquals(0, GameDriver.getInt("Game", "subState"));
        assertEquals(4, GameDriver.gameState(SCREEN));
        GameDriver.press(MIDDLE, SOFT_LEFT);
        GameDriver.waitStage(4, 5000);
        assertFalse(GameDriver.getBoolean("Game", "inSubmenu"));
        assertEquals(1, GameDriver.getInt("GameMenuScreen", "screenState"));
        assertEquals(0, GameDriver.getInt("NoteGame", "bestScores", 0));
        assertEquals(0, GameDriver.getInt("NoteGame", "levelsUnlocked"));
    }

    /** The right soft key leaves a text page of the menu; the page slides out first. */
    static void back() throws Exception {
        GameDriver.press(SOFT_RIGHT);
        long end = System.currentTimeMillis() + 5000;
        while (GameDriver.getInt("Game", "subState") != 0) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the page stays");
            Thread.sleep(30);
        }
    }

    static void assertClockStands() throws Exception {
        int time = GameDriver.screenInt(SCREEN, "timeLeft");
        Thread.sleep(400);
        assertEquals("the clock stands", time, GameDriver.screenInt(SCREEN, "timeLeft"));
    }
}
