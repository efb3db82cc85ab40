/*
 * Records drawing calls into a flat short array of opcodes, each followed by its arguments, plus a
 * side table of objects that the array refers to by index. flush later replays them onto a MIDP
 * Graphics. Draw methods append entries and grow the arrays on demand. translate and setClipRect
 * keep clip and currentClip in the current local coordinates, so clipping can be worked out while
 * recording. drawSprite can inline another list's commands and remap its object indices, which is
 * why every slot records whether it holds an object index. reset empties the list for reuse.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds a list of drawing commands and related data (clipping, colors,
 * translations) that represent a state or a frame of a screen.
 */
public final class DisplayList extends TypedObject {
    public int width, height;
    /**
     * Opcode stream in which each opcode (0 to 10) is followed by a fixed number of arguments.
     * Every value is cut to 16 bits, so coordinates and object indices must fit in a short.
     */
    public short[] commands;
    /**
     * Runs parallel to commands: true where a slot holds an index into objects rather than a plain
     * value. Only drawSprite reads it, when it copies another list's commands.
     */
    private boolean[] objectIsRef;
    private Object[] objects;
    public int commandCount;
    /**
     * Always equals commands.length; it is checked before each append.
     */
    public int capacity;
    private int objectCount;
    private int objectCapacity;
    /**
     * Outer clip in local coordinates; setClipRect is bounded by it. During flush the same object
     * is reused as the working clip.
     */
    public Rect clip;
    /**
     * Active clip after setClipRect, kept in local coordinates by translate.
     */
    public Rect currentClip;
    public boolean dirty;
    public int colorValue;
    /**
     * Running total of translate offsets since reset.
     */
    private int offsetX;
    private int offsetY;
    public Rect baseClip;
    /**
     * Scratch rectangle shared by every DisplayList, created by the first constructor; each
     * drawSprite call overwrites it.
     */
    public static Rect sharedRect;

    public DisplayList(int widthArg, int heightArg) {
        super((byte) 2);
        capacity = 128;
        commands = new short[capacity];
        objectIsRef = new boolean[capacity];
        objectCapacity = 16;
        objects = new Object[objectCapacity];
        width = widthArg;
        height = heightArg;
        if (DisplayList.sharedRect == null) {
            DisplayList.sharedRect = new Rect(0, 0, 0, 0);
        }
        clip = new Rect(0, 0, width, height);
        currentClip = new Rect(0, 0, width, height);
        reset();
    }

    /**
     * Clears only the used prefixes of objects and objectIsRef, which drops object references and
     * leaves the remaining slots already null or false. Both clips return to the full width by
     * height area, undoing any translation.
     */
    public final void reset() {
        int i = 0;
        while (i < objectCount) {
            objects[i++] = null;
        }
        i = 0;
        while (i < commandCount) {
            objectIsRef[i++] = false;
        }
        objectCount = 0;
        commandCount = 0;
        offsetX = (offsetY = 0);
        colorValue = 0;
        clip.setBounds(0, 0, width, height);
        currentClip.setBounds(0, 0, width, height);
        dirty = false;
    }

    public final boolean isEmpty() {
        return commandCount == 0;
    }

    /**
     * Enlarges commands and objectIsRef together by n slots so both stay the same length; the
     * objects table grows separately in addObject.
     */
    public void grow(final int n) {
        final short[] commands = new short[capacity + n];
        System.arraycopy(this.commands, 0, commands, 0, capacity);
        this.commands = commands;
        final boolean[] objectIsRef = new boolean[capacity + n];
        System.arraycopy(this.objectIsRef, 0, objectIsRef, 0, capacity);
        this.objectIsRef = objectIsRef;
        capacity = this.commands.length;
    }

    /**
     * Appends o, growing the table by 16 slots when full, and returns its index. The same object
     * drawn twice takes two slots until reset.
     */
    private int addObject(final Object o) {
        if (objectCount == objectCapacity) {
            final Object[] objects = new Object[objectCapacity + 16];
            System.arraycopy(this.objects, 0, objects, 0, objectCapacity);
            this.objects = objects;
            objectCapacity = this.objects.length;
        }
        this.objects[objectCount++] = o;
        return objectCount - 1;
    }

