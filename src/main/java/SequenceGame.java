/*
 * Runs a ten-press rating exercise: five distinct random prompts are drawn, each shown in two text
 * variants, and every press on one of five keys adds a weight of 1 to 5 to one of two totals
 * depending on the variant. After the tenth press the difference sets a static bonus, which
 * computeScore folds with counters from other classes into a rating of 3 to 9 that the result
 * screen counts up to. A state field links update, render and keyPressed; while started is true,
 * keys only preview choices through Game. Key timers set in keyPressed are counted down by update
 * and read by drawTiles.
 */
import javax.microedition.lcdui.Graphics;

public final class SequenceGame
{
    /**
     * Set when an intro-mode press previews a choice; once no key timer is running, update moves
     * to state -1 and clears it.
     */
    private boolean inputLocked = false;
    /**
     * Rating from computeScore at the end of the run, 3..9; it is the target the result screen
     * counts up to.
     */
    private int lastStars = 0;
    /**
     * One row per rating band k (0..2), giving the source x, width and height of that band's
     * picture in image 44; the height also offsets the caption.
     */
    private byte[][] levelTable;
    /**
     * Phase selector: -2 intro, -1 preview meter, 0 loading, 1 prompt draw, 2 waiting for keys, 3
     * result count-up, 4 and 5 meters, 6 selection overlay.
     */
    private int state;
    /**
     * Number of scored presses so far; once it reaches 9, the next press ends the run.
     */
    private int wrongCount;
    private byte livesLeft;
    /**
     * Count-up clock for the result screen. timerValue gains each frame's delta, and each time it
     * reaches timeLimit it restarts at 0 and the limit grows by 100.
     */
    private int timerValue;
    private int timeLimit;
    /**
     * True while the result count-up runs; render clears it once the shown rating reaches
     * lastStars.
     */
    private boolean timing;
    /**
     * Selects which text variant of the current prompt is shown; it flips on each press, and
     * stepIndex advances after every second press.
     */
    private boolean toggle;
    private int stepIndex;
    /**
     * Prompt numbers in 0..27; there are five of them, since livesLeft is 10 when the array is
     * sized.
     */
    private int[] order;
    /**
     * 0 sends the next press's weight to hitScore and 1 sends it to missScore; it is kept in step
     * with toggle.
     */
    private int lastInputMode;
    private int hitScore;
    private int missScore;
    private int penalty;
    /**
     * Static bonus, (penalty - 2) * 25, read by computeScore.
     */
    private static int bonusBase = 0;
    private short[] cooldowns;
    /**
     * When true, a new instance starts in intro mode and Game's intro runs first; it is cleared
     * when the player leaves from the result or meter states.
     */
    public static boolean firstRun = true;
    /**
     * Intro-mode flag copied from firstRun; while it is true, key presses preview choices
     * instead of scoring.
     */
    private boolean started;

    public SequenceGame()
    {
        levelTable = new byte[][] {
            new byte[] {
                0, 32, 32
            }, new byte[] {
                32, 42, 42
            }, new byte[] {
                74, 49, 49
            }
        };
        state = 0;
        wrongCount = 0;
        livesLeft = (byte)10;
        timing = false;
        toggle = true;
        stepIndex = 0;
        // livesLeft / 2 gives five prompts, one for each pair of presses.
        order = new int[livesLeft / 2];
        lastInputMode = 0;
        hitScore = 0;
        missScore = 0;
        penalty = 0;
        cooldowns = new short[5];
        state = 0;
        started = firstRun;
    }

