import javax.microedition.lcdui.Image;

/*  ActiveSprite extends TiledSprite by adding an active flag and
 velocity (speedX and speedY).   */

public final class ActiveSprite extends TiledSprite {

  public ActiveSprite(Image theImage, int columns, int rows) {
  	
    // Both arguments are passed on as the frame width and height in pixels.
    super(theImage, columns, rows);
    activate();
  }

  public final void activate() { active = true; }

  public boolean active;
  public int speedX, speedY;

  public final void update() { nextFrame(); }

  public final void respawn(int x, int y, int speedX, int speedY, int offscreen) {
    // Respawning leaves the sprite inactive until activate() is called again.
    active = false;
    setPosition(x, y);
    this.speedX = speedX;
    this.speedY = speedY;
  }

}    //  class ActiveSprite
