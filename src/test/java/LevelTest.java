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
      game.saveGame.reset();
      GameScreen screen = Emulator.enterLevel(1, 1);
      Emulator.frames(5);
      Player2 player = screen.player;
      assertTrue("standing", player.visible);
      AnimatedIcon door = (AnimatedIcon)screen.level.portals.elementAt(0);
      assertEquals(1, door.getParam());
      assertTrue(Stage.intersects(door.bounds, player.bounds));
      assertTrue("the floor is under the feet", screen.level.isBlockedBy(new Rect(player.bounds.x, player.bounds.y + player.bounds.height, player.bounds.width, 1), (byte)0x18));
   }
}
