/*
 * start reads staff.txt without its # lines, hides the message window and enters phase 60. render
 * is called each frame; it draws the lines by the uptime since start and turns rolling off once
 * the time has passed.
 */
package net.torrario.avg.dolphindivers_gp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

// The staff roll (phase 60): the lines of "staff.txt" scroll up the canvas in one colour over a time.
public class TStaffRoll {
	private static final int FontSize = 24;
	private static final int LineHeight = 36;

	private Avg avg;
	private List<String> lines = new ArrayList<String>();
	private int color;
	private long startTime;
	private long time;
	private boolean rolling;

	public TStaffRoll(Context context) {
		avg = (Avg) context;
	}

	public void start(int color, int time) {
		lines.clear();
		List<String> text = avg.tstorage.loadText("staff.txt");
		if (text != null) {
			for (String line : text) {
				if (!line.startsWith("#"))
					lines.add(line);
			}
		}
		// Forced opaque, so 0x00ffff becomes 0xff00ffff.
		this.color = color | 0xff000000;
		// At least 1 ms, because render divides by it.
		this.time = Math.max(1, time);
		startTime = SystemClock.uptimeMillis();
		rolling = true;
		avg.tMessage.meswin.setVisible(false);
		avg.setPhase(60);
	}

	public boolean isRolling() {
		return rolling;
	}

	// draws this frame of the roll; true while it rolls
	public boolean render(Canvas canvas) {
		if (!rolling)
			return false;
		long elapsed = SystemClock.uptimeMillis() - startTime;
		if (elapsed >= time) {
			rolling = false;
			return false;
		}
		TScreenStatus tss = avg.tScreenStatus;
		// The first baseline starts a font size below the bottom and rises by the canvas height
		// plus the text's height over the time. For example, 10 lines over 10000 ms rise 840, so
		// at 5000 ms y is 504 - 420 = 84.
		float y = tss.canvasHeight + FontSize - elapsed * (tss.canvasHeight + lines.size() * LineHeight) / (float) time;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(FontSize);
		paint.setTypeface(Typeface.create(TCanvas.getFontFamily(), TCanvas.getFontStyle()));
		paint.setTextAlign(Paint.Align.CENTER);
		for (String line : lines) {
			canvas.drawText(line, tss.canvasWidth / 2f, y, paint);
			y += LineHeight;
		}
		return true;
	}
}
