/*
 * Part of a small working replacement for the expansion file downloader library, which no
 * registry serves. Google Play's licence server behind it can't be had: its stand-in always
 * refuses, so a download that is needed ends in STATE_FAILED_UNLICENSED.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;

	public DownloadProgressInfo(long overallTotal, long overallProgress) {
		mOverallTotal = overallTotal;
		mOverallProgress = overallProgress;
	}
}
