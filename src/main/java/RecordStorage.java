/**
 * Keeps each record key in its own record store of the device ("save0", "save1"), one record each.
 */
final class RecordStorage {
   private static javax.microedition.rms.RecordStore open(int key, boolean create) throws Exception {
      // Key 0 uses the store "save0" and key 1 uses "save1".
      return javax.microedition.rms.RecordStore.openRecordStore("save" + key, create);
   }

   /**
    * Creates the record when needed, then overwrites it. Returns the bytes written, or -1.
    */
   static int writeBytes(int key, byte[] value) {
      try {
         javax.microedition.rms.RecordStore store = open(key, true);
         // The first record added to a store gets id 1, so later writes replace record 1.
         if(store.getNumRecords() == 0) {
            store.addRecord(value, 0, value.length);
         } else {
            store.setRecord(1, value, 0, value.length);
         }

         store.closeRecordStore();
         return value.length;
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * The stored bytes, or null when there are none.
    */
   static byte[] readBytes(int key) {
      try {
         // The store is not created here: a missing store throws, and that reads as null.
         javax.microedition.rms.RecordStore store = open(key, false);
         byte[] value = store.getNumRecords() == 0?null:store.getRecord(1);
         store.closeRecordStore();
         return value;
      } catch (Exception e) {
         return null;
      }
   }

   static boolean recordExists(int key) {
      // Reads the whole record just to test whether it exists.
      return readBytes(key) != null;
   }

   private RecordStorage() {
   }
}
