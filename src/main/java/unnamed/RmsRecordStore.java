/*
 * Saves and loads one byte array as record 1 of a named record store. Each call opens the store,
 * does its work and closes it, so the recordStore field is set only while a call runs.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RmsRecordStore extends PoolEntry {

    private String storeName = null;

    private RecordStore recordStore = null;

    public RmsRecordStore(StringValue storeName) {
        super((byte) 19);
        this.storeName = storeName.value;
    }

    // The data is kept as the single record with id 1.
    public final boolean saveRecord(byte[] record) {
        if (record == null) {
            return false;
        }
        else {
            try {
                // Passing true creates the store if it does not exist yet.
                recordStore = RecordStore.openRecordStore(storeName, true);
                if (recordStore.getNumRecords() < 1) {
                    int id = recordStore.addRecord(record, 0, record.length);
                    // When the store already held records that were deleted, addRecord does not
                    // reuse id 1, so the data could not be found later.
                    if (id != 1) {
                        recordStore.closeRecordStore();
                        recordStore = null;
                        return false;
                    }
                } else {
                    // If record 1 was deleted while other records remain, setRecord throws and the
                    // catch returns false.
                    recordStore.setRecord(1, record, 0, record.length);
                }
                recordStore.closeRecordStore();
                recordStore = null;
                return true;
            } catch (Exception e) {
                // If opening failed, recordStore is still null, and the inner catch absorbs the
                // resulting exception.
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e2) {
                }
                recordStore = null;
                return false;
            }
        }
    }

    public final byte[] loadRecord() {
        byte[] res = null;

        try {
            // Passing false makes a missing store throw instead of creating an empty one.
            recordStore = RecordStore.openRecordStore(storeName, false);
            res = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
            recordStore = null;
        }
        // Null means the store or record 1 was missing or a record store call failed.
        return res;
    }
}
