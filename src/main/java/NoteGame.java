/*
 * Runs a lane-tapping minigame in which notes fall down one to three lanes and the player presses
 * that lane's key while a note is near the hit line. update advances a state machine each frame,
 * paint draws whatever the current state shows, and onKey handles input for that state. All three
 * share the state field and the per-lane arrays that startLevel allocates. Per-level tuning is
 * read once from a resource in the init state and indexed by levelIndex. finishLevel records best
 * scores and unlock progress in static fields that outlive any one instance.
 */
import javax.microedition.lcdui.Graphics;

public final class NoteGame {
    /**
     * Holds one of the STATE_ constants; update, paint and onKey all branch on it, so a state
     * change in one of them alters what the other two do on their next call.
     */
    private int state = 0;
    private static final byte STATE_INIT = 0;
    private static final byte STATE_TUTORIAL = 1;
    private static final byte STATE_LEVEL_SELECT = 2;
    private static final byte STATE_PRE_PLAY = 3;
    private static final byte STATE_PLAYING = 4;
    private static final byte STATE_RESULT_MENU = 5;
    private static final byte STATE_BONUS = 6;
    private static final byte STATE_PAUSE_MENU = 7;
    private static final byte STATE_COUNTDOWN = 8;
    private static final byte STATE_RESULT_DELAY = 9;
    private static final byte IMG_BG = 74;
    private static final byte IMG_FRONT = 75;
    private static final byte IMG_BACK = 78;
    private static final byte IMG_MID = 77;
    private static final byte IMG_HIT = 97;
    private static final byte IMG_FLASH = 83;
    private static final byte IMG_LABEL = 84;
    private static final byte IMG_NOTE1 = 69;
    private static final byte IMG_NOTE2 = 71;
    private static final byte IMG_NOTE3 = 115;
    private static final byte LANE_WIDTH = 80;
    private static final byte MAX_LEVEL = 15;
    private static final byte LABEL_HEIGHT = 10;
    private static final int[][] LABEL_REGION = {
        {0, 4}, {4, 9}, {13, 9}
    };
    /**
     * Y of the hit line: a note can be hit when its y is at or above this value and less than
     * scrollStep * hitTolerance pixels above it.
     */
    private static final int HIT_Y = 166;
    private static final int LANE_Y = 163;
    /**
     * Starting value of a lane's hold timer after a special-kind note is hit.
     */
    private static final int HOLD_TIME = 500;
    /**
     * Divisor for frame movement and note travel time, and the blink period in paint.
     */
    private static final int FRAME_TIME = 65;
    /**
     * Time in ms that the cleared-with-bonus state lasts before finishLevel runs.
     */
    private static final int BONUS_TIME = 2000;
    /**
     * Zero, used as level index 0 (the only level with lane warnings), as a source coordinate, and
     * as the "pressed without special hit" hold timer value.
     */
    private static final byte MISS = 0;
    /**
     * Note kind that scores; kinds 0 and 1 are the other notes.
     */
    private static final byte SPECIAL_KIND = 2;
    /**
     * Capacity of each lane's note list; addNote does no bounds check.
     */
    private static final byte MAX_NOTES = 10;
    private static final byte PARAM_ROWS = 5;
    private static final byte NOTE_LEN = 4;

    /**
     * Stays true until the first level is passed at or above its threshold, and selects the intro
     * path in the init state.
     */
    public static boolean firstRun = true;
    public static byte levelsUnlocked = 0;

    /**
     * Points added for each special-kind hit.
     */
    private byte noteOffsetA;
    /**
     * Bonus added at time-out when bonusActive is still true.
     */
    private byte noteOffsetB;
    /**
     * Levels below this index use one lane, and levels below stageTwoLimit use two.
     */
    private byte stageOneLimit;
    private byte stageTwoLimit;
    /**
     * Row 0 is scroll speed, row 1 hit tolerance, row 2 level time in seconds, each indexed by
     * level.
     */
    private byte[][] levelParams = new byte[PARAM_ROWS][MAX_LEVEL];
    /**
     * Row 0 is the number of spawn slots per level, row 1 how many of them spawn the special kind.
     */
    private short[][] levelCounts = new short[2][MAX_LEVEL];
    /**
     * Minimum score that counts as passing each level.
     */
    private short[] levelScores = new short[MAX_LEVEL];

