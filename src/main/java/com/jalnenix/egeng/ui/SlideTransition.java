/*
 * Animates a screen change by texture-mapping the source pixels onto a moving quadrilateral, with
 * optional alpha fading. applyProgress turns the elapsed time into a progress value and an alpha
 * scale. paint derives the quad's corners from fixed-point sine and cosine. Type 0 keeps one edge
 * and projects the opposite edge by 1/(1 ± sin). Type 1 turns the picture about its centre line.
 * drawQuad splits the quad into horizontal bands, drawScanline fills each band with nearest-texel
 * lookups into the buffer, and control then passes to the superclass paint.
 */
package com.jalnenix.egeng.ui;

/**
 * Declarative screen push and pop animations.
 * 
 */
public final class SlideTransition extends TileRenderer {
  
  private int type;
  private boolean useAlpha;
  private int progress = 0;
  private int alpha = (1 << 24);

  public SlideTransition(int type, int flags, Object[] element) {
    // the lower 12 bits are the transition flags,
    // 0x1000 enables alpha fading
    super(flags & 0xFFF, element);
    this.type = type;
    // Bit 0x1000 of flags enables fading. Only the lower 12 bits reach the superclass and the
    // flags tested in paint.
    useAlpha = (flags & 0x1000) != 0;
  }

  protected final void applyProgress(long passed) {
    switch (type) {
    case 0:
      // passed << 9 is passed * 512, so progress runs linearly from 0 to 512 over duration; at
      // half the duration it is 256. duration must be non-zero.
      progress = (int) ((passed << 9) / duration);
      break;
    case 1:
      progress = (int) ((passed << 9) / duration);
      break;
    }
    if (useAlpha) {
      // alpha reaches 1 << 24 at the end. drawScanline multiplies each source alpha byte by it and
      // keeps the top byte. At 1 << 23, a byte of 255 becomes 127. When fading is off, alpha keeps
      // its initial 1 << 24 and the source alpha passes through unchanged.
      alpha = (int) ((passed << 24) / duration);
    }
  }

