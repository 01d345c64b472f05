/*
 * Loads campaign level 5, where the last map belongs to team 2, and fills that map with units of
 * kind 2 through direct TaskManager calls. It then dispatches a walker and follows it: the walker
 * must face 2, carry four of kind 2, head for the first map, arrive there, and lose part of its
 * load once production jobs appear.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EnemyTest {
    @Test
    void theEnemyFillsItsBarracksSendsAWarshipAndAttacks() throws Exception {
        Host.campaignLevel(5);
        Host.dismissDialogs();
        GameMap home = GameWorld.getUnit(0);
        GameMap enemy = GameWorld.getUnit(GameWorld.getUnitCount() - 1);
        assertEquals(2, enemy.team);
        Host.ticks(1);
        assertEquals(0, enemy.countOwned(2));
        TaskManager.setLimits(2, 4);
        for (int i = 0; i < 6; i++) {
            TaskManager.supply(enemy);
        }
        assertTrue(enemy.countOwned(2) >= 8);

        TaskManager.dispatchWorker(enemy);
        Walker warship = (Walker) GameMap.getWalkers().lastElement();
        assertEquals(2, warship.facing);
        assertEquals(4, warship.amountOf(2));
        assertSame(home, warship.target);
        // Runs up to 30 rounds of 20 ticks, clearing queued tasks between rounds.
        for (int i = 0; i < 30 && warship.board != home; i++) {
            Host.ticks(20);
            TaskQueue.clear();
        }
        assertSame(home, warship.board);

        boolean battle = !ProductionJob.jobs.isEmpty();
        for (int i = 0; i < 75 && !battle; i++) {
            Host.ticks(20);
            TaskQueue.clear();
            battle = !ProductionJob.jobs.isEmpty();
        }
        assertTrue(battle);
        assertTrue(warship.amountOf(2) < 4);
    }
}
