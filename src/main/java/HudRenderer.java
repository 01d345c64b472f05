/*
 * Draws the HUD info for whatever the map cursor points at: a text caption, plus a framed row of
 * icon cells with progress bars and numbers. render builds the caption through setMessage only
 * when textBuffer is null, then fills the panel from the cursor unit, else the cursor structure,
 * else the cursor block. alignment, set by updateLayout from the map scroll, chooses a top-offset
 * (16) or bottom-anchored (32) placement, and resetLayout restores 32 and drops the cached
 * caption. renderItemRow lays out a cost row for resource keys against stock, sharing the
 * drawFrame and drawProgressBar primitives.
 */
import javax.microedition.lcdui.Graphics;

public final class HudRenderer {
	/**
	 * 16 places panels at the heights of frames 97 and 99 plus 6 from the top; 32 or any other
	 * value anchors them up from the bottom edge.
	 */
	static byte alignment;
	/**
	 * Null means no caption is laid out yet; render rebuilds it on the next frame.
	 */
	private static int[] textBuffer;
	private static String textSource;

	public static void resetLayout() {
		alignment = 32;
		textBuffer = null;
	}

	public static void setMessage(String text) {
		// The box lies between two side margins, each as wide as frame 121 plus 5, on a bottom
		// strip as tall as frame 9. For example, a screen 240 wide with frame 121 20 wide gives a
		// box width of 240 - 50 = 190.
		int wi =
				(SpriteRenderer.screenWidth - ((SpriteRenderer.getFrameWidth(
						121)
						+ 5) << 1));
		int fy =
				SpriteRenderer.getFrameHeight(9);
		textSource = TextBundle.stripEscapes(text);
		textBuffer =
				SpriteRenderer.initTextBox(textBuffer, textSource,
						1, SpriteRenderer.getFrameWidth(
						121)
								+ 5,
						SpriteRenderer.screenHeight - fy, wi, fy,
						1, 0xffffff, 0);
	}

	public static void updateLayout() {
		int fs = 0;
		// Only auto-scroll adds scrollY. At exactly half the screen height neither branch runs, so
		// the previous alignment is kept.
		if (MapView.isAutoScroll()) {
			fs += MapView.scrollY;
		}
		if (fs > SpriteRenderer.screenHeight / 2) {
			alignment = 16;
			return;
		}
		if (fs < SpriteRenderer.screenHeight / 2) {
			alignment = 32;
		}
	}

