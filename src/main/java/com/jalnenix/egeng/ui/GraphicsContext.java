/*
 * Wraps a MIDP Graphics, either one drawing into a private offscreen Image made by create, or one
 * supplied by the caller through wrap. It forwards drawing calls to that Graphics. Text uses the
 * current TextMetrics font: native fonts are set on the Graphics, and bitmap fonts are drawn glyph
 * by glyph from their sheet. Pixels can only be read back when an offscreen buffer exists, and
 * renderTo copies that buffer onto a target Graphics.
 */
package com.jalnenix.egeng.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GraphicsContext {
    /** The offscreen buffer (not set for direct rendering). */
    private Image buffer = null;
    /** The context of the screen. */
    Graphics graphics = null;
    /** The font. */
    TextMetrics font = null;

   private GraphicsContext(int w, int h) {
        // The Graphics comes from the new mutable image, so every drawing call lands in buffer.
        buffer = Image.createImage(w, h);
        graphics = buffer.getGraphics();
    }

    private GraphicsContext(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Create an GraphicsContext offscreen GraphicsContext. */
    public static GraphicsContext create(int w, int h) {
        return new GraphicsContext(w, h);
    }

    /** Create an GraphicsContext wrapper that renders onto the specified
     * Graphics. */
    public static GraphicsContext wrap(Graphics graphics) {
        return new GraphicsContext(graphics);
    }

    /** Mirror graphics. */
    public final void translate(int tx, int ty) {
        graphics.translate(tx, ty);
    }

    /** Mirror graphics. */
    public final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /** Mirror graphics. */
    public final void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    /** Mirror graphics. */
    public final void setFont(TextMetrics font) {
        // A null argument falls back to the cache's default font.
        this.font = (font == null ? FontCache.getDefaultFont() : font);
    }

    /** Mirror graphics. */
    public final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    /** Mirror graphics. */
    public final void drawText(String text, int x, int y, int anchor) {
        if (font instanceof FontWrapper) {
            // optimize native fonts
            graphics.setFont(font.getFont());
            graphics.drawString(text, x, y, anchor);
        } else {
            // bitmap font: draw glyph by glyph
            BitmapFont font = (BitmapFont)this.font;
            // The font is derived per call for the current Graphics colour, so glyphs follow the
            // last setColor.
            font = FontCache.deriveFont(font, graphics.getColor());
            ShortBox box = null;
            Image image = font.sheet;
            int strLen = text.length();
            for (int i = 0; i < strLen; i++) {
                char c = text.charAt(i);
                int yi = y;
                // Characters without a glyph are skipped and do not advance x.
                box = font.getGlyph((int)c);
                if (box != null) {
                    yi += box.yOffset;
                    graphics.drawRegion(image, box.left, box.top,
                            box.width, box.height, Sprite.TRANS_NONE, x, yi,
                            anchor);
                    // The pen moves right by each glyph's width, and the anchor is applied to
                    // every glyph separately.
                    x += box.width;
                }
            }
        }
    }

    /** Mirror graphics. */
    public final void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    /** Mirror graphics. */
    public final void drawPixels(int[] pixels, int offset, int scanlength,
                         int x, int y, int width, int height,
                         boolean processAlpha) {
        // Translation is cleared and its origin is added to x and y by hand, so the pixels land
        // where a translated call would put them. The translation is restored afterwards.
        int tx = graphics.getTranslateX(), ty = graphics.getTranslateY();
        graphics.translate(-tx, -ty);
        graphics.drawRGB(pixels, offset, scanlength, x + tx, y + ty, width, height,
                processAlpha);
        graphics.translate(tx, ty);
    }

    /** Mirror graphics. */
    public final void getPixels(
            int[] rgbData, int offset, int scanlength,
            int x, int y, int width, int height) {
        // Image.getRGB ignores Graphics translation, so the origin is added to reach buffer
        // coordinates.
        x += graphics.getTranslateX();
        y += graphics.getTranslateY();
        if (buffer != null) {
            // Clamps to the right and bottom edges; e.g. x 90 with width 20 in a 100-wide buffer
            // reads 10 columns.
            if (x + width > buffer.getWidth()) {
                width = buffer.getWidth() - x;
            }
            if (y + height > buffer.getHeight()) {
                height = buffer.getHeight() - y;
            }
            buffer.getRGB(rgbData, offset, scanlength, x, y, width, height);
        } else {
            // offscreen buffer not available - return black pixels
            int screenOffset = offset;
            // With no buffer, height rows of width zeros are written, each row starting scanlength
            // after the previous one.
            for (int h = 0; h < height; h++) {
                int posX = screenOffset;
                for (int w = 0; w < width; w++) {
                    rgbData[posX++] = 0;
                }
                screenOffset += scanlength;
            }
        }
    }

    public final void renderTo(Graphics graphics) {
        if (buffer != null) {
            // Wrapped contexts have no buffer, so nothing is drawn here.
            graphics.drawImage(buffer, 0, 0, 0);
        }
    }
}
