/*
 * Runs one scripted unit on a map: update splits the packed action word into a type, a group and
 * an amount through ResourceManager, then either runs one script step (arithmetic on amount, jumps
 * in frameIndex, waits, cargo pickup and drop-off) or starts a walk with moveTo. Cases that return
 * leave frameIndex where it is, while cases that break fall through to advance, which steps
 * frameIndex around sequence and picks the next mode. setMode refreshes the animation through
 * updateAnimation and keeps the unit in the map's per-cell occupant lists through register and
 * unregister, so cellX and cellY must be current before either is called.
 */
import java.util.Vector;

public final class Attachment {
    public GameMap map;
    public Building building;
    /**
     * Current destination building, chosen anew by several action types and the place that taken
     * cargo is walked to.
     */
    Building focus;
    public MapObject object;
    /**
     * Animation id chosen by updateAnimation from the building kind and the mode; reset sets it to
     * -1.
     */
    int animId;
    int dirOffset;
    /**
     * Built with the no-argument Cooldown constructor, so its frames are timed by
     * GameWorld.progress rather than GameApp.frameTime.
     */
    Cooldown cooldown = new Cooldown();

    public int cellX;    // current grid X
    public int cellY;    // current grid Y
    public int displayX;
    public int displayY;
    public int scrollX;
    public int scrollY;
    public int stepX;
    public int stepY;
    public int anchorX;

    boolean resolved;    // whether the last route may pass through structures
    /**
     * Script indexed by frameIndex; setSequence swaps it, and advance wraps frameIndex back to 0
     * past its end.
     */
    public int sequence[];
    /**
     * Script counter: action types 0xa0 to 0xa4 set, add to, reduce (never below 0), multiply and
     * divide it, 0xa6 and 0xa7 test it for zero, and cargo actions reuse it for taken counts.
     */
    int amount;
    public int frameIndex;
    /**
     * Packed action word; ResourceManager.typeMask, groupMask and amountOf split it into the case
     * selector, a resource group and an amount for update.
     */
    public int action;
    public int mode;
    /**
     * Wait before the next step; actions 0x40000000 to 0x42000000 take it straight from their
     * amount.
     */
    public int delay;
    /**
     * Last path planned by moveTo, walked from pathIndex in steps of dirStep.
     */
    PathFinder route;
    /**
     * 1 to walk route forwards and -1 to walk it backwards, as set by moveTo.
     */
    int dirStep;
    int pathIndex;
    /**
     * Script kind set by create or by action 0xf3000000; kinds 0 and 1 join map.scripts, kind 0
     * picks its next mode by chance in advance, and kinds 7 and 9 have their own animations when
     * no building is set.
     */
    private int kind;
    int pendingBits;    // cargo bits to load
    /**
     * Links in the doubly linked occupant list headed at map.cellOccupants for the registered
     * cell.
     */
    Attachment prev;
    Attachment next;
    private int registeredX;    // registered tile X in cellOccupants
    private int registeredY;    // registered tile Y in cellOccupants


    /**
     * Passing the array already in use does nothing. Otherwise resetAction runs first, so a unit
     * still holding pendingBits is switched to action 0x23000000 carrying those bits; the new
     * script then starts at frame 0 and the target object is forgotten.
     */
    public final void setSequence(int seq[]) {
        if (sequence == seq)
            return;
        resetAction();
        sequence = seq;
        frameIndex = 0;
        object = null;
    }


