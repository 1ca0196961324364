/**
 * Pooled combat objects: the player in slot 1, the ally in slot 2, enemies in slots 3 to 17, and
 * kinds above unitIdEnd, such as projectiles, in slots 18 to 33 of BattleGame.units. newSprite
 * claims a free pooled object, init resets it, and putInMap links it into a grid of 18 by 12 px
 * cells. Each cell word holds the first slot of a chain and nextInCell links the rest; moveBy, die
 * and deleteSprite keep those chains in step with x and y. On each tick, update runs the AI
 * (thinkSoldier and controlMercenary lead through moveToward to execCommand), advances the state
 * machine counted by animTick, applies hits through hurtArea, shotEnds and areaDamage, and stores
 * frameCode for paint. Damage runs through knockBack and takeDamage to die, whose countdown ends
 * in update calling deleteSprite and, for the player and ally, a respawn.
 */
class Sprite {
    /**
     * Points an enemy carries; die adds them to the reward of the sprite in slot 1.
     */
    int reward;
    /**
     * Step in pixels per walk update. Enemies take it from unitTable column 2, props get 5 in
     * newSprite, and a recreated ally takes allyStats column 2 in update.
     */
    int speed;
    int x;
    int y;
    /**
     * Movement code writes 1 for facing left and 3 for facing right.
     */
    int facing;
    /**
     * Last packed move (see packMove). The walk case of update unpacks it on each step, and 0
     * means no movement.
     */
    int moveCode;
    int hp;
    /**
     * State number as the switches use it: 0 idle, 1 to 3 attack, 4 and 5 walk, 6 hurt, 7 attack
     * recovery, 9 a countdown back to idle, 10 dying.
     */
    int state;
    /**
     * Per-state counter. It counts up while idle and down in timed states. For the walking player
     * it holds the frame in its low 16 bits plus a 65536 flag for a fresh step.
     */
    int animTick;
    /**
     * Compared against BattleGame ids by the is... predicates; enemy kinds index their tables at
     * kind - enemyBaseId.
     */
    int kind;
    /**
     * For static sprites the high half of this pair holds the image frame and the low half the
     * side: 1 hits slots 1 and 2, and 0 hits the others.
     */
    int team;
    /**
     * Damage a projectile deals in shotEnds, and the damage an exploding home deals through
     * areaDamage.
     */
    int power;
    /**
     * Set together with hitBox by setHitBox when hit; update clears it partway through the hurt
     * countdown.
     */
    int subState;
    int hitBox;
    /**
     * Index of this object in BattleGame.units and unitActive. Neither newSprite nor init assigns
     * it, and putInMap links this value into the cell chain.
     */
    int slot;
    /**
     * Slot of the next sprite in the same grid cell's chain; 0 ends the chain.
     */
    int nextInCell;
    /**
     * Frame to draw shifted left by 8, plus a low byte passed to drawSpriteEx. update writes it at
     * the end of each tick, and paint and deleteSprite read it.
     */
    int frameCode;
    boolean moved;
    /**
     * Frame count taken in init for a home sprite; updateProp compares it with waitTicks.
     */
    int birthTime;
    /**
     * Frame of the last accepted attack for an ally or enemy with a non-zero attack type; 0 means
     * none yet.
     */
    int lastShotTime;
    /**
     * For projectiles the spawn x sits in the high half and the allowed travel in the low half
     * (see shoot).
     */
    int propRange;
    static int defaultCount = 3;

    /**
     * True when the value-2 bit is set, so 2, 3, 6 and 7 pass while 1, 4 and 5 fail. Attack type
     * columns use this bit to mark ranged attacks.
     */
    static boolean hasBitTwo(int bits) {
        return (bits & 2) == 2;
    }

