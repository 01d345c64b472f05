import javax.microedition.lcdui.Graphics;

public final class RadioItem extends MenuButton {

    /**
     * The identifier for the setting stored by this item
     */
    private byte settingId;

    private byte group;

    private byte value;

    /**
     * Constructs a radio item
     * @param flags Layout flags for this item
     * @param settingId Which setting to store in (from <code>HG</code>)
     * @param group The group number of this item; items in the same group cannot be selected together
     * @param value The numerical value for this item
     */
    public RadioItem(int flags, byte settingId, byte group, byte value) {
    	super(flags);
        this.settingId = settingId;
        this.group = group;
        this.value = value;
    }

    /**
     * Checks if this item is selected
     * @return <code>True</code> if the specified setting matches this button
     */
    private boolean isSelected() {
        // An item is selected only when the stored setting equals its value exactly.
        if (GameApp.getSetting(settingId) == value) {
            return true;
	}
        return false;
    }

    /**
     * Group 0 toggles the setting between 0 and this item's value; in other
     * groups the value is selected and the other items of the group are cleared.
     * @return Always <code>true</code>
     */
    public final boolean isModal() {
        if (group == 0) {
            // With value 3, a setting of 3 becomes 0 and anything else becomes 3. With value 0 the
            // setting always ends at 0.
            int toggle = (isSelected()) ? 0 : (int)value;
            GameApp.setSetting(settingId, toggle);
        } else {
            if (!isSelected()) {
                RadioItem w;
                // Written before the loop, which skips items sharing this settingId, so the new
                // value is not cleared again.
                GameApp.setSetting(settingId, value);
                // Unselect other items in the same group
                for (int i = owner.getItemCount(); --i >= 0;) {
		    if (owner.getItem(i) instanceof RadioItem) {
                        w = (RadioItem)owner.getItem(i);
                        // Only other settings of the same group are reset to 0; items storing into
                        // this item's setting are left alone.
                        if (w.group == group && w.settingId != settingId) {
                            GameApp.setSetting(w.settingId, 0);
                        }
                    }
                }
            }
        }
        return true;
    }
	
    /**
     * Lays out the text area and draws the highlight and the radio graphic
     * @param g The drawing canvas object
     */
    protected final void paintText(Graphics g) {
	int radioSize = SpriteRenderer.getFrameWidth(14);
	// The radio column is 1.5 frame widths wide: a frame width of 10 gives 15.
	int totalSpacing = 3 * radioSize / 2;
        int baseOffset = SpriteRenderer.getFrameWidth(13);
        int textWidth = SpriteRenderer.measureText(text, SpriteRenderer.getFont(2));
	// Text width plus 2 pixels plus the radio column, capped to the view width.
	int boxWidth = Math.min(textWidth + 2 + totalSpacing, owner.viewWidth);
	MenuPage.clipWidth = boxWidth - totalSpacing;
        // The box is centred in the view, and the text area starts after the radio column.
        MenuPage.clipX = owner.viewLeft + totalSpacing + (owner.viewWidth - boxWidth) / 2;
	if (isCurrent()) {
	    // The highlight extends half of frame 13's width beyond each side of the box.
	    SpriteRenderer.drawStretchedH(g, owner.viewLeft + (owner.viewWidth - boxWidth) / 2 - baseOffset/2, MenuPage.clipY, boxWidth + baseOffset, 13);
	}
	// The radio is centred in its column; frame 1 shows selected, frame 0 unselected.
	SpriteRenderer.drawSpriteAnchored(g, MenuPage.clipX - totalSpacing / 2, MenuPage.clipCenterY, 14, isSelected() ? 1 : 0, Graphics.VCENTER | Graphics.HCENTER);
    }
}
