import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

// ------------------------------------------------------------------------
// Objective — one "objective" row shown in the mission HUD
//
// Each requirement connects a piece of game state to a presentational
// string (TextBundle id) so Cursor can render it.  The kind field selects
// the evaluation logic; extra/target carry the specific filters
// (building type, map, resource type, …).
// ------------------------------------------------------------------------

public final class Objective {

    // ---- fields ---------------------------------------------------------

    private GameMap target;    // map to filter by (null = all maps)
    /**
     * Kinds 0x1000 to 0xB000 are handled; any other value is never complete and sets no
     * kind-specific template variables.
     */
    private int kind;          // requirement type (see report() switch)
    /**
     * Saved and restored with the other fields; the map constructor defaults it to 10.
     */
    private int limit;
    private int buildingId;    // TextBundle id of the description template
    private int goal;          // target value (level #, building kind, resource kind, …)
    private int count;          // accumulated progress counter
    private Integer extra;      // optional secondary filter (kind code, resource amount, …)

    // ---- inner logic ----------------------------------------------------

    /** Populate {@code out} with the current HUD label and its colour. */
    public final void report(Cursor out, boolean hideComplete) {
        Hashtable<String, Object> vars = new Hashtable<String, Object>();

        // Add the map name as a template variable if we have a target
        if (target != null) vars.put("MAP", target.name);

        // Choose colour based on completion state
        int colour;
        // Completion wins over hideComplete, so a finished row always uses colour 29.
        if (isComplete()) {
            colour = SpriteRenderer.getColor(29);  // done
        } else if (hideComplete) {
            colour = SpriteRenderer.getColor(31);
        } else {
            colour = SpriteRenderer.getColor(30);
        }

        // Fill in type-specific template variables
        switch (kind) {
            // Here extra is the first stats column summed, not a quantity; a null extra starts at
            // column 0.
            case 0x1000: {
                // Building requirement: at least one of a kind
                int qtys = sumValues(target, goal, extra == null ? 0 : extra.intValue());
                // Fixed at 1 to match the > 0 test in isComplete.
                int minQty = 1;
                int diff = minQty - qtys;
                vars.put("BUILDING", TextBundle.getString(LevelTable.getSpecValue(goal, 0, 0)));
                vars.put("CURRENT",  new Integer(qtys));
                vars.put("GOAL",     new Integer(minQty));
                vars.put("DIFF",     new Integer(diff));
                break;
            }

            case 0x2000: {
                // Building requirement with a required quantity
                int qtys = sumValues(target, goal, 0);
                // This kind needs extra set; unboxing a null extra throws NullPointerException
                // here and in isComplete.
                int minQty = extra.intValue();
                int diff = minQty - qtys;
                vars.put("BUILDING", TextBundle.getString(LevelTable.getSpecValue(goal, 0, 0)));
                vars.put("CURRENT",  new Integer(qtys));
                vars.put("GOAL",     new Integer(minQty));
                vars.put("DIFF",     new Integer(diff));
                break;
            }

            case 0x3000: {
                // Flagged requirement — uses DIFF = units that still need work
                int remaining = countFlagged(target, extra);
                vars.put("DIFF", new Integer(remaining));
                break;
            }

            case 0x4000:    // resource state reached (current ≥ goal)
            case 0x8000: {  // resource amount gained
                int resourceType = ResourceManager.itemField(goal, 0);
                int minQty   = ResourceManager.displayAmount(goal);
                // Kind 0x8000 shows the amount accumulated by addProgress; kind 0x4000 shows the
                // current state read back from the resource code.
                int current = (kind == 0x8000)
                        ? count
                        : ResourceManager.displayAmount(ResourceManager.stateBits(goal));
                int diff = minQty - current;
                vars.put("RESOURCE", TextBundle.getString(resourceType));
                vars.put("CURRENT",  new Integer(current));
                vars.put("GOAL",     new Integer(minQty));
                vars.put("DIFF",     new Integer(diff));
                break;
            }

            case 0x5000: {
                // Production group requirement
                int pv = (extra == null) ? 234 : LevelTable.getGroupValue(extra.intValue(), 0);
                int minQty   = goal;
                int current = countCapacity(target, extra);
                int diff = minQty - current;
                vars.put("PGROUP", TextBundle.getString(pv));
                vars.put("CURRENT", new Integer(current));
                vars.put("GOAL",    new Integer(minQty));
                vars.put("DIFF",    new Integer(diff));
                break;
            }

            case 0x6000: {
                // goal is a 1-based level: thresholds[goal - 1] is its resource target and string
                // 40 + goal its name, e.g. goal 3 reads thresholds[2] and string 43. goal 0 would
                // index -1 and throw.
                int minQty = LevelTable.thresholds[goal - 1];
                // With no target the label shows 0, while isComplete then checks the highest
                // variant over all maps.
                int current = (target == null) ? 0 : target.getResourceTotal();
                int diff = minQty - current;
                vars.put("CLEVEL", TextBundle.getString(40 + goal));
                vars.put("CURRENT", new Integer(current));
                vars.put("GOAL",    new Integer(minQty));
                vars.put("DIFF",    new Integer(diff));
                break;
            }

            case 0x7000: {
                // At least N matching walkers
                int current = countEntries(extra, 0);
                int minQty = goal;
                int diff = minQty - current;
                vars.put("CURRENT", new Integer(current));
                vars.put("GOAL",    new Integer(minQty));
                vars.put("DIFF",    new Integer(diff));
                break;
            }

            case 0x9000: {
                // Counted unit events
                int minQty   = goal;
                int current = count;
                int diff = minQty - current;
                vars.put("CURRENT", new Integer(current));
                vars.put("GOAL",    new Integer(minQty));
                vars.put("DIFF",    new Integer(diff));
                break;
            }

            // This kind needs a target; target.name here and target.team in isComplete are read
            // without a null check.
            case 0xA000: {
                // Own this specific map
                vars.put("GOAL", target.name);
                break;
            }

            case 0xB000: {
                // Total moves on this map
                int current = sumTotal(target);
                int minQty = goal;
                int diff = minQty - current;
                vars.put("CURRENT", new Integer(current));
                vars.put("GOAL",    new Integer(minQty));
                vars.put("DIFF",    new Integer(diff));
                break;
            }
        }

        // Expand macros and add the line
        out.clearMessage();
        out.addText(TextBundle.expandMacros(TextBundle.getString(buildingId), vars), 2, colour, colour);
    }

