/*
 * Tests the resource cache: GameSystem's getters over RecordStore entries, the shipped index
 * metainfo.bin, and the timers behind the game clock. Text tests write their own bytes into an
 * entry's raw data and release it afterwards. Other tests note whether an entry was already loaded
 * and release only what they loaded themselves. The timer tests run on a timer of their own and
 * copy the timer arrays back afterwards. The index test reads every listed id as its kind and then
 * checks that every needed id is listed.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The resource cache (GameSystem over RecordStore) with the shipped index and data, and the timers
 * the game clock rests on.
 */
public class ResourceTest {
   /**
    * An id that the index does not list.
    */
   private static final int UNLISTED = 9999;
   /**
    * Ids read as one whole string rather than split into lines.
    */
   private static final int[] STRINGS = {238, 239, 241, 242, 243, 255, 256};
   // Text lines by id: the lines the code reads (data.md section 1).
   private static final int[][] LINES = {{237, 9}, {244, 4}, {245, 10}, {246, 6}, {247, 3}, {248, 3}, {249, 6},
      {250, 8}, {251, 2}, {252, 2}, {253, 2}, {254, 1}, {257, 39}, {258, 39}, {259, 28}};

   /**
    * An entry counts as loaded when it holds any of its three forms: the cached object, the parsed
    * value or the raw bytes.
    */
   private static boolean loaded(int id) {
      ResourceEntry entry = RecordStore.findEntry(id);
      return entry.cached != null || entry.parsed != null || entry.data != null;
   }

   /**
    * The text lines of a listed id whose cache entry is given these bytes as raw data.
    */
   private static String[] lines(int id, String text) {
      ResourceEntry entry = RecordStore.findEntry(id);
      entry.type = 1;
      // Type 1 with fresh raw data and no parsed value makes getTextLines split these bytes
      // instead of returning an earlier parse.
      entry.data = text.getBytes();
      entry.parsed = null;
      try {
         return GameSystem.getTextLines(id);
      } finally {
         // Releasing in finally means a later read loads the shipped file again, even if the split
         // throws.
         RecordStore.releaseResource(id);
      }
   }

   /**
    * For example, 95 gives (95 - 93) % 3 = 2 and is raw, while 96 gives 0 and is not; the ids 93 +
    * 3k are required separately in the index test.
    */
   private static boolean isRaw(int id) {
      // Boss files, then tile map 94 + 3(n-1) and objects 95 + 3(n-1) of levels 1..31.
      return id >= 30 && id <= 34 || id >= 94 && id <= 185 && (id - 93) % 3 != 0;
   }

   private static boolean isSound(int id) {
      return id >= 186 && id <= 226;
   }

   private static boolean contains(int[] ids, int id) {
      for(int i = 0; i < ids.length; ++i) {
         if(ids[i] == id) {
            return true;
         }
      }

      return false;
   }

   @Test
   public void textLinesAndStringsFollowTheFileAndKindsDoNotMix() {
      Emulator.start();
      // The text is split at CR LF, lone CR or LF, and each line is trimmed, so " first " becomes
      // "first" and the blank line stays as an empty string.
      assertArrayEquals("split on LF, trimmed", new String[]{"first", "second", "", "last"}, lines(254, " first \r\nsecond\r\n\r\nlast"));
      assertArrayEquals("CR only, final newline adds an empty line", new String[]{"a", "b", ""}, lines(254, "a\rb\r"));
      ResourceEntry entry = RecordStore.findEntry(254);
      entry.type = 1;
      entry.data = " whole\nfile ".getBytes();
      // getString returns the whole text unchanged, with its outer spaces and its line break.
      assertEquals(" whole\nfile ", GameSystem.getString(254));
      RecordStore.releaseResource(254);

      // An unlisted id gives null from every getter rather than throwing.
      assertNull(GameSystem.getImage(UNLISTED));
      assertNull(GameSystem.getFont(UNLISTED));
      assertNull(GameSystem.getRawBytes(UNLISTED));
      assertNull(GameSystem.getTextLines(UNLISTED));
      assertNull(GameSystem.getString(UNLISTED));

      // Entry 258 may already be held by the running game, so it is released afterwards only if
      // this test loaded it.
      boolean held = loaded(258);
      try {
         assertNotNull(GameSystem.getTextLines(258));
         // Once an id has been read as text lines, it is not also handed out as an image or a
         // font.
         assertNull("an id read as text lines is no image", GameSystem.getImage(258));
         assertNull("nor a font", GameSystem.getFont(258));
      } finally {
         if(!held) {
            RecordStore.releaseResource(258);
         }
      }
   }

