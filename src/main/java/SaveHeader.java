import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One high-score entry: a name and a score. The byte layout is the field order used in writeTo
 * and readFrom.
 */
final class SaveHeader {
    public String name;
    public long score;

    public SaveHeader() {
        this.name = "";
        this.score = 0L;
    }

    /**
     * Copy constructor; Strings are immutable, so sharing the name is enough.
     */
    public SaveHeader(SaveHeader saveSummary) {
        this.name = saveSummary.name;
        this.score = saveSummary.score;
    }

    /**
     * Stream failures leave this method unchecked, through rethrow.
     */
    public final void writeTo(DataOutputStream dataOutput) {
        try {
            dataOutput.writeUTF(this.name);
            dataOutput.writeLong(this.score);
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    /**
     * Must read fields in the same order writeTo writes them.
     */
    public final void readFrom(DataInputStream dataInput) {
        try {
            this.name = dataInput.readUTF();
            this.score = dataInput.readLong();
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
