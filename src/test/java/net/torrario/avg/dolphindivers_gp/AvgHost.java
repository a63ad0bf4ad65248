package net.torrario.avg.dolphindivers_gp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * The app's Android host (Robolectric): copies the game data folder -Ddata=DIR into the app's files
 * folder (the shipped assets when none is given), starts Avg, runs its frames for -Dtime=MS, taps at
 * -Dtaps=MS[@X:Y],... (canvas centre by default; MS@menu:skip or MS@menu:auto chooses that game menu item) and writes the window to -Dout=PREFIX-N.png before
 * each tap and at the end; -Dfiles=DIR then receives a copy of the app's files folder (save slots,
 * downloads). Not run by a plain "mvn test".
 */
@RunWith(RobolectricTestRunner.class)
public class AvgHost {

	@Test
	public void run() throws Exception {
		// Every sound reports 2000 ms, so completion listeners fire under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		String data = System.getProperty("data");
		if (data != null && !data.isEmpty())
			copy(new File(data), RuntimeEnvironment.getApplication().getFilesDir());
		long time = Long.parseLong(System.getProperty("time", "5000"));
		String[] taps = System.getProperty("taps", "").isEmpty() ? new String[0] : System.getProperty("taps").split(",");
		String out = System.getProperty("out", "target/avg");
		Avg avg = Robolectric.buildActivity(Avg.class).setup().get();
		int shot = 0;
		for (String tap : taps) {
			String[] a = tap.split("@");
			// Tap times count from the start, so only what is left is run: a tap at 3000 after
			// 1000 elapsed runs 2000 more. A time already past taps at once.
			run(Long.parseLong(a[0].trim()) - SystemClockTime.elapsed(avg));
			write(avg, out + "-" + (++shot) + ".png");
			// The centre of the 800x480 canvas.
			int x = 400, y = 240;
			if (a.length > 1 && a[1].startsWith("menu:")) {
				System.out.println("menu " + a[1].substring(5) + (AvgTestBase.menu(avg, a[1].substring(5)) ? " chosen" : " not open"));
				// A menu tap sends no touch.
				continue;
			} else if (a.length > 1) {
				x = Integer.parseInt(a[1].split(":")[0].trim());
				y = Integer.parseInt(a[1].split(":")[1].trim());
			}
			float m = avg.tScreenStatus.magnification;
			long now = SystemClock.uptimeMillis();
			View decor = avg.getWindow().getDecorView();
			// Canvas coordinates to view pixels, the inverse of the mapping the views use on
			// touches.
			avg.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, avg.tScreenStatus.left + x * m, avg.tScreenStatus.top + y * m, 0));
			avg.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, avg.tScreenStatus.left + x * m, avg.tScreenStatus.top + y * m, 0));
			System.out.println("tap " + tap + " phase " + avg.getPhase() + " window " + decor.getWidth() + "x" + decor.getHeight());
		}
		run(time - SystemClockTime.elapsed(avg));
		write(avg, out + "-" + (++shot) + ".png");
		String files = System.getProperty("files");
		if (files != null && !files.isEmpty())
			copy(avg.getFilesDir(), new File(files));
	}

	// runs the frame loop for ms milliseconds of the app's clock and of real time alike
	private static void run(long ms) throws InterruptedException {
		// 33 ms steps, about 30 frames a second. ms of 0 or less runs nothing.
		for (long t = 0; t < ms; t += 33) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
			// idleFor moves the looper's clock and the sleep lets real time pass as well.
			Thread.sleep(33);
		}
	}

	private static void write(Avg avg, String path) throws IOException {
		View decor = avg.getWindow().getDecorView();
		// The decor view draws every content view, the overlays included.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream stream = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("wrote " + path + " (phase " + avg.getPhase() + ", message \"" + avg.localdata.script.getMessage()
				+ "\", sound playing: bgm " + avg.tmediaplayer.isPlaying(0) + " se " + avg.tmediaplayer.isPlaying(1)
				+ " voice " + avg.tmediaplayer.isPlaying(5) + ")");
	}

	private static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File f : from.listFiles())
				copy(f, new File(to, f.getName()));
		} else {
			try (InputStream in = new FileInputStream(from)) {
				Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	// the time since the app started
	private static class SystemClockTime {
		/**
		 * -1 until the first call, which fixes the start.
		 */
		static long start = -1;

		static long elapsed(Avg avg) {
			if (start < 0)
				start = SystemClock.uptimeMillis();
			return SystemClock.uptimeMillis() - start;
		}
	}
}
