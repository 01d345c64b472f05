/*
 * Starts the game from a test descriptor and checks that choosing More games records that
 * descriptor's catalogue address.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CatalogueLinkTest {
    @Test
    void aCatalogueAddressInTheDescriptorMakesMoreGamesOpenIt() throws Exception {
        Host.start("src/test/resources/CatalogueLink.jad");
        Host.mainMenu();
        Host.choose("More games");
        assertEquals("http://localhost/games/", ErrorAlert.url);
    }
}
