import javax.microedition.lcdui.Graphics;

/**
 * Core gameplay screen for the smile counting game mode.
 * <p>
 * Each level shows the player a stream of faces, some of them smiling.
 * Afterwards the player enters how many smiling faces appeared, and the
 * level is over once its time limit has run out.
 * </p>
 */
public final class SmileLevelScreen {

	/**
	 * Source rectangles of the intro frames taken from image 94.
	 */
	private final int[][] cursorFrames = { 
		{ 0, 15, 17, 12 }, 
		{ 17, 8, 54, 23 }, 
		{ 71, 0, 123, 38 } 
	};
	/**
	 * Source rectangles of the left, middle and right bar pieces taken from image 91.
	 */
	private final int[][] barFrames = { { 0, 0, 6, 42 }, { 7, 0, 4, 42 },
			{ 12, 0, 6, 42 } };

	/**
	 * the base image id to use for faces / numbers.
	 */
	private static int firstFaceImg = 135;
	private static int faceImg = 104;

	/**
	 * Coordinates to use for the animate portrait frames used on the move screen.
	 */
	private final int[][] faceFrames = { { 0, 46, 10, 10 }, { 10, 38, 27, 26 },
			{ 37, 29, 44, 44 }, { 81, 0, 102, 102 } };
	
	/**
	 * The game's current state.
	 */
	private int state = 0;
	
	/**
	 * First run flag.  Determines if the levels have been tried yet.
	 */
	public static boolean firstRun = true;
	
	/**
	 * Counts steps during window animations for loops
	 */
	private int stepCounter = 0;
	
	/**
	 * Schedule for a set of icons to be presented to the player.
	 * Contains integer pairs (imageIndex, typeToshow).
	 */
	private int[][] roundSchedule;
	
	/**
	 * Number of smiling faces in the schedule, which is the expected answer.
	 */
	private int smileTotal = 0;

	/**
	 * Timer that counts image presentation time for each element
	 */
	private long segmentTimer = 0;
	
	/**
	 * Timer that counts total time for a level.
	 */
	private long totalTimer = 0;
	
	/**
	 * The current segment in the schedule
	 */
	private int segmentIndex = 0;
	
	/**
	 * True if the last answer was correct
	 */
	private boolean answerCorrect = true;
	
	/**
	 * the total level score
	 */
	private int score = 0;
	
	/**
	 * the current level number.
	 */
	private int level = 0;
	
	/**
	 * Chosen digit from number pad.
	 */
	private int inputValue = -1;
	
	/**
	 *  Bonus points awarded to the player for getting the correct answer
	 */
	private static short bonusPoints;
	
	/**
	 * Bonus points added when a level is cleared without mistakes
	 */
	private static short stepPoints;
	
	/**
	 * Level data read from a file: target scores, segment lengths and schedule lengths.
	 */
	private static short[][] levelData = new short[3][15];
	
	/**
	 * Time limit of each level.
	 */
	private static int[] levelTimes = new int[15];
	
	/**
	 * The length of an icon segment presentation
	 */
	private long segmentLength = 0;
	
	/**
	 * The maximum allowed time on a level
	 */
	private long timeLimit = 0;
	
	/**
	 * True while the player has made no mistake on the current level
	 */
	private boolean firstAttempt = true;
	
	/**
	 * Best score of each level.
	 */
	public static int[] bestScores = new int[15];
	
	/**
	 * Counts the smiling faces shown so far (first level only)
	 */
	private int smileCount = 0;
	
	/**
	 * Time spent in the bonus state.
	 */
	private int bonusTimer = 0;
	
	/**
	 * The highest level reached.
	 */
	public static byte highestLevel = 0;
	
	/**
	 * State to return to after the selection screen.
	 */
	private int savedState = 0;
	
	public SmileLevelScreen() {
		state = 0;
		totalTimer = 0;
		segmentTimer = 0;
		firstAttempt = true;
		
		Renderer.labelText = GameCanvas.getShapeString(60);
	}

