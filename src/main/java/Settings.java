/**
 * Plain holder of layout and style values; it has no behaviour of its own.
 */
public final class Settings
{

    int width;
    int height;
    boolean enabled;
    int marginLeft;
    int marginTop;
    boolean bold;
    int paddingLeft;
    boolean italic;
    int paddingTop;
    int paddingRight;
    boolean underline;
    int paddingBottom;
    int lineSpacing;

}
