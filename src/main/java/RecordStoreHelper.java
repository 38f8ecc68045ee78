import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Keeps one record store open at a time and reads and writes its records as strings.
 */
public class RecordStoreHelper {
    private RecordStore store;

    public RecordStoreHelper() {
    }

    // Opens the named store, creating it when it does not exist yet
    public void open(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        store = null;
    }

    /**
     * Returns the records as strings in the order they were written, which is the order of their
     * record ids. An empty Vector when the store holds none.
     */
    public Vector readRecords() {
        Vector records = new Vector();
        try {
            for (int id = 1; id < store.getNextRecordID(); id++) {
                byte[] data = store.getRecord(id);
                records.addElement(data == null ? "" : new String(data));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return records;
    }

    // Appends one record to the open store
    public void write(String value) {
        try {
            byte[] data = value.getBytes();
            store.addRecord(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Deletes the named store; a store that does not exist is left as it is
    public static void delete(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }
}
