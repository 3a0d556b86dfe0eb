/*
 * Grows a captured layer from nothing to full size about its centre over duration. applyProgress
 * turns elapsed time into a 16.16 scale factor. paint then samples sourcePixels nearest-neighbour
 * into the centred region of buffer before the inherited paint draws it.
 */
package com.jalnenix.egeng.ui;

/** Effect that shows progressively enlarging layer. */
public final class RotatingLayer extends TileRenderer {
    /** The current scale. */
    private int currentWidth, currentHeight;
    private int step;

    ////////////////////////////// Instance //////////////////////////////

    public RotatingLayer(int modeFlags, Object[] child) {
        super(modeFlags, child);
    }

    ////////////////////////////// TimedEffect implementation //////////////////////////////

    protected final void applyProgress(long time) {
        // 16.16 fixed point; e.g. time 250 of duration 1000 gives 16384, a quarter.
        int factor = (int)((time << 16) / duration);
        currentWidth = (width * factor) >> 16;
        currentHeight = (height * factor) >> 16;
        // The source advance per target pixel is 1/factor in 16.16, so a factor of 16384 steps
        // 262144, four source pixels. A zero factor gives a zero step.
        step = (factor != 0 ? (int)((1L << 32) / factor) : 0);
    }

    protected final void paint(GraphicsContext gc) {
        ensureBuffer(gc);
        // transitions of kind 0x20 are reinitialized on every frame
        if ((this.flags & 0xf0) == 32) {
            init();
        }
        // Offset of the top-left of the centred region inside the full-width buffer.
        int dstRow = width / 2 - currentWidth / 2 + (height / 2 - currentHeight / 2) * width;
        int y = 0;
        for (int i = 0; i < currentHeight; i++, y += step, dstRow += width) {
            int srcY = (y >> 16);
            int srcRow = srcY * width;
            int x = 0;
            for (int j = 0; j < currentWidth; j++, x += step) {
                final int srcX = (x >> 16);
                buffer[dstRow + j] = sourcePixels[srcRow + srcX];
            }
        }
        super.paint(gc);
    }
}
