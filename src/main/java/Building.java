/*
 * Models a building placed on a GameMap, whose stats, sprites, costs and links all come from
 * LevelTable through its kind and variant. placeOnMap lays filler objects over the footprint,
 * registers the building in board.units and calls place; place updates the board counters,
 * capital, homeBase and housing totals, and remove undoes each of these. upgrade runs remove,
 * increments the variant, then runs place, so the bookkeeping moves from the old variant to the
 * new one. Slots pack a type in bits 16–23 and a count in the low 16 bits; when spec flag bit 2 is
 * set, the storage methods defer to ResourceManager instead. isPowered recomputes active with
 * PathFinder and then creates or clears the attachment scripts.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Instances come from create or read; both build the single main tile that stays at index 0 of
 * tiles.
 */
public final class Building extends BoardPiece {

    /** Building variant index. */
    public int variant;
    /** Variant the building was created with. */
    public int origin;
    /** Building kind, used as the first LevelTable index. */
    public int kind;
    /** Incident state: 1, 2 or 3 for an incident, 10 for the upgrade effect, 0 otherwise. */
    public byte state;
    /** Whether this building is enabled. */
    public boolean enabled;
    /** Resource slot data encoded as (type&lt;&lt;16)|count. */
    public int[] slots;
    /** Tiles occupied by this building (footprint). */
    public MapObject[] tiles;
    /**
     * Holds one script per upkeep unit from LevelTable; null while none exist, and every entry is
     * filled whenever the array is non-null.
     */
    private Attachment[] attachments;
    public int height;
    /** Whether this building is linked and operational. */
    public boolean active;
    public boolean damaged;
    /**
     * dirty and pending are set together by setMode and markDirty and cleared together only by
     * setMode's default branch; remove clears dirty alone.
     */
    public boolean dirty;
    public boolean pending;

    /** Form keys for stats display. */
    public IntVector keys;
    /** Form values for stats display. */
    public IntVector counts;
    /** Form entry owners for stats display. */
    public IntVector owners;

    /**
     * Sets the state and the main tile's effect for this building.
     */
    public final void setMode(int mode) {
        // The mode is stored truncated to a byte, but the switches below use both the stored byte
        // and the raw int, so callers pass values in byte range.
        this.state = (byte) mode;
        switch (this.state) {
            case 10:
                // Upgrade effect
                this.tiles[0].effect = new Cooldown();
                this.tiles[0].effect.setSequence(Cooldown.upgradeStyle);
                this.pending = true;
                this.dirty = true;
                return;
            case 1:
            case 2:
            case 3:
                // The contains check keeps pendingList free of duplicates when an incident state
                // is set again on the same building.
                if (!this.board.pendingList.contains(this)) {
                    this.board.pendingList.addElement(this);
                }
                // The sequence starts as primaryStyle and is then chosen by mode: 1 keeps
                // primaryStyle, while 2 and 3 both use secondaryStyle.
                this.tiles[0].effect = new Cooldown();
                this.tiles[0].effect.setSequence(Cooldown.primaryStyle);
                this.pending = true;
                this.dirty = true;
                switch (mode) {
                    case 1:
                        this.tiles[0].effect.setSequence(Cooldown.primaryStyle);
                        break;
                    case 2:
                        this.tiles[0].effect.setSequence(Cooldown.secondaryStyle);
                        break;
                    case 3:
                        this.tiles[0].effect.setSequence(Cooldown.secondaryStyle);
                        break;
                }
                // Look for a linked unit whose entry data matches this state
                boolean raidable = false;
                // A unit counts as a responder when the first entry-data int equals 0x70000000
                // ORed with the mode, e.g. 0x70000002 for mode 2, and a reachable path runs from
                // it to this building. Every element of board.units is cast to Building here.
                for (int i = this.board.units.size() - 1; i >= 0; i--) {
                    Building b = (Building) this.board.units.elementAt(i);
                    int[] data = LevelTable.getEntryData(b.kind, b.variant);
                    if (data != null && data[0] == (0x70000000 | mode)) {
                        PathFinder path = findLinkTo(b);
                        if (path != null && path.isReachable()) {
                            raidable = true;
                            break;
                        }
                    }
                }
                // With no responder, message 12 is queued for this building; place withdraws it
                // later when a kind 17, 18 or 19 building linked to it is placed for states 1, 2
                // or 3.
                if (!raidable) {
                    MessageQueue.enqueue((byte) 12, this, true);
                }
                // Events 19, 20 and 21 are scheduled at the current frame time, only for the
                // player's own board.
                if (GameWorld.getPlayer() == this.board) {
                    switch (mode) {
                        case 1:
                            EventTimer.insertSorted(GameApp.frameTime, 19);
                            return;
                        case 2:
                            EventTimer.insertSorted(GameApp.frameTime, 20);
                            break;
                        case 3:
                            EventTimer.insertSorted(GameApp.frameTime, 21);
                            return;
                    }
                    return;
                }
                break;
            default:
                // Any other state, including 0, clears the effect and the flags, leaves
                // pendingList, and then markDirty sets dirty and pending again for kinds 0, 2–5
                // and 8–12.
                this.tiles[0].effect = null;
                this.pending = false;
                this.dirty = false;
                this.board.pendingList.removeElement(this);
                markDirty();
                break;
        }
    }

