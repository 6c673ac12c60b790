/*
 * Runs a ten-round timed reaction test as a state machine that update, paint and keyPressed all
 * switch on. START resets the tallies, draws ten distinct image ids and loads resources, then
 * moves to TIPS on a first run or straight to OBSERVE_IMAGE. Each round then cycles OBSERVE_IMAGE,
 * SHOW_FACES and TEST, paced by the shared timer in tickTimer, and a TEST answer must match column
 * 3 of the current stepTable row. recordStep sorts correct answer times into four buckets, and
 * finishGame turns their averages into the static resultScore. releaseResources frees what START
 * loaded.
 */
import javax.microedition.lcdui.Graphics;

public final class ChallengeScreen {

    private static final int[][] fontMapping = {{0, 0, 6, 11},
            {6, 0, 8, 11},
            {14, 0, 8, 11},
            {22, 0, 8, 11},
            {30, 0, 8, 11},
            {38, 0, 8, 11},
            {46, 0, 8, 11},
            {54, 0, 8, 11},
            {62, 0, 8, 11}};
    /**
     * State codes shared by update, paint and keyPressed; TIPS is -1, so it sits outside the 0 to
     * 6 run of the others.
     */
    private int state = START;
    private static final int START = 0;
    private static final int TIPS = -1;
    private static final int OBSERVE_IMAGE = 1;
    private static final int SHOW_FACES = 2;
    private static final int TEST = 3;
    private static final int GAME_OVER = 4;
    private static final int LEAVE = 5;
    private static final int PAUSE = 6;

    /**
     * Each row drives one round. Columns 0 and 1 go to the two character panels, and column 2 (3
     * or 4) sets the image position in TEST. Column 3 (5 or 6) picks the rects region and the
     * correct key group. No row has 1 in both columns 0 and 1, so a round feeds at most one bucket
     * in recordStep, and rows with a 2 feed none.
     */
    private final byte[][] stepTable = {{1, 0, 4, 5}, {0, 2, 3, 5},
            {1, 0, 3, 5}, {2, 0, 4, 5},
            {0, 1, 4, 6}, {0, 2, 4, 6},
            {0, 1, 3, 6}, {2, 0, 3, 6},
            {1, 0, 4, 6}, {0, 2, 3, 6},
            {1, 0, 3, 6}, {2, 0, 4, 6},
            {0, 1, 4, 5}, {0, 2, 4, 5},
            {0, 1, 3, 5}, {2, 0, 3, 5}};
    /**
     * Index into stepTable, drawn as a non-negative random value modulo 16; the "- 1 + 1" leaves
     * the length unchanged.
     */
    private int currentRow = 0;

    private int roundIndex = 0;
    /**
     * Counts down from 10 once per scored round and is passed to Renderer.formatRecord for
     * display.
     */
    private byte remaining = 10;
    /**
     * One image id per round; SHOW_FACES draws itemIds[roundIndex], so roundIndex must stay below
     * 10.
     */
    private int[] itemIds = new int[10];
    /**
     * Countdown in milliseconds. Zero means the current state has not started its countdown, and
     * tickTimer reloads it on the next call.
     */
    private long timer = 0;
    /**
     * Static, so it outlives this screen. While true, rounds are practice and a timeout never ends
     * TEST.
     */
    public static boolean firstRun = true;
    private int attempts = 0;
    /**
     * Cleared by any wrong key, and only read and restored by the practice path.
     */
    private boolean answerOk = true;
    private int blinkCounter = 0;

    private byte shapeType = 0;
    private byte shapeKind = 0;
    private byte variant = 0, column = 0;
    /**
     * Player's answer for the round: 5 or 6 when correct, -1 when wrong, and 0 after a timeout,
     * which matches no bucket in recordStep.
     */
    private byte answerKind = 0;

    public static long resultScore = 0;
    private long computedScore = 0;
    /**
     * Four sums of reaction times with their counts (A to D); recordStep adds only correct
     * answers.
     */
    private long timeA = 0;
    private int countA = 0;
    private long timeB = 0;
    private int countB = 0;
    private long timeC = 0;
    private int countC = 0;
    private long timeD = 0;
    private int countD = 0;


    /**
     * Two regions of image 38 side by side, the second starting at x 70; column 3 of the row picks
     * one.
     */
    private final int[][] rects = {{0, 0, 70, 79},
            {70, 0, 70,
                    79}};


    /**
     * State to return to when PAUSE ends.
     */
    private int savedState = 0;


