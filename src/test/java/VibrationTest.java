/*
 * Toggles the Vibration option twice from the main menu: after the first confirm the display
 * refuses to vibrate, and after the second it agrees.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VibrationTest {
    @Test
    void theVibrationSettingDecidesWhetherTheDisplayIsAskedToVibrate() throws Exception {
        Host.mainMenu();
        Host.choose("Options");
        Host.choose("Vibration");
        Host.press("SOFT1");
        assertFalse(ErrorAlert.vibrate(1000));
        Host.choose("Options");
        Host.choose("Vibration");
        Host.press("SOFT1");
        assertTrue(ErrorAlert.vibrate(1000));
    }
}
