/*
 * Runs the game's screens as a state machine keyed on pendingCode: 1 logo, 2 main menu, 3 battle,
 * 4 result, 5 about, 6 help, 7 role select and 8 stage select. A move is requested with
 * setPending(code, focus). onSelect then rebuilds the menu items through the matching init method,
 * and each tick and paint goes to that state's update and paint methods. The focus value carries
 * data from screen to screen: the chosen role into stage select, the chosen level into battle, and
 * the outcome into the result screen. Images loaded by the main menu are shared by the role and
 * stage screens and released when a battle starts.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreens extends DirtyCanvas {
    private static Image logoImage;
    private static Image backgroundImage;
    /**
     * initMainMenu loads these and initRoleSelect reads their sizes, so role select can only be
     * built while they are loaded. initBattle clears them, and every way out of battle passes
     * through state 2, which loads them again.
     */
    private static Image role1Image;
    private static Image role2Image;

    /**
     * Frame count when the logo screen was entered. The logo stays until more than 10 ticks have
     * passed since then.
     */
    private static int logoStartTick;
    /**
     * Index of the first line drawTextList shows. The about and help screens move it in steps of
     * visibleLines and reset it to 0 on entry.
     */
    public static int scrollOffset;
    public static int lineHeight;
    public static int visibleLines;
    private static String[] storyLines = new String[]{" 星球大战3－正邪之路", " ", "   在这个游戏之中，你", "将扮演欧比旺或阿纳金", "共同对付分裂主义联盟", "格里沃斯将军和杜克伯", "爵。选择走向正义还是", "堕入黑暗,挥舞你手中", "的光剑,开辟属于自己", "的道路 . . . ", " ", "按键说明:", "向左,向右,向上,向下", "对应数字4,6,2,8", "移动:", "    长按方向键", "普通攻击:", "    短按左右键", "格挡:", "    短按向下键", "释放原力:", "    双击向上键", "    原力使对方不能动", "    再次双击停止释放", " ", "返回"};
    private static String[] creditLines = new String[]{"* 示例游戏中心 *", " ", "更多精彩请访问:", "http://www.games.example", " ", "客服电话:", "000-00000000", " ", "客服E-mail:", "support@ ", "mail.example", " ", "返回"};

    static {
        lineHeight = 17;
        visibleLines = 7;
    }

    public void resizeGrid() {
        super.resizeGrid();
        // Runs after the canvas is made current and starts the state machine at the logo screen.
        setPending(1, 0);
    }


    public void onSelect() {
        // The old screen's items and queued keys are cleared before the new state's init adds its
        // own, and then the base class finishes the switch.
        resetItems();
        clearKeyQueue();
        // Entering state 3 releases the menu images and starts the level, and entering state 4
        // runs initResult; the other states build their items here.
        switch (pendingCode) {
            case 1:
                initLogoScreen();
                break;
            case 2:
                initMainMenu();
                break;
            case 4:
                initResult();
                break;
            case 5:
                initAbout();
                break;
            case 6:
                initHelp();
                break;
            case 7:
                initRoleSelect();
                break;
            case 8:
                initStageSelect();
                break;
            case 3:
                initBattle();
                break;
            default:
                break;
        }

        super.onSelect();
    }

    /**
     * Synchronized with paint on the same object, so an update that changes state never runs while
     * a frame is being drawn. clearCapture runs after the update and super.tick, so a capture read
     * in this tick is dropped before the next one.
     */
    public synchronized void tick() {
        try {
            switch (pendingCode) {
                case 1:
                    updateLogoScreen();
                    break;
                case 2:
                    updateMainMenu();
                    break;
                case 3:
                    updateBattle();
                    break;
                case 4:
                    updateResult();
                    break;
                case 5:
                    updateAbout();
                    break;
                case 6:
                    updateHelp();
                    break;
                case 7:
                    updateRoleSelect();
                    break;
                case 8:
                    updateStageSelect();
                default:
                    break;
            }

            super.tick();
            clearCapture();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public synchronized void paint(Graphics g) {
        // The loop in MainApp sets ready only around its own repaint and serviceRepaints, so a
        // repaint requested at any other time draws nothing here.
        if (!ready)
            return;
        DirtyCanvas.graphics = g;
        try {
            switch (pendingCode) {
                case 1:
                    paintLogoScreen();
                    break;
                case 2:
                    paintMainMenu();
                    break;
                case 3:
                    paintBattle();
                    break;
                case 4:
                    paintLoseResult();
                    break;
                case 5:
                    paintAbout();
                    break;
                case 6:
                    paintHelp();
                    break;
                case 7:
                    paintRoleSelect();
                    break;
                case 8:
                    paintStageSelect();
                default:
                    break;
            }

            super.paint(g);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void initLogoScreen() {
        logoStartTick = frameCount;
        logoImage = loadImage("/res/NetEase_Logo.png");
    }

    private static void updateLogoScreen() {
        // With the loop sleeping 80 ms per tick, the logo shows for at least 11 ticks (about 0.9
        // s) unless a key is queued first.
        if (frameCount - logoStartTick > 10 || keyQueueSize() > 0) {
            logoImage = null;
            setPending(2, 0);
        }
    }

    private static void paintLogoScreen() {
        drawImageClipped(logoImage, 0, 0, 0, 0, 128, 128, true);
    }

    private static void initMainMenu() {
        logoImage = null;

        //load image resource for background
        backgroundImage = loadImage("/res/index.png");
        //load image resource for role image
        role1Image = loadImage("/res/Role1.png");
        role2Image = loadImage("/res/Role2.png");
        int x = 40;
        int y = 86;
        int w = 75;
        int h = 18;
        int hilite = 0xffffff;
        int lolite = 0x000000;
        int deselect = 0x666666;
        // All four items share the rectangle at (40, 86), 75 by 18, which is the same size as the
        // frame drawSelectFrame draws.
        MenuItem startGame = new MenuItem(0, x, y, w, h, "开始游戏", 0, hilite, lolite, deselect, true);
        startGame.setState(4);
        addItem(startGame);
        addItem(new MenuItem(1, x, y, w, h, "   关 于 ", 0, hilite, lolite, deselect, true));
        addItem(new MenuItem(2, x, y, w, h, "   帮 助 ", 0, hilite, lolite, deselect, true));
        addItem(new MenuItem(3, x, y, w, h, "   退 出 ", 0, hilite, lolite, deselect, true));
        DirtyCanvas.verticalFocus = false;
        // Capture 4 is bound to key code 6, the same code pollInput treats as leaving the battle.
        // updateMainMenu exits the application on it.
        bindKey(4, 6);
    }

    private static void updateMainMenu() {
        // Item 0 leads to role select, item 1 to about and item 2 to help, and item 3 or capture 4
        // ends the MIDlet.
        if (isCaptured(0))
            setPending(7, 0);
        else if (isCaptured(1))
            setPending(5, 0);
        else if (isCaptured(2))
            setPending(6, 0);
        else if (isCaptured(3) || isCaptured(4))
            MainApp.instance.destroyApp(false);
    }


    private static void paintMainMenu() {
        DirtyCanvas.drawImageClipped(backgroundImage, 0, 0, 0, 0, 128, 128, true);
        drawSelectFrame(25, 83);
        DirtyCanvas.paintItems(graphics);
    }

    private static void initBattle() {
        backgroundImage = null;
        role1Image = null;
        role2Image = null;
        // The menu images are dropped and a collection is run before startLevel runs.
        System.gc();
        // pendingFocus here is the level number, 1 to 3, set by updateStageSelect.
        BattleGame.startLevel(pendingFocus);
        DirtyCanvas.allDirty = true;
    }

    private static void updateBattle() {
        boolean hasEvent = false;
        // For the first 10 ticks after graceStartTick the battle cycles with no input and no
        // gameOver check.
        if (frameCount - BattleGame.graceStartTick > 10) {
            // gameOver 1 goes to state 4 with focus 1, which initResult forwards straight to the
            // main menu. gameOver 2 goes to the result screen with focus 0, which paints the loss
            // message. Any other positive value returns to the menu directly.
            if (BattleGame.gameOver > 0) {
                if (BattleGame.gameOver == 1) {
                    setPending(4, 1);
                    return;
                }
                if (BattleGame.gameOver == 2) {
                    setPending(4, 0);
                    return;
                }
                setPending(2, 0);
                return;
            }
            hasEvent = pollInput();
        } else {
            hasEvent = true;
        }
        // pollInput returns false only when key code 6 left the battle or an exception was caught,
        // and the cycle is skipped then.
        if (!hasEvent) return;
        BattleGame.cycle();
    }

    private static boolean pollInput() {
        try {
            // Drains queued key events, with popKeys filling scratch with the event type in [0]
            // and the key in [1]. The first action tryAction accepts ends the drain and leaves any
            // later events queued for the next tick.
            while (keyQueueSize() > 0) {
                popKeys(scratch);
                if (scratch[0] == 2) {
                    if (scratch[1] == 6) {
                        BattleGame.clearCaches();
                        setPending(2, 0);
                        return false;
                    }
                    if (BattleGame.tryAction(2, scratch[1]))
                        return true;
                }
            }
            // Keys 1 to 4 held down repeat type 1 actions once frameCount is at least two past
            // pressTimes. For example, a key pressed at frame 100 fires from frame 102 on.
            for (int i = 1; i <= 4; i++) {
                if (keyDown[i] && frameCount - pressTimes[i] >= 2)
                    BattleGame.tryAction(1, i);
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private static void paintBattle() {
        BattleGame.paint();
    }

    private static void initRoleSelect() {
        int x = 40;
        int y = 96;
        int w = 75;
        int h = 18;
        int hilite = 0xffffff;
        int lolite = 0x000000;
        int deselect = 0x666666;
        MenuItem ovi = new MenuItem(0, x, y, w, h, "  欧比.旺 ", 0, hilite, lolite, deselect, true);
        ovi.setState(4);
        ovi.setImage(role2Image, 13, 35, role2Image.getWidth(), role2Image.getHeight(), 0x66FFFF);
        addItem(ovi);
        MenuItem ana = new MenuItem(1, x, y, w, h, "  阿纳金 ", 0, hilite, lolite, deselect, true);
        ana.setImage(role1Image, 71, 35, role1Image.getWidth(), role1Image.getHeight(), 0x66FFFF);
        ana.setState(1);
        addItem(ana);
        DirtyCanvas.verticalFocus = false;
        bindKey(4, 6);
    }

    private static void updateRoleSelect() {
        // The focus passed to state 8 is the role index: 0 for the first item and 1 for the
        // second. Capture 4 goes back to the main menu.
        if (isCaptured(0))
            setPending(8, 0);
        else if (isCaptured(1))
            setPending(8, 1);
        else if (isCaptured(4))
            setPending(2, 0);
    }

    private static void paintRoleSelect() {
        drawImageClipped(backgroundImage, 0, 0, 0, 0, 128, 128, true);
        fillTranslucentRect(25, 8, 80, 18, 0xAA111111);
        drawClippedText(graphics, "角色选择", 42, 12, 0xccff00, 0, 0, screenWidth, screenHeight);
        drawSelectFrame(25, 93);
        paintItems(graphics);
    }

    private static void initStageSelect() {
        // Each entry resets commandPoints to 2 and stores the role index that updateRoleSelect
        // passed as pendingFocus.
        BattleGame.commandPoints = 2;
        BattleGame.roleIndex = pendingFocus;
        
        int x = 45;
        int y = 43;
        int w = 50;
        int h = 18;
        int paddingY = 18;
        int hilite = 0x000000;
        int lolite = 0xccff00;
        int deselect = 0xcccccc;
        int dull = 0x666666;
        String[] itemText = new String[]{"第一关", "第二关", "第三关"};
        int col = 0;
        if (DirtyCanvas.debugMode) debugAssert(false, "--------initCol----:" + col);

        for (int i = 0; i < itemText.length; i++) {
            // Items stack 18 pixels apart at y 43, 61 and 79; the last ends at 97, inside the
            // border paintStageSelect draws from 36 to 99.
            MenuItem item = new MenuItem(i, x, y + paddingY * i, w, h, itemText[i], hilite, lolite, deselect, dull, false);
            // With col 0, item 0 gets state 4, as the first item does on the other menus, and
            // items 1 and 2 get state 1.
            if (i == 0)
                item.setState(4);
            else if (col < i)
                item.setState(1);
            
            item.setArrows(lolite);
            DirtyCanvas.addItem(item);
        }
        bindKey(4, 6);
    }

    private static void updateStageSelect() {
        // Item i starts level i + 1. Capture 4 returns to role select, whose images are still
        // loaded because no battle has started.
        if (isCaptured(0))
            setPending(3, 1);
        else if (isCaptured(1))
            setPending(3, 2);
        else if (isCaptured(2))
            setPending(3, 3);
        else if (isCaptured(4))
            setPending(7, 0);
    }

    private static void paintStageSelect() {
        drawImageClipped(backgroundImage, 0, 0, 0, 0, 128, 128, true);
        // The clip spans x 8 to 121 and y 35 to 101. That covers the 110 by 63 border and the
        // black fill one pixel inside it.
        graphics.setClip(8, 35, 114, 67);
        graphics.setColor(0xffffff);
        graphics.drawRect(9, 36, 110, 63);
        graphics.setColor(0x00);
        graphics.fillRect(10, 37, 108, 61);
        DirtyCanvas.paintItems(graphics);
    }

    private static void initResult() {
        BattleGame.clearCaches();
        // Focus 1 (gameOver 1) skips the result screen and goes straight to the menu, so only
        // focus 0 stays here.
        if (pendingFocus == 1)
            setPending(2, 0);
    }

    private static void updateResult() {
        // Any queued key leaves the result screen for the main menu.
        if (keyQueueSize() > 0)
            setPending(2, 0);
    }

    private static void paintLoseResult() {
        // Only the focus 0 outcome has a message, and for any other focus this draws nothing.
        if (pendingFocus == 0) {
            fillScreen(0);
            drawClippedText(graphics, "真遗憾，您失败了!!", 12, 50, 0xccff00, 0, 0, screenWidth, screenHeight);
        }
    }

    private static void initAbout() {
        // Captures 0 and 1 (key codes 6 and 5) leave, capture 2 (code 2) pages up and capture 3
        // (code 4) pages down in updateAbout.
        bindKey(0, 6);
        bindKey(1, 5);
        bindKey(2, 2);
        bindKey(3, 4);
        scrollOffset = 0;
    }

    private static void updateAbout() {
        if (isCaptured(0) || isCaptured(1))
            setPending(2, 0);
        // Paging up moves back visibleLines lines and stops at 0. Paging down moves only while
        // scrollOffset is below length minus visibleLines. With 13 credit lines, paging down goes
        // from 0 to 7 and then stops because 7 < 6 fails, and paging up from 7 returns to 0.
        if (isCaptured(2))
            if (scrollOffset > visibleLines)
                scrollOffset -= visibleLines;
            else
                scrollOffset = 0;
        if (isCaptured(3))
            if (scrollOffset < creditLines.length - visibleLines)
                scrollOffset += visibleLines;
    }

    private static void paintAbout() {
        fillScreen(0);
        drawTextList(DirtyCanvas.graphics, creditLines);
    }

    private static void initHelp() {
        // Uses the same key bindings and starting scroll as initAbout.
        bindKey(0, 6);
        bindKey(1, 5);
        bindKey(2, 2);
        bindKey(3, 4);
        scrollOffset = 0;

    }

    private static void updateHelp() {
        if (isCaptured(0) || isCaptured(1))
            setPending(2, 0);
        if (isCaptured(2))
            if (scrollOffset > visibleLines)
                scrollOffset -= visibleLines;
            else
                scrollOffset = 0;
        if (isCaptured(3))
            if (scrollOffset < storyLines.length - visibleLines) {
                scrollOffset += visibleLines;
            }
    }

    private static void paintHelp() {
        fillScreen(0);
        drawTextList(graphics, storyLines);
    }

    static Image loadImage(String res) {
        Image img = null;
        try {
            // createImage throws for a resource it cannot load, and the empty catch turns that
            // into a null return.
            img = Image.createImage(res);
        } catch (Exception ex) {
        }
        return img;
    }

    private static void drawSelectFrame(int x, int y) {
        // Clips to a 90 by 30 box around the frame, leaving room for the 75 by 18 rectangle and
        // the arrows at its left and right ends, 8 px down.
        graphics.setClip(x - 5, y - 3, 90, 30);
        graphics.setColor(0xffffff);
        MenuItem.drawArrow(graphics, x + 5, y + 8, 5, 1);
        MenuItem.drawArrow(graphics, x + 70, y + 8, 5, 2);
        graphics.drawRect(x, y, 75, 18);
    }

    private static void drawTextList(Graphics g, String[] lines) {
        int firstItem = scrollOffset;
        g.setFont(DirtyCanvas.smallFont);
        g.setColor(0xffffff);
        if (lines.length - firstItem < visibleLines)
            firstItem = lines.length - visibleLines;
        // Lines are 17 px apart starting at y 8, so the seventh sits at y 110. Anchor 20 is
        // Graphics.TOP | Graphics.LEFT.
        for (int i = firstItem; i < visibleLines + firstItem; i++)
            g.drawString(lines[i], 5, 8 + (i - firstItem) * lineHeight, 20);

    }
}
