package net.torrario.avg.dolphindivers_gp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

// The title screen (phase 1): the image "title", the start control and, while slot 0 exists, CONTINUE;
// a tap on CONTINUE resumes slot 0, any other tap starts the game.
public class TTitleMenu {
	private Avg avg;
	private boolean visible;
	private Bitmap image;
	// CONTINUE is shown while slot 0 exists
	private boolean continueShown;

	public TTitleMenu(Context context) {
		avg = (Avg) context;
	}

	public void show() {
		visible = true;
		// Checked on each show, so a slot 0 saved meanwhile brings CONTINUE.
		continueShown = avg.tSaveLoad.exists(0);
		// Loaded once, then kept.
		if (image == null)
			image = avg.tstorage.loadImage("title");
		avg.tCanvasDelta.setWipe(1, null, 0);
	}

	public void hide() {
		visible = false;
		avg.tCanvasDelta.setWipe(1, null, 0);
	}

	public void render(Canvas canvas) {
		if (!visible)
			return;
		TScreenStatus tss = avg.tScreenStatus;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (image != null)
			canvas.drawBitmap(image, null, new RectF(0, 0, tss.canvasWidth, tss.canvasHeight), null);
		paint.setTextSize(28);
		paint.setTypeface(Typeface.create(TCanvas.getFontFamily(), TCanvas.getFontStyle()));
		paint.setTextAlign(Paint.Align.CENTER);
		String[] words = { "START", "CONTINUE" };
		for (int i = 0; i < (continueShown ? 2 : 1); i++) {
			RectF control = control(i);
			paint.setColor(0xe0203080);
			canvas.drawRoundRect(control, 12, 12, paint);
			paint.setColor(0xffffffff);
			// +10 lowers the baseline to centre the 28 px text.
			canvas.drawText(words[i], control.centerX(), control.centerY() + 10, paint);
		}
	}

	// true for a tap on CONTINUE
	public boolean isContinue(int x, int y) {
		// false without slot 0, so such a tap starts the game.
		return continueShown && control(1).contains(x, y);
	}

	// START (0), and CONTINUE (1) under it
	private RectF control(int n) {
		TScreenStatus tss = avg.tScreenStatus;
		// START is centred at 3/4 of the height (360 of 480) and CONTINUE at 430. Each is 240x60.
		float y = tss.canvasHeight * 3 / 4f + n * 70;
		return new RectF(tss.canvasWidth / 2f - 120, y - 30, tss.canvasWidth / 2f + 120, y + 30);
	}

	// offers the purchase; the billing service answers whether it was bought
	public void showPurchaseDialog() {
		new AlertDialog.Builder(avg)
				.setMessage("Buy the full game?")
				.setPositiveButton("Buy", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The answer is stored at once, bought or not.
						avg.authentication.bought = BillingService.purchase(avg.getPackageName());
						avg.authentication.save();
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}
}
