/*
 * For every broadcast it receives, stores the intent's "referrer" extra in private preferences,
 * then hands the same context and intent to three other receivers in a fixed order.
 */
package com.welberex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class InstallReferrerReceiver extends BroadcastReceiver
{
    public static final String PREFS_FILE_NAME = "InstallReferrerFile";

    void TapticaOnReceive(Context context, Intent intent)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // A broadcast without extras has no referrer.
        String referrer = intent.getStringExtra("referrer");
        // If the extra is absent, putString with null acts as remove, so any previously stored
        // referrer is dropped.
        editor.putString("INSTALL_REFERRER", referrer);
        // commit writes synchronously, so the value is stored before the other receivers run.
        editor.commit();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        TapticaOnReceive(context, intent);

        // Each receiver is a fresh instance. An exception in one stops the ones after it.
        ReferralReceiver referralReceiver = new ReferralReceiver();
        referralReceiver.onReceive(context, intent);
        ReferrerReceiver referrerReceiver = new ReferrerReceiver();
        referrerReceiver.onReceive(context, intent);
        com.sponsorpay.sdk.android.advertiser.InstallReferrerReceiver installReferrer = new com.sponsorpay.sdk.android.advertiser.InstallReferrerReceiver();
        installReferrer.onReceive(context, intent);
    }
}
