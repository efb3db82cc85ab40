/*
 * Decodes bit-packed animation commands into flat short arrays and replays one frame at a time as
 * draw calls on a CommandBuffer. loadShapes fills the static shared command pool first, since
 * decodeFrames copies from it whenever an entry refers to a shared index. readFrameTable walks the
 * same stream layout to allocate each frame's slot array, which decodeFrames then fills.
 * decodeFrames replaces each object-reference field with a link slot number and saves the raw
 * reference in links. drawFrame looks up sprites, fonts and strings in objects by those slot
 * numbers.
 */
package unnamed;

public final class AnimationSequence extends PoolEntry {

	// number of shorts a decoded command occupies, by command type
	private static int[]  commandLengths = {4, 5, 9, 9, 9, 9, 9};
	// number of bytes an encoded command occupies in the stream, by command type
	private static int[]  encodedSizes = {5, 6, 6, 7, 7, 8, 7};

	/**
	 * Every decoded command laid end to end, each starting with its type; frame slots point into
	 * it by offset.
	 */
	public short commands[];
	/**
	 * Decoded commands shared by all sequences, filled by loadShapes and read only by
	 * decodeFrames.
	 */
	public static short sharedCommands[];
	public static short sharedOffsets[];
	/**
	 * Slot 0 of each frame holds its 16-bit frame id, and each later slot holds the offset of one
	 * command in commands.
	 */
	public short frames[][];
	public Object objects[];

	public AnimationSequence(short commands[], short frames[][], Object objects[])
	{
		super((byte)18);
		this.commands = commands;
		this.frames = frames;
		this.objects = objects;
	}




