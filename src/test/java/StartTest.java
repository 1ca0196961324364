/*
 * Starts the game through Phone and checks DirtyCanvas's static fields. Pending code 1 is held for
 * more than 10 ticks before code 2 arrives with 4 items. After a reset to 1, a key press brings
 * code 2 back within 10 ticks. A pause and resume keeps the same canvas instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 1: MainApp shows the logo, then the main menu after about 10 ticks or at any key. */
public class StartTest {
    @Test
    public void logoThenMenuAfterTenTicksOrAtAnyKey() throws Exception {
        Phone.start();
        assertEquals(1, DirtyCanvas.pendingCode);
        Phone.waitFor("the main menu", () -> DirtyCanvas.pendingCode == 2);
        assertTrue("left the logo after " + DirtyCanvas.frameCount + " ticks", DirtyCanvas.frameCount > 10);
        assertEquals(4, DirtyCanvas.itemCount);

        int shown;
        // Holding the canvas lock means no other code locking it runs between the reset, the frame
        // snapshot and the key press.
        synchronized (DirtyCanvas.instance) {
            DirtyCanvas.setPending(1, 0);
            shown = DirtyCanvas.frameCount;
            DirtyCanvas.instance.keyPressed(Phone.DOWN);
        }
        Phone.waitFor("the main menu", () -> DirtyCanvas.pendingCode == 2);
        assertTrue(DirtyCanvas.frameCount - shown <= 10);

        // Kept so the canvas after the pause and resume can be compared by identity.
        Object screen = DirtyCanvas.instance;
        MIDletAccess host = MIDletBridge.getMIDletAccess(MainApp.instance);
        host.pauseApp();
        host.startApp();
        assertSame("a resume keeps the running screen", screen, DirtyCanvas.instance);
    }
}
