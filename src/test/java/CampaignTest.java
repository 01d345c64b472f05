/*
 * Plays the campaign through its menus. With setting 14 at 1, the level list offers exactly two
 * levels, and the second loads as level index 1 with its headquarters and pending dialogs. One key
 * sequence typed after 0 moves on to index 2 and raises setting 14 to 2. The other reloads index 2
 * with progress back under 1000 and leaves the setting unchanged.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CampaignTest {
    private static String items() {
        String texts = "";
        // Joins the texts of button items only, each followed by |, so two level buttons read
        // "Level 1|Level 2|".
        for (int i = 0; i < GameApp.topScreen().getItemCount(); i++) {
            MenuItem item = GameApp.topScreen().getItem(i);
            texts += item instanceof MenuButton ? ((MenuButton) item).text + "|" : "";
        }
        return texts;
    }

    private static void type(String keys) throws Exception {
        for (char key : keys.toCharArray()) {
            Host.press(String.valueOf(key));
        }
    }

    @Test
    void theLevelListStartsUnlockedLevelsAndWinningOrLosingLoadsTheNextOrTheSameLevel() throws Exception {
        Host.mainMenu();
        GameApp.setSetting(14, 1);
        Host.choose("Play");
        Host.choose("Campaign");
        assertEquals(15, Host.screenId());
        assertEquals("Level 1|Level 2|", items());
        Host.choose("Level 2");
        Host.waitFor(() -> GameApp.getScreen() == 1 && GameWorld.levelIndex == 1 && Host.field(GameApp.class, "loader") == null, 20000);
        assertTrue(GameWorld.getPlayer().capital != null);
        assertTrue(TaskQueue.hasPending());
        Host.dismissDialogs();

        Host.command(11, 0);
        assertTrue(TaskQueue.hasPending());
        Host.dismissDialogs();

        Host.press("0");
        type("946637");
        Host.waitFor(() -> GameWorld.levelIndex == 2 && Host.field(GameApp.class, "loader") == null, 20000);
        assertEquals(2, GameApp.getSetting(14));
        Host.dismissDialogs();

        Host.press("0");
        type("56737");
        Host.waitFor(() -> GameWorld.levelIndex == 2 && GameWorld.progress < 1000 && Host.field(GameApp.class, "loader") == null, 20000);
        assertEquals(2, GameApp.getSetting(14));
    }
}
