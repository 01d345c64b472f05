/*
 * Models a selectable menu button that keeps text with escapes stripped by TextBundle, an x/y
 * pair, an optional sprite size, and normal and active colour sets. The owning MenuPage sets the
 * owner and calls update, which takes the height of sprite frame 13 as the state. paint draws a
 * highlight bar through paintText, then hands the text and the colours chosen by visibility and
 * focus to the owner's paintItem. When visible, isModal sends posX and posY to
 * GameApp.handleCommand.
 */
import javax.microedition.lcdui.Graphics;

public class MenuButton extends MenuItem {
  public String text;
  public int posX;
  public int posY;
  private short width;
  private short height;
  protected int normalColor = 1;
  protected int normalTextColor = SpriteRenderer.getColor(18);
  protected int normalBorderColor = SpriteRenderer.getColor(19);
  private int activeColor = 1;
  private int activeTextColor = SpriteRenderer.getColor(22);
  private int activeBorderColor = SpriteRenderer.getColor(23);

  public MenuButton(byte b) {
    // Every other constructor chains here, so every button has finished set.
    this.finished = true;
  }

  public MenuButton(int textId) {
    this(textId, -1);
  }

  public MenuButton(int textId, int y) {
    this(textId, y, 0);
  }

  public MenuButton(int textId, int x, int y) {
    this(TextBundle.getString(textId), x, y);
  }

  public MenuButton(String text, int x, int y) {
    this((byte) 0);
    this.setText(text);
    this.setPosition(x, y);
  }

  private MenuButton(String text, int x, int y, int pX, int pY) {
    this((byte) 0);
    this.width = (short) x;
    this.height = (short) y;
    this.setText(text);
    this.setPosition(pX, pY);
  }

  public MenuButton() {
    this(TextBundle.getString(200), 117, 16, 2, 0);
  }

  public MenuButton(int textId, int x, int y, int pX, int pY, boolean visible) {
    this(TextBundle.getString(textId), x, y, pX, pY);
    this.visible = visible;
  }

  public MenuButton(String text, int textId) {
    // The second argument lands in posY, which isModal passes as the second argument of
    // GameApp.handleCommand.
    this(text, 118, 4, 30, textId);
    this.visible = true;
  }


  private void setText(String text) {
    this.text = TextBundle.stripEscapes(text);
  }

  public final void setPosition(int x, int y) {
    this.posX = x;
    this.posY = y;
  }

  public final String getText() {
    return this.text;
  }

  public final void update() {
    this.state = SpriteRenderer.getFrameHeight(13);
  }

  public boolean isModal() {
    if (this.visible) {
      GameApp.handleCommand(this.posX, this.posY);
      return true;
    }
    return false;
  }

  public final void paint(Graphics g) {
    this.paintText(g);
    int color;
    int textColor;
    int borderColor;
    if (!this.visible) {
      color = 0;
      textColor = SpriteRenderer.getColor(18);
      borderColor = 0;
    } else if (this.isCurrent()) {
      color = this.activeColor;
      textColor = this.activeTextColor;
      borderColor = this.activeBorderColor;
    } else {
      color = this.normalColor;
      textColor = this.normalTextColor;
      borderColor = this.normalBorderColor;
    }

    // Needs owner, which MenuPage.layout sets through setOwner before any paint; 2 and 3 arrive in
    // paintItem as the font id and the alignment.
    this.owner.paintItem(g, this.text, 2, 3, color, textColor, borderColor, this.isCurrent());
  }

  public final void paintAt(Graphics g, int x, int y) {
    SpriteRenderer.drawSprite(g, x, y, this.width, this.height);
  }

  protected void paintText(Graphics g) {
    int frameWidth = SpriteRenderer.getFrameWidth(13);
    // Narrows the shared clip by the frame width, half from each side, so the paintItem call that
    // follows lays the text out inside the frame; paint therefore calls this first.
    MenuPage.clipWidth -= frameWidth;
    MenuPage.clipX += frameWidth / 2;
    if (this.isCurrent()) {
      int width = Math.min(SpriteRenderer.measureText(this.text, SpriteRenderer.getFont(2)), MenuPage.clipWidth);
      // Centres a bar as wide as the text plus one frame in the view. Example: viewWidth 100, text
      // 40 and frame 10 give x = viewLeft + 25 and width 50.
      SpriteRenderer.drawStretchedH(g, this.owner.viewLeft + (this.owner.viewWidth - width) / 2 - frameWidth / 2, MenuPage.clipY, width + frameWidth, 13);
    }
  }
}
