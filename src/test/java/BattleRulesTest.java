import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the battle rests on, on level 1's battle line. Each test works inside
 * synchronized (DirtyCanvas.instance), so the loop does not tick meanwhile.
 */
public class BattleRulesTest {
    Sprite player;

    @Before
    public void toBattle() throws Exception {
        Phone.toMenu();
        Phone.startLevel(0, 1);
        synchronized (DirtyCanvas.instance) {
            BattleGame.gutIndex = 2;
            BattleGame.loadGut();
            player = BattleGame.units[1];
        }
    }

    static Sprite enemy(int row, int x, int y) {
        return Sprite.newSprite(x, y, BattleGame.enemyBaseId + row, BattleGame.packPair(0, BattleGame.unitTable[row][2]),
                1, 0, BattleGame.packPair(0, 500), BattleGame.unitTable[row][1], BattleGame.unitTable[row][3]);
    }

    static List<Integer> chain(int x, int y) {
        List<Integer> slots = new ArrayList<Integer>();
        int cell = BattleGame.cellIndex(x / 18, y / 12);
        for (int i = BattleGame.unpackSlot(BattleGame.getCellChains()[cell]); i != 0; i = BattleGame.units[i].nextInCell)
            slots.add(i);
        return slots;
    }

    /** Updates the sprite until its dying countdown frees the slot. */
    static void updateUntilFreed(Sprite s) {
        for (int i = 0; i < 20 && BattleGame.unitActive[s.slot] && s.state == 10; i++)
            s.update();
    }

    @Test
    public void tapsStrikeHeldArrowsWalkAndTwoTapsUpToggleTheForce() {
        synchronized (DirtyCanvas.instance) {
            int now = DirtyCanvas.frameCount;
            assertEquals("the image line led to the battle", 1, BattleGame.gameState);
            DirtyCanvas.pressTimes[1] = now - 5;
            assertFalse("a long press released does not strike", BattleGame.tryAction(2, 1));
            DirtyCanvas.pressTimes[1] = now;
            assertTrue(BattleGame.tryAction(2, 1));
            assertEquals(1 + "," + 1, player.state + "," + player.facing);
            DirtyCanvas.pressTimes[3] = now;
            assertFalse("no strike while striking", BattleGame.tryAction(2, 3));

            player.setState(0);
            int x = player.x;
            assertTrue(BattleGame.tryAction(1, 3));
            player.update();
            assertEquals(4 + "," + 3 + "," + (x + player.speed), player.state + "," + player.facing + "," + player.x);
            player.update();
            assertEquals("no step without a held key", 0, player.state);

            DirtyCanvas.holdCounts[2] = now - 10;
            assertFalse(BattleGame.tryAction(2, 2));
            assertFalse("one tap up is not the force", BattleGame.forceOn);
            assertTrue(BattleGame.tryAction(2, 2));
            assertTrue(BattleGame.forceOn);
        }
    }

    @Test
    public void strikesHurtWhatIsInReachAndDeathCreditsTheRewardOnce() {
        synchronized (DirtyCanvas.instance) {
            Sprite near = enemy(0, player.x + 30, player.y);
            Sprite far = enemy(1, player.x + 80, player.y);
            player.hurtArea(player.x + 18, player.y, 16, 50, 20, false);
            assertEquals(80 + "," + 6, near.hp + "," + near.state);
            assertEquals(100, far.hp);
            assertEquals(near.slot, BattleGame.lastAttackerId);
            near.takeDamage(80, 1);
            assertEquals(10, near.state);
            assertFalse("a dead enemy leaves the map", chain(near.x, near.y).contains(near.slot));
            near.die();
            assertEquals("the reward is credited once", 10, player.reward);
            updateUntilFreed(near);
            assertFalse(BattleGame.unitActive[near.slot]);

            Sprite ally = BattleGame.units[2];
            int x = ally.x;
            ally.takeDamage(ally.hp, 0);
            updateUntilFreed(ally);
            assertEquals("the ally comes back at once", x + ",100,true",
                    BattleGame.units[2].x + "," + BattleGame.units[2].hp + "," + BattleGame.unitActive[2]);
        }
    }

    @Test
    public void theAllyTargetsOnlyEnemiesInView() {
        synchronized (DirtyCanvas.instance) {
            Sprite right = enemy(0, BattleGame.scrollTarget + 129, player.y);
            assertEquals("right of the view", 0, right.findNearestSprite(BattleGame.allyUnitId));
            Sprite inside = enemy(0, BattleGame.scrollTarget + 100, player.y);
            assertEquals(inside.slot, right.findNearestSprite(BattleGame.allyUnitId));
        }
    }

    @Test
    public void theViewStopsAtTheMapsRightEnd() {
        synchronized (DirtyCanvas.instance) {
            while (player.moveBy(player.speed, 0))
                ;
            BattleGame.scrollView();
            assertTrue("player at " + player.x + ", view at " + BattleGame.scrollTarget,
                    player.x < 64 * 18 && BattleGame.scrollTarget + 128 <= 64 * 18);
        }
    }

    @Test
    public void mapChainsFollowMovesAndUnlinks() {
        synchronized (DirtyCanvas.instance) {
            int x = player.x + 40, y = player.y;
            Sprite a = enemy(2, x, y), b = enemy(2, x, y), c = enemy(2, x, y);
            assertEquals(java.util.Arrays.asList(c.slot, b.slot, a.slot), chain(x, y));
            assertTrue(b.moveBy(18, 0));
            assertEquals(java.util.Arrays.asList(c.slot, a.slot), chain(x, y));
            assertEquals(java.util.Arrays.asList(b.slot), chain(x + 18, y));
            assertFalse("a blocker stops the player", player.canStand(x - 7, y));
            a.die();
            c.die();
            b.die();
            assertTrue(chain(x, y).isEmpty() && chain(x + 18, y).isEmpty());
            assertTrue(player.canStand(x - 7, y));
        }
    }

