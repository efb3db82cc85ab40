/*
 * Static helpers for a bytecode interpreter kept in state. execute runs native calls chosen by
 * group and op numbers, reading operand register numbers from the bytes after the current
 * instruction, reading and writing int registers in slots, and writing the advanced position back
 * to state.ip. The groups reach MIDI playback, the game loop, rectangle tests, render-state
 * lookups and platform utilities. release frees pool values recursively through the heap,
 * isCompatible decides whether one type may stand for another, findEntry finds a type index and
 * readConstant decodes a constant string into a register.
 */
package unnamed;

import com.garsazo.dotama.bootstrap.AEEMidlet;

import java.util.Random;

public final class ScriptVm
{
	public static BytecodeInterpreter state;

	/**
	 * Working copy of the instruction pointer during execute, written back to state.ip on return.
	 */
	public static int pc;

	/**
	 * Linear scan returning the first type index with matching kind and dimensions and base 0;
	 * with no match it returns 0, the same as a match at index 0.
	 */
	public static byte findEntry(byte kind, byte subKind, byte dimensions)
	{
		for (int i = 0; i < state.types.length; i++)
		{
			if ((kind == state.types[i].kind) && (0 == state.types[i].base) && (dimensions == state.types[i].dimensions))
			{
				return (byte) i;
			}
		}
		return 0;
	}

