/*
 * Game activity built on Test. Its static block loads three native libraries, in order, when the
 * class is loaded, and its overrides select GLES2, hide the progress bar, and return an empty URL
 * and a null secret.
 */
package com.welberex.treasuresofmontezuma3full;

import android.view.View;

import com.welberex.Test;

public class TreasuresOfMontezumaActivity extends Test {

	static {

    System.loadLibrary("c++_shared");
    System.loadLibrary("openal");
    System.loadLibrary("TreasuresOfMontezuma3");
  }

	@Override
	public boolean IsSupportedGles2() {
		return true;
	}

	@Override
	protected String GetTapicaUrl() {
		return "";
	}

	static String[] m_urls = null;

	@Override
	protected String getScoreLoopSecret() {
		return null;
	}

	@Override
	protected int getProgressBarVisibility() {
		return View.INVISIBLE;
	}

}
