package unnamed;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The program image shipped as /x.bin: a full-screen layer painted black with a red 160x160 square at (24,24);
 * key '0' ends the program (ScriptVm 10/2), any other key toggles the square between red and blue.
 * Run main to write src/main/resources/x.bin (or the path given).
 */
final class StartImage
{
	static final int RED = 0xFF0000, BLUE = 0x0000FF;

	static byte[] build()
	{
		ProgramImage p = new ProgramImage();
		int colour = p.staticField( 1 );

		// main: r1 rect, r2 layer, r3 delegate, r4 marker, r5 r6 ints
		int main = p.method( p.frame( 48, 48, 48, 48, 1, 1 ) );
		int paint = 1, key = 2;
		p.i32( 5, 0 ).i32( 6, 208 ).op( ProgramImage.NEW, 1, 5, 2, 5, 5, 6, 6 );		// rect = new Rect(0, 0, 208, 208)
		p.op( ProgramImage.SYSTEM, 10, 4, 1, 2 );									// layer = createLayer(rect)
		p.op( ProgramImage.GET, 3, 2, 6 ).op( ProgramImage.CALL, 9, 3, 1, paint );	// layer's paint delegate -> onPaint
		p.op( ProgramImage.GET, 3, 2, 7 ).op( ProgramImage.CALL, 9, 3, 1, key );		// layer's key delegate -> onKey
		p.i32( 5, 1 ).op( ProgramImage.SYSTEM, 10, 6, 5 );							// setLayersActive(true)
		p.i32( 5, RED ).op( ProgramImage.PUT_STATIC, 1, colour, 5 );
		repaint( p, 4, 2, 1 );
		p.op( ProgramImage.SYSTEM, 10, 1, 5, ProgramImage.RETURN );				// run the loop, then return

		// onPaint(layer r1, buffer r2, rect r3): r4 colour, r5 r6 ints
		p.method( p.frame( 48, 48, 48, 1, 1, 1 ), 1, 2, 3 );
		p.i32( 4, 0 ).op( ProgramImage.CALL, 3, 2, 4 );
		p.i32( 5, 0 ).i32( 6, 208 ).op( ProgramImage.CALL, 9, 2, 5, 5, 6, 6 );		// fill the layer black
		p.op( ProgramImage.GET_STATIC, 4, 1, colour ).op( ProgramImage.CALL, 3, 2, 4 );
		p.i32( 5, 24 ).i32( 6, 160 ).op( ProgramImage.CALL, 9, 2, 5, 5, 6, 6 );		// the square
		p.op( ProgramImage.RETURN );

		// onKey(layer r1, mode r2, key r3, held r4): r5 r6 ints, r7 rect, r8 marker
		p.method( p.frame( 48, 1, 1, 2, 1, 1, 48, 48 ), 1, 2, 3, 4 );
		p.i32( 5, '0' ).op( ProgramImage.EQUAL, 6, 3, 5 );
		int other = p.jump( ProgramImage.JUMP_UNLESS, 6 );
		p.op( ProgramImage.SYSTEM, 10, 2, ProgramImage.RETURN );					// '0': exit
		p.land( other );
		p.op( ProgramImage.GET_STATIC, 5, 1, colour ).i32( 6, RED ^ BLUE ).op( ProgramImage.XOR, 5, 5, 6 );
		p.op( ProgramImage.PUT_STATIC, 1, colour, 5 );
		p.op( ProgramImage.GET, 7, 1, 3 );											// the layer's rect
		repaint( p, 8, 1, 7 );
		p.op( ProgramImage.RETURN );
		return p.bytes( main );
	}

	/** marker = new MarkerOp(layer); marker.area = rect; post(marker): repaints rect of layer. */
	private static void repaint( ProgramImage p, int marker, int layer, int rect )
	{
		p.op( ProgramImage.NEW, marker, 13, 12, layer ).op( ProgramImage.SET, marker, 1, rect );
		p.op( ProgramImage.SYSTEM, 10, 3, marker );
	}

	public static void main( String[] args ) throws IOException
	{
		FileOutputStream out = new FileOutputStream( args.length > 0 ? args[ 0 ] : "src/main/resources/x.bin" );
		out.write( build() );
		out.close();
	}
}
