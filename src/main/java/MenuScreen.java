/*
 * Builds and draws a four-armed menu around a centre slot. open saves any grid already shown,
 * builds four rows of buttons for the given menu id, drops the invisible ones through setItems,
 * and refreshes the hint. The cursor offsets (cursorX, cursorY) pick a button: the origin is a
 * shared default button, and a step along one axis indexes into one of the four rows. paintMenu
 * lays frames and buttons outward from the screen centre, scaled by an i/m animation ratio, then
 * draws the cursor sprite. updateHint writes the message for the current screen, reading source
 * and chosenAmount on screens 9 and 10.
 */
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
   /**
    * Set by pushMode; paintMenu reads it so that mode 1 renders the full HUD instead of the
    * message line.
    */
   private static int mode;
   /**
    * Created once on first use and returned by currentItem when the cursor is at (0,0).
    */
   private static MenuButton defaultItem;
   /**
    * Four rows; currentItem reads row 0 for negative cursorY, row 1 for positive cursorX, row 2
    * for positive cursorY and row 3 for negative cursorX.
    */
   public static MenuButton[][] items;
   /**
    * Receives the previous grid each time pushMode runs while a grid is already set.
    */
   public static Stack itemStack;
   /**
    * Item ids laid out three per row; updateHint reads entry cursorX + cursorY * 3.
    */
   public static IntVector source;
   public static int cursorX;
   public static int cursorY;
   public static int chosenAmount;

   /**
    * pushMode runs first so the grid being replaced is pushed before setItems overwrites items.
    * Ids 2 to 4 build rows from makeItem; any other id builds the main menu, where each entry is
    * visible only if its LevelTable flag bit or flag mask test holds.
    */
   public static void open(int id) {
      pushMode(id);
      switch (id) {
         case 2 :
            setItems(new MenuButton[][]{
               {makeItem(13)}
               , {makeItem(14)}, {makeItem(15)}, {makeItem(16)}});
            break;
         case 3 :
            setItems(new MenuButton[][]{{makeItem(2)}, {makeItem(17), makeItem(18), makeItem(19)}, {makeItem(3)}, {makeItem(4)}});
            break;
         case 4 :
            setItems(new MenuButton[][]{{makeItem(8)}, {makeItem(5), makeItem(6), makeItem(7)}, {makeItem(9)}, {makeItem(10), makeItem(11), makeItem(12)}});
            break;
         default :
            // True only when the player's team is 0; it gates two of the row-1 entries.
            boolean hasAnyTechs = GameWorld.getPlayer().team == 0;
            setItems(new MenuButton[][]{
               {new MenuButton(69, 117, 51, 12,
                  0, LevelTable.isFlagBit(55)),
                  new MenuButton(70, 119, 51, 12297,
                     0, LevelTable.isFlagBit(56))},
               {makeItem(1), new MenuButton(66, 117, 2,
                  4, 0,
                  LevelTable.isFlagBit(60) && hasAnyTechs),
                  new MenuButton(1, 117, 0, 12294, 0,
                     LevelTable.isFlagBit(59) && hasAnyTechs)},
               {new MenuButton(67, 117, 18, 11, 0,
                  LevelTable.isFlagBit(58)),
                  new MenuButton(68, 117, 52, 12295,
                     0, LevelTable.isFlagBit(57))},
               {new MenuButton(64, 117, 4, 1, 4,
                  LevelTable.hasAnyFlag(8160L)),
                  new MenuButton(63, 117, 17, 1, 2,
                     LevelTable.hasAnyFlag(122880L)),
                  new MenuButton(65, 117, 3, 1, 3,
                     LevelTable.hasAnyFlag(917532L))}});
            break;
      }
      // Must follow setItems, because on screen 3 the hint reads the current button's text.
      updateHint();
   }

   /**
    * Id 1 uses sprite 28; every other id takes its sprite from spec value (id, 0, 0). The button
    * is visible only when the spec can be unlocked and the player has the team for its tech id.
    */
   private static MenuButton makeItem(int id) {
      return new MenuButton(id == 1 ? 28 : LevelTable.getSpecValue(id, 0, 0), 119, LevelTable.getSpecValue(id, 0, 2), 3, id, LevelTable.canUnlock(id, 0) && GameWorld
         .getPlayer().hasTeam(LevelTable.getTechId(id, 0)));
   }

   /**
    * Compacts each row to its visible buttons, keeping their order; a row with none becomes a
    * length-0 array, and a fully visible row is kept as the same array. For example [a, hidden, c]
    * becomes [a, c].
    */
   public static void setItems(MenuButton[][] items) {
      int i = items.length;

      while (--i >= 0) {
         MenuButton[] mia = items[i];
         int count = 0;
         int j = mia.length;
         while (--j >= 0) {
            if (mia[j].visible) {
               count++;
            }
         }

         if (count != mia.length) {
            MenuButton[] newMia = new MenuButton[count];
            count = 0;

            for (j = 0; j < mia.length; j++) {
               if (mia[j].visible) {
                  newMia[count++] = mia[j];
               }
            }
            items[i] = newMia;
         }
      }
      MenuScreen.items = items;
   }

   /**
    * Puts the cursor back on the centre slot. With a grid already open, that grid is saved;
    * otherwise this is the first open, so the screen switches to 3 and event 25 is queued at the
    * current frame time.
    */
   static void pushMode(int id) {
      mode = id;
      if (defaultItem == null) {
         defaultItem = new MenuButton();
      }

      cursorY = 0;
      cursorX = 0;
      if (items != null) {
         if (itemStack == null) {
            itemStack = new Stack();
         }
         itemStack.push(items);

      } else {
         GameApp.setScreen(3);
         EventTimer.insertSorted(GameApp.frameTime, 25);
      }
      HudRenderer.alignment = 32;
   }

   /**
    * Screens 9 and 10 index source at cursorX + cursorY * 3, so cursor (2, 1) reads entry 5. On
    * screen 10 the message is text 274 when chosenAmount exceeds the stock, 276 when it is below
    * and 275 when they are equal.
    */
   public static void updateHint() {
      switch (GameApp.getScreen()) {
         case 3 :
            HudRenderer.setMessage(currentItem().getText());
            break;
         case 9 :
            int rx = cursorX;
            int ry = cursorY;
            int ri = rx + ry * 3;
            HudRenderer.setMessage(ResourceManager
               .itemName(source.get(ri)));
            break;
         case 10 :
            rx = cursorX;
            ry = cursorY;
            ri = rx + ry * 3;
            int cnt = ResourceManager.countOf(source.get(ri));
            if (chosenAmount > cnt) {
               HudRenderer
                  .setMessage(TextBundle.getString(274));
               break;
            }

            if (chosenAmount < cnt) {
               HudRenderer
                  .setMessage(TextBundle.getString(276));
               break;
            }
            HudRenderer
               .setMessage(TextBundle.getString(275));
            break;
      }
   }

   /**
    * Expects at most one nonzero axis; the tests run in order, so a negative cursorY wins over any
    * cursorX. cursorY = -2 reads items[0][1], and an offset past the row length throws.
    */
   public static MenuButton currentItem() {
      MenuButton mi = null;
      if (cursorX == 0 && cursorY == 0) {
         mi = defaultItem;
      } else if (cursorY < 0) {
         mi = items[0][-cursorY - 1];
      } else if (cursorX > 0) {
         mi = items[1][cursorX - 1];
      } else if (cursorY > 0) {
         mi = items[2][cursorY - 1];
      } else if (cursorX < 0) {
         mi = items[3][-cursorX - 1];
      }
      return mi;
   }

   /**
    * Each slot sits (m - i) / m of its full distance from the centre, so i = 0 gives full spacing
    * and i = m stacks everything on the centre; m must not be 0.
    */
   public static void paintMenu(Graphics g, int i, int m) {
      MenuButton mi = currentItem();
      boolean draw_msg = true;
      Object tp = null;
      // posX picks the detail row: 3 shows spec totals for the id in posY, 6 the next-level
      // bonuses of a building, and 9 a row of bonusTable.
      switch (mi.posX) {
         case 3 :
            HudRenderer.renderItemRow(g,
               LevelTable.getTotalsByTech(mi.posY, 0),
               LevelTable.getSpecValue(mi.posY, 0, 7));
            break;
         case 6 :
            int sid = mi.posY;
            // posY packs two 16-bit coordinates, high half first, so 0x00030005 looks up (3, 5).
            Building s = GameWorld.getPlayer().getSiteAt(sid >> 16 & '\uffff', sid & '\uffff');
            HudRenderer.renderItemRow(g, LevelTable
               .getLevelBonuses(s.kind, s.variant + 1), 0);
            HudRenderer.renderItemRow(g, LevelTable
               .getLevelBonuses(s.kind, s.variant + 1), LevelTable
                  .getSpecValue(s.kind, s.variant + 1, 7) - LevelTable.getSpecValue(s.kind, s.variant, 7));
            break;
         case 9 :
            HudRenderer.renderItemRow(g, LevelTable.bonusTable[mi.posY], 0);
            break;
         default :
            switch (mode) {
               case 1 :
                  HudRenderer.render(g);
                  draw_msg = false;
                  break;
            }
            break;
      }

      if (draw_msg) {
         HudRenderer.renderMessage(g);
      }

      int bw = SpriteRenderer.getFrameWidth(117);
      int bh = SpriteRenderer.getFrameHeight(117);
      int bw2 = SpriteRenderer.getFrameWidth(123);
      int bh2 = SpriteRenderer.getFrameHeight(123);
      int xo = SpriteRenderer.screenWidth / 2;
      // Centres two slot heights plus the height of frame 9 vertically, then shifts down 10
      // pixels.
      int yo = (SpriteRenderer.screenHeight - (bh << 1) - SpriteRenderer.getFrameHeight(9)) / 2;
      yo += 10;

      int bdw = bw2 - bw;
      int bdh = bh2 - bh;

      int n = 4;
      int k;
      MenuButton[] lys;
      // draw slot frames along each direction
      while (--n >= 0) {
         k = xo;
         int k2 = yo;
         if ((lys = items[n]) != null) {
            for (int h = 0; h < lys.length; h++) {
               k += (bw + bdw) * GameWorld.getDeltaX(n) * (m - i) / m;
               k2 += (bh + bdh) * GameWorld.getDeltaY(n) * (m - i) / m;
               SpriteRenderer.drawImageFrame(g, k, k2, 123);
            }
         }
      }
      SpriteRenderer.drawImageFrame(g, xo, yo, 123);

      // draw the items into their slots
      int j = 4;
      while (--j >= 0) {
         int p = xo;
         int q = yo;
         if ((lys = items[j]) != null) {
            for (int h = 0; h < lys.length; h++) {
               MenuButton my = lys[h];
               p += (bw + bdw) * GameWorld.getDeltaX(j) * (m - i) / m;
               q += (bh + bdh) * GameWorld.getDeltaY(j) * (m - i) / m;
               my.paintAt(g, p, q);
            }
         }
      }

      defaultItem.paintAt(g, xo, yo);
      // The cursor uses the full slot pitch and is not scaled by the animation ratio.
      SpriteRenderer.drawSprite(g, xo + (bw + bdw) * cursorX, yo + (bh + bdh) * cursorY, 95,
         '\u4015');
      HudRenderer.drawLeftButton(g, 121, 1);
      HudRenderer.drawRightButton(g, 2);
   }

   /**
    * A building under the map cursor takes priority over a walker.
    */
   public static BoardPiece focused() {
      Building unit = MapView.getCursorUnit();
      Walker structure = MapView.getCursorStructure();
      return unit != null ? unit : structure;
   }
}
