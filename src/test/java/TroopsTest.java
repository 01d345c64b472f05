/*
 * Trains soldiers in a barracks on level 5 and moves them with the building menu. One goes to the
 * capital, then one is sent to a second barracks holding amount 2, which takes priority over the
 * capital. Adding amount 2 starts fights: the capital keeps its soldier, the barracks falls to
 * facing 2, and winning it back raises the player's barracks counter by one.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TroopsTest {
    @Test
    void theBarracksTrainsSoldiersWhoMoveBetweenBuildingsAndWinOrLoseBattles() throws Exception {
        Host.campaignLevel(5);
        Host.dismissDialogs();
        GameMap home = GameWorld.getPlayer();
        Building hq = home.capital;
        ResourceManager.fillDefaults();
        ResourceManager.add(10000);
        Building barracks = Host.build(4, Host.freePlace(4, 3));
        Host.connect(barracks);
        // Runs up to 800 ticks, stopping early once the barracks is full; more than one soldier is
        // needed because one is sent out.
        for (int day = 0; day < 8 && barracks.amountOf(0) < barracks.getCapacity(); day++) {
            Host.ticks(100);
            TaskQueue.clear();
        }
        int trained = barracks.amountOf(0);
        assertTrue(trained > 1);

        // Command 12299 at the barracks' packed position (x << 16 | y) opens screen 11 focused on
        // it, and LEFT then SELECT sends one soldier out.
        Host.pointAt(barracks.x + 1, barracks.y - 1);
        Host.command(12299, barracks.x << 16 | barracks.y);
        assertEquals(11, GameApp.getScreen());
        assertSame(barracks, MenuScreen.focused());
        Host.press("LEFT");
        Host.press("SELECT");
        assertEquals(trained - 1, barracks.amountOf(0));
        // The soldier counts as a move toward hq until it arrives within 60 ticks, and then counts
        // as held by hq.
        assertEquals(1, home.countMoves(hq, 0));
        Host.ticks(60);
        assertEquals(1, hq.amountOf(0));
        assertEquals(0, home.countMoves(hq, 0));

        // soldiers sent out of the barracks go to a battle before a quiet building
        Building second = Host.build(4, Host.freePlace(4, 3));
        // Three of amount 0 and one of amount 2 make the second barracks the place the next
        // soldier is sent.
        second.addAmount(3, 0);
        second.addAmount(1, 2);
        TaskQueue.clear();
        Host.pointAt(barracks.x + 1, barracks.y - 1);
        Host.command(12299, barracks.x << 16 | barracks.y);
        Host.press("LEFT");
        Host.press("SELECT");
        assertEquals(1, home.countMoves(second, 0));
        assertEquals(0, home.countMoves(hq, 0));

        // One amount 2 at hq gives it a mover; the loop waits up to 400 ticks for that to clear,
        // after which hq keeps facing 0 and its one soldier.
        hq.addAmount(1, 2);
        assertNotNull(hq.mover);
        for (int i = 0; i < 20 && hq.mover != null; i++) {
            Host.ticks(20);
            TaskQueue.clear();
        }
        assertNull(hq.mover);
        assertEquals(0, hq.facing);
        assertEquals(1, hq.amountOf(0));

        // More of amount 2 than the barracks' capacity makes it fall, which shows as facing 2.
        barracks.addAmount(barracks.getCapacity() + 3, 2);
        for (int i = 0; i < 40 && barracks.mover != null; i++) {
            Host.ticks(20);
            TaskQueue.clear();
        }
        assertEquals(2, barracks.facing);
        assertTrue(barracks.amountOf(2) > 0);

        // taken back, it counts again among the player's barracks
        int built = home.counters[4][barracks.variant];
        // Adding ten more of amount 0 than the barracks holds of amount 2 wins it back, and the
        // counter for its variant, read beforehand, rises by one.
        barracks.addAmount(barracks.amountOf(2) + 10, 0);
        for (int i = 0; i < 60 && barracks.mover != null; i++) {
            Host.ticks(20);
            TaskQueue.clear();
        }
        assertEquals(0, barracks.facing);
        assertEquals(built + 1, home.counters[4][barracks.variant]);
    }
}
