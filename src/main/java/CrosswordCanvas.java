/*
 * Runs a timed word-search game on a MIDP Graphics canvas. The caller drives update(elapsed),
 * paint(g) and keyPressed(key), and all three read one shared integer state; paint also changes
 * that state at the end of the intro and after a cleared grid is rebuilt. buildGrid picks words
 * from a 24-entry string pool and from five extra words built from CalendarScreen data, gives each
 * a direction, places them with placeWord and fills the remaining cells with spare letters. During
 * play the player moves a cursor, starts a selection and presses a direction key; trySelect
 * accepts this only when an unfound word starts at that cell in exactly that direction, and
 * clearing every word builds a fresh grid while the score and timer carry on. When time runs out
 * the level is judged against its target, and best scores and the unlocked count are updated and
 * saved.
 */
import javax.microedition.lcdui.Graphics;

public final class CrosswordCanvas
{
    /**
     * Five upper-case extra words, filled in state 0; index i here corresponds to id i + 24 in
     * wordUsed and wordIds.
     */
    private String[] bonusWords;
    /**
     * One flag per candidate for the current pick: entries 0..23 are pool strings and 24..28 are
     * bonusWords entries. Each buildGrid pass starts again with a fresh array.
     */
    private boolean[] wordUsed;
    private String[] words;
    /**
     * Parallel to words, holds the candidate id of each chosen word. A value below 24 is a pool
     * string, fetched as shape string id + 139; 24 or more is a bonus word, and trySelect uses
     * this to grant extra time.
     */
    private byte[] wordIds;
    /**
     * For each word, the cell {x, y} where it starts when read forwards, as stored by setWordPos;
     * trySelect and updateHint compare the selection start and the cursor against it.
     */
    private byte[][] wordPos;
    /**
     * Set by trySelect; found words drop out of the word list, the hints and any further matching.
     */
    private boolean[] wordFound;
    // direction bits: 1 right, 2 down, 4 down-right, 16 up-right, 8 reversed
    private byte[] wordDir;
    /**
     * Working grid of characters indexed [x][y], used only while buildGrid places words. '\0'
     * marks an empty cell, and the array is dropped once glyphs is built.
     */
    private char[][] letters;
    /**
     * For each cell [x][y], the encoded one-byte text that drawGrid draws, taken from a placed
     * letter or from a spare filler letter.
     */
    private byte[][][] glyphs;
    /**
     * Cells covered by found words; drawGrid gives them their own frame.
     */
    private boolean[][] marked;
    private byte gridWidth;
    private byte gridHeight;
    /**
     * Intro counters that update steps in state 6: rows of the growing column, half-width of the
     * revealed strip, then an index into introFrames. State 7 runs introSpread back down to 0.
     */
    private int introRows = 1;
    private int introSpread = 1;
    private int introFrame = 0;
    /**
     * Animation value per letter of the last found word: -1 draws a plain highlight, while 0 or 1
     * selects a trailFrames region. stepTrail shifts the values once per update.
     */
    private int[] trail = new int[0];
    /**
     * Static, so it outlives instances. While true, state 0 opens the tutorial and drawWordPanel
     * draws the help box; it is cleared the first time any level is passed.
     */
    public static boolean tutorialPending = true;
    /**
     * Full direction code of the unfound word whose forward start lies under the cursor, or -1.
     * updateHint sets it and paint uses it to choose the hint arrow.
     */
    private byte hintDir = -1;
    /**
     * Remaining milliseconds. update subtracts elapsed time and bonus words add to it; buildGrid
     * leaves it untouched, so one level can span several grids.
     */
    private int timeLeft;
    /**
     * Milliseconds before hints may appear in tutorial levels. It is 2000 on creation and again in
     * state 0, and startLevel does not reset it.
     */
    private int hintDelay = 2000;
    /**
     * Highest level count passed so far; it is raised only in state 1 on a pass, and state 0
     * passes levelsUnlocked + 1 to the level choice.
     */
    public static byte levelsUnlocked = 0;
    /**
     * Best score per level index, 15 entries to match the level tables.
     */
    public static int[] bestScores = new int[15];
    /**
     * Forward start and end cells of the last found word, which drawGrid uses to draw the trail;
     * -1 means no trail, and buildGrid resets all four.
     */
    private int lineStartX = -1;
    private int lineStartY = -1;
    private int lineEndX = -1;
    private int lineEndY = -1;
    /**
     * Points per found word, points for clearing a grid and seconds added per bonus word, read in
     * this order from the level resource.
     */
    private byte wordPoints;
    private byte clearBonus;
    private byte bonusSeconds;
    /**
     * Per level, row [0] holds grid heights and row [1] holds grid widths.
     */
    private byte[][] gridSizes = new byte[2][15];
    /**
     * Per level, row [0] is the number of pool words and row [1] the number of bonus words to
     * pick. buildGrid may move a level's bonus count into row [0] permanently when no bonus word
     * fits.
     */
    private byte[][] wordCounts = new byte[2][15];
    /**
     * Per-level minimum score to pass; startLevel also hands it to Renderer.thresholdValue.
     */
    private short[] targetScores = new short[15];
    private int[] timeLimits = new int[15];
    /**
     * Per-level direction mask using the same bits as wordDir. Exactly 1, 2 or 4 gives every word
     * that direction; any other value mixes the set bits at random, and bit 8 allows reversed
     * words.
     */
    private short[] dirModes = new short[15];
    /**
     * Counts paint calls while a hint is showing; the hint blinks with a period of 20 calls.
     */
    private int blinkTick;
    /**
     * Screen mode shared by update, paint and keyPressed. paint also changes it: 6 becomes 1 when
     * the intro ends, and 7 becomes 6 after the grid is rebuilt.
     */
    private int state = 0;
    /**
     * State to return to when leaving the word-list view (5) or the selection view (9).
     */
    private int prevState = -1;
    private int score;
    /**
     * Static current level index, -1 until startLevel first runs.
     */
    private static byte level;
    /**
     * Per level, a page value handed to Game.drawMeter before the level starts, or -1 for none.
     * Any value other than -1 also turns on movement hints during play.
     */
    private final int[] tutorialPages = {306, -1, 307, -1, -1, -1, -1, 308, -1, 309, -1, -1, -1, -1, -1};
    private int cursorX = 0;
    private int cursorY = 0;
    /**
     * Pixel centre of cell (0,0); cell (x, y) is centred at originX + 16x, originY + 16y.
     */
    private int originX;
    private int originY;
    /**
     * Cursor cell recorded when a selection starts; trySelect compares it with each word's forward
     * start.
     */
    private int[] selStart;
    private boolean selecting;
    /**
     * Source regions {x, y, width, height}. guideFrames[0] is drawn on the column guide and
     * guideFrames[1] on the row guide.
     */
    private int[][] guideFrames = {{0, 0, 15, 11}, {15, 0, 11, 15}};
    private int[][] trailFrames = {{0, 1, 17, 22}, {17, 0, 17, 23}};
    private int[][] introFrames = {{0, 14, 17, 12}, {17, 8, 54, 23}, {71, 0, 123, 38}};
    /**
     * Arrow regions in image 81, indexed by the arrow number that paint chooses from hintDir.
     */
    private static int[][] arrowFrames = {
        { 0,  0, 20, 20},
        {20,  0, 14, 20},
        {34,  0, 14, 20},
        {48,  0, 14, 20},
        {63,  0, 15, 20},
        {78,  0, 15, 20},
        {93,  0, 15, 20},
        {108, 0, 20, 20}
    };

    /**
     * Regions in image 10: index 0 is the cursor frame, 1 the selection and trail highlight, 2 the
     * mark for found cells.
     */
    private final int[][] cellFrames = {{0, 0, 21, 21}, {21, 2, 17, 17}, {38, 2, 17, 17}};

    /**
     * Only prepares renderer text and starts in state 0, where update does all loading. Setting
     * level to -1 makes the next startLevel always format the record text.
     */
    public CrosswordCanvas()
    {
        Renderer.loadTextLines(new int[] { 84 });

        state = 0;
        level = -1;

        Renderer.labelText = GameCanvas.getShapeString(57);
    }

    /**
     * Sets up a level. It refreshes the record text only when the index changes, restores the full
     * time limit, builds a grid, zeroes the score and publishes the target. It then chooses the
     * first state: 10 for level 0, 4 when the level has a tutorial page, otherwise 6, which starts
     * the intro directly.
     */
    private void startLevel(byte newLevel)
    {
        if (newLevel != level)
        {
            level = newLevel;
            Renderer.formatRecord((byte)(newLevel + 1));
        }

        // Runs on every start, including replays, because buildGrid never touches the timer.
        timeLeft = timeLimits[level];

        buildGrid();

        score = 0;
        Renderer.thresholdValue = targetScores[level];
        Renderer.formatScore(score);

        if (level == 0)
        {
            state = 10;
            return;
        }
        // Game.resetState runs before the tutorial page appears; in state 4, certain keys then
        // lead on to state 10.
        if (tutorialPages[level] != -1)
        {
            Game.resetState();
            state = 4;
            return;
        }
        state = 6;
    }

