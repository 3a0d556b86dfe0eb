/*
 * Animates a diagonal line x + y = current, or its horizontal mirror, across the frame and
 * rebuilds buffer from sourcePixels on each paint. Pixels on the revealed side are blended with
 * their reflection across the line; the rest are set to zero. The low nibble of flags picks the
 * direction.
 */
package com.jalnenix.egeng.ui;

/**
 * A diagonal wipe transition.
 */
public final class FadeTransition extends TileRenderer
{
    private int fromValue;

    private int toValue;

    private int current;

    public FadeTransition(int flags, Object[] children)
    {
	super(flags, children);
    }

    protected final void onStart()
    {
	super.onStart();
	// Modes 5 and 9 move the line from 0 to width + height, modes 6 and 10 the other way; other
	// modes leave both ends unchanged.
	switch (flags & 0x0F)
	{
	    case 5:
	    case 9:
		fromValue = 0;
		toValue   = width + height;
		break;
	    case 6:
	    case 10:
		fromValue = width + height;
		toValue   = 0;
		break;
	}
    }

    protected final void applyProgress(long time)
    {
	// Linear interpolation done in long arithmetic: width 100, height 50, mode 5 and half the
	// duration elapsed give current 75.
	current = fromValue + (int)((toValue - fromValue) * time / duration);
    }

    private boolean inBounds(int x, int y)
    {
	// Clearing the sign bit turns a negative coordinate into a huge value, so one comparison per
	// axis rejects negatives and values past the edge.
	return (((x & 0x7FFFFFFF) < width) && ((y & 0x7FFFFFFF) < height));
    }

    /**
     * Blends two ARGB colours into one.
     *
     * @param foreground
     *            the source color to place
     * @param background
     *            the initial pixel color
     */
    private static final int blend(int foreground, int background)
    {
	int foregroundA = foreground >>> 24;
	int foregroundR = foreground >>> 16 & 0xFF;
	int foregroundG = foreground >>> 8 & 0xFF;
	int foregroundB = foreground & 0xFF;

	int backgroundA = background >>> 24;
	int backgroundR = background >>> 16 & 0xFF;
	int backgroundG = background >>> 8 & 0xFF;
	int backgroundB = background & 0xFF;

	int alpha = 0xFF - foregroundA;

	// Worked case: 0x80FF0000 over 0xFF0000FF gives foreground alpha 128, inverse 127 and result
	// 0xFF80007F.
	return (foregroundA + alpha * backgroundA / 0xFF) << 24
	     | (foregroundA * foregroundR / 0xFF + alpha * backgroundR / 0xFF) << 16
	     | (foregroundA * foregroundG / 0xFF + alpha * backgroundG / 0xFF) << 8
	     | (foregroundA * foregroundB / 0xFF + alpha * backgroundB / 0xFF);
    }

    protected final void paint(GraphicsContext g)
    {
	ensureBuffer(g);

	// count walks buffer and sourcePixels in row order; the left index is read before count++
	// runs, so both sides use the same pixel.
	for (int y = 0, count = 0; y < height; y++)
	    switch (flags & 0x0F)
	    {
		case 0x05:
		    for (int x = 0, dx, dy; x < width; x++)
			if ((x + y) <= current)
			{
			    // (current - y, current - x) is the reflection of (x, y) across the line x + y =
			    // current.
			    if (inBounds(dx = current - y, dy = current - x))
				buffer[count] = blend(sourcePixels[dx + dy * width], sourcePixels[count++]);
			    else
				buffer[count] = sourcePixels[count++];
			}
			else
			    buffer[count++] = 0;
		    break;

		case 0x06:
		    // Modes 6 and 9 use width - x in place of x, mirroring the line and its reflection
		    // horizontally.
		    for (int x = 0, dx, dy; x < width; x++)
			if ((width - x + y) >= current)
			{
			    if (inBounds(dx = current - y, dy = current - (width - x)))
				buffer[count] = blend(sourcePixels[width - dx + dy * width], sourcePixels[count++]);
			    else
				buffer[count] = sourcePixels[count++];
			}
			else
			    buffer[count++] = 0;
		    break;

		case 0x09:
		    for (int x = 0, dx, dy; x < width; x++)
			if ((width - x + y) <= current)
			{
			    if (inBounds(dx = current - y, dy = current - (width - x)))
				buffer[count] = blend(sourcePixels[width - dx + dy * width], sourcePixels[count++]);
			    else
				buffer[count] = sourcePixels[count++];
			}
			else
			    buffer[count++] = 0;
		    break;

		case 0x0A:
		    for (int x = 0, dx, dy; x < width; x++)
			if ((x + y) >= current)
			{
			    if (inBounds(dx = current - y, dy = current - x))
				buffer[count] = blend(sourcePixels[dx + dy * width], sourcePixels[count++]);
			    else
				buffer[count] = sourcePixels[count++];
			}
			else
			    buffer[count++] = 0;
		    break;
	    }

	super.paint(g);
    }
}
