/*
 * Checks #layer commands by reading pixels: show, hide and delete, move, scale, opacity, shake,
 * stacking order, every wipe, negative, and character layers placed from the tables. It also
 * checks direct tCanvasDelta calls for the BG, CG and extra layers, and the screenshot. Images are
 * one-colour files written first; a 100×100 layer set at 0 0 covers x 350..449 around the centre
 * (400, 240).
 */
package net.torrario.avg.dolphindivers_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;


public class LayerTest extends AvgTestBase {
	static final int Red = 0xffff0000, Blue = 0xff0000ff, Black = 0xff000000;

	@Test
	public void showWithAnimationHideAndDelete() throws Exception {
		image("img/red.img", 100, 100, Red);
		// The → arguments make show and hide animate; hide leaves black at the centre, and delete
		// empties the layer table.
		start("#layer show a red 0 0 1 255 1 →\n#keywait\n#layer hide a →\n#keywait\n#layer delete a\n#keywait\n");
		frames(2);
		assertTrue(avg.tCanvasDelta.isLayerAction());
		until(20);
		assertFalse(avg.tCanvasDelta.isLayerAction());
		assertEquals(Red, pixel(400, 240));
		tap(400, 240);
		until(20);
		assertEquals(Black, pixel(400, 240));
		tap(400, 240);
		until(20);
		assertTrue(avg.tCanvasDelta.getLayerParams().isEmpty());
	}

	@Test
	public void moveScaleOpacityAndSync() throws Exception {
		image("img/red.img", 100, 100, Red);
		start("#layer set a red 0 0 1 255 1 nosync\n#layer move a 100 0 300\n#keywait\n"
				+ "#layer moveaction a 0,0,100:100,0,100 loop\n#keywait\n#layer stopaction a nosync\n"
				+ "#layer scale a 2 200 sync\n#keywait\n#layer opacity a 0 200 sync\n#keywait\n");
		frames(3);
		// the move holds the script (sync) until it has ended
		assertTrue(avg.tCanvasDelta.isLayerAction());
		assertEquals(10, avg.getPhase());
		until(20);
		// Moved right by 100, the layer spans 450..549, so x 500 is red and x 420 is black.
		assertEquals(Red, pixel(500, 240));
		assertEquals(Black, pixel(420, 240));
		tap(400, 240);
		// a looping move does not hold the script and goes on moving
		until(20);
		frames(20);
		assertTrue(avg.tCanvasDelta.isLayerAction());
		tap(400, 240);
		until(20);
		assertFalse(avg.tCanvasDelta.isLayerAction());
		// Scaled to 200 wide, the layer reaches x 590.
		assertEquals(Red, pixel(590, 240));
		tap(400, 240);
		until(20);
		assertEquals(Black, pixel(500, 240));
	}

	@Test
	public void shakeSwingsTheLayer() throws Exception {
		image("img/red.img", 100, 100, Red);
		start("#layer set a red 0 0 1 255 1 nosync\n#layer wipe flash 0\n#layer shake a 20 0 0 0 66 nosync\n#keywait\n");
		until(20);
		// With a shake of 20, x 335 and x 465 lie 15 pixels past the layer's edges, so each turns
		// red only while the layer swings toward it.
		assertTrue(swings(Red, 335, 465, 240));
	}

	@Test
	public void levelFrontAndBackOrder() throws Exception {
		image("img/red.img", 100, 100, Red);
		image("img/blue.img", 100, 100, Blue);
		start("#layer set a red 0 0 1 255 1 nosync\n#layer set b blue 0 0 1 255 1 nosync\n#layer wipe flash 0\n#keywait\n"
				+ "#layer front a\n#layer wipe flash 0\n#keywait\n#layer back a\n#layer wipe flash 0\n#keywait\n"
				+ "#layer level a 2\n#layer wipe flash 0\n#keywait\n");
		until(20);
		// b was set later at the same level, so it is drawn over a; front, back and level 2 then
		// change which colour is on top.
		assertEquals(Blue, pixel(400, 240));
		tap(400, 240);
		until(20);
		assertEquals(Red, pixel(400, 240));
		tap(400, 240);
		until(20);
		assertEquals(Blue, pixel(400, 240));
		tap(400, 240);
		until(20);
		assertEquals(Red, pixel(400, 240));
	}

	@Test
	public void everyWipeReachesItsEnd() throws Exception {
		image("img/red.img", 100, 100, Red);
		image("bg/sea.png", 800, 480, Blue);
		// Reads the private static rule list by reflection, so each of those rules is also run by
		// name.
		String[] rules = (String[]) field(TScript.class, "RandomWipe");
		StringBuilder script = new StringBuilder("#layer set a red 0 0 1 255 1 nosync\n");
		for (String name : TScript.WipeNameTable)
			script.append("#layer wipe ").append(name).append(" 200\n");
		for (String name : rules)
			script.append("#layer wipe ").append(name).append(" 200\n");
		script.append("#layer delete a\n#layer wipe random 200\n#keywait\n");
		file("script/initial.src", script.toString());
		avg = org.robolectric.Robolectric.buildActivity(Avg.class).setup().get();
		// The background is loaded before the title tap, so every wipe runs over it.
		avg.tCanvasDelta.loadBGImage("bg/sea.png");
		tap(400, 360);
		// Allows up to 3000 frames (about 99 s), since until() stops at 300 and this script holds
		// many 200 ms wipes.
		for (int i = 0; i < 3000 && avg.getPhase() != 20; i++)
			frames(1);
		assertEquals(20, avg.getPhase());
		assertFalse(avg.tCanvasDelta.isWipe());
		assertEquals(Blue, pixel(400, 240));
	}

