/*
 * Runs the program's top level as a stage machine: update, draw and handleInput each switch on the
 * shared static stage, building each screen or mini-game on one stage, running it on the next and
 * releasing it on the one after. A sliding text panel (tick, drawMeter, handleKey) is shared by
 * the intro pages, the confirm pages, the level chooser, the result pages and the in-game submenu,
 * and all of them keep their state in static fields. The same class reads bundled binary
 * resources, shows a random quote while loading, plays a countdown face animation and picks
 * background music by stage group. It also writes all progress into save slot 0 and reads it back
 * in the same field order, and keeps a rolling 90-entry daily history.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Every state is static apart from the stage screens and the intro page position, so the static
 * helpers can be called from other screens without an instance.
 */
public final class Game
{
    /**
     * Tick counter for the pause animation; 0 means not yet ticked.
     */
    public static int selectedIndex = 0;
    public static int tickCount = 0;
    public static int lockedGameLevel = 0;
    public static int stepCounter = 0;
    /**
     * Stage that created the running challenge-chain game (6, 9, 12 or 15), or -1; setStage jumps
     * here once when resumeFlag is set.
     */
    public static int nextStage = -1;
    /**
     * Set by the submenu restart option; the next release stage of the challenge chain then goes
     * back to stage 3 rather than moving on.
     */
    private static boolean restartRequested = false;
    /**
     * When positive, startLevelChoice keeps the current levelCount and ignores its argument.
     */
    public static byte levelCountLock = 0;
    private int pageIndex;
    public static boolean soundEnabled = false;
    /**
     * Option highlighted on the sound menu; soundEnabled only takes it on confirm, and cancel
     * resets it.
     */
    static boolean soundChoice = false;
    /**
     * False after eraseData; the main menu then shows the intro pages (stage 48) before stage 3,
     * and handleMenuKey only saves when this is true or the stage is not -1.
     */
    public static boolean saveLoaded = true;
    public static byte lastSlot = -1;
    /**
     * Shared stage number read by update, draw and handleInput; setStage is the usual way to
     * change it, so the resumeFlag redirect is applied.
     */
    public static int stage = 3;
    private static GameMenuScreen menuScreen;
    private static ChallengeScreen challengeScreen;
    private static PatternGame patternGame;
    private static PlayScene playScene;
    private static SequenceGame sequenceGame;
    private GameScreen gameScreen;
    private CalendarScreen calendarScreen;
    private ReportScreen reportScreen;
    private RewardScreen rewardScreen;
    private CrosswordCanvas crosswordCanvas;
    private LaneGame laneGame;
    private MemoryGame memoryGame;
    private SmileLevelScreen smileLevelScreen;
    private MelodyGame melodyGame;
    private NoteGame noteGame;
    private GameScene gameScene;
    private boolean screenDone = false;
    /**
     * Key bit values given back to GameCanvas.setKeyActions once the quote screen's progress
     * completes; startQuote passes null there to block input first.
     */
    public static final int[] keyCodes = {
        131072, 262144, 32768, 65536, 4096, 8192, 524288, 16384, 1024, 2048,
        1, 2, 4, 8, 16, 32, 64, 128, 256, 512
    };
    /**
     * Text ids for the intro pages, shown in order at stage 49; pageIndex picks the current one.
     */
    private static int[] pageOrder = {9};
    public static int pendingAction = pageOrder[0];

    /**
     * Horizontal offset of the sliding panel, 0 to 150; the panel is drawn at x = 2 + meterValue,
     * so 0 is its resting place.
     */
    private static int meterValue;
    /**
     * Scroll position of the panel text, in lines; each scroll key moves it by one box height (191
     * px) divided by the font height.
     */
    private static int meterOffset;
    /**
     * True when drawMeter found text past the bottom of the box, so the down key may scroll and
     * the down arrow blinks.
     */
    private static boolean meterRising;
    /**
     * Set by resetState so the first tick of each slide moves a flat 30 px, whatever the elapsed
     * time.
     */
    private static boolean firstTick;
    private static int animClock; //0~2000
    /**
     * 0 = resting, 1 = moving toward 0, 2 = moving back to 150; setNextMode and the confirm
     * handlers start state 2.
     */
    private static byte meterState; //0~2
    /**
     * 0 once the panel has arrived; 1 or 2 while the frame moves with the panel. drawMeter sets 2
     * when the direction changes, and tick only resets it to 1 when it is not 0.
     */
    private static byte meterPhase;
    /**
     * Direction latched on the first drawMeter call after resetState (-1 means none yet); it picks
     * the frame graphic.
     */
    private static byte meterDir;
    private static boolean redrawBar;
    private static boolean pausedFlag;
    /**
     * When true the panel text is revealed by GameCanvas animation, and isTimedOpen stays false
     * until that animation ends.
     */
    private static boolean timedMode;
    /**
     * Text id whose animation is running; -1 forces drawMeter to start a new animation.
     */
    private static int lastKey;
    /**
     * Current page of the confirm flow (startGame) or of the result pages (show*Page); the same
     * field serves both, so only one of them can be active at a time.
     */
    private static byte modeState;
    /**
     * Page to switch to when the current slide-in finishes; on result pages it also remembers
     * which page led to the daily page (mode 5).
     */
    private static byte nextMode;
    private static int menuX;
    private static int menuY;
    private static int menuHeight;
    /**
     * Indices 0 to 2 built by buildAnswers, each drawn as a 27x27 cell of image 98.
     */
    private static byte[] answers = new byte[0];
    /**
     * Number of selectable levels, 1 to 15 after startLevelChoice clamps it.
     */
    private static byte levelCount;
    private static byte levelIndex;
    private static int labelOffset;
    private static int labelWidth;
    /**
     * True when a result page's confirm should slide to the daily page (mode 5) instead of
     * returning.
     */
    private static boolean dailyPending = false;
    private static byte blinkTimer = 2; //从2~0
    /**
     * Result pages left before the next daily check; -1 means a new count is drawn on the next
     * rollDaily.
     */
    private static byte rollTimer = -1;
    private static boolean resumeFlag = false;
    /**
     * True while drawProgress plays the six-column wipe; updatePause clears it after about 2000
     * ms.
     */
    private static boolean pauseRequested = false;
    private static int pauseElapsed = 0;
    /**
     * Stream opened by openResource and read by the readX helpers; null when nothing is open, and
     * the helpers then return -1.
     */
    private static InputStream dataStream;
    private static int stepTotal;
    private static int stepIndex;
    /**
     * Millisecond countdown that blinks the prompt on the quote screen; the label shows while it
     * is at least 500.
     */
    private static int dailyTimer;
    private static int offsetY;
    /**
     * Random quote drawn from 90; text ids 336 + 2*quoteIndex and 337 + 2*quoteIndex are its two
     * parts.
     */
    private static byte quoteIndex;
    private static boolean quoteShown;
    /**
     * Marks quotes already shown so none repeats until all 90 have been used.
     */
    private static boolean[] quoteUsed = new boolean[90];
    private static byte quoteCount = 0;
    private static byte idleTicks;
    /**
     * While true the quote screen replaces all other update, draw and input handling.
     */
    static boolean active;
    private static boolean finished;
    private static boolean needsRedraw;
    private static int subState = 0;
    private static int cursor = 0;
    /**
     * Text ids of the submenu entries; handleInput chooses the action by id, not by position.
     */
    private static int[] menuItems;
    private static int listX = 0;
    private static int itemArg;
    private static int itemArg2;
    /**
     * Caller-supplied stage; the restart option jumps to returnStage + 1.
     */
    private static int returnStage;
    private static boolean exitRequested = false;
    private static int pendingValue = 0;
    private static byte pendingFlag = 0;
    /**
     * Source rectangles in image 112 as x, y, width, height, plus two extra sizes halved into the
     * draw position, one row for each frame of the countdown digit.
     */
    private static short[][] pageLayouts = {{144,22,92,36,5,2},{76,6,67,67,3,3},{0,0,75,75,3,3}};
    /**
     * Source rectangles in image 113 for the overlay shown between 100 and 300 ms into each
     * countdown second.
     */
    private static short[][] faceLayouts = {{112,11,93,93},{0,0,111,111}};
    /**
     * Source rectangles in image 114, indexed by faceIndex 3 down to 0.
     */
    private static short[][] iconLayouts = {
        {124,8,54,33},{89,1,35,47},{45,3,44,44},{0,0,45,48}
    };
    private static byte faceIndex;
    private static int faceTimer;
    private static boolean inSubmenu = false;
    /**
     * Time in ms of the start of the history window; -1 when there is none. Day counts divide both
     * times down to whole days since the epoch.
     */
    public static long startTime = -1L;
    private static long lastSaveTime = -1L;
    /**
     * Music group whose track is playing: 0 menu-like stages, 1 challenge chain, 2, 3 or 4 for the
     * other game groups.
     */
    private int lastGroup = -1;
    public static boolean musicPlaying = false;

    /**
     * Puts the panel fully to the right (150) and starts it sliding in with a 30 px first step.
     * Callers set modeState or the text to show after this call.
     */
    public static void resetState()
    {
        meterValue = 150;
        meterState = 1;
        meterPhase = 1;
        meterDir = -1;
        meterOffset = 0;
        meterRising = false;
        redrawBar = false;
        firstTick = true;
        // Timed text is off by default; callers that want the reveal animation call setTimed(true)
        // after this.
        setTimed(false);
        GameCanvas.loadFont(0, 0);
        System.gc();
    }

    /**
     * Scrolls the panel text, but only once the panel has arrived (meterValue 0) and no reveal is
     * running. If a reveal has started but isTimedOpen is still false, the scroll first resumes
     * it.
     */
    public static void handleKey(int key)
    {
        if(meterValue == 0)
            switch(key)
            {
            case 4:
            case 131072:
                if(meterOffset > 0 && !GameCanvas.isAnimating())
                {
                    if(timedMode && !pausedFlag)
                        GameCanvas.resumeAnimation();
                    Renderer.selectFontVariant(0, 0, -2);
                    // Example: with a 16 px font, 191 / 16 = 11, so one press moves eleven lines;
                    // offsets below 0 are never reached because the up case needs meterOffset > 0.
                    meterOffset -= 191 / GameCanvas.fontHeight;
                }
                break;

            case 256:
            case 262144:
                // meterRising, set by the last drawMeter, is the only limit on scrolling down.
                if(meterRising && !GameCanvas.isAnimating())
                {
                    if(timedMode && !pausedFlag)
                        GameCanvas.resumeAnimation();
                    Renderer.selectFontVariant(0, 0, -2);
                    meterOffset += 191 / GameCanvas.fontHeight;
                    return;
                }
                break;

            default:
                break;
            }
    }

    /**
     * Each call clears pausedFlag and lastKey, so the next drawMeter restarts the animation even
     * for the same text id.
     */
    public static void setTimed(boolean flag)
    {
        pausedFlag = false;
        timedMode = flag;
        lastKey = -1;
    }

    /**
     * With timed text off, the panel always counts as ready for input; with it on, only after
     * tickAnimation reports the reveal done.
     */
    public static boolean isTimedOpen()
    {
        return timedMode ? pausedFlag : true;
    }

