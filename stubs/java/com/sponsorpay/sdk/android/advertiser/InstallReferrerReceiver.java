/*
 * Stand-in for SponsorPay's install referrer receiver (an ad service that no registry serves): it
 * logs the referrer it is given under the tag "SponsorPay".
 */
package com.sponsorpay.sdk.android.advertiser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("SponsorPay", "install referrer " + intent.getStringExtra("referrer"));
	}
}
