/*
 * Lays out one child and paints a faded mirror image of it on the side chosen by direction: 1
 * above, 2 below, 4 left, 8 right. setBounds enlarges the node to hold the reflection. paint
 * renders the child, reads back the strip of pixels next to the reflection area, mirrors it,
 * applies a linear alpha ramp and draws it into the extra space.
 */
package com.jalnenix.egeng.ui;

public final class ReflectEffect extends IndexedChildLayout {

	private int direction;

	private int scalePercent;

	private int padding;
	
	private int fadeStart, fadeEnd;
	
	private int[] buffer = null;

	public ReflectEffect(Object[] parent, int direction, int scale, int padding, int start, int end) {
		super(parent);
		this.direction = direction;
		scalePercent = scale;
		this.padding = padding;
		fadeStart = start;
		fadeEnd = end;
	}

	public void setBounds(Object[] node, int x, int y, int w, int h) {
		Object[] child = WidgetLayout.getChild(node, childIndex);
		WidgetLayout.setBounds(child, x, y, w, h);
		x = WidgetLayout.getX(child);
		y = WidgetLayout.getY(child);
		w = WidgetLayout.getWidth2(child);
		h = WidgetLayout.getHeight2(child);
		switch (direction)
		{
			case 2:
			case 1:
				// Reflection height is scalePercent of the child plus padding: child height 100,
				// scale 30 and padding 4 give a node 134 high.
				h += (h * scalePercent) / 100 + padding;
				break;
			case 8:
			case 4:
				w += (w * scalePercent) / 100 + padding;
				break;
		}
		WidgetLayout.setX(node, x);
		WidgetLayout.setY(node, y);
		WidgetLayout.setWidth(node, w);
		WidgetLayout.setHeight(node, h);
	}

	public void paint(Object[] node, GraphicsContext g) {
		Object[] child = WidgetLayout.getChild(node, childIndex);
		int x = WidgetLayout.getX(node), y = WidgetLayout.getY(node);
		int w = WidgetLayout.getWidth2(child);
		int h1 = WidgetLayout.getHeight2(child); 
		int w2 = WidgetLayout.getWidth2(node);
		int h2 = WidgetLayout.getHeight2(node);
		// Reflection size along each axis; in the example above yptr is 134 - 100 - 4 = 30.
		int xptr = w2 - w - padding;
		int yptr = h2 - h1 - padding;
		int[] pixels = null;
		switch (direction)
		{
			case 1:
				// For a reflection above, the child is shifted down past the reflection and
				// padding, and the ramp arguments are swapped so the rows nearest the child get
				// fadeStart.
				g.translate(0, yptr + padding);
				WidgetLayout.render(child, g);
				g.translate(0, -yptr - padding);
				pixels = captureRegion(x, y, 0, yptr + padding, w, yptr, g);
				flipVertical(pixels, w, yptr);
				fadeVertical(pixels, w, yptr, fadeEnd, fadeStart);
				g.drawPixels(pixels, 0, w, x, y, w, yptr, true);
				break;
			case 2:
				WidgetLayout.render(child, g);
				// Reads the bottom yptr rows of the child, which after the flip sit mirrored
				// directly under it.
				pixels = captureRegion(x, y, 0, h1 - yptr, w, yptr, g);
				flipVertical(pixels, w, yptr);
				fadeVertical(pixels, w, yptr, fadeStart, fadeEnd);
				g.drawPixels(pixels, 0, w, x, y + h1 + padding, w, yptr, true);
				break;
			case 4:
				g.translate(xptr + padding, 0);
				WidgetLayout.render(child, g);
				g.translate(-xptr - padding, 0);
				pixels = captureRegion(x, y, xptr + padding, 0, xptr, h1, g);
				flipHorizontal(pixels, xptr, h1);
				fadeHorizontal(pixels, xptr, h1, fadeEnd, fadeStart);
				g.drawPixels(pixels, 0, xptr, x, y, xptr, h1, true);
				break;
			case 8:
				WidgetLayout.render(child, g);
				pixels = captureRegion(x, y, w - xptr, 0, xptr, h1, g);
				flipHorizontal(pixels, xptr, h1);
				fadeHorizontal(pixels, xptr, h1, fadeStart, fadeEnd);
				g.drawPixels(pixels, 0, xptr, x + w + padding, y, xptr, h1, true);
				break;
		}
	}

	private int[] captureRegion(int x, int y, int x1, int y1, int w, int h, GraphicsContext g)
	{
		// The returned array is shared across calls and is only reallocated when the strip size
		// changes.
		if (buffer == null  || buffer.length != w * h)
			buffer = new int[w * h];
		g.getPixels(buffer, 0, w, x + x1, y + y1, w, h);
		return buffer;
	}

	private static void flipHorizontal(int[] raster, int w, int h) {
		for (int i = 0, offset = 0; i < h; i++)
		{
			for (int j = offset, k = offset + w - 1; j < offset + w / 2; j++)
			{
				int c = raster[j];
				raster[j] = raster[k];
				raster[k--] = c;
			}
			offset += w;
		}
	}
	
	private static void flipVertical(int[] raster, int w, int h) {
		for (int i = 0, offset = 0; i < h / 2; i++)
		{
			// k starts at row h-1-i, so each pass swaps row i with its mirror row.
			for (int j = offset, k = (h - 1) * w - offset; j < offset + w; j++, k++)
			{
				int c = raster[j];
				raster[j] = raster[k];
				raster[k] = c;
			}
			offset += w;
		}
	}

	
	private static void fadeHorizontal(int[] raster, int w, int h, int from, int to) {
		for (int i = 0, j = 0; i < h; i++)
		{
			for (int k = 0; k < w; k++, j++)
			{
				// The percentage ramps linearly between the from and to arguments, then multiplies
				// the pixel's own alpha.
				int alpha = from + k * (to - from) / w;
				int pixel = raster[j];
				alpha = alpha * (pixel >>> 24) / 100;
				raster[j] = (alpha << 24) | (pixel & 0xFFFFFF);
			}
		}
	}

	private static void fadeVertical(int[] raster, int w, int h, int from, int to) {
		for (int i = 0, j = 0; i < h; i++)
		{
			// Example: from 80, to 0, h 30: row 15 gets 40 percent, so an opaque pixel ends with
			// alpha 102.
			int alpha = from + i * (to - from) / h;
			for (int k = 0; k < w; k++, j++)
			{
				int pixel = raster[j];
				int pixelAlpha = alpha * (pixel >>> 24) / 100;
				raster[j] = (pixelAlpha << 24) | (pixel & 0xFFFFFF);
			}
		}
	}
}
