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

    public TimedEffect(int modeFlags, Object[] control) {
        super(control);
        this.flags = modeFlags;
        this.reversed = (this.flags & 240) == 32;
    }

    protected void onStart() {
    }

    private void init() {
        this.posX = WidgetLayout.getX(super.children);
        this.posY = WidgetLayout.getY(super.children);
        this.width = WidgetLayout.getWidth2(super.children);
        this.height = WidgetLayout.getHeight2(super.children);

        try {
            this.onStart();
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

        if (!WidgetLayout.isOnCurrentScreen(super.children)) {
            return super.interval << 2;
        } else {
            if (super.state != 0) {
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
                WidgetLayout.repaintElement(super.children);
                WidgetLayout.endRepaint();
            } catch (Exception ignored) {
            }

            if (tick >= super.duration) {
                if (!this.reversed) {
                    WidgetLayout.setControl(super.children, null);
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
        WidgetLayout.paintContent(super.children, g);
    }

    public final void paint(Object[] element, GraphicsContext g) {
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
