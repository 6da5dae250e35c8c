/*
 * Drives the launcher's audio system through one long scenario: play from the audio pack, pause
 * and resume on window focus, stop, volume, a full player pool, looping, a failing source and
 * shutdown. A file-descriptor transform names each ShadowMediaPlayer data source after its offset
 * into the pack, so any player can be matched to the offset it played. Sounds are started on a
 * worker, so each step polls IsSoundPlaying or isPlaying for up to five seconds before asserting.
 */
package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.pelrovia.zge.AudioSystem;
import com.pelrovia.zge.AudioSystemEvent;
import com.welberex.stubs.LocalServer;
import com.welberex.treasuresofmontezuma3full.TreasuresOfMontezumaActivity;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The audio system's queue and players are static: this class runs one launcher only. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SoundTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The window gains or loses focus, as the window manager tells it. */
	private static void windowFocus(TreasuresOfMontezumaActivity game, boolean focus) {
		((org.robolectric.shadows.ShadowViewRootImpl) Shadow.extract(game.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(focus);
		// Idling the main looper runs the focus callbacks posted there before the caller inspects
		// the players.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void aPlayEventFromTheEnginePlaysFromTheAudioPackAndFocusPausesIt() throws Exception {
		// Each descriptor source becomes pack@ plus its offset, so a play at offset 128 is looked
		// up as pack@128.
		DataSource.setFileDescriptorTransform((fd, offset) -> "pack@" + offset);
		LocalServer host = Engine.packHost(tmp.newFolder("packs"));
		// Registering a 60-second duration for pack@128 gives the shadow player media info to
		// prepare that source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("pack@128"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		final ArrayList<MediaPlayer> started = new ArrayList<MediaPlayer>();
		// Every created player is recorded, so the test can find the one that plays and later
		// check them all.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> started.add(player));
		TreasuresOfMontezumaActivity game = Engine.startGame();
		windowFocus(game, true);
		Engine.write(new File(AppData.GetPackFilesManager().GetDataFolder(), "dataAudio.afgpack"), 4000);
		// The engine posts through the audio system's static queue; the launcher's own worker plays.
		AudioSystem audio = new AudioSystem(game);
		audio.postPlayEventNew(AudioSystemEvent.PLAY, 128, 512);
		long end = System.currentTimeMillis() + 5000;
		while (!audio.IsSoundPlaying(128) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(audio.IsSoundPlaying(128));
		MediaPlayer playing = null;
		for (MediaPlayer p : started)
			if (p.isPlaying())
				playing = p;
		// The source of the playing player is pack@128, showing that the play opened the pack
		// descriptor at the event's offset.
		assertEquals(DataSource.toDataSource("pack@128"), ((ShadowMediaPlayer) Shadow.extract(playing)).getDataSource());
		assertTrue("the engine's audio pack descriptor stays open", AppData.GetPackFilesManager().GetAssetsFileDescriptorData("dataAudio.afgpack").FD.valid());

		windowFocus(game, false);
		end = System.currentTimeMillis() + 5000;
		while (playing.isPlaying() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertFalse("focus loss pauses all", playing.isPlaying());

		// This play is posted while sounds are paused; the assertion after resume shows it is
		// dropped instead of played late.
		audio.postPlayEventNew(AudioSystemEvent.PLAY, 256, 64);
		windowFocus(game, true);
		end = System.currentTimeMillis() + 5000;
		while (!playing.isPlaying() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue("focus gain resumes all", playing.isPlaying());
		assertFalse("a play while paused is dropped", audio.IsSoundPlaying(256));

		audio.postPlayEventNew(AudioSystemEvent.PLAY, 128, 512);
		// The stop goes through the static command path and must silence every player at offset
		// 128, including the one resumed earlier.
		AudioSystem.postCommandEvent(AudioSystemEvent.STOP, 128);
		end = System.currentTimeMillis() + 5000;
		while (audio.IsSoundPlaying(128) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertFalse("stop frees every player of the offset", audio.IsSoundPlaying(128));
		assertFalse(playing.isPlaying());

		// Later plays take the volume set last; a full pool of 20 players frees a non-looped sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		audio.postSetVolumeEvent(-1, 0.25);
		audio.postPlayEventNew(AudioSystemEvent.PLAY_LOOPED, 1000, 64);
		// One looped play plus twenty plays makes 21 sounds for 20 players, so the last play
		// forces one eviction: 2000, the oldest non-looped sound, not the looped 1000.
		for (int offset = 2000; offset < 2020; offset++)
			audio.postPlayEventNew(AudioSystemEvent.PLAY, offset, 64);
		end = System.currentTimeMillis() + 5000;
		while (!audio.IsSoundPlaying(2019) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(audio.IsSoundPlaying(2019));
		assertTrue("the looped sound is kept", audio.IsSoundPlaying(1000));
		assertFalse("the oldest non-looped sound is evicted", audio.IsSoundPlaying(2000));
		// Every player still playing must report the 0.25 set before these plays.
		for (MediaPlayer p : started)
			if (p.isPlaying())
				assertEquals(0.25f, ((ShadowMediaPlayer) Shadow.extract(p)).getLeftVolume(), 0.001f);
		audio.SetSoundLoop(1000, false);
		for (MediaPlayer p : started)
			if (DataSource.toDataSource("pack@1000").equals(((ShadowMediaPlayer) Shadow.extract(p)).getDataSource()))
				assertFalse("looping off stops the player's looping", p.isLooping());

		// The IOException registered for pack@3000 makes that source fail to open; 3001 is posted
		// after it, so waiting for 3001 means 3000 has already been handled.
		ShadowMediaPlayer.addException(DataSource.toDataSource("pack@3000"), new java.io.IOException("unreadable"));
		audio.postPlayEventNew(AudioSystemEvent.PLAY, 3000, 64);
		audio.postPlayEventNew(AudioSystemEvent.PLAY, 3001, 64);
		end = System.currentTimeMillis() + 5000;
		while (!audio.IsSoundPlaying(3001) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertFalse("a sound that fails to open is not kept active", audio.IsSoundPlaying(3000));
		audio.shutdown();
		// After shutdown, every player ever created must be in the END state.
		for (MediaPlayer p : started)
			assertEquals("shutdown releases every player", ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(p)).getState());
		host.stop();
	}
}
