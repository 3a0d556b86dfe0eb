package com.jalnenix.egeng.ui;

/** Progress animator. */
public final class ProgressTask extends Animator {

    /** The instance of this task. */
    private static ProgressTask instance = null;

    // Properties.

    /** True when this task has been stopped. */
    private boolean stopped = false;
    /** True when the popup is ready. */
    private boolean ready = false;

    ////////////////////////////// Instance //////////////////////////////

    /** Create an instance and schedule it. */
    public static ProgressTask getInstance() {
        // stop the previous instance
        if (instance != null) {
            // there is a scheduled task
            TaskScheduler.cancel(instance);
            instance = null;
        }
        if (WidgetLayout.delayedPopup != null) {
            instance = new ProgressTask(WidgetLayout.delayedPopup);
            instance.setTiming(0, WidgetLayout.delayMs);
            // schedule the updater
            TaskScheduler.schedule(instance);
        }
        return instance;
    }

    /** Return true when the instance is ready to be shown. */
    public static boolean isReady() {
        return (instance != null && !instance.stopped && instance.ready);
    }

    ////////////////////////////// Implementation //////////////////////////////

    private ProgressTask(Object[] layout) {
        super(layout);
        this.mode = 2;
    }

    /** Terminate this task. */
    public final void stop() {
        boolean repaint;
        synchronized (this) {
            stopped = true;
            repaint = ready;
        }
        // repaint if needed
        if (repaint) {
            WidgetLayout.renderCurrentPage();
        }
    }

    ////////////////////////////// Animator //////////////////////////////

    public final synchronized int nextStep(long time) {
        synchronized (this) {
            // terminate now
            if (stopped) {
                return -1;
            }
        }
        // render once the delay has passed
        if (time >= interval) {
            ready = true;
            // request nonflicker repaint
            WidgetLayout.beginRepaint();
            // compute bounds
            WidgetLayout.repaintElement(element);
            // repaint
            WidgetLayout.endRepaint();
        }
        return interval;
    }
}
