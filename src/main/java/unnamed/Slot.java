/*
 * Holds an index plus pixel, palette and frame references. reset clears all of them except the
 * index.
 */
package unnamed;

public final class Slot {
 public int index;
 public byte[] pixels;
 public int[] palette;
 public PacketRecord frame;
 public final void reset() {
 this.frame = null;
 this.pixels = null;
 this.palette = null;
 }
}