    /**
     * Rebuild the attachment scripts of this building.
     */
    private void rebuildAttachments() {
        // The upkeep value from LevelTable is the number of scripts this building keeps.
        int numAttachments = LevelTable.getUpkeep(this.kind, this.variant);
        // Scripts exist only for an active building with facing 0; in any other case the array is
        // left as it is.
        if (this.active && this.facing == 0) {
            if (this.attachments == null) {
                this.attachments = new Attachment[numAttachments];
            } else if (numAttachments > this.attachments.length) {
                Attachment[] old = this.attachments;
                this.attachments = new Attachment[numAttachments];
                System.arraycopy(old, 0, this.attachments, 0, old.length);
            } else if (numAttachments < this.attachments.length) {
                Attachment[] old = this.attachments;
                this.attachments = new Attachment[numAttachments];
                System.arraycopy(old, 0, this.attachments, 0, this.attachments.length);
            }
            // Only null entries get a new script, so scripts that survive a resize keep their
            // state.
            for (int i = this.attachments.length - 1; i >= 0; i--) {
                if (this.attachments[i] == null) {
                    Attachment script = this.attachments[i] = Attachment.create(this.board, 0);
                    script.setBuilding(this);
                    script.setFocus(this);
                    // A new script starts at the building's cell with zero scroll, focused on and
                    // bound to this building, and runs the entry data of the current kind and
                    // variant.
                    script.cellX = this.x;
                    script.cellY = this.y;
                    script.scrollX = 0;
                    script.scrollY = 0;
                    script.setSequence(LevelTable.getEntryData(this.kind, this.variant));
                }
            }
        }
    }

    /**
     * Each script is unbound, reset and taken off board.scripts before the array is dropped, so a
     * later rebuild starts from an empty set.
     */
    private void clearAttachments() {
        if (this.attachments != null) {
            for (int i = this.attachments.length - 1; i >= 0; i--) {
                Attachment script = this.attachments[i];
                script.setFocus(null);
                script.setBuilding(null);
                script.reset();
                this.board.scripts.removeElement(script);
            }
            this.attachments = null;
        }
    }

    /**
     * Check if construction is complete (spec flag bit 2 is clear).
     */
    public final boolean isComplete() {
        // Spec field 1 is the flag word that hasFlag also tests; with bit 2 set, slot storage is
        // delegated to ResourceManager.
        return (LevelTable.getSpecValue(this.kind, this.variant, 1) & 2) == 0;
    }

    /**
     * Get the number of inventory slots.
     */
    public final int getSlotCount() {
        if (isComplete()) {
            return this.slots != null ? this.slots.length : 0;
        }
        // A delegating building always reports 9 slots, one for each type index that getSlot
        // synthesizes.
        return 9;
    }

    /**
     * Get the encoded slot value for the given slot index.
     * Format: (type &lt;&lt; 16) | count.
     */
    public final int getSlot(int index) {
        if (isComplete()) {
            return this.slots[index];
        } else {
            // A delegating building has no slots array, so the slot index becomes the type in bits
            // 16 and up, ORed with ResourceManager's bits, e.g. index 3 gives 0x30000 plus those
            // bits. With own slots, the index must be below slots.length.
            int encoded = index << 16;
            return encoded | ResourceManager.stateBits(encoded);
        }
    }

    /** Sets the amount of the given type, as TaskManager refills a barracks. */
    public final void setCargo(int value, int type) {
        // Adds the difference from the current amount, e.g. holding 5 with a target of 8 adds 3,
        // and a target of 2 adds -3.
        addAmount(value - amountOf(type), type);
    }

    public final int getStoreCapacity() {
        if (isComplete()) {
            // Spec field 8 caps the count of each slot, not the total of all slots.
            return LevelTable.getSpecValue(this.kind, this.variant, 8);
        } else {
            return ResourceManager.capacity;
        }
    }

    public final int getSlotValue(int i) {
        if (isComplete()) {
            if (this.slots != null) {
                // Only bits 16–23 of the argument are compared, so 0x20005 looks up type 2 and
                // ignores the low bits; a missing type or a null slots array yields 0.
                int mask = i & 0xFF0000;
                for (int j = this.slots.length - 1; j >= 0; j--) {
                    if ((this.slots[j] & 0xFF0000) == mask) {
                        return this.slots[j] & 0xFFFF;
                    }
                }
            }
            return 0;
        } else {
            return ResourceManager.countOf(i);
        }
    }

