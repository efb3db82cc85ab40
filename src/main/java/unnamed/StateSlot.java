/*
 * Holds a snapshot target with its int and byte payloads and a tag; reset clears all but the tag.
 */
package unnamed;

public final class StateSlot {

   public Snapshot target;
   public int[] ints;
   public int tag;
   public byte[] bytes;

   public final void reset()
   {
      this.target = null;
      this.bytes = null;
      this.ints = null;
   }

}
