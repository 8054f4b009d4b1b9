import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Player;

/**
 * The game's resource cache, not the device's record store: one ResourceEntry for each id that the
 * index file lists, and the frame size of each image. Each resource is the class-path file
 * "/" + id. The index is a big-endian int count, then count times: id, frame width, frame height
 * (0, 0 for a whole image or a resource that is no image).
 */
class RecordStore {
   /**
    * Parallel arrays: index i in all three belongs to the same id.
    */
   private static ResourceEntry[] entries = new ResourceEntry[0];
   private static int[] frameWidths = new int[0];
   private static int[] frameHeights = new int[0];
   static long accessCounter = 0L;

   protected RecordStore() {
   }

   static void setRoot(String root) throws IOException {
      InputStream in = RecordStore.class.getResourceAsStream(root);
      if(in == null) {
         throw new IOException("no resource index " + root);
      }

      DataInputStream data = new DataInputStream(in);
      try {
         int count = data.readInt();
         ResourceEntry[] list = new ResourceEntry[count];
         int[] widths = new int[count];
         int[] heights = new int[count];
         for(int i = 0; i < count; ++i) {
            list[i] = new ResourceEntry();
            list[i].key = data.readInt();
            widths[i] = data.readInt();
            heights[i] = data.readInt();
         }

         // Swapped in only after the whole index has been read, so a short index throws
         // EOFException and the old index stays.
         entries = list;
         frameWidths = widths;
         frameHeights = heights;
      } finally {
         data.close();
      }
   }

   private static int indexOf(int id) {
      // Linear scan; when an id appears twice, the first entry wins.
      for(int i = 0; i < entries.length; ++i) {
         if(entries[i].key == id) {
            return i;
         }
      }

      return -1;
   }

   static ResourceEntry findEntry(int id) {
      int i = indexOf(id);
      return i < 0?null:entries[i];
   }

   /**
    * The whole class-path resource, or null when there is none.
    */
   static byte[] loadResource(String path) {
      InputStream in = RecordStore.class.getResourceAsStream(path);
      if(in == null) {
         return null;
      }

      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[4096];
         // Reads to the end of the stream; a read error gives null, not partial data.
         for(int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
         }

         in.close();
         return out.toByteArray();
      } catch (IOException e) {
         return null;
      }
   }

   /**
    * Releases the least recently used releasable entry that holds anything, and returns how many
    * such entries there were before the call (0 when nothing is left to release).
    */
   static int entryCount() {
      ResourceEntry oldest = null;
      int count = 0;
      for(int i = 0; i < entries.length; ++i) {
         ResourceEntry entry = entries[i];
         if(entry.releasable && (entry.cached != null || entry.parsed != null || entry.data != null)) {
            ++count;
            // Strict comparison, so among equal access times the earlier entry is released.
            if(oldest == null || entry.lastAccess < oldest.lastAccess) {
               oldest = entry;
            }
         }
      }

      // Each call frees one entry, so calling until it returns 0 frees them all.
      if(oldest != null) {
         releaseResource(oldest.key);
      }

      return count;
   }

   /**
    * Drops what the entry holds, pinned or not, so that the next use loads it anew.
    */
   static boolean releaseResource(int id) {
      ResourceEntry entry = findEntry(id);
      if(entry == null) {
         return false;
      }

      // A Player is closed so that its device resources go; a close that fails still lets the
      // fields be cleared.
      if(entry.cached instanceof Player) {
         try {
            ((Player)entry.cached).close();
         } catch (Exception e) {
            ;
         }
      }

      entry.type = 0;
      entry.cached = null;
      entry.parsed = null;
      entry.data = null;
      return true;
   }

   static void setEnabled(int id, boolean releasable) {
      ResourceEntry entry = findEntry(id);
      if(entry != null) {
         entry.releasable = releasable;
      }
   }

   static int getFrameWidth(int id) {
      int i = indexOf(id);
      // An unknown id gives 0, which Sprite takes as the whole image.
      return i < 0?0:frameWidths[i];
   }

   static int getFrameHeight(int id) {
      int i = indexOf(id);
      return i < 0?0:frameHeights[i];
   }
}