    @Test
    public void wavesSpawnInTurnAndTheStoryGoesOnAfterTheLast() {
        synchronized (DirtyCanvas.instance) {
            player.moveBy(149 - player.x, 0);
            BattleGame.runSpawns();
            assertFalse(BattleGame.unitActive[3]);
            player.moveBy(1, 0);
            BattleGame.runSpawns();
            assertTrue(BattleGame.unitActive[3] && BattleGame.unitActive[4] && !BattleGame.unitActive[5]);
            assertEquals(BattleGame.enemyBaseId, BattleGame.units[3].kind);
            assertFalse("the wave holds the player near it", player.moveBy(100, 0));

            player.removeFromMap();
            player.x = 330;
            player.putInMap();
            BattleGame.runSpawns();
            assertFalse("the next wave waits for this one", BattleGame.unitActive[5]);
            for (int i = 3; i <= 4; i++) {
                BattleGame.units[i].takeDamage(1000, 0);
                updateUntilFreed(BattleGame.units[i]);
            }
            BattleGame.runSpawns();
            assertEquals(BattleGame.enemyBaseId + 1, BattleGame.units[3].kind);
            for (int i = 3; i <= 4; i++) {
                BattleGame.units[i].takeDamage(1000, 0);
                updateUntilFreed(BattleGame.units[i]);
            }
            BattleGame.runSpawns();
            assertEquals("the closing page", 3, BattleGame.gameState);
            BattleGame.inputFlags = 2;
            BattleGame.advancePage();
            assertEquals("after the last line the level is won", 1, BattleGame.gameOver);
        }
    }

    @Test
    public void shotsHitTheirSideAndABlockTurnsOneBack() {
        synchronized (DirtyCanvas.instance) {
            int shotKind = BattleGame.nextUnitId;
            Sprite shot = Sprite.newSprite(player.x + 5, player.y - 20, shotKind, BattleGame.packPair(46, 1), 5, 3,
                    BattleGame.packPair(player.x, 128), 0, 0);
            shot.updateProp();
            assertEquals(95 + "," + 10, player.hp + "," + shot.state);

            Sprite ownShot = Sprite.newSprite(player.x + 5, player.y - 20, shotKind, BattleGame.packPair(46, 0), 5, 3,
                    BattleGame.packPair(player.x, 128), 0, 0);
            ownShot.updateProp();
            assertEquals("a shot of the player's side passes it", 95 + "," + 0, player.hp + "," + ownShot.state);
            ownShot.die();

            player.setState(0);
            player.facing = 3;
            Sprite incoming = Sprite.newSprite(player.x + 20, player.y - 20, shotKind, BattleGame.packPair(46, 1), 5, 1,
                    BattleGame.packPair(player.x, 128), 0, 0);
            DirtyCanvas.pressTimes[4] = DirtyCanvas.frameCount;
            assertTrue(BattleGame.tryAction(2, 4));
            assertEquals(2 + "," + 10, player.state + "," + incoming.state);
            Sprite back = null;
            for (int i = 18; i < 34; i++)
                if (BattleGame.unitActive[i] && BattleGame.units[i].state != 10)
                    back = BattleGame.units[i];
            assertEquals("the shot flies back at the enemies", BattleGame.packPair(46, 0) + "," + 3, back.team + "," + back.facing);
        }
    }

    @Test
    public void storyLinesOfEachKindAndSplitString() {
        synchronized (DirtyCanvas.instance) {
            BattleGame.gutLines = new String[]{"5|0|1|8|1|1|7", "3|1|7|你好", "4|1|1|5|200|0", "1|abc"};
            BattleGame.gutIndex = 0;
            BattleGame.loadGut();
            assertNull("the image line releases", BattleGame.images[8]);
            assertTrue("and loads", BattleGame.images[7] != null);
            assertEquals(1 + "," + 4 + "," + 7 + "," + "你好",
                    BattleGame.gutIndex + "," + BattleGame.gameState + "," + BattleGame.gutIds[0] + "," + BattleGame.gutLabels[0]);
            assertTrue(BattleGame.advanceGut());
            BattleGame.loadGut();
            assertEquals(1, BattleGame.gameState);
            assertArrayEquals(new int[]{1, 0, 5, 0, 200, 0, 0, 0, 0}, BattleGame.spawnSchedule[0]);
            assertTrue(BattleGame.advanceGut());
            BattleGame.loadGut();
            assertEquals(2, BattleGame.gameState);
            assertFalse(BattleGame.advanceGut());
            assertEquals(1, BattleGame.gameOver);

            BattleGame.gutLines = new String[]{"2|one page", "2|the first page of two"};
            BattleGame.gutIndex = 0;
            BattleGame.loadGut();
            BattleGame.inputFlags = 2;
            BattleGame.advancePage();
            assertEquals("the next text opens on its first page", 1 + "," + 0, BattleGame.gutIndex + "," + BattleGame.pageIndex);
        }
        assertArrayEquals(new String[]{"abcd", "efgh", "i"}, BattleGame.splitString("abcdefghi", 4));
        assertArrayEquals(new String[]{"abcd", "efgh"}, BattleGame.splitString("abcdefgh", 4));
        assertEquals(0, BattleGame.splitString("", 4).length);
    }
}
