/*
 * Menu row showing a requirement's title beside a frame of sprite 118 chosen by its slots. When
 * the requirement has a description, the row reports kind 5, and key 7 opens that text on a screen
 * of its own. update wraps the title into the width left beside the icon and sets the row height.
 * paint draws a highlight frame when the row is current, then narrows the shared MenuPage clip
 * before drawing the icon and the text.
 */
import javax.microedition.lcdui.Graphics;

public final class RequirementItem extends TextItem {
    private Requirement requirement;


    public RequirementItem(Requirement requirement) {
        super(requirement.title);
        this.requirement = requirement;
        finished = true;
    }


    /**
     * Text width is the view width minus the icon width and margins of 5 and 6; height is the
     * taller of text and icon, plus 6.
     */
    public final void update() {
        lines = TextBundle.wrapText(text, SpriteRenderer.getFont(fontId),
                owner.viewWidth - 5 - SpriteRenderer.getFrameWidth(118) - 6);
        state = Math.max(lines.length * SpriteRenderer.getFontHeight(fontId), SpriteRenderer.getFrameHeight(118)) + 6;
    }


    public final int getKind() {
        if (requirement.description == null)
            return -1;

        return 5;
    }


    public final boolean handleKey(int key, boolean isLongPress) {
        switch (key) {
        case 7:
            if (requirement.description != null) {
                MenuPage.createScreen(requirement.description).softkeyType = 2;
                return true;
            }
            break;

        default:
            break;
        }

        return false;
    }


    /**
     * Triggers the requirement on every call and always reports true.
     */
    public final boolean isModal() {
        requirement.trigger();

        return true;
    }


    public final void paint(Graphics graphics) {
        int i = SpriteRenderer.getFrameWidth(118) + 5;
        int h_spacing = SpriteRenderer.getFrameWidth(7);
        int v_spacing = SpriteRenderer.getFrameHeight(7);

        if (isCurrent())
            SpriteRenderer.drawTiledFrame(graphics, MenuPage.clipX + h_spacing, MenuPage.clipY + v_spacing,
                    MenuPage.clipWidth - (h_spacing << 1), MenuPage.clipHeight - (v_spacing << 1), 7, 60,
                    SpriteRenderer.getColor(12));

        // Shrinks MenuPage's shared clip by 3 on each side, then moves its left edge past the icon
        // by the icon width plus 5 so the text lines start after it.
        MenuPage.clipWidth = MenuPage.clipWidth - 6;
        MenuPage.clipHeight = MenuPage.clipHeight - 6;
        MenuPage.clipX = MenuPage.clipX + 3;
        MenuPage.clipY = MenuPage.clipY + 3;
        SpriteRenderer.drawSpriteAnchored(graphics, MenuPage.clipX, MenuPage.clipY, 118, requirement.slots, 20);
        MenuPage.clipWidth = MenuPage.clipWidth - i;
        MenuPage.clipX = MenuPage.clipX + i;
        owner.paintTextLines(graphics, lines, fontId, gap, align, color, extra);
    }
}
