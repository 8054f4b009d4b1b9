/**
 * Holds level, lock, count, maximum and timestamp values; the constructor ignores its argument.
 */
final class Snapshot {
   int level;
   boolean unlocked;
   int count;
   int max;
   long timestamp;

   Snapshot(AnimPlayer owner) {
   }
}
