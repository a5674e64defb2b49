import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames of a png played in sequences, one frame per update (one game tick).
 * .sprite file, big-endian: u8 F; F x {s16 x, y, w, h, ox, oy}; u8 S; S x {u8 n; n x u8 frameIndex}.
 * (ox, oy) is the frame's top-left relative to the point passed to draw.
 */
public class AnimatedSprite {

    public static class SpriteData {
        public int[][] frames;
        public int[][] sequences;
        public CachedImage image;
    }

    private SpriteData data;
    private CachedImage ownedImage;
    private int sequence;
    private int frame;
    private boolean playing = true;
    private boolean looping = true;

    public AnimatedSprite(String spriteFile, String pngFile, boolean keep) {
        ownedImage = CachedImage.load(pngFile, keep);
        data = read(spriteFile, ownedImage);
    }

    public AnimatedSprite(String spriteFile, CachedImage image, boolean keep) {
        data = read(spriteFile, image);
    }

    public AnimatedSprite(SpriteData shared, boolean keep) {
        data = shared;
    }

    private SpriteData read(String spriteFile, CachedImage image) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(spriteFile));
            SpriteData d = new SpriteData();
            d.frames = new int[in.readUnsignedByte()][6];
            for (int i = 0; i < d.frames.length; i++) {
                for (int j = 0; j < 6; j++) {
                    d.frames[i][j] = in.readShort();
                }
            }
            d.sequences = new int[in.readUnsignedByte()][];
            for (int i = 0; i < d.sequences.length; i++) {
                d.sequences[i] = new int[in.readUnsignedByte()];
                for (int j = 0; j < d.sequences[i].length; j++) {
                    d.sequences[i][j] = in.readUnsignedByte();
                }
            }
            in.close();
            d.image = image;
            return d;
        } catch (Exception e) {
            System.out.println("AnimatedSprite " + spriteFile + ": " + e);
            return null;
        }
    }

    public SpriteData getData() {
        return data;
    }

    public boolean isReady() {
        return data != null && data.image != null && data.image.getImage() != null;
    }

    public void draw(Graphics g, int x, int y) {
        if (!isReady()) {
            return;
        }
        int[] f = data.frames[data.sequences[sequence][frame]];
        g.drawRegion(data.image.getImage(), f[0], f[1], f[2], f[3], Sprite.TRANS_NONE, x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
    }

    public void update() {
        if (!playing || data == null) {
            return;
        }
        frame++;
        if (frame >= getFrameCount()) {
            frame = looping ? 0 : getFrameCount() - 1;
        }
    }

    public int getFrame() {
        return frame;
    }

    public int getFrameCount() {
        return data == null ? 0 : data.sequences[sequence].length;
    }

    public void setFrame(int f) {
        frame = Math.max(0, Math.min(f, getFrameCount() - 1));
    }

    public void setSequence(int n) {
        if (n == sequence || data == null || n < 0 || n >= data.sequences.length) {
            return;
        }
        sequence = n;
        frame = 0;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * Releases the png only if this sprite loaded it; shared or borrowed images stay with their owner.
     */
    public void dispose() {
        ownedImage = CachedImage.release(ownedImage);
        data = null;
    }
}
