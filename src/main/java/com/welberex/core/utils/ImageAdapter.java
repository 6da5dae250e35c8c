/*
 * Adapts a list of image URLs to views: one ImageView per URL is made up front and reused for that
 * position, and getView fills it from ImageCache or, on a miss, starts a background fetch and
 * returns the view still empty.
 */
package com.welberex.core.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseAdapter {
	private Activity mContext;
	private List<String> mImageUrls;
	private List<ImageView> mImages = new ArrayList<ImageView>();
	private CacheController mCacheController;
	
	public ImageAdapter(List<String> images, Activity c, CacheController controller) {
		mImageUrls = images;
		mContext = c;
		mCacheController = controller;
		
        // One view per URL, so position i in both lists refers to the same image.
        for (String url : mImageUrls) {
			mImages.add(new ImageView(mContext));
		}
	}

	public int getCount() {
		return mImageUrls.size();
	}

	public Object getItem(int position) {
		return mImages.get(position);
	}

	public long getItemId(int position) {
		return mImages.get(position).getId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View imageView;
		
		Bitmap bitmap = ImageCache.get(mImageUrls.get(position));
		if (bitmap == null) {
			// The fetched bitmap is added to the cache and passed to the controller; a later
			// getView for this position finds it in the cache.
			ImageCache.obtainBitmap(mImageUrls.get(position), mCacheController, mContext);
			imageView = mImages.get(position);
		} else {
			imageView = mImages.get(position);
			((ImageView)imageView).setImageBitmap(bitmap);
		}
		
		return imageView;
	}
}