    public ChallengeScreen() {
        this.state = START;
    }

    public final void update(long delta) {
        switch (this.state) {
            case TIPS: {
                // TIPS only waits until Game.updateFrame reports that it is done.
                if (Game.updateFrame(delta)) {
                    this.state = OBSERVE_IMAGE;
                    return;
                } else
                    return;
            }
            case START: {
                GameCanvas.runFlags &= ~(1 << 2);
                // Masking off the sign bit keeps the modulo non-negative, giving a row from 0 to
                // 15.
                this.currentRow = (GameCanvas.random.nextInt() & 0x7fffffff) % (stepTable.length - 1 + 1);
                this.attempts = 0;

                this.remaining = 10;
                Renderer.formatRecord(this.remaining);
                this.roundIndex = 0;

                this.shapeType = 0;
                this.shapeKind = 0;
                this.variant = 0;
                this.column = 0;
                this.answerKind = 0;
                resultScore = 0;
                this.computedScore = 0;
                this.timeA = 0;
                this.countA = 0;
                this.timeB = 0;
                this.countB = 0;
                this.timeC = 0;
                this.countC = 0;
                this.timeD = 0;
                this.countD = 0;
                this.timer = 0;
                byte variant = 0;
                // Even indices draw from 135 to 144 and odd ones from 145 to 154. Only five
                // indices share each ten-value range, so the retry loop always finds a free id,
                // and ids in different ranges can never clash.
                for (int i = 0; i < this.itemIds.length; i++) {
                    int number = 0;
                    if (variant % 2 == 0) {
                        number = 135;
                    } else {
                        number = 145;
                    }

                    this.itemIds[i] = number
                            + ((GameCanvas.random.nextInt() & 0x7fffffff) % (10 - 0));

                    // draw again while the id is already taken by an earlier item
                    for (int j = 0; j < i; j++) {
                        if (this.itemIds[i] == this.itemIds[j]) {
                            this.itemIds[i] = number
                                    + ((GameCanvas.random.nextInt() & 0x7fffffff) % (10 - 0));

                            // Restarts the scan from index 0 after the loop increment, because the
                            // redrawn id may match any earlier item.
                            j = -1;
                        }
                    }

                    ImageCache.ensureImage(this.itemIds[i]);
                    variant++;
                }
                ImageCache.ensureImage(38);
                ImageCache.ensureImage(39);
                ImageCache.ensureImage(103);
                GameCanvas.loadPack(6);
                Renderer.loadRecordFonts();
                Renderer.loadTextLines(new int[]{195});
                // On a first run the tips screen is opened with texts 192 and 194 before any round
                // starts.
                if (firstRun) {
                    Game.startGame(192,
                            194);
                    this.state = TIPS;
                } else
                    this.state = OBSERVE_IMAGE;
                GameCanvas.runFlags |= (1 << 2);
                return;
            }
            case OBSERVE_IMAGE: {
                // The first call only loads 500 ms and later calls subtract delta. Zeroing on
                // expiry lets the next state load its own duration.
                tickTimer(delta);
                if (this.timer <= 0) {
                    this.timer = 0;
                    this.state = SHOW_FACES;
                }
                return;
            }
            case SHOW_FACES: {
                tickTimer(delta);
                if (this.timer <= 0) {
                    this.timer = 0;
                    this.state = TEST;
                }
                return;
            }
            case TEST: {
                tickTimer(delta);
                // In practice the 5000 ms limit only runs down; the round ends only on a key
                // press.
                if (!firstRun) {
                    if (this.timer <= 0) {
                        this.answerKind = 0;
                        // Rounds 0 to 8 move on to the next round. Round 9 is the last, and
                        // finishGame records it itself. On a timeout the row is not redrawn,
                        // unlike the key path.
                        if (this.roundIndex < 9) {
                            recordStep();
                            this.roundIndex++;
                            this.remaining--;
                            Renderer.formatRecord(this.remaining);
                            this.timer = 0;
                            this.state = OBSERVE_IMAGE;
                        } else {
                            finishGame();
                            Game.resetState();
                            this.state = GAME_OVER;
                        }
                        return;
                    }
                }
                return;
            }
            case LEAVE: {
                // LEAVE is entered from GAME_OVER by key 4096 and hands control to stage 8.
                Game.setStage(8);
                break;
            }
            case GAME_OVER: {
                Game.tick(delta);
                return;
            }
            case PAUSE: {
                Game.tickAlias(delta);
                return;
            }
        }
    }

