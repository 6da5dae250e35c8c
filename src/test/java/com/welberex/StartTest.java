/*
 * Tests the launcher's start and input. The cases are a clean start that downloads packs through
 * the pack host and reaches the game layout, the wrong-resolution dialog on a small display, and
 * multi-touch and key events forwarded to the engine. setUp clears the log and starts a pack host
 * in a temporary folder for each test, and tearDown stops it. Engine.calls is compared as an exact
 * list after ShadowLog.clear, so each check sees only the calls made by its own step.
 */
package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.welberex.stubs.LocalServer;
import com.welberex.treasuresofmontezuma3full.TreasuresOfMontezumaActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private LocalServer host;

	@Before
	public void setUp() throws Exception {
		ShadowLog.clear();
		host = Engine.packHost(tmp.newFolder("packs"));
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void cleanStartDownloadsTheDataAndReachesTheGameLayout() throws Exception {
		// setup() takes the activity through create, start and resume, which is where it asks for
		// the download.
		ActivityController<TreasuresOfMontezumaActivity> controller = Robolectric.buildActivity(TreasuresOfMontezumaActivity.class).setup();
		TreasuresOfMontezumaActivity game = controller.get();
		GameView view = game.findViewById(R.id.game_view);
		GameRenderer device = new GameRenderer(view);
		device.onSurfaceCreated(Engine.gl(), null);
		Intent download = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(DownloaderActivity.class.getName(), download.getComponent().getClassName());

		DownloaderActivity downloader = Robolectric.buildActivity(DownloaderActivity.class, download).setup().get();
		Engine.waitFor(downloader::isFinishing);
		assertEquals(DownloaderActivity.RESULT_OK, shadowOf(downloader).getResultCode());
		String dataFolder = AppData.GetPackFilesManager().GetDataFolder();
		assertTrue(new File(dataFolder, "data.afgpack").isFile());
		assertTrue(new File(dataFolder, "dataAudio.afgpack").isFile());
		// Only the packs for the en language passed to nativeInit are fetched, so the German
		// localization pack must be absent.
		assertFalse("another language's pack is not fetched", new File(dataFolder, "localization.de.afgpack").exists());
		// The data pack is requested from the folder for the 800x480 resolution.
		assertTrue(host.requests().toString(), host.requests().contains("GET /packs/800x480/pvr/data.afgpack"));

		shadowOf(game).receiveResult(download, DownloaderActivity.RESULT_OK, null);
		Engine.waitFor(view::IsNativeInited);
		device.onSurfaceChanged(Engine.gl(), 800, 480);
		device.onDrawFrame(Engine.gl());
		// nativeInit receives the language and then the data folder, and the resize passes 800x480
		// twice.
		assertTrue(Engine.calls().toString(), Engine.called("nativeInit(en, " + dataFolder));
		assertTrue(Engine.called("nativeInitGL("));
		assertTrue(Engine.called("nativeResize(800, 480, 800, 480)"));

		// The logo hides and the loading layout appears through the UI thread, so the test waits
		// for the layout to become visible.
		view.StopLogos(true);
		Engine.waitFor(() -> game.findViewById(R.id.loading_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, game.findViewById(R.id.logo).getVisibility());
		view.SetProgressValue(40);
		Engine.waitFor(() -> ((android.widget.ProgressBar) game.findViewById(R.id.loading_progress)).getProgress() == 40);
		view.showGameLayout();
		Engine.waitFor(view::isGameViewShown);
		assertEquals(View.GONE, game.findViewById(R.id.loading_layout).getVisibility());
	}

	@Test
	@Config(qualifiers = "w470dp-h320dp-land-mdpi")
	public void aDisplaySmallerThanTheSmallestResolutionIsToldSoAndFinishes() {
		TreasuresOfMontezumaActivity game = Robolectric.buildActivity(TreasuresOfMontezumaActivity.class).setup().get();
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(game.getString(R.string.wrong_resolution_message), shadowOf(dialog).getMessage());
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
	}

	/**
	 * Pointer ids default to the point's index, 0, 1 and 2.
	 */
	private static MotionEvent event(int action, float[][] points) {
		return event(action, new int[] { 0, 1, 2 }, points);
	}

	/**
	 * The caller packs the pointer index into the action for POINTER_DOWN and POINTER_UP; ids and
	 * points must have matching lengths, one id for each point.
	 */
	private static MotionEvent event(int action, int[] ids, float[][] points) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
		}
		return MotionEvent.obtain(0, 0, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngineAtEachPointersPlace() throws Exception {
		GameView view = Engine.startGame().findViewById(R.id.game_view);
		ShadowLog.clear();
		float[][] one = { { 10, 20 } };
		float[][] two = { { 10, 20 }, { 300, 400 } };
		view.onTouchEvent(event(MotionEvent.ACTION_DOWN, one));
		// Index 1, shifted into the action, marks the second pointer as the one going down.
		view.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), two));
		view.onTouchEvent(event(MotionEvent.ACTION_MOVE, two));
		view.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), two));
		view.onTouchEvent(event(MotionEvent.ACTION_CANCEL, one));
		// Each engine call is action, x, y and pointer id, with 0 for down, 1 for up and 2 for
		// move: a move sends every pointer, a pointer up only the lifted one, and a cancel sends
		// an up for each remaining pointer followed by nativeClearTouchTracks.
		assertEquals("[nativeOnTouchEvent(0, 10, 20, 0), nativeOnTouchEvent(0, 300, 400, 1), nativeOnTouchEvent(2, 10, 20, 0), "
				+ "nativeOnTouchEvent(2, 300, 400, 1), nativeOnTouchEvent(1, 300, 400, 1), nativeOnTouchEvent(1, 10, 20, 0), "
				+ "nativeClearTouchTracks()]", Engine.calls().toString());

		ShadowLog.clear();
		float[][] three = { { 10, 20 }, { 300, 400 }, { 500, 100 } };
		float[][] firstAndThird = { { 10, 20 }, { 500, 100 } };
		// A third pointer going down reports only itself: id 2 at 500,100.
		view.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), three));
		view.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), three));
		// With the middle pointer gone, ids 0 and 2 sit at indices 0 and 1, so lifting index 1
		// must report id 2 at 500,100: the engine gets the pointer id, not the index.
		view.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new int[] { 0, 2 }, firstAndThird));
		assertEquals("[nativeOnTouchEvent(0, 500, 100, 2), nativeOnTouchEvent(1, 300, 400, 1), nativeOnTouchEvent(1, 500, 100, 2)]",
				Engine.calls().toString());
	}

	@Test
	public void backAndTypedKeysReachTheEngineAndBackDoesNotEndTheGame() throws Exception {
		TreasuresOfMontezumaActivity game = Engine.startGame();
		ShadowLog.clear();
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
			game.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
		// Idling the looper first lets any finish posted by the back key run before isFinishing is
		// checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(game.isFinishing());
		// Back arrives as its key code 4 with character 0, and KEYCODE_7 arrives as code 14 with
		// 55, the character '7'.
		assertEquals("[nativeOnKeyEvent(0, 4, 0), nativeOnKeyEvent(1, 4, 0), nativeOnKeyEvent(0, 14, 55)]", Engine.calls().toString());
	}
}
