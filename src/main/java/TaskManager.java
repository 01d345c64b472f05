import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Basic AI skeleton for use in game simulation phase
 *
 */
public final class TaskManager {
    private static int interval;
    private static int nextUpdate;
    private static int threshold;
    private static int minDemand;
    private static int maxTransfer;
    private static int chance;
    private static int batchSize;
    private static int target;
    private static int cap;
    private static int budget;

    /**
     * Only cleared, saved and restored in this class; its contents persist with the other fields.
     */
    private static IntVector queue = new IntVector(10,20);

    /**
     * Enable the task manager
     * @param startTs Timestep after which the manager is allowed to start
     * @param updateTs Number of timesteps between updates
     * @param threshold Stored threshold value
     * @param minNeed Minimum amount needed before a piece pulls cargo
     * @param transferLimit Maximum amount pulled by a piece at one time
     * @param growth Maximum amount added to a building per update
     * @param funding Target amount for a map
     */
    public static void start(int startTs, int updateTs, int threshold,
                        int minNeed, int transferLimit, int growth, int funding) {
		queue.clear();

        // Updates begin once level exceeds this: level 5 with startTs 3 gives the first update at
        // level 9.
        TaskManager.nextUpdate = GameWorld.level + startTs;
        TaskManager.interval = updateTs;
        TaskManager.threshold = threshold;
        // Within this class only load sets chance afterwards, so tryRandomEvent stays inactive
        // after start.
        TaskManager.chance = 0;
        TaskManager.minDemand = minNeed;
        TaskManager.maxTransfer = transferLimit;
        TaskManager.batchSize = growth;
        TaskManager.target = funding;
        // With cap at MAX_VALUE and budget 0, the transfer branch of dispatchWorker and
        // onItemMoved stay inactive until setLimits.
        TaskManager.cap = Integer.MAX_VALUE;
        TaskManager.budget = 0;
    }

    public static void setLimits(int maxWorkers, int stockpileLimit) {
        TaskManager.cap = maxWorkers;
        TaskManager.budget = stockpileLimit;
    }

    /**
     * Perform scheduled updates after an end turn
     */
    public static void update() {
        /* Don't make changes when disabled or before the interval has passed.
         */
        if (TaskManager.nextUpdate == -1) {
            return;
        }
        if (GameWorld.level > nextUpdate) {
            // The next update is scheduled from the current level, so skipped levels do not
            // trigger catch-up updates.
            nextUpdate = GameWorld.level + interval;

            GameMap map;

			for (int i = GameWorld.getUnitCount(); --i >= 0;) {
				map = GameWorld.getUnit(i);

				// Per map, supply runs first, then levels are adjusted, and workers are dispatched
				// only when the map owns kind 2.
				supply(map);
				adjustLevels(map);
                if ((map.countOwned(2) > 0)) {
                    dispatchWorker(map);
                }
			}
        }
    }

    /**
     * Handle supply and inventory management for the specified map
     * @param map The map being considered for supply drops
     */
    public static void supply(GameMap map) {
        // Nothing is added once the moves for kind 2 reach or exceed target.
        int needed = target - map.countMovesFor((byte) 2);
		if (needed <= 0) {
            return;
        }
		
        // Only kind-4 buildings facing 2 without a mover receive supply.
        for (int i = map.units.size(); --i >= 0;) {
            Building supplier = (Building)map.units.elementAt(i);

            if ((supplier.kind != 4) ||
                    (supplier.facing != 2) ||
                    (supplier.mover != null)) {
                continue;
            }

            // Add up to one batch, limited by the free capacity and the
            // remaining need
            int amount = Math.min(Math.min(
						batchSize,
                        supplier.getStat(15) -
						            supplier.amountOf(2)), needed);
		    // Batch 5, free space 3 and need 10 give 3; the loop then continues with need 7.
		    supplier.addAmount(amount, 2);

            // Stops as soon as the need is covered, so buildings earlier in the list may get
            // nothing.
            if ((needed -= amount) <= 0) {
                return;
            }
        }
    }

    /**
     * Refill buildings that have a linked unit and let the stock of the
     * other kind-4 buildings of the map decay by one
     * @param map The map to be handled
     */
    private static void adjustLevels(GameMap map) {
        Vector factories = new Vector();

		for (int i = map.units.size(); --i >= 0;) {
            Building unit = (Building)map.units.elementAt(i);

		    // A building with a mover gets a full stat-15 amount; other kind-4 buildings lose one,
		    // never dropping below 0.
		    if (unit.mover != null) {
                unit.addAmount(
                    unit.getStat(15),
						2);
			} else if (unit.kind == 4) {
                unit.setCargo(
                    Math.max(0, unit.amountOf(2) - 1),
                    2);
            }
        }
    }

