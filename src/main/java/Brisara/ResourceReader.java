/*
 * Reads numbered entries from pack files: /res/data.res for file 0 and /res/dataN.res for the
 * others. Each file has a 4-byte body length and 22 skipped bytes, then a table. The table starts
 * with the first entry id, followed by 4-byte offsets counted from the start of the file. Each
 * entry is a 4-byte size plus that many bytes. In cache mode 0, each file body is read once into a
 * 50-slot array and entries come from memory; in mode 1, the file is reopened for every entry.
 */
package Brisara;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceReader {
   private DataInputStream stream = null;
   private static byte[][] cache = null;
   private static boolean cacheInitialized = false;
   private static int cacheMode = 1;

   // Opens the resource pack and positions the stream at the requested entry.
   private ResourceReader(int id, int file) {
      try {
         int length = 0;
         if (cacheMode == 0 && cache[file] == null) {
            DataInputStream fileStream;
            if (file == 0) {
               fileStream = new DataInputStream(this.getClass().getResourceAsStream("/res/data.res"));
            } else {
               fileStream = new DataInputStream(this.getClass().getResourceAsStream("/res/data" + file + ".res"));
            }

            // The body is cached only once it has been read whole, so a failed read is retried.
            try {
               length = fileStream.readInt();
               byte[] body = new byte[length];
               fileStream.skipBytes(22);
               fileStream.readFully(body);
               cache[file] = body;
            } finally {
               fileStream.close();
            }
         }

         if (cacheMode == 0) {
            this.stream = new DataInputStream(new ByteArrayInputStream(cache[file]));
         } else if (cacheMode == 1) {
            if (file == 0) {
               this.stream = new DataInputStream(this.getClass().getResourceAsStream("/res/data.res"));
            } else {
               this.stream = new DataInputStream(this.getClass().getResourceAsStream("/res/data" + file + ".res"));
            }

            length = this.stream.readInt();
            this.stream.skipBytes(22);
         }

         int index;
         // index is the id's slot in the offset table, counted from the table's first id.
         if ((index = id - this.stream.readInt()) < 0) {
            return;
         }

         this.stream.skipBytes(index * 4);
         length = this.stream.readInt();
         // The file offset is reduced by the body bytes already consumed, (index + 2) * 4, and by
         // the 26 header bytes. Example: id 10 with first id 7 gives index 3, and 20 body bytes
         // have been read, so an offset of 500 skips 454 and lands at file byte 500.
         length -= (index + 2) * 4;
         length -= 4;
         length -= 2;
         length -= 20;
         this.stream.skipBytes(length);
      } catch (Exception e) {
      }
   }

   public static void setCacheMode(int mode) {
      cacheMode = mode;
      // The 50-slot cache is made only the first time mode 0 is chosen, so file numbers must stay
      // below 50 in that mode. Returning to mode 0 later keeps bodies cached earlier.
      if (mode == 0 && !cacheInitialized) {
         cache = new byte[50][];

         for(int i = 0; i < 50; ++i) {
            cache[i] = null;
         }

         cacheInitialized = true;
      }

   }

   public static void evictCached(int file) {
      // Only mode 0 keeps bodies, and the next read of that file loads it again.
      if (cacheMode == 0 && cache[file] != null) {
         cache[file] = null;
      }

   }

   public static Image loadImage(int id, int file) {
      try {
         ResourceReader reader = new ResourceReader(id, file);
         // The entry starts with its 4-byte size; that many bytes are read and decoded by
         // Image.createImage, and any exception gives null.
         byte[] data = new byte[reader.stream.readInt()];
         reader.stream.readFully(data);
         reader.stream.close();
         return Image.createImage(data, 0, data.length);
      } catch (Exception e) {
         return null;
      }
   }

   public static byte[] loadBytes(int id) {
      return loadBytesFromFile(id, 0);
   }

   public static byte[] loadBytesFromFile(int id, int file) {
      try {
         ResourceReader reader = new ResourceReader(id, file);
         // Same layout as loadImage, but the raw bytes are returned undecoded.
         byte[] data = new byte[reader.stream.readInt()];
         reader.stream.readFully(data);
         reader.stream.close();
         return data;
      } catch (Exception e) {
         return null;
      }
   }
}
