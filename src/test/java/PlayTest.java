/*
 * All level 1 checks share one MIDlet. play starts it once, and ready brings each test back into
 * play with the enemies parked and the hero idle. A step that needs company takes an unused parked
 * enemy of a given type and moves it beside the hero under the canvas's monitor. The game's own
 * frames do the rest, and the tests wait for that by polling fields.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Level 1 play on a bought start. Where a step needs an enemy, box or pickup beside the hero, the
 * test places it there; the rest runs through the game's own update, driven by the keys.
 */
public class PlayTest {

	/**
	 * Static, so every test continues the one game that the first call to play starts.
	 */
	static Object game, hero, stage;

	static void play() throws Exception {
		// Later calls return at once and leave the game where the previous test stopped.
		if (game != null)
			return;
		game = Phone.startBought();
		Phone.press(Phone.FIRE);
		// the level's intro: phase 0 lasts 20 frames before play
		assertEquals(5, Phone.num(game, "state"));
		assertEquals(0, Phone.num(game, "phase"));
		hero = Phone.get(game, "hero");
		stage = Phone.get(game, "stage");
	}

	/** Read between two updates, as a sprite's place changes within one. */
	static int x(Object sprite) throws Exception {
		synchronized (game) {
			return Phone.num(Phone.get(sprite, "bounds"), "x");
		}
	}

	static int y(Object sprite) throws Exception {
		synchronized (game) {
			return Phone.num(Phone.get(sprite, "bounds"), "y");
		}
	}

	static Object[] enemies() throws Exception {
		return (Object[]) Phone.get(game, "enemies");
	}

	/** In play, the enemies parked, the hero standing and neither blinking nor in a special. */
	static void ready() throws Exception {
		play();
		Phone.waitFor("play", 10, () -> Phone.num(game, "phase") == 10);
		Phone.parkEnemies(game);
		// Waits out any blink, shield or jump that an earlier test left, so the next key acts on a
		// standing hero.
		Phone.waitFor("the hero ready", 5, () -> !(Boolean) Phone.get(hero, "blinking")
				&& !(Boolean) Phone.get(hero, "shielded") && !(Boolean) Phone.get(hero, "jumping"));
	}

	/** The first enemy of that type, placed dx right of the hero, on his height. */
	static Object place(int type, int dx) throws Exception {
		Object[] e = enemies();
		for (int i = 0; i < e.length; i++) {
			// x 100000 is where parkEnemies leaves an enemy, so an enemy already placed is never
			// taken twice.
			if (Phone.num(e[i], "type") == type && x(e[i]) == 100000) {
				Phone.moveTo(e[i], x(hero) + dx, y(hero) + 20);
				return e[i];
			}
		}
		throw new AssertionError("no enemy of type " + type);
	}

	@Test
	public void levelOneStartsWithItsIntroMapEnemiesAndHud() throws Exception {
		play();
		Phone.waitFor("play", 10, () -> Phone.num(game, "phase") == 10);
		assertEquals(1, Phone.num(game.getClass(), "level"));
		assertEquals(30, enemies().length);
		int[] table = ((int[][]) Phone.get(stage, "spawnTable"))[0];
		java.util.Vector spawns = (java.util.Vector) Phone.get(stage, "spawns");
		// The first spawn's y is the table's y plus 320 - 16 * 28, that is 128 less; for example,
		// a table y of 300 gives 172.
		assertEquals(table[1] + 320 - 16 * 28, Phone.num(spawns.elementAt(0), "y"));
		// Enemies keep the table's order: entries 0, 1, 3 and 5 are of types 2, 10, 12 and 14.
		assertEquals(2, Phone.num(enemies()[0], "type"));
		assertEquals(10, Phone.num(enemies()[1], "type"));
		assertEquals(12, Phone.num(enemies()[3], "type"));
		assertEquals(14, Phone.num(enemies()[5], "type"));
		assertNotNull(Phone.get(stage, "skyBackground"));
		assertNotNull(Phone.get(stage, "tileMap"));
		assertNotNull(Phone.get(game, "headIcon"));
		assertNotNull(Phone.get(game, "numberImage"));
	}

