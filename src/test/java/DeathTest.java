/*
 * Runs two deaths on one bought start, each begun from the title with FIRE, and checks that health
 * ends at 0, the music player is dropped, and the title returns with its images loaded again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Death by a fall below the screen, then by health at 0; the test puts the hero there. */
public class DeathTest {

	@Test
	public void deathShowsFailureThenTheLastLifeReturnsToTheTitle() throws Exception {
		final Object game = Phone.startBought();
		for (int way = 0; way < 2; way++) {
			Phone.press(Phone.FIRE);
			Phone.waitFor("play", 10, () -> Phone.num(game, "phase") == 10);
			final Object hero = Phone.get(game, "hero");
			assertNull(Phone.get(game, "logoImage"));
			// Holding the canvas's monitor keeps the change between two updates. Way 0 puts the
			// hero at y 330, below the 320-pixel screen that Phone sets up, and way 1 zeroes his
			// health.
			synchronized (game) {
				if (way == 0)
					Phone.moveTo(hero, 40, 330);
				else
					Phone.set(hero, "points", 0);
			}
			Phone.waitFor("death", 2, () -> Phone.num(hero, "deathState") == 1);
			assertEquals(0, Phone.num(hero, "points"));
			Phone.waitFor("the music stopped", 2, () -> Phone.get(game, "player") == null);
			Phone.waitFor("the title", 10, () -> Phone.num(game, "state") == 1);
			// Each pass expects lives at -1 on reaching the title, so on a fresh start one death
			// already ends the game.
			assertEquals(-1, Phone.num(hero, "lives"));
			assertNotNull(Phone.get(game, "logoImage"));
			assertNotNull(Phone.get(game, "menuImage"));
			assertNotNull(Phone.get(game, "upImage"));
		}
	}
}
