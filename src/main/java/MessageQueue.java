/*
 * Keeps a shared, static list of requirement notices for the player, sorted so that higher type
 * numbers come first. Game code adds notices with enqueue and removes them with remove or dismiss.
 * showMessage sets the current notice and starts a countdown, and tick hides it once the countdown
 * runs out. tick also drops the first notice once it is satisfied. flush removes every satisfied
 * notice and either lets the current notice trigger or pushes a layout-7 menu that lists the rest.
 * paint draws the status panels that go with that menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A queue of requirements that the user must satisfy, kept ordered by type (highest first).
 * <p>A requirement can optionally hold objects that are related to it; it is removed once it is satisfied.</p>
 */
public final class MessageQueue {
    // Properties:
    public static Vector messages;
    
    /** The currently displayed requirement, or <code>null</code> if none. */
    public static Requirement current;
    
    /**
     * Milliseconds left before current is hidden. showMessage sets it to 4000 and tick takes 100
     * off per call, so a notice stays up for 40 ticks.
     */
    public static int timer;
    
    private MessageQueue() {}
    
    // Methods:
    
    /** Draws the status panels and the bottom bar. */
    public static void paint(Graphics g) {
        // The left panel shows net spending: expense minus income. A negative result picks frame
        // 99 for the lower half, otherwise frame 98. The number is capped at 9999 on the high side
        // only.
        if (LevelTable.isFlagBit(50)) {
            int move = GameWorld.expense - GameWorld.income;
            SpriteRenderer.drawImageFrame(g, 0, 0, 97);
            SpriteRenderer.drawImageFrame(g, 0, SpriteRenderer.getFrameHeight(97), (move < 0) ? 99 : 98);
            
            SpriteRenderer.drawNumber(g, 56, 7, ResourceManager.countOf(0), 24, 96);
            SpriteRenderer.drawNumber(g, 47, 20, Math.min(move, 9999), 24, 96);
        }
        
        if (LevelTable.isFlagBit(49)) {
            SpriteRenderer.drawImageFrame(g, SpriteRenderer.screenWidth, 0, 100);
            SpriteRenderer.drawNumber(g, SpriteRenderer.screenWidth - 18, 7, GameWorld.getPlayer().getResourceTotal(), 24, 96);
        }
        
        SpriteRenderer.drawStretchedH(g, 0, SpriteRenderer.screenHeight, SpriteRenderer.screenWidth, 9);
    }
    
    public static void checkPlayerTurn() {
        // If the current player's capital is more than 10 pixels from the view offset on either
        // axis, a 200-long centring cursor is queued. The method then returns, so it does not
        // switch units in this call.
        GameMap oldPlayer = GameWorld.getPlayer();
        if (GameWorld.getPlayer().capital != null) {
        	Cursor c = new Cursor(16);
        	c.centerOn(oldPlayer.capital);
            c.duration = 200;
            if (Math.abs(c.targetX - oldPlayer.offsetX) > 10 || Math.abs(c.targetY - oldPlayer.offsetY) > 10) {
                TaskQueue.enqueue(c);
                return;
            }
        }
        if (GameApp.getScreen() == 1) {
	        // Searches forward from the current unit and wraps with modulo count. The search runs
	        // i from 1 to count-1, so the current unit is never picked again. For example, with
	        // start 3 and count 5 it checks units 4, 0, 1 and 2 in that order.
	        int start = GameWorld.indexOfUnit(GameWorld.getPlayer());
	        int count = GameWorld.getUnitCount();
	        // switch to the next unit that has its flag set
	        for (int i = 1; i < count; i++) {
	            GameMap n;
	            if ((n=GameWorld.getUnit((start + i) % count)).fogOfWar) {
	                GameWorld.setPlayer(n);
	                if (n.capital != null) {
	                    MapView.centerOn(n.capital);
					}
	                MapView.resetScroll();
	                MapView.recalcPath();
	                MapView.updateScroll();
	                HudRenderer.setMessage(n.name);
	                return;
	            }
	        }
        }
    }
    
    public static boolean isShowing(BoardPiece m) {
        if (MapView.getCursorUnit() == m ||
                MapView.getCursorStructure() == m)
            return true;
        return false;
    }
    
