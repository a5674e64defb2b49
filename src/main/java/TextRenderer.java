import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class TextRenderer {
    private static Random random = new Random();

    /**
     * Draws text from (x, y) down, wrapping per character before one that would pass wrapWidth
     * and at '\n'. With applyClip the clip rect is set and left set. A blinking text shows
     * 8 ticks out of 16. maxLines 0 means no limit. The anchor is always TOP|LEFT.
     */
    public static void drawText(Graphics g, char[] text, Font font, int lineHeight, int charSpacing, int wrapWidth,
            int x, int y, int anchor, int clipX, int clipY, int clipW, int clipH, int color,
            boolean applyClip, boolean blink, int maxLines) {
        if (applyClip) {
            g.setClip(clipX, clipY, clipW, clipH);
        }
        if (blink && (GameCanvas.getInstance().spriteFrame & 8) != 0) {
            return;
        }
        g.setFont(font);
        g.setColor(color);
        layout(g, text, font, lineHeight, charSpacing, wrapWidth, x, y, maxLines);
    }

    public static void drawText(Graphics g, String s, Font font, int lineHeight, int x, int y, int color) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static int countLines(char[] text, Font font, int charSpacing, int wrapWidth) {
        return layout(null, text, font, 0, charSpacing, wrapWidth, 0, 0, 0);
    }

    /**
     * The one break rule of drawText and countLines: draws when g is not null, returns the line count.
     */
    private static int layout(Graphics g, char[] text, Font font, int lineHeight, int charSpacing, int wrapWidth,
            int x, int y, int maxLines) {
        if (text.length == 0) {
            return 0;
        }
        int line = 0;
        int lineX = 0;
        for (int i = 0; i < text.length; i++) {
            char c = text[i];
            if (c == '\n') {
                line++;
                lineX = 0;
                continue;
            }
            int w = font.charWidth(c);
            if (lineX > 0 && lineX + w > wrapWidth) {
                line++;
                lineX = 0;
            }
            if (maxLines > 0 && line >= maxLines) {
                return maxLines;
            }
            if (g != null) {
                g.drawChar(c, x + lineX, y + line * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
            lineX += w + charSpacing;
        }
        return line + 1;
    }

    public static void drawNumber(Graphics g, Image digits, int value, int anchor, int x, int y, int p7,
            int rows, int row, boolean p10, Object p11, int p12) {
        drawNumber(g, digits, value, anchor, x, y, p7, rows, row, p10, p11, p12, null, null, null);
    }

    /**
     * Draws |value| from a strip of 10 digit cells with `rows` colour rows, using row `row`,
     * after the plus (value >= 0) or minus glyph and before the suffix glyph when given.
     * anchor 0 = left, RIGHT or HCENTER shift the whole number. p7, p10, p11 and p12 are unused.
     */
    public static void drawNumber(Graphics g, Image digits, int value, int anchor, int x, int y, int p7,
            int rows, int row, boolean p10, Object p11, int p12, Image plus, Image minus, Image suffix) {
        String number = String.valueOf(Math.abs(value));
        int digitW = digits.getWidth() / 10;
        int digitH = digits.getHeight() / rows;
        Image sign = value < 0 ? minus : plus;
        int width = number.length() * digitW;
        if (sign != null) {
            width += sign.getWidth();
        }
        if (suffix != null) {
            width += suffix.getWidth();
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        }
        if (sign != null) {
            g.drawImage(sign, x, y, Graphics.TOP | Graphics.LEFT);
            x += sign.getWidth();
        }
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(i) - '0';
            g.drawRegion(digits, d * digitW, row * digitH, digitW, digitH, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            x += digitW;
        }
        if (suffix != null) {
            g.drawImage(suffix, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static int randomBetween(int min, int max) {
        if (max < min) {
            return min;
        }
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Moves value toward target by a 1/divisor of the distance, at least 1, landing exactly on it.
     */
    public static int approach(int value, int target, int divisor) {
        if (value == target) {
            return value;
        }
        int step = Math.abs(target - value) / divisor;
        if (step < 1) {
            step = 1;
        }
        return value < target ? value + step : value - step;
    }

    public static int addValue(int value, int limit, int step) {
        return Math.max(0, Math.min(value + step, limit));
    }
}
