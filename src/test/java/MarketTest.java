/*
 * Sells one step of wood and buys two through the market screens, checking stock and gold against
 * the item's listed prices. Wood is resource 1 << 16, and each sale or purchase moves one display
 * step of it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MarketTest {
    @Test
    void goodsAreSoldAndBoughtForGoldAtTheListedPrices() throws Exception {
        Host.campaignLevel(1);
        Host.dismissDialogs();
        int wood = 1 << 16;
        int step = ResourceManager.displayScale(wood);
        int sellPrice = ResourceManager.itemField(wood, 4);
        int buyPrice = ResourceManager.itemField(wood, 3);

        Host.command(12297, 0);
        assertEquals(9, GameApp.getScreen());
        int gold = ResourceManager.countOf(0);
        int stock = ResourceManager.countOf(wood);
        Host.press("SELECT");
        assertEquals(10, GameApp.getScreen());
        // LEFT on screen 10 sells: stock falls by one step and gold rises by the sell price.
        Host.press("LEFT");
        Host.press("SELECT");
        assertEquals(9, GameApp.getScreen());
        assertEquals(stock - step, ResourceManager.countOf(wood));
        assertEquals(gold + sellPrice, ResourceManager.countOf(0));

        Host.press("SELECT");
        // Two RIGHT presses buy twice, so stock ends one step above where it began and gold drops
        // by twice the buy price.
        Host.press("RIGHT");
        Host.press("RIGHT");
        Host.press("SELECT");
        assertEquals(stock + step, ResourceManager.countOf(wood));
        assertEquals(gold + sellPrice - 2 * buyPrice, ResourceManager.countOf(0));
    }
}
