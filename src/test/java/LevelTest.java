/*
 * Plays levels through the emulator, checking the player's state in each. Each test resets the
 * saved game, enters a level at a door and advances frames while holding keys, then reads the
 * player and the level directly. The @After hook goes back to the menu, so the next test starts
 * from the same place.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Playing a level through the controller, the level screen and the player, as the game joins them.
 */
public class LevelTest {
   @After
   public void leave() {
      Emulator.toMenu();
   }

   @Test
   public void levelLoadsWithThePlayerOnTheFloorAtTheEntryDoor() {
      GameStateController game = Emulator.start();
      // The reset comes before entering, so the level starts from fresh progress and not from what
      // an earlier test left behind.
      game.saveGame.reset();
      GameScreen screen = Emulator.enterLevel(1, 1);
      // Five frames let the player settle before onGround is read.
      Emulator.frames(5);
      Player2 player = screen.player;
      assertTrue("standing", player.onGround);
      AnimatedIcon door = (AnimatedIcon)screen.level.portals.elementAt(0);
      assertEquals(1, door.getParam());
      assertTrue(Stage.intersects(door.bounds, player.bounds));
      // Probes a strip one pixel high just under the player's feet against tile kind 0x18.
      assertTrue("the floor is under the feet", screen.level.isBlockedBy(new Rect(player.bounds.x, player.bounds.y + player.bounds.height, player.bounds.width, 1), (byte)0x18));
   }

   @Test
   public void stairsClimbUpToTheLedgeAndBackDown() {
      Emulator.start().saveGame.reset();
      GameScreen screen = Emulator.enterLevel(2, 1);
      final Player2 player = screen.player;
      // With the enemies gone, nothing can hit the player off the staircase mid-climb.
      screen.level.enemies.removeAllElements();
      // Puts the player's feet at y 160 at x 96, where holding key 0 starts the climb.
      player.setPosition(96, 160 - player.bounds.height);
      player.enabled = true;
      Emulator.frames(5);
      Emulator.press(0);
      Emulator.frame();
      assertTrue("climbing", player.onStairs);
      Emulator.until("the top", () -> !player.onStairs && player.onGround);
      Emulator.release(0);
      // The top of these stairs is the ledge, with its left edge at x 160 and the feet at y 80.
      assertEquals("on the ledge", 160, player.bounds.x);
      assertEquals(80, player.bounds.y + player.bounds.height);
      player.enabled = false;
      // Twelve frames pass before key 1 is pressed to climb down.
      Emulator.frames(12);
      Emulator.press(1);
      Emulator.frame();
      assertTrue("climbing down", player.onStairs);
      Emulator.until("the floor", () -> !player.onStairs && player.onGround && player.bounds.y + player.bounds.height == 160);
      Emulator.release(1);
      assertTrue("at the staircase's foot", player.bounds.x < 96);
   }
}
