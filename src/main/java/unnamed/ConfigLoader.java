/*
 * Loads up to eight typed constants from the "/cfg" classpath resource into the shared constants
 * array. loadConfig reads the whole resource into memory, then parses it: a count byte, followed
 * by that many records. Each record is a slot index byte, a type byte, and a payload whose size
 * depends on the type. A missing resource returns early and leaves constants as it was, which is
 * null if nothing has been loaded yet.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ConfigLoader {

   /**
    * Scratch area for string bytes that is reused across records. It only grows, to the longest
    * string seen so far.
    */
   private static byte[] stringBuffer = new byte[16];
   public static Object[] constants;

   // reads typed constants (byte, short, int, string) from the "/cfg" resource
   public static void loadConfig()
   {
      try {
         InputStream is;
         if ((is = "".getClass().getResourceAsStream("/cfg")) == null) {
            return;
         }

         // The whole stream is read to its end.
         ByteArrayOutputStream data = new ByteArrayOutputStream();
         for (int b; (b = is.read()) >= 0; ) data.write(b);
         byte[] buf = data.toByteArray();
         is.close();
         // Each call starts with a fresh array, so slot indexes must fall in 0..7.
         constants = new Object[8];
         int pos = 0;
         int count = buf[pos++] & 255;
         for(int i = 0; i < count; ++i) {
            int index = buf[pos++] & 255;
            byte type = buf[pos++];
            short sVal;
            int iVal;
            Object value;
            switch(type) {

            case 0:
               value = new Byte(buf[pos++]);
               break;

            case 1:
               // This is a little-endian short: bytes 0x34, 0x12 give 0x1234. The high byte's sign
               // extension is cut off by the short cast, and pos ends on the high byte, so the
               // next line steps past it.
               sVal = (short)((buf[pos] & 255) | (buf[++pos] << 8));
               ++pos;
               value = new Short(sVal);
               break;

            case 2:
               // This is a little-endian int; the unmasked top byte only supplies bits 24..31.
               iVal = buf[pos] & 255 | (buf[pos + 1] & 255) << 8 | (buf[pos + 2] & 255) << 16 | buf[pos + 3] << 24;
               pos += 4;
               value = new Integer(iVal);
               break;

            case 3:
               int len = buf[pos] & 255 | buf[pos + 1] << 8;
               pos += 2;
               if (len > stringBuffer.length) {
                  stringBuffer = new byte[len];
               }

               System.arraycopy(buf, pos, stringBuffer, 0, len);
               pos += len;
               // The bytes are decoded with the platform default charset.
               value = new String(stringBuffer, 0, len);
               break;

            default:
               // An unknown type stores nothing for this record.
               continue;

            }

            constants[index] = value;
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

}
