/*
 * Static helpers and shared state. They cover platform requests through the midlet, console
 * logging, big-endian int packing, and bit reads and writes over byte arrays, taken from the most
 * significant bit first. Public static fields hold status text and bounds, the current font, a
 * Random, and input flags.
 */
package unnamed;

import com.garsazo.dotama.bootstrap.AEEMidlet;

import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;

public final class PlatformUtil {
	public static StringValue statusText;
	public static Rect statusBounds;
	public static int statusColor;
	/**
	 * Returns 1 when the platform accepts the request, 0 when it declines, and 2 on any thrown
	 * error.
	 */
	public static int openLink(StringValue value) {
		try {
			if (!AEEMidlet.instance.platformRequest(value.text)) {
				return 0;
			}
			return 1;
		} catch (ConnectionNotFoundException exception) {
			return 2;
		} catch (Throwable throwable) {
			return 2;
		}
	}
	public static void logValue(StringValue value) {
		System.out.println(value.text);
	}	
	/**
	 * Big-endian order puts the top byte first, so 0x01020304 becomes {1, 2, 3, 4}.
	 */
	public static byte[] intToBytes(int value) {
		byte[] bytes = new byte[4];
		for (int i = 3; i >= 0; i--) {
			bytes[i] = (byte) value;
			value >>= 8;
		}
		return bytes;
	}
	public static GlyphFont currentFont;
	public static Random random;
	/**
	 * Inverse of intToBytes: the bytes {1, 2, 3, 4} at position give 0x01020304.
	 */
	public static int readInt(byte[] data, int position, boolean isUnsigned) {
		int result = 0;
		for (int i = position; i < position + 4; i++) {
			result |= (data[i] & 0xFF) << ((8 * (4 - 1)) - ((i - position) * 8));
		}
		return result;
	}
	/**
	 * Bit 0 is the top bit of data[0]. Reading 3 bits at offset 6 of {0x03, 0x80} takes 1, 1, 1
	 * and returns 7.
	 */
	public static int readBits(int numBits, byte[] data, int bitOffset) {
		int result = 0;
		for (int i = bitOffset; i < bitOffset + numBits; i++) {
			if ((data[0 + (i >> 3)] & (1 << ((7 - i) & 7))) != 0) {
				result |= (1 << (numBits - 1 - (i - bitOffset)));
			}
		}
		return result;
	}
	/**
	 * Uses the same bit order as readBits. Each target bit is set or cleared, so its old value is
	 * overwritten while neighbouring bits stay as they were.
	 */
	public static void writeBits(int value, int count, byte[] buffer, int offset) {
		for (int i = 0; i < count; i++) {
			if ((value & (1 << (count - 1 - i))) != 0) {
				buffer[0 + ((offset + i) >> 3)] |= (1 << ((7 - (offset + i)) & 7));
			} else {
				buffer[0 + ((offset + i) >> 3)] &= ~(1 << ((7 - (offset + i)) & 7));
			}
		}
	}
	public static boolean inputEnabled;
	public static boolean showStatus;
}
