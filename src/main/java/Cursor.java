/**
 * Queued presentation effect
 */
public final class Cursor {

    /** Stored property flags */
    private int flags;

    private MenuPage menu;

    public int anchorX = -1;

    public int sizeX;

    private int boundX = -1;

    private int boundY = -1;

    public int targetX = -1;

    public int targetY = -1;

    private int lastTick;

    public int duration = 0;

    private GameMap owner;

    private static int DEFAULT_DURATION = 1500;

    /** Update camera position */
    public final void applyPosition() {
        // Time since show() stamped lastTick.
        int elapsed = (GameApp.frameTime - lastTick);

        GameWorld.getPlayer().offsetX = BitUtil.interpolate(1, boundX, targetX, elapsed, duration);
        GameWorld.getPlayer().offsetY = BitUtil.interpolate(1, boundY, targetY, elapsed, duration);
        // Past the duration the queue advances by itself only without a menu. With a menu,
        // advancing waits for a button through handleAction or handleKeyCode.
        if (elapsed > duration) {
            if (menu == null) {
                TaskQueue.advance();
            }
        }
    }

    /** Start the effect */
    public final void show() {
        MapView.resetScroll();
        if (owner != null && owner != GameWorld.getPlayer()) {
            GameWorld.setPlayer(owner);
        }
        if (duration == 0) {
            // -1 marks an unset coordinate, so a sum of -4 with all four unset means no camera
            // move and the duration stays 0.
            if (boundX + boundY + targetX + targetY != -4) {
                duration = DEFAULT_DURATION;
            }
        }
        // Unset endpoints fall back to the current offset, so setting only one end moves from or
        // to where the camera is.
        if (boundX == -1) {
            boundX = GameWorld.getPlayer().offsetX;
        }
        if (boundY == -1) {
            boundY = GameWorld.getPlayer().offsetY;
        }
        if (targetX == -1) {
            targetX = GameWorld.getPlayer().offsetX;
        }
        if (targetY == -1) {
            targetY = GameWorld.getPlayer().offsetY;
        }
        if (menu != null) {
            // Flag 32 offers actions 18 and 19, which report true or false to QuestScript.
            // Otherwise 16 confirms, and 17 is added when flag 16 allows skipping.
            if ((flags & 32) != 0) {
                menu.leftId = 18;
                menu.focusType = 1;
                menu.rightId = 19;
                menu.softkeyType = 0;
            } else {
                menu.selectId = 16;
                menu.leftId = 16;
                menu.focusType = 1;
                menu.rightId = -1;
                menu.softkeyType = -1;
                if (isExpanded()) {
                    menu.rightId = 17;
                    menu.softkeyType = 0;
                }
            }
            GameApp.pushScreen(menu);
        }
        // The low four bits are the effect type. Type 0 plays track 2, every other type track 1.
        switch (flags & 15) {
            case 0:
                SoundManager.setTrack(2);
                break;
            default:
                SoundManager.setTrack(1);
        }
        lastTick = GameApp.frameTime;
    }

    /** Move the camera to the target position */
    public final void restorePosition() {
        GameWorld.getPlayer().offsetX = targetX;
        GameWorld.getPlayer().offsetY = targetY;
    }

    /**
     * Add a text message
     */
    public final void addText(String text, int type, int colorTop, int colorBottom) {
        TextItem item;
        item = new TextItem(text, 1, type);
        item.setStyle((byte) 0, colorTop, colorBottom);
        ensureMenu().addItem(item);
    }

    /**
     * Append a separator after existing messages
     */
    public final void clearMessage() {
        // A separator is added only between messages, never before the first.
        if (menu != null && menu.getItemCount() > 0) {
            ensureMenu().addItem(new HeaderItem());
        }
    }

    public final void setOwner(GameMap owner) {
        this.owner = owner;
    }

