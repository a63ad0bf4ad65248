/*
 * Network and storage work runs on a new background thread. The result is then posted back to the
 * main thread, where the phase changes and any error toast happen. A script fetch returns to the
 * phase kept by Avg.setPhaseStack, so that must be called before phase 47 starts it. count tracks
 * how many files were stored.
 */
package net.torrario.avg.dolphindivers_gp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches game files from the download server into the files folder, where TStorage finds them
 * first. start(true) (phase 90) fetches every file of the server's "files.txt"; start(false)
 * (phase 47) the script that the script status names, then goes back to the kept phase.
 */
public class TDownloadFiles2 {
	private static final String FileList = "files.txt";

	private Avg avg;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public TDownloadFiles2(Context context) {
		avg = (Avg) context;
	}

	public void start(final boolean all) {
		// A full fetch enters phase 90 at once, before the thread starts.
		if (all)
			avg.setPhase(90);
		// Read on the calling thread before the thread starts, so later changes don't affect this
		// fetch. Example: status name "ch1" gives "script/ch1.src".
		final String server = avg.settings.downloadServer;
		final String script = "script/" + avg.localdata.script.getStatus().getName() + ".src";
		new Thread(new Runnable() {
			public void run() {
				int count = 0;
				String error = null;
				try {
					List<String> files = new ArrayList<String>();
					if (all) {
						BufferedReader reader = new BufferedReader(new InputStreamReader(open(server + FileList), StandardCharsets.UTF_8));
						for (String line; (line = reader.readLine()) != null;) {
							// Each line is trimmed and blank lines are skipped.
							if (!line.trim().isEmpty())
								files.add(line.trim());
						}
						reader.close();
					} else {
						files.add(script);
					}
					for (String file : files) {
						// Each stream is closed even if storing fails. The first IOException ends
						// the loop, so count holds the files stored before it. With three files
						// and a failure on the second, count is 1.
						try (InputStream in = open(server + file)) {
							avg.tstorage.put(file, in);
						}
						count++;
					}
				} catch (IOException e) {
					error = e.toString();
				}
				finish(all, count, error);
			}
		}).start();
	}

	private static InputStream open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Ten-second limits, so a stalled connect or read ends as an IOException instead of
		// waiting without end.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		return connection.getInputStream();
	}

	private void finish(final boolean all, final int count, final String error) {
		// Posted to the main looper, so setPhase and the Toast run on the UI thread.
		handler.post(new Runnable() {
			public void run() {
				if (error != null)
					Toast.makeText(avg, "download failed:" + error, Toast.LENGTH_SHORT).show();
				if (all) {
					// Recorded even after a failure, as the number of files that did arrive.
					avg.globaldata.environment.setDownloadedFiles(count);
					avg.setPhase(10);
				} else {
					avg.setPhase(avg.getPhaseStack());
				}
			}
		});
	}
}