	public static void render(Graphics g) {
		// The caption is built once per cached buffer; clearing textBuffer through resetLayout
		// forces a new one.
		if (textBuffer == null) {
			if (MapView.getCursorUnit() != null) {
				setMessage(MapView.getCursorUnit().getName());
			} else if (MapView.getCursorStructure() != null) {
				String msg = null;
				Walker cs = MapView.getCursorStructure();
				// States 0 and 1 pick string 17 or 38 by kind, and other kinds leave msg null.
				// State 2 uses id 65536, or 65537 on level 6. Any other state passes null to
				// setMessage.
				switch (cs.state) {
				case 0:
				case 1: {
					switch (cs.kind) {
					case 0:
						msg = TextBundle.getString(17);
						break;

					case 1:
						msg = TextBundle.getString(38);
						break;
					}
					break;
				}
				case 2: {
					int blkId = 65536;
					switch (GameWorld.levelIndex) {
					case 6:
						blkId++;
						break;
					}
					msg = TextBundle.getString(blkId);
					break;
				}
				default:
					break;
				}
				setMessage(msg);
			} else if (MapView.getCursorBlock() != null) {
				if (MapView.getCursorBlock().getName() != null) {
					setMessage(MapView.getCursorBlock().getName());
				}
			}
		}
		if (textBuffer != null) {
			renderMessage(g);
			int xx = SpriteRenderer.getFrameWidth(114);
			int iy =
					SpriteRenderer.getFrameHeight(114);
			int baseY;
			// Same placement as renderItemRow. Bottom anchoring leaves room for the taller of
			// frames 121 and 9, for frame 96, for 9 pixels and for one icon height.
			switch (alignment) {
			case 16:
				baseY = SpriteRenderer.getFrameHeight(97)
						+ SpriteRenderer.getFrameHeight(
								99)
						+ 6;
				break;

			default:
				baseY = SpriteRenderer.screenHeight -
						Math.max(SpriteRenderer.getFrameHeight(
								121),
								SpriteRenderer.getFrameHeight(9)) -
						SpriteRenderer.getFrameHeight(96) -
						9 - iy;
				break;
			}
			// iw is the progress-bar offset under the icon, dy is the number offset, and fy is the
			// full cell height. Rows are fy + 5 apart and cells are xx + 3 apart.
			int iw = iy + 3;
			int dy = iw + 7;
			int fy = iw + 14;
			Building unit = MapView.getCursorUnit();
			MapObject block = MapView.getCursorBlock();
			Walker st = MapView.getCursorStructure();
			if (unit != null) {
				switch (unit.state) {
				case 0:
					switch (unit.kind) {
					default: {
						int ms = unit.getStat(7);
						int amount = unit.amountOf(0);
						int maxAmount = unit.getStat(15);
						boolean xb =
								maxAmount != 0;
						int slotCount = unit.getSlotCount();
						int slotPtr = 0;
						// An incomplete unit shows no slots on screen 3; on other screens its
						// first slot is skipped.
						if (!unit.isComplete()) {
							if (GameApp.getScreen() == 3) {
								slotCount = 0;
							} else {
								slotCount--;
								slotPtr++;
							}
						}
						int itemCount = slotCount;
						if (xb) {
							itemCount++;
						}
						if (ms != 0) {
							itemCount++;
						}
						if (itemCount != 0) {
							// More than four items use two rows (cols is the row count), with slot
							// cells spread over both rows and the specials in the columns after
							// them. For example, 5 slots plus ms and xb give itemCount 7, rowSlots
							// 3 and rowSpecials 1, so the panel is 4 cells wide.
							int cols = itemCount > 4 ? 2 : 1;
							int rowSlots =
									(slotCount + cols - 1) / cols;
							int rowSpecials =
									(itemCount - slotCount + cols - 1) /
									cols;
							// A bottom-anchored two-row panel is moved up by one row so that it
							// grows upward.
							if (alignment == 32) {
								baseY -= (cols - 1) * (fy + 5);
							}
							int panelW =
									(rowSlots + rowSpecials) * (xx + 3) -
									3;
							int baseX =
									(SpriteRenderer.screenWidth - panelW) / 2;
							int sx = baseX;
							int sy = baseY;
							drawFrame(g, sx, sy, panelW, cols * (fy + 5) - 5);
							// Slots left before wrapping to the second row.
							int remaining = rowSlots;
							for (int s = 0; s < slotCount; s++) {
								int itemId = unit.getSlot(slotPtr);
								int itemCount2 = unit.getSlotValue(itemId);
								SpriteRenderer.drawSprite(g, sx, sy, 114,
										ResourceManager.itemValue(itemId));
								HudRenderer.drawProgressBar(g, sx, sy + iw, itemCount2,
										unit.getStoreCapacity(), 101, 102);
								SpriteRenderer.drawNumber(g, sx + xx / 2,
										sy + dy, ResourceManager.displayAmount(
												itemId),
										3, 96);
								// remaining goes negative after the first wrap and never reaches 0
								// again, so all later slots stay on the second row.
								if (--remaining == 0) {
									sx = baseX;
									sy += fy + 5;
								} else {
									sx += xx + 3;
								}
								slotPtr++;
							}
							// Specials start to the right of the slot columns. ms sits on the
							// first row, and xb goes below it when there are two rows or beside it
							// when there is one.
							sx = baseX + rowSlots * (xx + 3);
							sy = baseY;
							if (ms != 0) {
								SpriteRenderer.drawSprite(g, sx, sy, 114, 3);
								SpriteRenderer.drawNumber(g, sx + xx / 2, sy + dy, ms,
										3, 96);
								if (cols == 1) {
									sx += xx + 3;
								}
							}
							if (xb) {
								if (cols > 1) {
									sy += fy + 5;
								}
								SpriteRenderer.drawSprite(g, sx, sy, 114, 4);
								HudRenderer.drawProgressBar(g, sx, sy + iw, amount,
										maxAmount, 101, 102);
								SpriteRenderer.drawNumber(g, sx + xx / 2, sy + dy, amount,
										3, 96);
							}
						}
						break;
					}

					case 1: {
						// unlocked holds this group's field-2 bits plus any bits the next group
						// adds, if there is one; unlocked2 does the same for field 3.
						int idx = unit.variant;
						int aidx = idx + 1;
						int groupIdx = LevelTable.getGroupCount();
						int unlocked = 0;
						int stock = LevelTable.getGroupValue(idx, 2);
						int reserved = LevelTable.getGroupValue(idx, 3);
						if (aidx < groupIdx) {
							unlocked = ~stock & LevelTable.getGroupValue(aidx, 2);
						}
						int unlocked2 = 0;
						int stock2 = reserved;
						if (aidx < groupIdx) {
							unlocked2 = ~reserved &
									LevelTable.getGroupValue(aidx, 3);
						}
						unlocked |= stock;
						unlocked2 |= stock2;
						// Hide categories whose value has reached 100.
						int pending = unlocked;
						for (int i = 0; pending != 0; pending >>>= 1, i++) {
							if (GameWorld.categoryValues[i] == 100) {
								unlocked &= ~(1 << i);
							}
						}
						// Field-3 bits that are also set in unit.height are not shown.
						unlocked2 &= ~unit.height;
						// One leading cell for the variant's own resource, plus one cell per
						// remaining bit in either set.
						int rowSlots = 1 + BitUtil.bitCount(unlocked) +
								BitUtil.bitCount(unlocked2);
						int panelW = (rowSlots * (xx + 3)) - 3;
						// Centered, but never closer than 6 pixels to the left edge.
						int sx = Math.max(6, (SpriteRenderer.screenWidth - panelW - 3)
								/ 2);
						int sy = baseY;
						if (rowSlots == 0) {
							return;
						}
						drawFrame(g, sx, sy, panelW, fy);
						SpriteRenderer.drawSpriteAnchored(g,
								sx + xx / 2,
								sy + iy / 2, 87,
								SpriteRenderer.packIndex(idx,
										GameWorld.classifyColumn(
												idx)),
								3);
						HudRenderer.drawProgressBar(g, sx, sy + iw,
								GameWorld.getPlayer().resourceCounts[idx][0],
								GameWorld.getPlayer().resourceCounts[idx][1],
								101, 102);
						SpriteRenderer.drawNumber(g, sx + xx / 2, sy + dy,
								GameWorld.getPlayer().resourceCounts[idx][0],
								3, 96);
						sx += xx + 3;
						int i = 0;
						while (unlocked != 0) {
							if ((unlocked & 1) != 0) {
								int max = GameWorld.categoryValues[i];
								SpriteRenderer.drawSprite(g, sx, sy, 114,
										ResourceManager.itemField(i << 16,
												1));
								// Categories already in this group's field 2 get background frame
								// 103, and categories added by the next group get 101.
								HudRenderer.drawProgressBar(g, sx, sy + iw, max,
										100, ((stock & (1 << i)) == 0 ? 101
												: 103),
										102);
								sx += xx + 3;
							}
							unlocked >>>= 1;
							i++;
						}
						i = 0;
						while (unlocked2 != 0) {
							if ((unlocked2 & 1) != 0) {
								SpriteRenderer.drawSprite(g, sx, sy, 114,
										LevelTable.getSpecValue(i,
												0, 3));
								// Same frame choice as above, based on this group's field-3 bits.
								SpriteRenderer.drawImageFrame(g, sx, sy + iw,
										(reserved & (1 << i)) == 0 ? 101
										: 103);
								sx += xx + 3;
							}
							unlocked2 >>>= 1;
							i++;
						}
						break;
					}
					}
				}
			} else if (st != null) {
				switch (st.state) {
				case 0: {
					int ms = 0;
					int amount = st.amountOf(0);
					int capacity = st.getCapacity();
					// Only a non-zero capacity yields the single storage cell; otherwise nothing
					// beyond the caption is drawn.
					boolean premade = capacity != 0;
					int itemCount = 0;
					if (premade) {
						itemCount++;
					}
					if (itemCount == 0) {
						return;
					}
					int panelW = (itemCount * (xx + 3)) - 3;
					int baseX = (SpriteRenderer.screenWidth - panelW) / 2;
					int sx = baseX;
					int sy = baseY;
					drawFrame(g, sx, sy, panelW, fy);
					SpriteRenderer.drawSprite(g, sx, sy, 114, 4);
					HudRenderer.drawProgressBar(g, sx, sy + iw, amount, capacity,
							101, 102);
					SpriteRenderer.drawNumber(g, sx + xx / 2, sy + dy, amount,
							3, 96);
					break;
				}
				default:
					break;
				}
			} else if (block != null) {
				switch (block.type) {
				case 64:
				case 65: {
					// One icon per bit set in both the block value and the player's team mask. The
					// frame is only one icon tall because no bars or numbers are drawn.
					int mask = block.value &
							GameWorld.getPlayer().getTeamMask();
					int itemCount = BitUtil.bitCount(mask);
					if (itemCount == 0) {
						return;
					}
					int panelW = (itemCount * (xx + 3)) - 3;
					int baseX = (SpriteRenderer.screenWidth - panelW) / 2;
					int sx = baseX;
					int sy = baseY;
					drawFrame(g, sx, sy, panelW, iy);
					for (int i = 0; mask != 0; mask >>>= 1, i++) {
						if ((mask & 1) != 0) {
							SpriteRenderer.drawSprite(g, sx, sy, 114,
									ResourceManager.itemValue(
											i << 16));
							sx += xx + 3;
						}
					}
					break;
				}

				default:
					break;
				}
			}
		}
	}

