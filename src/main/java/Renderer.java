/*
 * Static drawing helpers for a 240x320 MIDP screen, built on drawImageRegion, which copies a
 * rectangle of a cached sprite sheet to the screen. Most sprites come from fixed int or byte
 * tables at the end of the class, and most of them animate through static counters, so every draw
 * call also moves its animation one step. Text goes through GameCanvas font slots, so startSlot or
 * setSlotState must pick a slot before each text or measuring call. The effect and ring pools must
 * be allocated with initEffects or initRings before any spawn, update or draw call, and set back
 * to null by the release methods. Layouts are cached: loadTextLines must run before drawTextLines,
 * and title glyphs are laid out again only when the title id changes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer {
    /**
     * Source rectangles {x, y, w, h} in image 7 for the two result-screen markers: row 0 is drawn
     * at y 65 while pendingCount is positive, row 1 at y 180 while confirmVisible is true.
     */
    private static int[][] markerRects = {{0, 0, 16, 11}, {0, 11, 16, 11}};
    /**
     * Diameter of the growing result-screen circle; it rises 0, 50, 100, 150, 200 over successive
     * drawResultScreen calls and resetState sets it back to 0.
     */
    private static int circleSize = 0;
    /**
     * Set by drawResultScreen once the circle is full: it is the negation of what
     * drawTextBox returned.
     */
    public static boolean confirmVisible = false;
    /**
     * Passed as the scroll value to drawTextBox on the result screen; any positive value
     * also shows marker row 0.
     */
    public static int pendingCount = 0;
    /**
     * Blink state for the timer text under 10000; tickDivisor also serves as scratch space while
     * minutes and seconds are formatted.
     */
    private static int tickDivisor, blinkCounter = 0;
    /**
     * Shared scratch buffer for formatScore, formatRecord and drawTimer; each caller empties it
     * before appending.
     */
    private static StringBuffer textBuffer = new StringBuffer();
    private static String timeText = new String();
    /**
     * formatScore starts the level animation only when the score reaches this value.
     */
    public static int thresholdValue = 0;
    /**
     * Step of the level animation drawn by drawLevelSummary; -1 means idle, and each group step
     * lasts two calls because the step is levelIndex >> 1.
     */
    private static int levelIndex = -1;
    /**
     * Two-digit text from formatRecord, drawn by drawRecord and drawLabelBox.
     */
    public static String scoreText = new String();
    public static int lastCount = 0;
    /**
     * Per line of loadTextLines, the width of each glyph as measured in slot 8.
     */
    private static int[][] lineWidths;
    private static byte[][] lineGlyphs;
    private static byte[] titleGlyphs;
    private static int[] titleWidths;
    /**
     * titleCursor holds the full advance of the cached title, titleWidth the centred span used by
     * drawTitleBox; titleId -1 makes the first title draw run the layout.
     */
    private static int titleCursor, titleWidth, titleId = -1;
    public static String labelText = "";
    public static int elapsedTicks = 0;
    /**
     * Text parameters read by GameCanvas.getSpecialText: rowIndex is parameter 0, daysElapsed 1,
     * bestCount 2 and colIndex 7. Game sets the first three; bestCount is never set and stays 0.
     */
    public static int rowIndex, colIndex, daysElapsed, bestCount;
    /**
     * Pool of nine one-shot effects: per slot, a frame timer, an in-use flag and an {x, y} centre;
     * null until initEffects.
     */
    private static byte[] effectTimers;
    private static boolean[] effectActive;
    private static int[][] effectPositions;
    /**
     * Counts popup calls; stops once it reaches twice the number of popupFrames rows.
     */
    private static byte popupIndex = 0;
    /**
     * Pool of ring bursts: per slot, a private copy of the particle template, an {x, y} origin, a
     * reveal stage and an in-use flag.
     */
    private static byte[][][][] ringFrames;
    private static int[][] ringPositions;
    private static byte[] ringStage;
    private static boolean[] ringActive;
    /**
     * introFrame 999 keeps drawIntro idle, because (999 - 3) / 2 is far beyond the 4 intro frames;
     * setIntroPosition sets it to 0 to start the sequence.
     */
    private static int introFrame = 999, introX = 0, introY = 0;

    /**
     * Draws the animated frame with parts 8 and 9 always enabled, no extra offset,
     * and the current phase.
     */
    public static void drawFrame(Graphics g, int stateIdx, int keepClip, int shiftX, boolean showPart7, boolean cycleParts1To3, boolean showParts4And5) {
        drawAnimatedFrame(g, stateIdx, keepClip, shiftX, showPart7, true, cycleParts1To3, showParts4And5, 0, 0, phase);
    }

    /**
     * Every call advances tick, and parts 0 and 6 are always drawn; the other parts appear on
     * random schedules kept in the timer fields, where -1 means a new random period is picked on
     * the next call. A zero keepClip limits drawing to the top 291 rows; any other value keeps the
     * caller's clip, which is why drawResultScreen passes 1.
     */
    public static void drawAnimatedFrame(Graphics g, int stateIdx, int keepClip, int shiftX, boolean showPart7, boolean showParts8And9, boolean cycleParts1To3, boolean showParts4And5, int dx, int dy, int phase) {
        if (keepClip == 0)
            g.setClip(0, 0, 240, 291);

        // All the random schedules below are measured against this counter, so it must advance
        // before they are checked.
        Renderer.tick++;
        Renderer.drawFramePart(g, 0, shiftX, stateIdx, dx, dy, phase);
        Renderer.drawFramePart(g, 6, shiftX, stateIdx, dx, dy, phase);
        if (showPart7) {
            if (shakeInterval == -1) {
                // Masking with Integer.MAX_VALUE clears the sign bit, so the remainder lies in
                // 0..4 and part 7 flashes once every 8 to 12 ticks; for example, with 10, it shows
                // on tick 30 and a new interval is drawn at once.
                shakeInterval = 8 + (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 5;
            }
            if (Renderer.tick % shakeInterval == 0) {
                Renderer.drawFramePart(g, 7, shiftX, stateIdx, dx, dy, phase);
                shakeInterval = -1;
            }

        }
        if (showParts8And9) {
            if (flashTimers[0] == -1) {
                // Flash cycle: a period of 50..90 ticks, counted from the tick before this one, so
                // the first check after a reset sees an elapsed count of 1.
                flashTimers[0] = 50 + (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 41;
                flashTimers[1] = Renderer.tick - 1;
            }
            if (pulseTimers[0] == -1) {
                pulseTimers[0] = 20 + (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 11;
                pulseTimers[1] = Renderer.tick - 1;
            }
            // Part 8 shows during the last period - 21 ticks of each cycle; with a period of 60 it
            // shows while the elapsed count mod 60 is 21..59 and is hidden for the first 20 ticks.
            if ((Renderer.tick - flashTimers[1]) % flashTimers[0] > 20) {
                Renderer.drawFramePart(g, 8, shiftX, stateIdx, dx, dy, phase);
            }
            // At the end of a cycle the remainder is 0, so part 8 is not drawn on that tick, and
            // the next call picks a new period.
            if ((Renderer.tick - flashTimers[1]) % flashTimers[0] == 0) {
                flashTimers[0] = -1;
            }
            // Part 9 shows on a single tick once every 20..30 ticks, and a new period is picked
            // right away.
            if ((Renderer.tick - pulseTimers[1]) % pulseTimers[0] == 0) {
                Renderer.drawFramePart(g, 9, shiftX, stateIdx, dx, dy, phase);
                pulseTimers[0] = -1;
            }
        }
        if (cycleParts1To3) {
            if (wobbleTimers[0] == -1) {
                // One random value in 1..300 serves two purposes: its remainder mod 3 chooses
                // which of parts 1, 2 or 3 is shown, and its size sets how long that choice lasts;
                // for example, 7 gives part 2 until tick reaches a multiple of 7.
                wobbleTimers[0] = 1 + (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 300;
            }
            if (wobbleTimers[0] % 3 == 0) {
                Renderer.drawFramePart(g, 1, shiftX, stateIdx, dx, dy, phase);
            }
            if (wobbleTimers[0] % 3 == 1) {
                Renderer.drawFramePart(g, 2, shiftX, stateIdx, dx, dy, phase);
            }
            if (wobbleTimers[0] % 3 == 2) {
                Renderer.drawFramePart(g, 3, shiftX, stateIdx, dx, dy, phase);
            }
            if (Renderer.tick % wobbleTimers[0] == 0) {
                wobbleTimers[0] = -1;
            }
        } else {
            if (!GameMenuScreen.barVisible) {
                // 90 is a multiple of 3, so once the layer is enabled again it starts with part 1,
                // the same part drawn here, for up to 90 ticks.
                wobbleTimers[0] = 90;
            }
            Renderer.drawFramePart(g, 1, shiftX, stateIdx, dx, dy, phase);
        }
        if (showParts4And5) {
            if (sparkleInterval == -1) {
                // A period of 400..600 ticks; remainder 0 shows part 4, remainder 1 shows part 5,
                // and remainder 2 shows neither for the whole period.
                sparkleInterval = 400 + (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 201;
            }
            if (sparkleInterval % 3 == 0) {
                Renderer.drawFramePart(g, 4, shiftX, stateIdx, dx, dy, phase);
            }
            if (sparkleInterval % 3 == 1) {
                Renderer.drawFramePart(g, 5, shiftX, stateIdx, dx, dy, phase);
            }
            if (Renderer.tick % sparkleInterval == 0) {
                sparkleInterval = -1;
            }
        }

        // Restores the full 240x320 clip, which also undoes the clip set at the top or by the
        // caller.
        Renderer.resetClip(g);
    }
    
    /**
     * Table rows are {srcX, srcY, w, h, offsetX, offsetY, image id, anchor}, and each is drawn
     * relative to the point (185, 297) plus the third argument and dx, dy; drawAnimatedFrame
     * passes its shiftX value as that third argument. Parts 6 to 9 come from pinFrames when
     * phase is 0 and from buttonFrames when phase is 12; any other phase draws nothing for them.
     */
    private static void drawFramePart(Graphics g, int idx, int shiftX, int stateIdx, int dx, int dy, int phase) {
        if (idx >= 6) {
            switch (phase) {
            case 0: {
                Renderer.drawImageRegion(g,
                        ImageCache.getImage(Renderer.pinFrames[idx - 6][6]), Renderer.pinFrames[idx - 6][0],
                        Renderer.pinFrames[idx - 6][1], Renderer.pinFrames[idx - 6][2],
                        Renderer.pinFrames[idx - 6][3], 0,
                        Renderer.pinFrames[idx - 6][4] + 185 + shiftX
                                + dx,
                        Renderer.pinFrames[idx - 6][5] + 320 - 23 + dy,
                        Renderer.pinFrames[idx - 6][7]);
                break;
            }
            case 12: {
                Renderer.drawImageRegion(g,
                        ImageCache.getImage(Renderer.buttonFrames[idx - 6][6]), Renderer.buttonFrames[idx - 6][0],
                        Renderer.buttonFrames[idx - 6][1], Renderer.buttonFrames[idx - 6][2],
                        Renderer.buttonFrames[idx - 6][3], 0,
                        Renderer.buttonFrames[idx - 6][4] + 185 + shiftX
                                + dx,
                        Renderer.buttonFrames[idx - 6][5] + 320 - 23 + dy,
                        Renderer.buttonFrames[idx - 6][7]);
                break;
            }
            }
            return;
        }
        // Parts 0 to 5 use slotFrames row idx + phase + stateIdx, for example row 15 for idx 3 in
        // phase 12. Rows filled with -1 are skipped through their image id.
        if (Renderer.slotFrames[idx + phase + stateIdx][6] != -1) {
            Renderer.drawImageRegion(g,
                    ImageCache.getImage(Renderer.slotFrames[idx + phase + stateIdx][6]),
                    Renderer.slotFrames[idx + phase + stateIdx][0],
                    Renderer.slotFrames[idx + phase + stateIdx][1],
                    Renderer.slotFrames[idx + phase + stateIdx][2],
                    Renderer.slotFrames[idx + phase + stateIdx][3], 0,
                    Renderer.slotFrames[idx + phase + stateIdx][4] + 185
                            + shiftX + dx,
                    Renderer.slotFrames[idx + phase + stateIdx][5] + 320 - 23 + dy,
                    Renderer.slotFrames[idx + phase + stateIdx][7]);
        }
    }
    
    /**
     * Changing phase switches the slotFrames rows and the pin or button table, and
     * ImageCache.releaseMenuImages is called with both flags false.
     */
    public static void setPhase(int newPhase) {
        phase = newPhase;
        ImageCache.releaseMenuImages(false, false);
    }
    
    public static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public static void drawImageAt(Image img, int x, int y, int anchor,
                                   Graphics g) {
        g.drawImage(img, x, y, anchor);
    }

    /**
     * The transform argument is not passed on; every region is drawn untransformed.
     */
    public static void drawImageRegion(Graphics g, Image image, int x_src,
                                       int y_src, int width, int height,
                                       int transform, int x_dest, int y_dest, int anchor) {
        g.drawRegion(image, x_src, y_src, width, height, 0, x_dest, y_dest, anchor);
    }

    /**
     * Fills a horizontal run of length len by repeating a w-wide source strip and cropping the
     * last copy, and returns the x just past the run. Centre and right anchors are first turned
     * into a left anchor by moving posX. For example, with w 37 and len 100, full copies go at
     * posX and posX+37, a 26-wide copy at posX+74, and the result is posX+100. w must be positive,
     * or the loop never ends.
     */
    public static int tileImageX(Graphics g, Image img, int srcX, int srcY,
                                 int w, int h, int posX, int posY, int len,
                                 int anchor) {

        if ((anchor & Graphics.HCENTER) != 0) {
            posX -= (len >> 1);

            // XOR clears the HCENTER bit that was just tested, so the anchor passed to drawRegion
            // stays valid once LEFT is set.
            anchor ^= Graphics.HCENTER;
            anchor |= Graphics.LEFT;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            posX -= len;

            anchor ^= Graphics.RIGHT;
            anchor |= Graphics.LEFT;
        }


        for (; w <= len; len -= w) {
            drawImageRegion(g, img, srcX, srcY, w, h, 0, posX, posY, anchor);
            posX += w;
        }


        if (len > 0) {
            drawImageRegion(g, img, srcX, srcY, len, h, 0, posX, posY, anchor);
        }

        return (posX + len);
    }

    /**
     * Vertical form of tileImageX: full h-tall copies followed by one shorter copy, with centre
     * and bottom anchors turned into a top anchor, returning the y just past the run.
     */
    public static int tileImageY(Graphics g, Image img, int srcX, int srcY,
                                 int w, int h, int posX, int posY, int len,
                                 int anchor) {

        if ((anchor & Graphics.VCENTER) != 0) {
            posY -= (len >> 1);

            anchor ^= Graphics.VCENTER;
            anchor |= Graphics.TOP;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            posY -= len;

            anchor ^= Graphics.BOTTOM;
            anchor |= Graphics.TOP;
        }

        for (; h <= len; len -= h) {
            drawImageRegion(g, img, srcX, srcY, w, h, 0, posX, posY, anchor);
            posY += h;
        }

        if (len > 0) {
            drawImageRegion(g, img, srcX, srcY, w, len, 0, posX, posY, anchor);
        }

        return (posY + len);
    }

    public static boolean drawTextBox(Graphics g, int textId, int x, int y,
                                            int w, int h, int scroll, int anchor) {
        // The result of drawWrappedText is passed through to the caller; the clip is restored
        // because the text call may change it.
        boolean allDrawn = GameCanvas.drawWrappedText(g, textId, x, y, w, h, scroll, anchor);
        resetClip(g);
        return allDrawn;
    }

    public static boolean drawAnimatedText(Graphics g, int x, int y, int w, int h,
                                          int scroll) {
        // Draws the animated text at x with fixed layout numbers and the caller's scroll, then
        // restores the full clip.
        boolean allDrawn = GameCanvas.drawAnimatedText(g, x, 79, 150, 191, scroll, 20);
        resetClip(g);
        return allDrawn;
    }

    public static void drawLabel(Graphics g, int textId, int x, int y, int anchor) {
        GameCanvas.drawText(g, textId, x, y, anchor);
        resetClip(g);
    }

    public static void drawText(Graphics g, String str, int x, int y, int anchor) {
        GameCanvas.drawString(g, str, x, y, anchor);
        resetClip(g);
    }

    public static void drawBytesText(Graphics g, byte[] bytes, int x, int y) {
        GameCanvas.drawTextBytes(g, bytes, x, y, 3);
        resetClip(g);
    }

    public static void drawNumber(Graphics g, int number, int x, int y, int anchor) {
        GameCanvas.drawNumber(g, number, x, y, anchor);
        resetClip(g);
    }

    /**
     * Draws a panel from image 72 (corners, top and bottom edges) and image 73 (side edges) around
     * a w by h box anchored like a Graphics anchor. For example, with w 100 and h 60, the side
     * edges and the fill are 36 tall, the fill is 94 wide, and the top and bottom edges cover the
     * 82 pixels between the 9-wide corners.
     */
    public static void drawFramedBox(Graphics g, int x, int y, int w, int h, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= (w >> 1);
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }

        if ((anchor & Graphics.VCENTER) != 0) {
            y -= (h >> 1);
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }

        // Corners are 9x12 pieces anchored to the outer box edges, so the right pair uses right
        // anchors (24, 40) at x + w and the bottom pair uses bottom anchors (36, 40) at y + h.
        drawImageRegion(g, ImageCache.getImage(72), 61, 0, 9, 12, 0, x
                + w, y, 24);
        drawImageRegion(g, ImageCache.getImage(72), 61, 13, 9, 12, 0, x
                + w, y + h, 40);

        drawImageRegion(g, ImageCache.getImage(72), 0, 0, 9, 12, 0, x, y, 20);
        drawImageRegion(g, ImageCache.getImage(72), 0, 13, 9, 12, 0, x, y
                + h, 36);

        // The side strips are 3 wide and run between the 12-high corners, so they have height h -
        // 24; h under 24 gives no side strips.
        tileImageY(g, ImageCache.getImage(73), 0, 0, 3, 45, x, y
                + 12, h - 12 - 12, 20);
        tileImageY(g, ImageCache.getImage(73), 4, 0, 3, 45, x + w,
                y + 12, h - 12 - 12, 24);

        g.setColor(0xf2eae2);
        // The fill starts 3 pixels in from each side, so it does not cover the 3-wide side strips
        // drawn just before it.
        fillRect(g, x + 3, y + 12, w - 6, h - 12 - 12);

        // From here on x and w describe only the span between the corners, which is where the top
        // and bottom edges are tiled.
        x += 9;
        w -= 18;

        tileImageX(g, ImageCache.getImage(72), 9 + 1, 13, 50, 12, x, y + h, w, 36);
        tileImageX(g, ImageCache.getImage(72), 9 + 1, 0, 50, 12, x, y, w, 20);
    }

    public static void initEffects() {
        Renderer.effectTimers = new byte[9];
        Renderer.effectActive = new boolean[9];
        Renderer.effectPositions = new int[9][2];
    }
    public static void releaseEffects() {
        Renderer.effectTimers = null;
        Renderer.effectActive = null;
        Renderer.effectPositions = null;
    }
    /**
     * Takes the first free slot of the nine and starts its timer at 0; when all slots are busy the
     * effect is dropped. initEffects must have run, or the arrays are null.
     */
    public static void spawnEffect(int w, int phase, byte h) {
        for (byte i = 0; i < Renderer.effectActive.length; ++i) {
            if (!Renderer.effectActive[i]) {
                Renderer.effectActive[i] = true;
                Renderer.effectTimers[i] = 0;
                Renderer.effectPositions[i][0] = w;
                Renderer.effectPositions[i][1] = phase;
                return;
            }
        }
    }
    /**
     * Each effectFrames row is {srcX, srcY, w, h, yOffset}, drawn centred on the slot position.
     * Each row stays for two calls because the timer is shifted right by 1, so with 5 rows a slot
     * frees itself after 10 calls.
     */
    public static void drawEffects(Graphics w) {
        for (byte h = 0; h < Renderer.effectActive.length; ++h) {
            if (Renderer.effectActive[h]) {
                if (Renderer.effectTimers[h] >= 0) {
                    Renderer.drawImageRegion(
                            w,
                            ImageCache.getImage(106),
                            Renderer.effectFrames[
                                    Renderer.effectTimers[h] >> 1][0],
                            Renderer.effectFrames[
                                    Renderer.effectTimers[h] >> 1][1],
                            Renderer.effectFrames[
                                    Renderer.effectTimers[h] >> 1][2],
                            Renderer.effectFrames[
                                    Renderer.effectTimers[h] >> 1][3], 0,
                            Renderer.effectPositions[h][0],
                            Renderer.effectPositions[h][1]
                                    + Renderer.effectFrames[
                                    Renderer.effectTimers[h] >> 1][4],
                            Graphics.HCENTER | Graphics.VCENTER);
                }
                if (++Renderer.effectTimers[h] >= Renderer.effectFrames.length << 1) {
                    Renderer.effectActive[h] = false;
                }
            }
        }
    }
    public static void resetPopup() {
        Renderer.popupIndex = 0;
    }
    public static void drawPopup(Graphics g) {
        // Plays the five popupFrames rows, two calls each, centred near (100, 180); after 10 calls
        // it draws nothing until resetPopup.
        if (Renderer.popupIndex < Renderer.popupFrames.length << 1) {
            Renderer.drawImageRegion(
                    g,
                    ImageCache.getImage(107),
                    Renderer.popupFrames[Renderer.popupIndex >> 1][0],
                    Renderer.popupFrames[Renderer.popupIndex >> 1][1],
                    Renderer.popupFrames[Renderer.popupIndex >> 1][2],
                    Renderer.popupFrames[Renderer.popupIndex >> 1][3], 0,
                    100,
                    180 + Renderer.popupFrames[
                            Renderer.popupIndex >> 1][4],
                    Graphics.HCENTER | Graphics.VCENTER);
            Renderer.popupIndex++;
        }
    }
    /**
     * Sizes the ring pool to w slots; spawnRing and updateRings need these arrays, and
     * releaseRings sets them back to null.
     */
    public static void initRings(byte w) {
        Renderer.ringFrames = new byte[w][][][];
        Renderer.ringPositions = new int[w][2];
        Renderer.ringStage = new byte[w];
        Renderer.ringActive = new boolean[w];
    }
    public static void releaseRings() {
        Renderer.ringFrames = null;
        Renderer.ringPositions = null;
        Renderer.ringStage = null;
        Renderer.ringActive = null;
    }
    public static void setIntroPosition(int w, int phase) {
        Renderer.introX = w;
        Renderer.introY = phase;
        // Starting at frame 0 makes drawIntro run its sequence once at this position.
        Renderer.introFrame = 0;
    }
    /**
     * The template w is [group][particle][fields], with fields {x offset, y offset, size frame, x
     * step, steps left}, the last two being optional. It is copied in depth because updateRings
     * changes particles in place, and the shared template must stay untouched for later spawns.
     * Stage -1 means no group is shown yet. When every slot is busy the ring is dropped.
     */
    public static void spawnRing(byte[][][] w, int phase, int h) {
        for (byte x = 0; x < Renderer.ringActive.length; ++x) {
            if (!Renderer.ringActive[x]) {
                Renderer.ringFrames[x] = new byte[w.length][][];
                for (byte y = 0; y < w.length; ++y) {
                    Renderer.ringFrames[x][y] = new byte[w[y].length][];
                    for (byte z = 0; z < w[y].length; ++z) {
                        Renderer.ringFrames[x][y][z] = new byte[w[y][z].length];
                        System.arraycopy(w[y][z], 0,
                                Renderer.ringFrames[x][y][z],
                                0, w[y][z].length);
                    }
                }
                Renderer.ringPositions[x][0] = phase;
                Renderer.ringPositions[x][1] = h;
                Renderer.ringStage[x] = -1;
                Renderer.ringActive[x] = true;
                return;
            }
        }
    }
    /**
     * Each call reveals one more group: stage runs -1, 0, 1 and on up to the group count + 1, and
     * only groups below stage change or are drawn. A moving particle shifts by its x step until
     * its steps run out, and only then does its size frame advance. For example, with 2 groups,
     * stage reaches 3 on the fifth call, and from then on the ring is freed on the first call in
     * which every particle's frame is at least 3.
     */
    public static void updateRings() {
        for (byte w = 0; w < Renderer.ringActive.length; ++w) {
            if (Renderer.ringActive[w]) {
                // Start by assuming the ring is finished once stage has passed the last group; any
                // particle still below the last size frame clears this flag below.
                boolean phase = (Renderer.ringStage[w]
                        > Renderer.ringFrames[w].length);
                if (Renderer.ringStage[w] >= 0) {
                    for (byte h = 0; h < Renderer.ringStage[w]
                            && h < Renderer.ringFrames[w].length; ++h) {
                        for (byte x = 0; x < Renderer.ringFrames[w][h].length;
                             ++x) {
                            if (Renderer.ringFrames[w][h][x].length == 5
                                    && Renderer.ringFrames[w][h][x][4] > 0) {
                                Renderer.ringFrames[w][h][x][0] +=
                                        Renderer.ringFrames[w][h][x][3];
                                --Renderer.ringFrames[w][h][x][4];
                            } else {
                                ++Renderer.ringFrames[w][h][x][2];
                            }
                            if (phase && Renderer.ringFrames[w][h][x][2] <
                                    Renderer.ringFrameSizes.length) {
                                phase = false;
                            }
                        }
                    }
                }
                if (phase) {
                    Renderer.ringActive[w] = false;
                } else if (Renderer.ringStage[w] <=
                        Renderer.ringFrames[w].length) {
                    ++Renderer.ringStage[w];
                }
            }
        }
    }
    /**
     * Draws the particles of each revealed group that still have a size frame below 3, centred on
     * the ring origin plus the particle offset, using ringFrameSizes {srcX, w, h} from image 109.
     */
    public static void drawRings(Graphics w) {
        for (byte phase = 0; phase < Renderer.ringActive.length; ++phase) {
            if (Renderer.ringActive[phase]) {
                for (byte h = 0; h < Renderer.ringStage[phase] &&
                        h < Renderer.ringFrames[phase].length; ++h) {
                    for (byte x = 0; x < Renderer.ringFrames[phase][h].length;
                         ++x) {
                        if (Renderer.ringFrames[phase][h][x][2]
                                < Renderer.ringFrameSizes.length) {
                            Renderer.drawImageRegion(
                                    w,
                                    ImageCache.getImage(109),
                                    Renderer.ringFrameSizes[
                                            Renderer.ringFrames[phase][h][x][2]
                                            ][0], 0,
                                    Renderer.ringFrameSizes[
                                            Renderer.ringFrames[phase][h][x][2]
                                            ][1],
                                    Renderer.ringFrameSizes[
                                            Renderer.ringFrames[phase][h][x][2]
                                            ][2], 0,
                                    Renderer.ringPositions[phase][0]
                                            + Renderer.ringFrames[
                                            phase][h][x][0],
                                    Renderer.ringPositions[phase][1]
                                            + Renderer.ringFrames[
                                            phase][h][x][1],
                                    Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                }
            }
        }
    }
    /**
     * After setIntroPosition, introFrame runs from 0 to 10 and then stays at 11. Frame 0 blinks on
     * counts 0, 3, 6 and 9, while count f above 3 also draws row (f - 3) / 2 of introFrames, so 4
     * to 5 show row 0, 6 to 7 row 1, 8 to 9 row 2 and 10 row 3. At count 3, -3 / 2 would truncate
     * to 0, which is why the second draw needs a count above 3.
     */
    public static void drawIntro(Graphics w) {
        if (Renderer.introFrame % 3 == 0 &&
                (Renderer.introFrame - 3) / 2 < 4) {
            Renderer.drawImageRegion(
                    w,
                    ImageCache.getImage(108),
                    Renderer.introFrames[0][0],
                    Renderer.introFrames[0][1],
                    Renderer.introFrames[0][2],
                    Renderer.introFrames[0][3],
                    0,
                    Renderer.introX,
                    Renderer.introY,
                    0);
        }
        if (Renderer.introFrame > 3 &&
                (Renderer.introFrame - 3) / 2 < 4) {
            Renderer.drawImageRegion(
                    w,
                    ImageCache.getImage(108),
                    
                    Renderer.introFrames[
                            (Renderer.introFrame - 3) / 2
                            ][0],
                    Renderer.introFrames[
                            (Renderer.introFrame - 3) / 2
                            ][1],
                    Renderer.introFrames[
                            (Renderer.introFrame - 3) / 2
                            ][2],
                    Renderer.introFrames[
                            (Renderer.introFrame - 3) / 2
                            ][3],
                    0,
                    Renderer.introX -
                            (Renderer.introFrames[
                                    (Renderer.introFrame - 3) / 2
                                    ][2] -
                            Renderer.introFrames[0][2]) / 2,
                    Renderer.introY -
                            (Renderer.introFrames[
                                    (Renderer.introFrame - 3) / 2
                                    ][3] -
                            Renderer.introFrames[0][3]) / 2, 0);
        }
        if ((Renderer.introFrame - 3) / 2 < 4) {
            ++Renderer.introFrame;
        }
    }
    /**
     * Draws image x as the backdrop, then cell h, 78 pixels wide, from the strip in image phase,
     * both at the same point and anchor.
     */
    public static void drawCharacterIcon(Graphics w, int phase, byte h, byte x, int y, int z, int x1) {
        drawImageAt(ImageCache.getImage(x), y, z, x1, w);
        drawImageRegion(w, ImageCache.getImage(phase), h * 78, 0, 78, 78, 0, y, z, x1);
    }
    /**
     * Same as drawCharacterIcon, but with the fixed backdrop image 103 and cells 102 pixels
     * square.
     */
    public static void drawCharacterPanel(Graphics w, int phase, byte h, int y, int z, int x) {
        drawImageAt(ImageCache.getImage(103), y, z, x, w);
        drawImageRegion(w, ImageCache.getImage(phase), h * 102, 0, 102, 102, 0, y, z, x);
    }
    /**
     * Source rectangles {x, y, w, h} in image 80; rows 0 to 2 are chosen by level, and row 3 is
     * drawn next to levels 0 and 1.
     */
    private static final byte[][] badgeFrames = {
        { 27, 2, 39, 39 },
        { 66, 0, 39, 41 },
        { 105, 12, 44, 29 },
        { 0, 15, 27, 26 },
    };
    /**
     * level must be 0..3. Level 2 is drawn centred in the 78x78 backdrop. Other levels draw row 3
     * at the bottom-left corner, 6 pixels in and 20 pixels above the bottom, followed by the level
     * row, which starts row 3's width (27) to the right of x.
     */
    public static void drawBadge(Graphics g, int x, int y, byte level) {
        drawImageAt(ImageCache.getImage(79), x, y, 20, g);
        if (level == 2) {
            drawImageRegion(g, ImageCache.getImage(80), badgeFrames[level][0], badgeFrames[level][1],
                            badgeFrames[level][2], badgeFrames[level][3], 0, x + 78 / 2, y + 78 / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
        } else {
            drawImageRegion(g, ImageCache.getImage(80), badgeFrames[3][0], badgeFrames[3][1],
                            badgeFrames[3][2], badgeFrames[3][3], 0, x + 6, y + 78 - 20,
                            Graphics.LEFT | Graphics.BOTTOM);
            x += badgeFrames[3][2];
            drawImageRegion(g, ImageCache.getImage(80), badgeFrames[level][0], badgeFrames[level][1],
                            badgeFrames[level][2], badgeFrames[level][3], 0, x, y + 78 - 20,
                            Graphics.LEFT | Graphics.BOTTOM);
        }
    }
    /**
     * The fill width is the percentage of cur in tot, scaled to 101 pixels; for example, cur 30
     * and tot 80 gives 37% and a 37-pixel fill. tot must not be 0, and cur is not clamped here, so
     * the caller keeps it within 0..tot.
     */
    public static void drawProgressBar(Graphics g, int cur, int tot) {
        drawImageAt(ImageCache.getImage(76), 68, 264, 20, g);
        if (101 * (cur * 100 / tot) / 100 > 0) {
            drawImageRegion(g, ImageCache.getImage(78), 0, 0, 101 *
                    (cur * 100 / tot) / 100, 12, 0, 68 + 1, 264 + 1, 20);
        }
    }
    public static void loadTimerFonts() {
        GameCanvas.loadFont(7, -1);
        GameCanvas.loadFont(6, -1);
        GameCanvas.loadFont(4, -1);
    }
    public static void clearTimerFontImages() {
        GameCanvas.clearGlyphImage(7, -1);
        GameCanvas.clearGlyphImage(6, -1);
        GameCanvas.clearGlyphImage(4, -1);
    }
    /**
     * cur is formatted as milliseconds: 60000 and above as m:ss, below that as whole seconds.
     * Below 10000 the text blinks faster as the time runs down. The bar is drawn the same way as
     * in drawProgressBar, but one row lower at y 301.
     */
    public static void drawTimer(Graphics g, int cur, int tot) {
        if (cur < 0) {
            cur = 0;
        } else if (cur > tot) {
            cur = tot;
        }
        drawImageAt(ImageCache.getImage(77), 68, 301, 20, g);
        if (101 * (cur * 100 / tot) / 100 > 0) {
            drawImageRegion(g, ImageCache.getImage(78), 0, 0, 101 *
                    (cur * 100 / tot) / 100, 12, 0, 68 + 1, 301 + 1, 20);
        }
        // The blink cycle shows the text for d calls and hides it for d + 1 calls, where d = cur /
        // 2000 + 1. For example, cur 5000 gives d 3: the counter falls to -4, resets to 3, and
        // then counts 2, 1, 0 with the text shown. Short-circuit evaluation leaves the counter
        // untouched at 10000 and above.
        if (cur < 10000 && --blinkCounter < 0) {
            tickDivisor = cur / 2000 + 1;
            if (blinkCounter < -tickDivisor) {
                blinkCounter = tickDivisor;
            }
        } else {
            selectFontVariant(7, -1, -2);
            if (cur > 59999) {
                tickDivisor = cur / 60000;
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(tickDivisor);
                textBuffer.append(":");
                // The seconds are what remains after whole minutes; cur 75500 gives "1:15" and
                // 61000 gives "1:01" through the padding below.
                tickDivisor = (cur - tickDivisor * 60000) / 1000;
                if (tickDivisor < 10) {
                    textBuffer.append("0");
                }
                textBuffer.append(tickDivisor);
                drawText(g, textBuffer.toString(), 87, 304, 17);
            } else {
                drawNumber(g, cur / 1000, 87, 304, 17);
            }
        }
    }
    /**
     * If the score is at or above the threshold the level animation starts, but one already
     * running is not restarted; below it, the animation is stopped. The digits are always padded
     * to four places, so 42 becomes "0042", while 12345 becomes "12345" because the first quotient
     * is 12.
     */
    public static void formatScore(int cur) {
        if (cur >= thresholdValue) {
            if (levelIndex < 0) {
                levelIndex = 0;
            }
        } else {
            levelIndex = -1;
        }
        textBuffer.delete(0, textBuffer.length());
        for (short tot = 1000; tot >= 1; tot /= 10) {
            textBuffer.append((short)(cur / tot));
            cur -= cur / tot * tot;
        }
        timeText = textBuffer.toString();
    }
    /**
     * formatScore must run first to set timeText. Groups of digitLayout entries {dx, dy, base
     * frame} appear one per step around (210, 30), and older groups use later ring frames (base +
     * steps since they appeared), so they fade once the frame passes 2. The flag min is true only
     * when step is past the last group and nothing is drawn. It first becomes true at step 11
     * (levelIndex 22); levelIndex then returns to 8, so steps 4 onward replay for as long as
     * levelIndex stays at 0 or above.
     */
    public static void drawLevelSummary(Graphics g) {
        startSlot(6);
        drawLabel(g, 38, 240, 15, 10);
        startSlot(4);
        drawText(g, timeText, 240, 30, 10);
        if (levelIndex >= 0) {
            byte tot, cur = (byte)(levelIndex >> 1);
            boolean min = ((tot = cur) >= Renderer.digitLayout.length);
            for (byte max = 0; max <= tot &&
                    max < Renderer.digitLayout.length; ++max) {
                for (byte kx = 0; kx < Renderer.digitLayout[max].length; ++kx) {
                    int radius;
                    if ((radius = Renderer.digitLayout[max][kx][2] +
                            (tot-max)) < Renderer.ringFrameSizes.length) {
                        drawImageRegion(
                                g,
                                ImageCache.getImage(109),
                                Renderer.ringFrameSizes[radius][0], 0,
                                Renderer.ringFrameSizes[radius][1],
                                Renderer.ringFrameSizes[radius][2], 0,
                                210 + Renderer.digitLayout[max][kx][0],
                                30 +
                                        Renderer.digitLayout[max][kx][1],
                                Graphics.HCENTER | Graphics.VCENTER);
                        min = false;
                    }
                }
            }
            // Step 1 has no digitLayout entries and adds effectFrames row 1 at the centre instead,
            // so it also keeps the animation going.
            if (tot == 1) {
                Renderer.drawImageRegion(
                        g,
                        ImageCache.getImage(106),
                        Renderer.effectFrames[1][0],
                        Renderer.effectFrames[1][1],
                        Renderer.effectFrames[1][2],
                        Renderer.effectFrames[1][3], 0, 210,
                        30 +
                                Renderer.effectFrames[1][4],
                        Graphics.HCENTER | Graphics.VCENTER);
                min = false;
            }
            if (min) {
                levelIndex = 8;
            } else {
                ++levelIndex;
            }
        }
    }
    public static void loadRecordFonts() {
        GameCanvas.loadPlainFont(6);
        GameCanvas.loadPlainFont(4);
    }
    public static void freeRecordFonts() {
        GameCanvas.freeFont(6);
        GameCanvas.freeFont(4);
    }
    public static void drawRecord(Graphics g) {
        startSlot(6);
        drawLabel(g, 101, 238, 15, 10);
        startSlot(4);
        drawText(g, scoreText, 238, 35, 10);
    }
    /**
     * Two-digit zero padding: 7 gives "07" and 127 gives "127", because the tens quotient is 12.
     * The byte divisor goes 10, 1 and then 0, which ends the loop.
     */
    public static void formatRecord(byte cur) {
        textBuffer.delete(0, textBuffer.length());
        for (byte tot = 10; tot >= 1; tot /= 10) {
            textBuffer.append((short) (cur / tot));
            cur -= cur / tot * tot;
        }
        scoreText = textBuffer.toString();
    }
    public static void drawHeader(Graphics g) {
        drawLabelBox(g, 154,  15, 154, 30);
    }
    /**
     * Draws the panel shape in slot 6 with width tot, then scoreText in slot 4 at (min, max), both
     * with anchor 3.
     */
    public static void drawLabelBox(Graphics g, int cur, int tot, int min, int max) {
        startSlot(6);
        drawLabel(g, 37, cur, tot, 3);
        startSlot(4);
        drawText(g, scoreText, min, max, 3);
    }
    /**
     * Turns each text id into glyph bytes and stores the width of every glyph, measured one by one
     * in slot 8; drawTextLines later uses these widths. Loop counters are bytes, so more than 127
     * lines or glyphs would overflow them.
     */
    public static void loadTextLines(int[] cur) {
        lineGlyphs = new byte[cur.length][];
        lineWidths = new int[cur.length][];
        startSlot(8);
        for (byte tot = 0; tot < cur.length; ++tot) {
            lineGlyphs[tot] = GameCanvas.encodeText(
                    GameCanvas.getShapeString(cur[tot]));
            lineWidths[tot] = new int[lineGlyphs[tot].length];
            for (byte min = 0; min < lineWidths[tot].length; ++min) {
                lineWidths[tot][min] = GameCanvas.measureTextRange(
                        lineGlyphs[tot], min, min);
            }
        }
    }
    /**
     * Lines are 16 pixels apart and centred as a block around y 15; for 3 lines the top is 15 - 16
     * = -1, giving -1, 15 and 31. Each glyph advances by its width minus 2, so neighbours overlap
     * by 2 pixels. Slot 9 is drawn first, centred on each glyph cell, and slot 8 is drawn last,
     * left-aligned and 3 pixels lower, so slot 8 ends up on top.
     */
    public static void drawTextLines(Graphics g) {
        int kx, tot = 15
                - ((lineGlyphs.length - 1) << 4) / 2;
        startSlot(9);
        byte min, max;
        for (max = 0; max < lineGlyphs.length; ++max) {
            kx = 9;
            for (min = 0; min < lineWidths[max].length; ++min) {
                GameCanvas.drawAlignedText(
                        g,
                        lineGlyphs[max],
                        kx + lineWidths[max][min] / 2,
                        tot + (max << 4), min, min, 17);
                kx = kx + (lineWidths[max][min] - 2);
            }
        }
        tot = 15
                - ((lineGlyphs.length - 1) << 4) / 2;
        tot += 3;
        startSlot(8);
        for (max = 0; max < lineGlyphs.length; ++max) {
            kx = 9;
            for (min = 0; min < lineWidths[max].length; ++min) {
                GameCanvas.drawAlignedText(g, lineGlyphs[max], kx, tot +
                        (max << 4), min, min, 20);
                kx = kx + (lineWidths[max][min] - 2);
            }
        }
        resetClip(g);
    }

    /**
     * Measures each title glyph in slot 8. titleCursor becomes the full advance, summing width - 2
     * for every glyph but the last, which adds its full width. titleWidth becomes the start of the
     * last glyph plus half the sum of the first and last glyph widths in slot 9. For example,
     * slot-8 widths 10, 12 and 8 give a titleCursor of 26 and a starting titleWidth of 18.
     */
    private static void layoutTitle() {
        byte min;
        titleGlyphs = GameCanvas.encodeText(
                GameCanvas.getShapeString(titleId));
        titleWidths = new int[titleGlyphs.length];
        titleCursor = 0;
        titleWidth = 0;
        startSlot(8);
        for (min = 0; min < titleWidths.length; ++min) {
            titleWidths[min] =
                    GameCanvas.measureTextRange(
                            titleGlyphs, min, min);
            if (min == titleWidths.length - 1) {
                titleWidth = titleCursor;
                titleCursor += titleWidths[min];
            } else {
                titleCursor = titleCursor
                        + (titleWidths[min] - 2);
            }
        }
        min = (byte) (titleGlyphs.length - 1);
        startSlot(9);
        titleWidth += (GameCanvas.measureTextRange(titleGlyphs, 0,
                0) + GameCanvas.measureTextRange(titleGlyphs, min, min)) / 2;
    }

    public static void drawTitle(Graphics g, int id, int h, int y, int anchor) {
        int cx;
        int cy;
        byte i;

        cx = h;
        cy = y;

        if (titleId != id) {
            titleId = id;
            layoutTitle();
        }

        // the alignment offset uses the width of the laid out title
        if ((anchor & 1) > 0) {
            cx -= titleCursor / 2;
        } else if ((anchor & 8) > 0) {
            cx -= titleCursor;
        }

        // & binds tighter than ^, so this XORs away whichever of the bits 4, 8 and 1 (left, right,
        // horizontal centre) are set; each glyph pass below then adds its own horizontal bit.
        anchor = anchor ^ 4 & anchor ^ 8 & anchor ^ 1 & anchor;

        int kx = cx;

        startSlot(9);
        for (i = 0; i < titleWidths.length; ++i) {
            GameCanvas.drawAlignedText(
                    g, titleGlyphs,
                    kx + (titleWidths[i] / 2), cy,
                    i, i, anchor | 1);
            kx = kx + (titleWidths[i] - 2);
        }

        // The slot 8 pass is moved 3 pixels up for anchor bit 32 and 3 pixels down for bit 16;
        // with no vertical bit it is not moved.
        if ((anchor & 32) > 0) {
            cy = cy - 3;
        } else if ((anchor & 16) > 0) {
            cy = cy + 3;
        }

        kx = cx;

        startSlot(8);
        for (i = 0; i < titleWidths.length; ++i) {
            GameCanvas.drawAlignedText(g, titleGlyphs, kx, cy, i, i, anchor
                    | 4);
            kx = kx + (titleWidths[i] - 2);
        }

        resetClip(g);
    }

    /**
     * Lays out the title first, unlike drawTitle, so the box width is titleWidth + 32 for the
     * current id. The box is an 8-wide left cap, a middle tiled from 37-wide cells of image 97,
     * and an 8-wide right cap, all 36 tall; the title is then centred inside it. For example,
     * titleWidth 60 gives a 92-wide box with a 76-wide middle, made of two cells and a 2-pixel
     * part.
     */
    public static void drawTitleBox(Graphics g, int id, int y, int z, int h) {
        int cx;
        int cy;
        if (titleId != id) {
            titleId = id;
            layoutTitle();
        }

        cx = y;
        cy = z;

        if ((h & 1) > 0) {
            cx -= (titleWidth + (18 + 9 + 5)) / 2;
        } else if ((h & 8) > 0) {
            cx -= titleWidth + (18 + 9 + 5);
        }

        int kx = cx;

        h = h ^ 4 & h ^ 8 & h ^ 1 & h;

        drawImageRegion(g, ImageCache.getImage(97), 0, 0, 8,
                36, 0, cx, cy, h | 4);
        cx = cx + 8;

        int endX = tileImageX(g, ImageCache.getImage(97), 9, 0,
                (36 + 1), 36, cx, cy, titleWidth
                        + (18 + 9 + 5) - 8 - 8, h | 4);

        drawImageRegion(g, ImageCache.getImage(97), 36 + 8 + 3,
                0, 8, 36, 0, endX, cy, h | 4);

        // Moves cy to the box top for the vertical centre bit (2) or the bottom bit (32), so cy +
        // 18 is the box's middle row for the centred title.
        if ((h & 2) > 0) {
            cy = cy - 18;
        } else if ((h & 32) > 0) {
            cy = cy - 36;
        }

        drawTitle(g, id, kx + (((18 + 9 + 5) + titleWidth) >> 1),
                cy + 18, 3);
    }

    /**
     * Called with the digit of the tutorial key hint; nothing in the game depends on it.
     */
    public static void setHint(int n) {
    }

    /**
     * Places a 24x24 tag from a Graphics-style anchor, optionally over the backdrop image 75, and
     * centres one starFrames piece {srcX, width}, 11 tall, from image 74 in it. phase is 1-based
     * (1..9); 0 would index row -1.
     */
    public static void drawTag(Graphics g, int phase, int h, int y, int anchor, boolean offset) {
        if ((anchor & 1) != 0) {
            h -= 24 / 2;
        } else if ((anchor & 8) != 0) {
            h -= 24;
        }
        if ((anchor & 2) != 0) {
            y -= 24 / 2;
        } else if ((anchor & 32) != 0) {
            y -= 24;
        }
        if (offset) {
            drawImageAt(ImageCache.getImage(75), h, y, 20, g);
        }
        phase--;
        drawImageRegion(g, ImageCache.getImage(74), Renderer.starFrames[phase][0], 0,
                Renderer.starFrames[phase][1], 11, 0, h + 24 / 2, y + 24 / 2,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Rows are {srcX, srcY, w, h, offsetX, offsetY, image id, anchor}, in blocks of six chosen by
     * phase 0, 6, 12 or 18 plus stateIdx; rows of -1 are never drawn because their image id is -1.
     */
    private static int[][] slotFrames = {
            {138,31,72, 127,    0,0,      20,36    },
            {0,34,25,   124,    0,0,      20,40   },
            {25,34,67,  124,    0,0,      20,40   },
            {92,0,45,   158,    0,0,      20,40   },
            {0,0,33,    29,     24,-28,   20,36    },
            {34,0,33,   29,     24,-28,   20,36    },
            {128,33,76, 127,    0,0,      22,36    },
            {0,41,24,   119,    0,0,      22,40   },
            {24,41,61,  119,    0,0,      22,40   },
            {85,0,42,   160,    0,0,      22,40   },
            { -1, -1, -1, -1, -1, -1, -1, -1 },
            { -1, -1, -1, -1, -1, -1, -1, -1 },
            {138,5,87,  130,    0,0,      23,36    },
            {64,18,14,  117,    0,0,      23,40   },
            {0,18,62,   117,    0,0,      23,40   },
            {79,0,58,   135,    0,0,      23,40   },
            { -1, -1, -1, -1, -1, -1, -1, -1 },
            { -1, -1, -1, -1, -1, -1, -1, -1 },
            {143,8,89,  128,    0,0,      25,36    },
            {125,18,17, 118,    0,0,      25,40   },
            {61,18,63,  118,    0,0,      25,40   },
            {0,0,60,    136,    0,0,      25,40   },
            { -1, -1, -1, -1, -1, -1, -1, -1 },
            { -1, -1, -1, -1, -1, -1, -1, -1 },
    };
    /**
     * Rows for parts 6 to 9 while phase is 0, using the same column layout as slotFrames.
     */
    private static int[][] pinFrames = {
        { 6,    0,  91, 102,-18,    -127,   21, 36},
        { 0,    120,32, 20,	3,      -131,   21, 36},
        { 33,   103,56, 18, -11,	-156,   21, 36},
        { 33,   122,56, 18, -11,	-156,   21, 36},
    };
    /**
     * Rows for parts 6 to 9 while phase is 12.
     */
    private static int[][] buttonFrames = {
        { 60,   0,  89, 111,-13,	-117,   24, 36},
        { 0,    67, 39, 32,	6,  	-115,   24, 36},
        { 0,    27, 58, 18, -7,     -155,   24, 36},
        { 0,    47, 58, 18, -7,     -155,   24, 36},
    };

    /**
     * Schedules for drawAnimatedFrame; -1 means a new random period is picked on its next use.
     * flashTimers and pulseTimers hold {period, start tick}.
     */
    private static int tick = 0, shakeInterval = -1;
    private static int[] flashTimers = { -1, -1 }, pulseTimers = { -1, -1 };
    private static int[] wobbleTimers = { -1, -1 };
    private static int sparkleInterval = -1;

    /**
     * Row offset into slotFrames, which also chooses between pinFrames and buttonFrames; set
     * through setPhase.
     */
    public static int phase = 0;

    /**
     * Makes two recoloured versions of the current set's sprite sheet by replacing pure green and
     * pure red pixels. The first version has dark replacements and becomes recoloredImage, which
     * drawCharacterSelect uses for colour index 1. The second has light replacements and is stored
     * back in the cache under the same id, which is what colour index 0 uses. The cache entry is
     * cleared with null before the first fetch. This must run before a colour-index-1 draw, or
     * recoloredImage is still null.
     */
    public static void buildRecoloredImages() {
        int pixelData[];
        ImageCache.setImage(characterSprites
                [themeOffsets[ImageCache.themeIndex]][9], null);
        recoloredImage = ImageCache.getImage(characterSprites
                [themeOffsets[ImageCache.themeIndex]][9]);
        pixelData = new int[recoloredImage.getWidth() *
                            recoloredImage.getHeight()];
        recoloredImage.getRGB(pixelData, 0, recoloredImage.getWidth(),
                              0, 0, recoloredImage.getWidth(),
                              recoloredImage.getHeight());
        for (int i = 0; i < pixelData.length; ++i) {
            // The match ignores the alpha byte, and each replacement is fully opaque.
            switch (pixelData[i] & 0xffffff) {
                case 0x00ff00:
                    pixelData[i] = 0xff27222e;
                    break;
                case 0xff0000:
                    pixelData[i] = 0xff201b25;
                    break;
                default:
                    break;
            }
        }
        recoloredImage = Image.createRGBImage(pixelData,
                recoloredImage.getWidth(),
                recoloredImage.getHeight(), true);

        Image tempImage = ImageCache.getImage(characterSprites
                [themeOffsets[ImageCache.themeIndex]][9]);
        pixelData = new int[tempImage.getWidth() * tempImage.getHeight()];
        tempImage.getRGB(pixelData, 0, tempImage.getWidth(), 0, 0, tempImage.getWidth(), tempImage.getHeight());
        for (int i = 0; i < pixelData.length; ++i) {
            // Only fully opaque pixels are recoloured in this pass.
            if ((pixelData[i] & 0xff000000) == 0xff000000) {
                switch (pixelData[i] & 0xffffff) {
                    case 0x00ff00:
                        pixelData[i] = 0xfff7f3ee;
                        break;
                    case 0xff0000:
                        pixelData[i] = 0xfffcfbf9;
                        break;
                    default:
                        break;
                }
            }
        }
        tempImage = Image.createRGBImage(pixelData, tempImage.getWidth(),
                tempImage.getHeight(), true);

        ImageCache.setImage(characterSprites
                [themeOffsets[ImageCache.themeIndex]][9], tempImage);
    }

    /**
     * Chooses which group of four characterSprites rows is used: ImageCache.themeIndex 0 and 1 use rows 0 to
     * 3, 2 and 3 use rows 4 to 7. All four rows in a group share the image id in column 9, so
     * recolouring one sheet covers the whole group.
     */
    private static int[] themeOffsets = { 0, 0, 4, 4};

    public static void drawCharacterPortrait(
            Graphics g, int colorIndex, boolean panAnim) {
        drawCharacterSelect(g, ImageCache.getImage(36),
                colorIndex, panAnim);
    }

    /**
     * Rows are {srcX, srcY, w, h, anchor, offsetX, offsetY, baseX, baseY, image id}; the sprite is
     * drawn at base plus offset plus its current drift.
     */
    private static int[][] characterSprites = {
        {   0,      88,     186,    154,    40,     7,      6,      240,
            296,    110 },
        {   59,     242,    113,    45,     40,     -50,    5,      240,
            296,    110 },
        {   106,    0,      80,     88,     40,     -1,     -94,    240,
            296,    110 },
        {   4,      0,      80,     88,     20,     -7,     14,     0,
            0,      110 },
        {   164,    0,      173,    178,    40,     0,      0,      240,
            296,    111 },
        {   96,     70,     68,     108,    24,     0,      0,      240,
            30,     111 },
        {   0,      83,     96,     95,     36,     0,      0,      0,
            296,    111 },
        {   0,      0,      104,    56,     20,     0,      0,      0,
            45,     111 },
    };
    private static int frameCounter = 0;
    private static int[] offsetX = { 0, 0, 0, 0, 0 },
                         offsetY = { 1, 1, 1, 1, 1 };
    private static int[] velocityX = { 1, -1, 1, -1, 1 },
                         velocityY = { -1, 1, -1, 1, -1 };
    private static int[] backgroundColors = { 0xf2eae2, 0x2b2532 };
    private static Image recoloredImage = null;

    /**
     * Fills the area between the bands with the colour for colorIndex, draws the four sprites of
     * the current group, and then draws the top and bottom bands from bgImg over them, so sprites
     * that drift under a band are covered. The three band pieces are 111 + 14 + 115 = 240 wide.
     */
    public static void drawCharacterSelect(
                Graphics g, Image bgImg, int colorIndex, boolean animate) {
        int i;

        ++frameCounter;
        g.setColor(backgroundColors[colorIndex]);
        g.fillRect(0, 50, 240, 246);
        for (i = 0; i < 4; ++i) {
            if (animate) {
                // Sprite i moves only on calls where frameCounter mod 3 equals i mod 3, so each
                // sprite steps once every three calls, and sprites 0 and 3 move on the same calls.
                if (frameCounter % 3 == (i % 3)) {
                    offsetX[i] += velocityX[i];
                    offsetY[i] += velocityY[i];
                }
                // Drift stays within -7..7 on x and -6..6 on y: a step to 8 turns the velocity
                // around and steps back to 7 on the same call.
                if (offsetX[i] > 8 - 1 || offsetX[i] < -8 + 1) {
                    velocityX[i] = -velocityX[i];
                    offsetX[i] += velocityX[i];
                }
                if (offsetY[i] > 7 - 1 || offsetY[i] < -7 + 1) {
                    velocityY[i] = -velocityY[i];
                    offsetY[i] += velocityY[i];
                }
            }

            drawImageRegion(
                    g, colorIndex == 0 ?
                    ImageCache.getImage(characterSprites[i +
                    themeOffsets[ImageCache.themeIndex]][9]) : recoloredImage,
                    characterSprites[i +
                    themeOffsets[ImageCache.themeIndex]][0],
                    characterSprites[i +
                    themeOffsets[ImageCache.themeIndex]][1],
                    characterSprites[i +
                    themeOffsets[ImageCache.themeIndex]][2],
                    characterSprites[i +
                    themeOffsets[ImageCache.themeIndex]][3], 0,
                    characterSprites[i +
                    themeOffsets[ImageCache.themeIndex]][5] +
                    characterSprites[i +
                    themeOffsets[ImageCache.themeIndex]][7] +
                    offsetX[i],
                    characterSprites[i +
                    themeOffsets[ImageCache.themeIndex]][6] +
                    characterSprites[i +
                    themeOffsets[ImageCache.themeIndex]][8] +
                    offsetY[i],
                    characterSprites[i +
                    themeOffsets[ImageCache.themeIndex]][4]);
        }
        tileImageX(g, bgImg, 112, 0, 14, 50, 111, 0, 14, 20);
        drawImageRegion(g, bgImg, 0, 0, 111, 50, 0, 0, 0, 20);
        drawImageRegion(g, bgImg, 127, 0, 115, 50, 0, 125, 0, 20);

        // The bottom band pieces use bottom anchors (36 and 40) at y 320, with the right piece
        // anchored at x 240.
        tileImageX(g, bgImg, 112, 51, 14, 24, 111, 320, 14, 36);
        drawImageRegion(g, bgImg, 0, 51, 111, 24, 0, 0, 320, 36);
        drawImageRegion(g, bgImg, 127, 51, 115, 24, 0, 240, 320, 40);
    }

    /**
     * Source pieces {srcX, w, h} in image 2, with srcY always 0.
     */
    private static int[][] medalFrames = {
        { 0,    17, 14 },
        { 17,   13, 13 },
        { 30,   18, 12 },
        { 48,   18, 19 },
        { 66,   11, 13 },
        { 77,   11, 13 },
    };

    /**
     * -1 skips a side; otherwise each medal is centred 22 pixels in from its screen edge and 12
     * pixels above the bottom.
     */
    public static void drawMedals(Graphics g, byte medalA, byte medalB) {
        if (medalA != -1) {
            drawImageRegion(g, ImageCache.getImage(2), medalFrames[medalA][0],
                            0, medalFrames[medalA][1], medalFrames[medalA][2],
                            0, 5 + 17, 320 - 12, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (medalB != -1) {
            drawImageRegion(g, ImageCache.getImage(2), medalFrames[medalB][0],
                            0, medalFrames[medalB][1], medalFrames[medalB][2],
                            0, 240 - 5 - 17, 320 - 12, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public static void drawCorners(Graphics g) {
        drawImageRegion(g, ImageCache.getImage(36), 0, 51, 43, 24, 0, 0, 320, 36);
        drawImageRegion(g, ImageCache.getImage(36), 200, 51, 42, 24, 0, 239, 320, 40);
    }

    /**
     * Restarts the result-screen circle animation and clears the scroll and top marker.
     */
    public static void resetState() {
        Renderer.circleSize = 0;
        Renderer.pendingCount = 0;
    }

    /**
     * Each call grows the circle by 50 after drawing it, so the first call draws a circle of size
     * 0 and the full 200 appears from the fifth call on. Its bottom-right corner stays fixed at
     * (135, 225) as it grows. The text and image appear only at full size.
     */
    public static void drawResultScreen(Graphics g, int x) {
        g.setColor(0xE6, 0xD1, 0xAA);
        fillRect(g, 10, 76, 219, 104);
        setClipRect(g, 10, 76, 219, 104);
        g.setColor(0xF9, 0xEE, 0xEF);
        g.fillArc(135 - circleSize, 225 - circleSize, circleSize, circleSize, 0, 360);
        if (circleSize < 200) {
            circleSize += 50;
        }
        selectFontVariant(0, 0, -2);
        if (circleSize == 200) {
            drawImageAt(ImageCache.getImage(29), 126, 164, 36, g);
            // drawTextBox resets the clip to the whole screen, so once the circle is full
            // the markers below are no longer limited to the panel.
            confirmVisible = !drawTextBox(g, x, 14, 75, 110, 100, pendingCount, 20);
        }

        if (pendingCount > 0) {
            drawImageRegion(g, ImageCache.getImage(7), markerRects[0][0], markerRects[0][1],
                            markerRects[0][2], markerRects[0][3], 0, 15, 65, 20);
        }
        if (confirmVisible) {
            drawImageRegion(g, ImageCache.getImage(7), markerRects[1][0], markerRects[1][1],
                            markerRects[1][2], markerRects[1][3], 0, 15, 180, 20);
        }
        // The clip is set before drawAnimatedFrame, and passing 1 as its keepClip keeps it from
        // replacing this clip with its own.
        setClipRect(g, 140, 77, 90, 103);
        
        drawAnimatedFrame(g, 0, 1, 0, false, true, false, false, -20, 10, phase);
        resetClip(g);
        g.setColor(0x2b2532);
        g.drawRect(9, 75, 220, 105);
        drawImageRegion(g, ImageCache.getImage(30), 0, 0, 4, 5, 0, 9, 75, 20);
        drawImageRegion(g, ImageCache.getImage(30), 4, 0, 4, 5, 0, 225, 75, 20);
        drawImageRegion(g, ImageCache.getImage(30), 4, 6, 4, 5, 0, 225, 175, 20);
        drawImageRegion(g, ImageCache.getImage(30), 0, 6, 4, 5, 0, 9, 175, 20);
        resetClip(g);
    }

    /**
     * Slots 4, 6, 8 and 9 get ImageCache.themeIndex - 1 as their second argument, every other slot -1; the
     * third argument is always the slot's default from sectionTypes.
     */
    public static void startSlot(int n) {
        switch (n) {
            case 4:
            case 6:
            case 8:
            case 9:
                GameCanvas.selectFont(n, ImageCache.themeIndex - 1, GameCanvas.sectionTypes[n]);
                break;
            default:
                GameCanvas.selectFont(n, -1, GameCanvas.sectionTypes[n]);
                break;
        }
    }

    /**
     * Like startSlot, but s may be passed as a value, with -2 standing for the slot's default.
     */
    public static void setSlotState(int n, int s) {
        if (s == -2)
            s = GameCanvas.sectionTypes[n];
        switch (n) {
            case 4:
            case 6:
            case 8:
            case 9:
                GameCanvas.selectFont(n, ImageCache.themeIndex - 1, s);
                break;
            default:
                GameCanvas.selectFont(n, -1, s);
                break;
        }
    }

    /**
     * Like setSlotState, but slots other than 4, 6, 8 and 9 take the caller's lang instead of -1.
     */
    public static void selectFontVariant(int fontId, int variant, int spacing) {
        if (spacing == -2)
            spacing = GameCanvas.sectionTypes[fontId];
        switch (fontId) {
            case 4:
            case 6:
            case 8:
            case 9:
                GameCanvas.selectFont(fontId, ImageCache.themeIndex - 1, spacing);
                break;
            default:
                GameCanvas.selectFont(fontId, variant, spacing);
                break;
        }
    }

    private static final byte[][] starFrames = {
            {  0,    6 },
            {  6,    8 },
            {  14,   8 },
            {  22,   9 },
            {  31,   9 },
            {  40,   8 },
            {  48,   8 },
            {  56,   8 },
            {  64,   9 }
    };
    /**
     * Square source rectangles {x, y, w, h} in image 108, growing from 83 to 133 wide, for
     * drawIntro.
     */
    private static int[][] introFrames =  {
            {0,   25, 83,  83},
            {84,  20, 93,  93},
            {178, 10, 113, 113},
            {292, 0,  133, 133}
        };
    /**
     * Size frames {srcX, w, h} in image 109, with srcY 0; a particle whose frame index reaches 3
     * is no longer drawn.
     */
    private static final byte[][] ringFrameSizes = {
            { 0, 15, 15 },
            { 0, 15, 15 },
            { 15, 7, 7 }
    };
    /**
     * Rows {srcX, srcY, w, h, yOffset} in image 106, each shown for two drawEffects calls; row 1
     * is also drawn at step 1 of drawLevelSummary.
     */
    private static final short[][] effectFrames = {
            { 0, 40,15,15,0 },
            { 15, 22,48,50,1 },
            { 63,28,39,47,6 },
            {102,13,65,69,0 },
            { 167,0,93,92,0 }
            };
    /**
     * Rows {srcX, srcY, w, h, yOffset} in image 107, each shown for two drawPopup calls.
     */
    private static final short[][] popupFrames = new short[][] {
            { 0,    43,     15,     15,     14 },
            { 15,   22,     53,     47,     9 },
            { 68,   15,     51,     46,     1 },
            { 119,  11,     56,     49,     -2 },
            { 175,  0,      64,     74,     0 },
        };

    /**
     * Groups of entries {dx, dy, base ring frame} for drawLevelSummary, one group per step, placed
     * around (210, 30); an empty group draws nothing in its step.
     */
    private static final byte[][][] digitLayout = {
            new byte[][] { //0
                    {0,0,1}
                },
            new byte[][] { // 1

                },
            new byte[][] { // 2
                    {-17,-11,1},
                    {-22,13,1},
                    {23,-8,1},
                    {26,8,1}
                },
            new byte[][] { // 3
                    {1,-1,2},
                },
            new byte[][] { // 4
                },
            new byte[][] { // 5
                    {-29,-9,0},
                    {-20,7,2},
                    {1,9,1},
                },
            new byte[][] { // 6
                    {-14,-4,0},
                    {26,-10,0}
                },
            new byte[][] { // 7
                    {9,-7,0},
                    {-20,7,0}
                },
            new byte[][] { // 8
                    {30,7,0}
                }
        };
}
