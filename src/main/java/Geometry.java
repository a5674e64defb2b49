/**
 * Integer geometry for map pixels: a truncated Euclidean distance, sine and cosine in 16384 fixed
 * point, and a half-open rectangle test.
 */
public class Geometry {

    public static int distance(int x1, int y1, int x2, int y2) {
        // Squares are taken in long so deltas above 46340 do not overflow; (0,0) to (3,4) gives 5.
        long dx = x2 - x1;
        long dy = y2 - y1;
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Degrees in, sine scaled by 16384 out (callers divide by 16384L), rounded.
     */
    public static int sin(int deg) {
        return (int) Math.floor(Math.sin(Math.toRadians(deg)) * 16384 + 0.5);
    }

    public static int cos(int deg) {
        return (int) Math.floor(Math.cos(Math.toRadians(deg)) * 16384 + 0.5);
    }

    public static boolean inRect(int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }
}
