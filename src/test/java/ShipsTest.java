/*
 * Follows ships on level 2. An enemy ship is refused an island with no place for it, and a harbour
 * becomes the home base. A ship is bought and sent through the world map to found a colony, and
 * the view switches to that island. Back home, a warship is unloaded and scrapped.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class ShipsTest {
    /**
     * Tries up to 16 presses in the cycle RIGHT, DOWN, LEFT, UP, sleeping 200 ms after each so the
     * world map can move its selection; fails if the island is never selected.
     */
    private static void select(GameMap island) throws Exception {
        String[] keys = {"RIGHT", "DOWN", "LEFT", "UP"};
        for (int i = 0; i < 16 && WorldMap.selected != island; i++) {
            Host.press(keys[i % 4]);
            Thread.sleep(200);
        }
        assertSame(island, WorldMap.selected);
    }

    @Test
    void shipsAreBuiltAtTheHarbourSentFromTheWorldMapFoundColoniesAndAreScrapped() throws Exception {
        Host.campaignLevel(2);
        Host.dismissDialogs();
        GameMap home = GameWorld.getPlayer();
        // an enemy ship sent to an island with no place for it does not sail there
        Host.serially(() -> {
            new Walker((byte) 1, (byte) 2).moveTo(GameWorld.getUnit(1));
            return null;
        });
        assertEquals(0, GameMap.getWalkers().size());
        Host.press("0");
        for (char key : "8439255".toCharArray()) {
            Host.press(String.valueOf(key));
        }
        ResourceManager.fillDefaults();
        Building harbour = Host.build(3, Host.freePlace(3, 2));
        assertSame(harbour, home.homeBase);

        ResourceManager.fillDefaults();
        int gold = ResourceManager.countOf(0);
        Host.command(9, 0);
        assertEquals(1, GameMap.getWalkers().size());
        // Buying the ship costs exactly the first entry of the first bonus table row.
        assertEquals(gold - LevelTable.bonusTable[0][0], ResourceManager.countOf(0));
        Walker ship = (Walker) GameMap.getWalkers().elementAt(0);

        GameMap island = GameWorld.getUnit(1);
        Host.command(12295, 0);
        assertEquals(7, GameApp.getScreen());
        select(island);
        Host.press("SOFT1");
        assertSame(island, ship.target);
        // Waits up to 800 ticks for the island to join team 0, clearing queued tasks between
        // rounds.
        for (int i = 0; i < 40 && island.team != 0; i++) {
            Host.ticks(20);
            TaskQueue.clear();
        }
        assertEquals(0, island.team);
        assertNotNull(island.capital);
        Host.ticks(30);
        // Once the colony stands, the ship is gone from the walkers.
        assertFalse(GameMap.getWalkers().contains(ship));

        Host.command(12295, 0);
        select(island);
        Host.press("SELECT");
        assertEquals(1, GameApp.getScreen());
        assertSame(island, GameWorld.getPlayer());

        // The last SELECT made the colony the player, so home is set back before buying the
        // warship.
        GameWorld.setPlayer(home);
        ResourceManager.fillDefaults();
        ResourceManager.add(10000);
        // Command 9 with 1 buys a kind 1 ship, which is the last walker.
        Host.command(9, 1);
        Walker warship = (Walker) GameMap.getWalkers().lastElement();
        assertEquals(1, warship.kind);
        warship.addAmount(2, 0);
        // moving is countMovesFor(0) less countOwned(0). Command 15 at the warship's position,
        // packed as x << 16 | y, must empty its amount 0 and raise that difference by exactly 2.
        int moving = home.countMovesFor((byte) 0) - home.countOwned(0);
        Host.command(15, warship.x << 16 | warship.y);
        assertEquals(0, warship.amountOf(0));
        assertEquals(moving + 2, home.countMovesFor((byte) 0) - home.countOwned(0));
        // Command 10 at the same position removes the warship within 30 ticks.
        Host.command(10, warship.x << 16 | warship.y);
        Host.ticks(30);
        assertFalse(GameMap.getWalkers().contains(warship));
    }
}
