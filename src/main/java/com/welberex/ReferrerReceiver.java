/*
 * Stores the "referrer" extra of any received broadcast in the default shared preferences under
 * the key "referrer", without checking the intent action. A missing extras bundle or a null
 * referrer leaves the stored value unchanged, while an empty string is still saved.
 */
package com.welberex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

public class ReferrerReceiver extends BroadcastReceiver
{
	public static final String REFERRER = "referrer";

	@Override
	public void onReceive(Context context, Intent intent)
	{		
		try
		{
			Bundle extras = intent.getExtras();
			if (extras == null)
			{
				Log.w("ReferrerReceiver", "Referrer Intent extras is null");
				return;
			}
			
			String referrer = extras.getString(REFERRER);
			Log.w("ReferrerReceiver", "Referrer is:<" + referrer + ">");
			if (referrer == null)
				return;

	        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
	        ed.putString(REFERRER, referrer);
	        ed.commit();
		}
		catch (Exception e)
		{
			// Exceptions are printed and swallowed.
			e.printStackTrace();
		}
	}
}
