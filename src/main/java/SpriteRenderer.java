/*
 * Loads packed resource data (palette, fonts, sprite frame tables, cell transforms and sequences)
 * into static tables, then loads each frame's image and draws with MIDP Graphics. Call order
 * matters: loadResources must run before loadImages, because loadImages reads frameInfo and fills
 * each frame's cell size from its decoded image. All drawing helpers share those tables.
 * drawSpriteAnchored is the core primitive: it selects one cell of a frame's image, places it by
 * anchor and offsets, culls it against screenWidth/screenHeight and draws it through a temporary
 * clip. The nine-slice, stretched-bar, number and scrolling-text helpers are built from it and
 * drawText.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {

    /**
     * Set from outside; bounds used for full-screen fills and clip resets, and for off-screen
     * culling in drawSpriteAnchored.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Colours read from the file; getColor falls back to white while this is null.
     */
    private static int[] palette = null;
    private static Font[] fonts = null;
    /**
     * Per font: [0] x offset and [1] y offset added in drawText, [2] extra spacing, [3] line
     * height after computeFontMetrics has added [2] to it.
     */
    private static int[][] fontMetrics = null;
    /**
     * One image per frame slot, parallel to frameInfo; a frame whose image failed to load keeps
     * null and is skipped by the draw calls.
     */
    private static Image[] images = null;
    /**
     * Twelve shorts per frame: [0],[1] cell width and height (filled by loadImages), [2] columns,
     * [3] rows, [4] default anchor, [5],[6] draw offsets, [7] flags, [8] group mask, [9] state
     * bits, [10] referenced frame, [11] an extra byte. A null entry means the file marked that
     * frame absent.
     */
    private static short[][] frameInfo = null;
    /**
     * Seven shorts per transform: [0] width, [1] height, [2] source x, [3] source y, [4],[5]
     * placement offsets, [6] a further signed byte.
     */
    private static short[] frameTransforms = null;
    private static short[][] sequences = null;
    /**
     * Single-pixel scratch buffer for the getRGB read in hitTestPixel.
     */
    private static int[] pixelBuffer = new int[1];

    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Passes fillColor -1, so the centre is tiled with the frame's middle cell rather than filled;
     * the anchor argument is not read by drawTiledFrame.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int frame) {
        drawTiledFrame(g, x, y, w, h, frame, 60, -1);
    }

    /**
     * Draws a nine-slice box around the inner rectangle (x, y, w, h) using a 3x3 frame whose cells
     * are packed as column | row << 4 (0, 1, 2 top row; 16, 17, 18 middle; 32, 33, 34 bottom).
     * Corners sit outside the rectangle, one tile beyond each edge. Each edge strip and the centre
     * repeat their tile under a clip so that the last partial tile is cut off. The caller's clip
     * is restored after each strip. The do-while loops draw at least one tile even when w or h is
     * zero.
     */
    public static void drawTiledFrame(Graphics g, int x, int y, int w, int h, int frame, int anchor, int fillColor) {
        short tileW = frameInfo[frame][0];
        short tileH = frameInfo[frame][1];
        int right = x + w;
        int bottom = y + h;
        int tlX = x - tileW;
        int tlY = y - tileH;
        int oldCx = g.getClipX();
        int oldCy = g.getClipY();
        int oldCw = g.getClipWidth();
        int oldCh = g.getClipHeight();

        drawSprite(g, tlX, tlY, frame, 0);
        // clipRect intersects with the caller's clip, so edges never spill outside it; setClip
        // afterwards restores the saved rectangle exactly.
        g.clipRect(tlX, y, tileW, h);
        int py = y;
        do {
            drawSprite(g, tlX, py, frame, 16);
            py += tileH;
        } while (py < bottom);
        g.setClip(oldCx, oldCy, oldCw, oldCh);

        drawSprite(g, tlX, bottom, frame, 32);
        g.clipRect(x, tlY, w, tileH);
        int px = x;
        do {
            drawSprite(g, px, tlY, frame, 1);
            px += tileW;
        } while (px < right);
        g.setClip(oldCx, oldCy, oldCw, oldCh);

        // -1 selects tiling the centre with cell 17; any other value is used as a flat RGB fill of
        // the inner rectangle.
        if (fillColor == -1) {
            g.clipRect(x, y, w, h);
            px = x;
            do {
                py = y;
                do {
                    drawSprite(g, px, py, frame, 17);
                    py += tileH;
                } while (py < bottom);
                px += tileW;
            } while (px < right);
            g.setClip(oldCx, oldCy, oldCw, oldCh);
        } else {
            g.setColor(fillColor);
            g.fillRect(x, y, w, h);
        }

        g.clipRect(x, bottom, w, tileH);
        px = x;
        do {
            drawSprite(g, px, bottom, frame, 33);
            px += tileW;
        } while (px < right);
        g.setClip(oldCx, oldCy, oldCw, oldCh);

        drawSprite(g, right, tlY, frame, 2);
        g.clipRect(right, y, tileW, h);
        py = y;
        do {
            drawSprite(g, right, py, frame, 18);
            py += tileH;
        } while (py < bottom);
        g.setClip(oldCx, oldCy, oldCw, oldCh);

        drawSprite(g, right, bottom, frame, 34);
    }

    /**
     * Draws a horizontal bar of width w: left cap cell 0 at x, middle cell 1 repeated, right cap
     * cell 2 ending at x + w. Example: x=10, w=50, tileW=8 gives caps at 10 and 52 and middles
     * from 18 under a clip 34 wide. The clip spans the full screen height, so only horizontal
     * overflow of the middle tiles is cut.
     */
    public static void drawStretchedH(Graphics g, int x, int y, int w, int frame) {
        short tileW = frameInfo[frame][0];
        int x2 = (x + w) - tileW;
        int tilePos = x + tileW;
        int oldCx = g.getClipX();
        int oldCy = g.getClipY();
        int oldCw = g.getClipWidth();
        int oldCh = g.getClipHeight();

        drawSprite(g, x, y, frame, 0);
        // Clip width is w minus both caps; if w is under two tiles this is negative and the middle
        // tile is clipped away while the caps still draw.
        g.clipRect(tilePos, 0, w - (tileW << 1), screenHeight);
        do {
            drawSprite(g, tilePos, y, frame, 1);
            tilePos += tileW;
        } while (tilePos < x2);
        g.setClip(oldCx, oldCy, oldCw, oldCh);

        drawSprite(g, x2, y, frame, 2);
    }

    /**
     * Fills the rectangle with 45-degree lines two pixels apart, each running down and to the
     * left, all on diagonals where x + y is even relative to (cx, cy). The first loop starts lines
     * on the top edge, the second on the right edge. Each line is cut where it meets the bottom
     * edge.
     */
    public static final void drawHatch(Graphics g, int cx, int cy, int cw, int ch) {
        int x1, x2, y1, y2;
        // Rounds cw up to even so that the first decrement lands on an even diagonal; example cw=5
        // gives pos 6, then lines at 4, 2, 0.
        int pos = cw + (cw & 1);

        while ((pos -= 2) >= 0) {
            x1 = pos;
            y1 = 0;
            x2 = 0;
            y2 = pos;
            if (pos > ch) {
                // Clips at the bottom edge: with ch=3 and pos=4 the line (4,0)-(0,4) becomes
                // (4,0)-(1,3).
                x2 = 0 + (y2 - ch);
                y2 = ch;
            }
            g.drawLine(cx + x1, cy + y1, cx + x2, cy + y2);
        }

        // Starts at a parity that keeps cw + pos even, so these lines continue the same diagonal
        // spacing; example cw=5, ch=3 gives pos 3, then a single line from (5,1), cut to (3,3).
        pos = ch + ((cw + ch) & 1);
        while ((pos -= 2) >= 0) {
            x1 = cw;
            y1 = pos;
            x2 = 0;
            y2 = pos + cw;
            if (y2 > ch) {
                x2 = 0 + (y2 - ch);
                y2 = ch;
            }
            g.drawLine(cx + x1, cy + y1, cx + x2, cy + y2);
        }
    }

    /**
     * Index must be within the loaded palette; an out-of-range index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int getColor(int index) {
        if (palette != null) {
            return palette[index];
        }
        return 16777215;
    }

    /**
     * Linear interpolation of each 8-bit RGB channel by fraction/range, with the alpha byte
     * dropped. Example: from 0x000000 to 0xFF0000 with fraction 1 and range 2 gives red (255*1)/2
     * = 127, so 0x7F0000. A range of zero throws ArithmeticException. Integer division truncates
     * toward zero, so for falling channels the result rounds toward the target colour.
     */
    public static final int blendColor(int fromColor, int toColor, int fraction, int range) {
        int fromR = fromColor >> 16 & 255;
        int fromG = fromColor >> 8 & 255;
        int fromB = fromColor & 255;
        int toR = toColor >> 16 & 255;
        int toG = toColor >> 8 & 255;
        int toB = toColor & 255;
        int r = ((toR - fromR) * fraction) / range + fromR;
        int g = ((toG - fromG) * fraction) / range + fromG;
        int b = ((toB - fromB) * fraction) / range + fromB;
        return r << 16 | g << 8 | b;
    }

    public static Font getFont(int index) {
        if (fonts != null && index < fonts.length && index >= 0) {
            return fonts[index];
        }
        return Font.getDefaultFont();
    }

    private static void applyFont(Graphics g, int index) {
        if (fonts != null && index < fonts.length && index >= 0) {
            g.setFont(fonts[index]);
        } else {
            g.setFont(Font.getDefaultFont());
        }
    }

    /**
     * Sums per-character widths from the end backwards; an empty string gives 0 and null throws
     * NullPointerException.
     */
    public static int measureText(String text, Font font) {
        int i = 0;
        int len = text.length();
        while (--len >= 0) {
            i += font.charWidth(text.charAt(len));
        }
        return i;
    }

    /**
     * Reads the height stored by computeFontMetrics, which includes each font's extra spacing; an
     * index outside the font table, including -1, returns the default font's plain height.
     */
    public static int getFontHeight(int index) {
        if (fonts != null && index < fonts.length && index >= 0) {
            return fontMetrics[index][3];
        }
        return Font.getDefaultFont().getHeight();
    }

    // Renders a sample string per font to measure its real glyph bounds where the metrics were left at -1.
    private static void computeFontMetrics() {
        // Expects fonts and fontMetrics to be set together by loadResources with matching lengths.
        int len = fonts.length;
        Image img = null;
        Graphics g = null;
        int[] rgbData = null;
        int i;
        int index;
        int height;
        int width;
        int scanBg;
        int yOffset;
        int minX;
        int top;
        int bottom;
        int fillColor;

        for (index = 0; index < len; ++index) {
            if (fontMetrics[index][3] == -1) {
                // Pads the sample image by 7 pixels on every side, so glyph ink that extends past
                // the font's nominal box is still captured.
                height = fonts[index].getHeight() + 14;
                width = fonts[index].stringWidth("Äg)") + 14;
                // Reuses the scratch image and pixel array while consecutive fonts need the same
                // size.
                if (img == null || img.getWidth() != width || img.getHeight() != height) {
                    rgbData = new int[height * width];
                    img = Image.createImage(width, height);
                    g = img.getGraphics();
                }
                fillColor = 16777215;
                g.setColor(fillColor);
                g.fillRect(0, 0, width, height);
                g.setFont(fonts[index]);
                fillColor = 0;
                g.setColor(fillColor);
                // Draws a sample with an accented capital and a descender at (7,7) using anchor 20
                // (TOP | LEFT), so any ink away from (7,7) measures how far the glyphs sit from
                // the nominal origin.
                g.drawString("Äg)", 7, 7, 20);

                minX = -1;
                yOffset = -1;
                bottom = -1;
                img.getRGB(rgbData, 0, width, 0, 0, width, height);
                // The top-left pixel lies in the padding, so its RGB serves as the background
                // reference; the scan therefore starts at index 1.
                scanBg = rgbData[0] & 16777215;

                for (i = 1; i < rgbData.length; ++i) {
                    // fillColor is reused here as the row of pixel i.
                    fillColor = i / width;
                    int col = i % width;
                    if ((rgbData[i] & 16777215) != scanBg) {
                        if (col < minX || minX == -1) {
                            minX = col;
                        }
                        if (fillColor < yOffset || yOffset == -1) {
                            yOffset = fillColor;
                        }
                        if (fillColor > bottom || bottom == -1) {
                            bottom = fillColor;
                        }
                    }
                }

                i = bottom - yOffset;
                int topOffset = 0;
                // If the ink is shorter than the font height, pads it equally above and below.
                // Example: font height 16 with ink on rows 9 to 20 gives i=11, topOffset=2, so
                // i=15 and top = 7-9+2 = 0.
                if (i < fonts[index].getHeight()) {
                    topOffset = (fonts[index].getHeight() - i) / 2;
                    i += topOffset << 1;
                }

                // Converts the ink bounds into offsets from the drawn origin; these are added to
                // the file's values, so the file can bias the measured placement.
                minX = 7 - minX;
                top = 7 - yOffset + topOffset;
                fontMetrics[index][0] += minX;
                fontMetrics[index][1] += top;
                fontMetrics[index][3] = i + 2;
            }

            // Runs for every font, measured or not, so [3] always ends up as the line height plus
            // the extra spacing from [2].
            fontMetrics[index][3] += fontMetrics[index][2];
        }

        System.gc();
    }

    // Reads a chunked resource file: each chunk is an id and a length, terminated by id -1.
    public static void loadResources(String fileName) {
        // Returns with nothing changed when the resource is missing. Any read error inside the try
        // stops loading but keeps the chunks parsed so far.
        InputStream is = BitUtil.getResourceStream(fileName);
        if (is == null) {
            return;
        }
        try {
            DataInputStream dis = new DataInputStream(is);
            short magic1 = dis.readShort();
            short magic2 = dis.readShort();

            // The header passes when either of the two words matches.
            if (magic1 == 18260 || magic2 == 1281) {
                while (true) {
                    short chunkId = dis.readShort();
                    if (chunkId == -1) {
                        break;
                    }
                    // Known chunks are parsed by their own counts; this length is only used to
                    // skip unknown chunks.
                    int chunkLen = dis.readShort();

                    int n, k, m, base;
                    switch (chunkId) {
                        case 20556:
                            dis.skip(chunkLen);
                            break;
                        case 17231:
                            n = dis.readShort();
                            palette = new int[n];
                            for (k = 0; k < n; ++k) {
                                palette[k] = dis.readInt();
                            }
                            break;
                        case 17998:
                            n = dis.readShort();
                            fonts = new Font[n];
                            fontMetrics = new int[n][4];
                            for (k = 0; k < n; ++k) {
                                // Byte -1 selects the default font. Other bytes are split with the
                                // MIDP masks: face (0, 32, 64), style bits (7) and size (0, 8,
                                // 16).
                                int fontCode = dis.readByte();
                                if (fontCode == -1) {
                                    fonts[k] = Font.getDefaultFont();
                                } else {
                                    fonts[k] = Font.getFont(fontCode & 96, fontCode & 7, fontCode & 24);
                                }
                                fontMetrics[k][0] = dis.readByte();
                                fontMetrics[k][1] = dis.readByte();
                                fontMetrics[k][2] = dis.readByte();
                                fontMetrics[k][3] = dis.readByte();
                            }
                            // Runs as soon as the font chunk is read, so the measured metrics are
                            // ready before any text is drawn.
                            computeFontMetrics();
                            break;
                        case 18772:
                            n = dis.readShort();
                            frameInfo = new short[n][];
                            images = new Image[n];
                            for (k = 0; k < n; ++k) {
                                // A flag byte of -1 leaves this frame null. Otherwise the byte
                                // becomes the high byte of the flags in [7], combined with the low
                                // byte b0 for frames that are not aliases.
                                int flagByte = dis.readByte();
                                if (flagByte != -1) {
                                    frameInfo[k] = new short[12];
                                    int flags = (short) (flagByte << 8);
                                    short m2;
                                    // Flag 512 marks an alias: the frame copies all twelve fields
                                    // of frame m2 and records m2 in [10]. m2 must be an
                                    // already-read, non-null frame; otherwise arraycopy throws and
                                    // the rest of the file is abandoned.
                                    if ((flags & 512) != 0) {
                                        m2 = dis.readShort();
                                        System.arraycopy(frameInfo[m2], 0, frameInfo[k], 0, frameInfo[k].length);
                                        frameInfo[k][7] |= flags;
                                        frameInfo[k][10] = m2;
                                    } else {
                                        int b0 = dis.readByte();
                                        int b1 = dis.readByte();
                                        frameInfo[k][7] = (short) (flags | b0);
                                        // The high nibble gives the column count and the low
                                        // nibble the row count, so a frame grid is at most 15 by
                                        // 15. loadImages divides by both values.
                                        frameInfo[k][2] = (short) (b1 >> 4 & 15);
                                        frameInfo[k][3] = (short) (b1 & 15);
                                        frameInfo[k][4] = (short) dis.readByte();
                                        frameInfo[k][5] = dis.readShort();
                                        frameInfo[k][6] = dis.readShort();
                                        frameInfo[k][8] = dis.readShort();
                                        // Flag 256 adds a referenced frame in [10] and a byte in
                                        // [11]; loadImages draws this frame from the referenced
                                        // frame's image unless [11] is -1.
                                        if ((flags & 256) != 0) {
                                            frameInfo[k][10] = dis.readShort();
                                            frameInfo[k][11] = (short) dis.readByte();
                                        }
                                    }
                                }
                            }
                            break;
                        case 18004:
                            n = dis.readShort();
                            frameTransforms = new short[n * 7];
                            for (k = 0; k < n; ++k) {
                                base = k * 7;
                                // The file stores source x, source y, width, height as unsigned
                                // bytes, in that order; they are placed in slots 2, 3, 0, 1 so
                                // that slot 0 is the width tested by getCellWidth.
                                frameTransforms[base + 2] = (short) dis.readUnsignedByte();
                                frameTransforms[base + 3] = (short) dis.readUnsignedByte();
                                frameTransforms[base + 0] = (short) dis.readUnsignedByte();
                                frameTransforms[base + 1] = (short) dis.readUnsignedByte();
                                frameTransforms[base + 4] = (short) dis.readByte();
                                frameTransforms[base + 5] = (short) dis.readByte();
                                frameTransforms[base + 6] = (short) dis.readByte();
                            }
                            break;
                        case 16718:
                            n = dis.readShort();
                            sequences = new short[n][];
                            for (k = 0; k < n; ++k) {
                                // Each sequence holds two more shorts than its stated count.
                                m = dis.readShort();
                                sequences[k] = new short[m + 2];
                                for (base = 0; base < m + 2; ++base) {
                                    sequences[k][base] = dis.readShort();
                                }
                            }
                            break;
                        default:
                            dis.skip(chunkLen);
                            break;
                    }
                }
            }

            is.close();
        } catch (Throwable t) {
            try {
                is.close();
            } catch (Throwable t1) {
            }
        }
    }

    public static void resetAllStates() {
        // The mask 0xFFFF matches every frame whose group mask in [8] is nonzero; frames with a
        // zero mask keep their state.
        setFrameFlagsByMask('\uffff', false);
    }

    /**
     * Turning on sets bit 0 of [9]; turning off clears every bit of [9]. Negative ids and absent
     * frames are ignored, but an id past the table end throws.
     */
    public static void setFrameFlag(int frameId, boolean on) {
        short[] frame;
        if (frameId >= 0 && (frame = frameInfo[frameId]) != null) {
            if (on) {
                frame[9] |= 1;
            } else {
                frame[9] = 0;
            }
        }
    }

    public static void setFrameFlagsByMask(int mask, boolean on) {
        int i = frameInfo.length;
        while (--i >= 0) {
            short[] frame = frameInfo[i];
            if (frame != null && (frame[8] & mask) != 0) {
                setFrameFlag(i, on);
            }
        }
    }

    /**
     * Walks frames in ascending index and reads the image stream "/i", made of entries (short id,
     * short byte count, PNG-style bytes for Image.createImage) in ascending id order. A single
     * forward cursor (frameId1) is shared by all frames, so an entry behind the cursor can no
     * longer be read. Frames that already have an image are left as they are. A failure on one
     * frame leaves that frame null; a failure in the stream itself stops the loop. The parameter
     * is not read.
     */
    public static void loadImages(boolean skipFlagged) {
        short frameId1 = -1;
        short imgPack = 0;
        byte[] imgBuffer = null;
        DataInputStream is = null;

        try {
            is = new DataInputStream(BitUtil.getResourceStream("/i"));

            for (int j = 0; j < frameInfo.length; ++j) {
                short[] frame = frameInfo[j];
                if (frame != null) {
                    short flags = frame[7];

                    if (images[j] == null) {
                        Image img = null;
                        try {
                            // Alias frames (flag 512) take the image already stored for frame
                            // [10]. Referencing frames (flag 256 with [11] not -1) take frame
                            // [10]'s image, decoding it from the stream if it is not loaded yet.
                            // The decoded image is stored only in this frame's slot.
                            if ((flags & 512) != 0 || (flags & 256) != 0 && frame[11] != -1) {
                                int k;
                                short refFrame;
                                if ((flags & 512) != 0) {
                                    img = images[frame[10]];
                                } else {
                                    refFrame = frame[10];
                                    if (images[refFrame] == null) {
                                        // Skips the bodies of lower ids. It stops after reading a
                                        // header whose id is equal or greater, and leaves that
                                        // body unread. If the wanted id is missing, the cursor
                                        // then rests on a later entry whose bytes are still
                                        // available for that frame.
                                        while (frameId1 < refFrame) {
                                            frameId1 = is.readShort();
                                            imgPack = is.readShort();
                                            if (frameId1 < refFrame) {
                                                is.skip(imgPack);
                                            }
                                        }
                                        if (frameId1 == refFrame) {
                                            if (imgBuffer == null || imgBuffer.length < imgPack) {
                                                // The buffer grows to at least 10240 bytes and is
                                                // reused for later frames; the loop below repeats
                                                // read until the whole entry is in the buffer.
                                                imgBuffer = new byte[imgPack > 10240 ? imgPack : 10240];
                                            }
                                            for (k = 0; k < imgPack; k += is.read(imgBuffer, k, imgPack - k)) {
                                            }
                                            img = Image.createImage(imgBuffer, 0, imgPack);
                                        }
                                    } else {
                                        img = images[refFrame];
                                    }
                                }
                            } else {
                                while (frameId1 < j) {
                                    frameId1 = is.readShort();
                                    imgPack = is.readShort();
                                    if (frameId1 < j) {
                                        is.skip(imgPack);
                                    }
                                }
                                if (frameId1 == j) {
                                    if (imgBuffer == null || imgBuffer.length < imgPack) {
                                        imgBuffer = new byte[imgPack > 10240 ? imgPack : 10240];
                                    }
                                    for (int k = 0; k < imgPack; k += is.read(imgBuffer, k, imgPack - k)) {
                                    }
                                    img = Image.createImage(imgBuffer, 0, imgPack);
                                }
                            }
                        } catch (Throwable t) {
                            img = null;
                        }

                        if (img != null) {
                            // Derives the cell size from the grid. Example: a 64x32 image with 4
                            // columns and 2 rows gives 16x16 cells.
                            frame[0] = (short) (img.getWidth() / frameInfo[j][2]);
                            frame[1] = (short) (img.getHeight() / frameInfo[j][3]);
                        }
                        images[j] = img;
                    }

                    // Reports progress in the 33 to 65 range; example: j=50 of 100 frames gives
                    // 49.
                    GameApp.setLoadProgress(j * 33 / images.length + 33);
                }
            }

            is.close();
        } catch (Throwable t) {
            try {
                is.close();
            } catch (Throwable t2) {
            }
        }
    }

    public static boolean hasFrame(int frameId) {
        return frameInfo[frameId] != null;
    }

    public static boolean isReady() {
        // Treats the image of frame slot 2 being loaded as the ready signal.
        return images[2] != null;
    }

    public static int getFrameWidth(int frameId) {
        return frameInfo[frameId][0];
    }

    public static int getFrameHeight(int frameId) {
        return frameInfo[frameId][1];
    }

    public static int getFrameValue(int frameId, int fieldIndex) {
        return frameInfo[frameId][fieldIndex];
    }

    // Cells with bit 14 set refer to an entry in frameTransforms; others are packed column/row values.
    private static int extractIndex(int cell) {
        if ((cell & 16384) == 0) {
            return -1;
        }
        return cell & 16383;
    }

    /**
     * Packs a grid cell as column | row << 4, the form decoded by drawSpriteAnchored; example (2,
     * 1) gives 18. A column of 16 or more overlaps the row bits.
     */
    public static final int packIndex(int seq, int idx) {
        return seq | idx << 4;
    }

    /**
     * A transform width of 0 means the cell uses the frame's grid cell width.
     */
    public static int getCellWidth(int frame, int cell) {
        int idx = extractIndex(cell);
        int w = 0;
        if (idx == -1 || (w = frameTransforms[idx * 7]) == 0) {
            w = frameInfo[frame][0];
        }
        return w;
    }

    public static int getCellHeight(int frame, int cell) {
        int idx = extractIndex(cell);
        int h = 0;
        if (idx == -1 || (h = frameTransforms[idx * 7 + 1]) == 0) {
            h = frameInfo[frame][1];
        }
        return h;
    }

    /**
     * Draws the whole image, not one cell, at the frame's offsets using its stored anchor.
     */
    public static void drawImageFrame(Graphics g, int x, int y, int frame) {
        Image img = images[frame];
        if (img != null) {
            short[] fi = frameInfo[frame];
            g.drawImage(img, fi[5] + x, fi[6] + y, fi[4]);
        }
    }

    /**
     * Anchor 0 makes drawSpriteAnchored use the frame's own anchor from [4].
     */
    public static void drawSprite(Graphics g, int x, int y, int frame, int cell) {
        drawSpriteAnchored(g, x, y, frame, cell, 0);
    }

    /**
     * Draws one cell of a frame. The cell is either a transform reference (bit 14 set) giving a
     * source rectangle and extra offsets, or a packed column/row in the frame's grid. A frame or
     * cell of -1, or a frame without an image, draws nothing.
     */
    public static void drawSpriteAnchored(Graphics g, int x, int y, int frame, int cell, int anchor) {
        if (frame == -1) {
            return;
        }
        Image img = images[frame];
        if (img == null || cell == -1) {
            return;
        }
        short[] fi = frameInfo[frame];
        int idx = extractIndex(cell);
        int dx, dy, dw, dh;
        int finalAnchor = anchor;
        if (finalAnchor == 0) {
            finalAnchor = fi[4];
        }

        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();

        if (idx != -1) {
            int off = idx * 7;
            dx = frameTransforms[off + 2];
            dy = frameTransforms[off + 3];
            dw = frameTransforms[off + 0];
            dh = frameTransforms[off + 1];
            x += frameTransforms[off + 4];
            y += frameTransforms[off + 5];
            // A zero transform width makes the source x and y count in cells. Example: source (1,
            // 2) with 16x16 cells becomes pixel (16, 32).
            if (dw == 0) {
                dw = fi[0];
                dh = fi[1];
                dx *= dw;
                dy *= dh;
            }
        } else {
            // Example: cell 33 is column 1, row 2; with 16x16 cells the source is (16, 32).
            int col = cell & 15;
            int row = (cell >> 4) & 15;
            dw = fi[0];
            dh = fi[1];
            dx = col * dw;
            dy = row * dh;
        }

        // Uses the MIDP anchor bits: 1 centres and 8 right-aligns horizontally; 2 centres and 32
        // bottom-aligns vertically. Any other bits leave the point as the top-left corner.
        if (finalAnchor != 0) {
            if ((finalAnchor & 1) != 0) {
                x -= dw >> 1;
            } else if ((finalAnchor & 8) != 0) {
                x -= dw;
            }
            if ((finalAnchor & 2) != 0) {
                y -= dh >> 1;
            } else if ((finalAnchor & 32) != 0) {
                y -= dh;
            }
        }

        x += fi[5];
        y += fi[6];

        // Culls cells entirely outside the screen rectangle; a cell touching an edge exactly still
        // draws.
        if (x > screenWidth || y > screenHeight || x + dw < 0 || y + dh < 0) {
            return;
        }

        int saveCX = g.getClipX();
        int saveCY = g.getClipY();
        int saveCW = g.getClipWidth();
        int saveCH = g.getClipHeight();

        // Clips to the destination cell and then draws the whole image shifted by the source
        // position, so only that cell shows; clipRect also keeps the caller's clip in force.
        g.clipRect(x, y, dw, dh);
        g.drawImage(img, x - dx, y - dy, 20);

        g.setClip(saveCX, saveCY, saveCW, saveCH);
    }

    /**
     * Draws text at (x, y) with anchor bits 1/8 horizontally and 2/32 vertically, after adding the
     * font's measured offsets. The text is always drawn top-left. With index -1 the default font
     * is used, with no offsets. bgColor is the main text colour in every style except 3, where
     * extraParam takes that role and bgColor is the shadow.
     */
    public static void drawText(Graphics g, int x, int y, String text, int fontIndex, int anchor, int outlineStyle, int bgColor, int extraParam) {
        if (text == null) {
            return;
        }
        Font font = null;

        if (fontIndex == -1) {
            font = Font.getDefaultFont();
        } else {
            font = getFont(fontIndex);
            x += fontMetrics[fontIndex][0];
            y += fontMetrics[fontIndex][1];
        }

        if ((anchor & 1) != 0) {
            x -= measureText(text, font) >> 1;
        } else if ((anchor & 8) != 0) {
            x -= measureText(text, font);
        }
        if ((anchor & 2) != 0) {
            y -= getFontHeight(fontIndex) >> 1;
        } else if ((anchor & 32) != 0) {
            y -= getFontHeight(fontIndex);
        }

        applyFont(g, fontIndex);

        switch (outlineStyle) {
            // Style 0 draws the text one pixel lower than the computed position.
            case 0:
                g.setColor(bgColor);
                g.drawString(text, x, y + 1, 20);
                break;
            case 1:
                // Style 1 draws the text in extraParam at all eight neighbouring positions, then
                // in bgColor on top, which gives a one-pixel outline. The whole group is shifted
                // by (1, 1).
                int dx = x + 1;
                int dy = y + 1;
                g.setColor(extraParam);
                g.drawString(text, dx - 1, dy - 1, 20);
                g.drawString(text, dx + 1, dy - 1, 20);
                g.drawString(text, dx + 1, dy + 1, 20);
                g.drawString(text, dx - 1, dy + 1, 20);
                g.drawString(text, dx, dy - 1, 20);
                g.drawString(text, dx, dy + 1, 20);
                g.drawString(text, dx - 1, dy, 20);
                g.drawString(text, dx + 1, dy, 20);
                g.setColor(bgColor);
                g.drawString(text, dx, dy, 20);
                break;
            case 2:
                g.setColor(extraParam);
                g.drawString(text, x + 1, y + 1, 20);
                g.setColor(bgColor);
                g.drawString(text, x, y, 20);
                break;
            case 3:
                g.setColor(bgColor);
                g.drawString(text, x + 1, y + 1, 20);
                g.setColor(extraParam);
                g.drawString(text, x, y, 20);
                break;
            default:
                g.setColor(bgColor);
                g.drawString(text, x, y, 20);
                break;
        }
    }

    /**
     * Draws an integer using cells 0 to 9 of frame 96 as digits and cell 10 as a minus sign.
     * Digits are placed right to left, each one cell width apart, with anchor 20 so the frame's
     * own anchor is ignored. The return value is 2 plus one cell width per digit and per sign.
     * Zero still draws one digit because of the do-while.
     */
    public static int drawNumber(Graphics g, int x, int y, int value, int align, int space) {
        int dw = frameInfo[96][0];
        int dh = frameInfo[96][1];
        int width = 2;

        boolean neg = false;
        if (value < 0) {
            value = 0 - value;
            neg = true;
        }
        // With bit 8 the last digit ends at x. Otherwise totalW is (digits - 1) * dw: bit 4 starts
        // the first digit at x; bit 1 shifts by (totalW - dw)/2; with none of these the last digit
        // starts at x. Example: value 123, dw=8, bit 4 puts 1 at x, 2 at x+8 and 3 at x+16.
        if ((align & 8) != 0) {
            x += -dw;
        } else {
            int tmp = value;
            int totalW = 0;
            while ((tmp /= 10) > 0) {
                totalW += dw;
            }
            if ((align & 4) != 0) {
                x += totalW;
            } else if ((align & 1) != 0) {
                x += (totalW - dw) / 2;
            }
        }
        if ((align & 32) != 0) {
            y -= dh;
        } else if ((align & 2) != 0) {
            y -= dh / 2;
        }

        // Leaves font 1 selected on g; the digits themselves are sprites.
        applyFont(g, 1);

        do {
            drawSpriteAnchored(g, x, y, 96, value % 10, 20);
            value /= 10;
            x += -dw;
            width += dw;
        } while (value > 0);

        if (neg) {
            // The minus sign goes one cell left of the highest digit.
            drawSpriteAnchored(g, x, y, 96, 10, 20);
            width += dw;
        }
        return width;
    }

    /**
     * Fills a 13-int state array for drawTextBox, allocating it if null. Slots: [0..2] x, y,
     * width; [3] line height; [4] text width; [5] font height; [6] scroll offset; [7] scroll step;
     * [8] anchor flags; [9] to [11] passed to drawText as its style and two colours; [12] delay
     * counter. Text wider than the box gets step 2 and a vertically centred anchor. Text that fits
     * gets step 0 and anchor 3, so it is centred in both directions.
     */
    public static int[] initTextBox(int[] box, String text, int fontIndex, int x, int y, int width, int lineHeight, int speed, int outlineStyle, int bgColor) {
        if (box == null) {
            box = new int[13];
        }
        box[0] = x;
        box[1] = y;
        box[2] = width;
        box[3] = lineHeight > 0 ? lineHeight : getFontHeight(fontIndex) + 2;
        box[4] = measureText(text, getFont(fontIndex));
        // Adds 2 pixels of width when the style value is odd.
        box[4] += (speed & 1) == 0 ? 0 : 2;
        box[5] = getFontHeight(fontIndex);
        box[6] = 0;
        box[7] = box[4] > width ? 2 : 0;
        box[8] = box[4] > width ? 2 : 3;
        box[9] = speed;
        box[10] = outlineStyle;
        box[11] = bgColor;
        // drawTextBox subtracts 100 from this per call, so scrolling starts on the eleventh draw.
        box[12] = 1000;
        if (box[4] <= box[2]) {
            if ((box[8] & 1) != 0) {
                // For fitting text, anchor 3 includes the horizontal-centre bit, so the offset of
                // minus half the width moves the draw point to the box centre. Example: width 100
                // gives scroll -50 and x + 50.
                box[6] = -(box[2] / 2);
            }
            if ((box[8] & 8) != 0) {
                box[6] = -box[2];
            }
        }
        return box;
    }

    /**
     * Draws one frame of a box built by initTextBox, advancing its scroll state in box[6] and
     * box[12]. Drawing uses the top, centre or bottom of the box as the vertical anchor point. The
     * clip is replaced by the box's horizontal span intersected vertically with the current clip.
     * That clip is left in place, and resetClip restores the full screen. Nothing is drawn or
     * advanced when no vertical overlap remains.
     */
    public static void drawTextBox(Graphics g, int[] box, String text, int fontIndex) {
        int x = box[0];
        int y = box[1];
        int w = box[2];
        int h = box[3];
        int align = box[8];
        int scroll = box[6];
        int len = y;
        int baseW = x;
        int baseH = h;

        if ((align & 2) != 0) {
            len = y + (h / 2);
        } else if ((align & 32) != 0) {
            len = y + h;
        }

        int savedCy = g.getClipY();
        int maxCy = savedCy + g.getClipHeight();

        if (savedCy > y) {
            int diff = savedCy - y;
            y += diff;
            baseH -= diff;
        }
        if (maxCy < y + baseH) {
            baseH -= (y + baseH) - maxCy;
        }

        if (baseH > 0) {
            g.setClip(baseW, y, w, baseH);
            drawText(g, x - scroll, len, text, fontIndex, align, box[9], box[10], box[11]);

            if (box[12] > 0) {
                box[12] -= 100;
            } else {
                // After the delay, the offset grows by the step until it passes the text width,
                // then jumps to minus the box width so the text re-enters from the right. Example:
                // width 100, text 150, step 2 goes 0, 2, ... 152, then -100.
                scroll += box[7];
                if (scroll > box[4]) {
                    scroll = -box[2];
                }
            }
            box[6] = scroll;
        }
    }

    /**
     * Places the cell as drawSpriteAnchored does, always with the frame's own anchor. It returns
     * true only when the image pixel it reaches is fully opaque (alpha 0xFF). A frame or cell of
     * -1, or a missing image, gives false.
     */
    public static boolean hitTestPixel(int frameId, int cellIndex, int px, int py) {
        if (frameId == -1) {
            return false;
        }
        Image img = images[frameId];
        if (img == null || cellIndex == -1) {
            return false;
        }
        short[] fi = frameInfo[frameId];
        int idx = extractIndex(cellIndex);
        int anchor = fi[4];
        int sx, sy, sw, sh;

        if (idx != -1) {
            int off = idx * 7;
            sx = frameTransforms[off + 2];
            sy = frameTransforms[off + 3];
            sw = frameTransforms[off];
            sh = frameTransforms[off + 1];
            px += frameTransforms[off + 4];
            py += frameTransforms[off + 5];
            if (sw == 0) {
                sw = fi[0];
                sh = fi[1];
                sx *= sw;
                sy *= sh;
            }
        } else {
            int col = cellIndex & 15;
            int row = (cellIndex >> 4) & 15;
            sw = fi[0];
            sh = fi[1];
            sx = col * sw;
            sy = row * sh;
        }

        if (anchor != 0) {
            if ((anchor & 1) != 0) {
                px -= sw >> 1;
            } else if ((anchor & 8) != 0) {
                px -= sw;
            }
            if ((anchor & 2) != 0) {
                py -= sh >> 1;
            } else if ((anchor & 32) != 0) {
                py -= sh;
            }
        }

        px += fi[5];
        py += fi[6];

        // Tests the origin against the sprite placed at (px, py).
        int localX = sx - px;
        int localY = sy - py;
        if (localX < sx || localY < sy || localX >= sx + sw || localY >= sy + sh) {
            return false;
        }

        // Reads a single ARGB pixel into the shared one-element buffer.
        img.getRGB(pixelBuffer, 0, 1, localX, localY, 1, 1);
        return (pixelBuffer[0] & 0xFF000000) == 0xFF000000;
    }

    private SpriteRenderer() {
    }

}
