import org.junit.jupiter.api.Test;
class ScratchTest {
    static String stock() { String s = ""; for (int i = 0; i < 9; i++) s += ResourceManager.countOf(i << 16) + " "; return s; }
    @Test
    void scratch() throws Exception {
        Host.campaignLevel(0);
        Host.dismissDialogs();
        GameMap map = GameWorld.getPlayer();
        Building hq = map.capital;
        Building house = Host.build(1, Host.freePlace(1, 3));
        Host.road(Host.besides(house), Host.besides(hq));
        Host.ticks(20);
        TaskQueue.clear();
        Building wc = Host.build(5, Host.freePlace(5, 3));
        System.out.println("WC " + wc + " stock " + stock() + " stats w/field " + wc.getStat(14) + " workers " + wc.getStat(6) + " cap " + wc.getStat(8));
        Host.road(Host.besides(wc), Host.besides(hq));
        TaskQueue.clear();
        for (int d = 0; d < 10; d++) {
            Host.ticks(100);
            TaskQueue.clear();
            String fig = "";
            for (int i = 0; i < map.scripts.size(); i++) { Attachment a = (Attachment) map.scripts.elementAt(i); fig += "[" + a.cellX + "," + a.cellY + " m" + a.mode + " a" + Integer.toHexString(a.action) + " b" + (a.building == null ? "-" : "" + a.building.kind) + "]"; }
            System.out.println("day " + d + " stock " + stock() + " wc active " + wc.active + " slots " + (wc.slots == null ? "-" : java.util.Arrays.toString(wc.slots)) + " tiles " + wc.tiles.length + " pop " + map.getResourceTotal() + " house " + house.variant + " figs " + fig + " level " + GameState.level);
        }
    }
}
