package net.torrario.avg.dolphindivers_gp;

// build settings of this game
public class Settings {
	public boolean fileExtIsImg = false;
	public int packDataType = 0;
	public int scriptLoadType = 0;
	/**
	 * The local flag array holds twice this many: the f flags, then the w flags.
	 */
	public int localFlagSize = 1000;
	public boolean adultMode = false;
	/**
	 * Opaque white as ARGB.
	 */
	public int staffRollColor = 0xffffffff;
	// the download server (a static HTTP server serving a folder)
	public String downloadServer = "http://127.0.0.1:8000/";
}
