/*
 * Draws in canvas coordinates using TScreenStatus's offset and magnification. onTouchEvent maps a
 * touch back by the inverse of the same transform before testing it against the same button
 * rectangles. makeSelect stores the choices and shows the view; hide clears them and hides it.
 */
package net.torrario.avg.dolphindivers_gp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

// The choices (phase 30): one button a choice, a View over the canvas. A tap on an enabled one
// hands its number to TScript.decidedSelectMenu.
public class TSelect extends View {
	private static final int ButtonWidth = 560;
	private static final int ButtonHeight = 56;
	private static final int ButtonSpace = 16;
	private static final int FontSize = 24;

	private Avg avg;
	private TScript.Select[] select;

	public TSelect(Context context) {
		super(context);
		avg = (Avg) context;
		avg.addContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setVisibility(INVISIBLE);
	}

	public void makeSelect(TScript.Select[] select) {
		this.select = select;
		setVisibility(VISIBLE);
		invalidate();
	}

	public void hide() {
		select = null;
		setVisibility(INVISIBLE);
	}

	public boolean getVisible() {
		return getVisibility() == VISIBLE;
	}

	// button i in canvas coordinates
	private RectF button(int i) {
		TScreenStatus tss = avg.tScreenStatus;
		// The column is centred: three choices make 3 * 72 - 16 = 200 pixels of height, so button
		// 0 starts at (480 - 200) / 2 = 140 and button i at 140 + 72i.
		float top = (tss.canvasHeight - select.length * (ButtonHeight + ButtonSpace) + ButtonSpace) / 2f
				+ i * (ButtonHeight + ButtonSpace);
		float left = (tss.canvasWidth - ButtonWidth) / 2f;
		return new RectF(left, top, left + ButtonWidth, top + ButtonHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (select == null)
			return;
		TScreenStatus tss = avg.tScreenStatus;
		canvas.save();
		canvas.translate(tss.left, tss.top);
		canvas.scale(tss.magnification, tss.magnification);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(FontSize);
		paint.setTypeface(Typeface.create(TCanvas.getFontFamily(), TCanvas.getFontStyle()));
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < select.length; i++) {
			RectF r = button(i);
			paint.setColor(select[i].enabled ? 0xe0203080 : 0xc0505050);
			canvas.drawRoundRect(r, 12, 12, paint);
			paint.setColor(select[i].enabled ? 0xffffffff : 0xffa0a0a0);
			// Putting the baseline a third of the font size below the centre places the text about
			// mid-button.
			canvas.drawText(select[i].caption, r.centerX(), r.centerY() + FontSize / 3f, paint);
		}
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without choices, touches pass on. With choices, every touch is consumed, including
		// misses and taps on disabled buttons.
		if (select == null)
			return false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			TScreenStatus tss = avg.tScreenStatus;
			float x = (event.getX() - tss.left) / tss.magnification;
			float y = (event.getY() - tss.top) / tss.magnification;
			for (int i = 0; i < select.length; i++) {
				if (select[i].enabled && button(i).contains(x, y)) {
					// hide nulls select, so the loop must break. Hiding before the call also keeps
					// any choices shown during decidedSelectMenu from being cleared.
					hide();
					avg.tScript.decidedSelectMenu(i);
					break;
				}
			}
		}
		return true;
	}
}
