package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds a list of drawing commands and related data (clipping, colors,
 * translations) that represent a state or a frame of a screen.
 */
public final class DisplayList extends TypedObject {
    public int width, height;
    public short[] commands;
    private boolean[] objectIsRef;
    private Object[] objects;
    public int commandCount;
    public int capacity;
    private int objectCount;
    private int objectCapacity;
    public Rect clip;
    public Rect currentClip;
    public boolean dirty;
    public int colorValue;
    private int offsetX;
    private int offsetY;
    public Rect baseClip;
    /**
     * One scratch rectangle shared by every instance; it is not safe to use from two lists at
     * once.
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
        // Clears objects and flags only up to the current counts; slots past them are expected to
        // be clean already.
        reset();
    }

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
     * Grows by n slots and keeps commands and objectIsRef the same length, since objectIsRef is
     * indexed by command position.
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

    private int addObject(final Object o) {
        // Object storage grows 16 slots at a time, independent of command capacity.
        if (objectCount == objectCapacity) {
            final Object[] objects = new Object[objectCapacity + 16];
            System.arraycopy(this.objects, 0, objects, 0, objectCapacity);
            this.objects = objects;
            objectCapacity = this.objects.length;
        }
        this.objects[objectCount++] = o;
        // The index is written as a short, so more than 32767 objects in one list would overflow
        // it.
        return objectCount - 1;
    }

    public final void drawSprite(final GameImage gameImage, int n, int n2, int n3) {
        if (gameImage.getImage() != null) {
            // Reserves 5 slots: the opcode plus four arguments.
            if (commandCount + 5 > capacity) {
                this.grow(128);
            }
            commands[commandCount++] = 0;
            int n4 = 1;
            // Flags the next slot, the object index, before it is written.
            objectIsRef[commandCount] = (n4 != 0);
            commands[commandCount++] = (short) this.addObject(gameImage);
            commands[commandCount++] = (short) n;
            commands[commandCount++] = (short) n2;
            commands[commandCount++] = (short) n3;
        }
        // Assumes buffer is never null; the embedded list below is only copied when it holds
        // commands.
        if (gameImage.buffer.isEmpty()) return;
        // Anchor bits as in Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER. With width 40 and
        // RIGHT, x 100 becomes 60.
        if ((n3 & 0x8) != 0x0) {
            n -= gameImage.getWidth();
        } else if ((n3 & 0x1) != 0x0) {
            n -= gameImage.getWidth() >> 1;
        }
        if ((n3 & 0x20) != 0x0) {
            n2 -= gameImage.getHeight();
        } else if ((n3 & 0x2) != 0x0) {
            n2 -= gameImage.getHeight() >> 1;
        }
        // Offsets the list so the embedded commands, recorded from the origin, land at the
        // anchored spot.
        this.translate(n, n2);
        DisplayList.sharedRect.setBounds(0, 0, gameImage.buffer.width, gameImage.buffer.height);
        // Limits the embedded content to its own bounds inside the current clip; after translate
        // these are in local coordinates.
        Rect.intersect(DisplayList.sharedRect, DisplayList.sharedRect, currentClip);
        if (commandCount + 5 > capacity) {
            this.grow(128);
        }
        final short[] array = commands;
        final int n7 = commandCount;
        commandCount = n7 + 1;
        array[n7] = 9;
        final short[] array2 = commands;
        final int n8 = commandCount;
        commandCount = n8 + 1;
        array2[n8] = (short) DisplayList.sharedRect.x;
        final short[] array3 = commands;
        final int n9 = commandCount;
        commandCount = n9 + 1;
        array3[n9] = (short) DisplayList.sharedRect.y;
        final short[] array4 = commands;
        final int n10 = commandCount;
        commandCount = n10 + 1;
        array4[n10] = (short) DisplayList.sharedRect.width;
        final short[] array5 = commands;
        final int n11 = commandCount;
        commandCount = n11 + 1;
        array5[n11] = (short) DisplayList.sharedRect.height;
        final DisplayList buffer = gameImage.buffer;
        final DisplayList list = this;
        final short[] commands2 = buffer.commands;
        final boolean[] objectIsRef2 = buffer.objectIsRef;
        final int commandCount2 = buffer.commandCount;
        // Grows by exactly the shortfall, e.g. 120 used, 30 incoming, capacity 128 gives 22 more
        // slots.
        if (list.commandCount + commandCount2 > list.capacity) {
            list.grow(list.commandCount + commandCount2 - list.capacity);
        }
        for (int i = 0; i < commandCount2; ++i) {
            list.objectIsRef[list.commandCount] = objectIsRef2[i];
            // Object indices from the child list are re-added to this list's objects, since the
            // child's indices are meaningless here.
            list.commands[list.commandCount++] = (short) (objectIsRef2[i] ? list.addObject(buffer.objects[commands2[i]]) : commands2[i]);
        }

        // Undoes the earlier offset so later commands use the caller's coordinates.
        this.translate(-n, -n2);
        if (commandCount + 5 > capacity) {
            this.grow(128);
        }
        // Restores the outer clip with opcode 9, then reapplies currentClip with opcode 6, ending
        // in the same clip state as before the sprite.
        final short[] array6 = commands;
        final int n12 = commandCount;
        commandCount = n12 + 1;
        array6[n12] = 9;
        final short[] array7 = commands;
        final int n13 = commandCount;
        commandCount = n13 + 1;
        array7[n13] = (short) clip.x;
        final short[] array8 = commands;
        final int n14 = commandCount;
        commandCount = n14 + 1;
        array8[n14] = (short) clip.y;
        final short[] array9 = commands;
        final int n15 = commandCount;
        commandCount = n15 + 1;
        array9[n15] = (short) clip.width;
        final short[] array10 = commands;
        final int n16 = commandCount;
        commandCount = n16 + 1;
        array10[n16] = (short) clip.height;
        if (commandCount + 5 > capacity) {
            this.grow(128);
        }
        final short[] array11 = commands;
        final int n17 = commandCount;
        commandCount = n17 + 1;
        array11[n17] = 6;
        final short[] array12 = commands;
        final int n18 = commandCount;
        commandCount = n18 + 1;
        array12[n18] = (short) currentClip.x;
        final short[] array13 = commands;
        final int n19 = commandCount;
        commandCount = n19 + 1;
        array13[n19] = (short) currentClip.y;
        final short[] array14 = commands;
        final int n20 = commandCount;
        commandCount = n20 + 1;
        array14[n20] = (short) currentClip.width;
        final short[] array15 = commands;
        final int n21 = commandCount;
        commandCount = n21 + 1;
        array15[n21] = (short) currentClip.height;
    }

    public final void drawRect(final int n, final int n2, final int n3, final int n4) {
        if (commandCount + 5 > capacity) {
            this.grow(128);
        }
        final short[] commands = this.commands;
        final int commandCount = this.commandCount;
        this.commandCount = commandCount + 1;
        commands[commandCount] = 2;
        final short[] commands2 = this.commands;
        final int commandCount2 = this.commandCount;
        this.commandCount = commandCount2 + 1;
        commands2[commandCount2] = (short)n;
        final short[] commands3 = this.commands;
        final int commandCount3 = this.commandCount;
        this.commandCount = commandCount3 + 1;
        commands3[commandCount3] = (short)n2;
        final short[] commands4 = this.commands;
        final int commandCount4 = this.commandCount;
        this.commandCount = commandCount4 + 1;
        commands4[commandCount4] = (short)n3;
        final short[] commands5 = this.commands;
        final int commandCount5 = this.commandCount;
        this.commandCount = commandCount5 + 1;
        commands5[commandCount5] = (short)n4;
    }

    public final void drawWidget(final FrameData frameData, int n, int n2, final int n3, final int n4) {
        // Culls widgets that lie wholly outside the current clip; no command is recorded for them.
        if (frameData.x + n >= currentClip.x && n <= currentClip.x + currentClip.width && frameData.y + n2 >= currentClip.y && n2 <= currentClip.y + currentClip.height) {
            // Six slots: the opcode plus five arguments.
            if (commandCount + 6 > capacity) {
                this.grow(128);
            }
            final short[] commands = this.commands;
            final int commandCount = this.commandCount;
            this.commandCount = commandCount + 1;
            commands[commandCount] = 3;
            final boolean b = true;
            objectIsRef[this.commandCount] = b;
            final short[] commands2 = this.commands;
            final int commandCount2 = this.commandCount;
            this.commandCount = commandCount2 + 1;
            commands2[commandCount2] = (short)this.addObject(frameData);
            final short[] commands3 = this.commands;
            final int commandCount3 = this.commandCount;
            this.commandCount = commandCount3 + 1;
            commands3[commandCount3] = (short)n;
            final short[] commands4 = this.commands;
            final int commandCount4 = this.commandCount;
            this.commandCount = commandCount4 + 1;
            commands4[commandCount4] = (short)n2;
            final short[] commands5 = this.commands;
            final int commandCount5 = this.commandCount;
            this.commandCount = commandCount5 + 1;
            commands5[commandCount5] = (short)n3;
            final short[] commands6 = this.commands;
            final int commandCount6 = this.commandCount;
            this.commandCount = commandCount6 + 1;
            commands6[commandCount6] = (short)n4;
            // Layout runs only when no queued command still refers to the frame, so pending draws
            // keep their layout.
            if (frameData.refCount == 0) {
                frameData.layout(n3, n4);
            }
            // Every drawn widget is counted, as flush decrements the count for each.
            final FrameData frameData2 = frameData;
            ++frameData2.refCount;
        }
    }

    public final void fillRect(final int n, final int n2, final int n3, final int n4) {
        if (commandCount + 5 > capacity) {
            this.grow(128);
        }
        final short[] commands = this.commands;
        final int commandCount = this.commandCount;
        this.commandCount = commandCount + 1;
        commands[commandCount] = 4;
        final short[] commands2 = this.commands;
        final int commandCount2 = this.commandCount;
        this.commandCount = commandCount2 + 1;
        commands2[commandCount2] = (short)n;
        final short[] commands3 = this.commands;
        final int commandCount3 = this.commandCount;
        this.commandCount = commandCount3 + 1;
        commands3[commandCount3] = (short)n2;
        final short[] commands4 = this.commands;
        final int commandCount4 = this.commandCount;
        this.commandCount = commandCount4 + 1;
        commands4[commandCount4] = (short)n3;
        final short[] commands5 = this.commands;
        final int commandCount5 = this.commandCount;
        this.commandCount = commandCount5 + 1;
        commands5[commandCount5] = (short)n4;
    }

    public final void drawText(final StringValue stringValue, final TextMeasurer textMeasurer, final int n, final int n2, final int n3) {
        // Six slots: the opcode, two object indices and three numbers.
        if (commandCount + 6 > capacity) {
            this.grow(128);
        }
        final short[] commands = this.commands;
        final int commandCount = this.commandCount;
        this.commandCount = commandCount + 1;
        commands[commandCount] = 5;
        final boolean b = true;
        objectIsRef[this.commandCount] = b;
        final short[] commands2 = this.commands;
        final int commandCount2 = this.commandCount;
        this.commandCount = commandCount2 + 1;
        commands2[commandCount2] = (short)this.addObject(stringValue);
        final boolean b2 = true;
        objectIsRef[this.commandCount] = b2;
        final short[] commands3 = this.commands;
        final int commandCount3 = this.commandCount;
        this.commandCount = commandCount3 + 1;
        commands3[commandCount3] = (short)this.addObject(textMeasurer);
        final short[] commands4 = this.commands;
        final int commandCount4 = this.commandCount;
        this.commandCount = commandCount4 + 1;
        commands4[commandCount4] = (short)n;
        final short[] commands5 = this.commands;
        final int commandCount5 = this.commandCount;
        this.commandCount = commandCount5 + 1;
        commands5[commandCount5] = (short)n2;
        final short[] commands6 = this.commands;
        final int commandCount6 = this.commandCount;
        this.commandCount = commandCount6 + 1;
        commands6[commandCount6] = (short)n3;
    }

    /**
     * The new clip is always cut to clip, so it can never grow past the list's bounds.
     */
    public final void setClipRect(final int n, final int n2, final int n3, final int n4) {
        currentClip.setBounds(n, n2, n3, n4);
        Rect.intersect(currentClip, currentClip, clip);
        if (commandCount + 5 > capacity) {
            this.grow(128);
        }
        final short[] commands = this.commands;
        final int commandCount = this.commandCount;
        this.commandCount = commandCount + 1;
        commands[commandCount] = 6;
        final short[] commands2 = this.commands;
        final int commandCount2 = this.commandCount;
        this.commandCount = commandCount2 + 1;
        commands2[commandCount2] = (short)currentClip.x;
        final short[] commands3 = this.commands;
        final int commandCount3 = this.commandCount;
        this.commandCount = commandCount3 + 1;
        commands3[commandCount3] = (short)currentClip.y;
        final short[] commands4 = this.commands;
        final int commandCount4 = this.commandCount;
        this.commandCount = commandCount4 + 1;
        commands4[commandCount4] = (short)currentClip.width;
        final short[] commands5 = this.commands;
        final int commandCount5 = this.commandCount;
        this.commandCount = commandCount5 + 1;
        commands5[commandCount5] = (short)currentClip.height;
    }

