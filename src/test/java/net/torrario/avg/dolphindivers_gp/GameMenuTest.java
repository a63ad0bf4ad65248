/*
 * Checks the skip and auto menu items while a game runs, and the cases where the menu refuses to
 * open, pressing items through menu() and reading the screen through pixel().
 */
package net.torrario.avg.dolphindivers_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GameMenuTest extends AvgTestBase {

	@Test
	public void skipRunsOverReadMessagesAndStopsAtTheFirstUnread() throws Exception {
		// The first pass reads one and two, sets global s1 and goes to the title through #title;
		// the second pass jumps to three, which has not been read.
		start("#kidoku 0\none\n*\ntwo\n*\n#if s1==1 more\n#set s1 1\n#title\n#label more\nthree\n*\n");
		message();
		tap(400, 240);
		message();
		tap(400, 240);
		until(1);
		tap(400, 360);
		assertEquals("one", message());
		int plain = pixel(799, 479);
		assertTrue(menu(avg, "auto"));
		// Choosing skip also switches auto off.
		assertTrue(menu(avg, "skip"));
		assertFalse(avg.isAuto());
		// The corner pixel differs while skipping and is back once skip stops at three.
		assertNotEquals(plain, pixel(799, 479));
		assertEquals("three", message());
		assertFalse(avg.getSkipFlag());
		assertEquals(plain, pixel(799, 479));
	}

	@Test
	public void autoMovesOnWithoutATapUntilChosenAgain() throws Exception {
		start("one\n*\ntwo\n*\nthree\n*\n");
		until(20);
		assertTrue(menu(avg, "auto"));
		// 30 frames of 33 ms is about 990 ms and the message is still one; 45 more frames, about
		// 2.5 s in all, reach two.
		frames(30);
		assertEquals("one", avg.localdata.script.getMessage());
		frames(45);
		assertEquals("two", avg.localdata.script.getMessage());
		assertTrue(menu(avg, "auto"));
		frames(90);
		assertEquals("two", avg.localdata.script.getMessage());
	}

	@Test
	public void menuDoesNotOpenOnTheTitleNorAfterMenuOff() throws Exception {
		file("script/initial.src", "#menu off\none\n*\n");
		avg = Robolectric.buildActivity(Avg.class).setup().get();
		frames(2);
		assertFalse(menu(avg, "skip"));
		tap(400, 360);
		until(20);
		assertFalse(menu(avg, "skip"));
		assertFalse(avg.getSkipFlag());
	}
}
