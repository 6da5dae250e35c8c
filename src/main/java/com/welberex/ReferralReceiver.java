/*
 * Captures the "referrer" extra of an INSTALL_REFERRER broadcast and saves it in the default
 * shared preferences under "referrerValue", where the static Referrer method reads it back.
 * Missing extras, another action, or a null or empty referrer leave the stored value unchanged.
 */
package com.welberex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

public class ReferralReceiver extends BroadcastReceiver
{
	private static final String REFERRER_KEY = "referrerValue";
	private static final String REFERRER_ID = "referrer";

	@Override
	public void onReceive(Context context, Intent intent)
	{		
		try
		{
			Bundle extras = intent.getExtras();
			if (extras == null)
				return;
			
			if (!intent.getAction().equals("com.android.vending.INSTALL_REFERRER"))
				return;
			
			String referrer = extras.getString(REFERRER_ID);
			Log.i("ReferralReceiver::onReceive", "Referrer is <" + referrer + ">");
			
			if (referrer == null || referrer.length() == 0)
			{
				return;
			}

	        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
	        ed.putString(REFERRER_KEY, referrer);
	        ed.commit();
		}
		catch (Exception e)
		{
			// Any failure while reading the intent or saving is only printed, so onReceive never
			// lets an exception escape.
			e.printStackTrace();
		}
	}
	
	public static String Referrer(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Yields an empty string until a referrer has been saved.
		return sp.getString(REFERRER_KEY, "");
	}
}
