/**
 * A MenuButton at a given position with id 0, whose normal fill, text and border colors are reset
 * after the base constructor runs.
 */
public final class IconItem extends MenuButton {
   public IconItem(int x, int y) {
      super(x, y, 0);
      normalColor = 2;
      normalTextColor = SpriteRenderer.getColor(5);
      normalBorderColor = SpriteRenderer.getColor(6);
      normalColor = 2;
      normalTextColor = SpriteRenderer.getColor(7);
      normalBorderColor = SpriteRenderer.getColor(8);
   }
}
