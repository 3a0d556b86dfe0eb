/*
 * Font measurements shared by device fonts and image fonts; getFont may return null for an image
 * font, as BitmapFont does.
 */
package com.jalnenix.egeng.ui;

import javax.microedition.lcdui.Font;

public interface TextMetrics
{
	public Font getFont();
	public int getHeight();
	public int getAscent();
	public int getDescent();
	public boolean isImageFont();
	public int getLeading();
	public int getCapHeight(char c);
	public int getCharWidth(char c);
	public int getStringWidth(String text);
	public int getSubstringWidth(String text, int offset, int len);
}
