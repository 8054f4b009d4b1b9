import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/// <summary>
/// A helper class that handles two-dimensional scrolling. 
/// </summary>
final class ScrollBuffer {

    /// width of the buffer part that lies left of the wrap column
    private int leftWidth;
    /// height of the buffer part that lies above the wrap row
    private int topHeight;
    /// width from the wrap column to the right edge of the buffer
    private int rightWidth;
    /// height from the wrap row to the bottom edge of the buffer
    private int bottomHeight;


    /// buffer measured in columns (includes some 'margin' to allow scrolling)
    protected int columns;
    /// buffer measured in rows (includes some 'margin' to allow scrolling)
    protected int rows;
    /// buffer's offset, in columns
    protected int bufferColumn;
    /// buffer's offset, in rows
    protected int bufferRow;
    /// map's offset, in columns
    protected int mapColumn;
    /// map's offset, in rows
    protected int mapRow;

    protected Stage map;
    protected Counter[] tiles;
    protected int tileCount;
    protected Sprite tileRenderer;
    protected int tileSize;

    Image buffer;

    Graphics bufferGraphics;


    /// <summary>
    /// Constructor.
    /// </summary>
    /// <param name="stage"><see cref="Stage"/> that this instance will read from when scrolling</param>
    public ScrollBuffer(Stage stage) {
        map = stage;
        tiles = stage.tiles;
        tileCount = stage.tileCount;
        tileRenderer = stage.tileAnimator;
        tileSize = stage.tileSize;

        // add some extra 'margin' to allow room for scrolling
        columns = (stage.viewport.width / tileSize) + 2;
        rows = (stage.viewport.height / tileSize) + 2;
        bufferColumn = 0;
        bufferRow = 0;
        mapColumn = 0;
        mapRow = 0;

        // create a buffered image to store the terrain image
        buffer = Image.createImage(columns * tileSize, rows * tileSize);
        bufferGraphics = buffer.getGraphics();

        updateView(0, 0, true);
    }
    
    /// <summary>
    /// Scrolls the contents of this instance to the specified x,y position.
    /// </summary>
    /// <param name="x">X position to scroll to</param>
    /// <param name="y">y position to scroll to</param>
    public final void scrollTo(int x, int y) {
        updateView(x, y, false);
    }
    
