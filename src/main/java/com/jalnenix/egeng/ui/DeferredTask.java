/*
 * Animator step that posts its command and form to the shared message thread once elapsed time
 * reaches delay, and ends the animation once duration passes.
 */
package com.jalnenix.egeng.ui;

public final class DeferredTask extends Animator {
    public int delay = 0;
    private String command;
    private FormData form;

    public DeferredTask(FormData formData, String cmd) {
        super(formData.root);
        command = cmd;
        form = formData;
    }

    public final void execute() {
        WidgetLayout.messageThread.post(form, command);
    }

    public final int nextStep(long elapsed) {
        // Every step at or past delay posts again; -1 ends the animation after duration, otherwise
        // the next step comes after interval.
        if (elapsed >= delay) {
            execute();
        }

        if (elapsed >= duration) {
            return -1;
        } else {
            return interval;
        }
    }
}
