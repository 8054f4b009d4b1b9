/**
 * Per-resource slot that starts unkeyed (-1), untyped (0) and releasable; GameSystem's getters
 * later claim a type and fill data, parsed or cached.
 */
public final class ResourceEntry {
   int type;
   int key;
   long lastAccess;
   boolean releasable;
   Object[] extras;
   Object cached;
   Object parsed;
   byte[] data;

   protected ResourceEntry() {
      this.key = -1;
      this.type = 0;
      this.lastAccess = 0L;
      this.releasable = true;
      this.data = null;
      this.parsed = null;
      this.cached = null;
      this.extras = null;
   }
}