    public final void setColor(final int colorValue) {
        if (commandCount + 3 > capacity) {
            this.grow(128);
        }
        final short[] commands = this.commands;
        final int commandCount = this.commandCount;
        this.commandCount = commandCount + 1;
        commands[commandCount] = 7;
        final short[] commands2 = this.commands;
        final int commandCount2 = this.commandCount;
        this.commandCount = commandCount2 + 1;
        // The 32-bit color is split into two shorts; flush masks both halves with 0xFFFF to
        // rebuild it.
        commands2[commandCount2] = (short)(colorValue >> 16);
        final short[] commands3 = this.commands;
        final int commandCount3 = this.commandCount;
        this.commandCount = commandCount3 + 1;
        commands3[commandCount3] = (short)colorValue;
        this.colorValue = colorValue;
    }

    public final void translate(final int n, final int n2) {
        // Three slots: the opcode plus dx and dy.
        if (commandCount + 3 > capacity) {
            this.grow(128);
        }
        final short[] commands = this.commands;
        final int commandCount = this.commandCount;
        this.commandCount = commandCount + 1;
        commands[commandCount] = 10;
        final short[] commands2 = this.commands;
        final int commandCount2 = this.commandCount;
        this.commandCount = commandCount2 + 1;
        commands2[commandCount2] = (short)n;
        final short[] commands3 = this.commands;
        final int commandCount3 = this.commandCount;
        this.commandCount = commandCount3 + 1;
        commands3[commandCount3] = (short)n2;
        this.offsetX += n;
        this.offsetY += n2;
        // Clips move the opposite way so they stay in the same screen position under the new
        // origin.
        this.clip.translate(-n, -n2);
        this.currentClip.translate(-n, -n2);
    }

