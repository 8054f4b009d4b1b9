import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.fail;

/**
 * Starts the game once for the whole test run the way the README's start does, in MicroEmulator's
 * headless device with an in-memory record store. Once the licence splash has handed over to the
 * game canvas, the canvas's own frame loop is ended, and the tests run the frames themselves (update,
 * then paint) and press keys on the screen controller, so that every step is theirs.
 */
final class Emulator {
   private static GameStateController game;
   private static Graphics screen;

   /**
    * Synchronized and run once per JVM; later calls return the same controller.
    */
   static synchronized GameStateController start() {
      if(game == null) {
         // "--rms memory" gives an in-memory record store, so saves last only for the run.
         org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "game.jad", "MainMidlet"});
         // Sleeps rather than running frames, because the canvas's own loop still runs until
         // endLoop.
         waitFor("the game canvas", () -> GameCanvas.instance != null && GameCanvas.instance.isShown());
         endLoop(GameCanvas.instance);
         // Read after the loop has ended, so no canvas frame runs past this point.
         game = (GameStateController)GameCanvas.instance.currentState;
         screen = Image.createImage(GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight()).getGraphics();
         // The paint that showing the canvas asked for is over before the first update.
         paint();
         GameCanvas.instance.serviceRepaints();
      }

      return game;
   }

   /**
    * Ends the canvas's loop after the frame it is running, as a quit does, and waits for its thread.
    * A quit's own call then finds the exit already asked for and leaves the MIDlet running.
    */
   private static void endLoop(GameCanvas canvas) {
      try {
         canvas.exitRequested = true;
         Field thread = GameCanvas.class.getDeclaredField("gameThread");
         thread.setAccessible(true);
         ((Thread)thread.get(canvas)).join();
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Draws the canvas on MicroEmulator's event thread, where GameCanvas.run has every paint done,
    * after all that is queued there, and waits for it; a failure in the drawing fails the test.
    */
   private static void paint() {
      // The array and the latch carry the result back from the event thread.
      final Throwable[] failure = new Throwable[1];
      final CountDownLatch painted = new CountDownLatch(1);
      MainMidlet.display.callSerially(() -> {
         try {
            GameCanvas.instance.paint(screen);
         } catch (Throwable e) {
            failure[0] = e;
         } finally {
            painted.countDown();
         }
      });
      try {
         if(!painted.await(20L, TimeUnit.SECONDS)) {
            fail("timed out waiting for the paint");
         }
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }

      // Errors, assertion failures among them, are rethrown unchanged.
      if(failure[0] instanceof Error) {
         throw (Error)failure[0];
      }

      if(failure[0] != null) {
         throw (RuntimeException)failure[0];
      }
   }

   /**
    * One frame of the game loop: the screen's update, then its drawing.
    */
   static void frame() {
      game.update();
      paint();
      try {
         // A short sleep lets timer 1 move on between frames, so timed steps advance.
         Thread.sleep(10L);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   static void frames(int count) {
      for(int i = 0; i < count; ++i) {
         frame();
      }
   }

   /**
    * Runs frames until the condition holds, failing after 20 seconds.
    */
   static void until(String what, BooleanSupplier condition) {
      poll(what, condition, Emulator::frame);
   }

   static void waitFor(String what, BooleanSupplier condition) {
      poll(what, condition, () -> {
         try {
            Thread.sleep(20L);
         } catch (InterruptedException e) {
            throw new RuntimeException(e);
         }
      });
   }

   private static void poll(String what, BooleanSupplier condition, Runnable step) {
      long end = System.currentTimeMillis() + 20000L;
      // Checked before each step, so a condition that already holds runs no frame.
      while(!condition.getAsBoolean()) {
         if(System.currentTimeMillis() > end) {
            // fail throws, which ends the loop.
            fail("timed out waiting for " + what);
         }

         step.run();
      }
   }

   /**
    * Key presses and releases by command (GameCanvas.keyCodes index), as the canvas hands them on.
    */
   static void press(int command) {
      game.onKeyPressed(command);
   }

   static void release(int command) {
      game.onKeyReleased(command);
   }

   static void tap(int command) {
      press(command);
      // The update in this frame sees the key still held.
      frame();
      release(command);
   }

   /**
    * Enters a level through the controller, as a new game or a door does; no frame of it has run.
    */
   static GameScreen loadLevel(int level, int door) {
      // Set before changeState so that the new level starts from them.
      game.saveGame.level = level;
      game.saveGame.spawnDoor = door;
      game.changeState("level");
      return (GameScreen)game.state;
   }

   /**
    * Enters a level and runs it until the fade-in is over and the player can move.
    */
   static GameScreen enterLevel(int level, int door) {
      return fadeIn(loadLevel(level, door));
   }

   static GameScreen fadeIn(final GameScreen screen) {
      until("the level's fade-in", () -> screen.fadeEffect.isFinished());
      return screen;
   }

   /**
    * Leaves any level for the main menu, so that no level is left running.
    */
   static void toMenu() {
      game.changeState("gs_Menu");
   }

   private Emulator() {
   }
}
