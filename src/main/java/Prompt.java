/*
 * Campaign-wide state kept across levels: the hints already shown (a bit per hint).
 * It is kept in record store slot 1, written into each campaign save and cleared when a new campaign starts.
 */

public final class Prompt {
    private Prompt() {}

    public static int shownMask = 0;

    /**
     * Writes the whole mask to record slot 1; any exception is swallowed, so the stored copy may
     * lag.
     */
    public static void show() {
        try {
            BitUtil.openOutput(1).writeInt(shownMask);
            BitUtil.commit();
        } catch (Exception ignored) {
        }
    }
}
