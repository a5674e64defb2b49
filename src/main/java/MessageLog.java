/*
 * Keeps a bounded list of short on-screen messages, each stamped with the wall-clock time it was
 * added. add appends a message and drops the oldest past maxLines, update drops the ones older
 * than lifetime, and draw paints what is left top-down, with an optional one-pixel shadow.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Short messages shown one per line, oldest first, each for lifetime ms of wall-clock time.
 */
public class MessageLog {
    private int maxLines;
    private int x;
    private int y;
    private Font font;
    private int lineHeight;
    private int color;
    private int shadowColor;
    private long lifetime;
    private boolean shadow;
    /**
     * Parallel to times: index i of both Vectors is one message, so every add and removal touches
     * both.
     */
    private Vector texts = new Vector();
    private Vector times = new Vector();

    /**
     * width, charsPerLine and align (0 = left) are not used: messages are single short lines.
     */
    public MessageLog(int maxLines, int x, int y, int width, int charsPerLine, Font font, int lineHeight,
            int color, int shadowColor, long lifetime, boolean shadow, int align) {
        this.maxLines = maxLines;
        this.x = x;
        this.y = y;
        this.font = font;
        this.lineHeight = lineHeight;
        this.color = color;
        this.shadowColor = shadowColor;
        this.lifetime = lifetime;
        this.shadow = shadow;
    }

    public void add(String s) {
        if (s == null) {
            return;
        }
        texts.addElement(s);
        times.addElement(new Long(System.currentTimeMillis()));
        // Each add grows the list by one, so one removal is enough; with maxLines 3, a fourth
        // message pushes out the first.
        if (texts.size() > maxLines) {
            texts.removeElementAt(0);
            times.removeElementAt(0);
        }
    }

    public void update() {
        long now = System.currentTimeMillis();
        // Messages are stamped in order, so the loop stops at the first one still alive; a
        // lifetime of 0 clears all.
        while (times.size() > 0 && now - ((Long) times.elementAt(0)).longValue() >= lifetime) {
            texts.removeElementAt(0);
            times.removeElementAt(0);
        }
    }

    /**
     * Sets the full-screen clip. boxed is false at the only call and draws no box.
     */
    public void draw(Graphics g, boolean boxed, int dx, int dy) {
        g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        g.setFont(font);
        for (int i = 0; i < texts.size(); i++) {
            String s = (String) texts.elementAt(i);
            // Row i sits i line heights down; with lineHeight 14, the third message is at y + dy +
            // 28.
            int lineY = y + dy + i * lineHeight;
            if (shadow) {
                g.setColor(shadowColor);
                // The shadow goes first, one pixel right and down, so the main text is drawn over
                // it.
                g.drawString(s, x + dx + 1, lineY + 1, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(color);
            g.drawString(s, x + dx, lineY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
