/*
 * Covers the whole activity and draws the message in canvas coordinates, scaled and offset by
 * TScreenStatus, with the picture's shake applied. The text is one string plus a count of revealed
 * characters. TMessage advances the count through reveal and asks isRevealed, while each draw
 * wraps only the revealed prefix. Every setter invalidates so the view redraws. The whole window
 * is drawn through one alpha layer, so a fade dims frame, face and text together.
 */
package net.torrario.avg.dolphindivers_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The message window, a View over the canvas. Modes: 0 window (at the bottom, framed by the image
 * "frame" + the stage of localdata.script.setFrameImage), 2 window2 (the same window at the top), 1,
 * 3, 4 and 5 novel (the text over the whole screen, darkened each a little more).
 */
public class TMessageWindow extends View {
	private static final int DefaultFontSize = 24;
	private static final int WindowHeight = 150;
	private static final int Margin = 20;
	/**
	 * Alpha of the black cover for each mode: mode 3 lays 160 of 255 over the picture. The slots
	 * for modes 0 and 2 are not read.
	 */
	private static final int[] NovelDarkness = { 0, 128, 0, 160, 192, 224 };

	private Avg avg;
	private int mode;
	private String text = "";
	/**
	 * Characters of text revealed so far, from 0 up to its length.
	 */
	private int shown;
	private boolean keyWait;
	private boolean keyWaitEx;
	private int fontSize = DefaultFontSize;
	private int alpha = 255;
	private int shakeX, shakeY;
	private String faceName;
	private Bitmap face;
	private int faceX = -1, faceY = -1;
	/**
	 * The stage that frame was loaded for; draw reloads the image only when the script's stage
	 * differs.
	 */
	private int frameStage = -1;
	private Bitmap frame;

	public TMessageWindow(Context context) {
		super(context);
		avg = (Avg) context;
		avg.addContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setVisibility(INVISIBLE);
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
		clearString();
	}

	private boolean isNovel() {
		return mode == 1 || mode >= 3;
	}

	public void setVisible(boolean visible) {
		setVisibility(visible ? VISIBLE : INVISIBLE);
		alpha = 255;
		invalidate();
	}

	public void setAlpha(int alpha) {
		this.alpha = Math.max(0, Math.min(255, alpha));
		invalidate();
	}

	// shows or hides the window with TCanvasGamma's wipe modes 3 and 4
	public void fadeVisible(boolean visible) {
		if (visible) {
			setVisible(true);
			setAlpha(0);
		}
		avg.tCanvasDelta.setWipe2(visible ? 3 : 4, null, 0);
	}

	public void setString(String string) {
		addString(string, 0);
	}

	// the whole text; the part from offset on is revealed anew
	public void addString(String string, int offset) {
		text = string;
		// Example: the text "Hello world" with offset 6 shows "Hello " at once and then reveals
		// "world" a few characters each frame.
		shown = offset;
		setVisible(true);
	}

	public void clearString() {
		text = "";
		shown = 0;
		invalidate();
	}

	public void setCR() {
		text = text + "\n";
		// The new line break shows at once instead of being revealed.
		shown = text.length();
		invalidate();
	}

	void reveal(int count) {
		if (shown < text.length()) {
			// Counted in long so that a skip's Integer.MAX_VALUE cannot overflow; the count stops
			// at the text length.
			shown = (int) Math.min(text.length(), (long) shown + count);
			invalidate();
		}
	}

	boolean isRevealed() {
		return shown >= text.length();
	}

	public void setKeyWait(boolean keyWait) {
		this.keyWait = keyWait;
		invalidate();
	}

	// a key wait that shows no marker
	public void setKeyWaitEx(boolean keyWaitEx) {
		this.keyWaitEx = keyWaitEx;
		invalidate();
	}

	public void setFontSize(int size) {
		fontSize = size == 0 ? DefaultFontSize : size;
		invalidate();
	}

	// lines of text the window holds
	public int getWindowLineCount() {
		return (WindowHeight - Margin * 2) / (fontSize * 5 / 4);
	}

	// the face image "face/NAME.img" beside the text, or at (x, y); "clear" takes it away
	public void setFaceWindow(String name) {
		setFaceWindow(name, -1, -1);
	}

