/*
 * Connects the game's sounds to system audio focus through AudioSystem's command queue.
 * requestFocus posts a resume-all command once focus is obtained, and abandonFocus posts a
 * pause-all command once focus is given up. While m_focusListener is null, neither method calls
 * AudioManager. In that case requestFocus succeeds only when the activity window has focus, and
 * abandonFocus always succeeds.
 */
package com.pelrovia.zge;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.welberex.Test;

public class AudioFocusHelper {
	AudioManager mAudioManager = null;
	Test m_activity = null;
	final boolean bEnableManipulationsOnExternal = false;
	AudioFocusHelperListener m_focusListener = null;
    public AudioFocusHelper(Test activity) {
    	m_activity = activity;
    	mAudioManager = (AudioManager) m_activity.getSystemService(Context.AUDIO_SERVICE);
    	
    	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// no focus listener is installed
		}
    }
    
    /**
     * Returns false without posting anything when the window lacks focus. With a listener set, it
     * succeeds only if AudioManager grants music-stream focus.
     */
    public boolean requestFocus () {
    	boolean isMusicActive = mAudioManager.isMusicActive();
    	boolean ableToGetFocus = false;
    	if (m_activity.hasWindowFocus()) {
    		if (m_focusListener == null) {
    			ableToGetFocus = true;
    		} else {
    			ableToGetFocus = (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.requestAudioFocus(m_focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN));
    		}
    	}
    	if (ableToGetFocus) {
    		// The -1 id is only a placeholder, because the all-sounds commands look up no single
    		// sound.
    		AudioSystem.postCommandEvent(AudioSystemEvent.RESUME_ALL, -1);
    	}
    	return ableToGetFocus;
    }
    
    public boolean abandonFocus () {
    	boolean abandoned = true;
    	if (m_focusListener != null) {
    		if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED != mAudioManager.abandonAudioFocus(m_focusListener)) {
    			abandoned = false;
    		}
    	}
    	if (abandoned) {
    		AudioSystem.postCommandEvent(AudioSystemEvent.PAUSE_ALL, -1);
    	}
    	return abandoned;
    }
}
