/*
 * Checks the character tables read when the activity is built (charlevel.csv and charinit.csv) and
 * the part list that ChrInfo reads from chrana.txt.
 */
package net.torrario.avg.dolphindivers_gp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

public class KagExTest extends AvgTestBase {

	@Test
	public void tablesAtStartAndChrInfo() throws Exception {
		// The second ana row holds 9 to 16 as x,y pairs, so pair 3 has x 15.
		file("charlevel.csv", "# name,unused,levels\nana,0,1,2,3,4,5,6,7,8\nana,0,9,10,11,12,13,14,15,16\n");
		file("charinit.csv", "# name,unused,x,y,face zoom,face x,face y\nana,0,10,20,100,5,6\n");
		file("chrana.txt", "# parts\n0\tbody\t10\t20\t30\t40\t0\t0\t0\t2\n0\t顔原点\t5\t6\t0\t0\t0\t0\t0\t0\n\t\t\t\t100\t200\n");
		avg = Robolectric.buildActivity(Avg.class).setup().get();
		// rows of one name are kept in file order, one per tag
		assertEquals(15, avg.tKagEx.charLevel.charLevel.get("ana").get(1)[3].x);
		assertEquals(20, avg.tKagEx.charInit.charInit.get("ana").get(0).yoffset);
		TKagEx.ChrInfo info = avg.tKagEx.new ChrInfo("ana");
		TKagEx.ChrInfo.Status body = info.getStatus("body");
		// The second row is taken as the face origin, not as a status, so only body counts.
		assertEquals(40, body.h);
		assertEquals(2, body.n);
		assertEquals(5, info.facex);
		assertEquals(200, info.height);
		assertEquals(1, info.status.size());
		assertEquals("chr/chrana_body_2.img", info.getFilename("ana", "body", 2));
	}
}
