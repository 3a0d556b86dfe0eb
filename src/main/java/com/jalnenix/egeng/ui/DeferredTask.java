package com.jalnenix.egeng.ui;

public final class DeferredTask extends Animator {
    public int timeout2 = 0;
    private String command;
    private FormData session;

    public DeferredTask(FormData formData, String cmd) {
        super(formData.root);
        command = cmd;
        session = formData;
    }

    public final void execute() {
        WidgetLayout.messageThread.post(session, command);
    }

    public final int nextStep(long param) {
        if (param >= timeout2) {
            execute();
        }

        if (param >= duration) {
            return -1;
        } else {
            return interval;
        }
    }
}
