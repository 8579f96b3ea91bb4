import java.util.Random;

import javax.microedition.lcdui.Image;

public final class Util {

	/**
	 * Shared random number generator.
	 */
	public static Random random = new Random();

	/**
	 * Generate a random integer value; for a positive max it lies
	 * between 0 and max - 1.
	 *
	 * @param max the bound of the random integer value to
	 * be returned
	 */
	public static int nextInt(int max) {
		int r = 0;
		if (max > 0) {
			// >>> 1 clears the sign bit, so the remainder is 0 to max - 1.
			r = (random.nextInt() >>> 1) % max;
		} else {
			// For negative max the result keeps the sign of nextInt. A max of 0 divides by zero.
			r = random.nextInt() % (-max);
		}
		return r;
	}

	/**
	 * Returns new image created from specified path or <tt>null</tt>
	 * if failed.
	 *
	 * @param  path a path and the name of the resource
	 * @return a new image or <tt>null</tt>
	 */
	public static Image loadImage(String path) {
		// Returns null on failure, so callers must check.
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (Exception e) {
			System.out.println(path + e);
		}
		return image;
	}

}
