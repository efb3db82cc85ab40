/*
 * Wraps a raw byte array as a pool entry of kind 7.
 */
package unnamed;

public final class BinaryValue extends PoolEntry {
 public byte[] data;
 public BinaryValue(byte[] data) {
 super((byte) 7);
 this.data = data;
 }
 public BinaryValue() {
 super((byte) 7);
 }
}
