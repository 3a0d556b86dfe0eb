/*
 * Lays child elements out in a grid of cols by rows cells and moves one selected child with the
 * arrow keys, either wrapping or stopping at grid edges. The constructor derives a missing
 * dimension from the child count and rejects grids with a wholly empty row. setBounds sets every
 * child's bounds twice, first to find the largest child and then to place all of them in uniform
 * cells. The layout state holds the selected index while focused and -1 otherwise. paint can
 * centre a marker image on the selected child.
 */
package com.jalnenix.egeng.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implementation for table menu declarative element.
 */
public final class TableMenu implements Scrollable {
  
  
  /**
   * Bits 0x4 and 0x8 stop wrapping at the left and right edges; 0x10 and 0x20 stop it at the top
   * and bottom.
   */
  private int wrapStops = 0;
  private Object[] items = null;
  private Image marker;
  private int cols;
  private int rows;
  private int selected = 0;
  /**
   * 0 is the default, 1 is top and 2 is mid. The value decides in paint whether the marker goes
   * under the children, over them, or between the others and the selected child.
   */
  private int alignment = 0;

  public TableMenu(Object[] items, int cols, int rows, 
    String marker, String wrap, String align)
  {
    this.items = items;
    if ("mid".equals(align)) {
        alignment = 2;
    } else if ("top".equals(align)) {
        alignment = 1;
    }
    int count = WidgetLayout.getChildArray(items).length;
    int req;
    if (cols > 0)
    {
      req = count / cols;
      // Rounds count / cols up. For example, 7 children in 3 columns need 3 rows.
      if (req * cols < count)
          req++;
      if (rows == 0)
          rows = req;
    } else
    {
      if (rows <= 0)
          throw new ScriptError(1, 
            "At least one of 'rows' or 'cols' attribute must be " +
            "specified in the table menu declaration.");
      req = count / rows;
      if (req * rows < count)
          req++;
      if (cols == 0)
          cols = req;
    }
    // Recomputes the rows needed from the final cols. More declared rows than needed would leave a
    // fully blank row, which throws. For example, 4 children with cols 2 and rows 3 fail.
    req = count / cols;
    if (req * cols < count)
        req++;
    if (rows > req)
    {
      throw new ScriptError(1, 
        " there is at least one blank line in the table menu.");
    }
    this.cols = cols;
    this.rows = rows;
    if (marker != null)
    {
      this.marker = ImageCache.getImage(marker);
    }
    // The letter h sets the left and right stop bits, and v sets the top and bottom ones.
    if (wrap != null && wrap.indexOf("h") != -1)
        wrapStops = wrapStops | 0xc;
    if (wrap != null && wrap.indexOf("v") != -1)
        wrapStops = wrapStops | 0x30;
  }

  public final boolean isFocusable(Object[] items) {
    return true;
  }

  public final void childFocused(Object[] items, Object[] next) {
    int state = WidgetLayout.getState(items);
    // A non-null next is the child that took focus, so the selection follows it. A null next means
    // the menu itself is being focused, and it passes focus down to the selected child.
    if (next != null)
    {
      selected = WidgetLayout.indexOfChild(items, next);
    } else
    {
      WidgetLayout.focusElement(WidgetLayout.getChild(items, selected), 
        true, false);
      WidgetLayout.setState(items, selected);
    }
    if (state == selected)
        return;
    // The previously focused child loses its focus only when the menu had focus on a different
    // child.
    if (state >= 0)
    {
      WidgetLayout.clearFocus(WidgetLayout.getChild(items, state));
    }
    WidgetLayout.setState(items, selected);
    // The parent is told only when the menu moves from unfocused to focused.
    if (state == -1)
    {
      WidgetLayout.childFocused(WidgetLayout.getParent(items), items);
    }
  }

  public final void clearFocus(Object[] items) {
    WidgetLayout.clearFocus(WidgetLayout.getChild(items, selected));
    WidgetLayout.setState(items, -1);
  }

