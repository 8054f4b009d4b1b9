/**
 * One part of an animation frame: an image frame drawn at an offset.
 */
final class Slot {
   /**
    * All four fields are 0 until set.
    */
   int image;
   int x;
   int y;
   int frame;
}
