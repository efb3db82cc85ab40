/*
 * Holds a drawable picture and can build alpha-blended, rotated or mirrored copies of it as an
 * ARGB pixel array. A sprite comes either from an Image or from an ImageBuffer. An Image may be
 * assembled from slice regions read from a packed description. An ImageBuffer with a non-empty
 * command stream is rendered offscreen. setAlphaTransform rebuilds the pixels when alpha or
 * rotation change, applying only the turn relative to the previous state. paint draws either the
 * source directly or the pixel array through a temporary RGB image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite extends PoolEntry
{
	public int width, height;
	private Image image;
	/**
	 * The transformed ARGB copy, row-major with width*height entries. When it is null, paint draws
	 * the source image or regions directly.
	 */
	private int[] pixels;
	private int alpha, rotation; // Átlátszóság (0-255) és transzformáció
	protected boolean visible;
	/**
	 * Counts queued but unflushed draws; CommandBuffer increments it when queueing and decrements
	 * it after painting.
	 */
	protected int useCount;
	/**
	 * When true, the source image survives building pixels, which lets pixels be dropped again at
	 * alpha 255 and rotation 0.
	 */
	private boolean keepSource;
	/**
	 * Per slice: source x, y, width, height, destination x, y and transform.
	 */
	private short[][] regions;
	
	/**
	 * Konstruktor Image-al és opcionális szelet-leírással
 	 */
	public Sprite(Image image, byte[] source)
	{
		super((byte) 4);
		pixels = null;
		alpha = 255;
		rotation = 0;
		visible = true;
		useCount = 0;
		keepSource = false;
		regions = null;
		
		if (source != null) // Van-e Slice leírás?
		{
			int sliceCount = PngDecoder.readSliceCount(source); // Szeletek számának lekérdezése
			regions = new short[sliceCount][];
			
			for (int i = 0; i < sliceCount; i++) // Szeletenkénti beolvasás
			{
				regions[i] = new short[7];
				// Slices are 64-bit records after a 32-bit header. The second corner is inclusive,
				// so x from 4 to 11 gives width 8.
				regions[i][0] = (short)PngDecoder.readBitsSigned(10, source, 32 + (64 * i), false); // X1
				regions[i][1] = (short)PngDecoder.readBitsSigned(10, source, 42 + (64 * i), false); // Y1
				regions[i][2] = (short)(PngDecoder.readBitsSigned(10, source, 52 + (64 * i), false) - regions[i][0] + 1); // Width
				regions[i][3] = (short)(PngDecoder.readBitsSigned(10, source, 62 + (64 * i), false) - regions[i][1] + 1); // Height
				regions[i][4] = (short)PngDecoder.readBitsSigned(10, source, 72 + (64 * i), true); // ScreenX
				regions[i][5] = (short)PngDecoder.readBitsSigned(10, source, 82 + (64 * i), true); // ScreenY
				regions[i][6] = (short)PngDecoder.mapTransform(PngDecoder.readBitsSigned(4, source, 92 + (64 * i), false)); // Transform
			}
			
			width = PngDecoder.readWidth(source);
			height = PngDecoder.readHeight(source);
		}
		else // Nincsen Slice leírás, a teljes képet tekinti egyetlen egységnek
		{
			width = image.getWidth();
			height = image.getHeight();
		}
		
		this.image = image;
		keepSource = true; // A Sprite megőrzi az Image-t
	}
	
	/**
	 * Konstruktor ImageBuffer-rel
 	 */
	public Sprite(ImageBuffer buffer)
	{
		super((byte) 4);

		pixels = null;
		alpha = 255;
		rotation = 0;
		visible = true;
		useCount = 0;
		keepSource = false;
		regions = null;

		this.width = buffer.width;
		this.height = buffer.height;
		
		// With no commands to render, the buffer's image is used as is and pixels stays null.
		if (buffer.buffer.isEmpty())
		{
			image = buffer.image;
		}
		else
		{
			Image tmpImage = null;
			Graphics g = (tmpImage = Image.createImage(width, height)).getGraphics();
			// 0xFF00FF serves as a key colour: any pixel still that RGB after drawing becomes
			// fully transparent below.
			g.setColor(0xFF00FF);
			g.fillRect(0, 0, width, height);
			
			if (buffer.image != null)
				g.drawImage(buffer.image, 0, 0, Graphics.TOP | Graphics.LEFT);
			
			// A fresh Rect is passed because flush moves the viewport it is given.
			buffer.buffer.flush(g, new Rect(0, 0, width, height));
			
			pixels = new int[width * height];
			tmpImage.getRGB(pixels, 0, width, 0, 0, width, height);
			
			for (int i = 0; i < pixels.length; i++)
			{
				if ((pixels[i] & 0xFFFFFF) == 0xFF00FF)
				{
					pixels[i] &= 0;
				}
			}
		}
	}
	
	public final void setAlphaTransform(int alpha, int rotation)
	{
		if (alpha < 0x00)
			alpha = 0x00;
		if (alpha > 0xFF)
			alpha = 0xFF;
		
		// Returns before storing, so the stored alpha and rotation stay. The next nonzero call
		// compares against those.
		if (alpha == 0) // Teljesen átlátszó, nem rajzolódik ki
		{
			visible = false;
			return;
		}
		else
		{
			visible = true;
		}
		
		if (this.alpha != alpha || this.rotation != rotation)
		{
			this.alpha = alpha;
			alpha = (alpha & 0xFF) << 24;
			
			// rotDir is the change from the current orientation to the requested one. The low two
			// bits count quarter turns, and bit 0x10 flags a mirror. From 1 to 3 gives 2, a half
			// turn; from 0 to 16 gives 16, a mirror only; from 16 to 17 gives 1.
			int rotDir = 0;
			if (this.rotation != rotation)
			{
				if (((rotation ^ this.rotation) & 0x10) != 0)
					rotDir = rotation + this.rotation;
				else
					rotDir = rotation - this.rotation;
				
				rotDir = (rotDir & 0x03) | ((rotation ^ this.rotation) & 0x10);
				
				this.rotation = rotation;
			}
			
			// Pixels are built lazily on the first call that needs them: from the composed slices,
			// or from the whole image.
			if (pixels == null)
			{
				if (regions != null)
				{
					Image tmpImage = null;
					Graphics g = (tmpImage = Image.createImage(width, height)).getGraphics();
					g.setColor(0xFF00FF);
					g.fillRect(0, 0, width, height);
					
					for (int i = 0; i < regions.length; i++)
						g.drawRegion(image, regions[i][0], regions[i][1], regions[i][2], regions[i][3],
							regions[i][6], regions[i][4], regions[i][5], Graphics.TOP | Graphics.LEFT);
					
					if (!keepSource)
						image = null;
					
					pixels = new int[width * height];
					tmpImage.getRGB(pixels, 0, width, 0, 0, width, height);
					
					for (int i = 0; i < pixels.length; i++)
					{
						if ((pixels[i] & 0xFFFFFF) == 0xFF00FF)
						{
							pixels[i] &= 0;
						}
					}
				}
				else
				{
					pixels = new int[width * height];
					image.getRGB(pixels, 0, width, 0, 0, width, height);
					
					if (!keepSource)
						image = null;
				}
			}
			
			if (rotDir == 0)
			{
				// At alpha 255 with no rotation and the source kept, the source is drawn directly,
				// so the pixel copy is dropped.
				if (this.alpha == 255 && this.rotation == 0 && keepSource)
				{
					pixels = null;
					return;
				}
					
				// Only pixels with nonzero alpha get the new value, so transparent ones stay
				// invisible. alpha was shifted into bits 24 to 31 above.
				for (int i = 0; i < pixels.length; i++)
					if ((pixels[i] & 0xFF000000) != 0x00000000)
						pixels[i] = (pixels[i] & 0xFFFFFF) | alpha;
			}
			else
			{
				// Each case reads the old array row by row and writes each pixel to its turned or
				// mirrored position. Case 1 puts source (x, y) at row x, column height-1-y of the
				// new layout, whose row length is the old height.
				int[] tmpPixels = pixels;
				pixels = new int[width * height];
				
				switch (rotDir)
				{
				case 1: // 90-be
					for (int y = 0; y < height; y++)
					{
						for (int x = 0, i = (height - 1) - y; x < width; x++, i += height)
						{
							pixels[i] = tmpPixels[x + (y * width)];
							
							if ((pixels[i] & 0xFF000000) != 0x00000000)
								pixels[i] = (pixels[i] & 0xFFFFFF) | alpha;
						}
					}
					break;
				case 16: // Vízszintesen tükrözve
					for (int y = 0; y < height; y++)
					{
						for (int x = 0, i = (y * width) + (width - 1); x < width; x++, i--)
						{
							pixels[i] = tmpPixels[x + (y * width)];
							
							if ((pixels[i] & 0xFF000000) != 0x00000000)
								pixels[i] = (pixels[i] & 0xFFFFFF) | alpha;
						}
					}
					break;
				case 17: // Tükrözve, 90-be
					for (int y = 0; y < height; y++)
					{
						for (int x = 0, i = (width * height) - y - 1; x < width; x++, i -= height)
						{
							pixels[i] = tmpPixels[x + (y * width)];
							
							if ((pixels[i] & 0xFF000000) != 0x00000000)
								pixels[i] = (pixels[i] & 0xFFFFFF) | alpha;
						}
					}
					break;
				case 2: // 180-ba
					for (int y = 0; y < height; y++)
					{
						for (int x = 0, i = ((height - y) * width) - 1; x < width; x++, i--)
						{
							pixels[i] = tmpPixels[x + (y * width)];
							
							if ((pixels[i] & 0xFF000000) != 0x00000000)
								pixels[i] = (pixels[i] & 0xFFFFFF) | alpha;
						}
					}
					break;
				case 3: // 270-be
					for (int y = 0; y < height; y++)
					{
						for (int x = 0, i = ((width - 1) * height) + y; x < width; x++, i -= height)
						{
							pixels[i] = tmpPixels[x + (y * width)];
							
							if ((pixels[i] & 0xFF000000) != 0x00000000)
								pixels[i] = (pixels[i] & 0xFFFFFF) | alpha;
						}
					}
					break;
				case 18: // Tükrözve, 180-ba
					for (int y = 0; y < height; y++)
					{
						for (int x = 0, i = (height - y - 1) * width ; x < width; x++, i++)
						{
							pixels[i] = tmpPixels[x + (y * width)];
							
							if ((pixels[i] & 0xFF000000) != 0x00000000)
								pixels[i] = (pixels[i] & 0xFFFFFF) | alpha;
						}
					}
					break;
				case 19: // Tükrözve, 270-be
					for (int y = 0; y < height; y++)
					{
						for (int x = 0, i = y; x < width; x++, i += height)
						{
							pixels[i] = tmpPixels[x + (y * width)];
							
							if ((pixels[i] & 0xFF000000) != 0x00000000)
								pixels[i] = (pixels[i] & 0xFFFFFF) | alpha;
						}
					}
					break;
				}
				
				// Quarter turns swap the dimensions without a temporary: width 10 and height 4
				// become 6, then 10, then 4.
				if (rotDir == 1 || rotDir == 3 || rotDir == 17 || rotDir == 19)
				{
					// Szélesség és magasság cseréje
					width -= height;
					height += width;
					width = height - width;
				}
			}
		}
	}
	
	/**
	 * Reapplies the transform on each call, so the pixel copy matches the requested alpha and
	 * rotation. Nothing is drawn when alpha is 0.
	 */
	protected final void paint(Graphics g, int x, int y, int alpha, int rotation)
	{
		setAlphaTransform(alpha, rotation);
		
		if (!visible)
			return;
		
		if (pixels == null)
		{
			if (regions != null)
			{
				for (int i = 0; i < regions.length; i++)
					g.drawRegion(image, regions[i][0], regions[i][1], regions[i][2], regions[i][3],
							regions[i][6], x + regions[i][4], y + regions[i][5], Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		else
		{
			int srcX = 0;
			int srcW = width;
			int srcH = height;
			
			// Negative positions are clipped on the source side: x=-3 with width 10 gives srcW 7
			// and srcX 3.
			if (x < 0)
			{
				if ((srcW = width + x) <= 0)
					return;

				srcX = -x;
				x = 0;
			}
			
			if (y < 0)
			{
				if ((srcH = height + y) <= 0)
					return;

				// The skipped rows are folded into srcX as a flat index, which is split again with
				// % and / below. With x=-3, y=-2 and width 10, srcX becomes 23, that is column 3,
				// row 2.
				srcX += -y * width;
				y = 0;
			}
			
			// through an image, so that the host applies the translation, the clip and the alpha
			g.drawRegion(Image.createRGBImage(pixels, width, height, true), srcX % width, srcX / width, srcW, srcH, 0, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
