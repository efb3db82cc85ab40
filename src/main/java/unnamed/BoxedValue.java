package unnamed;

public final class BoxedValue extends ScriptObject {
  public byte kind;
  public byte subKind;
  int index2;
  
  public BoxedValue(byte kind, byte subKind, int index) {
    super((byte)0);
    this.kind = kind;
    this.index2 = index;
    this.subKind = subKind;
  }
  
  public static int unboxInt(byte kind, byte subKind, BoxedValue value) {
    if (value == null)
      return 0; 
    if (kind == 48 && subKind == 0) {
      return ((ScriptObject)value).index;
    } 
    try {
      if (kind != value.kind)
        throw new Exception("com.garsazo.dotama.services.Object implementation: ilegal unboxing"); 
      // kinds below 16 hold their value directly
      if ((kind & 0xFFFFFFF0) == 0)
        return value.index2; 
      if (value.index2 == 0)
        return 0; 
      if (kind == 16) {
        if (!ScriptVm.state.isCompatibleRef(value.subKind, subKind))
          throw new Exception("com.garsazo.dotama.services.Object implementation: ilegal unboxing"); 
      } else if (kind == 48) {
        if (!ScriptVm.isCompatible(value.subKind, subKind))
          throw new Exception("com.garsazo.dotama.services.Object implementation: ilegal unboxing"); 
      } else if (kind == 64) {
        if (!ScriptVm.state.isCompatibleValue(value.subKind, subKind))
          throw new Exception("com.garsazo.dotama.services.Object implementation: ilegal unboxing"); 
      } 
      return value.index2;
    } catch (Exception e) {
      e.printStackTrace();
      return -1;
    } 
  }
  
  public static boolean isSame(BoxedValue first, BoxedValue second) {
    return (first == second || (first != null && second != null && first.index2 == second.index2 && first.kind == second.kind && first.subKind == second.subKind));
  }
  
  public static Object resolve(BoxedValue value) {
    return (value != null && value.kind == 48) ? 
      ScriptVm.state.objects[value.index2] : 
      ((value != null && value.kind == 64) ? 
      ScriptVm.state.values[value.index2] : null);
  }
  
  public static BoxedValue wrap(byte kind, byte subKind, ScriptObject object) {
    if (object != null) {
      // one cached box per table entry
      ObjectEntry entry = ScriptVm.state.table.entries[object.index];
      if (entry.target == null)
        entry.target = new BoxedValue((byte)48, subKind, object.index); 
      return entry.target;
    } 
    return new BoxedValue((byte)48, subKind, 0);
  }
}
