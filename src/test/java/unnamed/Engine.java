package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

import com.garsazo.dotama.bootstrap.AEEMidlet;

/**
 * Runs a program image on the real engine: MicroEmulator without a window starts AEEMidlet, whose GameCanvas reads
 * /x.bin - here the test's image, written into the test classes (before the shipped one) until the canvas has read it.
 */
final class Engine
{
	static BytecodeInterpreter game;

	/** Starts the image; options go to MicroEmulator before the MIDlet (e.g. --propertiesjad file). */
	static void start( byte[] image, String... options ) throws Exception
	{
		File x = launch( image, options );
		try
		{
			waitFor( () -> GameLoop.instance != null );
			game = GameCanvas.instance.game;
			waitFor( () -> game.classes[ 1 ] != null );	// the loader has run
		}
		finally
		{
			x.delete();
		}
	}

	/** Writes the image as x.bin and starts AEEMidlet on it; the caller deletes the returned file once it is read. */
	static File launch( byte[] image, String... options ) throws Exception
	{
		File x = new File( new File( Engine.class.getResource( "Engine.class" ).toURI() ).getParentFile().getParentFile(), "x.bin" );
		FileOutputStream out = new FileOutputStream( x );
		out.write( image );
		out.close();
		String[] args = { "--appclassloader", "system", "--resizableDevice", "208", "208", AEEMidlet.class.getName() };
		String[] all = new String[ options.length + args.length ];
		System.arraycopy( options, 0, all, 0, options.length );
		System.arraycopy( args, 0, all, options.length, args.length );
		Headless.main( all );
		return x;
	}

	/** Ends the program as the MIDlet's destroyApp does, unless it has ended already. */
	static void stop() throws InterruptedException
	{
		AEEMidlet midlet = AEEMidlet.instance;
		if( midlet != null ) midlet.destroyApp( true );
		waitFor( () -> AEEMidlet.instance == null );
	}

	/** Static field i of the program's class 1. */
	static int get( int field )
	{
		return game.classes[ 1 ].staticFieldValues[ field ];
	}

	static void set( int field, int value )
	{
		game.classes[ 1 ].staticFieldValues[ field ] = value;
	}

	/** The native object or array a static field refers to. */
	static Object object( int field, boolean array )
	{
		return array ? game.objects[ get( field ) ] : game.references[ get( field ) ];
	}

	/** Waits (up to 10 s) until static field has this value. */
	static void await( int field, int value ) throws InterruptedException
	{
		waitFor( () -> get( field ) == value );
		assertEquals( value, get( field ) );
	}

	static void waitFor( BooleanSupplier done ) throws InterruptedException
	{
		for( int i = 0; i < 400 && ! done.getAsBoolean(); i++ ) Thread.sleep( 25 );
		assertTrue( done.getAsBoolean() );
	}

	static int pixel( int x, int y )
	{
		Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		int[] rgb = new int[ 1 ];
		if( screen != null ) screen.getRGB( rgb, 0, 1, x, y, 1, 1 );
		return rgb[ 0 ] & 0xFFFFFF;
	}
}
