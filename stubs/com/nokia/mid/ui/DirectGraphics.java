// Stands in for the Nokia UI API (com.nokia.mid.ui), which no registry serves.
// Written only with the members GameCanvas calls; not for packaging onto a Nokia device.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * manipulation = counter-clockwise rotation (0 or a ROTATE code), plus FLIP_HORIZONTAL for a
     * horizontal flip applied after the rotation: the codes GameCanvas.drawTransformed passes.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        switch (manipulation) {
            case ROTATE_90:
                transform = Sprite.TRANS_ROT270;
                break;
            case ROTATE_180:
                transform = Sprite.TRANS_ROT180;
                break;
            case ROTATE_270:
                transform = Sprite.TRANS_ROT90;
                break;
            case FLIP_HORIZONTAL:
                transform = Sprite.TRANS_MIRROR;
                break;
            case FLIP_HORIZONTAL | ROTATE_90:
                transform = Sprite.TRANS_MIRROR_ROT90;
                break;
            case FLIP_HORIZONTAL | ROTATE_180:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case FLIP_HORIZONTAL | ROTATE_270:
                transform = Sprite.TRANS_MIRROR_ROT270;
                break;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
