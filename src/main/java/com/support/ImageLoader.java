/*
 * Fetches images by URL on plain background threads, downsamples them and shows them in
 * ImageViews, caching decoded bitmaps in memory by URL. A cache hit is shown at once. A miss shows
 * the placeholder, loads on a new thread, stores the bitmap and posts it back to the view. Every
 * miss starts its own thread, and the Context argument is not kept.
 */
package com.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads images from URLs into ImageViews off the main thread, keeping them in a BitmapMemoryCache.
 */
public class ImageLoader {

	private BitmapMemoryCache memoryCache = new BitmapMemoryCache();

	public ImageLoader(Context context) {
	}

	/**
	 * Shows the placeholder until the image, scaled down by powers of two towards requiredSize
	 * pixels, has loaded. A failed load leaves the placeholder.
	 */
	public void displayImage(final String url, int placeholder, final ImageView imageView, final int requiredSize) {
		Bitmap cached = memoryCache.getBitmap(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageResource(placeholder);
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap = loadBitmap(url, requiredSize);
				if (bitmap == null)
					return;
				// The cache key is the URL alone, so whichever requiredSize first loads a URL
				// decides the bitmap that later calls get.
				memoryCache.putBitmap(url, bitmap);
				// Views may only be changed on their UI thread, so the bitmap is posted there.
				imageView.post(new Runnable() {
					public void run() {
						imageView.setImageBitmap(bitmap);
					}
				});
			}
		}).start();
	}

	private Bitmap loadBitmap(String url, int requiredSize) {
		try {
			InputStream inputStream = new URL(url).openStream();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			StreamUtils.copyStream(inputStream, outputStream);
			inputStream.close();
			byte[] data = outputStream.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image dimensions and allocates no pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int scale = 1;
			// Doubles the scale while both sides would still be at least requiredSize. For
			// 1000x800 with requiredSize 200: scale 1 gives 500 and 400, so the scale becomes 2.
			// Then 250 and 200 pass, so it becomes 4. Then 125 is below 200, so it stops at 4 and
			// decodes 250x200.
			while (options.outWidth / scale / 2 >= requiredSize && options.outHeight / scale / 2 >= requiredSize)
				scale *= 2;
			// Fresh options so inJustDecodeBounds is off and the second pass decodes the pixels.
			options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
