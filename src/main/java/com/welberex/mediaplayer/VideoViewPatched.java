package com.welberex.mediaplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * A video view that plays a byte range of an open file (a movie stored inside a pack) with a
 * MediaPlayer, shown on this view's surface once it exists.
 */
public class VideoViewPatched extends SurfaceView implements SurfaceHolder.Callback {

	private static final String LOG_TAG = "VideoViewPatched";

	private MediaPlayer mPlayer = null;
	private boolean mPrepared = false;
	private MediaPlayer.OnCompletionListener mOnCompletionListener = null;

	public VideoViewPatched(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	/**
	 * Opens length bytes of fd from offset and prepares them for playing. A source that can't be
	 * opened is logged and leaves nothing to play.
	 */
	public void setDataSource(FileDescriptor fd, long offset, long length) {
		release();
		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				if (mOnCompletionListener != null)
					mOnCompletionListener.onCompletion(mp);
			}
		});
		try {
			mPlayer.setDataSource(fd, offset, length);
			mPlayer.prepare();
			mPrepared = true;
		} catch (IOException e) {
			Log.e(LOG_TAG, "Can't open the movie: " + e);
		}
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	public void setVolume(float volume) {
		if (mPlayer != null)
			mPlayer.setVolume(volume, volume);
	}

	public boolean isPlaying() {
		return mPrepared && mPlayer.isPlaying();
	}

	public int getCurrentPosition() {
		return mPrepared ? mPlayer.getCurrentPosition() : 0;
	}

	public void start() {
		if (mPrepared)
			mPlayer.start();
	}

	public void pause() {
		if (mPrepared && mPlayer.isPlaying())
			mPlayer.pause();
	}

	public void seekTo(int msec) {
		if (mPrepared)
			mPlayer.seekTo(msec);
	}

	private void release() {
		if (mPlayer != null)
			mPlayer.release();
		mPlayer = null;
		mPrepared = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		release();
		super.onDetachedFromWindow();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (mPlayer != null)
			mPlayer.setDisplay(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mPlayer != null)
			mPlayer.setDisplay(null);
	}
}
