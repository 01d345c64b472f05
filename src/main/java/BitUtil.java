/*
 * Static helpers with no instances. Persistence gives each numbered slot its own record store and
 * keeps its data in record 1. Reading takes one step, openInput. Writing takes two: openOutput
 * starts a shared buffer and remembers the slot, then commit copies that buffer into the store, so
 * only one write can be pending at a time. Every random helper draws from one shared Random. Sine
 * and cosine take 16.16 radians and return 16.16 values. Many public methods only forward to
 * another.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/*
 * Shared helpers: resources, application properties, record store slots,
 * random numbers, bit counts and 16.16 fixed-point maths.
 */

public final class BitUtil {
    private BitUtil() {}

    /**
     * Every random helper draws from this one instance, so reseeding it makes sequences repeat.
     * Host.campaignLevel reseeds it by reflection under the name rng.
     */
    private static final Random rng = new Random();
    /**
     * Pending write shared by openOutput and commit. It is null while nothing waits, so commit
     * without a prior openOutput does nothing.
     */
    private static ByteArrayOutputStream outputBuffer = null;
    /**
     * A second openOutput before commit replaces both the buffer and this slot, and the first
     * write is dropped.
     */
    private static int outputSlot = -1;

    // ---- resources

    public static InputStream openResource(String name) {
        return GameApp.class.getResourceAsStream(name);
    }

    public static InputStream getResourceStream(String name) {
        return openResource(name);
    }

    // ---- application properties

    public static String lookup(String key) {
        // A null key, or no running GameApp, gives null without any lookup.
        return key == null || GameApp.instance == null ? null : GameApp.instance.getAppProperty(key);
    }

    public static String decodeKey(String key) {
        return lookup(key);
    }

    public static String readString(String key) {
        return lookup(key);
    }

    public static int readInt(String key) {
        // Surrounding spaces are allowed, so " 42 " reads 42. A missing property makes trim throw
        // NullPointerException, and a non-numeric one throws NumberFormatException.
        return Integer.parseInt(lookup(key).trim());
    }

    // ---- record store slots: 0 settings, 1 Prompt, 2 campaign save, 3 free-game save

    private static String storeName(int slot) {
        // Each slot is its own record store, e.g. slot 2 uses "slot2".
        return "slot" + slot;
    }

    public static boolean hasRecord(int slot) {
        try {
            // The store is opened without creating it, so a slot never written throws here and
            // reports false.
            RecordStore store = RecordStore.openRecordStore(storeName(slot), false);
            boolean has = store.getNumRecords() > 0;
            store.closeRecordStore();
            return has;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasData(int slot) {
        return hasRecord(slot);
    }

    public static boolean isBitSet(int slot) {
        return hasRecord(slot);
    }

    public static DataInputStream openInput(int slot) {
        byte[] data = new byte[0];
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName(slot), false);
            // Record 1 is the record that commit writes. Any failure leaves data as the empty
            // array.
            data = store.getRecord(1);
        } catch (Exception ignored) {
        }
        try {
            // This runs even when opening failed; closing a null store then throws, and the
            // exception is swallowed.
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
        // A missing or empty record yields an empty stream, so the first read throws EOFException
        // rather than returning null.
        return new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
    }

    public static DataInputStream openDataStream(int slot) {
        return openInput(slot);
    }

    public static DataOutputStream openOutput(int slot) {
        outputSlot = slot;
        outputBuffer = new ByteArrayOutputStream();
        return new DataOutputStream(outputBuffer);
    }

    /** Writes the output into its slot in place of the record there, which stays as it was if the write fails. */
    public static void commit() throws IOException {
        if (outputBuffer == null) {
            return;
        }
        byte[] data = outputBuffer.toByteArray();
        // The buffer is cleared before the store is touched, so a repeated commit, or a commit
        // after a failure, is a no-op.
        outputBuffer = null;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName(outputSlot), true);
            try {
                // An existing store has record 1 overwritten. A new store gets its first record by
                // addRecord, which the record store numbers 1, the record openInput reads.
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // Record store errors surface as an IOException carrying only the message.
            throw new IOException(e.getMessage());
        }
    }

    public static void closeOutput() throws IOException {
        commit();
    }

    public static void deleteRecord(int slot) {
        try {
            // The whole store is removed, so hasRecord then reports false. Deleting a slot that
            // does not exist is ignored.
            RecordStore.deleteRecordStore(storeName(slot));
        } catch (Exception ignored) {
        }
    }

