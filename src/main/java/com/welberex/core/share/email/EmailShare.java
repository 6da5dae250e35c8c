/*
 * Builds the list of email apps that can share a given text. The constructor resolves an
 * ACTION_SEND intent through the package manager; the intent carries a subject from resources and
 * the text. Each matching app becomes a SocialNetwork entry holding a copy of the intent pinned to
 * that app's package, plus the app's icon and label. The getter hands out that same list.
 */
package com.welberex.core.share.email;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.welberex.core.R;
import com.welberex.core.share.SocialNetwork;

import java.util.ArrayList;
import java.util.List;

public class EmailShare {
	
	private Context mContext;
	private String mShareText;
	
	private ArrayList<SocialNetwork> mShareEmail = new ArrayList<SocialNetwork>();
	
	public EmailShare(Context baseContext, String shareText) {
		mContext = baseContext;
		mShareText = shareText;
		
		initEmailServices();
	}
	
	private void initEmailServices(){
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
	    // The message/rfc822 type limits the match to apps that accept email messages.
	    emailIntent.setType("message/rfc822");
	    emailIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getResources().getString(R.string.shareTheme));
	    emailIntent.putExtra(Intent.EXTRA_TEXT, mShareText);

	    PackageManager pm = mContext.getPackageManager();
	    // Only activities that accept the default category are listed.
	    List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
	    ApplicationInfo ai = null;
	    for (final ResolveInfo info : matches){
	        String packageName = info.activityInfo.packageName;
	        emailIntent.setPackage(packageName);

	        try {
	        	ai = pm.getApplicationInfo(packageName, 0);
		    } catch (PackageManager.NameNotFoundException e) {
		        e.printStackTrace();
		    }

		    Drawable icon = pm.getApplicationIcon(ai);

		    String name = "(unknown)";
		    
		    if (ai != null) {
		    	name = (String) pm.getApplicationLabel(ai);
		    }
		    
		    // The intent is copied because setPackage above changes the one shared intent on every
		    // pass; without the copy every entry would target the last package.
		    mShareEmail.add(new SocialNetwork(new Intent(emailIntent), icon, name, mShareText));
	    }
	}
	
	/**
	 * Returns the list built in the constructor itself, not a new list.
	 */
	public ArrayList<SocialNetwork> getEmailServices() {
		return mShareEmail;
	}
}
