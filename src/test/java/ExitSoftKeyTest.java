import org.junit.Test;

/** Job 5: the right soft key on the main menu ends the MIDlet. */
public class ExitSoftKeyTest {
    @Test
    public void rightSoftKeyEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.waitFor("the main menu", () -> DirtyCanvas.pendingCode == 2);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("destroyApp", () -> !MainApp.isRunning(MainApp.instance));
    }
}
