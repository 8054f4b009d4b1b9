import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The world of a level: the tile map and its objects as Stage reads them, movement against the
 * tiles, an enemy's death and rewards, a boss's animation, particles and the bar fade. The level is
 * a small map of this test's own, put in place of level 1's map (94) and objects (95) and entered
 * through the controller, so that GameScreen.initLevel builds its Stage as in play.
 */
public class WorldTest {
   /**
    * In 16 px tiles the map is 176 x 192 px.
    */
   private static final int W = 11;
   private static final int H = 12;

   @After
   public void leave() {
      Emulator.toMenu();
      for(int id = 94; id <= 95; ++id) {
         // Re-enabling and releasing the entries makes level 1 load its shipped files again in
         // later tests.
         RecordStore.setEnabled(id, true);
         RecordStore.releaseResource(id);
      }
   }

   /**
    * Border solid (0x1B), floor rows 10-11 (0x18, as the shipped maps), a one-way ledge (0x08) on
    * row 6 at columns 2-4, a wall (0x1B) at column 9, rows 7-9. 11 x 12 tiles: all of it in view.
    */
   private static int kind(int x, int y) {
      if(y == 0 || x == 0 || x == W - 1 || x == 9 && y >= 7 && y < 10) {
         return 0x1B;
      }

      if(y >= 10) {
         return 0x18;
      }

      return y == 6 && x >= 2 && x <= 4?0x08:0;
   }

   private static byte[] ints(ByteOrder order, int[] values) {
      ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(order);
      for(int value : values) {
         buffer.putInt(value);
      }

      return buffer.array();
   }

   /**
    * Tile map (big-endian): tile size, width, height, frames; tile (3,3) names a frame the tileset
    * lacks.
    */
   private static byte[] map() {
      int[] data = new int[3 + W * H];
      data[0] = 16;
      data[1] = W;
      data[2] = H;
      for(int i = 0; i < W * H; ++i) {
         int kind = kind(i % W, i / W);
         // The tileset frames are 1 for solid, 2 for floor and 3 for ledge. Frame 0 is empty.
         data[3 + i] = kind == 0x1B?1:kind == 0x18?2:kind == 0x08?3:0;
      }

      // This is index 3 + 3 + 3 * 11 = 39, tile (3,3) after the three header ints. It is read back
      // as 9999.
      data[3 + 3 + 3 * W] = 500;
      return ints(ByteOrder.BIG_ENDIAN, data);
   }

   /**
    * Object file (little-endian): 16 bytes ignored, scale, W, H, the kinds, then the objects
    * {type, n, x, y, n extras}, in tiles (scale 16).
    */
   private static byte[] objects() {
      int[][] objects = {
         {0, 5, 1, 8, 1, 1, 2, 0, 0},          // door 1, touch, arrival only
         {1, 5, 6, 8, 2, 1, 2, 2, 1},          // door 2, UP, to level 2 door 1
         {2, 5, 3, 2, 0, 3, 1, 12, -1},        // enemy type 0 (image 12), drop row 3, facing right
         {3, 2, 6, 9, 1, 4},                   // breakable subtype 1 (image 39), drop row 4
         {7, 3, 0, 0, 9, 9, 9},                // unknown type: its extras are skipped
         {4, 1, 5, 1, 1},                      // boss 1 trigger
         {5, 3, 7, 2, 3, 2, 2}                 // scene 3 trigger, 2 x 2
      };
      // The 8 extra ints are 4 ignored (16 bytes), then scale, W, H and the object count.
      int size = 8 + W * H;
      for(int[] object : objects) {
         size += object.length;
      }

      int[] data = new int[size];
      // The first 4 ints stay zero and make up the ignored 16 bytes.
      int at = 4;
      data[at++] = 16;
      data[at++] = W;
      data[at++] = H;
      for(int i = 0; i < W * H; ++i) {
         data[at++] = kind(i % W, i / W);
      }

      data[at++] = objects.length;
      for(int[] object : objects) {
         System.arraycopy(object, 0, data, at, object.length);
         at += object.length;
      }

      return ints(ByteOrder.LITTLE_ENDIAN, data);
   }

   private static void assertBox(int x, int y, int width, int height, Rect box) {
      assertEquals(x + "," + y + " " + width + "x" + height, box.x + "," + box.y + " " + box.width + "x" + box.height);
   }

   /**
    * Builds the test's level in place of level 1; no frame of it has run.
    */
   private static GameScreen loadTestLevel() {
      GameStateController game = Emulator.start();
      game.saveGame.reset();
      // Held in the cache: entering a level releases the least recently used entries.
      RecordStore.findEntry(94).type = 1;
      RecordStore.findEntry(94).data = map();
      // Disabling the entries keeps them from being released before initLevel reads them.
      RecordStore.setEnabled(94, false);
      RecordStore.findEntry(95).type = 1;
      RecordStore.findEntry(95).data = objects();
      RecordStore.setEnabled(95, false);
      return Emulator.loadLevel(1, 1);
   }

   private static GameScreen enterTestLevel() {
      return Emulator.fadeIn(loadTestLevel());
   }

