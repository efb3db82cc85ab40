/*
 * Plain record of an index, a kind byte, a target reference and flags.
 */
package unnamed;

public final class DataEntry
{
	public int index;
	public byte kind;
	public ObjectRef target;

	public short flags;
}
