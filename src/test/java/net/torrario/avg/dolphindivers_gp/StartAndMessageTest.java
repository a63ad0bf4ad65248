/*
 * Drives the Avg activity under Robolectric through the AvgTestBase helpers: it writes a script as
 * initial.src, taps the screen and checks the phase number, the shown message, the text log and
 * pixels. Each test covers one script feature: message terminators, message commands, waits,
 * #title, and a #next whose file is missing.
 */
package net.torrario.avg.dolphindivers_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Toast;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartAndMessageTest extends AvgTestBase {

	@Test
	public void startShowsTitleThenTapRunsInitialScript() throws Exception {
		file("script/initial.src", "hello\n*\n");
		// The activity is built here instead of through start, so the script exists before setup
		// and phase 1 can be checked before any tap.
		avg = org.robolectric.Robolectric.buildActivity(Avg.class).setup().get();
		frames(2);
		assertEquals(1, avg.getPhase());
		tap(400, 360);
		assertEquals("hello", message());
		assertEquals(20, avg.getPhase());
	}

	@Test
	public void shippedAssetsRunWithoutGameData() throws Exception {
		// No script file is written, so the tap runs the initial script from the app's bundled
		// assets.
		avg = org.robolectric.Robolectric.buildActivity(Avg.class).setup().get();
		tap(400, 360);
		assertEquals("Welcome to the dive.", message());
	}

	@Test
	public void messageTerminators() throws Exception {
		start("one\n*\ntwo\n+\nthree\n**\nfour\n++\nfive\n*\n");
		assertEquals("one", message());
		tap(400, 240);
		// "+" does not wait: "two" is shown and "three", ended by "**", is appended to it
		assertEquals("twothree", message());
		assertEquals(20, avg.getPhase());
		tap(400, 240);
		// "four" is appended without a wait, then "five" is a message of its own
		assertEquals("five", message());
		// The log holds one entry per message that waited, so pieces joined without a wait form
		// one entry.
		assertEquals("[one, twothreefour, five]", avg.tlog.text.toString());
	}

	@Test
	public void messageCommandsAndModes() throws Exception {
		image("face/ana.img", 40, 40, 0xffff0000);
		start("#mesmode novel\n#fontsize 30\nnovel text\n*\n#mes cr\n#mes clear\n#mesmode window2 1\n#face ana\nwindow\n*\n"
				+ "#face clear\n#log said\\nlater\n#mes off\n#keywait\nend\n*\n");
		assertEquals("novel text", message());
		assertEquals(1, avg.tMessage.meswin.getMode());
		tap(400, 240);
		assertEquals("window", message());
		assertEquals(2, avg.tMessage.meswin.getMode());
		assertEquals(1, avg.localdata.script.frameImage);
		// the face beside the text of the window at the top
		assertEquals(0xffff0000, pixel(60, 75));
		tap(400, 240);
		until(20);
		assertEquals("", avg.localdata.script.getMessage());
		assertEquals("said\nlater", avg.tlog.text.get(avg.tlog.text.size() - 1));
		tap(400, 240);
		assertEquals("end", message());
	}

	@Test
	public void waitAndWait2() throws Exception {
		start("#wait 100000\n#wait2 300\nafter\n*\n");
		until(51);
		frames(5);
		// Five frames with no input leave the 100000 wait still running.
		assertEquals(51, avg.getPhase());
		// a tap ends #wait early, but not #wait2
		tap(400, 240);
		until(52);
		tap(400, 240);
		assertEquals(52, avg.getPhase());
		// Sleeping 350 ms outlasts #wait2 300, so that wait ends on its own.
		Thread.sleep(350);
		assertEquals("after", message());
	}

	@Test
	public void titleCommandReturnsToTitle() throws Exception {
		start("#title\n");
		until(1);
		assertEquals(1, avg.getPhase());
		tap(400, 360);
		frames(3);
		assertEquals(1, avg.getPhase());
	}

	@Test
	public void missingScriptShowsToastAndStays() throws Exception {
		start("first\n*\n#next nosuch\n");
		message();
		tap(400, 240);
		frames(3);
		// The missing file only raises a short toast; the current script stays "initial".
		assertTrue(ShadowToast.showedToast("file not found:nosuch"));
		assertEquals("initial", avg.localdata.script.getStatus().getName());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
	}
}
