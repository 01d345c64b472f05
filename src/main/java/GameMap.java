/*
 * Holds one tile map of the game world: a grid of terrain tiles, a grid of structures, the
 * buildings and scripted occupants on it, and the item transfers moving between pieces. init
 * generates the terrain through generateLayout and then scatterFeatures, while load rebuilds it
 * from the stream that save writes. Both run initTileTypes first, because the shared static tile
 * tables must exist before any cell is filled. Per-tick work runs through updateTasks,
 * advanceMoves and the static updateWalkers, and markDirty flags tell refresh which cached sprite
 * and coverage state to rebuild before paint. Walkers live in one static list shared by all maps,
 * and each map also keeps the walkers stationed on it in occupiedSlots.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMap {
    /**
     * Terrain indexed [x][y] and sized width by height. Most entries are shared instances from the
     * static tables below, so a cell is changed by pointing it at another entry; editing an
     * entry's flags would change every cell that shares it.
     */
    public PositionedItem[][] tiles;
    /**
     * One structure per cell, or null. isWalkable, getSiteAt, refresh and paint read it, and save
     * writes exactly one short per cell from it.
     */
    public MapObject[][] structures;
    public String name;
    /**
     * Scroll position in screen pixels. Every drawing call subtracts it from a cell's isometric
     * position, which is (x + y) * 22 across and (y - x) * 11 down.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Position of this map in the world. findNearestWalker measures the squared distance between
     * maps with these, and updateWalkers steers state-3 walkers toward their station's home cell.
     */
    public byte homeX;
    public byte homeY;
    /**
     * Set by init from BitUtil.nextRange(-100, 100). updateWalkers derives the final resting
     * offset of an arriving walker from these values.
     */
    public byte jitterX;
    public byte jitterY;
    public byte variant;
    /**
     * Owning team of the map. setTeam changes it and copies it to the facing of every building.
     */
    public byte team = 1;
    public int width;
    public int height;
    public boolean fogOfWar = false;
    /**
     * Bit set of the teams that hasTeam accepts. The value -1 has all 32 bits set, so every team
     * passes until setTeamMask narrows it.
     */
    private int teamMask = -1;
    /**
     * Cleared by refresh whenever tilesDirty is set.
     */
    Hashtable cache;
    /**
     * Buildings on this map. The loops below cast every element to Building.
     */
    protected Vector units;
    protected Vector pendingList;
    /**
     * placeWalker only uses its column-0 probe search while this is null.
     */
    public Building capital;
    /**
     * Head of a doubly linked list of Attachments for each cell. paint re-sorts each list by
     * scrollY and stores the new head back here.
     */
    public Attachment[][] cellOccupants;
    public Vector queue;
    public Vector notices;
    public int[][] counters;
    public int[][] stats;
    /**
     * Maps each building offered for pickup to the GameWorld.progress value at which it started
     * waiting. pickTarget moves a winner into claimed, and removeCandidate clears both sets, so
     * these methods keep a building in at most one of them.
     */
    private Hashtable targetTimes;
    /**
     * Buildings already handed out by pickTarget. addCandidate refuses them until removeCandidate
     * is called.
     */
    private Vector claimed;
    /**
     * Anchor for the row of facing-0 walker start slots and for the capacity count in
     * getFreeCapacity.
     */
    public Building homeBase;
    /**
     * Walkers stationed on this map. Start slots are checked against it, and findAt and walkerAt
     * search it.
     */
    private Vector occupiedSlots;
    /**
     * Walkers of all maps. A walker's board decides which map draws it and counts it, and its
     * target is the map whose occupiedSlots holds it.
     */
    private static Vector globalMovers = new Vector();
    /**
     * Attachments processed by updateTasks. An action of type 0x91000000 removes a script from
     * this list.
     */
    public Vector scripts;
    /**
     * Five rows of three counters. Column 0 is summed by getResourceTotal and saved, and column 2
     * is summed by tryTriggerEvent. Several loops use LevelTable.getGroupCount() rows, so that
     * count must not exceed five.
     */
    public int[][] resourceCounts;
    public boolean ready;
    public boolean initialized;
    /**
     * Static tables built once by initTileTypes and shared by every map.
     */
    private static PositionedItem[] groundTiles;
    private static PositionedItem[] blockTiles;
    private static PositionedItem[] plainTiles;
    private static PositionedItem[] wallTiles;
    private static PositionedItem[] edgeTiles;
    private static PositionedItem[] shoreTiles;
    /**
     * Each entry is an int[8]: amount, fromX, fromY, toX, toY, item, duration, and elapsed time.
     */
    private Vector queuedMoves;
    /**
     * Set by markDirty and cleared by refresh, which does the matching rebuild only while its flag
     * is set.
     */
    private boolean tilesDirty;
    private boolean visibilityDirty;
    /**
     * Filled by loadSpriteSizes from sprite 164. drawStack places the flag using tileHeight, so
     * loadSpriteSizes has to run first.
     */
    public static int tileWidth;
    public static int tileHeight;

    public final boolean inBounds(int x, int y) {
        return x >= 0 && y >= 0 && x < width && y < height;
    }

    /**
     * A cell is walkable when it is inside the map and its tile is not hidden. A structure of type
     * 192 does not block here; any other structure blocks unless its isPlaced() returns true.
     */
    public final boolean isWalkable(int x, int y) {
        if (!inBounds(x, y)) {
            return false;
        }
        if (tiles[x][y].isHidden()) {
            return false;
        }
        MapObject o;
        if ((o = structures[x][y]) != null) {
            switch (o.type) {
                case 192:
                    return true;
                default:
                    if (!o.isPlaced()) {
                        return false;
                    }
            }
        }
        return true;
    }

    /**
     * Builds the shared tile tables lazily. Each table is checked for null on its own, so later
     * calls from other maps' init or load reuse the same instances instead of reallocating them.
     */
    private static void initTileTypes() {
        int idx;
        PositionedItem c;
        // Ground tiles
        if (groundTiles == null) {
            // The table length comes from SpriteRenderer.getFrameValue(20, 3), and each entry
            // holds posX 20 and frame idx packed by packIndex. Flags stay 0, so a saved ground
            // cell has bit 0x200 clear and load turns it back into ground.
            groundTiles = new PositionedItem[SpriteRenderer.getFrameValue(20, 3)];
            for (idx = 0; idx < groundTiles.length; idx++) {
                (groundTiles[idx] = new PositionedItem()).flags = 0;
                groundTiles[idx].posX = 20;
                groundTiles[idx].posY = SpriteRenderer.packIndex(0, idx);
            }
        }
        // Block tiles (drawn over 2x2 cells)
        if (blockTiles == null) {
            // Flags 4096 (0x1000) make paint draw a block only from the even corner of its 2x2
            // square. On reload this value lacks 0x200, so the cell comes back as ground and
            // placeBlockTiles rebuilds the block.
            blockTiles = new PositionedItem[SpriteRenderer.getFrameValue(21, 3)];
            for (idx = 0; idx < blockTiles.length; idx++) {
                (blockTiles[idx] = new PositionedItem()).flags = 4096;
                blockTiles[idx].posX = 21;
                blockTiles[idx].posY = SpriteRenderer.packIndex(0, idx);
            }
        }
        // Plain tiles
        if (plainTiles == null) {
            // Thirty-two entries with flags 768 (0x300). That value includes 0x200, so load maps a
            // saved plain cell back to a random plain entry. posX and posY are not set here.
            plainTiles = new PositionedItem[32];
            for (idx = 0; idx < plainTiles.length; idx++) {
                (plainTiles[idx] = new PositionedItem()).flags = 768;
            }
        }
        // Wall tiles, indexed by their 4-bit connection mask
        if (wallTiles == null) {
            // Entries are indexed by connection mask, and entries 0 and 15 stay null. Masks with
            // one bit use posX 29 plus flag 1024, masks with two bits use 27, and masks with three
            // bits use 28. generateLayout looks up wallTiles[old | new], and collectOpenSides
            // rejects combinations that land on null.
            wallTiles = new PositionedItem[16];
            Cooldown cooldown;
            cooldown = new Cooldown(Cooldown.TYPE_FIRST);
            cooldown.release();
            cooldown = new Cooldown(Cooldown.TYPE_SECOND);
            cooldown.release();
            wallTiles[10] = new PositionedItem(27, 0x00);
            wallTiles[5] = new PositionedItem(27, 0x20);
            wallTiles[12] = new PositionedItem(27, 0x40);
            wallTiles[9] = new PositionedItem(27, 0x50);
            wallTiles[3] = new PositionedItem(27, 0x60);
            wallTiles[6] = new PositionedItem(27, 0x70);
            wallTiles[14] = new PositionedItem(28, 0x00);
            wallTiles[11] = new PositionedItem(28, 0x10);
            wallTiles[13] = new PositionedItem(28, 0x20);
            wallTiles[7] = new PositionedItem(28, 0x30);
            (wallTiles[1] = new PositionedItem(29, 0x00)).flags |= 1024;
            (wallTiles[4] = new PositionedItem(29, 0x10)).flags |= 1024;
            (wallTiles[8] = new PositionedItem(29, 0x20)).flags |= 1024;
            (wallTiles[2] = new PositionedItem(29, 0x30)).flags |= 1024;
            // Mark wall tiles and store their mask in bits 4-7
            for (idx = wallTiles.length; --idx >= 0; ) {
                // Bit 0x4000 is ORed in, and so is the index shifted into bits 4 to 7. Example:
                // entry 5 gains 0x50, and (flags >> 4) & 0xf reads 5 back, which is how
                // generateLayout and load recover a wall's mask.
                if ((c = wallTiles[idx]) != null) {
                    c.flags |= 0x4000;
                    c.flags |= (idx << 4);
                }
            }
        }
        // Edge tiles, indexed by their 4-bit coverage mask
        if (edgeTiles == null) {
            (edgeTiles = new PositionedItem[16])[0] = null;
            // Masks 0, 5, 10 and 15 have no edge entry. generateLayout leaves mask-0 cells
            // unchanged and turns the other three into plainTiles[0].
            edgeTiles[5] = null;
            edgeTiles[10] = null;
            edgeTiles[15] = null;
            (edgeTiles[1] = new PositionedItem()).flags = 2048;
            edgeTiles[1].posY = SpriteRenderer.packIndex(0, 10);
            (edgeTiles[2] = new PositionedItem()).flags = 2048;
            edgeTiles[2].posY = SpriteRenderer.packIndex(0, 9);
            (edgeTiles[3] = new PositionedItem()).flags = 2048;
            edgeTiles[3].posY = SpriteRenderer.packIndex(0, 1);
            (edgeTiles[4] = new PositionedItem()).flags = 2048;
            edgeTiles[4].posY = SpriteRenderer.packIndex(0, 8);
            (edgeTiles[6] = new PositionedItem()).flags = 2048;
            edgeTiles[6].posY = SpriteRenderer.packIndex(0, 3);
            (edgeTiles[7] = new PositionedItem()).flags = 2048;
            edgeTiles[7].posY = SpriteRenderer.packIndex(0, 7);
            (edgeTiles[8] = new PositionedItem()).flags = 2048;
            edgeTiles[8].posY = SpriteRenderer.packIndex(0, 11);
            (edgeTiles[9] = new PositionedItem()).flags = 1024;
            edgeTiles[9].posY = SpriteRenderer.packIndex(0, 2);
            (edgeTiles[11] = new PositionedItem()).flags = 1024;
            edgeTiles[11].posY = SpriteRenderer.packIndex(0, 4);
            (edgeTiles[12] = new PositionedItem()).flags = 2048;
            edgeTiles[12].posY = SpriteRenderer.packIndex(0, 0);
            (edgeTiles[13] = new PositionedItem()).flags = 2048;
            edgeTiles[13].posY = SpriteRenderer.packIndex(0, 5);
            (edgeTiles[14] = new PositionedItem()).flags = 2048;
            edgeTiles[14].posY = SpriteRenderer.packIndex(0, 6);
            // Each present edge entry gets posX 25, its own index in the low four bits, and 0x400.
            // load picks the same entry back through p & 0xFF, where bits 4 to 7 are already known
            // to be zero.
            for (idx = 0; idx < edgeTiles.length; idx++) {
                if (edgeTiles[idx] != null) {
                    edgeTiles[idx].posX = 25;
                    edgeTiles[idx].flags |= idx;
                    edgeTiles[idx].flags |= 0x400;
                }
            }
        }
        // Shore tiles
        if (shoreTiles == null) {
            // markShores reads posY of entries 0 to 5, so the frame count from getFrameValue(26,
            // 3) has to be at least six.
            shoreTiles = new PositionedItem[SpriteRenderer.getFrameValue(26, 3)];
            for (idx = 0; idx < shoreTiles.length; idx++) {
                (shoreTiles[idx] = new PositionedItem()).flags = 0x2500;
                shoreTiles[idx].posX = 26;
                shoreTiles[idx].posY = SpriteRenderer.packIndex(0, idx);
            }
        }
    }

    /**
     * Fills the grid in stages. The stages are ground everywhere, optional corner openings, strips
     * carved inward from the borders, scattered openings in the middle, edge tiles chosen by a
     * per-cell coverage mask, shore marks, posts with walls running toward the nearest border, 2x2
     * block tiles, and finally random plain variants in hidden cells. It expects freshly allocated
     * tiles and structures grids.
     */
    private void generateLayout(int layoutType, int numOpenings, int numPosts, int numFeatures) {
        // Start with random ground everywhere
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Every cell first receives a random ground entry, so later stages never meet a
                // null tile.
                tiles[x][y] = groundTiles[BitUtil.nextInt(groundTiles.length)];
            }
        }
        if (numOpenings > 0) {
            boolean fromLeft = BitUtil.nextBoolean();
            boolean fromTop = BitUtil.nextBoolean();
            BitUtil.nextBoolean();
            // Each opening is a rectangle between a sixth and a third of the map in each axis, set
            // against a corner. Flipping both sides afterwards puts the next opening in the
            // diagonally opposite corner. Example: width 60 gives fw from nextRange(10, 20).
            while (--numOpenings >= 0) {
                int fw = BitUtil.nextRange(width / 6, width / 3);
                int fh = BitUtil.nextRange(height / 6, height / 3);
                int fx = fromLeft ? 0 : width - fw;
                int fy = fromTop ? 0 : height - fh;
                // Carve opening
                for (int x = fx + fw; --x >= fx; ) {
                    for (int y = fy + fh; --y >= fy; ) {
                        tiles[x][y] = plainTiles[0];
                    }
                }
                // Toggle side for next opening
                fromLeft = !fromLeft;
                fromTop = !fromTop;
            }
        }
        // Column 0 and the bottom row are scanned for idle cells, and the spans found bound where
        // the two kept-clear zones may go. The bounds start inverted, so the first idle cell sets
        // both ends of each span.
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        // Y range along column x=0 where tile is idle
        for (int y = 0; y < height; y++) {
            if (tiles[0][y].isIdle()) {
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }
        }
        // X range along row y=height-1 where tile is idle
        for (int x = 0; x < width; x++) {
            if (tiles[x][height - 1].isIdle()) {
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
            }
        }
        // Narrow ranges
        minY += 7;
        maxY -= 4;
        minX += 4;
        maxX -= 7;
        // Two zones that carving must keep clear of
        int zone1X = BitUtil.nextInt(2);
        // Example: idle cells in column 0 from y 0 to 39 narrow to minY 7 and maxY 35, so zone1Y
        // comes from nextRange(7, 35). Zone 2 sits within the bottom three rows.
        int zone1Y = BitUtil.nextRange(minY, maxY);
        int zone2X = BitUtil.nextRange(minX, maxX);
        int zone2Y = BitUtil.nextRange(height - 3, height - 1);
        // Carve open strips inwards from the borders
        for (int dir = 4; --dir >= 0; ) {
            if ((0xf & (1 << dir)) != 0) {
                // Strips run from a border toward the opposite direction. Even directions move the
                // start along x (stepX 1) and odd ones along y. Direction 1 starts in column width
                // - 1, direction 2 in row height - 1, and the others in column or row 0. The mask
                // 0xf has all four bits set, so all four directions are carved.
                int step = GameWorld.getOppositeDirection(dir);
                int stepY = dir & 0x01;
                int stepX = 1 - stepY;
                int startX = dir == 1 ? width - 1 : 0;
                int startY = dir == 2 ? height - 1 : 0;
                do {
                    int tx = startX;
                    int ty = startY;
                    // From each start, up to ten hidden cells are passed over before up to three
                    // plainTiles[0] cells are laid. If the next cell is restricted right after the
                    // first tile (len == 2), the strip stops there; a restricted cell further on
                    // does not stop it, and otherwise a coin flip ends the strip.
                    for (int skip = 10; --skip >= 0 && tiles[tx][ty].isHidden(); tx += GameWorld.getDeltaX(step), ty += GameWorld.getDeltaY(step)) {
                    }
                    for (int len = 3; --len >= 0; ) {
                        tiles[tx][ty] = plainTiles[0];
                        tx += GameWorld.getDeltaX(step);
                        ty += GameWorld.getDeltaY(step);
                        if (isRestricted(tx, ty, zone1X, zone1Y, zone2X, zone2Y) ? len == 2 : BitUtil.nextBoolean()) {
                            break;
                        }
                    }
                } while ((startX += stepX) < width && (startY += stepY) < height);
            }
        }
        int postCount = Math.abs(numPosts);
        // Standalone openings
        for (int f = 0; f < numFeatures; f++) {
            // Feature centres fall in the middle half of each axis; width 40 gives nextRange(10,
            // 30). A restricted centre is skipped without a retry, and each of the four neighbours
            // is opened on its own coin flip.
            int fx = BitUtil.nextRange(width / 4, width * 3 / 4);
            int fy = BitUtil.nextRange(height / 4, height * 3 / 4);
            if (!isRestricted(fx, fy, zone1X, zone1Y, zone2X, zone2Y)) {
                tiles[fx][fy] = plainTiles[0];
                if (BitUtil.nextBoolean()) {
                    tiles[fx + 1][fy] = plainTiles[0];
                }
                if (BitUtil.nextBoolean()) {
                    tiles[fx][fy + 1] = plainTiles[0];
                }
                if (BitUtil.nextBoolean()) {
                    tiles[fx][fy - 1] = plainTiles[0];
                }
                if (BitUtil.nextBoolean()) {
                    tiles[fx - 1][fy] = plainTiles[0];
                }
            }
        }
        // Compute 4-side coverage bitmask per cell (0-15)
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (!tiles[x][y].isHidden()) {
                    int mask = 0;
                    int nx = Math.min(x + 1, width - 1);
                    int ny = Math.max(y - 1, 0);
                    if (tiles[nx][ny].isHidden() || tiles[x][ny].isHidden() || tiles[nx][y].isHidden()) {
                        mask = 1;
                    }
                    nx = Math.max(x - 1, 0);
                    ny = Math.max(y - 1, 0);
                    if (tiles[nx][ny].isHidden() || tiles[x][ny].isHidden() || tiles[nx][y].isHidden()) {
                        mask |= 2;
                    }
                    nx = Math.max(x - 1, 0);
                    ny = Math.min(y + 1, height - 1);
                    if (tiles[nx][ny].isHidden() || tiles[x][ny].isHidden() || tiles[nx][y].isHidden()) {
                        mask |= 4;
                    }
                    nx = Math.min(x + 1, width - 1);
                    ny = Math.min(y + 1, height - 1);
                    if (tiles[nx][ny].isHidden() || tiles[x][ny].isHidden() || tiles[nx][y].isHidden()) {
                        mask |= 8;
                    }
                    // Example: hidden cells only toward x+1,y-1 give mask 1 and edgeTiles[1]. For
                    // masks 5, 10 and 15 the cell becomes plainTiles[0] and the scan moves back
                    // two columns and rows, because the change can alter the masks of neighbours
                    // that were already classified.
                    if (edgeTiles[mask] != null) {
                        tiles[x][y] = edgeTiles[mask];
                    } else if (mask != 0) {
                        tiles[x][y] = plainTiles[0];
                        x = Math.max(x - 2, 0);
                        y = Math.max(y - 2, 0);
                    }
                }
            }
        }
        // Shores are marked before posts, walls and block tiles exist, so markShores sees only the
        // terrain built above.
        markShores();

        // Place posts in the middle third and run a wall from each of them
        int placed = 0;
        // A post needs an idle, structure-free cell with another such cell below it at y+1. That
        // lower cell becomes the first wall segment, wallTiles[1]. When every try of a round
        // fails, the break after the try loop ends post placement, even if posts remain.
        placing:
        while (placed < postCount) {
            // Try up to 98 times to find a valid spot
            for (int tries = 99; --tries != 0; ) {
                int currentX = BitUtil.nextInt(width / 3) + width / 3;
                int currentY = BitUtil.nextInt(height / 3) + height / 3;
                if (tiles[currentX][currentY].isIdle() && structures[currentX][currentY] == null && tiles[currentX][currentY + 1].isIdle() && structures[currentX][currentY + 1] == null) {
                    MapObject post;
                    (post = MapObject.createPost()).positionAt(this, currentX, currentY);
                    post.placeOnMap();
                    currentY++;
                    tiles[currentX][currentY] = wallTiles[1];
                    PositionedItem cellC;
                    do {
                        // Direction of the nearest border
                        int nearest = Integer.MAX_VALUE;
                        // Side 0 is measured to row 0, side 1 to column width, side 2 to row
                        // height, and side 3 to column 0. Sides are checked from 3 down and only a
                        // strictly smaller distance replaces, so ties keep the higher side number.
                        // The nearest side is recomputed from the current cell on every step.
                        int bd = 0;
                        for (int side = 4; --side >= 0; ) {
                            int dist = Integer.MAX_VALUE;
                            switch (side) {
                                case 0:
                                    dist = currentY;
                                    break;
                                case 1:
                                    dist = width - currentX;
                                    break;
                                case 2:
                                    dist = height - currentY;
                                    break;
                                case 3:
                                    dist = currentX;
                                    break;
                                default:
                                    break;
                            }
                            if (nearest > dist) {
                                nearest = dist;
                                bd = side;
                            }
                        }
                        int open;
                        // collectOpenSides with depth 4 looks up to five cells ahead through idle
                        // cells. With no open side the wall ends at the current cell.
                        if ((open = collectOpenSides(currentX, currentY, bd, zone1X, zone1Y, zone2X, zone2Y, 4)) == 0) {
                            break;
                        }
                        boolean bdOpen = (open & (1 << bd)) != 0;
                        int nd;
                        // If a coin flip succeeds and the border side is open, the wall heads for
                        // the border; otherwise pickBit chooses among the open sides. g is the
                        // reverse direction, recorded on the entered cell so both ends of the step
                        // carry the link. Example: a cell holding wallTiles[1] stepping toward
                        // direction 2 becomes wallTiles[1 | 4], which is wallTiles[5].
                        int g = GameWorld.getOppositeDirection(nd = BitUtil.nextBoolean() && bdOpen ? bd : BitUtil.pickBit(open));
                        int mask = (tiles[currentX][currentY].flags >> 4) & 0xf;
                        tiles[currentX][currentY] = wallTiles[mask | (1 << nd)];
                        currentX += GameWorld.getDeltaX(nd);
                        currentY += GameWorld.getDeltaY(nd);
                        int mask2 = ((cellC = tiles[currentX][currentY]).flags >> 4) & 0xf;
                        tiles[currentX][currentY] = wallTiles[mask2 | (1 << g)];
                        // Stop once the wall reaches another wall or a frozen tile
                    } while (!cellC.isPressed() && !cellC.isFrozen());
                    placed++;
                    continue placing;
                }
            }
            break;
        }
        placeBlockTiles();
        // Fill hidden cells with plain tiles
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (tiles[x][y].isHidden()) {
                    tiles[x][y] = plainTiles[BitUtil.nextInt(plainTiles.length)];
                }
            }
        }
    }

    /**
     * Returns a 4-bit set of directions a wall may take from x,y. The back direction, opposite
     * dir, is excluded, so the wall does not step directly away from the border nearest its
     * current cell. A neighbour counts only if it has no structure and lies outside both zones. It
     * then qualifies as a frozen tile whose low bits match the side's frozenMask, a pressed tile
     * with room for a link, or an idle cell from which a shallower search still finds an open
     * side.
     */
    private int collectOpenSides(int x, int y, int dir, int zone1X, int zone1Y, int zone2X, int zone2Y, int depth) {
        int back = GameWorld.getOppositeDirection(dir);
        int result = 0;
        for (int side = 4; --side >= 0; ) {
            int opposite = GameWorld.getOppositeDirection(side);
            int nx = x + GameWorld.getDeltaX(side);
            int ny = y + GameWorld.getDeltaY(side);
            PositionedItem tile = tiles[nx][ny];
            int frozenMask = 0;
            boolean open = false;
            switch (side) {
                case 0:
                    frozenMask = 3;
                    break;
                case 1:
                    frozenMask = 9;
                    break;
                case 2:
                    frozenMask = 12;
                    break;
                case 3:
                    frozenMask = 6;
                    break;
                default:
                    break;
            }
            if (side != back && structures[nx][ny] == null && !isRestricted(nx, ny, zone1X, zone1Y, zone2X, zone2Y)) {
                // frozenMask pairs each side with a two-bit value: side 0 with 3, side 1 with 9,
                // side 2 with 12 and side 3 with 6. It is compared against the neighbour's low
                // four flag bits.
                if (tile.isFrozen() && (tile.flags & 15) == frozenMask) {
                    open = true;
                }
                // Bit 16 << opposite is the neighbour's own link toward this cell, since mask bits
                // sit at 4 to 7. Adding that link must give an existing wallTiles entry, and the
                // neighbour may hold at most two links. Example: a mask-1 neighbour whose opposite
                // is 2 is checked against wallTiles[1 | 4], which is wallTiles[5].
                if (tile.isPressed() && (tile.flags & (16 << opposite)) == 0 && wallTiles[((tile.flags >> 4) & 15) | (1 << opposite)] != null && BitUtil.countBits((tile.flags >> 4) & 15) < 3) {
                    open = true;
                }
                // At depth 0 any idle cell is accepted. Deeper calls reuse the same dir, so the
                // lookahead also excludes the back direction.
                if (tile.isIdle() && (depth == 0 || collectOpenSides(nx, ny, dir, zone1X, zone1Y, zone2X, zone2Y, depth - 1) != 0)) {
                    open = true;
                }
                if (open) {
                    result |= (1 << side);
                }
            }
        }
        return result;
    }

    /**
     * Creates a building at 0,0 through Building.create and returns it only when placeSite finds
     * room for it; otherwise it returns null.
     */
    public final Building createSite(byte siteType) {
        Building site = Building.create(this, 0, 0, siteType);
        if (placeSite(site)) {
            return site;
        }
        return null;
    }

    /**
     * Only sides 3 and 2 are searched. Side 3 starts in column 0 and moves its start down y, and
     * side 2 starts in row height - 1 and moves along x. From each start up to ten cells toward
     * the opposite direction are tried, and the first cell that positionAt accepts is placed and
     * ends the search.
     */
    private boolean placeSite(Building site) {
        int side = 3;
        while (side >= 2) {
            int step = GameWorld.getOppositeDirection(side);
            int a = side & 0x01;
            int b = 1 - a;
            int cx = side == 1 ? width - 1 : 0;
            int cy = side == 2 ? height - 1 : 0;
            while (true) {
                int tx = cx;
                int ty = cy;
                for (int n = 10; --n >= 0; ) {
                    if (site.positionAt(this, tx, ty)) {
                        site.placeOnMap();
                        return true;
                    }
                    tx += GameWorld.getDeltaX(step);
                    ty += GameWorld.getDeltaY(step);
                }
                if ((cx += b) >= width || (cy += a) >= height) {
                    side--;
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Two inclusive rectangles are tested. The first spans x from zone1X - 2 to zone1X + 3 and y
     * from zone1Y - 6 to zone1Y + 1; the second spans x from zone2X - 1 to zone2X + 6 and y from
     * zone2Y - 3 to zone2Y + 2. Example: zone 1 at 1,20 covers x -1 to 4 and y 14 to 21.
     * generateLayout uses this to cut strips short and to skip features and wall steps.
     */
    private static boolean isRestricted(int x, int y, int zone1X, int zone1Y, int zone2X, int zone2Y) {
        if (x >= zone1X - 2 && x <= zone1X + 3 && y >= zone1Y - 6 && y <= zone1Y + 1) {
            return true;
        }
        if (x >= zone2X - 1 && x <= zone2X + 6 && y >= zone2Y - 3 && y <= zone2Y + 2) {
            return true;
        }
        return false;
    }

    private boolean isCornerBlock(int dir, int x, int y) {
        int dirOpp = GameWorld.getOppositeDirection(dir);
        // The tile itself must be frozen or idle
        if (!(tiles[x][y].isFrozen() || tiles[x][y].isIdle()))
            return false;
        // The neighbour in the given direction must be hidden
        if (!tiles[x + GameWorld.getDeltaX(dir)][y + GameWorld.getDeltaY(dir)].isHidden())
            return false;
        // The neighbour in the opposite direction must be idle
        if (!tiles[x + GameWorld.getDeltaX(dirOpp)][y + GameWorld.getDeltaY(dirOpp)].isIdle())
            return false;
        return true;
    }

    /**
     * Works on the fixed grid of even-aligned 2x2 squares, so squares never overlap, and an odd
     * width or height leaves the last column or row out. All four cells share one instance, which
     * paint draws only from the even corner. Example: idle cells 4,6, 4,7, 5,6 and 5,7 become one
     * block. load calls this again after restoring tiles, so block variants are re-rolled.
     */
    private void placeBlockTiles() {
        int idx;
        PositionedItem tile;
        for (int x = 0; x < width - 1; x += 2) {
            for (int y = 0; y < height - 1; y += 2) {
                if (tiles[x][y].isIdle() && tiles[x][y + 1].isIdle() && tiles[x + 1][y].isIdle() && tiles[x + 1][y + 1].isIdle()) {
                    // Pick random from blockTiles array
                    idx = BitUtil.nextInt(blockTiles.length);
                    tile = blockTiles[idx];
                    // Apply to all 4 cells
                    tiles[x][y] = tile;
                    tiles[x][y + 1] = tile;
                    tiles[x + 1][y] = tile;
                    tiles[x + 1][y + 1] = tile;
                }
            }
        }
    }

    /**
     * Only sides 3 and 2 do any work. For each cell along that border it walks inward up to half
     * the map: width / 2 for side 3 and height / 2 for side 2. It stops at the first frozen tile,
     * which becomes a shore only if its (i + 3) % 4 and (i + 1) % 4 neighbours both pass
     * isCornerBlock.
     */
    private void markShores() {
        nextSide:
        for (int i = 4; --i >= 0; ) {
            if (i >= 2) {
                int opp = GameWorld.getOppositeDirection(i);
                int perpCw = (i + 3) % 4;
                int perpCcw = (i + 1) % 4;
                int a = i & 0x01;
                int b = 1 - a;
                int x = (i == 1 ? width - 1 : 0);
                int y = (i == 2 ? height - 1 : 0);
                while (true) {
                    int tx = x;
                    int ty = y;
                    int n = 0;
                    switch (i) {
                        case 0:
                        case 2:
                            n = height / 2;
                            break;
                        case 1:
                        case 3:
                            n = width / 2;
                            break;
                        default:
                            break;
                    }
                    // Walk inwards until the first frozen tile
                    while (--n >= 0) {
                        tx += GameWorld.getDeltaX(opp);
                        ty += GameWorld.getDeltaY(opp);
                        if (!tiles[tx][ty].isFrozen()) {
                            continue;
                        }
                        int perpCwDx = GameWorld.getDeltaX(perpCw);
                        int perpCwDy = GameWorld.getDeltaY(perpCw);
                        int perpCcwDx = GameWorld.getDeltaX(perpCcw);
                        int perpCcwDy = GameWorld.getDeltaY(perpCcw);
                        if (isCornerBlock(i, tx + perpCwDx, ty + perpCwDy) && isCornerBlock(i, tx + perpCcwDx, ty + perpCcwDy)) {
                            // The cells two steps out decide the frame. Both passing gives frame
                            // 1, only the (i + 3) % 4 side gives 0, only the (i + 1) % 4 side
                            // gives 2, and neither leaves the tile as it is. Side 2 uses
                            // shoreTiles[2 - frame], entries 0 to 2, and side 3 uses
                            // shoreTiles[frame + 3], entries 3 to 5.
                            boolean isLong1 = isCornerBlock(i, tx + (perpCwDx << 1), ty + (perpCwDy << 1));
                            boolean isLong2 = isCornerBlock(i, tx + (perpCcwDx << 1), ty + (perpCcwDy << 1));
                            int frame;
                            if (isLong1 && isLong2) {
                                frame = 1;
                            } else if (isLong1 && !isLong2) {
                                frame = 0;
                            } else if (!isLong1 && isLong2) {
                                frame = 2;
                            } else {
                                break;
                            }
                            switch (i) {
                                case 2: {
                                    int flags = tiles[tx][ty].flags;
                                    // A fresh PositionedItem is made because the old flags are
                                    // kept with 0x2000 added. Writing those flags into a shared
                                    // table entry would change every cell that uses it.
                                    tiles[tx][ty] = new PositionedItem(26, shoreTiles[2 - frame].posY);
                                    tiles[tx][ty].flags = flags | 0x2000;
                                    break;
                                }
                                case 3: {
                                    int flags = tiles[tx][ty].flags;
                                    tiles[tx][ty] = new PositionedItem(26, shoreTiles[frame + 3].posY);
                                    tiles[tx][ty].flags = flags | 0x2000;
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        // Any frozen tile ends the inward walk, whether or not it became a shore.
                        break;
                    }
                    if (!((x += b) < width && (y += a) < height)) {
                        continue nextSide;
                    }
                }
            }
        }
    }

    /**
     * Places count footprints, then count blocks, at random spots. A failed spot does not use up a
     * round, because round-- retries it, and the failure counter resets on each success, so 101
     * failures in a row end a phase. Giving up on footprints still lets the block phase run.
     * Footprints are large (size 12) until the first large one lands; after that a coin flip
     * chooses 12 or 4.
     */
    private void scatterFeatures(int count, int poiMask) {
        int largePlaced = 0;
        int failures = 0;
        for (int round = 0; round < count; round++) {
            int isLarge = 0;
            int size = 4;
            if (largePlaced == 0 || BitUtil.nextBoolean()) {
                size = 12;
                isLarge = 1;
            }
            MapObject m = MapObject.createFootprint(size);
            // Origins are made even by clearing bit 0, so a draw of 7 becomes 6.
            int sx = (BitUtil.nextInt(width)) & (~1);
            int sy = (BitUtil.nextInt(height)) & (~1);
            if (m.positionAt(this, sx, sy)) {
                // Keep footprints away from frozen tiles
                int blockMin = 5;
                for (int dx = -5; dx <= 5; dx++) {
                    for (int dy = -5; dy <= 5; dy++) {
                        if (inBounds(sx + dx, sy + dy) && tiles[sx + dx][sy + dy].isFrozen()) {
                            blockMin = Math.min(blockMin, Math.abs(dx) + Math.abs(dy));
                        }
                    }
                }
                if (blockMin > 3) {
                    m.positionAt(this, sx, sy);
                    m.placeOnMap();
                    largePlaced |= isLarge;
                    failures = 0;
                    continue;
                }
            }
            if (++failures > 100) {
                break;
            }
            round--;
        }
        failures = 0;
        for (int round = 0; round < count; round++) {
            MapObject o = MapObject.createBlock();
            int sx = BitUtil.nextInt(width);
            int sy = BitUtil.nextInt(height);
            if (o.positionAt(this, sx, sy)) {
                o.positionAt(this, sx, sy);
                o.placeOnMap();
                failures = 0;
            } else {
                if (++failures > 100) {
                    return;
                }
                round--;
            }
        }
    }

    /**
     * Buildings of kind 0 or 3 go through the border search in placeSite, and its result is
     * ignored. Anything else is tried at random cells until positionAt accepts one, and the method
     * gives up silently after 101 failures.
     */
    public final void applyAction(Widget t) {
        if (t instanceof Building) {
            Building site = (Building) t;
            switch (site.kind) {
                case 0:
                case 3:
                    placeSite(site);
                    return;
                default:
                    break;
            }
        }
        int failures = 0;
        int retry;
        do {
            int x = BitUtil.nextInt(width);
            int y = BitUtil.nextInt(height);
            for (int i3 = 0; i3 < Math.abs(0); i3++) {
                int candX = BitUtil.nextInt(width);
                int candY = BitUtil.nextInt(height);
                if (t.positionAt(this, candX, candY) && Math.abs(x) >= Math.abs(candX) && Math.abs(y) >= Math.abs(candY)) {
                    x = candX;
                    y = candY;
                }
            }
            if (t.positionAt(this, x, y)) {
                t.placeOnMap();
                retry = 0;
            } else {
                failures++;
                retry = 1;
                if (failures > 100) {
                    return;
                }
            }
        } while (retry != 0);
    }

    /**
     * Drops an effect object on each route cell where positionAt succeeds and skips the others. It
     * then shows hint 0 unless GameState.level is 2. A null or unreachable route leaves the map
     * unchanged.
     */
    public final void applyRoute(PathFinder pf) {
        int cx, cy;
        Widget t;
        if (pf != null && pf.isReachable()) {
            for (int i = 0; i < pf.length; i++) {
                cx = pf.xs.get(i);
                cy = pf.ys.get(i);
                t = MapObject.createEffect();
                if (t.positionAt(this, cx, cy)) {
                    t.placeOnMap();
                }
            }
            if (GameState.level != 2) {
                QuestScript.triggerHint(0);
            }
            return;
        }
    }

    /**
     * Only structures of type 112 or 128 stand for a building, and their unit field is returned.
     * Other cells and out-of-range coordinates give null.
     */
    public final Building getSiteAt(int cx, int cy) {
        MapObject o;
        if (inBounds(cx, cy) && (o = structures[cx][cy]) != null) {
            switch (o.type) {
                case 112:
                case 128:
                    return o.unit;
                default:
                    break;
            }
        }
        return null;
    }

    public final void setTeamMask(int mask) {
        teamMask = mask;
    }

    public final int getTeamMask() {
        return teamMask;
    }

    /**
     * -1 matches whatever the mask holds; otherwise the team's bit is tested. Example: teamMask 5,
     * binary 101, accepts teams 0 and 2. Java masks the shift count to five bits, so team 33 tests
     * the same bit as team 1.
     */
    public final boolean hasTeam(int team) {
        if (team == -1) {
            return true;
        }
        if ((teamMask & (1 << team)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Sums column 0 over all five rows of resourceCounts, including rows beyond
     * LevelTable.getGroupCount().
     */
    public final int getResourceTotal() {
        int j = 0;
        for (int i = resourceCounts.length; --i >= 0; ) {
            j += resourceCounts[i][0];
        }
        return j;
    }

    /**
     * Records the current GameWorld.progress as the time the building started waiting. A building
     * that is already waiting or already claimed is ignored, so repeated offers keep its original
     * timestamp.
     */
    public final void addCandidate(Building building) {
        if (targetTimes.containsKey(building) || claimed.contains(building)) {
            return;
        }
        targetTimes.put(building, new Integer(GameWorld.progress));
    }

    public final boolean hasCandidates() {
        return targetTimes.size() != 0;
    }

    /**
     * Scores each waiting building linked to target.building and claims the lowest. The score is
     * path length / 5 minus waited progress / 10000, minus up to 10 for how full the store is,
     * plus 50 when slot 0 holds ResourceManager.capacity or more. Example: a path of 20 cells,
     * 30000 waited and a half-full store give 4 - 3 - 5 = -4. Unreachable buildings are skipped,
     * and ties keep the first met in Hashtable order, which Java does not specify.
     */
    public final Building pickTarget(Attachment target) {
        Building bestBd = null;
        int bestScore = Integer.MAX_VALUE;
        int score;
        for (Enumeration e = targetTimes.keys(); e.hasMoreElements(); ) {
            Building b = (Building) e.nextElement();
            if (!b.isLinkedTo(target.building)) {
                continue;
            }
            int wait = (GameWorld.progress - ((Integer) targetTimes.get(b)).intValue()) / 10000;
            PathFinder pf = PathFinder.findPath(this, target.building.x, target.building.y, b.x, b.y, 1);
            if (pf == null || !pf.isReachable()) {
                continue;
            }
            score = 0 + (pf.length / 5 - wait);
            if (b.getStoreCapacity() > 0) {
                score -= 10 * b.getTotal() / b.getStoreCapacity();
            }
            if (ResourceManager.countOf(b.getSlot(0)) >= ResourceManager.capacity) {
                score += 50;
            }
            if (bestBd == null || score < bestScore) {
                bestBd = b;
                bestScore = score;
            }
        }
        if (bestBd != null) {
            removeCandidate(bestBd);
            claimed.addElement(bestBd);
        }
        return bestBd;
    }

    /**
     * Clears the building from both the waiting and claimed sets, so a later addCandidate starts a
     * fresh wait timestamp.
     */
    public final void removeCandidate(Building building) {
        targetTimes.remove(building);
        claimed.removeElement(building);
    }

    /**
     * Returns false without changing anything when a building with nonzero stat 15 faces a team
     * other than the requested one. Otherwise a real change gives every building the new facing
     * and queues at most one message. Text 112 is queued when no map is left on team 0; otherwise
     * text 111 when the old team was 0, or text 124 when it was 2 and GameWorld.levelIndex is -1.
     * An unchanged team still returns true.
     */
    public final boolean setTeam(int team) {
        for (int i = this.units.size(); --i >= 0; ) {
            Building building;
            if ((building = (Building) this.units.elementAt(i)).getStat(15) != 0 && building.facing != team) {
                return false;
            }
        }
        if (this.team != team) {
            byte oldTeam = this.team;
            this.team = (byte) team;
            for (int i = units.size(); --i >= 0; ) {
                ((Building) units.elementAt(i)).setFacing(team);
            }
            int b = 0;
            // b ends as 1 when any map in GameWorld is on team 0, and this map already counts with
            // its new team.
            for (int i = GameWorld.getUnitCount(); --i >= 0; ) {
                b |= GameWorld.getUnit(i).team == 0 ? 1 : 0;
            }
            if (b == 0) {
                Cursor tool = new Cursor();
                tool.addText(TextBundle.getString(112), 1, 0, 0);
                tool.addIcon(91);
                tool.sizeX = Integer.MIN_VALUE;
                TaskQueue.enqueue(tool);
            } else {
                Cursor tool;
                if (oldTeam == 0) {
                    tool = new Cursor();
                    tool.addText(TextBundle.getString(111), 1, 0, 0);
                    tool.addIcon(91);
                    tool.setOwner(this);
                    TaskQueue.enqueue(tool);
                }
                if (oldTeam == 2 && GameWorld.levelIndex == -1) {
                    tool = new Cursor();
                    tool.addText(TextBundle.getString(124), 1, 0, 0);
                    tool.addIcon(91);
                    tool.setOwner(this);
                    TaskQueue.enqueue(tool);
                }
            }
        }
        return true;
    }

    /**
     * Starts or extends a transfer of an amount of an item between two cells. Nothing is queued
     * when findAt finds no piece at the destination. An entry with the same endpoints and item
     * that has not started moving (elapsed 0) absorbs the amount. Duration is 300 per cell of the
     * larger axis distance: from 2,3 to 7,5 gives max(5, 2) * 300 = 1500, which advanceMoves
     * covers in 15 calls.
     */
    public final boolean queueMove(int fromX, int fromY, int toX, int toY, int amount, int item) {
        if (findAt(toX, toY) == null) {
            return false;
        }
        int e_idx;
        int[] entry;
        for (e_idx = queuedMoves.size(); --e_idx >= 0; ) {
            entry = (int[]) queuedMoves.elementAt(e_idx);
            if (entry[1] == fromX && entry[2] == fromY && entry[3] == toX && entry[4] == toY && entry[5] == item && entry[7] == 0) {
                entry[0] += amount;
                return true;
            }
        }
        queuedMoves.addElement(new int[]{amount, fromX, fromY, toX, toY, item, 300 * Math.max(Math.abs(fromX - toX), Math.abs(fromY - toY)), 0});
        return true;
    }

    /**
     * Each token is placed by BitUtil.project between the isometric positions of its endpoints,
     * using elapsed time against duration. Image 112 is drawn for item 0 and 111 otherwise, with
     * the amount printed 15 pixels above.
     */
    private void drawMoves(Graphics g) {
        for (int i = queuedMoves.size(); --i >= 0; ) {
            int[] e = (int[]) queuedMoves.elementAt(i);
            int anim_dt = e[7];
            int move_dt = e[6];
            int amount = e[0];
            int from_x = e[1];
            int from_y = e[2];
            int to_x = e[3];
            int to_y = e[4];
            int item = e[5];
            int from_xx = (from_x + from_y) * 22;
            int from_yy = (from_y - from_x) * 11;
            int to_xx = (to_x + to_y) * 22;
            int to_yy = (to_y - to_x) * 11;
            int px = BitUtil.project(0, from_xx, to_xx, anim_dt, move_dt) - offsetX;
            int py = BitUtil.project(0, from_yy, to_yy, anim_dt, move_dt) - offsetY;
            SpriteRenderer.drawImageFrame(g, px, py, item == 0 ? 112 : 111);
            SpriteRenderer.drawNumber(g, px, py - 15, amount, 3, 96);
        }
    }

    /**
     * Adds 100 to each entry's elapsed time, and once it reaches the duration the entry is removed
     * and delivered. If the destination piece is gone, the amount is queued back toward the
     * source, and queueMove drops it when the source has no piece either. Walking the list from
     * the end keeps removals and the appended return move from shifting the indices still to
     * visit.
     */
    public final void advanceMoves() {
        int[] e;
        BoardPiece target;
        for (int i = queuedMoves.size(); --i >= 0; ) {
            e = (int[]) queuedMoves.elementAt(i);
            if ((e[7] += 100) >= e[6]) {
                target = findAt(e[3], e[4]);
                queuedMoves.removeElement(e);
                if (target == null) {
                    queueMove(e[3], e[4], e[1], e[2], e[0], e[5]);
                    continue;
                }
                target.addAmount(e[0], e[5]);
            }
        }
    }

    /**
     * Sums the amount of bonusType still in flight toward the piece's cell.
     */
    public final int countMoves(BoardPiece cl, int bonusType) {
        int result = 0;
        int i = queuedMoves.size();
        while (--i >= 0) {
            int[] record = (int[]) queuedMoves.elementAt(i);
            if (record[5] == bonusType && record[3] == cl.x && record[4] == cl.y) {
                result += record[0];
            }
        }
        return result;
    }

    /**
     * Totals the amount held by this map's buildings plus idle walkers whose board is this map;
     * walkers that are not idle are left out.
     */
    public final int countOwned(int bonusType) {
        int total = 0;
        Building j;
        for (int i = units.size(); --i >= 0; ) {
            j = (Building) units.elementAt(i);
            total += j.amountOf(bonusType);
        }
        Walker mover;
        for (int i = globalMovers.size(); --i >= 0; ) {
            mover = (Walker) globalMovers.elementAt(i);
            if (mover.board == this && mover.isIdle()) {
                total += mover.amountOf(bonusType);
            }
        }
        return total;
    }

    /**
     * Returns countOwned plus every queued amount of that type, whatever its destination.
     */
    public final int countMovesFor(byte bonusType) {
        int total2 = countOwned(bonusType);
        int total = 0;
        int len_2 = queuedMoves.size();
        while (--len_2 >= 0) {
            int[] move = (int[]) queuedMoves.elementAt(len_2);
            if (move[5] == bonusType) {
                total += move[0];
            }
        }
        return total2 + total;
    }

    // Sites of the given facing that have a positive property 15
    public final Vector sitesOfType(int dirType) {
        Building station;
        Vector results = new Vector();
        for (int i = units.size(); --i >= 0; ) {
            station = (Building) units.elementAt(i);
            if (station.getStat(15) > 0 && station.facing == dirType) {
                results.addElement(station);
            }
        }
        return results;
    }

    // Sites and idle walkers on this map with the given facing
    public final Vector unitsOfType(int dirType) {
        Walker mover;
        Vector results = sitesOfType(dirType);
        for (int i = globalMovers.size(); --i >= 0; ) {
            mover = (Walker) globalMovers.elementAt(i);
            if (mover.board == this && mover.getCapacity() > 0 && mover.isIdle() && mover.facing == dirType) {
                results.addElement(mover);
            }
        }
        return results;
    }

    /**
     * A building with positive stat 15 takes precedence over a walker on the same cell. Walkers
     * are looked up only among those stationed here, and they need positive capacity.
     */
    public final BoardPiece findAt(int cx, int cy) {
        Building site;
        if ((site = getSiteAt(cx, cy)) != null && site.getStat(15) > 0) {
            return site;
        }
        Walker walker;
        if ((walker = walkerAt(cx, cy)) != null && walker.getCapacity() > 0) {
            return walker;
        }
        return null;
    }

    /**
     * Returns the shared list itself, not a copy, so changes the caller makes affect every map.
     */
    public static Vector getWalkers() {
        return globalMovers;
    }

    /**
     * Counts walkers whose board is this map, not those stationed here. drawStack uses it for
     * facings 0 and 2.
     */
    public final int countWalkers(int dirType) {
        int j = 0;
        Walker mover;
        for (int i = globalMovers.size(); --i >= 0; ) {
            mover = (Walker) globalMovers.elementAt(i);
            if (mover.board == this && mover.facing == dirType) {
                j++;
            }
        }
        return j;
    }

    // Walkers stationed at this map with facing 0
    public final int countOwnedWalkers(int dirType) {
        int j = 0;
        Walker mover;
        for (int i = globalMovers.size(); --i >= 0; ) {
            mover = (Walker) globalMovers.elementAt(i);
            if (mover.target == this && mover.facing == 0) {
                j++;
            }
        }
        return j;
    }

    /**
     * Free facing-0 walker places, available only with a facing-0 home base. The result is the
     * smaller of two values: this home's stat 8 minus facing-0 walkers stationed here, and the
     * stat-8 total of all facing-0 home bases minus all facing-0 walkers. Example: homes of 3 and
     * 2 give 5; this home has 3 with 1 stationed, giving 2; 4 facing-0 walkers overall leave 1, so
     * 1 is returned.
     */
    public final int getFreeCapacity(byte dirType) {
        if (homeBase != null && homeBase.facing == 0) {
            int k = 0;
            for (int i = GameWorld.getUnitCount(); --i >= 0; ) {
                GameMap other;
                if ((other = GameWorld.getUnit(i)).homeBase != null && other.homeBase.facing == 0) {
                    k += other.homeBase.getStat(8);
                }
            }
            int j = homeBase.getStat(8) - countOwnedWalkers(0);
            int walkers = 0;
            for (int i2 = globalMovers.size(); --i2 >= 0; ) {
                if (((Walker) globalMovers.elementAt(i2)).facing == 0) {
                    walkers++;
                }
            }
            return Math.min(j, k - walkers);
        }
        return 0;
    }

    /**
     * Checks free capacity first, then the price from LevelTable.bonusTable[type], opening screen
     * 125 when it cannot be afforded, and then a free start slot. The cost is subtracted only
     * after placeWalker succeeds, so a failed placement costs nothing. The walker then starts on
     * its station map at its slot, and EventTimer entry 9 is inserted at the current frame time.
     */
    public final boolean trainWalker(byte type, byte i2) {
        int[] cost;
        Walker walker;
        if (getFreeCapacity((byte) 0) <= 0) {
            return false;
        }
        if (!ResourceManager.canAfford(cost = LevelTable.bonusTable[type])) {
            MenuPage.createScreenFromId(125);
            return false;
        }
        walker = new Walker(type);
        if (!placeWalker(walker)) {
            return false;
        }
        ResourceManager.subtractAll(cost);

        // Move to start position
        walker.board = walker.target;
        walker.x = walker.startX;
        walker.y = walker.startY;
        EventTimer.insertSorted(GameApp.frameTime, 9);
        return true;
    }

    /**
     * Adds the walker to the shared list and to its station's occupiedSlots, skipping either list
     * that already holds it, so repeated calls do not duplicate it.
     */
    public static void registerWalker(Walker unit) {
        if (!globalMovers.contains(unit)) {
            globalMovers.addElement(unit);
        }
        // Add to occupiedSlots of its station
        if (unit.target != null && !unit.target.occupiedSlots.contains(unit)) {
            unit.target.occupiedSlots.addElement(unit);
        }
    }

    /**
     * Chooses a start slot by GameWorld.compareDirection(unit.facing, team). Result 0 uses a row
     * near homeBase. Result 2 uses a column beside a random kind-0 building and falls through to
     * case 1 when that fails. Case 1 probes for free ground from column 0. On success the walker
     * is stationed here, with target, start slot, occupiedSlots and the shared list all updated,
     * and true is returned.
     */
    public final boolean placeWalker(Walker unit) {
        switch (GameWorld.compareDirection(unit.facing, this.team)) {
            case 0:
                // Slots in a row three cells beyond the home base, alternating right and left
                if (homeBase != null) {
                    int attempt = 0;
                    nextSlot:
                    while (attempt < 5) {
                        int baseX = homeBase.x;
                        int ty = homeBase.y + 3;
                        // The x offsets run +1, -1, +3, -3 and +5 for attempts 0 to 4: (attempt /
                        // 2) * 2 + 1, with the sign flipped on odd attempts. A slot counts as
                        // taken when any stationed walker already has it as its start.
                        int tx = baseX + ((attempt / 2 << 1) + 1) * ((attempt & 1) == 0 ? 1 : -1);
                        for (int i = occupiedSlots.size(); --i >= 0; ) {
                            Walker w = (Walker) occupiedSlots.elementAt(i);
                            if (w.startX == tx && w.startY == ty) {
                                attempt++;
                                continue nextSlot;
                            }
                        }
                        // Remove from old station
                        if (unit.target != null) {
                            // Leaving the old station first keeps the walker in one occupiedSlots
                            // list at a time.
                            unit.target.unplaceWalker(unit);
                        }
                        unit.target = this;
                        unit.startX = tx;
                        unit.startY = ty;
                        occupiedSlots.addElement(unit);
                        if (!globalMovers.contains(unit)) {
                            globalMovers.addElement(unit);
                        }
                        return true;
                    }
                }
                break;

            case 2: {
                // Slots in a column three cells beside a site, alternating down and up
                Building site;
                // Only kind-1 walkers use this layout. Across nine attempts the y offsets in
                // column site.x - 3 run ±1, ±3, ±5, ±7 and then +9.
                if (unit.kind == 1 && (site = pickSite(0, -1)) != null) {
                    int attempt = 0;
                    nextSlot:
                    while (attempt < 9) {
                        int tx = site.x - 3;
                        int baseY = site.y;
                        int ty = baseY + ((attempt / 2 << 1) + 1) * ((attempt & 1) == 0 ? 1 : -1);
                        for (int i = occupiedSlots.size(); --i >= 0; ) {
                            Walker w = (Walker) occupiedSlots.elementAt(i);
                            if (w.startX == tx && w.startY == ty) {
                                attempt++;
                                continue nextSlot;
                            }
                        }
                        // Remove from old station
                        if (unit.target != null) {
                            unit.target.unplaceWalker(unit);
                        }
                        unit.target = this;
                        unit.startX = tx;
                        unit.startY = ty;
                        occupiedSlots.addElement(unit);
                        if (!globalMovers.contains(unit)) {
                            globalMovers.addElement(unit);
                        }
                        return true;
                    }
                }
            }
            // falls through
            case 1:
                // Runs only for kind-0 walkers on a map with no capital and no stationed walkers.
                // The probe building is tried row by row, up to ten cells inward from column 0 in
                // each row, and the first cell it fits becomes the start slot. The probe itself is
                // never placed on the map.
                if (this.capital == null && occupiedSlots.size() == 0 && unit.kind == 0) {
                    byte siteTeam = this.team;
                    // Temporary site used to test where the walker fits
                    Building probe = Building.create(this, 0, 0, siteTeam);
                    int increaseX = GameWorld.getOppositeDirection(3);
                    int row = 0;
                    do {
                        int tx = 0;
                        int ty = row;
                        for (int try_ = 10; --try_ >= 0; ) {
                            if (probe.positionAt(this, tx, ty)) {
                                unit.startX = tx;
                                unit.startY = ty;
                                unit.target = this;
                                occupiedSlots.addElement(unit);
                                if (!globalMovers.contains(unit)) {
                                    globalMovers.addElement(unit);
                                }
                                return true;
                            }
                            tx += GameWorld.getDeltaX(increaseX);
                            ty += GameWorld.getDeltaY(increaseX);
                        }
                    } while (0 < width && ++row < height);
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Start coordinates of -1 mark a walker with no slot.
     */
    public final void unplaceWalker(Walker unit) {
        occupiedSlots.removeElement(unit);
        unit.target = null;
        unit.startX = -1;
        unit.startY = -1;
    }

    /**
     * Takes the walker out of the shared list and, through unplaceWalker, out of its station.
     */
    public static void removeWalker(Walker unit) {
        globalMovers.removeElement(unit);
        // Remove from occupiedSlots of target
        if (unit.target != null) {
            unit.target.unplaceWalker(unit);
        }
    }

    /**
     * Returns a walker stationed here whose kind is 1 and facing is 2, the last such in the list,
     * or null.
     */
    public final Walker findIdleWalker(byte type, byte dir) {
        for (int i = occupiedSlots.size(); --i >= 0; ) {
            Walker w = (Walker) occupiedSlots.elementAt(i);
            if (w.kind == 1 && w.facing == 2) {
                return w;
            }
        }
        return null;
    }

    /**
     * Matches the walker's current cell, not its start slot, and searches only walkers stationed
     * on this map.
     */
    public final Walker walkerAt(int x, int y) {
        for (int i = occupiedSlots.size(); --i >= 0; ) {
            Walker w = (Walker) occupiedSlots.elementAt(i);
            if (w.x == x && w.y == y) {
                return w;
            }
        }
        return null;
    }

    /**
     * Considers walkers whose kind equals resource, that sit on their own station map (board ==
     * target), and that are not on origin. Distance is the squared difference of the two maps'
     * home coordinates; homes 2,3 and 5,7 are 9 + 16 = 25 apart. For resource 1 the walker holding
     * the most of item 0 wins and distance breaks ties; otherwise the nearest wins. Strict
     * comparisons keep the first candidate met, scanning from the end.
     */
    public static Walker findNearestWalker(GameMap origin, byte resource) {
        int bd = Integer.MAX_VALUE;
        int n = -1;
        Walker target = null;
        for (int i = globalMovers.size(); --i >= 0; ) {
            Walker w = (Walker) globalMovers.elementAt(i);
            GameMap board = w.board;

            if (w.kind == resource && w.board == w.target && w.board != origin) {
                int i2 = board.homeX - origin.homeX;
                int i3 = board.homeY - origin.homeY;
                int n2 = i2 * i2 + i3 * i3;
                switch (resource) {
                    case 1:  // Most stocked first, then nearest
                        int n3 = w.amountOf(0);

                        if (n < n3 || (n == n3 && bd > n2)) {
                            bd = n2;
                            target = w;
                            n = n3;
                        }
                        break;
                    default:
                        if (bd > n2 && w != null) {
                            target = w;
                            bd = n2;
                        }
                }
            }
        }
        return target;
    }

    /**
     * Advances each walker in the shared list by one tick according to its state. States outside 1
     * to 4 are left alone, and performAction receives the state that just finished.
     */
    public static void updateWalkers() {
        for (int i = globalMovers.size(); --i >= 0; ) {
            Walker w = (Walker) globalMovers.elementAt(i);

            switch (w.state) {
                case 1:
                case 2:
                    // States 1 and 2 move one unit per tick in the direction held in mode. Offsets
                    // stay within 0 to 10 and carry into the cell coordinate; for example, offsetX
                    // 10 plus 1 reaches 11, which wraps to 0 and increments x.
                    w.offsetX += GameWorld.getDeltaX(w.mode);
                    w.offsetY += GameWorld.getDeltaY(w.mode);
                    if (w.offsetX >= 11) {
                        w.offsetX -= 11;
                        w.x++;
                    }
                    if (w.offsetX < 0) {
                        w.offsetX += 11;
                        w.x--;
                    }
                    if (w.offsetY >= 11) {
                        w.offsetY -= 11;
                        w.y++;
                    }
                    if (w.offsetY < 0) {
                        w.offsetY += 11;
                        w.y--;
                    }
                    // State 1 finishes as soon as the target cell is entered. State 2 waits until
                    // both offsets are 0, which puts the walker exactly on the cell origin.
                    if (w.x == w.moveX && w.y == w.moveY) {
                        if (w.state == 1 || (w.offsetX == 0 && w.offsetY == 0)) {
                            w.performAction(w.state);
                        }
                    }
                    break;

                case 3:
                    // State 3 moves on a -100 to 100 grid inside each cell toward the station
                    // map's home cell. New decisions are made only when the offsets equal the move
                    // targets. Reaching +100 hands the walker to the next cell, entering at -100.
                    if (w.offsetX == w.moveX && w.offsetY == w.moveY) {
                        if (w.x != w.target.homeX || w.y != w.target.homeY) {
                            if (w.offsetX == 100) {
                                w.offsetX = -100;
                                w.moveX = -100;
                                w.x++;
                            }
                            if (w.offsetY == 100) {
                                w.offsetY = -100;
                                w.moveY = -100;
                                w.y++;
                            }
                        }
                        // These checks step back from the cell just past home, re-entering home at
                        // offset 100.
                        if (w.x == w.target.homeX + 1 && w.offsetX == -100) {
                            w.offsetX = 100;
                            w.moveX = 100;
                            w.x--;
                        }
                        if (w.y == w.target.homeY + 1 && w.offsetY == -100) {
                            w.offsetY = 100;
                            w.moveY = 100;
                            w.y--;
                        }
                        if (w.x == w.target.homeX && w.y == w.target.homeY) {
                            if (w.offsetY == -100) {
                                w.moveY = 100;
                            } else {
                                // Final spot inside the home cell
                                w.moveX = w.target.jitterX / 4 << 2;
                                // Integer division followed by << 2 rounds toward zero to a
                                // multiple of 4, which 4-unit steps from ±100 can land on exactly.
                                // Example: jitterX -37 gives -9 << 2 = -36, and jitterY 10 gives
                                // (85 / 4) << 2 = 84.
                                w.moveY = (w.target.jitterY + 75) / 4 << 2;
                                if (w.offsetX == w.moveX && w.offsetY == w.moveY) {
                                    w.performAction(w.state);
                                    continue;
                                }
                            }
                        } else {
                            // Away from home the walker first runs along x to the edge facing
                            // home. At -100 it crosses cells in x and then in y, and it steps back
                            // a cell at offset 100 when it has to reach a lower coordinate.
                            if (w.offsetX != -100) {
                                w.moveX = w.target.homeX > w.x ? 100 : -100;
                            } else if (w.x < w.target.homeX) {
                                w.moveX = 100;
                            } else if (w.x > w.target.homeX) {
                                w.x--;
                                w.offsetX = 100;
                                w.moveX = -100;
                            } else if (w.y < w.target.homeY) {
                                w.moveY = 100;
                            } else if (w.y > w.target.homeY) {
                                w.y--;
                                w.offsetY = 100;
                                w.moveY = -100;
                            }
                        }
                    }
                    // Each tick moves one axis by 4 units, and x takes priority until it matches
                    // its target.
                    if (w.moveX < w.offsetX) {
                        w.offsetX -= 4;
                    } else if (w.moveX > w.offsetX) {
                        w.offsetX += 4;
                    } else if (w.moveY < w.offsetY) {
                        w.offsetY -= 4;
                    } else if (w.moveY > w.offsetY) {
                        w.offsetY += 4;
                    }
                    break;

                case 4:
                    // mode counts animation frames, and the state finishes one frame before the
                    // count that getFrameValue(185, 2) returns.
                    w.mode++;
                    if (w.mode >= SpriteRenderer.getFrameValue(185, 2) - 1) {
                        w.performAction(w.state);
                    }
                    break;
                default:
                    break;
            }
        }
    }
    // ---- Selection/Deletion ----

    public final void clearArea(int startX, int startY, int endX, int endY) {
        // Any corner at -1 means there is no selection, and nothing happens. The corners may come
        // in any order and the rectangle is inclusive. Only structures without a unit that are
        // targets or placed are removed, taken from the map GameWorld.getPlayer() returns. Tiles
        // and visibility are then flagged for refresh.
        if (startX == -1 || endX == -1 || startY == -1 || endY == -1) {
            return;
        }
        int minX = startX < endX ? startX : endX;
        int maxX = startX < endX ? endX : startX;
        int minY = startY < endY ? startY : endY;
        int maxY = startY < endY ? endY : startY;

        for (int ix = minX; ix <= maxX; ix++) {
            for (int iy = minY; iy <= maxY; iy++) {
                MapObject o;
                if ((o = GameWorld.getPlayer().structures[ix][iy]) != null &&
                        o.unit == null && (o.isTarget() || o.isPlaced())) {
                    o.remove();
                }
            }
        }
        markDirty(true, false);
    }

    // ---- Dirty flags ----
    public final void markDirty(boolean structure, boolean additive) {
        // Flags only accumulate here and are cleared by refresh. A structural change also forces
        // the visibility pass, while markDirty(false, true) triggers only that pass.
        tilesDirty |= structure;
        visibilityDirty |= structure | additive;
    }

    /**
     * Rebuilds only what markDirty flagged since the last call. The tile pass resets structure
     * sprite state and building activity, and the visibility pass recomputes each kind-1
     * building's coverage bits.
     */
    public final void refresh() {
        if (tilesDirty) {
            tilesDirty = false;
            cache.clear();
            for (int x = structures.length; --x >= 0; ) {
                MapObject[] plane;
                for (int n = (plane = structures[x]).length; --n >= 0; ) {
                    if (plane[n] != null) {
                        MapObject o = plane[n];
                        switch (o.type) {
                            case 80:
                                o.spriteId = 45;
                                // Bits 4 to 7 of a wall tile's flags hold its mask. So 80 means
                                // mask 5 and gives frame 16, 160 means mask 10 and gives frame 0,
                                // and any other tile gives frame -1.
                                switch (o.map.tiles[o.tileX][o.tileY].flags & 0xf0) {
                                    case 80:
                                        o.frame = 16;
                                        break;
                                    case 160:
                                        o.frame = 0;
                                        break;
                                    default:
                                        o.frame = -1;
                                        break;
                                }
                                break;
                            case 112:
                            case 128:
                                o.mode = 0;
                                break;
                            case 192:
                                o.spriteId = 39 + o.map.variant;
                                o.mode = 0;
                                // Connect to neighbours flagged 0x40
                                for (int d = 4; --d >= 0; ) {
                                    int nx = o.tileX + GameWorld.getDeltaX(d);
                                    int ny = o.tileY + GameWorld.getDeltaY(d);
                                    MapObject neighbour;
                                    if ((neighbour = structures[nx][ny]) != null && (neighbour.flags & 0x40) != 0) {
                                        o.mode |= (1 << d);
                                    }
                                }
                                // mode holds one bit per direction, and paint draws an edge sprite
                                // for each set bit. A lone type-192 object with no unit gets mode
                                // 10, bits 1 and 3, so two edges are drawn.
                                if (o.mode == 0 && o.unit == null) {
                                    o.mode = 10;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            // Refresh activity and report changes of facing-0 sites
            for (int x = units.size(); --x >= 0; ) {
                Building site;
                // isPowered is called for its effect on active, which is compared before and after
                // the call. For facing-0 buildings, going inactive queues message 1 for the
                // building, and becoming active withdraws it.
                boolean wasActive = (site = (Building) units.elementAt(x)).active;
                site.isPowered();
                if (site.facing == 0) {
                    if (wasActive && !site.active) {
                        MessageQueue.enqueue((byte) 1, site, true);
                        continue;
                    }
                    if (!wasActive && site.active) {
                        MessageQueue.remove((byte) 1, site);
                    }
                }
            }
        }
        if (visibilityDirty) {
            visibilityDirty = false;
            // height is used as a bit set of covering building kinds. It is cleared on every
            // building first because the pass below only sets bits.
            for (int x = units.size(); --x >= 0; ) {
                ((Building) units.elementAt(x)).height = 0;
            }
            // Each kind-1 building records which active buildings cover it
            for (int x = units.size(); --x >= 0; ) {
                Building dst;
                int v;
                // With stat 9 as v and stats 10 and 11 as w and h, a coverer is centred at x + w /
                // 2, y - h / 2. It covers a kind-1 building whose centre lies within v plus that
                // building's own w or h on both axes. Example: a coverer at 10,10 that is 2 by 2
                // with v 3 centres at 11,9. A 1 by 1 building at 14,8 is 3 and 1 away, both within
                // 4, so it gains bit 1 << coverer.kind.
                if ((dst = (Building) units.elementAt(x)).active && (v = dst.getStat(9)) != 0) {
                    int width = dst.getStat(10);
                    int height = dst.getStat(11);
                    int a2 = dst.x + width / 2;
                    int b2 = dst.y - height / 2;
                    for (int n = units.size(); --n >= 0; ) {
                        Building o2;
                        if ((o2 = (Building) units.elementAt(n)).kind == 1) {
                            int w2 = o2.getStat(10);
                            int h2 = o2.getStat(11);
                            if (Math.abs(o2.x + w2 / 2 - a2) <= v + w2 && Math.abs(o2.y - h2 / 2 - b2) <= v + h2) {
                                o2.height |= 1 << dst.kind;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For each consecutive pair of route cells, sets the step's direction bit on the first
     * structure and the opposite bit on the second, so paint shows the connection from both ends.
     * Each route cell must hold a structure, and the route needs at least one cell because index 0
     * is read first.
     */
    public final void markRouteEdges(PathFinder pf) {
        int xx;
        int yy;
        int x = pf.xs.get(0);
        int y = pf.ys.get(0);

        for (int i2 = 1; i2 < pf.length; i2++) {
            xx = x;
            yy = y;
            x = pf.xs.get(i2);
            y = pf.ys.get(i2);

            byte dir;
            int opp_dir = GameWorld.getOppositeDirection(dir = GameWorld.getDirection(xx, yy, x, y));

            structures[xx][yy].mode |= (1 << dir);
            structures[x][y].mode |= (1 << opp_dir);
        }
    }

    /**
     * Applies the same centre test as refresh's visibility pass to one building on demand and
     * returns the bits instead of storing them. Inactive buildings and those with stat 9 of 0 add
     * nothing.
     */
    public final int coverageMask(Building check) {
        int mask = 0;
        Building c1;
        for (int i = units.size(); --i >= 0; ) {
            if ((c1 = (Building) units.elementAt(i)).active) {
                int v;
                if ((v = c1.getStat(9)) != 0) {
                    int width = c1.getStat(10);
                    int height = c1.getStat(11);
                    int a2 = c1.x + width / 2;
                    int b2 = c1.y - height / 2;
                    int w2 = check.getStat(10);
                    int h2 = check.getStat(11);
                    if (Math.abs(check.x + w2 / 2 - a2) <= v + w2 && Math.abs(check.y - h2 / 2 - b2) <= v + h2) {
                        mask |= 1 << c1.kind;
                    }
                }
            }
        }
        return mask;
    }

    // ---- Task ----

    public final void updateTasks() {
        // Runs each script once per call, from the end of the list. A script first waits out its
        // delay and then acts on its mode. Modes 3 to 6, and mode 2 once its movement ends, go on
        // to the action stage, which executes the current action word and then calls advance.
        for (int i = scripts.size(); --i >= 0; ) {
            Attachment t = (Attachment) scripts.elementAt(i);
            // Example: delay 3 skips two calls (3 to 2, then 2 to 1) and acts on the third, where
            // it reaches 0.
            if (t.delay != 0) {
                if (--t.delay > 0) {
                    continue;
                }
                t.delay = 0;
            }
            switch (t.mode) {
                case 0:
                case 9:
                case 10:
                    // If a precomputed route exists, activate it directly
                    if (t.sequence != null) {
                        t.action = t.sequence[t.frameIndex];
                        t.update();
                        continue;
                    }
                    // Without a sequence the script walks back to its building and then waits in
                    // mode 1 until one is assigned.
                    if (t.cellX != t.building.x || t.cellY != t.building.y) {
                        t.moveTo((Widget) t.building);
                        continue;
                    }
                    t.setMode(1);
                    continue;
                case 1:
                    if (t.sequence != null) {
                        t.setMode(0);
                        t.action = t.sequence[t.frameIndex];
                        t.update();
                    }
                    continue;
                case 2: {
                    boolean done;
                    stepped:
                    {
                        // An unreachable route switches the script to mode 11, which on a later
                        // call asks moveTo for the route's last cell again.
                        if (t.route != null && !t.route.isReachable()) {
                            t.setMode(11);
                            done = false;
                        } else {
                            // The script is unregistered before its cell can change and registered
                            // again after the slide.
                            t.unregister();
                            // New stepping decisions are made only once scroll has caught up with
                            // step, the sub-cell target.
                            if (t.scrollX == t.stepX && t.scrollY == t.stepY) {
                                boolean pathDone;
                                advance:
                                {
                                    if (t.route == null) {
                                        pathDone = true;
                                    } else {
                                        int nx = t.route.xs.get(t.pathIndex);
                                        int ny = t.route.ys.get(t.pathIndex);
                                        // scrollX is kept within 0 to 11 and scrollY within -11 to
                                        // 0. Reaching 11 or -11 moves the cell instead.
                                        if (t.scrollX == 11) {
                                            t.scrollX -= 11;
                                            t.stepX -= 11;
                                            t.cellX++;
                                            t.displayX++;
                                        }
                                        if (t.scrollY == -11) {
                                            t.scrollY += 11;
                                            t.stepY += 11;
                                            t.cellY--;
                                            t.displayY--;
                                        }
                                        if (t.displayX == nx && t.displayY == ny) {
                                            // Advance along the path, skipping cells with sites
                                            do {
                                                // dirStep sets the direction along the route. Cells
                                                // holding a site are passed over with display moved
                                                // onto them, so the script does not stop on a
                                                // building cell. Running off either end clears the
                                                // route and offsets, and unless the building is kind
                                                // 17, the cell snaps to display.
                                                t.pathIndex += t.dirStep;
                                                if (t.pathIndex < 0 || t.pathIndex >= t.route.length) {
                                                    t.stepX = 0;
                                                    t.scrollX = 0;
                                                    t.stepY = 0;
                                                    t.scrollY = 0;
                                                    t.route = null;
                                                    if (t.building != null && t.building.kind != 17) {
                                                        t.cellX = t.displayX;
                                                        t.cellY = t.displayY;
                                                    }
                                                    pathDone = true;
                                                    break advance;
                                                }
                                                nx = t.route.xs.get(t.pathIndex);
                                                ny = t.route.ys.get(t.pathIndex);
                                                if (t.map.getSiteAt(nx, ny) != null) {
                                                    t.displayX = nx;
                                                    t.displayY = ny;
                                                }
                                            } while (t.map.getSiteAt(nx, ny) != null);
                                        }
                                        t.cellX = t.displayX;
                                        t.cellY = t.displayY;
                                        byte dir = GameWorld.getDirection(t.cellX, t.cellY, nx, ny);
                                        // step gains one cell, 11 units, toward the next node. The
                                        // loops then fold step back into range by moving the cell,
                                        // keeping scroll relative to the same cell.
                                        t.stepX += GameWorld.getDeltaX(dir) * 11;
                                        t.stepY += GameWorld.getDeltaY(dir) * 11;
                                        while (t.stepX > 11) {
                                            t.scrollX -= 11;
                                            t.stepX -= 11;
                                            t.cellX++;
                                            t.displayX++;
                                        }
                                        while (t.stepX < 0) {
                                            t.scrollX += 11;
                                            t.stepX += 11;
                                            t.cellX--;
                                            t.displayX--;
                                        }
                                        while (t.stepY < -11) {
                                            t.scrollY += 11;
                                            t.stepY += 11;
                                            t.cellY--;
                                            t.displayY--;
                                        }
                                        while (t.stepY > 0) {
                                            t.scrollY -= 11;
                                            t.stepY -= 11;
                                            t.cellY++;
                                            t.displayY++;
                                        }
                                        t.updateDirection();
                                        pathDone = false;
                                    }
                                }
                                if (pathDone) {
                                    done = true;
                                    break stepped;
                                }
                            }
                            // Slide one unit towards the target offset
                            if (t.scrollX < t.stepX) {
                                t.scrollX++;
                            } else if (t.scrollX > t.stepX) {
                                t.scrollX--;
                            }
                            if (t.scrollY < t.stepY) {
                                t.scrollY++;
                            } else if (t.scrollY > t.stepY) {
                                t.scrollY--;
                            }
                            // anchorX decays by one toward 0 on each moving tick.
                            if (t.anchorX > 0) {
                                t.anchorX--;
                            } else if (t.anchorX < 0) {
                                t.anchorX++;
                            }
                            t.register();
                            done = false;
                        }
                    }
                    if (done) {
                        break;
                    }
                    continue;
                }
                case 3:
                case 4:
                case 5:
                case 6:
                    break;
                case 11:
                    t.moveTo(t.route.xs.last(), t.route.ys.last());
                    continue;
                default:
                    continue;
            }
            if (t.action != 0) {
                // ResourceManager splits the action word into a type, a group mask and an amount,
                // and the type selects the case below.
                int type = ResourceManager.typeMask(t.action);
                int mask = ResourceManager.groupMask(t.action);
                int amount = ResourceManager.amountOf(t.action);
                switch (type) {
                    case 0x80000000:
                        // Goods are taken only while focus is still the building on its own cell.
                        // The first slot found from the end with positive low 16 bits is taken
                        // whole, and the slot keeps only bits 16 to 23; for example, 0x030005
                        // leaves 0x030000 and the script carries 0x030005. The building is offered
                        // again, with a fresh timestamp, only if it still holds something. Finding
                        // nothing gives -1.
                        if (t.focus != null && t.focus == t.map.getSiteAt(t.focus.x, t.focus.y)) {
                            int taken;
                            found:
                            {
                                Building site;
                                if ((site = t.focus).isComplete()) {
                                    for (int n = site.slots.length; --n >= 0; ) {
                                        if ((site.slots[n] & 0xffff) > 0) {
                                            int items = site.slots[n];
                                            site.slots[n] &= 0xff0000;
                                            site.board.removeCandidate(site);
                                            if (site.getTotal() != 0) {
                                                site.board.addCandidate(site);
                                            }
                                            taken = items;
                                            break found;
                                        }
                                    }
                                }
                                taken = -1;
                            }
                            t.amount = taken;
                            t.pendingBits = t.amount;
                        } else {
                            // A focus that no longer matches cancels the action and snaps the
                            // script back to its building.
                            t.resetAction();
                            t.cellX = t.building.x;
                            t.cellY = t.building.y;
                        }
                        t.focus = t.building;
                        break;
                    case 0x90000000:
                        // Pauses the script for 5 times nextRange(2, 15) calls and unregisters it.
                        t.delay = BitUtil.nextRange(2, 15) * 5;
                        t.unregister();
                        break;
                    case 0x91000000:
                        // Ends the script by removing it from the list, so later calls skip it;
                        // advance still runs once here.
                        t.map.scripts.removeElement(t);
                        t.unregister();
                        break;
                    case 0x02000000:
                        t.cellX = t.building.x;
                        t.cellY = t.building.y;
                        break;
                    case 0x03000000:
                        t.cellX = t.focus.x;
                        t.cellY = t.focus.y;
                        break;
                    case 0x10000000:
                    case 0x11000000:
                    case 0x12000000:
                    case 0x30000000:
                    case 0x31000000:
                        t.pendingBits = 0;
                        break;
                    case 0x20000000: {
                        // When storeAmount returns less than the requested amount, recordEntry
                        // receives the item flag, with 1 if the result was 0 and 0 otherwise.
                        int left = t.focus.storeAmount(mask, amount);
                        t.pendingBits = 0;
                        if (left < amount) {
                            t.focus.recordEntry(ResourceManager.itemFlag(mask), left == 0 ? 1 : 0);
                        }
                        break;
                    }
                    case 0x21000000:
                    case 0x22000000: {
                        // The carried amount is reduced by the pending part, not below 0, and the
                        // pending part is stored into focus.
                        t.amount -= ResourceManager.amountOf(t.pendingBits);
                        t.amount = Math.max(t.amount, 0);
                        int left = t.focus.storeAmount(ResourceManager.groupMask(t.pendingBits),
                                ResourceManager.amountOf(t.pendingBits));
                        if (left < ResourceManager.amountOf(t.pendingBits)) {
                            t.focus.recordEntry(ResourceManager.itemFlag(mask), left == 0 ? 1 : 0);
                        }
                        t.pendingBits = 0;
                        break;
                    }
                    case 0x23000000:
                        ResourceManager.refill(mask, amount);
                        t.pendingBits = 0;
                        break;
                    case 0x40000000:
                        // (type & 0xf0) == 32 matches types 32 to 47.
                        if (t.object != null && (t.object.type & 0xf0) == 32) {
                            t.object.flags |= 0x80;
                            t.object.value = 0;
                        }
                        break;
                    case 0x41000000:
                        // Type 37 keeps its flags, type 38 is left as it is, and any other type
                        // also loses bit 0x80.
                        switch (t.object.type) {
                            case 37:
                                t.object.value = 0;
                                t.object.frame = 0;
                                break;
                            case 38:
                                break;
                            default:
                                t.object.flags &= ~0x80;
                                t.object.value = 0;
                                t.object.frame = 0;
                                break;
                        }
                        break;
                    case 0x42000000:
                        t.pendingBits = 0;
                        break;
                    case 0x71000000:
                        t.focus.setMode(0);
                        t.focus = null;
                        break;
                    default:
                        break;
                }
            }
            // advance runs for every script that reaches the action stage, whether or not action
            // was 0.
            t.advance();
        }
    }

    // ---- Trigger ----

    public final void tryTriggerEvent() {
        // n works out to the sum of column 2 of resourceCounts, since i * 10 * 100 / 1000 equals
        // i, and a sum of 0 never fires. Otherwise the event fires when nextInt(1000 / n) returns
        // 0; a sum of 20 gives nextInt(50). The building is found by scanning cyclically from a
        // random start index for the first one of kind 1.
        int i = 0;
        for (int k = LevelTable.getGroupCount(); --k >= 0; ) {
            i += resourceCounts[k][2];
        }
        int n;
        if ((n = i * 10 * 100 / 1000) != 0 && BitUtil.nextInt(1000 / n) == 0) {
            int items;
            int start = BitUtil.nextInt(items = units.size());
            Building site = null;
            for (int i3 = items; --i3 >= 0; ) {
                Building b = (Building) units.elementAt((i3 + start) % items);
                if (b.kind == 1) {
                    site = b;
                    break;
                }
            }
            if (site != null) {
                Attachment attach;
                (attach = Attachment.create(this, 1)).cellX = site.x;
                // The new script starts on the chosen building's cell with LevelTable.defaultMasks
                // as its action sequence.
                attach.cellY = site.y;
                attach.setBuilding(site);
                attach.setSequence(LevelTable.defaultMasks);
            }
        }
    }

    // ---- Draw ----

    public final void paint(Graphics g) {
        // Draws in layers: terrain, structure edges, a screen-specific grid or selection,
        // structures with their sorted occupants, building overlays, walkers, and moving tokens.
        // damaged is cleared here and read after the structure pass, so only buildings marked
        // again in between get an overlay.
        for (int k = 0; k < units.size(); k++) {
            Building site = (Building) units.elementAt(k);
            site.damaged = false;
        }
        // Top-left cell of viewport
        int left = 0 + offsetX;
        int top = 0 + offsetY;
        // Inverts the projection sx = (x + y) * 22, sy = (y - x) * 11 for the top-left screen
        // point, with a margin of one cell in x and three in y. Example: offsetX 440 and offsetY 0
        // give startX 220 / 22 - 1 = 9 and startY 10 - 3 = 7.
        int startX = (left / 2 - top) / 22 - 1;
        int startY = (left / 2 + top) / 22 - 3;

        // Max columns and rows
        int cols = SpriteRenderer.screenWidth / 44 + 5;
        // Each row sits 11 pixels lower on screen, and each cell along a row sits 44 pixels
        // further right, so these counts cover the screen plus slack.
        int rows = SpriteRenderer.screenHeight / 11 + 7;
        // Draw terrain grid (diamond orientation, odd rows are one cell longer)
        int rx = startX;
        int ry = startY;
        // Rows zigzag. Decrementing x after an even row shifts the next row by -22, +11 pixels,
        // and incrementing y after an odd row shifts it by +22, +11. Odd rows take one extra cell
        // to cover the half-cell overhang.
        for (int row = 0; row < rows; row++) {
            int rowOffset = row & 1;
            int tx = rx;
            int ty = ry;
            for (int col = cols + rowOffset; --col >= 0; ) {
                int sx = (tx + ty) * 22 - offsetX;
                int sy = (ty - tx) * 11 - offsetY;
                if (inBounds(tx, ty)) {
                    PositionedItem t;
                    // Block tiles cover 2x2 cells and are drawn from their even corner only
                    if (((t = tiles[tx][ty]).flags & 0x1000) == 0 || (tx & 1) == 0 && (ty & 1) == 0) {
                        t.draw(g, sx, sy);
                    }
                } else {
                    // Cells outside the map still get a plain tile chosen by tx + ty, so the
                    // surround stays the same from frame to frame.
                    plainTiles[(tx + ty + 8) % plainTiles.length].draw(g, sx, sy);
                }
                tx++;
                ty++;
            }
            if (rowOffset == 0) {
                rx--;
            } else {
                ry++;
            }
        }
        // Draw the connection edges of structures
        rx = startX;
        ry = startY;
        for (int row = 0; row < rows; row++) {
            int rowOffset = row & 1;
            int tx = rx;
            int ty = ry;
            for (int col = cols + rowOffset; --col >= 0; ) {
                int sx = (tx + ty) * 22 - offsetX;
                int sy = (ty - tx) * 11 - offsetY;
                edges:
                {
                    MapObject mapObject;
                    if (inBounds(tx, ty) && (mapObject = structures[tx][ty]) != null && mapObject.mode != 0) {
                        // Types 112 and 128 take sprite 39 + variant here, which refresh also
                        // gives type 192, and other types skip the edge layer. Each set mode bit d
                        // draws frame d << 4.
                        int sprite = mapObject.spriteId;
                        switch (mapObject.type) {
                            case 112:
                            case 128:
                                sprite = 39 + mapObject.map.variant;
                                break;
                            case 192:
                                break;
                            default:
                                break edges;
                        }
                        for (int d = 0; d < 4; d++) {
                            if ((mapObject.mode & 1 << d) != 0) {
                                SpriteRenderer.drawSprite(g, sx, sy, sprite, d << 4);
                            }
                        }
                    }
                }
                tx++;
                ty++;
            }
            if (rowOffset == 0) {
                rx--;
            } else {
                ry++;
            }
        }
        // Screen 4 adds highlights and falls through to screen 5's grid lines. Screen 6 shows the
        // cursor or the marked rectangle.
        switch (GameApp.getScreen()) {
            case 4:
                MapView.paintHighlights(g);
            case 5:
                g.setColor(0x00000000);
                for (int l5 = 0; l5 < width; ++l5) {
                    g.drawLine((l5 - 1) * 22 - offsetX,
                            (-1 - l5) * 11 - offsetY,
                            (l5 + height) * 22 - offsetX,
                            (height - l5) * 11 - offsetY);
                }
                for (int j6 = 0; j6 < height; ++j6) {
                    g.drawLine((j6 - 1) * 22 - offsetX,
                            (j6 - -1) * 11 - offsetY,
                            (width + j6) * 22 - offsetX,
                            (j6 - width) * 11 - offsetY);
                }
                break;
            case 6:
                // markX of -1 means no rectangle is being marked. Then only the cursor cell is
                // drawn, and only while auto-scroll is on.
                if (MapView.markX == -1) {
                    if (MapView.isAutoScroll()) {
                        SpriteRenderer.drawSprite(g, ((MapView.cursorX + MapView.cursorY) * 22) - offsetX,
                                ((MapView.cursorY - MapView.cursorX) * 11) - offsetY,
                                46, 16);
                    }
                    break;
                }
                // Mark and cursor may be in any order, and each cell of the inclusive rectangle
                // gets frame 16 of sprite 46.
                int dx0 = MapView.markX < MapView.cursorX ? MapView.markX : MapView.cursorX;
                int dx = MapView.markX < MapView.cursorX ? MapView.cursorX : MapView.markX;
                int dy0 = MapView.markY < MapView.cursorY ? MapView.markY : MapView.cursorY;
                int dy = MapView.markY < MapView.cursorY ? MapView.cursorY : MapView.markY;
                for (int ix = dx0; ix <= dx; ix++) {
                    for (int iy = dy0; iy <= dy; iy++) {
                        SpriteRenderer.drawSprite(g, ((ix + iy) * 22) - offsetX,
                                ((iy - ix) * 11) - offsetY,
                                46, 16);
                    }
                }
                break;
            default:
                break;
        }
        // Draw structures and occupants (on top of highlights)
        rx = startX;
        ry = startY;
        for (int row = 0; row < rows; row++) {
            int rowOffset = row & 1;
            int tx = rx;
            int ty = ry;
            for (int col = cols + rowOffset; --col >= 0; ) {
                if (inBounds(tx, ty)) {
                    int sx = (tx + ty) * 22 - offsetX;
                    int sy = (ty - tx) * 11 - offsetY;
                    MapObject mapObject;
                    if ((mapObject = structures[tx][ty]) != null) {
                        highlight:
                        switch (GameApp.getScreen()) {
                            case 4:
                            case 5:
                            case 6:
                                // On screens 4 to 6, types 32 to 38 with a unit and type 112 get a
                                // filled diamond instead of their normal drawing. Type 112's
                                // colour comes from the top byte of its unit's stat 1, and an
                                // unlisted value draws 0x00B72828.
                                switch (mapObject.type) {
                                    case 32:
                                    case 33:
                                    case 34:
                                    case 35:
                                    case 36:
                                    case 37:
                                    case 38:
                                        if (mapObject.unit != null) {
                                            drawSelectionTriangles(g, sx, sy, 0x01, 0x01, 0x00FFE88E);
                                            break highlight;
                                        }
                                        break;
                                    case 112: {
                                        int footW = mapObject.unit.getStat(10);
                                        int footH = mapObject.unit.getStat(11);
                                        int readyColor;
                                        switch (mapObject.unit.getStat(1) & ~0xffffff) {
                                            case 0x01000000:
                                                readyColor = 0x00FC7422;
                                                break;
                                            case 0x02000000:
                                                readyColor = 0x00FFDB3C;
                                                break;
                                            case 0x03000000:
                                                readyColor = 0x004289FE;
                                                break;
                                            case 0x04000000:
                                                readyColor = 0x000CA692;
                                                break;
                                            default:
                                                readyColor = 0x00B72828;
                                                break;
                                        }
                                        drawSelectionTriangles(g, sx, sy, footW, footH, readyColor);
                                        break highlight;
                                    }
                                    default:
                                        break;
                                }
                                // Placed objects are drawn here only on screen 6
                                if (mapObject.isPlaced() && GameApp.getScreen() != 6) {
                                    break;
                                }
                                mapObject.draw(g, sx, sy);
                                break;
                            default:
                                mapObject.draw(g, sx, sy);
                                break;
                        }
                    }
                    // Bubble-sort the cell's occupant list by offsetY
                    Attachment[] colA = cellOccupants[tx];
                    Attachment head = cellOccupants[tx][ty];
                    Attachment current = head;
                    Attachment first = head;
                    Attachment sorted;
                    if (head == null) {
                        sorted = null;
                    } else {
                        while (current != null) {
                            if (current.next != null && current.next.scrollY < current.scrollY) {
                                if (current.prev != null) {
                                    current.prev.next = current.next;
                                }
                                current.next.prev = current.prev;
                                current.prev = current.next;
                                Attachment after = current.next.next;
                                current.next.next = current;
                                current.next = after;
                                if (after != null) {
                                    after.prev = current;
                                }
                                if (current.prev.prev != null) {
                                    current = current.prev.prev;
                                }
                                continue;
                            }
                            current = current.next;
                        }
                        for (; first.prev != null; first = first.prev) {
                        }
                        sorted = first;
                    }
                    colA[ty] = sorted;
                    for (Attachment a = sorted; a != null; a = a.next) {
                        // ox equals scrollX * 2 and oy equals scrollY, which maps a full cell of
                        // 11 units onto the grid's pixel step. scrollX 11 moves the sprite by +22,
                        // -11 pixels, and scrollY -11 by -22, -11. resolved lifts the sprite a
                        // further 11 pixels.
                        int ox = a.scrollX * 44 / 2 / 11;
                        int oy = a.scrollY * 22 / 2 / 11;
                        int px = sx + ox + (oy << 1);
                        int py = sy + oy - ox / 2;
                        if (a.resolved) {
                            py -= 11;
                        }
                        SpriteRenderer.drawSprite(g, px, py, a.animId, a.dirOffset + a.cooldown.frame);
                    }
                }
                tx++;
                ty++;
            }
            if (rowOffset == 0) {
                rx--;
            } else {
                ry++;
            }
        }
        for (int k = 0; k < units.size(); k++) {
            Building b;
            if ((b = (Building) units.elementAt(k)).damaged) {
                // Drop entries older than five seconds
                if (b.counts.size > 0) {
                    // owners holds one timestamp per entry, parallel to keys and counts. All three
                    // lose the same index together, and i steps back so the shifted entry is not
                    // skipped. Entries more than 5000 progress units old are dropped.
                    for (int i = 0; i < b.owners.size; i++) {
                        if (GameWorld.progress - b.owners.get(i) > 5000) {
                            b.keys.removeAt(i);
                            b.counts.removeAt(i);
                            b.owners.removeAt(i);
                            i--;
                        }
                    }
                }
                b.drawOverlay(g, b.x * 22 + b.y * 22 - offsetX,
                        b.y * 11 - b.x * 11 - offsetY);
            }
        }
        Walker w;
        for (int n = globalMovers.size(); --n >= 0; ) {
            // Walkers are drawn at their cell only, after the overlays, and only those whose board
            // is this map.
            if ((w = (Walker) globalMovers.elementAt(n)).board == this) {
                int sx = ((w.x + w.y) * 22) - offsetX;
                int sy = ((w.y - w.x) * 11) - offsetY;
                w.draw(g, sx, sy);
            }
        }
        // Draw queued moves
        drawMoves(g);
    }

    /**
     * Shifts the point by width - 1 and height - 1 cells, then fills two mirrored triangles that
     * meet on a vertical line. Together they form a diamond 44 * width wide and 22 * height tall,
     * with the shifted point as its bottom tip.
     */
    private static void drawSelectionTriangles(Graphics g, int x, int y, int width, int height, int color) {
        x += (width - 1) * 22;
        y += (height - 1) * 11;
        g.setColor(color);
        g.fillTriangle(x, y, x - width * 22, y - height * 11, x, y - (height * 11 << 1));
        g.fillTriangle(x, y, x + width * 22, y - height * 11, x, y - (height * 11 << 1));
    }

    public static void drawCursor(Graphics g, int px, int py) {
        SpriteRenderer.drawSpriteAnchored(g, px, py, 164, 0, 3);
    }

    /**
     * Draws the team flag a third of tileHeight below py. One sack is drawn per facing-0 walker on
     * this map to the right and one per facing-2 walker to the left, each further out by 2 pixels
     * and up by 2 pixels.
     */
    public final void drawStack(Graphics g, int px, int py) {
        int stackY = py + tileHeight / 3;
        SpriteRenderer.drawSprite(g, px, stackY, 168, this.team);
        // Draw stacked sacks beside the team flag
        int flagWidth = SpriteRenderer.getFrameWidth(168);
        int sacks = countWalkers(0);
        int enemy = countWalkers(2);
        while (--sacks >= 0) {
            SpriteRenderer.drawSprite(g, px + flagWidth + (sacks << 1), stackY - (sacks << 1), 169, 0);
        }
        while (--enemy >= 0) {
            SpriteRenderer.drawSprite(g, px - flagWidth - (enemy << 1), stackY - (enemy << 1), 169, 1);
        }
    }

    public static void loadSpriteSizes() {
        tileWidth = SpriteRenderer.getFrameWidth(164);
        tileHeight = SpriteRenderer.getFrameHeight(164);
    }

    /**
     * With kind -1 the filter takes any kind except 0 and requires an exact facing, so facing -1
     * then matches only buildings facing -1. With a real kind, facing -1 accepts any facing. A
     * random match is returned, or null when there is none.
     */
    public final Building pickSite(int kind, int facing) {
        Building u;
        Vector filter = new Vector();
        if (kind != -1) {
            for (int i = 0; i < units.size(); i++) {
                if ((u = (Building) units.elementAt(i)).kind == kind && (facing == -1 || u.facing == facing)) {
                    filter.addElement(u);
                }
            }
        } else {
            for (int i = 0; i < units.size(); i++) {
                if ((u = (Building) units.elementAt(i)).kind != 0 && u.facing == facing) {
                    filter.addElement(u);
                }
            }
        }
        return filter.size() > 0 ? (Building) filter.elementAt(BitUtil.nextInt(filter.size())) : null;
    }

    // ---- Serialization ----

    public final void save(DataOutputStream out) throws IOException {
        // Deliver queued moves before saving
        for (int count = queuedMoves.size(); --count >= 0; ) {
            // Queued moves are not written. Each one is settled now to its destination, or else
            // back to its source, or else dropped, and the queue is emptied, so saving changes the
            // live map.
            int[] move = (int[]) queuedMoves.elementAt(count);
            BoardPiece target;
            if ((target = findAt(move[3], move[4])) == null) {
                target = findAt(move[1], move[2]);
            }
            if (target != null) {
                target.addAmount(move[0], move[5]);
            }
        }
        queuedMoves.removeAllElements();
        // Dimensions go out as single bytes and load reads them with the signed readByte, so they
        // round-trip only from 0 to 127. Cells follow in [x][y] order, matching load's loops.
        out.writeByte(width);
        out.writeByte(height);
        for (int i = 0; i < tiles.length; i++) {
            for (int n = 0; n < tiles[i].length; n++) {
                // Only flags are stored. load rebuilds each tile from them through the wall mask,
                // the edge index or the 0x200 bit, then re-derives block and shore tiles,
                // re-rolling random variants.
                out.writeShort(tiles[i][n].flags);
            }
        }
        for (int i = 0; i < structures.length; i++) {
            for (int n = 0; n < structures[i].length; n++) {
                // One short per cell keeps load's reads in step. Empty cells, cells whose object
                // has a unit, and types load does not handle all write -1. Type 64 is followed by
                // an int that load passes to createFootprint.
                if (structures[i][n] != null && structures[i][n].unit == null) {
                    MapObject o;
                    switch ((o = structures[i][n]).type) {
                        case 37:
                            out.writeShort(o.unit == null ? o.type : -1);
                            break;
                        case 48:
                        case 49:
                        case 160:
                        case 161:
                            out.writeShort(o.type);
                            break;
                        case 64:
                            out.writeShort(o.type);
                            out.writeInt(o.value);
                            break;
                        case 80:
                            out.writeShort(o.type);
                            break;
                        case 192:
                            out.writeShort(o.type);
                            break;
                        default:
                            out.writeShort(-1);
                            break;
                    }
                } else {
                    out.writeShort(-1);
                }
            }
        }
        // Building.read consumes these records, so the order here and the conditional fields must
        // match it. Each record has its slots, a byte when stat 15 > 0, the parts when stat 14 is
        // nonzero, and tiles[0].value when flag 262144 is set.
        out.writeInt(units.size());
        for (int i = 0; i < units.size(); i++) {
            Building b = (Building) units.elementAt(i);
            out.writeByte(b.kind);
            out.writeByte(b.variant);
            out.writeByte(b.origin);
            out.writeByte(b.facing);
            out.writeByte(b.x);
            out.writeByte(b.y);

            int slotCount = (b.slots == null ? 0 : b.slots.length);
            out.writeByte(slotCount);
            for (int l2 = 0; l2 < slotCount; l2++) {
                out.writeInt(b.slots[l2]);
            }
            if (b.getStat(15) > 0) {
                out.writeByte(b.mover == null ? b.amountOf(b.facing) : 0);
            }
            if (b.getStat(14) != 0) {
                out.writeByte(b.tiles.length);
                for (int l2 = 1; l2 < b.tiles.length; l2++) {
                    MapObject part = b.tiles[l2];
                    out.writeShort(part.type);
                    out.writeByte(part.tileX);
                    out.writeByte(part.tileY);
                    out.writeInt(part.flags);
                    out.writeInt(part.value);
                    out.writeInt(part.altFrame);
                }
            }
            if (b.hasFlag(262144)) {
                out.writeInt(b.tiles[0].value);
            }
        }
        // Writes one short per group, so getGroupCount must stay within the five rows of
        // resourceCounts.
        for (int i = 0; i < LevelTable.getGroupCount(); ++i) {
            out.writeShort(resourceCounts[i][0]);
        }
        out.writeBoolean(fogOfWar);
        out.writeInt(teamMask);
        out.writeByte(variant);
        out.writeByte(team);
        out.writeByte(homeX);
        out.writeByte(homeY);
        out.writeByte(jitterX);
        out.writeByte(jitterY);
        out.writeUTF(name);
    }

    /**
     * Reverses save and makes this map GameWorld's player. Load progress spreads a quarter of the
     * bar over all maps: the map at index 2 of 4 sets 2 * 25 / 4 = 12.
     */
    public final void load(DataInputStream dis) throws IOException {
        GameWorld.setPlayer(this);
        GameApp.setLoadProgress(GameWorld.indexOfUnit(this) * 25 / GameWorld.getUnitCount());
        initialized = true;
        width = dis.readByte();
        height = dis.readByte();
        tiles = new PositionedItem[width][height];
        structures = new MapObject[width][height];
        cellOccupants = new Attachment[width][height];
        new Vector();
        initTileTypes();
        // Tiles
        for (int y = 0; y < width; y++) {
            for (int n = 0; n < height; n++) {
                short p;
                // The checks run in order. Bits 4 to 7 select a wall; otherwise the low bits
                // select an edge tile, where p & 0xFF equals the low four bits because bits 4 to 7
                // are zero; otherwise bit 0x200 chooses plain over ground. Example: flags whose
                // bits 4 to 7 hold 5 restore wallTiles[5].
                if (((p = dis.readShort()) & 0x00F0) != 0) {
                    tiles[y][n] = wallTiles[(p >> 4) & 0x000F];
                } else if ((p & 0x000F) != 0) {
                    tiles[y][n] = edgeTiles[p & 0x00FF];
                } else if ((p & 0x0200) == 0) {
                    tiles[y][n] = groundTiles[BitUtil.nextInt(groundTiles.length)];
                } else {
                    tiles[y][n] = plainTiles[BitUtil.nextInt(plainTiles.length)];
                }
            }
        }
        // Place block tiles (2x2)
        placeBlockTiles();
        // Mark shore tiles
        markShores();
        // Structures
        for (int y = 0; y < width; y++) {
            for (int n = 0; n < height; n++) {
                MapObject o;
                short type;
                switch (type = dis.readShort()) {
                    // Type 37 is rebuilt here rather than by a factory, with one of two frames
                    // chosen at random. Types 80 and 192 both come back through createEffect.
                    case 37:
                        (o = new MapObject()).type = 37;
                        o.value = 30;
                        o.spriteId = 30;
                        o.frame = BitUtil.nextBoolean() ? 16401 : 16402;
                        o.altFrame = o.frame;
                        o.flags |= 3;
                        break;
                    case 48:
                        o = MapObject.createBlock();
                        break;
                    case 49:
                        o = MapObject.createPost();
                        break;
                    case 64:
                        o = MapObject.createFootprint(dis.readInt());
                        break;
                    case 80:
                    case 192:
                        o = MapObject.createEffect();
                        break;
                    case 160:
                    case 161:
                        o = MapObject.createOfType(type, true);
                        break;
                    default:
                        o = null;
                        break;
                }
                // Each recreated object goes through positionAt and placeOnMap at its cell, the
                // same path that generation uses.
                if (o != null) {
                    o.positionAt(this, y, n);
                    o.placeOnMap();
                }
            }
        }
        // Buildings
        int m = dis.readInt();
        for (int k = 0; k < m; k++) {
            // Building.read receives this map and has to consume exactly what save wrote for each
            // building.
            Building.read(this, dis);
        }
        for (int k = 0; k < LevelTable.getGroupCount(); ++k) {
            resourceCounts[k][0] = dis.readShort();
        }
        fogOfWar = dis.readBoolean();
        teamMask = dis.readInt();
        variant = dis.readByte();
        this.team = dis.readByte();
        homeX = dis.readByte();
        homeY = dis.readByte();
        jitterX = dis.readByte();
        jitterY = dis.readByte();
        name = dis.readUTF();
    }

    /**
     * Allocates the collections only. The grids are created later by init or load, which must run
     * before any cell is accessed. counters and stats get one row per level from LevelTable.
     */
    public GameMap() {
        cache = new Hashtable(100);
        units = new Vector(32, 16);
        pendingList = new Vector();
        queue = new Vector(32, 16);
        notices = new Vector(16, 8);
        counters = new int[LevelTable.getLevelCount()][5];
        stats = new int[LevelTable.getLevelCount()][5];
        targetTimes = new Hashtable();
        claimed = new Vector();
        occupiedSlots = new Vector();
        scripts = new Vector(32, 16);
        resourceCounts = new int[5][3];
        new Vector();
        ready = false;
        initialized = false;
        queuedMoves = new Vector();
    }

    /**
     * Generation path for a new map. It randomises the jitter, allocates the grids and builds the
     * tile tables. It then runs generateLayout with BitUtil.nextInt(2) corner openings, numPosts
     * and numFeatures, followed by scatterFeatures with numFootprints.
     */
    public final void init(String name, int width, int height, int homeX, int homeY, int numPosts, int numFeatures, int numFootprints) {
        GameWorld.setPlayer(this);
        GameApp.setLoadProgress(GameWorld.indexOfUnit(this) * 25 / GameWorld.getUnitCount());
        this.name = name;
        this.width = width;
        this.height = height;
        this.homeX = (byte) homeX;
        this.homeY = (byte) homeY;
        jitterX = (byte) BitUtil.nextRange(-100, 100);
        jitterY = (byte) BitUtil.nextRange(-100, 100);
        tiles = new PositionedItem[width][height];
        structures = new MapObject[width][height];
        cellOccupants = new Attachment[width][height];
        new Vector();
        // Initialize tile types
        initTileTypes();
        generateLayout(15, BitUtil.nextInt(2), numPosts, numFeatures);
        scatterFeatures(numFootprints, -1);
    }
}
