/*
 * Holds one tile map level and draws and moves things on it. loadLevel reads a header and one
 * frame number per tile into the shared tileCache. loadObjects then reads tile flag bytes and
 * object records (portals, shots, breakables, a boss spawn and a scene trigger) from a second
 * resource, and a ScrollBuffer is built over this stage. Camera position, centring offsets and the
 * shake displacement together give the screen origin that each draw method computes the same way.
 * resolveCollisions moves an entity by its per-step deltas and stops it against tiles whose flag
 * bits match the move.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class Stage implements Combatant {
    /**
     * Map size in tiles, set from the level header; tile (x, y) is stored at index x + y *
     * mapWidth.
     */
    protected int mapWidth;

    protected int mapHeight;

    /**
     * Pixel size of one square tile; loadLevel replaces the constructor value with the one read
     * from the level.
     */
    protected int tileSize;
    /**
     * Created in loadLevel; used for drawing and scrolling only while layerMode is true.
     */
    protected ScrollBuffer renderer;
    protected GameScreen owner;
    /**
     * Screen rectangle the map is drawn into, copied from the constructor argument.
     */
    protected Rect viewport;
    /**
     * Map pixel shown at the viewport's top-left corner, kept inside the map by centerOn.
     */
    protected int cameraX;
    protected int cameraY;
    /**
     * Pixel margins that centre a map smaller than the viewport; set in loadLevel, otherwise 0.
     */
    protected int offsetX;
    protected int offsetY;
    /**
     * Screen origin of map coordinates as computed by the last drawEntity or drawAnimation call.
     */
    public int screenX;
    public int screenY;
    /**
     * When true, drawing and scrolling go through renderer instead of drawing tile by tile.
     */
    public boolean layerMode;
    Vector breakables;
    Vector portals;
    Vector pickups;
    AnimatedIcon bossSpawn;
    Vector projectiles;
    Vector enemies;
    Cell sceneTrigger;
    /**
     * Added to an entity's vertical delta each step unless noGravity is set; loadLevel sets it to
     * tileSize / 8.
     */
    protected int fallSpeed;
    /**
     * Sprite whose frames are the tile graphics; a tile's amount is used as its frame number.
     */
    protected Sprite tileAnimator;
    /**
     * Points at tileCache after loadLevel; each Counter holds a frame number in amount and flag
     * bits in kind.
     */
    protected Counter[] tiles;
    protected int tileCount;
    /**
     * Static, so it is shared by every Stage. Its Counter objects, kind flags included, are reused
     * from level to level until overwritten.
     */
    protected static Counter[] tileCache = new Counter[3220];
    /**
     * Shake timing in GameSystem.getTimerElapsed(1) units; a shake is active while less than
     * shakeDuration has passed since startTime.
     */
    protected long startTime;
    protected long lastShakeTime;
    protected long shakeDuration;
    protected long shakeInterval;
    /**
     * x and y hold the current shake displacement; width and height hold the maximum displacement
     * set by startShake.
     */
    protected Rect shakeOffset;
    /**
     * Single slot for the clip saved by pushClip, so pushClip calls cannot be nested.
     */
    protected Rect savedClip;

    /**
     * renderer stays null until loadLevel, so centerOn and drawTiles need a loaded level while
     * layerMode is true.
     */
    public Stage(Rect viewport, int tileSize, GameScreen owner)
    {
	this.layerMode = true;
	this.tileAnimator = null;
        this.tiles = null;
	this.renderer = null;
        this.owner = owner;
        this.tileSize = tileSize;
        this.viewport = new Rect(viewport);
        this.cameraX = 0;
        this.cameraY = 0;
        this.fallSpeed = 1;
        this.startTime = 0L;
        this.shakeDuration = 0L;
        this.screenX = 0;
	this.screenY = 0;
        this.savedClip = new Rect();
        this.shakeOffset = new Rect();
    }

    public final int getMapWidth()
    {
        return this.mapWidth;
    }

    /**
     * Returns 0 instead of the stored height while GameScreen.isLicenseInvalid() reports true.
     */
    public final int getMapHeight()
    {
        if(GameScreen.isLicenseInvalid())
            return 0;
        else
            return this.mapHeight;
    }

    public final int getTileSize()
    {
        return this.tileSize;
    }

    /**
     * Edges that only touch count as overlap, because each test is strict: r1.x equal to r2.x +
     * r2.width passes the first check. Rectangles are apart only when one lies wholly past the
     * other on some axis.
     */
    public static boolean intersects(Rect r1, Rect r2)
    {
        if(r1.x > r2.x + r2.width)
            return false;
        if(r1.y > r2.y + r2.height)
            return false;
        if(r1.x + r1.width < r2.x)
            return false;
        return r1.y + r1.height >= r2.y;
    }

    public final Rect getViewport()
    {
        return viewport;
    }

    /**
     * After the subtraction x equals cameraX - shakeOffset.x - offsetX, the map position shown at
     * the viewport's left edge, and likewise for y; width and height stay the viewport's.
     */
    public final Rect getVisibleArea()
    {
        Rect drawPos;
        int x;
        int y;

        drawPos = new Rect(viewport);
        x = shakeOffset.x + viewport.x + offsetX;
        y = shakeOffset.y + viewport.y + offsetY;
        drawPos.x += cameraX - x;
        drawPos.y += cameraY - y;
        return drawPos;
    }

    /**
     * Centres the camera on map point (dx, dy), then clamps it. With a 240 pixel viewport and a
     * map 30 tiles of 16 pixels wide (480): dx 100 gives -20, clamped to 0; dx 450 gives 330, and
     * 330 + 240 reaches 480, so cameraX becomes 240.
     */
    public final void centerOn(int dx, int dy)
    {
        int width = viewport.width;
        // A map narrower than the viewport keeps the camera at 0; the offsetX set in loadLevel
        // centres it instead.
        if(width > mapWidth * tileSize)
        {
            cameraX = 0;
        } else
        {
            cameraX = dx - width / 2;
            if(cameraX < 0)
                cameraX = 0;
            if(cameraX + width >= mapWidth * tileSize)
                cameraX = mapWidth * tileSize - width;
        }

        int height = viewport.height;
        if(height > mapHeight * tileSize)
        {
            cameraY = 0;
        } else
        {
            cameraY = dy - height / 2;
            if(cameraY < 0)
                cameraY = 0;
            if(cameraY + height >= mapHeight * tileSize)
                cameraY = mapHeight * tileSize - height;
        }
        if(layerMode)
            renderer.scrollTo(cameraX, cameraY);
    }

    /**
     * dx and dy are the shake amplitude, kept in shakeOffset width and height. The displacement
     * starts at zero and updateShake changes it at most once per 200 timer units.
     */
    final void startShake(int dx, int dy, int duration)
    {
        startTime = GameSystem.getTimerElapsed(1);
        shakeDuration = duration;
        lastShakeTime = startTime;
        shakeOffset.x = 0;
        shakeOffset.y = 0;
        shakeOffset.width = dx;
        shakeOffset.height = dy;
        shakeInterval = 200L;
    }

    final boolean isShaking()
    {
        if(GameSystem.getTimerElapsed(1) - startTime < shakeDuration)
            return true;
        else
            return false;
    }

    /**
     * Must be paired with popClip before the next pushClip, since only one clip is kept.
     */
    final void pushClip(Graphics g)
    {
        savedClip.x = g.getClipX();
        savedClip.y = g.getClipY();
        savedClip.width = g.getClipWidth();
        savedClip.height = g.getClipHeight();
        g.setClip(viewport.x, viewport.y, viewport.width, viewport.height);
    }

    final void popClip(Graphics g)
    {
        g.setClip(savedClip.x, savedClip.y, savedClip.width, savedClip.height);
    }

    final void drawTiles(Graphics g)
    {
        int tileY;
        int startX;
        int tileX;
        int noTiles;
        int noTilesX;
        int startY;
        int y;
        int x;
        int width;
        int height;
	// Screen position of map pixel (0, 0): the viewport corner plus centring offset and shake,
	// minus the camera.
	y = shakeOffset.y + viewport.y + offsetY - cameraY;
	x = shakeOffset.x + viewport.x + offsetX - cameraX;
	// One extra column and two extra rows cover tiles that are partly visible when the camera is
	// not on a tile boundary.
	noTilesX = (viewport.width / tileSize) + 1;
	startX = cameraX / tileSize;
	noTiles = (viewport.height / tileSize) + 2;
	startY = cameraY / tileSize;
	if(layerMode)
        {
            Rect viewport_adj = new Rect(viewport);
            viewport_adj.x = viewport_adj.x + offsetX;
            viewport_adj.y = viewport_adj.y + offsetY;
            // The renderer gets the viewport moved by the centring offsets and a camera position
            // that includes the shake.
            renderer.paintView(g, viewport_adj, cameraX + shakeOffset.x, cameraY + shakeOffset.y);
	} else
        {   int lastY = startY + noTiles;
	    for(tileY = startY; tileY < lastY && tileY < mapHeight; tileY++)
            {   int lastX = startX + noTilesX;
		for(tileX = startX; tileX < lastX; tileX++)
                {
                    // Tiles past tileCount, or with frame numbers above the sprite's frame count
                    // such as the 9999 set by loadLevel, are filled black instead.
                    if((tileX + tileY*mapWidth) < tileCount && tiles[tileX + tileY*mapWidth].amount <= tileAnimator.getFrameCount())
                    {
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			tileAnimator.draw(g,
                                x + tileX * tileSize,
                                y + tileY * tileSize,
                                tiles[tileX + tileY*mapWidth].amount, 20);
                    }
                    else
                    {
                        g.setColor(0x000000);
                        g.fillRect(x + tileX * tileSize, y + tileY * tileSize, tileSize, tileSize);
                    }
		}
	    }
        }
        // Black bars on both sides when the map is narrower than the viewport. For a 240 pixel
        // viewport and a 10 tile map of 16 pixel tiles, each bar is (240 - 160) / 2 = 40 pixels
        // wide.
        if(viewport.width / tileSize + 1 > mapWidth)
        {
            width = (viewport.width - mapWidth * tileSize) / 2;
            g.setColor(0);
            g.fillRect(viewport.x, viewport.y, width, viewport.height);
            g.fillRect((viewport.x + viewport.width) - width, viewport.y, width, viewport.height);
        }
        // The top bar runs from the viewport top to the map's top edge on screen, y. The bottom
        // bar runs from the map's bottom edge to the viewport bottom.
        if(viewport.height / tileSize + 1 > mapHeight)
        {
            g.setColor(0);
            g.fillRect(viewport.x, viewport.y, viewport.width, y - viewport.y);
            height = mapHeight * tileSize + y;
            g.fillRect(viewport.x, height, viewport.width, viewport.y + viewport.height - height);
        }
    }

    /**
     * Computes the drawTiles origin, adding the centring offsets only when offsets is true,
     * records it in screenX and screenY and hands it to entity.render. A null entity still updates
     * the recorded origin.
     */
    final void drawEntity(Graphics g, Widget entity, boolean offsets)
    {
        int x;
        int y;

        x = shakeOffset.x + viewport.x - cameraX;
        if(offsets)
	    x += offsetX;
	screenX = x;
        y = shakeOffset.y + viewport.y - cameraY;
        if(offsets)
	    y += offsetY;
	screenY = y;
        if(entity != null)
            entity.render(g, x, y);
    }

    /**
     * Same origin as drawEntity; draws the sprite frame at map position (dx, dy) with a top-left
     * anchor, flipped when drawMirrored is true.
     */
    final void drawAnimation(Graphics g, int dx, int dy, Sprite sprite, int frame, boolean offsets, boolean drawMirrored)
    {
        int x;
        int y;

        x = shakeOffset.x + viewport.x - cameraX;
        if(offsets)
            x += offsetX;
	screenX = x;
        y = shakeOffset.y + viewport.y - cameraY;
        if(offsets)
            y += offsetY;
	screenY = y;
        if(!drawMirrored)
        {
            sprite.draw(g, x + dx, y + dy, frame, 20);
        } else
        {
            sprite.drawFlipped(g, x + dx, y + dy, frame, 20);
        }
    }

    /**
     * box is in map pixels and is moved onto the screen by the same origin as drawEntity.
     */
    public final void fillRect(Graphics g, Rect box, int color, boolean offsets)
    {
        int x;
        int y;

        x = shakeOffset.x + viewport.x - cameraX;
        if(offsets)
            x += offsetX;
        y = shakeOffset.y + viewport.y - cameraY;
        if(offsets)
            y += offsetY;
        g.setColor(color);
        g.fillRect(x + box.x, y + box.y, box.width, box.height);
    }

    /**
     * Returns true if any tile under area shares a kind bit with interactionType; the area is
     * first clipped to the map in pixels.
     */
    public final boolean isBlockedBy(Rect area, byte interactionType)
    {
        Rect checkArea = new Rect(area);

        if(checkArea.x < 0)
        {
            checkArea.width -= Math.abs(checkArea.x);
            checkArea.x = 0;
        } else
        if(checkArea.x + checkArea.width > mapWidth * tileSize)
            checkArea.width = mapWidth * tileSize - checkArea.x;
        if(checkArea.y < 0)
        {
            checkArea.height -= Math.abs(checkArea.y);
            checkArea.y = 0;
        } else
        if(checkArea.y + checkArea.height > mapHeight * tileSize)
            checkArea.height = mapHeight * tileSize - checkArea.y;

        Rect tileArea = new Rect();

        // Converts pixels to tiles. With 16 pixel tiles, x 20 and width 30: column 1, width 30 /
        // 16 = 1, plus 1 because x is not tile aligned, giving 2.
        tileArea.x = checkArea.x / tileSize;
        if(tileArea.x < 0)
            tileArea.x = 0;
        tileArea.y = checkArea.y / tileSize;
        if(tileArea.y < 0)
            tileArea.y = 0;
        tileArea.width = checkArea.width / tileSize;
        if(checkArea.x % tileSize != 0)
            tileArea.width++;
        if(tileArea.x + tileArea.width >= mapWidth)
            tileArea.width = mapWidth - tileArea.x;
        tileArea.height = checkArea.height / tileSize;
        if(checkArea.y % tileSize != 0)
            tileArea.height++;
        if(tileArea.y + tileArea.height > mapHeight)
            tileArea.height = mapHeight - tileArea.y;
        // Both loops use <=, so one more row and column than the computed size are checked: in the
        // example columns 1 to 3, covering pixels 20 to 50. The tileCount and null tests keep
        // reads within loaded tiles.
        for(int y = tileArea.y; y <= tileArea.y + tileArea.height; y++)
        {
            for(int x = tileArea.x; x <= tileArea.x + tileArea.width; x++)
                if(x + y * mapWidth < tileCount && 
                    tiles[x + y * mapWidth] != null && 
                    (tiles[x + y * mapWidth].kind & interactionType) != 0)
                    return true;

        }

        return false;
    }

    /**
     * Passes flipFacing as true, so the pointer handler checks inside resolveCollisions are
     * skipped.
     */
    final void moveEntity(Widget entity, boolean ignoreCollisions)
    {
        resolveCollisions(entity, ignoreCollisions, true);
    }

    /**
     * entity.layer and entity.index are added to bounds.x and bounds.y at the end, after any tile
     * stop has zeroed them.
     */
    final void resolveCollisions(Widget entity, boolean ignoreCollisions, boolean flipFacing)
    {
        boolean address;
        Rect entityLens;

	// Gravity is added every step unless noGravity is set.
	if(!entity.noGravity)
            entity.index += fallSpeed;
        // With ignoreCollisions the deltas, gravity included, are applied as they are and no tiles
        // are checked.
        if(ignoreCollisions)
        {
            entity.bounds.x += entity.layer;
            entity.bounds.y += entity.index;
            return;
        } 
        else
        {
            Rect cameraPos = new Rect();
            // Both handlers get false and code 0 before the scan; cameraPos is then reused to hold
            // the tile search range.
            entity.handlePointerDown(false, cameraPos, 0);
            entity.handlePointerUp(false, cameraPos, 0);
            cameraPos.y = 0;
            cameraPos.x = 0;
            cameraPos.width = mapWidth;
            cameraPos.height = mapHeight;

            // falling speed is capped at one tile per step
            if(entity.index > tileSize)
            {
                entity.index = tileSize;
            }

            // tile flag bits that can stop this move
            byte filter = 16;

            // 17 adds bit 1 for rightward moves, bit 2 is added only for leftward moves and bit 8
            // only while moving down. 0x10, 0x20 and 0x40 are in every filter.
            if(entity.layer > 0)
                filter = 17;

            if(entity.layer < 0)
                filter |= 2;

            if(entity.index > 0)
                filter |= 8;

            filter |= 0x40 | 0x20;

            // keep the entity inside the horizontal map bounds
            if(entity.bounds.x <= 0)
            {
                // At the left edge only a leftward move is stopped. At the right edge a rightward
                // move is snapped inside the map and its horizontal delta cleared.
                if(entity.layer < 0)
                {
                    entity.bounds.x = 0;
                    entity.onWallHit();
                }
            } else
            if(entity.bounds.x + entity.bounds.width >= cameraPos.width * tileSize && entity.layer > 0)
            {
                entity.bounds.x = cameraPos.width * tileSize - entity.bounds.width;
                entity.layer = 0;
                entity.onWallHit();
            }

            // Stays true unless the entity lands or hits a wall. If it stays true while falling,
            // the entity is off the ground at the end.
            address = true;

            // Reused as the pixel rectangle of each tile tested.
            entityLens = new Rect();
            entityLens.width = tileSize;
            entityLens.height = tileSize;

            // Position after this step's move. Tiles are tested against it, while snapping and the
            // side tests use the current bounds.
            Rect entityFuture = new Rect(entity.bounds);

	    entityFuture.x = entityFuture.x + entity.layer;
            entityFuture.y = entityFuture.y + entity.index;

            // First column that can touch the moved entity, one left of the rounded-up column.
            // With 16 pixel tiles, x 40 gives 2 + 1 - 1 = 2 and x 32 gives 2 + 0 - 1 = 1.
            int leftMostX = entityFuture.x / tileSize + (entityFuture.x % tileSize == 0 ? 0 : 1) - 1;
            cameraPos.x = leftMostX;
            if(cameraPos.x < 0)
                cameraPos.x = 0;
            int topMostY = entityFuture.y / tileSize + (entityFuture.y % tileSize == 0 ? 0 : 1) - 1;
            cameraPos.y = topMostY;
            if(cameraPos.y < 0)
                cameraPos.y = 0;
            // cameraPos.width and height become inclusive end column and row. A 20 pixel wide
            // entity on 16 pixel tiles reaches 1 + 1 + 2 = 4 columns past the start, clamped to
            // the last map column.
            int width = entityFuture.width / tileSize + (entityFuture.width % tileSize == 0 ? 0 : 1) + 2;
	    cameraPos.width = width + cameraPos.x;
            if(cameraPos.width >= mapWidth)
                cameraPos.width = mapWidth - 1;
            int height = entityFuture.height / tileSize + (entityFuture.height % tileSize == 0 ? 0 : 1) + 2;
            cameraPos.height = height + cameraPos.y;
            if(cameraPos.height >= mapHeight)
                cameraPos.height = mapHeight - 1;

	    // Rows are scanned from bottom to top.
	    for(int y = Math.min(cameraPos.y + cameraPos.height, mapHeight - 1); y >= cameraPos.y; y--)
            {
                for(int x = cameraPos.x; x <= cameraPos.width; x++)
	        {
                    if((x + y*mapWidth) < tileCount && (tiles[x + y*mapWidth].kind & filter) != 0)
                    {
                        entityLens.x = x * tileSize;
                        entityLens.y = y * tileSize;
                        if(intersects(entityLens, entityFuture))
                        {
                            // An upward move into a 0x10 tile whose bottom the entity is already
                            // at or below: snap under it and stop vertical motion.
                            if(entity.index < 0 && (tiles[x + y*mapWidth].kind & 0x10) != 0  && 
                                entity.bounds.y >= entityLens.y + entityLens.height)
                            {
                                entity.bounds.y = entityLens.y + entityLens.height;
                                // The delta is removed from entityFuture before it is zeroed, so
                                // later tiles in the scan test against the position without this
                                // vertical move.
                                entityFuture.y -= entity.index;
                                entity.index = 0;
                            } else
                            if(entity.index > 0 && 
                                ((tiles[x + y*mapWidth].kind & 8) != 0 || 
                                ((tiles[x + y*mapWidth].kind & 0x10) != 0 && 
                                entity.bounds.x >= entityLens.x && 
                                entity.bounds.x <= entityLens.x + entityLens.width)) && 
                                entity.bounds.y + entity.bounds.height <= entityLens.y)
                            {
                                // A downward move onto a bit 8 tile, or a 0x10 tile under the
                                // entity's left edge, with the entity's bottom at or above the
                                // tile top: it stands on the tile, onLanding runs and address is
                                // cleared.
                                entity.bounds.y = entityLens.y - entity.bounds.height;
                                entityFuture.y -= entity.index;
                                entity.index = 0;
				entity.onLanding();
                                address = false;
                            } else
                            {
                                // Wall stop for a rightward move into a bit 1 tile starting at or
                                // right of the entity's left edge, or a leftward move into a bit 2
                                // tile ending at or left of it. The entity is snapped against the
                                // tile and its horizontal delta cleared.
                                if((entity.layer > 0 && 
                                    entity.bounds.x <= entityLens.x && 
                                    (tiles[x + y*mapWidth].kind & 1) != 0) || (entity.layer < 0 && 
                                    entity.bounds.x >= entityLens.x + entityLens.width && 
                                    (tiles[x + y*mapWidth].kind & 2) != 0))
                                {
                                    if(entity.layer > 0)
                                    {
                                        entity.bounds.x = entityLens.x - entity.bounds.width;
                                    } else
                                    {
                                        entity.bounds.x = entityLens.x + entityLens.width;
                                    }
                                    entityFuture.x -= entity.layer;
                                    entity.layer = 0;
                                    entity.onWallHit();
                                    address = false;
                                }
				// Only with flipFacing false. Exact alignments with 0x20 or 0x40 tiles call the
				// pointer handlers with a code from 1 to 4, and which tests apply depends on
				// entity.enabled.
				if(!flipFacing)
				{
				    if(entity.enabled)
				    {
					if(entity.bounds.x + entityLens.width <= entityLens.x && 
					    (entity.bounds.y + entity.bounds.height) - entityLens.height == entityLens.y && 
					    (tiles[x + y*mapWidth].kind & 0x20) != 0)
					{
					    entity.handlePointerDown(true, entityLens, 1);
					}
					if(entity.bounds.x + entity.bounds.width <= entityLens.x && 
					    (entity.bounds.y + entity.bounds.height) - entityLens.height * 2 == entityLens.y && 
					    (tiles[x + y*mapWidth].kind & 0x20) != 0)
					{
					    entity.handlePointerUp(true, entityLens, 1);
					} else
					if(entity.bounds.x + entity.bounds.width >= entityLens.x && 
					    entity.bounds.y + entity.bounds.height == entityLens.y && 
					    (tiles[x + y*mapWidth].kind & 0x40) != 0)
					{
					    entity.handlePointerUp(true, entityLens, 4);
					}
				    } else
				    {
					if(entity.bounds.x <= entityLens.x + entityLens.width && 
					    (entity.bounds.y + entity.bounds.height) - entityLens.height == entityLens.y && 
					    (tiles[x + y*mapWidth].kind & 0x40) != 0)
					{
					    entity.handlePointerDown(true, entityLens, 3);
					}
					if(entity.bounds.x + entity.bounds.width >= entityLens.x && 
					    entity.bounds.y + entity.bounds.height == entityLens.y && 
					    (tiles[x + y*mapWidth].kind & 0x20) != 0)
					{
					    entity.handlePointerUp(true, entityLens, 2);
					} else
					if(entity.bounds.x <= entityLens.x + entityLens.width && 
					    (entity.bounds.y + entity.bounds.height) - entityLens.height * 2 == entityLens.y && 
					    (tiles[x + y*mapWidth].kind & 0x40) != 0)
					{
					    entity.handlePointerUp(true, entityLens, 3);
					}
				    }
				}
                            }
                        }
                    }
	        }
	    }
        }
	// Deltas cleared by a stop add nothing here.
	entity.bounds.x += entity.layer;
        entity.bounds.y += entity.index;
	// onGround is only cleared here, never set. That happens when nothing stopped the entity and
	// it is still moving down under gravity.
	if(address && entity.index > 0 && !entity.noGravity)
            entity.onGround = false;
    }

    /**
     * Returns true when the sprite for worldNumber was found, even if reading the level data
     * failed.
     */
    public final boolean loadLevel(int worldNumber, int levelNumber, int lNumber)
    {
	this.tileAnimator = GameSystem.getImage(worldNumber);

            // Starts with tileSize, mapWidth and mapHeight as big-endian ints, followed by one
            // frame number per tile in row order.
            ByteArrayInputStream byteInputStream = new ByteArrayInputStream(GameSystem.getRawBytes(levelNumber));
            DataInputStream in = new DataInputStream(byteInputStream);
            cameraX = 0;
	    cameraY = 0;
            try
            {

                tileSize = in.readInt();
                mapWidth = in.readInt();
		mapHeight = in.readInt();
                // 16 pixel tiles, for example, give a fall speed of 2 per step.
                fallSpeed = tileSize / 8;

                tileCount = mapWidth*mapHeight;

                // reuses the shared tile array instead of allocating a new one
		tiles = tileCache;
                int i = 0;
                for(; i < mapWidth*mapHeight; i++)
                {
                    if(tiles[i] == null)
                        tiles[i] = new Counter();
                    tiles[i].amount = in.readInt();
                    // Frame numbers past the sprite's frames become 9999, which drawTiles fills
                    // black.
                    if(tiles[i].amount >= tileAnimator.getFrameCount())
                        tiles[i].amount = 9999;
		}
		 
		in.close();
                byteInputStream.close();

            }
            catch(Exception ex)
            {
                // Read errors are only printed. Offsets, objects and renderer are still set up
                // below with whatever was read.
                try
                {
		    in.close();
                    byteInputStream.close();
                }
                catch(Exception e)
                {
                System.out.println("Couldn't even close the non-null streams: " + e);
                }
                System.out.println("Error reading LoadLevel: " + ex);
            }
	// Centres a map that is smaller than the viewport. Otherwise these offsets are 0.
	offsetX = 0;
	offsetY = 0;
	// A 240 pixel viewport and a 160 pixel wide map give offsetX 40.
	if(mapWidth * tileSize < viewport.width)
	    offsetX = (viewport.width - mapWidth * tileSize) / 2;
        if(mapHeight * tileSize < viewport.height)
            offsetY = (viewport.height - mapHeight * tileSize) / 2;
	// Needs the Counter objects created above, since it writes their kind flags.
	loadObjects(lNumber);
	if(renderer != null)
	    renderer = null;
	// Built once tiles and offsets are set, since the ScrollBuffer is given this stage.
	renderer = new ScrollBuffer(this);
	if(tileAnimator != null)
            return true;    
        return false;
    }

    /**
     * Reads the levelNumber resource: four ints are skipped, then each value goes through
     * GameSystem.swapEndian, unlike the header in loadLevel.
     */
    private void loadObjects(int levelNumber)
    {
        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(GameSystem.getRawBytes(levelNumber));
	DataInputStream in = new DataInputStream(byteInputStream);
	int x, y, v;
	int param[] = new int[30];

        try
        {
	    int objCount;
	    in.readInt();
	    in.readInt();
	    in.readInt();
	    in.readInt();
	    // ScaleVal converts object positions and sizes into pixels.
	    int ScaleVal = GameSystem.swapEndian(in.readInt());
	    int LWidth = GameSystem.swapEndian(in.readInt());
	    int LHeight = GameSystem.swapEndian(in.readInt());

	    /*Load tile properties*/
	    for(y = 0; y < LHeight; y++)
	    {
		for(x = 0; x < LWidth; x++)
		{
		    // Flags are indexed with this resource's width LWidth, so they line up with the tiles
		    // only when it equals mapWidth.
		    tiles[y*LWidth+x].kind = (byte)GameSystem.swapEndian(in.readInt());
		}
	    }

	    /*Load objects*/
	    objCount = GameSystem.swapEndian(in.readInt());
	    // All object lists are replaced on each load.
	    portals = new Vector();
	    enemies = new Vector();
	    breakables = new Vector();
	    bossSpawn = null;
	    pickups = new Vector();
	    projectiles = new Vector();
	    sceneTrigger = null;
	    for(v = 0; v < objCount; v++)
	    {
		// Each record holds a type code, a count of extra values, x and y, then the extras from
		// param[4]; param has room for 26 extras.
		param[0] = GameSystem.swapEndian(in.readInt());
		param[1] = GameSystem.swapEndian(in.readInt());
		param[2] = GameSystem.swapEndian(in.readInt());
		param[3] = GameSystem.swapEndian(in.readInt());
		for(y = 0; y < param[1]; y++)
		{
		    param[4+y] = GameSystem.swapEndian(in.readInt());
		}
		// Types 0 and 1 both become portals, differing only in the first AnimatedIcon argument;
		// their extras give a value, size, target and entry.
		if(param[0] == 0)
		{
		    AnimatedIcon door = new AnimatedIcon(3, param[4], 0);
		    door.bounds.x = param[2]*ScaleVal;
		    door.bounds.y = param[3]*ScaleVal;
		    door.bounds.width = param[5]*ScaleVal;
		    door.bounds.height = param[6]*ScaleVal;
		    door.target = param[7];
		    door.entry = param[8];
		    portals.addElement(door);
		} else
		if(param[0] == 1)
		{
		    AnimatedIcon gate = new AnimatedIcon(4, param[4], 0);
		    gate.bounds.x = param[2]*ScaleVal;
		    gate.bounds.y = param[3]*ScaleVal;
		    gate.bounds.width = param[5]*ScaleVal;
		    gate.bounds.height = param[6]*ScaleVal;
		    gate.target = param[7];
		    gate.entry = param[8];
		    portals.addElement(gate);
		} else
		if(param[0] == 2)
		{
		    int delay;
		    // A zero extra falls back to a delay of 25.
		    if(param[5] != 0)
			delay = param[5];
		    else
			delay = 25;
		    // Shot objects are kept in enemies.
		    Shot shot = new Shot(param[7], param[2]*ScaleVal, param[3]*ScaleVal, param[6] != 0, true, owner.getPlayer(), owner, param[4], param[8], delay);
		    enemies.addElement(shot);
		} else
		if(param[0] == 3)
		{
		    AnimatedIcon pickup;
                    // Value 2 uses image 86 and value 3 uses 41; any other value uses 38 when it
                    // is 0 and 39 otherwise. All pickups go into breakables.
                    switch(param[4])
                    {
                        case 2:
                            pickup = new AnimatedIcon(5, param[4], 86);
                            break;
                        case 3:
                            pickup = new AnimatedIcon(6, param[4], 41);
                            break;
                        default:
                            pickup = new AnimatedIcon(param[4], param[4], (param[4] == 0 ? 38 : 39));
                            break;

                    }
		    pickup.bounds.x = param[2]*ScaleVal;
		    pickup.bounds.y = param[3]*ScaleVal;
                    // Bounds come from the matching image, with value 0 twice as wide; other
                    // values leave the size AnimatedIcon set.
                    switch(param[4])
                    {
                        case 0:
                            pickup.bounds.width = GameSystem.getImage(38).getWidth()*2;
                            pickup.bounds.height = GameSystem.getImage(38).getHeight();
                            break;
                        case 1:
                            pickup.bounds.width = GameSystem.getImage(39).getWidth();
                            pickup.bounds.height = GameSystem.getImage(39).getHeight();
                            break;
                        case 2:
                            pickup.bounds.width = GameSystem.getImage(86).getWidth();
                            pickup.bounds.height = GameSystem.getImage(86).getHeight();
                            break;
                        case 3:
                            pickup.bounds.width = GameSystem.getImage(41).getWidth();
                            pickup.bounds.height = GameSystem.getImage(41).getHeight();
                            break;
                    }
		    pickup.target = param[5];
		    breakables.addElement(pickup);
		} else
		if(param[0] == 4)
		{
		    bossSpawn = new AnimatedIcon(2, param[4], 0);
		    bossSpawn.bounds.x = param[2]*ScaleVal;
		    bossSpawn.bounds.y = param[3]*ScaleVal;
		    // The boss trigger is fixed at 4 by 7 scaled units, whatever the extras say.
		    bossSpawn.bounds.width = 4*ScaleVal;
		    bossSpawn.bounds.height = 7*ScaleVal;
		} else
		if(param[0] == 5)	
		{
		    // Only the last type 5 record is kept, just as bossSpawn keeps only the last type 4
		    // record.
		    sceneTrigger = new Cell();
		    sceneTrigger.position.x = param[2]*ScaleVal;
		    sceneTrigger.position.y = param[3]*ScaleVal;
		    sceneTrigger.position.width = param[5]*ScaleVal;
		    sceneTrigger.position.height = param[6]*ScaleVal;
		    sceneTrigger.value = param[4];
		}
	    }
	    // Unknown type codes are read and dropped. pickups and projectiles are only ever created
	    // empty here.
	    portals.trimToSize();
	    enemies.trimToSize();
	    breakables.trimToSize();
	    pickups.trimToSize();
	    projectiles.trimToSize();
	    in.close();
            byteInputStream.close();
        }
        catch(Exception ex)
        {
            try
            {
		in.close();
                byteInputStream.close();
            }
	    catch(Exception e)
            {
		System.out.println("Couldn't even close the non-null streams: " + e);
	    }
            System.out.println("Error reading LevelMapData: " + ex);
        }
    }

    /**
     * While the shake lasts, a new random offset within the amplitude is chosen once more than
     * shakeInterval has passed; after it ends the offset returns to zero.
     */
    public final void updateShake()
    {
        long shakeTime;

	if(startTime + shakeDuration > GameSystem.getTimerElapsed(1))
        {
            shakeTime = GameSystem.getTimerElapsed(1)-lastShakeTime;            
            if(shakeTime > shakeInterval)
            {
                lastShakeTime = GameSystem.getTimerElapsed(1);
                shakeOffset.x = GameSystem.randomInt(-shakeOffset.width, shakeOffset.width);
                shakeOffset.y = GameSystem.randomInt(-shakeOffset.height, shakeOffset.height);
            }
        } else
        {
            shakeOffset.x = 0;
            shakeOffset.y = 0;
        }
    }

    /**
     * Clears the flag bits of a fixed 2 by 2 block, columns 37 to 38 and rows 39 to 40, indexed
     * with the current mapWidth, so those tiles no longer stop or trigger anything in
     * resolveCollisions or isBlockedBy.
     */
    final void clearSpecialTiles()
    {
        int tileXs[] = new int[] {
            37, 38, 37, 38
        };
        int tileYs[] = new int[] {
            39, 39, 40, 40
        };
        int tileID;
        for(int i = 0; i < 4; i++)
        {
            tileID = tileXs[i] + tileYs[i] * mapWidth;
            tiles[tileID].kind = 0;
        }

    }

}
