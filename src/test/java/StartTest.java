/*
 * Starts the MIDlet, checks that the display shows a GameCanvas and waits for screen 24. It then
 * picks the second option and expects the main menu with settings 4 and 5 both 0.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startsThroughTheLoaderToTheSoundPromptWhoseNoSilencesTheGame() throws Exception {
        Host.start();
        assertTrue(Display.getDisplay(GameApp.instance).getCurrent() instanceof GameCanvas);
        Host.waitFor(() -> Host.screenId() == 24, 10000);
        Host.press("DOWN");
        Host.press("SELECT");
        Host.waitFor(() -> Host.screenId() == 13, 5000);
        assertEquals(0, GameApp.getSetting(4));
        assertEquals(0, GameApp.getSetting(5));
    }
}
