import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Records as strings in a named record store. The best score is the first record.
 */
final class ScoreStore {
    private RecordStore store;

    /**
     * Opens the store, creating it when missing.
     */
    void open(String name) throws RecordStoreException {
        store = RecordStore.openRecordStore(name, true);
    }

    /**
     * All records as Strings, in record order. Records are never deleted, so the ids run from 1.
     */
    Vector readRecords() throws RecordStoreException {
        Vector records = new Vector();
        for (int id = 1; id < store.getNextRecordID(); id++) {
            records.addElement(new String(store.getRecord(id)));
        }
        return records;
    }

    /**
     * Adds the first record, or replaces it when there is one.
     */
    void writeFirstRecord(String record) throws RecordStoreException {
        byte[] data = record.getBytes();
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
    }

    void close() throws RecordStoreException {
        store.closeRecordStore();
    }
}
