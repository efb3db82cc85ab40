package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Strings, bitmap fonts, images and sprites, through the natives a program image calls. */
public class TextImageTest
{
	static final int BLUE = DrawingTest.BLUE, GREEN = DrawingTest.GREEN;

	@After
	public void stop() throws Exception
	{
		Engine.stop();
	}

	@Test
	public void stringsAreBuiltSearchedAndChanged() throws Exception
	{
		ProgramImage p = new ProgramImage();
		p.type( 3, 0, 1 );
		p.type( 4, 0, 1 );
		int done = p.staticField( 1 ), text = p.staticField( 48 ), found = p.staticField( 1 ), from = p.staticField( 1 );
		int length = p.staticField( 1 ), unchanged = p.staticField( 48 );

		// main: r1-r6 strings, r7-r9 ints, r10 array
		int main = p.method( p.frame( 48, 48, 48, 48, 48, 48, 1, 1, 1, 64 ) );
		p.string( 1, "  Hello, World  " ).op( ProgramImage.CALL, 15, 1, 2 );							// trim
		p.string( 3, "o" ).string( 4, "0" ).op( ProgramImage.CALL, 13, 2, 3, 4, 5 );					// replace: "Hell0, W0rld"
		p.i32( 7, 0 ).i32( 8, 5 ).op( ProgramImage.CALL, 5, 5, 7, 8, 6 );							// substring(0, 5)
		p.i32( 7, -42 ).op( ProgramImage.NEW, 1, 8, 7, 7 ).op( ProgramImage.CALL, 8, 6, 1 );		// += "-42"
		p.i32( 7, 1 ).op( ProgramImage.NEW, 1, 8, 19, 7 ).op( ProgramImage.CALL, 8, 6, 1 );		// += "true"
		p.op( ProgramImage.CALL, 2, 6, 10 ).op( ProgramImage.NEW, 1, 8, 20, 10 );					// via its bytes
		p.op( ProgramImage.CALL, 1, 1, 10 ).op( ProgramImage.NEW, 1, 8, 18, 10 );					// via its chars
		p.op( ProgramImage.CALL, 17, 1, 2 ).op( ProgramImage.PUT_STATIC, 1, text, 2 );				// upper case
		p.string( 3, "42" ).op( ProgramImage.CALL, 11, 2, 3, 7, 8 ).op( ProgramImage.PUT_STATIC, 1, found, 8 );
		p.i32( 7, 'L' ).i32( 8, 3 ).op( ProgramImage.CALL, 22, 2, 7, 8, 9 ).op( ProgramImage.PUT_STATIC, 1, from, 9 );
		p.op( ProgramImage.CALL, 4, 2, 7 ).op( ProgramImage.PUT_STATIC, 1, length, 7 );
		p.string( 3, "" ).op( ProgramImage.CALL, 13, 2, 3, 4, 5 ).op( ProgramImage.PUT_STATIC, 1, unchanged, 5 );
		DrawingTest.start( p, main, done, 7 );
		assertEquals( "HELL0-42TRUE", ( (StringValue) Engine.object( text, false ) ).text );
		assertEquals( 6, Engine.get( found ) );
		assertEquals( 3, Engine.get( from ) );
		assertEquals( 12, Engine.get( length ) );
		assertEquals( "HELL0-42TRUE", ( (StringValue) Engine.object( unchanged, false ) ).text );
	}

