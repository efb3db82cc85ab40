/*
 * Static helpers: console printing, big-endian int/byte conversion, MSB-first bit reads and writes
 * on byte arrays, and a platform request reduced to an int code, plus shared status fields.
 */
package unnamed;

import com.garsazo.dotama.bootstrap.AEEMidlet;

import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;

public final class IoUtil {

    public static boolean showStatus;
    public static StringValue statusText;

    public static TextMeasurer currentFont;
    public static Rect statusBounds;
    public static int statusColor;
    public static boolean inputEnabled;
    public static Random random;

    public static void printString(final StringValue s) {
        System.out.println(s.value);
    }


    public static byte[] intToBytes(int k) {
        byte[] buffer= new byte[4];

        // Stores k's low byte, then shifts k right by 8, filling index 3 down, so 0x01020304 gives
        // {1, 2, 3, 4}.
        for (int i= 3; i >= 0; k>>= 8, --i) {
            buffer[i]= (byte) k;
        }
        return buffer;
    }

    public static int readInt (byte[] arr, int offset, boolean isUnsigned) {
        int result= 0;

        for (int i= offset; i < offset + 4; i++) {
            // The shift falls from 24 to 0, making arr[offset] the most significant byte.
            final int byteShift= (8 * (3 + ( -1 * (i - offset))));
            result|= (arr [i] & 0xff) << (byteShift);
        }
        return result;
    }

    public static int readBits (int nbits, byte[] src, int pos) {
        int result= 0;

        for (int i= pos; i < pos + nbits; i++) {
            // Bits run MSB-first within each byte; nbits 3, pos 0, src[0] 0xA0 (10100000) yields
            // 5.
            if ((src [i >> 3] & (1 << (7 - (i & 7)))) != 0) {
                result|= (1 << ((nbits - 1) - (i - pos)));
            }
        }
        return result;
    }

    public static void writeBits(int v, int nbits, byte[] dest, int pos) {
        for (int i= 0; i < nbits; i++) {
            // Mirrors readBits: v's low nbits, top bit first, are set or cleared from pos onward.
            if ((v & (1 << ((nbits - 1) - i))) != 0)
               dest[(pos + i) >> 3]|= (1 << (7 - ((pos + i)) & 7));
            else
               dest[(pos + i) >> 3]&= ~(1 << (7 - ((pos + i)) & 7));
        }
    }


    public static int platformRequest(final StringValue url) {
        try {
            // Returns 1 when the request reports true, 0 when false, 2 on any exception.
            final boolean ok = AEEMidlet.instance.platformRequest(url.value);
            return ok ? 1 : 0;
        }
        catch (ConnectionNotFoundException cnfx) {
            return 2;
        }
        catch (Throwable thr) { return 2; }
    }
}
