import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Job 13: behind the lock, started by code, levels 2 and 3 and all three levels as the second
 * role load their own files and play to their end.
 */
public class LockedLevelsTest {
    @Test
    public void lockedLevelsPlayToTheirEnd() throws Exception {
        Phone.toMenu();
        int[][] locked = {{0, 2}, {0, 3}, {1, 1}, {1, 2}, {1, 3}};
        Set<Integer> kinds = new HashSet<Integer>();
        for (int[] roleAndLevel : locked) {
            String which = "role " + roleAndLevel[0] + " level " + roleAndLevel[1];
            Phone.startLevel(roleAndLevel[0], roleAndLevel[1]);
            assertEquals(which, roleAndLevel[0], BattleGame.roleIndex);
            int file = roleAndLevel[1] == 1 ? 1 : roleAndLevel[1] + 2 * roleAndLevel[0];
            String text = new String(KeyValueResource.readResourceChars("/res/" + file + ".ngf"));
            assertTrue(which + " reads " + file + ".ngf", text.contains(BattleGame.gutLines[BattleGame.gutLines.length - 1]));
            assertTrue(which + " loads its sky", BattleGame.images[BattleGame.bgImageIds[roleAndLevel[1] - 1]] != null);
            assertEquals(which, roleAndLevel[1] == 1, BattleGame.hasAlly);
            kinds.addAll(Phone.play(false));
            assertEquals(which + " is won", 1 + "," + 2, BattleGame.gameOver + "," + DirtyCanvas.pendingCode);
        }
        for (int row = 0; row < BattleGame.unitTable.length; row++)
            assertTrue("unitTable row " + row + " fights", kinds.contains(BattleGame.enemyBaseId + row));
    }
}
