/*
 * Abstract base for animated controls: the constructor sets the inherited mode to 1, callers set
 * state through setState, and subclasses supply paint.
 */
package com.jalnenix.egeng.ui;

public abstract class Control extends Animator {
    protected int state = 0;

    public Control(Object[] element) {
        super(element);
        mode = 1;
    }

    public final void setState(int val) {
        state = val;
    }

    public boolean isReady() {
        return false;
    }

    public abstract void paint(Object[] params, GraphicsContext gc);
}
