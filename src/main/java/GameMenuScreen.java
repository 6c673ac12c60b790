/*
 * Runs the menu side of a 240x320 MIDP game as a state machine keyed on the static screenState,
 * with update, paint and keyPressed each switching on it once per frame or key. From a fresh start
 * it goes from the loading screen (-1), which feeds loadMenuAssets one step per frame, to a timed
 * splash (17) and then the main menu (1). From the main menu it branches to the stage list,
 * settings, extras and an exit prompt. The option and item submenus are built and torn down
 * through short transition states (12/13 and 14/15), while their cursors and lists live on
 * OptionMenuScreen and ItemMenuScreen. Stage locking is shared static state: resetGameLocks seeds
 * it, tryPlaceSlot unlocks and reorders entries, and the stage list reads it.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMenuScreen {
   /**
    * Horizontal offset that drawPanel eases toward scrollTarget, moving by a quarter of the
    * remaining gap per call and by at least 1.
    */
   public static int scrollX = 0;
   private static int scrollTarget = 0;
   /**
    * Set on every drawPanel call: true when the highlighted text's right edge (x + width, before
    * width is widened to 100) stays left of 100.
    */
   public static boolean barVisible = true;
   public static ItemMenuScreen itemMenu;
   public static OptionMenuScreen optionMenu;
   /**
    * Current screen. -1 is the loading screen and 17 the splash; 0 lists languageNames, 1 is the
    * main menu, 3 the stage list, 5 the options and 6 the settings. 7 is the item screen, 9 the
    * exit prompt, 10 the erase prompt, 11 Game's own menu, 16 the character choice, 25 the extras,
    * 26 the ImageCache screen and 30 the locked-stage detail; 12 to 15 only last one update each.
    */
   public static int screenState = -1;
   /**
    * Y of the first list row, recomputed by each drawItemList call so the list is centred around y
    * 160.
    */
   private int listTop;
   /**
    * Starts at -10 so the first loading update only resets the cursors; after that it steps 0, 10,
    * ... 90 through loadMenuAssets and keeps growing until the loading screen is left at 100 or
    * more.
    */
   private int loadProgress = -10;
   /**
    * Bounces between 0 and 16 in steps of 2 inside drawPanel; it nudges the highlight arrow and
    * hides the first slot entry while above 8.
    */
   private int blinkPhase = 0;
   /**
    * drawPanel divides blinkPhase by this to get the arrow's x nudge, so phases 0..16 give offsets
    * 0..3.
    */
   private int blinkDivisor = 5;
   private boolean blinkRising = true;
   private int loadTicker = 0;
   /**
    * Text ids of the main menu entries after the constructor has trimmed the slot entries; the
    * selected id picks the action in keyPressed state 1.
    */
   private int[] mainItems;
   /**
    * Text ids of the stage list, indexed by stage position; positions 5 to 7 can be relabelled by
    * tryPlaceSlot when entries swap.
    */
   public static int[] stageItems;
   private int[] settingsItems;
   private int[] extraItems;
   /**
    * Text id for the exit prompt, 16 or 15, chosen each time the exit prompt opens from the main
    * menu.
    */
   private int exitMessageId = 16;
   /**
    * Set by the unlock-all combos; while true, choosing entry 21 restarts at stage 51 instead of
    * Game.nextStage.
    */
   public static boolean progressReset = false;
   /**
    * When true, the next construction rebuilds the stage locks even if a save was loaded;
    * resetGameLocks clears it again.
    */
   public static boolean lockResetPending = false;
   /**
    * Milliseconds the splash stays up. It is private and static and is only counted down in state
    * 17, so once it reaches 0 any later pass through the splash ends on its first update.
    */
   private static int splashTimer = 5000;
   /**
    * Positions in stageItems of the unlockable stages. Positions 1 to 4 stay fixed, while 5 to 7
    * may trade places in tryPlaceSlot so that unlocked entries sit before locked ones.
    */
   public static byte stageIndex1 = -1;
   public static byte stageIndex2 = -1;
   public static byte stageIndex3 = -1;
   public static byte stageIndex4 = -1;
   public static byte stageIndex5 = -1;
   public static byte stageIndex6 = -1;
   public static byte stageIndex7 = -1;
   /**
    * Per stage position: -1 while locked, otherwise the level value stored by tryPlaceSlot.
    * Position 0 is 0 from the start, so the first stage is never locked.
    */
   public static byte[] stageResults;
   /**
    * Per stage position: tryPlaceSlot unlocks the stage only for a level equal to this value minus
    * 1.
    */
   public static byte[] stageRequirements;
   /**
    * Header text id for the locked-stage detail screen (state 30), set by openDetail.
    */
   private int detailTitle = 0;
   /**
    * Rows the stage list shows and wraps over. It starts at 1, resetGameLocks adds 4, and
    * tryPlaceSlot adds one as each of positions 5 to 7 unlocks.
    */
   public static int unlockedCount = 1;
   /**
    * Number of language entries; the wrap modulus for packCursor in state 0.
    */
   private int packCount = 0;
   private int mainCursor = 0;
   private int stageCursor = 0;
   private int settingsCursor = 0;
   private int extraCursor = 0;
   private int packCursor = 0;
   /**
    * Source rectangles {x, y, w, h} in image 96 for the lock icon: row 0 for an unselected row,
    * row 1 for the selected one.
    */
   private static int[][] lockIconRects = {{0, 0, 12, 15}, {12, 0, 12, 15}};
   /**
    * While true the main menu hands update, paint and keys to GameCanvas's page view instead of
    * the menu list.
    */
   private boolean slotActive = false;
   /**
    * Milliseconds spent on the loading screen, starting at -1; the screen is left only after it
    * exceeds 2000, so the logo shows for at least about two seconds even when loading finishes
    * sooner.
    */
   private long splashElapsed = -1L;
   /**
    * Set by the unlock-all combos; while true, locked stages start directly instead of opening the
    * detail screen.
    */
   private boolean allUnlocked = false;
   /**
    * Chooses which prompt state 10 shows (text 68 when true, 67 when false) and whether confirming
    * it calls Game.eraseData.
    */
   private boolean eraseConfirm = false;
   /**
    * True while loadMenuAssets still has work to do; set again by releaseMenuAssets so the next
    * loading pass reloads everything.
    */
   private static boolean assetsPending = true;
   /**
    * Public flag that the splash, character choice and image screen clear and that the menu sets
    * again when it returns.
    */
   public static boolean inputEnabled = true;
   /**
    * The highlighted option on the character screen, either 0 or 12; it is passed to
    * Renderer.setPhase when confirmed.
    */
   public static int characterChoice = 0;
   /**
    * Frame counter for state 16; drawCharacterChoice uses it modulo 10 to blink the selection
    * frame and bob the arrow.
    */
   public static int choiceFrame = 0;
   /**
    * Pieces of the button frame cut from image 26, each row {srcX, srcY, w, h, tiled length, dx,
    * dy, anchor}. Rows 0 to 3 are corners, rows 4 and 5 the top and bottom edges tiled across 90
    * px, and rows 6 and 7 the side edges tiled down 99 and 100 px.
    */
   private static int[][] buttonFrameRects = {{0, 0, 5, 5, 5, 0, 0, 20}, {16, 0, 5, 5, 5, 95, 0, 20}, {0, 6, 5, 5, 5, 0, 104, 20},
         {16, 6, 5, 5, 5, 95, 104, 20}, {6, 0, 9, 5, 90, 5, 0, 20}, {6, 6, 9, 5, 90, 5, 104, 20},
         {22, 0, 2, 11, 99, 0, 5, 20}, {25, 0, 2, 11, 99, 100, 5, 24}};
   /**
    * Same row layout as buttonFrameRects, cut from image 27, for the blinking frame around the
    * chosen character.
    */
   private static int[][] selectionFrameRects = {{0, 10, 6, 6, 6, -1, 0, 20}, {7, 10, 8, 6, 6, 97, 0, 20},
         {0, 17, 6, 8, 6, -1, 106, 20}, {7, 17, 8, 8, 6, 97, 106, 20}, {0, 0, 23, 3, 92, 5, 0, 20},
         {0, 4, 23, 5, 92, 5, 114, 36}, {24, 0, 3, 20, 100, -1, 6, 20}, {28, 0, 5, 20, 100, 105, 6, 24}};

   /**
    * Builds the menu for the current save: it rebuilds the stage locks when needed, trims the slot
    * entries and picks the first screen.
    */
   public GameMenuScreen() {
      this.packCount = GameCanvas.languageNames.length;
      // Without a loaded save there is no stored lock state, so the stage arrays are seeded from
      // scratch.
      if(!Game.saveLoaded || lockResetPending) {
         resetGameLocks();
      }

      // The last three ids, 516 to 518, are the slot entries handled in keyPressed state 1.
      this.mainItems = new int[]{21, 22, 23, 26, 24, 25, 516, 517, 518};
      // drop the slot entries that are not available
      if(!GameCanvas.slotEnabled[0]) {
         // The checks are chained, so entries always come off the end. For example, with slot 0
         // disabled only the six non-slot entries remain, and with slot 1 disabled 516 is kept and
         // 517 and 518 go.
         int[] trimmed = new int[this.mainItems.length - 3];
         System.arraycopy(this.mainItems, 0, trimmed, 0, this.mainItems.length - 3);
         this.mainItems = trimmed;
      } else if(!GameCanvas.slotEnabled[1]) {
         int[] trimmed = new int[this.mainItems.length - 2];
         System.arraycopy(this.mainItems, 0, trimmed, 0, this.mainItems.length - 2);
         this.mainItems = trimmed;
      } else if(!GameCanvas.slotEnabled[2]) {
         int[] trimmed = new int[this.mainItems.length - 1];
         System.arraycopy(this.mainItems, 0, trimmed, 0, this.mainItems.length - 1);
         this.mainItems = trimmed;
      }

      this.settingsItems = new int[]{3, 7, 28, 29, 34, 33};
      this.extraItems = new int[]{65, 66};
      ImageCache.ensureImage(0);
      // With no language chosen yet, the language list comes first; loadProgress is still -10
      // then, so picking one later runs the full loading sequence.
      if(Game.lastSlot < 0) {
         screenState = 0;
      }

      // The loading screen takes no key actions; update installs Game.keyCodes when it moves on to
      // the splash.
      if(screenState == -1) {
         GameCanvas.setKeyActions((int[])null);
      }

   }

   /**
    * Advances the current screen by one frame, given the milliseconds since the last call; most
    * states only start a transition or forward the tick to Game or ImageCache.
    */
   public final void update(long elapsed) {
      switch(screenState) {
      case -1:
         // On the first frame every cursor and the detail title go back to 0, so a reload always
         // opens the menus at their top entries.
         if(this.loadProgress < 0) {
            this.mainCursor = 0;
            this.stageCursor = 0;
            this.settingsCursor = 0;
            this.packCursor = 0;
            this.extraCursor = 0;
            this.detailTitle = 0;
         } else {
            loadMenuAssets(this.loadProgress);
         }

         // Leaving needs both conditions. For example, at 50 ms frames loadProgress reaches 100
         // after 11 updates, but splashElapsed (-1 + 50n) only passes 2000 on the 41st.
         this.splashElapsed += elapsed;
         this.loadProgress += 10;
         if(this.loadTicker > 30) {
            this.loadTicker = 0;
         }

         this.loadTicker += 5;
         if(this.loadProgress >= 100 && this.splashElapsed > 2000L) {
            this.splashElapsed = -1L;
            // The splash keeps input off until its timer runs out, and image 0 is freed because
            // only the loading screen draws it.
            screenState = 17;
            inputEnabled = false;
            ImageCache.releaseImage(0);
            GameCanvas.clearQueuedKeys();
            GameCanvas.setKeyActions(Game.keyCodes);
            return;
         }
         break;
      case 1:
         // While the slot pages are open, the frame time goes to GameCanvas instead of the combo
         // checks below.
         if(this.slotActive) {
            GameCanvas.tickWait(elapsed);
            return;
         }

         // Bit 1 unlocks every stage and clears the counts and stats, making all stageItems rows
         // visible. comboFlags is cleared so the unlock runs once per combo.
         if((GameCanvas.comboFlags & 1) == 1) {
            Game.openAllLevels();
            Game.clearCounts();
            Game.resetStats();
            progressReset = true;
            this.allUnlocked = true;
            unlockedCount = stageItems.length;
            Game.levelCountLock = 1;
            GameCanvas.comboFlags = 0;
            return;
         }

         // Bit 2 does the same as bit 1 but also calls Game.setFlags(false) and sets
         // levelCountLock to 2 instead of 1.
         if((GameCanvas.comboFlags & 2) == 2) {
            Game.setFlags(false);
            Game.openAllLevels();
            Game.clearCounts();
            Game.resetStats();
            progressReset = true;
            Game.levelCountLock = 2;
            this.allUnlocked = true;
            unlockedCount = stageItems.length;
            GameCanvas.comboFlags = 0;
            return;
         }
         break;
      case 5: {
         OptionMenuScreen options = optionMenu;
         // OptionMenuScreen.mode is a static sub-state; these updates fill its lists once and
         // drive the text pages it shows.
         switch(OptionMenuScreen.mode) {
         // First update after state 12: fills the option lists with text ids and raises
         // optionTotal by eight, then switches to mode 1, the main option list.
         case 0:
            ImageCache.ensureImage(98);
            options.helpPages = new int[2];
            options.helpPages[0] = 9;
            options.helpPages[1] = 10;
            options.mainOptions = new int[7];
            options.mainOptions[0] = 283;
            options.mainOptions[1] = 284;
            options.mainOptions[2] = 285;
            options.mainOptions[3] = 71;
            options.mainOptions[4] = 286;
            options.mainOptions[5] = 72;
            options.mainOptions[6] = 287;
            options.displayOptions = new int[4];
            options.displayOptions[0] = 73;
            options.displayOptions[1] = 74;
            options.displayOptions[2] = 75;
            options.displayOptions[3] = 76;
            options.soundOptions = new int[3];
            options.soundOptions[0] = 280;
            options.soundOptions[1] = 278;
            options.soundOptions[2] = 276;
            options.optionTotal++;
            options.optionTotal++;
            options.optionTotal++;
            options.optionTotal++;
            options.optionTotal++;
            options.optionTotal++;
            options.optionTotal++;
            options.optionTotal++;
            options.extraOptions = new int[]{56, 57, 58, 59, 70, 62, 63, 64};
            OptionMenuScreen.mode = 1;
            return;
         // Mode 2 is set by the back key on the main option list; image 98 is released and state
         // 13 tears the option screen down on the next frame.
         case 2:
            ImageCache.releaseImage(98);
            setScreenState(13);
            break;
         case 30:
         case 31:
         case 32:
         case 33:
         case 35:
            Game.tick(elapsed);
            return;
         // While the help text runs, selectedId follows helpPages[selectedIndex] each frame for
         // which Game.tick returns true.
         case 34:
            if(Game.tick(elapsed)) {
               options.selectedId = options.helpPages[options.selectedIndex];
               return;
            }
            break;
         default:
            break;
         }

         return;
      }
      case 7: {
         ItemMenuScreen items = itemMenu;
         // ItemMenuScreen.mode follows the same pattern: mode 0 fills menuA to menuD and raises
         // itemTotal by eight, then mode 1 shows menuA.
         switch(ItemMenuScreen.mode) {
         case 0:
            items.menuA = new int[2];
            items.menuA[0] = 30;
            items.menuA[1] = 32;
            items.menuB = new int[2];
            items.menuB[0] = 71;
            items.menuB[1] = 72;
            items.menuD = new int[4];
            items.menuD[0] = 73;
            items.menuD[1] = 74;
            items.menuD[2] = 75;
            items.menuD[3] = 76;
            items.itemTotal++;
            items.itemTotal++;
            items.itemTotal++;
            items.itemTotal++;
            items.itemTotal++;
            items.itemTotal++;
            items.itemTotal++;
            items.itemTotal++;
            items.menuC = new int[]{56, 57, 58, 59, 70, 62, 63, 64};
            ItemMenuScreen.mode = 1;
            return;
         case 30:
         case 32:
         case 33:
            Game.tick(elapsed);
            break;
         default:
            break;
         }

         return;
      }
      // Loads the text packs and images the option screen needs, creates it and switches to state
      // 5; with its mode at 0, the next update fills its lists.
      case 12:
         GameCanvas.loadPack(9);
         GameCanvas.loadPack(10);
         loadGameTexts();
         loadExerciseTexts();
         optionMenu = new OptionMenuScreen(this);
         setScreenState(5);
         ImageCache.loadMenuImages(true);
         return;
      // Reverses state 12: it drops the option screen, releases its images and packs, and returns
      // to the main menu.
      case 13:
         optionMenu = null;
         ImageCache.releaseMenuImages(true, true);
         GameCanvas.unloadPack(9);
         GameCanvas.unloadPack(10);
         unloadGameTexts();
         unloadExerciseTexts();
         setScreenState(1);
         return;
      // The item screen loads the same text groups as the options but not packs 9 and 10; state 15
      // unloads pack 9 when it returns.
      case 14:
         loadGameTexts();
         loadExerciseTexts();
         itemMenu = new ItemMenuScreen(this);
         setScreenState(7);
         return;
      case 15:
         GameCanvas.unloadPack(9);
         unloadGameTexts();
         unloadExerciseTexts();
         itemMenu = null;
         setScreenState(1);
         return;
      // Only counts frames; drawCharacterChoice turns the count into the blink and bob animation.
      case 16:
         choiceFrame++;
         return;
      case 17:
         // splashTimer is reduced by the frame time in place. For example, 5000 at 50 ms frames
         // reaches 0 on the 100th update.
         if((splashTimer = (int)(splashTimer - elapsed)) <= 0) {
            // Game.setStage(-1) is called as the splash ends, before the main menu takes over and
            // the splash image and glyphs are freed.
            Game.setStage(-1);
            screenState = 1;
            inputEnabled = true;
            ImageCache.releaseImage(105);
            GameCanvas.clearGlyphImage(0, 2);
            return;
         }
         break;
      case 26:
         // Stays on the image screen until ImageCache.update returns true, then re-enables input
         // and shows the settings.
         if(ImageCache.update()) {
            setScreenState(6);
            inputEnabled = true;
         }
         break;
      case 30:
         Game.tick(elapsed);
         return;
      default:
         break;
      }

   }

   /**
    * Draws the current screen. List screens combine a header, drawItemList and the soft-key
    * medals, whose second argument varies with whether going back is allowed.
    */
   public final void paint(Graphics g) {
      switch(screenState) {
      case -1: {
         // The subtraction binds before the shift, so this centres image 0: a 100 px wide image
         // gives (240 - 100) >> 1 = 70.
         int x = 240 - ImageCache.getImageWidth(0) >> 1;
         int y = 320 - ImageCache.getImageHeight(0) >> 1;
         g.setColor(16777215);
         g.fillRect(0, 0, 240, 320);
         Renderer.drawImageAt(ImageCache.getImage(0), x, y, 20, g);
         return;
      }
      case 0:
         drawItemList(g, (int[])null, this.packCursor);
         // The header and medal variant 4 appear only with a loaded save, matching keyPressed,
         // where the back key here works only then.
         if(Game.saveLoaded) {
            drawHeader(g, 98);
            Renderer.drawMedals(g, (byte)0, (byte)4);
            return;
         }
         Renderer.drawMedals(g, (byte)0, (byte)-1);
         return;
      case 1:
         // The slot pages are drawn by GameCanvas, and input is turned off while they show.
         if(this.slotActive) {
            inputEnabled = false;
            GameCanvas.loadFontAt(1, 0);
            GameCanvas.drawPages(g);
            return;
         }
         inputEnabled = true;
         drawLogo(g);
         drawItemList(g, this.mainItems, this.mainCursor);
         Renderer.drawMedals(g, (byte)0, (byte)3);
         return;
      case 3:
         drawHeader(g, 77);
         drawItemList(g, stageItems, this.stageCursor);
         Renderer.drawMedals(g, (byte)0, (byte)4);
         return;
      case 5: {
         drawHeader(g, 81);
         OptionMenuScreen options = optionMenu;
         switch(OptionMenuScreen.mode) {
         case 1:
            options.menu.drawItemList(g, options.mainOptions, options.mainCursor);
            break;
         case 4: {
            // Draws the three sound entries directly rather than through drawItemList, each with a
            // region of image 98 at x 15.
            int[] sounds = options.soundOptions;
            int selected = options.soundCursor;
            Renderer.startSlot(3);
            for(byte row = 0; row < 3; row++) {
               // Centres three rows on y 190; the shift applies to the whole sum. For example,
               // with fontHeight 16 the offset is (48 + 40) >> 1 = 44, so the rows sit at 146, 182
               // and 218.
               int y = 190 - (3 * GameCanvas.fontHeight + 40 >> 1) + row * (20 + GameCanvas.fontHeight);
               if(row == selected) {
                  options.menu.drawPanel(g, 0, y + 1, 45, GameCanvas.getShapeWidth(sounds[row]));
                  Renderer.selectFontVariant(3, -1, -2);
                  Renderer.drawLabel(g, sounds[row], 45, y, 6);
               } else {
                  Renderer.selectFontVariant(3, 0, -2);
                  Renderer.drawLabel(g, sounds[row], 45, y, 6);
               }

               Renderer.drawImageRegion(g, ImageCache.getImage(98), options.panelRects[row][0], options.panelRects[row][1], options.panelRects[row][2], options.panelRects[row][3], 0, 15, y, 6);
            }
            break;
         }
         case 5:
            options.menu.drawItemList(g, options.extraOptions, options.extraCursor);
            break;
         case 6:
            options.menu.drawItemList(g, options.displayOptions, options.displayCursor);
            break;
         case 30:
         case 31:
         case 32:
         case 33:
         case 34:
         case 35:
            Game.drawMeter(g, options.selectedId, (byte)1);
            break;
         default:
            break;
         }

         // The plain medal variant is used for the list modes and for help pages before the last;
         // the last help page and every other text mode use variant -1.
         switch(OptionMenuScreen.mode) {
         case 1:
         case 2:
         case 4:
         case 5:
         case 6:
            break;
         case 34:
            if(options.selectedIndex == 1) {
               Renderer.drawMedals(g, (byte)-1, (byte)4);
               return;
            }
            break;
         default:
            Renderer.drawMedals(g, (byte)-1, (byte)4);
            return;
         }
         Renderer.drawMedals(g, (byte)0, (byte)4);
         return;
      }
      case 6:
         drawHeader(g, 79);
         drawItemList(g, this.settingsItems, this.settingsCursor);
         Renderer.drawMedals(g, (byte)0, (byte)4);
         return;
      case 7: {
         drawHeader(g, 80);
         ItemMenuScreen items = itemMenu;
         switch(ItemMenuScreen.mode) {
         case 1:
            items.menu.drawItemList(g, items.menuA, items.cursorA);
            break;
         case 2:
            items.menu.drawItemList(g, items.menuB, items.cursorB);
            break;
         case 3:
            items.menu.drawItemList(g, items.menuD, items.cursorD);
            break;
         case 4:
            items.menu.drawItemList(g, items.menuC, items.cursorC);
            break;
         case 30:
            Game.drawMeter(g, 53, (byte)0);
            break;
         case 32:
         case 33:
            Game.drawMeter(g, items.detailId, (byte)0);
            break;
         default:
            break;
         }

         // The detail pages (modes 30, 32 and 33) use medal variant -1, and the list modes use 0.
         switch(ItemMenuScreen.mode) {
         case 30:
         case 32:
         case 33:
            Renderer.drawMedals(g, (byte)-1, (byte)4);
            return;
         default:
            Renderer.drawMedals(g, (byte)0, (byte)4);
            return;
         }
      }
      case 9:
         drawLogo(g);
         Renderer.selectFontVariant(0, 0, -2);
         // Shows the message chosen when the exit prompt opened.
         Renderer.drawTextBox(g, this.exitMessageId, 5, 100, 136, 200, 0, 3);
         Renderer.drawMedals(g, (byte)0, (byte)1);
         return;
      case 10:
         drawHeader(g, 79);
         Renderer.selectFontVariant(0, 0, -2);
         if(this.eraseConfirm) {
            Renderer.drawTextBox(g, 68, 5, 100, 136, 200, 0, 3);
         } else {
            Renderer.drawTextBox(g, 67, 5, 100, 136, 200, 0, 3);
         }

         Renderer.drawMedals(g, (byte)0, (byte)4);
         return;
      case 11:
         Game.drawMainMenu(g);
         Renderer.drawMedals(g, (byte)0, (byte)4);
         return;
      case 16:
         drawCharacterChoice(g);
         return;
      case 17: {
         g.setColor(16363265);
         g.fillRect(0, 0, 240, 320);
         Renderer.drawImageAt(ImageCache.getImage(105), 0, 320, 36, g);
         Renderer.selectFontVariant(0, 2, -2);
         // The text's height is its line count at width 232 times the font height, so the box fits
         // the wrapped text exactly.
         int textHeight = GameCanvas.getLineCount(99, 232) * GameCanvas.fontHeight;
         // Subtracting -25 adds 25, so the text is centred and then pushed down. For example, a
         // height of 64 gives (320 - 64) >> 1 = 128, and 128 + 25 = 153.
         Renderer.drawTextBox(g, 99, 0, (320 - textHeight >> 1) - -25, 232, textHeight, 0, 24);
         return;
      }
      case 25:
         drawHeader(g, 78);
         drawItemList(g, this.extraItems, this.extraCursor);
         Renderer.drawMedals(g, (byte)0, (byte)4);
         break;
      case 26:
         ImageCache.draw(g);
         return;
      case 30:
         // The title comes from openDetail, so the header names the stage that was chosen while
         // locked.
         drawHeader(g, this.detailTitle);
         Game.drawMeter(g, 96, (byte)0);
         Renderer.drawMedals(g, (byte)-1, (byte)4);
         return;
      default:
         break;
      }

   }

   /**
    * Handles one key for the current screen. Keys 4 and 131072 move a cursor back, 256 and 262144
    * move it forward, 32, 4096 and 16384 select, and 8192 goes back. It returns true only for key
    * 4096 on the exit prompt.
    */
   public final boolean keyPressed(int key) {
      boolean exitRequested = false;
      switch(screenState) {
      case 0:
         switch(key) {
         case 4:
         case 131072:
            // Adding the count before the modulo keeps the index non-negative. For example, with 5
            // languages, moving back from 0 gives (0 - 1 + 5) % 5 = 4.
            this.packCursor = (this.packCursor - 1 + this.packCount) % this.packCount;
            return exitRequested;
         case 32:
         case 4096:
         case 16384: {
            // Read before lastSlot is overwritten; a first-ever choice has to reload the menu in
            // the new language instead of only saving.
            boolean firstSelection = Game.lastSlot < 0;
            Game.lastSlot = (byte)this.packCursor;
            GameCanvas.selectPack(this.packCursor);
            GameCanvas.loadPack(0);
            if(firstSelection) {
               // Sets run flag 4, then returns to the loading screen with no key actions, so all
               // menu assets are loaded again.
               GameCanvas.runFlags |= 4;
               GameCanvas.applyRunFlags();
               screenState = -1;
               GameCanvas.setKeyActions((int[])null);
               return exitRequested;
            }
            // A later language change is saved and the logo reloaded, and the settings screen is
            // shown again.
            Game.saveGame(false, false);
            ImageCache.reloadLogo();
            screenState = 6;
            return exitRequested;
         }
         case 256:
         case 262144:
            this.packCursor = (this.packCursor + 1) % this.packCount;
            return exitRequested;
         case 8192:
            if(Game.saveLoaded) {
               screenState = 6;
            }
            return exitRequested;
         default:
            return exitRequested;
         }
      case 1:
         // While the slot pages are open, every key clears comboFlags; only the back key closes
         // them, restoring the sound setting that was saved in Game.soundChoice.
         if(this.slotActive) {
            GameCanvas.comboFlags = 0;
            if(key == 8192) {
               GameCanvas.clearQueuedKeys();
               GameCanvas.freePages();
               this.slotActive = false;
               Game.soundEnabled = Game.soundChoice;
            }
            return exitRequested;
         }
         switch(key) {
         case 4:
         case 131072:
            this.mainCursor = (this.mainCursor - 1 + this.mainItems.length) % this.mainItems.length;
            return exitRequested;
         case 32:
         case 4096:
         case 16384:
            switch(this.mainItems[this.mainCursor]) {
            case 21:
               // Frees the menu images and fonts before starting play; the next loading pass
               // reloads them because assetsPending is set again.
               releaseMenuAssets();
               // -1 means no next stage is stored yet; both that case and a combo reset start at
               // stage 51.
               if(Game.nextStage == -1 || progressReset) {
                  Game.nextStage = 51;
               }
               Game.setStage(Game.nextStage);
               return exitRequested;
            case 22:
               // The stage list always opens at its first row.
               this.stageCursor = 0;
               setScreenState(3);
               return exitRequested;
            case 23:
               setScreenState(25);
               return exitRequested;
            case 24:
               setScreenState(6);
               return exitRequested;
            case 25:
               setScreenState(14);
               return exitRequested;
            case 26:
               setScreenState(12);
               return exitRequested;
            case 516:
               // Sound is turned off and all playing sounds stopped before the slot pages open;
               // closing them restores Game.soundChoice.
               Game.soundEnabled = false;
               GameCanvas.stopAllSounds(true);
               this.slotActive = true;
               GameCanvas.loadPages();
               GameCanvas.selectSlot(0);
               return exitRequested;
            case 517:
               Game.soundEnabled = false;
               GameCanvas.stopAllSounds(true);
               this.slotActive = true;
               GameCanvas.loadPages();
               GameCanvas.selectSlot(1);
               return exitRequested;
            case 518:
               Game.soundEnabled = false;
               GameCanvas.stopAllSounds(true);
               this.slotActive = true;
               GameCanvas.loadPages();
               GameCanvas.selectSlot(2);
               return exitRequested;
            default:
               return exitRequested;
            }
         case 256:
         case 262144:
            this.mainCursor = (this.mainCursor + 1) % this.mainItems.length;
            return exitRequested;
         case 8192:
            // pick the exit message depending on whether a day has passed since the start time
            if(Game.startTime != -1L && (int)(System.currentTimeMillis() / 86400000L - Game.startTime / 86400000L) < 1) {
               this.exitMessageId = 16;
            } else {
               this.exitMessageId = 15;
            }
            setScreenState(9);
            return exitRequested;
         default:
            return exitRequested;
         }
      case 3:
         switch(key) {
         case 4:
         case 131072:
            // The stage list wraps over unlockedCount rather than the array length, so hidden
            // locked entries are never reached.
            this.stageCursor = (this.stageCursor - 1 + unlockedCount) % unlockedCount;
            return exitRequested;
         case 32:
         case 4096:
         case 16384:
            // The cursor is also the stage position, so stageResults[cursor] is the lock state of
            // the selected entry even after tryPlaceSlot has swapped labels.
            switch(stageItems[this.stageCursor]) {
            // Entry 56 is never locked, because resetGameLocks sets its result to 0.
            case 56:
               releaseMenuAssets();
               Game.setStage(18);
               return exitRequested;
            case 57: {
               byte stage = (byte)this.stageCursor;
               // A locked stage opens the detail screen with its level, action and title instead
               // of starting, unless a combo has unlocked everything.
               if(stageResults[stage] == -1 && !this.allUnlocked) {
                  this.openDetail(1, 56, 84);
                  return exitRequested;
               }
               releaseMenuAssets();
               Game.setStage(21);
               return exitRequested;
            }
            case 58: {
               byte stage = (byte)this.stageCursor;
               if(stageResults[stage] == -1 && !this.allUnlocked) {
                  this.openDetail(2, 57, 85);
                  return exitRequested;
               }
               releaseMenuAssets();
               Game.setStage(30);
               return exitRequested;
            }
            case 59: {
               byte stage = (byte)this.stageCursor;
               if(stageResults[stage] == -1 && !this.allUnlocked) {
                  this.openDetail(6, 56, 87);
                  return exitRequested;
               }
               releaseMenuAssets();
               Game.setStage(27);
               return exitRequested;
            }
            case 60: {
               byte stage = (byte)this.stageCursor;
               if(stageResults[stage] == -1 && !this.allUnlocked) {
                  this.openDetail(6, 57, 88);
                  return exitRequested;
               }
               releaseMenuAssets();
               Game.setStage(33);
               return exitRequested;
            }
            case 62: {
               byte stage = (byte)this.stageCursor;
               if(stageResults[stage] == -1 && !this.allUnlocked) {
                  this.openDetail(6, 59, 90);
                  return exitRequested;
               }
               releaseMenuAssets();
               Game.setStage(39);
               return exitRequested;
            }
            case 63: {
               byte stage = (byte)this.stageCursor;
               if(stageResults[stage] == -1 && !this.allUnlocked) {
                  this.openDetail(6, 60, 91);
                  return exitRequested;
               }
               releaseMenuAssets();
               Game.setStage(42);
               return exitRequested;
            }
            case 64: {
               byte stage = (byte)this.stageCursor;
               if(stageResults[stage] == -1 && !this.allUnlocked) {
                  this.openDetail(6, 62, 92);
                  return exitRequested;
               }
               releaseMenuAssets();
               Game.setStage(45);
               return exitRequested;
            }
            default:
               return exitRequested;
            }
         case 256:
         case 262144:
            this.stageCursor = (this.stageCursor + 1) % unlockedCount;
            return exitRequested;
         case 8192:
            setScreenState(1);
            return exitRequested;
         default:
            return exitRequested;
         }
      // The option screen's keys act on OptionMenuScreen.mode. Each list mode wraps its own
      // cursor; select either opens a sub-list or resets Game and shows a text page chosen by
      // selectedId.
      case 5: {
         OptionMenuScreen options = optionMenu;
         switch(OptionMenuScreen.mode) {
         case 1:
            if(key == 131072 || key == 4) {
               options.mainCursor = (options.mainCursor - 1 + options.mainOptions.length) % options.mainOptions.length;
            }
            if(key == 256 || key == 262144) {
               options.mainCursor = (options.mainCursor + 1) % options.mainOptions.length;
            }
            if(key == 32 || key == 4096 || key == 16384) {
               switch(options.mainOptions[options.mainCursor]) {
               case 71:
                  OptionMenuScreen.mode = 6;
                  break;
               case 72:
                  OptionMenuScreen.mode = 5;
                  break;
               // Opens the help pages at the current selectedIndex; mode 34's update and keys then
               // move between helpPages entries.
               case 283:
                  Game.resetState();
                  options.selectedId = options.helpPages[options.selectedIndex];
                  OptionMenuScreen.mode = 34;
                  break;
               case 284:
                  Game.resetState();
                  options.selectedId = 282;
                  OptionMenuScreen.mode = 35;
                  break;
               case 285:
                  options.selectedId = 302;
                  Game.resetState();
                  OptionMenuScreen.mode = 30;
                  break;
               case 286:
                  OptionMenuScreen.mode = 4;
                  break;
               case 287:
                  Game.resetState();
                  options.selectedId = 288;
                  OptionMenuScreen.mode = 35;
                  break;
               default:
                  break;
               }
            }
            // Mode 2 is not handled here; the next update releases image 98 and moves to state 13.
            if(key == 8192) {
               OptionMenuScreen.mode = 2;
            }
            return exitRequested;
         case 4:
            if(key == 8192) {
               OptionMenuScreen.mode = 1;
            }
            if(key == 131072 || key == 4) {
               options.soundCursor = (options.soundCursor - 1 + options.soundOptions.length) % options.soundOptions.length;
            }
            if(key == 256 || key == 262144) {
               options.soundCursor = (options.soundCursor + 1) % options.soundOptions.length;
            }
            // Only a select key goes on to start one of the three sound texts; every other key has
            // already been handled above.
            if(key != 32 && key != 4096 && key != 16384) {
               return exitRequested;
            }
            switch(options.soundOptions[options.soundCursor]) {
            case 276:
               options.selectedId = 277;
               Game.resetState();
               OptionMenuScreen.mode = 33;
               return exitRequested;
            case 278:
               options.selectedId = 279;
               Game.resetState();
               OptionMenuScreen.mode = 33;
               return exitRequested;
            case 280:
               options.selectedId = 281;
               Game.resetState();
               OptionMenuScreen.mode = 33;
               return exitRequested;
            default:
               return exitRequested;
            }
         case 5:
            if(key == 131072 || key == 4) {
               options.extraCursor = (options.extraCursor - 1 + options.extraOptions.length) % options.extraOptions.length;
            }
            if(key == 256 || key == 262144) {
               options.extraCursor = (options.extraCursor + 1) % options.extraOptions.length;
            }
            // Every extra option maps to its own text id; Game is reset so the text starts from
            // the top, and back from that text returns to this list (mode 5).
            if(key == 32 || key == 4096 || key == 16384) {
               switch(options.extraOptions[options.extraCursor]) {
               case 56:
                  options.selectedId = 304;
                  break;
               case 57:
                  options.selectedId = 310;
                  break;
               case 58:
                  options.selectedId = 313;
                  break;
               case 59:
                  options.selectedId = 317;
                  break;
               case 62:
                  options.selectedId = 329;
                  break;
               case 63:
                  options.selectedId = 332;
                  break;
               case 64:
                  options.selectedId = 334;
                  break;
               case 70:
                  options.selectedId = 324;
                  break;
               default:
                  break;
               }
               Game.resetState();
               OptionMenuScreen.mode = 31;
            }
            if(key == 8192) {
               OptionMenuScreen.mode = 1;
            }
            return exitRequested;
         case 6:
            if(key == 131072 || key == 4) {
               options.displayCursor = (options.displayCursor - 1 + options.displayOptions.length) % options.displayOptions.length;
            }
            if(key == 256 || key == 262144) {
               options.displayCursor = (options.displayCursor + 1) % options.displayOptions.length;
            }
            if(key == 32 || key == 4096 || key == 16384) {
               switch(options.displayOptions[options.displayCursor]) {
               case 73:
                  options.selectedId = 194;
                  break;
               case 74:
                  options.selectedId = 191;
                  break;
               case 75:
                  options.selectedId = 201;
                  break;
               case 76:
                  options.selectedId = 272;
                  break;
               default:
                  break;
               }
               Game.resetState();
               OptionMenuScreen.mode = 32;
            }
            if(key == 8192) {
               OptionMenuScreen.mode = 1;
            }
            return exitRequested;
         // The text modes 30 to 35 pass the four move keys to Game for scrolling; back returns to
         // the list that opened them.
         case 30:
            if(key == 131072 || key == 262144 || key == 256 || key == 4) {
               Game.handleKey(key);
            }
            if(key == 8192) {
               OptionMenuScreen.mode = 1;
            }
            return exitRequested;
         case 31:
            if(key == 131072 || key == 262144 || key == 256 || key == 4) {
               Game.handleKey(key);
            }
            if(key == 8192) {
               OptionMenuScreen.mode = 5;
            }
            return exitRequested;
         case 32:
            if(key == 131072 || key == 262144 || key == 256 || key == 4) {
               Game.handleKey(key);
            }
            if(key == 8192) {
               OptionMenuScreen.mode = 6;
            }
            return exitRequested;
         case 33:
            if(key == 131072 || key == 262144 || key == 256 || key == 4) {
               Game.handleKey(key);
            }
            if(key == 8192) {
               OptionMenuScreen.mode = 4;
            }
            return exitRequested;
         case 34:
            switch(key) {
            case 4:
            case 256:
            case 131072:
            case 262144:
               Game.handleKey(key);
               return exitRequested;
            case 32:
            case 4096:
            case 16384:
               // There are two help pages, so select advances only from index 0, and a later
               // select on page 1 does nothing.
               if(options.selectedIndex != 1) {
                  options.selectedIndex++;
                  options.selectedId = options.helpPages[options.selectedIndex];
                  Game.resetState();
               }
               return exitRequested;
            case 8192:
               // Back steps to the previous page; from the first page it leaves to the main option
               // list with the index reset to 0.
               if(options.selectedIndex > 0) {
                  options.selectedIndex--;
                  options.selectedId = options.helpPages[options.selectedIndex];
                  Game.resetState();
                  return exitRequested;
               }
               options.selectedIndex = 0;
               OptionMenuScreen.mode = 1;
               return exitRequested;
            default:
               return exitRequested;
            }
         case 35:
            if(key == 131072 || key == 262144 || key == 256 || key == 4) {
               Game.handleKey(key);
            }
            if(key == 8192) {
               OptionMenuScreen.mode = 1;
            }
            return exitRequested;
         default:
            return exitRequested;
         }
      }
      case 6:
         switch(key) {
         case 4:
         case 131072:
            this.settingsCursor = (this.settingsCursor - 1 + this.settingsItems.length) % this.settingsItems.length;
            return exitRequested;
         case 32:
         case 4096:
         case 16384:
            switch(this.settingsItems[this.settingsCursor]) {
            case 3:
               // The language list opens with the current language highlighted, or the first one
               // if none has been chosen.
               if(Game.lastSlot >= 0) {
                  this.packCursor = Game.lastSlot;
               } else {
                  this.packCursor = 0;
               }
               setScreenState(0);
               return exitRequested;
            case 7:
               setScreenState(11);
               return exitRequested;
            case 28:
               inputEnabled = false;
               // The current phase decides which of the two characters (0 or 12) is highlighted
               // first.
               characterChoice = Renderer.phase;
               setScreenState(16);
               loadCharacterAssets();
               return exitRequested;
            case 29:
               inputEnabled = false;
               // Input stays off until ImageCache.update reports it is done in update state 26.
               setScreenState(26);
               ImageCache.initImages();
               return exitRequested;
            case 33:
               // Both entries lead to state 10; the flag decides the prompt text and whether
               // confirming erases data.
               this.eraseConfirm = true;
               setScreenState(10);
               return exitRequested;
            case 34:
               this.eraseConfirm = false;
               setScreenState(10);
               return exitRequested;
            default:
               return exitRequested;
            }
         case 256:
         case 262144:
            this.settingsCursor = (this.settingsCursor + 1) % this.settingsItems.length;
            return exitRequested;
         case 8192:
            setScreenState(1);
            return exitRequested;
         default:
            return exitRequested;
         }
      case 7: {
         ItemMenuScreen items = itemMenu;
         // The item screen mirrors the option screen: menuA leads to menuB, which opens menuD
         // (mode 3) or menuC (mode 4), and these set detailId for the text modes 32 and 33.
         switch(ItemMenuScreen.mode) {
         case 1:
            if(key == 131072 || key == 4) {
               items.cursorA = (items.cursorA - 1 + items.menuA.length) % items.menuA.length;
            }
            if(key == 256 || key == 262144) {
               items.cursorA = (items.cursorA + 1) % items.menuA.length;
            }
            if(key == 32 || key == 4096 || key == 16384) {
               switch(items.menuA[items.cursorA]) {
               case 30:
                  ItemMenuScreen.mode = 2;
                  break;
               case 32:
                  Game.resetState();
                  ItemMenuScreen.mode = 30;
                  break;
               default:
                  break;
               }
            }
            // Back from the top item list goes through state 15, which unloads the texts and
            // returns to the main menu.
            if(key == 8192) {
               setScreenState(15);
            }
            return exitRequested;
         case 2:
            if(key == 131072 || key == 4) {
               items.cursorB = (items.cursorB - 1 + items.menuB.length) % items.menuB.length;
            }
            if(key == 256 || key == 262144) {
               items.cursorB = (items.cursorB + 1) % items.menuB.length;
            }
            if(key == 32 || key == 4096 || key == 16384) {
               switch(items.menuB[items.cursorB]) {
               case 71:
                  ItemMenuScreen.mode = 3;
                  break;
               case 72:
                  ItemMenuScreen.mode = 4;
                  break;
               default:
                  break;
               }
            }
            if(key == 8192) {
               ItemMenuScreen.mode = 1;
            }
            return exitRequested;
         case 3:
            if(key == 131072 || key == 4) {
               items.cursorD = (items.cursorD - 1 + items.menuD.length) % items.menuD.length;
            }
            if(key == 256 || key == 262144) {
               items.cursorD = (items.cursorD + 1) % items.menuD.length;
            }
            if(key == 32 || key == 4096 || key == 16384) {
               switch(items.menuD[items.cursorD]) {
               case 73:
                  items.detailId = 192;
                  break;
               case 74:
                  items.detailId = 187;
                  break;
               case 75:
                  items.detailId = 196;
                  break;
               case 76:
                  items.detailId = 202;
                  break;
               default:
                  break;
               }
               Game.resetState();
               ItemMenuScreen.mode = 32;
            }
            if(key == 8192) {
               ItemMenuScreen.mode = 2;
            }
            return exitRequested;
         case 4:
            if(key == 131072 || key == 4) {
               items.cursorC = (items.cursorC - 1 + items.menuC.length) % items.menuC.length;
            }
            if(key == 262144 || key == 256) {
               items.cursorC = (items.cursorC + 1) % items.menuC.length;
            }
            if(key == 32 || key == 4096 || key == 16384) {
               switch(items.menuC[items.cursorC]) {
               case 56:
                  items.detailId = 303;
                  break;
               case 57:
                  items.detailId = 306;
                  break;
               case 58:
                  items.detailId = 312;
                  break;
               case 59:
                  items.detailId = 315;
                  break;
               case 62:
                  items.detailId = 328;
                  break;
               case 63:
                  items.detailId = 331;
                  break;
               case 64:
                  items.detailId = 333;
                  break;
               case 70:
                  items.detailId = 323;
                  break;
               default:
                  break;
               }
               Game.resetState();
               ItemMenuScreen.mode = 33;
            }
            if(key == 8192) {
               ItemMenuScreen.mode = 2;
            }
            return exitRequested;
         case 30:
            if(key == 131072 || key == 262144 || key == 256 || key == 4) {
               Game.handleKey(key);
            }
            if(key == 8192) {
               ItemMenuScreen.mode = 1;
            }
            return exitRequested;
         case 32:
            if(key == 131072 || key == 262144 || key == 256 || key == 4) {
               Game.handleKey(key);
            }
            if(key == 8192) {
               ItemMenuScreen.mode = 3;
            }
            return exitRequested;
         case 33:
            if(key == 131072 || key == 262144 || key == 256 || key == 4) {
               Game.handleKey(key);
            }
            if(key == 8192) {
               ItemMenuScreen.mode = 4;
            }
            return exitRequested;
         default:
            return exitRequested;
         }
      }
      case 9:
         // Only 4096 confirms the exit, and the state is left unchanged. 8192 breaks out to the
         // shared return to the main menu, and any other key is ignored.
         if(key == 4096) {
            exitRequested = true;
         }
         if(key == 8192) {
            break;
         }
         return exitRequested;
      case 10:
         switch(key) {
         case 4096:
            // Confirming calls Game.eraseData and GameScreen.initMarks only for the erase prompt;
            // both prompts then call Game.setStage(0) before the settings screen is set.
            if(this.eraseConfirm) {
               Game.eraseData();
               GameScreen.initMarks();
            }
            Game.setStage(0);
            break;
         case 8192:
            break;
         default:
            return exitRequested;
         }
         setScreenState(6);
         return exitRequested;
      case 11:
         // Game's menu reports when it is finished; either that or the back key returns to the
         // settings.
         if(Game.handleMenuKey(key)) {
            setScreenState(6);
         }
         if(key == 8192) {
            setScreenState(6);
         }
         return exitRequested;
      case 16:
         switch(key) {
         // Keys 16 and 32768 pick the first character (0), and 64 and 65536 pick the second (12);
         // the choice is only applied on select.
         case 16:
         case 32768:
            characterChoice = 0;
            return exitRequested;
         case 32:
         case 4096:
         case 16384:
            // Select applies and saves the phase, and back discards it; both release the character
            // images and re-enable input.
            Renderer.setPhase(characterChoice);
            Game.saveGame(false, false);
            break;
         case 64:
         case 65536:
            characterChoice = 12;
            return exitRequested;
         case 8192:
            break;
         default:
            return exitRequested;
         }
         setScreenState(6);
         releaseCharacterAssets();
         inputEnabled = true;
         return exitRequested;
      case 25:
         switch(key) {
         case 4:
         case 131072:
            this.extraCursor = (this.extraCursor - 1 + this.extraItems.length) % this.extraItems.length;
            return exitRequested;
         case 32:
         case 4096:
         case 16384:
            switch(this.extraItems[this.extraCursor]) {
            case 65:
               Game.setStage(24);
               return exitRequested;
            case 66:
               Game.setStage(55);
               return exitRequested;
            default:
               return exitRequested;
            }
         case 256:
         case 262144:
            this.extraCursor = (this.extraCursor + 1) % this.extraItems.length;
            return exitRequested;
         case 8192:
            setScreenState(1);
            return exitRequested;
         default:
            return exitRequested;
         }
      case 26:
         ImageCache.handleKey(key);
         return exitRequested;
      case 30:
         Game.handleKey(key);
         if(key == 8192) {
            // The detail screen was opened from the stage list, so back returns there rather than
            // to the main menu.
            setScreenState(3);
         }
         return exitRequested;
      default:
         return exitRequested;
      }

      // Reached only from the exit prompt's back key.
      setScreenState(1);
      return exitRequested;
   }

   /**
    * Draws the 27x27 header icon from image 1 at (5, 10) and the title text beside it at x 37.
    */
   public static void drawHeader(Graphics g, int textId) {
      Renderer.drawImageRegion(g, ImageCache.getImage(1), 0, 0, 27, 27, 0, 5, 10, 20);
      Renderer.drawTitle(g, textId, 37, 12, 20);
   }

   /**
    * Reports whether a menu page is up: not during loading or the splash, and on the language list
    * only when a save exists, since a first-time choice is not yet a menu.
    */
   public static boolean isInMenu() {
      switch(screenState) {
      case -1:
      case 17:
         return false;
      case 0:
         return Game.saveLoaded;
      default:
         return true;
      }
   }

   /**
    * Rebuilds the stage list with the first stage open and the rest locked, and sets what each
    * stage needs to unlock. It also shows five rows (positions 0 to 4); positions 5 to 7 appear
    * only as tryPlaceSlot unlocks them.
    */
   public static void resetGameLocks() {
      stageItems = new int[]{56, 57, 58, 59, 60, 62, 63, 64};
      stageIndex1 = -1;
      stageIndex2 = -1;
      stageIndex3 = -1;
      stageIndex4 = -1;
      stageIndex5 = -1;
      stageIndex6 = -1;
      stageIndex7 = -1;
      stageRequirements = new byte[stageItems.length];
      stageResults = new byte[stageItems.length];
      stageRequirements[0] = 0;
      stageResults[0] = 0;

      // every stage but the first starts locked
      for(int index = 1; index < stageResults.length; ++index) {
         stageResults[index] = -1;
      }

      stageIndex1 = 1;
      // tryPlaceSlot compares the level with the requirement minus 1: position 1 needs level 0,
      // position 2 level 1, and positions 3 to 7 level 5.
      stageRequirements[stageIndex1] = 1;
      // Four increments for positions 1 to 4; from the initial 1 this gives 5 visible rows.
      // Positions 5 to 7 add their own rows when they unlock.
      ++unlockedCount;
      stageIndex2 = 2;
      stageRequirements[stageIndex2] = 2;
      ++unlockedCount;
      stageIndex3 = 3;
      stageRequirements[stageIndex3] = 6;
      ++unlockedCount;
      stageIndex4 = 4;
      stageRequirements[stageIndex4] = 6;
      ++unlockedCount;
      stageIndex5 = 5;
      stageRequirements[stageIndex5] = 6;
      stageIndex6 = 6;
      stageRequirements[stageIndex6] = 6;
      stageIndex7 = 7;
      stageRequirements[stageIndex7] = 6;
      lockResetPending = false;
   }

   /**
    * Draws a vertical list of text ids, or of languageNames when items is null. The selected row
    * gets drawPanel's highlight, and in the stage list locked rows get a lock icon and a wider
    * indent.
    */
   private void drawItemList(Graphics g, int[] items, int cursor) {
      int count = items != null?items.length:GameCanvas.languageNames.length;
      if(screenState == 3) {
         // The stage list always shows exactly the unlocked number of rows, whatever the array
         // length.
         count = unlockedCount;
      }

      // Centres at most 50 rows around y 160 using 10 px per half row. For example, 9 entries give
      // 160 - 8 * 10 = 80.
      this.listTop = 160 - (Math.min(count, 50) - 1) * 10;

      for(int row = 0; row < Math.min(count, 50); row++) {
         // long lists keep the selection fixed on row 25 and scroll the entries
         if(row == (count > 50?25:cursor)) {
            Renderer.selectFontVariant(3, -1, -2);
            if(count > 50) {
               if(items != null) {
                  this.drawPanel(g, 0, this.listTop + 25 * (7 + GameCanvas.fontHeight) + 1, 15 + (screenState == 3?20:0), GameCanvas.getShapeWidth(items[cursor]));
               } else {
                  this.drawPanel(g, 0, this.listTop + 25 * (7 + GameCanvas.fontHeight) + 1, 15 + (screenState == 3?20:0), GameCanvas.measureText(GameCanvas.languageNames[row]));
               }
            } else if(items != null) {
               this.drawPanel(g, 0, this.listTop + row * (7 + GameCanvas.fontHeight) + 1, 15 + (screenState == 3?20:0), GameCanvas.getShapeWidth(items[row]));
            } else {
               this.drawPanel(g, 0, this.listTop + row * (7 + GameCanvas.fontHeight) + 1, 15 + (screenState == 3?20:0), GameCanvas.measureText(GameCanvas.languageNames[row]));
            }
         } else {
            Renderer.selectFontVariant(3, 0, -2);
         }

         // Past 50 entries the list wraps around the cursor. For example, with 60 entries and
         // cursor 0, row 25 shows entry 0 and row 0 shows entry (0 - 25 + 60) % 60 = 35.
         int index = count > 50?(row + cursor - 25 + count) % count:row;
         // the first slot entry blinks in the main menu
         if((items != this.mainItems || items[index] != 516 || this.blinkPhase <= 8) && (row < unlockedCount || screenState != 3)) {
            if(items != null) {
               // Stage rows are indented 35 instead of 15 to leave room for the lock icon drawn at
               // x 22.
               Renderer.drawLabel(g, items[index], 15 + (screenState == 3?20:0), this.listTop + row * (7 + GameCanvas.fontHeight), 6);
            } else {
               Renderer.drawText(g, GameCanvas.decodeText(GameCanvas.languageNames[row]), 15, this.listTop + row * (7 + GameCanvas.fontHeight), 6);
            }

            if(screenState == 3 && stageResults[(byte)index] == -1) {
               int y = this.listTop + row * (7 + GameCanvas.fontHeight);
               byte frame = (byte)(row == (count > 50?25:cursor)?1:0);
               if(screenState == 3) {
                  // The selected row uses lock frame 1 and the others frame 0.
                  Renderer.drawImageRegion(g, ImageCache.getImage(96), lockIconRects[frame][0], lockIconRects[frame][1], lockIconRects[frame][2], lockIconRects[frame][3], 0, 22, y, 3);
               }
            }
         }
      }

      // The scroll arrows from image 7 are drawn above and below the list only when it is long
      // enough to scroll.
      if(count > 50) {
         Renderer.drawImageRegion(g, ImageCache.getImage(7), 0, 0, 16, 11, 0, 64, this.listTop - 20, 3);
         Renderer.drawImageRegion(g, ImageCache.getImage(7), 0, 11, 16, 11, 0, 64, this.listTop + 49 * (7 + GameCanvas.fontHeight) + 20, 3);
      }

   }

   /**
    * Records the stage's level (stored plus one), the pending action and the header text, then
    * resets Game and shows the locked-stage detail screen.
    */
   private void openDetail(int level, int action, int title) {
      Game.lockedGameLevel = level + 1;
      Game.pendingAction = action;
      this.detailTitle = title;
      Game.resetState();
      setScreenState(30);
   }

   /**
    * Tries to unlock the stage at the given position for a level. It returns true, changing
    * nothing, when the level is not the requirement minus 1 or the stage is already open. It
    * returns false when the unlock path was taken, storing the level, saving the game and adding
    * rows for positions 5 to 7.
    */
   public static boolean tryPlaceSlot(int level, byte stage) {
      if(level == stageRequirements[stage] - 1 && stageResults[stage] == -1) {
         byte result = (byte)level;
         byte target = stage;
         if(stage < stageResults.length && stageResults[target] == -1) {
            if(target == stageIndex5) {
               ++unlockedCount;
            }

            // For example, unlocking position 6 while 5 is still locked swaps the indices to
            // stageIndex5 = 6 and stageIndex6 = 5, so position 5 now shows 63 and is unlocked, and
            // position 6 shows 62 and stays locked. The new row appears right after the open ones.
            if(target == stageIndex6) {
               // swap with the previous stage while that one is still locked
               if(stageResults[stageIndex5] == -1) {
                  byte swap = stageIndex5;
                  stageIndex5 = stageIndex6;
                  stageIndex6 = swap;
                  stageItems[stageIndex5] = 62;
                  stageItems[stageIndex6] = 63;
                  stageRequirements[stageIndex5] = 6;
                  stageRequirements[stageIndex6] = 6;
                  target = stageIndex6;
               }

               // The row count grows whether or not a swap happened.
               ++unlockedCount;
            }

            if(target == stageIndex7) {
               if(stageResults[stageIndex6] == -1) {
                  byte swap = stageIndex6;
                  stageIndex6 = stageIndex7;
                  stageIndex7 = swap;
                  stageItems[stageIndex6] = 63;
                  stageItems[stageIndex7] = 64;
                  stageRequirements[stageIndex6] = 6;
                  stageRequirements[stageIndex7] = 6;
                  target = stageIndex7;
               }

               ++unlockedCount;
            }

            // The level is stored at target, which after a swap is the earlier position that the
            // list now reaches.
            stageResults[target] = result;
            Game.saveGame(false, false);
         }

         return false;
      }

      return true;
   }

   /**
    * One loading step per call, selected by the step value (0, 10, ... 90); any other value and
    * every call after step 90 do nothing until releaseMenuAssets sets assetsPending again.
    */
   public static void loadMenuAssets(int step) {
      if(assetsPending) {
         switch(step) {
         case 0:
            ImageCache.reloadLogo();
            return;
         case 10:
            ImageCache.ensureImage(96);
            ImageCache.ensureImage(3);
            return;
         case 20:
            ImageCache.ensureImage(7);
            return;
         case 30:
            ImageCache.ensureImage(4);
            return;
         case 40:
            return;
         case 50:
            GameCanvas.loadFont(3, 0);
            return;
         case 60:
            GameCanvas.loadPlainFont(3);
            return;
         case 70:
            GameCanvas.loadFont(0, 0);
            return;
         case 80:
            GameCanvas.freeFont(0);
            return;
         case 90:
            ImageCache.loadMenuImages(false);
            // Only the last step clears the flag, so a reload interrupted before step 90 starts
            // again from its first step on the next pass.
            assetsPending = false;
            break;
         default:
            break;
         }
      }

   }

   /**
    * Frees the menu images and glyphs and marks them for reloading by loadMenuAssets.
    */
   public static void releaseMenuAssets() {
      ImageCache.releaseImage(1);
      ImageCache.releaseImage(96);
      ImageCache.releaseImage(3);
      ImageCache.releaseImage(7);
      ImageCache.releaseImage(4);
      GameCanvas.clearGlyphImage(3, 0);
      GameCanvas.clearGlyphImage(3, -1);
      GameCanvas.clearGlyphImage(0, 0);
      assetsPending = true;
   }

   /**
    * Loads the images and plain font drawn by the character choice screen; releaseCharacterAssets
    * undoes it when state 16 is left.
    */
   public static void loadCharacterAssets() {
      ImageCache.ensureImage(32);
      ImageCache.ensureImage(26);
      ImageCache.ensureImage(29);
      ImageCache.ensureImage(30);
      ImageCache.ensureImage(27);
      ImageCache.ensureImage(28);
      ImageCache.ensureImage(23);
      ImageCache.ensureImage(24);
      ImageCache.ensureImage(20);
      ImageCache.ensureImage(21);
      GameCanvas.loadPlainFont(0);
   }

   public static void releaseCharacterAssets() {
      ImageCache.releaseImage(32);
      ImageCache.releaseImage(26);
      ImageCache.releaseImage(29);
      ImageCache.releaseImage(30);
      ImageCache.releaseImage(27);
      ImageCache.releaseImage(28);
      ImageCache.releaseMenuImages(false, false);
      GameCanvas.freeFont(0);
   }

   /**
    * Entering the main menu clears comboFlags, so combo bits left over from another screen cannot
    * trigger an unlock in update state 1.
    */
   public static void setScreenState(int state) {
      if(state == 1) {
         GameCanvas.comboFlags = 0;
      }

      screenState = state;
   }

   public static int getScreenState() {
      return screenState;
   }

   public static boolean isStartScreen() {
      return screenState == -1;
   }

   public static void drawLogo(Graphics g) {
      Renderer.drawImageAt(ImageCache.getImage(1), 120, 23, 3, g);
   }

   /**
    * Draws the two character buttons with the highlighted one blinking and an arrow above it. The
    * last argument of each animated frame, 0 and 12, matches the two values characterChoice takes.
    */
   public static void drawCharacterChoice(Graphics g) {
      Renderer.drawCharacterPortrait(g, 1, false);
      drawLogo(g);
      drawButtonFrame(g, 16, 116);
      drawButtonFrame(g, 123, 116);
      // Each button's clip keeps its character animation inside the 98x107 frame interior.
      Renderer.setClipRect(g, 18, 117, 98, 107);
      Renderer.drawAnimatedFrame(g, 0, 1, 0, false, true, false, false, -140, 45, 0);
      Renderer.setClipRect(g, 123, 117, 98, 107);
      Renderer.drawAnimatedFrame(g, 0, 1, 0, false, true, false, false, -35, 45, 12);
      Renderer.resetClip(g);
      if(characterChoice == 0) {
         // The selection frame shows during 5 of every 10 frames, and the arrow bobs down 0 to 9
         // px over the same cycle.
         if(choiceFrame % 10 < 5) {
            drawSelectionFrame(g, 15, 115);
         }

         Renderer.drawImageAt(ImageCache.getImage(28), 68, 95 + choiceFrame % 10, 17, g);
      } else {
         if(choiceFrame % 10 < 5) {
            drawSelectionFrame(g, 121, 115);
         }

         Renderer.drawImageAt(ImageCache.getImage(28), 173, 95 + choiceFrame % 10, 17, g);
      }

      Renderer.selectFontVariant(0, -1, -2);
      Renderer.drawTextBox(g, 8, 16, 228, 208, 52, 0, 17);
      // Medal variant 4 is used with a loaded save and -1 without one.
      Renderer.drawMedals(g, (byte)0, Game.saveLoaded?(byte)4:(byte)-1);
   }

   /**
    * Assembles the button frame from image 26: corners first, then the tiled edges, then the inner
    * fill. For example, the fill starts at x + 2 and y 121 and is 96 by 99 px.
    */
   private static void drawButtonFrame(Graphics g, int x, int y) {
      for(int part = 0; part < 4; ++part) {
         Renderer.drawImageRegion(g, ImageCache.getImage(26), buttonFrameRects[part][0], buttonFrameRects[part][1], buttonFrameRects[part][2], buttonFrameRects[part][3], 0, x + buttonFrameRects[part][5], 116 + buttonFrameRects[part][6], buttonFrameRects[part][7]);
      }

      for(int part = 4; part < 6; ++part) {
         Renderer.tileImageX(g, ImageCache.getImage(26), buttonFrameRects[part][0], buttonFrameRects[part][1], buttonFrameRects[part][2], buttonFrameRects[part][3], x + buttonFrameRects[part][5], 116 + buttonFrameRects[part][6], buttonFrameRects[part][4], buttonFrameRects[part][7]);
      }

      for(int part = 6; part < 8; ++part) {
         Renderer.tileImageY(g, ImageCache.getImage(26), buttonFrameRects[part][0], buttonFrameRects[part][1], buttonFrameRects[part][2], buttonFrameRects[part][3], x + buttonFrameRects[part][5], 116 + buttonFrameRects[part][6], buttonFrameRects[part][4], buttonFrameRects[part][7]);
      }

      g.setColor(15919842);
      Renderer.fillRect(g, x + buttonFrameRects[6][2], 116 + buttonFrameRects[4][3], buttonFrameRects[4][4] + 6, buttonFrameRects[6][4]);
   }

   /**
    * Builds the selection frame from image 27 in the same corner, horizontal edge and vertical
    * edge order as drawButtonFrame, but with no fill so the button shows through.
    */
   private static void drawSelectionFrame(Graphics g, int x, int y) {
      for(int part = 0; part < 4; ++part) {
         Renderer.drawImageRegion(g, ImageCache.getImage(27), selectionFrameRects[part][0], selectionFrameRects[part][1], selectionFrameRects[part][2], selectionFrameRects[part][3], 0, x + selectionFrameRects[part][5], 115 + selectionFrameRects[part][6], selectionFrameRects[part][7]);
      }

      for(int part = 4; part < 6; ++part) {
         Renderer.tileImageX(g, ImageCache.getImage(27), selectionFrameRects[part][0], selectionFrameRects[part][1], selectionFrameRects[part][2], selectionFrameRects[part][3], x + selectionFrameRects[part][5], 115 + selectionFrameRects[part][6], selectionFrameRects[part][4], selectionFrameRects[part][7]);
      }

      for(int part = 6; part < 8; ++part) {
         Renderer.tileImageY(g, ImageCache.getImage(27), selectionFrameRects[part][0], selectionFrameRects[part][1], selectionFrameRects[part][2], selectionFrameRects[part][3], x + selectionFrameRects[part][5], 115 + selectionFrameRects[part][6], selectionFrameRects[part][4], selectionFrameRects[part][7]);
      }

   }

   /**
    * Loads the text packs shared by the option and item screens; unloadGameTexts frees the same
    * eight packs.
    */
   private static void loadGameTexts() {
      GameCanvas.loadPack(11);
      GameCanvas.loadPack(12);
      GameCanvas.loadPack(13);
      GameCanvas.loadPack(16);
      GameCanvas.loadPack(14);
      GameCanvas.loadPack(17);
      GameCanvas.loadPack(18);
      GameCanvas.loadPack(19);
   }

   private static void unloadGameTexts() {
      GameCanvas.unloadPack(11);
      GameCanvas.unloadPack(12);
      GameCanvas.unloadPack(13);
      GameCanvas.unloadPack(16);
      GameCanvas.unloadPack(17);
      GameCanvas.unloadPack(18);
      GameCanvas.unloadPack(19);
      GameCanvas.unloadPack(14);
   }

   /**
    * The second group of text packs both submenus need, freed again by unloadExerciseTexts.
    */
   private static void loadExerciseTexts() {
      GameCanvas.loadPack(6);
      GameCanvas.loadPack(8);
      GameCanvas.loadPack(5);
      GameCanvas.loadPack(7);
   }

   private static void unloadExerciseTexts() {
      GameCanvas.unloadPack(6);
      GameCanvas.unloadPack(8);
      GameCanvas.unloadPack(5);
      GameCanvas.unloadPack(7);
   }

   /**
    * Draws the highlight bar at the standard 100 px width, indented 15, at the given y.
    */
   public final void drawSlotPanel(Graphics g, int y) {
      this.drawPanel(g, 0, y, 15, 100);
   }

   /**
    * Draws the highlight bar behind a selected entry and advances the shared blink and scroll
    * state; it is called once for each drawn highlight, so the animation speed follows the paint
    * rate.
    */
   private void drawPanel(Graphics g, int unused, int y, int x, int width) {
      // the cursor bounces between 0 and 15
      if(this.blinkRising) {
         // Rising values are 0, 2, ... 16, and 16 ends the rise; falling goes 14, ... 0. The arrow
         // x is 4 + phase / 5, so it moves between 4 and 7.
         this.blinkPhase = (this.blinkPhase + 2) % 17;
         if(this.blinkPhase >= 15) {
            this.blinkRising = false;
         }
      } else {
         this.blinkPhase = (this.blinkPhase - 2) % 17;
         if(this.blinkPhase <= 0) {
            this.blinkRising = true;
         }
      }

      barVisible = x + width < 100;
      // The bar is at least 100 px wide even for short text.
      if(width < 100) {
         width = 100;
      }

      // A 7 px left cap, a tiled middle from x 7 to x + width, and a 7 px right cap, all cut from
      // image 3.
      Renderer.drawImageRegion(g, ImageCache.getImage(3), 0, 0, 7, 24, 0, 0, y, 6);
      Renderer.tileImageX(g, ImageCache.getImage(3), 8, 0, 35, 24, 7, y, width + (x - 7), 6);
      Renderer.drawImageRegion(g, ImageCache.getImage(3), 44, 0, 7, 24, 0, x + width, y, 6);
      Renderer.drawImageAt(ImageCache.getImage(4), 4 + this.blinkPhase / this.blinkDivisor, y - 1, 6, g);
      // The target is how far the bar's right end passes x 150, floored at 0. For example, x 15
      // and width 180 give 15 + 180 + 7 - 150 = 52.
      if((scrollTarget = x + width + 7 - 150) < 0) {
         scrollTarget = 0;
      }

      // ease the scroll offset towards its target
      if(scrollX != scrollTarget) {
         if(scrollX > scrollTarget) {
            // Moves a quarter of the gap per call, at least 1. For example, going from 0 to 52 it
            // reaches 13, 22 and 29, and so on, so the last steps are 1 px.
            scrollX -= Math.max(1, (scrollX - scrollTarget) / 4);
            return;
         }
         scrollX += Math.max(1, (scrollTarget - scrollX) / 4);
         return;
      }
      scrollX = scrollTarget;
   }
}
