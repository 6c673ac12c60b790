/*
 * Runs a memory mini-game as a state machine: update advances an integer state each tick, render
 * draws according to that state, and keyPressed reacts to keys in the current state. State 0 loads
 * images and the level tables, then goes to the tutorial (1) or the level picker (2). A level then
 * loops through 4-5 (targets appear), 6 (targets shown), 7-8 (targets hide, pause), 9 (board
 * appears), 10 (the player picks a cell) and 11 (board hides). After 11 it returns to 9 for the
 * next board or to 4 with new targets. pickTargets and layoutBoard fill the shared targetCells and
 * boardCells arrays. keyPressed hands a correct pick to update through selectedCell, and the
 * result is evaluated once roundTimer reaches the level time limit.
 */
import javax.microedition.lcdui.Graphics;

public final class MemoryGame {
  // Animation frames and target slot positions
  private final int[][] frameRects;
  /**
   * Row k holds the x,y pairs for k+1 targets, read as [count-1][i<<1] and [count-1][(i<<1)+1];
   * with nine rows, a level can show at most nine targets.
   */
  private final int[][] slotPositions;
  /**
   * One record per level (15 levels); it is raised only when the score beats it, and each raise is
   * saved.
   */
  public static int[] bestScores = new int[15];

  // Game state and timing
  private int state;
  /**
   * Set just before entering state 17, so render knows whether to keep drawing the targets (6) or
   * the board (10) behind the progress overlay.
   */
  private int previousState;
  private int level;
  private int score;
  /**
   * Frame counter for the five-frame show and hide animations; transitions set it to -1 so the
   * next increment starts at 0.
   */
  private int timer;
  /**
   * Grows only in state 10 and is compared with phaseLimits[1][level] after every update.
   */
  private int roundTimer;
  /**
   * Times state 6 (against phaseLimits[0][level]) and state 8 (against 2000).
   */
  private int phaseTimer;
  /**
   * Which board is being played for the current target set, from 0 to levelConfig[0][level]-1.
   */
  private int roundIndex;

  // Board/selection state
  private int selectedCell;
  /**
   * Cell mapped from the last key in state 10, or -1 when none.
   */
  private int pendingCell;

  // True while the tutorial is still shown on start; cleared once a level is passed.
  public static boolean firstRun = true;

  /**
   * Distinct values 0 to 19; each value plus 115 is the image id of its icon.
   */
  private int[] targetCells;
  /**
   * Nine values, of which exactly one is in targetCells, so each board has a single correct cell.
   */
  private int[] boardCells;
  /**
   * scorePerHit and penalty default to 5 but are replaced by the first two bytes of the resource
   * in state 0.
   */
  private byte scorePerHit;
  private byte penalty;
  /**
   * Index [1][level] gives how many targets to memorize; [0][level] gives how many boards are
   * played per target set.
   */
  private byte[][] levelConfig;

  /**
   * Score needed to pass each level; levelGoals[level+1] is handed on as the next level's goal.
   */
  private short[] levelGoals;

  /**
   * Index [0][level] is how long targets stay visible; [1][level] is the level time limit, and the
   * timer bar is hidden when it is 0.
   */
  private int[][] phaseLimits;

  // Stays true until a wrong cell is picked during the level.
  private boolean noMistakes;
  /**
   * Time since the current board became pickable; on level 0, after 3000, the correct cell's tag
   * starts blinking.
   */
  private int boardTime;
  /**
   * Time spent in state 13; zero means the bonus for this visit has not been added yet.
   */
  private int flashTimer;

  /**
   * Number of levels passed so far, stored as the highest passed level plus one.
   */
  public static byte maxLevelReached = 0;

  // State to return to when the in-game menu closes
  private int savedState;
  /**
   * Time since state 4; the title box is drawn only while it is below 2000.
   */
  private int elapsed;