    /**
     * Builds a fresh puzzle for the current level and resets the cursor, selection, trail and
     * intro counters. It repeats whole passes of pick, sort, orient and place until every word
     * fits, then turns letters into glyphs and restores words to lower-case reading order for the
     * list.
     */
    private void buildGrid()
    {
        selecting = false;
        cursorX = 0;
        cursorY = 0;

        gridWidth = gridSizes[1][level];
        gridHeight = gridSizes[0][level];

        // Longest word allowed. A fixed direction 1 or 2 uses only its own axis and a fixed
        // diagonal uses the shorter side; mixed modes use the longer side because a long word can
        // still turn to fit. For 8 wide by 10 tall this gives 8, 10, 8 or 10.
        byte maxLen;
        switch (dirModes[level])
        {
            case 1: maxLen = gridWidth; break;
            case 2: maxLen = gridHeight; break;
            case 4: maxLen = (byte)Math.min(gridWidth, gridHeight); break;

            default: maxLen = (byte)Math.max(gridWidth, gridHeight); break;
        }

        // A failed pick or placement leaves retry true, so the next pass starts over with new
        // empty arrays.
        boolean retry;
        do
        {
            retry = true;

            wordUsed = new boolean[29];
            words = new String[wordCounts[0][level] + wordCounts[1][level]];
            wordFound = new boolean[words.length];
            wordIds = new byte[words.length];
            wordPos = new byte[words.length][2];

            // dictionary words
            boolean picked = true;
            // Pool words fill their part of words from the last slot downward, because left is
            // decremented before it is used as an index.
            byte left = wordCounts[0][level];
            while (picked && left > 0)
            {
                // Random start among the 24 pool ids, then linear probing with wrap-around, so
                // each id is checked at most once per word. Arriving back at start means no unused
                // id fits, and picking ends with picked false.
                byte start = (byte)(0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 24);
                byte id = start;

                while (true)
                {
                    if (wordUsed[id])
                    {
                        if ((id = (byte)((id + 1) % 24)) == start)
                        {
                            picked = false;
                            break;
                        }
                    }
                    else
                    {
                        String s;
                        // A pool word fits with 3 to maxLen letters inclusive.
                        if ((s = GameCanvas.getShapeString(id + 139)).length() >= 3 && s.length() <= maxLen)
                        {
                            left--;
                            wordUsed[id] = true;
                            words[left] = s;
                            wordIds[left] = id;
                            break;
                        }
                        if ((id = (byte)((id + 1) % 24)) == start)
                        {
                            picked = false;
                            break;
                        }
                    }
                }
            }

            // the player's own words
            if (picked)
            {
                // Bonus words fill the slots after the pool part, at index wordCounts[0][level] +
                // bonusLeft.
                byte bonusLeft = wordCounts[1][level];
                bonus:
                while (bonusLeft > 0)
                {
                    // Same probing over the 5 bonus ids; continue bonus restarts it from a new
                    // random point for the next word.
                    byte start = (byte)(0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 5);
                    byte id = start;

                    while (true)
                    {
                        if (wordUsed[id + 24])
                        {
                            if ((id = (byte)((id + 1) % 5)) == start)
                            {
                                // Wrapping round after at least one bonus word was taken hands the
                                // remaining slots to fillBonus instead of failing the pass.
                                if (bonusLeft < wordCounts[1][level])
                                {
                                    fillBonus(bonusLeft);
                                    break bonus;
                                }
                                picked = false;
                                break bonus;
                            }
                        }
                        else if (bonusWords[id].length() >= 3 && bonusWords[id].length() < maxLen)
                        {
                            // Unlike pool words, bonus words must be strictly shorter than maxLen.
                            bonusLeft--;
                            wordUsed[id + 24] = true;
                            words[bonusLeft + wordCounts[0][level]] = bonusWords[id];
                            wordIds[bonusLeft + wordCounts[0][level]] = (byte)(id + 24);
                            continue bonus;
                        }
                        else if ((id = (byte)((id + 1) % 5)) == start)
                        {
                            if (bonusLeft < wordCounts[1][level])
                            {
                                fillBonus(bonusLeft);
                                break bonus;
                            }
                            // When no bonus word fits at all, this level's bonus count is added to
                            // its pool count, so every later pass picks pool words only.
                            if (bonusLeft == wordCounts[1][level])
                            {
                                wordCounts[0][level] += wordCounts[1][level];
                                wordCounts[1][level] = 0;
                            }
                            picked = false;
                            break bonus;
                        }
                    }
                }
            }

            if (picked)
            {
                // longest words first
                byte last = (byte)(words.length - 1);
                // Sorts by falling length. After a swap, idx steps back one slot (-2 plus the
                // loop's ++) so that the longer word keeps moving forward, and ids travel with
                // their words. For example, lengths 3, 4, 6 end as 6, 4, 3, and placement then
                // runs longest first.
                for (byte idx = 0; idx < last; idx++)
                {
                    if (words[idx].length() < words[idx + 1].length())
                    {
                        String s = words[idx + 1];
                        words[idx + 1] = words[idx];
                        words[idx] = s;
                        byte id = wordIds[idx + 1];
                        wordIds[idx + 1] = wordIds[idx];
                        wordIds[idx] = id;
                        if (idx > 0)
                            idx -= 2;
                    }
                }

                wordDir = new byte[words.length];
                switch (dirModes[level])
                {
                    case 1:
                    case 2:
                    case 4:
                        for (byte idx = 0; idx < words.length; idx++)
                            wordDir[idx] = (byte)dirModes[level];

                        break;

                    default:
                    {
                        boolean horizontal = (dirModes[level] & 1) != 0;
                        boolean vertical = (dirModes[level] & 2) != 0;
                        boolean diagonal = (dirModes[level] & 4) != 0;
                        boolean reversed = (dirModes[level] & 8) != 0;

                        // One choice per enabled straight or diagonal bit, in the order 1, 2, 4;
                        // the reversed bit 8 is handled separately below.
                        byte[] choices = new byte[(horizontal ? 1 : 0) + (vertical ? 1 : 0) + (diagonal ? 1 : 0)];

                        byte count = 0;

                        if (horizontal)
                        {
                            count = 1;
                            choices[0] = 1;
                        }

                        if (vertical)
                            choices[count++] = 2;

                        if (diagonal)
                            choices[count] = 4;

                        for (byte idx = 0; idx < words.length; idx++)
                        {
                            // Uniform pick from choices, since choices.length - 1 + 1 is simply
                            // the length.
                            wordDir[idx] = choices[0 + (GameCanvas.random.nextInt() & 0x7fffffff) % (choices.length - 1 + 1)];

                            switch (wordDir[idx])
                            {
                                case 1:
                                    // A word too long for the chosen axis turns to the other axis.
                                    // With width 8, height 10 and 9 letters, horizontal becomes
                                    // vertical.
                                    if (words[idx].length() > gridWidth)
                                        wordDir[idx] = 2;
                                    break;
                                case 2:
                                    if (words[idx].length() > gridHeight)
                                        wordDir[idx] = 1;
                                    break;
                                case 4:
                                    // A diagonal needs the word to fit both sides. A word that is
                                    // too wide turns vertical and one that is too tall turns
                                    // horizontal; half of the remaining diagonals become up-right
                                    // (16).
                                    if (words[idx].length() > gridWidth)
                                    {
                                        wordDir[idx] = 2;
                                        break;
                                    }
                                    if (words[idx].length() > gridHeight)
                                    {
                                        wordDir[idx] = 1;
                                        break;
                                    }
                                    if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 2 == 0)
                                        wordDir[idx] = 16;
                                    break;
                                default:
                                    break;
                            }

                            // When the level sets bit 8, one word in four is reversed. The string
                            // itself is reversed so that placement still writes it left to right
                            // or top down in grid order, and bit 8 in wordDir records the
                            // reversal.
                            if (reversed && 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 4 == 0)
                            {
                                wordDir[idx] |= 8;
                                words[idx] = reverse(words[idx]);
                            }
                        }
                        break;
                    }
                }

                // Every cell starts as '\0', meaning empty.
                letters = new char[gridWidth][gridHeight];

                boolean placedAll = true;
                // placeWord may switch wordDir[idx] to a fallback direction before it succeeds.
                for (byte idx = 0; idx < words.length; idx++)
                {
                    if (placeWord(idx))
                        continue;

                    // swap in a shorter word from the same pool and try again
                    byte len = (byte)words[idx].length();
                    boolean replaced;

                    // When placement fails, the word is swapped for an unused, strictly shorter
                    // one from its own pool, probing from the failed id. The direction stays the
                    // same.
                    if (wordIds[idx] < 24)
                    {
                        byte startId = wordIds[idx];
                        String s = null;
                        replaced = true;
                        do
                        {
                            wordIds[idx] = (byte)((wordIds[idx] + 1) % 24);
                            if (wordIds[idx] == startId)
                            {
                                replaced = false;
                                break;
                            }
                        }
                        // The loop keeps advancing while the id is used, its string has fewer than
                        // 3 letters, or it is not shorter than the failed word. Because of ||, the
                        // string is fetched only for unused ids, so s holds the accepted word when
                        // the loop ends without wrapping.
                        while (wordUsed[wordIds[idx]] || (s = GameCanvas.getShapeString(139 + wordIds[idx])).length() < 3
                                || s.length() >= len);

                        if (replaced)
                        {
                            words[idx] = s;
                            wordUsed[wordIds[idx]] = true;
                            // The replacement inherits the failed word's direction, so it must be
                            // stored reversed too when bit 8 is set.
                            if ((wordDir[idx] & 8) != 0)
                                words[idx] = reverse(words[idx]);
                        }
                    }
                    else
                    {
                        // Bonus ids are probed from the one after the failed word's own id,
                        // wrapping within the 5 entries.
                        byte startId = (byte)(wordIds[idx] - 24);
                        byte id = startId;
                        while (true)
                        {
                            if ((id = (byte)((id + 1) % 5)) == startId)
                            {
                                replaced = false;
                                break;
                            }
                            if (bonusWords[id].length() >= 3 && bonusWords[id].length() < len)
                            {
                                wordUsed[id + 24] = true;
                                words[idx] = bonusWords[id];
                                wordIds[idx] = (byte)(id + 24);
                                if ((wordDir[idx] & 8) != 0)
                                    words[idx] = reverse(words[idx]);
                                replaced = true;
                                break;
                            }
                        }
                    }

                    // With no shorter word left, the pass is abandoned and the do-while retries
                    // from scratch.
                    if (!replaced)
                    {
                        placedAll = false;
                        break;
                    }
                    // Cancels the loop's ++ so the same slot is placed again with its replacement.
                    idx--;
                }

                if (placedAll)
                    retry = false;
            }
        }
        while (retry);

