/*
 * Plays sound tracks through a PlayerPool created by reflection, using an index read from resource
 * "/st" and clip data read from "/s". The index is a flat int array with 11 slots per track. Slot
 * 0 is the in-use state, compared with 0. Slot 1 holds flags, slot 3 a priority, slot 4 a group
 * id, slot 5 a follow-up track and slot 10 an alias. play checks settings, groups and a two-clip
 * limit before handing a track to the pool. releaseTrack, when a clip ends, chains into more
 * tracks.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class SoundManager {

    private static DataInputStream stream = null;
    private static int streamIndex = -1;
    protected static int count = 0;
    /**
     * Eleven ints per track; slot 0 is set to -1 by loadIndex and only read here afterwards.
     */
    protected static int[] records = null;

    /**
     * Stays null if PlayerPool cannot be loaded, which turns every playback method into a no-op.
     */
    private static PlayerPool handler = null;

    /**
     * Holds a group id passed to playRandom, not a track index.
     */
    private static int currentTrack = -1;
    private static int lastTrack = -1;

    /**
     * Reads count and one record per track; a first byte of -1 marks an empty entry, filled with
     * defaults that disable it through slot 2. Any read error is swallowed.
     */
    public static final void loadIndex() {
        try {
            DataInputStream d = new DataInputStream(BitUtil.openResource("/st"));

            count = d.readShort();
            records = new int[count * 11];

            int i = 0;
            while (i < count) {
                int i0 = i * 11;
                records[i0 + 1] = d.readByte();

                if (records[i0 + 1] != -1) {
                    records[i0 + 2] = d.readByte();
                    records[i0 + 3] = d.readByte();
                    records[i0 + 4] = d.readByte();
                    records[i0 + 5] = d.readByte();
                    records[i0 + 6] = d.readInt();
                    records[i0 + 7] = d.readByte();
                    records[i0 + 9] = 0;
                    records[i0] = -1;
                    records[i0 + 10] = d.readByte();
                } else {
                    records[i0 + 1] = 0;
                    records[i0 + 2] = -1;
                    records[i0 + 3] = 0;
                    records[i0 + 4] = -1;
                    records[i0 + 5] = -1;
                    records[i0 + 6] = -1;
                    records[i0 + 7] = -1;
                    records[i0 + 9] = 0;
                    records[i0] = -1;
                    records[i0 + 10] = -1;
                }
                ++i;
            }
            d.close();
        } catch (Throwable e) {
        }
    }

    public static void initHandler() {
        try {
            // Created by reflection so that a missing class only leaves handler null; the open
            // data stream is closed so the next read starts from the beginning.
            handler = (PlayerPool) Class.forName("PlayerPool").newInstance();

            if (stream != null) {
                stream.close();
                stream = null;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * The stream is forward-only, so tracks must be asked for in ascending order; an index already
     * passed, an absent index or end of stream yields null.
     */
    protected static InputStream openEntry(int track) {

        ByteArrayInputStream r = null;
        try {

            int size = -1;

            byte[] data;

            // Reopening resets streamIndex, so the scan starts again from the first entry.
            if (stream == null) {
                stream = new DataInputStream(BitUtil.openResource("/s"));
                streamIndex = -1;
            }

            // entries are stored as (index, size, data) in ascending index order
            while (streamIndex < track) {
                streamIndex = stream.readShort();
                size = stream.readShort();

                if (streamIndex < track) {
                    stream.skip(size);
                }

            }

            // When the scan stops past the requested index, no data is read and null is returned.
            if (streamIndex == track) {

                data = new byte[size];

                int off = 0;
                while (off < size) {
                    off += stream.read(data, off, size - off);
                }
                r = new ByteArrayInputStream(data);
            }

        } catch (Throwable e) {
        }

        return r;
    }

    /**
     * Index 68 is slot 2 of track 6, the slot that disables a track when it holds -1.
     */
    public static boolean isEnabled() {
        return (records[68] != -1);
    }

    /**
     * Changing the group stops every active clip first; a new group plays only if setting 4, 1 or
     * 3 is enabled.
     */
    public static void setTrack(int track) {
        if (currentTrack != track) {

            unloadAll();

            currentTrack = track;

            if (track != -1 &&
                    (GameApp.getSetting(4) > 0 || GameApp.getSetting(1) != 0 ||
                            GameApp.getSetting(3) != 0)) playRandom(currentTrack);
        }
    }

    public static int getCurrentTrack() {
        return currentTrack;
    }

    public static int getLastTrack() {
        return lastTrack;
    }

    public static int getDuration(int track) {
        return (track < 0) ? 0 : records[track * 11 + 3];
    }

    public static final void play(int track) {
        try {
            if (handler != null) {
                int i0 = track * 11;

                // An alias in slot 10 redirects playback to another track, and the checks below
                // use that track's record.
                if (records[i0 + 10] != -1) {
                    i0 = (track = records[i0 + 10]) * 11;
                }

                if (records[track * 11 + 2] == -1) {
                    return;
                }

                // With both bits 4 and 5 set the track plays if either setting 4 or 5 is positive;
                // otherwise slot 7 picks which single setting gates it.
                if ((records[i0 + 1] & (0x1 << 4 | 0x1 << 5)) == (0x1 << 4 | 0x1 << 5)) {

                    if (Math.max(GameApp.getSetting(4), GameApp.getSetting(5)) <= 0) return;

                } else {
                    if (records[i0 + 7] == 4 && GameApp.getSetting(4) <= 0) return;
                    if (records[i0 + 7] == 5 && GameApp.getSetting(5) <= 0) return;
                }

                // A track already in use is not restarted.
                if (records[i0] == 0) return;

                // Grouped tracks refuse to start while any neighbouring record with the same group
                // id is in use; only contiguous records are scanned.
                if ((records[track * 11 + 1] & (0x1 << 4)) == (0x1 << 4)) {

                    int orderId0 = records[i0 + 4];

                    int i = i0 - 11;
                    while (i >= 0 && records[i + 4] == orderId0) {

                        if (records[i] == 0) return;

                        i -= 11;
                    }

                    i = i0 + 11;
                    while (i < records.length && records[i + 4] == orderId0) {

                        if (records[i] == 0) return;

                        i += 11;
                    }
                } else {

                    // Finds the ungrouped clips in use and the one with the lowest slot 3; with
                    // clips of 4 and 7 in use, a new clip of 5 evicts the 4, while one of 3 is
                    // dropped.
                    int k = 0, j = -1;

                    int i = 0;
                    while (i < count) {
                        if (records[i * 11] == 0 && (records[i * 11 + 1] & (0x1 << 4)) != (0x1 << 4)) {
                            ++k;

                            if (j == -1) j = i;
                            else if (records[i * 11 + 3] < records[j * 11 + 3]) j = i;
                        }
                        ++i;
                    }

                    if (k >= 2) {
                        if (records[track * 11 + 3] < records[j * 11 + 3]) return;
                        unload(j);
                    }
                }

                // The clip data stream is closed after starting, so the next openEntry rescans
                // from the start.
                handler.create(track);
                handler.start(track);

                if (stream != null) {
                    stream.close();
                    stream = null;
                }

                lastTrack = track;
            }
        } catch (Throwable e) {

        }
    }

    /**
     * Counts tracks in the group, then plays the match at position BitUtil.randomInt(n), counting
     * in index order.
     */
    public static final void playRandom(int orderId) {

        int n = 0;

        int i = 0;
        while (i < count) {
            if (records[i * 11 + 4] == orderId) ++n;
            ++i;
        }

        if (n > 0) {
            int size = BitUtil.randomInt(n), k = 0;

            i = 0;
            while (i < count) {
                if (records[i * 11 + 4] == orderId) {
                    if (k == size) {
                        play(i);
                        return;
                    }
                    ++k;
                }
                ++i;
            }
        }
    }

    public static final void unload(int track) {
        if (handler != null) {

            // Releases the alias target, because play started that track and not the requested
            // one.
            if (records[track * 11 + 10] != -1)
                track = records[track * 11 + 10];

            handler.release(track);
            lastTrack = -1;
        }
    }

    public static final void unloadAll() {
        if (handler != null) {
            int i = 0;
            while (i < count) {
                // Only tracks whose slot 0 is 0 count as active and are released.
                if (records[i * 11] == 0) {
                    handler.release(i);
                }
                ++i;
            }

            currentTrack = -1;
            lastTrack = -1;
        }
    }

    public static final void resumeAll() {
        try {
            if (handler != null) {
                PlayerPool.resumeAll();
            }
        } catch (Throwable e) {
        }
    }

    public static final void pauseAll() {
        try {
            if (handler != null) {
                PlayerPool.pauseAll();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Sets slot 9 on the group's tracks that have no alias and have flag bit 0.
     */
    public static void markPlayed(int orderId) {

        if (orderId < 0) return;

        int i = 0;
        while (i < count) {

            if (records[i * 11 + 4] == orderId) {
                int row = i;

                if (row >= 0 && row < count) {
                    int i0 = row * 11;

                    if (records[i0 + 10] == -1 && (records[i0 + 1] & (0x1)) != 0)
                        records[i0 + 9] = 1;
                }
            }
            ++i;
        }
    }

    public static void shutdown() {
        try {
            handler.refresh();

            if (stream != null) {
                stream.close();
                stream = null;
            }
        } catch (Throwable e) {
        }
    }

    public static void reset() {
        PlayerPool.resumeActive();
    }

    public static void setLevel(int index, int level) {
        PlayerPool.handleCommand(index, level);
    }

    /**
     * Runs when a track finishes: flag bit 3 replays from its group, or the same track if it has
     * none, and slot 5 names a track played next.
     */
    protected static void releaseTrack(int track) {

        int i0 = track * 11;

        unload(track);

        if ((records[i0 + 1] & (1 << 3)) != 0) {
            int orderId = records[i0 + 4];

            if (orderId != -1)
                playRandom(orderId);
            else play(track);
        }

        if (records[i0 + 5] != -1)
            play(records[i0 + 5]);
    }
}
