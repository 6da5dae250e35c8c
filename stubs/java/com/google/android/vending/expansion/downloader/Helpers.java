/*
 * Part of a small working replacement for the expansion file downloader library, which no
 * registry serves. Google Play's licence server behind it can't be had: its stand-in always
 * refuses, so a download that is needed ends in STATE_FAILED_UNLICENSED.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import com.welberex.R;

import java.io.File;

public class Helpers {

	/** Name of an expansion file: main|patch.<version>.<package>.obb */
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	/** The folder of the app's expansion files: <external storage>/Android/obb/<package>. */
	public static String getSaveFilePath(Context c) {
		return Environment.getExternalStorageDirectory().getPath() + "/Android/obb/" + c.getPackageName();
	}

	public static String generateSaveFileName(Context c, String fileName) {
		return getSaveFilePath(c) + File.separator + fileName;
	}

	/** Whether the file is in the expansion folder with the given size; a wrong size may delete it. */
	public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
		File file = new File(generateSaveFileName(c, fileName));
		if (!file.exists())
			return false;
		if (file.length() == fileSize)
			return true;
		if (deleteFileOnMismatch)
			file.delete();
		return false;
	}

	public static int getDownloaderStringResourceIDFromState(int state) {
		switch (state) {
		case IDownloaderClient.STATE_IDLE: return R.string.state_idle;
		case IDownloaderClient.STATE_FETCHING_URL: return R.string.state_fetching_url;
		case IDownloaderClient.STATE_CONNECTING: return R.string.state_connecting;
		case IDownloaderClient.STATE_DOWNLOADING: return R.string.state_downloading;
		case IDownloaderClient.STATE_COMPLETED: return R.string.state_completed;
		case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE: return R.string.state_paused_network_unavailable;
		case IDownloaderClient.STATE_PAUSED_BY_REQUEST: return R.string.state_paused_by_request;
		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED: return R.string.state_paused_wifi_disabled;
		case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
		case IDownloaderClient.STATE_PAUSED_NEED_WIFI: return R.string.state_paused_wifi_unavailable;
		case IDownloaderClient.STATE_PAUSED_ROAMING: return R.string.state_paused_roaming;
		case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE: return R.string.state_paused_network_setup_failure;
		case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE: return R.string.state_paused_sdcard_unavailable;
		case IDownloaderClient.STATE_FAILED_UNLICENSED: return R.string.state_failed_unlicensed;
		case IDownloaderClient.STATE_FAILED_FETCHING_URL: return R.string.state_failed_fetching_url;
		case IDownloaderClient.STATE_FAILED_SDCARD_FULL: return R.string.state_failed_sdcard_full;
		case IDownloaderClient.STATE_FAILED_CANCELED: return R.string.state_failed_cancelled;
		case IDownloaderClient.STATE_FAILED: return R.string.state_failed;
		default: return R.string.state_unknown;
		}
	}
}
