/*
 * A serializable record of the game in play. It holds seven image-layer records, the script
 * position with its call stack, the message, voices and sounds, the local flags, and
 * TCanvasDelta's layer strings. Avg's resume reads the layer strings, the sounds and the script
 * status back after a slot loads. cleanScript replaces script and flags with fresh objects.
 */
package net.torrario.avg.dolphindivers_gp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// the state of the game in play: what a save slot holds
public class LocalData implements Serializable {

	// one TImage layer (0 background, 1 to 6 CG)
	public static class ImageData implements Serializable {
		private String fileName;
		private boolean visible;
		private int x, y;
		private int alpha;
		private float scale;
		private int xcenter, ycenter;
		private int color;
		private int priority;
		private boolean center;

		public String getFileName() { return fileName; }
		public void setFileName(String fileName) { this.fileName = fileName; }
		public boolean getVisible() { return visible; }
		public void setVisible(boolean visible) { this.visible = visible; }
		public int getX() { return x; }
		public int getY() { return y; }
		public void setX(int x) { this.x = x; }
		public void setY(int y) { this.y = y; }
		public void setXY(int x, int y) { this.x = x; this.y = y; }
		public void addX(int x) { this.x += x; }
		public void addY(int y) { this.y += y; }
		public void addXY(int x, int y) { this.x += x; this.y += y; }
		public int getAlpha() { return alpha; }
		public void setAlpha(int alpha) { this.alpha = alpha; }
		public float getScale() { return scale; }
		public void setScale(float scale) { this.scale = scale; }
		public int getXcenter() { return xcenter; }
		public int getYcenter() { return ycenter; }
		public void setXcenter(int xcenter) { this.xcenter = xcenter; }
		public void setYcenter(int ycenter) { this.ycenter = ycenter; }
		public int getColor() { return color; }
		public void setColor(int color) { this.color = color; }
		public int getPriority() { return priority; }
		public void setPriority(int priority) { this.priority = priority; }
		public void setCenter(boolean center) { this.center = center; }
	}

	public static class ScriptData implements Serializable {
		/**
		 * The current position. stack holds positions pushed for later return.
		 */
		private ScriptStatus status = new ScriptStatus();
		private List<ScriptStatus> stack = new ArrayList<ScriptStatus>();
		/**
		 * The message starts empty rather than null; the voices start as null.
		 */
		private String message = "";
		private String voice, voice2;
		/**
		 * A null sound means there is nothing to replay; resume checks each one for null.
		 */
		public String bgm, se;
		public int bgmLoop, seLoop;
		public int frameImage;
		public String saveTitle;
		private boolean autoSave = true;

		public ScriptStatus getStatus() { return status; }
		public void pushStack(ScriptStatus s) { stack.add(s); }
		/**
		 * Removes the most recent push. On an empty stack, remove(-1) throws
		 * IndexOutOfBoundsException.
		 */
		public ScriptStatus popStack() { return stack.remove(stack.size() - 1); }
		public String getMessage() { return message; }
		public void setMessage(String message) { this.message = message; }
		public String getVoice() { return voice; }
		public void setVoice(String voice) { this.voice = voice; }
		public String getVoice2() { return voice2; }
		public void setVoice2(String voice2) { this.voice2 = voice2; }
		public void setBGM(String name, int loop) { bgm = name; bgmLoop = loop; }
		public void setSE(String name, int loop) { se = name; seLoop = loop; }
		public void setFrameImage(int stage) { frameImage = stage; }
		public void setSaveTitle(String title) { saveTitle = title; }
		public boolean getAutoSave() { return autoSave; }
		public void setAutoSave(boolean autoSave) { this.autoSave = autoSave; }
	}

	// f flags, then the w flags after localFlagSize of them
	public static class Flags implements Serializable {
		private int[] local;

		/**
		 * Package-private, so flag tables are built only inside this package, here and in
		 * Avg.cleanScript.
		 */
		Flags(int size) { local = new int[size]; }
		public int getLocalFlag(int i) { return local[i]; }
		public void setLocalFlag(int i, int n) { local[i] = n; }
	}

	/**
	 * Fixed at seven entries, and the constructor fills each one, so no entry is null.
	 */
	public ImageData[] image = new ImageData[7];
	public ScriptData script = new ScriptData();
	public Flags flags;
	// TCanvasDelta's layers, each as TImageDelta.getParam gives it
	public List<String> layers = new ArrayList<String>();

	public LocalData(Settings settings) {
		for (int i = 0; i < image.length; i++)
			image[i] = new ImageData();
		// Example: with localFlagSize 1000, the table has 2000 entries, the first 1000 for f and
		// the rest for w.
		flags = new Flags(settings.localFlagSize * 2);
	}
}