    public final void paint(Graphics g) {
        // Medals are drawn behind every in-round state and GAME_OVER, with different arguments for
        // GAME_OVER.
        if (this.state != START && this.state != TIPS && this.state != LEAVE
                && this.state != PAUSE)
            if (this.state != GAME_OVER) Renderer.drawMedals(g, (byte) -1, (byte) 2);
            else Renderer.drawMedals(g, (byte) 0, (byte) -1);
        switch (this.state) {
            case TIPS: {
                Game.drawAnswers(g);
                break;
            }
            case START: {
                return;
            }
            case OBSERVE_IMAGE: {
                if (!firstRun) Renderer.drawRecord(g);
                // Centres image 39 on a 240 by 320 screen.
                Renderer.drawImageAt(ImageCache.getImage(39),
                        (240 - ImageCache.getImageWidth(39)) / 2,
                        (320 - ImageCache.getImageHeight(39)) / 2, Graphics.TOP | Graphics.LEFT, g);
                break;
            }
            case SHOW_FACES: {
                if (!firstRun) Renderer.drawRecord(g);
                // The two panels sit on either side of x 120: one is anchored right at 110 and the
                // other left at 130, both at y 160. They take columns 0 and 1 of the row.
                Renderer.drawCharacterPanel(g, this.itemIds[this.roundIndex],
                        this.stepTable[this.currentRow][0], 110,
                        160, Graphics.RIGHT | Graphics.VCENTER);
                Renderer.drawCharacterPanel(g, this.itemIds[this.roundIndex],
                        this.stepTable[this.currentRow][1], 130,
                        160, Graphics.LEFT | Graphics.VCENTER);

                break;
            }
            case TEST: {
                if (!firstRun) Renderer.drawRecord(g);
                // Column 2 equal to 4 gives 120 - (70 + 20) = 30, otherwise 140.
                final int Y1 = this.stepTable[this.currentRow][2] == 4 ? 120
                        - (this.rects[0][2] + 20)
                        : 140;
                // Column 3 equal to 5 selects rects[0], otherwise rects[1].
                final int Y2 = this.stepTable[this.currentRow][3] == 5 ? 0 : 1;
                Renderer.drawImageRegion(g, ImageCache.getImage(38),
                        this.rects[Y2][0], this.rects[Y2][1], this.rects[Y2][2], this.rects[Y2][3],
                        0, Y1, 160,
                        Graphics.LEFT | Graphics.VCENTER);
                if (firstRun) {
                    this.blinkCounter++;
                    // The tag shows when the counter modulo 10 is 6 to 9, so it is on four frames
                    // out of ten.
                    if ((this.blinkCounter % 10) > 5) {
                        final int Y = (this.stepTable[this.currentRow][2] == 4)
                                ? 120 - (this.rects[0][2] + 20)
                                : 140;
                        if (this.stepTable[this.currentRow][3] == 5) {
                            // (320 - 79) >> 1 = 120, so the tag goes at 94. The other branch uses
                            // (320 + 79) >> 1 = 199.
                            int x = (320 - this.rects[0][3]) >> 1;
                            Renderer.drawTag(g, 2, Y, (x - 26), 20, true);
                        } else {
                            int x = (320 + this.rects[1][3]) >> 1;
                            Renderer.drawTag(g, 8, Y, x, 20, true);
                        }
                    }
                }
                break;
            }
            case GAME_OVER: {
                Game.drawMeter(g, 193, (byte) 0);
                break;
            }
            case PAUSE: {
                Game.drawSelection(g);
                break;
            }
        }
        Renderer.drawTextLines(g);
    }

