/*
 * Keeps three settings and ten SaveHeader records and turns them into a byte array and back
 * through Data streams. fromBytes writes into the records the constructor created rather than
 * making new ones, so the pair always works on the same ten objects. Any exception in either
 * direction is rethrown unchecked through sneakyThrow.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

final class SaveData {
    int soundSetting;
    int classicMusic;
    int unlockLevel;
    SaveHeader[] entries;

    public SaveData() {
        // Ten entries, matching the ten records that toBytes writes and fromBytes reads.
        entries = new SaveHeader[10];
        for (int i = 0; i < 10; i++) {
            entries[i] = new SaveHeader();
        }
    }

    /**
     * Layout: soundSetting, classicMusic and unlockLevel as big-endian ints, then ten SaveHeader
     * records. fromBytes must read them in the same order.
     */
    public final byte[] toBytes() {
        byte[] bytes = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeInt(soundSetting);
            dos.writeInt(classicMusic);
            dos.writeInt(unlockLevel);

            for (int i = 0; i < 10; i++) {
                entries[i].writeTo(dos);
            }

            dos.flush();

            bytes = baos.toByteArray();

            dos.close();
            baos.close();
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
        return bytes;
    }

    /**
     * A too-short array makes a read throw EOFException, which is rethrown unchecked. Fields and
     * records read before the failure keep their new values.
     */
    public final void fromBytes(byte[] data) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            soundSetting = dis.readInt();
            classicMusic = dis.readInt();
            unlockLevel = dis.readInt();

            for (int i = 0; i < 10; i++) {
                entries[i].readFrom(dis);
            }

            dis.close();
            bais.close();
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because generic types are erased, the cast is not checked at run time and the original
        // exception propagates. The return type only lets callers write throw in front of the
        // call.
        throw (T) thrown;
    }
}
