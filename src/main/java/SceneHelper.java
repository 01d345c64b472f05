/*
 * Holds the per-layout behaviour of menu screens, chosen by menu.layout. This covers margins,
 * timed animation, command hooks, softkey actions, and drawing of the background, frame overlay
 * and softkey buttons. updateScene advances a set of static animation counters that drawBackground
 * reads. handleCommand sets progressTarget, and updateScene moves progress towards it to slide the
 * decorative layer out. drawScene, drawOverlay and drawButtons are separate paint stages;
 * drawOverlay paints the menu itself. defaultConfig gives the initial settings bytes, among them
 * index 14, which handleCommand reads back through GameApp.getSetting.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Contains menu setup, event and drawing code for the menu screens.
 */
public final class SceneHelper {
    /**
     * Shared animation state for every menu. scroll starts off to the left, and progress runs from
     * 0 to 500 to set how far the side art has slid.
     */
    private static int timer = 100;
    private static int phase = 0;
    private static int scroll = -99;
    private static int sway = 0;
    private static int swaySpeed = 1;
    private static int flash = 0;
    private static int flashStep = 1;
    private static int blinkFrame = 0;
    private static int progress = 0;
    private static int progressTarget = 0;
    
    public static void updateScene(MenuPage menu) {
        switch (menu.layout) {
            default: {
                if (menu == null) return;
                // Takes 100 off timer and goes on only when it reaches 0 or less, then resets it
                // to 100. Starting from 100, every call therefore goes on to update.
                if ((timer -= 100) > 0) return;
                timer = 100;
                // scroll moves one pixel per update. Past twice the screen width it jumps back to
                // minus the width.
                if (++scroll > (SpriteRenderer.screenWidth << 1)) scroll = -SpriteRenderer.screenWidth;
                // sway bounces between -4 and 4: 0,1,2,3,4, then back down to -4, and so on.
                if (Math.abs(sway += swaySpeed) >= 4) {
                    swaySpeed = -swaySpeed;
                }
                // progress moves 100 per update and is clamped so it lands exactly on the target.
                // Going from 0 to 500 takes five updates.
                if (progress != progressTarget) {
                    if (progress < progressTarget) {
                        if ((progress += 100) > progressTarget) progress = progressTarget;
                    }
                    else
                        if ((progress -= 100) < progressTarget) progress = progressTarget;
                }
                
                phase = (phase + 10294) % 411774;
                // flash only animates while scroll is in the middle third of the screen. It swings
                // between 1 and one below getFrameValue(5, 2) and is reset to 0 outside that
                // third.
                if (scroll > SpriteRenderer.screenWidth/3 && scroll < (SpriteRenderer.screenWidth << 1)/3) {
                    if (flash == 0) flash = 1;
                    if ((flash += flashStep) <= 1 || flash >= SpriteRenderer.getFrameValue(5, 2)-1) {
                        flashStep = -flashStep;
                    }
                }
                else {
                    flashStep = 1;
                    flash = 0;
                }
                blinkFrame = (blinkFrame+1) % SpriteRenderer.getFrameValue(1, 2);
                return;
            }
            case 8: {
                ScreenPainter.update();
                return;
            }
        }
    }
    
