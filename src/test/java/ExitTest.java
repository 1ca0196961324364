import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 5: the exit item ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitItemEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.waitFor("the main menu", () -> DirtyCanvas.pendingCode == 2);
        Phone.tap(Phone.LEFT);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("destroyApp", () -> !MainApp.isRunning(MainApp.instance));
        assertFalse(MainApp.isRunning(MainApp.instance));
    }
}