    public final void update(long jj)
    {
        boolean flag = false;
        switch(state)
        {
        default:
            break;

        // Game.updateFrame returns true when its intro finishes; prompts are then drawn.
        case -2:
            if(Game.updateFrame(jj))
            {
                state = 1;
            }
            return;

        case -1:
            Game.tick(jj);
            return;

        case 0:
            // -5 is ~4, so bit value 4 of GameCanvas.runFlags is cleared during loading and set again before
            // returning.
            GameCanvas.runFlags &= -5;
            state = 0;
            wrongCount = 0;
            livesLeft = (byte)10;
            Renderer.formatRecord(livesLeft);
            toggle = true;
            stepIndex = 0;
            hitScore = 0;
            missScore = 0;
            penalty = 0;
            lastInputMode = 0;
            inputLocked = false;
            ImageCache.ensureImage(42);
            ImageCache.ensureImage(43);
            ImageCache.ensureImage(44);
            GameCanvas.loadPack(8);
            GameCanvas.loadPack(9);
            GameCanvas.loadFont(0, -1);
            GameCanvas.loadFont(5, -1);
            GameCanvas.loadFont(1, -1);
            Renderer.loadRecordFonts();
            Renderer.loadTextLines(new int[] {
                203
            });
            if(firstRun)
            {
                Game.startGame(202, 272);
                state = -2;
            } else
            {
                state = 1;
            }
            GameCanvas.runFlags |= 4;
            return;

        case 1:
            // Pick a random order of entries, redrawing whenever a value is already taken
            for(int i = 0; i < order.length; i++)
            {
                // Clearing the sign bit and taking % 28 gives 0..27.
                int value = 0 + ((~(1 << 31)) & GameCanvas.random.nextInt()) % 28;
                for(int j = 0; j < i; j++)
                {
                    if(value == order[j])
                    {
                        value = 0 + ((~(1 << 31)) & GameCanvas.random.nextInt()) % 28;
                        // Setting j to -1 makes the loop's increment restart the scan at 0, so the
                        // new value is checked against every entry again.
                        j = -1;
                    }
                }

                order[i] = value;
            }

            state = 2;
            return;

        case 2:
            // Counts the timers down. The loop stops at the first timer still above zero and sets
            // flag, so later timers wait until earlier ones finish.
            for(byte byte0 = 0; byte0 < 5; byte0++)
            {
                cooldowns[byte0] -= (short)(int)jj;
                if(cooldowns[byte0] > 0)
                {
                    flag = true;
                    break;
                }
                cooldowns[byte0] = 0;
            }

            // In intro mode, once no timer is running after a preview press, Game's meter is shown
            // in state -1.
            if(!flag && inputLocked && started)
            {
                state = -1;
                inputLocked = false;
                return;
            }
            break;

        case 3:
            // Each time timerValue reaches timeLimit the next rating step is unlocked. Starting at
            // -300 against 200, the first step takes 500 units of delta, and later steps take 300,
            // 400 and so on.
            if(timing)
            {
                if(timerValue >= timeLimit)
                {
                    timerValue = 0;
                    timeLimit += 100;
                    return;
                }
                timerValue += (int)jj;
                return;
            }
            break;

        case 4:
        case 5:
            // Both meter states just tick Game.
            Game.tick(jj);
            break;

        case 6:
            Game.tickAlias(jj);
            return;
        }
    }