    /** Returns true if the requirement has been satisfied. */
    public final boolean isComplete() {
        switch (kind) {
            case 0x1000:   // any qty of kind
                return sumValues(target, goal, extra == null ? 0 : extra.intValue()) > 0;
            case 0x2000:   // required qty of kind
                return sumValues(target, goal, 0) >= extra.intValue();
            case 0x3000:   // count flagged (un-finished) units == 0
                // The countUnits test keeps a map with no matching pieces from counting as done,
                // since zero inactive pieces alone would pass. countUnits skips pieces with flag
                // 4; countFlagged does not.
                return countFlagged(target, extra) == 0
                        && countUnits(target, extra) > 0;
            case 0x4000: { // resource state reached
                int minQty = ResourceManager.amountOf(goal);
                int avail = ResourceManager.amountOf(ResourceManager.stateBits(goal));
                return avail >= minQty;
            }
            case 0x5000:   // prod capacity on a map
                return countCapacity(target, extra) >= goal;
            case 0x6000: { // level on map (or highest level on any map)
                int lvl;
                // A set target uses its own variant; otherwise the highest variant over all maps,
                // starting from 0, so no maps means level 0.
                if (target != null) {
                    lvl = target.variant;
                } else {
                    lvl = 0;
                    int maxLvl = GameWorld.getUnitCount();
                    while (--maxLvl >= 0)
                        lvl = Math.max(lvl, GameWorld.getUnit(maxLvl).variant);
                }
                return lvl >= goal;
            }
            case 0x7000:   // matching walker count
                return countEntries(extra, 0) >= goal;
            case 0x8000:   // resource amount gained
                return count >= ResourceManager.amountOf(goal);
            case 0x9000:   // counted unit events
                return count >= goal;
            case 0xA000:   // player owns this map
                return target.team == 0;
            case 0xB000:   // total moves on map
                return sumTotal(target) >= goal;
            default:
                return false;
        }
    }

    /** Notify the requirement that resources have been gained. */
    public final void addProgress(int bundleId, int amount) {
        switch (kind) {
            case 0x8000:  // gaining this exact resource
                // Any bundle in the same group as goal counts, and non-positive amounts are
                // ignored, so count never decreases here.
                if (ResourceManager.groupMask(bundleId) == ResourceManager.groupMask(goal)
                        && amount > 0)
                    count += amount;
                break;
        }
    }

    /** Counts a unit event on the target map (or any map when no target is set). */
    public final void onUnitAdded(BoardPiece m) {
        switch (kind) {
            case 0x9000:
                if (target == null || target == m.board) ++count;
                break;
        }
    }

    /** Counts a unit event on the target map (or any map when no target is set). */
    public final void onUnitRemoved(BoardPiece m) {
        switch (kind) {
            case 0x9000:
                // Removals increment too, so count is the number of add and remove events, not the
                // current number of units.
                if (target == null || target == m.board) ++count;
                break;
        }
    }

    /** Write this object to a stream. */
    public final void save(DataOutputStream out) throws IOException {
        // Field order must match the stream constructor exactly: kind, limit, buildingId, goal,
        // count, an extra-present flag with the optional extra, then the map index byte.
        out.writeInt(kind);
        out.writeInt(limit);
        out.writeInt(buildingId);
        out.writeInt(goal);
        out.writeInt(count);
        out.writeBoolean(extra != null);
        if (extra != null) out.writeInt(extra);
        // -1 marks no target. The index is written as one signed byte, so only indices 0 to 127
        // read back as the same map; 200 would read back as -56.
        if (target == null)
            out.writeByte(-1);
        else
            out.writeByte(GameWorld.indexOfUnit(target));
    }

