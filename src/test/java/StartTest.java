import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The start: the engine's splash (GameCanvas stage 6; no spl*.png, so it passes at once), the menu's loading
 * screen (GameMenuScreen state -1, at least 2 s), the title (state 17, text 99, 5 s), the sound
 * question (Game stage -1), then the main menu (state 1), which answers up, down, choose and back.
 */
public class StartTest {
    static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, MIDDLE = GameDriver.MIDDLE;
    static final int OK = GameDriver.SOFT_LEFT, BACK = GameDriver.SOFT_RIGHT;

    @Test
    public void startShowsLoadingTitleAndAMenuThatAnswersKeys() throws Exception {
        GameDriver.start();
        final List<String> seen = new ArrayList<String>();
        final long[] entered = new long[3];              // when loading, title and sound question began
        Thread watch = new Thread() {
            public void run() {
                try {
                    String last = "";
                    while (!isInterrupted()) {
                        String now = where();
                        if (!now.equals(last)) {
                            seen.add(now);
                            int slot = now.equals("loading") ? 0 : now.equals("title") ? 1 : now.equals("sound") ? 2 : -1;
                            if (slot >= 0)
                                entered[slot] = System.currentTimeMillis();
                            last = now;
                        }
                        Thread.sleep(10);
                    }
                } catch (Exception e) {
                }
            }
        };
        watch.start();
        GameDriver.firstRunToMenu();
        watch.interrupt();
        watch.join();

        List<String> start = new ArrayList<String>();
        for (String s : seen)
            if (!start.contains(s) && !s.startsWith("stage"))
                start.add(s);
        assertEquals("[language, loading, title, sound, intro, profile, menu]", start.subList(start.indexOf("language"), start.size()).toString());
        assertTrue("loading shorter than 2 s", entered[1] - entered[0] >= 1900);
        assertTrue("title shorter than 5 s", entered[2] - entered[1] >= 4900);
        assertEquals(0, GameDriver.getInt("GameCanvas", "splashIndex"));  // looked for spl0.png, found none

        // the main menu: down, up (wrapping to the last entry), choose opens, back returns
        int[] items = (int[]) GameDriver.menuField("mainItems");
        assertEquals(0, GameDriver.menuInt("mainCursor"));
        GameDriver.press(DOWN);
        assertEquals(1, GameDriver.menuInt("mainCursor"));
        GameDriver.press(UP, UP);
        assertEquals(items.length - 1, GameDriver.menuInt("mainCursor"));
        GameDriver.press(DOWN, DOWN, MIDDLE);            // "Games" with 5
        assertEquals(22, items[1]);
        assertEquals(3, GameDriver.screenState());
        GameDriver.press(BACK);
        assertEquals(1, GameDriver.screenState());
        GameDriver.press(DOWN, DOWN, DOWN, OK);          // "Settings" with the left soft key
        assertEquals(24, items[GameDriver.menuInt("mainCursor")]);
        assertEquals(6, GameDriver.screenState());
        GameDriver.press(BACK);
        assertEquals(1, GameDriver.screenState());
        GameDriver.press(BACK);                           // the exit question
        assertEquals(9, GameDriver.screenState());
        GameDriver.press(BACK);
        assertEquals(1, GameDriver.screenState());
        assertEquals(4, GameDriver.stage());
    }

    /** Which start screen the game shows now. */
    static String where() throws Exception {
        int stage = GameDriver.stage(), state = GameDriver.screenState();
        if (GameDriver.getInt("GameCanvas", "stage") == 6)
            return "splash";
        if (stage == 4 && state == 0)
            return "language";
        if (stage == 4 && state == -1)
            return "loading";
        if (stage == 4 && state == 17)
            return "title";
        if (stage == -1)
            return "sound";
        if (stage == 48 || stage == 49)
            return "intro";
        if (stage == 1)
            return "profile";
        if (stage == 4 && state == 1)
            return "menu";
        return "stage " + stage;
    }
}
