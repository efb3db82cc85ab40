package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Layers and their command lists painted on repaint events, and rectangles; the painting programs the other tests share. */
public class DrawingTest
{
	static final int INCREMENT = 19, RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00;

	@After
	public void stop() throws Exception
	{
		Engine.stop();
	}

	@Test
	public void layersPaintTheirCommandListsInZOrderOnceForOverlappingRepaints() throws Exception
	{
		ProgramImage p = new ProgramImage();
		int done = p.staticField( 1 ), paints = p.staticField( 1 );

		// main: r1 rect, r2 r3 r4 layers A (full screen), B (bottom strip), C; r5 delegate, marker or event; r6-r9 ints, r10 rect
		int main = p.method( p.frame( 48, 48, 48, 48, 48, 1, 1, 1, 1, 48 ) );
		p.i32( 6, 0 ).i32( 7, 208 ).i32( 8, 180 ).i32( 9, 28 );
		p.op( ProgramImage.NEW, 1, 5, 2, 6, 6, 7, 7 ).op( ProgramImage.SYSTEM, 10, 4, 1, 2 );
		p.op( ProgramImage.NEW, 10, 5, 2, 6, 8, 7, 9 ).op( ProgramImage.SYSTEM, 10, 4, 10, 3 );
		p.op( ProgramImage.SYSTEM, 10, 4, 1, 4 );
		for( int layer = 2; layer <= 4; layer++ ) p.op( ProgramImage.GET, 5, layer, 6 ).op( ProgramImage.CALL, 9, 5, 1, layer - 1 );
		p.i32( 8, 1 ).op( ProgramImage.SYSTEM, 10, 6, 8 );		// setLayersActive(true)
		p.op( ProgramImage.CALL, 1, 2, 8 );						// A.setZOrder(1): A above B and C
		p.op( ProgramImage.SYSTEM, 10, 5, 4 );					// removeLayer(C)
		p.i32( 8, 120 ).op( ProgramImage.NEW, 1, 5, 2, 6, 6, 7, 8 );
		repaint( p, 5, 2, 1 );									// A (0, 0, 208, 120)
		p.i32( 8, 100 ).i32( 9, 108 ).op( ProgramImage.NEW, 10, 5, 2, 6, 8, 7, 9 );
		repaint( p, 5, 2, 10 );									// A (0, 100, 208, 108)
		whenDone( p, 5, 4, 6 );

		// onPaint A (layer r1, buffer r2, rect r3): r4-r7 ints, r8 rect
		p.method( p.frame( 48, 48, 48, 1, 1, 1, 1, 48 ), 1, 2, 3 );
		p.op( ProgramImage.GET_STATIC, 4, 1, paints ).op( INCREMENT, 4 ).op( ProgramImage.PUT_STATIC, 1, paints, 4 );
		fill( p, 0, 0, 208 );
		fill( p, RED, 10, 40 );
		p.i32( 4, GREEN ).op( ProgramImage.CALL, 3, 2, 4 );
		p.i32( 5, 60 ).i32( 6, 10 ).i32( 7, 40 ).op( ProgramImage.CALL, 1, 2, 5, 6, 7, 7 );		// rect (60, 10, 40, 40)
		p.i32( 5, 10 ).i32( 6, 150 ).i32( 7, 100 ).op( ProgramImage.CALL, 15, 2, 5, 6, 7, 6 );	// line (10, 150)-(100, 150)
		p.i32( 5, 150 ).i32( 6, 20 ).op( ProgramImage.CALL, 20, 2, 5, 5, 6 );					// the 16x16 white logo at (150, 150)
		p.i32( 5, 100 ).op( ProgramImage.CALL, 10, 2, 5, 5 );
		fill( p, BLUE, 0, 10 );																// translated: (100, 100, 10, 10)
		p.i32( 5, -100 ).op( ProgramImage.CALL, 10, 2, 5, 5 );
		p.i32( 5, 150 ).i32( 6, 10 ).i32( 7, 20 ).op( ProgramImage.NEW, 8, 5, 2, 5, 6, 7, 7 );
		p.op( ProgramImage.CALL, 7, 2, 8 );													// clip (150, 10, 20, 20)
		p.i32( 4, 0xFFFFFF ).op( ProgramImage.CALL, 3, 2, 4 );
		p.i32( 5, 140 ).i32( 6, 0 ).i32( 7, 60 ).op( ProgramImage.CALL, 9, 2, 5, 6, 7, 7 );
		p.op( ProgramImage.RETURN );

		// onPaint B and C: all yellow, all magenta
		p.method( p.frame( 48, 48, 48, 1, 1, 1 ), 1, 2, 3 );
		fill( p, YELLOW, 0, 208 );
		p.op( ProgramImage.RETURN );
		p.method( p.frame( 48, 48, 48, 1, 1, 1 ), 1, 2, 3 );
		fill( p, 0xFF00FF, 0, 208 );
		p.op( ProgramImage.RETURN );
		onDone( p, done );

		Engine.start( p.bytes( main ) );
		Engine.await( done, 1 );
		assertEquals( 1, Engine.get( paints ) );
		int[][] expected = { { 30, 30, RED }, { 60, 30, GREEN }, { 80, 30, 0 }, { 50, 150, GREEN }, { 50, 152, 0 },
				{ 155, 155, 0xFFFFFF }, { 105, 105, BLUE }, { 155, 15, 0xFFFFFF }, { 145, 5, 0 }, { 175, 15, 0 }, { 100, 190, 0 } };	// the last: A above B
		pixels( expected );
	}

