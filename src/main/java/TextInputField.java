/*
 * Builds a string one character at a time: the last character is the one being edited, and keys
 * cycle it, append a new A after it or delete it. paint draws the text with arrow and cursor icons
 * taken from one image. The buffer never empties, because it starts with A and deletion stops at
 * one character.
 */
import javax.microedition.lcdui.Graphics;

final class TextInputField
{ 

    protected Rect     bounds;
    protected Sprite   iconSet;
    protected Font     font;
    protected StringBuffer text;
    protected int      maxLength;

    public TextInputField( Rect bnds, int maxLen, int font1, int img2 )
    {
        bounds = new Rect( bnds );
        maxLength = maxLen;
        // maxLength is kept at least 1, but the buffer capacity uses maxLen as given, so a
        // negative value throws NegativeArraySizeException.
        if ( maxLength < 1 )
        {
            maxLength = 1;
        }
        font = GameSystem.getFont( font1 );
        iconSet = GameSystem.getImage( img2 );
        text = new StringBuffer( maxLen ); 
        // Get the first letter in there
        text.append( "A" );
    }

    public final boolean handleKey( int command )
    {
        char code = text.charAt( text.length() - 1 );

        // Delete the last letter
        if ( (GameCanvas.mapToGameAction(command) == 2 )
                || command == 7 )
        {
            if ( text.length() > 1 )
            {
                text = text.deleteCharAt( text.length() - 1 );
                return true;
            }
            else return false;
        }


        // Add a letter
        else if ( GameCanvas.mapToGameAction(command) == 5 )
        {
            // At maxLength nothing is appended, yet true is still returned.
            if ( text.length() < maxLength )
            {
                text.append( "A" );
            }

            return true;
        }
        // Next character
        else if ( GameCanvas.mapToGameAction(command) == 1 )
        {
            do
            {
                // Forward cycling skips characters the font has no glyph for. Example: from ~ the
                // next step hits 127 and becomes !.
                code++;
                if ( code == 127 ) code = '!';
            } while ( !font.hasGlyph( code ) );
            text.setCharAt( text.length() - 1, code );

            return true;
        }
        // Previous character
        else if ( GameCanvas.mapToGameAction(command) == 6 )
        {
            do
            {
                // Backward cycling runs down to 1 and wraps to ~ on 0, so it can land on codes
                // below ! that forward cycling never reaches.
                code--;
                if ( code == 0 ) code = '~';
            } while ( !font.hasGlyph( code ) );
            text.setCharAt( text.length() - 1, code );
            return true;
        }
        else return false;

    }

    public final void paint( Graphics g )
    {

        // Arrows are vertically centered on the field

        // Previous letter
        if ( text.length() > 1 )
        {
            // Frame 2 on the left shows only while a delete would succeed, and frame 3 on the
            // right only while an append would.
            iconSet.draw( g,
                    bounds.x - iconSet.getWidth(), bounds.y + (bounds.height/2),
                    0x02, Graphics.VCENTER | Graphics.LEFT );
        }
        // Next letter
        if ( text.length() < maxLength )
        {
            iconSet.draw( g,
                            bounds.x + bounds.width, bounds.y + (bounds.height/2),
                            0x03, Graphics.VCENTER | Graphics.LEFT );
        }

        // Text, vertically centered
        font.drawString( g, text.toString(), bounds.x, bounds.y + (bounds.height/2) , Graphics.VCENTER | Graphics.LEFT );

        // Cursor marks above and below the last letter
        int curpos = ( text.length() - 1)*font.getCharWidth();
        curpos += font.getCharWidth()/2;
        iconSet.draw( g, 
                bounds.x + curpos, bounds.y,
                0x00, Graphics.BOTTOM | Graphics.HCENTER ); 
                iconSet.draw( g,
                                bounds.x + curpos, bounds.y + bounds.height,
                                0x01, Graphics.TOP | Graphics.HCENTER );

    }

    public final String getText()
    {
        return text.toString();
    }

}
