/*
 * A full-screen VideoView stays hidden until play finds the file through tstorage.getPath, then
 * shows and starts it and enters phase 80. Completion calls stop, which hides the view and returns
 * to phase 10.
 */
package net.torrario.avg.dolphindivers_gp;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

// Plays "movie/NAME" over the canvas (phase 80) until it completes or is tapped.
public class TMovie {
	private Avg avg;
	VideoView view;

	public TMovie(Context context) {
		avg = (Avg) context;
		view = new VideoView(context);
		avg.addContentView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		view.setVisibility(View.INVISIBLE);
		view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				stop();
			}
		});
	}

	public void play(String name) {
		String path = avg.tstorage.getPath("movie/" + name);
		if (path == null) {
			LogUtil.log("movie not found:" + name);
			// A missing movie only logs, and the phase stays as it was.
			return;
		}
		view.setVisibility(View.VISIBLE);
		view.setVideoPath(path);
		view.start();
		avg.setPhase(80);
	}

	public void stop() {
		view.stopPlayback();
		view.setVisibility(View.INVISIBLE);
		avg.setPhase(10);
	}
}
