/*
 * Holds one menu entry's geometry, colours, optional image and arrows, and draws it in one of two
 * looks chosen by state bit 2. setState and clearState also set bit 3 whenever focus or bit 0
 * changes. paintItem fills the background unless the item is transparent. A focused item draws its
 * label in focusColor, with optional arrows and an image in three nested frames. Any other item
 * draws its label in activeColor or idleColor and a dimmed image.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State bits: 0 hides the item from paintItems, 1 excludes it from focus counting and picks
 * activeColor, 2 marks focus, 3 is set on focus changes, and 4 is tested by isActive.
 */
public class MenuItem {
    Font font;
    int fontHeight;
    String label;
    int bgColor;
    int focusColor;
    int idleColor;
    int activeColor;
    int stateBits = 0;
    int left;
    int top;
    int width;
    int height;
    int index;
    int imageLeft;
    int imageTop;
    int imageWidth;
    int imageHeight;
    int frameColor;
    int arrowState;
    Image image;
    boolean hasImage;
    boolean transparent;
    boolean hasArrows;

    /**
     * The font and its height are taken from DirtyCanvas.smallFont, so that font must be loaded
     * before any item is built.
     */
    public MenuItem(int index, int left, int top, int width, int height, String label, int bgColor, int focusColor, int idleColor, int activeColor, boolean transparent) {
        font = DirtyCanvas.smallFont;
        fontHeight = font.getHeight();
        this.index = index;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.label = label;
        this.bgColor = bgColor;
        this.focusColor = focusColor;
        this.idleColor = idleColor;
        this.activeColor = activeColor;
        this.transparent = transparent;
        hasImage = false;
        hasArrows = false;
    }

    public void setImage(Image img, int imageLeft, int imageTop, int imageWidth, int imageHeight, int frameColor) {
        hasImage = true;
        image = img;
        this.imageLeft = imageLeft;
        this.imageTop = imageTop;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.frameColor = frameColor;
    }

    public void setArrows(int arrowState) {
        hasArrows = true;
        this.arrowState = arrowState;
    }

    public int setBit(int value, int bit) {
        return value | 1 << bit;
    }

    public int clearBit(int value, int bit) {
        return value & ~(1 << bit);
    }

    public boolean testBit(int value, int bit) {
        return (value & 1 << bit) != 0;
    }

    /**
     * Setting bit 2 also sets bit 3.
     */
    public void setState(int flag) {
        stateBits = setBit(stateBits, flag);
        if (flag == 2) setState(3);
    }

    /**
     * Clearing bit 2 or bit 0 sets bit 3 rather than clearing it.
     */
    public void clearState(int flag) {
        stateBits = clearBit(stateBits, flag);
        if (flag == 2 || flag == 0) setState(3);
    }

    public boolean hasState(int flag) {
        return testBit(stateBits, flag);
    }

    public boolean isActive() {
        return hasState(4);
    }

    /**
     * Text, background and arrows are clipped to the fixed 128x128 area at the origin.
     */
    public void paintItem(Graphics g) {
        g.setFont(font);
        g.setColor(bgColor);
        g.setClip(0, 0, 128, 128);

        if (!transparent) {
            g.fillRect(left, top, width, height);
        }

        final int ARROW_SPACING = 10;
        final int ARROW_SIZE = 5;

        if (hasState(2)) {
            g.setColor(focusColor);
            g.drawString(label, left, top, Graphics.TOP | Graphics.LEFT);

            if (hasArrows) {
                // The two arrows sit 10 pixels left of the label and 45 pixels right of its left
                // edge, both 6 pixels below top.
                drawArrow(g, left - ARROW_SPACING, top + 6, ARROW_SIZE, 2);
                drawArrow(g, left + 45, top + 6, ARROW_SIZE, 1);
            }

            if (hasImage) {
                DirtyCanvas.drawImageClipped(image, imageLeft, imageTop, 0, 0, imageWidth, imageHeight, true);
                // drawRect covers w+1 by h+1 pixels, so each frame hugs the previous one. The
                // first frame runs from imageLeft-1 to imageLeft+imageWidth, just outside the
                // image, and the next two rings are each one pixel further out.
                drawFrame(g, imageLeft - 1, imageTop - 1, imageWidth + 1, imageHeight + 1, idleColor);
                drawFrame(g, imageLeft - 2, imageTop - 2, imageWidth + 3, imageHeight + 3, frameColor);
                drawFrame(g, imageLeft - 3, imageTop - 3, imageWidth + 5, imageHeight + 5, frameColor);
            }
        } else {
            // A transparent item that is not focused shows no label at all.
            if (!transparent) {
                if (hasState(1)) {
                    g.setColor(activeColor);
                } else {
                    g.setColor(idleColor);
                }
                g.drawString(label, left, top, Graphics.TOP | Graphics.LEFT);
            }

            if (hasImage) {
                DirtyCanvas.drawImageClipped(image, imageLeft, imageTop, 0, 0, imageWidth, imageHeight, true);
                // Shades the image with a translucent dark ARGB rectangle drawn over it.
                DirtyCanvas.fillTranslucentRect(imageLeft, imageTop, imageWidth, imageHeight, 0x66111111);
                drawFrame(g, imageLeft - 1, imageTop - 1, imageWidth + 1, imageHeight + 1, focusColor);
            }
        }
    }

    /**
     * Draws a filled triangle as vertical lines of half-height i. Direction 1 widens to the right
     * of x, direction 2 widens to the left, and any other direction draws nothing. With size 5,
     * the triangle spans 5 columns and reaches 4 pixels above and below y.
     */
    public static void drawArrow(Graphics g, int x, int y, int size, int direction) {
        switch (direction) {
            case 1:
                for (int i = 0; i < size; ++i) {
                    g.drawLine(x + i, y - i, x + i, y + i);
                }
                break;
            case 2:
                for (int i = 0; i < size; ++i) {
                    g.drawLine(x - i, y - i, x - i, y + i);
                }
                break;
        }
    }

    /**
     * The clip is one pixel larger on every side than the rectangle drawRect outlines, so the
     * outline's right and bottom edges at x+w and y+h stay visible.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int color) {
        g.setClip(x - 1, y - 1, w + 2, h + 2);
        g.setColor(color);
        g.drawRect(x, y, w, h);
    }
}
