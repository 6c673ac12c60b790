/*
 * Runs a lane-based word-tapping minigame as a state machine: update, render and handleKey all
 * switch on the shared state field. State 0 loads images, fonts and per-level tables once, then
 * goes to the tutorial on a first run or to level choice; startLevel sets up lanes and spawn
 * timing and enters play state 4. During play, words spawn at the right edge of one to three lanes
 * and scroll left, and a lane key press scores a target word or marks a distractor as a mistake if
 * a word is in the hit zone. When the timer ends, the score is checked against the level goal, a
 * run without mistakes earns a bonus, and finishLevel stores best scores and unlocks the next
 * level.
 */
import javax.microedition.lcdui.Graphics;

public final class LaneGame {
	/**
	 * 0 loads, 1 tutorial, 2 level choice, 3 starts level 0, 4 play, 5 bonus wait, 6 post-level
	 * menu, 7 selection overlay, 8 intro face before play, 9 waits before the post-level menu.
	 */
	private int state = 0;
	/**
	 * Read from the level resource: bonusStep is added per target hit, penaltyStep is added once
	 * for a level without mistakes, and the two limits are the level indices where play switches
	 * to two and then three lanes.
	 */
	private byte bonusStep, penaltyStep, stage1Limit, stage2Limit;
	/**
	 * Rows 0 to 2 are filled per level 0..14 with speed, hit-zone multiplier and duration in
	 * seconds.
	 */
	private byte[][] levelStats = new byte[5][15];
	/**
	 * Row 0 is the number of spawn slots per level, row 1 how many of those slots carry target
	 * words.
	 */
	private short[][] levelSizes = new short[2][15];
	/**
	 * Minimum score needed to pass each level.
	 */
	private short[] levelGoals = new short[15];
	public static byte unlockedLevel = 0;
	private byte currentLevel;
	private int score;
	private byte laneCount;
	/**
	 * Milliseconds left in the level; state 5 reuses it for the bonus wait.
	 */
	private int timer;
	/**
	 * speed is pixels per 65 ms; scrollStep is the pixels moved in the current update.
	 */
	private short speed, scrollStep;
	/**
	 * scrollStep times hitWindow gives the hit zone width starting at x 11; laneIndex is the lane
	 * of the last spawn.
	 */
	private byte hitWindow, laneIndex;
	private int spawnCountdown, laneTop, laneSpacing;
	private byte selectedLane;
	private boolean noMistakes;
	private byte[] laneObjectCount;
	/**
	 * Per lane, up to 3 entries of {word id, x, hit timer, text width}; a hit timer of 0 means the
	 * word is still moving.
	 */
	private short[][][] laneObjects;
	private boolean[] laneFlashed;
	/**
	 * 500 after a target hit, counting down while the lane blinks; 0 after a press that hit
	 * nothing; negative when idle after a hit.
	 */
	private short[] laneCooldown;
	private String[] labels;
	private boolean[] laneHighlight;
	private byte pulseIndex;
	/**
	 * Background pieces as {objectTypes row, x, y}.
	 */
	private int[][] scrollItems;
	/**
	 * One flag per spawn slot, true for a target word; slotCounter is the next slot to use.
	 */
	private boolean[] targetSlots;
	private short slotCounter;
	/**
	 * crossingTime is the ms a word needs to cross 240 px; spawnInterval is the ms between spawns.
	 */
	private int crossingTime, spawnInterval;
	public static int[] scores = new int[15];

	private final byte[][][] spriteFrames = new byte[][][] {
		{{0, 0, 0}},
		{{11, -3, 0}, {3, 9, 1}, {2, 40, 0}},
		{{12, 31, 2}, {12, 45, 0}},
		{{24, 9, 2}, {32, 33, 2}}
	};
	private final byte[][] pulseFrames = new byte[][] {
		{0, 15, 22}, {15, 16, 25}, {31, 19, 26}, {50, 17, 28}, {67, 17, 22}, {84, 17, 22}
	};
	/**
	 * Rows of image 87 as {source x, source y, width, height, pixels moved per update}.
	 */
	private final short[][] objectTypes = new short[][] {
		{0, 0, 306, 39, 2},
		{0, 39, 153, 20, 2},
		{153, 49, 78, 10, 1}
	};
	public static boolean firstRun = true;

