/*
 * Singleton thread whose run hands control to a TaskRunner; post adds the form and then the
 * command as a pair under the queue lock and notifies any thread waiting on the queue.
 */
package com.jalnenix.egeng.ui;

public final class MessageThread extends Thread {
    TaskRunner queue = new TaskRunner(this);
    private static MessageThread instance;

    private MessageThread() {
    }

    public final void post(FormData form, String cmd) {
        synchronized (queue) {
            queue.enqueue(form);
            queue.enqueue(cmd);
            queue.notify();
        }
    }

    public static MessageThread getInstance() {
        if (instance == null) {
            instance = new MessageThread();
        }

        return instance;
    }

    public final void run() {
        queue.run();
    }
}
