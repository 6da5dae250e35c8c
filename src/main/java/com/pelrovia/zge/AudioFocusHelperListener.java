/*
 * Maps system audio-focus changes onto AudioSystem commands: gaining focus resumes all sounds, and
 * every kind of loss, including one that allows ducking, pauses them all.
 */
package com.pelrovia.zge;

import android.media.AudioManager;

public class AudioFocusHelperListener implements AudioManager.OnAudioFocusChangeListener {

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case (AudioManager.AUDIOFOCUS_GAIN):
			AudioSystem.postCommandEvent(AudioSystemEvent.RESUME_ALL, -1);
			break;
		case (AudioManager.AUDIOFOCUS_LOSS):
		case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT):
		case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK):
			AudioSystem.postCommandEvent(AudioSystemEvent.PAUSE_ALL, -1);
			break;
		// Transient gain posts nothing, so sounds paused by an earlier loss stay paused until a
		// full gain arrives.
		case (AudioManager.AUDIOFOCUS_GAIN_TRANSIENT):
			break;
		default:
			break;
		}
	}

}
