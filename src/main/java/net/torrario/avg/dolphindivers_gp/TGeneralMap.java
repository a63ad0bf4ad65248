/*
 * A background bitmap plus items keyed by index in a TreeMap, drawn in ascending index order while
 * shown. The script side calls initialize, setBG and setItem, then start. start shows the map,
 * enters its phase and requests a wipe. Avg passes taps in phase 70 to tap. tap hides the map,
 * stores the chosen index in local flag 0, returns to phase 10 and jumps to the item's label.
 */
package net.torrario.avg.dolphindivers_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.Map;
import java.util.TreeMap;

// The general map (phase 70): a background and items to choose, each with its image and label.
public class TGeneralMap {
	/**
	 * The size of an item that has no image, for both drawing and hit-testing.
	 */
	private static final int ItemWidth = 120;
	private static final int ItemHeight = 60;

	private class Item {
		Bitmap image;
		int x, y;
		String label;
		boolean enabled = true;

		/**
		 * Rebuilt on every call from the image's own size, or the fallback size when there is no
		 * image.
		 */
		RectF rect() {
			return new RectF(x, y, x + (image != null ? image.getWidth() : ItemWidth),
					y + (image != null ? image.getHeight() : ItemHeight));
		}
	}

	protected Avg avg;
	/**
	 * The protected constructor lets another phase be entered by start.
	 */
	private int phase = 70;
	private Bitmap bg;
	private final Map<Integer, Item> items = new TreeMap<Integer, Item>();
	// the window each item's label stands in: its width, height and opacity
	private int windowWidth = ItemWidth, windowHeight = 28, windowAlpha = 192;
	private boolean shown;

	public TGeneralMap(Context context) {
		avg = (Avg) context;
	}

	protected TGeneralMap(Context context, int phase) {
		this(context);
		this.phase = phase;
	}

	public void initialize() {
		bg = null;
		items.clear();
		shown = false;
	}

	public void setBG(String path) {
		bg = avg.tstorage.loadImage(path);
	}

	// an item at canvas position (x, y); label is where a tap on it goes (null: the script goes on)
	public void setItem(int index, String image, int x, int y, String label) {
		Item item = new Item();
		// With no image, the item is drawn as a filled box, blue if enabled and grey if not.
		item.image = image == null ? null : avg.tstorage.loadImage(image);
		item.x = x;
		item.y = y;
		item.label = label;
		// An index that is already used is replaced.
		items.put(index, item);
	}

	public void setDisabled(int index) {
		// An unknown index is ignored.
		if (items.containsKey(index))
			items.get(index).enabled = false;
	}

	public void setEnabled(int index) {
		if (items.containsKey(index))
			items.get(index).enabled = true;
	}

	public void setWindow(int width, int height, int alpha) {
		windowWidth = width;
		windowHeight = height;
		windowAlpha = alpha;
	}

	public void start() {
		shown = true;
		avg.setPhase(phase);
		avg.tCanvasDelta.setWipe(1, null, 0);
	}

	public void render(Canvas canvas) {
		// Nothing is drawn until start sets shown; a chosen item clears it again.
		if (!shown)
			return;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (bg != null)
			canvas.drawBitmap(bg, 0, 0, null);
		paint.setTextSize(20);
		paint.setTypeface(Typeface.create(TCanvas.getFontFamily(), TCanvas.getFontStyle()));
		paint.setTextAlign(Paint.Align.CENTER);
		for (Item item : items.values()) {
			RectF r = item.rect();
			paint.setAlpha(255);
			if (item.image != null) {
				// A disabled image is drawn at alpha 96 of 255.
				canvas.drawBitmap(item.image, item.x, item.y, item.enabled ? null : grey());
			} else {
				paint.setColor(item.enabled ? 0xff3070c0 : 0xff606060);
				canvas.drawRect(r, paint);
			}
			if (item.label != null) {
				// The label window is centred under the item. Example: an imageless item at (100,
				// 50) spans 100 to 220, so the default window spans 100 to 220 across and 110 to
				// 138 down.
				RectF w = new RectF(r.centerX() - windowWidth / 2f, r.bottom, r.centerX() + windowWidth / 2f, r.bottom + windowHeight);
				// Black with the window's alpha. The default of 192 gives 0xC0000000.
				paint.setColor(windowAlpha << 24);
				canvas.drawRect(w, paint);
				paint.setColor(item.enabled ? 0xffffffff : 0xffa0a0a0);
				canvas.drawText(item.label, w.centerX(), w.centerY() + 7, paint);
			}
		}
	}

	private static Paint grey() {
		Paint paint = new Paint();
		paint.setAlpha(96);
		return paint;
	}

	// a tap on an enabled item: the map goes, local flag 0 is the item's index, and its label is run
	public void tap(int x, int y) {
		// Ascending index order, so where items overlap, the lowest index takes the tap. A miss or
		// a disabled item leaves the map shown.
		for (Map.Entry<Integer, Item> e : items.entrySet()) {
			Item item = e.getValue();
			if (item.enabled && item.rect().contains(x, y)) {
				shown = false;
				avg.localdata.flags.setLocalFlag(0, e.getKey());
				avg.setPhase(10);
				if (item.label != null)
					avg.tScript.gotoLabelorFile(item.label);
				avg.tCanvasDelta.setWipe(1, null, 0);
				return;
			}
		}
	}
}
