/*
 * Runs a line-based adventure script. loadScript reads a file into scriptSource, and each tick
 * call walks it from scriptCounter. analysis sorts the current line into blank, a ';' or '.'
 * comment, a '#' command split into lowercase tokens in scriptCommand, or a block of message text.
 * tick hands each command to the canvas, media player, message window, flag store, save system or
 * selection menu, and stops when a command or message must wait; the next tick resumes from
 * scriptCounter. #if/#else/#endif, labels, next, call and return work by moving scriptCounter or
 * loading another file, and conditions are evaluated by splitting the expression into a tree and
 * folding it over two stacks.
 */
package net.torrario.avg.dolphindivers_gp;

import android.content.Context;
import android.os.Vibrator;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// script analyse
public class TScript {
	
	/**
	 * Line kinds returned by analysis; tick acts only on SCommand and the four message kinds, so
	 * ScNone and ScComment lines are passed over.
	 */
	private static final int ScNone = 0;
	private static final int ScComment = 1;
	private static final int SCommand = 2;
	private static final int ScMessage = 3;
	private static final int ScMessageNoWait = 4;
	private static final int ScMessageAdd = 5;
	private static final int ScMessageAddNoWait = 6;

	/**
	 * Set from the second character of a '*' terminator line: '*+' gives MessageEndCodeContinue,
	 * any other '*' line gives MessageEndCodeNormal.
	 */
	private static final int MessageEndCodeNormal = 0;
	private static final int MessageEndCodeContinue = 1;

	private static final int SaveTitleLength = 18;

	/**
	 * Capacity of both expression stacks; traverseTree pushes every tree node at once, so an
	 * expression with more than 64 nodes throws ArrayIndexOutOfBoundsException.
	 */
	private static final int StackSize = 64;

	/**
	 * How analysisFlag classifies a flag token and how getFlag and setFlag route it; FlagTypeValue
	 * means the index field is itself the value, and writes to it are dropped.
	 */
	private static final int FlagTypeGlobal = 0;
	private static final int FlagTypeTitleMenu = 1;
	private static final int FlagTypeLocal = 2;
	private static final int FlagTypeLocal2 = 3;
	private static final int FlagTypeValue = 4;

	// file path
	private static final String InitialScriptFileName = "initial";
	/**
	 * Asset paths are built as folder + name + extension, e.g. "#bgm town" plays bgm/town.snd.
	 */
	private static final String ScriptPath = "script/";
	private static final String ScriptExt = ".src";
	private static final String BGPath = "bg/";
	/**
	 * Not final because the constructor switches the BG and CG extensions to ".img" when the
	 * settings ask for it.
	 */
	private String BGExt = ".jpg";
	private static final String CGPath = "cg/";
	private String CGExt = ".png";
	private static final String EVPath = "ev/";
	public static final String BGMPath = "bgm/";
	public static final String BGMExt = ".snd";
	private static final String SEPath = "se/";
	private static final String SEExt = ".snd";
	public static final String VoicePath = "voice";
	public static final String VoiceExt = ".snd";

	/**
	 * Milliseconds of vibration used by select, fselect, map start, map0 and map1.
	 */
	private static final int VibrateCount = 500;

	// variable flag
	private boolean syncWait;
	/**
	 * One wait flag per index in each array, all cleared by every successful loadScript.
	 */
	private boolean[] moveWait = new boolean[7];
	private boolean[] zoomWait = new boolean[7];
	private boolean[] alphaWait = new boolean[7];
	private boolean animationSet = false;

	private int messageEndCode;
	/**
	 * Base index into the global read flags for this script, or -1 when it has no #kidoku line;
	 * message number i uses flag kidokuOffset + i.
	 */
	private int kidokuOffset;
	/**
	 * Line numbers just after each '*' terminator line; once analysis has consumed a message,
	 * scriptCounter equals one of these, which is how tick finds that message's number i.
	 */
	private int[] kidokuPointerList;

	// change flag
	private boolean scriptLoadingFlag;

	// script data
	private List<String> scriptSource;

	/**
	 * Index of the next line analysis will read; each analysis call moves it past everything it
	 * consumed.
	 */
	private int scriptCounter;
	/**
	 * scriptCounter as it was before the current line was analysed, so save points record the
	 * command line itself and loading runs that command again.
	 */
	private int scriptCounterSave;
	private int loadErrorCounter;

	private String loadFileName;

	/**
	 * Tokens of the last '#' line, lowercased, with scriptCommand[0] the command name.
	 */
	private String[] scriptCommand;
	/**
	 * Text lines of the last message block, filled by analysis and read by tick.
	 */
	private List<String> scriptmessage = new ArrayList<String>();

	/**
	 * Absolute System.currentTimeMillis() deadline set by #wait and #wait2.
	 */
	public long scriptWaitTimer;
	/**
	 * Line number and raw text of the last '#' line, joined by a newline.
	 */
	public String analysedScript;

	// color table
	private static final String[] ColorNameTable = { "black", "blue", "gray",
			"green", "red", "white", "yellow", "purple", "aqua" };
	/**
	 * Matched by index to ColorNameTable.
	 */
	private static final int[] ColorValueTable = { 0xff000000, 0xff0000ff,
			0xff808080, 0xff00ff00, 0xffff0000, 0xffffffff, 0xffffff00,
			0xffff00ff, 0xff00ffff };

	// wipe table
	static final String[] WipeNameTable = { "flash", "fade", "htblind",
			"hbblind", "vlblind", "vrblind", "ttob", "btot", "ltor", "rtol",
			"hin", "hout", "vin", "vout", "hshutter", "vshutter", "boxin",
			"boxout", "rrotate", "lrotate", "scrollup", "scrolldown",
			"scrollleft", "scrollright", "shake", "shakev", "shakeh" };
	/**
	 * Codes matched by index to WipeNameTable, e.g. "fade" at index 1 maps to 2.
	 */
	static final int[] WipeValueTable = { 1, 2, 5, 6, 7, 8, 9, 10, 11,
			12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 29, 30,
			31 };

	/**
	 * One choice built by setSelectMenu: label is the jump target, caption the text line, index
	 * the choice's position among all choices before hidden ones were dropped, enabled whether it
	 * may be picked.
	 */
	class Select {
		public String label;
		public String caption;
		public byte index;
		public boolean enabled;
	}

	/**
	 * Result of analysisFlag: which store type selects and which slot index names, or the literal
	 * value itself for FlagTypeValue.
	 */
	class FlagParam {
		int type;
		int index;
	}

	/**
	 * Expression tree node; a leaf holds an operand, an inner node an operator or "neg", "!" or
	 * "~", with the operand after it in right and, for binary operators, the operand before it in
	 * left.
	 */
	class Node {
		String expression;
		Node left;
		Node right;
	}

	/**
	 * Split point found by getLowestPriorityOperatorPos: character position, operator length, and
	 * 0 for a binary operator or 1, 2, 3 for unary minus, '!' and '~'.
	 */
	class Operator {
		int pos;
		int size;
		int operator;
	}

	/**
	 * Selection id set by #setselect and used by decidedSelectMenu when recording the choice in
	 * the global select flags.
	 */
	public int selectNo;
	private Select[] select;

	// expression stack
	private int stackPolishPointer;
	private int stackTreePointer;
	/**
	 * Tree nodes pushed in preorder by traverseTree and popped last-first during evaluation.
	 */
	private String[] stackTree = new String[StackSize];
	/**
	 * Operand stack for evaluation; each operator replaces its operands with one result.
	 */
	private int[] stackPolish = new int[StackSize];

	/**
	 * Script name captured before each line is analysed, paired with scriptCounterSave for save
	 * points.
	 */
	private String scriptNameSave;

	/**
	 * Owning activity, through which every subsystem is reached.
	 */
	private Avg avg;

	// animation hash
	private final Map<String, TPoint> ShowLayerMap = new HashMap<String, TPoint>() {
		{
			// xy
			put("notime", new TPoint(0, 0));
			put("fade", new TPoint(0, 0));
			// Start offset for #layer show and, negated, the move for #layer hide; "→" starts the
			// layer 200 px left of its target, so it slides right.
			put("→", new TPoint(-200, 0));
			put("←", new TPoint(200, 0));
			put("↓", new TPoint(0, -150));
			put("↑", new TPoint(0, 150));
			put("→→", new TPoint(-30, 0));
			put("←←", new TPoint(30, 0));
			put("↓↓", new TPoint(0, -20));
			put("↑↑", new TPoint(0, 20));
			put("fall", new TPoint(0, 0));
		}
	};

	// excg animation xy
	private static final int[] excgvx = { 0, -200, 200, 0, 0, -30, 30, 0, 0, 0 };
	private static final int[] excgvy = { 0, 0, 0, -150, 150, 0, 0, -20, 20,
			-300 };

	// random wipe
	private static final String[] RandomWipe = { "rule_blind",
			"rule_y_blind", "rule_center", "rule_y_center", "rule_top",
			"rule_bottom", "rule_right", "rule_right2", "rule_right3",
			"rule_left", "rule_left2", "rule_left3", "rule_circle",
			"rule_circle2", "rule_circle3", "rule_clock", "rule_clock2",
			"rule_fractal", "rule_kousi", "rule_kousi2", "rule_light",
			"rule_light2", "rule_rotate", "rule_hex", "rule_mosaic",
			"rule_mizutama1", "rule_dash_left", "rule_dash_top",
			"rule_right_mizutama", "rule_right_mizutama2",
			"rule_right_mizutama2_2", "rule_left_mizutama",
			"rule_left_mizutama2", "rule_left_mizutama2_2", "rule_awa" };

	// constructor
	public TScript(Context context) {
		// The cast requires the context to be the Avg activity; any other Context throws
		// ClassCastException.
		avg = (Avg) context;

		if(avg.settings.fileExtIsImg) {
			BGExt = ".img";
			CGExt = ".img";
		}
	}

