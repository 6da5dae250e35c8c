/*
 * Chooses the EGL config for a GLSurfaceView. It asks EGL for every OpenGL ES 2 config with at
 * least 4 bits each of red, green and blue, and drops those below the wanted depth or stencil
 * size. It returns the first remaining config whose red, green, blue and alpha sizes equal the
 * wanted ones, or else the first remaining config.
 */
package com.welberex;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an OpenGL ES 2 config with at least the given depth and stencil sizes, preferring the one
 * whose red, green, blue and alpha sizes match exactly; the first candidate otherwise.
 */
public class ConfigChooser implements GLSurfaceView.EGLConfigChooser {

	/**
	 * EGL's renderable-type bit for OpenGL ES 2, passed as the value of EGL_RENDERABLE_TYPE.
	 */
	private static final int EGL_OPENGL_ES2_BIT = 4;

	protected int mRedSize;
	protected int mGreenSize;
	protected int mBlueSize;
	protected int mAlphaSize;
	protected int mDepthSize;
	protected int mStencilSize;
	/**
	 * A one-slot out-array shared by every attrib call; each query overwrites it, so its value is
	 * read at once.
	 */
	private int[] mValue = new int[1];

	public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
		mRedSize = r;
		mGreenSize = g;
		mBlueSize = b;
		mAlphaSize = a;
		mDepthSize = depth;
		mStencilSize = stencil;
	}

	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		int[] attribs = { EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4,
				EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
		int[] count = new int[1];
		// This call passes no array and only counts the matches, so the second call can size its
		// array exactly.
		egl.eglChooseConfig(display, attribs, null, 0, count);
		if (count[0] <= 0)
			throw new IllegalArgumentException("No OpenGL ES 2 config matches");
		EGLConfig[] configs = new EGLConfig[count[0]];
		egl.eglChooseConfig(display, attribs, configs, count[0], count);
		EGLConfig first = null;
		for (EGLConfig config : configs) {
			if (attrib(egl, display, config, EGL10.EGL_DEPTH_SIZE) < mDepthSize
					|| attrib(egl, display, config, EGL10.EGL_STENCIL_SIZE) < mStencilSize)
				continue;
			// Remembered as the fallback when no config has the exact colour sizes; if none has
			// enough depth and stencil it stays null, and null is returned.
			if (first == null)
				first = config;
			if (attrib(egl, display, config, EGL10.EGL_RED_SIZE) == mRedSize
					&& attrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == mGreenSize
					&& attrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == mBlueSize
					&& attrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) == mAlphaSize)
				return config;
		}
		return first;
	}

	private int attrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
		// A query that EGL refuses reads as 0, which fails any positive depth or stencil minimum.
		return egl.eglGetConfigAttrib(display, config, attribute, mValue) ? mValue[0] : 0;
	}
}
