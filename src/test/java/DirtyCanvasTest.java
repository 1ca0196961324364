import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The canvas's key ring, key map, dirty grid and hit boxes, with the loop held on the menu. */
public class DirtyCanvasTest {
    @Before
    public void toMenu() throws Exception {
        Phone.toMenu();
    }

    @Test
    public void keyRingWrapsAndDropsTheOldestEventsWhenFull() {
        synchronized (DirtyCanvas.instance) {
            DirtyCanvas.clearKeyQueue();
            int[] event = new int[2];
            for (int i = 0; i < 40; i++)
                DirtyCanvas.pushKeys(1, i);
            for (int i = 0; i < 40; i++)
                DirtyCanvas.popKeys(event);
            for (int i = 0; i < 70; i++)
                DirtyCanvas.pushKeys(2, i);
            assertEquals("63 events fit", 126, DirtyCanvas.keyQueueSize());
            assertTrue("the ring wrapped", DirtyCanvas.writePos < DirtyCanvas.readPos);
            for (int i = 7; i < 70; i++) {
                DirtyCanvas.popKeys(event);
                assertArrayEquals(new int[]{2, i}, event);
            }
            assertEquals(0, DirtyCanvas.keyQueueSize());
        }
    }

    @Test
    public void mapKeySharesActionsBetweenArrowsAndDigits() {
        DirtyCanvas canvas = DirtyCanvas.instance;
        int[][] pairs = {{Phone.UP, Canvas.KEY_NUM2}, {Phone.DOWN, Canvas.KEY_NUM8}, {Phone.LEFT, Canvas.KEY_NUM4},
                {Phone.RIGHT, Canvas.KEY_NUM6}, {Phone.FIRE, Canvas.KEY_NUM5}};
        int[] actions = {2, 4, 1, 3, 7};
        for (int i = 0; i < pairs.length; i++) {
            assertEquals(actions[i], canvas.mapKey(pairs[i][0]));
            assertEquals(actions[i], canvas.mapKey(pairs[i][1]));
        }
        assertEquals(5, canvas.mapKey(Phone.LEFT_SOFT));
        assertEquals(6, canvas.mapKey(Phone.RIGHT_SOFT));
        assertEquals(0, canvas.mapKey(Canvas.KEY_NUM9));
    }

    @Test
    public void markDirtyRectClampsToTheGridAndIsRectDirtyReadsIt() {
        synchronized (DirtyCanvas.instance) {
            DirtyCanvas.clearDirty();
            DirtyCanvas.markDirtyRect(200, 0, 10, 10);
            DirtyCanvas.markDirtyRect(0, 200, 10, 10);
            assertFalse("off the grid marks nothing", DirtyCanvas.isRectDirty(0, 0, 128, 128));
            DirtyCanvas.markDirtyRect(-20, -20, 30, 30);
            assertTrue(DirtyCanvas.isRectDirty(0, 0, 1, 1));
            assertFalse(DirtyCanvas.isRectDirty(16, 0, 1, 1));
            assertFalse(DirtyCanvas.isRectDirty(0, 12, 1, 1));
            DirtyCanvas.markDirtyRect(120, 120, 50, 50);
            assertTrue(DirtyCanvas.isRectDirty(127, 127, 1, 1));
            assertFalse(DirtyCanvas.isRectDirty(100, 100, 12, 12));
            DirtyCanvas.markDirtyRect(20, 30, 40, 10);
            assertEquals(0b1110, DirtyCanvas.dirtyRows[2]);
            assertEquals(0b1110, DirtyCanvas.dirtyRows[3]);
            DirtyCanvas.clearDirty();
        }
    }

    @Test
    public void boxesAndRingsAreStrict() {
        assertTrue(DirtyCanvas.withinBox(6, 0, 10, 0, 5, 1) && DirtyCanvas.withinBox(14, 0, 10, 0, 5, 1));
        assertFalse(DirtyCanvas.withinBox(5, 0, 10, 0, 5, 1) || DirtyCanvas.withinBox(15, 0, 10, 0, 5, 1));
        assertFalse(DirtyCanvas.withinBox(10, 1, 10, 0, 5, 1));
        assertTrue(DirtyCanvas.withinRing(4, 9, 0, 0, 10, 10, 3, 3) && DirtyCanvas.withinRing(-9, -4, 0, 0, 10, 10, 3, 3));
        assertFalse(DirtyCanvas.withinRing(3, 5, 0, 0, 10, 10, 3, 3) || DirtyCanvas.withinRing(10, 5, 0, 0, 10, 10, 3, 3));
        assertFalse(DirtyCanvas.withinRing(5, 3, 0, 0, 10, 10, 3, 3) || DirtyCanvas.withinRing(5, -10, 0, 0, 10, 10, 3, 3));
    }
}
