import javax.microedition.lcdui.Graphics;

// ---------------------------------------------------------------------------
// In-game HUD drawing helpers
// ---------------------------------------------------------------------------

public final class HudRenderer2 {

    // =========================================================================
    //  Animated HUD icons
    // =========================================================================

    /**
     * Draw sprite 178 with a frame chosen from the frame time plus an offset.
     */
    public static void drawAnimatedIcon(Graphics g, int x, int y, int animId) {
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
        SpriteRenderer.drawSpriteAnchored(g, 1, SpriteRenderer.screenHeight - 1, x, label, 36);
    }

    /** Draw a right-anchored soft-key label near the right edge. */
    public static void drawRightButton(Graphics g, int label) {
        SpriteRenderer.drawSpriteAnchored(g, SpriteRenderer.screenWidth - 1, SpriteRenderer.screenHeight - 1, 121, label, 40);
    }

}