    public static void handleCommand(MenuPage menu, int cmd) {
        // MoreGamesPage is told about every command before the per-command setup runs.
        MoreGamesPage.handleEvent(menu);
        switch (cmd) {
            case 13: {
                SoundManager.setTrack(1);
                break;
            }
            case 14: {
                if (!BitUtil.isBitSet(2) && GameApp.getSetting(14) == -1) {
                    ((MenuButton)menu.getItem(0)).setPosition(21, 0);
                    Prompt.shownMask = 0;
                }
                // posX is set to one of two values depending on bit 3, which handleAction command
                // 33 flips.
                if (BitUtil.isBitSet(3))
                    ((MenuButton)menu.getItem(1)).posX = 16400;
                else
                    ((MenuButton)menu.getItem(1)).posX = 16403;
                // Items are removed when the time limit or the bonus level is used up.
                if (TimeLimit.enabled && TimeLimit.limitMinutes <= 0) menu.removeItem(0);
                if (TimeLimit.enabled && TimeLimit.bonusLevel <= 0) menu.removeItem(1);
                break;
            }
            case 15: {
                boolean locked = BitUtil.isBitSet(2);
                if (locked) menu.addItem(new MenuButton(206, 35));
                // Adds one button per slot from 0 to setting 14. The default for that setting is
                // -1, so no buttons are added until it is raised. Slot 0 is labelled with text
                // 65558 followed by " 1".
                for (int i = 0; i <= GameApp.getSetting(14); i++) {
                    menu.addItem(new MenuButton(new StringBuffer().append(TextBundle.getString(65558)).append(' ').append(i+1).toString(), locked ? 20498 : 32, i));	// number
                }
                break;
            }
            case 18: {
                ((MenuButton)menu.getItem(2)).setPosition(32, menu.styleId);
                break;
            }
            case 25: {
                GameApp.backupSettings();
                break;
            }
            case 26: {
                // Inserts "(c) " with characters 6 to 9 of a fixed string at the top. The
                // MIDlet-Version application property goes at index 3, counted after that first
                // insert.
                menu.insertItem(new TextItem(new StringBuffer().append("(c) ").append("25-11-2009 16:41:50".substring(6, 10)).toString()), 0);
                menu.insertItem(new TextItem(GameApp.instance.getAppProperty("MIDlet-Version")), 3);
                break;
            }
        }
        // Only layout 2 slides the background art out, since progress then moves towards 500.
        progressTarget = (menu.layout == 2) ? 500:0;
    }
    
    public static void initLayout(MenuPage menu) {
        switch (menu.layout) {
            case 3: {
                // Each layout reserves its own margins. Layouts 4 and the default stretch the page
                // to the screen; layout 3 does not.
                menu.marginRight = menu.marginLeft = 2 * SpriteRenderer.getFrameWidth(7);
                menu.marginTop = menu.marginBottom = (SpriteRenderer.screenHeight/4);
                menu.fitToScreen = false;
                return;
            }
            case 4: {
                menu.marginTop = SpriteRenderer.screenHeight/4;
                menu.marginBottom = SpriteRenderer.screenHeight/4;
                menu.fitToScreen = true;
                return;
            }
            case 5: {
                int in = (SpriteRenderer.screenHeight/10);
                menu.viewTop = in;
                menu.marginBottom = in;
                menu.marginTop = in;
                menu.marginBottom = in;
                return;
            }
            case 8: {
                menu.marginRight = SpriteRenderer.getFrameWidth(8) * 3/2;
                menu.marginLeft = menu.marginRight;
                menu.marginBottom = SpriteRenderer.getFrameHeight(9);
                menu.marginTop = SpriteRenderer.screenHeight/3;
                return;
            }
            case 7: {
                menu.marginLeft = 5;
                menu.marginRight = 5;
                // The top margin leaves room for the two stacked panel frames, 97 and then 98 or
                // 99, that MessageQueue.paint draws. The bottom margin leaves room for the bar
                // drawn with frame 9.
                menu.marginBottom = SpriteRenderer.getFrameHeight(9);
                menu.marginTop = SpriteRenderer.getFrameHeight(97) + SpriteRenderer.getFrameHeight(98);
                return;
            }
            default: {
                menu.marginLeft = 37;
                menu.marginRight = 37;
                // The default layout's bottom margin covers the bar (frame 9) plus 40 pixels. Its
                // top margin covers frame 0, the title image that drawScene draws at the top
                // centre.
                menu.marginBottom = 40 + SpriteRenderer.getFrameHeight(9);
                menu.marginTop = SpriteRenderer.getFrameHeight(0);
                menu.fitToScreen = true;
                return;
            }
        }
    }
    
    public static void setBounds(MenuPage menu) {
        // These fields are read by drawButtons as anchor points. The left softkey is anchored
        // bottom-left at (1, height-1) and the right softkey bottom-right at (width-1, height-1).
        menu.pageWidth = 1;
        menu.pageHeight = SpriteRenderer.screenHeight - 1;
        menu.pageX = SpriteRenderer.screenWidth - 1;
        menu.pageY = SpriteRenderer.screenHeight - 1;
    }
    
    public static void advanceScreen(final MenuPage menu) {
        switch (menu.layout) {
            case 3:
            case 8: {
                menu.centerContent(2);
                break;
            }
        }
    }

