/*
 * Checks island rules on campaign level 0, which is reloaded before each test. It covers where a
 * house footprint may be placed and how road-only and free paths differ. It also covers the gold
 * loans given when gold runs out, and that a hint is queued only on its first trigger.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IslandRulesTest {
    private GameMap map;

    /**
     * Reloads level 0 and clears dialogs and tasks, so map is the player's freshly loaded island
     * in every test.
     */
    @BeforeEach
    void level() throws Exception {
        Host.campaignLevel(0);
        Host.dismissDialogs();
        TaskQueue.clear();
        map = GameWorld.getPlayer();
    }

    @Test
    void aFootprintNeedsFreeGroundOnItsOwnIsland() throws Exception {
        Building house = Building.create(map, 1, 0, (byte) 0);
        int[] free = Host.freePlace(1, 3);
        assertTrue(house.positionAt(map, free[0], free[1]));
        // Placement fails on the capital's own tile, at the map corner and past the map's width.
        assertFalse(house.positionAt(map, map.capital.x, map.capital.y));
        assertFalse(house.positionAt(map, 0, 0));
        assertFalse(house.positionAt(map, map.width + 3, 2));
    }

    @Test
    void roadPathsFollowRoadsAndFreePathsDoNotNeedThem() throws Exception {
        Building hq = map.capital;
        Building house = Host.build(1, Host.freePlace(1, 4));
        int[] beside = (int[]) Host.besides(house).firstElement();
        // Mode 0 reaches the tile beside the house without any road, while mode 1 needs one, so it
        // fails until connect lays a road.
        assertTrue(Host.reachable(hq.x, hq.y, beside[0], beside[1], 0));
        assertFalse(Host.reachable(hq.x, hq.y, beside[0], beside[1], 1));
        assertFalse(Host.reachable(hq.x, hq.y, house.x, house.y, 1));
        Host.connect(house);
        assertTrue(Host.reachable(hq.x, hq.y, house.x, house.y, 1));
    }

    @Test
    void runningOutOfGoldLendsGoldThreeTimesAndTheFourthTimeRestartsTheLevel() throws Exception {
        // Each emptying of gold raises status by one and lends 1000 gold. The fourth time sets
        // status 4 and the level restarts, which the wait detects by level 0, status 0 and no
        // loader.
        GameWorld.status = 0;
        for (int time = 1; time <= 3; time++) {
            ResourceManager.subtract(ResourceManager.countOf(0));
            assertEquals(time, GameWorld.status);
            assertEquals(1000, ResourceManager.countOf(0));
            Host.dismissDialogs();
        }
        ResourceManager.subtract(ResourceManager.countOf(0));
        assertEquals(4, GameWorld.status);
        Host.dismissDialogs();
        Host.waitFor(() -> GameWorld.levelIndex == 0 && GameWorld.status == 0 && Host.field(GameApp.class, "loader") == null, 20000);
    }

    @Test
    void aHintIsShownOnlyOnce() {
        // Clearing the mask lets hint 2 show. Its first trigger queues a task and sets bit 2
        // (value 4), so the second trigger queues nothing.
        Prompt.shownMask = 0;
        QuestScript.triggerHint(2);
        assertTrue(TaskQueue.hasPending());
        TaskQueue.clear();
        QuestScript.triggerHint(2);
        assertFalse(TaskQueue.hasPending());
        assertEquals(1 << 2, Prompt.shownMask);
    }
}
