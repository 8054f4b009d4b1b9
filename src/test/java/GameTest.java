/*
 * Every test uses the one shared emulator game: keep copies the two device records and the unlock
 * level and resets the save in memory, and leave goes to the main menu and puts them back. Tests
 * move the player, run frames and press commands through Emulator, then check the controller's
 * state, the level screen and the bytes in record 0. A private overlay field is read by reflection
 * to see cut scenes and the pause menu.
 */
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The game as it runs: doors, bosses, cut scenes, the pause menu, the main menu and death, through
 * the controller, the level screen and the menus as the program joins them.
 */
public class GameTest {
   private GameStateController game;
   private byte[] savedGame;
   private byte[] savedPrefs;
   private int unlockLevel;

   @Before
   public void keep() {
      game = Emulator.start();
      // A null read means that record did not exist, and leave then keeps whatever the test wrote.
      savedGame = RecordStoreHelper.readRecord(0);
      savedPrefs = RecordStoreHelper.readRecord(1);
      unlockLevel = game.savePrefs.unlockLevel;
      game.saveGame.reset();
   }

   @After
   public void leave() {
      // The level is left before the records are written back.
      Emulator.toMenu();
      if(savedGame != null) {
         RecordStoreHelper.writeRecord(0, savedGame);
      }

      if(savedPrefs != null) {
         RecordStoreHelper.writeRecord(1, savedPrefs);
      }

      game.savePrefs.unlockLevel = unlockLevel;
      game.saveGame.reset();
   }

