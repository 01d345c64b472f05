/*
 * Stand-in for the BlackBerry device API (net.rim.device.api.system), which only
 * exists on the phone: just the members the game calls, so that it runs in MicroEmulator.
 * No BlackBerry event source exists here, so listeners are not called: keys arrive through lcdui.
 */
package net.rim.device.api.system;

public class Application {
    private static final Application application = new Application();

    public static Application getApplication() {
        return application;
    }

    public void addKeyListener(KeyListener listener) {
    }

    public void addTrackwheelListener(TrackwheelListener listener) {
    }

    public void addGlobalEventListener(GlobalEventListener listener) {
    }

    /** Runs the task later, on a thread of its own as the phone's event queue would, and returns its id. */
    public int invokeLater(Runnable runnable) {
        new Thread(runnable).start();
        // Always 0 here, not a per-call id.
        return 0;
    }
}
