/*
 * Finds a shortest four-way route on the cell grid with A*, keeping the open and closed node lists
 * in Vectors and scanning them linearly rather than with a heap. findPath seeds the open list with
 * the start, repeatedly takes its cheapest node, expands that node's four neighbours through
 * GameView.isBlocked, and rebuilds the route through parent links once the goal is taken. Each
 * step costs 1 and the heuristic is Manhattan distance, so on this grid the estimate never exceeds
 * the true remaining cost.
 */
import java.util.Vector;

/**
 * A* path finder over the map's cells, four ways, with GameView.isBlocked telling which cells are
 * closed. The goal cell is taken even when blocked, since the walker stops before it.
 */
public final class Context {
    private GameView world;

    public Context(GameView world, Actor actor) {
        this.world = world;
    }

    /**
     * Returns the cells {col, row} from the goal at index 0 back to the start at the last index,
     * or null when no path exists.
     */
    public final int[][] findPath(int fromCol, int fromRow, int toCol, int toRow) {
        Vector open = new Vector();
        Vector closed = new Vector();
        PathNode start = new PathNode(this, fromCol, fromRow);
        // Manhattan distance: from (2, 3) to (5, 1) it is 3 + 2 = 5.
        start.hCost = Math.abs(toCol - fromCol) + Math.abs(toRow - fromRow);
        start.fCost = start.hCost;
        open.addElement(start);
        int[][] steps = new int[][]{{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        while (!open.isEmpty()) {
            PathNode current = (PathNode) open.elementAt(0);
            for (int i = 1; i < open.size(); ++i) {
                PathNode node = (PathNode) open.elementAt(i);
                // Lowest fCost wins; on a tie the node with the smaller hCost, which is nearer the
                // goal, is taken.
                if (node.fCost < current.fCost || node.fCost == current.fCost && node.hCost < current.hCost) {
                    current = node;
                }
            }
            // The goal is tested when it is taken from open, not when it is added, so a cheaper
            // parent found in the meantime is kept.
            if (current.x == toCol && current.y == toRow) {
                Vector cells = new Vector();
                for (PathNode node = current; node != null; node = node.parent) {
                    cells.addElement(new int[]{node.x, node.y});
                }
                int[][] path = new int[cells.size()][];
                cells.copyInto(path);
                return path;
            }
            open.removeElement(current);
            closed.addElement(current);
            for (int i = 0; i < steps.length; ++i) {
                int col = current.x + steps[i][0];
                int row = current.y + steps[i][1];
                // Closed cells, and any cell for which isBlocked returns nonzero, are skipped; the
                // goal cell itself is the one exception.
                if (find(closed, col, row) != null || (col != toCol || row != toRow) && this.world.isBlocked(col, row) != 0) {
                    continue;
                }
                PathNode next = find(open, col, row);
                if (next == null) {
                    next = new PathNode(this, col, row);
                    next.gCost = current.gCost + 1;
                    next.hCost = Math.abs(toCol - col) + Math.abs(toRow - row);
                    next.fCost = next.gCost + next.hCost;
                    next.parent = current;
                    open.addElement(next);
                } else if (current.gCost + 1 < next.gCost) {
                    next.gCost = current.gCost + 1;
                    next.fCost = next.gCost + next.hCost;
                    next.parent = current;
                }
            }
        }
        return null;
    }

    private static PathNode find(Vector nodes, int x, int y) {
        for (int i = 0; i < nodes.size(); ++i) {
            PathNode node = (PathNode) nodes.elementAt(i);
            if (node.x == x && node.y == y) {
                return node;
            }
        }
        return null;
    }
}
