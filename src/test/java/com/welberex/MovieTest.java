/*
 * Robolectric tests for movie playback from a pack. The game view starts MoviePlayerActivity,
 * which plays a byte range of the pack through the shadow media player and shows subtitles. It
 * ignores touches for the first five seconds and finishes on a later touch, on completion, or at
 * once when the pack is missing. setUp maps every file-descriptor source to 'pack@' plus its
 * offset, so each test registers media info for the range it plays.
 */
package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.welberex.mediaplayer.MoviePlayerActivity;
import com.welberex.mediaplayer.MoviesSubtitleItem;
import com.welberex.mediaplayer.VideoViewPatched;
import com.welberex.stubs.LocalServer;
import com.welberex.treasuresofmontezuma3full.TreasuresOfMontezumaActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MovieTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private LocalServer host;
	private TreasuresOfMontezumaActivity game;
	private GameView view;

	@Before
	public void setUp() throws Exception {
		ShadowLog.clear();
		// A pack read at offset 100 becomes the source 'pack@100', the key the addMediaInfo calls
		// below use.
		DataSource.setFileDescriptorTransform((fd, offset) -> "pack@" + offset);
		host = Engine.packHost(tmp.newFolder("packs"));
		game = Engine.startGame();
		view = game.findViewById(R.id.game_view);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Creates the named pack in the pack files manager's data folder, where the player looks packs
	 * up by name.
	 */
	private File packInDataFolder(String name) throws Exception {
		File pack = new File(AppData.GetPackFilesManager().GetDataFolder(), name);
		Engine.write(pack, 4000);
		return pack;
	}

	@Test
	public void aMoviePlaysARangeOfAPackWithItsSubtitlesAndClosesOnTouchAfterFiveSeconds() throws Exception {
		File pack = packInDataFolder("dataMovies.afgpack");
		// Media of 20000 ms at offset 100, so playback outlasts the test.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("pack@100"), new ShadowMediaPlayer.MediaInfo(20000, 0));
		ArrayList<MoviesSubtitleItem> subtitles = new ArrayList<MoviesSubtitleItem>();
		MoviesSubtitleItem line = new MoviesSubtitleItem();
		line.text = "Long ago...";
		line.start = 1;
		// Start 1 and end 8 bracket the moment two seconds in when the subtitle text is checked.
		line.end = 8;
		subtitles.add(line);

		view.PlayMovieFromPack("dataMovies.afgpack", 100, 2000, subtitles, 0.5f);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.IsMoviePlaying());
		Intent intent = shadowOf(game).getNextStartedActivity();
		org.robolectric.android.controller.ActivityController<MoviePlayerActivity> controller = Robolectric.buildActivity(MoviePlayerActivity.class, intent).setup();
		MoviePlayerActivity player = controller.get();
		VideoViewPatched video = player.findViewById(R.id.video_view);
		// Advances the clock 2 s, so the video is playing and the subtitle poll has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(video.isPlaying());
		assertEquals("Long ago...", ((TextView) player.findViewById(R.id.subtitle_text_view)).getText().toString());
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse("a touch before 5 s is ignored", player.isFinishing());
		// Another 4 s puts playback past five seconds, so the second touch finishes the activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(player.isFinishing());
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// After destroy no task stays scheduled on the main looper.
		assertEquals("the subtitle poll ends with the player", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void theMovieClosesOnCompletionAndAtOnceWithoutItsPack() throws Exception {
		File pack = packInDataFolder("dataMovies.afgpack");
		// Media of 1000 ms, so 1.5 s of clock passes its completion.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("pack@0"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Intent intent = new Intent().putExtra("packName", "dataMovies.afgpack").putExtra("offset", 0).putExtra("size", 1000)
				.putParcelableArrayListExtra("subtitles", new ArrayList<MoviesSubtitleItem>());
		MoviePlayerActivity player = Robolectric.buildActivity(MoviePlayerActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue("completion closes", player.isFinishing());

		// The same intent naming a pack that is not in the data folder finishes during setup.
		intent.putExtra("packName", "absent.afgpack");
		assertTrue(Robolectric.buildActivity(MoviePlayerActivity.class, intent).setup().get().isFinishing());
	}
}
