/**
 * A plain box: position and size. Box tests live in Stage.intersects.
 */
final class Rect {
   public int x;
   public int y;
   public int width;
   public int height;

   Rect() {
   }

   /**
    * Copies r's four values, so later changes to r don't reach this box.
    */
   Rect(Rect r) {
      this(r.x, r.y, r.width, r.height);
   }

   Rect(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }
}
