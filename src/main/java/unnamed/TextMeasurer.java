package unnamed;

import java.util.Hashtable;

public final class TextMeasurer extends PoolEntry {
    protected GameImage font= null;                 // the font image
    public short size= 0;

    public char[] chars;                         // charset for the font
    public byte[][] glyphs;                        // glyph table for the font
    private Hashtable charIndex;                 // reverse-lookup dictionary for relating chars to indexes
    public int spacing;                             // spacing between letters
    public int spaceWidth;                          // width of the 'space' character


    public TextMeasurer (GameImage image, char[] chars, byte[][] glyphs, int ascent) {
        super((byte) 1);

        this.size= (short) ascent;
        this.font = image;
        this.chars = chars;
        this.glyphs = glyphs;
        // Each character maps to its position in chars and glyphs; a repeated character keeps only
        // its last position.
        this.charIndex= new Hashtable(chars.length);

        // index the charset backwards (we want to search indexes very quickly)
        for (int i= 0; i < chars.length; i++) {
            charIndex.put (new Character(chars [i]), new Integer(i));
        }

        this.spacing= 1;
        // This has to come after charIndex is filled, because charWidth looks characters up there.
        this.spaceWidth= charWidth(' ');
    }


    // get the size of a single character
    public final int charWidth(char c) {
        int index;
        // A character missing from the charset counts as 6 pixels wide here, but measureText uses
        // spaceWidth for it instead.
        if ((index= indexOf(c)) < 0) return 6;
        else return glyphs[index][1];
    }


    // measure the full length of a text string
    public final int measureText(final StringValue string) {
        int i, w= 0, charCount= string.text.length();

        for (i= 0; i < charCount; i++) {
            int index= indexOf(string.charAt(i));
            if (index < 0)  // unknown char: count it as a space
                w+= spaceWidth;
            else w+= glyphs[index][1];
        }

        // Spacing is added only between characters. For example, widths 4, 5 and 3 with spacing 1
        // give 12 + 2 = 14; an empty string gives 0.
        return (w + ((charCount > 0) ? ((charCount - 1) * spacing) : 0));
    }


    /**
     * Returns the char index (position) for a given char, or -1 if it isn't in the charset.
     */
    public final int indexOf(final char c) {
        try {
            final Integer idx= (Integer) charIndex.get (new Character(c));
            return ((idx== null) ? -1: idx.intValue());
        }
        catch (Exception ex) { ex.printStackTrace(); return -1; }
    }
}
