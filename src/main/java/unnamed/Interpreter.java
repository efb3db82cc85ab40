/*
 * Runs the native calls of the bytecode engine held in the shared Game state, and frees pooled
 * objects. execute resumes at state.savedPc and reads each operand as a register number from the
 * following code bytes. It reads and writes state.registers, resolving handles through
 * state.handles and arrays through state.heap, and it stores pc back when it finishes. Results
 * that are objects are returned as pool indexes, with 0 standing for null. release walks an
 * object's references by its table kind, marking each entry freed exactly once.
 */
package unnamed;

import com.garsazo.dotama.bootstrap.AEEMidlet;

import java.io.PrintStream;
import java.util.Random;

import javax.microedition.midlet.MIDlet;

public final class Interpreter {

   /**
    * This is the working code position while a call runs. It is loaded from state.savedPc and
    * written back to it.
    */
   public static int pc;
   /**
    * The Game whose code, registers, handles, heap and object table every method here uses.
    */
   public static Game state;

   // the subtype argument is not compared; only entries with subtype 0 match
   public static byte findEntry(byte tag, byte subtype, byte extra)
   {
      // The first matching signature wins. When nothing matches, the method also returns 0, so a
      // miss looks the same as a match at index 0.
      for(int i = 0; i < state.signatures.length; ++i) {
         if (tag == state.signatures[i].tag && 0 == state.signatures[i].subtype && extra == state.signatures[i].extra) {
            return (byte) i;
         }
      }

      return 0;
   }

