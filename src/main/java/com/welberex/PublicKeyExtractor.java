/*
 * Returns a Base64 key string, preferring one assembled from the "publicKeyPieces" string-array
 * resource and falling back to the embedded constant when there is no context, no such resource,
 * or the pieces join to an empty string.
 */
package com.welberex;

import android.content.Context;
import android.util.Log;

public class PublicKeyExtractor
{
	/**
	 * Fallback value returned by every failure path of getPublicKey.
	 */
	private static final String BASE64_PUBLIC_KEY = 
		"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqFb8unUQfyGNIjQz4T4yeW4N" +
		"7req84S1srcV6Jpkc7U4yueVNTKQ4R/3WOvk0zkXI+d+Ny5R9oCFOhJrHKs9t5smq96p" +
		"0pXAuvENF1QYkA0tl7eYaoRluvK0VmfJGtPiq1n5L4zBrLlTPoGXwGAKzqm1NtkueZUR" +
		"CVW9u6+zfysqlqpsg9FQedtnQFkkpYO8v2gcWtZOs3i1a4/zIY88Uq3+258dWMaLOHD5" +
		"ZTcaPFiSvpkZ85CUdfVhxzIMOJ4hLk+dfyIc+tRZQhHDj4rsjEMz+eGtmymC0ExMo1Q9" +
		"BNUNPxIl+IsVjRoBcdIFloX1FRu15b1Hmm9USlB4xiF3SQIDAQAB";

	public static String getPublicKey(Context context)
	{
		if (context == null)
		{
			Log.w("PublicKeyExtractor", "Public key was not found, will use default");
			return BASE64_PUBLIC_KEY;
		}
		
		int resourseId = context.getResources().getIdentifier(
				"publicKeyPieces", "array", context.getPackageName());
		if (resourseId == 0)
		{
			Log.w("PublicKeyExtractor", "Public key was not found, will use default");
			return BASE64_PUBLIC_KEY;
		}
		
		String[] keyFragments = context.getResources().getStringArray(resourseId);
		StringBuilder keyBuilder = new StringBuilder();
		// Pieces are joined in array order with no separator, so ["ab", "cd"] yields "abcd".
		for (String f : keyFragments)
		{
			keyBuilder.append(f);
		}
		
		String key = keyBuilder.toString();
		if (key.length() > 0)
		{
			return key;
		}
		
		return BASE64_PUBLIC_KEY;
	}
}
