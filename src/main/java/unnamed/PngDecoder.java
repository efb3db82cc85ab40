/*
 * Turns packed image records into standard PNG files for the platform Image class, and reads
 * bitmap font data stored in the same records. A record starts with a flags byte whose low bits
 * mark which chunk slots are present; flag bit 3 also adds a palette count byte. A 16-bit width
 * and height follow. Each present chunk is a 4-byte big-endian length and its data. findChunk
 * walks the slots, decodeImage sizes and then writes a full PNG, and decode adds the glyph data
 * from slot 6 to build a GlyphFont.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class PngDecoder {
	/**
	 * Eight-byte PNG file signature written at the start of every rebuilt image.
	 */
	private static final byte[] PNG_SIGNATURE = new byte[]{(byte) 137, (byte) 80, (byte) 78, (byte) 71, (byte) 13, (byte) 10, (byte) 26, (byte) 10};
	/**
	 * Returns null unless flag bit 1 is set. Otherwise it reads a count byte after slot 1's length
	 * field and copies that many sub-chunks. Each sub-chunk is 4 + 8 × its first byte long, first
	 * byte included, so a first byte of 2 gives 20 bytes.
	 */
	public static byte[][] splitSubChunks(byte[] data, int offset, int size) {
		byte[][] subChunks = null;
		if ((data[offset] & 0x2) != 0) {
			int position = PngDecoder.findChunk(data, offset, size, 1) + 4;
			subChunks = new byte[data[position++] & 0xFF][];
			for (int i = 0; i < subChunks.length; i++) {
				int subChunkSize = 4 + data[position] * 8;
				subChunks[i] = new byte[subChunkSize];
				for (int k = position; k < position + subChunkSize; k++) {
					subChunks[i][k - position] = data[k];
				}
				position += subChunkSize;
			}
		}
		return subChunks;
	}
	/**
	 * Codes not listed, and code 3, yield 0.
	 */
	public static int mapTransform(int code) {
		switch (code) {
		case 3: {
			return 0;
		}
		case 11: {
			return 2;
		}
		case 9: {
			return 3;
		}
		case 1: {
			return 1;
		}
		case 4: {
			return 6;
		}
		case 6: {
			return 7;
		}
		case 12: {
			return 4;
		}
		case 14: {
			return 5;
		}
		default: 
			break;
		}
		return 0;
	}
	/**
	 * Width and height are 12-bit fields that share byte 2. With bytes 0x12, 0x34, 0x56 after byte
	 * 0, width is 0x123 = 291 and height is 0x456 = 1110.
	 */
	public static int readWidth(byte[] header) {
		return (((header[1] & 0xFF) << 4) | ((header[2] & 0xF0) >> 4));
	}
	public static int readHeight(byte[] header) {
		return (((header[2] & 0xF) << 8) | (header[3] & 0xFF));
	}
	public static int readSliceCount(byte[] header) {
		// The byte is read as signed, so values above 127 come back negative.
		return header[0];
	}
	/**
	 * Slot 6 holds a length, then the font data. Its byte 0 is the glyph count, byte 1 the ascent,
	 * and glyph records start at offset 2. The image is built from the same record using palette
	 * paletteIndex.
	 */
	public static GlyphFont decode(byte[] data, int offset, int size, int paletteIndex) {
		Image image = PngDecoder.decodeImage(data, offset, size, paletteIndex);
		int fontChunkOffset = PngDecoder.findChunk(data, offset, size, 6);
		byte[] fontData = new byte[PlatformUtil.readInt(data, fontChunkOffset, true)];
		System.arraycopy(data, fontChunkOffset + 4, fontData, 0, fontData.length);
		return new GlyphFont(new ImageBuffer(image), PngDecoder.readCharCodes(fontData), PngDecoder.readGlyphData(fontData), fontData[1]);
	}
	/**
	 * Walks the same record layout as readGlyphData but keeps only the 2-byte big-endian code
	 * after each header. The two walks must agree on record sizes, or every later record
	 * misaligns.
	 */
	private static char[] readCharCodes(byte[] fontData) {
		char[] charCodes = new char[fontData[0] & 0xFF];
		int position = 2;
		for (int i = 0; i < charCodes.length; i++) {
			int charCode = 0;
			int partCount = 0;
			if (PngDecoder.readBitsSigned(1, fontData, position * 8, false) > 0) {
				partCount = PngDecoder.readBitsSigned(6, fontData, position * 8 + 8 + 10, false);
				position += 3;
			} else {
				partCount = PngDecoder.readBitsSigned(6, fontData, position * 8 + 8 + 2, false);
				position += 2;
			}
			charCode = (fontData[position] > 0) ? (fontData[position] << 8) : ((fontData[position] + 256) << 8);
			charCode += (fontData[position + 1] >= 0) ? fontData[position + 1] : (fontData[position + 1] + 256);
			position += 2;
			charCodes[i] = (char) charCode;
			position += (partCount * 5);
		}
		return charCodes;
	}
	private static byte[][] readGlyphData(byte[] fontData) {
		byte[][] glyphDataArray = new byte[fontData[0] & 0xFF][];
		int position = 2;
		for (int i = 0; i < glyphDataArray.length; i++) {
			int advance = 0;
			int partCount = 0;
			int x = 0;
			int y = 0;
			// Bit 0 picks the layout. Set means a 3-byte header of 7-bit advance, 5-bit x, 5-bit y
			// and 6-bit part count. Clear means 2 bytes holding a 9-bit advance and a 6-bit part
			// count.
			if (PngDecoder.readBitsSigned(1, fontData, position * 8, false) > 0) {
				advance = PngDecoder.readBitsSigned(7, fontData, position * 8 + 1, false);
				x = PngDecoder.readBitsSigned(5, fontData, position * 8 + 8, false);
				y = PngDecoder.readBitsSigned(5, fontData, position * 8 + 8 + 5, false);
				partCount = PngDecoder.readBitsSigned(6, fontData, position * 8 + 8 + 10, false);
				position += 3;
			} else {
				advance = PngDecoder.readBitsSigned(9, fontData, position * 8 + 1, false);
				partCount = PngDecoder.readBitsSigned(6, fontData, position * 8 + 8 + 2, false);
				position += 2;
			}
			// Skips the character code, which readCharCodes reads instead.
			position += 2;
			int glyphSize = partCount * 5;
			// Record layout is part count, advance, x, y, then 5 bytes per part, so a glyph with 2
			// parts takes 14 bytes.
			glyphDataArray[i] = new byte[glyphSize + 4];
			glyphDataArray[i][0] = (byte) partCount;
			glyphDataArray[i][1] = (byte) advance;
			glyphDataArray[i][2] = (byte) x;
			glyphDataArray[i][3] = (byte) y;
			System.arraycopy(fontData, position, glyphDataArray[i], 4, glyphSize);
			position += (partCount * 5);
		}
		return glyphDataArray;
	}
	/**
	 * Works in two passes. The first computes the exact output size. The second writes the
	 * signature, a generated header chunk, the kept chunks with fresh CRCs, and the end chunk.
	 * Slots 0, 1 and 6 are dropped, and 4 and 5 are kept. Of the palette chunks in slots 2 and 3,
	 * only the one numbered paletteIndex is kept.
	 */
	public static Image decodeImage(byte[] data, int offset, int size, int paletteIndex) {
		Image decodedImage = null;
		int requestedPalette = paletteIndex;
		int colorType = 3;
		int depth = 8;
		int interlaceMethod = 0;
		int compressionMethod = 0;
		int filterMethod = 0;
		int palettesSeen = 0;
		int position = offset;
		int flags = 0;
		int headerSize = 5;
		int paletteCount = 1;
		int width = 0;
		int height = 0;
		int outputPosition = 0;
		int chunkType = 0;
		int currentMarker = -1;
		int currentMarkerCount = 0;
		// Without flag bit 3 only one palette exists, so the requested index is forced to 0.
		if (((flags = (data[position++] & 0xFF)) & 0x8) != 0) {
			paletteCount = (data[position++] & 0xFF);
			headerSize++;
		} else {
			paletteCount = 1;
			requestedPalette = 0;
		}
		width = (((data[position++] & 0xFF) << 8) | (data[position++] & 0xFF));
		height = (((data[position++] & 0xFF) << 8) | (data[position++] & 0xFF));
		// first pass: size of the rebuilt PNG including signature, IHDR and IEND
		int outputSize = PngDecoder.PNG_SIGNATURE.length + 37 + (size - headerSize);
		// Kept chunks add 8 for type and CRC, and dropped chunks subtract their length field and
		// data. For example, a body of one kept 20-byte chunk gives 8 + 37 + 24 + 8 = 77.
		for (int subChunkStart = offset + headerSize, chunkPosition = 0, subChunkEnd = offset + size; subChunkStart < subChunkEnd;) {
			if ((flags & (1 << chunkPosition)) != 0) {
				int subChunkSize = PlatformUtil.readInt(data, subChunkStart, true);
				if ((chunkPosition == 4) || (chunkPosition == 5) || (((chunkPosition == 2) || (chunkPosition == 3)) && (palettesSeen == requestedPalette))) {
					outputSize += 4 + 4;
				} else {
					outputSize -= 4 + subChunkSize;
				}
				subChunkStart += 4 + subChunkSize;
				if ((chunkPosition == 2) || (chunkPosition == 3)) {
					palettesSeen++;
				}
			}
			// Slot 3 repeats until every palette chunk is counted, so several palettes fit across
			// slots 2 and 3.
			if ((chunkPosition != 3) || (palettesSeen == paletteCount)) {
				chunkPosition++;
			}
		}
		byte[] outputData = new byte[outputSize];
		for (int dataEnd = offset + size; position < dataEnd;) {
			boolean skipChunk = false;
			int subChunkSize;
			// The first iteration writes the header chunk without consuming input. Its 13 bytes
			// then get a CRC like any kept chunk.
			if (outputPosition == 0) {
				System.arraycopy(PngDecoder.PNG_SIGNATURE, 0, outputData, outputPosition, PngDecoder.PNG_SIGNATURE.length);
				outputPosition += PngDecoder.PNG_SIGNATURE.length;
				System.arraycopy(PlatformUtil.intToBytes(13), 0, outputData, outputPosition, 4);
				System.arraycopy(PlatformUtil.intToBytes(1229472850), 0, outputData, outputPosition + 4, 4);
				System.arraycopy(PlatformUtil.intToBytes(width), 0, outputData, outputPosition + 8, 4);
				System.arraycopy(PlatformUtil.intToBytes(height), 0, outputData, outputPosition + 12, 4);
				outputPosition += 16;
				outputData[outputPosition++] = (byte) depth;
				outputData[outputPosition++] = (byte) colorType;
				outputData[outputPosition++] = (byte) compressionMethod;
				outputData[outputPosition++] = (byte) filterMethod;
				outputData[outputPosition++] = (byte) interlaceMethod;
				subChunkSize = 13;
			} else {
				// Moves to the next present slot, except while still inside slot 3's run of
				// palette chunks.
				if ((currentMarker != 3) || (currentMarkerCount == paletteCount)) {
					do {
						currentMarker++;
					} while ((flags & (1 << currentMarker)) == 0);
				}
				subChunkSize = PlatformUtil.readInt(data, position, true);
				if (currentMarker == 0) {
					chunkType = 1716473428;
					skipChunk = true;
				} else if (currentMarker == 6) {
					chunkType = 1632452934;
					skipChunk = true;
				} else if (currentMarker == 1) {
					chunkType = 1632452947;
					skipChunk = true;
				} else if ((currentMarker == 2) || (currentMarker == 3)) {
					chunkType = 1347179589;
					// Palette chunks are numbered in order across slots 2 and 3, and only the one
					// matching the requested index is written.
					if (requestedPalette != currentMarkerCount) {
						skipChunk = true;
					}
					currentMarkerCount++;
				} else if (currentMarker == 4) {
					chunkType = 1951551059;
				} else if (currentMarker == 5) {
					chunkType = 1229209940;
				}
				// A kept chunk copies its length, inserts the four-byte type chosen above, then
				// copies its data.
				if (!skipChunk) {
					System.arraycopy(data, position, outputData, outputPosition, 4);
					position += 4;
					System.arraycopy(PlatformUtil.intToBytes(chunkType), 0, outputData, outputPosition + 4, 4);
					outputPosition += 8;
					System.arraycopy(data, position, outputData, outputPosition, subChunkSize);
					outputPosition += subChunkSize;
					position += subChunkSize;
				} else {
					position += 4 + subChunkSize;
				}
			}
			if (!skipChunk) {
				// PNG's CRC-32 over type and data. It starts from all ones and is inverted at the
				// end.
				int crc = -1;
				int readPosition = outputPosition - 4 - subChunkSize;
				int crcEnd = readPosition + (subChunkSize + 4);
				while (readPosition < crcEnd) {
					int index = (crc ^ outputData[readPosition]) & 0xFF;
					crc = (PngDecoder.crcTable[index] ^ ((crc >> 8) & 0xFFFFFF));
					readPosition++;
				}
				System.arraycopy(PlatformUtil.intToBytes(~crc), 0, outputData, outputPosition, 4);
				outputPosition += 4;
			}
		}
		System.arraycopy(PlatformUtil.intToBytes(0), 0, outputData, outputPosition, 4);
		System.arraycopy(PlatformUtil.intToBytes(1229278788), 0, outputData, outputPosition + 4, 4);
		System.arraycopy(PlatformUtil.intToBytes(-1371381630), 0, outputData, outputPosition + 8, 4);
		outputPosition += 12;
		// If the two passes disagree on size, no image is made and null is returned. An exception
		// from createImage also leaves the result null.
		if (outputPosition != outputData.length) {
			outputData = null;
		}
		if (outputData != null) {
			try {
				decodedImage = Image.createImage(outputData, 0, outputData.length);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		return decodedImage;
	}
	/**
	 * Returns the offset of the slot's 4-byte length field, or -1 if the data ends first. Slots
	 * are walked in the same order as in decodeImage, so asking for slot 2 or 3 finds the first
	 * palette chunk there.
	 */
	private static int findChunk(byte[] data, int offset, int size, int chunkType) {
		int flags = 0;
		int paletteCount = 1;
		int currentMarkerCount = 0;
		int position = offset + 5;
		if (((flags = (data[offset] & 0xFF)) & 0x8) != 0) {
			paletteCount = (data[offset + 1] & 0xFF);
			position++;
		}
		for (int subChunkSize = 0, chunkPosition = 0, subChunkEnd = offset + size; position < subChunkEnd;) {
			if ((flags & (1 << chunkPosition)) != 0) {
				if (chunkPosition == chunkType) {
					return position;
				}
				subChunkSize = PlatformUtil.readInt(data, position, true);
				position += 4 + subChunkSize;
				if ((chunkPosition == 2) || (chunkPosition == 3)) {
					currentMarkerCount++;
				}
			}
			if ((chunkPosition != 3) || (currentMarkerCount == paletteCount)) {
				chunkPosition++;
			}
		}
		return -1;
	}
	/**
	 * Reads bits from the top bit down, like PlatformUtil.readBits, with optional sign extension.
	 * For example, 3 bits 101 give 5, or -3 when signed.
	 */
	public static int readBitsSigned(int numBits, byte[] data, int bitOffset, boolean isSigned) {
		int result = 0;
		for (int i = bitOffset; i < bitOffset + numBits; i++) {
			if ((data[i / 8] & (1 << (7 - i % 8))) != 0) {
				result |= (1 << (numBits - 1 - (i - bitOffset)));
			}
		}
		if (isSigned && ((result & (1 << (numBits - 1))) != 0)) {
			result = (-((~result) & ((1 << numBits) - 1)) - 1);
		}
		return result;
	}
	private static final int[] crcTable;
	static {
		// Table for the reflected CRC-32 polynomial. The mask after the shift makes it a logical
		// shift on signed ints.
		int [] table = new int [256];
		for (int i = 0; i < 256; i++) {
			int c = i;
			for (byte k = 0; k < 8; k++) {
				boolean negabit = (c & 1) == 1;
				c = (c >> 1) & 0x7FFFFFFF;
				if (negabit) {
					c ^= 0xEDB88320;
				}
			}
			table[i] = c;
		}
		crcTable = table;
	}
}
