import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The daily training: "today's session" in the main menu runs PatternGame (stages 9-11), ChallengeScreen (6-8),
 * PlayScene (12-14) and SequenceGame (15-17) to the day's rating, which stage 54 saves in the history and shows on
 * the result calendar (GameScreen, stage 25).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DailyTrainingTest {
    static final int SOFT_LEFT = GameDriver.SOFT_LEFT, SOFT_RIGHT = GameDriver.SOFT_RIGHT;
    /** Keys of the masks 2, 4, 8, 32 and 256. */
    static final int KEY_2 = 'e', KEY_4 = 't', KEY_8 = 'u', KEY_32 = 'g', KEY_256 = 'v';
    /** Game.saveGame's parameter types. */
    static final Class<?>[] SAVE_GAME_TYPES = { boolean.class, boolean.class };

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.firstRunToMenu();
    }

    @Test
    public void dailyTrainingRunsFourExercisesAndSavesTheRating() throws Exception {
        GameDriver.press(KEY_32);                         // "Daily training", the first item
        GameDriver.waitStage(52, 3000);
        GameDriver.press(SOFT_LEFT);
        GameDriver.waitStage(10, 3000);

        // PatternGame: intro, three practice answers, the intro's result page, ten scored answers
        advanceIntro("patternGame");
        for (int i = 0; i < 3; i++) {
            GameDriver.waitState("patternGame", 10000, 2);
            GameDriver.press(new int[] { KEY_2, KEY_4, KEY_8 }[GameDriver.screenInt("patternGame", "targetRow")]);
        }
        advanceIntro("patternGame");
        assertEquals(false, GameDriver.getBoolean("PatternGame", "practiceMode"));
        for (int i = 0; i < 10; i++) {
            GameDriver.waitState("patternGame", 10000, 2);
            slowRowZero(i);
            tap(new int[] { KEY_2, KEY_4, KEY_8 }[GameDriver.screenInt("patternGame", "targetRow")], "patternGame", "lives",
                    9 - i);
        }
        GameDriver.waitState("patternGame", 10000, 3);
        assertEquals(0L, GameDriver.get("PatternGame", "resultScore"));   // row 0 averaged 4 s: over the limit
        GameDriver.press(SOFT_LEFT);
        GameDriver.waitStage(7, 3000);

        // ChallengeScreen: the mark's key is up (5) or down (6), stepTable[currentRow][3]
        advanceIntro("challengeScreen");
        for (int i = 0; i < 3; i++)
            answerMark();
        advanceIntro("challengeScreen");
        assertEquals(false, GameDriver.getBoolean("ChallengeScreen", "firstRun"));
        for (int i = 0; i < 10; i++) {
            if (i == 1)
                timeOutMark();
            else
                answerMark();
        }
        GameDriver.waitState("challengeScreen", 10000, 4);
        GameDriver.press(SOFT_LEFT);
        GameDriver.waitStage(13, 3000);

        // PlayScene: practice keys per sequence step (4, 2, 2), then ten scored answers
        advanceIntro("playScene");
        for (int i = 0; i < 3; i++) {
            waitRowShown();
            GameDriver.press(GameDriver.screenInt("playScene", "sequenceIndex") == 0 ? KEY_4 : KEY_2);
        }
        advanceIntro("playScene");
        assertEquals(false, GameDriver.getBoolean("PlayScene", "practiceMode"));
        for (int i = 0; i < 10; i++) {
            waitRowShown();
            GameDriver.press(KEY_8);
        }
        GameDriver.waitState("playScene", 10000, 3);
        GameDriver.press(SOFT_LEFT);
        GameDriver.waitStage(16, 3000);

        // SequenceGame: intro, one preview press, then ten rated presses to the day's rating
        advanceIntro("sequenceGame");
        GameDriver.waitState("sequenceGame", 10000, 2);
        GameDriver.press(KEY_32);
        GameDriver.waitState("sequenceGame", 10000, -1);
        GameDriver.press(SOFT_LEFT);
        GameDriver.waitState("sequenceGame", 10000, 2);
        for (int i = 0; i < 10; i++)
            tap(KEY_32, "sequenceGame", "livesLeft", 9 - i);
        GameDriver.waitState("sequenceGame", 10000, 3);
        int rating = GameDriver.screenInt("sequenceGame", "lastStars");
        assertTrue("rating " + rating, rating >= 3 && rating <= 9);
        GameDriver.press(SOFT_LEFT);
        GameDriver.waitState("sequenceGame", 10000, 4);
        GameDriver.press(SOFT_LEFT);

        // stage 54 saves the day and opens the result calendar with today's mark
        GameDriver.waitStage(25, 3000);
        assertEquals(rating, GameDriver.getInt("GameScreen", "marks", 0));
        assertEquals(-1, GameDriver.getInt("GameScreen", "marks", 1));
        Object calendar = GameDriver.engineField("gameScreen");
        assertEquals(1, GameDriver.intField(calendar, "timedMode"));
        assertEquals(0, GameDriver.intField(calendar, "todayIndex"));
        assertEquals(rating, GameDriver.getInt("GameScreen", "marks", GameDriver.intField(calendar, "dayIndex")));

        // the mark is in the record store: a reload brings it back (while "New best!", state 4, shows for 3 s)
        GameDriver.call("GameScreen", "initMarks");
        assertTrue((Boolean) GameDriver.call("Game", "loadGame"));
        assertEquals(rating, GameDriver.getInt("GameScreen", "marks", 0));
        assertEquals(-1, GameDriver.getInt("GameScreen", "marks", 1));
        for (int i = 0; i < 100 && GameDriver.getInt("GameScreen", "state") != 2; i++)
            Thread.sleep(50);                             // state 4 ignores keys
        GameDriver.press(SOFT_RIGHT);
        GameDriver.waitStage(4, 3000);

        // a second session the same day is refused: back to the menu, no exercise starts
        GameDriver.press(KEY_32);
        GameDriver.waitStage(52, 3000);
        GameDriver.press(SOFT_LEFT);
        GameDriver.waitStage(4, 3000);
        Thread.sleep(500);
        assertEquals(4, GameDriver.stage());
        assertNull(GameDriver.get("Game", "patternGame"));
    }

    /** The history keeps a missed day as 0, and today's rating takes the zero placeholder of today. */
    @Test
    public void historyAppendsTodaysRatingAfterMissedDays() throws Exception {
        Object saved = GameDriver.get("GameScreen", "marks");
        try {
            int rating = (Integer) GameDriver.call("SequenceGame", "computeScore");
            GameDriver.set("GameScreen", "marks", marks(5, 0, 0));   // trained 2 days ago, back today
            assertTrue((Boolean) GameDriver.invoke("Game", "saveGame", SAVE_GAME_TYPES, false, true));
            GameDriver.call("GameScreen", "initMarks");
            assertTrue((Boolean) GameDriver.call("Game", "loadGame"));
            assertArrayEquals(marks(5, 0, rating), (int[]) GameDriver.get("GameScreen", "marks"));

            GameDriver.set("GameScreen", "marks", marks(6, 4));      // no missed day: appended
            assertTrue((Boolean) GameDriver.invoke("Game", "saveGame", SAVE_GAME_TYPES, false, true));
            GameDriver.call("GameScreen", "initMarks");
            assertTrue((Boolean) GameDriver.call("Game", "loadGame"));
            assertArrayEquals(marks(6, 4, rating), (int[]) GameDriver.get("GameScreen", "marks"));
        } finally {
            GameDriver.set("GameScreen", "marks", saved);
            GameDriver.invoke("Game", "saveGame", SAVE_GAME_TYPES, false, false);
        }
    }

    /** A full history is saved whole; loaded days later, its oldest marks give way to the missed days' zeros. */
    @Test
    public void fullHistoryIsSavedWholeAndShiftsOutItsOldestDays() throws Exception {
        Object saved = GameDriver.get("GameScreen", "marks");
        Object savedStart = GameDriver.get("Game", "startTime");
        try {
            int[] full = new int[90];
            for (int i = 0; i < 90; i++)
                full[i] = 3 + i % 7;
            GameDriver.set("GameScreen", "marks", full.clone());
            assertTrue((Boolean) GameDriver.invoke("Game", "saveGame", SAVE_GAME_TYPES, false, false));
            GameDriver.call("GameScreen", "initMarks");
            assertTrue((Boolean) GameDriver.call("Game", "loadGame"));
            assertArrayEquals(full, (int[]) GameDriver.get("GameScreen", "marks"));

            // the same record as saved two days ago: startTime and lastSaveTime stand before the scores and the history
            java.io.InputStream in = GameDriver.saveData();
            byte[] record = new byte[in.available()];
            in.read(record);
            int at = record.length - 90 - 16;
            for (String scores : new String[] { "CrosswordCanvas.bestScores", "RewardScreen.bestScores", "SmileLevelScreen.bestScores",
                    "NoteGame.bestScores", "LaneGame.scores", "MelodyGame.bestScores", "MemoryGame.bestScores", "GameScene.scores" })
                at -= Array.getLength(GameDriver.get(scores.split("\\.")[0], scores.split("\\.")[1])) * 4 + 1;
            long day = 24L * 60 * 60 * 1000;
            java.nio.ByteBuffer.wrap(record).putLong(at, System.currentTimeMillis() - 10 * day).putLong(at + 8, System.currentTimeMillis() - 2 * day);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            out.write(record);
            GameDriver.invoke("GameCanvas", "writeSaveData", new Class<?>[] { int.class, java.io.ByteArrayOutputStream.class }, 0, out);
            GameDriver.call("GameScreen", "initMarks");
            assertTrue((Boolean) GameDriver.call("Game", "loadGame"));
            int[] shifted = new int[90];
            System.arraycopy(full, 2, shifted, 0, 88);
            assertArrayEquals(shifted, (int[]) GameDriver.get("GameScreen", "marks"));
        } finally {
            GameDriver.set("GameScreen", "marks", saved);
            GameDriver.set("Game", "startTime", savedStart);
            GameDriver.invoke("Game", "saveGame", SAVE_GAME_TYPES, false, false);
        }
    }

    /** The day's rating: exercises' results give 3..5 after the -4, each 20 passed game levels add 1, capped at 9. */
    @Test
    public void ratingFromExercisesAndGameProgressStaysWithin3And9() throws Exception {
        String[] levels = { "RewardScreen.levelsUnlocked", "CrosswordCanvas.levelsUnlocked", "LaneGame.unlockedLevel",
                "MemoryGame.maxLevelReached", "SmileLevelScreen.highestLevel", "MelodyGame.unlockedLevels",
                "NoteGame.levelsUnlocked", "GameScene.unlockedLevel" };
        Object[] saved = new Object[levels.length];
        for (int i = 0; i < levels.length; i++)
            saved[i] = GameDriver.get(levels[i].split("\\.")[0], levels[i].split("\\.")[1]);
        Object[] results = { GameDriver.get("SequenceGame", "bonusBase"), GameDriver.get("ChallengeScreen", "resultScore"),
                GameDriver.get("PatternGame", "resultScore"), GameDriver.get("PlayScene", "resultScore") };
        try {
            setResults(0, 0L, 0L, 0);
            setLevels(levels, 0);
            assertEquals(3, rating());                 // 600 / 100 - 4 = 2, raised to 3
            setResults(-50, 0L, 0L, 350);
            assertEquals(5, rating());                 // 900 / 100 - 4
            setResults(450, 40L, 2L, 350);
            assertEquals(5, rating());                 // 1442 / 100 capped at 9, - 4
            setLevels(levels, 5);                      // 40 passed levels: + 240 / 120
            assertEquals(7, rating());
            setLevels(levels, 15);                     // every level: + 6, capped at 9
            assertEquals(9, rating());
            setResults(-50, 0L, 0L, 0);
            assertEquals(7, rating());                 // 550 / 100 - 4 + 6
        } finally {
            for (int i = 0; i < levels.length; i++)
                GameDriver.set(levels[i].split("\\.")[0], levels[i].split("\\.")[1], saved[i]);
            GameDriver.set("SequenceGame", "bonusBase", results[0]);
            GameDriver.set("ChallengeScreen", "resultScore", results[1]);
            GameDriver.set("PatternGame", "resultScore", results[2]);
            GameDriver.set("PlayScene", "resultScore", results[3]);
        }
    }

    static int rating() throws Exception {
        return (Integer) GameDriver.call("SequenceGame", "computeScore");
    }

    static void setResults(int bonus, long challenge, long pattern, int play) throws Exception {
        GameDriver.set("SequenceGame", "bonusBase", bonus);
        GameDriver.set("ChallengeScreen", "resultScore", challenge);
        GameDriver.set("PatternGame", "resultScore", pattern);
        GameDriver.set("PlayScene", "resultScore", play);
    }

    static void setLevels(String[] levels, int value) throws Exception {
        for (String l : levels)
            GameDriver.set(l.split("\\.")[0], l.split("\\.")[1], (byte) value);
    }

    /** A 90-day history: the given marks, then -1 (no day yet). */
    static int[] marks(int... days) {
        int[] m = new int[90];
        java.util.Arrays.fill(m, -1);
        System.arraycopy(days, 0, m, 0, days.length);
        return m;
    }

    /**
     * A short key press for rounds that answer quickly: waits until the screen's counter shows the press was taken
     * (GameDriver.press lets a quarter second pass after each key).
     */
    static void tap(int key, String screen, String counter, int expected) throws Exception {
        GameDriver.tap(key);
        long end = System.currentTimeMillis() + 3000;
        while (GameDriver.screenInt(screen, counter) != expected && GameDriver.screenInt(screen, "state") == 2) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(screen + "." + counter + " is " + GameDriver.screenInt(screen, counter)
                        + ", expected " + expected);
            Thread.sleep(20);
        }
    }

    /** ChallengeScreen's round: waits for the mark (state 3) and presses its key. */
    static void answerMark() throws Exception {
        GameDriver.waitState("challengeScreen", 10000, 3);
        Object row = Array.get(GameDriver.field(GameDriver.engineField("challengeScreen"), "stepTable"),
                GameDriver.screenInt("challengeScreen", "currentRow"));
        GameDriver.press(((Number) Array.get(row, 3)).intValue() == 5 ? KEY_4 : KEY_256);
    }

    /**
     * PatternGame's scored round i shows tile row i % 2; a row 0 round is answered 4 s after its tile came (its start
     * set back, the wait skipped), a row 1 round at once.
     */
    static void slowRowZero(int i) throws Exception {
        GameDriver.setScreenField("patternGame", "rowIndex", i % 2);
        long start;
        while ((start = (Long) GameDriver.field(GameDriver.engineField("patternGame"), "startTime")) == 0)
            Thread.sleep(20);
        if (i % 2 == 0)
            GameDriver.setScreenField("patternGame", "startTime", start - 4000);
    }

    /**
     * ChallengeScreen's round left to time out after an answered one: its row (0 or 8, counted in countA when
     * answered) wants the key last pressed, and no answer counts.
     */
    static void timeOutMark() throws Exception {
        GameDriver.waitState("challengeScreen", 10000, 1, 2);
        GameDriver.setScreenField("challengeScreen", "currentRow", GameDriver.screenInt("challengeScreen", "answerKind") == 5 ? 0 : 8);
        int counted = GameDriver.screenInt("challengeScreen", "countA");
        GameDriver.waitState("challengeScreen", 10000, 3);
        GameDriver.setScreenField("challengeScreen", "timer", 1);    // the round's 5 s, waited
        GameDriver.waitState("challengeScreen", 10000, 1);
        assertEquals(counted, GameDriver.screenInt("challengeScreen", "countA"));
    }

    /** PlayScene's round: waits until all ten faces have passed (step 10), when it takes a key. */
    static void waitRowShown() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!(GameDriver.screenInt("playScene", "state") == 2
                && GameDriver.screenInt("playScene", "step") == 10)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("PlayScene state " + GameDriver.screenInt("playScene", "state"));
            Thread.sleep(50);
        }
    }

    /**
     * Pages through Game's intro (the screen's state -1, or -2 for SequenceGame) with the left soft key, each page once
     * its text is out (GameDriver.pageTutorial reads Game.isTimedOpen from its fields: a reflective call made often
     * fails in the MIDlet's class loader once the JDK swaps in its generated accessor).
     */
    static void advanceIntro(String screen) throws Exception {
        GameDriver.waitState(screen, 10000, -1, -2);
        GameDriver.pageTutorial(screen, -1, -2);
    }
}
