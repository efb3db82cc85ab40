/*
 * Boxes a script value as a kind, a subtype byte and an index into a VM table. unboxInt checks a
 * box against an expected kind and subtype before returning its index. unwrap resolves the index
 * to its table object, and wrap reuses one box per pool slot.
 */
package unnamed;

public final class ObjectRef extends PoolEntry {
  public byte kind;
  public byte subKind;
  int targetIndex;
  
  public ObjectRef(byte kind, byte subKind, int targetIndex) {
    super((byte)0);
    this.kind = kind;
    this.targetIndex = targetIndex;
    this.subKind = subKind;
  }
  
  /**
   * A null box gives 0. A kind mismatch or a failed subtype check prints the stack trace and gives
   * -1. Kind 48 with subKind 0 returns the box's own pool index, not its target.
   */
  public static int unboxInt(byte kind, byte subKind, ObjectRef value) {
    if (value == null)
      return 0; 
    if (kind == 48 && subKind == 0) {
      return value.index;
    } 
    try {
      if (kind != value.kind)
        throw new Exception("com.garsazo.dotama.services.Object implementation: ilegal unboxing"); 
      // kinds below 16 hold their value directly
      if ((kind & 0xFFFFFFF0) == 0)
        return value.targetIndex; 
      // A zero index skips the subtype checks.
      if (value.targetIndex == 0)
        return 0; 
      // Kinds 16, 48 and 64 each use their own check; other kinds of 16 or more pass unchecked.
      if (kind == 16) {
        if (!ScriptVm.state.isSubtype(value.subKind, subKind))
          throw new Exception("com.garsazo.dotama.services.Object implementation: ilegal unboxing"); 
      } else if (kind == 48) {
        if (!ScriptVm.isCompatible(value.subKind, subKind))
          throw new Exception("com.garsazo.dotama.services.Object implementation: ilegal unboxing"); 
      } else if (kind == 64) {
        if (!ScriptVm.state.isAssignable(value.subKind, subKind))
          throw new Exception("com.garsazo.dotama.services.Object implementation: ilegal unboxing"); 
      } 
      return value.targetIndex;
    } catch (Exception e) {
      e.printStackTrace();
      return -1;
    } 
  }
  
  /**
   * One null and one non-null box are unequal.
   */
  public static boolean isSame(ObjectRef first, ObjectRef second) {
    return (first == second || (first != null && second != null && first.targetIndex == second.targetIndex && first.kind == second.kind && first.subKind == second.subKind));
  }
  
  public static Object unwrap(ObjectRef value) {
    return (value != null && value.kind == 48) ? 
      ScriptVm.state.references[value.targetIndex] : 
      ((value != null && value.kind == 64) ? 
      ScriptVm.state.objects[value.targetIndex] : null);
  }
  
  /**
   * The box made always has kind 48; a null object gets an uncached box with index 0.
   */
  public static ObjectRef wrap(byte kind, byte subKind, PoolEntry object) {
    if (object != null) {
      // one cached box per table entry
      DataEntry entry = ScriptVm.state.heap.poolSlots[object.index];
      if (entry.target == null)
        entry.target = new ObjectRef((byte)48, subKind, object.index); 
      return entry.target;
    } 
    return new ObjectRef((byte)48, subKind, 0);
  }
}