	/**
	 * frames must come from readFrameTable over the same data and pos, so each row has entryCount
	 * + 1 slots. Every entry takes two link slots, used or not, so entry n always owns links 2n
	 * and 2n+1. Any exception is printed and stops decoding, leaving the remaining slots unfilled.
	 */
	public static void decodeFrames(byte data[], int pos, short commands[], short frames[][], short links[])
	{
		int linkIndex = 0;
		int commandPos = 0;
		int frameCount = data[pos++];
		try
		{
			for(int frame = 0; frame < frameCount; frame++)
			{
				int slot = 0;

				int frameId = (((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff));
				pos += 2;
				frames[frame][slot++] = (short)frameId;

				byte entryCount = data[pos++];
				for(int entry = 0; entry < entryCount; entry++)
				{
					frames[frame][slot++] = (short)commandPos;
					short sequence[];
					// high bit set: the entry references a shared command by index
					if((data[pos] & 0x80) != 0)
					{
						byte lowByte = data[pos + 1];
						byte highByte = data[pos];
						// The 15 bits after the flag form the index, e.g. bytes 0x81 0x02 give (1
						// << 8) | 2 = 258; the reference takes 3 bytes in all.
						int sharedIndex = (highByte & 127) << 8 | lowByte & 0xff;
						pos += 2;
						pos++;
						System.arraycopy(sharedCommands, sharedOffsets[sharedIndex], commands, commandPos, commandLengths[sharedCommands[sharedOffsets[sharedIndex]]]);
						// Only this copy is changed, so the shared pool keeps its raw references
						// for later frames.
						switch(commands[commandPos])
						{
						case 0:
							links[linkIndex] = commands[commandPos + 3];
							commands[commandPos + 3] = (short)linkIndex;
							break;

						case 1:
							links[linkIndex] = commands[commandPos + 3];
							commands[commandPos + 3] = (short)linkIndex;
							break;

						// Text commands use two links: the font reference at offset 5 and a string
						// slot at offset 7 that starts at 0.
						case 3:
							links[linkIndex] = commands[commandPos + 5];
							commands[commandPos + 5] = (short)linkIndex;
							links[linkIndex + 1] = 0;
							commands[commandPos + 7] = (short)(linkIndex + 1);
							break;
						}
						commandPos += commandLengths[sharedCommands[sharedOffsets[sharedIndex]]];
					} else
					{
						sequence = decodeSequence(data, pos);
						switch(sequence[0])
						{
						case 0:
							links[linkIndex] = sequence[3];
							sequence[3] = (short)linkIndex;
							break;

						case 1:
							links[linkIndex] = sequence[3];
							sequence[3] = (short)linkIndex;
							break;

						case 3:
							links[linkIndex] = sequence[5];
							sequence[5] = (short)linkIndex;
							links[linkIndex + 1] = 0;
							sequence[7] = (short)(linkIndex + 1);
							break;
						}
						System.arraycopy(sequence, 0, commands, commandPos, sequence.length);
						// The stream advances by the encoded size, not the decoded length: a type
						// 3 command is 7 bytes but 9 shorts.
						pos += encodedSizes[sequence[0]];
						commandPos += sequence.length;
					}
					linkIndex += 2;
				}

			}

		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * startPos is a byte offset and is shifted into a bit offset for readBits. Encoded sizes
	 * follow from the field widths, e.g. type 3 is 4 + 10 + 10 + 9 + 9 + 5 + 3 = 50 bits, rounded
	 * up to 7 bytes. Types with no case keep only their type and coordinates.
	 */
	private static short[] decodeSequence(byte data[], int startPos)
	{
		short sequence[] = null;
		byte index = 0;
		int pos = startPos << 3;
		short commandType = (short)PlatformUtil.readBits(4, data, pos);
		pos += 4;
		sequence = new short[commandLengths[commandType]];
		sequence[index++] = commandType;
		sequence[index++] = (short)PlatformUtil.readBits(10, data, pos);
		pos += 10;
		sequence[index++] = (short)PlatformUtil.readBits(10, data, pos);
		pos += 10;
		// bit 9 of the coordinates is a sign flag
		if((sequence[1] & 0x200) != 0)
		{
			sequence[1] &= ~512;
			sequence[1] = (short)(-sequence[1]);
		}
		if((sequence[2] & 0x200) != 0)
		{
			sequence[2] &= ~512;
			sequence[2] = (short)(-sequence[2]);
		}
		switch(commandType)
		{
		case 0:
			sequence[3] = (short)PlatformUtil.readBits(16, data, pos);
			break;

		case 1:
			sequence[3] = (short)PlatformUtil.readBits(16, data, pos);
			pos += 16;
			sequence[4] = (short)PlatformUtil.readBits(8, data, pos);
			break;

		case 2:
			sequence[3] = (short)PlatformUtil.readBits(9, data, pos);
			pos += 9;
			sequence[4] = (short)PlatformUtil.readBits(9, data, pos);
			// Offsets 5 and 6 combine in drawFrame as 255 << 16 | 255 = 16711935, the color for
			// which no rectangle is filled.
			sequence[5] = 255;
			sequence[6] = 255;
			break;

		case 3:
			sequence[3] = (short)PlatformUtil.readBits(9, data, pos);
			pos += 9;
			sequence[4] = (short)PlatformUtil.readBits(9, data, pos);
			pos += 9;
			sequence[5] = (short)PlatformUtil.readBits(5, data, pos);
			pos += 5;
			sequence[6] = (short)PlatformUtil.readBits(3, data, pos);
			sequence[7] = 0;
			break;

		default:
			System.out.println("CONTROL ANIMATIE NEIMPLEMENTAT: " + commandType);
			break;
		}
		return sequence;
	}

	/**
	 * Frame indexes out of range draw nothing.
	 */
	public final void drawFrame(int frameIndex, CommandBuffer commandBuffer)
	{
		if(frameIndex < 0 || frameIndex >= frames.length) {
			return;
		}
		short frame[];
		short frameLength = (short) (frame = frames[frameIndex]).length;
		for(int frameByte = 1; frameByte <= frameLength - 1; frameByte++)
		{
			short pos = frame[frameByte];
			short animationType = commands[pos];
			short animationX = commands[pos + 1];
			short animationY = commands[pos + 2];
			switch(animationType)
			{
			case 2:
				commandBuffer.setColor(commands[pos + 5] << 16 | commands[pos + 6] & 0xFFFF);
				if((commands[pos + 5] << 16 | commands[pos + 6] & 0xFFFF) != 16711935)
				{
					commandBuffer.addFillRect(animationX, animationY, commands[pos + 3], commands[pos + 4]);
				}
				break;

			case 3:
				// Offsets 5 and 7 hold link slot numbers written by decodeFrames, used here as
				// indexes into objects.
				GlyphFont font = (GlyphFont)objects[commands[pos + 5]];
				StringValue stringValue = (StringValue)objects[commands[pos + 7]];
				if(font != null && stringValue != null)
				{
					commandBuffer.addText(stringValue, font, animationX, animationY, 20);
				}
				break;

			case 0:
			case 1:
				Sprite sprite;
				if((sprite = (Sprite)objects[commands[pos + 3]]) != null)
				{
					// Type 0 draws with value 255 in the alpha position, while type 1 passes the
					// 8-bit value decoded at offset 4.
					commandBuffer.addSprite(sprite, animationX, animationY, animationType != 1 ? 255 : (int) commands[pos + 4], 0);
				}
				break;
			}
		}

	}

	/**
	 * The byte count is halved and rounded up, e.g. 5 becomes 3 and 4 becomes 2, and that many
	 * bytes are skipped before the 16-bit sequence count. Ten shorts per sequence is room for the
	 * longest command length of 9.
	 */
	public static void loadShapes(byte data[], int pos) {
		int i = 0;
		int byteCount = 0;
		int offset = pos;

		byteCount = data[offset++];
		if(byteCount % 2 != 0) {
			byteCount = (byteCount / 2) + 1;
		}
		else {
			byteCount = byteCount / 2;
		}

		byte[] temp = new byte[byteCount];
		System.arraycopy(data, offset, temp, 0, byteCount);
		offset += byteCount;

		int sequenceCount = (((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff));
		offset += 2;

		sharedCommands = new short[sequenceCount * 10];
		sharedOffsets = new short[sequenceCount];

		int writePos = 0;


		try {
			for(i = 0; i < sequenceCount; i++) {
				short sequence[] = decodeSequence(data, offset);
				offset = offset + encodedSizes[sequence[0]];
				System.arraycopy(sequence, 0, sharedCommands, writePos, sequence.length);
				// sharedOffsets maps a shared index to its start in sharedCommands, as
				// decodeFrames expects.
				sharedOffsets[i] = (short)writePos;
				writePos += sequence.length;
			}

		}
		catch(Throwable exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Only sizes rows and fills none, following the same byte layout decodeFrames reads: 2 id
	 * bytes, a count, then 3 bytes per shared reference or the encoded size of each inline
	 * command.
	 */
	public static short[][] readFrameTable(byte[] data, int pos)
	{
		int i = 0;
		int frameCount;
		frameCount = data[pos++];
		short[][] table = new short[frameCount][];

		i = pos;

		//aceast parcurgere precalculeaza lungimea array frames corespunzatoare fiecarui frame
		for(int frame = 0; frame < frameCount; frame++) {
			i = i + 2;
			byte entryCount = data[i++];
			for(int entry = 0; entry < entryCount; entry++) {
				if((data[i] & 128) != 0) {
					i += 3;
				}
				else {
					short commandType = (short)PlatformUtil.readBits(4, data, i << 3);
					i += encodedSizes[commandType];
				}
			}
			table[frame] = new short[entryCount + 1];
		}

		return table;

	}
}