    public final int getTotal() {
        int total = 0;
        // Sums the low 16 bits of each slot that getSlotCount reports, delegated or not.
        for (int i = getSlotCount() - 1; i >= 0; i--) {
            total += getSlot(i) & 0xFFFF;
        }
        return total;
    }

    public final int storeAmount(int i, int j) {
        if (isComplete()) {
            // Only the type byte of i is used as the key, and j is the amount requested.
            int mask = (i & 0xFF0000);
            int slotIdx;
            if (isComplete()) {
                if (this.slots != null) {
                    int k = this.slots.length;
                    // Searches from the end for a slot of this type; when k ends below zero, a
                    // slot holding the type with a zero count is appended.
                    while (--k >= 0 && (this.slots[k] & 0xFF0000) != mask) {
                    }
                    if (k < 0) {
                        int[] newSlots = new int[this.slots.length + 1];
                        System.arraycopy(this.slots, 0, newSlots, 0, this.slots.length);
                        this.slots = newSlots;
                        this.slots[this.slots.length - 1] = mask;
                        k = this.slots.length - 1;
                    }
                    slotIdx = k;
                } else {
                    this.slots = new int[1];
                    this.slots[0] = mask;
                    slotIdx = 0;
                }
            } else {
                slotIdx = ResourceManager.groupMask(i) >> 16;
            }

            // Room left in the slot, e.g. capacity 50 with 45 stored leaves 5.
            int freeToFill = getStoreCapacity() - (this.slots[slotIdx] & 0xFFFF);
            // Message 3 is queued when the request meets or exceeds the room, i.e. the slot ends
            // up full.
            if (freeToFill <= j) {
                MessageQueue.enqueue((byte) 3, this, true);
            }
            // The added amount is clamped to between 0 and the room, so in the example above a
            // request of 10 adds 5 and returns 5. If the count is already over capacity, 0 is
            // added.
            int amountToAdd = Math.max(0, Math.min(freeToFill, j));
            this.slots[slotIdx] += amountToAdd;
            // A slot left non-empty puts the building on the board's candidate list.
            if (getSlotValue(i) != 0) {
                this.board.addCandidate(this);
            }
            return amountToAdd;
        } else {
            // A delegating building returns whatever ResourceManager.refill reports as stored.
            return ResourceManager.refill(i, j);
        }
    }

    /**
     * Remove this building's bookkeeping from the board.
     * Handles cleanup: attachments, incidents, messages and game state.
     */
    public final void remove(boolean checkTeams) {
        this.dirty = false;
        // If a message about this building is on screen, the view switches to screen 1 before the
        // building disappears.
        if (MessageQueue.isShowing(this)) {
            GameApp.setScreen(1);
        }
        // Counters change only for facing 0, mirroring place, so a remove and place pair with the
        // same variant and facing leaves them unchanged.
        if (this.facing == 0) {
            this.board.counters[this.kind][this.variant]--;
            this.board.stats[this.kind][this.variant]--;
        }
        clearAttachments();
        this.board.removeCandidate(this);
        // Resolve messages that reference this building
        for (int i = MessageQueue.messages.size() - 1; i >= 0; i--) {
            Requirement req = (Requirement) MessageQueue.messages.elementAt(i);
            req.removeItem(this);
            if (req.isSatisfied()) {
                MessageQueue.remove(req.type, null);
            }
        }
        // One-shot kinds call ResourceManager.enable on both removal and placement.
        if (LevelTable.isOneShot(this.kind, this.variant)) {
            ResourceManager.enable();
        }
        switch (this.kind) {
            case 1:
                if (this.facing == 0) {
                    // The per-variant housing array holds a current value, total capacity and
                    // building count; e.g. {12, 20, 2} minus a house of spec 10 becomes {10, 10,
                    // 1}, the current value being clamped to the new capacity.
                    int[] housing = this.board.resourceCounts[this.variant];
                    housing[1] -= LevelTable.getSpecValue(this.kind, this.variant, 8);
                    housing[2]--;
                    if (housing[0] > housing[1]) {
                        housing[0] = housing[1];
                    }
                    this.board.pendingList.removeElement(this);
                }
                break;
            case 3:
                if (this.facing == 0) {
                    this.board.homeBase = null;
                }
                break;
            case 0:
                if (this.facing == 0) {
                    this.board.capital = null;
                }
                break;
        }
        // Refreshes the board and then the global totals after all bookkeeping above has changed.
        this.board.markDirty(false, checkTeams);
        GameWorld.recalculateTotals();
    }

