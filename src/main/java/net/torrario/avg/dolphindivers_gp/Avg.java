/*
 * Builds every game component in onCreate, then runs a frame loop on the main thread's handler,
 * once every FrameTime milliseconds. The integer phase decides what each frame and each touch
 * does. Phase 10 lets the script run. Other phases wait on a timer, a sound channel or the staff
 * roll, then return to phase 10. After the phase's work, every frame ticks the media player and
 * the canvas. Other components move the game along by calling setPhase. Phase 1 also shows the
 * title, and phase 47 also starts a script fetch.
 */
package net.torrario.avg.dolphindivers_gp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

// The game's activity: it makes every part, then runs the frame loop by phase (see README).
public class Avg extends Activity {
	/**
	 * Milliseconds between frames. TCanvasDelta divides a wipe's time by it to get a count of
	 * frames.
	 */
	static final int FrameTime = 33;
	private static final int MenuSkip = 1, MenuAuto = 2;

	public Settings settings;
	public TStorage tstorage;
	public LocalData localdata;
	public GlobalData globaldata;
	public TScreenStatus tScreenStatus;
	public TKagEx tKagEx;
	public TCanvasDelta tCanvasDelta;
	public TMessage tMessage;
	public TSelect tSelect;
	public TMovie tmovie;
	public TScript tScript;
	public TKey tKey;
	public TLog tlog;
	public TSaveLoad tSaveLoad;
	public TMediaPlayer tmediaplayer;
	public TTitleMenu ttitlemenu;
	public TStaffRoll tStaffRoll;
	public TGeneralMap tGeneralMap;
	public TMap tMap;
	public AlbumData albumdata;
	public Authentication authentication;
	public TDownloadFiles2 tDownloadFiles2;
	public TDebug tDebug;

	public long currentTime;
	public boolean debugFlag;

	private int phase;
	private int phaseStack;
	private boolean skipFlag;
	private boolean autoFlag;
	private boolean memorymodeFlag;
	private boolean mesOffFlag;
	private boolean selectFlag = true;
	boolean gameMenuEnabled = true;