  public MemoryGame() {
    this.frameRects = new int[][] { { 0, 38, 7, 7 }, { 7, 32, 20, 19 }, { 27, 23, 36, 36 }, { 63, 0, 80, 80 } };
    this.slotPositions = new int[][] { { 80, 134 }, { 40, 134, 120, 134 }, { 80, 94, 40, 173, 120, 173 },
        { 40, 94, 120, 94, 40, 173, 120, 173 }, { 40, 94, 120, 94, 0, 173, 80, 173, 160, 173 },
        { 0, 94, 80, 94, 160, 94, 0, 173, 80, 173, 160, 173 },
        { 0, 55, 80, 55, 160, 55, 0, 134, 80, 134, 160, 134, 80, 213 },
        { 0, 55, 80, 55, 160, 55, 0, 134, 80, 134, 160, 134, 40, 213, 120, 213 },
        { 0, 55, 80, 55, 160, 55, 0, 134, 80, 134, 160, 134, 0, 213, 80, 213, 160, 213 } };
    this.state = 0;
    this.previousState = -1;
    this.level = 0;
    this.score = 0;
    this.timer = 0;
    this.roundTimer = 0;
    this.phaseTimer = 0;
    this.roundIndex = 0;
    this.selectedCell = -1;
    this.pendingCell = -1;
    this.scorePerHit = 5;
    this.penalty = 5;
    this.levelConfig = new byte[2][15];
    this.levelGoals = new short[15];
    this.phaseLimits = new int[2][15];
    this.noMistakes = true;
    this.boardTime = 0;
    this.flashTimer = 0;
    this.savedState = 0;
    this.elapsed = 0;
    Renderer.labelText = GameCanvas.getShapeString(59);
  }

  /**
   * Resets the score and timer and builds fresh targets and a board. It reads levelGoals and
   * levelConfig, so it gives the intended level only after state 0 has loaded them.
   */
  private void startLevel(int level) {
    this.level = level;
    Renderer.formatRecord((byte)(this.level + 1));
    this.score = 0;
    Renderer.thresholdValue = this.levelGoals[this.level];
    Renderer.formatScore(this.score);
    this.timer = 0;
    this.pickTargets();
    this.layoutBoard();
    this.roundTimer = 0;
    this.noMistakes = true;
  }