   /**
    * overlayScreen is private, so reflection reads it; the tests find a cut scene (Game) or the
    * pause menu (MainMenuScreen) there.
    */
   private static Screen overlay(GameScreen screen) {
      try {
         Field field = GameScreen.class.getDeclaredField("overlayScreen");
         field.setAccessible(true);
         return (Screen)field.get(screen);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Decodes record 0 so the checks are on what was stored, not on saveGame in memory.
    */
   private static GameState savedGame() {
      GameState state = new GameState();
      state.fromBytes(RecordStoreHelper.readRecord(0));
      return state;
   }

   @Test
   public void upDoorLeadsToItsTargetLevelAndSavesThere() {
      final GameScreen screen = Emulator.enterLevel(1, 1);
      AnimatedIcon door = (AnimatedIcon)screen.level.portals.elementAt(1);
      assertEquals(2, door.getParam());
      screen.player.setPosition(door.bounds.x, door.bounds.y);
      // Standing in the door for three frames without UP must leave the same screen.
      Emulator.frames(3);
      assertSame("an UP door waits for UP", screen, game.state);
      Emulator.press(0);
      Emulator.release(0);
      Emulator.until("the next level", () -> game.state != screen && game.state instanceof GameScreen);
      // getLevelIndex is one less than saveGame.level: level 2 gives index 1.
      assertEquals(1, ((GameScreen)game.state).getLevelIndex());
      assertEquals(2, game.saveGame.level);
      assertEquals(1, game.saveGame.spawnDoor);
      GameState saved = savedGame();
      assertEquals(2, saved.level);
      assertEquals(1, saved.spawnDoor);
   }

   @Test
   public void touchingTheBossTriggerStartsTheFight() {
      final GameScreen screen = Emulator.enterLevel(28, 1);
      assertNotNull("boss 1 waits in its room", screen.bossController);
      assertEquals(1, screen.bossController.getType());
      assertFalse(screen.bossController.isActive());
      // Moves the player 8 pixels past the boss spawn's x, keeping its own y.
      screen.player.setPosition(screen.level.bossSpawn.bounds.x + 8, screen.player.bounds.y);
      Emulator.until("the boss fight", () -> screen.bossController.isActive());
      assertEquals("doors locked", 1, screen.bossEncounter);
   }

   @Test
   public void firstBossPicksEveryAttackInTurn() {
      Enemy boss = Emulator.enterLevel(27, 1).bossController;
      assertEquals(0, boss.getType());
      boss.activate();
      boolean dash = false;
      // Each round forces state 2 with a stateTime 500 ms old before update; within 200 rounds the
      // boss must reach state 6, the dash.
      for(int i = 0; i < 200 && !dash; ++i) {
         boss.state = 2;
         boss.stateTime = GameSystem.getTimerElapsed(1) - 500L;
         boss.update();
         dash = boss.state == 6;
      }

      assertTrue("the dash", dash);
   }

   @Test
   public void sceneTriggerPlaysItsSceneAndSkipReturnsToPlay() {
      final GameScreen screen = Emulator.enterLevel(1, 1);
      assertEquals(1, screen.level.sceneTrigger.value);
      screen.player.setPosition(screen.level.sceneTrigger.position.x, screen.player.bounds.y);
      // Reaching the trigger's x opens scene 1 over the level and marks it played in the save.
      Emulator.until("scene 1", () -> overlay(screen) instanceof Game);
      assertTrue("marked played", game.saveGame.scenePlayed[1]);
      Emulator.frames(3);
      // Key 7 is the SKIP key the scene's onKeyPressed takes.
      Emulator.tap(7);
      assertNull("SKIP returns to play", overlay(screen));
      Emulator.frames(3);
      // scenePlayed[1] stays set, so standing on the trigger again plays nothing.
      assertNull("not played twice", overlay(screen));
      assertSame(screen, game.state);
   }

   @Test
   public void pauseMenuOpensOnTheSoftKeyAndResumes() {
      GameScreen screen = Emulator.enterLevel(2, 1);
      // With no scene over the level, key 7 opens the pause menu instead; 4 then picks RESUME.
      Emulator.tap(7);
      assertTrue(overlay(screen) instanceof MainMenuScreen);
      Emulator.tap(4);
      assertNull("RESUME", overlay(screen));
      assertSame(screen, game.state);
   }

   @Test
   public void quitFromThePauseMenuWhileTheLoopRunsReachesTheTitle() throws Exception {
      Emulator.enterLevel(2, 1);
      Emulator.tap(7);
      Emulator.tap(0);
      // Presses come from another thread while until runs frames, and a failure there is kept and
      // checked after join.
      final Throwable[] failure = new Throwable[1];
      Thread keys = new Thread(() -> {
         try {
            for(int i = 0; i < 2; ++i) {
               Emulator.press(4);
               Emulator.release(4);
            }
         } catch (Throwable e) {
            failure[0] = e;
         }
      });
      keys.start();
      // Mode 9 of GameMenuScreen is the title screen the quit must reach.
      Emulator.until("the title", () -> game.state instanceof GameMenuScreen && ((GameMenuScreen)game.state).mode == 9);
      keys.join();
      assertNull(failure[0]);
   }

   @Test
   public void equipKeepsTheWieldedWeaponAndPicksTheFirstItem() {
      game.saveGame.subWeaponOwned[2] = true;
      game.saveGame.weaponType = 2;
      game.saveGame.itemCounts[0] = 1;
      GameScreen screen = Emulator.enterLevel(1, 1);
      Player2 player = screen.player;
      screen.changeState("ss_EquipMenu");
      Emulator.tap(4);
      Emulator.tap(4);
      assertEquals("opening and closing the weapon list keeps weapon 2", 2, player.weaponLevel);
      Emulator.tap(1);
      Emulator.tap(4);
      Emulator.tap(4);
      assertEquals("with nothing equipped the list starts on the first item", 0, player.selectedItem);
      Emulator.frame();
   }

   @Test
   public void newGameTakesInitialsAndStartsLevelOne() {
      // With unlockLevel 0 the first choice starts a new game, which must save level 1 although
      // level 5 was set here.
      game.savePrefs.unlockLevel = 0;
      game.saveGame.level = 5;
      Emulator.toMenu();
      Emulator.tap(4);
      assertEquals("initials", 13, ((GameMenuScreen)game.state).mode);
      // These taps pick the initials, which end as BA before 4 confirms them.
      Emulator.tap(0);
      Emulator.tap(3);
      Emulator.tap(4);
      assertTrue(game.state instanceof GameScreen);
      assertEquals(0, ((GameScreen)game.state).getLevelIndex());
      assertEquals("BA", game.saveGame.playerName);
      GameState saved = savedGame();
      assertEquals(1, saved.level);
      assertEquals(1, saved.spawnDoor);
      assertEquals("BA", saved.playerName);
   }

   @Test
   public void continueEntersTheSavedLevel() {
      Emulator.enterLevel(3, 2);
      // Entering level 3 raised unlockLevel above 0, so CONTINUE leads the menu.
      assertTrue(game.savePrefs.unlockLevel > 0);
      Emulator.toMenu();
      // With the save reset in memory, CONTINUE can only get level 3 and door 2 from record 0.
      game.saveGame.reset();
      Emulator.tap(4);
      assertTrue("CONTINUE is the first choice", game.state instanceof GameScreen);
      assertEquals(2, ((GameScreen)game.state).getLevelIndex());
      assertEquals(3, game.saveGame.level);
      assertEquals(2, game.saveGame.spawnDoor);
   }

   @Test
   public void deathPlaysTheDeathSceneAndTryAgainRefills() {
      GameScreen screen = Emulator.enterLevel(2, 1);
      // mp of 1 lets the last check show that TRY AGAIN refills magic as well as hit points.
      game.saveGame.progress.mp = 1;
      screen.player.takeDamage(999999);
      assertTrue(screen.player.isDead());
      Emulator.until("the death scene", () -> game.state instanceof Game);
      // The death scene runs as the state itself, not as an overlay, and hands over to menu mode
      // 4.
      Emulator.until("TRY AGAIN?", () -> game.state instanceof GameMenuScreen);
      assertEquals(4, ((GameMenuScreen)game.state).mode);
      Emulator.tap(4);
      assertTrue(game.state instanceof GameScreen);
      GameScreen retry = (GameScreen)game.state;
      assertEquals(1, retry.getLevelIndex());
      assertEquals(1, game.saveGame.spawnDoor);
      assertFalse(retry.player.isDead());
      assertEquals(game.saveGame.progress.maxHp, retry.player.getCurrentHp());
      assertEquals(game.saveGame.progress.maxMp, retry.player.getCurrentMp());
   }
}