	public void setFaceWindow(String name, int x, int y) {
		faceName = "clear".equals(name) ? null : name;
		face = faceName == null ? null : avg.tstorage.loadImage("face/" + faceName + ".img");
		faceX = x;
		faceY = y;
		invalidate();
	}

	// called every frame with the shake of the picture
	public void render(int x, int y) {
		if (x != shakeX || y != shakeY) {
			shakeX = x;
			shakeY = y;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		TScreenStatus tss = avg.tScreenStatus;
		canvas.save();
		canvas.translate(tss.left, tss.top);
		canvas.scale(tss.magnification, tss.magnification);
		draw(canvas, shakeX, shakeY);
		canvas.restore();
	}

	// draws the window in canvas coordinates
	void draw(Canvas canvas, int dx, int dy) {
		TScreenStatus tss = avg.tScreenStatus;
		// One layer for the whole window, restored at the end of draw.
		canvas.saveLayerAlpha(0, 0, tss.canvasWidth, tss.canvasHeight, alpha);
		canvas.translate(dx, dy);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		RectF area;
		if (isNovel()) {
			area = new RectF(0, 0, tss.canvasWidth, tss.canvasHeight);
			// The darkness goes into the alpha byte of black, so 160 becomes 0xa0000000.
			paint.setColor(NovelDarkness[mode] << 24);
			canvas.drawRect(area, paint);
		} else {
			// Mode 2 sits at the top; the others sit at the bottom, from y 330 on a 480-high
			// canvas.
			int top = mode == 2 ? 0 : tss.canvasHeight - WindowHeight;
			area = new RectF(0, top, tss.canvasWidth, top + WindowHeight);
			int stage = avg.localdata.script.frameImage;
			if (stage != frameStage) {
				frameStage = stage;
				frame = avg.tstorage.loadImage("frame" + stage);
			}
			if (frame != null) {
				canvas.drawBitmap(frame, null, area, null);
			} else {
				// Without a frame image, a translucent dark blue panel is drawn instead.
				paint.setColor(0xc0000040);
				canvas.drawRect(area, paint);
			}
		}
		float left = area.left + Margin;
		if (face != null) {
			if (faceX >= 0) {
				canvas.drawBitmap(face, faceX, faceY, null);
			} else {
				// A square 110 wide at the left of the window. The text then starts 130 further
				// right, which leaves a margin's gap.
				canvas.drawBitmap(face, null, new Rect((int) left, (int) area.top + Margin,
						(int) left + WindowHeight - Margin * 2, (int) area.bottom - Margin), null);
				left += WindowHeight - Margin;
			}
		}
		paint.setColor(0xffffffff);
		paint.setTextSize(fontSize);
		paint.setTypeface(Typeface.create(TCanvas.getFontFamily(), TCanvas.getFontStyle()));
		List<String> lines = wrap(text.substring(0, shown), paint, area.right - Margin - left);
		float lineHeight = fontSize * 5 / 4f;
		float y = area.top + Margin + fontSize;
		for (String line : lines) {
			canvas.drawText(line, left, y, paint);
			y += lineHeight;
		}
		// After the loop, y is one line below the last baseline. The downward triangle therefore
		// sits 8 pixels after the last line and ends on its baseline.
		if (keyWait && !keyWaitEx && isRevealed()) {
			String last = lines.isEmpty() ? "" : lines.get(lines.size() - 1);
			float x = left + paint.measureText(last) + 8;
			Path marker = new Path();
			marker.moveTo(x, y - lineHeight - fontSize / 2f);
			marker.lineTo(x + fontSize / 2f, y - lineHeight - fontSize / 2f);
			marker.lineTo(x + fontSize / 4f, y - lineHeight);
			canvas.drawPath(marker, paint);
		}
		canvas.restore();
	}

	private static List<String> wrap(String text, Paint paint, float width) {
		List<String> lines = new ArrayList<String>();
		// The -1 keeps a trailing empty line, so a closing line break moves the marker onto a new
		// line.
		for (String line : text.split("\n", -1)) {
			while (line.length() > 1) {
				// At least one character per line, so a glyph wider than the width still moves on.
				// The loop ends once the rest fits, and lines of 0 or 1 characters go in whole.
				int n = Math.max(1, paint.breakText(line, true, width, null));
				if (n >= line.length())
					break;
				lines.add(line.substring(0, n));
				line = line.substring(n);
			}
			lines.add(line);
		}
		return lines;
	}
}
