/*
 * Exercises the interpreter and MIDlet end to end. A headless emulator runs the shipped
 * StartImage, and the test reads screen pixels and sends keys. Small ProgramImage programs check
 * that a missing virtual method and an array cast give the expected entries in errorMessages, and
 * that a truncated image shuts the MIDlet down.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

import com.garsazo.dotama.bootstrap.AEEMidlet;

public class GameCanvasTest
{
	@Test
	public void shippedImageDrawsChangesOnAKeyAndExits() throws Exception
	{
		// The system class loader lets this test read the same AEEMidlet.instance and
		// GameLoop.finished that the running MIDlet sets.
		Headless.main( new String[] { "--appclassloader", "system", "--resizableDevice", "208", "208", AEEMidlet.class.getName() } );

		waitForPixel( 100, 100, StartImage.RED );
		// (10,10) lies outside the square, which spans 24..183, so it stays black.
		assertEquals( 0x000000, pixel( 10, 10 ) );

		DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
		Thread.sleep( 100 );	// GameLoop.recordEvent drops keys closer than 50 ms to the last one (its start counts)
		keys.keyPressed( '5' );
		waitForPixel( 100, 100, StartImage.BLUE );

		Thread.sleep( 100 );
		keys.keyPressed( '0' );
		// Polls for up to 100 × 50 ms = 5 s for the MIDlet to clear its instance after the exit
		// key.
		for( int i = 0; i < 100 && AEEMidlet.instance != null; i++ ) Thread.sleep( 50 );
		assertNull( AEEMidlet.instance );
		assertTrue( GameLoop.finished );
	}

	@Test
	public void aMissingVirtualMethodStopsTheProgramWithItsMessage()
	{
		ProgramImage p = new ProgramImage();
		int main = p.method( p.frame( 16 ) );
		// Creates a class-1 object, then calls selector 5 on it; only selector 0 is defined below,
		// so the lookup fails.
		p.op( ProgramImage.NEW_OBJECT, 1, 1, 0 ).op( ProgramImage.VIRTUAL, 5, 1 ).op( ProgramImage.RETURN );
		p.virtualMethod( 0, p.frame() );
		p.op( ProgramImage.RETURN );

		BytecodeInterpreter game = new BytecodeInterpreter();
		game.loadChunks( new ByteArrayInputStream( p.bytes( main ) ) );
		// Runs the loader chunk first; runEntry is only reached if loading returned error 0.
		int error = game.execute( game.lastChunk, -1 );
		if( error == 0 ) error = game.runEntry();
		assertEquals( "virtual method not found", BytecodeInterpreter.errorMessages[ error ] );
	}

	@Test
	public void anArrayOfTheClassCastsToAnotherArrayTypeOfIt()
	{
		ProgramImage p = new ProgramImage();
		p.type( 1, 0, 1 );
		int objects = p.type( 16, 1, 1 ), alike = p.type( 16, 1, 1 );
		// main: r1 int, r2 r3 arrays
		int main = p.method( p.frame( 1, 64, 64 ) );
		// r1 = 2 is the array length; the cast target has the same kind, base and dimensions as
		// the source.
		p.i32( 1, 2 ).op( NEW_ARRAY, 2, objects, 1 ).op( ARRAY_CAST, 3, 2, alike ).op( ProgramImage.RETURN );

		BytecodeInterpreter game = new BytecodeInterpreter();
		game.loadChunks( new ByteArrayInputStream( p.bytes( main ) ) );
		assertEquals( 0, game.execute( game.lastChunk, -1 ) );
		assertEquals( "none", BytecodeInterpreter.errorMessages[ game.runEntry() ] );
	}

	static final int NEW_ARRAY = 51, ARRAY_CAST = 57;

	@Test
	public void aProgramImageCutShortEndsTheMidletWithItsError() throws Exception
	{
		ProgramImage p = new ProgramImage();
		int main = p.method( p.frame() );
		p.op( ProgramImage.RETURN );
		byte[] image = p.bytes( main );
		File x = Engine.launch( Arrays.copyOf( image, image.length - 4 ) );	// the loader chunk ends early
		try
		{
			Engine.waitFor( () -> AEEMidlet.instance == null );
		}
		finally
		{
			x.delete();
		}
	}

	private static void waitForPixel( int x, int y, int rgb ) throws InterruptedException
	{
		// Gives the display up to 5 s to reach the colour, then asserts in hex so a mismatch reads
		// clearly.
		for( int i = 0; i < 100 && pixel( x, y ) != rgb; i++ ) Thread.sleep( 50 );
		assertEquals( Integer.toHexString( rgb ), Integer.toHexString( pixel( x, y ) ) );
	}

	private static int pixel( int x, int y )
	{
		Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		int[] rgb = new int[ 1 ];
		if( screen != null ) screen.getRGB( rgb, 0, 1, x, y, 1, 1 );
		// Masks off alpha; with no display image, rgb stays 0 and reads as black.
		return rgb[ 0 ] & 0xFFFFFF;
	}
}
