/*
 * Holds the current stage's requirement lists as shared static state and reacts to them. The three
 * lists are gameListeners, menuListeners and sceneListeners. tick checks the scene requirements
 * for failure and the game requirements for stage completion. dispatchKey, notifyAdded and
 * notifyRemoved forward each event to every list. sendUpdates queues a Cursor that reports all
 * requirements. writeState and readState serialize everything in one fixed order, and readState
 * appends to the existing lists, so they should be emptied first, for example with clearListeners.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Global game state manager
 */
public final class GameState {
    /**
     * Only written by writeState and read back by readState.
     */
    private static int sessionId;

    public static int level;

    /** Text id of the objective title */
    private static int currentId = -1;

    /** Requirements that end the stage once all are met */
    public static Vector gameListeners = new Vector();

    /**
     * Requirements that receive events and appear in the overview, flagged true when reported, but
     * tick never checks them.
     */
    public static Vector menuListeners = new Vector();

    /** Requirements whose failure is reported every tick */
    private static Vector sceneListeners = new Vector();

    private GameState() {
    }

    /** Check the requirement lists */
    public static void tick() {
        // Each incomplete scene requirement reruns this failure handling on every tick, so two
        // failing requirements queue two cursors and play the sound twice per tick.
        for (int i = 0; i < sceneListeners.size(); i++) {
            Objective goal = (Objective) sceneListeners.elementAt(i);
            if (!goal.isComplete()) {
                switch (GameWorld.levelIndex) {
                    case 5: {
                        // On level 5, a failure queues a cursor whose sizeX is Integer.MIN_VALUE,
                        // the same marker dispatchKey sets after the fourth status step.
                        Cursor cursor = new Cursor();
                        cursor.sizeX = Integer.MIN_VALUE;
                        TaskQueue.enqueue(cursor);
                        break;
                    }
                }
                if (GameWorld.levelIndex == -1) {
                    GameWorld.returnToMenu(false);
                }
                EventTimer.reset();
                SoundManager.play(29);
            }
        }
        // Every game requirement must be complete, and one incomplete entry returns at once; an
        // empty list never advances the stage.
        if (gameListeners.size() > 0) {
            for (int i = 0; i < gameListeners.size(); i++) {
                Objective cond = (Objective) gameListeners.elementAt(i);
                if (!cond.isComplete()) {
                    return;
                }
            }
            QuestScript.advanceStage();
            EventTimer.reset();
            SoundManager.play(27);
        }
    }

    /**
     * Handle resource events
     */
    public static void dispatchKey(int event, int value) {
        // All three dispatch loops walk backwards, from the last element to index 0.
        int j = gameListeners.size();
        while (--j >= 0) {
            ((Objective) gameListeners.elementAt(j)).addProgress(event, value);
        }
        j = menuListeners.size();
        while (--j >= 0) {
            ((Objective) menuListeners.elementAt(j)).addProgress(event, value);
        }
        j = sceneListeners.size();
        while (--j >= 0) {
            ((Objective) sceneListeners.elementAt(j)).addProgress(event, value);
        }
        // For group 0, a count at or below zero queues a message with text 107 + status under
        // title 91, then bumps status. For example, status 0 shows text 107 and becomes 1, and
        // 1000 is added. The fourth time, status goes from 3 to 4, so no 1000 is granted and the
        // cursor gets the sizeX marker.
        switch (ResourceManager.groupMask(event)) {
            case 0:
                if (ResourceManager.countOf(event) <= 0) {
                    Cursor cursor;
                    cursor = new Cursor();
                    cursor.addText(TextBundle.getString(107 + GameWorld.status), 1, 0, 0);
                    cursor.addIcon(91);
                    TaskQueue.enqueue(cursor);
                    GameWorld.status++;
                    if (GameWorld.status > 3) {
                        cursor.sizeX = Integer.MIN_VALUE;
                        return;
                    } else {
                        ResourceManager.add(1000);
                    }
                }
                break;
        }
    }

