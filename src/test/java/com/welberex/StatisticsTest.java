/*
 * Tests the statistics paths. Flurry calls are read from the FlurryAgent log tag, and the app's
 * own events go as GET requests to a local server on port 80, stored in the Events table while
 * offline. Kontagent session and revenue logging and the Flurry download and purchase reports are
 * checked too. setUp ends any Flurry session left from an earlier test, clears the log, and starts
 * the pack host, the statistics server and the game; tearDown stops both servers.
 */
package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.welberex.statistics.EventDBHelper;
import com.welberex.statistics.FlurryReportAPI;
import com.welberex.statistics.KontagentAPI;
import com.welberex.statistics.WelberexStatisticsAPI;
import com.welberex.stubs.LocalServer;
import com.welberex.treasuresofmontezuma3full.TreasuresOfMontezumaActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StatisticsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private LocalServer host;
	private LocalServer statisticsServer;
	private TreasuresOfMontezumaActivity game;

	@Before
	public void setUp() throws Exception {
		// Ending the session first keeps a session from an earlier test from showing up in the
		// next one, whose first check expects nothing before a key is set.
		FlurryReportAPI.EndSession();
		ShadowLog.clear();
		host = Engine.packHost(tmp.newFolder("packs"));
		statisticsServer = new LocalServer(80, tmp.newFolder("statistics"));
		game = Engine.startGame();
	}

	@After
	public void tearDown() {
		host.stop();
		statisticsServer.stop();
	}

	private static List<String> flurry() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
			calls.add(item.msg);
		return calls;
	}

	/**
	 * Polls the server's request log every 20 ms for up to five seconds and returns every match
	 * from the first pass that finds any; an empty list means none arrived in time.
	 */
	private List<String> eventsSent(String name) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		List<String> sent = new ArrayList<String>();
		while (sent.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			for (String request : statisticsServer.requests())
				if (request.contains("event:" + name))
					sent.add(request);
		}
		return sent;
	}

	@Test
	public void engineEventsReachFlurryOnceItsSessionStarted() {
		// An event sent before SetFlurryAPIKey is dropped, not queued, since it is also missing
		// from the log checked later.
		NativeCallsReciever.SendFlurryEvent("Early", new String[0], new String[0], false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("nothing before the session", flurry().isEmpty());
		NativeCallsReciever.SetFlurryAPIKey("access", "flurry-key");
		NativeCallsReciever.SendFlurryEvent("LevelDone", new String[] { "level" }, new String[] { "3" }, false);
		NativeCallsReciever.SendFlurryEvent("Shop", new String[] { "item" }, new String[] { "axe" }, true);
		NativeCallsReciever.SendFlurryEvent("Pause", new String[0], new String[0], true);
		NativeCallsReciever.EndFlurryTimedEvent("Shop");
		shadowOf(Looper.getMainLooper()).idle();
		// Setting the key starts the session and sets a null user id; timed events show
		// timed=true, and an event with no parameters logs without braces.
		assertEquals("[onStartSession flurry-key, setUserId null, logEvent LevelDone {level=3}, logEvent Shop {item=axe} timed=true, "
				+ "logEvent Pause timed=true, endTimedEvent Shop]", flurry().toString());
	}

	@Test
	public void ownStatisticsReachTheServerAndSurviveBeingOffline() throws Exception {
		// Starting the game sends one START_SESSION event whose fields are separated by semicolons
		// and followed by an md5 parameter.
		List<String> start = eventsSent("START_SESSION");
		assertEquals(1, start.size());
		assertTrue(start.get(0), start.get(0).startsWith("GET /tom3.log?event:START_SESSION;timestamp:"));
		assertTrue(start.get(0).contains(";&md5="));

		ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network the event is written to the Events table instead of being sent.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Map<String, String> params = new HashMap<String, String>();
		params.put("level", "7");
		WelberexStatisticsAPI.SendEvent("Offline", params);
		long end = System.currentTimeMillis() + 5000;
		while (saved() == 0 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(1, saved());
		assertTrue(eventsSent("Offline").isEmpty());

		shadowOf(connectivity).setActiveNetworkInfo(online);
		// Once the network is back, a new session resends the saved event and then removes it from
		// the table.
		WelberexStatisticsAPI.StartSession(game, "player-1");
		List<String> resent = eventsSent("Offline");
		assertEquals(1, resent.size());
		assertTrue(resent.get(0).contains("level:7;"));
		end = System.currentTimeMillis() + 5000;
		while (saved() != 0 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals("a sent event leaves the saves", 0, saved());

		NativeCallsReciever.SetStatisticsDetails("player-7");
		NativeCallsReciever.SendFlurryEvent("Details", new String[0], new String[0], false);
		assertTrue("the engine's details are the user id", eventsSent("Details").get(0).contains(";userId:player-7;"));
		// The digest helpers are checked against a fixed encoded value for the input test.
		assertEquals("every digest byte is kept", "CY9rzUYh03PK3k6DJie09g==",
				com.welberex.statistics.TextUtils.getPHPBase64String(com.welberex.statistics.TextUtils.getPHPBinaryMD5("test")));

		// The saved referrer is sent URL-encoded: = becomes %3D, & becomes %26 and the space %20.
		android.preference.PreferenceManager.getDefaultSharedPreferences(game).edit().putString("referrer", "utm_source=ad&utm_term=gold coins").commit();
		FlurryReportAPI.ReportUdidToWelberexServer(game);
		Engine.waitFor(() -> statisticsServer.requests().stream().anyMatch(r -> r.startsWith("GET /track.php")));
		assertTrue(statisticsServer.requests().toString(), statisticsServer.requests().stream()
				.anyMatch(r -> r.contains("&referrer=utm_source%3Dad%26utm_term%3Dgold%20coins&UDID=")));
	}

	/**
	 * Counts the rows in the Events table through the helper's database and closes the cursor
	 * before returning.
	 */
	private int saved() {
		Cursor cursor = EventDBHelper.getInstance(game).getReadableDatabase().rawQuery("SELECT COUNT(*) FROM Events", null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	@Test
	public void kontagentTakesItsKeyFromThePropertiesAndTracksRevenueInCents() {
		// The sender id stays the same for repeated calls, and the session starts with the key
		// from the properties in production mode.
		String senderId = NativeCallsReciever.KontagentSenderId();
		assertFalse(senderId.isEmpty());
		assertEquals("one id per key", senderId, NativeCallsReciever.KontagentSenderId());
		assertTrue(ShadowLog.getLogsForTag("Kontagent").get(0).msg.equals("startSession kontagent-properties-key production"));
		ShadowLog.clear();
		Map<String, String> iap = new HashMap<String, String>();
		iap.put("iap_v", "$19.99");
		// $19.99 is logged as 1999 cents, while 0 and the non-numeric free log nothing, which
		// leaves one entry.
		KontagentAPI.TrackRevenue("iap", iap);
		iap.put("iap_v", "0");
		KontagentAPI.TrackRevenue("iap", iap);
		iap.put("iap_v", "free");
		KontagentAPI.TrackRevenue("iap", iap);
		assertEquals(1, ShadowLog.getLogsForTag("Kontagent").size());
		assertEquals("revenueTracking 1999", ShadowLog.getLogsForTag("Kontagent").get(0).msg);
	}

	@Test
	public void downloadAndPurchaseEventsPickTheirValueByIndex() {
		NativeCallsReciever.SetFlurryAPIKey("access", "flurry-key");
		ShadowLog.clear();
		// The enum values pick their labels by index: FAILED gives Failed with the reason
		// appended, RESTORED gives Restored, and the out-of-range 99 logs no event.
		FlurryReportAPI.ReportDowloadEvent(game, FlurryReportAPI.DownloadEventValue.FAILED, "timeout");
		FlurryReportAPI.ReportPurchaseEvent(game, "gold", FlurryReportAPI.PurchaseEventValue.RESTORED);
		FlurryReportAPI.ReportPurchaseEvent(game, "gold", 99);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[logEvent Download {DownloadResult=Failedtimeout}, logEvent Purchase {PurchaseResultgold=Restored}]", flurry().toString());
	}
}
