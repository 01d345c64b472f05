/*
 * Runs a MIDP game as a MIDlet whose whole state lives in static fields. startApp creates the
 * canvas and calls run. Each run call is one frame: it picks a per-frame state (freeze, pause,
 * load, splash, dialog, MoreGamesPage, menu or game), updates it, repaints, and queues itself
 * again through callSerially; paint then draws by the same state. Commands are ints split into a
 * group and an argument, and handleKey routes keys by state and by current screen number. A
 * growable stack of MenuPage dialogs sits over the game, and any code that changes screens or the
 * stack sets state to -1 so the next frame chooses it again.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The constructor publishes the platform-created instance in a static field, and run is the
 * Runnable handed back to Display.callSerially for every following frame.
 */
public final class GameApp extends MIDlet implements Runnable {

    /**
     * Set by the constructor; handleCommand needs it for the exit command 4100 because destroyApp
     * is an instance method while dispatch is static.
     */
    public static GameApp instance = null;

    /**
     * Game clock in milliseconds, advanced by a fixed 100 in each run frame that is neither frozen
     * nor paused, however long the frame really took.
     */
    public static int frameTime = 0;
    /**
     * Created in startApp; run repaints it at the end of each frame that keeps a state.
     */
    private static Canvas canvas = null;

    /**
     * Non-null while a load thread exists; run treats this as STATE_LOAD and clears it only after
     * the thread has ended and its status command has been dispatched.
     */
    private static LoaderThread loader = null;
    /**
     * started turns away a second startApp and keeps run rescheduling itself; destroyApp clears
     * it, which ends the frame loop. paused changes only through setPaused.
     */
    private static boolean started = false,
                           paused = false;

    /**
     * Per-frame states chosen by run and switched on by handleKey, handleTouch and paint. A state
     * of -1 means none is chosen, so run picks one on the next frame; once GAME, SCENE or CURSOR
     * is set, run keeps it unless pendingState or pause overrides it or something resets state to
     * -1.
     */
    private static final byte STATE_GAME = 0,
                              STATE_MENU = 1,
                              STATE_PAUSE = 2,
                              STATE_DIALOG = 3,
                              STATE_NONE = 4,
                              STATE_LOAD = 5,
                              STATE_SCENE = 6,
                              STATE_CURSOR = 7,
                              STATE_SPLASH = 8,
                              STATE_FREEZE = 9,
                              STATE_MORE = 10;

    private static int state;

    /**
     * Current game screen number passed to setScreen. During start-up it doubles as the splash
     * index: run's ++screen from -1 loads /s0.png first, then /s1.png, and so on.
     */
    private static int screen;

    /**
     * While this is non-null, or while state is STATE_SPLASH, run stays in the splash sequence
     * instead of choosing a regular state.
     */
    private static Image splashImage = null;
    /**
     * Millisecond countdown with two uses. In the splash sequence it times each image: 3000 ms
     * minus 100 per frame, so 30 frames. In STATE_GAME a nonzero value counts down to fire
     * idleCommand. Setting it to -1 makes the next splash frame advance at once.
     */
    private static int splashTimer = 0;
    /**
     * Command dispatched when splashTimer reaches zero during STATE_GAME; handleCommand ignores
     * -1.
     */
    private static int idleCommand;

    /**
     * Timed dialog animation. At 0 it is idle. At 1, menuTimer goes up by one per frame until it
     * passes menuLimit, then menuCommand runs. At -1, menuTimer counts down from 2 and the value
     * returns to 0 once the timer is below zero. paint draws a different animation for each
     * nonzero value.
     */
    private static byte menuState = 0;
    private static int menuCommand = -1;
    private static int menuTimer = 0;
    private static int menuLimit = 0;

    /**
     * Open MenuPage dialogs. stackTop indexes the top page and is -1 when empty. visibleBase is
     * the lowest page drawn, found by walking down from the top to the nearest page with
     * fitToScreen set, or to index 0. The array grows by one slot when full; only startApp
     * replaces it with a 2-slot array again.
     */
    private static MenuPage[] screenStack = new MenuPage[2];
    private static byte visibleBase = -1;
    private static byte stackTop = -1;

    /**
     * setPaused does nothing while this is false; startApp resets it to false.
     */
    public static boolean ready = false;
    /**
     * Pause-screen key buffer: each digit key 9..18 shifts in a 4-bit digit 0..9, so keys 10 then
     * 12 give 0x13. The long holds 16 digits, and older ones drop off the top. It is cleared each
     * time the game pauses.
     */
    private static long cheatCode = 0L;
    /**
     * While not -1, run forces STATE_FREEZE ahead of every other state, and paint then shows only
     * a black screen.
     */
    private static int pendingState = -1;

    /**
     * Loaded lazily by getSetting and at least 15 bytes long. settingsBackup holds the copy taken
     * by backupSettings; command 4099 restores it and 4098 discards it.
     */
    private static byte[] settingsData = null;
    private static byte[] settingsBackup = null;

    /**
     * Timestamps for frame pacing in run; frameStart marks the end of the previous frame's wait.
     */
    private long frameStart = System.currentTimeMillis();
    private long frameNow = System.currentTimeMillis();

    /**
     * Reads record 0 on first use: its first byte gives the stored length, and that many bytes
     * follow. The buffer is at least 15 bytes, so a record of length 12 still allows indices 12 to
     * 14, which read as zero. A missing record or any read error falls back to
     * SceneHelper.defaultConfig(). Later calls answer from memory without touching storage.
     */
    public static byte getSetting(int index) {
        if (settingsData == null) {
            if (BitUtil.hasRecord(0)) {
                try {
                    DataInputStream stream = BitUtil.openInput(0);
                    byte size = stream.readByte();
                    settingsData = new byte[size < 15 ? 15 : size];
                    stream.read(settingsData, 0, size);
                } catch (Throwable ignored) {
                    // Clearing here lets the default branch below replace a buffer that was only
                    // partly filled before the failure.
                    settingsData = null;
                }
            }
            if (settingsData == null) {
                settingsData = SceneHelper.defaultConfig();
            }
        }

        return settingsData[index];
    }

    /**
     * Loads the settings first if needed, then keeps only the low 8 bits of value: 200 is stored
     * as -56. Changes stay in memory until saveSettings.
     */
    public static void setSetting(int index, int value) {
        if (settingsData == null) {
            getSetting(index);
        }
        settingsData[index] = (byte) value;
    }

