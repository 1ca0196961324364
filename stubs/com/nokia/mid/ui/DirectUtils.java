/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
 * only the members this game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    /**
     * A w by h image filled with the ARGB colour, its alpha kept.
     */
    public static Image createImage(int w, int h, int argb) {
        int[] pixels = new int[w * h];
        for (int i = pixels.length - 1; i >= 0; i--) {
            pixels[i] = argb;
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
            }
        };
    }

    /**
     * The Sprite transform for a manipulation: rotations turn counter-clockwise, and a flip
     * combined with a rotation applies to the rotated image.
     */
    static int transform(int manipulation) {
        switch (manipulation) {
            case DirectGraphics.FLIP_HORIZONTAL:
                return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
            case DirectGraphics.ROTATE_90:
                return javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
            case DirectGraphics.FLIP_VERTICAL + DirectGraphics.ROTATE_90:
                return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270;
            default:
                return javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        }
    }
}
