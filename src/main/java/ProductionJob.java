/*
 * Keeps timed jobs that hold a board piece out of play while two of its three counts are worn down
 * against each other. The constructor links the piece through its mover field, takes a Building
 * off its board and appends the job to the shared jobs list. tickAll moves every due job through
 * phases 0 to 2, using GameWorld.progress as the clock. When a job ends, finishJob or the
 * empty-count branch of phase 2 clears the link, removes the job from the list and releases its
 * cooldown. saveAll and loadAll write and rebuild the list, and loadAll needs the boards and
 * walkers restored first because it finds pieces by index.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ProductionJob {

    /**
     * Shared list of running jobs. Each job adds itself in its constructor and removes itself when
     * it ends; clearAll empties the list without touching the pieces' mover fields.
     */
    public static Vector jobs;
    private Cooldown cooldown = new Cooldown((byte) 0);
    private BoardPiece target;
    /**
     * Value of GameWorld.progress at which tickAll next acts on this job; the constructor sets it
     * 150 ahead.
     */
    private int deadline;
    /**
     * Starts at 0; tickAll moves it to 1 and then to 2, and saveAll stores it as one byte.
     */
    private int phase;
    /**
     * Per-type counts, filled through addCount. Phase 1 plays index 0 against index 2, and
     * whatever stays positive is credited to the piece when the job finishes.
     */
    private int[] counts = new int[3];

    /**
     * The argument becomes the piece's new facing. The old facing is saved first so the Walker
     * check below can tell whether it changed, and the Building is placed back before mover is
     * cleared.
     */
    private void finishJob(int i) {
        byte facing = target.facing;
        if (target instanceof Building) {
            ((Building) target).place(false);
        }
        target.mover = null;
        target.setFacing(i);
        jobs.removeElement(this);

        int m = counts.length;
        while (--m >= 0) {
            // Only positive counts are credited; a zero or negative count leaves the piece
            // unchanged.
            if (counts[m] > 0) {
                target.addAmount(counts[m], m);
            }
        }

        if (target instanceof Walker && facing != i) {
            target.resetFlows();
        }
        if (MessageQueue.isShowing(target)) {
            MapView.setCursorTarget(target);
        }
        // Counts are cleared only after they have been credited, and message 13, queued by the
        // constructor, is taken down.
        cooldown.release();
        resetCounts();
        MessageQueue.remove((byte) 13, target);
        EventTimer.refreshStatus();
    }

    /**
     * Draws frame 113 with counts[0] above counts[2]. For a Walker the position is clamped: with a
     * frame width of 40, x stays between 20 and the screen width less 20. y is capped at the
     * screen height less frame 9's height and half the frame's height, and it has no lower limit.
     */
    public final void draw(Graphics g, int x, int y) {
        int a = counts[0];
        int b = counts[2];
        if (target instanceof Walker) {
            int w = SpriteRenderer.getFrameWidth(113);
            int h = SpriteRenderer.getFrameHeight(113);
            int hw = w / 2;
            int hh = h / 2;
            int maxY = SpriteRenderer.screenHeight - SpriteRenderer.getFrameHeight(9) - hh;
            int maxX = SpriteRenderer.screenWidth - hw;
            if (x < hw) x = hw;
            if (x > maxX) x = maxX;
            if (y > maxY) y = maxY;
        }
        SpriteRenderer.drawImageFrame(g, x, y, 113);
        SpriteRenderer.drawNumber(g, x + 1 + 6, y - 12 + 5, a, 3, 96);
        SpriteRenderer.drawNumber(g, x + 1 + 6, y + 2 + 5, b, 3, 96);
    }

    public final int getCount(int type) {
        return counts[type];
    }

    public static void tickAll() {
        int i = 0;
        while (i < jobs.size()) {
            ProductionJob job = (ProductionJob) jobs.elementAt(i);
            ProductionJob current = job;
            // Nothing happens until the deadline passes; phase 0 only adds another 2000 before the
            // contest starts.
            if (job.deadline <= GameWorld.progress) {
                switch (current.phase) {
                    case 0:
                        current.deadline = GameWorld.progress + 2000;
                        current.phase++;
                        break;
                    case 1: {
                        int gold = current.counts[0];
                        int oil = current.counts[2];
                        // While both counts are positive, one of them loses a point every 2000
                        // progress units. counts[0], raised by half when unlock bit 3 is set (4
                        // becomes 6), is compared with counts[2] by BitUtil.weight, and a tie
                        // takes the point from counts[2]. Once either count is zero, the job moves
                        // to phase 2 after another 1000.
                        if (gold > 0 && oil > 0) {
                            if (LevelTable.isUnlockBit(0x03)) {
                                gold = gold * 150 / 100;
                            }
                            if (BitUtil.weight(gold) >= BitUtil.weight(oil)) {
                                current.counts[2]--;
                            } else {
                                current.counts[0]--;
                            }
                            EventTimer.insertSorted(GameApp.frameTime, 22);
                            current.deadline = GameWorld.progress + 2000;
                            current.phase = 1;
                        } else {
                            current.deadline = GameWorld.progress + 1000;
                            current.phase = 2;
                        }
                        break;
                    }
                    case 2: {
                        int gold = current.counts[0];
                        // counts[2] is checked first. Facing is read before finishJob so the
                        // announcement can tell whether finishing changed it.
                        if (current.counts[2] > 0) {
                            EventTimer.insertSorted(GameApp.frameTime, 10);
                            byte oldFacing = current.target.facing;
                            current.finishJob(2);
                            if (oldFacing != current.target.facing) {
                                if (current.target instanceof Building) {
                                    TaskManager.tryRandomEvent((Building) current.target);
                                }
                                QuestScript.announceOutcome(current.target, false);
                            } else {
                                QuestScript.announceOutcome(current.target, true);
                            }
                            GameState.notifyRemoved(current.target);
                        } else if (gold > 0) {
                            EventTimer.insertSorted(GameApp.frameTime, 27);
                            byte oldFacing = current.target.facing;
                            current.finishJob(0);
                            if (oldFacing != current.target.facing) {
                                QuestScript.announceEvent(current.target, true);
                            } else {
                                QuestScript.announceEvent(current.target, false);
                            }
                            GameState.notifyAdded(current.target);
                        } else {
                            // Neither count is left: the piece is unlinked and keeps its facing,
                            // nothing is credited, and no announcement or notify call is made.
                            current.target.mover = null;
                            current.target.setFacing(current.target.facing);
                            if (MessageQueue.isShowing(current.target)) {
                                MapView.setCursorTarget(current.target);
                            }
                            jobs.removeElement(current);
                            current.cooldown.release();
                            current.resetCounts();
                        }
                        break;
                    }
                }
            }
            // Only steps past a job that is still in place. When a job removed itself, the next
            // one has slid into index i and must be handled at the same index.
            if (i < jobs.size() && jobs.elementAt(i) == job) {
                i++;
            }
        }
    }

    public static void clearAll() {
        jobs.removeAllElements();
    }

    private void resetCounts() {
        int m = counts.length;
        while (--m >= 0) {
            counts[m] = 0;
        }
    }

    public final void addCount(int val, int type) {
        counts[type] += val;
    }

    public static void saveAll(DataOutputStream dos) throws IOException {
        dos.writeInt(jobs.size());
        for (int i = 0; i < jobs.size(); i++) {
            ProductionJob job = (ProductionJob) jobs.elementAt(i);
            // Each job is written as the board index in a byte, the piece index in a short, the
            // deadline, the phase, and then the three counts in a byte each, so counts outside
            // -128 to 127 do not survive a save.
            dos.writeByte(GameWorld.indexOfUnit(job.target.board));
            // a battle on a ship is saved as -2 less its place among the ships, which are loaded in reverse order
            dos.writeShort(job.target instanceof Walker ? -2 - GameMap.getWalkers().indexOf(job.target) : job.target.board.units.indexOf(job.target));
            dos.writeInt(job.deadline);
            dos.writeByte(job.phase);
            for (int j = 0; j < job.counts.length; j++) {
                dos.writeByte(job.counts[j]);
            }
        }
    }

    public static void loadAll(DataInputStream dis) throws IOException {
        // Reads the fields in the order saveAll wrote them. It does not clear jobs first: each job
        // enters the list through its constructor, which runs its side effects again before the
        // stored deadline and phase overwrite its own.
        int count = dis.readInt();
        for (int i = 0; i < count; i++) {
            int unit = dis.readByte();
            int index = dis.readShort();
            // An index below -1 marks a walker: -2 selects the last walker and -3 the one before
            // it. Any other index is taken from the board's units and cast to Building.
            ProductionJob job = new ProductionJob(index < -1
                ? (BoardPiece) GameMap.getWalkers().elementAt(GameMap.getWalkers().size() - 1 - (-2 - index))
                : (Building) GameWorld.getUnit(unit).units.elementAt(index));
            job.deadline = dis.readInt();
            job.phase = dis.readByte();
            for (int j = 0; j < job.counts.length; j++) {
                job.counts[j] = dis.readByte();
            }
        }
    }

    public ProductionJob(BoardPiece piece) {
        // Sets piece.mover before anything else reads it, takes a Building off its board and
        // registers the job; message 13, queued at the end, is removed again by finishJob.
        target = piece;
        piece.mover = this;
        if (piece instanceof Building) {
            ((Building) piece).remove(false);
        }
        if (MapView.getCursorUnit() == piece && GameApp.getScreen() != 1) {
            MapView.setCursorTarget(piece);
        }
        deadline = GameWorld.progress + 50 + 100;
        jobs.addElement(this);

        // On a board not yet initialized while levelIndex is 3, the game and menu listeners are
        // replaced by one Objective and GameState.level becomes 23. Setting level to 23 keeps this
        // from running again while level stays 20, 21 or 23.
        if (!piece.board.initialized) {
            switch (GameWorld.levelIndex) {
                case 3:
                    if (GameState.level != 21 && GameState.level != 20 && GameState.level != 23) {
                        GameState.gameListeners.removeAllElements();
                        GameState.menuListeners.removeAllElements();
                        Objective req = new Objective(
                            16384, 270, 65567, 377680, null);
                        GameState.gameListeners.addElement(req);
                        GameState.level = 23;
                    }
                    break;
            }
            EventTimer.refreshStatus();
        }
        MessageQueue.enqueue((byte) 13, piece, true);
    }

    static {
        // Starts with room for 8 jobs and grows by 4 at a time.
        jobs = new Vector<ProductionJob>(8, 4);
    }
}
