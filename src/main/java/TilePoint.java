public class TilePoint {
    // A plain int pair: world pixels, or col/row when it comes from TileMap.tileAt or TileNavigator.step
    public int pixelX, pixelY;

    public TilePoint(int pixelX, int pixelY) {
        this.pixelX = pixelX;
        this.pixelY = pixelY;
    }
}
