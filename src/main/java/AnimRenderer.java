/**
 * Image payload of a cut-scene step; the step given to the constructor is not kept.
 */
final class AnimRenderer {
   int imageId;
   boolean mirrored;

   /**
    * The argument is ignored; addImageStep fills both fields after construction.
    */
   AnimRenderer(AnimPlayer p) {
   }
}
