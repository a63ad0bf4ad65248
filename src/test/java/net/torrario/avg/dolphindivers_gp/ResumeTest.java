/*
 * Checks continuing from save slot 0 after the activity is destroyed and rebuilt, and checks that
 * a broken slot keeps the app on the title with a toast.
 */
package net.torrario.avg.dolphindivers_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ResumeTest extends AvgTestBase {
	static final int Red = 0xffff0000, Black = 0xff000000;

	@Test
	public void continueResumesSlot0AtItsSavePoint() throws Exception {
		image("img/red.img", 100, 100, Red);
		file("bgm/theme.snd", "sound");
		file("script/sub.src", "#savepoint\nsaved here\n*\nnext in sub\n*\n#return\n");
		// sub.src saves on its first line, so slot 0 holds the layer, the shake, the bgm, f1 and
		// the pending return from #call.
		start("#layer set a red 100 0 1 255 1 nosync\n#layer shake a 20 0 0 0 66 nosync\n#bgm theme 0\n#set f1 7\n#call sub\n"
				+ "back in initial\n*\n");
		assertEquals("saved here", message());
		avg.onDestroy();
		avg = Robolectric.buildActivity(Avg.class).setup().get();
		frames(2);
		// (400, 430) is the title tap that continues from slot 0, unlike (400, 360) in start().
		tap(400, 430);
		assertEquals("saved here", message());
		// The layer set 100 to the right spans 450..549; the swing points 435 and 565 lie 15
		// pixels past each of its edges.
		assertEquals(Red, pixel(500, 240));
		assertEquals(Black, pixel(400, 240));
		// the endless shake goes on swinging the layer
		assertTrue(swings(Red, 435, 565, 240));
		assertTrue(avg.tmediaplayer.isPlaying(0));
		assertEquals(7, avg.localdata.flags.getLocalFlag(1));
		tap(400, 240);
		assertEquals("next in sub", message());
		tap(400, 240);
		assertEquals("back in initial", message());
	}

	@Test
	public void brokenSlotLeavesTheTitle() throws Exception {
		file("save0.dat", "broken");
		avg = Robolectric.buildActivity(Avg.class).setup().get();
		frames(2);
		tap(400, 430);
		frames(3);
		assertEquals(1, avg.getPhase());
		assertEquals("load error:save0", ShadowToast.getTextOfLatestToast());
	}
}