    /**
     * Draws glyph by glyph from the font image; a character not found in the measurer draws a
     * 6-pixel-wide red box in its place.
     */
    public static void renderText(final StringValue stringValue, final TextMeasurer textMeasurer, int n, int n2, final int n3, final Graphics graphics) {
        final Image image = textMeasurer.font.getImage();
        final int size = textMeasurer.size;
        final byte[][] widths = textMeasurer.widths;
        if ((n3 & 0x8) != 0x0 || (n3 & 0x1) != 0x0) {
            final int measureText = textMeasurer.measureText(stringValue);
            if ((n3 & 0x8) != 0x0) {
                n -= measureText;
            } else {
                n -= measureText / 2;
            }
        }
        if ((n3 & 0x20) != 0x0) {
            n2 -= size;
        } else if ((n3 & 0x2) != 0x0) {
            n2 -= size / 2;
        }
        for (int i = 0; i < stringValue.text.length(); ++i) {
            final int index = textMeasurer.indexOf(stringValue.charAt(i));
            if (index < 0) {
                final int color = graphics.getColor();
                graphics.setColor(16711680);
                graphics.fillRect(n, n2, 6, size);
                graphics.setColor(color);
                n += 6;
            }
            else {
                for (int j = 0; j < widths[index][0]; ++j) {
                    // Each glyph row holds parts packed 40 bits apart after a 32-bit header:
                    // 10-bit x and y in the font image, 5-bit width and height minus one, and a
                    // 5-bit x and y offset. Byte 0 holds the part count and byte 1 the advance.
                    graphics.drawRegion(image, IoUtil.readBits(10, widths[index], 32 + j * 10 * 4), IoUtil.readBits(10, widths[index], 42 + j * 10 * 4), IoUtil.readBits(5, widths[index], 52 + j * 10 * 4) + 1, IoUtil.readBits(5, widths[index], 57 + j * 10 * 4) + 1, 0, n + IoUtil.readBits(5, widths[index], 62 + j * 10 * 4), n2 + IoUtil.readBits(5, widths[index], 67 + j * 10 * 4), 20);
                }
                n += widths[index][1] + textMeasurer.spacing;
            }
        }
    }