	/**
	 * Bound to the main looper, so frames run on the UI thread, as do the touch and menu
	 * callbacks.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The runnable posts itself again only after a frame finishes, so frames never overlap. The
	 * real period is FrameTime plus the frame's own running time.
	 */
	private final Runnable frame = new Runnable() {
		public void run() {
			frame();
			handler.postDelayed(this, FrameTime);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new Settings();
		tstorage = new TStorage(this);
		// LocalData sizes its flags from settings, so settings must already exist.
		localdata = new LocalData(settings);
		globaldata = new GlobalData();
		tScreenStatus = new TScreenStatus();
		tSaveLoad = new TSaveLoad(this);
		tSaveLoad.loadGlobal();
		authentication = new Authentication(this);
		// AlbumData reads its list through avg.tstorage, so tstorage has to be built before it.
		albumdata = new AlbumData(this);
		tKagEx = new TKagEx(this);
		tCanvasDelta = new TCanvasDelta(this);
		// The canvas is given tScreenStatus, which is created earlier.
		tCanvasDelta.initialize(tScreenStatus);
		tMessage = new TMessage(this);
		tmovie = new TMovie(this);
		tSelect = new TSelect(this);
		tCanvasDelta.initializeIconView();
		tScript = new TScript(this);
		tKey = new TKey();
		tlog = new TLog();
		tmediaplayer = new TMediaPlayer(this);
		ttitlemenu = new TTitleMenu(this);
		tStaffRoll = new TStaffRoll(this);
		tGeneralMap = new TGeneralMap(this);
		tMap = new TMap(this);
		tDownloadFiles2 = new TDownloadFiles2(this);
		// setPhase(1) calls ttitlemenu.show(), so this call must come after ttitlemenu is
		// constructed.
		setPhase(1);
		// Posting queues the first frame, so it runs only after onCreate returns.
		handler.post(frame);
	}

	@Override
	protected void onDestroy() {
		// Removing the callback ends the self-reposting loop; without it, frames would go on after
		// the activity is destroyed.
		handler.removeCallbacks(frame);
		tmediaplayer.stopAll();
		super.onDestroy();
	}

	// one frame: the current phase's work, then the canvas
	private void frame() {
		// Read once per frame and shared: TCanvasDelta compares its shakes against
		// avg.currentTime.
		currentTime = SystemClock.uptimeMillis();
		switch (phase) {
		case 5:
			setPhase(1);
			break;
		case 10:
			// The script advances only while no wipe runs and a script is loaded.
			if (!tCanvasDelta.isWipe() && tScript.getScriptSourceSize() > 0)
				tScript.tick(currentTime);
			break;
		case 20:
			tMessage.tick();
			break;
		case 43:
			setPhase(10);
			tScript.loadScript(localdata.script.getStatus().getName());
			break;
		case 46:
			tSelect.hide();
			setPhase(10);
			break;
		// Both phases wait until the script's wait timer, which is compared with wall-clock time
		// rather than currentTime. A tap also ends phase 51 early.
		case 51:
		case 52:
			if (System.currentTimeMillis() >= tScript.scriptWaitTimer)
				setPhase(10);
			break;
		// Phase 53, entered by startSEWait, waits for channel 1 to stop, the channel resume plays
		// the sound effect on. Phase 54 waits in the same way on channel 5.
		case 53:
			if (!tmediaplayer.isPlaying(1))
				setPhase(10);
			break;
		case 54:
			if (!tmediaplayer.isPlaying(5))
				setPhase(10);
			break;
		case 60:
			if (!tStaffRoll.isRolling()) {
				tCanvasDelta.setWipe(1, null, 0);
				setPhase(10);
			}
			// Set on every frame of the roll, so the canvas is recomposed while it moves.
			tCanvasDelta.setRenewFlag();
			break;
		}
		// These run whatever the phase is, including the title.
		tmediaplayer.tick(currentTime);
		tCanvasDelta.tick();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a press counts. Other actions are still consumed, so the rest of the gesture stays
		// with this activity.
		if (event.getAction() != MotionEvent.ACTION_DOWN)
			return true;
		// Maps screen pixels to canvas coordinates. Example: left 40 and magnification 2.0 turn an
		// x of 240 into (240 - 40) / 2 = 100.
		int x = (int) ((event.getX() - tScreenStatus.left) / tScreenStatus.magnification);
		int y = (int) ((event.getY() - tScreenStatus.top) / tScreenStatus.magnification);
		switch (phase) {
		// A tap on Continue resumes only if slot 0 loads. A failed load leaves the title shown.
		// Any other tap starts a new game.
		case 1:
			if (ttitlemenu.isContinue(x, y)) {
				if (tSaveLoad.load(0))
					resume();
				break;
			}
			ttitlemenu.hide();
			setPhase(10);
			tScript.loadInitialScript();
			break;
		case 20:
			tMessage.tap();
			break;
		case 51:
			setPhase(10);
			break;
		case 70:
			tGeneralMap.tap(x, y);
			break;
		case 71:
			tMap.tap(x, y);
			break;
		case 80:
			tmovie.stop();
			break;
		}
		return true;
	}

	// the loaded slot's layers, pictures and sound, then its script from the save point
	private void resume() {
		ttitlemenu.hide();
		// setLayerParams clears the shown layers before it rebuilds the saved ones.
		tCanvasDelta.setLayerParams(localdata.layers);
		tCanvasDelta.reloadBGImage();
		tCanvasDelta.reloadCGImage();
		LocalData.ScriptData script = localdata.script;
		if (script.bgm != null)
			tmediaplayer.play(0, script.bgm, false, script.bgmLoop);
		if (script.se != null)
			tmediaplayer.play(1, script.se, false, script.seLoop);
		setPhase(10);
		// The script resumes at name2, the script of the save point, at the saved counter.
		tScript.nextScript(script.getStatus().name2, script.getStatus().counter);
	}

	// the game menu (the MENU key): skip and auto, while a game runs and #menu allows it
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MenuSkip, Menu.NONE, "Skip");
		menu.add(Menu.NONE, MenuAuto, Menu.NONE, "Auto");
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the menu from opening on the title or while the menu is disabled.
		return phase != 1 && gameMenuEnabled;
	}

	// each item turns its mode on, or off when it is on; turning one on turns the other off
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Example: with skip on, choosing Auto gives skip false and auto true, so icon 2. Choosing
		// Auto again gives both false, so icon 0.
		boolean skip = item.getItemId() == MenuSkip && !skipFlag;
		boolean auto = item.getItemId() == MenuAuto && !autoFlag;
		setSkipFlag(skip);
		setAutoFlag(auto);
		tCanvasDelta.setIconMode(skip ? 1 : auto ? 2 : 0);
		return true;
	}

	public int getPhase() {
		return phase;
	}

	public void setPhase(int phase) {
		this.phase = phase;
		if (phase == 1)
			ttitlemenu.show();
		if (phase == 47)
			tDownloadFiles2.start(false);
	}

	// keeps the phase to return to after a fetch (phase 47)
	public void setPhaseStack() {
		// Holds a single value, so a second call before the fetch ends overwrites the first. It
		// must be called before setPhase(47).
		phaseStack = phase;
	}

	public int getPhaseStack() {
		return phaseStack;
	}

	// the script's state is dropped before the title comes back
	public void cleanScript() {
		tmediaplayer.stopAll();
		tCanvasDelta.clearLayers();
		tMessage.meswin.clearString();
		tMessage.meswin.setVisible(false);
		tSelect.hide();
		// A fresh ScriptData also drops the call stack, the message and the sounds to replay.
		localdata.script = new LocalData.ScriptData();
		// Uses the same size as the LocalData constructor, twice localFlagSize.
		localdata.flags = new LocalData.Flags(settings.localFlagSize * 2);
		memorymodeFlag = false;
	}

	public void startKeyWait() {
		tMessage.meswin.setKeyWait(true);
		tMessage.startMessage(true);
	}

	public void startSEWait() {
		setPhase(53);
	}

	public void startVoiceWait() {
		setPhase(54);
	}

	// asks the billing service whether the game is bought
	public void avgAuthentication() {
		// The answer is written to the preferences at once.
		authentication.bought = BillingService.isPurchased(getPackageName());
		authentication.save();
	}

	public boolean isSkip() {
		return skipFlag;
	}

	public boolean getSkipFlag() {
		return skipFlag;
	}

	public void setSkipFlag(boolean skipFlag) {
		this.skipFlag = skipFlag;
	}

	public boolean isAuto() {
		return autoFlag;
	}

	public void setAutoFlag(boolean autoFlag) {
		this.autoFlag = autoFlag;
	}

	public boolean isMemorymodeFlag() {
		return memorymodeFlag;
	}

	public void setMemorymodeFlag(boolean memorymodeFlag) {
		this.memorymodeFlag = memorymodeFlag;
	}

	public boolean isMesOffFlag() {
		return mesOffFlag;
	}

	public boolean isSelectFlag() {
		return selectFlag;
	}

	public void setGameMenuEnabled(boolean enabled) {
		gameMenuEnabled = enabled;
	}
}
