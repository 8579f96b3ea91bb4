/*
 * Draws one frame of a sprite sheet cut into equal cells numbered row by row. The constructor
 * derives the grid from the image size, setFrame turns a frame index into pixel offsets, and paint
 * shifts the whole image by them under a clip matching the bounds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledSprite extends Sprite {

  public TiledSprite(Image image_, int width, int height) {
    image = image_;
    bounds.width = width;
    bounds.height = height;
    // Integer division drops any partial cell at the right or bottom edge.
    columns = image.getWidth() / width;
    rows = image.getHeight() / height;
		frameCount = columns * rows;
    frame = offsetX = offsetY = 0;
  }

	public final void setFrame(int sequenceNumber) {
    if (sequenceNumber < 0 || sequenceNumber >= frameCount) return;
    frame = sequenceNumber;
    // Example: 4 columns of 16x16 cells, frame 6 gives offsets 32 and 16.
    offsetX = frame % columns * bounds.width;
    offsetY = frame / columns * bounds.height;
  }

  public final void nextFrame() {
    setFrame((frame + 1) % frameCount);
  }

// collision detection

  public final boolean collidesWith(Sprite sprite) {
    if (bounds.intersects(sprite.bounds))
      return true;
    return false;
  }

  public final boolean collidesWith(Sprite other, int x, int y, int width, int height) {
		if (bounds.intersectsArea(other.bounds.x + x, other.bounds.y + y, width, height))
			return true;
		return false;
	}

	public final void paint(Graphics g) {
    if (frameCount > 1) {
        // Saves the clip, narrows it to the bounds so only the chosen cell shows, then restores it
        // for later drawing.
        int tempClipX = g.getClipX();
        int tempClipY = g.getClipY();
        int tempClipWidth = g.getClipWidth();
        int tempClipHeight = g.getClipHeight();

        g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
        g.drawImage(image, bounds.x - offsetX, bounds.y - offsetY,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(tempClipX, tempClipY, tempClipWidth, tempClipHeight);
    } else
      g.drawImage(image, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
  }

  private int columns, rows, frameCount, frame, offsetX, offsetY;
  public Image image;

}    //  class TiledSprite
