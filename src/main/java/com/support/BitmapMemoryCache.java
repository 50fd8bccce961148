/*
 * Keeps bitmaps in memory, keyed by URL, through soft references. The garbage collector may
 * reclaim them when memory runs short, and a lookup then returns null, just as it does for an
 * unknown URL.
 */
package com.support;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BitmapMemoryCache {
	
	public Bitmap getBitmap(String url) {
		if (!mapSoft.containsKey(url))
			return null;
		SoftReference<Bitmap> softReference = mapSoft.get(url);
		return softReference.get();
	}

	public void putBitmap(String url, Bitmap bitmap) {
		mapSoft.put(url, new SoftReference<Bitmap>(bitmap));

	}

	private Map<String, SoftReference<Bitmap>> mapSoft = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
}
