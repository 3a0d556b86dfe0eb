/*
 * Adapts an lcdui Font to TextMetrics: the font is fetched from a face, style and size, and every
 * measurement is forwarded to it.
 */
package com.jalnenix.egeng.ui;

import javax.microedition.lcdui.Font;

public final class FontWrapper implements TextMetrics {
  private Font font = null;
  
  public final Font getFont()       { return font; }
  
  public final int getHeight()      { return font.getHeight();         }
  public final int getAscent()      { return font.getBaselinePosition();}
  /**
   * Descent is the part of the height below the baseline.
   */
  public final int getDescent()     { return font.getHeight() - font.getBaselinePosition();}
  public final boolean isImageFont(){ return false;                    }
  
  /**
   * Leading is the full font height.
   */
  public final int getLeading()     { return font.getHeight();         }
  
  /**
   * Ignores the character and uses the baseline position as the cap height for all of them.
   */
  public final int getCapHeight(char b) {
                                      return font.getBaselinePosition();}
  public final int getCharWidth(char b) {
                                      return font.charWidth(b);        }
  
  public final int getStringWidth(String string) {
                                      return font.stringWidth(string); }
  public final int getSubstringWidth(String string, int start, int length) {
                                      return font.substringWidth(string, start, length);}
  
  public FontWrapper(int face, int style, int size) {
    font = Font.getFont(face, style, size);
  }
}
