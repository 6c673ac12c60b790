import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The help menu (main menu text 26, OptionMenuScreen, GameMenuScreen state 5), the info menu (text 25,
 * ItemMenuScreen, state 7) and the game list (text 22, state 3), whose locked games open their unlock text
 * (state 30, text 96); and the unlock rule that text rests on (GameMenuScreen.tryPlaceSlot).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, MIDDLE = GameDriver.MIDDLE;
    static final int BACK = GameDriver.SOFT_RIGHT;

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.firstRunToMenu();
    }

    @Test
    public void a_helpPagesOpenAndGoBack() throws Exception {
        GameDriver.chooseMain(26);
        assertEquals(5, GameDriver.screenState());
        assertEquals(1, help());

        // "Using the game": two pages (texts 9, 10); 5 turns the page, back turns it back, then leaves
        chooseOption(283);
        assertEquals(34, help());
        assertEquals(9, optionInt("selectedId"));
        GameDriver.press(MIDDLE);
        assertEquals(10, optionInt("selectedId"));
        GameDriver.press(BACK);
        assertEquals(9, optionInt("selectedId"));
        GameDriver.press(BACK);
        assertEquals(1, help());

        // the pages and sub-lists, each with its text, and back to the list it came from
        int[][] pages = { { 284, 35, 282 }, { 285, 30, 302 }, { 287, 35, 288 } };
        for (int[] page : pages) {
            chooseOption(page[0]);
            assertEquals(page[1], help());
            assertEquals(page[2], optionInt("selectedId"));
            GameDriver.press(BACK);
            assertEquals(1, help());
        }
        int[][] lists = { { 71, 6, 32, 194 }, { 286, 4, 33, 281 }, { 72, 5, 31, 304 } };
        for (int[] list : lists) {
            chooseOption(list[0]);
            assertEquals(list[1], help());
            GameDriver.press(MIDDLE);
            assertEquals(list[2], help());
            assertEquals(list[3], optionInt("selectedId"));
            GameDriver.press(BACK);
            assertEquals(list[1], help());
            GameDriver.press(BACK);
            assertEquals(1, help());
        }

        GameDriver.press(BACK);
        GameDriver.waitScreenState(1);
        assertNull(GameDriver.get("GameMenuScreen", "optionMenu"));
        assertEquals(4, GameDriver.stage());
    }

    @Test
    public void b_infoPagesOpenAndGoBack() throws Exception {
        GameDriver.chooseMain(25);
        GameDriver.waitScreenState(7);
        assertEquals(1, info());

        // Descriptions -> Exercises -> the first exercise's page (text 192)
        GameDriver.press(MIDDLE);
        assertEquals(2, info());
        GameDriver.press(MIDDLE);
        assertEquals(3, info());
        GameDriver.press(MIDDLE);
        assertEquals(32, info());
        assertEquals(192, itemInt("detailId"));
        GameDriver.press(BACK);
        assertEquals(3, info());
        GameDriver.press(BACK);
        assertEquals(2, info());

        // Descriptions -> Games -> the second game's page (Word Search, text 306)
        GameDriver.press(DOWN, MIDDLE);
        assertEquals(4, info());
        GameDriver.press(DOWN, MIDDLE);
        assertEquals(33, info());
        assertEquals(306, itemInt("detailId"));
        GameDriver.press(BACK);
        assertEquals(4, info());
        GameDriver.press(BACK);
        GameDriver.press(BACK);
        assertEquals(1, info());

        // The training page (text 53)
        GameDriver.press(DOWN, MIDDLE);
        assertEquals(30, info());
        GameDriver.press(BACK);
        assertEquals(1, info());

        GameDriver.press(BACK);
        GameDriver.waitScreenState(1);
        assertNull(GameDriver.get("GameMenuScreen", "itemMenu"));
    }

    @Test
    public void c_lockedGameShowsItsUnlockText() throws Exception {
        GameDriver.chooseMain(22);
        assertEquals(3, GameDriver.screenState());
        // the list shows the first five games; the cursor wraps there
        assertEquals(5, GameDriver.getInt("GameMenuScreen", "unlockedCount"));
        GameDriver.press(UP);
        assertEquals(4, GameDriver.menuInt("stageCursor"));
        GameDriver.press(DOWN);

        // Word Search is locked: its page says which level of Quick Catch opens it
        GameDriver.press(DOWN, MIDDLE);
        assertEquals(30, GameDriver.screenState());
        assertEquals(4, GameDriver.stage());
        assertEquals(84, GameDriver.menuInt("detailTitle"));
        assertEquals(2, GameDriver.getInt("Game", "lockedGameLevel"));
        assertEquals(56, GameDriver.getInt("Game", "pendingAction"));
        assertEquals("This game is still locked. To unlock it, reach level 2 of Quick Catch.", GameDriver.text(96));
        GameDriver.press(BACK);
        assertEquals(3, GameDriver.screenState());

        // Face Memory: level 7 of Quick Catch
        GameDriver.press(DOWN, DOWN, MIDDLE);
        assertEquals(30, GameDriver.screenState());
        assertEquals(87, GameDriver.menuInt("detailTitle"));
        assertEquals("This game is still locked. To unlock it, reach level 7 of Quick Catch.", GameDriver.text(96));
        GameDriver.press(BACK);
        GameDriver.press(BACK);
        GameDriver.waitScreenState(1);
    }

    /** The rule behind the lock text: passing the level before the one it names opens the game, and that is saved. */
    @Test
    public void d_passingTheNamedLevelUnlocksAndSaves() throws Exception {
        byte wordSearch = (byte) GameDriver.getInt("GameMenuScreen", "stageIndex1");
        byte fastWords = (byte) GameDriver.getInt("GameMenuScreen", "stageIndex2");
        // a level other than the one before level 2 leaves Word Search locked
        assertTrue(tryPlaceSlot(1, wordSearch));
        assertEquals(-1, stageResult(wordSearch));
        // passing level 1 (index 0) of Quick Catch opens it and saves it; Fast Words stays locked
        assertFalse(tryPlaceSlot(0, wordSearch));
        assertEquals(0, stageResult(wordSearch));
        assertEquals(-1, stageResult(fastWords));
        byte[] saved = GameDriver.savedStageResults();
        assertEquals(0, saved[wordSearch]);
        assertEquals(-1, saved[fastWords]);

        // the seventh game (Fast Tracks, 63) opened before the sixth (Face Melody, 62) takes the sixth row
        byte fastTracks = (byte) GameDriver.getInt("GameMenuScreen", "stageIndex6");
        assertFalse(tryPlaceSlot(5, fastTracks));
        int[] items = (int[]) GameDriver.get("GameMenuScreen", "stageItems");
        assertEquals(6, GameDriver.getInt("GameMenuScreen", "unlockedCount"));
        assertEquals(63, items[5]);
        assertEquals(62, items[6]);
        assertEquals(5, stageResult(5));
        assertEquals(-1, stageResult(6));

        // in the game list, Word Search now starts (Game stage 21), instead of showing its lock text
        GameDriver.chooseMain(22);
        GameDriver.press(DOWN, MIDDLE);
        for (int i = 0; i < 40 && GameDriver.stage() == 4; i++)
            Thread.sleep(50);
        assertTrue("Word Search did not start: stage " + GameDriver.stage(), GameDriver.stage() >= 21 && GameDriver.stage() <= 23);
    }

    // --- helpers ------------------------------------------------------------------------------------

    static int help() throws Exception {
        return GameDriver.getInt("OptionMenuScreen", "mode");
    }

    static int info() throws Exception {
        return GameDriver.getInt("ItemMenuScreen", "mode");
    }

    static int optionInt(String name) throws Exception {
        return ((Number) GameDriver.field(GameDriver.get("GameMenuScreen", "optionMenu"), name)).intValue();
    }

    static int itemInt(String name) throws Exception {
        return ((Number) GameDriver.field(GameDriver.get("GameMenuScreen", "itemMenu"), name)).intValue();
    }

    /** Moves the help list's cursor down to the entry with this text and chooses it. */
    static void chooseOption(int textId) throws Exception {
        Object options = GameDriver.get("GameMenuScreen", "optionMenu");
        int[] items = (int[]) GameDriver.field(options, "mainOptions");
        for (int i = 0; i < items.length && items[optionInt("mainCursor")] != textId; i++)
            GameDriver.press(DOWN);
        assertEquals(textId, items[optionInt("mainCursor")]);
        GameDriver.press(MIDDLE);
    }

    static boolean tryPlaceSlot(int level, byte stage) throws Exception {
        Method m = Class.forName("GameMenuScreen", true, GameDriver.loader).getDeclaredMethod("tryPlaceSlot", int.class, byte.class);
        return (Boolean) m.invoke(null, level, stage);
    }

    static int stageResult(int index) throws Exception {
        return Array.getByte(GameDriver.get("GameMenuScreen", "stageResults"), index);
    }
}
