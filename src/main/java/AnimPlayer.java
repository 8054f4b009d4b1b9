/**
 * Holds timing values, a mode, a phase and paired start and end values, plus a timer, renderer and
 * frame state each built with this player.
 */
final class AnimPlayer
{

    long startTime;
    long duration;
    long lastTime;
    int mode;
    int startValues[] = new int[ 2 ];
    int endValues[] = new int[ 2 ];

    Snapshot timer = new Snapshot( this );
    AnimRenderer renderer = new AnimRenderer( this );

    AnimState frameState = new AnimState( this );

    int phase = 0;

    public AnimPlayer( Game g )
    {
    }

}