    /**
     * Key 8192 opens the main menu from every state except TIPS, GAME_OVER and PAUSE. The second
     * switch reads the state after the first switch has changed it, so a pause key is also checked
     * in a state just entered.
     */
    public final void keyPressed(int keyCodeIdx) {
        if (keyCodeIdx == 8192
                && this.state != TIPS && this.state != GAME_OVER
                && this.state != PAUSE)
            Game.startMain(192,
                    194,
                    Game.stage);
        switch (this.state) {
            case TIPS: {
                // Results 1 and 3 end practice and start the scored rounds. Result 2 repeats
                // practice, and result 4 leaves to stage 4.
                switch (Game.handleCommand(keyCodeIdx)) {
                    case 1:
                    case 3: {
                        firstRun = false;
                        this.roundIndex = 0;
                        this.state = OBSERVE_IMAGE;
                        break;
                    }
                    case 2: {
                        this.attempts = 0;
                        this.roundIndex = 0;
                        this.state = OBSERVE_IMAGE;
                        break;
                    }
                    case 4: {
                        Game.setStage(4);
                        break;
                    }
                }
                break;
            }
            case TEST: {
                boolean matched = false;
                switch (keyCodeIdx) {
                    // Keys 4 or 131072 answer 5, and keys 256 or 262144 answer 6. Any other key
                    // leaves matched false and changes nothing.
                    case 4:
                    case 131072: {
                        final byte keyCode = this.stepTable[this.currentRow][3];
                        if (keyCode == 5) {
                            this.answerKind = 5;
                            matched = true;
                        } else {
                            this.answerKind = (byte) -1;
                            this.answerOk = false;
                            matched = true;
                        }
                        break;
                    }
                    case 256:
                    case 262144: {
                        final byte keyCode = this.stepTable[this.currentRow][3];
                        if (keyCode == 6) {
                            this.answerKind = 6;
                            matched = true;
                        } else {
                            this.answerKind = (byte) -1;
                            this.answerOk = false;
                            matched = true;
                        }
                        break;
                    }
                }
                // A scored answer advances just like a timeout in update but draws a fresh row.
                // After round 9 computeBest runs a second time, on the same tallies.
                if (matched) {
                    if (!firstRun) {
                        if (this.roundIndex < 9) {
                            recordStep();
                            this.roundIndex++;
                            this.currentRow = (GameCanvas.random.nextInt() & 0x7fffffff)
                                    % (this.stepTable.length - 1 + 1);
                            this.timer = 0;
                            this.remaining--;
                            Renderer.formatRecord(this.remaining);
                            this.state = OBSERVE_IMAGE;
                        } else {
                            finishGame();
                            computeBest();
                            Game.resetState();
                            this.state = GAME_OVER;
                        }
                    } else {
                        // Zeroing the timer makes the next state start a fresh countdown.
                        this.timer = 0;
                        if (this.attempts < 2) {
                            this.attempts++;
                            this.roundIndex++;
                            this.currentRow = (GameCanvas.random.nextInt() & 0x7fffffff)
                                    % (this.stepTable.length - 1 + 1);

                            // A wrong practice answer returns to the tips with a failure result at
                            // once, while attempts keeps its count.
                            if (!this.answerOk) {
                                this.answerOk = true;
                                Game.enterResult(false);
                                this.state = TIPS;
                            } else {
                                this.state = OBSERVE_IMAGE;
                            }
                        } else {
                            // The third practice answer ends the block: attempts goes 0, 1, 2 and
                            // then resets, and the result reflects answerOk.
                            this.attempts = 0;
                            this.roundIndex = 0;
                            if (!this.answerOk) {
                                this.answerOk = true;
                                Game.enterResult(false);
                            } else {
                                this.answerOk = true;
                                Game.enterResult(true);
                            }
                            this.state = TIPS;
                        }
                    }
                }
                break;
            }
            case GAME_OVER: {
                if (keyCodeIdx == 4096) {
                    this.state = LEAVE;
                }
                break;
            }
        }
        switch (this.state) {
            case OBSERVE_IMAGE:
            case TEST:
            case SHOW_FACES: {
                switch (keyCodeIdx) {
                    case 1024: {
                        // Keys 1024 and 2048 open the pause selection with text 192 or 194, and
                        // remember the state to resume.
                        this.savedState = this.state;
                        Game.setSelection(192, false);
                        this.state = PAUSE;
                        return;
                    }
                    case 2048: {
                        this.savedState = this.state;
                        Game.setSelection(194, true);
                        this.state = PAUSE;
                        return;
                    }
                }
                return;
            }
            case PAUSE: {
                // Keys in PAUSE go to Game.handleKeyAlias, and 8192 also resumes. update does not
                // tick the timer in PAUSE, so the countdown resumes where it stopped.
                Game.handleKeyAlias(keyCodeIdx);
                if (keyCodeIdx == 8192) {
                    ImageCache.releaseMenuImages(true, true);
                    this.state = this.savedState;
                }
                break;
            }
        }
    }

    /**
     * Releases the pack and images that START loaded, and frees the fonts loaded by
     * Renderer.loadRecordFonts.
     */
    public final void releaseResources() {
        GameCanvas.unloadPack(6);
        ImageCache.releaseImage(38);
        ImageCache.releaseImage(39);
        ImageCache.releaseImage(103);
        this.releaseImages();
        releaseImages();
        Renderer.freeRecordFonts();
    }

