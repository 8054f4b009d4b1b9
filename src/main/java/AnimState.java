/**
 * Holds a widget plus visibility, frame number, looping and finished state for a player.
 */
final class AnimState
{

    Widget sprite;
    boolean visible;
    int frame;
    boolean looping;
    boolean finished;

    AnimState( AnimPlayer player )
    {
    }
    
}
