/**
 * Turns key events into actions for binding groups. setKey records presses and releases in
 * bitmasks, and processInput runs each frame to fold them into the held set. It then calls GameApp
 * handlers for each group on first press, hold, double press or release. buildKeyTables must run
 * once beforehand, because it rewrites each group in place so that slot 3 holds a bitmask of the
 * group's key indices.
 */
public final class KeyState {
	private KeyState() {}
	
	private static int currentMask = 0;
	private static int pendingMask = 0;
	private static int latchedMask = 0;
	private static int activeMask = 0;
	private static int previousMask = 0;
	
	/**
	 * Each group starts as {id, flags, time, keyCode...}. A key's bit is its pair index in
	 * keyBindings, so one int mask holds at most 32 keys.
	 */
	public static void buildKeyTables() {
		for (int idx = KeyTables.bindingGroups.length; --idx >= 0;) {
			int[] entry = KeyTables.bindingGroups[idx];
			int[] expanded = new int[4];
			KeyTables.bindingGroups[idx] = expanded;
			System.arraycopy(entry, 0, expanded, 0, 3);
			for (int k = entry.length; --k >= 3;) {
				expanded[3] |= 1 << indexOfKey(entry[k]);
			}
		}
	}
	
	public static void processInput() {
		previousMask = activeMask;
		activeMask = 0;
		currentMask |= pendingMask;
		// Latched keys that are no longer held are dropped. Latched keys not pressed again this
		// frame are then cleared from both masks, which is how setKey(code, false) ends a hold.
		if (latchedMask != 0) {
			latchedMask &= currentMask;
			int settled = latchedMask & ~pendingMask;
			latchedMask &= ~settled;
			currentMask &= ~settled;
		}
		pendingMask = 0;
		int keys = currentMask;
		for (int idx = KeyTables.bindingGroups.length; --idx >= 0;) {
			boolean triggered = false;
			// A group counts as held over from the last frame only if none of its keys is latched,
			// so a latched key that is pressed again starts a fresh press.
			boolean wasActive = ((previousMask & (1 << idx)) != 0) && ((latchedMask & KeyTables.bindingGroups[idx][3]) == 0);
			int[] entry = KeyTables.bindingGroups[idx];
			int flags = entry[1];
			boolean isActive = (entry[3] & keys) != 0;
			if (isActive) {
				activeMask |= 1 << idx;
				if (wasActive) {
					if ((flags & 2) != 0) {
						triggered = GameApp.handleKey(entry[0], false, true);
					}
				} else {
					boolean isDouble = false;
					int now = GameApp.frameTime;
					if ((flags & 4) != 0) {
						int prevTime = entry[2];
						// a second press within 500 ms counts as a double press unless another key was pressed in between
						if (now - prevTime <= 500) {
							isDouble = true;
							for (int k = KeyTables.bindingGroups.length; --k >= 0;) {
								if (KeyTables.bindingGroups[k][2] > prevTime && (KeyTables.bindingGroups[k][3] & entry[3]) == 0) {
									isDouble = false;
									break;
								}
							}
						}
					}
					entry[2] = now;
					if (((flags & 1) != 0) || isDouble) {
						triggered = GameApp.handleKey(entry[0], isDouble, false);
					}
				}
			} else if (wasActive) {
				triggered = GameApp.handleTouch(entry[0]);
			}
			// A true result latches every held key and ends the scan, so lower-index groups are
			// skipped for this frame and keep a zero activeMask bit.
			if (triggered) {
				latchKeys();
				break;
			}
		}
	}
	
	private static int indexOfKey(int keyCode) {
		for (int idx = KeyTables.keyBindings.length; (idx -= 2) >= 0;) {
			if (KeyTables.keyBindings[idx] == keyCode) return idx >> 1;
		}
		return -1;
	}
	
	/**
	 * A press latches all held keys before adding its own bit to pending. Passing false only marks
	 * the key latched, for the next processInput to clear.
	 */
	public static void setKey(int keyCode, boolean forceLatch) {
		int idx = indexOfKey(keyCode);
		if (forceLatch) {
			latchKeys();
			pendingMask |= 1 << idx;
		} else {
			latchedMask |= 1 << idx;
		}
	}
	
	public static void latchKeys() {
		latchedMask |= currentMask | pendingMask;
	}
	
	public static String describeEntry(int idx, int footerText) {
		StringBuffer sb = new StringBuffer();
		int[] labels = KeyTables.groupMembersA[idx];
		for (int k = 0, last = labels.length; k < last; ++k) {
			sb = sb.append(TextBundle.getString(labels[k]));
			if (k + 1 < last) sb = sb.append(',').append(' ');
		}
		if (footerText != -1) {
			sb = sb.append(':').append('\n').append(TextBundle.getString(footerText));
		}
		return sb.append('\n').append('\n').toString();
	}
}