   // executes one native call; operands are register numbers read from the code stream
   public static void execute(int opcode, int sub)
   {
      // Every operand read pre-increments pc, so pc ends on the last operand byte consumed.
      pc = state.savedPc;
      byte[] code = state.code;
      int[] reg = state.registers;
      ObjectTable table = state.objectTable;
      Item[] items = null;
      // An opcode or sub value with no case leaves the registers untouched.
      switch(opcode) {

      case 5:
         switch(sub) {

         case 1:
         {
            int idx1 = code[++pc] & 255;
            int idx2 = code[++pc] & 255;
            int idx3 = code[++pc] & 255;
            Rect rect1 = (Rect) state.handles[reg[idx1]];
            Rect rect2 = (Rect) state.handles[reg[idx2]];
            Rect rect1Obj = rect1;
            // The edges are inclusive, so touching rectangles count as overlapping. For example, a
            // rect at x 0 with width 10 and a rect at x 10 give 0+10>=10, so the result is 1.
            reg[idx3] = (rect1.y + rect1Obj.height >= rect2.y && rect1Obj.y <= rect2.y + rect2.height && rect1Obj.x + rect1Obj.width >= rect2.x && rect1Obj.x <= rect2.x + rect2.width ? 1 : 0) != 0 ? 1 : 0;
            break;
         }

         case 2:
         {
            int idx1 = code[++pc] & 255;
            int idx2 = code[++pc] & 255;
            int idx3 = code[++pc] & 255;
            reg[idx3] = Rect.contains((Rect) state.handles[reg[idx1]], (Rect) state.handles[reg[idx2]]) ? 1 : 0;

         }

         }
         break;

      case 6:
      {
         Object wrapped;
         switch(sub) {

         case 1:
         {
            int idx1 = code[++pc] & 255;
            int idx2 = code[++pc] & 255;
            int poolIdx1 = reg[idx1];
            // An unknown registry entry puts 0 in the destination register.
            if ((wrapped = Registry.lookup(poolIdx1)) == null) {
               reg[idx2] = 0;
            } else {
               byte tag = table.entries[((PoolEntry)wrapped).poolIndex].kind;
               PoolEntry entry = (PoolEntry)wrapped;
               // The object Handle.fromPool returns is tagged 48 and carries the entry's
               // object-table kind. release later follows tag-48 handles back into state.handles.
               reg[idx2] = ((PoolEntry) Handle.fromPool((byte)48, tag, entry)).poolIndex;
            }

            break;
         }

         case 2:
         {
            int ptrIdx = code[++pc] & 255;
            int ptr = reg[ptrIdx];
            Registry.retain(ptr);
            break;
         }

         case 3:
         {
            int ptrIdx = code[++pc] & 255;
            int ptr = reg[ptrIdx];
            Registry.release(ptr);
         }

         }

      }
      break;
      case 9:
         switch(sub) {

         case 1:
         {
            int srcReg = code[++pc] & 255;
            StringValue sv1 = (StringValue) state.handles[reg[srcReg]];
            PrintStream out = System.out;
            // print adds no line break.
            out.print(sv1.text);
            break;
         }

         case 2:
         {
            int srcReg = code[++pc] & 255;
            IoUtil.printString((StringValue) state.handles[reg[srcReg]]);
            break;
         }

         case 3:
         {
            int srcHandle = code[++pc] & 255;
            int srcOffsetReg = code[++pc] & 255;
            int dstHandle = code[++pc] & 255;
            int dstOffsetReg = code[++pc] & 255;
            int countReg = code[++pc] & 255;
            // Registers hold the two handle indexes, both offsets and the count. System.arraycopy
            // throws if the targets are not compatible arrays or if a range falls outside them.
            Object srcArray = Handle.getTarget((Handle) state.handles[reg[srcHandle]]);
            int srcOffset = reg[srcOffsetReg];
            Object dstArray = Handle.getTarget((Handle) state.handles[reg[dstHandle]]);
            int dstOffset = reg[dstOffsetReg];
            int count = reg[countReg];
            System.arraycopy(srcArray, srcOffset, dstArray, dstOffset, count);
            break;
         }

         case 4:
         {
            int srcReg = code[++pc] & 255;
            int dstReg = code[++pc] & 255;
            int intVal = reg[srcReg];
            byte[] stringBytes = IoUtil.intToBytes(intVal);
            byte newStringRef = findEntry((byte)4, (byte)0, (byte)1);
            // The integer's bytes are stored under the signature found for tag 4 with extra 1. The
            // register receives whatever store returns.
            reg[dstReg] = table.store(newStringRef, stringBytes);
            break;
         }

         case 5:
         {
            int srcReg1 = code[++pc] & 255;
            int srcReg2 = code[++pc] & 255;
            int dstReg = code[++pc] & 255;
            int lowByte = reg[srcReg1];
            int highByte = reg[srcReg2];
            // Negative register values are treated as unsigned bytes. For example, low -1 becomes
            // 255, and with high 1 the code is 255 + 256 = 511.
            if (lowByte < 0) {
               lowByte += 256;
            }
            if (highByte < 0) {
               highByte += 256;
            }
            int charCode = lowByte + (highByte << 8);
            // The char cast keeps only the low 16 bits, so the register ends up in 0..65535.
            reg[dstReg] = (char) charCode;
            break;
         }

         case 6:
         {
            int dstReg = code[++pc] & 255;
            // One Random is created on first use and shared. The values span the full int range,
            // negatives included.
            if (IoUtil.random == null) {
               IoUtil.random = new Random();
            }
            int value = IoUtil.random.nextInt();
            reg[dstReg] = value;
            break;
         }

         case 7:
         {
            int srcReg = code[++pc] & 255;
            int bitOffsetReg = code[++pc] & 255;
            int dstReg = code[++pc] & 255;
            // The heap slot must hold a byte[].
            byte[] src = (byte[]) (byte[]) state.heap[reg[srcReg]];
            int pos = reg[bitOffsetReg];
            // pos is used as a byte index. The two bytes form a signed little-endian short: 0xFE,
            // 0xFF gives -2.
            byte lo = src[pos];
            byte hi = src[pos + 1];
            short intVal = (short)((lo & 255) | hi << 8);
            reg[dstReg] = intVal;
            break;
         }

         case 8:
         {
            int bitCountReg = code[++pc] & 255;
            int srcReg = code[++pc] & 255;
            int bitOffsetReg = code[++pc] & 255;
            int dstReg = code[++pc] & 255;
            int bitCount = reg[bitCountReg];
            byte[] src = (byte[]) (byte[]) state.heap[reg[srcReg]];
            int bitOffset = reg[bitOffsetReg];
            int result = IoUtil.readBits(bitCount, src, bitOffset);
            reg[dstReg] = result;
            break;
         }

         case 9:
         {
            int srcReg = code[++pc] & 255;
            int bitCountReg = code[++pc] & 255;
            // The operand order here is value, bit count, destination array, offset, which differs
            // from the read case above.
            int dstReg = code[++pc] & 255;
            int bitOffsetReg = code[++pc] & 255;
            int value = reg[srcReg];
            int bitCount = reg[bitCountReg];
            byte[] dst = (byte[]) (byte[]) state.heap[reg[dstReg]];
            int bitOffset = reg[bitOffsetReg];
            IoUtil.writeBits(value, bitCount, dst, bitOffset);
            break;
         }

         case 10:
         {
            int srcReg = code[++pc] & 255;
            int dstReg = code[++pc] & 255;
            Object strObj = (StringValue) state.handles[reg[srcReg]];
            MIDlet midlet = AEEMidlet.instance;
            String propName = ((StringValue)strObj).text;
            strObj = null;
            String propValue;
            // A property that is absent leaves strObj null, so the register receives 0.
            if ((propValue = midlet.getAppProperty(propName)) != null) {
               strObj = new StringValue(propValue);
            }

            reg[dstReg] = strObj == null ? 0 : (int) ((PoolEntry) strObj).poolIndex;
            break;
         }

         case 11:
         {
            int srcReg = code[++pc] & 255;
            int dstReg = code[++pc] & 255;
            int urlPtr = reg[srcReg];
            int result = IoUtil.platformRequest((StringValue) state.handles[urlPtr]);
            reg[dstReg] = result;
            break;
         }

         case 12:
         {
            int dstReg = code[++pc] & 255;
            // This sub-call always reports 1.
            reg[dstReg] = 1;

         }

         default:
            break;
         }
         break;

      case 10:
         switch(sub) {

         case 1:
         {
            int operand = 0;
            // One operand byte is skipped before the loop runs.
            ++pc;
            GameMidlet.runLoop();
            break;
         }

         case 2:
            GameMidlet.requestStop();
            break;

         case 3:
         {
            int srcReg = code[++pc] & 255;
            Block cmdDest = (Block) state.handles[reg[srcReg]];
            GameMidlet.post(cmdDest);
            break;
         }

         case 4:
         {
            int rectReg = code[++pc] & 255;
            int dstReg = code[++pc] & 255;
            int canvasPtr = reg[rectReg];
            TextInput ti = GameMidlet.createLayer((Rect) state.handles[canvasPtr]);
            reg[dstReg] = ti.poolIndex;
            break;
         }

         case 5:
         {
            int srcReg = code[++pc] & 255;
            int canvasPtr = reg[srcReg];
            GameMidlet.removeLayer((TextInput) state.handles[canvasPtr]);
            break;
         }

         case 6:
         {
            int boolReg = code[++pc] & 255;
            int boolVal = reg[boolReg];
            // Any nonzero register value means true.
            GameMidlet.setLayersVisible(boolVal != 0);
            break;
         }

         case 7:
            GameMidlet.pushState();
            break;

         case 8:
            GameMidlet.popState();

         default:
            break;
         }
         break;

      case 25:
         switch(sub) {

         case 1:
         {
            int patchReg = code[++pc] & 255;
            int volumeReg = code[++pc] & 255;
            int dstReg = code[++pc] & 255;
            Item srcPatch = (Item) state.handles[reg[patchReg]];
            int volume = reg[volumeReg];
            Item result = MidiPlayer.scaleVolume(srcPatch, volume);
            // A null result from scaleVolume is returned as 0.
            reg[dstReg] = result == null ? 0 : (int) ((PoolEntry) result).poolIndex;
            break;
         }

         case 2:
         {
            int srcReg = code[++pc] & 255;
            int dstReg = code[++pc] & 255;
            int result = MidiPlayer.computeTickMs((Item) state.handles[reg[srcReg]]);
            reg[dstReg] = result;
            break;
         }

         case 3:
         {
            int srcReg = code[++pc] & 255;
            int dstReg = code[++pc] & 255;
            int result = MidiPlayer.getTempoMicros((Item) state.handles[reg[srcReg]]);
            reg[dstReg] = result;
            break;
         }

         case 4:
         {
            int itemReg = code[++pc] & 255;
            int flagReg = code[++pc] & 255;
            int dstReg = code[++pc] & 255;
            Item item = (Item) state.handles[reg[itemReg]];
            boolean flag = reg[flagReg] != 0;
            int result = MidiPlayer.getTotalLength(item, flag);
            reg[dstReg] = result;
            break;
         }

         case 5:
         {
            int tracksReg = code[++pc] & 255;
            int paramsReg = code[++pc] & 255;
            int dstReg = code[++pc] & 255;
            int trackListIdx = reg[tracksReg];
            int[] trackHandles = (int[]) (int[]) state.heap[trackListIdx];
            // The heap slot holds handle indexes. If it is null, items stays null and is passed to
            // mergeTracks as it is.
            if (trackHandles != null) {
               items = new Item[trackHandles.length];
               for(int i = 0; i < trackHandles.length; ++i) {
                  Item item = (Item) state.handles[trackHandles[i]];
                  items[i] = item;
               }
            }

            int paramsIdx = reg[paramsReg];
            int[] params = (int[]) (int[]) state.heap[paramsIdx];
            Item item = MidiPlayer.mergeTracks(items, params);
            reg[dstReg] = item == null ? 0 : (int) ((PoolEntry) item).poolIndex;
            break;
         }

         case 6:
         {
            int srcReg = code[++pc] & 255;
            int volume = reg[srcReg];
            MidiPlayer.setVolume(volume);
            break;
         }

         case 7:
         {
            int firstOperand = 0;
            // This call consumes two operand bytes and does nothing else.
            ++pc;
            int secondOperand = 0;
            ++pc;
            break;
         }

         case 8:
         {
            int itemReg = code[++pc] & 255;
            int volumeReg = code[++pc] & 255;
            // A third operand byte between the volume and the flag is skipped.
            ++pc;
            int flagReg = code[++pc] & 255;
            Item item = (Item) state.handles[reg[itemReg]];
            int volume = reg[volumeReg];
            int flag = reg[flagReg];
            MidiPlayer.play(item, volume, flag);
            break;
         }

         case 9:
         {
            MidiPlayer.stopPlayer();
            break;
         }

         case 10:
         {
            MidiPlayer.pause();
            break;
         }

         case 11:
         {
            MidiPlayer.resume();
         }

         default:
            break;
         }
         break;

      }

      // Storing pc lets the next dispatch continue after the operands consumed here.
      state.savedPc = pc;
   }

