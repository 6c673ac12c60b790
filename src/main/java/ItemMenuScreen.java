/**
 * Holds a GameMenuScreen reference plus offset and length fields zeroed on construction and four
 * unallocated int arrays; constructing one also resets the static instanceCount to zero.
 */
public final class ItemMenuScreen
{

    GameMenuScreen sprites;
    int offsetA;
    int offsetB;
    int offsetC;
    int offsetD;
    int lengthE;
    int lengthF;
    int cellsA[];
    int cellsB[];
    int cellsC[];
    int cellsD[];
    public static int instanceCount = 0;

    public ItemMenuScreen(GameMenuScreen obj)
    {
        offsetA = 0;
        offsetB = 0;
        offsetC = 0;
        offsetD = 0;
        lengthE = 0;
        lengthF = 0;
        sprites = obj;
        instanceCount = 0;
    }

}