	/**
	 * Main update function.
	 * This function is called every frame.
	 * 
	 * @param delta
	 *            time elapsed since the previous frame.
	 */
	public final void update(long delta) {
		int i;

		switch (state) {
		
		//Init----------------------------------------------------------------------------------------------
		case 0:
			Game.startFace();
			Game.startQuote(27);
			
			//Load the main image block for the move game mode
			Renderer.loadTextLines(new int[] { 325, 326 });

			//read level data
			Game.openResource("/countthesmiles.ld");
			bonusPoints = (short) Game.readByte();
			stepPoints = (short) Game.readByte();
			Game.readShorts(levelData[0]);
			Game.readInts(levelTimes);
			Game.readShorts(levelData[1]);
			Game.readShorts(levelData[2]);

			Game.closeResource();
			
			ImageCache.refreshImage(32);
			ImageCache.refreshImage(77);
			ImageCache.refreshImage(78);
			ImageCache.refreshImage(97);
			ImageCache.refreshImage(94);
			ImageCache.refreshImage(91);
			ImageCache.refreshImage(faceImg);

			for (i = 0; i < 20; i++) {
				ImageCache.refreshImage(firstFaceImg + i);
			}
			
			GameCanvas.playSound(32780);
			GameCanvas.playSound(32781);
			GameCanvas.playSound(32782);

			GameCanvas.playSound(16399);
			GameCanvas.playSound(16400);
			GameCanvas.playSound(16403);

			Renderer.resetPopup();
			Renderer.thresholdValue = levelData[0][0];
			Renderer.formatScore(0);
			
			//show quote screen
			if (firstRun) {
				Game.startGameWith(108, 323, 324);
				Game.buildAnswers(false, false, true);
				Renderer.formatRecord((byte) (1));
				state = 1;
			} else {
				Game.startLevelChoice((byte) (highestLevel + 1));
				state = 2;
			}
			break;
		//--------------------------------------------------------------------------------------------------
		//unlock the first level quote screen----------------------------------------------------------------
		case 1:
			if (Game.updateFrame(delta)) {
				Game.endSession();
				state = 4;
				state = 14;
			}
			break;
		
		//load levels screen----------------------------------------------------------------------------
		case 2:
			Game.tickDelegate(delta);
			break;
		
		//Change animation----------------------------------------------------------------------
		case 4:
			stepCounter++;

			if (stepCounter > 3) {
				stepCounter = 0;
				if (answerCorrect) {
					loadLevel(level);
				}
				segmentIndex = 0;
				inputValue = -1;
				state = 5;
				smileCount = 0;
			}
			break;
		//--------------------------------------------------------------------------------------------------
		// Level game loop----------------------------------------------------------------------------------
		case 5:
			if (level == 0) {
				if (segmentTimer == 0 && roundSchedule[segmentIndex][1] == 2) {
					smileCount++;
				}
			}
			
			//Add time to the segment timer
			segmentTimer += delta;
			totalTimer += delta;
			
			if (segmentTimer > segmentLength) {
				segmentTimer = 0;
				segmentIndex++;
			}

			if (segmentIndex >= roundSchedule.length) {
				state = 6;
			}
			break;
		//--------------------------------------------------------------------------------------------------
		//Change animation----------------------------------------------------------------------
		case 6:
			stepCounter++;

			if (stepCounter > 3) {
				stepCounter = 0;
				state = 7;
			}
			break;
		//--------------------------------------------------------------------------------------------------
		//Choose Number State----------------------------------------------------------------------------
		case 7:
			stepCounter++;
			if (stepCounter > 8) {
				stepCounter = 0;
				state = 8;
			}
			break;
		//--------------------------------------------------------------------------------------------------
		//Choose Number State----------------------------------------------------------------------------
		case 8:	
			totalTimer += delta;	
			stepCounter++;	
		break;
		//--------------------------------------------------------------------------------------------------
		//Wrong Answer Removes the numeric buttons----------------------------------------------------------------
		case 9:
			stepCounter++;
			if (stepCounter > 8) {
				stepCounter = 8;
				state = 10;
			}
			break;
		//--------------------------------------------------------------------------------------------------
		//animate the equals sign back onto the screen----------------------------------------------------------------
		case 10:
			stepCounter--;
			if (stepCounter <= 0) {
				stepCounter = 0;
				state = 4;
				Renderer.resetPopup();
			} else {
				//check to see if the level is over (based on time)
				if (totalTimer >= timeLimit) {
					state = 16;
					totalTimer = 0;
					if (score >= levelData[0][level]) {
						if(firstRun)
						{
							firstRun = false;
							Game.saveGame(false, false);
						}
						//a level cleared without mistakes goes on to the bonus state
						if (firstAttempt) {
							GameCanvas.queueSound(32781, 1);
							state = 11;
						} else {
							GameCanvas.queueSound(32780, 1);
						}
						//the bonus state chooses the result screen itself
						if (!firstAttempt) {
						if (bestScores[level] < score && highestLevel - 1 > level) {
							if(!GameMenuScreen.tryPlaceSlot(level, GameMenuScreen.stageIndex6))
							{	
								//placement failed
								Game.showUnlockPage(level, levelData[0][level+1]);
							}
							else
							{
								if (level < 14) {
									Game.showNewBestPage(level, levelData[0][level+1], highestLevel > level);
								} else {
									Game.showNewBestLastPage(highestLevel > level);
								}
							}
						} else {
							if(level < 14 && !GameMenuScreen.tryPlaceSlot(level, GameMenuScreen.stageIndex6))
							{	
								//placement failed
								Game.showUnlockPage(level, levelData[0][level+1]);
							}
							else
							{
								if (level < 14) {
									Game.showPassedPage(level, levelData[0][level + 1]);
								} else {
									Game.showLastLevelPage();
								}
							}
						}
						}

						if (score > bestScores[level] && !firstAttempt) {
							bestScores[level] = score;
							Game.saveGame(false, false);
						}
						if(level+1 > highestLevel)
						{
							highestLevel = (byte) (level+1);
							Game.saveGame(false, false);
						}
					} else {
						Game.showFailedPage(levelData[0][level]);
						GameCanvas.queueSound(32782, 1);
					}
					firstAttempt = true;
					answerCorrect = true;
				}
			}
			break;
		//--------------------------------------------------------------------------------------------------
		//Level Success State----------------------------------------------------------------------------
		case 11:
			if (bonusTimer == 0) {
				score += stepPoints;
				Renderer.formatScore(score);
			}
			bonusTimer += delta;
			
			if (bonusTimer > 2000) {
				bonusTimer = 0;
				
				state = 16;
				//check if next level is avalible, or we're on the last level
				if (level < 14) {
					if(!GameMenuScreen.tryPlaceSlot(level, GameMenuScreen.stageIndex6))
					{	
						//placement failed
						Game.showUnlockPage(level, levelData[0][level+1]);
					}
					else
					{
						//there is another level to unlock
						//to unlock mode 4 must be better than last score
						if (bestScores[level] < score && highestLevel - 1 > level) {
								Game.showNewBestPage(level, levelData[0][level+1], highestLevel > level);
						} else {
								Game.showPassedPage(level, levelData[0][level+1]);
						}
					}
				} else {
					//This is the last level
					if (bestScores[level] < score) {
							Game.showNewBestLastPage(highestLevel > level);
					} else {
							Game.showLastLevelPage();
					}
				}
				
				if (score > bestScores[level]) {
					bestScores[level] = score;
					Game.saveGame(false, false);
				}
				GameCanvas.queueSound(32780, 1);
			}

			break;
		//--------------------------------------------------------------------------------------------------------
		//Pause Menu-------------------------------------------------------------------------------------------
		case 12:
			Game.updatePause(delta);
			break;
		//--------------------------------------------------------------------------------------------------
		//Intro Quote Screen----------------------------------------------------------------
		case 14:
			if (Game.tickFace(delta)) {
				state = 4;
			}
			break;
		//--------------------------------------------------------------------------------------------------------------
		//Selection screen----------------------------------------------------------------------------------------------
		case 15:
			Game.tickAlias(delta);
			break;
		//--------------------------------------------------------------------------------------------------------------
		//Level end event------------------------------------------------------------------------------------------------
		case 16:
			if (!Game.updatePause(delta)) {
				if (inputValue == smileTotal) {
					Renderer.resetPopup();
				}
				
				state = 12;
			}
			break;
		default:
			break;
		}//end switch
	}

