/*
 * Game object built on an animated sprite with a fixed frame size, carrying per-type scoring and
 * hit state. The constructor sets the position, frame 0, and points and damage from the type. kill
 * clears active and moving, and wake acts only while active, so after kill, wake does nothing
 * until active is set true again. wake gives types below 3 a delay of 6 and all others 8.
 */
import javax.microedition.lcdui.Image;

public final class Tile extends AnimSprite {

	public Tile(Image image, int w, int h, int x, int y, int type) {
		super(image, w, h);
		this.type = type;
		// The frame size in pixels, which getWidth and getHeight return.
		this.frameWidth = w;
		this.frameHeight = h;
		this.setPosition(x, y);
		this.setFrame(0);
		this.dead = false;
		this.flying = false;
		this.lives = 0;
		this.direction = 1;
		this.active = true;
		this.moving = false;
		this.timer = 0;
		this.phase = 0;
		this.delay = 0;
		// Types not listed here keep 0 points and 0 damage.
		if (type == 0 || type == 1 || type == 2) {
			// Types 0 to 2 score 1 point and deal no damage; type 16 scores the most, 2000.
			this.points = 1;
			this.damage = 0;
		} else if (type == 10) {
			this.points = 10;
			this.damage = 1;
		} else if (type == 11) {
			this.points = 20;
			this.damage = 1;
		} else if (type == 12) {
			this.points = 60;
			this.damage = 2;
		} else if (type == 13) {
			this.points = 100;
			this.damage = 2;
		} else if (type == 14) {
			this.points = 20;
			this.damage = 1;
		} else if (type == 15) {
			this.points = 20;
			this.damage = 1;
		} else if (type == 16) {
			this.points = 2000;
			this.damage = 2;
		}

	}

	public final void kill() {
		this.dead = true;
		this.active = false;
		this.moving = false;
	}

	public final void wake() {
		if (this.active) {
			this.dead = false;
			if (this.type < 3) {
				this.delay = 6;
			} else {
				this.delay = 8;
			}
			this.moving = true;
		}
	}

	/**
	 * Returns the frame width given to the constructor, not the width of the whole sheet.
	 */
	public final int getWidth() {
		return this.frameWidth;
	}

	public final int getHeight() {
		return this.frameHeight;
	}

	public int frameWidth;

	public int frameHeight;

	public int type;

	public boolean locked;

	public int lockTimer;

	public int direction = 1;

	public int lives = 0;

	public boolean dead;

	public boolean flying = false;

	public int timer;

	public int damage;

	public int points;

	public boolean active;

	public boolean moving;

	public int delay;

	public int phase;

	public int speed = 8;
}