	@Test
	public void verticalShutterRevealsEveryColumn() throws Exception {
		image("img/sea.img", 800, 480, Blue);
		start("#layer set bg sea 0 0 1 255 0 nosync\n#layer wipe vshutter 200\n#keywait\n");
		until(20);
		assertEquals(Blue, pixel(5, 100));
		assertEquals(Blue, pixel(400, 100));
		assertEquals(Blue, pixel(795, 100));
	}

	@Test
	public void negative() throws Exception {
		image("img/red.img", 100, 100, Red);
		start("#layer set a red 0 0 1 255 1 nosync\n#layer negative true sync\n#keywait\n#layer negative false sync\n#keywait\n");
		until(20);
		// Negative turns red into cyan and the black around it into white.
		assertEquals(0xff00ffff, pixel(400, 240));
		assertEquals(0xffffffff, pixel(100, 100));
		tap(400, 240);
		until(20);
		assertEquals(Red, pixel(400, 240));
	}

	@Test
	public void characterLayerPlacedByTables() throws Exception {
		file("charlevel.csv", "# name,unused,levels\nana,0,-300,0,-100,0,0,0,100,0\n");
		file("charinit.csv", "# name,unused,x,y,face zoom,face x,face y\nana,0,10,0,100,0,0\n");
		image("chr/chrana_1_1.img", 40, 40, Red);
		start("#layer set ana chrana_1_1 0 0 1 255 2 nosync\n#layer wipe flash 0\n#keywait\n");
		until(20);
		// level 2: the table's (-100, 0) plus the x offset 10
		assertEquals(Red, pixel(310, 240));
		// The 40-wide image is centred at 400 - 100 + 10 = 310 and spans 290..329, so the centre
		// stays black.
		assertEquals(Black, pixel(400, 240));
	}

	@Test
	public void canvasGammaLayersAndScreenshot() throws Exception {
		image("bg/sea.png", 800, 480, Blue);
		image("cg/red.png", 100, 100, Red);
		image("img/white.png", 20, 20, 0xffffffff);
		start("#keywait\n");
		until(20);
		avg.tCanvasDelta.loadBGImage("bg/sea.png");
		avg.tCanvasDelta.loadCGImage(0, "cg/red.png");
		avg.tCanvasDelta.setExCG("ex", "img/white.png", 0, 0, 1, 255, 1, true);
		avg.tCanvasDelta.setWipe(1, null, 0);
		frames(2);
		assertEquals(Blue, pixel(100, 100));
		// The 100×100 CG covers x 350..449, and the 20×20 white extra layer on top of it covers
		// 390..409.
		assertEquals(Red, pixel(360, 240));
		assertEquals(0xffffffff, pixel(400, 240));
		avg.tCanvasDelta.makeScreenShot("shot.jpg");
		Bitmap shot = avg.tstorage.loadImage("shot.jpg");
		assertEquals(800, shot.getWidth());
		// The screenshot is a JPEG, so the blue channel is checked against a margin instead of for
		// an exact value.
		assertTrue((shot.getPixel(100, 100) & 0xff) > 240);
	}

	@Test
	public void layersLoadedWithoutAScaleCallKeepTheirSize() throws Exception {
		image("cg/red.png", 100, 100, Red);
		image("img/white.png", 20, 20, 0xffffffff);
		start("#keywait\n");
		until(20);
		// half transparent at normal size
		avg.tCanvasDelta.loadCGImageEx(0, "cg/red.png", 0, 0, 128, 100);
		TImageEx ex = new TImageEx(avg, "ex");
		avg.tCanvasDelta.layerEx.put("ex", ex);
		avg.tCanvasDelta.setExCGOrder("ex", 1);
		ex.loadImage("img/white.png");
		avg.tCanvasDelta.setWipe(1, null, 0);
		frames(2);
		// At normal size the CG starts at x 350, so x 345 is black.
		assertEquals(Black, pixel(345, 240));
		int red = pixel(370, 240) >> 16 & 0xff;
		// Alpha 128 over black gives about 128 red; the range 113..143 allows for rounding.
		assertTrue(red > 112 && red < 144);
		assertEquals(0xffffffff, pixel(400, 240));
		// x 385 is left of the 20-wide white layer, so it shows the same CG colour as x 370.
		assertEquals(pixel(370, 240), pixel(385, 240));
	}

	/**
	 * Reads a static field; passing a null receiver works only for static fields.
	 */
	static Object field(Class<?> c, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