	public LaneGame() {
		if (ImageCache.isSpanish()) Renderer.loadTextLines(new int[]{85, 86}); else Renderer.loadTextLines(new int[]{85});
		Renderer.labelText = GameCanvas.getShapeString(58);
	}

	public final void update(long dt) {
		switch (state) {
		case 0:
			Game.startQuote(11);
			LaneGame _this = this;
			ImageCache.refreshImage(74);
			ImageCache.refreshImage(75);
			ImageCache.refreshImage(85);
			ImageCache.refreshImage(87);
			ImageCache.refreshImage(89);
			ImageCache.refreshImage(88);
			ImageCache.refreshImage(86);
			ImageCache.refreshImage(97);
			ImageCache.refreshImage(77);
			ImageCache.refreshImage(78);
			GameCanvas.loadPlainFont(1);
			Renderer.loadTimerFonts();
			// Reads must follow the resource layout: four bytes, three byte rows, then three short
			// rows.
			Game.openResource("/fastwords.ld");
			_this.bonusStep = Game.readByte();
			_this.penaltyStep = Game.readByte();
			_this.stage1Limit = Game.readByte();
			_this.stage2Limit = Game.readByte();
			Game.readBytes(_this.levelStats[0]);
			Game.readBytes(_this.levelStats[1]);
			Game.readBytes(_this.levelStats[2]);
			Game.readShorts(_this.levelSizes[0]);
			Game.readShorts(_this.levelSizes[1]);
			Game.readShorts(_this.levelGoals);
			Game.closeResource();
			Game.updateQuote();
			_this = this;
			String[] names = CalendarScreen.names();
			_this.labels = new String[5];
			_this.labels[0] = names[0].toUpperCase();
			_this.labels[1] = names[1].toUpperCase();
			_this.labels[2] = GameCanvas.getShapeString(CalendarScreen.firstWordId()).toUpperCase();
			_this.labels[3] = GameCanvas.getShapeString(CalendarScreen.secondWordId()).toUpperCase();
			_this.labels[4] = names[2].toUpperCase();
			// An empty fifth name falls back to the first, so every word id 24..28 has text to
			// draw and measure.
			if (_this.labels[4].length() == 0) {
				_this.labels[4] = _this.labels[0];
			}
			_this = this;
			// Between 3 and 5 background pieces.
			_this.scrollItems = new int[3 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 3][3];
			for (byte i = 0; i < _this.scrollItems.length; i++) {
				_this.scrollItems[i][0] = 0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 3;
				_this.scrollItems[i][1] = 0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 240;
				// y runs from 50 to 296 minus the piece height, so it fits inside the play area; a
				// 39 px piece gets 50..257.
				_this.scrollItems[i][2] = 50 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % (297 - _this.objectTypes[_this.scrollItems[i][0]][3] - 1 - 50 + 1);
			}
			Game.startFace();
			GameCanvas.playSound(16400);
			GameCanvas.playSound(16403);
			// A first run shows the tutorial and then starts level 0; later runs go to level
			// choice with one past unlockedLevel.
			if (firstRun) {
				Game.startGameWith(109, 312, 313);
				Game.buildAnswers(false, true, false);
				state = 1;
			} else {
				Game.startLevelChoice((byte) (unlockedLevel + 1));
				state = 2;
			}
			break;
		case 1:
			if (Game.updateFrame(dt)) {
				Game.endSession();
				startLevel((byte) 0);
			}
			break;
		case 2:
			Game.tickDelegate(dt);
			break;
		case 3:
			startLevel((byte) 0);
			break;
		case 4:
			if (timer <= 0) {
				timer = 0;
				// Below the goal, the fail page shows and state 9 leads to the menu; otherwise a
				// perfect run first waits 2000 ms in state 5 with the bonus added.
				if (score < levelGoals[currentLevel]) {
					Game.showFailedPage(levelGoals[currentLevel]);
					state = 9;
					GameCanvas.queueSound(32782, 1);
				} else {
					if (firstRun) {
						firstRun = false;
						Game.saveGame(false, false);
					}
					if (noMistakes) {
						setScore(score + penaltyStep);
						timer = 2000;
						state = 5;
						GameCanvas.queueSound(32781, 1);
					} else {
						finishLevel();
						GameCanvas.queueSound(32780, 1);
					}
				}
				break;
			}
			_this = this;
			// Background pieces drift right by their row speed and re-enter from the left, fully
			// off-screen, with a new type and height once past x 240.
			for (byte laneIndex = 0; laneIndex < _this.scrollItems.length; laneIndex++) {
				_this.scrollItems[laneIndex][1] += _this.objectTypes[_this.scrollItems[laneIndex][0]][4];
				if (_this.scrollItems[laneIndex][1] > 240) {
					_this.scrollItems[laneIndex][0] = 0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 3;
					_this.scrollItems[laneIndex][1] = -_this.objectTypes[_this.scrollItems[laneIndex][0]][2];
					_this.scrollItems[laneIndex][2] = 50 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % (297 - _this.objectTypes[_this.scrollItems[laneIndex][0]][3] - 1 - 50 + 1);
				}
			}
			_this = this;
			// Spawns stop once the time left is no more than crossingTime, so the last words can
			// still cross the screen.
			if (spawnCountdown <= dt && _this.timer > _this.crossingTime) {
				LaneGame laneGame = _this;
				switch (_this.laneCount) {
				case 2:
					laneGame.laneIndex = (byte) (0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 2);
					break;
				case 3:
					// With three lanes the new lane always differs from the last: (last + 1 + 0 or
					// 1) mod 3, so from lane 2 it picks 0 or 1.
					laneGame.laneIndex = (byte) ((laneGame.laneIndex + 1 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % (laneGame.laneIndex + laneGame.laneCount - 1 - (laneGame.laneIndex + 1) + 1)) % laneGame.laneCount);
				}
				byte laneIndex = laneGame.laneIndex;
				laneGame = _this;
				// Target words come from the first 29 entries, distractors from the 24 after them
				if (_this.targetSlots[laneGame.slotCounter++]) laneGame.laneObjects[laneIndex][laneGame.laneObjectCount[laneIndex]][0] = (short) (0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 29); else laneGame.laneObjects[laneIndex][laneGame.laneObjectCount[laneIndex]][0] = (short) (29 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 24);
				// New words start at the right edge, x 240, with the hit timer at 0.
				laneGame.laneObjects[laneIndex][_this.laneObjectCount[laneIndex]][1] = 240;
				laneGame.laneObjects[laneIndex][_this.laneObjectCount[laneIndex]][2] = 0;
				Renderer.startSlot(1);
				// Width depends on the id range: shapes 139+id for ids below 24, the measured
				// label for 24..28, shapes 163+(id-29) for distractors.
				if (laneGame.laneObjects[laneIndex][_this.laneObjectCount[laneIndex]][0] < 24) laneGame.laneObjects[laneIndex][_this.laneObjectCount[laneIndex]][3] = (short) GameCanvas.getShapeWidth(139 + laneGame.laneObjects[laneIndex][_this.laneObjectCount[laneIndex]][0]); else if (laneGame.laneObjects[laneIndex][_this.laneObjectCount[laneIndex]][0] < 29) laneGame.laneObjects[laneIndex][_this.laneObjectCount[laneIndex]][3] = (short) GameCanvas.measureText(GameCanvas.encodeText(laneGame.labels[laneGame.laneObjects[laneIndex][_this.laneObjectCount[laneIndex]][0] - 24])); else laneGame.laneObjects[laneIndex][_this.laneObjectCount[laneIndex]][3] = (short) GameCanvas.getShapeWidth(163 + laneGame.laneObjects[laneIndex][_this.laneObjectCount[laneIndex]][0] - 29);
				laneGame.laneObjectCount[laneIndex]++;
				// The overshoot is carried over, keeping the average spacing: countdown 0, dt 65,
				// interval 1000 gives 935.
				_this.spawnCountdown += _this.spawnInterval - dt;
			} else {
				_this.spawnCountdown = (int) (_this.spawnCountdown - dt);
			}
			_this = this;
			// Pixels per 65 ms scaled by dt: speed 4 and dt 65 give 26000 / 65 / 100 = 4.
			_this.scrollStep = (short) (_this.speed * dt * 100L / 65L / 100L);
			for (byte laneIndex = 0; laneIndex < _this.laneCount; laneIndex++) {
				if (_this.currentLevel == 0) _this.laneHighlight[laneIndex] = false;
				for (byte objectIndex = 0; objectIndex < _this.laneObjectCount[laneIndex]; objectIndex++) {
					if (_this.laneObjects[laneIndex][objectIndex][2] == 0) {
						_this.laneObjects[laneIndex][objectIndex][1] -= _this.scrollStep;
						// A word is dropped once it and the 82 px frame lie left of x 0; a target
						// lost this way ends the perfect run.
						if (_this.laneObjects[laneIndex][objectIndex][1] < -(_this.laneObjects[laneIndex][objectIndex][3] + 82)) {
							if (_this.laneObjects[laneIndex][objectIndex][0] < 29) _this.noMistakes = false;
							_this.removeObject(laneIndex, objectIndex);
							objectIndex--;
						} else if (_this.currentLevel == 0 && _this.laneObjects[laneIndex][objectIndex][0] < 29 && _this.laneObjects[laneIndex][objectIndex][1] >= 11 && _this.laneObjects[laneIndex][objectIndex][1] - 11 < _this.scrollStep * _this.hitWindow) {
							_this.laneHighlight[laneIndex] = true;
						}
					} else if (_this.laneObjects[laneIndex][objectIndex][2] >= 500) {
						_this.removeObject(laneIndex, objectIndex);
						objectIndex--;
					} else {
						_this.laneFlashed[laneIndex] = true;
						short[] values = _this.laneObjects[laneIndex][objectIndex];
						// The hit timer counts up by dt; the lane cooldown counts down once for
						// each animating word in that lane.
						values[2] = (short) (values[2] + dt);
						if (_this.laneCooldown[laneIndex] > 0) {
							values = _this.laneCooldown;
							values[laneIndex] = (short) (values[laneIndex] - dt);
							// A countdown landing exactly on 0 moves to -1, because 0 is what the
							// button drawing reads as a press that hit nothing.
							if (_this.laneCooldown[laneIndex] == 0) _this.laneCooldown[laneIndex]--;
						}
					}
				}
			}
			Renderer.updateRings();
			timer = (int) (timer - dt);
			break;
		case 5:
			timer = (int) (timer - dt);
			if (timer <= 0) {
				timer = 0;
				finishLevel();
			}
			break;
		case 6:
			Game.updatePause(dt);
			break;
		case 7:
			Game.tickAlias(dt);
			break;
		case 8:
			// The intro face plays before the timer starts; handleKey sets state 8 after
			// startLevel has set 4.
			if (Game.tickFace(dt)) state = 4;
			break;
		case 9:
			// Goes to the post-level menu once the pause update returns false.
			if (!Game.updatePause(dt)) state = 6;
			break;
		}
	}

