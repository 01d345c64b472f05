/*
 * Draws the world overview and moves the selection between map units. selectUnit records the
 * previous unit and sets moveTimer, which paintMap drains to blend the view from the previous unit
 * to the new one. selectNearbyUnit scans a wedge in one direction for another unit whose fogOfWar
 * flag is set. paintMap lays out a framed viewport and a legend of resource types, then overlays
 * cells outside the known area. It also draws unit markers, stacks, walkers, the cursor, scroll
 * arrows and the header and footer HUD.
 */
import javax.microedition.lcdui.Graphics;

public final class WorldMap {
   public static GameMap selected;
   public static GameMap previous;
   /**
    * Set to 200 on selection; each paint blends by moveTimer / 200, then subtracts 100, so one
    * frame shows the previous view, the next shows the midpoint, and the timer then stays 0.
    */
   public static int moveTimer;

   /**
    * ext 1 checks only the start cell; ext 5 scans up to 4 cells forward with a growing side
    * offset. With a forward delta of (1, 0) and a side delta of (0, 1), lx = 2 starts at (sx + 2,
    * sy + 2) and walks to (sx + 4, sy + 2). The first match ends the search.
    */
   public static void selectNearbyUnit(int dir) {
      byte startX = selected.homeX;
      byte startY = selected.homeY;
      int dx = GameWorld.getDeltaX(dir);
      int dy = GameWorld.getDeltaY(dir);

      // find next unit from current position in given direction
      for (int ext = 1; ext <= 5; ext += 4) {
         for (int lx = 0; lx < ext; lx++) {
            for (int ly = 1; ly < 4; ly += 2) {
               int x = startX + (GameWorld.getDeltaX((dir + ly) % 4) + dx) * lx;
               int y = startY + (GameWorld.getDeltaY((dir + ly) % 4) + dy) * lx;

               for (int k = lx; k < ext; k++) {
                  int i = GameWorld.getUnitCount();

                  while (--i >= 0) {
                     GameMap u = GameWorld.getUnit(i);
                     // Every unit is checked for each cell, skipping the current selection and
                     // units whose fogOfWar flag is clear.
                     if (selected != u && u.fogOfWar && u.homeX == x && u.homeY == y) {
                        selectUnit(u);
                        return;
                     }
                  }

                  x += dx;
                  y += dy;
               }
            }
         }
      }

   }

   public static void selectUnit(GameMap unit) {
      previous = selected;
      selected = unit;
      moveTimer = 200;
      HudRenderer.setMessage(unit.name);
   }

