/*
 * Bitmap cache for Volley's ImageLoader, keyed by URL, where both the capacity and each entry's
 * size are counted in kilobytes; the default capacity is one eighth of the VM's maximum heap.
 */
package com.kb.tikkio.network;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageCache {

	public BitmapLruCache() {
		this(getDefaultLruCacheSize());
	}

	public BitmapLruCache(int sizeInKilobytes) {
		super(sizeInKilobytes);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// Bytes per row times rows gives the pixel buffer size; for example, a 100x100 ARGB_8888
		// bitmap is 400*100/1024 = 39 KB.
		return value.getRowBytes() * value.getHeight() / 1024;
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}

	public static int getDefaultLruCacheSize() {
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		return maxMemory / 8;
	}

}