	public final void render(Graphics gfx) {
		Renderer.drawTextLines(gfx);
		LaneGame _this;
		Graphics target;
		short x1;
		byte index;
		byte j;
		byte frameIndex;
		switch (state) {
		case 1:
			Game.drawAnswers(gfx);
			break;
		case 2:
			Game.drawLevelChoice(gfx);
			break;
		case 4:
		case 5:
		case 9:
			gfx.setColor(3642587);
			// The play area spans y 50 to 297.
			gfx.fillRect(0, 50, 240, 247);
			Renderer.setClipRect(gfx, 0, 50, 240, 247);
			_this = this;
			target = gfx;
			x1 = 87;
			for (index = 0; index < _this.scrollItems.length; index++) {
				Renderer.drawImageRegion(target, ImageCache.getImage(x1), _this.objectTypes[_this.scrollItems[index][0]][0], _this.objectTypes[_this.scrollItems[index][0]][1], _this.objectTypes[_this.scrollItems[index][0]][2], _this.objectTypes[_this.scrollItems[index][0]][3], 0, _this.scrollItems[index][1], _this.scrollItems[index][2], 20);
			}
			_this = this;
			target = gfx;
			for (index = 0; index < _this.laneCount; index++) {
				for (j = 0; j < _this.laneObjectCount[index]; j++) {
					// Lane rows are 69 px tall; the word sits 34 px below the lane top.
					short laneY = (short) (_this.laneTop + index * (69 + _this.laneSpacing) + 34);
					short objectTypeId = _this.laneObjects[index][j][0];
					short posX = _this.laneObjects[index][j][1];
					short cooldownTimer = _this.laneObjects[index][j][2];
					short valWidth = _this.laneObjects[index][j][3];
					Renderer.drawImageRegion(target, ImageCache.getImage(85), cooldownTimer > 0 ? 41 : 0, 0, 41, 30, 0, posX, laneY, 20);
					short frameX = (short) (posX + 39);
					short frameY = (short) (laneY + 6);
					Renderer.drawImageRegion(target, ImageCache.getImage(88), 0, 0, 38, 20, 0, frameX, frameY, 20);
					int textX = frameX + 14;
					// Middle part of the word frame is stretched to the text width
					short endX = (short) Renderer.tileImageX(target, ImageCache.getImage(88), 64, 0, 42, 20, (short) (frameX + 38), frameY, valWidth - 38, 20);
					Renderer.drawImageRegion(target, ImageCache.getImage(88), 39, 0, 24, 20, 0, endX, frameY, 20);
					short pulseX = (short) (endX + 24);
					// Cycles the 6 pulse frames every 65 ms as the timer counts down: timer 650
					// gives 10 % 6 = 4, frame 1; the clamps cover a negative timer, whose
					// remainder would push the index past 5.
					_this.pulseIndex = (byte) (_this.pulseFrames.length - 1 - _this.timer / 65 % _this.pulseFrames.length);
					if (_this.pulseIndex >= _this.pulseFrames.length) _this.pulseIndex = 5;
					if (_this.pulseIndex < 0) _this.pulseIndex = 0;
					Renderer.drawImageRegion(target, ImageCache.getImage(89), _this.pulseFrames[_this.pulseIndex][0], 0, _this.pulseFrames[_this.pulseIndex][1], _this.pulseFrames[_this.pulseIndex][2], 0, pulseX, frameY, 20);
					short textY = (short) (frameY + 1);
					Renderer.startSlot(1);
					if (objectTypeId < 24) Renderer.drawLabel(target, objectTypeId + 139, textX, textY, 20); else if (objectTypeId < 29) Renderer.drawText(target, _this.labels[objectTypeId - 24], textX, textY, 20); else Renderer.drawLabel(target, 163 + (objectTypeId - 29), textX, textY, 20);
					Renderer.setClipRect(target, 0, 50, 240, 247);
				}
			}
			Renderer.resetClip(gfx);
			_this = this;
			target = gfx;
			for (byte i = 0; i < _this.laneCount; i++) {
				// The button shows its pressed frame only while the lane is flashed and the
				// cooldown is exactly 0.
				Renderer.drawImageRegion(target, ImageCache.getImage(86), _this.laneFlashed[i] && _this.laneCooldown[i] == 0 ? 39 : 0, 0, 39, 37, 0, 9, _this.laneTop + i * (69 + _this.laneSpacing) + 31, 20);
				// Blinks the hit overlay every 65 ms while the target cooldown runs.
				if (_this.laneCooldown[i] > 0 && _this.laneCooldown[i] / 65 % 2 == 1) {
					Renderer.drawImageRegion(target, ImageCache.getImage(86), 78, 0, 45, 43, 0, 6, _this.laneTop + i * (69 + _this.laneSpacing) + 31 - 3, 20);
				}
				_this.laneFlashed[i] = false;
				// Levels 0..2 show lane tags: frame 4 for one lane, 1 and 7 for two, 1, 4 and 7
				// for three.
				if (_this.currentLevel < 3) {
					frameIndex = 0;
					switch (_this.laneCount) {
					case 1:
						frameIndex = (byte) (4);
						break;
					case 2:
						frameIndex = (byte) (i == 0 ? 1 : 7);
						break;
					case 3:
						frameIndex = (byte) (i * 3 + 1);
						break;
					}
						Renderer.drawTag(target, frameIndex, 39, _this.laneTop + i * (69 + _this.laneSpacing) + 13, 20, _this.currentLevel == 0 && _this.laneHighlight[i]);
				}
			}
			Renderer.drawRings(gfx);
			// The first run also shows a help text box over the lanes.
			if (firstRun) {
				Renderer.startSlot(1);
				Renderer.drawTextBox(gfx, 314, 0, 60, 240, 320, 0, 17);
			}
			Renderer.drawHeader(gfx);
			Renderer.drawLevelSummary(gfx);
			if (state == 5) {
				Renderer.drawMedals(gfx, (byte) -1, (byte) -1);
				Renderer.drawTitleBox(gfx, 39, 120, 148, 3);
			}
			else if (state == 9) Game.drawProgress(gfx);
			else {
				Renderer.drawMedals(gfx, (byte) -1, (byte) 2);
				Renderer.drawTimer(gfx, timer, levelStats[2][currentLevel] * 1000);
			}
			break;
		case 6:
			Game.drawProgress(gfx);
			Renderer.drawHeader(gfx);
			Renderer.drawLevelSummary(gfx);
			break;
		case 7:
			Game.drawSelection(gfx);
			break;
		case 8:
			Game.drawFace(gfx);
			Renderer.drawHeader(gfx);
			Renderer.drawLevelSummary(gfx);
		}
	}

