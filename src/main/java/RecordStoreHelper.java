/**
 * Static class that passes record calls on to the record storage.
 */
public final class RecordStoreHelper {
    /**
     * write to system. this will create a new record if needed
     * @param recordKey the key to write
     * @param value the value to assign to the key
     * @return true if all bytes of the value were written
     */
    public static boolean writeRecord(int recordKey, byte[] value) {
        // The write counts as successful only when the byte count returned equals the full length
        // of value; a null value throws here.
        return RecordStorage.writeBytes(recordKey, value) == value.length;
    }

    /**
     * read a record from system
     * @param recordKey the key to read
     * @return the bytes stored under the key
     */
    public static byte[] readRecord(int recordKey) {
        return RecordStorage.readBytes(recordKey);
    }

    /**
     * @return always true
     */
    public static boolean isSupported() {
        return true;
    }

    /**
     * @param recordKey the key to look for
     * @return true if a record is stored under the key
     */
    public static boolean recordExists(int recordKey) {
        return RecordStorage.recordExists(recordKey);
    }

    private RecordStoreHelper() {}
}