  public final boolean focusNext(Object[] items, boolean down, boolean changed) {
    // While focus is moving, an element without size declines focus and is skipped.
    if (changed && !WidgetLayout.hasSize(items)) 
        return false;
    WidgetLayout.setState(items, selected);
    WidgetLayout.focusElement(WidgetLayout.getChild(items, selected), down, changed);
    return true;
  }
  
  public final boolean growsAlong(Object[] items, boolean vertical) {
    // yes
    return true;
  }

  public final int getLayoutPass(Object[] items) {
    return 1;
  }

  public final boolean handleKey(Object[] items, int key, int action) {
    boolean changed = false;
    int next = selected;
    int count = WidgetLayout.getChildArray(items).length;
    // limit is the full grid size, which exceeds count when the last row is partial. Moves are
    // taken modulo limit and then pulled back into the range of real children.
    int limit = cols * rows;
    switch (action)
    {
    case Canvas.UP:
      // Example with cols 3, rows 3 and count 7: from 2, next is 8, which is past the last child,
      // so it becomes (7/3 - 1) * 3 + 2 = 5, the same column in the last full row. With the top
      // stop set, moves from row 0 are refused.
      next = (limit + selected - cols) % (limit);
      changed = (wrapStops & 0x10) == 0 | selected / cols != 0;
      if (changed && next >= count)
          next = ((count / cols) - 1) * cols + selected % cols;
      break;

    case Canvas.FIRE:
      // FIRE is handed to the selected child, and that child's result is returned.
      return WidgetLayout.handleAction(WidgetLayout.getChild(items, selected), 
        key, action);      

    case Canvas.LEFT:
        next = (limit + selected - 1) % (limit);
      changed = (wrapStops & 4) == 0 | selected % cols != 0;
      // From index 0 with count 7, next is 8 and is corrected to 6, the last child.
      if (changed && next >= count)
          next = count - 1;
      break;

    case Canvas.DOWN:
      next = (selected + cols) % (limit);
      // With the bottom stop set, a move is refused on the last row or when the cell below is
      // empty. Otherwise a move past the last child goes to the top of the same column; for
      // example, from 5 with cols 3 and count 7 it goes to 2.
      changed = (wrapStops & 0x20) == 0 | (selected / cols != rows - 1
          && next < count);
      if (changed && next >= count)
          next = selected % cols;
      break;

    case Canvas.RIGHT:
      next = (selected + 1) % (limit);
      changed = (wrapStops & 8) == 0 | (selected % cols != cols - 1
          && next < count);
      // Without the right stop, moving right from the last child always wraps to index 0, even
      // when the grid has empty cells.
      if (changed && selected == count - 1)
          next = 0;
      break;
    }

    if (changed)
    {
      // The old child's focus is cleared and selected is updated before the new child gets focus
      // and the state is stored.
      next = moveSelection(selected, next);
      WidgetLayout.focusElement(WidgetLayout.getChild(this.items, selected), 
        true, true);
      WidgetLayout.setState(this.items, selected);
      WidgetLayout.repaintElement(items);
    }

    return changed;
  }

  private int moveSelection(int prev, int next)
  {
    WidgetLayout.getChild(items, prev);
    WidgetLayout.clearFocus(WidgetLayout.getChild(items, prev));
    selected = next;
    return next;
  }