    public static void handleAction(MenuPage menu, int cmd, int arg) {
        switch (cmd) {
            case 32: {
                // Command 32 calls changeBit on bits 1 and 2 and clears the prompt mask before
                // handing command 21 and the slot argument to GameApp.
                BitUtil.changeBit(1);
                BitUtil.changeBit(2);
                Prompt.shownMask = 0;
                GameApp.handleCommand(21, arg);
                return;
            }
            case 33: {
                BitUtil.changeBit(3);
                GameApp.pressSecondary();
                // Only the screen on top after pressSecondary gets the new right softkey.
                GameApp.topScreen().rightId = 16397;
                GameApp.topScreen().softkeyType = 2;
                return;
            }
            case 34: {
                GameApp.startLoad(8, -2, -1);
                return;
            }
            case 35: {
                GameWorld.openMenu();
                return;
            }
            case 36: {
                // Settings are saved before the load starts.
                GameApp.saveSettings();
                GameApp.startLoad(3, -1, -1);
                break;
            }
            case 38: {
                menu.show(14);
                return;
            }
            case 39: {
                GameApp.startLoad(0, 0, 12288);
                return;
            }
            // Command 40 and any unlisted command do nothing here.
            case 40: return;
            default: break;
        }
    }
    
    public static void drawBackground(Graphics g, boolean contour) {
        SpriteRenderer.fillScreen(g, SpriteRenderer.getColor(9));
        final int h = SpriteRenderer.getFrameHeight(10);
        final int w = SpriteRenderer.getFrameWidth(10);
        final int th = SpriteRenderer.getFrameHeight(9);
        // Frames 10 and 11 are tiled across the width in a strip that sits just above the bottom
        // bar.
        int y = SpriteRenderer.screenHeight - th - h;
        for (int x = 0; x < SpriteRenderer.screenWidth; x += w) {
            SpriteRenderer.drawImageFrame(g, x, y, 10);
            SpriteRenderer.drawImageFrame(g, x, y, 11);
        }
        if (SpriteRenderer.isReady()) {
        	if (contour) {
	            // Side art slides out in proportion to progress. For example, with frame 2 being
	            // 80 wide and progress 250, p = 80*250/500/2 = 20; at 500 it reaches 40, half the
	            // frame width. Integer division runs left to right.
	            int p = SpriteRenderer.getFrameWidth(2) * progress/500/2;
	            int q = SpriteRenderer.getFrameWidth(3) * progress/500/2;
	            y = SpriteRenderer.screenHeight - th;
	            // Image 4 bobs vertically by BitUtil.wave(phase) scaled by 3/65536. Image 12 moves
	            // with scroll and half of sway.
	            final int k = y - SpriteRenderer.getFrameHeight(2) + BitUtil.wave(phase) * 3/65536;
	            final int m = y + h * progress/500/2;
	            SpriteRenderer.drawImageFrame(g, scroll, y - h + sway/2, 12);
	            SpriteRenderer.drawImageFrame(g, 0 - p, k, 4);
	            SpriteRenderer.drawImageFrame(g, 0 - p, m, 2);
	            SpriteRenderer.drawImageFrame(g, SpriteRenderer.screenWidth + q, m, 3);
	            SpriteRenderer.drawSprite(g, SpriteRenderer.screenWidth + q, m, 5, flash);
	            SpriteRenderer.drawSprite(g, SpriteRenderer.screenWidth + q - 41, m - 163, 1, blinkFrame);
	            SpriteRenderer.drawSprite(g, SpriteRenderer.screenWidth + q - 14, m - 167, 1, blinkFrame);
        	}
        }
        // The bottom bar is drawn last so it covers everything above.
        SpriteRenderer.drawStretchedH(g, 0, SpriteRenderer.screenHeight, SpriteRenderer.screenWidth, 9);
    }
    public static void drawBands(Graphics g) {
        final int w = SpriteRenderer.getFrameWidth(6);
        final int h = SpriteRenderer.getFrameHeight(6);
        // m is the height of each coloured band above and below the tiled strip. With screen
        // height 320 and strip height 100, m is 110 and the lower band starts at 210.
        final int m = (SpriteRenderer.screenHeight - h)/2;
        g.setColor(SpriteRenderer.getColor(10));
        g.fillRect(0, 0, SpriteRenderer.screenWidth, m);
        g.setColor(SpriteRenderer.getColor(11));
        g.fillRect(0, m+h, SpriteRenderer.screenWidth, m);
        for (int x = 0; x < SpriteRenderer.screenWidth; x += w) {
            SpriteRenderer.drawImageFrame(g, x, m, 6);
        }
    }
    
