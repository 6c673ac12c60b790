/**
 * Keeps the option lists and cursors of a GameMenuScreen's options page; the constructor stores the
 * menu and resets mode, and panelRects lists four 27-pixel source cells.
 */
final class OptionMenuScreen {

  public static int mode;
  
  int[] helpPages;
  
  int[] mainOptions;
  
  int[] displayOptions;
  
  int[] soundOptions;
  
  int[] extraOptions;
  
  int mainCursor = 0;
  
  int soundCursor = 0;
  
  GameMenuScreen menu;
  
  int extraCursor = 0;
  
  int displayCursor = 0;
  
  int optionTotal = 0;
  
  int selectedId = 0;
  
  int[][] panelRects = { { 0, 0, 27, 27 }, { 0, 27, 27, 27 }, { 0, 54, 27, 27 }, { 27, 0, 27, 27 } };
  
  int selectedIndex = 0;
  
  OptionMenuScreen(GameMenuScreen p) {
    this.menu = p;
    mode = 0;
  }
  
}
