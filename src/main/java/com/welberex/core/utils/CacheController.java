package com.welberex.core.utils;

import android.graphics.Bitmap;

/**
 * Told by ImageCache.obtainBitmap how loading an image ended.
 */
public interface CacheController {
	void processNewImage(Bitmap bitmap);

	void processError(Throwable t);
}