    public final void render(Graphics g)
    {
        // Medals are drawn here only in states 1, 2 and 4; state -1 draws its own.
        switch(state)
        {
        case -2:
        case -1:
        case 0:
        case 3:
        case 5:
        case 6:
            break;

        default:
            Renderer.drawMedals(g, (byte)-1, (byte)2);
            break;
        }
        switch(state)
        {
        default:
            break;

        case -2:
            Game.drawAnswers(g);
            break;

        case -1:
            Game.drawMeter(g, 204, (byte)0);
            Renderer.drawMedals(g, (byte)0, (byte)1);
            break;

        case 0:
            // Nothing is drawn while loading, not even text lines.
            return;

        case 1:
            Renderer.drawRecord(g);
            drawTiles(g);
            break;

        case 2:
            Renderer.drawRecord(g);
            boolean flag2 = toggle;
            Graphics g1 = g;
            boolean flag3 = started;
            Renderer.selectFontVariant(0, -1, -2);
            // While started, the fixed text 222 replaces the prompt; otherwise the current prompt
            // appears as variant 212 or 240 according to toggle.
            if(!flag3)
            {
                if(flag2)
                {
                    Renderer.drawTextBox(g1, 212 + order[stepIndex], 5, 80, 230, 140, 0, 17);
                } else
                {
                    Renderer.drawTextBox(g1, 240 + order[stepIndex], 5, 80, 230, 140, 0, 17);
                }
            } else
            {
                Renderer.drawTextBox(g1, 222, 5, 80, 230, 140, 0, 17);
            }
            drawTiles(g);
            break;

        case 3:
            // The shown rating counts up with the timer until it reaches the final one
            int stars = lastStars;
            // Rating reached so far: a timeLimit of 200 gives 1 and 300 gives 2. The shown value
            // is capped at lastStars, and timing stops when it catches up; for example, lastStars
            // 5 stops the count at a timeLimit of 600.
            int reached = 1 + (timeLimit - 200) / 100;
            if(reached < stars)
            {
                stars = reached;
            } else
            {
                timing = false;
            }
            Renderer.drawImageAt(ImageCache.getImage(43), 120, 260, 3, g);
            Renderer.startSlot(5);
            Renderer.drawNumber(g, stars, 120, 260, 3);
            Renderer.startSlot(0);
            if(!timing)
            {
                // Rating band: stars 3..5 give k 0, 6..8 give 1, and 9 gives 2. stars equals
                // lastStars here, which computeScore keeps in 3..9.
                int k = stars / 3 - 1;
                Renderer.drawImageRegion(g, ImageCache.getImage(44), levelTable[k][0], 0, levelTable[k][1], levelTable[k][2], 0, 120, 126, 3);
                // Caption k + 273 is drawn below, offset by half the picture's height.
                Renderer.drawLabel(g, k + 273, 120, 126 + (levelTable[k][2] >> 1), 17);
            }
            Renderer.drawLabel(g, 269, 120, 85, 3);
            // The box height is the wrapped line count of text 268 at width 190 times the font
            // height, and the box is placed so its bottom sits at y 240.
            int panelHeight = GameCanvas.getLineCount(268, 190) * GameCanvas.fontHeight;
            Renderer.drawTextBox(g, 268, 25, 240 - panelHeight, 190, panelHeight, 0, 33);
            Renderer.drawMedals(g, (byte)0, (byte)-1);
            break;

        case 4:
            Renderer.drawCharacterPortrait(g, 1, false);
            Game.drawMeter(g, 271, (byte)0);
            Renderer.drawMedals(g, (byte)0, (byte)-1);
            break;

        case 5:
            Renderer.drawCharacterPortrait(g, 1, false);
            Game.drawMeter(g, 302, (byte)1);
            Renderer.drawMedals(g, (byte)0, (byte)-1);
            break;

        case 6:
            Game.drawSelection(g);
            break;
        }
        Renderer.drawTextLines(g);
    }

