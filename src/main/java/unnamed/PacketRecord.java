package unnamed;

public final class PacketRecord {

    public byte[] header;

    public byte[] payload;

    public int timestamp;
    public short code;
    public byte flags;


}
