/*
 * Keeps the isometric map camera, an on-screen cursor and what lies under it as static state
 * shared by every method. updateBounds turns the size of the map from GameWorld.getPlayer() and
 * the screen size into a rhombus of allowed map offsets, and constrainUnit pulls the offset back
 * onto it. updateScroll moves the cursor with acceleration, using key state that handleKey and
 * handleKeyReleased set. It pushes the map offset when the cursor meets a screen edge, converts
 * the cursor to a tile and refreshes the selection through pixel hit tests. GameApp screen ids
 * pick the mode: 4 places a target widget, 5 builds a path list and 6 marks two area corners, with
 * paintHighlights and paintOverlay drawing each. updateBounds and computeTileSizes must run before
 * scrolling reads the bounds and speeds.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapView {
    /**
     * Corner points of the rhombus that map.offsetX and map.offsetY are kept inside. updateBounds
     * sets them as view offsets rather than map pixels, and constrainUnit reads them.
     */
    public static int topX;
    private static int topY;
    private static int leftX;
    private static int leftY;
    private static int rightX;
    private static int rightY;
    private static int bottomX;
    public static int bottomY;
    /**
     * Lengths of the edges top-left, left-right, right-bottom and bottom-top. constrainUnit
     * divides cross products by them to get perpendicular distances in pixels.
     */
    private static double rhombusSlopeLength1;
    private static double rhombusSlopeLength2;
    private static double rhombusSlopeLength3;
    private static double rhombusSlopeLength4;
    /**
     * Pixels per updateScroll call, derived from the screen size in computeTileSizes.
     */
    private static int maxScrollSpeed;
    private static int scrollAcceleration;
    private static int scrollDeceleration;
    /**
     * Set by constrainUnit to 1, 3 or 4. updateScroll multiplies the vertical acceleration and the
     * vertical speed cap by it.
     */
    private static int cullState = 1;
    /**
     * Cursor position on screen in pixels. updateScroll clamps it to the visible area and turns
     * any overshoot into map scrolling.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Signed cursor velocity in pixels per update.
     */
    private static int scrollDirectionX;
    private static int scrollDirectionY;
    /**
     * Held direction on each axis: -1, 0 or 1. handleKey sets it and resetScroll clears it.
     */
    private static int currentScrollSpeedX;
    private static int currentScrollSpeedY;
    /**
     * While false, updateScroll does nothing, paintOverlay draws no cursor and beginOrder places
     * the target at the screen centre instead of the cursor tile.
     */
    private static boolean autoScroll = true;
    /**
     * Dirty flag: updateCursorTarget recomputes the selection only when this is set, and clears it
     * as it does so.
     */
    private static boolean tileAutoselected;
    /**
     * Tile coordinates under the cursor, recomputed in each updateScroll.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * First corner chosen on screen 6; -1 means no corner has been chosen yet.
     */
    public static int markX;
    public static int markY;
    /**
     * The selection under the cursor, cleared together in updateCursorTarget. selectedUnit holds a
     * Building and selectedStructure a Walker.
     */
    private static PositionedItem cursorTile;
    private static MapObject cursorBlock;
    private static Building selectedUnit;
    private static Walker selectedStructure;
    private static Widget activeTarget;
    /**
     * PathFinder objects built on screen 5. updateScroll replaces the last one on each update, and
     * handleKey applies them all and then drops the list.
     */
    private static Vector attackSlots;

    /**
     * Only mode 6 resets the mark, which makes the next confirm on screen 6 record a first corner
     * again.
     */
    public static void clearMark(int mode) {
        switch (mode) {
            case 6:
                markX = -1;
                markY = -1;
                break;
            default:
                break;
        }
    }

    /**
     * Drops the selection, the placement target and the path list in one go.
     */
    public static void resetSelection() {
        selectedUnit = null;
        selectedStructure = null;
        cursorBlock = null;
        cursorTile = null;
        activeTarget = null;
        attackSlots = null;
    }

    /**
     * Does nothing while there is no player map. Every corner below is first a map pixel, then
     * gets fixed trims, then is widened to at least half a screen, then becomes an offset.
     */
    public static void updateBounds() {
        if (GameWorld.getPlayer() != null) {
            int mapWidth = GameWorld.getPlayer().width;
            int mapHeight = GameWorld.getPlayer().height;
            // A tile (x,y) sits at pixel ((x+y)*22, (y-x)*11). A 10 by 10 map therefore gives top
            // (220,-110), left (0,0), right (220,110) and bottom (440,0).
            topX = mapWidth * 88 / 4;
            topY = mapWidth * 44 / -4;
            leftX = 0;
            leftY = 0;
            rightX = mapHeight * 88 / 4;
            rightY = mapHeight * 44 / 4;
            bottomX = rightX + topX;
            bottomY = rightY + topY;
            topX -= 22;
            topY -= 22;
            leftX -= 29;
            rightX -= 22;
            rightY -= 5;
            bottomX -= 14;
            bottomY -= 11;
            // If the vertical span between rightY and the higher of topY and leftY is under half a
            // screen, both ends stretch by the shortfall. Example: with height 320 and a span of
            // 100, adjust is 60, so topY drops by 60 and rightY grows by 60.
            if (rightY - Math.max(topY, leftY) < SpriteRenderer.screenHeight / 2) {
                int adjust = SpriteRenderer.screenHeight / 2 - (rightY - Math.max(topY, leftY));
                topY -= adjust;
                rightY += adjust;
            }

            // The same widening, done horizontally between bottomX and the larger of topX and
            // rightX.
            if (bottomX - Math.max(topX, rightX) < SpriteRenderer.screenWidth / 2) {
                int adjust = SpriteRenderer.screenWidth / 2 - (bottomX - Math.max(topX, rightX));
                leftX -= adjust;
                bottomX += adjust;
            }

            // Subtracting screen sizes turns corner pixels into view offsets. With the offset at a
            // corner, that corner shows at top-centre (top), left-centre (left), bottom-centre
            // (right) or right-centre (bottom) of the screen.
            topX -= SpriteRenderer.screenWidth / 2;
            leftY -= SpriteRenderer.screenHeight / 2;
            rightX -= SpriteRenderer.screenWidth / 2;
            rightY -= SpriteRenderer.screenHeight;
            bottomX -= SpriteRenderer.screenWidth;
            bottomY -= SpriteRenderer.screenHeight / 2;
            // The products are taken in int and only the sum goes through Math.sqrt.
            rhombusSlopeLength1 =
                    Math.sqrt((topX - leftX) * (topX - leftX) + (topY - leftY) * (topY - leftY));
            rhombusSlopeLength2 =
                    Math.sqrt((rightX - leftX) * (rightX - leftX) + (rightY - leftY) * (rightY - leftY));
            rhombusSlopeLength3 =
                    Math.sqrt((rightX - bottomX) * (rightX - bottomX) + (rightY - bottomY) * (rightY - bottomY));
            rhombusSlopeLength4 =
                    Math.sqrt((topX - bottomX) * (topX - bottomX) + (topY - bottomY) * (topY - bottomY));
        }
    }

    /**
     * Has no logic of its own and simply re-clamps the view.
     */
    public static void recalcPath() {
        constrainUnit();
    }

    /**
     * Expects a non-null player map, and updateBounds must already have run for it. The four evals
     * are cross products of each edge with the vector from its start corner to the offset. A value
     * of zero or less means the offset is on the inner side of that edge. In the 10 by 10 example,
     * offset (220,0) gives eval1 = 110*(-220) - 0 = -24200.
     */
    public static void constrainUnit() {
        GameMap map = GameWorld.getPlayer();

        // Compute cross products to check position relative to 4 edges
        int eval1 = (map.offsetY - topY) * (leftX - topX) - (map.offsetX - topX) * (leftY - topY);
        int eval2 = (map.offsetY - leftY) * (rightX - leftX) - (map.offsetX - leftX) * (rightY - leftY);
        int eval3 = (map.offsetY - rightY) * (bottomX - rightX) - (map.offsetX - rightX) * (bottomY - rightY);
        int eval4 = (map.offsetY - bottomY) * (topX - bottomX) - (map.offsetX - bottomX) * (topY - bottomY);

        // Determine which edges are crossed
        if (eval4 <= 0 && eval1 <= 0) {
            // This branch runs only inside edges 4 and 1. It sets cullState to 1 when the offset
            // is also inside edges 2 and 3, and to 4 otherwise. Being outside edge 4 or 1 gives 3.
            if (eval3 <= 0 && eval2 <= 0) {
                cullState = 1;
            } else {
                cullState = 4;
            }
        } else {
            cullState = 3;
        }

        // Set when the view was snapped onto a corner
        int projSegment = 0;

        // Handle cases where two adjacent edges are crossed
        if (eval1 > 0 && eval2 > 0) {
            // Outside two edges that share a corner: dividing by the edge lengths gives pixel
            // distances, and the smaller one is zeroed so that only the worse edge is projected on
            // below. Example: distances 12 and 5 zero eval2 and project onto edge 1. Truncation
            // can make both equal, including both 0.
            eval2 = (int) (eval2 / rhombusSlopeLength2);
            eval1 = (int) (eval1 / rhombusSlopeLength1);

            if (eval1 > eval2) {
                eval2 = 0;
            } else if (eval2 > eval1) {
                eval1 = 0;
            } else {
                // Equal distances snap straight to the shared corner, and projSegment then skips
                // the projection.
                map.offsetX = leftX;
                map.offsetY = leftY;
                projSegment = 1;
            }
        } else if (eval2 > 0 && eval3 > 0) {
            eval2 = (int) (eval2 / rhombusSlopeLength2);
            eval3 = (int) (eval3 / rhombusSlopeLength3);

            if (eval2 > eval3) {
                eval3 = 0;
            } else if (eval3 > eval2) {
                eval2 = 0;
            } else {
                map.offsetX = rightX;
                map.offsetY = rightY;
                projSegment = 1;
            }
        } else if (eval3 > 0 && eval4 > 0) {
            eval4 = (int) (eval4 / rhombusSlopeLength4);
            eval3 = (int) (eval3 / rhombusSlopeLength3);

            if (eval3 > eval4) {
                eval4 = 0;
            } else if (eval4 > eval3) {
                eval3 = 0;
            } else {
                map.offsetX = bottomX;
                map.offsetY = bottomY;
                projSegment = 1;
            }
        } else if (eval4 > 0 && eval1 > 0) {
            eval4 = (int) (eval4 / rhombusSlopeLength4);
            eval1 = (int) (eval1 / rhombusSlopeLength1);

            if (eval4 > eval1) {
                eval1 = 0;
            } else if (eval1 > eval4) {
                eval4 = 0;
            } else {
                map.offsetX = topX;
                map.offsetY = topY;
                projSegment = 1;
            }
        }

        // Projects onto the first edge, in order 1 to 4, whose eval is still positive. At most one
        // projection happens per call.
        if (projSegment == 0) {
            if (eval1 > 0) {
                // Project onto top-left edge
                projectOntoSegment(topX, topY, leftX, leftY);
            } else if (eval2 > 0) {
                // Project onto left-right edge
                projectOntoSegment(leftX, leftY, rightX, rightY);
                // One extra pixel upward, applied after this edge's projection only.
                map.offsetY--;
            } else if (eval3 > 0) {
                // Project onto right-bottom edge
                projectOntoSegment(rightX, rightY, bottomX, bottomY);
            } else if (eval4 > 0) {
                // Project onto bottom-top edge
                projectOntoSegment(bottomX, bottomY, topX, topY);
            }
        }
    }

    /**
     * Helper method to project the player's position onto a line segment.
     */
    private static void projectOntoSegment(int x1, int y1, int x2, int y2) {
        GameMap map = GameWorld.getPlayer();
        double px = map.offsetX;
        double py = map.offsetY;

        double dx = x2 - x1;
        double dy = y2 - y1;

        // The position along the segment as a fraction: the dot product divided by the squared
        // length. For segment (0,0)-(100,0), point (50,-20) gives 0.5 and point (130,40) gives
        // 1.3.
        double distance = ((px - x1) * (x2 - x1) + (py - y1) * (y2 - y1)) / (dx * dx + dy * dy);

        // Clamping keeps the result between the endpoints, so (130,40) lands on (100,0) rather
        // than past it.
        if (distance < 0.0) {
            distance = 0.0;
        }
        if (distance > 1.0) {
            distance = 1.0;
        }

        // The casts truncate toward zero.
        int newX = (int) (x1 + distance * (x2 - x1));
        int newY = (int) (y1 + distance * (y2 - y1));

        map.offsetX = newX;
        map.offsetY = newY;
    }

    public static void computeTileSizes() {
        // Starts the cursor a quarter of the way into the screen on each axis.
        scrollX = SpriteRenderer.screenWidth / 4;
        scrollY = SpriteRenderer.screenHeight / 4;
        // For a 240 by 320 screen: max = 24000/750 = 32, acceleration = 3200/250 = 12 and
        // deceleration = 32. The Math.max calls keep all three at least 1 on tiny screens.
        maxScrollSpeed = Math.max(1, Math.min(SpriteRenderer.screenWidth, SpriteRenderer.screenHeight) * 100 / 750);
        scrollAcceleration = Math.max(1, maxScrollSpeed * 100 / 250);
        scrollDeceleration = Math.max(1, maxScrollSpeed * 100 / 100);
    }

    public static void resetScroll() {
        // Stops the cursor at once, with no deceleration, and asks for a fresh selection.
        tileAutoselected = true;
        currentScrollSpeedX = 0;
        currentScrollSpeedY = 0;
        scrollDirectionX = 0;
        scrollDirectionY = 0;
    }

    public static void enableAutoScroll() {
        autoScroll = true;
    }

    public static boolean isAutoScroll() {
        return autoScroll;
    }

    /**
     * One step of cursor motion and camera push per call, followed by the tile and selection
     * refresh.
     */
    public static void updateScroll() {
        if (autoScroll) {
            GameMap map = GameWorld.getPlayer();
            if (currentScrollSpeedX != 0) {
                // Speeds up in the held direction and caps at the maximum. With acceleration 12
                // and max 32, the velocity goes 12, 24, then 36 becomes 32.
                if (Math.abs(scrollDirectionX += scrollAcceleration * currentScrollSpeedX) > maxScrollSpeed) {
                    scrollDirectionX = currentScrollSpeedX * maxScrollSpeed;
                }
            } else if (Math.abs(scrollDirectionX) > scrollDeceleration) {
                scrollDirectionX -= scrollDeceleration * BitUtil.sign(scrollDirectionX);
            } else {
                scrollDirectionX = 0;
            }

            if (currentScrollSpeedY != 0) {
                // Vertical motion is scaled by cullState, so the cap can be 3 or 4 times max.
                // Vertical velocity can then take several updates to decelerate.
                if (Math.abs(scrollDirectionY += scrollAcceleration * cullState * currentScrollSpeedY)
                        > maxScrollSpeed * cullState) {
                    scrollDirectionY = currentScrollSpeedY * maxScrollSpeed * cullState;
                }

                // The HUD layout is refreshed on every update while a vertical key is held.
                HudRenderer.updateLayout();
            } else if (Math.abs(scrollDirectionY) > scrollDeceleration) {
                scrollDirectionY -= scrollDeceleration * BitUtil.sign(scrollDirectionY);
            } else {
                scrollDirectionY = 0;
            }

            // Overshoot past a screen edge moves the map offset instead: scrollX of -5 adds -5 to
            // offsetX and pins the cursor at 0.
            scrollX += scrollDirectionX;
            scrollY += scrollDirectionY;
            if (scrollX < 0) {
                map.offsetX += scrollX;
                scrollX = 0;
            }

            if (scrollY < 0) {
                map.offsetY += scrollY;
                scrollY = 0;
            }

            if (scrollX > SpriteRenderer.screenWidth - 2) {
                map.offsetX += scrollX - (SpriteRenderer.screenWidth - 2);
                scrollX = SpriteRenderer.screenWidth - 2;
            }

            // The bottom edge leaves room for the height of sprite 9 plus 3 pixels.
            int bottomMargin = SpriteRenderer.getFrameHeight(9) + 3;
            if (scrollY > SpriteRenderer.screenHeight - bottomMargin) {
                map.offsetY += scrollY - (SpriteRenderer.screenHeight - bottomMargin);
                scrollY = SpriteRenderer.screenHeight - bottomMargin;
            }

            // Convert the screen cursor position to isometric tile coordinates
            int worldX = scrollX + GameWorld.getPlayer().offsetX + 22;
            int worldY = scrollY + GameWorld.getPlayer().offsetY + 11;
            // Inverse of the tile-to-pixel mapping: worldX/2 - worldY is 22x and worldX/2 + worldY
            // is 22y. Tile (3,5) at pixel (176,22) gives 66/22 = 3 and 110/22 = 5. The +22 and +11
            // shift the sample by half a tile.
            int isoX = worldX / 2 - worldY;
            int isoY = worldX / 2 + worldY;
            int oldCursorX = cursorX;
            int oldCursorY = cursorY;
            cursorX = isoX / 22;
            cursorY = isoY / 22;
            // Only a change of tile moves the active target and marks the selection dirty.
            if (cursorX != oldCursorX || cursorY != oldCursorY) {
                if (activeTarget != null) {
                    activeTarget.positionAt(GameWorld.getPlayer(), cursorX, cursorY);
                }

                tileAutoselected = true;
            }

            // Runs on every update, but does work only when tileAutoselected is set.
            updateCursorTarget();
            switch (GameApp.getScreen()) {
                case 5:
                    // Screen 5 re-aims the last path on each update. It searches from the cursor
                    // to that path's first tile, and falls back to a straight line when the search
                    // fails or the result is unreachable. The start tile therefore stays fixed
                    // while the end follows the cursor.
                    if (attackSlots.size() > 0) {
                        PathFinder lastPath = (PathFinder) attackSlots.lastElement();
                        int startX = lastPath.xs.first();
                        int startY = lastPath.ys.first();
                        PathFinder path;
                        if ((path = PathFinder.findPath(map, cursorX, cursorY, startX, startY, 2)) == null
                                || !path.isReachable()) {
                            path = PathFinder.linePath(startX, startY, cursorX, cursorY);
                        }

                        attackSlots.removeElementAt(attackSlots.size() - 1);
                        attackSlots.addElement(path);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds the selection from pixel hits around the cursor. It falls back to whatever sits on
     * the cursor tile, then refreshes the HUD as the screen requires.
     */
    private static void updateCursorTarget() {
        if (tileAutoselected) {
            tileAutoselected = false;
            GameMap map = GameWorld.getPlayer();
            selectedUnit = null;
            selectedStructure = null;
            cursorBlock = null;
            cursorTile = null;
            // cursorTile stays null off the map, which also stops the structure fallback below.
            if (map.inBounds(cursorX, cursorY)) {
                cursorTile = map.tiles[cursorX][cursorY];
            }

            boolean hit = false;
            int ring = 3;

            // Rings 2, 1 and 0 step diagonally to tiles 22*ring pixels lower on screen at the same
            // x. Each ring checks three neighbours, walkers before structures, and the first hit
            // ends the search.
            while (--ring >= 0) {
                int tileX = cursorX - ring;
                int tileY = cursorY + ring;
                // The cursor-side tile itself is tested only on ring 0, after all the neighbours.
                if (!hitTestEntity(tileX - 1, tileY) && !hitTestEntity(tileX, tileY + 1)
                        && !hitTestEntity(tileX - 1, tileY + 1)) {
                    if (!hitTestUnit(tileX - 1, tileY) && !hitTestUnit(tileX, tileY + 1)
                            && !hitTestUnit(tileX - 1, tileY + 1)) {
                        if (ring == 0) {
                            // Both tests run so that each can record its hit
                            hit = false | hitTestUnit(tileX, tileY) | hitTestEntity(tileX, tileY);
                        }
                    } else {
                        hit = true;
                        break;
                    }
                } else {
                    hit = true;
                    break;
                }
            }

            // With no pixel hit, the selection falls back to the structure and walker on the
            // cursor tile itself.
            if (!hit) {
                if (cursorTile != null) {
                    // Assigns cursorBlock and then takes its building, or null when the tile holds
                    // no structure.
                    selectedUnit = (cursorBlock = map.structures[cursorX][cursorY]) == null ? null : cursorBlock.unit;
                }

                // Called even when the cursor tile is off the map.
                selectedStructure = map.walkerAt(cursorX, cursorY);
            }

            // Screen 3 leaves the HUD alone and screen 4 only updates it. Every other screen
            // resets the layout first.
            switch (GameApp.getScreen()) {
                case 3:
                    break;
                case 4:
                    HudRenderer.updateLayout();
                    break;
                default:
                    // Reset and update layout for HUD
                    HudRenderer.resetLayout();
                    HudRenderer.updateLayout();
                    break;
            }
        }
    }

    /**
     * Returns true and sets cursorBlock and selectedUnit when the sprite of an unplaced structure
     * on this tile covers the cursor. Off-map tiles and empty tiles give false.
     */
    private static boolean hitTestUnit(int tileX, int tileY) {
        if (!GameWorld.getPlayer().inBounds(tileX, tileY)) {
            return false;
        } else {
            // A tile's screen position, taken relative to the cursor by subtracting scrollX and
            // scrollY as well as the map offset.
            int screenX = (tileX + tileY) * 22 - GameWorld.getPlayer().offsetX - scrollX;
            int screenY = (tileY - tileX) * 11 - GameWorld.getPlayer().offsetY - scrollY;
            MapObject block;
            // Structures for which isPlaced() is true are skipped.
            if ((block = GameWorld.getPlayer().structures[tileX][tileY]) != null && !block.isPlaced()) {
                int spriteId = block.spriteId;
                int frame = block.frame;
                // A block that belongs to a building is tested with the building's own anchor
                // tile, its stat 13 sprite and frame 0. Any tile of a multi-tile building
                // therefore tests the same image.
                if (block.unit != null) {
                    screenX = (block.unit.x + block.unit.y) * 22 - GameWorld.getPlayer().offsetX - scrollX;
                    screenY = (block.unit.y - block.unit.x) * 11 - GameWorld.getPlayer().offsetY - scrollY;
                    spriteId = block.unit.getStat(13);
                    frame = 0;
                }

                if (SpriteRenderer.hitTestPixel(spriteId, frame, screenX, screenY)) {
                    cursorBlock = block;
                    selectedUnit = block.unit;
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Has no bounds check of its own and relies on walkerAt for off-map tiles. A hit sets
     * selectedStructure.
     */
    private static boolean hitTestEntity(int tileX, int tileY) {
        Walker walker;
        if ((walker = GameWorld.getPlayer().walkerAt(tileX, tileY)) != null) {
            // Uses the same projection relative to the cursor as hitTestUnit.
            int screenX = tileX * 22 + tileY * 22 - GameWorld.getPlayer().offsetX - scrollX;
            int screenY = tileY * 11 - tileX * 11 - GameWorld.getPlayer().offsetY - scrollY;
            if (SpriteRenderer.hitTestPixel(walker.getBaseFrame(), walker.getFacingFrame(), screenX, screenY)) {
                selectedStructure = walker;
                return true;
            }
        }

        return false;
    }

    /**
     * Enters screen 4 and positions the new target straight away.
     */
    public static void beginOrder(Widget target) {
        GameApp.setScreen(4);
        activeTarget = target;
        // Without auto-scroll there is no cursor to follow, so the tile under the screen centre is
        // used, through the same conversion as updateScroll.
        if (autoScroll) {
            activeTarget.positionAt(GameWorld.getPlayer(), cursorX, cursorY);
        } else {
            int centerX = SpriteRenderer.screenWidth / 2;
            int centerY = SpriteRenderer.screenHeight / 2;
            Widget widget = activeTarget;
            GameMap map = GameWorld.getPlayer();
            int worldX = centerX + GameWorld.getPlayer().offsetX + 22;
            int worldY = centerY + GameWorld.getPlayer().offsetY + 11;
            widget.positionAt(map, (worldX / 2 - worldY) / 22, (worldX / 2 + worldY) / 22);
        }
    }

    /**
     * Re-runs positionAt on the target's current tile and returns its verdict. Without a target it
     * returns false.
     */
    public static boolean confirmTarget() {
        return activeTarget != null
                ? activeTarget.positionAt(GameWorld.getPlayer(), activeTarget.getTileX(), activeTarget.getTileY())
                : false;
    }

    /**
     * Sets up screen 5: an effect object for previewing paths and an empty path list. It must run
     * before screen 5 code reads attackSlots.
     */
    public static void initSelections() {
        activeTarget = MapObject.createEffect();
        attackSlots = new Vector();
        GameApp.setScreen(5);
    }

    /**
     * Other piece types are ignored, and neither field is cleared.
     */
    public static void setCursorTarget(BoardPiece target) {
        if (target instanceof Building) {
            selectedUnit = (Building) target;
        }

        if (target instanceof Walker) {
            selectedStructure = (Walker) target;
        }
    }

    /**
     * Sets the offset so the target tile's pixel lands at the screen centre, then clamps it. The
     * Math.max-free formulas match updateBounds' tile mapping.
     */
    public static void centerOn(Widget target) {
        GameMap map;
        (map = GameWorld.getPlayer()).offsetX =
                (target.getTileX() + target.getTileY()) * 88 / 4 - SpriteRenderer.screenWidth / 2;
        map.offsetY = (target.getTileY() - target.getTileX()) * 44 / 4 - SpriteRenderer.screenHeight / 2;
        // Buildings are raised by a quarter of (width+depth)*22. A 2 by 2 building gives
        // halfHeight 44, so offsetY moves up by 22.
        if (target instanceof Building) {
            Building building;
            int width = (building = (Building) target).getStat(10);
            int depth = building.getStat(11);
            int halfHeight = (width + depth) * 22 / 2;
            map.offsetY -= halfHeight / 2;
        }

        // The clamp can move the view off-centre near the map edges.
        constrainUnit();
    }

    public static MapObject getCursorBlock() {
        return cursorBlock;
    }

    public static Building getCursorUnit() {
        return selectedUnit;
    }

    public static Walker getCursorStructure() {
        return selectedStructure;
    }

    public static Widget getActiveTarget() {
        return activeTarget;
    }

    /**
     * Draws a band of tiles margin wide around a building target's footprint. Stat 9 is the
     * margin, stats 10 and 11 are width and depth, and stat 14 chooses the marking rule.
     */
    public static void paintHighlights(Graphics graphics) {
        if (activeTarget instanceof Building) {
            Building building;
            int margin = (building = (Building) activeTarget).getStat(9);
            int mode = building.getStat(14);
            if (margin != 0) {
                int width = building.getStat(10);
                int depth = building.getStat(11);

                // The footprint spans y from building.y-depth+1 to building.y. Width 2, depth 2
                // and margin 1 visit 16 positions, skip 4 and leave 12.
                for (int dx = margin + width - 1; dx >= -margin; --dx) {
                    for (int dy = margin + depth - 1; dy >= -margin; --dy) {
                        // Skip the tiles covered by the building itself
                        if (dx >= 0 && dx < width && dy >= 0 && dy < depth) {
                            continue;
                        }

                        // The screen position is computed before the bounds test, but it is used
                        // only after that test passes.
                        int tileX = building.x + dx;
                        int tileY = building.y + dy - depth + 1;
                        int screenX = (tileX + tileY) * 88 / 4 - GameWorld.getPlayer().offsetX;
                        int screenY = (tileY - tileX) * 44 / 4 - GameWorld.getPlayer().offsetY;
                        if (!GameWorld.getPlayer().inBounds(tileX, tileY)) {
                            continue;
                        }

                        MapObject block = GameWorld.getPlayer().structures[tileX][tileY];
                        PositionedItem tile = GameWorld.getPlayer().tiles[tileX][tileY];
                        // Mode 0 marks every in-bounds tile with frame 32 and skips the tile
                        // checks.
                        if (mode == 0) {
                            SpriteRenderer.drawSprite(graphics, screenX, screenY, 46, 32);
                            continue;
                        }

                        // Otherwise frame 0 goes only on tiles that are idle and enabled and hold
                        // no unplaced structure.
                        if (!tile.isIdle() || !tile.isEnabled() || block != null && !block.isPlaced()) {
                            continue;
                        }

                        SpriteRenderer.drawSprite(graphics, screenX, screenY, 46, 0);
                    }
                }
            }
        }
    }

    public static void paintOverlay(Graphics graphics) {
        switch (GameApp.getScreen()) {
            case 4:
                if (activeTarget != null) {
                    activeTarget.paint(graphics);
                    // The cursor sprite is drawn only while the cursor drives placement.
                    if (autoScroll) {
                        SpriteRenderer.drawSprite(graphics, scrollX, scrollY, 95, 16406);
                    }

                    if (activeTarget instanceof Building) {
                        Building building;
                        MapObject block;
                        // A building with flag 262144 over a structure of type 64 or 65 gets an
                        // icon panel. It shows one icon for each bit the structure's value shares
                        // with the player's team mask.
                        if ((building = (Building) activeTarget).hasFlag(262144)
                                && GameWorld.getPlayer().inBounds(cursorX, cursorY)
                                && (block = GameWorld.getPlayer().structures[cursorX][cursorY]) != null
                                && (block.type == 64 || block.type == 65)) {
                            int iconWidth = SpriteRenderer.getFrameWidth(114);
                            int iconHeight = SpriteRenderer.getFrameHeight(114);
                            int mask;
                            // The outer break below exits even when the mask is empty, so the kind
                            // 1 panel is not shown here.
                            if ((mask = block.value & GameWorld.getPlayer().getTeamMask()) != 0) {
                                int count = BitUtil.bitCount(mask);
                                // One icon per set bit with 3-pixel gaps: 3 bits and 16-pixel
                                // icons give 3*19-3 = 54.
                                int frameWidth = count * (iconWidth + 3) - 3;
                                int x = (activeTarget.getTileX() + activeTarget.getTileY()) * 88 / 4
                                        - GameWorld.getPlayer().offsetX;
                                int y = (activeTarget.getTileY() - activeTarget.getTileX()) * 44 / 4
                                        - GameWorld.getPlayer().offsetY;
                                // The panel is anchored at the target's tile and pushed left and
                                // up so that it stays on screen above sprite 9's height.
                                x = Math.min(x, SpriteRenderer.screenWidth - frameWidth);
                                y = Math.min(y, SpriteRenderer.screenHeight - iconHeight
                                        - SpriteRenderer.getFrameHeight(9));
                                HudRenderer.drawFrame(graphics, x, y, frameWidth, iconHeight);
                                int bit = 0;

                                // Walks the mask from bit 0 upward. bit counts every position, so
                                // each icon is chosen by its bit index.
                                while (mask != 0) {
                                    if ((mask & 1) != 0) {
                                        SpriteRenderer.drawSprite(graphics, x, y, 114,
                                                ResourceManager.itemValue(bit << 16));
                                        x += iconWidth + 3;
                                    }

                                    mask >>>= 1;
                                    ++bit;
                                }
                            }
                            break;
                        }

                        // Kind 1 buildings show an icon for each bit of coverageMask left after
                        // masking with 122880, laid out like the panel above.
                        if (building.kind == 1 && GameWorld.getPlayer().inBounds(cursorX, cursorY)) {
                            int iconWidth = SpriteRenderer.getFrameWidth(114);
                            int iconHeight = SpriteRenderer.getFrameHeight(114);
                            int mask = GameWorld.getPlayer().coverageMask(building);
                            if ((mask &= 122880) != 0) {
                                int count = BitUtil.bitCount(mask);
                                int frameWidth = count * (iconWidth + 3) - 3;
                                int x = (activeTarget.getTileX() + activeTarget.getTileY()) * 88 / 4
                                        - GameWorld.getPlayer().offsetX;
                                int y = (activeTarget.getTileY() - activeTarget.getTileX()) * 44 / 4
                                        - GameWorld.getPlayer().offsetY;
                                x = Math.min(x, SpriteRenderer.screenWidth - frameWidth);
                                y = Math.min(y, SpriteRenderer.screenHeight - iconHeight
                                        - SpriteRenderer.getFrameHeight(9));
                                HudRenderer.drawFrame(graphics, x, y, frameWidth, iconHeight);

                                int bit;
                                // Here the bit index selects the icon through
                                // LevelTable.getSpecValue.
                                for (bit = 0; mask != 0; ++bit) {
                                    if ((mask & 1) != 0) {
                                        SpriteRenderer.drawSprite(graphics, x, y, 114,
                                                LevelTable.getSpecValue(bit, 0, 3));
                                        x += iconWidth + 3;
                                    }

                                    mask >>>= 1;
                                }
                            }
                        }
                        break;
                    }
                }
                break;
            case 5:
                // For each path, the first loop checks whether the target fits on every tile. The
                // first failure switches the whole path to frame 16.
                for (int slot = 0; slot < attackSlots.size(); ++slot) {
                    PathFinder path = (PathFinder) attackSlots.elementAt(slot);
                    int frame = 0;
                    int step = 0;

                    while (step < path.length) {
                        int tileX = path.xs.get(step);
                        int tileY = path.ys.get(step);
                        // positionAt moves the preview target as a side effect, leaving it on the
                        // last tested tile.
                        if (!activeTarget.positionAt(GameWorld.getPlayer(), tileX, tileY)) {
                            frame = 16;
                            break;
                        }

                        ++step;
                    }

                    step = 0;

                    // Draws a marker on every tile of the path, in the frame chosen above.
                    while (step < path.length) {
                        int tileX = path.xs.get(step);
                        int tileY = path.ys.get(step);
                        SpriteRenderer.drawSprite(graphics, tileX * 22 + tileY * 22 - GameWorld.getPlayer().offsetX,
                                tileY * 11 - tileX * 11 - GameWorld.getPlayer().offsetY, 46, frame);
                        ++step;
                    }

                    int startX = path.xs.first();
                    int startY = path.ys.first();
                    int endX = path.xs.last();
                    int endY = path.ys.last();
                    // A start icon is drawn only when the path has two distinct ends, and the end
                    // icon always. The -11 lifts both by half a tile.
                    if (startX != endX || startY != endY) {
                        HudRenderer.drawAnimatedIcon(graphics, (startX + startY) * 22 - GameWorld.getPlayer().offsetX,
                                (startY - startX) * 11 - GameWorld.getPlayer().offsetY - 11, startX + startY);
                    }

                    HudRenderer.drawAnimatedIcon(graphics, (endX + endY) * 22 - GameWorld.getPlayer().offsetX,
                            (endY - endX) * 11 - GameWorld.getPlayer().offsetY - 11, endX + endY);
                }

                // With no path yet, the preview target follows the cursor.
                if (autoScroll) {
                    if (attackSlots.size() == 0) {
                        activeTarget.positionAt(GameWorld.getPlayer(), cursorX, cursorY);
                        activeTarget.paint(graphics);
                    }

                    SpriteRenderer.drawSprite(graphics, scrollX, scrollY, 95, 16406);
                }
                break;
            default:
                // When a held key pushes toward an edge the cursor is within half an arrow sprite
                // of, an arrow frame replaces the cursor. Horizontal keys are checked first.
                if (autoScroll) {
                    boolean arrowDrawn = false;
                    if (currentScrollSpeedX < 0) {
                        if (scrollX < SpriteRenderer.getFrameWidth(18) / 2) {
                            arrowDrawn = true;
                            SpriteRenderer.drawSprite(graphics, scrollX, scrollY, 18, 16390);
                        }
                    } else if (currentScrollSpeedX > 0) {
                        if (scrollX > SpriteRenderer.screenWidth - SpriteRenderer.getFrameWidth(18) / 2) {
                            arrowDrawn = true;
                            SpriteRenderer.drawSprite(graphics, scrollX, scrollY, 18, 16391);
                        }
                    } else if (currentScrollSpeedY < 0) {
                        if (scrollY < SpriteRenderer.getFrameHeight(18) / 2) {
                            arrowDrawn = true;
                            SpriteRenderer.drawSprite(graphics, scrollX, scrollY, 18, 16388);
                        }
                    } else if (currentScrollSpeedY > 0
                            && scrollY > SpriteRenderer.screenHeight
                                    - SpriteRenderer.getFrameHeight(18) / 2
                                    - SpriteRenderer.getFrameHeight(9)) {
                        arrowDrawn = true;
                        SpriteRenderer.drawSprite(graphics, scrollX, scrollY, 18, 16389);
                    }

                    // Otherwise the plain cursor frame is drawn.
                    if (!arrowDrawn) {
                        SpriteRenderer.drawSprite(graphics, scrollX, scrollY, 95, 16405);
                    }
                }
                break;
        }
    }

    /**
     * Returns true when the key was consumed. Every key first clears the held direction, so an
     * unrelated key lets the cursor decelerate instead of stopping.
     */
    public static boolean handleKey(int key) {
        currentScrollSpeedX = 0;
        currentScrollSpeedY = 0;
        switch (key) {
            // Direction keys set one axis, turn auto-scroll on and report the key as not consumed.
            case 2:
                currentScrollSpeedY = -1;
                autoScroll = true;
                return false;
            case 3:
                currentScrollSpeedX = -1;
                autoScroll = true;
                return false;
            case 4:
                currentScrollSpeedX = 1;
                autoScroll = true;
                return false;
            case 5:
                currentScrollSpeedY = 1;
                autoScroll = true;
                return false;
            case 6:
            case 7:
                // Confirm stops the cursor and refreshes the selection immediately instead of
                // waiting for updateScroll.
                resetScroll();
                updateCursorTarget();
                switch (GameApp.getScreen()) {
                    case 4:
                        // Placement happens only if the target still fits on its tile, and then
                        // only if the cost from LevelTable can be paid.
                        if (activeTarget != null && activeTarget.positionAt(GameWorld.getPlayer(),
                                activeTarget.getTileX(), activeTarget.getTileY())) {
                            Building building = (Building) activeTarget;
                            int[] cost = LevelTable.getLevelBonuses(building.kind, building.variant);
                            if (ResourceManager.canAfford(cost)) {
                                ResourceManager.subtractAll(cost);
                                // After paying, the building is placed. Kind 1 then creates a
                                // fresh copy with the same board, kind, variant and facing at the
                                // same tile, for repeated placement. Any other kind returns to
                                // screen 1.
                                activeTarget.placeOnMap();
                                Building next = null;
                                if (activeTarget instanceof Building) {
                                    switch (building.kind) {
                                        case 1:
                                            (next = Building.create(building.board, building.kind, building.variant,
                                                    building.facing)).positionAt(GameWorld.getPlayer(),
                                                    activeTarget.getTileX(), activeTarget.getTileY());
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                if (next == null) {
                                    GameApp.setScreen(1);
                                }

                                activeTarget = next;
                                break;
                            }
                            // Reached only when the cost cannot be afforded, because the
                            // affordable path breaks out of the switch above.
                            MenuPage.createScreenFromId(125);
                        }
                        break;
                    case 5:
                        // Confirm needs a walkable cursor tile, plus either no paths yet or a
                        // reachable last path.
                        if (GameWorld.getPlayer().isWalkable(cursorX, cursorY)
                                && (attackSlots.size() <= 0 || ((PathFinder) attackSlots.lastElement()).isReachable())) {
                            // With paths present, every route is applied to the map and event 23
                            // is scheduled at the current frame time. The list is then dropped,
                            // the map is marked dirty and the game returns to screen 1.
                            if (attackSlots.size() > 0) {
                                for (int slot = 0; slot < attackSlots.size(); ++slot) {
                                    PathFinder route = (PathFinder) attackSlots.elementAt(slot);
                                    GameWorld.getPlayer().applyRoute(route);
                                }

                                EventTimer.insertSorted(GameApp.frameTime, 23);
                                attackSlots = null;
                                GameWorld.getPlayer().markDirty(true, false);
                                GameApp.setScreen(1);
                            } else {
                                // With no path yet, the first confirm fixes the start as a
                                // one-tile path at the cursor. updateScroll then stretches it
                                // toward the cursor.
                                PathFinder route = PathFinder.linePath(cursorX, cursorY, cursorX, cursorY);
                                attackSlots.addElement(route);
                            }
                        }
                        break;
                    case 6:
                        // The first confirm records the corner; the second clears the area between
                        // both corners and leaves the screen. The mark is not reset here.
                        if (markX == -1) {
                            markX = cursorX;
                            markY = cursorY;
                        } else {
                            GameWorld.getPlayer().clearArea(cursorX, cursorY, markX, markY);
                            EventTimer.insertSorted(GameApp.frameTime, 24);
                            GameApp.setScreen(1);
                            HudRenderer.resetLayout();
                        }
                        break;
                    default:
                        // Outside the special screens, only key 6 opens menus; key 7 is reported
                        // as not consumed.
                        if (key != 6) {
                            return false;
                        }

                        if (selectedUnit != null) {
                            Building unit = selectedUnit;
                            // Packs the position as x<<16 | y, so x=3 and y=5 give 196613. y must
                            // fit in 16 bits.
                            int packedPos = unit.x << 16 | unit.y;
                            // Facing 0 gets the full action menu. Facing 2 gets a single trade
                            // button, and only when trading is allowed and the board owns some of
                            // item 0.
                            switch (unit.facing) {
                                case 0: {
                                    MenuScreen.pushMode(1);
                                    boolean isKind0 = unit.kind == 0;
                                    boolean isKind3 = unit.kind == 3;
                                    boolean isKind4 = unit.kind == 4;
                                    boolean visible = unit.active;
                                    boolean notKind0 = !isKind0;
                                    // Each MenuButton's last argument enables or disables it. The
                                    // flags below combine the unit's kind, level, tech state,
                                    // capacity and LevelTable flag bits.
                                    boolean canUpgrade = LevelTable.getMaxLevel(unit.kind) > unit.variant
                                            && LevelTable.isFlagBit(54) && unit.kind != 1;
                                    boolean canUnlock = LevelTable.canUnlock(unit.kind, unit.variant);
                                    boolean hasTech = LevelTable.getTechId(unit.kind, unit.variant) != -1;
                                    boolean techDisabled = hasTech && !unit.enabled;
                                    boolean techEnabled = hasTech && unit.enabled;
                                    boolean hasFreeCapacity = isKind3 && visible
                                            && unit.board.getFreeCapacity((byte) 0) > 0;
                                    boolean option53 = hasFreeCapacity && LevelTable.isFlagBit(53);
                                    boolean option52 = hasFreeCapacity && LevelTable.isFlagBit(52);
                                    boolean canTrade = LevelTable.isFlagBit(51) && unit.getStat(15) > 0;
                                    boolean canTradeStock = canTrade && isKind4 && unit.amountOf(0) > 0;
                                    MenuButton[][] items = new MenuButton[][]{
                                            {new MenuButton(1, 117, 0, 5, packedPos, notKind0),
                                                    new MenuButton(69, 117, 51, 12, 0, isKind0 && LevelTable.isFlagBit(55)),
                                                    new MenuButton(70, 119, 51, 12297, 0, isKind0 && LevelTable.isFlagBit(56))},
                                            {new MenuButton(5, 117, 49, 12299, packedPos, canTrade),
                                                    new MenuButton(7, 117, 48, 15, packedPos, canTrade && canTradeStock)},
                                            {new MenuButton(0, 117, 19, 3, unit.kind, canUnlock),
                                                    new MenuButton(67, 117, 18, 11, 0, isKind0 && LevelTable.isFlagBit(58)),
                                                    new MenuButton(68, 117, 52, 12295, 0, isKind0 && LevelTable.isFlagBit(57))},
                                            {new MenuButton(8, 117, 35, 6, packedPos, canUpgrade),
                                                    new MenuButton(3, 117, 32, 7, packedPos, techDisabled),
                                                    new MenuButton(2, 117, 20, 8, packedPos, techEnabled),
                                                    new MenuButton(4, 117, 33, 9, 0, option53),
                                                    new MenuButton(9, 117, 34, 9, 1, option52)}};
                                    MenuScreen.setItems(items);
                                    MenuScreen.updateHint();
                                    break;
                                }
                                case 2:
                                    // Rows 0, 2 and 3 are left empty so that the trade button sits
                                    // in row 1, as in the full menu.
                                    if (LevelTable.isFlagBit(51) && unit.getStat(15) > 0 && unit.board.countOwned(0) > 0) {
                                        MenuScreen.pushMode(1);
                                        MenuScreen.setItems(new MenuButton[][]{new MenuButton[0],
                                                {new MenuButton(5, 117, 49, 12299, packedPos, true)},
                                                new MenuButton[0], new MenuButton[0]});
                                        MenuScreen.updateHint();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }

                        // A walker is considered only when no building is selected.
                        if (selectedStructure != null) {
                            Walker walker = selectedStructure;
                            int packedPos = walker.x << 16 | walker.y;
                            switch (walker.facing) {
                                case 0: {
                                    MenuScreen.pushMode(1);
                                    boolean hasCapacity = walker.getCapacity() > 0;
                                    boolean hasStock = hasCapacity && walker.amountOf(0) > 0;
                                    Vector targets = new Vector();
                                    Vector extraTargets = new Vector();
                                    // Other maps are listed as targets only while the walker is
                                    // idle and has no mover. Each must also differ from the player
                                    // map and have fogOfWar set.
                                    if (walker.isIdle() && walker.mover == null) {
                                        for (int unitIndex = 0; unitIndex < GameWorld.getUnitCount(); ++unitIndex) {
                                            GameMap other;
                                            if ((other = GameWorld.getUnit(unitIndex)) != GameWorld.getPlayer()
                                                    && other.fogOfWar) {
                                                // Walker kind 0 keeps only team 1, kind 1 keeps
                                                // every team except 1, and other kinds keep all.
                                                switch (walker.kind) {
                                                    case 0:
                                                        if (other.team != 1) {
                                                            continue;
                                                        }
                                                        break;
                                                    case 1:
                                                        if (other.team != 1) {
                                                            break;
                                                        }
                                                        continue;
                                                    default:
                                                        break;
                                                }

                                                // A candidate is added when its team isn't 0, or
                                                // when its homeBase exists with facing 0.
                                                if (other.team != 0
                                                        || other.homeBase != null && other.homeBase.facing == 0) {
                                                    // The first three targets fill the target row; later
                                                    // ones go after the two fixed buttons in the action
                                                    // row.
                                                    if (targets.size() > 2) {
                                                        extraTargets.addElement(new MenuButton(other.name, unitIndex));
                                                    } else {
                                                        targets.addElement(new MenuButton(other.name, unitIndex));
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    MenuButton[] targetRow = new MenuButton[targets.size()];
                                    MenuButton[] actionRow;
                                    (actionRow = new MenuButton[extraTargets.size() + 2])[0] =
                                            new MenuButton(5, 117, 49, 12299, packedPos, hasCapacity);
                                    actionRow[1] = new MenuButton(7, 117, 48, 15, packedPos, hasStock);
                                    int size = targets.size();
                                    // Copies the targets into the array from the last index down.
                                    while (--size >= 0) {
                                        targetRow[size] = (MenuButton) targets.elementAt(size);
                                    }

                                    for (int index = 0; index < extraTargets.size(); ++index) {
                                        actionRow[index + 2] = (MenuButton) extraTargets.elementAt(index);
                                    }

                                    // Rows in order: a single always-enabled button, the action
                                    // row, a flag-gated button and the target row.
                                    MenuScreen.setItems(new MenuButton[][]{
                                            {new MenuButton(6, 117, 50, 10, packedPos, true)}, actionRow,
                                            {new MenuButton(68, 117, 52, 12295, 0, LevelTable.isFlagBit(57))},
                                            targetRow});
                                    MenuScreen.updateHint();
                                    break;
                                }
                                case 2:
                                    if (LevelTable.isFlagBit(51) && walker.getCapacity() > 0
                                            && walker.board.countOwned(0) > 0) {
                                        MenuScreen.pushMode(1);
                                        MenuScreen.setItems(new MenuButton[][]{new MenuButton[0],
                                                {new MenuButton(5, 117, 49, 12299, packedPos, true)},
                                                new MenuButton[0], new MenuButton[0]});
                                        MenuScreen.updateHint();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }

                        // With nothing selected, confirm opens menu 0.
                        MenuScreen.open(0);
                        break;
                }

                return true;
            // Cancel leaves screens 4, 5 and 6 for screen 1 and drops the target. The path list
            // and mark are not touched.
            case 8:
                switch (GameApp.getScreen()) {
                    case 4:
                    case 5:
                    case 6:
                        GameApp.setScreen(1);
                        activeTarget = null;
                        return true;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    /**
     * Releasing a direction key stops the cursor dead through resetScroll. Every key is reported
     * as not consumed.
     */
    public static boolean handleKeyReleased(int key) {
        switch (key) {
            case 2:
            case 3:
            case 4:
            case 5:
                resetScroll();
            default:
                return false;
        }
    }
}
