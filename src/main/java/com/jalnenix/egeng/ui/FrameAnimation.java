/*
 * Steps a filmstrip image through its frames. The element's margin-x gives the step interval and
 * its margin-y gives the frame count. nextStep advances the frame and repaints the element, and
 * paint shifts the image up so that the current frame lies at the element's position inside the
 * clip.
 */
package com.jalnenix.egeng.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameAnimation extends Control {
  private int frame, frameCount;
  boolean stopped = false;

  public FrameAnimation(Object[] element) {
    super(element);
    resetFrames();
  }

  // First margin-x is the interval, then margin-y the frame count
  public final void resetFrames() {
    interval = WidgetLayout.getMarginX(element);
    frame = 0;
    frameCount = WidgetLayout.getMarginY(element);
  }

  public final int nextStep(long elapsed) {
    // Once stopped, the control detaches itself from the element and returns -1 instead of a
    // delay.
    if(stopped) {
      WidgetLayout.setControl(element, null);
      return -1;
    }
    // Off screen the frame stays put and the next check comes after four times the margin-x value.
    if(!WidgetLayout.isOnCurrentScreen(element)) return WidgetLayout.getMarginX(element) << 2;
    // frameCount must be positive; with 4 frames the sequence is 0,1,2,3,0.
    frame = (frame + 1) % frameCount;
    WidgetLayout.beginRepaint();
    WidgetLayout.repaintElement(element);
    WidgetLayout.endRepaint();
    return interval;
  }

  public final void paint(Object[] element, GraphicsContext gc) {
    WidgetLayout.clipTo(element, gc);
    try {
      if(WidgetLayout.isClipVisible(gc)) {
        Image img = WidgetLayout.getImage(element);
        // For a 100-pixel-high image with 4 frames, frame 2 is drawn 50 pixels above the element's
        // y.
        gc.drawImage(img, WidgetLayout.getX(element), WidgetLayout.getY(element) - (frame * img.getHeight()) / frameCount,
                     Graphics.TOP | Graphics.LEFT);
      }
    } finally {
      WidgetLayout.popClip(gc);
    }
  }

}
