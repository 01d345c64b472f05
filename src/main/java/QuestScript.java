/*
 * Runs the scripted stages by changing shared static state. GameWorld.levelIndex picks the stage
 * and GameState.level holds the step within it. buildLevel creates and places the units for a
 * stage, or builds one from GameApp settings at levelIndex -1. setupStage then writes flag bits
 * and resources, queues the opening hints, registers the first Objectives and sets the first step.
 * advanceStage, handleAction, announceEvent and showResult each switch on the current step: they
 * empty and refill GameState.gameListeners or menuListeners and write the next step number. Every
 * hint is a Cursor filled from TextBundle and passed to TaskQueue.enqueue, so the order of those
 * calls is the order of the queue.
 */
import java.util.Vector;

/**
 * Every method reads and writes GameWorld, GameState, LevelTable, ResourceManager and TaskQueue
 * directly rather than returning values, so calls are not independent. What each one does depends
 * on the stage and step left behind by earlier calls.
 */
public final class QuestScript {
    private QuestScript() {}

    /**
     * Reacts to an action number for a unit, chosen first by the unit's variant. Variant 1 is
     * scripted per stage for levelIndex 2, 4, 5 and 6. Each of its branches sets one unit's
     * fogOfWar, queues a hint and adds Objectives, and most also empty the trigger lists and write
     * the next GameState.level. Variants 2 to 5 ignore the stage: each sets one LevelTable bit and
     * queues one text. Any other variant, stage or action falls through every switch and changes
     * nothing.
     */
    public static void handleAction(GameMap player, int action) {
        Cursor hintLabel;
        Objective trigger;
        // Only variant 1 reads GameWorld.levelIndex, so under it the same action number leads to
        // different steps at different stages. Under the other variants the action number alone
        // decides the result.
        switch (player.variant) {
            case 1:
                // Within a stage the action number selects the branch. At stage 5, action 1
                // reveals unit 2 and moves to step 28, action 2 reveals unit 3 and moves to step
                // 29, and action 3 reveals unit 4 and moves to step 30, the step advanceStage
                // closes.
                switch (GameWorld.levelIndex) {
                case 5:
                    switch (action) {
                    case 1:
                        // At stages 5 and 6 the revealed unit index rises with the action number:
                        // action 1 reveals unit 2, action 2 reveals unit 3 and, at stage 5, action
                        // 3 reveals unit 4.
                        GameWorld.getUnit(2).fogOfWar = true;
                        // menuListeners is emptied first, so the Objectives added below are the
                        // complete list for step 28. Without the clear, Objectives from the
                        // earlier step would stay registered next to the new ones.
                        GameState.menuListeners.removeAllElements();
                        hintLabel = new Cursor();
                        hintLabel.addText(TextBundle.getString(139), 1, 0, 0);
                        TaskQueue.enqueue(hintLabel);
                        // Triggers name units by index through GameWorld.getUnit, so they depend
                        // on buildLevel creating the units for this stage in the same order and
                        // count.
                        trigger = new Objective(24576, 65560, GameWorld.getUnit(2), 1);
                        GameState.menuListeners.addElement(trigger);
                        GameState.level = 28;
                        trigger = new Objective(24576, 65560, GameWorld.getUnit(1), 1);
                        GameState.menuListeners.addElement(trigger);
                        // This is the second Objective constructor form in the file. It takes
                        // three ints and an extra object, here null, while the form above takes a
                        // unit and a trailing int.
                        trigger = new Objective(24576, 10, 65559, 3, null);
                        GameState.menuListeners.addElement(trigger);
                        break;

                    case 2:
                        GameWorld.getUnit(3).fogOfWar = true;
                        GameState.menuListeners.removeAllElements();
                        hintLabel = new Cursor();
                        hintLabel.addText(TextBundle.getString(139), 1, 0, 0);
                        TaskQueue.enqueue(hintLabel);
                        // Step 29 registers the step-28 triggers again plus one for unit 3, in a
                        // different order. addElement appends to the Vector, so the registration
                        // order is kept.
                        trigger = new Objective(24576, 10, 65559, 3, null);
                        GameState.menuListeners.addElement(trigger);
                        GameState.level = 29;
                        trigger = new Objective(24576, 65560, GameWorld.getUnit(1), 1);
                        GameState.menuListeners.addElement(trigger);
                        trigger = new Objective(24576, 65560, GameWorld.getUnit(2), 1);
                        GameState.menuListeners.addElement(trigger);
                        trigger = new Objective(24576, 65560, GameWorld.getUnit(3), 1);
                        GameState.menuListeners.addElement(trigger);
                        break;

                    case 3:
                        GameWorld.getUnit(4).fogOfWar = true;
                        GameState.menuListeners.removeAllElements();
                        // Action 3 also empties gameListeners and puts its only trigger there, so
                        // after step 30 menuListeners is left empty.
                        GameState.gameListeners.removeAllElements();
                        hintLabel = new Cursor();
                        hintLabel.addText(TextBundle.getString(65711), 1, 0, 0);
                        hintLabel.addIcon(89);
                        TaskQueue.enqueue(hintLabel);
                        trigger = new Objective(40960, 65561, GameWorld.getUnit(4), 0);
                        GameState.gameListeners.addElement(trigger);
                        GameState.level = 30;
                        break;
                    }
                    break;

                case 2:
                    switch (action) {
                    case 1:
                        // Stage 2 action 1 neither empties a list nor changes GameState.level, so
                        // its trigger is appended to whatever menuListeners already holds. Calling
                        // it twice registers two Objectives with the same arguments.
                        GameWorld.getUnit(1).fogOfWar = true;
                        hintLabel = new Cursor();
                        hintLabel.addText(TextBundle.getString(139), 1, 0, 0);
                        TaskQueue.enqueue(hintLabel);
                        trigger = new Objective(40960, 65568, GameWorld.getUnit(1), 0);
                        GameState.menuListeners.addElement(trigger);
                        break;
                    }
                    break;

                case 4:
                    switch (action) {
                    case 1:
                        GameWorld.getUnit(3).fogOfWar = true;
                        hintLabel = new Cursor();
                        hintLabel.addText(TextBundle.getString(139), 1, 0, 0);
                        TaskQueue.enqueue(hintLabel);
                        trigger = new Objective(24576, 65560, GameWorld.getUnit(3), 1);
                        GameState.menuListeners.addElement(trigger);
                        // Stage 4 action 1 appends to menuListeners without emptying it and moves
                        // to step 25. advanceStage has no case for step 25.
                        GameState.level = 25;
                        break;

                    case 2:
                        // Action 2 empties both lists before revealing unit 4, so the two triggers
                        // added to gameListeners below are the only ones registered at step 26.
                        GameState.menuListeners.removeAllElements();
                        GameState.gameListeners.removeAllElements();
                        GameWorld.getUnit(4).fogOfWar = true;
                        hintLabel = new Cursor();
                        hintLabel.addText(TextBundle.getString(65696), 1, 0, 0);
                        hintLabel.addIcon(91);
                        TaskQueue.enqueue(hintLabel);
                        // These two triggers have the same arguments as the two that setupStage
                        // puts in gameListeners at stage 4, rebuilt here after the clear.
                        trigger = new Objective(16384, 267, 65572, 20000, null);
                        GameState.gameListeners.addElement(trigger);
                        trigger = new Objective(24576, 10, 65559, 5, null);
                        GameState.gameListeners.addElement(trigger);
                        GameState.level = 26;
                        break;
                    }
                    break;

                case 6:
                    switch (action) {
                    case 1:
                        GameWorld.getUnit(2).fogOfWar = true;
                        GameState.gameListeners.removeAllElements();
                        GameState.menuListeners.removeAllElements();
                        hintLabel = new Cursor();
                        hintLabel.addText(TextBundle.getString(139), 1, 0, 0);
                        TaskQueue.enqueue(hintLabel);
                        // Stage 6 action 1 rebuilds both lists, with one trigger in gameListeners
                        // and four in menuListeners, and moves to step 32.
                        trigger = new Objective(16384, 270, 65563, 377680, null);
                        GameState.gameListeners.addElement(trigger);
                        GameState.level = 32;
                        trigger = new Objective(45056, 10, 65576, 15, null);
                        GameState.menuListeners.addElement(trigger);
                        trigger = new Objective(24576, 10, 65559, 3, null);
                        GameState.menuListeners.addElement(trigger);
                        trigger = new Objective(24576, 65560, GameWorld.getUnit(1), 1);
                        GameState.menuListeners.addElement(trigger);
                        trigger = new Objective(24576, 65560, GameWorld.getUnit(2), 1);
                        GameState.menuListeners.addElement(trigger);
                        break;

                    case 2:
                        GameWorld.getUnit(3).fogOfWar = true;
                        GameState.gameListeners.removeAllElements();
                        GameState.menuListeners.removeAllElements();
                        // The four hints are queued one after another, and their place in
                        // TaskQueue follows the order of these enqueue calls.
                        hintLabel = new Cursor();
                        hintLabel.addText(TextBundle.getString(65728), 1, 0, 0);
                        hintLabel.addIcon(90);
                        TaskQueue.enqueue(hintLabel);
                        hintLabel = new Cursor();
                        hintLabel.addText(TextBundle.getString(65729), 1, 0, 0);
                        hintLabel.addIcon(89);
                        TaskQueue.enqueue(hintLabel);
                        hintLabel = new Cursor();
                        hintLabel.addText(TextBundle.getString(65730), 1, 0, 0);
                        hintLabel.addIcon(90);
                        TaskQueue.enqueue(hintLabel);
                        hintLabel = new Cursor();
                        hintLabel.addText(TextBundle.getString(65731), 1, 0, 0);
                        hintLabel.addIcon(89);
                        TaskQueue.enqueue(hintLabel);
                        trigger = new Objective(16384, 270, 65562, 377680, null);
                        GameState.gameListeners.addElement(trigger);
                        GameState.level = 33;
                        trigger = new Objective(45056, 10, 65576, 15, null);
                        GameState.menuListeners.addElement(trigger);
                        trigger = new Objective(24576, 10, 65559, 3, null);
                        GameState.menuListeners.addElement(trigger);
                        // Wherever this file calls both start and setLimits, start comes first, as
                        // it does here with 16 and 6. setupStage at stage 5 and showResult call
                        // start without setLimits.
                        TaskManager.start(-1, 4, 40, 5, 8, 1, 50);
                        TaskManager.setLimits(16, 6);
                        break;
                    }
                    break;
                }
                break;

            case 2:
                // Variant 2 sets flag bit 56 for action 1 and unlock bits 0 and 1 for actions 2
                // and 3, each with its own text.
                switch (action) {
                case 1:
                    hintLabel = new Cursor();
                    hintLabel.addText(TextBundle.getString(96), 1, 0, 0);
                    TaskQueue.enqueue(hintLabel);
                    // Every branch of setupStage writes bit 56 as false, so this action's effect
                    // lasts only until setupStage next runs.
                    LevelTable.setFlagBit(56, true);
                    break;

                case 2:
                    // Between them, variants 2 to 5 set unlock bits 0 to 5. Bit 2 can be reached
                    // through both variant 3 and variant 5.
                    LevelTable.setUnlockBit(0);
                    hintLabel = new Cursor();
                    hintLabel.addText(TextBundle.getString(117), 1, 0, 0);
                    TaskQueue.enqueue(hintLabel);
                    break;

                case 3:
                    LevelTable.setUnlockBit(1);
                    hintLabel = new Cursor();
                    hintLabel.addText(TextBundle.getString(118), 1, 0, 0);
                    TaskQueue.enqueue(hintLabel);
                    break;
                }
                break;

            case 3:
                switch (action) {
                case 1:
                    // setupStage clears bit 54 only at levelIndex -1. No numbered stage touches
                    // it.
                    LevelTable.setFlagBit(54, true);
                    hintLabel = new Cursor();
                    hintLabel.addText(TextBundle.getString(106), 1, 0, 0);
                    TaskQueue.enqueue(hintLabel);
                    break;

                case 2:
                    LevelTable.setUnlockBit(2);
                    hintLabel = new Cursor();
                    hintLabel.addText(TextBundle.getString(119), 1, 0, 0);
                    TaskQueue.enqueue(hintLabel);
                    break;
                }
                break;

            case 4:
                switch (action) {
                case 1:
                    LevelTable.setUnlockBit(4);
                    hintLabel = new Cursor();
                    hintLabel.addText(TextBundle.getString(120), 1, 0, 0);
                    TaskQueue.enqueue(hintLabel);
                    break;

                case 2:
                    LevelTable.setUnlockBit(3);
                    hintLabel = new Cursor();
                    hintLabel.addText(TextBundle.getString(121), 1, 0, 0);
                    TaskQueue.enqueue(hintLabel);
                    break;
                }
                break;

            case 5:
                switch (action) {
                case 1:
                    LevelTable.setUnlockBit(5);
                    hintLabel = new Cursor();
                    hintLabel.addText(TextBundle.getString(122), 1, 0, 0);
                    TaskQueue.enqueue(hintLabel);
                    break;

                case 2:
                    // This action sets the same unlock bit as variant 3 action 2, so either path
                    // leaves the same LevelTable state, differing only in the text shown.
                    LevelTable.setUnlockBit(2);
                    hintLabel = new Cursor();
                    hintLabel.addText(TextBundle.getString(123), 1, 0, 0);
                    TaskQueue.enqueue(hintLabel);
                    break;
                }
                break;

            // Variants outside 1 to 5 are ignored.
            default:
                break;
            }
    }