  protected final void paint(GraphicsContext gc) {
    ensureBuffer(gc);
    init();
    // corners of the target quad: top left (sx1, sy1), top right (dx1, dy1),
    // bottom left (sx2, sy2) and the y of the bottom right corner (dy2)
    int sx1 = 0;
    int sy1 = 0;
    int dx1 = width;
    int dy1 = 0;
    int dy2 = height;
    int sx2 = 0;
    int sy2 = height;
    int xx1 = width / 2;
    int yy1 = height / 2;
    switch (type) {
    case 0: {
      long cos = FixedMath.cos(progress);
      long half = 32768L;
      long sin = FixedMath.sin(progress);
      long one = 65536L;
      // The low nibble picks the edge (1, 2, 4 or 8). Bits 8 to 11 pick the direction: 0x01xx
      // divides by one - sin, so the size grows as sin rises; 0x02xx divides by one + sin, so it
      // shrinks.
      switch (flags & 0x0F0F) {
      case 0x0101:
        // With sin 0 and cos equal to one (65536, 1.0 in 16.16), sx2 is xx1 - width/2 = 0 and sy2
        // is height, which is the unmoved rectangle.
        sx2 = xx1 - (int) (width * half / (one - sin));
        sy2 = (int) (height * cos / (one - sin));
        break;
      case 0x0102:
        sx1 = xx1 - (int) (width * half / (one - sin));
        sy1 = height - (int) (height * cos / (one - sin));
        break;
      case 0x0104:
        dx1 = (int) (width * cos / (one - sin));
        dy1 = yy1 - (int) (height * half / (one - sin));
        break;
      case 0x0108:
        sx1 = width - (int) (width * cos / (one - sin));
        sy1 = yy1 - (int) (height * half / (one - sin));
        break;
      case 0x0201:
        sx2 = xx1 - (int) (width * half / (one + sin));
        sy2 = (int) (height * cos / (one + sin));
        break;
      case 0x0202:
        sx1 = xx1 - (int) (width * half / (one + sin));
        sy1 = height - (int) (height * cos / (one + sin));
        break;
      case 0x0204:
        dx1 = (int) (width * cos / (one + sin));
        dy1 = yy1 - (int) (height * half / (one + sin));
        break;
      case 0x0208:
        sx1 = width - (int) (width * cos / (one + sin));
        sy1 = yy1 - (int) (height * half / (one + sin));
        break;
      }
      break;
    }
    case 1: {
      // Halving sin and cos keeps the one ± sin divisors away from zero while sin stays within
      // ±one.
      long cos = FixedMath.cos(progress) / 2;
      long half = 32768L;
      long sin = FixedMath.sin(progress) / 2;
      long one = 65536L;
      switch (flags & 0x0F0F) {
      case 0x0101:
      case 0x0202:
        sx1 = xx1 - (int) (width * half / (one + sin));
        sy1 = yy1 - (int) (height * cos / (one + sin));
        sx2 = xx1 - (int) (width * half / (one - sin));
        sy2 = yy1 + (int) (height * cos / (one - sin));
        break;
      case 0x0102:
      case 0x0201:
        sx1 = xx1 - (int) (width * half / (one - sin));
        sy1 = yy1 - (int) (height * cos / (one - sin));
        sx2 = xx1 - (int) (width * half / (one + sin));
        sy2 = yy1 + (int) (height * cos / (one + sin));
        break;
      case 0x0104:
      case 0x0208:
        sx1 = xx1 - (int) (width * cos / (one + sin));
        sy1 = yy1 - (int) (height * half / (one + sin));
        dx1 = xx1 + (int) (width * cos / (one - sin));
        dy1 = yy1 - (int) (height * half / (one - sin));
        break;
      case 0x0108:
      case 0x0204:
        sx1 = xx1 - (int) (width * cos / (one - sin));
        sy1 = yy1 - (int) (height * half / (one - sin));
        dx1 = xx1 + (int) (width * cos / (one + sin));
        dy1 = yy1 - (int) (height * half / (one + sin));
        break;
      }
      break;
    }
    }
    // Edges 1 and 2 mirror the top left corner horizontally and give the bottom right the bottom
    // left's y. Edges 4 and 8 mirror the top corners vertically to form the bottom ones.
    switch (flags & 0xF) {
    case 1:
    case 2:
      dx1 = width - sx1;
      dy1 = sy1;
      dy2 = sy2;
      break;
    case 4:
    case 8:
      dy2 = height - dy1;
      sx2 = sx1;
      sy2 = height - sy1;
      break;
    }
    drawQuad(buffer, width, height, sourcePixels, width, height, 
      sx1, sy1, dx1, dy1, dy2, sx2, sy2, alpha);
    super.paint(gc);
  }

