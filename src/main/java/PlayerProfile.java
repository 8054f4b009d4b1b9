/**
 * Bundles a mode, two int slots, flags, and the Inventory, Equipment and Skills objects, each
 * built with this profile.
 */
final class PlayerProfile {
    int mode;
    int[] slots;

    Inventory inventory;
    Equipment equipment;
    Skills skills;

    int flags;

    public PlayerProfile(Game game) {
        slots = new int[2];
        inventory = new Inventory(this);
        equipment = new Equipment(this);
        skills = new Skills(this);
    }
}