    private byte laneCount;
    private int laneStartX;
    private int laneGap;
    private byte selectedLane;
    /**
     * Set at level start and cleared when a non-special note is hit or a special note falls off
     * the bottom.
     */
    private boolean bonusActive;
    private int scrollSpeed;
    /**
     * Pixels a note moves this frame; onKey also reads it to size the hit window, so the window
     * grows with frame time.
     */
    private int scrollStep;
    private byte hitTolerance;
    private int timeLeft;
    /**
     * Time in ms until the next spawn.
     */
    private int spawnCooldown;
    private int score;
    private byte levelIndex;
    private byte spawnLane;
    /**
     * Counts spawns so far and indexes specialSlots.
     */
    private short spawnCounter;
    private byte[] noteCounts;
    // per lane and note: [0] image offset, [1] kind, [2] y position, [3] time since hit (0 = not hit)
    private short[][][] notes;
    private boolean[] laneHit;
    /**
     * A positive value counts down after a special hit, 0 marks a plain press or miss, and -1
     * marks a countdown that ended.
     */
    private short[] laneHoldTimers;
    /**
     * One flag per spawn slot; a true slot spawns the special kind.
     */
    private boolean[] specialSlots;
    /**
     * Allocated only on level 0; flags lanes whose special note is inside the hit window so paint
     * can show a hint.
     */
    private boolean[] laneWarning;

    public static int[] bestScores = new int[MAX_LEVEL];
    /**
     * Time in ms for a note to fall the full track, set in startLevel.
     */
    private int noteTravel;
    private int spawnInterval;

    public NoteGame() {
        Renderer.loadTextLines(new int[] { 91 });
        Renderer.labelText = GameCanvas.getShapeString(63);
    }