	public final void handleKey(int keyCode) {
		LaneGame _this;
		switch (state) {
		case 0:
			break;
		case 1:
			Game.handleCommand(keyCode);
			break;
		case 2:
			if (Game.handleLevelChoiceKey(keyCode)) {
				startLevel(Game.getLevelIndex());
				state = 8;
			}
			break;
		case 3:
			break;
		case 4:
			_this = this;
			byte i;
			// Keys 2, 16 and 128 pick the top, middle and bottom lane; keys with no lane for the
			// current count return without a press.
			switch (keyCode) {
			case 2:
				switch (_this.laneCount) {
				case 1:
					return;
				case 2:
				case 3:
					selectedLane = 0;
					break;
				}
				break;
			case 16:
				switch (_this.laneCount) {
				case 1:
					selectedLane = 0;
					break;
				case 3:
					selectedLane = 1;
					break;
				case 2:
					return;
				}
				break;
			case 128:
				switch (_this.laneCount) {
				case 2:
					selectedLane = 1;
					break;
				case 3:
					selectedLane = 2;
					break;
				case 1:
					return;
				}
				break;
			case 1024:
				Game.setSelection(312, false);
				state = 7;
				return;
			case 2048:
				Game.setSelection(313, true);
				state = 7;
				return;
			case 8192:
				// After startMain it falls through to the return, so no lane is checked.
				Game.startMain(312, 313, Game.stage);
			default:
				return;
			}
			// Only the first word in the lane that is still moving and inside the hit zone is
			// taken.
			for (i = 0; i < laneObjectCount[selectedLane]; i++) {
				if (_this.laneObjects[selectedLane][i][2] == 0 && _this.laneObjects[selectedLane][i][1] >= 11 && _this.laneObjects[selectedLane][i][1] - 11 < _this.scrollStep * _this.hitWindow) {
					byte objectIndex = i;
					byte laneId = selectedLane;
					_this = this;
					_this.laneFlashed[laneId] = true;
					// The hit word snaps to x 11 and its hit timer starts at 1, so update animates
					// it and then removes it.
					_this.laneObjects[laneId][objectIndex][1] = 11;
					_this.laneObjects[laneId][objectIndex][2] = 1;
					if (_this.laneObjects[laneId][objectIndex][0] < 29) {
						if (_this.currentLevel == 0) _this.laneHighlight[laneId] = false;
						Renderer.spawnRing(_this.spriteFrames, _this.laneObjects[laneId][objectIndex][1] + 28, _this.laneTop + laneId * (69 + _this.laneSpacing) + 34);
						_this.laneCooldown[laneId] = 500;
						_this.setScore(_this.score + _this.bonusStep);
						GameCanvas.queueSound(16400, 1);
					} else {
						// Hitting a distractor leaves the lane without a blink and ends the
						// perfect run.
						_this.laneCooldown[laneId] = -1;
						_this.noMistakes = false;
					}
					return;
				}
			}
			// Nothing in the zone: a miss sound and the pressed button frame for one render,
			// through cooldown 0.
			GameCanvas.queueSound(16403, 1);
			laneFlashed[selectedLane] = true;
			laneCooldown[selectedLane] = 0;
			break;
		case 5:
			break;
		case 6:
			// 1 plays the next level, 2 replays this one, 3 leaves through stage 32.
			switch (Game.handleCommandOther(keyCode)) {
			case 0:
				break;
			case 1:
				Game.musicPlaying = false;
				startLevel((byte) (currentLevel + 1));
				break;
			case 2:
				Game.musicPlaying = false;
				startLevel(currentLevel);
				break;
			case 3:
				Game.musicPlaying = false;
				Game.setStage(32);
				break;
			}
			break;
		case 7:
			Game.handleKeyAlias(keyCode);
			// Key 8192 closes the overlay, frees the menu images and resumes play.
			if (keyCode == 8192) {
				ImageCache.releaseMenuImages(true, true);
				state = 4;
			}
			break;
		case 8:
			break;
		}
	}