	/**
	 * Main paint routine for the Move Mode. Each of the many elements are
	 * painted based on which stage of the game loop is active.
	 * 
	 * @param g
	 *            Graphics context.
	 */
	public final void paint(Graphics g) {
		if (state != 0) {
			Renderer.drawTextLines(g);
		}

		switch (state) {
		case 1:
			Game.drawAnswers(g);
			break;
		case 2: {
			Game.drawLevelChoice(g);
			break;
		}// **************************************************************************************
		case 4:// **************************************************************************************
				// Intro Animation----------------------------------------------------------
			Renderer.drawImageRegion(g, ImageCache.getImage(faceImg),
					faceFrames[stepCounter][0], faceFrames[stepCounter][1],
					faceFrames[stepCounter][2], faceFrames[stepCounter][3],
					0, 120, 160,
					3);
			
			Renderer.drawMedals(g, (byte) -1, (byte) 2);
			break;
		case 5: {// *****************************************************************************
			int sequence = roundSchedule[segmentIndex][0];
			int faceType = roundSchedule[segmentIndex][1];
			// Draw the current active segment in the round schedule
			Renderer.drawCharacterPanel(g, sequence, (byte) faceType, 240/2, 160, 3);

			if (level == 0) {
				if (roundSchedule[segmentIndex][1] == 2) {
					Renderer.setSlotState(0, 0);
					Renderer.drawText(g, String.valueOf(smileCount), 120, 220, 3);
				}
			}
			
			Renderer.drawMedals(g, (byte) -1, (byte) 2);
			break;
		}// end case
		case 6:// **************************************************************************************
				// Intro Animation----------
			Renderer.drawImageRegion(g, ImageCache.getImage(faceImg), faceFrames[3 - stepCounter][0], faceFrames[3 - stepCounter][1], faceFrames[3 - stepCounter][2], faceFrames[3 - stepCounter][3], 0, 120, 160, 3);
			
			Renderer.drawMedals(g, (byte) -1, (byte) 2);
			break;
		case 7:// **************************************************************************************
			// Intro Animation----------
			if (stepCounter < 3) {
				Renderer.drawImageRegion(g, ImageCache.getImage(94), cursorFrames[stepCounter][0], cursorFrames[stepCounter][1], cursorFrames[stepCounter][2], cursorFrames[stepCounter][3], 0, 120, 220,
						3);
			} else {
				Renderer.drawImageAt(ImageCache.getImage(32), 120, 220, 3, g);
			}

			if (stepCounter > 3) {
				drawCounter(g, 120, 220, ((stepCounter - 4) << 1));
			}
			Renderer.drawMedals(g, (byte) -1, (byte) 2);
			break;
		//////////////////////////////////////////////////////////////////////////////////////////	
		case 9:// ******************************************************************************
			Renderer.drawTitleBox(g, 36, 120, 97, 3);
		case 8:
			// Only draw for the case 8
			if (state == 8) {
				Renderer.setSlotState(0, 0);
				Renderer.drawTextBox(g, 322, 3, 97, 234, 68, 0, 3);
				Renderer.drawMedals(g, (byte) -1, (byte) 2);
			}

			Renderer.drawImageAt(ImageCache.getImage(32), 120, 220, 3, g);
			
			drawCounter(g, 120, 220, 8);

			if (inputValue != -1) { // draw the chosen value
				Renderer.selectFontVariant(0, 0, 0);
				Renderer.drawText(g, String.valueOf(inputValue), 120, 220, 3);
			} else {
				if ((stepCounter % 10) > 5) {
					g.setColor(0);
					Renderer.fillRect(g, 110, 235, 20, 2);
				}
			}
			break;
		//////////////////////////////////////////////////////////////////////////////////////////
		case 11:
			Renderer.drawTitleBox(g, 39, 120, 97, 3);
			Renderer.drawMedals(g, (byte) -1, (byte) -1);
		case 10:
		case 16:
			if (stepCounter < 3) {
				Renderer.drawImageRegion(g, ImageCache.getImage(94), cursorFrames[stepCounter][0], cursorFrames[stepCounter][1], cursorFrames[stepCounter][2], cursorFrames[stepCounter][3], 0, 120, 220,
						3);
			} else {
				Renderer.drawImageAt(ImageCache.getImage(32), 120, 220, 3, g);
			}

			if (stepCounter > 3) {
				drawCounter(g, 120, 220, Math.min(((stepCounter - 4) << 1), 8));
			}

			//show the chosen value
			if (stepCounter > 6) {
				Renderer.selectFontVariant(0, 0, 0);
				Renderer.drawText(g, String.valueOf(inputValue), 120, 220, 3);
			}
			
			//if we got it right, mark it
			if (inputValue == smileTotal) {
				Renderer.drawPopup(g);
			}
			
			if (16 == state)
			{
				Renderer.drawMedals(g, (byte) -1, (byte) -1);
			}
			else if(11 != state)
			{
				Renderer.drawMedals(g, (byte) -1, (byte) 2);
			}
			
			break;
		///**********************************************************
		case 12:// ---------------------------------------------------
			Game.drawProgress(g);
			break;
		case 14:
			Game.drawFace(g);
			Renderer.drawHeader(g);
			Renderer.drawLevelSummary(g);
			break;
		case 15: {
			Game.drawSelection(g);
			break;
		}
		default:
			break;
		}

		//This is drawn on all states except the init, first run and level select states
		if(state != 0 && state != 2 && state != 1)
		{
			if(state == 16)
			{
				Game.drawProgress(g);
			}
			else if(state != 11 && state != 12)
			{
				//draw the countdown timer
				if (timeLimit > 0)
				{
					Renderer.drawTimer(g, Math.max((int) (timeLimit - totalTimer), 1), (int) timeLimit);
				}
			}
			Renderer.drawLevelSummary(g);
			Renderer.drawHeader(g);
		}
	}

