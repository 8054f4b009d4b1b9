/*
 * Startup screen that brings the record store and the GameStateController's save data into
 * agreement, stopping at the first failure. When the store is unsupported or any step fails, an
 * error message is shown in a ScrollableText. Otherwise update switches straight to gs_Intro. Keys
 * 4 and 12 also go to gs_Intro and key 7 shuts down, so the player can continue without saving.
 */
import javax.microedition.lcdui.Graphics;

final class SaveScreen implements Screen, Combatant {
   protected ScrollableText text;
   protected GameStateController game;

   /**
    * An existing record n is read. Otherwise, current defaults are written. Record 0 holds game state and record 1 holds
    * preferences.
    */
   private boolean syncSaveData() {
      // saveGame is replaced only after fromBytes succeeds, so a record that fails to parse leaves
      // the current state as it was and ends the sync with false.
      if(RecordStoreHelper.recordExists(0)) {
         GameState state = new GameState();

         try {
            state.fromBytes(RecordStoreHelper.readRecord(0));
         } catch (Exception e) {
            System.out.println("error loading savegame");
            return false;
         }

         this.game.saveGame = state;
      } else {
         try {
            // A refused write and a thrown error both fail the sync, and record 1 is then never
            // touched.
            if(!RecordStoreHelper.writeRecord(0, this.game.saveGame.toBytes())) {
               return false;
            }
         } catch (Exception e) {
            System.out.println("Couldn't store savegame");
            return false;
         }
      }

      if(RecordStoreHelper.recordExists(1)) {
         SaveData prefs = new SaveData();

         try {
            prefs.fromBytes(RecordStoreHelper.readRecord(1));
         } catch (Exception e) {
            System.out.println("error loading saveprefs");
            return false;
         }

         this.game.savePrefs = prefs;
         // Loaded preferences take effect at once: their sound setting is applied to GameSystem.
         GameSystem.setSoundSetting(this.game.savePrefs.soundSetting);
         return true;
      } else {
         try {
            return RecordStoreHelper.writeRecord(1, this.game.savePrefs.toBytes());
         } catch (Exception e) {
            System.out.println("Couldn't store saveprefs");
            return false;
         }
      }
   }

   public SaveScreen(GameCore core) {
      this.game = (GameStateController)core;
      this.text = null;
      Rect bounds = GameSystem.getScreenBounds();
      // Short-circuit: without record store support syncSaveData never runs and the error text is
      // shown.
      if(RecordStoreHelper.isSupported() && this.syncSaveData()) {
         ;
      } else {
         String message = "ERROR: COULD NOT ALLOCATE " + 5 + "K BYTES TO SAVE SETTINGS. PLEASE FREE UP MORE MEMORY.\n\nPRESS OK TO CONTINUE WITHOUT SAVING.";
         this.text = new ScrollableText(bounds, '\uffff', 16711680, GameSystem.getFont(1));
         this.text.setText(message);
      }
   }

   public final void setOwner(GameCore core) {
   }

   public final void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, GameSystem.getScreenWidth(), GameSystem.getScreenHeight());
      if(this.text != null) {
         this.text.paint(g);
      }

   }

   public final void update() {
      // Waits while the error text is shown; with no text, the first update moves on to gs_Intro.
      if(this.text != null) {
         ;
      } else {
         this.game.changeState("gs_Intro");
      }
   }

   public final boolean onKeyPressed(int key) {
      // Scroll keys move the error text but still return false below, since only keys 4, 12 and 7
      // are consumed.
      if(this.text != null && (key == 0 || key == 1 || key == 9 || key == 15)) {
         this.text.scroll(key);
      }

      if(key == 4 || key == 12) {
         this.game.changeState("gs_Intro");
         return true;
      } else if(key == 7) {
         this.game.shutdown();
         return true;
      } else {
         return false;
      }
   }

   public final boolean onKeyReleased(int key) {
      return false;
   }

   public final void onShow() {
   }

   public final void onHide() {
   }

   public final void onDestroy() {
   }
}
