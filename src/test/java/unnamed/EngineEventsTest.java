package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.garsazo.dotama.bootstrap.AEEMidlet;

/** Keys, timers, pause, resume and exit: events from the engine loop to the program's listeners. */
public class EngineEventsTest
{
	static final int NATIVE_STATIC_SET = 84, INCREMENT = 19;

	@After
	public void stop() throws Exception
	{
		Engine.stop();
	}

	@Test
	public void keysReachTheFocusLayerThroughItsModeAndTheInputGate() throws Exception
	{
		ProgramImage p = new ProgramImage();
		int key = p.staticField( 1 ), held = p.staticField( 1 ), layerX = p.staticField( 1 ), count = p.staticField( 1 );
		int mode = p.staticField( 1 ), input = p.staticField( 1 );
		int onKey = 1;

		// main: r1 rect, r2 r3 layers (at x 0 and x 1), r4 delegate, r5 r6 r7 ints
		int main = p.method( p.frame( 48, 48, 48, 48, 1, 1, 1 ) );
		p.i32( 5, 0 ).i32( 6, 208 ).i32( 7, 1 );
		p.op( ProgramImage.NEW, 1, 5, 2, 5, 5, 6, 6 ).op( ProgramImage.SYSTEM, 10, 4, 1, 2 );
		p.op( ProgramImage.NEW, 1, 5, 2, 7, 5, 6, 6 ).op( ProgramImage.SYSTEM, 10, 4, 1, 3 );
		p.op( ProgramImage.GET, 4, 2, 7 ).op( ProgramImage.CALL, 9, 4, 1, onKey );
		p.op( ProgramImage.GET, 4, 3, 7 ).op( ProgramImage.CALL, 9, 4, 1, onKey );
		p.op( ProgramImage.SYSTEM, 10, 6, 7 ).op( NATIVE_STATIC_SET, 10, 5, 2 );	// layers active; focus on the lower layer
		p.op( ProgramImage.PUT_STATIC, 1, input, 7 ).op( ProgramImage.SYSTEM, 10, 1, 5, ProgramImage.RETURN );

		// onKey(layer r1, mode r2, key r3, held r4): records key, held and the layer's x; sets the next mode and the input gate
		p.method( p.frame( 48, 1, 1, 2, 48, 1 ), 1, 2, 3, 4 );
		p.op( ProgramImage.PUT_STATIC, 1, key, 3 ).op( ProgramImage.PUT_STATIC, 1, held, 4 );
		p.op( ProgramImage.GET, 5, 1, 3 ).op( ProgramImage.GET, 6, 5, 3 ).op( ProgramImage.PUT_STATIC, 1, layerX, 6 );
		p.op( ProgramImage.GET_STATIC, 6, 1, mode ).op( ProgramImage.SET, 1, 5, 6 );
		p.op( ProgramImage.GET_STATIC, 6, 1, input ).op( NATIVE_STATIC_SET, 9, 13, 6 );
		p.op( ProgramImage.GET_STATIC, 6, 1, count ).op( INCREMENT, 6 ).op( ProgramImage.PUT_STATIC, 1, count, 6 );
		p.op( ProgramImage.RETURN );
		Engine.start( p.bytes( main ) );
		Engine.await( input, 1 );

		// key, mode for the next key, expected key: arrows (27), soft keys, keypad as arrows, * and #, digits, multi-tap
		int[][] steps = { { -1, 2, -1 }, { 6, 4, -6 }, { '8', 16, -2 }, { '#', 8, '#' }, { '7', 59, '7' }, { '2', 59, 'a' } };
		for( int i = 0; i < steps.length; i++ )
		{
			Engine.set( mode, steps[ i ][ 1 ] );
			Thread.sleep( 60 );		// GameLoop.recordEvent drops keys closer than 50 ms to the last one
			GameCanvas.instance.keyPressed( steps[ i ][ 0 ] );
			Engine.await( count, i + 1 );
			assertEquals( steps[ i ][ 2 ], Engine.get( key ) );
			assertEquals( 0, Engine.get( layerX ) );
		}
		assertEquals( 0, Engine.get( held ) );
		Thread.sleep( 60 );
		GameCanvas.instance.keyRepeated( '2' );
		Engine.await( count, 7 );
		assertEquals( 'b', Engine.get( key ) );
		assertEquals( 1, Engine.get( held ) );

		Engine.set( input, 0 );		// this key closes the input gate: the next one does not arrive
		Thread.sleep( 60 );
		GameCanvas.instance.keyPressed( '9' );
		Engine.await( count, 8 );
		Thread.sleep( 60 );
		GameCanvas.instance.keyPressed( '3' );
		Thread.sleep( 300 );
		assertEquals( 8, Engine.get( count ) );

		for( int k : new int[] { '8', '3', '7', '7', '4', '6', '6' } )
		{
			Thread.sleep( 60 );
			GameCanvas.instance.keyPressed( k );	// the version key sequence: the version on grey at the top left
		}
		assertEquals( 0xAAAAAA, Engine.pixel( 0, 0 ) );
	}

