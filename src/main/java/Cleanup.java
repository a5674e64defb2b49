public class Cleanup {

    /**
     * Called after a batch of CachedImage.release calls, which already dropped the images.
     */
    public static void collect() {
        System.gc();
    }
}