    /**
     * Runs one script step. Example: type 0xa1000000 with amount 3 adds 3 to amount and then
     * advances, while types that start a walk, wait or jump return early and leave frameIndex
     * unchanged.
     */
    public final void update() {
        int actionType = ResourceManager.typeMask(action);
        int actionGroup = ResourceManager.groupMask(action);
        int actionAmount = ResourceManager.amountOf(action);
        switch (actionType) {
        case 0x80000000:
            // With candidates the map chooses the target, and finding none clears the script and
            // idles in mode 0; with no candidates at all the action is dropped and the unit waits
            // 50.
            if (map.hasCandidates()) {
                focus = map.pickTarget(this);
                if (focus != null) {
                    moveTo(focus);
                    return;
                }

                setMode(0);
                sequence = null;
                return;
            }
            resetAction();
            delay = 50;
            return;
        case 0x90000000: {
            int groupVal = LevelTable.getGroupValue(building.variant, 4);
            int size = map.units.size();
            int randVal = BitUtil.random(size);
            focus = null;
            int mask;
            // A candidate qualifies when its kind bit is set in the group value masked by the
            // building height. The scan starts at a random offset so no unit is always tried
            // first, and the first reachable one wins.
            if ((mask = groupVal & building.height) != 0) {
                int i = size;
                while (--i >= 0) {
                    Building candidate = (Building) map.units.elementAt((i + randVal) % size);
                    if ((mask & 1 << candidate.kind) != 0 && moveTo(candidate)) {
                        focus = candidate;
                        break;
                    }
                }
            }

            // No reachable match ends this unit: it leaves map.scripts and its cell list.
            if (focus == null) {
                map.scripts.removeElement(this);
                unregister();
                return;
            }
            return;
        }
        case 0x91000000:
            // An unreachable home building also ends the unit.
            if (!moveTo(building)) {
                map.scripts.removeElement(this);
                unregister();
                return;
            }
            return;
        case 0xa0000000:
            amount = actionAmount;
            break;
        case 0xa1000000:
            amount += actionAmount;
            break;
        case 0xa2000000:
            // The decrease clamps at 0; for example, amount 2 minus 5 gives 0.
            amount = Math.max(amount - actionAmount, 0);
            break;
        case 0xa3000000:
            amount *= actionAmount;
            break;
        case 0xa4000000:
            amount /= actionAmount;
            break;
        case 0xa5000000:
            // Unconditional jump: frameIndex is set and advance is skipped, so the script goes on
            // at that index.
            frameIndex = actionAmount;
            return;
        case 0xa6000000:
            // Conditional jumps: 0xa6 jumps when amount is nonzero and 0xa7 when it is zero; the
            // other outcome steps on through advance.
            if (amount != 0) {
                frameIndex = actionAmount;
                return;
            }
            advance();
            return;
        case 0xa7000000:
            if (amount == 0) {
                frameIndex = actionAmount;
                return;
            }
            advance();
            return;
        case 0xf0000000:
            setMode(0);
            delay = BitUtil.randomBetween(2, 15);
            break;
        case 0xf1000000:
            // advance already picks a mode; setMode(1) then overrides it and calls reset, which
            // clears cargo and animation before a wait of 100 to 140.
            advance();
            setMode(1);
            delay = BitUtil.randomBetween(100, 140);
            return;
        case 0xf2000000:
            // Marks cargo to carry, packed as group bits ORed with the amount.
            pendingBits = actionGroup | actionAmount;
            break;
        case 0xf3000000:
            // Changes the kind that advance and updateAnimation switch on.
            kind = actionAmount;
            break;
        case 0x2000000:
            moveTo(building);
            return;
        case 0x3000000:
            moveTo(focus);
            return;
        case 0x4000000: {
            object = null;
            MapObject found = null;
            MapObject fallback = null;
            int length = focus.tiles.length;
            // Scans every tile of focus from a random start. Among tiles whose type has high
            // nibble 0x20, the last one visited with value 10 becomes found and the last with flag
            // 0x80 clear becomes fallback, so the random start decides ties.
            int start = BitUtil.random(length);
            int i = length;
            while (--i >= 0) {
                MapObject tile = focus.tiles[(i + start) % length];
                if ((tile.type & 0xf0) == 32) {
                    if (tile.value == 10) {
                        found = tile;
                    }
                    if ((tile.flags & 0x80) == 0) {
                        fallback = tile;
                    }
                }
            }

            // A value-10 tile sets amount to 1 and a fallback sets it to 0, which a later 0xa6 or
            // 0xa7 jump can branch on; a fallback of type 38, or no tile at all, makes focus
            // expand its tiles instead.
            if (found != null) {
                object = found;
                amount = 1;
            } else if (fallback != null && fallback.type != 38) {
                object = fallback;
                amount = 0;
            } else {
                focus.expandTiles(false);
            }

            if (object != null) {
                moveTo(object);
                return;
            }
            // Nothing to walk to: drop the action and retry after 50.
            resetAction();
            delay = 50;
            return;
        }
        case 0x6000000:
            // Without a capital, wait a random 2 to 15 and try again.
            if (map.capital == null) {
                delay = BitUtil.randomBetween(2, 15);
                return;
            }
            moveTo(map.capital);
            return;
        case 0x7000000: {
            // One random step to a neighbouring cell; a hidden tile or a structure on that cell
            // means no move this update.
            int dir = BitUtil.random(4);
            int targetX = cellX + GameWorld.getDeltaX(dir);
            int targetY = cellY + GameWorld.getDeltaY(dir);
            if (!map.tiles[targetX][targetY].isHidden() && map.structures[targetX][targetY] == null) {
                moveTo(targetX, targetY);
                return;
            }
            return;
        }
        case 0x10000000: {
            int taken;
            // Takes up to the amount from the group's stock, and any positive take is carried to
            // focus. If nothing is taken the unit enters mode 10 and logs an entry with flag 1: on
            // focus when groupMask of the group is nonzero, otherwise on the capital for item 0.
            if ((taken = ResourceManager.tryConsume(actionGroup, actionAmount)) > 0) {
                pendingBits = actionGroup | taken;
                moveTo(focus);
                return;
            }

            setMode(10);
            if (ResourceManager.groupMask(actionGroup) != 0) {
                focus.recordEntry(ResourceManager.itemFlag(actionGroup), 1);
                return;
            }
            map.capital.recordEntry(ResourceManager.itemFlag(0), 1);
            return;
        }
        case 0x11000000:
            // Like 0x10000000 but through consume. A take below the low four bits of the request
            // logs flag 0 while still carrying what was taken; for example, a request of 5 that
            // gets 3 carries 3 and logs flag 0.
            amount = ResourceManager.consume(actionGroup, actionAmount);
            if (amount > 0) {
                pendingBits = actionGroup | amount;
                moveTo(focus);
                if (amount < (actionAmount & 0xf)) {
                    focus.recordEntry(ResourceManager.itemFlag(actionGroup), 0);
                    return;
                }
                return;
            }
            focus.recordEntry(ResourceManager.itemFlag(actionGroup), 1);
            setMode(10);
            return;
        case 0x12000000:
            // Takes from object; if nothing is taken, wait a random 2 to 15 and retry.
            amount = ResourceManager.takeFrom(actionAmount, object);
            if (amount > 0) {
                pendingBits = actionGroup | amount;
                moveTo(focus);
                return;
            }
            delay = BitUtil.randomBetween(2, 15);
            return;
        case 0x13000000:
            // Resumes a held load: amount becomes the carried count and the unit walks to focus;
            // with nothing held it enters mode 10.
            if (pendingBits > 0) {
                amount = ResourceManager.amountOf(pendingBits);
                moveTo(focus);
                return;
            }
            setMode(10);
            return;
        case 0x20000000:
            pendingBits = actionGroup | actionAmount;
            // A full slot at focus is logged with flag 1, but the walk to focus starts anyway.
            if (focus.getSlotValue(actionGroup) >= focus.getStoreCapacity()) {
                focus.recordEntry(ResourceManager.itemFlag(actionGroup), 1);
            }
            moveTo(focus);
            return;
        case 0x21000000: {
            // Here amount is read as a packed group and count, and an action amount of 0 means all
            // of it. Example: amount holding count 7 with action amount 3 gives pendingBits of
            // that group ORed with 3, and with action amount 0 the group ORed with 7.
            int slotGroup = ResourceManager.groupMask(amount);
            if (actionAmount == 0) {
                actionAmount = ResourceManager.amountOf(amount);
            }
            pendingBits = slotGroup | Math.min(ResourceManager.amountOf(amount), actionAmount);
            if (focus.getSlotValue(slotGroup) >= focus.getStoreCapacity()) {
                focus.recordEntry(ResourceManager.itemFlag(slotGroup), 1);
            }
            moveTo(focus);
            return;
        }
        case 0x22000000:
            amount = ResourceManager.takeFrom(actionAmount, object);
            // An action amount of 0 takes the whole returned count, so pendingBits carries the
            // smaller of the taken and requested counts.
            if (actionAmount == 0) {
                actionAmount = amount;
            }
            pendingBits = actionGroup | Math.min(amount, actionAmount);
            moveTo(focus);
            return;
        case 0x40000000:
            // Timed work modes: 0x40000000 and 0x41000000 enter modes 3 and 4 and 0x42000000
            // enters mode 5, each for actionAmount.
            delay = actionAmount;
            setMode(3);
            return;
        case 0x41000000:
            delay = actionAmount;
            setMode(4);
            return;
        case 0x42000000:
            setMode(5);
            delay = actionAmount;
            return;
        case 0x51000000: {
            // Upgrade step on the building's facing slot, capped by stat 15.
            int level = building.amountOf(building.facing);
            int maxLevel = building.getStat(15);
            if (level < maxLevel) {
                SoundManager.play(9);
                building.addAmount(1, building.facing);
            }
            // level is read before the increment, so the alert check runs only on a later step
            // that finds the slot already at the cap. For example, level 2 of 3 becomes 3 with no
            // alert, and the next call makes the check.
            if (level == maxLevel) {
                Vector owned = building.board.unitsOfType(0);
                int size = owned.size();
                BoardPiece structure;
                // alert only while some owned structure can still be upgraded
                do {
                    // Scans owned type-0 pieces from the last one; if every one has amountOf(0) at
                    // or above its capacity, the loop runs out and the step advances without a
                    // message.
                    if (--size < 0) {
                        advance();
                        return;
                    }
                } while ((structure = (BoardPiece) owned.elementAt(size)).amountOf(0) >= structure.getCapacity());
                MessageQueue.enqueue((byte) 2, building, true);
            }
            advance();
            return;
        }
        case 0x70000000: {
            // Picks, among pending kind-1 buildings in the requested state, the reachable one with
            // the largest tiles[0].value, using a pass-through path search from the current cell.
            focus = null;
            int i = map.pendingList.size();
            while (--i >= 0) {
                Building candidate = (Building) map.pendingList.elementAt(i);
                if (candidate.kind == 1) {
                    PathFinder path;
                    if (candidate.state == actionAmount
                            && (path = PathFinder.findPath(map, cellX, cellY, candidate.x, candidate.y, 1)) != null
                            && path.isReachable()
                            && (focus == null || candidate.tiles[0].value > focus.tiles[0].value)) {
                        focus = candidate;
                    }
                }
            }

            if (focus != null) {
                // Writing Integer.MIN_VALUE claims the site, ranking it below any unclaimed site
                // in later scans, and its message 12 is withdrawn.
                focus.tiles[0].value = Integer.MIN_VALUE;
                moveTo(focus);
                MessageQueue.remove((byte) 12, focus);
                return;
            }
            // No site: idle 50 if already at the home building, otherwise switch to action
            // 0x2000000 and head home.
            if (cellX == building.x && cellY == building.y) {
                delay = 50;
                return;
            }
            action = 0x2000000;
            moveTo(building);
            return;
        }
        case 0x71000000:
            // No focus: idle in mode 0 for 15, then advance.
            if (focus == null) {
                setMode(0);
                delay = 15;
                break;
            }
            // If focus still stands as the site at its own cell, claim it, withdraw message 12 and
            // work in mode 3 for 2 to 15 times ten; if it is gone, just advance.
            if (focus == map.getSiteAt(focus.x, focus.y)) {
                focus.tiles[0].value = Integer.MIN_VALUE;
                delay = BitUtil.randomBetween(2, 15) * 10;
                MessageQueue.remove((byte) 12, focus);
                setMode(3);
                return;
            }
            advance();
            return;
        default:
            break;
        }
        // Cases that break, and any unknown type, end here.
        advance();
    }