	@Test
	public void walkingScrollsTheMapAndJumpsRiseAndLand() throws Exception {
		ready();
		Object map = Phone.get(stage, "tileMap");
		int ground = y(hero);
		// After 1.5 s of RIGHT the hero holds at x 76 and the map scrolls instead, so the map's x
		// becomes negative.
		Phone.hold(Phone.RIGHT, 1500);
		assertEquals(76, x(hero));
		int mapX = x(map);
		assertTrue(mapX < 0);
		// Walking left then scrolls the map back and raises its x.
		Phone.hold(Phone.LEFT, 500);
		assertTrue(x(map) > mapX);
		// up jumps straight, 1 jumps up and left, 3 up and right
		int[] keys = { Phone.UP, '1', '3' };
		for (int k = 0; k < keys.length; k++) {
			mapX = x(map);
			int heroX = x(hero);
			// After 300 ms, each jump must be more than 30 px above the ground line.
			Phone.hold(keys[k], 300);
			assertTrue(y(hero) < ground - 30);
			// A side jump may move the hero or scroll the map, so either one counts.
			if (keys[k] == '1')
				assertTrue(x(map) > mapX || x(hero) < heroX);
			if (keys[k] == '3')
				assertTrue(x(map) < mapX || x(hero) > heroX);
			Phone.waitFor("landing", 5, () -> y(hero) == ground && !(Boolean) Phone.get(hero, "jumping"));
		}
	}

	@Test
	public void slashKillsWhatItReachesAndBoxesDropPickups() throws Exception {
		ready();
		Phone.hold(Phone.RIGHT, 200);
		Object pickup = Phone.get(game, "pickup");
		Object enemy, box;
		synchronized (game) {
			// The hero gets 5 health. A box (type 1) goes 30 px ahead, and a type 12 enemy goes 45
			// px ahead with 20 health and no contact damage, so one slash reaches both.
			Phone.set(hero, "points", 5);
			box = place(1, 30);
			enemy = place(12, 45);
			Phone.set(enemy, "points", 20);
			Phone.set(enemy, "damage", 0);
		}
		Phone.press('5');
		// One slash takes 10 from the enemy's 20, so it survives at 10, while the box breaks and
		// drops a health pickup of kind 1.
		Phone.waitFor("the slash", 2, () -> Phone.num(enemy, "points") == 10);
		assertEquals(Boolean.FALSE, Phone.get(enemy, "dead"));
		assertEquals(Boolean.TRUE, Phone.get(box, "dead"));
		assertEquals(Boolean.FALSE, Phone.get(pickup, "finished"));
		assertEquals(1, Phone.num(pickup, "kind"));
		// the hero stands on the dropped health pickup and takes it
		Phone.waitFor("the pickup taken", 3, () -> (Boolean) Phone.get(pickup, "finished"));
		// The health pickup adds 10, so 5 becomes 15.
		assertEquals(15, Phone.num(hero, "points"));
		// A second slash needs the first one finished and the blink over. It takes the enemy from
		// 10 to 0 or below.
		Phone.waitFor("the slash over", 2, () -> !(Boolean) Phone.get(hero, "slashing") && !(Boolean) Phone.get(hero, "blinking"));
		Phone.press('5');
		Phone.waitFor("the enemy dead", 2, () -> (Boolean) Phone.get(enemy, "dead"));
		assertTrue(Phone.num(enemy, "points") <= 0);
	}

