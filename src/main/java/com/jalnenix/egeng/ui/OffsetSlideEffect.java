/*
 * Slides an element into place from one side. onStart picks a start offset from the low four flag
 * bits, applyProgress moves that offset linearly to zero over the duration, and paint draws the
 * content shifted by the current offset.
 */
package com.jalnenix.egeng.ui;

public final class OffsetSlideEffect extends TimedEffect {
    private int originX;
    private int originY;
    private int offsetX;
    private int offsetY;

    public OffsetSlideEffect(int flags, Object[] control) {
        super(flags, control);
    }

    protected final void onStart() {
        // Value 1 starts one height above, 2 one height below, 4 one width to the left and 8 one
        // width to the right. Any other value, including combinations, leaves the offset at zero,
        // so nothing moves.
        switch (this.flags & 15) {
            case 1:
                this.originY = -this.height;
                return;
            case 2:
                this.originY = this.height;
                return;
            case 3:
            case 5:
            case 6:
            case 7:
            default:
                return;
            case 4:
                this.originX = -this.width;
                return;
            case 8:
                this.originX = this.width;
                return;
        }
    }

    protected final void applyProgress(long elapsed) {
        // Example: originX -100, duration 400 and elapsed 100 give -100 + 100*100/400 = -75. The
        // long product keeps a large size times a long time from overflowing.
        this.offsetX = this.originX + (int) ((0L - (long) this.originX) * elapsed / this.duration);
        this.offsetY = this.originY + (int) ((0L - (long) this.originY) * elapsed / this.duration);
    }

    protected final void paint(GraphicsContext g) {
        int originalOffsetX = this.offsetX;
        int originalOffsetY = this.offsetY;
        g.translate(originalOffsetX, originalOffsetY);

        // The translation is undone in finally, so a throwing paint still leaves the context
        // unshifted.
        try {
            super.paint(g);
        } finally {
            g.translate(-originalOffsetX, -originalOffsetY);
        }
    }
}
