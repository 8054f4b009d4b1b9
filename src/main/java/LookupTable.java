/**
 * Maps keys to values by scanning every entry. The last matching entry wins, and negative or
 * unmatched keys give -1. Every slot must be filled before lookup.
 */
final class LookupTable {
   public LookupEntry[] entries;

   public LookupTable(int size) {
      this.entries = new LookupEntry[size];
   }

   public final int lookup(int key) {
      if(key < 0) {
         return -1;
      } else {
         int result = -1;

         for(int i = 0; i < this.entries.length; ++i) {
            if(this.entries[i].key == key) {
               result = this.entries[i].value;
            }
         }

         return result;
      }
   }
}
