/**
 * Holds counters and four parallel int arrays of five slots each, with no methods.
 */
public final class SampleBuffer {
   int size;
   int tail;
   int peak;
   int mark;
   int phase;
   int head;
   int lowIndex;
   int[] times;
   int[] values;
   int[] keys;
   int[] flags;

   public SampleBuffer() {
      this.times = new int[5];
      this.values = new int[5];
      this.keys = new int[5];
      this.flags = new int[5];
   }
}