	/**
	 * Frees the images, font, timer fonts and rings that state 0 and startLevel load.
	 */
	public static void releaseResources() {
		ImageCache.releaseImage(74);
		ImageCache.releaseImage(75);
		ImageCache.releaseImage(97);
		ImageCache.releaseImage(77);
		ImageCache.releaseImage(78);
		ImageCache.releaseImage(85);
		ImageCache.releaseImage(86);
		ImageCache.releaseImage(87);
		ImageCache.releaseImage(88);
		ImageCache.releaseImage(89);
		GameCanvas.freeFont(1);
		Renderer.clearTimerFontImages();
		Renderer.releaseRings();
	}

	/**
	 * Resets all per-level state and lane arrays from the tables, then enters play state 4.
	 */
	private void startLevel(byte levelIndex) {
		byte level = (byte) (levelIndex + 1);
		currentLevel = levelIndex;
		Renderer.formatRecord(level);
		speed = levelStats[0][currentLevel];
		hitWindow = levelStats[1][currentLevel];
		timer = levelStats[2][currentLevel] * 1000;
		// Speed 4 gives 240 / 4 * 65 = 3900 ms for a word to cross.
		crossingTime = 240 / speed * 65;
		// Spreads the slots over the time before spawns stop: 60 s, 3900 ms crossing and 20 slots
		// give 56100 / 19 = 2952 ms.
		spawnInterval = (timer - crossingTime) / (levelSizes[0][currentLevel] - 1);
		timer--;
		laneIndex = 0;
		spawnCountdown = 0;
		slotCounter = 0;
		noMistakes = true;
		Renderer.thresholdValue = levelGoals[currentLevel];
		setScore(0);
		LaneGame _this = this;
		// Levels below stage1Limit use one lane, those below stage2Limit two, the rest three.
		if (currentLevel < _this.stage1Limit) _this.laneCount = 1; else if (currentLevel < _this.stage2Limit) _this.laneCount = 2; else _this.laneCount = 3;
		if (_this.laneCount != 2) {
			// Centers the lanes in the 247 px play area: one lane gets top 139, three lanes get
			// 70; two lanes use top 70 with a 69 px gap.
			_this.laneTop = 50 + (247 - _this.laneCount * 69) / 2;
			_this.laneSpacing = 0;
		} else {
			_this.laneTop = 70;
			_this.laneSpacing = 69;
		}
		_this.laneObjectCount = new byte[_this.laneCount];
		_this.laneFlashed = new boolean[_this.laneCount];
		_this.laneCooldown = new short[_this.laneCount];
		_this.laneObjects = new short[_this.laneCount][3][4];
		Renderer.initRings(_this.laneCount);
		if (currentLevel == 0) laneHighlight = new boolean[laneCount]; else laneHighlight = null;
		_this = this;
		_this.targetSlots = new boolean[_this.levelSizes[0][_this.currentLevel]];
		short i = 0, j;
		// Mark random spawn slots as targets; a taken slot moves on to the next free one
		for (; i < _this.levelSizes[1][_this.currentLevel]; i++) {
			// Draws a slot in 0..size-1 and probes forward, wrapping, to the next free one: with
			// slots 3 and 4 of 5 taken, a draw of 3 gives 0; the loop ends only if a free slot
			// exists.
			for (j = (short) (0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % (_this.levelSizes[0][_this.currentLevel] - 1 + 1)); _this.targetSlots[j]; j = (short) ((short) (j + 1) % _this.targetSlots.length)) {}
			_this.targetSlots[j] = true;
		}
		state = 4;
	}

