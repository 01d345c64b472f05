/*
 * Checks that a road-connected house stays at variant 0 through twelve supplied days, then reaches
 * variant 1 within four days once a well is built beside it and connected.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HouseTest {
    @Test
    void aSuppliedHouseGrowsOnlyOnceAWellCoversIt() throws Exception {
        Host.campaignLevel(1);
        Host.dismissDialogs();
        GameMap map = GameWorld.getPlayer();
        ResourceManager.fillDefaults();
        Building house = Host.build(1, Host.freePlace(1, 3));
        Host.connect(house);
        for (int day = 0; day < 12; day++) {
            ResourceManager.fillDefaults();
            Host.ticks(100);
            TaskQueue.clear();
        }
        // After twelve refilled days, the first row of resource counts must have its second entry
        // equal to its first.
        assertEquals(map.resourceCounts[0][1], map.resourceCounts[0][0]);
        assertEquals(0, house.variant);

        ResourceManager.add(10000);
        Building well = Host.build(13, Host.freePlace(13, 2, house));
        Host.connect(well);
        // The loop stops as soon as the house changes variant, so at most four rounds of 100 ticks
        // run.
        for (int day = 0; day < 4 && house.variant == 0; day++) {
            ResourceManager.fillDefaults();
            Host.ticks(100);
            TaskQueue.clear();
        }
        assertEquals(1, house.variant);
    }
}
