/*
 * Draws a rectangular panel with a tiled image border and a background that is either an image or
 * a solid fill colour. The constructor loads the corner, horizontal-edge and vertical-edge images
 * and keeps a rectangle for the inner area. setPosition moves that rectangle. paint draws the
 * corners, then each of the four edge strips under its own clip, then the interior, and finally
 * puts back the caller's clip. The edge strips lie just outside the rectangle, and the background
 * fills it.
 */
import javax.microedition.lcdui.Graphics;

final class FramedPanel {
    private Rect bounds;
    private Sprite verticalEdge;
    private Sprite corners;
    private Sprite horizontalEdge;
    private Sprite background;
    private int fillColor;

    /**
     * When useSprite is true, bgSpriteOrColor is an image id and fillColor stays 0; otherwise it
     * is the colour passed to setColor and no background image is kept.
     */
    public FramedPanel(Rect r, int spriteId, int hEdgeId, int vEdgeId, boolean useSprite, int bgSpriteOrColor) {
        corners = GameSystem.getImage(spriteId);
        horizontalEdge = GameSystem.getImage(hEdgeId);
        verticalEdge = GameSystem.getImage(vEdgeId);
        bounds = new Rect(r);

        if (useSprite) {
            background = GameSystem.getImage(bgSpriteOrColor);
        } else {
            background = null;
            fillColor = bgSpriteOrColor;
        }
    }

    public void setPosition(int x, int y) {
        bounds.x = x;
        bounds.y = y;
    }

    /**
     * Returns the panel's own rectangle, so a caller that changes it also moves or resizes what
     * paint draws.
     */
    public Rect getBounds() {
        return bounds;
    }

    public void paint(Graphics g) {
        // The caller's clip is saved here because every edge strip and the interior below replace
        // it.
        Rect clip = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        int i = 0;

        // The last argument is the anchor and the one before is the frame: the corner image holds
        // the four corners, and each edge image its two edges.
        corners.draw(g, bounds.x, bounds.y, 0, 40);
        corners.draw(g, bounds.x, bounds.y + bounds.height, 2, 24);
        corners.draw(g, bounds.x + bounds.width, bounds.y, 1, 36);
        corners.draw(g, bounds.x + bounds.width, bounds.y + bounds.height, 3, 20);

        // The top strip sits just above bounds.y. Tiles are laid left to right, and the clip trims
        // the last tile when the width is not a multiple of the tile width: width 50 with 16-pixel
        // tiles draws at 0, 16, 32 and 48, and only 2 pixels of the last tile show.
        g.setClip(bounds.x, bounds.y - horizontalEdge.getHeight(), bounds.width, horizontalEdge.getHeight());
        for (i = 0; i < bounds.width; i += horizontalEdge.getWidth()) {
            horizontalEdge.draw(g, bounds.x + i, bounds.y - horizontalEdge.getHeight(), 0, 20);
        }

        // The bottom strip starts at the bottom edge and uses frame 1 of the edge image.
        g.setClip(bounds.x, bounds.y + bounds.height, bounds.width, horizontalEdge.getHeight());
        for (i = 0; i < bounds.width; i += horizontalEdge.getWidth()) {
            horizontalEdge.draw(g, bounds.x + i, bounds.y + bounds.height, 1, 20);
        }

        // The left strip lies to the left of bounds.x and tiles downward, clipped to the panel
        // height in the same way as the horizontal strips.
        g.setClip(bounds.x - verticalEdge.getWidth(), bounds.y, verticalEdge.getWidth(), bounds.height);
        for (i = 0; i < bounds.height; i += verticalEdge.getHeight()) {
            verticalEdge.draw(g, bounds.x - verticalEdge.getWidth(), bounds.y + i, 0, 20);
        }

        g.setClip(bounds.x + bounds.width, bounds.y, verticalEdge.getWidth(), bounds.height);
        for (i = 0; i < bounds.height; i += verticalEdge.getHeight()) {
            verticalEdge.draw(g, bounds.x + bounds.width, bounds.y + i, 1, 20);
        }

        // Clipping to the bounds keeps a background image larger than the panel from spilling over
        // the border just drawn.
        g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
        if (background != null) {
            background.draw(g, bounds.x, bounds.y, 0, 20);
        } else {
            g.setColor(fillColor);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }

        // Restoring the saved clip leaves the caller's Graphics state as it was before paint.
        g.setClip(clip.x, clip.y, clip.width, clip.height);
    }
}
