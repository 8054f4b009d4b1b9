/**
 * Mutable record for one pooled effect. kind 0 marks a free slot, and text, when set, is drawn in
 * place of a pixel.
 */
final class Particle {
    public int kind;
    public int x;
    public int y;
    public int velX;
    public int velY;
    public long startTime;
    public int baseY;
    public int baseX;
    public long duration;
    public int frame;
    public int frameStart;
    public int frameCount;
    public int color;
    public String text;

    public Particle() {
        kind = 0;
    }
}
