/*
 * Stores a per-profile "rated" flag in the app's default shared preferences, under the profile
 * name with "is_rated" appended.
 */
package com.welberex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ProfileManager  {
	
	private static final String IS_RATED = "is_rated";
	
	static boolean getIsRated(String profileName, Context context)
	{
		// A null profile always reads false, and setIsRated stores nothing for it.
		if (profileName == null)
			return false;
		
		SharedPreferences sharedPref = getSharedPreferences(context);
		return sharedPref.getBoolean(getParamName(profileName, IS_RATED), false);
	}
	
	static void setIsRated(String profileName, Context context, boolean isRated)
	{
		if (profileName == null)
			return;
		
		SharedPreferences sharedPref = getSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(getParamName(profileName, IS_RATED), isRated);
		// commit writes synchronously before returning.
		editor.commit();
	}
	
	
	private static SharedPreferences getSharedPreferences(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	private static String getParamName(String profileName, String paramName)
	{
		// Joined with no separator, e.g. profile "p1" gives the key "p1is_rated".
		return profileName + paramName;
	}
}
