/*
 * Exercises the player in play through the emulator's keys and frames, reading Player2 and the
 * saved PlayerStats after each step. Every test but the slide test enters level 1 through enter(),
 * which resets the save, enters at door 1 and lets five frames settle the player. The @After hook
 * returns to the menu and resets the save again, so changed HP, MP, experience or item counts
 * never reach the next test.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The player in level 1, through the level screen's keys and frames: moving, the weapon against
 * enemies, the equipped item's MP cost, damage and death, and level-ups.
 */
public class PlayerTest {
   @After
   public void leave() {
      Emulator.toMenu();
      // Resetting here as well as in enter() undoes edits the tests make straight to the shared
      // stats and item counts.
      Emulator.start().saveGame.reset();
   }

   private static GameScreen enter() {
      Emulator.start().saveGame.reset();
      GameScreen screen = Emulator.enterLevel(1, 1);
      // The five frames let the player land on the floor before a test reads onGround or its
      // position.
      Emulator.frames(5);
      return screen;
   }

   @Test
   public void playerWalksJumpsAndLandsOnTheSameFloor() {
      Player2 player = enter().player;
      int x = player.bounds.x;
      Emulator.press(3);
      // Holding key 3 for three frames must move the player right.
      Emulator.frames(3);
      Emulator.release(3);
      assertTrue("walks right", player.bounds.x > x);
      Emulator.frames(3);
      int floorY = player.bounds.y;
      assertTrue("standing", player.onGround);
      // A tap of key 0 jumps; the landing must return the player to the y it stood at, so the jump
      // neither sinks into nor rests above the floor.
      Emulator.tap(0);
      assertFalse("off the ground", player.onGround);
      assertTrue("rises", player.bounds.y < floorY);
      Emulator.until("the landing", () -> player.onGround);
      assertEquals("back on the same floor", floorY, player.bounds.y);
   }

   @Test
   public void slideStartsOnTheFloorOnceEarned() {
      GameState saved = Emulator.start().saveGame;
      saved.reset();
      // The flag is set before the level is entered, because the slide must already be earned when
      // the level starts.
      saved.subWeaponFlags[1] = true;
      GameScreen screen = Emulator.enterLevel(2, 1);
      Player2 player = screen.player;
      screen.level.enemies.removeAllElements();
      // The middle of the map in pixels, map width in tiles times tile size over two, keeps the
      // slide away from walls.
      player.setPosition(screen.level.getMapWidth() * screen.level.getTileSize() / 2, player.bounds.y);
      Emulator.frames(5);
      assertTrue("standing", player.onGround);
      Emulator.tap(14);
      // State 30 is the slide that a tap of key 14 starts.
      assertEquals("sliding", 30, player.state);
      assertEquals("the way it faces", player.enabled, player.layer > 0);
      assertTrue(player.layer != 0);
   }

   @Test
   public void swingHitsEnemyInReachOnly() {
      GameScreen screen = enter();
      Player2 player = screen.player;
      int floor = player.bounds.y + player.bounds.height;
      // Two enemies of type 12, one 50 pixels to the right of the player and one 130 pixels to the
      // right, so only the first is within the swing.
      Shot near = new Shot(12, player.bounds.x + 50, 0, false, true, player, screen, 0, -1, 25);
      Shot far = new Shot(12, player.bounds.x + 130, 0, false, true, player, screen, 0, -1, 25);
      // Both stand on the player's floor, so height plays no part in which one is hit.
      near.bounds.y = far.bounds.y = floor - near.bounds.height;
      screen.level.enemies.removeAllElements();
      screen.level.enemies.addElement(near);
      screen.level.enemies.addElement(far);
      int nearX = near.bounds.x, farX = far.bounds.x, health = near.health;
      Emulator.press(4);
      Emulator.release(4);
      // Each frame puts both enemies back at their starting x, so walking neither brings the far
      // one into reach nor takes the near one out; 500 frames bound the wait for the swing to end.
      for(int i = 0; i < 500 && player.isAirborneAttack(); ++i) {
         near.bounds.x = nearX;
         far.bounds.x = farX;
         Emulator.frame();
      }
      assertFalse("the swing ended", player.isAirborneAttack());
      assertTrue("the enemy in reach is hurt", near.health < health);
      assertEquals("the enemy out of reach is not", health, far.health);
   }