  /**
   * Runs one tick: the state's own handling first, then the level time check, which can override
   * the state just chosen.
   */
  public final void update(long delta) {
    switch (this.state) {
      case 0: {
        Game.startFace();
        Game.startQuote(28);
        Renderer.loadTextLines(new int[] { 87 });
        ImageCache.refreshImage(74);
        ImageCache.refreshImage(75);
        ImageCache.refreshImage(97);
        ImageCache.refreshImage(69);
        ImageCache.refreshImage(71);
        ImageCache.refreshImage(95);
        // Images 115 to 134 are the 20 icon images, matching target values 0 to 19 plus 115.
        for (int imageId = 115; imageId < 135; ++imageId) {
          ImageCache.refreshImage(imageId);
        }
        ImageCache.refreshImage(77);
        ImageCache.refreshImage(78);
        // The reads must follow the resource layout: two bytes, then 15 bytes for levelConfig[1]
        // and 15 for levelConfig[0], 15 shorts and two blocks of 15 ints.
        Game.openResource("/memory.ld");
        this.scorePerHit = Game.readByte();
        this.penalty = Game.readByte();
        Game.readBytes(this.levelConfig[1]);
        Game.readBytes(this.levelConfig[0]);
        Game.readShorts(this.levelGoals);
        Game.readInts(this.phaseLimits[0]);
        Game.readInts(this.phaseLimits[1]);
        Game.closeResource();
        this.startLevel(0);
        GameCanvas.playSound(32780);
        GameCanvas.playSound(32781);
        GameCanvas.playSound(32782);
        GameCanvas.playSound(16399);
        GameCanvas.playSound(16400);
        GameCanvas.playSound(16403);
        // Until a level is passed, the tutorial runs before level 0; after that, the player picks
        // a level, offered up to maxLevelReached + 1.
        if (firstRun) {
          Game.startGameWith(107, 315, 317);
          Game.buildAnswers(false, false, true);
          this.state = 1;
          break;
        } else {
          Game.startLevelChoice((byte)(maxLevelReached + 1));
          this.state = 2;
        }
        break;
      }
      case 1: {
        if (!Game.updateFrame(delta)) break;
        Game.endSession();
        this.startLevel(0);
        this.state = 4;
        // The 4 is overwritten at once; state 15 waits for tickFace and only then moves to 4.
        this.state = 15;
        break;
      }
      case 2: {
        Game.tickDelegate(delta);
        break;
      }
      case 15: {
        if (!Game.tickFace(delta)) break;
        this.state = 4;
        break;
      }
      case 4: {
        this.elapsed = 0;
        this.phaseTimer = 0;
        this.state = 5;
        break;
      }
      case 5: {
        this.elapsed += delta;
        // drawTargets receives timer as the frame. Ticks with timer 0 to 2 draw the growing
        // rectangles, timer 3 and 4 draw the full slot, and the next tick moves on.
        if (++this.timer <= 4) break;
        this.state = 6;
        this.timer = -1;
        this.phaseTimer = 0;
        break;
      }
      case 6: {
        this.elapsed += delta;
        this.phaseTimer += delta;
        if (this.phaseTimer < this.phaseLimits[0][this.level]) break;
        this.state = 7;
        this.phaseTimer = 0;
        break;
      }
      case 7: {
        // render draws frame 3 - timer, so the appear animation plays backwards. Timer 0 gives the
        // full slot, timer 3 gives the smallest rectangle, and timer 4 gives -1, which draws
        // nothing.
        if (++this.timer <= 4) break;
        this.state = 8;
        this.timer = -1;
        break;
      }
      case 8: {
        this.phaseTimer += delta;
        if (this.phaseTimer <= 2000) break;
        this.state = 9;
        this.phaseTimer = 0;
        break;
      }
      case 9: {
        if (++this.timer <= 4) break;
        this.state = 10;
        this.selectedCell = -1;
        this.pendingCell = -1;
        this.timer = -1;
        this.boardTime = 0;
        break;
      }
      case 10: {
        this.roundTimer += delta;
        this.boardTime += delta;
        ++this.timer;
        // keyPressed resets timer to -1 on a correct pick, so the highlighted cell stays for at
        // least ten ticks before the board hides.
        if (this.timer < 10 || this.selectedCell == -1) break;
        this.state = 11;
        this.timer = -1;
        break;
      }
      case 11: {
        ++this.timer;
        if (this.timer <= 4) break;
        // Example: with levelConfig[0][level] = 3, boards 0, 1 and 2 use the same targets; after
        // board 2, new targets are picked and the level returns to state 4.
        if (this.roundIndex < this.levelConfig[0][this.level] - 1) {
          ++this.roundIndex;
          this.layoutBoard();
          this.state = 9;
          this.selectedCell = -1;
          this.pendingCell = -1;
        } else {
          this.roundIndex = 0;
          this.pickTargets();
          this.layoutBoard();
          this.state = 4;
          this.selectedCell = -1;
          this.pendingCell = -1;
        }
        this.timer = -1;
        break;
      }
      case 12: {
        Game.updatePause(delta);
        break;
      }
      case 13: {
        // The bonus is added only on the first tick in state 13, because flashTimer returns to
        // zero only when the state is left.
        if (this.flashTimer == 0) {
          this.score += this.penalty;
          Renderer.formatScore(this.score);
        }
        this.flashTimer += delta;
        if (this.flashTimer > 2000) {
          this.flashTimer = 0;
          this.previousState = this.state;
          this.state = 17;

          // Choose the result screen after the perfect-level bonus
          if (this.level < 14 && !GameMenuScreen.tryPlaceSlot(this.level, GameMenuScreen.stageIndex5)) {
            Game.showUnlockPage(this.level, this.levelGoals[this.level + 1]);
          } else {
            if (MemoryGame.bestScores[this.level] < this.score && MemoryGame.maxLevelReached - 1 > this.level) {
              if (this.level < 14) {
                Game.showNewBestPage(this.level, this.levelGoals[this.level + 1], MemoryGame.maxLevelReached > this.level);
              } else {
                Game.showNewBestLastPage(MemoryGame.maxLevelReached > this.level);
              }
            } else if (this.level < 14) {
              Game.showPassedPage(this.level, this.levelGoals[this.level + 1]);
            } else {
              Game.showLastLevelPage();
            }
          }

          // The record is taken after the bonus has been added to the score.
          if (MemoryGame.bestScores[this.level] < this.score) {
            MemoryGame.bestScores[this.level] = this.score;
            Game.saveGame(false, false);
          }
          GameCanvas.queueSound(32780, 1);
        }
        break;
      }
      case 16: {
        Game.tickAlias(delta);
        break;
      }
      case 17: {
        if (Game.updatePause(delta)) break;
        this.state = 12;
        break;
      }
    }
    // Reached after any state, but roundTimer only grows in state 10; resetting it to 0 makes the
    // evaluation run once per timeout.
    if (this.roundTimer >= this.phaseLimits[1][this.level]) {
      // Level time is up: evaluate the result
      this.roundIndex = 0;
      this.previousState = this.state;
      this.state = 17;
      this.roundTimer = 0;

      if (this.score >= this.levelGoals[this.level]) {
        if (MemoryGame.firstRun) {
          MemoryGame.firstRun = false;
          Game.saveGame(false, false);
        }
        // A level with no wrong pick goes to state 13, which adds the bonus and chooses the result
        // screen after 2000. Otherwise the screen is chosen here at once.
        if (this.noMistakes) {
          this.state = 13;
          GameCanvas.queueSound(32781, 1);
        } else {
          GameCanvas.queueSound(32780, 1);
        }
        if (this.level < 14) {
          if (!this.noMistakes) {
            if (!GameMenuScreen.tryPlaceSlot(this.level, GameMenuScreen.stageIndex5)) {
              Game.showUnlockPage(this.level, this.levelGoals[this.level + 1]);
            } else {
              if (MemoryGame.bestScores[this.level] < this.score && MemoryGame.maxLevelReached - 1 > this.level) {
                Game.showNewBestPage(this.level, this.levelGoals[this.level + 1], MemoryGame.maxLevelReached > this.level);
              } else {
                Game.showPassedPage(this.level, this.levelGoals[this.level + 1]);
              }
            }
          }
        } else if (!this.noMistakes) {
          Game.showLastLevelPage();
        }
        // Example: passing level 2 sets maxLevelReached to 3 if it was lower.
        if (this.level + 1 > MemoryGame.maxLevelReached) {
          MemoryGame.maxLevelReached = (byte)(this.level + 1);
          Game.saveGame(false, false);
        }
      } else {
        GameCanvas.queueSound(32782, 1);
        Game.showFailedPage(this.levelGoals[this.level]);
      }
      // On the no-bonus path the record is saved here; the bonus path saves it in state 13
      // instead.
      if (MemoryGame.bestScores[this.level] < this.score && this.state != 13) {
        MemoryGame.bestScores[this.level] = this.score;
        Game.saveGame(false, false);
      }
    }
  }