        // fill the empty cells with letters that end none of the words
        byte[][] spare = new byte[26][];
        // Each letter A..Z that is not the final character of any stored word becomes a filler
        // candidate. Reversed words are still in grid order at this point, so for them the checked
        // letter is the first letter of the forward word.
        byte spareCount = 0;

        for (char ch = 'A'; ch <= 'Z'; ch++)
        {
            boolean unused = true;
            for (byte idx = 0; idx < words.length; idx++)
                if (words[idx].charAt(words[idx].length() - 1) == ch)
                {
                    unused = false;
                    break;
                }

            if (unused)
                spare[spareCount++] = GameCanvas.encodeText(String.valueOf(ch));
        }

        // Each empty cell gets a uniformly chosen candidate, and only the first byte of its
        // encoding is copied into the one-byte cell.
        byte lastSpare = (byte)(spareCount - 1);
        glyphs = new byte[gridWidth][gridHeight][1];
        marked = new boolean[gridWidth][gridHeight];

        for (byte x = 0; x < gridWidth; x++)
            for (byte y = 0; y < gridHeight; y++)
                if (letters[x][y] == '\0')
                    System.arraycopy(spare[0 + (GameCanvas.random.nextInt() & 0x7fffffff) % (lastSpare + 1)], 0, glyphs[x][y], 0, 1);
                else
                    glyphs[x][y] = GameCanvas.encodeText(String.valueOf(letters[x][y]));

        letters = null;

        // Puts every word back into reading order and lower case for the word list. trySelect only
        // uses lengths, which reversal does not change.
        for (byte idx = 0; idx < words.length; idx++)
        {
            if ((wordDir[idx] & 8) != 0)
                words[idx] = reverse(words[idx]);
            words[idx] = words[idx].toLowerCase();
        }

        // Clearing the trail line and the intro counters makes state 6 start again from a single
        // row.
        lineStartX = -1;
        lineStartY = -1;
        lineEndX = -1;
        lineEndY = -1;
        introRows = 1;
        introSpread = 1;
        introFrame = 0;

