/**
 * Holds a rectangle, allocated at construction, beside an integer value.
 */
final class Cell {
    public Rect position;
    public int value;

    public Cell() {
        position = new Rect();
    }
}
