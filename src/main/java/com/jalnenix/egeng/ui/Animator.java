/*
 * Abstract base for timed steps on one layout element: subclasses implement nextStep, which
 * receives the elapsed time and returns an int; setTiming stores duration and interval, and
 * setOnFinish stores a DeferredTask built from a form and an action.
 */
package com.jalnenix.egeng.ui;

public abstract class Animator {
  protected Object[] element;
  protected int duration = 1000;
  protected int interval = 20;
  protected DeferredTask onFinish = null;
  public byte mode = 0;

  public Animator(Object[] element) {
    this.element = element;
  }

  public final void setTiming(int animationTimeout, int animationInterval) {
    duration = animationTimeout;
    interval = animationInterval;
  }

  public final void setOnFinish(FormData form, String action) {
    onFinish = new DeferredTask(form, action);
  }

  public abstract int nextStep(long elapsed);
}
