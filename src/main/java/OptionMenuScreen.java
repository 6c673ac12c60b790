/**
 * Keeps layout fields for an option grid owned by a GameMenuScreen; the constructor stores the
 * owner and resets created, and frameRects lists four 27-pixel source cells.
 */
final class OptionMenuScreen {

  public static int created;
  
  int[] widths;
  
  int[] heights;
  
  int[] xOffsets;
  
  int[] yOffsets;
  
  int[] spacings;
  
  int offsetX = 0;
  
  int offsetY = 0;
  
  GameMenuScreen owner;
  
  int gapX = 0;
  
  int gapY = 0;
  
  int rowCount = 0;
  
  int columnCount = 0;
  
  int[][] frameRects = { { 0, 0, 27, 27 }, { 0, 27, 27, 27 }, { 0, 54, 27, 27 }, { 27, 0, 27, 27 } };
  
  int cellIndex = 0;
  
  OptionMenuScreen(GameMenuScreen p) {
    this.owner = p;
    created = 0;
  }
  
}
