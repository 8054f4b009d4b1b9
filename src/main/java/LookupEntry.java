/**
 * One key and value pair of a LookupTable or drop table.
 */
final class LookupEntry {
   /**
    * Both fields are 0 until set; nothing here checks them.
    */
   int key;
   int value;
}