    private void releaseImages() {
        for (int i = 0; i < this.itemIds.length; i++) {
            ImageCache.releaseImage(this.itemIds[i]);
        }
    }

    /**
     * Because zero means not started, the first frame of each state uses none of delta. Example:
     * TEST loads 5000, and then frames of 40 ms bring it to 4960, 4920 and so on.
     */
    private void tickTimer(long delta) {
        if (this.timer == 0) {
            switch (this.state) {
                case OBSERVE_IMAGE: {
                    this.timer = 500;
                    break;
                }
                case SHOW_FACES: {
                    this.timer = 500;
                    break;
                }
                case TEST: {
                    this.timer = 5000;
                    break;
                }
            }
        } else this.timer -= delta;
    }

    /**
     * Time since TEST began, counted from its 5000 ms start: a timer of 4200 gives 800 ms. It is
     * only meaningful during TEST.
     */
    private long elapsed() {
        return 5000 - this.timer;
    }

    /**
     * Copies the row into fields and adds elapsed() to a bucket only when answerKind equals column
     * 3. A has column 2 of 4 and column 0 of 1, and B has column 2 of 3 and column 0 of 1. C and D
     * use column 1 of 1 with column 2 of 3 and 4.
     */
    private void recordStep() {
        this.column = this.stepTable[this.currentRow][0];
        this.variant = this.stepTable[this.currentRow][1];
        this.shapeType = this.stepTable[this.currentRow][2];
        this.shapeKind = this.stepTable[this.currentRow][3];
        if (this.shapeType == 4 && this.shapeKind == 5 && this.column == 1
                && this.answerKind == 5) {
            this.timeA += elapsed();
            this.countA++;
        }

        if (this.shapeType == 4 && this.shapeKind == 6 && this.column == 1
                && this.answerKind == 6) {
            this.timeA += elapsed();
            this.countA++;
        }

        if (this.shapeType == 3 && this.shapeKind == 5 && this.column == 1
                && this.answerKind == 5) {
            this.timeB += elapsed();
            this.countB++;
        }

        if (this.shapeType == 3 && this.shapeKind == 6 && this.column == 1
                && this.answerKind == 6) {
            this.timeB += elapsed();
            this.countB++;
        }
        if (this.shapeType == 3 && this.shapeKind == 5 && this.variant == 1
                && this.answerKind == 5) {
            this.timeC += elapsed();
            this.countC++;
        }

        if (this.shapeType == 3 && this.shapeKind == 6 && this.variant == 1
                && this.answerKind == 6) {
            this.timeC += elapsed();
            this.countC++;
        }
        if (this.shapeType == 4 && this.shapeKind == 5 && this.variant == 1
                && this.answerKind == 5) {
            this.timeD += elapsed();
            this.countD++;
        }

        if (this.shapeType == 4 && this.shapeKind == 6 && this.variant == 1
                && this.answerKind == 6) {
            this.timeD += elapsed();
            this.countD++;
        }

    }

    /**
     * Records the last round, then sets any zero count to 1 so the divisions cannot fail. Example:
     * averages A 600, B 500, C 550 and D 600 give 100 - 50 = 50.
     */
    private void finishGame() {
        recordStep();
        if (this.countA == 0)
            this.countA = 1;
        if (this.countB == 0)
            this.countB = 1;
        if (this.countC == 0)
            this.countC = 1;
        if (this.countD == 0)
            this.countD = 1;

        this.computedScore = (this.timeA / this.countA) - this.timeB / this.countB
                + ((this.timeC / this.countC) - (this.timeD / this.countD));

        computeBest();

    }

    /**
     * Adds 40, so the example above scores 90. The score becomes 0 if any count is zero or any
     * bucket's average is over 1000 ms.
     */
    private void computeBest() {
        resultScore = this.computedScore + 40;
        if (this.countA == 0) {
            resultScore = 0;
            return;
        }
        if (this.countB == 0) {
            resultScore = 0;
            return;
        }
        if (this.countC == 0) {
            resultScore = 0;
            return;
        }
        if (this.countD == 0) {
            resultScore = 0;
            return;
        }
        // an average reaction time above one second voids the score
        if (this.timeA / this.countA > 1000) {
            resultScore = 0;
        }
        if (this.timeB / this.countB > 1000) {
            resultScore = 0;
        }

        if (this.timeC / this.countC > 1000) {
            resultScore = 0;
        }
        if (this.timeD / this.countD > 1000) {
            resultScore = 0;
        }
    }
}