    /**
     * Steps frameIndex and wraps it to 0 at the end of sequence; without a sequence the action is
     * cleared. Kind 0 then idles in mode 0 with no delay when ResourceManager.limit is above
     * BitUtil.random(50), and otherwise enters mode 9, so a larger limit means mode 0 more often;
     * every other kind goes to mode 0.
     */
    final void advance() {
        if (sequence == null) {
            frameIndex = 0;
            action = 0;
        } else {
            if (++frameIndex >= sequence.length)
                frameIndex = 0;
        }
        switch (kind) {
        case 0:
            if (ResourceManager.limit > BitUtil.random(50)) {
                setMode(0);
                delay = 0;
                return;
            }
            setMode(9);
            return;
        default:
            setMode(0);
            return;
        }
    }


    /**
     * Leaves an existing 0x23000000 action alone. A unit with cargo gets action 0x23000000 ORed
     * with pendingBits, and only a unit without cargo drops to action 0 and mode 0.
     */
    final void resetAction() {
        if (ResourceManager.typeMask(action) == 0x23000000)
            return;
        if (pendingBits != 0) {
            action = 0x23000000 | pendingBits;
            return;
        }

        action = 0;
        setMode(0);
    }


    /**
     * Plans a path to the cell and places the unit on the route's first cell. Pass-through search
     * (flag 1) is used only when the target is a site and the unit starts in a site or on a
     * structure whose isTarget is true; that choice is kept in resolved. A start inside a site
     * snaps to the site's origin.
     */
    public final boolean moveTo(int dstX, int dstY) {
        Building targetStructure = map.getSiteAt(dstX, dstY);
        BoardPiece startStructure = map.getSiteAt(cellX, cellY);
        boolean canPathThrough = (targetStructure != null)
                && (startStructure != null
                || map.structures[cellX][cellY] != null && map.structures[cellX][cellY].isTarget());
        resolved = canPathThrough;
        if (startStructure != null) {
            cellX = startStructure.x;
            cellY = startStructure.y;
        }

        route = PathFinder.findPath(map, cellX, cellY, dstX, dstY, canPathThrough ? 1 : 0);
        if (route != null && route.isReachable()) {
            // walk the route forwards if it starts at the current cell, else backwards
            if (route.target == (cellX << 16 | cellY)) {
                pathIndex = 0;
                dirStep = 1;
            } else {
                pathIndex = route.xs.size - 1;
                dirStep = -1;
            }

            // Starting in a site skips the first path cell, the site origin itself, by one step in
            // the walking direction.
            if (startStructure != null) {
                pathIndex += dirStep;
            }

            cellX = route.xs.get(pathIndex);
            cellY = route.ys.get(pathIndex);
        }

        // Sub-cell offsets restart and the drawn cell matches the logical one. Mode 2 is entered
        // whether or not a route was found, so callers go by the result.
        stepX = 0;
        stepY = 0;
        displayX = cellX;
        displayY = cellY;
        setMode(2);
        if (route != null && route.isReachable())
            return true;

        return false;
    }


