/*
 * Lays out and draws a progress bar as a Scrollable. setLabel parses a percentage and repaints the
 * owner. setBounds fixes the bar's thickness across its direction. paint then does one of three
 * things: it fills the percent share of the inner area with a color, repeats a T_IMAGE child
 * across that share, or renders a T_IMAGE2 or T_FRAMES child as it is. The focus and key methods
 * do nothing.
 */
package com.jalnenix.egeng.ui;

public final class ProgressBar implements Scrollable {
  private int fillColor = -1;
  /**
   * Thickness across the bar: minSize at first, then the image child's cross size after layout.
   */
  private int extent = 0;
  private boolean vertical = false;
  private int percent = 0;
  private Object[] owner = null;
  private String[] labels;

  public ProgressBar(Object[] parent, int minSize, int color, int directionCode) {
    WidgetLayout.getChildren(parent).size();
    // Any directionCode other than 1 gives a horizontal bar.
    vertical = directionCode == 1;
    fillColor = color;
    extent = minSize;
    owner = parent;
  }

  /* Scrollable support that does nothing for a progress bar */

  public final boolean isFocusable(Object[] element) { return false; }
  public final void childFocused(Object[] element, Object[] child) { }
  public final void clearFocus(Object[] element) { }
  public final boolean focusNext(Object[] element, boolean forward, boolean wrap) { return false; }
  public final boolean growsAlong(Object[] element, boolean vertical) { return true; }

  /**
   * Returns 2 only when the first child is T_IMAGE2 or T_FRAMES, and 1 otherwise, including when
   * there are no children; setBounds relies on this to skip its early return.
   */
  public final int getLayoutPass(Object[] element) {
    Object[][] children = WidgetLayout.getChildArray(element);
    if(children.length == 0) return 1;
    int type = WidgetLayout.getType(children[0]);
    if(type == WidgetLayout.T_IMAGE2 || type == WidgetLayout.T_FRAMES)
      return 2;
    return 1;
  }

  public final boolean handleKey(Object[] element, int keyCode, int action) { return false; }

  public final void setBounds(Object[] element, int xPos, int yPos, int width, int height) {
    WidgetLayout.setX(element, xPos);
    WidgetLayout.setY(element, yPos);
    // an image child (flags 2) is drawn where it lies, so it is moved along at any size
    if(WidgetLayout.getWidth2(element) == width && WidgetLayout.getHeight2(element) == height && getLayoutPass(element) != 2) return;

    Object[][] children = WidgetLayout.getChildArray(element);
    // With no child or a T_IMAGE child, the length along the bar keeps the requested size minus
    // borders, while the cross size becomes extent, taken from the child's width when vertical or
    // its height when horizontal.
    if(children.length == 0 || WidgetLayout.getType(children[0]) == WidgetLayout.T_IMAGE) {
      // bb holds left, top, right and bottom insets, chosen by the high part of the element's
      // flags.
      int[] bb = WidgetLayout.borderInsets[WidgetLayout.unpackHigh(WidgetLayout.getFlags(element))];
      int innerw = width - bb[0] - bb[2];
      int innerh = height - bb[1] - bb[3];
      
      if(children.length != 0) {
        WidgetLayout.setBounds(children[0], xPos, yPos, width, height);
        extent = (vertical ?
          WidgetLayout.getWidth2(children[0]) :
          WidgetLayout.getHeight2(children[0]));
      }
      if(vertical) innerw = extent;
      else innerh = extent;
      // Example: a horizontal bar with insets of 2 on every side, extent 10 and a request of 100
      // by 40 ends up 100 by 14.
      WidgetLayout.setWidth(element, innerw + bb[0] + bb[2]);
      WidgetLayout.setHeight(element, innerh + bb[1] + bb[3]);
    }

    else {
      // Child types other than T_IMAGE2 and T_FRAMES only move the element and leave its size
      // unchanged.
      switch(WidgetLayout.getType(children[0])) {
        case WidgetLayout.T_IMAGE2:
        case WidgetLayout.T_FRAMES:
          WidgetLayout.setBounds(children[0], xPos, yPos, width, height);
          WidgetLayout.setWidth(element, WidgetLayout.getWidth2(children[0]));
          WidgetLayout.setHeight(element, WidgetLayout.getHeight2(children[0]));
      }
    }
  }

