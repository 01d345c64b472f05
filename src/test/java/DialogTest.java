/*
 * Reads the opening tutorial dialog line by line, taking speaker and text through the current
 * task's private menu field. It then enqueues a camera Cursor centred on the headquarters and
 * checks that the view glides there over several frames.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DialogTest {
    private static String said() throws Exception {
        MenuPage dialog = (MenuPage) Host.field2(TaskQueue.current(), "menu");
        return ((TextItem) dialog.getItem(0)).text + ": " + ((TextItem) dialog.getItem(1)).text;
    }

    @Test
    void theTutorialTalksTurnsOnSelectSkipsOnTheRightKeyAndMovesTheCamera() throws Exception {
        Host.campaignLevel(0);
        assertEquals("Captain: Land ahead! This island will be our new home.", said());
        Host.press("SELECT");
        assertEquals("First mate: The settlers are tired after the long voyage, governor.", said());
        Host.press("SOFT2");
        assertEquals("Advisor: I will tell you what to build, step by step.", said());
        Host.dismissDialogs();
        GameMap map = GameWorld.getPlayer();
        Host.pointAt(map.width - 1, 0);
        int from = map.offsetX;
        Cursor camera = new Cursor();
        camera.centerOn(map.capital);
        TaskQueue.enqueue(camera);
        Host.frames(5);
        // After five frames the view must lie between start and target, so an instant jump fails.
        // After 20 more frames it must be within 2 of the target.
        assertTrue(map.offsetX != from && map.offsetX != camera.targetX);
        Host.frames(20);
        assertEquals(camera.targetX, map.offsetX, 2);
        assertEquals(camera.targetY, map.offsetY, 2);
    }
}
