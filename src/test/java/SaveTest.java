/*
 * Saves a campaign with a ship in state 3 and troops placed at the capital, then loads it twice
 * and compares a text snapshot taken before and after. seen builds that snapshot from the level,
 * the clock, every island's buildings and troops, nine stock counts and every walker. The second
 * load follows a quit without saving, so it must still find the same record. The hint mask kept in
 * record 1 must also come back.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SaveTest {
    /** What the player sees of the game: islands, buildings, troops, stock, ships, battles, goals and the clock. */
    static String seen() {
        String s = "level " + GameWorld.levelIndex + " day " + GameWorld.progress + " stage " + GameState.level
                + " goals " + GameState.gameListeners.size() + " battles " + ProductionJob.jobs.size();
        for (int i = 0; i < GameWorld.getUnitCount(); i++) {
            GameMap m = GameWorld.getUnit(i);
            s += "\n" + m.name + " team " + m.team + " people " + m.getResourceTotal();
            for (int j = 0; j < m.units.size(); j++) {
                Building b = (Building) m.units.elementAt(j);
                s += " [" + b.kind + "/" + b.variant + " at " + b.x + "," + b.y + " facing " + b.facing
                        + " troops " + b.amountOf(0) + "/" + b.amountOf(2) + " tiles " + b.tiles.length + "]";
            }
        }
        s += "\nstock";
        // Stock is read for resources 0 to 8, each id shifted into the upper 16 bits.
        for (int i = 0; i < 9; i++) {
            s += " " + ResourceManager.countOf(i << 16);
        }
        for (int i = 0; i < GameMap.getWalkers().size(); i++) {
            Walker w = (Walker) GameMap.getWalkers().elementAt(i);
            // A walker with no target prints a dash, so a null target still compares equal after
            // loading.
            s += "\nship " + w.kind + " state " + w.state + " at " + w.x + "," + w.y + " " + w.offsetX + "," + w.offsetY
                    + " to " + (w.target == null ? "-" : w.target.name) + " troops " + w.amountOf(w.facing);
        }
        return s;
    }

    @Test
    void theInGameMenuSavesACampaignThatContinuesExactlyAsSaved() throws Exception {
        Host.campaignLevel(2);
        Host.dismissDialogs();
        GameMap home = GameWorld.getPlayer();
        ResourceManager.fillDefaults();
        ResourceManager.add(10000);
        Host.build(3, Host.freePlace(3, 2));
        Building woodcutter = Host.build(5, Host.freePlace(5, 3));
        Host.connect(woodcutter);
        ResourceManager.fillDefaults();
        Host.command(9, 0);
        Walker ship = (Walker) GameMap.getWalkers().elementAt(0);
        MapView.setCursorTarget(ship);
        Host.command(31, 1);
        // Gives the ship up to 200 ticks to reach state 3.
        for (int i = 0; i < 20 && ship.state != 3; i++) {
            Host.ticks(10);
        }
        // Puts both amount 0 and amount 2 into the capital, and three ticks let the game react
        // before the queue is cleared.
        home.capital.addAmount(3, 0);
        home.capital.addAmount(1, 2);
        Host.ticks(3);
        TaskQueue.clear();
        assertEquals(3, ship.state);

        // SOFT2 opens the in-game menu, screen 23, and Resume must close it, leaving no screen.
        Host.press("SOFT2");
        assertEquals(23, Host.screenId());
        Host.choose("Resume");
        assertFalse(GameApp.hasScreen());
        Host.press("SOFT2");
        // The snapshot is taken just before saving, with the menu open again.
        String before = seen();
        Host.choose("Save and quit");
        Host.waitFor(() -> Host.screenId() == 13, 10000);
        // Record 2 holds the game, and record 1 starts with the hint mask as an int.
        assertTrue(BitUtil.hasRecord(2));
        assertEquals(Prompt.shownMask, BitUtil.openInput(1).readInt());

        // Zeroing the mask shows that the load restores it from record 1.
        Prompt.shownMask = 0;
        Host.choose("Play");
        Host.choose("Campaign");
        Host.choose("Continue");
        Host.waitFor(() -> GameApp.getScreen() == 1 && Host.field(GameApp.class, "loader") == null, 20000);
        assertEquals(before, seen());
        assertEquals(BitUtil.openInput(1).readInt(), Prompt.shownMask);

        Host.press("SOFT2");
        // Quitting without saving must leave the earlier record, so the next Continue gives the
        // same snapshot.
        Host.choose("Quit without saving");
        Host.waitFor(() -> Host.screenId() == 13, 10000);
        Host.choose("Play");
        Host.choose("Campaign");
        Host.choose("Continue");
        Host.waitFor(() -> GameApp.getScreen() == 1 && Host.field(GameApp.class, "loader") == null, 20000);
        assertEquals(before, seen());
    }
}