    /**
     * Place this building on the board.
     * Handles game state setup and counter updates.
     */
    public final void place(boolean checkTeams) {
        // initSize comes first so the main tile shows the sprite of the current variant, which
        // matters after upgrade has incremented it.
        initSize();
        markDirty();
        rebuildAttachments();
        if (this.facing == 0) {
            this.board.counters[this.kind][this.variant]++;
            this.board.stats[this.kind][this.variant]++;
            if (LevelTable.isOneShot(this.kind, this.variant)) {
                ResourceManager.enable();
            }
        }
        switch (this.kind) {
            case 3:
                if (this.facing == 0) {
                    this.board.homeBase = this;
                }
                break;
            case 0:
                if (this.facing == 0 && this.board.capital != this) {
                    this.board.capital = this;
                }
                // A board whose team is 1 takes its team from the facing of the kind 0 building
                // being placed.
                if (this.board.team == 1) {
                    this.board.team = this.facing;
                }
                break;
            case 1: {
                if (this.facing == 0) {
                    int[] housing = this.board.resourceCounts[this.variant];
                    housing[1] += LevelTable.getSpecValue(this.kind, this.variant, 8);
                    housing[2]++;
                    // A board with any housing capacity has a current value of at least 1.
                    if (housing[0] == 0) {
                        housing[0] = 1;
                    }
                    // A house placed with a nonzero state goes back onto pendingList, which remove
                    // took it off.
                    if (this.state != 0 && !this.board.pendingList.contains(this)) {
                        this.board.pendingList.addElement(this);
                    }
                }
                break;
            }
            // Kinds 17, 18 and 19 answer states 1, 2 and 3: each pending building in the matching
            // state that links to this one has its message 12 withdrawn.
            case 17: case 18: case 19: {
                if (this.facing == 0) {
                    int state = -1;
                    switch (this.kind) {
                        case 17: state = 1; break;
                        case 18: state = 2; break;
                        case 19: state = 3; break;
                    }
                    for (int j = this.board.pendingList.size() - 1; j >= 0; j--) {
                        Building b = (Building) this.board.pendingList.elementAt(j);
                        if (b.state == state && b.isLinkedTo(this)) {
                            MessageQueue.remove((byte) 12, b);
                        }
                    }
                }
                break;
            }
        }
        // Refresh attachment data
        if (this.attachments != null) {
            for (int i = 0; i < this.attachments.length; i++) {
                if (this.attachments[i] != null) {
                    this.attachments[i].setSequence(LevelTable.getEntryData(this.kind, this.variant));
                }
            }
            switch (this.kind) {
                case 8: {
                    // Sort the extra tiles by type, then hand them to the attachments
                    boolean sorted;
                    // Bubble sort by type over tiles 1 and up, leaving the main tile at index 0,
                    // repeated until a pass makes no swap.
                    do {
                        sorted = false;
                        for (int i = 1; i < this.tiles.length - 1; i++) {
                            if (this.tiles[i].type > this.tiles[i + 1].type) {
                                MapObject tmp = this.tiles[i];
                                this.tiles[i] = this.tiles[i + 1];
                                this.tiles[i + 1] = tmp;
                                sorted = true;
                            }
                        }
                    } while (sorted);
                    int idx = 1;
                    // Script i receives sorted tile i+1, stopping at the first null script; this
                    // needs more tiles than there are filled scripts.
                    for (int i = 0; i < this.attachments.length && this.attachments[i] != null; i++) {
                        this.attachments[i].object = this.tiles[idx++];
                    }
                    break;
                }
            }
        }
        // The board-level refresh and the totals run only while board.initialized is false.
        if (!this.board.initialized) {
            this.board.markDirty(checkTeams, checkTeams);
            GameWorld.recalculateTotals();
        }
    }

    /**
     * Set the enabled state of this building.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Totals are recalculated before the scripts change; enabling rebuilds them only when the
        // building is active with facing 0.
        GameWorld.recalculateTotals();
        if (enabled) {
            rebuildAttachments();
        } else {
            clearAttachments();
        }
    }

    /**
     * Sets the dirty and pending flags for certain building kinds.
     */
    private void markDirty() {
        // Only listed kinds get dirty and pending set; the flags of other kinds are left
        // unchanged, not cleared.
        switch (this.kind) {
            case 0:
            case 2:
            case 3:
            case 4:
                this.dirty = true;
                this.pending = true;
                break;
        }
        switch (this.kind) {
            case 5:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                this.dirty = true;
                this.pending = true;
                break;
        }
    }