    public static void changeBit(int slot) {
        deleteRecord(slot);
    }

    public static void writeIntArray(DataOutputStream out, int[] values) throws IOException {
        // Writes a length prefix, with -1 marking null, e.g. {7, 9} is written as 2, 7, 9.
        out.writeInt(values == null ? -1 : values.length);
        for (int i = 0; values != null && i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    public static int[] readIntArray(DataInputStream in) throws IOException {
        int n = in.readInt();
        // Any negative length reads back as null, the counterpart of the -1 that writeIntArray
        // writes.
        if (n < 0) {
            return null;
        }
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    // ---- random numbers

    public static int random(int n) {
        // >>> 1 clears the sign bit, giving 0 to 2^31-1, so the remainder lies in [0, n). An n of
        // zero or less returns 0.
        return n <= 0 ? 0 : (rng.nextInt() >>> 1) % n;
    }

    public static int randomInt(int n) {
        return random(n);
    }

    public static int nextInt(int n) {
        return random(n);
    }

    public static int weight(int n) {
        return random(n);
    }

    public static int randomRange(int a, int b) {
        // Both ends are inclusive: randomRange(3, 5) adds random(3), which is 0 to 2, giving 3 to
        // 5. When b <= a, the result is a.
        return b <= a ? a : a + random(b - a + 1);
    }

    public static int nextRange(int a, int b) {
        return randomRange(a, b);
    }

    public static int randomBetween(int a, int b) {
        return randomRange(a, b);
    }

    public static boolean nextBoolean() {
        return random(2) == 0;
    }

    public static boolean randomBoolean() {
        return nextBoolean();
    }

    // ---- bits

    public static int bitCount(int v) {
        int count = 0;
        // Each pass clears the lowest set bit, so 0b1011 loops three times. A negative value ends
        // after at most 32 passes.
        for (; v != 0; v &= v - 1) {
            count++;
        }
        return count;
    }

    public static int countBits(int v) {
        return bitCount(v);
    }

    public static int pickBit(int mask) {
        int n = bitCount(mask);
        if (n == 0) {
            return -1;
        }
        // pick is the index of the chosen bit among the set bits. The && short-circuits, so pick
        // is decremented only on set bits: mask 0b10110 with pick 2 passes bits 1 and 2 and
        // returns 4. Because n > 0, a set bit is always reached.
        for (int pick = random(n), bit = 0;; bit++) {
            if ((mask & 1 << bit) != 0 && pick-- == 0) {
                return bit;
            }
        }
    }

    public static int randomSetBit(int mask) {
        return pickBit(mask);
    }

    public static int sign(int v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    // ---- 16.16 fixed point

    public static int sine(int angle) {
        // The angle is reduced modulo 411774, keeping its sign, then divided by 65536 into a
        // double. The result is scaled back and truncated: sine(65536) is sin(1.0) ≈ 0.8415,
        // giving 55146.
        return (int) (Math.sin((angle % 411774) / 65536.0) * 65536);
    }

    public static int cosine(int angle) {
        return (int) (Math.cos((angle % 411774) / 65536.0) * 65536);
    }

    public static int wave(int angle) {
        return sine(angle);
    }

    /** mode 0 linear, mode 1 eased in and out; t is clamped to [0, dur]. */
    public static int interpolate(int mode, int from, int to, int t, int dur) {
        // The end time or a non-positive duration returns the target at once, which also keeps the
        // division below from dividing by zero.
        if (dur <= 0 || t >= dur) {
            return to;
        }
        if (t <= 0) {
            return from;
        }
        // Progress as a 16.16 fraction of dur: t 1 with dur 4 gives 16384.
        long p = ((long) t << 16) / dur;
        if (mode == 1) {
            // Computes 3p² − 2p³ in fixed point: p² is 32.32, times a 16.16 factor it is 48.48,
            // and the shift by 32 brings it back to 16.16. So p 16384 becomes 10240.
            p = p * p * ((3L << 16) - 2 * p) >> 32;
        }
        // The product is long because p is long. From 0 to 100 at p 16384 gives 25 linear and 15
        // eased.
        return from + (int) ((to - from) * p >> 16);
    }

    public static int project(int mode, int from, int to, int t, int dur) {
        return interpolate(mode, from, to, t, dur);
    }
}