    /// <summary>
    /// Moves the buffer offsets to the indicated position and draws the tiles that came into view
    /// </summary>
    /// <param name="x">X position, in pixels</param>
    /// <param name="y">Y position, in pixels</param>
    /// <param name="invalidate">whether the whole buffer is redrawn</param>
    private void updateView(int x, int y, boolean invalidate) {
        int m;
        int mapx = (x) / tileSize;
        int mapy = (y) / tileSize;

        // a jump larger than the buffer redraws everything
        if (Math.abs(mapx - mapColumn) >= columns || Math.abs(mapy - mapRow) >= rows)
            invalidate = true;

        if (invalidate) {
            // A full redraw resets the wrap point to the buffer's top-left corner, so the buffer
            // is laid out in plain map order again.
            bufferColumn = bufferRow = 0;
            mapColumn = mapx;
            mapRow = mapy;

            int py2;
            int idx;
            int px;
            // Both offsets are zero here, so starting these loops from bufferColumn and bufferRow
            // is the same as starting from 0.
            for (int yy = bufferColumn; yy < rows; yy++) {
                py2 = (bufferRow + yy) * tileSize;
                idx = (mapy + yy) * map.mapWidth;

                for (int xx = bufferRow; xx < columns; xx++) {
                    // A map index past tileCount is drawn as an empty black tile instead of
                    // reading past the tile array.
                    m = (mapx + xx) + idx;
                    px = (bufferColumn + xx) * tileSize;

                    // Tiles whose amount is above the renderer's current level are also drawn as
                    // empty black tiles.
                    if (m < tileCount && tiles[m].amount <= tileRenderer.getFrameCount()) {
                        // draw the tile
                        tileRenderer.draw(bufferGraphics, px, py2, tiles[m].amount, Graphics.LEFT | Graphics.TOP);
                    }
                    else {
                        // draw an empty tile
                        bufferGraphics.setColor(0);
                        bufferGraphics.fillRect(px, py2, tileSize, tileSize);
                    }
                }
            }

            return;
        }

        // determine how many tiles have been scrolled (used to offset the buffer)
        // and the map (used as the upperleft corner of the map)
        int dx = mapx - mapColumn;
        int dy = mapy - mapRow;

        int buffx = 0;
        int buffy = 0;

        // The new wrap column is taken modulo columns by hand; one correction step is enough
        // because the check above keeps |dx| below columns. For example, with columns 12,
        // bufferColumn 10 and dx 3, buffx becomes 13 - 12 = 1.
        if ((buffx = bufferColumn + dx) < 0)
            buffx = columns + buffx;

        if (buffx >= columns)
            buffx -= columns;

        if ((buffy = bufferRow + dy) < 0)
            buffy = rows + buffy;

        if (buffy >= rows)
            buffy -= rows;


        // The rows that scrolled into view are drawn at the old horizontal wrap column; the dx
        // step then fills the new columns and the corner step covers their overlap.
        if (dy != 0) {
            int mapstartx = mapColumn;
            // When scrolling down, the new rows begin just past the old bottom edge of the map
            // window; when scrolling up they begin dy rows above the old top.
            int mapstarty = mapRow + rows;

            if (dy < 0)
                mapstarty = mapRow + dy;

            int buffstartx = bufferColumn;
            int buffstarty = bufferRow;

            // When scrolling up, the new rows take the slots just before the old wrap row, which
            // is the new wrap row buffy; when scrolling down they overwrite the old top rows,
            // starting at bufferRow.
            if (dy < 0)
                buffstarty = buffy;

            //iterate through the rows
            for (int yy = 0; yy < Math.abs(dy); yy++) {
                // Buffer slots wrap with modulo rows, so writes never go past the bottom of the
                // image.
                int py = (buffstarty + yy) % rows * tileSize;
                int idx = (mapstarty + yy) * map.mapWidth;

                for (int xx = 0; xx < columns; xx++) {
                    int m2 = (mapstartx + xx) + idx;
                    int px = ((buffstartx + xx) % columns) * tileSize;

                    if (m2 < tileCount && tiles[m2].amount <= tileRenderer.getFrameCount()) {
                        // draw the tile
                        tileRenderer.draw(bufferGraphics, px, py, tiles[m2].amount, Graphics.LEFT | Graphics.TOP);
                    }
                    else {
                        // draw an empty tile
                        bufferGraphics.setColor(0);
                        bufferGraphics.fillRect(px, py, tileSize, tileSize);
                    }
                }
            }
        }

        if (dx != 0) {
            // The same scheme as the row step, but across columns: it uses the old mapRow and
            // bufferRow, so it covers the full height of the old window.
            int mapstartx = mapColumn + columns;
            int mapstarty = mapRow;

            if (dx < 0)
                mapstartx = mapColumn + dx;

            int buffstartx = bufferColumn;
            int buffstarty = bufferRow;

            if (dx < 0)
                buffstartx = buffx;

            //iterate through the columns
            for (int yy = 0; yy < rows; yy++) {
                int py = ((buffstarty + yy) % rows) * tileSize;
                int idx = (mapstarty + yy) * map.mapWidth;

                for (int xx = 0; xx < Math.abs(dx); xx++) {
                    int m2 = (mapstartx + xx) + idx;
                    int px = ((buffstartx + xx) % columns) * tileSize;

                    if (m2 < tileCount && tiles[m2].amount <= tileRenderer.getFrameCount()) {
                        // draw the tile
                        tileRenderer.draw(bufferGraphics, px, py, tiles[m2].amount, Graphics.LEFT | Graphics.TOP);
                    }
                    else {
                        // draw an empty tile
                        bufferGraphics.setColor(0);
                        bufferGraphics.fillRect(px, py, tileSize, tileSize);
                    }
                }
            }
        }

        // The block that is new on both axes is redrawn here from both new starting points, so
        // that corner shows the right map tiles.
        if (dx != 0 && dy != 0) {
            int mapstartx = mapColumn + columns;
            int mapstarty = mapRow + rows;

            if (dx < 0)
                mapstartx = mapColumn + dx;

            if (dy < 0)
                mapstarty = mapRow + dy;

            int buffstartx = bufferColumn;
            int buffstarty = bufferRow;

            if (dx < 0)
                buffstartx = buffx;

            if (dy < 0)
                buffstarty = buffy;

            //iterate through the rows
            for (int yy = 0; yy < Math.abs(dy); yy++) {
                int py = ((buffstarty + yy) % rows) * tileSize;
                int starty = (mapstarty + yy) * map.mapWidth;

                for (int xx = 0; xx < Math.abs(dx); xx++) {
                    int m2 = (mapstartx + xx) + starty;
                    int px = ((buffstartx + xx) % columns) * tileSize;

                    if (m2 < tileCount && tiles[m2].amount <= tileRenderer.getFrameCount()) {
                        // draw the tile
                        tileRenderer.draw(bufferGraphics, px, py, tiles[m2].amount, Graphics.LEFT | Graphics.TOP);
                    }
                    else {
                        // draw an empty tile
                        bufferGraphics.setColor(0);
                        bufferGraphics.fillRect(px, py, tileSize, tileSize);
                    }
                }
            }
        }

        // store these values
        mapRow = mapy;
        bufferRow = buffy;
        mapColumn = mapx;
        bufferColumn = buffx;
    }
    
