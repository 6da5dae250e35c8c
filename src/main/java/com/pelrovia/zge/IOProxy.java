/*
 * Opens asset files through a static context that setContext must store first; openFile returns
 * null when the asset can't be opened or no context is set.
 */
package com.pelrovia.zge;

import android.content.Context;

import java.io.InputStream;

public class IOProxy {
	private static Context mContext;

	public static void setContext(Context p_context) {
		mContext = p_context;
	}

	public static InputStream openFile(String path) {
		InputStream is = null;
		try {
			is = mContext.getAssets().open(path);
		} catch (Exception e) {
		}
		return is;
	}

}