    /**
     * Transfer a free worker to another city
     * @param map The map from which the worker is coming
     */
    public static void dispatchWorker(GameMap map) {
		Vector splitList = map.unitsOfType(0);

        BoardPiece split = null;
		// The capital is removed only when other candidates exist, so a lone capital can still be
		// picked.
		if (splitList.size() > 1) {
            if (map.capital != null) {
				splitList.removeElement(map.capital);
            }
        }

        if (splitList.size() > 0) {
			split = (BoardPiece)splitList.elementAt(
	                   BitUtil.random(splitList.size()));
        }
		// With no candidate at all, the capital is used unless it faces 2.
		if ((split == null) && (map.capital != null) &&
            (map.capital.facing != 2)) {
            split = map.capital;
        }

		if (split != null) {
            int stationed = map.unitsOfType(2).size();
            int requests = map.countOwned(2);
            // On team 2, stationed kind-2 units do not count as requests.
            if (map.team == 2) {
                requests -= stationed;
            }
            // Requests 7, minimum 3 and limit 5 pull 5; requests below the minimum pull nothing.
            if (requests >= minDemand) {
                split.pullAmount(Math.min(requests, maxTransfer), 2);
            }
            // Once a piece is found the transfer branch never runs, whether or not anything was
            // pulled.
            return;
        }

        // The transfer needs a budget, no moves for kind 0, and kind-2 moves at or above cap.
        if ((budget > 0) && (map.countMovesFor((byte) 0) == 0)) {
            if (map.countMovesFor((byte) 2) >= cap) {
                Vector splits = map.unitsOfType(2);

                BoardPiece from = null;
                GameMap to = null;
                Vector targets = new Vector();


                // Destinations are the other maps of team 0; with none, nothing is taken.
                for (int i = GameWorld.getUnitCount(); --i >= 0;) {
                    if ((GameWorld.getUnit(i).team == 0) &&
                        (GameWorld.getUnit(i) != map)) {
                        targets.addElement(GameWorld.getUnit(i));
                    }
                }

                if (targets.size() > 0) {
                    to = (GameMap)(targets.elementAt(BitUtil.random(targets.size())));
                }
                if (to == null) {
                    return;
                }
                int moveSource = 0;
                int amount;

                /* Take cargo from the pieces on the source map until the
                 * budget is met.
                 */
		for (int i = splits.size(); --i >= 0;) {
                    from = (BoardPiece)splits.elementAt(i);
                    if (from.amountOf(2) > 0) {
                        // Budget 10 with 4 already taken and moveCounter 3 takes 3; pieces not
                        // facing 2 contribute nothing.
                        amount = budget - moveSource;
                            if (2 == from.facing) {
                                if (amount > from.moveCounter)
                                    amount = from.moveCounter;
                                from.moveCounter -= amount;
                            } else {
                                amount = 0;
                            }
                        moveSource += amount;
                    }
                    if (moveSource >= budget) {
                        break;
                    }
                }

                // Levels are adjusted after cargo is taken and before walkers are created.
                adjustLevels(map);

                // Now's the time to actually generate workers.
                Walker xmitQueue;
                while (moveSource > 0) {
                    xmitQueue = new Walker((byte) 1, (byte) 2);
                    // 25 units with capacity 10 become walkers carrying 10, 10 and 5.
                    amount = (moveSource > xmitQueue.getCapacity()) ?
                        xmitQueue.getCapacity() : moveSource;
                    moveSource -= amount;
                    xmitQueue.addAmount(amount, 2);
                    map.placeWalker(xmitQueue);
                    xmitQueue.moveTo(to);
                }
            }
        }
    }


    /**
     * Dispatch workers again when a walker in state 2 is added to a map of
     * team 0 and a budget is set.
     * @param item The cargo being moved
     * @param to The unit to which the item has just been added
     */
    public static void onItemMoved(Walker item, GameMap to) {
        if ((item.state == 2) &&
                (to.team == 0)) {
            // A budget of 0 keeps arriving walkers from triggering a dispatch.
            if (budget != 0) {
                dispatchWorker(to);
            }
        }
    }

    /**
     * Resets the given building with the configured percentage chance
     * @param map The building that may be reset
     */
    public static void tryRandomEvent(Building map) {
        // The chance value is compared against BitUtil.random(100), so 0 means no reset.
        if (BitUtil.random(100) < chance) {
            map.resetFlows();
        }
    }
	
	/**
	 * Field order must match load exactly; the queue is written as its size followed by each
	 * value.
	 */
	public static void save(DataOutputStream os) throws IOException {
        os.writeInt(interval);
        os.writeInt(nextUpdate);
        os.writeInt(threshold);
        os.writeInt(minDemand);
        os.writeInt(maxTransfer);
        os.writeInt(chance);
        os.writeInt(batchSize);
        os.writeInt(target);
        os.writeInt(cap);
        os.writeInt(budget);
        os.writeInt(queue.size);

        for (int i = 0; i < queue.size; i++) {
            os.writeInt(queue.get(i));
        }
	}

	/**
	 * Reads in save order; the queue is cleared first, so a load replaces its contents.
	 */
	public static void load(DataInputStream is) throws IOException {
        TaskManager.interval = is.readInt();
        TaskManager.nextUpdate = is.readInt();
        TaskManager.threshold = is.readInt();
        TaskManager.minDemand = is.readInt();
        TaskManager.maxTransfer = is.readInt();
        TaskManager.chance = is.readInt();
        TaskManager.batchSize = is.readInt();
        TaskManager.target = is.readInt();
        TaskManager.cap = is.readInt();
        TaskManager.budget = is.readInt();

        int len = is.readInt();

        queue.clear();
        for (int i = 0; i < len; i++) {
            queue.add(is.readInt());
        }

	}
    private TaskManager() {
    }
}
