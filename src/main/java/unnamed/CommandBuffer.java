/*
 * Records drawing operations as a flat stream of shorts and replays them onto a Graphics later.
 * Each add or set method appends an opcode and then its operands, growing the arrays when needed.
 * Object operands (image buffers, sprites, text, fonts) go into a side table, and the stream holds
 * only their table index. translate shifts the tracked clip and viewport, so later culling works
 * in local coordinates. flush walks the stream and applies each translation and clip to the
 * Graphics as it goes. Adds only append, so reset is needed before a buffer is reused.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommandBuffer extends PoolEntry
{
	/**
	 * size is the count of shorts used in commands; width and height give the full area that reset
	 * restores clip and viewport to.
	 */
	public int size, width, height;
	public int color, capacity;
	/**
	 * viewport is the current drawing limit, kept as the requested area cut by clip. translate
	 * shifts both rectangles, so they are always in the current local coordinates.
	 */
	public Rect viewport, clip, bounds;
	public boolean dirty;
	public short[] commands;
	
	/**
	 * Parallel to commands: true where the short is an index into objects rather than a literal
	 * value, so addImage can re-register those objects when it copies another buffer's stream.
	 */
	private Object[] objects;
	private boolean[] isObject;
	private int objectCount, objectCapacity;
	private int offsetX, offsetY;
	
	public CommandBuffer(int width, int height)
	{
		super((byte) 2);
		capacity = 128;

		commands = new short[capacity];
		isObject = new boolean[capacity];

		objectCapacity = 16;
		objects = new Object[objectCapacity];

		this.width = width;
		this.height = height;

		// A single static scratch rectangle, created by the first buffer constructed and shared by
		// every instance.
		if (tmpRect == null)
			tmpRect = new Rect(0, 0, 0, 0);

		clip = new Rect(0, 0, width, height);
		viewport = new Rect(0, 0, width, height);
		bounds = new Rect(0, 0, width, height);

		reset();
	}
	
	public final void reset()
	{
		// Only the used slots are cleared, which drops references to queued objects; bounds is not
		// touched.
		for (int i = 0; i < objectCount; i++)
			objects[i] = null;
		
		for (int i = 0; i < size; i++)
			isObject[i] = false;
		
		objectCount = size = offsetY = offsetX = color = 0;
		
		clip.setBounds(0, 0, width, height);
		viewport.setBounds(0, 0, width, height);
		
		dirty = false;
	}
	
	public final boolean isEmpty()
	{
		if (size == 0)
			return true;
		
		return false;
	}
	
	/**
	 * Extends both parallel arrays by amount and copies all old contents. Callers check free room
	 * before writing each record.
	 */
	public void grow(int amount)
	{
		short[] tmp = new short[capacity + amount];
		System.arraycopy(commands, 0, tmp, 0, capacity);
		commands = tmp;

		boolean[] tmpBool = new boolean[capacity + amount];
		System.arraycopy(isObject, 0, tmpBool, 0, capacity);
		isObject = tmpBool;

		capacity = commands.length;
	}
	
	private int addObject(Object object)
	{
		if (objectCount == objectCapacity)
		{
			Object[] tmp = new Object[objectCapacity + 16];
			System.arraycopy(objects, 0, tmp, 0, objectCapacity);
			objects = tmp;
			objectCapacity = objects.length;
		}
		
		objects[objectCount++] = object;
		
		return objectCount - 1;
	}
	
	public static Rect tmpRect;
	
	/**
	 * Queues buffer's image, if it has one, and then replays buffer's own command stream. For that
	 * stream it aligns the origin by anchor and translates there. It clips to the buffer's
	 * rectangle cut by the viewport, copies the commands, translates back, and finally restores
	 * the outer clip and viewport.
	 */
	public final void addImage(ImageBuffer buffer, int x, int y, int anchor)
	{
		if (buffer.getImage() != null)
		{
			if (size + 5 > capacity)
				grow(128);

			commands[size++] = COMMAND_IMAGE;
			// size now points at the operand slot, so the flag marks the object index and not the
			// opcode.
			isObject[size] = true;
			commands[size++] = (short)addObject(buffer);
			commands[size++] = (short)(x);
			commands[size++] = (short)(y);
			commands[size++] = (short)anchor;
		}

		if (buffer.buffer.isEmpty())
			return;
		
		// For example, RIGHT with a buffer 40 wide placed at x=100 puts the nested origin at 60.
		if ((anchor & Graphics.RIGHT) != 0)
			x -= buffer.getWidth();
		else if ((anchor & Graphics.HCENTER) != 0)
			x -= buffer.getWidth() >> 1;
		
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= buffer.getHeight();
		else if ((anchor & Graphics.VCENTER) != 0)
			y -= buffer.getHeight() >> 1;
		
		translate(x, y);
		tmpRect.setBounds(0, 0, buffer.buffer.width, buffer.buffer.height);
		// After translate the viewport is in the nested coordinates, so it can cut the buffer's
		// own rectangle directly.
		Rect.intersect(tmpRect, tmpRect, viewport);

		if (size + 5 > capacity)
			grow(128);

		commands[size++] = COMMAND_SETCLIP;
		commands[size++] = (short)tmpRect.x;
		commands[size++] = (short)tmpRect.y;
		commands[size++] = (short)tmpRect.width;
		commands[size++] = (short)tmpRect.height;

		// Copy the other buffer's commands, re-registering referenced objects in this buffer
		CommandBuffer src = buffer.buffer;
		short[] srcCommands = src.commands;
		boolean[] srcIsObject = src.isObject;
		int count = src.size;

		// Grows by exactly the shortfall: size 120, count 30 and capacity 128 grow the arrays by
		// 22, to 150.
		if (size + count > capacity)
			grow(size + count - capacity);

		for (int j = 0; j < count; j++)
		{
			isObject[size] = srcIsObject[j];
			// Object operands get fresh indices in this buffer's table, because the source indices
			// refer to the source's table.
			commands[size++] = (short)(srcIsObject[j] ? addObject(src.objects[srcCommands[j]]) : srcCommands[j]);
		}

		translate(-x, -y);

		if (size + 5 > capacity)
			grow(128);

		// Restores the outer clip that the SETCLIP above replaced.
		commands[size++] = COMMAND_SETCLIP;
		commands[size++] = (short)clip.x;
		commands[size++] = (short)clip.y;
		commands[size++] = (short)clip.width;
		commands[size++] = (short)clip.height;

		if (size + 5 > capacity)
			grow(128);

		// Re-narrows to the outer viewport, since flush's CLIPRECT first resets the Graphics clip
		// to clip.
		commands[size++] = COMMAND_CLIPRECT;
		commands[size++] = (short)viewport.x;
		commands[size++] = (short)viewport.y;
		commands[size++] = (short)viewport.width;
		commands[size++] = (short)viewport.height;
	}
	
	public final void addRect(int x, int y, int width, int height)
	{
		if (size + 5 > capacity)
			grow(128);
		
		commands[size++] = COMMAND_DRAWRECT;
		commands[size++] = (short)x;
		commands[size++] = (short)y;
		commands[size++] = (short)width;
		commands[size++] = (short)height;
	}
	
	public final void addSprite(Sprite sprite, int x, int y, int alpha, int rotation)
	{
		// Culls sprites wholly outside the viewport. A sprite 16 wide at x=-20 with viewport.x 0
		// ends at -4 and is skipped.
		if (x + sprite.width < viewport.x)
			return;
		
		if (x > viewport.x + viewport.width)
			return;
		
		if (y + sprite.height < viewport.y)
			return;
		
		if (y > viewport.y + viewport.height)
			return;
		
		if (size + 6 > capacity)
			grow(128);
		
		commands[size++] = COMMAND_SPRITE;
		isObject[size] = true;
		commands[size++] = (short)addObject(sprite);
		commands[size++] = (short)(x);
		commands[size++] = (short)(y);
		commands[size++] = (short)alpha;
		commands[size++] = (short)rotation;
		
		// Only the first queued use applies alpha and rotation here; flush decrements useCount
		// after each paint.
		if (sprite.useCount == 0)
			sprite.setAlphaTransform(alpha, rotation);
		
		sprite.useCount++;
	}
	
	public final void addFillRect(int x, int y, int width, int height)
	{
		if (size + 5 > capacity)
			grow(128);
		
		commands[size++] = COMMAND_FILLRECT;
		commands[size++] = (short)x;
		commands[size++] = (short)y;
		commands[size++] = (short)width;
		commands[size++] = (short)height;
	}
	
	public final void addText(StringValue text, GlyphFont font, int x, int y, int anchor)
	{
		if (size + 6 > capacity)
			grow(128);
		
		commands[size++] = COMMAND_TEXT;
		isObject[size] = true;
		commands[size++] = (short)addObject(text);
		isObject[size] = true;
		commands[size++] = (short)addObject(font);
		commands[size++] = (short)x;
		commands[size++] = (short)y;
		commands[size++] = (short)anchor;
	}
	
	public final void setViewport(int x, int y, int width, int height)
	{
		viewport.setBounds(x, y, width, height);

		// The viewport never extends beyond clip.
		Rect.intersect(viewport, viewport, clip);

		if (size + 5 > capacity)
			grow(128);
		
		commands[size++] = COMMAND_CLIPRECT;
		commands[size++] = (short)viewport.x;
		commands[size++] = (short)viewport.y;
		commands[size++] = (short)viewport.width;
		commands[size++] = (short)viewport.height;
	}
	
	public final void setColor(int rgb)
	{
		if (size + 3 > capacity)
			grow(128);
		
		commands[size++] = COMMAND_SETCOLOR;
		commands[size++] = (short)(rgb >> 16); // Alpha:Red
		commands[size++] = (short)(rgb); // Green:Blue
		
		color = rgb;
	}
	
	public final void translate(int x, int y)
	{
		if (size + 3 > capacity)
			grow(128);
		
		commands[size++] = COMMAND_TRANSLATE;
		commands[size++] = (short)x;
		commands[size++] = (short)y;
		
		offsetX += x;
		offsetY += y;
		
		// Moving clip and viewport by the opposite amount keeps them in the new local coordinates.
		// flush does the same when it replays this translate.
		clip.move(-x, -y);
		viewport.move(-x, -y);
	}
	
	/**
	 * Draws text glyph by glyph from the font's atlas image. In a glyph record, byte 0 is the part
	 * count and byte 1 is the advance. From bit 32 come 40-bit parts: 10-bit source x and y, 5-bit
	 * width and height minus one, and 5-bit x and y offsets. A character the font lacks is drawn
	 * as a red bar 6 pixels wide.
	 */
	public static void drawText(StringValue text, GlyphFont font, int x, int y, int anchor, Graphics g)
	{
		Image glyphset = font.image.getImage();
		int spacing = font.spacing;
		int height = font.ascent;
		byte[][] glyphs = font.glyphs;
		
		if ((anchor & Graphics.RIGHT) != 0 || (anchor & Graphics.HCENTER) != 0)
		{
			int width = font.stringWidth(text);
			x -= (anchor & Graphics.RIGHT) != 0 ? width : width / 2;
		}
		
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= height;
		else if ((anchor & Graphics.VCENTER) != 0)
			y -= height / 2;
		
		for (int i = 0; i < text.text.length(); i++)
		{
			int code = 0;
			
		    if ((code = font.indexOf(text.charAt(i))) < 0)
		    {
		    	int color = g.getColor();
		    	g.setColor(0xFF0000);
				g.fillRect(x, y, 6, height);
				g.setColor(color);
				x += 6;
		    }
		    else
		    {
			    for (int j = 0; j < glyphs[code][0]; j++)
					g.drawRegion(glyphset, PlatformUtil.readBits(10, glyphs[code], 32 + (40 * j)), PlatformUtil.readBits(10, glyphs[code], 42 + (40 * j)),
						PlatformUtil.readBits(5, glyphs[code], 52 + (40 * j)) + 1, PlatformUtil.readBits(5, glyphs[code], 57 + (40 * j)) + 1, 0,
						x + PlatformUtil.readBits(5, glyphs[code], 62 + (40 * j)), y + PlatformUtil.readBits(5, glyphs[code], 67 + (40 * j)), Graphics.TOP | Graphics.LEFT);

			    x += glyphs[code][1] + spacing;
		    }
		}
	}
	
	/**
	 * Replays the stream onto g, starting with clip set to viewport. Each replayed translate moves
	 * viewport, so the caller's Rect is changed. An unknown opcode throws, which stops the rest of
	 * the stream, and the exception is only printed.
	 */
	public final void flush(Graphics g, Rect viewport)
	{
		try
		{
			clip.copyFrom(viewport);
			g.setClip(clip.x, clip.y, clip.width, clip.height);

			// i points at the last short read. Each case pre-increments once per operand, and Java
			// evaluates arguments left to right, so operands are read in stored order.
			for (int i = -1, max = size - 1; i < max; )
			{
				switch (commands[++i])
				{
					case COMMAND_DRAWRECT:
						g.drawRect(commands[++i], commands[++i], commands[++i], commands[++i]);
						break;
						
					case COMMAND_FILLRECT:
						g.fillRect(commands[++i], commands[++i], commands[++i], commands[++i]);
						break;
						
					case COMMAND_SETCLIP:
						clip.setBounds(commands[++i], commands[++i], commands[++i], commands[++i]);
						// A stored clip is cut by viewport, so no nested clip exceeds the flush
						// area.
						Rect.intersect(clip, clip, viewport);
						g.setClip(clip.x, clip.y, clip.width, clip.height);
						break;

					case COMMAND_TRANSLATE:
						short x = commands[++i]; short y = commands[++i];
						g.translate(x, y);
						clip.move(-x, -y);
						viewport.move(-x, -y);
						break;

					case COMMAND_CLIPRECT:
						// The clip is reset before clipRect, so successive viewport records don't
						// narrow one another.
						g.setClip(clip.x, clip.y, clip.width, clip.height);
						g.clipRect(commands[++i], commands[++i], commands[++i], commands[++i]);
						break;
						
					case COMMAND_SETCOLOR:
						// rgb 0x00FF8040 is stored as 0x00FF and 0x8040, which is negative as a
						// short. Masking with 0xFFFF undoes the sign extension and rebuilds
						// 0x00FF8040.
						g.setColor(((commands[++i] & 0xFFFF) << 16) | (commands[++i] & 0xFFFF));
						break;
						
					case COMMAND_SPRITE:
						Sprite sprite = ((Sprite)objects[commands[++i]]);
						sprite.paint(g, commands[++i], commands[++i],
								commands[++i], commands[++i]);
						// Balances the increment made in addSprite.
						sprite.useCount--;
						break;
						
					case COMMAND_IMAGE:
						g.drawImage(((ImageBuffer)objects[commands[++i]]).getImage(), commands[++i], commands[++i], commands[++i]);
						break;

					case COMMAND_LOGO:
						GameCanvas.drawLogo(g, commands[++i], commands[++i], commands[++i]);
						break;

					case COMMAND_DRAWLINE:
						g.drawLine(commands[++i], commands[++i], commands[++i], commands[++i]);
						break;
						
					case COMMAND_TEXT:
						drawText(((StringValue)objects[commands[++i]]),
								((GlyphFont)objects[commands[++i]]), commands[++i],
								commands[++i], commands[++i], g);
						break;
						
					default:
						throw new Exception("Flush method not implemented! (" + commands[i] + ")");
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Opcodes are the first short of each record. The number of operands that follow is fixed per
	 * opcode by the matching add method, for example four after COMMAND_FILLRECT.
	 */
	public static final short COMMAND_IMAGE = 0x0000;
	public static final short COMMAND_DRAWLINE = 0x0001;
	public static final short COMMAND_DRAWRECT = 0x0002;
	public static final short COMMAND_SPRITE = 0x0003;
	public static final short COMMAND_FILLRECT = 0x0004;
	public static final short COMMAND_TEXT = 0x0005;
	public static final short COMMAND_CLIPRECT = 0x0006;
	public static final short COMMAND_SETCOLOR = 0x0007;
	public static final short COMMAND_LOGO = 0x0008;
	public static final short COMMAND_SETCLIP = 0x0009;
	public static final short COMMAND_TRANSLATE = 0x000A;

}
