import javax.microedition.lcdui.Image;

/*  ActiveSprite extends TiledSprite by adding an idle flag and
 velocity (speedX and speedY).   */

public final class ActiveSprite extends TiledSprite {

  public ActiveSprite(Image theImage, int width, int height) {
  	
    super(theImage, width, height);
    stop();
  }

  public final void stop() { idle = true; }

  public boolean idle;
  public int speedX, speedY;

  public final void update() { nextFrame(); }

  public final void respawn(int x, int y, int speedX, int speedY, int offscreen) {
    // Respawning sets the sprite flying until stop() is called again.
    idle = false;
    setPosition(x, y);
    this.speedX = speedX;
    this.speedY = speedY;
  }

}    //  class ActiveSprite