   public static void release(Object obj)
   {
      if (obj == null) {
         return;
      }

      short poolIdx = ((PoolEntry)obj).poolIndex;
      // A freeMark of -1 means this entry was already released. That stops repeated frees and any
      // cycle of references.
      if (state.objectTable.entries[poolIdx].freeMark == -1) {
         return;
      }

      state.objectTable.entries[poolIdx].freeMark = -1;
      if (state.objectTable.entries[poolIdx].partner != null) {
         // The partner entry is only marked; its own references are not followed.
         state.objectTable.entries[((PoolEntry)state.objectTable.entries[poolIdx].partner).poolIndex].freeMark = -1;
      }

      byte kind;
      switch(kind = state.objectTable.entries[poolIdx].kind) {

      case 0:
         // A tag-48 handle wraps another pooled object, so release recurses into the object it
         // points at.
         if (((Handle)obj).tag == 48) {
            release(state.handles[((Handle)obj).index]);
            return;
         }

         if (((Handle)obj).tag == 16) {
            state.objectTable.freeBlock(((Handle)obj).index);
            return;
         }

         if (((Handle)obj).tag == 64) {
            state.objectTable.freeItem(((Handle)obj).index);
         }

      default:

         break;

      case 2:
         release(((DisplayList)obj).baseClip);
         release(((DisplayList)obj).clip);
         break;

      case 3:
         release(((GameImage)obj).frameData);
         break;

      case 13:
         release(((InputCommand)obj).screen);
         release(((InputCommand)obj).owner);
         break;

      case 15:
         release(((Container)obj).contents);
         break;

      case 17:
         release(((TextInput)obj).screen);
         release(((TextInput)obj).surface);
         release(((TextInput)obj).modeCommand);
         release(((TextInput)obj).dispatcher);
         break;

      case 18:
         // A Composite with no children array releases nothing further.
         if (((Composite)obj).children == null) {
            break;
         }

         for(int i = 0; i < ((Composite)obj).children.length; ++i) {
            release(((Composite)obj).children[i]);
         }

         break;

      case 21:
         release(((Layer)obj).content);

      }

   }

