/*
 * Walks a free game from setup to end. RIGHT on the setup screen sets setting 9 to 3, and the game
 * starts with three maps. Save and quit writes slot 3, and Continue restores what SaveTest.seen
 * reported before. New game deletes that slot and returns to setup, and the key sequence after 0
 * ends in the main menu, screen 13.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FreeGameTest {
    private static void inGame() throws Exception {
        // The free game runs with level index -1, and a null loader means loading has finished.
        Host.waitFor(() -> GameApp.getScreen() == 1 && GameWorld.levelIndex == -1 && Host.field(GameApp.class, "loader") == null, 20000);
        Host.dismissDialogs();
    }

    @Test
    void theSetupStartsAnArchipelagoThatIsSavedContinuedRestartedAndEndsInTheMenuWhenWon() throws Exception {
        Host.mainMenu();
        Host.choose("Play");
        Host.choose("Free game");
        assertEquals(19, Host.screenId());
        Host.press("RIGHT");
        assertEquals(3, GameApp.getSetting(9));
        Host.choose("Start");
        inGame();
        assertEquals(3, GameWorld.getUnitCount());
        String before;

        Host.press("SOFT2");
        before = SaveTest.seen();
        Host.choose("Save and quit");
        Host.waitFor(() -> Host.screenId() == 13, 10000);
        assertTrue(BitUtil.hasRecord(3));

        Host.choose("Play");
        Host.choose("Free game");
        assertEquals(16, Host.screenId());
        Host.choose("Continue");
        inGame();
        assertEquals(before, SaveTest.seen());

        Host.press("SOFT2");
        Host.choose("Main menu");
        Host.waitFor(() -> Host.screenId() == 13, 10000);
        Host.choose("Play");
        Host.choose("Free game");
        Host.choose("New game");
        assertEquals(19, Host.screenId());
        assertFalse(BitUtil.hasRecord(3));
        Host.choose("Start");
        inGame();

        Host.press("0");
        for (char key : "946637".toCharArray()) {
            Host.press(String.valueOf(key));
        }
        Host.waitFor(() -> Host.screenId() == 13, 20000);
    }
}
