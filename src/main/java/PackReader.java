/*
 * Reads length-prefixed blocks from one pack resource at a time: open it, then read or skip blocks
 * in the pack's order, then close. The stream sits in a static field, so calls are strictly
 * sequential, and a new open replaces the stream without closing it. GameCanvas handles the block
 * format for readImage and skip. shared keeps its images after close.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Reader of the resource packs "/1", "/4", "/5" and "/6": each block is an unsigned short length
 * and then its bytes. One pack is open at a time; the seven shared images outlive it.
 */
public final class PackReader
{
	private static DataInputStream in;
	
	private static Image[] shared;
	
	public static final void open( String name )
	{
		in = new DataInputStream( PackReader.class.getResourceAsStream( name ) );
	}
	
	// Reads the seven shared images (ids 0..6) from the open pack.
	public static final void readShared() throws IOException
	{
		// This takes the next seven blocks, so it has to be called where the pack holds them.
		shared = new Image[ 7 ];
		for( int count = -1; ++count < shared.length; )
			shared[ count ] = readImage();
	}
	
	public static final Image getShared( int id )
	{
		// Valid only after readShared, for ids 0..6.
		return shared[ id ];
	}
	
	public static final void skip( int blocks ) throws IOException
	{
		GameCanvas.skipBlocks( in, blocks );
	}
	
	public static final Image readImage() throws IOException
	{
		return GameCanvas.readImage( in );
	}
	
	public static final byte[] readBytes() throws IOException
	{
		// Lengths go up to 65535, and readFully throws EOFException when the pack ends early.
		byte[] data = new byte[ in.readUnsignedShort() ];
		in.readFully( data );
		return data;
	}
	
	public static final void close()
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
