package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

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
			boolean fail = exchange.getRequestURI().getPath().equals( "/fail" );
			exchange.sendResponseHeaders( fail ? 500 : 200, fail ? -1 : reply.length );
			if( ! fail ) exchange.getResponseBody().write( reply );
			exchange.close();
		} );
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();

		ProgramImage p = new ProgramImage();
		p.type( 4, 0, 1 );
		int reply = p.staticField( 64 ), replies = p.staticField( 1 ), failedEmpty = p.staticField( 1 );
		int tasks = p.staticField( 48 );
		p.staticField( 48 );
		// main: r1 setting name and url, r2 task, r3 listener, r4 text, r5 bytes, r6 int
		int main = p.method( p.frame( 48, 48, 48, 48, 64, 1 ) );
		p.string( 4, "ping" ).op( ProgramImage.CALL, 2, 4, 5 );
		for( int i = 0; i < 2; i++ )
		{
			p.string( 1, i == 0 ? "Post-URL" : "Fail-URL" ).op( ProgramImage.SYSTEM, 9, 10, 1, 1 );
			p.op( ProgramImage.NEW, 2, 21, 1, 1 ).op( ProgramImage.PUT_STATIC, 1, tasks + i, 2 );
			p.op( ProgramImage.GET, 3, 2, 1 ).op( ProgramImage.CALL, 9, 3, 1, 1 + i ).op( ProgramImage.CALL, 2, 2, 5, 6 );
		}
		p.op( ProgramImage.SYSTEM, 10, 1, 6, ProgramImage.RETURN );
		// onReply(body r1), onFailure(body r1): r2 int
		p.method( p.frame( 64, 1 ), 1 );
		p.op( ProgramImage.PUT_STATIC, 1, reply, 1 ).i32( 2, 1 ).op( ProgramImage.PUT_STATIC, 1, replies, 2 ).op( ProgramImage.RETURN );
		p.method( p.frame( 64, 1 ), 1 );
		p.op( IS_NULL, 2, 1 ).op( ProgramImage.PUT_STATIC, 1, failedEmpty, 2 ).op( ProgramImage.RETURN );
		try
		{
			Engine.start( p.bytes( main ), "--propertiesjad", settings( "Post-URL: " + url + "/echo", "Fail-URL: " + url + "/fail" ) );
			Engine.await( replies, 1 );
			Engine.await( failedEmpty, 1 );
			assertEquals( "POST ping", new String( (byte[]) Engine.object( reply, true ) ) );
			Engine.stop();
			Engine.waitFor( () -> Thread.getAllStackTraces().values().stream().noneMatch(	// the tasks' threads end with the program
					stack -> Arrays.stream( stack ).anyMatch( frame -> frame.getClassName().equals( HttpPostTask.class.getName() ) ) ) );
		}
		finally
		{
			server.stop( 0 );
		}
	}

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