    /**
     * Advances the blink clock, the reveal animation and the slide. It returns true only on the
     * frame a slide back to 150 ends, which callers use to switch pages.
     */
    public static boolean tick(long elapsed)
    {
        // animClock wraps at 2000 ms; drawMeter shows the scroll arrows for the first 1000 ms of
        // each cycle, so they blink once every two seconds.
        animClock = (int)((animClock + elapsed) % 2000L);
        if(timedMode && lastKey >= 0 && GameCanvas.isAnimating())
            pausedFlag = GameCanvas.tickAnimation(elapsed);
        switch(meterState)
        {
        case 1:
            // slide out
            if(firstTick)
            {
                meterValue -= 30;
                firstTick = false;
            } else
            {
                // About 30 px per 65 ms: with elapsed 50, 50*30*100 = 150000, /65 = 2307, /100 =
                // 23 px. The *100 and /100 only change the rounding.
                meterValue = (int)(meterValue - (elapsed * 30 * 100L) / 65L / 100L);
            }
            if(meterValue <= 0)
            {
                meterValue = 0;
                // Reaching 0 stops the slide and marks the frame as arrived (phase 0).
                meterState = 0;
                meterPhase = 0;
            }
            break;
        case 2:
            // slide back in
            if(firstTick)
            {
                meterValue += 30;
                firstTick = false;
            } else
            {
                meterValue = (int)(meterValue + (elapsed * 30 * 100L) / 65L / 100L);
            }
            if(meterValue >= 150)
            {
                // Scroll position resets so the next text starts at its top, and the panel goes
                // back to sliding toward 0.
                meterOffset = 0;
                meterValue = 150;
                meterState = 1;
                if(meterPhase != 0)
                {
                    meterDir = -1;
                    meterPhase = 1;
                }
                return true;
            }
            break;
        default:
            break;
        }
        return false;
    }

    /**
     * Draws the panel with text id key at the slide position and its blinking scroll arrows, then
     * the frame chosen by direction. It returns whether more text lies below, the value that
     * handleKey reads.
     */
    public static boolean drawMeter(Graphics g, int key, byte direction)
    {
        // A new text id starts its reveal animation once; later frames with the same id keep the
        // one that is running.
        if(timedMode && key != lastKey)
        {
            lastKey = key;
            GameCanvas.startAnimation(key);
        }

        /**刷新**/
        Renderer.drawFramedBox(g, 2 + meterValue, 57, 251, 237, 20);
        Renderer.selectFontVariant(0, 0, -2);

        if(timedMode)
            meterRising = !Renderer.drawAnimatedText(g, 11 + meterValue, 79, 150, 191, meterOffset);
        else
            meterRising = !Renderer.drawTextBox(g, key, 11 + meterValue, 79, 150, 191, meterOffset, 20);

        /**刷新**/
        if(redrawBar)
        {
            // Clearing the first text line with the background colour makes the top line flicker;
            // drawProgress sets redrawBar on every third draw.
            g.setColor(0xf2eae2);
            g.fillRect(11 + meterValue, 79, 150, GameCanvas.fontHeight);
            redrawBar = false;
        }

        // While a reveal is running the arrows are hidden, since scrolling is not ready yet.
        if(timedMode ? !GameCanvas.isAnimating() : true)
        {
            if(meterRising && animClock < 1000)
                Renderer.drawImageRegion(g, ImageCache.getImage(7), 0, 11, 16, 11, 0, 75 + meterValue, 273, 20);
            if(meterOffset > 0 && animClock < 1000)
                Renderer.drawImageRegion(g, ImageCache.getImage(7), 0, 0, 16, 11, 0, 75 + meterValue, 65, 20);
        }

        // The direction latched first is kept; a later call with another direction sets phase 2,
        // so the frame keeps moving with the panel.
        if(meterDir < 0)
            meterDir = direction;
        else if(meterDir != direction)
            meterPhase = 2;

        switch(meterDir)
        {
        case 0:
        case 2:
            // Phase 0 draws the frame at offset 0, so it stays put while the panel moves;
            // directions 0 and 2 use frame graphic 0, all others graphic 6.
            Renderer.drawFrame(g, 0, 0, meterPhase != 0 ? meterValue : 0, true, false, true);
            break;

        case 1:
        case 3:
            Renderer.drawFrame(g, 6, 0, meterPhase != 0 ? meterValue : 0, true, false, true);
            break;

        default:
            Renderer.drawFrame(g, 6, 0, meterPhase != 0 ? meterValue : 0, true, false, true);
            break;
        }
        return meterRising;
    }

    /**
     * Starts the confirm flow on page 1 without a page 0; menuY = -1 is the marker that later
     * checks use to know this entry was taken.
     */
    public static void startGame(int selectedDay, int from)
    {
        modeState = 1;
        menuY = -1;
        startGameCommon(selectedDay, from);
    }

    /**
     * Starts the confirm flow on page 0, whose text id is y; a y of -1 would be taken for the
     * startGame entry.
     */
    public static void startGameWith(int y, int selectedDay, int from)
    {
        modeState = 0;
        menuY = y;
        startGameCommon(selectedDay, from);
    }

    /**
     * x becomes the text of pages 1 and 7 and height the text of page 5 (see modeLabel). The
     * panel, the timed reveal and pack 1 are set up here and released again by endSession.
     */
    private static void startGameCommon(int x, int height)
    {
        menuX = x;
        menuHeight = height;
        answers = new byte[0];

        resetState();

        setTimed(true);
        GameCanvas.loadPack(1);
    }

    /**
     * Undoes startGameCommon: drops the answers, releases images 98 and 7 and pack 1. It is called
     * on every exit from the confirm flow, apart from the startGame path that ends on mode 4.
     */
    public static void endSession()
    {
        answers = null;
        ImageCache.releaseImage(98);
        ImageCache.releaseImage(7);
        GameCanvas.unloadPack(1);
        GameCanvas.clearGlyphImage(0, 0);
        System.gc();
    }

    /**
     * Packs the indices of the true flags into answers in order; for example (true, false, true)
     * gives {0, 2}, and three false flags give an empty array.
     */
    public static void buildAnswers(boolean flag, boolean flag1, boolean flag2)
    {
        answers = new byte[(flag ? 1 : 0) + (flag1 ? 1 : 0) + (flag2 ? 1 : 0)];
        byte byte0 = 0;
        if(flag)
            answers[byte0++] = 0;
        if(flag1)
            answers[byte0++] = 1;
        if(flag2)
            answers[byte0] = 2;
    }

    /**
     * Runs the confirm-flow slide. When a slide-in ends, it switches to nextMode and turns timed
     * text off for any page after 1. It returns true once mode 4, the closed state, is reached.
     */
    public static boolean updateFrame(long elapsed)
    {
        if(tick(elapsed))
        {
            modeState = nextMode;
            if(nextMode > 1)
                setTimed(false);
            if(modeState == 4)
            {
                // The startGame path only frees the glyphs here; the startGameWith path also
                // releases the images and pack through endSession.
                if(menuY == -1)
                {
                    GameCanvas.clearGlyphImage(0, 0);
                    System.gc();
                } else
                {
                    endSession();
                }
            }
        }
        return modeState == 4;
    }

    public static void enterResult(boolean flag)
    {
        resetState();
        modeState = flag ? (byte)6 : 7;
    }

    /**
     * Draws the answer icons stacked up from y 230 in 30 px steps, the current page, and the
     * softkey medals, which only show once the panel has arrived and its text is ready.
     */
    public static void drawAnswers(Graphics g)
    {
        switch(modeState)
        {
        case 4:
            return;

        default:
            for(byte i = 0; i < answers.length; i++)
                Renderer.drawImageRegion(g, ImageCache.getImage(98), 0, answers[i] * 27, 27, 27, 0, 230 - i * 30, 13, 24);

            // Direction 1 is used when the next page is 5, so the frame for the alternate page
            // slides together with the panel.
            if(nextMode == 5)
                drawMeter(g, modeLabel(modeState), (byte)1);
            else
                drawMeter(g, modeLabel(modeState), (byte)0);
            if(meterState == 0 && isTimedOpen())
            {
                switch(modeState)
                {
                case 1:
                    // Page 1 of the startGame path has only one softkey, except at stage 10.
                    if(menuY == -1 && stage != 10)
                    {
                        Renderer.drawMedals(g, (byte)0, (byte)-1);
                        return;
                    }
                    break;

                case 6:
                case 7:
                    Renderer.drawMedals(g, (byte)0, (byte)-1);
                    return;

                case 8:
                    Renderer.drawMedals(g, (byte)0, (byte)1);
                    return;

                default:
                    break;
                }
                Renderer.drawMedals(g, (byte)0, (byte)4);
                return;
            }
            Renderer.drawMedals(g, (byte)-1, (byte)-1);
            return;
        }
    }

    /**
     * Handles keys for the confirm flow; all keys are ignored while the panel moves. It returns 0
     * to stay, 1 after page 6 confirm, 2 from page 8 confirm, 3 from page 8 back and 4 when
     * backing out of the first page, and the caller acts on that code.
     */
    public static byte handleCommand(int key)
    {
        switch(modeState)
        {
        case 4:
            return 0;

        default:
            if(meterState == 0)
                switch(key)
                {
                case 4:
                case 256:
                case 131072:
                case 262144:
                    handleKey(key);
                    break;

                // Key 2048 on page 2 goes to the alternate page 5.
                case 2048:
                    if(isTimedOpen() && modeState == 2)
                        setNextMode((byte)5);
                    break;

                case 4096:
                    if(isTimedOpen())
                    {
                        // From pages 5, 6 and 8 confirm branches off; other pages above 3 (4) do
                        // nothing. Pages 0 to 3 and 7 move on to the next page, so 7 leads to 8.
                        if(modeState > 3 && modeState != 7)
                        {
                            switch(modeState)
                            {
                            case 5:
                                setNextMode((byte)3);
                                break;

                            case 6:
                                endSession();
                                return 1;

                            case 8:
                                setNextMode((byte)4);
                                return 2;

                            default:
                                break;
                            }
                            break;
                        }
                        setNextMode((byte)(modeState + 1));
                    }
                    break;

                case 8192:
                    if(isTimedOpen())
                    {
                        // Back steps one page while above the first page and no further than page
                        // 3; the first page is 1 for the startGame path (menuY < 0) and 0 for
                        // startGameWith.
                        if((menuY < 0 && modeState > 1 || menuY >= 0 && modeState > 0) && modeState <= 3)
                        {
                            setNextMode((byte)(modeState - 1));
                            break;
                        }
                        switch(modeState)
                        {
                        case 0:
                            // Backing out of the first page moves the stage on by one, so the
                            // caller's next stage takes over.
                            setStage(stage + 1);
                            endSession();
                            return 4;

                        case 1:
                            if(menuY != -1)
                            {
                                setStage(stage + 1);
                                endSession();
                                return 4;
                            }
                            // On the startGame path, back on page 1 only leaves at stage 10;
                            // elsewhere it is ignored.
                            if(stage == 10)
                            {
                                endSession();
                                return 4;
                            }
                            break;

                        case 5:
                            setNextMode((byte)2);
                            break;

                        case 8:
                            endSession();
                            return 3;

                        default:
                            break;
                        }
                    }
                    break;

                default:
                    break;
                }
            return 0;
        }
    }

    /**
     * Asks for a page change; it happens when tick reports the slide-in done and updateFrame
     * copies nextMode into modeState.
     */
    private static void setNextMode(byte byte0)
    {
        nextMode = byte0;
        meterState = 2;
        System.gc();
    }

    /**
     * Text id for each confirm page: pages 0, 1/7 and 5 use the ids saved by the start methods;
     * the rest are fixed ids, and page 4 has none.
     */
    private static int modeLabel(byte byte0)
    {
        switch(byte0)
        {
        case 2:
            return 106;

        case 3:
            return 110;

        case 0:
            return menuY;

        case 1:
        case 7:
            return menuX;

        case 6:
            return 104;

        case 5:
            return menuHeight;

        case 8:
            return 105;

        case 4:
        default:
            return 0;
        }
    }

    /**
     * Opens the level chooser on the last available level. The count is clamped to 1..15, so 0
     * becomes 1 and 20 becomes 15, and it comes from byte0 unless levelCountLock is set.
     */
    public static void startLevelChoice(byte byte0)
    {
        if(levelCountLock <= 0)
            levelCount = byte0;
        if(levelCount == 0)
            levelCount++;
        else
        if(levelCount > 15)
            levelCount = 15;
        levelIndex = (byte)(levelCount - 1);
        modeState = 0;
        layoutLevel((byte)(levelIndex + 1));
        // labelWidth is half the pixel width of "/15", used to place the number and its arrows
        // around x 164.
        labelWidth = GameCanvas.measureText(GameCanvas.encodeText("/15")) >> 1;
        Game.resetState();
        ImageCache.ensureImage(8);
    }