	@Test
	public void timersTickAndAnswerThroughTheirNatives() throws Exception
	{
		ProgramImage p = new ProgramImage();
		int ticks = p.staticField( 1 ), timer = p.staticField( 48 ), running = p.staticField( 1 ), remaining = p.staticField( 1 );
		int duration = p.staticField( 1 ), ready = p.staticField( 1 );
		int main = keyProgram( p, ready, 2 );
		p.op( ProgramImage.NEW, 7, 15, 11 ).op( ProgramImage.PUT_STATIC, 1, timer, 7 );				// timer = new Timer()
		p.op( ProgramImage.GET, 8, 7, 1 ).op( ProgramImage.CALL, 9, 8, 1, 1 );						// its ticks -> onTick
		run( p, ready );

		// onTick(timer r1): ticks++
		p.method( p.frame( 48, 1 ), 1 );
		p.op( ProgramImage.GET_STATIC, 2, 1, ticks ).op( INCREMENT, 2 ).op( ProgramImage.PUT_STATIC, 1, ticks, 2 );
		p.op( ProgramImage.RETURN );

		// onKey(layer r1, mode r2, key r3, held r4): r5 timer, r6 r7 ints; key 1..8 = an action, then the timer's state
		p.method( p.frame( 48, 1, 1, 2, 48, 1, 1 ), 1, 2, 3, 4 );
		p.op( ProgramImage.GET_STATIC, 5, 1, timer ).i32( 6, 100 ).i32( 7, 1 );
		when( p, '1', ProgramImage.CALL, 3, 5, 6, 7 );		// start(100, repeating)
		when( p, '2', ProgramImage.CALL, 14, 5 );			// pause
		when( p, '3', ProgramImage.CALL, 4, 5 );			// resume
		p.i32( 6, 1000 );
		when( p, '4', ProgramImage.CALL, 1, 5, 6 );			// extend(1000)
		when( p, '5', ProgramImage.CALL, 2, 5 );			// restart
		when( p, '6', ProgramImage.CALL, 9, 5 );			// stop
		p.i32( 7, 0 );
		when( p, '7', ProgramImage.CALL, 3, 5, 6, 7 );		// start(1000, once)
		when( p, '8', ProgramImage.CALL, 7, 5 );			// dispose
		p.op( ProgramImage.CALL, 12, 5, 6 ).op( ProgramImage.PUT_STATIC, 1, running, 6 );
		p.op( ProgramImage.CALL, 13, 5, 6 ).op( ProgramImage.PUT_STATIC, 1, remaining, 6 );
		p.op( ProgramImage.CALL, 8, 5, 6 ).op( ProgramImage.PUT_STATIC, 1, duration, 6 );
		handled( p );
		Engine.start( p.bytes( main ) );
		Engine.await( ready, 1 );

		press( '1' );
		Engine.waitFor( () -> Engine.get( ticks ) >= 2 );
		press( '2' );
		int paused = Engine.get( ticks );
		assertEquals( 0, Engine.get( running ) );
		Thread.sleep( 300 );
		assertEquals( paused, Engine.get( ticks ) );
		press( '3' );
		Engine.waitFor( () -> Engine.get( ticks ) > paused + 1 );
		press( '4' );
		assertEquals( 1100, Engine.get( remaining ) );
		int extended = Engine.get( ticks );
		Thread.sleep( 300 );
		assertEquals( extended, Engine.get( ticks ) );
		press( '5' );
		assertEquals( 100, Engine.get( remaining ) );
		Engine.waitFor( () -> Engine.get( ticks ) > extended );
		press( '6' );
		assertEquals( 0, Engine.get( duration ) );
		int stopped = Engine.get( ticks );
		press( '7' );
		assertEquals( 1, Engine.get( running ) );
		Engine.await( ticks, stopped + 1 );
		Thread.sleep( 1100 );
		assertEquals( stopped + 1, Engine.get( ticks ) );
		press( '8' );
		assertEquals( 0, Engine.get( running ) );
		press( '1' );		// a disposed timer does not start again
		assertEquals( 0, Engine.get( running ) );
	}

