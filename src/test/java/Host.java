import java.lang.reflect.Field;
import java.util.Enumeration;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** Starts the game once in MicroEmulator with the BlackBerry stand-in and drives it by its keys. */
final class Host {
    private static boolean started = false;

    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "IslandColony.jad",
                    "--device", "org/microemu/device/resizable/blackberry.xml", "GameApp"});
        }
        waitFor(() -> GameApp.ready && GameApp.hasScreen(), 20000);
    }

    /** Starts the game and answers the sound prompt with Yes. */
    static void mainMenu() throws Exception {
        start();
        waitFor(() -> screenId() == 24 || screenId() == 13, 10000);
        if (screenId() == 24) {
            press("SELECT");
        }
        waitFor(() -> screenId() == 13, 5000);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition, long millis) throws Exception {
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
        int end = GameApp.frameTime + 100 * n;
        waitFor(() -> GameApp.frameTime >= end || MIDletBridge.getCurrentMIDlet() != GameApp.instance, 100L * n + 5000);
    }

    /** Presses and releases a key of the device: UP, DOWN, LEFT, RIGHT, SELECT, SOFT1, SOFT2, 0-9, ASTERISK, POUND. */
    static void press(String name) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton button = button(name);
        input.buttonPressed(button, '\0');
        Thread.sleep(250);
        input.buttonReleased(button, '\0');
        Thread.sleep(250);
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
        for (int i = 0; i < 20 && !text.equals(((MenuButton) GameApp.topScreen().getSelectedItem()).text); i++) {
            press("DOWN");
        }
        press("SELECT");
    }

    static int screenId() {
        return GameApp.hasScreen() ? GameApp.topScreen().resourceId : -1;
    }

    static Object field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void setField(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