	public static void execute(int group, int op)
	{
		// Runs native op `op` of `group`; operands are register numbers read
		// from the code stream after the current instruction.
		pc = state.ip;
		// Each operand is one unsigned byte naming a register, and code[++pc] moves pc onto it, so
		// pc ends on the last byte consumed. Example: group 5 op 1 with operands 2, 3, 4 reads
		// three bytes and leaves pc at ip + 3.
		byte[] code = state.currentCode;
		int[] slots = state.slots;
		RefTable heap = state.heap;

		switch (group)
		{
		case 25:
		{
			switch (op)
			{
			case 1:
			{
				int d = code[++pc] & 0xFF;
				int volume = code[++pc] & 0xFF;
				int r = code[++pc] & 0xFF;
				BinaryValue scaled = MidiPlayer
						.scaleVolume((BinaryValue) state.references[slots[d]], slots[volume]);
				// A null result from scaleVolume is stored as reference index 0.
				slots[r] = scaled == null
						? 0
						: scaled.index;
			}
				break;
			case 2:
			{
				int d = code[++pc] & 0xFF;
				int r = code[++pc] & 0xFF;
				slots[r] = MidiPlayer
						.getTickMicros((BinaryValue) state.references[slots[d]]);
			}
				break;
			case 3:
			{
				int d = code[++pc] & 0xFF;
				int r = code[++pc] & 0xFF;
				slots[r] = MidiPlayer.getTempo((BinaryValue) state.references[slots[d]]);
			}
				break;
			case 4:
			{
				int d = code[++pc] & 0xFF;
				int convert = code[++pc] & 0xFF;
				int r = code[++pc] & 0xFF;
				// A nonzero value in the convert register passes true.
				slots[r] = MidiPlayer
						.getLength((BinaryValue) state.references[slots[d]], slots[convert] != 0);
			}
				break;
			case 5:
			{
				// Operands: a register holding the object id of an int[] of reference indexes, a
				// register holding the object id of the int[] merge list, and the result register.
				int tracksReg = code[++pc] & 0xFF;
				int mergeReg = code[++pc] & 0xFF;
				int d = code[++pc] & 0xFF;
				// The first operand names an int[] of track references.
				int trackList = slots[tracksReg];
				BinaryValue[] tracks = null;
				// A null array leaves tracks null rather than empty before it reaches mergeTracks.
				if (((int[]) state.objects[trackList]) != null)
				{
					tracks = new BinaryValue[((int[]) state.objects[trackList])
							.length];
					for (int i = 0; i < tracks.length; i++)
					{
						tracks[i] = (BinaryValue) state.references[((int[]) state.objects[trackList])[i]];
					}
				}
				int[] tracksToMerge = (int[]) state.objects[slots[mergeReg]];
				BinaryValue merged = MidiPlayer.mergeTracks(tracks,
						tracksToMerge);
				slots[d] = (merged == null) ? 0 : merged.index;
			}
				break;
			case 6:
			{
				int volume = code[++pc] & 0xFF;
				MidiPlayer.setVolume(slots[volume]);
			}
				break;
			case 7:
			{
				// two unused operand bytes
				++pc;
				// Both bytes are still consumed so pc lands on the end of this instruction.
				++pc;
			}
				break;
			case 8:
			{
				int sound = code[++pc] & 0xFF;
				int position = code[++pc] & 0xFF;
				int mode = code[++pc] & 0xFF;
				int loops = code[++pc] & 0xFF;
				// Position, mode and loop count are register values, not the raw operand bytes.
				MidiPlayer.play((BinaryValue) state.references[slots[sound]], slots[position],
						slots[mode], slots[loops]);
			}
				break;
			case 9:
			{
				MidiPlayer.release();
			}
				break;
			case 10:
			{
				MidiPlayer.halt();
			}
				break;
			case 11:
			{
				MidiPlayer.resume();
			}
				break;
			default:
				break;
			}
		}
			break;
		case 10:
		{
			switch (op)
			{
			case 1:
			{
				++pc; // unused operand byte
				GameLoop.runLoop();
			}
				break;
			case 2:
			{
				GameLoop.requestExit();
			}
				break;
			case 3:
			{
				int d1 = code[++pc] & 0xFF;
				GameLoop.post((Element) state.references[slots[d1]]);
			}
				break;
			case 4:
			{
				int d = code[++pc] & 0xFF;
				int r = code[++pc] & 0xFF;
				// The new layer's reference index goes into the result register.
				slots[r] = GameLoop
						.createLayer((Rect) state.references[slots[d]]).index;
			}
				break;
			case 5:
			{
				int d = code[++pc] & 0xFF;
				GameLoop.removeLayer((TextInput) state.references[slots[d]]);
			}
				break;
			case 6:
			{
				int r = code[++pc] & 0xFF;
				// Any nonzero register value turns layers on; zero turns them off.
				GameLoop.setLayersActive(slots[r] != 0);
			}
				break;
			case 7:
			{
				GameLoop.pushState();
			}
				break;
			case 8:
			{
				GameLoop.popState();
			}
				break;
			default:
				break;
			}
		}
			break;
		case 5:
		{
			switch (op)
			{
			case 1:
			{
				int d1 = code[++pc] & 0xFF;
				int d2 = code[++pc] & 0xFF;
				int r = code[++pc] & 0xFF;
				Rect rectA = (Rect) state.references[slots[d1]];
				Rect rectB = (Rect) state.references[slots[d2]];
				// Rectangles overlap when their spans meet on both axes, and edges that only touch
				// count because every comparison is inclusive. Example: A at x 0 width 10 and B at
				// x 10 share the edge x = 10 and give 1, provided their y spans also meet.
				slots[r] = ((rectA.y + rectA.height >= rectB.y)
						&& (rectA.y <= rectB.y + rectB.height)
						&& (rectA.x + rectA.width >= rectB.x)
						&& (rectA.x <= rectB.x + rectB.width)) ? 1 : 0;
			}
				break;
			case 2:
			{
				int d1 = code[++pc] & 0xFF;
				int d2 = code[++pc] & 0xFF;
				int r = code[++pc] & 0xFF;
				slots[r] = Rect.contains((Rect) state.references[slots[d1]],
						(Rect) state.references[slots[d2]]) ? 1 : 0;
			}
				break;
			default:
				break;
			}
		}
			break;
		case 6:
		{
			switch (op)
			{
			case 1:
			{
				int d1 = code[++pc] & 0xFF;
				int r = code[++pc] & 0xFF;
				// A missing object yields 0; otherwise the found pool entry is wrapped through
				// ObjectRef.wrap with kind 48 and its own pool-slot kind, and the wrapper's index
				// goes into the register.
				Object got = RenderState.getObject(slots[d1]);
				if (got == null)
				{
					slots[r] = 0;
				}
				else
				{
					PoolEntry wrapped = ObjectRef.wrap(
							(byte) 48, heap.poolSlots[((PoolEntry) got).index].kind,
							(PoolEntry) got);
					slots[r] = wrapped.index;
				}
			}
				break;
			case 2:
			{
				int d = code[++pc] & 0xFF;
				RenderState.dropEntry(slots[d]);
			}
				break;
			case 3:
			{
				int d = code[++pc] & 0xFF;
				RenderState.loadEntries(slots[d]);
			}
				break;
			default:
				break;
			}
		}
			break;
		case 9:
		{
			switch (op)
			{
			case 1:
			{
				int d = code[++pc] & 0xFF;
				StringValue value = (StringValue) state.references[slots[d]];
				// Prints without a newline.
				System.out.print(value.text);
			}
				break;
			case 2:
			{
				int d = code[++pc] & 0xFF;
				PlatformUtil.logValue((StringValue) state.references[slots[d]]);
			}
				break;
			case 3:
			{
				int srcRef = code[++pc] & 0xFF;
				int srcStart = code[++pc] & 0xFF;
				int dstRef = code[++pc] & 0xFF;
				int dstStart = code[++pc] & 0xFF;
				int len = code[++pc] & 0xFF;
				// Copies between the arrays behind two object references.
				Object src = ObjectRef.unwrap((ObjectRef) state.references[slots[srcRef]]);
				Object dst = ObjectRef.unwrap((ObjectRef) state.references[slots[dstRef]]);
				// Register values give both start offsets and the length; System.arraycopy throws
				// on incompatible array types or bounds out of range.
				System.arraycopy(src, slots[srcStart], dst, slots[dstStart],
						slots[len]);
			}
				break;
			case 4:
			{
				int d = code[++pc] & 0xFF;
				int r = code[++pc] & 0xFF;
				byte[] bytes = PlatformUtil.intToBytes(slots[d]);
				// The converted bytes become a new heap object, and its object index goes into the
				// register.
				slots[r] = heap.add(ScriptVm
						.findEntry((byte) 4, (byte) 0, (byte) 1),
						bytes);
			}
				break;
			case 5:
			{
				int lowReg = code[++pc] & 0xFF;
				int highReg = code[++pc] & 0xFF;
				int d = code[++pc] & 0xFF;
				// Builds a char from a low and a high byte.
				int lowByte = slots[lowReg];
				int highByte = slots[highReg];
				// Negative register values are read as signed bytes and moved into 0..255.
				// Example: low -1 becomes 255, high 1 adds 256, giving 511.
				if (lowByte < 0)
				{
					lowByte += 256;
				}
				if (highByte < 0)
				{
					highByte += 256;
				}
				// The char cast keeps only the low 16 bits, so the register ends up between 0 and
				// 65535.
				slots[d] = (char) (lowByte + (highByte << 8));
			}
				break;
			case 6:
			{
				int d = code[++pc] & 0xFF;
				// The shared Random is created on first use and reused afterward.
				if (PlatformUtil.random == null)
				{
					PlatformUtil.random = new Random();
				}
				slots[d] = PlatformUtil.random.nextInt();
			}
				break;
			case 7:
			{
				int d = code[++pc] & 0xFF;
				int byteIdx = code[++pc] & 0xFF;
				int r = code[++pc] & 0xFF;
				// Register d holds the object id of a byte array; buf[offset] and buf[offset + 1]
				// must both be in range.
				byte[] buf = (byte[]) state.objects[slots[d]];
				// Example: bytes 0x34, 0x12 read as 0x1234; bytes 0xFE, 0xFF read as -2, because
				// the high byte is sign-extended and the short cast keeps the sign.
				int offset = slots[byteIdx];
				// little-endian signed 16-bit read
				slots[r] = (short) (
						(buf[offset] & 0xFF) | (buf[offset + 1] << 8));
			}
				break;
			case 8:
			{
				int numBits = code[++pc] & 0xFF;
				int buffer = code[++pc] & 0xFF;
				int bitOffset = code[++pc] & 0xFF;
				int r = code[++pc] & 0xFF;
				// Bit count, buffer object id and bit offset all come from registers.
				slots[r] = PlatformUtil.readBits(slots[numBits],
						(byte[]) state.objects[slots[buffer]], slots[bitOffset]);
			}
				break;
			case 9:
			{
				int value = code[++pc] & 0xFF;
				int numBits = code[++pc] & 0xFF;
				int buffer = code[++pc] & 0xFF;
				int bitOffset = code[++pc] & 0xFF;
				// Writes the low numBits of the value register into the buffer at the given bit
				// offset; operand order differs from the read op.
				PlatformUtil.writeBits(slots[value], slots[numBits],
						(byte[]) state.objects[slots[buffer]], slots[bitOffset]);
			}
				break;
			case 10:
			{
				int d = code[++pc] & 0xFF;
				int r = code[++pc] & 0xFF;
				StringValue name = (StringValue) state.references[slots[d]];
				// Looks up the named application property on the MIDlet instance.
				String property = AEEMidlet.instance.getAppProperty(name.text);
				StringValue result = (property != null) ? new StringValue(property) : null;
				// An absent property yields 0; otherwise the new string's reference index goes
				// into the register.
				slots[r] = (result == null) ? 0 : result.index;
			}
				break;
			case 11:
			{
				int d = code[++pc] & 0xFF;
				int r = code[++pc] & 0xFF;
				slots[r] = PlatformUtil
						.openLink((StringValue) state.references[slots[d]]);
			}
				break;
			case 12:
			{
				int r = code[++pc] & 0xFF;
				// Writes the constant 2 into the result register.
				slots[r] = 2;
			}
				break;
			default:
				break;
			}
		}
			break;
		}
		// Unknown groups or ops read no operands, so ip is left as it was for them.
		state.ip = pc;
	}

