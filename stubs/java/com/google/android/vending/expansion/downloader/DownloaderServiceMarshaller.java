/*
 * Part of a small working replacement for the expansion file downloader library, which no
 * registry serves. Google Play's licence server behind it can't be had: its stand-in always
 * refuses, so a download that is needed ends in STATE_FAILED_UNLICENSED.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/** The service side as the client sees it: each call becomes a message to the service. */
public class DownloaderServiceMarshaller {

	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			private void send(int what, Bundle data, Messenger replyTo) {
				Message msg = Message.obtain(null, what);
				msg.setData(data);
				msg.replyTo = replyTo;
				try {
					service.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			public void requestPauseDownload() {
				send(DownloaderService.MSG_PAUSE, new Bundle(), null);
			}

			public void requestContinueDownload() {
				send(DownloaderService.MSG_CONTINUE, new Bundle(), null);
			}

			public void setDownloadFlags(int flags) {
				Bundle data = new Bundle();
				data.putInt(DownloaderService.PARAM_FLAGS, flags);
				send(DownloaderService.MSG_FLAGS, data, null);
			}

			public void onClientUpdated(Messenger clientMessenger) {
				send(DownloaderService.MSG_CLIENT_UPDATED, new Bundle(), clientMessenger);
			}
		};
	}
}
