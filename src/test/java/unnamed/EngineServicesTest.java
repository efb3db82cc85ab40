package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

/** Records, HTTP, sound, date, random numbers and the group-9 natives, used by program images on the running engine. */
public class EngineServicesTest
{
	@After
	public void stop() throws Exception
	{
		Engine.stop();
	}

	@Test
	public void dateRandomAndGroupNineNativesGiveTheirResults() throws Exception
	{
		ProgramImage p = new ProgramImage();
		p.type( 4, 0, 1 );
		int date = p.staticField( 1 );
		for( int i = 1; i < 6; i++ ) p.staticField( 1 );		// year, month, day, hour, minute, second
		int draws = p.staticField( 1 );
		for( int i = 1; i < 9; i++ ) p.staticField( 1 );		// 8 draws below 10, a draw with bound 0
		int raw = p.staticField( 1 ), raw2 = p.staticField( 1 ), bytes = p.staticField( 64 ), copied = p.staticField( 64 );
		int leShort = p.staticField( 1 ), fromBytes = p.staticField( 1 ), bits = p.staticField( 1 ), unboxed = p.staticField( 1 );
		int negative = p.staticField( 1 ), property = p.staticField( 48 ), request = p.staticField( 1 ), platform = p.staticField( 1 );

		// main: r1-r8 ints, r9 r10 objects, r11 r12 byte arrays, r13 r14 boxes, r15 a short
		int main = p.method( p.frame( 1, 1, 1, 1, 1, 1, 1, 1, 48, 48, 64, 64, 48, 48, 5 ) );
		p.i32( 1, 2024 ).i32( 2, 12 ).i32( 3, 31 ).i32( 4, 23 ).i32( 5, 58 ).i32( 6, 59 );
		p.op( ProgramImage.NEW, 9, 22, 4, 1, 2, 3, 4, 5, 6 );					// 31 December 2024, 23:58:59
		int[] getters = { 6, 1, 3, 5, 9, 2 };
		for( int i = 0; i < 6; i++ ) p.op( ProgramImage.CALL, getters[ i ], 9, 7 ).op( ProgramImage.PUT_STATIC, 1, date + i, 7 );

		p.i32( 1, 42 ).i32( 2, 10 ).op( ProgramImage.NEW, 9, 23, 4, 1 );			// new RandomSource(42)
		for( int i = 0; i < 9; i++ )
		{
			if( i == 8 ) p.i32( 2, 0 );
			p.op( ProgramImage.CALL, 1, 9, 2, 7 ).op( ProgramImage.PUT_STATIC, 1, draws + i, 7 );
		}
		p.op( ProgramImage.SYSTEM, 9, 6, 7 ).op( ProgramImage.PUT_STATIC, 1, raw, 7 );
		p.op( ProgramImage.SYSTEM, 9, 6, 7 ).op( ProgramImage.PUT_STATIC, 1, raw2, 7 );

		p.string( 9, "printed" ).op( ProgramImage.SYSTEM, 9, 1, 9 );
		p.i32( 1, 0x1234FFFE ).op( ProgramImage.SYSTEM, 9, 4, 1, 11 ).op( ProgramImage.PUT_STATIC, 1, bytes, 11 );
		p.i32( 2, 2 ).op( ProgramImage.SYSTEM, 9, 7, 11, 2, 7 ).op( ProgramImage.PUT_STATIC, 1, leShort, 7 );
		p.i32( 1, -1 ).i32( 2, 'A' ).op( ProgramImage.SYSTEM, 9, 5, 1, 2, 7 ).op( ProgramImage.PUT_STATIC, 1, fromBytes, 7 );
		p.i32( 1, 4 ).i32( 2, 4 ).op( ProgramImage.SYSTEM, 9, 8, 1, 11, 2, 7 ).op( ProgramImage.PUT_STATIC, 1, bits, 7 );
		p.i32( 1, 0x01020304 ).op( ProgramImage.SYSTEM, 9, 4, 1, 12 ).op( ProgramImage.PUT_STATIC, 1, copied, 12 );
		p.op( BOX, 13, 11 ).op( BOX, 14, 12 ).i32( 1, 1 ).i32( 2, 0 ).i32( 3, 2 );
		p.op( ProgramImage.SYSTEM, 9, 3, 13, 1, 14, 2, 3 );						// arraycopy(bytes, 1, copied, 0, 2)
		p.i32( 1, 5 ).i32( 2, 3 ).i32( 3, 0 ).op( ProgramImage.SYSTEM, 9, 9, 1, 2, 11, 3 );	// bits 101 at bit 0 of bytes
		p.i32( 1, 1234 ).op( BOX, 13, 1 ).op( UNBOX, 2, 13, 1, 0 ).op( ProgramImage.PUT_STATIC, 1, unboxed, 2 );
		p.op( ProgramImage.INT, 15, 0xFF, 0xFE ).op( ProgramImage.PUT_STATIC, 1, negative, 15 );
		p.string( 9, "Engine-Setting" ).op( ProgramImage.SYSTEM, 9, 10, 9, 10 ).op( ProgramImage.PUT_STATIC, 1, property, 10 );
		p.string( 9, "http://127.0.0.1/" ).op( ProgramImage.SYSTEM, 9, 11, 9, 7 ).op( ProgramImage.PUT_STATIC, 1, request, 7 );
		p.op( ProgramImage.SYSTEM, 9, 12, 7 ).op( ProgramImage.PUT_STATIC, 1, platform, 7 );
		p.op( ProgramImage.SYSTEM, 10, 1, 1, ProgramImage.RETURN );

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut( new PrintStream( printed, true ) );
		try
		{
			Engine.start( p.bytes( main ), "--propertiesjad", settings( "Engine-Setting: on" ) );
			Engine.waitFor( () -> Engine.get( platform ) == 2 );
		}
		finally
		{
			System.setOut( out );
		}
		assertTrue( printed.toString().contains( "printed" ) );
		int[] expected = { 2024, 12, 31, 23, 58, 59 };	// months 1-12 both ways, hours 0-23
		for( int i = 0; i < 6; i++ ) assertEquals( expected[ i ], Engine.get( date + i ) );
		for( int i = 0; i < 8; i++ ) assertTrue( Engine.get( draws + i ) >= 0 && Engine.get( draws + i ) < 10 );
		assertEquals( 0, Engine.get( draws + 8 ) );
		assertNotEquals( Engine.get( raw ), Engine.get( raw2 ) );
		assertArrayEquals( new byte[] { (byte) 0xB2, 0x34, -1, -2 }, (byte[]) Engine.object( bytes, true ) );
		assertArrayEquals( new byte[] { 0x34, -1, 3, 4 }, (byte[]) Engine.object( copied, true ) );
		assertEquals( (short) 0xFEFF, Engine.get( leShort ) );
		assertEquals( 0x41FF, Engine.get( fromBytes ) );
		assertEquals( 2, Engine.get( bits ) );
		assertEquals( 1234, Engine.get( unboxed ) );
		assertEquals( -2, Engine.get( negative ) );
		assertEquals( "on", ( (StringValue) Engine.object( property, false ) ).text );
		assertEquals( 0, Engine.get( request ) );		// MicroEmulator without a window declines the request
	}

