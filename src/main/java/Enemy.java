/*
 * Enemy sprite whose kind picks its frame and delay on reset; finished is set by finish and
 * cleared by reset.
 */
import javax.microedition.lcdui.Image;

public final class Enemy extends TiledSprite {

	public Enemy(Image image, int width, int height) {
		super(image, width, height);
	}

	public final void finish() {
		this.finished = true;
	}

	public final void reset(int x, int y, int type) {
		this.kind = type;
		// Kinds other than 0 to 2 keep the previous frame and delay.
		if (this.kind == 0) {
			this.setFrame(0);
			this.delay = 10;
		} else if (this.kind == 1) {
			this.setFrame(1);
			this.delay = 10;
		} else if (this.kind == 2) {
			this.setFrame(2);
			this.delay = 68;
		}
		this.setPosition(x, y);
		this.finished = false;
	}

	public boolean finished;

	public int kind;

	public int delay;
}
