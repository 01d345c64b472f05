/*
 * Pools one MMAPI Player per sound, indexed in step with SoundManager.records, where each sound
 * owns 11 ints: slot 0 a playback state, slot 1 flag bits, slot 2 a content-type code, slot 7 a
 * settings index for volume (-1 for none) and slot 9 a marker read by refresh. create builds and
 * prefetches a player, start sets its volume and plays it, and release stops it and frees it
 * unless flag bit 2 is set. playerUpdate sends end-of-media and error events back to
 * SoundManager.releaseTrack. Both arrays are static and are set by the constructor, so one
 * PlayerPool must be built before any static method runs.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class PlayerPool implements PlayerListener {
	/**
	 * Holds the same array object as SoundManager.records, so writes here are seen there too.
	 */
	private static int[] states = null;
	private static Player[] players = null;

	public PlayerPool() {
		states = SoundManager.records;
		// One player per 11-int record; for example, 33 ints give 3 players.
		players = new Player[states.length / 11];
	}

	public final void release(int index) {
		try {
			int base = index * 11;							// each sound owns 11 int slots
			Player player = players[index];
			// Marked as released before any other check, so the record says 1 even when no player
			// exists.
			states[base] = 1;
			if (player == null || player.getState() == 0) return;
			// 400 is Player.STARTED; a playing sound is stopped before it is freed.
			if (player.getState() == 400) {
				player.stop();
			}
			// With flag bit 2 set, the player is only stopped and stays allocated for reuse.
			if ((states[base + 1] & 2) != 0) {
				return;
			}

			try {
				player.removePlayerListener(this);
				// deallocate moves a PREFETCHED (300) player back to REALIZED (200), so the next
				// check also closes it.
				if (player.getState() == 300) {
					player.deallocate();
				}
				if (player.getState() == 200 || player.getState() == 100) {
					player.close();
				}
				// Cleared so that the next create builds a fresh player.
				players[index] = null;
			} catch (Throwable e) {
				return;
			}
		} catch (Throwable e) {
			return;
		}
	}

	// ## create
	public final void create(int index) {
		try {
			int base = index * 11;
			int flags = states[base + 1];
			Player player = players[index];

			// A flags value of -1 marks a record for which no player is built.
			if (player == null && flags != -1) {
				String type = null;
				// Codes other than these five leave type null.
				switch (states[base + 2]) {
				case 1:
					type = "audio/midi";
					break;
				case 2:
					type = "audio/amr";
					break;
				case 7:
					type = "audio/mpeg";
					break;
				case 4:
					type = "audio/mmf";
					break;
				case 6:
					type = "audio/x-wav";
					break;
				}
				players[index] = Manager.createPlayer(SoundManager.openEntry(index), type);
				player = players[index];
				// Each step has its own try block, so a failure in one still lets the later steps
				// and the listener registration run.
				try {
					player.realize();
				} catch (Throwable n) {
				}
				try {
					player.prefetch();
				} catch (Throwable n) {
				}
				try {
					player.setLoopCount(1);
				} catch (Throwable n) {
				}
				player.addPlayerListener(this);
			}
		} catch (Throwable e) {
			return;
		}
	}

	// ## start
	public final void start(int index) {
		try {
			Player player = players[index];
			int state = 0;
			if (player != null) {
				state = player.getState();
			}
			if (player == null) {
				return;
			}
			try {
				// PREFETCHED, CLOSED and STARTED players skip create; any other state goes through
				// it.
				if (state == 300 || state == 0 || state == 400) {
				} else {
					create(index);
				}
			} catch (Throwable n) {
			}
			try {
				int base = index * 11;
				if (states[base + 7] != -1) {
					int volume;
					// When flag bits 16 and 32 are both set (mask 48), the louder of settings 4
					// and 5 is used.
					if ((states[base + 1] & 48) == 48) {
						volume = Math.max(GameApp.getSetting(4), GameApp.getSetting(5));
					} else {
						volume = GameApp.getSetting(states[base + 7]);
					}
					((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
				}
			} catch (Throwable n) {
			}
			player.start();
			// State 0 marks the sound as playing; pauseAll, handleCommand and resumeActive look
			// for it.
			states[index * 11] = 0;
		} catch (Throwable e) {
			return;
		}
	}

	// ## pauseAll
	public static void pauseAll() {
		for (int i = 0; i < SoundManager.count; i++) {
			// Only playing sounds are unloaded and marked 3, so resumeAll restarts exactly those.
			if (states[i * 11] == 0) {
				SoundManager.unload(i);
				states[i * 11] = 3;
			}
		}
	}

	public static void resumeAll() {
		for (int i = 0; i < SoundManager.count; i++) {
			if (states[i * 11] == 3) {
				SoundManager.play(i);
			}
		}
	}

	// ## playerUpdate
	public void playerUpdate(Player player, String event, Object data) {
		try {
			int index = -1;
			// Maps the player back to its index; events from players not in the pool are ignored.
			for (int i = 0; i < SoundManager.count; i++) {
				if (players[i] == player) {
					index = i;
					break;
				}
			}
			if (index != -1 && (event.equals("endOfMedia") || event.equals("error"))) {
				SoundManager.releaseTrack(index);
			}
		} catch (Throwable e) {
			return;
		}
	}

	public static void handleCommand(int command, int track) {
		VolumeControl volume = null;
		int soundIndex = -1;
		// Command 4 reuses a playing sound with flag bit 16; if there is none, it plays track and
		// uses that index.
		if (command == 4) {
			for (int i = 0; i < players.length; i++) {
				if (states[i * 11] == 0 && (states[i * 11 + 1] & 16) != 0) {
					soundIndex = i;
					break;
				}
			}
			if (soundIndex == -1) {
				soundIndex = track;
				SoundManager.play(track);
			}
			if (soundIndex != -1) {
				int trackIndex = soundIndex * 11;
				if (states[trackIndex + 7] != -1) {
					volume = (VolumeControl) players[soundIndex].getControl("VolumeControl");
					volume.setLevel(GameApp.getSetting(states[trackIndex + 7]));
				}
			}
		} else {
			SoundManager.play(track);
		}
	}

	// ## refresh
	public final void refresh() {
		int released = 0;
		for (int i = 0; i < players.length; i++) {
			int base = i * 11;
			if (states[base + 9] == 0) {
				if (players[i] != null) {
					players[i].close();
				}
				players[i] = null;
			} else if (states[base + 9] == 1 && players[i] == null) {
				create(i);
			}
			// Progress climbs from 66 toward 100; with 3 players it reports 66, 77 and 88.
			GameApp.setLoadProgress(i * 34 / players.length + 66);
		}
	}

	public static void resumeActive() {
		// Does nothing while setting 4 is 0 or less.
		if (GameApp.getSetting(4) > 0) {
			VolumeControl volume = null;
			int found = -1;
			for (int i = 0; i < players.length; i++) {
				if (states[i * 11] == 0 && (states[i * 11 + 1] & 16) != 0) {
					found = i;
					break;
				}
			}
			if (found != -1) {
				int base = found * 11;
				if (states[base + 7] != -1) {
					volume = (VolumeControl) players[found].getControl("VolumeControl");
					volume.setLevel(GameApp.getSetting(states[base + 7]));
				}
			}
			SoundManager.playRandom(SoundManager.getCurrentTrack());
		}
	}
}
