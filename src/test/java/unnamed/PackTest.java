package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.Deflater;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The resource pack /res + /data0 (written into the test classes for each test): entries retained, looked up and
 * released by id, a stripped PNG rebuilt, strings, an animation sequence, and the status panel shown while loading.
 */
public class PackTest
{
	static final int CHUNK = 13, IMAGE = 15, STRINGS = 1, BYTES = 17, WIDE = 18, ANIMATION = 20;
	static final int BLUE = DrawingTest.BLUE, GREEN = DrawingTest.GREEN;

	private File res, data;

	@Before
	public void writePack() throws Exception
	{
		byte[] png = strippedPng();
		byte[] frame = concat( bytes( 1, 0, 0, 2 ), bits( 4, 2, 10, 20, 10, 120, 9, 30, 9, 20 ), bits( 4, 0, 10, 60, 10, 120, 16, IMAGE ) );
		// sections: 1 the header (id count, data files and their offsets); 2 a group (its id is its members' kind, flags
		// 1 inline, 4 one size for all, 8 a link loaded with the entry; size, data offset, first id, count, then per
		// entry link, size, inline data); little-endian numbers. Strings: mode 0 bytes or 1 UTF-16, byte count, text.
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		section( pack, 1, bytes( 0, 24, 0, 1, 0, 0, 0, png.length, png.length >> 8, 0 ) );	// 24 ids, one data file
		section( pack, 2, bytes( 9, 0, 0, 0, 0, CHUNK, 0, 1, 0, png.length, png.length >> 8 ) );		// raw bytes in /data0
		section( pack, 2, bytes( 2, 1 | 4 | 8, 1, 0, IMAGE, 0, 1, 0, CHUNK, 0, 0 ) );					// an image of the chunk
		section( pack, 2, bytes( 1, 1, BYTES, 0, 2, 0, 7, 0, 0, 4, 0, 'P', 'a', 'c', 'k', 7, 0, 1, 4, 0, 'Z', 0, 'z', 0 ) );
		section( pack, 2, concat( bytes( 3, 1 | 8, ANIMATION, 0, 1, 0, IMAGE, 0, frame.length, 0 ), frame ) );	// uses the image
		File classes = new File( Engine.class.getResource( "Engine.class" ).toURI() ).getParentFile().getParentFile();
		res = write( new File( classes, "res" ), pack.toByteArray() );
		data = write( new File( classes, "data0" ), png );
	}

	@After
	public void stop() throws Exception
	{
		Engine.stop();
		res.delete();
		data.delete();
	}

	@Test
	public void entriesAreRetainedLookedUpAndReleasedById() throws Exception
	{
		ProgramImage p = new ProgramImage();
		int done = p.staticField( 1 ), layer = p.staticField( 48 ), image = p.staticField( 48 ), bytes = p.staticField( 48 );
		int wide = p.staticField( 48 ), released = p.staticField( 48 );
		int main = loadingProgram( p, layer );

		// onPaint(layer r1, buffer r2, rect r3): r4 r5 r6 ints, r7 image
		p.method( p.frame( 48, 48, 48, 1, 1, 1, 48 ), 1, 2, 3 );
		DrawingTest.fill( p, 0, 0, 208 );
		p.op( ProgramImage.GET_STATIC, 7, 1, image ).i32( 5, 100 ).i32( 6, 20 ).op( ProgramImage.CALL, 12, 2, 7, 5, 5, 6 );
		p.op( ProgramImage.RETURN );

		// method 2, once the loop runs (r1 int, r2-r5 objects)
		p.method( p.frame( 1, 48, 48, 48, 48 ) );
		lookUp( p, IMAGE, 3, image );
		lookUp( p, STRINGS, 0, 0 );
		lookUp( p, BYTES, 8, bytes );
		lookUp( p, WIDE, 8, wide );
		p.i32( 1, IMAGE ).op( ProgramImage.SYSTEM, 6, 2, 1 );			// release the image
		p.i32( 1, STRINGS ).op( ProgramImage.SYSTEM, 6, 3, 1 );		// the next retain drops what was released
		p.i32( 1, IMAGE ).op( ProgramImage.SYSTEM, 6, 1, 1, 2 ).op( ProgramImage.PUT_STATIC, 1, released, 2 );
		repaintAndFinish( p, layer );
		DrawingTest.onDone( p, done );

		Engine.start( p.bytes( main ) );
		Engine.await( done, 1 );
		assertEquals( "Pack", ( (StringValue) Engine.object( bytes, false ) ).text );
		assertEquals( "Zz", ( (StringValue) Engine.object( wide, false ) ).text );
		assertEquals( 0, Engine.get( released ) );
		DrawingTest.pixels( new int[][] { { 100, 100, BLUE }, { 101, 101, BLUE }, { 102, 100, GREEN }, { 103, 101, GREEN }, { 104, 100, 0 } } );
	}

