/*
 * Menu row holding a string that update wraps to the owner's view width, with the height set to
 * line count times font height. It is painted through the owner with the stored gap, font,
 * alignment, color and extra value. Constructors taking a text id look the string up in
 * TextBundle, and the defaults are gap 4 and font 1.
 */
import javax.microedition.lcdui.Graphics;

public class TextItem extends MenuItem {
    protected String text;
    protected String[] lines;
    protected byte gap;
    protected byte fontId;
    protected byte align = 0;
    protected int color = SpriteRenderer.getColor(21);
    protected int extra = 0;


    public TextItem() {
    }


    /**
     * The byte argument is not used.
     */
    public TextItem(int i, byte b) {
        this(i);
    }


    private TextItem(int textId) {
        this(textId, 4, 1);
    }


    public TextItem(int text_id, int gap, int font_id) {
        this(TextBundle.getString(text_id), gap, font_id);
    }


    public TextItem(String string) {
        this(string, 4);
    }


    public TextItem(String string, int gap) {
        this(string, gap, 1);
    }


    public TextItem(String string, int gap, int font_id) {
        text = string;
        this.gap = (byte) gap;
        fontId = (byte) font_id;
    }


    public final void setStyle(byte align, int color, int extra) {
        this.align = align;
        this.color = color;
        this.extra = extra;
    }


    public void update() {
        lines = TextBundle.wrapText(text, SpriteRenderer.getFont(fontId), owner.viewWidth);
        state = lines.length * SpriteRenderer.getFontHeight(fontId);
    }


    public void paint(Graphics graphics) {
        owner.paintTextLines(graphics, lines, fontId, gap, align, color, extra);
    }
}
