/*
 * Drives per-frame update and painting, chosen by GameApp's current screen number. update opens
 * the menu page on screen 0 and does nothing on screens 9 and 10. On any other screen it either
 * steps the TaskQueue or advances the world and the time limit. paint draws one of several views,
 * each with its soft-key buttons: the world with overlays, a quantity slider, a trade panel, a
 * three-column item grid, the world map or a menu. dispatchCode maps fixed numeric codes to
 * one-off game actions.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenPainter {
	private ScreenPainter() {}
	
	public static void update() {
		switch (GameApp.getScreen()) {
			case 0:
				// An open top screen is reused, so repeated updates on screen 0 push no further
				// MenuPage while one is showing.
				if (GameApp.hasScreen()) {
					GameApp.topScreen().show(13);
				} else {
					GameApp.pushScreen(new MenuPage(13));
				}
				break;
			case 9:
			case 10:
				break;
			default: {
				// While tasks are pending the world does not advance. The queue moves on when
				// there is no current task, or when the current one has a menu and no screen is
				// showing. Either way, the current task then applies its position.
				if (TaskQueue.hasPending()) {
					if (TaskQueue.current() == null) {
						TaskQueue.advance();
					} else if (TaskQueue.current().hasMenu() && !GameApp.hasScreen()) {
						TaskQueue.advance();
					}
					TaskQueue.current().applyPosition();
				} else {
					GameWorld.update();
					TimeLimit.tickTimer();
				}
			} break;
		}
	}
	
	/**
	 * Every matching branch clears the pause, and a code that matches no branch does nothing. The
	 * two returnToMenu branches clear the pause before leaving rather than after.
	 */
	public static void dispatchCode(long code) {
		if (code == 493093L) {
			ResourceManager.fillDefaults();
			GameApp.setPaused(false);
		} else if (code == 468807L) {
			QuestScript.spawnUnits(false);
			GameApp.setPaused(false);
		} else if (code == 22886L) {
			QuestScript.spawnUnits(true);
			GameApp.setPaused(false);
		} else if (code == 15121803379L) {
			GameMap map = GameWorld.getPlayer();
			// For every group index below getGroupCount, the player's map gets its first resource
			// count set equal to the second.
			for (int k = LevelTable.getGroupCount(); --k >= 0;) {
				map.resourceCounts[k][0] = map.resourceCounts[k][1];
			}
			GameApp.setPaused(false);
		} else if (code == 354438L) {
			ResourceManager.add(10000);
			GameApp.setPaused(false);
		} else if (code == 9725495L) {
			GameApp.setPaused(false);
			GameWorld.returnToMenu(true);
		} else if (code == 354103L) {
			GameApp.setPaused(false);
			GameWorld.returnToMenu(false);
		} else if (code == 1182954598L) {
			QuestScript.populateUnit(GameWorld.getPlayer(), 2, 2);
			GameApp.setPaused(false);
		} else if (code == 8002198774889L) {
			Walker worker = new Walker((byte)1, (byte)2);
			worker.addAmount(4, 2);
			worker.moveTo(GameWorld.getPlayer());
			GameApp.setPaused(false);
		} else if (code == 138646101L) {
			// Walks every unit index from the last down to zero.
			for (int k = GameWorld.getUnitCount(); --k >= 0;) {
				GameWorld.getUnit(k).fogOfWar = true;
			}
			GameApp.setPaused(false);
		}
	}
	
	public static void paint(Graphics g) {
		switch (GameApp.getScreen()) {
			case 4: {
				// The cast assumes the active target is a Building. Its kind and variant select
				// the bonus item row, and kind 1 shows text 28 instead of the building's own name.
				Building unit = (Building)MapView.getActiveTarget();
				GameWorld.paint(g);
				HudRenderer.renderItemRow(g, LevelTable.getLevelBonuses(unit.kind, unit.variant), unit.getStat(7));
				MapView.paintOverlay(g);
				MessageQueue.paint(g);
				HudRenderer.setMessage(unit.kind == 1 ? TextBundle.getString(28) : unit.getName());
				HudRenderer.renderMessage(g);
				// Buttons are drawn only when no screen is stacked. The left button also needs
				// confirmTarget to return true.
				if (!GameApp.hasScreen()) {
					HudRenderer.drawRightButton(g, 0);
					if (MapView.confirmTarget()) HudRenderer.drawLeftButton(g, 121, 1);
				}
			} break;
			case 5: {
				GameWorld.paint(g);
				MapView.paintOverlay(g);
				MessageQueue.paint(g);
				HudRenderer.setMessage(TextBundle.getString(66));
				HudRenderer.renderMessage(g);
				if (!GameApp.hasScreen()) {
					HudRenderer.drawLeftButton(g, 121, 1);
					HudRenderer.drawRightButton(g, 0);
				}
			} break;
			// Same layout as screen 5, except for the message text.
			case 6: {
				GameWorld.paint(g);
				MapView.paintOverlay(g);
				MessageQueue.paint(g);
				HudRenderer.setMessage(TextBundle.getString(1));
				HudRenderer.renderMessage(g);
				if (!GameApp.hasScreen()) {
					HudRenderer.drawLeftButton(g, 121, 1);
					HudRenderer.drawRightButton(g, 0);
				}
			} break;
			case 7:
				WorldMap.paintMap(g);
				break;
			case 11: {
				GameWorld.paint(g);
				MessageQueue.paint(g);
				BoardPiece obj = MenuScreen.focused();
				int left = SpriteRenderer.getFrameWidth(120);
				int top = SpriteRenderer.getFrameWidth(120);
				int pipH = SpriteRenderer.getFrameHeight(116);
				int sliderH = SpriteRenderer.getFrameHeight(15);
				int panelH = sliderH + pipH + top;
				// The bar is a third of the screen width but never under 50, so a width of 240
				// gives 80 and a width of 120 gives 50.
				int barW = Math.max(SpriteRenderer.screenWidth / 3, 50);
				int barH = SpriteRenderer.getFrameHeight(16);
				int barX = (SpriteRenderer.screenWidth - barW) / 2;
				int panelY = (SpriteRenderer.screenHeight - panelH) / 2;
				int filled = obj.amountOf(0);
				int capacity = obj.getCapacity();
				int stock = obj.board.countOwned(0);
				int reserved = obj.board.countMoves(obj, 0);
				// With a mover set or facing 2, the scale becomes stock plus reserved instead of
				// the object's own capacity.
				if (obj.mover != null || obj.facing == 2) {
					capacity = stock + reserved;
				}
				SpriteRenderer.drawTiledFrame(g, barX - left, panelY, barW + (left << 1), panelH, 7, 60, SpriteRenderer.getColor(12));
				SpriteRenderer.drawSpriteAnchored(g, barX + barW / 2, panelY + top / 2 - 2 + SpriteRenderer.getFrameValue(15, 6), 114, 4, 3);
				int barY = panelY + (top + sliderH / 2);
				SpriteRenderer.drawStretchedH(g, barX, barY, barW, 16);
				g.setColor(0x008000);
				// Three layers share one track. Dark green shows stock plus reserved, capped at
				// capacity. Mid green shows filled plus reserved. Bright green shows filled. With
				// barW 60, capacity 10 and filled 4, the bright part is 54*4/10 = 21 pixels wide.
				g.fillRect(barX + 3, barY + 3 - barH / 2, (barW - 6) * Math.min(reserved + stock, capacity) / capacity, barH - 6);
				g.setColor(0x00D000);
				// Bit 8 of the timer flips every 256 ticks, so the reserved part blinks.
				if (reserved != 0 && (GameWorld.timer >> 8 & 1) == 0) {
					g.fillRect(barX + 3, barY + 3 - barH / 2, (barW - 6) * (filled + reserved) / capacity, barH - 6);
				}
				g.setColor(0x00FF00);
				g.fillRect(barX + 3, barY + 3 - barH / 2, (barW - 6) * filled / capacity, barH - 6);
				SpriteRenderer.drawImageFrame(g, barX + 3 + (barW - 6) * MenuScreen.chosenAmount / capacity, barY, 15);
				SpriteRenderer.drawSprite(g, barX - left * 3 / 4, barY, 120, 0);
				SpriteRenderer.drawSprite(g, barX + barW + left * 3 / 4, barY, 120, 1);
				int labelY = barY + sliderH;
				SpriteRenderer.drawImageFrame(g, barX + barW / 2, labelY, 116);
				SpriteRenderer.drawNumber(g, barX + barW / 2, labelY, MenuScreen.chosenAmount, 3, 96);
				HudRenderer.drawLeftButton(g, 121, 1);
				HudRenderer.drawRightButton(g, 0);
			} break;
			case 10: {
				int itemId = MenuScreen.source.get(MenuScreen.cursorX + MenuScreen.cursorY * 3);
				int count = ResourceManager.countOf(itemId);
				int unit = ResourceManager.displayScale(itemId);
				// Delta is measured in display units. With count 20, chosen 50 and unit 10, delta
				// is 3.
				int delta = (MenuScreen.chosenAmount - count) / unit;
				int sellPrice = ResourceManager.itemField(itemId, 4);
				int buyPrice = ResourceManager.itemField(itemId, 3);
				// Buying uses the buy price and gives a negative number, while selling uses the
				// sell price and gives a positive one. With delta 3 and buy price 3 the cost is
				// -9; with delta -2 and sell price 2 it is 4.
				int cost = -delta * (delta < 0 ? sellPrice : buyPrice);
				int capacity = ResourceManager.capacity;
				// The upper mark is the current count plus what item 0's count can buy at the buy
				// price, capped at capacity. With count 20, item 0 at 9, unit 10 and buy price 3,
				// that is 20 + 30 = 50.
				int maxFill = Math.min(capacity, (count + ResourceManager.countOf(0) * unit / buyPrice) * unit / unit);
				int left = SpriteRenderer.getFrameWidth(120);
				int pad = SpriteRenderer.getFrameWidth(7);
				int pipH = SpriteRenderer.getFrameHeight(116);
				int rowH = SpriteRenderer.getFrameHeight(114);
				int barW = SpriteRenderer.screenWidth - left * 3 - (pad << 1) - 20;
				int barH = SpriteRenderer.getFrameHeight(16);
				int barX = (SpriteRenderer.screenWidth - barW) / 2;
				int panelH = rowH + pipH * 2 + barH + 30;
				int panelY = (SpriteRenderer.screenHeight - panelH) / 2;
				SceneHelper.drawBands(g);
				SpriteRenderer.drawTiledFrame(g, pad + 10, (SpriteRenderer.screenHeight - panelH) / 2, SpriteRenderer.screenWidth - 20 - (pad << 1), panelH, 7, 60, SpriteRenderer.getColor(12));
				SpriteRenderer.drawSpriteAnchored(g, SpriteRenderer.screenWidth / 2, panelY, 114, ResourceManager.itemValue(itemId), 17);
				SpriteRenderer.drawSpriteAnchored(g, SpriteRenderer.screenWidth / 2, panelY, 171, 0, 17);
				// panelY steps down through the rows: icon row, amount, bar, then cost, with 10
				// pixels between each.
				panelY += rowH + 10;
				SpriteRenderer.drawSpriteAnchored(g, SpriteRenderer.screenWidth / 2, panelY + pipH / 2, 116, 0, 3);
				SpriteRenderer.drawNumber(g, SpriteRenderer.screenWidth / 2, panelY + pipH / 2, MenuScreen.chosenAmount / unit, 3, 96);
				SpriteRenderer.drawSpriteAnchored(g, SpriteRenderer.screenWidth / 2 + 33, panelY + pipH / 2, 174, 0, 3);
				panelY += pipH + 10;
				int barY = panelY + barH / 2;
				SpriteRenderer.drawStretchedH(g, barX, barY, barW, 16);
				g.setColor(0x008000);
				g.fillRect(barX + 3, barY + 3 - barH / 2, (barW - 6) * maxFill / capacity, barH - 6);
				g.setColor(0x00FF00);
				g.fillRect(barX + 3, barY + 3 - barH / 2, (barW - 6) * count / capacity, barH - 6);
				SpriteRenderer.drawImageFrame(g, barX + 3 + (barW - 6) * MenuScreen.chosenAmount / capacity, barY, 15);
				SpriteRenderer.drawSprite(g, barX - left * 3 / 4, barY, 120, 0);
				SpriteRenderer.drawSprite(g, barX + barW + left * 3 / 4, barY, 120, 1);
				panelY += barH + 10;
				SpriteRenderer.drawSpriteAnchored(g, SpriteRenderer.screenWidth / 2, panelY + pipH / 2, 116, 0, 3);
				SpriteRenderer.drawNumber(g, SpriteRenderer.screenWidth / 2, panelY + pipH / 2, cost, 3, 96);
				SpriteRenderer.drawSpriteAnchored(g, SpriteRenderer.screenWidth / 2 + 33, panelY + pipH / 2, 175, 0, 3);
				MessageQueue.paint(g);
				HudRenderer.renderMessage(g);
				HudRenderer.drawLeftButton(g, 121, 1);
				HudRenderer.drawRightButton(g, 0);
			} break;
			case 9: {
				// Rounds up to whole rows of three, so 7 items give 3 rows.
				int rows = (MenuScreen.source.size + 3 - 1) / 3;
				int stepY = SpriteRenderer.getFrameHeight(114);
				int stepX = SpriteRenderer.getFrameWidth(114) + 6 + SpriteRenderer.getFrameWidth(173);
				int gapY = SpriteRenderer.getFrameWidth(114) / 2;
				int gapX = gapY;
				int totalW = stepX * 3 + gapX * 2;
				int totalH = stepY * rows + gapY * (rows - 1);
				int panelY = (SpriteRenderer.screenHeight - totalH) / 2;
				SceneHelper.drawBands(g);
				// The header image is drawn only when the screen is at least as tall as it is
				// wide.
				if (SpriteRenderer.screenWidth <= SpriteRenderer.screenHeight) SpriteRenderer.drawImageFrame(g, SpriteRenderer.screenWidth / 2, 0, 170);
				SpriteRenderer.drawTiledFrame(g, (SpriteRenderer.screenWidth - totalW) / 2, panelY, totalW, totalH, 7, 60, SpriteRenderer.getColor(12));
				for (int r = 0; r < rows; ++r) {
					int baseX = (SpriteRenderer.screenWidth - totalW) / 2;
					for (int c = 0; c < 3; ++c) {
						if (c + r * 3 < MenuScreen.source.size) {
							int itemId = MenuScreen.source.get(c + r * 3);
							int imageId = ResourceManager.itemValue(itemId);
							int count = ResourceManager.countOf(itemId);
							// The stock gauge is 30 pixels at full capacity and fills from the
							// bottom. A count of 50 out of 100 gives 15 pixels.
							int amt = count * 30 / ResourceManager.capacity;
							int statX = baseX + SpriteRenderer.getFrameWidth(114) + 6;
							SpriteRenderer.drawSprite(g, baseX, panelY, 114, imageId);
							SpriteRenderer.drawImageFrame(g, statX, panelY, 173);
							if (count > 0) {
								g.setColor(0x00FF00);
								g.fillRect(statX + 1, panelY + 31 - amt, 4, amt);
							}
							if (c == MenuScreen.cursorX && r == MenuScreen.cursorY) {
								SpriteRenderer.drawSpriteAnchored(g, baseX + SpriteRenderer.getFrameWidth(114) / 2, panelY + SpriteRenderer.getFrameHeight(114) / 2, 171, 0, 3);
								SpriteRenderer.drawSpriteAnchored(g, statX + SpriteRenderer.getFrameWidth(173) / 2, panelY + SpriteRenderer.getFrameHeight(114) / 2, 172, 0, 3);
							}
							// baseX moves on only for cells that exist, so a short last row stays
							// left-aligned.
							baseX += stepX + gapX;
						}
					}
					panelY += stepY + gapY;
				}
				MessageQueue.paint(g);
				HudRenderer.renderMessage(g);
				HudRenderer.drawLeftButton(g, 121, 1);
				HudRenderer.drawRightButton(g, 2);
			} break;
			case 3: {
				GameWorld.paint(g);
				MessageQueue.paint(g);
				MenuScreen.paintMenu(g, 0, 1);
			} break;
			default: {
				GameWorld.paint(g);
				MessageQueue.paint(g);
				if (!GameApp.hasScreen()) {
					if (MessageQueue.current != null) {
						// The current message's button blinks, showing for 200 timer units and
						// hiding for the next 200. With no current message, the first queued
						// Requirement's slots are shown steadily instead.
						if ((MessageQueue.timer / 200 & 1) == 0) HudRenderer.drawLeftButton(g, 118, MessageQueue.current.slots);
						HudRenderer.drawLeftButton(g, 122, 0);
					} else if (MessageQueue.messages.size() != 0) {
						HudRenderer.drawLeftButton(g, 118, ((Requirement)MessageQueue.messages.firstElement()).slots);
						HudRenderer.drawLeftButton(g, 122, 0);
					}
					HudRenderer.drawRightButton(g, 4);
				}
				HudRenderer.render(g);
				MapView.paintOverlay(g);
			} break;
		}
	}
}
