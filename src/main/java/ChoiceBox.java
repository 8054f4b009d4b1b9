/*
 * Holds a label text and its integer value as entry 0 of two matching lists, and cycles a
 * selection through the entries after it. The constructor stores that first entry; navigate moves
 * the selection by direction and returns the value at it. Paint draws the label, and also the
 * selected entry below it once more than one value exists.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ChoiceBox {

    private Vector items = new Vector(2, 1);
    private Vector indices = new Vector(2, 1);
    int selected = 0;
    private Font host;
    private int width, height;

    private void addIndex(int val) {
        indices.addElement(new Integer(val));
    }

    public ChoiceBox(String dispString, int value, int width, Font host) {
        this.width = width;
        this.host = host;
        ScrollableText scrolltext = new ScrollableText(dispString, this.width, this.host);
        // Height covers only the label row plus 2 pixels and is set only here.
        height = scrolltext.textHeight + 2;

        items.addElement(scrolltext);
        addIndex(value);
    }

    public final int navigate(int dir) {
        switch (dir) {
            case 2:
                if (hasChoices()) {
                    selected--;

                    // Stepping back past entry 1 wraps to the last entry, so entry 0 is skipped;
                    // with 3 values, 1 goes to 0, then to 2.
                    if (selected < 1)
                        selected = indices.size() - 1;
                }

                // Without choices, selected stays 0, so the label's own value is returned.
                return ((Integer) indices.elementAt(selected)).intValue();

            case 3:
                if (hasChoices()) {
                    selected++;

                    // With 3 values, stepping forward from 2 gives 3, which equals the size and
                    // wraps to 1.
                    if (selected == indices.size())
                        selected = 1;
                }

                return ((Integer) indices.elementAt(selected)).intValue();

            // Direction 4 moves the same way as direction 3.
            case 4:
                if (hasChoices()) {
                    selected++;

                    if (selected == indices.size())
                        selected = 1;
                }

                return ((Integer) indices.elementAt(selected)).intValue();

            // Any other direction leaves the selection unchanged.
            default:
                return -1;
        }
    }

    public final boolean hasChoices() {
        if (indices.size() > 1)
            return true;

        return false;
    }

    public final void paint(Graphics g, int x, int y, int anchor) {
        ScrollableText item = (ScrollableText) items.elementAt(0);

        item.drawText(g, x, y, anchor);

        if (hasChoices()) {
            // The selected entry is drawn one label height plus 2 pixels below the label.
            y += (item.textHeight + 2);

            item = (ScrollableText) items.elementAt(selected);

            item.drawText(g, x, y, anchor);
        }
    }

    public final int getHeight() {
        return height;
    }
}
