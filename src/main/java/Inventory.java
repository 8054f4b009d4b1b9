/**
 * Holds a Rect bounds, created empty in the constructor, and an int index.
 */
final class Inventory {
    Rect bounds;
    int index;

    public Inventory(PlayerProfile profile)
    {
        bounds = new Rect();
    }
}