    /**
     * Writes the layout getSetting reads, a length byte of 15 followed by the first 15 setting
     * bytes, then commits. Failures are swallowed. That includes a null settingsData when no
     * setting was ever read, and then nothing is committed.
     */
    public static void saveSettings() {
        try {
            DataOutputStream stream = BitUtil.openOutput(0);
            stream.write(15);
            stream.write(settingsData, 0, 15);
            BitUtil.commit();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Snapshots the current settings so command 4099 can undo later edits; the 15-byte backup
     * array is allocated once and reused.
     */
    public static void backupSettings() {
        if (settingsBackup == null) {
            settingsBackup = new byte[15];
        }
        System.arraycopy(settingsData, 0, settingsBackup, 0, settingsData.length);
    }

    public GameApp() {
        instance = this;
    }

    /**
     * Acts once per start, since the platform calls startApp again when resuming from a pause.
     * Static fields keep their values while the class stays loaded, so each is reset here. If the
     * canvas cannot be created the MIDlet destroys itself. The first frame is run by a direct
     * call, and run keeps the loop going from there.
     */
    protected final void startApp() {
        if (started) {
            return;
        }
        started = true;

        ready = false;
        frameTime = 0;
        canvas = null;
        new Vector();
        loader = null;
        paused = false;
        state = -1;
        screen = -1;
        splashImage = null;
        splashTimer = 0;
        idleCommand = -1;
        menuState = 0;
        menuCommand = -1;
        menuTimer = 0;
        menuLimit = 0;
        screenStack = new MenuPage[2];
        visibleBase = -1;
        stackTop = -1;
        cheatCode = 0L;

        try {
            // The canvas class is looked up by name
            canvas = (Canvas) Class.forName("GameCanvas").newInstance();
            Display.getDisplay(this).setCurrent(canvas);
            SpriteRenderer.screenWidth = canvas.getWidth();
            SpriteRenderer.screenHeight = canvas.getHeight();
            SpriteRenderer.screenHeight = canvas.getHeight();
            SpriteRenderer.screenWidth = canvas.getWidth();
        }
        catch (Exception e) {
            destroyApp(true);
        }

        // With splashImage still null and splashTimer 0, the first run frame subtracts 100,
        // reaches -100 and loads the first splash image.
        state = STATE_SPLASH;

        run();
    }

    /**
     * Clearing started stops run from queueing another frame, so the loop ends after the current
     * one.
     */
    protected final void destroyApp(boolean unconditional) {
        SoundManager.unloadAll();
        started = false;
        notifyDestroyed();
    }

    public final void pauseApp() {

        setPaused(true);

    }

    /**
     * Acts only on a real change, and only once ready is set. Pausing switches to STATE_PAUSE at
     * once, pauses all sounds and clears the pause key buffer. Resuming only resumes sounds and
     * leaves state alone, because run replaces STATE_PAUSE on the next frame.
     */
    public static void setPaused(boolean pauseState) {

        if (!ready) {
            return;
        }

        if (paused != pauseState) {
            paused = pauseState;

            if (paused) {
                state = STATE_PAUSE;
                SoundManager.pauseAll();
                cheatCode = 0L;
            } else {
                SoundManager.resumeAll();
            }
        }
    }

    /**
     * Switches the game screen. It clears what the old screen left in MenuScreen or WorldMap,
     * prepares the new one, closes every stacked dialog and sets state to -1 so run picks a fresh
     * state. Screen numbers with no case below switch with no set-up at all.
     */
    public static void setScreen(int scr) {
        int i = screen;
        screen = scr;

        switch (i) {
            // Leaving screen 3 drops the menu item lists, so returning to it needs them rebuilt.
            case 3:
                MenuScreen.itemStack = null;
                MenuScreen.items = null;
                MenuScreen.source = null;
                HudRenderer.resetLayout();
                break;
            case 7:
                HudRenderer.resetLayout();
                WorldMap.selected = null;
                WorldMap.previous = null;
                break;
        }

        MapView.clearMark(scr);

        switch (scr) {
            case 1:
                HudRenderer.resetLayout();
                break;
            // Calls GameMap.loadSpriteSizes once per unit, then selects the player's unit with
            // moveTimer cleared.
            case 7: {
                int size = GameWorld.getUnitCount();
                while (--size >= 0) {
                    GameMap.loadSpriteSizes();
                }
                WorldMap.selectUnit(GameWorld.getPlayer());
                WorldMap.moveTimer = 0;
                break;
            }
            // Builds the list that screen 9 shows. Each entry carries its value in the upper 16
            // bits with zero below (65536 is 1 << 16, 524288 is 8 << 16), so handleKey on screen
            // 10 can OR a count into the low half as block | diff. Level 0 gets four entries,
            // levels 1 and 2 get five, level 3 gets seven, and any other level gets eight.
            case 9: {
                IntVector vector = new IntVector(9);
                ResourceManager.setBonuses(new int[] { 65537, 131075, 262152 });
                switch (GameWorld.levelIndex) {
                    case 0:
                        vector.add(65536);
                        vector.add(131072);
                        vector.add(262144);
                        vector.add(327680);
                        break;
                    case 1:
                    case 2:
                        vector.add(65536);
                        vector.add(131072);
                        vector.add(262144);
                        vector.add(327680);
                        vector.add(393216);
                        break;
                    case 3:
                        vector.add(65536);
                        vector.add(131072);
                        vector.add(196608);
                        vector.add(262144);
                        vector.add(327680);
                        vector.add(393216);
                        vector.add(458752);
                        break;
                    default:
                        vector.add(65536);
                        vector.add(131072);
                        vector.add(196608);
                        vector.add(262144);
                        vector.add(327680);
                        vector.add(393216);
                        vector.add(458752);
                        vector.add(524288);
                        break;
                }
                MenuScreen.source = vector;
                MenuScreen.cursorX = 0;
                MenuScreen.cursorY = 0;
                MenuScreen.updateHint();
                break;
            }
            // Starts screen 11 at the focused piece's amountOf(0) plus the moves its board counts
            // for it, the same total the confirm key in handleKey compares against.
            case 11: {
                BoardPiece base = MenuScreen.focused();
                int totalUnits = 0;
                totalUnits += base.amountOf(0);
                totalUnits += base.board.countMoves(base, 0);
                MenuScreen.chosenAmount = totalUnits;
                break;
            }
        }

        // Entries are nulled, but the array keeps its grown size.
        for (int j = screenStack.length; --j >= 0;) {
            screenStack[j] = null;
        }

        visibleBase = -1;
        stackTop = -1;

        state = -1;
    }

    public static int getScreen() {
        return screen;
    }

    /**
     * Sends event 22 with close true to the open page, or opens a new page for it when none is
     * open.
     */
    public static final void pressPrimary() {

        sendEvent(22, -1, true);

    }

    /**
     * Same path as pressPrimary, with event 19 and close false.
     */
    public static final void pressSecondary() {

        sendEvent(19, -1, false);

    }

    /**
     * With a page open, the event goes to the top page and the key state is latched. Otherwise a
     * new MenuPage is built from the event key and pushed.
     */
    private static void sendEvent(int key, int arg, boolean close) {

        if (stackTop != -1) {
            screenStack[stackTop].openScreen(key, arg, close);
            KeyState.latchKeys();
        } else {
            pushScreen(new MenuPage(key));
        }

    }

    /**
     * Grows the stack by one slot when full: with capacity 2 and stackTop 1, a third push copies
     * into a 3-slot array. visibleBase then walks down from the new top to a fitToScreen page or
     * index 0, and paint draws upward from there. Setting state to -1 makes run choose again,
     * normally STATE_MENU.
     */
    public static final void pushScreen(MenuPage dialog) {

        if ((stackTop + 1) == screenStack.length) {
            MenuPage[] newStack = new MenuPage[screenStack.length + 1];

            System.arraycopy(screenStack, 0, newStack, 0, screenStack.length);

            screenStack = newStack;
        }

        screenStack[++stackTop] = dialog;
        visibleBase = stackTop;

        while (!screenStack[visibleBase].fitToScreen && visibleBase > 0) {
            --visibleBase;
        }

        dialog.layout();

        KeyState.latchKeys();

        state = -1;
    }

    public static final boolean hasScreen() {

        return (stackTop > -1);

    }

    public static final MenuPage topScreen() {

        return (stackTop > -1) ? screenStack[stackTop] : null;

    }

    /**
     * Removes the top page if there is one and recomputes visibleBase as pushScreen does. The
     * index test comes first in the loop, so on an empty stack, where visibleBase becomes -1, the
     * array is never read. The new top, if any, is laid out again.
     */
    public static final void popScreen() {

        if (stackTop > -1) {
            screenStack[stackTop] = null;
            --stackTop;
        }

        visibleBase = stackTop;

        while (visibleBase > 0 && !screenStack[visibleBase].fitToScreen) {
            --visibleBase;
        }

        if (stackTop > -1) {
            screenStack[stackTop].relayout();
        }

        KeyState.latchKeys();

        state = -1;
    }

    /**
     * Starts a background load. Type 2 first shows /s2.png on screen 2 for 3000 ms, silently
     * skipping the image if it fails to load. Sounds are unloaded before the thread starts. While
     * loader is set, run stays in STATE_LOAD; once the thread ends, run dispatches loader.status
     * with loader.param as a command.
     */
    public static void startLoad(int type, int param, int status) {

        if (type == 2) {
            try {
                splashImage = Image.createImage("/s2.png");
                screen = 2;
                splashTimer = 3000;
            } catch (Exception e) {
            }
        }

        SoundManager.unloadAll();

        loader = new LoaderThread(type, param, status);
        loader.start();

        state = -1;

    }

    /**
     * Records the percentage paint uses for the load bar and yields so the display thread can draw
     * it; ignored when no load is running.
     */
    public static void setLoadProgress(int percent) {

        if (loader != null) {
            loader.progress = percent;
            Thread.yield();
        }
    }

    /**
     * Examples: 12289 is 0x3001, a switch to screen 1, while 6145 is 0x1801 and 6147 is 0x1803,
     * both in group 0x1000, where they are matched by full id. Group 0 and any group value not
     * listed take the default path. Any exception ends the command silently, and steps already
     * taken stay done.
     */
    public static void handleCommand(int id, int arg) {
        if (id == -1) {
            return;
        }

        // The high nibble selects the command group, the rest is its argument
        int type = id & 0xF000;
        int subtype = id & 0x0FFF;

        try {
            switch (type) {
                case 4096: {
                    switch (id) {
                        // Accept for a settings page: dropping the backup keeps the edits, which
                        // are then saved before going back.
                        case 4098:
                            settingsBackup = null;
                            SoundManager.reset();
                            ErrorAlert.dismiss();

                            saveSettings();
                            topScreen().back();
                            break;
                        // Cancel for a settings page: copies the backupSettings snapshot over the
                        // settings, then unloads the last track if setting 4 is at or below zero.
                        // Without an earlier backup the copy throws, and the rest of the command
                        // is skipped.
                        case 4099: {

                            System.arraycopy(settingsBackup, 0, settingsData, 0, settingsBackup.length);
                            settingsBackup = null;

                            if (getSetting(4) <= 0) {
                                int track = SoundManager.getLastTrack();
                                if (track >= 0) {
                                    SoundManager.unload(track);
                                }
                            }

                            SoundManager.reset();
                            ErrorAlert.dismiss();

                            topScreen().back();
                        }
                        break;
                        case 4100:
                            instance.destroyApp(false);
                            break;
                        // Closes the top page if there is one; the confirm dialogs built below use
                        // 4101 as their second id.
                        case 4101:
                            if (stackTop != -1) {
                                screenStack[stackTop].back();
                            }
                            EventTimer.refreshStatus();
                            break;
                        case 6145:
                            sendEvent(24, -1, true);
                            break;
                        // Restarts the splash images at /s0.png with a fresh 3000 ms timer.
                        case 6147:
                            try {
                                splashImage = Image.createImage("/s0.png");
                                splashTimer = 3000;
                                screen = 0;
                            } catch (Exception e) {
                            }
                            break;
                    }

					break;
                }
                // Group 0x2000 starts a load whose type is the argument, with status -1.
                case 8192:
                    startLoad(subtype, arg, -1);
                    break;
                case 12288:
                    setScreen(subtype);
                    break;
                case 16384:
                    sendEvent(subtype, arg, true);
                    break;
                // Group 0x5000 builds a page from the argument and arg and pushes it.
                case 20480: {
                    MenuPage screenRef = new MenuPage();
                    screenRef.open(subtype, arg);
                    pushScreen(screenRef);
                    break;
                }
                case 24576: {
                    MoreGamesPage.handleAction(subtype, arg);
                    break;
                }
                // On this path the same id can act several times. A top page with layout 3 is
                // closed first and the new top handles the id. An active cursor task sees it,
                // screen 7 handles 29, and then the game commands below run.
                default: {
                    if (hasScreen()) {
                        if (topScreen().layout == 3) {
                            popScreen();
                        }
                        SceneHelper.handleAction(topScreen(), id, arg);
                    }
                    if (TaskQueue.current() != null) {
                        Cursor.handleAction(id);
                    }

                    switch (screen) {
                        case 7: {
                            switch (id) {
                                // 29 is the id given to the dialog that key 7 opens on screen 7;
                                // it sends the nearest walker of kind 1 to the selected unit.
                                case 29: {
                                    Walker m = GameMap.findNearestWalker(WorldMap.selected, (byte) 1);
                                    if (m != null) {
                                        m.moveTo(WorldMap.selected);
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }

                    switch (id) {
                        case 1: {
                            MenuScreen.open(arg);
                            break;
                        }
                        // Steps back one level in the menu's item stack, or leaves for screen 1
                        // when no level is left; the cursor resets to (0, 0).
                        case 2: {
                            if (MenuScreen.itemStack == null || MenuScreen.itemStack.size() == 0) {
                                setScreen(1);
                                break;
                            }
                            MenuScreen.items = (MenuButton[][]) MenuScreen.itemStack.pop();
                            MenuScreen.cursorY = 0;
                            MenuScreen.cursorX = 0;
                            break;
                        }
                        // Starts placing a new building for the player, created with arg; arg 1
                        // also triggers hint 1.
                        case 3: {
                            Building b = Building.create(GameWorld.getPlayer(), arg, 0, (byte) 0);
                            MapView.beginOrder(b);
                            if (arg == 1) {
                                QuestScript.triggerHint(1);
                            }
                            break;
                        }
                        case 4: {
                            MapView.initSelections();
                            break;
                        }
                        // Cases 5 to 8 pack two 16-bit coordinates in arg: 0x00030005 addresses
                        // the site at (3, 5). Each acts on that player site and returns to screen
                        // 1.
                        case 5: {
                            GameWorld.getPlayer().getSiteAt(arg >> 16 & 65535, arg & 65535).resetFlows();
                            setScreen(1);
                            break;
                        }
                        case 6: {
                            GameWorld.getPlayer().getSiteAt(arg >> 16 & 65535, arg & 65535).upgrade();
                            setScreen(1);
                            break;
                        }
                        case 7: {
                            GameWorld.getPlayer().getSiteAt(arg >> 16 & 65535, arg & 65535).setEnabled(true);
                            setScreen(1);
                            break;
                        }
                        case 8: {
                            GameWorld.getPlayer().getSiteAt(arg >> 16 & 65535, arg & 65535).setEnabled(false);
                            setScreen(1);
                            break;
                        }
                        case 9: {
                            setScreen(1);
                            GameWorld.getPlayer().trainWalker((byte) arg, (byte) 0);
                            break;
                        }
                        // The high half is taken here without a mask and the low half as a signed
                        // short, so 0x0002FFFF gives (2, -1).
                        case 10: {
                            Walker m = GameWorld.getPlayer().walkerAt(arg >> 16, (short) arg);
                            if (m != null) {
                                m.resetFlows();
                            }
                            setScreen(1);
                            break;
                        }
                        case 11: {
                            setScreen(1);
                            GameState.sendUpdates();
                            break;
                        }
                        case 12: {
                            // Slider dialog with one slider per level group up to the last one in use
                            MenuPage sliders = new MenuPage();
                            // Scans group indices from the last one down and stops at the first
                            // where some unit has a nonzero count in slot 0 or 1. If none is found
                            // the loop ends at 0, which leaves a single slider.
                            int levels = LevelTable.getGroupCount();
                            while (--levels != 0) {
                                int found = 0;
                                int k = GameWorld.getUnitCount();
                                while (--k >= 0) {
                                    found = found | (0 != GameWorld.getUnit(k).resourceCounts[levels][0] ? 1 : 0)
                                            | (0 != GameWorld.getUnit(k).resourceCounts[levels][1] ? 1 : 0);
                                }
                                if (found != 0) {
                                    break;
                                }
                            }
                            // leftId 13 matches case 13, which reads the sliders back. rightId
                            // 12289 is group 0x3000 with argument 1, a plain switch to screen 1.
                            sliders.leftId = 13;
                            sliders.focusType = 1;
                            sliders.rightId = 12289;
                            sliders.softkeyType = 0;
                            sliders.layout = 7;
                            for (int i = 0; i <= levels; i++) {
                                // Slider i gets settingId -(i + 1), so index 0 becomes -1; case 13
                                // inverts this with -settingId - 1.
                                SliderOption slider = new SliderOption((byte) (-i - 1), 50, 200, 10, 0, -1, -1);
                                slider.mode = 2;
                                slider.setValue(GameWorld.thresholds[i]);
                                sliders.addItem(slider);
                            }
                            pushScreen(sliders);
                            break;
                        }
                        // Copies each slider value back into GameWorld.thresholds at the index
                        // encoded in its settingId and skips other items. It then closes the page,
                        // returns to screen 1 and recalculates totals.
                        case 13: {
                            MenuPage sliders = topScreen();
                            int i = 0;
                            while (i < sliders.getItemCount()) {
                                MenuItem c = sliders.getItem(i);
                                if (c instanceof SliderOption) {
                                    SliderOption slider = (SliderOption) c;
                                    int k = -slider.settingId - 1;
                                    GameWorld.thresholds[k] = slider.getValue();
                                }
                                i += 1;
                            }
                            popScreen();
                            setScreen(1);
                            GameWorld.recalculateTotals();
                            QuestScript.triggerHint(2);
                            break;
                        }
                        // Pushes the whole amountOf(0) of the piece at the packed coordinates.
                        case 15: {
                            BoardPiece piece = GameWorld.getPlayer().findAt(arg >> 16 & 65535, arg & 65535);
                            if (piece != null) {
                                piece.pushAmount(piece.amountOf(0), 0);
                            }
                            setScreen(1);
                            break;
                        }
                        case 21: {
                            startLoad(3, arg, -1);
                            break;
                        }
                        // 23 saves with false and 24 with true.
                        case 23: {
                            GameWorld.saveGame(false);
                            break;
                        }
                        case 24: {
                            GameWorld.saveGame(true);
                            break;
                        }
                        // Falls through to case 31 unless the structure has kind 1, the target
                        // unit is on team 2 and the structure holds nothing of amountOf(0). In
                        // that case a dialog with ids 31 and 4101 opens and keeps the unit index
                        // in leftArg.
                        case 30: {
                            Walker m = MapView.getCursorStructure();
                            GameMap unit = GameWorld.getUnit(arg);
                            if (m.kind == 1 && unit.team == 2 && m.amountOf(0) == 0) {
                                MenuPage qs = MenuPage.createConfiguredScreen(TextBundle.getString(155), 31, 4101, -1);
                                qs.leftArg = arg;
                                break;
                            }
                        }
                        case 31: {
                            Walker m = MapView.getCursorStructure();
                            if (m != null) {
                                m.moveTo(GameWorld.getUnit(arg));
                                setScreen(1);
                            }
                            break;
                        }
                        // Sets setting 0 to 0. If settings 4 and 5 are both zero, setting 4
                        // becomes 100. Page 13 is then shown and sound 0 played. Case 42 zeroes
                        // settings 4 and 5 instead.
                        case 41: {
                            setSetting(0, 0);
                            if (getSetting(4) == 0 && getSetting(5) == 0) {
                                setSetting(4, 100);
                            }

                            getSetting(4);
                            topScreen().show(13);

                            SoundManager.play(0);
                            break;
                        }
                        case 42: {
                            setSetting(4, 0);
                            setSetting(5, 0);
                            topScreen().show(13);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
        catch (Throwable throwable) {
        }
    }

    /**
     * Routes one key event by state and returns whether it was consumed. Several branches act only
     * when push is false. Exceptions are swallowed, and the result reached so far is returned.
     */
    public static boolean handleKey(int keyCode, boolean pointerFlag, boolean push) {
        boolean result = false;
        try {
            switch (state) {
                // Key 1 resumes. Each digit key is added to cheatCode, and the updated code is
                // passed on after every digit.
                case STATE_PAUSE:
                    if (keyCode == 1) {
                        setPaused(false);
                        MapView.resetScroll();
                        result = true;
                    } else if (keyCode >= 9 && keyCode <= 18) {
                        cheatCode = cheatCode << 4 | keyCode - 9;
                        ScreenPainter.dispatchCode(cheatCode);
                    }
                    break;
                // Key 1 pauses from any game screen. While a cursor task is active, the Cursor
                // takes every other key.
                case STATE_GAME: {
                    if (keyCode == 1) {
                        setPaused(true);
                        result = true;
                        break;
                    }

                    boolean handled = false;

                    if (TaskQueue.current() != null) {
                        handled = Cursor.handleKeyCode(keyCode);
                        result = handled;
                        break;
                    }

                    int gameKey = keyCode;

                    switch (screen) {
                        // Screens 3, 9, 10 and 11 share the fallback after this block, where an
                        // unhandled key 8 returns to screen 1.
                        case 3:
                        case 9:
                        case 10:
                        case 11: {
                            switch (screen) {
                                case 3:
                                    // Screen 3 lays its items out as a cross around (0, 0).
                                    // Negative cursorY walks into items[0] and positive into
                                    // items[2]; negative cursorX walks into items[3] and positive
                                    // into items[1]. Each move zeroes the other axis. Each arm
                                    // allows as many steps as its array has entries, so three
                                    // items in items[0] allow cursorY down to -3.
                                    switch (gameKey) {
                                        case 2:
                                            if (MenuScreen.cursorY > 0 || (MenuScreen.items[0] != null && MenuScreen.cursorY > -MenuScreen.items[0].length)) {
                                                MenuScreen.cursorX = 0;
                                                --MenuScreen.cursorY;
                                                MenuScreen.updateHint();
                                            }
                                            handled = true;
                                            break;
                                        case 3:
                                            if (MenuScreen.cursorX > 0 || (MenuScreen.items[3] != null && MenuScreen.cursorX > -MenuScreen.items[3].length)) {
                                                MenuScreen.cursorY = 0;
                                                --MenuScreen.cursorX;
                                                MenuScreen.updateHint();
                                            }
                                            handled = true;
                                            break;
                                        case 4:
                                            if (MenuScreen.cursorX < 0 || (MenuScreen.items[1] != null && MenuScreen.cursorX < MenuScreen.items[1].length)) {
                                                MenuScreen.cursorY = 0;
                                                ++MenuScreen.cursorX;
                                                MenuScreen.updateHint();
                                            }
                                            handled = true;
                                            break;
                                        case 5:
                                            if (MenuScreen.cursorY < 0 || (MenuScreen.items[2] != null && MenuScreen.cursorY < MenuScreen.items[2].length)) {
                                                MenuScreen.cursorX = 0;
                                                ++MenuScreen.cursorY;
                                                MenuScreen.updateHint();
                                            }
                                            handled = true;
                                            break;
                                        case 6:
                                        // Selection asks the current item isModal and plays sound
                                        // 25.
                                        case 7: {
                                            MenuButton opt = MenuScreen.currentItem();
                                            opt.isModal();

                                            SoundManager.play(25);
                                            handled = true;
                                            break;
                                        }
                                        case 19:
                                            setScreen(1);
                                            handled = true;
                                            break;
                                    }
                                    break;
                                // Screen 9 is a three-column grid over MenuScreen.source, where
                                // cell index is cursorX + cursorY * 3 and rows round up, so 5
                                // entries give 2 rows. Right and down move only onto cells that
                                // exist: with 5 entries the cursor cannot go right from (1, 1) or
                                // down from (2, 0), because both would reach index 5.
                                case 9: {
                                    int rows = (MenuScreen.source.size + 3 - 1) / 3;
                                    switch (gameKey) {
                                        case 2:
                                            if (MenuScreen.cursorY > 0) {
                                                --MenuScreen.cursorY;
                                                MenuScreen.updateHint();
                                            }
                                            handled = true;
                                            break;
                                        case 3:
                                            if (MenuScreen.cursorX > 0) {
                                                --MenuScreen.cursorX;
                                                MenuScreen.updateHint();
                                            }
                                            handled = true;
                                            break;
                                        case 4:
                                            if (MenuScreen.cursorX < 2 && MenuScreen.cursorX + 1 + MenuScreen.cursorY * 3 < MenuScreen.source.size) {
                                                ++MenuScreen.cursorX;
                                                MenuScreen.updateHint();
                                            }
                                            handled = true;
                                            break;
                                        case 5:
                                            if (MenuScreen.cursorY < rows - 1 && MenuScreen.cursorX + (MenuScreen.cursorY + 1) * 3 < MenuScreen.source.size) {
                                                ++MenuScreen.cursorY;
                                                MenuScreen.updateHint();
                                            }
                                            handled = true;
                                            break;
                                        // Opens screen 10 for the chosen entry. setScreen has no
                                        // set-up or clean-up for 9 and 10, so cursor and source
                                        // stay as they are. The amount starts at the current
                                        // count.
                                        case 6:
                                        case 7: {
                                            setScreen(10);
                                            int index = MenuScreen.cursorX + MenuScreen.cursorY * 3;
                                            int block = MenuScreen.source.get(index);
                                            MenuScreen.chosenAmount = ResourceManager.countOf(block);
                                            handled = true;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                // Screen 10 edits an amount in multiples of displayScale(block).
                                // Left subtracts one step, rounds down and clamps at 0: with step
                                // 5, 12 becomes 5. Right adds one step and rounds down, capped by
                                // capacity and by owned count plus affordable purchases. For
                                // example, owned 10, countOf(0) 30, step 5 and price 15 allow 10 +
                                // 30 * 5 / 15 = 20.
                                case 10: {
                                    int ch = MenuScreen.cursorX + MenuScreen.cursorY * 3;
                                    int block = MenuScreen.source.get(ch);
                                    int step = ResourceManager.displayScale(block);
                                    switch (gameKey) {
                                        case 3: {
                                            MenuScreen.chosenAmount = (MenuScreen.chosenAmount - step) / step * step;
                                            if (MenuScreen.chosenAmount < 0) {
                                                MenuScreen.chosenAmount = 0;
                                            }
                                            MenuScreen.updateHint();
                                            break;
                                        }
                                        case 4: {
                                            int owned = ResourceManager.countOf(block);
                                            int price = ResourceManager.itemField(block, 3);
                                            int max = Math.min(ResourceManager.capacity, (owned + ResourceManager.countOf(0) * step / price) * step / step);
                                            MenuScreen.chosenAmount = (MenuScreen.chosenAmount + step) / step * step;
                                            if (MenuScreen.chosenAmount > max) {
                                                MenuScreen.chosenAmount = max;
                                            }
                                            MenuScreen.updateHint();
                                            break;
                                        }
                                        case 6:
                                        // Applies the difference from the owned count, priced per
                                        // step with itemField 4 for selling and 3 for buying.
                                        // Owned 10, chosen 20, step 5 and price 15 give diff 10
                                        // and cost -30, so 10 are added and 30 taken from entry 0.
                                        // The cursor is saved and restored because setScreen(9)
                                        // resets it to (0, 0).
                                        case 7: {
                                            int owned = ResourceManager.countOf(block);
                                            int diff = MenuScreen.chosenAmount - owned;
                                            int cost = -diff * ResourceManager.itemField(block, diff < 0 ? 4 : 3) / step;
                                            if (diff < 0) {
                                                ResourceManager.subtract(block | -diff);
                                                ResourceManager.add(0 | cost);
                                            } else {
                                                ResourceManager.add(block | diff);
                                                ResourceManager.subtract(0 | -cost);
                                            }
                                            int i = MenuScreen.cursorY;
                                            int j = MenuScreen.cursorX;
                                            setScreen(9);
                                            MenuScreen.cursorY = i;
                                            MenuScreen.cursorX = j;
                                            MenuScreen.updateHint();
                                            handled = true;
                                            break;
                                        }
                                        // Returns to screen 9 with the same cursor and no change.
                                        case 8: {
                                            int i = MenuScreen.cursorY;
                                            int j = MenuScreen.cursorX;
                                            setScreen(9);
                                            MenuScreen.cursorY = i;
                                            MenuScreen.cursorX = j;
                                            MenuScreen.updateHint();
                                            handled = true;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                // Screen 11 sets an amount between reserved and max, changing by
                                // one per event, and only when push is false. max is capped by the
                                // piece's capacity unless it has a mover or its facing is 2.
                                case 11: {
                                    BoardPiece base = MenuScreen.focused();
                                    int reserved = base.board.countMoves(base, 0);
                                    int limit = base.board.countOwned(0);
                                    int max = Math.min(base.getCapacity(), reserved + limit);
                                    if (base.mover != null || base.facing == 2) {
                                        max = limit + reserved;
                                    }
                                    switch (gameKey) {
                                        case 3:
                                            if (!push && --MenuScreen.chosenAmount < reserved) {
                                                MenuScreen.chosenAmount = reserved;
                                            }
                                            break;
                                        case 4:
                                            if (!push && ++MenuScreen.chosenAmount > max) {
                                                MenuScreen.chosenAmount = max;
                                            }
                                            break;
                                        case 6:
                                        // Moves the gap between the chosen amount and the current
                                        // total. With amountOf(0) 4 and reserved 2, choosing 3
                                        // pushes 3 and choosing 9 pulls 3.
                                        case 7: {
                                            int a = base.amountOf(0);
                                            if (a + reserved > MenuScreen.chosenAmount) {
                                                base.pushAmount(a + reserved - MenuScreen.chosenAmount, 0);
                                            } else if (a + reserved < MenuScreen.chosenAmount) {
                                                base.pullAmount(MenuScreen.chosenAmount - a - reserved, 0);
                                            }
                                            setScreen(1);
                                            handled = true;
                                            break;
                                        }
                                        case 8:
                                            setScreen(1);
                                            handled = true;
                                            break;
                                    }
                                    break;
                                }
                            }
                            // A key 8 that none of these screens handled returns to screen 1 and
                            // refreshes the status.
                            if (!handled && gameKey == 8) {
                                handled = true;
                                setScreen(1);
                                EventTimer.refreshStatus();
                            }
                            break;
                        }
                        // On the world map, direction keys change the selection only while
                        // moveTimer is 0 but always count as handled. Key 6 makes the selection
                        // the player, then falls through to key 8's switch to screen 1; both then
                        // report the key as unhandled. The default label sits before case 7, and
                        // key 7 still reaches case 7.
                        case 7: {
                            switch (gameKey) {
                                case 2:
                                    if (WorldMap.moveTimer == 0) {
                                        WorldMap.selectNearbyUnit(0);
                                    }
                                    handled = true;
                                    break;
                                case 3:
                                    if (WorldMap.moveTimer == 0) {
                                        WorldMap.selectNearbyUnit(3);
                                    }
                                    handled = true;
                                    break;
                                case 4:
                                    if (WorldMap.moveTimer == 0) {
                                        WorldMap.selectNearbyUnit(1);
                                    }
                                    handled = true;
                                    break;
                                case 5:
                                    if (WorldMap.moveTimer == 0) {
                                        WorldMap.selectNearbyUnit(2);
                                    }
                                    handled = true;
                                    break;
                                case 6:
                                    GameWorld.setPlayer(WorldMap.selected);
                                case 8:
                                    setScreen(1);
                                default:
                                    handled = false;
                                    break;
                                case 7:
                                    // Acts on the selected unit by team. Team 1 sends the nearest
                                    // kind-0 walker if the unit owns none. Team 2 sends the
                                    // nearest kind-1 walker while it owns fewer than 3, but first
                                    // opens a dialog with ids 29 and 4101 when that walker holds
                                    // nothing. Pages 151 to 154 cover the remaining outcomes.
                                    switch (WorldMap.selected.team) {
                                        case 1: {
                                            if (WorldMap.selected.countOwnedWalkers(0) == 0) {
                                                Walker m = GameMap.findNearestWalker(WorldMap.selected, (byte) 0);
                                                if (m != null) {
                                                    m.moveTo(WorldMap.selected);
                                                }
                                                else {
                                                    MenuPage.createScreenFromId(151);
                                                }
                                            } else {
                                                MenuPage.createScreenFromId(152);
                                            }
                                            break;
                                        }
                                        case 2: {
                                            if (WorldMap.selected.countOwnedWalkers(0) < 3) {
                                                Walker m = GameMap.findNearestWalker(WorldMap.selected, (byte) 1);
                                                if (m != null) {
                                                    if (m.amountOf(0) == 0) {
                                                        MenuPage.createConfiguredScreen(TextBundle.getString(155), 29, 4101, -1);
                                                    } else {
                                                        m.moveTo(WorldMap.selected);
                                                    }
                                                }
                                                else {
                                                    MenuPage.createScreenFromId(153);
                                                }
                                            } else {
                                                MenuPage.createScreenFromId(154);
                                            }
                                            break;
                                        }
                                    }
                                    handled = true;
                                    break;
                            }
                            break;
                        }
                        default:
                            // MapView sees the key first; only keys it leaves reach the shortcuts
                            // below.
                            handled = MapView.handleKey(keyCode);

                            if (!handled) {
                                switch (gameKey) {
                                    case 7:
                                        if (screen == 1) {
                                            MessageQueue.flush();
                                            handled = true;
                                        }
                                        break;
                                    case 8:
                                        handled = true;
                                        sendEvent(23, -1, true);
                                        break;
                                    case 19:
                                        MenuScreen.open(0);
                                        handled = true;
                                        break;
                                    case 20:
                                        MessageQueue.checkPlayerTurn();
                                        handled = true;
                                        break;
                                }
                            }
                            break;
                    }
                    result = handled;
                    break;
                }
                case STATE_MENU:
                    // Key 1 pauses; any other key goes to the top page.
                    if (keyCode == 1) {
                        setPaused(true);
                        result = true;
                    } else {
                        result = screenStack[stackTop].handleKey(keyCode, pointerFlag, push);
                    }
                    break;
                case STATE_DIALOG:
                    // Releasing key 0 ends the dialog at once, running menuCommand first if the
                    // forward phase is still on.
                    if (keyCode == 0 && !push) {
                        if (menuState == 1) {
                            handleCommand(menuCommand, 0);
                        }
                        menuState = 0;
                        result = true;
                    }
                    break;
                case STATE_SPLASH:
                    // With splashTimer at -1, the next frame's subtraction drops below zero and
                    // moves to the next splash image.
                    if (keyCode == 0) {
                        splashTimer = -1;
                    }
                    break;
                case STATE_MORE:
                    result = MoreGamesPage.handleKeyPress(keyCode, push);
                    break;
            }
        }
        catch (Throwable e) {
        }
        return result;
    }

    /**
     * In the game state, touches are consumed while a cursor task is active and otherwise passed
     * to MapView with result false. Every other state returns false.
     */
    public static boolean handleTouch(int count) {
        boolean result = false;
        try {
            switch (state) {
                case STATE_GAME:
                    if (TaskQueue.current() != null) {
                        result = true;
                    } else {
                        MapView.handleKeyReleased(count);
                        result = false;
                    }
                    break;
                case STATE_MORE:
                    result = false;
                    break;
            }
        }
        catch (Throwable e) {
        }
        return result;
    }

    /**
     * Sets the dimensions that the layout arithmetic in paint reads.
     */
    public static void setScreenSize(int w, int h) {
        SpriteRenderer.screenWidth = w;
        SpriteRenderer.screenHeight = h;
    }

    /**
     * Sleeps, ignoring any interruption.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        }
        catch(Exception e) {
        }
    }

    /**
     * One frame. If 30 ms passed since the last frame it sleeps 70. It then picks the state,
     * processes input and updates that state. Next it either repaints and queues itself with
     * callSerially, or, if state ended up -1, runs again at once to choose a new state. Nothing is
     * queued once started is false.
     */
    public final void run() {
        try {
            frameNow = System.currentTimeMillis();
            long elapsed = frameNow - frameStart;
            // Keep at least 100 ms between frames
            if (elapsed < 100L) {
                try {
                    Thread.sleep(100L - elapsed);
                } catch (Exception e) {
                }
            }
            frameStart = System.currentTimeMillis();

            // Freeze comes first, then pause, then a fresh choice unless GAME, SCENE or CURSOR is
            // already set. A fresh choice prefers loading, then the splash sequence, then dialog,
            // MoreGamesPage, menu and finally game.
            if (pendingState != -1) {
                state = STATE_FREEZE;
            } else if (paused) {
                state = STATE_PAUSE;
            } else {
                frameTime += 100;
                if (state != STATE_GAME && state != STATE_SCENE && state != STATE_CURSOR) {
                    if (loader != null) {
                        state = STATE_LOAD;
                    } else if (splashImage == null && state != STATE_SPLASH) {
                        if (paused) {
                            state = STATE_PAUSE;
                        } else if (menuState != 0) {
                            state = STATE_DIALOG;
                        } else if (MoreGamesPage.isPending()) {
                            state = STATE_MORE;
                        } else if (stackTop != -1) {
                            state = STATE_MENU;
                        } else {
                            state = STATE_GAME;
                        }
                    } else if ((splashTimer -= 100) <= 0) {
                        splashTimer = 3000;
                        do {
                            try {
                                splashImage = Image.createImage("/s" + (++screen) + ".png");
                            }
                            catch (Exception ile) {
                                splashImage = null;
                            }
                        }
                        while ((splashImage == null) && (screen < 2));
                        if (screen == 2) {
                            startLoad(2, 0, 37);
                            state = STATE_SPLASH;
                        } else if (splashImage == null) {
                            state = -1;
                            screen = -1;
                            handleCommand(6145, 0);
                        } else {
                            state = STATE_SPLASH;
                        }
                    } else {
                        state = STATE_SPLASH;
                    }
                }
            }
            KeyState.processInput();
            switch (state) {
                case STATE_GAME:
                    // In the game state a nonzero splashTimer is an idle countdown that fires
                    // idleCommand when it runs out.
                    if (splashTimer != 0) {
                        if ((splashTimer -= 100) <= 0) {
                            splashTimer = 0;
                            handleCommand(idleCommand, 0);
                        }
                    }
                    ScreenPainter.update();
                    break;
                case STATE_MENU:
                    if (hasScreen() && stackTop != -1 && stackTop < screenStack.length) {
                        SceneHelper.updateScene(screenStack[stackTop]);
                    }
                    break;
                case STATE_DIALOG:
                    // Advances the timer by menuState, so +1 or -1 per frame. When the forward
                    // phase passes menuLimit it runs menuCommand once and turns into a reverse
                    // phase with timer 2. That phase lasts three frames (1, 0, then -1 ends it).
                    menuTimer += menuState;
                    if (menuState == 1) {
                        if (menuTimer > menuLimit) {
                            handleCommand(menuCommand, 0);
                            menuCommand = -1;
                            menuState = -1;
                            menuLimit = 2;
                            menuTimer = 2;
                        }
                        break;
                    } else {
                        if (menuTimer < 0) {
                            menuState = 0;
                        }
                        break;
                    }
                case STATE_LOAD:
                    // Once the load thread has ended, its status command runs with its param. The
                    // game is then unpaused, the map scroll reset and the loader dropped, so later
                    // frames stop choosing STATE_LOAD.
                    if (loader != null && !loader.isAlive()) {
                        handleCommand(loader.status, loader.param);
                        setPaused(false);
                        MapView.resetScroll();
                        loader = null;
                    }
                    break;
                case STATE_MORE:
                    MoreGamesPage.scroll();
                    break;
            }
            Thread.yield();
        }
        catch (Throwable e) {
        }
        if (started) {
        	// A state of -1 here means something changed screens or dialogs during the frame; the
        	// direct call picks the new state before anything is painted.
        	if (state != -1) {
				Display.getDisplay(this).callSerially(this);
        		canvas.repaint();
        		return;
        	}
			run();
        }
    }
    
    /**
     * For GAME, MENU, DIALOG and CURSOR it draws the game scene, or the lowest visible page's
     * scene when that page is fitToScreen. Next come the page overlays from visibleBase up to the
     * top, so the top page lands last, then the top page's buttons. Last comes the dialog
     * animation when menuState is set. An exception drops the rest of the frame's drawing.
     */
    public static void paint(Graphics g) {
        try {
            switch (GameApp.state) {
                case STATE_GAME:
                case STATE_MENU:
                case STATE_DIALOG:
                case STATE_CURSOR:
                    if (GameApp.stackTop == -1) {
                        ScreenPainter.paint(g);
                    } else {
                        if (GameApp.screenStack[GameApp.visibleBase].fitToScreen) {
                            SceneHelper.drawScene(g, GameApp.screenStack[GameApp.visibleBase]);
                        } else {
                            ScreenPainter.paint(g);
                        }
                        for (int i = GameApp.visibleBase; i <= GameApp.stackTop; ++i) {
                            SceneHelper.drawOverlay(g, GameApp.screenStack[i]);
                        }
                        SceneHelper.drawButtons(g, GameApp.screenStack[GameApp.stackTop]);
                    }
                    if (GameApp.menuState != 0) {
                        int timer = GameApp.menuTimer;
                        int limit = GameApp.menuLimit;
                        GameWorld.paint(g);
                        switch (GameApp.menuState) {
                            case -1:
                                MenuScreen.paintMenu(g, timer, limit);
                                break;
                            // The sprite slides from the map scroll position at timer 0 to the
                            // screen centre at timer equal to limit: with limit 10 and timer 5 it
                            // is halfway.
                            case 1: {
                                int centerX = SpriteRenderer.screenWidth / 2;
                                int centerY = SpriteRenderer.screenHeight / 2;
                                SpriteRenderer.drawSprite(g, centerX + (MapView.scrollX - centerX) * (limit - timer) / limit, centerY + (MapView.scrollY - centerY) * (limit - timer) / limit, 95, 16405);
                                return;
                            }
                        }
                    }
                    return;
                // Pause screen. The caption is string 262 when levelIndex is -1, otherwise string
                // 65558 with levelIndex + 1, so index 0 shows 1. It sits a third of the way down
                // the height left after frames 9 and 10, or at 0 without a player. Wrapped help
                // text follows on a tiled frame.
                case STATE_PAUSE: {
                    int fontH = SpriteRenderer.getFrameHeight(9);
                    int cmdH = SpriteRenderer.getFrameHeight(10);
                    int areaH = SpriteRenderer.screenHeight - fontH - cmdH;
                    SceneHelper.drawBackground(g, false);
                    int startX = SpriteRenderer.getFrameWidth(13);
                    int startY = SpriteRenderer.getFrameHeight(13);
                    int titleY = 0;
                    if (GameWorld.getPlayer() != null) {
                        String title = GameWorld.levelIndex == -1 ? TextBundle.getString(262)
                                : TextBundle.getString(65558) + ' ' + (GameWorld.levelIndex + 1);
                        int txtW = SpriteRenderer.measureText(title, SpriteRenderer.getFont(2));
                        titleY = areaH / 3;
                        SpriteRenderer.drawStretchedH(g, (SpriteRenderer.screenWidth - txtW) / 2 - startX, titleY - startY / 2, txtW + (startX << 1), 13);
                        SpriteRenderer.drawText(g, SpriteRenderer.screenWidth / 2, titleY, title, 1, 3, 1, SpriteRenderer.getColor(22), SpriteRenderer.getColor(19));
                    }
                    int margin = SpriteRenderer.getFrameWidth(8) + 5;
                    int maxW = SpriteRenderer.screenWidth - (margin << 1);
                    String[] lines = TextBundle.wrapText((TextBundle.getString(261) + '\n'
                            + (TextBundle.getString(263) + ' ' + KeyState.describeEntry(4, -1))).trim(), SpriteRenderer.getFont(1), maxW);
                    int widest = 0;
                    int length = lines.length;
                    while (--length >= 0) {
                        widest = Math.max(widest, SpriteRenderer.measureText(lines[length], SpriteRenderer.getFont(1)));
                    }
                    int top = titleY;
                    int space = SpriteRenderer.screenHeight - top;
                    int lineH = SpriteRenderer.getFontHeight(1);
                    int stepH = SpriteRenderer.getFontHeight(1);
                    // Centres the lines in the space below the caption: with height 320, caption
                    // at 80 and 3 lines of 16, the first line goes at 80 + (240 - 32) / 2 = 184.
                    int curY = top + (space - (lines.length - 1) * lineH) / 2;
                    SpriteRenderer.drawTiledFrame(g, (SpriteRenderer.screenWidth - widest) / 2, curY, widest, lines.length * stepH, 8, 60, 15919578);
                    for (int i = 0; i < lines.length; i++) {
                        SpriteRenderer.drawText(g, SpriteRenderer.screenWidth / 2, curY, lines[i], 1, 17, 1, 16777215, 0);
                        curY += stepH;
                    }
                    return;
                }
                case STATE_NONE:
                    return;
                // The bar spans two thirds of the width, centred, so width 240 gives length 160 at
                // x 40, and 50 percent fills 80 pixels. The loader's phase picks the layout.
                case STATE_LOAD:
                    if (loader == null) {
                        break;
                    }
                    int stage = GameApp.loader.phase;
                    int percent = GameApp.loader.progress;
                    int length = (SpriteRenderer.screenWidth << 1) / 3;
                    int barX = (SpriteRenderer.screenWidth - length) / 2;
                    int filled = length * percent / 100;
                    switch (stage) {
                        // The splash image is centred on white with the bar 10 pixels below it and
                        // the message under that. Anchor 3 combines Graphics.HCENTER (1) and
                        // VCENTER (2).
                        case 2: {
                            Image logo = GameApp.splashImage;
                            SpriteRenderer.fillScreen(g, 16777215);
                            g.drawImage(logo, SpriteRenderer.screenWidth / 2, SpriteRenderer.screenHeight / 2, 3);
                            int curY = (SpriteRenderer.screenHeight + logo.getHeight()) / 2 + 10;
                            g.setColor(6916527);
                            g.drawRect(barX - 2, curY - 2, length + 3, 8);
                            g.fillRect(barX, curY, filled, 5);
                            try {
                                String msg = TextBundle.getString(256);
                                SpriteRenderer.drawText(g, SpriteRenderer.screenWidth / 2, curY + 5 + 5, msg, 1, 17, 0, 6916527, 6916527);
                            }
                            catch (Exception e) {
                            }
                            return;
                        }
                        // Only the message, centred on black.
                        case 4: {
                            SpriteRenderer.fillScreen(g, 0);
                            g.setColor(-1);
                            SpriteRenderer.drawText(g, SpriteRenderer.screenWidth / 2, SpriteRenderer.screenHeight / 2, TextBundle.getString(256), 2, 3, 0, -1, -1);
                            return;
                        }
                        // The background, with frame 12 placed across the screen in proportion to
                        // percent and the message caption a third of the way down.
                        default: {
                            int fontH = SpriteRenderer.getFrameHeight(9);
                            int cmdH = SpriteRenderer.getFrameHeight(10);
                            int y = SpriteRenderer.screenHeight - fontH - cmdH;
                            SceneHelper.drawBackground(g, false);
                            SpriteRenderer.drawImageFrame(g, (SpriteRenderer.screenWidth * percent) / 100, y, 12);
                            String msg = TextBundle.getString(256);
                            int txtW = SpriteRenderer.measureText(msg, SpriteRenderer.getFont(2));
                            int startX = SpriteRenderer.getFrameWidth(13);
                            int startY = SpriteRenderer.getFrameHeight(13);
                            int k = y / 3;
                            SpriteRenderer.drawStretchedH(g, (SpriteRenderer.screenWidth - txtW) / 2 - startX, k - startY / 2, txtW + (startX << 1), 13);
                            SpriteRenderer.drawText(g, SpriteRenderer.screenWidth / 2, k, msg, 1, 3, 1, SpriteRenderer.getColor(22), SpriteRenderer.getColor(19));
                            return;
                        }
                    }
                case STATE_SCENE:
                    return;
                case STATE_SPLASH: {
                    // The background colour is looked up by screen, the current splash index, and
                    // the image is centred on it.
                    if (GameApp.splashImage != null) {
                        SpriteRenderer.fillScreen(g, SpriteRenderer.getColor(0 + GameApp.screen));
                        g.drawImage(GameApp.splashImage, SpriteRenderer.screenWidth / 2, SpriteRenderer.screenHeight / 2, 3);
                        return;
                    }
                    break;
                }
                case STATE_FREEZE:
                    SpriteRenderer.fillScreen(g, 0);
                    break;
                case STATE_MORE:
                    MoreGamesPage.paint(g);
                    return;
            }
        }
        catch (Throwable e) {
        }
    }
}
