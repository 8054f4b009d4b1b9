/*
 * Parses animation data from a GameSystem raw byte group into timelines, each a LookupTable of key
 * and target sequence pairs, and sequences, each a SlotGrid of image parts with view and content
 * rectangles. AnimationSprite calls draw to paint its current sequence, advanceSequence on every
 * tick for time based moves and advanceTrack for command driven ones; both switch the sprite by
 * writing its sequenceIndex and startTime. A sequence's scrollX value serves as its time limit and
 * its scrollY value as the index of its timeline. load must succeed before the other methods,
 * since they index the arrays it builds.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

final class AnimationController
{

    protected LookupTable[] tracks;
    protected SlotGrid[]    sequences;

    public AnimationController()
    {

    }

    public final boolean load( int group )
    {

        byte[] data = GameSystem.getRawBytes( group );
        // The first 16 bytes must match the tag exactly; data shorter than that makes this String
        // constructor throw before the try block, so the exception leaves load.
        String id = new String( data, 0, 16 );

        if ( !id.equals( "DAC v1.0        " ) )
        {
            return false;
        }

        int timelineCount, sequenceCount;
        // The stream starts at byte 0, so the first four readInt calls step over the 16 tag bytes
        // already checked.
        ByteArrayInputStream byteStream = new ByteArrayInputStream( data );
        DataInputStream stream = new DataInputStream( byteStream );
        int i, j;

        try
        {
            // Header fields, unused
            stream.readInt();
            stream.readInt();
            stream.readInt();
            stream.readInt();
            int groupStart = 0;

            // Timelines
            timelineCount = GameSystem.swapEndian( stream.readInt() );
            tracks = new LookupTable[ timelineCount ];

            for ( i = 0; i < timelineCount; i++ )
            {
                int timelineLength = GameSystem.swapEndian( stream.readInt() );
                tracks[ i ] = new LookupTable( timelineLength );

                for ( j = 0; j < timelineLength; j++ )
                {
                    int command = GameSystem.swapEndian( stream.readInt() );
                    int target = GameSystem.swapEndian( stream.readInt() );
                    setTimelineKey( i, j, command, target );
                }
            }

            // Header fields, unused
            stream.readInt();
            stream.readInt();
            stream.readInt();
            stream.readInt();

            // Sequences
            sequenceCount = GameSystem.swapEndian( stream.readInt() );
            // Each sequence record holds 11 ints, 44 bytes: two scroll values, the view rectangle,
            // the content rectangle and the slot count, then 16 bytes per slot for image, x, y and
            // frame.
            sequences = new SlotGrid[ sequenceCount ];

            for ( i = 0; i < sequenceCount; i++ )
            {
                int scrollX = GameSystem.swapEndian( stream.readInt() );
                int scrollY = GameSystem.swapEndian( stream.readInt() );

                Rect viewBounds = new Rect( GameSystem.swapEndian( stream.readInt() ),
                        GameSystem.swapEndian( stream.readInt() ),
                        GameSystem.swapEndian( stream.readInt() ),
                        GameSystem.swapEndian( stream.readInt() ) );

                Rect contentBounds = new Rect( GameSystem.swapEndian( stream.readInt() ),
                        GameSystem.swapEndian( stream.readInt() ),
                        GameSystem.swapEndian( stream.readInt() ),
                        GameSystem.swapEndian( stream.readInt() ) );

                int slotCount = GameSystem.swapEndian( stream.readInt() );

                // setSequence has to run before the slot loop, because it creates the SlotGrid
                // with slotCount slots that setFrame fills in.
                setSequence( i, slotCount, scrollX, scrollY, viewBounds, contentBounds );

                for ( j = 0; j < slotCount; j++ )
                {
                    int image = GameSystem.swapEndian( stream.readInt() );
                    int x = GameSystem.swapEndian( stream.readInt() );
                    int y = GameSystem.swapEndian( stream.readInt() );
                    int frame = GameSystem.swapEndian( stream.readInt() );

                    setFrame( i, j, image, x, y, frame );
                }
            }

            stream.close();
            byteStream.close();

        }
        catch ( Exception e )
        {
            // Any failure, such as running out of bytes, lands here with tracks and sequences
            // possibly partly filled, and load reports false.
            try
            { // close streams before returning

                stream.close();
                byteStream.close();
            }
            catch ( Exception f )
            {
                System.out.println( "Couldn't even close the non-null streams: " + f );
            }
            System.out.println( "Error reading DashAnimationController.Load: " + e );
            return false;
        }
        return true;
    }

    public final void draw( Graphics g, int sequence, int x, int y, boolean strange )
    {
        // With strange true each slot is drawn as stored from its top left; otherwise it is
        // mirrored within the view width. Example: view width 40 and slot.x 10 put the flipped
        // part's right edge at x + 30.
        for ( int i = 0; i < sequences[ sequence ].slots.length; i++ )
        {
            Slot slot = sequences[ sequence ].slots[ i ];
            if ( strange )
            {
                GameSystem.getImage( slot.image ).draw( g, x + slot.x, y + slot.y,
                        slot.frame, Graphics.TOP | Graphics.LEFT );
            }
            else GameSystem.getImage( slot.image ).drawFlipped( g, x
                    + sequences[ sequence ].viewBounds.width - slot.x, y + slot.y,
                    slot.frame, Graphics.TOP | Graphics.RIGHT );
        }
    }

    public final void advanceSequence( int sequence, long startTime, long currentTime,
            AnimationSprite sprite )
    {
        // Fires only once elapsed time strictly exceeds the sequence's scrollX value, and the
        // timeline's first entry is used whatever its key.
        if ( ( currentTime - startTime ) > sequences[ sequence ].scrollX )
        {
            int timeline = sequences[ sequence ].scrollY;

            int newSequence = tracks[ timeline ].entries[ 0 ].value;

            // 999999 means advance to the next sequence
            if ( newSequence == 999999 )
            {
                // Example: sequence 3 whose target is 999999 moves on to sequence 4; the result is
                // stored unchecked, so it must be a valid index for later calls.
                newSequence = ( sequence + 1 );
            }

            sprite.sequenceIndex = newSequence;
            sprite.startTime = currentTime;
        }
    }

    public final boolean advanceTrack( int sequence, int choice, long currentTime,
            AnimationSprite sprite )
    {
        LookupTable t = tracks[ sequences[ sequence ].scrollY ];
        // Unlike advanceSequence, this picks the entry by the given choice key and ignores elapsed
        // time; the shown code treats -1 from lookup as no match.
        int newSequence = t.lookup( choice );

        // Not found, return false
        if ( newSequence == -1 )
        {
            return false;
        }

        // 999999 means advance to the next sequence
        if ( newSequence == 999999 )
        {
            newSequence = ( sequence + 1 );
        }

        sprite.sequenceIndex = newSequence;
        sprite.startTime = currentTime;

        return true;
    }

    public final Rect getFrameBounds( int sequence )
    {
        return sequences[ sequence ].viewBounds;
    }

    public final Rect getSequenceBounds( int sequence, boolean strange )
    {
        SlotGrid seq = sequences[ sequence ];

        if ( strange )
        {
            // This branch returns the stored content rectangle object itself, while the mirrored
            // branch builds a new one.
            return seq.contentBounds;
        }
        else
        {

            // Flip the bounding box horizontally
            Rect r = new Rect();
            r.width = seq.contentBounds.width;
            r.height = seq.contentBounds.height;
            // Mirrors within the view width. Example: view width 40, content x 5 and width 10 give
            // r.x 25.
            r.x = seq.viewBounds.width
                    - ( seq.contentBounds.x + seq.contentBounds.width );
            r.y = seq.contentBounds.y;

            return r;

        }
    }

    private void setTimelineKey( int idx, int entry, int input, int target )
    {

        // Keys for a timeline index past the tracks array are dropped without error.
        if ( idx >= tracks.length )
        {
            return;
        }

        LookupEntry c = new LookupEntry();
        c.key = input;
        c.value = target;
        tracks[ idx ].entries[ entry ] = c;
    }

    private void setSequence( int idx, int slotCount, int x, int y, Rect view, Rect content )
    {
        SlotGrid c = new SlotGrid( slotCount );
        c.scrollX = x;
        c.scrollY = y;
        c.viewBounds = new Rect( view );
        c.contentBounds = new Rect( content );
        sequences[ idx ] = c;
    }

    private void setFrame( int idx, int slot, int image, int x, int y, int frame )
    {

        // Slots for a sequence index past the sequences array are dropped without error.
        if ( idx >= sequences.length )
        {
            return;
        }

        Slot c = new Slot();
        c.image = image;
        c.x = x;
        c.y = y;
        c.frame = frame;
        sequences[ idx ].slots[ slot ] = c;

    }

}
