/*
 * A kind-14 Block with a one-byte body. Duplicating it copies the arguments and resets this
 * block's pos.
 */
package unnamed;

public final class SimpleCommand extends Block {

   protected SimpleCommand()
   {
      super((byte)14, new byte[]{1}, (byte)10);
      super.kind = 6;
   }

   protected final Block duplicate(int[] args)
   {
      SimpleCommand copy = new SimpleCommand();
      copyInto(copy, args);
      super.pos = 0;
      return copy;
   }

}
