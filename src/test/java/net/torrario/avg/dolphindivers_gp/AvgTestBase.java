package net.torrario.avg.dolphindivers_gp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

// Starts the real Avg in Robolectric with the test's own game data and drives it frame by frame.
@RunWith(RobolectricTestRunner.class)
public abstract class AvgTestBase {
	/**
	 * Every sound the media player shadow plays lasts this many milliseconds, about 30 frames of
	 * 33 ms.
	 */
	static final int SoundLength = 1000;

	Avg avg;

	@Before
	public void host() {
		// Gives every data source the same length and no preparation delay, so sounds start at
		// once and end after SoundLength.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(SoundLength, 0));
	}

	// a game data file, as a download or the host puts it into the files folder
	static void file(String path, String text) throws IOException {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
		// Parent folders such as script/ must exist before the stream can be opened.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	// a one-colour image file of the game data
	static void image(String path, int width, int height, int color) throws IOException {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	// the colour the window shows at (x, y)
	int pixel(int x, int y) {
		View decor = avg.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// Alpha is forced to opaque, so results compare directly with the opaque colour constants
		// of the tests.
		return bitmap.getPixel(x, y) | 0xff000000;
	}

	// starts the app with this initial script and taps the title
	Avg start(String initialScript) throws IOException {
		file("script/initial.src", initialScript);
		// The script file has to be written before the activity is built. setup() runs create,
		// start and resume, and two frames let the title come up.
		avg = Robolectric.buildActivity(Avg.class).setup().get();
		frames(2);
		// This is the title point the tests use to start the script; the resume tests tap (400,
		// 430) to continue slot 0 instead.
		tap(400, 360);
		return avg;
	}

	// the MENU key, then the item of this title, as far as the app lets its menu open
	static boolean menu(Avg avg, String title) {
		Menu menu = new RoboMenu(avg);
		avg.onCreateOptionsMenu(menu);
		// Returns false when the app keeps its menu shut, as on the title or after #menu off.
		if (!avg.onPrepareOptionsMenu(menu))
			return false;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equalsIgnoreCase(title))
				return avg.onOptionsItemSelected(menu.getItem(i));
		}
		return false;
	}

	void frames(int n) {
		for (int i = 0; i < n; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
	}

	void tap(int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		// Down and up land on the same point 10 ms apart, then one frame lets the app handle them.
		MotionEvent up = MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0);
		avg.dispatchTouchEvent(down);
		avg.dispatchTouchEvent(up);
		frames(1);
	}

	// runs frames until the phase is reached, at most 10 seconds of frames
	void until(int phase) {
		// Stops quietly after 300 frames (about 10 s); callers check the phase themselves where it
		// matters.
		for (int i = 0; i < 300 && avg.getPhase() != phase; i++)
			frames(1);
	}

	// whether the colour is seen at both points within eight frames, as a shaking layer swings
	boolean swings(int color, int x1, int x2, int y) {
		boolean first = false, second = false;
		// Eight frames are about 264 ms of the swing.
		for (int i = 0; i < 8; i++) {
			frames(1);
			first |= pixel(x1, y) == color;
			second |= pixel(x2, y) == color;
		}
		return first && second;
	}

	// a message is shown: runs until it waits for the tap, and gives its text
	String message() {
		until(20);
		// Another 60 frames, about 2 s, pass before the text is read. No tap is sent, so the
		// script still stays on this message.
		frames(60);
		return avg.localdata.script.getMessage();
	}
}
