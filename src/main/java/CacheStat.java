/**
 * Plain holder of a time, a size and a hit count.
 */
final class CacheStat {
   long time;
   int size;
   int hits;
}