	@Test
	public void anAnimationFrameDrawsItsCommandsAndObjects() throws Exception
	{
		ProgramImage p = new ProgramImage();
		int shorts = p.type( 5, 0, 1 ), frameTable = p.type( 5, 0, 2 ), objects = p.type( 48, 0, 1 );
		int done = p.staticField( 1 ), layer = p.staticField( 48 ), animation = p.staticField( 48 ), frames = p.staticField( 1 );
		int main = loadingProgram( p, layer );

		// onPaint(layer r1, buffer r2, rect r3): r4 r5 r6 ints, r7 animation
		p.method( p.frame( 48, 48, 48, 1, 1, 1, 48 ), 1, 2, 3 );
		DrawingTest.fill( p, 0, 0, 208 );
		p.op( ProgramImage.GET_STATIC, 7, 1, animation ).i32( 4, 0 ).op( ProgramImage.CALL, 1, 7, 4, 2 ).op( ProgramImage.RETURN );

		// method 2 (r1 int, r2-r5 objects, r6 array, r7 int): frame 0 has a rectangle, colourless (magenta), and the image
		p.method( p.frame( 1, 48, 48, 48, 48, 64, 1 ) );
		lookUp( p, ANIMATION, 18, animation );
		p.op( ProgramImage.GET, 6, 3, 1 ).op( LENGTH, 1, 6 ).op( ProgramImage.PUT_STATIC, 1, frames, 1 );
		p.op( ProgramImage.GET, 6, 3, 3 ).i32( 1, 5 ).i32( 7, 0 ).op( ARRAY_SET, 6, 1, 7 );	// the rectangle's colour: green
		p.i32( 1, 6 ).i32( 7, 0xFF00 ).op( ARRAY_SET, 6, 1, 7 );
		p.op( ProgramImage.GET, 6, 3, 2 ).op( ProgramImage.SET, 3, 2, 6 );						// the objects, back as they were
		repaintAndFinish( p, layer );
		DrawingTest.onDone( p, done );

		Engine.start( p.bytes( main ) );
		Engine.await( done, 1 );
		assertEquals( 1, Engine.get( frames ) );
		DrawingTest.pixels( new int[][] { { 25, 125, GREEN }, { 55, 125, 0 }, { 60, 120, BLUE }, { 62, 121, GREEN }, { 65, 125, 0 } } );
	}

	@Test
	public void theStatusPanelShowsWhileTheLoaderReads() throws Exception
	{
		ProgramImage p = new ProgramImage();
		int chars = p.type( 3, 0, 1 ), bytes = p.type( 4, 0, 1 ), glyphs = p.type( 4, 0, 2 );
		int done = p.staticField( 1 );

		// main: r1 rect, r2-r5 ints, r6 image, r7 font, r8 text or event, r9 chars, r10 glyphs, r11 PNG
		int main = p.method( p.frame( 48, 1, 1, 1, 1, 48, 48, 48, 64, 64, 64 ) );
		p.i32( 2, 0 ).i32( 3, 190 ).i32( 4, 208 ).i32( 5, 18 ).op( ProgramImage.NEW, 1, 5, 2, 2, 3, 4, 5 ).op( NATIVE_STATIC_SET, 9, 11, 1 );
		TextImageTest.font( p, 7, 6, 11, 9, 10, chars, bytes, glyphs );
		p.op( NATIVE_STATIC_SET, 9, 10, 7 ).string( 8, "AB" ).op( NATIVE_STATIC_SET, 9, 9, 8 );
		p.i32( 2, 0xFFFF00 ).op( NATIVE_STATIC_SET, 9, 12, 2 );									// yellow
		DrawingTest.whenDone( p, 8, 1, 2 );

		// method 1, once the loop runs: loads the image, whose data the loader reads from /data0
		p.method( p.frame( 1 ) );
		p.i32( 1, IMAGE ).op( ProgramImage.SYSTEM, 6, 3, 1 ).i32( 1, 1 ).op( ProgramImage.PUT_STATIC, 1, done, 1 ).op( ProgramImage.RETURN );

		Engine.start( p.bytes( main ) );
		Engine.await( done, 1 );
		// the text centred at the top of the panel: A at x 98, B at 104
		DrawingTest.pixels( new int[][] { { 2, 195, 0xFFFF00 }, { 99, 191, BLUE }, { 102, 191, 0xFFFF00 }, { 105, 191, GREEN } } );
	}

