/*
 * Stand-in for the AppsFlyer tracking SDK, which no registry serves: it logs what it is given
 * under the tag "AppsFlyerLib".
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
	public static void sendTrackingWithEvent(Context context, String devKey, String eventName, String eventValue) {
		Log.i("AppsFlyerLib", "sendTrackingWithEvent " + eventName + "=" + eventValue);
	}
}
