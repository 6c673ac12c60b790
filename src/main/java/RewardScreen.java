/*
 * Mini-game 56 (Game stages 18-20): a mark shows in one of three places, and the player presses
 * that place's key (keypad 4, 5, 6) while it shows. A hit scores, a wrong key or a missed mark
 * costs. Same flow as its siblings: loading quote, tutorial or level picker, face countdown,
 * round, result screens. Its texts (303, 304) are in pack 11.
 */
import javax.microedition.lcdui.Graphics;

public final class RewardScreen {

	/**
	 * Screen states: 0 setup, 1 tutorial, 2 level choice, 8 face countdown, 4 running round, 7
	 * pause selection, 9 result pause, 5 result page.
	 */
	private int state = 0;

	// Best score per level, levels passed, and tutorial still to show; Game saves all three.
	public static int[] bestScores = new int[15];
	public static byte levelsUnlocked = 0;
	public static boolean tutorialPending = true;

	// Per level: round time in seconds and score to pass.
	private static final byte[] LEVEL_TIMES = { 20, 20, 25, 25, 30, 30, 35, 35, 40, 40, 45, 45, 50, 55, 60 };
	private static final short[] LEVEL_GOALS = { 100, 120, 160, 190, 240, 270, 320, 360, 420, 460, 520, 570, 640, 720, 800 };
	private static final int[] PLACE_X = { 40, 120, 200 };
	private static final int PLACE_Y = 150;
	/**
	 * Milliseconds a mark stays before it counts as missed; timers here are in milliseconds, since
	 * LEVEL_TIMES seconds are multiplied by 1000.
	 */
	private static final int MARK_TIME = 1200;
	private static final int HIT = 10;
	private static final int COST = 5;

	private byte level;
	private int timer;
	private int markTimer;
	private byte place;
	private int score;

	public RewardScreen() {
		GameCanvas.loadPack(11);
		Renderer.loadTextLines(new int[] { 83 });
		Renderer.labelText = GameCanvas.getShapeString(56);
	}

	public final void update(long deltaTime) {
		switch (state) {
		case 0:
			Game.startQuote(6);
			ImageCache.refreshImage(74);
			ImageCache.refreshImage(75);
			ImageCache.refreshImage(77);
			ImageCache.refreshImage(78);
			ImageCache.refreshImage(106);
			Renderer.loadTimerFonts();
			Renderer.initEffects();
			Game.updateQuote();
			Game.startFace();

			GameCanvas.playSound(32780);
			GameCanvas.playSound(32782);
			GameCanvas.playSound(16400);
			GameCanvas.playSound(16403);

			// After the tutorial, level 0 starts straight away; otherwise the picker offers levels
			// up to levelsUnlocked + 1.
			if (tutorialPending) {
				Game.startGameWith(109, 303, 304);
				Game.buildAnswers(false, false, true);
				state = 1;
			} else {
				Game.startLevelChoice((byte) (levelsUnlocked + 1));
				state = 2;
			}
			return;
		case 1:
			if (Game.updateFrame(deltaTime)) {
				Game.endSession();
				startLevel((byte) 0);
				state = 8;
			}
			return;
		case 2:
			Game.tickDelegate(deltaTime);
			return;
		case 8:
			if (Game.tickFace(deltaTime)) { state = 4; }
			return;
		case 7:
			Game.tickAlias(deltaTime);
			return;
		case 4:
			// At time-out, pass or fail is decided by the level's goal alone: level 0 needs 100
			// points, for example ten hits with no misses.
			if (timer <= 0) {
				timer = 0;
				if (score < LEVEL_GOALS[level]) {
					Game.showFailedPage(LEVEL_GOALS[level]);
					GameCanvas.queueSound(32782, 1);
					state = 9;
				} else {
					finishLevel();
					GameCanvas.queueSound(32780, 1);
				}
				return;
			}
			timer = (int) (timer - deltaTime);
			markTimer = (int) (markTimer - deltaTime);
			// An unanswered mark costs like a wrong key, then a new mark is placed and its timer
			// restarts.
			if (markTimer <= 0) {
				lose();
				nextMark();
			}
			return;
		case 9:
			if (!Game.updatePause(deltaTime)) { state = 5; }
			return;
		case 5:
			Game.updatePause(deltaTime);
			return;
		}
	}

	public final void draw(Graphics g) {
		Renderer.drawTextLines(g);
		switch (state) {
		case 1:
			Game.drawAnswers(g);
			return;
		case 2:
			Game.drawLevelChoice(g);
			return;
		case 8:
			Game.drawFace(g);
			Renderer.drawHeader(g);
			Renderer.drawLevelSummary(g);
			return;
		case 7:
			Game.drawSelection(g);
			return;
		case 5:
			Game.drawProgress(g);
			Renderer.drawHeader(g);
			Renderer.drawLevelSummary(g);
			return;
		case 4:
		case 9:
			// The key tag under the current mark is highlighted only on level 0.
			for (byte i = 0; i < 3; i++) {
				g.setColor(0xf2eae2);
				Renderer.fillRect(g, PLACE_X[i] - 35, PLACE_Y - 35, 70, 70);
				g.setColor(0x5a3c28);
				g.drawRect(PLACE_X[i] - 35, PLACE_Y - 35, 70, 70);
				Renderer.drawTag(g, 4 + i, PLACE_X[i], PLACE_Y + 45, 17, state == 4 && level == 0 && i == place);
			}
			if (state == 4) {
				g.setColor(0xd03020);
				g.fillArc(PLACE_X[place] - 25, PLACE_Y - 25, 50, 50, 0, 360);
			}
			Renderer.drawEffects(g);
			Renderer.drawHeader(g);
			Renderer.drawLevelSummary(g);
			if (state == 9) {
				Game.drawProgress(g);
			} else {
				Renderer.drawMedals(g, (byte) -1, (byte) 2);
				Renderer.drawTimer(g, timer, LEVEL_TIMES[level] * 1000);
			}
			return;
		}
	}