    /**
     * Perform the upgrade to the next variant level.
     * Consumes the costs of the next variant, re-places this building at that
     * variant and sets the upgrade effect.
     * @return always false
     */
    public final boolean upgrade() {
        // The costs of the next variant are paid up front; if they cannot be afforded nothing
        // changes.
        int[] costs = LevelTable.getLevelBonuses(this.kind, this.variant + 1);
        if (ResourceManager.canAfford(costs)) {
            ResourceManager.subtractAll(costs);
            // remove runs under the old variant and place under the new one, so e.g. going from 1
            // to 2 decrements counters[kind][1] and increments counters[kind][2].
            remove(false);
            this.variant++;
            place(false);
            setMode(10);
            if (GameWorld.getPlayer() == this.board) {
                EventTimer.insertSorted(GameApp.frameTime, 23);
            }
        }
        return false;
    }

    /**
     * Updates whether this building is linked to the capital or to another
     * building with flag 2.
     * @return the updated active flag
     */
    public final boolean isPowered() {
        // Flag 4 makes the building active without any path search.
        if (this.hasFlag(4)) {
            this.active = true;
        } else {
            this.active = false;
            PathFinder path = null;
            // The capital is tried first, then any unit with flag 2 other than the capital and
            // this building.
            if (this.board.capital != null && (path = findLinkTo(this.board.capital)) != null) {
                this.active = true;
            }
            if (!this.active) {
                for (int i = this.board.units.size() - 1; i >= 0; i--) {
                    Building road = (Building) this.board.units.elementAt(i);
                    if (road.hasFlag(2) && road != this.board.capital && road != this
                            && (path = findLinkTo(road)) != null) {
                        this.active = true;
                        break;
                    }
                }
            }
            // path is non-null only after a successful link, because findLinkTo returns null on
            // failure and the loop breaks on success; only that route is marked.
            if (path != null) {
                this.board.markRouteEdges(path);
            }
        }
        // An inactive building loses its scripts, while an active and enabled one without scripts
        // gets them rebuilt.
        if (!this.active) {
            clearAttachments();
        } else if (this.enabled && this.attachments == null) {
            rebuildAttachments();
        }
        return this.active;
    }

    /**
     * Check if this building can be reached from another one.
     */
    public final boolean isLinkedTo(Building other) {
        // The search runs from the other building to this one with mode 1, the same as findLinkTo,
        // which returns the path itself instead of a boolean.
        PathFinder path = PathFinder.findPath(this.board, other.x, other.y, this.x, this.y, 1);
        return path != null && path.isReachable();
    }

    private PathFinder findLinkTo(Building from) {
        PathFinder path = PathFinder.findPath(this.board, from.x, from.y, this.x, this.y, 1);
        return (path != null && path.isReachable()) ? path : null;
    }

    public static Building create(GameMap board, int kind, int variant, byte facing) {
        // The new building has no position yet; positionAt or read places it, and origin keeps the
        // starting variant.
        Building b = new Building();
        b.facing = facing;
        b.variant = variant;
        b.origin = variant;
        b.kind = kind;
        b.board = board;
        b.tiles = new MapObject[1];
        MapObject footprint = new MapObject();
        footprint.type = 112;
        footprint.unit = b;
        b.tiles[0] = footprint;
        b.initSize();
        return b;
    }

    // --- GameMap virtual methods ---

    /**
     * Destroy this building and remove it from the board.
     */
    public final void resetFlows() {
        // Destroys the building: it leaves board.units and its bookkeeping is undone through
        // remove(true) before its cells are cleared.
        super.resetFlows();
        ErrorAlert.vibrate(1000);
        this.board.units.removeElement(this);
        this.remove(true);
        int rows = LevelTable.getSpecValue(this.kind, this.variant, 10);
        int cols = LevelTable.getSpecValue(this.kind, this.variant, 11);
        // Clear structure cells still owned by this building
        for (int i = rows - 1; i >= 0; i--) {
            for (int j = cols - 1; j >= 0; j--) {
                MapObject obj = this.board.structures[this.x + i][this.y - j];
                if (obj != null && obj.unit == this) {
                    this.board.structures[this.x + i][this.y - j] = null;
                }
            }
        }
        // Flag bit 18 leaves a footprint made from the main tile's value one cell above the base
        // cell, instead of rubble.
        if (this.hasFlag(1 << 18)) {
            MapObject footprint = MapObject.createFootprint(this.tiles[0].value);
            footprint.positionAt(this.board, this.x, this.y - 1);
            footprint.placeOnMap();
            this.board.units.removeElement(this);
        } else {
            for (int i = this.tiles.length - 1; i >= 0; i--) {
                if (this.tiles[i] != null) {
                    this.tiles[i].remove();
                }
            }
            // Fill emptied footprint cells with new objects
            for (int i = rows - 1; i >= 0; i--) {
                for (int j = cols - 1; j >= 0; j--) {
                    if (this.board.structures[this.x + i][this.y - j] == null && !BitUtil.randomBoolean()) {
                        MapObject rubble = MapObject.createOfType(160, true);
                        rubble.positionAt(this.board, this.x + i, this.y - j);
                        rubble.placeOnMap();
                    }
                }
            }
            if (GameWorld.getPlayer() == this.board) {
                EventTimer.insertSorted(GameApp.frameTime, 24);
            }
        }
    }

