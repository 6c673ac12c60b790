/*
 * Runs a timed reaction exercise: each round picks a random tile row, a random target row and a
 * random column, shows that tile, and waits for one of three keys, recording how long correct
 * answers took. A state field drives everything: update loads resources and sets up rounds, render
 * draws the current state, and keyPressed scores answers and moves between states. An optional
 * practice set of three steps runs first through Game's intro screens, and the scored pass of ten
 * rounds ends by averaging the times for rows 0 and 1 into the static resultScore. Per-cell press
 * timers are counted down by update and read by render.
 */
import javax.microedition.lcdui.Graphics;

public final class PatternGame {
    /**
     * Phase selector: 0 loads resources, -1 runs Game's intro frames, 1 sets up a round, 2 waits
     * for a key, 3 shows the result meter, 4 leaves to stage 11, and 5 is the selection overlay.
     */
    private int state;
    /**
     * Result of the scored pass: one third of the difference between the row 0 and row 1 average
     * times. It is static, so it outlives this instance and is read by SequenceGame.computeScore.
     */
    public static long resultScore = 0;
    private long averageDelta;
    /**
     * Running totals of correct-answer times, in milliseconds until the final round and then
     * divided down, plus answer counts, for rounds whose tile row was 0 (A) or 1 (B).
     */
    private long sumTimeA;
    private int countA;
    private long sumTimeB;
    private int countB;
    private int roundIndex;
    /**
     * Counter shown through Renderer.formatRecord; it starts at 10 and drops once per scored
     * round.
     */
    private byte lives;
    /**
     * Cleared by any wrong key during a practice step; it decides whether practice continues and
     * what Game.enterResult receives.
     */
    private boolean allCorrect;
    /**
     * rowIndex picks the tileSequences row, targetRow is the row whose key is expected, and
     * pressedRow is the row of the last answer key; all three stay -1 until first set.
     */
    private int rowIndex;
    private int targetRow;
    private int pressedRow;
    /**
     * Index into the chosen row, 0..11, since every row has twelve entries.
     */
    private int columnIndex;
    /**
     * 0 means not yet stamped; update stamps it on the first frame of state 2, so timing starts
     * when the tile first appears.
     */
    private long startTime;
    private final int[][] tileSequences;
    public static boolean practiceMode = true;
    /**
     * A practice set ends after stepsPerSet answers; stepCount is the number of steps already
     * passed in the current set.
     */
    private int stepsPerSet;
    private int stepCount;
    /**
     * Counts frames drawn in state 2 for the practice blink; it is reset on each practice answer.
     */
    private int tickCounter;
    /**
     * Highlight countdown, one per row. A press sets 200 and update subtracts each frame's delta,
     * so a cell keeps its pressed look until about 200 units of delta have passed.
     */
    private short[] cellTimers;
    public static int startState = 1;

    public PatternGame() {
        state = 0;
        roundIndex = 0;
        averageDelta = 0L;
        sumTimeA = 0L;
        countA = 0;
        sumTimeB = 0L;
        countB = 0;

        lives = (byte)10;
        allCorrect = true;
        rowIndex = -1;
        targetRow = -1;
        pressedRow = -1;
        columnIndex = 0;
        startTime = 0L;
        // Three rows of twelve image ids; rowIndex picks the row and columnIndex the entry drawn
        // in state 2.
        tileSequences = new int[][] {
            { 139, 140, 141, 142, 143, 144, 145, 146, 147, 148, 149, 150 },
            { 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174 },
            { 175, 176, 177, 178, 179, 180, 181, 182, 183, 184, 185, 186 }
        };
        stepsPerSet = 3;
        stepCount = 0;
        tickCounter = 0;
        cellTimers = new short[3];
        startState = 1;
    }

