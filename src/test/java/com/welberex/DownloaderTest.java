/*
 * Drives the pack downloader end to end under Robolectric. Each test serves three generated packs
 * from a local host and builds the launcher activity. It then fakes the creation of the GL
 * surface, so the launcher checks its data and starts DownloaderActivity for a result. That
 * activity is built by hand and run until it finishes or shows a dialog. The tests cover resuming
 * a partial .tmp file with a range request, hosts that answer an error or are down, a pack that
 * never passes the engine's CRC check, and expansion files delivered as a stored zip or with the
 * wrong size.
 */
package com.welberex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.welberex.obb.OBBDownloaderService;
import com.welberex.stubs.LocalServer;
import com.welberex.treasuresofmontezuma3full.TreasuresOfMontezumaActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class DownloaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The host is replaced in a test that stops it, so tearDown always has a running host to stop.
	 */
	private LocalServer host;
	private File packs;
	private TreasuresOfMontezumaActivity game;

	@Before
	public void setUp() throws Exception {
		ShadowLog.clear();
		packs = tmp.newFolder("packs");
		// packHost writes data.afgpack, dataAudio.afgpack and localization.de.afgpack into packs
		// and serves that folder on port 8765.
		host = Engine.packHost(packs);
		// setup runs create, start and resume, but the downloader is not started yet: that waits
		// for the GL surface.
		game = Robolectric.buildActivity(TreasuresOfMontezumaActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** The device's GL surface is created: the launcher then checks the data and starts the downloader. */
	private Intent downloaderStarted() {
		// The proxy GL10 reports the PVRTC extension, which matches the pvr part of the request
		// path that the resume test expects.
		new GameRenderer(game.findViewById(R.id.game_view)).onSurfaceCreated(Engine.gl(), null);
		// This takes the intent the launcher passed to startActivityForResult. The callers hand it
		// to a DownloaderActivity they build themselves, because Robolectric does not launch
		// started activities on its own.
		return shadowOf(game).getNextStartedActivityForResult().intent;
	}

	private DownloaderActivity runDownloader() throws InterruptedException {
		Intent download = downloaderStarted();
		DownloaderActivity downloader = Robolectric.buildActivity(DownloaderActivity.class, download).setup().get();
		// Finishing covers both the success and the cancel paths. A dialog covers the connection
		// failure, where the activity stays open until the dialog is answered. Engine.waitFor
		// idles the main looper and fails after ten seconds.
		Engine.waitFor(() -> downloader.isFinishing() || ShadowDialog.getLatestDialog() != null);
		return downloader;
	}

	@Test
	public void aHalfDownloadedPackIsResumedWithARangeRequest() throws Exception {
		byte[] pack = Engine.read(new File(packs, "data.afgpack"));
		// The download writes to the .tmp name first, and only a finished, checked file takes the
		// final name in the data folder.
		File tmpFile = new File(AppData.GetPackFilesManager().GetDestinationFileName("data.afgpack.tmp"));
		try (FileOutputStream out = new FileOutputStream(tmpFile)) {
			// The served data.afgpack is 3012 bytes (3000 plus its 12-character name) and only the
			// first 1000 are written. The downloader must therefore ask for bytes=1000- and append
			// the other 2012.
			out.write(pack, 0, 1000);
		}
		DownloaderActivity downloader = runDownloader();
		assertEquals(DownloaderActivity.RESULT_OK, shadowOf(downloader).getResultCode());
		// The assertion message lists every request the host saw, so a failure shows what was
		// asked for instead.
		assertTrue(host.requests().toString(), host.requests().contains("GET /packs/800x480/pvr/data.afgpack bytes=1000-"));
		assertArrayEquals(pack, Engine.read(new File(AppData.GetPackFilesManager().GetDestinationFileName("data.afgpack"))));
		assertTrue(AppData.GetPackFilesManager().IsDataReady());
	}

	@Test
	public void aPartialPackWhoseHostAnswersAnErrorIsNotPutInPlace() throws Exception {
		// The partial file holds 1000 generated bytes. Deleting the source pack makes the host
		// answer an error when the downloader asks for the rest.
		Engine.write(new File(AppData.GetPackFilesManager().GetDestinationFileName("data.afgpack.tmp")), 1000);
		new File(packs, "data.afgpack").delete();
		DownloaderActivity downloader = runDownloader();
		// The downloader ends with RESULT_USER_CANCELED on this failure too, not only on a user's
		// cancel, and the half file must not be renamed into place.
		assertEquals(DownloaderActivity.RESULT_USER_CANCELED, shadowOf(downloader).getResultCode());
		assertFalse(new File(AppData.GetPackFilesManager().GetDestinationFileName("data.afgpack")).exists());
	}

	@Test
	public void aPackThatNeverPassesTheEnginesCheckEndsInACancelAfterFourTries() throws Exception {
		// An empty pack is served, so each download completes but the engine's CRC check fails.
		// The counts show one request and one nativeCheckFileCRC call per try, four of each,
		// before the downloader gives up.
		new FileOutputStream(new File(packs, "data.afgpack")).close();
		DownloaderActivity downloader = runDownloader();
		assertEquals(DownloaderActivity.RESULT_USER_CANCELED, shadowOf(downloader).getResultCode());
		assertEquals(4, host.requests().stream().filter(r -> r.contains("data.afgpack")).count());
		assertEquals(4, Engine.calls().stream().filter(c -> c.startsWith("nativeCheckFileCRC(")).count());
	}

	@Test
	public void aHostThatIsDownGivesTheConnectionFailedDialog() throws Exception {
		// Stopping the host before the downloader starts makes the first connection fail. The
		// downloader then shows the ConnectionFailed alert instead of finishing.
		host.stop();
		DownloaderActivity downloader = runDownloader();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(downloader.getString(R.string.ConnectionFailed), shadowOf(dialog).getMessage());
		// The positive button ends the activity with the cancel code. Idling the looper lets the
		// click's work run before isFinishing is read.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(downloader.isFinishing());
		assertEquals(DownloaderActivity.RESULT_USER_CANCELED, shadowOf(downloader).getResultCode());
		// processException is called directly with a tag, and the assertion checks that the error
		// lands in the log under that tag.
		downloader.processException("getDownloadProgressBar", new Exception("no bar"));
		assertFalse("an error is logged under its tag", ShadowLog.getLogsForTag("getDownloadProgressBar").isEmpty());
		// A fresh host replaces the stopped one, so tearDown stops a live server.
		host = Engine.packHost(tmp.newFolder("again"));
	}

	/** Turns expansion files on, as a build with the apk_expansion_packs feature has them. */
	private void useExpansionFiles() {
		// Overwrites the first entry of the supported features array in place. AppData.Init and
		// SetUpAndCheckResolutions are then rerun so the pack manager takes expansion files into
		// account.
		SupportedFeaturesHelper.getSupportedFeatures()[0] = "apk_expansion_packs";
		AppData.Init(game);
		AppData.GetPackFilesManager().SetUpAndCheckResolutions(game);
	}

	/** A zip holding data.afgpack stored, with a comment at its end. */
	private static byte[] storedZip(byte[] pack, String comment) throws java.io.IOException {
		// A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream throws
		// ZipException. Storing keeps the pack's bytes uncompressed and contiguous inside the zip.
		CRC32 crc = new CRC32();
		crc.update(pack);
		ZipEntry entry = new ZipEntry("data.afgpack");
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(pack.length);
		entry.setCrc(crc.getValue());
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(entry);
			zip.write(pack);
			zip.closeEntry();
			// The comment sits in the zip's end record, so it pads the file's length without
			// moving the entry.
			zip.setComment(comment);
		}
		return bytes.toByteArray();
	}

	@Test
	public void deliveredExpansionFilesMakeTheDataReadyAndPacksOpenFromInsideTheZip() throws Exception {
		useExpansionFiles();
		// PrepareDataDirectory removes the folder named like a version, 1.2, and keeps old.saves,
		// as the next asserts check.
		File appFolder = new File(android.os.Environment.getExternalStorageDirectory(), "android/data/" + game.getPackageName());
		new File(appFolder, "1.2").mkdirs();
		new File(appFolder, "old.saves").mkdirs();
		AppData.GetPackFilesManager().PrepareDataDirectory();
		assertFalse("an old version's folder is cleared", new File(appFolder, "1.2").exists());
		assertTrue(new File(appFolder, "old.saves").exists());
		assertEquals(false, AppData.GetPackFilesManager().IsDataReady());
		byte[] pack = Engine.read(new File(packs, "data.afgpack"));
		// This is the name of the main expansion file for version code 60010, the launcher's
		// version code. generateSaveFileName places it in the downloader library's save folder.
		File obb = new File(Helpers.generateSaveFileName(game, Helpers.getExpansionAPKFileName(game, true, 60010)));
		obb.getParentFile().mkdirs();
		// A first zip with an empty comment measures the overhead. The real file's comment is 4096
		// minus that length in spaces, so the file comes to exactly 4096 bytes. A file of another
		// size, as in the next test, does not make the data ready.
		byte[] zip = storedZip(pack, "");
		try (FileOutputStream out = new FileOutputStream(obb)) {
			out.write(storedZip(pack, String.join("", Collections.nCopies(4096 - zip.length, " "))));
		}
		assertEquals(4096, obb.length());
		assertTrue(AppData.GetPackFilesManager().IsDataReady());

		// The descriptor covers only the stored entry. Its length equals the pack's, and its start
		// offset skips the zip's local header, so reading from there gives the pack's bytes
		// unchanged.
		AssetFileDescriptor afd = AppData.GetPackFilesManager().GetAssetFileDescriptor("data.afgpack", null);
		assertEquals(pack.length, afd.getLength());
		byte[] read = new byte[pack.length];
		try (FileInputStream in = new FileInputStream(afd.getFileDescriptor())) {
			in.getChannel().position(afd.getStartOffset());
			assertEquals(pack.length, in.read(read));
		}
		assertArrayEquals(pack, read);
	}

	@Test
	public void anExpansionFileOfTheWrongSizeStartsTheDownloaderWhoseRefusedLicenceShowsUnlicensed() throws Exception {
		useExpansionFiles();
		// A 100-byte file at the expansion path has the wrong size, so the launcher still starts
		// the downloader.
		Engine.write(new File(Helpers.generateSaveFileName(game, Helpers.getExpansionAPKFileName(game, true, 60010))), 100);
		Intent download = downloaderStarted();
		DownloaderActivity downloader = Robolectric.buildActivity(DownloaderActivity.class, download).setup().get();
		// The first started service intent starts the download and the second connects to it. Both
		// are replayed on a service built by hand, because Robolectric does not run started
		// services itself.
		Engine.waitFor(() -> shadowOf(downloader).peekNextStartedService() != null);
		Intent start = shadowOf(downloader).getNextStartedService();
		Intent connect = shadowOf(downloader).getNextStartedService();
		assertEquals(OBBDownloaderService.class.getName(), start.getComponent().getClassName());
		org.robolectric.android.controller.ServiceController<OBBDownloaderService> service =
				Robolectric.buildService(OBBDownloaderService.class, start).create().startCommand(0, 1);
		service.withIntent(connect).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		TextView text = downloader.findViewById(R.id.progressTxt);
		// The licence check is refused under the test, so the progress text shows the unlicensed
		// failure state.
		assertEquals(downloader.getString(R.string.state_failed_unlicensed), text.getText().toString());

		// onDownloadStateChanged is called directly to reach the cellular permission dialog.
		// Cancelling it, as BACK does, must not record an answer, so the same state shows a new
		// dialog.
		downloader.onDownloadStateChanged(com.google.android.vending.expansion.downloader.IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(downloader.getString(R.string.downloading_ask_cellular_permission_dialog), shadowOf(ask).getMessage());
		ask.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		downloader.onDownloadStateChanged(com.google.android.vending.expansion.downloader.IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
		assertNotSame("a dialog dismissed with BACK is asked again", ask, ShadowDialog.getLatestDialog());
		ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive answer is read through a new OBBSupportHelper on the launcher's context, so
		// it is kept outside the activity.
		assertTrue("the cellular permission is kept", new com.welberex.obb.OBBSupportHelper(game).cellularPermissionGranted());

		// The pause button toggles. One click sets the resume label and makes the helper report
		// pause active; a second click brings back the pause label.
		Button pause = downloader.findViewById(R.id.downloading_pause_button);
		pause.performClick();
		assertEquals(downloader.getString(R.string.downloading_resume), pause.getText().toString());
		assertTrue(new com.welberex.obb.OBBSupportHelper(game).isPauseActive());
		pause.performClick();
		assertEquals(downloader.getString(R.string.downloading_pause), pause.getText().toString());
	}
}
