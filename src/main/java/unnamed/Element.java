package unnamed;

// An event template with its listeners; copy(args) makes the event that is queued and dispatched.
public class Element extends PoolEntry
{
	public byte type;
	byte[] argTypes;
	public int[] ids;
	public PacketRecord[] methods;
	public int count;
	public int[] args;
	public int argCount;

	public Element()
	{
		this((byte) 11, new byte[0], (byte) 10);
	}

	public Element(byte poolType, byte[] argTypes, byte unused)
	{
		super(poolType);
		this.argTypes = argTypes;
	}

	public final void grow(int n)
	{
		int[] newIds = new int[count + n];
		PacketRecord[] newMethods = new PacketRecord[count + n];
		for (int i = count - 1; i >= 0; i--)
		{
			newIds[i] = ids[i];
			newMethods[i] = methods[i];
		}
		ids = newIds;
		methods = newMethods;
	}

	protected void copyInto(Element dst, int[] args)
	{
		this.args = args;
		argCount = args.length;
		dst.type = type;
		dst.argTypes = argTypes;
		dst.ids = ids;
		dst.methods = methods;
		dst.count = count;
		dst.args = args;
		dst.argCount = argCount;
	}

	protected Element copy(int[] args)
	{
		Element e = new Element();
		copyInto(e, args);
		argCount = 0;
		return e;
	}

	// Queues this event for the loop.
	public final void start()
	{
		GameLoop.post(this);
	}

	// Dispatches this event to its listeners at once.
	public final void run()
	{
		int pc = ScriptVm.pc;
		ScriptVm.state.post(this);
		ScriptVm.pc = pc;
	}

	// Drops the listeners.
	public final void clear()
	{
		ids = null;
		methods = null;
		count = 0;
	}

	// No caller shows what these do.
	public final void close()
	{
	}

	public final void pause()
	{
	}

	public final void finish()
	{
	}

	// Marks the arguments and the listening objects live for the collector.
	public final void release()
	{
		for (int i = argCount - 1; i >= 0; i--)
		{
			if (argTypes[i] == 16)
			{
				ScriptVm.state.heap.freeEntry(args[i]);
			}
			else if (argTypes[i] == 48)
			{
				ScriptVm.release(ScriptVm.state.references[args[i]]);
			}
			else if (argTypes[i] == 64)
			{
				ScriptVm.state.heap.freeObject(args[i]);
			}
		}
		for (int i = count - 1; i >= 0; i--)
		{
			if (ids[i] != 0)
			{
				ScriptVm.state.heap.freeEntry(ids[i]);
			}
		}
	}
}
