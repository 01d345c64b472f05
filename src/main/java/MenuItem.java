import javax.microedition.lcdui.Graphics;

/**
 * A displayable component that can be placed on a menu screen.
 */
public abstract class MenuItem {
    /** Containing menu. */
    protected MenuPage owner;
    
    /** Whether the widget is finished. */
    protected boolean finished = false;
    
    /** Whether the widget is visible. */
    public boolean visible = true;
    
    /** State indication for the widget. */
    protected int state = 0;
    
    /**
     * Only subclasses create items.
     */
    protected MenuItem() {}
    
    public final void setOwner(MenuPage owner) {
        this.owner = owner;
    }
    
    /**
     * MenuPage calls this on every layout and whenever the selection changes. Subclasses set
     * state, the item's height in pixels, here.
     */
    public void update() {}
    
    /** Whether the widget is finished. */
    public final boolean isFinished() {
        // MenuPage treats finished items as selection stops and centres them when they are
        // selected.
        return finished;
    }
    
    public final boolean isCurrent() {
        // Needs an owner, which MenuPage.layout sets. Before that, owner is null and this throws.
        return (this == owner.getSelectedItem());
    }
    
    public final void setState(int state) {
        this.state = state;
    }
    
    /**
     * Height in pixels that MenuPage uses for item offsets, content height and scrolling.
     */
    public final int getState() {
        return state;
    }
    
    public int getKind() {
        return -1;
    }
    
    public boolean handleKey(int code, boolean repeat) {
        return false;
    }
    
    public boolean isModal() {
        return false;
    }
    
    /** Paints the widget. */
    public void paint(Graphics g) {}
}