	@Test
	public void aBitmapFontMeasuresAndDrawsText() throws Exception
	{
		ProgramImage p = new ProgramImage();
		int chars = p.type( 3, 0, 1 ), bytes = p.type( 4, 0, 1 ), glyphs = p.type( 4, 0, 2 );
		int done = p.staticField( 1 ), font = p.staticField( 48 ), width = p.staticField( 1 );

		// main (layerProgram): r6 image, r7 chars, r8 glyphs, r9 string, r10 PNG
		int main = DrawingTest.layerProgram( p, 48, 64, 64, 48, 64 );
		font( p, 3, 6, 10, 7, 8, chars, bytes, glyphs );
		p.op( ProgramImage.PUT_STATIC, 1, font, 3 );
		p.string( 9, "AB" ).op( ProgramImage.CALL, 1, 3, 9, 4 ).op( ProgramImage.PUT_STATIC, 1, width, 4 );
		DrawingTest.finish( p );

		// onPaint(layer r1, buffer r2, rect r3): r4 r5 r6 ints, r7 font, r8 string
		p.method( p.frame( 48, 48, 48, 1, 1, 1, 48, 48 ), 1, 2, 3 );
		DrawingTest.fill( p, 0, 0, 208 );
		p.i32( 4, DrawingTest.YELLOW ).op( ProgramImage.CALL, 3, 2, 4 );
		p.op( ProgramImage.GET_STATIC, 7, 1, font ).string( 8, "A?B" ).i32( 5, 20 ).i32( 6, 20 );
		p.op( ProgramImage.CALL, 13, 2, 8, 7, 5, 5, 6 );									// at (20, 20), top left
		p.i32( 5, 100 ).i32( 6, 10 ).op( ProgramImage.CALL, 9, 2, 5, 5, 6, 6 ).op( ProgramImage.RETURN );	// still yellow
		DrawingTest.onDone( p, done );

		Engine.start( p.bytes( main ) );
		Engine.await( done, 1 );
		assertEquals( 11, Engine.get( width ) );
		// A (advance 5, spacing 1), an unknown character (a red box 6 wide), B
		int[][] expected = { { 21, 21, BLUE }, { 25, 21, 0 }, { 28, 27, 0xFF0000 }, { 33, 27, GREEN }, { 36, 21, 0 },
				{ 105, 105, DrawingTest.YELLOW } };
		DrawingTest.pixels( expected );
	}

	@Test
	public void imagesFromBytesFromAResourceAndOffScreenAreDrawn() throws Exception
	{
		ProgramImage p = new ProgramImage();
		int bytes = p.type( 4, 0, 1 );
		int done = p.staticField( 1 ), fromBytes = p.staticField( 48 ), logo = p.staticField( 48 ), offScreen = p.staticField( 48 );
		int logoWidth = p.staticField( 1 ), clipWidth = p.staticField( 1 ), boundsWidth = p.staticField( 1 );

		// main (layerProgram): r6 r7 r8 images, r9 buffer, r10 rect, r11 string, r12 PNG, r13 int
		int main = DrawingTest.layerProgram( p, 48, 48, 48, 48, 48, 48, 64, 1 );
		image( p, 6, 12, bytes, png( 8, 8, BLUE, GREEN ) );
		p.op( ProgramImage.PUT_STATIC, 1, fromBytes, 6 );
		p.string( 11, "/logo.png" ).op( ProgramImage.NEW, 7, 3, 6, 11 ).op( ProgramImage.PUT_STATIC, 1, logo, 7 );
		p.op( ProgramImage.CALL, 1, 7, 13 ).op( ProgramImage.PUT_STATIC, 1, logoWidth, 13 );
		p.i32( 4, 20 ).i32( 5, 10 ).op( ProgramImage.NEW, 8, 3, 5, 4, 5 ).op( ProgramImage.PUT_STATIC, 1, offScreen, 8 );
		p.op( ProgramImage.CALL, 3, 8, 9 );														// its command list
		p.i32( 4, 5 ).i32( 5, 0 ).i32( 13, 100 ).op( ProgramImage.NEW, 10, 5, 2, 4, 5, 13, 13 );
		p.op( ProgramImage.CALL, 7, 9, 10 );														// clip (5, 0, 100, 100)
		p.op( ProgramImage.CALL, 19, 9, 10 ).op( ProgramImage.GET, 13, 10, 1 ).op( ProgramImage.PUT_STATIC, 1, clipWidth, 13 );
		p.op( ProgramImage.CALL, 11, 9, 10 ).op( ProgramImage.GET, 13, 10, 1 ).op( ProgramImage.PUT_STATIC, 1, boundsWidth, 13 );
		p.i32( 4, 0xFFFFFF ).op( ProgramImage.CALL, 3, 9, 4 );
		p.i32( 4, 0 ).i32( 5, 20 ).i32( 13, 10 ).op( ProgramImage.CALL, 9, 9, 4, 4, 5, 13 );		// fill it white
		DrawingTest.finish( p );

		// onPaint(layer r1, buffer r2, rect r3): r4 r5 r6 ints, r7 image; the three images at y 100, x 100, 130, 160
		p.method( p.frame( 48, 48, 48, 1, 1, 1, 48 ), 1, 2, 3 );
		DrawingTest.fill( p, 0, 0, 208 );
		p.i32( 5, 100 ).i32( 6, 20 );
		int[][] images = { { fromBytes, 100 }, { logo, 130 }, { offScreen, 160 } };
		for( int[] i : images ) p.op( ProgramImage.GET_STATIC, 7, 1, i[ 0 ] ).i32( 4, i[ 1 ] ).op( ProgramImage.CALL, 12, 2, 7, 4, 5, 6 );
		p.op( ProgramImage.RETURN );
		DrawingTest.onDone( p, done );

		Engine.start( p.bytes( main ) );
		Engine.await( done, 1 );
		assertEquals( 16, Engine.get( logoWidth ) );
		assertEquals( 15, Engine.get( clipWidth ) );		// the clip is cut to the buffer's bounds, which stay whole
		assertEquals( 20, Engine.get( boundsWidth ) );
		int[][] expected = { { 101, 101, BLUE }, { 106, 101, GREEN }, { 131, 101, 0xFFFFFF }, { 162, 102, 0 }, { 170, 105, 0xFFFFFF },
				{ 170, 112, 0 }, { 185, 105, 0 } };
		DrawingTest.pixels( expected );
	}

