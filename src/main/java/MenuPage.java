/*
 * Builds and runs a scrolling menu page. loadResources copies each screen definition from "/mt"
 * into memory once, openScreen fills the page from one of those copies through SceneLoader, and
 * layout measures the view, items and offsets before picking a selection. paint draws the items
 * relative to displayOffset, which eases toward scrollOffset each frame. handleKey jumps between
 * items or scrolls in 16-pixel steps, wrapping at both ends on a fresh press. The static clip
 * fields are shared between paint and the items' own drawing, and the static dirty flag with
 * cachedLines holds one prepared text box for the focused item; open pushes the current screen
 * onto a history stack that back pops.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class MenuPage {
  public int resourceId = -1;
  public int layout = -1;
  public int styleId = -1;
  private Object savedState = null;
  public boolean fitToScreen = true;
  private int contentHeight;
  public int marginTop;
  public int marginLeft;
  public int marginRight;
  public int marginBottom;
  public int viewTop;
  public int viewLeft;
  public int viewRight;
  private int viewBottom;
  public int viewWidth;
  public int viewHeight;
  private boolean animating;
  public boolean canScrollDown;
  public boolean canScrollUp;
  public int focusType;
  public int leftId;
  public int leftArg;
  public int softkeyType;
  public int rightId;
  public int rightArg;
  public int selectId;
  public int pageWidth;
  public int pageHeight;
  public int pageX;
  public int pageY;
  /**
   * Index of the highlighted item; stays -1 until layout picks one with findFirstVisible.
   */
  private int selectedIndex;
  /**
   * Content y that should sit at the vertical middle of the view; selectItem keeps it between
   * viewHeight/2 and contentHeight - viewHeight/2.
   */
  private int scrollOffset;
  /**
   * Content y actually drawn at the view middle; paint moves it halfway toward scrollOffset each
   * frame.
   */
  private int displayOffset;
  private int itemCount;
  private MenuItem[] items;
  /**
   * Running top of each item plus contentHeight in the last slot, sized itemCount + 1 by layout,
   * so items added later need relayout before computeOffsets runs again.
   */
  private int[] itemOffsets;
  private boolean laidOut;
  private Stack history = null;
  public static int clipX;
  public static int clipY;
  public static int clipCenterY;
  public static int clipWidth;
  public static int clipHeight;
  /**
   * One stored screen definition per index, filled by loadResources; openScreen reads the entry
   * named by its layout argument, so loadResources must run first.
   */
  private static byte[][] resourceData = null;
  /**
   * Text box prepared by SpriteRenderer.initTextBox for the focused item and reused while dirty is
   * true.
   */
  private static int[] cachedLines = null;
  /**
   * True once cachedLines matches the focused item; selection, scrolling, animation and resetState
   * clear it so paintItem rebuilds the box.
   */
  private static boolean dirty = false;

  // Reads every screen definition from the "/mt" resource into memory once.
  public static void loadResources() {
    if (resourceData == null) {
      DataInputStream reader = null;
      try {
        reader = new DataInputStream(BitUtil.openResource("/mt"));
        // A count byte comes first, then for each screen a type byte, an object count and the
        // objects.
        byte count = reader.readByte();
        resourceData = new byte[count][];

        for (int i = 0; i < count; i++) {
          byte type = reader.readByte();
          byte objCount = reader.readByte();
          ByteArrayOutputStream buffer = new ByteArrayOutputStream();
          buffer.write(type);
          buffer.write(objCount);

          for (int j = 1; j <= objCount; j++) {
            // Each object starts with a size byte and one more byte, which the copy stores in
            // swapped order; the size fixes how many four-byte groups follow, e.g. 5 gives two
            // groups.
            byte objType = reader.readByte();
            buffer.write(reader.read());
            buffer.write(objType);

            for (int k = 3; k < objType; k++) {
              buffer.write(reader.read());
              buffer.write(reader.read());
              buffer.write(reader.read());
              buffer.write(reader.read());
            }
          }

          byte[] data = buffer.toByteArray();
          resourceData[i] = data;
        }
      } catch (Throwable exception) {
        // A read failure is only printed, and any screens not yet read stay null.
        exception.printStackTrace();
      } finally {
        try {
          reader.close();
        } catch (Throwable throwable) {
        }
      }
    }
  }

  public static MenuPage createScreenFromId(int id) {
    // 4101 serves as both the right softkey and the select command.
    return createConfiguredScreen(TextBundle.getString(id), -1, 4101, 4101);
  }

  public static MenuPage createScreen(String title) {
    return createConfiguredScreen(title, -1, 4101, 4101);
  }

  public static MenuPage createConfiguredScreen(String title, int leftId, int rightId, int selectId) {
    MenuPage screen;
    (screen = new MenuPage()).addItem(new TextItem(title, 1));
    if (leftId != -1) {
      screen.leftId = leftId;
      screen.focusType = 1;
    }

    screen.rightId = rightId;
    screen.softkeyType = 0;
    if (selectId != -1) {
      screen.selectId = selectId;
    } else {
      screen.selectId = 4101;
    }

    screen.marginRight = 8;
    screen.marginLeft = 8;
    // Top and bottom margins are a sixth of the screen height each, e.g. 40 on a 240-pixel screen.
    screen.marginTop = screen.marginBottom = SpriteRenderer.screenHeight / 6;
    screen.layout = 3;
    screen.fitToScreen = false;
    // The page is complete here, so it is measured before GameApp receives it and paint can rely
    // on itemOffsets.
    screen.layout();
    GameApp.pushScreen(screen);
    return screen;
  }

  public MenuPage() {
    this.resetState();
  }

  public MenuPage(int layout) {
    // Builds straight from a stored definition without saving any history.
    this.openScreen(layout, -1, false);
  }

  private void resetState() {
    this.marginTop = 0;
    this.marginLeft = 0;
    this.marginRight = 0;
    this.marginBottom = 0;
    this.viewHeight = 0;
    this.viewWidth = 0;
    this.canScrollDown = false;
    this.canScrollUp = false;
    this.focusType = 0;
    this.leftId = -1;
    this.softkeyType = 0;
    this.rightId = -1;
    this.selectId = -1;
    this.leftArg = -1;
    this.rightArg = -1;
    SceneHelper.setBounds(this);
    this.selectedIndex = -1;
    this.scrollOffset = 0;
    this.displayOffset = 0;
    this.layout = 1;
    this.fitToScreen = true;
    this.laidOut = false;
    this.itemCount = 0;
    this.itemOffsets = null;
    // Room for eight items; addItem and insertItem grow the array by four at a time.
    this.items = new MenuItem[8];
    // Clearing the shared flag makes the next focused paintItem rebuild the cached text box.
    dirty = false;
  }

  public final void layout() {
    // Runs once per content change; relayout clears laidOut to force it again.
    if (!this.laidOut) {
      this.itemOffsets = new int[this.itemCount + 1];
      this.contentHeight = 0;
      SceneHelper.setBounds(this);
      SceneHelper.initLayout(this);
      // Example: a 176x208 screen with side margins 8 and top and bottom margins 34 gives viewTop
      // 38, viewLeft 11, viewRight 165 and viewBottom 174, a 154x136 view.
      this.viewTop = this.marginTop + 4;
      this.viewLeft = this.marginLeft + 3;
      this.viewRight = SpriteRenderer.screenWidth - this.marginRight - 3;
      this.viewBottom = SpriteRenderer.screenHeight - this.marginBottom;
      this.viewWidth = this.viewRight - this.viewLeft;
      this.viewHeight = this.viewBottom - this.viewTop;

      for (int i = 0; i < this.itemCount; i++) {
        // Each item gets its owner and an update before computeOffsets sums their getState
        // heights.
        this.items[i].setOwner(this);
        this.items[i].update();
      }

      this.computeOffsets();
      if (this.contentHeight > this.viewHeight) {
        this.canScrollDown = true;
        this.canScrollUp = false;
      }

      SceneHelper.advanceScreen(this);
      if (this.selectedIndex == -1) {
        this.selectedIndex = this.findFirstVisible();
      }

      // laidOut must be true before selectItem so it computes a scroll position rather than only
      // storing the index; displayOffset then jumps there without animation.
      this.laidOut = true;
      this.selectItem(this.selectedIndex, -1);
      this.displayOffset = this.scrollOffset;
    }
  }

  public final void relayout() {
    // Keeps the selection and the on-screen offset, so after relayout the view eases from where it
    // was to the new scroll target.
    int index = this.selectedIndex;
    int offset = this.displayOffset;
    this.laidOut = false;
    this.layout();
    this.selectItem(index, -1);
    this.displayOffset = offset;
  }

  // Shrinks the view vertically around its content when the content is shorter.
  public final void centerContent(int ignored) {
    // Example: viewHeight 136 and contentHeight 60 give extra 74; the view becomes 62 tall and its
    // top and bottom each move in by 37.
    if (this.contentHeight + 2 < this.viewHeight) {
      int extra = this.viewHeight - this.contentHeight - 2;
      this.viewHeight -= extra;
      int half = extra / 2;
      this.viewTop += half;
      this.marginTop += half;
      this.viewBottom -= half;
      this.marginBottom -= half;
    }
  }

  public final void show(int layout) {
    this.openScreen(layout, -1, false);
  }

  public final void open(int layout, int style) {
    this.openScreen(layout, style, true);
  }

  public final void openScreen(int layout, int style, boolean save) {
    try {
      int current = this.resourceId;
      // Only open saves; show and the layout constructor replace the screen without history, and
      // nothing is saved while no definition is loaded.
      if (save && current != -1) {
        if (history == null) {
          this.history = new Stack();
        }

        // Entry order is resource id, style id, selected index and savedState, the order back
        // reads them.
        this.history.push(new Object[]{new Integer(this.resourceId), new Integer(this.styleId), new Integer(this.selectedIndex), this.savedState}
        );
      }

      this.resetState();
      this.resourceId = layout;
      this.styleId = style;
      // The first byte of the definition replaces the default layout, and SceneLoader reads the
      // rest.
      if (layout != -1 && resourceData[layout] != null) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(resourceData[layout]));
        this.layout = in.readByte();
        SceneLoader.loadObjects(this, in);
      }

      SceneHelper.handleCommand(this, layout);
      this.layout();
    } catch (Exception exception) {
    }

  }

  public final void back() {
    if (this.history != null && this.history.size() > 0) {
      // Reopens the saved screen without saving again, then restores selection and savedState;
      // displayOffset snaps to the scroll target so the page does not slide in.
      Object[] entry = (Object[]) this.history.pop();
      this.openScreen(((Integer) entry[0]).intValue(), ((Integer) entry[1]).intValue(), false);
      int index = ((Integer) entry[2]).intValue();
      this.selectItem(index, -1);
      this.savedState = entry[3];
      this.displayOffset = this.scrollOffset;
    } else {
      // With no history the whole page is removed from GameApp.
      GameApp.popScreen();
    }
  }

  private boolean hasHistory() {
    if (this.history != null && this.history.size() > 0) {
      return true;
    }
    return false;
  }

  public final boolean hasSavedCommand(int commandId) {
    if (this.history != null) {
      int index = this.history.size();

      // Searches from the newest saved entry for one whose resource id equals commandId.
      while (--index >= 0) {
        Object[] entry = (Object[]) this.history.elementAt(index);
        if (((Integer) entry[0]).intValue() == commandId) {
          return true;
        }
      }
    }

    return false;
  }

  public final int getSelectedCommand() {
    MenuItem item;
    int kind;
    // Priority is the item's own kind, then focusType when a left softkey command is set, then 1
    // for a finished item, else -1.
    if ((kind = (item = this.getSelectedItem()).getKind()) != -1) {
      return kind;
    } else if (this.leftId != -1) {
      return this.focusType;
    } else if (item.isFinished()) {
      return 1;
    } else {
      return -1;
    }
  }

  public final int getSoftkeyMode() {
    if (this.rightId != -1) {
      return this.softkeyType;
    } else {
      // Without a right command, 2 is reported only when back navigation is possible.
      return this.hasHistory() ? 2 : -1;
    }
  }

  public final void addItem(MenuItem item) {
    if (this.itemCount >= this.items.length) {
      MenuItem[] expanded = new MenuItem[this.items.length + 4];
      System.arraycopy(this.items, 0, expanded, 0, this.items.length);
      this.items = expanded;
    }

    this.items[this.itemCount] = item;
    ++this.itemCount;
  }

  public final void insertItem(MenuItem item, int position) {
    if (this.itemCount >= this.items.length) {
      MenuItem[] expanded = new MenuItem[this.items.length + 4];
      System.arraycopy(this.items, 0, expanded, 0, this.items.length);
      this.items = expanded;
    }

    // Shifts items from position upward by one. Example: with count 3, inserting at 1 moves items
    // 2 and 1 to slots 3 and 2.
    int j = this.itemCount++;

    while (j > position) {
      this.items[j] = this.items[--j];
    }

    this.items[position] = item;
  }

  public final void removeItem(int index) {
    // Later items move down one slot; selectedIndex is left as it is.
    --this.itemCount;

    while (index < this.itemCount) {
      this.items[index] = this.items[++index];
    }
  }

  public final MenuItem getItem(int index) {
    return this.items[index];
  }

  public final int getItemCount() {
    return this.itemCount;
  }

  public final MenuItem getSelectedItem() {
    return this.selectedIndex >= 0 && this.selectedIndex < this.items.length ? this.items[this.selectedIndex] : null;
  }

  private boolean isStop(int index) {
    // A stop is a finished item or one taller than a third of the view, e.g. taller than 45 when
    // viewHeight is 136.
    return this.items[index].isFinished() ? true : this.items[index].getState() > this.viewHeight/3;
  }

  /**
   * Returns the lowest index selection may reach: the first stop, or the item at which the running
   * height first exceeds a third of the view; 0 if neither happens. Example: heights 20, 20, 20
   * with a limit of 45 give index 2.
   */
  private int findFirstVisible() {
    int offset = 0;

    for(int i = 0; i < this.itemCount; ++i) {
      offset += this.items[i].getState();
      if(this.isStop(i) || offset > this.viewHeight/3) {
        return i;
      }
    }

    return 0;
  }

  private void selectItem(int target, int direction) {
    if(this.itemCount > 0 && target < this.itemCount) {
      int first = this.findFirstVisible();
      int offset = 0;
      int last;
      // Mirrors findFirstVisible from the bottom to find the highest index selection may reach.
      int i = this.itemCount - 1;

      while(true) {
        if(i >= 0) {
          offset += this.items[i].getState();
          if(!this.isStop(i) && offset <= this.viewHeight/3) {
            --i;
            continue;
          }

          last = i;
          break;
        }

        last = this.itemCount - 1;
        break;
      }

      // Clamps target into the range first..last.
      if(target < first) {
        target = first;
      }

      if(target >= last) {
        target = last;
      }

      // Before layout only the index is stored; the scroll position is computed when layout calls
      // again.
      if(!this.laidOut) {
        this.selectedIndex = target;
      } else {
        MenuItem previous = this.items[this.selectedIndex];
        MenuItem next = this.items[target];
        int previousIndex = this.selectedIndex;
        this.selectedIndex = target;
        // Both items are updated and the offsets recomputed before the scroll position is read
        // from them.
        previous.update();
        next.update();
        this.computeOffsets();
        // A finished item is centred because scrollOffset is drawn at the view middle. Leaving a
        // finished item for an unfinished one aligns the new item's top, or its bottom when key 2
        // moved up by exactly one.
        if(next.isFinished()) {
          this.scrollOffset = this.itemOffsets[target] + next.getState()/2;
        } else if(previous.isFinished()) {
          this.scrollOffset = this.itemOffsets[target];
          if(previousIndex == target + 1 && direction == 2) {
            this.scrollOffset += next.getState();
          }
        }

        // The lower bound runs last, so short content settles at viewHeight/2. Example: viewHeight
        // 136 and contentHeight 100 give 32, then 68.
        if(this.scrollOffset > this.contentHeight - this.viewHeight/2) {
          this.scrollOffset = this.contentHeight - this.viewHeight/2;
        }

        if(this.scrollOffset < this.viewHeight/2) {
          this.scrollOffset = this.viewHeight/2;
        }

        dirty = false;
      }
    }
  }

  private boolean isItemActive(int index) {
    // For a MenuButton this fires its command when the button is visible.
    return this.items[index].isModal();
  }

  private void computeOffsets() {
    this.contentHeight = 0;

    for(int i = 0; i < this.itemCount; ++i) {
      MenuItem item = this.items[i];
      // Null slots are skipped and keep their previous offset.
      if(item != null) {
        this.itemOffsets[i] = this.contentHeight;
        this.contentHeight += item.getState();
      }
    }

    // Example: heights 20 and 30 give offsets 0, 20 and 50.
    this.itemOffsets[this.itemCount] = this.contentHeight;
  }

  public final void paint(Graphics g) {
    int target = this.scrollOffset;
    // Differences of one are stepped first because integer halving would leave them in place.
    // Example: 100 toward 60 goes 80, 70, 65, 63, 62, 61, 60.
    if(this.displayOffset - target == 1) {
      this.displayOffset--;
    }

    if(this.displayOffset - target == -1) {
      this.displayOffset++;
    }

    this.displayOffset += (target - this.displayOffset)/2;
    this.animating = this.displayOffset != this.scrollOffset;
    // While moving, the cached text box is invalidated and paintItem takes its plain path until
    // the movement stops.
    if(this.animating) {
      dirty = false;
    }

    this.canScrollUp = true;
    this.canScrollDown = true;
    if(this.displayOffset <= this.viewHeight/2) {
      this.canScrollUp = false;
    }

    if(this.displayOffset >= this.contentHeight - this.viewHeight/2 || this.viewHeight > this.contentHeight) {
      this.canScrollDown = false;
    }

    // Top of the first item, placing content y displayOffset at the view middle.
    int y = this.viewTop + this.viewHeight/2 - this.displayOffset;

    for(int i = 0; i < this.itemCount; ++i) {
      MenuItem item = this.items[i];
      int height = item.getState();
      // Items ending above the top margin are skipped, and the loop ends once the next item would
      // start below viewBottom.
      if(y + height > this.marginTop) {
        // The static clip fields tell the item and paintItem where this item lies.
        clipX = this.viewLeft;
        clipY = y;
        clipCenterY = y + height/2;
        clipWidth = this.viewWidth;
        clipHeight = height;
        g.setClip(clipX, y < this.viewTop?this.viewTop:y, clipWidth, clipHeight);
        // The second setClip keeps the item's horizontal span but opens the clip to the whole view
        // height.
        g.setClip(g.getClipX(), this.viewTop, g.getClipWidth(), this.viewHeight);
        item.paint(g);
      }

      y += height;
      if(y > this.viewBottom) {
        break;
      }
    }

    g.setClip(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight);
  }

  public final boolean handleKey(int key, boolean held, boolean repeated) {
    // The focused item sees the key first; only unconsumed keys move the selection, scroll or fire
    // commands.
    boolean consumed = this.items[this.selectedIndex].handleKey(key, repeated);
    if(!consumed) {
      int next;
      switch(key) {
      case 2:
        dirty = false;
        if(this.itemCount == 0) {
          break;
        }

        // On a finished item, key 2 jumps to the previous stop, searching down to index 1 and
        // otherwise taking the adjacent item; going before the first allowed index wraps to the
        // last item.
        if(this.items[this.selectedIndex].isFinished()) {
          if(!repeated) {
            next = this.selectedIndex - 1;
            if(next >= 0) {
              int start = next;
              int i = start;

              while(true) {
                if(i > 0) {
                  if(!this.isStop(i)) {
                    --i;
                    continue;
                  }

                  next = i;
                  break;
                }

                next = start;
                break;
              }
            }

            if(next < 0 || next < this.findFirstVisible()) {
              next = this.itemCount - 1;
            }

            this.selectItem(next, key);
          }

          break;
        }

        // Otherwise it scrolls 16 pixels; once the scroll passes the item's top or the upper
        // limit, selection moves to the previous item, then wraps on a fresh press or pins at the
        // top while repeating.
        this.scrollOffset -= 16;
        if(this.scrollOffset >= this.itemOffsets[this.selectedIndex] && this.scrollOffset >= this.viewHeight/2) {
          break;
        }

        if(this.selectedIndex > 0 && this.selectedIndex > this.findFirstVisible()) {
          this.selectItem(this.selectedIndex - 1, key);
          break;
        }

        if(!repeated) {
          this.selectItem(this.itemCount - 1, key);
          return true;
        }

        this.scrollOffset = this.viewHeight/2;
        break;
      case 3:
      case 4:
      default:
        break;
      case 5:
        dirty = false;
        if(this.itemCount == 0) {
          break;
        }

        // Key 5 mirrors key 2: the next stop below, else the adjacent item, wrapping to 0 past the
        // end.
        if(this.items[this.selectedIndex].isFinished()) {
          if(!repeated) {
            next = this.selectedIndex + 1;
            if(next < this.itemCount) {
              int start = next;
              int i = start;

              while(true) {
                if(i < this.itemCount) {
                  if(!this.isStop(i)) {
                    ++i;
                    continue;
                  }

                  next = i;
                  break;
                }

                next = start;
                break;
              }
            }

            if(next >= this.itemCount) {
              next = 0;
            }

            this.selectItem(next, key);
          }

          break;
        }

        // Scrolls 16 pixels down within the item until its bottom or the lower limit, then selects
        // the next item, wraps to 0 on a fresh press, or pins at the bottom while repeating.
        this.scrollOffset += 16;
        if(this.scrollOffset < this.itemOffsets[this.selectedIndex + 1] && this.scrollOffset <= this.contentHeight - this.viewHeight/2) {
          break;
        }

        if(this.selectedIndex < this.itemCount - 1) {
          this.selectItem(this.selectedIndex + 1, key);
          break;
        }

        if(!repeated) {
          this.selectItem(0, key);
          return true;
        }

        this.scrollOffset = this.contentHeight - this.viewHeight/2;
        if(this.scrollOffset < this.viewHeight/2) {
          this.scrollOffset = this.viewHeight/2;
        }
        break;
      case 6:
        // A page-wide select command wins over the focused item, and repeats never fire it.
        if(this.selectId != -1 && !repeated) {
          GameApp.handleCommand(this.selectId, -1);
          return true;
        }

        if(this.itemCount == 0) {
          break;
        }

        if(!repeated) {
          consumed = this.isItemActive(this.selectedIndex);
        }
        break;
      case 7:
        // Key 7 runs the left softkey command with leftArg, falling back to the focused item.
        if(this.leftId != -1) {
          GameApp.handleCommand(this.leftId, this.leftArg);
          consumed = true;
        }

        if(!consumed) {
          consumed = this.isItemActive(this.selectedIndex);
        }
        break;
      case 8:
        // Key 8 runs the right softkey command, otherwise goes back through the history when it
        // has entries.
        if(this.rightId != -1) {
          GameApp.handleCommand(this.rightId, this.rightArg);
          consumed = true;
        }

        if(!consumed && this.hasHistory()) {
          consumed = true;
          this.back();
        }
      }
    }

    if(!consumed) {
      consumed = false;
    }

    return consumed;
  }

  public final void paintItem(Graphics g, String text, int textColor, int textPosition, int startColor, int endColor, int borderColor, boolean current) {
    // The text box is drawn only for the focused item on the top screen once scrolling has
    // settled; it is built once and reused until dirty is cleared.
    if(current && !this.animating && GameApp.topScreen() == this) {
      if(!dirty) {
        dirty = true;
        // The box is 4 pixels taller than the item clip.
        cachedLines = SpriteRenderer.initTextBox(cachedLines, text, textColor, clipX, clipY, clipWidth, clipHeight + 4, startColor, endColor, borderColor);
      }

      SpriteRenderer.drawTextBox(g, cachedLines, text, textColor);
      SpriteRenderer.resetClip(g);
    } else {
      // Other items draw plain text clipped to the item column; text that fits is centred, and
      // wider text switches to alignment 6 from the left edge.
      g.setClip(clipX, this.viewTop, clipWidth, this.viewHeight);
      int x = clipX;
      int y = clipCenterY;
      if(SpriteRenderer.measureText(text, SpriteRenderer.getFont(textColor)) < clipWidth) {
        x += clipWidth/2;
      } else {
        textPosition = 6;
      }

      SpriteRenderer.drawText(g, x, y + 4, text, textColor, textPosition, startColor, endColor, borderColor);
    }
  }

  public static void paintText(Graphics g, String text, int fontId, int align, int startColor, int endColor, int borderColor, int y) {
    String[] lines;
    (lines = new String[1])[0] = text;
    SpriteRenderer.getFontHeight(fontId);
    // Text is centred on the clip's horizontal middle, and each line sits one font height below
    // the last.
    int centerX = clipX + clipWidth/2;

    for(int i = 0; i < lines.length; ++i) {
      SpriteRenderer.drawText(g, centerX, y + i*SpriteRenderer.getFontHeight(fontId) + 4, lines[i], fontId, align, startColor, endColor, borderColor);
    }

  }

  public final void paintTextLines(Graphics g, String[] lines, int fontId, int align, int textColor, int bgColor, int shadowColor) {
    this.paintLines(g, lines, 0, lines.length, fontId, align, textColor, bgColor, shadowColor);
  }

  public final void paintLines(Graphics g, String[] lines, int startLine, int numLines, int fontId, int align, int textColor, int bgColor, int shadowColor) {
    int lineHeight = SpriteRenderer.getFontHeight(fontId);
    int end = startLine + numLines;
    int x = clipX;
    int y = clipY;
    // Bit 1 of align centres the anchor and bit 8 moves it to the right edge; otherwise it stays
    // at clipX.
    if((align & 1) != 0) {
      x += clipWidth/2;
    } else if((align & 8) != 0) {
      x += clipWidth;
    }

    // numLines is clamped to the lines available.
    if (end > lines.length) {
      end = lines.length;
    }

    g.setClip(g.getClipX(), this.viewTop, g.getClipWidth(), this.viewHeight);

    for(; startLine < end; ++startLine) {
      // Lines wholly above the view are skipped, and drawing stops after a line passes viewBottom.
      // Example: clipY 30, line height 12 and viewTop 38 still draw the first line, partly
      // clipped.
      if(y + lineHeight > this.viewTop) {
        SpriteRenderer.drawText(g, x, y + 4, lines[startLine], fontId, align, textColor, bgColor, shadowColor);
      }

      y += lineHeight;
      if(y > this.viewBottom) {
        break;
      }
    }

  }
}