	public static void renderItemRow(Graphics g, int[] items,
			int goal) {
		// Null or empty items draws nothing. Otherwise there is one cell per key, plus a final
		// cell when goal is non-zero.
		if (items != null && items.length != 0) {
			int xx = SpriteRenderer.getFrameWidth(114);
			int iy =
					SpriteRenderer.getFrameHeight(114);
			int panelW = (items.length + (goal == 0 ? 0 : 1)) *
					(xx + 3) - 3;
			int baseX = (SpriteRenderer.screenWidth - panelW) / 2;
			int baseY;
			switch (alignment) {
			case 16:
				baseY = SpriteRenderer.getFrameHeight(97)
						+ SpriteRenderer.getFrameHeight(
								99)
						+ 6;
				break;

			default:
				baseY = SpriteRenderer.screenHeight -
						Math.max(SpriteRenderer.getFrameHeight(
								121),
								SpriteRenderer.getFrameHeight(9)) -
						SpriteRenderer.getFrameHeight(96) -
						9 - iy;
				break;
			}
			// The footer height iy + 17 matches fy in render, so both panels have the same height.
			int iw = iy + 2;
			int dy = iw + 7;
			int baseYFooter = iy + 3 + 14;
			int sx = baseX;
			int sy = baseY;
			drawFrame(g, sx, sy, panelW, baseYFooter);
			for (int i = 0; i < items.length; i++) {
				int itemHeight = items[i];
				int amount = ResourceManager.amountOf(itemHeight);
				int max = ResourceManager.countOf(itemHeight);
				SpriteRenderer.drawSprite(g, sx, sy, 114,
						ResourceManager.itemValue(itemHeight));
				// When a key asks for more than is in stock, the bar shows stock against the
				// required amount on frame 103; otherwise frame 102 is drawn whole.
				if (amount > max) {
					HudRenderer.drawProgressBar(g, sx, sy + iw, max, amount,
							103, 102);
				} else {
					SpriteRenderer.drawImageFrame(g, sx, sy + iw, 102);
				}
				SpriteRenderer.drawNumber(g, sx + xx / 2, sy +
						dy,
						ResourceManager.displayAmount(itemHeight),
						3, 96);
				sx += xx + 3;
			}
			if (goal != 0) {
				// The goal cell compares expense minus income with goal and is full once that
				// reaches goal.
				int amount = GameWorld.expense - GameWorld.income;
				int max = goal;
				SpriteRenderer.drawSprite(g, sx, sy, 114, 3);
				if (amount >= max) {
					SpriteRenderer.drawImageFrame(g, sx, sy + iw, 102);
				} else {
					HudRenderer.drawProgressBar(g, sx, sy + iw, amount, max, 103,
							102);
				}
				SpriteRenderer.drawNumber(g, sx + xx / 2, sy + dy,
						max, 3, 96);
			}
			return;
		}
	}