    /**
     * Advances the state machine by one frame; jj is the time since the previous frame, subtracted
     * from cellTimers and handed to Game's frame handlers.
     */
    public final void update(long jj)
    {
        switch(state)
        {
        case 0:
            // -5 is ~4, so this clears bit value 4 of GameCanvas.runFlags while resources load; the bit is
            // set again before returning.
            GameCanvas.runFlags &= -5;
            stepCount = 0;
            roundIndex = 0;
            rowIndex = -1;
            targetRow = -1;
            pressedRow = -1;
            startTime = 0L;
            lives = (byte)10;
            // Pushes the restored count so the display shows 10 before the first round.
            Renderer.formatRecord(lives);
            GameCanvas.resetFonts();
            ImageCache.ensureImage(41);
            GameCanvas.loadPack(5);
            GameCanvas.loadPack(4);
            GameCanvas.loadPack(3);
            GameCanvas.loadFont(1, -1);
            GameCanvas.loadFont(2, -1);
            GameCanvas.loadFont(2, 1);
            GameCanvas.loadFont(2, 0);
            Renderer.loadRecordFonts();
            Renderer.loadTextLines(new int[] {
                189
            });
            // In practice mode Game's intro runs first (state -1); otherwise rounds start at once.
            if(practiceMode)
            {
                Game.startGame(187, 191);
                state = -1;
            } else
            {
                state = 1;
            }
            GameCanvas.runFlags |= 4;
            return;

        case 1:
            // Masking off the sign bit makes nextInt non-negative before the modulo, giving 0..2.
            // For example, -7 becomes 2147483641, and % 3 gives 1.
            rowIndex = 0 + ((~(1 << 31)) & GameCanvas.random.nextInt()) % (2 - 0 + 1);
            // The target row is drawn independently, so it may or may not equal rowIndex.
            targetRow = 0 + ((~(1 << 31)) & GameCanvas.random.nextInt()) % (2 - 0 + 1);
            columnIndex = 0 + ((~(1 << 31)) & GameCanvas.random.nextInt()) % ((tileSequences[rowIndex].length - 1) - 0 + 1);
            // Clearing startTime lets state 2 stamp a fresh start on its first frame.
            startTime = 0L;
            state = 2;
            return;

        case 2:
            if(startTime == 0L)
            {
                startTime = System.currentTimeMillis();
            }
            for(byte byte0 = 0; byte0 < 3; byte0++)
            {
                // Counts each highlight down by the frame delta and clamps it at zero.
                cellTimers[byte0] -= (short)(int)jj;
                if(cellTimers[byte0] < 0)
                {
                    cellTimers[byte0] = 0;
                }
            }

            return;

        case -1:
            // Game.updateFrame returns true when its intro finishes; the first round is then set
            // up.
            if(Game.updateFrame(jj))
            {
                state = 1;
            }
            return;

        case 3:
            Game.tick(jj);
            return;

        case 5:
            Game.tickAlias(jj);
            return;

        case 4:
            Game.setStage(11);
            break;
        }
    }

    /**
     * Draws the current state; state 0 draws nothing at all, not even text lines.
     */
    public final void render(Graphics g)
    {
        // Medals appear in states 1 to 4, and the result state 3 uses different arguments.
        if(state != -1 && state != 0 && state != 5)
        {
            if(state != 3)
            {
                Renderer.drawMedals(g, (byte)-1, (byte)2);
            } else
            {
                Renderer.drawMedals(g, (byte)0, (byte)-1);
            }
        }
        switch(state)
        {
        default:
            break;

        case 5:
            Game.drawSelection(g);
            break;

        case 1:
            // Scored rounds show the record; practice shows its own header instead.
            if(!practiceMode)
            {
                Renderer.drawRecord(g);
            } else
            {
                drawHeader(g);
            }
            break;

        case 2:
            if(!practiceMode)
            {
                Renderer.drawRecord(g);
            } else
            {
                drawHeader(g);
            }
            // Slot shown for the target row: 0 -> -1, 1 -> 1, 2 -> 0
            switch(targetRow)
            {
            case 0:
                Renderer.selectFontVariant(2, -1, -2);
                break;

            case 1:
                Renderer.selectFontVariant(2, 1, -2);
                break;

            case 2:
                Renderer.selectFontVariant(2, 0, -2);
                break;

            default:
                break;
            }
            // Draws the chosen tile at (120, 120) with anchor 17, which is HCENTER|TOP.
            Renderer.drawLabel(g, tileSequences[rowIndex][columnIndex], 120, 120, 17);
            // The three key cells are drawn at x 51, 100 and 149, each 39 wide with gaps of 10, at
            // y 200.
            int i = 51;
            for(byte byte0 = 0; byte0 < 3; byte0++)
            {
                // Practice blinks the expected cell. On frames where tickCounter % 40 is 21..39
                // its timer is set to 1, which the next update clears, so it flashes in the
                // pressed look for about half of each 40-frame cycle.
                if(practiceMode && byte0 == targetRow)
                {
                    tickCounter++;
                    if(tickCounter % 40 > 20 && cellTimers[byte0] <= 0)
                    {
                        cellTimers[byte0] = 1;
                    }
                }
                // Source x picks this cell's column in image 41; source y 39 gives the pressed
                // look while its timer runs, and 0 the idle look.
                Renderer.drawImageRegion(g, ImageCache.getImage(41), byte0 * 39, cellTimers[byte0] <= 0 ? 0 : 39, 39, 39, 0, i, 200, 20);
                i += 49;
            }

            break;

        case 3:
            Game.drawMeter(g, 188, (byte)0);
            break;

        case -1:
            Game.drawAnswers(g);
            break;
        }
        if(state != 0)
        {
            Renderer.drawTextLines(g);
        }
    }

