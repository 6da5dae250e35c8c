/*
 * Robolectric tests for broadcast receivers. One InstallReferrerReceiver broadcast leaves the
 * referrer in three places: ReferralReceiver, ReferrerReceiver's key and the receiver's own prefs
 * file. The stores differ on empty, wrong-action and missing referrers. NativeCallsReciever keeps
 * one pending offline-notification alarm, whose intent TimeNotification turns into a notification
 * that opens the game activity.
 */
package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.welberex.stubs.LocalServer;
import com.welberex.treasuresofmontezuma3full.TreasuresOfMontezumaActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ReceiversTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A null value leaves out the referrer extra, giving a broadcast with no extras at all.
	 */
	private static Intent referrer(String action, String value) {
		Intent intent = new Intent(action);
		if (value != null)
			intent.putExtra("referrer", value);
		return intent;
	}

	@Test
	public void aReferrerBroadcastIsStoredUnderEachReceiversKey() {
		Context context = RuntimeEnvironment.getApplication();
		InstallReferrerReceiver receiver = new InstallReferrerReceiver();
		// One broadcast fills ReferralReceiver's lookup, ReferrerReceiver's key in the default
		// prefs and INSTALL_REFERRER in the receiver's own prefs file.
		receiver.onReceive(context, referrer("com.android.vending.INSTALL_REFERRER", "utm_source=ad"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		assertEquals("utm_source=ad", ReferralReceiver.Referrer(context));
		assertEquals("utm_source=ad", prefs.getString(ReferrerReceiver.REFERRER, null));
		assertEquals("utm_source=ad", context.getSharedPreferences(InstallReferrerReceiver.PREFS_FILE_NAME, 0).getString("INSTALL_REFERRER", null));

		// ReferralReceiver keeps its value for an empty referrer, another action or no extras,
		// while ReferrerReceiver stores whatever referrer arrives, even empty or under another
		// action.
		receiver.onReceive(context, referrer("com.android.vending.INSTALL_REFERRER", ""));
		assertEquals("an empty referrer keeps ReferralReceiver's value", "utm_source=ad", ReferralReceiver.Referrer(context));
		assertEquals("ReferrerReceiver stores it", "", prefs.getString(ReferrerReceiver.REFERRER, null));

		receiver.onReceive(context, referrer("other.ACTION", "x"));
		assertEquals("a wrong action keeps ReferralReceiver's value", "utm_source=ad", ReferralReceiver.Referrer(context));
		assertEquals("x", prefs.getString(ReferrerReceiver.REFERRER, null));

		receiver.onReceive(context, referrer("com.android.vending.INSTALL_REFERRER", null));
		assertEquals("a broadcast without extras keeps ReferralReceiver's value", "utm_source=ad", ReferralReceiver.Referrer(context));
	}

	@Test
	public void anOfflineNotificationFiresAtItsTimeAndOpensTheLauncher() throws Exception {
		LocalServer host = Engine.packHost(tmp.newFolder("packs"));
		try {
			TreasuresOfMontezumaActivity game = Engine.startGame();
			AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
			// Delays of 60 then 120: the second call replaces the pending alarm, which fires
			// 120000 ms ahead, so the delay is given in seconds.
			NativeCallsReciever.InitOfflineNotifications(60, "Come back", "");
			NativeCallsReciever.InitOfflineNotifications(120, "Your gold is waiting", "");
			assertEquals("the second call replaces the first", 1, shadowOf(alarms).getScheduledAlarms().size());
			ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
			long in = alarm.triggerAtTime - SystemClock.elapsedRealtime();
			assertEquals(120000, in, 1000);

			// Hands the alarm's saved intent straight to TimeNotification, as the alarm would
			// deliver it.
			Intent fired = shadowOf(alarm.operation).getSavedIntent();
			new TimeNotification().onReceive(game, fired);
			NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = shadowOf(notifications).getAllNotifications().get(0);
			// The title is the app name and the text is the second call's message.
			assertEquals(game.getString(R.string.app_name), shadowOf(notification).getContentTitle());
			assertEquals("Your gold is waiting", shadowOf(notification).getContentText());
			Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
			assertEquals(TreasuresOfMontezumaActivity.class.getName(), opens.getComponent().getClassName());
			assertNotNull(fired.getComponent());
			assertEquals("", NativeCallsReciever.GetPushWooshRegistrationId());
		} finally {
			host.stop();
		}
	}
}
