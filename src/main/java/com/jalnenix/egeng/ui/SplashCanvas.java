/*
 * Full-screen startup screen showing a centred logo on white and, once progress is non-zero, a
 * loading bar cropped to the progress percentage. The bar position defaults to fixed coordinates
 * but is replaced by an x,y pair read from a text chunk in the bar's own PNG file. addProgress
 * drives the repaints.
 */
package com.jalnenix.egeng.ui;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
 * Initialize splash screen
 */

public final class SplashCanvas extends Canvas
{
	/* Splash screen */
	private int progress = 0;
	private Image logo;
	private Image loadingBackground;
	private Image loadingBar;
	private int barX;
	private int barY;
	private int barAlign;

	SplashCanvas()
	{
		this.setFullScreenMode(true);
		this.logo = ImageCache.loadImage("/img/first.png", false);
		this.loadingBackground = ImageCache.loadImage(
				"/img/first-load-bkg.png", false);
		this.loadingBar = ImageCache.loadImage("/img/first-lb.png", false);

		// Launch loading bar coordinates
		this.barX = 88;
		this.barY = 260;
		this.barAlign = 0;
		// Any failure while reading or parsing, including a missing text chunk or malformed
		// numbers, keeps the default position.
		InputStream in = null;
		try
		{
			in = getClass().getResourceAsStream("/img/first-lb.png");
			DataInputStream din = new DataInputStream(in);
			String xy = readXyValue(din);
			int comma;
			// Needs a comma after at least one character; "10,20" gives barX 10 and barY 20.
			if (xy != null && (comma = xy.indexOf(',')) > 0)
			{
				barX = Integer.parseInt(xy.substring(0, comma).trim());
				barY = Integer.parseInt(xy.substring(comma + 1).trim());
				barAlign = Graphics.LEFT | Graphics.TOP;
			}
		}
		catch (Exception e)
		{
			// No xy found
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	public final void paint(Graphics g)
	{
		// Background
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());

		if (logo != null)
		{
			g.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.HCENTER
					| Graphics.VCENTER);
		}

		// Loading bar
		if (progress != 0)
		{
			int progress = this.progress;

			int barX = this.barX;
			// Neither 0 nor LEFT | TOP contains HCENTER, RIGHT, VCENTER or BOTTOM, so with the
			// values the constructor sets, the coordinates are used unchanged.
			if ((this.barAlign & Graphics.HCENTER) != 0)
			{
				barX += getWidth() / 2;
			}
			if ((this.barAlign & Graphics.RIGHT) != 0)
			{
				barX += getWidth();
			}
			int barY = this.barY;
			if ((this.barAlign & Graphics.VCENTER) != 0)
			{
				barY += getHeight() / 2;
			}
			if ((this.barAlign & Graphics.BOTTOM) != 0)
			{
				barY += getHeight();
			}

			// Draw loading bar box
			if (loadingBackground != null)
			{
				g.drawImage(loadingBackground, barX, barY, Graphics.LEFT
						| Graphics.TOP);
			}

			// Draw loading bar
			if (loadingBar != null)
			{
				// Crops the bar image to the progress share of its width: 200 pixels at 45 gives
				// 90.
				int barWidth = loadingBar.getWidth() * progress / 100;
				int barHeight = loadingBar.getHeight();
				g.drawRegion(loadingBar, 0, 0, barWidth, barHeight,
						Sprite.TRANS_NONE, barX, barY,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Adds to the progress rather than setting it, then requests a repaint and yields so the paint
	 * can run during loading.
	 */
	public final void addProgress(int i)
	{
		progress += i;
		this.repaint();
		Thread.yield();
	}

	/**
	 * Walks the PNG chunk sequence of length, type, data and CRC, and returns the value of the
	 * text chunk whose keyword matches. It returns null at the end chunk or when the signature is
	 * missing. A text chunk without a NUL separator makes substring throw, which the constructor
	 * catches.
	 */
	private static String readXyValue(DataInputStream in)
			throws IOException
	{
		// match PNG signature
		if (in.readLong() != 0x89504E470D0A1A0AL)
		{
			return null;
		}

		while (true)
		{
			String result = null;

			// read chunk length
			int length = in.readInt();

			// read chunk type
			int type = in.readInt();

			switch (type)
			{
				case 1229278788: // IEND
				{
					return result;
				}
				case 1950701684: // tEXt
				{
					byte[] b = new byte[length];
					in.readFully(b);
					String text = new String(b, "iso-8859-1");
					String key = text.substring(0, text.indexOf('\0'));
					String value = text.substring(text.indexOf('\0') + 1);
					if ("JalneNix::XY".equals(key))
					{
						return value;
					}
					break;
				}
				// skip can skip fewer bytes than asked, so it is repeated until the chunk's data
				// is consumed.
				default:
				{
					// skip anything else
					while ((length -= in.skip(length)) > 0)
					{
					}
					break;
				}
			}

			// skip CRC
			length = 4;
			while ((length -= in.skip(length)) > 0)
			{
			}
		}
	}
}
