/*
 * Runs script control flow in the live app: choices, calls and returns across files, nested
 * conditions, flag arithmetic, save points and game-state commands. Each test writes its initial
 * script and starts through start(), then moves on with taps and message(). Saved state is read
 * back directly from save0.dat.
 */
package net.torrario.avg.dolphindivers_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

public class FlowTest extends AvgTestBase {
	/**
	 * Three labelled messages shared by the choice tests; the word each one shows tells which
	 * branch was taken.
	 */
	static final String Labels = "#label l1\none\n*\n#label l2\ntwo\n*\n#label l3\nthree\n*\n";

	@Test
	public void selectTappedToTheSecondChoice() throws Exception {
		start("#setselect 4\n#select l1 l2 l3\nGo one\nGo two\nGo three\n" + Labels);
		until(30);
		assertTrue(avg.tSelect.getVisible());
		// three buttons around the middle of the canvas: the second one is at its centre
		tap(400, 240);
		assertFalse(avg.tSelect.getVisible());
		assertEquals("two", message());
		// Choosing the second of three puts its zero-based index 1 into local flag 0, while select
		// flag 4, named by #setselect, gets 2.
		assertEquals(1, avg.localdata.flags.getLocalFlag(0));
		assertEquals(2, avg.globaldata.flags.getSelectFlag(4));
	}

	@Test
	public void fselectDisabledChoiceCannotBeTapped() throws Exception {
		start("#set f9 5\n#fselect 7 f9 l1 l2 l3\nGo one\nGo two\nGo three\n" + Labels);
		until(30);
		// With f9 at 5, the middle choice doesn't respond, so the phase stays 30; the third
		// choice, 72 pixels lower, does respond and stores index 2.
		tap(400, 240);
		assertEquals(30, avg.getPhase());
		tap(400, 312);
		assertEquals("three", message());
		assertEquals(2, avg.localdata.flags.getLocalFlag(0));
	}

	@Test
	public void callReturnAndNextAcrossFiles() throws Exception {
		file("script/sub.src", "in sub\n*\n#return\n#label deep\ndeep in sub\n*\n#return2\n");
		file("script/other.src", "other\n*\n");
		// #call returns with #return, #call2 enters sub at label deep and returns with #return2,
		// and #next moves to other.src for good, as its status name shows.
		start("#call sub\nback\n*\n#call2 sub:deep\nback again\n*\n#next other\n");
		assertEquals("in sub", message());
		tap(400, 240);
		assertEquals("back", message());
		tap(400, 240);
		assertEquals("deep in sub", message());
		tap(400, 240);
		assertEquals("back again", message());
		tap(400, 240);
		assertEquals("other", message());
		assertEquals("other", avg.localdata.script.getStatus().getName());
	}

	@Test
	public void nestedIfElseAndGoto() throws Exception {
		// The outer #if holds and the inner f1==2 fails, so the inner #else shows yes; #if f1==1
		// skip jumps to that label, and #goto end passes over no4.
		start("#set f1 1\n#if f1==1\n#if f1==2\nno\n*\n#else\nyes\n*\n#endif\n#else\nno2\n*\n#endif\n"
				+ "#if f1==1 skip\nno3\n*\n#label skip\n#goto end\nno4\n*\n#label end\nend\n*\n");
		assertEquals("yes", message());
		tap(400, 240);
		assertEquals("end", message());
	}

	@Test
	public void flagsOfEachKind() throws Exception {
		avg = start("#set s1 5\n#add s1 2\n#sub s1 1\n#mul s1 3\n#div s1 4\n#set f2 9\n#div f2 0\n#set w3 12\n"
				+ "#set t1 5\n#set f4 12\n#and f4 10\n#or f4 1\n#xor f4 3\n#rnd f5 10\n#dmg f6 5\n"
				+ "#set f7 b\n#set f8 p\n#set f9 a\n#set f10 m\n#keywait\n");
		until(20);
		GlobalData.Flags g = avg.globaldata.flags;
		LocalData.Flags l = avg.localdata.flags;
		// s1 is a global flag: ((5+2-1)*3)/4 = 18/4, which truncates to 4.
		assertEquals(4, g.getGlobalFlag(1));
		assertEquals(0, l.getLocalFlag(2));
		// A w flag is stored in the local array after the localFlagSize plain flags, so w3 sits at
		// localFlagSize + 3.
		assertEquals(12, l.getLocalFlag(avg.settings.localFlagSize + 3));
		assertTrue(g.getTitleMenuFlag(1));
		// (12 & 10) | 1 = 9, then ^ 3 = 10.
		assertEquals((12 & 10 | 1) ^ 3, l.getLocalFlag(4));
		assertTrue(l.getLocalFlag(5) >= 0 && l.getLocalFlag(5) < 10);
		assertTrue(l.getLocalFlag(6) >= 5 && l.getLocalFlag(6) < 105);
		assertEquals(0, l.getLocalFlag(7) + l.getLocalFlag(8) + l.getLocalFlag(9) + l.getLocalFlag(10));
	}

	@Test
	public void savePointWritesTheSlotUnlessAutosaveIsOff() throws Exception {
		// The first #savepoint writes slot 0. The one under #autosave off must leave the slot
		// alone, so f1 still reads 3 there. The one after #autosave on writes f1 = 4.
		start("#savetitle chapter1\n#set f1 3\n#savepoint\n#keywait\n#autosave off\n#set f1 4\n#savepoint\n#keywait\n"
				+ "#autosave on\n#savepoint\n#keywait\n");
		until(20);
		LocalData saved = slot0();
		assertEquals("initial", saved.script.getStatus().name2);
		assertEquals(2, saved.script.getStatus().counter);
		assertEquals(3, saved.flags.getLocalFlag(1));
		assertEquals("chapter1", saved.script.saveTitle);
		assertNotNull(avg.tstorage.loadImage("save0.jpg"));
		tap(400, 240);
		until(20);
		assertEquals(3, slot0().flags.getLocalFlag(1));
		tap(400, 240);
		until(20);
		assertEquals(4, slot0().flags.getLocalFlag(1));
	}

	/**
	 * Deserialises save0.dat into a LocalData, so the test sees the slot as it is on disk.
	 */
	private LocalData slot0() throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(avg.getFilesDir(), "save0.dat")))) {
			return (LocalData) in.readObject();
		}
	}

	@Test
	public void gameStateCommands() throws Exception {
		file("album.txt", "# album\nbeach\nreef\n");
		avg = start("#album reef\n#setmemory 3\n#menu off\n#offskip\n#vibration 100\n#keywait\n");
		until(20);
		// album.txt skips its # header line, so beach is entry 0 and reef is entry 1.
		assertTrue(avg.globaldata.flags.getAlbumFlag(1));
		assertTrue(avg.globaldata.flags.getMemoryFlag(3));
		assertFalse(avg.gameMenuEnabled);
		Vibrator vibrator = (Vibrator) avg.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(100, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void endmemoryReturnsToTitleOnlyInMemoryMode() throws Exception {
		// The first #endmemory runs outside memory mode and falls through to the message; the
		// second runs once the mode is set, goes to phase 1 and clears the mode.
		start("#endmemory\nplain game\n*\n#endmemory\nnot reached\n*\n");
		assertEquals("plain game", message());
		avg.setMemorymodeFlag(true);
		tap(400, 240);
		until(1);
		assertEquals(1, avg.getPhase());
		assertFalse(avg.isMemorymodeFlag());
	}
}
