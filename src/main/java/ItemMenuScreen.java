/**
 * Holds a GameMenuScreen reference plus cursor and detail fields zeroed on construction and four
 * unallocated item lists; constructing one also resets the static mode to zero.
 */
public final class ItemMenuScreen
{

    GameMenuScreen menu;
    int cursorA;
    int cursorB;
    int cursorC;
    int cursorD;
    int detailId;
    int itemTotal;
    int menuA[];
    int menuB[];
    int menuC[];
    int menuD[];
    public static int mode = 0;

    public ItemMenuScreen(GameMenuScreen obj)
    {
        cursorA = 0;
        cursorB = 0;
        cursorC = 0;
        cursorD = 0;
        detailId = 0;
        itemTotal = 0;
        menu = obj;
        mode = 0;
    }

}
