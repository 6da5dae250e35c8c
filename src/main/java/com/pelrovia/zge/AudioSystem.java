/*
 * Runs game sound playback on its own thread. The post methods can be called from any thread; they
 * enqueue AudioSystemEvent objects and notify the queue's monitor. run() then takes the events in
 * order, plays slices of a pack file through pooled MediaPlayers, and pauses, resumes, stops or
 * changes the volume of sounds found by their offset. Active sounds sit in mAudioEvents and idle
 * players in mFreePlayersQueue, both guarded by mPlayersMapLock, which onCompletion also takes
 * when it recycles finished one-shot sounds. Events are only processed after init() has started
 * the thread and SetPackFilesManager has supplied a pack manager.
 */
package com.pelrovia.zge;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.welberex.PackFilesManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A single worker thread drains the static event queue and plays sounds from the "dataAudio.afgpack" pack
 * by byte offset and size. Active players plus free players are capped at max_sounds_count.
 */
public class AudioSystem extends Thread implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public static final String LOG_TAG = "AudioSystem";
	/**
	 * Set by init and cleared by shutdown; run() checks it only between batches of events.
	 */
	private boolean mIsRunning = false;
	/**
	 * Active sounds in the order they started; FreeOneOfBusyPlayers relies on that order when it
	 * evicts.
	 */
	private static Vector<AudioEventStruct> mAudioEvents = new Vector<AudioEventStruct>();
	private static LinkedBlockingQueue<AudioSystemEvent> mEvents = new LinkedBlockingQueue<AudioSystemEvent>();
	private PackFilesManager mPackFilesManager;
	/**
	 * Set by PAUSE_ALL; while it is true, run() drops every event except RESUME_ALL, including
	 * play requests.
	 */
	boolean audio_system_paused = false;
	private static ReentrantLock mPlayersMapLock = new ReentrantLock();
	/**
	 * Last volume set through SET_VOLUME, applied to every sound started afterwards.
	 */
	private float sound_value = 1f;

	/**
	 * Post-incremented, so the first posted event gets ID 0.
	 */
	private static int mLastSoundID = 0;
	private static int max_sounds_count = 20;
	/**
	 * The pool's capacity equals the cap, so the pool alone can never hold more than
	 * max_sounds_count players.
	 */
	private static Queue<MediaPlayer> mFreePlayersQueue = new ArrayBlockingQueue<MediaPlayer>(
			max_sounds_count);

	// --------------------------------------------------------CONSTRUCTOR-------------------------------------------------------------
	public AudioSystem(Context context) {
		super();
	}

	// --------------------------------------------------------INIT-------------------------------------------------------------
	public boolean init() {
		// Makes init idempotent, which also keeps Thread.start from being called twice on this
		// thread.
		if (mIsRunning)
			return true;
		mIsRunning = true;
		mFreePlayersQueue.clear();
		// Pre-creates half the cap, 20 / 2 = 10 players; FreeOneOfBusyPlayers creates the rest on
		// demand, up to 20.
		for (int i = 0; i < max_sounds_count / 2; ++i) {
			MediaPlayer mplayer = new MediaPlayer();
			mFreePlayersQueue.add(mplayer);
		}

		this.start();
		return true;
	}

	// --------------------------------------------------------SET_PACK_FILE_MANAGER-------------------------------------------------------------
	public void SetPackFilesManager(PackFilesManager packFilesManager) {
		mPackFilesManager = packFilesManager;
	}

	// --------------------------------------------------------SHUTDOWN-------------------------------------------------------------
	public void shutdown() {
		// A worker blocked in mEvents.wait() notices the cleared flag only after the next posted
		// event wakes it.
		mIsRunning = false;
		// Every player, active and free, is released.
		mPlayersMapLock.lock();
		try {
			for (AudioEventStruct struct : mAudioEvents)
				struct.mplayer.release();
			mAudioEvents.clear();
			for (MediaPlayer mplayer : mFreePlayersQueue)
				mplayer.release();
			mFreePlayersQueue.clear();
		} finally {
			mPlayersMapLock.unlock();
		}
	}

	// --------------------------------------------------------POST_PLAY_EVENT-------------------------------------------------------------
	public static final int postPlayEvent(int type, String SoundName) {

		int ID = mLastSoundID++;
		// The event gets constant offset and size values; SoundName is not used.
		AudioSystemEvent event = new AudioSystemEvent(type, ID,
				973, 2312);
		try {
			// notify must be called while holding the mEvents monitor, and run() waits on that
			// same monitor. put never blocks here because the queue is unbounded.
			synchronized (mEvents) {
				mEvents.put(event);
				mEvents.notify();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return ID;
	}
	
	/**
	 * offset is a byte offset inside the pack entry and size is a byte length. Later commands find
	 * the sound by this offset, not by the returned ID.
	 */
	public final int postPlayEventNew (int type, int offset, int size) {
		int ID = mLastSoundID++;
		AudioSystemEvent event = new AudioSystemEvent(type, ID,
				offset, size);
		try {
			synchronized (mEvents) {
				mEvents.put(event);
				mEvents.notify();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return ID;
	}

	// --------------------------------------------------------GET_EVENT_STRUCT_BY_OFFSET-------------------------------------------------------------
	final AudioEventStruct GetEventStructByOffset(int offset) {
		Enumeration<AudioEventStruct> entries = mAudioEvents.elements();
		while (entries.hasMoreElements()) {
			AudioEventStruct entry = entries.nextElement();
			if (entry.file_offset == offset) {
				return entry;
			}
		}
		return null;
	}

	// --------------------------------------------------------IS_SOUND_PLAYING-------------------------------------------------------------
	public final boolean IsSoundPlaying(int id) {
		mPlayersMapLock.lock();
		AudioEventStruct struct = GetEventStructByOffset(id);
		boolean result = struct != null;
		mPlayersMapLock.unlock();
		return result;
	}

	// --------------------------------------------------------SET_VOLUME_EVENT-------------------------------------------------------------
	public final int postSetVolumeEvent(int id, double value) {
		int ID = mLastSoundID++;
		AudioSystemEvent event = new AudioSystemEvent(
				AudioSystemEvent.SET_VOLUME, ID, id, 0);
		event.mValue = value;
		try {
			synchronized (mEvents) {
				mEvents.put(event);
				mEvents.notify();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return ID;
	}

	/**
	 * Unlike the post methods, this acts at once on the caller's thread, under the player lock,
	 * and affects only the first entry with this offset.
	 */
	public final void SetSoundLoop(int id, Boolean is_looped) {
		mPlayersMapLock.lock();
		AudioEventStruct struct = GetEventStructByOffset(id);
		if (struct != null) {
			// The flag decides restart in onCompletion and eviction order; the player loops as told.
			struct.is_looped = is_looped;
			struct.mplayer.setLooping(is_looped);
		}
		mPlayersMapLock.unlock();
	}

	// --------------------------------------------------------POST_COMMAND_EVENT-------------------------------------------------------------

	public static final void postCommandEvent(int command, int id) {
		// STOP, PAUSE and RESUME look the sound up by mOffset, so the id travels there too.
		AudioSystemEvent event = new AudioSystemEvent(command, id, id, 0);
		try {
			synchronized (mEvents) {
				mEvents.put(event);
				mEvents.notify();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// --------------------------------------------------------FREE_ONE_OF_BUSY_PLAYERS-------------------------------------------------------------
	private final void FreeOneOfBusyPlayers() {
		if (mAudioEvents.size() + mFreePlayersQueue.size() < max_sounds_count) {
			MediaPlayer mplayer = new MediaPlayer();
			mFreePlayersQueue.add(mplayer);
		} else {
			Enumeration<AudioEventStruct> entries = mAudioEvents.elements();
			while (entries.hasMoreElements()) {
				AudioEventStruct entry = entries.nextElement();
				if (!entry.is_looped || entry == mAudioEvents.lastElement()) {
					entry.mplayer.stop();
					entry.mplayer.reset();
					mAudioEvents.remove(entry);
					mFreePlayersQueue.add(entry.mplayer);
					break;
				}
			}
		}
	}

	// --------------------------------------------------------RUN-------------------------------------------------------------
	//^^^^^^^^^^^^^^^^RUN^^^^^^^^^^^^^^^^
	@Override
	public void run() {
		while (mIsRunning) {
			boolean isEmpty = false;
			// The thread waits when the queue is empty or no pack manager is set. Events queued
			// before SetPackFilesManager stay queued until a later post wakes the thread.
			synchronized (mEvents) {
				isEmpty = mEvents.isEmpty();
				if (!isEmpty) {
					if (mPackFilesManager != null) {
					} else {
						try {
							mEvents.wait();
						} catch (InterruptedException e1) {
						}
						isEmpty = mEvents.isEmpty();
					}
				} else {
					try {
						mEvents.wait();
					} catch (InterruptedException e1) {
					}
					isEmpty = mEvents.isEmpty();
				}
			}

			// Drains the whole queue before waiting again. isEmpty is refreshed after each take.
			while (!isEmpty && mPackFilesManager != null) {
				try {
					AudioSystemEvent event;
					synchronized (mEvents) {
						// The queue is known to be non-empty here and posters synchronize on the
						// same monitor, so take does not block.
						event = mEvents.take();
						isEmpty = mEvents.isEmpty();
					}
					if (audio_system_paused && event.mType != AudioSystemEvent.RESUME_ALL) {
						continue;
					}
					switch (event.mType) {
					case AudioSystemEvent.PLAY:
					case AudioSystemEvent.PLAY_LOOPED:
						AudioEventStruct struct = null;

						mPlayersMapLock.lock();
						try {
							if (mFreePlayersQueue.isEmpty())
								FreeOneOfBusyPlayers();
							MediaPlayer mplayer = mFreePlayersQueue.poll();
							struct = new AudioEventStruct(mplayer,
									event.mOffset);

							// A fresh descriptor for the pack is obtained on each play and closed
							// in the finally block. MediaPlayer.setDataSource lets the caller
							// close the descriptor once the call returns.
							AssetFileDescriptor packAfd = mPackFilesManager.GetAssetFileDescriptorForClose("dataAudio.afgpack");
							FileDescriptor fd = packAfd.getFileDescriptor();
							try {
								mplayer.reset();
								// The entry's start within the file plus the event offset gives
								// the absolute position. For example, a start of 1000 and an
								// offset of 500 read mSize bytes from byte 1500.
								long off = packAfd.getStartOffset();
								off += event.mOffset;
								mplayer.setDataSource(fd, off, event.mSize);
							} catch (IllegalStateException e) {
								e.printStackTrace();
								mplayer.reset();
								// retry once after resetting the player
								long off = packAfd.getStartOffset();
								off += event.mOffset;
								mplayer.setDataSource(fd, off, event.mSize);
							} finally {
								// close fd
								packAfd.close();
							}

							// Lets onCompletion return one-shot players to the pool when they
							// finish.
							mplayer.setOnCompletionListener(this);
							// prepare runs synchronously on this thread, so start can follow
							// immediately.
							mplayer.prepare();
							mplayer.setLooping(event.mType == AudioSystemEvent.PLAY_LOOPED);
							struct.is_looped = event.mType == AudioSystemEvent.PLAY_LOOPED;
							mplayer.setVolume(sound_value, sound_value);
							mplayer.start();
						} catch (IOException e) {
							Log.w(LOG_TAG, "Audio Not Found");
							e.printStackTrace();
							// The unprepared player goes back to the pool instead of the active list.
							if (struct != null) {
								struct.mplayer.reset();
								mFreePlayersQueue.add(struct.mplayer);
								struct = null;
							}
						} finally {
							if (struct != null)
								mAudioEvents.add(struct);
							mPlayersMapLock.unlock();
						}
						break;
					// Loops until no entry with this offset is left, because the same offset can
					// be playing several times at once.
					case AudioSystemEvent.STOP:
						AudioEventStruct strct;
						mPlayersMapLock.lock();
						try {
							while ((strct = GetEventStructByOffset(event.mOffset)) != null) {
								strct.mplayer.stop();
								strct.mplayer.reset();
								mAudioEvents.remove(strct);
								mFreePlayersQueue.add(strct.mplayer);
							}
						} finally {
							mPlayersMapLock.unlock();
						}
						break;
					// Pauses only the first entry with this offset.
					case AudioSystemEvent.PAUSE:
						mPlayersMapLock.lock();
						try {
							AudioEventStruct s = GetEventStructByOffset(event.mOffset);
							if (s != null)
								s.mplayer.pause();
						} finally {
							mPlayersMapLock.unlock();
						}
						break;
					case AudioSystemEvent.RESUME:
						mPlayersMapLock.lock();
						try {
							AudioEventStruct s = GetEventStructByOffset(event.mOffset);
							if (s != null)
								s.mplayer.start();
						} finally {
							mPlayersMapLock.unlock();
						}
						break;
					case AudioSystemEvent.PAUSE_ALL:
						// The flag is set before pausing, so events queued behind this one are
						// dropped rather than played.
						audio_system_paused = true;
						mPlayersMapLock.lock();
						try {
							Enumeration<AudioEventStruct> allPauseIt = mAudioEvents
									.elements();
							while (allPauseIt.hasMoreElements()) {
								AudioEventStruct nexts = allPauseIt
										.nextElement();
								nexts.mplayer.pause();
							}
						} finally {
							mPlayersMapLock.unlock();
						}
						break;
					case AudioSystemEvent.RESUME_ALL:
						audio_system_paused = false;
						mPlayersMapLock.lock();
						try {
							Enumeration<AudioEventStruct> allPauseIt = mAudioEvents
									.elements();
							while (allPauseIt.hasMoreElements()) {
								AudioEventStruct nexts = allPauseIt
										.nextElement();
								// Also restarts sounds that were paused one by one with PAUSE.
								nexts.mplayer.start();
							}
						} finally {
							mPlayersMapLock.unlock();
						}
						break;
					case AudioSystemEvent.SET_VOLUME:
						mPlayersMapLock.lock();
						// Changes the default volume for all later sounds as well as the first
						// active entry with this offset. Example: a value of 0.5 makes every later
						// play start at 0.5.
						sound_value = (float) event.mValue;
						AudioEventStruct s = GetEventStructByOffset(event.mOffset);
						if (s != null) {
							s.mplayer.setVolume((float) event.mValue,
									(float) event.mValue);
						}
						mPlayersMapLock.unlock();
						break;
					default:
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// --------------------------------------------------------ON_COMPLETION-------------------------------------------------------------
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Completion callbacks can run outside run(), so this method takes the same lock before it
		// touches the lists.
		mPlayersMapLock.lock();
		try {
			Enumeration<AudioEventStruct> entries = mAudioEvents.elements();
			while (entries.hasMoreElements()) {
				AudioEventStruct entry = entries.nextElement();
				if (entry.mplayer == mp) {
					// A looped entry is restarted instead of being recycled.
					if (entry.is_looped) {
						mp.start();
						mp.setLooping(true);
					} else {
						mp.stop();
						mp.reset();
						mAudioEvents.remove(entry);
						mFreePlayersQueue.add(entry.mplayer);
					}
					break;
				}
			}
		} finally {
			mPlayersMapLock.unlock();
		}
	}

	// --------------------------------------------------------ON_ERROR-------------------------------------------------------------
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.w(LOG_TAG, "AUDIO ERROR LISTENER");
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not called for
		// it.
		return true;
	}

	// --------------------------------------------------------//------------------------MY CUSTOM
	// STRUCT------//---------------------
	private class AudioEventStruct {
		public MediaPlayer mplayer;
		public Integer file_offset;
		public Boolean is_looped;

		public AudioEventStruct(MediaPlayer p, Integer o) {
			mplayer = p;
			file_offset = o;
			is_looped = false;
		}
	}

}