	/**
	 * Reacts to key presses for the game's top level state machine.
	 * 
	 * @param keyCode
	 *            Code of the pressed key.
	 */
	public final void keyPressed(int keyCode) {
		switch (state) {
		case 0:
			//do nothing
			break;
		case 1:
			Game.handleCommand(keyCode);
			break;
		case 2: { //load levels
			//if we selected a level................
			if(Game.handleLevelChoiceKey(keyCode))
			{
				loadLevel(Game.getLevelIndex());
				Renderer.thresholdValue = levelData[0][Game.getLevelIndex()];
				state = 4;
				state = 14;
				firstAttempt = true;
			}
			break;
		}//end case 2
		case 4://intro animation
			//nothing to do
			break;
		
		// Gameplay loop---------------------------------------------------------------------------------
		case 5:
			if (keyCode == 8192) {
				Game.startMain(323, 324, Game.stage);
			}
			
			switch (keyCode) {
			case 1024:
				Game.setSelection(323, false);
				savedState = state;
				state = 15;
				break;
		
			case 2048:
				Game.setSelection(324, true);
				savedState = state;
				state = 15;
				break;
			}
			break;
		case 6:
			//nothing to do
			break;
		case 7:
			//nothing to do
			break;
		case 8:
			if (keyCode == 8192) {
				Game.startMain(323, 324, Game.stage);
			}
			
			//choose a number
			switch (keyCode) {
			case 2:
				inputValue = 1;
				break;
			case 4:
				inputValue = 2;
				break;
			case 8:
				inputValue = 3;
				break;
			
			case 16:
				inputValue = 4;
				break;
			case 32:
				inputValue = 5;
				break;
			case 64:
				inputValue = 6;
				break;
			case 128:
				inputValue = 7;
				break;
			case 256:
				inputValue = 8;
				break;
			case 512:
				inputValue = 9;
				break;
				
			default:
				inputValue = -1;
				break;
			}// end switch
			
			if (inputValue != -1) {
				if (inputValue == smileTotal) {
					state = 10;
					stepCounter = 15;
					answerCorrect = true;
					score += bonusPoints;
					Renderer.formatScore(score);
					GameCanvas.queueSound(16400, 1);
				} else {
					state = 9;
					stepCounter = 3;
					answerCorrect = false;
					firstAttempt = false;
					GameCanvas.queueSound(16403, 1);
				}
			}
			switch (keyCode) {
			case 1024:
				Game.setSelection(323, false);
				savedState = state;
				state = 15;
				break;
		
			case 2048:
				Game.setSelection(324, true);
				savedState = state;
				state = 15;
				break;
			}
			break;
		case 9:
			//falling in
			break;
		case 10:
			//drawing equals sign
			break;
		case 11:
			//winning a level
			break;
		case 12:
			switch(Game.handleCommandOther(keyCode))
			{
			case 0:
				break;
			case 1://next level
				Game.musicPlaying = false;
				level++;
				Renderer.formatRecord((byte) (level + 1));
				state = 4;
				score = 0;
				Renderer.thresholdValue = levelData[0][level];
				Renderer.formatScore(score);
				break;
			case 2://retry
				Game.musicPlaying = false;
				state = 4;
				score = 0;
				Renderer.thresholdValue = levelData[0][level];
				Renderer.formatScore(score);
				answerCorrect = true;
				break;
			case 3:
				Game.musicPlaying = false;
				Game.setStage(35);
				break;
			}//end switch(Game.handleCommandOther(keyCode))
			break;
		case 14:
			//intro screen is animating
			break;
		case 15:
			//selection screen
			Game.handleKeyAlias(keyCode);
			if(keyCode == 8192)
			{
				ImageCache.releaseMenuImages(true, true);
				
				state = savedState;
			}
			break;
		default:
			//do nothing
			break;
		}//end switch
	}

