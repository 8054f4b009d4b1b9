import javax.microedition.lcdui.Graphics;

/**
 * Word-wrapped text block that can draw itself either free-standing through drawText or inside a
 * fixed bounding area with background fill, vertical scrolling and a scrollbar.
 */
public final class ScrollableText
  {
    private int scrollOffset;
    public int lineHeight;
    private Rect boundingArea;
    int width;
    Font font;
    private int linesPerView;
    int textHeight;
    String[] lines;
    private int alignFlags;
    private int fillColor;
    private int scrollbarColor;
    private boolean centered;
    private int yOffset = 0;
    private int textX;
    
    /**
     * Shared setup for both constructors; width must already exclude any scrollbar and padding,
     * because wrapping uses it as the final line width.
     */
    private void initialize( String text, int width, Font font ) {
    
    this.centered = false;
        // setAlignment reads boundingArea only for RIGHT or HCENTER, so TOP|LEFT is safe here even
        // when no bounding area exists.
        setAlignment( Graphics.TOP | Graphics.LEFT );
    this.font = font;
    // calculate the line height plus two pixels of padding
    this.lineHeight = font.getHeight() + 2;
    this.width = width;
        // if we were given text, just set it, otherwise start empty
        if( text != null ) { setText( text ); } else {
        this.lines = null;
        this.textHeight = 0;
    }
  }
    
    public ScrollableText( String text, int width, Font font ) {
        this.initialize( text, width, font );
    }
    
    public ScrollableText( Rect boundingArea, int scrollbarColor, int background, Font font ) {
        this.boundingArea = new Rect( boundingArea );
        // The usable width loses 6 pixels for the scrollbar and 4 for padding, so a 100-pixel-wide
        // area wraps text at 90 pixels.
        this.initialize( null, boundingArea.width - 6 /* scroll bar thickness */ - 4 /* total horiz padding */, font );
    // Whole lines that fit in the area, using the same height-plus-2 line pitch as lineHeight; a
    // 50-pixel area with a 10-pixel font fits 50 / 12 = 4 lines.
    this.linesPerView = this.boundingArea.height / (font.getHeight() + 2);
    this.fillColor     = background;
    this.scrollbarColor   = scrollbarColor;
  }
    
    /**
     * Replaces the text and resets scrolling to the top; the line height here must match the pitch
     * used in drawText and paint.
     */
    public final void setText( String text )
  {
        if( this.lines != null )
        clearText();
      // word-wrap the text to the final width
      this.lines = this.font.wrapText( text, this.width );
    this.textHeight = this.lines.length * (this.font.getHeight() + 2);
  }
    
    /**
     * Draws only the lines that intersect the caller's current clip, then restores that clip. The
     * x, y and flags act as a Graphics-style anchor for the whole text block.
     */
    public final void drawText( Graphics gfx, int x, int y, int flags ) {
        if( this.lines == null ) {
            System.out.println( "drawing a scrollable text without any text, bailing." );
            return;
        }
        int prevClipX      = gfx.getClipX();
        int prevClipY      = gfx.getClipY();
        int prevClipWidth  = gfx.getClipWidth();
        int prevClipHeight = gfx.getClipHeight();
        int clipLeft  = x;
        int clipTop = y;
        // clip to the box of the text
        if( (flags & Graphics.HCENTER) != 0 ) {
            clipLeft -= this.width / 2; // center horizontally
        } else
        if( (flags & Graphics.RIGHT) != 0 ) {
            clipLeft -= this.width; // right-align the text
        }
        if( (flags & Graphics.VCENTER) != 0 ) {
            clipTop -= this.textHeight / 2; // center vertically
        } else
        if( (flags & Graphics.BOTTOM) != 0 ) {
            // paint bottom aligned: move up according to the height of the text
            clipTop -= this.textHeight;
        }
        gfx.clipRect( clipLeft, clipTop, this.width, this.textHeight );
        int lineHeight = this.font.getHeight() + 2;
    // The first visible line comes from how far the old clip top sits below y; with a clip top 30
    // above y and a 12-pixel pitch, the division gives -2, and the check below raises it to 0.
    int topVisibleLineIndex = (prevClipY - y) / lineHeight;
        // The extra 1 covers a line that is only partly inside the clip at the bottom.
        int lastVisibleLineIndex = topVisibleLineIndex + prevClipHeight / lineHeight + 1;
    // yOffset is applied after the visible range is computed, so it moves the drawn lines but not
    // the choice of lines.
    y -= this.yOffset;
        if( topVisibleLineIndex < 0 )
        topVisibleLineIndex = 0;
    if( lastVisibleLineIndex > this.lines.length )
        lastVisibleLineIndex = this.lines.length;

    for( int i = topVisibleLineIndex; i < lastVisibleLineIndex; i++ )
      {
      this.font.drawString( gfx, this.lines[i], x, y + (i * lineHeight), flags );
      }

    // restore the clipping area
    gfx.setClip( prevClipX, prevClipY, prevClipWidth, prevClipHeight );
    }

    /**
     * Only works for instances built with a bounding area; the free-standing constructor leaves
     * boundingArea null, so this returns at once.
     */
    public final void paint( Graphics g ) {
    // safety!
        if( this.boundingArea == null )
        return;

        int color = g.getColor();
    
    // save the old clip and clip to our area
    int prevClipX      = g.getClipX();
    int prevClipY      = g.getClipY();
    int prevClipWidth  = g.getClipWidth();
    int prevClipHeight = g.getClipHeight();
    g.clipRect( this.boundingArea.x, this.boundingArea.y, this.boundingArea.width, this.boundingArea.height );
    
    // fill the background unless it is transparent
    if( this.fillColor != 0x00ff00ff ) {
      g.setColor( this.fillColor );
      g.fillRect( this.boundingArea.x, this.boundingArea.y, this.boundingArea.width, this.boundingArea.height );      
    }
    
    // calculate our y offset for drawing centered
    int centerOffset = 0;
    if( this.centered ) {
        // Centering uses whole line slots, so with 5 slots and 2 lines the text moves down (5 - 2)
        // / 2 = 1 line. Without text there is nothing to centre.
        if( this.lines != null )
        centerOffset = (this.linesPerView - this.lines.length) / 2 * (this.font.getHeight() + 2);
    }
    drawText( g, 
          this.boundingArea.x + 2 + this.textX,
          this.boundingArea.y - this.scrollOffset + centerOffset, 
          this.alignFlags      
          ); // left margin of 2
    
    if( this.scrollbarColor != 0x00ff00ff ) {
      
      // draw the scrollbar only when the text overflows the area
      if( this.boundingArea.height < this.textHeight ) {
        g.setColor( this.scrollbarColor );
        g.drawRect( this.boundingArea.x + this.boundingArea.width - 6 - 1, this.boundingArea.y, 6, this.boundingArea.height - 1 );
        
        // Thumb length is the visible fraction of the area height: a 100-pixel area over 400
        // pixels of text gives 100 * 100 / 400 = 25.
        int percentVisible = this.boundingArea.height * this.boundingArea.height / this.textHeight;
        // Thumb start scales the scroll offset the same way, so an offset of 200 in 400 pixels of
        // text puts the thumb 50 pixels down a 100-pixel track.
        int start = this.scrollOffset * this.boundingArea.height / this.textHeight + this.boundingArea.y;
        
        g.fillRect( this.boundingArea.x + this.boundingArea.width - 6 - 1, start, 6, percentVisible );
      }
    }
    
    g.setColor( color );

    // reset the clipping area
    g.setClip( prevClipX, prevClipY, prevClipWidth, prevClipHeight );
  }

    /**
     * Moves by one line per key. Codes 0 and 9 scroll up and 1 and 15 scroll down; the offset is
     * kept between 0 and textHeight minus the area height.
     */
    public final void scroll( int keyCode ) {
        if( this.boundingArea == null )
        return;
        
        if( keyCode == 0 || keyCode == 9 )
        {
          this.scrollOffset -= this.lineHeight;
          if( this.scrollOffset < 0 )
        this.scrollOffset = 0;
        }
        
        if( keyCode == 1 || keyCode == 15 )
        {
          this.scrollOffset += this.lineHeight;
          if( this.scrollOffset >= this.textHeight - this.boundingArea.height )
        this.scrollOffset = this.textHeight - this.boundingArea.height;
        // When the text is shorter than the area, the maximum offset is negative, so it is clamped
        // back to 0.
        if( this.scrollOffset < 0 )
        this.scrollOffset = 0;
        }
  }
    
    public final Rect getContentBounds() {
        return new Rect( 0, 0, this.width, this.textHeight );
    }
    
    public final Font getFont() {
        return this.font;
    }
    
    public final int getLinesPerView() {
      return this.linesPerView;
    }
    
    public final boolean hasText() {
    if( this.lines != null )
        return true;
    return false;
    }
    
    /**
     * Resets scrolling but does not zero textHeight; setText recalculates it.
     */
    public final void clearText() {
        this.scrollOffset = 0;

    if( this.lines != null )
      this.lines = null;
  }
    
    public final void setPosition( int x, int y ) {
        this.boundingArea.x = x;
        this.boundingArea.y = y;
    }
    
    public final void resetScroll() {
        this.scrollOffset = 0;
    }
    
    /**
     * LEFT takes priority over RIGHT, and RIGHT over HCENTER. RIGHT and HCENTER read boundingArea,
     * so an instance without one should use only LEFT.
     */
    public final void setAlignment( int flags ) {
        this.centered = false;
        if( (flags & Graphics.LEFT) != 0 ) {
            this.textX = 0;
        } else
        if( (flags & Graphics.RIGHT) != 0 ) {
            // The right edge of the text column, inside the scrollbar and the padding.
            this.textX = this.boundingArea.width - 6 - 4;
        } else
        if( (flags & Graphics.HCENTER) != 0 ) {
            this.centered = true;
            // The midpoint is moved left by 3 for half the scrollbar and 2 for the left margin,
            // giving the centre of the text column.
            this.textX = this.boundingArea.width / 2 - 3 - 2;            
        }
        
        // save the requested flags
        this.alignFlags = flags;
    }
    
  }