    public final void keyPressed(int i)
    {
        // Key 8192 calls Game.startMain only in states 0, 1 and 2.
        if(i == 8192 && state != -2 && state != -1 && state != 3 && state != 6 && state != 4 && state != 5)
        {
            Game.startMain(202, 272, Game.stage);
        }
        switch(state)
        {
        default:
            return;

        case -2:
            // Only result 4 is acted on here, leaving to stage 3; Game.updateFrame ends the intro
            // otherwise.
            switch(Game.handleCommand(i))
            {
            case 4:
                Game.setStage(3);
                break;
            }
            break;

        case -1:
            // 8192 returns from the preview to waiting; 4096 ends intro mode and starts scored
            // input in state 2; navigation codes go to Game.
            switch(i)
            {
            default:
                break;

            case 8192:
                Game.resetState();
                state = 2;
                return;

            case 131072:
            case 256:
            case 4:
            case 262144:
                Game.handleKey(i);
                break;

            case 4096:
                started = false;
                state = 2;
                return;
            }
            break;

        case 4:
            // 2048 loads pack 10 and moves to the second meter (state 5); 4096 clears firstRun
            // and leaves to stage 17.
            switch(i)
            {
            default:
                return;

            case 2048:
                GameCanvas.loadPack(10);
                Game.resetState();
                state = 5;
                return;

            case 4096:
                firstRun = false;
                Game.setStage(17);
                return;

            case 131072:
            case 262144:
            case 4:
            case 256:
                Game.handleKey(i);
                break;
            }
            return;

        case 5:
            switch(i)
            {
            default:
                return;

            case 4096:
                firstRun = false;
                Game.setStage(17);
                return;

            case 131072:
            case 262144:
            case 256:
            case 4:
                Game.handleKey(i);
                break;
            }
            return;

        case 6:
            Game.handleKeyAlias(i);
            if(i == 8192)
            {
                ImageCache.releaseMenuImages(true, true);
                state = 2;
                return;
            }
            break;

        case 3:
            if(i == 4096)
            {
                // On the result screen, 4096 goes to the meter in state 4 when firstRun is
                // set, and otherwise straight to stage 17.
                if(firstRun)
                {
                    Game.resetState();
                    state = 4;
                    return;
                } else
                {
                    firstRun = false;
                    Game.setStage(17);
                    return;
                }
            }
            break;

        case 2:
            // Key codes 2, 4, 8, 16 and 32 start a highlight of 200 on tiles 0..4; 1024 and 2048
            // open the selection overlay.
            switch(i)
            {
            case 2:
                cooldowns[0] = 200;
                break;

            case 4:
                cooldowns[1] = 200;
                break;

            case 8:
                cooldowns[2] = 200;
                break;

            case 16:
                cooldowns[3] = 200;
                break;

            case 32:
                cooldowns[4] = 200;
                break;

            case 1024:
                Game.setSelection(202, false);
                state = 6;
                break;

            case 2048:
                Game.setSelection(272, true);
                state = 6;
                break;
            }
            // In scored mode, each of the five key codes counts as one press.
            if(!started)
            {
                switch(i)
                {
                default:
                    break;

                case 2:
                case 4:
                case 8:
                case 16:
                case 32:
                    // Presses 1..9 are recorded and flip the variant, and stepIndex moves on after
                    // every second press. Since recordHit runs before lastInputMode changes, press
                    // 1 goes to hitScore, press 2 to missScore, and so on.
                    if(wrongCount < 9)
                    {
                        recordHit(i);
                        wrongCount++;
                        livesLeft--;
                        Renderer.formatRecord(livesLeft);
                        if(toggle)
                        {
                            toggle = false;
                            lastInputMode = 1;
                            break;
                        }
                        toggle = true;
                        lastInputMode = 0;
                        stepIndex++;
                        break;
                    }
                    // The tenth press, an even one, goes to missScore. For example, hitScore 15
                    // and missScore 10 give penalty 5 and bonusBase 75.
                    recordHit(i);
                    penalty = hitScore - missScore;
                    bonusBase = (penalty - 2) * 25;
                    Game.resetState();
                    Renderer.loadTextLines(new int[] {
                        270
                    });
                    // The count-up starts at -300 against a limit of 200, and lastStars is
                    // computed once here, after bonusBase is set.
                    timing = true;
                    timerValue = -300;
                    timeLimit = 200;
                    lastStars = computeScore();
                    state = 3;
                    break;
                }
                return;
            }
            // In intro mode, each key sets Game.selectedIndex to its own id (205..209) and locks
            // input; update shows the preview once the highlights finish.
            switch(i)
            {
            default:
                break;

            case 2:
                Game.selectedIndex = 205;
                break;

            case 4:
                Game.selectedIndex = 206;
                break;

            case 8:
                Game.selectedIndex = 207;
                break;

            case 16:
                Game.selectedIndex = 208;
                break;

            case 32:
                Game.selectedIndex = 209;
                break;
            }
            switch(i)
            {
            case 2:
            case 4:
            case 8:
            case 16:
            case 32:
                Game.resetState();
                inputLocked = true;
                return;
            }
            break;
        }
    }

