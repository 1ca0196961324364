/*
 * Starts the game as a MIDlet. startApp makes a GameScreens canvas current and launches a loop
 * thread that, every 80 ms, ticks the canvas, repaints the whole screen and waits for the paint to
 * finish. The loop runs until destroyApp clears the running flag. If an exception escapes a frame
 * and lastError has been set, it is shown on a form.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet {
    static MainApp instance;
    private boolean running;

    public static String lastError;

    public MainApp() {
        // Only the first instance constructed is recorded here, and showScreen later overwrites it
        // with the app it is given.
        this.running = false;
        if (instance == null)
            instance = this;
    }

    public void startApp() {
        // The first call builds the screen and starts the loop thread through showScreen. A resume
        // after pauseApp finds the loop still running and keeps its screen.
        if (!running)
            showScreen(instance, new GameScreens());
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Clearing running lets the loop thread end at its next check, and notifyDestroyed tells
        // the platform the MIDlet has finished.
        this.running = false;
        notifyDestroyed();
    }

    public void showScreen(MainApp app, DirtyCanvas screen) {
        this.running = true;
        MainApp.instance = app;
        DirtyCanvas.instance = screen;
        Display.getDisplay(MainApp.instance).setCurrent(screen);
        // resizeGrid puts GameScreens into its logo state before the first tick.
        DirtyCanvas.instance.resizeGrid();
        DirtyCanvas.frameCount = 0;
        new Thread() {
            private final MainApp app;

            {
                app = MainApp.this;
            }

            public void run() {
                while (MainApp.isRunning(app)) {
                    try {
                        Thread.sleep(80L);
                    } catch (Exception e) {
                    }
                    try {
                        DirtyCanvas.instance.tick();
                        // ready is true only while this thread repaints. serviceRepaints blocks
                        // until paint returns, so paint draws only the frames requested here.
                        DirtyCanvas.ready = true;
                        DirtyCanvas.instance.repaint(0, 0, DirtyCanvas.screenWidth, DirtyCanvas.screenHeight);
                        DirtyCanvas.instance.serviceRepaints();
                        DirtyCanvas.ready = false;
                        System.gc();
                    } catch (Exception e) {
                        if (MainApp.lastError != null) {
                            Form f = new Form("exception");
                            f.append("---the exception is:---\n");
                            f.append(MainApp.lastError);
                            Display.getDisplay(MainApp.instance).setCurrent(f);
                        }
                    }
                }

            }

        }
                .start();
    }

    static boolean isRunning(MainApp app) {
        return app.running;
    }
}
