/*
 * Shows a text item with an optional sprite cell: update measures the cell, wraps the text and
 * stores the block height in state, and paint then draws the cell and lines at the menu's clip
 * position, advancing clipY as it goes. When more than 40 pixels remain beside the cell, the first
 * lines flow next to it; otherwise the cell sits centred above the text.
 */
import javax.microedition.lcdui.Graphics;

public final class TextBlock extends TextItem {

   private int frameId;
   private int cell;
   private int padding;
   private int lineCount;


   public TextBlock(int stringId, short frameId, short cell) {
      super(stringId, (byte)0);
      this.frameId = frameId;
      this.cell = cell;
   }


   public final void update() {
      int fontHeight = SpriteRenderer.getFontHeight(this.fontId);
      byte vOffset = 0;
      int vGap = 0;
      if(SpriteRenderer.hasFrame(this.frameId)) {
         int width = SpriteRenderer.getCellWidth(this.frameId, this.cell);
         vGap = SpriteRenderer.getCellHeight(this.frameId, this.cell);
         this.padding = width + 5;
         // Enough lines are placed beside the cell to cover its height: cell height 30 with font
         // height 12 gives 30 / 12 + 1 = 3 lines; 0 means none.
         this.lineCount = owner.viewWidth - width - 5 > 40?vGap / fontHeight + 1:0;
      } else {
         this.padding = 0;
         this.lineCount = 0;
      }

      this.lines = TextBundle.wrapText(this.text, SpriteRenderer.getFont(this.fontId), owner.viewWidth, this.lineCount, this.padding);
      if(this.lineCount == 0) {
         // With no side-by-side lines, the height is the cell height plus every line, plus a
         // 5-pixel gap when a cell is shown.
         this.state = vGap + this.lines.length * fontHeight;
         if(SpriteRenderer.hasFrame(this.frameId)) {
            this.state += 5;
         }
      } else {
         this.state = Math.max(this.lines.length * fontHeight, vGap);
      }

   }


   public final void paint(Graphics g) {
      int fontHeight = SpriteRenderer.getFontHeight(this.fontId);
      int width = 0;
      int vGap = 0;
      if(SpriteRenderer.hasFrame(this.frameId)) {
         width = SpriteRenderer.getCellWidth(this.frameId, this.cell);
         vGap = SpriteRenderer.getCellHeight(this.frameId, this.cell);
      }

      // The cell is drawn at the left with the first lineCount lines shifted right beside it, and
      // clipX is restored before the remaining lines are drawn full width below.
      if(this.lineCount != 0) {
         SpriteRenderer.drawSpriteAnchored(g, MenuPage.clipX, MenuPage.clipY, this.frameId, this.cell, 20);
         MenuPage.clipX += width + 5;
         owner.paintLines(g, this.lines, 0, this.lineCount, 1, 4, this.align, this.color, this.extra);
         MenuPage.clipX -= width + 5;
         MenuPage.clipY += this.lineCount * fontHeight;
      } else if(SpriteRenderer.hasFrame(this.frameId)) {
         SpriteRenderer.drawSpriteAnchored(g, MenuPage.clipX + MenuPage.clipWidth / 2, MenuPage.clipY, this.frameId, this.cell, 17);
         MenuPage.clipY += vGap + 5;
      }

      owner.paintLines(g, this.lines, this.lineCount, this.lines.length, 1, 4, this.align, this.color, this.extra);
   }
}