    public final void update(long dt) {
        switch (state) {
            case STATE_INIT:
                Game.startQuote(29);
                ImageCache.refreshImage(IMG_BG);
                ImageCache.refreshImage(IMG_FRONT);
                ImageCache.refreshImage(IMG_MID);
                ImageCache.refreshImage(IMG_BACK);
                ImageCache.refreshImage(IMG_NOTE1);
                ImageCache.refreshImage(IMG_NOTE2);
                ImageCache.refreshImage(IMG_HIT);
                ImageCache.refreshImage(IMG_FLASH);
                // Loads 20 note images so that any type from 0 to 19 picked at spawn has one.
                for (byte i = 0; i < 20; i++) {
                    ImageCache.refreshImage(IMG_NOTE3 + i);
                }
                Renderer.loadTimerFonts();
                // Reads must follow the resource layout: four single bytes, three byte arrays of
                // 15, then three short arrays of 15.
                Game.openResource("/fastracks.ld");
                noteOffsetA = Game.readByte();
                noteOffsetB = Game.readByte();
                stageOneLimit = Game.readByte();
                stageTwoLimit = Game.readByte();
                Game.readBytes(levelParams[0]);
                Game.readBytes(levelParams[1]);
                Game.readBytes(levelParams[2]);
                Game.readShorts(levelCounts[0]);
                Game.readShorts(levelCounts[1]);
                Game.readShorts(levelScores);
                Game.closeResource();
                Game.updateQuote();
                Game.startFace();
                GameCanvas.playSound(32780);
                GameCanvas.playSound(32781);
                GameCanvas.playSound(32782);
                GameCanvas.playSound(16399);
                GameCanvas.playSound(16400);
                GameCanvas.playSound(16403);
                // On the first run an intro sequence plays first; STATE_TUTORIAL then starts level
                // 0.
                if (firstRun) {
                    Game.startGameWith(107, 331, 332);
                    Game.buildAnswers(false, false, true);
                    state = STATE_TUTORIAL;
                    break;
                }
                Game.startLevelChoice((byte) (levelsUnlocked + 1));
                state = STATE_LEVEL_SELECT;
                break;

            case STATE_TUTORIAL:
                if (Game.updateFrame(dt)) {
                    Game.endSession();
                    startLevel((byte) 0);
                }
                break;

            case STATE_LEVEL_SELECT:
                Game.tickDelegate(dt);
                break;

            case STATE_PRE_PLAY:
                startLevel((byte) 0);
                break;

            case STATE_PLAYING:
                if (timeLeft <= 0) {
                    timeLeft = 0;
                    // Below the level threshold the failure display starts; otherwise the pass
                    // path runs.
                    if (score < (int) levelScores[levelIndex]) {
                        Game.showFailedPage(levelScores[levelIndex]);
                        state = STATE_RESULT_DELAY;
                        GameCanvas.queueSound(32782, 1);
                    } else {
                        if (firstRun) {
                            firstRun = false;
                            Game.saveGame(false, false);
                        }
                        // The bonus run adds noteOffsetB and holds STATE_BONUS for BONUS_TIME ms
                        // before finishLevel.
                        if (bonusActive) {
                            setScore(score + noteOffsetB);
                            timeLeft = BONUS_TIME;
                            state = STATE_BONUS;
                            GameCanvas.queueSound(32781, 1);
                        } else {
                            finishLevel();
                            GameCanvas.queueSound(32780, 1);
                        }
                    }
                } else {
                    long elapsed = dt;
                    // Spawns only while enough time is left for a new note to travel the whole
                    // track. Adding spawnInterval to the cooldown, rather than setting it, keeps
                    // any overshoot from this frame.
                    if (spawnCooldown <= elapsed && timeLeft > noteTravel) {
                        switch (laneCount) {
                            case 2:
                                // With one lane nothing is picked, so spawnLane stays at the 0 set
                                // in startLevel.
                                spawnLane = (byte) ((GameCanvas.random.nextInt() & 0x7fffffff) % 2);
                                break;
                            case 3:
                                // pick one of the other two lanes
                                spawnLane = (byte) ((spawnLane + 1
                                        + (GameCanvas.random.nextInt() & 0x7fffffff) % (laneCount - 1)) % laneCount);
                                break;
                        }
                        // The type picks one of the 20 note images loaded in the init state.
                        short type = (short) ((GameCanvas.random.nextInt() & 0x7fffffff) % 20);
                        // Marked slots spawn the special kind; the rest spawn kind 0 or 1 at
                        // random.
                        byte unit = (byte) (specialSlots[spawnCounter++] ? SPECIAL_KIND
                                : (GameCanvas.random.nextInt() & 0x7fffffff) % 2);
                        // Starts 24 pixels above the top of the track with time-since-hit 0.
                        addNote(spawnLane, type, unit, (short) -24, (short) 0);
                        int cadence = spawnInterval;
                        spawnCooldown += cadence - elapsed;
                    } else {
                        spawnCooldown = (int) (spawnCooldown - elapsed);
                    }

                    long elapsed2 = dt;
                    // The scaling by 100 cancels out in integer division, leaving scrollSpeed * dt
                    // / 65; for example speed 4 at dt 65 moves 4 pixels.
                    scrollStep = (int) (((scrollSpeed * elapsed2) * 100L / 65L) / 100L);
                    for (byte i = 0; i < laneCount; i++) {
                        // On level 0 the warnings are recomputed from scratch each frame.
                        if (levelIndex == MISS) {
                            laneWarning[i] = false;
                        }
                        for (byte j = 0; j < (int) noteCounts[i]; j++) {
                            // Only notes that have not been hit keep falling.
                            if (notes[i][j][3] == 0) {
                                notes[i][j][2] += scrollStep;
                                if (notes[i][j][2] > 295) {
                                    // Losing a special note off the bottom cancels the bonus.
                                    if (bonusActive && notes[i][j][1] == SPECIAL_KIND) {
                                        bonusActive = false;
                                    }
                                    removeNote(i, j);
                                    // removeNote shifts the next note into slot j, so j is stepped
                                    // back to visit it.
                                    j--;
                                } else if (levelIndex == MISS && notes[i][j][1] == SPECIAL_KIND && HIT_Y >= notes[i][j][2]
                                        && HIT_Y - notes[i][j][2] < scrollStep * hitTolerance) {
                                    laneWarning[i] = true;
                                }
                            } else if (notes[i][j][3] >= 500) {
                                removeNote(i, j);
                                j--;
                            } else {
                                // While a hit note animates, its lane stays lit.
                                laneHit[i] = true;
                                short[] row = notes[i][j];
                                row[3] += elapsed2;
                                if (laneHoldTimers[i] > 0) {
                                    short[] holds = laneHoldTimers;
                                    holds[i] -= elapsed2;
                                    // A countdown that lands exactly on 0 is moved to -1 so paint
                                    // does not treat the expired timer as a plain press.
                                    if (laneHoldTimers[i] == 0) {
                                        laneHoldTimers[i]--;
                                    }
                                }
                            }
                        }
                    }
                    timeLeft -= dt;
                }
                break;

            case STATE_RESULT_MENU:
                Game.updatePause(dt);
                break;

            case STATE_BONUS:
                timeLeft -= dt;
                if (timeLeft <= 0) {
                    finishLevel();
                }
                break;

            case STATE_PAUSE_MENU:
                Game.tickAlias(dt);
                break;

            case STATE_COUNTDOWN:
                if (Game.tickFace(dt)) {
                    state = STATE_PLAYING;
                }
                break;

            case STATE_RESULT_DELAY:
                // Leaves the result display for the paused menu once updatePause returns false.
                if (!Game.updatePause(dt)) {
                    state = STATE_RESULT_MENU;
                }
                break;
        }
    }

