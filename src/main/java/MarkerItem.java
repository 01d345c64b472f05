/*
 * Non-selectable spacer item of a menu screen (/mt item type 110): its value is its height in pixels.
 */

public final class MarkerItem extends MenuItem {
    private final byte size;

    public MarkerItem(byte size) {
        this.size = size;
    }

    /**
     * MenuPage reads state as the item's height when it lays out and scrolls, so every update
     * resets it to the fixed size.
     */
    public final void update() {
        state = size;
    }
}
