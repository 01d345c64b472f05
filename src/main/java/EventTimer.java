/**
 * Keeps a time-ordered queue of pending sounds as two parallel IntVectors: secondaryQueue holds
 * play times in ascending order, and primaryQueue holds the track ids at the same indices, so
 * every insert or removal must touch both. scheduleNext periodically queues an ambient or
 * damaged-building sound through insertSorted. processDueEvents pops the head and plays it once
 * its time has passed. reset clears both queues and restarts the tick deadlines.
 */
public final class EventTimer {
	private static IntVector primaryQueue;
	private static IntVector secondaryQueue;
	private static int nextSlowTick;
	private static int nextFastTick;
	private static int quarterIndex;
	private static int hourIndex;

	public static void scheduleNext() {
		// The deadline is set 10000 ahead, and this test needs more than 10000 past it, so
		// successive runs are over 20000 frame-time units apart.
		if (GameApp.frameTime - nextFastTick > 10000) {
			nextFastTick = GameApp.frameTime + 10000;
			if (BitUtil.randomInt(10) == 0) {
				insertSorted(GameApp.frameTime, 7);
				return;
			} else {
				// Looks at no more than 1000 units, starting at a random offset and wrapping with
				// the modulo. The first damaged unit whose stat 16 is not -1 supplies the sound,
				// and track 7 is the fallback.
				int scanCount = Math.min(
						1000, GameWorld.getPlayer().units.size());
				int offset = BitUtil.randomInt(GameWorld.getPlayer().units.size());
				for (int i = 0; i < scanCount; i++) {
					Building unit = (Building) GameWorld.getPlayer()
							.units.elementAt(
									(i + offset) % GameWorld.getPlayer()
											.units.size());
					if (unit.damaged) {
						int sound = unit.getStat(16);
						if (sound != -1) {
							insertSorted(GameApp.frameTime, sound);
							return;
						}
					}
				}
			}
			insertSorted(GameApp.frameTime, 7);
		}
	}

	public static void processDueEvents() {
		if (GameApp.frameTime - nextSlowTick > 100) {
			nextSlowTick = GameApp.frameTime + 100;
			IntVector tq = secondaryQueue;
			if (tq.size > 0 && tq.first() < GameApp.frameTime) {
				tq.removeAt(0);
				int trackId = primaryQueue.first();
				primaryQueue.removeAt(0);
				if (trackId >= 0) {
					SoundManager.play(trackId);
				}
			}
		}
	}

	public static void insertSorted(int time, int trackId) {
		int i = 0;
		int playTime = 0;
		for (i = 0; i < secondaryQueue.size;
				i++) {
			playTime = secondaryQueue.get(i);
			// An entry that starts less than 500 before the new time counts as overlapping. If its
			// track is shorter, the new entry overwrites it in place; otherwise the new entry is
			// inserted ahead of it.
			if ((playTime < time)
					&& (playTime + 500 > time)) {
				if (SoundManager.getDuration(
						primaryQueue.get(i)) < SoundManager.getDuration(
								trackId)) {
					secondaryQueue.set(time, i);
					primaryQueue.set(trackId, i);
					return;
				}
				secondaryQueue.insertAt(time, i);
				primaryQueue.insertAt(trackId, i);
				return;
			}
			if (playTime > time) {
				break;
			}
		}
		secondaryQueue.insertAt(time, i);
		primaryQueue.insertAt(trackId, i);
	}

	public static void reset() {
		primaryQueue.clear();
		secondaryQueue.clear();
		nextSlowTick = GameApp.frameTime + 500;
		nextFastTick = GameApp.frameTime + 10000;
		// Gives frameTime/150000 mod 4 and frameTime/600000 mod 12, with 0 mapped to 4 and 12; at
		// frameTime 0 the results are 4 and 12.
		quarterIndex = GameApp.frameTime / 10 / 1000 / 15 % 4;
		hourIndex = GameApp.frameTime / 10 / 1000 / 60 % 12;
		if (quarterIndex == 0) {
			quarterIndex = 4;
		}
		if (hourIndex == 0) {
			hourIndex = 12;
		}
	}

	public static void refreshStatus() {
		if (ProductionJob.jobs.size() != 0 && SoundManager.isEnabled()) {
			SoundManager.setTrack(3);
		} else {
			SoundManager.setTrack(2);
		}
	}

	static {
		primaryQueue = new IntVector();
		secondaryQueue = new IntVector();
	}
}
