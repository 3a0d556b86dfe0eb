/*
 * Measures text for a font drawn from an image sheet, implementing TextMetrics from per-glyph
 * boxes. Glyphs for codes below 256 sit in a fixed array and higher codes in a hashtable keyed by
 * Integer. getGlyph picks the right store, and every width and cap-height query goes through it.
 */
package com.jalnenix.egeng.ui;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class BitmapFont
	implements TextMetrics
{
	/**
	 * The new font shares the source's glyph array and hashtable references, so a glyph change
	 * made through either font shows in both; only the sheet image differs.
	 */
	public BitmapFont(BitmapFont src, Image img)
	{
		this.ascent = src.ascent;
		this.descent = src.descent;
		this.height = src.height;
		this.leading = src.leading;
		this.sheet = img;
		this.wideGlyphs = src.wideGlyphs;
		this.glyphs = src.glyphs;
	}

	public BitmapFont(int descent, int height, int ascent)
	{
		this.ascent = ascent;
		this.descent = descent;
		this.height = height;
	}

	public final Font getFont()
	{
		return null;
	}

	public final int getHeight()
	{
		return height;
	}

	public final int getAscent()
	{
		return ascent;
	}

	public final int getDescent()
	{
		return descent;
	}

	public final boolean isImageFont()
	{
		return true;
	}

	public final int getLeading()
	{
		return leading;
	}

	/**
	 * The argument is ignored: the height is measured on 'Z' as its top offset plus its box
	 * height, or 0 when no glyph is found.
	 */
	public final int getCapHeight(char c)
	{
		ShortBox metrics = null;
		if ((metrics = getGlyph('Z')) == null) return 0;
		else return metrics.yOffset + metrics.height;
	}

	public final int getCharWidth(char c)
	{
		ShortBox metrics = null;
		if ((metrics = getGlyph(c)) == null) return 0;
		else return metrics.width;
	}

	public final int getStringWidth(String text)
	{
		int n = 0;
		char[] cc = text.toCharArray();
		for (int i = 0, q = cc.length; i < q; i ++)
			n += getCharWidth(cc[i]);
		return n;
	}

	public final int getSubstringWidth(String text, int offset, int len)
	{
		return getStringWidth(text.substring(offset, offset + len));
	}

	int ascent, descent, leading, height;
	ShortBox[] glyphs = new ShortBox[256];
	Hashtable wideGlyphs = new Hashtable(4);
	Image sheet;

	/**
	 * A missing glyph falls back to the '?' entry for codes 32 and up, while codes below 32 yield
	 * null, so such characters measure 0 wide.
	 */
	final ShortBox getGlyph(int code)
	{
		ShortBox metrics = null;
		if (code < 256) metrics = glyphs[code];
		else metrics = (ShortBox)wideGlyphs.get(new Integer(code));
		return metrics != null ? metrics : code < 32 ? null : (glyphs['?']);
	}
}