	public static void drawFrame(Graphics g, int x, int y, int w,
			int h) {
		// The tiled border is inset by frame 7's size minus 3 on every side. For example, with
		// frame 7 8 wide, the inset is 5 and the width is w - 10.
		int bw = SpriteRenderer.getFrameWidth(7);
		int bh = SpriteRenderer.getFrameHeight(7);
		SpriteRenderer.drawTiledFrame(g, x + bw - 3, y + bh - 3,
				w - (bw << 1) + 6,
				h - (bh << 1) + 6, 7, 60,
				SpriteRenderer.getColor(12));
	}

	public static void renderMessage(Graphics g) {
		if (textBuffer != null) {
			SpriteRenderer.drawTextBox(g, textBuffer,
					textSource, 1);
			SpriteRenderer.resetClip(g);
		}
	}

	// =========================================================================
	//  Animated HUD icons
	// =========================================================================

	/**
	 * Draw sprite 178 with a frame chosen from the frame time plus an offset.
	 */
	public static void drawAnimatedIcon(Graphics g, int x, int y, int animId) {
		// Advances one frame every 100 frame-time units, with animId shifting the phase and the
		// index wrapping at getFrameValue(178, 2).
		SpriteRenderer.drawSprite(g, x, y, 178, (GameApp.frameTime / 100 + animId) % SpriteRenderer.getFrameValue(178, 2));
	}

