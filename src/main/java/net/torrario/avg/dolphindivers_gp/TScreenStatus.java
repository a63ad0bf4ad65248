package net.torrario.avg.dolphindivers_gp;

// The game is drawn on an 800x480 canvas; the surface is that canvas fitted into the view.
public class TScreenStatus {
	public int canvasWidth = 800;
	public int canvasHeight = 480;
	public float canvasScale = 1;
	public int left;
	public int top;
	public int surfaceWidth = canvasWidth;
	public int surfaceHeight = canvasHeight;
	public float magnification = 1;

	public void fit(int viewWidth, int viewHeight) {
		// The smaller ratio keeps the whole canvas inside the view: 1600x1200 gives 2, a 1600x960
		// surface and top 120.
		magnification = Math.min(viewWidth / (float) canvasWidth, viewHeight / (float) canvasHeight);
		surfaceWidth = (int) (canvasWidth * magnification);
		surfaceHeight = (int) (canvasHeight * magnification);
		left = (viewWidth - surfaceWidth) / 2;
		top = (viewHeight - surfaceHeight) / 2;
	}
}
