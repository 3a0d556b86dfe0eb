/*
 * Holds flags and bar thickness for each direction plus an image from ImageCache, and builds a
 * list node holding a spacer and a box for whichever direction is asked for.
 */
package com.jalnenix.egeng.ui;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ElementBox {
  private int verticalFlags, horizontalFlags;
  int horizontalBarHeight, verticalBarWidth;
  Image image;

  public ElementBox(int flags, int thickness, boolean vertical, String src) {
    setSize(flags, thickness, vertical, src);
  }
  
  /**
   * Only the fields for the given direction change, so two calls can set both directions, but the
   * image is replaced on every call.
   */
  public final void setSize(int flags, int thickness, boolean vertical, String src) {
    if(vertical) { verticalFlags = flags; verticalBarWidth = thickness; }
    else { horizontalFlags = flags; horizontalBarHeight = thickness; }
    image = ImageCache.getImage(src);
  }
  
  /**
   * For a vertical node with verticalBarWidth 8, the spacer is 8 by 0 and the root gets bounds
   * 0,0,8,0; a horizontal node swaps the axes.
   */
  public final Object[] buildNode(boolean vertical, Object[] parent) {
    int kidw = vertical ? verticalBarWidth : 0;
    int kidh = vertical ? 0 : horizontalBarHeight;
    int w = vertical ? verticalFlags : horizontalFlags;
    Vector kids = new Vector();
    kids.addElement(WidgetLayout.newSpacer(kidw, kidh));
    kids.addElement(WidgetLayout.newBox(vertical));
    Object[] root = WidgetLayout.createList(vertical, w, kids);
    WidgetLayout.setBounds(root, 0, 0, kidw, kidh);
    WidgetLayout.setParent(root, parent);
    return root;
  }
}
