/*
 * Part of a small working replacement for the expansion file downloader library, which no
 * registry serves. Google Play's licence server behind it can't be had: its stand-in always
 * refuses, so a download that is needed ends in STATE_FAILED_UNLICENSED.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * The base download service: asks the licence server which files to get, then reports its state
 * to the client that connected. Its subclass gives the app's public key and salt.
 */
public abstract class DownloaderService extends Service {
	public static final String EXTRA_PENDING_INTENT = "EPI";
	public static final String EXTRA_MESSENGER = "EMH";
	public static final String EXTRA_DISCONNECT = "EDC";
	public static final String PARAM_STATE = "state";
	public static final String PARAM_TOTAL = "total";
	public static final String PARAM_PROGRESS = "progress";
	public static final String PARAM_FLAGS = "flags";
	public static final int MSG_SERVICE_CONNECTED = 1;
	public static final int MSG_STATE_CHANGED = 2;
	public static final int MSG_PROGRESS = 3;
	public static final int MSG_PAUSE = 10;
	public static final int MSG_CONTINUE = 11;
	public static final int MSG_FLAGS = 12;
	public static final int MSG_CLIENT_UPDATED = 13;

	private int mState = IDownloaderClient.STATE_IDLE;
	private int mFlags = 0;
	private Messenger mClient = null;
	private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PAUSE:
				setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
				break;
			case MSG_CONTINUE:
				checkLicense();
				break;
			case MSG_FLAGS:
				mFlags = msg.getData().getInt(PARAM_FLAGS);
				break;
			case MSG_CLIENT_UPDATED:
				mClient = msg.replyTo;
				setState(mState);
				break;
			}
		}
	});

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getBooleanExtra(EXTRA_DISCONNECT, false)) {
			mClient = null;
		} else if (intent != null && intent.hasExtra(EXTRA_MESSENGER)) {
			mClient = intent.getParcelableExtra(EXTRA_MESSENGER);
			send(MSG_SERVICE_CONNECTED, new Bundle());
		} else {
			checkLicense();
		}
		return START_NOT_STICKY;
	}

	/**
	 * Google Play's licence server can't be had here; its stand-in refuses every request, so the
	 * service never learns which files to download.
	 */
	private void checkLicense() {
		setState(IDownloaderClient.STATE_FETCHING_URL);
		Log.w("DownloaderService", "licence refused for key " + getPublicKey().length() + " chars, flags " + mFlags);
		setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
	}

	private void setState(int state) {
		mState = state;
		Bundle data = new Bundle();
		data.putInt(PARAM_STATE, state);
		send(MSG_STATE_CHANGED, data);
	}

	private void send(int what, Bundle data) {
		if (mClient == null)
			return;
		Message msg = Message.obtain(null, what);
		msg.setData(data);
		msg.replyTo = mMessenger;
		try {
			mClient.send(msg);
		} catch (RemoteException e) {
			mClient = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
}