    public static void openAllLevels()
    {
        levelCount = 15;
    }

    public static boolean tickDelegate(long elapsed)
    {
        return tick(elapsed);
    }

    /**
     * Draws the chooser: the panel with text 17, the current number over "/15", and a left or
     * right arrow only when a level exists on that side.
     */
    public static void drawLevelChoice(Graphics g)
    {
        Game.drawMeter(g, 17, (byte)0);

        /**刷新**/
        Renderer.drawLabelBox(g, 164 + labelWidth, 17, 164, 32);
        Renderer.drawText(g, "/15", 164 + labelOffset, 32, 6);

        /**箭头**/
        if(levelIndex > 0)
            Renderer.drawImageRegion(g, ImageCache.getImage(8), 0, 0, 13, 16, 0, 164 - labelOffset - 5, 24, 24);
        if(levelIndex < levelCount - 1)
            Renderer.drawImageRegion(g, ImageCache.getImage(8), 13, 0, 13, 16, 0, 164 + labelOffset + (labelWidth << 1) + 5, 24, 20);

        /**按钮**/
        if(levelIndex < levelCount)
            Renderer.drawMedals(g, (byte)0, (byte)4);
        else
            Renderer.drawMedals(g, (byte)-1, (byte)4);
    }

    /**
     * Keys for the level chooser. It returns true on confirm after freeing its images, so the
     * caller can start the chosen level given by getLevelIndex.
     */
    public static boolean handleLevelChoiceKey(int key)
    {
        switch(key)
        {
        case 4:
        case 256:
        case 131072:
        case 262144:
            handleKey(key);
            break;

        case 16:
        case 32768:
            if(levelIndex > 0)
            {
                // levelIndex is 0-based and the shown number is 1-based, so formatting levelIndex
                // before decrementing shows the new level; for example index 3 (shows 4) becomes
                // index 2 and shows 3.
                layoutLevel(levelIndex);
                levelIndex--;
            }
            break;

        case 64:
        case 65536:
            if(levelIndex < levelCount - 1)
            {
                levelIndex++;
                layoutLevel((byte)(levelIndex + 1));
            }
            break;

        case 4096:
            if(levelIndex < levelCount)
            {
                ImageCache.releaseImage(8);
                ImageCache.releaseImage(7);
                GameCanvas.clearGlyphImage(0, 0);
                System.gc();
                return true;
            }
            break;

        case 8192:
            // Back leaves the chooser by moving to the next stage rather than returning a code.
            setStage(stage + 1);
            break;

        default:
            break;
        }
        return false;
    }

    public static byte getLevelIndex()
    {
        return levelIndex;
    }

    /**
     * Formats the shown number into Renderer.scoreText and keeps half its pixel width for
     * centring.
     */
    private static void layoutLevel(byte byte0)
    {
        Renderer.formatRecord(byte0);
        Renderer.startSlot(4);
        labelOffset = GameCanvas.measureText(GameCanvas.encodeText(Renderer.scoreText)) >> 1;
    }

    /**
     * Runs the result pages: first the wipe until pauseElapsed passes 2000 ms, then the panel
     * slide. It returns true only while the wipe runs, so the caller can hold other work.
     */
    public static boolean updatePause(long elapsed)
    {
        if(pauseRequested)
            if(pauseElapsed <= 2000)
            {
                pauseElapsed += elapsed;
                return true;
            } else
            {
                pauseRequested = false;
            }
        // When a slide-in ends, the new-best page (mode 4) moves on to the page saved in nextMode;
        // any other page moves to the daily page 5 and remembers itself in nextMode.
        if(tick(elapsed))
            if(modeState == 4)
            {
                modeState = nextMode;
            } else
            {
                nextMode = modeState;
                modeState = 5;
            }
        return false;
    }

