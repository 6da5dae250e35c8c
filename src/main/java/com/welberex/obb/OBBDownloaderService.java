package com.welberex.obb;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.welberex.PublicKeyExtractor;

/**
 * The service that downloads the game's expansion files, signed with the game's public key.
 */
public class OBBDownloaderService extends DownloaderService {

	private static final byte[] SALT = new byte[] { 17, 42, -12, -1, 54, 98, -100, -12, 43, 2, -8, -4, 9, 5, -106, -107,
			-33, 45, -1, 84 };

	@Override
	public String getPublicKey() {
		return PublicKeyExtractor.getPublicKey(this);
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}
}