   public static void decodeString(int[] out, int idx, byte[] data, int pos)
   {
      // Tag 8 is a big-endian 2-byte length followed by big-endian UTF-16 units: 00 02 00 48 00 69
      // decodes to "Hi". The case falls through so that default writes the result; any other tag
      // writes 0.
      byte typeTag = data[pos];
      StringValue obj = null;
      switch(typeTag) {

      case 8:
      {
         int lenHi = data[++pos] & 255;
         int lenLo = data[++pos] & 255;
         int strLen = lenHi << 8 | lenLo;
         char[] chars = new char[strLen];
         for(int i = 0; i < strLen; ++i) {
            int charHi = data[++pos] & 255;
            int charLo = data[++pos] & 255;
            chars[i] = (char)(charHi << 8 | charLo);
         }

         obj = new StringValue(chars);

      }

      default:
         out[idx] = obj == null ? 0 : (int) ((PoolEntry) obj).poolIndex;
      }
   }

   public static boolean isCompatibleType(byte valueTag, byte expectedTag)
   {
      // Matching tags, or an expected tag of 0, always pass. Otherwise tags 12, 13, 14, 16 and 20
      // pass only where 11 is expected: (13, 11) gives true, (13, 12) gives false.
      if (valueTag != expectedTag && expectedTag != 0) {
         switch(valueTag) {

         case 12:
         case 13:
         case 14:
         case 16:
         case 20:
            return expectedTag == 11;
         default:
            return false;

         }
      } else {
         return true;
      }
   }

}