	@Test
	public void aClipInALayerAwayFromTheOriginIsInTheLayersCoordinates() throws Exception
	{
		ProgramImage p = new ProgramImage();
		int done = p.staticField( 1 );

		// main: r1 rect, r2 layer, r3 delegate or event, r4 r5 ints; the layer at (120, 120, 80, 80)
		int main = p.method( p.frame( 48, 48, 48, 1, 1 ) );
		p.i32( 4, 120 ).i32( 5, 80 ).op( ProgramImage.NEW, 1, 5, 2, 4, 4, 5, 5 ).op( ProgramImage.SYSTEM, 10, 4, 1, 2 );
		p.op( ProgramImage.GET, 3, 2, 6 ).op( ProgramImage.CALL, 9, 3, 1, 1 ).i32( 4, 1 ).op( ProgramImage.SYSTEM, 10, 6, 4 );
		finish( p );

		// onPaint(layer r1, buffer r2, rect r3): r4-r6 ints, r7 rect; clip (0, 0, 40, 40), then the whole layer red
		p.method( p.frame( 48, 48, 48, 1, 1, 1, 48 ), 1, 2, 3 );
		p.i32( 5, 0 ).i32( 6, 40 ).op( ProgramImage.NEW, 7, 5, 2, 5, 5, 6, 6 ).op( ProgramImage.CALL, 7, 2, 7 );
		fill( p, RED, 0, 80 );
		p.op( ProgramImage.RETURN );
		onDone( p, done );

		Engine.start( p.bytes( main ) );
		Engine.await( done, 1 );
		pixels( new int[][] { { 125, 125, RED }, { 158, 158, RED }, { 162, 162, 0xFFFFFF } } );
	}

	@Test
	public void rectanglesCombineMoveAndCompare() throws Exception
	{
		ProgramImage p = new ProgramImage();
		int done = p.staticField( 1 ), overlap = p.staticField( 1 ), inside = p.staticField( 1 ), outside = p.staticField( 1 );
		int same = p.staticField( 1 ), centred = p.staticField( 1 ), text = p.staticField( 48 );

		// main: r1 r2 r3 rects, r4-r7 ints, r8 string
		int main = p.method( p.frame( 48, 48, 48, 1, 1, 1, 1, 48 ) );
		p.i32( 4, 10 ).i32( 5, 20 ).i32( 6, 30 ).i32( 7, 40 ).op( ProgramImage.NEW, 1, 5, 2, 4, 5, 6, 7 );
		p.i32( 4, 0 ).i32( 5, 5 ).op( ProgramImage.NEW, 2, 5, 2, 4, 4, 5, 5 );
		p.op( ProgramImage.CALL, 12, 1, 2 );												// r1 = union: (0, 0, 40, 60)
		p.op( ProgramImage.SYSTEM, 5, 1, 1, 2, 4 ).op( ProgramImage.PUT_STATIC, 1, overlap, 4 );
		p.op( ProgramImage.SYSTEM, 5, 2, 2, 1, 4 ).op( ProgramImage.PUT_STATIC, 1, inside, 4 );
		p.op( ProgramImage.SYSTEM, 5, 2, 1, 2, 4 ).op( ProgramImage.PUT_STATIC, 1, outside, 4 );
		p.op( ProgramImage.CALL, 13, 1, 5, 5 );											// move by 5: (5, 5, 40, 60)
		p.i32( 6, 20 ).i32( 7, 100 ).op( ProgramImage.NEW, 3, 5, 2, 4, 4, 6, 7 ).op( ProgramImage.CALL, 16, 1, 3 );	// (5, 5, 15, 60)
		p.i32( 6, 10 ).i32( 7, -10 ).op( ProgramImage.CALL, 6, 1, 6, 7 );					// grow: (5, 5, 25, 50)
		p.op( ProgramImage.CALL, 15, 2, 1, 4 ).op( ProgramImage.GET, 4, 2, 3 ).op( ProgramImage.PUT_STATIC, 1, centred, 4 );
		p.op( ProgramImage.NEW, 3, 5, 10, 1 ).op( ProgramImage.CALL, 5, 1, 3, 4 ).op( ProgramImage.PUT_STATIC, 1, same, 4 );
		p.op( ProgramImage.CALL, 9, 1, 8 ).op( ProgramImage.PUT_STATIC, 1, text, 8 );
		start( p, main, done, 4 );
		assertEquals( "[5,5,25,50]", ( (StringValue) Engine.object( text, false ) ).text );
		assertEquals( 1, Engine.get( overlap ) );
		assertEquals( 1, Engine.get( inside ) );
		assertEquals( 0, Engine.get( outside ) );
		assertEquals( 15, Engine.get( centred ) );
		assertEquals( 1, Engine.get( same ) );
	}

