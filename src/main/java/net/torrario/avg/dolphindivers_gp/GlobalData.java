/*
 * A serializable holder for what lasts across games: the player's settings in Environment and the
 * game-wide flag tables in Flags. Avg keeps one instance. Because the nested objects are
 * serializable too, the whole graph can be written as one unit.
 */
package net.torrario.avg.dolphindivers_gp;

import java.io.Serializable;

// what is kept across games: the player's settings and the game-wide flags
public class GlobalData implements Serializable {

	public static class Environment implements Serializable {
		boolean effectMode = true;
		boolean skipMode = false;
		boolean vibrationMode = true;
		boolean voiceMode = true;
		int voiceVolume = 100;
		/**
		 * Set by TDownloadFiles2 to the number of files a full fetch stored.
		 */
		private int downloadedFiles;

		public boolean getEffectMode() { return effectMode; }
		public boolean getSkipMode() { return skipMode; }
		public boolean getVibrationMode() { return vibrationMode; }
		public boolean getVoiceMode() { return voiceMode; }
		public int getVoiceVolume() { return voiceVolume; }
		public int getDownloadedFiles() { return downloadedFiles; }
		public void setDownloadedFiles(int n) { downloadedFiles = n; }
	}

	public static class Flags implements Serializable {
		/**
		 * Fixed-size tables with no checks: an index outside them throws
		 * ArrayIndexOutOfBoundsException.
		 */
		private int[] global = new int[1000];
		private boolean[] titleMenu = new boolean[100];
		private boolean[] kidoku = new boolean[10000];
		private boolean[] album = new boolean[1000];
		private boolean[] memory = new boolean[100];
		// one bit per choice made, by select number
		private int[] select = new int[1000];

		public int getGlobalFlag(int i) { return global[i]; }
		public void setGlobalFlag(int i, int n) { global[i] = n; }
		public boolean getTitleMenuFlag(int i) { return titleMenu[i]; }
		public void setTitleMenuFlag(int i, boolean b) { titleMenu[i] = b; }
		public boolean getKidokuFlag(int i) { return kidoku[i]; }
		public void setKidokuFlag(int i, boolean b) { kidoku[i] = b; }
		public boolean getAlbumFlag(int i) { return album[i]; }
		public void setAlbumFlag(int i, boolean b) { album[i] = b; }
		public boolean getMemoryFlag(int i) { return memory[i]; }
		public void setMemoryFlag(int i, boolean b) { memory[i] = b; }
		public int getSelectFlag(int no) { return select[no]; }
		/**
		 * Example: addSelectFlag(3, 2) sets value 4 in select[3]. An int shift uses only the low
		 * five bits of index, so 33 acts like 1.
		 */
		public void addSelectFlag(int no, int index) { select[no] |= 1 << index; }
	}

	public Environment environment = new Environment();
	public Flags flags = new Flags();
}
