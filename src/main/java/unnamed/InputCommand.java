/*
 * A kind-13 Block tied to a TextInput owner. Duplicating one also binds the copy to a screen Rect
 * taken from the handle table and queues it on the owner.
 */
package unnamed;

public final class InputCommand extends Block {

   public Rect screen;
   public TextInput owner;

   public InputCommand(TextInput owner)
   {
      super((byte)13, new byte[]{48, 48, 48}, (byte)10);
      super.kind = 1;
      this.owner = owner;
   }

   protected final Block duplicate(int[] args)
   {
      InputCommand copy = new InputCommand(this.owner);
      copyInto(copy, args);
      // This resets the source block's pos, not the copy's pos.
      super.pos = 0;
      copy.owner = this.owner;
      // args[2] is a handle index that must refer to a Rect.
      copy.screen = (Rect) Interpreter.state.handles[args[2]];
      this.owner.queue.enqueue(copy);
      return copy;
   }

}