    public final boolean moveTo(Widget widget) {
        return moveTo(widget.getTileX(), widget.getTileY());
    }


    /**
     * Removes the unit from its cell list, drops cargo and clears the animation; mode 1 and
     * updateAnimation both call it.
     */
    final void reset() {
        unregister();
        animId = -1;
        dirOffset = 0;
        pendingBits = 0;
        cooldown.setSequence(null);
    }


    /**
     * Chooses animId and a Cooldown sequence from the owning building's kind and the mode, or from
     * kind when no building is set. Kinds 0 and 2 show a loaded or empty walker and reset outside
     * mode 2, which also clears pendingBits; kind 1 stays in its cell list only while walking;
     * building kinds not listed here reset.
     */
    private void updateAnimation() {
        if (building != null) {
            switch (building.kind) {
            case 0:
            case 2:
                animId = (pendingBits != 0) ? 146 : 145;
                switch (mode) {
                case 2:
                    cooldown.setSequence(Cooldown.walkSeq);
                    return;

                default:
                    reset();
                    return;
                }

            case 1:
                animId = 140 + building.variant;
                switch (mode) {
                case 2:
                    cooldown.setSequence(Cooldown.walkSeq);
                    register();
                    return;

                default:
                    unregister();
                    return;
                }

            case 5:
                switch (mode) {
                case 2:
                    animId = (pendingBits != 0) ? 149 : 147;
                    cooldown.setSequence(Cooldown.walkSeq);
                    return;

                case 3:
                case 4:
                    animId = 148;
                    cooldown.setSequence(Cooldown.sideSeq);
                    register();
                    return;

                default:
                    animId = 147;
                    cooldown.setSequence(Cooldown.fadeSeq);
                    return;
                }

            // Kinds 8 to 12 walk in mode 2, swing in mode 3 while listed in the cell, spin in mode
            // 4 and stop on frame 0 in mode 0; other modes keep the current animation.
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                switch (mode) {
                case 2:
                    animId = 150;
                    cooldown.setSequence(Cooldown.walkSeq);
                    return;

                case 3:
                    animId = 151;
                    cooldown.setSequence(Cooldown.swingSeq);
                    register();
                    return;

                case 4:
                    animId = 151;
                    cooldown.setSequence(Cooldown.spinSeq);
                    return;

                case 0:
                    cooldown.stop();
                    cooldown.frame = 0;
                    animId = 150;
                    dirOffset = 0;
                    return;
                }

                return;

            case 17:
                switch (mode) {
                case 2:
                    animId = 152;
                    cooldown.setSequence(Cooldown.quickSeq);
                    return;

                case 3:
                    animId = 153;
                    cooldown.setSequence(Cooldown.quickSeq);
                    register();
                    return;
                }

                return;

            case 19:
                switch (mode) {
                case 2:
                    animId = 154;
                    cooldown.setSequence(Cooldown.quickSeq);
                    return;
                }

                return;

            case 18:
                switch (mode) {
                case 2:
                    animId = 155;
                    cooldown.setSequence(Cooldown.walkSeq);
                    return;
                }

                return;
            }

            reset();
            return;
        }

        // No building: kinds 9 and 7 always register in their cell, walking in mode 2 and looping
        // the default frames otherwise; other kinds change nothing.
        switch (kind) {
        case 9:
            register();
            switch (mode) {
            case 2:
                animId = 159;
                cooldown.setSequence(Cooldown.walkSeq);
                return;

            default:
                animId = 160;
                cooldown.setSequence(Cooldown.defaultSeq);
                return;
            }

        case 7:
            register();
            switch (mode) {
            case 2:
                animId = 157;
                cooldown.setSequence(Cooldown.walkSeq);
                return;

            default:
                animId = 158;
                cooldown.setSequence(Cooldown.defaultSeq);
                return;
            }

        }
    }