	// load script
	public boolean loadScript(String fileName) {
		// Names are resolved relative to script/ with the .src extension; the status keeps the bare
		// name. It is set before the load attempt, so callers restore it on failure.
		avg.localdata.script.getStatus().setName(fileName);
		List<String> data = avg.tstorage.loadScript(ScriptPath + fileName + ScriptExt);

		if (data != null) {
			scriptSource = data;
			scriptCounter = 0;
			scriptLoadingFlag = false;

			initializeKidoku();

			for (int i = 0; i < moveWait.length; i++) {
				moveWait[i] = false;
			}

			for (int i = 0; i < zoomWait.length; i++) {
				zoomWait[i] = false;
			}

			for (int i = 0; i < alphaWait.length; i++) {
				alphaWait[i] = false;
			}

			syncWait = false;
			return true;
		}
		
		// On failure scriptSource and scriptCounter stay as they were; only the status name has
		// been overwritten.
		Toast.makeText(avg, "file not found:" + fileName, Toast.LENGTH_SHORT).show();

		return false;
	}

	public void loadInitialScript() {
		loadScript(InitialScriptFileName);
	}

	public boolean isLoading() {
		return scriptLoadingFlag;
	}

	public void setScriptCounter(int counter) {
		scriptCounter = counter;
	}

	public int getScriptCounter() {
		return scriptCounter;
	}

	public int getScriptSourceSize() {
		if (scriptSource != null)
			return scriptSource.size();
		else
			return 0;
	}

	// text data analyse
	private int analysis() {
		// Reads without a bounds check; tick keeps scriptCounter below scriptSource.size() before
		// each call.
		String line = scriptSource.get(scriptCounter);
		char cr = 0;

		// space skip
		int pos = 0, len = line.length();

		// Only spaces and tabs count as leading whitespace here.
		for (; pos < len; pos++) {
			cr = line.charAt(pos);
			if (cr != ' ' && cr != '\t')
				break;
		}

		if (pos == len) {
			scriptCounter++;
			return ScNone;
		}

		// Lines starting with ';' or '.' are skipped whole.
		if (';' == cr) {
			scriptCounter++;
			return ScComment;
		}

		if ('.' == cr) {
			scriptCounter++;
			return ScComment;
		}
		
		if ('#' == cr) {
			scriptCommand = null;

			String st = scriptSource.get(scriptCounter);

			analysedScript = scriptCounter + "\n" + st;

			// A ';' after the command starts a trailing comment, so no argument can contain ';';
			// e.g. "#goto end ;note" gives the tokens "goto" and "end".
			int p = st.indexOf(';');

			if (p > 0)
				st = st.substring(0, p);

			// First pass counts tokens: one for the first word plus one for every run of spaces
			// followed by a non-space. Only spaces separate tokens, so a tab stays inside a token.
			int n = 1;
			int ppos = pos + 1;
			boolean fl = false;

			for (p = ppos; p < st.length(); p++) {
				if (fl) {
					if (' ' != st.charAt(p)) {
						n++;
						fl = false;
					}
				} else {
					if (' ' == st.charAt(p))
						fl = true;
				}
			}

			// Second pass cuts a token each time a space ends it; the last one is added after the
			// loop unless the line ends in a space. A space right after '#' gives an empty first
			// token.
			scriptCommand = new String[n];

			ppos = pos + 1;
			p = ppos;
			fl = false;
			n = 0;

			while (p < st.length()) {
				if (fl) {
					if (' ' != st.charAt(p)) {
						ppos = p;
						fl = false;
					}
				} else {
					if (' ' == st.charAt(p)) {
						scriptCommand[n++] = st.substring(ppos, p)
								.toLowerCase();
						fl = true;
					}
				}
				p++;
			}

			if (!fl) {
				scriptCommand[n] = st.substring(ppos, st.length())
						.toLowerCase();
			}

			scriptCounter++;

			return SCommand;
		}

		scriptmessage.clear();

		int messageType = ScMessage;
		int n = 0;
		int rowCount = avg.tMessage.meswin.getWindowLineCount();

		// The block ends at a blank line or at a line starting with '*' or '+', which also decides
		// the message kind; that terminator line is not part of the text.
		while (avg.tMessage.meswin.getMode() != 0
				|| avg.tMessage.meswin.getMode() != 2
				|| n < rowCount) {
			line = scriptSource.get(scriptCounter);

			len = line.length();
			pos = TF.skipSpace(line, 0);

			if (pos == len)
				break;

			if ('*' == scriptSource.get(scriptCounter).charAt(pos)) {
				try {
					messageEndCode = MessageEndCodeNormal;

					// '*+' sets MessageEndCodeContinue and '**' makes the block append to the
					// current message; a one-character '*' line throws on charAt, and the catch
					// leaves it as a plain waited message.
					if ('+' == scriptSource.get(scriptCounter).charAt(pos + 1)) {
						messageEndCode = MessageEndCodeContinue;
					}else if ('*' == scriptSource.get(scriptCounter).charAt(pos + 1)) {
						messageType = ScMessageAdd;
					}
				} catch (StringIndexOutOfBoundsException e) {
					// データが無いだけなので気にしない
				}

				break;
			}
			
			// '+' ends the block as a message shown without a key wait; '++' appends without a key
			// wait.
			if ('+' == scriptSource.get(scriptCounter).charAt(pos)) {
				messageType = ScMessageNoWait;

				try {
					// "++" : 追加表示・待ちなし
					if ('+' == scriptSource.get(scriptCounter).charAt(pos + 1)) {
						messageType = ScMessageAddNoWait;
					}
				} catch (StringIndexOutOfBoundsException e) {
					// データが無いだけなので気にしない
				}

				break;
			}
			else {
				// 装飾は改行処理にしない
				if(n == 0 && '【' == scriptSource.get(scriptCounter).charAt(pos)) {
					// A first line starting with '【' is kept as text but skips n++, so it does not
					// use up a window row.
					scriptmessage.add(scriptSource.get(scriptCounter++).substring(pos,len));
					continue;
				}
				scriptmessage.add(scriptSource.get(scriptCounter++).substring(pos,len));
			}

			n++;
		}

		// Steps over the terminator line, so after a message scriptCounter points just past it,
		// the same positions initializeKidoku records.
		scriptCounter++;

		// A terminator at the very start gives an empty block, which is returned as ScNone and
		// ignored.
		if (scriptmessage.size() == 0) // messeageなし
			return ScNone;

		return messageType;
	}

