/*
 * Runs a memory melody game on a three-by-three grid of tiles: the game plays a growing random
 * melody, and the player repeats it with keys mapped to tiles, scoring for each correct note.
 * update drives a numeric state machine. State 0 loads resources, 2 chooses a level, 4 plays the
 * melody, 6 takes the player's notes, 8 awards a bonus, and 12 then 7 show results and the
 * next-step menu. paint draws whatever the current state needs, and onKey feeds key codes into the
 * same state. Playback and input share one note animation, and loadLevel must run before states 4
 * and 6 because it builds the tile images and the melody they index.
 */
import javax.microedition.lcdui.Graphics;

public final class MelodyGame {
    /**
     * Highest score for each level 0 to 14; raised at the end of a level and then saved through
     * Game.saveGame.
     */
    public static int[] bestScores = new int[15];

    /**
     * True until a level is first passed; while true, loading goes to the intro in state 1 instead
     * of the level choice.
     */
    public static boolean firstRun = true;

    /**
     * Points added once when a level is passed with no wrong note; read from the level resource in
     * state 0.
     */
    private static byte bonusGain = 0;
    /**
     * Time limit for each level in milliseconds, copied into levelTime by loadLevel.
     */
    private static int[] levelTimes = new int[15];

    /**
     * Number of levels opened so far; passing level n raises it to at least n + 1, and the level
     * choice offers this count plus one.
     */
    public static byte unlockedLevels = 0;

    /**
     * Row 0 holds each level's score target and row 1 its note hold time in milliseconds, which
     * becomes stepDuration; row 0 at index + 1 is the next level's target shown on result pages.
     */
    private static short[][] levelData = new short[2][15];

    /**
     * Points for each correctly repeated note.
     */
    private static byte scoreGain = 0;


    private int score = 0;

    /**
     * Level being played, 0 to 14; every read of levelData at levelIndex + 1 is guarded by
     * levelIndex < 14.
     */
    private int levelIndex = 0;
    /**
     * Position in the melody of the next note the player must press.
     */
    private int sequenceStep = 0;

    /**
     * Presses taken in the current input round; capped at sequenceLength and cleared on every
     * playback tick.
     */
    private int pressCount = 0;
    /**
     * How many notes of sequence are played and must be repeated; starts at 1 and grows by one for
     * each fully repeated round.
     */
    private int sequenceLength = 1;

    /**
     * Milliseconds since the current playback or input round began; during the first 2000 a label
     * is shown on levels 0 to 2.
     */
    private int stateTicks = 0;

    private int state = 0;


    /**
     * Tile of the last accepted press still waiting for its check, or -1; cleared when update
     * checks it and on each playback tick.
     */
    private static int pendingKey = -1;

    /**
     * State to return to when the overlay menu in state 11 is closed with key 8192.
     */
    private int savedState = 0;

    /**
     * Note animation frame: -1 idle, 0 to 3 pick a growing frame from noteRects, 4 is the held
     * full note; phaseDelta is its step each tick, 1, 0 or -1.
     */
    private int beatPhase = -1;
    private int phaseDelta = 0;

    /**
     * How long phase 4 is held, in milliseconds, measured by elapsedMs; replaced from levelData[1]
     * by loadLevel.
     */
    private long stepDuration = 300;
    private long elapsedMs = 0;
    /**
     * The level ends when timeInLevel, counted only during input, reaches levelTime.
     */
    private long levelTime = 0;
    private long timeInLevel = 0;

    /**
     * Tile 1 to 9 last pressed by the player, animated and checked in state 6.
     */
    private int currentTile = -1;

    /**
     * Melody position being played back in state 4.
     */
    private int stepIndex = 0;

    /**
     * Image ids drawn on tiles 1 to 9, stored at index tile - 1; chosen at random and distinct by
     * loadLevel.
     */
    private int[] tileImages = new int[9];


    /**
     * Melody of tile numbers 1 to 9, rebuilt by each loadLevel; a round uses only its first
     * sequenceLength entries.
     */
    private byte[] sequence;


    /**
     * Stays true until the player presses a wrong note in this level; a pass with it still true
     * goes through the bonus in state 8.
     */
    private boolean sequenceOk = true;

