/*
 * Menu screen: setOwner builds a seven-row ListBox below a top margin, and paint clears the screen
 * and draws the list. onKeyPressed passes navigation keys to the list and turns a confirmed row's
 * value into a GameCore state change or a shutdown. In restricted mode the equip and inventory
 * rows become placeholders valued -1, which a confirm ignores.
 */
import javax.microedition.lcdui.Graphics;

final class MainMenuScreen implements Screen {
   protected ListBox menu;
   protected GameCore manager;
   protected boolean restricted;

   /**
    * restricted is set before setOwner because setOwner reads it to choose the rows.
    */
   public MainMenuScreen(GameCore core, boolean restricted) {
      if(this.manager == null) {
         this.manager = core;
      }

      this.restricted = restricted;
      this.setOwner(core);
   }

   /**
    * Keeps the first core it was given; each call builds a fresh ListBox and sets the right label
    * again.
    */
   public final void setOwner(GameCore core) {
      if(this.manager == null) {
         this.manager = core;
      }

      int offset = 10;
      // Keeps the list at least 50 px tall: with height 55 the offset drops from 10 to 5, which
      // leaves an area height of 50.
      if(GameSystem.getScreenHeight() - 10 < 50) {
         offset = GameSystem.getScreenHeight() - 50;
      }

      Rect screen;
      (screen = new Rect(GameSystem.getScreenBounds())).y += offset;
      Rect area;
      (area = screen).height -= offset;
      int fontId;
      // Screens narrower than 177 px use font 1.
      if(GameSystem.getScreenWidth() < 177) {
         fontId = 1;
      } else {
         fontId = 0;
      }

      this.menu = new ListBox(area, '\uffff', 16711935, GameSystem.getFont(fontId));
      this.menu.addEntry("RESUME", 0);
      this.menu.addEntry("STATS", 1);
      if(!this.restricted) {
         this.menu.addEntry("EQUIP", 2);
         this.menu.addEntry("INVENTORY", 3);
      } else {
         this.menu.addEntry("UNAVAILABLE", -1);
         this.menu.addEntry("UNAVAILABLE", -1);
      }

      this.menu.addEntry("HELP", 4);
      this.menu.addEntry("OPTIONS", 5);
      this.menu.addEntry("QUIT", 6);
      GameSystem.setRightLabel("BACK");
   }

   public final void paint(Graphics g) {
      // Fills with whatever colour g currently holds.
      g.fillRect(0, 0, GameSystem.getScreenWidth(), GameSystem.getScreenHeight());
      // 17 is Graphics.TOP | Graphics.HCENTER.
      this.menu.paint(g, 17);
   }

   public final void update() {
   }

   public final void onShow() {
   }

   public final void onHide() {
   }

   public final boolean onKeyPressed(int key) {
      switch(key) {
      // These keys play effect 225 and then fall through into default, which passes the key to the
      // list.
      case 0:
      case 1:
      case 9:
      case 15:
         GameSystem.playSound(225, 1, true);
      default:
         this.menu.handleKey(key);
         return false;
      case 4:
      case 12:
         // The handleKey result is the value of the chosen row; placeholder rows give -1 and reach
         // default.
         switch(this.menu.handleKey(key)) {
         case 0:
            this.manager.shutdown();
            return true;
         case 1:
            this.manager.changeState("ss_stats");
            return true;
         case 2:
            this.manager.changeState("ss_EquipMenu");
            return true;
         case 3:
            this.manager.changeState("ss_InventoryMenu");
            return true;
         case 4:
            this.manager.changeState("gs_Help");
            return true;
         case 5:
            this.manager.changeState("gs_Options");
            return true;
         case 6:
            this.manager.changeState("gs_QuitConfirm");
            return true;
         default:
            return false;
         }
      case 7:
         this.manager.shutdown();
         return true;
      }
   }

   public final boolean onKeyReleased(int key) {
      return false;
   }

   public final void onDestroy() {
   }
}