  /**
   * Draws the scene for the current state, then the intro layer and, outside states 0, 1 and 2,
   * the HUD.
   */
  public final void render(Graphics g) {
    if (this.state != 0) {
      Renderer.drawTextLines(g);
    }
    switch (this.state) {
      case 1: {
        Game.drawAnswers(g);
        break;
      }
      case 2: {
        Game.drawLevelChoice(g);
        break;
      }
      case 4:
      case 5: {
        if (this.state == 5) {
          this.drawTargets(g, this.timer);
          Renderer.drawMedals(g, (byte)-1, (byte)2);
        }
        if (this.elapsed >= 2000) break;
        Renderer.drawTitleBox(g, 82, 120, 90, 3);
        break;
      }
      case 6: 
      case 10: 
      case 17: {
      	boolean hint;
        if (this.state == 6 || this.state == 17 && this.previousState == 6) {
          for (int i = 0; i < this.targetCells.length; ++i) {
            // Each target icon is drawn at the slot for its index within the layout row chosen by
            // the target count.
            Renderer.drawCharacterIcon(g, this.targetCells[i] + 115, (byte)2, (byte)69, this.slotPositions[this.targetCells.length - 1][i << 1],
                this.slotPositions[this.targetCells.length - 1][(i << 1) + 1], 20);
          }
          if (this.elapsed < 2000) {
            Renderer.drawTitleBox(g, 82, 120, 90, 3);
          }
          Renderer.drawMedals(g, (byte)-1, (byte)2);
        } else if (this.state == 10 || this.state == 17 && this.previousState == 10) {
          int slot = this.selectedCell;
          for (int i = 0; i < 9; ++i) {
            if (i == slot) {
              // Cell i sits at column i % 3 and row i / 3, at x = 80 * column and y = 79 * row +
              // 55. For example, cell 5 is at (160, 134). The selected cell uses image 71, the
              // others use 69.
              Renderer.drawCharacterIcon(g, this.boardCells[i] + 115, (byte)2, (byte)71, i % 3 * 80, i / 3 * 79 + 55, 20);
            } else {
              Renderer.drawCharacterIcon(g, this.boardCells[i] + 115, (byte)2, (byte)69, i % 3 * 80, i / 3 * 79 + 55, 20);
            }
            // Number tags are drawn only on levels 0 to 2.
            if (this.level >= 3 || this.level >= 3) continue;
            // The hint is true for five ticks of every ten, only on level 0 after boardTime passes
            // 3000, and only on the target cell.
            hint = this.timer % 10 < 5 && this.boardTime > 3000 && this.level == 0 ? this.isTarget(this.boardCells[i]) : false;
            Renderer.drawTag(g, i + 1, i % 3 * 80, i / 3 * 79 + 55, 20, hint);
          }
          Renderer.drawMedals(g, (byte)-1, (byte)2);
        }
        if (this.state != 17) break;
        Game.drawProgress(g);
        break;
      }
      case 7: {
        this.drawTargets(g, 3 - this.timer);
        Renderer.drawMedals(g, (byte)-1, (byte)2);
        break;
      }
      case 8: {
        Renderer.drawTitleBox(g, 316, 120, 120, 3);
        Renderer.drawMedals(g, (byte)-1, (byte)2);
        break;
      }
      case 9: {
        this.drawBoard(g, this.timer);
        Renderer.drawMedals(g, (byte)-1, (byte)2);
        break;
      }
      case 11: {
        this.drawBoard(g, 3 - this.timer);
        Renderer.drawMedals(g, (byte)-1, (byte)2);
        break;
      }
      case 12: {
        Game.drawProgress(g);
        break;
      }
      case 13: {
        Renderer.drawTitleBox(g, 39, 120, 120, 3);
        Renderer.drawMedals(g, (byte)-1, (byte)-1);
        break;
      }
      case 15: {
        Game.drawFace(g);
        Renderer.drawHeader(g);
        Renderer.drawLevelSummary(g);
        break;
      }
      case 16: {
        Game.drawSelection(g);
        break;
      }
    }
    Renderer.drawIntro(g);
    if (this.state == 0 || this.state == 2 || this.state == 1) {
      return;
    }
    if (this.state == 17) {
      Game.drawProgress(g);
    } else if (this.state != 12 && this.state != 13 && this.phaseLimits[1][this.level] > 0) {
      // The bar shows the time left, computed as limit minus roundTimer, against the full limit.
      Renderer.drawTimer(g, this.phaseLimits[1][this.level] - this.roundTimer, this.phaseLimits[1][this.level]);
    }
    Renderer.drawLevelSummary(g);
    Renderer.drawHeader(g);
  }

