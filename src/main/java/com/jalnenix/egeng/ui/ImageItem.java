package com.jalnenix.egeng.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Implementation of ImageItem declarative element
 */
public final class ImageItem implements Scrollable {

  Object[] element = null;

  static long lastFrameTime;
  static Image image;
  static Sprite sprite;

  public ImageItem(Object[] items) {
    this.element = items;
    if (NotifyController.instance != null) {
      NotifyController.instance.animation = this;
    }
  }

  public final boolean isFocusable(Object[] items) {
    return false;
  }

  public final void childFocused(Object[] items, Object[] next) {
  }

  public final void clearFocus(Object[] items) {
    // we are not interesting in end :)
  }

  public final boolean focusNext(Object[] items, boolean down, 
          boolean changed) {
    // we do not have focus, sorry
    return false;
  }

  public final boolean growsAlong(Object[] items, boolean vertical) {
    // no
    return false;
  }

  public final int getLayoutPass(Object[] items) {
    return 1;
  }

  public final boolean handleKey(Object[] items, int key, int action) {
    // no
    return false;
  }

  public final void setBounds(Object[] items, int x, int y, 
          int width, int height) {
    WidgetLayout.setX(items, x);
    WidgetLayout.setY(items, y);
    if (image != null) {
      WidgetLayout.setWidth(items, image.getWidth());
      WidgetLayout.setHeight(items, image.getHeight());
    } else if (sprite != null) {
      WidgetLayout.setWidth(items, sprite.getWidth());
      WidgetLayout.setHeight(items, sprite.getHeight());
    } else {
      WidgetLayout.setHeight(items, 0);
      WidgetLayout.setWidth(items, 0);
    }
  }
  
  public final void paint(Object[] items, GraphicsContext gc) {
    if (image != null) {
      WidgetLayout.clipTo(items, gc);
      try {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int yy = WidgetLayout.getY(items);
        int xx = WidgetLayout.getX(items);
        
        gc.graphics.drawRegion(image, 
          0, 0, imageWidth, imageHeight, 
          Sprite.TRANS_NONE,
          xx, yy,
          Graphics.TOP | Graphics.LEFT);
      } finally {
        WidgetLayout.popClip(gc);
      }
    } else if (sprite != null) {
      sprite.setPosition(WidgetLayout.getX(items), WidgetLayout.getY(items));
      sprite.paint(gc.graphics);
    }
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
    if (labels == null) {
      labels = new String[3];
    }
    labels[index] = value;
  }
}
