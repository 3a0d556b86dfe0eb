/*
 * Base for timed effects that draw a buffer of width×height pixels at posX,posY. onStart sets
 * cellCount, and ensureBuffer then renders the element's pixels once and allocates the buffer.
 * init clears the buffer to 0 and needs ensureBuffer first, and paint draws it with a scanline
 * length of width.
 */
package com.jalnenix.egeng.ui;

public abstract class TileRenderer extends TimedEffect {
    protected int cellCount;
    protected int[] sourcePixels = null;
    protected int[] buffer = null;

    public TileRenderer(int modeFlags, Object[] element) {
        super(modeFlags, element);
    }

    protected void onStart() {
        cellCount = width * height;
    }

    protected final void ensureBuffer(GraphicsContext ctx) {
        if (buffer == null) {
            sourcePixels = WidgetLayout.renderPixels(element, ctx);
            buffer = new int[cellCount];
        }
    }

    protected final void init() {
        for (int i = 0; i < cellCount; i++) {
            buffer[i] = 0x00000000;
        }
    }

    protected void paint(GraphicsContext ctx) {
        ctx.drawPixels(buffer, 0, width, posX, posY, width, height, true);
    }
}