    public final void paint(Graphics g) {
        Renderer.drawTextLines(g);
        switch (state) {
            case STATE_INIT:
                break;

            case STATE_TUTORIAL:
                Game.drawAnswers(g);
                break;

            case STATE_LEVEL_SELECT:
                Game.drawLevelChoice(g);
                break;

            case STATE_PRE_PLAY:
                break;

            case STATE_PLAYING:
            case STATE_BONUS:
            case STATE_RESULT_DELAY:
                for (byte i = 0; i < laneCount; i++) {
                    // Lanes that were not touched this frame get the flash overlay at the hit
                    // line.
                    if (!laneHit[i]) {
                        Renderer.drawImageRegion(g, ImageCache.getImage(IMG_FLASH),
                                160, 3, 76, 75, 0,
                                laneStartX + i * (LANE_WIDTH + laneGap) + 2, (int) HIT_Y, 20);
                    }
                }
                // Clips note drawing to the track area from y 55 down.
                Renderer.setClipRect(g, 0, 55, 240, 240);
                for (byte i = 0; i < laneCount; i++) {
                    for (byte j = 0; j < (int) noteCounts[i]; j++) {
                        // Hit notes are drawn with IMG_NOTE2, the others with IMG_NOTE1.
                        Renderer.drawCharacterIcon(g, IMG_NOTE3 + notes[i][j][0],
                                (byte) notes[i][j][1], notes[i][j][3] > 0 ? IMG_NOTE2 : IMG_NOTE1,
                                laneStartX + i * (LANE_WIDTH + laneGap) + 2, notes[i][j][2], 20);
                    }
                }
                Renderer.resetClip(g);

                // Maps a lane to a LABEL_REGION row: one lane uses row 1, two lanes use rows 0 and
                // 2, three lanes use their own index.
                byte j = 0;
                for (byte i = 0; i < laneCount; i++) {
                    switch (laneCount) {
                        case 1:
                            j = 1;
                            break;
                        case 2:
                            j = (byte) (i == 0 ? 0 : 2);
                            break;
                        default:
                            j = i;
                            break;
                    }
                    // A lit lane with hold timer 0 (a plain press or a miss) draws from a source x
                    // shifted by 80.
                    int color = (laneHit[i] && laneHoldTimers[i] == 0) ? 80 : 0;
                    Renderer.drawImageRegion(g, ImageCache.getImage(IMG_FLASH),
                            color, MISS, 80, 80, 0,
                            laneStartX + i * (LANE_WIDTH + laneGap), (int) LANE_Y, 20);
                    int labelRow = (laneHit[i] && laneHoldTimers[i] == 0) ? MISS : LABEL_HEIGHT;
                    Renderer.drawImageRegion(g, ImageCache.getImage(IMG_LABEL),
                            LABEL_REGION[j][MISS], labelRow, LABEL_REGION[j][1], LABEL_HEIGHT, 0,
                            laneStartX + i * (LANE_WIDTH + laneGap) + 41, (int) HIT_Y + 66, 17);
                    // Clearing here makes the lit look last one frame unless update or onKey sets
                    // it again.
                    laneHit[i] = false;
                }

                for (byte i = 0; i < laneCount; i++) {
                    // Blinks every 65 ms: a timer of 500 gives 500 / 65 = 7, odd, so the flash is
                    // drawn, while 450 gives 6 and it is hidden.
                    if (laneHoldTimers[i] > 0 && (laneHoldTimers[i] / (short) FRAME_TIME) % 2 == 1) {
                        Renderer.drawImageRegion(g, ImageCache.getImage(IMG_FLASH),
                                236, 0, 88, 88, 0,
                                laneStartX + i * (LANE_WIDTH + laneGap) - 4, (int) HIT_Y - 7, 20);
                    }
                    if (levelIndex == MISS && laneWarning[i]) {
                        Renderer.drawTag(g, j + 1, laneStartX + i * (LANE_WIDTH + laneGap), LANE_Y, 20, true);
                    }
                }

                Renderer.drawHeader(g);
                Renderer.drawLevelSummary(g);
                if (state == STATE_BONUS) {
                    Renderer.drawMedals(g, (byte) -1, (byte) -1);
                    Renderer.drawTitleBox(g, 39, 120, 108, 17);
                } else if (state == STATE_RESULT_DELAY) {
                    Game.drawProgress(g);
                } else {
                    Renderer.drawMedals(g, (byte) -1, (byte) 2);
                    // Passes the time left and the full level time in ms.
                    Renderer.drawTimer(g, timeLeft, levelParams[2][levelIndex] * 1000);
                }
                break;

            case STATE_RESULT_MENU:
                Game.drawProgress(g);
                Renderer.drawHeader(g);
                Renderer.drawLevelSummary(g);
                break;

            case STATE_PAUSE_MENU:
                Game.drawSelection(g);
                break;

            case STATE_COUNTDOWN:
                Game.drawFace(g);
                Renderer.drawHeader(g);
                Renderer.drawLevelSummary(g);
                break;

            default:
                break;
        }
    }

