/*
 * Bitmap font pool entry of kind 1. It pairs an image with the characters it covers and one glyph
 * record per character. A hashtable built in the constructor finds each character's record, and
 * widths are read from byte 1 of that record.
 */
package unnamed;

import java.util.Hashtable;

public final class GlyphFont extends PoolEntry {
 protected ImageBuffer image;
 public char[] chars;
 public int spacing;
 public byte[][] glyphs;
 public short ascent;
 public int spaceWidth;
 /**
  * Keys are Character and values are Integer indexes into chars and glyphs. If a character appears
  * twice, it keeps its last index.
  */
 private Hashtable indexMap;
 public GlyphFont(ImageBuffer image, char[] chars, byte[][] glyphs, int ascent) {
 super((byte) 1);
 this.image = null;
 this.ascent = 0;
 this.ascent = (short) ascent;
 this.image = image;
 this.chars = chars;
 this.glyphs = glyphs;
 this.indexMap = new Hashtable(chars.length);
 for (int i = 0; i < chars.length; i++) {
 this.indexMap.put(new Character(chars[i]), new Integer(i));
 }
 this.spacing = 1;
 // This must run after the map is filled, because charWidth looks up the space glyph; a font
 // without one gets 6.
 this.spaceWidth = this.charWidth(' ');
 }
 public final int charWidth(char c) {
 int index = this.indexOf(c);
 if (index < 0) {
 return 6;
 }
 return this.glyphs[index][1];
 }
 public final int stringWidth(StringValue value) {
 int totalWidth = 0;
 int strLen = value.text.length();
 for (int i = 0; i < strLen; i++) {
 int index = this.indexOf(value.charAt(i));
 if (index < 0) {
 totalWidth += this.spaceWidth;
 } else {
 totalWidth += this.glyphs[index][1];
 }
 }
 // Spacing is added only between neighbours. For example, three glyphs of width 4 with spacing 1
 // give 12 + 2 = 14, and empty text gives 0.
 return totalWidth + (strLen > 0 ? ((strLen - 1) * this.spacing) : 0);
 }
 public final int indexOf(char c) {
 try {
 Integer index = (Integer) this.indexMap.get(new Character(c));
 if (index == null) {
 return -1;
 }
 return index.intValue();
 } catch (Exception exception) {
 exception.printStackTrace();
 return -1;
 }
 }
}
