package unnamed;

public final class TableData {
 public byte flags;
 short size;
 byte[] bytes;
 byte type;
 public short count;
 public short length;
 short stride;
 public byte[] data;
 PacketRecord[] sequence;
 public int[] offsets;
 PacketRecord[] frames;
 short duration;
 short offset;
 public byte[] header;
 public byte[] index;
 public byte[] table;
}
