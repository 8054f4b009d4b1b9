/*
 * Writes GameState and SaveData through RecordStoreHelper and reads them back into new objects,
 * comparing the fields that were set. The last test writes a save record cut to half its length
 * and checks that the save screen shows an error text and keeps the controller's existing
 * GameState. The whole record is written back afterwards.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Saved games and settings on the emulator's record store, through RecordStoreHelper as the game
 * writes them (record 0 the game state, record 1 the settings and score table).
 */
public class SaveTest {
   @Test
   public void savedGameSurvivesWriteAndRead() {
      Emulator.start();
      GameState state = new GameState();
      state.level = 7;
      state.spawnDoor = 2;
      state.difficulty = 1;
      state.itemCounts[3] = 12;
      state.bossDefeated[2] = true;
      state.playerName = "ABC";
      state.progress.level = 4;
      state.progress.experience = 321;
      state.progress.hp = 17;
      // This score is beyond the int range, so it only survives if the full 64-bit value is
      // stored.
      state.progress.score = 123456789012L;
      assertTrue(RecordStoreHelper.writeRecord(0, state.toBytes()));
      assertTrue(RecordStoreHelper.recordExists(0));

      GameState read = new GameState();
      read.fromBytes(RecordStoreHelper.readRecord(0));
      assertEquals(7, read.level);
      assertEquals(2, read.spawnDoor);
      assertEquals(1, read.difficulty);
      assertEquals(12, read.itemCounts[3]);
      assertTrue(read.bossDefeated[2]);
      assertEquals("ABC", read.playerName);
      assertEquals(4, read.progress.level);
      assertEquals(321, read.progress.experience);
      assertEquals(17, read.progress.hp);
      // maxHp is never set here; whatever the new GameState holds must come back unchanged.
      assertEquals(state.progress.maxHp, read.progress.maxHp);
      assertEquals(123456789012L, read.progress.score);
   }

   @Test
   public void settingsAndScoreTableSurviveWriteAndRead() {
      Emulator.start();
      SaveData prefs = new SaveData();
      prefs.soundSetting = 2;
      prefs.classicMusic = 1;
      prefs.unlockLevel = 3;
      // A score entry in the middle of the table, so it round-trips at its own index and not only
      // as the first entry.
      prefs.entries[5].name = "XYZ";
      prefs.entries[5].score = 4500L;
      assertTrue(RecordStoreHelper.writeRecord(1, prefs.toBytes()));

      SaveData read = new SaveData();
      read.fromBytes(RecordStoreHelper.readRecord(1));
      assertEquals(2, read.soundSetting);
      assertEquals(1, read.classicMusic);
      assertEquals(3, read.unlockLevel);
      assertEquals("XYZ", read.entries[5].name);
      assertEquals(4500L, read.entries[5].score);
   }

   @Test
   public void startUpRefusesTruncatedSaveAndShowsError() {
      GameStateController game = Emulator.start();
      GameState kept = game.saveGame;
      // A fresh GameState's bytes are cut to half their length to make a record that ends partway
      // through.
      byte[] whole = new GameState().toBytes();
      byte[] truncated = new byte[whole.length / 2];
      System.arraycopy(whole, 0, truncated, 0, truncated.length);
      RecordStoreHelper.writeRecord(0, truncated);
      try {
         // Building the screen reads record 0; the truncated data must give an error text.
         SaveScreen screen = new SaveScreen(game);
         assertNotNull("the error text is shown", screen.text);
         // The controller must still hold the same GameState object, so a failed read does not
         // replace the game in memory.
         assertSame(kept, game.saveGame);
      } finally {
         // The full record is written back in finally so that later tests load a valid save.
         RecordStoreHelper.writeRecord(0, whole);
      }
   }
}