   @Test
   public void levelFilesFillTheMapAndTheObjectLists() {
      GameScreen screen = loadTestLevel();
      Stage level = screen.level;
      assertEquals(W, level.getMapWidth());
      assertEquals(H, level.getMapHeight());
      assertEquals(16, level.getTileSize());
      assertEquals(0x08, level.tiles[3 + 6 * W].kind);
      // amount holds the tile's frame from the map file, 3 for the ledge.
      assertEquals(3, level.tiles[3 + 6 * W].amount);
      assertEquals("a frame past the tileset", 9999, level.tiles[3 + 3 * W].amount);

      assertEquals(2, level.portals.size());
      AnimatedIcon touch = (AnimatedIcon)level.portals.elementAt(0);
      assertEquals(1, touch.getParam());
      assertFalse(touch.needsUpKey());
      // Door 1 at tile (1,8) gives 16,128, two tiles tall.
      assertBox(16, 128, 16, 32, touch.bounds);
      assertEquals(0, touch.target);
      AnimatedIcon up = (AnimatedIcon)level.portals.elementAt(1);
      assertEquals(2, up.getParam());
      assertTrue(up.needsUpKey());
      assertBox(96, 128, 16, 32, up.bounds);
      assertEquals(2, up.target);
      assertEquals(1, up.entry);
      assertEquals("the player is at its entry door", 16, screen.player.bounds.x);

      assertEquals(1, level.enemies.size());
      Shot enemy = (Shot)level.enemies.elementAt(0);
      assertEquals(0, enemy.type);
      assertSame(GameSystem.getImage(12), enemy.frames);
      // The enemy at tile (3,2) gives 48,32.
      assertEquals(48, enemy.bounds.x);
      assertEquals(32, enemy.bounds.y);
      assertTrue("faces right", enemy.enabled);
      // spriteId holds the drop row given in the file.
      assertEquals(3, enemy.spriteId);
      assertEquals(-1, enemy.weaponType);

      assertEquals(1, level.breakables.size());
      AnimatedIcon candle = (AnimatedIcon)level.breakables.elementAt(0);
      assertEquals(1, candle.getParam());
      assertEquals(4, candle.target);
      assertEquals(96, candle.bounds.x);
      // The breakable at tile (6,9) gives 96,144.
      assertEquals(144, candle.bounds.y);

      assertEquals(1, level.bossSpawn.getParam());
      // The trigger sits at tile (5,1), which is 80,16. Its 64 x 112 size is not in the file.
      assertBox(80, 16, 64, 112, level.bossSpawn.bounds);
      // A render is what sets the boss controller's type from the trigger.
      level.bossSpawn.render(Image.createImage(1, 1).getGraphics(), 0, 0);
      assertEquals(1, screen.bossController.getType());
      assertEquals(3, level.sceneTrigger.value);
      // Scene trigger at tile (7,2), 2 x 2 tiles, gives 112,32 and 32 x 32.
      assertBox(112, 32, 32, 32, level.sceneTrigger.position);
      assertTrue(level.pickups.isEmpty());
      assertTrue(level.projectiles.isEmpty());
   }

   @Test
   public void fallingEnemyLandsWalksAndTurnsAtAWall() {
      Stage level = enterTestLevel().level;
      Shot enemy = (Shot)level.enemies.elementAt(0);
      // Layer 0 leaves the enemy idle, so it first falls from row 2.
      enemy.layer = 0;
      for(int i = 0; i < 100 && !enemy.onGround; ++i) {
         level.resolveCollisions(enemy, false, true);
      }

      // The one-way ledge on row 6 holds from above, with its top at 6 * 16 = 96.
      assertEquals("on the ledge (0x08)", 96, enemy.bounds.y + enemy.bounds.height);
      assertEquals(0, enemy.index);
      assertTrue("landing starts the walk", enemy.layer > 0);
      for(int i = 0; i < 200 && enemy.enabled; ++i) {
         level.resolveCollisions(enemy, false, true);
      }

      assertFalse("turned around at the wall", enemy.enabled);
      // The wall at column 9 stops the enemy's right edge at 144.
      assertEquals("stopped at the wall (0x1B)", 9 * 16, enemy.bounds.x + enemy.bounds.width);
      assertEquals("on the floor", 160, enemy.bounds.y + enemy.bounds.height);
      assertTrue(level.isBlockedBy(new Rect(9 * 16, 8 * 16, 16, 16), (byte)0x1B));
      assertFalse(level.isBlockedBy(new Rect(2 * 16 + 2, 2 * 16 + 2, 12, 12), (byte)0x1B));
      // Kind 0x20 goes in the slot just past the map. The last tile's check must not reach it.
      Stage.tileCache[W * H] = new Counter();
      Stage.tileCache[W * H].kind = 0x20;
      assertFalse("a tile left past the map's end", level.isBlockedBy(new Rect((W - 1) * 16, (H - 1) * 16, 16, 16), (byte)0x20));
   }

