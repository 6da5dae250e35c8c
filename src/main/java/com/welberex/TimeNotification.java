/*
 * Posts a status-bar notification whose ticker, title and text come from the broadcast's "title"
 * and "message" extras, and which opens the package's TreasuresOfMontezumaActivity when tapped.
 */
package com.welberex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TimeNotification extends BroadcastReceiver
{
	/**
	 * Every notification is posted under this one id, so a new one replaces any still showing.
	 */
	private static final int NOTIFY_ID = 101;

	
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("NOTIFY", "Notify onReceive");
		Notification.Builder ntfy = new Notification.Builder(context)
		.setSmallIcon(R.drawable.icon)
		.setAutoCancel(true)
		.setTicker(intent.getStringExtra("message"))
		.setContentTitle(intent.getStringExtra("title"))
		.setContentText(intent.getStringExtra("message"));
 
		Intent in = new Intent();
		in.setClassName(context, context.getPackageName() + ".TreasuresOfMontezumaActivity");
		// FLAG_CANCEL_CURRENT cancels any earlier pending intent with the same request code 0
		// before creating this one.
		ntfy.setContentIntent(PendingIntent.getActivity(context, 0, in, PendingIntent.FLAG_CANCEL_CURRENT));
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFY_ID, ntfy.build());
	
	}

}