    /**
     * Maps GameWorld.getDirection's 0 to 3 to frame offsets in steps of 16 (0 to 16, 1 to 32, 2 to
     * 48, 3 to 0); any other result keeps the old offset.
     */
    final void updateDirection() {
        int idx = GameWorld.getDirection(scrollX, scrollY, stepX, stepY);
        switch (idx) {
        case 0:
            dirOffset = 16;
            break;

        case 1:
            dirOffset = 32;
            break;

        case 2:
            dirOffset = 48;
            break;

        case 3:
            dirOffset = 0;
            break;
        }

    }


    /**
     * Mode 1 resets the unit. Mode 4 registers the unit and sets offset 0, then falls through to
     * the mode 3 rule: for the player's damaged building, stat 17 is queued as a timed event at
     * the current frame time unless it is -1. Modes 2 and 7 register the unit and set its
     * direction. updateAnimation runs after the switch for every mode, and modes 3 and 4 need
     * building to be set.
     */
    public final void setMode(int mode) {
        this.mode = mode;
        switch (mode) {
        case 1:
            reset();
            break;

        case 4:
            register();
            dirOffset = 0;

        case 3:
            if (GameWorld.getPlayer() == building.board && building.damaged) {
                int eventId = building.getStat(17);

                if (eventId != 0xffffffff) {
                    EventTimer.insertSorted(GameApp.frameTime, eventId);
                }
            }
            break;

        case 2:
        case 7:
            register();
            updateDirection();
            updateAnimation();
            break;
        }

        updateAnimation();
    }


