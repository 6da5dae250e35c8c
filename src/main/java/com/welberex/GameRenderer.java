/*
 * Passes each GLSurfaceView renderer callback, all of which run on the GL thread, to the GameView:
 * drawing every frame, resizing to the new surface size, and setup when the surface is created.
 */
package com.welberex;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer
{
    private final static String LOG_TAG = "GameRenderer";

    private GameView mGameView = null;

    public GameRenderer(GameView gameView)
    {
        super();
        mGameView = gameView;
    }

    public void onDrawFrame(GL10 unused)
    {
		mGameView.renderGame();
    }

    public void onSurfaceChanged(GL10 unused, int width, int height)
    {
        Log.d(LOG_TAG, "onSurfaceChanged");
        mGameView.resizeGame(width, height);
    }

    /**
     * GLSurfaceView calls this again whenever the EGL context is recreated, not only once.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        Log.d(LOG_TAG, "onSurfaceCreated");
        mGameView.glSurfaceCreated(gl, config);
    }

}
