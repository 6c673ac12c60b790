import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The first run, with no saved record: the language list (GameMenuScreen state 0), the sound question (Game
 * stage -1), the intro page (stage 49, text 9), the profile screen (stage 1, CalendarScreen: names typed in the
 * phone's TextBox, month, year and colour picked with 4/6), saved on the left soft key, then the main menu.
 */
public class FirstRunTest {
    static final int DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT, MIDDLE = GameDriver.MIDDLE;
    static final int OK = GameDriver.SOFT_LEFT;

    @Test
    public void firstRunAsksLanguageSoundAndProfileAndSavesThem() throws Exception {
        GameDriver.start();
        for (int i = 0; i < 100 && GameDriver.screenState() != 0; i++)
            Thread.sleep(50);
        assertEquals(0, GameDriver.screenState());
        assertFalse("a save was loaded", GameDriver.getBoolean("Game", "saveLoaded"));
        assertEquals(-1, GameDriver.getInt("Game", "lastSlot"));
        GameDriver.press(MIDDLE);
        assertEquals(0, GameDriver.getInt("Game", "lastSlot"));

        GameDriver.waitStage(-1, 12000);                  // after the loading screen and the title
        GameDriver.press(DOWN, MIDDLE);                   // "Yes"
        assertTrue(GameDriver.getBoolean("Game", "soundEnabled"));
        assertEquals(9, GameDriver.getInt("Game", "pendingAction"));  // the intro page's text
        assertEquals(49, GameDriver.stage());
        GameDriver.pressUntilStage(OK, 1, 20);

        // the profile: nothing is saved while a name is missing; the cursor's frame and the labels show
        GameDriver.press(OK);
        assertEquals(1, GameDriver.stage());
        int[] screen = GameDriver.screenPixels();
        assertEquals("cursor frame", 0xFFFFFF, screen[56 * 240 + 8] & 0xFFFFFF);
        assertTrue("label unreadable on its backdrop", brightest(screen, 14, 96, 60, 10) > 0xC0);

        GameDriver.typeName("Anna");
        GameDriver.press(DOWN);
        GameDriver.typeName("Berg");
        GameDriver.press(DOWN, DOWN, RIGHT);              // birth month: February
        GameDriver.press(DOWN, LEFT);                     // birth year: 1989
        GameDriver.press(DOWN, RIGHT, RIGHT);             // colour: the third
        GameDriver.press(OK);
        GameDriver.waitStage(4, 2000);
        assertEquals(1, GameDriver.screenState());

        // the record holds them: clear them, load the record, and they are back
        GameDriver.set("CalendarScreen", "itemNames", new String[] { "", "", "" });
        GameDriver.set("CalendarScreen", "birthMonth", 0);
        GameDriver.set("CalendarScreen", "yearOffset", 0);
        GameDriver.set("CalendarScreen", "colorIndex", 0);
        GameDriver.set("Game", "soundEnabled", false);
        GameDriver.set("Game", "lastSlot", (byte) -1);
        assertEquals(Boolean.TRUE, GameDriver.call("Game", "loadGame"));
        assertArrayEquals(new String[] { "Anna", "Berg", "" }, (String[]) GameDriver.get("CalendarScreen", "itemNames"));
        assertEquals(1, GameDriver.getInt("CalendarScreen", "birthMonth"));
        assertEquals(89, GameDriver.getInt("CalendarScreen", "yearOffset"));
        assertEquals(2, GameDriver.getInt("CalendarScreen", "colorIndex"));
        assertTrue(GameDriver.getBoolean("Game", "soundEnabled"));
        assertEquals(0, GameDriver.getInt("Game", "lastSlot"));
    }

    /** The highest of the three colour channels' lowest value in a box: how light the lightest grey in it is. */
    static int brightest(int[] screen, int x, int y, int w, int h) {
        int best = 0;
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++) {
                int c = screen[j * 240 + i];
                best = Math.max(best, Math.min(c >> 16 & 0xFF, Math.min(c >> 8 & 0xFF, c & 0xFF)));
            }
        return best;
    }
}
