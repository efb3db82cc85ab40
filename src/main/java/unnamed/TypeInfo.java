/*
 * Plain holder of a type's kind, base and dimensions bytes.
 */
package unnamed;

public final class TypeInfo
{
	public byte kind;
	public byte base;
	public byte dimensions;
}
