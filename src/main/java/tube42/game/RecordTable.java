/*
 * Keeps a fixed number of fixed-size byte records in one RMS record store, so callers read and
 * write by index. Record i lives at record ID i+1 and carries i in its first byte, followed by its
 * payload. The constructor checks that layout and, on any mismatch, deletes the store, refills it
 * with zeroed records and prints it to the console. Each public call opens the store, does one
 * read or write and closes it again. Errors are logged and never thrown to the caller.
 */
package tube42.game;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordTable 
{
    /**
     * `sizes[i]` is the payload length of record i and `sizes.length` is the record count. Each
     * stored record is one byte longer because of the index byte.
     */
    private int[] sizes;
    private String storeName;

    public RecordTable(String storeName, int[] sizes)
    {
        this.storeName = storeName;
        this.sizes =sizes;
        // The store is deleted before it is refilled, so the new records get IDs 1..n in a fresh
        // store. Callers then find each record at i+1.
        if(isCorrupt()) {
            RecordStore store = null;
            try {
                deleteStore();
                store = openStore();
                writeAll(store);
            } catch (Exception exception) {
                logError("[rebuild]", exception);
            } finally {
                if(store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (Exception exception) { }
                }
            }
            // The console dump happens only after a rebuild.
            dump();
        }
    }

    private static void dumpRecord(byte[] record, int id)
    {
        System.out.print(id + ": ");
        for(int j = 0; j < record.length; j++)
            System.out.print(" " + record[j]);

        System.out.println();
    }

    private static void logError(String message, Exception exception)
    {
        System.out.println("ERROR " + message + " " + exception.getMessage());
        exception.printStackTrace();
    }

    /**
     * Builds the default stored form of record i: length `sizes[i]+1`, index in byte 0 and zeros
     * after it, since new Java arrays start at zero. For example, `sizes[2]=3` gives {2,0,0,0}.
     */
    private byte[] newRecord(int i)
    {
        int j = sizes[i];
        byte[] record = new byte[j + 1];
        record[0] = (byte)i;
        for(int k = 1; k < j; k++)
            record[k] = 0;

        return record;
    }

    /**
     * Returns null for a null payload or an index out of range. A payload of the wrong length is
     * replaced by the zeroed default record rather than copied in part. Otherwise the payload is
     * shifted right by one byte; payload {7,8} at index 1 gives {1,7,8}.
     */
    private byte[] prefixIndex(byte[] payload, int i)
    {
        if(payload == null || i < 0 || i >= sizes.length)
            return null;
        if(payload.length != sizes[i])
            return newRecord(i);
        byte[] record = new byte[payload.length + 1];
        for(int j = 0; j < payload.length; j++)
            record[j + 1] = payload[j];

        record[0] = (byte)i;
        return record;
    }

    /**
     * The result is always exactly `sizes[i]` bytes long: extra stored bytes are dropped and
     * missing ones stay zero. For example, with size 3, record {0,5} gives {5,0,0}.
     */
    private byte[] stripIndex(byte[] record, int i)
    {
        if(i < 0 || i >= sizes.length)
            return null;
        byte[] payload = new byte[sizes[i]];
        for(int j = 0; j < payload.length; j++)
            payload[j] = 0;

        int k = Math.min(payload.length, record.length - 1);
        for(int l = 0; l < k; l++)
            payload[l] = record[l + 1];

        return payload;
    }

    /**
     * Records are added in index order so that record i receives ID i+1.
     */
    private void writeAll(RecordStore recordstore) throws RecordStoreException
    {
        for(int i =0; i<sizes.length; i++) {
            byte ba[] = newRecord(i);
            recordstore.addRecord(ba, 0, ba.length);
        }
    }

    /**
     * Reports corruption when the record count differs, when any record is missing, has the wrong
     * length or the wrong index byte, or when any exception occurs. Opening creates an empty store
     * if none exists, and its zero records also count as corrupt when `sizes` is not empty, which
     * triggers the first fill.
     */
    private boolean isCorrupt()
    {
        RecordStore recordstore = null;
        try {
            recordstore = openStore();
            if(recordstore.getNumRecords() != sizes.length) 
                return true;
            for(int i = 0; i < sizes.length; i++) {
                byte ba[] = recordstore.getRecord(i + 1);
                if(ba == null ) 
                    return true;
                if(ba.length != sizes[i] + 1) 
                    return true;
                if(ba[0] != i) 
                    return true;
            }
            return false;
        } catch(Exception exception) {
            logError("[is_corrupt]", exception);
            return true;
        } finally {
            if(recordstore != null)
                try {
                    recordstore.closeRecordStore();
                } catch(Exception exception1) { }
        }
    }

    private RecordStore openStore() throws RecordStoreException
    {
        // Passing true creates the store if it does not exist yet.
        return RecordStore.openRecordStore(storeName, true);
    }

    synchronized private void deleteStore()
    {
        try {
            // A failed delete is only logged, so the rebuild still goes on to open and fill the
            // store.
            RecordStore.deleteRecordStore(storeName);
        } catch(Exception exception) {
            logError("[empty]", exception);
        }
    }

    synchronized private void dump()
    {
        RecordStore recordstore = null;
        try {
            recordstore = openStore();
            System.out.println("\nRecorStore " + recordstore.getName());
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
            while(recordenumeration.hasNextElement())
            {
                int i = recordenumeration.nextRecordId();
                byte ba[] = recordstore.getRecord(i);
                dumpRecord(ba, i);
            }
            recordenumeration.destroy();
        }
        catch(Exception exception)
        {
            logError("[dump]", exception);
        }
        finally
        {
            try
            {
                if(recordstore != null)
                    recordstore.closeRecordStore();
            }
            catch(Exception exception1) { }
        }
    }

    /**
     * A bad index or length is thrown into the method's own catch, so the caller gets no error,
     * only a log line. A valid payload overwrites record ID i+1.
     */
    synchronized public void setRecord(int i, byte[] payload)
    {
        RecordStore recordstore = null;
        try
        {
            if(i < 0 || i >= sizes.length)
                throw new RecordStoreException("bad record index");
            if(payload.length != sizes[i])
                throw new RecordStoreException("bad record size");
            recordstore = openStore();
            byte[] record = prefixIndex(payload, i);
            recordstore.setRecord(i + 1, record, 0, record.length);
        }
        catch(Exception exception)
        {
            logError("[set]", exception);
        }
        finally
        {
            try
            {
                if(recordstore != null)
                    recordstore.closeRecordStore();
            }
            catch(Exception exception1) { }
        }
    }

    /**
     * Returns null for a bad index or any store error; otherwise it returns exactly `sizes[i]`
     * bytes through `stripIndex`.
     */
    synchronized public byte[] getRecord(int i)
    {
        byte[] payload = null;
        RecordStore recordstore = null;
        try
        {
            if(i < 0 || i >= sizes.length)
                throw new RecordStoreException("bad record index");
            recordstore = openStore();
            payload = stripIndex(recordstore.getRecord(i + 1), i);
        }
        catch(Exception exception)
        {
            logError("[get]", exception);
        }
        finally
        {
            try
            {
                if(recordstore != null)
                    recordstore.closeRecordStore();
            }
            catch(Exception exception1) { }
        }
        return payload;
    }

}
