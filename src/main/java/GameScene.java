/*
 * Runs a timed 2x2 grid game over 15 levels, driven by one integer state that update, paint and
 * keyPressed each switch on. State 0 loads images, sounds and per-level tables from /portal.ld,
 * then goes either to state 1 (while tutorialPending is set) or to the level chooser (state 2).
 * During play (state 4) each cell rerolls its content on its own clock, and four keys claim cells
 * that show the wanted item. At time-out the score is checked against the level target, an
 * optional no-miss bonus is shown (state 6), and result pages (states 9 and 5) offer the next
 * level, a retry or an exit. The static scores, unlockedLevel and tutorialPending fields outlive
 * the scene, and every change to them here is followed by Game.saveGame.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScene {
	
	/**
	 * Phase of the scene: 0 load, 1 while tutorialPending, 2 level chooser, 8 face sequence before
	 * play, 4 play, 7 selection overlay, 6 bonus display, 9 result transition, 5 result menu.
	 */
	private int state = 0;

	/**
	 * One past the highest level index passed; finishLevel only ever raises it.
	 */
	public static byte unlockedLevel = 0;
	/**
	 * Row 0 holds each level's length in seconds (the timer is this value times 1000), and row 1
	 * holds the percent chance that a rerolled cell shows the claimable value.
	 */
	private byte[][] levelParams = new byte[2][15];
	/**
	 * Per level, the milliseconds an unclaimed cell stays after its appear animation before it
	 * rerolls.
	 */
	private short[] thresholds = new short[15];
	/**
	 * Per level, the minimum score needed to pass; the pass pages also show the next level's
	 * entry.
	 */
	private short[] targets = new short[15];
	
	/**
	 * Indexed [column][row]. [0] is the kind (0 icon with variant, 1 colour, 2 year label) and [1]
	 * its detail: icon 0-19, colour index 0-7, or label index 0-3, where 0 is the correct year.
	 */
	private byte[][][] cellKinds = new byte[2][2][2];
	private boolean[][] cellRevealed = new boolean[2][2];
	/**
	 * Per-cell clock in ms: set to 194 on a reroll and counted down every frame. Positive values
	 * play the appear animation, a claim resets it to 0, and negative values measure how long the
	 * cell has been showing.
	 */
	private short[][] cellTimers = new short[2][2];
	/**
	 * Variant drawn for a kind-0 cell; only variant 2 can be claimed.
	 */
	private byte[][] cellVariants = new byte[2][2];
	
	/**
	 * Colour index that a kind-1 cell must show to be claimable.
	 */
	private byte currentChoice;
	/**
	 * Year texts for kind-2 cells; labels[0] is the correct one.
	 */
	private String[] labels = new String[4];
	
	/**
	 * Points per claim: kind 0 earns 1x, kind 1 2x and kind 2 3x.
	 */
	private byte bonusUnit;
	/**
	 * Extra points added at level end when no wrong press happened.
	 */
	private byte bonusStep;
	/**
	 * Set by startLevel, cleared by any wrong press, and checked at time-out.
	 */
	private boolean bonusActive;
	
	private byte levelIndex;
	/**
	 * Level countdown in ms during state 4, reused as the 2000 ms bonus display in state 6.
	 */
	private int timer;
	
	private int score;
	
	public static int[] scores = new int[15];
	/**
	 * X offset and width of three frames in image 90, each 78 px high. The frame is cellTimers/65:
	 * for example 194 gives 2, 100 gives 1 and 40 gives 0.
	 */
	private short[][] iconRects = new short[][] { { 0, 82 }, { 82, 78 }, { 160, 82 } };
	public static boolean tutorialPending = true;

	public GameScene() {
		Renderer.loadTextLines(new int[] { 92 });
		Renderer.labelText = GameCanvas.getShapeString(64);
	}
	
	public final void update(long deltaTime) {
		switch (state) {
		case 1:
			// Once Game.updateFrame reports completion, level 0 starts.
			if (Game.updateFrame(deltaTime)) {
				Game.endSession();
				startLevel((byte) 0);
				return;
			}
			break;
		case 2:
			Game.tickDelegate(deltaTime);
			return;
		case 3:
			startLevel((byte) 0);
			return;
		case 0:
			Game.startQuote(35);
			currentChoice = (byte) (CalendarScreen.getColorCode() - 40);
			
			short[] answerValues = new short[labels.length];
			// Entry 0 is the correct answer; tryReveal accepts a kind-2 cell only when it shows
			// label 0.
			answerValues[0] = (short) CalendarScreen.getBirthYear();
			
			// Wrong answers are picked within 30 of the correct one
			for (byte answerIndex = 1; answerIndex < answerValues.length; answerIndex++) {
				do {
					// The modulus is 61, so for 1980 the pick is 1950 plus 0..60, i.e. 1950 to
					// 2010; the loop rejects only the correct value itself.
					answerValues[answerIndex] = (short) (answerValues[0] - 30 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % (answerValues[0] + 30 - (answerValues[0] - 30) + 1));
				} while (answerValues[answerIndex] == answerValues[0]);
			}
			
			for (byte labelIndex = 0; labelIndex < labels.length; labelIndex++) { labels[labelIndex] = Integer.toString(answerValues[labelIndex]); }
			
			// Each refreshImage loads one image and then calls Game.updateQuote.
			ImageCache.refreshImage(74);
			ImageCache.refreshImage(75);
			ImageCache.refreshImage(97);
			ImageCache.refreshImage(77);
			ImageCache.refreshImage(78);
			ImageCache.refreshImage(69);
			ImageCache.refreshImage(79);

			// Ids 63 to 70 all load the same source, so each tint makes a separate solid-colour
			// copy. Colour index n is drawn from image 63 + n, and 69 is loaded untinted above.
			ImageCache.tintImage(63, 0xFF0000, 100, true);
			ImageCache.tintImage(64, 0xFF7800, 100, true);
			ImageCache.tintImage(65, 0xFFE400, 100, true);
			ImageCache.tintImage(66, 0x00FF5A, 100, true);
			ImageCache.tintImage(67, 0x00A2FF, 100, true);
			ImageCache.tintImage(68, 0x6C00FF, 100, true);
			ImageCache.tintImage(70, 0x000000, 100, true);

			// Ids 115-134 are the 20 icons that cellKinds[..][1] indexes.
			for (byte tileIndex = 0; tileIndex < 20; tileIndex++) { ImageCache.refreshImage(tileIndex + 115); }
			
			GameCanvas.loadPlainFont(5);
			Renderer.loadTimerFonts();
			Game.openResource("/portal.ld");
			
			// Values are read in file order, so this sequence must match the layout of /portal.ld.
			bonusUnit = Game.readByte();
			bonusStep = Game.readByte();
			Game.readBytes(levelParams[0]);
			Game.readBytes(levelParams[1]);
			Game.readShorts(thresholds);
			Game.readShorts(targets);
			
			Game.closeResource();
			
			Game.updateQuote();
			Game.startFace();
			
			// Several of these ids are queued later for level end, bonus, failure and cell
			// presses.
			GameCanvas.playSound(32780);
			GameCanvas.playSound(32781);
			GameCanvas.playSound(32782);
			GameCanvas.playSound(16399);
			GameCanvas.playSound(16400);
			GameCanvas.playSound(16401);
			GameCanvas.playSound(16402);
			GameCanvas.playSound(16403);
			
			if (tutorialPending) {
				Game.startGameWith(108, 333, 334);
				Game.buildAnswers(true, true, true);
				state = 1;
			} else {
				Game.startLevelChoice((byte) (unlockedLevel + 1));
				state = 2;
			}
			
			return;
		case 8:
			// Entered from the chooser; play resumes in state 4 once the face sequence finishes.
			if (Game.tickFace(deltaTime)) {
				state = 4;
				return;
			}
			break;
		case 7:
			Game.tickAlias(deltaTime);
			break;
		case 4:
			// Time-out: below the target the level fails. Otherwise the tutorial flag is cleared,
			// then either the no-miss bonus is shown or the level finishes at once.
			if (timer <= 0) {
				timer = 0;
				
				if (score < targets[levelIndex]) {
					Game.showFailedPage(targets[levelIndex]);
					state = 9;
					GameCanvas.queueSound(32782, 1);
					return;
				}
				if (tutorialPending) {
					tutorialPending = false;
					Game.saveGame(false, false);
				}
				if (bonusActive) {
					setScore(score + bonusStep);
					timer = 2000;
					state = 6;
					GameCanvas.queueSound(32781, 1);
					return;
				}
				
				finishLevel();
				GameCanvas.queueSound(32780, 1);
				return;
			}
			
			// Cast back to int because deltaTime is a long.
			timer = (int) (timer - deltaTime);
			
			for (byte columnIndex = 0; columnIndex < 2; columnIndex++) {
				for (byte rowIndex = 0; rowIndex < 2; rowIndex++) {
					short[] columnTimers = cellTimers[columnIndex];
					columnTimers[rowIndex] = (short) (columnTimers[rowIndex] - deltaTime);
					// Unclaimed cells reroll thresholds[level] ms after their animation ends, e.g.
					// 1000 gives about 1194 ms in all. Claimed kind-0 cells reroll at -500, and
					// claimed kind-1 and kind-2 cells at -750, so their icon shows from -500.
					if (!cellRevealed[columnIndex][rowIndex] ? cellTimers[columnIndex][rowIndex] <= -thresholds[levelIndex] : cellTimers[columnIndex][rowIndex] <= -500 && (cellKinds[columnIndex][rowIndex][0] == 0 || cellTimers[columnIndex][rowIndex] <= -750)) { randomizeCell(columnIndex, rowIndex); }
				}
			}
			break;
		case 6:
			timer = (int) (timer - deltaTime);
			if (timer <= 0) {
				finishLevel();
				return;
			}
			break;
		case 9:
			// When updatePause stops returning true, the result menu (state 5) takes over input.
			if (!Game.updatePause(deltaTime)) {
				state = 5;
				return;
			}
			break;
		case 5:
			Game.updatePause(deltaTime);
			return;
		}
	}
	
	/**
	 * Draws the background text every frame, then the layer for the current state; states 4, 6 and
	 * 9 share the grid and the HUD.
	 */
	public final void paint(Graphics g) {
		Renderer.drawTextLines(g);
		switch (state) {
		case 1:
			Game.drawAnswers(g);
			return;
		case 5:
			Game.drawProgress(g);
			Renderer.drawHeader(g);
			Renderer.drawLevelSummary(g);
			return;
		case 8:
			Game.drawFace(g);
			Renderer.drawHeader(g);
			Renderer.drawLevelSummary(g);
			return;
		case 7:
			Game.drawSelection(g);
			break;
		case 2:
			Game.drawLevelChoice(g);
			return;
		case 4:
		case 6:
		case 9:
			int rowIndex;
			int colIndex;
			for (colIndex = 0; colIndex < 2; colIndex++) {
				for (rowIndex = 0; rowIndex < 2; rowIndex++) {
					if (cellTimers[colIndex][rowIndex] > 0) {
						int iconIndex = (byte) (cellTimers[colIndex][rowIndex] / 65);
						Renderer.drawImageRegion(g, ImageCache.getImage(90), iconRects[iconIndex][0], 0, iconRects[iconIndex][1], 78, 0, 22 + colIndex * 118 + iconRects[iconIndex][1] / 2, 75 + rowIndex * 118, 17);
					} else if (cellRevealed[colIndex][rowIndex]) {
						// A claimed cell of kind n shows badge n; kinds 1 and 2 switch after 500
						// ms to the icon rerolled in tryReveal.
						switch (cellKinds[colIndex][rowIndex][0]) {
						case 0:
							Renderer.drawBadge(g, 22 + colIndex * 118, 75 + rowIndex * 118, (byte) 2);
							break;
						case 1:
							if (cellTimers[colIndex][rowIndex] <= -500) {
								Renderer.drawCharacterIcon(g, 115 + cellKinds[colIndex][rowIndex][1], (byte) 2, (byte) 69, 22 + colIndex * 118, 75 + rowIndex * 118, 20);
							} else { Renderer.drawBadge(g, 22 + colIndex * 118, 75 + rowIndex * 118, (byte) 0); }
							break;
						case 2:
							if (cellTimers[colIndex][rowIndex] <= -500) {
								Renderer.drawCharacterIcon(g, 115 + cellKinds[colIndex][rowIndex][1], (byte) 2, (byte) 69, 22 + colIndex * 118, 75 + rowIndex * 118, 20);
							} else { Renderer.drawBadge(g, 22 + colIndex * 118, 75 + rowIndex * 118, (byte) 1); }
							break;
						}
					} else {
						switch (cellKinds[colIndex][rowIndex][0]) {
						case 0:
							Renderer.drawCharacterIcon(g, 115 + cellKinds[colIndex][rowIndex][1], cellVariants[colIndex][rowIndex], (byte) 69, 22 + colIndex * 118, 75 + rowIndex * 118, 20);
							// Hint tags: level 3 and above never show one, level 0 shows them only
							// on claimable cells, and levels 1-2 show them on every cell.
							if (levelIndex >= 3 || (levelIndex == 0 && cellVariants[colIndex][rowIndex] != 2)) { continue; }
							break;
						case 1:
							Renderer.drawImageAt(ImageCache.getImage(63 + cellKinds[colIndex][rowIndex][1]), 22 + colIndex * 118, 75 + rowIndex * 118, 20, g);
							if (levelIndex >= 3 || (levelIndex == 0 && cellKinds[colIndex][rowIndex][1] != currentChoice)) { continue; }
							break;
						case 2:
							Renderer.drawImageRegion(g, ImageCache.getImage(90), iconRects[1][0], 0, iconRects[1][1], 78, 0, 22 + colIndex * 118 + iconRects[1][1] / 2, 75 + rowIndex * 118, 17);
							Renderer.startSlot(5);
							Renderer.drawText(g, labels[cellKinds[colIndex][rowIndex][1]], 22 + colIndex * 118 + iconRects[1][1] / 2, 75 + rowIndex * 118 + 39, 3);
							if (levelIndex >= 3 || (levelIndex == 0 && cellKinds[colIndex][rowIndex][1] != 0)) { continue; }
							break;
						default:
							break;
						}
						
						// The tag number is the bit position of the key that claims the cell:
						// (0,0) gives 1 for key 2, (1,0) gives 3 for key 8, (0,1) gives 7 for key
						// 128, and (1,1) gives 9 for key 512.
						Renderer.drawTag(g, (colIndex << 1) + rowIndex * 6 + 1, 22 + colIndex * 118, 75 + rowIndex * 118, 20, levelIndex == 0);
					}
				}
			}
			
			Renderer.drawHeader(g);
			Renderer.drawLevelSummary(g);
			
			// The HUD depends on the phase: bonus box, result progress, or the running timer
			// against the full level length.
			if (state == 6) {
				Renderer.drawMedals(g, (byte) -1, (byte) -1);
				Renderer.drawTitleBox(g, 39, 120, 173, 3);
			} else if (state == 9) {
				Game.drawProgress(g);
			} else {
				Renderer.drawMedals(g, (byte) -1, (byte) 2);
				Renderer.drawTimer(g, timer, levelParams[0][levelIndex] * 1000);
			}
			
			return;
		}
	}
	
	/**
	 * In play, keys 2, 8, 128 and 512 claim the four cells, and 1024 and 2048 open the selection
	 * overlay.
	 */
	public final void keyPressed(int keyCode) {
		switch (state) {
		case 1:
			Game.handleCommand(keyCode);
			return;
		case 8:
			break;
		case 7:
			Game.handleKeyAlias(keyCode);
			// Key 8192 leaves the overlay and resumes play.
			if (keyCode == 8192) {
				ImageCache.releaseMenuImages(true, true);
				state = 4;
			}
			break;
		case 4:
			switch (keyCode) {
			case 2:
				tryReveal((byte) 0, (byte) 0);
				return;
			case 8:
				tryReveal((byte) 1, (byte) 0);
				return;
			case 128:
				tryReveal((byte) 0, (byte) 1);
				return;
			case 512:
				tryReveal((byte) 1, (byte) 1);
				return;
			case 1024:
				Game.setSelection(333, false);
				state = 7;
				return;
			case 2048:
				Game.setSelection(334, true);
				state = 7;
				return;
			case 8192:
				Game.startMain(333, 334, Game.stage);
			}
			return;
		case 2:
			// startLevel sets state 4, so state 8 is assigned after it to run the face sequence
			// first.
			if (Game.handleLevelChoiceKey(keyCode)) {
				startLevel(Game.getLevelIndex());
				state = 8;
				return;
			}
			break;
		case 5:
			// Result menu: 1 plays the next level, 2 retries this one, and 3 leaves to stage 47.
			switch (Game.handleCommandOther(keyCode)) {
			case 0:
				return;
			case 1:
				Game.musicPlaying = false;
				startLevel((byte) (levelIndex + 1));
				return;
			case 2:
				Game.musicPlaying = false;
				startLevel(levelIndex);
				return;
			case 3:
				Game.musicPlaying = false;
				Game.setStage(47);
				return;
			default:
				return;
			}
		default:
			return;
		}
	}
	
	/**
	 * Does nothing while the cell is animating or already claimed. A correct press scores and
	 * zeroes the timer, which restarts the reroll clock in update. A wrong press plays the miss
	 * sound and forfeits the no-miss bonus, and the cell then expires normally.
	 */
	private void tryReveal(byte columnIndex, byte rowIndex) {
		if (!cellRevealed[columnIndex][rowIndex] && cellTimers[columnIndex][rowIndex] <= 0) {
			switch (cellKinds[columnIndex][rowIndex][0]) {
			case 0:
				cellRevealed[columnIndex][rowIndex] = cellVariants[columnIndex][rowIndex] == 2;
				if (cellRevealed[columnIndex][rowIndex]) {
					setScore(score + bonusUnit);
					GameCanvas.queueSound(16400, 1);
				}
				break;
			case 1:
				cellRevealed[columnIndex][rowIndex] = cellKinds[columnIndex][rowIndex][1] == currentChoice;
				if (cellRevealed[columnIndex][rowIndex]) {
					// The new detail only picks the icon drawn after 500 ms; cellRevealed blocks a
					// second claim.
					cellKinds[columnIndex][rowIndex][1] = (byte) (0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 20);
					setScore(score + (bonusUnit << 1));
					GameCanvas.queueSound(16401, 1);
				}
				break;
			case 2:
				cellRevealed[columnIndex][rowIndex] = cellKinds[columnIndex][rowIndex][1] == 0;
				if (cellRevealed[columnIndex][rowIndex]) {
					cellKinds[columnIndex][rowIndex][1] = (byte) (0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 20);
					setScore(score + (bonusUnit * 3));
					GameCanvas.queueSound(16402, 1);
				}
				break;
			}
			
			if (!cellRevealed[columnIndex][rowIndex]) {
				GameCanvas.queueSound(16403, 1);
				bonusActive = false;
			} else { cellTimers[columnIndex][rowIndex] = 0; }
		}
	}
	
	/**
	 * Frees what state 0 loaded, plus ids 80 and 90. Being static, it can run without a scene
	 * instance.
	 */
	public static void releaseResources() {
		ImageCache.releaseImage(74);
		ImageCache.releaseImage(75);
		ImageCache.releaseImage(80);
		ImageCache.releaseImage(78);
		ImageCache.releaseImage(77);
		ImageCache.releaseImage(97);
		ImageCache.releaseImage(90);
		ImageCache.releaseImage(69);
		ImageCache.releaseImage(79);
		ImageCache.releaseImage(63);
		ImageCache.releaseImage(64);
		ImageCache.releaseImage(65);
		ImageCache.releaseImage(66);
		ImageCache.releaseImage(67);
		ImageCache.releaseImage(68);
		ImageCache.releaseImage(70);

		for (byte tileIndex = 0; tileIndex < 20; tileIndex++) { ImageCache.releaseImage(tileIndex + 115); }

		GameCanvas.freeFont(5);
		Renderer.clearTimerFontImages();
	}

	/**
	 * One roll of 0-31 picks the kind: 0-19 (20 of 32) gives kind 0 using the roll as the icon,
	 * 20-27 (8 of 32) gives colour kind 1, and 28-31 (4 of 32) gives year kind 2. Each kind then
	 * shows its claimable value with a chance of levelParams[1][level] percent.
	 */
	private void randomizeCell(byte columnIndex, byte rowIndex) {
		cellKinds[columnIndex][rowIndex][0] = (byte) (0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 32);
		
		if (cellKinds[columnIndex][rowIndex][0] < 20) {
			cellKinds[columnIndex][rowIndex][1] = cellKinds[columnIndex][rowIndex][0];
			cellKinds[columnIndex][rowIndex][0] = 0;
			if (0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 100 < levelParams[1][levelIndex]) {
				cellVariants[columnIndex][rowIndex] = 2;
			} else {
				cellVariants[columnIndex][rowIndex] = (byte) (0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 2);
			}
		} else if (cellKinds[columnIndex][rowIndex][0] < 28) {
			cellKinds[columnIndex][rowIndex][0] = 1;
			if (0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 100 < levelParams[1][levelIndex]) {
				cellKinds[columnIndex][rowIndex][1] = currentChoice;
			} else {
				// The range width is 7, so an offset of 1-7 mod 8 never equals currentChoice. For
				// example, choice 2 yields 3 to 7, 0 or 1.
				cellKinds[columnIndex][rowIndex][1] = (byte) ((currentChoice + 1 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % (currentChoice + 8 - 1 - (currentChoice + 1) + 1)) % 8);
			}
		} else {
			cellKinds[columnIndex][rowIndex][0] = 2;
			if (0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 100 < levelParams[1][levelIndex]) {
				cellKinds[columnIndex][rowIndex][1] = 0;
			} else {
				// Labels 1-3 hold the wrong years.
				cellKinds[columnIndex][rowIndex][1] = (byte) (1 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 3);
			}
		}
		
		cellRevealed[columnIndex][rowIndex] = false;
		// The 194 ms appear animation must end before tryReveal accepts the cell.
		cellTimers[columnIndex][rowIndex] = 194;
	}
	
	private void setScore(int value) {
		score = value;
		Renderer.formatScore(score);
	}
	
	/**
	 * Resets the score, the bonus flag and all four cells, then sets state 4; callers that need
	 * another state assign it afterwards.
	 */
	private void startLevel(byte index) {
		byte displayLevel = (byte) (index + 1);
		levelIndex = index;
		Renderer.formatRecord(displayLevel);

		// The table holds seconds, so a value of 60 becomes 59999 ms.
		timer = levelParams[0][levelIndex] * 1000;
		timer--;

		bonusActive = true;
		Renderer.thresholdValue = targets[levelIndex];
		setScore(0);

		randomizeCell((byte) 0, (byte) 0);
		randomizeCell((byte) 0, (byte) 1);
		randomizeCell((byte) 1, (byte) 0);
		randomizeCell((byte) 1, (byte) 1);
		state = 4;
	}
	
	/**
	 * Only level 14, the last of 15, avoids reading targets[levelIndex + 1], which keeps that
	 * index in range.
	 */
	private void finishLevel() {
		if (scores[levelIndex] < score) {
			scores[levelIndex] = score;
			Game.saveGame(false, false);
			if (levelIndex == 14) { Game.showNewBestLastPage(unlockedLevel > levelIndex); } 
			else { Game.showNewBestPage(levelIndex, targets[levelIndex + 1], unlockedLevel > levelIndex); }
		} else if (levelIndex == 14) { Game.showLastLevelPage(); } 
		else {Game.showPassedPage(levelIndex, targets[levelIndex + 1]); }

		// Passing level n raises the unlock to n + 1; replaying an earlier level never lowers it.
		if (unlockedLevel < levelIndex + 1) {
			unlockedLevel = (byte) (levelIndex + 1);
			Game.saveGame(false, false);
		}

		state = 9;
	}
}
