/*
 * Keeps one static table of fonts keyed by face, style, size and colour packed into a Long.
 * getFont validates and creates a platform font for the three built-in faces or a bitmap font
 * otherwise; loadFont parses a glyph table into a new bitmap face, and deriveFont caches
 * recoloured bitmap fonts.
 */
package com.jalnenix.egeng.ui;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The cache by which Fonts are created / recycled.
 */
public final class FontCache
{
    private static Hashtable cache = new Hashtable(4);


    /**
     * Returns the default font.
     *
     */
    public static TextMetrics getDefaultFont()
    {
	return getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    /**
     * Highest non-built-in face createFont accepts; loadFont raises it by one per call, so loaded
     * faces start at 65.
     */
    private static int maxFace = 64;
    
    public static TextMetrics getFont(int face, int style, int size) 
    {
	// Every font requested here shares the same constant colour in the upper half of its key.
	return createFont(face, style, size, 0x01000000);
    }


    /**
     * Returns the cached font for the given attributes, creating it if needed.
     *
     * @throws IllegalArgumentException
     *             if the face, style or size is not supported
     */
    private static TextMetrics createFont(int face, int style, int size, int textColor)
    {
	// A non-built-in face passes only if it is at most maxFace; the style must fit in its low
	// three bits.
	if(face != Font.FACE_SYSTEM && face != Font.FACE_MONOSPACE && face != Font.FACE_PROPORTIONAL && face > maxFace)
	    throw new IllegalArgumentException("Unsupported face");
	if((style & 7) != style)
	    throw new IllegalArgumentException("Illegal style :"+style);
	if(size != Font.SIZE_SMALL && size != Font.SIZE_MEDIUM && size != Font.SIZE_LARGE)
	    throw new IllegalArgumentException("Unsupported size");

	TextMetrics font ;

	Long key;
	if ((font = (TextMetrics)(cache.get(key = fontKey(face, style, size, textColor)))) == null)
	{
	    if(face == Font.FACE_SYSTEM || face == Font.FACE_MONOSPACE || face == Font.FACE_PROPORTIONAL)  
		font = new FontWrapper(face, style, size);
	    else
		font = new BitmapFont(face, style, size);

	    cache.put(key, font);
	}

	return font;
    }


    public static BitmapFont deriveFont(BitmapFont basis, int textColor)
    {
	Long key;
	BitmapFont font;
	// The basis font's descent, height and ascent fill the face, style and size slots of the key,
	// with the new colour above them.
	if ((font = ((BitmapFont)cache.get(key = fontKey(basis.descent, basis.height, basis.ascent, textColor)))) == null)
	{
	    Image image = basis.sheet;

	    font = new BitmapFont(basis, ImageCache.recolorImage(image, textColor));
	    cache.put(key, font);
	}

	return font;
    }

    public static TextMetrics loadFont(Image image, byte[] binary, int textColor)
    { 
	byte style, size;
	int[] pointerBox; (pointerBox = new int[2])[0] = 0;
	pointerBox[1] = -1;

	// Layout: one skipped byte, a style byte, a size byte, then per glyph a character code read by
	// readChar and five big-endian 16-bit fields.
	pointerBox[0]++;	// the first byte is skipped

	int face = ++maxFace;
	style = binary[pointerBox[0]++];
	size = binary[pointerBox[0]++];

	Long key = fontKey(face, style, size, textColor);
	if ((cache.get(fontKey(face, style, size, textColor))) != null)
	    return createFont(face, style, size, textColor);

	BitmapFont bitmapFont = new BitmapFont(face, style, size);
	bitmapFont.sheet = image;
	while (pointerBox[0] < binary.length)
	{
	    int pageAndChar = WidgetLayout.readChar(binary, pointerBox);

	    ShortBox glyph = new ShortBox();

	    // The high byte keeps its sign and the low byte is masked, so bytes 0xFF 0xFE give -2.
	    glyph.left = binary[pointerBox[0]++];
	    glyph.left <<= 8;
	    glyph.left |= binary[pointerBox[0]++] & 0xFF;

	    glyph.top = binary[pointerBox[0]++];
	    glyph.top <<= 8;
	    glyph.top |= binary[pointerBox[0]++] & 0xFF;

	    glyph.yOffset = binary[pointerBox[0]++];
	    glyph.yOffset <<= 8;
	    glyph.yOffset |= binary[pointerBox[0]++] & 0xFF;

	    glyph.width = binary[pointerBox[0]++];
	    glyph.width <<= 8;
	    glyph.width |= binary[pointerBox[0]++] & 0xFF;

	    glyph.height  = binary[pointerBox[0]++];
	    glyph.height  <<= 8;
	    glyph.height  |= binary[pointerBox[0]++] & 0xFF;

	    // leading ends as the largest height + yOffset over all glyphs.
	    if(bitmapFont.leading < glyph.height + glyph.yOffset) 
		bitmapFont.leading = glyph.height + glyph.yOffset;

	    // Codes are cut to 16 bits; codes of 256 and up go to the wideGlyphs table, lower ones to
	    // the flat glyphs array.
	    if((char)pageAndChar >= 256)
		bitmapFont.wideGlyphs.put(new Integer((char)pageAndChar), glyph);
	    else 
		bitmapFont.glyphs[(char)pageAndChar] = glyph;
	}

	cache.put(key, bitmapFont);
	return bitmapFont;
    }


    private static final Long fontKey(int face, int style, int size, int textColor)
    {
	// Example: face 0, style 1, size 0 and colour 0x01000000 give key 0x0100000000000100.
	return new Long(((long) textColor << 32) | (face << 16) | (style << 8) | size);
    }
}
