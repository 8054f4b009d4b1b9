import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image resource cut into equal frames of the size the resource index gives, left to right
 * then top to bottom. Every size and draw call is per frame; a frame out of range draws nothing.
 */
final class Sprite {
   private final int id;
   private final Image image;
   private final int frameWidth;
   private final int frameHeight;
   private final int columns;
   private final int frameCount;

   Sprite(int id) {
      this.id = id;
      // The resource must exist: a missing one gives null data and fails here.
      byte[] data = RecordStore.loadResource("/" + id);
      this.image = Image.createImage(data, 0, data.length);
      int width = RecordStore.getFrameWidth(id);
      int height = RecordStore.getFrameHeight(id);
      // An index size of 0 means a single frame covering the whole image.
      this.frameWidth = width > 0?width:this.image.getWidth();
      this.frameHeight = height > 0?height:this.image.getHeight();
      this.columns = this.image.getWidth() / this.frameWidth;
      // A 64x32 image cut into 16x16 frames gives 4 columns, 2 rows and 8 frames; leftover pixels
      // are ignored.
      this.frameCount = this.columns * (this.image.getHeight() / this.frameHeight);
   }

   int getId() {
      return this.id;
   }

   int getWidth() {
      return this.frameWidth;
   }

   int getHeight() {
      return this.frameHeight;
   }

   int getFrameCount() {
      return this.frameCount;
   }

   void draw(Graphics g, int x, int y, int frame, int anchor) {
      this.drawFrame(g, x, y, frame, anchor, 0);
   }

   /**
    * Draws the frame mirrored left to right.
    */
   void drawFlipped(Graphics g, int x, int y, int frame, int anchor) {
      // Transform 2 is the mirror transform of the MIDP game Sprite.
      this.drawFrame(g, x, y, frame, anchor, 2);
   }

   private void drawFrame(Graphics g, int x, int y, int frame, int anchor, int transform) {
      if(frame >= 0 && frame < this.frameCount) {
         // With 4 columns of 16-pixel frames, frame 5 is column 1, row 1, so its source is (16,
         // 16). Anchor 0 becomes 20, which is TOP | LEFT.
         g.drawRegion(this.image, frame % this.columns * this.frameWidth, frame / this.columns * this.frameHeight, this.frameWidth, this.frameHeight, transform, x, y, anchor == 0?20:anchor);
      }
   }

   /**
    * Copies the source rectangle (sx, sy, w, h) of an image to (dx, dy); an empty one draws
    * nothing.
    */
   static void drawRegion(Graphics g, Image src, int dx, int dy, int sx, int sy, int w, int h, int anchor) {
      // Zero or negative sizes never reach the device call.
      if(w > 0 && h > 0) {
         g.drawRegion(src, sx, sy, w, h, 0, dx, dy, anchor);
      }
   }
}
