/*
 * Follows an unbought start from the splash (state 0) through the intro animation (state 10) and
 * its introPhase steps, then loading (state 11), to the menu (state 1). state and introPhase are
 * static on MainCanvas, while images and positions are read from the canvas.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashIntroAndLoadingLeadToTheMenu() throws Exception {
		Phone.start(0);
		final Class main = Phone.type("MainCanvas");
		Phone.waitFor("the splash", 10, () -> Phone.showing("MainCanvas"));
		final Object canvas = Phone.screen();
		assertEquals(0, Phone.num(main, "state"));
		assertNotNull(Phone.get(canvas, "splashImage"));
		Phone.waitFor("the intro", 30, () -> Phone.num(main, "state") == 10);
		Phone.waitFor("the animation moved in", 30, () -> Phone.num(main, "introPhase") == 1);
		// Once introPhase is 1, the animation has moved in to y 120.
		assertEquals(120, Phone.num(canvas, "introY"));
		Phone.waitFor("sequence 1 looped", 10, () -> Phone.num(main, "introPhase") == 2);
		int[] anim = (int[]) Phone.get(Phone.get(canvas, "animState"), "buffer");
		assertEquals(1, anim[1]);
		Phone.waitFor("the white fade", 10, () -> Phone.num(main, "introPhase") == 3);
		// At introPhase 3, the white fade stands at alpha 240.
		assertEquals(240, Phone.num(canvas, "fadeAlpha"));
		Phone.waitFor("loading", 20, () -> Phone.num(main, "state") == 11);
		assertTrue(Phone.num(canvas, "shineY") <= 320 && Phone.num(canvas, "titleY") < 0);
		Phone.waitFor("the menu", 20, () -> Phone.num(main, "state") == 1);
		assertNotNull(Phone.get(canvas, "menuBackground"));
	}
}