    /// <summary>
    /// Paints this instance into the destination graphics object at the indicated bounds.
    /// <param name="graphics">graphics object to render the buffer into</param>
    /// <param name="destBounds">position within the destination to paint into</param>
    /// <param name="bufferOffsetX">X scroll position, in pixels</param>
    /// <param name="bufferOffsetY">Y scroll position, in pixels</param>
    /// </summary>
    final void paintView(Graphics graphics, Rect destBounds, int bufferOffsetX, int bufferOffsetY) {
        // determine the starting point based on the offset of the view
        int mx = bufferOffsetX % tileSize, my = bufferOffsetY % tileSize;

        // determine the extra sizes
        leftWidth = bufferColumn * tileSize;
        topHeight = bufferRow * tileSize;

        // determine the bounds of the area to draw
        rightWidth = (columns - bufferColumn) * tileSize;
        bottomHeight = (rows - bufferRow) * tileSize;

        // draw the terrain
        Sprite.drawRegion(graphics, buffer, destBounds.x - mx, destBounds.y - my,
                leftWidth, topHeight, rightWidth, bottomHeight, Graphics.LEFT | Graphics.TOP);

        // if the buffer wraps horizontally, its left part goes on the right
        if (leftWidth > 0) {
            Rect rect = new Rect();
            // This equals leftWidth: the columns to the left of the wrap are placed just after
            // rightWidth.
            rect.width = (columns * tileSize) - rightWidth;
            rect.height = bottomHeight;
            rect.y = topHeight;

            Sprite.drawRegion(graphics, buffer, destBounds.x + rightWidth - mx, destBounds.y - my, rect.x, rect.y,
                    rect.width, rect.height, Graphics.LEFT | Graphics.TOP);
        }

        // if the buffer wraps vertically, its top part goes on the bottom
        if (topHeight > 0) {
            Rect rect = new Rect();
            rect.width = rightWidth;
            // This equals topHeight: the rows above the wrap are placed just below bottomHeight.
            rect.height = (rows * tileSize) - bottomHeight;
            rect.x = leftWidth;

            Sprite.drawRegion(graphics, buffer, destBounds.x - mx, destBounds.y + bottomHeight - my, rect.x, rect.y,
                    rect.width, rect.height, Graphics.LEFT | Graphics.TOP);
        }

        // if the buffer wraps both ways, its top left part goes on the bottom right
        if (leftWidth > 0 && topHeight > 0) {
            // rect.x and rect.y stay 0, so the source is the buffer's top-left block.
            Rect rect = new Rect();
            rect.width = (columns * tileSize) - rightWidth;
            rect.height = (rows * tileSize) - bottomHeight;

            Sprite.drawRegion(graphics, buffer, destBounds.x + rightWidth - mx, destBounds.y + bottomHeight - my, rect.x, rect.y,
                rect.width, rect.height, Graphics.LEFT | Graphics.TOP);
        }
    }
}
