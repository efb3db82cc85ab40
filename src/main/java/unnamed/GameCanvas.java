/*
 * Full-screen 208x208 canvas that shows a splash logo with a status panel, then loads the "x.bin"
 * resource into a BytecodeInterpreter on its own thread, runs it and exits the application. paint
 * draws exactly one of: splash, info panel, version box or game frame. The static ready flag is a
 * handshake: code clears it before requesting a repaint and spins until paint sets it again. Keys
 * feed GameLoop and a timed key sequence that triggers the version box, while shutdown stops the
 * music and waits for GameLoop to finish.
 */
package unnamed;

import com.garsazo.dotama.bootstrap.AEEMidlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Set by the constructor and cleared by shutdown.
	 */
	public static GameCanvas instance;
	/**
	 * Set by shutdown so that run() does not call destroyApp again.
	 */
	private static boolean exiting;

	public BytecodeInterpreter game;

	private static Image logo;
	private static boolean splashPending;		// True until the splash screen has been painted.
	public static boolean ready = true;		// True once the last requested repaint has been painted.

	private static String statusText;
	/**
	 * Status panel geometry; drawPanel replaces it with PlatformUtil.statusBounds once that is
	 * set.
	 */
	private static int panelX, panelY, panelWidth, panelHeight;

	public static boolean showingInfo;

	// Typing this key sequence quickly shows the version string.

	private static int[] cheatCode = { '8', '3', '7', '7', '4', '6', '6' };
	/**
	 * Number of keys of cheatCode matched so far.
	 */
	private static int cheatIndex = 0;
	/**
	 * Last key time in milliseconds, truncated to int; the subtraction in keyPressed still gives
	 * the right small gap across a wrap.
	 */
	private static int lastKeyTime = 0;
	private static boolean cheatActivated = false;



	public GameCanvas()
	{
		GameCanvas.instance = this;
		exiting = false;

		Display.getDisplay( AEEMidlet.instance ).setCurrent( this );
		setFullScreenMode( true );

		try
		{
			Thread.sleep( 100 );
		}
		catch( Exception e )
		{
		}

		PlatformUtil.showStatus = true;

		statusText = "Please wait...";
		PlatformUtil.currentFont = null;
		panelX = 0;
		// Bottom strip one font line high: with a 16-pixel font, y is 192 and the height 16.
		panelY = 208 - Font.getDefaultFont().getHeight();
		panelWidth = 208;
		panelHeight = Font.getDefaultFont().getHeight();
		PlatformUtil.statusColor = 0xFFFFFF;
		showingInfo = false;

		String env = System.getProperty( "microedition.platform" );
		if( env != null ) env.startsWith( "Nokia6230i" );

		PlatformUtil.inputEnabled = true;

		// With splashPending set and ready cleared, the next paint draws the splash;
		// serviceRepaints blocks until it has.
		splashPending = true;
		ready = false;

		repaint();
		serviceRepaints();

		// run() spins until the splash has been painted before loading anything.
		new Thread( this ).start();
	}



	/**
	* Paints the splash screen, the status panel, the version string or the game, whichever is due.
	*/

	protected final void paint( Graphics g )
	{
		// A paint that was not requested by clearing ready draws nothing.
		if( ready ) return;

		if( splashPending )
		{
			g.setClip( 0, 0, 208, 208 );
			g.setColor( 16777215 );
			g.fillRect( 0, 0, 208, 208 );
			drawLogo( g, 104, 10, Graphics.HCENTER | Graphics.TOP );
			splashPending = false;
			ready = true;
			return;
		}

		if( showingInfo )
		{
			drawPanel( g );
			ready = true;
			return;
		}

		if( cheatActivated )
		{
			// One pixel of margin on each side, drawn in the top-left corner.
			int boxWidth = 2 + Font.getDefaultFont().stringWidth( AEEMidlet.version );
			int boxHeight = 2 + Font.getDefaultFont().getHeight();
			g.setClip( 0, 0, boxWidth, boxHeight );

			g.setColor( 0xAAAAAA );
			g.fillRect( 0, 0, boxWidth, boxHeight );

			g.setColor( 0xDD0000 );
			g.drawString( AEEMidlet.version, 1, 1, 0 );

			cheatActivated = false;
			ready = true;
			return;
		}

		if( GameLoop.instance != null ) GameLoop.paint( g );

		ready = true;
	}



	public static void drawLogo( Graphics g, int x, int y, int anchor )
	{
		try
		{
			// The logo is loaded when needed and dropped after drawing, so it is read again on
			// every call.
			if( GameCanvas.logo == null ) logo = Image.createImage( "/" + "logo.png" );
			g.drawImage( logo, x, y, anchor );
			logo = null;

			// The panel is drawn over the logo only during the splash paint.
			if( ( splashPending ) && ( PlatformUtil.showStatus ) ) drawPanel( g );
		}
		catch( Exception e )
		{
		}
	}



	/**
	* Draws the status panel with the current status text.
	*/

	private static void drawPanel( Graphics g )
	{
		if( PlatformUtil.statusBounds != null )
		{
			panelX = PlatformUtil.statusBounds.x;
			panelY = PlatformUtil.statusBounds.y;
			panelWidth = PlatformUtil.statusBounds.width;
			panelHeight = PlatformUtil.statusBounds.height;
		}

		// Fill the panel, then draw the status text with the default font, or with the current font if one is set.

		g.setClip( panelX, panelY, panelWidth, panelHeight );
		g.setColor( PlatformUtil.statusColor );
		g.fillRect( panelX, panelY, panelWidth, panelHeight );

		// Text set in PlatformUtil takes over the local status string.
		if( PlatformUtil.statusText != null ) statusText = PlatformUtil.statusText.text;

		if( PlatformUtil.currentFont == null )
		{
			g.setColor( 0x000000 );
			// Centred vertically: a 20-pixel panel with a 16-pixel font puts the text 2 pixels
			// down.
			g.drawString( statusText, panelX + panelWidth / 2, panelY + ( panelHeight - Font.getDefaultFont().getHeight() ) / 2,
					Graphics.HCENTER | Graphics.TOP );
			return;
		}

		if( PlatformUtil.statusText != null )
		{
			// With a custom font the text is centred horizontally and top-aligned.
			CommandBuffer.drawText( PlatformUtil.statusText, PlatformUtil.currentFont,
					panelX + ( panelWidth - PlatformUtil.currentFont.stringWidth( PlatformUtil.statusText ) ) / 2, panelY,
					Graphics.TOP | Graphics.LEFT, g );
		}
	}



	/**
	* Loads and runs the program on its own thread, then exits the application unless it is already shutting down.
	*/

	public final void run()
	{
		while( splashPending ) Thread.yield();	// Wait until the splash screen has been painted.

		game = new BytecodeInterpreter();

		try
		{
			InputStream is = getClass().getResourceAsStream( "/" + "x.bin" );
			game.loadChunks( is );
			is.close();
		}
		catch( IOException e )
		{
			// A read failure is only printed; startup continues.
			e.printStackTrace();
		}

		GameLoop.initialize();	// Initialize user interface.

		// Hands the current text and bounds to PlatformUtil, after which drawPanel reads them from
		// there.
		PlatformUtil.statusText = new StringValue( statusText );
		PlatformUtil.statusBounds = new Rect( panelX, panelY, panelWidth, panelHeight );
		try
		{
			game.errorCode = game.execute( game.lastChunk, -1 );
			// runEntry runs only if executing the last chunk returned 0.
			if( game.errorCode == 0 ) game.errorCode = game.runEntry();
		}
		catch( Exception e )
		{
			// An exception with no error code yet is reported as code 8.
			if( game.errorCode == 0 ) game.errorCode = 8;
			game.dumpState();
			e.printStackTrace();
		}

		if( game.errorCode != 0 ) System.out.println( "Runtime error: " + BytecodeInterpreter.errorMessages[ game.errorCode ] );
		if( ! exiting ) AEEMidlet.instance.destroyApp( true );
	}



	public final void keyPressed( int keyCode )
	{
		int now = (int)System.currentTimeMillis();
		// A gap over 300 ms between keys restarts the sequence.
		if( now - lastKeyTime > 300 ) cheatIndex = 0;
		lastKeyTime = now;

		if( keyCode != cheatCode[ cheatIndex ] ) cheatIndex = 0;
		else if( ++cheatIndex == cheatCode.length )
		{
			cheatIndex = 0;
			cheatActivated = true;

			while( ! ready ) Thread.yield();
			ready = false;

			instance.repaint();
			instance.serviceRepaints();

			while( ! ready ) Thread.yield();
		}

		// Every key, including those of the sequence, still reaches GameLoop.
		if( GameLoop.instance != null ) GameLoop.recordEvent( keyCode );
	}



	public final void keyRepeated( int keyCode )
	{
		if( GameLoop.instance != null ) GameLoop.recordEvent( keyCode );
	}



	public final void hideNotify()
	{
		if( GameLoop.instance != null ) GameLoop.pause();
	}



	public final void showNotify()
	{
		if( GameLoop.instance != null ) GameLoop.resume();
	}



	public static void shutdown()
	{
		// Set first so that run() skips destroyApp.
		exiting = true;

		MidiPlayer.release();

		if( GameLoop.instance != null )
		{
			GameLoop.stop();
			while( ! GameLoop.finished ) Thread.yield();
		}

		ScriptVm.state = null;

		instance = null;
	}
}