	@Test
	public void dartsCostAmmoWhileItLastsAndAmmoPickupsRefill() throws Exception {
		ready();
		Object shot = Phone.get(game, "shot");
		// With one dart, a throw spends it and launches the shot. With none left, '0' launches
		// nothing.
		Phone.set(hero, "darts", 1);
		Phone.press('0');
		assertEquals(0, Phone.num(hero, "darts"));
		assertEquals(Boolean.FALSE, Phone.get(shot, "idle"));
		Phone.waitFor("the dart gone", 5, () -> (Boolean) Phone.get(shot, "idle"));
		Phone.press('0');
		assertEquals(0, Phone.num(hero, "darts"));
		assertEquals(Boolean.TRUE, Phone.get(shot, "idle"));
		Object pickup = Phone.get(game, "pickup");
		synchronized (game) {
			// A type 0 enemy 30 px ahead: slashing it drops an ammo pickup of kind 0, and taking
			// that sets darts from 0 to 20.
			place(0, 30);
		}
		Phone.press('5');
		Phone.waitFor("the ammo pickup taken", 5, () -> Phone.num(pickup, "kind") == 0 && (Boolean) Phone.get(pickup, "finished"));
		assertEquals(20, Phone.num(hero, "darts"));
	}

	@Test
	public void specialBurstNeedsAFullBarAndEndsAfterSixFrames() throws Exception {
		ready();
		synchronized (game) {
			// Charge 100 is half of the full bar of 200. At that level '#' starts nothing, and the
			// bar fills on its own within 15 s.
			Phone.set(hero, "charge", 100);
		}
		Phone.press('#');
		assertEquals(Boolean.FALSE, Phone.get(hero, "shielded"));
		Phone.waitFor("a full bar", 15, () -> Phone.num(hero, "charge") == 200);
		// The key stays down until the burst begins, however many frames that takes.
		Phone.display().keyPressed('#');
		Phone.waitFor("the burst", 2, () -> (Boolean) Phone.get(hero, "shielded"));
		Phone.display().keyReleased('#');
		// The burst spends the bar, leaving charge under 10, and launches the first of the hero's
		// shots.
		assertTrue(Phone.num(hero, "charge") < 10);
		Object[] shots = (Object[]) Phone.get(game, "shots");
		assertEquals(Boolean.FALSE, Phone.get(shots[0], "idle"));
		Phone.waitFor("the burst over", 2, () -> !(Boolean) Phone.get(hero, "shielded"));
		// After the burst ends, specialTimer reads 6.
		assertEquals(6, Phone.num(hero, "specialTimer"));
	}

	@Test
	public void enemyContactAndShotsCostHealthAndBlink() throws Exception {
		ready();
		Object enemy;
		synchronized (game) {
			// The hero gets 20 health, and a type 10 enemy is moved onto him, 10 px below his y;
			// contact costs 1 point, taking him from 20 to 19.
			Phone.set(hero, "points", 20);
			enemy = place(10, 0);
			Phone.moveTo(enemy, x(hero), y(hero) + 10);
		}
		Phone.waitFor("contact", 2, () -> Phone.num(hero, "points") == 19);
		assertEquals(Boolean.TRUE, Phone.get(hero, "blinking"));
		synchronized (game) {
			// Parked again so the contact cannot repeat once the blink is over.
			Phone.moveTo(enemy, 100000, 0);
		}
		Phone.waitFor("the blink over", 2, () -> !(Boolean) Phone.get(hero, "blinking"));
		Object shot = ((Object[]) Phone.get(game, "enemyShots"))[0];
		synchronized (game) {
			// An enemy shot is launched 60 px to his right, moving 5 px left per frame. Its hit
			// costs 2 points (19 to 17) and leaves the shot idle.
			Phone.moveTo(shot, x(hero) + 60, y(hero) + 20);
			Phone.set(shot, "speedX", -5);
			Phone.set(shot, "idle", false);
		}
		Phone.waitFor("the shot", 3, () -> Phone.num(hero, "points") == 17);
		assertEquals(Boolean.TRUE, Phone.get(hero, "blinking"));
		assertEquals(Boolean.TRUE, Phone.get(shot, "idle"));
	}
}
