// a kind tag paired with an amount
final class Counter {
    /**
     * Both fields start at zero.
     */
    public byte kind;
    public int amount;

    public Counter() {
        kind = 0;
        amount = 0;
    }
}
