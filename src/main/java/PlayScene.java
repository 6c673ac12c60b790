/*
 * Runs a timed reaction round as a state machine in which update, render and handleKey all read
 * and write the same instance fields and the static practiceMode flag. State 0 loads assets and
 * picks ten distinct panel images, and state 1 chooses a lane. In state 2 update steps through the
 * panels on a timer, render draws them, and handleKey scores the press made after the last panel.
 * States 3 to 5 hand control to Game for the result meter, a stage change and a selection screen,
 * while state -1 is Game's practice screen. A practice pass walks lanes 0, 1 and 2 in order and
 * accepts one specific key per lane; release frees what state 0 loaded.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayScene {

    /**
     * Scene state: -1 practice screen, 0 setup, 1 lane choice, 2 panel run, 3 result meter, 4
     * leave for stage 14, 5 selection screen.
     */
    private int state;
    /**
     * Scored presses that have already started a new round; once it reaches 9, the next press ends
     * the pass and computes the rating.
     */
    private int retries;
    /**
     * Shown through Renderer.formatRecord; starts at 10 and drops by one per retried round, so it
     * is 1 when the pass is scored.
     */
    private byte lives;
    /**
     * Lane of the current round, 0 to 2; only lanes 1 and 2 get a marked panel at targetStep.
     */
    private int lane;
    /**
     * Rounds handed to each lane in the scored pass, capped at 16 for lane 0 and 8 each for lanes
     * 1 and 2.
     */
    private int lane0Count;
    private int lane2Count;
    private int lane1Count;
    /**
     * Milliseconds left of the pressed look for each of the three buttons; set to 200 by a key
     * press and run down by update.
     */
    private short[] cooldowns;
    /**
     * Scored presses counted against the lane of the round they ended; only the pass checks on
     * rating read them.
     */
    private int lane0Hits;
    private int lane2Hits;
    private int lane1Hits;
    /**
     * Stays 0 unless a check sets it to -1; only a rating other than -1 writes resultScore.
     */
    private int rating;
    public static int resultScore;
    /**
     * Index into positions of the panel on show; it equals positions.length once all panels have
     * been shown, and only then are answer keys accepted.
     */
    private int step;
    /**
     * Step whose panel is drawn marked, 5 to 8; it is set only for lanes 1 and 2, so a lane 0
     * round keeps an older value that render never uses.
     */
    private int targetStep;
    /**
     * Image ids of the ten panels: five distinct ids from 135 to 144, then five from 145 to 154.
     */
    private int[] positions;
    private long elapsedTime;
    /**
     * Static, so once the scored pass clears it, it stays false for any later PlayScene in the
     * same run.
     */
    public static boolean practiceMode = true;
    private int sequenceIndex;
    /**
     * Lane for each practice round, indexed by sequenceIndex.
     */
    private int[] sequence;
    /**
     * Practice only: true while the marked panel blinks, which holds step in place.
     */
    private boolean flashing;
    /**
     * Frame counter for the panel blink; it starts at -1, and Java gives -1 % 15 as -1, so the
     * first frame hides the panel.
     */
    private int blinkTick;
    /**
     * Set once every panel has been shown; in practice it makes the expected button blink.
     */
    private boolean rowDone;
    private int animTick;
    private int startLabelId;
    private int nameLabelId;
    private int scoreLabelId;

    public PlayScene() {
        state = 0;
        retries = 0;
        lives = 0xa;
        lane = 0;
        lane0Count = 0;
        lane2Count = 0;
        lane1Count = 0;
        cooldowns = new short[3];
        lane0Hits = 0;
        lane2Hits = 0;
        lane1Hits = 0;
        rating = 0;
        step = 0;
        targetStep = 0;
        positions = new int[10];
        elapsedTime = 0L;
        sequenceIndex = 0;
        sequence = (new int[] {
            0, 1, 2
        });
        flashing = false;
        blinkTick = -1;
        rowDone = false;
        animTick = -1;
        startLabelId = 103;
        nameLabelId = 102;
        scoreLabelId = 101;
    }

    public final void update(long l)
    {
        switch(state)
        {
        // Game drives the practice screen; when updateFrame returns true, a new round starts with
        // a lane choice.
        case -1:
            if(Game.updateFrame(l))
            {
                state = 1;
            }
            break;

        case 0: {
            // Bit 4 of runFlags stays cleared while this case loads assets and is set again at its
            // end.
            GameCanvas.runFlags &= -5;
            PlayScene scene = this;
            scene.lane = 0;
            scene.lane0Count = 0;
            scene.lane2Count = 0;
            scene.lane1Count = 0;
            scene.step = 0;
            scene.targetStep = 0;
            scene.lives = 10;
            Renderer.formatRecord(scene.lives);
            PlayScene scene2 = this;
            // The first half of the slots draws from 135 to 144 and the second from 145 to 154, so
            // each half has ten values for five slots and the redraw loop always has free values
            // left.
            for(int j = 0; j < scene2.positions.length; j++)
            {
                int l2;
                if(j < scene2.positions.length / 2)
                    l2 = 135;
                else
                    l2 = 145;
                // Masking the sign bit keeps the remainder in 0 to 9; for example, a draw of 23 in
                // the first half gives 135 + 3 = 138.
                int k = l2 + (GameCanvas.random.nextInt() & 0x7fffffff) % 10;
                // draw again and restart the check while the value is already taken
                for(int k2 = 0; k2 < j; k2++)
                {
                    if(k == scene2.positions[k2])
                    {
                        k = l2 + (GameCanvas.random.nextInt() & 0x7fffffff) % 10;
                        // -1 becomes 0 after the loop increment, so the new value is compared
                        // again with every earlier slot.
                        k2 = -1;
                    }
                }
                scene2.positions[j] = k;
                ImageCache.ensureImage(scene2.positions[j]);
            }
            PlayScene scene3 = this;
            ImageCache.ensureImage(41);
            ImageCache.ensureImage(scene3.startLabelId);
            ImageCache.ensureImage(scene3.nameLabelId);
            ImageCache.ensureImage(scene3.scoreLabelId);
            GameCanvas.loadPack(7);
            GameCanvas.loadFont(0, -1);
            Renderer.loadRecordFonts();
            Renderer.loadTextLines(new int[] {
                198
            });
            // In practice mode Game shows its screen with texts 196 and 201, and state -1 leaves
            // control with Game until a command is chosen.
            if(practiceMode)
            {
                Game.startGame(196, 201);
                state = -1;
            } else
            {
                state = 1;
            }
            GameCanvas.runFlags |= 4;
            break;
        }

        case 1:
            PlayScene scene5 = this;
            if(!practiceMode)
            {
                // Falling back from a spent quota means that, for example, a draw of 2 with
                // lane2Count already at 8 goes to lane 0; if all three quotas are spent, lane
                // keeps its previous value.
                int i1 = (GameCanvas.random.nextInt() & 0x7fffffff) % 3;
                // pick a lane at random, falling back to another one once its quota is used up
                switch(i1)
                {
                case 0:
                    if(scene5.lane0Count < 16)
                    {
                        scene5.lane = 0;
                        scene5.lane0Count++;
                        break;
                    }
                    if(scene5.lane2Count < 8)
                    {
                        scene5.lane = 2;
                        scene5.lane2Count++;
                        break;
                    }
                    if(scene5.lane1Count < 8)
                    {
                        scene5.lane = 1;
                        scene5.lane1Count++;
                    }
                    break;

                case 1:
                    if(scene5.lane1Count < 8)
                    {
                        scene5.lane = 1;
                        scene5.lane1Count++;
                        break;
                    }
                    if(scene5.lane0Count < 16)
                    {
                        scene5.lane = 0;
                        scene5.lane0Count++;
                        break;
                    }
                    if(scene5.lane2Count < 8)
                    {
                        scene5.lane = 2;
                        scene5.lane2Count++;
                    }
                    break;

                case 2:
                    if(scene5.lane2Count < 8)
                    {
                        scene5.lane = 2;
                        scene5.lane2Count++;
                        break;
                    }
                    if(scene5.lane0Count < 16)
                    {
                        scene5.lane = 0;
                        scene5.lane0Count++;
                        break;
                    }
                    if(scene5.lane1Count < 8)
                    {
                        scene5.lane = 1;
                        scene5.lane1Count++;
                    }
                    break;
                }
            } else
            {
                scene5.lane = scene5.sequence[scene5.sequenceIndex];
            }
            if(scene5.lane == 2 || scene5.lane == 1)
            {
                // Adding 5 to a remainder of 0 to 3 gives 5 to 8, which is always inside the ten
                // panels.
                scene5.targetStep = (GameCanvas.random.nextInt() & 0x7fffffff) % 4;
                scene5.targetStep += 5;
            }
            state = 2;
            break;

        case 2:
            long l1 = l;
            PlayScene scene4 = this;
            // The time keeps accumulating while flashing, which is what lets the 2000 ms blink in
            // render come to an end.
            scene4.elapsedTime += l1;
            if(!PlayScene.practiceMode)
            {
                // The scored pass shows a new panel every 100 ms, about one second for ten panels;
                // practice uses 200 ms and pauses while flashing.
                if(scene4.step < scene4.positions.length && scene4.elapsedTime >= 100L)
                {
                    scene4.elapsedTime = 0L;
                    scene4.step++;
                }
            } else
            if(scene4.step < scene4.positions.length && scene4.elapsedTime >= 200L && !scene4.flashing)
            {
                scene4.elapsedTime = 0L;
                scene4.step++;
            }
            for(byte b = 0; b < 3; b++)
            {
                // Frame time is subtracted and the result clamped at 0; for example, 200 with 60
                // ms frames goes to 140, 80, 20 and then 0.
                scene4.cooldowns[b] = (short)(int)(scene4.cooldowns[b] - l1);
                if(scene4.cooldowns[b] < 0)
                {
                    scene4.cooldowns[b] = 0;
                }
            }
            break;

        case 3:
            Game.tick(l);
            break;

        case 4:
            // Retries are cleared before Game moves to stage 14.
            retries = 0;
            Game.setStage(14);
            break;

        case 5:
            Game.tickAlias(l);
            break;
        }
    }

    public final void render(Graphics g)
    {
        switch(state)
        {
        case -1:
            Game.drawAnswers(g);
            break;

        case 0:
            return;

        case 1:
            if(!practiceMode)
            {
                Renderer.drawRecord(g);
            }
            break;

        case 2:
            if(!practiceMode)
            {
                Renderer.drawRecord(g);
            }
            Graphics g2 = g;
            PlayScene scene = this;
            // Horizontal position of each button's left edge: 36, 100 and then 164.
            int i = 36;
            int j = 0;
            // Button the practice round expects: sequenceIndex 0 expects key 4, which is button 1,
            // and the later rounds expect key 2, which is button 0.
            if(PlayScene.practiceMode)
            {
                if(scene.sequenceIndex == 0)
                    j = 1;
                else
                    j = 0;
            }
            for(byte byte0 = 0; byte0 < 3; byte0++)
            {
                // A button is skipped, which makes it blink, only in practice, after all panels,
                // when it is the expected button and animTick % 15 is below 2.
                if(!scene.rowDone || byte0 != j || scene.animTick % 15 >= 2 || !PlayScene.practiceMode)
                {
                    // Image 41 is a sprite sheet: column byte0*39 selects the button, and row 39
                    // gives its pressed look while the cooldown lasts.
                    int k = scene.cooldowns[byte0] <= 0 ? 0 : 39;
                    Renderer.drawImageRegion(g2, ImageCache.getImage(41), byte0 * 39, k, 39, 39, 0, i, 220, 20);
                }
                // Horizontal centre of the 39-pixel button, used to place its label.
                int i1 = i + 19;
                Renderer.selectFontVariant(0, -1, -2);
                switch(byte0)
                {
                case 0:
                    Renderer.drawLabel(g2, 54, i1, 277, 3);
                    break;

                case 1:
                    Renderer.drawLabel(g2, 55, i1, 277, 3);
                    break;

                case 2:
                    // Text 199 is wrapped to a width of 64, and its height is the line count times
                    // the font height; half of that height is taken off 277 so the box centres on
                    // the same 277 used by the other labels.
                    int l2 = GameCanvas.getLineCount(199, 64) * GameCanvas.fontHeight;
                    Renderer.drawTextBox(g2, 199, i1 - 32, 277 - (l2 >> 1), 64, l2, 0, 3);
                    break;
                }
                i += 64;
            }

            Graphics g5 = g;
            PlayScene scene1 = this;
            byte byte3;
            // Panel mode for the current step: lane 2 gives 2 at the target step, and lane 1 gives
            // 1 one step before it and 2 at it. For example, lane 1 with target 6 gives 1 at step
            // 5 and 2 at step 6; lane 0 always gives 0.
            if(scene1.lane == 2 && scene1.step == scene1.targetStep)
                byte3 = 2;
            else
                byte3 = 0;
            if(scene1.lane == 1)
            {
                if(scene1.step == scene1.targetStep - 1)
                    byte3 = 1;
                else
                if(scene1.step == scene1.targetStep)
                    byte3 = 2;
                else
                    byte3 = 0;
            }
            if(PlayScene.practiceMode)
            {
                // Reaching the marked panel starts the blink. Because elapsedTime keeps growing
                // from the last step advance, the blink ends after 2000 ms, and the next update
                // advances at once since 200 ms has long passed.
                if(!scene1.flashing && scene1.step == scene1.targetStep && byte3 == 2)
                    scene1.flashing = true;
                else
                if(scene1.elapsedTime >= 2000L)
                {
                    scene1.flashing = false;
                    scene1.blinkTick = -1;
                } else
                {
                    // This also counts up when not flashing, where the value goes unused.
                    scene1.blinkTick++;
                }
            }
            if(scene1.step < scene1.positions.length)
            {
                // The panel is hidden only in practice while flashing, on frames where blinkTick %
                // 15 is below 2, which includes the starting value of -1.
                if(scene1.blinkTick % 15 >= 2 || !scene1.flashing || !PlayScene.practiceMode)
                    Renderer.drawCharacterPanel(g5, scene1.positions[scene1.step], byte3, 120, 105, 17);
            } else
            {
                // After the last panel the two labels take its place, and animTick starts counting
                // for the button blink.
                Renderer.drawImageAt(ImageCache.getImage(scene1.nameLabelId), 120, 106, 17, g5);
                Renderer.drawImageAt(ImageCache.getImage(scene1.scoreLabelId), 120, 118, 17, g5);
                scene1.animTick++;
                scene1.rowDone = true;
            }
            Renderer.drawTextBox(g, 200, 6, 54, 228, 51, 0, 17);
            break;

        case 3:
            Game.drawMeter(g, 197, (byte)0);
            break;

        case 5:
            Game.drawSelection(g);
            break;
        }
        // The medal overlay depends on state and is drawn over the scene, and the text lines from
        // Renderer are drawn last.
        switch(state)
        {
        case 1:
        case 2:
            Renderer.drawMedals(g, (byte)-1, (byte)2);
            break;

        case 3:
            Renderer.drawMedals(g, (byte)0, (byte)-1);
            break;
        }
        Renderer.drawTextLines(g);
    }

    public final void handleKey(int i)
    {
        // Outside states -1, 3 and 5, key 8192 calls Game.startMain; the key still goes on to the
        // switch below.
        if(i == 8192)
        {
            switch(state)
            {
            case -1:
            case 3:
            case 5:
                break;

            default:
                Game.startMain(196, 201, Game.stage);
                break;
            }
        }
        switch(state)
        {
        case -1:
            // A command of 1 or 3 ends practice and starts the scored pass, 2 replays practice
            // from its first lane, and 4 moves to stage 3.
            switch(Game.handleCommand(i))
            {
            case 1:
            case 3:
                PlayScene.practiceMode = false;
                state = 1;
                break;

            case 2:
                sequenceIndex = 0;
                retries = 0;
                state = 1;
                break;

            case 4:
                Game.setStage(3);
                break;
            }
            break;

        case 2:
            // Answer keys count only once the last panel has been shown.
            if(step == positions.length)
            {
                // Keys 2, 4 and 8 light buttons 0, 1 and 2; in practice only the expected key
                // lights its button, while in the scored pass any of them does.
                if(i == 4 && sequenceIndex == 0 || i == 2 && sequenceIndex == 1 || i == 2 && sequenceIndex == 2 || !PlayScene.practiceMode)
                {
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
                    }
                }
                switch(i)
                {
                case 2:
                case 4:
                case 8:
                    if(!PlayScene.practiceMode)
                    {
                        PlayScene scene = this;
                        // The hit goes to the round's lane whichever of the three keys was
                        // pressed.
                        switch(scene.lane)
                        {
                        case 0:
                            scene.lane0Hits++;
                            break;

                        case 1:
                            scene.lane1Hits++;
                            break;

                        case 2:
                            scene.lane2Hits++;
                            break;
                        }
                        // retries runs from 0 to 8 here, so nine presses start new rounds and the
                        // tenth, with lives at 1, ends the pass.
                        if(retries < 9)
                        {
                            retries++;
                            lives--;
                            Renderer.formatRecord(lives);
                            state = 1;
                            step = 0;
                            break;
                        }
                        PlayScene scene1 = this;
                        // Failing either check sets the rating to -1: more than 4 hits on lanes 0
                        // and 1 together, or fewer than 2 on lane 2. For example, 3 hits on lane 0
                        // plus 2 on lane 1 makes 5, which fails.
                        if(scene1.lane0Hits + scene1.lane1Hits > 4)
                        {
                            scene1.rating = -1;
                        }
                        if(scene1.lane2Hits < 2)
                        {
                            scene1.rating = -1;
                        }
                        if(scene1.rating > 0)
                        {
                            scene1.rating = 0;
                        }
                        PlayScene scene2 = this;
                        if(scene2.rating != -1)
                        {
                            // Rating can only be 0 here, so resultScore becomes (0 + 5) * 70 =
                            // 350; a rating of -1 leaves the previous value.
                            resultScore = (scene2.rating + 5) * 70;
                        }
                        Game.resetState();
                        state = 3;
                        break;
                    }
                    // A wrong practice key does nothing. The right key resets the run and goes on
                    // to the next lane, or after the third lane reports to Game.enterResult and
                    // returns to state -1.
                    if(i == 4 && sequenceIndex == 0 || i == 2 && sequenceIndex == 1 || i == 2 && sequenceIndex == 2)
                    {
                        step = 0;
                        rowDone = false;
                        animTick = -1;
                        if(sequenceIndex < 2)
                        {
                            sequenceIndex++;
                            state = 1;
                        } else
                        {
                            Game.enterResult(true);
                            state = -1;
                        }
                    }
                    break;
                }
            }
            // Keys 2048 and 1024 open Game's selection screen with text 201 or 196 at any step of
            // the run; state 5 comes back to the run on key 8192.
            if(i == 2048)
            {
                Game.setSelection(201, true);
                state = 5;
            }
            if(i == 1024)
            {
                Game.setSelection(196, false);
                state = 5;
            }
            break;

        case 3:
            // Key 4096 on the result meter moves to state 4, whose next update leaves for stage
            // 14.
            if(i == 4096)
            {
                state = 4;
            }
            break;

        case 5:
            // Every key goes to Game first; 8192 also frees the menu images and resumes the run at
            // the step where it stopped.
            Game.handleKeyAlias(i);
            switch(i)
            {
            case 8192:
                ImageCache.releaseMenuImages(true, true);
                state = 2;
                break;
            }
            break;
        }
    }

    /**
     * Frees what state 0 loaded: pack 7, the ten panel images, the button sheet, the label images
     * and the fonts. Before state 0 has run, positions holds ten zeros, and those are the ids
     * passed.
     */
    public final void release()
    {
        GameCanvas.unloadPack(7);
        PlayScene scene = this;
        for(int i = 0; i < scene.positions.length; i++)
        {
            ImageCache.releaseImage(scene.positions[i]);
        }

        PlayScene scene1 = this;
        ImageCache.releaseImage(41);
        ImageCache.releaseImage(scene1.startLabelId);
        ImageCache.releaseImage(scene1.nameLabelId);
        ImageCache.releaseImage(scene1.scoreLabelId);
        GameCanvas.clearGlyphImage(0, -1);
        Renderer.freeRecordFonts();
    }
}