    /** Adds a requirement of the given type, or adds the object to the existing requirement of that type. */
    public static void enqueue(final byte type, final BoardPiece m, boolean prompt) {
        // Flag bit 48 gates every notice. Type 4 also needs bit 56, and types 9 and 10 also need
        // bit 55.
        if (!LevelTable.isFlagBit(48)) return;
        switch (type) {
            case 4: if (!LevelTable.isFlagBit(56)) return; break;
            case 9: case 10: if (!LevelTable.isFlagBit(55)) return; break;
        }
        
        int max = messages.size();
        Requirement other;
        // Searches from the end for a notice of the same type, so each type is kept in only one
        // entry. A null piece, or one already in the list, just re-arms the notice without
        // prompting. A new piece is added, and the prompt is shown only if the notice was not
        // already done.
        while (--max >= 0) {
            other = (Requirement)messages.elementAt(max);
            if (other.type == type) {
                if ((other.items != null && other.items.contains(m)) || m == null) {
                    other.done = false;
                    return;
                }
                other.addItem(m);
                if (!other.done && prompt) showMessage(other);	// subsequent notification
                other.done = false;
                return;
            }
        }
        
        final Requirement layer = new Requirement(type);
        layer.addItem(m);
        
        if (!LevelTable.isFlagBit(48)) return;
        
        messages.addElement(layer);
        max = messages.size();
        Requirement cur;
        Requirement prev;
        // bubble sort by descending type
        do {
            boolean ordered = true;
            for (int i = max; --i != 0; ) {
                cur = (Requirement)messages.elementAt(i);
                prev = (Requirement)messages.elementAt(i-1);
                if (prev.type < cur.type) {
                    messages.setElementAt(cur, i-1);
                    messages.setElementAt(prev, i);
                    ordered = false;
                }
            }
            --max;
            if (ordered) break;
        } while (true);
        
        if (prompt) showMessage(layer);		// first notification
    }
    
    public static void remove(byte type, BoardPiece m) {
        int max = messages.size();
        Requirement layer;
        while (--max >= 0) {
            layer = (Requirement)messages.elementAt(max);
            if (layer.type == type) {
                // With a piece given, the notice is dropped only once removing that piece leaves
                // it satisfied. With null, the notice of that type is dropped regardless. current
                // is cleared so that it never points at a dropped entry.
                if (m != null) {
                    layer.removeItem(m);
                    if (!layer.isSatisfied()) continue;
                }
                if (current == layer) current = null;
                messages.removeElementAt(max);
                break;
            }
        }
    }
    
    /**
     * Unlike remove, this keeps the entry in the queue but empties it and marks it done. The
     * return value tells whether a notice of that type was found.
     */
    public static boolean dismiss(byte type) {
        int max = messages.size();
        Requirement layer;
        while (--max >= 0) {
            if ((layer = (Requirement)messages.elementAt(max)).type == type) {
                if (layer.items != null) layer.items.removeAllElements();
                layer.done = true;
                return true;
            }
        }
        return false;
    }
    
    private static void showMessage(Requirement layer) {
        QuestScript.triggerHint(7);
        current = layer;
        timer = 4000;
        // Type 1 becomes current and starts the countdown, but gets no HUD text and no sound.
        switch (layer.type) {
            case 1:	return;
            default:
                HudRenderer.setMessage(layer.title);
                SoundManager.play(26);
        }
    }
    
    /** Handle periodic events: hide the visible requirement, or remove the first requirement once it is satisfied. */
    public static void tick(boolean active) {
        // While a notice is showing, nothing is removed. Satisfied notices are only taken off the
        // front when nothing is displayed and active is true.
        if (current != null) {
            if ((timer -= 100) <= 0)
                current = null;
        } else if (active && messages.size() != 0) {
            Requirement next = (Requirement)messages.firstElement();
            if (next.isSatisfied()) remove(next.type, null);
        }
    }
    
    public static void flush() {
        for (int i = 0; i < messages.size(); i++) {
            Requirement q = (Requirement)messages.elementAt(i);
            if (q.isSatisfied()) {
                remove(q.type, null);
                // Steps back one index because removeElementAt shifted the next entry into slot i.
                i--;
            }
        }
        // Zeroing the timer makes the next tick hide current. If current's trigger returns true,
        // no list menu is pushed.
        timer = 0;
        if (current != null && current.trigger()) return;
        if (messages.size() == 0) return;
        // Layout 7 makes SceneHelper draw MessageQueue.paint behind the list and leave top margin
        // for its panels. Items are added in queue order, highest type first.
        MenuPage menu = new MenuPage();
        menu.rightId = 12289;
        menu.softkeyType = 2;
        menu.layout = 7;
        for (int i = 0; i < messages.size(); i++) {
            Requirement q = (Requirement)messages.elementAt(i);
            menu.addItem(new RequirementItem(q));
        }
        GameApp.pushScreen(menu);
    }
}
