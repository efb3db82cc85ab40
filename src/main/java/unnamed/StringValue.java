/*
 * Pool entry of kind 8 wrapping a Java String. It can be built from bytes, chars, another
 * StringValue or a primitive value. replace substitutes every non-overlapping match of one value
 * with another and returns a new instance each time.
 */
package unnamed;

public final class StringValue extends PoolEntry {
 public String text;
 public StringValue(byte[] data, int start, int length) {
 super((byte) 8);
 // Bytes are decoded with the platform's default character encoding.
 this.text = new String(data, start, length);
 }
 public StringValue(char[] data, int start, int length) {
 super((byte) 8);
 this.text = new String(data, start, length);
 }
 public final char charAt(int index) {
 return this.text.charAt(index);
 }
 public final StringValue replace(StringValue oldValue, StringValue newValue) {
 int matchCount = 0;
 int textLen = this.text.length();
 int oldLen = oldValue.text.length();
 int newLen = newValue.text.length();
 // An empty pattern would match everywhere, so the text is copied unchanged.
 if (oldLen == 0) {
 return new StringValue(this);
 }
 // Matches never overlap, so there can be at most textLen / oldLen of them.
 int[] positions = new int[textLen / oldLen];
 for (int searchPos = 0; searchPos < textLen;) {
 int foundPos = this.text.indexOf(oldValue.text, searchPos);
 if (foundPos != -1) {
 positions[matchCount++] = foundPos;
 // Searching resumes after the match, so replacing "aa" in "aaa" finds only position 0.
 searchPos = foundPos + oldLen;
 } else {
 searchPos = textLen;
 }
 }
 if (matchCount == 0) {
 return new StringValue(this);
 }
 char[] src = this.text.toCharArray();
 char[] replacement = newValue.text.toCharArray();
 // For example, "a-b-c" with "-" replaced by "::" has 2 matches, so 5 + (2 - 1) × 2 = 7 chars,
 // giving "a::b::c".
 char[] resultData = new char[textLen + (newLen - oldLen) * matchCount];
 int srcPos = 0;
 int dstPos = 0;
 for (int i = 0; i < matchCount; i++) {
 System.arraycopy(src, srcPos, resultData, dstPos, positions[i] - srcPos);
 dstPos += positions[i] - srcPos;
 System.arraycopy(replacement, 0, resultData, dstPos, newLen);
 dstPos += newLen;
 srcPos = positions[i] + oldLen;
 }
 // Copies whatever text follows the last match.
 if (srcPos < textLen) {
 System.arraycopy(src, srcPos, resultData, dstPos, textLen - srcPos);
 }
 return new StringValue(resultData, 0, resultData.length);
 }
 public StringValue(StringValue other) {
 super((byte) 8);
 this.text = new String(other.text);
 }
 public StringValue(int value) {
 super((byte) 8);
 this.text = "" + value;
 }
 public StringValue(byte[] data) {
 super((byte) 8);
 this.text = new String(data);
 }
 public StringValue(char[] data) {
 super((byte) 8);
 this.text = new String(data);
 }
 public StringValue(String str) {
 super((byte) 8);
 this.text = str;
 }
 public StringValue(boolean value) {
 super((byte) 8);
 this.text = "" + value;
 }
 public StringValue(byte value) {
 super((byte) 8);
 this.text = "" + value;
 }
 public StringValue(short value) {
 super((byte) 8);
 this.text = "" + value;
 }
 public StringValue(char value) {
 super((byte) 8);
 this.text = "" + value;
 }
}
