/*
 * Adapts cache callbacks to the UI by posting the success or error Runnable to the activity's UI
 * thread, so the cache may call from any thread. The Bitmap and the Throwable are not passed on.
 */
package com.welberex.moregames.utils;

import android.graphics.Bitmap;

import com.welberex.core.utils.CacheController;
import com.welberex.moregames.activities.BaseActivity;

public class ImageCacheController implements CacheController {
	private BaseActivity mContext;
	private Runnable mSuccessRunnable;
	private Runnable mErrorRunnable;

	public ImageCacheController(BaseActivity context,
			Runnable successRunnable,
			Runnable errorRunnable) {
		super();
		this.mContext = context;
		this.mSuccessRunnable=successRunnable;
		this.mErrorRunnable=errorRunnable;
	}

	@Override
	public void processNewImage(Bitmap b) {
		mContext.runOnUiThread(mSuccessRunnable);		
	}

	@Override
	public void processError(Throwable t) {
		mContext.runOnUiThread(mErrorRunnable);		
	}

}