	// 1 tick operation
	public void tick(long millisecond) {
		// At the end of the script tick does nothing; no following file is loaded here.
		if (scriptCounter >= scriptSource.size())
			return;
		
		// After a synchronised layer command each tick returns at once until the canvas reports no
		// layer action running.
		if (syncWait) {
			if (avg.tCanvasDelta.isLayerAction())
				return;

			syncWait = false;
		}

		// Runs lines until one must wait; a command that ends in continue, or reaches the end of
		// the if-chain, goes on to the next line in the same tick.
		do {
			// Captured before analysis moves the counter, so commands that save record their own
			// line.
			scriptNameSave = avg.localdata.script.getStatus().getName();
			scriptCounterSave = scriptCounter;

			int n = analysis();

			if (n == SCommand) {
				if ("layer".equals(scriptCommand[0])) {
					String a = scriptCommand[1];
					String b;
					if (scriptCommand.length > 2)
						b = scriptCommand[2];
					else
						b = null;

					// #layer initialize removes every layer and carries on.
					if ("initialize".equals(a)) {
						avg.tCanvasDelta.clearLayers();
						continue;
					}

					if ("wipe".equals(a)) {
						// Form: #layer wipe <name> <time>; "random" picks a rule name from
						// RandomWipe. Returns so the wipe runs before the next line.
						int t = TF.strToInt(scriptCommand[3]);

						if ("random".equals(b)) {
							String[] wipeList = RandomWipe;
							b = wipeList[(int) (Math.random() * wipeList.length)];
							if(avg.tDebug != null) {
								avg.tDebug.debugString = " random:" + b;
							}
						}
						else {
							if(avg.tDebug != null) {
								avg.tDebug.debugString = "";
							}
						}
						avg.tCanvasDelta.setWipe(b, t);
						return;
					}

					if ("set".equals(a)) {
						// Names starting with "chr" load from chr/, others from img/, always with
						// ".img"; e.g. "chr_a" becomes chr/chr_a.img, and the flag tells setLayer
						// which folder was chosen.
						boolean chrsearchflag = "chr".equals(scriptCommand[3].substring(0, 3));
						String image = (chrsearchflag ? "chr/" : "img/") + scriptCommand[3] + ".img";
						int x = TF.strToInt(scriptCommand[4]);
						int y = TF.strToInt(scriptCommand[5]);
						float scale = TF.strToFloat(scriptCommand[6]);
						int alpha = TF.strToInt(scriptCommand[7]);
						int level = TF.strToInt(scriptCommand[8]);

						// Options from token 9 on, in any order. With sync, the default, tick
						// returns for this tick only, since syncWait is not set.
						int sync = 1; // 同期フラグ
						int front = 0, back = 0; // 重ね順フラグ

						// オプション解析
						for (int pos = 9; pos < scriptCommand.length; pos++) {
							String k = scriptCommand[pos];

							if ("nosync".equals(k)) {
								sync = 0;
							} else if ("front".equals(k)) {
								front = 1;
							} else if ("back".equals(k)) {
								back = 1;
							}
						}
						avg.tCanvasDelta.setLayer(b, image, x, y, scale, alpha, level, chrsearchflag);

						// front and back are applied after setLayer; when both are given back runs
						// last.
						if (front != 0)
							avg.tCanvasDelta.frontLayerOrder(b);
						if (back != 0)
							avg.tCanvasDelta.backLayerOrder(b);

						if (sync != 0)
							return;

						continue;
					}

					boolean chrsearchflag;
					if ("show".equals(a)) {
						chrsearchflag = "chr".equals(scriptCommand[3].substring(0, 3));
						String image = (chrsearchflag ? "chr/" : "img/") + scriptCommand[3] + ".img";
						int x = TF.strToInt(scriptCommand[4]);
						int y = TF.strToInt(scriptCommand[5]);
						float scale = TF.strToFloat(scriptCommand[6]);
						int alpha = TF.strToInt(scriptCommand[7]);
						int level = TF.strToInt(scriptCommand[8]);
						// Token 9 is the animation, with options from token 10; an unknown
						// animation name falls back to "fade".
						String animation = scriptCommand[9];

						int sync = 1; // synchronous flag
						int front = 0, back = 0; // sort flag

						// option analyse
						for (int pos = 10; pos < scriptCommand.length; pos++) {
							String k = scriptCommand[pos];

							if ("nosync".equals(k)) {
								sync = 0;
							} else if ("front".equals(k)) {
								front = 1;
							} else if ("back".equals(k)) {
								back = 1;
							}
						}

						int time = 300;

						if (!ShowLayerMap.containsKey(animation))
							animation = "fade";

						if ("notime".equals(animation))
							time = 0;

						// For a slide the layer is placed at target plus offset with opacity 0,
						// then moved to x,y and faded to alpha over time ms; e.g. "↓" (0,-150)
						// with y=300 starts at y=150. "notime" sets time to 0.
						TPoint tp = ShowLayerMap.get(animation);

						// "fade" shows the layer at full opacity, ignoring the alpha token, and
						// covers the change with a 100 ms fade wipe unless skipping or nosync.
						if ("fade".equals(animation)) {
							avg.tCanvasDelta.setLayer(b, image, x, y,
									scale, 255, level, chrsearchflag);

							// fade wipe
							if (avg.isSkip() == false && sync != 0) {
								avg.tCanvasDelta.setWipe("fade", 100);
							}
						} else {
							if (avg.isSkip() == false) {
								avg.tCanvasDelta.setLayer(b, image, x + tp.x, y
										+ tp.y, scale, 0, level, chrsearchflag);
								avg.tCanvasDelta.setLayerAnimationMove(b, x, y,
										time, millisecond, true);
								avg.tCanvasDelta.setLayerAnimationOpacity(b,
										alpha, time, millisecond, true);
							} else {
								// While skipping the layer appears at its final place and opacity
								// at once.
								avg.tCanvasDelta.setLayer(b, image, x, y, scale,
										alpha, level, chrsearchflag);
							}
						}

						if (front != 0)
							avg.tCanvasDelta.frontLayerOrder(b);
						if (back != 0)
							avg.tCanvasDelta.backLayerOrder(b);

						// Unlike #layer set, a synchronised show sets syncWait, so later ticks
						// wait for the animation.
						if (sync != 0) {
							syncWait = true;
							return;
						}

						continue;
					}

					if ("hide".equals(a)) {
						// allchar and all read token 3, so it must be present; anything but
						// "nosync" means sync. Hiding takes 300 ms, or 0 while skipping or with
						// nosync.
						if ("allchar".equals(b)) {
							boolean sync = !"nosync".equals(scriptCommand[3]);
							avg.tCanvasDelta.hideLayerAllChar(sync	&& !avg.isSkip() ? 300 : 0, millisecond);

							if (sync == true) {
								syncWait = true;
								return;
							}

							continue;
						}

						if ("all".equals(b)) {
							boolean sync = !"nosync".equals(scriptCommand[3]);
							avg.tCanvasDelta.hideLayerAll(sync && !avg.isSkip() ? 300 : 0, millisecond);
							if (sync == true) {
								syncWait = true;
								return;
							}
							continue;
						}

						// Token 3 is the animation, token 4 an optional nosync.
						String animation = scriptCommand[3];
						boolean sync = true; //同期フラグ

						if (scriptCommand.length > 4) {
							if ("nosync".equals(scriptCommand[4])) {
								sync = false;
							}
						}

						if (ShowLayerMap.containsKey(animation) == false) {
							animation = "fade";
						}

						if ("notime".equals(animation) || avg.isSkip() == true) {
							avg.tCanvasDelta.setLayerVisible(b, false);
						}
						else {
							// The layer moves by the negated show offset while fading to 0 over
							// 300 ms, in the same direction a show of that name moves; e.g. "←"
							// (200,0) moves it 200 px left.
							TPoint tp = ShowLayerMap.get(animation);
							avg.tCanvasDelta.setLayerAnimationMoveOffset(b, -tp.x, -tp.y, 300, millisecond, true);
							avg.tCanvasDelta.setLayerAnimationOpacity(b, 0, 300, millisecond, true);
							avg.tCanvasDelta.hideLayer(b);
						}

						if(sync == true) {
							syncWait = true;
							return;
						}

						continue;
					}

					if ("delete".equals(a)) {
						avg.tCanvasDelta.deleteLayer(b);
						continue;
					}

					if ("move".equals(a)) {
						int x = TF.strToInt(scriptCommand[3]);
						int y = TF.strToInt(scriptCommand[4]);
						int t = TF.strToInt(scriptCommand[5]);
						boolean sync = true;
						boolean offset = false;

						// The token count picks the form: 6 tokens use the defaults, 7 put a sync
						// token at 6, 8 put an offset token at 6 and a sync token at 7.
						if (scriptCommand.length == 7) {
							sync = !"nosync".equals(scriptCommand[6]);
						} else if (scriptCommand.length == 8) {
							offset = "offset".equals(scriptCommand[6]);
							sync = !"nosync".equals(scriptCommand[7]);
						}

						if(avg.isSkip() == true) {
							t = 0;
						}

						avg.tCanvasDelta.setLayerAnimationMove(b, x, y, t, millisecond, true, offset);

						if (sync == true) {
							syncWait = true;
							return;
						}
						continue;
					}

					if ("moveaction".equals(a)) {
						// Token 3 lists steps as "x,y,time" joined by ':', e.g.
						// "0,0,500:100,0,500"; each step is passed to setLayerAnimationMove in
						// order. Options follow in any order, and "change" is already the default.
						String action = scriptCommand[3]; // action interval
						boolean sync = true; // synchronous flag
						boolean change = true; // change movement value flag
						boolean offset = false; // offset flag
						boolean loop = false; // loop flag

						for (int pos = 4; pos < scriptCommand.length; pos++) {
							String k = scriptCommand[pos];
							LogUtil.log("moveaction:" + k);

							if ("offset".equals(k)) {
								offset = true;
							} else if ("change".equals(k)) {
								change = true;
							} else if ("nochange".equals(k)) {
								change = false;
							} else if ("sync".equals(k)) {
								sync = true;
							} else if ("nosync".equals(k)) {
								sync = false;
							} else if ("loop".equals(k)) {
								loop = true;
							}
						}

						// clear old action
						avg.tCanvasDelta.stopLayerAnimationMove(b);

						// new action
						String[] move = action.split(":");
						int x = 0, y = 0;

						for (int pos = 0; pos < move.length; pos++) {
							String[] param = move[pos].split(",");
							x = TF.strToInt(param[0]);
							y = TF.strToInt(param[1]);
							int time = TF.strToInt(param[2]);

							if(avg.isSkip() == false) {
								avg.tCanvasDelta.setLayerAnimationMove(b, x, y, time,
										millisecond, change, offset);
							}
						}

						// A looping move never finishes, so with loop set the command returns
						// without setting syncWait.
						if(avg.isSkip() == false) {
							avg.tCanvasDelta.setLayerAnimationMoveLoop(b, loop);

							if (sync == true) {
								syncWait = !loop;
								return;
							}
						}
						else {
							// While skipping no step runs; with change set the layer is placed at
							// the last step's x,y.
							if(change == true) {
								avg.tCanvasDelta.setLayerXY(b, x, y);
							}
						}
						continue;
					}

					if ("scale".equals(a)) {
						float s = TF.strToFloat(scriptCommand[3]);
						int t = TF.strToInt(scriptCommand[4]);
						// scale and opacity read token 5, so it must be present; only "nosync"
						// there disables the wait.
						boolean sync = !"nosync".equals(scriptCommand[5]);

						if(avg.isSkip() == true) {
							t = 0;
						}

						avg.tCanvasDelta.setLayerAnimationScale(b, s, t,
								millisecond, true);
						
						if (sync == true) {
							syncWait = true;
							return;
						}
						continue;
					}

					if ("opacity".equals(a)) {
						int o = TF.strToInt(scriptCommand[3]);
						int t = TF.strToInt(scriptCommand[4]);
						boolean sync = !"nosync".equals(scriptCommand[5]);

						if(avg.isSkip() == true) {
							t = 0;
						}

						avg.tCanvasDelta.setLayerAnimationOpacity(b, o, t,
								millisecond, true);

						if (sync == true) {
							syncWait = true;
							return;
						}
						continue;
					}

					// #layer sync stops here until every running layer action has ended.
					if ("sync".equals(a)) {
						syncWait = true;
						return;
					}

					if ("stopaction".equals(a)) {
						boolean sync = !"nosync".equals(scriptCommand[3]);
						avg.tCanvasDelta.stopLayerAnimationAll(b);

						if (sync == true) {
							syncWait = true;
							return;
						}
						continue;
					}

					if ("shake".equals(a)) {
						// With the effect mode off the whole command, including its sync, is
						// ignored; while skipping it still runs when speed is 0.
						if (avg.globaldata.environment.getEffectMode()) {
							int x = TF.strToInt(scriptCommand[3]);
							int y = TF.strToInt(scriptCommand[4]);
							int t = TF.strToInt(scriptCommand[5]);
							int count = TF.strToInt(scriptCommand[6]);
							int speed = TF.strToInt(scriptCommand[7]);
							boolean sync = !"nosync".equals(scriptCommand[8]);

							if (avg.isSkip() == false || speed == 0) {
								avg.tCanvasDelta.setLayerShake(b, x, y, t, count, speed, millisecond);
							}

							if (sync == true) {
								syncWait = true;
								return;
							}
						}
						continue;
					}

					if ("level".equals(a)) {
						int l = TF.strToInt(scriptCommand[3]);
						avg.tCanvasDelta.changeLayerOrder(b, l);
						continue;
					}

					if ("front".equals(a)) {
						avg.tCanvasDelta.frontLayerOrder(b);
						avg.tCanvasDelta.invalidate();

						continue;
					}

					if ("back".equals(a)) {
						avg.tCanvasDelta.backLayerOrder(b);
						avg.tCanvasDelta.invalidate();
						continue;
					}

					if ("negative".equals(a)) {
						boolean sync = !"nosync".equals(scriptCommand[3]);
						// Token 2 "true" turns negative display on, anything else off; with sync
						// tick returns for this tick without setting syncWait.
						avg.tCanvasDelta.setNegative("true".equals(b));
						avg.tCanvasDelta.invalidate();

						if(sync == true) {
							return;
						}
						continue;
					}
				} else if ("face".equals(scriptCommand[0])) {
					// face takes "clear", a name alone, or, with 4 or more tokens, a name with x
					// and y in tokens 2 and 3.
					if("clear".equals(scriptCommand[1])){
						avg.tMessage.meswin.setFaceWindow("clear");
					}
					else {
						if (scriptCommand.length < 4){
							avg.tMessage.meswin.setFaceWindow(scriptCommand[1]);
						} 
						else {
							int x = TF.strToInt(scriptCommand[2]);
							int y = TF.strToInt(scriptCommand[3]);
							avg.tMessage.meswin.setFaceWindow(scriptCommand[1],x,y);
						}
					}
					continue;
				} else if ("bgm".equals(scriptCommand[0])) {
					// bgm stop with a time fades out and keeps the stored BGM entry; without a
					// time it stops at once and clears it.
					if ("stop".equals(scriptCommand[1])) {
						if (scriptCommand.length >= 3) {
							// This uses Integer.parseInt rather than TF.strToInt, so a non-numeric
							// fade time throws NumberFormatException.
							int t = Integer.parseInt(scriptCommand[2]);
							avg.tmediaplayer.stop(0, t); // fade out
						} else {
							avg.tmediaplayer.stop(0, true);
							avg.localdata.script.setBGM(null, 0);
						}
					} else {
						// Default loop count is 0; the path and count are stored in local script
						// data. Every bgm command returns, so one runs per tick.
						int l = 0; // loop count
						if (scriptCommand.length >= 3) {
							l = TF.strToInt(scriptCommand[2]);
						}
						String name = BGMPath + scriptCommand[1] + BGMExt;
						// play BGM
						avg.tmediaplayer.play(0, name, false, l);

						avg.localdata.script.setBGM(name, l);
					}
					return;
				} else if ("se".equals(scriptCommand[0])) {
					if ("stop".equals(scriptCommand[1])) {
						avg.tmediaplayer.stop(1, true);
						avg.localdata.script.setSE(null, 0);
					} else if ("wait".equals(scriptCommand[1])) {
						avg.startSEWait();
						return;
					} else {
						// se default loop count is 1, and only a loop count of 0 is stored in
						// local data.
						int l = 1; // loop count
						if (scriptCommand.length >= 3) {
							l = TF.strToInt(scriptCommand[2]);
						}
						String name = SEPath + scriptCommand[1] + SEExt;
						// play SE
						avg.tmediaplayer.play(1, name, false, l);
						if (l == 0) {
							avg.localdata.script.setSE(name, 0);
						}
					}
					return;
				} else if ("se2".equals(scriptCommand[0])) {
					int l = 1; // loop count
					if (scriptCommand.length >= 3) {
						l = TF.strToInt(scriptCommand[2]);
					}
					// se2 plays the bare name plus ".resogg", with no folder prefix.
					String name = scriptCommand[1] + ".resogg";
					// play SE
					avg.tmediaplayer.play(1, name, false, l);
					return;
				} else if ("voice".equals(scriptCommand[0])) {
					if ("stop".equals(scriptCommand[1])) {
						avg.tmediaplayer.stop(5, true);
					} else if ("wait".equals(scriptCommand[1])) {
						// wait clears the stored voice and then waits for playback.
						avg.localdata.script.setVoice(null);

						avg.startVoiceWait();
						return;
					} else {
						// The voice name is stored even when it is not played, which happens while
						// skipping, with voice volume 0 or with voice mode off.
						avg.localdata.script.setVoice(scriptCommand[1]);
						if (avg.globaldata.environment.getVoiceVolume() > 0
								&& avg.globaldata.environment.getVoiceMode()
								&& avg.isSkip() == false) {
							avg.tmediaplayer.playVoice(scriptCommand[1]);
						}
					}
					return;
				} else if ("if".equals(scriptCommand[0])) {
					// With a target (3 tokens) a true condition jumps there and a false one
					// carries on at the next line; without a target a true condition enters the
					// block and a false one jumps past the matching #else or #endif.
					if (checkExpression(scriptCommand[1]) == true) {
						if (scriptCommand.length >= 3) {
							// The jump failed and nextScript has moved scriptCounter back onto the
							// #if line, so the next tick evaluates it again.
							if (gotoLabelorFile(scriptCommand[2]) == false) {
								return;
							}
						}
					} else {
						if (scriptCommand.length < 3) {
							scriptCounter = gotoElse(scriptCounter);
						}
					}
				} else if ("else".equals(scriptCommand[0])) {
					// Reaching #else means the true block has finished, so execution skips past
					// the matching #endif.
					scriptCounter = gotoEndif(scriptCounter);
				} else if ("endif".equals(scriptCommand[0])) {
					// #endif is only a marker for gotoElse and gotoEndif.
					;
				} else if ("goto".equals(scriptCommand[0])) {
					// A label in the current script wins over a file of the same name.
					gotoLabelorFile(scriptCommand[1]);
				} else if ("next".equals(scriptCommand[0])) {
					// next records a position pointing at the #next line and writes save slot 0
					// before switching files; next2 does the same without writing the save.
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);

					avg.tSaveLoad.save(0);

					if (nextScript(scriptCommand[1]) == false) {
						return;
					}
				} else if ("next2".equals(scriptCommand[0])) {
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);

					if (nextScript(scriptCommand[1]) == false) {
						return;
					}
				} else if ("call".equals(scriptCommand[0])) {
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);

					avg.tSaveLoad.save(0);

					// Token 1 is "file" or "file:label"; the label is looked up in the newly
					// loaded file.
					String[] script = scriptCommand[1].split(":");

					if (callScript(script[0]) == false) {
						return;
					}

					if (script.length >= 2) {
						gotoLabelorFile(script[1]);
					}
				} else if ("call2".equals(scriptCommand[0])) {
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);

