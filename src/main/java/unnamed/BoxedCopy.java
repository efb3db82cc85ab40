/*
 * Splitting builds a BoxedCopy sharing this owner, fills it via copyInto, zeroes this block's
 * count and posts the copy on the owner's queue.
 */
package unnamed;

public final class BoxedCopy extends Block {
    TextInput owner;
    
    protected BoxedCopy(TextInput owner) {
        super((byte) 12, new byte[] { 48, 1, 1, 2 }, (byte)10);
        super.depth= 2;
        this.owner= owner;
    }


    protected final Block split(int[] args) {

        final BoxedCopy copy= new BoxedCopy(owner);

        copyInto(copy, args);
        count= 0;

        copy.owner= this.owner;
        owner.queue.post(copy);

        return copy;
    }

}