   @Test
   public void garbageCollectionReleasesTheLeastRecentlyUsedAndKeepsPinned() {
      Emulator.start();
      while(RecordStore.entryCount() > 0) {
         ;
      }

      // Disabling release pins entry 87; releasable is saved first so it can be restored in
      // finally.
      int pinned = 87;
      boolean releasable = RecordStore.findEntry(pinned).releasable;
      int[] ids = new int[17];
      Sprite[] sprites = new Sprite[ids.length];
      RecordStore.setEnabled(pinned, false);
      try {
         Sprite hud = GameSystem.getImage(pinned);
         // Images 43 to 59 are loaded after the pinned one, which makes the pinned entry the least
         // recently used of all.
         for(int i = 0; i < ids.length; ++i) {
            ids[i] = 43 + i;
            sprites[i] = GameSystem.getImage(ids[i]);
         }

         // After the collection, released counts how many of the earliest loaded ids were dropped
         // from the front of the list.
         GameSystem.collectGarbage();
         int released = 0;
         while(released < ids.length && !loaded(ids[released])) {
            ++released;
         }
         assertTrue("some are released", released > 0);
         assertTrue("the most recently used stay", released < ids.length);
         // Every id after the first one still loaded must also be loaded, so release follows the
         // order of use.
         for(int i = released; i < ids.length; ++i) {
            assertTrue("only the least recently used go: " + ids[i], loaded(ids[i]));
         }
         assertSame("the pinned entry stays, though used first", hud, GameSystem.getImage(pinned));

         // A released image is loaded again as a new Sprite with the same number of frames.
         Sprite again = GameSystem.getImage(ids[0]);
         assertNotNull("a released entry loads again", again);
         assertNotSame(sprites[0], again);
         assertEquals(sprites[0].getFrameCount(), again.getFrameCount());
      } finally {
         RecordStore.setEnabled(pinned, releasable);
         RecordStore.releaseResource(pinned);
         for(int i = 0; i < ids.length; ++i) {
            RecordStore.releaseResource(ids[i]);
         }
      }
   }

   /**
    * Runs the body on a timer of its own and then puts every timer back as it was, the game's
    * clock (timer 1) included.
    */
   private static void withOwnTimer(TimerBody body) throws InterruptedException {
      // The timer count and copies of both arrays are saved, because createTimer, removeTimer and
      // the pause calls change them.
      int count = GameSystem.timerCount;
      long[] starts = GameSystem.startTimes.clone();
      long[] paused = GameSystem.pausedAt.clone();
      int timer = GameSystem.createTimer();
      // A new timer takes the next free index, which equals the old count.
      assertEquals(count, timer);
      try {
         body.run(timer);
         GameSystem.removeTimer();
         assertEquals("a removed timer reads -1", -1L, GameSystem.getTimerElapsed(timer));
      } finally {
         // Restoring the count and both arrays puts every timer back, including timer 1, even if
         // the body failed.
         GameSystem.timerCount = count;
         System.arraycopy(starts, 0, GameSystem.startTimes, 0, starts.length);
         System.arraycopy(paused, 0, GameSystem.pausedAt, 0, paused.length);
      }
   }

   private interface TimerBody {
      void run(int timer) throws InterruptedException;
   }

   /**
    * Reads taken 150 ms apart may still differ by up to 2 ms.
    */
   private static void assertStill(String what, long expected, long actual) {
      assertTrue(what + ": " + expected + " became " + actual, Math.abs(actual - expected) <= 2L);
   }

   @Test
   public void pausedTimerStandsStillAndResumesWhereItStopped() throws InterruptedException {
      Emulator.start();
      withOwnTimer(timer -> {
         long fresh = GameSystem.getTimerElapsed(timer);
         Thread.sleep(100L);
         assertTrue("runs", GameSystem.getTimerElapsed(timer) - fresh >= 100L);
         GameSystem.pauseTimer(timer);
         // Once paused, the elapsed time must stay where it was while the thread sleeps.
         long stopped = GameSystem.getTimerElapsed(timer);
         Thread.sleep(150L);
         assertStill("paused", stopped, GameSystem.getTimerElapsed(timer));
         GameSystem.resumeTimer(timer);
         // Resuming continues from the stopped value rather than jumping ahead by the time spent
         // paused.
         assertTrue("resumes where it stopped", GameSystem.getTimerElapsed(timer) - stopped < 50L);
         Thread.sleep(100L);
         assertTrue("runs again", GameSystem.getTimerElapsed(timer) - stopped >= 100L);

         GameSystem.pauseTimer(timer);
         // A reset brings the elapsed time back to about where a new timer starts, even though the
         // timer was paused.
         GameSystem.resetTimer(timer);
         assertTrue("a reset starts afresh", Math.abs(GameSystem.getTimerElapsed(timer) - fresh) < 50L);
         Thread.sleep(50L);
         assertTrue("and runs", GameSystem.getTimerElapsed(timer) - fresh >= 50L);

         // timerCount is one past the last timer; the calls on it are ignored, and reading it, or
         // reading -1, gives -1.
         int missing = GameSystem.timerCount;
         GameSystem.pauseTimer(missing);
         GameSystem.resumeTimer(missing);
         GameSystem.resetTimer(missing);
         assertEquals(-1L, GameSystem.getTimerElapsed(missing));
         assertEquals(-1L, GameSystem.getTimerElapsed(-1));
      });
   }

