/*
 * Loads and draws one of three levels, picked by MoonWalkCanvas.level. The constructor only fills
 * spawnTable. load must run before scroll, collides or either draw method, because it reads the
 * level's .MAP resource, builds the TileMap with tile and collision grids, sets offsets and
 * refills spawns. scroll moves the map and advances the shared offsets, which both draw methods
 * add to fixed positions. drawBackground tiles a wrapping backdrop. drawForeground paints the
 * TileMap, then animated scenery on levels 1 and 2.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level {

	public Level() {
		// Row n - 1 lists level n's spawns as flat x, y, type triples; y counts from the map's top
		// edge, and buildSpawns adds the map's screen y to it.
		int[][] spawnTable = new int[3][];
		spawnTable[0] = new int[] {
			/* x, y, index */
			560, 288, 2,
			208, 368, 3,
			352, 350, 3,
			480, 310, 5,
			816, 304, 5,
			368, 368, 6,
			672, 192, 3,
			768, 304, 2,
			1152, 300, 3,
			1088, 240, 0,
			1376, 288, 3,
			1408, 224, 3,
			1408, 288, 6,
			1648, 304, 6,
			1648, 272, 3,
			1568, 384, 3,
			2016, 400, 5,
			2512, 256, 3,
			2688, 128, 6,
			1952, 224, 6,
			1728, 160, 0,
			960, 144, 1,
			3008, 128, 3,
			736, 368, 3,
			2320, 288, 1,
			2848, 368, 3,
			672, 224, 6,
			1248, 128, 6,
			2320, 288, 6,
			2272, 256, 3
		};
		spawnTable[1] = new int[] {
			/* x, y, index */
			1920, 208, 0,
			1440, 64, 1,
			208, 192, 5,
			576, 96, 5,
			1088, 112, 5,
			1968, 96, 5,
			2256, 128, 5,
			2880, 144, 5,
			1120, 224, 4,
			873, 144, 4,
			2304, 144, 4,
			2900, 112, 4,
			464, 208, 6,
			864, 208, 6,
			1232, 176, 6,
			1584, 160, 6,
			2000, 224, 6,
			2768, 192, 6
		};
		spawnTable[2] = new int[] {
			/* x, y, index */
			624, 240, 2,
			1520, 96, 2,
			1760, 112, 2,
			2480, 240, 1,
			240, 208, 4,
			912, 224, 4,
			1664, 192, 4,
			2176, 192, 4,
			384, 144, 4,
			752, 112, 5,
			1200, 176, 5,
			1728, 112, 5,
			2208, 224, 5,
			640, 144, 6,
			688, 256, 6,
			1088, 256, 6,
			1520, 144, 6,
			1936, 176, 6,
			2640, 256, 7
		};

		this.spawnTable = spawnTable;
	}

	/**
	 * Every exception, including a missing resource or a level outside 1 to 3, is only printed.
	 * Fields set before the failure keep their new values, and the rest keep their old ones.
	 */
	public final void load() {
		try {
			// The name is the level number plus .MAP, so level 2 reads /2.MAP. For a missing
			// resource getResourceAsStream returns null, and the first read throws into the catch.
			this.stream = this.getClass().getResourceAsStream("/" 
				+ MoonWalkCanvas.level + ".MAP");

			// load resources according to the level
			if (MoonWalkCanvas.level == 1) {
				// Util.loadImage returns null on failure instead of throwing, so a missing image
				// leaves its field null and load carries on.
				this.tileSheet = Util.loadImage("/map1.png");
				this.skyBackground = Util.loadImage("/bg0.png");
				this.grassA = Util.loadImage("/cao1.png");
				this.grassB = Util.loadImage("/cao2.png");
				this.fireA = Util.loadImage("/huo1.png");
				this.fireB = Util.loadImage("/huo2.png");
				this.door = Util.loadImage("/door.png");
				this.arrow = Util.loadImage("/dir1.png");
			} else if (MoonWalkCanvas.level == 2) {
				// Level 2 drops the level-1 scenery references before loading its own images;
				// level 3 clears nothing, so images left by an earlier level stay referenced.
				this.skyBackground = null;
				this.grassA = null;
				this.grassB = null;
				this.fireA = null;
				this.fireB = null;
				this.door = null;
				this.arrow = null;
				this.tileSheet = Util.loadImage("/map2.png");
				this.background = Util.loadImage("/bg1.png");
				this.pillarA = Util.loadImage("/zhu1.png");
				this.pillarB = Util.loadImage("/zhu2.png");
			} else if (MoonWalkCanvas.level == 3) {
				this.tileSheet = Util.loadImage("/map3.png");
				this.background = Util.loadImage("/bg2.png");
			}

			// read map size and cell data from the stream
			this.mapWidth = this.stream.read();
			this.mapHeight = this.stream.read();
			this.cells = new byte[this.mapWidth * this.mapHeight];
			// Reads until the cells are full, as one read may return fewer bytes; if the stream
			// ends first, the rest stay 0, the empty tile.
			for (int n = 0, r; n < this.cells.length && (r = this.stream.read(this.cells, n, 
				this.cells.length - n)) > 0; n += r);

			// create using specified sprite image and map size
			this.tileMap = new TileMap(this.mapWidth, this.mapHeight, 
					this.tileSheet, 16, 16);
			// Places the map's top at screenHeight - 16 * mapHeight, so its last row ends at the
			// screen bottom: with screenHeight 320 and mapHeight 25, y = 320 - 400 = -80.
			this.tileMap.setPosition(0, MoonWalkCanvas.screenHeight 
				- 16 * this.mapHeight);

			// iterate through cell data
			if (MoonWalkCanvas.level == 1) {
				// Level 1 resets all offsets. Level 2 leaves bgScroll and fireX as they are, and
				// level 3 also leaves worldX.
				this.offsetX = -216;
				this.bgScroll = 0;
				this.worldX = 0;
				this.fireX = 0;
				// offsetY is the vertical base for scenery in drawForeground; level 1 starts it at
				// 153, and levels 2 and 3 start it at 0.
				this.offsetY = 153;
				// Cells are row-major: with mapWidth 200, cell 405 goes to column 405 % 200 = 5,
				// row 405 / 200 = 2. Bytes 128 to 255 arrive as negative values, which
				// TileMap.paint resolves through its extra-tile list.
				for (int i = 0; i < this.cells.length; i++) {
					tileMap.setTile(i % this.mapWidth, i / this.mapWidth, 
						this.cells[i]);
					// The listed map1.png indices get collision value 1, and tile 45 gets 3; every
					// other index, 0 included, gets 0. collides matches a value exactly, so a
					// query for layer 1 never reports a layer-3 tile.
					if (this.cells[i] == 1 || this.cells[i] == 2 
							|| this.cells[i] == 3 || this.cells[i] == 4 
								|| this.cells[i] == 5 || this.cells[i] == 36
									|| this.cells[i] == 54 || this.cells[i] == 39
										|| this.cells[i] == 53 || this.cells[i] == 42
											|| this.cells[i] == 44 || this.cells[i] == 18
												|| this.cells[i] == 61 || this.cells[i] == 17) {
						tileMap.setCollision(i % this.mapWidth, 
							i / this.mapWidth, 1);
					} else if (this.cells[i] == 45) {
						tileMap.setCollision(i % this.mapWidth, 
							i / this.mapWidth, 3);
					} else {
						tileMap.setCollision(i % this.mapWidth, 
							i / this.mapWidth, 0);
					}
				}
			}
			if (MoonWalkCanvas.level == 2) {
				this.offsetX = -216;
				this.worldX = 0;
				this.offsetY = 0;
				for (int i = 0; i < this.cells.length; i++) {
					this.tileMap.setTile(i % this.mapWidth, i / this.mapWidth, 
						this.cells[i]);
					// Level 2 uses only the values 1 and 0; its indices refer to map2.png, so they
					// differ from level 1's.
					if (this.cells[i] == 10 || this.cells[i] == 11 
							|| this.cells[i] == 12 || this.cells[i] == 13 
								|| this.cells[i] == 30 || this.cells[i] == 31
									|| this.cells[i] == 18 || this.cells[i] == 16
										|| this.cells[i] == 17) {
						tileMap.setCollision(i % this.mapWidth, 
							i / this.mapWidth, 1);
					} else {
						tileMap.setCollision(i % this.mapWidth, 
							i / this.mapWidth, 0);
					}
				}
			}
			if (MoonWalkCanvas.level == 3) {
				this.offsetX = -216;
				this.offsetY = 0;
				for (int i = 0; i < this.cells.length; i++) {
					this.tileMap.setTile(i % this.mapWidth, i / this.mapWidth, 
						this.cells[i]);
					if (this.cells[i] == 31 || this.cells[i] == 32 
							|| this.cells[i] == 33 || this.cells[i] == 34 
								|| this.cells[i] == 58 || this.cells[i] == 59
									|| this.cells[i] == 35 || this.cells[i] == 36
										|| this.cells[i] == 37) {
						tileMap.setCollision(i % this.mapWidth, 
							i / this.mapWidth, 1);
					} else {
						tileMap.setCollision(i % this.mapWidth, 
							i / this.mapWidth, 0);
					}
				}
			}

			// add all the spawns for that level
			this.buildSpawns(this.spawnTable[MoonWalkCanvas.level - 1], 
				this.spawns);

			// calculate level size from TileMap
			this.pixelWidth = this.tileMap.getWidth();
			this.pixelHeight = this.tileMap.getHeight();
		} catch (Exception ex) {
			System.out.println("map dat " + ex);
		} finally {
			// Runs on every path. An error from close, including the NullPointerException of a
			// null stream, is swallowed, so it cannot replace the exception already printed.
			try {
				this.stream.close();
			} catch (Exception exn) {}
		}
	}

	/**
	 * @param spawnTable flat list of x, y, index triples
	 * @param spawns vector to fill with the spawns
	 */
	private void buildSpawns(int[] spawnTable, Vector spawns) {
		// Clearing first keeps a reload from stacking the previous level's spawns on the new ones;
		// System.gc then asks the VM to reclaim the dropped objects.
		spawns.removeAllElements();
		System.gc();
		for (int i = 0; i < spawnTable.length; i++) {
			// Only indices 0, 3, 6 and so on start a triple, so the table length must be a
			// multiple of three, or i + 2 runs past the end. The table y is shifted by the map y:
			// 288 with map y -80 gives 208.
			if (i % 3 == 0) {
				spawns.addElement(new Spawn(spawnTable[i], 
					spawnTable[i + 1] + this.tileMap.getY(), 
					spawnTable[i + 2]));
			}
		}
	}

	/**
	 * @param dx horizontal scroll amount
	 * @param dy vertical scroll amount
	 */
	public final void scroll(int dx, int dy) {
		// The map and every offset move by the same delta, so tiles, backdrop and scenery shift
		// together.
		this.tileMap.move(dx, dy);
		this.offsetX += dx;
		this.offsetY += dy;

		// move background
		this.bgScroll += dx;
		this.worldX += dx;
		// fireX is the x offset of the fires in drawForeground.
		this.fireX += dx;
		// Holds bgScroll in -screenWidth to -1 for steps smaller than a screen width. The first
		// test means bgScroll <= 1 - screenWidth and adds a width; the second means bgScroll >= 0
		// and subtracts one. With width 240: -5 plus dx 8 gives 3, then -237; -238 plus dx -4
		// gives -242, then -2. All three level branches apply the same wrap.
		if (MoonWalkCanvas.level == 1) {
			if (MoonWalkCanvas.screenWidth 
				+ 1 - this.bgScroll >= MoonWalkCanvas.screenWidth * 2) { // check bounds and move
				this.bgScroll += MoonWalkCanvas.screenWidth;
			}
			if (MoonWalkCanvas.screenWidth 
				- MoonWalkCanvas.screenWidth <= this.bgScroll) {
				this.bgScroll -= MoonWalkCanvas.screenWidth;
			}
		} else if (MoonWalkCanvas.level == 2) {
			if (MoonWalkCanvas.screenWidth 
				+ 1 - this.bgScroll >= MoonWalkCanvas.screenWidth * 2) { // check bounds and move
				this.bgScroll += MoonWalkCanvas.screenWidth;
			}
			if (MoonWalkCanvas.screenWidth 
				- MoonWalkCanvas.screenWidth <= this.bgScroll) {
				this.bgScroll -= MoonWalkCanvas.screenWidth;
			}
		} else if (MoonWalkCanvas.level == 3) {
			if (MoonWalkCanvas.screenWidth 
				+ 1 - this.bgScroll >= MoonWalkCanvas.screenWidth * 2) { // check bounds and move
				this.bgScroll += MoonWalkCanvas.screenWidth;
			}
			if (MoonWalkCanvas.screenWidth 
				- MoonWalkCanvas.screenWidth <= this.bgScroll) {
				this.bgScroll -= MoonWalkCanvas.screenWidth;
			}
		}
	}

	/**
	 * Returns the x position of the TileMap.
	 *
	 * @return the x position of the TileMap
	 */
	public final int getMapX() {
		return this.tileMap.getX();
	}

	/**
	 * Returns the y position of the TileMap.
	 *
	 * @return the y position of the TileMap
	 */
	public final int getMapY() {
		return this.tileMap.getY();
	}

	/**
	 * @param sprite sprite to check
	 * @param layer collision value to look for
	 * @param x additional offset on x axis
	 * @param y additional offset on y axis
	 * @param width width of the area to check
	 * @param height height of the area to check
	 * @return true if the area touches a tile of the given layer
	 */
	public final boolean collides(Sprite sprite, int layer, int x, int y, 
			int width, int height) {
		// layer is compared with the values load stored through setCollision: 1 for solid tiles, 3
		// for tile 45 on level 1, and 0 for the rest.
		return this.tileMap.collides(sprite, layer, x, y, width, height);
	}

	/**
	 * @param g graphic to draw onto
	 */
	public final void drawBackground(Graphics g) {
		// scroll the background
		if (MoonWalkCanvas.level == 1) {
			if (this.skyBackground != null) {
				g.drawImage(this.skyBackground, this.bgScroll, 0, 
					Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.skyBackground, this.bgScroll 
					+ MoonWalkCanvas.screenWidth, 0, Graphics.TOP | Graphics.LEFT);
			}
		} else if (MoonWalkCanvas.level == 2) {
			if (this.background != null) {
				g.drawImage(this.background, this.bgScroll, 0, 
					Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.background, this.bgScroll 
					+ MoonWalkCanvas.screenWidth, 0, Graphics.TOP | Graphics.LEFT);
			}
		} else if (MoonWalkCanvas.level == 3) {
			if (this.background != null) {
				g.drawImage(this.background, this.bgScroll, 0, 
					Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.background, this.bgScroll 
					+ MoonWalkCanvas.screenWidth, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/** draw top level objects
	 * @param g graphic to draw onto
	 */
	public final void drawForeground(Graphics g) {

		// Tiles are painted first, so the scenery drawn after them appears on top.
		this.tileMap.paint(g);

		// draw the foreground
		if (MoonWalkCanvas.level == 1) {
			// Each scenery x is worldX plus a fixed world position and each y is offsetY plus a
			// fixed offset, so items follow scroll on both axes.
			g.drawImage(this.arrow, this.worldX + 2800, 
				this.offsetY + 16, Graphics.TOP | Graphics.LEFT);
			
			g.drawImage(this.door, this.worldX + 448, 
				this.offsetY + 32, Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.door, this.worldX + 560, 
				this.offsetY + 32, Graphics.TOP | Graphics.LEFT);
			
			// grassA is drawn when tick mod 4 is 0 or 1 and grassB when it is 2 or 3, so the two
			// images alternate in pairs of tick values.
			if (MoonWalkCanvas.tick % 4 < 2) { // animate grass
				g.drawImage(this.grassA, this.worldX + 144, 
					this.offsetY + 16, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.grassA, this.worldX + 32, 
					this.offsetY + 16, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.grassA, this.worldX + 780, 
					this.offsetY - 78, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.grassA, this.worldX + 1046, 
					this.offsetY - 140, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.grassA, this.worldX + 1392, 
					this.offsetY - 92, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.grassA, this.worldX + 1408, 
					this.offsetY - 92, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.grassA, this.worldX + 2176, 
					this.offsetY - 92, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.grassA, this.worldX + 2224, 
					this.offsetY - 92, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(this.grassB, this.worldX + 144, 
					this.offsetY + 16, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.grassB, this.worldX + 32, 
					this.offsetY + 16, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.grassB, this.worldX + 780, 
					this.offsetY - 78, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.grassB, this.worldX + 1046, 
					this.offsetY - 140, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.grassB, this.worldX + 1392, 
					this.offsetY - 92, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.grassB, this.worldX + 1408, 
					this.offsetY - 92, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.grassB, this.worldX + 2176, 
					this.offsetY - 92, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.grassB, this.worldX + 2224, 
					this.offsetY - 92, Graphics.TOP | Graphics.LEFT);
			}
			if (MoonWalkCanvas.tick % 4 < 2) { // animate fires
				// Fires are placed with fireX, which scroll advances by dx just like worldX.
				g.drawImage(this.fireA, this.fireX + 80, 
					this.offsetY - 5, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.fireA, this.fireX + 336, 
					this.offsetY - 5, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.fireA, this.fireX + 432, 
					this.offsetY - 44, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.fireA, this.fireX + 944, 
					this.offsetY - 252, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.fireA, this.fireX + 1136, 
					this.offsetY - 60, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.fireA, this.fireX + 1232, 
					this.offsetY - 116, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.fireA, this.fireX + 1472, 
					this.offsetY + 17, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.fireA, this.fireX + 1664, 
					this.offsetY + 17, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.fireA, this.fireX + 2000, 
					this.offsetY - 5, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.fireA, this.fireX + 2160, 
					this.offsetY - 108, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.fireA, this.fireX + 2864, 
					this.offsetY - 236, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.fireA, this.fireX + 2752, 
					this.offsetY + 6, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(this.fireB, this.fireX + 80, 
					this.offsetY - 5, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.fireB, this.fireX + 336, 
					this.offsetY - 5, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.fireB, this.fireX + 432, 
					this.offsetY - 44, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.fireB, this.fireX + 944, 
					this.offsetY - 252, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.fireB, this.fireX + 1136, 
					this.offsetY - 60, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.fireB, this.fireX + 1232, 
					this.offsetY - 116, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.fireB, this.fireX + 1472, 
					this.offsetY + 17, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.fireB, this.fireX + 1664, 
					this.offsetY + 17, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.fireB, this.fireX + 2000, 
					this.offsetY - 5, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.fireB, this.fireX + 2160, 
					this.offsetY - 108, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.fireB, this.fireX + 2864, 
					this.offsetY - 236, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.fireB, this.fireX + 2752, 
					this.offsetY + 6, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Level 2 swaps its four pillars with the same test; level 3 draws nothing beyond the tile
		// map.
		if (MoonWalkCanvas.level == 2) {
			if (MoonWalkCanvas.tick % 4 < 2) { // animate pillars
				g.drawImage(this.pillarA, this.worldX + 1056, 
					this.offsetY + 64, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.pillarA, this.worldX + 1296, 
					this.offsetY + 64, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.pillarA, this.worldX + 1424, 
					this.offsetY - 32, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.pillarA, this.worldX + 1664, 
					this.offsetY - 16, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(this.pillarB, this.worldX + 1056, 
					this.offsetY + 64, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.pillarB, this.worldX + 1296, 
					this.offsetY + 64, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.pillarB, this.worldX + 1424, 
					this.offsetY - 32, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.pillarB, this.worldX + 1664, 
					this.offsetY - 16, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public int pixelWidth;

	public int pixelHeight;

	/**
	 * The x of the first backdrop copy, which scroll keeps wrapped.
	 */
	public int bgScroll;

	public int offsetX;

	public int offsetY;

	public int mapWidth;

	public int mapHeight;

	/**
	 * The horizontal base for the doors, arrow, grass and pillars in drawForeground.
	 */
	public int worldX;

	public int fireX;

	public Image tileSheet;

	public TileMap tileMap;

	public byte[] cells;

	public Image skyBackground;

	public Image background;

	private Image grassA;

	private Image grassB;

	private Image fireA;

	private Image fireB;

	/**
	 * Refilled by each load with one Spawn per table triple.
	 */
	public Vector spawns = new Vector();

	public InputStream stream = null;

	private Image door;

	private Image arrow;

	public int spawnTable[][];

	private Image pillarA;

	private Image pillarB;

}
