package com.jalnenix.egeng.ui;

/**
 * Runs queued scripts in a worker thread.
 */
final class TaskRunner
implements Runnable {
  /**
   * Status.
   * True while the queue is being processed, false while waiting.
   */
  private boolean running;

  /** Pending tasks, stored as form and code pairs. */
  private MessageQueue queue;

  /** The progress popup shown while the task runs. */
  private ProgressTask progressTask;

  private TaskRunner() {
    running = false;
    queue = (new MessageQueue());
  }

  public final void enqueue(Object obj) {
    queue.push(obj);
  }

  /**
   * Run pending scripts in queue until it is empty, then wait until
   * notified.
   */
  public final void run() {
    while (true) {
      try {
        synchronized (this) {
          running = true;
        }

        while (queue.isEmpty() == false) {
          FormData form = (FormData)queue.pop();
          String code = (String)queue.pop();

          /* Allow other threads to run. */
          Thread.yield();

          /* Skip the task if an error is pending. */
          if (WidgetLayout.isPendingError()) {
            continue;
          }

          try {
            progressTask = ProgressTask.getInstance();
            try {
              form.runAction(code);
            } catch (ScriptError se) {
              /* Report error. */
              WidgetLayout.reportError(se);
            }
          
          } finally {
            if (progressTask != null) {
              progressTask.stop();
            }
          }
        }
        synchronized (this) {
          running = false;
          System.gc();
          wait();
        }
      } catch (InterruptedException e) {
      } catch (Exception e) {
        continue;
      }
    }
  }

  /**
   * Check whether queued scripts are being processed.
   * @return true while the queue is being processed
   */
  public final synchronized boolean isBusy() {
    return running;
  }

  TaskRunner(MessageThread access) {
    this();
  }
}
