/*
 * Checks the bgm, se, voice and movie commands against ShadowMediaPlayer, which AvgTestBase sets
 * to report each sound as SoundLength, 1000 ms, long. A frame is 33 ms, so frame counts give the
 * timings.
 */
package net.torrario.avg.dolphindivers_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Test;

public class SoundTest extends AvgTestBase {

	@Test
	public void bgmLoopsAndStopsWithAndWithoutFade() throws Exception {
		file("bgm/theme.snd", "sound");
		start("#bgm theme 2\n#keywait\n#bgm theme\n#keywait\n#bgm stop 500\n#keywait\n#bgm theme\n#keywait\n#bgm stop\n#keywait\n");
		until(20);
		assertEquals("bgm/theme.snd", avg.localdata.script.bgm);
		// 45 frames is about 1485 ms, inside the second of two plays; 30 more frames reach about
		// 2475 ms, past both.
		frames(45);
		// played once, and again for the second time
		assertTrue(avg.tmediaplayer.isPlaying(0));
		frames(30);
		assertFalse(avg.tmediaplayer.isPlaying(0));
		tap(400, 240);
		until(20);
		frames(100);
		// The bare #bgm theme is set to loop.
		assertTrue(avg.tmediaplayer.getPlayer(0).isLooping());
		tap(400, 240);
		until(20);
		// 8 frames, about 264 ms, into a 500 ms fade the volume is between 0 and 1; after 10 more
		// frames, about 594 ms in all, the bgm has stopped.
		frames(8);
		MediaPlayer fading = avg.tmediaplayer.getPlayer(0);
		float volume = shadowOf(fading).getLeftVolume();
		assertTrue(volume > 0 && volume < 1);
		frames(10);
		assertFalse(avg.tmediaplayer.isPlaying(0));
		tap(400, 240);
		until(20);
		assertTrue(avg.tmediaplayer.isPlaying(0));
		tap(400, 240);
		until(20);
		assertFalse(avg.tmediaplayer.isPlaying(0));
		// A stop without a fade also clears the bgm stored in the script.
		assertNull(avg.localdata.script.bgm);
	}

	@Test
	public void seWait() throws Exception {
		file("se/splash.snd", "sound");
		start("#se splash\n#se wait\nafter\n*\n");
		until(53);
		assertTrue(avg.tmediaplayer.isPlaying(1));
		// 20 frames, about 660 ms, is short of the 1000 ms sound, so #se wait still holds phase
		// 53.
		frames(20);
		assertEquals(53, avg.getPhase());
		assertEquals("after", message());
		assertFalse(avg.tmediaplayer.isPlaying(1));
	}

	@Test
	public void voicePlayedAndWaitedFor() throws Exception {
		file("voice/v001.snd", "sound");
		start("#voice v001\n#voice wait\nafter\n*\n");
		until(54);
		assertTrue(avg.tmediaplayer.isPlaying(5));
		frames(20);
		assertEquals(54, avg.getPhase());
		assertEquals("after", message());
	}

	@Test
	public void missingSoundAndMovieAreSkipped() throws Exception {
		// Neither file exists, so both commands are passed over without stopping the script.
		start("#bgm nosuch\n#movie nosuch\nafter\n*\n");
		assertEquals("after", message());
		assertFalse(avg.tmediaplayer.isPlaying(0));
	}

	@Test
	public void voiceModeOffPlaysNoVoice() throws Exception {
		file("voice/v001.snd", "sound");
		file("script/initial.src", "#voice v001\n#keywait\n");
		avg = org.robolectric.Robolectric.buildActivity(Avg.class).setup().get();
		avg.globaldata.environment.voiceMode = false;
		tap(400, 360);
		until(20);
		assertFalse(avg.tmediaplayer.isPlaying(5));
		// With voiceMode off, the voice isn't played but is still recorded in the script.
		assertEquals("v001", avg.localdata.script.getVoice());
	}

	@Test
	public void movieCompletesOrIsTapped() throws Exception {
		file("movie/op.mp4", "movie");
		start("#movie op.mp4\nafter\n*\n#movie op.mp4\nagain\n*\n");
		until(80);
		assertEquals(avg.getFilesDir() + "/movie/op.mp4", shadowOf(avg.tmovie.view).getVideoPath());
		frames(10);
		assertEquals(80, avg.getPhase());
		// Firing the completion listener ends the first movie; the second one is ended by a tap.
		shadowOf(avg.tmovie.view).getOnCompletionListener().onCompletion(null);
		assertEquals("after", message());
		tap(400, 240);
		until(80);
		tap(400, 240);
		assertEquals("again", message());
	}
}
