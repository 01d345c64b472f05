import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import net.rim.device.api.system.Application;
import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.system.TrackwheelListener;

/*
 * The game canvas used to display the game.
 */

public final class GameCanvas extends Canvas implements GlobalEventListener, KeyListener, TrackwheelListener {

	/*
	 * Create a new game canvas object.
	 */
	public GameCanvas() {
		// Enable the canvas for full screen mode.

		setFullScreenMode(true);

		// Add key and trackwheel event listeners as well as global event
		// listener.
		Application.getApplication().addKeyListener(this);
		Application.getApplication().addTrackwheelListener(this);
		Application.getApplication().addGlobalEventListener(this);
	}
	
	/**
	 * Any other global event is ignored.
	 */
	public final void eventOccurred(long eventGuid, int data0, int data1, Object object0, Object object1) {
		// Pause the game when this global event arrives.
		if (eventGuid == 5961289116197897667L) {
			GameApp.instance.pauseApp();
		}
	}
	
	/*
	 * Paint the canvas.
	 */
	protected final void paint(Graphics g) {
		// Drawing is delegated entirely to GameApp.
		GameApp.paint(g);
	}

	/*
	 * Handle key pressed events.
	 */
	protected final void keyPressed(int keyCode) {
		KeyState.setKey(keyCode, true);
	}

	/*
	 * Handle key released events.
	 */
	protected final void keyReleased(int keyCode) {
		KeyState.setKey(keyCode, false);
	}

	/*
	 * Pointer pressed events are ignored.
	 */
	protected final void pointerPressed(int x, int y) {
	}

	/*
	 * Pointer released events are ignored.
	 */
	protected final void pointerReleased(int x, int y) {
	}

	/*
	 * Pointer dragged events are ignored.
	 */
	protected final void pointerDragged(int x, int y) {
	}

	/*
	 * Pause the game when the canvas is hidden.
	 */
	protected final void hideNotify() {
		// Losing visibility always pauses, whatever the current game state.
		GameApp.instance.pauseApp();
	}

	/*
	 * Handle the event where the canvas is shown.
	 */
	protected final void showNotify() {
		// The size is re-read on every show because it may have changed while hidden.
		GameApp.setScreenSize(this.getWidth(), this.getHeight());
	}

	/*
	 * Handle the screen size change notification.
	 */
	protected final void sizeChanged(int width, int height) {
		GameApp.setScreenSize(width, height);
	}

	/*
	 * Key status event callback; not used.
	 */
	public final boolean keyStatus(int keyCode, int time) {
		// Returning true reports the event as consumed.
		return true;
	}

	/*
	 * Key repeat event callback; not used.
	 */
	public final boolean keyRepeat(int keyCode, int time) {
		return true;
	}

	/*
	 * Key release event callback for handling released keys.
	 */
	public final boolean keyUp(int keyCode, int time) {
		KeyState.setKey(keyCode, false);
		return true;
	}

	/*
	 * Key press event callback for handling pressed keys.
	 */
	public final boolean keyDown(int keyCode, int time) {
		KeyState.setKey(keyCode, true);
		return true;
	}

	/*
	 * Key character event callback; not used.
	 */
	public final boolean keyChar(char key, int status, int time) {
		return true;
	}

	/*
	 * Trackwheel click event callback. Reported as a press of key code -5.
	 */
	public final boolean trackwheelClick(int status, int time) {
		// The trackwheel press shares key code -5, so game logic reading that code also sees the
		// wheel.
		KeyState.setKey(-5, true);
		return true;
	}

	/*
	 * Trackwheel unclick event callback. Reported as a release of key code -5.
	 */
	public final boolean trackwheelUnclick(int status, int time) {
		KeyState.setKey(-5, false);
		return true;
	}

	/*
	 * Trackwheel roll event callback; not used.
	 */
	public final boolean trackwheelRoll(int amount, int status, int time) {
		return true;
	}
}
