/*
 * Tests the reward and offer paths from the game view to the engine against local hosts under a
 * temporary folder. setUp starts the pack host, serves a two-offer XML feed from a second host on
 * port 80, and starts the game; tearDown stops both hosts. Each test calls GameView or
 * NativeCallsReciever methods, then checks the engine's recorded calls or a ShadowLog tag.
 * ShadowLog is cleared before each step so that a later Engine.called check cannot match a
 * callback left by an earlier step.
 */
package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welberex.sponsorpay.Offer;
import com.welberex.sponsorpay.SaxOffersParser;
import com.welberex.stubs.LocalServer;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
public class RewardsTest {

	/**
	 * The first offer fills every field the parser reads, while the second has only a title, a
	 * link and one offer type; the parser test relies on that gap to see which values carry over.
	 */
	private static final String OFFERS = "<response><offers>"
			+ "<offer><title>Apple</title><teaser>t1</teaser><required_actions>install</required_actions><link>http://o/1</link>"
			+ "<payout>10</payout><offer_types><offer_type>free</offer_type><offer_type>mobile</offer_type></offer_types>"
			+ "<time_to_payout><amount>60</amount></time_to_payout><thumbnail><lowres>l</lowres><hires>h</hires></thumbnail></offer>"
			+ "<offer><title>Zoo</title><link>http://o/2</link><offer_types><offer_type>paid</offer_type></offer_types></offer>"
			+ "</offers></response>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private LocalServer host;
	private LocalServer offersHost;
	private GameView view;

	@Before
	public void setUp() throws Exception {
		ShadowLog.clear();
		host = Engine.packHost(tmp.newFolder("packs"));
		File offers = tmp.newFolder("offers");
		try (FileWriter out = new FileWriter(new File(offers, "offers.xml"))) {
			out.write(OFFERS);
		}
		// The feed is served from the offers folder, so deleting offers.xml there makes the next
		// feed request come back without offers.
		offersHost = new LocalServer(80, offers);
		view = Engine.startGame().findViewById(R.id.game_view);
	}

	@After
	public void tearDown() {
		host.stop();
		offersHost.stop();
	}

	@Test
	public void offersFromTheHostReachTheEngineAndFailuresAsErrors() throws Exception {
		// The request returns 1 at once, and the offers reach the engine later as a callback with
		// status 0 followed by the raw XML.
		assertEquals(1, view.Sposorpay_RequestRewards("app-1", "user-1", "uid", "secret", "req-1"));
		Engine.waitFor(() -> Engine.called("nativeOnSponsorpayOffers("));
		assertTrue(Engine.calls().toString(), Engine.called("nativeOnSponsorpayOffers(0, " + OFFERS));
		// The same host also receives other requests, such as the tracking call in the last test,
		// so only the feed request is picked before its query is checked.
		String request = offersHost.requests().stream().filter(r -> r.contains("/feed/")).findFirst().get();
		assertTrue(request, request.startsWith("GET /feed/v1/offers.xml?appid=app-1&") && request.contains("&uid=user-1")
				&& request.contains("&hashkey="));

		// With the feed file gone, the callback carries status 2 instead of the offers.
		new File(tmp.getRoot(), "offers/offers.xml").delete();
		ShadowLog.clear();
		view.Sposorpay_RequestRewards("app-1", "user-1", "uid", "secret", "req-2");
		Engine.waitFor(() -> Engine.called("nativeOnSponsorpayOffers("));
		assertTrue("an error status: no offers", Engine.called("nativeOnSponsorpayOffers(2, "));

		// With the host down the request fails outright, and the engine gets status 1 and a null
		// body.
		offersHost.stop();
		ShadowLog.clear();
		view.Sposorpay_RequestRewards("app-1", "user-1", "uid", "secret", "req-3");
		Engine.waitFor(() -> Engine.called("nativeOnSponsorpayOffers("));
		assertTrue("a thrown request: an error", Engine.called("nativeOnSponsorpayOffers(1, null)"));
		// Reassigning offersHost gives tearDown a running host to stop instead of the one already
		// stopped.
		offersHost = new LocalServer(80, tmp.newFolder("again"));
	}

	@Test
	public void theParserReadsEachOfferAndAMissingFieldKeepsTheEarlierValue() {
		// The teaser t1 expected on the second offer shows that a field missing from an offer
		// keeps the value read for the one before, while offer types start afresh for each offer.
		List<Offer> offers = new SaxOffersParser(OFFERS).parse();
		assertEquals(2, offers.size());
		assertEquals("Apple", offers.get(0).getTitle());
		assertEquals("[free, mobile]", offers.get(0).getOfferTypes().toString());
		assertEquals("60", offers.get(0).getTimeToPayout());
		assertEquals("http://o/2", offers.get(1).getLink());
		assertEquals("[paid]", offers.get(1).getOfferTypes().toString());
		assertEquals("t1", offers.get(1).getTeaser());
		List<Offer> sorted = new ArrayList<Offer>(offers);
		// Sorting puts Zoo before Apple, and compareTo(null) returns 1.
		Collections.sort(sorted);
		assertEquals("Zoo", sorted.get(0).getTitle());
		assertEquals(1, offers.get(0).compareTo(null));
		// A second parse of the same XML gives an offer equal to the first.
		assertEquals("offers with the same link are equal", offers.get(0), new SaxOffersParser(OFFERS).parse().get(0));
	}

