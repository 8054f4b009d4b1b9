/*
 * Shows ChoiceBox entries stacked in a fixed rectangle with one selected entry. handleKey moves
 * the selection with wraparound or hands some commands to the selected entry. paint scrolls so the
 * selection stays in view, clipping to the rectangle and restoring the Graphics clip and colour
 * afterwards. Scrolling and drawing both add up the height each entry reports.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListBox
{ 

    Font font = null;

    int x, y, w, h;

    // 0xFF00FF means "no fill" for both colours
    int backgroundColor = 0;
    int highlightColor  = 0;

    int selectedIndex;

    Vector items;

    public ListBox( Rect pos, int selectedColor, int backgroundColor, Font f )
    {
        selectedIndex = 0;
        items = new Vector( 2, 1 );
        font = f;
        x = pos.x;
        y = pos.y;
        w = pos.width;
        h = pos.height;
        this.backgroundColor = backgroundColor;
        this.highlightColor = selectedColor;
    }
 
    private void addItem( ChoiceBox item )
    {
        items.addElement( item );
    }

    public final void addEntry( String name, int n )
    {
        addItem( new ChoiceBox( name, n, h, font ) );
    }

    public final int handleKey( int command )
    {
        switch ( command )
        {
            case 0:
            case 9:
                // Example: 3 entries at index 0 wrap to 2. With no entries the index becomes -1
                // and stays there.
                selectedIndex--;
                if ( selectedIndex < 0 ) selectedIndex = items.size() - 1;
                return -1;
                
            case 1:
            case 15:
                selectedIndex++;
                // Example: 3 entries at index 2 wrap to 0. Moves return -1, as do unknown
                // commands.
                if ( selectedIndex == items.size() ) selectedIndex = 0;
                return -1;
             
            case 2:
            case 3:
            case 4:
            case 11:
            case 12:
            case 13:
                // With no entries, or an index of -1, this elementAt call throws
                // ArrayIndexOutOfBoundsException.
                ChoiceBox item = ( ChoiceBox )( items.elementAt( selectedIndex ) );
                // Map the alternative keys onto the plain ones
                if ( command == 11 ) command = 2;
                if ( command == 13 ) command = 3;
                if ( command == 12 ) command = 4;
                // The entry only ever sees 2, 3 or 4, and its result is returned unchanged.
                return item.navigate( command );
               
            default:
                return -1;
        }
    }

    public final void paint( Graphics g, int anchor )
    {
        int oldClipx = g.getClipX();
        int oldClipy = g.getClipY();
        int oldClipw = g.getClipWidth();
        int oldCliph = g.getClipHeight();
        int oldColor = g.getColor();

        // Used for scrolling
        int totalHeight = 0;
        int chosenHeight = 0;
        int idx = 0; // y offset of the selected element

        // Iterate to find y position of selected item and total height
        for ( int i = 0; i < items.size(); i++ )
        {
            if ( i == selectedIndex )
            {
                idx = totalHeight;
                chosenHeight = ( ( ChoiceBox )items.elementAt( i ) ).getHeight();
            }

            totalHeight += ( ( ChoiceBox )items.elementAt( i ) ).getHeight();
        }

        // Example: h 100, ten entries of 20, selection 5: idx 100, so 110 is past 50 but not past
        // 150, giving yofs 60 and drawing the selection 40 to 60 from the top. Selection 9 gives
        // 190, past 150, so yofs is 100 and the last entry ends at the bottom.
        int yofs = 0;

        // If we're lower than half of the panel's size and the list doesn't fit
        if ( idx + ( chosenHeight / 2 ) >= h / 2 && totalHeight >= h )
        {
            // If we're within half a view from the bottom, stick to the bottom
            if ( idx + ( chosenHeight / 2 ) > totalHeight - ( h / 2 ) )
            {
                yofs = totalHeight - h;
            }
            // Otherwise keep the selected item centered
            else yofs = idx - ( h / 2 - ( chosenHeight / 2 ) );
        }


        if ( backgroundColor != 0xFF00FF )
        {
            g.setColor( backgroundColor );
            g.fillRect( x, y, w, h );
        }

        int xx = x;
        if ( ( anchor & Graphics.HCENTER ) != 0 ) xx += w / 2;
        if ( ( anchor & Graphics.RIGHT ) != 0 ) xx += w;
        // clipRect narrows the existing clip, which is why the old clip is saved above and put
        // back at the end.
        g.clipRect( x, y, w, h );

        // initialY is each entry's top relative to y, and it starts negative when the list is
        // scrolled.
        int initialY = -yofs;

        // Paint the text items
        for ( int i = 0; i < items.size(); i++ )
        {
            // Skip the items outside the view
            ChoiceBox item = ( ChoiceBox )( items.elementAt( i ) );
            // Entries ending above the view top are not drawn but still advance initialY; the clip
            // trims the ones that are only partly visible.
            if ( item.getHeight() + initialY >= 0 && ( initialY <= y + h ) )
            {
                // Paint the selected item's background
                if ( i == selectedIndex && highlightColor != 0xFF00FF )
                {
                    g.setColor( highlightColor );
                    g.fillRect( x, y + initialY, w, item.getHeight() );
                }

                // Text starts 2 pixels below the entry's top; xx already holds the left, centre or
                // right point for the anchor.
                item.paint( g, xx, y + initialY + 2, anchor );
                if ( i == selectedIndex && item.hasChoices() )
                {
                    // The < and > marks sit at the left and right edges, centred on the selected
                    // entry, and appear only when it has choices.
                    font.drawString( g, "<", x, y + initialY + item.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT );
                    font.drawString( g, ">", x + w, y + initialY + item.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT );
                }

                initialY += item.getHeight();
            }
            else
            {
                initialY += item.getHeight();
            }

        }
        
        g.setClip( oldClipx, oldClipy, oldClipw, oldCliph );
        g.setColor( oldColor );

    }


}