    /**
     * Source rectangles x, y, width, height in image 95 for the four growing note frames;
     * beatPhase 0 to 3 picks one, and phase 4 reuses the largest.
     */
    private final int[][] noteRects = {{0, 38, 7, 7}, {7, 32, 20, 19}, {27, 23, 36, 36}, {63, 0, 80, 80}};

    /**
     * Milliseconds and ticks since input began; on level 0 a hint appears after 3000 ms and blinks
     * on tickCounter.
     */
    private int phaseTicks = 0;
    private int tickCounter = 0;
    /**
     * Whether the note now animating differs from the expected one; makes the held note flash.
     */
    private boolean wrongPress = false;
    /**
     * Milliseconds spent in the bonus state; zero means the bonus has not yet been added.
     */
    private int bonusTimer = 0;
    /**
     * Limits the playback tone to one start per held note.
     */
    private boolean tonePlayed = false;
    /**
     * Tile of the press now animating, or -1; while it is not -1, further tile presses are
     * ignored.
     */
    private int pressedKey = -1;


    /**
     * Only sets the shared label text; resources and the level are loaded by the first update in
     * state 0.
     */
    public MelodyGame() {
        Renderer.labelText = GameCanvas.getShapeString(62);
 }

    /**
     * Advances the current state by delta milliseconds, then checks the level timer whenever the
     * state is playback or input.
     */
    public final void update(long delta) {
        switch (state) {
            // Loads images, sounds and the level table in a single tick, then picks the intro or
            // the level choice and loads the current level.
            case 0:
                Game.startFace();

                Game.startQuote(12);
                ImageCache.refreshImage(74);
                ImageCache.refreshImage(75);



                GameCanvas.playSound(32772);
                GameCanvas.playSound(32773);
                GameCanvas.playSound(32774);
                GameCanvas.playSound(32775);

                Game.updateQuote();
 
                GameCanvas.playSound(32776);
                GameCanvas.playSound(32777);
                GameCanvas.playSound(32778);
                GameCanvas.playSound(32779);     

                Game.updateQuote();
 

                Renderer.loadTextLines(new int[]{90});

                ImageCache.refreshImage(92);
                ImageCache.refreshImage(93);
                ImageCache.refreshImage(95);
                ImageCache.refreshImage(97);

                ImageCache.refreshImage(71);
                ImageCache.refreshImage(77);
                ImageCache.refreshImage(78);

                // Level table: score and bonus gains, per-level targets and step durations, level times
                Game.openResource("/melody.ld");
                scoreGain = Game.readByte();
                bonusGain = Game.readByte();
                Game.readShorts(levelData[0]);
                Game.readShorts(levelData[1]);
                Game.readInts(levelTimes);
                Game.closeResource();

                Game.updateQuote();
  
                GameCanvas.playSound(32780);

                GameCanvas.playSound(32781);
                GameCanvas.playSound(32782);
                GameCanvas.playSound(16399);
  
                // On the very first run the intro in state 1 comes before level 0; otherwise the
                // player picks from unlockedLevels + 1 levels.
                if (firstRun) {
                    Game.startGameWith(109, 328, 329);
                    Game.buildAnswers(true, false, false);
                    state = 1;
                    Renderer.formatRecord((byte) 1);
                } else {
                    Game.startLevelChoice((byte) (unlockedLevels + 1));
                    state = 2;
                }
                // Loads levelIndex, 0 on a fresh object, and shows level 0's target and the
                // current score.
                loadLevel(this.levelIndex);
                Renderer.thresholdValue = levelData[0][0];
                Renderer.formatScore(this.score);

                break;

            case 1:
                // When Game.updateFrame reports the intro done, the session ends and the face
                // screen in state 10 follows.
                if (Game.updateFrame(delta)) {
                    Game.endSession();
                    state = 4;
                    state = 10;
                }

                break;
            case 2:
                Game.tickDelegate(delta);
                break;

            case 4:
                // A playback tick drops any press count or pending key left from input.
                if (this.pressCount != 0) {
                    this.pressCount = 0;
                }

                if (pendingKey != -1) {
                    pendingKey = -1;
                }
                this.beatPhase += this.phaseDelta;
                this.stateTicks = (int) (this.stateTicks + delta);
                if (this.beatPhase > 3 && this.beatPhase < 0) {
                    this.phaseDelta = 0;
                }
                // At full size the note is held for stepDuration ms; the first held tick stops
                // other tones and starts this note's tone, and afterwards phaseDelta -1 shrinks it
                // back.
                if (this.beatPhase == 4) {
                    this.phaseDelta = 0;
                    if (this.elapsedMs < this.stepDuration) {
                        this.elapsedMs += delta;

                        if (!this.tonePlayed) {
                            stopAllTones();

                            // Sequence values 1 to 8 map in order to sound ids 32772 to 32779, the
                            // same mapping used when the player presses a tile; only these eight
                            // values match a case.
                            switch (this.sequence[this.stepIndex] - 1) {
                                case 0:
                                    GameCanvas.queueSound(32772, 1);
                                    break;

                                case 1:
                                    GameCanvas.queueSound(32773, 1);
                                    break;

                                case 2:
                                    GameCanvas.queueSound(32774, 1);
                                    break;

                                case 3:
                                    GameCanvas.queueSound(32775, 1);
                                    break;

                                case 4:
                                    GameCanvas.queueSound(32776, 1);
                                    break;

                                case 5:
                                    GameCanvas.queueSound(32777, 1);
                                    break;

                                case 6:
                                    GameCanvas.queueSound(32778, 1);
                                    break;

                                case 7:
                                    GameCanvas.queueSound(32779, 1);
                                    break;
                            }


                            this.tonePlayed = true;
                        }

                    } else {
                        this.phaseDelta = -1;
                        this.elapsedMs = 0L;

                        this.tonePlayed = false;
                    }

                }

                // A note has shrunk back to -1, so the next one starts; with sequenceLength 3,
                // notes play at stepIndex 0, 1 and 2, and reaching 3 switches to input.
                if (this.beatPhase == -1) {
                    this.phaseDelta = 1;

                    this.stepIndex++;

                    if (this.stepIndex == this.sequenceLength) {
                        state = 6;

                        this.phaseTicks = 0;
                        this.stateTicks = 0;
                    }
                }
                break;

            case 6:
                // Input: level time advances only here, and the player's note animates the same
                // way as in playback, checked once it returns to -1.
                this.stateTicks = (int) (this.stateTicks + delta);
                this.tickCounter++;

                this.timeInLevel += delta;

                this.phaseTicks = (int) (this.phaseTicks + delta);

                // beatPhase stays -1 until onKey starts a note, so nothing animates between
                // presses.
                if (this.beatPhase > -1) {
                    this.beatPhase += this.phaseDelta;
                    if (this.beatPhase == 4) {
                        this.phaseDelta = 0;
                        if (this.elapsedMs < this.stepDuration) {
                            this.elapsedMs += delta;

                        } else {
                            this.phaseDelta = -1;
                            this.elapsedMs = 0L;

                        }
                    }

                    if (this.beatPhase == -1) {
                        // A right note scores scoreGain; the last note of the round, where
                        // sequenceStep is sequenceLength - 1, returns to playback with one more
                        // note, so length 3 becomes 4 and is replayed from the start.
                        if (this.currentTile == this.sequence[this.sequenceStep]) {


                            if (this.sequenceStep == this.sequenceLength - 1) {
                                this.stateTicks = 0;
                                state = 4;
                                this.beatPhase = 0;
                                this.phaseDelta = 1;
                                this.stepIndex = 0;
                                this.sequenceLength++;
                                this.sequenceStep = 0;

                                this.score += scoreGain;
                                Renderer.formatScore(this.score);
                            } else {
                                this.sequenceStep++;

                                this.score += scoreGain;
                                Renderer.formatScore(this.score);
                            }
                        } else {
                            // A wrong note replays the same melody from the start at the same
                            // length and rules out the level bonus.
                            state = 4;
                            this.beatPhase = 0;
                            this.phaseDelta = 1;
                            this.stepIndex = 0;
                            this.sequenceStep = 0;
                            this.sequenceOk = false;
                            this.stateTicks = 0;


                        }
                        // Clears the press so onKey accepts the next one.
                        this.wrongPress = false;
                        this.pressedKey = -1;
                        pendingKey = -1;
                    }
                }

                break;


            case 7:
                Game.updatePause(delta);
                break;

            case 8:
                // Bonus: adds bonusGain on the first tick only, then after 2000 ms picks the
                // result page and saves a new best before moving to state 12.
                if (this.bonusTimer == 0) {
                    this.score += bonusGain;
                    Renderer.formatScore(this.score);
                }

                this.bonusTimer = (int) (this.bonusTimer + delta);

                if (this.bonusTimer > 2000) {
                    this.bonusTimer = 0;
                    state = 12;

                    // The page depends on whether GameMenuScreen.tryPlaceSlot fails, whether this
                    // is a new best while a later level is already open, or a plain pass; level 14
                    // gets its own pages because there is no next target.
                    if (this.levelIndex < 14 && !GameMenuScreen.tryPlaceSlot(this.levelIndex, GameMenuScreen.stageIndex7)) {
                        Game.showUnlockPage(this.levelIndex, levelData[0][this.levelIndex + 1]);
                    } else if ((bestScores[this.levelIndex] < this.score) && (unlockedLevels - 1 > this.levelIndex)) {
                        if (this.levelIndex < 14) {
                            Game.showNewBestPage(this.levelIndex, levelData[0][this.levelIndex + 1], unlockedLevels > this.levelIndex);
                        } else {
                            Game.showNewBestLastPage(unlockedLevels > this.levelIndex);
                        }
                    } else if (this.levelIndex < 14) {
                        Game.showPassedPage(this.levelIndex, levelData[0][this.levelIndex + 1]);
                    } else {
                        Game.showLastLevelPage();
                    }

                    if (bestScores[this.levelIndex] < this.score) {
                        bestScores[this.levelIndex] = this.score;
                        Game.saveGame(false, false);
                    }

                    GameCanvas.queueSound(32780, 1);
                }

                break;

            case 10:
                // When Game.tickFace reports done, playback of the loaded level begins.
                if (Game.tickFace(delta))
                {
                    state = 4;
                }
                
                break;

            case 11:
                Game.tickAlias(delta);
                break;

            case 12:
                // Once Game.updatePause returns false, the post-level menu in state 7 takes over.
                if (!Game.updatePause(delta)) {
                    state = 7;
                }
                break;
        }

        // Runs after the switch, so input time added this tick is checked on the same tick.
        if (((this.state == 4) || (this.state == 6)) && (this.timeInLevel >= this.levelTime)) {

            state = 12;

            this.timeInLevel = 0L;

            this.beatPhase = 0;

            this.phaseDelta = 0;

            // Passing means a score at least the level's target in levelData[0]; a target of 30
            // with scoreGain 2 needs 15 correct notes.
            if (((this.score >= this.levelData[0][this.levelIndex]) ? 1 : 0) != 0) {
                // The first pass clears firstRun and saves, so later loads go straight to the
                // level choice.
                if (firstRun) {
                    firstRun = false;
                    Game.saveGame(false, false);
                }

                // A pass with no wrong note goes through the bonus state, which chooses its own
                // result page; otherwise the page is chosen here directly.
                if (this.sequenceOk) {
                    state = 8;
                    GameCanvas.queueSound(32781, 1);

                } else {
                    GameCanvas.queueSound(32780, 1);
                }

                if (this.levelIndex < 14) {
                    if (!this.sequenceOk) {
                        if (!GameMenuScreen.tryPlaceSlot(this.levelIndex, GameMenuScreen.stageIndex7)) {
                            Game.showUnlockPage(this.levelIndex, this.levelData[0][this.levelIndex + 1]);
                        } else if ((bestScores[this.levelIndex] < this.score) && (unlockedLevels - 1 > this.levelIndex)) {
                            Game.showNewBestPage(this.levelIndex, this.levelData[0][this.levelIndex + 1], unlockedLevels > this.levelIndex);
                        } else {
                            Game.showPassedPage(this.levelIndex, this.levelData[0][this.levelIndex + 1]);
                        }
                    }
                } else if (!this.sequenceOk && bestScores[this.levelIndex] < this.score) {
                    Game.showNewBestLastPage(unlockedLevels > this.levelIndex);
                } else if (!this.sequenceOk) {
                    Game.showLastLevelPage();
                }

                // Opens the next level: after passing level 4, unlockedLevels becomes at least 5.
                if (this.levelIndex + 1 > unlockedLevels) {
                    unlockedLevels = (byte) (this.levelIndex + 1);
                    Game.saveGame(false, false);
                }
            } else {
                // On failure the page shows the target that was missed.
                Game.showFailedPage(this.levelData[0][this.levelIndex]);

                GameCanvas.queueSound(32782, 1);
            }

            // The best score is kept whether or not the level was passed.
            if (bestScores[this.levelIndex] < this.score) {
                bestScores[this.levelIndex] = this.score;
                Game.saveGame(false, false);
            }
        }
    }


