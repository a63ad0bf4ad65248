package net.torrario.avg.dolphindivers_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's canvas: TCanvasGamma's layers and wipes, and the script's named TImageDelta layers
 * drawn after them, by level and then in their order.
 */
public class TCanvasDelta extends TCanvasGamma {
	/**
	 * The amplitude passed to setWipeShake for wipe modes 29 and up.
	 */
	private static final int ShakeAmount = 8;
	// the end of a shake that runs until stopped (tick still adds 100 to it)
	private static final long EndlessShake = Long.MAX_VALUE - 100;

	private Avg avg;
	/**
	 * layers and order always hold the same ids; order decides the drawing order within one level.
	 */
	private final Map<String, TImageDelta> layers = new HashMap<String, TImageDelta>();
	private final List<String> order = new ArrayList<String>();
	// the time each layer's shake ends (EndlessShake: until stopped)
	private final Map<String, Long> shakeEnd = new HashMap<String, Long>();
	/**
	 * When set, the finished back buffer is drawn colour-inverted.
	 */
	private boolean negative;

	public TCanvasDelta(Context context) {
		super(context);
		avg = (Avg) context;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		avg.tScreenStatus.fit(w, h);
	}

	// While a layer animates, each frame is recomposed and shown; a plain change waits for a wipe.
	@Override
	public void tick() {
		boolean anime = false;
		// A layer also counts as animating for 100 ms after its shake ends, so its last swing is
		// redrawn back to rest.
		for (Map.Entry<String, TImageDelta> e : layers.entrySet()) {
			Long end = shakeEnd.get(e.getKey());
			anime |= e.getValue().isAnimation() || (end != null && avg.currentTime < end + 100);
			e.getValue().tick(avg.currentTime);
		}
		if (anime)
			setRenewFlag();
		super.tick();
		// Outside a wipe, the back buffer goes straight to the front every frame; during a wipe,
		// the wipe does it.
		if (anime && !isWipe()) {
			canvasFore.drawBitmap(imageBack, 0, 0, null);
			invalidate();
		}
	}

