/*
 * One MediaPlayer is kept per channel, with its loop count, base volume and fade in arrays indexed
 * by channel. play resolves the file through tstorage.getPath and prepares it synchronously. A
 * timed stop only records a fade, which tick must run each frame until it releases the player.
 */
package net.torrario.avg.dolphindivers_gp;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

// Sound channels: 0 BGM, 1 SE, 5 voice. Files are played as they are stored.
public class TMediaPlayer {
	private static final int Channels = 6;

	private Avg avg;
	private final MediaPlayer[] player = new MediaPlayer[Channels];
	private final int[] loops = new int[Channels];
	private final float[] volume = new float[Channels];
	private final long[] fadeStart = new long[Channels];
	private final long[] fadeTime = new long[Channels];

	public TMediaPlayer(Context context) {
		avg = (Avg) context;
	}

	// Plays name on the channel loop times; 0 plays until stopped. flag is not used.
	public void play(final int channel, String name, boolean flag, int loop) {
		// Releases any earlier player on the channel and cancels its fade.
		stop(channel, true);
		String path = avg.tstorage.getPath(name);
		if (path == null) {
			LogUtil.log("sound not found:" + name);
			return;
		}
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(path);
			mp.prepare();
		} catch (IOException | RuntimeException e) {
			LogUtil.log("sound:" + name + ":" + e);
			// A file that fails to prepare leaves the channel empty, since it was stopped above.
			mp.release();
			return;
		}
		// Example: loop 3 plays once, then completes with 2 and then 1 left and restarts each
		// time, and at 0 releases the player, so it plays three times in all. Loop 0 uses the
		// player's own looping instead.
		loops[channel] = loop;
		mp.setLooping(loop == 0);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				if (--loops[channel] > 0) {
					mp.seekTo(0);
					mp.start();
				} else {
					stop(channel, true);
				}
			}
		});
		volume[channel] = 1;
		mp.start();
		player[channel] = mp;
	}

	public void playVoice(String name) {
		play(5, TScript.VoicePath + "/" + name + TScript.VoiceExt, false, 1);
		if (player[5] != null) {
			// The voice volume is a percentage, so 80 gives 0.8, and this also becomes the base
			// that a fade scales.
			volume[5] = avg.globaldata.environment.getVoiceVolume() / 100f;
			player[5].setVolume(volume[5], volume[5]);
		}
	}

	public void stop(int channel, boolean now) {
		fadeTime[channel] = 0;
		if (player[channel] != null) {
			player[channel].stop();
			player[channel].release();
			player[channel] = null;
		}
	}

	// fades the channel out over time (milliseconds), then stops it
	public void stop(int channel, int time) {
		if (player[channel] != null) {
			fadeStart[channel] = avg.currentTime;
			// At least 1 ms, since a fadeTime of 0 means there is no fade for tick to run.
			fadeTime[channel] = Math.max(1, time);
		}
	}

	public void stopAll() {
		for (int i = 0; i < Channels; i++)
			stop(i, true);
	}

	public boolean isPlaying(int channel) {
		return player[channel] != null;
	}

	MediaPlayer getPlayer(int channel) {
		return player[channel];
	}

	// runs the fades, each frame
	public void tick(long now) {
		for (int i = 0; i < Channels; i++) {
			if (player[i] == null || fadeTime[i] == 0)
				continue;
			// The linear fraction left: a 1000 ms fade that is 250 ms in gives 0.75 of the base
			// volume.
			float rest = 1 - (now - fadeStart[i]) / (float) fadeTime[i];
			if (rest <= 0) {
				stop(i, true);
			} else {
				player[i].setVolume(volume[i] * rest, volume[i] * rest);
			}
		}
	}
}
