/*
 * Message passed from the post methods to AudioSystem's worker: a command code plus the sound
 * offset, size and value it acts on.
 */
package com.pelrovia.zge;

public class AudioSystemEvent {
	public static final int PLAY = 0;
	public static final int PLAY_LOOPED = 1;
	public static final int STOP = 2;
	public static final int PAUSE = 3;
	public static final int RESUME = 4;
	public static final int PAUSE_ALL = 5;
	public static final int RESUME_ALL = 6;
	/**
	 * AudioSystem's run loop has no case for these two codes, so their events fall to the default
	 * branch and are ignored.
	 */
	public static final int PLAY_MUSIC = 7;
	public static final int STOP_MUSIC = 8;
	public static final int SET_VOLUME = 9;
	
	public int mType;
	public int mID;
	/**
	 * Holds a byte offset for play events and a lookup key for STOP, PAUSE, RESUME and SET_VOLUME.
	 */
	public int mOffset;
	public int mSize;
	public String mSoundName;
	/**
	 * Defaults to 1.0; only SET_VOLUME events read it.
	 */
	public double mValue;
	
	public AudioSystemEvent(int p_type, int p_id, String p_soundName) {
		mType = p_type;
		mID = p_id;
		mSoundName = p_soundName;
		mValue = 1.0;
		mOffset = 0;
		mSize = 0;
	}
	
	public AudioSystemEvent(int p_type, int p_id, int p_offset, int p_size) {
		mType = p_type;
		mID = p_id;
		mSoundName = "";
		mValue = 1.0;
		mOffset = p_offset;
		mSize = p_size;
	}
}