	@Test
	public void spritesAreDrawnWithAlphaRotationAndMirror() throws Exception
	{
		ProgramImage p = new ProgramImage();
		int bytes = p.type( 4, 0, 1 );
		int done = p.staticField( 1 ), width = p.staticField( 1 );
		int[][] sprites = { { p.staticField( 48 ), 10, 255, 0 }, { p.staticField( 48 ), 30, 255, 16 }, { p.staticField( 48 ), 50, 255, 1 },
				{ p.staticField( 48 ), 70, 0, 0 }, { p.staticField( 48 ), 90, 128, 0 } };	// static, x, alpha (0: not drawn), transform (none, mirror, 90 degrees)

		// main (layerProgram): r6 image, r7 sprite, r8 PNG
		int main = DrawingTest.layerProgram( p, 48, 48, 64 );
		image( p, 6, 8, bytes, png( 8, 4, BLUE, GREEN ) );
		for( int[] s : sprites ) p.op( ProgramImage.NEW, 7, 4, 2, 6 ).op( ProgramImage.PUT_STATIC, 1, s[ 0 ], 7 );
		p.op( ProgramImage.CALL, 1, 7, 4 ).op( ProgramImage.PUT_STATIC, 1, width, 4 );
		DrawingTest.finish( p );

		// onPaint(layer r1, buffer r2, rect r3): r4-r7 ints, r8 sprite; the sprites at y 10
		p.method( p.frame( 48, 48, 48, 1, 1, 1, 1, 48 ), 1, 2, 3 );
		DrawingTest.fill( p, 0, 0, 208 );
		for( int[] s : sprites )
		{
			p.op( ProgramImage.GET_STATIC, 8, 1, s[ 0 ] ).i32( 4, s[ 1 ] ).i32( 5, 10 ).i32( 6, s[ 2 ] ).i32( 7, s[ 3 ] );
			p.op( ProgramImage.CALL, 18, 2, 8, 4, 5, 6, 7 );
		}
		p.op( ProgramImage.RETURN );
		DrawingTest.onDone( p, done );

		Engine.start( p.bytes( main ) );
		Engine.await( done, 1 );
		assertEquals( 8, Engine.get( width ) );
		int[][] expected = { { 11, 11, BLUE }, { 15, 11, GREEN }, { 31, 11, GREEN }, { 35, 11, BLUE }, { 51, 11, BLUE }, { 51, 15, GREEN },
				{ 55, 11, 0 }, { 71, 11, 0 }, { 91, 11, 0x000080 } };
		DrawingTest.pixels( expected );
	}