  public final void setBounds(Object[] items, int x, int y, 
    int width, int height) {
    int bflags = WidgetLayout.getFlags(items);
    int[] insets = 
      WidgetLayout.borderInsets[WidgetLayout.unpackHigh(bflags)];
    int iwidth = width - insets[0] - insets[2];
    int iheight = height - insets[1] - insets[3];
    // Cells start as an even split of the inner area. The first pass lets each child report its
    // own size within that cell.
    int cwidth = iwidth / cols;
    int cheight = iheight / rows;
    int cxwidth = 0;
    int cxheight = 0;
    Object[][] cis = WidgetLayout.getChildArray(items);
    for (int i = 0; i < cis.length; i++) {
      WidgetLayout.setBounds(cis[i], x, y, cwidth, cheight);
      if (WidgetLayout.getWidth2(cis[i]) > cxwidth)
          cxwidth = WidgetLayout.getWidth2(cis[i]);
      if (WidgetLayout.getHeight2(cis[i]) > cxheight) 
          cxheight = WidgetLayout.getHeight2(cis[i]);
    }
    // If any child is wider or taller than a cell, every cell takes that size and the menu grows
    // past the width or height it was given.
    if (cwidth < cxwidth)
    {
      cwidth = cxwidth;
      iwidth = cxwidth * cols;
    }
    if (cheight < cxheight)
    {
      cheight = cxheight;
      iheight = cxheight * rows;
    }
    // dx and dy centre the largest child in its cell, and every child gets the same offset, so
    // smaller children share the largest one's left and top. For example, a cell 40 wide with a
    // largest child 30 wide gives dx 5.
    int dx = (cwidth - cxwidth) / 2;
    int dy = (cheight - cxheight) / 2;
    int cx = dx + x + insets[0];
    int cy = dy + y + insets[1];
    for (int i = 0; i < cis.length; i++) {
      int cw = WidgetLayout.getWidth2(cis[i]);
      int ch = WidgetLayout.getHeight2(cis[i]);
      WidgetLayout.setBounds(cis[i], cx, cy, cw, ch);
      // After every cols children, placement returns to the left edge of the next row.
      if ((i + 1) % cols == 0)
      {
        cx = dx + x + insets[0];
        cy += cheight;
      } else
      {
        cx += cwidth;
      }
    }

    WidgetLayout.setX(items, x);
    WidgetLayout.setY(items, y);
    WidgetLayout.setWidth(items, iwidth + insets[0] + insets[2]);
    WidgetLayout.setHeight(items, iheight + insets[1] + insets[3]);
  }
  
  public final void paint(Object[] items, GraphicsContext gc) {
    if (gc == null) return;
    Object[][] cis = WidgetLayout.getChildArray(items);
    boolean hasFocus = WidgetLayout.getState(items) != -1;
    int borderFlags;
    if ((borderFlags = WidgetLayout.getFlags(items)) > 0)
    {
        WidgetLayout.paintBorder(borderFlags, hasFocus, 
          WidgetLayout.getX(items), WidgetLayout.getY(items), 
          WidgetLayout.getWidth2(items), WidgetLayout.getHeight2(items), 
          gc);
    }

    // In the default alignment the marker is drawn first, under the children. The top alignment
    // draws it after all children. The mid alignment draws it over the other children but under
    // the selected one.
    if (alignment == 0)
    {
      if (marker != null && hasFocus)
          drawMarker(cis[selected], gc);
      for (int i = 0; i < cis.length; i++)
      {
        WidgetLayout.render(cis[i], gc);
      }
    } else if (alignment == 1) {
      // top alignment
      for (int i = 0; i < cis.length; i++)
      {
        WidgetLayout.render(cis[i], gc);
      }
      if (marker != null && hasFocus) {
        drawMarker(cis[selected], gc);
      }
    } else {
      // mid alignment
      // we just render default items (non-selected)
      for (int i = 0; i < cis.length; i++) {
        // only if it is not current item
        if (i != selected) {
          WidgetLayout.render(cis[i], gc);
        }
      }
      if (marker != null && hasFocus)
          drawMarker(cis[selected], gc);
      WidgetLayout.render(cis[selected], gc);
    }
  }

  private void drawMarker(Object[] item, GraphicsContext gc) {
    int x = WidgetLayout.getX(item);
    int y = WidgetLayout.getY(item);
    // Moves to the child's centre so the marker image is centred on it.
    x = x + WidgetLayout.getWidth2(item) / 2;
    y = y + WidgetLayout.getHeight2(item) / 2;
    gc.drawImage(marker, x, y, Graphics.VCENTER | Graphics.HCENTER);
  }

  public final void setLabel(Object[] items, String label) {
    // we do not need a text label
  }

  public final String getLabel(Object[] items) {
    // we do not have a text label
    return "";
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
    // Three property slots are created on the first write. Reading before any write returns null,
    // and an index outside 0..2 throws.
    if (labels == null) {
      labels = new String[3];
    }
    labels[index] = value;
  }
}
