import javax.microedition.lcdui.Graphics;

/**
 * Base for on-screen controls with bounds, a draw layer and focus or selection flags. Subclasses
 * supply update, drawing, input and teardown.
 */
public abstract class Widget {
   public int index = 0;
   public Rect bounds = new Rect();
   public int layer = 0;
   public boolean enabled = true;
   public boolean selected = false;
   public boolean visible = false;

   public void onFocusChange(int id, boolean focused) {
   }

   public abstract void update();

   public abstract void render(Graphics g, int x, int y);

   public abstract void reset();

   public abstract void handlePointerDown(boolean pressed, Rect area, int value);

   public abstract void handlePointerUp(boolean pressed, Rect area, int value);

   public abstract void dispose();

   /**
    * Moves the widget without changing its size.
    */
   public final void setPosition(int x, int y) {
      this.bounds.x = x;
      this.bounds.y = y;
   }
}
