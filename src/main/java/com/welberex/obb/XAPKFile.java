/*
 * Immutable record of one expansion file: main or patch, version code, expected byte size.
 */
package com.welberex.obb;

public class XAPKFile {
	
	public XAPKFile(boolean isMain, int fileVersion, long fileSize) {
		mIsMain = isMain;
		mFileVersion = fileVersion;
		mFileSize = fileSize;
	}

	public final boolean mIsMain;
	public final int mFileVersion;
	public final long mFileSize;
}
