/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
 * only the members this game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_90 = 90;

    /**
     * Draws the whole image at (x, y, anchor), turned by the manipulation.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
