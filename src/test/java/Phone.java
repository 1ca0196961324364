import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts MainApp in MicroEmulator headless, as the phone does, presses the phone's
 * keys on the GameScreens canvas and waits for the game's own state.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static void start() throws InterruptedException {
        if (DirtyCanvas.instance == null) {
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--resizableDevice", "128", "128",
                    "--appclassloader", "system", "MainApp"});
        }
        waitFor("the loop to tick", () -> DirtyCanvas.frameCount > 0);
    }

    /** Starts the game if it is not running, lets the logo pass and shows the main menu. */
    static void toMenu() throws InterruptedException {
        start();
        waitFor("the logo to pass", () -> DirtyCanvas.pendingCode != 1);
        show(2, 0);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 90000;
        while (true) {
            synchronized (DirtyCanvas.instance) {
                if (condition.getAsBoolean())
                    return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Waits until the loop has ticked n more times. */
    static void ticks(int n) throws InterruptedException {
        int until = DirtyCanvas.frameCount + n;
        waitFor(n + " ticks", () -> DirtyCanvas.frameCount >= until);
    }

    static void press(int code) {
        synchronized (DirtyCanvas.instance) {
            DirtyCanvas.instance.keyPressed(code);
        }
    }

    static void release(int code) {
        synchronized (DirtyCanvas.instance) {
            DirtyCanvas.instance.keyReleased(code);
        }
    }

    static void tap(int code) {
        synchronized (DirtyCanvas.instance) {
            DirtyCanvas.instance.keyPressed(code);
            DirtyCanvas.instance.keyReleased(code);
        }
    }

    /** Taps a key that takes a menu item, and waits for the screen it leads to. */
    static void pick(int code, int screen) throws InterruptedException {
        tap(code);
        waitFor("screen " + screen, () -> DirtyCanvas.pendingCode == screen);
    }

    /** Sets a screen up by code, as setPending does in the game. */
    static void show(int code, int focus) {
        synchronized (DirtyCanvas.instance) {
            DirtyCanvas.setPending(code, focus);
        }
    }

    /** Starts a level by code, behind the lock: the stage choice for the role, then the stage. */
    static void startLevel(int role, int level) throws InterruptedException {
        synchronized (DirtyCanvas.instance) {
            DirtyCanvas.setPending(8, role);
            DirtyCanvas.setPending(3, level);
        }
        waitFor("level " + level, () -> BattleGame.units[1] != null);
    }

    /** Turns the story's pages with the fire key until the battle begins. */
    static void storyToBattle() throws InterruptedException {
        while (true) {
            synchronized (DirtyCanvas.instance) {
                if (BattleGame.gameState == 1)
                    return;
            }
            tap(FIRE);
            ticks(1);
        }
    }

    /**
     * Plays the level on screen 3 to its end: turns the story's pages with fire and walks right to
     * each wave. With byKeys it fights the enemies with the arrows; otherwise they fall to
     * takeDamage of all their hp. Returns the enemy kinds that fought.
     */
    static Set<Integer> play(boolean byKeys) throws InterruptedException {
        Set<Integer> kinds = new HashSet<Integer>();
        int held = 0;
        long end = System.currentTimeMillis() + 180000;
        while (true) {
            assertTrue("timed out playing the level", System.currentTimeMillis() < end);
            int hold = 0;
            int tapKey = 0;
            synchronized (DirtyCanvas.instance) {
                if (DirtyCanvas.pendingCode != 3)
                    break;
                if (BattleGame.gameState != 1) {
                    tapKey = FIRE;
                } else {
                    Sprite player = BattleGame.units[1];
                    Sprite enemy = null;
                    for (int i = 3; i < 17; i++) {
                        Sprite e = BattleGame.units[i];
                        if (BattleGame.unitActive[i] && e.state != 10) {
                            kinds.add(e.kind);
                            if (enemy == null || Math.abs(e.x - player.x) < Math.abs(enemy.x - player.x))
                                enemy = e;
                        }
                    }
                    if (enemy == null)
                        hold = RIGHT;
                    else if (!byKeys)
                        enemy.takeDamage(enemy.hp, 0);
                    else if (Math.abs(enemy.y - player.y) > 6)
                        hold = enemy.y < player.y ? UP : DOWN;
                    else if (Math.abs(enemy.x - player.x) > 30)
                        hold = enemy.x < player.x ? LEFT : RIGHT;
                    else
                        tapKey = enemy.x < player.x ? LEFT : RIGHT;
                }
                if (held != hold) {
                    if (held != 0)
                        release(held);
                    if (hold != 0)
                        press(hold);
                    held = hold;
                }
                if (tapKey != 0)
                    tap(tapKey);
            }
            ticks(1);
        }
        if (held != 0)
            release(held);
        return kinds;
    }
}