   @Test
   public void pauseAllAndResumeAllStopAndRestartTheTimers() throws InterruptedException {
      Emulator.start();
      withOwnTimer(timer -> {
         GameSystem.pauseAllTimers();
         long stopped = GameSystem.getTimerElapsed(timer);
         Thread.sleep(150L);
         assertStill("all stand still", stopped, GameSystem.getTimerElapsed(timer));
         GameSystem.resumeAllTimers();
         assertTrue("resume from where they stopped", GameSystem.getTimerElapsed(timer) - stopped < 50L);
         Thread.sleep(50L);
         assertTrue("and run", GameSystem.getTimerElapsed(timer) - stopped >= 50L);
         GameSystem.resetTimer(timer);
         // After the reset the timer is running, so the following resumeAllTimers must not move
         // it.
         long running = GameSystem.getTimerElapsed(timer);
         GameSystem.resumeAllTimers();
         assertStill("a running timer is left as it runs", running, GameSystem.getTimerElapsed(timer));
      });
   }

   @Test
   public void everyIndexedResourceLoadsAsItsKind() throws IOException {
      Emulator.start();
      Map<Integer, Integer> lineCounts = new HashMap<Integer, Integer>();
      for(int i = 0; i < LINES.length; ++i) {
         lineCounts.put(LINES[i][0], LINES[i][1]);
      }

      Set<Integer> listed = new HashSet<Integer>();
      // The index is read as big-endian ints: a count, then for each entry its id, frame width and
      // frame height.
      DataInputStream index = new DataInputStream(ResourceTest.class.getResourceAsStream("/metainfo.bin"));
      for(int count = index.readInt(); count > 0; --count) {
         int id = index.readInt();
         int frameWidth = index.readInt();
         int frameHeight = index.readInt();
         listed.add(id);
         String what = "resource " + id;
         boolean held = loaded(id);
         try {
            // Ids 0 and 1 are fonts, and a font needs a positive height.
            if(id == 0 || id == 1) {
               assertTrue(what, GameSystem.getFont(id).getHeight() > 0);
            } else if(isRaw(id)) {
               byte[] data = GameSystem.getRawBytes(id);
               assertTrue(what, data != null && data.length > 0);
            } else if(contains(STRINGS, id)) {
               String text = GameSystem.getString(id);
               assertTrue(what, text != null && text.trim().length() > 0);
               // Id 255 must hold a line break.
               assertTrue("the unlock message has a line break", id != 255 || text.indexOf('\n') >= 0);
            } else if(lineCounts.containsKey(id)) {
               String[] lines = GameSystem.getTextLines(id);
               int needed = lineCounts.get(id);
               // Each text must have at least as many lines as the code reads, and every one of
               // those lines must be non-empty.
               assertTrue(what + " has " + needed + " lines", lines != null && lines.length >= needed);
               for(int i = 0; i < needed; ++i) {
                  assertTrue(what + " line " + i, lines[i].length() > 0);
               }
            } else if(isSound(id)) {
               byte[] midi = RecordStore.loadResource("/" + id);
               // A Standard MIDI File begins with the four bytes "MThd".
               assertTrue(what + " is a Standard MIDI File", midi != null && midi.length > 4 && new String(midi, 0, 4, "ISO-8859-1").equals("MThd"));
            } else {
               byte[] png = RecordStore.loadResource("/" + id);
               assertNotNull(what, png);
               Image image = Image.createImage(png, 0, png.length);
               Sprite sprite = GameSystem.getImage(id);
               // A frame size of 0 in the index means the whole image is one frame.
               int width = frameWidth > 0?frameWidth:image.getWidth();
               int height = frameHeight > 0?frameHeight:image.getHeight();
               assertEquals(what, width, sprite.getWidth());
               assertEquals(what, height, sprite.getHeight());
               assertTrue(what + " frames divide the image", image.getWidth() % width == 0 && image.getHeight() % height == 0);
               // The frame count is columns times rows: a 64 x 32 image with 16 x 16 frames gives
               // 4 * 2 = 8.
               assertEquals(what, image.getWidth() / width * (image.getHeight() / height), sprite.getFrameCount());
               assertTrue(what, sprite.getFrameCount() >= 1);
            }
         } catch (RuntimeException e) {
            // Turns any runtime error into a failure that names the resource id.
            throw new AssertionError(what + ": " + e, e);
         } finally {
            // Releases only what this loop loaded and what the cache allows to be released, so
            // pinned or already held entries stay.
            if(!held && RecordStore.findEntry(id).releasable) {
               RecordStore.releaseResource(id);
            }
         }
      }
      index.close();

      for(int id = 0; id <= 259; ++id) {
         // Needed are the fonts, the raw files, the ids 93 + 3k up to 183, the strings, the text
         // lines, and the sounds except 187 and 196.
         boolean needed = id <= 1 || isRaw(id) || id >= 93 && id <= 183 && (id - 93) % 3 == 0 || contains(STRINGS, id)
            || lineCounts.containsKey(id) || isSound(id) && id != 187 && id != 196;
         assertTrue("the index lists " + id, !needed || listed.contains(id));
      }
   }
}
