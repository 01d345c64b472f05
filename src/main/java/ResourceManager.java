/*
 * Tracks nine resource slots and applies packed resource keys to them. Every change runs clampAll,
 * which keeps slot 0 within 0..50000 and the others within 0..capacity, then reports the signed
 * change through GameState.dispatchKey. capacity is rebuilt by recountTotal only after enable
 * marks it dirty. tick switches phaseOn at random game levels and, when turning it on, reloads
 * recoveryValues and maxValues from the active and pending bonus lists. save and load handle the
 * same fields in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ResourceManager {
	private static boolean dirty;
	/**
	 * Indexed by the slot bits of a key.
	 */
	private static int[] currentValues = new int[9];
	private static int[] maxValues = new int[9];
	private static int[] recoveryValues = new int[9];
	private static int[] bonusValues = new int[9];
	private static int[] activeBonus;
	private static int[] pendingBonus;
	public static int capacity;
	private static boolean phaseOn;
	private static int onMinTicks;
	private static int onRangeTicks;
	private static int offMinTicks;
	private static int offRangeTicks;
	private static int nextPhaseTick;
	/**
	 * Rows are indexed by slot. Column 0 is the text id used by itemName, column 1 is the sprite
	 * frame from itemValue, and column 2 is itemFlag; itemField reads any column.
	 */
	private static final int[][] itemTable =
		{{267, 5, -1, 1, 1},
			{273, 0, -1, 20, 2}, {272, 1, -1, 50, 5}, {269, 2, -1, 100, 10},
			{265, 18, -1, 40, 4}, {270, 17, -1, 80, 8},
			{268, 24, -1, 120, 12}, {271, 8, -1, 200, 20},
			{266, 22, -1, 400, 40}};
	public static int limit;

	public static final void reset() {
		limit = 110;
		capacity = 0;
		LevelTable.setActive();
		// Leaves capacity at 0, so clampAll zeroes slots 1 to 8 until recountTotal runs.
		for (int src = 0; src < currentValues.length; src++) {
			currentValues[src] = 0;
		}
		phaseOn = false;
		for (int slot = 0; slot < currentValues.length; slot++) {
			bonusValues[slot] = 0;
			recoveryValues[slot] = 0;
			maxValues[slot] = 0;
		}
		activeBonus = null;
		pendingBonus = null;
		nextPhaseTick = -1;
		onMinTicks = 0;
		onRangeTicks = 0;
		offMinTicks = 0;
		offRangeTicks = 0;
	}

	public static void enable() {
		dirty = true;
	}

	public static void recountTotal() {
		if (dirty) {
			dirty = false;
			capacity = 0;
			// Sums stat 8 of every state-0 building with flag 2 across all GameWorld maps.
			int wi = GameWorld.getUnitCount();
			while (--wi >= 0) {
				GameMap world = GameWorld.getUnit(wi);
				int bi = world.units.size();
				while (--bi >= 0) {
					Building b = (Building) world.units.elementAt(bi);
					if (b.state == 0 && b.hasFlag(2)) {
						capacity += b.getStat(8);
					}
				}
			}
			clampAll();
		}
	}

	// specPacked holds the amount to take in bits 0-7 and the minimum required in bits 8-15.
	public static int consume(int resourceKey, int specPacked) {
		int slot = resourceKey >> 16;
		int cost = (specPacked >> 0) & 255;
		int required = (specPacked >> 8) & 255;
		// For example, spec 0x030A means take up to 10 and require 3. A stock of 7 gives 7, while
		// a stock of 2 returns 0 and changes nothing.
		int actual = Math.min(cost, currentValues[slot]);
		if (actual < required) {
			return 0;
		}
		currentValues[slot] -= actual;
		clampAll();
		GameState.dispatchKey(resourceKey, -actual);
		return actual;
	}

	public static int tryConsume(int resourceKey, int amount) {
		int slot = resourceKey >> 16;
		// All or nothing: nothing is taken unless the full amount is in stock.
		if (amount <= currentValues[slot]) {
			currentValues[slot] -= amount;
			clampAll();
			GameState.dispatchKey(resourceKey, -amount);
			return amount;
		}
		return 0;
	}

	public static int refill(int slot,
			int amount) {
		// slot is a full key. Free space is capacity minus stock, and message 4 is queued when the
		// request fills or exceeds it. For example, capacity 100, stock 90 and amount 20 add 10.
		int available = capacity - currentValues[slot >> 16];
		if (available <= amount) {
			MessageQueue.enqueue((byte) 4, null, true);
		}
		int actual = Math.max(0, Math.min(available, amount));
		currentValues[slot >> 16] += actual;
		clampAll();
		GameState.dispatchKey(slot, actual);
		return actual;
	}

	public static int takeFrom(int amount, MapObject item) {
		// Floors item.value at 0 and always returns the requested amount.
		item.value = Math.max(0, item.value - amount);
		return amount;
	}

	// Resource keys pack the slot in bits 16-23 and the amount in bits 0-15.
	public static int typeMask(int key) {
		// Keeps bits 24 and up.
		return key & ~((1 << 24) - 1 << 0);
	}

	public static int amountOf(int key) {
		return key & (1 << 16) - 1;
	}

	public static int groupMask(int value) {
		// Keeps only bits 16 to 23.
		return value & ((1 << 8) - 1) << 16;
	}

	public static int itemField(int key, int field) {
		int cat = key >> 16;
		return itemTable[cat][field];
	}

	public static String itemName(int key) {
		int cat = key >> 16;
		return TextBundle.getString(itemTable[cat][0]);
	}

	public static int itemValue(int key) {
		int cat = key >> 16;
		return itemTable[cat][1];
	}

	public static int itemFlag(int key) {
		int cat = key >> 16;
		return itemTable[cat][2];
	}

	public static int displayAmount(int key) {
		// Slot 0 shows its amount raw, while other slots divide by 100, so slot 2 with amount 1234
		// shows 12.
		switch (key & 255 << 16) {
		case 0:
			return key & (1 << 16) - 1;
		default:
			return (key & (1 << 16) - 1) / 100;
		}
	}

	public static int displayScale(int typeKey) {
		switch (typeKey & 255 << 16) {
		case 0:
			return 1;
		default:
			return 100;
		}
	}

	/**
	 * Builds a key carrying the stock currently held in that key's slot.
	 */
	public static int stateBits(int key) {
		int value = key & 255 << 16;
		int slot = value >> 16;
		return currentValues[slot] | value;
	}

	public static int countOf(int key) {
		int cat = key >> 16;
		return currentValues[cat & 255];
	}

	public static void setAll(int[] items) {
		for (int i = 0; i < items.length; i++) {
			int kind = (items[i] >> 16) & 255;
			currentValues[kind] =
					(items[i] >> 0) & (1 << 16) - 1;
		}
		clampAll();
	}

	public static boolean canAfford(int[] costs) {
		for (int i = 0; i < costs.length; i++) {
			int cat = (costs[i] >> 16) & 255;
			int amount = (costs[i] >> 0) & (1 << 16) - 1;
			// Read-only check; the first short entry returns false.
			if ((currentValues[cat] & (1 << 16) - 1) < amount) {
				return false;
			}
		}
		return true;
	}

	public static void add(int delta) {
		int slot = (delta >> 0) & 0;
		int value = (delta >> 16) & 255;
		int amount = (delta >> 0) & (1 << 16) - 1;
		// Bits 16 to 23 pick the slot, and dispatchKey receives the whole key with the amount.
		currentValues[value] += amount;
		clampAll();
		GameState.dispatchKey(delta, amount);
	}

	public static void subtract(int value) {
		int slot = (value >> 0) & 0;
		int group = (value >> 16) & 255;
		int amount = (value >> 0) & (1 << 16) - 1;
		currentValues[group] -= amount;
		clampAll();
		GameState.dispatchKey(value, -amount);
	}

	public static void subtractAll(int[] resources) {
		for (int i = 0; i < resources.length; i++) {
			// Entries equal to -1 are skipped, and the clamp runs after each entry.
			if (resources[i] != -1) {
				int res = resources[i];
				int slot = (res >> 0) & 0;
				int group = (res >> 16) & 255;
				int amount = (res >> 0) & (1 << 16) - 1;
				currentValues[group] -= amount;
				clampAll();
				GameState.dispatchKey(res, -amount);
			}
		}
	}

	private static void clampAll() {
		for (int i = 0; i < currentValues.length; i++) {
			if (i == 0) {
				currentValues[i] = Math.min(currentValues[i], 50000);
				currentValues[i] = Math.max(currentValues[i], 0);
			} else {
				currentValues[i] =
						Math.min(currentValues[i], capacity);
				currentValues[i] = Math.max(currentValues[i], 0);
			}
		}
	}

	public static void fillDefaults() {
		// Adds 1000 to slots 8 down to 1, leaving slot 0 alone; the clamp caps each slot at
		// capacity.
		for (int i = 9; --i >= 0;) {
			if (i != 0) {
				add(1000 << 0 |
						i << 16);
			}
		}
	}

	public static void setBonuses(int[] bonuses) {
		for (int i = 0; i < bonuses.length; i++) {
			// When a slot appears more than once, the later entry wins.
			int g = (bonuses[i] >> 16) & 255;
			bonusValues[g] =
					(bonuses[i] >> 0) & (1 << 16) - 1;
		}
	}

	public static void tick() {
		// -1 turns the phase timer off.
		if (nextPhaseTick == -1) {
			return;
		}
		if (phaseOn) {
			if (GameWorld.level < nextPhaseTick) {
				return;
			}
			nextPhaseTick = GameWorld.level + BitUtil.randomRange(onMinTicks,
					onRangeTicks);
			phaseOn = false;
		} else {
			if (GameWorld.level < nextPhaseTick) {
				return;
			}
			nextPhaseTick = GameWorld.level + BitUtil.randomRange(offMinTicks,
					offRangeTicks);
			phaseOn = true;
			int[] active = activeBonus;
			if (active != null) {
				// Zeroed first so that slots missing from the list end at 0; maxValues is handled
				// the same way.
				for (int i = 0; i < recoveryValues.length; i++) {
					recoveryValues[i] = 0;
				}
				for (int i = 0; i < active.length; i++) {
					int g = (active[i] >> 16) & 255;
					recoveryValues[g] =
							(active[i] >> 0) & (1 << 16) - 1;
				}
			}
			int[] pending = pendingBonus;
			if (pending != null) {
				for (int i = 0; i < maxValues.length; i++) {
					maxValues[i] = 0;
				}
				for (int i = 0; i < pending.length; i++) {
					int g = (pending[i] >> 16) & 255;
					maxValues[g] =
							(pending[i] >> 0) & (1 << 16) - 1;
				}
			}
		}
		// Runs on every phase switch.
		SoundManager.play(8);
	}

	public static void save(DataOutputStream os) throws IOException {
		// Clamps before writing so saved values are within range.
		clampAll();
		BitUtil.writeIntArray(os, currentValues);
		BitUtil.writeIntArray(os, maxValues);
		BitUtil.writeIntArray(os, recoveryValues);
		os.writeInt(capacity);
		os.writeInt(limit);
		os.writeBoolean(phaseOn);
		os.writeInt(nextPhaseTick);
		os.writeInt(onMinTicks);
		os.writeInt(onRangeTicks);
		os.writeInt(offMinTicks);
		os.writeInt(offRangeTicks);
		BitUtil.writeIntArray(os, pendingBonus);
		BitUtil.writeIntArray(os, activeBonus);
		os.writeInt(Prompt.shownMask);
	}

	public static void load(DataInputStream is) throws IOException {
		// Replaces the arrays with whatever lengths were stored.
		currentValues = BitUtil.readIntArray(is);
		maxValues = BitUtil.readIntArray(is);
		recoveryValues = BitUtil.readIntArray(is);
		capacity = is.readInt();
		limit = is.readInt();
		phaseOn = is.readBoolean();
		nextPhaseTick = is.readInt();
		onMinTicks = is.readInt();
		onRangeTicks = is.readInt();
		offMinTicks = is.readInt();
		offRangeTicks = is.readInt();
		pendingBonus = BitUtil.readIntArray(is);
		activeBonus = BitUtil.readIntArray(is);
		Prompt.shownMask = is.readInt();
	}

	private ResourceManager() {
	}
}