    /**
     * Selects slot 1, then draws header text 190 in a box at (3, 140) sized 233 by 52.
     */
    private static void drawHeader(Graphics g)
    {
        Renderer.selectFontVariant(1, -1, -2);
        Renderer.drawTextBox(g, 190, 3, 140, 233, 52, 0, 17);
    }

    /**
     * Handles one key code for the current state. In state 2, codes 2, 4 and 8 answer rows 0, 1
     * and 2, and codes 1024 and 2048 open the selection overlay.
     */
    public final void keyPressed(int i)
    {
        boolean flag = false;
        // Key 8192 calls Game.startMain in every state except the intro (-1), the result (3) and
        // the overlay (5), before the state switch runs.
        if(i == 8192 && state != -1 && state != 3 && state != 5)
        {
            Game.startMain(187, 191, Game.stage);
        }
        switch(state)
        {
        case -1:
            // Game.handleCommand's result picks the next step: 1 or 3 leave practice for the
            // scored rounds, 2 repeats practice from its first step, and 4 releases resources and
            // returns to stage 3.
            switch(Game.handleCommand(i))
            {
            case 1:
            case 3:
                practiceMode = false;
                state = 1;
                return;

            case 2:
                stepCount = 0;
                roundIndex = 0;
                state = 1;
                return;

            case 4:
                releaseResources();
                Game.setStage(3);
                return;
            }
            break;

        case 2:
            switch(i)
            {
            // Each answer key sets pressedRow for recordTiming, starts a highlight of 200 on its
            // cell, and clears allCorrect on a mismatch.
            case 4:
                flag = true;
                pressedRow = 1;
                cellTimers[1] = 200;
                if(targetRow != 1)
                {
                    allCorrect = false;
                }
                break;

            case 2:
                flag = true;
                pressedRow = 0;
                cellTimers[0] = 200;
                if(targetRow != 0)
                {
                    allCorrect = false;
                }
                break;

            case 8:
                flag = true;
                pressedRow = 2;
                cellTimers[2] = 200;
                if(targetRow != 2)
                {
                    allCorrect = false;
                }
                break;

            default:
                flag = false;
                break;
            }
            // Only the three answer keys advance the round; any other key leaves it waiting.
            if(flag)
            {
                if(!practiceMode)
                {
                    // Rounds 0..8 record their answer and loop back to state 1; the answer in
                    // round 9, the tenth, ends the scored pass.
                    if(roundIndex < 9)
                    {
                        recordTiming();
                        roundIndex++;
                        lives--;
                        Renderer.formatRecord(lives);
                        state = 1;
                    } else
                    {
                        recordTiming();
                        // The sums become truncated seconds before averaging, and averageDelta is
                        // row 0's average minus row 1's. The checks below set it to 0 when either
                        // count is 0 or either average is over two seconds.
                        sumTimeA /= 1000L;
                        sumTimeB /= 1000L;
                        if(countA != 0 && countB != 0)
                        {
                            // For example, sums of 6200 and 3900 ms over three answers each become
                            // 6 and 3, with averages 2 and 1, so averageDelta is 1.
                            averageDelta = sumTimeA / (long)countA - sumTimeB / (long)countB;
                        }
                        if(countA != 0 && sumTimeA / (long)countA > (long)2)
                        {
                            averageDelta = 0L;
                        }
                        if(countB != 0 && sumTimeB / (long)countB > (long)2)
                        {
                            averageDelta = 0L;
                        }
                        if(countA == 0)
                        {
                            averageDelta = 0L;
                        }
                        if(countB == 0)
                        {
                            averageDelta = 0L;
                        }
                        // One third of the delta, truncated: a delta of 1 gives 0, and a delta of
                        // 7 gives 2.
                        resultScore = averageDelta / (long)3;
                        Game.resetState();
                        // The result meter follows; its key 4096 moves to state 4, which leaves
                        // the stage.
                        state = 3;
                    }
                } else
                {
                    // In practice, each answer restarts the blink cycle.
                    tickCounter = 0;
                    // Steps 0 and 1 continue only if every answer so far was right. Any miss
                    // restarts the set and returns to the intro with enterResult(false).
                    if(stepCount < stepsPerSet - 1)
                    {
                        if(allCorrect)
                        {
                            stepCount++;
                            roundIndex++;
                            state = 1;
                        } else
                        {
                            stepCount = 0;
                            roundIndex = 0;
                            allCorrect = true;
                            Game.enterResult(false);
                            state = -1;
                        }
                    } else
                    {
                        // The third step closes the set: enterResult receives whether all three
                        // answers were right, and allCorrect is reset for the next set.
                        stepCount = 0;
                        roundIndex = 0;
                        if(!allCorrect)
                        {
                            allCorrect = true;
                            Game.enterResult(false);
                        } else
                        {
                            allCorrect = true;
                            Game.enterResult(true);
                        }
                        state = -1;
                    }
                }
            }
            // These checks run even after an answer key; they open Game's selection overlay with
            // different ids and flags.
            switch(i)
            {
            case 1024:
                Game.setSelection(187, false);
                state = 5;
                break;

            case 2048:
                Game.setSelection(191, true);
                state = 5;
                break;
            }
            return;

        case 3:
            if(i == 4096)
            {
                state = 4;
                return;
            }
            break;

        case 5:
            // Overlay keys go to Game; 8192 releases menu images and resumes waiting in state 2 on
            // the same round.
            Game.handleKeyAlias(i);
            if(i == 8192)
            {
                ImageCache.releaseMenuImages(true, true);
                state = 2;
                return;
            }
            break;
        }
    }

