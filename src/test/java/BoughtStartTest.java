/*
 * Starts with a stored purchase count of 2 and expects the game canvas directly, with no intro
 * animation state and MainCanvas's static state at 999.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BoughtStartTest {

	@Test
	public void boughtGameGoesFromSplashStraightToTheGame() throws Exception {
		Phone.start(2);
		final Class main = Phone.type("MainCanvas");
		Phone.waitFor("the game", 30, () -> Phone.showing("MoonWalkCanvas"));
		assertNull(Phone.get(Phone.get(Phone.game, "screen"), "animState"));
		assertEquals(999, Phone.num(main, "state"));
	}
}
