/*
 * A board piece that moves between GameMap boards through a small state machine kept in state: 0
 * is idle, 1 leaves toward a point five units along its heading, 2 arrives from the opposite side
 * at startX/startY, 3 detaches at the board's home point with jittered offsets, and 4 is entered
 * through resetFlows and drawn with a fixed sprite. moveTo starts a transfer, and performAction
 * ends a step and picks the next one by action code: 1 leads to state 3, 3 leads to state 2, 4
 * removes the walker, and 2 handles arrival, including level messages and objectives. draw chooses
 * frames from kind and mode and adds a bobbing offset.
 */
import javax.microedition.lcdui.Graphics;

public final class Walker extends BoardPiece {
	/**
	 * Picks the base sprite frame (0 gives 176, 1 gives 177) and, for facing 0, the capacity.
	 */
	public byte kind;
	/**
	 * A direction index passed to GameWorld deltas; it also selects the facing frame.
	 */
	public byte mode = 0;
	public GameMap target;
	public int startX, startY;
	/**
	 * Sub-tile shifts applied in draw; restore copies them into moveX and moveY.
	 */
	public int offsetX, offsetY;
	int moveX, moveY;
	byte state;

	public Walker(byte kind) {
		this(kind, (byte) 0);
	}

	public Walker(byte kind, byte facing) {
		this.kind = kind;
		this.facing = facing;
	}
	
	public final boolean positionAt(GameMap map, int x, int y) {
		// True when the cell is off the map or its tile is hidden.
		return !map.inBounds(x, y) || map.tiles[x][y].isHidden();
	}

	public final boolean placeOnMap() {
		return true;
	}

	public final int getCapacity() {
		// Facing 0 depends on kind and unlock bits, facing 2 always gives 6, and other facings
		// give 0.
		switch (facing) {
		case 0:
			switch (kind) {
			case 1:
				// Unlock bit 5 takes precedence over bit 4: 6, then 5, else 4.
				if (LevelTable.isUnlockBit(5)) {
					return 6;
				}
				if (LevelTable.isUnlockBit(4)) {
					return 5;
				}
				return 4;
			default:
				return 0;
			}
		case 2:
			return 6;
		case 3:
		case 1:
			break;
		}
		return 0;
	}

	public final void moveTo(GameMap dest) {
		if (dest != board) {
			if (target != null) {
				target.unplaceWalker(this);
			}
			// If placement fails and the walker has no board yet, it is removed instead of being
			// left detached.
			if (!dest.placeWalker(this) && board == null) {
				GameMap.removeWalker(this);
				return;
			}
			// A walker with no board enters through the arrival state; one already on a board
			// first leaves toward dest.
			if (board == null) {
				board = dest;
				moveX = startX;
				moveY = startY;
				setState((byte) 2);
			} else {
				target = dest;
				setState((byte) 1);
			}
		}
	}

	public final void resetFlows() {
		super.resetFlows();
		setState((byte) 4);
		if (facing == 0) {
			// Only facing 0 walkers vibrate, for 1000 passed to ErrorAlert.vibrate.
			ErrorAlert.vibrate(1000);
		}
	}

	public final boolean isIdle() {
		if (state == 0) {
			return true;
		}
		return false;
	}

	private void setState(byte newState) {
		state = newState;
		switch (state) {
		case 1:
			updateAnimation();
			// The leaving target lies five units from x/y along the heading that updateAnimation
			// chose just before.
			moveX = x + GameWorld.getDeltaX(mode) * 5;
			moveY = y + GameWorld.getDeltaY(mode) * 5;
			offsetX = 0;
			offsetY = 0;
			break;
		case 2:
			board = target;
			moveX = startX;
			moveY = startY;
			offsetX = 0;
			offsetY = 0;
			updateAnimation();
			// The start point is five units behind the arrival point, on the side opposite the
			// heading, so the walker moves in toward startX/startY.
			x = moveX + GameWorld.getDeltaX(GameWorld.getOppositeDirection(mode)) * 5;
			y = moveY + GameWorld.getDeltaY(GameWorld.getOppositeDirection(mode)) * 5;
			break;
		case 3:
			x = board.homeX;
			y = board.homeY;
			final int dx = offsetX = board.jitterX;
			offsetY = board.jitterY + 75;
			moveX = dx;
			moveY = 100;
			board = null;
			// snap all offsets to multiples of 4
			offsetX = (offsetX / 4) << 2;
			offsetY = (offsetY / 4) << 2;
			moveX = (moveX / 4) << 2;
			moveY = (moveY / 4) << 2;
			break;
		case 4:
			mode = 0;
			break;
		}
	}

