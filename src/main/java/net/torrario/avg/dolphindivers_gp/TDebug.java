package net.torrario.avg.dolphindivers_gp;

// debug read-out; avg.tDebug stays null unless a debug build sets it
public class TDebug {
	/**
	 * Empty until set.
	 */
	public String debugString = "";
}
