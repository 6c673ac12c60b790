/*
 * Shows the recorded per-day marks as a line chart, in two views: a day view with one day per
 * column across a Monday-to-Sunday week, and a week view with one weekly average per column.
 * Decoration images slide in and sprite lists fill in as counters rise. The constructor reads the
 * public static marks array, finds the newest recorded day and uses java.util.Calendar to lay out
 * both views around today's weekday and week number. It also averages marks into levels per week
 * and picks a starting state. The owner then calls update each tick, paint to draw the current
 * state and onKey for input, all steered by the static state field. releaseResources frees what
 * the constructor loaded.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

/**
 * Day-view fields index into marks and week-view fields index into levels. In both views the value
 * drawn in column c (0..6) is at index visibleBegin + c - visibleStart in the day view, or
 * scrollOffset + c - scrollStart in the week view.
 */
public final class GameScreen {
    /**
     * Every layout formula derives from these two sizes. The chart area is screenHeight - 24 = 296
     * pixels tall, and the seven columns are screenWidth / 7 = 34 pixels apart, with centres
     * starting at x = 15.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    /**
     * Milliseconds that state 4 keeps the title box up. update subtracts each tick's elapsed time
     * and switches to state 2 once the value goes negative.
     */
    private long delayTimer = 3000L;
    /**
     * Percent of the newest segment still undrawn in state 5, and the countdown for state 6. It
     * drops by 5 per tick from 100, so it reaches exactly 0 after 20 ticks, which the == 0 tests
     * depend on.
     */
    private int stepCounter = 100;
    /**
     * When false, the constructor opens a chart view (state 1 or 2) directly; when true it opens
     * one of the animated states 4, 5 or 6.
     */
    private boolean timedMode;
    /**
     * Non-leap lengths; weekOfYear adds the leap day itself.
     */
    private static int[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * Week number in the day-view footer. It starts at the current week and moves by one, wrapping
     * within 1..52, each time moveBack or moveForward turns to another week.
     */
    private int weekNumber;
    /**
     * Base for the week-view labels: column i shows weekOffset + i + 1, wrapped into 1..52.
     * Starting at weekOfYear() - 7 puts the current week under column 6, and turning a page shifts
     * the base by 7.
     */
    private int weekOffset;
    /**
     * One average per Monday-started week from day 0 to dayIndex, built by computeLevels. The
     * array stays empty when marks[0] is -1.
     */
    private byte[] levels;
    /**
     * Column (0..6) of the selected week in the week view.
     */
    private int focusIndex;
    /**
     * Index in levels of the selected week.
     */
    private int levelPos;
    /**
     * First column the week view uses. It is above 0 only when fewer than seven weeks fill the
     * page.
     */
    private int scrollStart;
    private int scrollEnd;
    /**
     * levels index drawn in column scrollStart.
     */
    private int scrollOffset;
    /**
     * levels index drawn in column scrollEnd. scrollForward turns the page when levelPos reaches
     * it.
     */
    private int windowEnd;
    /**
     * Selected day (index into marks) in the day view. Navigation skips days whose mark is 0.
     */
    private int dayIndex;
    /**
     * Column of the selected day. drawBars puts the large marker and marks[dayIndex] in this
     * column.
     */
    private int startWeekday;
    /**
     * Last column of the visible week. It is 6 except on the newest week, where it is today's
     * column.
     */
    private int endWeekday;
    /**
     * Column holding the first visible day. It is above 0 only when day 0 falls part-way through
     * its week.
     */
    private int visibleStart;
    /**
     * marks index drawn in column visibleStart.
     */
    private int visibleBegin;
    /**
     * marks index of the last visible day, which is drawn in column endWeekday. moveForward turns
     * the week when dayIndex reaches it.
     */
    private int cursor;
    /**
     * Newest recorded day as found by firstEmptySlot. It is not changed after construction and
     * bounds forward navigation.
     */
    private int todayIndex;
    /**
     * Percent of each decoration image slid into view. update raises it by one per tick up to
     * animTarget.
     */
    private int animProgress;
    /**
     * Slide-in target, computed once from todayIndex through interpolate.
     */
    private int animTarget;
    /**
     * Percent of each sprite list drawn. It grows only after animProgress has reached animTarget,
     * and stops at targetCount.
     */
    private int shownCount;
    private int targetCount;
    /**
     * True when every mark is 0. Keys then stop moving the selection, and states 0-2 skip the
     * chart lines and arrows.
     */
    private boolean finished;
    /**
     * One value per day, indexed from 0. initMarks makes 90 slots, all -1, where -1 means nothing
     * is recorded in that slot. Values are plotted on a 0..10 scale, with 10 at the top row.
     */
    public static int[] marks = new int[0];
    /**
     * Text ids for the seven day-view column labels, column 0 first.
     */
    private final int[] weekdayLabels = {294, 295, 296, 297, 298, 299, 300};
    /**
     * Pairs of {Calendar DAY_OF_WEEK, column}. MONDAY (2) maps to column 0 and SUNDAY (1) maps to
     * column 6.
     */
    private final int[][] weekdayCodes = {{2, 0}, {3, 1}, {4, 2}, {5, 3}, {6, 4}, {7, 5}, {1, 6}};
    /**
     * Slide-in percentages for todayIndex 0..29. interpolate spreads the range 0..30 over the gaps
     * between these entries.
     */
    private static int[] lowThresholds = {
         0, 46, 53, 57, 61, 64, 66, 68,
        70, 72, 73, 75, 76, 77, 78, 80
    };
    /**
     * Slide-in percentages for todayIndex 30 and above, spread over 30..100.
     */
    private static int[] highThresholds = {80, 84, 88, 92, 95, 97, 100, 100};
    /**
     * Incremented once per paint of a chart view. The arrows are shown while frameCounter % 30 is
     * below 15, so they blink with a period of 30 paints.
     */
    private int frameCounter;
    /**
     * Source rectangles {x, y, width, height} in image 59, in this order: four corners, the top
     * edge, the bottom edge and the side edge that drawCorners tiles.
     */
    private final int[][] panelRects = {
        {0, 0, 13, 13}, {16, 0, 14, 13}, {0, 18, 13, 28}, {17, 18, 13, 28},
        {31, 0, 13, 5}, {31, 25, 13, 21}, {46, 0, 5, 46}
    };
    /**
     * Title end caps in image 45. Index 1 is used in state 2 and index 0 otherwise.
     */
    private final int[][] titleRects = {{0, 0, 10, 10}, {10, 0, 10, 10}};
    /**
     * Left cap, tiled middle and right cap in image 61 for the frame behind the footer.
     */
    private final int[][] scoreRects = {{0, 0, 8, 18}, {9, 0, 39, 18}, {49, 0, 8, 18}};
    /**
     * Left and right arrow frames in image 60.
     */
    private final int[][] markerRects = {{0, 0, 15, 21}, {15, 0, 15, 21}};
    /**
     * Point markers in image 57: index 0 for an ordinary point, index 1 for the selected one.
     */
    private final int[][] cellRects = {{1, 11, 17, 18}, {22, 1, 31, 32}};
    private final int[][] headerRects = {{0, 0, 15, 14}, {16, 0, 10, 14}, {27, 0, 15, 14}};
    /**
     * Frames in image 52. The third number of each item in itemsD and itemsE picks one of them.
     */
    private final int[][] chipRects = {{0, 0, 7, 13}, {10, 0, 10, 13}, {22, 0, 13, 13}};
    /**
     * Frames in image 53, picked by the third number of each itemsC entry.
     */
    private final int[][] pinRects = {{0, 0, 6, 14}, {8, 0, 10, 14}, {19, 0, 14, 14}};
    /**
     * Frames in image 54, picked by the third number of each itemsA and itemsB entry.
     */
    private final int[][] iconRects = {{0, 0, 8, 19}, {9, 0, 11, 19}, {21, 0, 14, 19}, {36, 0, 20, 19}};
    /**
     * Sprite items {x, y, frame}. drawSprites places them relative to image 46 as it slides,
     * drawing the first items of the list first.
     */
    private int[][] itemsA = {{30,32,0},{14,55,0},{74,65,1},{36,68,2},{65,78,1},{76,81,0},{17,86,2},{62,94,0},{35,95,0},{133,101,1},{15,107,2},{64,110,1},{50,117,0},{8,139,1},{45,138,2},{60,139,1},{75,144,1},{128,144,2},{17,157,2},{60,165,2},{119,166,0},{82,183,0},{63,184,2},{52,201,1},{27,194,1},{19,218,0},{40,222,0},{63,223,0},{77,204,2},{77,204,3},{137,219,2},{30,240,1}};
    /**
     * Items placed relative to image 47.
     */
    private int[][] itemsB = {{50,7,2},{82,8,0},{68,15,2},{148,29,1},{118,33,1},{108,48,1},{96,45,0},{82,38,1},{64,38,2},{51,41,2},{27,46,0},{5,80,0},{51,84,3},{101,64,1},{144,58,2},{91,88,3},{97,98,0},{75,98,2},{60,118,1},{9,103,1}};
    /**
     * Items placed relative to image 48.
     */
    private int[][] itemsC = {{28,1,0},{49,9,2},{35,25,1},{23,29,1},{14,33,0},{2,33,0},{8,56,2},{62,36,1}};
    /**
     * Items placed relative to image 49.
     */
    private int[][] itemsD = {{10,3,0},{105,2,1},{2,21,0},{45,22,2},{32,33,1},{55,42,1},{85,42,2},{8,47,1},{27,44,2},{33,41,0},{85,57,0},{2,63,1},{3,80,1},{95,66,1},{83,79,2},{102,87,2},{58,95,1},{44,105,1},{58,109,0},{71,111,1},{86,111,2}};
    /**
     * Items placed relative to image 50. These are revealed from the end of the list backwards.
     */
    private int[][] itemsE = {{29,10,1},{58,15,0},{75,26,1},{19,32,2},{2,28,0},{40,62,1},{50,71,0},{74,75,2},{81,73,2}};
    /**
     * Current mode, shared by update, paint and onKey: 1 is the week view and 2 the day view. 3
     * leaves through Game.setStage(26) on the next update. 4 holds the title box until delayTimer
     * runs out, 5 animates the newest day segment and 6 waits 20 ticks before the week view. 7
     * hands work to Game. 0 paints like the week view but ignores update and keys.
     */
    private static int state;
    /**
     * State that key 8192 restores when pressed in state 7.
     */
    private int returnState;

    /**
     * Integer square root of |value| by Newton's method, starting from |value| / 2. It stops once
     * the step count reaches the current estimate. For the sizes used here this settles on the
     * root: 810000 gives 900 and 90000 gives 300. Inputs 0 and 1 return 0 because the loop never
     * runs.
     */
    private static int isqrt(int value) {
        int i;
        int y = (i = Math.abs(value)) / 2;
        int j = 0;
        for (; j < y;) {
            y = (i / y + y) / 2;
            j++;
        }
        return y;
    }

    /**
     * Piecewise-linear lookup. It maps value from low..high onto the table's length - 1 equal
     * segments and blends the two ends of its segment by integer weights. Example: value 11 with
     * lowThresholds over 0..30 gives k = 15, l = 165 / 30 = 5 and weights 15 and 15, so the result
     * is (15*64 + 15*66) / 30 = 65.
     */
    private static int interpolate(int value, int[] table, int low, int high) {
        int i = value - low;
        int j = high - low;
        int k = table.length - 1;
        int l;
        if ((l = i * k / j) < 0) {
            return table[0];
        }
        int next = l + 1;
        // Once l reaches the last segment, the second-to-last entry is returned as is. todayIndex
        // 29 gives l = 14 and returns lowThresholds[14], which is 78.
        if (next >= k) {
            return table[k - 1];
        }
        // upperWeight is the remainder of i * k divided by j, the distance into the segment. The
        // two weights always add up to j.
        int upperWeight = k * i - j * l;
        int lowerWeight = j - upperWeight;
        return (lowerWeight * table[l] + upperWeight * table[next]) / (lowerWeight + upperWeight);
    }

    /**
     * Counts the Monday-started weeks that days 0..dayIndex touch. It walks back from dayIndex
     * with startWeekday as the column and adds one at each wrap past Monday. Example: dayIndex 10
     * on a Wednesday (column 2) wraps after 3 steps and again after 7 more, giving 3 weeks ({0},
     * {1..7}, {8..10}). The result sizes levels and is at least 1.
     */
    private int monthsSpanned() {
        int i = 1;
        int j = startWeekday;
        int k = dayIndex;
        while (k != 0) {
            k--;
            if (--j == -1) {
                j = 6;
                i++;
            }
        }
        return i;
    }

    /**
     * Clips to the chart area above the bottom 24-pixel strip and paints that area white.
     */
    private static void drawBackground(Graphics graphics) {
        Renderer.setClipRect(graphics, 0, 0, screenWidth, screenHeight - 24);
        graphics.setColor(255, 255, 255);
        Renderer.fillRect(graphics, 0, 0, screenWidth, screenHeight - 24);
    }

    /**
     * Builds the day of the year from Calendar MONTH (field 2, zero-based), YEAR (1) and
     * DAY_OF_MONTH (5), then returns dayOfYear / 7 + 1. Example: 1 March of a non-leap year is 59
     * + 1 = 60, giving 60 / 7 + 1 = 9.
     */
    private static int weekOfYear() {
        Calendar calendar = Calendar.getInstance();
        int j = calendar.get(2);
        int k = 0;
        for (int l = 0; l < j; l++) {
            k += daysInMonth[l];
        }
        int year = calendar.get(1);
        // Gregorian rule. The extra day is added only for months after February.
        int leap = ((year % 400 == 0) || ((year % 4 == 0) && (year % 100 != 0)) ? 1 : 0);
        if (leap != 0 && j > 1) {
            k++;
        }
        int dayOfYear = k + calendar.get(5);
        return dayOfYear / 7 + 1;
    }

    /**
     * Index of the last recorded day: the slot just before the first -1. It returns 0 when slot 0
     * is already -1, and 89 when no slot is -1.
     */
    private static int firstEmptySlot() {
        for (int i = 0; i < marks.length; i++) {
            if (marks[i] == -1) {
                if (i == 0) {
                    return i;
                }
                return i - 1;
            }
        }
        return 89;
    }

    /**
     * Today's column 0..6 through weekdayCodes. It returns -1 only if Calendar gives a value
     * outside 1..7.
     */
    private int dayOfWeekIndex() {
        int i = Calendar.getInstance().get(7);
        for (int j = 0; j < 7; j++) {
            if (i == weekdayCodes[j][0]) {
                return weekdayCodes[j][1];
            }
        }
        return -1;
    }

    /**
     * Loads the images and fonts that releaseResources frees, then places both views around the
     * newest recorded day, which is given today's weekday as its column.
     */
    public GameScreen(boolean timedMode) {
        animTarget = 0;
        shownCount = 0;
        targetCount = 0;
        finished = false;
        frameCounter = 0;
        levels = new byte[0];
        ImageCache.ensureImage(46);
        ImageCache.ensureImage(48);
        ImageCache.ensureImage(49);
        ImageCache.ensureImage(51);
        ImageCache.ensureImage(52);
        ImageCache.ensureImage(53);
        ImageCache.ensureImage(56);
        ImageCache.ensureImage(47);
        ImageCache.ensureImage(50);
        ImageCache.ensureImage(54);
        ImageCache.ensureImage(55);
        ImageCache.ensureImage(58);
        ImageCache.ensureImage(57);
        ImageCache.ensureImage(59);
        ImageCache.ensureImage(60);
        ImageCache.ensureImage(61);
        ImageCache.ensureImage(97);
        ImageCache.ensureImage(45);
        ImageCache.ensureImage(62);
        GameCanvas.resetFonts();
        GameCanvas.loadFont(5, -1);
        GameCanvas.loadFont(1, 0);
        GameCanvas.loadFont(1, -1);
        this.timedMode = timedMode;
        GameScreen self = this;
        GameScreen selfB = this;
        // The newest recorded day starts as the selection, as the last visible day and as the
        // forward limit.
        int firstSlot = firstEmptySlot();
        selfB.dayIndex = firstSlot;
        this.todayIndex = firstSlot;
        cursor = firstSlot;
        selfB.startWeekday = selfB.dayOfWeekIndex();
        // With more than six days before it, the week is full from column 0. Otherwise day 0 goes
        // in column startWeekday - dayIndex: dayIndex 3 on a Saturday (column 5) puts day 0 in
        // column 2.
        if (selfB.dayIndex > 6) {
            selfB.visibleStart = 0;
        } else {
            selfB.visibleStart = selfB.startWeekday - selfB.dayIndex;
            if (selfB.visibleStart < 0) {
                selfB.visibleStart = 0;
            }
        }
        // Reads the same calendar day as startWeekday, so the visible week ends in today's column.
        selfB.endWeekday = selfB.dayOfWeekIndex();
        // visibleBegin is the Monday of the current week (dayIndex - column), or 0 when that would
        // be negative.
        if (selfB.dayIndex >= 6) {
            selfB.visibleBegin = selfB.dayIndex - selfB.endWeekday;
        } else {
            selfB.visibleBegin = selfB.dayIndex - selfB.startWeekday;
            if (selfB.visibleBegin < 0) {
                selfB.visibleBegin = 0;
            }
        }
        selfB.weekNumber = weekOfYear();
        GameScreen selfC = self;
        // levels is sized only when slot 0 holds a recorded day. Otherwise it stays empty, and
        // scrollBack and scrollForward return at once.
        if (marks[0] != -1) {
            selfC.levels = new byte[selfC.monthsSpanned()];
        }
        selfC.computeLevels();
        // The week view opens on the newest week in column 6. With fewer than seven weeks the page
        // is right-aligned: 3 weeks take columns 4..6 with scrollOffset 0.
        selfC.focusIndex = 6;
        selfC.windowEnd = selfC.levelPos = selfC.levels.length - 1;
        selfC.scrollEnd = 6;
        selfC.scrollStart = selfC.scrollEnd - selfC.levelPos;
        if (selfC.scrollStart < 0) {
            selfC.scrollStart = 0;
        }
        selfC.scrollOffset = selfC.windowEnd - selfC.focusIndex;
        if (selfC.scrollOffset < 0) {
            selfC.scrollOffset = 0;
        }
        selfC.weekOffset = weekOfYear() - 7;
        self.finished = allMarksZero();
        // Moves the starting selection off a zero mark to the nearest earlier non-zero day. The
        // finished check keeps this from running when every mark is 0.
        if (!self.finished && marks[self.dayIndex] == 0) {
            self.moveBack();
        }
        // Same for the newest week. levels is checked for length first because levels[levelPos]
        // would not exist in an empty array.
        if (!self.finished && self.levels.length != 0 && self.levels[self.levelPos] == 0) {
            self.scrollBack();
        }
        // Non-timed mode opens a chart directly. Timed mode opens state 4 when the newest day is
        // day 0, state 5 when countActiveDays exceeds 1, and state 6 otherwise.
        if (!self.timedMode) {
            if (self.monthsSpanned() == 0) {
                state = 2;
            } else {
                state = 1;
            }
        } else if (self.todayIndex == 0) {
            state = 4;
        } else if (self.countActiveDays() > 1) {
            state = 5;
        } else {
            state = 6;
        }
        int today;
        // todayIndex 10 gives lowThresholds[5] = 64, and todayIndex 50 gives highThresholds[2] =
        // 88.
        self.animTarget = (today = self.todayIndex) < 30 ? interpolate(today, lowThresholds, 0, 30) : interpolate(today, highThresholds, 30, 100);
        self.animProgress = 0;
        // Scales with the square root of the sum of marks before today, reaching 100 at a sum of
        // 810 (isqrt(810000) = 900). A sum of 90 gives 300 * 100 / 900 = 33.
        self.targetCount = isqrt(self.totalMarks()) * 100 / isqrt(810000);
        self.shownCount = 0;
    }

    /**
     * -1 counts as non-zero here, and an empty array gives true.
     */
    public static boolean allMarksZero() {
        for (int j = 0; j < marks.length; j++) {
            if (marks[j] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the array with an empty one.
     */
    public static void clearMarks() {
        marks = new int[0];
    }

    /**
     * Allocates 90 day slots and marks each as empty with -1.
     */
    public static void initMarks() {
        marks = new int[90];
        for (int j = 0; j < marks.length; j++) {
            marks[j] = -1;
        }
    }

    // Averages the non-zero marks of each week, filling levels from the newest week backwards.
    private void computeLevels() {
        // i counts the non-zero marks and j sums them, both as bytes. The average truncates: marks
        // 7 and 8 give 15 / 2 = 7. A week with no non-zero mark gets level 0, which navigation
        // skips.
        byte i = 0;
        byte j = 0;
        int k = startWeekday;
        int l = dayIndex;
        for (int slot = levels.length - 1; slot != -1;) {
            j += marks[l];
            if (marks[l] != 0) {
                i++;
            }
            k--;
            l--;
            // A slot closes when the column wraps past Monday or once day 0 has been added, so the
            // oldest partial week still gets its own slot. The closings match the count
            // monthsSpanned returns.
            if (k == -1 || l < 0) {
                if (i != 0) {
                    levels[slot] = (byte)(j / i);
                } else {
                    levels[slot] = 0;
                }
                j = i = 0;
                k = 6;
                slot--;
            }
        }
    }

    /**
     * Moves the week selection one week older. Inside the page it only steps the column back. From
     * the first column it turns to the previous page: weekOffset drops by 7 (adding 52 below 1),
     * and the page ends on the new levelPos in column 6. With fewer than seven weeks left
     * (levelPos / 7 == 0) the page is right-aligned with scrollStart = 6 - levelPos. Zero weeks
     * are skipped by recursion, turning forward at week 0.
     */
    private void scrollBack() {
        if (levels.length == 0) {
            return;
        }
        if (levelPos == scrollOffset) {
            if (levelPos != 0) {
                weekOffset = weekOffset - 7;
                if (weekOffset < 1) {
                    weekOffset = 52 + weekOffset;
                }
                if (levelPos / 7 == 0) {
                    scrollOffset = 0;
                    scrollEnd = 6;
                    levelPos--;
                    windowEnd = levelPos;
                    scrollStart = scrollEnd - levelPos;
                    focusIndex = 6;
                } else {
                    scrollStart = 0;
                    // scrollOffset ends 6 below the new levelPos, so the new page spans exactly
                    // seven weeks.
                    scrollOffset -= 7;
                    levelPos--;
                    windowEnd = levelPos;
                    focusIndex = 6;
                    if (scrollEnd != 6) {
                        scrollEnd = 6;
                    }
                }
            }
        } else {
            levelPos--;
            focusIndex--;
        }
        if (levels[levelPos] == 0) {
            if (levelPos == 0) {
                scrollForward();
            } else {
                scrollBack();
            }
        }
    }

    /**
     * Mirror of scrollBack. From the last column it opens a page that starts with the next week in
     * column 0. The page is seven weeks wide if at least seven weeks remain; otherwise it ends at
     * the last level, with scrollEnd = levels.length - 1 - scrollOffset. Zero weeks are skipped,
     * and reaching the newest week on a zero turns back.
     */
    private void scrollForward() {
        if (levels.length == 0) {
            return;
        }
        if (levelPos == windowEnd) {
            if (levelPos != levels.length - 1) {
                weekOffset = weekOffset + 7;
                // Wraps into 1..52: 55 becomes 3.
                if (weekOffset > 52) {
                    weekOffset = 0 + (weekOffset - 52);
                }
                if (levels.length - 1 - levelPos >= 7) {
                    scrollStart = 0;
                    scrollEnd = 6;
                    levelPos++;
                    scrollOffset = levelPos;
                    windowEnd = scrollOffset + 6;
                    focusIndex = 0;
                } else {
                    levelPos++;
                    scrollStart = 0;
                    scrollOffset = levelPos;
                    windowEnd = levels.length - 1;
                    scrollEnd = levels.length - 1 - scrollOffset;
                    focusIndex = 0;
                }
            }
        } else {
            levelPos++;
            focusIndex++;
        }
        if (levels[levelPos] == 0) {
            if (levelPos == levels.length - 1) {
                scrollBack();
            } else {
                scrollForward();
            }
        }
    }

    /**
     * Advances the current state's counters once per tick. Only states 4 and 7 use elapsed.
     */
    public final void update(long elapsed) {
        switch (state) {
        case 0:
            return;

        case 1:
        case 2:
            // Each call advances one counter by one step. The slide-in completes first, and only
            // then does shownCount start to grow.
            if (animProgress < animTarget) {
                animProgress++;
                return;
            }
            if (shownCount < targetCount) {
                shownCount++;
                return;
            }
            break;

        case 3:
            Game.setStage(26);
            return;

        case 4:
            if (delayTimer >= 0L) {
                delayTimer -= elapsed;
                return;
            } else {
                state = 2;
                return;
            }

        case 5:
            stepCounter -= 5;
            if (stepCounter == 0) {
                GameScreen self = this;
                // Compares the mark at cursor with the nearest earlier day in the visible week
                // whose mark is neither 0 nor -1. A higher mark leads to state 4, where the title
                // box shows for delayTimer. A lower or equal mark, or no such day, goes straight
                // to state 2.
                int current = marks[self.cursor];
                int k = self.cursor - 1;
                int found;
                while (true) {
                    if (k < self.visibleBegin) {
                        found = 0;
                        break;
                    }
                    if (marks[k] != 0 && marks[k] != -1) {
                        found = current > marks[k] ? 1 : 0;
                        break;
                    }
                    k--;
                }
                if (found != 0) {
                    state = 4;
                    return;
                } else {
                    state = 2;
                    return;
                }
            }
            break;

        case 6:
            stepCounter -= 5;
            if (stepCounter == 0) {
                state = 1;
            }
            break;

        case 7:
            Game.tickAlias(elapsed);
            return;
        }
    }

    /**
     * Draws the current state back to front, since later pieces overlap earlier ones. States 0-2
     * share the decorations, then draw the day chart in state 2 and the week chart otherwise.
     * States 4 and 5 always draw the day chart, 3 draws nothing and 7 defers to Game.
     */
    public final void paint(Graphics graphics) {
        switch (state) {
        case 0:
        case 1:
        case 2:
            Renderer.resetClip(graphics);
            graphics.setColor(57, 51, 64);
            graphics.fillRect(0, 0, 240, 296);
            drawBackground(graphics);
            drawScore(graphics);
            drawTopBanner(graphics);
            drawLeftLabel(graphics);
            drawRightLabel(graphics);
            drawRightEdge(graphics);
            drawBottomLabel(graphics);
            drawTopLeft(graphics);
            drawSprites(graphics);
            drawGrid(graphics);
            // Charts and arrows are drawn only when slot 0 is recorded and some mark is non-zero.
            if (marks[0] != -1 && !finished) {
                if (state == 2) {
                    drawBars(graphics);
                    Graphics graphicsA = graphics;
                    GameScreen self = this;
                    frameCounter++;
                    if (self.frameCounter % 30 < 15) {
                        // The left arrow appears when days exist before visibleBegin. The right
                        // arrow appears when a slot after cursor, the last visible day, holds a
                        // positive mark below index 90.
                        if (self.visibleBegin != 0) {
                            Renderer.drawImageRegion(graphicsA, ImageCache.getImage(60),
                                    self.markerRects[0][0], self.markerRects[0][1], self.markerRects[0][2], self.markerRects[0][3],
                                    0, 7, screenHeight - 24 - 30, 36);
                        }
                        int next = self.cursor + 1;
                        int nextValid;
                        while (true) {
                            if (next < 90) {
                                if (marks[next] <= 0) {
                                    next++;
                                    continue;
                                }
                                nextValid = 1;
                            } else {
                                nextValid = 0;
                            }
                            if (nextValid != 0) {
                                Renderer.drawImageRegion(graphicsA, ImageCache.getImage(60),
                                        self.markerRects[1][0], self.markerRects[1][1], self.markerRects[1][2], self.markerRects[1][3],
                                        0, screenWidth - 7, screenHeight - 24 - 30, 40);
                            }
                            break;
                        }
                    }
                } else {
                    Graphics gScroll = graphics;
                    GameScreen self = this;
                    // Week chart with the same geometry as drawBars, using levels in place of
                    // marks and scrollOffset/scrollStart in place of visibleBegin/visibleStart,
                    // walking the columns from scrollEnd down.
                    Renderer.startSlot(5);
                    gScroll.setColor(255, 133, 0);
                    for (int step = self.scrollEnd; step >= self.scrollStart; step--) {
                        int offset0 = step - self.scrollStart;
                        // Each non-zero week is joined to the previous column, or across empty
                        // weeks by the gap search. The first used column has no predecessor.
                        if (self.levels[self.scrollOffset + offset0] != 0 && step != self.scrollStart) {
                            if (self.levels[self.scrollOffset + (step - 1 - self.scrollStart)] != 0) {
                                // Three one-pixel lines at offsets -1, 0 and +1 (bar * 130 / 100
                                // truncates to those) make a 3-pixel stroke. y maps value v to 296
                                // - 296 * v / 10 + 18, so 10 lands at 18 and 5 at 166.
                                for (int bar = -1; bar < 2; bar++) {
                                    Renderer.drawLine(gScroll,
                                             15 + step * screenWidth / 7,
                                             screenHeight - 24 - (screenHeight - 24) * self.levels[self.scrollOffset + (step - self.scrollStart)] / 10 + bar * 130 / 100 + 15 + 3,
                                             15 + (step - 1) * screenWidth / 7,
                                             screenHeight - 24 - (screenHeight - 24) * self.levels[self.scrollOffset + (step - self.scrollStart - 1)] / 10 + bar * 130 / 100 + 15 + 3);
                                }
                            } else {
                                // link to the nearest earlier week that has a value
                                int connected = 1;
                                int gap;
                                // gap grows until it finds a non-zero level. connected is cleared
                                // if the search passes levels index 0 or the column step - gap
                                // turns negative.
                                for (gap = 2; self.scrollOffset + step - gap - self.scrollStart >= 0 && self.levels[self.scrollOffset + step - gap - self.scrollStart] == 0; gap++) {}
                                if (self.scrollOffset + step - gap - self.scrollStart < 0 || self.scrollOffset + step - gap < self.scrollOffset) {
                                    connected = 0;
                                }
                                for (int lane = -1; lane < 2; lane++) {
                                    if (connected != 0) {
                                        Renderer.drawLine(gScroll,
                                                 15 + step * screenWidth / 7,
                                                 screenHeight - 24 - (screenHeight - 24) * self.levels[self.scrollOffset + (step - self.scrollStart)] / 10 + lane * 130 / 100 + 15 + 3,
                                                 15 + (step - gap) * screenWidth / 7,
                                                 screenHeight - 24 - (screenHeight - 24) * self.levels[self.scrollOffset + (step - self.scrollStart - gap)] / 10 + lane * 130 / 100 + 15 + 3);
                                    }
                                }
                            }
                        }
                        // The selected week gets the large marker with its level printed on it;
                        // other non-zero weeks get the small marker.
                        if (step == self.focusIndex) {
                            Renderer.drawImageRegion(gScroll, ImageCache.getImage(57),
                                    self.cellRects[1][0], self.cellRects[1][1], self.cellRects[1][2], self.cellRects[1][3],
                                    0, 15 + step * screenWidth / 7, screenHeight - 24 - (screenHeight - 24) * self.levels[self.scrollOffset + (step - self.scrollStart)] / 10 + 15 + 3, 3);
                            Renderer.drawNumber(gScroll, self.levels[self.levelPos], 15 + step * screenWidth / 7, screenHeight - 24 - (screenHeight - 24) * self.levels[self.scrollOffset + (step - self.scrollStart)] / 10 + 15 + 3, 3);
                        } else if (self.levels[self.scrollOffset + (step - self.scrollStart)] != 0) {
                            Renderer.drawImageRegion(gScroll, ImageCache.getImage(57),
                                    self.cellRects[0][0], self.cellRects[0][1], self.cellRects[0][2], self.cellRects[0][3],
                                    0, 15 + step * screenWidth / 7, screenHeight - 24 - (screenHeight - 24) * self.levels[self.scrollOffset + (step - self.scrollStart)] / 10 + 15 + 3, 3);
                        }
                    }
                    Graphics graphicsC = graphics;
                    GameScreen selfB = this;
                    selfB.frameCounter++;
                    if (selfB.frameCounter % 30 < 15) {
                        // Arrows show when weeks exist before scrollOffset or after windowEnd.
                        if (selfB.scrollOffset > 0) {
                            Renderer.drawImageRegion(graphicsC, ImageCache.getImage(60),
                                    selfB.markerRects[0][0], selfB.markerRects[0][1], selfB.markerRects[0][2], selfB.markerRects[0][3],
                                    0, 7, screenHeight - 24 - 30, 36);
                        }
                        if (selfB.windowEnd < selfB.levels.length - 1) {
                            Renderer.drawImageRegion(graphicsC, ImageCache.getImage(60),
                                    selfB.markerRects[1][0], selfB.markerRects[1][1], selfB.markerRects[1][2], selfB.markerRects[1][3],
                                    0, screenWidth - 7, screenHeight - 24 - 30, 40);
                        }
                    }
                }
            }
            // Drawn after the chart so the labels, title, frame and week strip sit on top of it.
            drawLevelLabels(graphics);
            drawTitle(graphics);
            drawCorners(graphics);
            if (state == 2) {
                drawFooter(graphics);
            }
            drawWeekStrip(graphics);
            Renderer.resetClip(graphics);
            Renderer.drawMedals(graphics, (byte)-1, (byte)4);
            break;

        case 4:
        case 5:
            // Same pieces as the day view, always with the day chart. This case then falls into
            // case 3's break.
            drawBackground(graphics);
            drawScore(graphics);
            drawTopBanner(graphics);
            drawLeftLabel(graphics);
            drawBottomLabel(graphics);
            drawTopLeft(graphics);
            drawRightLabel(graphics);
            drawRightEdge(graphics);
            drawSprites(graphics);
            drawGrid(graphics);
            drawBars(graphics);
            drawLevelLabels(graphics);
            drawCorners(graphics);
            drawTitle(graphics);
            Renderer.resetClip(graphics);
            drawFooter(graphics);
            drawWeekStrip(graphics);
            Renderer.resetClip(graphics);
            Renderer.drawMedals(graphics, (byte)-1, (byte)4);
            if (state == 4) {
                Graphics delimitedGraphics = graphics;
                GameScreen self = this;
                // Shows title box 301 while delayTimer has not run out, when the mark at cursor
                // beats the nearest earlier non-zero mark. prev is -1 when there is none, so a
                // lone first day qualifies.
                int current = marks[self.cursor];
                int k = self.cursor - 1;
                while (true) {
                    int prev;
                    if (k >= 0) {
                        if (marks[k] == 0) {
                            k--;
                            continue;
                        }
                        prev = marks[k];
                    } else {
                        prev = -1;
                    }
                    if (current > prev && self.delayTimer >= 0L) {
                        Renderer.drawTitleBox(delimitedGraphics, 301,
                                screenWidth / 2, screenHeight / 2, 3);
                    }
                    break;
                }
            }
        case 3:
            break;

        case 7:
            Game.drawSelection(graphics);
            break;
        }
    }

    /**
     * Returns 1 plus the number of days from visibleBegin up to, but not including, cursor whose
     * mark is neither 0 nor 1.
     */
    private int countActiveDays() {
        int i = 1;
        for (int p = visibleBegin; p < cursor; p++) {
            if (marks[p] != 0 && marks[p] != 1) {
                i++;
            }
        }
        return i;
    }

    /**
     * Labels rows 3..9 of the ten grid rows. Rows are (screenHeight - 24) / 10 = 29 pixels apart,
     * with level 1 at y = 267 and level 10 at 6. A label is left out when column 0 is in use and
     * its value equals that level, since both sit at x = 15.
     */
    private void drawLevelLabels(Graphics graphics) {
        int level = 1;
        Renderer.selectFontVariant(1, -1, -2);
        for (int rowY = screenHeight - 24 - (screenHeight - 24) / 10; rowY > 0; rowY -= (screenHeight - 24) / 10) {
            if (level >= 3 && level <= 9) {
                if (state == 2 || state == 5 || state == 4) {
                    if (visibleStart == 0 && marks[visibleBegin] != level || visibleStart != 0) {
                        Renderer.drawImageAt(ImageCache.getImage(62),
                                6, rowY + 15, 6, graphics);
                        Renderer.drawNumber(graphics, level, 15, rowY + 15, 3);
                    }
                }
                if (state == 1 && (scrollStart == 0 && levels[scrollOffset] != level || scrollStart != 0)) {
                    Renderer.drawImageAt(ImageCache.getImage(62),
                            6, rowY + 15, 6, graphics);
                    Renderer.drawNumber(graphics, level, 15, rowY + 15, 3);
                }
            }
            level++;
        }
    }

    /**
     * The narrowing cast keeps values within -128..127 unchanged, so -1 and 0..10 carry over as
     * they are.
     */
    public static byte[] marksAsBytes() {
        byte[] bytes = new byte[marks.length];
        for (int j = 0; j < marks.length; j++) {
            bytes[j] = (byte)marks[j];
        }
        return bytes;
    }

    /**
     * Sums the days before todayIndex, excluding today itself. The sum is scaled by 1000 before
     * isqrt, so the root is about 31.6 times that of the plain sum.
     */
    private int totalMarks() {
        int i = 0;
        for (int j = 0; j < todayIndex; j++) {
            i += marks[j];
        }
        return i * 1000;
    }

    /**
     * Sizes the footer frame to the measured width of the footer text (shape 293, a space, then
     * weekNumber), at least 50 pixels. It draws the caps at either end and tiles the middle
     * between them at y = 308.
     */
    private void drawFooter(Graphics graphics) {
        Renderer.selectFontVariant(1, 0, -2);
        int i;
        if ((i = GameCanvas.measureText(GameCanvas.encodeText((new StringBuffer()).append(GameCanvas.getShapeString(293)).append(" ").append(weekNumber).toString()))) < 50) {
            i = 50;
        }
        Renderer.drawImageRegion(graphics, ImageCache.getImage(61),
                scoreRects[0][0], scoreRects[0][1], scoreRects[0][2], scoreRects[0][3],
                0, screenWidth / 2 - i / 2, 308, 10);
        Renderer.tileImageX(graphics, ImageCache.getImage(61),
                scoreRects[1][0], scoreRects[1][1], scoreRects[1][2], scoreRects[1][3],
                screenWidth / 2 - i / 2, 308, i, 6);
        Renderer.drawImageRegion(graphics, ImageCache.getImage(61),
                scoreRects[2][0], scoreRects[2][1], scoreRects[2][2], scoreRects[2][3],
                0, screenWidth / 2 + i / 2, 308, 6);
    }

    /**
     * States 1 and 2 share the keys. 64 or 65536 moves forward and 16 or 32768 moves back, both
     * ignored when finished. 2048 opens Game selection 302 and saves the state to return to, 8192
     * sets state 3, and the four remaining codes toggle between views. Other states only react in
     * state 7.
     */
    public final void onKey(int keyCode) {
        switch (state) {
        case 1:
            switch (keyCode) {
            case 64:
            case 65536:
                if (!finished) {
                    scrollForward();
                }
                return;
            case 16:
            case 32768:
                if (!finished) {
                    scrollBack();
                }
                return;
            case 2048:
                Game.setSelection(302, true);
                state = 7;
                returnState = 1;
                return;
            case 8192:
                state = 3;
                return;
            case 4:
            case 256:
            case 131072:
            case 262144:
                state = 2;
                return;
            default:
                return;
            }

        // Every key goes to Game; 8192 also restores the saved state. Control then drops into the
        // default return.
        case 7:
            Game.handleKeyAlias(keyCode);
            if (keyCode == 8192) {
                state = returnState;
            }
            // fall through
        default:
            return;

        case 2:
            break;
        }
        switch (keyCode) {
        case 64:
        case 65536:
            if (!finished) {
                moveForward();
            }
            return;
        case 16:
        case 32768:
            if (!finished) {
                moveBack();
            }
            return;
        case 2048:
            Game.setSelection(302, true);
            state = 7;
            returnState = 2;
            return;
        case 8192:
            state = 3;
            return;
        case 4:
        case 256:
        case 131072:
        case 262144:
            state = 1;
            return;
        default:
            return;
        }
    }

    /**
     * Moves the day selection one recorded day older. Inside the week it steps back a column. From
     * the first visible day it turns to the previous week, decrementing weekNumber (1 wraps to 52)
     * and ending that week on the new day in column 6. Below dayIndex 7 the week is right-aligned:
     * from dayIndex 4, days 0..3 fill columns 3..6. Zero marks are skipped by recursion, turning
     * forward at day 0.
     */
    private void moveBack() {
        if (dayIndex == visibleBegin) {
            if (dayIndex != 0) {
                weekNumber = weekNumber - 1;
                if (weekNumber < 1) {
                    weekNumber = 52;
                }
                if (dayIndex / 7 == 0) {
                    visibleBegin = 0;
                    endWeekday = 6;
                    dayIndex--;
                    cursor = dayIndex;
                    visibleStart = endWeekday - dayIndex;
                    startWeekday = 6;
                } else {
                    visibleStart = 0;
                    // The previous full week starts 7 slots before visibleBegin, and the day just
                    // before visibleBegin becomes its last column.
                    visibleBegin = visibleBegin - 7;
                    dayIndex--;
                    cursor = dayIndex;
                    startWeekday = 6;
                    if (endWeekday != 6) {
                        endWeekday = 6;
                    }
                }
            }
        } else {
            dayIndex--;
            startWeekday--;
        }
        if (marks[dayIndex] == 0) {
            if (dayIndex > 0) {
                moveBack();
            } else
            if (dayIndex == 0) {
                moveForward();
            }
        }
    }

    /**
     * Moves the day selection one recorded day newer. From the last visible day it opens the next
     * week at column 0: seven days if at least seven remain up to todayIndex, otherwise the
     * partial week ending at todayIndex in column todayIndex - visibleBegin. weekNumber wraps from
     * 52 to 1. Zero marks are skipped, and landing on a zero at today moves back.
     */
    private void moveForward() {
        if (dayIndex == cursor) {
            if (dayIndex != todayIndex) {
                weekNumber++;
                if (weekNumber > 52) {
                    weekNumber = 1;
                }
                if (todayIndex - dayIndex >= 7) {
                    visibleStart = 0;
                    endWeekday = 6;
                    dayIndex++;
                    visibleBegin = dayIndex;
                    cursor = visibleBegin + 6;
                    startWeekday = 0;
                } else {
                    dayIndex++;
                    visibleStart = 0;
                    visibleBegin = dayIndex;
                    cursor = todayIndex;
                    endWeekday = todayIndex - visibleBegin;
                    startWeekday = 0;
                }
            }
        } else {
            dayIndex++;
            startWeekday++;
        }
        if (marks[dayIndex] == 0 && dayIndex != todayIndex) {
            moveForward();
        }
        if (marks[dayIndex] == 0 && dayIndex == todayIndex) {
            moveBack();
        }
    }

    /**
     * Draws the day chart in two passes, lines first and then markers, so the markers sit on top
     * of the lines.
     */
    private void drawBars(Graphics graphics) {
        Renderer.startSlot(5);
        graphics.setColor(255, 133, 0);
        for (int k = visibleStart; k <= endWeekday; k++) {
            // Column visibleStart has no predecessor. Only non-zero days get a segment.
            if (marks[visibleBegin + k - visibleStart] != 0 && k != visibleStart) {
                if (marks[visibleBegin + k - 1 - visibleStart] != 0) {
                    if (state == 5) {
                        if (k == endWeekday) {
                            // the newest segment grows in while stepCounter counts down
                            int dx = (15 + k * screenWidth / 7 - (15 + (k - 1) * screenWidth / 7)) * stepCounter / 100;
                            for (int lane = -1; lane < 2; lane++) {
                                int dy = (screenHeight - 24 - (screenHeight - 24) * marks[visibleBegin + (k - visibleStart)] / 10 + lane * 130 / 100 + 15 + 3
                                        - (screenHeight - 24 - (screenHeight - 24) * marks[visibleBegin + (k - visibleStart - 1)] / 10 + lane * 130 / 100 + 15
                                        + 3)) * stepCounter / 100;
                                Renderer.drawLine(graphics, 15 + (k - 1) * screenWidth / 7,
                                        screenHeight - 24 - (screenHeight - 24) * marks[visibleBegin + (k - visibleStart - 1)] / 10 + lane * 130 / 100 + 15 + 3,
                                        15 + k * screenWidth / 7 - dx,
                                        screenHeight - 24 - (screenHeight - 24) * marks[visibleBegin + (k - visibleStart)] / 10 + lane * 130 / 100 + 15 + 3
                                        - dy);
                            }
                        } else {
                            for (int lane = -1; lane < 2; lane++) {
                                Renderer.drawLine(graphics, 15 + k * screenWidth / 7,
                                        screenHeight - 24 - (screenHeight - 24) * marks[visibleBegin + (k - visibleStart)] / 10 + lane * 130 / 100 + 15 + 3,
                                        15 + (k - 1) * screenWidth / 7,
                                        screenHeight - 24 - (screenHeight - 24) * marks[visibleBegin + (k - visibleStart - 1)] / 10 + lane * 130 / 100 + 15 + 3);
                            }
                        }
                    } else {
                        for (int lane = -1; lane < 2; lane++) {
                            Renderer.drawLine(graphics, 15 + k * screenWidth / 7,
                                    screenHeight - 24 - (screenHeight - 24) * marks[visibleBegin + (k - visibleStart)] / 10 + lane * 130 / 100 + 15 + 3,
                                    15 + (k - 1) * screenWidth / 7,
                                    screenHeight - 24 - (screenHeight - 24) * marks[visibleBegin + (k - visibleStart - 1)] / 10 + lane * 130 / 100 + 15 + 3);
                        }
                    }
                } else {
                    // link to the nearest earlier day that has a mark
                    int connected = 1;
                    int gap;
                    // Searches back for the nearest non-zero mark. connected is cleared if the
                    // search passes index 0 or the column k - gap turns negative.
                    for (gap = 2; visibleBegin + k - gap - visibleStart >= 0 && marks[visibleBegin + k - gap - visibleStart] == 0; gap++) {}
                    if (visibleBegin + k - gap - visibleStart < 0 || visibleBegin + k - gap < visibleBegin) {
                        connected = 0;
                    }
                    for (int lane = -1; lane < 2 && connected != 0; lane++) {
                        Renderer.drawLine(graphics, 15 + k * screenWidth / 7,
                                screenHeight - 24 - (screenHeight - 24) * marks[visibleBegin + (k - visibleStart)] / 10 + lane * 130 / 100 + 15 + 3,
                                15 + (k - gap) * screenWidth / 7,
                                screenHeight - 24 - (screenHeight - 24) * marks[visibleBegin + (k - visibleStart - gap)] / 10 + lane * 130 / 100 + 15 + 3);
                    }
                }
            }
        }
        for (int k = visibleStart; k <= endWeekday; k++) {
            // The selected column gets the large marker with marks[dayIndex] printed, except in
            // state 5.
            if (k == startWeekday && state != 5) {
                Renderer.drawImageRegion(graphics, ImageCache.getImage(57),
                        cellRects[1][0], cellRects[1][1], cellRects[1][2], cellRects[1][3],
                        0, 15 + k * screenWidth / 7, screenHeight - 24 - (screenHeight - 24) * marks[visibleBegin + k - visibleStart] / 10 + 15 + 3, 3);
                Renderer.drawNumber(graphics, marks[dayIndex], 15 + k * screenWidth / 7, screenHeight - 24 - (screenHeight - 24) * marks[visibleBegin + k - visibleStart] / 10 + 15 + 3, 3);
            } else if (marks[visibleBegin + k - visibleStart] != 0) {
                Renderer.drawImageRegion(graphics, ImageCache.getImage(57),
                        cellRects[0][0], cellRects[0][1], cellRects[0][2], cellRects[0][3],
                        0, 15 + k * screenWidth / 7, screenHeight - 24 - (screenHeight - 24) * marks[visibleBegin + k - visibleStart] / 10 + 15 + 3, 3);
            }
        }
    }

    /**
     * Vertical lines run through the column centres at x = 15, 49, 83 and so on, stepping 240 / 7
     * = 34. Horizontal lines sit on the same rows drawLevelLabels uses, offset by 15.
     */
    private static void drawGrid(Graphics graphics) {
        graphics.setColor(233, 171, 193);
        for (int j = 15; j < screenWidth; j += screenWidth / 7) {
            Renderer.drawLine(graphics, j, 0, j, screenHeight);
        }
        Renderer.selectFontVariant(1, -1, -2);
        for (int rowY = screenHeight - 24 - (screenHeight - 24) / 10; rowY > 0; rowY -= (screenHeight - 24) / 10) {
            Renderer.drawLine(graphics, 0, rowY + 15, screenWidth, rowY + 15);
        }
    }

    /**
     * The day states (2, 4 and 5) get title text 290 and weekday names. The week view gets 289 and
     * week numbers. The footer text is drawn only in states 2 and 5.
     */
    private void drawWeekStrip(Graphics graphics) {
        Renderer.selectFontVariant(1, -1, -2);
        Graphics graphicsA = graphics;
        if (state == 2 || state == 5 || state == 4) {
            Renderer.drawLabel(graphicsA, 290, screenWidth / 2, 0, 17);
        } else {
            Renderer.drawLabel(graphicsA, 289, screenWidth / 2, 0, 17);
        }
        Graphics graphicsB = graphics;
        GameScreen self = this;
        int l;
        if (state == 2 || state == 5 || state == 4) {
            for (int i = 0; i < self.weekdayLabels.length; i++) {
                Renderer.drawLabel(graphicsB, self.weekdayLabels[i], 15 + i * screenWidth / 7, screenHeight - 24, 33);
            }
        } else {
            for (int i = 0; i < self.weekdayLabels.length; i++) {
                // Wraps into 1..52: weekOffset -3 gives 50, 51, 52, 1, 2, 3, 4 across the columns.
                if ((l = self.weekOffset + i + 1) > 52) {
                    l %= 52;
                }
                if (l < 0) {
                    l += 52;
                }
                if (l == 0) {
                    l = 52;
                }
                Renderer.drawNumber(graphicsB, l, 15 + i * screenWidth / 7, screenHeight - 24, 33);
            }
        }
        Graphics graphicsC = graphics;
        GameScreen selfB = this;
        if (state == 2 || state == 5) {
            Renderer.selectFontVariant(1, 0, -2);
            Renderer.drawText(graphicsC, (new StringBuffer()).append(GameCanvas.getShapeString(293)).append(" ").append(selfB.weekNumber).toString(), screenWidth / 2, 308, 3);
        }
    }

    /**
     * Sizes the header frame from image 58 to the title text width, at least 50 pixels, and adds
     * end caps from image 45 on both sides.
     */
    private void drawTitle(Graphics graphics) {
        Renderer.selectFontVariant(1, -1, -2);
        int k;
        if (state == 2) {
            k = GameCanvas.getShapeWidth(290);
        } else {
            k = GameCanvas.getShapeWidth(289);
        }
        if (k < 50) {
            k = 50;
        }
        Renderer.drawImageRegion(graphics, ImageCache.getImage(58), headerRects[0][0], headerRects[0][1], headerRects[0][2], headerRects[0][3], 0, screenWidth / 2 - k / 2, 5, 24);
        Renderer.tileImageX(graphics, ImageCache.getImage(58), headerRects[1][0], headerRects[1][1], headerRects[1][2], headerRects[1][3], screenWidth / 2 - k / 2, 5, k, 20);
        Renderer.drawImageRegion(graphics, ImageCache.getImage(58), headerRects[2][0], headerRects[2][1], headerRects[2][2], headerRects[2][3], 0, screenWidth / 2 + k / 2, 5, 20);
        if (state == 2) {
            Renderer.drawImageRegion(graphics, ImageCache.getImage(45), titleRects[1][0], titleRects[1][1], titleRects[1][2], titleRects[1][3], 0, screenWidth / 2 - k / 2 - 1, 5, 24);
            Renderer.drawImageRegion(graphics, ImageCache.getImage(45), titleRects[1][0], titleRects[1][1], titleRects[1][2], titleRects[1][3], 0, screenWidth / 2 + k / 2 + 1, 5, 20);
        } else {
            Renderer.drawImageRegion(graphics, ImageCache.getImage(45), titleRects[0][0], titleRects[0][1], titleRects[0][2], titleRects[0][3], 0, screenWidth / 2 - k / 2 - 1, 5, 24);
            Renderer.drawImageRegion(graphics, ImageCache.getImage(45), titleRects[0][0], titleRects[0][1], titleRects[0][2], titleRects[0][3], 0, screenWidth / 2 + k / 2 + 1, 5, 20);
        }
    }

    /**
     * Frames the chart area with image 59: corners at its four corners, top and bottom edges tiled
     * between the corner widths (the top runs from x = 13 for 240 - 14 - 13 = 213 pixels), and
     * side edges tiled between the corner heights.
     */
    private void drawCorners(Graphics graphics) {
        Renderer.drawImageRegion(graphics, ImageCache.getImage(59), panelRects[0][0], panelRects[0][1], panelRects[0][2], panelRects[0][3], 0, 0, 0, 20);
        Renderer.drawImageRegion(graphics, ImageCache.getImage(59), panelRects[1][0], panelRects[1][1], panelRects[1][2], panelRects[1][3], 0, screenWidth, 0, 24);
        Renderer.drawImageRegion(graphics, ImageCache.getImage(59), panelRects[2][0], panelRects[2][1], panelRects[2][2], panelRects[2][3], 0, 0, screenHeight - 24, 36);
        Renderer.drawImageRegion(graphics, ImageCache.getImage(59), panelRects[3][0], panelRects[3][1], panelRects[3][2], panelRects[3][3], 0, screenWidth, screenHeight - 24, 40);
        Renderer.tileImageX(graphics, ImageCache.getImage(59), panelRects[4][0], panelRects[4][1], panelRects[4][2], panelRects[4][3], panelRects[0][2], 0, screenWidth - panelRects[1][2] - panelRects[0][2], 20);
        Renderer.tileImageX(graphics, ImageCache.getImage(59), panelRects[5][0], panelRects[5][1], panelRects[5][2], panelRects[5][3], panelRects[2][2], screenHeight - 24, screenWidth - panelRects[3][2] - panelRects[2][2], 36);
        Renderer.tileImageY(graphics, ImageCache.getImage(59), panelRects[6][0], panelRects[6][1], panelRects[6][2], panelRects[6][3], 0, panelRects[0][3], screenHeight - panelRects[0][3] - panelRects[2][3] - 24, 20);
        Renderer.tileImageY(graphics, ImageCache.getImage(59), panelRects[6][0], panelRects[6][1], panelRects[6][2], panelRects[6][3], screenWidth, panelRects[1][3], screenHeight - panelRects[1][3] - panelRects[3][3] - 24, 24);
    }

    /**
     * Each list shows its first length * shownCount / 100 items, so shownCount 50 shows 16 of
     * itemsA's 32. Item positions use the same slide formula as the image the list belongs to, so
     * the sprites move with it. Items are centred by half of one fixed frame per list, not by the
     * chosen frame's own size.
     */
    private void drawSprites(Graphics graphics){
        Graphics graphicsA = graphics;
        GameScreen self = this;
        int countA = self.itemsA.length * self.shownCount / 100;
        for (int i = 0; i < countA; i++) {
            int halfW = self.iconRects[0][2] / 2;
            int halfH = self.iconRects[0][3] / 2;
            Renderer.drawImageRegion(graphicsA, ImageCache.getImage(54),
                    self.iconRects[self.itemsA[i][2]][0], self.iconRects[self.itemsA[i][2]][1], self.iconRects[self.itemsA[i][2]][2], self.iconRects[self.itemsA[i][2]][3],
                    0, 2 + self.itemsA[i][0] - halfW, screenHeight - 24 - ImageCache.getImageHeight(46) * self.animProgress / 100 + self.itemsA[i][1] - halfH, 20);
        }

        Graphics graphicsB = graphics;
        GameScreen selfB = this;
        int countB = selfB.itemsC.length * selfB.shownCount / 100;
        for (int i = 0; i < countB; i++) {
            int halfW = selfB.pinRects[0][2] / 2;
            int halfH = selfB.pinRects[0][3] / 2;
            Renderer.drawImageRegion(graphicsB, ImageCache.getImage(53),
                    selfB.pinRects[selfB.itemsC[i][2]][0], selfB.pinRects[selfB.itemsC[i][2]][1], selfB.pinRects[selfB.itemsC[i][2]][2], selfB.pinRects[selfB.itemsC[i][2]][3],
                    0, screenWidth - ImageCache.getImageWidth(48) + selfB.itemsC[i][0] - halfW, screenHeight - 24 - ImageCache.getImageHeight(48) * selfB.animProgress / 100 + selfB.itemsC[i][1] - halfH, 20);
        }

        Graphics graphicsC = graphics;
        GameScreen selfC = this;
        int countC = selfC.itemsD.length * selfC.shownCount / 100;
        for (int i = 0; i < countC; i++) {
            int halfW = selfC.chipRects[2][2] / 2;
            int halfH = selfC.chipRects[2][3] / 2;
            Renderer.drawImageRegion(graphicsC, ImageCache.getImage(52),
                    selfC.chipRects[selfC.itemsD[i][2]][0], selfC.chipRects[selfC.itemsD[i][2]][1], selfC.chipRects[selfC.itemsD[i][2]][2], selfC.chipRects[selfC.itemsD[i][2]][3],
                    0, screenWidth - ImageCache.getImageWidth(49) * selfC.animProgress / 100 + selfC.itemsD[i][0] - halfW, 0 + selfC.itemsD[i][1] - halfH, 20);
        }

        Graphics graphicsD = graphics;
        GameScreen selfD = this;
        int countD = selfD.itemsB.length * selfD.shownCount / 100;
        for (int i = 0; i < countD; i++) {
            int halfW = selfD.iconRects[0][2] / 2;
            int halfH = selfD.iconRects[0][3] / 2;
            Renderer.drawImageRegion(graphicsD, ImageCache.getImage(54),
                    selfD.iconRects[selfD.itemsB[i][2]][0], selfD.iconRects[selfD.itemsB[i][2]][1], selfD.iconRects[selfD.itemsB[i][2]][2], selfD.iconRects[selfD.itemsB[i][2]][3],
                    0, selfD.itemsB[i][0] + screenWidth / 3 - halfW, selfD.itemsB[i][1] + (screenHeight - 24 - ImageCache.getImageHeight(47) * selfD.animProgress / 100) - halfH, 20);
        }

        Graphics graphicsE = graphics;
        GameScreen selfE = this;
        int countE = selfE.itemsE.length * selfE.shownCount / 100;
        // Walks from the last item down, so the same count reveals itemsE from its end.
        for (int i = selfE.itemsE.length - 1; i >= selfE.itemsE.length - countE; i--) {
            int halfW = selfE.chipRects[2][2] / 2;
            int halfH = selfE.chipRects[2][3] / 2;
            Renderer.drawImageRegion(graphicsE, ImageCache.getImage(52),
                    selfE.chipRects[selfE.itemsE[i][2]][0], selfE.chipRects[selfE.itemsE[i][2]][1], selfE.chipRects[selfE.itemsE[i][2]][2], selfE.chipRects[selfE.itemsE[i][2]][3],
                    0, screenWidth / 10 + selfE.itemsE[i][0] - halfW, ImageCache.getImageHeight(50) * selfE.animProgress / 100 - ImageCache.getImageHeight(50) + selfE.itemsE[i][1] - halfH, 20);
        }
    }

    /**
     * Drawn at the bottom centre and raised 2 pixels per animProgress step.
     */
    private void drawScore(Graphics graphics) {
        Renderer.drawImageAt(ImageCache.getImage(56),
                screenWidth / 2, screenHeight - (animProgress << 1), 33, graphics);
    }

    /**
     * Fixed position; this image does not animate.
     */
    private static void drawTopBanner(Graphics graphics) {
        Renderer.drawImageAt(ImageCache.getImage(51),
                0, screenHeight + 20, 36, graphics);
    }

    /**
     * Rises from y = 296 until animProgress percent of the image's height shows. For a 100-pixel
     * image at 64 percent, the top is at 232.
     */
    private void drawLeftLabel(Graphics graphics) {
        Renderer.drawImageAt(ImageCache.getImage(46),
                2, screenHeight - 24 - ImageCache.getImageHeight(46) * animProgress / 100, 20, graphics);
    }

    /**
     * Same rise as drawLeftLabel, right-aligned against the screen edge.
     */
    private void drawRightLabel(Graphics graphics) {
        Renderer.drawImageAt(ImageCache.getImage(48),
                screenWidth - ImageCache.getImageWidth(48), screenHeight - 24 - ImageCache.getImageHeight(48) * animProgress / 100, 20, graphics);
    }

    /**
     * Slides in from the right edge at the top, with animProgress percent of its width showing.
     */
    private void drawRightEdge(Graphics graphics) {
        Renderer.drawImageAt(ImageCache.getImage(49),
                screenWidth - ImageCache.getImageWidth(49) * animProgress / 100, 0, 20, graphics);
    }

    /**
     * Same rise as drawLeftLabel, at x = 80 (screenWidth / 3).
     */
    private void drawBottomLabel(Graphics graphics) {
        Renderer.drawImageAt(ImageCache.getImage(47),
                screenWidth / 3, screenHeight - 24 - ImageCache.getImageHeight(47) * animProgress / 100, 20, graphics);
    }

    /**
     * Drops down from the top at x = 24, positioned at animProgress percent of its height.
     */
    private void drawTopLeft(Graphics graphics) {
        Renderer.drawImageAt(ImageCache.getImage(50),
                screenWidth / 10, ImageCache.getImageHeight(50) * animProgress / 100, 36, graphics);
    }

    /**
     * Frees the same 19 images the constructor ensures, plus the glyph images of the three fonts
     * it loads. The two lists have to stay matched.
     */
    public static void releaseResources() {
        ImageCache.releaseImage(46);
        ImageCache.releaseImage(48);
        ImageCache.releaseImage(49);
        ImageCache.releaseImage(51);
        ImageCache.releaseImage(52);
        ImageCache.releaseImage(53);
        ImageCache.releaseImage(56);
        ImageCache.releaseImage(47);
        ImageCache.releaseImage(50);
        ImageCache.releaseImage(54);
        ImageCache.releaseImage(55);
        ImageCache.releaseImage(58);
        ImageCache.releaseImage(57);
        ImageCache.releaseImage(59);
        ImageCache.releaseImage(60);
        ImageCache.releaseImage(61);
        ImageCache.releaseImage(97);
        ImageCache.releaseImage(45);
        ImageCache.releaseImage(62);
        GameCanvas.clearGlyphImage(5, -1);
        GameCanvas.clearGlyphImage(1, 0);
        GameCanvas.clearGlyphImage(1, -1);
    }
}