    /**
     * Set the main tile's sprite for the current variant level.
     */
    public final void initSize() {
        MapObject lbf = this.tiles[0];
        // Spec field 13 gives the sprite, and the frame restarts at 0; paint calls this on each
        // draw.
        int frame = LevelTable.getSpecValue(this.kind, this.variant, 13);
        lbf.spriteId = frame;
        lbf.frame = 0;
    }

    /**
     * Set the tile footprint from a Vector of MapObjects.
     */
    public final void setTiles(Vector vector) {
        // Replaces the tiles with the vector's contents in the same order, so the main tile must
        // be element 0.
        this.tiles = new MapObject[vector.size()];
        for (int i = vector.size() - 1; i >= 0; i--) {
            this.tiles[i] = (MapObject) vector.elementAt(i);
        }

    }

    /**
     * Set the facing/team for this building.
     */
    public final void setFacing(int i) {
        // A facing change is wrapped in remove and place so that counters, capital and homeBase
        // follow the facing-0 rules before and after; the board team is then set to the new
        // facing.
        if (this.facing != i) {
            this.remove(true);
            super.setFacing(i);
            this.place(true);
            this.board.setTeam(i);
        }
    }

    public final int getCapacity() {
        return getStat(15);
    }

    /**
     * Activate this building on the game board.
     * Places footprint tiles, expands visual tiles, and triggers events.
     */
    public final boolean placeOnMap() {
        int rows = LevelTable.getSpecValue(this.kind, this.variant, 10);
        int cols = LevelTable.getSpecValue(this.kind, this.variant, 11);
        // For flag 18 on a board not yet initialized, the main tile copies the value of the
        // structure under it, which must exist.
        if (this.hasFlag(1 << 18) && !this.board.initialized) {
            this.tiles[0].value = this.board.structures[this.tiles[0].tileX][this.tiles[0].tileY].value;
        }
        this.tiles[0].placeOnMap();
        for (int i = rows - 1; i >= 0; i--) {
            for (int j = cols - 1; j >= 0; j--) {
                // Cell (0, cols-1), the one positionAt gives the main tile, is skipped; each other
                // cell gets a type 128 filler without a sprite pointing back here. With 2 rows and
                // 2 cols, fillers go to (x+1,y), (x+1,y-1) and (x,y).
                if (i != 0 || j != cols - 1) {
                    MapObject footprint = new MapObject();
                    footprint.type = 128;
                    footprint.spriteId = -1;
                    footprint.unit = this;
                    footprint.map = this.board;
                    footprint.tileX = this.x;
                    footprint.tileY = this.y;
                    footprint.positionAt(this.board, this.x + i, this.y - j);
                    footprint.placeOnMap();
                }
            }
        }
        if (!this.board.initialized) {
            expandTiles(true);
        }
        // The contains check keeps the building from being listed twice when placed again.
        if (!this.board.units.contains(this)) {
            this.board.units.addElement(this);
        }
        this.place(true);
        if (!this.board.initialized && GameWorld.getPlayer() == this.board) {
            // Spec field 16 selects the placement event, with 23 as the fallback when it is -1.
            int eventId = getStat(16);
            if (eventId != -1) {
                EventTimer.insertSorted(GameApp.frameTime, eventId);
            } else {
                EventTimer.insertSorted(GameApp.frameTime, 23);
            }
        }
        // On level 0, placing a kind 5 building triggers hint 6; every path returns false.
        switch (GameWorld.levelIndex) {
            case 0:
                switch (this.kind) {
                    case 5:
                        QuestScript.triggerHint(6);
                        break;
                }
                return false;
        }
        return false;
    }

