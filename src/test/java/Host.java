import java.lang.reflect.Field;
import java.util.Enumeration;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** Starts the game once in MicroEmulator with the BlackBerry stand-in and drives it by its keys. */
final class Host {
    /**
     * Later calls with another descriptor only wait for readiness and never restart the emulator.
     */
    private static boolean started = false;

    static void start() throws Exception {
        start("IslandColony.jad");
    }

    /** Starts the game with this MIDlet descriptor, as a phone would install it. */
    static synchronized void start(String descriptor) throws Exception {
        if (!started) {
            started = true;
            // Set before launching, so the emulator needs no display.
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", descriptor,
                    "--device", "org/microemu/device/resizable/blackberry.xml", "GameApp"});
        }
        // This also waits when already started, so every caller returns only once the game is
        // ready.
        waitFor(() -> GameApp.ready, 20000);
    }

    /** Starts the game and answers the sound prompt with Yes. */
    static void mainMenu() throws Exception {
        start();
        // Either screen 24, answered with SELECT, or screen 13 may be on top here.
        waitFor(() -> screenId() == 24 || screenId() == 13, 10000);
        if (screenId() == 24) {
            press("SELECT");
        }
        // Waiting for a selected item lets choose() start moving at once.
        waitFor(() -> screenId() == 13 && GameApp.topScreen().getSelectedItem() != null, 5000);
    }

    /** Starts campaign level N (0-based) from the main menu as a player does, and waits for the island. */
    static void campaignLevel(int level) throws Exception {
        start();
        // The loader must be gone before the level is checked, so a level still loading is not
        // reused.
        waitFor(() -> field(GameApp.class, "loader") == null, 20000);
        if (GameApp.getScreen() == 1 && GameWorld.levelIndex == level) {
            return;
        }
        mainMenu();
        // This only raises the setting, so a level is listed; level 3 with the setting at 1 sets
        // it to 3.
        if (GameApp.getSetting(14) < level) {
            GameApp.setSetting(14, level);
        }
        // the same islands on every run: a random island now and then has no room for a headquarters by its shore
        ((java.util.Random) field(BitUtil.class, "rng")).setSeed(level);
        choose("Play");
        choose("Campaign");
        // A level is picked only when list screen 15 opens; otherwise the wait below expects the
        // level to load directly.
        if (screenId() == 15) {
            choose("Level " + (level + 1));
        }
        waitFor(() -> GameApp.getScreen() == 1 && GameWorld.levelIndex == level && field(GameApp.class, "loader") == null, 20000);
    }

    /** Holds the game's own frame loop (as the pause does) and runs n frames of the island in this thread instead. */
    static void ticks(int n) throws Exception {
        ticks(n, () -> false);
    }

    /** Runs up to n frames as ticks(n) does, and stops after the first frame that the condition holds after. */
    static boolean ticks(int n, Condition until) throws Exception {
        // Pausing stops the game's loop, and settle() lets a frame already in flight finish before
        // this thread draws frames.
        GameApp.setPaused(true);
        settle();
        boolean held = false;
        for (int i = 0; i < n && !held; i++) {
            // Each step advances 100 ms of game time, the same amount frames() counts per frame.
            GameApp.frameTime += 100;
            ScreenPainter.update();
            held = until.holds();
        }
        // The sleep gives the game's loop time to resume before the test goes on.
        GameApp.setPaused(false);
        Thread.sleep(300);
        return held;
    }

    /** Puts the island view's cursor on tile (x, y), as the arrow keys would move it there. */
    static void pointAt(int x, int y) throws Exception {
        serially(() -> {
            pointAt2(x, y);
            return null;
        });
    }

    private static void pointAt2(int x, int y) {
        GameMap map = GameWorld.getPlayer();
        // Isometric placement: tile (x, y) lies at 22(x + y), 11(y − x) − 11; tile (2, 1) gives 66
        // and −22, centred on screen.
        map.offsetX = 22 * (x + y) - SpriteRenderer.screenWidth / 2;
        map.offsetY = 11 * (y - x) - 11 - SpriteRenderer.screenHeight / 2;
        MapView.constrainUnit();
        // The scroll position is derived from the offset after constrainUnit() may have clamped
        // it, so the cursor still lands on the tile.
        MapView.scrollX = 22 * (x + y) - map.offsetX;
        MapView.scrollY = 11 * (y - x) - 11 - map.offsetY;
        MapView.resetScroll();
        MapView.enableAutoScroll();
        MapView.updateScroll();
    }

    /** Answers the dialogs on the screen with the select key until none is left. */
    static void dismissDialogs() throws Exception {
        // At most 40 presses, so a dialog that never closes cannot hang the test.
        for (int i = 0; i < 40 && TaskQueue.hasPending(); i++) {
            press("SELECT");
        }
    }

    /** The nearest place (at least `from` tiles away from the headquarters) where a building of this kind fits. */
    static int[] freePlace(int kind, int from) throws Exception {
        return freePlace(kind, from, GameWorld.getPlayer().capital);
    }

    /** The nearest place (at least `from` tiles away from the given building) where a building of this kind fits. */
    static int[] freePlace(int kind, int from, Building hq) throws Exception {
        return serially(() -> freePlace2(kind, from, hq));
    }

    private static int[] freePlace2(int kind, int from, Building hq) {
        GameMap map = GameWorld.getPlayer();
        // A probe that is never placed; it is used only for positionAt() and its stats.
        Building probe = Building.create(map, kind, 0, (byte) 0);
        // The search moves outward in square rings and checks only each ring's edge, so the
        // nearest fit wins; it returns null when nothing fits.
        for (int r = from; r < map.width + map.height; r++) {
            // A building with stat 9 set needs all 2(w + h) side tiles free, so a 2×3 building
            // needs 10.
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    // a building that plants trees or fields around it gets open ground on every side
                    if ((Math.abs(dx) == r || Math.abs(dy) == r) && probe.positionAt(map, hq.x + dx, hq.y + dy)
                            && (probe.getStat(9) == 0 || besides2(probe).size() == 2 * (probe.getStat(10) + probe.getStat(11)))) {
                        return new int[] {hq.x + dx, hq.y + dy};
                    }
                }
            }
        }
        return null;
    }

    /** Builds a building of this kind as the player does: command 3, the cursor on the place, select. */
    static Building build(int kind, int[] place) throws Exception {
        GameMap map = GameWorld.getPlayer();
        // The new building is taken as the last unit added; the result is null when placement
        // added none.
        int count = map.units.size();
        command(3, kind);
        dismissDialogs();
        pointAt(place[0], place[1]);
        press("SELECT");
        dismissDialogs();
        if (GameApp.getScreen() == 4) {
            press("SOFT2");
        }
        return map.units.size() > count ? (Building) map.units.elementAt(map.units.size() - 1) : null;
    }

    /** The tiles beside the building (not at its corners) where a road fits. */
    static java.util.Vector besides(Building b) throws Exception {
        return serially(() -> besides2(b));
    }

    private static java.util.Vector besides2(Building b) {
        java.util.Vector tiles = new java.util.Vector();
        int w = b.getStat(10);
        int h = b.getStat(11);
        // The scan covers a one-tile border around the building; column != row keeps side tiles
        // and drops the four corners and the building's own tiles.
        for (int x = b.x - 1; x <= b.x + w; x++) {
            for (int y = b.y - h; y <= b.y + 1; y++) {
                boolean column = x >= b.x && x < b.x + w;
                boolean row = y > b.y - h && y <= b.y;
                if (column != row && MapObject.createEffect().positionAt(GameWorld.getPlayer(), x, y)) {
                    tiles.addElement(new int[] {x, y});
                }
            }
        }
        return tiles;
    }

    /** Builds a road from beside the building to beside the headquarters along a path where every tile takes a road. */
    static int[][] connect(Building b) throws Exception {
        int[][] ends = serially(() -> roadEnds(b));
        road(ends[0], ends[1]);
        return ends;
    }

    private static int[][] roadEnds(Building b) {
        GameMap map = GameWorld.getPlayer();
        java.util.Vector from = besides2(b);
        java.util.Vector to = besides2(map.capital);
        // first a road that leaves the buildings' trees and fields standing, as a player would lay it
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < from.size(); i++) {
                for (int j = 0; j < to.size(); j++) {
                    int[] start = (int[]) from.elementAt(i);
                    int[] end = (int[]) to.elementAt(j);
                    // The search runs from the headquarters side to the building side in mode 2,
                    // and every tile must also take a road.
                    PathFinder path = PathFinder.findPath(map, end[0], end[1], start[0], start[1], 2);
                    boolean fits = path != null && path.isReachable();
                    for (int k = 0; fits && k < path.length; k++) {
                        MapObject there = map.structures[path.xs.get(k)][path.ys.get(k)];
                        fits = MapObject.createEffect().positionAt(map, path.xs.get(k), path.ys.get(k))
                                && (pass == 1 || there == null || there.unit == null);
                    }
                    if (fits) {
                        return new int[][] {start, end};
                    }
                }
            }
        }
        throw new AssertionError("no road fits");
    }

    /** Builds a road as the player does: command 4, select at one end, the cursor to the other end, select. */
    static void road(int[] from, int[] to) throws Exception {
        command(4, 0);
        dismissDialogs();
        pointAt(from[0], from[1]);
        press("SELECT");
        pointAt(to[0], to[1]);
        press("SELECT");
        dismissDialogs();
    }

    /** Runs a command in the game's own thread, between two frames, as its menus and keys do. */
    static void command(int id, int arg) throws Exception {
        serially(() -> {
            GameApp.handleCommand(id, arg);
            return null;
        });
        // The pause gives the game time to react to the command.
        Thread.sleep(200);
    }

    /** Whether a path of this mode leads from one tile to the other, asked between two frames. */
    static boolean reachable(int x, int y, int toX, int toY, int mode) throws Exception {
        return serially(() -> {
            PathFinder path = PathFinder.findPath(GameWorld.getPlayer(), x, y, toX, toY, mode);
            return path != null && path.isReachable();
        });
    }

    interface Call<T> {
        T call() throws Exception;
    }

    /** Runs game code in the game's own thread, between two frames, as its menus and keys do (its path search shares tables). */
    static <T> T serially(Call<T> call) throws Exception {
        // result[1] is the done flag: TRUE on success or the throwable caught, so a null result
        // still ends the wait.
        Object[] result = {null, null};
        javax.microedition.lcdui.Display.getDisplay(GameApp.instance).callSerially(() -> {
            try {
                result[0] = call.call();
            } catch (Throwable e) {
                result[1] = e;
            }
            if (result[1] == null) {
                result[1] = Boolean.TRUE;
            }
        });
        waitFor(() -> result[1] != null, 5000);
        if (result[1] instanceof Exception) {
            throw (Exception) result[1];
        }
        if (result[1] instanceof Error) {
            throw (Error) result[1];
        }
        // The cast is unchecked; the caller's T must match what call() returns.
        return (T) result[0];
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        // A condition already true returns at once; otherwise the condition is polled every 50 ms
        // until the deadline.
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** Waits for n frames of the game, while it runs. */
    static void frames(int n) throws Exception {
        // At 100 ms per frame, n frames is 100n; the wait also ends if another MIDlet has taken
        // over.
        int end = GameApp.frameTime + 100 * n;
        waitFor(() -> GameApp.frameTime >= end || MIDletBridge.getCurrentMIDlet() != GameApp.instance, 100L * n + 5000);
    }

    /** Presses and releases a key of the device: UP, DOWN, LEFT, RIGHT, SELECT, SOFT1, SOFT2, 0-9, ASTERISK, POUND. */
    static void press(String name) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton button = button(name);
        // The key is held for 30 ms before it is released.
        input.buttonPressed(button, '\0');
        Thread.sleep(30);
        input.buttonReleased(button, '\0');
        settle();
        Thread.sleep(100);
    }

    /** Waits until the game's thread has ended two frames from now, so that a key set before is handled even on a slow machine (a frame handles one key). */
    static void settle() throws Exception {
        // Two round trips, so a frame that started before the key was set has passed; each wait
        // stops after 5 s or when the MIDlet changes.
        for (int i = 0; i < 2; i++) {
            boolean[] done = {false};
            javax.microedition.lcdui.Display.getDisplay(GameApp.instance).callSerially(() -> done[0] = true);
            long end = System.currentTimeMillis() + 5000;
            while (!done[0] && System.currentTimeMillis() < end && MIDletBridge.getCurrentMIDlet() == GameApp.instance) {
                Thread.sleep(10);
            }
        }
    }

    static J2SEButton button(String name) {
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton button = (J2SEButton) e.nextElement();
            if (button.getName().equals(name)) {
                return button;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Moves the selection of the menu on top down to the item with this text and selects it. */
    static void choose(String text) throws Exception {
        waitFor(() -> GameApp.hasScreen() && GameApp.topScreen().getSelectedItem() != null, 5000);
        // After at most 20 DOWN presses, SELECT is pressed anyway, so an unknown text selects
        // whatever item is then selected.
        for (int i = 0; i < 20 && !(GameApp.topScreen().getSelectedItem() instanceof MenuButton
                && text.equals(((MenuButton) GameApp.topScreen().getSelectedItem()).text)); i++) {
            press("DOWN");
        }
        press("SELECT");
    }

    static int screenId() {
        // -1 when no screen is shown.
        return GameApp.hasScreen() ? GameApp.topScreen().resourceId : -1;
    }

    /**
     * This reads static fields only; field2() reads instance fields.
     */
    static Object field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static Object field2(Object o, String name) throws Exception {
        Field field = o.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(o);
    }

    static void setField(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