    public final void drawSprite(final GameImage gameImage, int x, int y, int anchor) {
        // An image-backed sprite is recorded as opcode 0 with object index, x, y and anchor; flush
        // draws it with the anchor unchanged.
        if (gameImage.getImage() != null) {
            if (commandCount + 5 > capacity) {
                this.grow(128);
            }
            commands[commandCount++] = 0;
            // Flags the next slot, which is about to receive the object index.
            objectIsRef[commandCount] = true;
            commands[commandCount++] = (short) this.addObject(gameImage);
            commands[commandCount++] = (short) x;
            commands[commandCount++] = (short) y;
            commands[commandCount++] = (short) anchor;
        }
        // A sprite with a non-empty recorded buffer is also inlined below; with an empty buffer
        // only the image command remains.
        if (gameImage.buffer.isEmpty()) return;
        // Converts the anchor to a top-left corner, because the buffer's commands are relative to
        // it. For example, HCENTER with width 40 at x 100 gives x 80.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= gameImage.getWidth();
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= gameImage.getWidth() >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= gameImage.getHeight();
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= gameImage.getHeight() >> 1;
        }
        // Moves the origin to the sprite, which also shifts clip and currentClip into the sprite's
        // coordinates.
        this.translate(x, y);
        // Opcode 9 receives the sprite's area cut to currentClip, so the inlined commands draw
        // only inside both.
        DisplayList.sharedRect.setBounds(0, 0, gameImage.buffer.width, gameImage.buffer.height);
        Rect.intersect(DisplayList.sharedRect, DisplayList.sharedRect, currentClip);
        if (commandCount + 5 > capacity) {
            this.grow(128);
        }
        commands[commandCount++] = 9;
        commands[commandCount++] = (short) DisplayList.sharedRect.x;
        commands[commandCount++] = (short) DisplayList.sharedRect.y;
        commands[commandCount++] = (short) DisplayList.sharedRect.width;
        commands[commandCount++] = (short) DisplayList.sharedRect.height;
        final DisplayList src = gameImage.buffer;
        final short[] srcCommands = src.commands;
        final boolean[] srcIsRef = src.objectIsRef;
        final int srcCount = src.commandCount;
        // Grows by exactly the shortfall so the whole buffer fits.
        if (commandCount + srcCount > capacity) {
            this.grow(commandCount + srcCount - capacity);
        }
        // Object slots are re-added to this list's table and receive new indices; plain values are
        // copied unchanged.
        for (int i = 0; i < srcCount; ++i) {
            objectIsRef[commandCount] = srcIsRef[i];
            commands[commandCount++] = (short) (srcIsRef[i] ? this.addObject(src.objects[srcCommands[i]]) : srcCommands[i]);
        }