    /**
     * Keys for the result pages, ignored during the wipe or a slide. Codes 1, 2 and 3 leave from
     * the passed/unlock, failed and last-level pages (or their daily page), and 4 continues from
     * the daily page.
     */
    public static byte handleCommandOther(int key)
    {
        if(pauseRequested || meterState != 0)
            return 0;
        switch(key)
        {
        case 4:
        case 256:
        case 131072:
        case 262144:
            handleKey(key);
            break;

        case 4096:
            switch(modeState)
            {
            case 0:
            case 3:
                // When the daily check is due, confirm first slides to page 5 rather than leaving.
                if(dailyPending)
                {
                    meterState = 2;
                    break;
                }
                closeRecord();
                return 1;

            case 1:
                if(dailyPending)
                {
                    meterState = 2;
                    break;
                }
                closeRecord();
                return 2;

            case 2:
                if(dailyPending)
                {
                    meterState = 2;
                    break;
                }
                closeRecord();
                return 3;

            case 4:
                meterState = 2;
                break;

            case 5:
                // resumeFlag makes setStage send the game to the saved nextStage (or 51) instead
                // of stage + 1, and this only happens once.
                setStage(stage + 1);
                resumeFlag = true;
                closeRecord();
                return 4;

            default:
                break;
            }
            break;

        case 8192:
            switch(modeState)
            {
            case 1:
                // Back on the failed page returns 3, the same code as the last-level confirm.
                return 3;

            case 5:
                // On the daily page, back leaves with the code of the page that led there, which
                // nextMode still holds.
                switch(nextMode)
                {
                case 0:
                case 3:
                    closeRecord();
                    return 1;

                case 1:
                    closeRecord();
                    return 2;

                case 2:
                    closeRecord();
                    return 3;

                default:
                    break;
                }
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
        return 0;
    }

    /**
     * Draws the result pages. During the wipe, six 40 px columns start 200 ms apart and each fills
     * over 800 ms; for example at 500 ms, columns 0 to 2 are 25, 15 and 5 px wide and columns 3 to
     * 5 are not drawn.
     */
    public static void drawProgress(Graphics g)
    {
        if(pauseRequested)
        {
            g.setColor(0x180f21);
            int i;
            for(byte byte0 = 0; byte0 < 6 && pauseElapsed >= byte0 * 200; byte0++)
            {
                i = pauseElapsed - byte0 * 200;
                int j = 40;
                if(i < 800)
                    j = (i * 40 * 100) / 800 / 100;
                g.fillRect(byte0 * 40, 50, j, 246);
            }

            Renderer.drawMedals(g, (byte)-1, (byte)-1);
            return;
        }

        /**刷新**/
        g.setColor(0x180f21);
        g.fillRect(0, 50, 240, 246);
        // blinkTimer counts 2, 1, 0; the post-decrement test is true only when it was 0, so every
        // third draw sets redrawBar, then it is reset to 2.
        if(meterOffset == 0 && (modeState == 0 || modeState == 2 || modeState == 3) && blinkTimer-- < 1)
        {
            if(blinkTimer < 0)
                blinkTimer = 2;
            redrawBar = true;
        }

        switch(modeState)
        {
        case 0:
            drawMeter(g, 49, (byte)0);
            break;
        case 1:
            drawMeter(g, 51, (byte)0);
            break;
        case 2:
            drawMeter(g, 52, (byte)0);
            break;
        case 3:
            drawMeter(g, 48, (byte)0);
            break;
        case 4:
            drawMeter(g, 50, (byte)0);
            break;
        case 5:
            // The daily page uses text 12 on the first day and text 13 after that.
            if(Renderer.daysElapsed < 1)
                drawMeter(g, 12, (byte)0);
            else
                drawMeter(g, 13, (byte)0);
            break;
        default:
            break;
        }
        switch(modeState)
        {
        case 1:
        case 5:
            Renderer.drawMedals(g, (byte)0, (byte)1);
            break;

        default:
            Renderer.drawMedals(g, (byte)0, (byte)-1);
            break;
        }
    }

    /**
     * Decides, every few result pages, whether the daily page is due. A new countdown is 2 to 5,
     * so with 2 the fourth call is the one that checks. A check with flag false uses up the turn
     * without offering the page.
     */
    private static void rollDaily(boolean flag)
    {
        if(rollTimer < 0)
            rollTimer = (byte)(3 + ((GameCanvas.random.nextInt()) & 0x7fffffff) % 4 - 1);
        else
        if(rollTimer == 0)
        {
            rollTimer = -1;
            if(flag)
            {
                boolean flag1;
                if(startTime < 0)
                {
                    Renderer.daysElapsed = 0;
                    flag1 = true;
                } else
                {
                    // Whole days between now and startTime, each first cut down to a day number;
                    // for example day 102 minus day 100 gives 2. The page is due only from the
                    // next day on, or when no startTime exists.
                    Renderer.daysElapsed = (int)(System.currentTimeMillis() / 1000 / 60 / 60 / 24 - startTime / 1000 / 60 / 60 / 24);
                    flag1 = Renderer.daysElapsed > 0;
                }
                dailyPending = flag1;
                return;
            }
        } else
        {
            rollTimer--;
        }
        dailyPending = false;
    }

    /**
     * Passed page (mode 0): the level row is stored 1-based for Renderer, and the wipe and daily
     * countdown start. The show*Page methods all reset the panel first.
     */
    public static void showPassedPage(int byte0, int byte1)
    {
        resetState();
        modeState = 0;
        resetPause();
        Renderer.rowIndex = byte0 + 1;
        Renderer.colIndex = byte1;
        rollDaily(true);
    }

    public static void showFailedPage(int byte0)
    {
        resetState();
        modeState = 1;
        resetPause();
        Renderer.colIndex = byte0;
        rollDaily(true);
    }

    public static void showLastLevelPage()
    {
        resetState();
        modeState = 2;
        resetPause();
        rollDaily(true);
    }

    /**
     * Reuses the passed-page setup and then changes only the page to 3.
     */
    public static void showUnlockPage(int byte0, int byte1)
    {
        showPassedPage(byte0, byte1);
        modeState = 3;
    }

    /**
     * With flag set, shows the new-best page (mode 4), which moves on to the passed page (nextMode
     * 0); the daily check is passed with false, so this page never offers the daily page.
     */
    public static void showNewBestPage(int byte0, int byte1, boolean flag)
    {
        if(flag)
        {
            resetState();
            modeState = 4;
            nextMode = 0;
            resetPause();
            Renderer.rowIndex = byte0 + 1;
            Renderer.colIndex = byte1;
            rollDaily(false);
        } else
        {
            showPassedPage(byte0, byte1);
        }
    }

    /**
     * Last-level version of showNewBestPage: the new-best page moves on to page 2.
     */
    public static void showNewBestLastPage(boolean flag)
    {
        if(flag)
        {
            resetState();
            modeState = 4;
            nextMode = 2;
            resetPause();
            rollDaily(false);
        } else
        {
            showLastLevelPage();
        }
    }

    private static void resetPause()
    {
        pauseElapsed = 0;
        pauseRequested = true;
    }

    private static void closeRecord()
    {
        ImageCache.releaseImage(7);
        GameCanvas.clearGlyphImage(0, 0);
        System.gc();
    }

    /**
     * Opens a bundled resource with the Class resource lookup; if the class is not found the
     * stream stays as it was.
     */
    public static void openResource(String s)
    {
        try
        {
            Class class1 = Class.forName("MHMidlet");
            dataStream = class1.getClass().getResourceAsStream(s);
        }
        catch(ClassNotFoundException _ex) { }
    }

    /**
     * Reads one raw byte. End of stream (-1), an I/O error or no open stream all come back as -1.
     */
    public static byte readByte()
    {
        byte byte0;
        try
        {
            byte0 = (byte)dataStream.read();
        }
        catch(IOException _ex)
        {
            byte0 = -1;
        }
        catch(NullPointerException _ex)
        {
            byte0 = -1;
        }
        return byte0;
    }

    private static short readShort()
    {
        short word0;
        try
        {
            // Two bytes, low byte first; for example 0x34 then 0x12 gives 0x1234. The short cast
            // drops higher bits.
            word0 = (short)(dataStream.read() | dataStream.read() << 8);
        }
        catch(IOException _ex)
        {
            word0 = -1;
        }
        catch(NullPointerException _ex)
        {
            word0 = -1;
        }
        return word0;
    }

    private static int readInt2()
    {
        int i;
        try
        {
            // Four bytes, low byte first, so the first byte read is bits 0 to 7.
            i = dataStream.read() | dataStream.read() << 8 | dataStream.read() << 16 | dataStream.read() << 24;
        }
        catch(IOException _ex)
        {
            i = -1;
        }
        catch(NullPointerException _ex)
        {
            i = -1;
        }
        return i;
    }

    /**
     * Fills the given array in place and returns it, so callers size the array to the number of
     * values to read.
     */
    public static byte[] readBytes(byte abyte0[])
    {
        for(byte byte0 = 0; byte0 < abyte0.length; byte0++)
            abyte0[byte0] = readByte();

        return abyte0;
    }

    public static short[] readShorts(short aword0[])
    {
        for(byte byte0 = 0; byte0 < aword0.length; byte0++)
            aword0[byte0] = readShort();

        return aword0;
    }

    public static int[] readInts(int ai[])
    {
        for(byte byte0 = 0; byte0 < ai.length; byte0++)
            ai[byte0] = readInt2();

        return ai;
    }

    /**
     * Closes and forgets the stream; a missing stream or a close error is ignored, so it can be
     * called in any state.
     */
    public static void closeResource()
    {
        try
        {
            dataStream.close();
        }
        catch(IOException _ex) { }
        catch(NullPointerException _ex) { }
        dataStream = null;
        System.gc();
    }

    /**
     * Starts the loading-quote screen with steps update calls of progress. Keys are disabled until
     * the progress completes; updateQuote then picks a quote right away.
     */
    public static void startQuote(int steps)
    {
        idleTicks = 0;
        stepIndex = 0;
        stepTotal = steps;

        active = true;
        needsRedraw = true;
        quoteShown = false;
        finished = false;

        GameCanvas.setKeyActions((int[])null);
        updateQuote();
        System.gc();
    }

    /**
     * The first call after startQuote picks and lays out a quote; each later call is one progress
     * step. When stepTotal is reached the prompt is shown and keys work again.
     */
    public static void updateQuote()
    {
        if(!active)
            return;
        if(!quoteShown)
        {
            GameCanvas.loadPack(20);
            // Once all 90 quotes have been shown the used set starts over, so quotes only repeat
            // after a full round.
            if(quoteCount == 90)
            {
                quoteCount = 0;
                quoteUsed = new boolean[90];
            }
            quoteIndex = (byte)(0 + ((GameCanvas.random.nextInt()) & 0x7fffffff) % 90);
            // Probes forward from the random start, wrapping at 90, to the next unused quote; this
            // ends because at least one is unused after the reset above.
            for(; quoteUsed[quoteIndex]; quoteIndex = (byte)((quoteIndex + 1) % 90));
            quoteUsed[quoteIndex] = true;
            quoteCount++;
            Renderer.setSlotState(0, 0);
            // Vertical offset of the second part: 15 px plus the height of the first part at width
            // 220, which draw uses to place it below.
            offsetY = 15 + GameCanvas.fontHeight * GameCanvas.getLineCount(336 + (quoteIndex << 1), 220);
            quoteShown = true;
            GameCanvas.repaintNow();
            return;
        }
        stepIndex++;
        if(!finished && stepIndex >= stepTotal)
        {
            finished = true;
            needsRedraw = true;
            GameCanvas.clearQueuedKeys();
            // The key queue is cleared before keys are enabled again, so presses made during
            // loading are dropped.
            GameCanvas.clearQueuedKeys();
            GameCanvas.setKeyActions(keyCodes);
            System.gc();
        }
        // The counter goes back to 0 every time, so each progress step repaints.
        if(idleTicks++ == 0)
        {
            idleTicks = 0;
            GameCanvas.repaintNow();
        }
    }

    public static void requestRedraw()
    {
        if(active)
            needsRedraw = true;
    }

    /**
     * Opens the in-game submenu over the current stage; selection and index are the texts for
     * entries 25 and 26, and from is used by the restart option.
     */
    public static void startMain(int selection, int index, int from)
    {
        resetState();
        cursor = 0;
        returnStage = from;
        inSubmenu = true;
        itemArg = selection;
        itemArg2 = index;
        subState = 0;

        ImageCache.ensureImage(72);
        ImageCache.ensureImage(73);

        GameCanvas.loadFont(0, 0);
        GameCanvas.loadFont(3, 0);
        GameCanvas.loadFont(3, -1);
        menuItems = (new int[] {18, 25, 26, 7, 19, 27});
        // Centres the six entries on y 160 at 20 px spacing: 160 - 5*20/2 = 110, so the rows run
        // from 110 to 210.
        listX = 160 - ((menuItems.length - 1) * 20) / 2;
    }

    /**
     * Frees the submenu glyphs; the stage below it resumes in the next update.
     */
    private static void endSubmenu()
    {
        menuItems = null;

        GameCanvas.clearGlyphImage(0, 0);
        GameCanvas.clearGlyphImage(3, 0);
        GameCanvas.clearGlyphImage(3, -1);

        inSubmenu = false;
    }

    /**
     * Highlight bar at y j: a 7 px left cap at x 48, the middle tiled from 55 over 130 px, and a
     * right cap at 185.
     */
    private static void drawSubmenuHeader(Graphics g, int i, int j)
    {
        /**选项栏**/
        Renderer.drawImageRegion(g, ImageCache.getImage(3), 0, 0, 7, 24, 0, 48, j, 6);
        Renderer.tileImageX(g, ImageCache.getImage(3), 8, 0, 35, 24, 55, j, 130, 6);
        Renderer.drawImageRegion(g, ImageCache.getImage(3), 44, 0, 7, 24, 0, 185, j, 6);
    }

    private static void drawBackdrop(Graphics g)
    {
        Renderer.drawFramedBox(g, 10, 70, 221, 180, 0);
    }

    /**
     * Sets the text and frame direction for drawSelection; a true flag draws direction 1.
     */
    public static void setSelection(int value, boolean flag)
    {
        pendingValue = value;
        resetState();
        if(flag)
        {
            pendingFlag = 1;
            return;
        }
        pendingFlag = 0;
    }

    public static void handleKeyAlias(int arg)
    {
        handleKey(arg);
    }

    public static void tickAlias(long elapsed)
    {
        tick(elapsed);
    }

    public static void drawSelection(Graphics g)
    {
        drawMeter(g, pendingValue, pendingFlag);
        Renderer.drawMedals(g, (byte)-1, (byte)4);
    }

    /**
     * Starts a four-second countdown: faceIndex counts 3 down to 0, one step every 1000 ms.
     */
    public static void startFace()
    {
        faceIndex = 3;
        faceTimer = 1000;
        ImageCache.ensureImage(112);
        ImageCache.ensureImage(113);
        ImageCache.ensureImage(114);
    }

    /**
     * Carries any overshoot into the next second by adding 1000 instead of setting it. It returns
     * true once, after the last second, having released the three images.
     */
    public static boolean tickFace(long elapsed)
    {
        faceTimer -= elapsed;
        if(faceTimer <= 0)
        {
            if(faceIndex == 0)
            {
                ImageCache.releaseImage(112);
                ImageCache.releaseImage(113);
                ImageCache.releaseImage(114);
                return true;
            } else
            {
                faceIndex--;
                faceTimer += 1000;
            }
        }
        return false;
    }

    /**
     * Within each second, digit frame 0 shows for the first 100 ms, frame 1 for the next 100 ms
     * and frame 2 after that. The overlay shows from 100 to 300 ms, with its frame given by (900 -
     * faceTimer) / 100, so 0 or 1.
     */
    public static void drawFace(Graphics g)
    {
        if(faceTimer > 900)
        {
            drawFaceIcon(g, (byte)0);
        } else
        {
            if(faceTimer > 800)
                drawFaceIcon(g, (byte)1);
            else
                drawFaceIcon(g, (byte)2);
            if(faceTimer > 700)
            {
                byte byte0 = (byte)((900 - faceTimer) / 100);
                Renderer.drawImageRegion(g, ImageCache.getImage(113), faceLayouts[byte0][0], faceLayouts[byte0][1], faceLayouts[byte0][2], faceLayouts[byte0][3], 0, 120, 170, 3);
            }
            Renderer.drawImageRegion(g, ImageCache.getImage(114), iconLayouts[faceIndex][0], iconLayouts[faceIndex][1], iconLayouts[faceIndex][2], iconLayouts[faceIndex][3], 0, 120, 170, 3);
        }
    }

    private static void drawFaceIcon(Graphics g, byte byte0)
    {
        // The extra sizes are halved into the position, so frames of different sizes stay centred
        // on (120, 170).
        Renderer.drawImageRegion(g, ImageCache.getImage(112), pageLayouts[byte0][0], pageLayouts[byte0][1], pageLayouts[byte0][2], pageLayouts[byte0][3], 0, 120 + (pageLayouts[byte0][4] >> 1), 170 + (pageLayouts[byte0][5] >> 1), 3);
    }

    /**
     * Loads the images shared by the menus, builds the recoloured copies and starts at stage 3,
     * the menu.
     */
    public Game()
    {
        pageIndex = 0;
        ImageCache.ensureImage(36);
        ImageCache.ensureImage(72);
        ImageCache.ensureImage(73);
        ImageCache.ensureImage(2);

        Renderer.buildRecoloredImages();

        stage = 3;
    }

    /**
     * One frame: queued input first, then the quote screen or submenu if open, then the music
     * check and the current stage. It returns screenDone, which becomes true when the menu
     * screen's keyPressed returns true.
     */
    public final boolean update(long elapsed)
    {
        GameCanvas.handleQueuedInput();
        if(active)
        {
            // Prompt blink: before the quote finishes the timer is only held between 500 and 1000.
            // Once finished, it redraws on the frame the timer drops below 500 and again when it
            // runs out and restarts at 1000.
            dailyTimer -= elapsed;
            if(dailyTimer < 500)
            {
                if(finished && dailyTimer > 0)
                {
                    if(dailyTimer + elapsed >= 500L)
                        needsRedraw = true;
                } else
                {
                    dailyTimer = 1000;
                    needsRedraw = true;
                }
            }
            // While the finished quote waits for a key, the stages below do not run.
            if(finished)
                return false;
        }
        handleLink(stage);
        if(inSubmenu)
        {
            switch(subState)
            {
            case 1:
            case 2:
                if(tick(elapsed))
                    subState = 0;
                break;

            default:
                break;
            }

            // While the submenu is open the stage below is frozen. exitRequested, set by the exit
            // option, moves the stage on and frees the menu screen.
            screenDone = exitRequested;
            if(!screenDone)
                return screenDone;
            stage++;
            GameMenuScreen.releaseMenuAssets();
            menuScreen = null;
        }

        switch(stage)
        {
        case 0:
            GameCanvas.loadPack(2);
            calendarScreen = new CalendarScreen();
            setStage(1);
            break;

        case 1:
            calendarScreen.update(elapsed);
            break;

        case 2:
            try
            {
                GameCanvas.unloadPack(2);
                calendarScreen = null;
                setStage(3);
            }
            catch(Exception _ex) { }
            break;

        case 3:
            // The first visit creates the menu; later visits reload its assets in blocks of ten
            // ids (0 to 90).
            if(menuScreen == null)
            {
                menuScreen = new GameMenuScreen();
            } else
            {
                calendarScreen = null;
                for(byte byte0 = 0; byte0 < 100; byte0 += 10)
                    GameMenuScreen.loadMenuAssets(byte0);
            }
            setStage(4);
            break;

        case 4:
            menuScreen.update(elapsed);
            break;

        // Stages 6 to 17 form a chain (9, then 6, 12, 15) ending at 54; each creating stage saves
        // itself in nextStage for the resumeFlag redirect.
        case 6:
            challengeScreen = new ChallengeScreen();
            nextStage = 6;
            setStage(7);
            break;

        case 7:
            challengeScreen.update(elapsed);
            break;

        case 8:
            challengeScreen.releaseResources();
            challengeScreen = null;
            System.gc();
            // After a submenu restart the chain stops and returns to the menu.
            if(restartRequested)
            {
                setStage(3);
                restartRequested = false;
                break;
            }
            setStage(12);
            break;

        case 9:
            patternGame = new PatternGame();
            nextStage = 9;
            setStage(10);
            break;

        case 10:
            patternGame.update(elapsed);
            break;

        case 11:
            PatternGame.releaseResources();
            patternGame = null;
            System.gc();
            if(restartRequested)
            {
                setStage(3);
                restartRequested = false;
                break;
            }
            setStage(6);
            break;

        case 12:
            playScene = new PlayScene();
            nextStage = 12;
            setStage(13);
            break;

        case 13:
            playScene.update(elapsed);
            break;

        case 14:
            playScene.release();
            playScene = null;
            System.gc();
            if(restartRequested)
            {
                setStage(3);
                restartRequested = false;
                break;
            }
            setStage(15);
            break;

        case 15:
            sequenceGame = new SequenceGame();
            nextStage = 15;
            setStage(16);
            break;

        case 16:
            sequenceGame.update(elapsed);
            break;

        case 17:
            SequenceGame.releaseResources();
            sequenceGame = null;
            System.gc();
            if(restartRequested)
            {
                setStage(3);
                restartRequested = false;
                break;
            }
            setStage(54);
            // nextStage is cleared when the chain ends, so a later resumeFlag falls back to stage
            // 51.
            nextStage = -1;
            break;

        case 18:
            rewardScreen = new RewardScreen();
            setStage(19);
            break;

        case 19:
            rewardScreen.update(elapsed);
            break;

        case 20:
            RewardScreen.release();
            rewardScreen = null;
            System.gc();
            setStage(3);
            break;

        case 21:
            crosswordCanvas = new CrosswordCanvas();
            setStage(22);
            break;

        case 22:
            crosswordCanvas.update(elapsed);
            break;

        case 23:
            GameCanvas.unloadPack(12);
            GameCanvas.unloadPack(2);
            GameCanvas.unloadPack(3);
            CrosswordCanvas.unloadImages();
            crosswordCanvas = null;
            setStage(3);
            break;

        case 24:
        case 54:
            GameCanvas.loadPack(10);
            // At the end of the chain (54) a save that starts a new history day is written and
            // read back first, so GameScreen sees the updated marks.
            if(stage == 54)
            {
                saveGame(false, true);
                loadGame();
                gameScreen = new GameScreen(true);
            } else
            {
                gameScreen = new GameScreen(false);
            }
            setStage(25);
            break;

        case 25:
            gameScreen.update(elapsed);
            break;

        case 26:
            GameCanvas.unloadPack(10);
            GameScreen.releaseResources();
            gameScreen = null;
            setStage(3);
            break;

        case 27:
            GameCanvas.loadPack(14);
            memoryGame = new MemoryGame();
            setStage(28);
            break;

        case 28:
            memoryGame.update(elapsed);
            break;

        case 29:
            GameCanvas.unloadPack(14);
            MemoryGame.releaseImages();
            memoryGame = null;
            setStage(3);
            break;

        case 30:
            GameCanvas.loadPack(13);
            GameCanvas.loadPack(2);
            GameCanvas.loadPack(3);
            GameCanvas.loadPack(4);
            laneGame = new LaneGame();
            setStage(31);
            break;

        case 31:
            laneGame.update(elapsed);
            break;

        case 32:
            GameCanvas.unloadPack(13);
            GameCanvas.unloadPack(2);
            GameCanvas.unloadPack(3);
            GameCanvas.unloadPack(4);
            LaneGame.releaseResources();
            laneGame = null;
            setStage(3);
            break;

        case 33:
            GameCanvas.loadPack(16);
            smileLevelScreen = new SmileLevelScreen();
            setStage(34);
            break;

        case 34:
            smileLevelScreen.update(elapsed);
            break;

        case 35:
            GameCanvas.unloadPack(16);
            SmileLevelScreen.releaseImages();
            smileLevelScreen = null;
            setStage(3);
            break;

        case 39:
            GameCanvas.loadPack(17);
            melodyGame = new MelodyGame();
            setStage(40);
            break;

        case 40:
            melodyGame.update(elapsed);
            break;

        case 41:
            GameCanvas.unloadPack(17);
            melodyGame.unloadSprites();
            melodyGame = null;
            setStage(3);
            break;

        case 42:
            GameCanvas.loadPack(18);
            noteGame = new NoteGame();
            setStage(43);
            break;

        case 43:
            noteGame.update(elapsed);
            break;

        case 44:
            GameCanvas.unloadPack(18);
            NoteGame.releaseAssets();
            noteGame = null;
            setStage(3);
            break;

        case 45:
            GameCanvas.loadPack(19);
            gameScene = new GameScene();
            setStage(46);
            break;

        case 46:
            gameScene.update(elapsed);
            break;

        case 47:
            GameCanvas.unloadPack(19);
            GameScene.releaseResources();
            gameScene = null;
            setStage(3);
            break;

        case 48:
            // Intro pages: 48 turns on the reveal and 49 shows the page; each finished slide-in
            // loads the text of the current page.
            setTimed(true);
            setStage(49);
            break;

        case 49:
            if(tick(elapsed))
                pendingAction = this.pageOrder[pageIndex];
            break;

        case 50:
            setTimed(false);
            setStage(0);
            break;

        case 51:
            resetState();
            setStage(52);
            break;

        case 52:
            tick(elapsed);
            break;

        case 53:
            // Stage 53 skips the chain and goes back to the menu when a session was already
            // started today, unless progress was reset.
            if(!GameMenuScreen.progressReset && startTime != -1L && (int)(System.currentTimeMillis() / 1000 / 60 / 60 / 24 - startTime / 1000 / 60 / 60 / 24) < 1)
            {
                setStage(3);
                break;
            }
            setStage(9);
            break;

        case 55:
            this.reportScreen = new ReportScreen(menuScreen);
            setStage(56);
            break;

        case 56:
            // ReportScreen.state 0 means the report has no data yet: labels, totals and levels for
            // the eight games are filled in here once, then state 1 shows it. State 2 means
            // closed.
            switch(ReportScreen.state)
            {
            case 0:
                ReportScreen reportscreen = this.reportScreen;
                reportscreen.labelIds = (new int[] {
                    83, 84, 85, 87, 88, 90, 91, 92
                });
                reportscreen.valuesB = (new int[] {
                    ReportScreen.total(RewardScreen.bestScores), ReportScreen.total(CrosswordCanvas.bestScores), ReportScreen.total(LaneGame.scores),
                    ReportScreen.total(MemoryGame.bestScores), ReportScreen.total(SmileLevelScreen.bestScores), ReportScreen.total(MelodyGame.bestScores), ReportScreen.total(NoteGame.bestScores),
                    ReportScreen.total(GameScene.scores)
                });
                reportscreen.valuesA = (new int[] {
                    ReportScreen.level(RewardScreen.levelsUnlocked), ReportScreen.level(CrosswordCanvas.levelsUnlocked), ReportScreen.level(LaneGame.unlockedLevel),
                    ReportScreen.level(MemoryGame.maxLevelReached), ReportScreen.level(SmileLevelScreen.highestLevel), ReportScreen.level(MelodyGame.unlockedLevels), ReportScreen.level(NoteGame.levelsUnlocked),
                    ReportScreen.level(GameScene.unlockedLevel)
                });
                Renderer.selectFontVariant(1, 1, -2);
                // Width of text 102, used by draw to put the left arrow just left of it.
                reportscreen.textWidth = GameCanvas.measureText(GameCanvas.encodeText(GameCanvas.getShapeString(102)));
                ImageCache.ensureImage(8);//切换箭头
                ReportScreen.state = 1;
                break;

            case 2:
                setStage(3);
                break;

            default:
                break;
            }
            break;

        case 57:
            this.reportScreen = null;
            setStage(3);
            break;

        default:
            break;
        }

        return this.screenDone;
    }

    /**
     * Draws the quote screen if active; otherwise the portrait, the stage screen, its softkeys,
     * the menu frame bars and the submenu on top, in that order.
     */
    public final void draw(Graphics g)
    {
        if(active)
        {
            if(needsRedraw)
            {
                // The quote screen is drawn in full only when needsRedraw is set; the progress bar
                // is drawn every frame.
                Renderer.drawCharacterPortrait(g, 1, false);
                Renderer.drawTitle(g, 335, 9, 15, 20);
                Renderer.setSlotState(0, 0);
                Renderer.drawTextBox(g, 336 + (quoteIndex << 1), 10, 85, 220, 110, 0, 20);
                Renderer.drawTextBox(g, 337 + (quoteIndex << 1), 10, 85 + offsetY, 220, GameCanvas.getLineCount(337 + (quoteIndex << 1), 220) * GameCanvas.fontHeight, 0, 24);
                if(finished)
                {
                    if(dailyTimer >= 500)
                        Renderer.drawLabel(g, 5, 120, 262, 33);
                    Renderer.drawMedals(g, (byte)-1, (byte)4);
                } else
                {
                    Renderer.drawLabel(g, 4, 120, 262, 33);
                    Renderer.drawMedals(g, (byte)-1, (byte)-1);
                }
                needsRedraw = false;
            }
            Renderer.drawProgressBar(g, stepIndex, stepTotal);
            return;
        }

        switch(stage)
        {
        case -1:
        case 4:
        case 5:
            // On menu stages the portrait changes with the menu screen's state; values of 30 or
            // more use the same portrait as the other stages.
            if(menuScreen != null && !GameMenuScreen.isStartScreen())
            {
                if((GameMenuScreen.optionMenu != null && OptionMenuScreen.mode >= 30) || (GameMenuScreen.itemMenu != null && ItemMenuScreen.mode >= 30) || GameMenuScreen.screenState >= 30)
                {
                    Renderer.drawCharacterPortrait(g, 1, false);
                    break;
                }
                Renderer.drawCharacterPortrait(g, 0, true);
            }
            break;

        // Stages 3 and 26 last one frame only, so nothing is drawn.
        case 3:
        case 26:
            return;

        default:
            Renderer.drawCharacterPortrait(g, 1, false);
            break;
        }

        switch(stage)
        {
        case -1:
            drawMainMenu(g);
            break;

        case 1:
            calendarScreen.draw(g);
            break;

        case 4:
            menuScreen.paint(g);
            break;

        case 7:
            challengeScreen.paint(g);
            break;

        case 10:
            patternGame.render(g);
            break;

        case 13:
            playScene.render(g);
            break;

        case 16:
            sequenceGame.render(g);
            break;

        case 19:
            rewardScreen.draw(g);
            break;

        case 22:
            crosswordCanvas.paint(g);
            break;

        case 25:
            gameScreen.paint(g);
            break;

        case 28:
            memoryGame.render(g);
            break;

        case 31:
            laneGame.render(g);
            break;

        case 34:
            smileLevelScreen.paint(g);
            break;

        case 40:
            melodyGame.paint(g);
            break;

        case 43:
            noteGame.paint(g);
            break;

        case 46:
            gameScene.paint(g);
            break;

        case 49:
            drawMeter(g, pendingAction, (byte)0);
            GameMenuScreen.drawLogo(g);
            break;

        case 52:
            // Same day test as stage 53: text 97 says today's session is done and text 11 offers a
            // new one.
            if(!GameMenuScreen.progressReset && startTime != -1L && (int)(System.currentTimeMillis() / 1000 / 60 / 60 / 24 - startTime / 1000 / 60 / 60 / 24) < 1)
                drawMeter(g, 97, (byte)0);
            else
                drawMeter(g, 11, (byte)0);
            break;

        case 56:
            ReportScreen reportscreen = this.reportScreen;
            switch(ReportScreen.state)
            {
            case 1:
                GameMenuScreen.drawHeader(g, 95);
                Renderer.selectFontVariant(1, 1, -2);
                Renderer.drawLabel(g, 94, 17, 82, 20);
                if(!reportscreen.detailMode)
                {
                    Renderer.drawLabel(g, 93, 223, 82, 24);
                    Renderer.drawImageRegion(g, ImageCache.getImage(8), 13, 0, 13, 16, 0, 225, 84, 20);
                } else
                {
                    Renderer.drawLabel(g, 102, 223, 82, 24);
                    Renderer.drawImageRegion(g, ImageCache.getImage(8), 0, 0, 13, 16, 0, (223 - reportscreen.textWidth) - 2, 84, 24);
                }
                Renderer.setSlotState(1, -1);
                for(int k = 0; k < reportscreen.labelIds.length; k++)
                {
                    Renderer.drawLabel(g, reportscreen.labelIds[k], 17, 82 + (k + 1) * 20, 20);
                    if(!reportscreen.detailMode)
                        Renderer.drawText(g, Integer.toString(reportscreen.valuesA[k]), 235, 82 + (k + 1) * 20, 24);
                    else
                        Renderer.drawText(g, Integer.toString(reportscreen.valuesB[k]), 235, 82 + (k + 1) * 20, 24);
                }
                Renderer.drawMedals(g, (byte)-1, (byte)4);
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
        switch(stage)
        {
        case -1:
            Renderer.drawMedals(g, (byte)0, (byte)-1);
            break;

        case 49:
            if(isTimedOpen())
            {
                Renderer.drawMedals(g, (byte)0, (byte)-1);
            } else
            {
                Renderer.drawMedals(g, (byte)-1, (byte)-1);
            }
            break;

        case 52:
            if(startTime != -1L && (int)(System.currentTimeMillis() / 1000 / 60 / 60 / 24 - startTime / 1000 / 60 / 60 / 24) < 1)
                Renderer.drawMedals(g, (byte)0, (byte)-1);
            else
                Renderer.drawMedals(g, (byte)0, (byte)4);
            break;

        default:
            break;
        }
        if(menuScreen != null)
        {
            switch(stage)
            {
            case -1:
                Renderer.drawFrame(g, 0, 1, 0, false, GameMenuScreen.barVisible, false);
                break;

            case 3:
            case 4:
            case 5:
                if(GameMenuScreen.isStartScreen() || GameMenuScreen.getScreenState() == 30 || GameMenuScreen.optionMenu != null || GameMenuScreen.itemMenu != null || !GameMenuScreen.inputEnabled)
                    break;
                Renderer.drawFrame(g, 0, 1, GameMenuScreen.scrollX, false, GameMenuScreen.barVisible, true);
                break;

            default:
                break;
            }
            if(GameMenuScreen.optionMenu != null && OptionMenuScreen.mode < 30)
                Renderer.drawFrame(g, 6, 1, GameMenuScreen.scrollX, false, GameMenuScreen.barVisible, true);
            if(GameMenuScreen.itemMenu != null && ItemMenuScreen.mode < 30)
                Renderer.drawFrame(g, 0, 1, GameMenuScreen.scrollX, false, true, true);
        }
        if(inSubmenu)
        {
            Renderer.drawCorners(g);
            switch(subState)
            {
            case 0:
                drawBackdrop(g);
                // Highlighted entry: the bar and alternate font are drawn at that row before the
                // label.
                for(int k1 = 0; k1 < menuItems.length; k1++)
                {
                    if(k1 == cursor)
                    {
                        Renderer.selectFontVariant(3, -1, -2);
                        drawSubmenuHeader(g, 120, listX + k1 * 20);
                    } else
                    {
                        Renderer.selectFontVariant(3, 0, -2);
                    }
                    Renderer.drawLabel(g, menuItems[k1], 120, listX + k1 * 20, 3);
                }
                Renderer.drawMedals(g, (byte)0, (byte)-1);
                return;

            case 1:
                drawMeter(g, itemArg, (byte)0);
                Renderer.drawMedals(g, (byte)-1, (byte)4);
                return;

            case 2:
                drawMeter(g, itemArg2, (byte)1);
                Renderer.drawMedals(g, (byte)-1, (byte)4);
                return;

            case 3:
                drawBackdrop(g);
                Renderer.selectFontVariant(0, 0, 0);
                Renderer.drawLabel(g, 6, 120, 120, 3);
                drawSubmenuHeader(g, 120, soundChoice ? 160 : 180);
                Renderer.selectFontVariant(3, soundChoice ? -1 : 0, -2);
                Renderer.drawLabel(g, 54, 120, 160, 3);
                Renderer.selectFontVariant(3, soundChoice ? 0 : -1, -2);
                Renderer.drawLabel(g, 55, 120, 180, 3);
                Renderer.drawMedals(g, (byte)0, (byte)4);
                return;

            case 4:
            case 5:
                drawBackdrop(g);
                Renderer.selectFontVariant(0, 0, -2);
                // Text 35 is centred vertically in the 180 px backdrop starting at y 70: 70 + (180
                // - height) / 2.
                int i1 = GameCanvas.getLineCount(35, 221) * GameCanvas.fontHeight;
                Renderer.drawTextBox(g, 35, 10, 70 + (180 - i1 >> 1), 221, i1, 0, 17);
                Renderer.drawMedals(g, (byte)0, (byte)4);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Sends a key to the quote screen, the submenu, or the current stage. When a layer earlier in
     * that order is open it takes the key, and the later ones do not get it.
     */
    public final void handleInput(int key)
    {
        if(active)
        {
            // Any key closes a finished quote screen; back also moves the stage on. The quote
            // assets, and image 78 on the chain stages, are released.
            if(finished)
            {
                switch(key)
                {
                case 8192:
                    setStage(stage + 1);
                    break;

                default:
                    break;
                }

                ImageCache.releaseImage(76);
                switch(stage)
                {
                case 7:
                case 10:
                case 13:
                case 16:
                    ImageCache.releaseImage(78);
                    break;

                default:
                    break;
                }
                GameCanvas.unloadPack(20);
                quoteShown = false;
                active = false;
                System.gc();
            }
            return;
        }
        if(inSubmenu)
        {
            switch(subState)
            {
            case 0:
                switch(key)
                {
                case 4:
                case 131072:
                    // Adding the length before % keeps the index from going negative; from 0 with
                    // six entries it wraps to 5.
                    cursor = (cursor - 1 + menuItems.length) % menuItems.length;
                    return;

                case 32:
                case 4096:
                case 16384:
                    switch(menuItems[cursor])
                    {
                    case 7:
                        subState = 3;
                        return;

                    case 18:
                        endSubmenu();
                        return;

                    case 19:
                        subState = 4;
                        return;

                    case 25:
                        subState = 1;
                        resetState();
                        return;

                    case 26:
                        subState = 2;
                        resetState();
                        return;

                    case 27:
                        subState = 5;
                        return;

                    default:
                        return;
                    }

                case 256:
                case 262144:
                    cursor = (cursor + 1 + menuItems.length) % menuItems.length;
                    return;

                default:
                    break;
                }
                return;

            case 1:
            case 2:
                switch(key)
                {
                case 4:
                case 256:
                case 131072:
                case 262144:
                    handleKey(key);
                    return;

                case 8192:
                    meterState = 2;
                    break;

                default:
                    break;
                }
                return;

            case 3:
                if(handleMenuKey(key))
                    subState = 0;
                // Back always returns to the entry list by falling through to the reset after the
                // switch.
                if(key == 8192)
                    break;
                return;

            case 4:
                switch(key)
                {
                case 4096:
                    switch(stage)
                    {
                    case 7:
                    case 10:
                    case 13:
                    case 16:
                        restartRequested = true;
                        break;

                    default:
                        break;
                    }
                    endSubmenu();
                    // Restart leaves through returnStage + 1 and puts the menu screen into state
                    // 1.
                    setStage(returnStage + 1);
                    GameMenuScreen.setScreenState(1);
                    return;

                case 8192:
                    subState = 0;
                    break;

                default:
                    break;
                }
                return;

            case 5:
                switch(key)
                {
                case 4096:
                    exitRequested = true;
                    return;

                case 8192:
                    subState = 0;
                    return;

                default:
                    return;
                }

            default:
                return;
            }
            subState = 0;
            return;
        }

        switch(stage)
        {
        case -1:
            boolean flag = handleMenuKey(key);
            if(flag)
            {
                // After the sound choice, a fresh start (no save loaded) shows the intro pages
                // first.
                if(!saveLoaded)
                    stage = 48;
                else
                    stage = 3;
                return;
            }
            break;

        case 1:
            calendarScreen.handleKey(key);
            return;

        case 4:
            screenDone = menuScreen.keyPressed(key);
            return;

        case 7:
            if(challengeScreen != null)
            {
                challengeScreen.keyPressed(key);
                return;
            }
            break;

        case 10:
            patternGame.keyPressed(key);
            return;

        case 13:
            playScene.handleKey(key);
            return;

        case 16:
            sequenceGame.keyPressed(key);
            return;

        case 19:
            rewardScreen.handleKey(key);
            return;

        case 22:
            crosswordCanvas.keyPressed(key);
            return;

        case 25:
            gameScreen.onKey(key);
            return;

        case 28:
            memoryGame.keyPressed(key);
            return;

        case 31:
            laneGame.handleKey(key);
            return;

        case 34:
            smileLevelScreen.keyPressed(key);
            return;

        case 40:
            melodyGame.onKey(key);
            return;

        case 43:
            noteGame.onKey(key);
            return;

        case 46:
            gameScene.keyPressed(key);
            return;

        case 49:
            switch(key)
            {
            case 4:
            case 256:
            case 131072:
            case 262144:
                handleKey(key);
                return;

            case 32:
            case 4096:
            case 16384:
                if(isTimedOpen())
                {
                    // Confirm shows the next intro page by going back to stage 48 with a slide-in,
                    // or leaves through stage 50 after the last one.
                    if(pageIndex < pageOrder.length - 1)
                    {
                        pageIndex++;
                        setStage(48);
                        meterState = 2;
                        return;
                    }
                    setStage(50);
                }
                break;

            default:
                break;
            }
            return;

        case 52:
            if(key == 131072 || key == 262144 || key == 4 || key == 256)
                handleKey(key);
            if(key == 16384 || key == 4096 || key == 32)
                setStage(53);
            // Back returns to the menu only when today's session is not done yet.
            if(key == 8192 && (startTime == -1L || (int)(System.currentTimeMillis() / 1000 / 60 / 60 / 24 - startTime / 1000 / 60 / 60 / 24) >= 1))
            {
                setStage(3);
                return;
            }
            break;

        case 55:
            return;

        case 56:
            ReportScreen reportscreen1 = this.reportScreen;
            switch(ReportScreen.state)
            {
            case 0:
                return;

            case 1:
                switch(key)
                {
                case 16:
                case 32768:
                    reportscreen1.detailMode = false;
                    return;

                case 64:
                case 65536:
                    reportscreen1.detailMode = true;
                    return;

                case 8192:
                    ImageCache.releaseImage(8);
                    ReportScreen.state = 2;
                    return;

                default:
                    return;
                }

            default:
                return;
            }

        default:
            break;
        }
    }

    /**
     * Fills 90 random marks from 3 to 10 and turns each 10 into 0, so the values are 0 or 3 to 9.
     */
    public static void resetStats()
    {
        GameScreen.marks = new int[90];
        for(int i = 0; i < GameScreen.marks.length; i++)
        {
            GameScreen.marks[i] = 0 + ((GameCanvas.random.nextInt()) & 0x7fffffff) % 8 + 3;//[3,11)
            if(GameScreen.marks[i] == 10)
                GameScreen.marks[i] = 0;
        }
    }

    public static void clearCounts()
    {
        for(int i = 0; i < GameMenuScreen.stageResults.length; i++)
            GameMenuScreen.stageResults[i] = 0;
    }

    /**
     * Entering stage 4 clears the combo flags. A set resumeFlag replaces the stage asked for with
     * nextStage (51 if none), once only.
     */
    public static void setStage(int newStage)
    {
        if(newStage == 4)
            GameCanvas.comboFlags = 0;
        if(resumeFlag)
        {
            if(nextStage == -1)
                nextStage = 51;
            newStage = nextStage;
            resumeFlag = false;
        }
        stage = newStage;
    }

    /**
     * Writes all progress to save slot 0. loadGame reads the same fields in the same order, so any
     * change here must also be made there. It returns false on any error; with progressReset it
     * writes nothing and returns true.
     */
    public static boolean saveGame(boolean flag1, boolean pass)
    {
        if(GameMenuScreen.progressReset)
            return true;
        boolean flag2 = true;
        ByteArrayOutputStream bytearrayoutputstream = null;
        DataOutputStream dataoutputstream = null;
        try
        {
            bytearrayoutputstream = new ByteArrayOutputStream();
            (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeInt(GameMenuScreen.stageItems.length);
            for(int i = 0; i < GameMenuScreen.stageItems.length; i++)
                dataoutputstream.writeInt(GameMenuScreen.stageItems[i]);
            for(int j = 0; j < GameMenuScreen.stageResults.length; j++)
                dataoutputstream.writeByte(GameMenuScreen.stageResults[j]);
            for(int k = 0; k < GameMenuScreen.stageRequirements.length; k++)
                dataoutputstream.writeByte(GameMenuScreen.stageRequirements[k]);
            dataoutputstream.writeInt(GameMenuScreen.unlockedCount);
            dataoutputstream.writeByte(GameMenuScreen.stageIndex1);
            dataoutputstream.writeByte(GameMenuScreen.stageIndex2);
            dataoutputstream.writeByte(GameMenuScreen.stageIndex3);
            dataoutputstream.writeByte(GameMenuScreen.stageIndex4);
            dataoutputstream.writeByte(GameMenuScreen.stageIndex5);
            dataoutputstream.writeByte(GameMenuScreen.stageIndex6);
            dataoutputstream.writeByte(GameMenuScreen.stageIndex7);
            dataoutputstream.writeBoolean(soundEnabled);
            dataoutputstream.writeByte(lastSlot);
            for(int l = 0; l < CalendarScreen.itemNames.length; l++)
                dataoutputstream.writeUTF(CalendarScreen.itemNames[l]);
            dataoutputstream.writeInt(CalendarScreen.getBirthMonth());
            dataoutputstream.writeInt(CalendarScreen.getYearOffset());
            dataoutputstream.writeInt(CalendarScreen.getColorIndex());
            dataoutputstream.writeInt(ImageCache.themeIndex);
            // flag1 stores all eight first-run and tutorial flags as true instead of their current
            // values.
            if(!flag1)
            {
                dataoutputstream.writeBoolean(SmileLevelScreen.firstRun);
                dataoutputstream.writeBoolean(NoteGame.firstRun);
                dataoutputstream.writeBoolean(LaneGame.firstRun);
                dataoutputstream.writeBoolean(RewardScreen.tutorialPending);
                dataoutputstream.writeBoolean(MelodyGame.firstRun);
                dataoutputstream.writeBoolean(MemoryGame.firstRun);
                dataoutputstream.writeBoolean(GameScene.tutorialPending);
                dataoutputstream.writeBoolean(CrosswordCanvas.tutorialPending);
            } else
            {
                for(int l = 0; l < 8; l++)
                    dataoutputstream.writeBoolean(true);

            }
            dataoutputstream.writeBoolean(PlayScene.practiceMode);
            dataoutputstream.writeBoolean(ChallengeScreen.firstRun);
            dataoutputstream.writeBoolean(SequenceGame.firstRun);
            dataoutputstream.writeBoolean(PatternGame.practiceMode);
            dataoutputstream.writeInt(Renderer.phase);
            // pass starts a new history window now; an all-zero history with a start time also
            // restarts it.
            if(pass || (GameScreen.allMarksZero() && startTime != -1L))
                startTime = System.currentTimeMillis();
            lastSaveTime = System.currentTimeMillis();
            dataoutputstream.writeLong(startTime);
            dataoutputstream.writeLong(lastSaveTime);
            writeArrays(dataoutputstream);
            writeHistory(dataoutputstream, flag1, pass);
            bytearrayoutputstream.toByteArray();
            // The stream is handed over as a whole; the toByteArray result above is not kept.
            GameCanvas.writeSaveData(0, bytearrayoutputstream);
        }
        catch(IOException _ex)
        {
            flag2 = false;
        }
        catch(Exception _ex)
        {
            flag2 = false;
        }
        finally
        {
            try
            {
                if(dataoutputstream != null)
                {
                    dataoutputstream.flush();
                    dataoutputstream.close();
                }
                if(bytearrayoutputstream != null)
                {
                    bytearrayoutputstream.flush();
                    bytearrayoutputstream.close();
                }
                System.gc();
            }
            catch(Exception _ex)
            {
                flag2 = false;
            }
        }
        return flag2;
    }

    /**
     * Order must match readArrays: each game's score ints and then its unlock byte.
     */
    private static void writeArrays(DataOutputStream dataoutputstream)
        throws IOException
    {
        for(int i = 0; i < CrosswordCanvas.bestScores.length; i++)
            dataoutputstream.writeInt(CrosswordCanvas.bestScores[i]);

        dataoutputstream.writeByte(CrosswordCanvas.levelsUnlocked);
        for(int j = 0; j < RewardScreen.bestScores.length; j++)
            dataoutputstream.writeInt(RewardScreen.bestScores[j]);

        dataoutputstream.writeByte(RewardScreen.levelsUnlocked);
        for(int k = 0; k < SmileLevelScreen.bestScores.length; k++)
            dataoutputstream.writeInt(SmileLevelScreen.bestScores[k]);

        dataoutputstream.writeByte(SmileLevelScreen.highestLevel);
        for(int l = 0; l < NoteGame.bestScores.length; l++)
            dataoutputstream.writeInt(NoteGame.bestScores[l]);

        dataoutputstream.writeByte(NoteGame.levelsUnlocked);
        for(int i1 = 0; i1 < LaneGame.scores.length; i1++)
            dataoutputstream.writeInt(LaneGame.scores[i1]);

        dataoutputstream.writeByte(LaneGame.unlockedLevel);
        for(int j1 = 0; j1 < MelodyGame.bestScores.length; j1++)
            dataoutputstream.writeInt(MelodyGame.bestScores[j1]);

        dataoutputstream.writeByte(MelodyGame.unlockedLevels);
        for(int k1 = 0; k1 < MemoryGame.bestScores.length; k1++)
            dataoutputstream.writeInt(MemoryGame.bestScores[k1]);

        dataoutputstream.writeByte(MemoryGame.maxLevelReached);
        for(int l1 = 0; l1 < GameScene.scores.length; l1++)
            dataoutputstream.writeInt(GameScene.scores[l1]);

        dataoutputstream.writeByte(GameScene.unlockedLevel);
    }

    /**
     * Writes exactly 90 history bytes, padded with -1. With flag set it writes no marks, only
     * padding. With flag1 (a pass) it writes the kept marks and then today's score from
     * SequenceGame.
     */
    private static void writeHistory(DataOutputStream dataoutputstream, boolean flag, boolean flag1)
        throws IOException
    {
        byte markArray[] = GameScreen.marksAsBytes();
        // An empty or all-zero history is stored as 90 blanks and the marks in memory are set up
        // again.
        if(markArray.length == 0 || GameScreen.allMarksZero())
        {
            for(int i = 0; i < 90; i++)
            {
                dataoutputstream.writeByte(-1);
            }
            GameScreen.initMarks();
            return;
        }

        int j = 0;
        // When all 90 entries are used, the oldest one is dropped to make room for today's.
        if(!flag && flag1 && markArray[89] != -1)
            j = 1;
        if(!flag)
            if(flag1)
            {
                // stop before a trailing zero mark, which is replaced by today's entry
                while(j < 90 && markArray[j] != -1 && (j + 1 >= 90 || markArray[j + 1] != -1 || markArray[j] != 0))
                    dataoutputstream.writeByte(markArray[j++]);

                // Example: marks 5, 7, 0, -1... give 5, 7, then the score, then 87 bytes of -1: 90
                // in all. The final 0 was a missed day that today replaces.
                dataoutputstream.writeByte((byte)SequenceGame.computeScore());
                j++;
            }
            else
            {
                for(; j < 90 && markArray[j] != -1; j++)
                    dataoutputstream.writeByte(markArray[j]);

            }
        for(; j < 90; j++)
            dataoutputstream.writeByte(-1);
    }

    /**
     * Reads save slot 0 back in saveGame's order. It returns false on any error or missing data,
     * in which case fields read before the error keep their new values.
     */
    public static boolean loadGame()
    {
        boolean flag = true;
        DataInputStream datainputstream = null;
        try
        {
            datainputstream = new DataInputStream(GameCanvas.readSaveData(0));
            int i = datainputstream.readInt();
            // An existing stageItems array keeps its length, and the stored count is only used
            // when there is none.
            if(GameMenuScreen.stageItems == null)
                GameMenuScreen.stageItems = new int[i];
            for(int j = 0; j < GameMenuScreen.stageItems.length; j++)
                GameMenuScreen.stageItems[j] = datainputstream.readInt();

            GameMenuScreen.stageRequirements = new byte[GameMenuScreen.stageItems.length];
            GameMenuScreen.stageResults = new byte[GameMenuScreen.stageItems.length];
            for(int k = 0; k < GameMenuScreen.stageResults.length; k++)
                GameMenuScreen.stageResults[k] = datainputstream.readByte();

            for(int l = 0; l < GameMenuScreen.stageRequirements.length; l++)
                GameMenuScreen.stageRequirements[l] = datainputstream.readByte();

            GameMenuScreen.unlockedCount = datainputstream.readInt();
            GameMenuScreen.stageIndex1 = datainputstream.readByte();
            GameMenuScreen.stageIndex2 = datainputstream.readByte();
            GameMenuScreen.stageIndex3 = datainputstream.readByte();
            GameMenuScreen.stageIndex4 = datainputstream.readByte();
            GameMenuScreen.stageIndex5 = datainputstream.readByte();
            GameMenuScreen.stageIndex6 = datainputstream.readByte();
            GameMenuScreen.stageIndex7 = datainputstream.readByte();
            soundChoice = soundEnabled = datainputstream.readBoolean();
            lastSlot = datainputstream.readByte();
            for(int i1 = 0; i1 < CalendarScreen.itemNames.length; i1++)
                CalendarScreen.itemNames[i1] = datainputstream.readUTF();

            CalendarScreen.setBirthMonth(datainputstream.readInt());
            CalendarScreen.setYearOffset(datainputstream.readInt());
            CalendarScreen.setColorIndex(datainputstream.readInt());
            ImageCache.themeIndex = datainputstream.readInt();
            SmileLevelScreen.firstRun = datainputstream.readBoolean();
            NoteGame.firstRun = datainputstream.readBoolean();
            LaneGame.firstRun = datainputstream.readBoolean();
            RewardScreen.tutorialPending = datainputstream.readBoolean();
            MelodyGame.firstRun = datainputstream.readBoolean();
            MemoryGame.firstRun = datainputstream.readBoolean();
            GameScene.tutorialPending = datainputstream.readBoolean();
            CrosswordCanvas.tutorialPending = datainputstream.readBoolean();
            PlayScene.practiceMode = datainputstream.readBoolean();
            ChallengeScreen.firstRun = datainputstream.readBoolean();
            SequenceGame.firstRun = datainputstream.readBoolean();
            PatternGame.practiceMode = datainputstream.readBoolean();
            Renderer.phase = datainputstream.readInt();
            startTime = datainputstream.readLong();
            lastSaveTime = datainputstream.readLong();
            readArrays(datainputstream);
            readHistory(datainputstream);
            datainputstream.close();
        }
        catch(IOException _ex)
        {
            flag = false;
        }
        catch(Exception _ex)
        {
            flag = false;
        }
        finally
        {
            System.gc();
        }
        return flag;
    }

    private static void readArrays(DataInputStream datainputstream)
        throws IOException
    {
        for(int i = 0; i < CrosswordCanvas.bestScores.length; i++)
            CrosswordCanvas.bestScores[i] = datainputstream.readInt();

        CrosswordCanvas.levelsUnlocked = datainputstream.readByte();
        for(int j = 0; j < RewardScreen.bestScores.length; j++)
            RewardScreen.bestScores[j] = datainputstream.readInt();

        RewardScreen.levelsUnlocked = datainputstream.readByte();
        for(int k = 0; k < SmileLevelScreen.bestScores.length; k++)
            SmileLevelScreen.bestScores[k] = datainputstream.readInt();

        SmileLevelScreen.highestLevel = datainputstream.readByte();
        for(int l = 0; l < NoteGame.bestScores.length; l++)
            NoteGame.bestScores[l] = datainputstream.readInt();

        NoteGame.levelsUnlocked = datainputstream.readByte();
        for(int i1 = 0; i1 < LaneGame.scores.length; i1++)
            LaneGame.scores[i1] = datainputstream.readInt();

        LaneGame.unlockedLevel = datainputstream.readByte();
        for(int j1 = 0; j1 < MelodyGame.bestScores.length; j1++)
            MelodyGame.bestScores[j1] = datainputstream.readInt();

        MelodyGame.unlockedLevels = datainputstream.readByte();
        for(int k1 = 0; k1 < MemoryGame.bestScores.length; k1++)
            MemoryGame.bestScores[k1] = datainputstream.readInt();

        MemoryGame.maxLevelReached = datainputstream.readByte();
        for(int l1 = 0; l1 < GameScene.scores.length; l1++)
            GameScene.scores[l1] = datainputstream.readInt();

        GameScene.unlockedLevel = datainputstream.readByte();
    }

    /**
     * Rebuilds the 90 marks and adds a 0 mark for each day missed since the last save. When either
     * day count is negative or the window is 90 days or older, history and both times are cleared.
     */
    private static void readHistory(DataInputStream datainputstream)
        throws IOException
    {
        int elapsedA = 0;
        if(startTime != -1L)
            elapsedA = (int)(System.currentTimeMillis() / 1000 / 60 / 60 / 24 - startTime / 1000 / 60 / 60 / 24);
        int elapsedB = 0;
        if(lastSaveTime != -1L)
            elapsedB = (int)(System.currentTimeMillis() / 1000 / 60 / 60 / 24 - lastSaveTime / 1000 / 60 / 60 / 24);
        GameScreen.marks = new int[90];
        if(elapsedA >= 0 && elapsedB >= 0 && elapsedA < 90)
        {
            // Nothing is filled in when the last save was today or the window started today.
            if(elapsedB != 0 && elapsedA != 0)
            {
                // fill the days missed since the last save with zero marks
                boolean flag = false;
                byte abyte0[] = new byte[90];
                byte byte0 = 90;
                for(byte byte1 = 0; byte1 < 90; byte1++)
                {
                    abyte0[byte1] = datainputstream.readByte();
                    if(!flag && abyte0[byte1] == -1)
                    {
                        byte0 = byte1;
                        flag = true;
                    }
                }
                // If the blanks cannot hold the missed days, the oldest marks shift out. Example:
                // 88 used and 5 missed shifts by 3, keeps 85 marks and sets entries 85 to 89 to 0;
                // with 10 used and 3 missed, entries 10 to 12 become 0.
                if(90 - byte0 < elapsedB)
                {
                    for(int i = byte0 + elapsedB - 90; i < byte0; i++)
                        abyte0[i - (byte0 + elapsedB - 90)] = abyte0[i];

                    for(int j = 90 - elapsedB; j < 90; j++)
                        abyte0[j] = 0;

                } else
                {
                    for(int l = byte0; l < byte0 + elapsedB; l++)
                        abyte0[l] = 0;

                }
                for(int i1 = 0; i1 < 90; i1++)
                    GameScreen.marks[i1] = abyte0[i1];

            } else
            {
                for(byte byte2 = 0; byte2 < 90; byte2++)
                    GameScreen.marks[byte2] = datainputstream.readByte();

            }
            return;
        }
        GameScreen.initMarks();
        startTime = -1L;
        lastSaveTime = -1L;
    }

    /**
     * Clears all scores, unlocks, stage data and history in memory and sets every first-run flag,
     * then deletes the record store. It returns false only if the delete throws; the in-memory
     * reset has already happened.
     */
    public static boolean eraseData()
    {
        for(int i = 0; i < CrosswordCanvas.bestScores.length; i++)
            CrosswordCanvas.bestScores[i] = 0;

        CrosswordCanvas.levelsUnlocked = 0;
        for(int j = 0; j < RewardScreen.bestScores.length; j++)
            RewardScreen.bestScores[j] = 0;

        RewardScreen.levelsUnlocked = 0;
        for(int k = 0; k < SmileLevelScreen.bestScores.length; k++)
            SmileLevelScreen.bestScores[k] = 0;

        SmileLevelScreen.highestLevel = 0;
        for(int l = 0; l < NoteGame.bestScores.length; l++)
            NoteGame.bestScores[l] = 0;

        NoteGame.levelsUnlocked = 0;
        for(int i1 = 0; i1 < LaneGame.scores.length; i1++)
            LaneGame.scores[i1] = 0;

        LaneGame.unlockedLevel = 0;
        for(int j1 = 0; j1 < MelodyGame.bestScores.length; j1++)
            MelodyGame.bestScores[j1] = 0;

        MelodyGame.unlockedLevels = 0;
        for(int k1 = 0; k1 < MemoryGame.bestScores.length; k1++)
            MemoryGame.bestScores[k1] = 0;

        MemoryGame.maxLevelReached = 0;
        for(int l1 = 0; l1 < GameScene.scores.length; l1++)
            GameScene.scores[l1] = 0;

        GameScene.unlockedLevel = 0;
        GameMenuScreen.stageRequirements = null;
        GameMenuScreen.stageResults = null;
        GameMenuScreen.stageItems = null;
        GameMenuScreen.unlockedCount = 1;
        GameMenuScreen.lockResetPending = true;
        GameMenuScreen.resetGameLocks();
        GameScreen.clearMarks();
        setFlags(true);

        saveLoaded = false;
        startTime = -1L;
        nextStage = -1;
        try
        {
            RecordStore.deleteRecordStore("MindHabits");
        }
        catch(Exception _ex)
        {
            return false;
        }
        return true;
    }

    /**
     * Sets the first-run, tutorial and practice flags of all twelve screens to the same value.
     */
    public static void setFlags(boolean flag)
    {
        RewardScreen.tutorialPending = flag;
        CrosswordCanvas.tutorialPending = flag;
        LaneGame.firstRun = flag;
        MemoryGame.firstRun = flag;
        SmileLevelScreen.firstRun = flag;
        MelodyGame.firstRun = flag;
        NoteGame.firstRun = flag;
        GameScene.tutorialPending = flag;
        PatternGame.practiceMode = flag;
        ChallengeScreen.firstRun = flag;
        PlayScene.practiceMode = flag;
        SequenceGame.firstRun = flag;
    }

    /**
     * Draws the sound menu: intro text 6 and two options at y 150 and 175, with the slot panel
     * behind the highlighted one.
     */
    public static void drawMainMenu(Graphics g)
    {
        GameMenuScreen.drawLogo(g);
        Renderer.selectFontVariant(0, 0, -2);
        Renderer.drawTextBox(g, 6, 2, 95, 146, 36, 0, 20);
        menuScreen.drawSlotPanel(g, (soundChoice ? 150 : 175) + 1);
        Renderer.selectFontVariant(3, soundChoice ? -1 : 0, -2);
        Renderer.drawLabel(g, 54, 25, 150, 6);
        Renderer.selectFontVariant(3, soundChoice ? 0 : -1, -2);
        Renderer.drawLabel(g, 55, 25, 175, 6);
    }

    /**
     * Sound menu keys: any of the four scroll keys toggles between the two options, and confirm
     * returns true. Back returns true and reverts the choice except on stage -1, where there is no
     * back.
     */
    public static boolean handleMenuKey(int i)
    {
        switch(i)
        {
        case 4:
        case 256:
        case 131072:
        case 262144:
            soundChoice = !soundChoice;
            break;

        case 32:
        case 4096:
        case 16384:
            // A changed choice is applied and saved; on the first menu (stage -1) it is saved only
            // if a save exists.
            if(soundChoice != soundEnabled)
            {
                soundEnabled = soundChoice;
                if(saveLoaded || stage != -1)
                    saveGame(false, false);
                GameCanvas.applySoundSettings(soundEnabled, soundEnabled);
            } else
            if(stage == -1)
            {
                GameCanvas.applySoundSettings(soundEnabled, soundEnabled);
                if(saveLoaded)
                    saveGame(false, false);
            }
            return true;

        case 8192:
            if(stage != -1)
            {
                soundChoice = soundEnabled;
                return true;
            }
            break;

        default:
            break;
        }
        return false;
    }

    /**
     * Keeps background music in step with the stage group. When the group changes, the current
     * track is stopped and the method calls itself again, this time with musicPlaying false, so
     * the new group's track starts in the same frame.
     */
    private void handleLink(int i)
    {
        if(musicPlaying)
        {
            if(soundEnabled && !inSubmenu)
            {
                // stop the current track when the stage belongs to another music group
                switch(i)
                {
                case 1:
                case 4:
                case 19:
                case 22:
                case 25:
                case 46:
                case 49:
                case 52:
                    if(lastGroup != 0)
                    {
                        musicPlaying = false;
                        GameCanvas.pauseSounds();
                        break;
                    }
                    return;

                case 7:
                case 10:
                case 13:
                case 16:
                    if(lastGroup != 1)
                    {
                        musicPlaying = false;
                        GameCanvas.pauseSounds();
                        break;
                    }
                    return;

                case 28:
                case 34:
                    if(lastGroup != 2)
                    {
                        musicPlaying = false;
                        GameCanvas.pauseSounds();
                        break;
                    }
                    return;

                case 31:
                case 43:
                    if(lastGroup != 3)
                    {
                        musicPlaying = false;
                        GameCanvas.pauseSounds();
                        break;
                    }
                    return;

                case 40:
                    if(lastGroup != 4)
                    {
                        // Stage 40 only stops the current track and records group 4; the start
                        // switch below has no case for 40, so no track is started there.
                        musicPlaying = false;
                        GameCanvas.pauseSounds();
                        lastGroup = 4;
                    }
                    return;

                default:
                    return;
                }
                handleLink(i);
                return;
            }
            // Sound turned off or the submenu opened stops the music and clears the playing flag.
            musicPlaying = false;
            GameCanvas.pauseSounds();
            return;
        }
        if(soundEnabled && !inSubmenu)
        {
            switch(i)
            {
            case 4:
                // The menu stage plays the menu track only while the menu screen reports it is in
                // its menu.
                if(!GameMenuScreen.isInMenu())
                    return;
                // fall through
            case 1:
            case 19:
            case 22:
            case 25:
            case 46:
            case 49:
            case 52:
                GameCanvas.playSound(32768);
                // Each start plays the track and queues it again with count -1, which the shown
                // code uses for every group's loop.
                GameCanvas.queueSound(32768, -1);
                lastGroup = 0;
                break;

            case 7:
            case 10:
            case 13:
            case 16:
                GameCanvas.playSound(32769);
                GameCanvas.queueSound(32769, -1);
                lastGroup = 1;
                break;

            case 28:
            case 34:
                GameCanvas.playSound(32771);
                GameCanvas.queueSound(32771, -1);
                lastGroup = 2;
                break;

            case 31:
            case 43:
                GameCanvas.playSound(32770);
                GameCanvas.queueSound(32770, -1);
                lastGroup = 3;
                break;

            default:
                return;
            }
            musicPlaying = true;
        }
    }
}
