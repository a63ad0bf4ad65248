package net.torrario.avg.dolphindivers_gp;

import java.io.Serializable;

// A script position: the script's name (bare, as given to TScript.loadScript) and its line.
// name2 is the script of the last save point.
public class ScriptStatus implements Serializable {
	/**
	 * null until set.
	 */
	public String name;
	public String name2;
	/**
	 * The line within the script.
	 */
	public int counter;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setName2(String name2) {
		this.name2 = name2;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}
}
