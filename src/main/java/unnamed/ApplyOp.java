package unnamed;

public final class ApplyOp extends Element
{
	public ApplyOp()
	{
		super((byte) 20, new byte[] { 64 }, (byte) 10);
	}

	public final void apply(byte[] data)
	{
		int[] args = new int[1];
		// The body is queued before a collection can free it.
		synchronized (ScriptVm.state.heap)
		{
			args[0] = ScriptVm.state.heap.add(ScriptVm.findEntry((byte) 4, (byte) 0, (byte) 1), data);
			GameLoop.post(copy(args));
		}
	}

}
