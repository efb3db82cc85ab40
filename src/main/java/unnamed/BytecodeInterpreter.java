/*
 * Runs a register-based bytecode stored in numbered chunks. loadChunks fills the chunks from a
 * stream. Setup opcodes inside execute build the slot-type, class, type and constant tables, and
 * runEntry or post then call script methods that run in the same dispatch loop. Each method frame
 * owns an int register array with a parallel type array that says whether a register holds a
 * primitive or a handle into the RefTable heap (class instances, native pool objects or arrays).
 * Calls push the caller's record, registers and ip onto frames, and returns pop them; a popped ip
 * below zero ends execute. Failures come back as small codes that index errorMessages.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * Keeps all interpreter state in fields rather than locals, so the native opcode handlers, post
 * and dumpState can reach the current registers, code array and ip. The constructor registers the
 * newest instance as ScriptVm.state, and the native handlers read the interpreter back from there.
 */
public final class BytecodeInterpreter {
    /**
     * Handle table for every script-visible object. Each of its views is indexed by an int handle
     * kept in a register, and that register's slot type picks the view: 16 for instance entries
     * and links, 48 for poolSlots and pool, 64 for objectSlots and objects.
     */
    public RefTable heap;
    /**
     * Alias of heap.links: one int array per class instance. Element 0 holds the instance's class
     * type, written by opcode 61, and the rest hold its fields. Opcode 61 re-points this alias
     * when it grows links, so code must read it through this field rather than keep its own copy.
     */
    public int[][] fieldValues;
    /**
     * Alias of heap.objects: the Java array behind each array handle. It is a typed primitive
     * array for one-dimensional primitive element kinds and an int[] of element handles otherwise.
     */
    public Object[] objects;
    /**
     * Alias of heap.pool: native objects and boxes looked up by handle. Several opcodes mask the
     * handle to its low 16 bits before the lookup.
     */
    public Object[] references;
    /**
     * Type table built by opcode 8. Each entry gives an element kind, a base class or native kind,
     * and a dimension count; entry 0 is a fixed placeholder. Array handles record an index into
     * this table in their heap entry.
     */
    public TypeInfo[] types;
    /**
     * Class table built by opcode 5 and indexed by class id. Entry 0 has classId 0 and ends every
     * base-class walk in findVirtualMethod, isSubtype and opcode 66.
     */
    public TableData[] classes;
    /**
     * Built by opcode 6 with the same per-class layout as classes, except that no base-class byte
     * is read.
     */
    private TableData[] rootClasses;
    /**
     * execute sets this false when it starts, and post sets it false and true again around each
     * listener run.
     */
    public boolean running = true;
    /**
     * Code arrays indexed by chunk number and filled by loadChunks. Method records and opcode 43
     * select their code through this index.
     */
    private byte[][] chunks;
    /**
     * Highest chunk index after loading. Opcode 90 places its entry record in this chunk and
     * opcode 91 releases it.
     */
    public int lastChunk;
    /**
     * Bytes of the chunk being executed. It is kept in step with chunk on every call, return and
     * far jump.
     */
    public byte[] currentCode;
    /**
     * Constant block copied in by opcode 100. Opcode 103 and decodeValue read typed constants from
     * it by offset.
     */
    private byte[] constantData;
    /**
     * Position of the last byte consumed, not of the next one. Every read pre-increments it, so
     * start addresses are stored as address - 1.
     */
    public int ip;
    /**
     * Register-type tables decoded by opcode 1. Method records share these arrays by index, and
     * entry 0 is an empty table.
     */
    private byte[][] slotTypeTables;
    /**
     * Registers of the running frame. Primitive registers hold their values and reference
     * registers hold handles; the cast and store checks treat handle 0 as null.
     */
    public int[] slots;
    /**
     * Type of each register of the running frame, parallel to slots. As the opcode handlers decode
     * them, 1 is int, 2 boolean, 3 char, 4 byte and 5 short, while 16, 48 and 64 mark instance,
     * native and array handles.
     */
    public byte[] slotTypes;
    /**
     * Record of the running method. Relative jumps add their offset to its address, and each call
     * saves it in the caller's frame.
     */
    private PacketRecord currentMethod;
    /**
     * Saved caller frames, preallocated and reused. enterMethod grows the array by 32 when it is
     * full, and a return calls reset on the frame it pops.
     */
    public Slot[] frames;
    /**
     * Number of saved frames; the next call saves its caller into frames[frameDepth].
     */
    public int frameDepth;
    /**
     * Index of the chunk that currentCode came from; method records are resumed by this number on
     * return.
     */
    private int chunk;
    /**
     * Class id and static method index of the entry method, read by opcode 90 and used by
     * runEntry.
     */
    private int entryClass;
    private int entryMethod;
    /**
     * Last code post received from execute. Any positive value makes every later post call return
     * at once.
     */
    public int errorCode;
    public boolean repaintRequested;
    /**
     * Current opcode, kept in a field so the shared case 5/6 body can test which table it builds
     * and the default case can print it.
     */
    private int opcode;
    /**
     * Scratch field for a type byte or slot type used by opcodes 66, 67 and 102.
     */
    private int operand;
    /**
     * Register numbers decoded from the current instruction's operand bytes, each masked to
     * 0..255.
     */
    private int destSlot;
    private int srcSlot;
    /**
     * Result and operand registers for the three-register arithmetic, comparison and logic
     * opcodes.
     */
    private int resultSlot;
    private int leftSlot;
    private int rightSlot;
    /**
     * Text for each code execute can return. Index 0 means success, and codes 1 to 7 match
     * execute's returns, for example 3 from opcode 54 and 6 from opcode 66. post prints the
     * matching entry.
     */
    public static String[] errorMessages = {
            "none", "virtual method not found", "base virtual method not found",
            "item array cannot cast", "array cannot cast", "constructor not found",
            "illegal cast between instances", "illegal cast between objects", "unknown error"
    };

    /**
     * Creates the heap and caches its arrays in the alias fields. It sizes the type and class
     * tables at 128 until opcodes 5, 6 and 8 replace them, and preallocates 64 frames so
     * enterMethod can reuse them without allocating.
     */
    public BytecodeInterpreter() {
        this.heap = new RefTable(64, 64, 64);
        // RefTable uses owner to re-point fieldValues when opcode 61 grows its links array.
        this.heap.owner = this;
        this.fieldValues = this.heap.links;
        this.objects = this.heap.objects;
        this.references = this.heap.pool;
        this.types = new TypeInfo[128];
        this.classes = new TableData[128];
        this.rootClasses = new TableData[128];
        this.frames = new Slot[64];
        // Filling every slot up front lets enterMethod write into frames[frameDepth] without a
        // null check.
        for (int i = 63; i >= 0; i--) {
            this.frames[i] = new Slot();
        }
        // The native opcode handlers reach the interpreter through ScriptVm.state, so the newest
        // instance becomes the one they act on.
        ScriptVm.state = this;
        this.errorCode = 0;
    }

    /**
     * Reads chunks until the stream ends or a header does not start with 101. Each chunk has a
     * 4-byte header (tag, chunk index, big-endian 16-bit size) followed by the code; for example,
     * the header 101, 3, 1, 0 loads chunk 3 with 256 bytes. Chunks may arrive in any order, and a
     * repeated index replaces the earlier code. I/O errors are printed and logged rather than
     * thrown, so loading stops with whatever chunks were read.
     */
    public final void loadChunks(InputStream aIn) {
        byte[] aChunkHeader = new byte[4];
        try {
            // A header shorter than 4 bytes, including end of stream, ends loading.
            while (aIn.read(aChunkHeader, 0, 4) == 4) {
                if (aChunkHeader[0] != 101) {
                    break;
                }
                int aChunkIndex = aChunkHeader[1] & 0xFF;
                int aChunkSize = ((aChunkHeader[2] & 0xFF) << 8) | (aChunkHeader[3] & 0xFF);
                // When a higher index appears, the chunk array grows to exactly index + 1 and
                // keeps the chunks already loaded; gaps stay null.
                if (this.chunks == null || aChunkIndex >= this.chunks.length) {
                    byte[][] aUpdatedChunks = new byte[aChunkIndex + 1][];
                    if (this.chunks != null) {
                        for (int k = 0; k < this.chunks.length; k++) {
                            aUpdatedChunks[k] = this.chunks[k];
                        }
                    }
                    this.chunks = aUpdatedChunks;
                }
                byte[] aCodeSegment = new byte[aChunkSize];
                // InputStream.read may return fewer bytes than asked for, so this loops until the
                // whole chunk is read. A return of -1 means the stream ended inside the chunk.
                for (int aBytesRead = 0; aBytesRead < aChunkSize; ) {
                    int aCount = aIn.read(aCodeSegment, aBytesRead, aChunkSize - aBytesRead);
                    if (aCount < 0) {
                        throw new IOException("chunk " + aChunkIndex + " ends early");
                    }
                    aBytesRead += aCount;
                }
                this.chunks[aChunkIndex] = aCodeSegment;
            }
            // lastChunk becomes the top index of the array, which is the highest chunk index seen
            // across all calls.
            this.lastChunk = this.chunks.length - 1;
        } catch (IOException aIOException) {
            aIOException.printStackTrace();
            PlatformUtil.logValue(new StringValue("error when load chunks"));
        }
    }

