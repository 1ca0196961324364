/*
 * Runs a side-scrolling battle screen entirely through static state. startLevel loads a level's
 * resource file, builds the unit slots and the player (plus an ally on level 1), and places the
 * view; after that, cycle advances one tick and paint draws it, both switching on gameState. A
 * script of lines read from the level file drives the flow. loadGut parses the current line by its
 * leading case number and switches to scrolling text, paged text, a named dialog, a battle wave
 * schedule or an image swap. When a phase ends, advanceGut steps to the next line, and running off
 * the last line sets gameOver. Many tables pack two 16-bit values into one int with packPair,
 * which unpackHi and unpackLo read back.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleGame {
    /**
     * One-based level number; startLevel indexes allyEnabledByRole with level - 1 and resetLevel
     * uses level - 1 for bgIndex and groundIndex, so it must stay between 1 and 3 for those
     * three-entry tables.
     */
    public static int level;
    /**
     * When true, paintBackground fills the whole screen black and draws nothing else; resetLevel,
     * loadGut and runSpawns all clear it.
     */
    static boolean forceOn = false;
    /**
     * advanceGut sets this to 1 when it is asked to move past the last script line; startLevel
     * puts it back to 0.
     */
    public static int gameOver = 0;
    /**
     * Copied from allyEnabledByRole in startLevel; it decides whether slot 2 gets a sprite and
     * whether paintHud draws the green ally bar.
     */
    public static boolean hasAlly;
    public static int idleTicks = 0;
    /**
     * bgOffsetX and groundOffsetX are the source x inside the sky and ground images where
     * horizontal tiling starts; scrollView keeps them inside the image width.
     */
    public static int bgIndex = 0, bgOffsetX = 0, groundOffsetX = 0;
    /**
     * Image ids of the sky strip for each level, indexed by bgIndex; groundImageIds below does the
     * same for the ground, and the level file must load these ids into images.
     */
    public static int[] bgImageIds = {9, 11, 13};
    public static int[] groundImageIds = {10, 12, 14};
    public static int groundIndex = 0;
    public static int fillColor = 0xffffff;
    /**
     * Solid colour that paintBackground uses for the ground band when the ground image is not
     * loaded.
     */
    public static int groundColor = 0xffffff;
    public static final int FRAME_INDEX_ARR[] = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
            10, 11, 12, 13, 14, 15, 16, 17, 18,
            19, 20, 21, 22, 23, 24, 25
    };
    /**
     * Number of frames in each animation entry; startLevel turns these into running start ids, so
     * 0, 1, 1, 3, 4 give frameStartIds 1, 2, 3 and 6 for entries 1 to 4.
     */
    public static final int frameCounts[] = {
            0, 1, 1, 3, 4, 1, 1, 1, 1, 3,
            3, 1, 1, 1, 3, 1, 1, 3, 1, 1,
            3, 2, 1, 3, 4, 1
    };
    /**
     * Anchor point of each frame id, x in the high half and y in the low half; drawSpriteEx
     * subtracts it from the world position so the sprite's (x, y) lands on this point. This table,
     * frameSizes, frameOffsets and frameImageIds each hold 47 entries and share the same frame id.
     */
    public static final int faceCenters[] = {
            packPair(0, 0),
            packPair(16, 36),
            packPair(12, 29),
            packPair(19, 31),
            packPair(20, 31),
            packPair(19, 30),
            packPair(16, 39),
            packPair(12, 38),
            packPair(12, 25),
            packPair(12, 25),
            packPair(21, 29),
            packPair(29, 30),
            packPair(16, 36),
            packPair(12, 29),
            packPair(19, 31),
            packPair(20, 31),
            packPair(19, 30),
            packPair(31, 29),
            packPair(20, 26),
            packPair(15, 27),
            packPair(21, 29),
            packPair(29, 30),
            packPair(9, 34),
            packPair(9, 34),
            packPair(8, 33),
            packPair(9, 34),
            packPair(11, 34),
            packPair(12, 34),
            packPair(12, 34),
            packPair(12, 33),
            packPair(12, 34),
            packPair(12, 33),
            packPair(21, 36),
            packPair(21, 36),
            packPair(21, 37),
            packPair(19, 36),
            packPair(18, 43),
            packPair(12, 26),
            packPair(10, 49),
            packPair(15, 40),
            packPair(15, 41),
            packPair(15, 40),
            packPair(21, 42),
            packPair(17, 36),
            packPair(17, 23),
            packPair(17, 22),
            packPair(0, 0)
    };
    /**
     * Width (high half) and height (low half) of each frame's region inside its image; a zero
     * width or height, as in entry 0, makes drawSpriteEx use the full image size instead.
     */
    public static final int frameSizes[] = {
            0,
            packPair(27, 36),
            packPair(26, 29),
            packPair(31, 31),
            packPair(27, 31),
            packPair(31, 30),
            packPair(27, 39),
            packPair(48, 38),
            packPair(44, 25),
            packPair(39, 25),
            packPair(34, 29),
            packPair(35, 30),
            packPair(27, 37),
            packPair(26, 29),
            packPair(31, 31),
            packPair(27, 31),
            packPair(31, 30),
            packPair(42, 30),
            packPair(27, 27),
            packPair(51, 28),
            packPair(34, 29),
            packPair(35, 30),
            packPair(19, 34),
            packPair(19, 34),
            packPair(16, 33),
            packPair(17, 34),
            packPair(22, 34),
            packPair(22, 34),
            packPair(22, 34),
            packPair(20, 33),
            packPair(20, 34),
            packPair(35, 33),
            packPair(38, 36),
            packPair(38, 36),
            packPair(38, 37),
            packPair(37, 36),
            packPair(33, 43),
            packPair(44, 26),
            packPair(21, 49),
            packPair(29, 40),
            packPair(27, 41),
            packPair(30, 40),
            packPair(33, 42),
            packPair(59, 36),
            packPair(54, 23),
            packPair(49, 22),
            packPair(0, 0)
    };
    /**
     * Top-left corner of each frame's region inside its image, x in the high half and y in the low
     * half.
     */
    public static final int frameOffsets[] = {
            packPair(0, 0), //0
            packPair(0, 0), //1
            packPair(144, 0), //2
            packPair(0, 36), //3
            packPair(106, 25), //4
            packPair(133, 29), //5
            packPair(79, 25), //6
            packPair(31, 29), //7
            packPair(61, 0), //8
            packPair(105, 0), //9
            packPair(27, 0), //10
            packPair(164, 26), //11
            packPair(0, 0), //12
            packPair(69, 0), //13
            packPair(0, 37), //14
            packPair(82, 29), //15
            packPair(122, 0), //16
            packPair(27, 0), //17
            packPair(95, 0), //18
            packPair(31, 30), //19
            packPair(109, 30), //20
            packPair(143, 30), //21
            packPair(22,0), //22
            packPair(22,0), //23
            packPair(41,0), //24
            packPair(57,0), //25
            packPair(0,0), //26
            packPair(35,0), //27
            packPair(35,0), //28
            packPair(57,0), //29
            packPair(77,0), //30
            packPair(0, 0) //31
            ,
            packPair(0, 0) //32
            ,
            packPair(0, 0) //33
            ,
            packPair(38, 0) //34
            ,
            packPair(76, 0) //35
            ,
            packPair(113, 0) //36
            ,
            packPair(146, 0) //37
            ,
            packPair(33, 0) //38
            ,
            packPair(54, 0) //39
            ,
            packPair(83, 0) //40
            ,
            packPair(110, 0) //41
            ,
            packPair(0,0) //42
            ,
            packPair(54,41) //43
            ,
            packPair(0,71) //44
            ,
            packPair(0,49) //45
            ,
            packPair(0, 0) //46
    };

    /**
     * The images slot holding each frame id; frames use ids 1 to 7, so those images must be loaded
     * before any unit is drawn.
     */
    public static int[] frameImageIds = {
            0, 1, 1, 1, 1,
            1, 1, 1, 1, 1,
            1, 1, 2, 2, 2,
            2, 2, 2, 2, 2,
            2, 2, 3, 3, 3,
            3, 3, 4, 4, 4,
            4, 4, 5, 5, 5,
            5, 5, 5, 6, 6,
            6, 6, 6, 6, 6,
            6, 7};
    /**
     * Left empty until startLevel sizes it to frameCounts and fills in each entry's first frame
     * id.
     */
    public static int[] frameStartIds = new int[0];
    public static String pcNameKey = "namePC";
    public static int spareInt = 0;
    public static int eventCount = 0;
    public static int eventIndex = 0;
    public static int maxHealth = 100;
    public static int startCredits = 30;
    /**
     * Selects the controlled character. It picks the roleStats and allyStats rows and the three
     * playerAttacks rows roleIndex * 3 to roleIndex * 3 + 2, and above level 1 it shifts the level
     * file number.
     */
    public static int roleIndex = 0;
    /**
     * Column 1 is the starting hp given to Sprite.newSprite and column 2 the speed copied onto the
     * player; column 4 sums byte-sized values built with the pack helpers.
     */
    public static final int[][] roleStats = {
        {1, 100, 3, 0, packAlpha(1) + packRed(3) + packBlue(6)},
        {1, 100, 3, 0, packAlpha(7) + packRed(9) + packBlue(12)},
    };

    /**
     * Column 5 is the key slot, 1 to 3, that startLevel binds to this row, and 0 leaves the row
     * unbound. For role 0, rows 0 to 2 carry slots 1, 2 and 3, so keySlots becomes {-1, 0, 1, 2};
     * for role 1 it becomes {-1, 3, 4, 5}.
     */
    public static final int[][] playerAttacks = {
        {1, 0, 16, 50, 20, 1, 0, 0, 4},
        {2, 2, 2, 10, 30, 2, 0, 0, 2},
        {3, 0, 10, 10, 0, 3, 0, 0, 5},
        {4, 0, 16, 10, 20, 1, 0, 0, 10},
        {5, 2, 2, 10, 30, 2, 0, 0, 8},
        {6, 0, 10, 10, 0, 3, 0, 0, 11},
    };
    /**
     * keySlots[k] holds the playerAttacks row bound to key slot k, or -1; tryAction only grants
     * skill k when that entry is not -1.
     */
    public static int[] keySlots = new int[4];
    public static int[] spareSlots = new int[4];
    /**
     * Meter kept between 0 and 100 by gainForce and drainForce; cycle adds 1 every 100 frames and
     * paintHud draws it as the blue bar.
     */
    public static int force = 100;

    /**
     * Column 1 is the ally's starting hp and column 2 its speed, read in startLevel by roleIndex.
     */
    public static final int[][] allyStats = {
        {1, 100, 3, 0, packAlpha(7) + packRed(9) + packGreen(10) + packBlue(12)},
        {1, 100, 3, 0, packAlpha(1) + packRed(3) + packGreen(4) + packBlue(6)},
    };

    public static final int[][] allyAttacks = {
        {1, 0, 16, 5, 30, 0, 0, 10},
        {2, 0, 16, 5, 30, 0, 0, 4}
    };

    /**
     * One row per enemy kind, chosen by column 2 of a spawnSchedule row, and an enemy's kind id is
     * enemyBaseId plus the row, so 3 to 8. Column 1 goes where the player passes its hp, column 2
     * into the low half of the fourth newSprite argument, and column 3 as the last argument.
     */
    public static final int[][] unitTable = {
        {1, 100, 3, 10, packAlpha(13) + packRed(14) + packGreen(15) + packBlue(13)},
        {2, 100, 5, 50, packAlpha(16) + packRed(17) + packGreen(18) + packBlue(16)},
        {3, 300, 3, 10, packAlpha(19) + packRed(20) + packGreen(21) + packBlue(19)},
        {4, 300, 3, 10, packAlpha(22) + packRed(23) + packGreen(24) + packBlue(22)},
        {5, 300, 3, 10, packAlpha(7) + packRed(9) + packGreen(10) + packBlue(12)},
        {6, 300, 3, 10, packAlpha(1) + packRed(3) + packGreen(4) + packBlue(6)}
    };

    public static final int[][] enemyAttacks = {
        {1, 2, 2, 5, 5, 25, 0, 15},
        {2, 2, 2, 5, 5, 25, 0, 18},
        {3, 0, 16, 10, 20, 0, 0, 21},
        {4, 0, 16, 10, 20, 0, 0, 24},
        {5, 0, 16, 10, 20, 0, 0, 10},
        {6, 0, 16, 10, 20, 0, 0, 4}
    };
    /**
     * Built by loadGut case 4 with nine columns per wave: 0 is the enemy count, 1 is always 0, 2
     * is the unitTable row, 4 is the player x that triggers the wave, 5 is read from the script,
     * and 6 is 0 until the wave spawns and then 1.
     */
    public static int[][] spawnSchedule;

    public static int startLevel = 1;

    // Unit slot assignments.
    public static int playerUnitId;
    public static int allyUnitId;
    public static int enemyBaseId;
    public static int spawnRowCount;
    public static int unitIdEnd;
    public static int lastUnitId;
    public static int nextUnitId;
    public static int spawnSlotId;
    public static int unitIdTotal;
    public static int firstEnemyId;
    public static int unitTableSize;
    public static int waitTicks;

    /**
     * Indexed by image id; loadImages fills slot id from /res/<id>.png, so ids from 0 to 14 fit.
     */
    public static Image[] images = new Image[15];
    /**
     * Indexed by level - 1 in startLevel, so only level 1 creates an ally.
     */
    static final boolean[] allyEnabledByRole = {true, false, false};
    /**
     * World width in pixels, set to 1152 in startLevel, which is 64 tile columns of 18 px.
     */
    public static int mapWidth;
    /**
     * Height of the ground band at the bottom of the screen; the sky is drawn above screenHeight -
     * bottomBarHeight, and enemies spawn inside this band.
     */
    public static int bottomBarHeight;
    /**
     * Installed as DirtyCanvas.graphics by updateBackground before it walks the background tiles.
     */
    static Graphics gfx;
    /**
     * scrollX at the last background update. startLevel sets it to -524287 so the first difference
     * is at least a screen width, which forces a full redraw.
     */
    static int lastScrollX;
    /**
     * Screen-wide ring offset in [0, screenWidth) that updateBackground moves by each scroll
     * delta, so newly exposed columns are written where the oldest ones were.
     */
    static int scrollPhase;
    /**
     * topBound and bottomBound limit the band where enemy y values are picked; leftBound and
     * rightBound come from layoutViewport, and the npc bounds widen the horizontal limits by 16 px
     * on each side.
     */
    static int leftBound;
    static int rightBound;
    static int topBound;
    static int bottomBound;
    static int npcLeftBound;
    static int npcRightBound;
    static int npcTopBound;
    static int npcBottomBound;
    public static int gameState;
    /**
     * The switches in cycle and paint test the literals 1 to 4, not these fields: 1 runs the
     * battle, 2 scrolls text, 3 shows paged text and 4 shows the named dialog.
     */
    public static int stateInit = 1;
    public static int stateBattle = 2;
    public static int stateSelect = 3;
    public static int stateGut = 4;
    public static int graceStartTick;
    public static final int screenWidth = DirtyCanvas.screenWidth;
    public static final int screenHeight = DirtyCanvas.screenHeight;
    /**
     * tileCols rounds down and tileRows rounds up, so a partial bottom row still counts; for
     * example, a 130 px high screen gives (130 + 11) / 12 = 11 rows.
     */
    public static final int tileCols = screenWidth / 18;
    public static final int tileRows = (screenHeight + 12 - 1) / 12;
    /**
     * World x of the leftmost screen column, with -1 meaning not yet placed, in which case
     * scrollView jumps straight to its target. scrollRight is always scrollX + screenWidth - 1,
     * kept by setScrollX.
     */
    public static int scrollX = 0;
    public static int scrollRight = 0;
    /**
     * Where scrollView wants the view to be; runSpawns moves scrollX toward it by at most 8 px per
     * tick.
     */
    public static int scrollTarget = 0;

    /**
     * Tile columns holding scrollX and scrollRight, recomputed by setScrollX.
     */
    static int firstTileCol = 0;
    static int lastTileCol = 0;
    static int scrollY = 0;
    /**
     * Only valid while paint runs; paint sets it from DirtyCanvas.graphics and clears it
     * afterward, and the text painters draw with it.
     */
    static Graphics paintGfx;
    public static int minScrollX = 0;
    public static int maxScrollX = 0;
    public static int allyTargetId = 0;
    /**
     * Slots 1 to 33 are used and slot 0 stays null: slot 1 is the player, slot 2 the ally, and
     * enemies occupy the slots from 3 up.
     */
    static Sprite[] units = new Sprite[34];
    /**
     * Only active slots are updated by cycle and considered by drawUnits; anyEnemyActive scans
     * slots 3 to 16.
     */
    static boolean[] unitActive = new boolean[34];
    static boolean[] unitSelected = new boolean[34];
    /**
     * Scratch list that drawUnits refills each paint with the active, nearly visible slots, sorted
     * by y.
     */
    static int[] visibleUnitIds = new int[34];
    static int visibleCount;
    /**
     * The trigger x of the last wave spawned by runSpawns.
     */
    static int gutLastThreshold = 0;
    /**
     * Set when runSpawns spawns a wave and cleared when it meets an already spawned row while no
     * enemy is active. While it is false, paintHud blinks images[8], and the battle phase ends
     * once every row has spawned.
     */
    static boolean gutShowing = false;
    /**
     * 768 ints, which is 64 columns by 12 rows in cellIndex order, allocated again by each
     * startLevel.
     */
    private static int[] cellChains;
    static int startTicks;
    /**
     * Player x at the last scrollView call; spawnPlayer sets it to -1 so the next runSpawns
     * recomputes the scroll target.
     */
    static int lastPlayerX;
    static int selectedX;
    static int bgUpdates;
    /**
     * Starts at 2 in startLevel, and addCommandPoints never lets it exceed 2.
     */
    static int commandPoints;
    /**
     * lastAttackerId and lastAttackTick record the slot and frame of the unit last passed to
     * onUnitHit. paintHud shows that unit's hp bars for 5 frames afterward, and only for slots
     * above 2.
     */
    static int lastAttackerId;
    static int lastAttackTick;
    public static int fixedOne = 65536;
    static int gutIndex; //guts 序号
    static String[] gutLines; //guts内容
    static int gutKind;
    /**
     * Top-left of the text panel; loadGut resets both to 20, then paintGutPage and paintGutDialog
     * overwrite them with their own positions.
     */
    static int textX = 10;
    static int textY = 20;
    /**
     * Clip window used by paintGutText; panelHeight also sets how far the text must scroll before
     * scrollGutText finishes.
     */
    static int panelWidth = 108;
    static int panelHeight = 88;
    static int gutStartFrame;
    /**
     * Pixels scrolled so far in the scrolling-text state.
     */
    static int scrollPos = 0;
    /**
     * Current page of gutText in the paged-text state.
     */
    static int pageIndex = 0;
    /**
     * tryAction sets this to 1 for any input and to 2 when id is 2, and cycle clears it after each
     * tick, so one press advances text for one tick only. advancePage and advanceGutLines react
     * only to the value 2.
     */
    static int inputFlags = 0;
    static int lineHeight = DirtyCanvas.smallFont.getHeight() + 7; // text line spacing
    /**
     * Dialog lines parsed by loadGut case 3; gutIds holds the matching speaker indexes into
     * gutNames.
     */
    static String[] gutLabels;
    static int[] gutIds;
    /**
     * The current dialog line cut into charsPerLine-sized pieces, rebuilt every tick by
     * advanceGutLines.
     */
    static String[] pageLines;
    /**
     * Index of the current entry in gutLabels and gutIds.
     */
    static int gutPageIndex = 0;
    static int linePage = 0; // gut内容某一页文字
    /**
     * Speaker names indexed by the ids in gutIds.
     */
    public static final String[] gutNames = {"欧比.旺","最高仪长帕尔帕丁", "格里沃斯将军", "梅斯.温杜大师", "帕德梅", "阿纳金", "西斯黑君王达斯.西迪厄斯", "杜克伯爵"};
    /**
     * Text of the current case 1 or case 2 line, cut into pieces by splitString.
     */
    public static String[] gutText;
    /**
     * loadGut case 2 sets this to 16, and nothing in this class sets it back to 10; dialog lines
     * are split using whatever value it holds at that moment.
     */
    public static int charsPerLine = 10;  // gut内容每页最大个数

    // Adds force, capped at 100.
    public static void gainForce(int amount) {
        force += amount;
        if (force > 100) {
            force = 100;
        }
    }

    // Subtracts force, floored at 0.
    public static void drainForce(int amount) {
        force -= amount;
        if (force < 0) {
            force = 0;
        }
    }

    /**
     * Walks the ids from last to first and loads /res/<id>.png into images[id]. A failed load or
     * an out-of-range id is caught and only reported in debug mode, which leaves that slot as it
     * was.
     */
    public static void loadImages(int[] imgIDArr) {
        for (int i = imgIDArr.length - 1; i >= 0; i--) {
            try {
                images[imgIDArr[i]] = Image.createImage("/res/" + imgIDArr[i] + ".png");
            } catch (Exception e) {
                if (DirtyCanvas.debugMode) {
                    DirtyCanvas.debugAssert(false, "---Gw---setImg---error--:"+e.toString()+ "--imgIDArr[i]--:"+imgIDArr[i]);
                }
            }
        }
    }

    /**
     * Drops the references for the given ids so the images can be collected; out-of-range ids are
     * caught the same way as in loadImages.
     */
    public static void releaseImages(int[] imgIDArr) {
        for (int i = imgIDArr.length - 1; i >= 0; i--) {
            try {
                images[imgIDArr[i]] = null;
            } catch (Exception e) {
                if (DirtyCanvas.debugMode) {
                    DirtyCanvas.debugAssert(false, "---Gw---relImg---error--:"+e.toString()+ "--imgIDArr[i]--:"+imgIDArr[i]);
                }
            }
        }
    }
    /**
     * Frees images 1 to 14 (slot 0 is kept), the script lines and sprites 1 to 33, then asks for a
     * garbage collection.
     */
    public static void clearCaches() {
        int i;
        for (i = 14; i >= 1; i--) {
            if (images[i] != null) {
                images[i] = null;
            }
        }
        gutLines = null;
        for (i = 1; i < 34; i++) {
            units[i] = null;
        }
        System.gc();
    }
    /**
     * Builds a level from scratch. All images are dropped first, so the ones resetLevel loads from
     * the level file survive. resetLevel also runs the first script line before any unit exists.
     * Any exception is caught and only reported in debug mode, which leaves the level partly
     * built.
     */
    public static void startLevel(int idx) {
        int i;
        try {
            cellChains = new int[768];
            for (i = images.length - 1; i >= 0; i--) {
                images[i] = null;
            }
            gameOver = 0;
            mapWidth = 1152;
            bottomBarHeight = 88;
            level = idx;
            resetLevel();
            // The enemy band is the ground strip below the sky; on level 3 it shrinks by 15 px at
            // the top and 23 px at the bottom, so an 88 px band becomes 50 px.
            topBound = npcTopBound = screenHeight - bottomBarHeight;
            bottomBound = npcBottomBound = screenHeight;
            if (level == 3) {
            	if (DirtyCanvas.debugMode) {
            		DirtyCanvas.debugAssert(false, "-----------misID=====3-----");
            	}
                topBound += 15;
                npcTopBound += 15;
                bottomBound -= 23;
                npcBottomBound -= 23;
            }

            waitTicks = 50;
            // Running sum of frameCounts starting at 1: entry i's frames begin at
            // frameStartIds[i].
            frameStartIds = new int[frameCounts.length];
            int frameIndex = 1;
            for (i = 1; i < frameCounts.length; i++) {
                frameStartIds[i] = frameIndex;
                frameIndex += frameCounts[i];
            }
            // With six unitTable rows this gives firstEnemyId 11, unitIdEnd and lastUnitId 9,
            // nextUnitId 10, and spawnSlotId and unitIdTotal 11.
            firstEnemyId = 2 + unitTable.length + 3;
            playerUnitId = 1;
            allyUnitId = 2;
            enemyBaseId = 3;
            spawnRowCount = 3;
            unitTableSize = unitTable.length;
            unitIdEnd = enemyBaseId + unitTableSize;
            lastUnitId = unitIdEnd;
            nextUnitId = lastUnitId + 1;
            spawnSlotId = lastUnitId + 2;
            unitIdTotal = firstEnemyId;

            for (i = 0; i < keySlots.length; i++) {
                keySlots[i] = -1;
            }
            if (DirtyCanvas.debugMode) {
            	DirtyCanvas.debugAssert(false, "--*********-----roleID---"+roleIndex);
            }

            //初始化当前控制角色的技能表ID
            for (i = roleIndex * 3; i < (roleIndex + 1) * 3; i++) {
                if (playerAttacks[i][5] != 0) {
                    keySlots[playerAttacks[i][5]] = i;
                }
            }
            for (i = 0; i < keySlots.length; i++) {
                if (DirtyCanvas.debugMode) {
                	DirtyCanvas.debugAssert(false, "----keyMapping[]---:"+keySlots[i]);
                }
            }
            //创建所有单元
            for (i = 1; i < 34; i++) {
                units[i] = new Sprite();
                units[i].slot = i;
            }
            //初始化PC
            units[playerUnitId].x = 10;
            // Speed comes from the role table, and tryAction later reads it as the per-command
            // step size.
            units[playerUnitId].speed = roleStats[roleIndex][2];

            //初始化所有单元不可用状态
            for (i = 1; i < 34; i++) {
                unitActive[i] = false;
            }
            //对PC单元激活
            unitActive[playerUnitId] = true;

            // Guarantees that the first updateBackground sees a jump of at least a screen width
            // and redraws the whole strip.
            lastScrollX = -524287;
            scrollPhase = 0;
            selectedX = 0;

            bgUpdates = 0;
            commandPoints = 2;
            // tileCenterX(2) is 45, the centre of the third 18 px column, and the y is the centre
            // of the middle tile row.
            spawnPlayer(tileCenterX(2), tileCenterY(tileRows / 2));

            hasAlly = allyEnabledByRole[level - 1];
            if (hasAlly) {
                // The ally starts one 18 px tile column behind the player at the same y, with hp
                // and speed taken from allyStats for the role.
                units[allyUnitId] = Sprite.newSprite(
                        units[playerUnitId].x - 18, //x
                        units[playerUnitId].y, //y
                        allyUnitId,
                        packPair(2, 1),
                        1,
                        0,
                        0,
                        allyStats[roleIndex][1],
                        0);
                units[allyUnitId].speed = allyStats[roleIndex][2];
                unitActive[allyUnitId] = true;
            }

            // Both are -1 so that scrollView sees a changed target and jumps straight to it
            // instead of easing. layoutViewport must run first because scrollView clamps to its
            // limits, and updateBackground then paints the full strip.
            scrollX = -1;
            scrollTarget = -1;
            layoutViewport();
            scrollView();
            updateBackground();

        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
            	DirtyCanvas.debugAssert(false, "-------initApp exception-----:"+e.toString());
            }
        }
    }

    /**
     * Order matters here: loadLevelData fills gutLines, resetCounters sets gutIndex to 0, and only
     * then can loadGut run the first script line.
     */
    public static void resetLevel() {
        bgIndex = groundIndex = level - 1;
        gutLastThreshold = 0;
        gutShowing = false;
        forceOn = false;
        loadLevelData(level);
        resetCounters();
        loadGut();
        force = 100;
    }

    /**
     * Puts hi in the upper 16 bits and adds lo, so packPair(16, 36) is 16 * 65536 + 36 = 1048612;
     * lo must lie between 0 and 65535, or it spills into hi.
     */
    public static int packPair(int hi, int lo) {
        return (hi << 16) + lo;
    }

    /**
     * Shifts and masks to 0..65535, so 1048612 gives 16.
     */
    public static int unpackHi(int code) {
        return (code >> 16) & 0xFFFF;
    }

    /**
     * Keeps the low 16 bits, so 1048612 gives 36.
     */
    public static int unpackLo(int code) {
        return (code) & 0xFFFF;
    }

    /**
     * Turns a key event into a player command; only state 1 can produce one, yet inputFlags is set
     * in every state, which is how text screens advance. id 1 with num 1 to 4 means a move (skill
     * 4). id 2 picks a bound skill within a short window: 2 frames since pressTimes[num] for nums
     * 1, 3 and 4, or 4 frames since the previous id-2 press of num 2, because holdCounts[num] is
     * stamped on every such press. Returns false without calling execCommand when no skill
     * applies.
     */
    public static boolean tryAction(int id, int num) {
        inputFlags = 1;
        if (id == 2) {
            inputFlags = 2;
        }

        int skillId = 0;
        int targetPack = 0;
        int speed = units[1].speed;
        int speedX = 0;
        int speedY = 0;
        switch (gameState) {
            case 1:
                if ((id == 1) && ((num >= 1 && num <= 4))) {
                    skillId = 4;
                } else if (id == 2) {
                    switch (num) {
                        case 1:
                        	if((DirtyCanvas.frameCount - DirtyCanvas.pressTimes[num] <= 2) && keySlots[1] != -1) {
                        		skillId = 1;
                        	}
                            break;

                        case 2:
                        	if((DirtyCanvas.frameCount - DirtyCanvas.holdCounts[num] <= 4) && keySlots[3] != -1) {
                        		skillId = 3;
                        	}
                            break;

                        case 3:
                        	if((DirtyCanvas.frameCount - DirtyCanvas.pressTimes[num] <= 2) && keySlots[1] != -1) {
                        		skillId = 1;
                        	}
                            break;

                        case 4:
                        	if((DirtyCanvas.frameCount - DirtyCanvas.pressTimes[num] <= 2) && keySlots[2] != -1) {
                        		skillId = 2;
                        	}
                            break;
                        default:
                            break;
                    }
                    if(skillId == 5) {
                    	num = units[1].facing;
                    }
                    DirtyCanvas.holdCounts[num] = DirtyCanvas.frameCount;
                }

                // num also gives the move direction for skills 1 to 4: 1 is left, 2 up, 3 right
                // and 4 down, each at the player's speed.
                switch (num) {
                    case 1:
                        speedX = -speed;
                        break;

                    case 2:
                        speedY = -speed;
                        break;

                    case 3:
                        speedX = speed;
                        break;

                    case 4:
                        speedY = speed;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return skillId != 0 && units[playerUnitId].execCommand(skillId, targetPack, Sprite.packMove(speedX, speedY));
    }

    /**
     * Keeps the player at least 45 px inside each screen edge: with scrollX 100 and the player at
     * x 130, 130 < 145 gives a target of 85. The target is then clamped so the view stays between
     * minScrollX and maxScrollX. Every change of target also shifts the sky and ground tiling by
     * exactly 1 px against the player's facing, however far the target moved. A missing sky or
     * ground image throws and is caught after scrollTarget has already been updated.
     */
    public static void scrollView() {
        try {
            int px = units[playerUnitId].x;
            int scroll = scrollX;
            if (px < (scroll + 45)) {
                scroll = px - 45;
            } else if (px > (scroll + screenWidth - 1 - 45)) {
                scroll = px + 45 - screenWidth + 1;
            }
            if (scroll < minScrollX) {
                scroll = minScrollX;
            } else if ((scroll + screenWidth - 1) > maxScrollX) {
                scroll = maxScrollX - screenWidth + 1;
            }
            if (scroll != scrollTarget) {
                scrollTarget = scroll;
                if (scrollX == -1) {
                    setScrollX(scroll);
                    if (DirtyCanvas.debugMode) {
                    	DirtyCanvas.debugAssert(false, "-scrollGv()---visiLf-1-:"+scrollX);
                    }
                }

                if (scrollX >= 0) {
                    int i = 1;
                    int h = images[bgImageIds[bgIndex]].getWidth();
                    if (units[playerUnitId].facing == 1) {
                        i = -1;
                    }
                    bgOffsetX += i;
                    // The sky offset wraps to 0 once it reaches the image width, and a negative
                    // offset wraps from the other end, so with a 64 px image, 0 stepped by -1
                    // becomes 63.
                    if (DirtyCanvas.abs(bgOffsetX) >= h) {
                        bgOffsetX = 0;
                    } else if (bgOffsetX < 0) {
                        bgOffsetX = h + bgOffsetX;
                    }
                    h = images[groundImageIds[groundIndex]].getWidth();
                    groundOffsetX += i;
                    // Unlike the sky, the ground offset can equal the width; paintBackground then
                    // gets a zero-width first piece, skips drawing it and starts over from image x
                    // 0.
                    if (DirtyCanvas.abs(groundOffsetX) > h) {
                        groundOffsetX = 0;
                    } else if (groundOffsetX < 0) {
                        groundOffsetX = h + groundOffsetX;
                    }
                }
            }
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
            	DirtyCanvas.debugAssert(false, "------scrollGv()---exception---:"+e.toString());
            	e.printStackTrace();
            }
        }
    }

    static void layoutViewport() {
        minScrollX = 0;
        // The view stops one 18 px cell short of the map's end, so a wave that spawns 16 px past its
        // right edge still stands on the map's 64 columns.
        maxScrollX = mapWidth - 18 - 1;
        // With mapWidth 1152, maxScrollX is 1133, so leftBound is 9, rightBound 1124, npcLeftBound
        // -7 and npcRightBound 1140.
        leftBound = minScrollX + 8 + 1;
        rightBound = maxScrollX - 8 - 1;
        npcLeftBound = leftBound - 16;
        npcRightBound = rightBound + 16;
    }

    /**
     * Does nothing when x is unchanged; otherwise it updates the right edge and the tile columns
     * and marks the whole screen dirty. For example, scrollX 40 on a 128 px screen gives
     * scrollRight 167 and columns 2 to 9.
     */
    static void setScrollX(int x) {
        if (scrollX == x) {
            return;
        }
        scrollX = x;
        scrollRight = scrollX + screenWidth - 1;
        firstTileCol = scrollX / 18;
        lastTileCol = scrollRight / 18;
        DirtyCanvas.markAllDirty();
    }

    /**
     * Given a screen strip starting at dstX and numSamples wide, and the world x it shows, it
     * clips to that strip and walks the tile columns that cover it. DirtyCanvas.setClip is given
     * inclusive corners here, so the full-screen clip is restored at the end. For example,
     * srcOffset 50 with 20 samples covers columns 2 to 3.
     */
    static void drawBackgroundTiles(int dstX, int numSamples, int srcOffset) {
        try {
            DirtyCanvas.setClip(dstX, 0, dstX + numSamples - 1, screenHeight - 1);
            int firstCol = srcOffset / 18;
            int lastCol = (srcOffset + numSamples - 1) / 18;
            int tileDelta = srcOffset - dstX;
            int row;
            int col;
            // walks the tile columns of each row; no tile is drawn
            for (row = 0; row < tileRows; row++) {
                // mapPos follows the same row * 64 + col order as cellIndex, and tileDelta turns a
                // world x into a screen x.
                int mapPos = row * 64 + firstCol;
                int mapY = row * 12;
                int mapX = firstCol * 18 - tileDelta;
                for (col = firstCol; col <= lastCol; col++) {
                    mapPos++;
                    mapX += 18;
                }
            }
            DirtyCanvas.setClip(0, 0, DirtyCanvas.screenWidth - 1, DirtyCanvas.screenHeight - 1);
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
            	DirtyCanvas.debugAssert(false, "-----drawBgb()--exception-----:"+e.toString());
            	e.printStackTrace();
            }
        }
    }

    /**
     * Repaints only the background columns that a scroll exposes, treating the screen as a ring
     * that starts at scrollPhase. A jump of a screen width or more repaints everything, and no
     * movement returns early without updating lastScrollX.
     */
    static void updateBackground() {
        try {
            int dx = scrollX - lastScrollX;
            int dstX = 0;
            int numSamples = 0;
            int srcOffset = 0;
            if (DirtyCanvas.abs(dx) >= screenWidth) {
                /* We scrolled all the way or nearly so, we need to redraw the entire
                 * width of the screen.
                 */
                scrollPhase = 0;
                dstX = 0;
                numSamples = screenWidth;
                srcOffset = scrollX;
            } else if (dx == 0) {
                /* We didn't scroll at all, no update is needed.
                 */
                return;
            } else {
                // On a 128 px screen with phase 0, dx +8 moves the phase to 8 and writes world x
                // scrollX + 120 to screen x 0 to 7; dx -8 from phase 8 returns to 0 and writes
                // scrollX there.
                scrollPhase = (scrollPhase + screenWidth + dx) % screenWidth;
                numSamples = DirtyCanvas.abs(dx);
                if (dx < 0) {
                    dstX = scrollPhase;
                    srcOffset = scrollX;
                } else {
                    dstX = (scrollPhase + screenWidth - numSamples) % screenWidth;
                    srcOffset = scrollX + screenWidth - numSamples;
                }
            }
            // the part running past the right edge wraps around to x = 0
            int overshoot = (dstX + numSamples - 1) - (screenWidth - 1);
            if (overshoot > 0) {
                numSamples -= overshoot;
            }

            DirtyCanvas.graphics = gfx;
            drawBackgroundTiles(dstX, numSamples, srcOffset);
            if (overshoot > 0) {
                drawBackgroundTiles(0, overshoot, srcOffset + numSamples);
            }
            lastScrollX = scrollX;
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
            	DirtyCanvas.debugAssert(false, "-----updateBgb---exception---:"+e.toString());
            	e.printStackTrace();
            }
        }
    }

    /**
     * Draws the current state; state 2 draws only the scrolling text on black, while states 3 and
     * 4 draw the battle scene under their text box.
     */
    public static void paint() {
        try {
            paintGfx = DirtyCanvas.graphics;
            switch (gameState) {
                case 1:
                    paintBackground();
                    drawUnits();
                    paintHud();
                    break;
                case 2:
                    paintGutText();
                    break;
                case 3:
                    paintBackground();
                    drawUnits();
                    // draw dialog
                    paintGutPage();
                    break;
                case 4:
                    paintBackground();
                    drawUnits();
                    paintGutDialog();
                    break;
            }
            paintGfx = null;
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
            	DirtyCanvas.debugAssert(false, "-------paint---exception----:"+e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws the ground band below maxRow and the sky above it, each tiled across the screen
     * starting at its scroll offset. When forceOn is set, it draws plain black instead.
     */
    static void paintBackground() {
        try {
            if (forceOn) {
                DirtyCanvas.graphics.setClip(0, 0, DirtyCanvas.screenWidth, DirtyCanvas.screenHeight);
                DirtyCanvas.graphics.setColor(0);
                DirtyCanvas.graphics.fillRect(0,0,DirtyCanvas.screenWidth,DirtyCanvas.screenHeight);
                return;
            }
            int maxRow = DirtyCanvas.screenHeight - bottomBarHeight;
            Image groundImage = images[groundImageIds[groundIndex]];
            if (groundImage != null) {
                DirtyCanvas.graphics.setClip(0, maxRow, DirtyCanvas.screenWidth, DirtyCanvas.screenHeight);
                int width = groundImage.getWidth();
                int height = groundImage.getHeight();
                // cols is the number of image widths needed to cover the screen, rounded up, and
                // the loop below also uses it as the number of vertical repeats.
                int cols = DirtyCanvas.screenWidth % width == 0 ? DirtyCanvas.screenWidth / width : (DirtyCanvas.screenWidth / width + 1);
                int x1, i, imgX = groundOffsetX, sx = 0;
                int w, dy = maxRow - height;
                // The first piece runs from imgX to the image's right edge, then whole images
                // follow, and the last piece is cut at the screen edge; a 40 px image at offset 30
                // on 128 px gives widths 10, 40, 40 and 38.
                for (x1 = 0; x1 < DirtyCanvas.screenWidth; x1 += w) {
                    if ((width - imgX + x1) <= DirtyCanvas.screenWidth) {
                        w = width - imgX;
                    } else {
                        w = DirtyCanvas.screenWidth - x1;
                    }
                    if (w != 0) {
                        for (i = 0; i < cols; i++) {
                            // Each piece is stacked cols times downward, starting one image height
                            // above maxRow; the clip set above keeps only the part inside the
                            // ground band.
                            DirtyCanvas.drawImageClipped(groundImage, x1, dy+i*height, imgX, sx, w, height, true);
                        }
                    }
                    imgX = 0;
                }
            } else {
                DirtyCanvas.graphics.setClip(0, maxRow, DirtyCanvas.screenWidth, DirtyCanvas.screenHeight);
                DirtyCanvas.graphics.setColor(groundColor);
                DirtyCanvas.graphics.fillRect(0, maxRow, DirtyCanvas.screenWidth, DirtyCanvas.screenHeight);
            }
            DirtyCanvas.graphics.setClip(0, 0, DirtyCanvas.screenWidth, maxRow);
            int x2, imgX = bgOffsetX;
            int w;
            int sx = 0;
            Image skyImage = null;
            if (bgImageIds == null || bgImageIds.length == 0) {
                skyImage = null;
            } else {
                for (x2 = 0; x2 < DirtyCanvas.screenWidth; x2 += w) {
                    skyImage = images[bgImageIds[bgIndex]];
                    if ((skyImage.getWidth() - imgX + x2) <= DirtyCanvas.screenWidth) {
                        w = skyImage.getWidth() - imgX;
                    } else {
                        w = DirtyCanvas.screenWidth - x2;
                    }

                    // The sky is bottom-aligned to maxRow; when its image is missing, the
                    // exception is caught after the ground has already been drawn.
                    DirtyCanvas.drawImageClipped(skyImage, x2, maxRow - skyImage.getHeight(), imgX, sx, w, skyImage.getHeight(), true);

                    imgX = 0;
                }
            }
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
            	DirtyCanvas.debugAssert(false, "-----------paintBg()----exception---:"+e.toString()+"----groundArr---:"+groundImageIds[groundIndex]+ "--bgIDArr--:"+bgImageIds[bgIndex]);
            }
        }
    }

    /**
     * Draws the HUD bars at 3 px per 5 points, so 100 hp fills the 60 px bar and 47 hp gives 47 /
     * 5 * 3 = 27 px. A negative hp is clamped to 0 in the sprite itself before it is drawn.
     */
    public static void paintHud() {
        int i, ty;
        if (units[playerUnitId].hp < 0) {
            units[playerUnitId].hp = 0;
        }
        DirtyCanvas.drawBorder(2, 1, 61, 4);
        DirtyCanvas.fillRectColor(3, 2, units[playerUnitId].hp / 5 * 3, 3, 0xff0000);
        DirtyCanvas.drawBorder(2, 7, 61, 4);
        DirtyCanvas.fillRectColor(3, 8, (force / 5) * 3, 3, 0x0000ff);
        if (hasAlly) {
            if (units[allyUnitId].hp < 0) 
                units[allyUnitId].hp = 0;
            DirtyCanvas.drawBorder(2, 13, 61, 4);
            DirtyCanvas.fillRectColor(3, 14, (units[allyUnitId].hp / 5) * 3, 3, 0x00ff00);
        }

        // An enemy's hp shows as up to three stacked 60 px bars at y 1, 7 and 13; 250 hp gives two
        // full bars and a third of (50 / 5) * 3 = 30 px.
        if (((DirtyCanvas.frameCount - lastAttackTick) <= 5) && (lastAttackerId > 2)) {
            ty = 1;
            i = units[lastAttackerId].hp;
            if (i > 0) {
                if (i <= 100) {
                    DirtyCanvas.drawBorder(68, ty, 61, 4);
                    DirtyCanvas.fillRectColor(69, (ty + 1), i / 5 * 3, 3, 0xdf0000);

                } else {
                    DirtyCanvas.drawBorder(68, ty, 61, 4);
                    DirtyCanvas.fillRectColor(69, (ty + 1), (60), 3, 0xdf0000);
                    if (i <= 200) {
                        DirtyCanvas.drawBorder(68, ty + 6, 61, 4);
                        DirtyCanvas.fillRectColor(69, (ty + 1 + 6), (i - 100) / 5 * 3, 3, 0xdf0000);

                    } else {
                        DirtyCanvas.drawBorder(68, ty + 6, 61, 4);
                        DirtyCanvas.fillRectColor(69, (ty + 1 + 6), (60), 3, 0xdf0000);
                        DirtyCanvas.drawBorder(68, ty + 12, 61, 4);
                        DirtyCanvas.fillRectColor(69, (ty + 1 + 12), (i - 200) / 5 * 3, 3, 0xdf0000);
                    }
                }
            }
        }

        DirtyCanvas.drawClippedText(paintGfx, "" + units[playerUnitId].reward, 100, 110, 0x6600, 0, 0, DirtyCanvas.screenWidth, DirtyCanvas.screenHeight);

        if (!gutShowing) {
            Image image = images[8];
            int imgW = image.getWidth();
            int imgH = image.getHeight();
            // (frameCount % 8) / 2 runs 0, 0, 1, 1, 2, 2, 3, 3, so zero to three copies of
            // images[8] appear at x 100, 110 and 120 in an 8-frame cycle; images[8] must be loaded
            // while gutShowing is false.
            if ((((DirtyCanvas.frameCount % 8) / 2) > 0)) {
                DirtyCanvas.drawImageClipped(image, 100, 70, 0, 0, imgW, imgH, true);
            }
            if ((((DirtyCanvas.frameCount % 8) / 2) > 1)) {
                DirtyCanvas.drawImageClipped(image, 110, 70, 0, 0, imgW, imgH, true);
            }
            if ((((DirtyCanvas.frameCount % 8) / 2) > 2)) {
                DirtyCanvas.drawImageClipped(image, 120, 70, 0, 0, imgW, imgH, true);
            }
        }
    }

    /**
     * Each pack helper shifts a value into one byte, so the results can be summed into a single
     * code, as in the stats tables. packAlpha(7) + packRed(9) + packGreen(10) + packBlue(12) is
     * 0x07090A0C, and unpackRed of that gives 9. Values above 255 would spill into the next byte.
     */
    public static int packAlpha(int a) {
        return a << 24;
    }

    public static int unpackAlpha(int code) {
        return (code >> 24) & 0xff;
    }

    public static int packRed(int r) {
        return r << 16;
    }

    public static int unpackRed(int code) {
        return (code >> 16) & 0xff;
    }

    public static int packGreen(int g) {
        return (g << 8);
    }

    public static int packBlue(int b) {
        return b;
    }

    public static int unpackBlue(int code) {
        return code & 0xff;
    }

    /**
     * Paints active units within 36 px of the view, those higher on the screen (smaller y) first,
     * so lower units overlap higher ones.
     */
    static void drawUnits() {
        visibleCount = 0;
        for (int i = 1; i < 34; i++) {
            if (unitActive[i]) {
                int x = units[i].x;
                if (x < (scrollX - 36) || x > (scrollRight + 36)) {
                    continue;
                }
                visibleUnitIds[visibleCount++] = i;
            }
        }
        // Sort by y ascending.
        int last;
        // Bubble sort that stops each pass at the last swap position; when a pass makes no swap,
        // last becomes -1 and the loop ends.
        for (last = visibleCount - 1; last >= 0; ) {
            int newLast = -1;
            for (int i = 0; i < last; i++) {
                int a = visibleUnitIds[i];
                int b = visibleUnitIds[i + 1];
                if (units[a].y > units[b].y) {
                    visibleUnitIds[i + 1] = a;
                    visibleUnitIds[i] = b;
                    newLast = i;
                }
            }
            last = newLast;
        }
        int i = 0;
        // Walks the tile-row centres and paints every sorted unit whose y is at most that centre;
        // a unit below tileCenterY(tileRows), which is tileRows * 12 + 6, is never painted.
        for (int row = 0; row < tileRows + 1; row++) {
            int centerY = tileCenterY(row);
            while (i < visibleCount) {
                Sprite unit = units[visibleUnitIds[i]];
                if (unit.y <= centerY) {
                    unit.paint();
                    i++;
                } else {
                    break;
                }
            }
        }
    }

    /* One game loop tick.
     * 
     * This function performs all computations.  It doesn't draw anything.
     */
    public static void cycle() {
        try {
            // Force regenerates by 1 every 100 frames in every state, not only during battle.
            if ((DirtyCanvas.frameCount % 100 == 0)) {
                gainForce(1);
            }
            int i;
            switch (gameState) {
                case 1:
                    for (i = 1; i < 34; i++) {
                        if (!unitActive[i]) {
                            continue;
                        }
                        units[i].update();
                    }
                    runSpawns();
                    break;
                case 2:
                    scrollGutText();
                    break;
                case 3:
                    advancePage();
                    break;
                case 4:
                    advanceGutLines();
                    break;
            }
            // The background update and the input reset run after every state's step, so input is
            // seen for exactly one tick.
            updateBackground();
            inputFlags = 0;
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
            	DirtyCanvas.debugAssert(false, "-------cyc---exception----:"+e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the battle's scroll and spawn step. It retargets the view when the player moved, eases
     * scrollX 8 px per tick toward the target (from 100 to a target of 113 it goes 108, then 113),
     * and spawns waves. When every row has spawned and no enemy remains, it advances the script.
     */
    static void runSpawns() {
        if (lastPlayerX != units[1].x) {
            lastPlayerX = units[1].x;
            scrollView();
        }
        int actualScrollX = scrollX;
        if (actualScrollX != scrollTarget) {
            if (actualScrollX < scrollTarget) {
                actualScrollX += 8;
                if (actualScrollX > scrollTarget) {
                    actualScrollX = scrollTarget;
                }
            }
            if (actualScrollX > scrollTarget) {
            	actualScrollX -= 8;
                if (actualScrollX < scrollTarget) {
                	actualScrollX = scrollTarget;
                }
            }
            setScrollX(actualScrollX);
        }
        int dstX = 0;
        int pos = 0;
        boolean empty = true;
        int bandHeight = bottomBound - topBound;
        // Waves are only checked while slots 3 to 16 are empty, so a new wave cannot start while
        // enemies from the last one are still active.
        if (!anyEnemyActive()) {
            for (int n = 0; n < spawnSchedule.length; n++) {
                if (spawnSchedule[n][6] == 0) {
                    empty = false;
                    if (units[playerUnitId].x < spawnSchedule[n][4]) {
                        continue;
                    }
                    spawnSchedule[n][6] = 1;
                    gutLastThreshold = spawnSchedule[n][4];
                    if (!gutShowing) {
                        gutShowing = true;
                    }
                    // Enemies alternate sides: an even count spawns 16 px past the right edge and
                    // an odd count 16 px before the left edge, so a wave of 3 puts two on the left
                    // and one on the right.
                    for (int count = spawnSchedule[n][0]; count > 0; count--) {
                        if (count % 2 == 0) {
                            dstX = scrollX + screenWidth + 16;
                        } else {
                            dstX = scrollX - 16;
                        }
                        // spread the spawn rows across the ground band
                        pos = (pos + bandHeight + count) % bandHeight + topBound;
                        Sprite.newSprite(
                                dstX, //x
                                pos, //y
                                enemyBaseId + spawnSchedule[n][2],
                                packPair(spawnSchedule[n][1], 
                                unitTable[spawnSchedule[n][2]][2]),
                        1,
                        0,
                        packPair(0, 500),
                        unitTable[spawnSchedule[n][2]][1], 
                        unitTable[spawnSchedule[n][2]][3]
                        );
                    }
                } else {
                    gutShowing = false;
                }
            }
        }
        if (!gutShowing) {
            forceOn = false;
            // empty stays true only when the loop found no unspawned row, or when it was skipped
            // because enemies were active while gutShowing was false.
            if (empty) {
                gutShowing = false;
                if (advanceGut()) {
                    loadGut();
                }
            }
        }
    }

    /**
     * Only slots 3 to 16 count as enemies here.
     */
    static boolean anyEnemyActive() {
        boolean isActive = false;
        for (int i = 3; i < 17; i++) {
            if (unitActive[i]) {
                isActive = true;
                break;
            }
        }
        return isActive;
    }

    // Marks the screen area covered by a frame as dirty.
    static void markSpriteDirty(int frameId, int sx, int sy, int transform) {
        int w, h, cx, cy;
        if (DirtyCanvas.debugMode) {
            DirtyCanvas.debugAssert((images[frameImageIds[frameId]] != null), "-----the img is null---:" + frameId);
        }
        w = images[frameImageIds[frameId]].getWidth();
        h = images[frameImageIds[frameId]].getHeight();
        int faceCode = faceCenters[frameId];

        cx = unpackHi(faceCode);
        cy = unpackLo(faceCode);
        switch (transform) {
            case 1:
                cx = w - cx - 1;
                break;
            case 2:
            case 4: {
                int sw = w;
                w = h;
                h = sw;
                int swCx = cy;
                cy = h - cx - 1;
                cx = swCx;
                if (transform == 4) {
                    cy = h - cy - 1;
                }
            }
            break;
            default:
                break;
        }
        DirtyCanvas.markDirtyRect(toScreenX(sx) - cx, toScreenY(sy) - cy,
                w, h);
    }

    /**
     * Draws one frame at world position (sx, sy). Transform 3 draws as is, 1 flips horizontally, 2
     * rotates 90 degrees and 4 rotates and also flips vertically; any other value returns without
     * drawing. The trimmed region and the anchor are moved to match the transform, and when flag
     * is set the area is also marked dirty.
     */
    static void drawSpriteEx(int frameId, int dirIdx, int sx, int sy, int transform, boolean flag) {
        try {
            Image img = images[frameImageIds[frameId]];
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert((img != null), "----sShowFr----g---:" + frameId);
            }
            int w, h,
                    shapeCode,
                    cx = unpackHi(faceCenters[frameId]),
                    cy = unpackLo(faceCenters[frameId]),
                    actualWidth, actualHeight,
                    actualOriginX, actualOriginY;

            if (img == null) {
                return;
            }
            w = img.getWidth();
            h = img.getHeight();
            int originCode = frameOffsets[frameId];
            int sizeCode = frameSizes[frameId];
            actualOriginX = unpackHi(originCode);
            actualOriginY = unpackLo(originCode);
            actualWidth = unpackHi(sizeCode);
            actualHeight = unpackLo(sizeCode);
            if (actualWidth == 0 || actualHeight == 0) {
                actualWidth = w;
                actualHeight = h;
            }

            //手动剪裁数据
            int trimX = actualOriginX,
                    trimY = actualOriginY,
                    trimW = actualWidth,
                    trimH = actualHeight;
            switch (transform) {
                case 1:
                    shapeCode = DirectGraphics.FLIP_HORIZONTAL;
                    // The anchor is mirrored inside the trimmed width and the region inside the
                    // image width, so frame 2 (offset x 144, width 26) in a 200 px image gets
                    // trimX 30 and an anchor x of 13.
                    cx = trimW - cx - 1;
                    trimX = w - trimW - trimX;
                    break;
                case 2:
                case 4: {
                    shapeCode = DirectGraphics.ROTATE_90;
                    int swStuff = trimW;
                    trimW = trimH;
                    trimH = swStuff;
                    int cSwap = cy;
                    cy = trimH - cx - 1;
                    cx = cSwap;
                    int tSwap = trimX;
                    trimX = trimY;
                    trimY = w - tSwap - trimH;
                    if (transform == 4) {
                        trimY = w - trimY - trimH;
                        shapeCode = DirectGraphics.FLIP_VERTICAL + DirectGraphics.ROTATE_90;
                        cy = trimH - cy - 1;
                    }
                    break;
                }
                case 3:
                    shapeCode = 0;
                    break;
                default:
                    if (DirtyCanvas.debugMode) {
                        DirtyCanvas.debugAssert(false, "invalid picture group id to Gw.sShowFr");
                    }
                    return;
            }
            // The manipulation is reset right after the draw so that later draws through
            // DirtyCanvas are not transformed.
            DirtyCanvas.manipulation = shapeCode;
            DirtyCanvas.drawImageRegion(img,
                    toScreenX(sx - cx), toScreenY(sy - cy),
                    trimX, trimY, trimW, trimH, flag);
            DirtyCanvas.manipulation = 0;
            if (flag) {
                markSpriteDirty(frameId, sx, sy, transform);

            }
        } catch (Exception ex) {
            if (DirtyCanvas.debugMode) {
                ex.printStackTrace();
                DirtyCanvas.debugAssert(false, "----sShowFr----exception-----:"+ex.toString()+"--g--:"+frameId+"--faceCenterLen--:"+faceCenters.length+"---faceIndexLen---:"+frameImageIds.length);
 	        }
        }
    }

    /**
     * The slot sits in the top 6 bits (0 to 63) and the value in the low 26, with 67108863 equal
     * to (1 << 26) - 1; packSlot(5, 3) is 5 + (3 << 26), and unpackSlot returns 3 even when a slot
     * above 31 sets the sign bit.
     */
    static int unpackSlot(int pack) {
        return (pack >> 26) & 63;
    }

    static int packSlot(int value, int slot) {
        return (value & 67108863) + (slot << 26);
    }

    static void setState(int state) {
        gameState = state;
    }

    /**
     * Centre of an 18 px column, so column 2 gives 45; tileCenterY does the same for 12 px rows,
     * so row 3 gives 42.
     */
    public static int tileCenterX(int col) {
        return col * 18 + 9;
    }

    public static int tileCenterY(int row) {
        return row * 12 + 6;
    }

    /**
     * id1 takes the low 6 bits and the low 16 bits of id2 sit above them, so packUnit(5, 2) is 5 +
     * 128 = 133; an id1 of 64 or more would overlap id2.
     */
    public static int packUnit(int id1, int id2) {
        return id1 + ((id2 & 65535) << 6);
    }

    /**
     * World to screen conversion subtracts the scroll; scrollY is never assigned in this class
     * beyond its initial 0.
     */
    public static int toScreenX(int x) {
        return x - scrollX;
    }

    public static int toScreenY(int y) {
        return y - scrollY;
    }

    /**
     * Caps at 2 with no lower bound, so a negative amount can take the count below zero.
     */
    static void addCommandPoints(int a) {
        commandPoints += a;
        if (commandPoints > 2) {
            commandPoints = 2;
        }
    }

    /**
     * Records which unit was hit so that paintHud shows its hp. If a unit was already shown, the
     * HUD area at (84, 5), 42 by 10, is marked dirty first so the old bars get repainted.
     */
    static void onUnitHit(Sprite unit) {
        if (DirtyCanvas.debugMode) {
            DirtyCanvas.debugAssert(unit.kind != playerUnitId && unit.slot != 1,
                    "PC should not be hot");
        }
        if (lastAttackerId > 0) {
            DirtyCanvas.markDirtyChecked(84, 5, 42, 10);
        }
        lastAttackerId = unit.slot;
        lastAttackTick = DirtyCanvas.frameCount;
    }

    /**
     * Creates the player with the role's starting hp. Setting lastPlayerX to -1 makes the next
     * runSpawns call scrollView even if the player has not moved.
     */
    static void spawnPlayer(int x, int y) {
        startTicks = 100;
        Sprite.newSprite(x, //x
                y, //y
                playerUnitId,
                packPair(1, 0),
                0,
                0,
                0,
                roleStats[roleIndex][1],
                0
        );
        lastPlayerX = -1;
    }

    /**
     * Squared distance, to be compared with a squared radius; it overflows int once dx * dx + dy *
     * dy exceeds 2147483647.
     */
    public static int distSq(int dx, int dy) {
        return dx * dx + dy * dy;
    }

    static void resetCounters() {
    	gutIndex = 0;
        scrollPos = 0;
        pageIndex = 0;
        linePage = 0;
        textX = 20;
        textY = 20;
        gutPageIndex = 0;
    }

    /**
     * At the last script line it sets gameOver and returns false, so callers run loadGut only when
     * a next line exists.
     */
    static boolean advanceGut() {
        if (gutIndex == gutLines.length - 1) {
        	gameOver = 1;
            return false;
        }
        gutIndex++;
        return true;
    }

    /**
     * Runs script line gutIndex, split on pipes, with the first field choosing the case. Case 1 is
     * "1|text" in 8-character pieces scrolled in state 2; case 2 is "2|text" in 16-character pages
     * shown in state 3. Case 3 is "3|n|id|label..." for dialog in state 4, and case 4 is "4|n"
     * followed by four fields per wave, starting state 1. An unknown case changes nothing, and a
     * parse error is caught with the fields set so far kept.
     */
    static void loadGut() {
        try {
            gutPageIndex = 0;
            scrollPos = 0;
            pageIndex = 0;
            linePage = 0;
            textX = 20;
            textY = 20;
            forceOn = false;
            if (DirtyCanvas.debugMode) {
            	DirtyCanvas.debugAssert(false, "-------setGut()---gutData[gutDir]---:"+gutLines[gutIndex]);
            }

            String[] data = KeyValueResource.splitPipe(gutLines[gutIndex]);
            if (DirtyCanvas.debugMode) {
            	DirtyCanvas.debugAssert(false, "-------setGut--len-:"+data.length);
            }

            int gutCase = Integer.parseInt(data[0]);
            if (DirtyCanvas.debugMode) {
            	DirtyCanvas.debugAssert(false, "-------gutCase---:"+gutCase);
            }
            switch (gutCase) {
                case 1:
                    gutKind = 2;
                    scrollPos = 0;
                    gutStartFrame = DirtyCanvas.frameCount;
                    gutText = splitString(data[1], 8);
                    setState(2);
                    break;
                case 2:
                    gutKind = 2;
                    scrollPos = 0;
                    gutStartFrame = DirtyCanvas.frameCount;
                    charsPerLine = 16;
                    gutText = splitString(data[1], charsPerLine);
                    setState(3);
                    break;
                case 3: {
                    int n = Integer.parseInt(data[1]);
                    gutLabels = new String[n];
                    gutIds = new int[n];
                    for (int i = 0; i < n; i++) {
                        gutIds[i] = Integer.parseInt(data[(1 + i) * 2]);
                        gutLabels[i] = data[1 + (1 + i) * 2];
                    }
                    setState(4);
                    break;
                }
                case 4: {
                    int count = Integer.parseInt(data[1]);
                    if (DirtyCanvas.debugMode) {
                    	DirtyCanvas.debugAssert(false, "----enSprNum----:"+count);
                    }
                    spawnSchedule = new int[count][9];
                    for (int i = 0; i < count; i++) {
                        spawnSchedule[i][0] = Integer.parseInt(data[i * 4 + 2]);
                        spawnSchedule[i][1] = 0;
                        spawnSchedule[i][2] = Integer.parseInt(data[i * 4 + 2 + 1]);
                        spawnSchedule[i][3] = 0;
                        spawnSchedule[i][4] = Integer.parseInt(data[i * 4 + 2 + 2]);
                        spawnSchedule[i][5] =Integer.parseInt(data[i * 4 + 2 + 3]);
                        spawnSchedule[i][6] = 0;
                        spawnSchedule[i][7] = 0;
                        spawnSchedule[i][8] = 0;
                    }
                    setState(1);
                    break;
                }
                // Case 5 swaps images, then runs the next line at once: "5|0|2|9|10|1|1|11"
                // releases 9 and 10 and loads 11. Without a release list, the second field is
                // skipped and the third must be 1 to load. Consecutive case-5 lines all run within
                // one call through recursion.
                case 5: 
                	int imgAdd = 1;
                    if (Integer.parseInt(data[imgAdd]) == 0) {
                    	imgAdd++;
                        int[] releaseArr = new int[Integer.parseInt(data[imgAdd])];
                        for (int i = 0; i < releaseArr.length; i++) {
                            imgAdd++;
                            releaseArr[i] = Integer.parseInt(data[imgAdd]);
                        }
                        releaseImages(releaseArr);
                    }
                    imgAdd++;
                    if (Integer.parseInt(data[imgAdd]) == 1) {
                    	imgAdd++;
                        int[] loadArr = new int[Integer.parseInt(data[imgAdd])];
                        for (int i = 0; i < loadArr.length; i++) {
                        	imgAdd++;
                            loadArr[i] = Integer.parseInt(data[imgAdd]);
                        }
                        loadImages(loadArr);
                    }
                    //切换剧情
                    if(advanceGut()){
                    	loadGut();
                    }
                    break;
            }
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
            	DirtyCanvas.debugAssert(false, "-------setGut()---exception---:"+e.toString());
            }
        }
    }

    /**
     * Reads the level file, numbered by idx for level 1 and by idx + roleIndex * 2 above that, so
     * level 2 with role 1 reads 4. Under "imgnum", a non-zero count is followed by a line listing
     * the image ids to load. Under "gutnum", a count is followed by that many script lines; a zero
     * count leaves gutLines as it was, and a missing line leaves its entry null.
     */
    static void loadLevelData(int idx) {
        String section;
        String str;
        KeyValueResource p = new KeyValueResource();
        int fileIndex = idx;
        if (idx > 1) {
            fileIndex = idx + (roleIndex) * 2;
        }
        p.load("/res/" + fileIndex + ".ngf", "starwars");
        section = "imgnum";
        p.seekKey(section);
        int i;
        int imgnum = p.readInt();
        if (imgnum != 0) {
            if (p.nextLine()) {
                int[] arr = p.readIntList();
                loadImages(arr);
            }
        }

        section = "gutnum";
        p.seekKey(section);
        int gutnum = p.readInt();
        if (gutnum != 0) {
            gutLines = new String[gutnum];
            for (i = 0; i < gutnum; i++) {
                if (p.nextLine()) {
                    str = p.readRest();
                    gutLines[i] = str;
                }
                if (DirtyCanvas.debugMode) {
                	DirtyCanvas.debugAssert(false, "--loadMiss---str-----:"+gutLines[i]+"---line--:"+p.currentLine+"---c--:"+p.lineCount);
                }
            }
        } else {
            if (DirtyCanvas.debugMode) {
            	DirtyCanvas.debugAssert(false, "---loadMiss()---error---the gutNum is zero----");
            }
        }
    }

    /**
     * Scrolls 2 px per tick, or 10 when there was input this tick, until the last line has risen
     * past the panel. With 5 lines, a 20 px line height and an 88 px panel, that takes 188 px,
     * about 95 ticks without input.
     */
    static void scrollGutText() {
        if (inputFlags > 0) {
            scrollPos += 10;
        } else {
            scrollPos += 2;
        }
        if (scrollPos > ((gutText.length) * lineHeight + panelHeight)) {
            if(advanceGut()){
            	loadGut();
            }
            scrollPos = 0;
        }
    }

    /**
     * Lines start at the panel's bottom and rise as scrollPos grows. Because later lines sit
     * lower, the first line below the panel ends the loop, while lines above the panel are only
     * skipped.
     */
    static void paintGutText() {
        if (gutText != null) {
        	int scrollY = scrollPos;
            DirtyCanvas.fillScreen(0);
            int i, coy, by = 0;
            by = 0;
            for (i = 0; i < gutText.length; i++) {
                coy = textY + panelHeight - scrollY + i * lineHeight;
                if (coy > (textY + panelHeight + lineHeight)) {
                    break;
                }
                if (coy < (textY - lineHeight)) {
                    continue;
                }
                DirtyCanvas.drawClippedText(paintGfx, gutText[i], (textX - 4), coy, 0xffffff,
                        textX - 4, textY, panelWidth, panelHeight);
            }
        }
    }

    /**
     * Moves to the next page only on an id-2 press; after the last page, the next script line
     * starts.
     */
    static void advancePage() {
        if ((inputFlags & 2) == 2) {
            if (pageIndex == gutText.length - 1) {
                if (advanceGut()) {
                    loadGut();
                }
                // The step below then opens the next text on its first page.
                pageIndex = -1;
            }
            pageIndex = (pageIndex + 1 + gutText.length) % gutText.length;
        }
    }

    /**
     * Shows one page in a 108 by 50 translucent box at (10, 40) as two lines of charsPerLine / 2
     * characters each, so with 16 a page "ABCDEFGHIJKLMNOP" shows "ABCDEFGH" above "IJKLMNOP".
     * Text is black on level 1 and white above it.
     */
    static void paintGutPage() {
        if (gutText != null) {
            int txlen;
            textX = 10;
            textY = 40;

            int dc = 0x66111111;
            int fc = 0;

            if (level > 1) {
                fc = 0xffffff;
            }

            DirtyCanvas.fillTranslucentRect(textX, textY, 108, 50, dc);
            txlen = charsPerLine / 2;
            String txt = gutText[pageIndex];
            if (txt.length() < charsPerLine / 2) {
                txlen = txt.length();
            }
            String par = txt.substring(0, txlen);

            DirtyCanvas.drawClippedText(paintGfx, par, textX + 8, textY + 10, fc, 0, 0, DirtyCanvas.screenWidth, DirtyCanvas.screenHeight);
            if (txt.length() > charsPerLine / 2) {
                par = txt.substring(charsPerLine / 2, txt.length());
                DirtyCanvas.drawClippedText(paintGfx, par, textX + 8, textY + lineHeight + 10, fc, 0, 0, DirtyCanvas.screenWidth, DirtyCanvas.screenHeight);
            }

        }
    }

    /**
     * Splits the current dialog entry again every tick, which also makes pageLines non-null for
     * paintGutDialog. An id-2 press shows the next piece; after the last piece it moves to the
     * next speaker entry, and after the last entry it runs the next script line and resets both
     * indexes.
     */
    static void advanceGutLines() {
        pageLines = splitString(gutLabels[gutPageIndex], charsPerLine);
        if ((inputFlags & 2) == 2) {
            if (linePage >= pageLines.length - 1) {
                if (gutPageIndex >= gutIds.length - 1) {
                    if (advanceGut()) {
                        loadGut();
                    }
                    gutPageIndex = 0;
                    linePage = 0;
                    return;
                }
                linePage = 0;
                gutPageIndex = (gutPageIndex + 1 + gutIds.length) % gutIds.length;
                return;
            }
            linePage = (linePage + 1 + pageLines.length) % pageLines.length;
        }
    }

    /**
     * Draws the speaker's name 20 px above a 108 by 50 box at (10, 80) and the current piece
     * inside it as two half lines. The name is white only on level 2, and the body text is white
     * on any level above 1.
     */
    static void paintGutDialog() {
        try {
            int txlen, fc, dc;
            if (pageLines != null) {
                textX = 10;
                textY = 80 ;
                dc = 0x66111111;
                fc = 0;
                if (level == 2) {
                    fc = 0xffffff;
                }

                DirtyCanvas.drawClippedText(paintGfx, gutNames[gutIds[gutPageIndex]], textX, textY - 20, fc, 0, 0, DirtyCanvas.screenWidth, DirtyCanvas.screenHeight);

                if (level > 1) {
                    fc = 0xffffff;
                }

                DirtyCanvas.fillTranslucentRect(textX, textY, 108, 50, dc);

                txlen = charsPerLine / 2;
                String txt = pageLines[linePage];
                if (txt.length() < charsPerLine / 2) {
                    txlen = txt.length();
                }
                String par = txt.substring(0, txlen);


                DirtyCanvas.drawClippedText(paintGfx, par, textX + 6, textY + 8, fc, 0, 0, DirtyCanvas.screenWidth, DirtyCanvas.screenHeight);
                if (txt.length() > charsPerLine / 2) {
                	
                    par = txt.substring(charsPerLine / 2, txt.length());
                    DirtyCanvas.drawClippedText(paintGfx, par, textX + 6, textY + 8 + lineHeight - 4, fc, 0, 0, DirtyCanvas.screenWidth, DirtyCanvas.screenHeight);
                }
            }
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
            	DirtyCanvas.debugAssert(false, "----paintGutDlg---exception---:"+e.toString()+"--------:"+gutNames[gutIds[gutPageIndex]]);
            }
        }
    }

    /**
     * Cuts str into pieces of len characters, with the last piece holding the remainder, so 19
     * characters with len 8 give pieces of 8, 8 and 3. An empty string gives an empty array, and a
     * len of 0 or a null str is caught and returns null.
     */
    public static String[] splitString(String str, int len) {
        try {
            String[] splitArr;
            splitArr = new String[(str.length() % len == 0 ? str.length() / len : str.length() / len + 1)];
            for (int i = 0; i < splitArr.length; i++) {
                if ((i + 1) == splitArr.length) {
                    splitArr[i] = str.substring(i * len, str.length());
                } else {
                    splitArr[i] = str.substring(i * len, (i + 1) * len);
                }
            }
            return splitArr;
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
            	DirtyCanvas.debugAssert(false, "-----getStrArr---exception---:"+e.toString());
            }
            return null;
        }
    }

    /**
     * Returns the array itself rather than a copy, so callers write straight into the level's cell
     * table.
     */
    static int[] getCellChains() {
        return cellChains;
    }

    // Index in getCellChains() of the map cell at (col, row): 64 columns a row, as
    // drawBackgroundTiles walks it.
    static int cellIndex(int col, int row) {
        return row * 64 + col;
    }
}
