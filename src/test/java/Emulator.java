import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;

/**
 * Starts the game once for the whole test run the way the README's start does, in MicroEmulator's
 * headless device with an in-memory record store, and waits until the licence splash has handed
 * over to the game canvas and its screen controller.
 */
final class Emulator {
   private static boolean started = false;

   static synchronized GameStateController start() {
      if(!started) {
         started = true;
         org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "game.jad", "MainMidlet"});
      }

      waitFor("the game canvas", () -> controller() != null);
      return controller();
   }

   static GameStateController controller() {
      return GameCanvas.instance == null?null:(GameStateController)GameCanvas.instance.currentState;
   }

   static void waitFor(String what, BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 20000L;
      while(!condition.getAsBoolean()) {
         if(System.currentTimeMillis() > end) {
            fail("timed out waiting for " + what);
         }

         try {
            Thread.sleep(20L);
         } catch (InterruptedException e) {
            throw new RuntimeException(e);
         }
      }
   }

   /**
    * Presses and releases the key of a command (GameCanvas.keyCodes index) as the device does.
    */
   static void tap(int command) {
      GameCanvas.instance.keyPressed(GameCanvas.keyCodes[command]);
      GameCanvas.instance.keyReleased(GameCanvas.keyCodes[command]);
   }

   private Emulator() {
   }
}