    /**
     * Runs bytecode from the given chunk, fetching each opcode at ++ip, so aStartOffset is the
     * position just before the first opcode. Returns 0 when a return pops a frame whose saved ip
     * is negative, when the frame stack underflows, or at opcode 91, and returns 1 to 7 on the
     * failures listed in errorMessages. Unknown opcodes and Java errors such as division by zero
     * or a bad cast leave as exceptions. Calls and returns made by opcodes run inside this one
     * loop, so script recursion does not deepen the Java stack.
     */
    public final int execute(int aEntryChunkIndex, int aStartOffset) {
        this.chunk = aEntryChunkIndex;
        this.ip = aStartOffset;
        this.running = false;
        this.currentCode = this.chunks[this.chunk];
        while (true) {
            // Each fetch pre-increments ip; handlers then read their operands the same way and
            // leave ip on the last byte of the instruction.
            this.opcode = this.currentCode[++this.ip];
            switch (this.opcode) {
                // Decodes the register-type tables. It skips two bytes, reads a 16-bit table count
                // and builds tables numbered from 1. Each table is a length byte followed by
                // (type, count) runs. Index 0 of every table is fixed at 16, so register 0 is
                // typed as an instance handle, the receiver. Example: length 3 with runs (1,2) and
                // (4,1) gives [16,1,1,4].
                case 1: {
                    this.ip += 2;
                    // readU16 takes the index of the second byte, so ip += 2 both consumes the two
                    // bytes and passes the right position.
                    int aTableCount = readU16(this.ip += 2);
                    this.slotTypeTables = new byte[aTableCount + 1][];
                    this.slotTypeTables[0] = new byte[0];
                    for (int k = 1; k <= aTableCount; k++) {
                        int aTableLength = this.currentCode[++this.ip] & 255;
                        this.slotTypeTables[k] = new byte[aTableLength + 1];
                        this.slotTypeTables[k][0] = 16;
                        int aRepeatCount = 0;
                        for (int p = 0; p < aTableLength; p += aRepeatCount) {
                            byte aSlotType = this.currentCode[++this.ip];
                            aRepeatCount = this.currentCode[++this.ip] & 255;
                            // Fills positions p+1 through p+count, one past the run start, because
                            // position 0 holds the receiver type. The runs must not add up to more
                            // than the stated length, or the write falls outside the table.
                            for (int q = p + aRepeatCount; q > p; q--) {
                                this.slotTypeTables[k][q] = aSlotType;
                            }
                        }
                    }
                    break;
                }
                // Virtual call. Reads a method id and the receiver register, finds the method in
                // the receiver's class or its nearest ancestor, and returns 1 if none has it. The
                // callee gets a fresh register array sized by its slot-type table, with the
                // receiver in register 0. One operand byte follows per argument and names the
                // caller register copied into argSlots[p].
                case 2: {
                    byte aMethodId = this.currentCode[++this.ip];
                    int aReceiverRegister = this.currentCode[++this.ip] & 255;
                    PacketRecord aTargetMethod;
                    // The class comes from the receiver's heap entry, so dispatch follows the
                    // object's runtime class rather than a declared type.
                    if ((aTargetMethod = findVirtualMethod(this.heap.entries[this.slots[aReceiverRegister]].kind, aMethodId)) == null) {
                        return 1;
                    }
                    int[] aArguments = new int[aTargetMethod.slotTypes.length];
                    aArguments[0] = this.slots[aReceiverRegister];
                    for (int p = 0; p < aTargetMethod.argSlots.length; p++) {
                        int aRegisterIndex = this.currentCode[++this.ip] & 255;
                        aArguments[aTargetMethod.argSlots[p]] = this.slots[aRegisterIndex];
                    }
                    // enterMethod saves ip pointing at the last argument byte. If the callee
                    // returns with opcode 9, that opcode reads the next byte as the caller
                    // register that receives the result.
                    enterMethod(aArguments, aTargetMethod);
                    break;
                }
                // Super call. It uses the same encoding as opcode 2, but the search starts at the
                // base class of the receiver's runtime class, skipping any override in that class.
                // Returns 2 when no ancestor has the method.
                case 3: {
                    byte aMethodId = this.currentCode[++this.ip];
                    int aReceiverRegister = this.currentCode[++this.ip] & 255;
                    PacketRecord aTargetMethod;
                    if ((aTargetMethod = findVirtualMethod(this.classes[this.heap.entries[this.slots[aReceiverRegister]].kind].baseClass, aMethodId)) == null) {
                        return 2;
                    }
                    int[] aArguments = new int[aTargetMethod.slotTypes.length];
                    aArguments[0] = this.slots[aReceiverRegister];
                    for (int p = 0; p < aTargetMethod.argSlots.length; p++) {
                        int aRegisterIndex = this.currentCode[++this.ip] & 255;
                        aArguments[aTargetMethod.argSlots[p]] = this.slots[aRegisterIndex];
                    }
                    enterMethod(aArguments, aTargetMethod);
                    break;
                }
                // Static call. The class id and method index select the record directly from
                // staticMethods, with no receiver and no lookup failure code. Register 0 is filled
                // only if an argument maps to it.
                case 4: {
                    int aClassTypeId = this.currentCode[++this.ip] & 255;
                    int aMethodIndex = this.currentCode[++this.ip] & 255;
                    PacketRecord aStaticMethod = this.classes[aClassTypeId].staticMethods[aMethodIndex];
                    int[] aStaticArguments = new int[aStaticMethod.slotTypes.length];
                    for (int p = 0; p < aStaticMethod.argSlots.length; p++) {
                        int aRegisterIndex = this.currentCode[++this.ip] & 255;
                        aStaticArguments[aStaticMethod.argSlots[p]] = this.slots[aRegisterIndex];
                    }
                    enterMethod(aStaticArguments, aStaticMethod);
                    break;
                }
                // Decodes a class table after skipping two bytes: a class count, then for each
                // class its chunk, two skipped bytes, class id, base class (opcode 5 only), header
                // bytes, static field pairs, static methods, instance field type/index pairs and
                // virtual methods. Opcode 5 fills classes and opcode 6 fills rootClasses. Method
                // records point into slotTypeTables, so opcode 1 must already have run.
                case 5:
                case 6: {
                    this.ip += 2;
                    int aNumberOfClasses = this.currentCode[++this.ip] & 255;
                    // Marks classes whose field list already includes every inherited field. Only
                    // opcode 5 pre-marks entry 0, the root, which has no fields to inherit.
                    boolean[] aProcessedFlags = new boolean[aNumberOfClasses + 1];
                    TableData[] aTargetTable = null;
                    if (this.opcode == 5) {
                        this.classes = new TableData[aNumberOfClasses + 1];
                        this.classes[0] = new TableData();
                        this.classes[0].classId = 0;
                        aProcessedFlags[0] = true;
                        aTargetTable = this.classes;
                    }
                    if (this.opcode == 6) {
                        this.rootClasses = new TableData[aNumberOfClasses + 1];
                        this.rootClasses[0] = new TableData();
                        this.rootClasses[0].classId = 0;
                        aTargetTable = this.rootClasses;
                    }
                    for (int k = 1; k <= aNumberOfClasses; k++) {
                        TableData aClassEntry = new TableData();
                        // Every method of this class, static or virtual, runs in the chunk named
                        // here.
                        aClassEntry.chunk = (short) (this.currentCode[++this.ip] & 255);
                        this.ip += 2;
                        // Classes are stored by their id, but the merge below walks positions
                        // 1..count, so the ids in the stream are expected to be exactly 1..count.
                        aClassEntry.classId = this.currentCode[++this.ip];
                        if (this.opcode == 5) {
                            aClassEntry.baseClass = this.currentCode[++this.ip];
                        }
                        aClassEntry.headerLength = (short) (this.currentCode[++this.ip] & 255);
                        aClassEntry.header = new byte[aClassEntry.headerLength];
                        for (int p = 0; p < aClassEntry.headerLength; p++) {
                            aClassEntry.header[p] = this.currentCode[++this.ip];
                        }
                        aClassEntry.staticFieldCount = (short) (this.currentCode[++this.ip] & 255);
                        aClassEntry.staticFieldTypes = new byte[aClassEntry.staticFieldCount];
                        aClassEntry.bytes = new byte[aClassEntry.staticFieldCount];
                        // Static values start at Java's default of 0 and are written only by
                        // opcode 65.
                        aClassEntry.staticFieldValues = new int[aClassEntry.staticFieldCount];
                        for (int p = 0; p < aClassEntry.staticFieldCount; p++) {
                            aClassEntry.staticFieldTypes[p] = this.currentCode[++this.ip];
                            aClassEntry.bytes[p] = this.currentCode[++this.ip];
                        }
                        aClassEntry.staticMethodCount = (short) (this.currentCode[++this.ip] & 255);
                        // staticMethods is indexed by the method index from the stream, not by
                        // read order, and has one slot more than the count. This lets opcode 4,
                        // getMethod and runEntry use stream indices directly.
                        aClassEntry.staticMethods = new PacketRecord[aClassEntry.staticMethodCount + 1];
                        for (int p = 0; p < aClassEntry.staticMethodCount; p++) {
                            PacketRecord aStaticMethod = new PacketRecord();
                            aStaticMethod.chunk = aClassEntry.chunk;
                            int aMethodIndex = this.currentCode[++this.ip] & 255;
                            // The method address is an offset in the class's chunk; enterMethod
                            // starts the callee at this address.
                            aStaticMethod.address = readU16(this.ip += 2);
                            int aSlotTypesIndex = readU16(this.ip += 2);
                            aStaticMethod.slotTypes = this.slotTypeTables[aSlotTypesIndex];
                            int aArgCount = this.currentCode[++this.ip] & 255;
                            aStaticMethod.argSlots = new byte[aArgCount];
                            for (int q = 0; q < aArgCount; q++) {
                                aStaticMethod.argSlots[q] = this.currentCode[++this.ip];
                            }
                            aClassEntry.staticMethods[aMethodIndex] = aStaticMethod;
                        }
                        aClassEntry.fieldCount = (short) (this.currentCode[++this.ip] & 255);
                        aClassEntry.fieldTypes = new byte[aClassEntry.fieldCount];
                        aClassEntry.index = new byte[aClassEntry.fieldCount];
                        for (int p = 0; p < aClassEntry.fieldCount; p++) {
                            aClassEntry.fieldTypes[p] = this.currentCode[++this.ip];
                            aClassEntry.index[p] = this.currentCode[++this.ip];
                        }
                        aClassEntry.virtualMethodCount = (short) (this.currentCode[++this.ip] & 255);
                        // Virtual methods are kept in read order and found by methodId.
                        // findVirtualMethod scans from the end, so within one class a later entry
                        // with the same id wins.
                        aClassEntry.virtualMethods = new PacketRecord[aClassEntry.virtualMethodCount];
                        for (int p = 0; p < aClassEntry.virtualMethodCount; p++) {
                            PacketRecord aVirtualMethod = new PacketRecord();
                            aVirtualMethod.chunk = aClassEntry.chunk;
                            aVirtualMethod.methodId = this.currentCode[++this.ip];
                            aVirtualMethod.address = readU16(this.ip += 2);
                            int aSlotTypesIndex = readU16(this.ip += 2);
                            aVirtualMethod.slotTypes = this.slotTypeTables[aSlotTypesIndex];
                            int aArgCount = this.currentCode[++this.ip] & 255;
                            aVirtualMethod.argSlots = new byte[aArgCount];
                            for (int q = 0; q < aArgCount; q++) {
                                aVirtualMethod.argSlots[q] = this.currentCode[++this.ip];
                            }
                            aClassEntry.virtualMethods[p] = aVirtualMethod;
                        }
                        aTargetTable[aClassEntry.classId & 255] = aClassEntry;
                    }
                    // prepend the base class data once the base class itself is resolved
                    boolean aAllResolved = false;
                    // Repeats passes until a pass merges nothing. Each merge restarts the pass, so
                    // a class is merged only after its base, and by then the base's list already
                    // holds its own ancestors' fields. Example: a base with 2 fields and a child
                    // with 1 gives the child 3 fields, with the inherited ones at positions 0 and
                    // 1. A class whose base never gets marked stays unmerged, and the loop still
                    // ends.
                    while (!aAllResolved) {
                        aAllResolved = true;
                        for (int k = 1; k <= aNumberOfClasses; k++) {
                            if (!aProcessedFlags[k]) {
                                TableData aClassEntry = aTargetTable[k];
                                if (aProcessedFlags[aClassEntry.baseClass & 255]) {
                                    TableData aBaseEntry = aTargetTable[aClassEntry.baseClass & 255];
                                    int aMergedLength = aClassEntry.fieldCount + aBaseEntry.fieldCount;
                                    byte[] aMergedData = new byte[aMergedLength];
                                    byte[] aMergedIndex = new byte[aMergedLength];
                                    for (int q = aBaseEntry.fieldCount - 1; q >= 0; q--) {
                                        aMergedData[q] = aBaseEntry.fieldTypes[q];
                                        aMergedIndex[q] = aBaseEntry.index[q];
                                    }
                                    // The class's own fields are shifted up by the base's count,
                                    // so inherited fields keep the same positions in every
                                    // subclass.
                                    for (int q = aMergedLength - 1; q >= aBaseEntry.fieldCount; q--) {
                                        aMergedData[q] = aClassEntry.fieldTypes[q - aBaseEntry.fieldCount];
                                        aMergedIndex[q] = aClassEntry.index[q - aBaseEntry.fieldCount];
                                    }
                                    aClassEntry.fieldTypes = aMergedData;
                                    aClassEntry.index = aMergedIndex;
                                    aClassEntry.fieldCount = (short) aMergedLength;
                                    aProcessedFlags[k] = true;
                                    aAllResolved = false;
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                // Type table. Skips two bytes, reads a 16-bit count, then three bytes per type
                // (kind, base, dimensions) for entries 1..count. Entry 0 is a fixed placeholder
                // with kind 8.
                case 8: {
                    this.ip += 2;
                    int aTotalTypes = readU16(this.ip += 2);
                    this.types = new TypeInfo[aTotalTypes + 1];
                    this.types[0] = new TypeInfo();
                    this.types[0].kind = 8;
                    this.types[0].base = 0;
                    for (int k = 1; k <= aTotalTypes; k++) {
                        TypeInfo aTypeEntry = new TypeInfo();
                        aTypeEntry.kind = this.currentCode[++this.ip];
                        aTypeEntry.base = this.currentCode[++this.ip];
                        aTypeEntry.dimensions = this.currentCode[++this.ip];
                        this.types[k] = aTypeEntry;
                    }
                    break;
                }
                // Return with a value. Pops the caller frame and resumes its chunk and ip. A
                // negative saved ip, as runEntry and post leave, makes execute return 0. Otherwise
                // the byte after the caller's call instruction names the caller register for the
                // result. The value is written into the saved caller registers before they become
                // current, and reset clears the popped frame for reuse.
                case 9: {
                    int aReturnRegister = this.currentCode[++this.ip] & 255;
                    this.frameDepth--;
                    this.chunk = this.frames[this.frameDepth].frame.chunk;
                    this.currentCode = this.chunks[this.chunk];
                    this.ip = this.frames[this.frameDepth].index;
                    if (this.ip < 0) {
                        return 0;
                    }
                    int aDestinationRegister = this.currentCode[++this.ip] & 255;
                    this.frames[this.frameDepth].palette[aDestinationRegister] = this.slots[aReturnRegister];
                    this.slots = this.frames[this.frameDepth].palette;
                    this.slotTypes = this.frames[this.frameDepth].pixels;
                    this.currentMethod = this.frames[this.frameDepth].frame;
                    this.frames[this.frameDepth].reset();
                    break;
                }
                // Void return, as opcode 9 but with no result byte. It returns 0 when the frame
                // stack is already empty, before any frame is indexed, and also when the popped
                // frame's ip is negative.
                case 10:
                    this.frameDepth--;
                    if (this.frameDepth < 0) {
                        return 0;
                    }
                    this.ip = this.frames[this.frameDepth].index;
                    if (this.ip < 0) {
                        return 0;
                    }
                    this.chunk = this.frames[this.frameDepth].frame.chunk;
                    this.currentCode = this.chunks[this.chunk];
                    this.slots = this.frames[this.frameDepth].palette;
                    this.slotTypes = this.frames[this.frameDepth].pixels;
                    this.currentMethod = this.frames[this.frameDepth].frame;
                    this.frames[this.frameDepth].reset();
                    break;
                // Addition, subtraction (15) and multiplication (16) wrap on int overflow as Java
                // ints do; for example, 2147483647 + 1 gives -2147483648.
                case 14:
                    this.resultSlot = this.currentCode[++this.ip] & 255;
                    this.leftSlot = this.currentCode[++this.ip] & 255;
                    this.rightSlot = this.currentCode[++this.ip] & 255;
                    this.slots[this.resultSlot] = this.slots[this.leftSlot] + this.slots[this.rightSlot];
                    break;
                case 15:
                    this.resultSlot = this.currentCode[++this.ip] & 255;
                    this.leftSlot = this.currentCode[++this.ip] & 255;
                    this.rightSlot = this.currentCode[++this.ip] & 255;
                    this.slots[this.resultSlot] = this.slots[this.leftSlot] - this.slots[this.rightSlot];
                    break;
                case 16:
                    this.resultSlot = this.currentCode[++this.ip] & 255;
                    this.leftSlot = this.currentCode[++this.ip] & 255;
                    this.rightSlot = this.currentCode[++this.ip] & 255;
                    this.slots[this.resultSlot] = this.slots[this.leftSlot] * this.slots[this.rightSlot];
                    break;
                // The remainder is adjusted so a positive divisor gives a non-negative result: -7
                // % 3 is -1 in Java, and adding 3 gives 2. A zero divisor throws
                // ArithmeticException out of execute.
                case 17:
                    this.resultSlot = this.currentCode[++this.ip] & 255;
                    this.leftSlot = this.currentCode[++this.ip] & 255;
                    this.rightSlot = this.currentCode[++this.ip] & 255;
                    this.slots[this.resultSlot] = this.slots[this.leftSlot] % this.slots[this.rightSlot];
                    if (this.slots[this.resultSlot] < 0) {
                        this.slots[this.resultSlot] += this.slots[this.rightSlot];
                    }
                    break;
                // Integer division truncates toward zero, so -7 / 2 is -3. A zero divisor throws
                // ArithmeticException out of execute.
                case 18:
                    this.resultSlot = this.currentCode[++this.ip] & 255;
                    this.leftSlot = this.currentCode[++this.ip] & 255;
                    this.rightSlot = this.currentCode[++this.ip] & 255;
                    this.slots[this.resultSlot] = this.slots[this.leftSlot] / this.slots[this.rightSlot];
                    break;
                // Increment (19) and decrement (20) act in place on a single register operand.
                case 19:
                    this.resultSlot = this.currentCode[++this.ip] & 255;
                    this.slots[this.resultSlot]++;
                    break;
                case 20:
                    this.resultSlot = this.currentCode[++this.ip] & 255;
                    this.slots[this.resultSlot]--;
                    break;
                case 21:
                    this.resultSlot = this.currentCode[++this.ip] & 255;
                    this.leftSlot = this.currentCode[++this.ip] & 255;
                    this.rightSlot = this.currentCode[++this.ip] & 255;
                    this.slots[this.resultSlot] = this.slots[this.leftSlot] & this.slots[this.rightSlot];
                    break;
                case 22:
                    this.resultSlot = this.currentCode[++this.ip] & 255;
                    this.leftSlot = this.currentCode[++this.ip] & 255;
                    this.rightSlot = this.currentCode[++this.ip] & 255;
                    this.slots[this.resultSlot] = this.slots[this.leftSlot] | this.slots[this.rightSlot];
                    break;
                case 23:
                    this.resultSlot = this.currentCode[++this.ip] & 255;
                    this.leftSlot = this.currentCode[++this.ip] & 255;
                    this.rightSlot = this.currentCode[++this.ip] & 255;
                    this.slots[this.resultSlot] = this.slots[this.leftSlot] ^ this.slots[this.rightSlot];
                    break;
                // Bitwise complement of one register, written into another.
                case 24:
                    this.destSlot = this.currentCode[++this.ip] & 255;
                    this.srcSlot = this.currentCode[++this.ip] & 255;
                    this.slots[this.destSlot] = ~this.slots[this.srcSlot];
                    break;
                // Shifts follow Java int rules: only the low 5 bits of the count matter, so a
                // shift by 33 equals a shift by 1. Opcode 26 keeps the sign and opcode 27 fills
                // with zeros.
                case 25:
                    this.resultSlot = this.currentCode[++this.ip] & 255;
                    this.leftSlot = this.currentCode[++this.ip] & 255;
                    this.rightSlot = this.currentCode[++this.ip] & 255;
                    this.slots[this.resultSlot] = this.slots[this.leftSlot] << this.slots[this.rightSlot];
                    break;
                case 26:
                    this.resultSlot = this.currentCode[++this.ip] & 255;
                    this.leftSlot = this.currentCode[++this.ip] & 255;
                    this.rightSlot = this.currentCode[++this.ip] & 255;
                    this.slots[this.resultSlot] = this.slots[this.leftSlot] >> this.slots[this.rightSlot];
                    break;
                case 27:
                    this.resultSlot = this.currentCode[++this.ip] & 255;
                    this.leftSlot = this.currentCode[++this.ip] & 255;
                    this.rightSlot = this.currentCode[++this.ip] & 255;
                    this.slots[this.resultSlot] = this.slots[this.leftSlot] >>> this.slots[this.rightSlot];
                    break;
                // Logical AND, and OR in opcode 29, test the bitwise AND or OR of the operands
                // against zero. Booleans are held as 0 or 1, and for those values this gives the
                // logical result.
                case 28:
                    this.resultSlot = this.currentCode[++this.ip] & 255;
                    this.leftSlot = this.currentCode[++this.ip] & 255;
                    this.rightSlot = this.currentCode[++this.ip] & 255;
                    if ((this.slots[this.leftSlot] & this.slots[this.rightSlot]) != 0) {
                        this.slots[this.resultSlot] = 1;
                    } else {
                        this.slots[this.resultSlot] = 0;
                    }
                    break;
                case 29:
                    this.resultSlot = this.currentCode[++this.ip] & 255;
                    this.leftSlot = this.currentCode[++this.ip] & 255;
                    this.rightSlot = this.currentCode[++this.ip] & 255;
                    if ((this.slots[this.leftSlot] | this.slots[this.rightSlot]) != 0) {
                        this.slots[this.resultSlot] = 1;
                    } else {
                        this.slots[this.resultSlot] = 0;
                    }
                    break;
                // Logical NOT: any nonzero value gives 0, and zero gives 1.
                case 31:
                    this.destSlot = this.currentCode[++this.ip] & 255;
                    this.srcSlot = this.currentCode[++this.ip] & 255;
                    if (this.slots[this.srcSlot] != 0) {
                        this.slots[this.destSlot] = 0;
                    } else {
                        this.slots[this.destSlot] = 1;
                    }
                    break;
                // Signed comparisons 32 to 37 store 1 or 0 in the result register; the conditional
                // jumps 44 and 45 test such a register.
                case 32:
                    this.resultSlot = this.currentCode[++this.ip] & 255;
                    this.leftSlot = this.currentCode[++this.ip] & 255;
                    this.rightSlot = this.currentCode[++this.ip] & 255;
                    if (this.slots[this.leftSlot] < this.slots[this.rightSlot]) {
                        this.slots[this.resultSlot] = 1;
                    } else {
                        this.slots[this.resultSlot] = 0;
                    }
                    break;
                case 33:
                    this.resultSlot = this.currentCode[++this.ip] & 255;
                    this.leftSlot = this.currentCode[++this.ip] & 255;
                    this.rightSlot = this.currentCode[++this.ip] & 255;
                    if (this.slots[this.leftSlot] > this.slots[this.rightSlot]) {
                        this.slots[this.resultSlot] = 1;
                    } else {
                        this.slots[this.resultSlot] = 0;
                    }
                    break;
                case 34:
                    this.resultSlot = this.currentCode[++this.ip] & 255;
                    this.leftSlot = this.currentCode[++this.ip] & 255;
                    this.rightSlot = this.currentCode[++this.ip] & 255;
                    if (this.slots[this.leftSlot] == this.slots[this.rightSlot]) {
                        this.slots[this.resultSlot] = 1;
                    } else {
                        this.slots[this.resultSlot] = 0;
                    }
                    break;
                case 35:
                    this.resultSlot = this.currentCode[++this.ip] & 255;
                    this.leftSlot = this.currentCode[++this.ip] & 255;
                    this.rightSlot = this.currentCode[++this.ip] & 255;
                    if (this.slots[this.leftSlot] != this.slots[this.rightSlot]) {
                        this.slots[this.resultSlot] = 1;
                    } else {
                        this.slots[this.resultSlot] = 0;
                    }
                    break;
                case 36:
                    this.resultSlot = this.currentCode[++this.ip] & 255;
                    this.leftSlot = this.currentCode[++this.ip] & 255;
                    this.rightSlot = this.currentCode[++this.ip] & 255;
                    if (this.slots[this.leftSlot] <= this.slots[this.rightSlot]) {
                        this.slots[this.resultSlot] = 1;
                    } else {
                        this.slots[this.resultSlot] = 0;
                    }
                    break;
                case 37:
                    this.resultSlot = this.currentCode[++this.ip] & 255;
                    this.leftSlot = this.currentCode[++this.ip] & 255;
                    this.rightSlot = this.currentCode[++this.ip] & 255;
                    if (this.slots[this.leftSlot] >= this.slots[this.rightSlot]) {
                        this.slots[this.resultSlot] = 1;
                    } else {
                        this.slots[this.resultSlot] = 0;
                    }
                    break;
                // Plain register copy, used for any register type, handles included.
                case 38:
                    this.destSlot = this.currentCode[++this.ip] & 255;
                    this.srcSlot = this.currentCode[++this.ip] & 255;
                    this.slots[this.destSlot] = this.slots[this.srcSlot];
                    break;
                // Narrowing move chosen by the destination register's type: char keeps the low 16
                // bits unsigned, while byte and short sign-extend their low bits. Example: 300
                // moved into a byte register becomes 44, and -1 moved into a char register becomes
                // 65535. A boolean or reference destination matches no case and keeps its old
                // value.
                case 39:
                    this.destSlot = this.currentCode[++this.ip] & 255;
                    this.srcSlot = this.currentCode[++this.ip] & 255;
                    switch (this.slotTypes[this.destSlot]) {
                        case 1:
                            this.slots[this.destSlot] = this.slots[this.srcSlot];
                            break;
                        case 3:
                            this.slots[this.destSlot] = (char) this.slots[this.srcSlot];
                            break;
                        case 4:
                            this.slots[this.destSlot] = (byte) this.slots[this.srcSlot];
                            break;
                        case 5:
                            this.slots[this.destSlot] = (short) this.slots[this.srcSlot];
                            break;
                    }
                    break;
                // Null test, giving 1 when null. The source register's type picks the heap view
                // the handle indexes, and a missing object there counts as null; native handles
                // are masked to 16 bits first. A primitive source leaves the destination
                // unchanged. Opcode 41 is the inverse test.
                case 40: {
                    this.destSlot = this.currentCode[++this.ip] & 255;
                    this.srcSlot = this.currentCode[++this.ip] & 255;
                    byte aSlotType = this.slotTypes[this.srcSlot];
                    if (aSlotType == 16) {
                        if (this.fieldValues[this.slots[this.srcSlot]] == null) {
                            this.slots[this.destSlot] = 1;
                        } else {
                            this.slots[this.destSlot] = 0;
                        }
                    } else if (aSlotType == 48) {
                        if (this.references[this.slots[this.srcSlot] & 65535] == null) {
                            this.slots[this.destSlot] = 1;
                        } else {
                            this.slots[this.destSlot] = 0;
                        }
                    } else if (aSlotType == 64) {
                        if (this.objects[this.slots[this.srcSlot]] == null) {
                            this.slots[this.destSlot] = 1;
                        } else {
                            this.slots[this.destSlot] = 0;
                        }
                    }
                    break;
                }
                case 41: {
                    this.destSlot = this.currentCode[++this.ip] & 255;
                    this.srcSlot = this.currentCode[++this.ip] & 255;
                    byte aSlotType = this.slotTypes[this.srcSlot];
                    if (aSlotType == 16) {
                        if (this.fieldValues[this.slots[this.srcSlot]] == null) {
                            this.slots[this.destSlot] = 0;
                        } else {
                            this.slots[this.destSlot] = 1;
                        }
                    } else if (aSlotType == 48) {
                        if (this.references[this.slots[this.srcSlot] & 65535] == null) {
                            this.slots[this.destSlot] = 0;
                        } else {
                            this.slots[this.destSlot] = 1;
                        }
                    } else if (aSlotType == 64) {
                        if (this.objects[this.slots[this.srcSlot]] == null) {
                            this.slots[this.destSlot] = 0;
                        } else {
                            this.slots[this.destSlot] = 1;
                        }
                    }
                    break;
                }
                // Jump within the method. The 16-bit offset is relative to the method's start, and
                // ip is set one byte short because the next fetch pre-increments. Example: address
                // 200 with offset 14 sets ip to 213, and the next opcode is read at 214.
                case 42: {
                    int aJumpOffset = (this.currentCode[++this.ip] & 255) << 8 | this.currentCode[++this.ip] & 255;
                    this.ip = this.currentMethod.address + aJumpOffset - 1;
                    break;
                }
                // Far jump to an absolute address in another chunk. currentMethod is not changed,
                // so later relative jumps still add the same method's address.
                case 43: {
                    this.chunk = this.currentCode[++this.ip] & 255;
                    int aJumpAddress = (this.currentCode[++this.ip] & 255) << 8 | this.currentCode[++this.ip] & 255;
                    this.currentCode = this.chunks[this.chunk];
                    this.ip = aJumpAddress - 1;
                    break;
                }
                // Conditional relative jumps: opcode 44 jumps when the condition register is
                // nonzero and opcode 45 when it is zero. The register byte follows the offset.
                case 44: {
                    int aJumpOffset = (this.currentCode[++this.ip] & 255) << 8 | this.currentCode[++this.ip] & 255;
                    int aConditionRegister = this.currentCode[++this.ip] & 255;
                    if (this.slots[aConditionRegister] != 0) {
                        this.ip = this.currentMethod.address + aJumpOffset - 1;
                    }
                    break;
                }
                case 45: {
                    int aJumpOffset = (this.currentCode[++this.ip] & 255) << 8 | this.currentCode[++this.ip] & 255;
                    int aConditionRegister = this.currentCode[++this.ip] & 255;
                    if (this.slots[aConditionRegister] == 0) {
                        this.ip = this.currentMethod.address + aJumpOffset - 1;
                    }
                    break;
                }
                // New array. The type byte indexes the type table and the length comes from a
                // register. A one-dimensional array of a primitive kind (no bits above the low
                // four set) gets a matching Java array. Anything else, including every
                // multi-dimensional array, gets an int[] of element handles that all start at 0. A
                // negative length throws NegativeArraySizeException.
                case 51: {
                    this.destSlot = this.currentCode[++this.ip] & 255;
                    byte aArrayType = this.currentCode[++this.ip];
                    int aArrayLength = this.slots[this.currentCode[++this.ip] & 255];
                    TypeInfo aArrayTypeInfo = this.types[aArrayType & 255];
                    // A primitive kind outside 1..5 matches no case, so the destination register
                    // is not written.
                    if ((aArrayTypeInfo.kind & 0xFFFFFFF0) == 0 && aArrayTypeInfo.dimensions <= 1) {
                        switch (aArrayTypeInfo.kind) {
                            case 1:
                                this.slots[this.destSlot] = this.heap.add(aArrayType, new int[aArrayLength]);
                                break;
                            case 2:
                                this.slots[this.destSlot] = this.heap.add(aArrayType, new boolean[aArrayLength]);
                                break;
                            case 3:
                                this.slots[this.destSlot] = this.heap.add(aArrayType, new char[aArrayLength]);
                                break;
                            case 4:
                                this.slots[this.destSlot] = this.heap.add(aArrayType, new byte[aArrayLength]);
                                break;
                            case 5:
                                this.slots[this.destSlot] = this.heap.add(aArrayType, new short[aArrayLength]);
                                break;
                        }
                    } else {
                        this.slots[this.destSlot] = this.heap.add(aArrayType, new int[aArrayLength]);
                    }
                    break;
                }
                // Array load. The array's own type, read from its heap entry, gives the dimension
                // count. Each extra dimension follows one int[] handle and reads one more index
                // register, so a 3-dimensional load has 2 extra index bytes. The leaf is read by
                // element kind: booleans come back as 1 or 0 and reference elements as handles.
                case 52: {
                    this.destSlot = this.currentCode[++this.ip] & 255;
                    int aArrayReference = this.slots[this.currentCode[++this.ip] & 255];
                    int anIndex = this.slots[this.currentCode[++this.ip] & 255];
                    byte aArrayType = this.heap.objectSlots[aArrayReference].kind;
                    TypeInfo aArrayTypeInfo = this.types[aArrayType];
                    for (int aDimensionsLeft = aArrayTypeInfo.dimensions; aDimensionsLeft > 1; aDimensionsLeft--) {
                        aArrayReference = ((int[]) this.objects[aArrayReference])[anIndex];
                        anIndex = this.slots[this.currentCode[++this.ip] & 255];
                    }
                    switch (aArrayTypeInfo.kind) {
                        case 1:
                            this.slots[this.destSlot] = ((int[]) this.objects[aArrayReference])[anIndex];
                            break;
                        case 2:
                            this.slots[this.destSlot] = ((boolean[]) this.objects[aArrayReference])[anIndex] ? 1 : 0;
                            break;
                        case 3:
                            this.slots[this.destSlot] = ((char[]) this.objects[aArrayReference])[anIndex];
                            break;
                        case 4:
                            this.slots[this.destSlot] = ((byte[]) this.objects[aArrayReference])[anIndex];
                            break;
                        case 5:
                            this.slots[this.destSlot] = ((short[]) this.objects[aArrayReference])[anIndex];
                            break;
                        default:
                            this.slots[this.destSlot] = ((int[]) this.objects[aArrayReference])[anIndex];
                            break;
                    }
                    break;
                }
                // Array load where the dimension count is an operand rather than coming from the
                // array's type. The leaf is always cast to int[].
                case 53: {
                    this.destSlot = this.currentCode[++this.ip] & 255;
                    int aArrayReference = this.slots[this.currentCode[++this.ip] & 255];
                    byte aDimensionCount = this.currentCode[++this.ip];
                    int anIndex = this.slots[this.currentCode[++this.ip] & 255];
                    for (; aDimensionCount > 1; aDimensionCount--) {
                        aArrayReference = ((int[]) this.objects[aArrayReference])[anIndex];
                        anIndex = this.slots[this.currentCode[++this.ip] & 255];
                    }
                    this.slots[this.destSlot] = ((int[]) this.objects[aArrayReference])[anIndex];
                    break;
                }
                // Array store. It walks the dimensions as opcode 52 does and reads the value
                // register last. Primitive kinds are stored with Java narrowing. Reference
                // elements are checked first: an instance must be of the element class or a
                // subclass, a native object must equal or be compatible with the element kind, and
                // handle 0 always passes. A failed check returns 3 before anything is written.
                case 54: {
                    int aArrayReference = this.slots[this.currentCode[++this.ip] & 255];
                    int anIndex = this.slots[this.currentCode[++this.ip] & 255];
                    byte aArrayType = this.heap.objectSlots[aArrayReference].kind;
                    TypeInfo aArrayTypeInfo = this.types[aArrayType];
                    for (int aDimensionsLeft = aArrayTypeInfo.dimensions; aDimensionsLeft > 1; aDimensionsLeft--) {
                        aArrayReference = ((int[]) this.objects[aArrayReference])[anIndex];
                        anIndex = this.slots[this.currentCode[++this.ip] & 255];
                    }
                    int aStoredValue = this.slots[this.currentCode[++this.ip] & 255];
                    switch (aArrayTypeInfo.kind) {
                        case 1:
                            ((int[]) this.objects[aArrayReference])[anIndex] = aStoredValue;
                            break;
                        case 2:
                            ((boolean[]) this.objects[aArrayReference])[anIndex] = aStoredValue != 0;
                            break;
                        case 3:
                            ((char[]) this.objects[aArrayReference])[anIndex] = (char) aStoredValue;
                            break;
                        case 4:
                            ((byte[]) this.objects[aArrayReference])[anIndex] = (byte) aStoredValue;
                            break;
                        case 5:
                            ((short[]) this.objects[aArrayReference])[anIndex] = (short) aStoredValue;
                            break;
                        default:
                            boolean aValidAssignment = true;
                            if (aArrayTypeInfo.kind == 16) {
                                aValidAssignment = !isSubtype(this.heap.entries[aStoredValue].kind, aArrayTypeInfo.base) && aStoredValue != 0 ? false : true;
                            } else if (aArrayTypeInfo.kind == 48) {
                                byte aReferenceKind = this.heap.poolSlots[aStoredValue].kind;
                                aValidAssignment = aReferenceKind != aArrayTypeInfo.base && !ScriptVm.isCompatible(aReferenceKind, aArrayTypeInfo.base) && aStoredValue != 0 ? false : true;
                            }
                            if (!aValidAssignment) {
                                return 3;
                            }
                            // The stored object's flags are lowered to the array's when the
                            // array's are smaller, so a reference never keeps higher flags than
                            // the array that holds it.
                            short aSlotFlags = this.heap.objectSlots[aArrayReference].flags;
                            if (aArrayTypeInfo.kind == 16) {
                                if (aSlotFlags < this.heap.entries[aStoredValue].flags) {
                                    this.heap.entries[aStoredValue].flags = aSlotFlags;
                                }
                            } else if (aArrayTypeInfo.kind == 48 && aSlotFlags < this.heap.poolSlots[aStoredValue].flags) {
                                this.heap.poolSlots[aStoredValue].flags = aSlotFlags;
                            }
                            ((int[]) this.objects[aArrayReference])[anIndex] = aStoredValue;
                            break;
                    }
                    break;
                }
                // Store counterpart of opcode 53: the dimension count comes from the operand, and
                // there is no type check and no flag update. The leaf is cast to int[].
                case 55: {
                    int aArrayReference = this.slots[this.currentCode[++this.ip] & 255];
                    byte aDimensionCount = this.currentCode[++this.ip];
                    int anIndex = this.slots[this.currentCode[++this.ip] & 255];
                    for (; aDimensionCount > 1; aDimensionCount--) {
                        aArrayReference = ((int[]) this.objects[aArrayReference])[anIndex];
                        anIndex = this.slots[this.currentCode[++this.ip] & 255];
                    }
                    int aStoredValue = this.slots[this.currentCode[++this.ip] & 255];
                    ((int[]) this.objects[aArrayReference])[anIndex] = aStoredValue;
                    break;
                }
                // Array length, casting the Java array by element kind; multi-dimensional and
                // reference arrays are int[] of handles. A one-dimensional primitive kind outside
                // 1..5 returns code 5.
                case 56: {
                    this.destSlot = this.currentCode[++this.ip] & 255;
                    this.srcSlot = this.currentCode[++this.ip] & 255;
                    byte aArrayKind = this.heap.objectSlots[this.slots[this.srcSlot]].kind;
                    TypeInfo aArrayInfo = this.types[aArrayKind];
                    if ((aArrayInfo.kind & 0xFFFFFFF0) == 0 && aArrayInfo.dimensions <= 1) {
                        switch (aArrayInfo.kind) {
                            case 1:
                                this.slots[this.destSlot] = ((int[]) this.objects[this.slots[this.srcSlot]]).length;
                                break;
                            case 2:
                                this.slots[this.destSlot] = ((boolean[]) this.objects[this.slots[this.srcSlot]]).length;
                                break;
                            case 3:
                                this.slots[this.destSlot] = ((char[]) this.objects[this.slots[this.srcSlot]]).length;
                                break;
                            case 4:
                                this.slots[this.destSlot] = ((byte[]) this.objects[this.slots[this.srcSlot]]).length;
                                break;
                            case 5:
                                this.slots[this.destSlot] = ((short[]) this.objects[this.slots[this.srcSlot]]).length;
                                break;
                            default:
                                return 5;
                        }
                    } else {
                        this.slots[this.destSlot] = ((int[]) this.objects[this.slots[this.srcSlot]]).length;
                    }
                    break;
                }
                // Array cast. It passes when either type is assignable to the other per
                // isAssignable, so both upcasts and downcasts go through; otherwise it returns 4.
                // The handle is copied unchanged.
                case 57: {
                    this.destSlot = this.currentCode[++this.ip] & 255;
                    this.srcSlot = this.currentCode[++this.ip] & 255;
                    byte aTargetType = this.currentCode[++this.ip];
                    byte aActualType = this.heap.objectSlots[this.slots[this.srcSlot]].kind;
                    if (!isAssignable(aTargetType, aActualType) && !isAssignable(aActualType, aTargetType)) {
                        return 4;
                    }
                    this.slots[this.destSlot] = this.slots[this.srcSlot];
                    break;
                }
                case 58: {
                    // instanceof against an array type
                    this.destSlot = this.currentCode[++this.ip] & 255;
                    this.srcSlot = this.currentCode[++this.ip] & 255;
                    byte aTargetType = this.currentCode[++this.ip];
                    // The result starts at 0, and every break leaves it there; only a path that
                    // reaches the final store yields 1.
                    this.slots[this.destSlot] = 0;
                    int aValue = this.slots[this.srcSlot];
                    // A native-typed register can hold a box (pool kind 0) around an array. It
                    // matches when the boxed array's type equals the target, or when both have the
                    // same element kind and their element classes are related by isSubtype or
                    // ScriptVm.isCompatible.
                    if (this.slotTypes[this.srcSlot] == 48) {
                        if (this.heap.poolSlots[aValue].kind != 0 || ((ObjectRef) this.references[aValue & 65535]).kind != 64) {
                            break;
                        }
                        if (((ObjectRef) this.references[aValue & 65535]).subKind != aTargetType) {
                            TypeInfo aRefTypeInfo = this.types[((ObjectRef) this.references[aValue & 65535]).subKind];
                            if (aRefTypeInfo.kind == this.types[aTargetType & 255].kind
                                    && (aRefTypeInfo.kind == 16 && isSubtype(aRefTypeInfo.base, this.types[aTargetType & 255].base)
                                    || aRefTypeInfo.kind == 48 && ScriptVm.isCompatible(aRefTypeInfo.base, this.types[aTargetType & 255].base))) {
                                this.slots[this.destSlot] = 1;
                            }
                            break;
                        }
                    } else {
                        // An array register matches on the exact type or, as for boxes, on equal
                        // element kind plus a subtype or compatible base. Any other register type
                        // gives 0.
                        TypeInfo aArrayTypeInfo;
                        if (this.slotTypes[this.srcSlot] != 64 || this.heap.objectSlots[aValue].kind != aTargetType
                                && ((aArrayTypeInfo = this.types[this.heap.objectSlots[aValue].kind]).kind != this.types[aTargetType & 255].kind
                                || (aArrayTypeInfo.kind != 16 || !isSubtype(aArrayTypeInfo.base, this.types[aTargetType & 255].base))
                                && (aArrayTypeInfo.kind != 48 || !ScriptVm.isCompatible(aArrayTypeInfo.base, this.types[aTargetType & 255].base)))) {
                            break;
                        }
                    }
                    this.slots[this.destSlot] = 1;
                    break;
                }
                // New instance. Allocates a field array of fieldCount + 1 ints, reusing a freed
                // block of that size when one exists for sizes up to 32, and otherwise taking the
                // next free entry and growing the tables when none is left. The entry is linked at
                // the head of heads[0] and its class is written to field 0. The constructor, found
                // by id along the class chain, is then called with the new handle in register 0. A
                // missing constructor returns 5 after the object has been allocated.
                case 61: {
                    int aResultRegister = this.currentCode[++this.ip] & 255;
                    byte aClassType = this.currentCode[++this.ip];
                    TableData aClassTable = this.classes[aClassType & 255];
                    int aRequiredSize = aClassTable.fieldCount + 1;
                    RefTable refTable = this.heap;
                    // dirty is set on every allocation, before either path runs.
                    refTable.dirty = true;
                    int aObjectIndex;
                    // freeBySize[n] heads a chain of free entries whose link arrays hold n ints,
                    // chained through entry.index. Popping one reuses its old array, which is why
                    // the array is zeroed.
                    if (aRequiredSize <= 32 && refTable.freeBySize[aRequiredSize] != 0) {
                        aObjectIndex = refTable.freeBySize[aRequiredSize];
                        refTable.freeBySize[aRequiredSize] = refTable.entries[aObjectIndex].index;
                        for (int q = aRequiredSize - 1; q >= 0; q--) {
                            refTable.links[aObjectIndex][q] = 0;
                        }
                    } else {
                        // A null at entries[nextSlot] means the free chain is used up. The table
                        // keeps a null at its last index as that end marker.
                        if (refTable.entries[refTable.nextSlot] == null) {
                            // grow the entry table by 64 and chain the new entries as free slots
                            int aGrowCapacity = refTable.capacity + 64;
                            DataEntry[] aGrowEntries = new DataEntry[aGrowCapacity];
                            // Copies entries 0..capacity-2 and turns the old end-marker position
                            // into a new free entry. Example: capacity 64 keeps 0..62, creates
                            // 63..126 each chained to the next index, puts null at 127, and sets
                            // nextSlot to 63 and capacity to 128.
                            for (int q = refTable.capacity - 2; q >= 0; q--) {
                                aGrowEntries[q] = refTable.entries[q];
                            }
                            for (int q = refTable.capacity - 1; q < aGrowCapacity - 1; q++) {
                                aGrowEntries[q] = new DataEntry();
                                aGrowEntries[q].index = q + 1;
                            }
                            aGrowEntries[aGrowCapacity - 1] = null;
                            refTable.entries = aGrowEntries;
                            int[][] aGrowLinks = new int[aGrowCapacity][];
                            System.arraycopy(refTable.links, 0, aGrowLinks, 0, refTable.capacity - 1);
                            refTable.links = aGrowLinks;
                            // Re-points the interpreter's fieldValues alias, which is read just
                            // below to store the class type.
                            refTable.owner.fieldValues = refTable.links;
                            refTable.nextSlot = refTable.capacity - 1;
                            refTable.capacity = aGrowCapacity;
                        }
                        // A fresh slot gets a new zeroed array of the size needed.
                        refTable.links[refTable.nextSlot] = new int[aRequiredSize];
                        aObjectIndex = refTable.nextSlot;
                        refTable.nextSlot = refTable.entries[refTable.nextSlot].index;
                    }
                    refTable.entries[aObjectIndex].kind = aClassType;
                    refTable.entries[aObjectIndex].flags = 0;
                    // Pushes the object onto the list headed by heads[0]; index now links that
                    // list instead of the free chain.
                    refTable.entries[aObjectIndex].index = refTable.heads[0];
                    // target caches the object's box, and a new object has none until opcode 78
                    // creates one.
                    refTable.entries[aObjectIndex].target = null;
                    refTable.heads[0] = aObjectIndex;
                    // The handle is stored in the result register before the constructor runs, so
                    // the caller's register already holds the object when the constructor returns.
                    this.slots[aResultRegister] = aObjectIndex;
                    this.fieldValues[this.slots[aResultRegister]][0] = aClassType;
                    byte aConstructorId = this.currentCode[++this.ip];
                    PacketRecord aTargetMethod;
                    if ((aTargetMethod = findVirtualMethod(this.heap.entries[this.slots[aResultRegister]].kind, aConstructorId)) == null) {
                        return 5;
                    }
                    int[] aConstructorArguments = new int[aTargetMethod.slotTypes.length];
                    aConstructorArguments[0] = this.slots[aResultRegister];
                    for (int p = 0; p < aTargetMethod.argSlots.length; p++) {
                        int aRegisterIndex = this.currentCode[++this.ip] & 255;
                        aConstructorArguments[aTargetMethod.argSlots[p]] = this.slots[aRegisterIndex];
                    }
                    enterMethod(aConstructorArguments, aTargetMethod);
                    break;
                }
                // Instance field read. The field index is an operand into the object's int array,
                // where index 0 holds the class type.
                case 62: {
                    this.destSlot = this.currentCode[++this.ip] & 255;
                    this.srcSlot = this.currentCode[++this.ip] & 255;
                    int aPropertyIndex = this.currentCode[++this.ip] & 255;
                    this.slots[this.destSlot] = this.fieldValues[this.slots[this.srcSlot]][aPropertyIndex];
                    break;
                }
                // Instance field write. When the value register holds a handle, the referenced
                // object's flags are lowered to the holder's if they are higher, as opcode 54 does
                // for arrays.
                case 63: {
                    this.destSlot = this.currentCode[++this.ip] & 255;
                    int aPropertyIndex = this.currentCode[++this.ip] & 255;
                    this.srcSlot = this.currentCode[++this.ip] & 255;
                    this.fieldValues[this.slots[this.destSlot]][aPropertyIndex] = this.slots[this.srcSlot];
                    if ((this.slotTypes[this.srcSlot] & 0xFFFFFFF0) != 0) {
                        short aFlags = this.heap.entries[this.slots[this.destSlot]].flags;
                        DataEntry anEntry = null;
                        switch (this.slotTypes[this.srcSlot]) {
                            case 16:
                                anEntry = this.heap.entries[this.slots[this.srcSlot]];
                                break;
                            case 48:
                                anEntry = this.heap.poolSlots[this.slots[this.srcSlot]];
                                break;
                            case 64:
                                anEntry = this.heap.objectSlots[this.slots[this.srcSlot]];
                                break;
                        }
                        if (aFlags < anEntry.flags) {
                            anEntry.flags = aFlags;
                        }
                    }
                    break;
                }
                // Static field read from the class's table entry.
                case 64: {
                    this.destSlot = this.currentCode[++this.ip] & 255;
                    TableData aClassTable = this.classes[this.currentCode[++this.ip] & 255];
                    int aFieldIndex = this.currentCode[++this.ip] & 255;
                    this.slots[this.destSlot] = aClassTable.staticFieldValues[aFieldIndex];
                    break;
                }
                // Static field write. A handle stored into a static gets its flags set to 0.
                case 65: {
                    TableData aClassTable = this.classes[this.currentCode[++this.ip] & 255];
                    int aFieldIndex = this.currentCode[++this.ip] & 255;
                    this.srcSlot = this.currentCode[++this.ip] & 255;
                    aClassTable.staticFieldValues[aFieldIndex] = this.slots[this.srcSlot];
                    if ((this.slotTypes[this.srcSlot] & 0xFFFFFFF0) != 0) {
                        switch (this.slotTypes[this.srcSlot]) {
                            case 16:
                                this.heap.entries[this.slots[this.srcSlot]].flags = 0;
                                break;
                            case 48:
                                this.heap.poolSlots[this.slots[this.srcSlot]].flags = 0;
                                break;
                            case 64:
                                this.heap.objectSlots[this.slots[this.srcSlot]].flags = 0;
                                break;
                        }
                    }
                    break;
                }
                // Instance cast. It passes at once when the target's table entry has classId 0 or
                // the source is handle 0. Otherwise it walks the source object's class chain until
                // it reaches a class with the target id or the root. Example: casting a C whose
                // base is B to B passes on the second step. Failure returns 6, and success copies
                // the handle.
                case 66: {
                    this.destSlot = this.currentCode[++this.ip] & 255;
                    this.srcSlot = this.currentCode[++this.ip] & 255;
                    this.operand = this.currentCode[++this.ip];
                    boolean aCastAllowed = !(this.classes[this.operand & 255].classId != 0 && this.slots[this.srcSlot] != 0);
                    TableData aClassTable = this.classes[this.heap.entries[this.slots[this.srcSlot]].kind];
                    while (!aCastAllowed && aClassTable.classId != 0) {
                        if (aClassTable.classId == this.operand) {
                            aCastAllowed = true;
                            continue;
                        }
                        aClassTable = this.classes[aClassTable.baseClass & 255];
                    }
                    if (!aCastAllowed) {
                        return 6;
                    }
                    this.slots[this.destSlot] = this.slots[this.srcSlot];
                    break;
                }
                // Instance test. A box (a native register with pool kind 0) matches only when it
                // wraps an instance of exactly the target class, while an instance register also
                // matches subclasses through isSubtype. Other register types give 0.
                case 67: {
                    this.destSlot = this.currentCode[++this.ip] & 255;
                    this.srcSlot = this.currentCode[++this.ip] & 255;
                    this.operand = this.currentCode[++this.ip];
                    this.slots[this.destSlot] = 0;
                    int aValue = this.slots[this.srcSlot];
                    if (this.slotTypes[this.srcSlot] == 48) {
                        if (this.heap.poolSlots[aValue].kind == 0 && ((ObjectRef) this.references[aValue & 65535]).kind == 16 && ((ObjectRef) this.references[aValue & 65535]).subKind == this.operand) {
                            this.slots[this.destSlot] = 1;
                        }
                        break;
                    }
                    if (this.slotTypes[this.srcSlot] == 16) {
                        if (this.heap.entries[aValue].kind == this.operand) {
                            this.slots[this.destSlot] = 1;
                        } else if (isSubtype(this.heap.entries[aValue].kind, (byte) this.operand)) {
                            this.slots[this.destSlot] = 1;
                        }
                    }
                    break;
                }
                // Native reference equality through ObjectRef.isSame, with handles masked to 16
                // bits. Opcode 76 gives 1 when the two are the same and opcode 77 gives the
                // inverse.
                case 76:
                    this.resultSlot = this.currentCode[++this.ip] & 255;
                    this.leftSlot = this.currentCode[++this.ip] & 255;
                    this.rightSlot = this.currentCode[++this.ip] & 255;
                    if (ObjectRef.isSame((ObjectRef) this.references[this.slots[this.leftSlot] & 65535], (ObjectRef) this.references[this.slots[this.rightSlot] & 65535])) {
                        this.slots[this.resultSlot] = 1;
                    } else {
                        this.slots[this.resultSlot] = 0;
                    }
                    break;
                case 77:
                    this.resultSlot = this.currentCode[++this.ip] & 255;
                    this.leftSlot = this.currentCode[++this.ip] & 255;
                    this.rightSlot = this.currentCode[++this.ip] & 255;
                    if (!ObjectRef.isSame((ObjectRef) this.references[this.slots[this.leftSlot] & 65535], (ObjectRef) this.references[this.slots[this.rightSlot] & 65535])) {
                        this.slots[this.resultSlot] = 1;
                    } else {
                        this.slots[this.resultSlot] = 0;
                    }
                    break;
                case 78: {
                    // box a value into an object reference
                    this.destSlot = this.currentCode[++this.ip] & 255;
                    // The source's object kind is read from the heap view its register type
                    // selects; primitives keep kind 0.
                    int aSrcRegister = this.currentCode[++this.ip] & 255;
                    int aValue = this.slots[aSrcRegister];
                    byte aValueKind = 0;
                    if (this.slotTypes[aSrcRegister] == 16) {
                        aValueKind = this.heap.entries[aValue].kind;
                    } else if (this.slotTypes[aSrcRegister] == 48) {
                        aValueKind = this.heap.poolSlots[aValue].kind;
                    } else if (this.slotTypes[aSrcRegister] == 64) {
                        aValueKind = this.heap.objectSlots[aValue].kind;
                    }
                    byte aSlotKind = this.slotTypes[aSrcRegister];
                    short aBoxIndex;
                    // A native register that holds a box (kind 0) already refers to an ObjectRef,
                    // so that box's own index is reused instead of boxing a box. Handle 0 falls
                    // through to the general path.
                    if (aSlotKind == 48 && aValueKind == 0 && aValue != 0) {
                        aBoxIndex = ((ObjectRef) ScriptVm.state.references[aValue]).index;
                    } else {
                        DataEntry anEntry = null;
                        if (aSlotKind == 16) {
                            anEntry = ScriptVm.state.heap.entries[aValue];
                        } else if (aSlotKind == 48) {
                            anEntry = ScriptVm.state.heap.poolSlots[aValue];
                        } else if (aSlotKind == 64) {
                            anEntry = ScriptVm.state.heap.objectSlots[aValue];
                        }
                        if (anEntry == null) {
                            anEntry = new DataEntry(); // a primitive: its box holds the value
                        }
                        // An object's box is created once and cached in its entry's target, so
                        // boxing the same object twice yields the same handle. A primitive gets a
                        // throwaway entry each time and therefore a new box each time.
                        if (anEntry.target == null) {
                            anEntry.target = new ObjectRef(aSlotKind, aValueKind, aValue);
                        }
                        aBoxIndex = anEntry.target.index;
                    }
                    this.slots[this.destSlot] = aBoxIndex;
                    break;
                }
                // Unboxing. The two type bytes describe the box's wrapper and value kinds, and
                // ObjectRef.unboxInt turns the boxed value into an int register value.
                case 79: {
                    this.destSlot = this.currentCode[++this.ip] & 255;
                    this.srcSlot = this.currentCode[++this.ip] & 255;
                    byte aBoxWrapperType = this.currentCode[++this.ip];
                    byte aBoxValueType = this.currentCode[++this.ip];
                    this.slots[this.destSlot] = ObjectRef.unboxInt(aBoxWrapperType, aBoxValueType, (ObjectRef) this.references[this.slots[this.srcSlot] & 65535]);
                    break;
                }
                case 80: {
                    // native object constructors
                    int aResultReg = this.currentCode[++this.ip] & 255;
                    int aClassId = this.currentCode[++this.ip] & 255;
                    int aConstructorId = this.currentCode[++this.ip] & 255;
                    // The native handlers work on ScriptVm.state and advance the shared cursor
                    // ScriptVm.pc instead of ip, copying it back into ip at the end. They assume
                    // ScriptVm.state is this interpreter, as the constructor arranges.
                    BytecodeInterpreter state = ScriptVm.state;
                    ScriptVm.pc = state.ip;
                    byte[] localBytecode = state.currentCode;
                    int[] localSlots = state.slots;
                    PoolEntry intrinsicResult = null;
                    // Each branch reads its argument registers in a fixed order. An unknown class
                    // or constructor id reads no operands and leaves the result null, which stores
                    // handle 0.
                    switch (aClassId) {
                        case 1:
                            switch (aConstructorId) {
                                case 5: {
                                    int aImageSlot = localBytecode[++ScriptVm.pc] & 255;
                                    int aCharsSlot = localBytecode[++ScriptVm.pc] & 255;
                                    int aGlyphsSlot = localBytecode[++ScriptVm.pc] & 255;
                                    int aAscentSlot = localBytecode[++ScriptVm.pc] & 255;
                                    // The glyph argument is an array of handles to byte arrays. It
                                    // is turned into a byte[][] row by row, or into null when the
                                    // handle maps to no array.
                                    int[] aGlyphRefs = (int[]) state.objects[localSlots[aGlyphsSlot]];
                                    byte[][] aGlyphsArray = null;
                                    if (aGlyphRefs != null) {
                                        aGlyphsArray = new byte[aGlyphRefs.length][];
                                        for (int p = 0; p < aGlyphRefs.length; p++) {
                                            aGlyphsArray[p] = (byte[]) state.objects[aGlyphRefs[p]];
                                        }
                                    }
                                    // The ascent is passed as a plain int, while the image and the
                                    // chars come from the native and array views.
                                    intrinsicResult = new GlyphFont((ImageBuffer) state.references[localSlots[aImageSlot]], (char[]) state.objects[localSlots[aCharsSlot]], aGlyphsArray, localSlots[aAscentSlot]);
                                    break;
                                }
                            }
                            break;
                        case 2:
                            switch (aConstructorId) {
                                case 8: {
                                    int aWidthSlot = localBytecode[++ScriptVm.pc] & 255;
                                    int aHeightSlot = localBytecode[++ScriptVm.pc] & 255;
                                    // A command buffer sized by the width and height registers.
                                    intrinsicResult = new CommandBuffer(localSlots[aWidthSlot], localSlots[aHeightSlot]);
                                    break;
                                }
                            }
                            break;
                        case 3:
                            switch (aConstructorId) {
                                case 2: {
                                    int aDataSlot = localBytecode[++ScriptVm.pc] & 255;
                                    int aOffsetSlot = localBytecode[++ScriptVm.pc] & 255;
                                    int aLengthSlot = localBytecode[++ScriptVm.pc] & 255;
                                    // Image from a byte-array slice at the given offset and
                                    // length; constructor 5 builds one from a size and constructor
                                    // 6 from a name string.
                                    intrinsicResult = new ImageBuffer((byte[]) state.objects[localSlots[aDataSlot]], localSlots[aOffsetSlot], localSlots[aLengthSlot]);
                                    break;
                                }
                                case 5: {
                                    int aWidthSlot = localBytecode[++ScriptVm.pc] & 255;
                                    int aHeightSlot = localBytecode[++ScriptVm.pc] & 255;
                                    intrinsicResult = new ImageBuffer(localSlots[aWidthSlot], localSlots[aHeightSlot]);
                                    break;
                                }
                                case 6: {
                                    int aFilenameSlot = localBytecode[++ScriptVm.pc] & 255;
                                    intrinsicResult = new ImageBuffer((StringValue) state.references[localSlots[aFilenameSlot]]);
                                    break;
                                }
                            }
                            break;
                        case 4:
                            switch (aConstructorId) {
                                case 2: {
                                    int aImageSlot = localBytecode[++ScriptVm.pc] & 255;
                                    intrinsicResult = new Sprite((ImageBuffer) state.references[localSlots[aImageSlot]]);
                                    break;
                                }
                            }
                            break;
                        case 5:
                            switch (aConstructorId) {
                                case 2: {
                                    int aXSlot = localBytecode[++ScriptVm.pc] & 255;
                                    int aYSlot = localBytecode[++ScriptVm.pc] & 255;
                                    int aWidthSlot = localBytecode[++ScriptVm.pc] & 255;
                                    int aHeightSlot = localBytecode[++ScriptVm.pc] & 255;
                                    intrinsicResult = new Rect(localSlots[aXSlot], localSlots[aYSlot], localSlots[aWidthSlot], localSlots[aHeightSlot]);
                                    break;
                                }
                                case 10: {
                                    int aRectSlot = localBytecode[++ScriptVm.pc] & 255;
                                    // Builds a new Rect from another Rect's handle.
                                    intrinsicResult = new Rect((Rect) state.references[localSlots[aRectSlot]]);
                                    break;
                                }
                            }
                            break;
                        case 7:
                            switch (aConstructorId) {
                                case 2: {
                                    int aBytesSlot = localBytecode[++ScriptVm.pc] & 255;
                                    intrinsicResult = new BinaryValue((byte[]) state.objects[localSlots[aBytesSlot]]);
                                    break;
                                }
                            }
                            break;
                        case 8:
                            switch (aConstructorId) {
                                case 3: {
                                    int aStringSlot = localBytecode[++ScriptVm.pc] & 255;
                                    intrinsicResult = new StringValue((StringValue) state.references[localSlots[aStringSlot]]);
                                    break;
                                }
                                case 7: {
                                    int aIntSlot = localBytecode[++ScriptVm.pc] & 255;
                                    // The StringValue overload is chosen by casting the register
                                    // to the argument's type: 7 for int, 9 char, 10 byte, 14 short
                                    // and 19 boolean. Constructors 3, 18 and 20 take a string,
                                    // char-array or byte-array handle.
                                    intrinsicResult = new StringValue(localSlots[aIntSlot]);
                                    break;
                                }
                                case 9: {
                                    int aCharSlot = localBytecode[++ScriptVm.pc] & 255;
                                    intrinsicResult = new StringValue((char) localSlots[aCharSlot]);
                                    break;
                                }
                                case 10: {
                                    int aByteSlot = localBytecode[++ScriptVm.pc] & 255;
                                    intrinsicResult = new StringValue((byte) localSlots[aByteSlot]);
                                    break;
                                }
                                case 14: {
                                    int aShortSlot = localBytecode[++ScriptVm.pc] & 255;
                                    intrinsicResult = new StringValue((short) localSlots[aShortSlot]);
                                    break;
                                }
                                case 18: {
                                    int aCharsSlot = localBytecode[++ScriptVm.pc] & 255;
                                    intrinsicResult = new StringValue((char[]) state.objects[localSlots[aCharsSlot]]);
                                    break;
                                }
                                case 19: {
                                    int aBooleanSlot = localBytecode[++ScriptVm.pc] & 255;
                                    intrinsicResult = new StringValue(localSlots[aBooleanSlot] != 0);
                                    break;
                                }
                                case 20: {
                                    int aBytesSlot = localBytecode[++ScriptVm.pc] & 255;
                                    intrinsicResult = new StringValue((byte[]) state.objects[localSlots[aBytesSlot]]);
                                    break;
                                }
                            }
                            break;
                        case 11:
                            switch (aConstructorId) {
                                case 7:
                                    intrinsicResult = new Element();
                                    break;
                            }
                            break;
                        case 13:
                            switch (aConstructorId) {
                                case 12: {
                                    int aOwnerSlot = localBytecode[++ScriptVm.pc] & 255;
                                    intrinsicResult = new MarkerOp((TextInput) state.references[localSlots[aOwnerSlot]]);
                                    break;
                                }
                            }
                            break;
                        case 15:
                            switch (aConstructorId) {
                                case 10: {
                                    int aDurationSlot = localBytecode[++ScriptVm.pc] & 255;
                                    int aRepeatingSlot = localBytecode[++ScriptVm.pc] & 255;
                                    // Duration and a repeating flag, where any nonzero register
                                    // means true.
                                    intrinsicResult = new Timer(localSlots[aDurationSlot], localSlots[aRepeatingSlot] != 0);
                                    break;
                                }
                                case 11:
                                    intrinsicResult = new Timer();
                                    break;
                            }
                            break;
                        case 19:
                            switch (aConstructorId) {
                                case 2: {
                                    int aNameSlot = localBytecode[++ScriptVm.pc] & 255;
                                    intrinsicResult = new PersistentStore((StringValue) state.references[localSlots[aNameSlot]]);
                                    break;
                                }
                            }
                            break;
                        case 21:
                            switch (aConstructorId) {
                                case 1: {
                                    int aUrlSlot = localBytecode[++ScriptVm.pc] & 255;
                                    intrinsicResult = new HttpPostTask((StringValue) state.references[localSlots[aUrlSlot]]);
                                    break;
                                }
                            }
                            break;
                        case 22:
                            switch (aConstructorId) {
                                case 4: {
                                    int aYearSlot = localBytecode[++ScriptVm.pc] & 255;
                                    int aMonthSlot = localBytecode[++ScriptVm.pc] & 255;
                                    int aDaySlot = localBytecode[++ScriptVm.pc] & 255;
                                    int aHourSlot = localBytecode[++ScriptVm.pc] & 255;
                                    int aMinuteSlot = localBytecode[++ScriptVm.pc] & 255;
                                    int aSecondSlot = localBytecode[++ScriptVm.pc] & 255;
                                    // Six registers for the date and time fields; constructor 8
                                    // takes the date only and constructor 7 takes no arguments.
                                    intrinsicResult = new DateValue(localSlots[aYearSlot], localSlots[aMonthSlot], localSlots[aDaySlot], localSlots[aHourSlot], localSlots[aMinuteSlot], localSlots[aSecondSlot]);
                                    break;
                                }
                                case 7:
                                    intrinsicResult = new DateValue();
                                    break;
                                case 8: {
                                    int aYearSlot = localBytecode[++ScriptVm.pc] & 255;
                                    int aMonthSlot = localBytecode[++ScriptVm.pc] & 255;
                                    int aDaySlot = localBytecode[++ScriptVm.pc] & 255;
                                    intrinsicResult = new DateValue(localSlots[aYearSlot], localSlots[aMonthSlot], localSlots[aDaySlot]);
                                    break;
                                }
                            }
                            break;
                        case 23:
                            switch (aConstructorId) {
                                case 2:
                                    intrinsicResult = new RandomSource();
                                    break;
                                case 4: {
                                    int aSeedSlot = localBytecode[++ScriptVm.pc] & 255;
                                    intrinsicResult = new RandomSource(localSlots[aSeedSlot]);
                                    break;
                                }
                            }
                            break;
                    }
                    // Every PoolEntry carries its own handle in index, and that handle becomes the
                    // register value.
                    localSlots[aResultReg] = intrinsicResult == null ? 0 : intrinsicResult.index;
                    // Moves ip past the operand bytes consumed through ScriptVm.pc.
                    state.ip = ScriptVm.pc;
                    break;
                }
                case 81: {
                    // native field reads
                    this.destSlot = this.currentCode[++this.ip] & 255;
                    this.srcSlot = this.currentCode[++this.ip] & 255;
                    // Field codes are defined per native class. The source register's pool kind
                    // picks the class, and an unknown kind or code leaves the destination
                    // unchanged.
                    int fieldCode = this.currentCode[++this.ip] & 255;
                    int resultReg = this.destSlot;
                    BytecodeInterpreter state = ScriptVm.state;
                    ScriptVm.pc = state.ip;
                    int[] localSlots = state.slots;
                    RefTable pool = state.heap;
                    byte refType = pool.poolSlots[localSlots[this.srcSlot]].kind;
                    // Results follow one rule: numbers as they are, booleans as 1 or 0, and object
                    // fields as their index, or 0 when null.
                    Object target = state.references[localSlots[this.srcSlot]];
                    switch (refType) {
                        case 1: // GlyphFont
                            switch (fieldCode) {
                                case 1:
                                    localSlots[resultReg] = ((GlyphFont) target).spaceWidth;
                                    break;
                                case 2:
                                    localSlots[resultReg] = ((GlyphFont) target).spacing;
                                    break;
                            }
                            break;
                        case 5: // Rect
                            switch (fieldCode) {
                                case 1:
                                    localSlots[resultReg] = ((Rect) target).width;
                                    break;
                                case 2:
                                    localSlots[resultReg] = ((Rect) target).y;
                                    break;
                                case 3:
                                    localSlots[resultReg] = ((Rect) target).x;
                                    break;
                                case 4:
                                    localSlots[resultReg] = ((Rect) target).height;
                                    break;
                            }
                            break;
                        case 13: // MarkerOp
                            switch (fieldCode) {
                                case 1:
                                    localSlots[resultReg] = ((MarkerOp) target).area == null ? 0 : ((MarkerOp) target).area.index;
                                    break;
                                case 2:
                                    localSlots[resultReg] = ((MarkerOp) target).owner == null ? 0 : ((MarkerOp) target).owner.index;
                                    break;
                            }
                            break;
                        case 15: // Timer
                            switch (fieldCode) {
                                case 1:
                                    localSlots[resultReg] = ((Timer) target).timerNode == null ? 0 : ((Timer) target).timerNode.index;
                                    break;
                            }
                            break;
                        case 17: // TextInput
                            switch (fieldCode) {
                                case 1:
                                    localSlots[resultReg] = ((TextInput) target).visible ? 1 : 0;
                                    break;
                                case 2:
                                    localSlots[resultReg] = ((TextInput) target).zOrder;
                                    break;
                                case 3:
                                    localSlots[resultReg] = ((TextInput) target).bounds == null ? 0 : ((TextInput) target).bounds.index;
                                    break;
                                case 4:
                                    localSlots[resultReg] = ((TextInput) target).board == null ? 0 : ((TextInput) target).board.index;
                                    break;
                                case 5:
                                    localSlots[resultReg] = ((TextInput) target).mode;
                                    break;
                                case 6:
                                    localSlots[resultReg] = ((TextInput) target).paintEvent == null ? 0 : ((TextInput) target).paintEvent.index;
                                    break;
                                case 7:
                                    localSlots[resultReg] = ((TextInput) target).keyEvent == null ? 0 : ((TextInput) target).keyEvent.index;
                                    break;
                            }
                            break;
                        case 18: // AnimationSequence
                            switch (fieldCode) {
                                case 1: {
                                    // The short[][] frames are exposed as a 2-D short array: an
                                    // outer int[] of handles registered with a type from
                                    // ScriptVm.findEntry, and each row registered as a
                                    // one-dimensional short array. New handles are registered on
                                    // every read, and a null frames field gives 0.
                                    short[][] aFrames = ((AnimationSequence) target).frames;
                                    int aFramesArrayRef = 0;
                                    if (aFrames != null) {
                                        aFramesArrayRef = pool.add(ScriptVm.findEntry((byte) 5, (byte) 0, (byte) 2), new int[aFrames.length]);
                                        int[] aFramesElementRefs = (int[]) state.objects[aFramesArrayRef];
                                        for (int p = 0; p < aFramesElementRefs.length; p++) {
                                            aFramesElementRefs[p] = pool.add(ScriptVm.findEntry((byte) 5, (byte) 0, (byte) 1), aFrames[p]);
                                        }
                                    }
                                    localSlots[resultReg] = aFramesArrayRef;
                                    break;
                                }
                                case 2: {
                                    Object[] aObjects = ((AnimationSequence) target).objects;
                                    int aObjectsArrayRef = 0;
                                    if (aObjects != null) {
                                        // Each element is boxed with ObjectRef.wrap using the
                                        // element's own pool kind, and null elements become 0.
                                        aObjectsArrayRef = pool.add(ScriptVm.findEntry((byte) 48, (byte) 0, (byte) 1), new int[aObjects.length]);
                                        int[] aObjectsElementRefs = (int[]) state.objects[aObjectsArrayRef];
                                        for (int p = 0; p < aObjectsElementRefs.length; p++) {
                                            Object aElement = aObjects[p];
                                            aObjectsElementRefs[p] = aElement == null ? 0 : ObjectRef.wrap((byte) 48, pool.poolSlots[((PoolEntry) aElement).index].kind, (PoolEntry) aElement).index;
                                        }
                                    }
                                    localSlots[resultReg] = aObjectsArrayRef;
                                    break;
                                }
                                case 3:
                                    // The commands array is registered as a one-dimensional short
                                    // array handle.
                                    localSlots[resultReg] = pool.add(ScriptVm.findEntry((byte) 5, (byte) 0, (byte) 1), ((AnimationSequence) target).commands);
                                    break;
                            }
                            break;
                        case 21: // HttpPostTask
                            switch (fieldCode) {
                                case 1:
                                    localSlots[resultReg] = ((HttpPostTask) target).listener == null ? 0 : ((HttpPostTask) target).listener.index;
                                    break;
                            }
                            break;
                    }
                    state.ip = ScriptVm.pc;
                    break;
                }
                case 82: {
                    // native field writes
                    this.destSlot = this.currentCode[++this.ip] & 255;
                    int fieldCode = this.currentCode[++this.ip] & 255;
                    this.srcSlot = this.currentCode[++this.ip] & 255;
                    int targetReg = this.destSlot;
                    int valueReg = this.srcSlot;
                    BytecodeInterpreter state = ScriptVm.state;
                    ScriptVm.pc = state.ip;
                    int[] localSlots = state.slots;
                    // Field codes match opcode 81. Object-valued fields take the native object
                    // behind the value handle, and array fields rebuild Java arrays from handle
                    // arrays.
                    byte refType = state.heap.poolSlots[localSlots[targetReg]].kind;
                    Object target = state.references[localSlots[targetReg]];
                    switch (refType) {
                        case 1: // GlyphFont
                            switch (fieldCode) {
                                case 1:
                                    ((GlyphFont) target).spaceWidth = localSlots[valueReg];
                                    break;
                                case 2:
                                    ((GlyphFont) target).spacing = localSlots[valueReg];
                                    break;
                            }
                            break;
                        case 5: // Rect
                            switch (fieldCode) {
                                case 1:
                                    ((Rect) target).width = localSlots[valueReg];
                                    break;
                                case 2:
                                    ((Rect) target).y = localSlots[valueReg];
                                    break;
                                case 3:
                                    ((Rect) target).x = localSlots[valueReg];
                                    break;
                                case 4:
                                    ((Rect) target).height = localSlots[valueReg];
                                    break;
                            }
                            break;
                        case 13: // MarkerOp
                            switch (fieldCode) {
                                case 1:
                                    ((MarkerOp) target).area = (Rect) state.references[localSlots[valueReg]];
                                    break;
                                case 2:
                                    ((MarkerOp) target).owner = (TextInput) state.references[localSlots[valueReg]];
                                    break;
                            }
                            break;
                        case 15: // Timer
                            switch (fieldCode) {
                                case 1:
                                    ((Timer) target).timerNode = (LinkedElement) state.references[localSlots[valueReg]];
                                    break;
                            }
                            break;
                        case 17: // TextInput
                            switch (fieldCode) {
                                case 1:
                                    ((TextInput) target).visible = localSlots[valueReg] != 0;
                                    break;
                                case 2:
                                    ((TextInput) target).zOrder = localSlots[valueReg];
                                    break;
                                case 3:
                                    ((TextInput) target).bounds = (Rect) state.references[localSlots[valueReg]];
                                    break;
                                case 4:
                                    ((TextInput) target).board = (CommandBuffer) state.references[localSlots[valueReg]];
                                    break;
                                case 5:
                                    ((TextInput) target).mode = localSlots[valueReg];
                                    break;
                                case 6:
                                    ((TextInput) target).paintEvent = (MarkerOp) state.references[localSlots[valueReg]];
                                    break;
                                case 7:
                                    ((TextInput) target).keyEvent = (CopyOp) state.references[localSlots[valueReg]];
                                    break;
                            }
                            break;
                        case 18: // AnimationSequence
                            switch (fieldCode) {
                                case 1: {
                                    // Inverse of the frames read: each handle in the outer int[]
                                    // is looked up as a short[] row, and a null outer array stores
                                    // null.
                                    int[] aFrameRefs = (int[]) state.objects[localSlots[valueReg]];
                                    short[][] aFrames = null;
                                    if (aFrameRefs != null) {
                                        aFrames = new short[aFrameRefs.length][];
                                        for (int p = 0; p < aFrameRefs.length; p++) {
                                            aFrames[p] = (short[]) state.objects[aFrameRefs[p]];
                                        }
                                    }
                                    ((AnimationSequence) target).frames = aFrames;
                                    break;
                                }
                                case 2: {
                                    int[] aObjectRefs = (int[]) state.objects[localSlots[valueReg]];
                                    Object[] aObjects = null;
                                    if (aObjectRefs != null) {
                                        aObjects = new Object[aObjectRefs.length];
                                        for (int p = 0; p < aObjectRefs.length; p++) {
                                            // ObjectRef.unwrap turns each boxed handle back into
                                            // the native object.
                                            aObjects[p] = ObjectRef.unwrap((ObjectRef) state.references[aObjectRefs[p]]);
                                        }
                                    }
                                    ((AnimationSequence) target).objects = aObjects;
                                    break;
                                }
                                case 3:
                                    ((AnimationSequence) target).commands = (short[]) state.objects[localSlots[valueReg]];
                                    break;
                            }
                            break;
                        case 21: // HttpPostTask
                            switch (fieldCode) {
                                case 1:
                                    ((HttpPostTask) target).listener = (ApplyOp) state.references[localSlots[valueReg]];
                                    break;
                            }
                            break;
                    }
                    state.ip = ScriptVm.pc;
                    // After the write, a stored handle gets its flags lowered to the target native
                    // object's flags, as for instance fields. destSlot and srcSlot still hold the
                    // target and value registers here.
                    if ((this.slotTypes[this.srcSlot] & 0xFFFFFFF0) != 0) {
                        short aFlags = this.heap.poolSlots[this.slots[this.destSlot]].flags;
                        DataEntry anEntry = null;
                        switch (this.slotTypes[this.srcSlot]) {
                            case 16:
                                anEntry = this.heap.entries[this.slots[this.srcSlot]];
                                break;
                            case 48:
                                anEntry = this.heap.poolSlots[this.slots[this.srcSlot]];
                                break;
                            case 64:
                                anEntry = this.heap.objectSlots[this.slots[this.srcSlot]];
                                break;
                        }
                        if (aFlags < anEntry.flags) {
                            anEntry.flags = aFlags;
                        }
                    }
                    break;
                }
                // Passes two operand bytes to ScriptVm.execute.
                case 86:
                    ScriptVm.execute(this.currentCode[++this.ip] & 255, this.currentCode[++this.ip] & 255);
                    break;
                // Native cast. It passes when the kinds are equal or compatible in either
                // direction per ScriptVm.isCompatible, and otherwise returns 7.
                case 87: {
                    this.destSlot = this.currentCode[++this.ip] & 255;
                    this.srcSlot = this.currentCode[++this.ip] & 255;
                    byte aTargetType = this.currentCode[++this.ip];
                    byte aActualType = this.heap.poolSlots[this.slots[this.srcSlot]].kind;
                    if (aTargetType != aActualType && !ScriptVm.isCompatible(aTargetType, aActualType) && !ScriptVm.isCompatible(aActualType, aTargetType)) {
                        return 7;
                    }
                    this.slots[this.destSlot] = this.slots[this.srcSlot];
                    break;
                }
                // Native instance test, where only native registers can match. A box matches when
                // it wraps a native object of exactly the target kind; an unboxed object matches
                // on equal kind or ScriptVm.isCompatible.
                case 88: {
                    this.destSlot = this.currentCode[++this.ip] & 255;
                    this.srcSlot = this.currentCode[++this.ip] & 255;
                    byte aTargetType = this.currentCode[++this.ip];
                    this.slots[this.destSlot] = 0;
                    if (this.slotTypes[this.srcSlot] != 48) break;
                    int aValue = this.slots[this.srcSlot];
                    if (this.heap.poolSlots[aValue].kind == 0) {
                        if (((ObjectRef) this.references[aValue & 65535]).kind == 48 && ((ObjectRef) this.references[aValue & 65535]).subKind == aTargetType) {
                            this.slots[this.destSlot] = 1;
                        }
                        break;
                    }
                    if (this.heap.poolSlots[aValue].kind == aTargetType) {
                        this.slots[this.destSlot] = 1;
                        break;
                    }
                    if (!ScriptVm.isCompatible(this.heap.poolSlots[aValue].kind, aTargetType)) break;
                    this.slots[this.destSlot] = 1;
                    break;
                }
                case 83: {
                    // native constants
                    this.destSlot = this.currentCode[++this.ip] & 255;
                    int aClassId = this.currentCode[++this.ip] & 255;
                    int aConstantId = this.currentCode[++this.ip] & 255;
                    int aResultReg = this.destSlot;
                    ScriptVm.pc = ScriptVm.state.ip;
                    int[] localSlots = ScriptVm.state.slots;
                    // Constants are looked up by class id and constant id. Most are fixed numbers,
                    // while the PlatformUtil and GameLoop entries read current static values,
                    // giving booleans as 1 or 0 and objects as their index or 0. Unknown ids leave
                    // the register unchanged. No operand bytes beyond the three header bytes are
                    // read, so copying ScriptVm.pc back leaves ip where it was.
                    switch (aClassId) {
                        case 1:
                            switch (aConstantId) {
                                case 0: localSlots[aResultReg] = 1; break;
                                case 1: localSlots[aResultReg] = 6; break;
                            }
                            break;
                        case 2:
                            switch (aConstantId) {
                                case 0: localSlots[aResultReg] = 4; break;
                                case 1: localSlots[aResultReg] = 16; break;
                                case 2: localSlots[aResultReg] = 8; break;
                                case 3: localSlots[aResultReg] = 32; break;
                                case 4: localSlots[aResultReg] = 2; break;
                                case 5: localSlots[aResultReg] = 1; break;
                            }
                            break;
                        case 4:
                            switch (aConstantId) {
                                case 0: localSlots[aResultReg] = 0; break;
                                case 1: localSlots[aResultReg] = 1; break;
                                case 2: localSlots[aResultReg] = 2; break;
                                case 3: localSlots[aResultReg] = 3; break;
                                case 4: localSlots[aResultReg] = 16; break;
                                case 5: localSlots[aResultReg] = 17; break;
                                case 6: localSlots[aResultReg] = 18; break;
                                case 7: localSlots[aResultReg] = 19; break;
                            }
                            break;
                        case 9: // PlatformUtil
                            switch (aConstantId) {
                                case 0: localSlots[aResultReg] = 208; break;
                                case 1: localSlots[aResultReg] = 208; break;
                                case 2: localSlots[aResultReg] = 0; break;
                                case 3: localSlots[aResultReg] = 1; break;
                                case 4: localSlots[aResultReg] = 2; break;
                                case 5: localSlots[aResultReg] = 0; break;
                                case 6: localSlots[aResultReg] = 1; break;
                                case 7: localSlots[aResultReg] = 2; break;
                                case 8: localSlots[aResultReg] = PlatformUtil.showStatus ? 1 : 0; break;
                                case 9: localSlots[aResultReg] = PlatformUtil.statusText == null ? 0 : PlatformUtil.statusText.index; break;
                                case 10: localSlots[aResultReg] = PlatformUtil.currentFont == null ? 0 : PlatformUtil.currentFont.index; break;
                                case 11: localSlots[aResultReg] = PlatformUtil.statusBounds == null ? 0 : PlatformUtil.statusBounds.index; break;
                                case 12: localSlots[aResultReg] = PlatformUtil.statusColor; break;
                                case 13: localSlots[aResultReg] = PlatformUtil.inputEnabled ? 1 : 0; break;
                            }
                            break;
                        case 10: // GameLoop
                            switch (aConstantId) {
                                case 0: localSlots[aResultReg] = 1; break;
                                case 1: localSlots[aResultReg] = 2; break;
                                case 2: localSlots[aResultReg] = 3; break;
                                case 3: localSlots[aResultReg] = GameLoop.instance == null ? 0 : GameLoop.instance.index; break;
                                case 4: localSlots[aResultReg] = GameLoop.renderState == null ? 0 : GameLoop.renderState.index; break;
                                case 5: localSlots[aResultReg] = GameLoop.activeLayer == null ? 0 : GameLoop.activeLayer.index; break;
                                case 6: localSlots[aResultReg] = GameLoop.systemEvent == null ? 0 : GameLoop.systemEvent.index; break;
                            }
                            break;
                        case 17:
                            switch (aConstantId) {
                                case 0: localSlots[aResultReg] = -1; break;
                                case 1: localSlots[aResultReg] = 27; break;
                                case 2: localSlots[aResultReg] = 23; break;
                                case 3: localSlots[aResultReg] = 59; break;
                                case 4: localSlots[aResultReg] = -1; break;
                                case 5: localSlots[aResultReg] = -2; break;
                                case 6: localSlots[aResultReg] = -3; break;
                                case 7: localSlots[aResultReg] = -4; break;
                                case 8: localSlots[aResultReg] = -5; break;
                                case 9: localSlots[aResultReg] = -8; break;
                                case 10: localSlots[aResultReg] = -6; break;
                                case 11: localSlots[aResultReg] = -7; break;
                                case 12: localSlots[aResultReg] = 42; break;
                                case 13: localSlots[aResultReg] = 35; break;
                            }
                            break;
                        case 18:
                            switch (aConstantId) {
                                case 0: localSlots[aResultReg] = 0; break;
                                case 1: localSlots[aResultReg] = 1; break;
                                case 2: localSlots[aResultReg] = 2; break;
                                case 3: localSlots[aResultReg] = 3; break;
                                case 4: localSlots[aResultReg] = 4; break;
                                case 5: localSlots[aResultReg] = 3; break;
                                case 6: localSlots[aResultReg] = 4; break;
                                case 7: localSlots[aResultReg] = 5; break;
                                case 8: localSlots[aResultReg] = 6; break;
                                case 9: localSlots[aResultReg] = 8; break;
                                case 10: localSlots[aResultReg] = 7; break;
                                case 11: localSlots[aResultReg] = 3; break;
                                case 12: localSlots[aResultReg] = 4; break;
                                case 13: localSlots[aResultReg] = 7; break;
                                case 14: localSlots[aResultReg] = 5; break;
                                case 15: localSlots[aResultReg] = 6; break;
                                case 16: localSlots[aResultReg] = 0; break;
                                case 17: localSlots[aResultReg] = 1; break;
                                case 18: localSlots[aResultReg] = 2; break;
                                case 19: localSlots[aResultReg] = 3; break;
                                case 20: localSlots[aResultReg] = 6; break;
                            }
                            break;
                        case 25:
                            switch (aConstantId) {
                                case 0: localSlots[aResultReg] = -11; break;
                                case 1: localSlots[aResultReg] = -12; break;
                                case 2: localSlots[aResultReg] = -13; break;
                                case 3: localSlots[aResultReg] = -14; break;
                                case 4: localSlots[aResultReg] = -20; break;
                                case 5: localSlots[aResultReg] = -21; break;
                                case 6: localSlots[aResultReg] = -22; break;
                                case 7: localSlots[aResultReg] = -1; break;
                                case 8: localSlots[aResultReg] = 0; break;
                                case 9: localSlots[aResultReg] = 100; break;
                                case 10: localSlots[aResultReg] = 101; break;
                                case 11: localSlots[aResultReg] = 102; break;
                                case 12: localSlots[aResultReg] = 103; break;
                                case 13: localSlots[aResultReg] = 104; break;
                                case 14: localSlots[aResultReg] = 100; break;
                                case 15: localSlots[aResultReg] = 255; break;
                                case 16: localSlots[aResultReg] = 0; break;
                                case 17: localSlots[aResultReg] = 1; break;
                            }
                            break;
                    }
                    ScriptVm.state.ip = ScriptVm.pc;
                    break;
                }
                case 84: {
                    // native static field writes
                    int aClassId = this.currentCode[++this.ip] & 255;
                    int aFieldId = this.currentCode[++this.ip] & 255;
                    this.srcSlot = this.currentCode[++this.ip] & 255;
                    int valueReg = this.srcSlot;
                    BytecodeInterpreter state = ScriptVm.state;
                    ScriptVm.pc = state.ip;
                    int[] localSlots = state.slots;
                    // Writes PlatformUtil and GameLoop statics by field id, using the same ids
                    // that opcode 83 reads them by; unknown ids change nothing.
                    switch (aClassId) {
                        case 9: // PlatformUtil
                            switch (aFieldId) {
                                case 8:
                                    PlatformUtil.showStatus = localSlots[valueReg] != 0;
                                    break;
                                case 9:
                                    PlatformUtil.statusText = (StringValue) state.references[localSlots[valueReg]];
                                    break;
                                case 10:
                                    PlatformUtil.currentFont = (GlyphFont) state.references[localSlots[valueReg]];
                                    break;
                                case 11:
                                    PlatformUtil.statusBounds = (Rect) state.references[localSlots[valueReg]];
                                    break;
                                case 12:
                                    PlatformUtil.statusColor = localSlots[valueReg];
                                    break;
                                case 13:
                                    PlatformUtil.inputEnabled = localSlots[valueReg] != 0;
                                    break;
                            }
                            break;
                        case 10: // GameLoop
                            switch (aFieldId) {
                                case 3:
                                    GameLoop.instance = (GameLoop) state.references[localSlots[valueReg]];
                                    break;
                                case 4:
                                    GameLoop.renderState = (RenderState) state.references[localSlots[valueReg]];
                                    break;
                                case 5:
                                    GameLoop.activeLayer = (TextInput) state.references[localSlots[valueReg]];
                                    break;
                                case 6:
                                    GameLoop.systemEvent = (SimpleInstruction) state.references[localSlots[valueReg]];
                                    break;
                            }
                            break;
                    }
                    state.ip = ScriptVm.pc;
                    // A handle stored into a native static gets flags 0, as in opcode 65.
                    if ((this.slotTypes[valueReg] & 0xFFFFFFF0) != 0) {
                        switch (this.slotTypes[valueReg]) {
                            case 16:
                                this.heap.entries[this.slots[valueReg]].flags = 0;
                                break;
                            case 48:
                                this.heap.poolSlots[this.slots[valueReg]].flags = 0;
                                break;
                            case 64:
                                this.heap.objectSlots[this.slots[valueReg]].flags = 0;
                                break;
                        }
                    }
                    break;
                }
                case 85: {
                    // native method calls
                    int methodCode = this.currentCode[++this.ip] & 255;
                    int targetReg = this.currentCode[++this.ip] & 255;
                    BytecodeInterpreter state = ScriptVm.state;
                    ScriptVm.pc = state.ip;
                    byte[] localBytecode = state.currentCode;
                    int[] localSlots = state.slots;
                    RefTable pool = state.heap;
                    // The target register's pool kind picks the native class and methodCode picks
                    // the method. Each method then reads its own operand registers through
                    // ScriptVm.pc, so the operand count of every method must match the bytecode.
                    // Unknown kinds or codes read nothing more.
                    byte refType = pool.poolSlots[localSlots[targetReg]].kind;
                    Object target = state.references[localSlots[targetReg]];
                    switch (refType) {
                        case 1: // GlyphFont
                            switch (methodCode) {
                                case 1: {
                                    int aStringReg = localBytecode[++ScriptVm.pc] & 255;
                                    int aStringWidthResultReg = localBytecode[++ScriptVm.pc] & 255;
                                    localSlots[aStringWidthResultReg] = ((GlyphFont) target).stringWidth((StringValue) state.references[localSlots[aStringReg]]);
                                    break;
                                }
                                case 2: {
                                    int aIndexOfReg = localBytecode[++ScriptVm.pc] & 255;
                                    int aIndexOfResultReg = localBytecode[++ScriptVm.pc] & 255;
                                    localSlots[aIndexOfResultReg] = ((GlyphFont) target).indexOf((char) localSlots[aIndexOfReg]);
                                    break;
                                }
                                case 3: {
                                    int aGetCharsReg = localBytecode[++ScriptVm.pc] & 255;
                                    char[] aCharArray = ((GlyphFont) target).chars;
                                    // Exposes the font's char array as a char-array handle,
                                    // registered again on every call.
                                    localSlots[aGetCharsReg] = pool.add(ScriptVm.findEntry((byte) 3, (byte) 0, (byte) 1), aCharArray);
                                    break;
                                }
                                case 4: {
                                    int aCharReg = localBytecode[++ScriptVm.pc] & 255;
                                    int aCharWidthResultReg = localBytecode[++ScriptVm.pc] & 255;
                                    localSlots[aCharWidthResultReg] = ((GlyphFont) target).charWidth((char) localSlots[aCharReg]);
                                    break;
                                }
                                case 6: {
                                    int aGetGlyphsReg = localBytecode[++ScriptVm.pc] & 255;
                                    byte[][] aGlyphs = ((GlyphFont) target).glyphs;
                                    int aGlyphsArrayRef = 0;
                                    if (aGlyphs != null) {
                                        // Builds a 2-D byte array from the glyphs, as the frames
                                        // read in opcode 81 does: an outer int[] of handles plus
                                        // one byte-array handle per glyph, or 0 when there are no
                                        // glyphs.
                                        aGlyphsArrayRef = pool.add(ScriptVm.findEntry((byte) 4, (byte) 0, (byte) 2), new int[aGlyphs.length]);
                                        int[] aGlyphsArray = (int[]) state.objects[aGlyphsArrayRef];
                                        for (int p = 0; p < aGlyphsArray.length; p++) {
                                            aGlyphsArray[p] = pool.add(ScriptVm.findEntry((byte) 4, (byte) 0, (byte) 1), aGlyphs[p]);
                                        }
                                    }
                                    localSlots[aGetGlyphsReg] = aGlyphsArrayRef;
                                    break;
                                }
                                case 7: {
                                    int aGetAscentReg = localBytecode[++ScriptVm.pc] & 255;
                                    localSlots[aGetAscentReg] = ((GlyphFont) target).ascent;
                                    break;
                                }
                            }
                            break;
                        case 2: // CommandBuffer
                            switch (methodCode) {
                                case 1: {
                                    int aArg1 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg2 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg3 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg4 = localBytecode[++ScriptVm.pc] & 255;
                                    ((CommandBuffer) target).addRect(localSlots[aArg1], localSlots[aArg2], localSlots[aArg3], localSlots[aArg4]);
                                    break;
                                }
                                case 2: {
                                    int aResultReg = localBytecode[++ScriptVm.pc] & 255;
                                    localSlots[aResultReg] = ((CommandBuffer) target).width;
                                    break;
                                }
                                case 3: {
                                    int aArg1 = localBytecode[++ScriptVm.pc] & 255;
                                    ((CommandBuffer) target).setColor(localSlots[aArg1]);
                                    break;
                                }
                                case 4: {
                                    int aRectReg = localBytecode[++ScriptVm.pc] & 255;
                                    Rect aRect = (Rect) state.references[localSlots[aRectReg]];
                                    ((CommandBuffer) target).addFillRect(aRect.x, aRect.y, aRect.width, aRect.height);
                                    break;
                                }
                                case 5: {
                                    int aRectReg = localBytecode[++ScriptVm.pc] & 255;
                                    Rect aRect = (Rect) state.references[localSlots[aRectReg]];
                                    ((CommandBuffer) target).addRect(aRect.x, aRect.y, aRect.width, aRect.height);
                                    break;
                                }
                                case 6: {
                                    int aResultReg = localBytecode[++ScriptVm.pc] & 255;
                                    localSlots[aResultReg] = ((CommandBuffer) target).height;
                                    break;
                                }
                                case 7: {
                                    // set the clip rectangle and record command 9
                                    int aRectReg = localBytecode[++ScriptVm.pc] & 255;
                                    CommandBuffer aBuffer = (CommandBuffer) target;
                                    Rect aRect = (Rect) state.references[localSlots[aRectReg]];
                                    // The clip is set from the Rect and then intersected with the
                                    // buffer's bounds through Rect.intersect before being
                                    // recorded.
                                    aBuffer.clip.setBounds(aRect.x, aRect.y, aRect.width, aRect.height);
                                    Rect.intersect(aBuffer.clip, aBuffer.clip, aBuffer.bounds);
                                    // Reserves room for the five shorts written below: size 126
                                    // with capacity 128 needs 131, so the buffer grows by 128
                                    // first. Values are truncated to short, so 40000 is recorded
                                    // as -25536.
                                    if (aBuffer.size + 5 > aBuffer.capacity) {
                                        aBuffer.grow(128);
                                    }
                                    aBuffer.commands[aBuffer.size++] = 9;
                                    aBuffer.commands[aBuffer.size++] = (short) aBuffer.clip.x;
                                    aBuffer.commands[aBuffer.size++] = (short) aBuffer.clip.y;
                                    aBuffer.commands[aBuffer.size++] = (short) aBuffer.clip.width;
                                    aBuffer.commands[aBuffer.size++] = (short) aBuffer.clip.height;
                                    break;
                                }
                                case 9: {
                                    int aArg1 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg2 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg3 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg4 = localBytecode[++ScriptVm.pc] & 255;
                                    ((CommandBuffer) target).addFillRect(localSlots[aArg1], localSlots[aArg2], localSlots[aArg3], localSlots[aArg4]);
                                    break;
                                }
                                case 10: {
                                    int aArg1 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg2 = localBytecode[++ScriptVm.pc] & 255;
                                    ((CommandBuffer) target).translate(localSlots[aArg1], localSlots[aArg2]);
                                    break;
                                }
                                case 11: {
                                    int aResultReg = localBytecode[++ScriptVm.pc] & 255;
                                    // Returns the handle of a new Rect built from the buffer's
                                    // bounds.
                                    localSlots[aResultReg] = new Rect(((CommandBuffer) target).bounds).index;
                                    break;
                                }
                                case 12: {
                                    int aArg1 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg2 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg3 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg4 = localBytecode[++ScriptVm.pc] & 255;
                                    ((CommandBuffer) target).addImage((ImageBuffer) state.references[localSlots[aArg1]], localSlots[aArg2], localSlots[aArg3], localSlots[aArg4]);
                                    break;
                                }
                                case 13: {
                                    int aArg1 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg2 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg3 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg4 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg5 = localBytecode[++ScriptVm.pc] & 255;
                                    ((CommandBuffer) target).addText((StringValue) state.references[localSlots[aArg1]], (GlyphFont) state.references[localSlots[aArg2]], localSlots[aArg3], localSlots[aArg4], localSlots[aArg5]);
                                    break;
                                }
                                case 14: {
                                    int aArg1 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg2 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg3 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg4 = localBytecode[++ScriptVm.pc] & 255;
                                    ((CommandBuffer) target).setViewport(localSlots[aArg1], localSlots[aArg2], localSlots[aArg3], localSlots[aArg4]);
                                    break;
                                }
                                case 15: {
                                    // record command 1 with four arguments
                                    int aArg1 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg2 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg3 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg4 = localBytecode[++ScriptVm.pc] & 255;
                                    CommandBuffer aBuffer = (CommandBuffer) target;
                                    // Same growth check for five shorts, and each argument
                                    // register is truncated to 16 bits.
                                    if (aBuffer.size + 5 > aBuffer.capacity) {
                                        aBuffer.grow(128);
                                    }
                                    aBuffer.commands[aBuffer.size++] = 1;
                                    aBuffer.commands[aBuffer.size++] = (short) localSlots[aArg1];
                                    aBuffer.commands[aBuffer.size++] = (short) localSlots[aArg2];
                                    aBuffer.commands[aBuffer.size++] = (short) localSlots[aArg3];
                                    aBuffer.commands[aBuffer.size++] = (short) localSlots[aArg4];
                                    break;
                                }
                                case 16: {
                                    int aResultReg = localBytecode[++ScriptVm.pc] & 255;
                                    localSlots[aResultReg] = ((CommandBuffer) target).color;
                                    break;
                                }
                                case 17: {
                                    int aRectReg = localBytecode[++ScriptVm.pc] & 255;
                                    Rect aRect = (Rect) state.references[localSlots[aRectReg]];
                                    ((CommandBuffer) target).setViewport(aRect.x, aRect.y, aRect.width, aRect.height);
                                    break;
                                }
                                case 18: {
                                    int aArg1 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg2 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg3 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg4 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg5 = localBytecode[++ScriptVm.pc] & 255;
                                    ((CommandBuffer) target).addSprite((Sprite) state.references[localSlots[aArg1]], localSlots[aArg2], localSlots[aArg3], localSlots[aArg4], localSlots[aArg5]);
                                    break;
                                }
                                case 19: {
                                    int aResultReg = localBytecode[++ScriptVm.pc] & 255;
                                    Rect aClip = ((CommandBuffer) target).clip;
                                    // Returns the handle of the buffer's clip Rect object itself,
                                    // or 0 when it has none.
                                    localSlots[aResultReg] = aClip == null ? 0 : aClip.index;
                                    break;
                                }
                                case 20: {
                                    // record command 8 with three arguments
                                    int aArg1 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg2 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg3 = localBytecode[++ScriptVm.pc] & 255;
                                    CommandBuffer aBuffer = (CommandBuffer) target;
                                    // Command 8 takes four shorts in all, hence the check on size
                                    // + 4.
                                    if (aBuffer.size + 4 > aBuffer.capacity) {
                                        aBuffer.grow(128);
                                    }
                                    aBuffer.commands[aBuffer.size++] = 8;
                                    aBuffer.commands[aBuffer.size++] = (short) localSlots[aArg1];
                                    aBuffer.commands[aBuffer.size++] = (short) localSlots[aArg2];
                                    aBuffer.commands[aBuffer.size++] = (short) localSlots[aArg3];
                                    break;
                                }
                                case 21:
                                    ((CommandBuffer) target).reset();
                                    break;
                            }
                            break;
                        case 3: // ImageBuffer
                            switch (methodCode) {
                                case 1: {
                                    int aResultReg = localBytecode[++ScriptVm.pc] & 255;
                                    localSlots[aResultReg] = ((ImageBuffer) target).getWidth();
                                    break;
                                }
                                case 3: {
                                    int aResultReg = localBytecode[++ScriptVm.pc] & 255;
                                    CommandBuffer aBuffer = ((ImageBuffer) target).buffer;
                                    localSlots[aResultReg] = aBuffer == null ? 0 : aBuffer.index;
                                    break;
                                }
                                case 4: {
                                    int aResultReg = localBytecode[++ScriptVm.pc] & 255;
                                    localSlots[aResultReg] = ((ImageBuffer) target).getHeight();
                                    break;
                                }
                            }
                            break;
                        case 4: // Sprite
                            switch (methodCode) {
                                case 1: {
                                    int aResultReg = localBytecode[++ScriptVm.pc] & 255;
                                    localSlots[aResultReg] = ((Sprite) target).width;
                                    break;
                                }
                                case 3: {
                                    int aResultReg = localBytecode[++ScriptVm.pc] & 255;
                                    localSlots[aResultReg] = ((Sprite) target).height;
                                    break;
                                }
                            }
                            break;
                        case 5: // Rect
                            switch (methodCode) {
                                case 1: {
                                    int aArg1 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg2 = localBytecode[++ScriptVm.pc] & 255;
                                    ((Rect) target).alignVertical((Rect) state.references[localSlots[aArg1]], localSlots[aArg2] != 0);
                                    break;
                                }
                                case 3: {
                                    int aResultReg = localBytecode[++ScriptVm.pc] & 255;
                                    Rect aRect = (Rect) target;
                                    // Gives 1 when the rect is empty, meaning its width or height
                                    // is not above 0; for example, width 5 and height 0 give 1.
                                    localSlots[aResultReg] = aRect.width > 0 && aRect.height > 0 ? 0 : 1;
                                    break;
                                }
                                case 4: {
                                    int aArg1 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg2 = localBytecode[++ScriptVm.pc] & 255;
                                    Rect aRect = (Rect) target;
                                    int aWidth = localSlots[aArg1];
                                    int aHeight = localSlots[aArg2];
                                    // A negative register leaves that side unchanged, so passing
                                    // -1 sets only one of width and height.
                                    if (aWidth >= 0) {
                                        aRect.width = aWidth;
                                    }
                                    if (aHeight >= 0) {
                                        aRect.height = aHeight;
                                    }
                                    break;
                                }
                                case 5: {
                                    int aArg1 = localBytecode[++ScriptVm.pc] & 255;
                                    int aResultReg = localBytecode[++ScriptVm.pc] & 255;
                                    Rect aRect = (Rect) target;
                                    Rect aOther = (Rect) state.references[localSlots[aArg1]];
                                    // Equality compares all four fields.
                                    localSlots[aResultReg] = aRect.x == aOther.x && aRect.y == aOther.y && aRect.width == aOther.width && aRect.height == aOther.height ? 1 : 0;
                                    break;
                                }
                                case 6: {
                                    int aArg1 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg2 = localBytecode[++ScriptVm.pc] & 255;
                                    Rect aRect = (Rect) target;
                                    int aWidthDelta = localSlots[aArg1];
                                    int aHeightDelta = localSlots[aArg2];
                                    // Adds the deltas to height and width, and negative deltas
                                    // shrink the rect.
                                    aRect.height += aHeightDelta;
                                    aRect.width += aWidthDelta;
                                    break;
                                }
                                case 7: {
                                    int aArg1 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg2 = localBytecode[++ScriptVm.pc] & 255;
                                    Rect aRect = (Rect) target;
                                    Rect aOther = (Rect) state.references[localSlots[aArg1]];
                                    boolean aFlag = localSlots[aArg2] != 0;
                                    // Applies horizontal and then vertical alignment against the
                                    // other rect, with the same flag for both.
                                    aRect.alignHorizontal(aOther, aFlag);
                                    aRect.alignVertical(aOther, aFlag);
                                    break;
                                }
                                case 8: {
                                    int aArg1 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg2 = localBytecode[++ScriptVm.pc] & 255;
                                    Rect aRect = (Rect) target;
                                    int aX = localSlots[aArg1];
                                    int aY = localSlots[aArg2];
                                    aRect.x = aX;
                                    aRect.y = aY;
                                    break;
                                }
                                case 9: {
                                    int aResultReg = localBytecode[++ScriptVm.pc] & 255;
                                    Rect aRect = (Rect) target;
                                    // Formats the rect as [x,y,width,height], for example
                                    // [1,2,3,4], and returns a new string handle.
                                    localSlots[aResultReg] = new StringValue("[" + aRect.x + "," + aRect.y + "," + aRect.width + "," + aRect.height + "]").index;
                                    break;
                                }
                                case 11: {
                                    int aArg1 = localBytecode[++ScriptVm.pc] & 255;
                                    // Intersects the rect with the argument in place; code 16 does
                                    // the same through a local variable.
                                    Rect.intersect((Rect) target, (Rect) target, (Rect) state.references[localSlots[aArg1]]);
                                    break;
                                }
                                case 12: {
                                    int aArg1 = localBytecode[++ScriptVm.pc] & 255;
                                    Rect aRect = (Rect) target;
                                    // Union with the argument, stored back into this rect.
                                    Rect.union(aRect, aRect, (Rect) state.references[localSlots[aArg1]]);
                                    break;
                                }
                                case 13: {
                                    int aArg1 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg2 = localBytecode[++ScriptVm.pc] & 255;
                                    ((Rect) target).move(localSlots[aArg1], localSlots[aArg2]);
                                    break;
                                }
                                case 14: {
                                    int aArg1 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg2 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg3 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg4 = localBytecode[++ScriptVm.pc] & 255;
                                    ((Rect) target).setBounds(localSlots[aArg1], localSlots[aArg2], localSlots[aArg3], localSlots[aArg4]);
                                    break;
                                }
                                case 15: {
                                    int aArg1 = localBytecode[++ScriptVm.pc] & 255;
                                    int aArg2 = localBytecode[++ScriptVm.pc] & 255;
                                    ((Rect) target).alignHorizontal((Rect) state.references[localSlots[aArg1]], localSlots[aArg2] != 0);
                                    break;
                                }
                                case 16: {
                                    int aArg1 = localBytecode[++ScriptVm.pc] & 255;
                                    Rect aRect = (Rect) target;
                                    Rect.intersect(aRect, aRect, (Rect) state.references[localSlots[aArg1]]);
                                    break;
                                }
                            }
                            break;
                        case 7: // BinaryValue
                            switch (methodCode) {
                                case 1: {
                                    int aResultReg = localBytecode[++ScriptVm.pc] & 255;
                                    byte[] aData = ((BinaryValue) target).data;
                                    // Exposes the value's data as a byte-array handle.
                                    localSlots[aResultReg] = pool.add(ScriptVm.findEntry((byte) 4, (byte) 0, (byte) 1), aData);
                                    break;
                                }
                            }
                            break;
                        case 8: // StringValue
                            switch (methodCode) {
                                case 1: {
                                    int aToCharArrayReg = localBytecode[++ScriptVm.pc] & 255;
                                    // Returns a new char-array handle holding the string's
                                    // characters.
                                    char[] aToCharArray = ((StringValue) target).text.toCharArray();
                                    localSlots[aToCharArrayReg] = pool.add(ScriptVm.findEntry((byte) 3, (byte) 0, (byte) 1), aToCharArray);
                                    break;
                                }
                                case 2: {
                                    int aGetBytesReg = localBytecode[++ScriptVm.pc] & 255;
                                    // getBytes uses the platform's default charset, so the byte
                                    // count for non-ASCII text depends on the platform.
                                    byte[] aBytes = ((StringValue) target).text.getBytes();
                                    localSlots[aGetBytesReg] = pool.add(ScriptVm.findEntry((byte) 4, (byte) 0, (byte) 1), aBytes);
                                    break;
                                }
                                case 4: {
                                    int aLengthReg = localBytecode[++ScriptVm.pc] & 255;
                                    localSlots[aLengthReg] = ((StringValue) target).text.length();
                                    break;
                                }
                                case 5: {
                                    int aSubstringStartReg = localBytecode[++ScriptVm.pc] & 255;
                                    int aSubstringEndReg = localBytecode[++ScriptVm.pc] & 255;
                                    int aSubstringResultReg = localBytecode[++ScriptVm.pc] & 255;
                                    // substring throws StringIndexOutOfBoundsException for a bad
                                    // range, and that exception leaves execute.
                                    int aSubstringStart = localSlots[aSubstringStartReg];
                                    int aSubstringEnd = localSlots[aSubstringEndReg];
                                    localSlots[aSubstringResultReg] = new StringValue(((StringValue) target).text.substring(aSubstringStart, aSubstringEnd)).index;
                                    break;
                                }
                                case 6: {
                                    int aSubstringFromReg = localBytecode[++ScriptVm.pc] & 255;
                                    int aSubstringFromResultReg = localBytecode[++ScriptVm.pc] & 255;
                                    int aSubstringFrom = localSlots[aSubstringFromReg];
                                    localSlots[aSubstringFromResultReg] = new StringValue(((StringValue) target).text.substring(aSubstringFrom)).index;
                                    break;
                                }
                                case 8: {
                                    int aConcatReg = localBytecode[++ScriptVm.pc] & 255;
                                    StringValue aConcatString = (StringValue) state.references[localSlots[aConcatReg]];
                                    StringValue aConcatTarget = (StringValue) target;
                                    // Concatenation changes the target string in place rather than
                                    // making a new one, so every register holding this handle sees
                                    // the longer text.
                                    aConcatTarget.text = aConcatTarget.text + aConcatString.text;
                                    break;
                                }
                                case 11: {
                                    int aIndexOfStringReg = localBytecode[++ScriptVm.pc] & 255;
                                    int aIndexOfStringStartReg = localBytecode[++ScriptVm.pc] & 255;
                                    int aIndexOfStringResultReg = localBytecode[++ScriptVm.pc] & 255;
                                    StringValue aSearchString = (StringValue) state.references[localSlots[aIndexOfStringReg]];
                                    int aIndexOfStringStart = localSlots[aIndexOfStringStartReg];
                                    // indexOf from a start position, giving -1 when the text is
                                    // not found; for example, searching for lo in hello from 0
                                    // gives 2.
                                    localSlots[aIndexOfStringResultReg] = ((StringValue) target).text.indexOf(aSearchString.text, aIndexOfStringStart);
                                    break;
                                }
                                case 12: {
                                    int aIndexOfCharReg = localBytecode[++ScriptVm.pc] & 255;
                                    int aIndexOfCharResultReg = localBytecode[++ScriptVm.pc] & 255;
                                    char aSearchChar = (char) localSlots[aIndexOfCharReg];
                                    localSlots[aIndexOfCharResultReg] = ((StringValue) target).text.indexOf(aSearchChar);
                                    break;
                                }
                                case 13: {
                                    int aOldReg = localBytecode[++ScriptVm.pc] & 255;
                                    int aNewReg = localBytecode[++ScriptVm.pc] & 255;
                                    int aReplaceResultReg = localBytecode[++ScriptVm.pc] & 255;
                                    // replace is StringValue's own method; it returns a
                                    // StringValue, and that object's handle is stored.
                                    localSlots[aReplaceResultReg] = ((StringValue) target).replace((StringValue) state.references[localSlots[aOldReg]], (StringValue) state.references[localSlots[aNewReg]]).index;
                                    break;
                                }
                                case 15: {
                                    int aTrimReg = localBytecode[++ScriptVm.pc] & 255;
                                    localSlots[aTrimReg] = new StringValue(((StringValue) target).text.trim()).index;
                                    break;
                                }
                                case 16: {
                                    int aCharAtReg = localBytecode[++ScriptVm.pc] & 255;
                                    int aCharAtResultReg = localBytecode[++ScriptVm.pc] & 255;
                                    localSlots[aCharAtResultReg] = ((StringValue) target).charAt(localSlots[aCharAtReg]);
                                    break;
                                }
                                case 17: {
                                    int aToUpperCaseReg = localBytecode[++ScriptVm.pc] & 255;
                                    localSlots[aToUpperCaseReg] = new StringValue(((StringValue) target).text.toUpperCase()).index;
                                    break;
                                }
                                case 21: {
                                    int aToLowerCaseReg = localBytecode[++ScriptVm.pc] & 255;
                                    localSlots[aToLowerCaseReg] = new StringValue(((StringValue) target).text.toLowerCase()).index;
                                    break;
                                }
                                case 22: {
                                    int aIndexOfCharFromReg = localBytecode[++ScriptVm.pc] & 255;
                                    int aIndexOfCharFromStartReg = localBytecode[++ScriptVm.pc] & 255;
                                    int aIndexOfCharFromResultReg = localBytecode[++ScriptVm.pc] & 255;
                                    char aSearchChar = (char) localSlots[aIndexOfCharFromReg];
                                    int aIndexOfCharFromStart = localSlots[aIndexOfCharFromStartReg];
                                    localSlots[aIndexOfCharFromResultReg] = ((StringValue) target).text.indexOf(aSearchChar, aIndexOfCharFromStart);
                                    break;
                                }
                            }
                            break;
                        // Kinds 11 to 14, 16 and 20 all accept these codes through a cast to
                        // Element, so the target must be an Element for every one of those kinds.
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 16:
                        case 20: // Element
                            switch (methodCode) {
                                case 1:
                                    ((Element) target).start();
                                    break;
                                case 3:
                                    ((Element) target).close();
                                    break;
                                case 4:
                                    ((Element) target).pause();
                                    break;
                                case 5:
                                    ((Element) target).clear();
                                    break;
                                case 6: {
                                    // register an instance method as listener
                                    Element aElement = (Element) target;
                                    // Reads the receiver handle and method id directly from
                                    // state.currentCode through ScriptVm.pc. The method is looked
                                    // up once, at registration, along the receiver's class chain
                                    // and stored next to the handle.
                                    int aEventTargetRef = state.slots[state.currentCode[++ScriptVm.pc] & 255];
                                    byte aEventMethodCode = state.currentCode[++ScriptVm.pc];
                                    PacketRecord aEventMethod = state.findVirtualMethod(state.heap.entries[aEventTargetRef].kind, aEventMethodCode);
                                    // The listener arrays grow by 2 when they are absent or full.
                                    // ids and methods stay parallel and are indexed by count.
                                    if (aElement.ids == null || aElement.ids.length == aElement.count) {
                                        aElement.grow(2);
                                    }
                                    aElement.ids[aElement.count] = aEventTargetRef;
                                    aElement.methods[aElement.count] = aEventMethod;
                                    aElement.count++;
                                    break;
                                }
                                case 8:
                                    ((Element) target).finish();
                                    break;
                                case 9: {
                                    // register a static method as listener
                                    Element aElement = (Element) target;
                                    // A static listener stores receiver 0, so post leaves register
                                    // 0 of its frame at 0.
                                    int aClassId = state.currentCode[++ScriptVm.pc] & 255;
                                    int aMethodId = state.currentCode[++ScriptVm.pc] & 255;
                                    PacketRecord aEventMethod = state.getMethod(aClassId, aMethodId);
                                    if (aElement.ids == null || aElement.ids.length == aElement.count) {
                                        aElement.grow(2);
                                    }
                                    aElement.ids[aElement.count] = 0;
                                    aElement.methods[aElement.count] = aEventMethod;
                                    aElement.count++;
                                    break;
                                }
                                case 10:
                                    ((Element) target).run();
                                    break;
                                case 11:
                                    ((Element) target).release();
                                    break;
                            }
                            break;
                        case 15: // Timer
                            switch (methodCode) {
                                case 1: {
                                    int aMsReg = localBytecode[++ScriptVm.pc] & 255;
                                    ((Timer) target).extend(localSlots[aMsReg]);
                                    break;
                                }
                                case 2:
                                    ((Timer) target).restart();
                                    break;
                                case 3: {
                                    int aMsReg = localBytecode[++ScriptVm.pc] & 255;
                                    int aRepeatingReg = localBytecode[++ScriptVm.pc] & 255;
                                    ((Timer) target).start(localSlots[aMsReg], localSlots[aRepeatingReg] != 0);
                                    break;
                                }
                                case 4:
                                    ((Timer) target).resume();
                                    break;
                                case 5: {
                                    int aElapsedReg = localBytecode[++ScriptVm.pc] & 255;
                                    Timer aTimer = (Timer) target;
                                    // Elapsed milliseconds since the timer started, where the
                                    // timer's start is measured from GameLoop.startTime. Example:
                                    // a current time of 1,000,500, a GameLoop start of 1,000,000
                                    // and a timer start of 200 give 300. The long difference is
                                    // cast to int.
                                    localSlots[aElapsedReg] = (int) (System.currentTimeMillis() - GameLoop.startTime - aTimer.startTime);
                                    break;
                                }
                                case 6: {
                                    int aIsRepeatingReg = localBytecode[++ScriptVm.pc] & 255;
                                    localSlots[aIsRepeatingReg] = ((Timer) target).repeating ? 1 : 0;
                                    break;
                                }
                                case 7: {
                                    Timer aTimer = (Timer) target;
                                    // A scheduled timer is removed from GameLoop.timers before its
                                    // flag is cleared, so the list and the flag agree.
                                    if (aTimer.scheduled) {
                                        GameLoop.timers.remove(aTimer);
                                        aTimer.scheduled = false;
                                    }
                                    aTimer.timerNode = null;
                                    // Clears the node link and drains the timer's queue through
                                    // GameLoop.drainQueue.
                                    GameLoop.drainQueue(aTimer.timerList);
                                    break;
                                }
                                case 8: {
                                    int aDurationReg = localBytecode[++ScriptVm.pc] & 255;
                                    localSlots[aDurationReg] = ((Timer) target).duration;
                                    break;
                                }
                                case 9: {
                                    Timer aTimer = (Timer) target;
                                    if (aTimer.scheduled) {
                                        GameLoop.timers.remove(aTimer);
                                        aTimer.scheduled = false;
                                    }
                                    // After unscheduling, marks the timer as not running and
                                    // zeroes its duration.
                                    aTimer.running = false;
                                    aTimer.duration = 0;
                                    break;
                                }
                                case 12: {
                                    int aIsRunningReg = localBytecode[++ScriptVm.pc] & 255;
                                    localSlots[aIsRunningReg] = ((Timer) target).running ? 1 : 0;
                                    break;
                                }
                                case 13: {
                                    int aGetRemainingReg = localBytecode[++ScriptVm.pc] & 255;
                                    localSlots[aGetRemainingReg] = ((Timer) target).remaining;
                                    break;
                                }
                                case 14:
                                    ((Timer) target).pause();
                                    break;
                            }
                            break;
                        case 17: // TextInput
                            switch (methodCode) {
                                case 1: {
                                    int aZOrderReg = localBytecode[++ScriptVm.pc] & 255;
                                    ((TextInput) target).setZOrder(localSlots[aZOrderReg]);
                                    break;
                                }
                            }
                            break;
                        case 18: // AnimationSequence
                            switch (methodCode) {
                                case 1: {
                                    int aDrawFrameReg = localBytecode[++ScriptVm.pc] & 255;
                                    int aDrawFrameBufferReg = localBytecode[++ScriptVm.pc] & 255;
                                    ((AnimationSequence) target).drawFrame(localSlots[aDrawFrameReg], (CommandBuffer) state.references[localSlots[aDrawFrameBufferReg]]);
                                    break;
                                }
                            }
                            break;
                        case 19: // PersistentStore
                            switch (methodCode) {
                                case 1: {
                                    int aLoadResultReg = localBytecode[++ScriptVm.pc] & 255;
                                    // The loaded bytes are exposed as a byte-array handle.
                                    byte[] aLoaded = ((PersistentStore) target).load();
                                    localSlots[aLoadResultReg] = pool.add(ScriptVm.findEntry((byte) 4, (byte) 0, (byte) 1), aLoaded);
                                    break;
                                }
                                case 3: {
                                    int aDataReg = localBytecode[++ScriptVm.pc] & 255;
                                    int aSaveResultReg = localBytecode[++ScriptVm.pc] & 255;
                                    // save reports success as 1 or failure as 0.
                                    localSlots[aSaveResultReg] = ((PersistentStore) target).save((byte[]) state.objects[localSlots[aDataReg]]) ? 1 : 0;
                                    break;
                                }
                            }
                            break;
                        case 21: // HttpPostTask
                            switch (methodCode) {
                                case 2: {
                                    int aBodyReg = localBytecode[++ScriptVm.pc] & 255;
                                    int aResultReg = localBytecode[++ScriptVm.pc] & 255;
                                    HttpPostTask aHttpPostTask = (HttpPostTask) target;
                                    byte[] aRequestBody = (byte[]) state.objects[localSlots[aBodyReg]];
                                    boolean aStarted;
                                    // A task starts only from state 0: it takes the body, moves to
                                    // state 1 and reports 1. In any other state the body is
                                    // ignored and 0 is reported.
                                    if (aHttpPostTask.state != 0) {
                                        aStarted = false;
                                    } else {
                                        aHttpPostTask.requestBody = aRequestBody;
                                        aHttpPostTask.state = 1;
                                        aStarted = true;
                                    }
                                    localSlots[aResultReg] = aStarted ? 1 : 0;
                                    break;
                                }
                            }
                            break;
                        case 22: // DateValue
                            switch (methodCode) {
                                case 1: {
                                    int aGetMonthReg = localBytecode[++ScriptVm.pc] & 255;
                                    // Calendar.MONTH counts from 0, so adding 1 gives 1..12; March
                                    // is 2 in Calendar and 3 here.
                                    localSlots[aGetMonthReg] = ((DateValue) target).calendar.get(Calendar.MONTH) + 1;
                                    break;
                                }
                                case 2: {
                                    int aGetSecondReg = localBytecode[++ScriptVm.pc] & 255;
                                    localSlots[aGetSecondReg] = ((DateValue) target).calendar.get(Calendar.SECOND);
                                    break;
                                }
                                case 3: {
                                    int aGetDayOfMonthReg = localBytecode[++ScriptVm.pc] & 255;
                                    localSlots[aGetDayOfMonthReg] = ((DateValue) target).calendar.get(Calendar.DAY_OF_MONTH);
                                    break;
                                }
                                case 5: {
                                    int aGetHourReg = localBytecode[++ScriptVm.pc] & 255;
                                    // HOUR_OF_DAY is the hour on the 24-hour clock, 0..23.
                                    localSlots[aGetHourReg] = ((DateValue) target).calendar.get(Calendar.HOUR_OF_DAY);
                                    break;
                                }
                                case 6: {
                                    int aGetYearReg = localBytecode[++ScriptVm.pc] & 255;
                                    localSlots[aGetYearReg] = ((DateValue) target).calendar.get(Calendar.YEAR);
                                    break;
                                }
                                case 9: {
                                    int aGetMinuteReg = localBytecode[++ScriptVm.pc] & 255;
                                    localSlots[aGetMinuteReg] = ((DateValue) target).calendar.get(Calendar.MINUTE);
                                    break;
                                }
                            }
                            break;
                        case 23: // RandomSource
                            switch (methodCode) {
                                case 1: {
                                    int aRandomBoundReg = localBytecode[++ScriptVm.pc] & 255;
                                    int aNextIntReg = localBytecode[++ScriptVm.pc] & 255;
                                    int aRandomIntBound = localSlots[aRandomBoundReg];
                                    // nextInt() >>> 1 drops the sign bit, so the remainder is
                                    // never negative, and a bound of 0 yields 0 instead of
                                    // dividing by zero. Example: nextInt returning -5 becomes
                                    // 2147483645, and with bound 10 the result is 5.
                                    localSlots[aNextIntReg] = aRandomIntBound == 0 ? 0 : (((RandomSource) target).random.nextInt() >>> 1) % aRandomIntBound;
                                    break;
                                }
                                case 3: {
                                    int aNextIntReg = localBytecode[++ScriptVm.pc] & 255;
                                    // Full-range nextInt, which can be negative.
                                    localSlots[aNextIntReg] = ((RandomSource) target).random.nextInt();
                                    break;
                                }
                            }
                            break;
                    }
                    // Resumes the dispatch loop after the last operand byte read through
                    // ScriptVm.pc.
                    state.ip = ScriptVm.pc;
                    break;
                }
                // Entry setup. Skips two bytes, then reads a 16-bit slot-type table index and the
                // entry class and static method index. It creates a method record in lastChunk
                // whose address is the next byte and gives it fresh registers typed by that table,
                // so the instructions that follow have their own registers and a base for relative
                // jumps.
                case 90: {
                    this.ip += 2;
                    int slotTypesIndex = readU16(this.ip += 2);
                    this.entryClass = this.currentCode[++this.ip] & 255;
                    this.entryMethod = this.currentCode[++this.ip] & 255;
                    this.currentMethod = new PacketRecord();
                    this.currentMethod.address = this.ip + 1;
                    this.currentMethod.chunk = (short) this.lastChunk;
                    this.currentMethod.slotTypes = this.slotTypeTables[slotTypesIndex];
                    this.slotTypes = this.slotTypeTables[slotTypesIndex];
                    this.slots = new int[this.slotTypes.length];
                    break;
                }
                // Ends setup by removing lastChunk from the chunk array and returning 0.
                // currentCode still refers to those bytes, and runEntry reads its argument
                // registers from them.
                case 91:
                    this.chunks[this.lastChunk] = null;
                    return 0;
                // Constant block: a 16-bit length, then that many bytes copied into constantData.
                // ip then skips over them, so the next opcode follows the block. This opcode must
                // come before any opcode 103.
                case 100: {
                    int aConstantDataLength = readU16(this.ip += 2);
                    this.constantData = new byte[aConstantDataLength];
                    System.arraycopy(this.currentCode, this.ip + 1, this.constantData, 0, aConstantDataLength);
                    this.ip += aConstantDataLength;
                    break;
                }
                // Skips three operand bytes without acting on them.
                case 101:
                    this.ip++;
                    this.ip += 2;
                    break;
                // Immediate load sized by the destination register's type. An int reads 4 bytes
                // big-endian, a boolean 1 byte as 0 or 1, a char or short 2 bytes, and a byte 1
                // signed byte. Example: bytes FF FE give 65534 for a char and -2 for a short. The
                // destination must be primitive, because other types consume no operand bytes.
                case 102:
                    this.destSlot = this.currentCode[++this.ip] & 255;
                    switch (this.operand = this.slotTypes[this.destSlot]) {
                        case 1: {
                            int aEnd = this.ip += 4;
                            // The top byte is left signed because its extra sign bits shift out
                            // past bit 31.
                            this.slots[this.destSlot] = this.currentCode[aEnd - 3] << 24 | (this.currentCode[aEnd - 2] & 255) << 16 | (this.currentCode[aEnd - 1] & 255) << 8 | this.currentCode[aEnd] & 255;
                            break;
                        }
                        case 2:
                            this.slots[this.destSlot] = this.currentCode[++this.ip] != 0 ? 1 : 0;
                            break;
                        case 3:
                        case 5:
                            this.slots[this.destSlot] = this.operand == 5 ? (short) readU16(this.ip += 2) : readU16(this.ip += 2);
                            break;
                        case 4:
                            this.slots[this.destSlot] = this.currentCode[++this.ip];
                            break;
                    }
                    break;
                // Typed constant. Skips a byte, then reads a 16-bit offset into constantData and a
                // destination register. A tag of 48 at the offset goes to ScriptVm.readConstant
                // starting at the next byte. A tag of 64 marks an array whose type byte follows
                // the tag and whose contents decodeValue builds. Other tags leave the register
                // unchanged.
                case 103: {
                    this.ip++;
                    int aConstantIndex = readU16(this.ip += 2);
                    int aDestSlot = this.currentCode[++this.ip] & 255;
                    switch (this.constantData[aConstantIndex]) {
                        case 48:
                            ScriptVm.readConstant(this.slots, aDestSlot, this.constantData, ++aConstantIndex);
                            break;
                        case 64:
                            decodeValue(this.slots, aDestSlot, this.constantData[aConstantIndex + 1], aConstantIndex + 2);
                            break;
                    }
                    break;
                }
                // An unhandled opcode prints its number and the frame stack, then throws
                // NullPointerException out of execute.
                default:
                    System.out.println("HUSTON, check this out: instructiune neimplementata = " + this.opcode);
                    dumpState();
                    throw new NullPointerException();
            }
        }
    }

    /**
     * Searches the class and then each base class until class 0, returning the first record with
     * the id, so a subclass override hides its base's method. Within one class the scan starts at
     * the last record. Example: with C extending B and both defining id 4, starting at C returns
     * C's record and starting at B returns B's. Returns null when no class on the chain has the
     * id.
     */
    public final PacketRecord findVirtualMethod(byte aClassId, byte aMethodId) {
        PacketRecord aResult = null;
        int aCurrentClass = aClassId;
        while (aCurrentClass != 0) {
            TableData aClassEntry = this.classes[aCurrentClass & 255];
            for (int k = aClassEntry.virtualMethodCount - 1; k >= 0; k--) {
                if (aClassEntry.virtualMethods[k].methodId == aMethodId) {
                    aResult = aClassEntry.virtualMethods[k];
                    break;
                }
            }
            if (aResult != null) {
                return aResult;
            }
            aCurrentClass = aClassEntry.baseClass;
        }
        return null;
    }

    /**
     * Looks up a static method record directly by class id and stream method index. Entries the
     * class table never filled are null.
     */
    public final PacketRecord getMethod(int aClassId, int aMethodId) {
        return this.classes[aClassId].staticMethods[aMethodId];
    }

    /**
     * Saves the caller's record, register types, registers and ip into frames[frameDepth], growing
     * the array by 32 preallocated slots when it is full, then makes the target current with the
     * given registers. ip is set to address - 1 because the next fetch pre-increments. The
     * callee's return restores the saved ip, and for value returns the byte after it names the
     * result register.
     */
    public final void enterMethod(int[] aNewSlots, PacketRecord aTargetMethod) {
        if (this.frameDepth == this.frames.length) {
            Slot[] aNewFrames = new Slot[this.frameDepth + 32];
            for (int k = this.frameDepth - 1; k >= 0; k--) {
                aNewFrames[k] = this.frames[k];
            }
            for (int k = aNewFrames.length - 1; k >= this.frameDepth; k--) {
                aNewFrames[k] = new Slot();
            }
            this.frames = aNewFrames;
        }
        Slot aNewFrame = this.frames[this.frameDepth];
        aNewFrame.frame = this.currentMethod;
        aNewFrame.pixels = this.slotTypes;
        aNewFrame.palette = this.slots;
        aNewFrame.index = this.ip;
        this.frameDepth++;
        this.currentMethod = aTargetMethod;
        this.slots = aNewSlots;
        this.slotTypes = aTargetMethod.slotTypes;
        this.chunk = aTargetMethod.chunk;
        this.currentCode = this.chunks[this.chunk];
        this.ip = aTargetMethod.address - 1;
    }

    /**
     * Runs every listener of the element in turn, each to completion, inside a pushed frame whose
     * record is a fresh PacketRecord; dumpState prints that frame as an event invocation. Each
     * listener gets new registers, with its receiver in register 0 when nonzero. A nonzero result
     * from execute is stored and printed with its message and a state dump, and it stops the loop
     * at once without popping frames. Otherwise the pushed frame is popped at the end and the
     * caller's state restored.
     */
    public final void post(Element aTargetElement) {
        if (this.errorCode > 0) {
            return;
        }
        // Every listener's frame saves ip as the fresh record's address - 1, and each listener's
        // return restores that same value. With address 0, as dumpState's check assumes, that ip
        // is -1, so each listener's return ends execute.
        enterMethod(null, new PacketRecord());
        for (int i = 0; i < aTargetElement.count; i++) {
            PacketRecord aMethod = aTargetElement.methods[i];
            int aReceiver = aTargetElement.ids[i];
            int[] aSlots = new int[aMethod.slotTypes.length];
            if (aReceiver != 0) {
                aSlots[0] = aReceiver;
            }
            // Arguments are copied by position into argSlots from the last one down, so each
            // listener's method must declare at least argCount argument slots.
            for (int j = aTargetElement.argCount - 1; j >= 0; j--) {
                aSlots[aMethod.argSlots[j]] = aTargetElement.args[j];
            }

            enterMethod(aSlots, aMethod);
            this.running = false;
            // Starts at the listener's entry point, because enterMethod left ip at address - 1 in
            // the listener's chunk.
            this.errorCode = execute(this.currentMethod.chunk, this.ip);
            if (this.errorCode != 0) {
                System.out.println("Runtime error: " + errorMessages[this.errorCode]);
                dumpState();
                return;
            }
            this.running = true;
        }

        // Pops the frame pushed before the loop and restores the state that was current when post
        // was called.
        this.frameDepth--;
        this.ip = this.frames[this.frameDepth].index;
        this.chunk = this.frames[this.frameDepth].frame.chunk;
        this.currentCode = this.chunks[this.chunk];
        this.slots = this.frames[this.frameDepth].palette;
        this.slotTypes = this.frames[this.frameDepth].pixels;
        this.currentMethod = this.frames[this.frameDepth].frame;
        this.frames[this.frameDepth].reset();
        this.running = false;	// the caller's frame, with its registers, is current again
    }

    /**
     * True when aSuper's class id is 0, or when walking aSub's base chain reaches a class with
     * aSuper's id; a class counts as a subtype of itself. Example: with C extends B extends A,
     * isSubtype(C, A) passes after two steps, while isSubtype(A, C) reaches the root and returns
     * false.
     */
    public final boolean isSubtype(byte aSub, byte aSuper) {
        byte aSuperType = this.classes[aSuper & 255].classId;
        boolean aResult = aSuperType == 0;
        while (!aResult && this.classes[aSub & 255].classId != 0) {
            if (this.classes[aSub & 255].classId == aSuperType) {
                aResult = true;
                continue;
            }
            aSub = this.classes[aSub & 255].baseClass;
        }
        return aResult;
    }

    /**
     * Two array types are assignable only with equal dimensions and equal element kind. Instance
     * elements then need aLeft's base class to be a subtype of aRight's, and native elements need
     * ScriptVm.isCompatible. Any other element kind returns false.
     */
    public final boolean isAssignable(byte aLeft, byte aRight) {
        if (this.types[aLeft & 255].dimensions == this.types[aRight & 255].dimensions && this.types[aLeft & 255].kind == this.types[aRight & 255].kind) {
            byte aRightBase = this.types[aRight & 255].base;
            byte aLeftBase = this.types[aLeft & 255].base;
            if (this.types[aLeft & 255].kind == 16) {
                return isSubtype(aLeftBase, aRightBase);
            }
            if (this.types[aLeft & 255].kind == 48) {
                return ScriptVm.isCompatible(aLeftBase, aRightBase);
            }
            return false;
        }
        return false;
    }

    /**
     * Decodes one array constant of the given type at aPos into aSlots[aDestSlot] and returns the
     * position after it. Each array starts with a 16-bit length. Multi-dimensional arrays hold
     * handles to sub-arrays decoded recursively, and one-dimensional ones hold packed big-endian
     * elements of 1, 2 or 4 bytes according to kind. Example: an int array of length 2 takes 2 + 8
     * bytes, so the result is aPos + 10.
     */
    private int decodeValue(int[] aSlots, int aDestSlot, int aType, int aPos) {
        int aLength = ((this.constantData[aPos] & 255) << 8) | (this.constantData[aPos + 1] & 255);
        aPos += 2;
        if (this.types[aType].dimensions > 1) {
            aSlots[aDestSlot] = this.heap.add((byte) aType, new int[aLength]);
            // find the type of the elements, one dimension lower
            int aElementType;
            // The search needs a type with the same kind and base and one dimension fewer. Without
            // such a type it runs past the end of the table and throws.
            for (aElementType = 0; aElementType < this.types.length
                    && (this.types[aElementType].kind != this.types[aType].kind || this.types[aElementType].base != this.types[aType].base || this.types[aElementType].dimensions != this.types[aType].dimensions - 1); aElementType++) {
            }
            int[] aElementSlots = (int[]) this.objects[aSlots[aDestSlot]];
            // Each call returns the next position, so the sub-arrays are read back to back.
            for (int k = 0; k < aLength; k++) {
                aPos = decodeValue(aElementSlots, k, aElementType, aPos);
            }
        } else {
            switch (this.types[aType].kind) {
                case 1: {
                    aSlots[aDestSlot] = this.heap.add((byte) aType, new int[aLength]);
                    int[] aInts = (int[]) this.objects[aSlots[aDestSlot]];
                    for (int k = 0; k < aLength; k++) {
                        aInts[k] = ((this.constantData[aPos] & 255) << 24) | ((this.constantData[aPos + 1] & 255) << 16) | ((this.constantData[aPos + 2] & 255) << 8) | (this.constantData[aPos + 3] & 255);
                        aPos += 4;
                    }
                    break;
                }
                case 2: {
                    aSlots[aDestSlot] = this.heap.add((byte) aType, new boolean[aLength]);
                    boolean[] aBools = (boolean[]) this.objects[aSlots[aDestSlot]];
                    for (int k = 0; k < aLength; k++) {
                        // Booleans take one byte each, and any nonzero byte means true.
                        aBools[k] = this.constantData[aPos++] != 0;
                    }
                    break;
                }
                case 3: {
                    aSlots[aDestSlot] = this.heap.add((byte) aType, new char[aLength]);
                    char[] aChars = (char[]) this.objects[aSlots[aDestSlot]];
                    for (int k = 0; k < aLength; k++) {
                        // Chars take two big-endian bytes and stay unsigned.
                        aChars[k] = (char) (((this.constantData[aPos] & 255) << 8) | (this.constantData[aPos + 1] & 255));
                        aPos += 2;
                    }
                    break;
                }
                case 4: {
                    aSlots[aDestSlot] = this.heap.add((byte) aType, new byte[aLength]);
                    byte[] aBytes = (byte[]) this.objects[aSlots[aDestSlot]];
                    for (int k = 0; k < aLength; k++) {
                        aBytes[k] = this.constantData[aPos++];
                    }
                    break;
                }
                case 5: {
                    aSlots[aDestSlot] = this.heap.add((byte) aType, new short[aLength]);
                    short[] aShorts = (short[]) this.objects[aSlots[aDestSlot]];
                    for (int k = 0; k < aLength; k++) {
                        // Shorts take two big-endian bytes and are sign-extended by the cast, so
                        // FF FE becomes -2.
                        aShorts[k] = (short) (((this.constantData[aPos] & 255) << 8) | (this.constantData[aPos + 1] & 255));
                        aPos += 2;
                    }
                    break;
                }
                case 48: {
                    aSlots[aDestSlot] = this.heap.add((byte) aType, new int[aLength]);
                    int[] aRefs = (int[]) this.objects[aSlots[aDestSlot]];
                    for (int k = 0; k < aLength; k++) {
                        // Each native element is a 16-bit offset of another tagged constant; as in
                        // opcode 103, readConstant starts one byte after that tag.
                        int aRefVal = ((this.constantData[aPos] & 255) << 8) | (this.constantData[aPos + 1] & 255);
                        aPos += 2;
                        ScriptVm.readConstant(aRefs, k, this.constantData, ++aRefVal);
                    }
                    break;
                }
            }
        }
        return aPos;
    }

    /**
     * Calls the entry method chosen by opcode 90. Its arguments are copied from the current
     * registers named by the bytes after ip. ip is then set to -1, so the frame enterMethod saves
     * has a negative ip and the entry's return ends execute with 0. Returns the result of execute.
     */
    public final int runEntry() {
        PacketRecord aEntryMethod = this.classes[this.entryClass].staticMethods[this.entryMethod];
        int[] aEntryArgs = new int[aEntryMethod.slotTypes.length];
        for (int i = 0; i < aEntryMethod.argSlots.length; i++) {
            int aSrcSlot = this.currentCode[++this.ip] & 255;
            aEntryArgs[aEntryMethod.argSlots[i]] = this.slots[aSrcSlot];
        }
        this.ip = -1;
        enterMethod(aEntryArgs, aEntryMethod);
        return execute(this.chunk, this.ip);
    }

    /**
     * Reads a big-endian 16-bit value from currentCode ending at aIndex, that is, from bytes
     * aIndex - 1 and aIndex. Callers pass ip after adding 2, so the same call also advances ip.
     * Example: bytes 0x01 and 0x2C give 300.
     */
    private int readU16(int aIndex) {
        return ((this.currentCode[aIndex - 1] & 255) << 8) | (this.currentCode[aIndex] & 255);
    }

    /**
     * Prints the running method and then every saved frame from the top down. A frame whose record
     * has address 0, which is how post marks its frame, is printed as an event invocation.
     */
    public final void dumpState() {
        if (this.currentMethod != null) {
            System.out.println("method chunk = " + this.currentMethod.chunk + "; method address = " + this.currentMethod.address + "; current ip = " + this.ip);
        }
        for (int k = this.frameDepth - 1; k >= 0; k--) {
            if (this.frames[k].frame.address == 0) {
                System.out.println("event invocation");
            } else {
                System.out.println("method chunk = " + this.frames[k].frame.chunk + "; method address = " + this.frames[k].frame.address + "; current ip = " + this.frames[k].index);
            }
        }
    }
}
