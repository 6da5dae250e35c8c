/*
 * Plays a video stored inside a pack file with subtitles, and closes when playback ends or when
 * the user touches the screen after the first five seconds. onCreate sets up the pack manager and
 * the VideoViewPatched. startVideo then reads the pack name, byte offset, size and volume from the
 * intent, opens the video through the pack manager and starts the subtitle runnable. Playback
 * itself starts in onResume, so every resume plays from the beginning.
 */
package com.welberex.mediaplayer;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.TextView;

import com.welberex.PackFilesManager;
import com.welberex.R;
import com.welberex.Test;

import java.io.IOException;
import java.util.ArrayList;

public class MoviePlayerActivity extends Activity 
						implements OnTouchListener, OnCompletionListener {
	
	private VideoViewPatched mVideoView = null;
	private MediaPlayerSubtitlesRunnable mUpdateSubtitlesRunnable = null;
	private PackFilesManager mPackFilesManager = null;
	
    @Override
    protected void onCreate(Bundle icicle) {    	
        super.onCreate(icicle);
        Test.setupOrientationForActivity(this);
		
		mPackFilesManager = new PackFilesManager();
		mPackFilesManager.Init(this);
		if (!mPackFilesManager.SetUpAndCheckResolutions(this))
			finish();
        
        setContentView(R.layout.video);
        
        mVideoView = (VideoViewPatched) findViewById(R.id.video_view);
        
        mVideoView.setFocusable(true);
        mVideoView.setFocusableInTouchMode(true);
        mVideoView.setOnTouchListener(this);
        mVideoView.setOnCompletionListener(this);
        
        mVideoView.requestFocus();
        
        mVideoView.requestLayout();
        mVideoView.invalidate();

        // startVideo returns false when the pack entry can't be opened, and the activity then
        // finishes without a subtitle runnable.
        if (!startVideo()) {
			finish();
		}
    }

	private boolean startVideo() {
		Bundle extras = getIntent().getExtras();
        String video_name = extras.getString("packName");
        int offset = extras.getInt("offset");
        int size = extras.getInt("size");
        float volume = extras.getFloat("volume");
        
        AssetFileDescriptor afd = mPackFilesManager.GetAssetFileDescriptorByName(video_name, false);
        if (afd == null) {
        	Log.w("MoviePlayerActivity", "startVideo failed. Cant open file descriptor.");
        	return false;
        }
        
        // The intent offset is relative to the entry's own start in the pack: with a start offset
        // of 1000 and an offset of 200, reading begins at byte 1200 for size bytes.
        mVideoView.setDataSource(afd.getFileDescriptor(), offset + afd.getStartOffset(), size);
        // The player keeps its own copy of the descriptor, so this one is closed once the source is set.
        try {
        	afd.close();
        } catch (IOException e) {
        	e.printStackTrace();
        }
        mVideoView.setVolume(volume);
        
        TextView subtitlesTextView = (TextView) findViewById(R.id.subtitle_text_view);
        ArrayList<MoviesSubtitleItem> subtitles = getIntent().getParcelableArrayListExtra("subtitles");
        mUpdateSubtitlesRunnable = new MediaPlayerSubtitlesRunnable(mVideoView, subtitles, subtitlesTextView);
        
        return true;
	}
  
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Test.setupOrientationForActivity(this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	mVideoView.pause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();    	

    	// Rewinding here means that coming back from the background restarts the video rather than
    	// continuing it.
    	mVideoView.seekTo(0);
    	mVideoView.start();
    }
    
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches are always consumed; the position is in milliseconds, so closing by touch is
		// allowed only after 5 seconds of playback.
		if (mUpdateSubtitlesRunnable.getCurrentPosition() > 5000) {
			finish();
			overridePendingTransition(0, 0);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// The runnable is null when startVideo failed before creating it.
		if (mUpdateSubtitlesRunnable != null)
			mUpdateSubtitlesRunnable.stop();
		super.onDestroy();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.w("MoviePlayerActivity", "onCompletion");
		finish();
		overridePendingTransition(0, 0);
	}
	
}
