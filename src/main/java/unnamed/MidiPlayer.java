package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer
{
	private static boolean resumePending;	// If true, the current track is restarted by the next updatePlayer() call, unless playback is stopped.
	private static boolean stopped;		// True if playback has been stopped. Blocks resuming the current track.
	private static int tempo = -1;		// Tempo found by the last parsed set-tempo event.
	private static int runningStatus;	// Status of the last parsed event that had one; events without one use it.
	private static Player player;		// The active MIDI player.

	private static BinaryValue currentSound;	// The current track. Kept for when we need to resume it.
	private static int playerState;			// The state of the active player.
	private static byte[] pendingData;		// The track waiting to be started by the next updatePlayer() call.
	private static int loopCount;			// The number of times the pending track should play.
	private static byte[] queuedData;		// The track that will play after the current track, or null if no track is queued.
	private static int queuedPosition;
	private static int queuedLoopCount;
	private static int errorCode;			// Will be set to a nonzero value if an unexpected error occurred.

	private static VolumeControl volumeControl;	// The active volume control.
	private static int volumeLevel = 100;		// The current volume level. (0-100)
	private static int fadeLevel, fadeStep;		// The current volume level while fading in or out.
	private static boolean fading;			// If non-false, the player is currently fading in or out.
	private static int[] volumeSteps = { 0, 25, 50, 75, 100 };

	public static StringBuffer log = new StringBuffer( "" );
	private static boolean allocating;		// If non-false, we're currently trying to allocate a new player.



/**
 * Creates a copy of the sound with every channel volume controller value
 * scaled by the given percentage.
 */

	public static BinaryValue scaleVolume( BinaryValue sound, int volume )
	{
		if( sound == null ) return null;

		byte[] input = sound.data;

		int len = sound.data.length;
		int mark = len - 1;

		byte[] output;

		try
		{
			output = new byte[ len ];
		}
		catch( Exception ex )
		{
			return null;
		}

		try
		{
			int i = 0;

			while( i < mark )
			{
				byte data = input[ i++ ];
				output[ i - 1 ] = data;

				int value = data;
				if( value < 0 ) value += 0x100;

				if( ( value - 0xB0 < 0x10 ) && ( value - 0xB0 >= 0 ) )
				{
					data = input[ i++ ];
					output[ i - 1 ] = data;

					if( ( i < mark ) && ( data == 7 ) )
					{
						data = input[ i++ ];
						int level = ( data * volume ) / 100;
						output[ i - 1 ] = (byte)( level >= 0 ? level : 0 );
					}
				}
			}
		}
		catch( Exception ex )
		{
			return null;
		}

		return new BinaryValue( output );
	}



/**
 * Reads a variable-length value at the given position, storing the value
 * and the number of bytes it takes up in the result array.
 */

	private static void readVarLength( byte[] data, int pos, int[] result )
	{
		int start = pos;
		int value = 0;

		byte b = data[ pos++ ];
		value = b;

		if( ( value & 0x80 ) != 0 )
		{
			value &= 0x7F;

			do
			{
				b = data[ pos++ ];
				value = ( value << 7 ) + ( b & 0x7F );
			}
			while( ( b & 0x80 ) != 0 );
		}

		result[ 0 ] = value;
		result[ 1 ] = pos - start;
	}



/**
 * Copies the next non-meta event of the track into the event buffer and
 * returns the offset following it, or -1 at the end of the track. Set-tempo
 * events passed on the way update the tempo.
 */

	private static int readEvent( byte[] track, int trackOffset, byte[] eventBuffer, int[] eventBufferSize )
	{
		int startingOffset = trackOffset;

		// If the MIDI header is still present, skip over it.

		if
		(
			( trackOffset == 0 )
			&&
			( track[ startingOffset + 0 ] == 0x4D )
			&&
			( track[ startingOffset + 1 ] == 0x54 )
			&&
			( track[ startingOffset + 2 ] == 0x68 )
			&&
			( track[ startingOffset + 3 ] == 0x64 )
		)
		{
			trackOffset += 14;

			trackOffset += 8;
		}

		int lengthSize[] = new int[ 2 ];
		int status;

		for( ; ; )
		{
			try
			{
				readVarLength( track, trackOffset, lengthSize );
			}
			catch( Exception ex )
			{
				return -1;
			}

			int statusOffset = trackOffset + lengthSize[ 1 ];

			if( track[ statusOffset ] != (byte)0xFF ) break;		// This is a regular event.

			statusOffset += 2;

			readVarLength( track, statusOffset, lengthSize );

			// We've found a set-tempo event. Extract the tempo.

			if( track[ statusOffset - 1 ] == 0x51 )
			{
				tempo = 0;

				for( int i = 0;  i < 3;  i++ ) tempo |= ( track[ i + statusOffset + 1 ] & 0xFF ) << ( 8 * ( 2 - i ) );
			}

			trackOffset = statusOffset + lengthSize[ 0 ] + lengthSize[ 1 ];
		}

		// The event starts with a variable-length delta time, followed by the status byte.

		int trackStart = trackOffset;

		// Determine the event's length.

		int eventLen = 3;

		status = track[ trackOffset + lengthSize[ 1 ] ];
		if( status < 0 ) status += 0x100;
		if( status >= 0x80 ) runningStatus = status;

		// Program change and channel pressure events carry a single data byte.

		if( ( runningStatus <= 0xDF ) && ( runningStatus >= 0xC0 ) )
		{
			eventLen -= 1;
		}

		// If we don't have a status byte, the status from the previous event should be used.

		if( status < 0x80 ) eventLen -= 1;

		eventLen += lengthSize[ 1 ];
		eventBufferSize[ 0 ] = eventLen;

		System.arraycopy( track, trackOffset, eventBuffer, 0, eventLen );

		eventLen += trackStart ;

		return eventLen;
	}



/**
 * Returns the number of microseconds elapsed between each tick in the MIDI sequence.
 */

	public static int getTickMicros( BinaryValue track )
	{
		byte[] trackData = track.data;

		int trackTempo = getTempo( track );

		int trackDivisionMSB = trackData[ 12 + 0 ];
		int trackDivisionLSB = trackData[ 12 + 1 ];
		if( trackDivisionLSB < 0 ) trackDivisionLSB += 0x100;

		int duration;

		if( ( trackDivisionMSB & 0x80 ) == 0 )
		{
			duration = trackTempo / ( ( ( trackDivisionMSB & 0x7F ) << 8 ) + trackDivisionLSB );
		}
		else
		{
			duration = 1000000 / ( -trackDivisionMSB * trackDivisionLSB );
		}

		return duration;
	}



/**
 * Returns the tempo of the given MIDI sequence.
 */

	public static int getTempo( BinaryValue track )
	{
		byte[] trackData = track.data;
		int trackOffset = 0;

		int[] eventLengthSize = new int[ 1 ];
		byte[] eventBuffer = new byte[ 8 ];

		tempo = -1;

		for( ; ; )
		{
			int nextOffset = readEvent( trackData, trackOffset, eventBuffer, eventLengthSize );
			if( nextOffset < 0 ) break;

			trackOffset = nextOffset;
		}

		if( tempo <= 0 ) return 500000;

		return tempo;
	}



/**
 * Returns the number of ticks (or microseconds if convert=TRUE) in the MIDI
 * sequence.
 */

	public static int getLength( BinaryValue track, boolean convert )
	{
		byte[] trackData = track.data;
		int trackOffset = 0;

		int length = 0;

		int[] eventLengthSize = new int[ 1 ];
		byte[] eventBuffer = new byte[ 8 ];
		int[] lengthSize = new int[ 2 ];

		for( ; ; )
		{
			int nextOffset = readEvent( trackData, trackOffset, eventBuffer, eventLengthSize );
			if( nextOffset < 0 ) break;

			trackOffset = nextOffset;
			readVarLength( eventBuffer, 0, lengthSize );

			length += lengthSize[ 0 ];
		}

		if( convert ) length *= getTickMicros( track );

		return length;
	}



/**
 * Merges a list of MIDI tracks into a single track. tracksToMerge holds pairs
 * of a track index and a start offset.
 */

	public static BinaryValue mergeTracks( BinaryValue[] tracks, int[] tracksToMerge )
	{
		byte[][] trackData = new byte[ tracks.length ][];

		for( int i = 0;  i < tracks.length;  i++ )
		{
			trackData[ i ] = tracks[ i ].data;
		}

		int i;

		int[] trackDuration = new int[ trackData.length ];
		int minDuration = -1;
		int shortestTrack = -1;

		for( i = 0;  i < trackData.length;  i++ )
		{
			if( trackData[ i ] == null )
			{
				trackDuration[ i ] = -1;
				continue;
			}

			trackDuration[ i ] = getTickMicros( tracks[ i ] );
			if( ( minDuration < 0 ) || ( trackDuration[ i ] < minDuration ) )
			{
				minDuration = trackDuration[ i ];
				shortestTrack = i;
			}
		}

		int trackCount = tracksToMerge.length / 2;

		int bufferSize = 0;

		int[] mergedTracks = new int[ tracksToMerge.length ];

		for( i = 0;  i < trackCount;  i++ )
		{
			int length = trackData[ tracksToMerge[ ( i << 1 ) ] ].length;
			bufferSize += length + length / 3;

			mergedTracks[ ( i << 1 ) + 0 ] = tracksToMerge[ ( i << 1 ) + 0 ];			// Index of the source track.
			mergedTracks[ ( i << 1 ) + 1 ] = tracksToMerge[ ( i << 1 ) + 1 ] / minDuration;	// Start offset, converted to ticks.
		}

		// Initialize the buffer for the final track, starting with the headers of the track
		// with the shortest ticks, followed by a set-tempo event.

		byte[] buffer = new byte[ bufferSize ];

		System.arraycopy( trackData[ shortestTrack ], 0, buffer, 0, 22 );

		int eventOffset = 22;

		buffer[ eventOffset++ ] = 0;    		// Header: Delta time of 0.

		buffer[ eventOffset++ ] = (byte)0xFF;	// Header: Meta event.

		buffer[ eventOffset++ ] = (byte)0x51;	// Header: Set tempo event.

		buffer[ eventOffset++ ] = 0x03;		// Header: Set tempo event (3 bytes, filled in at the end)

		eventOffset += 3;

		// Keep track of what channels have been assigned, while merging the track.

		int[] channelAssignments = new int[ 16 ];

		for( i = 0;  i < 16;  i++ )
		{
			channelAssignments[ i ] = -1;
		}

		// For each merged track, the output channel assigned to each of its channels.

		byte[][] channelMaps = new byte[ trackCount ][ 16 ];
		for( i = 0;  i < trackCount;  i++ )
		{
			for( int j = 0;  j < 16;  j++ ) channelMaps[ i ][ j ] = -1;
		}

		// Keep track of the offsets and times of all the tracks in the merge, as well
		// as the previous status byte used, and the next event of each track.

		int[] byteOffset = new int[ trackCount ];
		int previousTime = 0;		// Time of the last event written.
		int[] timeOffset = new int[ trackCount ];
		byte[] trackStatus = new byte[ trackCount ];
		int previousTrack = 0;		// Track of the last event written.
		byte[][] eventBuffers = new byte[ trackCount ][ 8 ];
		int[] eventBufferSize = new int[ trackCount ];
		int[] time = new int[ trackCount ];

		for( i = 0;  i < trackCount;  i++ )
		{
			int offset = mergedTracks[ ( i << 1 ) + 1 ];
			if( offset < 0 ) offset = 0;

			timeOffset[ i ] = offset;	// ticks
			eventBufferSize[ i ] = -1;
		}

		int[] lengthSize = new int[ 2 ];
		int[] eventLengthSize = new int[ 1 ];
		byte[] midiMessage = new byte[ 8 ];

		// Read all the MIDI tracks and merge them.

		do
		{
			int earliestTime = -0x1;
			int earliestTrack = -0x1;

			for( i = 0;  i < trackCount;  i++ )
			{
				int source = mergedTracks[ ( i << 1 ) + 0 ];

				if( eventBufferSize[ i ] < 0 )
				{
					// No event pending for this track: read the next one.

					if( byteOffset[ i ] > trackData[ source ].length - 1 )
					{
						// Track finished: release its channels.

						for( int ch = 0;  ch < 16;  ch++ )
						{
							if( channelAssignments[ ch ] == i ) channelAssignments[ ch ] = -1;
						}

						continue;
					}

					runningStatus = trackStatus[ i ] & 0xFF;	// this track's own running status
					int nextOffset = readEvent( trackData[ source ], byteOffset[ i ], midiMessage, eventLengthSize );
					if( nextOffset < 0 )	// No more events.
					{
						byteOffset[ i ] = trackData[ source ].length;
						continue;
					}

					readVarLength( midiMessage, 0, lengthSize );

					int delta;

					if( trackDuration[ source ] != minDuration )
					{
						delta = ( lengthSize[ 0 ] * trackDuration[ source ] ) / minDuration;
					}
					else
					{
						delta = lengthSize[ 0 ];
					}

					byteOffset[ i ] = nextOffset;
					timeOffset[ i ] += delta;
					System.arraycopy( midiMessage, 0, eventBuffers[ i ], 0, eventLengthSize[ 0 ] );
					eventBufferSize[ i ] = eventLengthSize[ 0 ];
					time[ i ] = timeOffset[ i ];
				}

				// Determine which merged track has the next event.

				if( ( earliestTime > time[ i ] ) || ( earliestTime < 0 ) )
				{
					earliestTime = time[ i ];
					earliestTrack = i;
				}
			}

			// No more tracks left to process, we're all done!

			if( earliestTrack < 0 ) break;

			int midiMessageSize = eventBufferSize[ earliestTrack ];
			System.arraycopy( eventBuffers[ earliestTrack ], 0, midiMessage, 0, midiMessageSize );

			int eventTime = time[ earliestTrack ];

			// Process the MIDI event, remapping the channel if necessary.

			readVarLength( midiMessage, 0, lengthSize );

			int statusOffset = lengthSize[ 1 ];		// Offset of the status byte.

			int status = midiMessage[ statusOffset + 0 ];
			if( status < 0 ) status += 0x100;

			if( ( ( status & 0xF0 ) >= 0x80 ) )
			{
				byte channel = (byte)( status & 0xF );
				int outChannel;

				if( channel == 9 )
				{
					outChannel = 9;			// Percussion channels don't need to be remapped.

					channelAssignments[ 9 ] = -1;
				}
				else if( channelMaps[ earliestTrack ][ channel ] != -1 )
				{
					outChannel = channelMaps[ earliestTrack ][ channel ];
				}
				else
				{
					// Try to find an unused channel.

					int freeChannel;

					for( freeChannel = 0;  freeChannel < 16;  freeChannel++ )
					{
						if( ( ( channelAssignments[ freeChannel ] < 0 ) && ( freeChannel != 9 ) ) )
						{
							break;
						}
					}

					if( freeChannel == 16 ) return null;

					outChannel = freeChannel;
					channelMaps[ earliestTrack ][ channel ] = (byte)freeChannel;
					channelAssignments[ freeChannel ] = earliestTrack;
				}

				status = status & 0xF0 | outChannel;
				midiMessage[ 0 + statusOffset ] = (byte)status;

				trackStatus[ earliestTrack ] = (byte)status;
			}
			else
			{
				// Running status: restore the status byte if the previous event came from another track.

				status = trackStatus[ earliestTrack ];
				if( previousTrack != earliestTrack )
				{
					System.arraycopy( midiMessage, 0 + statusOffset, midiMessage, 1 + statusOffset, midiMessageSize - statusOffset );

					midiMessage[ 0 + statusOffset ] = (byte)status;
					midiMessageSize++;
				}
			}

			int delta = eventTime - previousTime;

			if( ( buffer.length - eventOffset ) < 50 )
			{
				byte[] grown = new byte[ buffer.length + 50 ];

				System.arraycopy( buffer, 0, grown, 0, eventOffset );
				buffer = grown;

				System.gc();
			}

			// Write the delta time as a variable-length value.

			int value = delta;
			int packed = value & 0x7F;

			while( ( value >>= 7 ) != 0 )
			{
				packed = ( packed << 8 ) | ( value & 0x7F | 0x80 );
			}

			for( ; ; )
			{
				buffer[ eventOffset++ ] = (byte)packed;
				if( ( packed & 0x80 ) == 0 ) break;
				packed >>= 8;
			}

			// Write the message in the new merged track.

			System.arraycopy( midiMessage, statusOffset, buffer, eventOffset, midiMessageSize - statusOffset );
			eventOffset += midiMessageSize - statusOffset;

			eventBufferSize[ earliestTrack ] = -1;

			previousTime = timeOffset[ earliestTrack ];
			previousTrack = earliestTrack;

		}
		while( true );

		// Fill in the set-tempo event with the tempo of the track with the shortest ticks.

		int trackTempo = getTempo( tracks[ shortestTrack ] );

		for( i = 0;  i < 3;  i++ )
		{
			buffer[ 26 + i ] = (byte)( trackTempo >> ( 8 * ( 2 - i ) ) );
		}

		// Add the track's end-of-track event.

		System.arraycopy( trackData[ 0 ], trackData[ 0 ].length - 4, buffer, eventOffset, 4 );
		eventOffset += 4;

		// Store the track length in the track header.

		int trackLength = eventOffset - 14 - 8;

		for( i = 0;  i < 4;  i++ )
		{
			buffer[ 18 + i ] = (byte)( trackLength >> ( 8 * ( 3 - i ) ) );
		}

		byte[] result = new byte[ eventOffset ];
		System.arraycopy( buffer, 0, result, 0, result.length );

		return new BinaryValue( result );
	}



/**
 * Sets the volume to a value between 0 and 100.
 */

	public static void setVolume( int newVolume )
	{
		if( newVolume < 0 ) newVolume = 0;
		else if( newVolume > 100 ) newVolume = 100;

		volumeLevel = newVolume * ( volumeSteps.length - 1 );

		if( volumeLevel % 100 > 50 )
		{
			volumeLevel = ( volumeLevel / 100 ) + 1;
		}
		else
		{
			volumeLevel = ( volumeLevel / 100 );
		}

		volumeLevel = volumeSteps[ volumeLevel ];

		if( volumeControl != null ) volumeControl.setLevel( volumeLevel );
	}



/**
 * Plays a MIDI track; playback starts on the next updatePlayer() call. Mode
 * 100 replaces the current track immediately. Mode 101 only plays the track
 * if nothing is playing. Mode 102 queues the track after the one playing.
 * Mode 103 fades the playing track out and the new one in. Mode 104 stops
 * the playing track and fades the new one in.
 */

	public static void play( BinaryValue sound, int position, int mode, int loops )
	{
		byte[] data = sound.data;
		if( ( data == null ) || ( mode < 100 || mode > 104 ) )
		{
			errorCode = -1;
			return;
		}

		boolean playing = ( player != null ) && ( playerState == 400 );

		// If the sound which has been requested is already playing, leave it alone.
		if( MidiPlayer.currentSound == sound && playing )
		{
			MidiPlayer.log.append( "is" );
		}
		// Don't interrupt a sound that's already playing.
		else if( 101 == mode && playing )
		{
		}
		// If a sound is already playing, and it should play after that one,
		// queue it until it's done.
		else if( 102 == mode && playing )
		{
			queuedData = data;
			queuedLoopCount = loops;
			queuedPosition = position;
		}
		else
		{
			if( 103 == mode )
			{
				// Fade out the sound in progress first; without one, just fade in.
				if( playing )
				{
					fading = true;
					fadeLevel = volumeLevel;
				}
				else
				{
					mode = 104;
				}
			}

			if( 104 == mode )
			{
				// Stop the sound currently playing and fade in the new one.
				release();
				fading = true;
				fadeLevel = 0;
			}

			if( 100 == mode )
			{
				// Stop the sound currently playing.
				release();
			}

			pendingData = data;
			loopCount = loops;
			MidiPlayer.currentSound = sound;
		}
	}



/**
 * Releases the MIDI player, stopping any sound from playing
 * in the process.
 */

	public static void release()
	{
		if( allocating ) return;

		stopped = true;

		if( player == null ) return;

		try
		{
			player.stop();
			player.deallocate();
		}
		catch( Exception ex ) { }
		player.close();
		player = null;
		volumeControl = null;
		fading = false;
		MidiPlayer.log.append( 'S' );
	}



/**
 * Updates playback: resumes the current track, starts queued and pending
 * tracks and steps any fade. Returns 0, or the error code if starting a
 * track failed during a fade.
 */

	public static int updatePlayer()
	{
		if( player != null ) playerState = player.getState();
		else playerState = -10;

		if( ( !stopped ) && ( resumePending ) )
		{
			MidiPlayer.log.append( "rs" );
			resumePending = false;
			play( currentSound, -1, 100, loopCount );
		}

		if( ( playerState != 400 ) && ( queuedData != null ) && ( pendingData == null ) )
		{
			play( new BinaryValue( queuedData ), queuedPosition, 100, queuedLoopCount );
			queuedData = null;
			return 0;
		}

		if( fading )
		{
			if( fadeLevel == volumeLevel ) fadeStep = -10;

			if( fadeLevel == 0 )
			{
				fadeStep = 10;
				release();	// the faded-out track makes way for the pending one
				fading = true;

				try
				{
					startPlayback();
				}
				catch( Exception e )
				{
					System.out.println( "Play Exception" );
					fading = false;
					playFallbackTone();
					return errorCode;
				}
				finally
				{
					pendingData = null;
				}
			}

			fadeLevel += fadeStep;
			if( fadeLevel < 0 ) fadeLevel = 0;
			if( fadeLevel >= volumeLevel )
			{
				fadeLevel = volumeLevel;
				fading = false;
			}

			volumeControl.setLevel( fadeLevel );
		}

		if( ( pendingData != null ) && ( !fading ) )
		{
			try
			{
				startPlayback();
			}
			catch( Exception e )
			{
				playFallbackTone();
			}
			finally
			{
				pendingData = null;
			}
		}

		errorCode = 0;
		return 0;
	}



/**
 * Plays a short tone after MIDI playback failed, and flags the current
 * track to be resumed.
 */

	private static void playFallbackTone()
	{
		allocating = false;

		MidiPlayer.log.append( "D" );
		release();

		// Short Nokia tone sequence.

		byte[] tune = new byte[]
		{
			2,
			74,
			58,
			64,
			4,
			0,
			7,
			28,
			-62,
			12,
			0
		};

		Sound sound = new Sound( tune, 1 );
		sound.play( 1 );
		sound.stop();

		resumePending = true;
		stopped = false;
	}



/**
 * Starts playback of the sound currently loaded in the sound buffer.
 */

	private static void startPlayback() throws Exception
	{
		release();	// the player of the last track makes way for the pending one
		allocating = true;
		stopped = false;

		if( player == null )
		{
			ByteArrayInputStream in = new ByteArrayInputStream( pendingData );

			pendingData = null;

			errorCode = -11;
			player = Manager.createPlayer( in, "audio/midi" );
			errorCode--;
			player.realize();
			errorCode--;
			player.prefetch();
			errorCode--;
		}

		if( loopCount != 0 ) player.setLoopCount( loopCount );

		volumeControl = (VolumeControl)( (Controllable)player ).getControl( "javax.microedition.media.control.VolumeControl" );

		volumeControl.setLevel( volumeLevel );

		if( ( volumeLevel > 0 ) && ( !GameLoop.paused ) ) player.start();

		resumePending = false;
		allocating = false;
	}



/**
 * Stops playback of the sound.
 */

	public static void halt()
	{
		release();
		stopped = true;
	}



/**
 * Resumes playback of the sound.
 */

	public static void resume()
	{
		if( currentSound != null )
		{
			MidiPlayer.log.append( 'R' );
			play( currentSound, -1, 100, loopCount );
		}

		stopped = false;
	}



/**
 * Clears player data.
 */

	public static void reset()
	{
		player = null;
		volumeControl = null;
		pendingData = null;
		queuedData = null;
	}
}
