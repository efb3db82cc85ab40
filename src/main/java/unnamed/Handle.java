package unnamed;

public final class Handle extends PoolEntry {

    public byte tag;

    public byte subtype;
    int index;


    public Handle (byte tag, byte subtype, int index) {
        // Every handle takes a pool slot of its own with kind 0 when it is built.
        super((byte)0);
        this.tag= tag;
        this.index= index;
        this.subtype= subtype;
    }


    public static int unboxIndex(byte objType, byte objSubtype, Handle handle) {

        if (handle == null) {
            return 0;
        }

        // Type 48 with subtype 0 bypasses the tag check and returns the handle's own pool slot
        // index instead of its target index.
        if (objType == 48 && objSubtype == 0) {
            return handle.poolIndex;
        }

        try {

            //  if the object type differs from the handle's type, throw an exception
            if (objType != handle.tag)
                throw new Exception("com.garsazo.dotama.services.Object implementation: ilegal unboxing");

            //  if there's no subtype, all the checks are done by now (return the index)
            if ((objType & 0xfff0) == 0) {
                // Types whose bits above the low four are all zero carry no subtype, so once the
                // tag matches there is nothing more to check.
                return handle.index;
            }

            //  if the handle is null
            if (handle.index == 0) {
                // An index of zero marks a handle to nothing; it unboxes as 0 without any subtype
                // check.
                return 0;
            }

            // Tags other than 48, 16 and 64 that have subtype bits fall through with no subtype
            // check.
            switch (objType) {

                case 48:
                    //  check the subtypes. if they differ, throw an exception
                    if (!Interpreter.isCompatibleType(handle.subtype, objSubtype)) {
                        throw new Exception ("com.garsazo.dotama.services.Object implementation: ilegal unboxing");
                    }
                    break;

                case 16:
                    //  check the subtypes. if they differ, throw an exception
                    if (!Interpreter.state.isCompatibleIndex(handle.subtype, objSubtype)) {
                        throw new Exception ("com.garsazo.dotama.services.Object implementation: ilegal unboxing");
                    }
                    break;

                case 64:
                    //  check the subtypes. if they differ, throw an exception
                    if (!Interpreter.state.isCompatibleRef(handle.subtype, objSubtype)) {
                        throw new Exception ("com.garsazo.dotama.services.Object implementation: ilegal unboxing");
                    }
                    break;
            }
            // If no exception raised, return the index.
            return handle.index;
        }
        catch (Exception ex) {
            // Every unboxing failure is reported as -1, so callers have to tell -1 apart from a
            // valid index and from 0 for null.
            ex.printStackTrace();
            return -1;
        }
    }


    public static boolean sameHandle(Handle handle, Handle anotherHandle) {
        boolean a = (handle == anotherHandle);
        boolean b = ((handle != null) && (anotherHandle != null) &&
                     (handle.index == anotherHandle.index) &&
                     (handle.tag == anotherHandle.tag) &&
                     (handle.subtype == anotherHandle.subtype) );
        return a || b;
    }


    //  returns the instance the handle references, according to the handle's tag
    public static Object getTarget(Handle handle) {

        if (handle!= null && handle.tag== 48) {
            // Neither branch checks the index against the array bounds; index 0 reads slot 0 of
            // the array.
            return (Interpreter.state.objects [handle.index]);
        }
        else if (handle!= null && handle.tag== 64) {
            return (Interpreter.state.arrays [handle.index]);
        }
        //  if no match was found, return 'null'
        return null;
    }


    //  returns the cached handle of a pool entry (creating it if needed). if given null, returns a new empty handle.
    public static Handle fromPool(byte tag, byte subtype, PoolEntry thePoolEntry) {
        if (thePoolEntry != null) {
            // Each pool slot caches at most one handle, so repeated calls for the same entry
            // return the same instance and later subtypes are ignored.
            if (Interpreter.state.table.slots [thePoolEntry.poolIndex].handle == null) {
                // The tag is always 48 whatever tag is passed in.
                Interpreter.state.table.slots [thePoolEntry.poolIndex].handle = new Handle ((byte) 48, subtype, thePoolEntry.poolIndex);
            }
            return Interpreter.state.table.slots [thePoolEntry.poolIndex].handle;
        }
        else
            return new Handle ((byte) 48, subtype, 0);
    }
}
