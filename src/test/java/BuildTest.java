/*
 * Drives the first campaign level through building with keys and commands, checking the map and
 * the stock. A placed building costs 100 of resource 1 << 16 and stays inactive until a road links
 * it. Commands 8 and 7 clear and set a building's enabled flag, command 6 moves the headquarters'
 * variant to 1, and command 5 removes a building from the map.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BuildTest {
    @Test
    void buildingsAreMenuPlacedPaidConnectedUpgradedSwitchedAndTornDown() throws Exception {
        Host.campaignLevel(0);
        Host.dismissDialogs();
        GameMap map = GameWorld.getPlayer();
        Building hq = map.capital;

        int[] empty = Host.freePlace(1, 4);
        Host.pointAt(empty[0], empty[1]);
        // SELECT on open ground opens screen 3, and ASTERISK returns to the island view, screen 1.
        Host.press("SELECT");
        assertEquals(3, GameApp.getScreen());
        Host.press("ASTERISK");
        assertEquals(1, GameApp.getScreen());

        int grain = ResourceManager.countOf(1 << 16);
        int[] place = Host.freePlace(1, 3);
        Building house = Host.build(1, place);
        assertNotNull(house);
        assertEquals(place[0], house.x);
        assertEquals(grain - 100, ResourceManager.countOf(1 << 16));
        assertFalse(house.active);

        Host.connect(house);
        Host.ticks(20);
        assertTrue(house.active);

        Host.pointAt(hq.x + 1, hq.y - 1);
        Host.press("SELECT");
        assertEquals(3, GameApp.getScreen());
        Host.press("ASTERISK");

        LevelTable.setFlagBit(54, true);
        ResourceManager.add(10000);
        // The argument packs the tile as x << 16 | y, e.g. tile (5, 7) gives 327687.
        Host.command(6, hq.x << 16 | hq.y);
        assertEquals(1, hq.variant);

        Building woodcutter = Host.build(5, Host.freePlace(5, 3));
        assertTrue(woodcutter.enabled);
        Host.command(8, woodcutter.x << 16 | woodcutter.y);
        assertFalse(woodcutter.enabled);
        Host.command(7, woodcutter.x << 16 | woodcutter.y);
        assertTrue(woodcutter.enabled);

        Host.command(5, house.x << 16 | house.y);
        assertFalse(map.units.contains(house));
        assertNull(map.getSiteAt(house.x, house.y));
    }
}