	public final void handleKey(int keyCode) {
		switch (state) {
		case 1:
			Game.handleCommand(keyCode);
			return;
		case 2:
			if (Game.handleLevelChoiceKey(keyCode)) {
				startLevel(Game.getLevelIndex());
				state = 8;
			}
			return;
		case 7:
			Game.handleKeyAlias(keyCode);
			// Only key 8192 leaves the pause selection and resumes the round.
			if (keyCode == 8192) {
				ImageCache.releaseMenuImages(true, true);
				state = 4;
			}
			return;
		case 4:
			switch (keyCode) {
			case 16:
				press((byte) 0);
				return;
			case 32:
				press((byte) 1);
				return;
			case 64:
				press((byte) 2);
				return;
			case 1024:
				Game.setSelection(303, false);
				state = 7;
				return;
			case 2048:
				Game.setSelection(304, true);
				state = 7;
				return;
			case 8192:
				Game.startMain(303, 304, Game.stage);
				return;
			}
			return;
		case 5:
			// Result page choice: 1 starts the next level, 2 repeats this one, 3 leaves to stage
			// 20.
			switch (Game.handleCommandOther(keyCode)) {
			case 1:
				Game.musicPlaying = false;
				startLevel((byte) (level + 1));
				return;
			case 2:
				Game.musicPlaying = false;
				startLevel(level);
				return;
			case 3:
				Game.musicPlaying = false;
				Game.setStage(20);
				return;
			}
			return;
		}
	}

	public static void release() {
		ImageCache.releaseImage(74);
		ImageCache.releaseImage(75);
		ImageCache.releaseImage(77);
		ImageCache.releaseImage(78);
		ImageCache.releaseImage(106);
		Renderer.clearTimerFontImages();
		Renderer.releaseEffects();
		GameCanvas.unloadPack(11);
	}

	private void press(byte index) {
		if (index == place) {
			setScore(score + HIT);
			Renderer.spawnEffect(PLACE_X[place], PLACE_Y, (byte) 0);
			GameCanvas.queueSound(16400, 1);
			nextMark();
		} else { lose(); }
	}

	private void lose() {
		// The score never drops below 0: 3 becomes 0, 12 becomes 7.
		setScore(score > COST ? score - COST : 0);
		GameCanvas.queueSound(16403, 1);
	}

	// The next mark always moves to one of the two other places.
	private void nextMark() {
		// Masking makes the random value non-negative, so the offset is 1 or 2 and the mark never
		// stays put: from place 2 it moves to 0 or 1.
		place = (byte) ((place + 1 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 2) % 3);
		markTimer = MARK_TIME;
	}

	/**
	 * Keeps Renderer's formatted score in step with the field.
	 */
	private void setScore(int value) {
		score = value;
		Renderer.formatScore(score);
	}

	private void startLevel(byte index) {
		level = index;
		Renderer.formatRecord((byte) (level + 1));
		// A 20 s level starts at 19999 ms.
		timer = LEVEL_TIMES[level] * 1000;
		timer--;
		Renderer.thresholdValue = LEVEL_GOALS[level];
		setScore(0);
		nextMark();
		state = 4;
	}

	private void finishLevel() {
		// Only a strictly higher score replaces the best; a tie does not.
		boolean best = bestScores[level] < score;
		if (best) { bestScores[level] = score; }

		// Level 14 has no following goal, so only the earlier levels read LEVEL_GOALS[level + 1].
		if (level == 14) {
			if (best) { Game.showNewBestLastPage(levelsUnlocked > level); }
			else { Game.showLastLevelPage(); }
		} else if (GameMenuScreen.tryPlaceSlot(level, GameMenuScreen.stageIndex1) && GameMenuScreen.tryPlaceSlot(level, GameMenuScreen.stageIndex3)) {
			if (best) { Game.showNewBestPage(level, LEVEL_GOALS[level + 1], levelsUnlocked > level); }
			else { Game.showPassedPage(level, LEVEL_GOALS[level + 1]); }
		} else { Game.showUnlockPage(level, LEVEL_GOALS[level + 1]); }

		// levelsUnlocked only grows, so replaying an earlier level keeps later levels open.
		if (levelsUnlocked < level + 1) { levelsUnlocked = (byte) (level + 1); }
		tutorialPending = false;
		Game.saveGame(false, false);
		state = 9;
	}
}