	@Test
	public void currencyAndFeaturesReachTheEngine() throws Exception {
		assertEquals(1, view.Sposorpay_RequestCurrency("app-1", "user-1", "req-7"));
		Engine.waitFor(() -> Engine.called("nativeOnSponsorpayCurrency("));
		// The currency callback repeats the request id twice, and features arrive with status 0
		// and an empty list without any wait.
		assertTrue(Engine.calls().toString(), Engine.called("nativeOnSponsorpayCurrency(0, req-7, 0, req-7)"));
		assertEquals(1, view.Sposorpay_RequestFeatures("app-1", "user-1", "req-1"));
		assertTrue(Engine.called("nativeOnSponsorpayFeatures(0, [])"));
		view.Sposorpay_ShowOfferwall("app-1", "user-1", "sig", "req-1");
		assertTrue(ShadowLog.getLogsForTag("SponsorPay").get(0).msg.startsWith("showOfferWall app-1"));
	}

	@Test
	public void flurryRewardsOverHttpsGiveTheServerTimeThenTheInstallsInOrder() throws Exception {
		view.RequestFlurryRewards(0);
		// Without a Flurry key, only the completion callback reaches the engine.
		assertEquals("without keys only the end", "[nativeOnRewardComplete()]", rewardCalls().toString());
		File flurry = tmp.newFolder("flurry");
		try (FileWriter out = new FileWriter(new File(flurry, "Installs"))) {
			// The first timestamp is written with an XML character reference, and the expected
			// 3000 shows the parser resolves it.
			out.write("<installs><install><installTimestamp>3&#48;00</installTimestamp></install><install><installTimestamp>1000</installTimestamp>"
					+ "</install><install><installTimestamp>2000</installTimestamp></install></installs>");
		}
		// The rewards host serves over TLS on port 443 with the keystore from the test resources.
		LocalServer rewards = new LocalServer(443, flurry, new File("src/test/resources/tls.p12"), "changeit");
		try {
			ShadowLog.clear();
			NativeCallsReciever.SetFlurryAPIKey("access", "flurry-key");
			// The value is floored to the whole second, so a server time without milliseconds
			// still counts as not earlier: 1234567 ms gives 1234000.
			long before = System.currentTimeMillis() / 1000 * 1000;
			view.RequestFlurryRewards(0);
			Engine.waitFor(() -> Engine.called("nativeOnRewardComplete()"));
			List<String> calls = rewardCalls();
			// The first reward call carries the server time, and stripping every non-digit leaves
			// the number.
			long serverTime = Long.parseLong(calls.get(0).replaceAll("\\D", ""));
			assertTrue(calls.toString(), serverTime >= before && serverTime <= System.currentTimeMillis());
			// The installs reach the engine sorted by timestamp even though the file lists 3000
			// first.
			assertEquals("[nativeOnReward(1000), nativeOnReward(2000), nativeOnReward(3000), nativeOnRewardComplete()]",
					calls.subList(1, calls.size()).toString());
			assertTrue(rewards.requests().get(0).startsWith("GET /rewards/Installs?apiAccessCode=access&apiKey=flurry-key&UDID="));

			ShadowLog.clear();
			// With a nonzero argument the same three installs arrive, but no server-time call
			// precedes them.
			view.RequestFlurryRewards(1000);
			Engine.waitFor(() -> Engine.called("nativeOnRewardComplete()"));
			assertEquals("no server time after an install", "[nativeOnReward(1000), nativeOnReward(2000), nativeOnReward(3000), nativeOnRewardComplete()]",
					rewardCalls().toString());
		} finally {
			rewards.stop();
		}
		view.ShowFlurryOffers("shop");
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.equals("openCatalog shop")));
	}

	/**
	 * Keeps only the reward callbacks from the engine's calls, in the order they were made.
	 */
	private static List<String> rewardCalls() {
		List<String> calls = new ArrayList<String>();
		for (String call : Engine.calls())
			if (call.startsWith("nativeOnReward"))
				calls.add(call);
		return calls;
	}

	@Test
	public void leadBoltTracksTheAppAtStartWithItsKeyMasked() throws Exception {
		// Tracking happens at start with no call from the test, so the test only waits for it; the
		// logged URL masks the key, while the request the offers host receives carries it in full.
		Engine.waitFor(() -> !ShadowLog.getLogsForTag("LeadBoltTracker").isEmpty());
		String logged = ShadowLog.getLogsForTag("LeadBoltTracker").get(0).msg;
		assertTrue(logged, logged.contains("track_id=1&key=***&client_ip="));
		assertFalse(logged.contains("leadbolt-secret"));
		Engine.waitFor(() -> offersHost.requests().stream().anyMatch(r -> r.startsWith("GET /conv?track_id=1&key=leadbolt-secret")));
	}
}
