/*
 * Plain holder pairing a ready-made share Intent with the label and icon shown for it, plus the
 * share text. Only the text has a setter, which the constructor also uses.
 */
package com.welberex.core.share;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class SocialNetwork 
{
	private Intent mService;
	private Drawable mImg;
	private String mServiceName;
	private String mShareText;
	
	
	public SocialNetwork(Intent service, Drawable img, String serviceName, String shareText)
	{
		setShareText(shareText);
		this.mService = service;
		this.mImg = img;
		this.mServiceName = serviceName;		
	}
	
	public Drawable getImg()
	{
		return mImg;
	}
	
	public String getServiceName()
	{
		return mServiceName;
	}
	
	public Intent getService()
	{
		// Returns the stored Intent itself, so changes made by a caller affect later launches.
		return mService;
	}

	public String getShareText()
	{
		return mShareText;
	}

	public void setShareText(String shareText)
	{
		this.mShareText = shareText;
	}	
}
