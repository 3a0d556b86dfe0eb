/*
 * Fades tile pixels by scaling each source alpha by elapsed time, before the parent class paints
 * the rewritten buffer.
 */
package com.jalnenix.egeng.ui;

public final class PixelFadeEffect extends TileRenderer {

	private int alphaScale;
	
	public PixelFadeEffect(int modeFlags, Object[] node) {
		super(modeFlags, node);
	}

	protected void applyProgress(long delta) {
		// Elapsed fraction in 24-bit fixed point: half the duration gives 1 << 23, which turns
		// alpha 255 into 127.
		alphaScale = (int) ((delta << 24) / duration);
	}

	protected void paint(GraphicsContext n) {
		ensureBuffer(n);
		for (int i = 0; i < cellCount; i++)
		{
			int alpha = sourcePixels[i] >>> 24;
			alpha *= alphaScale;
			// the scaled alpha already sits in the top byte
			buffer[i] = (alpha & ~0xFFFFFF) | (sourcePixels[i] & 0xFFFFFF); 
		}
		super.paint(n);
	}

}
