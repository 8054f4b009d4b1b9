/*
 * Widget that plays the sequences of a shared AnimationController, keeping only its current
 * sequenceIndex and that sequence's startTime, both rewritten by the controller whenever it
 * switches. tick drives time based switches, advanceFrame and onLanding drive command based ones,
 * and enabled chooses plain or mirrored drawing and bounds.
 */
import javax.microedition.lcdui.Graphics;

final class AnimationSprite extends Widget
{

    protected AnimationController controller;
    protected int                 sequenceIndex;
    protected long                startTime;

    public AnimationSprite( AnimationController c )
    {
        controller = c;
    }

    public final void render( Graphics g, int xoffs, int yoffs )
    {
        controller.draw( g, sequenceIndex, bounds.x + xoffs, bounds.y + yoffs,
                enabled );
        Rect r = controller.getFrameBounds( sequenceIndex );
        // Size is copied after drawing, so bounds follows a new sequence only once render has run.
        bounds.width = r.width;
        bounds.height = r.height;

    }

    public final int getSequence()
    {
        return sequenceIndex;
    }

    public final boolean advanceFrame( int command, long currentTime )
    {
        return controller.advanceTrack( sequenceIndex, command, currentTime, this );
    }

    public final Rect getBounds()
    {
        // The controller's content box is relative to the sprite, so the sprite position is added.
        // Example: content x 5 at bounds.x 100 gives 105.
        Rect r = new Rect( controller.getSequenceBounds( sequenceIndex, enabled ) );
        r.x += bounds.x;
        r.y += bounds.y;
        return r;
    }

    public final void onLanding()
    {
        // Every landing sends command 1 to the timeline and stops the fall; a sprite that was in
        // the air also stops moving sideways.
        controller.advanceTrack( sequenceIndex, 1,
                GameSystem.getTimerElapsed( 1 ), this );
        index = 0;
        if ( !onGround )
        {
            layer = 0;
        }
        onGround = true;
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

    public final void tick()
    {
        controller.advanceSequence( sequenceIndex, startTime,
                GameSystem.getTimerElapsed( 1 ), this );
    }

}
