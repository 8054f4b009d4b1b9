import javax.microedition.lcdui.Graphics;

/**
 * Base for what moves through a level: bounds, speed and facing, and the ground and gravity
 * flags. Subclasses supply the per-frame tick, drawing, and what happens on landing, on hitting a
 * wall and at a stair.
 */
public abstract class Widget {
   // The vertical speed in map pixels per step; Stage adds gravity to it.
   public int index = 0;
   public Rect bounds = new Rect();
   // The horizontal speed in map pixels per step.
   public int layer = 0;
   // True while facing right.
   public boolean enabled = true;
   public boolean noGravity = false;
   public boolean onGround = false;

   public void onFocusChange(int id, boolean focused) {
   }

   public abstract void onLanding();

   public abstract void render(Graphics g, int x, int y);

   public abstract void onWallHit();

   public abstract void handlePointerDown(boolean pressed, Rect area, int value);

   public abstract void handlePointerUp(boolean pressed, Rect area, int value);

   public abstract void tick();

   /**
    * Moves the widget without changing its size.
    */
   public final void setPosition(int x, int y) {
      this.bounds.x = x;
      this.bounds.y = y;
   }
}