    public static void drawScene(Graphics g, MenuPage menu) {
        switch (menu.layout) {
            case 8: {
                // Layout 8 draws the plain background, without the animated layer, only when the
                // current task's type is 1 or 2; for other types nothing is drawn here.
                Cursor task = TaskQueue.current();
                switch (task.getType()) {
                    case 1:
                    case 2:
                        drawBackground(g, false);
                        break;
                }
                return;
            }
            case 4: {
                TimeLimit.drawBackdrop(g);
                return;
            }
            case 5: {
                SpriteRenderer.fillScreen(g, 0xffffff);
                return;
            }
            case 7: {
                // The message-list layout adds the status panels on top of the animated
                // background.
                drawBackground(g, true);
                MessageQueue.paint(g);
                return;
            }
            default: drawBackground(g, true);
                SpriteRenderer.drawImageFrame(g, SpriteRenderer.screenWidth/2, 0, 0);
                return;
        }
    }
    public static void drawOverlay(Graphics g, MenuPage menu) {
        switch (menu.layout) {
            case 3: {
                g.setColor(0x808080);
                SpriteRenderer.drawHatch(g, 0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight);
                SpriteRenderer.drawTiledFrame(g, menu.viewLeft, menu.viewTop, menu.viewWidth, menu.viewHeight, 7, 60, SpriteRenderer.getColor(12));
                break;
            }
            case 8: {
                SpriteRenderer.drawTiledFrame(g, menu.viewLeft, menu.viewTop, menu.viewWidth, menu.viewHeight, 8, 60, 0xF2E9DA);
                Cursor task = TaskQueue.current();
                // The sprite is placed one frame-8 size above and to the left of the view, and the
                // current task's anchorX picks it.
                SpriteRenderer.drawSprite(g, menu.viewLeft - SpriteRenderer.getFrameWidth(8),
                    menu.viewTop - SpriteRenderer.getFrameHeight(8),
                    task.anchorX, 0);
                break;
            }
            default:
        }
        // Items are painted after any hatch and frame, so they appear on top.
        menu.paint(g);
    }
    public static void drawButtons(Graphics g, MenuPage menu) {
        // The clip is reset first so that arrows and softkeys at the screen edge are not cut off
        // by a clip left over from the menu.
        SpriteRenderer.resetClip(g);
        switch (menu.layout) {
            case 4: return;
            default: {
                final int left = menu.getSelectedCommand();
                final int right = menu.getSoftkeyMode();
                // scroll list arrows
                if (menu.canScrollDown)
                    SpriteRenderer.drawSpriteAnchored(g, SpriteRenderer.screenWidth/2 + 2, SpriteRenderer.screenHeight, 18, 2, Graphics.BOTTOM|Graphics.LEFT);
                if (menu.canScrollUp)
                    SpriteRenderer.drawSpriteAnchored(g, SpriteRenderer.screenWidth/2 - 2, SpriteRenderer.screenHeight, 18, 0, Graphics.BOTTOM|Graphics.RIGHT);
                // softkey buttons
                if (left != -1) SpriteRenderer.drawSpriteAnchored(g, menu.pageWidth, menu.pageHeight, 121, left, Graphics.BOTTOM|Graphics.LEFT);
                if (right != -1) SpriteRenderer.drawSpriteAnchored(g, menu.pageX, menu.pageY, 121, right, Graphics.BOTTOM|Graphics.RIGHT);
                return;
            }
        }
    }
    
    public static byte[] defaultConfig() {
        // Returns 15 settings bytes. Indices not set below stay 0, indices 4 and 5 start at 50,
        // and index 14 starts at -1.
        byte[] defaults = new byte[15];
        defaults[6] = 1;
        defaults[7] = 0;
        defaults[9] = 2;
        defaults[10] = 1;
        defaults[11] = 1;
        defaults[12] = 1;
        defaults[13] = 1;
        defaults[14] = -1;
        defaults[4] = 50;
        defaults[5] = 50;
        return defaults;
    }
}
