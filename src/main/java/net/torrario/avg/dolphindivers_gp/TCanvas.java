package net.torrario.avg.dolphindivers_gp;

import android.graphics.Typeface;

// the font every text of the game is drawn in
public class TCanvas {
	/**
	 * Used in the typeface that TGeneralMap builds for its labels.
	 */
	public static Typeface getFontFamily() {
		return Typeface.DEFAULT;
	}

	public static int getFontStyle() {
		return Typeface.NORMAL;
	}
}
