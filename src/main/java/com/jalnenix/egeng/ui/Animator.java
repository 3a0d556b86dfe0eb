package com.jalnenix.egeng.ui;

public abstract class Animator {
  protected Object[] children;
  protected int duration = 1000;
  protected int interval = 20;
  protected DeferredTask source = null;
  public byte mode = 0;

  public Animator(Object[] _children) {
    children = _children;
  }

  public final void setTiming(int animationTimeout, int animationInterval) {
    duration = animationTimeout;
    interval = animationInterval;
  }

  public final void setSource(FormData scriptMod, String scriptName) {
    source = new DeferredTask(scriptMod, scriptName);
  }

  public abstract int nextStep(long elapsed);
}
