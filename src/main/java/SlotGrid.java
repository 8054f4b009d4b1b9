// holds a fixed number of slots
final class SlotGrid {
	public Slot[] slots;
	public Rect viewBounds;
	public Rect contentBounds;
	public int scrollX;
	public int scrollY;

	// constructor
	public SlotGrid(int numSlots) {
		viewBounds = new Rect();
		contentBounds = new Rect();
		// Slot entries start null; the caller fills them.
		slots = new Slot[numSlots];
	}
}
