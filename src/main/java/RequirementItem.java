import javax.microedition.lcdui.Graphics;

public final class RequirementItem extends TextItem {
    private Requirement requirement;


    public RequirementItem(Requirement requirement) {
        super(requirement.title);
        this.requirement = requirement;
        finished = true;
    }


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
                MenuScreen2.createScreen(requirement.description).softkeyType = 2;
                return true;
            }
            break;

        default:
            break;
        }

        return false;
    }


    public final boolean isModal() {
        requirement.trigger();

        return true;
    }


    public final void paint(Graphics graphics) {
        int i = SpriteRenderer.getFrameWidth(118) + 5;
        int h_spacing = SpriteRenderer.getFrameWidth(7);
        int v_spacing = SpriteRenderer.getFrameHeight(7);

        if (isCurrent())
            SpriteRenderer.drawTiledFrame(graphics, MenuScreen2.clipX + h_spacing, MenuScreen2.clipY + v_spacing,
                    MenuScreen2.clipWidth - (h_spacing << 1), MenuScreen2.clipHeight - (v_spacing << 1), 7, 60,
                    SpriteRenderer.getColor(12));

        MenuScreen2.clipWidth = MenuScreen2.clipWidth - 6;
        MenuScreen2.clipHeight = MenuScreen2.clipHeight - 6;
        MenuScreen2.clipX = MenuScreen2.clipX + 3;
        MenuScreen2.clipY = MenuScreen2.clipY + 3;
        SpriteRenderer.drawSpriteAnchored(graphics, MenuScreen2.clipX, MenuScreen2.clipY, 118, requirement.slots, 20);
        MenuScreen2.clipWidth = MenuScreen2.clipWidth - i;
        MenuScreen2.clipX = MenuScreen2.clipX + i;
        owner.paintTextLines(graphics, lines, fontId, gap, align, color, extra);
    }
}
