/*
 * Keeps the whole running game in static state: an array of GameMap units, the player map, a
 * clock, nine category values and per-group level arrays. startNewGame allocates the arrays,
 * startLevel prepares a stage, and update is called repeatedly to advance the simulation in
 * 100-unit steps. Whenever progress crosses a multiple of 10000, updateBalance taxes categories,
 * moves buildings between groups, grows or shrinks group counts and settles income against
 * expense. saveGame and loadGame write and read the same field order, and resetState clears the
 * shared queues and lists before the game is left.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameWorld {

    public static int levelIndex;

    /**
     * Null after resetState until initUnits or loadGame fills it again, and update checks for
     * that.
     */
    private static GameMap[] units;
    private static GameMap player;

    /**
     * Advances 100 per update call, while lastTime trails it in steps of 100 so a backlog is
     * worked off step by step.
     */
    public static int time;
    public static int progress;
    private static int lastTime;
    /**
     * Counts catch-up steps; every 30th step ends update early.
     */
    private static int frameCount;
    /**
     * Simulation passes run per 100-unit step; startLevel sets it to 1.
     */
    private static int updatesPerTick;
    public static int level;

    /**
     * Nine values, clamped to 0..100 by updateBalance; the index is the type bit tested against
     * group bit masks.
     */
    public static int[] categoryValues;
    /**
     * Derived by recalculateTotals from categoryValues; never saved, so a reload relies on
     * startLevel recomputing them.
     */
    public static int[] baseLevels;
    public static int[] peakLevels;
    /**
     * Per-group reference value, 50 at the start of a stage, scaled by classifyLevel and used in
     * the expense formula.
     */
    public static int[] thresholds;

    public static boolean running;
    public static long timer;
    public static int step;
    public static int income;
    public static int expense;

    public static byte status;
    private static int phase;

    // ---- unit array -----------------------------------------------

    public static void initUnits(int count) {
        // Counting down from count fills every slot with a fresh map; count 0 gives an empty but
        // non-null array.
        units = new GameMap[count];
        int i = count;
        while (--i >= 0) {
            units[i] = new GameMap();
        }
    }

    public static boolean hasUnits() {
        return units != null;
    }

    public static GameMap getUnit(int i) {
        return units[i];
    }

    /**
     * Compares by identity and returns -1 when the map is absent, which saveGame writes as a byte
     * and loadGame turns back into null.
     */
    public static int indexOfUnit(GameMap unit) {
        int i = units.length;
        while (--i >= 0) {
            if (units[i] == unit) {
                return i;
            }
        }
        return -1;
    }

    public static int getUnitCount() {
        return units.length;
    }

    public static void setPlayer(GameMap unit) {
        // Bounds are recomputed after the swap so the view measures the new player's map.
        player = unit;
        MapView.updateBounds();
    }

    public static GameMap getPlayer() {
        return player;
    }

    // ---- game lifecycle -------------------------------------------

    private static void resetState() {
        // The maps and player are released first and System.gc runs last, once every list and
        // queue has dropped its references.
        units = null;
        player = null;
        GameMap.getWalkers().removeAllElements();
        TaskQueue.clear();
        Cooldown.releaseAll();
        ProductionJob.clearAll();
        GameState.clearListeners();
        EventTimer.reset();
        TaskQueue.clear();
        HudRenderer.resetLayout();
        MessageQueue.messages = new Vector();
        MessageQueue.current = null;
        HudRenderer.resetLayout();
        MapView.resetSelection();
        System.gc();
    }

    /**
     * Leaves the game running at step 0 with categoryValues and thresholds allocated, which
     * loadGame needs because it writes into these arrays without creating them.
     */
    public static void startNewGame() {
        resetState();
        ResourceManager.reset();
        TaskManager.start(-1, 0, 0, 0, 5, 0, 0);
        running = true;
        step = 0;
        categoryValues = new int[9];
        baseLevels = new int[LevelTable.getGroupCount()];
        peakLevels = new int[LevelTable.getGroupCount()];
        thresholds = new int[LevelTable.getGroupCount()];
    }

    /**
     * Requires player to be set, since its capital is read unguarded; the local capital is the
     * player map itself.
     */
    public static void startLevel() {
        GameMap capital = player;
        MapView.updateBounds();
        MapView.computeTileSizes();

        if (player.capital == null) {
            capital.offsetX = MapView.topX;
            capital.offsetY = MapView.bottomY;
        } else {
            BoardPiece site = player.capital;
            // Projects the site isometrically and centres it: site (2,3) on a 240x320 screen gives
            // offsetX 44+66-120 = -10 and offsetY 33-22-160 = -149.
            capital.offsetX = site.x * 22 + site.y * 22 - SpriteRenderer.screenWidth / 2;
            capital.offsetY = site.y * 11 - site.x * 11 - SpriteRenderer.screenHeight / 2;
        }

        updatesPerTick = 1;
        ResourceManager.enable();
        ResourceManager.recountTotal();

        // Clock, categories and thresholds are rebuilt only while the first unit's initialized
        // flag is false; otherwise the current values are kept.
        if (!units[0].initialized) {
            progress = 0;
            level    = 0;
            lastTime = 0;
            time     = 0;
            categoryValues = new int[9];
            baseLevels = new int[LevelTable.getGroupCount()];
            peakLevels = new int[LevelTable.getGroupCount()];
            thresholds = new int[LevelTable.getGroupCount()];
            // Only category 4 starts at 50; the other eight start at 0.
            categoryValues[4] = 50;
            int i = thresholds.length;
            while (--i >= 0) {
                thresholds[i] = 50;
            }
            phase = 0;
            // Level index -1 gets timer -1 and flag 58 cleared, every other level starts its timer
            // at 0.
            if (levelIndex == -1) {
                timer = -1L;
                LevelTable.setFlagBit(58, false);
            } else {
                timer = 0L;
            }
            status = 0;
            QuestScript.setupStage();
        }

        // Recomputed before the maps refresh so income, expense and the level arrays match the
        // state just set.
        recalculateTotals();

        int i = units.length;
        while (--i >= 0) {
            GameMap map = units[i];
            map.ready = true;
            // Every map is marked ready and uninitialized, so the next startLevel call will take
            // the fresh-state branch above.
            map.initialized = false;
            if (map.team == 0) {
                map.fogOfWar = true;
            }
            map.markDirty(true, true);
            map.refresh();
        }

        EventTimer.reset();
        if (SoundManager.getCurrentTrack() == -1) {
            EventTimer.refreshStatus();
        }
        MapView.enableAutoScroll();
    }

    //==================================================================
    // main update
    //==================================================================

    public static void update() {
        // The loop below needs a gap of more than 100: right after loadGame sets lastTime = time,
        // the first call leaves a gap of 100 and steps nothing, the second leaves 200 and runs one
        // step, bringing the gap back to 100.
        time += 100;

        Cooldown.tickAll();
        EventTimer.processDueEvents();
        EventTimer.scheduleNext();

        while (time - lastTime > 100) {
            for (int pass = 0; pass < updatesPerTick; pass++) {

                int i = units.length;
                while (--i >= 0) {
                    GameMap u = units[i];
                    if (u.capital != null) {
                        u.updateTasks();
                    }
                    u.advanceMoves();

                    // Buildings in states 1 to 3 gain 100 on their first tile per pass, so
                    // reaching 30000 takes 300 passes before resetFlows runs.
                    int j = u.pendingList.size();
                    while (--j >= 0) {
                        Building b = (Building) u.pendingList.elementAt(j);
                        switch (b.state) {
                            case 1: case 2: case 3:
                                b.tiles[0].value += 100;
                                if (b.tiles[0].value >= 30000) {
                                    b.resetFlows();
                                }
                        }
                    }

                    // With flag 47 set, a random state-0 building of kind 1 may change mode; total
                    // is the sum of every group's third count, and a total of 1000 narrows the
                    // random range to 100000 / 1000 = 100.
                    if (LevelTable.isFlagBit(47)) {
                        int total = 0;
                        int g = LevelTable.getGroupCount();
                        while (--g >= 0) {
                            total += u.resourceCounts[g][2];
                        }
                        if (total != 0 && BitUtil.random(100000 / total) < 5) {
                            // pick counts down over state-0 kind-1 buildings from the end of the
                            // list, selecting the pick-th one; the search stops there even when
                            // pickBit returns -1 and no mode is set.
                            int pick = BitUtil.random(total) + 1;
                            int k = u.units.size();
                            while (--k >= 0) {
                                Building b;
                                if ((b = (Building) u.units.elementAt(k)).kind == 1) {
                                    if (b.state == 0) {
                                        if (--pick == 0) {
                                            int mode = BitUtil.pickBit(LevelTable.getGroupValue(b.variant, 5));
                                            if (mode != -1) {
                                                b.setMode(mode);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    u.refresh();
                }

                // Runs once per pass after every unit has updated, and each pass adds 100 to
                // progress.
                player.tryTriggerEvent();
                GameMap.updateWalkers();
                ProductionJob.tickAll();
                ResourceManager.recountTotal();
                progress += 100;
            }

            lastTime += 100;

            // Only the step that brings the backlog down to 100 or less ticks GameState and passes
            // true to MessageQueue; earlier catch-up steps pass false.
            if (time - lastTime <= 100) {
                GameState.tick();
                MessageQueue.tick(true);
            } else {
                MessageQueue.tick(false);
            }
            // Leaves update on the first step and every 30th after it, skipping the level-up check
            // and scrolling for this call.
            if (frameCount++ % 30 == 0) {
                return;
            }
        }

        // level-up logic
        int oldLevel = level;
        // progress grows 100 per pass, so each level takes 100 passes: progress 20000 gives level
        // 2, and the block below runs only when that number rises.
        level = progress / 10000;

        if (level > oldLevel) {
            int i = units.length;
            while (--i >= 0) {
                GameMap u = units[i];

                for (int j = 0; j < u.queue.size(); j++) {
                    MapObject obj = (MapObject) u.queue.elementAt(j);
                    // Queue objects count up one per level-up and stop at 30.
                    if (obj.value < 30) obj.value++;
                }

                for (int j = 0; j < u.notices.size(); j++) {
                    MapObject obj = (MapObject) u.notices.elementAt(j);
                    // Notices without flag 0x80 reset to frame 0; flagged ones count up to 10 and
                    // pick a frame in proportion, so with a frame value of 11 and value 5 the
                    // index is 5 * 10 / 10 = 5.
                    if ((obj.flags & 0x80) == 0) {
                        obj.frame = 0;
                        obj.value = 0;
                    } else if (obj.value < 10) {
                        obj.value++;
                        int cap = SpriteRenderer.getFrameValue(obj.spriteId, 3);
                        obj.frame = SpriteRenderer.packIndex(0, obj.value * (cap - 1) / 10);
                    }
                }
            }

            updateBalance();

            // level-specific spawning
            switch (levelIndex) {
                // Level 3 may send a walker to the first map when state bits of resource 0 exceed
                // 1999, a 0..10 roll hits 0, the game level is not 18, 20, 21 or 23 and no kind-2
                // walker is present.
                case 3:
                    if (ResourceManager.stateBits(0) > 1999
                            && BitUtil.randomBetween(0, 10) == 0
                            && GameState.level != 21
                            && GameState.level != 18
                            && GameState.level != 23
                            && GameState.level != 20
                            && units[0].countWalkers(2) == 0) {
                        Cursor home;
                        (home = new Cursor()).centerOn(units[0].pickSite(0, 0));
                        home.setOwner(units[0]);
                        TaskQueue.enqueue(home);
                        Walker w;
                        (w = new Walker((byte)1, (byte)2)).addAmount(4, 2);
                        w.moveTo(units[0]);
                    }
                    break;
            }

            ResourceManager.tick();
            TaskManager.update();

            // drop cache entries older than 120 seconds
            i = units.length;
            while (--i >= 0) {
                Hashtable cache;
                Enumeration keys = (cache = units[i].cache).keys();
                while (keys.hasMoreElements()) {
                    Object key = keys.nextElement();
                    PathFinder pathfinder;
                    if (GameApp.frameTime - (pathfinder = (PathFinder) cache.get(key)).stamp > 120000) {
                        cache.remove(key);
                    }
                }
            }
        }

        // Stops if a call made during this update has left the unit array null.
        if (units == null) return;

        switch (GameApp.getScreen()) {
            // Scrolling and path recalculation run only on screens 1, 4, 5 and 6.
            case 1: case 4: case 5: case 6:
                MapView.updateScroll();
                MapView.recalcPath();
                break;
        }

        if (units == null) return;
    }

    //==================================================================
    // balance / economy
    //==================================================================

    private static void updateBalance() {
        // Each flag is the negation of what dismiss returns for its message type and is passed
        // back when that type is queued again; type 8 is dismissed with its result ignored.
        boolean flagA = !MessageQueue.dismiss((byte)5);
        boolean flagB = !MessageQueue.dismiss((byte)6);
        MessageQueue.dismiss((byte)8);
        boolean flagC = !MessageQueue.dismiss((byte)7);
        boolean flagD = !MessageQueue.dismiss((byte)9);

        int groupCount = LevelTable.getGroupCount();

        // --- per-category resource check ---
        int type = 9;
        // For each of the nine types, population is summed over groups whose own or next group's
        // bits include the type; hasTax is set only when a group's own bits include it and that
        // group has members.
        while (--type >= 0) {
            int totalResources = 0;
            boolean hasTax = false;
            int key = type << 16;
            int g = groupCount;
            while (--g >= 0) {
                int groupBits = LevelTable.getGroupValue(g, 2);
                int mergedBits = groupBits;
                if (g < groupCount - 1) {
                    mergedBits |= LevelTable.getGroupValue(g + 1, 2);
                }
                if ((mergedBits & (1 << type)) != 0) {
                    int i = units.length;
                    while (--i >= 0) {
                        GameMap u = units[i];
                        totalResources += u.resourceCounts[g][0];
                        if (u.resourceCounts[g][0] != 0
                                && (groupBits & (1 << type)) != 0) {
                            hasTax = true;
                        }
                    }
                }
            }
            if (totalResources != 0) {
                // Tax is a tenth rounded up, so 95 gives (95+9)/10 = 10, and unlock bit 2 cuts
                // that to 10 * 75 / 100 = 7.
                int tax = (totalResources + 9) / 10;
                if (LevelTable.isUnlockBit(2)) {
                    tax = tax * 75 / 100;
                }
                // The stock must strictly exceed the tax; the amount is packed below the type key
                // shifted left by 16, which holds only while the tax stays under 65536.
                if (ResourceManager.countOf(key) > tax) {
                    ResourceManager.subtract(key | tax);
                    categoryValues[type] += 10;
                } else {
                    categoryValues[type] -= 10;
                    if (hasTax) {
                        MessageQueue.enqueue((byte)7, null, flagC);
                    }
                }
                categoryValues[type] = Math.min(categoryValues[type], 100);
                categoryValues[type] = Math.max(categoryValues[type], 0);
            }
        }

        // --- building upgrade / downgrade, at most one per unit ---
        int i = units.length;
        // Each map changes at most one building per call; the labelled continue moves straight to
        // the next map after one change.
        unitLoop:
        while (--i >= 0) {
            GameMap u = units[i];
            int g = 0;
            while (g < LevelTable.getGroupCount()) {
                int current = u.resourceCounts[g][0];
                int capacity = u.resourceCounts[g][1];
                int rate = u.resourceCounts[g][2];
                int baseLevel = baseLevels[g];
                int peakLevel = peakLevels[g];

                if (capacity != 0) {
                    boolean upgrade = false;
                    if (g < LevelTable.getGroupCount() - 1) {
                        // Upgrading needs a higher group, a peak level of exactly 200 and more
                        // than 55 percent of capacity: capacity 100 with current 56 qualifies.
                        // Since each category is clamped to 100, a peak of 200 means every
                        // category in the average is at 100.
                        upgrade = peakLevel == 200 && current > capacity * 55 / 100;
                    }
                    boolean downgrade = false;
                    // Downgrading needs a lower group, a base level under 65 and less than 45
                    // percent of capacity.
                    if (g > 0 && baseLevel < 65) {
                        downgrade = g <= 0 ? false : current < capacity * 45 / 100;
                    }
                    int upBit = upgrade ? LevelTable.getGroupValue(g + 1, 3) : 0;
                    int curBit = LevelTable.getGroupValue(g, 3);

                    int count = u.units.size();
                    // Scanning from a random offset visits every building once, in rotated order,
                    // so the same building is not always chosen first.
                    int start = BitUtil.random(count);
                    int j = count;

                    while (--j >= 0) {
                        Building b = (Building) u.units.elementAt((j + start) % count);
                        if (b.facing != 0) continue;
                        if (b.kind != 1) continue;
                        if (b.variant != g) continue;

                        // A building holding all of its group's bits is considered for upgrade
                        // unless a downgrade is due; otherwise it takes the downgrade branch
                        // below.
                        if (!downgrade && (b.height & curBit) == curBit) {
                            if (upgrade && b.state == 0 && b.active) {
                                // A building missing some of the next group's bits cannot move up;
                                // message 5 is queued only when one of those missing bits has a
                                // flag set.
                                if ((b.height & upBit) != upBit) {
                                    if (LevelTable.hasAnyFlag(upBit & ~b.height)) {
                                        MessageQueue.enqueue((byte)5, b, flagA);
                                    }
                                } else if (!ResourceManager.canAfford(LevelTable.getLevelBonuses(1, g + 1))) {
                                    TextBundle.getString(LevelTable.getGroupValue(g, 0));
                                    MessageQueue.enqueue((byte)6, b, flagB);
                                } else {
                                    // A share of current / rate moves with the building, so
                                    // current 60 and rate 4 move 15 counts into the next group.
                                    int moved = current / rate;
                                    u.resourceCounts[g][0] -= moved;
                                    b.upgrade();
                                    u.resourceCounts[g + 1][0] += moved;
                                    // The hint and flag follow the building's variant as it stands
                                    // after upgrade().
                                    switch (b.variant) {
                                        case 1: QuestScript.triggerHint(3); if (levelIndex != 0) LevelTable.setFlagBit(17, true); break;
                                        case 2: QuestScript.triggerHint(4); LevelTable.setFlagBit(18, true); break;
                                        case 3: QuestScript.triggerHint(5); LevelTable.setFlagBit(19, true); break;
                                    }
                                    continue unitLoop;
                                }
                            }
                        } else {
                            int moved = current / rate;
                            u.resourceCounts[g][0] -= moved;
                            // The building is removed while still sized for its old variant and
                            // placed again only after initSize recomputes its size for the lower
                            // one.
                            b.remove(false);
                            b.variant--;
                            b.initSize();
                            b.place(false);
                            u.resourceCounts[g - 1][0] += moved;
                            continue unitLoop;
                        }
                    }
                }
                g++;
            }
        }

        // --- per-group growth and decline ---
        int g = groupCount;
        // Counts active kind-1 buildings of this group across all team-0 maps, then grows or
        // shrinks each team-0 map's count by a bonus.
        while (--g >= 0) {
            int allianceBuildCount = 0;
            int j = units.length;
            while (--j >= 0) {
                GameMap u;
                if ((u = units[j]).team == 0) {
                    int k = u.units.size();
                    while (--k >= 0) {
                        Building b;
                        if ((b = (Building) u.units.elementAt(k)).kind == 1
                                && b.variant == g
                                && b.active) {
                            allianceBuildCount++;
                        }
                    }
                }
            }
            j = units.length;
            while (--j >= 0) {
                GameMap u;
                if ((u = units[j]).team == 0) {
                    int capacity = u.resourceCounts[g][1];
                    int current  = u.resourceCounts[g][0];
                    // Multiplication runs before division, and the bonus is then capped at the
                    // building count: spec 10, 3 buildings and current 19 give 2 + 10 * 4 / 20 =
                    // 4, capped to 3.
                    int bonus    = 2 + LevelTable.getSpecValue(1, g, 8)
                            * (allianceBuildCount + 1) / (current + 1);
                    bonus = Math.min(allianceBuildCount, bonus);

                    if (capacity == 0) continue;

                    // Case 0 grows up to capacity, case 1 leaves the count alone, case 2 shrinks
                    // it to no less than 1 and queues message 9.
                    switch (classifyColumn(g)) {
                        case 0:
                            u.resourceCounts[g][0] += bonus;
                            if (u.resourceCounts[g][0] > capacity) {
                                u.resourceCounts[g][0] = capacity;
                            }
                            break;
                        case 1:
                            break;
                        case 2:
                            u.resourceCounts[g][0] -= bonus;
                            if (u.resourceCounts[g][0] < 1) {
                                u.resourceCounts[g][0] = 1;
                            }
                            MessageQueue.enqueue((byte)9, null, flagD);
                            break;
                    }
                }
            }
        }

        // --- area upgrade on threshold ---
        i = units.length;
        while (--i >= 0) {
            GameMap u = units[i];
            // A map whose resource total reaches the threshold for its variant moves up one; count
            // includes that map and every other map already at or above the new variant.
            if (u.getResourceTotal() >= LevelTable.thresholds[u.variant]) {
                u.variant++;
                int count = 0;
                int k = units.length;
                while (--k >= 0) {
                    if (units[k].variant >= u.variant) {
                        count++;
                    }
                }
                QuestScript.handleAction(u, count);
            }
        }

        // Totals are recomputed after all changes above, then the difference is settled on
        // resource 0: income 50 and expense 30 subtract 20, and message 11 is queued when 20 * 10
        // = 200 exceeds the remaining stock.
        recalculateTotals();
        MessageQueue.dismiss((byte)11);
        if (expense > income) {
            ResourceManager.add(0 | expense - income);
        } else if (expense < income) {
            ResourceManager.subtract(0 | income - expense);
            if ((income - expense) * 10 > ResourceManager.countOf(0)) {
                MessageQueue.enqueue((byte)11, null, true);
            }
        }
    }

    // ---- classification helpers -----------------------------------

    public static int classifyColumn(int group) {
        return classifyLevel(group, thresholds[group]);
    }

    /**
     * The decline test runs first: with threshold 50, lo is 25 and hi is 62, so a base below 25
     * gives 2 even when the peak reaches 62.
     */
    public static int classifyLevel(int group, int threshold) {
        int lo = threshold * 50 / 100;
        int hi = threshold * 125 / 100;
        if (baseLevels[group] < lo) return 2;
        if (peakLevels[group] >= hi) return 0;
        return 1;
    }

    /**
     * For each group, baseLevels averages the categories in its own bits and peakLevels adds the
     * average of the categories only the next group brings; the last group has no next, so its
     * peak equals its base.
     */
    public static void recalculateTotals() {
        income = 0;
        expense = 0;

        int groupCount;
        int i = groupCount = LevelTable.getGroupCount();
        while (--i >= 0) {
            int curBits  = LevelTable.getGroupValue(i, 2);
            // bits the next group adds on top of this one
            int nextBits = (i + 1 < groupCount) ? ~curBits & LevelTable.getGroupValue(i + 1, 2) : 0;
            int sharedBits = curBits | nextBits;

            int sumA = 0, countA = 0;
            int sumB = 0, countB = 0;
            int bit = 0;
            // Shifting right without sign extension empties the mask, so the loop ends once the
            // highest set bit has been handled.
            while (sharedBits != 0) {
                if ((sharedBits & 1) == 1) {
                    if ((nextBits & (1 << bit)) == 0) {
                        sumA += categoryValues[bit];
                        countA++;
                    } else {
                        sumB += categoryValues[bit];
                        countB++;
                    }
                }
                sharedBits >>>= 1;
                bit++;
            }
            baseLevels[i] = countA == 0 ? 0 : sumA / countA;
            peakLevels[i] = (countB == 0 ? 0 : sumB / countB) + baseLevels[i];
        }

        MessageQueue.dismiss((byte)10);

        i = units.length;
        while (--i >= 0) {
            GameMap u = units[i];
            if (u.team == 0) {
                int j = u.units.size();
                while (--j >= 0) {
                    Building b;
                    // Income counts stat 7 of enabled buildings with facing 0 on team-0 maps only.
                    if ((b = (Building) u.units.elementAt(j)).enabled
                            && b.facing == 0) {
                        income += b.getStat(7);
                    }
                }

                j = LevelTable.getGroupCount();
                while (--j >= 0) {
                    int balance = u.resourceCounts[j][0];
                    int threshold = thresholds[j];
                    int hi = threshold * 125 / 100;
                    // Expense scales with count and threshold: count 200, threshold 50 and group
                    // value 10 give 200 * 50 * 10 / 10000 = 10.
                    expense += balance * threshold * LevelTable.getGroupValue(j, 6) / 10000;
                    // Message 10 is queued for any populated group whose peak is at least 20 above
                    // 125 percent of its threshold.
                    if (balance != 0 && peakLevels[j] >= hi + 20) {
                        MessageQueue.enqueue((byte)10, null, true);
                    }
                }
            }
        }
    }

    //==================================================================
    // save / load / quit
    //==================================================================

    public static void saveGame(boolean doSave) {
        if (doSave) {
            if (levelIndex != -1 && !TimeLimit.isEnabled()) {
                Prompt.show();
            }

            // Level -1 uses record 3 and other levels record 2; the old record is deleted first,
            // and deleted again if writing fails, so a half-written save is not left behind.
            BitUtil.deleteRecord(levelIndex == -1 ? 3 : 2);
            try {
                DataOutputStream out;
                (out = BitUtil.openOutput(levelIndex == -1 ? 3 : 2)).writeByte(levelIndex);
                // The field order here must match loadGame exactly; unit and walker counts and
                // walker fields are written as single bytes.
                out.writeByte(units.length);
                for (int i = 0; i < units.length; i++) {
                    units[i].save(out);
                }
                out.writeByte(GameMap.getWalkers().size());
                int j = GameMap.getWalkers().size();
                while (--j >= 0) {
                    Walker w = (Walker) GameMap.getWalkers().elementAt(j);
                    out.writeByte(w.kind);
                    out.writeByte(w.facing);
                    // Map references are written as array indices, with -1 for none, so loadGame
                    // can rebuild them after the maps exist.
                    out.writeByte(indexOfUnit(w.target));
                    out.writeByte(w.startX);
                    out.writeByte(w.startY);
                    out.writeByte(indexOfUnit(w.board));
                    out.writeByte(w.x);
                    out.writeByte(w.y);
                    out.writeByte(w.state);
                    out.writeByte(w.offsetX);
                    out.writeByte(w.offsetY);
                    out.writeByte(w.amountOf(w.facing));
                }
                for (int i = 0; i < 9; i++) {
                    out.writeInt(categoryValues[i]);
                }
                for (int i = 0; i < LevelTable.getGroupCount(); i++) {
                    out.writeShort(thresholds[i]);
                }
                ResourceManager.save(out);
                TaskManager.save(out);
                GameState.writeState(out);
                ProductionJob.saveAll(out);
                out.writeInt(progress);
                out.writeInt(level);
                out.writeInt(time);
                out.writeInt(phase);
                out.writeByte(status);
                out.writeBoolean(running);
                out.writeLong(timer);
                out.writeInt(step);
                BitUtil.closeOutput();
            } catch (IOException ex) {
                ex.getMessage();
                BitUtil.deleteRecord(levelIndex == -1 ? 3 : 2);
            }
        }

        // State is cleared and the load screen started whether or not a save was written.
        resetState();
        GameApp.startLoad(0, 0, 12288);
    }

    public static void returnToMenu(boolean showResults) {
        resetState();
        if (showResults) {
            // With results shown, a non-sixth-state numbered level ticks the time limit, maybe
            // shows the prompt and sends command 21 for the following level; otherwise the load
            // screen starts.
            if (!LevelTable.isSixthState() && levelIndex != -1) {
                TimeLimit.tickCountdown();
                if (!TimeLimit.isEnabled()) {
                    Prompt.show();
                }
                GameApp.handleCommand(21, levelIndex + 1);
            } else {
                GameApp.startLoad(0, 0, 12288);
            }
        } else if (levelIndex == -1) {
            GameApp.startLoad(0, 0, 12288);
        } else {
            // Without results, command 21 is sent for the same level, except level -1, which
            // starts the load screen.
            GameApp.handleCommand(21, levelIndex);
        }
    }

    public static void paint(Graphics g) {
        // Fills the whole screen with a fixed colour before drawing the player map on top.
        SpriteRenderer.fillScreen(g, 495829);
        player.paint(g);
    }

    /**
     * Reads fields in the order saveGame wrote them into the existing categoryValues and
     * thresholds arrays; any failure stops reading and leaves whatever was loaded so far in place.
     */
    public static void loadGame(int state) {
        try {
            DataInputStream in;
            levelIndex = (in = BitUtil.openInput(state)).readByte();
            units = new GameMap[in.readByte()];
            for (int i = 0; i < units.length; i++) {
                GameMap m = units[i] = new GameMap();
                m.load(in);
            }
            int j = in.readByte();
            while (--j >= 0) {
                // Walkers are rebuilt only after every map is loaded, so their stored indices
                // resolve to maps in the new array.
                Walker w = new Walker(in.readByte());
                w.facing = in.readByte();
                byte ref = in.readByte();
                w.target = (ref == -1) ? null : units[ref];
                w.startX = in.readByte();
                w.startY = in.readByte();
                ref = in.readByte();
                w.board = (ref == -1) ? null : units[ref];
                w.x = in.readByte();
                w.y = in.readByte();
                w.state = in.readByte();
                w.offsetX = in.readByte();
                w.offsetY = in.readByte();
                w.addAmount(in.readByte(), w.facing);
                w.restore();
                GameMap.registerWalker(w);
            }
            for (int i = 0; i < 9; i++) {
                categoryValues[i] = in.readInt();
            }
            for (int i = 0; i < LevelTable.getGroupCount(); i++) {
                thresholds[i] = in.readShort();
            }
            // The first map always becomes the player after loading.
            player = units[0];
            ResourceManager.load(in);
            TaskManager.load(in);
            GameState.readState(in);
            ProductionJob.loadAll(in);
            progress = in.readInt();
            level    = in.readInt();
            time     = in.readInt();
            // lastTime is set equal to time so the first update does not try to catch up on the
            // saved clock.
            lastTime = time;
            phase    = in.readInt();
            status   = in.readByte();
            running  = in.readBoolean();
            timer    = in.readLong();
            step     = in.readInt();
        } catch (Throwable t) {
            return;
        }
    }

    public static void openMenu() {
        GameApp.startLoad(6, -2, -1);
    }

    // ---- direction helpers ----------------------------------------

    public static byte getDirection(int fromX, int fromY, int toX, int toY) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        if (dx < 0) return 3;
        if (dx > 0) return 1;
        if (dy < 0) return 0;
        if (dy > 0) return 2;
        return -1;
    }

    public static int getDeltaX(int dir) {
        switch (dir) {
            case 1: return 1;
            case 3: return -1;
            default: return 0;
        }
    }

    public static int getDeltaY(int dir) {
        switch (dir) {
            case 0: return -1;
            case 2: return 1;
            default: return 0;
        }
    }

    public static int getOppositeDirection(int dir) {
        // Adds half a turn: 3 gives 1 and 0 gives 2.
        return (dir + 2) % 4;
    }

    public static byte compareDirection(int a, int b) {
        // A second direction of 1 returns 1 before equality is checked; otherwise equal directions
        // give 0 and any other pair gives 2.
        if (b == 1) return 1;
        if (a == b) return 0;
        return 2;
    }

    private GameWorld() {}
}
