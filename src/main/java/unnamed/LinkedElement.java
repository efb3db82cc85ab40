/*
 * Element of kind 16 tied to a Timer. Each copy made through copy is added to that Timer's
 * timerList, so the copy joins the list the moment it is created.
 */
package unnamed;

public final class LinkedElement extends Element {
 Timer context;
 protected LinkedElement(Timer context) {
 super((byte) 16, new byte[] {0x30}, (byte) 10);
 this.type = 3;
 this.context = context;
 }
 protected final Element copy(int[] values) {
 LinkedElement copy = new LinkedElement(this.context);
 this.copyInto(copy, values);
 this.argCount = 0;
 copy.context = this.context;
 this.context.timerList.add(copy);
 return copy;
 }
}
