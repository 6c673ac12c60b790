import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The pages of gmg2 (GameCanvas.loadPages/drawPages): the main menu's link slot "About" (text 516) opens its
 * page (GameCanvas state 2) and the right soft key closes it; quitting shows the exit page (stage 4, state 3)
 * for its time before the MIDlet ends; a start with a save shows the start page (stage 3, state 1), which the
 * right soft key skips.
 */
public class PagesTest {
    static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, MIDDLE = GameDriver.MIDDLE;
    static final int OK = GameDriver.SOFT_LEFT, BACK = GameDriver.SOFT_RIGHT;
    static final int TEXT_BAR = 10994376, KEY_BAR = 7804174;     // drawBottomBar's and the soft-key bar's colours

    @Test
    public void aboutSlotExitPageAndStartPageShow() throws Exception {
        GameDriver.firstRunToMenu();
        boolean sound = GameDriver.getBoolean("Game", "soundEnabled");

        // the link slot: the last main menu entry, its label from gmg2
        GameDriver.press(UP);
        Object menu = GameDriver.get("Game", "menuScreen");
        int[] items = (int[]) GameDriver.field(menu, "mainItems");
        assertEquals(516, items[GameDriver.intField(menu, "mainCursor")]);
        assertEquals("About", Class.forName("GameCanvas", true, GameDriver.loader)
                .getDeclaredMethod("getShapeString", int.class).invoke(null, 516));
        GameDriver.press(MIDDLE);
        assertEquals(2, state());
        assertPage();
        GameDriver.press(BACK);
        assertEquals(0, state());
        assertFalse(((Boolean) GameDriver.field(menu, "slotActive")).booleanValue());
        assertEquals("the page changed the sound setting", sound, GameDriver.getBoolean("Game", "soundEnabled"));
        GameDriver.press(DOWN);                           // the menu answers keys again
        assertEquals(0, GameDriver.intField(menu, "mainCursor"));

        // the exit page, shown until its time is up
        GameDriver.press(BACK, OK);
        assertEquals(4, GameDriver.getInt("GameCanvas", "stage"));
        assertEquals(3, state());
        assertPage();
        long shown = System.currentTimeMillis();
        for (int i = 0; i < 200 && GameDriver.running(); i++)
            Thread.sleep(50);
        assertFalse(GameDriver.running());
        assertTrue("exit page left early", System.currentTimeMillis() - shown > 2000);

        // a start with a save: the start page, skipped by the right soft key
        GameDriver.restart();
        for (int i = 0; i < 100 && (GameDriver.getInt("GameCanvas", "stage") != 3 || state() != 1); i++)
            Thread.sleep(20);
        assertEquals(3, GameDriver.getInt("GameCanvas", "stage"));
        assertEquals(1, state());
        Thread.sleep(300);
        assertPage();
        GameDriver.press(BACK);
        assertEquals(1, GameDriver.getInt("GameCanvas", "stage"));
        GameDriver.waitStage(-1, 10000);                  // on to the loading screen, the title and the sound question
    }

    static int state() throws Exception {
        return GameDriver.getInt("GameCanvas", "state");
    }

    /** The page's text bar and the soft-key bar under it are on the screen. */
    static void assertPage() {
        Image img = Image.createImage(240, 320);
        MIDletBridge.getMIDletAccess().getDisplayAccess().paint(img.getGraphics());
        int[] rgb = new int[2];
        img.getRGB(rgb, 0, 1, 2, 280, 1, 2);
        img.getRGB(rgb, 1, 1, 2, 312, 1, 1);
        assertEquals(TEXT_BAR, rgb[0] & 0xFFFFFF);
        assertEquals(KEY_BAR, rgb[1] & 0xFFFFFF);
    }
}
