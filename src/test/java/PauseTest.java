/*
 * Checks pausing: the 0 key sets the app state to 2 and freezes frameTime, painting while paused
 * still works, and 0 resumes to the main menu. A pause from the host through pauseApp also gives
 * state 2, and 0 then brings state 1.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class PauseTest {
    private static final int STATE_PAUSE = 2;

    private static int state() throws Exception {
        return (Integer) Host.field(GameApp.class, "state");
    }

    @Test
    void theZeroKeyAndTheHostPauseTheGameAndTheZeroKeyResumesIt() throws Exception {
        Host.mainMenu();
        Host.press("0");
        assertEquals(STATE_PAUSE, state());
        int frozen = GameApp.frameTime;
        // Half a second of real time passes, and frameTime must not move while paused.
        Thread.sleep(500);
        assertEquals(frozen, GameApp.frameTime);
        GameApp.paint(Image.createImage(320, 240).getGraphics());
        Host.press("0");
        Host.frames(3);
        assertEquals(13, Host.screenId());

        MIDletBridge.getMIDletAccess(GameApp.instance).pauseApp();
        Thread.sleep(300);
        assertEquals(STATE_PAUSE, state());
        Host.press("0");
        Host.frames(3);
        assertEquals(1, state());
    }
}