  public final void paint(Object[] element, GraphicsContext gc) {
    if(gc == null) return;

    Object[][] children = WidgetLayout.getChildArray(element);
    // Any state other than -1 counts as focused when the background tiles are drawn.
    boolean focused = (WidgetLayout.getState(element) != -1);

    // Background
    int bgimg = WidgetLayout.getFlags(element);
    // The whole flags value is passed as the tile image, and only positive values draw a
    // background.
    if(bgimg > 0) {
      WidgetLayout.tileImage(bgimg, focused,
                             WidgetLayout.getX(element), WidgetLayout.getY(element),
                             WidgetLayout.getWidth2(element), WidgetLayout.getHeight2(element),
                             gc);
    }
    
    // Children
    if(children.length == 0 || WidgetLayout.getType(children[0]) == WidgetLayout.T_IMAGE) {
      int[] bb = WidgetLayout.borderInsets[WidgetLayout.unpackHigh(WidgetLayout.getFlags(element))];
      int innerw = WidgetLayout.getWidth2(element) - bb[0] - bb[2];
      int innerh = WidgetLayout.getHeight2(element) - bb[1] - bb[3];
      int colx = WidgetLayout.getX(element) + bb[0];
      int coly = WidgetLayout.getY(element) + bb[1];
      // Progress covers percent of the inner length along the bar and extent across it; an inner
      // width of 96 at 25 percent gives 24.
      int progressw = vertical ? extent : (innerw * percent) / 100;
      int progressh = vertical ? (innerh * percent) / 100 : extent;

      if(children.length == 0) {
        // Fill the progress area with a solid color
        int oldclr = gc.graphics.getColor();
        // The previous color is restored in finally, so later drawing keeps its color even if
        // filling throws.
        try {
          gc.setColor(fillColor);
          gc.fillRect(colx, coly, progressw, progressh);
        } finally {
          gc.setColor(oldclr);
        }
      }
      else {
        // Repeat the child element across the progress area
        WidgetLayout.pushClip(gc, colx, coly, progressw, progressh);
        try {
          int endx = colx + progressw;
          int endy = coly + progressh;
          // Each pass lays the child at the current position and then advances by its laid-out
          // size; the clip cuts the last copy at the end of the progress.
          for(boolean inarea = vertical ? (coly < endy) : (colx < endx); inarea;
              inarea = vertical ? (coly < endy) : (colx < endx)) {
            WidgetLayout.setBounds(children[0], colx, coly, innerw, innerh);
            WidgetLayout.render(children[0], gc);
            if(vertical) coly += WidgetLayout.getHeight2(children[0]);
            else colx += WidgetLayout.getWidth2(children[0]);
          }
        } finally {
          WidgetLayout.popClip(gc);
        }
      }
    }
    else {
      WidgetLayout.render(children[0], gc);
    }
  }
  
  // Dynamic methods
  
  public final void setLabel(Object[] element, String valueString) {
    // Text from the first percent sign on is dropped, so "42%" and "42" both give 42; the value is
    // clamped to 0..100 and only a change repaints.
    int percentIndex = valueString.indexOf('%');
    if(percentIndex > -1) valueString = valueString.substring(0, percentIndex);
    
    try {
      int newPercent = Integer.parseInt(valueString.trim());
      if(newPercent < 0) newPercent = 0;
      else if(newPercent > 100) newPercent = 100;
      if(newPercent != percent) {
        percent = newPercent;
        WidgetLayout.beginRepaint();
        WidgetLayout.repaintElement(owner);
        WidgetLayout.endRepaint();
      }
    }
    catch (Exception ex) { throw new ScriptError(5, "Invalid number for progressbar percentage"); }
  }
  
  public final String getLabel(Object[] element) {
    return percent + "%";
  }
  
  // Labels kept in up to three slots
  public final String getItem(int cursor) {
    // Every cursor reads null until setItem creates the slots; after that the cursor must be 0 to
    // 2.
    return labels == null ? null : labels[cursor];
  }

  public final void setItem(int cursor, String s) {
    if(labels == null) labels = new String[3];
    labels[cursor] = s;
  }
}