	// =========================================================================
	//  Progress-bar primitives
	// =========================================================================

	/**
	 * Draw a progress bar.
	 *
	 * @param cur    current value
	 * @param total  maximum value
	 * @param frameBg frame index for the background (empty part)
	 * @param frameFg unused; the filled part always uses frame 102
	 */
	public static void drawProgressBar(Graphics g, int x, int y,
										int cur, int total, int frameBg, int frameFg) {
		SpriteRenderer.drawImageFrame(g, x, y, frameBg);
		if (total != 0) {
			int cx = g.getClipX(),  cy = g.getClipY();
			int cw = g.getClipWidth(), ch = g.getClipHeight();
			// Clip to the filled portion, draw the fg frame, then restore
			g.clipRect(x + 2, y, cur * 28 / total, 14);
			SpriteRenderer.drawImageFrame(g, x, y, 102);
			g.setClip(cx, cy, cw, ch);
		}
	}

	// =========================================================================
	//  Softkey / soft-button labels
	// =========================================================================

	/** Draw a soft-key graphic anchored at the bottom-left corner. */
	public static void drawLeftButton(Graphics g, int x, int label) {
		// x is passed as the sprite id and label as its frame. 36 equals Graphics.BOTTOM |
		// Graphics.LEFT.
		SpriteRenderer.drawSpriteAnchored(g, 1, SpriteRenderer.screenHeight - 1, x, label, 36);
	}

	/** Draw a right-anchored soft-key label near the right edge. */
	public static void drawRightButton(Graphics g, int label) {
		// 40 equals Graphics.BOTTOM | Graphics.RIGHT.
		SpriteRenderer.drawSpriteAnchored(g, SpriteRenderer.screenWidth - 1, SpriteRenderer.screenHeight - 1, 121, label, 40);
	}
}
