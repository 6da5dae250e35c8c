/*
 * Stand-in for SponsorPay's publisher entry point (an ad service SDK that no registry serves):
 * the currency server answers no new coins, no feature is unlocked, and the offer walls log what
 * they are asked to show under the tag "SponsorPay".
 */
package com.sponsorpay.sdk.android.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerDeltaOfCoinsResponse;
import com.sponsorpay.sdk.android.publisher.currency.SPCurrencyServerListener;

public class SponsorPayPublisher {
	private static final String TAG = "SponsorPay";

	public static void requestNewCoins(Context context, String userId, final SPCurrencyServerListener listener,
			final String transactionId, String appId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onSPCurrencyDeltaReceived(new CurrencyServerDeltaOfCoinsResponse(0, transactionId));
			}
		});
	}

	public static String[] requestUnlockedFeatures(Context context, String userId, String appId) {
		return new String[0];
	}

	public static void showOfferWall(Context context, String userId, String appId) {
		Log.i(TAG, "showOfferWall " + appId + " for " + userId);
	}

	public static void showUnlockOfferWall(Context context, String userId, String featureId, String appId) {
		Log.i(TAG, "showUnlockOfferWall " + featureId + " of " + appId + " for " + userId);
	}
}
