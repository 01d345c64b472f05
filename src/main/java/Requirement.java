/*
 * Holds one objective: a type code that the constructor turns into a slot count and display texts,
 * and a list of board pieces still to be dealt with. addItem and removeItem maintain that list,
 * which is created on the first add. isSatisfied prunes pieces that now meet the type's condition
 * and reports success once none remain, while type 4 checks resource counts instead. trigger
 * brings the player to the objective, either through a screen or command gated on a flag bit, or
 * by centering a cursor on the first tracked piece.
 */
import java.util.Vector;

/**
 * One objective of a task: its type code, display texts, slot count
 * and the pieces it still tracks.
 */
public final class Requirement {

    public String title = null;
    public String description = null;
    /**
     * 1 to 4 for the type codes the constructor knows, and 0 for any other code.
     */
    public int slots;
    /**
     * Null until the first addItem; the checks in isSatisfied treat null like an empty list.
     */
    public Vector items = null;
    public byte type;
    /**
     * Once true, isSatisfied returns true without checking anything; nothing in this class sets
     * it.
     */
    public boolean done = false;

    /**
     * Types 13, 15 and 16 set no description, and 15 and 16 set the same values. Any code not
     * listed, such as 14, keeps slots at 0 and both texts null.
     */
    protected Requirement(byte t) {
        type = t;
        switch (t) {
            case 1:
                slots = 4;
                title = TextBundle.getString(127);
                description = TextBundle.getString(128);
                break;
            case 2:
                slots = 2;
                title = TextBundle.getString(147);
                description = TextBundle.getString(148);
                break;
            case 3:
                slots = 3;
                title = TextBundle.getString(133);
                description = TextBundle.getString(134);
                break;
            case 4:
                slots = 3;
                title = TextBundle.getString(135);
                description = TextBundle.getString(136);
                break;
            case 5:
                slots = 1;
                title = TextBundle.getString(141);
                description = TextBundle.getString(131);
                break;
            case 6:
                slots = 1;
                title = TextBundle.getString(141);
                description = TextBundle.getString(142);
                break;
            case 7:
                slots = 1;
                title = TextBundle.getString(129);
                description = TextBundle.getString(130);
                break;
            case 8:
                slots = 1;
                title = TextBundle.getString(129);
                description = TextBundle.getString(131);
                break;
            case 9:
                slots = 1;
                title = TextBundle.getString(129);
                description = TextBundle.getString(132);
                break;
            case 10:
                slots = 1;
                title = TextBundle.getString(137);
                description = TextBundle.getString(138);
                break;
            case 11:
                slots = 3;
                title = TextBundle.getString(145);
                description = TextBundle.getString(146);
                break;
            case 12:
                slots = 4;
                title = TextBundle.getString(143);
                description = TextBundle.getString(144);
                break;
            case 13:
                slots = 2;
                title = TextBundle.getString(149);
                break;
            case 15:
                slots = 4;
                title = TextBundle.getString(139);
                break;
            case 16:
                slots = 4;
                title = TextBundle.getString(139);
                break;
        }
    }

    public final void addItem(BoardPiece piece) {
        // Ignores null and pieces already tracked, which Vector.contains decides by equals. New
        // pieces go to the front, so trigger centers on the most recently added one.
        if (piece == null) return;
        if (items == null) {
            items = new Vector<BoardPiece>();
        }
        if (!items.contains(piece)) {
            items.insertElementAt(piece, 0);
        }
    }

    public final void removeItem(BoardPiece piece) {
        if (items != null) {
            items.removeElement(piece);
        }
    }

    public final boolean isSatisfied() {
        if (done) return true;

        switch (type) {
            case 1:
                if (items != null) {
                    // Each pruning loop runs from the end, so removeElementAt never shifts an
                    // unvisited element into the current index.
                    int i = items.size();
                    while (--i >= 0) {
                        Building b = (Building) items.elementAt(i);
                        if (b.active) {
                            items.removeElementAt(i);
                        }
                    }
                }
                break;

            case 2:
                if (items != null) {
                    int i = items.size();
                    while (--i >= 0) {
                        Building b = (Building) items.elementAt(i);
                        // A building stays listed while its amount of type 0 is at least its stat
                        // 15.
                        if (b.amountOf(0) < b.getStat(15)) {
                            items.removeElementAt(i);
                        }
                    }
                }
                break;

            case 3:
                if (items != null) {
                    int i = items.size();
                    outer: while (--i >= 0) {
                        Building b = (Building) items.elementAt(i);
                        // A building is kept as soon as any slot holds at least its store
                        // capacity; it is dropped only when every slot is below.
                        int s = b.getSlotCount();
                        while (--s >= 0) {
                            int slot = b.getSlot(s);
                            if (ResourceManager.amountOf(slot) >= b.getStoreCapacity()) {
                                continue outer;
                            }
                        }
                        items.removeElementAt(i);
                    }
                }
                break;

            case 4: {
                // Ignores items: returns false if any of types 1 to 8 has reached
                // ResourceManager.capacity, and the i != 0 test skips type 0.
                int i = 9;
                while (--i >= 0) {
                    if (i != 0 && ResourceManager.countOf(i << 16) >= ResourceManager.capacity) {
                        return false;
                    }
                }
                return true;
            }

            case 12:
                if (items != null) {
                    int i = items.size();
                    while (--i >= 0) {
                        Building b = (Building) items.elementAt(i);
                        if (b.state == 0) {
                            items.removeElementAt(i);
                        }
                    }
                }
                break;

            case 13:
                if (items != null) {
                    int i = items.size();
                    while (--i >= 0) {
                        BoardPiece bp = (BoardPiece) items.elementAt(i);
                        // Drops pieces whose mover has been cleared, as ProductionJob does when
                        // its job ends.
                        if (bp.mover == null) {
                            items.removeElementAt(i);
                        }
                    }
                }
                break;

            // Types 5 and 6 prune nothing, so they pass only when no pieces were added or all were
            // taken out with removeItem.
            case 5:
            case 6:
                break;

            // Types 7 to 11, 15, 16 and unknown codes are never satisfied here.
            default:
                return false;
        }

        // A requirement that never received an item counts as satisfied right away.
        if (items != null && !items.isEmpty()) {
            return false;
        }
        return true;
    }

    public final boolean trigger() {
        // Returns false and does nothing when its condition is missing: flag 56 for type 4, flag
        // 55 for types 9 and 10, or an empty item list for the others. Otherwise it switches
        // screens or runs a command, or it makes the first piece's board the player's and centers
        // a cursor with duration 400 on that piece.
        switch (type) {
            case 4:
                if (!LevelTable.isFlagBit(56)) return false;
                GameApp.setScreen(9);
                break;

            case 9:
            case 10:
                if (!LevelTable.isFlagBit(55)) return false;
                GameApp.handleCommand(12, 0);
                break;

            default:
                if (items == null || items.size() == 0) return false;

                GameApp.setScreen(1);
                BoardPiece piece = (BoardPiece) items.firstElement();
                GameWorld.setPlayer(piece.board);
                Cursor cursor = new Cursor();
                cursor.duration = 400;
                cursor.centerOn(piece);
                TaskQueue.enqueue(cursor);
                break;
        }
        return true;
    }
}