	/**
	 * Starts main (r1 rect, r2 layer, r3 delegate or event, r4 r5 ints, then registers of these types): a full-screen
	 * layer painted by static method 1. finish() ends main; onDone(), written after method 1, is method 2.
	 */
	static int layerProgram( ProgramImage p, int... registers )
	{
		int[] frame = new int[ 5 + registers.length ];
		System.arraycopy( new int[] { 48, 48, 48, 1, 1 }, 0, frame, 0, 5 );
		System.arraycopy( registers, 0, frame, 5, registers.length );
		int main = p.method( p.frame( frame ) );
		p.i32( 4, 0 ).i32( 5, 208 ).op( ProgramImage.NEW, 1, 5, 2, 4, 4, 5, 5 ).op( ProgramImage.SYSTEM, 10, 4, 1, 2 );
		p.op( ProgramImage.GET, 3, 2, 6 ).op( ProgramImage.CALL, 9, 3, 1, 1 ).i32( 4, 1 ).op( ProgramImage.SYSTEM, 10, 6, 4 );
		return main;
	}

	/** Ends layerProgram's main: repaints the whole layer, then done. */
	static void finish( ProgramImage p )
	{
		repaint( p, 3, 2, 1 );
		whenDone( p, 3, 2, 4 );
	}

	/** Ends main, the last method (register free): done = 1, then the loop. Starts the image and waits for done. */
	static void start( ProgramImage p, int main, int done, int free ) throws Exception
	{
		p.i32( free, 1 ).op( ProgramImage.PUT_STATIC, 1, done, free ).op( ProgramImage.SYSTEM, 10, 1, free, ProgramImage.RETURN );
		Engine.start( p.bytes( main ) );
		Engine.await( done, 1 );
	}

	/** Checks the screen: x, y and colour (RGB) of each pixel. */
	static void pixels( int[][] expected )
	{
		for( int[] e : expected ) assertEquals( e[ 0 ] + "," + e[ 1 ], e[ 2 ], Engine.pixel( e[ 0 ], e[ 1 ] ) );
	}

	/** marker = new MarkerOp(layer); marker.area = rect; post(marker): repaints rect of layer. */
	static void repaint( ProgramImage p, int marker, int layer, int rect )
	{
		p.op( ProgramImage.NEW, marker, 13, 12, layer ).op( ProgramImage.SET, marker, 1, rect );
		p.op( ProgramImage.SYSTEM, 10, 3, marker );
	}

	/** Ends main: posts an event (into register event) whose listener is static method onDone, then runs the loop. */
	static void whenDone( ProgramImage p, int event, int onDone, int free )
	{
		post( p, event, onDone );
		p.op( ProgramImage.SYSTEM, 10, 1, free, ProgramImage.RETURN );
	}

	/** Posts an event (into register event) whose listener is static method listener. */
	static void post( ProgramImage p, int event, int listener )
	{
		p.op( ProgramImage.NEW, event, 11, 7 ).op( ProgramImage.CALL, 9, event, 1, listener ).op( ProgramImage.CALL, 1, event );
	}

	/** Static method onDone: done = 1, after every event posted before it. */
	static void onDone( ProgramImage p, int done )
	{
		p.method( p.frame( 1 ) );
		p.i32( 1, 1 ).op( ProgramImage.PUT_STATIC, 1, done, 1 ).op( ProgramImage.RETURN );
	}

	/** In a paint listener (buffer r2, r4-r6 free): colour, then fills the square (at, at, size, size). */
	static void fill( ProgramImage p, int colour, int at, int size )
	{
		p.i32( 4, colour ).op( ProgramImage.CALL, 3, 2, 4 );
		p.i32( 5, at ).i32( 6, size ).op( ProgramImage.CALL, 9, 2, 5, 5, 6, 6 );
	}
}