    /**
     * Extend visual tiles around the building footprint.
     */
    protected final void expandTiles(boolean direction) {
        // Spec field 14 selects the piece style and field 9 the ring width; nothing is added when
        // the style is 0 or the radius is not positive.
        int rows = getStat(14);
        int radius = getStat(9);
        int w = getStat(10);
        int h = getStat(11);
        if (rows != 0 && radius > 0) {
            Vector tileVec = new Vector();
            boolean hasSecondary = false;
            for (int i = 0; i < this.tiles.length; i++) {
                hasSecondary |= (this.tiles[i].flags & 128) != 0;
                tileVec.addElement(this.tiles[i]);
            }
            // Scans a ring radius cells wide around the w by h footprint, offset one row up, e.g.
            // radius 1 with 2 by 2 gives 16 cells minus 4 inside, so 12 candidates; with direction
            // false, cells already holding a structure are skipped too.
            for (int col = w + radius - 1; col >= -radius; col--) {
                for (int row = h + radius - 1; row >= -radius; row--) {
                    if ((col >= 0 && col < w && row >= 0 && row < h)
                            || (!direction && this.board.inBounds(this.x + col, this.y + row - 1) && this.board.structures[this.x + col][(this.y + row) - 1] != null)) {
                        continue;
                    }
                    int pieceKind;
                    switch (getStat(14)) {
                        case 38:
                            // Style 38 always yields 10 until a flag-128 tile or a chosen 10
                            // exists; after that each cell gets 10 or -1 depending on
                            // randomBoolean.
                            pieceKind = !BitUtil.randomBoolean() && hasSecondary ? -1 : 10;
                            hasSecondary |= pieceKind != -1;
                            break;
                        case 37:
                            pieceKind = direction ? 30 : -1;
                            break;
                        default:
                            pieceKind = direction ? 10 : -1;
                            break;
                    }
                    MapObject tile = MapObject.createFromUnit(this, pieceKind);
                    // Only tiles that positionAt accepts are placed and kept, appended after the
                    // existing tiles.
                    if (tile.positionAt(this.board, this.x + col, (this.y + row) - 1)) {
                        tile.placeOnMap();
                        tileVec.addElement(tile);
                    }
                }
            }
            setTiles(tileVec);
        }
    }

    public final boolean positionAt(GameMap board, int x, int y) {
        this.board = board;
        this.x = x;
        this.y = y;
        int w = getStat(10);
        int h = getStat(11);
        boolean result = true;
        // Each tile is tested against every footprint cell and then against (x, y-h+1), the main
        // tile's cell; the result is false if any of these is rejected.
        for (int i = 0; i < this.tiles.length; i++) {
            MapObject lbf = this.tiles[i];
            for (int tx = w - 1; tx >= 0; tx--) {
                for (int ty = h - 1; ty >= 0; ty--) {
                    result &= lbf.positionAt(this.board, this.x + tx, this.y - ty);
                }
            }
            result &= lbf.positionAt(this.board, this.x, this.y - h + 1);
        }
        return result;
    }

    /**
     * Draw the status icons above this building.
     */
    public final void drawOverlay(Graphics graphics, int x, int y) {
        // The icons are raised by (w+h)*22/4 pixels, e.g. 22 for a 2 by 2 footprint.
        y -= (getStat(10) + getStat(11)) * 22 / 4;
        if (this.mover != null) {
            this.mover.draw(graphics, x, y);
            return;
        }
        // For facing 2, only icon 168 is drawn, and only when spec field 15 is nonzero.
        if (this.facing == 2) {
            if (getStat(15) != 0) {
                SpriteRenderer.drawSprite(graphics, x, y, 168, this.facing);
            }
            return;
        }
        // Bit n of the mask selects icon n: states 1–3 use bits 1–3, inactive uses bit 4, a kind 1
        // building in column class 2 uses bit 5 and a full slot uses bit 6.
        int bits = 0;
        if (this.mover != null) {
            bits = 1 << 7;
        } else {
            switch (this.state) {
                case 1:
                case 2:
                case 3:
                    bits |= 1 << this.state;
                    break;
            }
            if (!this.active) {
                bits |= 1 << 4;
            }
            switch (this.kind) {
                case 1:
                    if (GameWorld.classifyColumn(this.variant) == 2) {
                        bits |= 1 << 5;
                    }
                    break;
            }
            if (isComplete()) {
                // Set when any slot has reached the capacity
                int i = getSlotCount();
                do {
                    if (--i < 0) {
                        break;
                    }
                } while (ResourceManager.amountOf(getSlot(i)) < getStoreCapacity());
                if (i >= 0) {
                    bits |= 1 << 6;
                }
            }
        }
        if (bits != 0) {
            int w = SpriteRenderer.getFrameWidth(109);
            // A phase taken from the frame time and the cell position bobs the icons; x moves by
            // twice the cosine and y by three times the sine, each divided by 65536.
            int k1 = BitUtil.sine(GameApp.frameTime + this.x * 205887 / 5 + this.y * 205887 / 3);
            x += (BitUtil.cosine(GameApp.frameTime + this.x * 205887 / 5 + this.y * 205887 / 3) << 1) / 65536;
            y += (k1 * 3) / 65536;
            // Centres the row of icons, e.g. 3 icons of width 16 shift x left by 16.
            x -= (w * (BitUtil.bitCount(bits) - 1)) / 2;
            int bit = 0;
            // Walks the mask from bit 0 upward, drawing one icon per set bit and moving x by one
            // width, and stops once no bits remain.
            do {
                if (bits == 0) {
                    break;
                }
                if ((bits & 1) != 0) {
                    int n = -1;
                    switch (bit) {
                        case 1:
                            n = 105;
                            break;
                        case 2:
                            n = 107;
                            break;
                        case 3:
                            n = 106;
                            break;
                        case 4:
                            n = 104;
                            break;
                        case 5:
                            n = 108;
                            break;
                        case 6:
                            n = 109;
                            break;
                        case 7:
                            n = 110;
                            break;
                    }
                    SpriteRenderer.drawImageFrame(graphics, x, y, n);
                    x += w;
                }
                bits >>= 1;
                bit++;
            } while (true);
        }

    }