    /**
     * Notifies that a unit has been added to the board
     */
    public static void notifyAdded(BoardPiece unit) {
        int i = gameListeners.size();
        while (--i >= 0) {
            ((Objective) gameListeners.elementAt(i)).onUnitAdded(unit);
        }
        i = menuListeners.size();
        while (--i >= 0) {
            ((Objective) menuListeners.elementAt(i)).onUnitAdded(unit);
        }
        i = sceneListeners.size();
        while (--i >= 0) {
            ((Objective) sceneListeners.elementAt(i)).onUnitAdded(unit);
        }
    }

    /**
     * Notifies that a unit has been removed from the board
     */
    public static void notifyRemoved(BoardPiece unit) {
        int i = gameListeners.size();
        while (--i >= 0) {
            ((Objective) gameListeners.elementAt(i)).onUnitRemoved(unit);
        }
        i = menuListeners.size();
        while (--i >= 0) {
            ((Objective) menuListeners.elementAt(i)).onUnitRemoved(unit);
        }
        i = sceneListeners.size();
        while (--i >= 0) {
            ((Objective) sceneListeners.elementAt(i)).onUnitRemoved(unit);
        }
    }

    /**
     * Clear all conditions
     */
    public static void clearListeners() {

        gameListeners.removeAllElements();
        menuListeners.removeAllElements();
        sceneListeners.removeAllElements();
        // -1 tells sendUpdates to leave out the objective title line.
        currentId = -1;
    }

    /** Queue the objective overview */
    public static void sendUpdates() {
        // Mode 16 is type 0 with the skip flag set, so when shown this cursor plays track 2 and
        // offers softkey action 17.
        Cursor result = new Cursor(16);
        if (currentId != -1) {
            result.addText(TextBundle.getString(currentId), 2, SpriteRenderer.getColor(28), SpriteRenderer.getColor(28));
        }
        for (int i = 0; i < gameListeners.size(); i++) {
            ((Objective) gameListeners.elementAt(i)).report(result, false);
        }
        for (int i = 0; i < menuListeners.size(); i++) {
            ((Objective) menuListeners.elementAt(i)).report(result, true);
        }
        for (int i = 0; i < sceneListeners.size(); i++) {
            ((Objective) sceneListeners.elementAt(i)).report(result, false);
        }
        TaskQueue.enqueue(result);
    }

    /**
     * Save conditions
     */
    public static void writeState(DataOutputStream stream) throws IOException {
        // The order is session, level, title id, then three count-prefixed lists and the running
        // flag. readState reads exactly this order, so the two must change together.
        stream.writeInt(sessionId);
        stream.writeInt(level);
        stream.writeInt(currentId);
        stream.writeInt(gameListeners.size());

        for (int i = 0; i < gameListeners.size(); i++) {
            Objective cond = (Objective) gameListeners.elementAt(i);
            cond.save(stream);
        }
        stream.writeInt(menuListeners.size());

        for (int i = 0; i < menuListeners.size(); i++) {
            Objective cond = (Objective) menuListeners.elementAt(i);
            cond.save(stream);
        }
        stream.writeInt(sceneListeners.size());

        for (int i = 0; i < sceneListeners.size(); i++) {
            Objective cond = (Objective) sceneListeners.elementAt(i);
            cond.save(stream);
        }
        stream.writeBoolean(GameWorld.running);
    }

    /**
     * Restore conditions
     */
    public static void readState(DataInputStream in) throws IOException {
        // Counts come from the stream, and each Objective reads its own fields from the same
        // stream in the order save wrote them.
        sessionId = in.readInt();
        level = in.readInt();
        currentId = in.readInt();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            gameListeners.addElement(new Objective(in));
        }
        count = in.readInt();
        for (int i = 0; i < count; i++) {
            menuListeners.addElement(new Objective(in));
        }
        count = in.readInt();
        for (int i = 0; i < count; i++) {
            sceneListeners.addElement(new Objective(in));
        }
        GameWorld.running = in.readBoolean();
    }
}
