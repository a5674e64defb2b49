/**
 * Map-pixel anchor of an entity; layer is copied from the owner's LevelInfo for sub-units.
 */
public class Position {
    public int x, y, layer;

    public Position(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
