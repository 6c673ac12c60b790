import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Quitting: from the main menu, back opens the exit question (GameMenuScreen state 9; text 16 when today's
 * training is done, else 15), back again keeps playing, yes ends the MIDlet; from a game's pause menu, "Quit
 * game" (text 27) asks (text 35) and yes ends the MIDlet. The game loop stops and the MIDlet calls
 * notifyDestroyed; MicroEmulator (started without --quit) then shows its launcher and the JVM lives on.
 */
public class ExitTest {
    static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, MIDDLE = GameDriver.MIDDLE;
    static final int OK = GameDriver.SOFT_LEFT, BACK = GameDriver.SOFT_RIGHT;

    @Test
    public void quitFromTheMenuAndFromThePauseMenu() throws Exception {
        GameDriver.firstRunToMenu();
        Object menu = GameDriver.get("Game", "menuScreen");

        // the question's text follows the day's training; back keeps playing
        long now = System.currentTimeMillis();
        long[][] cases = { { -1L, 15 }, { now, 16 }, { now - 2 * 86400000L, 15 } };
        for (long[] c : cases) {
            GameDriver.set("Game", "startTime", c[0]);
            GameDriver.press(BACK);
            assertEquals(9, GameDriver.screenState());
            assertEquals(c[1], GameDriver.intField(menu, "exitMessageId"));
            GameDriver.press(BACK);
            assertEquals(1, GameDriver.screenState());
        }
        assertTrue(GameDriver.running());

        GameDriver.press(BACK, OK);
        waitEnded();

        // again, into a game, its pause menu, "Quit game"
        GameDriver.restart();
        GameDriver.pressUntilStage(OK, -1, 40);          // start page, loading, title: the sound question
        GameDriver.pressUntilStage(OK, 4, 5);
        GameDriver.press(DOWN, MIDDLE);                   // Games
        GameDriver.press(MIDDLE);                         // the first game, Quick Catch
        GameDriver.waitStage(19, 3000);
        for (int i = 0; i < 60 && GameDriver.gameState("rewardScreen") != 4; i++)  // its loading page and tutorial
            GameDriver.press(OK);
        assertEquals(4, GameDriver.gameState("rewardScreen"));
        GameDriver.press(BACK);
        assertTrue(GameDriver.getBoolean("Game", "inSubmenu"));
        GameDriver.press(UP);                             // the last entry
        assertEquals(27, GameDriver.getInt("Game", "menuItems", GameDriver.getInt("Game", "cursor")));
        GameDriver.press(OK);
        assertEquals(5, GameDriver.getInt("Game", "subState"));
        GameDriver.press(BACK);                           // no: back to the pause menu, still in the game
        assertEquals(0, GameDriver.getInt("Game", "subState"));
        assertEquals(19, GameDriver.stage());
        GameDriver.press(OK, OK);
        waitEnded();
    }

    /** The exit page, then the MIDlet gone, its game loop stopped. */
    static void waitEnded() throws Exception {
        assertEquals(4, GameDriver.getInt("GameCanvas", "stage"));
        for (int i = 0; i < 200 && GameDriver.running(); i++)
            Thread.sleep(50);
        assertFalse("the MIDlet still runs", GameDriver.running());
        assertEquals(0, GameDriver.getInt("GameCanvas", "runFlags"));
        assertEquals(2, GameDriver.getInt("GameCanvas", "stage"));    // after the exit page: exitMidlet
    }
}
