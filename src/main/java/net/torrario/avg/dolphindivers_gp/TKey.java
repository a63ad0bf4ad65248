package net.torrario.avg.dolphindivers_gp;

// the last key pressed, cleared when a message starts
public class TKey {
	/**
	 * 0 means no key: it is the value before any key and what clearKeyCode sets.
	 */
	public int keyCode;

	public void clearKeyCode() {
		keyCode = 0;
	}
}
