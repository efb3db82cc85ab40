package unnamed;

public final class SimpleInstruction extends Instruction {
  protected SimpleInstruction() {
    super((byte)14, new byte[] { 1 }, (byte)10);
    this.kind = 6;
  }
  
  protected final Instruction copy(int[] args) {
    SimpleInstruction copy = new SimpleInstruction();
    copyInto(copy, args);
    this.index = 0;
    return copy;
  }
}