  /**
   * Key codes are single bits: 8192 opens the main menu, and in states 6 and 10, 1024 or 2048
   * opens the selection overlay (state 16), remembering the state to return to.
   */
  public final void keyPressed(int key) {
    switch (this.state) {
      case 0: {
        return;
      }
      case 1: {
        Game.handleCommand(key);
        return;
      }
      case 2: {
        if (Game.handleLevelChoiceKey(key)) {
          this.startLevel(Game.getLevelIndex());
          this.state = 4;
          this.state = 15;
          return;
        }
        break;
      }
      case 4: {
        if (key == 8192) {
          Game.startMain(315, 317, Game.stage);
          return;
        }
        break;
      }
      case 6: {
        if (key == 8192) {
          Game.startMain(315, 317, Game.stage);
        }
        switch (key) {
          case 1024: {
            Game.setSelection(315, false);
            this.savedState = this.state;
            this.state = 16;
            break;
          }
          case 2048: {
            Game.setSelection(317, true);
            this.savedState = this.state;
            this.state = 16;
            return;
          }
        }
        return;
      }
      case 8: {
        if (key == 8192) {
          Game.startMain(315, 317, Game.stage);
          return;
        }
        break;
      }
      case 10: {
        if (this.selectedCell == -1) {
          if (key == 8192) {
            Game.startMain(315, 317, Game.stage);
          }
          switch (key) {
            case 1024: {
              Game.setSelection(315, false);
              this.savedState = this.state;
              this.state = 16;
              break;
            }
            case 2048: {
              Game.setSelection(317, true);
              this.savedState = this.state;
              this.state = 16;
              break;
            }
          }
        }
        // After a correct pick, keys are ignored until state 11 clears selectedCell.
        if (this.selectedCell != -1) return;
        if (this.pendingCell == -1) {
          // Keys 2 to 512 are 2 << cell, mapping to board cells 0 to 8; any other key leaves no
          // pending cell.
          switch (key) {
            case 2: {
              this.pendingCell = 0;
              break;
            }
            case 4: {
              this.pendingCell = 1;
              break;
            }
            case 8: {
              this.pendingCell = 2;
              break;
            }
            case 16: {
              this.pendingCell = 3;
              break;
            }
            case 32: {
              this.pendingCell = 4;
              break;
            }
            case 64: {
              this.pendingCell = 5;
              break;
            }
            case 128: {
              this.pendingCell = 6;
              break;
            }
            case 256: {
              this.pendingCell = 7;
              break;
            }
            case 512: {
              this.pendingCell = 8;
              break;
            }
            default: {
              this.pendingCell = -1;
            }
          }
        }
        if (this.pendingCell == -1) return;

        // A wrong pick scores nothing and clears noMistakes, which removes the bonus for the rest of
        // the level. A correct pick adds scorePerHit and marks the cell.
        if (!isTarget(boardCells[pendingCell])) {
          pendingCell = -1;
          this.selectedCell = -1;
          noMistakes = false;
          GameCanvas.queueSound(16403, 1);
          return;
        } else {
          this.selectedCell = pendingCell;
          timer = -1;
          score += scorePerHit;
          Renderer.formatScore(score);
          GameCanvas.queueSound(16400, 1);
          // Moves the intro layer to the picked cell's top-left corner, offset by 2.
          Renderer.setIntroPosition(
              (this.selectedCell % 3) * 80 - 2,
              (this.selectedCell / 3) * 79 + 55 - 2
          );
          return;
        }
      }
      case 12: {
        // Results: 0 ignores the key, 1 starts the next level (after level 14 it wraps to 0), 2
        // restarts the same level, and 3 switches to stage 29.
        switch (Game.handleCommandOther(key)) {
          case 0: {
            return;
          }
          case 1: {
            Game.musicPlaying = false;
            if (this.level < 14) {
              this.startLevel(this.level + 1);
            } else {
              this.startLevel(0);
            }
            this.state = 4;
            return;
          }
          case 2: {
            Game.musicPlaying = false;
            this.state = 4;
            this.startLevel(this.level);
            return;
          }
          case 3: {
            Game.musicPlaying = false;
            Game.setStage(29);
            return;
          }
        }
        return;
      }
      case 13: {
        return;
      }
      case 16: {
        Game.handleKeyAlias(key);
        // Only 8192 closes the overlay, releasing the menu images and returning to the saved
        // state.
        if (key != 8192) break;
        ImageCache.releaseMenuImages(true, true);
        this.state = this.savedState;
        return;
      }
    }
  }