	@Override
	public void drawBackBuffer() {
		super.drawBackBuffer();
		// A copy is sorted. Collections.sort is stable, so layers of the same level keep their
		// order.
		List<String> sorted = new ArrayList<String>(order);
		Collections.sort(sorted, new Comparator<String>() {
			public int compare(String a, String b) {
				return layers.get(a).getLevel() - layers.get(b).getLevel();
			}
		});
		for (String id : sorted)
			layers.get(id).render(canvasBack);
		if (negative) {
			Paint paint = new Paint();
			// Each colour channel becomes 255 minus itself, and alpha stays as it is.
			paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[] {
					-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0 })));
			Bitmap copy = imageBack.copy(Bitmap.Config.ARGB_8888, false);
			canvasBack.drawBitmap(copy, 0, 0, paint);
			// The temporary copy is freed at once, since a new one is made on every draw.
			copy.recycle();
		}
	}

	// a name of TScript's WipeNameTable runs its mode; any other name is a mask wipe over time
	public void setWipe(String name, int time) {
		for (int i = 0; i < TScript.WipeNameTable.length; i++) {
			if (TScript.WipeNameTable[i].equals(name)) {
				int mode = TScript.WipeValueTable[i];
				// Wipe modes 29 and up also shake the screen for time / FrameTime frames, at least
				// 2. A time of 500 gives 15 frames.
				if (mode >= 29)
					setWipeShake(0, ShakeAmount, Math.max(2, time / Avg.FrameTime));
				setWipe(mode, null, time);
				return;
			}
		}
		setWipe(28, name, time);
	}

	public void setNegative(boolean negative) {
		this.negative = negative;
		setWipe2(1, null, 0);
	}

	public void setLayer(String id, String image, int x, int y, float scale, int alpha, int level, boolean chr) {
		// A new id is appended to the end of the draw order; an existing id keeps its place.
		// Either way the layer is made visible.
		TImageDelta layer = layers.get(id);
		if (layer == null) {
			layer = new TImageDelta(avg, id);
			layers.put(id, layer);
			order.add(id);
		}
		layer.setCharacter(chr);
		layer.setFilename(image);
		layer.setXY(x, y);
		layer.setScale(scale);
		layer.setOpacity(alpha);
		layer.setLevel(level);
		layer.setVisible(true);
		setRenewFlag();
	}

	// each layer's parameters, as a save slot keeps them
	public List<String> getLayerParams() {
		List<String> params = new ArrayList<String>();
		for (String id : order)
			params.add(id + "=" + layers.get(id).getParam());
		return params;
	}

	// the layers of a save slot, each rebuilt from its parameters, in place of the ones shown
	public void setLayerParams(List<String> params) {
		clearLayers();
		for (String param : params) {
			// The id is the text before the first '=', so an id cannot contain one. Layers come
			// back in their saved draw order.
			String id = param.substring(0, param.indexOf('='));
			TImageDelta layer = new TImageDelta(avg, id);
			layer.setParam(param.substring(id.length() + 1));
			// a saved shake is an endless one (the only kind a layer writes), so it goes on swinging
			if (layer.isShake())
				shakeEnd.put(id, EndlessShake);
			layers.put(id, layer);
			order.add(id);
		}
	}

	public void clearLayers() {
		for (TImageDelta layer : layers.values())
			layer.destroyImage();
		layers.clear();
		order.clear();
		shakeEnd.clear();
		setRenewFlag();
	}

	public void deleteLayer(String id) {
		// An unknown id changes nothing.
		TImageDelta layer = layers.remove(id);
		if (layer != null) {
			layer.destroyImage();
			order.remove(id);
			shakeEnd.remove(id);
			setRenewFlag();
		}
	}

	public void setLayerVisible(String id, boolean visible) {
		TImageDelta layer = layers.get(id);
		if (layer != null) {
			layer.setVisible(visible);
			setRenewFlag();
		}
	}

	// the layer stays until its fade has run out
	public void hideLayer(String id) {
		TImageDelta layer = layers.get(id);
		if (layer != null)
			layer.setHide();
	}

	public void hideLayerAll(int time, long millisecond) {
		hideLayers(time, millisecond, false);
	}

	public void hideLayerAllChar(int time, long millisecond) {
		hideLayers(time, millisecond, true);
	}

	// a time fades the layers to 0 first; 0 hides them at once
	private void hideLayers(int time, long millisecond, boolean charOnly) {
		for (TImageDelta layer : layers.values()) {
			if (charOnly && !layer.isCharacter())
				continue;
			// A time of 0 hides the layers at once, with no fade.
			if (time != 0) {
				layer.setOpacity(0, time, millisecond, true);
				layer.setHide();
			} else {
				layer.setVisible(false);
			}
		}
		setRenewFlag();
	}

	public void setLayerXY(String id, int x, int y) {
		TImageDelta layer = layers.get(id);
		if (layer != null) {
			layer.setXY(x, y);
			setRenewFlag();
		}
	}

	public void setLayerAnimationMove(String id, int x, int y, int time, long millisecond, boolean apply) {
		setLayerAnimationMove(id, x, y, time, millisecond, apply, false);
	}

	public void setLayerAnimationMove(String id, int x, int y, int time, long millisecond, boolean apply, boolean offset) {
		TImageDelta layer = layers.get(id);
		if (layer == null)
			return;
		// offset moves the layer by x and y; without it, the layer moves to x and y.
		if (offset)
			layer.setMoveOffset(x, y, time, millisecond, apply);
		else
			layer.setMove(x, y, time, millisecond, apply);
	}

	public void setLayerAnimationMoveOffset(String id, int x, int y, int time, long millisecond, boolean apply) {
		setLayerAnimationMove(id, x, y, time, millisecond, apply, true);
	}

	public void setLayerAnimationMoveLoop(String id, boolean loop) {
		TImageDelta layer = layers.get(id);
		if (layer != null)
			layer.setMoveLoop(loop);
	}

	public void setLayerAnimationScale(String id, float scale, int time, long millisecond, boolean apply) {
		TImageDelta layer = layers.get(id);
		if (layer != null)
			layer.setScale(scale, time, millisecond, apply);
	}

	public void setLayerAnimationOpacity(String id, int opacity, int time, long millisecond, boolean apply) {
		TImageDelta layer = layers.get(id);
		if (layer != null)
			layer.setOpacity(opacity, time, millisecond, apply);
	}

	// x and y are the amplitudes, speed the time of one swing and time the duration (0: until
	// stopped). count is not used: the duration decides how many swings there are.
	public void setLayerShake(String id, int x, int y, int time, int count, int speed, long millisecond) {
		TImageDelta layer = layers.get(id);
		if (layer == null)
			return;
		// setShake takes y before x, and speed is passed twice.
		layer.setShake(y, x, speed, speed, time, millisecond);
		// Starting at 1000 with a time of 500, the shake ends at 1500.
		shakeEnd.put(id, time == 0 ? EndlessShake : millisecond + time);
	}

	public void stopLayerAnimationMove(String id) {
		TImageDelta layer = layers.get(id);
		if (layer != null)
			layer.stopMove();
	}

	public void stopLayerAnimationAll(String id) {
		TImageDelta layer = layers.get(id);
		if (layer == null)
			return;
		layer.stopAnimation();
		if (shakeEnd.containsKey(id))
			shakeEnd.put(id, avg.currentTime);
	}

	public void changeLayerOrder(String id, int level) {
		TImageDelta layer = layers.get(id);
		if (layer != null) {
			layer.setLevel(level);
			setRenewFlag();
		}
	}

	// last within the draw order, so it is drawn over the others of its level
	public void frontLayerOrder(String id) {
		// remove() returns false for an unknown id, so nothing is added.
		if (order.remove(id)) {
			order.add(id);
			setRenewFlag();
		}
	}

	public void backLayerOrder(String id) {
		if (order.remove(id)) {
			// Drawn first within its level.
			order.add(0, id);
			setRenewFlag();
		}
	}

	// true while any layer moves, scales or fades
	public boolean isLayerAction() {
		for (TImageDelta layer : layers.values()) {
			if (layer.isAnimation())
				return true;
		}
		return false;
	}
}
