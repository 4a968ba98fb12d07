package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. The DirectGraphics it
 * returns hands each manipulation on to MIDP 2.0 Graphics.drawRegion with the matching Sprite
 * transform.
 */
public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                // 0x2000 is FLIP_HORIZONTAL and 180 ROTATE_180; both together mirror the image
                // top to bottom.
                boolean flip = (manipulation & 0x2000) != 0;
                boolean turn = (manipulation & 0xFFF) == 180;
                int transform = Sprite.TRANS_NONE;
                if (flip && turn) {
                    transform = Sprite.TRANS_MIRROR_ROT180;
                } else if (flip) {
                    transform = Sprite.TRANS_MIRROR;
                } else if (turn) {
                    transform = Sprite.TRANS_ROT180;
                }
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