   @Test
   public void relicSpellCostsMpAndIsRefusedWithoutEnough() {
      GameScreen screen = enter();
      Player2 player = screen.player;
      PlayerStats stats = Emulator.start().saveGame.progress;
      player.selectedItem = 25;  // JADE CHARM, as the equip screen sets it: alchemy slot 9, spell 11
      int cost = player.subWeapons[11].mpCost;
      assertTrue(cost > 0);
      int mp = stats.mp;
      int shots = screen.level.projectiles.size();
      // Key 16 uses the selected item.
      Emulator.tap(16);
      assertEquals("costs its MP", mp - cost, stats.mp);
      assertEquals("fires", shots + 1, screen.level.projectiles.size());
      // With exactly the cost left, the tap lands while the first throw still runs, so it must be
      // refused and leave MP unchanged.
      stats.mp = cost;
      Emulator.tap(16);
      assertEquals("a throw while throwing is refused and costs nothing", cost, stats.mp);
      // Waits for state 28 so that the next tap is not refused merely because a throw is running.
      Emulator.until("the throw's end", () -> player.state == 28);

      // One MP short of the cost: the tap must neither fire nor spend anything.
      stats.mp = cost - 1;
      shots = screen.level.projectiles.size();
      Emulator.tap(16);
      assertEquals("refused below its cost", cost - 1, stats.mp);
      assertEquals("nothing fired", shots, screen.level.projectiles.size());

      player.selectedItem = 12;
      player.itemCounts[12] = 2;
      Emulator.tap(16);
      // The second tap comes while the first throw is running and is refused, so only one of the
      // two items is used.
      Emulator.tap(16);
      assertEquals("a refused throw keeps the item", 1, player.itemCounts[12]);
   }

   @Test
   public void damageHurtsIsIgnoredWhileHurtAndEnoughKills() {
      Player2 player = enter().player;
      PlayerStats stats = Emulator.start().saveGame.progress;
      int hp = stats.hp;
      player.takeDamage(20);
      // Defense takes a whole percentage off the damage, using integer division: with defense 10,
      // 20 - 20 * 10 / 100 = 18 HP lost.
      assertEquals("defense takes its percentage off", hp - (20 - 20 * stats.defense / 100), stats.hp);
      assertFalse(player.isDead());
      hp = stats.hp;
      player.takeDamage(20);
      assertEquals("no damage while hurt", hp, stats.hp);
      // State 6 is the hurt state; invulnTimer then counts down on the game clock (timer 1), which
      // must keep the player unharmed for at least 900 ms after the hurt ends.
      Emulator.until("the hurt's end", () -> player.state != 6);
      long hurtEnd = GameSystem.getTimerElapsed(1);
      Emulator.until("the invulnerable time's end", () -> player.invulnTimer <= 0L);
      assertTrue("a second without harm", GameSystem.getTimerElapsed(1) - hurtEnd >= 900L);
      // More than the remaining HP kills the player, and HP stops at 0 instead of going negative.
      player.takeDamage(hp + 100);
      assertTrue(player.isDead());
      assertEquals(0, stats.hp);
   }

   @Test
   public void experienceAtTheThresholdRaisesLevelStatsAndRefills() {
      enter();
      PlayerStats stats = Emulator.start().saveGame.progress;
      int vitality = stats.vitality, strength = stats.strength, maxHp = stats.maxHp;
      stats.hp = 1;
      stats.mp = 0;
      // One frame lets the game check the experience: 49 is below the threshold and 50 reaches
      // level 1.
      stats.experience = 49;
      Emulator.frame();
      assertEquals("below the threshold", 0, stats.level);
      stats.experience = 50;
      Emulator.frame();
      assertEquals(1, stats.level);
      // Vitality and strength each rise by 3 to 5 points.
      assertTrue(stats.vitality >= vitality + 3 && stats.vitality <= vitality + 5);
      assertTrue(stats.strength >= strength + 3 && stats.strength <= strength + 5);
      // Max HP follows vitality times nine; vitality 14, for example, gives 126.
      assertEquals(stats.vitality * 9, stats.maxHp);
      assertTrue(stats.maxHp > maxHp);
      assertEquals("refilled", stats.maxHp, stats.hp);
      assertEquals("refilled", stats.maxMp, stats.mp);
   }
}
