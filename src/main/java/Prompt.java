/*
 * Campaign-wide progress kept across levels: stored in record store slot 1
 * and written into each campaign save.
 */

public final class Prompt {
    private Prompt() {}

    public static int savedValue = 0;
    public static int value = 0;
    public static int balance = 0;
    public static int shownMask = 0;
    public static int state = 0;

    public static void show() {
        try {
            BitUtil.openOutput(1).writeInt(value);
            BitUtil.commit();
        } catch (Exception ignored) {
        }
    }
}
