/*
 * Builds and connects a house and a woodcutter, then runs the island by hand-driven ticks. It
 * checks that the stock of resource 1 << 16 rises, that the resource total grows, and that 100
 * ticks change resource 0 by exactly expense minus income.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EconomyTest {
    @Test
    void producersFillTheStockHousesGrowAndEachDayPaysTaxLessUpkeep() throws Exception {
        Host.campaignLevel(0);
        Host.dismissDialogs();
        GameMap map = GameWorld.getPlayer();
        Building hq = map.capital;
        Building house = Host.build(1, Host.freePlace(1, 3));
        Host.connect(house);
        TaskQueue.clear();
        Building woodcutter = Host.build(5, Host.freePlace(5, 3));
        Host.connect(woodcutter);
        TaskQueue.clear();
        // A one-element array, so the lambda below can carry the last seen stock from frame to
        // frame.
        int[] wood = {ResourceManager.countOf(1 << 16)};
        int people = map.getResourceTotal();

        // a carrier's delivery raises the stock, whatever the houses use up on other frames
        assertTrue(Host.ticks(1000, () -> {
            TaskQueue.clear();
            int now = ResourceManager.countOf(1 << 16);
            boolean delivered = now > wood[0];
            wood[0] = now;
            return delivered;
        }));
        assertTrue(Host.ticks(500, () -> {
            TaskQueue.clear();
            return map.getResourceTotal() > people;
        }));

        // Totals are recomputed first, so expense and income match the state the next 100 ticks
        // start from.
        GameWorld.recalculateTotals();
        int gold = ResourceManager.countOf(0);
        int balance = GameWorld.expense - GameWorld.income;
        Host.ticks(100);
        assertEquals(gold + balance, ResourceManager.countOf(0));
    }
}
