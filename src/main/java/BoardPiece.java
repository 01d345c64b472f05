import java.util.Vector;

/**
 * Base class for building pieces
 */
public abstract class BoardPiece implements Widget {

    /**
     * Location in the isometric map
     */
    public int x = Integer.MIN_VALUE;

    /**
     * Location in the isometric map
     */
    public int y = Integer.MIN_VALUE;

    /**
     * Board containing the element
     */
    public GameMap board;

    /**
     * Resource type held while only one type is stored
     */
    public byte facing;

    /**
     * Amount held of that single type
     */
    int moveCounter;

    /**
     * Per-type store, used once more than one type is held
     */
    public ProductionJob mover;

    /** Returns the X coordinate. */
    public final int getTileX() {
        return x;
    }

    /**
     * Returns the Y coordinate.
     */
    public final int getTileY() {
        return y;
    }

    /**
     * Sets the held resource type, emptying the buffer when it changes.
     */
    public void setFacing(int direction) {
        // Only a change of type empties the buffer, so whatever was held of the old type is
        // dropped. The type is stored as a byte, so only values that fit a byte compare equal on
        // later calls.
        if (facing != direction) {
            facing = (byte) direction;
            moveCounter = 0;
        }
    }

    /**
     * Return the maximal carrying capacity
     */
    public abstract int getCapacity();

    /**
     * Add an amount to the internal buffer
     */
    public final void addAmount(int delta, int type) {
        // Returning early on zero means a zero add never creates the per-type store.
        if (delta == 0) {
            return;
        }
        // Once the store exists it takes every type. Before that, a second type moves the
        // single-type amount into the new store first, so nothing held is lost on the switch.
        if (type != facing && mover == null) {
            /** Switch to a per-type store */
            if (mover == null) {
                mover = new ProductionJob(this);
            }
            if (moveCounter != 0) {
                mover.addCount(moveCounter, facing);
                moveCounter = 0;
            }
        }
        if (mover != null) {
            mover.addCount(delta, type);
            return;
        }
        // Reaching here means type equals facing, because any other type has created the store
        // above.
        moveCounter += delta;
        // Anything over capacity is pushed straight out. For example, capacity 10 and a count of
        // 12 pushes 2.
        if (moveCounter > getCapacity()) {
            pushAmount(moveCounter - getCapacity(), type);
        }
    }

    /**
     * Get the amount
     */
    public final int amountOf(int type) {
        // With a store, the store answers for every type. Without one, only the facing type can be
        // nonzero.
        if (mover != null) {
            return mover.getCount(type);
        }
        if (type == facing) {
            return moveCounter;
        }
        return 0;
    }

    /**
     * Pull resources of the given type using units in the node net
     */
    public final void pullAmount(int remaining, int type) {

        /** Get units of the given type */
        Vector units = board.unitsOfType(type);

        /** Exclude ourself */
        units.removeElement(this);

        /** Level to fill up to */
        int limit = mover == null ? getCapacity() : board.countOwned(type);

        // One unit moves per pass. The loop ends when this piece reaches the limit, remaining runs
        // out or no source is left.
        while (amountOf(type) < limit && remaining > 0) {

            BoardPiece best = null;

            // This start value never wins, since the first candidate is always taken through the
            // null check. After that the largest holder wins.
            int highestValue = Integer.MAX_VALUE;

            /** Priorities */
            int priority = 3;

            // Passes run with priority 2, 1 and 0. The first pass that finds a source ends the
            // search, so preferred sources are drained before any other.
            while (--priority >= 0) {
                int count = units.size();
                while (--count >= 0) {

                    BoardPiece current = (BoardPiece) units.elementAt(count);

                    int value;

                    /* Current value */
                    value = current.amountOf(type);

                    // Pieces with a per-type store are never pulled from.
                    if (current.mover != null) {
                        continue;
                    }

                    /* First pass only takes from preferred sources */
                    switch (priority) {
                        case 2:
                            if (!(current instanceof Building && ((Building) current).kind == 4 || current instanceof Walker && board.team != 0)) {
                                continue;
                            }
                            break;
                    }
                    // Walking from the end lets removeElementAt drop the current entry without
                    // shifting the ones still to visit. Empty sources stay dropped for the rest of
                    // the call.
                    if (value <= 0) {
                        units.removeElementAt(count);
                        continue;
                    }
                    if (best == null || highestValue < value) {
                        best = current;
                        highestValue = value;
                    }
                }
                if (best != null) {
                    break;
                }
            }
            if (best == null) {
                return;
            }
            // The source is debited at once, one unit per queued move.
            board.queueMove(best.x, best.y, x, y, 1, type);
            best.addAmount(-1, type);
            remaining--;
        }
    }

    /**
     * Push resources of the given type to other units in the node net
     */
    public final void pushAmount(int remaining, int type) {
        // With no board there is nowhere to push, so an overflow from addAmount stays held.
        if (board == null) {
            return;
        }
        Vector units = board.unitsOfType(type);
        units.removeElement(this);
        while (amountOf(type) > 0 && remaining > 0) {
            BoardPiece best = null;
            int bestValue = 0;
            int priority = 3;
            while (--priority >= 0) {
                int count = units.size();
                while (--count >= 0) {
                    BoardPiece current = (BoardPiece) units.elementAt(count);
                    int value = current.amountOf(type);

                    /** Include amounts already on the way */
                    value += board.countMoves(current, type);
                    // Pass 2 targets only pieces with a per-type store. Pass 1 skips the kind-4
                    // buildings and walkers that pullAmount prefers. Pass 0 takes any piece.
                    switch (priority) {
                        case 1:
                            if (current instanceof Building && ((Building) current).kind == 4 || current instanceof Walker && board.team != 0) {
                                continue;
                            }
                            break;
                        case 2:
                            if (current.mover == null) {
                                continue;
                            }
                            break;
                    }
                    // Value counts units already on the way, so a target that will be full once
                    // they arrive is dropped.
                    if (value >= current.getCapacity()) {
                        units.removeElementAt(count);
                        continue;
                    }
                    // The emptiest target wins, which spreads units evenly.
                    if (best == null || bestValue > value) {
                        best = current;
                        bestValue = value;

                    }
                }
                if (best != null) {
                    break;
                }
            }
            if (best == null) {
                return;
            }
            board.queueMove(x, y, best.x, best.y, 1, type);
            addAmount(-1, type);
            remaining--;
        }
    }

    /**
     * Push out everything held of types 0 and 2
     */
    public void resetFlows() {
        // MAX_VALUE stands for no limit. Each call ends when this piece is empty or no target has
        // room.
        pushAmount(Integer.MAX_VALUE, 0);
        pushAmount(Integer.MAX_VALUE, 2);
    }
}