    /**
     * Replays the stream onto graphics, cut to rect. rect is moved by every translate command, so
     * callers get it back shifted.
     */
    public final void flush(final Graphics graphics, final Rect rect) {
        try {
            clip.copyFrom(rect);
            graphics.setClip(clip.x, clip.y, clip.width, clip.height);
            // each case advances i past its own arguments
            for (int lastIndex = commandCount - 1, i = -1; i < lastIndex; ) {
                final int n;
                // Opcodes are read as unsigned so a negative short is not taken for a valid case.
                switch ((n = commands[++i]) & 0xFFFF) {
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
                        final FrameData frameData2 = frameData;
                        // Balances the count added in drawWidget so the frame can be laid out
                        // again.
                        --frameData2.refCount;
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
                        // Resets to the base clip first, since clipRect only narrows the existing
                        // clip.
                        graphics.setClip(clip.x, clip.y, clip.width, clip.height);
                        graphics.clipRect(commands[++i], commands[++i], commands[++i], commands[++i]);
                        break;
                    }
                    case 7: {
                        graphics.setColor((commands[++i] & 0xFFFF) << 16 | (commands[++i] & 0xFFFF));
                        break;
                    }
                    case 8: {
                        GameScreen.drawLogo(graphics, commands[++i], commands[++i], commands[++i]);
                        break;
                    }
                    case 9: {
                        clip.setBounds(commands[++i], commands[++i], commands[++i], commands[++i]);
                        // Absolute clips are always cut to the flush rectangle.
                        Rect.intersect(clip, clip, rect);
                        graphics.setClip(clip.x, clip.y, clip.width, clip.height);
                        break;
                    }
                    case 10: {
                        final short n2 = commands[++i];
                        final short n3 = commands[++i];
                        graphics.translate(n2, n3);
                        clip.translate(-n2, -n3);
                        rect.translate(-n2, -n3);
                        break;
                    }
                    default:
                        throw new Exception("Flush method not implemented! (" + n + ")");
                }
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
}