	public static boolean isCompatible(byte from, byte to)
	{
		// Equal types are compatible, and any type may be assigned to type 0.
		if (from == to || to == 0)
		{
			return true;
		}

		switch (from)
		{
		case 12:
		case 13:
		case 14:
		case 16:
		case 20:
			// Kinds 12, 13, 14, 16 and 20 may also stand for type 11; for any other target they
			// fall through to default and return false.
			if (to == 11)
			{
				return true;
			}
		default:
			return false;
		}
	}

	// Marks a pool entry freed and releases everything it references.
	public static void release(Object obj)
	{
		if (obj == null) return;
		int poolIdx = ((PoolEntry) obj).index;
		// A slot already flagged -1 (0xFF as a byte) returns at once; flagging before recursing
		// stops reference cycles. A linked target slot is flagged too.
		if (state.heap.poolSlots[poolIdx].flags == (byte) -1) return;
		state.heap.poolSlots[poolIdx].flags = (byte) -1;
		if (state.heap.poolSlots[poolIdx].target != null)
		{
			state.heap.poolSlots[state.heap.poolSlots[poolIdx].target.index].flags = (byte) -1;
		}
		// For kind 0, the ObjectRef's own kind picks the table targetIndex points into: 48 another
		// pool value, 16 an entry, 64 an object. The listed kinds release the pool values held in
		// their fields; for other kinds only the flag is set.
		switch (state.heap.poolSlots[poolIdx].kind)
		{
		case 0:
		{
			if (((ObjectRef) obj).kind == (byte) 48)
			{
				release(state.references[((ObjectRef) obj).targetIndex]);
			}
			else if (((ObjectRef) obj).kind == (byte) 16)
			{
				state.heap.freeEntry(((ObjectRef) obj).targetIndex);
			}
			else if (((ObjectRef) obj).kind == (byte) 64)
			{
				state.heap.freeObject(((ObjectRef) obj).targetIndex);
			}
		}
		break;
		case 18:
		{
			if (((AnimationSequence) obj).objects != null)
			{
				for (int i = 0; i < ((AnimationSequence) obj).objects.length; i++)
				{
					release(((AnimationSequence) obj).objects[i]);
				}
			}
		}
		break;
		case 3: { release(((ImageBuffer) obj).sprite); } break;
		case 17: { release(((TextInput) obj).bounds); release(((TextInput) obj).board); release(((TextInput) obj).paintEvent); release(((TextInput) obj).keyEvent); } break;
		case 13: { release(((MarkerOp) obj).area); release(((MarkerOp) obj).owner); } break;
		case 2: { release(((CommandBuffer) obj).bounds); release(((CommandBuffer) obj).clip); } break;
		case 15: { release(((Timer) obj).timerNode); } break;
		case 21: { release(((HttpPostTask) obj).listener); } break;
		default: break;
		}
	}

	/**
	 * p is a local copy, so the caller's code position is not advanced here.
	 */
	public static void readConstant(int[] slots, int idx, byte[] code, int p)
	{
		byte constType = code[p];
		PoolEntry value = null;

		// Only type 8, a string, is decoded; any other type leaves register idx at 0.
		switch (constType)
		{
		case 8:
			// big-endian length followed by big-endian UTF-16 chars
			int len = ((code[++p] & 0xFF) << 8) | (code[++p] & 0xFF);
			char[] chars = new char[len];
			for (int i = 0; i < len; i++)
			{
				chars[i] = (char)(((code[++p] & 0xFF) << 8) | (code[++p] & 0xFF));
			}
			value = new StringValue(chars);
			break;

		default:
			break;
		}
		slots[idx] = (value == null) ? 0 : value.index;
	}
}