    public final void paint(Graphics graphics) {
        initSize();
        for (int i = 0; i < this.tiles.length; i++) {
            if (this.tiles[i] != null) {
                this.tiles[i].paint(graphics);
            }
        }

    }

    public final void recordEntry(int key, int value) {
        // keys, counts and owners are parallel vectors: an existing key has its count and owner
        // updated at the same index, and a new key appends to all three so their lengths stay
        // equal.
        int idx = -1;
        IntVector vector = this.keys;
        int target = key;
        for (int k = 0; k < vector.size; k++) {
            if (target == vector.elements[k]) {
                idx = k;
                break;
            }
        }
        if (idx != -1) {
            this.counts.set(value, idx);
            this.owners.set(GameWorld.progress, idx);
        } else {
            this.keys.add(key);
            this.counts.add(value);
            this.owners.add(GameWorld.progress);
        }
    }

    /**
     * Get a stat value from LevelTable for this building's kind and variant.
     */
    public final int getStat(int i) {
        return LevelTable.getSpecValue(this.kind, this.variant, i);
    }

    public final boolean hasFlag(int i) {
        // Tests the given bitmask against spec field 1, the flag word.
        return (getStat(1) & i) != 0;
    }

    /**
     * Get the display name for this building type from LevelTable.
     */
    public final String getName() {
        int kind = this.kind;
        int variant = this.variant;
        // Kinds 48 and 49 share string 62; any other kind within the level count uses spec field 0
        // as its string id, and the rest yield null.
        switch (kind) {
            case 48:
            case 49:
                return TextBundle.getString(62);
            default:
                if (kind < LevelTable.getLevelCount()) {
                    return TextBundle.getString(LevelTable.getSpecValue(kind, variant, 0));
                }
                return null;
        }
    }

    protected Building() {
        // New buildings start enabled and active, and each stats vector is created with argument
        // 5.
        this.enabled = true;
        this.active = true;
        this.keys = new IntVector(5);
        this.counts = new IntVector(5);
        this.owners = new IntVector(5);
    }

    public static Building read(GameMap map, DataInputStream input) throws IOException {
        // The record holds bytes for kind, variant, origin, facing, x and y, then a slot count
        // byte and that many ints; a count of 0 leaves slots null.
        byte templateIndex = input.readByte();
        byte levelIndex = input.readByte();
        byte origVariant = input.readByte();
        byte facing = input.readByte();
        Building b = create(map, templateIndex, levelIndex, facing);
        b.origin = origVariant;
        b.positionAt(map, input.readByte(), input.readByte());
        int slotCount = input.readByte();
        b.slots = slotCount == 0 ? null : new int[slotCount];
        for (int i = 0; i < slotCount; i++) {
            b.slots[i] = input.readInt();
        }

        if (b.getStat(15) > 0) {
            // When spec field 15 is positive, a single byte follows and is added as an amount of
            // the type equal to the facing.
            b.addAmount(input.readByte(), b.facing);
        }
        if (b.getStat(14) != 0) {
            Vector tiles = new Vector();
            tiles.addElement(b.tiles[0]);
            // The tile count includes the main tile, so count-1 records follow, each with a short
            // type, byte x and y, and int flags, value and altFrame; the fields are applied after
            // the tile is placed.
            byte tileCount = input.readByte();
            for (int i = 1; i < tileCount; i++) {
                short type = input.readShort();
                byte x = input.readByte();
                byte y = input.readByte();
                int flags = input.readInt();
                int value = input.readInt();
                int altFrame = input.readInt();
                MapObject lbf = MapObject.createFromUnit(b, value);
                lbf.positionAt(map, x, y);
                lbf.placeOnMap();
                lbf.type = type;
                lbf.flags = flags;
                lbf.value = value;
                lbf.altFrame = altFrame;
                tiles.addElement(lbf);
            }
            b.setTiles(tiles);
        }
        if (b.hasFlag(1 << 18)) {
            // For flag 18 an int value for the main tile follows; while the board is not
            // initialized, placeOnMap then replaces it with the value of the structure under the
            // tile.
            b.tiles[0].value = input.readInt();
        }
        // placeOnMap adds the building to board.units and runs place, so a loaded building is
        // counted just like a newly built one.
        b.placeOnMap();
        b.initSize();
        return b;
    }
}
