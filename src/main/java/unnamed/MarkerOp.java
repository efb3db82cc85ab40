/*
 * Element kind 13 holding an owner TextInput and an area Rect; copy takes the area from the
 * reference named by args[2] and logs the copy in the owner's history.
 */
package unnamed;

public final class MarkerOp extends Element
{
	public TextInput owner;
	public Rect area;

	public MarkerOp(TextInput owner)
	{
		super((byte) 13, new byte[] { 48, 48, 48 }, (byte) 10);
		super.type = 1;
		this.owner = owner;
	}

	protected final Element copy(int[] args)
	{
		MarkerOp copy = new MarkerOp(owner);
		super.copyInto(copy, args);
		argCount = 0;
		copy.owner = owner;
		copy.area = (Rect) ScriptVm.state.references[args[2]];
		owner.history.add(copy);
		return copy;
	}

}