    /**
     * Start the camera move at the element
     */
    public final void attachTo(Widget element) {
        if (element == null) {
            return;
        }
        if (element instanceof BoardPiece) {
            GameMap board = ((BoardPiece) element).board;

            owner = board;
        }
        // Isometric projection: a tile maps to 22*(x+y), 11*(y-x), less half the screen to centre
        // it. Tile (3,5) on a 240-wide screen gives x = 176 - 120 = 56.
        boundX = 22 * (element.getTileX() + element.getTileY()) - (SpriteRenderer.screenWidth / 2);
        boundY = 11 * (element.getTileY() - element.getTileX()) - (SpriteRenderer.screenHeight / 2);
        if (element instanceof Building) {
            Building b = (Building) element;
            int w = b.getStat(10);
            int h = b.getStat(11);
            // Buildings are lifted by half of (w+h)*22. For example, w=2 and h=3 lift them 55
            // pixels.
            boundY -= (w + h) * 22 / 2;
        }
    }

    /**
     * End the camera move at the element, kept within the map
     */
    public final void centerOn(Widget element) {
        if (element == null) {
            return;
        }
        if (element instanceof BoardPiece) {
            GameMap board = ((BoardPiece) element).board;

            owner = board;
        }
        targetX = 22 * (element.getTileX() + element.getTileY()) - (SpriteRenderer.screenWidth / 2);
        targetY = 11 * (element.getTileY() - element.getTileX()) - (SpriteRenderer.screenHeight / 2);
        if (element instanceof Building) {
            Building b = (Building) element;
            int w = b.getStat(10);
            int h = b.getStat(11);
            targetY -= (w + h) * 22 / 2;
        }

        // MapView.constrainUnit works on the player's offsets, so the target is written there,
        // clamped, read back, and the live offsets are restored untouched.
        int ox;
        int oy;
        GameMap player = GameWorld.getPlayer();
        ox = player.offsetX;
        oy = player.offsetY;
        player.offsetX = targetX;
        player.offsetY = targetY;
        MapView.constrainUnit();
        targetX = player.offsetX;
        targetY = player.offsetY;
        player.offsetX = ox;
        player.offsetY = oy;
    }

    /** Insert a title line at the top */
    public final void addIcon(int type) {
        MenuPage overlay = ensureMenu();
        TextItem icon;
        icon = new TextItem(TextBundle.getString(type + 65660), 1);
        icon.setStyle((byte) 1, 16762369, 0);
        // Index 0 puts the title above messages added earlier.
        overlay.insertItem(icon, 0);
    }

    /** Returns if the skip option is offered */
    public final boolean isExpanded() {
        if ((flags & 16) != 0) {
            return true;
        }
        return false;
    }

    /** Returns the type of effect */
    public final int getType() {
        return flags & 15;
    }

    /** Returns if a message menu exists */
    public final boolean hasMenu() {
        if (menu != null) {
            return true;
        }
        return false;
    }

    /** Get or create overlay menu */
    private MenuPage ensureMenu() {
        // The menu is built on first use. Types 1 and 2 fit it to the screen.
        if (menu == null) {
            menu = new MenuPage();
            menu.layout = 8;
            switch (flags & 15) {
                case 1:
                case 2:
                    menu.fitToScreen = true;
                    break;
                default:
                    menu.fitToScreen = false;
            }
        }
        return menu;
    }

    /** Handle shared buttons */
    public static boolean handleKeyCode(int code) {
        switch (code) {
            case 6:
            case 7:
            case 8:
                TaskQueue.advance();
                return true;
        }
        return false;
    }

    public static void handleAction(int action) {
        switch (action) {
            case 16:
                TaskQueue.advance();
                return;
            case 17:
                // Skips instead of advancing one step.
                TaskQueue.skipFinished();
                return;
            case 18:
                QuestScript.showResult(true);
                TaskQueue.advance();
                return;
            case 19:
                QuestScript.showResult(false);
                TaskQueue.advance();
                return;
        }
    }

    public Cursor() {
    }

    /**
     * Construct a script effect
     */
    public Cursor(int mode) {
        this();
        flags = mode;
    }
}
