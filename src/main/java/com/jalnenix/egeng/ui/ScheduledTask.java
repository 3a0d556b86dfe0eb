/*
 * Repeating timer task that drives an Animator. start registers the task in TaskScheduler's list
 * and schedules it at the owner's interval, and each run passes the milliseconds since the first
 * run to owner.nextStep. A result of -1 ends the animation and runs onFinish. Any other result
 * that differs from the interval cancels this task and schedules a new one that first runs after
 * that delay.
 */
package com.jalnenix.egeng.ui;

import java.util.Timer;
import java.util.TimerTask;

final class ScheduledTask extends TimerTask {
    Animator owner;
    private Timer timer;
    private long startTime;
    /**
     * Checked at the top of run, so a run that fires after cancel does nothing but yield.
     */
    boolean cancelled;

    public ScheduledTask(Animator ani, Timer timer) {
        this.owner = ani;
        this.timer = timer;
    }

    public final void start() {
        this.cancelled = false;
        TaskScheduler.getTasks().addElement(this);
        this.timer.schedule(this, 0L, (long) this.owner.interval);
    }

    public final boolean cancel() {
        this.cancelled = true;
        TaskScheduler.getTasks().removeElement(this);
        return super.cancel();
    }

    public final void run() {
        if (this.cancelled) {
            Thread.yield();
        } else {
            // Elapsed time is counted from this task's first run, so a replacement task starts its
            // own count at zero.
            if (this.startTime == 0L) {
                this.startTime = System.currentTimeMillis();
            }

            int delay = this.owner.interval;

            // If nextStep throws, delay stays at the interval and the task keeps its current
            // schedule.
            try {
                delay = this.owner.nextStep(System.currentTimeMillis() - this.startTime);
            } catch (Exception ignored) {
            }

            if (delay == -1) {
                this.cancel();
                if (this.owner.onFinish != null) {
                    try {
                        this.owner.onFinish.execute();
                    } catch (Exception ignored) {
                    }
                }
            } else if (delay != this.owner.interval) {
                this.cancel();

                // A cancelled TimerTask cannot be scheduled again: a new task takes the next step.
                try {
                    ScheduledTask next = new ScheduledTask(this.owner, this.timer);
                    TaskScheduler.getTasks().addElement(next);
                    this.timer.schedule(next, (long) delay, (long) this.owner.interval);
                } catch (Exception ignored) {
                }
            }

        }
    }
}
