import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the MIDlet in MicroEmulator headless, in this JVM, as Headless.main does, and drives it by
 * its keys. The MIDlet's classes live in the emulator's MIDlet class loader, so its fields are
 * read by name.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	static MIDlet game;

	/** Starts Game; a purchase count above 0 is stored in "dfhfghe" before the MIDlet is made. */
	static void start(int purchases) throws Exception {
		Headless app = new Headless();
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		Common emulator = (Common) f.get(app);
		emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory",
				"--resizableDevice", "240", "320", "--appclasspath", "target/classes", "Game" })),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		if (purchases > 0) {
			RecordStore rs = RecordStore.openRecordStore("dfhfghe", true);
			rs.addRecord(new byte[] { (byte) purchases }, 0, 1);
			rs.closeRecordStore();
		}
		emulator.initMIDlet(true);
		game = MIDletBridge.getCurrentMIDlet();
	}

	/** A start that has not bought the game, on to MainCanvas's main menu. */
	static void startToMenu() throws Exception {
		start(0);
		final Class main = type("MainCanvas");
		waitFor("the main menu", 60, () -> num(main, "state") == 1);
	}

	/** A bought start, on to MoonWalkCanvas, which it returns. */
	static Object startBought() throws Exception {
		start(2);
		waitFor("the game", 30, () -> showing("MoonWalkCanvas"));
		return screen();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
	}

	static Object screen() {
		return display().getCurrent();
	}

	static boolean showing(String canvas) {
		return screen() != null && screen().getClass().getName().equals(canvas);
	}

	/** The purchase count that MainCanvas keeps in the record store "dfhfghe". */
	static int stored() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("dfhfghe", false);
		int count = rs.getRecord(1)[0];
		rs.closeRecordStore();
		return count;
	}

	/** Holds a key long enough for a frame of either canvas to see it. */
	static void press(int key) throws InterruptedException {
		display().keyPressed(key);
		Thread.sleep(200);
		display().keyReleased(key);
		Thread.sleep(100);
	}

	static void hold(int key, long millis) throws InterruptedException {
		display().keyPressed(key);
		Thread.sleep(millis);
		display().keyReleased(key);
	}

	static Object get(Object target, String name) throws Exception {
		return field(target instanceof Class ? (Class) target : target.getClass(), name).get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target instanceof Class ? (Class) target : target.getClass(), name).set(target, value);
	}

	static int num(Object target, String name) throws Exception {
		return ((Number) get(target, name)).intValue();
	}

	/** Puts a sprite of the MIDlet at x, y, as its setPosition does. */
	static void moveTo(Object sprite, int x, int y) throws Exception {
		Object bounds = get(sprite, "bounds");
		set(bounds, "x", x);
		set(bounds, "y", y);
	}

	/**
	 * Parks every enemy of the game far off the map, where it does not wake, and idles the enemy
	 * shot, so that only what a test places acts.
	 */
	static void parkEnemies(Object game) throws Exception {
		synchronized (game) {
			Object[] e = (Object[]) get(game, "enemies");
			for (int i = 0; i < e.length; i++)
				moveTo(e[i], 100000, 0);
			set(((Object[]) get(game, "enemyShots"))[0], "idle", true);
		}
	}

	/** A class of the MIDlet, as its own class loader holds it. */
	static Class type(String name) throws Exception {
		return game.getClass().getClassLoader().loadClass(name);
	}

	private static Field field(Class c, String name) throws Exception {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	interface Check {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, int seconds, Check check) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}
}
