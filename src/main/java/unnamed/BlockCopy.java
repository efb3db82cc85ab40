/*
 * Operation tied to a Container: create makes a new instance for the same owner, fills it with
 * copyInto, appends it to owner.blocks and sets this instance's offset back to 0.
 */
package unnamed;

public final class BlockCopy extends Operation {
    Container owner;

    protected BlockCopy(final Container owner) {
        super((byte) 16, new byte[] { 48 }, (byte) 10);
        super.type = 3;
        this.owner = owner;
    }

    @Override
    protected final Operation create(final int[] args) {
        final BlockCopy blockCopy = new BlockCopy(this.owner);
        this.copyInto(blockCopy, args);
        super.offset = 0;
        blockCopy.owner = this.owner;
        this.owner.blocks.add(blockCopy);
        return blockCopy;
    }
}
