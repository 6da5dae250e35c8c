/*
 * Robolectric tests that drive the game's more-games module from end to end. A local host serves a
 * three-game catalogue and a two-item news feed from a temporary folder. The connection service
 * downloads them into the DBManager store, and the tab, list, info, news and screenshot activities
 * are then built from intents that the game or earlier screens started. setUp seeds the host and
 * empties the store before each test, and refresh() must run before any test that reads the
 * catalogue. Other tests check the store's update rules directly, that receivers are never
 * registered twice, and the service's retry and offline behaviour.
 */
package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welberex.core.entity.BaseGameInfo;
import com.welberex.core.entity.Price;
import com.welberex.moregames.activities.GamesListActivity;
import com.welberex.moregames.activities.HotGamesList;
import com.welberex.moregames.activities.MoreGamesTabActivity;
import com.welberex.moregames.activities.MyGamesListActivity;
import com.welberex.moregames.activities.NewsActivity;
import com.welberex.moregames.activities.NewsDescriptionActivity;
import com.welberex.moregames.activities.information.FreeGameInfoActivity;
import com.welberex.moregames.activities.information.InstalledGameInfoActivity;
import com.welberex.moregames.activities.information.PaidGameInfoActivity;
import com.welberex.moregames.activities.information.ScreenViewerActivity;
import com.welberex.moregames.api.LaunchEnum;
import com.welberex.moregames.db.DBManager;
import com.welberex.moregames.entities.GameInfo;
import com.welberex.moregames.entities.News;
import com.welberex.moregames.services.MoreGamesConnectionService;
import com.welberex.stubs.LocalServer;
import com.welberex.treasuresofmontezuma3full.TreasuresOfMontezumaActivity;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs on a landscape medium-density configuration; one test overrides it with an extra-large one
 * to reach the grid layouts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MoreGamesTest {

	/**
	 * Used as both icon and sole screenshot of every game; it points at the same /catalog path the
	 * host's request log shows, and setUp copies a real icon file there.
	 */
	private static final String ICON = "http://localhost:8765/catalog/icon.png";

	/**
	 * Builds one catalogue entry. The price is spliced in as raw XML, so free games pass an empty
	 * string and the paid game passes its price and currency elements. Every entry has id 1, and
	 * the other texts derive from the name: name Gems gives dsc 'About Gems' and sharetext 'Play
	 * Gems', which the info and share assertions read back.
	 */
	private static String game(String apkId, String name, String license, String tags, String price) {
		return "<game><id>1</id><apkid>" + apkId + "</apkid><name>" + name + "</name><url>http://localhost/" + apkId
				+ "</url><version>1.0</version><license>" + license + "</license><icon>" + ICON + "</icon><tags>" + tags
				+ "</tags><created>2012-01-02</created><shdsc>Short " + name + "</shdsc><dsc>About " + name
				+ "</dsc><sharetext>Play " + name + "</sharetext>" + price + "<status>new</status><screenshots><screenshot>"
				+ ICON + "</screenshot></screenshots></game>";
	}

	/**
	 * The tags decide where each game lands below. Gems (hottest, new, arcade) is both the hit and
	 * the new release, Quest (recommendedforyou) is the only recommended game and the only paid
	 * one, and Puzzle (puzzle, brain) is alone in brain-and-puzzle. Arcade plus action gives the
	 * arcade-and-action count of 2.
	 */
	private static final String GAMES = "<games>"
			+ game("com.welberex.gems", "Gems", "free", "hottest,arcade,new", "")
			+ game("com.welberex.quest", "Quest", "paid", "quest,adventures,action,recommendedforyou", "<price>1.99</price><currency>USD</currency>")
			+ game("com.welberex.puzzle", "Puzzle", "free", "puzzle,brain", "")
			+ "</games>";
	/**
	 * Both items are for Gems. The second one's expires value equals the first one's pubDate, and
	 * the tests expect it to be cleaned up as expired while 'Big update' stays.
	 */
	private static final String NEWS = "<items><item><title>Big update</title><apkid>com.welberex.gems</apkid><dsc>All new levels</dsc>"
			+ "<pubDate>1300000000</pubDate><type>news</type><expires>4102444800</expires><shdsc>New levels</shdsc><link>http://l</link></item>"
			+ "<item><title>Old</title><apkid>com.welberex.gems</apkid><dsc>d</dsc><pubDate>1200000000</pubDate><type>news</type>"
			+ "<expires>1300000000</expires><shdsc>s</shdsc><link>http://l</link></item></items>";

	/**
	 * Holds the served packs folder; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Started over the packs folder by Engine.packHost; its requests() log is how tests see
	 * downloads, and tearDown stops it.
	 */
	private LocalServer host;
	/**
	 * Its view starts the module, and its shadow records the services and activities it starts.
	 */
	private TreasuresOfMontezumaActivity game;

	@Before
	public void setUp() throws Exception {
		// Clears the log so offlineFailures() counts only this test's entries.
		ShadowLog.clear();
		File packs = tmp.newFolder("packs");
		host = Engine.packHost(packs);
		// The host is already serving, but no download is requested until refresh() or
		// checkContent(), so the files are in place first.
		write(new File(packs, "games.xml"), GAMES);
		write(new File(packs, "news.xml"), NEWS);
		// Copies the app's own icon so requests for the ICON URL find a real image file.
		Files.copy(new File("src/main/res/drawable/icon.png").toPath(), new File(packs, "icon.png").toPath());
		game = Engine.startGame();
		// Empties the store so counts such as the three games awaited in refresh() hold whatever
		// an earlier test or the game's start saved.
		DBManager.getInstance(game).removeAllGames();
		DBManager.getInstance(game).removeAllNews();
	}

	@After
	public void tearDown() {
		// Runs after every test, including failed ones, so the server never outlives its test.
		host.stop();
	}

	/**
	 * Uses FileWriter's default charset and closes the file before the host can be asked for it.
	 */
	private static void write(File file, String text) throws Exception {
		try (FileWriter out = new FileWriter(file)) {
			out.write(text);
		}
	}

	/** The game's More Games call, the service started as the system starts it, and the refresh. */
	private void refresh() throws Exception {
		GameView view = game.findViewById(R.id.game_view);
		view.startMoreGamesModule();
		// Runs posted main-thread work so that the service start issued by startMoreGamesModule
		// gets recorded.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric only records started services, so the test takes the recorded intent and
		// builds the service itself.
		Intent start = shadowOf(game).getNextStartedService();
		assertEquals(MoreGamesConnectionService.class.getName(), start.getComponent().getClassName());
		// create() then startCommand(flags 0, startId 1) follows the order in which the system
		// calls a started service.
		MoreGamesConnectionService service = Robolectric.buildService(MoreGamesConnectionService.class, start).create().startCommand(0, 1).get();
		service.checkContent();
		// Waits until all three games are stored, some broadcast has gone out and no submit-status
		// receiver remains registered, so later assertions do not race the background download.
		Engine.waitFor(() -> DBManager.getInstance(game).getGames().size() == 3 && !shadowOf(game).getBroadcastIntents().isEmpty()
				&& registered("com.elinext.android.welberex.SUBMIT_STATUS") == 0);
	}

	@Test
	public void theCatalogueRefreshesFromTheServerAndItsCountsReachTheEngine() throws Exception {
		refresh();
		// The request log is the failure message, so a failure shows what the host actually
		// received.
		assertTrue(host.requests().toString(), host.requests().contains("POST /catalog/games.xml"));
		assertTrue(host.requests().contains("POST /catalog/news.xml"));
		GameView view = game.findViewById(R.id.game_view);
		// The feed request should reach the engine as nativeOnMoreGamesDataReceived once the main
		// looper runs.
		view.GameFeedShow();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Engine.called("nativeOnMoreGamesDataReceived()"));
		// Launching with DEFAULT picks the tab from what is fresh: three fresh games against one
		// fresh news gives tab 1.
		game.startMoreGamesModule(LaunchEnum.DEFAULT);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("more fresh games than news: the games tab", 1, shadowOf(game).getNextStartedActivity().getIntExtra(MoreGamesTabActivity.TARGET_TAB, -1));
		assertEquals(3, DBManager.getInstance(game).getFreshGamesCount());
		// getFreshNewsCount takes the current time in milliseconds; only 'Big update' survives the
		// expiry cleanup.
		assertEquals("the expired news is cleaned up", 1, DBManager.getInstance(game).getFreshNewsCount(System.currentTimeMillis()));

		// Started from the game view, the module opens tab 0, the hot tab, whose tag the built
		// activity then shows as current.
		view.startMoreGamesModule();
		shadowOf(Looper.getMainLooper()).idle();
		Intent gui = shadowOf(game).getNextStartedActivity();
		assertEquals(MoreGamesTabActivity.class.getName(), gui.getComponent().getClassName());
		assertEquals(0, gui.getIntExtra(MoreGamesTabActivity.TARGET_TAB, -1));
		// setup() runs create, start and resume, so the tab host is populated when it is read.
		MoreGamesTabActivity tabs = Robolectric.buildActivity(MoreGamesTabActivity.class, gui).setup().get();
		assertEquals(MoreGamesTabActivity.HOT_TAB_TAG, tabs.getTabHost().getCurrentTabTag());
		// The four spec tags are the tab labels the screen offers.
		for (String tag : new String[] { "Hot", "All games", "News", "My games" })
			assertNotNull(tag, shadowOf(tabs.getTabHost()).getSpecByTag(tag));
	}

	/**
	 * Joins the text of the TextView with the given id in each child, each followed by ';', so
	 * 'Gems;Quest;' means two rows in that order. A child without such a view makes the call
	 * throw.
	 */
	private static String texts(ViewGroup group, int id) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < group.getChildCount(); i++)
			out.append(((TextView) group.getChildAt(i).findViewById(id)).getText()).append(';');
		return out.toString();
	}

	@Test
	public void eachTabListsTheStoredGamesAndNews() throws Exception {
		refresh();
		// Built without an intent, so what the screen shows comes from the store that refresh()
		// filled.
		HotGamesList hot = Robolectric.buildActivity(HotGamesList.class).setup().get();
		assertEquals("Gems", ((TextView) hot.findViewById(R.id.hits_games_title)).getText().toString());
		assertEquals("Gems", ((TextView) hot.findViewById(R.id.new_games_title)).getText().toString());
		// Quest is the only recommended game, and its price cell shows amount then currency.
		assertEquals("Quest;", texts(hot.findViewById(R.id.recommended_list), R.id.games_title));
		assertEquals("1.99 USD;", texts(hot.findViewById(R.id.recommended_list), R.id.games_price));

		GamesListActivity all = Robolectric.buildActivity(GamesListActivity.class).setup().get();
		// Gems (arcade) and Quest (action) share the arcade-and-action group, Puzzle alone fills
		// brain-and-puzzle, and the all-games list keeps catalogue order.
		assertEquals("Gems;Quest;", texts(all.findViewById(R.id.arcade_and_action_list), R.id.games_title));
		assertEquals("Puzzle;", texts(all.findViewById(R.id.brain_and_puzzle_list), R.id.games_title));
		assertEquals("Gems;Quest;Puzzle;", texts(all.findViewById(R.id.all_games_list), R.id.games_title));
		assertEquals("2", ((TextView) all.findViewById(R.id.count_arcade_action)).getText().toString());
		// Tapping the category header makes its list visible.
		all.findViewById(R.id.arcade_and_action_category).performClick();
		assertEquals(android.view.View.VISIBLE, all.findViewById(R.id.arcade_and_action_list).getVisibility());

		NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
		android.widget.GridView grid = news.findViewById(R.id.gridview);
		// One news item is left after the expired one is cleaned up.
		assertEquals(1, grid.getAdapter().getCount());

		// Registering Puzzle as installed at the catalogue version makes it appear under My games
		// with the play label in place of a price.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.welberex.puzzle";
		installed.versionName = "1.0";
		shadowOf(game.getPackageManager()).installPackage(installed);
		MyGamesListActivity mine = Robolectric.buildActivity(MyGamesListActivity.class).setup().get();
		assertEquals("Puzzle;", texts(mine.findViewById(R.id.games_list), R.id.games_title));
		assertEquals(game.getString(R.string.play) + ";", texts(mine.findViewById(R.id.games_list), R.id.games_price));
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
	public void onAnExtraLargeScreenTheTabsAndTheInfoScreenShowGridsAndTheNewsPane() throws Exception {
		refresh();
		HotGamesList hot = Robolectric.buildActivity(HotGamesList.class).setup().get();
		// On this screen size the hot lists become grids.
		android.widget.GridView recommended = hot.findViewById(R.id.recommended_grid);
		assertEquals(1, recommended.getAdapter().getCount());
		assertEquals("Quest", ((TextView) recommended.getAdapter().getView(0, null, recommended).findViewById(R.id.item_title)).getText().toString());
		assertEquals(1, ((android.widget.GridView) hot.findViewById(R.id.new_releases_grid)).getAdapter().getCount());
		// Each hits_scroll child carries its GameInfo as the view tag.
		assertEquals("Gems", ((GameInfo) ((ViewGroup) hot.findViewById(R.id.hits_scroll)).getChildAt(0).getTag()).getName());

		GamesListActivity all = Robolectric.buildActivity(GamesListActivity.class).setup().get();
		android.widget.GridView arcade = all.findViewById(R.id.arcade_and_action_grid);
		assertEquals(2, arcade.getAdapter().getCount());
		// The arcade-and-action grid shows two games, but the map entry for the single tag
		// 'arcade' holds only Gems.
		assertEquals("a single tag's list keeps its own games", 1, all.mTaggedGamesMap.get("arcade").size());
		android.widget.GridView allGames = all.findViewById(R.id.all_games_grid);
		assertEquals(3, allGames.getAdapter().getCount());
		all.findViewById(R.id.arcade_and_action_category).performClick();
		assertEquals(android.view.View.VISIBLE, arcade.getVisibility());

		// Clicking the first all-games cell, Gems, starts an info screen whose intent is replayed
		// into FreeGameInfoActivity.
		allGames.getAdapter().getView(0, null, allGames).performClick();
		Intent info = shadowOf(all).getNextStartedActivity();
		Activity gems = Robolectric.buildActivity(FreeGameInfoActivity.class, info).setup().get();
		assertEquals(1, ((android.widget.GridView) gems.findViewById(R.id.recommended_grid)).getAdapter().getCount());

		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.welberex.puzzle";
		installed.versionName = "1.0";
		shadowOf(game.getPackageManager()).installPackage(installed);
		MyGamesListActivity mine = Robolectric.buildActivity(MyGamesListActivity.class).setup().get();
		// Only the installed Puzzle is in the My games grid.
		assertEquals(1, ((android.widget.GridView) mine.findViewById(R.id.games_grid)).getAdapter().getCount());

		NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
		// On extra-large screens the news list has a description pane that already shows the first
		// item.
		assertEquals(android.view.View.VISIBLE, news.findViewById(R.id.news_desc_layout).getVisibility());
		assertEquals("Big update", ((TextView) news.findViewById(R.id.news_descr_title)).getText().toString());
	}

	/**
	 * Clicks each row whose tagged GameInfo has the given name, then builds whichever activity
	 * class the started intent names, so the caller can check which info screen a game gets.
	 */
	private Activity infoScreenOf(Activity list, String name) throws Exception {
		ViewGroup all = list.findViewById(R.id.all_games_list);
		for (int i = 0; i < all.getChildCount(); i++)
			if (((GameInfo) all.getChildAt(i).getTag()).getName().equals(name))
				all.getChildAt(i).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		// Resolving the class by name lets free, paid and installed games each produce their own
		// activity type.
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void theInfoScreenFitsTheGameAndOpensTheStoreScreensAndSharing() throws Exception {
		refresh();
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.welberex.puzzle";
		installed.versionName = "1.0";
		shadowOf(game.getPackageManager()).installPackage(installed);
		GamesListActivity list = Robolectric.buildActivity(GamesListActivity.class).setup().get();

		Activity free = infoScreenOf(list, "Gems");
		assertTrue(free instanceof FreeGameInfoActivity);
		// A free game's store button shows the free string, and a click opens the store details
		// URI for its apk id.
		TextView market = free.findViewById(R.id.marketBtn);
		assertEquals(game.getString(R.string.free), market.getText().toString());
		market.performClick();
		assertEquals("market://details?id=com.welberex.gems", shadowOf(free).getNextStartedActivity().getDataString());
		assertEquals("About Gems", ((TextView) free.findViewById(R.id.description)).getText().toString());

		Activity paid = infoScreenOf(list, "Quest");
		assertTrue(paid instanceof PaidGameInfoActivity);
		// A paid game's button shows the price as amount and currency.
		assertEquals("1.99 USD", ((TextView) paid.findViewById(R.id.marketBtn)).getText().toString());

		Activity mine = infoScreenOf(list, "Puzzle");
		assertTrue(mine instanceof InstalledGameInfoActivity);
		// The installed Puzzle gets the installed-game screen with a play button.
		assertEquals(game.getString(R.string.play), ((TextView) mine.findViewById(R.id.playBtn)).getText().toString());

		// The viewer takes the stored GameInfo under the 'application' extra; the catalogue gives
		// each game one screenshot.
		Intent screens = new Intent(free, ScreenViewerActivity.class).putExtra("application", DBManager.getInstance(game).getGameByApkId("com.welberex.gems"));
		ScreenViewerActivity viewer = Robolectric.buildActivity(ScreenViewerActivity.class, screens).setup().get();
		assertEquals(1, ((android.widget.Gallery) viewer.findViewById(R.id.screens)).getAdapter().getCount());

		// With no activity resolving a plain-text send, sharing shows the sorry toast.
		free.findViewById(R.id.shareBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("no app takes text here", ShadowToast.showedToast(game.getString(R.string.sorryShare)));
		// Installs one package and a resolver entry for ACTION_SEND text/plain, so the next share
		// opens a chooser dialog.
		android.content.pm.ResolveInfo twitter = new android.content.pm.ResolveInfo();
		twitter.activityInfo = new android.content.pm.ActivityInfo();
		twitter.activityInfo.packageName = "com.twitter.android";
		twitter.activityInfo.name = "Composer";
		PackageInfo twitterPackage = new PackageInfo();
		twitterPackage.packageName = "com.twitter.android";
		twitterPackage.applicationInfo = new android.content.pm.ApplicationInfo();
		twitterPackage.applicationInfo.packageName = "com.twitter.android";
		shadowOf(game.getPackageManager()).installPackage(twitterPackage);
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
		free.findViewById(R.id.shareBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.app.AlertDialog share = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(share.isShowing());
		// The first entry is a SocialNetwork whose service intent targets that package and carries
		// the game's share text.
		Intent first = ((com.welberex.core.share.SocialNetwork) ((android.widget.ListView) share.findViewById(R.id.share_list)).getAdapter().getItem(0)).getService();
		assertEquals("com.twitter.android", first.getPackage());
		assertEquals("Play Gems", first.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theNewsDescriptionShowsTheNews() throws Exception {
		refresh();
		// Id 1 is the stored 'Big update' item, as the title check confirms.
		News item = DBManager.getInstance(game).getNewsWithId(1);
		Intent intent = new Intent(game, NewsDescriptionActivity.class).putExtra("news", item);
		NewsDescriptionActivity description = Robolectric.buildActivity(NewsDescriptionActivity.class, intent).setup().get();
		assertEquals("Big update", ((TextView) description.findViewById(R.id.news_descr_title)).getText().toString());
		// The expected date is pubDate seconds times 1000, formatted MM.dd.yy in the default time
		// zone.
		assertEquals(new java.text.SimpleDateFormat("MM.dd.yy").format(new java.util.Date(1300000000000L)),
				((TextView) description.findViewById(R.id.Date)).getText().toString());

		// Empties the image cache so the wait below sees only downloads made by the promo screen.
		com.welberex.core.utils.ImageCache.clean();
		item.setNewsType(News.NewsType.PROMO);
		// The '?banner' suffix gives the banner its own cache key apart from the icon, so the wait
		// can tell both downloads apart.
		item.setBannerUrl(ICON + "?banner");
		NewsDescriptionActivity promo = Robolectric.buildActivity(NewsDescriptionActivity.class, intent.putExtra("news", item)).setup().get();
		Engine.waitFor(() -> com.welberex.core.utils.ImageCache.get(ICON) != null && com.welberex.core.utils.ImageCache.get(ICON + "?banner") != null);
		// Gives the loader time to post its result, which idle() then runs on the main thread
		// before the drawable is checked.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull("a promotion's game icon is shown", ((android.widget.ImageView) promo.findViewById(R.id.news_descr_icon)).getDrawable());
	}

	@Test
	public void storedGamesUpdateInPlaceAndPricesRoundTrip() throws Exception {
		// Works on the store alone, without any refresh.
		DBManager db = DBManager.getInstance(game);
		GameInfo gems = new GameInfo();
		gems.setApkId("com.welberex.gems");
		gems.setName("Gems");
		gems.setLicense(BaseGameInfo.GameLicense.PAID);
		gems.setStatus(BaseGameInfo.GameStatus.BILLED);
		Price price = new Price("2.49");
		price.setCurrency("EUR");
		gems.setPrice(price);
		gems.setTags(java.util.Arrays.asList("arcade"));
		db.addGamesList(java.util.Collections.singletonList(gems));
		// Marks Gems as seen, so checkGameFresh must later return false.
		db.updateGameFlagStatus("com.welberex.gems");
		gems.setName("Gems 2");
		gems.setStatus(BaseGameInfo.GameStatus.NEW);
		// Saving the same apk id again updates the row: the name changes, while the stored BILLED
		// status and the seen flag stay.
		db.addGamesList(java.util.Collections.singletonList(gems));
		List<GameInfo> stored = db.getGames();
		assertEquals(1, stored.size());
		assertEquals("Gems 2", stored.get(0).getName());
		assertEquals("an update keeps the stored status", BaseGameInfo.GameStatus.BILLED, stored.get(0).getStatus());
		assertFalse("an update does not make a seen game new again", db.checkGameFresh("com.welberex.gems"));
		// The price reads back as amount and currency joined by a space.
		assertEquals("2.49 EUR", stored.get(0).getPrice().toString());

		GameInfo bare = new GameInfo();
		// equals is false against a game whose apk id is still unset.
		assertFalse("a game is not one whose id is still unset", gems.equals(bare));
		bare.setApkId("com.welberex.bare");
		bare.setName("Bare");
		bare.setLicense(BaseGameInfo.GameLicense.FREE);
		// A game with null screenshots and no tags must still save and read back.
		bare.setScreenshots(null);
		db.addGamesList(java.util.Collections.singletonList(bare));
		assertEquals("a game saved without tags or screenshots reads back", 2, db.getGames().size());
	}

	/**
	 * Counts receivers registered on the application whose filter has the action; above 1 means a
	 * duplicate registration.
	 */
	private static long registered(String action) {
		return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(r -> r.intentFilter.hasAction(action)).count();
	}

	/**
	 * Counts connection-service log lines with the exact offline message; setUp's
	 * ShadowLog.clear() keeps earlier tests out of the count.
	 */
	private static long offlineFailures() {
		return ShadowLog.getLogsForTag("Welberex more games: ConnectionService").stream()
				.filter(l -> l.msg.equals("Problem with internet connection")).count();
	}

	@Test
	public void aStoppedConnectionRegistersAgainAndARestartedServiceKeepsOneRepeater() {
		com.welberex.moregames.api.NewContnentHelper helper = new com.welberex.moregames.api.NewContnentHelper(game);
		// Starts, stops twice, then starts again: the second stop must not throw, and the restart
		// registers the submit-status receiver exactly once.
		helper.getModuleUpdates(null);
		helper.stopServiceConnection();
		helper.stopServiceConnection();
		helper.getModuleUpdates(null);
		assertEquals(1, registered("com.elinext.android.welberex.SUBMIT_STATUS"));
		// Two start commands on one service must leave one repeat-download receiver.
		Robolectric.buildService(MoreGamesConnectionService.class).create().startCommand(0, 1).startCommand(0, 2);
		assertEquals(1, registered("com.elinext.android.welberex.REPEAT_DOWNLOAD"));
	}

	@Test
	public void theServiceTriesFiveTimesInAllAndWaitsForTheNetworkWhenOffline() throws Exception {
		MoreGamesConnectionService service = Robolectric.buildService(MoreGamesConnectionService.class).create().startCommand(0, 1).get();
		// Without games.xml every catalogue download fails.
		new File(tmp.getRoot(), "packs/games.xml").delete();
		service.checkContent();
		// Polls up to 25 s for five games.xml requests, then waits 3.5 s more so a sixth attempt
		// would show; exactly five means the service stops after five tries.
		long end = System.currentTimeMillis() + 25000;
		while (host.requests().stream().filter(r -> r.equals("POST /catalog/games.xml")).count() < 5 && System.currentTimeMillis() < end)
			Thread.sleep(100);
		Thread.sleep(3500);
		assertEquals(5, host.requests().stream().filter(r -> r.equals("POST /catalog/games.xml")).count());

		write(new File(tmp.getRoot(), "packs/games.xml"), GAMES);
		android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) game.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
		// A null active network makes the service treat the device as offline: it registers a
		// connectivity receiver and stores nothing.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		service.checkContent();
		Engine.waitFor(() -> registered(android.net.ConnectivityManager.CONNECTIVITY_ACTION) > 0);
		assertEquals(0, DBManager.getInstance(game).getGames().size());
		// Repeats checkContent until two offline failures are logged.
		Engine.waitFor(() -> {
			if (offlineFailures() < 2)
				service.checkContent();
			return offlineFailures() >= 2;
		});
		Thread.sleep(300);
		// Two failures must leave one connectivity receiver, not two.
		assertEquals("a second failure replaces the network listener", 1, registered(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(connectivity).setActiveNetworkInfo(online);
		// Restoring the network and sending the connectivity broadcast lets the waiting service
		// download the three games.
		service.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		Engine.waitFor(() -> DBManager.getInstance(game).getGames().size() == 3);
	}
}