   public static void paintMap(Graphics g) {
      SceneHelper.drawBands(g);

      // layout: header, main area, footer
      int y = SpriteRenderer.getFrameHeight(100) - 8;
      int h = SpriteRenderer.screenWidth - 16;
      int viewH = SpriteRenderer.screenHeight - y - SpriteRenderer.getFrameHeight(121) - 3;

      int lastX = 0;
      int lastY = 0;
      // Cells are spaced at 5/4 of the GameMap tile size.
      int tw = GameMap.tileWidth * 5 / 4;
      int th = GameMap.tileHeight * 5 / 4;
      int fogLeft = SpriteRenderer.getFrameWidth(7);
      int fogTop = SpriteRenderer.getFrameHeight(7);
      int lockW = SpriteRenderer.getFrameWidth(162);
      int lockH = SpriteRenderer.getFrameHeight(162);
      int curW = SpriteRenderer.getFrameWidth(114);
      int curH = SpriteRenderer.getFrameHeight(114);

      // draw frame and border
      SpriteRenderer.drawTiledFrame(g, fogLeft + 8, y + fogTop, h - (fogLeft * 2), viewH - (fogTop * 2), 7, 60, SpriteRenderer.getColor(12));

      y += 3;
      h -= 6;
      viewH -= curH + 6 + 3;
      int mx = lockW + 8 + 3;
      int my = y + lockH;
      int mw = h - (lockW * 2);
      int mh = viewH - (lockH * 2);
      // Rounds mw and mh down to multiples of 4 and splits the remainder across both sides: mw 103
      // becomes 100, with mx moved 1 pixel.
      mx += (mw & 3) / 2;
      my += (mh & 3) / 2;
      mw &= -4;
      mh &= -4;
      SpriteRenderer.drawFrame(g, mx, my, mw, mh, 162);

      // display legend
      y += 8;
      h -= 16;
      viewH -= 16;
      // Keeps only mask bits 3, 6, 7 and 8; the icons are centred as one strip with a 3-pixel gap
      // between them.
      int typeMask = selected.getTeamMask() & 456;
      int count = BitUtil.bitCount(typeMask);
      int ix = 19 + (h - (count * (curW + 3) - 3)) / 2;
      int iy = y + viewH + 8 + 3;

      int typeBit = 0;

      // Works from the low bit up, with typeBit tracking the bit index, and draws one icon per set
      // bit.
      while (typeMask != 0) {
         if ((typeMask & 1) != 0) {
            SpriteRenderer.drawSprite(g, ix, iy, 114, ResourceManager.itemField(typeBit << 16, 1));
            ix += curW + 3;
         }

         typeMask >>>= 1;
         typeBit++;
      }

      // check unit grid for map size and drawing
      int knownCells = 0; // track cells around units
      boolean hasFogged = false;
      int i = GameWorld.getUnitCount();

      while (--i >= 0) {
         GameMap u = GameWorld.getUnit(i);
         lastX = Math.max(lastX, u.homeX);
         lastY = Math.max(lastY, u.homeY);
         if (!u.fogOfWar) {
            hasFogged = true;

         } else {

            for (int xi = 0; xi <= u.homeX; xi++) {
               for (int yi = 0; yi <= u.homeY; yi++) {
                  knownCells |= 1 << xi << (yi << 3);
               }
            }
         }
      }

      // Map size in pixels, plus a 20-pixel margin.
      int wb = lastX + 1;
      int hb = lastY + 1;
      wb *= tw;
      wb += 20;
      hb *= th;
      hb += 20;

      int curX = selected.homeX * tw + tw / 2 + tw * selected.jitterX / 400;
      int curY = selected.homeY * th + th / 2 + th * selected.jitterY / 400;
      int dstX = 0;
      int dstY = 0;

      // compute map bounds and offsets
      int ox = wb <= h ? (h - wb) / 2 : (h - wb) * selected.homeX / lastX;
      int oy = hb <= viewH ? (viewH - hb) / 2 : (viewH - hb) * selected.homeY / lastY;

      if (moveTimer != 0) {
         // blend from the previously selected unit's view
         int prevOx = wb <= h ? (h - wb) / 2 : (h - wb) * previous.homeX / lastX;
         int prevOy = hb <= viewH ? (viewH - hb) / 2 : (viewH - hb) * previous.homeY / lastY;
         dstX = previous.homeX * tw + tw / 2 + tw * previous.jitterX / 400;
         dstY = previous.homeY * th + th / 2 + th * previous.jitterY / 400;
         ox += (prevOx - ox) * moveTimer / 200;
         oy += (prevOy - oy) * moveTimer / 200;
         curX += (dstX - curX) * moveTimer / 200;
         curY += (dstY - curY) * moveTimer / 200;
         moveTimer -= 100;
         if (moveTimer < 0) {
            moveTimer = 0;
         }
      }

      ox += 10;
      oy += 10;
      // For each row, j counts the leading known cells (0b0111 gives 3). The clip then opens from
      // that column rightwards and from that row down, and frame 163 covers what lies inside it.
      if (hasFogged) {
         i = 0;

         while (i <= lastY) {
            int m = knownCells >> (i << 3) & 255;
            int j = 0;

            while ((m & 1) == 1) {
               m >>= 1;
               j++;
            }

            if (j <= lastX) {

               int clipX = j == 0
                  ? 0
                  : ox + (j * tw) + 20 - 1;
               int clipY = i == 0
                  ? 0
                  : oy + (i * th)
                  + y;
               // cover the cells outside the known area
               g.setClip(clipX, clipY, SpriteRenderer.screenWidth - clipX, SpriteRenderer.screenHeight - clipY);
               SpriteRenderer.drawFrame(g, mx, my, mw, mh, 163);
            }

            i++;
         }
      }
      // Keeps markers and walkers inside the viewport.
      g.setClip(19, y, h, viewH);
      i = GameWorld.getUnitCount();

      // All markers are drawn in a full pass first, so no unit's stack is overlapped by another
      // unit's marker.
      while (--i >= 0) {
         GameMap u = GameWorld.getUnit(i);
         if (u.fogOfWar) {
            GameMap.drawCursor(g,
               19 + ox + u.homeX * tw + tw / 2
                  + tw * u.jitterX / 400,
               y + oy + u.homeY * th + th / 2
                  + th * u.jitterY / 400);
         }
      }

      i = GameWorld.getUnitCount();

      while (--i >= 0) {
         GameMap u = GameWorld.getUnit(i);
         if (u.fogOfWar) {
            u.drawStack(g, 19 + ox + u.homeX * tw + tw / 2
               + tw * u.jitterX / 400, y + oy + u.homeY * th + th / 2
               + th * u.jitterY / 400);
         }
      }
      i = GameMap.getWalkers().size();

      while (--i >= 0) {
         Walker w = (Walker) GameMap.getWalkers().elementAt(i);
         // Only walkers with no board and facing 0 are drawn, with offsets scaled per 200 of a
         // tile.
         if (w.board == null) {
            switch (w.facing) {
               case 0 :
                  SpriteRenderer.drawSprite(g,
                     ox + 19
                     + w.x * tw + tw / 2
                     + tw * w.offsetX / 200,
                     y + oy
                        + w.y * th + th / 2
                        + th * w.offsetY / 200, 169,
                     w.facing == 0 ? 0 : 1);
                  break;
               default :
                  break;
            }
         }

      }

      int offset = GameMap.tileWidth / 8;
      SpriteRenderer.drawSprite(g, curX + 19 + ox + offset, curY + y + oy + GameMap.tileHeight / 8, 95, '\u4015');
      SpriteRenderer.resetClip(g);
      // An arrow appears on each side where the map extends more than 10 pixels past the viewport.
      if (ox < -10) {
         SpriteRenderer.drawSpriteAnchored(g, 19, y + viewH / 2, 18, '\u4006',
            10);
      }

      if (ox > h - wb + 10) {
         SpriteRenderer.drawSpriteAnchored(g, h + 19, y + viewH / 2, 18, '\u4007',
            6);
      }

      if (oy < -10) {
         SpriteRenderer.drawSpriteAnchored(g, 19 + h / 2, y, 18, '\u4004',
            2 << 4 | 1);
      }

      if (oy > viewH - hb + 10) {
         SpriteRenderer.drawSpriteAnchored(g, 19 + h / 2, y + viewH, 18,
            '\u4005', 2 << 3 | 1);
      }
      SpriteRenderer.drawImageFrame(g, SpriteRenderer.screenWidth, 0, 165);
      SpriteRenderer.drawNumber(g, SpriteRenderer.screenWidth - 18, 7, selected.getResourceTotal(), 24, 96);

      SpriteRenderer.drawImageFrame(g, 0, 0, 166);
      SpriteRenderer.drawSpriteAnchored(g, 0, 0, 167, selected.variant, 3);
      SpriteRenderer.drawStretchedH(g, 0, SpriteRenderer.screenHeight,
         SpriteRenderer.screenWidth, 9);

      // Only teams 1 and 2 get a left-button label.
      switch (selected.team) {
         case 1 :
            HudRenderer.drawLeftButton(g, 117, 33);
            break;
         case 2 :
            HudRenderer.drawLeftButton(g, 117, 34);
            break;
      }

      HudRenderer.drawRightButton(g, 2);
      HudRenderer.renderMessage(g);
   }
}