	@Test
	public void pauseResumeModalStateAndExitReachTheProgram() throws Exception
	{
		ProgramImage p = new ProgramImage();
		int command = p.staticField( 1 ), commands = p.staticField( 1 ), popped = p.staticField( 1 ), ready = p.staticField( 1 );
		int main = keyProgram( p, ready, 2 );
		p.op( ProgramImage.CONSTANT, 7, 10, 6 ).op( ProgramImage.CALL, 9, 7, 1, 1 );	// system events -> onSystem
		run( p, ready );

		// onSystem(command r1): records it and counts
		p.method( p.frame( 1, 1 ), 1 );
		p.op( ProgramImage.PUT_STATIC, 1, command, 1 );
		p.op( ProgramImage.GET_STATIC, 2, 1, commands ).op( INCREMENT, 2 ).op( ProgramImage.PUT_STATIC, 1, commands, 2 );
		p.op( ProgramImage.RETURN );

		// onKey(layer r1, mode r2, key r3, held r4): '1' pushes a modal state that a 300 ms timer pops; '0' exits
		p.method( p.frame( 48, 1, 1, 2, 48, 48, 1, 1 ), 1, 2, 3, 4 );
		p.i32( 7, 300 ).i32( 8, 0 );
		when( p, '1', ProgramImage.SYSTEM, 10, 7, ProgramImage.NEW, 5, 15, 11, ProgramImage.GET, 6, 5, 1,
				ProgramImage.CALL, 9, 6, 1, 3, ProgramImage.CALL, 3, 5, 7, 8 );
		when( p, '0', ProgramImage.SYSTEM, 10, 2 );
		handled( p );

		// onPop(timer r1)
		p.method( p.frame( 48, 1 ), 1 );
		p.op( ProgramImage.SYSTEM, 10, 8 ).i32( 2, 1 ).op( ProgramImage.PUT_STATIC, 1, popped, 2 ).op( ProgramImage.RETURN );
		Engine.start( p.bytes( main ) );
		Engine.await( ready, 1 );

		AEEMidlet.instance.pauseApp();		// as the host pauses and restarts the MIDlet
		Engine.await( commands, 1 );
		assertEquals( 1, Engine.get( command ) );
		AEEMidlet.instance.startApp();
		Engine.await( commands, 2 );
		assertEquals( 2, Engine.get( command ) );

		press( '1' );
		Thread.sleep( 60 );
		GameCanvas.instance.keyPressed( '5' );	// in the modal state the layer is gone
		Engine.await( popped, 1 );
		assertEquals( 2, Engine.get( ready ) );
		press( '5' );							// and back after the pop

		press( '0' );
		Engine.waitFor( () -> AEEMidlet.instance == null );
		assertEquals( 3, Engine.get( command ) );
		assertEquals( 0, Engine.game.errorCode );
	}

