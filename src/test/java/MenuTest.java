/*
 * Walks the main menu with the arrow keys, opens screen 14 from Play and returns to screen 13 with
 * SOFT2. It then picks Exit and waits for the emulator's current MIDlet to change.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class MenuTest {
    /**
     * Text of the selected item on the top screen; the cast fails if that item is not a
     * MenuButton.
     */
    private static String selected() {
        return ((MenuButton) GameApp.topScreen().getSelectedItem()).text;
    }

    @Test
    void arrowsMoveSelectOpensTheRightSoftKeyGoesBackAndExitEndsTheMidlet() throws Exception {
        Host.mainMenu();
        assertEquals("Play", selected());
        Host.press("DOWN");
        assertEquals("More games", selected());
        Host.press("UP");
        Host.press("SELECT");
        assertEquals(14, Host.screenId());
        Host.press("SOFT2");
        assertEquals(13, Host.screenId());
        // UP from the first item, Play, wraps around to Exit.
        Host.press("UP");
        assertEquals("Exit", selected());
        Host.press("SELECT");
        Host.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameApp.instance, 5000);
        assertNotSame(GameApp.instance, MIDletBridge.getCurrentMIDlet());
    }
}
