package com.jalnenix.egeng.ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A simple cache of named images.
 */
public final class ImageCache {

	/**
	 * A hashtable mapping image names to Image objects.
	 */
	private static final Hashtable cache = new Hashtable();

	/**
	 * Clears the cache by removing all previously cached values.
	 */
	public static final void clear() {
		cache.clear();
	}

	/**
	 * Returns true if image is in cache.
	 */
	public static final boolean isCached(String name) {
		return cache.containsKey(name);
	}

	/**
	 * Returns an image for a named resource file. Each image is only loaded
	 * once into memory. Image may be null if it could not be loaded correctly.
	 */
	public static final Image getImage(String name) {
		return loadImage(name, true);
	}

	/**
	 * Returns an image for a named resource file, and optionally adds it to the
	 * cache. Image may be null if it could not be loaded correctly.
	 */
	public static final Image loadImage(String name, boolean save) {
		try {
			Image image = (Image) cache.get(name);
			if (image != null)
				return image;

			// Failing to make an image isn't reported so null is returned.
			byte[] data = WidgetLayout.readResource(name, true);
			image = Image.createImage(data, 0, data.length);
			if (save)
				cache.put(name, image);
			return image;
		} catch (Exception ignore) {
		}
		return null;
	}

	/**
	 * Returns an image for an input stream and name.
	 */
	public static final Image loadImageFromStream(InputStream stream,
			String name) {
		try {
			Image image = (Image) cache.get(name);
			if (image != null)
				return image;
			image = Image.createImage(stream);
			if (image != null)
				cache.put(name, image);
			return image;
		} catch (IOException ignore) {
		}
		return null;
	}

	/**
	 * Returns an image for a named resource file, and adds it to the cache
	 * under a given "alias" name. Image may be null if it could not be loaded
	 * correctly.
	 */
	public static final Image loadImageAlias(String name, String alias) {
		Image image = (Image) cache.get(alias);
		if (image != null)
			return image;
		image = loadImage(name, true);
		if (image != null)
			cache.put(alias, image);
		return image;
	}

	/**
	 * Performs a scaling resize of image to specified size, result keeps the
	 * alpha channel.
	 */
	public static Image scaleImage(Image img, int width, int height) {
		int cx = img.getWidth();
		int cy = img.getHeight();
		if ((cx == width) && (cy == height))
			return img;
		int[] src = new int[cx * cy];
		img.getRGB(src, 0, cx, 0, 0, cx, cy);
		int[] dst = new int[width * height];
		ImageScaler.scale(src, cx, cy, dst, width, height);

		Image rval = Image.createRGBImage(dst, width, height, true);

		System.gc();
		return rval;
	}

	/**
	 * Resize image.
	 */
	public static Image resizeImage(Image img, int width, int height) {
		return resampleImage(img, img.getWidth(), img.getHeight(), width,
				height, true);
	}

	public static Image resampleImage(Image img, int cxFrom, int cyFrom,
			int cxTo, int cyTo, boolean preserveTransparency) {
		if ((cxFrom == cxTo) && (cyFrom == cyTo))
			return img;
		int[] src = new int[cxFrom * cyFrom];
		img.getRGB(src, 0, cxFrom, 0, 0, cxFrom, cyFrom);
		int[] dst = new int[cxTo * cyTo];
		ImageScaler.scale(src, cxFrom, cyFrom, dst, cxTo, cyTo);

		Image rval = Image.createRGBImage(dst, cxTo, cyTo, true);
		System.gc();
		return rval;
	}

	/**
	 * Rewrites rgb image to a given color.
	 */
	public static Image recolorImage(Image img, int rgb) {
		int width = img.getWidth();
		int height = img.getHeight();
		// create arrays
		int[] src = new int[width * height];
		img.getRGB(src, 0, width, 0, 0, width, height);
		// recolor, preserve alpha channel
		int count = src.length;
		rgb = rgb & 0x00ffffff;
		for (int i = 0; i < count; i++) {
			int color = src[i] & 0xff000000;
			src[i] = rgb | color;
		}
		// copy to image
		Image rval = Image.createRGBImage(src, width, height, true);
		System.gc();
		return rval;
	}
}
