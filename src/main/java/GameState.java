/*
 * Holds one save slot's game progress in public fields and turns it into a byte array and back.
 * The constructor allocates the fixed-length flag and count arrays, then reset() fills them with
 * new-game values. reset only writes into those arrays and never reallocates them, so their
 * lengths stay fixed for the object's life. toBytes and fromBytes go through the same fields in
 * the same order with DataOutputStream and DataInputStream, so that order is the byte layout, and
 * a new field must go in at the same place in both. Checked I/O exceptions are rethrown unchecked.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

final class GameState implements Combatant {
    public boolean allUnlocked;
    public byte difficulty;
    public int spawnDoor;
    public int level;
    /**
     * reset replaces this with a new PlayerStats, so a reference taken before a reset no longer
     * follows this state.
     */
    public PlayerStats progress;
    public boolean[] subWeaponOwned;
    public int weaponType;
    public boolean[] relicFound;
    public int subWeaponIndex;
    public boolean facingRight;
    public boolean[] alchemyUnlocked;
    public int itemSlot;
    public int selectedItem;
    public boolean[] itemFound;
    /**
     * reset fills every slot with -1. InventoryScreen lists an item only when the avatar's count
     * at that index is 0 or more, so -1 there means the item is not listed.
     */
    public int[] itemCounts;
    public boolean[] scenePlayed;
    public boolean[] bossDefeated;
    public boolean[] subWeaponFlags;
    public String playerName;

    public GameState() {
        this.subWeaponOwned = new boolean[9];
        this.relicFound = new boolean[14];
        this.alchemyUnlocked = new boolean[10];
        this.itemFound = new boolean[39];
        this.itemCounts = new int[21];
        this.scenePlayed = new boolean[12];
        this.bossDefeated = new boolean[5];
        this.subWeaponFlags = new boolean[3];
        // The arrays must exist before this call, because reset writes into them without
        // allocating.
        reset();
    }

    /**
     * New-game values. Only subWeapon 0 is owned. Every relic is marked found and the player faces
     * right, while alchemy, items, scenes and bosses start cleared.
     */
    public final void reset() {
        this.allUnlocked = false;
        this.spawnDoor = 1;
        this.level = 1;
        this.progress = new PlayerStats();
        this.progress.reset();
        this.subWeaponOwned[0] = true;
        this.weaponType = 0;
        for (int i = 1; i < 9; i++)
            this.subWeaponOwned[i] = false;

        this.relicFound[0] = true;
        this.subWeaponIndex = 0;
        this.facingRight = true;
        for (int i = 1; i < 14; i++)
            this.relicFound[i] = true;

        this.alchemyUnlocked[0] = false;
        this.itemSlot = 0;
        for (int i = 1; i < 10; i++)
            this.alchemyUnlocked[i] = false;

        for (int i = 0; i < 21; i++)
            this.itemCounts[i] = -1;

        this.selectedItem = -1;
        for (int i = 0; i < 39; i++)
            this.itemFound[i] = false;

        for (int i = 0; i < 12; i++)
            this.scenePlayed[i] = false;

        for (int i = 0; i < 5; i++)
            this.bossDefeated[i] = false;

        for (int i = 0; i < 3; i++)
            this.subWeaponFlags[i] = false;

        // writeUTF stores this three-space name as a 2-byte length followed by 3 bytes.
        this.playerName = "   ";
    }

    /**
     * Not counting progress and the name, the layout is 94 booleans at 1 byte each, 1 byte for
     * difficulty and 27 ints at 4 bytes each (6 single ints plus 21 item counts), 203 bytes in
     * all.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(byteOutput);
        try {
            dataOutput.writeBoolean(this.allUnlocked);
            this.progress.writeTo(dataOutput);
            dataOutput.writeByte(this.difficulty);
            dataOutput.writeInt(this.spawnDoor);
            dataOutput.writeInt(this.level);
            int i;
            for (i = 0; i < 9; i++)
                dataOutput.writeBoolean(this.subWeaponOwned[i]);

            for (i = 0; i < 14; i++)
                dataOutput.writeBoolean(this.relicFound[i]);

            for (i = 0; i < 10; i++)
                dataOutput.writeBoolean(this.alchemyUnlocked[i]);

            dataOutput.writeInt(this.weaponType);
            dataOutput.writeInt(this.subWeaponIndex);
            dataOutput.writeInt(this.itemSlot);
            dataOutput.writeInt(this.selectedItem);
            dataOutput.writeBoolean(this.facingRight);
            for (i = 0; i < 39; i++)
                dataOutput.writeBoolean(this.itemFound[i]);

            for (i = 0; i < 21; i++)
                dataOutput.writeInt(this.itemCounts[i]);

            for (i = 0; i < 12; i++)
                dataOutput.writeBoolean(this.scenePlayed[i]);

            for (i = 0; i < 5; i++)
                dataOutput.writeBoolean(this.bossDefeated[i]);

            for (i = 0; i < 3; i++)
                dataOutput.writeBoolean(this.subWeaponFlags[i]);

            dataOutput.writeUTF(this.playerName);
            // Flushed before toByteArray so every written byte is in the buffer when it is copied
            // out.
            dataOutput.flush();
            byte[] gameStateBytes = byteOutput.toByteArray();
            dataOutput.close();
            byteOutput.close();
            return gameStateBytes;
        } catch (Exception e) {
            // rethrow never returns. Writing throw keeps the compiler satisfied that this branch
            // does not fall through without a return value.
            throw rethrow(e);
        }
    }

    /**
     * Fields are assigned as they are read. If the array ends early, an EOFException escapes
     * unchecked, the fields read before it are already overwritten and the later ones keep their
     * old values. Bytes past the end of the layout are ignored.
     */
    public final void fromBytes(byte[] gameStateBytes) {
        ByteArrayInputStream byteInput = new ByteArrayInputStream(gameStateBytes);
        DataInputStream dataInput = new DataInputStream(byteInput);
        try {
            this.allUnlocked = dataInput.readBoolean();
            // Relies on readFrom consuming exactly the bytes that progress.writeTo produced.
            // Otherwise every later field is read from the wrong offset.
            this.progress.readFrom(dataInput);
            this.difficulty = dataInput.readByte();
            this.spawnDoor = dataInput.readInt();
            this.level = dataInput.readInt();
            int i;
            for (i = 0; i < 9; i++)
                this.subWeaponOwned[i] = dataInput.readBoolean();

            for (i = 0; i < 14; i++)
                this.relicFound[i] = dataInput.readBoolean();

            for (i = 0; i < 10; i++)
                this.alchemyUnlocked[i] = dataInput.readBoolean();

            this.weaponType = dataInput.readInt();
            this.subWeaponIndex = dataInput.readInt();
            this.itemSlot = dataInput.readInt();
            this.selectedItem = dataInput.readInt();
            this.facingRight = dataInput.readBoolean();
            for (i = 0; i < 39; i++)
                this.itemFound[i] = dataInput.readBoolean();

            for (i = 0; i < 21; i++)
                this.itemCounts[i] = dataInput.readInt();

            for (i = 0; i < 12; i++)
                this.scenePlayed[i] = dataInput.readBoolean();

            for (i = 0; i < 5; i++)
                this.bossDefeated[i] = dataInput.readBoolean();

            for (i = 0; i < 3; i++)
                this.subWeaponFlags[i] = dataInput.readBoolean();

            // readUTF expects the 2-byte length prefix that writeUTF wrote.
            this.playerName = dataInput.readUTF();
            dataInput.close();
            byteInput.close();
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased and unchecked, so nothing is checked at run time. At call sites
        // T is inferred as an unchecked type, which lets a checked exception pass through without
        // a throws clause.
        throw (T) thrown;
    }
}
