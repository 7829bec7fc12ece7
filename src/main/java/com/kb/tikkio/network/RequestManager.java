/*
 * Lazily creates one shared Volley request queue, bound to the context held by ContextHolder,
 * together with an ImageLoader backed by a small in-memory bitmap cache.
 */
package com.kb.tikkio.network;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.kb.tikkio.app.ContextHolder;

public class RequestManager {

	private RequestQueue requestQueue;
	private ImageLoader imageLoader;
	private static RequestManager instance = null;

	private RequestManager() {
		requestQueue = Volley.newRequestQueue(ContextHolder.getInstance().getContext());

		// Small in-memory LRU cache for bitmaps
		imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
			// sizeOf is not overridden, so this cache counts entries rather than bytes and holds
			// at most 10 bitmaps.
			private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(10);

			@Override
			public void putBitmap(String key, Bitmap value) {
				cache.put(key, value);
			}

			@Override
			public Bitmap getBitmap(String key) {
				return cache.get(key);
			}
		});
	}

	public static RequestManager getInstance() {
		if (instance == null) {
			// ContextHolder must already hold a context at this point, because the queue is built
			// from it.
			instance = new RequestManager();
		}
		return instance;
	}

	public RequestQueue getRequestQueue() {
		requestQueue.getCache().clear();//the response cache is cleared on every access
		return requestQueue;
	}

}
