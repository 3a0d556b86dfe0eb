package com.jalnenix.egeng.ui;

public final class TabSelector extends IndexedChildLayout {

  public TabSelector(Object[] element, String selectedName) {
    super(element);
    setLabel(element, selectedName);
  }
  
  public final void setBounds(Object[] element, int posx, int posy, int reqwidth, int reqheight) {
    // All tabs are rendered on top of each other, so each one gets the
    // same size and location.
    Object[] selected = WidgetLayout.getChild(element, childIndex);
    // The selected one is glued to the original bounds
    WidgetLayout.setBounds(selected, posx, posy, reqwidth, reqheight);
    posx = WidgetLayout.getX(selected);
    posy = WidgetLayout.getY(selected);
    reqwidth = WidgetLayout.getWidth2(selected);
    reqheight = WidgetLayout.getHeight2(selected);
    // Inactive elements get the bounds of the selected one
    int childCount = WidgetLayout.getChildren(element).size();
    for(int i = 0; i < childCount; ++i) if(i != childIndex)
      WidgetLayout.setBounds(WidgetLayout.getChild(element, i),
                             posx, posy, reqwidth, reqheight);
    // Finally the bounds of the selected tab become the bounds of this element
    WidgetLayout.setX(element, posx);
    WidgetLayout.setY(element, posy);
    WidgetLayout.setWidth(element, reqwidth);
    WidgetLayout.setHeight(element, reqheight);
  }

  public final void paint(Object[] element, GraphicsContext gc) {
    // Only the selected tab shows; the others lie under it.
    WidgetLayout.render(WidgetLayout.getChild(element, childIndex), gc);
  }
  
  public final void setLabel(Object[] element, String tabName) {
    int oldIndex = childIndex;
    if(tabName != null) {
      childIndex = WidgetLayout.findChildByName(element, tabName);
      if(childIndex == -1) childIndex = 0;
    }
    else childIndex = 0;
    if(childIndex != oldIndex && WidgetLayout.getState(element) == 0) {
      WidgetLayout.clearFocus(WidgetLayout.getChild(element, oldIndex));
      // Newly selected child gets refreshed at this point
      WidgetLayout.childFocused(WidgetLayout.getChild(element, childIndex), null);
    }
  }

  public final String getLabel(Object[] element) {
    return WidgetLayout.getName(WidgetLayout.getChild(element, childIndex));
  }
}
