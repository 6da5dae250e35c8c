/*
 * Polls the video position every 100 ms on the main thread and shows the subtitle whose time span
 * contains it. The constructor starts the loop, and stop() ends it by making the next run return
 * without posting itself again.
 */
package com.welberex.mediaplayer;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;

public class MediaPlayerSubtitlesRunnable implements Runnable {
	
	private volatile boolean killMe = false;
	String current_subtitle = "";
	private VideoViewPatched mVideoView = null;
	private ArrayList<MoviesSubtitleItem> mSubtitles = null;
	private TextView mSubtitleTextView = null;
	private Handler mUpdateSubtitleHandler = null;
	private int mCurrentPosition = 0;

	public MediaPlayerSubtitlesRunnable(VideoViewPatched videoView,
			ArrayList<MoviesSubtitleItem> subtitles, TextView subtitleTextView) {
		this.mVideoView = videoView;
		this.mSubtitles = subtitles;
		this.mSubtitleTextView = subtitleTextView;
		mUpdateSubtitleHandler = new Handler(Looper.getMainLooper());
		mUpdateSubtitleHandler.postDelayed(this, 100);
	}

	public int getCurrentPosition() {
		return mCurrentPosition;
	}
	
	@Override
	public void run() {
		if (killMe) {
			return;
		}
		
		if (mVideoView.isPlaying()) {
			// Refreshed only while playing, so a paused video keeps its last position, which
			// MoviePlayerActivity also reads.
			mCurrentPosition = mVideoView.getCurrentPosition();
		}
		
		boolean subtitleFound = false;
		for (int i = 0; i < mSubtitles.size(); ++i) {
			MoviesSubtitleItem it = mSubtitles.get(i);
			// Times are seconds scaled to milliseconds, with both bounds excluded: start 2.5 and
			// end 4.0 show the text for positions 2501 to 3999.
			if ((mCurrentPosition > (it.start * 1000.0f)) && (mCurrentPosition < (it.end * 1000.0f))) {
				// This compares references, so the view is rewritten only when a different string
				// object is found.
				if (current_subtitle != it.text) {
					current_subtitle = it.text;
					mSubtitleTextView.setText(current_subtitle);
				}
				subtitleFound = true;
				break;
			}
		}
		
		if (!subtitleFound) {
			current_subtitle = "";
			mSubtitleTextView.setText("");
		}
		
		mUpdateSubtitleHandler.postDelayed(this, 100);
	}

	public void stop() {
		killMe = true;
		try {
			synchronized (this) {
				this.wait(300);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}
	
	
	
}
