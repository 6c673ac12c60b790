import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * Progress kept across a restart of the MIDlet: the game is quit from the main menu, then MHMidlet is started
 * again in the same emulator (a new MIDlet class loader, so every static starts afresh; the in-memory record
 * store stays). The new run loads the record (Game.loadGame), skips the first-run screens and shows the profile,
 * the settings, the scores, levels and unlocks that Game.saveGame wrote.
 */
public class RestartTest {
    static final int OK = GameDriver.SOFT_LEFT, BACK = GameDriver.SOFT_RIGHT;

    /** What Game.saveGame writes, in its order. */
    static final String[] SAVED = { "GameMenuScreen.stageItems", "GameMenuScreen.stageResults", "GameMenuScreen.stageRequirements",
            "GameMenuScreen.unlockedCount", "GameMenuScreen.stageIndex1", "GameMenuScreen.stageIndex7", "Game.soundEnabled",
            "Game.lastSlot", "CalendarScreen.itemNames", "CalendarScreen.birthMonth", "CalendarScreen.yearOffset",
            "CalendarScreen.colorIndex", "ImageCache.themeIndex", "SmileLevelScreen.firstRun", "NoteGame.firstRun",
            "LaneGame.firstRun", "RewardScreen.tutorialPending", "MelodyGame.firstRun", "MemoryGame.firstRun",
            "GameScene.tutorialPending", "CrosswordCanvas.tutorialPending", "PlayScene.practiceMode", "ChallengeScreen.firstRun",
            "SequenceGame.firstRun", "PatternGame.practiceMode", "Renderer.phase", "Game.startTime",
            "CrosswordCanvas.bestScores", "CrosswordCanvas.levelsUnlocked", "RewardScreen.bestScores", "RewardScreen.levelsUnlocked",
            "SmileLevelScreen.bestScores", "SmileLevelScreen.highestLevel", "NoteGame.bestScores", "NoteGame.levelsUnlocked",
            "LaneGame.scores", "LaneGame.unlockedLevel", "MelodyGame.bestScores", "MelodyGame.unlockedLevels",
            "MemoryGame.bestScores", "MemoryGame.maxLevelReached", "GameScene.scores", "GameScene.unlockedLevel" };

    @Test
    public void progressSurvivesARestart() throws Exception {
        GameDriver.firstRunToMenu();

        // progress a player makes: scores in the first two levels of each game, levels passed, some tutorials seen
        for (int k = 0; k < 8; k++) {
            String[] best = SAVED[27 + 2 * k].split("\\."), level = SAVED[28 + 2 * k].split("\\.");
            Object scores = GameDriver.get(best[0], best[1]);
            Array.setInt(scores, 0, 100 + 10 * k);
            Array.setInt(scores, 1, 50 + 10 * k);
            GameDriver.set(level[0], level[1], (byte) 2);
            String[] flag = SAVED[13 + k].split("\\.");
            GameDriver.set(flag[0], flag[1], k % 2 == 0);
        }
        Class.forName("GameMenuScreen", true, GameDriver.loader).getDeclaredMethod("tryPlaceSlot", int.class, byte.class)
                .invoke(null, 0, (byte) GameDriver.getInt("GameMenuScreen", "stageIndex1"));
        Class.forName("Game", true, GameDriver.loader).getDeclaredMethod("saveGame", boolean.class, boolean.class)
                .invoke(null, false, false);                // as a game does at a level's end
        List<String> before = snapshot();

        quitFromMenu();
        GameDriver.restart();
        boolean firstRunScreens = false;
        for (int i = 0; i < 400 && GameDriver.stage() != -1; i++) {
            firstRunScreens |= GameDriver.getInt("GameMenuScreen", "screenState") == 0 || GameDriver.stage() == 1;
            Thread.sleep(50);
        }
        assertFalse("the first-run screens came again", firstRunScreens);
        GameDriver.pressUntilStage(OK, 4, 10);
        assertTrue("no save was loaded", GameDriver.getBoolean("Game", "saveLoaded"));
        List<String> after = snapshot();
        for (int i = 0; i < SAVED.length; i++)
            assertEquals(SAVED[i], before.get(i), after.get(i));
        assertEquals("[Anna, Berg, ]", after.get(8));
    }

    /** The saved statics as text, read through the running MIDlet's class loader. */
    static List<String> snapshot() throws Exception {
        List<String> values = new ArrayList<String>();
        for (String name : SAVED) {
            String[] parts = name.split("\\.");
            Object value = GameDriver.get(parts[0], parts[1]);
            StringBuilder text = new StringBuilder();
            if (value != null && value.getClass().isArray()) {
                text.append('[');
                for (int i = 0; i < Array.getLength(value); i++)
                    text.append(i > 0 ? ", " : "").append(Array.get(value, i));
                text.append(']');
            } else
                text.append(value);
            values.add(text.toString());
        }
        return values;
    }

    /** Back, then yes to the exit question; waits until the emulator has destroyed the MIDlet. */
    static void quitFromMenu() throws Exception {
        GameDriver.press(BACK, OK);
        for (int i = 0; i < 200 && GameDriver.running(); i++)
            Thread.sleep(50);
        assertEquals(0, GameDriver.getInt("GameCanvas", "runFlags"));   // the game loop has ended
    }
}
