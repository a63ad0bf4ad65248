package net.torrario.avg.dolphindivers_gp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

// The title screen (phase 1): the image "title" and the start control; a tap starts the game.
public class TTitleMenu {
	private Avg avg;
	private boolean visible;
	private Bitmap image;

	public TTitleMenu(Context context) {
		avg = (Avg) context;
	}

	public void show() {
		visible = true;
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
		RectF start = new RectF(tss.canvasWidth / 2f - 120, tss.canvasHeight * 3 / 4f - 30,
				tss.canvasWidth / 2f + 120, tss.canvasHeight * 3 / 4f + 30);
		paint.setColor(0xe0203080);
		canvas.drawRoundRect(start, 12, 12, paint);
		paint.setColor(0xffffffff);
		paint.setTextSize(28);
		paint.setTypeface(Typeface.create(TCanvas.getFontFamily(), TCanvas.getFontStyle()));
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("START", start.centerX(), start.centerY() + 10, paint);
	}

	// offers the purchase; the billing service answers whether it was bought
	public void showPurchaseDialog() {
		new AlertDialog.Builder(avg)
				.setMessage("Buy the full game?")
				.setPositiveButton("Buy", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						avg.authentication.bought = BillingService.purchase(avg.getPackageName());
						avg.authentication.save();
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}
}