					String[] script = scriptCommand[1].split(":");

					if (callScript(script[0]) == false) {
						return;
					}

					if (script.length >= 2) {
						gotoLabelorFile(script[1]);
					}
				} else if ("return".equals(scriptCommand[0])) {
					// return resumes the caller at the line after its call, because callScript
					// stored the counter after analysis had passed that line.
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);

					avg.tSaveLoad.save(0);

					if (returnScript() == false) {
						return;
					}
				} else if ("return2".equals(scriptCommand[0])) {
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);

					if (returnScript() == false) {
						return;
					}
				} else if ("select".equals(scriptCommand[0])) {
					// Unless debugging, auto and skip are turned off so the player makes the
					// choice.
					if (avg.debugFlag == false) {
						avg.setSkipFlag(false); // オート・スキップを解除
						avg.setAutoFlag(false);
						avg.tCanvasDelta.setIconMode(0);
					}

					vibrate(VibrateCount);

					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);

					avg.tSaveLoad.save(0); // セーブ

					// Makes one choice per token after the first, all shown and selectable, labels
					// from token 1; the captions are the next script lines. With nothing to show
					// the lines are skipped and tick carries on.
					if(setSelectMenu(scriptCommand.length - 1,-1,-1,1)) {
						avg.tSelect.makeSelect(select);

						avg.setPhase(30);

						return;
					}
				} else if ("fselect".equals(scriptCommand[0])) {
					if (avg.debugFlag == false) {
						avg.setSkipFlag(false); // オート・スキップを解除
						avg.setAutoFlag(false);
						avg.tCanvasDelta.setIconMode(0);
					}

					vibrate(VibrateCount);

					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);

					avg.tSaveLoad.save(0); // セーブ

					// fselect takes a shown mask in token 1 and a selectable mask in token 2, flag
					// tokens or numbers, then labels from token 3.
					if(setSelectMenu(scriptCommand.length - 3,
							getFlag(analysisFlag(scriptCommand[1])),
							getFlag(analysisFlag(scriptCommand[2])),
							3)) {
						avg.tSelect.makeSelect(select);

						avg.setPhase(30);

						return;
					}
				} else if ("setselect".equals(scriptCommand[0])) {
					selectNo = TF.strToInt(scriptCommand[1]);
				} else if ("map".equals(scriptCommand[0])) {
					if ("clean".equals(scriptCommand[1])) {
						avg.setSkipFlag(false); // オート・スキップを解除
						avg.setAutoFlag(false);
						avg.tCanvasDelta.setIconMode(0);

						avg.localdata.script.getStatus().setName2(scriptNameSave);
						avg.localdata.script.getStatus().setCounter(scriptCounterSave);

						avg.tSaveLoad.save(0); // セーブ

						avg.tGeneralMap.initialize(); // データ初期化

						System.gc();
					} else if ("bg".equals(scriptCommand[1])) {
						avg.tGeneralMap.setBG(BGPath + scriptCommand[2] + BGExt);
					} else if ("set".equals(scriptCommand[1])) {
						// Token 6 is a condition, and the item is added only when it holds; the
						// image path is built only when packDataType is 0, otherwise null is
						// passed.
						if (checkExpression(scriptCommand[6]) == true) {
							String image = null;

							if (avg.settings.packDataType == 0) {
								image = CGPath + scriptCommand[3] + CGExt;
							}

							avg.tGeneralMap.setItem(TF.strToInt(scriptCommand[2]),image,
									TF.strToInt(scriptCommand[4]),
									TF.strToInt(scriptCommand[5]),
									scriptCommand.length < 8 ? null : scriptCommand[7]);
						}
					} else if ("disabled".equals(scriptCommand[1])) {
						avg.tGeneralMap.setDisabled(TF.strToInt(scriptCommand[2]));
					} else if ("enabled".equals(scriptCommand[1])) {
						avg.tGeneralMap.setEnabled(TF.strToInt(scriptCommand[2]));
					} else if ("window".equals(scriptCommand[1])) {
						avg.tGeneralMap.setWindow(TF.strToInt(scriptCommand[2]),
								TF.strToInt(scriptCommand[3]),
								TF.strToInt(scriptCommand[4]));
					} else if ("start".equals(scriptCommand[1])) {
						vibrate(VibrateCount);

						avg.tMessage.meswin.setVisible(false);

						avg.tGeneralMap.start(); // start

						return;
					}
				} else if ("map0".equals(scriptCommand[0])) {
					vibrate(VibrateCount);

					avg.tMessage.meswin.setVisible(false); // message window hide
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);

					avg.tSaveLoad.save(0); // save

					avg.tMap.start(0); // start
					return;
				} else if ("map1".equals(scriptCommand[0])) {
					vibrate(VibrateCount);

					avg.tMessage.meswin.setVisible(false); // message window hide
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);

					avg.tSaveLoad.save(0); // save

					avg.tMap.start(1); // start
					return;
				} else if ("set".equals(scriptCommand[0])) {
					// set copies the value of the second token into the first, which may be a flag
					// or a literal; e.g. "#set f3 10" stores 10 in local flag 3.
					setFlag(analysisFlag(scriptCommand[1]),
							getFlag(analysisFlag(scriptCommand[2])));
				} else if ("add".equals(scriptCommand[0])) {
					FlagParam a = analysisFlag(scriptCommand[1]);
					FlagParam b = analysisFlag(scriptCommand[2]);
					setFlag(a, getFlag(a) + getFlag(b));
				} else if ("sub".equals(scriptCommand[0])) {
					FlagParam a = analysisFlag(scriptCommand[1]);
					FlagParam b = analysisFlag(scriptCommand[2]);
					setFlag(a, getFlag(a) - getFlag(b));
				} else if ("mul".equals(scriptCommand[0])) {
					FlagParam a = analysisFlag(scriptCommand[1]);
					FlagParam b = analysisFlag(scriptCommand[2]);
					setFlag(a, getFlag(a) * getFlag(b));
				} else if ("div".equals(scriptCommand[0])) {
					FlagParam a = analysisFlag(scriptCommand[1]);
					FlagParam b = analysisFlag(scriptCommand[2]);
					// Division by zero leaves the result 0 instead of throwing.
					int quotient = 0;

					try {
						quotient = getFlag(a) / getFlag(b);
					} catch (Exception e) {
						;
					}

					setFlag(a, quotient);
				} else if ("and".equals(scriptCommand[0])) {
					FlagParam a = analysisFlag(scriptCommand[1]);
					FlagParam b = analysisFlag(scriptCommand[2]);
					setFlag(a, getFlag(a) & getFlag(b));
				} else if ("or".equals(scriptCommand[0])) {
					FlagParam a = analysisFlag(scriptCommand[1]);
					FlagParam b = analysisFlag(scriptCommand[2]);
					setFlag(a, getFlag(a) | getFlag(b));
				} else if ("xor".equals(scriptCommand[0])) {
					FlagParam a = analysisFlag(scriptCommand[1]);
					FlagParam b = analysisFlag(scriptCommand[2]);
					setFlag(a, getFlag(a) ^ getFlag(b));
				} else if ("rnd".equals(scriptCommand[0])) {
					FlagParam a = analysisFlag(scriptCommand[1]);
					FlagParam b = analysisFlag(scriptCommand[2]);
					// For a positive b, rnd stores a value from 0 to b-1, since Math.random() is
					// below 1.
					setFlag(a, (int) (Math.random() * getFlag(b)));
				} else if ("dmg".equals(scriptCommand[0])) {
					FlagParam a = analysisFlag(scriptCommand[1]);
					FlagParam b = analysisFlag(scriptCommand[2]);
					// dmg stores b plus a random value from 0 to 99.
					setFlag(a, (int) (Math.random() * 100) + getFlag(b));
				} else if ("setmemory".equals(scriptCommand[0])) {
					avg.globaldata.flags.setMemoryFlag(TF.strToInt(scriptCommand[1]),true);
				} else if ("endmemory".equals(scriptCommand[0])) {
					// Ends only in memory mode; otherwise the command does nothing.
					if (avg.isMemorymodeFlag()) {
						avg.cleanScript();
						avg.setPhase(5);
						return;
					}
				} else if ("wait".equals(scriptCommand[0])) {
					// The deadline is absolute, e.g. "#wait 500" waits until now plus 500 ms; tick
					// returns after switching the phase.
					scriptWaitTimer = System.currentTimeMillis()
							+ TF.strToInt(scriptCommand[1]);
					avg.setPhase(51);
					return;
				} else if ("wait2".equals(scriptCommand[0])) {
					scriptWaitTimer = System.currentTimeMillis()
							+ TF.strToInt(scriptCommand[1]);
					avg.setPhase(52);
					return;
				} else if ("keywait".equals(scriptCommand[0])) {
					avg.startKeyWait();
					return;
				} else if ("keywaitex".equals(scriptCommand[0])) {
					avg.startKeyWait();
					avg.tMessage.meswin.setKeyWaitEx(true);
					return;
				} else if ("vibration".equals(scriptCommand[0])) {
					// The vibration setting is checked here and again inside vibrate.
					if(avg.globaldata.environment.getVibrationMode()) {
						vibrate(TF.strToInt(scriptCommand[1]));
					}
				} else if ("staff".equals(scriptCommand[0])) {
					avg.setSkipFlag(false); // オート・スキップを解除
					avg.setAutoFlag(false);
					avg.tCanvasDelta.setIconMode(0);

					// Defaults are the colour from settings and 180000 ms; optional tokens 1 and 2
					// override them.
					int color = avg.settings.staffRollColor; // 文字の色
					int time = 180000; // 終了時間

					if (scriptCommand.length >= 2) {
						color = TF.strToInt(scriptCommand[1]);
					}

					if (scriptCommand.length >= 3) {
						time = TF.strToInt(scriptCommand[2]);
					}

					// スタッフロール開始
					avg.tStaffRoll.start(color, time);
					TAnalytics.tracking("staffroll_dolphindivers_gp",avg);
					return;
				} else if ("movie".equals(scriptCommand[0])) {
					avg.tmovie.play(scriptCommand[1]);
					return;
				} else if ("title".equals(scriptCommand[0])) {
					avg.cleanScript();
					avg.setPhase(1);
					return;
				} else if ("menu".equals(scriptCommand[0])) {
					if ("enabled".equals(scriptCommand[1]) || "on".equals(scriptCommand[1])) {
						avg.setGameMenuEnabled(true);
					} else if ("disabled".equals(scriptCommand[1]) || "off".equals(scriptCommand[1])) {
						avg.setGameMenuEnabled(false);
					}
				} else if ("autosave".equals(scriptCommand[0])) {
					if ("enabled".equals(scriptCommand[1]) || "on".equals(scriptCommand[1])) {
						avg.localdata.script.setAutoSave(true);
					} else if ("disabled".equals(scriptCommand[1]) || "off".equals(scriptCommand[1])) {
						avg.localdata.script.setAutoSave(false);
					}
				} else if ("mes".equals(scriptCommand[0])) {
					if ("on".equals(scriptCommand[1])) {
						// Only mode 1 fades, and only when not skipping; other modes switch at
						// once.
						if(avg.tMessage.meswin.getMode() == 1 && !avg.isSkip()){
							avg.tMessage.meswin.fadeVisible(true);
						}else{
							avg.tMessage.meswin.setVisible(true);
						}
					} else if ("off".equals(scriptCommand[1])) {
						if(avg.tMessage.meswin.getMode() == 1 && !avg.isSkip()){
							avg.tMessage.meswin.fadeVisible(false);
						}else{
							avg.tMessage.meswin.setVisible(false);
						}
						// Hiding also clears the shown text and the stored message.
						avg.tMessage.meswin.clearString();
						avg.localdata.script.setMessage("");
					} else if ("cr".equals(scriptCommand[1])) {
						avg.tMessage.meswin.setCR();
						avg.localdata.script.setMessage(avg.localdata.script
								.getMessage()
								+ "\n");
					} else if ("clear".equals(scriptCommand[1])) {
						avg.tMessage.meswin.clearString();
						avg.localdata.script.setMessage("");
					}
					return;
				} else if ("mesmode".equals(scriptCommand[0])) {
					// window and window2 take an optional frame stage, default 0, and set mode 0
					// or 2; the novel forms set modes 1, 3, 4 and 5 and clear the stored message.
					if ("window".equals(scriptCommand[1])) {
						if (scriptCommand.length > 2) {
							int stage = TF.strToInt(scriptCommand[2]);
							avg.localdata.script.setFrameImage(stage);
						}else{
							avg.localdata.script.setFrameImage(0);
						}
						avg.tMessage.meswin.setMode(0);
					} else if ("window2".equals(scriptCommand[1])) {
						if (scriptCommand.length > 2) {
							int stage = TF.strToInt(scriptCommand[2]);
							avg.localdata.script.setFrameImage(stage);
						}else{
							avg.localdata.script.setFrameImage(0);
						}
						avg.tMessage.meswin.setMode(2);
					} else if ("novel".equals(scriptCommand[1])) {
						avg.tMessage.meswin.setMode(1);
						avg.localdata.script.setMessage("");
					} else if ("novel1".equals(scriptCommand[1])) {
						avg.tMessage.meswin.setMode(3);
						avg.localdata.script.setMessage("");
					} else if ("novel2".equals(scriptCommand[1])) {
						avg.tMessage.meswin.setMode(4);
						avg.localdata.script.setMessage("");
					} else if ("novel3".equals(scriptCommand[1])) {
						avg.tMessage.meswin.setMode(5);
						avg.localdata.script.setMessage("");
					}
					return;
				} else if ("fontsize".equals(scriptCommand[0])) {
					if ("default".equals(scriptCommand[1])) {
						avg.tMessage.meswin.setFontSize(0);
					} else {
						avg.tMessage.meswin.setFontSize(TF
								.strToInt(scriptCommand[1]));
					}
					return;
				} else if ("savetitle".equals(scriptCommand[0])) {
					avg.localdata.script.setSaveTitle(scriptCommand[1]);
				} else if ("offskip".equals(scriptCommand[0])) {
					avg.setSkipFlag(false); // オート・スキップを解除
					avg.setAutoFlag(false);
					avg.tCanvasDelta.setIconMode(0);
				} else if ("album".equals(scriptCommand[0])) {
					// getAlbumGlobalIndex returns -1 for an unknown name, and that case is
					// ignored.
					int albumIndex = avg.albumdata.getAlbumGlobalIndex(scriptCommand[1]);
					if (albumIndex != -1)
						avg.globaldata.flags.setAlbumFlag(albumIndex, true);
				} else if ("savepoint".equals(scriptCommand[0])) {
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);

					avg.tSaveLoad.save(0);
				}  else if ("clearboughtflag".equals(scriptCommand[0])) {
					avg.authentication.bought = false;
					avg.authentication.save();
				} else if ("buycheck".equals(scriptCommand[0])) {
					// buycheck reads token 2, so it needs at least three tokens.
					if ("android".equals(scriptCommand[2])) {
						avg.avgAuthentication();
					}
					return;
				} else if ("downloadfiles".equals(scriptCommand[0])) {
					avg.tDownloadFiles2.start(true);
					return;
				} else if ("storedialog".equals(scriptCommand[0])) {
					avg.ttitlemenu.showPurchaseDialog();
					return;
				} else if ("log".equals(scriptCommand[0])) {
					String str = scriptCommand[1];
					// Turns the two characters backslash and n into a newline, so "a\nb" logs two
					// lines.
					str = str.replaceAll("\\\\n", "\n");
					avg.tlog.add(str, null);
				}
			} else if (n == ScMessage || n == ScMessageNoWait || n == ScMessageAdd || n == ScMessageAddNoWait) {
				// Lines of the block joined with newlines.
				String mesString = scriptmessage.get(0);

				for (int i = 1; i < scriptmessage.size();i++) {
					if(scriptmessage.get(i) == null){
						break;
					}
					mesString = mesString + "\n" + scriptmessage.get(i);
				}

				int addOffset = 0;
				int mode = avg.tMessage.meswin.getMode();
				// Modes 1, 3, 4 and 5 are the novel layouts set by #mesmode. Novel modes save the
				// position just past the message; window modes save the message's first line when
				// scriptLoadType is 0, so loading shows it again, otherwise the position after it.
				boolean novelMode = mode == 1 || mode == 3 || mode == 4 || mode == 5;

				// 待つ場合はセーブポイント設定
				if (novelMode) {
					// これはセーブエリアを使う
					avg.localdata.script.getStatus().setName2(avg.localdata.script.getStatus().getName());
					avg.localdata.script.getStatus().setCounter(scriptCounter);
				} else {
					if(avg.settings.scriptLoadType == 0) {
						avg.localdata.script.getStatus().setName2(scriptNameSave);
						avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					}
					else {
						avg.localdata.script.getStatus().setName2(avg.localdata.script.getStatus().getName());
						avg.localdata.script.getStatus().setCounter(scriptCounter);
					}
				}

				// 文字列増加の指示がある場合の処理
				// メッセージ 最終文字列を退避
				if (n == ScMessageAdd || n == ScMessageAddNoWait) {
					// Append: addOffset is the length of the text already stored, e.g. "Hi" plus "
					// there" gives offset 2 and stores "Hi there"; the voice list gains "`" and
					// the current voice.
					try {
						avg.tlog.addplus(mesString,avg.localdata.script.getVoice());
						addOffset = avg.localdata.script.getMessage().length();

						avg.localdata.script.setMessage(avg.localdata.script.getMessage() + mesString);

						String str = avg.localdata.script.getVoice2();
						if(str == null) {
							str = "";
						}
						avg.localdata.script.setVoice2(str + "`" + avg.localdata.script.getVoice());
					}
					catch (Exception e) {
						// If appending throws, the stored message is logged whole and the kind
						// falls back to the matching non-append kind.
						mesString = avg.localdata.script.getMessage();

						avg.tlog.add(mesString,avg.localdata.script.getVoice2());

						avg.localdata.script.setMessage(mesString);

						if (n == ScMessageAdd) {
							n = ScMessage;
						}
						else {
							n = ScMessageNoWait;
						}
					}
				}
				else {
					// In novel modes a message made of one full-width space is not logged.
					if(novelMode == false || mesString.equals("　") == false) {
						avg.tlog.add(mesString,avg.localdata.script.getVoice());
					}
					avg.localdata.script.setMessage(mesString);
					avg.localdata.script.setVoice2(avg.localdata.script.getVoice());
				}

				// 文字列表示
				if (n == ScMessage || n == ScMessageNoWait) {
					// New text replaces the window; appended text passes the whole stored message
					// and the offset where the new part starts.
					avg.tMessage.meswin.setString(mesString);
				}
				else if (n == ScMessageAdd || n == ScMessageAddNoWait) {
					avg.tMessage.meswin.addString(avg.localdata.script.getMessage(), addOffset);
				}

				// 表示待ち時の処理
				if (n == ScMessageNoWait || n == ScMessageAddNoWait) {
					;
				}
				else {
					avg.tMessage.meswin.setKeyWait(true);
				}

				// メッセージ送り設定
				if (n == ScMessage || n == ScMessageAdd) {
					// startMessage gets true for the waited kinds and false for the no-wait kinds.
					avg.tMessage.startMessage(true);
				}
				else {
					avg.tMessage.startMessage(false);
				}

				avg.tKey.clearKeyCode();

				// With a #kidoku table the message number is found by matching scriptCounter; if
				// skip is on, skip mode is off and the message was unread, skipping stops. The
				// message is then marked read.
				if (kidokuOffset >= 0) {
					for (int i = 0; i < kidokuPointerList.length; i++) {
						if (kidokuPointerList[i] == scriptCounter) {
							if (avg.getSkipFlag()) {
								if(avg.globaldata.environment.getSkipMode() == false) {
									if (avg.globaldata.flags.getKidokuFlag(kidokuOffset + i) == false) {
										avg.setSkipFlag(false);
										avg.tCanvasDelta.setIconMode(0);
									}
								}
							}

							avg.globaldata.flags.setKidokuFlag(kidokuOffset + i , true);

							return;
						}
					}

					return;
				}

				// Without a table no read state exists, so skip stops whenever skip mode is off.
				if (avg.getSkipFlag() && avg.globaldata.environment.getSkipMode() == false) {
					avg.setSkipFlag(false);
					avg.tCanvasDelta.setIconMode(0);
				}

				return;
			}
		} while (scriptSource != null && scriptCounter < scriptSource.size());
	}

	private void vibrate(long millisecond) {
		if(avg.globaldata.environment.getVibrationMode()) {
			// Uses the system vibrator service for the given number of milliseconds.
			Vibrator vib = (Vibrator) avg.getSystemService(Context.VIBRATOR_SERVICE);
			vib.vibrate(millisecond);
		}
	}

	// #label or script filename
	public boolean gotoLabelorFile(String c) {
		// Labels are tried first, then c as a file name; false only when both fail. A found label
		// puts scriptCounter on the #label line, whose command has no handler, so execution goes
		// on from there.
		int n = gotoLabel(c);

		if (n != -1) {
			// if there is a label
			scriptCounter = n;
			return true;
		}

		return nextScript(c);
	}

	// # label
	private int gotoLabel(String c) {
		int pos, len;

		// Scans from the top, so the first matching "#label" wins; the name is lowercased before
		// comparing, and c comes from lowercased tokens, so names match regardless of case.
		for (int i = 0; i < scriptSource.size(); i++) {
			len = scriptSource.get(i).length();
			pos = TF.skipSpace(scriptSource.get(i), 0);

			if (pos < len) {
				if ('#' == scriptSource.get(i).charAt(pos)) {
					if (len >= pos + 6
							&& "label".equals(scriptSource.get(i).substring(pos + 1, pos + 6).toLowerCase())) {
						pos = TF.skipSpace(scriptSource.get(i), pos + 6);
						int pos2 = TF.skipWord(scriptSource.get(i), pos);

						if (c.equals(scriptSource.get(i).substring(pos, pos2).toLowerCase())) {
							return i;
						}
					}
				}
			}
		}

		return -1;
	}

	// #endif
	private int gotoEndif(int n) {
		// Returns the line after the matching #endif, or -1 if there is none; any line starting
		// with #if found on the way counts as a nested block and is skipped to its own #endif.
		int pos, len;

		while (n < scriptSource.size()) {
			len = scriptSource.get(n).length();
			pos = TF.skipSpace(scriptSource.get(n), 0);

			if(pos >= len) {
				n++;
				continue;
			}
			
			if ('#' == scriptSource.get(n).charAt(pos)) {
				if (len >= pos + 6
						&& "endif".equals(scriptSource.get(n).substring(pos + 1, pos + 6).toLowerCase())) {
					return n + 1;
				}

				if (len >= pos + 3	&& "if".equals(scriptSource.get(n).substring(pos + 1, pos + 3).toLowerCase())) {
					n = gotoEndif(n + 1);

					continue;
				}
			}
			
			n++;
		}

		return -1;
	}

	// #else
	private int gotoElse(int n) {
		// Returns the line after the first #else or #endif at this level, skipping nested #if
		// blocks through gotoEndif; -1 when neither is found.
		int pos, len;

		while (n < scriptSource.size()) {
			len = scriptSource.get(n).length();
			pos = TF.skipSpace(scriptSource.get(n), 0);

			if (pos >= len) {
				n++;
				continue;
			}
			
			if ('#' == scriptSource.get(n).charAt(pos)) {
				if (len >= pos + 5	&& "else".equals(scriptSource.get(n).substring(pos + 1, pos + 5).toLowerCase())) {
					return n + 1;
				}

				if (len >= pos + 6
						&& "endif".equals(scriptSource.get(n).substring(pos + 1, pos + 6).toLowerCase())) {
					return n + 1;
				}

				if (len >= pos + 3
						&& "if".equals(scriptSource.get(n).substring(pos + 1, pos + 3).toLowerCase())) {
					n = gotoEndif(n + 1);

					continue;
				}
			}
			
			n++;
		}

		return -1;
	}

	// others script
	public boolean nextScript(String fileName) {
		// loadScript overwrites the status name before it knows the file exists, so it is restored
		// on failure, and the counter steps back onto the command line.
		String name = avg.localdata.script.getStatus().getName(); // save

		if (loadScript(fileName) == false) {
			avg.localdata.script.getStatus().setName(name); // restore

			scriptCounter--;

			return false;
		}

		avg.localdata.script.getStatus().setName2(fileName);
		avg.localdata.script.getStatus().setCounter(0);

		return true;
	}

	// others script + line
	public boolean nextScript(String fileName, int n) {
		String name = avg.localdata.script.getStatus().getName(); // save

		if (loadScript(fileName) == false) {
			avg.localdata.script.getStatus().setName(name); // restore
			scriptCounter--;
			return false;
		}

		// Same as nextScript, but execution and the save position start at line n.
		scriptCounter = n;

		avg.localdata.script.getStatus().setName2(fileName);
		avg.localdata.script.getStatus().setCounter(n);

		return true;
	}

	// call script (store backup, then load)
	private boolean callScript(String fileName) {
		ScriptStatus status = new ScriptStatus();

		status.name = avg.localdata.script.getStatus().getName();
		// scriptCounter is already past the call line here, so the saved frame resumes after it.
		status.counter = scriptCounter; // backup

		if (loadScript(fileName) == false) {
			avg.localdata.script.getStatus().setName(status.name); // restore
			scriptCounter = status.counter;
			scriptCounter--;

			return false;
		}

		// The frame is pushed only after the load succeeds, so a failed call leaves the stack
		// unchanged.
		avg.localdata.script.pushStack(status);

		return true;
	}

	// return script to called script
	private boolean returnScript() {
		ScriptStatus status = avg.localdata.script.popStack(); // restore
		String name = avg.localdata.script.getStatus().getName(); // backup

		// If reloading the caller fails, the frame is pushed back so a later return can try again.
		if (loadScript(status.name) == false) {
			avg.localdata.script.pushStack(status);

			avg.localdata.script.getStatus().setName(name); // restore

			scriptCounter--;

			return false;
		}

		scriptCounter = status.counter;

		return true;
	}

	// Selectボタンの設定
	private boolean setSelectMenu(int n,int shown,int selectable,int scriptoffset) {
		// n is the number of choices; the next n script lines hold their captions, one each, and
		// every one is consumed even for hidden choices.
		boolean[] enable = new boolean[n];

		int a = 0; // 表示項目数
		for (int i = 0; i < n; i++) {
			// Bit i of shown decides whether entry i is shown. For example, shown=5 shows entries 0
			// and 2. Only the low n bits are examined.
			if ((1 << i & shown) != 0) {
				enable[i] = true;
				a++;
			} else {
				enable[i] = false;
			}
		}

		// With nothing shown the caption lines are skipped and no menu appears.
		if (a == 0) {
			scriptCounter += n;
			return false;
		}

		// 項目設定
		int size = a;
		a = 0;

		select = new Select[size];

		for (int i = 0; i < n; i++) {
			if (enable[i]) {
				select[a] = new Select();

				// scriptoffset is the token where labels start: 1 for select, 3 for fselect.
				select[a].label = scriptCommand[i + scriptoffset];

				// 空白スキップ
				String st = scriptSource.get(scriptCounter);
				int pos = TF.skipSpace(st, 0); // 空白スキップ
				int len = st.length();

				select[a].caption = scriptSource.get(scriptCounter)
						.substring(pos, len);
				// index keeps the original position so the flag recorded later names the choice,
				// not its place in the shown list.
				select[a].index = (byte) i;
				// An entry is selectable only when its bit is set in both shown and selectable.
				select[a].enabled = ((shown & selectable & (1 << i)) != 0);

				// 項目数追加
				a++;
			}

			scriptCounter++;
		}

		return true;
	}

	// Selectボタンが押された
	public void decidedSelectMenu(int n) {
		LogUtil.log("--decidedSelectMenu");

		// n is the position in the shown list. When neither a label nor a file matches, the label
		// is kept as the status name and phases 43 then 47 follow; otherwise phase 46.
		if (gotoLabelorFile(select[n].label) == false) {
			LogUtil.log("--decidedSelectMenu:http");

			avg.localdata.script.getStatus().setName(select[n].label);

			avg.setPhase(43);
			avg.setPhaseStack();
			avg.setPhase(47);
		} else {
			avg.setPhase(46);
		}

		if (avg.isSelectFlag()) {
			// The global select flag stores the original index, while local flag 0 below stores
			// the position in the shown list.
			avg.globaldata.flags.addSelectFlag(selectNo, select[n].index);
		}

		// 選択肢結果を設定
		avg.localdata.flags.setLocalFlag(0, n);
	}

	// flag analyse
	private FlagParam analysisFlag(String s) {
		// The first character picks the store: s global, t title menu, f local, w the second local
		// range; b, d, p, m and a read a current state as a value. Any other token is passed whole
		// to TF.strToInt as a literal; e.g. "f12" is local flag 12.
		char cr = s.charAt(0);
		int n = 0;

		FlagParam f = new FlagParam();

		if ('s' == cr || 'S' == cr) {
			f.type = FlagTypeGlobal;
			n = 1;
		} else if ('t' == cr || 'T' == cr) {
			f.type = FlagTypeTitleMenu;
			n = 1;
		} else if ('f' == cr || 'F' == cr) {
			f.type = FlagTypeLocal;
			n = 1;
		} else if ('w' == cr || 'W' == cr) {
			f.type = FlagTypeLocal2;
			n = 1;
		} else if('b' == cr || 'B' == cr) {
			f.type = FlagTypeValue;
			f.index = avg.authentication.bought ? 1 : 0;
			return f;
		} else if('d' == cr || 'D' == cr) {
			f.type = FlagTypeValue;
			f.index = avg.globaldata.environment.getDownloadedFiles();
			return f;
		} else if('p' == cr || 'P' == cr) {
			f.type = FlagTypeValue;
			f.index = avg.isSkip() ? 1 : 0;
			return f;
		} else if('m' == cr || 'M' == cr) {
			f.type = FlagTypeValue;
			f.index = avg.isMemorymodeFlag() ? 1 : 0;
			return f;
		} else if('a' == cr || 'A' == cr) {
			f.type = FlagTypeValue;
			f.index = avg.settings.adultMode ? 1 : 0;
			return f;
		} else {
			f.type = FlagTypeValue;
		}

		f.index = TF.strToInt(s.substring(n, s.length()));

		return f;
	}

	private int getFlag(FlagParam f) {
		if (f.type == FlagTypeGlobal) {
			return avg.globaldata.flags.getGlobalFlag(f.index);
		} else if (f.type == FlagTypeTitleMenu) {
			// Title-menu flags are booleans read back as 1 or 0.
			return avg.globaldata.flags.getTitleMenuFlag(f.index) ? 1 : 0;
		} else if (f.type == FlagTypeLocal) {
			return avg.localdata.flags.getLocalFlag(f.index);
		} else if (f.type == FlagTypeLocal2) {
			// w flags share the local store after the first localFlagSize entries, e.g. "w3" is
			// local slot localFlagSize + 3.
			return avg.localdata.flags.getLocalFlag(avg.settings.localFlagSize + f.index);
		} else {
			return f.index;
		}
	}

	/**
	 * Writes to FlagTypeValue are dropped; title-menu flags store n != 0.
	 */
	private void setFlag(FlagParam f, int n) {
		if (f.type == FlagTypeGlobal) {
			avg.globaldata.flags.setGlobalFlag(f.index, n);
		} else if (f.type == FlagTypeTitleMenu) {
			avg.globaldata.flags.setTitleMenuFlag(f.index, n != 0);
		} else if (f.type == FlagTypeLocal) {
			avg.localdata.flags.setLocalFlag(f.index, n);
		} else if (f.type == FlagTypeLocal2) {
			avg.localdata.flags.setLocalFlag(avg.settings.localFlagSize + f.index, n);
		}
	}

	// #kidokuを検索・ポインタリスト作成
	private void initializeKidoku() {
		// This scans the script for "#kidoku<sep><digits>", which sets the read-flag base, and
		// counts the message terminator '*' lines; the second pass records every '*' line.
		kidokuOffset = -1;

		// #kidoku検索
		String line;
		int pos, len;
		int pointerListLength = 0;

		for (int i = 0; i < scriptSource.size(); i++) {
			line = scriptSource.get(i);
			len = line.length();

			pos = TF.skipSpace(line, 0);

			if (len >= pos + 7) {
				// "#kidoku" and one separator character are skipped and the digits after them are
				// read, e.g. "#kidoku 120" gives offset 120; no digits leaves -1, and a later
				// #kidoku line overrides an earlier one.
				if ("#kidoku".equals(line.substring(pos, pos + 7).toLowerCase())) {
					// "#kidoku" の後の区切り文字を飛ばす
					int ppos = pos + 8;
					pos = ppos;

					while (pos < len) {
						char ccr = line.charAt(pos);

						if (ccr < '0' || ccr > '9')
							break;

						pos++;
					}

					if (ppos < pos)
						kidokuOffset = TF.strToInt(line.substring(ppos, pos));
				}
			}
			if (pos < len) {
				if ('*' == scriptSource.get(i).charAt(pos)) {
					pointerListLength++;
				}
			}
		}

		// not required
		if (kidokuOffset == -1)
			return;

		// Sized by the count of '*' lines from the first pass.
		kidokuPointerList = new int[pointerListLength];

		int pointerListCounter = 0;

		for (int i = 0; i < scriptSource.size(); i++) {
			pos = TF.skipSpace(scriptSource.get(i), 0);
			if (pos < scriptSource.get(i).length()) {
				// Records the line after each '*' line, where scriptCounter stands once analysis
				// has consumed that message.
				if ('*' == scriptSource.get(i).charAt(pos)) {
					// 表示すべき文章の場所を記録
					kidokuPointerList[pointerListCounter] = i + 1;
					pointerListCounter++;
				}
			}
		}
	}

	// 式を解きます
	public boolean checkExpression(String expression) {
		// Builds a tree, flattens it onto stackTree, then pops: operands go on stackPolish and
		// each operator pops two, the first being the right operand. E.g. "f1<3" with f1=2 pushes
		// "<", "3", "f1"; popping gives 2, then 3, then "<" yields 2<3, so true.
		Node tree = new Node();
		tree.left = null;
		tree.right = null;
		tree.expression = expression;

		// 木の作成
		divideExpression(tree);

		// トラバース
		stackTreePointer = 0;
		stackPolishPointer = 0;
		traverseTree(tree);

		// ポーランド記法で計算
		while (stackTreePointer > 0) {
			String st = popStackTree();

			// Both sides are already evaluated, so || and && do not short-circuit.
			if ("||".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish((a != 0 || b != 0) ? 1
						: 0);
			} else if ("&&".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish((a != 0 && b != 0) ? 1
						: 0);
			} else if ("|".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish(a | b);
			} else if ("^".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish(a ^ b);
			} else if ("&".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish(a & b);
			} else if ("==".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish(a == b ? 1 : 0);
			} else if ("!=".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish(a != b ? 1 : 0);
			} else if ("<".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				// b is the left operand, hence b < a.
				pushStackPolish(b < a ? 1 : 0);
			} else if (">".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish(b > a ? 1 : 0);
			} else if ("<=".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish(b <= a ? 1 : 0);
			} else if (">=".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish(b >= a ? 1 : 0);
			} else if ("+".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish(b + a);
			} else if ("-".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish(b - a);
			} else if ("*".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish(b * a);
			} else if ("/".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				// Integer division by zero throws ArithmeticException here.
				pushStackPolish(b / a);
			} else if ("%".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish(b % a);
			} else if ("neg".equals(st)) {
				int a = popStackPolish();
				pushStackPolish(-a);
			} else if ("!".equals(st)) {
				int a = popStackPolish();
				pushStackPolish(a == 0 ? 1 : 0);
			} else if ("~".equals(st)) {
				int a = popStackPolish();
				pushStackPolish(~a);
			} else {
				// Anything that is not an operator is an operand resolved by expressionToInt.
				pushStackPolish(expressionToInt(st));
			}
		}

		// Any nonzero result counts as true.
		return popStackPolish() != 0;
	}

	// 式の計算結果を返します
	public int getExpression(String expression) {
		// Same evaluation as checkExpression but returns the integer; e.g. "2*3+1" splits at '+',
		// pops 2, 3, '*' giving 6, then 1 and '+' giving 7.
		Node tree = new Node();
		tree.left = null;
		tree.right = null;
		tree.expression = expression;

		// 木の作成
		divideExpression(tree);

		// トラバース
		stackTreePointer = 0;
		stackPolishPointer = 0;
		traverseTree(tree);

		// ポーランド記法で計算
		while (stackTreePointer > 0) {
			String st = popStackTree();

			if ("||".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish((a != 0 || b != 0) ? 1
						: 0);
			} else if ("&&".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish((a != 0 && b != 0) ? 1
						: 0);
			} else if ("|".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish(a | b);
			} else if ("^".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish(a ^ b);
			} else if ("&".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish(a & b);
			} else if ("==".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish(a == b ? 1 : 0);
			} else if ("!=".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish(a != b ? 1 : 0);
			} else if ("<".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish(b < a ? 1 : 0);
			} else if (">".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish(b > a ? 1 : 0);
			} else if ("<=".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish(b <= a ? 1 : 0);
			} else if (">=".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish(b >= a ? 1 : 0);
			} else if ("+".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish(b + a);
			} else if ("-".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish(b - a);
			} else if ("*".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish(b * a);
			} else if ("/".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish(b / a);
			} else if ("%".equals(st)) {
				int a = popStackPolish();
				int b = popStackPolish();
				pushStackPolish(b % a);
			} else if ("neg".equals(st)) {
				int a = popStackPolish();
				pushStackPolish(-a);
			} else if ("!".equals(st)) {
				int a = popStackPolish();
				pushStackPolish(a == 0 ? 1 : 0);
			} else if ("~".equals(st)) {
				int a = popStackPolish();
				pushStackPolish(~a);
			} else {
				pushStackPolish(expressionToInt(st));
			}
		}

		return popStackPolish();
	}

	// 式を分割して木構造を作成
	private void divideExpression(Node tree) {
		if (tree == null)
			return;

		// The split point is the rightmost operator with the lowest adjusted priority. Priorities:
		// || is 2, && is 3, | and ^ are 4, & is 6, == and != are 7, comparisons are
		// 8, + and binary - are 9, * / % are 10, unary is 12, and = is 1. Each enclosing bracket adds 12.
		Operator op = getLowestPriorityOperatorPos(tree.expression);

		if (op.pos == -1)
			return;

		Node left = null;

		// Unary operators get no left node; the right side is everything after the operator.
		if (op.operator == 0) { // 演算子の場合
			// 演算子より左側の式を切り分け
			left = new Node();
			left.left = null;
			left.right = null;
			left.expression = tree.expression.substring(0, op.pos);
			left.expression = removeExpressionBracket(left.expression);

			// Single characters are leaves and are not split further.
			if (1 < left.expression.length())
				divideExpression(left);
		}

		// 演算子より右側の式を切り分け
		Node right = new Node();
		right.left = null;
		right.right = null;
		right.expression = tree.expression.substring(op.pos
				+ op.size, tree.expression.length());
		right.expression = removeExpressionBracket(right.expression);

		if (1 < right.expression.length())
			divideExpression(right);

		// The node takes the operator text, or "neg", "!" or "~" for the unary forms.
		if (1 < tree.expression.length()) {
			if (op.operator == 1) {
				tree.expression = "neg"; // マイナス符号
			} else if (op.operator == 2) {
				tree.expression = "!"; // 否定符号
			} else if (op.operator == 3) {
				tree.expression = "~"; // ビット反転符号
			} else {
				tree.expression = tree.expression.substring(op.pos,
						op.pos + op.size);
			}
		}

		tree.left = left;
		tree.right = right;
	}

	// expressionからもっとも優先順位の低い演算子の位置を返す
	private Operator getLowestPriorityOperatorPos(String expression) {
		Operator op = new Operator();
		op.pos = -1;

		if (expression == null)
			return op;

		// Starts above every real operator priority; non-operator characters score 65536 and so
		// never become the split point.
		int priority = 65535; // 優先順位
		int bracket = 0;

		for (int i = 0; i < expression.length(); i++) {
			int p, size;
			int operator = 0;
			char cr = expression.charAt(i);
			size = 2;

			switch (cr) {
			case '!':
				if (expression.charAt(i + 1) == '=') {
					p = 7;
				} else {
					p = 12;
					operator = 2;	// 否定
					size = 1;
				}
				break;

			case '~':
				p = 12;
				operator = 3; // ビット反転符号
				size = 1;
				break;

			case '(':
				bracket++;
				continue;

			case ')':
				bracket--;
				continue;

			// 加減
			case '+':
				p = 9;
				size = 1;
				break;

			case '-':
				// '-' is unary at the start or after an operator character or '('; "3*-2" splits
				// at '*' first, and "-2" then becomes neg 2.
				if (i == 0) {
					p = 12;
					operator = 1; // マイナス符号
					size = 1;
					break;
				}

				char cr2 = expression.charAt(i - 1);

				if (cr2 == '=' || cr2 == '|' || cr2 == '&' || cr2 == '^'
						|| cr2 == '!' || cr2 == '<' || cr2 == '>' 
						|| cr2 == '+' || cr2 == '-'
						|| cr2 == '*' || cr2 == '/' || cr2 == '%' || cr2 == '(') {
					p = 12;
					operator = 1; // マイナス符号
					size = 1;
				} else {
					// Binary minus has the priority of '+', so "5-3+1" divides into "5-3" and "1".
					p = 9;
					size = 1;
				}

				break;

			case '=':
				cr2 = expression.charAt(i + 1);

				if (cr2 == '=') {
					p = 7;
				} else {
					// 代入
					p = 1;
					size = 1;
					break;
				}

				break;

			case '<':
			case '>':
				cr2 = expression.charAt(i + 1);

				if (cr2 == '=')
					size = 2;
				else
					size = 1;

				p = 8;
				break;

			case '*':
			case '/':
			case '%':
				p = 10;
				size = 1;
				break;

			case '&':
				if (expression.charAt(i + 1) == '&') {
					p = 3;
				} else {
					p = 6;
					size = 1;
				}

				break;

			case '|':
				if (expression.charAt(i + 1) == '|') {
					p = 2;
				} else {
					p = 4;
					size = 1;
				}

				break;

			case '^':
				p = 4;
				size = 1;
				break;

			default:
				p = 65536;
				size = 1;
				break;
			}

			// Each open bracket adds 12, so in "(a+b)*c" '+' rates 21 and the split lands on '*'
			// at 10.
			p = p + bracket * 12;

			// Using <= keeps the rightmost of equal priorities, so operators of one level group
			// left to right.
			if (p <= priority) {
				priority = p;
				op.pos = i;
				op.size = size;
				op.operator = operator;
			}

			// Steps over the second character of two-character operators.
			i += size - 1;
		}

		return op;
	}

	// (A)となっている場合は括弧を外します
	private String removeExpressionBracket(String expression) {
		if (expression == null)
			return expression;

		String s = expression;
		int len = s.length();

		// Only a pair enclosing the whole string is removed, repeatedly: "((a))" becomes "a",
		// while "(a)+(b)" stays because the depth returns to 0 before the end.
		if (s.charAt(0) == '(' && s.charAt(len - 1) == ')') {
			int bracket = 1;

			for (int i = 1; i < len - 1; i++) {
				if (s.charAt(i) == '(')
					bracket++;
				if (s.charAt(i) == ')')
					bracket--;

				if (bracket == 0) {
					return s;
				}
			}

			s = removeExpressionBracket(s.substring(1, s.length() - 1));
		}

		return s;
	}

	// 末端から処理していくためにstackにつみます
	private void traverseTree(Node tree) {
		if (tree == null)
			return;

		// Node first, then right, then left, so popping later gives left, right and then the
		// operator.
		pushStackTree(tree.expression);

		if (tree.right != null) {
			traverseTree(tree.right);
		}

		if (tree.left != null) {
			traverseTree(tree.left);
		}
	}

	// 文字列をintに変換します
	private int expressionToInt(String str) {
		boolean minus = false;
		int n;

		// A leading '-' on an operand negates its value, e.g. "-f2" gives minus local flag 2.
		if (str.charAt(0) == '-') {
			minus = true;
			str = str.substring(1, str.length());
		}

		FlagParam f = analysisFlag(str);

		n = getFlag(f);

		return minus ? -n : n;
	}

	// tree object put stack
	private void pushStackTree(String n) {
		// No bounds check; pushing more than StackSize entries throws.
		stackTree[stackTreePointer++] = n;
	}

	// tree object get stack
	private String popStackTree() {
		return stackTree[--stackTreePointer];
	}

	// result put stack
	private void pushStackPolish(int n) {
		stackPolish[stackPolishPointer++] = n;
	}

	// result get stack
	private int popStackPolish() {
		return stackPolish[--stackPolishPointer];
	}

	// set
	private void initialize() {
	}
}
