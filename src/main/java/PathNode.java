/**
 * Stores grid coordinates, three zeroed cost fields and a parent link; the context argument goes
 * unused.
 */
final class PathNode {

    public int x;

    public int y;

    public int gCost;

    public int hCost;

    public int fCost;

    public PathNode parent;

    public PathNode(Context context, int x, int y) {
        this.gCost = 0;
        this.hCost = 0;
        this.fCost = 0;
        this.x = x;
        this.y = y;
    }
}