        // Centres the grid in the 240-pixel width and in a 171-pixel band starting at y 65; +8 is
        // added because the origin is a cell centre. For a 10x10 grid: originX = (240-160)/2 + 8 =
        // 48 and originY = 65 + 11/2 = 70.
        originX = (240 - (gridWidth << 4)) / 2 + 8;
        originY = 65 + (171 - (gridHeight << 4)) / 2;
    }

    /**
     * Advances the current state by elapsed milliseconds. Several states only pass the time on to
     * Game, while states 1, 6 and 7 drive this class's own timer and animations.
     */
    public final void update(long elapsed)
    {
        switch (state)
        {
            // Runs once per instance: loads packs and images, builds the bonus words, reads the
            // level tables and prepares sounds, then goes to the tutorial (3) or the level choice
            // (8).
            case 0:
            {
                Game.startQuote(14);

                GameCanvas.loadPack(12);
                Game.updateQuote();
                GameCanvas.loadPack(2);
                Game.updateQuote();
                GameCanvas.loadPack(3);
                Game.updateQuote();

                ImageCache.refreshImage(1);
                ImageCache.refreshImage(74);
                ImageCache.refreshImage(75);
                ImageCache.refreshImage(81);
                ImageCache.refreshImage(0);
                ImageCache.refreshImage(9);
                ImageCache.refreshImage(10);
                ImageCache.refreshImage(77);
                ImageCache.refreshImage(78);
                ImageCache.refreshImage(11);
                ImageCache.refreshImage(12);

                Game.startFace();

                // The bonus words are upper-cased to match the upper-case filler letters A..Z that
                // share the grid.
                String[] names = CalendarScreen.names();

                bonusWords = new String[5];
                bonusWords[0] = names[0].toUpperCase();
                bonusWords[1] = names[1].toUpperCase();
                bonusWords[2] = GameCanvas.getShapeString(CalendarScreen.firstWordId()).toUpperCase();
                bonusWords[3] = GameCanvas.getShapeString(CalendarScreen.secondWordId()).toUpperCase();

                // The fifth word is names[2] when it is non-empty, otherwise the shorter of
                // names[0] and names[1], with names[0] winning a tie.
                if (names[2].length() > 0)
                    bonusWords[4] = names[2].toUpperCase();
                else if (names[0].length() <= names[1].length())
                    bonusWords[4] = names[0].toUpperCase();
                else
                    bonusWords[4] = names[1].toUpperCase();

                Game.openResource("/words.ld");

                wordPoints = Game.readByte();
                clearBonus = Game.readByte();
                bonusSeconds = Game.readByte();

                // These reads must follow the resource layout in this order: widths before
                // heights, then pool counts, bonus counts, targets, time limits and direction
                // modes.
                Game.readBytes(gridSizes[1]);
                Game.readBytes(gridSizes[0]);
                Game.readBytes(wordCounts[0]);
                Game.readBytes(wordCounts[1]);
                Game.readShorts(targetScores);
                Game.readInts(timeLimits);
                Game.readShorts(dirModes);

                Game.closeResource();

                GameCanvas.playSound(32780);
                GameCanvas.playSound(32782);
                GameCanvas.playSound(16399);
                GameCanvas.playSound(16400);
                GameCanvas.playSound(16403);

                hintDelay = 2000;
                // The tutorial goes to state 3, which starts level 0 once Game.updateFrame returns
                // true.
                if (tutorialPending)
                {
                    Game.startGameWith(108, 306, 310);
                    Game.buildAnswers(true, false, false);
                    state = 3;
                    return;
                }

                Game.startLevelChoice((byte)(levelsUnlocked + 1));
                state = 8;
                return;
            }

            // Both countdowns run during play, and the trail animation moves one step per update.
            case 1:
                timeLeft = (int)(timeLeft - elapsed);
                hintDelay = (int)(hintDelay - elapsed);

                stepTrail();

                // A level ends only when time runs out; clearing a grid just leads to a new one
                // through state 7.
                if (timeLeft <= 0)
                {
                    // write records whether any saved value changed, so saveGame is called only
                    // when needed.
                    boolean write = false;

                    if (score >= targetScores[level])
                    {
                        if (tutorialPending)
                        {
                            tutorialPending = false;
                            write = true;
                        }

                        // Index 14 is the last of the 15 levels. Only the other levels read
                        // targetScores[level + 1], which keeps that index in range.
                        if (level == 14)
                        {
                            if (score <= bestScores[level])
                                Game.showLastLevelPage();
                            else
                            {
                                Game.showNewBestLastPage(levelsUnlocked > level);
                                bestScores[level] = score;
                                write = true;
                            }
                        }
                        else
                        {
                            // Both tryPlaceSlot calls must return true to show the passed or
                            // new-best page, and && skips the second call when the first fails;
                            // otherwise the unlock page is shown.
                            if (GameMenuScreen.tryPlaceSlot(level, GameMenuScreen.stageIndex2) && GameMenuScreen.tryPlaceSlot(level, GameMenuScreen.stageIndex4))
                            {
                                if (score > bestScores[level])
                                    Game.showNewBestPage(level, targetScores[level + 1], levelsUnlocked > level);
                                else
                                    Game.showPassedPage(level, targetScores[level + 1]);
                            }
                            else
                            {
                                Game.showUnlockPage(level, targetScores[level + 1]);
                            }

                            if (score > bestScores[level]) bestScores[level] = score;
                            write = true;
                        }

                        // levelsUnlocked can only grow, so replaying an earlier level never lowers
                        // it.
                        if (levelsUnlocked < level + 1)
                        {
                            levelsUnlocked = (byte)(level + 1);
                            write = true;
                        }

                        GameCanvas.queueSound(32780, 1);
                    }
                    else
                    {
                        Game.showFailedPage(targetScores[level]);
                        GameCanvas.queueSound(32782, 1);
                    }

                    if (write)
                        Game.saveGame(false, false);

                    state = 2;
                    return;
                }
                break;

            case 2:
                Game.updatePause(elapsed);
                return;

            case 3:
                if (Game.updateFrame(elapsed))
                {
                    startLevel((byte)0);
                    return;
                }
                break;

            case 4:
                Game.tick(elapsed);
                return;

            case 5:
                return;

            case 6:
                // One intro step per update: grow the rows to gridHeight, then widen the strip to
                // gridWidth/2 + 1, then move introFrame to 2. paint ends the intro. From a reset
                // 10x10 grid this takes 9 row steps, 5 spread steps and 2 frame steps.
                if (introRows != gridHeight)
                {
                    introRows++;
                    return;
                }
                if (introSpread < gridWidth / 2 + 1)
                {
                    introSpread++;
                    return;
                }
                if (introFrame < 2)
                {
                    introFrame++;
                    return;
                }
                break;

            // The strip narrows by one each update while the trail keeps moving; at 0, paint
            // rebuilds the grid.
            case 7:
                stepTrail();

                if (introSpread != 0)
                    introSpread--;
                break;

            case 8:
                Game.tickDelegate(elapsed);
                return;

            case 9:
                Game.tickAlias(elapsed);
                return;

            // Once the state-10 animation reports completion, the grid intro starts.
            case 10:
                if (Game.tickFace(elapsed))
                {
                    state = 6;
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws the screen for the current state. States 0, 2, 3, 4, 8 and 9 return early; the others
     * end with the shared header, summary, medals and timer. In states 6 and 7 drawing also
     * changes state, so those transitions happen on a paint call.
     */
    public final void paint(Graphics g)
    {
        Renderer.drawTextLines(g);

        painting:
        switch (state)
        {
            case 0:
                return;

            case 1:
                drawGrid(g);
                drawWordPanel(g);
                drawWordList(g);

                // Hints appear only in levels with a tutorial page, and only after hintDelay has
                // run out.
                if (tutorialPages[level] != -1 && hintDelay <= 0)
                {
                    Renderer.setHint(5);

                    if (hintDir != -1)
                    {
                        blinkTick++;

                        // The hint is visible for the first 10 of every 20 paint calls.
                        if (blinkTick % 20 < 10)
                        {
                            // Without a selection only the cursor is tagged; this break leaves the
                            // state switch and falls through to the footer.
                            if (!selecting)
                            {
                                Renderer.drawTag(g, 5, originX + (cursorX << 4), originY + (cursorY << 4), 3, true);
                                break;
                            }

                            int frame;
                            int arrow;
                            int dx;
                            int dy;

                            // Maps the direction code to an arrow region, a tag frame and a
                            // 30-pixel offset toward the way the word reads. Codes without a case
                            // skip the arrow and go straight to the footer.
                            switch (hintDir)
                            {
                                case 1:
                                    arrow = 7;
                                    frame = 6;
                                    dx = 30;
                                    dy = 0;
                                    break;
                                case 2:
                                    frame = 8;
                                    arrow = 2;
                                    dx = 0;
                                    dy = 30;
                                    break;
                                case 4:
                                    frame = 9;
                                    arrow = 6;
                                    dx = 30;
                                    dy = 30;
                                    break;
                                case 9:
                                    arrow = 0;
                                    frame = 4;
                                    dx = -30;
                                    dy = 0;
                                    break;
                                case 10:
                                    frame = 2;
                                    arrow = 1;
                                    dx = 0;
                                    dy = -30;
                                    break;
                                case 12:
                                    frame = 1;
                                    arrow = 3;
                                    dx = -30;
                                    dy = -30;
                                    break;
                                case 16:
                                    arrow = 4;
                                    frame = 3;
                                    dx = 30;
                                    dy = -30;
                                    break;
                                case 24:
                                    frame = 7;
                                    arrow = 5;
                                    dx = -30;
                                    dy = 30;
                                    break;
                                default:
                                    break painting;
                            }

                            Renderer.drawImageRegion(g, ImageCache.getImage(81), arrowFrames[arrow][0], arrowFrames[arrow][1], arrowFrames[arrow][2], arrowFrames[arrow][3], 0,
                                    originX + (cursorX << 4) + dx, originY + (cursorY << 4) + dy, 3);
                            Renderer.drawTag(g, frame, originX + (cursorX << 4), originY + (cursorY << 4), 3, true);
                        }
                    }
                }
                break;

            case 2:
                drawGrid(g);
                drawWordPanel(g);
                drawWordList(g);

                Game.drawProgress(g);

                Renderer.drawHeader(g);
                Renderer.drawLevelSummary(g);
                return;

            case 3:
                Game.drawAnswers(g);
                return;

            case 4:
                Game.drawMeter(g, tutorialPages[level], (byte)0);
                Renderer.drawMedals(g, (byte)0, (byte)-1);
                return;

            // Lists up to 14 unfound words, 14 pixels apart, in the order of words.
            case 5:
            {
                Renderer.drawFramedBox(g, 11, 67, 221, 204, 20);

                int row = 0;
                Renderer.selectFontVariant(1, 0, -2);
                for (byte idx = 0; idx < words.length && row < 14; idx++)
                {
                    if (!wordFound[idx])
                    {
                        Renderer.drawText(g, words[idx], 120, 77 + row * 14, 17);
                        row++;
                    }
                }
                break;
            }

            // Drawing follows update's intro counters, phase by phase.
            case 6:
            {
                Renderer.drawHeader(g);
                Renderer.drawLevelSummary(g);
                Renderer.drawTimer(g, timeLeft, timeLimits[level]);

                int cellW = ImageCache.getImageWidth(11);
                int cellH = ImageCache.getImageHeight(11);

                Renderer.resetClip(g);

                boolean done;
                if (introRows != gridHeight)
                {
                    // While rows are still growing, only a centre column of image 11 is drawn.
                    for (int y = originY; y < originY + introRows * cellH; y += cellH)
                        Renderer.drawImageAt(ImageCache.getImage(11), 120 - cellW / 2, y - 8, 20, g);
                    done = false;
                }
                else if (introSpread < gridWidth / 2 + 1)
                {
                    // The revealed strip is 2*introSpread + 1 cells of image 11's width, centred
                    // on x 120. If that width were 16 with spread 2: left 80, width 80.
                    int left = 120 - cellW / 2 - introSpread * cellW;
                    int width = cellW + introSpread * cellW + introSpread * cellW;

                    drawGrid(g);
                    drawStrip(g, left, left + width);

                    for (int y = originY; y < originY + introRows * cellH; y += cellH)
                    {
                        Renderer.drawImageAt(ImageCache.getImage(11), 120 - cellW / 2 - introSpread * cellH, y - 8, 20, g);
                        Renderer.drawImageAt(ImageCache.getImage(11), 120 + cellW / 2 + introSpread * cellH, y - 8, 20, g);
                    }
                    done = false;
                }
                else
                {
                    // Final phase: the grid plus an introFrames region at (120, 249); the intro
                    // counts as finished once introFrame reaches 2.
                    drawGrid(g);

                    Renderer.drawImageRegion(g, ImageCache.getImage(12),
                            introFrames[introFrame][0], introFrames[introFrame][1], introFrames[introFrame][2], introFrames[introFrame][3], 0,
                            120, 249, 17);

                    done = introFrame == 2;
                }

                // The switch to play happens here in paint, not in update.
                if (done)
                {
                    Renderer.resetClip(g);
                    state = 1;
                }
                break;
            }

            // Reverses the strip animation. When introSpread reaches 0, buildGrid makes a new grid
            // and the intro replays, while score and timer carry on.
            case 7:
            {
                int cellW = ImageCache.getImageWidth(11);
                int cellH = ImageCache.getImageHeight(11);

                Renderer.resetClip(g);

                boolean done;
                if (introSpread > 0)
                {
                    int left = 120 - cellW / 2 - introSpread * cellW;
                    int width = cellW + introSpread * cellW + introSpread * cellW;

                    drawGrid(g);
                    Renderer.drawTimer(g, timeLeft, timeLimits[level]);
                    Renderer.drawHeader(g);
                    Renderer.drawLevelSummary(g);
                    drawStrip(g, left, left + width);

                    for (int y = originY; y < originY + introRows * cellH; y += cellH)
                    {
                        Renderer.drawImageAt(ImageCache.getImage(11), 120 - cellW / 2 - introSpread * cellH, y - 8, 20, g);
                        Renderer.drawImageAt(ImageCache.getImage(11), 120 + cellW / 2 + introSpread * cellH, y - 8, 20, g);
                    }
                    done = false;
                }
                else
                {
                    done = true;
                }

                if (done)
                {
                    buildGrid();
                    Renderer.resetClip(g);
                    state = 6;
                }
                break;
            }

            case 8:
                Game.drawLevelChoice(g);
                return;

            case 9:
                Game.drawSelection(g);
                return;

            case 10:
                Game.drawFace(g);
                Renderer.drawLevelSummary(g);
                Renderer.drawHeader(g);
                break;

            default:
                break;
        }
        // Shared footer for states 1, 5, 6, 7, 10 and any state without its own case.
        Renderer.drawHeader(g);
        Renderer.drawLevelSummary(g);

        Renderer.drawMedals(g, (byte)-1, (byte)2);
        Renderer.drawTimer(g, timeLeft, timeLimits[level]);
    }

    /**
     * Routes key codes by state. States without their own case (0, 1, 6, 7 and 10) use the play
     * controls in the default branch.
     */
    public final void keyPressed(int key)
    {
        switch (state)
        {
            // Menu result from Game.handleCommandOther: 1 starts level + 1, 2 replays the same
            // level, 3 calls Game.setStage(23); 0 and any other value do nothing.
            case 2:
                switch (Game.handleCommandOther(key))
                {
                    case 0:
                        return;
                    case 1:
                        Game.musicPlaying = false;
                        startLevel((byte)(level + 1));
                        return;

                    case 2:
                        Game.musicPlaying = false;
                        startLevel(level);
                        return;

                    case 3:
                        Game.musicPlaying = false;
                        Game.setStage(23);
                        return;

                    default:
                        return;
                }

            case 3:
                Game.handleCommand(key);
                return;

            // Certain codes are forwarded to Game.handleKey, and three codes move on to state 10.
            case 4:
                switch (key)
                {
                    case 4:
                    case 256:
                    case 131072:
                    case 262144:
                        Game.handleKey(key);
                        break;

                    case 32:
                    case 4096:
                    case 16384:
                        state = 10;
                        return;

                    default:
                        break;
                }
                return;

            // Codes 1, 32 and 16384 return to the saved state; 8192 calls Game.startMain.
            case 5:
                switch (key)
                {
                    case 1:
                    case 32:
                    case 16384:
                        state = prevState;
                        return;

                    case 8192:
                        Game.startMain(306, 310, Game.stage);
                        break;

                    default:
                        break;
                }
                return;

            // After a choice, startLevel runs; if it went straight to 6, state 10 is shown first.
            // So a level started from the choice always passes through 10 before the intro, unless
            // a tutorial page comes first.
            case 8:
                if (Game.handleLevelChoiceKey(key))
                {
                    startLevel(Game.getLevelIndex());

                    if (state == 6)
                    {
                        state = 10;
                        return;
                    }
                }
                break;

            // Every key goes to Game.handleKeyAlias; 8192 also releases the menu images and
            // returns to the saved state.
            case 9:
                Game.handleKeyAlias(key);
                switch (key)
                {
                    case 8192:
                        ImageCache.releaseMenuImages(true, true);
                        state = prevState;
                        break;

                    default:
                        break;
                }
                return;

            default:
                switch (key)
                {
                    // Opens the word-list view and remembers the current state to return to.
                    case 1:
                        prevState = state;
                        state = 5;
                        return;

                    // Diagonal moves change each axis independently and stop at the edges, so at
                    // (0,3) code 2 moves to (0,2). During a selection the key instead tries
                    // direction 12, which is a reversed down-right word read toward the upper
                    // left.
                    case 2:
                        if (selecting)
                        {
                            trySelect(12);
                        }
                        else
                        {
                            if (cursorX > 0)
                                cursorX--;
                            if (cursorY > 0)
                                cursorY--;
                        }
                        // In tutorial levels, every move refreshes hintDir for the new cursor
                        // cell.
                        if (tutorialPages[level] != -1)
                        {
                            updateHint();
                            return;
                        }
                        break;

                    // Straight moves wrap around: cursorY 0 goes to gridHeight - 1. During a
                    // selection this tries 10, a reversed vertical word read upward.
                    case 4:
                    case 131072:
                        if (selecting)
                            trySelect(10);
                        else if (cursorY > 0)
                            cursorY--;
                        else
                            cursorY = gridHeight - 1;
                        if (tutorialPages[level] != -1)
                        {
                            updateHint();
                            return;
                        }
                        break;

                    // During a selection this tries 16, read toward the upper right; otherwise it
                    // moves up and right, stopping at each edge.
                    case 8:
                        if (selecting)
                        {
                            trySelect(16);
                        }
                        else
                        {
                            if (cursorY > 0)
                                cursorY--;
                            if (cursorX < gridWidth - 1)
                                cursorX++;
                        }
                        if (tutorialPages[level] != -1)
                        {
                            updateHint();
                            return;
                        }
                        break;

                    // During a selection this tries 9, a reversed horizontal word read leftward;
                    // otherwise it moves left with wrap-around.
                    case 16:
                    case 32768:
                        if (selecting)
                            trySelect(9);
                        else if (cursorX > 0)
                            cursorX--;
                        else
                            cursorX = gridWidth - 1;
                        if (tutorialPages[level] != -1)
                        {
                            updateHint();
                            return;
                        }
                        break;

                    // Toggles selection. The first press records the start cell; the second
                    // cancels without checking anything.
                    case 32:
                    case 16384:
                        if (!selecting)
                        {
                            selStart = new int[] { cursorX, cursorY };
                            selecting = true;
                            return;
                        }
                        selecting = false;
                        return;

                    // During a selection this tries 1, read rightward; otherwise it moves right,
                    // wrapping from the last column to 0.
                    case 64:
                    case 65536:
                        if (selecting)
                            trySelect(1);
                        else if (cursorX < gridWidth - 1)
                            cursorX++;
                        else
                            cursorX = 0;
                        if (tutorialPages[level] != -1)
                        {
                            updateHint();
                            return;
                        }
                        break;

                    // During a selection this tries 24, a reversed up-right word read toward the
                    // lower left; otherwise it moves down and left.
                    case 128:
                        if (selecting)
                        {
                            trySelect(24);
                        }
                        else
                        {
                            if (cursorX > 0)
                                cursorX--;
                            if (cursorY < gridHeight - 1)
                                cursorY++;
                        }
                        if (tutorialPages[level] != -1)
                        {
                            updateHint();
                            return;
                        }
                        break;

                    // During a selection this tries 2, read downward; otherwise it moves down,
                    // wrapping from the last row to 0.
                    case 256:
                    case 262144:
                        if (selecting)
                            trySelect(2);
                        else if (cursorY < gridHeight - 1)
                            cursorY++;
                        else
                            cursorY = 0;
                        if (tutorialPages[level] != -1)
                        {
                            updateHint();
                            return;
                        }
                        break;

                    // During a selection this tries 4, read toward the lower right; otherwise it
                    // moves down and right, stopping at each edge.
                    case 512:
                        if (selecting)
                        {
                            trySelect(4);
                        }
                        else
                        {
                            if (cursorY < gridHeight - 1)
                                cursorY++;
                            if (cursorX < gridWidth - 1)
                                cursorX++;
                        }
                        if (tutorialPages[level] != -1)
                        {
                            updateHint();
                            return;
                        }
                        break;

                    // Two codes open state 9 with different Game.setSelection arguments,
                    // remembering the current state for the return.
                    case 1024:
                        prevState = state;
                        Game.setSelection(306, false);
                        state = 9;
                        return;

                    case 2048:
                        prevState = state;
                        Game.setSelection(310, true);
                        state = 9;
                        return;

                    case 8192:
                        Game.startMain(306, 310, Game.stage);
                        break;

                    default:
                        break;
                }
                return;
        }
    }

    /**
     * Masks everything outside the band [x1, x2) with a dark fill, inside a clip rectangle 240
     * wide and 246 tall at y 50. Each side is filled only when its bound passes the test shown,
     * and the clip is reset afterwards.
     */
    private static void drawStrip(Graphics g, int x1, int x2)
    {
        Renderer.setClipRect(g, 0, 50, 240, 246);
        g.setColor(0x22,0x22,0x33);
        if (x1 >= 0) Renderer.fillRect(g, 0, 50, x1, 246);
        if (x2 <= ImageCache.getImageWidth(1))
            Renderer.fillRect(g, x2, 50, 240 - x2, 246);

        Renderer.resetClip(g);
    }

    /**
     * Picks the first unfound word, in the order of words, whose forward start is the cursor cell.
     */
    private void updateHint()
    {
        for (byte idx = 0; idx < wordPos.length; idx++)
        {
            if (!wordFound[idx] && cursorX == wordPos[idx][0] && cursorY == wordPos[idx][1])
            {
                hintDir = wordDir[idx];
                return;
            }
        }

        hintDir = -1;
    }

    /**
     * A selection counts only when an unfound word starts, read forwards, at selStart and its full
     * direction code, reversed bit included, equals dir; the first matching index wins. The player
     * never chooses a length, because the cursor jumps to the word's end. On success this marks
     * the cells, starts the trail, scores, may add time and may end the grid; on failure it ends
     * the selection with a sound and returns false.
     */
    private boolean trySelect(int dir)
    {
        for (byte idx = 0; idx < wordDir.length; idx++)
        {
            if (wordFound[idx] || wordDir[idx] != dir || selStart[0] != wordPos[idx][0] || selStart[1] != wordPos[idx][1])
                continue;

            // & binds tighter than ^, so this is wordDir ^ (wordDir & 8): the base direction
            // without the reversed bit. For example, 9 gives 1 and 24 gives 16.
            switch (wordDir[idx] ^ 8 & wordDir[idx])
            {
                case 1:
                {
                    cursorY = wordPos[idx][1];
                    int step;
                    // A reversed horizontal word reads right to left from its forward start, so
                    // its end lies len - 1 cells to the left. Start x 6 with 4 letters sets
                    // cursorX to 3 and marks columns 6, 5, 4 and 3.
                    if ((wordDir[idx] & 8) != 0)
                    {
                        step = -1;
                        cursorX = wordPos[idx][0] - words[idx].length() + 1;
                    }
                    else
                    {
                        step = 1;
                        cursorX = wordPos[idx][0] + words[idx].length() - 1;
                    }

                    for (byte pos = 0; pos < words[idx].length(); pos++)
                        marked[wordPos[idx][0] + pos * step][wordPos[idx][1]] = true;

                    break;
                }
                case 2:
                {
                    cursorX = wordPos[idx][0];
                    int step;
                    if ((wordDir[idx] & 8) != 0)
                    {
                        step = -1;
                        cursorY = wordPos[idx][1] - words[idx].length() + 1;
                    }
                    else
                    {
                        step = 1;
                        cursorY = wordPos[idx][1] + words[idx].length() - 1;
                    }

                    for (byte pos = 0; pos < words[idx].length(); pos++)
                        marked[wordPos[idx][0]][wordPos[idx][1] + pos * step] = true;

                    break;
                }
                case 4:
                {
                    int step;
                    if ((wordDir[idx] & 8) != 0)
                    {
                        step = -1;
                        cursorX = wordPos[idx][0] - words[idx].length() + 1;
                        cursorY = wordPos[idx][1] - words[idx].length() + 1;
                    }
                    else
                    {
                        step = 1;
                        cursorX = wordPos[idx][0] + words[idx].length() - 1;
                        cursorY = wordPos[idx][1] + words[idx].length() - 1;
                    }

                    for (byte pos = 0; pos < words[idx].length(); pos++)
                        marked[wordPos[idx][0] + pos * step][wordPos[idx][1] + pos * step] = true;

                    break;
                }
                // Forward up-right steps x + 1, y - 1; with step -1 the reversed case reads toward
                // the lower left instead.
                case 16:
                {
                    int step;
                    if ((wordDir[idx] & 8) != 0)
                    {
                        step = -1;
                        cursorX = wordPos[idx][0] - words[idx].length() + 1;
                        cursorY = wordPos[idx][1] + words[idx].length() - 1;
                    }
                    else
                    {
                        step = 1;
                        cursorX = wordPos[idx][0] + words[idx].length() - 1;
                        cursorY = wordPos[idx][1] - words[idx].length() + 1;
                    }

                    for (byte pos = 0; pos < words[idx].length(); pos++)
                        marked[wordPos[idx][0] + pos * step][wordPos[idx][1] - pos * step] = true;

                    break;
                }
                default:
                    break;
            }

            wordFound[idx] = true;
            selecting = false;

            // The line runs from the forward start to the cursor, which now sits on the forward
            // end; drawGrid walks it.
            lineStartX = wordPos[idx][0];
            lineStartY = wordPos[idx][1];
            lineEndX = cursorX;
            lineEndY = cursorY;

            // The trail restarts with a single pulse value 0 on the first letter and -1 everywhere
            // else.
            trail = new int[words[idx].length()];
            for (byte pos = 0; pos < trail.length; pos++)
                trail[pos] = -1;

            trail[0] = 0;

            // The found word can no longer be hinted, so the hint is recomputed.
            updateHint();

            score += wordPoints;
            Renderer.formatScore(score);

            // Ids above 23 are bonus words. They add bonusSeconds, capped at the level's full
            // limit, so bonusSeconds 5 adds 5000 ms.
            if (wordIds[idx] > 23)
            {
                GameCanvas.queueSound(16399, 1);
                timeLeft += bonusSeconds * 1000;

                if (timeLeft > timeLimits[level])
                    timeLeft = timeLimits[level];
            }
            else
            {
                GameCanvas.queueSound(16400, 1);
            }

            boolean allFound = true;
            for (byte other = 0; other < wordFound.length; other++)
                if (!wordFound[other])
                {
                    allFound = false;
                    break;
                }

            // Finding the last word adds clearBonus and moves to state 7, which closes this grid
            // and builds the next.
            if (allFound)
            {
                score += clearBonus;
                Renderer.formatScore(score);
                state = 7;
            }

            return true;
        }
        selecting = false;
        GameCanvas.queueSound(16403, 1);

        return false;
    }

    /**
     * Shifts every value one index toward the end, working from the end so each value moves only
     * once, while trail[0] steps from 0 to 1 to -1. Trace: [0,-1,-1] → [1,0,-1] → [-1,1,0] →
     * [-1,-1,1] → all -1, so a two-frame pulse runs along the word and leaves it.
     */
    private void stepTrail()
    {
        for (int i = trail.length - 1; i >= 0; i--)
            if (i != 0)
                trail[i] = trail[i - 1];
            else if (trail[i] == 1)
            {
                // trail[2] already holds the old trail[1] at this point. Reading it needs at least
                // three entries, which the three-letter minimum for words guarantees.
                if (trail[i + 2] == 0)
                    trail[i] = -1;
                else
                    trail[i] = 0;
            }
            else if (trail[i] == 0)
                trail[i] = 1;
    }

    /**
     * The first bonus id already taken, the lowest index, fills all count remaining bonus slots
     * from slot count - 1 downward, so later taken ids find count already 0. words can therefore
     * hold the same bonus word more than once.
     */
    private void fillBonus(byte count)
    {
        for (byte id = 0; id < 5; id++)
        {
            if (wordUsed[id + 24])
            {
                while (count > 0)
                {
                    count--;
                    words[count + wordCounts[0][level]] = bonusWords[id];
                    wordIds[count + wordCounts[0][level]] = (byte)(id + 24);
                }
            }
        }
    }

    // stores the cell where the word begins when read forwards
    private void setWordPos(byte idx, byte x, byte y)
    {
        // Only reversed words need the shift, since placement writes them from their forward end.
        // A reversed horizontal 4-letter word written from x 2 gets forward start x 5. For
        // direction 16 the forward start is the upper-right end, so y drops by len - 1.
        if ((wordDir[idx] & 8) != 0)
        {
            switch (wordDir[idx] ^ 8)
            {
                case 1:
                    x += words[idx].length() - 1;
                    break;
                case 2:
                    y += words[idx].length() - 1;
                    break;
                case 4:
                    x += words[idx].length() - 1;
                    y += words[idx].length() - 1;
                    break;
                case 16:
                    x += words[idx].length() - 1;
                    y -= words[idx].length() - 1;
                    break;
                default:
                    break;
            }
        }
        wordPos[idx][0] = x;
        wordPos[idx][1] = y;
    }

    /**
     * Tries to write words[idx] in its base direction from a random valid start, scanning
     * candidate starts line by line. A start is accepted when each letter lands on an empty cell
     * or the same letter and at least one cell was empty; the start is then recorded through
     * setWordPos. When every line fails, the word turns to a fallback direction and this is
     * retried recursively, returning false once no fallback remains.
     */
    private boolean placeWord(byte idx)
    {
        // Placement runs before buildGrid restores reading order, so a reversed word is written
        // exactly as its stored, already reversed string.
        byte len = (byte)words[idx].length();
        boolean placed;

        // Base direction without the reversed bit, by the same precedence as in trySelect.
        placing:
        switch (wordDir[idx] ^ 8 & wordDir[idx])
        {
            case 1:
            {
                // maxX is the last start column that keeps the word inside the grid; any row may
                // be used.
                byte maxX = (byte)(gridWidth - len);
                byte x = (byte)(0 + (GameCanvas.random.nextInt() & 0x7fffffff) % (maxX + 1));
                byte y = (byte)(0 + (GameCanvas.random.nextInt() & 0x7fffffff) % (gridHeight - 1 + 1));
                // Absolute column of the first clash seen on this row; meeting it again means the
                // row has been scanned all the way round.
                byte firstClash = -1;
                byte startY = y;

                while (true)
                {
                    byte shared = -1;
                    boolean covered = true;
                    boolean clash = false;
                    byte skip = -1;
                    // Each cell is classified: empty means the word is not fully covered, the same
                    // letter records the first shared position, and a different letter is a clash
                    // that stops the scan.
                    for (byte pos = 0; pos < len; pos++)
                    {
                        if (letters[x + pos][y] == '\0')
                        {
                            covered = false;
                        }
                        else if (letters[x + pos][y] == words[idx].charAt(pos))
                        {
                            if (shared == -1)
                                shared = pos;
                        }
                        else
                        {
                            // The start moves forward by skip + 1: just past the first shared
                            // letter when one came before the clash, otherwise just past the
                            // clash. "CAT" at x 3 with 'X' in column 4 gives skip 1, so the next
                            // start is x 5.
                            skip = shared == -1 ? pos : shared;
                            clash = true;
                            break;
                        }
                    }
                    // a word lying entirely on existing letters counts as a clash
                    if (!clash)
                        skip = covered ? (byte)0 : (byte)-1;

                    // skip -1 means no clash and at least one empty cell, so the word goes here.
                    if (skip < 0)
                    {
                        setWordPos(idx, x, y);
                        for (byte pos = 0; pos < len; pos++)
                            letters[x + pos][y] = words[idx].charAt(pos);
                        placed = true;
                        break placing;
                    }

                    // The scan stays on this row unless the clash column repeats, a start at 0 has
                    // skip reaching maxX, or the row allows only one start. Starts past maxX wrap
                    // to column 0.
                    if (x + skip != firstClash && (x != 0 || skip < maxX) && maxX != 0)
                    {
                        if (firstClash < 0)
                            firstClash = (byte)(x + skip);
                        if ((x += skip + 1) > maxX)
                            x = 0;
                        continue;
                    }

                    // Otherwise it moves to the next row with wrap-around, and returning to the
                    // starting row means no spot exists.
                    if ((y = (byte)((y + 1) % gridHeight)) == startY)
                    {
                        placed = false;
                        break placing;
                    }
                    firstClash = -1;
                }
            }

            case 2:
            {
                // Mirrors the horizontal case with x and y swapped: clashes are tracked by row,
                // and columns are tried one after another.
                byte maxY = (byte)(gridHeight - len);
                byte x = (byte)(0 + (GameCanvas.random.nextInt() & 0x7fffffff) % (gridWidth - 1 + 1));
                byte y = (byte)(0 + (GameCanvas.random.nextInt() & 0x7fffffff) % (maxY + 1));
                byte firstClash = -1;
                byte startX = x;

                while (true)
                {
                    byte shared = -1;
                    boolean covered = true;
                    boolean clash = false;
                    byte skip = -1;
                    for (byte pos = 0; pos < len; pos++)
                    {
                        if (letters[x][y + pos] == '\0')
                        {
                            covered = false;
                        }
                        else if (letters[x][y + pos] == words[idx].charAt(pos))
                        {
                            if (shared == -1)
                                shared = pos;
                        }
                        else
                        {
                            skip = shared == -1 ? pos : shared;
                            clash = true;
                            break;
                        }
                    }
                    if (!clash)
                        skip = covered ? (byte)0 : (byte)-1;

                    if (skip < 0)
                    {
                        setWordPos(idx, x, y);
                        for (byte pos = 0; pos < len; pos++)
                            letters[x][y + pos] = words[idx].charAt(pos);
                        placed = true;
                        break placing;
                    }

                    if (y + skip != firstClash && (y != 0 || skip < maxY) && maxY != 0)
                    {
                        if (firstClash < 0)
                            firstClash = (byte)(y + skip);
                        if ((y += skip + 1) > maxY)
                            y = 0;
                        continue;
                    }

                    if ((x = (byte)((x + 1) % gridWidth)) == startX)
                    {
                        placed = false;
                        break placing;
                    }
                    firstClash = -1;
                }
            }

            case 4:
            {
                byte maxX = (byte)(gridWidth - len);
                byte maxY = (byte)(gridHeight - len);
                byte x = (byte)(0 + (GameCanvas.random.nextInt() & 0x7fffffff) % (maxX + 1));
                byte y = (byte)(0 + (GameCanvas.random.nextInt() & 0x7fffffff) % (maxY + 1));
                byte firstClash = -1;
                // x - y identifies the diagonal, so the scan can tell when it returns to where it
                // began; clashes are tracked by row.
                byte startDiag = (byte)(x - y);

                while (true)
                {
                    byte shared = -1;
                    boolean covered = true;
                    boolean clash = false;
                    byte skip = -1;
                    for (byte pos = 0; pos < len; pos++)
                    {
                        if (letters[x + pos][y + pos] == '\0')
                        {
                            covered = false;
                        }
                        else if (letters[x + pos][y + pos] == words[idx].charAt(pos))
                        {
                            if (shared == -1)
                                shared = pos;
                        }
                        else
                        {
                            skip = shared == -1 ? pos : shared;
                            clash = true;
                            break;
                        }
                    }
                    if (!clash)
                        skip = covered ? (byte)0 : (byte)-1;

                    if (skip < 0)
                    {
                        setWordPos(idx, x, y);
                        for (byte pos = 0; pos < len; pos++)
                            letters[x + pos][y + pos] = words[idx].charAt(pos);
                        placed = true;
                        break placing;
                    }

                    if (y + skip != firstClash && maxY != 0)
                    {
                        if (firstClash < 0)
                            firstClash = (byte)(y + skip);
                        x += skip + 1;
                        y += skip + 1;
                        if (x <= maxX && y <= maxY)
                            continue;
                        // Past the end, the scan jumps back to the first cell of the same
                        // diagonal: x = max(0, x - y), y = max(0, y - x). (3,1) becomes (2,0) and
                        // (1,3) becomes (0,2).
                        byte oldX = x;
                        x = (byte)Math.max(0, x - y);
                        y = (byte)Math.max(0, y - oldX);
                        continue;
                    }

                    // move on to the next diagonal
                    if ((x = (byte)(x - y + 1)) > maxX)
                    {
                        // The offset can exceed maxX only from the start of offset maxX, where y
                        // is 0. So y drops below 0 and the scan wraps to (0, maxY), offset -maxY.
                        x--;
                        if (--y < 0)
                        {
                            x = 0;
                            y = maxY;
                        }
                    }
                    else if (x < 0)
                    {
                        // Negative offset -k begins at (0, k); a non-negative offset begins at
                        // (offset, 0) in the branch below.
                        y = (byte)-x;
                        x = 0;
                    }
                    else
                    {
                        y = 0;
                    }

                    // Offsets are visited in rising order with wrap-around, so reaching the
                    // starting offset again means every diagonal was tried.
                    if (x - y == startDiag)
                    {
                        placed = false;
                        break placing;
                    }
                    firstClash = -1;
                }
            }

            case 16:
            {
                byte maxX = (byte)(gridWidth - len);
                // The word climbs, so a start row must be at least len - 1; x + y identifies the
                // anti-diagonal in startSum.
                byte minY = (byte)(len - 1);
                byte x = (byte)(0 + (GameCanvas.random.nextInt() & 0x7fffffff) % (maxX + 1));
                byte y = (byte)(minY + (GameCanvas.random.nextInt() & 0x7fffffff) % (gridHeight - 1 - minY + 1));
                byte firstClash = -1;
                byte startSum = (byte)(x + y);

                while (true)
                {
                    byte shared = -1;
                    boolean covered = true;
                    boolean clash = false;
                    byte skip = -1;
                    for (byte pos = 0; pos < len; pos++)
                    {
                        if (letters[x + pos][y - pos] == '\0')
                        {
                            covered = false;
                        }
                        else if (letters[x + pos][y - pos] == words[idx].charAt(pos))
                        {
                            if (shared == -1)
                                shared = pos;
                        }
                        else
                        {
                            skip = shared == -1 ? pos : shared;
                            clash = true;
                            break;
                        }
                    }
                    if (!clash)
                        skip = covered ? (byte)0 : (byte)-1;

                    if (skip < 0)
                    {
                        setWordPos(idx, x, y);
                        for (byte pos = 0; pos < len; pos++)
                            letters[x + pos][y - pos] = words[idx].charAt(pos);
                        placed = true;
                        break placing;
                    }

                    // The rows of clashes are compared to detect a full lap; with only one
                    // possible start row there is nothing to move along.
                    if (y - skip != firstClash && minY != gridHeight - 1)
                    {
                        if (firstClash < 0)
                            firstClash = (byte)(y - skip);
                        x += skip + 1;
                        y -= skip + 1;
                        if (x <= maxX && y >= minY)
                            continue;
                        // The scan jumps back to the first cell of the same anti-diagonal with sum
                        // s: (s - (H - 1), H - 1) when s ≥ H, else (0, s). With H 8 and s 10 this
                        // gives (3, 7).
                        if ((y = (byte)(x + y)) >= gridHeight)
                        {
                            x = (byte)(y - (gridHeight - 1));
                            y -= x;
                            continue;
                        }
                        x = 0;
                        continue;
                    }

                    // move on to the next anti-diagonal
                    if (++x > maxX)
                    {
                        // Once x passes maxX, the row moves down one instead, which also raises
                        // the sum by one. Past the bottom it wraps to (0, minY), the smallest sum.
                        x--;
                        if (++y >= gridHeight)
                        {
                            x = 0;
                            y = minY;
                        }
                    }

                    // Sums are visited in rising order with wrap-around, so the starting sum again
                    // means every anti-diagonal failed.
                    if (x + y == startSum)
                    {
                        placed = false;
                        break placing;
                    }
                    firstClash = -1;
                }
            }

            default:
                placed = true;
                break;
        }

        if (placed)
            return true;

        // fall back to a vertical, then a horizontal direction if the level allows it
        byte dir;
        boolean turned;
        // Diagonals turn vertical when the level's mask has bit 2, otherwise horizontal when it
        // has bit 1; vertical turns horizontal when bit 1 is set. Horizontal, or a turn the level
        // does not allow, gives false.
        switch (dir = (byte)(wordDir[idx] ^ 8 & wordDir[idx]))
        {
            case 4:
            case 16:
                if ((dirModes[level] & 2) != 0)
                {
                    // (wordDir ^ dir) | 2 keeps only the reversed bit and sets the new base
                    // direction: 12 becomes 10.
                    wordDir[idx] = (byte)(wordDir[idx] ^ dir | 2);
                    turned = true;
                    break;
                }
                // fall through
            case 2:
                if ((dirModes[level] & 1) != 0)
                {
                    wordDir[idx] = (byte)(wordDir[idx] ^ dir | 1);
                    turned = true;
                    break;
                }
                // fall through
            default:
                turned = false;
                break;
        }

        if (!turned)
            return false;
        // Each turn moves from diagonal to vertical to horizontal, so the recursion goes at most
        // two levels deep. The stored string stays as it is, already reversed when needed.
        return placeWord(idx);
    }

    /**
     * Returns a new string with the characters in opposite order, so "CAT" gives "TAC".
     */
    private static String reverse(String text)
    {
        char[] chars = text.toCharArray();
        for (int i = 0; i < text.length(); i++)
            chars[(text.length() - i - 1)] = text.charAt(i);

        return new String(chars);
    }

    /**
     * Draws the framed panel at y 238, with the help text box on top while tutorialPending is set.
     */
    private static void drawWordPanel(Graphics g)
    {
        Renderer.drawFramedBox(g, 11, 238, 221, 53, 20);

        if (tutorialPending)
        {
            Renderer.setSlotState(0, -1);
            Renderer.drawTextBox(g, 311, 0, 194, 240, 55, 0, 33);
        }
    }

    /**
     * Finds the longest unfound word. If it exceeds 9 letters, at most 3 words go in one centred
     * column; otherwise at most 6 alternate between x 20 and x 125, with row shown/2 and 14-pixel
     * spacing. The fifth word shown (shown 4) therefore sits in the left column at y 267.
     */
    private void drawWordList(Graphics g)
    {
        byte longest = 0;
        for (byte idx = 0; idx < words.length; idx++)
            if (!wordFound[idx])
                longest = (byte)Math.max(longest, words[idx].length());
        Renderer.selectFontVariant(1, 0, -2);

        byte shown = 0;

        if (longest > 9)
        {
            for (byte idx = 0; idx < words.length && shown < 3; idx++)
            {
                if (wordFound[idx])
                    continue;
                Renderer.drawText(g, words[idx], 120, 239 + shown * 14, 17);
                shown++;
            }
        }
        else
        {
            boolean leftColumn = true;
            for (byte idx = 0; idx < words.length && shown < 6; idx++)
            {
                if (wordFound[idx])
                    continue;
                Renderer.drawText(g, words[idx], leftColumn ? 20 : 125, 239 + shown / 2 * 14, 20);
                leftColumn = !leftColumn;
                shown++;
            }
        }
    }

    /**
     * Draws the cursor guides (state 1 only), every cell's frame and letter, then the trail of the
     * last found word. The cursor frame is drawn last so it lies on top.
     */
    private void drawGrid(Graphics g)
    {
        if (state == 1)
        {
            g.setColor(123, 110, 140);

            // The row guide is a full-width bar 15 pixels tall, centred on the cursor row; the
            // column guide below is 15 pixels wide and starts at y 50.
            Renderer.fillRect(g, 0, originY + (cursorY << 4) - 1 - 7, 240, 15);
            Renderer.drawImageRegion(g, ImageCache.getImage(9), guideFrames[1][0], guideFrames[1][1], guideFrames[1][2], guideFrames[1][3], 0, 0, originY + (cursorY << 4) - 1, 6);

            Renderer.fillRect(g, originX + (cursorX << 4) - 1 - 7, 50, 15, 199);
            Renderer.drawImageRegion(g, ImageCache.getImage(9), guideFrames[0][0], guideFrames[0][1], guideFrames[0][2], guideFrames[0][3], 0, originX + (cursorX << 4) - 1, 50, 17);
        }

        for (byte y = 0; y < gridHeight; y++)
            for (byte x = 0; x < gridWidth; x++)
            {
                // The cursor cell gets the highlight and its own font variant only while a
                // selection is open.
                if (x == cursorX && y == cursorY && selecting)
                {
                    Renderer.drawImageRegion(g, ImageCache.getImage(10), cellFrames[1][0], cellFrames[1][1], cellFrames[1][2], cellFrames[1][3], 0, originX + (x << 4) - 8, originY + (y << 4) - 8, 20);

                    Renderer.selectFontVariant(1, 0, 0);
                }
                else
                {
                    if (marked[x][y])
                        Renderer.drawImageRegion(g, ImageCache.getImage(10), cellFrames[2][0], cellFrames[2][1], cellFrames[2][2], cellFrames[2][3], 0, originX + (x << 4) - 8, originY + (y << 4) - 8, 20);

                    Renderer.selectFontVariant(1, -1, 0);
                }
                Renderer.drawBytesText(g, glyphs[x][y], originX + (x << 4), originY + (y << 4));
            }

        Renderer.selectFontVariant(1, 0, -2);

        // animation along the last found word
        int x = lineStartX;
        // Each step moves x and y one cell toward the line's end, so straight and diagonal words
        // are walked alike, and step indexes trail in letter order from the forward start.
        int y = lineStartY;
        int step = 0;

        if (x != -1)
        {
            while (x != -1 && (x != lineEndX || y != lineEndY))
            {
                if (trail[step] == -1)
                    Renderer.drawImageRegion(g, ImageCache.getImage(10), cellFrames[1][0], cellFrames[1][1], cellFrames[1][2], cellFrames[1][3], 0, originX + (x << 4) - 8, originY + (y << 4) - 8, 20);
                else
                    Renderer.drawImageRegion(g, ImageCache.getImage(13), trailFrames[trail[step]][0], trailFrames[trail[step]][1], trailFrames[trail[step]][2], trailFrames[trail[step]][3], 0, originX + (x << 4) - 8, originY + (y << 4) - 8 - 2, 20);

                Renderer.drawBytesText(g, glyphs[x][y], originX + (x << 4), originY + (y << 4));

                if (x < lineEndX)
                    x++;
                if (x > lineEndX)
                    x--;
                if (y < lineEndY)
                    y++;
                if (y > lineEndY)
                    y--;
                step++;
            }

            // The end cell is always drawn with the plain highlight rather than a trail frame.
            Renderer.drawImageRegion(g, ImageCache.getImage(10), cellFrames[1][0], cellFrames[1][1], cellFrames[1][2], cellFrames[1][3], 0, originX + (x << 4) - 8, originY + (y << 4) - 8, 20);
            Renderer.drawBytesText(g, glyphs[x][y], originX + (x << 4), originY + (y << 4));
        }

        // The 21-pixel cursor frame is offset by 10 pixels (-8 - 2) so it surrounds the 16-pixel
        // cell.
        Renderer.drawImageRegion(g, ImageCache.getImage(10), cellFrames[0][0], cellFrames[0][1], cellFrames[0][2], cellFrames[0][3], 0, originX + (cursorX << 4) - 8 - 2, originY + (cursorY << 4) - 8 - 2, 20);
    }

    /**
     * Releases the image ids that state 0 refreshes.
     */
    public static void unloadImages()
    {
        ImageCache.releaseImage(1);

        ImageCache.releaseImage(74);
        ImageCache.releaseImage(75);
        ImageCache.releaseImage(75);
        ImageCache.releaseImage(81);
        ImageCache.releaseImage(0);
        ImageCache.releaseImage(9);
        ImageCache.releaseImage(10);

        ImageCache.releaseImage(78);
        ImageCache.releaseImage(77);
        ImageCache.releaseImage(11);
        ImageCache.releaseImage(12);
    }
}