    public final void onKey(int key) {
        switch (state) {
            case STATE_INIT:
                break;

            case STATE_TUTORIAL:
                Game.handleCommand(key);
                break;

            case STATE_LEVEL_SELECT:
                if (Game.handleLevelChoiceKey(key)) {
                    // startLevel leaves the state at STATE_PLAYING; it is overwritten here so the
                    // face sequence runs first, and update returns to play when tickFace reports
                    // done.
                    startLevel(Game.getLevelIndex());
                    int resultId = 0;
                    Object payload = null;
                    state = STATE_COUNTDOWN;
                }
                break;

            case STATE_PRE_PLAY:
                break;

            case STATE_PLAYING:
                switch (key) {
                    // 1024 and 2048 open the selection overlay, 2, 4 and 8 choose a lane, and 8192
                    // calls startMain; other keys are ignored.
                    case 1024:
                        Game.setSelection(331, false);
                        int resultId = 0;
                        Object payload = null;
                        state = STATE_PAUSE_MENU;
                        return;

                    case 2048:
                        Game.setSelection(332, true);
                        resultId = 0;
                        payload = null;
                        state = STATE_PAUSE_MENU;
                        return;

                    case 2:
                        // Key 2 picks the left lane; it is ignored when only one lane exists.
                        switch (laneCount) {
                            case 1:
                                return;
                            case 2:
                            case 3:
                                selectedLane = 0;
                                break;
                            default:
                                break;
                        }
                        break;

                    case 4:
                        // Key 4 picks the single lane or the middle of three; it is ignored with
                        // two lanes.
                        switch (laneCount) {
                            case 1:
                                selectedLane = 0;
                                break;
                            case 2:
                                return;
                            case 3:
                                selectedLane = 1;
                                break;
                            default:
                                break;
                        }
                        break;

                    case 8:
                        // Key 8 picks the right lane; it is ignored with a single lane.
                        switch (laneCount) {
                            case 1:
                                return;
                            case 2:
                                selectedLane = 1;
                                break;
                            case 3:
                                selectedLane = 2;
                                break;
                            default:
                                break;
                        }
                        break;

                    case 8192:
                        Game.startMain(331, 332, Game.stage);
                        return;

                    default:
                        return;
                }

                // Takes the first unhit note inside the hit window, snaps it to y 164 and starts
                // its hit timer at 1.
                for (byte j = 0; j < (int) noteCounts[selectedLane]; j++) {
                    if (notes[selectedLane][j][3] == 0 && HIT_Y >= notes[selectedLane][j][2]
                            && HIT_Y - notes[selectedLane][j][2] < scrollStep * hitTolerance) {
                        laneHit[selectedLane] = true;
                        notes[selectedLane][j][2] = 164;
                        notes[selectedLane][j][3] = 1;
                        // A special-kind hit scores and starts the blink timer; any other note
                        // gives miss feedback and loses the bonus.
                        if (notes[selectedLane][j][1] == SPECIAL_KIND) {
                            if (levelIndex == MISS) {
                                laneWarning[selectedLane] = false;
                            }
                            laneHoldTimers[selectedLane] = HOLD_TIME;
                            setScore(score + noteOffsetA);
                            GameCanvas.queueSound(16400, 1);
                        } else {
                            laneHoldTimers[selectedLane] = MISS;
                            bonusActive = false;
                            GameCanvas.queueSound(16403, 1);
                        }
                        return;
                    }
                }
                // A press with no note in the window gives miss feedback without changing the
                // score.
                GameCanvas.queueSound(16403, 1);
                laneHit[selectedLane] = true;
                laneHoldTimers[selectedLane] = MISS;
                break;

            case STATE_RESULT_MENU:
                // Menu results: 1 plays the next level, 2 repeats this one, 3 leaves through
                // setStage, and 0 stays.
                switch (Game.handleCommandOther(key)) {
                    case 0:
                        break;

                    case 1:
                        Game.musicPlaying = false;
                        startLevel((byte) (levelIndex + 1));
                        break;

                    case 2:
                        Game.musicPlaying = false;
                        startLevel(levelIndex);
                        break;

                    case 3:
                        Game.musicPlaying = false;
                        Game.setStage(44);
                        break;
                }
                break;

            case STATE_BONUS:
                break;

            case STATE_PAUSE_MENU:
                Game.handleKeyAlias(key);
                // Only 8192 closes the overlay and resumes play.
                if (key == 8192) {
                    ImageCache.releaseMenuImages(true, true);
                    state = STATE_PLAYING;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Releases the images the init state refreshes, including the 20 note images.
     */
    public static void releaseAssets() {
        ImageCache.releaseImage(IMG_BG);
        ImageCache.releaseImage(IMG_FRONT);
        ImageCache.releaseImage(IMG_BACK);
        ImageCache.releaseImage(IMG_MID);
        ImageCache.releaseImage(IMG_NOTE1);
        ImageCache.releaseImage(IMG_NOTE2);
        ImageCache.releaseImage(IMG_HIT);
        ImageCache.releaseImage(IMG_FLASH);
        Renderer.clearTimerFontImages();
        for (byte i = 0; i < 20; i++) {
            ImageCache.releaseImage(IMG_NOTE3 + i);
        }
    }

    /**
     * Keeps the displayed score text in step with score, so scores are only changed through this
     * method.
     */
    private void setScore(int value) {
        score = value;
        Renderer.formatScore(value);
    }

    /**
     * Sets up a level and starts play. For example, speed 4 gives noteTravel 319 / 4 * 65 = 5135
     * ms, and 30 s with 20 slots gives spawnInterval (30000 - 5135) / 19 = 1308 ms. A speed of 0
     * or a slot count of 1 makes these divisions throw ArithmeticException.
     */
    private void startLevel(byte level) {
        byte s = (byte) (level + 1);
        levelIndex = level;
        Renderer.formatRecord(s);
        scrollSpeed = levelParams[0][levelIndex];
        hitTolerance = levelParams[1][levelIndex];
        timeLeft = levelParams[2][levelIndex] * (short) 1000;
        noteTravel = 319 / scrollSpeed * FRAME_TIME;
        spawnInterval = (timeLeft - noteTravel) / (levelCounts[0][levelIndex] - 1);
        timeLeft--;
        bonusActive = true;
        spawnLane = 0;
        spawnCooldown = 0;
        spawnCounter = 0;
        Renderer.thresholdValue = levelScores[levelIndex];
        setScore(0);

        // The lane count depends on which stage limits the level index falls below.
        if (levelIndex < stageOneLimit) {
            laneCount = 1;
        } else if (levelIndex < stageTwoLimit) {
            laneCount = 2;
        } else {
            laneCount = 3;
        }
        // One lane starts at x (240 - 80) / 2 = 80, three lanes start at 0, and two lanes sit at x
        // 0 and 160 with an 80-pixel gap.
        if (laneCount != 2) {
            laneStartX = (240 - laneCount * LANE_WIDTH) / 2;
            laneGap = 0;
        } else {
            laneStartX = 0;
            laneGap = LANE_WIDTH;
        }

        // Arrays are rebuilt for each level, so notes and timers never carry over.
        noteCounts = new byte[laneCount];
        laneHit = new boolean[laneCount];
        laneHoldTimers = new short[laneCount];
        notes = new short[laneCount][MAX_NOTES][NOTE_LEN];
        if (levelIndex == MISS) {
            laneWarning = new boolean[laneCount];
        } else {
            laneWarning = null;
        }
        specialSlots = new boolean[levelCounts[0][levelIndex]];
        // mark distinct random spawn slots that produce the special note kind
        for (short idx = 0; idx < (int) levelCounts[1][levelIndex]; idx++) {
            short pick = (short) ((GameCanvas.random.nextInt() & 0x7fffffff) % levelCounts[0][levelIndex]);
            while (specialSlots[pick]) {
                pick = (short) (++pick % (int) specialSlots.length);
            }
            specialSlots[pick] = true;
        }
        state = STATE_PLAYING;
    }

    /**
     * Appends at the end of the lane's list; the caller must keep the count below MAX_NOTES.
     */
    private void addNote(byte lane, short type, byte track, short dx, short dy) {
        notes[lane][noteCounts[lane]][0] = type;
        notes[lane][noteCounts[lane]][1] = track;
        notes[lane][noteCounts[lane]][2] = dx;
        notes[lane][noteCounts[lane]][3] = dy;
        noteCounts[lane]++;
    }

    /**
     * Shifts later notes down by copying values, so each slot keeps its own row array; the old
     * last row stays as it was, beyond the count.
     */
    private void removeNote(byte lane, byte index) {
        noteCounts[lane]--;
        for (; index < noteCounts[lane]; index++) {
            System.arraycopy(notes[lane][index + 1], 0, notes[lane][index], 0, NOTE_LEN);
        }
    }

    /**
     * A new best is saved, and the result screen varies with the new-best and last-level cases;
     * level 14 is last and has no next threshold to show.
     */
    private void finishLevel() {
        if (bestScores[levelIndex] < score) {
            bestScores[levelIndex] = score;
            Game.saveGame(false, false);
            if (levelIndex == 14) {
                Game.showNewBestLastPage(levelsUnlocked > levelIndex);
            } else {
                Game.showNewBestPage(levelIndex, levelScores[levelIndex + 1], levelsUnlocked > levelIndex);
            }
        } else {
            if (levelIndex == 14) {
                Game.showLastLevelPage();
            } else {
                Game.showPassedPage(levelIndex, levelScores[levelIndex + 1]);
            }
        }
        // Unlocks the next level the first time this one finishes.
        if (levelsUnlocked < levelIndex + 1) {
            levelsUnlocked = (byte) (levelIndex + 1);
            Game.saveGame(false, false);
        }
        state = STATE_RESULT_DELAY;
    }
}
