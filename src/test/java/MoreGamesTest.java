/*
 * Opens the More games catalogue and pages right and left between games. The left soft key must
 * pass the game's address to the platform, which is recorded in ErrorAlert.url. SOFT2 then closes
 * the catalogue and the main menu returns.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

class MoreGamesTest {
    @Test
    void theCataloguePagesTurnVisitAGameThroughThePlatformAndGoBack() throws Exception {
        Host.mainMenu();
        Host.choose("More games");
        assertTrue(MoreGamesPage.isPending());
        MoreGames catalogue = (MoreGames) Host.field(MoreGamesPage.class, "state");
        assertEquals(1, catalogue.gameIndex);
        // Painting once on an offscreen 320 by 240 image runs the page's drawing code with no
        // visible display.
        MoreGamesPage.paint(Image.createImage(320, 240).getGraphics());
        Host.press("RIGHT");
        assertEquals(2, catalogue.gameIndex);
        Host.press("SOFT1");
        assertEquals("http://localhost/games/traders.jad", ErrorAlert.url);
        Host.press("0");
        Host.press("LEFT");
        assertEquals(1, catalogue.gameIndex);
        Host.press("SOFT2");
        assertFalse(MoreGamesPage.isPending());
        Host.waitFor(() -> Host.screenId() == 13, 5000);
    }
}
