/*
 * Sprite that shows one frame of a sheet of equal-sized cells, with a mirrored copy of the sheet
 * supplying a second set of frames. The constructor counts the columns and rows and doubles the
 * total. setFrame turns a frame number into the pixel offset of its cell. paint clips to the
 * sprite's bounds and draws the whole sheet shifted by that offset, so only the chosen cell shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimSprite extends Sprite {

	public AnimSprite(Image image, int w, int h) {
		this.sheet = image;
		this.frame = 0;
		bounds.width = w;
		bounds.height = h;
		this.columns = image.getWidth() / w;
		this.rows = image.getHeight() / h;
		this.frameCount = 2 * this.columns * this.rows;
		try {
			this.mirrorSheet = Image.createImage(image, 0, 0, 
				image.getWidth(), image.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
		} catch (Exception e1) {
			System.out.println("create Sprite" + e1);
		}
	}

	public final void setFrame(int frame) {
		// A frame number out of range is ignored, and the previous frame and offsets stay.
		if ((frame >= 0) && (frame < this.frameCount)) {
			this.frame = frame;
			// Upper-half frames count back from the last cell of the mirrored sheet: with 4
			// columns and 2 rows, frameCount is 16 and frame 8 uses cell 16 - 8 - 1 = 7, which is
			// column 3, row 1.
			if (this.frame < this.frameCount / 2) {
				this.drawX = this.frame % this.columns * bounds.width;
				this.drawY = this.frame / this.columns * bounds.height;
			} else {
				this.drawX = (this.frameCount - this.frame - 1) 
					% this.columns * bounds.width;
				this.drawY = (this.frameCount - this.frame - 1) 
					/ this.columns * bounds.height;
			}
		}
	}

	public final void nextFrame() {
		this.setFrame((this.frame + 1) % this.frameCount);
	}

	public final boolean collidesWith(Sprite sprite, int x, int y, int xo, 
			int yo) {
		if (bounds.intersectsArea(sprite.bounds.x + x, sprite.bounds.y + y, 
			xo, yo)) {
			return true;
		}
		return false;
	}

	public final boolean collidesWithAt(int x1, int y1, int xo1, int yo1, 
			Sprite sprite, int x2, int y2, int xo2, int yo2) {
		if (bounds.intersectsOffset(x1, y1, xo1, yo1, sprite.bounds.x + x2, 
			sprite.bounds.y + y2, xo2, yo2)) {
			return true;
		}
		return false;
	}

	public final void paint(Graphics g) {
		// setClip replaces the caller's clip, so it is saved here and restored after drawing.
		int x = g.getClipX();
		int y = g.getClipY();
		int w = g.getClipWidth();
		int h = g.getClipHeight();
		g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
		g.drawImage(this.frame < this.frameCount / 2 ? this.sheet 
			: this.mirrorSheet, bounds.x - this.drawX, 
			bounds.y - this.drawY, Graphics.TOP | Graphics.LEFT);
		g.setClip(x, y, w, h);
	}

	public int frame;

	private int drawX;

	private int drawY;

	private int columns;

	private int rows;

	private int frameCount;

	private Image sheet;

	private Image mirrorSheet;
}
