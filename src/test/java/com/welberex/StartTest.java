package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
		ActivityController<TreasuresOfMontezumaActivity> controller = Robolectric.buildActivity(TreasuresOfMontezumaActivity.class).setup();
		TreasuresOfMontezumaActivity game = controller.get();
		Intent download = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(DownloaderActivity.class.getName(), download.getComponent().getClassName());

		DownloaderActivity downloader = Robolectric.buildActivity(DownloaderActivity.class, download).setup().get();
		Engine.waitFor(downloader::isFinishing);
		assertEquals(DownloaderActivity.RESULT_OK, shadowOf(downloader).getResultCode());
		String dataFolder = AppData.GetPackFilesManager().GetDataFolder();
		assertTrue(new File(dataFolder, "data.afgpack").isFile());
		assertTrue(new File(dataFolder, "dataAudio.afgpack").isFile());
		assertFalse("another language's pack is not fetched", new File(dataFolder, "localization.de.afgpack").exists());

		shadowOf(game).receiveResult(download, DownloaderActivity.RESULT_OK, null);
		GameView view = game.findViewById(R.id.game_view);
		GameRenderer device = new GameRenderer(view);
		device.onSurfaceCreated(Engine.gl(), null);
		Engine.waitFor(view::IsNativeInited);
		device.onSurfaceChanged(Engine.gl(), 800, 480);
		device.onDrawFrame(Engine.gl());
		assertTrue(Engine.calls().toString(), Engine.called("nativeInit(en, " + dataFolder));
		assertTrue(Engine.called("nativeInitGL("));
		assertTrue(Engine.called("nativeResize(800, 480, 800, 480)"));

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

	private static MotionEvent event(int action, float[][] points) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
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
		view.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), two));
		view.onTouchEvent(event(MotionEvent.ACTION_MOVE, two));
		view.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), two));
		view.onTouchEvent(event(MotionEvent.ACTION_CANCEL, one));
		assertEquals("[nativeOnTouchEvent(0, 10, 20, 0), nativeOnTouchEvent(0, 300, 400, 1), nativeOnTouchEvent(2, 10, 20, 0), "
				+ "nativeOnTouchEvent(2, 300, 400, 1), nativeOnTouchEvent(1, 300, 400, 1), nativeOnTouchEvent(1, 10, 20, 0), "
				+ "nativeClearTouchTracks()]", Engine.calls().toString());
	}
}
