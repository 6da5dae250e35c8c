/*
 * Walks the same start path the start test checks, but prints instead of asserting. It builds the
 * launcher and its renderer, runs the downloader the launcher starts, hands the result back, then
 * moves from the logos to loading to the game view.
 */
package com.welberex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welberex.stubs.LocalServer;
import com.welberex.treasuresofmontezuma3full.TreasuresOfMontezumaActivity;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: runs the launcher on an 800x480 landscape screen with the engine stand-in and the
 * local pack host, doing only the host's part (the device's GL calls, the engine's calls back),
 * and prints what each screen shows. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartExample {

	@Test
	public void start() throws Exception {
		// The packs come from a directory made by Files.createTempDirectory instead of a JUnit
		// rule, so nothing deletes it after the run.
		LocalServer host = Engine.packHost(Files.createTempDirectory("packs").toFile());
		try {
			TreasuresOfMontezumaActivity game = Robolectric.buildActivity(TreasuresOfMontezumaActivity.class).setup().get();
			GameView view = game.findViewById(R.id.game_view);
			GameRenderer device = new GameRenderer(view);
			device.onSurfaceCreated(Engine.gl(), null);
			// The launcher starts the downloader for a result, and the same intent goes back with
			// the downloader's result code so the launcher can continue.
			Intent download = shadowOf(game).getNextStartedActivityForResult().intent;
			DownloaderActivity downloader = Robolectric.buildActivity(DownloaderActivity.class, download).setup().get();
			Engine.waitFor(downloader::isFinishing);
			ProgressBar bar = downloader.findViewById(R.id.progressBar1);
			System.out.println("[downloader] \"" + ((TextView) downloader.findViewById(R.id.progressTxt)).getText()
					+ "\", progress " + bar.getProgress() + "/" + bar.getMax() + ", requests: " + host.requests());
			shadowOf(game).receiveResult(download, shadowOf(downloader).getResultCode(), null);
			// Resize and draw come only after native init, the same order the start test uses.
			Engine.waitFor(view::IsNativeInited);
			device.onSurfaceChanged(Engine.gl(), 800, 480);
			device.onDrawFrame(Engine.gl());
			System.out.println("[logos] logo shown: " + game.findViewById(R.id.logo).isShown() + ", engine: " + Engine.calls());

			view.StopLogos(true);
			view.SetProgressValue(60);
			// The progress value reaches the bar asynchronously, so the print waits until the bar
			// shows 60.
			Engine.waitFor(() -> ((ProgressBar) game.findViewById(R.id.loading_progress)).getProgress() == 60);
			System.out.println("[loading] loading screen shown: " + game.findViewById(R.id.loading_layout).isShown()
					+ ", progress " + ((ProgressBar) game.findViewById(R.id.loading_progress)).getProgress() + "%");

			view.showGameLayout();
			Engine.waitFor(view::isGameViewShown);
			System.out.println("[game] game view shown: " + view.isGameViewShown() + ", textures "
					+ AppData.GetPackFilesManager().GetTexturesName() + ", data in " + AppData.GetPackFilesManager().GetDataFolder());
		} finally {
			// The host is stopped in finally, so a failed wait does not leave it holding its port.
			host.stop();
		}
	}
}
