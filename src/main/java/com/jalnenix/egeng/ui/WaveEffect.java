/*
 * Slides the painted node in from one side and lets it settle with a damped bounce. It translates
 * the graphics before the parent paints and undoes the translation afterwards.
 */
package com.jalnenix.egeng.ui;

public final class WaveEffect extends TimedEffect {

	private static final int[] COEFFICIENTS = new int[] { 65536, 60547, 46341,
			25079, 0, 25079, 46341, 60547 };

	private static final int TABLE_SIZE = 4 * COEFFICIENTS.length + (COEFFICIENTS.length / 2) + 1;
	
	private static final int[] LOOKUP = new int[TABLE_SIZE]; 

	// damped oscillation that settles at 1 << 16
	static {
		long offset = 1 << 16;
		// si cycles through the 8 coefficients via a mask, which needs a power-of-two length. The
		// offset halves each time si passes the middle entry, giving 37 entries with LOOKUP[0] =
		// 0.
		for (int i = 0, si = 0; i < TABLE_SIZE; i++)
		{
			LOOKUP[i] = (int) ((1L << 16) - ((COEFFICIENTS[si] * offset) >> 16));
			if (si == COEFFICIENTS.length / 2) offset -= offset / 2;
			si = (si + 1) & (COEFFICIENTS.length - 1);
		}
	}
	
	private int maxOffsetX, maxOffsetY;
	
	private int offsetX, offsetY;

	public WaveEffect(int modeFlags, Object[] node) {
		super(modeFlags, node);
	}

	protected void onStart() {
		switch (super.flags & 0xF)
		{
		case 1:
			maxOffsetY = -height;
			break;
		case 2:
			maxOffsetY = height;
			break;
		case 4:
			maxOffsetX = -width;
			break;
		case 8:
			maxOffsetX = width;
			break;
		}
	}

	protected void applyProgress(long delta) {
		// Entry 0 keeps the full start displacement and 1 << 16 means none; keeping delta at or
		// below duration keeps the index within 0 to 36.
		int index = (int) (delta * (TABLE_SIZE - 1) / duration);
		offsetX = maxOffsetX + (((0 - maxOffsetX) * LOOKUP[index]) >> 16);
		offsetY = maxOffsetY + (((0 - maxOffsetY) * LOOKUP[index]) >> 16);
	}

	public void paint(GraphicsContext n) {
		final int originX = offsetX, originY = offsetY;
		n.translate(originX, originY);
		try
		{
			super.paint(n);
		}
		finally
		{
			n.translate(-originX, -originY);
		}
	}
}
