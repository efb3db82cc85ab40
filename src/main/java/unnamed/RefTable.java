/*
 * Three slot tables back the script heap: entries whose fields sit in links, pool slots, and
 * objects. Each table chains its unused DataEntry slots through the index field, and the chain
 * starts at slot 1. add takes a slot from the object chain and grows that table by 64 when it runs
 * out. freeEntry and freeObject flag a slot 0xFF and follow its references by declared field or
 * element kind, recursing into entries, objects and pool values.
 */
package unnamed;

public final class RefTable
{

	public BytecodeInterpreter owner;

	int capacity;
	public int nextSlot;
	public int[] heads;
	public PoolEntry[] pool;
	public int[] poolBins;
	private int objectCapacity;
	public Object[] objects;
	public int[] objectBins;
	public DataEntry[] entries;
	public DataEntry[] poolSlots;
	public DataEntry[] objectSlots;
	/**
	 * links[id] holds an entry's field values at positions 1..fieldCount, each an id in the table
	 * that the field's type selects.
	 */
	public int[][] links;
	public short depth = 0;
	public int poolCapacity;
	public int[] freeBySize;
	public int freeHead;
	public int freeSlot;
	public boolean dirty = false;

	RefTable(int initialEntries, int initialPool, int initialObjects)
	{
		capacity = 64;
		nextSlot = 1;
		entries = new DataEntry[capacity];
		// Slot j links to j+1 and the last slot is null, which marks the end of the free chain.
		for (int j = capacity - 2; j >= 0; j--)
		{
			entries[j] = new DataEntry();
			entries[j].index = j + 1;
		}
		// Entry 0 starts flagged as freed, so freeEntry(0) returns at once.
		entries[0].flags = (byte) 0xFF;
		entries[capacity - 1] = null;

		links = new int[capacity][];
		freeBySize = new int[33];
		for (int j = 32; j >= 0; j--)
		{
			freeBySize[j] = 0;
		}
		heads = new int[32];
		poolCapacity = 64;
		freeHead = 1;

		poolSlots = new DataEntry[poolCapacity];
		for (int j = poolCapacity - 2; j >= 0; j--)
		{
			poolSlots[j] = new DataEntry();
			poolSlots[j].index = j + 1;
		}
		poolSlots[poolCapacity - 1] = null;
		pool = new PoolEntry[poolCapacity];
		poolBins = new int[32];

		objectCapacity = 64;
		freeSlot = 1;
		objectSlots = new DataEntry[objectCapacity];
		for (int j = objectCapacity - 2; j >= 0; j--)
		{
			objectSlots[j] = new DataEntry();
			objectSlots[j].index = j + 1;
		}
		objectSlots[objectCapacity - 1] = null;
		objects = new Object[objectCapacity];
		objectBins = new int[32];
	}

	/**
	 * Walks fields from last to first; field i-1's value is at links[id][i], so position 0 is
	 * never read. Type 0x10 fields are entry ids, 0x40 object ids, 48 pool ids; zero values are
	 * skipped.
	 */
	public final void freeEntry(int id)
	{
		// Already freed: nothing to do.
		if (entries[id].flags == (byte) 0xFF) return;
		// Flagging before recursing means a cycle that leads back to this entry stops at the check
		// above.
		entries[id].flags = (byte) 0xFF; // SLOT_FREED
		if (entries[id].target != null)
		{
			poolSlots[entries[id].target.index].flags = (byte) 0xFF;
		}
		int i = owner.classes[entries[id].kind].fieldCount;
		for (; i != 0; i--)
		{
			if (links[id][i] != 0)
			{
				if (owner.classes[entries[id].kind].fieldTypes[i - 1] == (byte) 0x10)
				{
					freeEntry(links[id][i]);
				}
				else if (owner.classes[entries[id].kind].fieldTypes[i - 1] == (byte) 0x40)
				{
					freeObject(links[id][i]);
				}
				else if (owner.classes[entries[id].kind].fieldTypes[i - 1] == (byte) 48)
				{
					ScriptVm.release(pool[links[id][i]]);
				}
			}
		}
	}

	// Stores an object in a free slot, growing the table when full; returns its index.
	public final synchronized int add(byte kind, Object value)
	{
		// Index 0 stands for null, so a null value is never stored.
		if (value == null) return 0;
		dirty = true;
		int idx = freeSlot;
		// A null slot at the free-chain head means the table is full. Example: at capacity 64 the
		// head is slot 63; the table grows to 128, slots 63..126 become chained fresh slots, 127
		// ends the chain, and 63 is handed out.
		if (objectSlots[idx] == null)
		{
			int newCap = objectCapacity + 64;
			DataEntry[] grownSlots = new DataEntry[newCap];
			for (int k = objectCapacity - 2; k >= 0; k--) grownSlots[k] = objectSlots[k];
			for (int k = objectCapacity - 1; k < newCap - 1; k++)
			{
				grownSlots[k] = new DataEntry();
				grownSlots[k].index = k + 1;
			}
			grownSlots[newCap - 1] = null;
			objectSlots = grownSlots;
			Object[] grownObjects = new Object[newCap];
			System.arraycopy(objects, 0, grownObjects, 0, objectCapacity - 1);
			objects = grownObjects;
			// The interpreter keeps its own reference to the objects array, so it must see the
			// grown array.
			owner.objects = objects;
			freeSlot = objectCapacity - 1;
			objectCapacity = newCap;
		}
		freeSlot = objectSlots[freeSlot].index;
		objects[idx] = value;
		objectSlots[idx].kind = kind;
		objectSlots[idx].flags = 0;
		// Once live, the slot links to the previous head of the list kept in objectBins[0], then
		// becomes that head.
		objectSlots[idx].index = objectBins[0];
		objectSlots[idx].target = null;
		objectBins[0] = idx;
		return idx;
	}

	/**
	 * Arrays with more than one dimension hold object ids of sub-arrays; element kind 16 holds
	 * entry ids and kind 48 pool ids, each freed in turn.
	 */
	public final void freeObject(int id)
	{
		// Already freed: nothing to do.
		if (objectSlots[id].flags == (byte) 0xFF) return;
		// Set before recursing so a cycle back to this object stops at the check above.
		objectSlots[id].flags = (byte) 0xFF; // SLOT_FREED
		if (objectSlots[id].target != null)
		{
			poolSlots[objectSlots[id].target.index].flags = (byte) 0xFF;
		}
		TypeInfo type = owner.types[objectSlots[id].kind];
		if (type.dimensions > 1)
		{
			int[] links = (int[]) objects[id];
			for (int i = links.length - 1; i >= 0; i--)
			{
				freeObject(links[i]);
			}
			return;
		}
		else if (type.kind == 16)
		{
			int[] links = (int[]) objects[id];
			for (int i = links.length - 1; i >= 0; i--)
			{
				freeEntry(links[i]);
			}
			return;
		}
		else if (type.kind == 48)
		{
			int[] links = (int[]) objects[id];
			for (int i = links.length - 1; i >= 0; i--)
			{
				ScriptVm.release(pool[links[i]]);
			}
		}
	}

}
