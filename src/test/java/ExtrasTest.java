import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Extras (main menu item 23): the progress calendar (GameScreen, stages 24-26) shows the saved daily ratings, and the
 * report table (ReportScreen, stages 55-57) shows each game's saved levels and best scores.
 */
public class ExtrasTest {
    static final int UP = 't', DOWN = 'v', LEFT = 'd', RIGHT = 'j', CHOOSE = 'g';

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.firstRunToMenu();
    }

    @Test
    public void calendarAndReportShowTheSavedValues() throws Exception {
        // a player's saved history: 6 two days ago, a missed day, 8 today; two Word Search and one Face Memory level
        int[] marks = new int[90];
        java.util.Arrays.fill(marks, -1);
        marks[0] = 6;
        marks[1] = 0;
        marks[2] = 8;
        GameDriver.set("GameScreen", "marks", marks);
        setScores("CrosswordCanvas", "bestScores", 40, 55);
        GameDriver.set("CrosswordCanvas", "levelsUnlocked", (byte) 2);
        setScores("MemoryGame", "bestScores", 30);
        GameDriver.set("MemoryGame", "maxLevelReached", (byte) 1);
        assertEquals(true, GameDriver.invoke("Game", "saveGame", new Class<?>[] { boolean.class, boolean.class }, false, false));

        // forget them in memory; the record store brings them back
        GameDriver.call("GameScreen", "initMarks");
        setScores("CrosswordCanvas", "bestScores", 0, 0);
        GameDriver.set("CrosswordCanvas", "levelsUnlocked", (byte) 0);
        setScores("MemoryGame", "bestScores", 0);
        GameDriver.set("MemoryGame", "maxLevelReached", (byte) 0);
        assertEquals(true, GameDriver.call("Game", "loadGame"));

        // Extras -> Progress calendar
        GameDriver.press(DOWN, DOWN, CHOOSE);
        assertEquals(25, GameDriver.getInt("GameMenuScreen", "screenState"));
        GameDriver.press(CHOOSE);
        GameDriver.waitStage(25, 3000);
        Object calendar = GameDriver.engineField("gameScreen");
        assertEquals(1, GameDriver.getInt("GameScreen", "state"));     // the weeks view
        assertEquals(2, GameDriver.field(calendar, "todayIndex"));
        // this week's level averages this week's trained days (the missed day does not count)
        int weekday = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;   // Monday 0 .. Sunday 6
        byte[] levels = (byte[]) GameDriver.field(calendar, "levels");
        assertEquals(weekday >= 2 ? 7 : 8, levels[levels.length - 1]);
        if (weekday < 2)
            assertEquals(6, levels[0]);
        GameDriver.press(UP);                                          // the days view, on today
        assertEquals(2, GameDriver.getInt("GameScreen", "state"));
        assertEquals(8, GameDriver.getInt("GameScreen", "marks", GameDriver.intField(calendar, "dayIndex")));
        GameDriver.press(LEFT);                                        // back past the missed day
        assertEquals(0, GameDriver.intField(calendar, "dayIndex"));
        assertEquals(6, GameDriver.getInt("GameScreen", "marks", 0));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitStage(4, 3000);
        assertEquals(25, GameDriver.getInt("GameMenuScreen", "screenState"));

        // Extras -> Report: levels, then the points (best scores summed) with the right key
        GameDriver.press(DOWN, CHOOSE);
        GameDriver.waitStage(56, 3000);
        Object report = GameDriver.engineField("reportScreen");
        assertArrayEquals(new int[] { 83, 84, 85, 87, 88, 90, 91, 92 }, (int[]) GameDriver.field(report, "labelIds"));
        assertArrayEquals(new int[] { 0, 2, 0, 1, 0, 0, 0, 0 }, (int[]) GameDriver.field(report, "valuesA"));
        assertArrayEquals(new int[] { 0, 95, 0, 30, 0, 0, 0, 0 }, (int[]) GameDriver.field(report, "valuesB"));
        assertEquals(false, GameDriver.field(report, "detailMode"));
        GameDriver.press(RIGHT);
        assertEquals(true, GameDriver.field(report, "detailMode"));
        GameDriver.press(LEFT);
        assertEquals(false, GameDriver.field(report, "detailMode"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitStage(4, 3000);
    }

    /** A game's points sum its best scores up to the first level without one; a level shows at most 15. */
    @Test
    public void reportSumsScoresToTheFirstGapAndCapsLevels() throws Exception {
        Class<?>[] ints = { int[].class };
        assertEquals(120, GameDriver.invoke("ReportScreen", "total", ints, (Object) new int[] { 50, 70, 0, 0 }));
        assertEquals(50, GameDriver.invoke("ReportScreen", "total", ints, (Object) new int[] { 50, 0, 70 }));
        assertEquals(0, GameDriver.invoke("ReportScreen", "total", ints, (Object) new int[15]));
        Class<?>[] one = { int.class };
        assertEquals(15, GameDriver.invoke("ReportScreen", "level", one, 15));
        assertEquals(15, GameDriver.invoke("ReportScreen", "level", one, 16));
        assertEquals(3, GameDriver.invoke("ReportScreen", "level", one, 3));
    }

    /** Writes scores into the start of a game's saved best-score array, in place. */
    static void setScores(String className, String name, int... scores) throws Exception {
        Object array = GameDriver.get(className, name);
        for (int i = 0; i < scores.length; i++)
            Array.setInt(array, i, scores[i]);
    }
}