   @Test
   public void enemyTakesHitsDiesAndRewardsThePlayer() {
      GameScreen screen = enterTestLevel();
      PlayerStats stats = Emulator.start().saveGame.progress;
      final Shot enemy = (Shot)screen.level.enemies.elementAt(0);
      int power = screen.player.getAttackPower();
      int health = enemy.health;
      enemy.takeDamage(power);
      assertFalse("one hit is not enough", enemy.isDying());
      // The number shown is the health the hit took.
      String shown = String.valueOf(health - enemy.health);
      boolean numberShown = false;
      for(Particle particle : screen.getParticles().particles) {
         numberShown |= particle.kind != 0 && shown.equals(particle.text);
      }

      assertTrue("the damage number is shown", numberShown);
      for(int hits = 1; hits < 20 && !enemy.isDying(); ++hits) {
         // A hit during the flash may be ignored, so each new hit waits for the flash to end.
         Emulator.until("the hit flash to end", () -> enemy.flashTime < 0L);
         enemy.takeDamage(power);
      }

      assertTrue(enemy.isDying());
      // After the reset save, experience and score start at 0, so these are this kill's rewards
      // alone.
      assertEquals("type 0 gives 8 experience", 8, stats.experience);
      assertEquals("and 150 score", 150L, stats.score);
      assertEquals("drop row 3 drops item 27", 27, ((AnimatedIcon)screen.level.pickups.elementAt(0)).getParam());
      Emulator.until("the enemy's removal", () -> !screen.level.enemies.contains(enemy));
      assertTrue(enemy.isFinished());
   }

   /**
    * Boss 1's file (30): command 5 crouches (sequence 5, 400 ms), the crouch times out into the
    * leap (12, its timeline's entry 0), and the landing (command 1) ends the leap.
    */
   @Test
   public void bossAnimationFollowsCommandsAndTimeouts() {
      Emulator.start();
      AnimationController boss = new AnimationController();
      assertTrue(boss.load(30));
      AnimationSprite sprite = new AnimationSprite(boss);
      assertFalse("no landing entry while idle", sprite.advanceFrame(1, 0L));
      assertEquals(0, sprite.getSequence());
      assertTrue(sprite.advanceFrame(5, 1000L));
      assertEquals(5, sprite.getSequence());
      // The crouch started at 1000 and lasts 400 ms. At 1400 it goes on, and only after 1400 does
      // it turn into the leap.
      boss.advanceSequence(5, sprite.startTime, 1400L, sprite);
      assertEquals("not before the duration", 5, sprite.getSequence());
      boss.advanceSequence(5, sprite.startTime, 1401L, sprite);
      assertEquals(12, sprite.getSequence());
      // The new sequence starts at the time that was passed in.
      assertEquals(1401L, sprite.startTime);
      sprite.onLanding();
      assertEquals("landing ends the leap", 0, sprite.getSequence());
   }

   @Test
   public void fullParticlePoolStillShowsDamageNumbers() {
      Emulator.start();
      ParticleSystem particles = new ParticleSystem();
      particles.spawnText(0, 0, "12");
      particles.spawnSparks(0, 0);
      assertEquals("12", particles.particles[0].text);
      // After one number and one burst, slot 30 holds a spark (kind 3) and slot 31 is free.
      assertEquals(3, particles.particles[30].kind);
      assertEquals(0, particles.particles[31].kind);
      for(int i = 0; i < 5; ++i) {
         particles.spawnSparks(0, 0);
      }

      for(Particle particle : particles.particles) {
         assertTrue("the pool is full", particle.kind != 0);
      }

      assertEquals("sparks never take a live slot", "12", particles.particles[0].text);
      // With the pool full, a new number takes slot 0.
      particles.spawnText(0, 0, "7");
      assertEquals("7", particles.particles[0].text);
   }

   /**
    * A door's fade-out (GameScreen.startLevelTransition: startDrain with a hold) covers the view and
    * keeps it covered until the hold is over, then reports finished.
    */
   @Test
   public void doorFadeCoversTheViewUntilItFinishes() {
      Rect view = enterTestLevel().level.getViewport();
      TimedBarAnimation fade = new TimedBarAnimation();
      // This is a 200 ms black drain held for 1000 ms. The bars meet by 300 ms, and the fade
      // finishes after 1200 ms.
      fade.startDrain(view, 200L, 0x000000, 1000L);
      // The image reaches the view's far corner, so the offset view fits inside it.
      Image image = Image.createImage(view.x + view.width, view.y + view.height);
      int[] pixel = new int[1];
      sleepUntil(300L, fade);
      fade.paint(image.getGraphics());
      image.getRGB(pixel, 0, 1, view.x + view.width / 2, view.y + view.height / 2, 1, 1);
      assertEquals("the bars meet in the middle", 0, pixel[0] & 0xFFFFFF);
      assertFalse("held", fade.isFinished());
      sleepUntil(1300L, fade);
      fade.paint(image.getGraphics());
      assertTrue(fade.isFinished());
   }

   private static void sleepUntil(long elapsed, TimedBarAnimation fade) {
      // The wait reads timer 1, the clock that fade.startTime comes from.
      while(GameSystem.getTimerElapsed(1) - fade.startTime < elapsed) {
         try {
            Thread.sleep(10L);
         } catch (InterruptedException e) {
            throw new RuntimeException(e);
         }
      }
   }
}
