/*
 * Plays one bought game from level 1 to the ending. On levels 1 and 2, walking RIGHT into the
 * map's end sets phase 20, and the next level then loads in phase 0 with its own enemy count. On
 * level 3 the test brings the boss beside the hero and throws darts until it dies, which leads
 * through phases 20 and 30 back to the title. level is static, so it is read from the canvas
 * class.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Levels 1 to 3 and the ending. The test parks the enemies, puts the map near its right end and
 * weakens the boss; each step then runs through the game's own update, driven by the keys.
 */
public class LevelsTest {

	Object game, hero, stage;

	int level() throws Exception {
		return Phone.num(game.getClass(), "level");
	}

	int phase() throws Exception {
		return Phone.num(game, "phase");
	}

	void parkEnemiesAndGoToTheEnd() throws Exception {
		Phone.waitFor("play", 10, () -> phase() == 10);
		Phone.parkEnemies(game);
		synchronized (game) {
			Object map = Phone.get(stage, "tileMap");
			// Scrolls the map so that its right edge lies at screen x 188 (x + pixelWidth = 180 +
			// 8). The hero goes to x 76, the column where walking leaves him, with his y
			// unchanged.
			Phone.moveTo(map, 180 - Phone.num(stage, "pixelWidth") + 8, Phone.num(Phone.get(map, "bounds"), "y"));
			Phone.moveTo(hero, 76, Phone.num(Phone.get(hero, "bounds"), "y"));
		}
	}

	@Test
	public void clearingEachLevelLeadsToTheBossAndTheEnding() throws Exception {
		game = Phone.startBought();
		Phone.press(Phone.FIRE);
		hero = Phone.get(game, "hero");
		stage = Phone.get(game, "stage");
		// Enemy counts of levels 1 to 3, indexed by the level just cleared: clearing level 1
		// expects 18, clearing level 2 expects 19.
		int[] enemyCounts = { 30, 18, 19 };
		for (int cleared = 1; cleared <= 2; cleared++) {
			final int level = cleared;
			parkEnemiesAndGoToTheEnd();
			// Half a second of RIGHT walks the hero into the end, which on levels 1 and 2 sets
			// phase 20 at once.
			Phone.hold(Phone.RIGHT, 500);
			assertEquals(20, phase());
			Phone.waitFor("level " + (level + 1), 10, () -> phase() == 0);
			assertEquals(level + 1, level());
			Phone.waitFor("the load", 2, () -> ((Object[]) Phone.get(game, "enemies")).length == enemyCounts[level]);
			if (level == 1) {
				// Level 2 places the hero at y 181 and draws pillars in place of the sky
				// background.
				assertEquals(181, Phone.num(Phone.get(hero, "bounds"), "y"));
				assertNotNull(Phone.get(stage, "pillarA"));
				assertNull(Phone.get(stage, "skyBackground"));
			}
		}
		// the end of level 3 does not clear it; the boss's death does
		parkEnemiesAndGoToTheEnd();
		Phone.hold(Phone.RIGHT, 500);
		assertEquals(10, phase());
		Object boss = null;
		Object[] enemies = (Object[]) Phone.get(game, "enemies");
		// Type 16 marks the boss; if several matched, the last one found would be kept.
		for (int i = 0; i < enemies.length; i++)
			if (Phone.num(enemies[i], "type") == 16)
				boss = enemies[i];
		final Object theBoss = boss;
		synchronized (game) {
			// Puts the boss 60 px right of the hero (136 - 76), on his row, with 10 health so that
			// a few darts kill it.
			Phone.moveTo(boss, 136, Phone.num(Phone.get(hero, "bounds"), "y"));
			Phone.set(boss, "points", 10);
		}
		Object shot = Phone.get(game, "shot");
		// At most ten darts are thrown. Each one waits for an idle shot and a hero who is not
		// blinking, then is followed until it ends or the boss dies.
		for (int tries = 0; tries < 10 && !(Boolean) Phone.get(boss, "dead"); tries++) {
			Phone.waitFor("a dart ready", 5, () -> (Boolean) Phone.get(shot, "idle") && !(Boolean) Phone.get(hero, "blinking"));
			Phone.press('0');
			Phone.waitFor("the dart gone", 5, () -> (Boolean) Phone.get(shot, "idle") || (Boolean) Phone.get(theBoss, "dead"));
		}
		assertEquals(Boolean.TRUE, Phone.get(boss, "dead"));
		Phone.waitFor("the boss's death count", 3, () -> phase() == 20);
		// The boss's delay is expected at 0 once phase 20 is reached.
		assertEquals(0, Phone.num(theBoss, "delay"));
		Phone.waitFor("the ending", 10, () -> phase() == 30);
		// The ending sets level to 4, one past the last level.
		assertEquals(4, level());
		Phone.waitFor("the title", 15, () -> Phone.num(game, "state") == 1);
		assertNotNull(Phone.get(game, "logoImage"));
		assertNotNull(Phone.get(game, "menuImage"));
	}
}
