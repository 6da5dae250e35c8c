/*
 * Checks the services the launcher offers the native engine. Engine.startGame first builds the
 * launcher, fakes its GL surface, answers its downloader with OK and waits for the engine's init.
 * The tests call static NativeCallsReciever methods or GameView methods directly. They check the
 * visible effects through Robolectric's shadows: started intents, dialogs, toasts, the clipboard,
 * log entries and files in the data folder. A local host on port 8765 serves generated packs for
 * the HTTP tests, and a hand-built pack file feeds the wallpaper test.
 */
package com.welberex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.welberex.stubs.LocalServer;
import com.welberex.treasuresofmontezuma3full.TreasuresOfMontezumaActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class EngineServicesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private LocalServer host;
	private TreasuresOfMontezumaActivity game;
	private GameView view;

	@Before
	public void setUp() throws Exception {
		// Cleared so Engine.called sees only this test's engine calls.
		ShadowLog.clear();
		host = Engine.packHost(tmp.newFolder("packs"));
		game = Engine.startGame();
		view = game.findViewById(R.id.game_view);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void gettersReadFromTheStartedLauncher() {
		// The expected values come from the launcher's build and resources under the test, such as
		// version code 60010 and service paths on the local host.
		assertEquals("1.3.0", NativeCallsReciever.GetAppVersion());
		assertEquals("60010", NativeCallsReciever.GetAppVersionCode());
		assertEquals("http://localhost:8765/services", NativeCallsReciever.GetWelberexServicesPath());
		assertEquals("1", NativeCallsReciever.GetWelberexServicesProtocolVersion());
		assertEquals("http://localhost:8765/updatable", NativeCallsReciever.GetRemoteUpdatableResourcesFolder());
		assertFalse(NativeCallsReciever.UseLocalDownloadableResources());
		assertEquals(0, NativeCallsReciever.DownloadManagerProperties().length);
		assertEquals("A", NativeCallsReciever.GetGivenBalanceGroupId());
		assertFalse(NativeCallsReciever.HasExpansionPatch());
		assertEquals("en", NativeCallsReciever.ActualLanguage());
		assertTrue(NativeCallsReciever.isOnline());
		assertEquals("us", NativeCallsReciever.CountryIsoCode());
		// ANDROID_ID is set first, and GetUDID must return it unchanged.
		android.provider.Settings.Secure.putString(game.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertEquals("9774d56d682e549c", NativeCallsReciever.GetUDID());
		assertEquals("market://details?id=com.welberex.treasuresofmontezuma3full", NativeCallsReciever.MarketURL());
		assertEquals("", NativeCallsReciever.GoogleUsername());
		assertEquals("", NativeCallsReciever.GetPushWooshRegistrationId());
		assertTrue(NativeCallsReciever.GetDeviceUpdatableResourcesFolder().endsWith("/updatable_resources/"));
		// With the PVRTC extension the pack name gets the _pvrtc suffix; setting compression type
		// 4 switches it to _dxt.
		assertEquals("data_pvrtc", view.getDataPackName("data"));
		view.setTextureCompressionType(4);
		assertEquals("data_dxt", view.getDataPackName("data"));
		// A pack that is not among the assets gives null rather than an exception.
		assertNull(NativeCallsReciever.GetAssetsFileDescriptorData("absent.afgpack"));
	}

	@Test
	public void httpDownloadAndGetFromALocalServer() throws Exception {
		byte[] pack = Engine.read(new File(tmp.getRoot(), "packs/data.afgpack"));
		// HttpDownload gives the whole body on success, null on a not-found answer, and an empty
		// array when the host can't be reached or times out. HttpGet gives an empty string in both
		// failure cases.
		assertArrayEquals(pack, NativeCallsReciever.HttpDownload("http://localhost:8765/x/data.afgpack", 2000, 2000));
		assertNull("not found", NativeCallsReciever.HttpDownload("http://localhost:8765/absent", 2000, 2000));
		assertEquals("", NativeCallsReciever.HttpGet("http://localhost:8765/absent"));
		host.stop();
		assertEquals("unreachable host", 0, NativeCallsReciever.HttpDownload("http://localhost:8765/x/data.afgpack", 2000, 2000).length);
		assertEquals("", NativeCallsReciever.HttpGet("http://localhost:8765/x/data.afgpack"));
		// A new host is started so tearDown has a running one to stop.
		host = Engine.packHost(tmp.newFolder("again"));
		// The server socket never accepts, but with a backlog of 1 the connection still succeeds.
		// No reply ever comes, so only the 300 ms limits end the call.
		try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			String url = "http://127.0.0.1:" + silent.getLocalPort() + "/slow";
			assertEquals("a host that never answers times out", 0, NativeCallsReciever.HttpDownload(url, 300, 300).length);
		}
	}

	@Test
	public void jpegBecomesPngAndACorruptInputGivesNull() {
		// A 4 by 3 bitmap compressed as JPEG is the input. The output must start with 0x89 and
		// 'P', the start of the PNG signature, and decode back to width 4.
		Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		byte[] png = NativeCallsReciever.ConvertJpegToPng(jpeg.toByteArray());
		assertEquals((byte) 0x89, png[0]);
		assertEquals('P', png[1]);
		assertEquals(4, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
		// Three bytes that are no image give null.
		assertNull(NativeCallsReciever.ConvertJpegToPng(new byte[] { 1, 2, 3 }));
	}

	@Test
	public void textBecomesAPngOfItsMeasuredSize() {
		// The font name matches no typeface, so a message is logged under "image text" and the
		// image is still made. The text is drawn into at most a 200 by 40 area, so the width is
		// only checked to be between 1 and 200.
		byte[] png = view.GetImageFromText("Hello", "absent_font", 20, 0, true, 200, 40, "#FFFFFF");
		Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertNotNull(bitmap);
		assertTrue(bitmap.getWidth() > 0 && bitmap.getWidth() <= 200);
		assertTrue(ShadowLog.getLogsForTag("image text").get(0).msg.contains("typeface not created: absent_font"));
		try {
			// A colour string that can't be parsed makes the call throw IllegalArgumentException.
			view.GetImageFromText("Hello", "absent_font", 20, 0, true, 200, 40, "no colour");
			throw new AssertionError("an unparsable colour throws");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void rateDialogAnswersReachTheEngineAndARatedProfileIsNotAskedAgain() {
		// With true the dialog offers a later button, and clicking it reports 2 to the engine.
		view.ShowToRatingRequest(true);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Engine.called("nativeOnRated(2)"));

		// With false the neutral button is hidden. The positive button reports 1 and opens the
		// store page.
		view.ShowToRatingRequest(false);
		shadowOf(Looper.getMainLooper()).idle();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertFalse("no later button", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Engine.called("nativeOnRated(1)"));
		Intent market = shadowOf(game).getNextStartedActivity();
		assertEquals("market://details?id=com.welberex.treasuresofmontezuma3full", market.getDataString());

		// ShadowDialog.reset clears the latest dialog, so a null afterwards proves no dialog was
		// shown once the profile counts as rated.
		ShadowDialog.reset();
		view.ShowToRatingRequest(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("the rated profile is not asked again", ShadowDialog.getLatestDialog());
	}

	@Test
	public void toastsAreShownAndHidden() {
		// The third argument, 40, becomes the toast's y offset.
		NativeCallsReciever.ToastShow("Level up", 3, 40);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("Level up"));
		assertEquals(40, ShadowToast.getLatestToast().getYOffset());
		NativeCallsReciever.ToastHide();
		shadowOf(Looper.getMainLooper()).idle();
		// Hiding is logged as HideToast under the tag CustomToast, and it cancels the toast on
		// screen.
		assertTrue(ShadowLog.getLogsForTag("CustomToast").stream().anyMatch(l -> l.msg.equals("HideToast")));
		assertTrue("the toast on screen is cancelled", shadowOf(ShadowToast.getLatestToast()).isCancelled());
		// Hiding a toast that was never shown must not throw.
		CustomToast.makeToast(game, "Never shown", 3).hide();
	}

	@Test
	public void browserClipboardAndMessageWindowOpenTheirApps() {
		// ShowBrowser passes its flags on to the VIEW intent.
		view.ShowBrowser("http://localhost/page", Intent.FLAG_ACTIVITY_NEW_TASK);
		Intent browser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// The idle lets any work the copy left on the main looper run before the clip is read.
		assertTrue(view.CopyToClipboard("code 42"));
		shadowOf(Looper.getMainLooper()).idle();
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) game.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertEquals("code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// The send intent is wrapped in a chooser, so the subject and body are read from the
		// chooser's EXTRA_INTENT.
		view.OpenSendMessageWindow("Subject", "Body");
		Intent chooser = shadowOf(game).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Writes the int little-endian, low byte first, since ByteArrayOutputStream.write keeps only
	 * the low 8 bits of its argument; 3 gives 03 00 00 00.
	 */
	private static void putInt(ByteArrayOutputStream out, int value) {
		for (int i = 0; i < 4; i++)
			out.write(value >> (8 * i));
	}

	/**
	 * Writes a length-prefixed string. The prefix counts chars and the bytes written are cut to
	 * that count, so the names must be ASCII, where chars and bytes match.
	 */
	private static void putString(ByteArrayOutputStream out, String value) {
		putInt(out, value.length());
		out.write(value.getBytes(), 0, value.length());
	}

	/** A pack in ResFileReader's layout holding the named entries, in order. */
	private static byte[] pack(String[] names, String[] contents) {
		// dataStart is the offset of the first content byte: 31 for the fixed header, 20 per table
		// entry, and 4 plus the length of each name. For wall1, wall2 and WALL1 that gives 31 + 60
		// + 27 = 118.
		int dataStart = 4 + 4 + 3 + 4 + 4 + 4 + 4 + 4 + 5 * 4 * names.length;
		for (String name : names)
			dataStart += 4 + name.length();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('A'); out.write('F'); out.write('G'); out.write('P');
		putString(out, "1.0");
		putInt(out, 1);
		putInt(out, 0);
		putInt(out, 0);
		putInt(out, names.length);
		for (String name : names)
			putString(out, name);
		putInt(out, names.length);
		// Each table entry holds the content's offset, its length, 0, its index and 0. Offsets
		// advance by each content's length, so first sits at 118, second at 123 and last at 129.
		int pointer = dataStart;
		for (int i = 0; i < names.length; i++) {
			putInt(out, pointer);
			putInt(out, contents[i].length());
			putInt(out, 0);
			putInt(out, i);
			putInt(out, 0);
			pointer += contents[i].length();
		}
		for (String content : contents)
			out.write(content.getBytes(), 0, content.length());
		return out.toByteArray();
	}

	@Test
	public void aWallpaperIsExtractedFromItsPackAndHandedToTheInstaller() throws Exception {
		String dataFolder = AppData.GetPackFilesManager().GetDataFolder();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(dataFolder, "dataWallpapers.afgpack"))) {
			out.write(pack(new String[] { "wall1", "wall2", "WALL1" }, new String[] { "first", "second", "last" }));
		}
		// Two entries match wall1 when case is ignored, and the later one, WALL1 with content
		// last, is the one extracted.
		view.UnpackAndInstallWallpaper("wall1");
		File apk = new File(dataFolder, "wall1.apk");
		assertEquals("the last of two equal names wins", "last", new String(Engine.read(apk)));
		// The extracted apk is handed to the package installer through an intent carrying the
		// apk's path and its package MIME type.
		Intent install = shadowOf(game).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());

		view.UnpackAndInstallWallpaper("wall3");
		assertFalse("an absent entry gives no file", new File(dataFolder, "wall3.apk").exists());

		// Cutting the last two bytes leaves wall1's five-byte content at three bytes. The
		// extraction must then leave no apk and start no install.
		byte[] whole = pack(new String[] { "wall1" }, new String[] { "first" });
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(dataFolder, "dataWallpapers.afgpack"))) {
			out.write(whole, 0, whole.length - 2);
		}
		apk.delete();
		// Earlier started intents are cleared, so a null afterwards means this call started none.
		shadowOf(game).clearNextStartedActivities();
		view.UnpackAndInstallWallpaper("wall1");
		assertFalse("a truncated entry leaves no file", apk.exists());
		assertNull("and is not installed", shadowOf(game).getNextStartedActivity());
	}
}
