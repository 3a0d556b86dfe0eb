package com.jalnenix.egeng.ui;

import java.util.Timer;
import java.util.Vector;

/** Animation scheduler. */
public final class TaskScheduler {
    /** Timer that runs all scheduled tasks. */
    private static final Timer timer = new Timer();

    private static final Vector tasks = new Vector();

    /** Schedule specified task to be called perodically. */
    public static void schedule(Animator task) {
        new ScheduledTask(task, timer).start();
    }

    /** Check if specified task is being scheduled. */
    public static boolean isScheduled(Animator task) {
        for (int i = tasks.size() - 1; i >= 0; i--) {
            ScheduledTask scheduledTask = (ScheduledTask)tasks.elementAt(i);
            if (scheduledTask.owner == task) {
                return true;
            }
        }
        return false;
    }

    /** Finish specified widget's animations. */
    public static void cancel(Animator task) {
        for (int i = tasks.size() - 1; i >= 0; i--) {
            ScheduledTask scheduledTask = (ScheduledTask)tasks.elementAt(i);
            if (scheduledTask.owner == task) {
                scheduledTask.cancel();
            }
        }
    }

    /** Finish the animations of mode 1; the argument is not consulted. */
    public static void cancelByKind(byte kind) {
        for (int i = tasks.size() - 1; i >= 0; i--) {
            ScheduledTask scheduledTask = (ScheduledTask)tasks.elementAt(i);
            if (scheduledTask.owner.mode == 1) {
                scheduledTask.cancel();
            }
        }
    }

    /** Finish specified group's animations. */
    public static void cancelForGroup(FormData source) {
        for (int i = tasks.size() - 1; i >= 0; i--) {
            ScheduledTask scheduledTask = (ScheduledTask)tasks.elementAt(i);
            if (!isUnderWaitWidget(scheduledTask.owner.element)) {
                if (WidgetLayout.findScreen(scheduledTask.owner.element) == source) {
                    scheduledTask.cancel();
                }
            }
        }
    }

    /** Suspend the animations of mode 0; the argument is not consulted. */
    public static void suspendByKind(byte kind) {
        for (int i = tasks.size() - 1; i >= 0; i--) {
            ScheduledTask scheduledTask = (ScheduledTask)(tasks.elementAt(i));
            if (scheduledTask.owner.mode == 0) {
                scheduledTask.cancelled = true;
            }
        }
    }

    /** Resume the animations of the specified screen. */
    public static void resumeForGroup(FormData target) {
        for (int i = tasks.size() - 1; i >= 0; i--) {
            ScheduledTask scheduledTask = (ScheduledTask)(tasks.elementAt(i));
            if (WidgetLayout.findScreen(scheduledTask.owner.element) == target) {
                scheduledTask.cancelled = false;
            }
        }
    }

    /** Check if the layout lies under a widget of type T_WAIT. */
    private static final boolean isUnderWaitWidget(Object[] layout) {
        try {
            while (layout != null) {
                switch (WidgetLayout.getType(layout)) {
                case WidgetLayout.T_ROOT:
                case WidgetLayout.T_POPUP:
                    return false;
                case WidgetLayout.T_WAIT:
                    return true;
                default:
                    // descend to a parent
                    layout = WidgetLayout.getParent(layout);
                    break;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    ////////////////////////////// White Box //////////////////////////////

    static Vector getTasks() {
        return tasks;
    }

    ////////////////////////////// Implementation //////////////////////////////

    /** Prevent instantianion. */
    private TaskScheduler() {
    }
}
