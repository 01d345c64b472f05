import javax.microedition.lcdui.Graphics;

/**
 * Flag bits used here: 0x100 disabled, 0x200 hidden, 0x400 frozen, 0x4000 pressed.
 */
public final class PositionedItem {
    /**
     * The position at which this item is drawn
	 */
	public int posX, posY;

	/**
	 * The state flags of this item
	 */
	public int flags;

	/**
     * Creates an item at the given position
     * @param x The x offset at which to place this sprite on the screen
     * @param y The y offset at which to place this sprite on the screen
     */
    public PositionedItem(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Leaves position and flags at 0, so the item starts visible, enabled and idle.
     */
    public PositionedItem() {
    
    }

    /**
     * Draw this sprite to the specified graphics object
     * @param g The target to render to
     */
    public final void draw(Graphics g, int viewLeft, int viewTop) {
        // Hidden items draw nothing; the other flag bits do not affect drawing.
        if (isHidden()) {
            return;
        }
        SpriteRenderer.drawSprite(g, viewLeft, viewTop, posX, posY);
    }

    /**
     * Checks whether this item is hidden
     * @return <code>True</code> if hidden, otherwise <code>false</code>
     */
    public final boolean isHidden() {
        if ((flags & 0x200) != 0) {
            return true;
	} else {
	    return false;
	}
    }

    /**
     * Checks if this is shown as pressed
     * @return <code>True</code> if this is pressed
     */
    public final boolean isPressed() {
        if ((flags & 0x4000) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks whether this item is frozen
     * @return <code>True</code> if frozen; otherwise <code>false</code>
     */
    public final boolean isFrozen() {
        if ((flags & 0x400) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isIdle() {
        // 0x4600 is 0x4000 | 0x400 | 0x200; keep it in step with isPressed, isFrozen and isHidden.
        if ((flags & 0x4600)
            == 0) { // None of the pressed, frozen or hidden bits may be set
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks if this item is enabled, that is, its disabled bit (0x100) is
     * cleared
     * @return <code>True</code> if this is enabled
     */
    public final boolean isEnabled() {
        // The disabled bit is not in the isIdle mask, so a disabled item can still be idle.
        if ((flags & 0x100) == 0) {
            return true;
        } else {
            return false;
        }
    }
}