    /**
     * Frees the images 42 to 44, packs 8 and 9 and font 0's glyphs that state 0 loads, then
     * refreshes slots.
     */
    public static void releaseResources()
    {
        ImageCache.releaseImage(42);
        ImageCache.releaseImage(43);
        ImageCache.releaseImage(44);
        GameCanvas.unloadPack(8);
        GameCanvas.unloadPack(9);
        GameCanvas.clearGlyphImage(0, -1);
        Renderer.freeRecordFonts();
    }

    /**
     * Combines bonusBase with static counters from several classes into a rating of 3 to 9. The
     * first sum is divided by 100 and clamped to 3..9; then 4 is subtracted, and the other
     * counters' total times 6, divided by 120, is added before clamping again. For example, a sum
     * of 700 gives 7, and a counter total of 40 adds 240 / 120 = 2, for a result of 5.
     */
    public static int computeScore()
    {
        long l = 600 + bonusBase + ChallengeScreen.resultScore + PatternGame.resultScore + PlayScene.resultScore;
        long l1 = 0L;
        if((l1 = l / (long)100) > (long)9)
        {
            l1 = (long)9;
        }
        if(l1 < (long)3)
        {
            l1 = (long)3;
        }
        long l5;
        if((l5 = (l1 - (long)4 + (long)((0 + RewardScreen.levelsUnlocked + CrosswordCanvas.levelsUnlocked + LaneGame.unlockedLevel + MemoryGame.maxLevelReached + SmileLevelScreen.highestLevel + MelodyGame.unlockedLevels + NoteGame.levelsUnlocked + GameScene.unlockedLevel) * 6) / (long)120)) > (long)9)
        {
            l5 = (long)9;
        }
        if(l5 < (long)3)
        {
            l5 = (long)3;
        }
        return (int)l5;
    }

    /**
     * Adds the key's weight (code 2 gives 1, 4 gives 2, 8 gives 3, 16 gives 4, 32 gives 5) to
     * hitScore when lastInputMode is 0, and otherwise to missScore; other codes add nothing.
     */
    private void recordHit(int i)
    {
        if(lastInputMode == 0)
        {
            switch(i)
            {
            default:
                break;

            case 2:
                hitScore++;
                break;

            case 4:
                hitScore += 2;
                break;

            case 8:
                hitScore += 3;
                break;

            case 16:
                hitScore += 4;
                break;

            case 32:
                hitScore += 5;
                break;
            }
        } else
        {
            switch(i)
            {
            case 2:
                missScore++;
                break;

            case 4:
                missScore += 2;
                break;

            case 8:
                missScore += 3;
                break;

            case 16:
                missScore += 4;
                break;

            case 32:
                missScore += 5;
                break;
            }
        }
    }

    /**
     * Draws the five key tiles from image 42 at x 17, 61, 105, 149 and 193 (a step of 44) at y
     * 200, each using the image's pressed row while its timer runs, then texts 210 and 211 at y
     * 250.
     */
    private void drawTiles(Graphics g)
    {
        int i = 17;
        for(byte byte0 = 0; byte0 < 5; byte0++)
        {
            Renderer.drawImageRegion(g, ImageCache.getImage(42), byte0 * 39, cooldowns[byte0] <= 0 ? 0 : 39, 39, 39, 0, i, 200, 20);
            i += 44;
        }

        Renderer.selectFontVariant(1, -1, -2);
        Renderer.drawLabel(g, 210, 19, 250, 6);
        Renderer.drawLabel(g, 211, 232, 250, 10);
    }


}
