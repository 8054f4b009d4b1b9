/*
 * Static services shared by the game: screen size from the canvas, random numbers, typed access to
 * resources, one MIDI player at a time, and up to ten pausable millisecond timers. The constructor
 * stores the canvas, computes the screen bounds, sets the resource root and starts timer 0, and
 * the timer methods index arrays it creates. Each public resource getter looks an id up with
 * findEntry and stamps it from accessCounter. It claims an untyped entry (type 0) for its own kind
 * and keeps the loaded object on the entry, so later calls reuse it. Sound and timer state lives
 * in static fields that the getters read back.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameSystem extends RecordStore {
   private static Canvas canvas;
   private static Random random;
   private static int soundSetting;
   /**
    * Rebuilt only by the constructor and refreshBounds; getScreenBounds returns this same Rect, so
    * a caller that changes the returned Rect changes it for every other caller.
    */
   private static Rect screenBounds = null;
   /**
    * -1 means no sound is recorded; stopSound(true) sets it back to -1 after releasing the
    * resource.
    */
   protected static int currentSoundId;
   private static boolean soundIsEffect;
   private static int soundLoops;
   public static int timerCount;
   /**
    * Start value of each timer in milliseconds, indexed by timer id; slot 0 is the base timer set
    * up by the constructor.
    */
   public static long[] startTimes;
   /**
    * 0 marks a running timer; any other value is the currentTimeMillis at which that timer was
    * paused.
    */
   public static long[] pausedAt;
   private static Player currentPlayer;

   /**
    * Sets timerCount to 1 so that timer 0 exists; until this runs the timer arrays are not
    * allocated.
    */
   public GameSystem(Canvas gameCanvas, String root) throws IOException {
      canvas = gameCanvas;
      screenBounds = new Rect(0, 0, getScreenWidth(), getScreenHeight());
      setRoot(root);
      Object pendingEntry = null;
      long loadTime = 0L;
      Object pendingData = null;
      long uptime = GameScreen.getUptime();
      startTimes = new long[10];
      pausedAt = new long[10];
      startTimes[0] = uptime;
      pausedAt[0] = 0L;
      timerCount = 1;
   }

   public static int getScreenWidth() {
      return canvas == null?0:canvas.getWidth();
   }

   public static int getScreenHeight() {
      // Height comes from GameCanvas.getGameHeight rather than Canvas.getHeight, so the canvas
      // must be a GameCanvas; with no canvas both sizes are 0.
      return canvas == null?0:((GameCanvas)canvas).getGameHeight();
   }

   public static void setLeftLabel(String label) {
      ((GameCanvas)canvas).setLeftLabel(label);
   }

   public static void setRightLabel(String label) {
      ((GameCanvas)canvas).setRightLabel(label);
   }

   /**
    * Waits 100 ms, ignoring an interrupt, and then builds a new Rect, so anyone still holding the
    * old Rect keeps the old size.
    */
   public static void refreshBounds() {
      try {
         Thread.sleep(100L);
      } catch (Exception e) {
         ;
      }

      screenBounds = new Rect(0, 0, getScreenWidth(), getScreenHeight());
   }

   public static Rect getScreenBounds() {
      return screenBounds;
   }

   /**
    * Inclusive on both ends in either argument order. The mask clears the sign bit, so the
    * remainder is never negative; e.g. min 3 and max 7 give a range of 5 and results from 3 to 7.
    */
   public static int randomInt(int min, int max) {
      if(min > max) {
         int swap = min;
         min = max;
         max = swap;
      }

      int result;
      return result = (random.nextInt() & Integer.MAX_VALUE) % Math.abs(max - min + 1) + min;
   }

   /**
    * Type 2 marks an image entry. The Sprite is built on the first request and cached on the
    * entry, and an entry already claimed as another type yields null.
    */
   public static Sprite getImage(int id) {
      ResourceEntry entry;
      if((entry = findEntry(id)) == null) {
         return null;
      } else {
         entry.lastAccess = accessCounter++;
         if(entry.type == 0) {
            entry.type = 2;
            entry.cached = new Sprite(id);
            return (Sprite)entry.cached;
         } else if(entry.type == 2) {
            return (Sprite)entry.cached;
         } else {
            System.out.println("getImage could not cast file " + id + " to image, already cast as " + entry.type);
            return null;
         }
      }
   }

   /**
    * Same claim-and-cache pattern as getImage, with type 4 for fonts.
    */
   public static Font getFont(int id) {
      ResourceEntry entry;
      if((entry = findEntry(id)) == null) {
         return null;
      } else {
         entry.lastAccess = accessCounter++;
         if(entry.type == 0) {
            entry.type = 4;
            entry.cached = new Font(id);
            return (Font)entry.cached;
         } else if(entry.type == 4) {
            return (Font)entry.cached;
         } else {
            System.out.println("getFont could not cast file " + id + " to font, already cast as " + entry.type);
            return null;
         }
      }
   }

   /**
    * Type 1 claims only an untyped entry, but the bytes are returned whatever the type: they are
    * loaded from the path "/" plus id on first need and kept on the entry.
    */
   public static byte[] getRawBytes(int id) {
      ResourceEntry entry;
      if((entry = findEntry(id)) == null) {
         return null;
      } else {
         entry.lastAccess = accessCounter++;
         if(entry.type == 0) {
            entry.type = 1;
         }

         if(entry.data == null) {
            entry.data = loadResource("/" + id);
         }

         return entry.data;
      }
   }

   /**
    * Type 6 marks text lines. The bytes are decoded with the platform default charset and split
    * once, then dropped so that only the String array stays cached.
    */
   public static String[] getTextLines(int id) {
      ResourceEntry entry;
      if((entry = findEntry(id)) == null) {
         return null;
      } else {
         entry.lastAccess = accessCounter++;
         if(entry.type == 0) {
            entry.type = 6;
         }

         if(entry.parsed == null) {
            if(entry.data == null) {
               entry.data = loadResource("/" + id);
            }

            entry.parsed = splitLines(new String(entry.data));
            entry.data = null;
         }

         return (String[])entry.parsed;
      }
   }

   /**
    * Splits on line feeds and trims each line, which also strips a carriage return left before
    * each line feed. Text with no line feed at all has its carriage returns turned into line feeds
    * first, so CR-only text still splits.
    */
   private static String[] splitLines(String text) {
      int lineCount = 0;
      if(text.indexOf(10) == -1) {
         text = text.replace('\r', '\n');
      }

      int searchFrom = 0;

      // Counts line feeds plus one: indexOf returns -1 at the end, which makes searchFrom 0 and
      // stops the loop. For "a", LF, "b", LF the count is 3, so a trailing line feed yields a
      // final empty line.
      do {
         searchFrom = text.indexOf(10, searchFrom) + 1;
         ++lineCount;
      } while(searchFrom != 0);

      String[] lines = new String[lineCount];
      int start = 0;

      for(int line = 0; line < lineCount; ++line) {
         int newline;
         if((newline = text.indexOf(10, start)) == -1) {
            lines[line] = text.substring(start).trim();
         } else {
            lines[line] = text.substring(start, newline).trim();
         }

         // After the last line newline is -1 and start becomes 0, which is harmless because the
         // loop ends there.
         start = newline + 1;
      }

      return lines;
   }

   /**
    * Type 5 marks a string; it is decoded with the platform default charset and cached in parsed,
    * and the raw bytes are dropped.
    */
   public static String getString(int id) {
      ResourceEntry entry;
      if((entry = findEntry(id)) == null) {
         return null;
      } else {
         entry.lastAccess = accessCounter++;
         if(entry.type == 0) {
            entry.type = 5;
         }

         if(entry.parsed == null) {
            if(entry.data == null) {
               entry.data = loadResource("/" + id);
            }

            entry.parsed = new String(entry.data);
            entry.data = null;
         }

         return (String)entry.parsed;
      }
   }

   /**
    * Setting 0 stops the current player without releasing its resource, so the cached Player stays
    * on its entry.
    */
   public static void setSoundSetting(int setting) {
      soundSetting = setting;
      if(soundSetting == 0) {
         stopSound(false);
      }

   }

   public static int getSoundSetting() {
      return soundSetting;
   }

   /**
    * Reuses the Player cached on the entry, or else creates a MIDI player from the resource stream
    * "/" plus id. The entry is then marked not releasable. If creation throws, null is cached and
    * returned.
    */
   private static Player loadPlayer(int id) {
      ResourceEntry entry;
      if((entry = findEntry(id)) == null) {
         System.out.println("playsound could not find resource with id " + id);
         return null;
      } else {
         Player player;
         if((player = (Player)entry.cached) == null) {
            try {
               player = Manager.createPlayer(entry.getClass().getResourceAsStream("/" + id), "audio/midi");
            } catch (Exception e) {
               System.out.println("loadSound " + id + " error " + e);
            }
         }

         entry.cached = player;
         entry.releasable = false;
         return player;
      }
   }

   public static void playSound(int id, int loops, boolean effect) {
      // Setting 0 mutes everything, 2 plays only effects and 1 only music. The
      // check runs again before start because stopSound can change state in between.
      if(soundSetting != 0 && (soundSetting != 2 || effect) && (soundSetting != 1 || !effect)) {
         try {
            // Stops the previous sound first, so currentPlayer holds at most one Player. The id,
            // kind and loop count are recorded before loading, so the getters report this request
            // even if loading fails.
            stopSound(false);
            currentSoundId = id;
            soundIsEffect = effect;
            soundLoops = loops;
            Player player;
            if((player = loadPlayer(id)) == null) {
               System.out.println("playsound could not get Player for " + id);
               return;
            }

            // realize and setLoopCount run even when the repeated check below skips start, and the
            // player is still kept as currentPlayer.
            player.realize();
            player.setLoopCount(loops);
            if(soundSetting != 0 && (soundSetting != 2 || effect) && (soundSetting != 1 || !effect)) {
               player.start();
            }

            currentPlayer = player;
         } catch (Exception e) {
            System.out.println("playSound " + id + " error " + e);
         }

      }
   }

   /**
    * Deallocates and forgets the current player, ignoring errors. Only with release true is the
    * resource released and currentSoundId reset. With no current player nothing happens at all,
    * even with release true.
    */
   public static void stopSound(boolean release) {
      if(currentPlayer != null) {
         try {
            currentPlayer.deallocate();
         } catch (Exception e) {
            ;
         }

         currentPlayer = null;
         if(release) {
            releaseResource(currentSoundId);
            currentSoundId = -1;
         }

      }
   }

   public static int getCurrentSoundId() {
      return currentSoundId;
   }

   public static boolean isSoundEffect() {
      return soundIsEffect;
   }

   public static int getSoundLoops() {
      return soundLoops;
   }

   public static long getTimerValue() {
      return getTimerElapsed(0);
   }

   /**
    * Returns -1 once all ten slots are used; otherwise it returns the next free id, which is 1 for
    * the first timer created after the constructor.
    */
   public static int createTimer() {
      if(timerCount == startTimes.length) {
         return -1;
      } else {
         long now = getTimerValue();
         int timer = timerCount;
         startTimes[timerCount] = now;
         pausedAt[timerCount++] = 0L;
         return timer;
      }
   }

   public static void resetTimer(int timer) {
      if(timer >= 0 && timer < timerCount) {
         startTimes[timer] = getTimerValue();
         pausedAt[timer] = 0L;
      }

   }

   /**
    * Returns -1 for an unknown id. While a timer is paused, currentTimeMillis cancels out and the
    * result is pausedAt minus start: a timer started at 1000 and paused at 4000 reads 3000 at any
    * later moment.
    */
   public static long getTimerElapsed(int timer) {
      if(timer >= 0 && timer < timerCount) {
         return pausedAt[timer] != 0L?System.currentTimeMillis() - (startTimes[timer] + System.currentTimeMillis() - pausedAt[timer]):System.currentTimeMillis() - startTimes[timer];
      } else {
         return -1L;
      }
   }

   /**
    * Overwrites any earlier pause time, so pausing an already paused timer moves its frozen
    * reading forward.
    */
   public static void pauseTimer(int timer) {
      if(timer < 0 || timer >= timerCount) {
         return;
      }

      pausedAt[timer] = System.currentTimeMillis();
   }

   /**
    * Shifts the start by the paused span, so the reading resumes where it froze: start 1000,
    * paused at 4000 and resumed at 6000 gives start 3000, which reads 3000 at that moment.
    */
   public static void resumeTimer(int timer) {
      if(timer < 0 || timer >= timerCount) {
         return;
      }

      if(pausedAt[timer] == 0L) {
         return;
      }

      long start = startTimes[timer];
      long pausedFor = System.currentTimeMillis() - pausedAt[timer];
      startTimes[timer] = start + pausedFor;
      pausedAt[timer] = 0L;
   }

   /**
    * Uses one timestamp for all timers and skips those already paused, so they keep their earlier
    * freeze point.
    */
   public static void pauseAllTimers() {
      long now = System.currentTimeMillis();

      for(int timer = 0; timer < timerCount; ++timer) {
         if(pausedAt[timer] == 0L) {
            pausedAt[timer] = now;
         }
      }

   }

   /**
    * Same start shift as resumeTimer, using one shared now; running timers are left as they are.
    */
   public static void resumeAllTimers() {
      long now = System.currentTimeMillis();

      for(int timer = 0; timer < timerCount; ++timer) {
         if(pausedAt[timer] == 0L) {
            continue;
         }

         long start = startTimes[timer];
         long pausedFor = now - pausedAt[timer];
         startTimes[timer] = start + pausedFor;
         pausedAt[timer] = 0L;
      }

   }

   /**
    * Drops the most recently created timer, not a chosen id, and clears its slot.
    */
   public static void removeTimer() {
      --timerCount;
      startTimes[timerCount] = 0L;
      pausedAt[timerCount] = 0L;
   }

   /**
    * Reverses the four bytes, e.g. 0x11223344 becomes 0x44332211; the final mask discards the bits
    * that sign extension adds when a negative value is shifted.
    */
   public static int swapEndian(int value) {
      return ((value & 255) << 24) + ((value & '\uff00') << 8) + ((value & 16711680) >> 8) + (value >> 24 & 255);
   }

   public static void collectGarbage() {
      int attempts = 0;

      while(entryCount() > 0 && attempts++ < 10) {
         ;
      }

      // Follows System.gc with a 100 ms sleep and a yield, ignoring any interruption.
      System.gc();

      try {
         Thread.sleep(100L);
         Thread.yield();
      } catch (Exception e) {
         ;
      }
   }

   public static boolean releaseResource(int id) {
      return RecordStore.releaseResource(id);
   }

   static {
      // Defaults before construction: sound setting 1, no current sound or player, and timerCount
      // 0, so no timer id is valid until the constructor runs.
      random = new Random();
      soundSetting = 1;
      currentSoundId = -1;
      soundIsEffect = false;
      soundLoops = -1;
      timerCount = 0;
      currentPlayer = null;
   }
}
