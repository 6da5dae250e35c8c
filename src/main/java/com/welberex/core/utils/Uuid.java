/*
 * Derives a numeric device id by XOR-ing the telephony device id's hash, shifted left 16 bits,
 * with half of ANDROID_ID read as hex; a missing part contributes zero.
 */
package com.welberex.core.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.math.BigInteger;

public final class Uuid {
	private static final String TAG = "Uuid";
	
	public static final long getUuid(Context ctx) {
		String android_id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		String device_id = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		
		long id = 0;
		
		if (device_id != null) {
			// The int hash is sign-extended, so a negative hash gives a negative id.
			id = ((long)device_id.hashCode()) << 16;
		}
		
		if (android_id != null){
			id = id ^ ((new BigInteger(android_id,16)).divide(new BigInteger("2"))).longValue();
		}
		
		Log.i(TAG, "Id=" + id);
		
		return id;
	}
}
