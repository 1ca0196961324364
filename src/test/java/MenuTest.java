import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Jobs 2, 3, 4, 6 and 7: the main menu, the two text screens, the role and the stage choice. */
public class MenuTest {
    @Before
    public void toMenu() throws Exception {
        Phone.toMenu();
    }

    @Test
    public void mainMenuCyclesItsItemsInOneBox() throws Exception {
        MenuItem first = DirtyCanvas.items[0];
        for (int i = 1; i < 4; i++) {
            MenuItem item = DirtyCanvas.items[i];
            assertEquals(first.left + "," + first.top, item.left + "," + item.top);
        }
        Phone.tap(Phone.RIGHT);
        assertEquals(1, DirtyCanvas.focusIndex);
        Phone.tap(Canvas.KEY_NUM6);
        assertEquals(2, DirtyCanvas.focusIndex);
        Phone.tap(Phone.LEFT);
        Phone.tap(Canvas.KEY_NUM4);
        Phone.tap(Phone.LEFT);
        assertEquals(3, DirtyCanvas.focusIndex);
        Phone.tap(Phone.RIGHT);
        assertEquals(0, DirtyCanvas.focusIndex);
        assertTrue(DirtyCanvas.items[0].hasState(2) && !DirtyCanvas.items[3].hasState(2));
        Phone.pick(Phone.LEFT_SOFT, 7);
    }

    @Test
    public void aboutPagesTheCreditsAndEitherSoftKeyGoesBack() throws Exception {
        Phone.tap(Phone.RIGHT);
        Phone.pick(Phone.FIRE, 5);
        assertEquals(0, GameScreens.scrollOffset);
        Phone.tap(Phone.DOWN);
        Phone.waitFor("a page down", () -> GameScreens.scrollOffset == 7);
        Phone.tap(Phone.DOWN);
        Phone.ticks(2);
        assertEquals("the 13 credit lines end on the second page", 7, GameScreens.scrollOffset);
        Phone.tap(Phone.UP);
        Phone.waitFor("a page up", () -> GameScreens.scrollOffset == 0);
        Phone.pick(Phone.LEFT_SOFT, 2);
        Phone.tap(Phone.RIGHT);
        Phone.pick(Phone.FIRE, 5);
        Phone.pick(Phone.RIGHT_SOFT, 2);
    }

    @Test
    public void helpPagesTheStoryAndKeys() throws Exception {
        Phone.tap(Phone.LEFT);
        Phone.tap(Phone.LEFT);
        Phone.pick(Phone.FIRE, 6);
        for (int page = 1; page <= 3; page++) {
            Phone.tap(Canvas.KEY_NUM8);
            int offset = page * 7;
            Phone.waitFor("page " + page, () -> GameScreens.scrollOffset == offset);
        }
        Phone.tap(Phone.DOWN);
        Phone.ticks(2);
        assertEquals("the 26 story lines end on the fourth page", 21, GameScreens.scrollOffset);
        Phone.tap(Phone.UP);
        Phone.waitFor("a page up", () -> GameScreens.scrollOffset == 14);
        Phone.pick(Phone.RIGHT_SOFT, 2);
    }

    @Test
    public void roleChoiceTakesOnlyTheFirstRole() throws Exception {
        Phone.pick(Phone.FIRE, 7);
        assertTrue("the second role is dimmed", DirtyCanvas.items[1].hasState(1));
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.LEFT);
        assertEquals(0, DirtyCanvas.focusIndex);
        Phone.pick(Phone.RIGHT_SOFT, 2);
        Phone.pick(Phone.FIRE, 7);
        Phone.pick(Phone.FIRE, 8);
        assertEquals(0, BattleGame.roleIndex);
    }

    @Test
    public void stageChoiceStartsOnlyTheFirstStage() throws Exception {
        Phone.pick(Phone.FIRE, 7);
        Phone.pick(Phone.FIRE, 8);
        assertTrue(DirtyCanvas.items[1].hasState(1) && DirtyCanvas.items[2].hasState(1));
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.UP);
        assertEquals(0, DirtyCanvas.focusIndex);
        Phone.pick(Phone.RIGHT_SOFT, 7);
        Phone.pick(Phone.FIRE, 8);
        Phone.pick(Phone.FIRE, 3);
        assertEquals(1, BattleGame.level);
        Phone.waitFor("the opening text", () -> BattleGame.gameState == 2);
    }
}
