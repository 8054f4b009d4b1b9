/*
 * Shows a Widget image in one of several kinds fixed at construction, and the kind decides both
 * the size set on bounds and how render draws it. The constructor loads the image through
 * GameSystem.getImage. tick flips frame between 0 and 1 on timer 1. render reads frame for kinds 0
 * and 1 and uses param as the frame for kind 2. Kinds 3 and 4 have no image and render draws
 * nothing for them, and needsUpKey singles out kind 4; the landing, wall and pointer hooks do
 * nothing here.
 */
import javax.microedition.lcdui.Graphics;

final class AnimatedIcon extends Widget
{

    protected Sprite image;
    protected int    param;
    protected int    kind;
    protected int    frame;
    protected int    target;
    protected int    entry;
    protected long   interval;
    protected long   lastTime;

    /**
     * A kind outside 0 to 6 matches no case, so image stays null and bounds is not sized here;
     * render then draws nothing for it, though tick still toggles frame.
     */
    public AnimatedIcon( int kind, int param, int imageIndex )
    {

        this.param = param;
        this.kind = kind;
        switch ( kind )
        {

            // Drawn as a 2x2 block of frames
            case 0:
                image = GameSystem.getImage( imageIndex );
                // Kind 0 doubles both sides, so a 16 by 16 image gives 32 by 32 bounds; render
                // places the upper row one image height above bounds.y.
                bounds.width = image.getWidth() * 2;
                bounds.height = image.getHeight() * 2;
                break;

            case 1:
            case 5:
            case 6:
                image = GameSystem.getImage( imageIndex );
                bounds.width = image.getWidth();
                bounds.height = image.getHeight();
                break;

            case 2:
                if ( imageIndex != 0 )
                {
                    image = GameSystem.getImage( imageIndex );
                    bounds.width = image.getWidth();
                    bounds.height = image.getHeight();
                }
                break;

            // No image
            case 3:
            case 4:
                image = null;
                bounds.width = 8;
                bounds.height = 8;
                break;

        }

        // With lastTime at 0, the first toggle comes on the first tick after timer 1 passes 200.
        lastTime = 0;
        // frame toggles between 0 and 1 every 200 ms; see tick.
        interval = 200;

    }

    public final void onLanding()
    {

    }

    public final void render( Graphics g, int xoffs, int yoffs )
    {

        switch ( kind )
        {
            case 0:
                // The lower row uses frame 0, plain on the left and mirrored one image width to
                // the right; the upper row uses frame 1 or 2 as tick flips frame.
                image.draw( g, xoffs + bounds.x, yoffs + bounds.y, 0, Graphics.TOP | Graphics.LEFT );
                image.drawFlipped( g, xoffs + bounds.x + image.getWidth(), yoffs + bounds.y, 0, Graphics.TOP | Graphics.LEFT );
                image.draw( g, xoffs + bounds.x, yoffs + bounds.y - image.getHeight(), 1 + frame, Graphics.TOP | Graphics.LEFT );
                image.drawFlipped( g, xoffs + bounds.x + image.getWidth(), yoffs + bounds.y - image.getHeight(), 1 + frame, Graphics.TOP | Graphics.LEFT );
                break;

            // Alternates between the plain and the flipped frame
            case 1:
                if ( frame != 0 )
                {
                    image.drawFlipped( g, xoffs + bounds.x, yoffs + bounds.y, 0, Graphics.TOP | Graphics.LEFT );
                }
                else
                {
                    image.draw( g, xoffs + bounds.x, yoffs + bounds.y, 0, Graphics.TOP | Graphics.LEFT );
                }
                break;

            case 2:
                // For kind 2, param chooses the frame. With imageIndex 0 the image is null, and
                // nothing is drawn.
                if ( image != null )
                {
                    image.draw( g, xoffs + bounds.x, yoffs + bounds.y, param, Graphics.TOP | Graphics.LEFT );
                }
                break;

            case 5:
            case 6:
                // Kinds 5 and 6 always draw frame 0, so the toggle run by tick has no visible
                // effect for them.
                image.draw( g, xoffs + bounds.x, yoffs + bounds.y, 0, Graphics.TOP | Graphics.LEFT );
                break;

        }

    }

    public final void onWallHit()
    {

    }

    public final void handlePointerDown( boolean z, Rect r, int argb )
    {

    }

    public final void handlePointerUp( boolean z, Rect r, int argb )
    {

    }

    /**
     * Runs the frame toggle; kinds 3 and 4 have no image, so they return early.
     */
    public final void tick()
    {

        // Toggle the frame once per interval
        if ( kind == 3 || kind == 4 )
        {
            return;
        }
        // The test is strict, so a gap of exactly 200 waits one more tick, and lastTime takes a
        // fresh timer read. Example: with lastTime 0 and the timer at 250, frame goes from 0 to 1
        // and the next flip needs a timer above 450.
        if ( GameSystem.getTimerElapsed( 1 ) - lastTime > interval )
        {
            frame++;
            if ( frame > 1 )
            {
                frame = 0;
            }
            lastTime = GameSystem.getTimerElapsed( 1 );
        }

    }

    public final int getParam()
    {
        return param;
    }

    boolean needsUpKey()
    {
        // Only kind 4 needs the UP key.
        if ( kind == 4 )
        {
            return true;
        }
        return false;
    }

}
