public class TileNavigator {
    // Moves one cell; only the sign of dx and dy counts
    public static TilePoint step(int dx, int dy, int col, int row) {
        return new TilePoint(col + sign(dx), row + sign(dy));
    }

    private static int sign(int v) {
        return v > 0 ? 1 : (v < 0 ? -1 : 0);
    }
}
