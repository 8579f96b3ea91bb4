/**
 * Integer rectangle holding sprite bounds and testing overlap against another rectangle, an
 * explicit area, or a shifted box; edges that only touch count as overlapping.
 */
public final class Rect {

	public int x, y;

  public int width, height = 0;

  public Rect() { width = y = x; }

	
  public final int centerX() { return x + (width / 2);
  }
	

// collision detection

  public final boolean intersects(Rect rc) {
    // Inclusive comparisons: a box at x=0 width 10 and one at x=10 overlap.
    if (x <= rc.x + rc.width && x + width >= rc.x && y <= rc.y + rc.height && y + height >= rc.y) {
      return true;
    }
    return false;
  }

  public final boolean intersectsArea(int x, int y, int width, int height) {
    if (this.x <= x + width && this.x + this.width >= x && this.y <= y + height && this.y + this.height >= y) {
    	return true;
    }
    return false;
  }

  /**
   * The shifted box sits at this.x+offX, this.y+offY and uses the passed width and height, not
   * this rectangle's own size.
   */
  public final boolean intersectsOffset(int offX, int offY, int width, int height, int x, int y, int width2, int height2) {
    if (this.x + offX <= x + width2 && this.x + offX + width >= x && this.y + offY
        <= y + height2 && this.y + offY + height >= y) {
      return true;
    }
    return false;
  }

}   //  class Rect