    /**
     * Reuses a pooled Sprite from BattleGame.units rather than allocating one. Enemies take the
     * first free slot in 3..17, kinds above unitIdEnd the first free slot in 18..33, the ally slot
     * 2 and the player slot 1. Returns null when the searched range is full or anything throws.
     */
    public static Sprite newSprite(int posX, int posY, int uType, int team, int power, int face, int range, int hpLeft, int value) {
        try {
            int idxS = 0;
            int idxE = 0;
            if (uType > BattleGame.allyUnitId) {
                if (DirtyCanvas.debugMode) {
                    DirtyCanvas.debugAssert(uType != BattleGame.playerUnitId || !BattleGame.unitActive[1], "PC must occupy subs 1");
                }
                // The search covers [idxS, idxE), so enemies use 3 up to but not including 18.
                idxS = 3;
                idxE = 18;
                if (uType > BattleGame.unitIdEnd) {
                    idxS = 18;
                    idxE = 34;
                }
                while ((idxS < idxE) &&
                        (BattleGame.unitActive[idxS])) {
                    idxS++;
                }
                if (DirtyCanvas.debugMode) {
                    DirtyCanvas.debugAssert(idxS < idxE, "spr buf full--s--:" + idxS + "--e--:" + idxE);
                }
                if (idxS >= idxE) {
                    return null;
                }
            } else if (uType == BattleGame.allyUnitId) {
                idxS = 2;
            } else if (uType == BattleGame.playerUnitId) {
                idxS = 1;
            }
            // The slot is marked active before init and putInMap, because putInMap's debug check
            // expects unitActive[slot] to be set.
            BattleGame.unitSelected[idxS] = true;
            BattleGame.unitActive[idxS] = true;
            Sprite spr = BattleGame.units[idxS];
            // init leaves slot and speed untouched, so speed is set per kind right after it.
            spr.init(posX, posY, uType, team, power, face, range, hpLeft, value);
            if (spr.isEnemy()) {
                spr.speed = BattleGame.unitTable[spr.kind - BattleGame.enemyBaseId][2];
            }
            if (spr.isProp()) {
                spr.speed = 5;
            }
            // Linking into the grid comes after init, because putInMap files the sprite under the
            // cell of the x and y that init just set.
            spr.putInMap();
            // Clearing lastShotTime lets a fresh unit fire on its first attack command.
            spr.lastShotTime = 0;
            return spr;
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(false, "----newSpr() exception------:" + e.toString());
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Frees the slot of a sprite whose dying countdown has ended. die skips the player and ally,
     * so they are still in the grid while dying and are unlinked here; other kinds were already
     * unlinked by die.
     */
    public static void deleteSprite(Sprite spr) {
        try {
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(spr.state == 10, "grd spr must be dead when del");
            }
            if (spr.isControllable()) {
                if (DirtyCanvas.debugMode) {
                    DirtyCanvas.debugAssert(false, "------delSpr()----subs----:" + spr.slot);
                }
                spr.removeFromMap();
            }
            // A non-zero frameCode means something was drawn at this spot, so that area is marked
            // for redraw using the stored frame, position and facing.
            if (spr.frameCode != 0) {
                BattleGame.markSpriteDirty(spr.frameCode >> 8, spr.x, spr.y, spr.facing);
            }
            // Only unitActive is cleared, which lets newSprite hand the slot out again;
            // unitSelected keeps its value.
            BattleGame.unitActive[spr.slot] = false;
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(false, "-----delSpr exception---:" + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies one command: action 0 or an unknown code goes idle, 1 to 3 start an attack, and 4
     * and 5 walk with the packed move. For an enemy, frame sets the walk length in updates.
     * Returns false only when the player is busy in a state other than 0 or 4 and the command is
     * dropped; otherwise it returns true, including after an exception.
     */
    public boolean execCommand(int action, int frame, int move) {
        int moveX = 0;
        int temp = 0;
        try {
            // Enemies of the first two enemy kinds drop an attack when nextRandom() % 100 is 0, 1
            // or 2 and the player is already hurt (state 6).
            if ((isEnemy()) && (action == 1) && (kind < BattleGame.enemyBaseId + 2) && (DirtyCanvas.nextRandom() % 100 / 3 == 0)) {
                Sprite player = BattleGame.units[BattleGame.playerUnitId];
                if (player.state == 6) {
                    action = 0;
                }
            }
            // Cooldown for units whose attack type (column 1) is non-zero: an attack is accepted
            // at most once per 30 frames, so after a shot at frame 100 the next accepted one is at
            // frame 130.
            if (((isEnemy()) || (isAlly())) && (getStat(slot, 1) != 0) && (action == 1)) {
                if ((lastShotTime == 0) || (DirtyCanvas.frameCount - lastShotTime >= 30)) {
                    lastShotTime = DirtyCanvas.frameCount;
                } else {
                    // Fired too recently: step away from the target instead.
                    action = 4;
                    int idx = 0;
                    if (isAlly()) {
                        idx = findNearestSprite(BattleGame.allyUnitId);
                    } else if (isEnemy()) {
                        // nearestTarget returns the player's slot or the ally's, whichever is
                        // closer.
                        idx = nearestTarget();
                    }
                    int speedX;
                    int speedY;
                    // The sprite steps away from the target on each axis: with speed 2, x 50 and a
                    // target at x 80, speedX is -2. An idx of 0 means no target was found, so a
                    // random diagonal is used instead.
                    if (idx != 0) {
                        if (x < BattleGame.units[idx].x) {
                            speedX = -speed;
                        } else {
                            speedX = speed;
                        }
                        if (y < BattleGame.units[idx].y) {
                            speedY = -speed;
                        } else {
                            speedY = speed;
                        }
                    } else {
                        speedX = speedY = speed * DirtyCanvas.randomSign();
                    }
                    move = packMove(speedX, speedY);
                }
            }
            if ((isEnemy()) && (action == 1)) {
                // An enemy attack that was accepted is still cancelled when nextRandom() % 100 % 5
                // is 0, which adds random pauses.
                if (DirtyCanvas.nextRandom() % 100 % 5 == 0) {
                    action = 0;
                }
            }
            // Non-player sprites take every command, but the player only takes them while idle or
            // walking, so its attack, hurt and dying animations run to the end.
            if ((!isPlayer()) || (state == 0) || (state == 4)) {
                moveX = unpackDx(move);
                // The move is stored so that the walk case in update repeats it on every update
                // until the walk ends.
                moveCode = move;
                switch (action) {
                    case 1:
                    case 2:
                    case 3:
                        if (isPlayer()) {
                            // Action 3 for the player toggles BattleGame.forceOn while force
                            // remains, and turns the player toward the ally. While the force is on,
                            // update drains 10 force every 10th frame and keeps enemies idle.
                            if (action == 3) {
                                if (BattleGame.force > 0) {
                                    if (BattleGame.forceOn) {
                                        BattleGame.forceOn = false;
                                    } else {
                                        BattleGame.forceOn = true;
                                    }
                                }
                                if (x < BattleGame.units[BattleGame.allyUnitId].x) {
                                    facing = 3;
                                } else {
                                    facing = 1;
                                }
                                setState(action);
                                // animTick becomes the frame count of the attack animation named
                                // in column 8, and update counts it down to end the attack.
                                animTick = BattleGame.frameCounts[(BattleGame.playerAttacks[BattleGame.keySlots[state]][8])];
                            } else {
                                if (moveX < 0) {
                                    facing = 1;
                                } else if (moveX > 0) {
                                    facing = 3;
                                }
                                setState(action);
                                animTick = BattleGame.frameCounts[(BattleGame.playerAttacks[BattleGame.keySlots[state]][8])];
                                // Bit 2 of the attack type marks a ranged attack. A non-zero
                                // column 6 spawns a projectile. A zero column 6 instead tries
                                // deflectShot on a point 2 px beyond the front: x - 2 when
                                // facing left, x + 18 when facing right.
                                if (hasBitTwo(BattleGame.playerAttacks[BattleGame.keySlots[state]][1])) {
                                    if (BattleGame.playerAttacks[BattleGame.keySlots[state]][6] != 0) {
                                        shoot(BattleGame.nextUnitId, BattleGame.frameStartIds[(BattleGame.playerAttacks[BattleGame.keySlots[state]][6])], 128, 0);
                                    } else {
                                        int gap = 2;
                                        int rx = x - gap;
                                        int ry = y;
                                        if (facing == 3) {
                                            rx = x + 16 + gap;
                                        }
                                        deflectShot(rx, ry);
                                    }
                                }
                            }
                        } else if (isAlly()) {
                            // Allies and enemies always enter state 1, whichever of actions 1, 2
                            // or 3 was given.
                            setAttackState();
                            animTick = BattleGame.frameCounts[(BattleGame.allyAttacks[BattleGame.roleIndex][7])];
                            if ((hasBitTwo(BattleGame.allyAttacks[BattleGame.roleIndex][1])) &&
                                    (BattleGame.allyAttacks[BattleGame.roleIndex][5] != 0)) {
                                // The projectile kind is lastUnitId + attack type - 1. Side 0
                                // makes it hit enemies, while the enemy branch below passes 1 so
                                // its shots hit slots 1 and 2.
                                shoot(BattleGame.lastUnitId + (BattleGame.allyAttacks[BattleGame.roleIndex][1]) - 1, BattleGame.frameStartIds[(BattleGame.allyAttacks[BattleGame.roleIndex][5])], 128, 0);
                            }
                        } else {
                            setAttackState();
                            animTick = BattleGame.frameCounts[(BattleGame.enemyAttacks[kind - BattleGame.enemyBaseId][7])];
                            if ((hasBitTwo(BattleGame.enemyAttacks[kind - BattleGame.enemyBaseId][1])) &&
                                    (BattleGame.enemyAttacks[kind - BattleGame.enemyBaseId][5] != 0)) {
                                shoot(BattleGame.lastUnitId + (BattleGame.enemyAttacks[kind - BattleGame.enemyBaseId][1]) - 1, BattleGame.frameStartIds[(BattleGame.enemyAttacks[kind - BattleGame.enemyBaseId][5])], 128, 1);
                            }
                        }
                        break;
                    case 4:
                    case 5:
                        // temp keeps the state the command found, so a walk from any other state
                        // starts its frames at 0.
                        temp = state;
                        if (action == 4) {
                            state = 4;
                        } else {
                            state = 5;
                        }
                        if (moveX < 0) {
                            facing = 1;
                        } else if (moveX > 0) {
                            facing = 3;
                        }
                        // Trace from idle: animTick -1 masks to 65535, adding 1 gives 65536 (low
                        // half 0), and adding 65536 gives 131072, which update masks to frame 0.
                        // While walking, 0 becomes 65537 and update masks it to 1. Each command
                        // therefore advances the walk by one frame, and the first update without a
                        // new command idles the player.
                        if (kind == BattleGame.playerUnitId) {
                            if (action == 4) {
                                if (temp != 4) {
                                    animTick = -1;
                                }
                                temp = animTick & 0x0000FFFF;
                                temp++;
                                animTick = temp;
                                animTick += 65536;
                            }
                        } else if (isAlly()) {
                            // The ally walks for as many updates as its walk animation has frames.
                            animTick = BattleGame.frameCounts[(BattleGame.unpackRed(BattleGame.allyStats[BattleGame.roleIndex][4]))];
                        } else if (isEnemy()) {
                            // For an enemy, frame is the walk length: with 2, update moves it on
                            // two updates and idles it on the third.
                            animTick = frame;
                        }
                        break;
                    default:
                        state = 0;
                        break;
                }
            } else if (isPlayer()) {
                if ((state != 0) && (state != 4)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(false, "-----execCmd-exception--cmd--:" + action + "--kind--:" + kind);
                e.printStackTrace();
            }
        }
        return true;
    }

    // Return combined x, y movement deltas packed into one int.
    // Both dx and dy are offset by +64 so they stay non-negative.
    static int packMove(int dx, int dy) {
        // Example: packMove(-2, 3) = 62 + (67 << 8) = 17214. dx must lie within -64..191 to fit
        // the low byte.
        return dx + 64 + ((dy + 64) << 8);
    }

    // Return the x component from a packed move int, or 0 if input is 0.
    static int unpackDx(int move) {
        // A raw 0 means no move, as callers pass 0 for a stand-still attack. A packed (0, 0) is
        // 16448, not 0.
        if (move == 0) {
            return 0;
        }
        // For 17214: 17214 & 0xFF = 62, and subtracting 64 gives -2.
        return (move & 0x000000FF) - 64;
    }

    // Return the y component from a packed move int, or 0 if input is 0.
    static int unpackDy(int move) {
        if (move == 0) {
            return 0;
        }
        // For 17214: 17214 >> 8 = 67, and subtracting 64 gives 3. No mask is applied, so all bits
        // above the low byte count toward dy.
        return (move >> 8) - 64;
    }

    /**
     * Resets a pooled sprite. A face of 0 becomes 3, facing right; hpLeft is stored as hp and
     * value as reward. slot and speed are not touched here.
     */
    void init(int posX, int posY, int uType, int team, int power, int face, int range, int hpLeft, int value) {
        moved = false;
        setState(0);
        if (face == 0) {
            facing = 3;
        } else {
            facing = face;
        }
        nextInCell = 0;
        hitBox = 0;
        subState = 0;
        moveCode = 0;
        // Only kind 4 starts with a stored move; every other kind starts with none.
        if (uType == 4) {
            moveCode = packMove(4, 4);
        }
        animTick = 0;
        kind = uType;
        this.team = team;
        this.power = power;
        x = posX;
        y = posY;
        propRange = range;
        hp = hpLeft;
        reward = value;
        // A home records its creation frame, so updateProp can make it die BattleGame.waitTicks
        // frames later.
        if (isHome()) {
            birthTime = DirtyCanvas.frameCount;
        }
        // setState(0) above makes faceCenter act, so a new enemy always starts turned toward slot
        // 1.
        if (isEnemy()) {
            faceCenter();
        }
    }

    /**
     * The player and the ally; die leaves these two in the grid while they are dying.
     */
    final boolean isControllable() {
        return (kind == BattleGame.playerUnitId) || (kind == BattleGame.allyUnitId);
    }

    /**
     * Kinds from playerUnitId to unitIdEnd inclusive, that is the player, the ally and the
     * enemies; shotEnds only hits these.
     */
    final boolean isUnit() {
        return (kind <= BattleGame.unitIdEnd) && (kind >= BattleGame.playerUnitId);
    }

    final boolean isPlayer() {
        return kind == BattleGame.playerUnitId;
    }

    final boolean isAlly() {
        return kind == BattleGame.allyUnitId;
    }

    final boolean isEnemy() {
        // Kinds above the ally up to unitIdEnd inclusive.
        return (kind <= BattleGame.unitIdEnd) && (kind > BattleGame.allyUnitId);
    }

    final boolean isHome() {
        return kind == BattleGame.spawnSlotId;
    }

    final boolean isProp() {
        return kind == BattleGame.nextUnitId;
    }

    /**
     * Kinds lastUnitId..unitIdTotal. moveBy applies no bounds to them, and canStand and hurtArea
     * skip them as blockers and targets.
     */
    final boolean isStatic() {
        return (kind >= BattleGame.lastUnitId) && (kind <= BattleGame.unitIdTotal);
    }

    /**
     * Returns true for every sprite, so the checks on it in canStand and hurtArea always pass.
     */
    final boolean canBeHit() {
        return true;
    }

    /**
     * Tests whether this sprite may stand at (x, y). The point must lie inside its screen bounds
     * (the player set or the NPC set, both inclusive) and must not lie within withinBox's 8 by 5
     * of an opposing, non-static, active sprite. The player and the ally are blocked by any slot
     * other than 1 and 2, and enemies only by slots 1 and 2, so enemies may overlap each other. An
     * exception counts as free.
     */
    boolean canStand(int x, int y) {
        if (isPlayer()) {
            if ((x < BattleGame.leftBound) || (x > BattleGame.rightBound)) {
                return false;
            }
            if ((y < BattleGame.topBound) || (y > BattleGame.bottomBound)) {
                return false;
            }
        } else {
            if ((x < BattleGame.npcLeftBound) || (x > BattleGame.npcRightBound)) {
                return false;
            }
            if ((y < BattleGame.npcTopBound) || (y > BattleGame.npcBottomBound)) {
                return false;
            }
        }
        // Grid cells are 18 wide and 12 high; scan the cells around the point.
        int left = (x - 16) / 18;
        // For x 100 and y 60 the scan covers columns 4..6 and rows 4..5.
        int right = (x + 16) / 18;
        int top = (y - 10) / 12;
        int bottom = (y + 10) / 12;
        int i = 0;
        int j = 0;
        int id = 0;
        try {
            for (i = left; i <= right; i++) {
                for (j = top; j <= bottom; j++) {
                    // Walks this cell's chain: the head slot comes from the cell word, then
                    // nextInCell is followed until 0.
                    for (id = BattleGame.unpackSlot(BattleGame.getCellChains()[(BattleGame.cellIndex(i, j))]); id != 0; id = BattleGame.units[id].nextInCell) {
                        if (DirtyCanvas.debugMode) {
                            DirtyCanvas.debugAssert(BattleGame.unitActive[id], "--canStand---canstand corrupt role chain");
                        }
                        if (((isPlayer()) && (id != 1) && (id != 2)) || ((isAlly()) && (id != 2) && (id != 1)) || ((isEnemy())
                                && ((id == 1) || (id == 2)))) {
                            Sprite spr = BattleGame.units[id];
                            if (!spr.isStatic()) {
                                if (BattleGame.unitActive[spr.slot]) {
                                    if (spr.canBeHit()) {
                                        if (DirtyCanvas.withinBox(x, y, spr.x, spr.y, 8, 5)) {
                                            return false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(false, "-canStand exception---index--:" + id + "---index--:" + BattleGame.getCellChains()[(BattleGame.cellIndex(i, j))] + "--:" + e.toString());
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Collision step for a projectile at (x, y). Once it leaves scrollX..scrollRight it dies and
     * returns true. Otherwise it damages each unit of the opposite side inside the hit window and
     * returns true if it hit anything; a prop stops at its first hit.
     */
    boolean shotEnds(int x, int y) {
        boolean px = false;
        if ((x < BattleGame.scrollX) || (x > BattleGame.scrollRight)) {
            die();
            return true;
        }
        int left = (x - 18) / 18;
        int right = (x + 18) / 18;
        int top = (y - 12) / 12;
        // Two extra rows below the point reach targets up to about 40 px under the shot, matching
        // the vertical test.
        int bottom = (y + 12) / 12 + 2;
        int i = 0;
        int j = 0;
        int id = 0;
        try {
            for (i = left; i <= right; i++) {
                for (j = top; j <= bottom; j++) {
                    for (id = BattleGame.unpackSlot(BattleGame.getCellChains()[(BattleGame.cellIndex(i, j))]); id != 0; id = BattleGame.units[id].nextInCell) {
                        Sprite spr = BattleGame.units[id];
                        if (spr.isUnit()) {
                            int k = 0;
                            // k marks an opponent: side 1 shots hit slots 1 and 2, and side 0
                            // shots hit enemies.
                            if (((BattleGame.unpackLo(team) == 1) && ((id == 1) || (id == 2))) || ((BattleGame.unpackLo(team) == 0) && (BattleGame.units[id].isEnemy()))) {
                                k = 1;
                            }
                            if (k != 0) {
                                // Horizontal window: for a target at x 100, a hit needs a shot x
                                // of 99, or of 101 to 115.
                                if (((this.x < spr.x) && (DirtyCanvas.abs(spr.x - this.x) < 2)) || ((this.x > spr.x) && (DirtyCanvas.abs(this.x - spr.x) < 16))) {
                                    if (DirtyCanvas.debugMode) {
                                        DirtyCanvas.debugAssert(false, "----canShot()-----collide----subs--:" + slot + "--spr.sub--:" + spr.slot + "--h--:" + 40 + "--y--:" + y + "--sprY--:" + spr.y + "--x--:" + x + "---sprX---:" + spr.x);
                                    }
                                    // Vertical window: the target must be 0 to 39 px below the
                                    // shot; any other target is skipped and the scan goes on.
                                    if ((this.y > spr.y) || (spr.y - this.y >= 40)) {
                                        continue;
                                    }
                                    die();
                                    // knockBack turns and pushes the target and returns the side
                                    // the shot came from, which takeDamage uses to place the hit
                                    // box.
                                    int fy = knockBack(spr);
                                    spr.takeDamage(power, fy);
                                    px = true;
                                    if (spr.isEnemy()) {
                                        BattleGame.onUnitHit(spr);
                                    }
                                    if (isProp()) {
                                        return px;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return px;
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(false, "-canMove exception---allSpr---len--:" + BattleGame.units.length + "---index--:" + id + "----map---len--:" + BattleGame.getCellChains().length + "---index--:" + BattleGame.getCellChains()[(BattleGame.cellIndex(i, j))]);
                e.printStackTrace();
            }
        }
        return px;
    }

    /**
     * Searches near (x, y) for an enemy-side static sprite (side 1) that is 0 to 39 px above the
     * point, with the point less than 10 px to its right or less than 16 px to its left. The first
     * one found dies, and this sprite fires a side-0 projectile of kind nextUnitId with the same
     * image in its own facing. An exception just ends the search.
     */
    void deflectShot(int x, int y) {
        int left = (x - 18) / 18;
        int right = (x + 18) / 18;
        // Three extra rows upward reach shots above the point, and top is held at row 0 or more.
        int top = (y - 12) / 12 - 3;
        int bottom = (y + 12) / 12;
        if (top < 0) {
            top = 0;
        }
        int i = 0;
        int j = 0;
        int id = 0;
        try {
            for (i = left; i <= right; i++) {
                for (j = top; j <= bottom; j++) {
                    for (id = BattleGame.unpackSlot(BattleGame.getCellChains()[(BattleGame.cellIndex(i, j))]); id != 0; id = BattleGame.units[id].nextInCell) {
                        Sprite s = BattleGame.units[id];
                        if ((s.isStatic()) && (BattleGame.unpackLo(s.team) == 1)) {
                            if ((y >= s.y) && (y - s.y < 40)) {
                                if (((x > s.x) && (DirtyCanvas.abs(x - s.x) < 10)) || ((x < s.x) && (DirtyCanvas.abs(s.x - x) < 16))) {
                                    s.die();
                                    shoot(BattleGame.nextUnitId, BattleGame.unpackHi(s.team), 128, 0);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Pushes this slot onto the front of the chain for the cell at (x / 18, y / 12), and the old
     * head becomes nextInCell. Callers must unlink with removeFromMap before changing x or y,
     * because both methods find the cell from the current position.
     */
    void putInMap() {
        int idx = BattleGame.cellIndex(x / 18, y / 12);
        try {
            int temp = BattleGame.getCellChains()[idx];
            int i = BattleGame.unpackSlot(temp);
            temp = BattleGame.packSlot(temp, slot);
            BattleGame.getCellChains()[idx] = temp;
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert((slot > 0) && (BattleGame.unitActive[slot]), "--clrMap()-----clrmap corrupt role chain----subs-:" + slot + "--sprAlive-:" + BattleGame.unitActive[slot]);
            }
            nextInCell = i;
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(false, "-----setMap()---:" + e.toString() + "-co-:" + idx + "---subs--:" + slot);
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlinks this slot from the chain of the cell at its current x and y. If it is the head, the
     * cell's head moves to its successor. Otherwise the chain is walked to the predecessor whose
     * nextInCell is this slot, and that link is set to skip it. This sprite's own nextInCell is
     * left unchanged.
     */
    void removeFromMap() {
        int idx = BattleGame.cellIndex(x / 18, y / 12);
        try {
            int temp = BattleGame.getCellChains()[idx];
            int j = BattleGame.unpackSlot(temp);
            int i = BattleGame.units[j].nextInCell;
            if (j == slot) {
                temp = BattleGame.packSlot(temp, i);
                BattleGame.getCellChains()[idx] = temp;
            } else {
                // The walk stops only when it reaches this slot.
                while (i != slot) {
                    j = i;
                    if (DirtyCanvas.debugMode) {
                        DirtyCanvas.debugAssert((j > 0) && (BattleGame.unitActive[j]), "--clrMap()-----clrmap corrupt role chain----father-:" + j + "--sprAlive-:" + BattleGame.unitActive[j]);
                    }
                    i = BattleGame.units[i].nextInCell;
                }
                BattleGame.units[j].nextInCell = nextInCell;
            }
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(false, "--clrMap--exception---:" + e.toString() + "---isEnemy--:" + BattleGame.unpackLo(team) + "--subs--:" + slot);
                // In debug mode the chain is walked again, and each predecessor visited is
                // reported.
                int temp = BattleGame.getCellChains()[idx];
                int j = BattleGame.unpackSlot(temp);
                int i = BattleGame.units[j].nextInCell;
                if (j == slot) {
                    DirtyCanvas.debugAssert(false, "-----clrMap---2----subs---:" + slot);
                } else {
                    while (i != slot) {
                        j = i;
                        DirtyCanvas.debugAssert(false, "----clrMap---3----father---:" + j);
                        i = BattleGame.units[i].nextInCell;
                    }
                }
            }
        }
    }

    /**
     * Acts only while idle or walking and turns toward slot 1: left (1) when at or to the right of
     * its x, and right (3) otherwise.
     */
    void faceCenter() {
        if ((state == 0) || (state == 4)) {
            if (x >= BattleGame.units[1].x) {
                facing = 1;
            } else {
                facing = 3;
            }
        }
    }

    /**
     * Entering state 7 also sets its countdown. The player's value of 1 idles it after two
     * updates, and the others' value of 3 after four.
     */
    final void setState(int action) {
        state = action;
        if (state == 7) {
            if (isPlayer()) {
                animTick = 1;
            } else {
                animTick = 3;
            }
        }
    }

    final void setAttackState() {
        setState(1);
    }

    /**
     * Does nothing for a sprite already in state 10, so reward is paid once. Non-controllable
     * sprites leave the grid at once, so they stop blocking and being hit; the player and the ally
     * stay in it until deleteSprite.
     */
    final void die() {
        if (state == 10) {
            return;
        }
        state = 10;
        if (!isControllable()) {
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(false, "-----toDead-------subs--:" + slot + "----kind---:" + kind);
            }
            removeFromMap();
        }
        // Dying countdown: update frees the sprite when animTick drops below 0, so the player
        // lasts 13 updates, other units 7, and a home or prop 1.
        if (isHome()) {
            animTick = 0;
        } else if (isProp()) {
            animTick = 0;
        } else if (kind == BattleGame.playerUnitId) {
            animTick = 12;
        } else {
            animTick = 6;
        }
        // Each enemy killed adds its reward to slot 1.
        if (isEnemy()) {
            BattleGame.units[1].reward += reward;
        }
    }

    /**
     * Packs a and b, each plus 64, into the low and upper 16-bit halves, so (-8, -5) gives 56 +
     * (59 << 16).
     */
    void setHitBox(int action, int a, int b) {
        subState = action;
        hitBox = a + 64 + ((b + 64) << 16);
    }

    /**
     * Applies enemyParam damage. A home dies at once, whatever the amount. Other sprites enter
     * state 6 with a short countdown, get a hit box offset, and lose hp; at 0 or below they die,
     * and die replaces state 6 with 10.
     */
    void takeDamage(int enemyParam, int sprHit) {
        try {
            if (isHome()) {
                die();
            } else {
                state = 6;
                // Enemy kinds from enemyBaseId + 2 up to but not including unitIdEnd recover after
                // one update (animTick 0), and all others after five.
                if ((isEnemy()) && (kind > BattleGame.enemyBaseId + 1) && (kind < BattleGame.unitIdEnd)) {
                    animTick = 0;
                } else {
                    animTick = 4;
                }
                int dw = 0;
                // sprHit 0, which knockBack returns when the attacker is to the right and
                // areaDamage always passes, shifts the box 8 px toward the side the victim faces.
                // Any other value leaves the x offset at 0.
                if (sprHit == 0) {
                    dw = 8;
                    if (facing == 1) {
                        dw = -8;
                    }
                }
                int dh = -5;
                setHitBox(1, dw, dh);
                hp -= enemyParam;
                if (hp <= 0) {
                    if (DirtyCanvas.debugMode) {
                        DirtyCanvas.debugAssert(false, "------spr to dead---kind---:" + kind + "---subs--:" + slot + "----alive---:" + BattleGame.unitActive[slot]);
                    }
                    die();
                }
            }
        } catch (Exception exc) {
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(false, "------beHurt---exception---:" + exc.toString());
                exc.printStackTrace();
            }
        }
    }

    /**
     * Blast around (x, y). Each sprite listed in the cells within 16 x and 10 y, and within
     * withinBox's 16 by 10 of the point, takes value damage with sprHit 0 and no push. Nothing is
     * hit unless this sprite itself is static. Side 1 hits slots 1 and 2, and side 0 hits every
     * other slot in range.
     */
    void areaDamage(int x, int y, int w, int h, int value) {
        int left = (x - 16) / 18;
        int right = (x + 16) / 18;
        int top = (y - 10) / 12;
        int bottom = (y + 10) / 12;
        int i = 0;
        int j = 0;
        int k = 0;
        try {
            for (i = left; i <= right; i++) {
                for (j = top; j <= bottom; j++) {
                    for (k = BattleGame.unpackSlot(BattleGame.getCellChains()[(BattleGame.cellIndex(i, j))]); k != 0; k = BattleGame.units[k].nextInCell) {
                        if (DirtyCanvas.debugMode) {
                            DirtyCanvas.debugAssert(BattleGame.unitActive[k], "--explode---scanstand corrupt role chain");
                        }
                        if (((isStatic())) && (
                                ((BattleGame.unpackLo(team) == 1) && ((k == 1) || (k == 2)))
                                        || ((BattleGame.unpackLo(team) == 0) && (k != 1) && (k != 2)))) {
                            Sprite spr = BattleGame.units[k];
                            if ((DirtyCanvas.withinBox(x, y, spr.x, spr.y, 16, 10))) {
                                spr.takeDamage(value, 0);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(false, "-canStand exception---index--:" + k + "---index--:" + BattleGame.getCellChains()[(BattleGame.cellIndex(i, j))] + "--:" + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Melee strike centred at (x, y). Each opposing, non-static, active sprite inside withinBox's
     * (w + 16) by (h + 10) box is knocked back and damaged by value, and each enemy hit is
     * reported to onUnitHit. Sides follow canStand: the player and the ally hit any other slot,
     * and enemies hit slots 1 and 2. Only cells within 16 x and 10 y of the point are scanned.
     */
    void hurtArea(int x, int y, int w, int h, int value, boolean oneShot) {
        try {
            int w2 = w + 16;
            int h2 = h + 10;
            int i = 0;
            int j = 0;
            int k = 0;
            int spr_ = 0;
            int left = (x - 16) / 18;
            int right = (x + 16) / 18;
            int top = (y - 10) / 12;
            int bottom = (y + 10) / 12;
            for (i = left; i <= right; i++) {
                for (j = top; j <= bottom; j++) {
                    for (k = BattleGame.unpackSlot(BattleGame.getCellChains()[(BattleGame.cellIndex(i, j))]); k != 0; k = BattleGame.units[k].nextInCell) {
                        if (DirtyCanvas.debugMode) {
                            DirtyCanvas.debugAssert(BattleGame.unitActive[k], "--hurt---canstand corrupt role chain--subs---:" + k);
                        }
                        if (((isPlayer()) && (k != 1) && (k != 2)) || ((isAlly()) && (k != 2) && (k != 1)) || ((isEnemy())
                                && ((k == 1) || (k == 2)))) {
                            Sprite spr = BattleGame.units[k];
                            if (!spr.isStatic()) {
                                if (BattleGame.unitActive[k]) {
                                    if (spr.canBeHit()) {
                                        if (DirtyCanvas.withinBox(x, y, spr.x, spr.y, w2, h2)) {
                                            spr_ = knockBack(spr);
                                            spr.takeDamage(value, spr_);
                                            if (DirtyCanvas.debugMode) {
                                                DirtyCanvas.debugAssert(!isEnemy(), "---subs---:" + slot + "--beHurt--X---:" + x + "---spxX---:" + spr.x + "--subs-:" + slot + "--sprSubs-:" + spr.slot);
                                            }
                                            if (spr.isEnemy()) {
                                                BattleGame.onUnitHit(spr);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(false, "----hurt()---exception---:" + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns victim e to the opposite of this sprite's facing and pushes it. A player pushes an
     * enemy 7 px away and, if that push succeeded, steps 4 px after it. An enemy pushes its victim
     * 4 px, and the ally pushes nothing. Returns 1 when this sprite is at or left of e and 0
     * otherwise, and takeDamage takes this as sprHit.
     */
    int knockBack(Sprite e) {
        if (facing == 1) {
            e.facing = 3;
        } else {
            e.facing = 1;
        }
        int fb = 1;
        int bs = 7;
        int ss = 4;

        if (x > e.x) {
            fb = 0;
            bs = -bs;
            ss = -ss;
        }
        if (isPlayer()) {
            if (e.isEnemy()) {
                // Vertical part: when more than 2 px apart, the enemy moves by the distance minus
                // 2, in the sign of e.y - y. With y 50 and e.y 60, bn is 8, so the enemy ends at y
                // 68.
                int bn = 0;
                if (DirtyCanvas.abs(e.y - y) > 2) {
                    bn = DirtyCanvas.abs(e.y - y);
                    bn = (e.y - y) / DirtyCanvas.abs(e.y - y) * (bn - 2);
                }
                if (e.moveBy(bs, bn)) {
                    moveBy(ss, 0);
                }
            }
        } else if (isEnemy()) {
            e.moveBy(ss, 0);
        }
        return fb;
    }

    /**
     * Moves by (dx, dy) if allowed and returns whether it moved. Static sprites skip every limit.
     * While gutShowing, the new x must lie strictly between gutLastThreshold - 200 and
     * gutLastThreshold + 100. The player uses inclusive bounds; other sprites use inclusive x
     * bounds but exclusive y bounds.
     */
    final boolean moveBy(int dx, int dy) {
        try {
            if (!isStatic()) {
                if (BattleGame.gutShowing) {
                    if ((x + dx > BattleGame.gutLastThreshold - 200) && (x + dx < BattleGame.gutLastThreshold + 100)) {
                    } else {
                        return false;
                    }
                }
                if (isPlayer()) {
                    if ((x + dx < BattleGame.leftBound) || (x + dx > BattleGame.rightBound)) {
                        return false;
                    }
                    if ((y + dy < BattleGame.topBound) || (y + dy > BattleGame.bottomBound)) {
                        return false;
                    }
                } else {
                    if ((x + dx < BattleGame.npcLeftBound) || (x + dx > BattleGame.npcRightBound)) {
                        return false;
                    }
                    if ((y + dy <= BattleGame.npcTopBound) || (y + dy >= BattleGame.npcBottomBound)) {
                        return false;
                    }
                }
            }
            // The order is unlink, move, relink, because both grid calls find the cell from the
            // current x and y.
            removeFromMap();
            x += dx;
            y += dy;
            putInMap();
            moved = true;
            return true;
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(false, "------move exception-----:" + e.toString());
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Enemy AI step. An enemy left of scrollX or right of scrollX + 128 walks back toward the view
     * for two updates with a random vertical step, unless 3 or more enemies are already counted in
     * view. In every other case it chases the player through moveToward.
     */
    public void thinkSoldier() {
        int px = 0;
        if (x < BattleGame.scrollX) {
            px = 1;
        } else if (x > BattleGame.scrollX + 128) {
            px = -1;
        }
        if ((px != 0) && (countEnemiesInView() < 3)) {
            execCommand(4, 2, packMove(speed * px, speed * DirtyCanvas.randomSign()));
        } else {
            moveToward(slot, BattleGame.playerUnitId);
        }
    }

    /**
     * Reports which sides of units[sub] are blocked by asking that unit's canStand 9 px to each
     * side: 2 for the left, 1 for the right, 3 for both. Both tests also require this sprite
     * (units[slot]) to be in state 6; otherwise the result is 0. moveToward uses the bits to aim
     * at the free side.
     */
    public int blockedSides(int sub) {
        if (DirtyCanvas.debugMode) {
            DirtyCanvas.debugAssert((sub > 0) && (sub <= 17), "------getAttackNum()----fatal error----subs--:" + sub);
        }
        int sides = 0;
        try {
            if ((!BattleGame.units[sub].canStand(BattleGame.units[sub].x - 9, BattleGame.units[sub].y)) &&
                    (BattleGame.units[slot].state == 6)) {
                sides += 2;
            }
            if ((!BattleGame.units[sub].canStand(BattleGame.units[sub].x + 9, BattleGame.units[sub].y)) &&
                    (BattleGame.units[slot].state == 6)) {
                sides++;
            }
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(false, "----getAttackNum---exception---:" + e.toString());
                e.printStackTrace();
            }
        }
        return sides;
    }

    /**
     * Counts active enemies in slots 3..16 that inView accepts and whose x lies strictly between
     * scrollX - 16 and scrollX + 144.
     */
    public int countEnemiesInView() {
        int cnt = 0;
        try {
            for (int i = 3; i < 17; i++) {
                if ((BattleGame.unitActive[i]) && (inView(BattleGame.units[i])))
                    if ((BattleGame.units[i].x > BattleGame.scrollX - 16)
                        && (BattleGame.units[i].x < BattleGame.scrollX + 128 + 16)) {
                    cnt++;
                }
            }
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(false, "---getAttackShotNum--exception-----:" + e.toString());
            }
        }
        return cnt;
    }

    /**
     * Ally AI step. It always acts on units[allyUnitId] but uses this sprite's speed for small
     * steps. The ally first returns to view when off screen, then goes for the nearest enemy in
     * view, and otherwise follows a point 18 px behind the player while copying its facing. Only
     * the return-to-view and follow paths end with an execCommand on the ally; the enemy path
     * hands over to moveToward.
     */
    public void controlMercenary() {
        try {
            int px = 0;
            int py = 0;
            int i = 0;
            int dx = 0;
            int dy = 0;
            int cmd;
            if (BattleGame.units[BattleGame.allyUnitId].x < BattleGame.scrollX) {
                px = 1;
            } else if (BattleGame.units[BattleGame.allyUnitId].x > BattleGame.scrollX + 128) {
                px = -1;
            }
            if (BattleGame.units[BattleGame.allyUnitId].y < BattleGame.units[1].y) {
                py = 1;
            } else if (BattleGame.units[BattleGame.allyUnitId].y > BattleGame.units[1].y) {
                py = -1;
            }
            int moveFlag = 0;
            // Off screen horizontally, the ally walks back at full speed while moving only 1 px
            // toward slot 1's y.
            if (px != 0) {
                cmd = 4;
                dx = BattleGame.units[BattleGame.allyUnitId].speed * px;
                dy = py;
            } else {
                // An enemy in view takes priority, and its slot is kept in BattleGame.allyTargetId
                // (0 when there is none). A dying target is ignored, and the ally follows the
                // player instead.
                int spr = findNearestSprite(BattleGame.allyUnitId);
                BattleGame.allyTargetId = spr;
                if (spr != 0) {
                    if (BattleGame.units[spr].state != 10) {
                        moveToward(BattleGame.allyUnitId, spr);
                        return;
                    }
                }
                i = BattleGame.units[BattleGame.playerUnitId].x;
                int x = 0;
                // Follow point: 18 px behind the player, so a player at x 100 facing right (3)
                // gives x 82.
                if (BattleGame.units[1].facing == 3) {
                    x = i - 18;
                } else {
                    x = i + 18;
                }
                if (BattleGame.units[BattleGame.playerUnitId].facing != BattleGame.units[BattleGame.allyUnitId].facing) {
                    BattleGame.units[BattleGame.allyUnitId].facing = BattleGame.units[BattleGame.playerUnitId].facing;
                }
                // The ally idles when at the follow x and level with slot 1.
                if ((BattleGame.units[BattleGame.allyUnitId].x == x) && (py == 0)) {
                    cmd = 0;
                } else {
                    if (BattleGame.units[BattleGame.allyUnitId].x < x) {
                        px = 1;
                    } else if (BattleGame.units[BattleGame.allyUnitId].x > x) {
                        px = -1;
                    } else {
                        px = 0;
                    }
                    if (BattleGame.units[BattleGame.allyUnitId].y < BattleGame.units[BattleGame.playerUnitId].y) {
                        py = 1;
                    } else if (BattleGame.units[BattleGame.allyUnitId].y > BattleGame.units[BattleGame.playerUnitId].y) {
                        py = -1;
                    } else {
                        py = 0;
                    }
                    // Within two steps of the follow x, the ally steps straight there with moveBy,
                    // by this sprite's speed when more than 2 px away and by 1 px otherwise. For
                    // example, with speed 3, x 90 and follow x 96, the gap of 6 is at most 6, so
                    // dx is 3.
                    if (px != 0) {
                        if (DirtyCanvas.abs(BattleGame.units[BattleGame.allyUnitId].x - x) <= BattleGame.units[BattleGame.allyUnitId].speed * 2) {
                            if (DirtyCanvas.abs(BattleGame.units[BattleGame.allyUnitId].x - x) > 2) {
                                dx = px * speed;
                            } else {
                                dx = px;
                            }
                            moveFlag = 1;
                        } else {
                            dx = BattleGame.units[BattleGame.allyUnitId].speed * px;
                        }
                    }
                    if (py != 0) {
                        if (DirtyCanvas.abs(BattleGame.units[BattleGame.allyUnitId].y - BattleGame.units[BattleGame.playerUnitId].y) <= BattleGame.units[BattleGame.allyUnitId].speed * 2) {
                            if (DirtyCanvas.abs(BattleGame.units[BattleGame.allyUnitId].y - BattleGame.units[BattleGame.playerUnitId].y) > 2) {
                                dy = py * speed;
                            } else {
                                dy = py;
                            }
                            moveFlag = 1;
                        } else {
                            dy = BattleGame.units[BattleGame.allyUnitId].speed * py;
                        }
                    }
                    cmd = 4;
                }
                if (moveFlag != 0) {
                    // Close to the follow point: step directly and stand still afterwards.
                    moveBy(dx, dy);
                    py = 0;
                    px = 0;
                }
            }
            int cmdArg = 2;
            // With no direction left the command becomes 0, which execCommand turns into state 0.
            if ((px == 0) && (py == 0)) {
                cmd = 0;
            }
            BattleGame.units[BattleGame.allyUnitId].execCommand(cmd, cmdArg, packMove(dx, dy));
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(false, "----mercenaryAI--exception---:" + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the allyAttacks row for the ally. Otherwise it uses the enemyAttacks row at this
     * sprite's kind, even though the ally test reads units[sub]; all callers pass slot. Columns as
     * used here: 1 attack type, 2 and 3 reach, 4 damage.
     */
    int getStat(int sub, int stat) {
        Sprite spr = BattleGame.units[sub];
        int value = 0;
        if (spr.isAlly()) {
            value = BattleGame.allyAttacks[BattleGame.roleIndex][stat];
        } else {
            value = BattleGame.enemyAttacks[kind - BattleGame.enemyBaseId][stat];
        }
        return value;
    }

    /**
     * Chase step of sub toward targetIdx, issuing at most one command through execCommand. Reach
     * comes from attack columns 2 (plus 8) and 3. Attack type 2 fires as soon as the rows are
     * closer than column 3, from any x; other types attack when withinRing accepts the two
     * positions. Otherwise the sprite aims at a spot beside the target, steps toward it, and
     * attacks on arrival. Out-of-range indices only raise a debug assert.
     */
    void moveToward(int sub, int targetIdx) {
        try {
            int fireDistX = 0;
            int fireDistY = 0;
            if (kind == BattleGame.allyUnitId) {
                fireDistX = BattleGame.allyAttacks[BattleGame.roleIndex][2] + 8;
                fireDistY = BattleGame.allyAttacks[BattleGame.roleIndex][3];
            } else {
                fireDistX = BattleGame.enemyAttacks[kind - BattleGame.enemyBaseId][2] + 8;
                fireDistY = BattleGame.enemyAttacks[kind - BattleGame.enemyBaseId][3];
            }
            if ((sub < BattleGame.playerUnitId) || (sub > 34) || (targetIdx < BattleGame.playerUnitId) || (targetIdx > 34)) {
                if (DirtyCanvas.debugMode) {
                    DirtyCanvas.debugAssert(false, "------aiMove is error----src--:" + sub + "---des--:" + targetIdx);
                }
            } else {
                int dirX = 0;
                int dirY = 0;
                int dx = 0;
                int dy = 0;
                int aimX = 0;
                int targetX = 0;
                int targetY = 0;
                int direction = 0;
                int action = 0;
                targetY = BattleGame.units[targetIdx].y;
                targetX = BattleGame.units[targetIdx].x;
                // Line attack: face the target and attack; the move 0 means stand still.
                if (getStat(slot, 1) == 2) {
                    if (DirtyCanvas.abs(BattleGame.units[sub].y - targetY) < fireDistY) {
                        if (BattleGame.units[sub].x < BattleGame.units[targetIdx].x) {
                            BattleGame.units[sub].facing = 3;
                        } else {
                            BattleGame.units[sub].facing = 1;
                        }
                        execCommand(1, 3, 0);
                        return;
                    }
                } else if (DirtyCanvas.withinRing(BattleGame.units[sub].x, BattleGame.units[sub].y, BattleGame.units[targetIdx].x, BattleGame.units[targetIdx].y, fireDistX, fireDistY, 0, 2)) {
                    if (BattleGame.units[sub].x > BattleGame.units[targetIdx].x) {
                        BattleGame.units[sub].facing = 1;
                    } else {
                        BattleGame.units[sub].facing = 3;
                    }
                    execCommand(1, 7, 0);
                    return;
                }
                // Type 2 units keep their own x and only line up vertically.
                if (getStat(slot, 1) == 2) {
                    aimX = BattleGame.units[sub].x;
                } else if (isEnemy()) {
                    int atkNum = 0;
                    atkNum = blockedSides(targetIdx);
                    // Enemies aim 8 px to one side of the target: the side they are already on, or
                    // the free side reported by blockedSides.
                    if (((BattleGame.units[sub].x < targetX) && (atkNum == 0)) || ((atkNum & 0x1) == 1)) {
                        aimX += targetX - 8;
                    } else if (((BattleGame.units[sub].x > targetX) && (atkNum == 0)) || ((atkNum & 0x2) == 2)) {
                        aimX += targetX + 8;
                    } else {
                        aimX += targetX + 16 >> 1;
                    }
                } else if (BattleGame.units[sub].x < targetX) {
                    aimX += targetX - 16;
                } else {
                    aimX += targetX + 16;
                }
                // Within 2 px counts as arrived on that axis.
                if (DirtyCanvas.abs(BattleGame.units[sub].x - aimX) < 2) {
                    dirX = 0;
                } else if (BattleGame.units[sub].x < aimX) {
                    dirX = 1;
                } else if (BattleGame.units[sub].x > aimX) {
                    dirX = -1;
                }
                if (DirtyCanvas.abs(BattleGame.units[sub].y - targetY) < 2) {
                    dirY = 0;
                } else if (BattleGame.units[sub].y < targetY) {
                    dirY = 1;
                } else if (BattleGame.units[sub].y > targetY) {
                    dirY = -1;
                }
                // Close enough means a 1 px step, and farther means a full-speed step: with speed
                // 3 and 3 px left, dx is 1.
                if (dirX != 0) {
                    if (DirtyCanvas.abs(BattleGame.units[sub].x - aimX) <= BattleGame.units[sub].speed) {
                        dx = dirX;
                    } else {
                        dx = BattleGame.units[sub].speed * dirX;
                    }
                }
                if (dirY != 0) {
                    if (DirtyCanvas.abs(BattleGame.units[sub].y - targetY) <= BattleGame.units[sub].speed) {
                        dy = dirY;
                    } else {
                        dy = BattleGame.units[sub].speed * dirY;
                    }
                }
                // When the sprite has arrived on both axes, or steps zero on the only axis still
                // open, it faces the target and attacks with frame argument 3.
                if (((dirX == 0) && (dirY == 0)) || ((dx == 0) && (dirY == 0)) ||
                        ((dirX == 0) && (dy == 0))) {
                    if (BattleGame.units[targetIdx].x > BattleGame.units[sub].x) {
                        BattleGame.units[sub].facing = 3;
                    } else if (BattleGame.units[targetIdx].x < BattleGame.units[sub].x) {
                        BattleGame.units[sub].facing = 1;
                    }
                    action = 1;
                    direction = 3;
                } else if ((isEnemy()) && (kind < BattleGame.enemyBaseId + 2) &&
                        (hasCloserSprite(BattleGame.playerUnitId, 1))) {
                    if (DirtyCanvas.nextRandom() % 100 % 7 == 0) {
                        action = 0;
                        direction = 2;
                    } else {
                        dx = -dx;
                        dy = DirtyCanvas.randomSign() * speed;
                        action = 4;
                        direction = 2;
                    }
                } else {
                    action = 4;
                    direction = 2;
                }
                // Action 0 issues no command, so the sprite keeps its current state.
                if (action != 0) {
                    BattleGame.units[sub].execCommand(action, direction, packMove(dx, dy));
                }
            }
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(false, "------aiMove()-----error------:" + e.toString());
            }
        }
    }

    /**
     * Returns the slot (3..16) of the active, in-view enemy closest by distSq to units[enemy], or
     * 0 if there is none. Only distances below the start value 65535 count, and ties keep the
     * lower slot.
     */
    public int findNearestSprite(int enemy) {
        int e = 0;
        int d = 65535;
        int m = 0;
        try {
            for (int i = 3; i < 17; i++) {
                if ((BattleGame.unitActive[i]) && (inView(BattleGame.units[i]))) {
                    m = BattleGame.distSq(DirtyCanvas.abs(BattleGame.units[enemy].x - BattleGame.units[i].x), DirtyCanvas.abs(BattleGame.units[enemy].y - BattleGame.units[i].y));
                    if (d > m) {
                        d = m;
                        e = i;
                    }
                }
            }
        } catch (Exception exc) {
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(false, "-----getNearSpr---exception---:" + exc.toString());
                exc.printStackTrace();
            }
        }
        return e;
    }

    /**
     * Counts other active, in-view enemies in slots 3..16 that are closer by distSq to
     * units[enemy] than this sprite, and returns true as soon as the count exceeds target. With
     * target 1, two closer enemies are needed.
     */
    public boolean hasCloserSprite(int enemy, int target) {
        int cnt = 0;
        for (int i = 3; i < 17; i++) {
            if ((BattleGame.units[i].slot != slot) && (BattleGame.unitActive[i]) && (inView(BattleGame.units[i])) &&
                    (BattleGame.distSq(DirtyCanvas.abs(BattleGame.units[enemy].x - x), DirtyCanvas.abs(BattleGame.units[enemy].y - y)) > BattleGame.distSq(DirtyCanvas.abs(BattleGame.units[enemy].x - BattleGame.units[i].x), DirtyCanvas.abs(BattleGame.units[enemy].y - BattleGame.units[i].y)))) {
                cnt++;
                if (cnt > target) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The player's slot, unless the ally is strictly closer; ties go to the player.
     */
    public int nearestTarget() {
        int e = BattleGame.playerUnitId;
        if (BattleGame.distSq(DirtyCanvas.abs(x - BattleGame.units[BattleGame.playerUnitId].x), DirtyCanvas.abs(y - BattleGame.units[BattleGame.playerUnitId].y)) > BattleGame.distSq(DirtyCanvas.abs(x - BattleGame.units[BattleGame.allyUnitId].x), DirtyCanvas.abs(y - BattleGame.units[BattleGame.allyUnitId].y))) {
            e = BattleGame.allyUnitId;
        }
        return e;
    }

    /**
     * True for an x within scrollTarget..scrollTarget + 128 inclusive. It reads scrollTarget,
     * unlike the scrollX tests in thinkSoldier and countEnemiesInView.
     */
    public boolean inView(Sprite s) {
        return (s.x >= BattleGame.scrollTarget) && (s.x <= BattleGame.scrollTarget + 128);
    }

    /**
     * Per-update step for static sprites, run from update while they are not dying. shotEnds runs
     * first for every static sprite, and the step ends when it reports a hit or a shot off screen.
     */
    public void updateProp() {
        if (shotEnds(x, y)) {
            return;
        }
        // A prop dies when it leaves 0..scrollRight, or when it has travelled farther than the low
        // half of propRange from the spawn x stored in the high half. shoot stores a range of 128,
        // so a shot from x 200 lives within 72..328. It also dies when moveBy refuses a step.
        if (isProp()) {
            if ((x < 0) || (x > BattleGame.scrollRight) ||
                    (DirtyCanvas.abs(x - BattleGame.unpackHi(propRange)) > BattleGame.unpackLo(propRange))) {
                if (DirtyCanvas.debugMode) {
                    DirtyCanvas.debugAssert(false, "---propAI()----outOf---border----");
                }
                die();
                return;
            }
            int move = 0;
            if (facing == 1) {
                move = -speed;
            } else {
                move = speed;
            }
            if (!moveBy(move, 0)) {
                die();
            }
        } else if (isHome()) {
            // A home dies waitTicks frames after init, and its blast then runs in the state 10
            // case of update.
            if (state != 10) {
                if (DirtyCanvas.frameCount - birthTime >= BattleGame.waitTicks) {
                    die();
                }
            }
        }
    }

    /**
     * One tick for this sprite: force drain, AI, the state machine driven by animTick, the choice
     * of frame, and, once a dying countdown ends, freeing and respawning. moveBy, hurtArea and the
     * death handlers it calls change the grid and other sprites during the tick.
     */
    public void update() {
        int t = 0;
        int xcmd = 0;
        try {
            if (BattleGame.forceOn) {
                // Every 10th frame while the force is on, 10 force is drained. The switch
                // turns off when force is already 0 or less, after that last drain.
                if (DirtyCanvas.frameCount % 10 == 0) {
                    if (BattleGame.force <= 0) {
                        BattleGame.forceOn = false;
                    }
                    BattleGame.drainForce(10);
                }
            }
            // AI runs only while the player is not dead. Enemies stay idle while the force is on.
            // Otherwise enemy and ally AI run only when animTick is a multiple of 10, so an idle
            // sprite, whose counter goes up, re-thinks every 10 updates.
            if (BattleGame.units[BattleGame.playerUnitId].state != 10) {
                if (isEnemy()) {
                    if (BattleGame.forceOn) {
                        if ((state != 10) && (state != 6)) {
                            setState(0);
                        }
                    } else if ((animTick % 10 == 0) && (state != 10)) {
                        thinkSoldier();
                    }
                }
                if (kind == BattleGame.allyUnitId) {
                    if (animTick % 10 == 0) {
                        if (state != 10) {
                            controlMercenary();
                        }
                    }
                }
            }
            // Static sprites move and collide here, before the state switch.
            if (isStatic()) {
                if (state != 10) {
                    updateProp();
                }
            }
            int idx = 0;
            boolean free = false;
            // Unpacked once per tick; only the walk case uses them.
            xcmd = unpackDx(moveCode);
            idx = unpackDy(moveCode);
            switch (state) {
                case 0:
                    if (!isProp()) {
                        animTick += 1;
                    }
                    break;
                case 4:
                    // The player keeps its walk frame in the low 16 bits.
                    if ((kind == BattleGame.playerUnitId) && (state == 4)) {
                        // Below 65536 means no command refreshed the step this tick, so -1 ends
                        // the walk just below. Otherwise the flag is cleared and the walk frame
                        // kept.
                        if (animTick < 65536) {
                            animTick = -1;
                        } else {
                            animTick &= 65535;
                        }
                    } else {
                        animTick--;
                    }
                    // A walk that moveBy refuses also ends in idle.
                    if (animTick < 0) {
                        setState(0);
                    } else {
                        if (state == 4) {
                            if (!moveBy(xcmd, idx)) {
                                setState(0);
                            }
                        }
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    animTick--;
                    // State 1 ends when the countdown reaches 0, and states 2 and 3 one update
                    // later, below 0; all three go to recovery state 7.
                    if ((animTick <= 0) && (state == 1)) {
                        setState(7);
                        break;
                    }
                    if ((animTick < 0) && (state != 1)) {
                        setState(7);
                        break;
                    }
                    int hit = 0;
                    // State 1 deals damage on every update, while states 2 and 3 deal it only
                    // while animTick is 2 or 1.
                    if (state == 1) {
                        hit = 1;
                    } else if (state == 2) {
                        if ((animTick != 2) && (animTick != 1)) {
                        } else {
                            hit = 1;
                        }
                    } else if (state == 3) {
                        if ((animTick != 2) && (animTick != 1)) {
                        } else {
                            hit = 1;
                        }
                    }
                    if (hit != 0) {
                        int heroX = x;
                        if (isPlayer()) {
                            // The player's melee lands once per attack, at animTick 2, 18 px
                            // ahead, using columns 2 to 4 of its attack row. Ranged attacks (bit
                            // 2) deal no melee damage, since execCommand already spawned their
                            // projectile.
                            if (animTick == 2) {
                                int width = BattleGame.playerAttacks[BattleGame.keySlots[state]][2];
                                int height = BattleGame.playerAttacks[BattleGame.keySlots[state]][3];
                                int diff = BattleGame.playerAttacks[BattleGame.keySlots[state]][4];
                                int tmpX = 0;
                                if (facing == 3) {
                                    tmpX = heroX + 18;
                                } else {
                                    tmpX = heroX - 18;
                                }
                                if (hasBitTwo(BattleGame.playerAttacks[BattleGame.keySlots[state]][1])) {
                                } else {
                                    hurtArea(tmpX, y, width, height, diff, false);
                                }
                            }
                        } else if (((isAlly()) && (animTick == 2)) || (isEnemy())) {
                            int w = getStat(slot, 2);
                            int h = getStat(slot, 3);
                            int d = getStat(slot, 4);
                            // Except in state 3, the strike point is 18 px ahead of the sprite.
                            if (state != 3) {
                                if (facing == 3) {
                                    heroX += 18;
                                } else {
                                    heroX -= 18;
                                }
                            }
                            int kind = getStat(slot, 1);
                            if (hasBitTwo(kind)) {
                            } else {
                                if (DirtyCanvas.debugMode) {
                                    DirtyCanvas.debugAssert(!isEnemy(), "---npc--face---:" + facing + "--X--:" + BattleGame.units[2].x + "--Y--:" + BattleGame.units[2].y + "--dx--:" + heroX + "--y--:" + y + "--dw--:" + w + "--dh--:" + h + "----d---:" + d);
                                }
                                hurtArea(heroX, y, w, h, d, false);
                            }
                        }
                    }
                    break;
                case 9:
                    animTick--;
                    if (animTick < 0) {
                        setState(0);
                    }
                    break;
                case 6:
                    // subState, set by setHitBox, is cleared partway through the hurt countdown.
                    if (animTick == 3) {
                        subState = 0;
                    }
                    animTick--;
                    if (animTick < 0) {
                        setState(0);
                    }
                    break;
                case 7:
                    animTick--;
                    if (animTick < 0) {
                        setState(0);
                    }
                    break;
                case 10:
                    // An exploding home hits everything around it on each dying update; with its
                    // countdown of 0, that is a single update.
                    if (isHome()) {
                        areaDamage(x, y, 18, 12, power);
                    }
                    animTick--;
                    if (animTick < 0) {
                        free = true;
                    }
                    break;
            }
            int frame = 0;
            // Default frame: static sprites use the image in the high half of team, and units use
            // the start frame of the animation at unpackAlpha of stats column 4.
            if (isStatic()) {
                frame = BattleGame.unpackHi(team);
            } else if (isPlayer()) {
                frame = BattleGame.frameStartIds[(BattleGame.unpackAlpha(BattleGame.roleStats[BattleGame.roleIndex][4]))];
            } else if (isAlly()) {
                frame = BattleGame.frameStartIds[(BattleGame.unpackAlpha(BattleGame.allyStats[BattleGame.roleIndex][4]))];
            } else {
                frame = BattleGame.frameStartIds[(BattleGame.unpackAlpha(BattleGame.unitTable[kind - BattleGame.enemyBaseId][4]))];
            }
            if (isUnit()) {
                try {
                    switch (state) {
                        case 0:
                            break;
                        case 1:
                        case 2:
                        case 3:
                            // Attack frames cycle as start + animTick % count, so start 40 with 5
                            // frames and animTick 7 draws frame 42.
                            if (isPlayer()) {
                                int midx = BattleGame.playerAttacks[BattleGame.keySlots[state]][8];
                                int num = BattleGame.frameCounts[midx];
                                frame = BattleGame.frameStartIds[midx] + animTick % num;
                            } else if (isAlly()) {
                                int midx = BattleGame.allyAttacks[BattleGame.roleIndex][7];
                                int num = BattleGame.frameCounts[midx];
                                frame = BattleGame.frameStartIds[midx] + animTick % num;
                            } else {
                                int midx = BattleGame.enemyAttacks[kind - BattleGame.enemyBaseId][7];
                                int num = BattleGame.frameCounts[midx];
                                frame = BattleGame.frameStartIds[midx] + animTick % num;
                            }
                            break;
                        case 7:
                            break;
                        case 4:
                        case 5:
                            // Walk frames use the animation at unpackRed of stats column 4, and
                            // hurt frames below use unpackBlue.
                            if (isPlayer()) {
                                int base = BattleGame.unpackRed(BattleGame.roleStats[BattleGame.roleIndex][4]);
                                frame = BattleGame.frameStartIds[base] + animTick % BattleGame.frameCounts[BattleGame.unpackRed(BattleGame.roleStats[BattleGame.roleIndex][4])];
                            } else if (isAlly()) {
                                frame = BattleGame.frameStartIds[BattleGame.unpackRed(BattleGame.allyStats[BattleGame.roleIndex][4])] + animTick % BattleGame.frameCounts[BattleGame.unpackRed(BattleGame.allyStats[BattleGame.roleIndex][4])];
                            } else {
                                frame = BattleGame.frameStartIds[BattleGame.unpackRed(BattleGame.unitTable[kind - BattleGame.enemyBaseId][4])] + animTick % BattleGame.frameCounts[BattleGame.unpackRed(BattleGame.unitTable[kind - BattleGame.enemyBaseId][4])];
                            }
                            break;
                        case 6:
                            if (isPlayer()) {
                                frame = BattleGame.frameStartIds[BattleGame.unpackBlue(BattleGame.roleStats[BattleGame.roleIndex][4])] + animTick % BattleGame.frameCounts[BattleGame.unpackBlue(BattleGame.roleStats[BattleGame.roleIndex][4])];
                            } else if (isAlly()) {
                            } else {
                                frame = BattleGame.frameStartIds[BattleGame.unpackBlue(BattleGame.unitTable[kind - BattleGame.enemyBaseId][4])] + animTick % BattleGame.frameCounts[BattleGame.unpackBlue(BattleGame.unitTable[kind - BattleGame.enemyBaseId][4])];
                            }
                            break;
                        case 9:
                            break;
                        case 10:
                            // Blink while dying.
                            if ((animTick & 0x1) == 0) {
                                // paint draws nothing for frame 0, so a dying sprite shows only on
                                // odd counts.
                                frame = 0;
                            }
                            break;
                        default:
                            if (DirtyCanvas.debugMode) {
                                DirtyCanvas.debugAssert(false, "invalid common state,sprFrame and sprFrameNum");
                            }
                            break;
                    }
                } catch (Exception e) {
                    if (DirtyCanvas.debugMode) {
                        DirtyCanvas.debugAssert(false, "----sjdfhsdfexception--:" + e.toString());
                        e.printStackTrace();
                    }
                }
            }
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(frame < BattleGame.frameImageIds.length, "------subs----:" + slot + "---kind---:" + kind + "----state--:" + state);
            }
            // t is still 0 here, so the low byte of frameCode is 0.
            frameCode = (frame << 8) + t;
            if (free) {
                int x = this.x;
                int y = this.y;
                // deleteSprite frees slot 1 before the respawn, and newSprite's debug check
                // requires that slot to be free.
                deleteSprite(this);
                if (isPlayer()) {
                    // Each respawn costs one command point and happens at the death spot; with no
                    // points left, gameOver becomes 2.
                    if (BattleGame.commandPoints > 0) {
                        BattleGame.addCommandPoints(-1);
                        if (DirtyCanvas.debugMode) {
                            DirtyCanvas.debugAssert(false, "----renacenceX--:" + x + "---renacenceY--:" + y);
                        }
                        // t carries the old facing over to the respawned player.
                        t = facing;
                        BattleGame.spawnPlayer(x, y);
                        BattleGame.units[BattleGame.playerUnitId].facing = t;
                    } else {
                        BattleGame.gameOver = 2;
                    }
                }
                if (isAlly()) {
                    // A dead ally is recreated at once at the same spot, with hp from column 1 and
                    // speed from column 2 of allyStats.
                    BattleGame.units[BattleGame.allyUnitId] = newSprite(x, y, BattleGame.allyUnitId, BattleGame.packPair(1, 0), 1, 0, 0, BattleGame.allyStats[BattleGame.roleIndex][1], 0);
                    BattleGame.units[BattleGame.allyUnitId].speed = BattleGame.allyStats[BattleGame.roleIndex][2];
                    BattleGame.unitActive[BattleGame.allyUnitId] = true;
                }
            }
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(false, "------sprite exception-----:" + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws frameCode's frame at x and y with this sprite's facing, and draws nothing for frame 0.
     * moved is always passed to drawSpriteEx as true and is cleared afterwards.
     */
    public final void paint() {
        try {
            int frame = frameCode >> 8;
            if (frame == 0) {
                return;
            }
            moved = true;
            BattleGame.drawSpriteEx(frame, frameCode & 0xFF, x, y, facing, moved);
            moved = false;
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(false, "---spr--paint---exception---:" + e.toString());
            }
        }
    }

    /**
     * Spawns a projectile of kind prop at this sprite, drawn with frame image, that flies at most
     * range px from its start. side 1 makes the shot hit slots 1 and 2, and 0 makes it hit
     * enemies. Nothing is spawned when the pool is full.
     */
    public void shoot(int prop, int image, int range, int side) {
        try {
            int x = this.x;
            int com = 18;
            int subtype = 0;
            if (isPlayer()) {
                subtype = BattleGame.playerAttacks[BattleGame.keySlots[state]][1];
            } else {
                subtype = getStat(slot, 1);
            }
            // Attack type 3 starts the shot 18 px ahead of the shooter.
            if (subtype == 3) {
                if (facing == 1) {
                    x = this.x - com;
                } else {
                    x = this.x + com;
                }
            }
            // Projectiles start 20 px above the shooter's y. shotEnds accepts targets 0 to 39 px
            // below the projectile, so a target on the shooter's row, 20 px below, is in reach.
            int y = this.y - 20;
            int damage = 0;
            if (isPlayer()) {
                int stat = 4;
                damage = BattleGame.playerAttacks[BattleGame.keySlots[state]][stat];
                // The player's shot damage doubles while commandPoints is 0, so 3 becomes 6.
                if (BattleGame.commandPoints == 0) {
                    damage *= 2;
                }
            } else {
                damage = getStat(slot, 4);
            }
            // The projectile's team packs the image frame high and the side flag low. Its propRange
            // packs the spawn x high and the range low. Its facing is copied from the shooter and
            // decides its flight direction.
            Sprite s = newSprite(x, y, prop, BattleGame.packPair(image, side), damage, facing, BattleGame.packPair(x, range), 0, 0);
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(false, "-----shot---new prop---subs---:" + s.slot);
            }
        } catch (Exception e) {
            if (DirtyCanvas.debugMode) {
                DirtyCanvas.debugAssert(false, "-----shot--exception---:" + e.toString());
                e.printStackTrace();
            }
        }
    }

}
