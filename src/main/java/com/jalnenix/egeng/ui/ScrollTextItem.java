/*
 * Draws one line of text that scrolls horizontally inside a bordered box, repeating the text every
 * spacing pixels so the box never runs empty. The constructor and setLabel recompute spacing from
 * the text width in the element's font. nextStep moves offset forward by speed, wraps it modulo
 * spacing, repaints the element and returns the delay before the next step. paint shifts the
 * drawing left by offset inside a clip. The layout state stores focus: -1 means unfocused and 0
 * means focused.
 */
package com.jalnenix.egeng.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Implementation of ScrollText declarative element
 */
public final class ScrollTextItem extends Control implements Scrollable {

  private int offset;
  private int spacing;
  private int speed;
  private String text;

  public ScrollTextItem(Object[] items, String text, int delay, 
    int speed) 
  {
    super(items);
    // A null text becomes the empty string, so updateSpacing and drawText always receive a string.
    this.text = text == null? "": text;
    this.interval = delay;
    this.speed = speed;
    updateSpacing(this.text);
    WidgetLayout.setControl(items, this);
  }

  public final boolean isFocusable(Object[] items) {
    return WidgetLayout.hasAction(items);
  }

  public final void childFocused(Object[] items, Object[] next) {
    int state = WidgetLayout.getState(items);
    WidgetLayout.setState(items, 0);
    // Only a move from unfocused (-1) notifies the parent, so focusing an already focused item
    // does not notify it again.
    if (state == -1) {
      WidgetLayout.childFocused(WidgetLayout.getParent(items), items);
    }
  }

  public final void clearFocus(Object[] items) {
    WidgetLayout.setState(items, -1);
  }

  public final boolean focusNext(Object[] items, boolean down, 
          boolean changed) {
    // When focus is moving and the element has no size, it declines focus, so navigation passes
    // over it.
    if (changed && !WidgetLayout.hasSize(items)) 
        return false;
    WidgetLayout.setState(items, 0);
    return true;
  }

  public final boolean growsAlong(Object[] items, boolean vertical) {
    // Grows only horizontally, because setBounds fixes the height to one font line plus insets.
    return vertical? false: true;
  }

  public final int getLayoutPass(Object[] items) {
    return 1;
  }

  public final boolean handleKey(Object[] items, int key, int action) {
    // FIRE reports property slot 0 to the current form as a notice and consumes the key. All other
    // keys pass through.
    if (action == GameCanvas.FIRE)
    {
      WidgetLayout.currentForm.reportNotice(getItem(0));
      return true;
    }
    return false;
  }
  
  public final void setBounds(Object[] items, int x, int y, 
          int width, int height) 
  {
    WidgetLayout.setX(items, x);
    WidgetLayout.setY(items, y);
    WidgetLayout.setWidth(items, width);
    int bflags = WidgetLayout.getFlags(items);
    int[] insets = 
      WidgetLayout.borderInsets[WidgetLayout.unpackHigh(bflags)];      
    // For example, a 14 pixel font with top and bottom insets of 2 gives a height of 18.
    WidgetLayout.setHeight(items, WidgetLayout.fonts[WidgetLayout.unpackMiddle(bflags)].getHeight()
      + insets[1] + insets[3]);
  }
  
  public final void paint(Object[] items, GraphicsContext gc) {
    if (!WidgetLayout.isClipVisible(gc)) return;
    int flags = WidgetLayout.getFlags(items);
    boolean hasFocus = WidgetLayout.getState(items) != -1;
    int x = WidgetLayout.getX(items);
    int y = WidgetLayout.getY(items);
    int width = WidgetLayout.getWidth2(items);
    int height = WidgetLayout.getHeight2(items);

    if (flags > 0)
        WidgetLayout.paintBorder(flags, hasFocus, x, y, width, height, gc);

    int[] insets = WidgetLayout.borderInsets[WidgetLayout.unpackHigh(flags)];
    int off = offset;
    try {
      WidgetLayout.pushClip(gc, x + insets[0], y + insets[1], width 
        - insets[0] - insets[2], height - insets[1] - insets[3]);
      // Translating by -offset moves every copy of the text left. The finally block undoes the
      // shift, so later painting on gc is not displaced.
      gc.translate(-off, 0);
      // Draw text within clip from x to x+width
      int colorIndex = WidgetLayout.unpackLow(flags);

      gc.setFont(WidgetLayout.fonts[WidgetLayout.unpackMiddle(flags)]);
      gc.setColor(hasFocus? WidgetLayout.focusedColors[colorIndex]: 
        WidgetLayout.normalColors[colorIndex]);
      // Copies are drawn until one spacing past the right edge, so the box stays filled after the
      // left shift. For example, with width 100 and spacing 80, copies go at x, x+80 and x+160.
      int end = x + width + spacing;
      while (x < end) {
        gc.drawText(text, x + insets[0], y + insets[1], 
          Graphics.LEFT | Graphics.TOP);
        x += spacing;
      }
    } finally {
      gc.translate(off, 0);
      WidgetLayout.popClip(gc);
    }
  }

  public final void setLabel(Object[] items, String label) {
    text = label == null? "": label;
    updateSpacing(text);
  }

  public final String getLabel(Object[] items) {
    return text;
  }

  // --------------------------------------------------------------------------
  // Implementation of parent property holder
  private String[] labels;

  /**
   * get property with specified index
   *
   * @param index property index
   */
  public final String getItem(int index) {
    // Property slots are created on the first write, so a read before any write returns null.
    if (labels == null) return null;
    return labels[index];
  }

  /**
   * set property value with specified index
   *
   * @param index property index
   * @param value property value
   */
  public final void setItem(int index, String value) {
    if (labels == null) {
      labels = new String[3];
    }
    labels[index] = value;
  }


  // --------------------------------------------------------------------------
  // Advances the scroll offset and returns the delay until the next step
  
  public final int nextStep(long passed) {
    // Off the current screen, offset stays unchanged and the next step waits four times the
    // interval.
    if (!WidgetLayout.isOnCurrentScreen(element))    return interval << 2;
    // spacing is at least 50, so the modulo never divides by zero. For a non-negative speed,
    // offset stays in 0..spacing-1.
    offset = (offset + speed) % spacing;
    WidgetLayout.beginRepaint();
    WidgetLayout.repaintElement(element);
    WidgetLayout.endRepaint();
    return interval;
  }


  private void updateSpacing(String text) {
    // Leaves a 50 pixel gap after each copy of the text, measured in the font chosen by the middle
    // packed bits of the element's flags.
    spacing = 50 + WidgetLayout.
      fonts[WidgetLayout.unpackMiddle(WidgetLayout.getFlags(element))].getStringWidth(text);
  }
}
