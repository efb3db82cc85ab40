/*
 * Plain holder for a class description. It stores base and class ids, field and static field
 * counts, types and values, static and virtual method records, and raw header, index and byte
 * data.
 */
package unnamed;

public final class TableData {
 public byte baseClass;
 short chunk;
 byte[] bytes;
 byte classId;
 public short fieldCount;
 public short staticFieldCount;
 short virtualMethodCount;
 public byte[] fieldTypes;
 PacketRecord[] staticMethods;
 public int[] staticFieldValues;
 PacketRecord[] virtualMethods;
 short staticMethodCount;
 short headerLength;
 public byte[] header;
 public byte[] index;
 public byte[] staticFieldTypes;
}
