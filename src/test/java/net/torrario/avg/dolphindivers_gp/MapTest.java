/*
 * Checks the map screens and the staff roll: items placed by #map set or by map0.csv, how taps
 * choose among them, and how the roll draws and logs before the script goes on.
 */
package net.torrario.avg.dolphindivers_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class MapTest extends AvgTestBase {

	@Test
	public void generalMapTappedToTheEnabledItemsLabel() throws Exception {
		image("cg/reef.png", 100, 60, 0xff00ff00);
		// Items are given as index, image, x, y, expression and label; item 2's expression 0
		// leaves it off the map, and #map disabled 1 disables item 1.
		start("#map clean\n#map set 0 reef 100 100 1 l1\n#map set 1 reef 400 100 1 l2\n#map set 2 reef 600 100 0 l3\n"
				+ "#map disabled 1\n#map window 120 28 192\n#map start\n#label l1\none\n*\n#label l2\ntwo\n*\n");
		until(70);
		frames(2);
		assertEquals(0xff00ff00, pixel(150, 130));
		// a disabled item is drawn apart and can't be chosen; an item whose expression is 0 is not there
		assertNotEquals(0xff00ff00, pixel(450, 130));
		assertEquals(0xff000000, pixel(650, 130));
		tap(450, 130);
		assertEquals(70, avg.getPhase());
		tap(150, 130);
		assertEquals("one", message());
		// The chosen item's index, 0, goes into local flag 0.
		assertEquals(0, avg.localdata.flags.getLocalFlag(0));
	}

	@Test
	public void itemWithoutLabelSetsLocalFlagAndGoesOn() throws Exception {
		// f0 starts at 9, so the assertion proves that the unlabelled item 3 writes its index
		// there.
		start("#set f0 9\n#map clean\n#map set 3 reef 100 100 1\n#map start\nafter\n*\n");
		until(70);
		tap(120, 120);
		assertEquals("after", message());
		assertEquals(3, avg.localdata.flags.getLocalFlag(0));
	}

	@Test
	public void map0FromItsDataFile() throws Exception {
		file("map0.csv", "# index,image,x,y,label\n0,,100,100,harbour\n1,,300,100,\n");
		start("#map0\nmiddle\n*\n#label harbour\nharbour\n*\n");
		// map0 runs in phase 71 rather than 70, and the second row of its data file has no label.
		until(71);
		tap(120, 120);
		assertEquals("harbour", message());
		assertEquals(0, avg.localdata.flags.getLocalFlag(0));
	}

	@Test
	public void staffRollRunsToItsEnd() throws Exception {
		file("staff.txt", "# staff\nDIRECTOR\nSOMEONE\n");
		start("#staff 0xffff00 1000\nafter\n*\n");
		until(60);
		frames(10);
		boolean yellow = false;
		// Scans the column every 2 pixels at x 400 and x 405 for the yellow given to #staff.
		for (int y = 0; y < 480 && !yellow; y += 2)
			yellow = pixel(400, y) == 0xffffff00 || pixel(405, y) == 0xffffff00;
		assertTrue(yellow);
		// The roll also logs an analytics line under the tag avg.
		assertTrue(ShadowLog.getLogsForTag("avg").stream().anyMatch(l -> l.msg.equals("analytics:staffroll_dolphindivers_gp")));
		assertEquals("after", message());
	}
}