    /**
     * Prepares the opening state of the current stage. For stages 0 to 6 it writes a fixed set of
     * LevelTable flag bits, replaces resources through ResourceManager.setAll and queues the
     * introductory hints. It also registers the first Objectives and sets GameState.level to the
     * first step: 1, 10, 15, 18, 24, 27 or 31. At levelIndex -1 only five flag bits are cleared,
     * and any other index changes nothing. Several branches call GameWorld.getUnit or getPlayer,
     * so the units from buildLevel must already exist.
     */
    public static void setupStage() {
        Objective trigger = null;
        switch (GameWorld.levelIndex) {
        case 0:
            // Stage 0 turns off six bits that stages 1 to 6 set at once, apart from 56, which
            // every branch turns off. advanceStage sets 58 and 60 when leaving step 1 and 55 when
            // leaving step 4, and triggerHint reason 0 sets 59.
            LevelTable.setFlagBit(58, false);
            LevelTable.setFlagBit(57, false);
            LevelTable.setFlagBit(60, false);
            LevelTable.setFlagBit(55, false);
            LevelTable.setFlagBit(56, false);
            LevelTable.setFlagBit(59, false);
            // The setAll array length varies by stage: four values in stages 0 and 6, three in
            // stages 1 to 5. The values are passed on unchanged.
            ResourceManager.setAll(new int[] {65936, 262444, 131372, 600});
            // hint is declared inside case 0 but, under Java switch scoping, stays visible in the
            // later cases, which assign it before use. Moving or removing this declaration would
            // stop the other cases from compiling.
            Cursor hint = new Cursor(18);
            hint.addText(TextBundle.getString(65577), 1, 0, 0);
            hint.addIcon(88);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65578), 1, 0, 0);
            hint.addIcon(89);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65579), 1, 0, 0);
            hint.addIcon(90);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65580), 1, 0, 0);
            hint.addIcon(88);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65581), 1, 0, 0);
            hint.addIcon(89);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65582), 1, 0, 0);
            hint.addIcon(90);
            TaskQueue.enqueue(hint);
            hint = new Cursor();
            hint.addText(TextBundle.getString(65583), 1, 0, 0);
            hint.addIcon(91);
            TaskQueue.enqueue(hint);
            hint = new Cursor();
            hint.addText(TextBundle.getString(65584), 1, 0, 0);
            hint.addIcon(91);
            TaskQueue.enqueue(hint);
            // Stage 0 starts with a single trigger in gameListeners at step 1, the first case
            // handled by advanceStage.
            trigger = new Objective(4096, 28, 65557, 1, null);
            GameState.level = 1;
            GameState.gameListeners.addElement(trigger);
            LevelTable.setFlagBit(1, true);
            hint = new Cursor();
            // attachTo takes the site that pickSite(0, 0) returns for the player, so this needs
            // GameWorld.getPlayer set. At stage 0, buildLevel makes unit 0 the player.
            hint.attachTo(GameWorld.getPlayer().pickSite(0, 0));
            hint.addText(TextBundle.getString(71), 1, 0, 0);
            TaskQueue.enqueue(hint);
            hint = new Cursor();
            // lookupText expands macros in the text, unlike the plain TextBundle.getString used
            // for most hints.
            hint.addText(lookupText(72), 1, 0, 0);
            TaskQueue.enqueue(hint);
            break;

        case 1:
            // Each stage from 1 onward writes all the flag bits of the stage before it plus some
            // more. Stage 1 makes 15 flag writes, and stages 5 and 6 make the same 29.
            LevelTable.setFlagBit(58, true);
            LevelTable.setFlagBit(57, true);
            LevelTable.setFlagBit(60, true);
            LevelTable.setFlagBit(55, true);
            LevelTable.setFlagBit(56, false);
            LevelTable.setFlagBit(59, true);
            LevelTable.setFlagBit(1, true);
            LevelTable.setFlagBit(5, true);
            LevelTable.setFlagBit(9, true);
            LevelTable.setFlagBit(13, true);
            LevelTable.setFlagBit(8, true);
            LevelTable.setFlagBit(50, true);
            LevelTable.setFlagBit(49, true);
            LevelTable.setFlagBit(48, true);
            LevelTable.setFlagBit(47, true);
            ResourceManager.setAll(new int[] {66136, 262444, 1000});
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65595), 1, 0, 0);
            hint.addIcon(88);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65596), 1, 0, 0);
            hint.addIcon(89);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65597), 1, 0, 0);
            hint.addIcon(88);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65598), 1, 0, 0);
            hint.addIcon(90);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65599), 1, 0, 0);
            hint.addIcon(88);
            TaskQueue.enqueue(hint);
            hint = new Cursor();
            hint.addText(TextBundle.getString(65600), 1, 0, 0);
            hint.addIcon(91);
            TaskQueue.enqueue(hint);
            // Stage 1 puts two triggers in gameListeners and five in menuListeners, then starts at
            // step 10, which the second step switch in advanceStage handles.
            trigger = new Objective(24576, 10, 65559, 1, null);
            GameState.gameListeners.addElement(trigger);
            // The five menuListeners triggers below repeat those that advanceStage registers one
            // at a time during stage 0 (second arguments 22, 18, 15, 14 and 19), so stage 1 has
            // them all from the start.
            trigger = new Objective(4096, 26, 65557, 6, null);
            GameState.gameListeners.addElement(trigger);
            trigger = new Objective(4096, 22, 65557, 5, null);
            GameState.menuListeners.addElement(trigger);
            trigger = new Objective(4096, 18, 65557, 8, null);
            GameState.menuListeners.addElement(trigger);
            trigger = new Objective(4096, 15, 65557, 9, null);
            GameState.menuListeners.addElement(trigger);
            trigger = new Objective(4096, 14, 65557, 13, null);
            GameState.menuListeners.addElement(trigger);
            trigger = new Objective(4096, 19, 65557, 17, null);
            GameState.menuListeners.addElement(trigger);
            GameState.level = 10;
            LevelTable.setFlagBit(6, true);
            hint = new Cursor();
            hint.addText(TextBundle.getString(91), 1, 0, 0);
            TaskQueue.enqueue(hint);
            break;

        case 2:
            LevelTable.setFlagBit(58, true);
            LevelTable.setFlagBit(57, true);
            LevelTable.setFlagBit(60, true);
            LevelTable.setFlagBit(55, true);
            LevelTable.setFlagBit(56, false);
            LevelTable.setFlagBit(59, true);
            LevelTable.setFlagBit(1, true);
            LevelTable.setFlagBit(5, true);
            LevelTable.setFlagBit(9, true);
            LevelTable.setFlagBit(13, true);
            LevelTable.setFlagBit(8, true);
            LevelTable.setFlagBit(6, true);
            LevelTable.setFlagBit(3, true);
            LevelTable.setFlagBit(2, true);
            LevelTable.setFlagBit(10, true);
            LevelTable.setFlagBit(53, true);
            LevelTable.setFlagBit(50, true);
            LevelTable.setFlagBit(49, true);
            LevelTable.setFlagBit(48, true);
            LevelTable.setFlagBit(47, true);
            ResourceManager.setAll(new int[] {66036, 262444, 1000});
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65605), 1, 0, 0);
            hint.addIcon(88);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65606), 1, 0, 0);
            hint.addIcon(89);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65607), 1, 0, 0);
            hint.addIcon(88);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65608), 1, 0, 0);
            hint.addIcon(89);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65609), 1, 0, 0);
            hint.addIcon(88);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65610), 1, 0, 0);
            hint.addIcon(89);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65611), 1, 0, 0);
            hint.addIcon(90);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65612), 1, 0, 0);
            hint.addIcon(88);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65613), 1, 0, 0);
            hint.addIcon(90);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65614), 1, 0, 0);
            hint.addIcon(88);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65615), 1, 0, 0);
            hint.addIcon(90);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65616), 1, 0, 0);
            hint.addIcon(89);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65617), 1, 0, 0);
            hint.addIcon(90);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65618), 1, 0, 0);
            hint.addIcon(88);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65619), 1, 0, 0);
            hint.addIcon(90);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65620), 1, 0, 0);
            hint.addIcon(89);
            TaskQueue.enqueue(hint);
            hint = new Cursor();
            hint.addText(TextBundle.getString(65621), 1, 0, 0);
            hint.addIcon(91);
            TaskQueue.enqueue(hint);
            // Stage 2 opens with just one trigger. advanceStage adds the rest when leaving step
            // 15.
            trigger = new Objective(24576, 10, 65559, 2, null);
            GameState.level = 15;
            GameState.gameListeners.addElement(trigger);
            break;

        case 3:
            LevelTable.setFlagBit(58, true);
            LevelTable.setFlagBit(57, true);
            LevelTable.setFlagBit(60, true);
            LevelTable.setFlagBit(55, true);
            LevelTable.setFlagBit(56, false);
            LevelTable.setFlagBit(59, true);
            LevelTable.setFlagBit(1, true);
            LevelTable.setFlagBit(5, true);
            LevelTable.setFlagBit(9, true);
            LevelTable.setFlagBit(13, true);
            LevelTable.setFlagBit(8, true);
            LevelTable.setFlagBit(6, true);
            LevelTable.setFlagBit(3, true);
            LevelTable.setFlagBit(2, true);
            LevelTable.setFlagBit(10, true);
            LevelTable.setFlagBit(14, true);
            LevelTable.setFlagBit(11, true);
            LevelTable.setFlagBit(7, true);
            LevelTable.setFlagBit(53, true);
            LevelTable.setFlagBit(50, true);
            LevelTable.setFlagBit(49, true);
            LevelTable.setFlagBit(48, true);
            LevelTable.setFlagBit(51, true);
            LevelTable.setFlagBit(47, true);
            ResourceManager.setAll(new int[] {66136, 262444, 1000});
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65645), 1, 0, 0);
            hint.addIcon(88);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65646), 1, 0, 0);
            hint.addIcon(89);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65647), 1, 0, 0);
            hint.addIcon(88);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65648), 1, 0, 0);
            hint.addIcon(89);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65649), 1, 0, 0);
            hint.addIcon(88);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65650), 1, 0, 0);
            hint.addIcon(90);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65651), 1, 0, 0);
            hint.addIcon(89);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65652), 1, 0, 0);
            hint.addIcon(88);
            TaskQueue.enqueue(hint);
            hint = new Cursor();
            hint.addText(TextBundle.getString(65653), 1, 0, 0);
            hint.addIcon(91);
            TaskQueue.enqueue(hint);
            // Stage 3 opens at step 18 with one trigger. Step 20 is entered from announceEvent,
            // and step 22 from advanceStage at step 19.
            trigger = new Objective(16384, 267, 65572, 6000, null);
            GameState.level = 18;
            GameState.gameListeners.addElement(trigger);
            break;

        case 4:
            LevelTable.setFlagBit(58, true);
            LevelTable.setFlagBit(57, true);
            LevelTable.setFlagBit(60, true);
            LevelTable.setFlagBit(55, true);
            LevelTable.setFlagBit(56, false);
            LevelTable.setFlagBit(59, true);
            LevelTable.setFlagBit(1, true);
            LevelTable.setFlagBit(5, true);
            LevelTable.setFlagBit(9, true);
            LevelTable.setFlagBit(13, true);
            LevelTable.setFlagBit(8, true);
            LevelTable.setFlagBit(6, true);
            LevelTable.setFlagBit(3, true);
            LevelTable.setFlagBit(2, true);
            LevelTable.setFlagBit(10, true);
            LevelTable.setFlagBit(14, true);
            LevelTable.setFlagBit(11, true);
            LevelTable.setFlagBit(7, true);
            LevelTable.setFlagBit(12, true);
            LevelTable.setFlagBit(15, true);
            LevelTable.setFlagBit(16, true);
            LevelTable.setFlagBit(53, true);
            LevelTable.setFlagBit(52, true);
            LevelTable.setFlagBit(51, true);
            LevelTable.setFlagBit(50, true);
            LevelTable.setFlagBit(49, true);
            LevelTable.setFlagBit(48, true);
            LevelTable.setFlagBit(47, true);
            ResourceManager.setAll(new int[] {66136, 262444, 1000});
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65685), 1, 0, 0);
            hint.addIcon(88);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65686), 1, 0, 0);
            hint.addIcon(89);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65687), 1, 0, 0);
            hint.addIcon(88);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65688), 1, 0, 0);
            hint.addIcon(89);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65689), 1, 0, 0);
            hint.addIcon(88);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65690), 1, 0, 0);
            hint.addIcon(89);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65691), 1, 0, 0);
            TaskQueue.enqueue(hint);
            hint = new Cursor();
            hint.addText(TextBundle.getString(65692), 1, 0, 0);
            hint.addIcon(92);
            TaskQueue.enqueue(hint);
            hint = new Cursor();
            hint.addText(TextBundle.getString(65693), 1, 0, 0);
            hint.addIcon(89);
            TaskQueue.enqueue(hint);
            hint = new Cursor();
            hint.addText(TextBundle.getString(65694), 1, 0, 0);
            hint.addIcon(92);
            TaskQueue.enqueue(hint);
            hint = new Cursor();
            hint.addText(TextBundle.getString(65695), 1, 0, 0);
            hint.addIcon(91);
            TaskQueue.enqueue(hint);
            // Stage 4 puts two triggers in gameListeners and unit triggers for units 1 and 2 in
            // menuListeners. Units 3 and 4 are revealed later through handleAction with variant 1.
            trigger = new Objective(16384, 267, 65572, 20000, null);
            GameState.gameListeners.addElement(trigger);
            GameState.level = 24;
            trigger = new Objective(24576, 10, 65559, 5, null);
            GameState.gameListeners.addElement(trigger);
            trigger = new Objective(24576, 65560, GameWorld.getUnit(1), 1);
            GameState.menuListeners.addElement(trigger);
            trigger = new Objective(24576, 65560, GameWorld.getUnit(2), 1);
            GameState.menuListeners.addElement(trigger);
            break;

        case 5:
            LevelTable.setFlagBit(58, true);
            LevelTable.setFlagBit(57, true);
            LevelTable.setFlagBit(60, true);
            LevelTable.setFlagBit(55, true);
            LevelTable.setFlagBit(56, false);
            LevelTable.setFlagBit(59, true);
            LevelTable.setFlagBit(1, true);
            LevelTable.setFlagBit(5, true);
            LevelTable.setFlagBit(9, true);
            LevelTable.setFlagBit(13, true);
            LevelTable.setFlagBit(8, true);
            LevelTable.setFlagBit(6, true);
            LevelTable.setFlagBit(3, true);
            LevelTable.setFlagBit(2, true);
            LevelTable.setFlagBit(10, true);
            LevelTable.setFlagBit(14, true);
            LevelTable.setFlagBit(11, true);
            LevelTable.setFlagBit(7, true);
            LevelTable.setFlagBit(12, true);
            LevelTable.setFlagBit(15, true);
            LevelTable.setFlagBit(16, true);
            LevelTable.setFlagBit(4, true);
            LevelTable.setFlagBit(53, true);
            LevelTable.setFlagBit(52, true);
            LevelTable.setFlagBit(50, true);
            LevelTable.setFlagBit(49, true);
            LevelTable.setFlagBit(48, true);
            LevelTable.setFlagBit(51, true);
            LevelTable.setFlagBit(47, true);
            ResourceManager.setAll(new int[] {66536, 262444, 1500});
            // This is the only opening that starts TaskManager, and it does so before any hint is
            // queued. No setLimits call follows.
            TaskManager.start(10, 10, 40, 4, 6, 1, 30);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65699), 1, 0, 0);
            hint.addIcon(89);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65700), 1, 0, 0);
            hint.addIcon(94);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65701), 1, 0, 0);
            hint.addIcon(89);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65702), 1, 0, 0);
            hint.addIcon(94);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65703), 1, 0, 0);
            hint.addIcon(89);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65704), 1, 0, 0);
            hint.addIcon(94);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65705), 1, 0, 0);
            hint.addIcon(89);
            TaskQueue.enqueue(hint);
            hint = new Cursor(17);
            hint.addText(TextBundle.getString(65706), 1, 0, 0);
            TaskQueue.enqueue(hint);
            hint = new Cursor();
            hint.addText(TextBundle.getString(65707), 1, 0, 0);
            hint.addIcon(91);
            TaskQueue.enqueue(hint);
            hint = new Cursor();
            hint.addText(TextBundle.getString(65708), 1, 0, 0);
            hint.addIcon(89);
            TaskQueue.enqueue(hint);
            hint = new Cursor();
            hint.addText(TextBundle.getString(65709), 1, 0, 0);
            hint.addIcon(91);
            TaskQueue.enqueue(hint);
            hint = new Cursor();
            hint.addText(TextBundle.getString(65710), 1, 0, 0);
            hint.addIcon(89);
            TaskQueue.enqueue(hint);
            // Stage 5 opens at step 27. handleAction then moves it to 28, 29 or 30 depending on
            // the unit reached, and advanceStage closes it at step 30.
            trigger = new Objective(16384, 270, 65564, 377680, null);
            GameState.gameListeners.addElement(trigger);
            GameState.level = 27;
            trigger = new Objective(24576, 10, 65559, 2, null);
            GameState.menuListeners.addElement(trigger);
            trigger = new Objective(40960, 65568, GameWorld.getUnit(1), 0);
            GameState.menuListeners.addElement(trigger);
            break;

        case 6:
            LevelTable.setFlagBit(58, true);
            LevelTable.setFlagBit(57, true);
            LevelTable.setFlagBit(60, true);
            LevelTable.setFlagBit(55, true);
            LevelTable.setFlagBit(56, false);
            LevelTable.setFlagBit(59, true);
            LevelTable.setFlagBit(1, true);
            LevelTable.setFlagBit(5, true);
            LevelTable.setFlagBit(9, true);
            LevelTable.setFlagBit(13, true);
            LevelTable.setFlagBit(8, true);
            LevelTable.setFlagBit(6, true);
            LevelTable.setFlagBit(3, true);
            LevelTable.setFlagBit(2, true);
            LevelTable.setFlagBit(10, true);
            LevelTable.setFlagBit(14, true);
            LevelTable.setFlagBit(11, true);
            LevelTable.setFlagBit(7, true);
            LevelTable.setFlagBit(12, true);
            LevelTable.setFlagBit(15, true);
            LevelTable.setFlagBit(16, true);
            LevelTable.setFlagBit(4, true);
            LevelTable.setFlagBit(53, true);
            LevelTable.setFlagBit(52, true);
            LevelTable.setFlagBit(50, true);
            LevelTable.setFlagBit(49, true);
            LevelTable.setFlagBit(48, true);
            LevelTable.setFlagBit(51, true);
            LevelTable.setFlagBit(47, true);
            ResourceManager.setAll(new int[] {66536, 262444, 131372, 2000});
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65716), 1, 0, 0);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65717), 1, 0, 0);
            hint.addIcon(92);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65718), 1, 0, 0);
            hint.addIcon(89);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65719), 1, 0, 0);
            hint.addIcon(94);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65720), 1, 0, 0);
            hint.addIcon(92);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65721), 1, 0, 0);
            hint.addIcon(94);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65722), 1, 0, 0);
            hint.addIcon(89);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65723), 1, 0, 0);
            hint.addIcon(94);
            TaskQueue.enqueue(hint);
            hint = new Cursor(18);
            hint.addText(TextBundle.getString(65724), 1, 0, 0);
            hint.addIcon(89);
            TaskQueue.enqueue(hint);
            hint = new Cursor(1);
            hint.addText(TextBundle.getString(65725), 1, 0, 0);
            hint.addIcon(91);
            TaskQueue.enqueue(hint);
            hint = new Cursor(1);
            hint.addText(TextBundle.getString(65726), 1, 0, 0);
            hint.addIcon(89);
            TaskQueue.enqueue(hint);
            hint = new Cursor(1);
            hint.addText(TextBundle.getString(65727), 1, 0, 0);
            hint.addIcon(91);
            TaskQueue.enqueue(hint);
            // Stage 6 opens at step 31 with one trigger in gameListeners and three in
            // menuListeners. handleAction moves it to 32 or 33, announceEvent moves it from 33 to
            // 34, and advanceStage closes step 34.
            trigger = new Objective(16384, 270, 65563, 377680, null);
            GameState.gameListeners.addElement(trigger);
            GameState.level = 31;
            trigger = new Objective(45056, 10, 65576, 15, null);
            GameState.menuListeners.addElement(trigger);
            trigger = new Objective(24576, 10, 65559, 3, null);
            GameState.menuListeners.addElement(trigger);
            trigger = new Objective(24576, 65560, GameWorld.getUnit(1), 1);
            GameState.menuListeners.addElement(trigger);
            break;
        }
        // This runs after the switch, which has no case for -1, so at levelIndex -1 these five
        // bits are the only flags touched. Bits set by an earlier stage and not listed here keep
        // their values.
        if (GameWorld.levelIndex == -1) {
            LevelTable.setFlagBit(56, false);
            LevelTable.setFlagBit(54, false);
            LevelTable.setFlagBit(17, false);
            LevelTable.setFlagBit(18, false);
            LevelTable.setFlagBit(19, false);
        }
    }

    /**
     * Moves the current stage on by one step, reading GameWorld.levelIndex and GameState.level. A
     * handled step usually empties gameListeners, queues its hints, registers the next triggers
     * and writes the next step number. A final step only queues hints and sets the last one's
     * sizeX to Integer.MAX_VALUE, leaving the step unchanged, so calling again queues the same
     * hints again. Steps with no case do nothing.
     */
    public static void advanceStage() {
        Objective trigger = null;
        Cursor hint = null;
        // The label lets stages 2 to 6 and unknown indexes leave with break stage. Stages 0 and 1
        // use a plain break that exits only the first switch, so they fall into the step switch
        // further down.
        stage: {
        switch (GameWorld.levelIndex) {
        case 0:
            // Stage 0's first chain runs from step 1 to step 9. Each case writes the next number,
            // so step 1 sets 2 and step 8 sets 9, and step 9 ends the chain without changing it.
            switch (GameState.level) {
            case 1:
                // Screen 1 is set on leaving step 1, and also by triggerHint reasons 8 and 9.
                GameApp.setScreen(1);
                GameState.gameListeners.removeAllElements();
                hint = new Cursor();
                hint.attachTo(GameWorld.getPlayer().pickSite(1, 0));
                hint.addText(TextBundle.getString(65585), 1, 0, 0);
                hint.addIcon(91);
                TaskQueue.enqueue(hint);
                // Step 1 registers only this one trigger before moving to step 2.
                trigger = new Objective(12288, 10, 65571, 0, null);
                GameState.gameListeners.addElement(trigger);
                GameState.level = 2;
                LevelTable.setFlagBit(58, true);
                LevelTable.setFlagBit(60, true);
                hint = new Cursor();
                hint.addText(lookupText(76), 1, 0, 0);
                TaskQueue.enqueue(hint);
                break;

            case 2:
                GameState.gameListeners.removeAllElements();
                hint = new Cursor();
                hint.centerOn(GameWorld.getPlayer().pickSite(1, 0));
                hint.addText(TextBundle.getString(65586), 1, 0, 0);
                hint.addIcon(91);
                TaskQueue.enqueue(hint);
                // In steps 2, 3, 5, 6 and 7, the last argument of the trigger with first argument
                // 4096 equals the flag bit set in the same step: 5, 8, 9, 13 and 17.
                trigger = new Objective(4096, 22, 65557, 5, null);
                GameState.gameListeners.addElement(trigger);
                trigger = new Objective(32768, 273, 65573, 65636, null);
                GameState.level = 3;
                GameState.gameListeners.addElement(trigger);
                LevelTable.setFlagBit(5, true);
                hint = new Cursor();
                hint.addText(lookupText(79), 1, 0, 0);
                TaskQueue.enqueue(hint);
                LevelTable.setFlagBit(49, true);
                hint = new Cursor();
                hint.addText(TextBundle.getString(81), 1, 0, 0);
                TaskQueue.enqueue(hint);
                break;

            case 3:
                GameState.gameListeners.removeAllElements();
                hint = new Cursor();
                hint.centerOn(GameWorld.getPlayer().pickSite(5, 0));
                hint.addText(TextBundle.getString(65587), 1, 0, 0);
                hint.addIcon(91);
                TaskQueue.enqueue(hint);
                trigger = new Objective(4096, 18, 65557, 8, null);
                GameState.gameListeners.addElement(trigger);
                trigger = new Objective(32768, 265, 65573, 262244, null);
                GameState.level = 4;
                GameState.gameListeners.addElement(trigger);
                LevelTable.setFlagBit(8, true);
                hint = new Cursor();
                hint.addText(TextBundle.getString(82), 1, 0, 0);
                TaskQueue.enqueue(hint);
                break;

            case 4:
                GameState.gameListeners.removeAllElements();
                hint = new Cursor();
                hint.centerOn(GameWorld.getPlayer().pickSite(8, 0));
                hint.addText(TextBundle.getString(65588), 1, 0, 0);
                hint.addIcon(91);
                TaskQueue.enqueue(hint);
                // Step 4 registers just one trigger, unlike the steps before and after it, which
                // register two.
                trigger = new Objective(32768, 267, 65565, 20, null);
                GameState.level = 5;
                GameState.gameListeners.addElement(trigger);
                // Bit 55, which setupStage clears at stage 0, is turned back on here. Stages 1 to
                // 6 set it from the start.
                LevelTable.setFlagBit(55, true);
                hint = new Cursor();
                hint.addText(TextBundle.getString(85), 1, 0, 0);
                TaskQueue.enqueue(hint);
                break;

            case 5:
                GameState.gameListeners.removeAllElements();
                hint = new Cursor();
                hint.addText(TextBundle.getString(65589), 1, 0, 0);
                hint.addIcon(91);
                TaskQueue.enqueue(hint);
                trigger = new Objective(4096, 15, 65557, 9, null);
                GameState.gameListeners.addElement(trigger);
                trigger = new Objective(32768, 270, 65573, 327780, null);
                GameState.level = 6;
                GameState.gameListeners.addElement(trigger);
                LevelTable.setFlagBit(9, true);
                LevelTable.setFlagBit(48, true);
                break;

            case 6:
                GameState.gameListeners.removeAllElements();
                hint = new Cursor();
                hint.centerOn(GameWorld.getPlayer().pickSite(9, 0));
                hint.addText(TextBundle.getString(65590), 1, 0, 0);
                hint.addIcon(91);
                TaskQueue.enqueue(hint);
                hint = new Cursor();
                hint.centerOn(GameWorld.getPlayer().pickSite(1, 0));
                hint.addText(TextBundle.getString(65591), 1, 0, 0);
                hint.addIcon(91);
                TaskQueue.enqueue(hint);
                trigger = new Objective(4096, 14, 65557, 13, null);
                GameState.gameListeners.addElement(trigger);
                // This trigger passes an Integer as its final argument where most pass null. The
                // same form appears at stage 2 step 15 and in the second chain at step 11.
                trigger = new Objective(20480, 10, 65569, 40, new Integer(1));
                GameState.gameListeners.addElement(trigger);
                GameState.level = 7;
                LevelTable.setFlagBit(13, true);
                hint = new Cursor();
                hint.addText(TextBundle.getString(87), 1, 0, 0);
                TaskQueue.enqueue(hint);
                hint = new Cursor();
                hint.addText(TextBundle.getString(88), 1, 0, 0);
                TaskQueue.enqueue(hint);
                break;

            case 7:
                GameState.gameListeners.removeAllElements();
                hint = new Cursor();
                hint.addText(TextBundle.getString(65592), 1, 0, 0);
                hint.addIcon(91);
                TaskQueue.enqueue(hint);
                trigger = new Objective(4096, 19, 65557, 17, null);
                GameState.gameListeners.addElement(trigger);
                GameState.level = 8;
                // Bit 17 is one of the five bits that setupStage clears at levelIndex -1.
                LevelTable.setFlagBit(17, true);
                LevelTable.setFlagBit(47, true);
                hint = new Cursor();
                hint.addText(TextBundle.getString(97), 1, 0, 0);
                TaskQueue.enqueue(hint);
                break;

            case 8:
                GameState.gameListeners.removeAllElements();
                hint = new Cursor();
                hint.addText(TextBundle.getString(65593), 1, 0, 0);
                hint.addIcon(91);
                TaskQueue.enqueue(hint);
                // This is the trigger that setupStage at stage 1 also registers first, with the
                // same arguments.
                trigger = new Objective(24576, 10, 65559, 1, null);
                GameState.level = 9;
                GameState.gameListeners.addElement(trigger);
                hint = new Cursor();
                hint.addText(TextBundle.getString(90), 1, 0, 0);
                TaskQueue.enqueue(hint);
                break;

            case 9:
                GameState.gameListeners.removeAllElements();
                hint = new Cursor();
                hint.addText(TextBundle.getString(65594), 1, 0, 0);
                hint.addIcon(91);
                TaskQueue.enqueue(hint);
                // The last hint gets sizeX set to Integer.MAX_VALUE after it is queued, and the
                // step stays at 9. The same ending closes steps 14, 17, 20, 22, 26, 30 and 34.
                hint.sizeX = 0x7fffffff;
                break;
            }
            break;

        // This empty case lets stage 1 exit the first switch with a plain break and so reach the
        // step switch for steps 10 to 14, instead of taking the default's break stage.
        case 1:
            break;

        case 2:
            switch (GameState.level) {
            // Step 15 rebuilds both lists, with two triggers in gameListeners and five in
            // menuListeners, and moves to step 16.
            case 15:
                GameState.gameListeners.removeAllElements();
                GameState.menuListeners.removeAllElements();
                hint = new Cursor();
                hint.addText(TextBundle.getString(65622), 1, 0, 0);
                hint.addIcon(91);
                TaskQueue.enqueue(hint);
                hint = new Cursor();
                hint.addText(TextBundle.getString(65623), 1, 0, 0);
                hint.addIcon(89);
                TaskQueue.enqueue(hint);
                hint = new Cursor(16);
                hint.addText(TextBundle.getString(65624), 1, 0, 0);
                TaskQueue.enqueue(hint);
                hint = new Cursor(18);
                hint.addText(TextBundle.getString(65625), 1, 0, 0);
                hint.addIcon(94);
                TaskQueue.enqueue(hint);
                hint = new Cursor(18);
                hint.addText(TextBundle.getString(65626), 1, 0, 0);
                hint.addIcon(89);
                TaskQueue.enqueue(hint);
                hint = new Cursor(18);
                hint.addText(TextBundle.getString(65627), 1, 0, 0);
                hint.addIcon(94);
                TaskQueue.enqueue(hint);
                hint = new Cursor(18);
                hint.addText(TextBundle.getString(65628), 1, 0, 0);
                hint.addIcon(89);
                TaskQueue.enqueue(hint);
                hint = new Cursor(18);
                hint.addText(TextBundle.getString(65629), 1, 0, 0);
                hint.addIcon(94);
                TaskQueue.enqueue(hint);
                hint = new Cursor();
                hint.addText(TextBundle.getString(65630), 1, 0, 0);
                hint.addIcon(91);
                TaskQueue.enqueue(hint);
                hint = new Cursor();
                hint.addText(TextBundle.getString(65631), 1, 0, 0);
                hint.addIcon(89);
                TaskQueue.enqueue(hint);
                hint = new Cursor();
                hint.addText(TextBundle.getString(65632), 1, 0, 0);
                hint.addIcon(91);
                TaskQueue.enqueue(hint);
                trigger = new Objective(16384, 267, 65572, 2000, null);
                GameState.gameListeners.addElement(trigger);
                trigger = new Objective(20480, 10, 65569, 100, new Integer(2));
                GameState.gameListeners.addElement(trigger);
                GameState.level = 16;
                trigger = new Objective(4096, 34, 65557, 3, null);
                GameState.menuListeners.addElement(trigger);
                trigger = new Objective(4096, 36, 65557, 14, null);
                GameState.menuListeners.addElement(trigger);
                trigger = new Objective(40960, 65568, GameWorld.getUnit(1), 0);
                GameState.menuListeners.addElement(trigger);
                trigger = new Objective(4096, 24, 65557, 7, null);
                GameState.menuListeners.addElement(trigger);
                trigger = new Objective(4096, 27, 65557, 18, null);
                GameState.menuListeners.addElement(trigger);
                LevelTable.setFlagBit(14, true);
                LevelTable.setFlagBit(7, true);
                hint = new Cursor();
                hint.addText(TextBundle.getString(99), 1, 0, 0);
                TaskQueue.enqueue(hint);
                break;

            case 16:
                GameState.gameListeners.removeAllElements();
                GameState.menuListeners.removeAllElements();
                // The amount subtracted equals the last int of the first trigger registered at
                // step 15.
                ResourceManager.subtract(2000);
                hint = new Cursor();
                hint.addText(TextBundle.getString(65633), 1, 0, 0);
                hint.addIcon(91);
                TaskQueue.enqueue(hint);
                hint = new Cursor(16);
                hint.addText(TextBundle.getString(65634), 1, 0, 0);
                hint.addIcon(89);
                TaskQueue.enqueue(hint);
                hint = new Cursor(16);
                hint.addText(TextBundle.getString(65635), 1, 0, 0);
                hint.addIcon(91);
                TaskQueue.enqueue(hint);
                hint = new Cursor(2);
                hint.addText(TextBundle.getString(65636), 1, 0, 0);
                hint.addIcon(94);
                TaskQueue.enqueue(hint);
                hint = new Cursor(18);
                hint.addText(TextBundle.getString(65637), 1, 0, 0);
                hint.addIcon(89);
                TaskQueue.enqueue(hint);
                hint = new Cursor(18);
                hint.addText(TextBundle.getString(65638), 1, 0, 0);
                hint.addIcon(94);
                TaskQueue.enqueue(hint);
                hint = new Cursor(18);
                hint.addText(TextBundle.getString(65639), 1, 0, 0);
                hint.addIcon(89);
                TaskQueue.enqueue(hint);
                hint = new Cursor(18);
                hint.addText(TextBundle.getString(65640), 1, 0, 0);
                hint.addIcon(94);
                TaskQueue.enqueue(hint);
                hint = new Cursor();
                hint.addText(TextBundle.getString(65641), 1, 0, 0);
                hint.addIcon(91);
                TaskQueue.enqueue(hint);
                hint = new Cursor();
                hint.addText(TextBundle.getString(65642), 1, 0, 0);
                hint.addIcon(89);
                TaskQueue.enqueue(hint);
                hint = new Cursor();
                hint.addText(TextBundle.getString(65643), 1, 0, 0);
                hint.addIcon(91);
                TaskQueue.enqueue(hint);
                // Step 16 puts three triggers in gameListeners and one in menuListeners. It then
                // reveals unit 2 and gives it team mask 182, the same value buildLevel gave that
                // unit for stage 2.
                trigger = new Objective(32768, 271, 65573, 458852, null);
                GameState.gameListeners.addElement(trigger);
                trigger = new Objective(4096, 24, 65557, 7, null);
                GameState.menuListeners.addElement(trigger);
                trigger = new Objective(4096, 35, 65557, 11, null);
                GameState.gameListeners.addElement(trigger);
                trigger = new Objective(40960, 65568, GameWorld.getUnit(2), 0);
                GameState.gameListeners.addElement(trigger);
                GameState.level = 17;
                GameWorld.getUnit(2).fogOfWar = true;
                GameWorld.getUnit(2).setTeamMask(182);
                LevelTable.setFlagBit(11, true);
                break;

            case 17:
                GameState.gameListeners.removeAllElements();
                hint = new Cursor();
                hint.addText(TextBundle.getString(65644), 1, 0, 0);
                hint.addIcon(91);
                TaskQueue.enqueue(hint);
                hint.sizeX = 0x7fffffff;
                break;
            }
            // Leaving the labelled block here means the step switch for stages 0 and 1 is never
            // consulted for stage 2.
            break stage;

        case 3:
            switch (GameState.level) {
            // Step 18 does not change GameState.level, so calling again at this step repeats it.
            // It only queues one hint and calls moveTo on a new Walker with unit 0.
            case 18:
                GameState.gameListeners.removeAllElements();
                hint = new Cursor();
                // setOwner and centerOn both use unit 0, and no text is added to this hint.
                hint.setOwner(GameWorld.getUnit(0));
                hint.centerOn(GameWorld.getUnit(0).pickSite(0, 0));
                TaskQueue.enqueue(hint);
                (new Walker((byte) 1, (byte) 2)).moveTo(GameWorld.getUnit(0));
                break;

            case 19:
                GameState.gameListeners.removeAllElements();
                hint = new Cursor();
                hint.addText(TextBundle.getString(65682), 1, 0, 0);
                hint.addIcon(89);
                TaskQueue.enqueue(hint);
                // Step 19 moves to 22. This trigger has the same arguments as the one showResult
                // registers on a loss, and the 6000 trigger below repeats stage 3's opening one.
                trigger = new Objective(16384, 270, 65567, 377680, null);
                GameState.gameListeners.addElement(trigger);
                GameState.level = 22;
                trigger = new Objective(16384, 267, 65572, 6000, null);
                GameState.gameListeners.addElement(trigger);
                break;

            // Steps 20 and 22 queue the same two texts, so stage 3 ends the same way whether it
            // came through announceEvent (step 20) or through step 19 (step 22).
            case 20:
                GameState.gameListeners.removeAllElements();
                hint = new Cursor();
                hint.addText(TextBundle.getString(65683), 1, 0, 0);
                hint.addIcon(93);
                TaskQueue.enqueue(hint);
                hint = new Cursor();
                hint.addText(TextBundle.getString(65684), 1, 0, 0);
                hint.addIcon(91);
                TaskQueue.enqueue(hint);
                hint.sizeX = 0x7fffffff;
                break;

            case 22:
                GameState.gameListeners.removeAllElements();
                hint = new Cursor();
                hint.addText(TextBundle.getString(65683), 1, 0, 0);
                hint.addIcon(93);
                TaskQueue.enqueue(hint);
                hint = new Cursor();
                hint.addText(TextBundle.getString(65684), 1, 0, 0);
                hint.addIcon(91);
                TaskQueue.enqueue(hint);
                hint.sizeX = 0x7fffffff;
                break;
            }
            break stage;

        case 4:
            switch (GameState.level) {
            // Stage 4 is only handled at step 26, which handleAction sets. Steps 24 and 25 have no
            // case here.
            case 26:
                GameState.gameListeners.removeAllElements();
                hint = new Cursor();
                hint.addText(TextBundle.getString(65697), 1, 0, 0);
                hint.addIcon(91);
                TaskQueue.enqueue(hint);
                hint = new Cursor();
                hint.addText(TextBundle.getString(65698), 1, 0, 0);
                TaskQueue.enqueue(hint);
                hint.sizeX = 0x7fffffff;
                break;
            }
            break stage;

        case 5:
            switch (GameState.level) {
            // Stage 5 ends at step 30, the step set by handleAction action 3.
            case 30:
                GameState.gameListeners.removeAllElements();
                hint = new Cursor();
                hint.addText(TextBundle.getString(65712), 1, 0, 0);
                hint.addIcon(92);
                TaskQueue.enqueue(hint);
                hint = new Cursor();
                hint.addText(TextBundle.getString(65713), 1, 0, 0);
                hint.addIcon(89);
                TaskQueue.enqueue(hint);
                hint = new Cursor();
                hint.addText(TextBundle.getString(65714), 1, 0, 0);
                hint.addIcon(92);
                TaskQueue.enqueue(hint);
                hint = new Cursor();
                hint.addText(TextBundle.getString(65715), 1, 0, 0);
                hint.addIcon(89);
                TaskQueue.enqueue(hint);
                hint.sizeX = 0x7fffffff;
                break;
            }
            break stage;

        case 6:
            switch (GameState.level) {
            // Stage 6 ends at step 34, which announceEvent sets from step 33.
            case 34:
                GameState.gameListeners.removeAllElements();
                hint = new Cursor();
                hint.addText(TextBundle.getString(65732), 1, 0, 0);
                hint.addIcon(90);
                TaskQueue.enqueue(hint);
                hint = new Cursor();
                hint.addText(TextBundle.getString(65733), 1, 0, 0);
                hint.addIcon(89);
                TaskQueue.enqueue(hint);
                hint = new Cursor(2);
                hint.addText(TextBundle.getString(65734), 1, 0, 0);
                hint.addIcon(89);
                TaskQueue.enqueue(hint);
                hint = new Cursor(2);
                hint.addText(TextBundle.getString(65735), 1, 0, 0);
                hint.addIcon(88);
                TaskQueue.enqueue(hint);
                hint = new Cursor(2);
                hint.addText(TextBundle.getString(65736), 1, 0, 0);
                hint.addIcon(90);
                TaskQueue.enqueue(hint);
                hint = new Cursor(2);
                hint.addText(TextBundle.getString(65737), 1, 0, 0);
                hint.addIcon(88);
                TaskQueue.enqueue(hint);
                hint = new Cursor(2);
                hint.addText(TextBundle.getString(65738), 1, 0, 0);
                hint.addIcon(89);
                TaskQueue.enqueue(hint);
                hint = new Cursor(2);
                hint.addText(TextBundle.getString(65739), 1, 0, 0);
                hint.addIcon(92);
                TaskQueue.enqueue(hint);
                hint = new Cursor(2);
                hint.addText(TextBundle.getString(65740), 1, 0, 0);
                hint.addIcon(88);
                TaskQueue.enqueue(hint);
                hint = new Cursor(2);
                hint.addText(TextBundle.getString(65741), 1, 0, 0);
                hint.addIcon(89);
                TaskQueue.enqueue(hint);
                hint = new Cursor(2);
                hint.addText(TextBundle.getString(65742), 1, 0, 0);
                hint.addIcon(92);
                TaskQueue.enqueue(hint);
                hint = new Cursor(2);
                hint.addText(TextBundle.getString(65743), 1, 0, 0);
                hint.addIcon(89);
                TaskQueue.enqueue(hint);
                hint = new Cursor(2);
                hint.addText(TextBundle.getString(65744), 1, 0, 0);
                hint.addIcon(94);
                TaskQueue.enqueue(hint);
                hint = new Cursor(2);
                hint.addText(TextBundle.getString(65745), 1, 0, 0);
                hint.addIcon(88);
                TaskQueue.enqueue(hint);
                hint.sizeX = 0x7fffffff;
                break;
            }
            break stage;

        // Any index without a case, -1 included, leaves through break stage, skips both switches
        // and reaches the check at the end.
        default:
            break stage;
        }
        // Stages 0 and 1 continue here with the second tutorial chain
        switch (GameState.level) {
        // Step 10 comes from setupStage at stage 1, and this chain runs steps 10 to 14. Stage 0
        // also reaches this switch, but its steps 1 to 9 never match these cases.
        case 10:
            GameState.gameListeners.removeAllElements();
            GameState.menuListeners.removeAllElements();
            hint = new Cursor();
            hint.addText(TextBundle.getString(65601), 1, 0, 0);
            hint.addIcon(91);
            TaskQueue.enqueue(hint);
            trigger = new Objective(4096, 34, 65557, 3, null);
            GameState.gameListeners.addElement(trigger);
            GameState.level = 11;
            hint = new Cursor();
            hint.addText(TextBundle.getString(92), 1, 0, 0);
            TaskQueue.enqueue(hint);
            LevelTable.setFlagBit(3, true);
            LevelTable.setFlagBit(2, true);
            // Unit 1 is revealed here, and step 12 later registers a trigger for it.
            GameWorld.getUnit(1).fogOfWar = true;
            break;

        case 11:
            GameState.gameListeners.removeAllElements();
            hint = new Cursor();
            hint.addText(TextBundle.getString(93), 1, 0, 0);
            TaskQueue.enqueue(hint);
            // This is the only trigger in the file with 28672 as its first argument.
            trigger = new Objective(28672, 10, 65574, 1, new Integer(0));
            GameState.gameListeners.addElement(trigger);
            GameState.level = 12;
            LevelTable.setFlagBit(53, true);
            break;

        case 12:
            GameState.gameListeners.removeAllElements();
            hint = new Cursor();
            hint.addText(TextBundle.getString(65602), 1, 0, 0);
            hint.addIcon(91);
            TaskQueue.enqueue(hint);
            // Step 12 registers a trigger for unit 1, which was revealed at step 10.
            trigger = new Objective(40960, 65568, GameWorld.getUnit(1), 0);
            GameState.gameListeners.addElement(trigger);
            GameState.level = 13;
            hint = new Cursor();
            hint.addText(lookupText(94), 1, 0, 0);
            TaskQueue.enqueue(hint);
            break;

        case 13:
            GameState.gameListeners.removeAllElements();
            hint = new Cursor();
            hint.addText(TextBundle.getString(65603), 1, 0, 0);
            hint.addIcon(91);
            TaskQueue.enqueue(hint);
            // menuListeners was emptied at step 10 and steps 11 and 12 add nothing to it. After
            // step 13, as far as this method goes, it holds just the two triggers added below.
            trigger = new Objective(16384, 268, 65572, 394216, null);
            GameState.gameListeners.addElement(trigger);
            GameState.level = 14;
            trigger = new Objective(4096, 20, 65557, 10, null);
            GameState.menuListeners.addElement(trigger);
            trigger = new Objective(24576, 10, 65559, 2, null);
            GameState.menuListeners.addElement(trigger);
            LevelTable.setFlagBit(10, true);
            break;

        case 14:
            GameState.gameListeners.removeAllElements();
            hint = new Cursor();
            hint.addText(TextBundle.getString(65604), 1, 0, 0);
            hint.addIcon(91);
            TaskQueue.enqueue(hint);
            hint.sizeX = 0x7fffffff;
            break;
        }
        }
        // returnToMenu(true) runs only at levelIndex -1. In that mode neither switch acts, so this
        // is advanceStage's only effect there.
        if (GameWorld.levelIndex == -1) {
            GameWorld.returnToMenu(true);
        }
    }

    /**
     * Queues a notice centred on the piece. A Walker gets text 56 when enemy is set and 60
     * otherwise, and any other piece gets 55 or 59. The notice is queued before any stage logic.
     * At stage 3 the method may enter step 20 and send an idle walker from unit 0 to unit 3. At
     * stage 6 step 33 it moves to step 34.
     */
    public static void announceEvent(BoardPiece pos, boolean enemy) {
        Cursor hint = new Cursor();
        int hintText = 0;
        if (pos instanceof Walker) {
            hintText = enemy ? 56 : 60;
        } else {
            hintText = enemy ? 55 : 59;
        }
        hint.addText(TextBundle.getString(hintText), 1, 0, 0);
        hint.centerOn(pos);
        TaskQueue.enqueue(hint);
        switch (GameWorld.levelIndex) {
        case 3:
            // Events on unit 3's own board, and every event once the step is 20 or 21, skip the
            // stage 3 logic, so this path enters step 20 at most once.
            if (pos.board == GameWorld.getUnit(3) || GameState.level == 21 || GameState.level == 20) {
                break;
            }
            // Nothing more happens unless unit 0 reports zero moves for type 2. The step change
            // also needs unit 0 to have no sites of type 2, while the walker dispatch further down
            // needs only this first test.
            if (GameWorld.getUnit(0).countMovesFor((byte) 2) == 0) {
                if (GameWorld.getUnit(0).sitesOfType(2).size() == 0) {
                    GameState.gameListeners.removeAllElements();
                    GameState.menuListeners.removeAllElements();
                    hint = new Cursor();
                    hint.addText(TextBundle.getString(65678), 1, 0, 0);
                    hint.addIcon(91);
                    TaskQueue.enqueue(hint);
                    hint = new Cursor();
                    hint.addText(TextBundle.getString(65679), 1, 0, 0);
                    hint.addIcon(93);
                    TaskQueue.enqueue(hint);
                    hint = new Cursor();
                    hint.addText(TextBundle.getString(65680), 1, 0, 0);
                    hint.addIcon(91);
                    TaskQueue.enqueue(hint);
                    hint = new Cursor();
                    hint.addText(TextBundle.getString(65681), 1, 0, 0);
                    hint.addIcon(89);
                    TaskQueue.enqueue(hint);
                    // gameListeners was just emptied, so this trigger for unit 3 is the only one
                    // at step 20.
                    Objective trigger = new Objective(40960, 65561, GameWorld.getUnit(3), 0);
                    GameState.gameListeners.addElement(trigger);
                    GameState.level = 20;
                    GameWorld.getUnit(3).fogOfWar = true;
                    // start comes before setLimits here as well, and unit 3 then gets four supply
                    // calls in a row.
                    TaskManager.start(-1, 10, 100, 4, 4, 1, 12);
                    TaskManager.setLimits(8, 4);
                    TaskManager.supply(GameWorld.getUnit(3));
                    TaskManager.supply(GameWorld.getUnit(3));
                    TaskManager.supply(GameWorld.getUnit(3));
                    TaskManager.supply(GameWorld.getUnit(3));
                }
                Walker unit;
                // findIdleWalker can return null, in which case no walker is sent. This runs
                // whether or not step 20 was entered just above.
                if ((unit = GameWorld.getUnit(0).findIdleWalker((byte) 1, (byte) 2)) != null) {
                    unit.moveTo(GameWorld.getUnit(3));
                }
            }
            break;

        case 6:
            // Only step 33, set by handleAction action 2 at stage 6, moves on here. At any other
            // step, stage 6 events only show the notice.
            if (GameState.level == 33) {
                GameState.gameListeners.removeAllElements();
                GameState.menuListeners.removeAllElements();
                GameWorld.getUnit(4).fogOfWar = true;
                hint = new Cursor();
                hint.addText(TextBundle.getString(65746), 1, 0, 0);
                hint.addIcon(91);
                TaskQueue.enqueue(hint);
                hint = new Cursor();
                hint.addText(TextBundle.getString(65747), 1, 0, 0);
                hint.addIcon(89);
                TaskQueue.enqueue(hint);
                // Step 34's only trigger targets unit 4, which is revealed just above.
                Objective trigger = new Objective(40960, 65566, GameWorld.getUnit(4), 0);
                GameState.gameListeners.addElement(trigger);
                GameState.level = 34;
            }
            break;
        }
    }

    /**
     * Queues one notice centred on the piece. A Walker gets text 53 when our is set and 58
     * otherwise, and any other piece gets 52 or 57. Unlike announceEvent, it changes no stage
     * state.
     */
    public static void announceOutcome(BoardPiece pos, boolean our) {
        Cursor hint = new Cursor();
        int hintText = 0;
        if (pos instanceof Walker) {
            hintText = our ? 53 : 58;
        } else {
            hintText = our ? 52 : 57;
        }
        hint.addText(TextBundle.getString(hintText), 1, 0, 0);
        hint.centerOn(pos);
        TaskQueue.enqueue(hint);
    }

    /**
     * On a win it queues two hints and passes an amount to ResourceManager.subtract. On a loss it
     * rebuilds gameListeners with one trigger, sets step 23, starts TaskManager and dispatches a
     * worker for unit 0.
     */
    public static void showResult(boolean win) {
        Cursor hint;
        if (win) {
            hint = new Cursor();
            hint.addText(TextBundle.getString(65676), 1, 0, 0);
            hint.addIcon(91);
            TaskQueue.enqueue(hint);
            // The amount is the count at index 0 above 150, never negative. A count of 400
            // subtracts 250, and a count of 120 subtracts 0.
            ResourceManager.subtract(Math.max(0, ResourceManager.countOf(0) - 150));
            hint = new Cursor();
            hint.addText(TextBundle.getString(65677), 1, 0, 0);
            hint.addIcon(93);
            TaskQueue.enqueue(hint);
            // The last win hint gets sizeX 20 rather than the Integer.MAX_VALUE used at the end of
            // the stage chains.
            hint.sizeX = 20;
        } else {
            // A loss empties only gameListeners, and menuListeners keeps whatever it held.
            GameState.gameListeners.removeAllElements();
            hint = new Cursor();
            hint.addText(TextBundle.getString(65674), 1, 0, 0);
            hint.addIcon(89);
            TaskQueue.enqueue(hint);
            hint = new Cursor();
            hint.addText(TextBundle.getString(65675), 1, 0, 0);
            hint.addIcon(93);
            TaskQueue.enqueue(hint);
            Objective trigger = new Objective(16384, 270, 65567, 377680, null);
            GameState.gameListeners.addElement(trigger);
            GameState.level = 23;
            // start is called here without setLimits, and a worker is then dispatched for unit 0.
            TaskManager.start(-1, 5, 100, 4, 8, 1, 20);
            TaskManager.dispatchWorker(GameWorld.getUnit(0));
        }
    }

    /**
     * Creates the units of the current stage. Stages 0 to 6 use fixed unit counts (1, 2, 3, 4, 5,
     * 5 and 5), names and init arguments, some drawn with BitUtil.randomRange, and make unit 0 the
     * player. Stages 3, 5 and 6 also give one unit a prebuilt list of Buildings through
     * attachParts. Any index other than -1 returns after the switch. At -1 the units, names,
     * hostile unit, resources and team masks come from GameApp settings.
     */
    public static void buildLevel() {
        switch (GameWorld.levelIndex) {
        case 0:
            // Each stage calls initUnits with its unit count before any getUnit call, and only
            // uses indexes below that count.
            GameWorld.initUnits(1);
            GameWorld.getUnit(0).init(TextBundle.getString(157), 24, 22, 0, 0, BitUtil.randomRange(0, 1), BitUtil.randomRange(0, 1), 0);
            GameWorld.setPlayer(GameWorld.getUnit(0));
            // At stage 0 the team mask is written after createSite, first 0 then 50. The other
            // stages write the 0-then-value pair before init.
            GameWorld.getUnit(0).createSite((byte)0);
            GameWorld.getUnit(0).setTeamMask(0);
            GameWorld.getUnit(0).setTeamMask(50);
            break;

        case 1:
            GameWorld.initUnits(2);
            GameWorld.getUnit(0).setTeamMask(0);
            GameWorld.getUnit(0).setTeamMask(54);
            GameWorld.getUnit(0).init(TextBundle.getString(157), 24, 26, 0, 0, BitUtil.randomRange(1, 2), BitUtil.randomRange(0, 1), 1);
            GameWorld.getUnit(1).setTeamMask(0);
            GameWorld.getUnit(1).setTeamMask(118);
            GameWorld.getUnit(1).init(TextBundle.getString(65543), 22, 20, 2, 1, BitUtil.randomRange(0, 1), BitUtil.randomRange(0, 1), BitUtil.randomRange(0, 1));
            GameWorld.setPlayer(GameWorld.getUnit(0));
            // From stage 1 onward unit 0's fogOfWar is set true. At stage 0 it is never set here.
            GameWorld.getUnit(0).fogOfWar = true;
            GameWorld.getUnit(0).createSite((byte)0);
            break;

        case 2:
            GameWorld.initUnits(3);
            GameWorld.getUnit(0).setTeamMask(0);
            GameWorld.getUnit(0).setTeamMask(62);
            GameWorld.getUnit(0).init(TextBundle.getString(157), 28, 24, 0, 1, BitUtil.randomRange(0, 1), 1, BitUtil.randomRange(2, 3));
            GameWorld.getUnit(1).setTeamMask(0);
            GameWorld.getUnit(1).setTeamMask(118);
            GameWorld.getUnit(1).init(TextBundle.getString(65543), 24, 20, 0, 2, BitUtil.randomRange(0, 1), BitUtil.randomRange(0, 1), 1);
            GameWorld.getUnit(2).setTeamMask(0);
            GameWorld.getUnit(2).setTeamMask(182);
            GameWorld.getUnit(2).init(TextBundle.getString(65549), 20, 22, 2, 2, 0, 0, BitUtil.randomRange(1, 2));
            GameWorld.setPlayer(GameWorld.getUnit(0));
            GameWorld.getUnit(0).fogOfWar = true;
            GameWorld.getUnit(0).createSite((byte)0);
            break;

        case 3:
            GameWorld.initUnits(4);
            GameWorld.getUnit(0).setTeamMask(0);
            GameWorld.getUnit(0).setTeamMask(54);
            GameWorld.getUnit(0).init(TextBundle.getString(157), 28, 22, 0, 0, BitUtil.randomRange(0, 1), BitUtil.randomRange(1, 2), BitUtil.randomRange(1, 2));
            GameWorld.getUnit(0).createSite((byte)0);
            GameWorld.getUnit(1).setTeamMask(0);
            GameWorld.getUnit(1).setTeamMask(118);
            GameWorld.getUnit(1).init(TextBundle.getString(65543), 24, 20, 1, 0, BitUtil.randomRange(0, 1), BitUtil.randomRange(0, 1), 0);
            GameWorld.getUnit(1).createSite((byte)0);
            GameWorld.getUnit(2).setTeamMask(0);
            GameWorld.getUnit(2).setTeamMask(190);
            GameWorld.getUnit(2).init(TextBundle.getString(65549), 22, 22, 0, 1, 0, 0, BitUtil.randomRange(1, 2));
            GameWorld.getUnit(3).setTeamMask(0);
            GameWorld.getUnit(3).setTeamMask(54);
            GameWorld.getUnit(3).init(TextBundle.getString(65547), 20, 22, 2, 2, 0, 0, 1);
            // Sixteen Buildings are made for unit 3. attachParts places them from last to first,
            // so reordering these lines changes the placement order.
            Vector parts = new Vector();
            parts.addElement(Building.create(GameWorld.getUnit(3), 1, 0, (byte)2));
            parts.addElement(Building.create(GameWorld.getUnit(3), 1, 0, (byte)2));
            parts.addElement(Building.create(GameWorld.getUnit(3), 1, 0, (byte)2));
            parts.addElement(Building.create(GameWorld.getUnit(3), 1, 0, (byte)2));
            parts.addElement(Building.create(GameWorld.getUnit(3), 1, 0, (byte)2));
            parts.addElement(Building.create(GameWorld.getUnit(3), 1, 0, (byte)2));
            parts.addElement(Building.create(GameWorld.getUnit(3), 1, 0, (byte)2));
            parts.addElement(Building.create(GameWorld.getUnit(3), 1, 1, (byte)2));
            parts.addElement(Building.create(GameWorld.getUnit(3), 1, 1, (byte)2));
            parts.addElement(Building.create(GameWorld.getUnit(3), 1, 1, (byte)2));
            parts.addElement(Building.create(GameWorld.getUnit(3), 13, 0, (byte)2));
            parts.addElement(Building.create(GameWorld.getUnit(3), 8, 0, (byte)2));
            parts.addElement(Building.create(GameWorld.getUnit(3), 9, 0, (byte)2));
            parts.addElement(Building.create(GameWorld.getUnit(3), 5, 0, (byte)2));
            parts.addElement(Building.create(GameWorld.getUnit(3), 3, 0, (byte)2));
            parts.addElement(Building.create(GameWorld.getUnit(3), 4, 0, (byte)2));
            attachParts(GameWorld.getUnit(3), 2, parts);
            GameWorld.setPlayer(GameWorld.getUnit(0));
            GameWorld.getUnit(0).fogOfWar = true;
            GameWorld.getUnit(1).fogOfWar = true;
            GameWorld.getUnit(2).fogOfWar = true;
            break;

        case 4:
            GameWorld.initUnits(5);
            GameWorld.getUnit(0).setTeamMask(0);
            GameWorld.getUnit(0).setTeamMask(62);
            GameWorld.getUnit(0).init(TextBundle.getString(157), 26, 22, 2, 0, BitUtil.randomRange(0, 1), BitUtil.randomRange(1, 2), BitUtil.randomRange(2, 3));
            GameWorld.getUnit(1).setTeamMask(0);
            GameWorld.getUnit(1).setTeamMask(118);
            GameWorld.getUnit(1).init(TextBundle.getString(65543), 24, 20, 0, 0, BitUtil.randomRange(0, 1), BitUtil.randomRange(0, 1), 0);
            GameWorld.getUnit(1).fogOfWar = true;
            GameWorld.getUnit(2).setTeamMask(0);
            GameWorld.getUnit(2).setTeamMask(182);
            GameWorld.getUnit(2).init(TextBundle.getString(65549), 20, 22, 0, 1, 0, 0, BitUtil.randomRange(0, 2));
            GameWorld.getUnit(2).fogOfWar = true;
            GameWorld.getUnit(3).setTeamMask(0);
            GameWorld.getUnit(3).setTeamMask(310);
            GameWorld.getUnit(3).init(TextBundle.getString(65539), 22, 20, 1, 2, 0, 0, BitUtil.randomRange(0, 2));
            GameWorld.getUnit(4).setTeamMask(0);
            GameWorld.getUnit(4).setTeamMask(54);
            GameWorld.getUnit(4).init(TextBundle.getString(65542), 32, 28, 2, 3, 2, 1, BitUtil.randomRange(0, 2));
            GameWorld.setPlayer(GameWorld.getUnit(0));
            GameWorld.getUnit(0).createSite((byte)0);
            GameWorld.getUnit(0).fogOfWar = true;
            GameWorld.getUnit(1).fogOfWar = true;
            break;

        case 5:
            GameWorld.initUnits(5);
            GameWorld.getUnit(0).setTeamMask(0);
            GameWorld.getUnit(0).setTeamMask(118);
            GameWorld.getUnit(0).init(TextBundle.getString(157), 28, 22, 0, 0, BitUtil.randomRange(0, 1), BitUtil.randomRange(1, 2), BitUtil.randomRange(1, 2));
            GameWorld.getUnit(0).createSite((byte)0);
            GameWorld.getUnit(1).setTeamMask(0);
            GameWorld.getUnit(1).setTeamMask(318);
            GameWorld.getUnit(1).init(TextBundle.getString(65538), 26, 22, 1, 1, BitUtil.randomRange(1, 3), BitUtil.randomRange(0, 1), 2);
            GameWorld.getUnit(2).setTeamMask(0);
            GameWorld.getUnit(2).setTeamMask(246);
            GameWorld.getUnit(2).init(TextBundle.getString(65540), 22, 22, 0, 2, 0, 0, BitUtil.randomRange(0, 2));
            GameWorld.getUnit(3).setTeamMask(0);
            GameWorld.getUnit(3).setTeamMask(190);
            GameWorld.getUnit(3).init(TextBundle.getString(65552), 22, 22, 2, 1, 0, 0, BitUtil.randomRange(1, 2));
            GameWorld.getUnit(4).setTeamMask(0);
            GameWorld.getUnit(4).setTeamMask(54);
            GameWorld.getUnit(4).init(TextBundle.getString(65546), 26, 24, 2, 2, 1, 0, 2);
            // Unit 4 gets 29 Buildings. As with every list passed to attachParts, the last one is
            // placed first.
            Vector parts1 = new Vector();
            parts1.addElement(Building.create(GameWorld.getUnit(4), 1, 2, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 1, 2, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 1, 2, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 1, 2, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 1, 2, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 1, 2, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 1, 2, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 1, 2, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 1, 2, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 1, 2, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 1, 2, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 1, 2, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 1, 1, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 1, 1, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 1, 1, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 13, 0, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 14, 0, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 18, 0, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 17, 0, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 8, 0, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 9, 0, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 10, 0, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 5, 0, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 7, 0, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 6, 0, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 2, 1, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 4, 1, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 4, 2, (byte)2));
            parts1.addElement(Building.create(GameWorld.getUnit(4), 3, 2, (byte)2));
            attachParts(GameWorld.getUnit(4), 2, parts1);
            GameWorld.setPlayer(GameWorld.getUnit(0));
            GameWorld.getUnit(0).fogOfWar = true;
            GameWorld.getUnit(1).fogOfWar = true;
            break;

        case 6:
            GameWorld.initUnits(5);
            GameWorld.getUnit(0).setTeamMask(0);
            GameWorld.getUnit(0).setTeamMask(118);
            GameWorld.getUnit(0).init(TextBundle.getString(157), 28, 22, 0, 0, BitUtil.randomRange(0, 1), BitUtil.randomRange(1, 2), BitUtil.randomRange(1, 2));
            GameWorld.getUnit(0).createSite((byte)0);
            GameWorld.getUnit(1).setTeamMask(0);
            GameWorld.getUnit(1).setTeamMask(190);
            GameWorld.getUnit(1).init(TextBundle.getString(65545), 26, 22, 1, 0, BitUtil.randomRange(1, 2), BitUtil.randomRange(0, 1), 2);
            GameWorld.getUnit(2).setTeamMask(0);
            GameWorld.getUnit(2).setTeamMask(310);
            GameWorld.getUnit(2).init(TextBundle.getString(65540), 22, 22, 0, 1, 0, 0, BitUtil.randomRange(1, 2));
            GameWorld.getUnit(3).setTeamMask(0);
            GameWorld.getUnit(3).setTeamMask(502);
            GameWorld.getUnit(3).init(TextBundle.getString(65552), 22, 22, 2, 1, 0, 0, BitUtil.randomRange(0, 2));
            GameWorld.getUnit(4).setTeamMask(0);
            GameWorld.getUnit(4).setTeamMask(54);
            GameWorld.getUnit(4).init(TextBundle.getString(65541), 28, 28, 1, 2, 1, 0, BitUtil.randomRange(1, 2));
            // Stage 6 gives unit 4 a list of 31 Buildings, placed from the end of the Vector.
            Vector parts2 = new Vector();
            parts2.addElement(Building.create(GameWorld.getUnit(4), 1, 4, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 1, 4, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 1, 4, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 1, 4, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 1, 3, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 1, 3, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 1, 3, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 1, 2, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 1, 2, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 1, 2, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 1, 1, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 1, 1, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 1, 1, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 16, 0, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 13, 0, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 14, 0, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 15, 0, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 19, 0, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 18, 0, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 17, 0, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 8, 0, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 9, 0, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 10, 0, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 5, 0, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 7, 0, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 6, 0, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 2, 1, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 2, 2, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 4, 0, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 4, 1, (byte)2));
            parts2.addElement(Building.create(GameWorld.getUnit(4), 3, 2, (byte)2));
            attachParts(GameWorld.getUnit(4), 2, parts2);
            GameWorld.setPlayer(GameWorld.getUnit(0));
            GameWorld.getUnit(0).fogOfWar = true;
            GameWorld.getUnit(1).fogOfWar = true;
            break;
        }
        // Only levelIndex -1 goes past here. An index with no case above also returns at this
        // point, without any units created.
        if (GameWorld.levelIndex != -1) {
            return;
        }
        // Free game: map size, players and resources come from the settings
        int maxUnits;
        int maxLevel;
        // A setting 10 value outside 0 to 2 returns before initUnits, so no units are built.
        switch (GameApp.getSetting(10)) {
        case 0:
            // The two randomRange calls are independent, so maxUnits and maxLevel can differ
            // within the same range.
            maxUnits = BitUtil.randomRange(18, 20);
            maxLevel = BitUtil.randomRange(18, 20);
            break;

        case 1:
            maxUnits = BitUtil.randomRange(24, 26);
            maxLevel = BitUtil.randomRange(24, 26);
            break;

        case 2:
            maxUnits = BitUtil.randomRange(30, 32);
            maxLevel = BitUtil.randomRange(30, 32);
            break;

        default:
            return;
        }
        // The loop initialises units in index order, so by the time i reaches 4, units 0 to 3 have
        // been initialised and their home cells can be read by the placement check.
        GameWorld.initUnits(GameApp.getSetting(9));
        // mask starts at 29, binary 11101, with bits 0, 2, 3 and 4 set. It loses one bit per
        // opponent, so opponents get name ids 156, 158, 159 and 160 in random order while unit 0
        // keeps 157.
        int mask = 29;
        for (int i = 0; i < GameWorld.getUnitCount(); i++) {
            int hint = 157;
            int startX;
            int startY;
            if (i >= 4) {
                // Random free cell of the 3x3 grid, never the centre
                pick:
                for (;;) {
                    startX = BitUtil.random(3);
                    startY = BitUtil.random(3);
                    if (startX == 1 && startY == 1) {
                        continue;
                    }
                    // Only units 0 to 3 are compared, in the order 3, 2, 1, 0. A match restarts
                    // the outer loop with a new random cell.
                    for (int k = 4; --k >= 0;) {
                        if (GameWorld.getUnit(k).homeX == startX && GameWorld.getUnit(k).homeY == startY) {
                            continue pick;
                        }
                    }
                    break;
                }

            } else {
                // The first four units take the corners: i = 0 gives (0, 0), 1 gives (2, 0), 2
                // gives (0, 2) and 3 gives (2, 2). Bit 0 of i picks the column, bit 1 picks the
                // row, and each is doubled.
                startX = (i & 1) << 1;
                startY = (i >> 1) << 1;
            }
            if (i > 0) {
                // Each opponent takes a different name from the remaining bits
                int detail = BitUtil.randomSetBit(mask);
                // For example, with mask 29, picking bit 3 leaves 29 & ~8 = 21 and gives the unit
                // name id 159.
                mask &= ~(1 << detail);
                hint = 156 + detail;
            }
            // The next-to-last two init values come from maxUnits by integer division, so maxUnits
            // 24 gives 24 / 12 = 2 and 24 / 14 = 1.
            GameWorld.getUnit(i).init(TextBundle.getString(hint), maxUnits, maxLevel, startX, startY, maxUnits / 12, maxUnits / 14, 2);
            // Every unit in this mode starts with fogOfWar true, unlike the fixed stages where
            // only some do.
            GameWorld.getUnit(i).fogOfWar = true;
        }

        GameWorld.setPlayer(GameWorld.getUnit(0));
        // Unit 0 gets createSite((byte)0) here, while the hostile unit gets createSite((byte)2)
        // inside attachParts.
        GameWorld.getUnit(0).createSite((byte)0);
        // The hostile unit is always the last index. It exists only when there are at least two
        // units and setting 13 is non-zero, and its mask 511 has all nine low bits set.
        if (GameWorld.getUnitCount() > 1 && GameApp.getSetting(13) != 0) {
            GameMap hostile;
            populateUnit(hostile = GameWorld.getUnit(GameWorld.getUnitCount() - 1), 2, 2);
            hostile.setTeamMask(511);
            // A setting 13 value other than 1 or 2 still builds the hostile unit but starts no
            // TaskManager.
            switch (GameApp.getSetting(13)) {
            case 1:
                TaskManager.start(50, 5, 40, 4, 8, 1, 20);
                break;

            case 2:
                TaskManager.start(40, 4, 40, 6, 12, 1, 50);
                TaskManager.setLimits(16, 8);
                break;
            }
        }
        // enable and recountTotal run before setAll, so the values chosen by setting 12 are
        // written afterwards.
        ResourceManager.enable();
        ResourceManager.recountTotal();
        // Setting 12 picks one of three arrays. Any other value leaves setAll uncalled.
        switch (GameApp.getSetting(12)) {
        case 0:
            ResourceManager.setAll(new int[] {65936, 262344, 500});
            break;

        case 1:
            ResourceManager.setAll(new int[] {66136, 262544, 131272, 1000});
            break;

        case 2:
            ResourceManager.setAll(new int[] {66536, 262944, 328080, 393416, 131572, 2000});
            break;
        }
        // The hostile unit is left out of the team mask work by counting it off the end, which
        // relies on its being the last index.
        int teamCount = GameWorld.getUnitCount();
        if (GameApp.getSetting(13) != 0) {
            teamCount--;
        }
        // conflictTeams is setting 11 plus one, capped at teamCount. With 3 teams and setting 4 it
        // becomes min(3, 5) = 3.
        int conflictTeams = GameApp.getSetting(11) + 1;
        conflictTeams = Math.min(teamCount, conflictTeams);
        for (int index = teamCount; --index >= 0;) {
            // Every remaining unit starts from mask 55, with bits 0, 1, 2, 4 and 5 set. None of
            // the bits handed out below (3, 6, 7 and 8 from 0x1c8) is among them.
            GameWorld.getUnit(index).setTeamMask(55);
        }

        // Hand each bit of 0x1c8 to conflictTeams players that lack it, starting at a random one
        for (int community = 9; --community >= 0;) {
            int community7 = 1 << community;
            if ((0x1c8 & community7) != 0) {
                for (int counter = conflictTeams; --counter >= 0;) {
                    // factor starts at teamCount or more and counts down, so factor % teamCount
                    // walks backwards from a random unit and wraps, reaching every unit. With
                    // teamCount 3 and a random value of 1, factors 4, 3, 2, 1, 0 test units 1, 0,
                    // 2, 1, 0. The first unit lacking the bit gets it, and if all have it, the
                    // loop ends with no change.
                    int factor = teamCount + BitUtil.random(teamCount);
                    do {
                        GameMap team;
                        if (((team = GameWorld.getUnit(factor % teamCount)).getTeamMask() & community7) == 0) {
                            team.setTeamMask(team.getTeamMask() | community7);
                            break;
                        }
                    } while (--factor >= 0);
                }

            }
        }
    }

    /**
     * Gives a unit two Buildings of type 4 and eight of type 1, all created with (byte)2, and
     * places them through attachParts. Because attachParts reads the list from the end, the eight
     * type 1 Buildings are placed before the two type 4 ones.
     */
    public static void populateUnit(GameMap owner, int style, int profile) {
        Vector buildings = new Vector();
        // The pre-decrement loops run from 1 down to 0 and from 7 down to 0, giving 2 and 8
        // iterations.
        for (int i = 2; --i >= 0;) {
            buildings.addElement(Building.create(owner, 4, 0, (byte)2));
        }
        for (int i = 8; --i >= 0;) {
            buildings.addElement(Building.create(owner, 1, 0, (byte)2));
        }
        attachParts(owner, 2, buildings);
    }

    /**
     * Places every Building in the list on the unit and lays a route from each one to a garrison
     * site. The garrison is found before the loop because every route ends at its x and y.
     */
    private static void attachParts(GameMap unit, int team, Vector patch) {
        Building garrison;
        // createSite((byte)2) is tried first. Only a null result creates and applies a new type 2
        // Building, so the loop always has a garrison to route to.
        if ((garrison = unit.createSite((byte)2)) == null) {
            garrison = Building.create(unit, 2, 0, (byte)2);
            unit.applyAction(garrison);
        }
        // Place each part and link it to the garrison
        int count = patch.size();
        // count starts at the list size and is decremented before each use, so indexes run from
        // size - 1 down to 0, and an empty list places nothing before markDirty.
        while (--count >= 0) {
            Building blox = (Building)patch.elementAt(count);
            Building building = blox;
            // Every part gets facing 2 before it is applied, whatever facing it had before.
            blox.facing = 2;
            unit.applyAction(building);
            // The route runs from the part's x, y to the garrison's x, y, with 3 as the last
            // findPath argument, and applyRoute is called once per part.
            unit.applyRoute(PathFinder.findPath(unit, building.x, building.y, garrison.x, garrison.y, 3));
        }

        unit.markDirty(true, true);
    }

    /**
     * Shows a one-off prompt for reason numbers 0 to 9. It returns early when the player is
     * initialized, when it is not ready, when the reason's bit is already in Prompt.shownMask, or
     * when levelIndex is -1. The bit is set before the switch, so a reason is used up even when
     * its case then shows nothing.
     */
    public static void triggerHint(int reason) {
        if (GameWorld.getPlayer().initialized) {
            return;
        }
        if (!GameWorld.getPlayer().ready) {
            return;
        }
        // Java uses only the low five bits of the shift count, so reason 33 tests the same bit as
        // reason 1. The cases below cover 0 to 9.
        if ((Prompt.shownMask & 1 << reason) != 0) {
            return;
        }
        if (GameWorld.levelIndex == -1) {
            return;
        }
        Prompt.shownMask |= 1 << reason;
        Cursor hint = null;
        switch (reason) {
        case 1:
            // Since -1 was already rejected above, this test lets only stage 0 through. At other
            // stages the bit set above stays set, so later calls for this reason return early
            // while the mask keeps it.
            if (GameWorld.levelIndex != -1 && GameWorld.levelIndex != 0) {
                break;
            }
            hint = new Cursor();
            hint.addText(lookupText(74), 1, 0, 0);
            TaskQueue.enqueue(hint);
            break;

        case 0:
            if (GameWorld.levelIndex != -1 && GameWorld.levelIndex != 0) {
                break;
            }
            hint = new Cursor();
            hint.addText(TextBundle.getString(78), 1, 0, 0);
            TaskQueue.enqueue(hint);
            LevelTable.setFlagBit(59, true);
            break;

        case 2:
            if (GameWorld.levelIndex != -1 && GameWorld.levelIndex != 0) {
                break;
            }
            hint = new Cursor();
            hint.addText(TextBundle.getString(98), 1, 0, 0);
            TaskQueue.enqueue(hint);
            break;

        case 3:
            if (GameWorld.levelIndex != -1 && GameWorld.levelIndex != 0) {
                break;
            }
            hint = new Cursor();
            hint.centerOn(GameWorld.getPlayer().pickSite(1, 0));
            hint.addText(TextBundle.getString(89), 1, 0, 0);
            TaskQueue.enqueue(hint);
            hint = new Cursor();
            hint.addText(TextBundle.getString(113), 1, 0, 0);
            TaskQueue.enqueue(hint);
            break;

        // Reasons 4, 5, 8 and 9 have no stage test and show at any stage other than -1.
        case 4:
            hint = new Cursor();
            hint.addText(TextBundle.getString(100), 1, 0, 0);
            TaskQueue.enqueue(hint);
            LevelTable.setFlagBit(7, true);
            hint = new Cursor();
            hint.addText(TextBundle.getString(105), 1, 0, 0);
            TaskQueue.enqueue(hint);
            break;

        case 5:
            hint = new Cursor();
            hint.addText(TextBundle.getString(101), 1, 0, 0);
            TaskQueue.enqueue(hint);
            break;

        case 6:
            if (GameWorld.levelIndex != -1 && GameWorld.levelIndex != 0) {
                break;
            }
            hint = new Cursor();
            hint.addText(lookupText(83), 1, 0, 0);
            TaskQueue.enqueue(hint);
            hint = new Cursor();
            hint.addText(TextBundle.getString(86), 1, 0, 0);
            TaskQueue.enqueue(hint);
            hint = new Cursor();
            hint.addText(TextBundle.getString(116), 1, 0, 0);
            TaskQueue.enqueue(hint);
            LevelTable.setFlagBit(50, true);
            break;

        case 7:
            if (GameWorld.levelIndex != -1 && GameWorld.levelIndex != 0) {
                break;
            }
            hint = new Cursor();
            hint.addText(lookupText(114), 1, 0, 0);
            TaskQueue.enqueue(hint);
            break;

        case 8:
            hint = new Cursor();
            hint.addText(lookupText(76), 1, 0, 0);
            TaskQueue.enqueue(hint);
            // Reasons 8 and 9 also switch to screen 1 after queuing, as advanceStage does on
            // leaving stage 0 step 1.
            GameApp.setScreen(1);
            break;

        case 9:
            hint = new Cursor();
            hint.addText(TextBundle.getString(103), 1, 0, 0);
            TaskQueue.enqueue(hint);
            hint = new Cursor();
            hint.addText(TextBundle.getString(104), 1, 0, 0);
            TaskQueue.enqueue(hint);
            GameApp.setScreen(1);
            break;
        }
    }

    /**
     * Fetches a text and expands it with the bundle's macro set, where the other hints use
     * getString alone.
     */
    private static String lookupText(int index) {
        return TextBundle.expandMacros(TextBundle.getString(index), TextBundle.getMacros());
    }

    /**
     * For each type from the start index up to LevelTable.getLevelCount, creates
     * getUpgradeTime(type, 0) Buildings on the player and applies them. The start index is 1 when
     * the player already has a capital and 0 otherwise, so type 0 is skipped once a capital
     * exists. With recycled set, each grade is drawn with BitUtil.randomRange(0, max). Without it,
     * every Building gets the type's maximum.
     */
    public static void spawnUnits(boolean recycled) {
        for (int type = GameWorld.getPlayer().capital == null ? 0 : 1; type < LevelTable.getLevelCount(); type++) {
            // getUpgradeTime(type, 0) sets the number of Buildings for each type, and a value of 0
            // or less skips the type.
            for (int unit = 0; unit < LevelTable.getUpgradeTime(type, 0); unit++) {
                int grade;
                if (recycled) {
                    grade = BitUtil.randomRange(0, LevelTable.getMaxLevel(type));
                } else {
                    grade = LevelTable.getMaxLevel(type);
                }
                // Each Building is created with (byte)0, unlike the (byte)2 used by attachParts
                // and populateUnit, and is cast to Widget for applyAction.
                GameWorld.getPlayer().applyAction((Widget) Building.create(GameWorld.getPlayer(), type, grade, (byte) 0));
            }

        }

    }
}