	@Test
	public void theCollectorOnTheTwoSecondTickFreesDroppedObjectsOnly() throws Exception
	{
		ProgramImage p = new ProgramImage();
		int kept = p.staticField( 48 ), dropped = p.staticField( 1 ), system = p.staticField( 48 ), last = p.staticField( 48 );
		int ticked = p.staticField( 1 );

		// main: r1 rect, r2 timer, r3 r4 ints, r5 delegate; 72 rects, one kept in a static, one's index in an int
		int main = p.method( p.frame( 48, 48, 1, 1, 48 ) );
		p.i32( 3, 7 ).op( ProgramImage.NEW, 1, 5, 2, 3, 3, 3, 3 ).op( ProgramImage.PUT_STATIC, 1, kept, 1 );
		p.op( ProgramImage.NEW, 1, 5, 2, 3, 3, 3, 3 ).op( ProgramImage.PUT_STATIC, 1, dropped, 1 );
		for( int i = 0; i < 70; i++ ) p.op( ProgramImage.NEW, 1, 5, 2, 3, 3, 3, 3 );	// main's registers stay live
		p.op( ProgramImage.NEW, 2, 15, 11 ).op( ProgramImage.GET, 5, 2, 1 ).op( ProgramImage.CALL, 9, 5, 1, 1 );
		p.i32( 3, 2500 ).i32( 4, 0 ).op( ProgramImage.CALL, 3, 2, 3, 4 );		// onTick once, after the first collection
		p.op( ProgramImage.SYSTEM, 10, 1, 4, ProgramImage.RETURN );

		// onTick(timer r1): r2 objects, r3 int; reads the engine's system-event template, makes 70 more rects
		p.method( p.frame( 48, 48, 1 ), 1 );
		p.op( ProgramImage.CONSTANT, 2, 10, 6 ).op( ProgramImage.PUT_STATIC, 1, system, 2 );
		for( int i = 0; i < 70; i++ ) p.op( ProgramImage.NEW, 2, 5, 2, 3, 3, 3, 3 );
		p.op( ProgramImage.PUT_STATIC, 1, last, 2 ).i32( 3, 1 ).op( ProgramImage.PUT_STATIC, 1, ticked, 3 );
		p.op( ProgramImage.RETURN );
		Engine.start( p.bytes( main ) );
		Engine.waitFor( () -> Engine.get( dropped ) != 0 );
		Rect drop = (Rect) Engine.object( dropped, false ), keep = (Rect) Engine.object( kept, false );

		Engine.await( ticked, 1 );
		assertTrue( drop == null || drop.index == 0 );		// null: a slow start let the first collection come first
		assertSame( keep, Engine.object( kept, false ) );
		assertEquals( 7, keep.x );
		assertSame( GameLoop.systemEvent, Engine.object( system, false ) );
		assertTrue( Engine.object( last, false ) instanceof Rect );
		for( int i = 0; i < Engine.game.references.length; i++ )
			if( Engine.game.references[ i ] != null ) assertEquals( i, ( (PoolEntry) Engine.game.references[ i ] ).index );
		Thread.sleep( 2000 );		// the next collection, after the event, keeps the rect held only in main's r1
		assertTrue( Engine.game.references[ Engine.game.slots[ 1 ] ] instanceof Rect );
	}

	private static int readyField;

	/**
	 * Starts main (r1 rect, r2 layer, r3 delegate, r4 r5 r6 ints, r7 r8 objects, then moreRegisters, for the caller):
	 * a full-screen layer whose keys go to static method onKey; run() ends main. onKey counts its keys in static ready.
	 */
	static int keyProgram( ProgramImage p, int ready, int onKey, int... moreRegisters )
	{
		int[] registers = Arrays.copyOf( new int[] { 48, 48, 48, 1, 1, 1, 48, 48 }, 8 + moreRegisters.length );
		System.arraycopy( moreRegisters, 0, registers, 8, moreRegisters.length );
		int main = p.method( p.frame( registers ) );
		p.i32( 4, 0 ).i32( 5, 208 ).i32( 6, 1 ).op( ProgramImage.NEW, 1, 5, 2, 4, 4, 5, 5 );
		p.op( ProgramImage.SYSTEM, 10, 4, 1, 2 ).op( ProgramImage.GET, 3, 2, 7 ).op( ProgramImage.CALL, 9, 3, 1, onKey );
		p.op( ProgramImage.SYSTEM, 10, 6, 6 );
		readyField = ready;
		return main;
	}

	/** Ends main: ready = 1, then the engine loop. */
	static void run( ProgramImage p, int ready )
	{
		p.op( ProgramImage.PUT_STATIC, 1, ready, 6 ).op( ProgramImage.SYSTEM, 10, 1, 4, ProgramImage.RETURN );
	}

	/** In onKey (key in r3, r2 free): runs the action when the key is this one. */
	static void when( ProgramImage p, int key, int... action )
	{
		p.i32( 2, key ).op( ProgramImage.EQUAL, 2, 3, 2 );
		int skip = p.jump( ProgramImage.JUMP_UNLESS, 2 );
		p.op( action );
		p.land( skip );
	}

	/** Ends onKey (r2 free): ready++, counting the keys handled. */
	static void handled( ProgramImage p )
	{
		p.op( ProgramImage.GET_STATIC, 2, 1, readyField ).op( INCREMENT, 2 ).op( ProgramImage.PUT_STATIC, 1, readyField, 2 );
		p.op( ProgramImage.RETURN );
	}

	/** Presses a key and waits until the program has handled it. */
	static void press( int key ) throws InterruptedException
	{
		int handled = Engine.get( readyField );
		Thread.sleep( 60 );		// GameLoop.recordEvent drops keys closer than 50 ms to the last one
		GameCanvas.instance.keyPressed( key );
		Engine.await( readyField, handled + 1 );
	}
}
