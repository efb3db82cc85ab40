/*
 * Saves and loads one byte array as record 1 of a MIDP record store named by a StringValue's text.
 * Each call opens the store, acts, closes it and clears the store field, so no store stays open
 * between calls; a failure makes save return false and load return null.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class PersistentStore extends PoolEntry
{
	private String name = null;
	private RecordStore store = null;

	public PersistentStore(StringValue source)
	{
		// Record store named by the given string.
		super((byte) 19);
		name = source.text;
	}

	public final boolean save(byte[] data)
	{
		if (data == null)
		{
			return false;
		}
		try
		{
			store = RecordStore.openRecordStore(name, true);
			// An empty store gets the data as its first record, and the save counts only if that
			// record receives id 1; otherwise record 1 is overwritten.
			if (store.getNumRecords() < 1)
			{
				if (store.addRecord(data, 0, data.length) != 1)
				{
					store.closeRecordStore();
					store = null;
					return false;
				}
			}
			else
			{
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
			store = null;
			return true;
		}
		catch (Exception e)
		{
			try
			{
				store.closeRecordStore();
			}
			catch (Exception e2)
			{
			}
			store = null;
			return false;
		}
	}

	public final byte[] load()
	{
		byte[] data = null;
		try
		{
			store = RecordStore.openRecordStore(name, false);
			data = store.getRecord(1);
			store.closeRecordStore();
			store = null;
		}
		catch (Exception e)
		{
			try
			{
				store.closeRecordStore();
			}
			catch (Exception e2)
			{
			}
			store = null;
		}
		return data;
	}
}
