// Stands in for the Nokia UI API (com.nokia.mid.ui), which no registry serves.
// Written only with the members GameCanvas calls; not for packaging onto a Nokia device.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    private Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * manipulation = counter-clockwise rotation (0, 90, 180, 270), plus 0x2000 for a
     * horizontal flip applied after the rotation: the codes GameCanvas.drawTransformed passes.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        switch (manipulation) {
            case 90:
                transform = Sprite.TRANS_ROT270;
                break;
            case 180:
                transform = Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = Sprite.TRANS_ROT90;
                break;
            case 0x2000:
                transform = Sprite.TRANS_MIRROR;
                break;
            case 0x2000 | 90:
                transform = Sprite.TRANS_MIRROR_ROT90;
                break;
            case 0x2000 | 180:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case 0x2000 | 270:
                transform = Sprite.TRANS_MIRROR_ROT270;
                break;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
