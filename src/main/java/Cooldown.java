import java.util.Vector;

/**
 * Frame timer over frame/duration pairs. Every instance joins the shared active list on
 * construction and is ticked by tickAll until released.
 */
public final class Cooldown {
    public int frame;
    private int[] sequence;
    private int index;
    private int expireTick;    // Tick when next frame should be applied
    private boolean useProgress;    // Use GameWorld.progress instead of frameTime
    public static int[] walkSeq;      // 0,100, 1,100, 2,100, 3,100
    public static int[] swingSeq;     // 0,400, 1,100, ..., 0,100, 1,100
    public static int[] spinSeq;
    public static int[] sideSeq;
    public static int[] fadeSeq;
    public static int[] defaultSeq;   // Default: 0,200, 1,200
    public static int[] blinkSeq;
    public static int[] pulseSeq;
    public static int[] quickSeq;
    public static int[] doubleSeq;
    public static int[] longSeq;  // 8 frames: 0,100, 1,100, ..., 7,100
    public static int[] upgradeStyle;    // the upgrade effect, ended by MapObject at frame 7
    public static int[] primaryStyle;    // incident state 1
    public static int[] secondaryStyle;  // incident states 2 and 3
    public static int[] TYPE_FIRST;
    public static int[] TYPE_SECOND;
    private static Vector active;

    // Sequence data: frame,duration pairs, duration<0 means random, duration==0 means hold forever
    static {
        active = new Vector(32, 16);
    }


    private static void initSequences() {
        // 3 frames, 100 each
        blinkSeq = (new int[] { 0, 100, 1, 100, 2, 100 });
        // 4 frames, 100 each
        pulseSeq = (new int[] { 0, 100, 1, 100, 2, 100, 3, 100 });
        // 2 frames, 200 each
        quickSeq = (new int[] { 0, 200, 1, 200 });
        // 3 frames, 200 each
        int seqStart[] = { 0, 200, 1, 200, 2, 200 };
        // 4 frames, 200 each
        doubleSeq = (new int[] { 0, 200, 1, 200, 2, 200, 3, 200 });
        // 8 frames, 100 each
        longSeq = (new int[] { 0, 100, 1, 100, 2, 100, 3, 100, 4, 100, 5, 100, 6, 100, 7, 100 });
        // 4 frames, 100 each
        walkSeq = (new int[] { 0, 100, 1, 100, 2, 100, 3, 100 });
        // alternating 0/1 at 100 each, ending with a random pause up to 400
        int seqSwing[] = { 0, 100, 1, 100, 0, 100, 1, 100, 0, 100, 1, 100, 0, 100, 1, 100, 0, -400 };
        swingSeq = (new int[] { 0, 400, 1, 100, 0, 100, 2, -300, 2, 100, 1, 100, 2, -300, 2, 100, 1, 100, 0, 100, 1,
                100 });
        spinSeq = (new int[] { 16, 400, 17, 100, 16, 100, 18, -300, 18, 100, 17, 100, 18, -300, 18, 100, 17, 100, 16,
                100, 17, 100 });
        int seqAlt[] = { 0, 200, 1, 200, 0, 200, 1, 200, 0, 200, 2, 200, 0, 200, 1, 200 };
        sideSeq = (new int[] { 0, 100, 1, 100, 0, 100, 2, -200, 2, 100, 1, 100, 2, -200, 2, 100, 1, 100, 0, 100, 1,
                100 });
        // Each frame lasts 500
        int seqBeat[] = { 0, 500, 1, 500, 1, 500, 2, 500, 1, 500 };
        // frames 32,48,0,48,32,16,0,16, 1500 each
        fadeSeq = (new int[] { 32, 1500, 48, 1500, 0, 1500, 48, 1500, 32, 1500, 16, 1500, 0, 1500, 16, 1500 });
        // Default: 2 frames, 200 each
        defaultSeq = quickSeq;
        // 6 frames then frame -1, held
        int seqEight[] = { 0, 100, 1, 100, 2, 100, 3, 100, 4, 100, 5, 100, -1, 0 };
        // 3 frames
        int seqNine[] = { 0, 100, 1, 100, 2, 100 };
        // Styles alias shared arrays, so changing an element changes every user of that array.
        upgradeStyle = longSeq;
        primaryStyle = seqAlt;
        secondaryStyle = seqBeat;
        TYPE_FIRST = seqEight;
        TYPE_SECOND = seqNine;
    }

    // Update all active animation cooldowns
    public static void tickAll() {
        for (int i = 0; i < active.size(); i++) {
            Cooldown cooldown = (Cooldown) active.elementAt(i);

            // A held frame has expireTick Integer.MAX_VALUE, which never compares below now().
            if (cooldown.sequence != null && cooldown.expireTick < cooldown.now()) {
                // Advance by 2 (frame + duration pairs)
                cooldown.index = (cooldown.index + 2) % cooldown.sequence.length;
                // Index wraps in pairs: with 4 frames (length 8), index 6 goes back to 0.
                cooldown.applyStep();
            }
        }
    }


    // Set animation sequence
    public final void setSequence(int seq[]) {
        // The same array restarts only if it was stopped. Aliased arrays such as defaultSeq and
        // quickSeq count as the same.
        if (sequence == seq && expireTick != Integer.MAX_VALUE)
            return;

        sequence = seq;
        index = 0;
        applyStep();
    }


    /**
     * A negative duration waits a random time below its magnitude, e.g. -300 draws
     * BitUtil.random(300). A null sequence holds frame 0.
     */
    private final void applyStep() {
        if (sequence != null) {
            frame = sequence[index];
            int duration;
            if ((duration = sequence[index + 1]) == 0) {
                expireTick = Integer.MAX_VALUE;
                return;
            }

            if (duration > 0) {
                expireTick = now() + duration;
                return;
            }

            expireTick = now() + BitUtil.random(Math.abs(duration));
            return;
        }

        index = 0;
        frame = 0;
        expireTick = Integer.MAX_VALUE;
    }


    // Get current time (either progress or frameTime)
    private final int now() {
        if (useProgress)
            return GameWorld.progress;

        return GameApp.frameTime;
    }


    // Stop animation (set to hold current frame forever)
    public final void stop() {
        expireTick = Integer.MAX_VALUE;
    }


    // Constructor with frameTime-based timing
    public Cooldown(byte b) {
        useProgress = false;
        active.addElement(this);
        // Sequences are built on the first construction; a null walkSeq means they are not built
        // yet.
        if (walkSeq == null) {
            initSequences();
        }
    }


    // Constructor with GameWorld.progress-based timing
    public Cooldown() {
        useProgress = false;
        active.addElement(this);
        if (walkSeq == null) {
            initSequences();
        }
        // useProgress is set only after setup, so this instance times against GameWorld.progress.
        useProgress = true;
    }


    // Constructor with sequence
    public Cooldown(int seq[]) {
        useProgress = false;
        active.addElement(this);
        if (walkSeq == null) {
            initSequences();
        }
        setSequence(seq);
    }


    // Remove from active list
    public final void release() {
        // Until this is called the instance stays in the active list and keeps being ticked.
        active.removeElement(this);
    }


    // Release all
    public static void releaseAll() {
        active.removeAllElements();
    }
}
