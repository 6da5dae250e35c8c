/*
 * Stand-in for the push registration library (GCM); the push service can't be had here, so the
 * app is never registered and its registration id is "".
 */
package com.google.android.gcm;

import android.content.Context;

public class GCMRegistrar {
	public static String getRegistrationId(Context context) {
		return "";
	}
}