	final void updateAnimation() {
		switch (state) {
		case 1:
			// The heading is chosen by comparing x with the board height minus y.
			if (x < board.height - y) {
				mode = 3;
			} else {
				mode = 2;
			}
			break;
		case 2:
			if (moveX < board.height - startY) {
				mode = 1;
			} else {
				mode = 0;
			}
			break;
		}
	}

	final void performAction(int action) {
		// Falls back to idle first; actions 1 and 3 replace it at once, and action 2 may do so
		// through resetFlows.
		state = 0;
		switch (action) {
		case 1:
			setState((byte) 3);
			return;
		case 2:
			{
				GameMap boardRef = board;
				Walker walker = this;
				// Kind 0 on a team 1 board builds a site and stops.
				if (kind == 0 && boardRef.team == 1) {
					boardRef.createSite((byte) 0);
					walker.resetFlows();
				}
				switch (GameWorld.levelIndex) {
				case 3:
					if (walker.kind == 1 && walker.facing == 2 && GameWorld.indexOfUnit(walker.board) == 0) {
						Cursor cursor;
						switch (GameState.level) {
						// Level 18 queues its messages, adds two objectives, then moves to level
						// 19 and sets flag bits 4 and 52.
						case 18:
							(cursor = new Cursor()).addText(TextBundle.getString(65654), 1, 0, 0);
							cursor.addIcon(91);
							TaskQueue.enqueue(cursor);
							
							(cursor = new Cursor()).addText(TextBundle.getString(65655), 1, 0, 0);
							cursor.addIcon(89);
							TaskQueue.enqueue(cursor);

							(cursor = new Cursor()).addText(TextBundle.getString(65656), 1, 0, 0);
							cursor.addIcon(91);
							TaskQueue.enqueue(cursor);

							(cursor = new Cursor()).addText(TextBundle.getString(65657), 1, 0, 0);
							cursor.addIcon(89);
							TaskQueue.enqueue(cursor);
							
							(cursor = new Cursor(16)).addText(TextBundle.getString(65658), 1, 0, 0);
							cursor.addIcon(91);
							TaskQueue.enqueue(cursor);

							(cursor = new Cursor(16)).addText(TextBundle.getString(65659), 1, 0, 0);
							cursor.addIcon(89);
							TaskQueue.enqueue(cursor);

							(cursor = new Cursor(18)).addText(TextBundle.getString(65660), 1, 0, 0);
							cursor.addIcon(93);
							TaskQueue.enqueue(cursor);

							(cursor = new Cursor(18)).addText(TextBundle.getString(65661), 1, 0, 0);
							cursor.addIcon(89);
							TaskQueue.enqueue(cursor);

							(cursor = new Cursor(18)).addText(TextBundle.getString(65662), 1, 0, 0);
							cursor.addIcon(93);
							TaskQueue.enqueue(cursor);

							(cursor = new Cursor(18)).addText(TextBundle.getString(65663), 1, 0, 0);
							cursor.addIcon(89);
							TaskQueue.enqueue(cursor);

							(cursor = new Cursor(18)).addText(TextBundle.getString(65664), 1, 0, 0);
							cursor.addIcon(93);
							TaskQueue.enqueue(cursor);

							(cursor = new Cursor(18)).addText(TextBundle.getString(65665), 1, 0, 0);
							cursor.addIcon(89);
							TaskQueue.enqueue(cursor);

							(cursor = new Cursor(18)).addText(TextBundle.getString(65666), 1, 0, 0);
							cursor.addIcon(93);
							TaskQueue.enqueue(cursor);

							(cursor = new Cursor(18)).addText(TextBundle.getString(65667), 1, 0, 0);
							cursor.addIcon(91);
							TaskQueue.enqueue(cursor);

							(cursor = new Cursor(18)).addText(TextBundle.getString(65668), 1, 0, 0);
							cursor.addIcon(89);
							TaskQueue.enqueue(cursor);

							(cursor = new Cursor(18)).addText(TextBundle.getString(65669), 1, 0, 0);
							cursor.addIcon(93);
							TaskQueue.enqueue(cursor);

							(cursor = new Cursor()).addText(TextBundle.getString(65670), 1, 0, 0);
							cursor.addIcon(91);
							TaskQueue.enqueue(cursor);
							// sizeX is set after enqueue; the queued object is the same one being
							// changed.
							cursor.sizeX = 10;
							
							(cursor = new Cursor()).addText(TextBundle.getString(65671), 1, 0, 0);
							cursor.addIcon(89);
							TaskQueue.enqueue(cursor);
							cursor.sizeX = 20;

							Objective row;

							row = new Objective(1 << 12, 11, 65557, 4, null);
							GameState.gameListeners.addElement(row);

							row = new Objective(1 << 12 | 1 << 13 | 1 << 14, 10, 65575, 1, new Integer(1));
							GameState.gameListeners.addElement(row);

							GameState.level = 19;
							LevelTable.setFlagBit(4, true);
							LevelTable.setFlagBit(52, true);
							(cursor = new Cursor()).addText(TextBundle.getString(102), 1, 0, 0);
							TaskQueue.enqueue(cursor);
							break;
						case 19:
							// Levels 19 and 22 queue the same two messages only when resource
							// state 0 is above 1000.
							if (ResourceManager.stateBits(0) > 1000) {
								(cursor = new Cursor()).addText(TextBundle.getString(65672), 1, 0, 0);
								cursor.addIcon(93);
								TaskQueue.enqueue(cursor);

								(cursor = new Cursor(32)).addText(TextBundle.getString(65673), 1, 0, 0);
								cursor.addIcon(91);
								TaskQueue.enqueue(cursor);
							}
							break;
						case 22:
							if (ResourceManager.stateBits(0) > 1000) {
								(cursor = new Cursor()).addText(TextBundle.getString(65672), 1, 0, 0);
								cursor.addIcon(93);
								TaskQueue.enqueue(cursor);

								(cursor = new Cursor(32)).addText(TextBundle.getString(65673), 1, 0, 0);
								cursor.addIcon(91);
								TaskQueue.enqueue(cursor);
							}
							break;
						}
					}
					// A kind 1, facing 2 walker reaching unit 3 stops there.
					if (walker.kind == 1 && walker.facing == 2 && GameWorld.indexOfUnit(walker.board) == 3 && walker != null) {
						walker.resetFlows();
					}
					break;
				}
				// Every action 2 that gets this far reports the move to TaskManager, whatever the
				// level.
				TaskManager.onItemMoved(this, board);
				return;
			}
		case 3:
			setState((byte) 2);
			return;
		case 4:
			GameMap.removeWalker(this);
			break;
		}
	}