	static final int LENGTH = 56, ARRAY_SET = 54, NATIVE_STATIC_SET = 84;

	/**
	 * main (layerProgram; r6 int, r7 r8 objects): keeps the layer in static field layer; method 1 paints it, method 2
	 * runs once the loop (and with it the pack) has started, repaintAndFinish() ends it, and onDone() is method 3.
	 */
	static int loadingProgram( ProgramImage p, int layer )
	{
		int main = DrawingTest.layerProgram( p, 1, 48, 48 );
		p.op( ProgramImage.PUT_STATIC, 1, layer, 2 );
		DrawingTest.whenDone( p, 3, 2, 4 );
		return main;
	}

	/** Ends method 2 (r2-r5 free): repaints the layer, then done. */
	static void repaintAndFinish( ProgramImage p, int layer )
	{
		p.op( ProgramImage.GET_STATIC, 4, 1, layer ).op( ProgramImage.GET, 5, 4, 3 );
		DrawingTest.repaint( p, 2, 4, 5 );
		DrawingTest.post( p, 2, 3 );
		p.op( ProgramImage.RETURN );
	}

	/** In method 2: retains id and, unless kind is 0, looks it up and keeps the object of that kind in static field. */
	static void lookUp( ProgramImage p, int id, int kind, int field )
	{
		p.i32( 1, id ).op( ProgramImage.SYSTEM, 6, 3, 1 );
		if( kind != 0 ) p.op( ProgramImage.SYSTEM, 6, 1, 1, 2 ).op( UNBOX, 3, 2, 48, kind ).op( ProgramImage.PUT_STATIC, 1, field, 3 );
	}

	static final int UNBOX = 79;

	/** A 4x2 image stripped as PngDecoder reads it (flags: palette and data chunks; width, height): blue, then green columns. */
	static byte[] strippedPng()
	{
		byte[] rows = { 0, 0, 0, 1, 1, 0, 0, 0, 1, 1 };		// each row: filter 0, palette indexes
		Deflater deflater = new Deflater();
		deflater.setInput( rows );
		deflater.finish();
		byte[] idat = new byte[ 64 ];
		int n = deflater.deflate( idat );
		return concat( bytes( 0x24, 0, 4, 0, 2, 0, 0, 0, 6, 0, 0, 255, 0, 255, 0, 0, 0, 0, n ), java.util.Arrays.copyOf( idat, n ) );
	}

	/** A pack section: type, length (32-bit little-endian), data. */
	static void section( ByteArrayOutputStream out, int type, byte[] data )
	{
		out.write( type );
		for( int i = 0; i < 32; i += 8 ) out.write( data.length >> i );
		out.write( data, 0, data.length );
	}

	/** Bit fields, most significant bit first, as pairs of width and value; the last byte padded with zeros. */
	static byte[] bits( int... fields )
	{
		long all = 0;
		int count = 0;
		for( int i = 0; i < fields.length; i += 2, count += fields[ i - 2 ] ) all = all << fields[ i ] | fields[ i + 1 ] & ( ( 1L << fields[ i ] ) - 1 );
		byte[] out = new byte[ ( count + 7 ) / 8 ];
		all <<= out.length * 8 - count;
		for( int i = 0; i < out.length; i++ ) out[ i ] = (byte) ( all >> ( 8 * ( out.length - 1 - i ) ) );
		return out;
	}

	static byte[] bytes( int... values )
	{
		byte[] out = new byte[ values.length ];
		for( int i = 0; i < values.length; i++ ) out[ i ] = (byte) values[ i ];
		return out;
	}

	static byte[] concat( byte[]... parts )
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for( byte[] part : parts ) out.write( part, 0, part.length );
		return out.toByteArray();
	}

	private static File write( File file, byte[] content ) throws Exception
	{
		FileOutputStream out = new FileOutputStream( file );
		out.write( content );
		out.close();
		return file;
	}
}
