import javax.microedition.lcdui.Graphics;

/**
 * One state of the game shown on the canvas: it draws, runs each frame, takes keys, is told when
 * the canvas is hidden and shown again, and is told which GameCore owns it.
 */
interface Screen {
   void paint(Graphics g);

   /**
    * The tests call it once per frame, before paint.
    */
   void update();

   boolean onKeyPressed(int key);

   boolean onKeyReleased(int key);

   void onHide();

   void onShow();

   void onDestroy();

   void setOwner(GameCore owner);
}