	/**
	 * Passes every image used by this game mode to
	 * ImageCache.releaseImage.
	 */
	public static void releaseImages() {

		ImageCache.releaseImage(32);
		ImageCache.releaseImage(77);
		ImageCache.releaseImage(78);
		ImageCache.releaseImage(97);
		ImageCache.releaseImage(94);
		ImageCache.releaseImage(91);
		ImageCache.releaseImage(faceImg);
		for (int i = 0; i < 20; i++) {
			ImageCache.releaseImage(firstFaceImg + i);
		}
	}


	/**
	 * Sets up a level: builds a random schedule of faces, marks
	 * smileTotal of them as smiling and reads the level's timings.
	 * 
	 * @param num
	 *            Level number.
	 */
	private void loadLevel(int num) {
		level = num;

		roundSchedule = null;
		roundSchedule = new int[levelData[2][level]][2];
		smileTotal = (1 + (GameCanvas.random.nextInt() & 0x7fffffff)
				% (Math.min(9, levelData[2][level] - 1) - 1 + 1));

		for (int i = 0; i < roundSchedule.length; i++) {
			roundSchedule[i][0] = 0 + ((GameCanvas.random.nextInt() & 0x7fffffff) % 20) + firstFaceImg;

			if (i > 0) {
				while (roundSchedule[i][0] == roundSchedule[i - 1][0]) {
					roundSchedule[i][0] = 0 + ((GameCanvas.random.nextInt() & 0x7fffffff) % 20) + firstFaceImg;
				}
			}

			roundSchedule[i][1] = 0 + ((GameCanvas.random.nextInt() & 0x7fffffff) % 2);
		}
		

		int moveIndex1 = (0 + (GameCanvas.random.nextInt() & 0x7fffffff)
				% (roundSchedule.length - 1 + 1));
		
		for(int i = 0; i < smileTotal; i++)
		{
			while (roundSchedule[moveIndex1][1] == 2) {
				moveIndex1 = 0 + ((GameCanvas.random.nextInt() & 0x7fffffff)
				% (roundSchedule.length - 1 + 1));
			}

			roundSchedule[moveIndex1][1] = 2;
		}

		segmentLength = levelData[1][level];
		timeLimit = levelTimes[level];
		Renderer.formatRecord((byte) (level + 1));
	}