	@Test
	public void aRecordSavedByOneRunIsLoadedByTheNext() throws Exception
	{
		String name = "engine" + System.currentTimeMillis() % 100000;
		Engine.start( records( name, true ), "--rms", "file" );	// the records outlive MicroEmulator
		Engine.await( 0, 1 );
		Engine.stop();

		Engine.start( records( name, false ), "--rms", "file" );
		Engine.waitFor( () -> Engine.get( 0 ) != 0 );
		assertEquals( "saved text", ( (StringValue) Engine.object( 0, false ) ).text );
		RecordStore.deleteRecordStore( name );		// fails while a store is left open
	}

	/** Saves "saved text" in the record store (static 0 = 1 when saved), or loads it (static 0 = the text). */
	private static byte[] records( String name, boolean save )
	{
		ProgramImage p = new ProgramImage();
		p.type( 4, 0, 1 );
		int result = p.staticField( save ? 1 : 48 );
		// main: r1 name, r2 store, r3 text, r4 bytes, r5 int
		int main = p.method( p.frame( 48, 48, 48, 64, 1 ) );
		p.string( 1, name ).op( ProgramImage.NEW, 2, 19, 2, 1 );
		if( save ) p.string( 3, "saved text" ).op( ProgramImage.CALL, 2, 3, 4 ).op( ProgramImage.CALL, 3, 2, 4, 5 );
		else p.op( ProgramImage.CALL, 1, 2, 4 ).op( ProgramImage.NEW, 5, 8, 20, 4 );
		p.op( ProgramImage.PUT_STATIC, 1, result, 5 ).op( ProgramImage.SYSTEM, 10, 1, 1, ProgramImage.RETURN );
		return p.bytes( main );
	}