    /**
     * Unlinks first so the unit sits in at most one list, then pushes it at the head of its
     * current cell's list and remembers that cell, so a later unregister still finds it after
     * cellX and cellY change.
     */
    public final void register() {
        unregister();
        registeredX = cellX;
        registeredY = cellY;
        next = map.cellOccupants[registeredX][registeredY];
        prev = null;
        if (next != null) {
            next.prev = this;
        }

        map.cellOccupants[registeredX][registeredY] = this;
    }


    /**
     * registeredX of Integer.MIN_VALUE means not registered. Otherwise the unit is unlinked from
     * the remembered cell's list, and the head moves on when it was first.
     */
    public final void unregister() {
        if (registeredX == Integer.MIN_VALUE)
            return;

        if (map.cellOccupants[registeredX][registeredY] != null) {
            if (prev != null) {
                prev.next = next;
            } else {
                map.cellOccupants[registeredX][registeredY] = next;
            }

            if (next != null) {
                next.prev = prev;
            }

        }

        prev = null;
        next = null;
        registeredX = Integer.MIN_VALUE;
    }


    /**
     * Kinds 0 and 1 join map.scripts and are attached to the capital; other kinds are returned
     * with no building.
     */
    public static Attachment create(GameMap map, int kindCode) {
        Attachment attachment = new Attachment();
        attachment.kind = kindCode;
        attachment.map = map;
        switch (kindCode) {
        case 0:
        case 1:
            map.scripts.addElement(attachment);
            attachment.setBuilding(null);
            break;
        default:
            break;
        }
        return attachment;
    }


    /**
     * A unit in mode 1 first returns to mode 0; null attaches it to map.capital.
     */
    public final void setBuilding(Building building) {
        if (mode == 1) {
            setMode(0);
        }

        if (building != null) {
            this.building = building;
            return;
        }

        this.building = map.capital;
    }


    /**
     * Clearing a focus that was set stops the current script through setSequence(null); in mode 3
     * the unit is first placed on the old focus's origin with scroll offsets zeroed.
     */
    public final void setFocus(Building building) {
        if (focus != null && building == null) {
            switch (mode) {
            case 3:
                cellX = focus.x;
                cellY = focus.y;
                scrollX = 0;
                scrollY = 0;
                break;
            default:
                break;
            }

            setSequence((int[]) null);
        }
        focus = building;
    }


    /**
     * Both registered coordinates start at the sentinel, so the first unregister does nothing.
     */
    private Attachment() {
        registeredX = Integer.MIN_VALUE;
        registeredY = Integer.MIN_VALUE;
    }
}
