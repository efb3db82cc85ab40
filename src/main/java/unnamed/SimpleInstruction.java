/*
 * Element subtype built from fixed constructor values, which copies itself through copyInto.
 */
package unnamed;

public final class SimpleInstruction extends Element {
  protected SimpleInstruction() {
    super((byte)14, new byte[] { 1 }, (byte)10);
  }
  
  protected final Element copy(int[] args) {
    SimpleInstruction copy = new SimpleInstruction();
    copyInto(copy, args);
    // Clears argCount on this instance, not on the returned copy.
    argCount = 0;
    return copy;
  }
}
