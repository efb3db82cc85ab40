/*
 * Wraps an LCDUI image together with its size and a DisplayList of the same dimensions. There are
 * four ways to build one: a blank width and height, encoded image bytes, a resource path taken
 * from a StringValue, or an existing Image. Every constructor passes kind code 3 to PoolEntry and
 * allocates the DisplayList last, once the width and height are known.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class GameImage extends PoolEntry {

   protected int width;
   public DisplayList buffer;
   public FrameData frameData;
   public byte[][] rawData = null;
   protected Image image;
   protected int height;

   public GameImage(int width, int height)
   {
      super((byte)3);
      this.width = width;
      this.height = height;
      buffer = new DisplayList(width, height);
   }

   public GameImage(byte[] data, int offset, int length)
   {
      super((byte)3);
      // The bytes from offset through offset+length must hold a complete encoded image for
      // createImage to succeed.
      this.image = Image.createImage(data, offset, length);
      this.width = this.image.getWidth();
      this.height = this.image.getHeight();
      buffer = new DisplayList(this.width, this.height);
   }

   public GameImage(StringValue path)
   {
      super((byte)3);

      // If loading fails, the IOException is printed, and image then stays null when its width
      // is read below.
      try {
         this.image = Image.createImage(path.text);
      } catch (IOException e) {
         e.printStackTrace();
      }

      this.width = this.image.getWidth();
      this.height = this.image.getHeight();
      buffer = new DisplayList(this.width, this.height);
   }

   public GameImage(Image image)
   {
      super((byte)3);
      this.image = image;
      this.width = this.image.getWidth();
      this.height = this.image.getHeight();
      buffer = new DisplayList(this.width, this.height);
   }

   public final int getWidth()
   {
      return this.width;
   }

   public final int getHeight()
   {
      return this.height;
   }

   public final Image getImage()
   {
      return this.image;
   }

}
