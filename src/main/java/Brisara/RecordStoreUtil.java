/*
 * Wraps MIDP record stores that each hold a single record, number 1, which is created once at a
 * fixed size and then read or overwritten whole. Every method opens the store by name, acts on it
 * and closes it, turning exceptions into a -1, false or null result.
 */
package Brisara;

import javax.microedition.rms.RecordStore;

public final class RecordStoreUtil {
   /**
    * Returns -1 for size 0 or a failed create, 0 when a store with records already exists, and 1
    * after adding one zero-filled record of size bytes.
    */
   public static int createStore(String name, int size) {
      if (size == 0) {
         return -1;
      } else if (storeExists(name)) {
         return 0;
      } else {
         byte[] data = new byte[size];

         try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
               store.addRecord(data, 0, size);
            } finally {
               store.closeRecordStore();
            }
            return 1;
         } catch (Exception e) {
            return -1;
         }
      }
   }

   public static boolean storeExists(String name) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, false);
         // A store that opens but holds no records counts as absent, so createStore may add a
         // record to it.
         boolean exists = store.getNumRecords() != 0;
         store.closeRecordStore();
         return exists;
      } catch (Exception e) {
         return false;
      }
   }

   public static boolean saveRecord(String name, byte[] data) {
      if (!storeExists(name)) {
         return false;
      } else {
         try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
               store.setRecord(1, data, 0, data.length);
            } finally {
               store.closeRecordStore();
            }
            return true;
         } catch (Exception e) {
            return false;
         }
      }
   }

   public static byte[] loadRecord(String name) {
      if (!storeExists(name)) {
         return null;
      } else {
         try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return record;
         } catch (Exception e) {
            return null;
         }
      }
   }
}
