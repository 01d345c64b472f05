/*
 * Opens Help, joins the text of its TileSprite items and checks the key list's start and its pause
 * entry. It then goes back with SOFT2 and checks the About screen's first and fourth text items.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HelpAboutTest {
    @Test
    void helpListsTheKeysWithTheirNamesAndAboutShowsTheVersion() throws Exception {
        Host.mainMenu();
        Host.choose("Help");
        assertEquals(27, Host.screenId());
        String keys = "";
        // Only TileSprite items contribute key texts; other items are skipped.
        for (int i = 0; i < GameApp.topScreen().getItemCount(); i++) {
            if (GameApp.topScreen().getItem(i) instanceof TileSprite) {
                keys += ((TileSprite) GameApp.topScreen().getItem(i)).text;
            }
        }
        assertTrue(keys.startsWith("Up, Left, Right, Down, 2, 4, 6, 8:\nmove the cursor"), keys);
        assertTrue(keys.contains("0:\npause"), keys);
        Host.press("SOFT2");
        Host.choose("About");
        assertEquals(26, Host.screenId());
        assertEquals("(c) 2009", ((TextItem) GameApp.topScreen().getItem(0)).text);
        assertEquals("1.0.0", ((TextItem) GameApp.topScreen().getItem(3)).text);
    }
}
