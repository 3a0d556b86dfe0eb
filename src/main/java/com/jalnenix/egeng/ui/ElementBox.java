package com.jalnenix.egeng.ui;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ElementBox {
  private int width, altWidth;
  int height, altHeight;
  Image image;

  public ElementBox(int checkboxW, int checkboxH, boolean showAlt, String src) {
    setSize(checkboxW, checkboxH, showAlt, src);
  }
  
  public final void setSize(int unitW, int unitH, boolean showAlt, String src) {
    if(showAlt) { width = unitW; altHeight = unitH; }
    else { altWidth = unitW; height = unitH; }
    image = ImageCache.getImage(src);
  }
  
  public final Object[] buildNode(boolean shown, Object[] parent) {
    int kidw = shown ? altHeight : 0;
    int kidh = shown ? 0 : height;
    int w = shown ? width : altWidth;
    Vector kids = new Vector();
    kids.addElement(WidgetLayout.newSpacer(kidw, kidh));
    kids.addElement(WidgetLayout.newBox(shown));
    Object[] root = WidgetLayout.createList(shown, w, kids);
    WidgetLayout.setBounds(root, 0, 0, kidw, kidh);
    WidgetLayout.setParent(root, parent);
    return root;
  }
}