    /**
     * Draws the text lines in every state after loading, then the current state's view, then the
     * timer, summary and header for states past the level choice.
     */
    public final void paint(Graphics g) {
        if (this.state != 0) {
            Renderer.drawTextLines(g);
        }

        switch (this.state) {
            case 1:

                Game.drawAnswers(g);
                break;

            case 2:

                Game.drawLevelChoice(g);
                break;

            case 4:
                // Draws 60 thin bars, at y from 53 to 289 in steps of 4, behind the playback
                // notes.
                g.setColor(5591387);
                for (short y = 53; y < 292; y = (short) (y + 4)) {
                    g.drawRect(2, y, 235, 2);
                }

                // During the first 2000 ms of a round on levels 0 to 2 a label is drawn, label 82
                // in playback and 330 in input.
                if (this.stateTicks < 2000) {
                    if (this.levelIndex < 3) {
                        Renderer.setSlotState(0, 0);
                        Renderer.drawLabel(g, 82, 120, 53, 17);
                    }
                }

                // Tile centres come from tile number t as x = (t - 1) % 3 * 80 + 40 and y = (t -
                // 1) / 3 * 79 + 95, so tile 5 is at 120, 174 and tile 9 at 200, 253.
                if (this.beatPhase >= 0) {
                    if (this.beatPhase < 4) {
                        Renderer.drawImageRegion(g, ImageCache.getImage(95), this.noteRects[this.beatPhase][0], this.noteRects[this.beatPhase][1], this.noteRects[this.beatPhase][2], this.noteRects[this.beatPhase][3], 0, (this.sequence[this.stepIndex] - 1) % 3 * 80 + 40, (this.sequence[this.stepIndex] - 1) / 3 * 79 + 55 + 40, 3);
                    } else {
                        // At phase 4 the full note is drawn, with the tile's character icon over
                        // it.
                        Renderer.drawImageRegion(g, ImageCache.getImage(95), this.noteRects[3][0], this.noteRects[3][1], this.noteRects[3][2], this.noteRects[3][3], 0, (this.sequence[this.stepIndex] - 1) % 3 * 80 + 40, (this.sequence[this.stepIndex] - 1) / 3 * 79 + 55 + 40, 3);

                        Renderer.drawCharacterIcon(g, this.tileImages[this.sequence[this.stepIndex] - 1], (byte) 2, (byte) 69, (this.sequence[this.stepIndex] - 1) % 3 * 80 + 40, (this.sequence[this.stepIndex] - 1) / 3 * 79 + 55 + 40, 3);
                    }
                }

                // The eight calls below build a frame from image 93: a corner piece at each corner
                // and a tiled strip along each edge.
                Renderer.drawImageRegion(g, ImageCache.getImage(93), 0, 0, 16, 17, 0, 0, 50, 20);

                Renderer.tileImageX(g, ImageCache.getImage(93), 0, 18, 43, 3, 16, 50, 208, 20);

                Renderer.drawImageRegion(g, ImageCache.getImage(93), 17, 0, 16, 17, 0, 240, 50, 24);

                Renderer.tileImageY(g, ImageCache.getImage(93), 71, 0, 3, 25, 240, 67, 211, 24);

                Renderer.drawImageRegion(g, ImageCache.getImage(93), 34, 0, 16, 17, 0, 240, 295, 40);

                Renderer.tileImageX(g, ImageCache.getImage(93), 0, 22, 43, 3, 16, 295, 208, 36);

                Renderer.drawImageRegion(g, ImageCache.getImage(93), 51, 0, 16, 17, 0, 0, 295, 36);

                Renderer.tileImageY(g, ImageCache.getImage(93), 67, 0, 3, 25, 0, 67, 211, 20);

                Renderer.drawMedals(g, (byte) -1, (byte) 2);

                break;

            case 6:

                if (this.stateTicks < 2000) {
                    if (this.levelIndex < 3) {
                        Renderer.setSlotState(0, 0);
                        Renderer.drawLabel(g, 330, 120, 53, 17);
                    }
                }

                if (this.beatPhase >= 0) {
                    if (this.beatPhase < 4) {
                        Renderer.drawImageRegion(g, ImageCache.getImage(95), this.noteRects[this.beatPhase][0], this.noteRects[this.beatPhase][1], this.noteRects[this.beatPhase][2], this.noteRects[this.beatPhase][3], 0, (this.currentTile - 1) % 3 * 80 + 40, (this.currentTile - 1) / 3 * 79 + 55 + 40, 3);
                    } else {
                        // A wrong note flashes image 92 behind it during each odd 65 ms slice of
                        // the hold, for example while elapsedMs is 65 to 129.
                        if (this.wrongPress && this.elapsedMs / 65L % 2L == 1L) {
                            Renderer.drawImageAt(ImageCache.getImage(92), (this.currentTile - 1) % 3 * 80 + 40, (this.currentTile - 1) / 3 * 79 + 55 + 40, 3, g);
                        }

                        Renderer.drawCharacterIcon(g, this.tileImages[this.currentTile - 1], (byte) 2, (byte) 71, (this.currentTile - 1) % 3 * 80 + 40, (this.currentTile - 1) / 3 * 79 + 55 + 40, 3);
                    }

                }

                // On level 0, after 3000 ms of input, a tag marks the expected tile, shown for 5
                // ticks and hidden for the next 5.
                if ((this.levelIndex == 0) && (this.phaseTicks > 3000)) {
                    Renderer.drawTag(g, this.sequence[this.sequenceStep], (this.sequence[this.sequenceStep] - 1) % 3 * 80, (this.sequence[this.sequenceStep] - 1) / 3 * 79 + 55, 20, this.tickCounter % 10 < 5);
                }

                Renderer.drawMedals(g, (byte) -1, (byte) 2);

                break;

            case 7:
                Game.drawProgress(g);
                break;

            case 8:
                Renderer.drawTitleBox(g, 39, 120, 120, 3);

                Renderer.drawMedals(g, (byte) -1, (byte) -1);

                break;


            case 10:
                Game.drawFace(g);
                Renderer.drawHeader(g);
                Renderer.drawLevelSummary(g);
                break;

            case 11:
                Game.drawSelection(g);
                break;
        }


        // States 0, 1 and 2 draw their own screens; state 12 shows progress, while playback and
        // input show the remaining time when a limit is set.
        if ((this.state != 2) && (this.state != 0) && (this.state != 1)) {
            if (this.state == 12) {
                Game.drawProgress(g);
            } else if ((this.state != 7) && (this.state != 8)) {
                if (this.levelTime > 0L) {
                    Renderer.drawTimer(g, (int) (this.levelTime - this.timeInLevel), (int) this.levelTime);
                }
            }

            Renderer.drawLevelSummary(g);
            Renderer.drawHeader(g);
        }
    }

