import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Settings (main menu text 24, GameMenuScreen state 6): language (state 0), sound (11), character (16),
 * colour theme (26, ImageCache's chooser), edit profile and erase data (10, then the profile screen, Game stage 1);
 * each checked in the game's statics, on the screen or in the saved record.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    static final int DOWN = GameDriver.DOWN, MIDDLE = GameDriver.MIDDLE, RIGHT = GameDriver.RIGHT;
    static final int OK = GameDriver.SOFT_LEFT, BACK = GameDriver.SOFT_RIGHT;

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.firstRunToMenu();
    }

    @Test
    public void a_settingsChangeAndAreSaved() throws Exception {
        GameDriver.chooseMain(24);
        GameDriver.waitScreenState(6);

        // language: the one pack is listed; choosing it keeps the texts and saves it
        GameDriver.chooseSetting(3);
        assertEquals(0, GameDriver.screenState());
        GameDriver.press(MIDDLE);
        GameDriver.waitScreenState(6);
        assertEquals(0, GameDriver.getInt("Game", "lastSlot"));
        assertEquals(0, new Record().lastSlot);
        assertEquals("Settings", GameDriver.text(24));

        // sound: the other answer is taken and saved
        boolean sound = GameDriver.getBoolean("Game", "soundEnabled");
        GameDriver.chooseSetting(7);
        assertEquals(11, GameDriver.screenState());
        GameDriver.press(DOWN, MIDDLE);
        GameDriver.waitScreenState(6);
        assertEquals(!sound, GameDriver.getBoolean("Game", "soundEnabled"));
        assertEquals(!sound, GameDriver.getBoolean("GameCanvas", "musicAllowed"));
        assertEquals(!sound, new Record().sound);

        // character: the second guide (key 6), saved as Renderer.phase 12
        GameDriver.chooseSetting(28);
        assertEquals(16, GameDriver.screenState());
        GameDriver.press(RIGHT, MIDDLE);
        GameDriver.waitScreenState(6);
        assertEquals(12, GameDriver.getInt("Renderer", "phase"));
        assertEquals(12, new Record().phase);

        // colour theme: the third palette (key 6 twice); the menu's title takes its colours
        int[] before = GameDriver.screenPixels();
        GameDriver.chooseSetting(29);
        assertEquals(26, GameDriver.screenState());
        GameDriver.press(RIGHT, RIGHT, MIDDLE);
        GameDriver.waitScreenState(6);
        assertEquals(2, GameDriver.getInt("ImageCache", "themeIndex"));
        int[] after = GameDriver.screenPixels();
        assertFalse("the title kept its colours", Arrays.equals(header(before), header(after)));
        // the bands are drawn in the palette file's colour of the theme: interface1.act, then interface3.act
        assertEquals(0x9678A5, before[45 * 240 + 230] & 0xFFFFFF);
        assertEquals(0x5683AD, after[45 * 240 + 230] & 0xFFFFFF);

        // edit profile: the question (text 67), the profile screen, one value changed, saved, back to Settings
        GameDriver.chooseSetting(34);
        assertEquals(10, GameDriver.screenState());
        GameDriver.pressUntilStage(OK, 1, 5);
        GameDriver.press(DOWN, DOWN, DOWN, RIGHT);        // birth month: January -> February
        assertEquals(1, GameDriver.call("CalendarScreen", "getBirthMonth"));
        GameDriver.pressUntilStage(OK, 4, 5);
        GameDriver.waitScreenState(6);
        Record saved = new Record();
        assertEquals(1, saved.birthMonth);
        assertArrayEquals(new String[] { "Anna", "Berg", "" }, saved.names);
        assertEquals(2, saved.themeIndex);                 // the colour theme goes into the record with it
    }

    @Test
    public void b_eraseDataRelocksGamesAndAsksForTheProfile() throws Exception {
        // a game opened by passing level 1 of Quick Catch, and saved
        byte wordSearch = (byte) GameDriver.getInt("GameMenuScreen", "stageIndex1");
        Method place = Class.forName("GameMenuScreen", true, GameDriver.loader).getDeclaredMethod("tryPlaceSlot", int.class, byte.class);
        place.invoke(null, 0, wordSearch);
        assertEquals(0, new Record().results[wordSearch]);

        GameDriver.chooseSetting(33);
        assertEquals(10, GameDriver.screenState());
        GameDriver.pressUntilStage(OK, 1, 5);             // the profile screen follows
        assertNull("the record was not deleted", GameDriver.saveData());
        assertEquals(-1, Array.getByte(GameDriver.get("GameMenuScreen", "stageResults"), wordSearch));
        assertEquals(5, GameDriver.getInt("GameMenuScreen", "unlockedCount"));
        assertTrue(GameDriver.getBoolean("RewardScreen", "tutorialPending"));  // tutorials are shown again
        assertEquals(-1L, ((Long) GameDriver.get("Game", "startTime")).longValue());

        GameDriver.pressUntilStage(OK, 4, 5);
        GameDriver.waitScreenState(6);
        Record saved = new Record();
        assertEquals(-1, saved.results[wordSearch]);
        assertEquals("Anna", saved.names[0]);
    }

    // --- helpers ------------------------------------------------------------------------------------

    /** The menu's title line (GameMenuScreen.drawHeader: icon and title at the top left). */
    static int[] header(int[] screen) {
        return Arrays.copyOfRange(screen, 0, 240 * 40);
    }

    /** The saved record's head, in Game.saveGame's order, up to Renderer.phase. */
    static class Record {
        byte[] results;
        boolean sound;
        int lastSlot, birthMonth, themeIndex, phase;
        String[] names;

        Record() throws Exception {
            InputStream stream = GameDriver.saveData();
            assertNotNull("no saved record", stream);
            DataInputStream in = new DataInputStream(stream);
            int count = in.readInt();
            for (int i = 0; i < count; i++)
                in.readInt();                             // the game list
            results = new byte[count];
            in.readFully(results);
            in.skipBytes(count + 4 + 7);                  // requirements, unlockedCount, the seven indexes
            sound = in.readBoolean();
            lastSlot = in.readByte();
            names = new String[((String[]) GameDriver.get("CalendarScreen", "itemNames")).length];
            for (int i = 0; i < names.length; i++)
                names[i] = in.readUTF();
            birthMonth = in.readInt();
            in.readInt();                                 // year
            in.readInt();                                 // colour
            themeIndex = in.readInt();
            in.skipBytes(8 + 4);                          // tutorial and first-run flags
            phase = in.readInt();
        }
    }
}
