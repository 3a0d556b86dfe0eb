/*
 * Scales raw pixel arrays by nearest neighbour, stepping through the source in 16.16 fixed point.
 */
package com.jalnenix.egeng.ui;

public final class ImageScaler {

	// Nearest-neighbour scaling of a pixel array from sw x sh to wid x hei.
	public static void scale(int[] src, int sw, int sh, int[] trg, int wid, int hei) {
		int dstRow = 0;
		
		// E.g. sw 4 to wid 8 gives step 32768, so each source pixel repeats twice; wid and hei
		// must be positive.
		int dx = (sw << 16) / wid;
		int dy = (sh << 16) / hei;

		int x = 0;
		int y = 0;

		for (int v = 0; v < hei; v++) {
			int row = sw * (y >> 16);
			x = 0;
			for (int h = 0; h < wid; h++) {
				trg[dstRow + h] = src[row + (x >> 16)];
				x += dx;
			}
			y += dy;
			dstRow += wid;
		}
	}
}
