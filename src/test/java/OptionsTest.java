/*
 * Changes settings on the options screen, confirms with SOFT1, and reads record 0 back as a length
 * byte followed by that many setting bytes. With the cached settingsData cleared, getSetting(4)
 * must still give the saved 60. A second visit moves the slider and cancels with SOFT2, which must
 * bring back 60.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;

import org.junit.jupiter.api.Test;

class OptionsTest {
    @Test
    void okSavesTheSettingsToSlotZeroForTheNextStartAndCancelRestoresThem() throws Exception {
        Host.mainMenu();
        Host.choose("Options");
        assertEquals(25, Host.screenId());
        Host.press("RIGHT");
        Host.press("DOWN");
        Host.press("LEFT");
        Host.press("DOWN");
        Host.press("SELECT");
        Host.press("SOFT1");
        assertEquals(13, Host.screenId());
        DataInputStream saved = BitUtil.openInput(0);
        byte[] settings = new byte[saved.readByte()];
        saved.readFully(settings);
        assertEquals(60, settings[4]);
        assertEquals(40, settings[5]);
        assertEquals(0, settings[6]);
        Host.setField(GameApp.class, "settingsData", null);
        assertEquals(60, GameApp.getSetting(4));

        Host.choose("Options");
        Host.press("LEFT");
        // Two LEFT presses take setting 4 from 60 to 40 while the screen is open, before anything
        // is confirmed.
        Host.press("LEFT");
        assertEquals(40, GameApp.getSetting(4));
        Host.press("SOFT2");
        assertEquals(13, Host.screenId());
        assertEquals(60, GameApp.getSetting(4));
    }
}
