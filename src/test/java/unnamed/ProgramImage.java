package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds program images (the x.bin format BytecodeInterpreter.loadChunks reads) for tests: one script class
 * (id 1) whose methods live in chunk 0, and the loader chunk 1 (frame layouts, types, the class, constants,
 * the entry method). Register 0 of every frame is typed 16; frame(...) gives the types of registers 1..n.
 */
final class ProgramImage
{
	// Opcodes the images use; operands are register numbers unless told.
	static final int VIRTUAL = 2;		// selector, receiver, args...
	static final int STATIC = 4;		// class, method index, args... (+ destination register if it returns a value)
	static final int RETURN_VALUE = 9;	// register
	static final int RETURN = 10;
	static final int XOR = 23;			// dest, left, right
	static final int EQUAL = 34;		// dest, left, right
	static final int JUMP_IF = 44;		// address u16 (from the method start), register
	static final int JUMP_UNLESS = 45;
	static final int NEW_OBJECT = 61;	// dest, class, constructor selector, args...
	static final int GET_STATIC = 64;	// dest, class, index
	static final int PUT_STATIC = 65;	// class, index, source
	static final int NEW = 80;			// native constructor: dest, native class, constructor code, args...
	static final int GET = 81;			// native field: dest, object, field code
	static final int SET = 82;			// native field: object, field code, source
	static final int CONSTANT = 83;		// dest, group, code
	static final int CALL = 85;			// native method: method code, object, operands...
	static final int SYSTEM = 86;		// ScriptVm.execute: group, op, operands...
	static final int INT = 102;			// dest, value sized by the register type
	static final int POOL = 103;		// 0, pool offset u16, dest

	private final ByteArrayOutputStream code = new ByteArrayOutputStream();
	private final ByteArrayOutputStream pool = new ByteArrayOutputStream();
	private final ByteArrayOutputStream types = new ByteArrayOutputStream();
	private final ByteArrayOutputStream statics = new ByteArrayOutputStream();
	private final ByteArrayOutputStream methods = new ByteArrayOutputStream();
	private final ByteArrayOutputStream virtuals = new ByteArrayOutputStream();
	private final List<int[]> frames = new ArrayList<int[]>();
	private final List<int[]> patches = new ArrayList<int[]>();	// jump address position, target
	private int typeCount, staticCount, methodCount, virtualCount, methodStart;

	/** Adds a frame layout (types of registers 1..n: 1 int, 2 bool, 16 script object, 48 native, 64 array). */
	int frame( int... registerTypes )
	{
		frames.add( registerTypes );
		return frames.size();
	}

	/** Adds a type table entry (kind, base, dimensions); returns its id. */
	int type( int kind, int base, int dimensions )
	{
		write( types, kind, base, dimensions );
		return ++typeCount;
	}

	/** Adds a static field of class 1 typed kind; returns its index. */
	int staticField( int kind )
	{
		write( statics, kind, 0 );
		return staticCount++;
	}

	/** Starts a static method of class 1 at the end of the code; returns its index. */
	int method( int frame, int... paramRegisters )
	{
		record( methods, methodCount, frame, paramRegisters );
		return methodCount++;
	}

	/** Starts a virtual method of class 1 with this selector (register 0 = this). */
	void virtualMethod( int selector, int frame, int... paramRegisters )
	{
		record( virtuals, selector, frame, paramRegisters );
		virtualCount++;
	}

	/** Appends bytes to the current method. */
	ProgramImage op( int... bytes )
	{
		write( code, bytes );
		return this;
	}

	/** Loads an int constant into an int register. */
	ProgramImage i32( int register, int value )
	{
		return op( INT, register, value >>> 24, value >> 16, value >> 8, value );
	}

	/** Loads a string constant (a StringValue) into a register. */
	ProgramImage string( int register, String text )
	{
		int offset = pool.size();
		write( pool, 48, 8, text.length() >> 8, text.length() );
		for( int i = 0; i < text.length(); i++ ) write( pool, text.charAt( i ) >> 8, text.charAt( i ) );
		return op( POOL, 0, offset >> 8, offset, register );
	}

	/** Loads an array constant of type (from type()) into a register; parts are what decodeValue reads after the type. */
	ProgramImage array( int register, int type, byte[]... parts )
	{
		int offset = pool.size();
		write( pool, 64, type );
		for( byte[] part : parts ) pool.write( part, 0, part.length );
		return op( POOL, 0, offset >> 8, offset, register );
	}

	/** One dimension of an array constant: its length (u16), then the values, each width bytes (big-endian). */
	static byte[] elements( int width, int... values )
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write( out, values.length >> 8, values.length );
		for( int v : values ) for( int i = width - 1; i >= 0; i-- ) out.write( v >> ( 8 * i ) );
		return out.toByteArray();
	}

	/** Writes a conditional jump whose target is set later by land(); returns its position. */
	int jump( int opcode, int register )
	{
		op( opcode, 0, 0, register );
		return code.size() - 3;
	}

	/** Makes the jump written at position land here. */
	void land( int position )
	{
		patches.add( new int[] { position, code.size() - methodStart } );
	}

	/** The image: chunk 0 with the code, chunk 1 the loader that enters static method entry (no parameters). */
	byte[] bytes( int entry )
	{
		byte[] body = code.toByteArray();
		for( int[] p : patches )
		{
			body[ p[ 0 ] ] = (byte) ( p[ 1 ] >> 8 );
			body[ p[ 0 ] + 1 ] = (byte) p[ 1 ];
		}
		ByteArrayOutputStream loader = new ByteArrayOutputStream();
		write( loader, 1, 0, 0, frames.size() >> 8, frames.size() );
		for( int[] f : frames )
		{
			write( loader, f.length );
			for( int t : f ) write( loader, t, 1 );
		}
		write( loader, 8, 0, 0, typeCount >> 8, typeCount );
		loader.write( types.toByteArray(), 0, types.size() );
		write( loader, 5, 0, 0, 1, 0, 0, 0, 1, 0, 0, staticCount );
		loader.write( statics.toByteArray(), 0, statics.size() );
		write( loader, methodCount );
		loader.write( methods.toByteArray(), 0, methods.size() );
		write( loader, 0, virtualCount );
		loader.write( virtuals.toByteArray(), 0, virtuals.size() );
		write( loader, 100, pool.size() >> 8, pool.size() );
		loader.write( pool.toByteArray(), 0, pool.size() );
		write( loader, 90, 0, 0, 0, 1, 1, entry, 91 );

		ByteArrayOutputStream image = new ByteArrayOutputStream();
		write( image, 0x65, 0, body.length >> 8, body.length );
		image.write( body, 0, body.length );
		write( image, 0x65, 1, loader.size() >> 8, loader.size() );
		image.write( loader.toByteArray(), 0, loader.size() );
		return image.toByteArray();
	}

	private void record( ByteArrayOutputStream table, int key, int frame, int[] paramRegisters )
	{
		methodStart = code.size();
		write( table, key, methodStart >> 8, methodStart, frame >> 8, frame, paramRegisters.length );
		write( table, paramRegisters );
	}

	private static void write( ByteArrayOutputStream out, int... bytes )
	{
		for( int b : bytes ) out.write( b );
	}
}
