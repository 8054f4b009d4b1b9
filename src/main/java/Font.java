import javax.microedition.lcdui.Graphics;

/**
 * A fixed-width font of the device: id 0 the large one, id 1 the small one. Text is drawn in the
 * font's own light colour; the Graphics colour is kept.
 */
final class Font {
   private final javax.microedition.lcdui.Font font;

   Font(int id) {
      // Id 0 gives the medium device size, any other id the small one.
      this.font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_MONOSPACE, javax.microedition.lcdui.Font.STYLE_BOLD, id == 0?javax.microedition.lcdui.Font.SIZE_MEDIUM:javax.microedition.lcdui.Font.SIZE_SMALL);
   }

   int getHeight() {
      return this.font.getHeight();
   }

   int getCharWidth() {
      // Monospace, so the width of 'W' stands for every character.
      return this.font.charWidth('W');
   }

   int stringWidth(String text) {
      return this.font.stringWidth(text);
   }

   boolean hasGlyph(char c) {
      // Printable ASCII only; the space and control characters count as having no glyph.
      return c > ' ' && c < 127;
   }

   String[] wrapText(String text, int width) {
      return TextWrap.wrap(width, text, this);
   }

   /**
    * Takes VCENTER as well as the device's anchors. The character 0 is drawn as a space.
    */
   void drawString(Graphics g, String text, int x, int y, int anchor) {
      // Device text drawing rejects VCENTER, so it becomes TOP with y raised by half a line: a
      // height of 14 lifts y by 7.
      if((anchor & Graphics.VCENTER) != 0) {
         y -= this.font.getHeight() / 2;
         anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
      }

      // A nonzero anchor needs a horizontal bit, so LEFT is the default.
      if(anchor != 0 && (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
         anchor |= Graphics.LEFT;
      }

      int color = g.getColor();
      javax.microedition.lcdui.Font previous = g.getFont();
      g.setFont(this.font);
      g.setColor(0xffffff);
      g.drawString(text.replace('\0', ' '), x, y, anchor);
      g.setColor(color);
      g.setFont(previous);
   }
}
