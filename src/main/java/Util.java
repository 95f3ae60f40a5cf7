/*
 * Keeps the sine table and the room icon frames, which init builds. init reads the next two images
 * of the pack that PackReader has open, so it has to be called at that point in the loading order.
 * greyPalette rewrites a PNG's palette in place and recomputes that chunk's CRC with a lazily
 * built CRC-32 table, so the PNG still decodes.
 */
import java.io.IOException;
import java.util.Random;

/**
 * Shared tables and helpers: the sine table, the frames of the picture room's icon, random numbers
 * and the "locked" look of a room thumbnail.
 */
public final class Util
{
	// 256 steps of a full sine wave, -127..127; callers index it with & 0xFF.
	public static int[] sine;
	
	// Frame 0 is an Image, frames 1..4 are 19 x 19 ARGB arrays.
	public static Object[] iconFrames;
	
	private static final Random random = new Random();
	
	private static int[] crcTable;
	
	// Reads the room icon and its lit look, the next two images of the open pack.
	public static final void init() throws IOException
	{
		sine = new int[ 256 ];
		// The cast truncates: sine[ 64 ] = 127 and sine[ 192 ] = -127.
		for( int count = -1; ++count < sine.length; )
			sine[ count ] = (int) ( Math.sin( count * Math.PI / 128 ) * 127 );
		
		iconFrames = MenuData.buildFrames( PackReader.readImage(), PackReader.readImage(), 3 );
	}
	
	// A random int in 0..n-1.
	public static final int random( int n )
	{
		return random.nextInt( n );
	}
	
	/**
	 * Turns the palette colours of a PNG that lie in png[off .. off + len) to grey and writes the
	 * palette chunk's CRC again, so the image still decodes.
	 */
	public static final void greyPalette( byte[] png, int off, int len )
	{
		// Chunks follow the 8 byte signature: length, type, data, CRC.
		for( int pos = 8; pos + 8 <= png.length; pos += 12 + readInt( png, pos ) )
		{
			if( readInt( png, pos + 4 ) != 0x504c5445 ) // "PLTE"
				continue;
			
			int end = pos + 8 + readInt( png, pos );
			for( int index = pos + 8; index + 3 <= end; index += 3 )
				if( index >= off && index + 3 <= off + len )
				{
					// The weights are 30/59/11 percent, so red (255, 0, 0) becomes 76.
					int grey = ( ( png[ index ] & 0xff ) * 30 + ( png[ index + 1 ] & 0xff ) * 59
							+ ( png[ index + 2 ] & 0xff ) * 11 ) / 100;
					png[ index ] = png[ index + 1 ] = png[ index + 2 ] = (byte) grey;
				}
			
			// The CRC covers the type and the data and is written big-endian just after the data.
			int crc = crc( png, pos + 4, end );
			for( int shift = 4; --shift >= 0; )
				png[ end++ ] = (byte) ( crc >>> ( shift * 8 ) );
			return;
		}
	}
	
	private static int readInt( byte[] data, int pos )
	{
		return ( data[ pos ] & 0xff ) << 24 | ( data[ pos + 1 ] & 0xff ) << 16
				| ( data[ pos + 2 ] & 0xff ) << 8 | ( data[ pos + 3 ] & 0xff );
	}
	
	// The CRC-32 that PNG chunks carry, over data[from .. to).
	private static int crc( byte[] data, int from, int to )
	{
		if( crcTable == null )
		{
			crcTable = new int[ 256 ];
			for( int n = -1; ++n < 256; )
			{
				int value = n;
				for( int bit = 8; --bit >= 0; )
					value = ( value & 1 ) != 0 ? 0xedb88320 ^ ( value >>> 1 ) : value >>> 1;
				crcTable[ n ] = value;
			}
		}
		
		// The CRC starts at all ones and is inverted at the end, as CRC-32 requires.
		int crc = -1;
		while( from < to )
			crc = crcTable[ ( crc ^ data[ from++ ] ) & 0xff ] ^ ( crc >>> 8 );
		return ~crc;
	}
}
