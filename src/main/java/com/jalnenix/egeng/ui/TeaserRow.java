/*
 * Acts as a widget handler for a row that never takes focus and ignores keys, bounds and labels.
 * Painting draws the row's border through renderRow and then each child through WidgetLayout.
 * setItem and getItem keep up to three strings in a lazily created array.
 */
package com.jalnenix.egeng.ui;

/**
 * Widget row that paints its border and its children.
 */
class TeaserRow
implements Scrollable {
  /**
   * Stays null until the first setItem, so getItem returns null before then.
   */
  private String[] labels = null;

  public final boolean isFocusable(Object[] self) {
    return false;
  }

  public final void childFocused(Object[] self, Object[] children) {
  }

  public void setBounds(Object[] self, int x, int y, int width, int height) {
  }

  public boolean growsAlong(Object[] self, boolean vertical) {
    return false;
  }

  public int getLayoutPass(Object[] self) {
    return 0;
  }

  public final boolean handleKey(Object[] self, int keyCode, int type) {
    return false;
  }

  public final void clearFocus(Object[] widget) {
  }

  public final boolean focusNext(Object[] widget, boolean down, boolean fromTop) {
    return false;
  }

  public void paint(Object[] widget, GraphicsContext cx) {
    if (cx == null) {
      return;
    }

    Object[][] children = WidgetLayout.getChildArray(widget);

    // The border is drawn first so the children paint over it.
    renderRow(widget, cx);

    for (int i = 0; i < children.length; i++) {
      WidgetLayout.paint(children[i], cx);
    }
  }

  public final void setLabel(Object[] widget, String label) {
  }

  public final String getLabel(Object[] widget) {
    return "";
  }

  public final String getItem(int index) {
    if (labels == null) {
      return null;
    }
    return labels[index];
  }

  public final void setItem(int index, String text) {
    if (labels == null) {
      // Only three slots exist, so an index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
      labels = new String[3];
    }
    labels[index] = text;
  }

  public static void renderRow(Object[] row, GraphicsContext cx) {
    boolean show = WidgetLayout.getState(row) != -1;
    int flags = WidgetLayout.getFlags(row);
    // A flags value of zero or below skips the border entirely. A state of -1 only passes show as
    // false.
    if (flags > 0) {
      WidgetLayout.paintBorder(flags, show, WidgetLayout.getX(row),
          WidgetLayout.getY(row), WidgetLayout.getWidth2(row),
          WidgetLayout.getHeight2(row), cx);
    }
  }
}
