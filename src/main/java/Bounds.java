/*
 * Holds an axis-aligned rectangle as four edges, where right and bottom lie just outside the area:
 * width is right minus left, and rectangles that only touch do not overlap. It is used for sprite
 * areas and clip regions, and can be moved, resized, tested for overlap and applied as a Graphics
 * clip.
 */
import javax.microedition.lcdui.Graphics;

// Clipping and bounds utility
public final class Bounds
{
	public int top, left, bottom, right; // Edges of the rectangular region
	

	public Bounds(int left, int top, int right, int bottom)
	{
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}
	
	
	public Bounds(Bounds other)
	{
		top = other.top;
		left = other.left;
		bottom = other.bottom;
		right = other.right;
	}
	
	
	/**
	 * Copies the current clip of g, turning its width and height into edges.
	 */
	public Bounds(Graphics g)
	{
		left = g.getClipX();
		right = left + g.getClipWidth();
		top = g.getClipY();
		bottom = top + g.getClipHeight();
	}
	
	
	public final void translate(int dx, int dy)
	{
		if (dx != 0)
		{
			left += dx;
			right += dx;
		}
		
		if (dy != 0)
		{
			bottom += dy;
			top += dy;
		}
	}
	
	
	/**
	 * Keeps the size: right and bottom shift by the same amount as left and top. For example,
	 * (10,10,30,20) moved to (0,5) becomes (0,5,20,15).
	 */
	public final void moveTo(int x, int y)
	{
		right += x - left;
		bottom += y - top;
		left = x;
		top = y;
	}
	
	
	/**
	 * Grows or shrinks from the bottom-right corner only; left and top stay fixed.
	 */
	public final void enlarge(int dx, int dy)
	{
		bottom += dy;
		right += dx;
	}
	
	
	/**
	 * A negative argument leaves that dimension unchanged.
	 */
	public final void setSize(int width, int height)
	{
		if (width >= 0)
			right = left + width;
		
		if (height >= 0)
			bottom = top + height;
	}
	
	
	public final int getWidth()
	{
		return right - left;
	}
	
	
	public final int getHeight()
	{
		return bottom - top;
	}
	
	
	/**
	 * Edges that only touch do not count; for example, bottom 10 against otherTop 10 gives false.
	 */
	public final boolean intersects(int otherLeft, int otherTop, int otherRight, int otherBottom)
	{
		if (bottom <= otherTop)
			return false;
		
		if (top >= otherBottom)
			return false;
		
		if (right <= otherLeft)
			return false;
		
		if (left >= otherRight)
			return false;
		
		return true;
	}
	
	
	/**
	 * Resets the clip to the full 128x160 screen first, so the result is this rectangle cut to the
	 * screen, not to whatever clip was set before.
	 */
	public final void applyClip(Graphics g)
	{
		g.setClip(0, 0, 128, 160);
		g.clipRect(left, top, getWidth(), getHeight());
	}
	
	
	public final boolean equalsRect(Bounds other)
	{
		return (left == other.left && top == other.top && right == other.right && bottom == other.bottom);
	}
}