    /**
     * Handles one key code: 8192 leaves for the main menu, 1024 and 2048 open the overlay menu,
     * and 2 through 512 press tiles 1 to 9.
     */
    public final void onKey(int key) {
        switch (this.state) {
            case 0:
                break;

            case 1:
                Game.handleCommand(key);
                break;

            case 2:
                // A chosen level is loaded and its target shown before the face screen in state
                // 10.
                if (Game.handleLevelChoiceKey(key)) {
                    loadLevel(Game.getLevelIndex());
                    Renderer.thresholdValue = levelData[0][this.levelIndex];
                    state = 4;
                    state = 10;
                }

                break;

            case 4:
                // Stops any playing tone before handing control to the main menu.
                if (key == 8192) {
                    stopAllTones();

                    Game.startMain(328, 329, Game.stage);
                }
                switch (key) {
                    case 1024:
                        Game.setSelection(328, false);
                        // Remembers playback or input, so closing the overlay resumes it.
                        this.savedState = this.state;
                        state = 11;
                        break;

                    case 2048:
                        Game.setSelection(329, true);
                        this.savedState = this.state;
                        state = 11;
                        break;
                }
                break;

            case 6:
                if (key == 8192) {
                    stopAllTones();

                    Game.startMain(328, 329, Game.stage);
                    return;
                }

                switch (key) {
                    case 1024:
                        Game.setSelection(328, false);
                        this.savedState = this.state;
                        state = 11;
                        break;

                    case 2048:
                        Game.setSelection(329, true);
                        this.savedState = this.state;
                        state = 11;
                        break;

                    default:
                        // Ignores presses beyond the melody length, or while the previous press is
                        // still animating.
                        if ((this.pressCount >= this.sequenceLength) || (this.pressedKey != -1)) {
                            break;
                        }

                        if ((key != 8192) && (key != 4096)) {

                            this.elapsedMs = 0L;

                            // Each tile's key code doubles the one before: 2 is tile 1, 4 is tile
                            // 2, and so on up to 512 for tile 9.
                            switch (key) {
                                case 2:
                                    this.pressedKey = 1;
                                    break;

                                case 4:
                                    this.pressedKey = 2;
                                    break;

                                case 8:
                                    this.pressedKey = 3;
                                    break;

                                case 16:
                                    this.pressedKey = 4;
                                    break;

                                case 32:
                                    this.pressedKey = 5;
                                    break;

                                case 64:
                                    this.pressedKey = 6;
                                    break;

                                case 128:
                                    this.pressedKey = 7;
                                    break;

                                case 256:
                                    this.pressedKey = 8;
                                    break;

                                case 512:
                                    this.pressedKey = 9;
                                    break;

                                default:
                                    pendingKey = -1;
                                    this.pressedKey = -1;
                                    break;
                            }

                        }

                        // Returns without counting a press when the tile equals the pending one;
                        // this also covers an unmapped key, which leaves both values at -1.
                        if (pendingKey == this.pressedKey) {
                            return;
                        }

                        this.pressCount++;
                        if (this.pressedKey != -1) {
                            if (pendingKey == -1) {
                                // Compares the press with the expected note, or with the note
                                // after it when an earlier press is still pending and will use the
                                // current slot.
                                this.wrongPress = this.pressedKey != this.sequence[this.sequenceStep];
                            } else {
                                this.wrongPress = this.pressedKey != this.sequence[this.sequenceStep + 1];
                            }

                            // An earlier pending press is checked first: a right note advances
                            // sequenceStep by one, and a wrong one restarts playback of the whole
                            // melody.
                            if ((pendingKey != this.pressedKey) && (pendingKey != -1)) {
                                if (pendingKey == this.sequence[this.sequenceStep]) {
                                    this.sequenceStep++;

                                    this.score += scoreGain;
                                    Renderer.formatScore(this.score);
                                } else {
                                    this.sequenceOk = false;

                                    pendingKey = -1;
                                    this.stepIndex = 0;
                                    this.phaseDelta = 1;

                                    this.sequenceStep = 0;
                                    this.stateTicks = 0;


                                    state = 4;
                                }
                            }
                            // The new press becomes pending and starts its note at phase 0 with
                            // its tone; update checks it once the animation returns to -1.
                            pendingKey = this.pressedKey;

                            this.currentTile = this.pressedKey;

                            this.beatPhase = 0;

                            this.phaseDelta = 1;
                            stopAllTones();

                            switch (this.currentTile - 1) {
                                case 0:
                                    GameCanvas.queueSound(32772, 1);
                                    break;

                                case 1:
                                    GameCanvas.queueSound(32773, 1);
                                    break;

                                case 2:
                                    GameCanvas.queueSound(32774, 1);
                                    break;

                                case 3:
                                    GameCanvas.queueSound(32775, 1);
                                    break;

                                case 4:
                                    GameCanvas.queueSound(32776, 1);
                                    break;

                                case 5:
                                    GameCanvas.queueSound(32777, 1);
                                    break;

                                case 6:
                                    GameCanvas.queueSound(32778, 1);
                                    break;

                                case 7:
                                    GameCanvas.queueSound(32779, 1);
                                    break;
                            }

                        }
                        break;
                }
                break;

            case 7:
                // Post-level menu: 1 goes to the next level, wrapping from 14 to 0; 2 replays this
                // level; 3 leaves through Game.setStage. Both replays reset the score and reload,
                // which draws a new melody.
                switch (Game.handleCommandOther(key)) {
                    case 0:
                        break;

                    case 1:
                        if (this.levelIndex < 14) {
                            this.levelIndex++;
                            Renderer.formatRecord((byte) (this.levelIndex + 1));
                            this.state = 4;
                        } else {
                            this.levelIndex = 0;
                            Renderer.formatRecord((byte) (this.levelIndex + 1));
                            this.state = 4;
                        }
                        loadLevel(this.levelIndex);
                        this.pressedKey = -1;

                        this.score = 0;
                        Renderer.thresholdValue = levelData[0][this.levelIndex];
                        Renderer.formatScore(this.score);

                        break;

                    case 2:
                        this.state = 4;
                        Renderer.formatRecord((byte) (this.levelIndex + 1));

                        loadLevel(this.levelIndex);
                        this.pressedKey = -1;

                        this.score = 0;
                        Renderer.thresholdValue = levelData[0][this.levelIndex];
                        Renderer.formatScore(this.score);

                        break;

                    case 3:
                        Game.setStage(41);
                        break;
                }

                break;

            case 8:
                break;


            case 11:
                Game.handleKeyAlias(key);

                // Key 8192 closes the overlay, frees the menu images and resumes the saved state.
                if (key == 8192) {
                    ImageCache.releaseMenuImages(true, true);
                    state = savedState = this.savedState;
                }
                break;
        }
    }


