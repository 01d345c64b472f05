/*
 * Turns on a trial with 2000 ms left, so the Play menu offers only Campaign. Starting the campaign
 * must reach screen 22 within ten seconds, and Main menu there returns to screen 13.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TrialTest {
    @Test
    void aTrialDropsTheFreeGameAndEndsPlayAtItsLimit() throws Exception {
        Host.mainMenu();
        TimeLimit.enabled = true;
        TimeLimit.limitMinutes = 2;
        TimeLimit.bonusLevel = 0;
        // remainingMillis is set directly, so only 2000 ms remain rather than the full limit.
        Host.setField(TimeLimit.class, "remainingMillis", 2000);
        Host.choose("Play");
        assertEquals(1, GameApp.topScreen().getItemCount());
        assertEquals("Campaign", ((MenuButton) GameApp.topScreen().getItem(0)).text);
        Host.choose("Campaign");
        Host.waitFor(() -> GameApp.getScreen() == 1 && Host.field(GameApp.class, "loader") == null, 20000);
        Host.dismissDialogs();
        Host.waitFor(() -> Host.screenId() == 22, 10000);
        Host.choose("Main menu");
        Host.waitFor(() -> Host.screenId() == 13, 10000);
    }
}