  /**
   * Releases the same images that state 0 refreshed, including the 20 icons.
   */
  public static void releaseImages() {
    ImageCache.releaseImage(74);
    ImageCache.releaseImage(75);
    ImageCache.releaseImage(97);
    ImageCache.releaseImage(69);
    ImageCache.releaseImage(71);
    ImageCache.releaseImage(95);
    ImageCache.releaseImage(77);
    ImageCache.releaseImage(78);
    for (int imageId = 115; imageId < 135; ++imageId) {
      ImageCache.releaseImage(imageId);
    }
  }

  /**
   * Fills targetCells by rejection sampling: a draw is repeated while it equals an earlier entry.
   * The count must not exceed 20, or the loop cannot finish.
   */
  private void pickTargets() {
    this.targetCells = null;
    this.targetCells = new int[this.levelConfig[1][this.level]];
    for (int i = 0; i < this.levelConfig[1][this.level]; ++i) {
      boolean notDuplicate = false;
      while (!notDuplicate) {
        // Masking with Integer.MAX_VALUE clears the sign bit, so % 20 always gives 0 to 19.
        this.targetCells[i] = 0 + (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 20;
        notDuplicate = true;
        for (int j = 0; j < i; ++j) {
          if (this.targetCells[i] != this.targetCells[j]) continue;
          notDuplicate = false;
        }
      }
    }
  }

  /**
   * Places one randomly chosen target in a random cell. Every other cell gets a value that is
   * neither a target nor repeated on the board, so 20 minus the target count must be at least 8.
   */
  private void layoutBoard() {
    this.boardCells = new int[9];
    // The bound reduces to targetCells.length, giving an index from 0 to length - 1.
    int targetIndex = 0 + (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % (this.targetCells.length - 1 + 1);
    int targetValue = this.targetCells[targetIndex];
    for (int i = 0; i < 9; ++i) {
      this.boardCells[i] = -1;
    }
    this.boardCells[0 + (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 9] = targetValue;
    for (int i = 0; i < 9; ++i) {
      // Skips the cell already holding the target.
      if (this.boardCells[i] != -1) continue;
      boolean unique = false;
      while (!unique) {
        this.boardCells[i] = 0 + (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 20;
        unique = true;
        for (int j = 0; j < this.targetCells.length; ++j) {
          if (this.boardCells[i] != this.targetCells[j]) continue;
          unique = false;
        }
        for (int j = 0; j < i; ++j) {
          if (this.boardCells[i] != this.boardCells[j]) continue;
          unique = false;
        }
      }
    }
  }

  /**
   * A negative frame draws nothing. Frames 0 to 2 draw that rectangle centered in an 80 by 79
   * slot, and higher frames draw image 69 at the slot's corner. For example, frame 2 (width 36) is
   * drawn at slotX + 40 - 18 = slotX + 22.
   */
  private void drawTargets(Graphics g, int frame) {
    for (int i = 0; i < this.targetCells.length; ++i) {
      if (frame < 0) continue;
      if (frame < 3) {
        Renderer.drawImageRegion(g, ImageCache.getImage(95), this.frameRects[frame][0],
            this.frameRects[frame][1], this.frameRects[frame][2], this.frameRects[frame][3], 0,
            this.slotPositions[this.targetCells.length - 1][i << 1] + 40 - this.frameRects[frame][2] / 2,
            this.slotPositions[this.targetCells.length - 1][(i << 1) + 1] + 39 - this.frameRects[frame][3] / 2, 0);
        continue;
      }
      Renderer.drawImageAt(ImageCache.getImage(69), this.slotPositions[this.targetCells.length - 1][i << 1],
          this.slotPositions[this.targetCells.length - 1][(i << 1) + 1], 0, g);
    }
  }

  /**
   * Same frame rules as drawTargets, applied to the nine grid cells at x = 80 * (i % 3) and y = 79
   * * (i / 3) + 55.
   */
  private void drawBoard(Graphics g, int frame) {
    for (int i = 0; i < 9; ++i) {
      if (frame < 0) continue;
      if (frame < 3) {
        Renderer.drawImageRegion(g, ImageCache.getImage(95), this.frameRects[frame][0],
            this.frameRects[frame][1], this.frameRects[frame][2], this.frameRects[frame][3], 0,
            i % 3 * 80 + 40 - this.frameRects[frame][2] / 2,
            i / 3 * 79 + 55 + 39 - this.frameRects[frame][3] / 2, 0);
        continue;
      }
      Renderer.drawImageAt(ImageCache.getImage(69), i % 3 * 80, i / 3 * 79 + 55, 0, g);
    }
  }

  /**
   * Linear scan of targetCells; layoutBoard relies on values being compared directly, so a board
   * holds exactly one match.
   */
  private boolean isTarget(int cellValue) {
    for (int i = 0; i < this.targetCells.length; i++) {
      if (cellValue == this.targetCells[i]) {
        return true;
      }
    }
    return false;
  }
}
