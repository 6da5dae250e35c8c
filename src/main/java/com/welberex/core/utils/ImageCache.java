/*
 * Downloads images on worker threads, shrinks them to fit the screen and keeps them in a small
 * static map with random eviction. Fetching runs only after setCacheEnabled(true). Any exception
 * during a fetch turns fetching off again for all callers, while an Error empties the map and
 * lowers the size bound.
 */
package com.welberex.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Process-wide bitmap cache keyed by URL. All state is static and shared by every caller; the
 * map is only touched under the class lock, since workers add while the UI thread reads.
 */
public class ImageCache {
	private static Map<String,Bitmap> map = new HashMap<String, Bitmap>();
	/**
	 * Checked in add before each put: at 31 entries one is evicted first, so with the default of
	 * 30 the map peaks at 31 entries.
	 */
	private static int cacheSize = 30;
	private static boolean mCacheEnabled;
	
	protected static final String TAG = "IMAGE CACHE";

	public ImageCache() {
	}
	
	public static synchronized void add(String url, Bitmap image) {
		Log.i(TAG,"Number images in cache before: " + map.size());
		if (map.size() > cacheSize) {
			cleanOneEntry();
		}
		map.put(url, image);
		Log.i(TAG,"Number images in cache after: " + map.size());
	}
	
	public static synchronized void clean() {
		map.clear();
	}
	
	private static void cleanOneEntry() {
		if (map.size() >= 2) {
			Random rnd = new Random();
			// Picks a random index from 0 to size-2; add is the only caller, so the class lock is
			// already held.
			String key = (String) map.keySet().toArray()[rnd.nextInt(map.size()-1)];
			map.remove(key);
		} else {
			map.clear();
		}		
	}
	
	public static synchronized Bitmap get(String url) {
		return map.get(url);
	}
		
	public static void obtainBitmap(final String URL, final CacheController controller, final Context ctx) {
		if (mCacheEnabled) {
			new Thread(new Runnable() {         
				@Override
				public void run() {
					Looper.prepare();
					try {
						WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
						Display display = wm.getDefaultDisplay();
						int maxSize = Math.max(display.getHeight(), display.getWidth());
						InputStream in = new URL(URL).openConnection().getInputStream();
						Bitmap bitmap;
						try {
							bitmap = BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}
						// The longer side is fitted to 80% of the longer display side, only ever
						// shrinking: a 2000x1500 image on a 1280x720 display gives 1280/2000*0.8 =
						// 0.512, so it becomes 1024x768.
						double scale = (double) maxSize/Math.max(bitmap.getHeight(), bitmap.getWidth()) * 0.8;
						if (scale < 1.0) {
							Bitmap rescaledBitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()*scale), (int)(bitmap.getHeight()*scale), true);
							
							Log.i(TAG, "Old size: " + bitmap.getHeight() + " " + bitmap.getWidth());
							Log.i(TAG, "Hew size: " + rescaledBitmap.getHeight() + " " + rescaledBitmap.getWidth());

							bitmap.recycle();
							bitmap = rescaledBitmap;
						}
						add(URL, bitmap);
						controller.processNewImage(bitmap);
					} catch (Exception e) {
						mCacheEnabled = false;
						controller.processError(e);
					} catch (Error e) {
						Log.e(TAG, "Error in cache", e);
						// Each Error lowers the bound by 2 until it reaches 4, e.g. 30, 28, ... 6,
						// 4; the controller is not notified in this case.
						if (cacheSize > 4) {
							cacheSize-=2; 
						}
						clean();
						System.gc();
					}
				}
			}).start();
		}
	}

	public static void setCacheEnabled(boolean mCacheEnabled) {
		ImageCache.mCacheEnabled = mCacheEnabled;
	}
	
}