	@Test
	public void aPostToTheSettingsUrlRepliesWithTheBodyAndAFailureWithNone() throws Exception
	{
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/", exchange -> {
			byte[] request = new byte[ 4 ];
			new DataInputStream( exchange.getRequestBody() ).readFully( request );
			byte[] reply = ( exchange.getRequestMethod() + " " + new String( request ) ).getBytes();
			String path = exchange.getRequestURI().getPath();
			boolean fail = path.equals( "/fail" );
			exchange.sendResponseHeaders( fail ? 500 : 200, fail ? -1 : path.equals( "/stream" ) ? 0 : reply.length );	// 0: no length
			if( ! fail ) exchange.getResponseBody().write( reply );
			exchange.close();
		} );
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();

		ProgramImage p = new ProgramImage();
		p.type( 4, 0, 1 );
		int reply = p.staticField( 64 ), replies = p.staticField( 1 ), streamed = p.staticField( 64 ), failedEmpty = p.staticField( 1 );
		int tasks = p.staticField( 48 );
		p.staticField( 48 );
		p.staticField( 48 );
		// main: r1 setting name and url, r2 task, r3 listener, r4 text, r5 bytes, r6 int
		int main = p.method( p.frame( 48, 48, 48, 48, 64, 1 ) );
		p.string( 4, "ping" ).op( ProgramImage.CALL, 2, 4, 5 );
		String[] settings = { "Post-URL", "Stream-URL", "Fail-URL" };
		for( int i = 0; i < 3; i++ )
		{
			p.string( 1, settings[ i ] ).op( ProgramImage.SYSTEM, 9, 10, 1, 1 );
			p.op( ProgramImage.NEW, 2, 21, 1, 1 ).op( ProgramImage.PUT_STATIC, 1, tasks + i, 2 );
			p.op( ProgramImage.GET, 3, 2, 1 ).op( ProgramImage.CALL, 9, 3, 1, 1 + i ).op( ProgramImage.CALL, 2, 2, 5, 6 );
		}
		p.op( ProgramImage.SYSTEM, 10, 1, 6, ProgramImage.RETURN );
		// onReply(body r1), onStreamed(body r1), onFailure(body r1): r2 int
		p.method( p.frame( 64, 1 ), 1 );
		p.op( ProgramImage.PUT_STATIC, 1, reply, 1 ).i32( 2, 1 ).op( ProgramImage.PUT_STATIC, 1, replies, 2 ).op( ProgramImage.RETURN );
		p.method( p.frame( 64, 1 ), 1 );
		p.op( ProgramImage.PUT_STATIC, 1, streamed, 1 ).op( ProgramImage.RETURN );
		p.method( p.frame( 64, 1 ), 1 );
		p.op( IS_NULL, 2, 1 ).op( ProgramImage.PUT_STATIC, 1, failedEmpty, 2 ).op( ProgramImage.RETURN );
		try
		{
			Engine.start( p.bytes( main ), "--propertiesjad",
					settings( "Post-URL: " + url + "/echo", "Stream-URL: " + url + "/stream", "Fail-URL: " + url + "/fail" ) );
			Engine.await( replies, 1 );
			Engine.await( failedEmpty, 1 );
			Engine.waitFor( () -> Engine.get( streamed ) != 0 );
			assertEquals( "POST ping", new String( (byte[]) Engine.object( reply, true ) ) );
			assertEquals( "POST ping", new String( (byte[]) Engine.object( streamed, true ) ) );
			Engine.stop();
			Engine.waitFor( () -> Thread.getAllStackTraces().values().stream().noneMatch(	// the tasks' threads end with the program
					stack -> Arrays.stream( stack ).anyMatch( frame -> frame.getClassName().equals( HttpPostTask.class.getName() ) ) ) );
		}
		finally
		{
			server.stop( 0 );
		}
	}

	@Test
	public void soundNativesHandTheMidiPlayerItsTracksOnTheEngineTick() throws Exception
	{
		ProgramImage p = new ProgramImage();
		int bytesType = p.type( 4, 0, 1 ), tracksType = p.type( 48, 7, 1 ), intsType = p.type( 1, 0, 1 );
		int ready = p.staticField( 1 ), trackA = p.staticField( 48 ), trackB = p.staticField( 48 ), scaled = p.staticField( 48 );
		int tick = p.staticField( 1 ), tempo = p.staticField( 1 ), ticks = p.staticField( 1 ), micros = p.staticField( 1 );

		// main: r7 r8 tracks, r9 bytes, r10 tracks to merge, r11 their offsets, r12 int
		int main = EngineEventsTest.keyProgram( p, ready, 1, 64, 64, 64, 1 );
		p.array( 9, bytesType, ProgramImage.elements( 1, MIDI ) ).op( ProgramImage.NEW, 7, 7, 2, 9 ).op( ProgramImage.PUT_STATIC, 1, trackA, 7 );
		p.i32( 4, 50 ).op( ProgramImage.SYSTEM, 25, 1, 7, 4, 8 ).op( ProgramImage.PUT_STATIC, 1, scaled, 8 );	// a copy at half volume
		p.op( ProgramImage.SYSTEM, 25, 2, 7, 12 ).op( ProgramImage.PUT_STATIC, 1, tick, 12 );
		p.op( ProgramImage.SYSTEM, 25, 3, 7, 12 ).op( ProgramImage.PUT_STATIC, 1, tempo, 12 );
		p.i32( 4, 0 ).op( ProgramImage.SYSTEM, 25, 4, 7, 4, 12 ).op( ProgramImage.PUT_STATIC, 1, ticks, 12 );
		p.op( ProgramImage.SYSTEM, 25, 4, 7, 6, 12 ).op( ProgramImage.PUT_STATIC, 1, micros, 12 );
		p.i32( 4, 2 ).op( NEW_ARRAY, 10, tracksType, 4 ).i32( 5, 0 ).op( STORE, 10, 5, 7, STORE, 10, 6, 7 );	// { A, A }
		p.i32( 4, 4 ).op( NEW_ARRAY, 11, intsType, 4 ).i32( 5, 2 ).op( STORE, 11, 5, 6 );					// { 0, 0, 1, 0 }
		p.op( ProgramImage.SYSTEM, 25, 5, 10, 11, 8 ).op( ProgramImage.PUT_STATIC, 1, trackB, 8 );				// B = A merged with A
		p.i32( 4, 50 ).op( ProgramImage.SYSTEM, 25, 6, 4 );
		EngineEventsTest.run( p, ready );

		// onKey(layer r1, mode r2, key r3, held r4): r5 r6 tracks A and B, r7 position, r8 mode, r9 loops
		p.method( p.frame( 48, 1, 1, 2, 48, 48, 1, 1, 1 ), 1, 2, 3, 4 );
		p.op( ProgramImage.GET_STATIC, 5, 1, trackA ).op( ProgramImage.GET_STATIC, 6, 1, trackB ).i32( 7, 0 ).i32( 9, 0 );
		int[][] plays = { { '1', 100, 5 }, { '2', 103, 6 }, { '6', 101, 6 }, { '7', 102, 6 } };
		for( int[] play : plays )
		{
			p.i32( 8, play[ 1 ] );
			EngineEventsTest.when( p, play[ 0 ], ProgramImage.SYSTEM, 25, 8, play[ 2 ], 7, 8, 9 );		// play(track, 0, mode, 0)
		}
		EngineEventsTest.when( p, '3', ProgramImage.SYSTEM, 25, 10 );		// halt
		EngineEventsTest.when( p, '4', ProgramImage.SYSTEM, 25, 11 );		// resume
		EngineEventsTest.when( p, '5', ProgramImage.SYSTEM, 25, 9 );		// stop
		EngineEventsTest.when( p, '8', ProgramImage.SYSTEM, 25, 9, ProgramImage.INT, 8, 0, 0, 0, 103, ProgramImage.SYSTEM, 25, 8, 6, 7, 8, 9 );	// stop, B with 103
		EngineEventsTest.handled( p );
		MidiPlayer.log = new StringBuffer();
		Engine.start( p.bytes( main ) );
		Engine.await( ready, 1 );

		BinaryValue a = (BinaryValue) Engine.object( trackA, false ), b = (BinaryValue) Engine.object( trackB, false );
		assertEquals( 100, a.data[ 32 ] );
		assertEquals( 50, ( (BinaryValue) Engine.object( scaled, false ) ).data[ 32 ] );	// the channel volume, at half
		assertEquals( 500000 / 96, Engine.get( tick ) );
		assertEquals( 500000, Engine.get( tempo ) );
		assertEquals( 96, Engine.get( ticks ) );
		assertEquals( 96 * ( 500000 / 96 ), Engine.get( micros ) );
		assertEquals( 96, MidiPlayer.getLength( b, false ) );
		assertTrue( new String( b.data, "ISO-8859-1" ).contains( "\u0091<" ) );		// the second copy on channel 2
		assertEquals( 50, midi( "volumeLevel" ) );
		// Merged in time order: X a note, then one by running status at 128 (its status put back); Y a program change at 16, one more by running status
		BinaryValue x = track( 0, 0x90, 60, 64, 0x81, 0, 62, 64 ), y = track( 16, 0xC1, 5, 16, 7 );
		BinaryValue merged = MidiPlayer.mergeTracks( new BinaryValue[] { x, y }, new int[] { 0, 0, 1, 0 } );
		assertArrayEquals( track( 0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0x90, 60, 64, 16, 0xC1, 5, 16, 7, 96, 0x90, 62, 64 ).data, merged.data );

		EngineEventsTest.press( '1' );
		assertSame( a, midi( "currentSound" ) );
		Engine.waitFor( () -> MidiPlayer.log.indexOf( "D" ) >= 0 );	// no MIDI volume control on this host: the Nokia tone
		EngineEventsTest.press( '3' );
		int halted = MidiPlayer.log.length();
		Thread.sleep( 500 );
		assertEquals( halted, MidiPlayer.log.length() );			// halted: no more tries
		EngineEventsTest.press( '4' );
		Engine.waitFor( () -> MidiPlayer.log.indexOf( "D", MidiPlayer.log.indexOf( "R", halted ) ) > 0 );	// resumed, tried again
		EngineEventsTest.press( '5' );
		int stopped = MidiPlayer.log.length();
		Thread.sleep( 500 );
		assertEquals( stopped, MidiPlayer.log.length() );			// stopped: no more tries either

		// A track that plays: 101 leaves it, 102 queues B after it, 103 fades it out and B in
		List<Integer> levels = new ArrayList<Integer>();
		int[] state = { Player.STARTED };
		Object volume = Proxy.newProxyInstance( getClass().getClassLoader(), new Class[] { VolumeControl.class }, ( o, m, args ) -> {
			if( m.getName().equals( "setLevel" ) ) levels.add( (Integer) args[ 0 ] );
			return m.getReturnType() == boolean.class ? (Object) false : m.getReturnType() == int.class ? (Object) 0 : null;
		} );
		Object player = Proxy.newProxyInstance( getClass().getClassLoader(), new Class[] { Player.class }, ( o, m, args ) -> {
			if( m.getName().equals( "close" ) ) state[ 0 ] = Player.CLOSED;
			if( m.getName().equals( "getControl" ) ) return volume;
			return m.getReturnType() == int.class ? (Object) state[ 0 ] : m.getReturnType() == long.class ? (Object) 0L : null;
		} );
		setMidi( "player", player );
		setMidi( "volumeControl", volume );
		Thread.sleep( 300 );
		EngineEventsTest.press( '6' );
		assertSame( a, midi( "currentSound" ) );
		EngineEventsTest.press( '7' );
		assertSame( b.data, midi( "queuedData" ) );
		setMidi( "queuedData", null );
		EngineEventsTest.press( '2' );
		assertSame( b, midi( "currentSound" ) );
		Engine.waitFor( () -> state[ 0 ] == Player.CLOSED );
		assertTrue( levels.toString(), levels.toString().contains( "30, 20, 10, 0" ) );	// faded out, then closed

		// A track that has ended makes way for B (101), and so does one stopped just before B's 103: both try B's player
		for( int key : new int[] { '6', '8' } )
		{
			EngineEventsTest.press( '5' );
			state[ 0 ] = key == '6' ? Player.PREFETCHED : Player.STARTED;
			setMidi( "player", player );
			setMidi( "volumeControl", volume );
			Thread.sleep( 300 );
			int at = MidiPlayer.log.length();
			EngineEventsTest.press( key );
			Engine.waitFor( () -> MidiPlayer.log.indexOf( "D", at ) >= 0 );
		}
	}

	/** A MIDI file of one track (MIDI's header): these events, then the end of the track. */
	static BinaryValue track( int... events )
	{
		byte[] t = new byte[ 26 + events.length ];
		for( int i = 0; i < 22 + events.length; i++ ) t[ i ] = (byte) ( i < 22 ? MIDI[ i ] : events[ i - 22 ] );
		t[ 21 ] = (byte) ( events.length + 4 );
		t[ 23 + events.length ] = (byte) 0xFF;
		t[ 24 + events.length ] = 0x2F;
		return new BinaryValue( t );
	}

	/** A MIDI file: tempo 500000 us a beat, 96 ticks a beat, channel volume 100, one note of 96 ticks. */
	static final int[] MIDI = { 0x4D, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 0x4D, 0x54, 0x72, 0x6B, 0, 0, 0, 23,
			0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0xB0, 7, 100, 0, 0x90, 60, 64, 96, 0x80, 60, 64, 0, 0xFF, 0x2F, 0 };

	static Object midi( String field ) throws Exception
	{
		Field f = MidiPlayer.class.getDeclaredField( field );
		f.setAccessible( true );
		return f.get( null );
	}

	static void setMidi( String field, Object value ) throws Exception
	{
		Field f = MidiPlayer.class.getDeclaredField( field );
		f.setAccessible( true );
		f.set( null, value );
	}

	static final int NEW_ARRAY = 51, STORE = 54;
	static final int IS_NULL = 40;
	static final int BOX = 78, UNBOX = 79;

	/** A JAD file with these settings (app properties) for --propertiesjad. */
	static String settings( String... lines ) throws Exception
	{
		File jad = File.createTempFile( "settings", ".jad" );
		jad.deleteOnExit();
		FileWriter w = new FileWriter( jad );
		for( String line : lines ) w.write( line + "\n" );
		w.close();
		return jad.getPath();
	}
}
