/*
 * Part of a small working replacement for the expansion file downloader library, which no
 * registry serves. Google Play's licence server behind it can't be had: its stand-in always
 * refuses, so a download that is needed ends in STATE_FAILED_UNLICENSED.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/** The client side: starts the download service and turns its messages into client calls. */
public class DownloaderClientMarshaller {
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;
	public static final int DOWNLOAD_REQUIRED = 2;

	/**
	 * No download is needed when each expansion file that the app's meta-data names (a version
	 * above 0) is in the expansion folder at the size that it gives; otherwise the service is
	 * started and the licence must be checked.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
			throws PackageManager.NameNotFoundException {
		Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
		boolean delivered = meta != null;
		for (String kind : new String[] { "MAIN", "PATCH" }) {
			int version = delivered ? meta.getInt("EXPANSION_VERSION_CODE_" + kind) : 0;
			if (version > 0 && !Helpers.doesFileExist(context, Helpers.getExpansionAPKFileName(context, kind.equals("MAIN"), version),
					meta.getInt("EXPANSION_SIZE_" + kind, -1), false))
				delivered = false;
		}
		if (delivered)
			return NO_DOWNLOAD_REQUIRED;
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
		context.startService(intent);
		return LVL_CHECK_REQUIRED;
	}

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
		return new IStub() {
			private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					Bundle data = msg.getData();
					switch (msg.what) {
					case DownloaderService.MSG_SERVICE_CONNECTED:
						client.onServiceConnected(msg.replyTo);
						break;
					case DownloaderService.MSG_STATE_CHANGED:
						client.onDownloadStateChanged(data.getInt(DownloaderService.PARAM_STATE));
						break;
					case DownloaderService.MSG_PROGRESS:
						client.onDownloadProgress(new DownloadProgressInfo(data.getLong(DownloaderService.PARAM_TOTAL),
								data.getLong(DownloaderService.PARAM_PROGRESS)));
						break;
					}
				}
			});

			public Messenger getMessenger() {
				return mMessenger;
			}

			public void connect(Context c) {
				c.startService(new Intent(c, serviceClass).putExtra(DownloaderService.EXTRA_MESSENGER, mMessenger));
			}

			public void disconnect(Context c) {
				c.startService(new Intent(c, serviceClass).putExtra(DownloaderService.EXTRA_DISCONNECT, true));
			}
		};
	}
}
