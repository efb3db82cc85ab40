/*
 * Element kind 12 with a TextInput target; each copy made through copy is appended to that
 * target's history list.
 */
package unnamed;

public final class CopyOp extends Element
{
	TextInput target;

	protected CopyOp(TextInput target)
	{
		super((byte) 12, new byte[] { 48, 1, 1, 2 }, (byte) 10);
		super.type = 2;
		this.target = target;
	}

	protected final Element copy(int[] args)
	{
		CopyOp copy = new CopyOp(target);
		super.copyInto(copy, args);
		argCount = 0;
		copy.target = target;
		this.target.history.add(copy);
		return copy;
	}

}
