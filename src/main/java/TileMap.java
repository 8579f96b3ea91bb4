import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap extends Sprite {

	/**
	 * Cells are indexed [col][row]. The map bounds are cols * cellW by rows * cellH pixels.
	 */
	public TileMap(int cols, int rows, Image sheet, int cellW, int cellH) {
		this.cols = cols;
		this.rows = rows;
		this.tiles = new int[cols][rows];
		this.collision = new int[cols][rows];
		this.sheet = sheet;
		sheetCols = sheet.getWidth() / cellW;
		this.fill(0, 0, cols, rows, 0);
		tileWidth = cellW;
		tileHeight = cellH;
		bounds.width = cols * cellW;
		bounds.height = rows * cellH;
		this.extraTiles = new SafeList();
	}

	/**
	 * Index 0 is empty and is skipped by paint. Positive indices are 1-based sheet frames.
	 * Negative ones refer to extraTiles.
	 */
	public final void setTile(int col, int row, int index) {
		this.tiles[col][row] = index;
	}

	/**
	 * Fills rectangular part of the TileMap with given tile index.
	 *
	 * @param  col start column of the rectangular area
	 * @param  row start row of the rectangular area
	 * @param  width width of the rectangular area
	 * @param  height height of the rectangular area
	 * @param  index tile image index
	 */
	private void fill(int col, int row, int width, int height, int index) {
		// No bounds check is made: col + width must not exceed cols, and row + height must not
		// exceed rows.
		for (int i = col + width - 1; i >= col; --i) {
			for (int j = row + height - 1; j >= row; --j) {
				tiles[i][j] = index;
			}
		}
	}

	public final void setCollision(int col, int row, int index) {
		this.collision[col][row] = index;
	}

	/**
	 * Get the extra tile index.
	 *
	 * @param  index special index of the tile
	 * @return the index of tile
	 */
	private int getExtraTile(int index) {
		// -1 maps to list position 0 and -2 to position 1. get throws when the position is out of
		// range or holds null.
		return ((Integer) extraTiles.get(-index - 1)).intValue();
	}

	/**
	 * @param sprite the sprite to check
	 * @param layer collision value to look for
	 * @param xOffset additional offset on x axis
	 * @param yOffset additional offset on y axis
	 * @param xSize x size if the area to check
	 * @param ySize y size if the area to check
	 */
	public final boolean collides(Sprite sprite, int layer, int xOffset, 
			int yOffset, int xSize, int ySize) {
		// Converts the checked area to a cell range clamped to the map. The + 1 covers partial
		// cells. At map x 0 with 16-pixel tiles, a sprite at x 40 with xSize 20 checks columns 2
		// to 4.
		final int colFirst = Math.max(0, (sprite.bounds.x + xOffset 
			- bounds.x) / tileWidth);
		final int rowFirst = Math.max(0, (sprite.bounds.y + yOffset 
			- bounds.y) / tileHeight);
		final int colLast = Math.min(colFirst + xSize / tileWidth + 1, 
			cols - 1);
		final int rowLast = Math.min(rowFirst + ySize / tileHeight + 1, 
			rows - 1);
		for (int tileX = bounds.x + colFirst * tileWidth, tileY, 
				col = colFirst; col <= colLast; tileX += tileWidth, col++) {
			tileY = bounds.y + rowFirst * tileHeight; 
			for (int row = rowFirst; row <= rowLast; tileY += tileHeight, row++) {
				// Only cells whose collision value equals layer get the exact rectangle test.
				if (collision[col][row] == layer) { // check for collision
					if (sprite.bounds.intersectsOffset(xOffset, yOffset, 
						xSize, ySize, tileX, tileY, 
						this.tileWidth, this.tileHeight)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * @param g graphic to draw to
	 */
	public final void paint(Graphics g) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		if (!bounds.intersectsArea(cx, cy, cw, ch)) // skip clips outside the map
			return;
		// non-negative calculated beginning
		final int colFirst = Math.max(0, (cx - bounds.x) / this.tileWidth);
		final int rowFirst = Math.max(0, (cy - bounds.y) / this.tileHeight);
		// non great than map size
		final int colLast = Math.min(colFirst + cw / this.tileWidth + 1, 
			this.cols - 1);
		final int rowLast = Math.min(rowFirst + ch / this.tileHeight + 1, 
			this.rows - 1);
		for (int t, tx, ty, col = colFirst; col <= colLast; col++) {
			for (int row = rowFirst; row <= rowLast; row++) {
				// t is assigned inside the test.
				if ((t = this.tiles[col][row]) != 0) { // drawable
					if (t < 0) {
						t = getExtraTile(t);
					}
					g.setClip(bounds.x + col * tileWidth, bounds.y 
						+ row * tileHeight, this.tileWidth, this.tileHeight);
					// With sheetCols 10, t = 13 becomes 12, giving source offsets tx 32 and ty 16.
					--t; // frame index is zero-based index, 
					// so we need subtract 1
					tx = t % this.sheetCols * tileWidth; // source
					ty = t / this.sheetCols * tileHeight;
					g.drawImage(this.sheet, bounds.x + col * tileWidth - tx, 
						bounds.y + row * tileHeight - ty, 
						Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		// The per-tile clip calls replaced the caller's clip, so it is restored here.
		g.setClip(cx, cy, cw, ch);
	}

	private int cols;

	private int rows;

	private int[][] tiles;

	private Image sheet;

	private int[][] collision;

	private int sheetCols;

	private SafeList extraTiles;

	private int tileHeight;

	private int tileWidth;

}
