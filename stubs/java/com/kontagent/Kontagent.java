/*
 * Stand-in for the Kontagent analytics SDK, which no registry serves: it logs what it is given
 * under the tag "Kontagent" and gives one sender id per API key for the process.
 */
package com.kontagent;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class Kontagent {
	private static final String TAG = "Kontagent";
	private static final Map<String, String> sSenderIds = new HashMap<String, String>();

	public static void startSession(String apiKey, Context context, String mode, boolean sendApplicationAdded) {
		Log.i(TAG, "startSession " + apiKey + " " + mode);
	}

	public static void stopSession() {
		Log.i(TAG, "stopSession");
	}

	public static void sendDeviceInformation(Map<String, String> information) {
		Log.i(TAG, "sendDeviceInformation " + new TreeMap<String, String>(information));
	}

	public static void revenueTracking(int value, Map<String, String> parameters) {
		Log.i(TAG, "revenueTracking " + value);
	}

	public static synchronized String getSenderId(String apiKey) {
		String id = sSenderIds.get(apiKey);
		if (id == null) {
			id = UUID.randomUUID().toString();
			sSenderIds.put(apiKey, id);
		}
		return id;
	}
}
