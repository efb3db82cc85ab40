/*
 * Pool entry of kind 3 that pairs an image, or a blank surface, with its width, height and a
 * CommandBuffer of the same size. The first constructor takes only a size and leaves image null.
 * The others take encoded bytes, a resource path held in a StringValue, or an existing platform
 * Image, and read the size from that image. The getters return the stored values.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
* Holds an image, or a blank surface of a given size, together with its width and height.
*/

public final class ImageBuffer extends PoolEntry
{
	protected int width;
	protected int height;

	protected Image image;					// Image data.

	public CommandBuffer buffer;

	public Sprite sprite;

	public byte[][] frames = null;





	public ImageBuffer( int widthValue, int heightValue )
	{
		super( (byte)3 );

		width = widthValue;
		height = heightValue;

		buffer = new CommandBuffer( width, height );
	}



	public ImageBuffer( byte[] data, int offset, int length )
	{
		super( (byte)3 );

		// Decodes the bytes in the given range; an undecodable range makes createImage throw.
		image = Image.createImage( data, offset, length );

		width = image.getWidth();
		height = image.getHeight();

		buffer = new CommandBuffer( width, height );
	}



	public ImageBuffer( StringValue filename )
	{
		super( (byte)3 );

		try
		{
			image = Image.createImage( filename.text );
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}

		width = image.getWidth();
		height = image.getHeight();

		buffer = new CommandBuffer( width, height );
	}



	public ImageBuffer( Image platformImage )
	{
		super( (byte)3 );

		image = platformImage;

		width = image.getWidth();
		height = image.getHeight();

		buffer = new CommandBuffer( width, height );
	}



	public final int getWidth()
	{
		return width;
	}



	public final int getHeight()
	{
		return height;
	}



	public final Image getImage()
	{
		return image;
	}
}
