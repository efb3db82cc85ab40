package unnamed;

public final class MarkerOp extends Element
{
	public TextInput owner;
	public Rect sprite;

	public MarkerOp(TextInput aliphatic)
	{
		super((byte) 13, new byte[] { 48, 48, 48 }, (byte) 10);
		super.type = 1;
		owner = aliphatic;
	}

	protected final Element copy(int[] args)
	{
		MarkerOp spade = new MarkerOp(owner);
		super.copyInto(spade, args);
		argCount = 0;
		spade.owner = owner;
		spade.sprite = (Rect) ScriptVm.state.references[args[2]];
		owner.history.add(spade);
		return spade;
	}

}
