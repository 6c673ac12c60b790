/*
 * Runs a 240x320 full-screen MIDP canvas. Its run() loop keeps frames at least 65 ms apart, turns
 * key presses into queued action masks, and steps a stage machine from setup through splash
 * images, intro pages, the Game engine and outro pages to exit; paint() draws the active stage.
 * Text is handled as byte arrays of codes into a character table shared by every bitmap font, with
 * 254 as a line break and 255 followed by the number of a special text filled in from game state
 * when drawn. Up to fifteen fonts sit in slots, and switchFont moves one at a time into the shared
 * glyph arrays that drawing reads. Localised strings are read per pack section into textCache, and
 * wrapped-line layouts are cached in five rotating slots. soundLoop services playback, reached
 * only through the request mailboxes and the soundRequested/soundAck handshake, and the save lives
 * in record 1 of a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set when the link dialog accepts its follow key; run() then exits the MIDlet on its next
     * pass and paint() stops drawing.
     */
    private static boolean exitRequested;
    private static boolean pageDone;
    /**
     * Counts down the minimum time the current page stays up: 3000 ms for captioned screens and
     * 2000 ms for image-only ones, armed when updateTransition loads the page.
     */
    private static long pageTimer;
    /**
     * Timer reading at which caption scrolling was last applied. The gap pageDuration - pageTimer,
     * divided by 30, is the number of pixels to scroll, so starting it 1500 ms behind pageTimer
     * gives a hold before scrolling begins.
     */
    private static long pageDuration;
    /**
     * Scroll clock for state 2. It counts up from -1500, so the caption holds for 1.5 s and then
     * moves one pixel per 30 ms.
     */
    private static long waitTimer;
    private static int backColor;

    /**
     * Screen index shown in state 2, taken from slotIndex by selectSlot.
     */
    private static byte pendingIndex;
    private static Image backgroundImage;
    /**
     * True from resetPageTimers until the next updateTransition call loads the screen and arms the
     * timers.
     */
    private static boolean pageStarting;
    /**
     * Cleared when a page loads and set by drawPages after drawing it, so keyPressed ignores page
     * keys until the page has been painted once.
     */
    private static boolean inputEnabled;
    private static boolean finished;
    private static boolean hasBottomBar;
    private static int scrollX;
    /**
     * Pixel width of the current caption text in the active language; at 240 or more,
     * drawBottomBar scrolls it instead of centring it.
     */
    private static int pageWidth;
    /**
     * Column of the selected language within each page's block of columnCount texts.
     */
    private static int langOffset;
    /**
     * Page display state read by drawPages and keyPressed: 0 while the next page is pending, 1 and
     * 3 for entries of sectionPages and choiceNext, 2 for a slot screen, and 4 for the link
     * dialog.
     */
    private static byte state;
    /**
     * Before a page loads, this holds the state updateTransition switches to. In states 2 and 4 it
     * holds the state that the back key returns to.
     */
    private static byte previousState;
    /**
     * Position in sectionPages while in state 1, or in choiceNext while in state 3.
     */
    private static int itemIndex;
    /**
     * Length of imageNames. It must cover the pageTotal captioned screens plus the extraPageCount
     * image-only screens listed after them.
     */
    private static byte optionCount;
    /**
     * Texts stored per page or slot, one per language; page n's text for the current language sits
     * at n * columnCount + langOffset.
     */
    private static byte columnCount;
    /**
     * Screens below this index have a caption and text; higher indices are image-only.
     */
    private static byte pageTotal;
    private static byte extraPageCount;
    private static byte sectionCount;
    private static byte pageCount;
    private static String[] imageNames;
    private static String[] captions;
    private static String pendingUrl;
    private static byte[][] textData;
    /**
     * Up to three optional slots. loadPages turns off every slot after the first disabled one.
     */
    public static boolean[] slotEnabled;
    /**
     * Screen index a slot shows when its label is empty.
     */
    private static byte[] slotIndex;
    private static byte[][] slotText;
    /**
     * A non-empty label is a link handed to platformRequest after the dialog confirms it; an empty
     * label shows the slotIndex screen instead.
     */
    private static String[] slotLabels;
    /**
     * Screen index for each entry of the sequence that stage 3 runs before the game.
     */
    private static byte[] sectionPages;
    /**
     * How many entries the confirm key jumps ahead from each entry. A value of 0 disables the jump
     * and hides the ">>" marker.
     */
    private static byte[] sectionSkipNext;
    /**
     * Whether updateTransition moves on by itself once the entry's time and scrolling are done;
     * otherwise the entry waits for a key.
     */
    private static boolean[] sectionAutoAdvance;
    /**
     * choiceNext, choiceSkipNext and choiceAutoAdvance mirror the three section arrays for the
     * sequence stage 4 runs after the game ends.
     */
    private static byte[] choiceNext;
    private static byte[] choiceSkipNext;
    private static boolean[] choiceAutoAdvance;
    /**
     * Heights derived from fontHeight in loadPages. The button bar is two rows capped at 32 px,
     * the caption strip is three rows capped at 48 px, and barTop puts the button bar against the
     * 320 px bottom edge.
     */
    private static int barHeight;
    private static int topBarHeight;
    private static int barTop;
    /**
     * Glyph tables of the active font, indexed by character code. switchFont swaps whole arrays in
     * and out of the slot store rather than copying entries.
     */
    private static byte[] glyphAdvance;
    private static byte[] glyphHeight;
    private static byte[] glyphBaseline;
    private static byte[] glyphClipX;
    private static byte[] glyphClipY;
    /**
     * A value of -1 marks a glyph cut from the font sheet. Any other value is the start of a
     * two-entry run in pairGlyphs, pairOffsetX and pairOffsetY.
     */
    private static short[] glyphIndex;
    private static byte[] pairGlyphs;
    private static byte[] pairOffsetX;
    private static byte[] pairOffsetY;
    /**
     * Sheet image of the active font and variant, clipped per glyph by drawGlyph.
     */
    private static Image currentImage;
    /**
     * Second byte of the font header. drawGlyphRun adds it to y, so callers pass the top of a row.
     */
    private static int lineSpacing;
    private static int lineHeight;
    private static int charSpacing;
    /**
     * Special texts indexed by getSpecialText number: the last string seen, its encoded bytes, and
     * its width in the active font. A width of 0 forces remeasuring.
     */
    private static byte[][] specialTextBytes;
    private static int[] specialTextWidths;
    private static String[] specialTextKeys;
    /**
     * Code-to-character table shared by all fonts. A character keeps its code once added, so
     * encoded text stays valid across font changes.
     */
    private static char[] charTable;
    private static int currentFontId;
    private static int charTableSize;
    private static int glyphCount;
    private static boolean extendedFontFlag;
    private static int extraGlyphCount;
    /**
     * Variant of the active font's sheet; -1 is the sheet as stored.
     */
    private static int cacheSlotOffset;
    private static byte spaceWidth;
    public static int fontHeight;
    /**
     * Font id held by each of the fifteen slots, or -1 when the slot is free.
     */
    private static byte[] fontSlotIds;
    private static boolean fontTablesReady;
    /**
     * Per-slot copies of the glyph arrays, metrics, width cache and sheets. switchFont writes them
     * when it leaves a font and reads them when it enters one.
     */
    private static byte[][][] slotGlyphData;
    private static byte[][][] slotGlyphMeta;
    private static int[][] slotMetrics;
    private static int[][] slotWidthCache;
    private static short[][] slotIndexCache;
    private static Image[][] slotImages;
    private static long animTimer;
    private static int animFontId;
    private static short animFrame;
    private static short animFrameDuration;
    private static boolean animRunning;
    /**
     * Expanded bytes of texts that contain special codes, stored under the same five slot numbers
     * as packSlots.
     */
    private static byte[][] shapeCache;
    /**
     * Memo of up to five text ids. The low 15 bits hold the id, the top bit records that the text
     * contains 255 markers, and -1 marks an empty entry.
     */
    private static short[] shapeCacheKeys;
    private static int shapeCacheCursor;
    /**
     * Localised texts as encoded bytes, indexed by text id. refreshSlots overwrites entries
     * 516-518 with the three slot texts.
     */
    private static byte[][] textCache;
    public static byte currentPack;
    /**
     * Three blocks of 21. Entry n holds the language whose pack section n is loaded (-1 if none),
     * n + 21 holds its first text id, and n + 42 its text count.
     */
    private static short[] packLoaded;
    /**
     * Up to five cached line layouts, each beginning with its text id; cacheNext picks the slot
     * evicted next.
     */
    private static short[][] packSlots;
    private static byte cacheNext;
    public static byte[][] languageNames;
    /**
     * Per language, the column index into textData and slotText.
     */
    private static int[] langOffsets;
    /**
     * False while loadPack reads, which makes pauseGame refuse to pause.
     */
    private static boolean resourcesReady;
    private static boolean recordStoreFailed;
    /**
     * 0 normally, 1 right after a failed save, and 2 while the failure message waits for the
     * confirm action.
     */
    private static byte recordStoreStatus;
    private static int[] savedMenuData;
    /**
     * Volume per player type (music, effects, third type). Each defaults to 100 and can be
     * overridden by a non-zero byte in "c.p".
     */
    private static byte musicVolume;
    private static byte effectVolume;
    private static byte voiceVolume;
    private static boolean musicAllowed;
    private static boolean effectAllowed;
    /**
     * Set by pauseGame. While set, new sounds are refused, and keyPressed rebuilds the closed
     * players on resume.
     */
    private static boolean soundPaused;
    private static Player[] players;
    private static InputStream[] playerStreams;
    private static int[] playerTypes;
    /**
     * Sound code per player slot, -1 when free. Bits 0-8 pick the "a" resource, bits 13-14 the
     * media type, and bit 15 marks music.
     */
    private static int[] playerSounds;
    /**
     * Plays left for each slot. soundLoop decrements it when a play ends and restarts the sound
     * while it stays non-zero.
     */
    private static int[] playerRepeats;
    private static byte[] playerCounts;
    /**
     * Slot holding the current music; playSound never hands this slot to another sound.
     */
    private static byte musicPlayerSlot;
    /**
     * Music code and remaining plays saved by pauseGame, so keyPressed can restart the music on
     * resume.
     */
    private static int savedMusicSound;
    private static int savedRepeatCount;
    private static String[] mediaTypes;
    private static GameRunner runner;
    /**
     * Handshake with soundLoop: a caller sets soundRequested, waits for soundAck, works on the
     * players while the loop sleeps, then clears soundRequested to release it.
     */
    private static boolean soundAck;
    private static boolean soundRequested;
    private static boolean soundLoopRunning;
    /**
     * One-request mailbox read by soundLoop; -1 means empty, and queueSound waits for it to empty
     * before posting.
     */
    private static int pendingSoundRequest;
    private static int pendingSoundLoops;
    /**
     * Sound code that soundLoop stops on its next pass, or -1 when there is none.
     */
    private static int stopSoundRequest;
    /**
     * Action masks the game listens for. A pressed key records each entry that contains its group
     * bit.
     */
    private static int[] keyActions;
    /**
     * Last eight keypad digits typed, kept by taking the running value modulo keyComboModulus,
     * which is 10^8.
     */
    private static int keyComboValue;
    private static int keyComboModulus;
    private static boolean keyComboEnabled;
    /**
     * Presses recorded by keyPressed with their fire times, waiting for the next frame to move
     * them into queuedKeys.
     */
    private static long[] keyRepeatTimers;
    private static int[] keyRepeatCodes;
    private static int keyRepeatCount;
    private static byte keyRepeatState;
    private static int keyActionIndex;
    /**
     * Row i lists the key codes that map to group bit 1 << i. initKeyTables makes every code
     * positive so keyPressed can match absolute key codes; keys not listed fall into group 19.
     */
    private static final short[][] keyGroups = { { 32 }, { 101, 114 }, { 116, 121 }, { 117, 105 }, { 100, 102 }, { 103, 104 }, { 106, 107 }, { 120, 99 }, { 118, 98 }, { 110, 46 }, { -4 }, { -3 }, { -6 }, { -7 }, { 103, 104 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 } };
    /**
     * Actions queued for the current frame only; run() empties the queue at the end of each pass.
     */
    private static int[] queuedKeys;
    private static int queuedKeyCount;
    /**
     * Bits set by the two keypad digit combinations in keyPressed.
     */
    public static int comboFlags;
    private static GameCanvas instance;
    private static long frameNow;
    private static long frameLast;
    /**
     * Bit 0 keeps the frame loop running, bits 0 and 1 together mean paused, bit 2 allows pausing,
     * and bit 3 tells the loop a pause is being applied.
     */
    public static int runFlags;
    public static Random random;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * True while run() updates a stage. paint() then skips stage drawing unless repaintNow forces
     * it.
     */
    private static boolean frameBusy;
    private static boolean repaintForced;
    private static long splashTimer;
    private static Image splashImage;
    /**
     * Number of the splash image shown; -1 makes tickSplash load the first image at once.
     */
    private static short splashIndex;
    private static int splashBackColor;
    /**
     * CRC-32 table. loadRecoloredImage builds it when needed and drops it again afterwards if it
     * built it.
     */
    private static int[] crcTable;
    private static MHMidlet midlet;
    /**
     * Cleared when screenHeight is odd; paint() then blacks out a strip below the trimmed height.
     */
    private static boolean fullscreenFlag;
    public static byte[] sectionTypes;
    /**
     * Per font id, a list of recolour variants, each a flat list of (from, to) palette colour
     * pairs. A null entry means the font has no variants.
     */
    private static int[][][] imageVariants;
    /**
     * Top-level phase stepped by run(): 0 setup, 6 splash, 3 intro pages, 1 game, 4 outro pages, 2
     * exit.
     */
    private static int stage;
    private static Game gameEngine;
    /**
     * Every group bit as its own action, installed when the game stage starts.
     */
    private static int[] allKeyMasks;
    private static boolean choiceMade;

    /**
     * Returns the first PLTE palette entry of a PNG resource as 0xRRGGBB, used to fill the screen
     * behind the image so its edges blend in. Any read failure returns 0.
     */
    private static int readImageColor(String imageName) {
        int color = 0;
        DataInputStream is = null;
        try {
            int len = 0;
            is = openResource( imageName );
            // Skips the 8-byte PNG signature.
            is.skip( 8L );
            // walk the PNG chunks up to "PLTE"
            for( int type = 0; type != 1347179589; type = is.readInt() )
            {
                // len is the previous chunk's data length plus 4 for its CRC, so each pass lands
                // on the next chunk's length field. On the first pass len is 0 and nothing is
                // skipped.
                is.skip( len );
                len = is.readInt() + 4;
            }
            // The first three data bytes of PLTE are the red, green and blue of palette entry 0.
            for ( int i = 0; i < 3; ++i ) {
                color = (color << 8) + is.readUnsignedByte();
            }
            is.close();
        }
        catch(Exception ex) {
            try {
                is.close();
            }
            catch (Exception ex2) {}
        }
        return color;
    }

    /**
     * Fills the screen with the page's palette colour and centres its image in the space left
     * above the bars. a is the entry's skip count, which decides whether the button bar is
     * visible.
     */
    private static void drawBackground( final Graphics g, byte num, byte a ) {
        int n2;
        if ( backgroundImage != null ) {
            g.setClip(0, 0, 240, 320);
            g.setColor(backColor);
            g.fillRect(0, 0, 240, 320);
            // Captioned screens keep room for the caption strip in both branches. With fontHeight
            // 12 the bars are 24 and 36 px, so a page with a button bar centres at (320 - 60) / 2
            // = 130, and one with only the strip at 142.
            if ( num < pageTotal ) {
                if ( a == 0 && captions[num].compareTo("") == 0 ) {
                    n2 = (320 - topBarHeight) / 2;
                }
                else {
                    n2 = (320 - (barHeight + topBarHeight)) / 2;
                }
            }
            else if ( a != 0 ) {
                // Image-only screens have no caption strip; they leave room only for the button
                // bar, and only when a skip marker shows it.
                n2 = (320 - barHeight) / 2;
            }
            else {
                n2 = 160;
            }
            g.drawImage(backgroundImage, 120, n2, 3);
        }
    }

    /**
     * Loads screen n's image and background colour. For captioned screens it also measures the
     * text in the current language, so updateTransition and drawBottomBar know whether it must
     * scroll. Failures keep the previous values.
     */
    private static void loadScreen(byte n) {
        try {
            backgroundImage = Image.createImage("/" + imageNames[n]);
            backColor = readImageColor(imageNames[n]);
            if ( n < pageTotal ) {
                pageWidth = measureText(textData[n * columnCount + langOffset]);
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Advances the page sequence by elapsed ms. The first call after resetPageTimers loads the
     * screen and arms the timers; later calls scroll wide captions and, when b allows, move to the
     * next entry once time has run out and the caption has finished.
     */
    private static void updateTransition(byte num, boolean b, long elapsed) {
        // The link dialog freezes timers and scrolling until it closes.
        if ( state == 4 ) {
            return;
        }
        if ( pageStarting ) {
            loadScreen(num);
            if ( num < pageTotal ) {
                pageTimer = 3000L;
                pageDuration = 1500L;
            }
            else {
                pageTimer = 2000L;
            }
            pageStarting = false;
            // Leaving state 0 here starts the page; inputEnabled stays false until drawPages has
            // drawn it.
            state = previousState;
            inputEnabled = false;
        }
        pageTimer -= elapsed;
        if ( num < pageTotal && pageWidth >= 240) {
            // Worked numbers: 1560 ms after loading, pageTimer is 1440 and pageDuration 1500, so
            // 60 / 30 = 2 pixels scroll, and pageDuration becomes 1440 plus the 0 ms remainder.
            // Before 1500 ms the gap is negative and nothing moves.
            final int n2 = (int)(pageDuration - pageTimer) / 30;
            final long n3 = (pageDuration - pageTimer) % 30L;
            if ( n2 >= 1 ) {
                scrollX -= n2;
                // Scrolling stops once the text's right edge passes the left screen edge. It then
                // restarts at x 2 after a fresh 1.5 s hold, and pageDone allows the advance.
                if ( pageWidth + scrollX >= 0 ) {
                    pageDuration = pageTimer + n3;
                }
                else {
                    scrollX = 2;
                    pageTimer = 0L;
                    pageDuration = -1500L;
                    pageDone = true;
                }
            }
        }
        else {
            // Captions that fit, and image-only screens, count as done at once, so only the timer
            // holds them.
            pageDone = true;
        }
        // Advancing increments itemIndex and returns to state 0. Running past the end of the
        // current list sets finished, which run() uses to leave the page stage.
        if ( b && pageDone && pageTimer <= 0L ) {
            previousState = state;
            state = 0;
            ++itemIndex;
            switch( previousState ) {
                case 1:
                    if ( itemIndex >= sectionCount ) {
                        state = 0;
                        finished = true;
                    }
                    break;
                case 3:
                    if ( itemIndex >= pageCount ) {
                        state = 0;
                        finished = true;
                    }
                    break;
                default:
                    break;
            }
            resetPageTimers();
        }
    }

    /**
     * Marks the next updateTransition call as the start of a page, which reloads its screen.
     */
    private static void resetPageTimers() {
        pageStarting = true;
        pageDone = false;
        scrollX = 2;
    }

    /**
     * Draws the caption strip of a captioned screen, above the button bar or against the bottom
     * edge when there is no bar. The text is centred when it fits in 240 px and drawn from scrollX
     * otherwise.
     */
    private static void drawBottomBar(final Graphics g, final byte num) {
        if ( num < pageTotal ) {
            int top;
            if ( hasBottomBar ) {
                top = 320 - (topBarHeight + Math.min(2 * fontHeight, 32));
            }
            else {
                top = 320 - topBarHeight;
            }
            g.setClip(0, top, 240, topBarHeight);
            g.setColor(10994376);
            g.fillRect(0, top, 240, topBarHeight);
            g.setColor(856089);
            g.drawLine(0, top, 240, top);
            g.drawLine(0, top + topBarHeight - 1, 240, top + topBarHeight - 1);
            if ( pageWidth < 240 ) {
                // The text sits one third of the strip height down, minus 2: with fontHeight 12,
                // min(36, 48) / 3 - 2 = 10 px below top.
                drawTextBytes( g, textData[num * columnCount + langOffset], 120, top + Math.min(3 * fontHeight, 48) / 3 - 2, 17 );
                return;
            }
            drawTextAt( g, textData[num * columnCount + langOffset], scrollX, top + Math.min(3 * fontHeight, 48) / 3 - 2 );
        }
    }

    /**
     * Draws the button bar along the bottom edge when the entry has a skip marker or the screen
     * has a caption. It records in hasBottomBar whether it did, which drawBottomBar uses to place
     * the caption strip.
     */
    private static void drawTopBar(final Graphics g, final byte num, final byte a) {
        final boolean hasCaption = num < pageTotal && captions[num].compareTo("") != 0;
        if ( a == 0 && !hasCaption ) {
            hasBottomBar = false;
        }
        else {
            hasBottomBar = true;
            g.setClip(0, barTop, 240, barHeight);
            g.setColor(7804174);
            g.fillRect(0, barTop, 240, barHeight);
            if ( a != 0 ) {
                // The ">>" marker is right-aligned (flag 24 includes 0x8), one space width from
                // the right edge.
                final int x = 240 - spaceWidth;
                final int y = barTop + (barHeight - fontHeight) / 2;
                drawTextBytes( g, encodeText(">>"), x, y, 24 );
            }
            if ( hasCaption ) {
                drawSectionLabel( g, spaceWidth, barTop + (barHeight - fontHeight) / 2 );
            }
        }
    }

    /**
     * Copies the current language's text for each enabled slot into textCache entries 516 to 518,
     * so slot texts can be drawn by text id.
     */
    private static void refreshSlots() {
        for ( int i = 0; i < 3; ++i ) {
            if ( slotEnabled[i] ) {
                textCache[i + 516] = slotText[columnCount * i + langOffsets[currentPack]];
            }
        }
    }

    /**
     * Enters the link dialog (state 4), keeping the state to return to; keyPressed either follows
     * the link or goes back.
     */
    private static void openLink(final String pendingUrl) {
        previousState = state;
        state = 4;
        GameCanvas.pendingUrl = pendingUrl;
    }

    /**
     * Reads the page resource "gmg2": a header that is read and dropped, the screen tables, up to
     * three slots, then the section and choice sequences. A read error keeps whatever was read so
     * far. Bar heights come from fontHeight, so a font must be active before the call.
     */
    public static void loadPages() {
        try {
            DataInputStream is = new DataInputStream(Class.forName( "MHMidlet" ).getResourceAsStream("gmg2"));
            // Header fields are read only to move past them.
            is.readByte();
            is.readUTF();
            is.readByte();
            is.readBoolean();
            is.readShort();
            is.readShort();
            is.readInt();
            columnCount = is.readByte();
            optionCount = is.readByte();
            pageTotal = is.readByte();
            imageNames = new String[optionCount];
            captions = new String[pageTotal];
            // Each captioned page gives its image name, its caption, then one text per language.
            textData = new byte[columnCount * pageTotal][];
            for ( int n = 0; n < pageTotal; ++n ) {
                imageNames[n] = is.readUTF();
                captions[n] = is.readUTF();
                for ( int k = n * columnCount; k < (n + 1) * columnCount; ++k ) {
                    textData[k] = encodeText( is.readUTF() );
                }
            }
            // Image-only screens take the imageNames entries after the captioned pages.
            extraPageCount = is.readByte();
            for ( int n2 = pageTotal; n2 < pageTotal + extraPageCount; ++n2 ) {
                imageNames[n2] = is.readUTF();
            }
            slotText = new byte[3 * columnCount][];
            slotEnabled = new boolean[3];
            slotIndex = new byte[3];
            slotLabels = new String[3];
            for (int n3 = 0; n3 < 3; ++n3) {
                slotEnabled[n3] = is.readBoolean();
                if ( slotEnabled[n3] ) {
                    slotLabels[n3] = is.readUTF();
                    if ( slotLabels[n3].compareTo("") == 0 ) {
                        slotIndex[n3] = is.readByte();
                    }
                    for ( int j = n3 * columnCount; j < (n3 + 1) * columnCount; ++j ) {
                        slotText[j] = encodeText( is.readUTF() );
                    }
                }
                else {
                    // The first disabled slot ends the list: later slots are forced off, and
                    // setting n3 to 4 leaves the loop.
                    for ( int n4 = n3 + 1; n4 < 3; ++n4 ) {
                        slotEnabled[n4] = false;
                    }
                    n3 = 4;
                }
            }
            sectionCount = is.readByte();
            sectionPages = new byte[sectionCount];
            sectionSkipNext = new byte[sectionCount];
            sectionAutoAdvance = new boolean[sectionCount];
            for ( int n5 = 0; n5 < sectionCount; ++n5 ) {
                sectionPages[n5] = is.readByte();
                sectionSkipNext[n5] = is.readByte();
                sectionAutoAdvance[n5] = is.readBoolean();
            }
            pageCount = is.readByte();
            choiceNext = new byte[pageCount];
            choiceSkipNext = new byte[pageCount];
            choiceAutoAdvance = new boolean[pageCount];
            for ( int n6 = 0; n6 < pageCount; ++n6 ) {
                choiceNext[n6] = is.readByte();
                choiceSkipNext[n6] = is.readByte();
                choiceAutoAdvance[n6] = is.readBoolean();
            }
            is.close();
            barHeight = Math.min(2 * GameCanvas.fontHeight, 32);
            topBarHeight = Math.min(3 * GameCanvas.fontHeight, 48);
            barTop = 320 - barHeight;
            // refreshSlots needs textCache filled by loadPack. When packs are not ready yet,
            // loadPack calls refreshSlots itself later.
            if ( resourcesReady ) {
                refreshSlots();
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Drops the page tables and images once a page stage ends. slotText and slotEnabled are kept
     * because loadPack keeps refreshing the slot texts.
     */
    public static void freePages() {
        choiceAutoAdvance = null;
        choiceSkipNext = null;
        choiceNext = null;
        sectionAutoAdvance = null;
        sectionSkipNext = null;
        sectionPages = null;
        slotLabels = null;
        slotIndex = null;
        textData = null;
        captions = null;
        imageNames = null;
        backgroundImage = null;
        pendingUrl = null;
    }

    /**
     * Draws the page display for the current state. States 1 and 3 draw the entry's screen, bar
     * and caption, then enable page keys.
     */
    public static void drawPages(final Graphics g) {
        switch ( state ) {

            case 1:
                drawBackground( g, sectionPages[itemIndex], sectionSkipNext[itemIndex] );
                drawTopBar( g, sectionPages[itemIndex], sectionSkipNext[itemIndex] );
                drawBottomBar( g, sectionPages[itemIndex] );
                inputEnabled = true;
                return;

            case 2:
                // State 2 always shows the button bar with the back label, so the image is centred
                // as if a skip marker were present.
                drawBackground( g, pendingIndex, (byte)1 );
                drawBottomBar( g, pendingIndex );
                hasBottomBar = true;
                g.setClip(0, barTop, 240, barHeight);
                g.setColor(7804174);
                g.fillRect(0, barTop, 240, barHeight);
                drawChoiceLabel( g, 240 - spaceWidth, barTop + (barHeight - fontHeight) / 2 );
                return;

            case 3:
                drawBackground( g, choiceNext[itemIndex], choiceSkipNext[itemIndex] );
                drawTopBar( g, choiceNext[itemIndex], choiceSkipNext[itemIndex] );
                drawBottomBar( g, choiceNext[itemIndex] );
                inputEnabled = true;
                return;

            case 4: {
                // Dialog geometry with fontHeight 12: min is 24, the box starts at y (320 - 24) /
                // 8 = 37 and is 240 - 12 = 228 px high. Text id 0 is wrapped and centred in 176
                // px.
                final int min = Math.min(2 * fontHeight, 32);
                g.setClip(0, 0, 240, 320);
                g.setColor(6250854);
                g.fillRect(0, 0, 240, 320);
                g.setColor(14149610);
                g.fillRect(30, (320 - min) / 8, 180, 240 - min / 2);
                g.setColor(856089);
                g.drawRect(30, (320 - min) / 8, 179, 240 - min / 2 - 1);
                drawWrappedText( g, 0, 32, (320 - barHeight) / 8 + fontHeight, 176, 240 - barHeight / 2, 0, 1 );
                g.setClip(0, barTop, 240, barHeight);
                g.setColor(7804174);
                g.fillRect(0, barTop, 240, barHeight);
                drawChoiceLabel( g, 240 - spaceWidth, barTop + (barHeight - fontHeight) / 2 );
                drawSectionLabel( g, spaceWidth, barTop + (barHeight - fontHeight) / 2 );
                break;
            }

            default:
                break;
        }
    }

    /**
     * Opens slot n. An empty label shows the slot's screen in state 2 with a 1.5 s hold before its
     * caption scrolls; a non-empty label opens the link dialog.
     */
    public static void selectSlot(final int n) {
        if ( slotLabels[n].compareTo("") == 0 ) {
            previousState = state;
            pendingIndex = slotIndex[n];
            resetPageTimers();
            loadScreen( pendingIndex );
            waitTimer = -1500L;
            state = 2;
            return;
        }
        previousState = state;
        openLink(slotLabels[n]);
        state = 4;
    }

    /**
     * Scrolls the slot screen's caption while in state 2, using the same 30 ms per pixel and 1.5 s
     * hold as updateTransition. Returns whether the page display is in state 0.
     */
    public static boolean tickWait(final long elapsed) {
        if ( state == 2 && pendingIndex < pageTotal ) {
            waitTimer += elapsed;
            // Example: a waitTimer of 95 scrolls 3 pixels and keeps 5 ms for the next call.
            final int n = (int)waitTimer / 30;
            final long waitTimer2 = waitTimer % 30L;
            if ( n >= 1 ) {
                scrollX -= n;
                waitTimer = waitTimer2;
                if ( pageWidth + scrollX < 0 ) {
                    scrollX = 2;
                    waitTimer = -1500L;
                }
            }
        }
        if ( state == 0 ) {
            return true;
        }
        return false;
    }

    /**
     * Sets currentImage to the sheet "fn<n>.png". An n2 of 0 loads it as stored, and n2 k uses the
     * font's recolour table k - 1 when it exists.
     */
    private static void loadFontImage(final int n, final int n2) {
        final String string = "fn" + n + ".png";
        if ( n2 != 0 && GameCanvas.imageVariants != null && GameCanvas.imageVariants.length > n && GameCanvas.imageVariants[n] != null && GameCanvas.imageVariants[n][n2 - 1] != null ) {
            loadRecoloredImage(string, GameCanvas.imageVariants[n][n2 - 1]);
            return;
        }
        try {
            currentImage = Image.createImage("/" + string);
        }
        catch(Exception e) {}
    }

    /**
     * Reads the glyph table after the font header: plain glyphs first, then composed glyphs for
     * fonts with the "FAC" header. Each character gets its code from indexOfChar, so a font can
     * add characters to the shared table. An exception ends reading silently.
     */
    private static void readFontTable(final DataInputStream dataInputStream) {
        short pairIndex = 0;
        try {
            // The stored count plus 2 sizes the arrays for the space and non-breaking space that
            // loadFont adds afterwards; the loop reads exactly the stored count.
            glyphCount = dataInputStream.readShort() + 2;
            if ( extendedFontFlag ) {
                extraGlyphCount = dataInputStream.readShort();
            }
            else {
                extraGlyphCount = 0;
            }
            // Recreates empty tables sized for this font and resets currentFontId to -1, which
            // loadFont then uses to record the new font.
            initGlyphTables(false);
            for ( int i = 2; i < glyphCount; ++i ) {
                final char char2 = dataInputStream.readChar();
                final int indexOfChar = indexOfChar(char2);
                // Codes come from the shared table, so they can exceed this font's count; the
                // arrays grow to fit.
                if ( indexOfChar >= glyphAdvance.length) {
                    growGlyphArrays(indexOfChar + 1);
                }
                glyphAdvance[indexOfChar] = dataInputStream.readByte();
                glyphHeight[indexOfChar] = dataInputStream.readByte();
                glyphClipX[indexOfChar] = dataInputStream.readByte();
                glyphClipY[indexOfChar] = dataInputStream.readByte();
                glyphBaseline[indexOfChar] = dataInputStream.readByte();
                glyphIndex[indexOfChar] = -1;
            }
            // composed glyphs are drawn as a pair of other glyphs
            for ( int j = 0; j < extraGlyphCount; ++j ) {
                final char char3 = dataInputStream.readChar();
                final int indexOfChar2 = indexOfChar(char3);
                if ( indexOfChar2 >= glyphAdvance.length) {
                    growGlyphArrays(indexOfChar2 + 1);
                }
                glyphAdvance[indexOfChar2] = dataInputStream.readByte();
                glyphHeight[indexOfChar2] = dataInputStream.readByte();
                glyphBaseline[indexOfChar2] = dataInputStream.readByte();
                glyphIndex[indexOfChar2] = pairIndex;
                for ( int k = 0; k < 2; ++k ) {
                    // Each component is stored by its code, so it must already be in the character
                    // table; otherwise encodeText returns null and reading stops in the catch.
                    pairGlyphs[pairIndex] = encodeText("" + dataInputStream.readChar())[0];
                    pairOffsetX[pairIndex] = dataInputStream.readByte();
                    pairOffsetY[pairIndex] = dataInputStream.readByte();
                    ++pairIndex;
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Draws code n at x n2, with n3 as the baseline row. Composed glyphs recurse into their two
     * parts; plain glyphs clip one cell out of the font sheet.
     */
    private static void drawGlyph(final Graphics graphics, final int n, int n2, int n3) {
        if ( glyphIndex[n] != -1 ) {
            int n4 = glyphIndex[n];
            int n5;
            byte b2;
            // A negative x offset on the second part means it sits left of the first: the first
            // part moves right by that amount and the second stays at x. Offsets (0, -3) draw the
            // first part at x + 3 and the second at x.
            if ( pairOffsetX[n4 + 1] < 0 ) {
                n5 = -pairOffsetX[n4 + 1];
                b2 = 0;
            }
            else {
                n5 = pairOffsetX[n4];
                b2 = pairOffsetX[n4 + 1];
            }
            drawGlyph( graphics, pairGlyphs[n4], n2 + n5, n3 + pairOffsetY[n4] );
            ++n4;
            drawGlyph( graphics, pairGlyphs[n4], n2 + b2, n3 + pairOffsetY[n4] );
            return;
        }
        // The baseline value lifts the cell, so glyphs of different heights share one baseline.
        n3 -= glyphBaseline[n];
        final byte n6 = glyphAdvance[n];
        final byte n7 = glyphHeight[n];
        // Sheet coordinates are read unsigned, so values from 128 to 255 stay positive.
        final int n8 = glyphClipX[n] & 0xFF;
        final int n9 = glyphClipY[n] & 0xFF;
        // Skips cells wholly off the 240x320 screen and zero-sized cells such as the space.
        if ( n2 <= 240 && n3 <= 320 && n2 + n6 >= 0 && n3 + n7 >= 0 && n6 != 0 && n7 != 0 ) {
            graphics.setClip(n2, n3, n6, n7);
            // Anchor 20 is TOP|LEFT; shifting the sheet by the cell's sheet position puts that
            // cell under the clip.
            graphics.drawImage( currentImage, n2 - n8, n3 - n9, 20 );
        }
    }

    /**
     * Replaces the glyph tables with zero-filled arrays of the current counts and drops the sheet;
     * slot copies are not touched.
     */
    private static void freeGlyphArrays() {
        currentImage = null;
        glyphAdvance = new byte[glyphCount + extraGlyphCount];
        glyphHeight = new byte[glyphCount + extraGlyphCount];
        glyphClipX = new byte[glyphCount + extraGlyphCount];
        glyphClipY = new byte[glyphCount + extraGlyphCount];
        glyphBaseline = new byte[glyphCount + extraGlyphCount];
        glyphIndex = new short[glyphCount + extraGlyphCount];
        if ( extendedFontFlag ) {
            pairGlyphs = new byte[extraGlyphCount << 1];
            pairOffsetX = new byte[extraGlyphCount << 1];
            pairOffsetY = new byte[extraGlyphCount << 1];
        }
    }

    /**
     * Width of special text i in the active font, refreshed first if its value changed or its
     * width was cleared.
     */
    private static int getSpecialTextWidth(final int i) {
        ensureCached(i);
        return specialTextWidths[i];
    }

    private static byte[] getSpecialTextBytes(final int i) {
        ensureCached(i);
        return specialTextBytes[i];
    }

    /**
     * Re-encodes and remeasures special text n when its current value differs from the last one or
     * its width is 0, as after a font switch. Returns whether the value was unchanged.
     */
    private static boolean ensureCached(final int n) {
        final String specialText = getSpecialText(n);
        final boolean b = specialText.equals(specialTextKeys[n]);
        if ( !b || specialTextWidths[n] == 0 ) {
            final byte[] encodeText = encodeText( specialText );
            specialTextKeys[n] = specialText;
            specialTextWidths[n] = measureText(encodeText);
            specialTextBytes[n] = encodeText;
        }
        return b;
    }

    /**
     * Returns the code of c, appending c to the shared table when it is new. The table grows 10
     * entries at a time, and codes never change once given.
     */
    private static int indexOfChar(final char c) {
        for ( int i = 0; i < charTableSize; ++i ) {
            if ( charTable[i] == c ) {
                return i;
            }
        }
        if ( charTableSize >= charTable.length ) {
            final char[] ct = new char[charTableSize + 10];
            System.arraycopy( charTable, 0, ct, 0, charTable.length );
            charTable = ct;
        }
        charTable[charTableSize] = c;
        return ++charTableSize - 1;
    }

    /**
     * Creates the slot store on first use. When a font count is set, it allocates fresh glyph
     * tables, builds charTable on the first font load with codes 0-9 for the digits and 10 for
     * '-', which drawNumber relies on, and clears currentFontId.
     */
    private static void initGlyphTables(final boolean b) {
        if ( !fontTablesReady ) {
            initGlyphStore();
            fontTablesReady = true;
        }
        if ( GameCanvas.glyphCount == 0 ) {
            return;
        }
        glyphAdvance = new byte[glyphCount + extraGlyphCount];
        glyphHeight = new byte[glyphCount + extraGlyphCount];
        glyphClipX = new byte[glyphCount];
        glyphClipY = new byte[glyphCount];
        glyphBaseline = new byte[glyphCount + extraGlyphCount];
        currentImage = null;
        glyphIndex = new short[glyphCount + extraGlyphCount];
        if ( extendedFontFlag ) {
            pairGlyphs = new byte[extraGlyphCount << 1];
            pairOffsetX = new byte[extraGlyphCount << 1];
            pairOffsetY = new byte[extraGlyphCount << 1];
        }
        if ( GameCanvas.charTable == null ) {
            charTable = new char[glyphCount + extraGlyphCount];
            if ( glyphCount + extraGlyphCount >= 10 ) {
                for ( int i = 0; i < 10; ++i ) {
                    charTable[i] = (char)(i + 48);
                }
                charTable[10] = '-';
                charTableSize = 11;
            }
        }
        currentFontId = -1;
        freeGlyphArrays();
    }

    /**
     * Loads or selects font n with its sheet as stored.
     */
    public static boolean loadPlainFont(final int n) {
        return loadFont(n, -1);
    }

    /**
     * Loads font n into a free slot, or selects it if already loaded. A variant of -1 means the
     * sheet as stored. Returns false only when all fifteen slots are taken.
     */
    public static boolean loadFont(final int n, int variant) {
        // Shifted so that 0 means the stored sheet and k means recolour table k - 1, the form
        // switchFont and loadFontImage take.
        ++variant;
        if ( findFontSlot(n) == -1 ) {
            int freeSlot = -1;
            for ( int i = 0; i < 15; ++i ) {
                if ( fontSlotIds[i] == -1 ) {
                    freeSlot = i;
                    break;
                }
            }
            if ( freeSlot == -1 ) {
                return false;
            }
            // Saves the active font into its slot and activates the empty slot, so the tables
            // readFontTable builds become this font's. They are copied into the slot only when a
            // later switch leaves it.
            switchFont(n, freeSlot, variant);
            fontSlotIds[freeSlot] = (byte)n;
            try {
                final DataInputStream is = openResource("fn" + n + ".bin");
                byte b2 = is.readByte();
                byte charSpacing2 = is.readByte();
                // Header bytes: font height, the value kept in lineSpacing, and space width.
                GameCanvas.spaceWidth = is.readByte();
                // "FAC" header marks a font with composed glyphs
                if ( b2 == 70 && charSpacing2 == 65 && GameCanvas.spaceWidth == 67 ) {
                    GameCanvas.extendedFontFlag = true;
                    b2 = is.readByte();
                    charSpacing2 = is.readByte();
                    GameCanvas.spaceWidth = is.readByte();
                }
                GameCanvas.lineSpacing = charSpacing2;
                GameCanvas.fontHeight = b2;
                readFontTable( is );
                // Space and non-breaking space have no glyph; they only advance by the space
                // width.
                final int indexOfChar = indexOfChar(' ');
                if ( indexOfChar >= glyphAdvance.length) {
                    growGlyphArrays(indexOfChar + 1);
                }
                glyphAdvance[indexOfChar] = spaceWidth;
                glyphIndex[indexOfChar] = -1;
                final int indexOfChar2 = indexOfChar('\u00a0');
                if ( indexOfChar2 >= glyphAdvance.length) {
                    growGlyphArrays(indexOfChar2 + 1);
                }
                glyphAdvance[indexOfChar2] = GameCanvas.spaceWidth;
                glyphIndex[indexOfChar2] = -1;
                is.close();
                loadFontImage( n, variant );
                System.gc();
            }
            catch (Exception ex) {
            }
        }
        else {
            selectFont( n, -1, variant );
        }
        // readFontTable cleared currentFontId, so a fresh load ends with font n active at the
        // requested variant.
        if ( currentFontId == -1 ) {
            currentFontId = n;
            cacheSlotOffset = variant - 1;
        }
        return true;
    }

    /**
     * Selects font n with variant n2 - 1, where 0 gives the stored sheet, and resets character
     * spacing to 0.
     */
    public static boolean loadFontAt(final int n, final int n2) {
        return selectFont( n, n2 - 1, 0 );
    }

    /**
     * Makes font n with variant n2 active, loading it into a slot if needed, and sets charSpacing
     * to n3 unless n3 is -1. Nothing is swapped when font and variant already match. Returns false
     * only when a needed load finds no free slot.
     */
    public static boolean selectFont(final int n, final int n2, int n3) {
        boolean b = true;
        if ( n != currentFontId || n2 != cacheSlotOffset ) {
            final int findFontSlot;
            if ( (findFontSlot = findFontSlot(n)) == -1 ) {
                if ( (b = loadFont(n, n2)) ) {
                    currentFontId = n;
                }
            }
            else {
                switchFont( n, findFontSlot, n2 + 1 );
                currentFontId = n;
                cacheSlotOffset = n2;
            }
        }
        if ( n3 != -1 ) {
            charSpacing = n3;
        }
        return b;
    }

    /**
     * Releases the slot of font n if it is loaded; the shared tables of an active font remain
     * until the next switch.
     */
    public static void freeFont(final int n) {
        freeSlot(findFontSlot(n));
    }

    /**
     * Drops the cached sheet of font n for variant n2, so the next switch to it reloads or
     * recolours it. Fonts without variants keep their single sheet at index 0.
     */
    public static void clearGlyphImage(final int n, final int n2) {
        final int findFontSlot = findFontSlot(n);
        int n3 = n2 + 1;
        if ( findFontSlot != -1 ) {
            if ( imageVariants == null || imageVariants.length <= n || imageVariants[n] == null ) {
                n3 = 0;
            }
            slotImages[findFontSlot][n3] = null;
        }
    }

    /**
     * Rebuilds an empty slot store and empty glyph tables, forgetting every loaded font; fonts
     * must be loaded again afterwards.
     */
    public static void resetFonts() {
        initGlyphStore();
        System.gc();
        currentFontId = -1;
        freeGlyphArrays();
        freeSlot(findFontSlot(currentFontId));
        initGlyphTables(false);
        currentFontId = -1;
    }

    /**
     * Draws codes n3 through n4 inclusive from x n, with n2 as the row top, advancing by each
     * glyph's advance plus charSpacing. Code 254 only advances by a space; 255 draws the following
     * byte's special text at the current position.
     */
    private static void drawGlyphRun(final Graphics graphics, final byte[] array, int n, final int n2, int n3, final int n4) {
        final int n6 = n2 + GameCanvas.lineSpacing;
        for( ; n3 <= n4; ++n3 ) {
            final int n7 = array[n3] & 0xFF;
            if ( n7 != 255 ) {
                if ( n7 != 254 ) {
                    drawGlyph( graphics, n7, n, n6 );
                    n += ((n7 & 0xFF) == 254) ? spaceWidth : (glyphAdvance[n7 & 0xFF] + charSpacing);
                }
                else {
                    n += spaceWidth;
                }
            }
            else {
                ++n3;
                final byte special = array[n3];
                // The special text is drawn with the row top, because drawGlyphRun adds
                // lineSpacing again itself.
                drawTextAt( graphics, getSpecialTextBytes( special ), n, n2 );
                n += getSpecialTextWidth( special );
            }
        }
    }

    /**
     * Draws codes n3..n4 at (n, n2), aligned by flag bits that follow the Graphics anchor values:
     * 0x40 baseline, 0x20 bottom, 0x2 vertical centre, 0x1 horizontal centre, 0x8 right; otherwise
     * left and top. Centred text 100 px wide at x 120 starts at x 70.
     */
    public static void drawAlignedText(final Graphics graphics, final byte[] array, int n, int n2, final int n3, final int n4, final int n5) {
        if ( (n5 & 0x40) != 0x0 ) {
            n2 -= GameCanvas.lineSpacing;
        }
        else if ( (n5 & 0x20) != 0x0 ) {
            n2 -= GameCanvas.fontHeight;
        }
        else if ( (n5 & 0x2) != 0x0 ) {
            n2 -= GameCanvas.fontHeight >> 1;
        }
        if ( (n5 & 0x1) != 0x0 ) {
            n -= measureTextRange(array, n3, n4) >> 1;
        }
        else if ( (n5 & 0x8) != 0x0 ) {
            n -= measureTextRange(array, n3, n4);
        }
        drawGlyphRun(graphics, array, n, n2, n3, n4);
    }

    /**
     * Draws s only when every character is in the character table; otherwise nothing is drawn.
     */
    public static void drawString(final Graphics graphics, final String s, final int n, final int n2, final int n3) {
        final byte[] encodeText;
        if ( (encodeText = encodeText(s)) == null ) {
            return;
        }
        drawTextBytes( graphics, encodeText, n, n2, n3 );
    }

    public static void drawTextBytes(final Graphics graphics, final byte[] array, final int n, final int n2, final int n3) {
        drawAlignedText(graphics, array, n, n2, 0, array.length - 1, n3);
    }

    private static void drawTextAt(final Graphics graphics, final byte[] array, final int n, final int n2) {
        drawGlyphRun(graphics, array, n, n2, 0, array.length - 1);
    }

    /**
     * Draws integer n at (n2, n3) with flags n4 by building codes directly: 0-9 are the digits and
     * 10 the minus sign, as initGlyphTables sets up. For -305 it counts three digits, allocates
     * four bytes and fills them with 10, 3, 0, 5.
     */
    public static void drawNumber(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        byte[] array = null;
        if ( n == 0 ) {
            (array = new byte[1])[0] = 0;
        }
        else {
            int n5 = 0;
            for ( int i = n; i != 0; i /= 10 ) {
                ++n5;
            }
            int n6 = 0;
            int n7;
            if ( n < 0 ) {
                n6 = 1;
                n7 = -n;
                (array = new byte[++n5])[0] = 10;
            }
            else {
                n7 = n;
                array = new byte[n5];
            }
            for ( int j = n5 - 1; j >= n6; --j ) {
                array[j] = (byte)(n7 % 10);
                n7 /= 10;
            }
        }
        drawTextBytes( graphics, array, n2, n3, n4 );
    }

    /**
     * Width of the whole array, or 0 for null.
     */
    public static int measureText(final byte[] array) {
        if ( array == null ) {
            return 0;
        }
        return measureTextRange(array, 0, array.length - 1);
    }

    /**
     * Sums the widths of codes n..n2 inclusive, the same way drawGlyphRun advances: plain codes
     * add advance plus charSpacing, 254 adds a space, and a 255 pair adds the current special text
     * width. Advances 5 and 6 with charSpacing 1 give 13; a null array gives 0.
     */
    public static int measureTextRange(final byte[] array, final int n, final int n2) {
        if ( array == null ) {
            return 0;
        }
        int n3 = 0;
        for ( int i = n; i <= n2; ++i ) {
            n3 += ((array[i] & 0xFF) == 255) ? getSpecialTextWidth( array[++i] ) : (((array[i] & 0xFF) == 254) ? spaceWidth : (glyphAdvance[array[i] & 0xFF] + charSpacing));
        }
        return n3;
    }

    public static byte[] encodeText(final String s) {
        final char[] charArray = s.toCharArray();
        final int length = charArray.length;
        final byte[] array = new byte[length];
        for ( int i = 0; i < length; ++i ) {
            final char c = charArray[i];
            if ( c == '\n' ) {
                array[i] = -2;
            }
            else if ( c == '\uFFFF' ) {
                array[i] = -1;
                array[++i] = (byte)charArray[i];
            }
            else {
                int j;
                for ( j = 0; j < charTableSize; ++j ) {
                    if ( c == charTable[j] ) {
                        array[i] = (byte)j;
                        break;
                    }
                }
                if ( j == charTableSize ) {
                    return null;
                }
            }
        }
        return array;
    }

    /**
     * Reverses encodeText, except that special codes become their current text; null gives "".
     */
    public static String decodeText(final byte[] array) {
        final StringBuffer sb = new StringBuffer();
        if ( array == null ) {
            return "";
        }
        for ( int length = array.length, i = 0; i < length; ++i ) {
            if ( (array[i] & 0xFF) == 254 ) {
                sb.append( '\n' );
            }
            else if ( (array[i] & 0xFF) == 255 ) {
                sb.append( getSpecialText( array[++i] ) );
            }
            else {
                sb.append( charTable[array[i] & 0xFF] );
            }
        }
        return sb.toString();
    }

    // Recolours the PNG palette: each (from, to) pair in the array replaces matching PLTE entries, then the chunk CRC is rewritten.
    private static void loadRecoloredImage(final String s, final int[] array) {
        try {
            int n = 0;
            final byte[] array2 = new byte[255];
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            final DataInputStream dataInputStream = openResource( s );
            // Copies the resource into memory through a 255-byte buffer; the first pass writes
            // nothing because n starts at 0.
            do {
                dataOutputStream.write(array2, 0, n);
            } while ( (n = dataInputStream.read(array2, 0, 255)) != -1 );
            final byte[] array3 = byteArrayOutputStream.toByteArray();
            dataInputStream.close();
            dataOutputStream.close();
            byteArrayOutputStream.close();
            // n2 starts at the first chunk after the 8-byte signature, and int32 starts at -4 so
            // the first step adds 0; each later step skips the previous data and its 4-byte CRC.
            // On exit, n2 points at the PLTE data and int32 holds its length.
            int n2 = 8;
            int n3 = 0;
            int int32 = -4;
            while ( n3 != 1347179589 ) {
                n2 += int32 + 4;
                int32 = readInt32(array3, n2, false);
                n2 += 4;
                n3 = readInt32(array3, n2, false);
                n2 += 4;
            }
            // Palette entries are 3 bytes, so a 36-byte PLTE holds 12 colours. Every entry equal
            // to a pair's first colour takes its second.
            final int n6 = int32 / 3;
            for ( int i = 0; i < array.length; i += 2 ) {
                int n7 = n2;
                for ( int j = 0; j < n6; ++j ) {
                    if ( readInt32(array3, n7, true) == array[i] ) {
                        array3[n7] = (byte)(array[i + 1] >> 16);
                        array3[n7 + 1] = (byte)(array[i + 1] >> 8);
                        array3[n7 + 2] = (byte)array[i + 1];
                    }
                    n7 += 3;
                }
            }
            final boolean temporaryTable = crcTable == null;
            if ( temporaryTable ) {
                initCrcTable();
            }
            // The CRC covers the chunk type and data, starting 4 bytes before the data. The result
            // goes into the 4 bytes after the data, big-endian, so the recoloured PNG still
            // decodes.
            final long crc = computeCrc(array3, n2 - 4, int32 + 4);
            final int n8 = n2 + int32;
            array3[n8] = (byte)(crc >> 24 & 0xFF);
            array3[n8 + 1] = (byte)(crc >> 16 & 0xFF);
            array3[n8 + 2] = (byte)(crc >> 8 & 0xFF);
            array3[n8 + 3] = (byte)(crc & 0xFF);
            if ( temporaryTable ) {
                crcTable = null;
            }
            currentImage = Image.createImage(array3, 0, array3.length);
        }
        catch (Exception ex) {}
    }

    /**
     * Reads a big-endian value of 4 bytes, or 3 when b is set, as palette RGB entries need.
     */
    private static int readInt32(final byte[] array, int n, final boolean b) {
        int n2 = 0;
        final int n3 = b ? 3 : 4;
        for ( int i = 0; i < n3; ++i ) {
            n2 = (n2 << 8) | (array[n++] & 0xFF);
        }
        return n2;
    }

    /**
     * Sets up fifteen empty font slots, each with five glyph arrays, three sheet and pair arrays,
     * six metrics, a width cache, an index table and a sheet per variant.
     */
    private static void initGlyphStore() {
        fontSlotIds = new byte[15];
        for ( int i = 0; i < 15; ++i ) {
            fontSlotIds[i] = -1;
        }
        slotGlyphData = new byte[15][5][];
        slotGlyphMeta = new byte[15][3][];
        slotMetrics = new int[15][6];
        slotWidthCache = new int[15][];
        slotIndexCache = new short[15][];
        slotImages = new Image[15][];
    }

    /**
     * Stores the active font's tables, metrics, width cache and sheet into its slot, then loads
     * slot n2 as font n with variant n3 (0 for the stored sheet). The shared fields are the only
     * live copy of the active font, so any change of font must pass through here to keep the
     * outgoing font's tables.
     */
    private static void switchFont(final int n, final int n2, final int n3) {
        final int findFontSlot = findFontSlot(GameCanvas.currentFontId);
        if ( findFontSlot != -1 ) {
            slotGlyphData[findFontSlot][0] = glyphHeight;
            slotGlyphData[findFontSlot][1] = glyphAdvance;
            slotGlyphData[findFontSlot][2] = glyphBaseline;
            slotGlyphData[findFontSlot][3] = pairOffsetX;
            slotGlyphData[findFontSlot][4] = pairOffsetY;
            slotGlyphMeta[findFontSlot][0] = glyphClipX;
            slotGlyphMeta[findFontSlot][1] = glyphClipY;
            slotGlyphMeta[findFontSlot][2] = pairGlyphs;
            slotWidthCache[findFontSlot] = specialTextWidths;
            slotIndexCache[findFontSlot] = glyphIndex;
            slotMetrics[findFontSlot][0] = spaceWidth;
            slotMetrics[findFontSlot][1] = fontHeight;
            slotMetrics[findFontSlot][2] = lineHeight;
            slotMetrics[findFontSlot][3] = lineSpacing;
            slotMetrics[findFontSlot][4] = extraGlyphCount;
            slotMetrics[findFontSlot][5] = (extendedFontFlag ? 1 : 0);
            // A slot's sheet array has one entry for the stored sheet plus one per recolour
            // variant.
            if ( slotImages[findFontSlot] == null ) {
                int n4 = 1;
                if ( imageVariants != null && imageVariants.length > GameCanvas.currentFontId && imageVariants[GameCanvas.currentFontId] != null ) {
                    n4 += imageVariants[GameCanvas.currentFontId].length;
                }
                slotImages[findFontSlot] = new Image[n4];
            }
            // Fonts without variants keep their only sheet at index 0, whatever variant was
            // active.
            int n5 = GameCanvas.cacheSlotOffset + 1;
            if ( imageVariants == null || imageVariants.length <= GameCanvas.currentFontId || imageVariants[GameCanvas.currentFontId] == null ) {
                n5 = 0;
            }
            slotImages[findFontSlot][n5] = currentImage;
        }
        glyphHeight = slotGlyphData[n2][0];
        glyphAdvance = slotGlyphData[n2][1];
        glyphBaseline = slotGlyphData[n2][2];
        pairOffsetX = slotGlyphData[n2][3];
        pairOffsetY = slotGlyphData[n2][4];
        glyphClipX = slotGlyphMeta[n2][0];
        glyphClipY = slotGlyphMeta[n2][1];
        pairGlyphs = slotGlyphMeta[n2][2];
        specialTextWidths = slotWidthCache[n2];
        glyphIndex = slotIndexCache[n2];
        spaceWidth = (byte)slotMetrics[n2][0];
        GameCanvas.fontHeight = slotMetrics[n2][1];
        GameCanvas.lineHeight = slotMetrics[n2][2];
        GameCanvas.lineSpacing = slotMetrics[n2][3];
        extraGlyphCount = slotMetrics[n2][4];
        GameCanvas.extendedFontFlag = (slotMetrics[n2][5] == 1);
        if ( slotImages[n2] == null ) {
            int n6 = 1;
            if ( imageVariants != null && imageVariants.length > n && imageVariants[n] != null ) {
                n6 += imageVariants[n].length;
            }
            slotImages[n2] = new Image[n6];
        }
        int n7 = n3;
        if ( imageVariants == null || imageVariants.length <= n || imageVariants[n] == null ) {
            n7 = 0;
        }
        // A missing sheet is loaded or recoloured now; it is stored into the slot on the next
        // switch away.
        if ( (GameCanvas.currentImage = slotImages[n2][n7]) == null ) {
            loadFontImage( n, n3 );
        }
        // Special text widths belong to the font, so they are zeroed to make ensureCached
        // remeasure them.
        if ( GameCanvas.specialTextWidths != null ) {
            for ( int i = 0; i < specialTextWidths.length; ++i ) {
                specialTextWidths[i] = 0;
            }
        }
        else {
            GameCanvas.specialTextWidths = new int[25];
        }
    }

    /**
     * Empties slot n and marks it free. A value of -1 is ignored, so findFontSlot's result for a
     * font that is not loaded can be passed straight in.
     */
    private static void freeSlot(final int n) {
        if ( n == -1 ) {
            return;
        }
        slotGlyphData[n] = new byte[5][];
        slotGlyphMeta[n] = new byte[3][];
        slotMetrics[n] = new int[6];
        slotWidthCache[n] = null;
        slotIndexCache[n] = null;
        slotImages[n] = null;
        fontSlotIds[n] = -1;
    }

    /**
     * Slot holding font n, or -1 when n is -1 or not loaded.
     */
    private static int findFontSlot(final int n) {
        if ( n != -1 ) {
            for ( int i = 0; i < 15; ++i ) {
                if ( GameCanvas.fontSlotIds[i] == n ) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Grows the per-code glyph arrays to newLength, keeping their contents. The pair arrays are
     * indexed by pair position, not by code, and are left alone.
     */
    private static void growGlyphArrays(final int newLength) {
        final byte[] array = new byte[newLength];
        System.arraycopy( GameCanvas.glyphAdvance, 0, array, 0, GameCanvas.glyphAdvance.length );
        glyphAdvance = array;
        final byte[] array2 = new byte[newLength];
        System.arraycopy( GameCanvas.glyphHeight, 0, array2, 0, GameCanvas.glyphHeight.length );
        glyphHeight = array2;
        final byte[] array3 = new byte[newLength];
        System.arraycopy( GameCanvas.glyphBaseline, 0, array3, 0, GameCanvas.glyphBaseline.length );
        glyphBaseline = array3;
        final byte[] array4 = new byte[newLength];
        System.arraycopy( GameCanvas.glyphClipX, 0, array4, 0, GameCanvas.glyphClipX.length );
        glyphClipX = array4;
        final byte[] array5 = new byte[newLength];
        System.arraycopy( GameCanvas.glyphClipY, 0, array5, 0, GameCanvas.glyphClipY.length );
        glyphClipY = array5;
        final short[] array6 = new short[newLength];
        System.arraycopy( GameCanvas.glyphIndex, 0, array6, 0, glyphIndex.length );
        glyphIndex = array6;
    }

    /**
     * Returns the codes of text n. Texts with special codes are expanded into plain codes with
     * their current values, so line layout and the typing reveal see the real characters.
     */
    private static byte[] getShapeBytes(final int n) {
        byte[] array = textCache[n];
        if ( hasSpecialCodes( n ) ) {
            final int slot = findShapeSlot(n);
            final byte[] cachedText = array;
            int length = cachedText.length;
            // Each 255 pair (2 bytes) is replaced by its special text, so a 10-byte text with one
            // pair whose value is "42" stays 10 bytes long.
            for ( int i = 0; i < cachedText.length; ++i ) {
                if ( (cachedText[i] & 0xFF) == 255 ) {
                    length -= 2;
                    ++i;
                    length += getSpecialText( cachedText[i] ).length();
                }
            }
            int n2 = 0;
            final byte[] expanded = new byte[length];
            for ( int j = 0; j < cachedText.length; ++j ) {
                if ( (cachedText[j] & 0xFF) == 255 ) {
                    ++j;
                    final byte[] special = getSpecialTextBytes( cachedText[j] );
                    for ( int k = 0; k < special.length; ++k ) {
                        expanded[n2] = special[k];
                        ++n2;
                    }
                }
                else {
                    expanded[n2] = cachedText[j];
                    ++n2;
                }
            }
            array = expanded;
            // When an earlier expansion is stored and its layout exists, an identical expansion
            // returns at once. Otherwise the new one is stored and the layout slot is reset.
            if ( GameCanvas.shapeCache[slot] != null ) {
                if ( GameCanvas.packSlots[slot] == null ) {
                    return array;
                }
                final byte[] array3 = GameCanvas.shapeCache[slot];
                boolean b = false;
                if ( array3 != null ) {
                    final int length2;
                    if ( (length2 = array.length) == array3.length ) {
                        b = true;
                        for ( int l = length2 - 1; l >= 0; --l ) {
                            if ( array[l] != array3[l] ) {
                                b = false;
                                l = -1;
                            }
                        }
                    }
                }
                if ( b ) {
                    return array;
                }
            }
            GameCanvas.shapeCache[slot] = array;
            // A two-entry record with width -1 keeps the slot claimed for n but matches no
            // requested width, so the next getShapeLines rebuilds it.
            GameCanvas.packSlots[slot] = new short[2];
            GameCanvas.packSlots[slot][0] = (short)n;
            GameCanvas.packSlots[slot][1] = -1;
        }
        return array;
    }

    // Remembers for the last five texts whether they contain special (0xFF) codes.
    private static boolean hasSpecialCodes(final int i) {
        for ( int j = 0; j < GameCanvas.shapeCacheKeys.length; ++j ) {
            if ( (GameCanvas.shapeCacheKeys[j] & 0x7FFF) == i ) {
                if ( (GameCanvas.shapeCacheKeys[j] & 0x8000) == 0x8000 ) {
                    return true;
                }
                return false;
            }
        }
        // On a memo miss the text is scanned, and the answer overwrites the oldest of the five
        // entries.
        final byte[] array = GameCanvas.textCache[i];
        boolean b = false;
        for ( int k = 0; k < array.length; ++k ) {
            if ( (array[k] & 0xFF) == 0xFF ) {
                b = true;
                break;
            }
        }
        GameCanvas.shapeCacheKeys[GameCanvas.shapeCacheCursor] = (short)i;
        if ( b ) {
            GameCanvas.shapeCacheKeys[GameCanvas.shapeCacheCursor] |= 0x8000;
        }
        GameCanvas.shapeCacheCursor = (GameCanvas.shapeCacheCursor + 1) % 5;
        return b;
    }

    /**
     * Returns the next UTF string, or null when reading fails.
     */
    private static String readUtfOrNull(final DataInputStream dataInputStream) {
        String utf = null;
        try {
            utf = dataInputStream.readUTF();
        }
        catch (Exception ex) {}
        return utf;
    }

    // Line break table: [id, width, font, spacing, then (last index, line width) per line].
    private static short[] getShapeLines(final int n, final int n2) {
        // Returns the cached layout of text n for width n2. It is rebuilt when the slot is empty,
        // when width, font or spacing changed, or when the text has special codes whose values may
        // have changed.
        final int slot = findShapeSlot(n);
        if ( GameCanvas.packSlots[slot] == null || GameCanvas.packSlots[slot][1] != n2 || GameCanvas.packSlots[slot][2] != GameCanvas.currentFontId || GameCanvas.packSlots[slot][3] != GameCanvas.charSpacing || hasSpecialCodes( n ) ) {
            // The code of a space marks where a line may break.
            final byte b = encodeText(" ")[0];
            GameCanvas.packSlots[slot] = new short[2];
            GameCanvas.packSlots[slot][0] = (short)n;
            GameCanvas.packSlots[slot][1] = -1;
            final byte[] shapeBytes = getShapeBytes( n );
            final int[] array = new int[(shapeBytes.length << 1) + 4];
            array[0] = n;
            array[1] = n2;
            array[2] = GameCanvas.currentFontId;
            array[3] = GameCanvas.charSpacing;
            int n3 = 4;
            int lineStart = 0;
            int lineWidth = 0;
            int breakAt = 0;
            int breakWidth = 0;
            // Worked example with width 50 and every glyph 6 px plus spacing 1: in "aaaa aaaa" the
            // eighth character reaches 56 > 51, so the line ends at the space (index 4) with width
            // 28, and the end adds (8, 28), giving two lines.
            for ( short n9 = 0; n9 < shapeBytes.length; ++n9 ) {
                if ( (shapeBytes[n9] & 0xFF) == 254 ) {
                    array[n3++] = n9;
                    array[n3++] = lineWidth;
                    lineStart = n9 + 1;
                    lineWidth = 0;
                    breakAt = n9;
                    breakWidth = 0;
                }
                else {
                    // Remembers the last space and the width before it, so an overflowing line can
                    // end there without the space counting in its width.
                    if ( shapeBytes[n9] == b ) {
                        breakAt = n9;
                        breakWidth = lineWidth;
                    }
                    // A line overflows only past n2 + charSpacing, since the spacing after its
                    // last glyph is not visible.
                    if ( (lineWidth += (((shapeBytes[n9] & 0xFF) == 254) ? spaceWidth : (glyphAdvance[shapeBytes[n9] & 0xFF] + charSpacing))) > n2 + charSpacing ) {
                        // With no space on the current line, the line is cut before the current
                        // character, splitting the word.
                        if ( breakAt == 0 || n3 > 4 && breakAt == array[n3 - 2] ) {
                            breakAt = n9 - 1;
                            breakWidth = measureTextRange(shapeBytes, lineStart, n9 - 1);
                        }
                        array[n3++] = breakAt;
                        array[n3++] = breakWidth;
                        lineStart = breakAt + 1;
                        // The next line starts after the break and already holds the characters up
                        // to the current one.
                        lineWidth = measureTextRange(shapeBytes, lineStart, n9);
                    }
                }
            }
            // The last line is added unless the text ended exactly at a break.
            if ( shapeBytes.length > 0 && lineStart != shapeBytes.length ) {
                array[n3++] = shapeBytes.length - 1;
                array[n3++] = lineWidth;
            }
            GameCanvas.packSlots[slot] = new short[n3];
            for ( int i = 0; i < n3; ++i ) {
                GameCanvas.packSlots[slot][i] = (short)array[i];
            }
        }
        return GameCanvas.packSlots[slot];
    }

    /**
     * Finds the layout slot for text n. On a miss it clears and claims the next slot in
     * round-robin order.
     */
    private static final int findShapeSlot(final int n) {
        for ( int i = 0; i < 5; ++i ) {
            if ( GameCanvas.packSlots[i] != null && GameCanvas.packSlots[i][0] == n ) {
                return i;
            }
        }
        GameCanvas.packSlots[GameCanvas.cacheNext] = null;
        final byte slot = GameCanvas.cacheNext;
        GameCanvas.cacheNext = (byte)((GameCanvas.cacheNext + 1) % 5);
        return slot;
    }

    /**
     * Creates the 519 text entries, marks all 21 pack sections unloaded, and empties the memo and
     * expansion caches.
     */
    private static void initPackTables() {
        textCache = new byte[519][];
        for ( int i = 0; i < 21; ++i ) {
            packLoaded[i] = -1;
        }
        shapeCache = new byte[5][];
        shapeCacheKeys = new short[5];
        for ( int j = 0; j < 5; ++j ) {
            shapeCacheKeys[j] = -1;
        }
    }

    /**
     * Reads the language list "I": a count, then per language its name, encoded with the current
     * table, and its column offset. A font must be loaded first; a name with characters no font
     * has added encodes to null.
     */
    private static void loadLanguages() {
        try {
            final DataInputStream openResource = openResource("I");
            final byte byte1;
            GameCanvas.languageNames = new byte[byte1 = openResource.readByte()][];
            GameCanvas.langOffsets = new int[byte1];
            for ( int i = 0; i < byte1; ++i ) {
                GameCanvas.languageNames[i] = encodeText( readUtfOrNull( openResource ) );
                GameCanvas.langOffsets[i] = openResource.readByte();
            }
            openResource.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Loads pack section n of the current language into textCache, unless that language's copy is
     * already there. resourcesReady is false while it reads, which holds off pauseGame.
     */
    public static void loadPack(final int n) {
        if ( GameCanvas.packLoaded[n] == GameCanvas.currentPack ) {
            return;
        }
        GameCanvas.resourcesReady = false;
        try {
            final DataInputStream openResource = openResource("PACK" + GameCanvas.currentPack);
            // The file starts with one 2-byte offset per section, counted from the end of that
            // entry. Section 3 reads the entry at bytes 6-7 and skips from byte 8.
            openResource.skip(n << 1);
            openResource.skip(openResource.readUnsignedShort());
            short short1 = 0;
            short short2 = 0;
            // A missing start or count leaves both at 0, so no text is loaded, but the section is
            // still marked.
            try {
                short1 = openResource.readShort();
                short2 = openResource.readShort();
            }
            catch (Exception ex3) {}
            GameCanvas.packLoaded[n + 21] = short1;
            GameCanvas.packLoaded[n + 42] = short2;
            for ( int i = 0; i < short2; ++i ) {
                final String utf = readUtfOrNull( openResource );
                GameCanvas.textCache[short1] = encodeText( utf );
                ++short1;
            }
            openResource.close();
            System.gc();
            GameCanvas.packLoaded[n] = (short)GameCanvas.currentPack;
            if ( GameCanvas.slotEnabled != null ) {
                refreshSlots();
            }
        }
        catch (Exception ex2) {}
        GameCanvas.resourcesReady = true;
    }

    /**
     * Clears the text ids loaded for section n and marks it unloaded; other sections keep their
     * texts.
     */
    public static void unloadPack(final int n) {
        if ( GameCanvas.packLoaded[n] == -1 ) {
            return;
        }
        int n2 = GameCanvas.packLoaded[n + 21];
        final short n3 = GameCanvas.packLoaded[n + 42];
        for ( int i = 0; i < n3; ++i ) {
            GameCanvas.textCache[n2++] = null;
        }
        GameCanvas.packLoaded[n] = -1;
    }

    /**
     * Switches to language n. Every loaded section is reloaded in that language, and all layout
     * and special-code memos are dropped, since texts and widths change.
     */
    public static void selectPack(final int n) {
        GameCanvas.currentPack = (byte)n;
        GameCanvas.langOffset = GameCanvas.langOffsets[GameCanvas.currentPack];
        for ( int i = 0; i < 21; ++i ) {
            if ( GameCanvas.packLoaded[i] != -1 ) {
                loadPack(i);
            }
        }
        for ( int j = 0; j < 5; ++j ) {
            GameCanvas.packSlots[j] = null;
        }
        GameCanvas.shapeCache = new byte[5][];
        GameCanvas.shapeCacheKeys = new short[5];
        for ( int k = 0; k < 5; ++k ) {
            GameCanvas.shapeCacheKeys[k] = -1;
        }
    }

    /**
     * Draws text id n at (n2, n3). Horizontal alignment is applied here over the whole text, and
     * its bit is removed so drawAlignedText does not shift the text a second time.
     */
    public static void drawText(final Graphics graphics, final int n, int n2, final int n3, final int n4) {
        final int n5 = GameCanvas.textCache[n].length - 1;
        final byte[] array = GameCanvas.textCache[n];
        int n9 = n4;
        if ( (n4 & 0x1) != 0x0 ) {
            n2 -= measureTextRange(array, 0, n5) >> 1;
            n9 &= ~0x1;
        }
        else if ( (n4 & 0x8) != 0x0 ) {
            n2 -= measureTextRange(array, 0, n5);
            n9 &= ~0x8;
        }
        drawAlignedText(graphics, array, n2, n3, 0, n5, n9 | 0x10);
    }

    /**
     * Draws text id wrapped to width inside a box of height, starting at line firstLine. Returns
     * true when the last line was drawn or firstLine is past the end, and false when the box
     * filled first, so callers can show the rest from a later firstLine. Flag 0x2 centres
     * vertically; 0x1 centres and 0x8 right-aligns each line.
     */
    public static boolean drawWrappedText(final Graphics graphics, final int id, int x, int y, final int width, final int height, final int firstLine, final int flags) {
        final byte[] shapeBytes = getShapeBytes(id);
        final short[] shapeLines;
        final int lineCount = ((shapeLines = getShapeLines(id, width)).length - 4) / 2;
        if ( firstLine >= lineCount ) {
            return true;
        }
        final int rowHeight = GameCanvas.fontHeight;
        int start = 0;
        if ( (flags & 0x2) != 0x0 ) {
            final int pad;
            // With height 100, rows of 12 and 5 lines, the top margin is 20 px. With 10 lines
            // nothing spare remains, so y moves by 100 % 12 / 2 = 2 to split the leftover pixels.
            if ( (pad = (height - lineCount * rowHeight) / 2) > 0 ) {
                y += pad;
            }
            else {
                y += height % rowHeight / 2;
            }
        }
        boolean centred = false;
        boolean rightAligned = false;
        if ( (flags & 0x1) != 0x0 ) {
            x += width >> 1;
            centred = true;
        }
        else if ( (flags & 0x8) != 0x0 ) {
            x += width;
            rightAligned = true;
        }
        // Top of the last row that still fits: with y 0, height 36 and rows of 12 this is 24, so
        // three rows fit.
        final int bottom = height + (y - rowHeight);
        if ( firstLine != 0 ) {
            // A later first line starts right after the end index of the line before it.
            start = shapeLines[2 * (firstLine - 1) + 4] + 1;
        }
        for ( int i = firstLine; i < lineCount; ++i ) {
            int offset = 0;
            final int entry = (i << 1) + 4;
            if ( centred ) {
                offset = shapeLines[entry + 1] / 2;
            }
            if ( rightAligned ) {
                offset = shapeLines[entry + 1];
            }
            drawGlyphRun( graphics, shapeBytes, x - offset, y, start, shapeLines[entry] );
            if ( (y += rowHeight) > bottom && i < lineCount - 1 ) {
                return false;
            }
            start = shapeLines[entry] + 1;
        }
        return true;
    }

    /**
     * Number of lines text n wraps to at width n2 in the active font.
     */
    public static int getLineCount(final int n, final int n2) {
        return (getShapeLines( n, n2 ).length - 4) / 2;
    }

    /**
     * Text n as a string, with special codes replaced by their current values.
     */
    public static String getShapeString(final int n) {
        return decodeText( textCache[n] );
    }

    /**
     * Width of text n in the active font, with special codes measured at their current values.
     */
    public static int getShapeWidth(final int n) {
        return measureText(textCache[n]);
    }

    /**
     * Starts revealing text id animFontId one code per 30 ms.
     */
    public static void startAnimation(final int animFontId) {
        animTimer = 0L;
        animFrame = 0;
        GameCanvas.animFontId = animFontId;
        animFrameDuration = 30;
        animRunning = true;
    }

    /**
     * Advances the reveal by n ms, one code per full 30 ms, and returns true once the last code is
     * reached. From a fresh start, 100 ms reveals three codes and leaves 10 ms.
     */
    public static boolean tickAnimation(final long n) {
        final int length = getShapeBytes(GameCanvas.animFontId).length;
        if ( animRunning ) {
            animTimer += n;
            while ( animTimer > animFrameDuration ) {
                animTimer -= animFrameDuration;
                if ( ++animFrame == length - 1 ) {
                    animRunning = false;
                    return true;
                }
            }
        }
        else if ( animFrame == length - 1 ) {
            // A stopped reveal reports true only if it reached the end, so drawAnimatedText
            // stopping it at a full box does not count as finished.
            return true;
        }
        return false;
    }

    public static boolean isAnimating() {
        return animRunning;
    }

    /**
     * Continues the reveal after drawAnimatedText stopped it at a full box.
     */
    public static void resumeAnimation() {
        animRunning = true;
    }

    /**
     * Draws the revealed part of the animated text, left-aligned and wrapped like drawWrappedText.
     * Returns false while the reveal is mid-text or the box is full, and true once all lines from
     * firstLine are shown.
     */
    public static boolean drawAnimatedText(final Graphics graphics, final int x, int y, final int width, final int height, final int firstLine, final int flags) {
        final byte[] shapeBytes = getShapeBytes( animFontId );
        final short[] shapeLines;
        final int lineCount = ((shapeLines = getShapeLines(animFontId, width)).length - 4) / 2;
        if ( firstLine >= lineCount ) {
            return true;
        }
        final int rowHeight = GameCanvas.fontHeight;
        int start = 0;
        final int bottom = height + (y - rowHeight);
        if ( firstLine != 0 ) {
            start = shapeLines[2 * (firstLine - 1) + 4] + 1;
        }
        for ( int i = firstLine; i < lineCount; ++i ) {
            final int entry = (i << 1) + 4;
            // The line holding animFrame is drawn only up to it, and later lines are skipped.
            if ( shapeLines[entry] >= GameCanvas.animFrame && GameCanvas.animFrame != shapeBytes.length - 1 ) {
                drawGlyphRun( graphics, shapeBytes, x, y, start, GameCanvas.animFrame );
                return false;
            }
            drawGlyphRun( graphics, shapeBytes, x, y, start, shapeLines[entry] );
            if ( (y += rowHeight) > bottom && i < lineCount - 1 ) {
                // Filling the box stops the reveal, so the caller can show later lines and resume.
                if ( GameCanvas.animRunning ) {
                    GameCanvas.animRunning = false;
                }
                return false;
            }
            start = shapeLines[entry] + 1;
        }
        return true;
    }

    /**
     * Opens the named record store, creating it when it is not listed or could not otherwise be
     * opened. For a new store it adds an empty record so that record 1 exists. Returns null when
     * every open fails.
     */
    private static RecordStore openRecordStore(final String str) {
        RecordStore open = null;
        String[] listRecordStores = null;
        try {
            listRecordStores = RecordStore.listRecordStores();
        }
        catch (Exception ex3) {}
        if ( listRecordStores != null ) {
            try {
                int i;
                for ( i = 0; i < listRecordStores.length; ++i ) {
                    if ( listRecordStores[i].compareTo( str ) == 0 ) {
                        open = RecordStore.openRecordStore(str, false);
                        break;
                    }
                }
                if ( i == listRecordStores.length ) {
                    open = RecordStore.openRecordStore(str, true);
                }
            }
            catch (Exception ex) {}
        }
        if ( open == null ) {
            try {
                open = RecordStore.openRecordStore(str, true);
            }
            catch (Exception ex2) {}
        }
        try {
            if ( open.getNextRecordID() == 1 ) {
                final RecordStore recordStore = open;
                try {
                    for ( int i = 0; i < 1; ++i ) {
                        recordStore.addRecord(new byte[0], 0, 0);
                    }
                }
                catch (Exception ex5) {}
            }
        }
        catch (Exception ex4) {}
        return open;
    }

    /**
     * Returns a stream over save record 1, or null when a save already failed, the record is
     * empty, or reading fails.
     */
    public static ByteArrayInputStream readSaveData(final int n) {
        ByteArrayInputStream byteArrayInputStream = null;
        if ( GameCanvas.recordStoreFailed ) {
            return null;
        }
        final RecordStore openRecordStore = openRecordStore("MindHabits");
        try {
            final byte[] record;
            if ( (record = openRecordStore.getRecord( 1 )) != null && record.length != 0 ) {
                byteArrayInputStream = new ByteArrayInputStream(record);
            }
            openRecordStore.closeRecordStore();
        }
        catch (Exception ex) {}
        return byteArrayInputStream;
    }

    /**
     * Writes the stream's bytes as record 1 and returns whether it worked. A failure sets
     * recordStoreFailed for the rest of the run, so later reads and writes are skipped, and sets
     * recordStoreStatus to 1 so run() and paint() show the failure message.
     */
    public static boolean writeSaveData(final int n, final ByteArrayOutputStream byteArrayOutputStream) {
        if ( GameCanvas.recordStoreFailed ) {
            return false;
        }
        boolean b = false;
        RecordStore openRecordStore = null;
        try {
            final byte[] array = byteArrayOutputStream.toByteArray();
            openRecordStore = openRecordStore("MindHabits");
            openRecordStore.setRecord(1, array, 0, array.length);
            b = true;
        }
        catch (Exception ex) {}
        finally {
            try {
                openRecordStore.closeRecordStore();
            }
            catch (Exception ex) {}
        }
        GameCanvas.recordStoreFailed |= !b;
        GameCanvas.recordStoreStatus = (byte)(b ? 0 : 1);
        return b;
    }

    /**
     * Frees slot n: clears its sound code, type and repeats, closes its player, and drops it as
     * the music slot.
     */
    private static void freePlayer(final int n) {
        GameCanvas.playerSounds[n] = -1;
        GameCanvas.playerTypes[n] = -1;
        closePlayer(n);
        GameCanvas.playerRepeats[n] = 0;
        if ( n == GameCanvas.musicPlayerSlot ) {
            GameCanvas.musicPlayerSlot = -1;
        }
    }

    /**
     * Closes the player and clears its reference, even when close throws.
     */
    private static void closePlayer(final int n) {
        try {
            if ( GameCanvas.players[n] != null ) {
                GameCanvas.players[n].close();
                GameCanvas.players[n] = null;
            }
        }
        catch (Throwable t) {}
        GameCanvas.players[n] = null;
    }

    /**
     * Sets the slot's volume by its type (0 music, 1 effects, others the third level) and starts
     * it; errors are ignored.
     */
    private static void startPlayer(final int n) {
        try {
            final VolumeControl volumeControl = (VolumeControl)((Controllable)GameCanvas.players[n]).getControl("VolumeControl");
            if ( GameCanvas.playerTypes[n] == 0 ) {
                volumeControl.setLevel( GameCanvas.musicVolume );
            }
            else if ( GameCanvas.playerTypes[n] == 1 ) {
                volumeControl.setLevel( GameCanvas.effectVolume );
            }
            else {
                volumeControl.setLevel( GameCanvas.voiceVolume );
            }
            GameCanvas.players[n].start();
        }
        catch (Throwable t) {}
    }

    /**
     * Creates and prefetches a player for slot n's sound code from resource "a" plus its low nine
     * bits, with the MIME type chosen by bits 13-14. Any failure marks the slot free with code -1.
     */
    private static void createPlayer(final int n) {
        try {
            GameCanvas.playerStreams[n] = openResource("a" + (GameCanvas.playerSounds[n] & 0x1FF));
        }
        catch (Throwable t) {
            GameCanvas.playerSounds[n] = -1;
            return;
        }
        try {
            GameCanvas.playerTypes[n] = (GameCanvas.playerSounds[n] >> 13 & 0x3);
            GameCanvas.players[n] = Manager.createPlayer( GameCanvas.playerStreams[n], GameCanvas.mediaTypes[GameCanvas.playerTypes[n]] );
            GameCanvas.players[n].prefetch();
        }
        catch (Throwable t2) {
            GameCanvas.playerSounds[n] = -1;
        }
    }

    /**
     * Stops slot n and zeroes its repeats, so soundLoop will not restart it.
     */
    private static void stopPlayer(final int n) {
        try {
            GameCanvas.players[n].stop();
        }
        catch (Throwable t) {}
        GameCanvas.playerRepeats[n] = 0;
    }

    /**
     * Parks soundLoop: sets soundRequested and waits until the loop finishes its pass and sets
     * soundAck. The loop then sleeps until the caller clears soundRequested.
     */
    private static void waitSoundAck() {
        GameCanvas.soundRequested = true;
        while ( !GameCanvas.soundAck ) {
            try {
                Thread.sleep( 1L );
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Finds a slot for sound code n. An idle slot already holding n is reused as is; otherwise the
     * first empty slot is taken, or else the last idle non-music slot is freed. Returns the slot,
     * or -1 when paused or when the player cannot be created.
     */
    public static int playSound(final int n) {
        if ( GameCanvas.soundPaused ) {
            return -1;
        }
        // Type bits of 3 have no entry in mediaTypes; such codes return 0 without creating a
        // player.
        if ( (n >> 13 & 0x3) >= 3 ) {
            return 0;
        }
        int freeSlot = -1;
        int reusableSlot = -1;
        int i;
        for ( i = 0; i < 8; ++i ) {
            if ( GameCanvas.players[i] == null ) {
                if ( freeSlot < 0 ) {
                    freeSlot = i;
                }
            }
            else if ( GameCanvas.players[i].getState() != 400 && i != GameCanvas.musicPlayerSlot ) {
                // 400 is Player.STARTED, so playing players and the music slot are never taken
                // here.
                reusableSlot = i;
                if ( GameCanvas.playerSounds[i] == n ) {
                    break;
                }
            }
        }
        // i stays below 8 only when the loop broke on an idle slot already holding n.
        if ( i < 8 ) {
            return i;
        }
        int n3;
        if ( freeSlot >= 0 ) {
            n3 = freeSlot;
        }
        else {
            n3 = reusableSlot;
            freePlayer(reusableSlot);
        }
        GameCanvas.playerSounds[n3] = n;
        createPlayer(n3);
        if ( GameCanvas.playerSounds[n3] < 0 ) {
            n3 = -1;
        }
        return n3;
    }

    /**
     * Posts a play request for soundLoop, first waiting until the previous request has been taken.
     * Ignored while paused.
     */
    public static void queueSound(final int pendingSoundRequest, final int pendingSoundLoops) {
        if ( GameCanvas.soundPaused ) {
            return;
        }
        while ( GameCanvas.pendingSoundRequest >= 0 ) {
            while ( GameCanvas.pendingSoundRequest >= 0 ) {
                try {
                    Thread.sleep( 1L );
                }
                catch (Exception ex) {}
            }
        }
        GameCanvas.pendingSoundRequest = pendingSoundRequest;
        GameCanvas.pendingSoundLoops = pendingSoundLoops;
    }

    /**
     * Parks soundLoop, frees every player, forgets the music and its saved code, then releases the
     * loop.
     */
    public static void stopAllSounds(final boolean b) {
        if ( GameCanvas.soundPaused ) {
            return;
        }
        waitSoundAck();
        for ( int i = 0; i < 8; ++i ) {
            if ( GameCanvas.players[i] != null ) {
                freePlayer(i);
            }
        }
        GameCanvas.musicPlayerSlot = -1;
        GameCanvas.savedMusicSound = -1;
        GameCanvas.soundRequested = false;
    }

    /**
     * Posts a stop request for sound code stopSoundRequest, waiting for any earlier one to be
     * taken. A repeat of the pending code returns at once, and while paused only the saved music
     * code is accepted.
     */
    public static void requestSoundStop(final int stopSoundRequest) {
        if ( GameCanvas.soundPaused && stopSoundRequest != GameCanvas.savedMusicSound ) {
            return;
        }
        if ( GameCanvas.stopSoundRequest == stopSoundRequest ) {
            return;
        }
        while ( GameCanvas.stopSoundRequest >= 0 ) {
            try {
                Thread.sleep( 1L );
            }
            catch (Exception ex) {}
        }
        GameCanvas.stopSoundRequest = stopSoundRequest;
    }

    /**
     * Stops every playing slot while soundLoop is parked, keeping the players for later use.
     */
    public static void pauseSounds() {
        waitSoundAck();
        for ( int i = 0; i < 8; ++i ) {
            if ( GameCanvas.playerSounds[i] >= 0 && GameCanvas.players[i].getState() == 400 ) {
                stopPlayer(i);
            }
        }
        GameCanvas.soundRequested = false;
    }

    /**
     * Sound service loop. Each pass handles a stop request, then a play request, then restarts
     * finished sounds with plays left, and finally sets soundAck and sleeps in 20 ms steps while a
     * caller holds it parked. It repeats while soundLoopRunning stays set.
     */
    public static void soundLoop() {
        GameCanvas.soundLoopRunning = true;
        do {
            if ( GameCanvas.stopSoundRequest >= 0 ) {
                final int n = GameCanvas.stopSoundRequest;
                for ( int i = 0; i < 8; ++i ) {
                    if ( GameCanvas.playerSounds[i] == n && GameCanvas.players[i].getState() == 400 ) {
                        stopPlayer(i);
                    }
                }
                GameCanvas.stopSoundRequest = -1;
            }
            if ( GameCanvas.pendingSoundRequest >= 0 ) {
                final int n2 = GameCanvas.pendingSoundRequest;
                final int n3 = GameCanvas.pendingSoundLoops;
                request: {
                    // A request left from before a pause is dropped once paused, as is any code
                    // with type bits of 3.
                    if ( !GameCanvas.soundPaused && (n2 >> 13 & 0x3) < 3 ) {
                        for ( int j = 0; j < 3; ++j ) {
                            GameCanvas.playerCounts[j] = 0;
                        }
                        for ( int k = 0; k < 8; ++k ) {
                            if ( GameCanvas.players[k] != null ) {
                                if ( GameCanvas.players[k].getState() == 400 ) {
                                    GameCanvas.playerCounts[GameCanvas.playerTypes[k]]++;
                                }
                            }
                            else {
                                // Slots whose player was closed drop their stale sound code.
                                GameCanvas.playerSounds[k] = -1;
                            }
                        }
                        final boolean isMusic = (n2 & 0x8000) != 0x0;
                        // Bit 15 marks music, which needs musicAllowed; other sounds need
                        // effectAllowed.
                        if ( (!isMusic || GameCanvas.musicAllowed) && (isMusic || GameCanvas.effectAllowed) ) {
                            int i;
                            for ( i = 0; i < 8 && (GameCanvas.players[i] == null || GameCanvas.players[i].getState() != 400); ++i ) {}
                            if ( i != 8 ) {
                                // a sound is already playing: effects are dropped, music replaces it
                                if ( !isMusic ) {
                                    break request;
                                }
                                stopPlayer(i);
                            }
                            final int playSound;
                            if ( (playSound = playSound(n2)) >= 0 ) {
                                if ( isMusic ) {
                                    GameCanvas.musicPlayerSlot = (byte)playSound;
                                }
                                GameCanvas.playerRepeats[playSound] = n3;
                                startPlayer(playSound);
                            }
                        }
                    }
                }
                GameCanvas.pendingSoundRequest = -1;
            }
            for ( int i = 0; i < 8; ++i ) {
                // A finished player (not in state 400) with plays left is rewound and restarted. A
                // count of 3 gives three plays, 0 or 1 a single play, and a negative count keeps
                // falling without reaching 0, so the sound repeats.
                if ( GameCanvas.players[i] != null && GameCanvas.players[i].getState() != 400 && GameCanvas.playerRepeats[i] != 0 ) {
                    --GameCanvas.playerRepeats[i];
                    if ( GameCanvas.playerRepeats[i] != 0 ) {
                        try {
                            GameCanvas.players[i].setMediaTime( 0L );
                        }
                        catch (Throwable t) {}
                        startPlayer(i);
                    }
                }
            }
            if ( GameCanvas.musicPlayerSlot >= 0 && GameCanvas.players[GameCanvas.musicPlayerSlot] != null ) {
                GameCanvas.players[GameCanvas.musicPlayerSlot].getState();
            }
            // Marks the pass complete; a caller waiting in waitSoundAck may now touch the players,
            // and the loop sleeps until soundRequested is cleared.
            GameCanvas.soundAck = true;
            do {
                try {
                    Thread.sleep( 20L );
                }
                catch (Exception ex2) {}
            } while ( GameCanvas.soundRequested );
            GameCanvas.soundAck = false;
        } while ( GameCanvas.soundLoopRunning );
    }

    /**
     * Stops every sound and sets whether music and effects may play from now on.
     */
    public static void applySoundSettings(final boolean b, final boolean b2) {
        stopAllSounds( true );
        GameCanvas.musicAllowed = b;
        GameCanvas.effectAllowed = b2;
    }

    /**
     * Returns the row of keyGroups containing key code i, or 19 when no row lists it.
     */
    private static int indexOfKeyGroup(final int i) {
        for ( int j = 0; j < keyGroups.length; ++j ) {
            for ( int k = 0; k < keyGroups[j].length; ++k ) {
                if ( keyGroups[j][k] == i ) {
                    return j;
                }
            }
        }
        return 19;
    }

    /**
     * Handles a key press. While paused, only a group 5 key acts, and it resumes. Otherwise the
     * press feeds the digit combination, drives the page states, and records matching game actions
     * for the next frame.
     */
    public final void keyPressed(final int lastKey) {
        final int abs = (lastKey > 0) ? lastKey : (-lastKey);
        final int mask = 1 << indexOfKeyGroup( abs );
        if ( (GameCanvas.runFlags & 0x3) == 0x3 ) {
            boolean b = false;
            search:
            for ( int i = 0; i < GameCanvas.keyGroups.length; ++i ) {
                // 1 << i == 32 selects row 5, the only group that resumes.
                if ( 1 << i == 32 ) {
                    for ( int j = 0; j < GameCanvas.keyGroups[i].length; ++j ) {
                        if ( GameCanvas.keyGroups[i][j] == abs ) {
                            b = true;
                            break search;
                        }
                    }
                }
            }
            if ( b ) {
                GameCanvas.keyRepeatCount = 0;
                if ( (GameCanvas.runFlags & 0x3) == 0x3 ) {
                    // pauseGame closed every player, so each slot with a code is rebuilt. Music
                    // restarts only if it had plays left, with the count pauseGame saved.
                    if ( GameCanvas.soundPaused ) {
                        GameCanvas.soundPaused = false;
                        for ( int k = 0; k < 8; ++k ) {
                            if ( GameCanvas.playerSounds[k] >= 0 ) {
                                createPlayer(k);
                            }
                        }
                        if ( GameCanvas.savedMusicSound >= 0 && GameCanvas.savedRepeatCount != 0 ) {
                            startPlayer(GameCanvas.musicPlayerSlot);
                            GameCanvas.playerRepeats[GameCanvas.musicPlayerSlot] = GameCanvas.savedRepeatCount;
                        }
                        GameCanvas.soundRequested = false;
                    }
                    Game.requestRedraw();
                    // Resumes running with pausing allowed; frameDelta restarts the frame clock so
                    // paused time does not count as elapsed.
                    GameCanvas.runFlags = 1;
                    GameCanvas.runFlags = 5;
                    frameDelta();
                }
                return;
            }
            return;
        }
        // digit sequences typed on the keypad unlock cheat flags
        if ( keyComboEnabled && mask >= 1 && mask <= 512 ) {
            // Groups 0-9 act as digits: pressing groups 1 then 2 makes the value 12, and the
            // modulus keeps only the last eight digits.
            GameCanvas.keyComboValue = (GameCanvas.keyComboValue * 10 + (indexOfKeyBit(mask) - indexOfKeyBit(1))) % GameCanvas.keyComboModulus;
            switch ( GameCanvas.keyComboValue ) {
                case 61363848: {
                    GameCanvas.comboFlags |= 0x2;
                    GameCanvas.keyComboValue = 0;
                    break;
                }
                case 84836316: {
                    GameCanvas.comboFlags |= 0x1;
                    GameCanvas.keyComboValue = 0;
                    break;
                }
                default:
                    break;
            }
        }
        if ( (GameCanvas.runFlags & 0x3) != 0x3 ) {
            // Page keys: group 13 (8192) skips ahead in states 1 and 3 and goes back in states 2
            // and 4; group 12 (4096) opens or follows a link.
            switch ( GameCanvas.state ) {
                case 1: {
                    if ( GameCanvas.inputEnabled ) {
                        if ( mask == 8192 ) {
                            if ( GameCanvas.sectionSkipNext[GameCanvas.itemIndex] != 0 ) {
                                GameCanvas.previousState = GameCanvas.state;
                                GameCanvas.state = 0;
                                // A skip past the end of the list finishes the sequence instead of
                                // moving.
                                if ( GameCanvas.itemIndex + GameCanvas.sectionSkipNext[GameCanvas.itemIndex] >= GameCanvas.sectionCount ) {
                                    GameCanvas.finished = true;
                                    break;
                                }
                                GameCanvas.itemIndex += GameCanvas.sectionSkipNext[GameCanvas.itemIndex];
                                resetPageTimers();
                            }
                            break;
                        }
                        if ( mask == 4096 && GameCanvas.sectionPages[GameCanvas.itemIndex] < GameCanvas.pageTotal && GameCanvas.captions[GameCanvas.sectionPages[GameCanvas.itemIndex]].compareTo( "" ) != 0 ) {
                            openLink(GameCanvas.captions[GameCanvas.sectionPages[GameCanvas.itemIndex]]);
                        }
                    }
                    break;
                }
                case 2: {
                    if ( mask == 8192 ) {
                        GameCanvas.state = GameCanvas.previousState;
                    }
                    break;
                }
                case 3: {
                    if ( GameCanvas.inputEnabled ) {
                        if ( mask == 8192 ) {
                            if ( GameCanvas.choiceSkipNext[GameCanvas.itemIndex] != 0 ) {
                                GameCanvas.previousState = GameCanvas.state;
                                GameCanvas.state = 0;
                                if ( GameCanvas.itemIndex + GameCanvas.choiceSkipNext[GameCanvas.itemIndex] >= GameCanvas.pageCount ) {
                                    GameCanvas.finished = true;
                                    break;
                                }
                                GameCanvas.itemIndex += GameCanvas.choiceSkipNext[GameCanvas.itemIndex];
                                resetPageTimers();
                            }
                            break;
                        }
                        if ( mask == 4096 && GameCanvas.choiceNext[GameCanvas.itemIndex] < GameCanvas.pageTotal && GameCanvas.captions[GameCanvas.choiceNext[GameCanvas.itemIndex]].compareTo( "" ) != 0 ) {
                            openLink(GameCanvas.captions[GameCanvas.choiceNext[GameCanvas.itemIndex]]);
                        }
                    }
                    break;
                }
                case 4: {
                    // Following the link asks the platform to open it, then ends the MIDlet
                    // through run().
                    if ( mask == 4096 ) {
                        try {
                            GameCanvas.midlet.platformRequest(GameCanvas.pendingUrl);
                        }
                        catch (Exception ex) {}
                        GameCanvas.exitRequested = true;
                        break;
                    }
                    if ( mask == 8192 ) {
                        GameCanvas.state = GameCanvas.previousState;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if ( GameCanvas.keyActions == null ) {
            return;
        }
        // Each action entry containing the key's bit is recorded with fire time 0, so the next
        // frame queues it.
        if ( GameCanvas.keyRepeatCount < 6 ) {
            for ( int j = 0; j < GameCanvas.keyActions.length; ++j ) {
                if ( (GameCanvas.keyActions[j] & mask) > 0 ) {
                    GameCanvas.keyRepeatCodes[GameCanvas.keyRepeatCount] = GameCanvas.keyActions[j];
                    GameCanvas.keyRepeatTimers[GameCanvas.keyRepeatCount] = 0L;
                    ++GameCanvas.keyRepeatCount;
                }
            }
        }
    }

    public final void keyRepeated(final int n) {
    }

    public final void keyReleased(final int n) {
    }

    /**
     * Sets the combination modulus to 10^8, allocates the six-entry key buffers, and makes every
     * key code in keyGroups positive to match keyPressed's absolute codes.
     */
    private static void initKeyTables() {
        GameCanvas.keyComboModulus = 1;
        GameCanvas.comboFlags = 0;
        GameCanvas.keyComboValue = 0;
        for ( int i = 0; i < 8; ++i ) {
            GameCanvas.keyComboModulus *= 10;
        }
        GameCanvas.keyRepeatTimers = new long[6];
        GameCanvas.keyRepeatCodes = new int[6];
        GameCanvas.queuedKeys = new int[6];
        for ( int j = 0; j < GameCanvas.keyGroups.length; ++j ) {
            for ( int k = 0; k < GameCanvas.keyGroups[j].length; ++k ) {
                GameCanvas.keyGroups[j][k] = (short)(GameCanvas.keyGroups[j][k] > 0 ? GameCanvas.keyGroups[j][k] : -GameCanvas.keyGroups[j][k]);
            }
        }
    }

    /**
     * Installs the action masks the game listens for and drops queued actions.
     */
    public static void setKeyActions(final int[] keyActions) {
        GameCanvas.keyActions = keyActions;
        GameCanvas.keyActionIndex = 0;
        GameCanvas.queuedKeyCount = 0;
    }

    public static void clearQueuedKeys() {
        GameCanvas.queuedKeyCount = 0;
    }

    /**
     * Forgets presses not yet moved into the queue.
     */
    private static void resetKeyRepeat() {
        GameCanvas.keyRepeatState = 0;
        GameCanvas.keyRepeatCount = 0;
    }

    /**
     * Returns i where 1 << i equals n, or Integer.MIN_VALUE when n is not a single group bit.
     */
    private static int indexOfKeyBit(final int n) {
        for ( int i = 0; i < GameCanvas.keyGroups.length; ++i ) {
            if ( 1 << i == n ) {
                return i;
            }
        }
        return Integer.MIN_VALUE;
    }

    protected GameCanvas() {
    }

    /**
     * Reads volume levels from "c.p" (a 0 byte keeps the default of 100), switches to full screen
     * and allows pausing. The game itself is built later, in stage 0 of run().
     */
    public GameCanvas(final MHMidlet midlet, final Display display) {
        GameCanvas.midlet = midlet;
        GameCanvas.instance = this;
        try {
            final DataInputStream openResource = openResource("c.p");
            byte musicVolume;
            if ( (musicVolume = openResource.readByte()) != 0 ) {
                GameCanvas.musicVolume = musicVolume;
            }
            if ( (musicVolume = openResource.readByte()) != 0 ) {
                GameCanvas.effectVolume = musicVolume;
            }
            if ( (musicVolume = openResource.readByte()) != 0 ) {
                GameCanvas.voiceVolume = musicVolume;
            }
            openResource.close();
        }
        catch (Throwable t) {}
        GameCanvas.random = new Random();
        this.setFullScreenMode(true);
        // An odd height is trimmed by one row and the fullscreen flag cleared, so paint() blanks
        // the area below it.
        if ( GameCanvas.screenHeight % 2 != 0 ) {
            --GameCanvas.screenHeight;
            GameCanvas.fullscreenFlag = false;
        }
        initKeyTables();
        frameDelta();
        GameCanvas.runFlags |= 0x4;
    }

    /**
     * Returns the ms since the last call and restarts the frame clock.
     */
    private static long frameDelta() {
        final long n = (GameCanvas.frameNow = System.currentTimeMillis()) - GameCanvas.frameLast;
        GameCanvas.frameLast = GameCanvas.frameNow;
        return n;
    }

    /**
     * Paints synchronously even while run() is mid-frame; repaintForced lets paint() draw the
     * stage despite frameBusy.
     */
    public static void repaintNow() {
        GameCanvas.repaintForced = true;
        instance.repaint();
        instance.serviceRepaints();
        GameCanvas.repaintForced = false;
    }

    /**
     * Stops sounds and the frame loop, then tells the platform the MIDlet is done.
     */
    private static void exitMidlet() {
        try {
            exitGame();
            ((MIDlet)GameCanvas.midlet).notifyDestroyed();
        }
        catch (Exception ex) {}
    }

    /**
     * Opens resource str from the JAR root through the MHMidlet class, throwing IOException when
     * it is missing so callers handle it in their catch blocks.
     */
    private static DataInputStream openResource(final String str) throws IOException, ClassNotFoundException {
        final String s = "/" + str;
        final InputStream resourceAsStream;
        if ( (resourceAsStream = Class.forName( "MHMidlet" ).getResourceAsStream( s )) == null ) {
            throw new IOException("File not found: " + s);
        }
        return new DataInputStream(resourceAsStream);
    }

    /**
     * Frame loop. While bit 0 of runFlags is set, each pass keeps frames at least 65 ms apart,
     * moves recorded presses into the queue, steps the current stage with the elapsed time capped
     * at 2000 ms, and paints synchronously. While paused, it only repaints every 100 ms.
     */
    public final void run() {
        while ( (GameCanvas.runFlags & 0x1) == 0x1 ) {
            try {
                if ( GameCanvas.exitRequested ) {
                    exitMidlet();
                    return;
                }
                if ( (GameCanvas.runFlags & 0x3) == 0x3 ) {
                    Thread.sleep( 100L );
                    this.repaint();
                    continue;
                }
            }
            catch (Exception ex) {}
            GameCanvas.frameNow = System.currentTimeMillis();
            if ( GameCanvas.frameLast == 0L ) {
                GameCanvas.frameLast = GameCanvas.frameNow;
            }
            long n2;
            // Example: 20 ms after the last frame, the loop sleeps 45 ms and measures again.
            if ( (n2 = GameCanvas.frameNow - GameCanvas.frameLast) < 65L ) {
                try {
                    Thread.sleep( 65L - n2 );
                }
                catch (Exception ex2) {}
                n2 = (GameCanvas.frameNow = System.currentTimeMillis()) - GameCanvas.frameLast;
            }
            if ( n2 > 2000L ) {
                n2 = 2000L;
            }
            // Recorded presses whose time has come are queued for this frame; the record count is
            // then reset, so each press is queued once.
            if ( GameCanvas.keyActions != null ) {
                for ( int i = 0; i < GameCanvas.keyRepeatCount && GameCanvas.queuedKeyCount < 6; ++i ) {
                    if ( GameCanvas.keyRepeatTimers[i] <= GameCanvas.frameNow ) {
                        GameCanvas.queuedKeys[GameCanvas.queuedKeyCount++] = GameCanvas.keyRepeatCodes[i];
                        if ( GameCanvas.keyRepeatTimers[i] == 0L ) {
                            GameCanvas.keyRepeatTimers[i] += GameCanvas.frameNow - GameCanvas.keyRepeatTimers[i] + 500L;
                        }
                    }
                }
                GameCanvas.keyRepeatCount = 0;
            }
            // While a save-failure message is shown, stages are not stepped. Status 1 swaps in the
            // single action 32 (the group 5 bit), and status 2 restores the saved actions once
            // that action is queued.
            if ( GameCanvas.recordStoreStatus != 0 ) {
                // a failed save shows a message until the confirm key is pressed
                if ( GameCanvas.recordStoreStatus == 1 ) {
                    GameCanvas.savedMenuData = GameCanvas.keyActions;
                    setKeyActions(new int[]{ 32 });
                    GameCanvas.recordStoreStatus = 2;
                }
                if ( GameCanvas.recordStoreStatus == 2 ) {
                    for ( int i = 0; i < GameCanvas.queuedKeyCount; ++i ) {
                        if ( GameCanvas.queuedKeys[i] == 32 ) {
                            setKeyActions(GameCanvas.savedMenuData);
                            GameCanvas.recordStoreStatus = 0;
                            GameCanvas.savedMenuData = null;
                        }
                    }
                }
            }
            else if ( (GameCanvas.runFlags & 0x3) != 0x3 ) {
                GameCanvas.frameBusy = true;
                final long elapsed = n2;
                switch ( GameCanvas.stage ) {
                    // Stage 0 creates the Game, calls Game.loadGame and sets bit 2 when it returns
                    // true, and starts the runner thread. It then loads the first font, languages,
                    // pack section 0, the script and the pages, and moves to the splash stage.
                    case 0: {
                        GameCanvas.runFlags &= ~0x4;
                        GameCanvas.gameEngine = new Game();
                        if ( Game.saveLoaded = Game.loadGame() ) {
                            GameCanvas.runFlags |= 0x4;
                        }
                        for ( int j = 0; j < 8; ++j ) {
                            GameCanvas.playerSounds[j] = -1;
                        }
                        GameCanvas.runner = new GameRunner(GameCanvas.instance);
                        new Thread(GameCanvas.runner).start();
                        initGlyphTables(false);
                        selectFont(0, -1, 1);
                        initPackTables();
                        loadLanguages();
                        // The pack recorded in Game.lastSlot is selected when set, otherwise pack
                        // 0.
                        if ( Game.lastSlot >= 0 ) {
                            selectPack(Game.lastSlot);
                        }
                        else {
                            selectPack(0);
                        }
                        loadPack(0);
                        Script.load();
                        loadPages();
                        // An empty intro sequence starts finished. Otherwise state 0 with
                        // previousState 1 makes the first updateTransition load section entry 0.
                        if ( GameCanvas.sectionCount == 0 ) {
                            GameCanvas.state = 0;
                            GameCanvas.finished = true;
                        }
                        else {
                            GameCanvas.itemIndex = 0;
                            GameCanvas.finished = false;
                            resetPageTimers();
                            GameCanvas.previousState = 1;
                            GameCanvas.state = 0;
                        }
                        GameCanvas.stage = 6;
                        break;
                    }
                    case 1: {
                        // When the game reports it is over, sounds stop and the outro sequence is
                        // prepared from the choice entries. The page tables are read again, since
                        // freePages dropped them, and stage 4 runs the sequence.
                        if ( GameCanvas.gameEngine.update(elapsed) ) {
                            Game.active = false;
                            stopAllSounds(true);
                            if ( GameCanvas.pageCount == 0 ) {
                                GameCanvas.state = 0;
                                GameCanvas.finished = true;
                            }
                            else {
                                GameCanvas.itemIndex = 0;
                                GameCanvas.finished = false;
                                resetPageTimers();
                                GameCanvas.previousState = 3;
                                GameCanvas.state = 0;
                            }
                            loadPages();
                            GameCanvas.stage = 4;
                        }
                        break;
                    }
                    case 2: {
                        exitMidlet();
                        break;
                    }
                    case 3: {
                        // Intro pages run until finished; then the game stage starts with every
                        // key group as its own action, and the page data is freed.
                        if ( !GameCanvas.finished ) {
                            updateTransition(GameCanvas.sectionPages[GameCanvas.itemIndex], GameCanvas.sectionAutoAdvance[GameCanvas.itemIndex], elapsed);
                        }
                        if ( GameCanvas.finished ) {
                            setKeyActions(GameCanvas.allKeyMasks);
                            resetKeyRepeat();
                            GameCanvas.stage = 1;
                            freePages();
                        }
                        break;
                    }
                    case 4: {
                        if ( !GameCanvas.finished ) {
                            updateTransition(GameCanvas.choiceNext[GameCanvas.itemIndex], GameCanvas.choiceAutoAdvance[GameCanvas.itemIndex], elapsed);
                        }
                        // When the outro finishes, stage 2 exits the MIDlet.
                        if ( GameCanvas.finished ) {
                            GameCanvas.stage = 2;
                            freePages();
                        }
                        break;
                    }
                    case 6: {
                        // After the splash images, a successful Game.loadGame leads to the intro
                        // pages; otherwise the game starts at once.
                        if ( tickSplash(elapsed) ) {
                            if ( !Game.saveLoaded ) {
                                setKeyActions(GameCanvas.allKeyMasks);
                                resetKeyRepeat();
                                GameCanvas.stage = 1;
                                break;
                            }
                            GameCanvas.stage = 3;
                        }
                        break;
                    }
                    default:
                        break;
                }
                GameCanvas.frameBusy = false;
            }
            // Keys queued this frame are discarded here, so stage code must read queuedKeys during
            // its own step.
            GameCanvas.frameLast = GameCanvas.frameNow;
            GameCanvas.queuedKeyCount = 0;
            // pauseGame sets bit 3 before bits 0 and 1, so the loop waits until the pause is fully
            // applied, counts it in Stats.pauseCount and clears bit 3.
            if ( (GameCanvas.runFlags & 0x8) == 0x8 ) {
                while ( (GameCanvas.runFlags & 0x3) != 0x3 ) {
                    try {
                        Thread.sleep( 1L );
                    }
                    catch (Exception ex4) {}
                }
                Stats.pauseCount++;
                GameCanvas.runFlags &= ~0x8;
            }
            if ( (GameCanvas.runFlags & 0x1) == 0x1 ) {
                this.repaint();
                this.serviceRepaints();
            }
        }
    }

    /**
     * Draws the save-failure message, or else the current stage unless run() is mid-update. A
     * pause overlay goes over the stage, and a black strip closes off a trimmed screen.
     */
    public final void paint(final Graphics g) {
        if ( GameCanvas.exitRequested ) {
            return;
        }
        if ( recordStoreStatus != 0 ) {
            Renderer.resetClip(g);
            Renderer.drawCharacterPortrait(g, 1, false);
            Renderer.drawFramedBox(g, 9, 75, 220, 200, 20);
            Renderer.setClipRect(g, 12, 78, 214, 194);
            Renderer.drawAnimatedFrame(g, 0, 1, 0, false, false, false, false, -35, 25, Renderer.phase);
            Renderer.selectFontVariant(0, 0, -2);
            // The text is centred in the 200 px box: 4 lines of 12 px give y = 75 + (200 - 48) / 2
            // = 151.
            final int n5 = getLineCount(103, 112) * fontHeight;
            Renderer.drawTextBox(g, 103, 17, 75 + (200 - n5 >> 1), 112, n5, 0, 17);
        }
        else {
            if ( !GameCanvas.frameBusy || GameCanvas.repaintForced ) {
                switch ( GameCanvas.stage ) {
                    case 1: {
                        if ( (GameCanvas.runFlags & 0x3) != 0x3 ) {
                            GameCanvas.gameEngine.draw(g);
                        }
                        break;
                    }
                    case 3:
                    case 4: {
                        // Pages use font 1 with its stored sheet and spacing 0.
                        selectFont(1, -1, 0);
                        drawPages(g);
                        break;
                    }
                    case 6: {
                        if ( GameCanvas.splashIndex >= 0 && GameCanvas.splashImage != null ) {
                            g.setClip(0, 0, 240, 320);
                            g.setColor(GameCanvas.splashBackColor);
                            g.fillRect(0, 0, 240, 320);
                            g.drawImage(GameCanvas.splashImage, 120, 160, 3);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // While paused, the same framed box is drawn with text 20.
            if ( (GameCanvas.runFlags & 0x3) == 0x3 ) {
                Renderer.resetClip(g);
                Renderer.drawCharacterPortrait(g, 1, false);
                Renderer.drawFramedBox(g, 9, 75, 220, 200, 20);
                Renderer.setClipRect(g, 12, 78, 214, 194);
                Renderer.drawAnimatedFrame(g, 0, 1, 0, false, false, false, false, -35, 25, Renderer.phase);
                Renderer.selectFontVariant(0, 0, -2);
                final int n6 = getLineCount(20, 112) * fontHeight;
                Renderer.drawTextBox(g, 20, 17, 75 + (200 - n6 >> 1), 112, n6, 0, 17);
            }
        }
        if ( !GameCanvas.fullscreenFlag ) {
            g.setColor(0);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight + 4);
            g.fillRect(0, GameCanvas.screenHeight, GameCanvas.screenWidth, 4);
        }
    }

    /**
     * Losing the screen pauses the game.
     */
    public final void hideNotify() {
        pauseGame();
    }

    // pauseGame reads bit 4 of runFlags itself, so nothing more is applied here.
    public static void applyRunFlags() {
    }

    /**
     * Pauses only when bit 2 allows it, packs are not loading, and the loop is running and neither
     * paused nor pausing. It parks soundLoop, drops a pending request, saves the music code and
     * its plays left minus the one in progress, and closes every player. soundRequested stays set,
     * so soundLoop stays parked until keyPressed resumes.
     */
    public static void pauseGame() {
        if ( (GameCanvas.runFlags & 0x4) != 0x4 || !GameCanvas.resourcesReady ) {
            return;
        }
        if ( (GameCanvas.runFlags & 0x1) != 0x1 || (GameCanvas.runFlags & 0x3) == 0x3 || (GameCanvas.runFlags & 0x8) == 0x8 ) {
            return;
        }
        GameCanvas.runFlags |= 0x8;
        if ( !GameCanvas.soundPaused ) {
            GameCanvas.soundPaused = true;
            waitSoundAck();
            GameCanvas.pendingSoundRequest = -1;
            if ( GameCanvas.musicPlayerSlot >= 0 ) {
                if ( (GameCanvas.savedRepeatCount = GameCanvas.playerRepeats[GameCanvas.musicPlayerSlot]) != 0 ) {
                    --GameCanvas.savedRepeatCount;
                }
                GameCanvas.savedMusicSound = GameCanvas.playerSounds[GameCanvas.musicPlayerSlot];
            }
            for ( int i = 0; i < 8; ++i ) {
                closePlayer(i);
            }
        }
        GameCanvas.runFlags |= 0x3;
    }

    /**
     * Stops sounds and clears runFlags, which ends run() after its current pass.
     */
    public static void exitGame() {
        if ( (GameCanvas.runFlags & 0x1) == 0x1 ) {
            stopAllSounds( true );
            GameCanvas.runFlags = 0;
        }
    }

    /**
     * Shows "spl0.png", "spl1.png" and so on for 2000 ms each, using the first palette colour of
     * each as background. Returns true when the next image cannot be loaded. A queued action with
     * bit 0x80000, the group 19 bit, exits.
     */
    private static boolean tickSplash(final long n) {
        GameCanvas.splashTimer += n;
        for ( int i = 0; i < GameCanvas.queuedKeyCount; ++i ) {
            if ( (GameCanvas.queuedKeys[i] & 0x80000) > 0 ) {
                exitMidlet();
            }
        }
        // A splashIndex of -1 loads the first image on the first call without waiting.
        if ( GameCanvas.splashTimer >= 2000L || GameCanvas.splashIndex == -1 ) {
            GameCanvas.splashTimer = 0L;
            ++GameCanvas.splashIndex;
            GameCanvas.splashImage = null;
            int i = 0;
            try {
                int n2 = 0;
                final String string = "spl" + GameCanvas.splashIndex + ".png";
                final DataInputStream is;
                (is = openResource( string )).skip( 8L );
                for ( int type = 0; type != 1347179589; type = is.readInt() ) {
                    is.skip( n2 );
                    n2 = is.readInt() + 4;
                }
                for ( int k = 0; k < 3; ++k ) {
                    i = (i << 8) + is.readUnsignedByte();
                }
                is.close();
            }
            catch (Exception ex) {}
            GameCanvas.splashBackColor = i;
            try {
                GameCanvas.splashImage = Image.createImage("/spl" + GameCanvas.splashIndex + ".png");
            }
            catch (Exception ex2) {}
            // frameDelta restarts the frame clock so loading time is not counted.
            frameDelta();
            if ( GameCanvas.splashImage == null ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the standard CRC-32 table with the reflected polynomial 0xEDB88320, as PNG chunk
     * checksums use. Returns at once if the table exists.
     */
    private static void initCrcTable() {
        if ( crcTable != null ) {
            return;
        }
        crcTable = new int[256];
        for ( int i = 0; i < 256; ++i ) {
            int n = i;
            int j = 8;
            while ( --j >= 0 ) {
                if ( (n & 1) != 0x0 ) {
                    n = 0xedb88320 ^ n >>> 1;
                }
                else {
                    n >>>= 1;
                }
            }
            crcTable[i] = n;
        }
    }

    /**
     * CRC-32 of n2 bytes from offset n, starting from all ones and inverted at the end, returned
     * as an unsigned 32-bit value.
     */
    private static long computeCrc(final byte[] array, int n, int n2) {
        int n3 = -1;
        while ( --n2 >= 0 ) {
            n3 = (GameCanvas.crcTable[(n3 ^ array[n++]) & 0xFF] ^ n3 >>> 8);
        }
        return (n3 ^ 0xFFFFFFFF) & 0xFFFFFFFFL;
    }

    /**
     * Text for special code n. Numbers 0-9 read current game values, 10-21 give single symbol
     * characters, 22 and 24 give fixed strings, and any other number gives the empty string.
     * Values are fetched on each use, so drawn text follows game state.
     */
    private static String getSpecialText(final int n) {
        switch ( n ) {
            case 0: {
                return "" + Renderer.rowIndex;
            }
            case 1: {
                return "" + Renderer.daysElapsed;
            }
            case 2: {
                return "" + Renderer.bestCount;
            }
            case 3: {
                return "" + Levels.count();
            }
            case 4:
            case 5: {
                return "" + getShapeString(Game.selectedIndex);
            }
            case 6: {
                return "" + Theme.colors()[0];
            }
            case 7: {
                return "" + Renderer.colIndex;
            }
            case 8: {
                return "" + getShapeString(Game.pendingAction);
            }
            case 9: {
                return "" + Game.lockedGameLevel;
            }
            case 10: {
                return "\u00a3";
            }
            case 11: {
                return "\u00a4";
            }
            case 12: {
                return "\u00a5";
            }
            case 13: {
                return "\u00b2";
            }
            case 14: {
                return "\u00b3";
            }
            case 15: {
                return "\u00b9";
            }
            case 16: {
                return "\u00bc";
            }
            case 17: {
                return "\u00bd";
            }
            case 18: {
                return "\u00be";
            }
            case 19: {
                return "\u00a2";
            }
            case 20: {
                return "\u00b5";
            }
            case 21: {
                return "\u00b1";
            }
            case 22: {
                return "5";
            }
            case 24: {
                return "00.08.04";
            }
            default: {
                return "";
            }
        }
    }

    /**
     * Draws text id 2 right-aligned to x n; flag 24 includes the right bit.
     */
    private static void drawChoiceLabel(final Graphics graphics, final int n, final int n2) {
        drawText( graphics, 2, n, n2, 24 );
    }

    /**
     * Draws text id 1 left-aligned from x n.
     */
    private static void drawSectionLabel(final Graphics graphics, final int n, final int n2) {
        drawText( graphics, 1, n, n2, 20 );
    }

    /**
     * Sends run() to the intro page stage.
     */
    public static void confirmChoice() {
        GameCanvas.stage = 3;
    }

    /**
     * Passes only the first action queued this frame to the game and records that a choice was
     * made.
     */
    public static void handleQueuedInput() {
        if ( GameCanvas.queuedKeyCount > 0 ) {
            GameCanvas.gameEngine.handleInput(GameCanvas.queuedKeys[0]);
            GameCanvas.choiceMade = true;
        }
    }

    static {
        GameCanvas.specialTextBytes = new byte[25][];
        GameCanvas.specialTextWidths = new int[25];
        GameCanvas.specialTextKeys = new String[25];
        GameCanvas.currentFontId = -1;
        GameCanvas.cacheSlotOffset = 0;
        GameCanvas.shapeCacheCursor = 0;
        // Three blocks of 21 sections, laid out as packLoaded describes.
        GameCanvas.packLoaded = new short[63];
        GameCanvas.packSlots = new short[5][];
        GameCanvas.cacheNext = 0;
        GameCanvas.recordStoreFailed = false;
        GameCanvas.recordStoreStatus = 0;
        GameCanvas.savedMenuData = null;
        GameCanvas.musicVolume = 100;
        GameCanvas.effectVolume = 100;
        GameCanvas.voiceVolume = 100;
        GameCanvas.musicAllowed = true;
        GameCanvas.effectAllowed = true;
        GameCanvas.soundPaused = false;
        GameCanvas.players = new Player[8];
        GameCanvas.playerStreams = new InputStream[8];
        GameCanvas.playerTypes = new int[8];
        GameCanvas.playerSounds = new int[8];
        GameCanvas.playerRepeats = new int[8];
        GameCanvas.playerCounts = new byte[3];
        GameCanvas.musicPlayerSlot = -1;
        GameCanvas.savedMusicSound = -1;
        // Indexed by bits 13-14 of a sound code.
        GameCanvas.mediaTypes = new String[] { "audio/midi", "audio/aac", "audio/x-wav" };
        GameCanvas.soundAck = false;
        GameCanvas.soundRequested = false;
        GameCanvas.pendingSoundRequest = -1;
        GameCanvas.pendingSoundLoops = 0;
        GameCanvas.stopSoundRequest = -1;
        GameCanvas.keyActions = null;
        GameCanvas.keyComboEnabled = true;
        GameCanvas.keyRepeatCount = 0;
        GameCanvas.queuedKeyCount = 0;
        GameCanvas.frameLast = 0L;
        // Bit 0 is set so run() starts looping.
        GameCanvas.runFlags = 1;
        GameCanvas.screenWidth = 240;
        GameCanvas.screenHeight = 320;
        GameCanvas.repaintForced = false;
        GameCanvas.splashTimer = 0L;
        GameCanvas.splashImage = null;
        GameCanvas.splashIndex = -1;
        GameCanvas.fullscreenFlag = true;
        GameCanvas.sectionTypes = new byte[] { 0, 1, 1, 0, 0, 0, 0, 1, 0, 0 };
        GameCanvas.imageVariants = new int[][][] { { { 16777215, 3355443, 15855857, 4079422, 6578025, 11514795, 7499382, 10790817, 5459036, 12436149, 13026760, 6381919 }, { 16777215, 16424992, 15855857, 15505182, 6578025, 6437901, 7499382, 7357711, 5459036, 5320716, 13026760, 12745753 }, { 16777215, 3355443, 15855857, 3683890, 6578025, 9859354, 7499382, 9136669, 5459036, 10647831, 13026760, 5129260 } }, { { 16777215, 3487034 }, { 16777215, 14705887 } }, { { 16581122, 2664959, 61440, 61440 }, { 16581122, 15850520, 61440, 61440 } }, { { 7497598, 14660783, 9471897, 14660783, 10393254, 13395391, 11512246, 14194357, 14210524, 13194946, 16777215, 12995269, 15790320, 12995269 } }, { { 14929383, 16769911, 11572163, 16759654, 6700433, 16743936, 9005738, 16750643 }, { 14929383, 12775928, 11572163, 8180189, 6700433, 37543, 9005738, 1292239 }, { 14929383, 14742725, 11572163, 11851397, 6700433, 6461975, 9005738, 7841590 } }, null, { { 6569360, 16743936 }, { 6569360, 66748 }, { 6569360, 7648284 } }, null, { { 14137825, 16766873, 12485329, 16760149 }, { 14137825, 12314349, 12485329, 6801623 }, { 14137825, 14346947, 12485329, 11326072 } }, { { 10171580, 16751872 }, { 10171580, 119996 }, { 10171580, 7648284 } } };
        GameCanvas.allKeyMasks = new int[] { 131072, 262144, 32768, 65536, 4096, 8192, 524288, 16384, 1024, 2048, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512 };
        GameCanvas.choiceMade = false;
    }
}