	@Test
	public void aRotatedImageSpriteStaysRotatedAtFullAlphaAndAfterAnInvisibleDraw() throws Exception
	{
		ProgramImage p = new ProgramImage();
		int done = p.staticField( 1 );
		DrawingTest.start( p, p.method( p.frame( 1 ) ), done, 1 );		// the host's images, for the calls below
		byte[] png = png( 8, 4, BLUE, GREEN );
		Sprite hidden = new Sprite( Image.createImage( png, 0, png.length ), null ), shown = new Sprite( Image.createImage( png, 0, png.length ), null );
		Image screen = Image.createImage( 40, 20 );
		CommandBuffer buffer = new CommandBuffer( 40, 20 );
		buffer.addSprite( hidden, 0, 0, 0, 0 );
		buffer.addSprite( shown, 10, 0, 128, 1 );
		buffer.addSprite( shown, 20, 0, 255, 1 );
		buffer.flush( screen.getGraphics(), new Rect( 0, 0, 40, 20 ) );
		buffer.reset();
		buffer.addSprite( hidden, 30, 0, 255, 1 );
		assertEquals( 4, hidden.width );		// turned 90 degrees as it is added
		int[] rgb = new int[ 1 ];
		screen.getRGB( rgb, 0, 1, 21, 6, 1, 1 );
		assertEquals( GREEN, rgb[ 0 ] & 0xFFFFFF );		// the one at full alpha 4x8, the green half below
	}

	/**
	 * In main (r4 r5 free): a GlyphFont of A and B (into register font) on an 8x8 image, left half blue, right half
	 * green; A is the left half, B the right, each with advance 5. Registers for the image, the PNG, chars and glyphs.
	 */
	static void font( ProgramImage p, int font, int image, int data, int chars, int glyphs, int charArray, int byteArray, int glyphTable )
		throws IOException
	{
		image( p, image, data, byteArray, png( 8, 8, BLUE, GREEN ) );
		p.array( chars, charArray, ProgramImage.elements( 2, 'A', 'B' ) );
		p.array( glyphs, glyphTable, ProgramImage.elements( 0, 0, 0 ), glyph( 0 ), glyph( 4 ) );	// two rows
		p.i32( 4, 8 ).op( ProgramImage.NEW, font, 1, 5, image, chars, glyphs, 4 );
	}

	/** In main: an ImageBuffer of a PNG (into register image, its bytes in register data, r4 r5 free). */
	static void image( ProgramImage p, int image, int data, int byteArray, byte[] png )
	{
		int[] values = new int[ png.length ];
		for( int i = 0; i < png.length; i++ ) values[ i ] = png[ i ];
		p.array( data, byteArray, ProgramImage.elements( 1, values ) );
		p.i32( 4, 0 ).i32( 5, png.length ).op( ProgramImage.NEW, image, 3, 2, data, 4, 5 );
	}

	/** A PNG of w x h pixels: the left half in one colour, the right half in another. */
	static byte[] png( int w, int h, int left, int right ) throws IOException
	{
		BufferedImage image = new BufferedImage( w, h, BufferedImage.TYPE_INT_RGB );
		for( int x = 0; x < w; x++ ) for( int y = 0; y < h; y++ ) image.setRGB( x, y, x < w / 2 ? left : right );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write( image, "png", out );
		return out.toByteArray();
	}

	/** A glyph record: one part, advance 5, the 4x8 region at (x, 0) drawn at offset (0, 0). */
	static byte[] glyph( int x )
	{
		long part = (long) x << 30 | 3 << 15 | 7 << 10;		// x 10 bits, y 10, width-1 5, height-1 5, dx 5, dy 5
		return ProgramImage.elements( 1, 1, 5, 0, 0, (int) ( part >> 32 ), (int) ( part >> 24 ), (int) ( part >> 16 ), (int) ( part >> 8 ), (int) part );
	}
}