	/**
	 * All score changes go through here so the shown score stays in step.
	 */
	private void setScore(int newScore) {
		score = newScore;
		Renderer.formatScore(score);
	}

	/**
	 * Shifts later entries down over the removed one; callers then step their index back to
	 * revisit that slot.
	 */
	private void removeObject(byte laneIndex, byte objectIndex) {
		laneObjectCount[laneIndex]--;
		for (; objectIndex < laneObjectCount[laneIndex]; objectIndex++) {
			System.arraycopy(laneObjects[laneIndex][objectIndex + 1], 0, laneObjects[laneIndex][objectIndex], 0, 4);
		}
	}

	/**
	 * A new best is saved and reported; otherwise the pass page shows, and level 14 uses its own
	 * pages since no next goal exists.
	 */
	private void finishLevel() {
		if (LaneGame.scores[currentLevel] < score) {
			LaneGame.scores[currentLevel] = score;
			Game.saveGame(false, false);
			if (currentLevel == 14) Game.showNewBestLastPage(unlockedLevel > currentLevel);
			else Game.showNewBestPage(currentLevel, levelGoals[currentLevel + 1], unlockedLevel > currentLevel);
		} else {
			if (currentLevel == 14) Game.showLastLevelPage(); else Game.showPassedPage(currentLevel, levelGoals[currentLevel + 1]);
		}
		// Beating level n unlocks n + 1, for example unlockedLevel 2 and level 2 give 3, and it is
		// saved right away.
		if (unlockedLevel < currentLevel + 1) {
			unlockedLevel = (byte) (currentLevel + 1);
			Game.saveGame(false, false);
		}
		state = 9;
	}
}
