/*
 * Base for Control-driven effects on one element. nextStep takes elapsed milliseconds, turns them
 * into progress for applyProgress, repaints the element and returns the next delay. Once the
 * duration is reached it returns -1, the value ScheduledTask.run treats as the end. init records
 * the element's position and size before onStart, and runs lazily on the first step or paint.
 */
package com.jalnenix.egeng.ui;

public abstract class TimedEffect extends Control {
    protected int flags;
    protected int posX;
    protected int posY;
    protected int width;
    protected int height;
    private boolean started;
    private boolean reversed;
    private boolean finished;

    public TimedEffect(int modeFlags, Object[] element) {
        super(element);
        this.flags = modeFlags;
        // The effect runs backwards, from the full duration down to zero, when flag bits 4–7 equal
        // 2 (value 32).
        this.reversed = (this.flags & 240) == 32;
    }

    protected void onStart() {
    }

    private void init() {
        this.posX = WidgetLayout.getX(super.element);
        this.posY = WidgetLayout.getY(super.element);
        this.width = WidgetLayout.getWidth2(super.element);
        this.height = WidgetLayout.getHeight2(super.element);

        try {
            this.onStart();
            // started is set only if onStart did not throw, so init runs again on the next step or
            // paint.
            this.started = true;
        } catch (Exception ignored) {
        }

    }

    protected void applyProgress(long progress) {
    }

    public final int nextStep(long tick) {
        if (!this.started) {
            this.init();
        }

        if (!WidgetLayout.isOnCurrentScreen(super.element)) {
            // Off the current screen, nothing is applied and four times the interval is returned.
            return super.interval << 2;
        } else {
            if (super.state != 0) {
                // A non-zero state scales time as a percentage: state 50 turns 1000 ms into 500.
                tick = tick * super.state / 100L;
            }

            if (tick > super.duration) {
                tick = super.duration;
            }

            try {
                if (this.reversed) {
                    this.applyProgress(super.duration - tick);
                } else {
                    this.applyProgress(tick);
                }

                WidgetLayout.beginRepaint();
                WidgetLayout.repaintElement(super.element);
                WidgetLayout.endRepaint();
            } catch (Exception ignored) {
            }

            if (tick >= super.duration) {
                // A forward effect removes itself from the element when done; a reversed one stays
                // attached.
                if (!this.reversed) {
                    WidgetLayout.setControl(super.element, null);
                }

                this.finished = true;
                return -1;
            } else {
                return super.interval;
            }
        }
    }

    public final boolean isReady() {
        return this.finished;
    }

    protected void paint(GraphicsContext g) {
        WidgetLayout.paintContent(super.element, g);
    }

    public final void paint(Object[] element, GraphicsContext g) {
        // Painting before the first step applies the starting progress, so the first frame shows
        // the start position.
        if (!this.started) {
            this.init();

            try {
                if (this.reversed) {
                    this.applyProgress(super.duration);
                } else {
                    this.applyProgress(0L);
                }
            } catch (Exception ignored) {
            }
        }

        WidgetLayout.clipTo(element, g);

        try {
            if (WidgetLayout.isClipVisible(g)) {
                // After finishing, a forward effect paints the plain content and a reversed one
                // paints nothing.
                if (!this.finished) {
                    this.paint(g);
                } else if (!this.reversed) {
                    WidgetLayout.paintContent(element, g);
                }
            }
        } catch (Exception ignored) {
        } finally {
            WidgetLayout.popClip(g);
        }

    }
}
