/**
 * Abstract base keeping a sprite's position and size in one Rect, read through getters and changed
 * by relative move or absolute setPosition; subclasses set the width and height.
 */
abstract public class Sprite {

  public Rect bounds;

  public Sprite() { 
  	bounds = new Rect(); 
  }

  public final int getX() { return bounds.x; }

  public final int getCenterX() { return bounds.centerX(); }

  public final int getY() { return bounds.y; }

  public int getWidth() { return bounds.width; }

  public int getHeight() { return bounds.height; }

  public final void move(int x, int y) { bounds.x += x; bounds.y += y; }

  public final void setPosition(int x, int y) { bounds.x = x; bounds.y = y; }

} // class Sprite
