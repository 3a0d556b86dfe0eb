package com.jalnenix.egeng.ui;

/** Effect that shows progressively enlarging layer. */
public final class RotatingLayer extends TileRenderer {
    /** The current scale. */
    private int currentWidth, currentHeight;
    private int step;

    ////////////////////////////// Instance //////////////////////////////

    public RotatingLayer(int mode, Object[] child) {
        super(mode, child);
    }

    ////////////////////////////// TimedEffect implementation //////////////////////////////

    protected final void applyProgress(long time) {
        int factor = (int)((time << 16) / duration);
        currentWidth = (width * factor) >> 16;
        currentHeight = (height * factor) >> 16;
        step = (factor != 0 ? (int)((1L << 32) / factor) : 0);
    }

    protected final void paint(GraphicsContext gc) {
        ensureBuffer(gc);
        // transitions of kind 0x20 are reinitialized on every frame
        if ((this.flags & 0xf0) == 32) {
            init();
        }
        int center = width / 2 - currentWidth / 2 + (height / 2 - currentHeight / 2) * width;
        int y = 0;
        for (int i = 0; i < currentHeight; i++, y += step, center += width) {
            int offs = (y >> 16);
            int memo = offs * width;
            int x = 0;
            for (int j = 0; j < currentWidth; j++, x += step) {
                final int pos = (x >> 16);
                buffer[center + j] = sourcePixels[memo + pos];
            }
        }
        super.paint(gc);
    }
}