	/** Rebuilds the movement state after loading: a ship at sea sails on from its offsets, one in a harbour entry restarts it. */
	final void restore() {
		// States 1 and 2 overwrite these in setState; other states keep the copied offsets as
		// their movement values.
		moveX = offsetX;
		moveY = offsetY;
		if (state == 1 || state == 2) {
			setState(state);
		}
	}

	public final int getBaseFrame() {
		switch (kind) {
		case 0:
			return 176;
		case 1:
			return 177;
		}
		return -1;
	}

	public final int getFacingFrame() {
		// Modes 0 to 3 map to frame offsets 16, 32, 48 and 0; any other mode gives -1.
		switch (mode) {
		case 0:
			return 16;
		case 1:
			return 32;
		case 2:
			return 48;
		case 3:
			return 0;
		}
		return -1;
	}

	public final void draw(Graphics g, int x, int y) {
		switch (state) {
		case 4:
			SpriteRenderer.drawSprite(g, x, y, 185, mode);
			break;
		default:
			// vertical bobbing from a fixed-point angle; 411774 is a full turn
			int phase = ((GameWorld.time & 2047) * 205887) >> 10;
			// Every 5 units of x add half a turn, so neighbouring walkers bob out of step.
			int angle = (205887 * this.x / 5 + phase) % 411774;
			// A sine result of 65536 yields a bob of 2.
			int bob = ((BitUtil.sine(angle) << 1) / 65536);
			// Both shifts reduce to whole multiples: shiftX is twice offsetX and shiftY equals
			// offsetY, so offsetX 4 gives shiftX 8.
			int shiftX = (this.offsetX * 44 / 2) / 11;
			int shiftY = (this.offsetY * 22 / 2) / 11;
			SpriteRenderer.drawSprite(g, (x + shiftX) + (shiftY << 1),
					(y + shiftY) - shiftX / 2 + bob, getBaseFrame(),
					getFacingFrame());
			if (this.mover != null) {
				// The mover is drawn at the unshifted position, without bob.
				this.mover.draw(g, x, y);
			}
			break;
		}
	}

	public final void paint(Graphics graphics) {
	}
}
