import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A decoded png shared per path: every load adds a holder, every release removes one,
 * and the image is dropped with its last holder.
 */
public class CachedImage {
    public static boolean supportsRegion;
    private static Hashtable cache = new Hashtable();

    private String path;
    private Image image;
    private int holders;

    public static void configure(boolean regionSupport) {
        supportsRegion = regionSupport;
    }

    public static CachedImage load(String path, boolean keep) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        CachedImage cached = (CachedImage) cache.get(path);
        if (cached == null) {
            cached = new CachedImage();
            cached.path = path;
            try {
                cached.image = Image.createImage(path);
            } catch (IOException e) {
                System.out.println("CachedImage.load " + path + ": " + e);
                return null;
            }
            cache.put(path, cached);
        }
        cached.holders++;
        return cached;
    }

    public static CachedImage release(CachedImage cached) {
        if (cached != null) {
            cached.holders--;
            if (cached.holders <= 0) {
                cache.remove(cached.path);
                cached.image = null;
            }
        }
        return null;
    }

    public Image getImage() {
        return image;
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    /**
     * Replaces the clip with the given rect and draws the whole image at (x, y); the clip stays set.
     */
    public void drawRegion(Graphics g, int x, int y, int anchor, int transform, int clipX, int clipY, int clipW, int clipH) {
        g.setClip(clipX, clipY, clipW, clipH);
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