        // Undoes the translation, then emits opcode 9 with the outer clip and opcode 6 with
        // currentClip, so drawing after the sprite is clipped as it was before.
        this.translate(-x, -y);
        if (commandCount + 5 > capacity) {
            this.grow(128);
        }
        commands[commandCount++] = 9;
        commands[commandCount++] = (short) clip.x;
        commands[commandCount++] = (short) clip.y;
        commands[commandCount++] = (short) clip.width;
        commands[commandCount++] = (short) clip.height;
        if (commandCount + 5 > capacity) {
            this.grow(128);
        }
        commands[commandCount++] = 6;
        commands[commandCount++] = (short) currentClip.x;
        commands[commandCount++] = (short) currentClip.y;
        commands[commandCount++] = (short) currentClip.width;
        commands[commandCount++] = (short) currentClip.height;
    }

    public final void drawRect(final int x, final int y, final int width, final int height) {
        if (commandCount + 5 > capacity) {
            this.grow(128);
        }
        commands[commandCount++] = 2;
        commands[commandCount++] = (short)x;
        commands[commandCount++] = (short)y;
        commands[commandCount++] = (short)width;
        commands[commandCount++] = (short)height;
    }

    public final void drawWidget(final FrameData frameData, int x, int y, final int alpha, final int rotation) {
        // Records the widget only when this bounds test against currentClip passes; otherwise
        // nothing is added and refCount stays the same.
        if (frameData.x + x >= currentClip.x && x <= currentClip.x + currentClip.width && frameData.y + y >= currentClip.y && y <= currentClip.y + currentClip.height) {
            if (commandCount + 6 > capacity) {
                this.grow(128);
            }
            commands[commandCount++] = 3;
            objectIsRef[commandCount] = true;
            commands[commandCount++] = (short)this.addObject(frameData);
            commands[commandCount++] = (short)x;
            commands[commandCount++] = (short)y;
            commands[commandCount++] = (short)alpha;
            commands[commandCount++] = (short)rotation;
            // layout runs only when no recorded draw of this frame is still pending. Later draws
            // before flush reuse that layout, even with other alpha or rotation values.
            if (frameData.refCount == 0) {
                frameData.layout(alpha, rotation);
            }
            // Every drawn widget is counted, as flush decrements the count for each.
            ++frameData.refCount;
        }
    }

    public final void fillRect(final int x, final int y, final int width, final int height) {
        if (commandCount + 5 > capacity) {
            this.grow(128);
        }
        commands[commandCount++] = 4;
        commands[commandCount++] = (short)x;
        commands[commandCount++] = (short)y;
        commands[commandCount++] = (short)width;
        commands[commandCount++] = (short)height;
    }

    /**
     * Uses two flagged object slots, for the string and the measurer, so an inlined copy re-adds
     * both.
     */
    public final void drawText(final StringValue stringValue, final TextMeasurer textMeasurer, final int x, final int y, final int anchor) {
        if (commandCount + 6 > capacity) {
            this.grow(128);
        }
        commands[commandCount++] = 5;
        objectIsRef[commandCount] = true;
        commands[commandCount++] = (short)this.addObject(stringValue);
        objectIsRef[commandCount] = true;
        commands[commandCount++] = (short)this.addObject(textMeasurer);
        commands[commandCount++] = (short)x;
        commands[commandCount++] = (short)y;
        commands[commandCount++] = (short)anchor;
    }

    public final void setClipRect(final int x, final int y, final int width, final int height) {
        // The new clip is cut to clip and never reaches past it. For example, (-10, 0, 50, 50)
        // against (0, 0, 240, 320) gives (0, 0, 40, 50).
        currentClip.setBounds(x, y, width, height);
        Rect.intersect(currentClip, currentClip, clip);
        if (commandCount + 5 > capacity) {
            this.grow(128);
        }
        commands[commandCount++] = 6;
        commands[commandCount++] = (short)currentClip.x;
        commands[commandCount++] = (short)currentClip.y;
        commands[commandCount++] = (short)currentClip.width;
        commands[commandCount++] = (short)currentClip.height;
    }

    public final void setColor(final int colorValue) {
        if (commandCount + 3 > capacity) {
            this.grow(128);
        }
        commands[commandCount++] = 7;
        // Splits the colour into two shorts. For 0x00FF8040 they are 0x00FF and 0x8040 (negative
        // as a short); flush masks and rejoins them.
        commands[commandCount++] = (short)(colorValue >> 16);
        commands[commandCount++] = (short)colorValue;
        this.colorValue = colorValue;
    }

    public final void translate(final int dx, final int dy) {
        if (commandCount + 3 > capacity) {
            this.grow(128);
        }
        commands[commandCount++] = 10;
        commands[commandCount++] = (short)dx;
        commands[commandCount++] = (short)dy;
        this.offsetX += dx;
        this.offsetY += dy;
        // Clips move the opposite way so they stay in the new local coordinates: after
        // translate(10, 20), a clip at (0, 0) sits at (-10, -20).
        this.clip.translate(-dx, -dy);
        this.currentClip.translate(-dx, -dy);
    }

    /**
     * Static, so it can draw text without any list; drawLoading calls it directly for the status
     * text.
     */
    public static void renderText(final StringValue stringValue, final TextMeasurer textMeasurer, int x, int y, final int anchor, final Graphics graphics) {
        final Image image = textMeasurer.font.getImage();
        final int height = textMeasurer.size;
        final byte[][] glyphs = textMeasurer.glyphs;
        // Horizontal anchors need the measured width: with width 50, x 120 and HCENTER, drawing
        // starts at x 95. Vertical anchors use the measurer's size.
        if ((anchor & Graphics.RIGHT) != 0 || (anchor & Graphics.HCENTER) != 0) {
            final int width = textMeasurer.measureText(stringValue);
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= width;
            } else {
                x -= width / 2;
            }
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        }
        for (int i = 0; i < stringValue.text.length(); ++i) {
            final int index = textMeasurer.indexOf(stringValue.charAt(i));
            // A character the measurer cannot find is shown as a red box 6 pixels wide, and the
            // previous colour is restored afterwards.
            if (index < 0) {
                final int color = graphics.getColor();
                graphics.setColor(0xFF0000);
                graphics.fillRect(x, y, 6, height);
                graphics.setColor(color);
                x += 6;
            }
            else {
                // Byte 0 of a glyph holds its part count and byte 1 its advance. Each part reads
                // six fields, 40 bits after the previous part's: 10-bit source x and y, 5-bit
                // width and height (each plus one), and 5-bit x and y offsets.
                for (int j = 0; j < glyphs[index][0]; ++j) {
                    graphics.drawRegion(image, IoUtil.readBits(10, glyphs[index], 32 + j * 10 * 4), IoUtil.readBits(10, glyphs[index], 42 + j * 10 * 4), IoUtil.readBits(5, glyphs[index], 52 + j * 10 * 4) + 1, IoUtil.readBits(5, glyphs[index], 57 + j * 10 * 4) + 1, 0, x + IoUtil.readBits(5, glyphs[index], 62 + j * 10 * 4), y + IoUtil.readBits(5, glyphs[index], 67 + j * 10 * 4), Graphics.TOP | Graphics.LEFT);
                }
                x += glyphs[index][1] + textMeasurer.spacing;
            }
        }
    }

    /**
     * Replays commands onto graphics, limited to rect. Both clip and rect are changed: opcode 10
     * translates rect too, so the caller's rect ends offset by any translation left unbalanced.
     * Any exception, including the one for an unknown opcode, is printed and ends the replay, so
     * later commands are not drawn and undrawn widgets keep their raised refCount.
     */
    public final void flush(final Graphics graphics, final Rect rect) {
        try {
            clip.copyFrom(rect);
            graphics.setClip(clip.x, clip.y, clip.width, clip.height);
            // each case advances i past its own arguments
            for (int lastIndex = commandCount - 1, i = -1; i < lastIndex; ) {
                final int opcode;
                // The mask turns a negative short into a large value, so it falls to default.
                switch ((opcode = commands[++i]) & 0xFFFF) {
                    case 0: {
                        graphics.drawImage(((GameImage)objects[commands[++i]]).getImage(), commands[++i], commands[++i], commands[++i]);
                        break;
                    }
                    case 1: {
                        graphics.drawLine(commands[++i], commands[++i], commands[++i], commands[++i]);
                        break;
                    }
                    case 2: {
                        graphics.drawRect(commands[++i], commands[++i], commands[++i], commands[++i]);
                        break;
                    }
                    case 3: {
                        final FrameData frameData;
                        (frameData = (FrameData)objects[commands[++i]]).draw(graphics, commands[++i], commands[++i], commands[++i], commands[++i]);
                        // Matches the increment made when drawWidget recorded this entry.
                        --frameData.refCount;
                        break;
                    }
                    case 4: {
                        graphics.fillRect(commands[++i], commands[++i], commands[++i], commands[++i]);
                        break;
                    }
                    case 5: {
                        renderText((StringValue)objects[commands[++i]], (TextMeasurer)objects[commands[++i]], commands[++i], commands[++i], commands[++i], graphics);
                        break;
                    }
                    case 6: {
                        // Restarts from the working clip before intersecting, so successive clip
                        // rects do not accumulate.
                        graphics.setClip(clip.x, clip.y, clip.width, clip.height);
                        graphics.clipRect(commands[++i], commands[++i], commands[++i], commands[++i]);
                        break;
                    }
                    case 7: {
                        // Masking keeps the low half's sign from filling the upper bits when the
                        // halves are rejoined.
                        graphics.setColor((commands[++i] & 0xFFFF) << 16 | (commands[++i] & 0xFFFF));
                        break;
                    }
                    case 8: {
                        GameScreen.drawLogo(graphics, commands[++i], commands[++i], commands[++i]);
                        break;
                    }
                    case 9: {
                        // Replaces the working clip, still bounded by rect.
                        clip.setBounds(commands[++i], commands[++i], commands[++i], commands[++i]);
                        Rect.intersect(clip, clip, rect);
                        graphics.setClip(clip.x, clip.y, clip.width, clip.height);
                        break;
                    }
                    case 10: {
                        final short dx = commands[++i];
                        final short dy = commands[++i];
                        graphics.translate(dx, dy);
                        clip.translate(-dx, -dy);
                        // rect moves with clip so later opcode 9 intersections use the same local
                        // coordinates.
                        rect.translate(-dx, -dy);
                        break;
                    }
                    default:
                        throw new Exception("Flush method not implemented! (" + opcode + ")");
                }
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
}
