import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirtyCanvas extends FullCanvas {

    /** Values stored by setPending() before onSelect() is called. */
    protected static int pendingFocus = 0;
    protected static int pendingCode = 0;
    public static int screenWidth;
    public static int screenHeight;
    public static Graphics graphics;
    public static boolean ready = false;

    /**
     * instance must be set first. onSelect overrides read pendingCode and pendingFocus.
     */
    protected static void setPending(int code, int focus) {
        pendingCode = code;
        pendingFocus = focus;
        instance.onSelect();
    }

    protected void onSelect() {
    }

    /** Frame counter. */
    public static int frameCount = 0;

    /** Number of tile rows (recomputed by resizeGrid()). */
    public static int tileRows = screenHeight / 12;

    /** Number of tile columns (recomputed by resizeGrid()). */
    public static int tileCols = screenWidth / 16;

    public static int pageSize = 32;

    /** Dirty bitmask — one int per screen row, one bit per column. */
    public static int[] dirtyRows;

    /** When true, the entire screen is marked dirty (full redraw). */
    public static boolean allDirty = false;

    /** Current clip rectangle bottom edge in pixels. */
    public static int clipBottom;

    /** Current clip rectangle top edge in pixels. */
    public static int clipTop;

    /** Current clip rectangle left edge in pixels. */
    public static int clipLeft;

    /** Current clip rectangle right edge in pixels. */
    public static int clipRight;

    /** DirectGraphics manipulation applied when drawing image regions (0 = none). */
    public static int manipulation;

    /** The active canvas instance. */
    public static DirtyCanvas instance;

    /** True moves the focus between items with up and down, false with left and right. */
    public static boolean verticalFocus = true;

    static int[] scratch = new int[3];

    public static int lastKey = 0;

    public static int lastValue = 0;

    /** Number of image draw calls (for diagnostics). */
    public static int drawCount = 0;

    /** LCG random number generator seed. */
    public static int seed;

    /** Small system font. */
    public static Font smallFont;

    /** Large system font. */
    public static Font largeFont;

    /** Raw key codes handled by the canvas. */
    public static final int[] keyCodes = {
            0, -6, -7, -1, -2, -3, -4, -5,
            Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM5
    };

    /** Internal key index for each entry of keyCodes. */
    public static final int[] keyActions = {
            0, 5, 6, 2, 4, 1, 3, 7,
            2, 4, 1, 3, 7
    };

    /** Read and write positions in the key event ring buffer. */
    public static int readPos = 0;
    public static int writePos = 0;

    /** Ring buffer containing pairs of {eventType, keyValue} (128 ints = 64 events). */
    public static int[] keyQueue = new int[128];

    /** Scratch buffer for popKeys(). */
    private static int[] queueScratch = new int[3];

    /** Frame when each key was first pressed. */
    public static int[] pressTimes = new int[8];

    public static int[] holdCounts = new int[8];

    /** Current pressed state for each key. */
    public static boolean[] keyDown = new boolean[8];

    /** Number of registered items. */
    static int itemCount = 0;

    /** Number of focusable items. */
    static int focusableCount = 0;

    /** Menu item references. */
    static MenuItem[] items = new MenuItem[15];

    /** Active flags per item. */
    static boolean[] itemActive = new boolean[15];

    /** Key binding to item index mappings. */
    static int[] itemKeys = new int[15];

    /** Currently captured (pressed) item index. */
    static int captured;

    /** Currently focused item index (-1 = none). */
    static int focusIndex = -1;


    /** Debug flag — when true, enables assertion checking. */
    public static boolean debugMode = false;

    /**
     * dirtyRows stays null until resizeGrid runs, so it must run before any dirty tracking.
     */
    public DirtyCanvas() {
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /**
     * Tiles are 16 px wide and 12 px tall, and the division rounds up so partial edge tiles count:
     * 176x208 gives 11 columns and 18 rows. Each row is one int with one bit per column, so
     * tileCols must stay at or below 32.
     */
    public void resizeGrid() {
        tileCols = (screenWidth + 16 - 1) / 16;
        tileRows = (screenHeight + 12 - 1) / 12;
        dirtyRows = new int[tileRows * tileCols];
        loadFonts();
    }

    /** Advance one game tick: increment frame counter. */
    public void tick() {
        ++frameCount;
    }

    /** Clear the entire screen with a solid color. */
    public static void fillScreen(int color) {
        // Resets the clip first, because the draw helpers leave it set to the last drawn area.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /** Draw a string in the small font inside the given clip rectangle. */
    public static void drawClippedText(Graphics graphics, String s, int x, int y, int color, int clipX, int clipY, int w, int h) {
        graphics.setClip(clipX, clipY, w, h);
        graphics.setColor(color);
        graphics.setFont(smallFont);
        graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draw a black rectangle outline at the given position. */
    public static void drawBorder(int x, int y, int w, int h) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x000000);
        graphics.drawRect(x, y, w, h);
    }

    /** Fill a rectangle with a solid color. */
    public static void fillRectColor(int x, int y, int w, int h, int color) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    /** Draw a rectangle filled with the given ARGB color (may be translucent). */
    public static void fillTranslucentRect(int x, int y, int w, int h, int argb) {
        Image img = DirectUtils.createImage(w, h, argb);
        drawImageClipped(img, x, y, 0, 0, w, h, true);
    }

    /** Reset all dirty bits to 0 (mark every tile clean). */
    public static void clearDirty() {
        for (int i = tileRows - 1; i >= 0; --i) {
            dirtyRows[i] = 0;
        }
        allDirty = false;
    }

    public void paint(Graphics g) {
        clearDirty();
    }

    /**
     * The arguments are edges, not sizes; drawImageRegion treats right and bottom as inclusive.
     * The Graphics clip is not changed.
     */
    public static final void setClip(int clipLeft, int clipTop, int clipRight, int clipBottom) {
        DirtyCanvas.clipLeft = clipLeft;
        DirtyCanvas.clipTop = clipTop;
        DirtyCanvas.clipRight = clipRight;
        DirtyCanvas.clipBottom = clipBottom;
    }

    /**
     * Converts a pixel rectangle to an inclusive tile span and clamps it to the grid. It returns
     * without marking anything when the span lies wholly off-grid. Example: x=20, y=30, w=40, h=10
     * gives rows 2..3 and columns 1..3, so 0b1110 is ORed into rows 2 and 3. With w or h of 0 the
     * mask stays 0.
     */
    public static void markDirtyRect(int x, int y, int w, int h) {
        int row1 = y / 12;
        int row2 = (y + h - 1) / 12;
        int col1 = x / 16;
        int col2 = (x + w - 1) / 16;

        if (row1 >= tileRows) return;
        if (row1 < 0) row1 = 0;
        if (row2 < 0) return;
        if (row2 >= tileRows) row2 = tileRows - 1;
        if (col1 >= tileCols) return;
        if (col1 < 0) col1 = 0;
        if (col2 < 0) return;
        if (col2 >= tileCols) col2 = tileCols - 1;

        int colRightBit = 1 << col2;
        for (int r = row1; r <= row2; ) {
            int mask = 0;
            for (int c = 1 << col1; c <= colRightBit; c <<= 1) {
                mask |= c;
            }
            dirtyRows[r] |= mask;
            ++r;
        }
    }

    /** Mark a screen rectangle as dirty, assuming the position is pre-validated. */
    public static final void markDirtyChecked(int x, int y, int w, int h) {
        if (debugMode) {
            debugAssert(w > 0 && h > 0, "dirtyScr valid wh");
        }

        int row1 = y / 12;
        int row2 = (y + h - 1) / 12;
        int col1 = x / 16;
        int col2 = (x + w - 1) / 16;

        // Nothing is clamped here. The caller must keep the rectangle on the grid, or dirtyRows is
        // indexed out of range.
        if (debugMode) {
            debugAssert(row1 >= clipTop / 12 && row2 <= clipBottom / 12 && col1 >= clipLeft / 16
                    && col2 <= clipRight / 16, "dirtyScr valid co");
        }

        int colRightBit = 1 << col2;
        for (int r = row1; r <= row2; ) {
            int mask = 0;
            for (int c = 1 << col1; c <= colRightBit; c <<= 1) {
                mask |= c;
            }
            dirtyRows[r] |= mask;
            ++r;
        }
    }

    /** Mark every tile on the screen as dirty (forces full redraw next frame). */
    public static void markAllDirty() {
        // -1 sets all 32 bits, so every column reads dirty.
        for (int i = tileRows - 1; i >= 0; --i) {
            dirtyRows[i] = -1;
        }
        allDirty = true;
    }

    /** Check whether any tile in the given pixel rectangle is dirty. */
    public static final boolean isRectDirty(int x, int y, int w, int h) {
        if (debugMode) {
            debugAssert(w > 0 && h > 0, "isDirty valid wh");
        }
        if (allDirty) return true;

        int row1 = y / 12;
        int row2 = (y + h - 1) / 12;
        int col1 = x / 16;
        int col2 = (x + w - 1) / 16;

        if (debugMode) {
            debugAssert(row2 <= tileRows && row1 >= 0 && col2 < tileCols && col1 >= 0, "isdirty valid co");
        }

        for (int r = row1; r <= row2; ++r) {
            int rowBits = dirtyRows[r];
            for (int c = col1; c <= col2; ++c) {
                if ((rowBits & (1 << c)) != 0) return true;
            }
        }
        return false;
    }

    /**
     * Comparisons are strict: with cx=10 and halfW=5, only x from 6 to 14 is inside.
     */
    public static boolean withinBox(int x, int y, int cx, int cy, int halfW, int halfH) {
        return abs(x - cx) < halfW && abs(y - cy) < halfH;
    }

    /**
     * Both dx and dy must lie strictly between the inner and outer half-sizes. With outer 10 and
     * inner 3, each must be 4..9.
     */
    public static boolean withinRing(int x, int y, int cx, int cy, int outerHalfW, int outerHalfH,
                                     int innerHalfW, int innerHalfH) {
        int dx = abs(x - cx);
        int dy = abs(y - cy);
        return dx < outerHalfW && dx > innerHalfW && dy < outerHalfH && dy > innerHalfH;
    }

    /**
     * Integer.MIN_VALUE returns itself, because its negation overflows.
     */
    public static int abs(int v) {
        return v > 0 ? v : -v;
    }

    /**
     * Linear congruential step; int overflow wraps modulo 2^32. The result is bits 16..30, in the
     * range 0..32767. The same seed always gives the same sequence.
     */
    public static int nextRandom() {
        seed = seed * 214013 + 2531011;
        return seed >> 16 & 0x7FFF;
    }

    /** Draw an image at an absolute screen position with dirty tracking. */
    public static final boolean drawImageClipped(Image img, int x, int y, int offX, int offY, int w, int h, boolean forceDraw) {
        if (debugMode) {
            debugAssert(graphics != null, "not show within paint");
        }

        if (debugMode) {
            debugAssert(w > 0 && h > 0, "showFr valid wh-----wid---:" + w + "---hi---:" + h);
        }

        // forceDraw draws regardless of dirty state and marks nothing. Otherwise the image is
        // drawn only over a dirty tile, and its whole area is then marked dirty so later draws
        // overlapping it in the same pass are redrawn too.
        if (forceDraw || allDirty || isRectDirty(x, y, w, h)) {
            if (!forceDraw) {
                markDirtyChecked(x, y, w, h);
            }

            graphics.setClip(x, y, w, h);
            // The offsets shift the image so the clip window shows the sub-region starting at
            // (offX, offY). For example, offX=32 with w=16 shows image columns 32..47 at x.
            graphics.drawImage(img, x - offX, y - offY, Graphics.TOP | Graphics.LEFT);
            ++drawCount;
            return true;
        }
        return false;
    }

    /** Draw a sub-region of an image clipped to the current clip rectangle, with optional manipulation. */
    public static final boolean drawImageRegion(Image img, int x, int y, int offX, int offY, int w, int h, boolean forceDraw) {
        try {
            if (img == null) {
                if (DirtyCanvas.debugMode) {
                    DirtyCanvas.debugAssert(false, "--Gc--error--the img is null--");
                }

                return false;
            } else {
                int right = x + w - 1;
                int bottom = y + h - 1;

                if (y > clipBottom || bottom < clipTop || x > clipRight || right < clipLeft) {
                    return false;
                }

                // Clip top and left edges
                if (y < clipTop) {
                    // y - clipTop is negative here, so height shrinks and the source offset
                    // advances by the same amount. Example: y=-4, clipTop=0, h=20, offY=0 becomes
                    // h=16, offY=4, y=0.
                    h += y - clipTop;
                    offY -= y - clipTop;
                    y = clipTop;
                }
                if (x < clipLeft) {
                    w += x - clipLeft;
                    offX -= x - clipLeft;
                    x = clipLeft;
                }

                // Clip right/bottom edges
                if (bottom > clipBottom) h = clipBottom - y + 1;
                if (right > clipRight) w = clipRight - x + 1;

                if (forceDraw || allDirty || isRectDirty(x, y, w, h)) {
                    if (!forceDraw) {
                        markDirtyChecked(x, y, w, h);
                    }

                    graphics.setClip(x, y, w, h);
                    // A non-zero manipulation draws through DirectGraphics; 0 draws through
                    // plain Graphics.
                    if (manipulation > 0) {
                        DirectUtils.getDirectGraphics(graphics).drawImage(img, x - offX, y - offY, Graphics.TOP | Graphics.LEFT, manipulation);
                    } else {
                        graphics.drawImage(img, x - offX, y - offY, Graphics.TOP | Graphics.LEFT);
                    }
                    ++drawCount;
                    return true;
                } else {
                    if (DirtyCanvas.debugMode) {
                        DirtyCanvas.debugAssert(false, "--Gw--sShow--selfDirty-:" + forceDraw + "--allDirty--:" + allDirty + "--isDirty--:" + isRectDirty(x, y, w, h));
                    }

                    return false;
                }
            }
        } catch (Exception e) {
            if (debugMode) {
                debugAssert(false, "-----Gc.sShowFr()---exception----:" + e.toString());
            }

            return false;
        }
    }

    public void loadFonts() {
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    }

    /**
     * Unknown codes map to action 0. The number keys 2/8/4/6/5 share actions with the directional
     * codes. Every result stays within 0..7 to index keyDown and pressTimes.
     */
    public int mapKey(int code) {
        for (int i = keyCodes.length - 1; i >= 0; --i) {
            if (keyCodes[i] == code) {
                return keyActions[i];
            }
        }
        return 0;
    }

    /** Clear the entire key event queue. */
    public static synchronized void clearKeyQueue() {
        readPos = 0;
        writePos = 0;
        for (int i = 7; i >= 0; --i) {
            keyDown[i] = false;
        }
    }

    /** Return the number of ints currently in the queue. */
    public static synchronized int keyQueueSize() {
        // Adding 128 keeps the result non-negative after writePos wraps behind readPos: write 4,
        // read 120 gives 12 ints.
        return (writePos + 128 - readPos) % 128;
    }

    /** Remove the oldest event from the queue into results. */
    public static synchronized void popKeys(int[] results) {
        // There is no empty check, so the caller must make sure at least 2 ints are queued.
        results[0] = keyQueue[readPos];
        readPos = (readPos + 1) % 128;
        results[1] = keyQueue[readPos];
        readPos = (readPos + 1) % 128;
    }

    /** Push a key event onto the ring buffer, dropping the oldest events if full. */
    public static synchronized void pushKeys(int eventType, int keyValue) {
        int slotsNeeded = 2;
        // At least one slot always stays free, because writePos reaching readPos would read as an
        // empty queue. Whole oldest events are dropped until 2 ints fit, so the queue never holds
        // more than 127 ints.
        while (keyQueueSize() + slotsNeeded > 127) {
            popKeys(queueScratch);
        }
        keyQueue[writePos] = eventType;
        writePos = (writePos + 128 + 1) % 128;
        keyQueue[writePos] = keyValue;
        writePos = (writePos + 128 + 1) % 128;
    }

    /** MIDP callback: a key was pressed. */
    protected void keyPressed(int code) {
        try {
            int action = mapKey(code);
            pushKeys(1, action);
            if (!keyDown[action]) {
                keyDown[action] = true;
                pressTimes[action] = frameCount;
            }
            handleKeyAction(action);
        } catch (Exception e) {
            if (debugMode) {
                debugAssert(false, "-----keyPressed---exception----:" + e.toString());
                e.printStackTrace();
            }
        }

    }

    /** MIDP callback: a key was released. */
    protected void keyReleased(int code) {
        try {
            int action = mapKey(code);
            pushKeys(2, action);
            keyDown[action] = false;
            onKeyReleased(action);
        } catch (Exception e) {
            if (debugMode) {
                debugAssert(false, "----keyReleased---exception---:" + e.toString());
                e.printStackTrace();
            }
        }

    }

    public static int randomSign() {
        // nextRandom is never negative, so val is 0 or 1 and the result is -1 or 1.
        int val = nextRandom() % 2;
        if (val == 0) {
            val = -1;
        }

        return val;
    }

    /**
     * item.index picks the slot 0..14. Items with state bit 1 are not counted as focusable.
     * Registering the same index twice counts it twice. The first active item added takes focus
     * when nothing is focused.
     */
    public static void addItem(MenuItem item) {
        if (!item.hasState(1)) ++focusableCount;
        ++itemCount;
        int idx = item.index;
        items[idx] = item;
        itemActive[idx] = true;
        if (focusIndex == -1 && item.isActive()) {
            setFocus(idx);
        }
    }

    /**
     * index must name a registered item. MenuItem sets state bit 3 both when bit 2 is set and
     * when it is cleared.
     */
    public static void setFocus(int index) {
        if (focusIndex >= 0) items[focusIndex].clearState(2);
        focusIndex = index;
        items[focusIndex].setState(2);
    }

    public static void clearCapture() {
        captured = -1;
    }

    public static void setCapture(int index) {
        captured = index;
    }

    public static boolean isCaptured(int index) {
        return captured == index;
    }

    public static void bindKey(int index, int keyCode) {
        itemKeys[index] = keyCode;
    }

    /**
     * Skips items with state bit 0. The loop stops once slot itemCount-1 is reached and active,
     * so registered items are expected to fill the lowest slots.
     */
    public static void paintItems(Graphics g) {
        for (int i = 0; i < 15; ++i) {
            if (itemActive[i]) {
                if (!items[i].hasState(0)) {
                    items[i].paintItem(g);
                }

                if (i + 1 == itemCount) return;
            }
        }
    }

    private static void handleKeyAction(int action) {
        // Actions 7 and 5 capture the first focused item that lacks state bit 1.
        if (action == 7 || action == 5) {
            for (int i = 0; i < itemCount; ++i) {
                if (items[i].hasState(2) && !items[i].hasState(1)) {
                    setCapture(i);
                    break;
                }
            }
        }

        // itemKeys entries default to 0, and unmapped keys map to action 0, so action 0 captures
        // the first unbound slot. A key binding overrides the capture made just above.
        for (int i = 0; i < itemKeys.length; ++i) {
            if (itemKeys[i] == action) {
                setCapture(i);
                break;
            }
        }

        if (focusableCount <= 0) return;

        int dir = 0;
        int index = focusIndex;

        // verticalFocus selects the axis: true moves focus with actions 2/4, false with 1/3.
        if (verticalFocus) {
            if (action == 2) dir = -1;
            else if (action == 4) dir = 1;
        } else {
            if (action == 1) dir = -1;
            else if (action == 3) dir = 1;
        }

        // Adding focusableCount before the modulo keeps a step back from 0 in range: index 0, dir
        // -1, count 3 gives 2. Focus only cycles over indexes 0..focusableCount-1. setFocus runs
        // even without movement.
        if (dir != 0) index = (index + dir + focusableCount) % focusableCount;
        setFocus(index);
    }

    public void onKeyReleased(int key) {
        repaint();
    }

    public static void resetItems() {
        for (int i = 0; i < 15; ++i) {
            itemActive[i] = false;
            items[i] = null;
            itemKeys[i] = 0;
        }
        itemCount = 0;
        focusableCount = 0;
        verticalFocus = true;
        focusIndex = -1;
    }

    /**
     * On failure this only writes the message and never throws. Callers pass false to log
     * unconditionally.
     */
    public static void debugAssert(boolean cond, String msg) {
        if (!cond) {
            try {
                System.out.write(("\n--debugInfo--:" + msg).getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
