/*
 * Drives island commands through key presses in one level. It raises a tax threshold with a
 * slider, clears an area that removes a road so a house goes inactive, and presses the left soft
 * key to queue a task. It then types a digit code that adds 10000 gold. Each step reads state left
 * by the one before, so the order matters.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IslandCommandsTest {
    @Test
    void taxSlidersClearingAnAreaAlertsAndTheGoldCode() throws Exception {
        Host.campaignLevel(1);
        Host.dismissDialogs();
        GameMap map = GameWorld.getPlayer();

        int tax = GameWorld.thresholds[0];
        Host.command(12, 0);
        assertTrue(GameApp.topScreen().getItem(0) instanceof SliderOption);
        Host.press("RIGHT");
        Host.press("SOFT1");
        Host.dismissDialogs();
        // One RIGHT press on the slider raises the threshold by 10, and SOFT1 confirms it.
        assertEquals(tax + 10, GameWorld.thresholds[0]);

        Building house = Host.build(1, Host.freePlace(1, 3));
        int[] road = Host.connect(house)[0];
        Host.ticks(20);
        assertTrue(house.active);

        Host.command(12294, 0);
        assertEquals(6, GameApp.getScreen());
        // The two SELECT presses pick the corners of the area to clear, so the first road tile
        // laid by connect is removed and the house is cut off.
        Host.pointAt(house.x - 1, house.y + 1);
        Host.press("SELECT");
        Host.pointAt(house.x + house.getStat(10), house.y - house.getStat(11));
        Host.press("SELECT");
        assertNull(map.structures[road[0]][road[1]]);
        assertEquals(1, GameApp.getScreen());
        Host.ticks(20);
        assertFalse(house.active);

        // The queue is emptied first, so the assertion sees only the task the soft key adds.
        TaskQueue.clear();
        Host.press("SOFT1");
        assertNotNull(TaskQueue.current());
        Host.dismissDialogs();

        int gold = ResourceManager.countOf(0);
        // The code begins with 0 and is followed by five digits; the gold count must rise by
        // exactly 10000.
        Host.press("0");
        for (char key : "56886".toCharArray()) {
            Host.press(String.valueOf(key));
        }
        assertEquals(gold + 10000, ResourceManager.countOf(0));
    }
}
