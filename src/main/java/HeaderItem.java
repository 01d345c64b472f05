import javax.microedition.lcdui.Graphics;

/**
 * Item that draws a single image aligned within the screen's view
 *
 */
public final class HeaderItem extends MenuItem {

    private int width = 115;
    private byte alignFlags = Graphics.HCENTER;

    public final void update() {
      // The item's height is the sprite cell height for the same sprite arguments that paint draws
      // with.
      state = SpriteRenderer.getCellHeight(width, 0);
    }
    
    /* Align the image to the right edge, the center or the left edge of
     * the view, depending on the alignment flags.
     */
    public final void paint(Graphics g) {
        // RIGHT takes precedence over HCENTER; the flags are also the anchor, so x is the anchor
        // point.
        int x;
        if ((alignFlags & Graphics.RIGHT) != 0) {
            x = owner.viewRight;
        } else if ((alignFlags & Graphics.HCENTER) != 0) {
            x = owner.viewLeft + owner.viewWidth / 2;
        } else {
            x = owner.viewLeft;
        }
        SpriteRenderer.drawSpriteAnchored(g, x, MenuPage.clipY, width, 0, alignFlags);
    }
}