	/**
	 * Draw routine for the bar animation. The left piece is drawn, then the
	 * middle piece is drawn repeatedly to fill the gap, then the right piece,
	 * so the bar looks like it is pulling open. The bar is always centred
	 * around (120, 220).
	 * 
	 * @param g
	 *            Graphics context.
	 * @param px
	 *            X coordinate (not used).
	 * @param py
	 *            Y coordinate (not used).
	 * @param equSize
	 *            Number of middle pieces to draw.
	 */
	private void drawCounter(Graphics g, int px, int py, int equSize) {
		int xx = 120 - (barFrames[0][2] + barFrames[2][2] + (equSize * barFrames[1][2])) / 2;
		int yy = 220 - barFrames[0][3] / 2;

		Renderer.drawImageRegion(g, ImageCache.getImage(91),
				barFrames[0][0], barFrames[0][1], barFrames[0][2],
				barFrames[0][3], 0, 
				xx,
				yy,
				0);
		
		int i = 0;
		//draw the center elements
		while (i < equSize) {
			Renderer.drawImageRegion(g, ImageCache.getImage(91),
					barFrames[1][0], barFrames[1][1], barFrames[1][2],
					barFrames[1][3], 0, 
					xx + barFrames[0][2] + (i * barFrames[1][2]),
					yy,
					0);
			i++;
		}
		
		Renderer.drawImageRegion(g, ImageCache.getImage(91),
				barFrames[2][0], barFrames[2][1], barFrames[2][2],
				barFrames[2][3], 0, 
				xx + barFrames[0][2] + (equSize * barFrames[1][2]),
				yy, 
				0);
	}
}