    /** Restore from a stream. */
    public Objective(DataInputStream in) throws IOException {
        kind       = in.readInt();
        limit      = in.readInt();
        buildingId = in.readInt();
        goal       = in.readInt();
        count      = in.readInt();
        // extra stays null when the flag is false, matching a null extra at save time.
        if (in.readBoolean()) extra = new Integer(in.readInt());
        byte mapIdx = in.readByte();
        if (mapIdx != -1)
            target = GameWorld.getUnit(mapIdx);
        else
            target = null;
    }

    // ---- private helpers ------------------------------------------------

    /** Sum stats[walker] from column kindFilter on, over {@code src} or all maps when null. */
    private static int sumValues(GameMap src, int walker, int kindFilter) {
        int sum = 0;
        if (src == null) {
            // All maps
            int i = GameWorld.getUnitCount();
            while (--i >= 0) sum += sumValues(GameWorld.getUnit(i), walker, kindFilter);
        } else {
            // Sums the row from column kindFilter to its end; e.g. kindFilter 2 on a row of length
            // 5 adds columns 2, 3 and 4. A kindFilter past the end adds nothing.
            for (int i = kindFilter; i < src.stats[walker].length; ++i) sum += src.stats[walker][i];
        }
        return sum;
    }

    /** Count pieces whose Building kind == (int)kindFilter (null → all). */
    private static int countUnits(GameMap src, Integer kindFilter) {
        int count = 0;
        if (src == null) {
            int i = GameWorld.getUnitCount();
            while (--i >= 0) count += countUnits(GameWorld.getUnit(i), kindFilter);
        } else {
            int j = src.units.size();
            while (--j >= 0) {
                Building p = (Building) src.units.elementAt(j);
                if (kindFilter != null && p.kind != kindFilter) continue;
                if (p.hasFlag(4)) continue;  // skip pieces with flag 4
                ++count;
            }
        }
        return count;
    }

    /** Count pieces that are not yet flagged [active] (i.e., not done). */
    private static int countFlagged(GameMap src, Integer kindFilter) {
        int count = 0;
        if (src == null) {
            int i = GameWorld.getUnitCount();
            while (--i >= 0)
                count += countFlagged(GameWorld.getUnit(i), kindFilter);
        } else {
            int j = src.units.size();
            while (--j >= 0) {
                Building p = (Building) src.units.elementAt(j);
                if (kindFilter != null && p.kind != kindFilter) continue;
                // Only the active field decides here; the piece's flags are not checked.
                if (!p.active) ++count;
            }
        }
        return count;
    }

    /** Sum the capacity for a specific slot on src (or the total when slotIdx is null). */
    private static int countCapacity(GameMap src, Integer slotIdx) {
        int result = 0;
        if (src == null) {
            int i = GameWorld.getUnitCount();
            while (--i >= 0) result += countCapacity(GameWorld.getUnit(i), slotIdx);
        } else if (slotIdx == null) {
            result = src.getResourceTotal();
        } else {
            // slotIdx picks the row of resourceCounts, and only column 0 of that row is used.
            result = src.resourceCounts[slotIdx.intValue()][0];
        }
        return result;
    }

    /** Count Walker pieces of a given kind type currently unflagged. */
    private static int countEntries(Integer kindFilter, int uselessParam) {
        int count = 0;
        int i = GameMap.getWalkers().size();
        while (--i >= 0) {
            Walker s = (Walker) GameMap.getWalkers().elementAt(i);
            if (kindFilter != null && s.kind != kindFilter) continue;
            // Only walkers with facing 0 are counted.
            if (s.facing != 0) continue;
            ++count;
        }
        return count;
    }

    /** Sum total moves on a map (or all maps if null). */
    private static int sumTotal(GameMap src) {
        int sum = 0;
        if (src == null) {
            int i = GameWorld.getUnitCount();
            while (--i >= 0) sum += sumTotal(GameWorld.getUnit(i));
        } else {
            // Counts moves for the byte value 0 only.
            sum += src.countMovesFor((byte) 0);
        }
        return sum;
    }

    // ---- constructors ---------------------------------------------------

    public Objective(int kind, int limit, int buildingId, int goal, Integer extra) {
        this.kind       = kind;
        this.limit      = limit;
        this.buildingId = buildingId;
        this.goal       = goal;
        this.extra      = extra;
        // For resource kinds this replaces the extra just passed in.
        initGoalValue();
    }

    public Objective(int kind, int buildingId, GameMap target, int goal) {
        this.target     = target;
        this.kind       = kind;
        this.limit      = 10;
        this.buildingId = buildingId;
        this.goal       = goal;
        this.extra      = null;
        initGoalValue();
    }

    private Objective() {}

    // ---- initialization helper ------------------------------------------

    /** For resource requirements, derive {@code extra} from [goal]. */
    private void initGoalValue() {
        // Only kinds 0x4000 and 0x8000 touch extra; every other kind keeps the value given to the
        // constructor.
        switch (kind) {
            case 0x4000:
                extra = new Integer(ResourceManager.countOf(goal));
                break;
            case 0x8000:
                extra = new Integer(ResourceManager.countOf(goal));
                break;
        }
    }
}
