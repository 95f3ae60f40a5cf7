import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Reader of the resource packs "/1", "/4", "/5" and "/6": each block is an unsigned short length
 * and then its bytes. One pack is open at a time; the seven shared images outlive it.
 */
public final class b
{
	private static DataInputStream in;
	
	private static Image[] shared;
	
	public static final void Code( String name )
	{
		in = new DataInputStream( b.class.getResourceAsStream( name ) );
	}
	
	// Reads the seven shared images (ids 0..6) from the open pack.
	public static final void Code() throws IOException
	{
		shared = new Image[ 7 ];
		for( int count = -1; ++count < shared.length; )
			shared[ count ] = Code_4();
	}
	
	public static final Image Code_3( int id )
	{
		return shared[ id ];
	}
	
	public static final void Code( int blocks ) throws IOException
	{
		GameCanvas.skipBlocks( in, blocks );
	}
	
	public static final Image Code_4() throws IOException
	{
		return GameCanvas.readImage( in );
	}
	
	public static final byte[] Code_2() throws IOException
	{
		byte[] data = new byte[ in.readUnsignedShort() ];
		in.readFully( data );
		return data;
	}
	
	public static final void Exceptions()
	{
		try
		{
			in.close();
		}
		catch( IOException e )
		{
		}
		in = null;
	}
}
