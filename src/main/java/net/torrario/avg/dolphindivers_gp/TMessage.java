package net.torrario.avg.dolphindivers_gp;

import android.content.Context;
import android.graphics.Canvas;

// Shows a message (phase 20): its text is revealed, then it waits for a tap where the script asks.
public class TMessage {
	/**
	 * Characters revealed each tick. Skip reveals everything at once.
	 */
	private static final int CharsPerFrame = 2;
	// auto goes on this long after the message is fully shown
	private static final int AutoWait = 2000;

	public TMessageWindow meswin;
	private Avg avg;
	private boolean waitTap;
	private long revealedTime;

	public TMessage(Context context) {
		avg = (Avg) context;
		meswin = new TMessageWindow(context);
	}

	public void startMessage(boolean waitTap) {
		this.waitTap = waitTap;
		// 0 means not yet fully revealed. The time is taken at the first tick that finds it
		// revealed.
		revealedTime = 0;
		avg.setPhase(20);
	}

	public void tick() {
		meswin.reveal(avg.isSkip() ? Integer.MAX_VALUE : CharsPerFrame);
		if (meswin.isRevealed() && revealedTime == 0)
			revealedTime = avg.currentTime;
		// Goes on by itself when no tap is wanted, while skipping, or under auto 2000 ms after the
		// reveal.
		if (meswin.isRevealed() && (!waitTap || avg.isSkip() || avg.isAuto() && avg.currentTime - revealedTime >= AutoWait))
			next();
	}

	public void tap() {
		// A tap before the text is all shown does nothing.
		if (meswin.isRevealed())
			next();
	}

	private void next() {
		meswin.setKeyWait(false);
		meswin.setKeyWaitEx(false);
		avg.setPhase(10);
	}

	// the message window as it is on screen, into a canvas of the canvas' proportions
	public void renderMessageView(Canvas canvas) {
		if (meswin.getVisibility() == TMessageWindow.VISIBLE) {
			canvas.save();
			// Game canvas to this canvas: a 400-wide canvas draws at 0.5.
			float scale = canvas.getWidth() / (float) avg.tScreenStatus.canvasWidth;
			canvas.scale(scale, scale);
			meswin.draw(canvas, 0, 0);
			canvas.restore();
		}
	}
}