    /**
     * Releases every image loaded in state 0 and the nine tile images chosen by the last
     * loadLevel.
     */
    public final void unloadSprites() {
        ImageCache.releaseImage(74);
        ImageCache.releaseImage(75);

        ImageCache.releaseImage(92);
        ImageCache.releaseImage(93);
        ImageCache.releaseImage(95);

        ImageCache.releaseImage(71);
        ImageCache.releaseImage(97);
        ImageCache.releaseImage(77);
        ImageCache.releaseImage(78);
        for (int i = 0; i < this.tileImages.length; i++) {
            ImageCache.releaseImage(this.tileImages[i]);
        }
    }


    /**
     * Resets the level's state and builds new random tiles and a new melody; the next playback
     * tick then grows a one-note melody from stepIndex 0.
     */
    private void loadLevel(int level) {
        this.sequenceOk = true;
        this.levelIndex = level;
        this.tonePlayed = false;
        int j = 0;
        int i;
        // Pick nine distinct tile images out of ids 115..134
        for (i = 0; i < 9; i++) {
            boolean unique = false;
            while (!unique) {
                // Masking with Integer.MAX_VALUE clears the sign bit, so the remainder is never
                // negative; an id already taken by an earlier tile is drawn again.
                this.tileImages[i] = (0 + (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 20 + 115);
                unique = true;


                for (j = 0; j < i; j++) {
                    if (this.tileImages[i] == this.tileImages[j]) {
                        unique = false;
                    }
                }
            }
            ImageCache.ensureImage(this.tileImages[i]);
        }


        // Random melody with no tile repeated twice in a row; the first three levels use tiles 4..9 only
        this.sequence = null;
        // Fifty entries bound the melody, so sequenceLength must stay within 50 because playback
        // and the checks index sequence with it.
        this.sequence = new byte[50];
        for (i = 0; i < 50; i++) {
            while (true) {
                if ((this.levelIndex == 0) || (this.levelIndex == 1) || (this.levelIndex == 2)) {
                    this.sequence[i] = (byte) (4 + (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 6);
                } else {

                    this.sequence[i] = (byte) (1 + (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 9);
                }

                // A note equal to the one before is drawn again, so after a 5 the next note keeps
                // being redrawn until it differs.
                if ((i <= 0) || (this.sequence[i] != this.sequence[i - 1])) {
                    break;
                }
            }
        }


        // Takes this level's hold time and limit; timeInLevel restarts at 0, so the timer shows
        // the full limit.
        this.stepDuration = this.levelData[1][this.levelIndex];
        this.levelTime = levelTimes[this.levelIndex];

        // Playback starts with a growing first note and a melody one note long.
        this.beatPhase = 0;

        this.phaseDelta = 1;

        this.stepIndex = 0;
        this.sequenceLength = 1;

        this.sequenceStep = 0;
        this.timeInLevel = 0L;
        this.wrongPress = false;
    }

    /**
     * Requests a stop for each of the eight tile tones; called before every new tone so only one
     * tile sounds at a time, and before leaving for the main menu.
     */
    private static void stopAllTones() {
        GameCanvas.requestSoundStop(32772);
        GameCanvas.requestSoundStop(32773);
        GameCanvas.requestSoundStop(32774);
        GameCanvas.requestSoundStop(32775);
        GameCanvas.requestSoundStop(32776);
        GameCanvas.requestSoundStop(32777);
        GameCanvas.requestSoundStop(32778);
        GameCanvas.requestSoundStop(32779);
    }
}