  /**
   * Maps the texture onto the quad with top left (x1, y1), top right
   * (x2, y2), bottom left (x3, y3) and bottom right y4.
   */
  final private static void drawQuad(
    int[] surface, int width, int height, int[] sourcePixels,
    int texWidth, int texHeight, int x1, int y1, int x2, int y2,
    int y4, int x3, int y3, int alpha)
  {
    int step;
    int dx;
    
    // With a flat top, one band from y1 to y3 is enough. The left edge moves by dx per row and the
    // right edge by -dx. The left edge samples texture column 0, the right edge samples column
    // texWidth, and rows step by dtv. For example, x1 0, x3 10 and step 100 give dx 6553, about
    // 0.1 pixel per row.
    if (y1 == y2)
    {
      step = y3 - y1;
      dx = step != 0? ((x3 - x1) << 16) / step: 0;
      int dtv = step != 0? (texHeight << 16) / step: 0;
      drawScanline(surface, width, height, sourcePixels, texWidth,
        x1 << 16, x2 << 16, dx, -dx, y1, y3, 0, 0, 0, 
        dtv, texWidth << 16, 0, 0, 
        dtv, alpha);
      return;
    }
    step = y2 - y1;
    dx = step != 0? ((x2 - x1) << 16) / step: 0;
    // dx2 is the texture columns per row along the slanted top edge, so the full texture width is
    // covered by the time the row reaches y2.
    int dx2 = step != 0? (texWidth << 16) / step: 0;
    
    int dtv2a = 0;
    // Per-row texture row steps along the left edge (dtv2a) and the right edge (dtv2b). Each stays
    // 0 when its edge has no height, which avoids dividing by zero.
    if (y1 != y3) dtv2a = (texHeight << 16) / (y3 - y1);
    int dtv2b = 0;
    if (y2 != y4) dtv2b = (texHeight << 16) / (y4 - y2);

    // When the top right corner lies lower than the top left, the quad is drawn as a top triangle,
    // a middle band and a bottom triangle. The else branch mirrors this from y2 and samples from
    // the last column, texWidth - 1.
    if (y1 < y2)
    {
      drawScanline(surface, width, height, sourcePixels, texWidth, 
        x1 << 16, x1 << 16, 0, dx, y1, y2, 
        0, 0, 0, dtv2a, 
        0, 0, dx2, 0, 
        alpha);
      // The left edge's texture row resumes at (y2 - y1) * dtv2a, so this band continues where the
      // first one stopped.
      drawScanline(surface, width, height, sourcePixels, texWidth,
        x1 << 16, x2 << 16, 0, 0, y2, y4, 
        0, (y2 - y1) * dtv2a, 
        0, dtv2a, 
        texWidth << 16, 0, 0, dtv2b, 
        alpha);
      drawScanline(surface, width, height, sourcePixels, texWidth, 
        x1 << 16, x2 << 16, 0, -dx, y4, y3, 
        0, (y4 - y1) * dtv2a, 
        0, dtv2a, 
        texWidth << 16, texHeight << 16, -dx2, 0, 
        alpha);
    } else
    {
      drawScanline(surface, width, height, sourcePixels, texWidth, 
        x2 << 16, x2 << 16, dx, 0, y2, y1, 
        (texWidth - 1) << 16, 0, 
        dx2, 0, 
        (texWidth - 1) << 16, 0, 
        0, dtv2b, 
        alpha);
      drawScanline(surface, width, height, sourcePixels, texWidth, 
        x1 << 16, x2 << 16, 0, 0, y1, y3, 
        0, 0, 
        0, dtv2a, 
        (texWidth - 1) << 16, (y1 - y2) * dtv2b, 
        0, dtv2b, 
        alpha);
      drawScanline(surface, width, height, sourcePixels, texWidth, 
        x1 << 16, x2 << 16, -dx, 0, y3, y4, 
        0, (texHeight - 1) << 16, 
        -dx2, 0, 
        (texWidth - 1) << 16, (y3 - y2) * dtv2b, 
        0, dtv2b, 
        alpha);
    }
  }

  /**
   * Texture-maps a band of rows between two edges, all coordinates
   * in 16.16 fixed point.
   */
  final private static void drawScanline(int[] surface, int width,
      int height, int[] sourcePixels, int texWidth, int x1, int x2,
      int dx1, int dx2, int y1, int y2, int tv1, int tu1, int dtv1,
      int dtu1, int tv2, int tu2, int dtv2, int dtu2, int alpha)
  {
    int dy = y1 * width;
    // Rows at or past height are cut off. dy starts at the first pixel of row y1 and advances one
    // row per scanline.
    if (y2 > height)
        y2 = height;
    
    for (int y = y1; y < y2; y++)
    {
      // Rows above the surface are not drawn, but every edge value still advances, so later
      // visible rows keep the right positions and texels.
      if (y >= 0)
      {
        int tx = tv1;
        int ty = tu1;
        int l = x1 >> 16;
        int r = x2 >> 16;
        int span = r - l;
        // The per-pixel texture step spreads the change between the left and right edge samples
        // over the span. A zero or negative span draws nothing, because l < r fails.
        int dtx = span != 0 ? (tv2 - tv1) / span : 0;
        int dty = span != 0 ? (tu2 - tu1) / span : 0;
        // r is clipped only after dtx and dty are computed, so the texture steps follow the
        // unclipped span.
        if (r > width)
            r = width;
        for (; l < r; l++)
        {
          // Columns left of the surface are skipped, but tx and ty still advance so visible pixels
          // sample the matching texel.
          if (l >= 0)
          {
            int argb = 
              sourcePixels[(tx >> 16) + (ty >> 16) * texWidth];
            // scale the source alpha, keep the colour
            surface[dy + l] = ((argb >>> 24) * alpha) & 0xFF000000
              | (argb & 0x00FFFFFF);
          }
          tx += dtx;
          ty += dty;
        }
      }
      x1 += dx1;
      x2 += dx2;
      tv1 += dtv1;
      tv2 += dtv2;
      tu1 += dtu1;
      tu2 += dtu2;
      dy += width;
    }
  }
}
