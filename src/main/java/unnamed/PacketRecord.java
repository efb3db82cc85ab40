/*
 * Public fields only, holding data with no behavior of its own.
 */
package unnamed;

public final class PacketRecord {

    public byte[] slotTypes;

    public byte[] argSlots;

    public int address;
    public short chunk;
    public byte methodId;


}