    /**
     * Frees the image, packs and glyphs that state 0 loads, mirroring that list; keyPressed calls
     * it before returning to stage 3.
     */
    public static void releaseResources()
    {
        ImageCache.releaseImage(41);
        GameCanvas.unloadPack(5);
        GameCanvas.unloadPack(4);
        GameCanvas.unloadPack(3);
        GameCanvas.clearGlyphImage(1, -1);
        GameCanvas.clearGlyphImage(2, -1);
        GameCanvas.clearGlyphImage(2, 1);
        GameCanvas.clearGlyphImage(2, 0);
        Renderer.freeRecordFonts();
    }

    /**
     * Milliseconds since startTime; meaningful only after state 2 has stamped it.
     */
    private long elapsedSinceStart()
    {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * Adds to the row 0 or row 1 totals. A correct answer adds its elapsed time and a count, while
     * a wrong one adds only a count, so it enters the average as zero time. Rounds on row 2 are
     * not recorded.
     */
    private void recordTiming()
    {
        if(targetRow == pressedRow)
        {
            if(rowIndex == 0)
            {
                sumTimeA += elapsedSinceStart();
                countA++;
            }
            if(rowIndex == 1)
            {
                sumTimeB += elapsedSinceStart();
                countB++;
            }
        } else
        {
            if(rowIndex == 0)
            {
                countA++;
            }
            if(rowIndex == 1)
            {
                countB++;
            }
        }
    }


}
