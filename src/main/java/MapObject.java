/*
 * Represents one object on a tile map: terrain pieces, building tiles and markers, each drawn,
 * placed and removed according to its numeric type. positionAt records the target map and tile and
 * reports whether the object may stand there, and placeOnMap then writes it into map.structures.
 * placeOnMap also adds some types to the map's notices or queue lists and fills the extra cells of
 * two-by-two objects. remove undoes this and takes the object out of its building's tile list.
 * paint draws a placement marker on every footprint tile and then draws the object itself through
 * draw.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapObject implements Widget {

    /**
     * value has a different meaning for each type: a level from 0 to 10 for meters, a tech bit
     * mask for footprints, or a sprite id for the effect overlay of types 0xa0 and 0xa1.
     */
    public int type, value, altFrame;
    public byte mode;
    public int spriteId, frame, flags;
    /**
     * Optional animation; when set, its frame replaces or offsets the stored frame in draw.
     */
    public Cooldown effect;
    public GameMap map;
    public Building unit;

    public final void draw(Graphics g, int x, int y) {

        if (type == 112 && unit != null) {

            // Spec value 11 is the footprint size in tiles; for example, size 3 moves the sprite
            // by 2 * 44 / 2 = 44 pixels right and 22 down.
            int size = LevelTable.getSpecValue(unit.kind, unit.variant, 11);

            // center multi-tile buildings on their footprint
            x += (size - 1) * 44 / 2;
            y += (size - 1) * 22 / 2;
        }

        switch (type) {

            case 0x40: {
                x += 22;
                y += 11;
                SpriteRenderer.drawSprite(g, x, y, spriteId, frame);
                break;
            }

            case 0x21:
            case 0x22:
            case 0x23:
            case 0x24: {

                // This overwrites the stored frame, so the low-value frame stays after the
                // condition clears until something else resets frame.
                if (value < 15 && SpriteRenderer.getFrameValue(30, 3) <= 2)
                    if (value > 8) frame = 16404;
                    else frame = 16403;
                SpriteRenderer.drawSprite(g, x, y, spriteId, frame);
                break;
            }

            // Below 15 the frame is chosen by value; otherwise it draws altFrame, which this file
            // never sets for this type.
            case 0x25: {
                if (value < 15) {
                    if (value > 8) frame = 16403;
                    else frame = 16404;
                } else frame = altFrame;
                SpriteRenderer.drawSprite(g, x, y, spriteId, frame);
                return;
            }
            case 0x26: {
                SpriteRenderer.drawSprite(g, x, y, spriteId, frame);

                // The overlay's first pack index flips between 0 and 1 every 500 units of
                // GameApp.frameTime, with altFrame picked at creation.
                if ((flags & 0x80) != 0)
                    SpriteRenderer.drawSprite(g, x, y, 156,
                            SpriteRenderer.packIndex(GameApp.frameTime / 500 & 1, altFrame));
                return;
            }
            case 0xa0:
            case 0xa1: {

                SpriteRenderer.drawSprite(g, x, y, spriteId, frame);

                // value doubles as the overlay sprite id here; createOfType sets it to 0xb9.
                if (effect != null) {

                    // A frame of -1 marks a finished effect, so it is stopped and dropped and
                    // later draws skip the overlay.
                    if (effect.frame == -1) {
                        effect.stop();
                        effect = null;
                    } else {
                        SpriteRenderer.drawSprite(g, x, y, value, effect.frame);
                    }
                }
                return;
            }
            case 0xc0: {
                return;
            }
            case 112: {

                // The marker is drawn only when this object is the one registered at its own tile,
                // so a copy that has not been placed gets no marker.
                if (unit.hasFlag(0x40000)) {

                    boolean present = false;

                    if (map != null && tileX >= 0 && tileX < map.width && tileY >= 0 && tileY < map.height && map.structures[tileX][tileY] == this) {
                        present = true;
                    }

                    if (present) {
                        SpriteRenderer.drawImageFrame(g, x, y, 37);
                    }
                }

                // Every draw of a building tile sets the building's damaged field, whether or not
                // the pending branch below runs.
                unit.damaged = true;
                if (unit.pending) {
                    SpriteRenderer.drawSprite(g, x, y, spriteId, frame);

                    Building building = unit;
                    // Overlays for a dirty building are picked by kind: a fixed offset per kind,
                    // and zero offsets mean nothing is drawn.
                    if (building.dirty) {

                        switch (building.kind) {
                            case 0:
                            case 2:
                            case 3:
                            case 4: {
                                int dx = 0, dy = 0;

                                // offsets are only defined for the first three variants
                                if (building.variant >= 0 && building.variant <= 2) {
                                    // Kinds 0, 2, 3 and 4 have offsets only for variants 0 to 2,
                                    // so other variants keep 0,0 and skip the icon.
                                    switch (building.kind) {
                                        case 0:
                                            dx = 11;
                                            dy = -98;
                                            break;
                                        case 2:
                                            dx = 20;
                                            dy = -97;
                                            break;
                                        case 3:
                                            dx = 25;
                                            dy = -75;
                                            break;
                                        case 4:
                                            dx = -24;
                                            dy = -139;
                                            break;
                                    }
                                }

                                if (dx != 0 || dy != 0)
                                    HudRenderer.drawAnimatedIcon(g, x + dx, y + dy, building.x + building.y);
                                break;
                            }
                            case 5:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12: {
                                // Overlay sprite 183 cycles with frameTime / 100, and adding the
                                // screen x and y shifts the phase so neighbouring buildings do not
                                // animate in step.
                                if (building.active && building.enabled) {
                                    int dx = 0, dy = 0;

                                    switch (building.kind) {
                                        case 5:
                                            dx = 2;
                                            dy = -56;
                                            break;
                                        case 8:
                                        case 9:
                                            dx = -6;
                                            dy = -66;
                                            break;
                                        case 10:
                                        case 11:
                                        case 12:
                                            dx = 14;
                                            dy = -58;
                                            break;
                                    }

                                    if (dx != 0 || dy != 0)
                                        SpriteRenderer.drawSprite(g, x + dx, y + dy, 183,
                                                (GameApp.frameTime / 100 + x + y) % SpriteRenderer.getFrameValue(183, 2));
                                }
                                break;
                            }
                        }

                        // States 1, 2, 3 and 10 read building.tiles[0].effect, which must not be
                        // null in those states.
                        switch (building.state) {
                            case 1:
                                SpriteRenderer.drawSprite(g, x, y, 179, building.tiles[0].effect.frame);
                                return;
                            case 2:
                                SpriteRenderer.drawSprite(g, x, y, 182, building.tiles[0].effect.frame);
                                return;
                            case 3:
                                SpriteRenderer.drawSprite(g, x, y, 181, building.tiles[0].effect.frame);
                                return;
                            case 10:
                                SpriteRenderer.drawSprite(g, x, y, 184, building.tiles[0].effect.frame);
                                // State 10 plays once; when its effect reaches frame 7 the
                                // building is switched back to mode 0.
                                if (building.tiles[0].effect.frame == 7)
                                    building.setMode(0);
                                break;
                        }
                    }
                    return;
                }

                // Non-pending building tiles add the effect frame to the base frame instead of
                // replacing it.
                if (effect != null)
                    SpriteRenderer.drawSprite(g, x, y, spriteId, frame + effect.frame);
                else
                    SpriteRenderer.drawSprite(g, x, y, spriteId, frame);
                return;
            }
            // Other types show the effect frame in place of the stored frame while an effect is
            // attached.
            default: {

                if (effect != null)
                    SpriteRenderer.drawSprite(g, x, y, spriteId, effect.frame);
                else {
                    SpriteRenderer.drawSprite(g, x, y, spriteId, frame);
                }
                break;
            }
        }
    }

    public final void paint(Graphics g) {

        // A tile of Integer.MIN_VALUE (never positioned) fails this test; one tile of margin is
        // allowed past each map edge.
        if (tileX < -1 || tileY < -1 ||
                tileX >= map.width + 1 || tileY >= map.height + 1)
            return;

        int floorY0 = tileX;
        int boxBase = tileY;

        // Footprint width and height come from building stats 10 and 11; objects without a
        // building cover one tile.
        int px = (unit == null) ? 1 : unit.getStat(10);
        int py = (unit == null) ? 1 : unit.getStat(11);

        // Both loops count down to 0, so the final positionAt call checks the origin tile and
        // leaves tileX and tileY where they started.
        while (--px >= 0) {
            for (int py0 = py; --py0 >= 0; ) {

                int px0 = floorY0 + px;
                int py1 = boxBase + py0;

                // Isometric projection: for tile (3, 1), cx = 4 * 22 = 88 and cy = -2 * 11 = -22,
                // before the map scroll offsets are subtracted.
                int cx = (px0 + py1) * 22 - map.offsetX;
                int cy = (py1 - px0) * 11 - map.offsetY;

                // Frame 0 marks a tile where placement is allowed and frame 16 a tile where it is
                // blocked.
                SpriteRenderer.drawSprite(g, cx, cy, 46,
                        positionAt(map, px0, py1) ? 0 : 2 * 8);

                // The object is drawn once, on the origin tile, after that tile's marker.
                if (px == 0 && py0 == 0)
                    draw(g, cx, cy);
            }
        }
    }

    /**
     * Stores map and tile before any check, so even a failing or out-of-bounds call repositions
     * the object, then reports whether it may stand at (tx, ty).
     */
    public final boolean positionAt(GameMap map, int tx, int ty) {

        this.map = map;
        tileX = tx;
        tileY = ty;

        if (!map.inBounds(tx, ty))
            return false;

        PositionedItem tile = map.tiles[tx][ty];
        MapObject m0 = map.structures[tx][ty];

        // Building stat 12 is a footprint mask and stat 1 a flag word; both are 0 without a
        // building, which skips their checks.
        int flags0 = (unit == null) ? 0 : unit.getStat(12);
        int flags1 = (unit == null) ? 0 : unit.getStat(1);

        switch (type) {
            // Footprints only go on even coordinates over tiles with flag bit 4096, and then still
            // face the general checks below.
            case 0x40: {
                if ((tx & 1) == 1 || (ty & 1) == 1) return false;
                if ((map.tiles[tx][ty].flags & 4096) == 0) return false;
                break;
            }
            // On a pressed tile, bits 4 to 7 of the tile flags must equal 5 or 10; an idle tile
            // needs an empty cell or a placed or target occupant.
            case 0xc0: {

                if (tile.isPressed()) {
                    if ((tile.flags & (0xf << 4)) == 0x50 ||
                            (tile.flags & (0xf << 4)) == 0xa0) return true;
                    return false;
                } else if (tile.isIdle() && (m0 == null || m0.isPlaced() || m0.isTarget()))
                    return true;

                return false;
            }
        }

        if (flags0 != 0) {

            // bit position of this tile inside the building's footprint mask
            int p1 = tx - unit.x;
            int p0 = unit.y - ty;
            // Four bits per row: tile (unit.x + 2, unit.y - 1) gives offset 1 * 4 + 2 = 6, so low
            // bit 6 requires a hidden tile and bit 22 requires tile flag bit 13.
            int offset = (p0 << 2) + (p1 << 0);

            if ((flags0 & (1 << offset)) != 0) return tile.isHidden();
            if ((flags0 & ((1 << offset) << 16)) != 0)
                return ((tile.flags & (0x1 << 13)) != 0);
        }

        // Stat 1 bit 18 means the building must sit on a footprint whose tech mask includes its
        // tech id.
        if ((flags1 & (0x1 << 18)) != 0) {
            if (m0 == null) return false;
            switch (m0.type) {
                // A 0x40 footprint must be exactly at (unit.x, unit.y - 1) and then falls through
                // into the 0x41 mask test.
                case 0x40: {
                    if (tx != unit.x || ty != unit.y - 1) return false;
                }
                case 0x41: {
                    if ((m0.value & (1 << LevelTable.getTechId(unit.kind, unit.variant))) == 0) return false;
                    return true;
                }
                default: {
                    return false;
                }
            }
        }

        // Otherwise a non-placed occupant blocks, and the tile must be both enabled and idle.
        if (map.structures[tx][ty] != null && !map.structures[tx][ty].isPlaced()) return false;
        if (tile.isEnabled() && tile.isIdle()) return true;
        return false;
    }


    /**
     * Expects positionAt to have set map and tile first; any current occupant is removed, with its
     * own cleanup, before this object takes the cell.
     */
    public final boolean placeOnMap() {

        MapObject m0;
        if ((m0 = map.structures[tileX][tileY]) != null)
            m0.remove();

        map.structures[tileX][tileY] = this;
        switch (type) {
            case 0x21:
            case 0x22:
            case 0x23:
            case 0x24:
            case 0x26: {
                map.notices.addElement(this);
                break;
            }
            // On a pressed tile the 0xc0 object becomes type 0x50, so later type switches treat it
            // as that type.
            case 0xc0: {
                if (map.tiles[tileX][tileY].isPressed())
                    type = 0x50;
                break;
            }
            // Fills the +x, -y and diagonal cells with one shared 0xa2 filler whose tile points
            // back here, so removing the filler removes this object.
            case 0xa1: {
                MapObject m;
                (m = new MapObject()).type = 0xa2;
                m.spriteId = -1;
                m.frame = 0;
                m.flags = 0x2;
                m.map = map;
                m.tileX = tileX;
                m.tileY = tileY;

                map.structures[tileX + 1][tileY] = m;
                map.structures[tileX][tileY - 1] = m;
                map.structures[tileX + 1][tileY - 1] = m;
                break;
            }
            case 0x25: {
                map.queue.addElement(this);
                break;
            }
            // The 0x41 filler copies value, so the tech-mask test in positionAt works on any of
            // the four cells; it gets no map or tile of its own.
            case 0x40: {
                MapObject m;
                (m = new MapObject()).type = 0x41;
                m.value = value;
                m.spriteId = -1;

                map.structures[tileX + 1][tileY] = m;
                map.structures[tileX][tileY + 1] = m;
                map.structures[tileX + 1][tileY + 1] = m;
                break;
            }
        }

        // Every unit's cache is cleared because the structure grid has changed.
        int i = GameWorld.getUnitCount();
        while (--i >= 0) {
            if (GameWorld.getUnit(i) != null)
                GameWorld.getUnit(i).cache.clear();
        }
        // Always returns false.
        return false;
    }

    /**
     * Clears this object from the map lists and grid cells that placeOnMap filled, then takes it
     * out of its building's tiles.
     */
    public final void remove() {

        if (map != null) {

            switch (type) {
                case 0x21: case 0x22: case 0x23: case 0x24: case 0x26: {
                    map.notices.removeElement(this);
                    break;
                }
                case 0x25: {
                    map.queue.removeElement(this);
                    break;
                }
                // Clears the two-by-two block toward +x and +y, origin included.
                case 0x40: {
                    int px = 2;
                    while (--px >= 0) {
                        int py = 2;
                        while (--py >= 0)
                            map.structures[tileX + px][tileY + py] = null;
                    }
                    break;
                }
                // The 0xa1 block extends toward -y, matching the filler cells set in placeOnMap.
                case 0xa1: {
                    int px = 2;
                    while (--px >= 0) {
                        int py = 2;
                        while (--py >= 0)
                            map.structures[tileX + px][tileY - py] = null;
                    }
                    break;
                }
                // A filler removes its anchor, which clears all four cells, so it returns without
                // touching the building tile list.
                case 0xa2: {
                    MapObject m;
                    if ((m = map.structures[tileX][tileY]) != null &&
                            m.type == 0xa1)
                        m.remove();
                    return;
                }
            }
            map.structures[tileX][tileY] = null;
        }

        if (unit != null) {

            // The tiles are copied into a Vector so one element can be dropped; removeElement
            // finds this object by equals, which MapObject does not override, so identity.
            Vector t = new Vector(unit.tiles.length);

            int i = 0;
            while (i < unit.tiles.length) {
                t.addElement(unit.tiles[i++]);
            }
            t.removeElement(this);
            unit.setTiles(t);
        }
    }

    public final int getTileY() {
        return tileY;
    }

    public final int getTileX() {
        return tileX;
    }

    /**
     * Types 0x80 and 0x70 need a non-null unit; types with no name return null.
     */
    public final String getName() {

        switch (type) {
            case 0x40:
            case 0x41: {
                return TextBundle.getString(62);
            }
            case 0x80:
            case 0x70: {
                return unit.getName();
            }
            default: {
                return null;
            }
        }
    }


    /**
     * Flag bits: 0x2 placed, 0x4 target, 0x8 blocking, 0x10 hidden; 0x80 turns on the overlay for
     * meter types.
     */
    public final boolean isBlocking() {
        return ((flags & 0x8) != 0);
    }

    public final boolean isHidden() {
        return ((flags & 0x10) != 0);
    }

    public final boolean isPlaced() {
        return ((flags & 0x2) != 0);
    }

    public final boolean isTarget() {
        return ((flags & 0x4) != 0);
    }

    /**
     * Integer.MIN_VALUE means not positioned yet; paint skips the object until positionAt sets
     * real coordinates.
     */
    int tileX = 0x80000000, tileY = 0x80000000;


    /**
     * Placed terrain block with value Integer.MAX_VALUE and a frame picked by BitUtil.randomInt
     * over SpriteRenderer.getFrameValue(36, 3).
     */
    public static MapObject createBlock() {

        MapObject result = new MapObject();
        result.type = 0x30;
        result.value = 2147483647;
        result.spriteId = 36;
        result.frame = SpriteRenderer.packIndex(0, BitUtil.randomInt(SpriteRenderer.getFrameValue(36, 3)));
        result.flags |= 0x2;

        return result;
    }

    /**
     * Like createBlock but with sprite 38 and without the placed flag.
     */
    public static MapObject createPost() {

        MapObject result = new MapObject();
        result.type = 0x31;
        result.value = 2147483647;
        result.spriteId = 38;
        result.frame = SpriteRenderer.packIndex(0, BitUtil.randomInt(SpriteRenderer.getFrameValue(38, 3)));

        return result;
    }

    /**
     * s becomes the tech bit mask that positionAt tests against a building's tech id.
     */
    public static MapObject createFootprint(int s) {

        MapObject result = new MapObject();
        result.type = 0x40;
        result.value = s;
        result.spriteId = 37;
        result.frame = SpriteRenderer.packIndex(0, BitUtil.randomInt(SpriteRenderer.getFrameValue(37, 3)));

        return result;
    }

    public static MapObject createFromUnit(Building u, int rawHealth) {

        MapObject result = new MapObject();
        result.unit = u;
        // Spec value 14 gives the object type; types not handled below keep spriteId 0.
        result.type = LevelTable.getSpecValue(u.kind, u.variant, 14);
        result.flags |= 0x2;
        result.value = rawHealth;
        result.frame = 0;

        switch (result.type) {
            case 0x21:
            case 0x22:
            case 0x23:
            case 0x24: {

                // Types 33 to 36 map to sprites 32 to 35.
                switch (result.type) {
                    case 33:
                        result.spriteId = 32;
                        break;
                    case 34:
                        result.spriteId = 33;
                        break;
                    case 35:
                        result.spriteId = 34;
                        break;
                    case 36:
                        result.spriteId = 35;
                        break;
                }

                if (rawHealth >= 0) {
                    int mf = SpriteRenderer.getFrameValue(result.spriteId, 3);

                    result.flags |= 0x80;
                    // Scales value from 0 to 10 onto the frame range: with value 5 and 9 frames, 5
                    // * 8 / 10 = 4; a negative rawHealth leaves frame 0 and no overlay flag.
                    result.frame = SpriteRenderer.packIndex(0, (result.value * (-1 + mf)) / 10);
                }
                break;
            }
            // Negative health is clamped to 0.
            case 0x25: {
                result.spriteId = 30;
                result.value = Math.max(rawHealth, 0);
                break;
            }
            // A nonzero value turns on the blinking sprite-156 overlay with a random altFrame.
            case 0x26: {

                result.spriteId = 31;
                result.value = Math.max(rawHealth, 0);

                if (result.value != 0) {
                    result.flags |= 0x80;
                    result.altFrame = BitUtil.randomInt(SpriteRenderer.getFrameValue(156, 3));
                }
                break;
            }
        }

        return result;
    }

    /**
     * flag is not read.
     */
    public static MapObject createOfType(int type, boolean flag) {

        MapObject result = new MapObject();
        result.type = type;
        result.spriteId = 79;
        result.flags = 0x2;
        // 0xb9 serves as the effect overlay sprite id in draw.
        result.value = 0xb9;
        result.frame = 0;

        // 0xa0 objects use sprite 80 plus BitUtil.randomInt(3).
        if (type == 0xa0)
            result.spriteId = 80 + BitUtil.randomInt(3);

        return result;
    }

    public static MapObject createEffect() {

        MapObject result = new MapObject();
        result.type = 0xc0;
        result.value = 0xa + 0;
        // 0x64 sets bits 0x40, 0x20 and 0x4, so isTarget is true for effects.
        result.flags |= 0x64;
        result.spriteId = 0x27 + GameWorld.getPlayer().variant;

        return result;
    }
}
