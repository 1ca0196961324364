import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Jobs 8 to 12 on level 1, reached from the menu with the keys. */
public class LevelOneTest {
    @Before
    public void toLevelOne() throws Exception {
        Phone.toMenu();
        Phone.pick(Phone.FIRE, 7);
        Phone.pick(Phone.FIRE, 8);
        Phone.pick(Phone.FIRE, 3);
    }

    @Test
    public void storyScrollsTextTurnsTheDialogAndSwapsImages() throws Exception {
        int before;
        synchronized (DirtyCanvas.instance) {
            assertEquals("the opening text scrolls", 2, BattleGame.gameState);
            before = BattleGame.scrollPos;
            Phone.tap(Phone.FIRE);
        }
        Phone.ticks(1);
        assertTrue("a key speeds the text", BattleGame.scrollPos - before >= 10);
        Phone.waitFor("the dialog", () -> BattleGame.gameState == 4);
        assertEquals("欧比.旺", BattleGame.gutNames[BattleGame.gutIds[0]]);
        assertEquals("阿纳金", BattleGame.gutNames[BattleGame.gutIds[1]]);
        assertNull("the HUD mark comes with the image line", BattleGame.images[8]);
        while (BattleGame.gutPageIndex == 0) {
            Phone.tap(Phone.FIRE);
            Phone.ticks(1);
        }
        Phone.storyToBattle();
        assertTrue(BattleGame.images[8] != null);
        assertEquals(2, BattleGame.spawnSchedule.length);
    }

    @Test
    public void battleWalksSpawnsStrikesBlocksAndUsesTheForce() throws Exception {
        Phone.storyToBattle();
        Sprite player = BattleGame.units[1];
        Phone.tap(Phone.LEFT);
        Phone.waitFor("a strike to the left", () -> player.state == 1 && player.facing == 1);
        Phone.waitFor("the strike to end", () -> player.state == 0);
        Phone.tap(Phone.DOWN);
        Phone.waitFor("a block", () -> player.state == 2);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("the first wave", () -> BattleGame.unitActive[3]);
        Phone.release(Phone.RIGHT);
        assertTrue(player.x >= 150 && BattleGame.scrollX > 0);
        assertTrue("the ally follows", BattleGame.units[2].x > 27);
        Phone.waitFor("enemies to strike or shoot", () -> player.hp < 100 || BattleGame.units[2].hp < 100);

        tapUpTwiceUntilTheForceIs(true, player);
        int x = BattleGame.units[3].x;
        Phone.ticks(10);
        assertEquals("enemies stand still", x, BattleGame.units[3].x);
        assertTrue("the force drains the blue bar", BattleGame.force < 100);
        tapUpTwiceUntilTheForceIs(false, player);
    }

    /** A strike of the enemies' can leave the player busy and drop the taps, so they are tried again. */
    static void tapUpTwiceUntilTheForceIs(boolean on, Sprite player) throws InterruptedException {
        while (BattleGame.forceOn != on) {
            Phone.waitFor("the player to stand", () -> player.state == 0 || player.state == 4);
            Phone.tap(Phone.UP);
            Phone.tap(Phone.UP);
            Phone.ticks(3);
        }
    }

    @Test
    public void deathCostsACommandPointThenTheLevelIsLost() throws Exception {
        Phone.storyToBattle();
        for (int points = 1; points >= 0; points--) {
            int x, y;
            synchronized (DirtyCanvas.instance) {
                Sprite player = BattleGame.units[1];
                x = player.x;
                y = player.y;
                player.takeDamage(player.hp, 0);
            }
            int left = points;
            Phone.waitFor("the player back", () -> BattleGame.commandPoints == left && BattleGame.unitActive[1]);
            assertEquals(x + "," + y + ",100", BattleGame.units[1].x + "," + BattleGame.units[1].y + "," + BattleGame.units[1].hp);
        }
        synchronized (DirtyCanvas.instance) {
            BattleGame.units[1].takeDamage(100, 0);
        }
        Phone.waitFor("the loss screen", () -> DirtyCanvas.pendingCode == 4);
        Phone.ticks(3);
        assertEquals(4, DirtyCanvas.pendingCode);
        Phone.pick(Phone.FIRE, 2);
    }

    @Test
    public void winningTheLevelReturnsToTheMenu() throws Exception {
        assertEquals("both enemy kinds of level 1 fought", 2, Phone.play(true).size());
        assertEquals(1, BattleGame.gameOver);
        assertEquals("the last line was the closing page", 4 + "," + 3, BattleGame.gutIndex + "," + BattleGame.gameState);
        assertEquals(2, DirtyCanvas.pendingCode);
    }

    @Test
    public void rightSoftKeyLeavesTheBattle() throws Exception {
        Phone.storyToBattle();
        Phone.pick(Phone.RIGHT_SOFT, 2);
        assertNull(BattleGame.units[1]);
        assertFalse(BattleGame.gameOver > 0);
    }
}
