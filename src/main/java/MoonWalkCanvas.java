/*
 * Runs a side-scrolling action game on a MIDP Canvas. A background thread calls update() and then
 * repaint() about every 70 ms, and update() and paint() both switch on the same state code, so
 * each screen (splash, title menu, options, help, play, in-game menu, pause, web-link screen) has
 * one input handler and one drawing routine. During play, updateStage() steps a phase within the
 * level: load, play, level clear and ending. keyPressed and keyReleased only set flags in
 * keyStates, which the update thread reads and, on menu screens, clears every frame. The hero,
 * stage, enemies, pickup and shots are shared fields: the update steps change them in a fixed
 * order and the paint methods read them.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MoonWalkCanvas extends Canvas implements Runnable {
	private boolean hidden = false;

	/**
	 * Wall-clock times at the start and end of one update-and-repaint pass; run() sleeps for
	 * whatever is left of frameDelay.
	 */
	private long frameStart;
	private long frameEnd;
	/**
	 * Target frame length in ms. 70 ms gives about 14 frames per second, and every frame-counted
	 * timer below (the 20-frame intro, the 80-frame death and clear delays) scales with it.
	 */
	private int frameDelay = 70;

	/**
	 * Screen code read by update() and paint(): 0 splash, 1 title menu, 2 in-game menu, 3 options,
	 * 4 help, 5 playing, 6 paused, 7 web-link screen.
	 */
	private int state = 0;
	/**
	 * Screen that options and help go back to: 1 for the title menu, anything else for the in-game
	 * menu.
	 */
	private int returnState = 0;
	/**
	 * Step within a level while state is 5: 0 intro and load, 10 play, 20 level cleared, 30 game
	 * finished.
	 */
	private int phase = 0;
	/**
	 * Frame counter shared by the splash, the level phases, enemy timing (tick % 2, tick % 50) and
	 * the blinking in drawing. It is static so that the static drawPressAnyKey can read it, and it
	 * is reset to 0 at phase changes.
	 */
	public static int tick = 0;

	/**
	 * Held-key flags set by keyPressed and cleared by keyReleased or by the update step: 0 any
	 * key, 1 up/jump, 2 down, 3 left, 4 right, 5 fire or select, 6 and 7 the two soft keys, 8
	 * throw (key 0), 9 special (#).
	 */
	private boolean[] keyStates = new boolean[10];
	/**
	 * Highlighted entry, shared by the title menu and the in-game menu; both have four entries, so
	 * an index left over from one is valid in the other.
	 */
	private int menuIndex = 0;

	private String[] menuLabels = { "继续游戏", "游戏设置", "游戏帮助", "回主菜单" };
	/**
	 * Only its length is read, as the title menu's entry count; the title draws its entries from
	 * menuImage.
	 */
	private String[] englishLabels = { "Start", "Option", "Helo", "Exit" };

	private String[] helpLines = { "[游戏简介]", "月球漫步", "这是一款动作冒险的", "过关游戏。",
			"[操作说明]", "左右方向键控制左右", "移动，上键跳跃，", "1键左斜跳，", "3键右斜跳，",
			"斜跳键按下时间越长", "跳得越远，", "5键挥刀", "0键投掷飞镖",
			"#键释放绝招，条件是", "蓝色续力值已满。", " ", "客服电话：", "000-00000000",
			"客服邮箱：", "service@mail.example", "", "", "", "", "", "", "", "", "", "",
			"", "", "" };
	/**
	 * Current help page. The page count is helpLines.length / helpLinesPerPage by integer
	 * division, so 33 entries make 5 pages of 6 and helpPage runs 0..4.
	 */
	private int helpPage = 0;
	private int helpLinesPerPage = 6;

	/**
	 * playMusic returns at once while this is false; the options screen toggles it.
	 */
	public boolean soundOn = true;

	/**
	 * Fixed at 240 × 320 by the constructor rather than read from the canvas; all layout and
	 * off-screen tests use these values.
	 */
	public static int screenWidth;
	public static int screenHeight;

	private Font font;

	/**
	 * Opened together by playMusic. stopMusic stops and closes the player and sets it to null, so
	 * a second stop does nothing.
	 */
	private InputStream midiStream = null;
	private Player player = null;

	private Image logoImage;
	private Image playerImage;
	private Image bulletImage;
	private Image weaponImage;
	private Image headIcon;
	private Image numberImage;
	private Image bloodBar;
	private Image bloodBarBack;
	private Image dieImage;
	private Image menuImage;

	/**
	 * Current level, 1 to 3 during play. It reaches 4 only to trigger the ending in phase 20.
	 * loadEnemies, the start position and several collision tests branch on it.
	 */
	public static int level;

	private Player2 hero;
	private Level stage;

	/**
	 * The single thrown shot; only one can be in flight, because a throw needs shot.idle.
	 */
	private ActiveSprite shot;
	/**
	 * Projectiles of the special attack, each launched along one entry of the shotDx/shotDy
	 * tables.
	 */
	private ActiveSprite[] shots = new ActiveSprite[40];
	/**
	 * Index 0 holds the shot fired by type-14 enemies. All of them share it, so another one can
	 * fire only after it goes idle.
	 */
	private ActiveSprite[] enemyShots = new ActiveSprite[2];
	/**
	 * Shot fired by the type-16 enemy; it is moved, tested and drawn only on level 3.
	 */
	private ActiveSprite bossShot;

	private Spawn spawn;
	/**
	 * One Tile per spawn in stage.spawns, rebuilt by loadEnemies at every level start and after
	 * each death. Types 0..2 use boxImage and drop the pickup when killed; 10, 12, 14 and 16 have
	 * behaviour in updateEnemies.
	 */
	private Tile[] enemies;

	/**
	 * Enemy sheets for the current level, reloaded by loadEnemies. Their order differs per level,
	 * so an index does not always mean the same image.
	 */
	private Image[] levelImages;
	private Image boxImage;
	private Image enemyImage1;
	private Image enemyImage2;
	/**
	 * Images layered around the hero while the special is active; fewer are drawn as specialTimer
	 * grows.
	 */
	private Image[] trailImages = new Image[3];

	/**
	 * The only pickup on the map. dropPickup reuses it, so a new drop replaces one not yet
	 * collected.
	 */
	private Enemy pickup;
	private Image foodImage;
	private Image upImage;

	private boolean blink;

	/**
	 * Direction table of 40 velocity pairs (dx, dy, with y growing downward) going once around a
	 * circle: index 0 is (10, 0) to the right, 8 is (0, -10) up, 16 is (-10, 0) left, 24 is (0,
	 * 10) down, and 32 is back to the right.
	 */
	public static final int[] shotDx = { 10, 10, 9, 8, 7, 6, 3, 2, 0, -2, -3,
			-6, -7, -8, -9, -10, -10, -10, -9, -8, -7, -6, -3, -2, 0, 2, 3, 6,
			7, 8, 9, 10, 10, 10, 9, 8, 7, 6, 3, 2 };
	/**
	 * Must keep the same length and order as shotDx; both are read in pairs by index.
	 */
	public static final int[] shotDy = { 0, -2, -3, -6, -7, -8, -9, -10, -10,
			-10, -9, -8, -7, -6, -3, -2, 0, 2, 3, 6, 7, 8, 9, 10, 10, 10, 9, 8,
			7, 6, 3, 2, 0, -2, -3, -6, -7, -8, -9, -10 };

	/**
	 * 100 × 100 ARGB buffer, filled once in the constructor and drawn with alpha by drawGameMenu.
	 */
	public int [] pixels = new int [100 * 100];

	// Releases all main menu image resources
	private void releaseImages() {
		// Only title-screen images are dropped. Each path back to state 1 reloads any that are
		// null, because drawTitle draws logoImage and menuImage directly.
		logoImage = null;
		upImage = null;
		menuImage = null;
		// Only a hint to the VM to reclaim the dropped images before the level loads its own.
		System.gc();
	}

	/**
	 * Loads the shared images, builds the hero, shot and pickup sprites and the stage, and then
	 * starts the game thread. The thread is started last because run() calls update() straight
	 * away and needs all fields set.
	 */
	public MoonWalkCanvas() {
		setFullScreenMode(true);
		// Starts directly on the title menu rather than the splash screen.
		state = 1;
		System.gc();
		screenWidth = 240;
		screenHeight = 320;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		// All loads share one try, so the first failing resource skips every load after it, and
		// the error is only printed.
		try {
			logoImage = Image.createImage("/gameLogo.png");
			playerImage = Image.createImage("/p.png");
			bulletImage = Image.createImage("/biao2.png");
			weaponImage = Image.createImage("/weapon.png");
			numberImage = Image.createImage("/numbers.png");
			foodImage = Image.createImage("/food.png");
			boxImage = Image.createImage("/box.png");
			dieImage = Image.createImage("/die.png");
			enemyImage1 = Image.createImage("/ebiao1.png");
			enemyImage2 = Image.createImage("/ebiao3.png");
			headIcon = Image.createImage("/head1.png");
			bloodBar = Image.createImage("/blood.png");
			bloodBarBack = Image.createImage("/blood1.png");
			menuImage = Image.createImage("/menu.png");
			upImage = Image.createImage("/up.png");
			for (int i = 0; i < 3; i++)
				trailImages[i] = Image.createImage("/" + i + ".png");
		} catch (Exception e) {
			System.out.println("create Logo" + e);
		}
		hero = new Player2(playerImage, 76, 53);
		shot = new ActiveSprite(bulletImage, 13, 12);
		pickup = new Enemy(foodImage, 17, 15);
		// All 40 special shots are built once here and only relaunched later, so launching them
		// allocates nothing during play.
		for (int i = 0; i < shots.length; i++)
			shots[i] = new ActiveSprite(bulletImage, 15, 12);
		Image.createImage(upImage, 0, 0, 8, 13, 0);
		Image.createImage(upImage, 8, 0, 8, 13, 0);
		enemyShots[0] = new ActiveSprite(enemyImage1, 10, 19);
		bossShot = new ActiveSprite(enemyImage2, 15, 15);
		
		// translucent backdrop for the in-game menu
		for (int i = 0;  i < pixels.length; i++) {
			// Alpha 0x66 out of 0xff makes the box about 40% opaque.
			pixels [i] = 0x66006666;
		}
		// stage.load() is called on it again at every level start in updateStage.
		stage = new Level();
		new Thread(this).start();
	}

	/**
	 * Never returns. Each pass updates, requests a repaint and sleeps for the rest of frameDelay;
	 * a pass longer than frameDelay starts the next one at once. For example, 20 ms of work gives
	 * a 50 ms sleep.
	 */
	public final void run() {
		while (true) {
			frameStart = System.currentTimeMillis();
			update();
			// repaint() only queues a paint. paint() and update() are both synchronized on this
			// canvas, so a paint never sees a half-finished update.
			repaint();
			frameEnd = System.currentTimeMillis();
			if (frameEnd - frameStart < frameDelay) {
				try {
					Thread.sleep(frameDelay - (frameEnd - frameStart));
				} catch (Exception ex) {
				}
			}

		}
	}

	/**
	 * Handles one frame of input for the current screen. Menu screens clear all keys before
	 * returning, so a held key acts once. During play keys stay set, so walking repeats every
	 * frame, and only the keys that must act once are cleared.
	 */
	private synchronized void update() {
		switch (state) {
		case 0:
			// Splash: it leaves after 100 frames (7 s at 70 ms) or at the first key press, which
			// jumps tick to 100.
			tick++;
			if (tick < 100) {
				if (keyStates[0]) {
					tick = 100;
					clearKeys();
				}
			}
			if (tick == 100) {
				tick = 0;
				state = 1;
				System.gc();
				return;
			}
			break;
		case 1:

			tick++;
			// The title menu moves with left/right (indices 3 and 4), while the in-game menu uses
			// up/down; both wrap around.
			if (keyStates[3]) {
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = englishLabels.length - 1;
				}
			} else if (keyStates[4]) {
				menuIndex++;
				if (menuIndex >= englishLabels.length) {
					menuIndex = 0;
				}
			} else if ((keyStates[5]) || (keyStates[6])) {
				if (menuIndex == 0) {
					// Starting a game frees the title images and sets tick and phase to 0, so
					// updateStage loads level 1 on the next frame.
					releaseImages();
					tick = 0;
					state = 5;
					phase = 0;
					hero.reset(0);
					level = 1;
				} else if (menuIndex == 1) {
					state = 3;
					returnState = 1;
				} else if (menuIndex == 2) {
					state = 4;
					returnState = 1;
				} else if (menuIndex == 3) {
					Game.instance.notifyDestroyed();
				}
			}
			clearKeys();
			return;
		case 2:
			// In-game menu, reached from play with soft key 6 or when the canvas is hidden during
			// play.
			if (keyStates[1]) {
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = menuLabels.length - 1;
				}
			} else if (keyStates[2]) {
				menuIndex++;
				if (menuIndex >= menuLabels.length) {
					menuIndex = 0;
				}
			} else if ((keyStates[5]) || (keyStates[6])) {
				if (menuIndex == 0) {
					state = 5;
					// Music restarts here only mid-level; in phase 0 updateStage starts it itself
					// at tick 20.
					if (phase == 10) {
						playMusic();
					}
				} else if (menuIndex == 1) {
					state = 3;
					returnState = 2;
				} else if (menuIndex == 2) {
					state = 4;
					returnState = 2;
				} else if (menuIndex == 3) {
					// Going back to the title reloads the images releaseImages dropped, since
					// drawTitle needs them. A load failure is printed and the title state is set
					// anyway.
					try {
						if (logoImage == null)
							logoImage = Image.createImage("/gameLogo.png");
						if (upImage == null)
							upImage = Image.createImage("/up.png");
						if (menuImage == null)
							menuImage = Image.createImage("/menu.png");
					} catch (Exception e) {
						System.out.println("pic erro");
					}
					state = 1;
					menuIndex = 0;
				}
			}
			clearKeys();
			return;
		case 3:

			// Options: soft key 7 returns to the screen in returnState, and soft key 6 toggles
			// sound.
			if (keyStates[7]) {
				if (returnState == 1)
					state = 1;
				else
					state = 2;
			} else if (keyStates[6]) {
				soundOn = (!soundOn);
			}
			clearKeys();
			return;
		case 4:

			if (keyStates[7]) {
				if (returnState == 1)
					state = 1;
				else
					state = 2;
				// Leaving resets the page, so help opens at the first page next time.
				helpPage = 0;
			}
			if (keyStates[1]) {
				helpPage--;
				if (helpPage < 0) {
					// Wraps to the last whole page, e.g. 33 / 6 - 1 = 4.
					helpPage = helpLines.length / helpLinesPerPage - 1;
				}
			} else if (keyStates[2]) {
				helpPage++;
				if (helpPage >= helpLines.length / helpLinesPerPage) {
					helpPage = 0;
				}
			}
			clearKeys();
			return;
		case 5:
			// During play, soft key 6 opens the in-game menu and soft key 7 pauses. Both stop the
			// music, which the menu's first entry or the pause key restarts. Each consumed flag is
			// cleared on its own, so movement keys stay held.
			if (keyStates[6]) {
				stopMusic();
				state = 2;
				keyStates[6] = false;
				tick = 0;
			}
			if (keyStates[7]) {
				stopMusic();
				state = 6;
				keyStates[7] = false;
			}
			// Runs after the key checks, so the level still advances on the frame the menu or
			// pause is opened.
			updateStage();
			break;
		case 6:
			// Pause ends only with soft key 7, which also restarts the music.
			if (keyStates[7]) {
				playMusic();
				state = 5;
			}
			clearKeys();
			return;
		case 7:
			// Soft key 7 exits. Soft key 6 asks the platform to open a web page and then exits; a
			// failed request is ignored.
			if (keyStates[7]) {
				Game.instance.notifyDestroyed();
			}
			else if (keyStates[6]) {
				try {
					Game.instance.platformRequest("http://games.example/game/idx.do");
					Game.instance.notifyDestroyed();
				} catch (Exception e) {
				}
			}
			clearKeys();
			return;
		}
	}

	/**
	 * Advances the level phase. Phase 0 loads on its first frame and shows the level number for 20
	 * frames, 10 plays, 20 waits 80 frames after a clear, and 30 shows the ending until tick
	 * reaches 200.
	 */
	private void updateStage() {
		if (phase == 0) {
			if (tick == 0) {
				// The start height is 320 - 53 - 16 - 32 = 219 on levels 1 and 3, and 320 - 49 -
				// 90 = 181 on level 2.
				hero.setPosition(0, screenHeight - 53 - 16 - 32);
				if (level == 2)
					hero.setPosition(0, screenHeight - 49 - 90);
				// Stops the shots and zeroes the pickup delay left from the last attempt.
				// loadEnemies then rebuilds every enemy, so a death restarts the level with all
				// enemies back.
				shot.stop();
				enemyShots[0].stop();
				pickup.delay = 0;
				stage.load();
				loadEnemies();
			}
			tick++;
			// 20 frames, about 1.4 s at 70 ms per frame.
			if (tick == 20) {
				playMusic();
				phase = 10;
				tick = 0;
				return;
			}
		} else if (phase == 10) {
			tick++;
			// Wraps so tick stays bounded. 1000 is a multiple of 2 and of 50, so the tick % 2
			// alternation and the 50-frame period carry on unbroken across the wrap.
			if (tick == 1000)
				tick = 0;
			// While dying, the normal steps are skipped. At deathTimer 1 the music stops; at 80
			// the hero is reset and phase 0 reloads the level.
			if (hero.deathState == 1) {
				if (hero.deathTimer == 1) {
					stopMusic();
				} else if (hero.deathTimer == 80) {
					hero.reset(1);
					hero.deathTimer = 0;
					phase = 0;
					tick = 0;
				}
			} else {
				updatePlayer();
				updatePickup();
				updateEnemyVisibility();
				updateEnemies();
				updateShots();
				updateTimers();
			}
			hero.update();
			// Lives below zero end the run: the title images are reloaded and play returns to the
			// title menu.
			if (hero.lives < 0) {
				try {
					if (logoImage == null)
						logoImage = Image.createImage("/gameLogo.png");
					if (upImage == null)
						upImage = Image.createImage("/up.png");
					if (menuImage == null)
						menuImage = Image.createImage("/menu.png");
				} catch (Exception e) {
					System.out.println("pic erro");
				}
				state = 1;
				return;
			}
		} else if (phase == 20) {
			tick++;
			// 80 frames after the clear the next level starts. After level 3, level becomes 4 and
			// the ending is shown instead.
			if (tick == 80) {
				level++;
				// tick is not reset here, so phase 30 runs from 80 to 200: 120 frames, about 8.4
				// s.
				if (level == 4) {
					phase = 30;
					return;
				}
				tick = 0;
				phase = 0;
				hero.reset(2);
			}
		} else if (phase == 30) {
			tick++;
			if (tick == 200) {
				try {
					if (logoImage == null)
						logoImage = Image.createImage("/gameLogo.png");
					if (upImage == null)
						upImage = Image.createImage("/up.png");
					if (menuImage == null)
						menuImage = Image.createImage("/menu.png");
				} catch (Exception e) {
					System.out.println("pic erro");
				}
				state = 1;
				tick = 0;
			}
		}
	}

	/**
	 * Applies one frame of the hero's input and physics, in this order: fall, walk or slash, jump,
	 * throw and thrown-shot hits, special and special-shot hits, then the idle frame. Depending on
	 * how close the hero is to the screen edges and map limits, either the hero sprite moves or
	 * the map moves through moveWorld.
	 */
	private void updatePlayer() {
		// This is the falling step, run when none of climbing, jumping and moved is set: drop
		// maxSpeed px, then climb back 2 px at a time until clear of the ground. When
		// getMapY() is at or below screenHeight - pixelHeight the hero sprite moves;
		// otherwise the world scrolls instead.
		if (!hero.climbing && !hero.jumping && !hero.moved) {
			if (stage.getMapY() <= screenHeight - stage.pixelHeight) {
				hero.move(0, hero.maxSpeed);
				hero.onGround = false;
				// Falling below the screen bottom empties points and starts the death sequence
				// handled in updateStage.
				if (hero.getY() > screenHeight) {
					hero.points = 0;
					hero.deathState = 1;
				}
				if (hero.facingLeft) {
					while (stage.collides(hero, 1, 30, 53, 20, 1)) {
						hero.move(0, -2);
						hero.onGround = true;
					}
				} else {
					while (stage.collides(hero, 1, 23, 53, 20, 1)) {
						hero.move(0, -2);
						hero.onGround = true;
					}
				}
			} else {
				moveWorld(0, -hero.maxSpeed);
				hero.onGround = false;
				if (!hero.facingLeft) {
					while (stage.collides(hero, 1, 28, 53, 20, 1)) {
						moveWorld(0, 2);
						hero.onGround = true;
					}
				} else {
					while (stage.collides(hero, 1, 35, 53, 20, 1)) {
						moveWorld(0, 2);
						hero.onGround = true;
					}
				}
				// If the pushback overshot, the world scrolls back so that getMapY() equals
				// screenHeight - pixelHeight exactly.
				if (stage.getMapY() < screenHeight - stage.pixelHeight)
					moveWorld(0, screenHeight - stage.pixelHeight
							- stage.getMapY());
			}
		}

		// Moving left sets facingLeft and moving right clears it, so facingLeft picks the
		// left-facing frames and leftward shots. onGround is set only when a pushback loop finds
		// ground, and a jump can start only while it is set.
		if ((keyStates[3]) && (!hero.blinking) && (!hero.shielded)) {
			// Walk frames advance with nextFrame while frame is 30 to 34 and restart at 30
			// otherwise. In the air, the left-facing jump frame 18 replaces them.
			hero.facingLeft = true;
			if ((hero.frame < 35) && (hero.frame >= 30))
				hero.nextFrame();
			else
				hero.setFrame(30);
			if (hero.jumping)
				hero.setFrame(18);
			// While getMapX() is below 0 the world scrolls 4 px right; at the left limit the
			// hero walks instead, while x is at least -4. The per-level collide checks undo the
			// scroll at walls.
			if (stage.getMapX() < 0) {
				moveWorld(4, 0);
				if ((level == 1) && (stage.collides(hero, 1, 40, 1, 2, 46)))
					moveWorld(-4, 0);
				if ((level == 2) && (stage.collides(hero, 1, 40, 20, 2, 26)))
					moveWorld(-4, 0);
				// A type-2 contact is a step up: the hero is lifted 4 px and climbing is set, which
				// skips the falling step. climbing is cleared only by a later sideways move that
				// finds no step.
				if (stage.collides(hero, 2, 23, 1, 30, 46)) {
					hero.move(0, -4);
					hero.climbing = true;
					hero.onGround = true;
				} else {
					hero.climbing = false;
				}
			} else if (hero.getX() >= -4) {
				// At the left map limit the hero walks 4 px himself. The test comes before the
				// move, so x can reach -8.
				hero.move(-4, 0);
			}
		} else if ((keyStates[4]) && (!hero.blinking) && (!hero.shielded)) {
			hero.facingLeft = false;
			// The right-facing walk frames 0..5 match the left-facing 30..35, with jump frame 12.
			if ((hero.frame < 5) && (hero.frame >= 0))
				hero.nextFrame();
			else
				hero.setFrame(0);
			if (hero.jumping)
				hero.setFrame(12);
			// The hero walks right until x reaches screenWidth / 2 - 45 (75 px). After that the
			// world scrolls while getMapX() stays above 180 - pixelWidth.
			if (hero.getX() >= screenWidth / 2 - 45) {
				// Scrolling stops at 180 - pixelWidth. For example, with pixelWidth 1000,
				// getMapX() steps by 4 down to -820, and the test fails there.
				if (stage.getMapX() > -stage.pixelWidth + 180) {
					moveWorld(-4, 0);
					if ((level == 1) && (stage.collides(hero, 1, 30, 1, 11, 46)))
						moveWorld(4, 0);
					if ((level == 2) && (stage.collides(hero, 1, 30, 20, 11, 26)))
						moveWorld(4, 0);
					// Type 3 is a step while moving right. Above y 50 the hero rises 4 px;
					// otherwise the world shifts down 4 px instead, so he never rises past y 50.
					if (stage.collides(hero, 3, 23, 1, 30, 46)) {
						if (hero.getY() > 50) {
							hero.move(0, -4);
						} else {
							moveWorld(0, 4);
						}
						hero.climbing = true;
						hero.onGround = true;
					} else {
						hero.climbing = false;
					}
				} else if (level < 3) {
					stopMusic();
					phase = 20;
					tick = 0;
				}
			} else
				hero.move(4, 0);
		} else if ((keyStates[5]) && (!hero.blinking) && (!hero.jumping)
				&& (!hero.slashing)) {
			// slashing stays set while slashTimer < 3, and slashTimer is not advanced in this
			// class. damageEnemy and damageEnemyInRange deal damage only on the frame where it
			// equals 2.
			hero.slashTimer = 0;
			hero.slashing = true;
			// Clearing the fire flag means a new press is needed for the next slash.
			keyStates[5] = false;
		}

		if (hero.slashing) {
			if (hero.slashTimer < 3) {
				if (hero.facingLeft) {
					// Slash frames cycle 27..29 facing left and 9..11 facing right.
					if ((hero.frame < 29) && (hero.frame >= 27))
						hero.nextFrame();
					else
						hero.setFrame(27);
				}
				if (!hero.facingLeft) {
					if ((hero.frame < 11) && (hero.frame >= 9))
						hero.nextFrame();
					else
						hero.setFrame(9);
				}
			} else {
				hero.slashing = false;
			}
		}

		// Key 2, also set by keys 1 and 3, is consumed here, so holding it gives one jump.
		// hero.jumping is the in-air flag and speedY the vertical speed.
		if ((keyStates[1]) && (!hero.blinking)) {
			keyStates[1] = false;
			if (hero.facingLeft)
				hero.setFrame(18);
			else {
				hero.setFrame(12);
			}
			// The press is consumed even when no jump can start, so pressing in the air is not
			// remembered for the landing.
			if ((hero.onGround) && (!hero.jumping)) {
				hero.rising = true;
				hero.jumping = true;
				hero.onGround = false;
				hero.speedY = hero.maxSpeed;
			}
		}

		// On the rise the hero climbs speedY px and speedY drops by 2 each frame; after
		// that the fall speeds up by 2 per frame. Starting at 10, the rise is 10+8+6+4+2 = 30 px
		// over five frames.
		if (hero.jumping) {
			if ((hero.rising) && (hero.speedY > 0)) {
				// At or above y 50, the world scrolls down instead of the hero moving up, as in
				// the step-up case.
				if (hero.getY() > 50) {
					hero.move(0, -hero.speedY);
					hero.speedY -= 2;
				} else {
					moveWorld(0, hero.speedY);
					hero.speedY -= 2;
				}
			} else {
				hero.rising = false;
				// Falling: while the map can still scroll up (getMapY() above screenHeight -
				// pixelHeight), the world moves; otherwise the hero does. Touching ground undoes
				// the last step and ends the jump.
				if (stage.getMapY() > screenHeight - stage.pixelHeight) {
					moveWorld(0, -hero.speedY);
					if (hero.facingLeft) {
						hero.setFrame(19);
					} else {
						hero.setFrame(13);
					}
					if (stage.collides(hero, 1, 18, 50, 18, 1)) {
						moveWorld(0, hero.speedY);
						hero.jumping = false;
					}
					// A scroll that overshoots the lowest map position is clamped back and also
					// ends the jump.
					if (stage.getMapY() < screenHeight
							- stage.pixelHeight) {
						moveWorld(0, screenHeight - stage.pixelHeight
								- stage.getMapY());
						hero.jumping = false;
					}
				} else {
					hero.move(0, hero.speedY);
					if (hero.facingLeft) {
						hero.setFrame(19);
					} else {
						hero.setFrame(13);
					}
					if (stage.collides(hero, 1, 18, 50, 18, 1)) {
						hero.move(0, -hero.speedY);
						hero.jumping = false;
					}
				}
				// Fall speed grows by 2 per frame, up to maxSpeed.
				if (hero.speedY < hero.maxSpeed)
					hero.speedY += 2;
				if (hero.getY() > screenHeight) {
					hero.points = 0;
					hero.deathState = 1;
				}
			}
		}

		// Throwing needs hero.darts above 0. That count is drawn as the digits beside the weapon
		// icon.
		if ((keyStates[8]) && (!hero.blinking) && (hero.darts > 0)
				&& (!hero.shielded)) {
			// keyStates[8] is not cleared, so holding the throw key throws again as soon as the
			// previous shot goes idle, until darts runs out.
			hero.throwing = true;
			hero.throwTimer = 0;
			if (hero.throwing) {
				if (hero.throwTimer < 2) {
					if (hero.facingLeft) {
						if (hero.jumping)
							hero.setFrame(26);
						else
							hero.setFrame(26);
					} else {
						if (hero.jumping);
						hero.setFrame(8);
					}
					// For ActiveSprite, idle == true marks a sprite that may be launched. Sprites
					// are moved, drawn and hit-tested only while idle is false, and stop() is
					// called when one leaves the screen or hits. Only one thrown
					// shot can fly at a time, and each throw costs one of hero.darts.
					if (shot.idle == true) {
						hero.darts--;
						// The thrown shot leaves the hero's centre heading left when facingLeft is
						// set and heading right otherwise.
						if (hero.facingLeft) {
							shot.respawn(hero.getCenterX() - 28,
									hero.getY() + 25, -10, 0, 2);
						} else {
							shot.respawn(hero.getCenterX() + 15,
									hero.getY() + 25, 10, 0, 2);
						}
					}
				} else {
					hero.throwing = false;
				}
			}
		}

		// The thrown shot moves and is hit-tested against awake enemies. Leaving the screen
		// sideways stops it, and so does each hit.
		if (shot.idle != true) {
			shot.move(shot.speedX, shot.speedY);
			shot.update();
			if ((shot.getX() < 0) || (shot.getX() > screenWidth))
				shot.stop();
			for (int i = 0; i < enemies.length; i++) {
				if (!enemies[i].moving)
					continue;
				// Types 12 and 16 are tested with extra offset arguments instead of the plain
				// sprite test. Each hit costs 10 points and locks the enemy; a kill on a box type
				// (below 3) drops the pickup.
				if ((enemies[i].type == 12) || (enemies[i].type == 16)) {
					if (shot.collidesWith(enemies[i], 20, 10, 0, 32)) {
						shot.stop();
						enemies[i].points -= 10;
						enemies[i].locked = true;
						if (enemies[i].points <= 0) {
							enemies[i].kill();
							if (enemies[i].type < 3)
								dropPickup(enemies[i]);
						}
					}
				} else if (shot.collidesWith(enemies[i])) {
					shot.stop();
					enemies[i].points -= 10;
					enemies[i].locked = true;
					if (enemies[i].points <= 0) {
						enemies[i].kill();
						if (enemies[i].type < 3)
							dropPickup(enemies[i]);
					}
				}
			}
		}

		// The special needs hero.charge to be exactly 200, the full bar of 20 five-pixel segments.
		// Firing empties the bar, and the special lasts while specialTimer < 6.
		if ((keyStates[9]) && (!hero.blinking) && (!hero.jumping)
				&& (hero.charge == 200)) {
			hero.shielded = true;
			hero.specialTimer = 0;
			hero.charge = 0;
			keyStates[9] = false;
		}
		if (hero.shielded) {
			if (hero.specialTimer < 6) {
				if (hero.facingLeft) {
					if ((hero.frame < 23) && (hero.frame >= 20))
						hero.nextFrame();
					else
						hero.setFrame(20);
				}
				if (!hero.facingLeft) {
					if ((hero.frame < 17) && (hero.frame >= 14))
						hero.nextFrame();
					else
						hero.setFrame(14);
				}
				// Shots 0..19 fly along entries 0..19, from right through up to just past left.
				// Only idle sprites are relaunched, so a sprite still in flight
				// keeps its course.
				for (int i = 0; i < shots.length / 2; i++) {
					if (shots[i].idle == true)
						shots[i].respawn(hero.getCenterX() - 10, hero.getY(),
								shotDx[i], shotDy[i], 20);
				}
				// The second half uses entries 15 + i - 20, that is 15..34 for i = 20..39: from
				// just above left, through down, to just above right. Entries 15..19 overlap the
				// first half.
				for (int i = shots.length / 2; i < shots.length; i++) {
					if (shots[i].idle == true)
						shots[i].respawn(hero.getCenterX() - 10, hero.getY(),
								shotDx[(15 + i - 20)], shotDy[(15 + i - 20)], 20);
				}
			} else {
				hero.shielded = false;
			}
		}
		// Special shots update and move, and stop when they pass any screen edge. Each hit takes
		// 40 points from an enemy not yet dead, four times what a thrown shot takes.
		for (int i = 0; i < shots.length; i++) {
			if (shots[i].idle != true) {
				shots[i].update();
				shots[i].move(shots[i].speedX, shots[i].speedY);
				if ((shots[i].getY() > screenHeight) || (shots[i].getY() < 0)
						|| (shots[i].getX() > screenWidth)
						|| (shots[i].getX() < 0))
					shots[i].stop();
				for (int j = 0; j < enemies.length; j++) {
					if ((shots[i].collidesWith(enemies[j], 0, 0, 46, 46))
							&& (enemies[j].dead != true)) {
						shots[i].stop();
						enemies[j].points -= 40;
						enemies[j].locked = true;
						if (enemies[j].points <= 0) {
							enemies[j].kill();
							if (enemies[j].type < 3)
								dropPickup(enemies[j]);
						}
					}
				}
			}
		}
		// With no action and no walk or throw key, the idle frame is set: 24 facing left, 6 facing
		// right.
		if ((hero.jumping) || (hero.slashing) || (hero.shielded)
				|| (hero.blinking) || (keyStates[3]) || (keyStates[4])
				|| (keyStates[8])

		) {
		} else if (hero.facingLeft)
			hero.setFrame(24);
		else
			hero.setFrame(6);
	}

	/**
	 * Scrolls the map and shifts the enemies, the uncollected pickup and the enemy shots by the
	 * same amount, so they stay in place on the map while the view moves. The hero's own shots are
	 * not shifted.
	 */
	private void moveWorld(int dx, int dy) {
		stage.scroll(dx, dy);
		for (int i = 0; i < enemies.length; i++)
			enemies[i].move(dx, dy);

		if (pickup.finished != true)
			pickup.move(dx, dy);
		if (enemyShots[0].idle != true)
			enemyShots[0].move(dx, dy);
		if ((level == 3) && (bossShot.idle != true))
			bossShot.move(dx, dy);
	}

	/**
	 * The killed tile's position and type are handed to the single pickup.
	 */
	private void dropPickup(Tile tile) {
		pickup.reset(tile.getX(), tile.getY(), tile.type);
	}

	private void updatePickup() {
		if (pickup.finished != true) {
			if (pickup.delay > 0)
				pickup.delay -= 1;
			// Kind 0 adds 20 to hero.darts, up to 30; kind 1 adds 10 to points, up to 20. Both are
			// collected only once delay is 0. Touching kind 2 while delay is 18 or more cuts it to
			// 18, and the hero loses 5 points if touching on the frame delay is 8.
			if (pickup.collidesWith(hero, 18, 1, 20, 53)) {
				if ((pickup.kind == 0) && (pickup.delay == 0)) {
					hero.darts += 20;
					if (hero.darts > 30)
						hero.darts = 30;
					pickup.finish();
				} else if ((pickup.kind == 1) && (pickup.delay == 0)) {
					hero.points += 10;
					if (hero.points > 20)
						hero.points = 20;
					pickup.finish();
				} else if ((pickup.kind == 2) && (pickup.delay >= 18))
					pickup.delay = 18;
				else if ((pickup.kind == 2) && (pickup.delay == 8))
					hero.points -= 5;
			}

			// A kind-2 pickup disappears when its delay runs out, whether touched or not.
			if ((pickup.kind == 2) && (pickup.delay == 0))
				pickup.finish();
		}
	}

	/**
	 * Melee test for a swing. The hero's box sits left or right according to facingLeft; each hit
	 * costs 10 and sets locked.
	 */
	private void damageEnemy(Tile tile) {
		if (hero.facingLeft) {
			if ((tile.collidesWith(hero, 0, 0, 30, 46))
					&& (hero.slashTimer == 2)) {
				tile.points -= 10;
				tile.locked = true;
				if (tile.points <= 0)
					tile.kill();
			}
		} else if ((tile.collidesWith(hero, 25, 0, 40, 46))
				&& (hero.slashTimer == 2)) {
			tile.points -= 10;
			tile.locked = true;
			if (tile.points <= 0)
				tile.kill();
		}
	}

	/**
	 * Like damageEnemy, but tested with hero.collidesWithAt. The hero's box is at offset 10 facing
	 * left or 40 facing right, and the tile region comes from the caller: (12, 0, 60, 40) for type
	 * 12 and (12, 0, 30, 40) for type 16.
	 */
	private void damageEnemyInRange(Tile tile, int x, int y, int width, int height) {
		if (hero.facingLeft) {
			if ((hero.collidesWithAt(10, 0, 30, 46, tile, x, y, width, height))
					&& (hero.slashTimer == 2)) {
				tile.points -= 10;
				tile.locked = true;
				if (tile.points <= 0)
					tile.kill();
			}
		} else if ((hero.collidesWithAt(40, 0, 30, 46, tile, x, y, width, height))
				&& (hero.slashTimer == 2)) {
			tile.points -= 10;
			tile.locked = true;
			if (tile.points <= 0)
				tile.kill();
		}
	}

	/**
	 * Builds one Tile per spawn, mapping spawn.kind to a type code per level. Box kinds 0..2 map
	 * the same way on every level; the others differ, e.g. kind 5 is type 12 on level 1, type 10
	 * on level 2 and type 14 on level 3. Frame width is a third of the sheet for boxes, 10 and 12,
	 * and half for 14 and 16; frame height is the full sheet for boxes and 10 and half for the
	 * rest.
	 */
	private void loadEnemies() {
		enemies = new Tile[stage.spawns.size()];
		if (level == 1) {
			levelImages = new Image[3];
			levelImages[0] = Util.loadImage("/e10.png");
			levelImages[1] = Util.loadImage("/e12.png");
			levelImages[2] = Util.loadImage("/e14.png");
			for (int i = 0; i < enemies.length; i++) {
				spawn = (Spawn) stage.spawns.elementAt(i);
				if (spawn.kind == 0)
					enemies[i] = new Tile(boxImage, boxImage.getWidth() / 3,
							boxImage.getHeight(), spawn.x, spawn.y, 0);
				else if (spawn.kind == 1)
					enemies[i] = new Tile(boxImage, boxImage.getWidth() / 3,
							boxImage.getHeight(), spawn.x, spawn.y, 1);
				else if (spawn.kind == 2)
					enemies[i] = new Tile(boxImage, boxImage.getWidth() / 3,
							boxImage.getHeight(), spawn.x, spawn.y, 2);
				else if (spawn.kind == 3)
					enemies[i] = new Tile(levelImages[0],
							levelImages[0].getWidth() / 3,
							levelImages[0].getHeight(), spawn.x, spawn.y, 10);
				else if (spawn.kind == 5)
					enemies[i] = new Tile(levelImages[1],
							levelImages[1].getWidth() / 3,
							levelImages[1].getHeight() / 2, spawn.x, spawn.y,
							12);
				else if (spawn.kind == 6)
					enemies[i] = new Tile(levelImages[2],
							levelImages[2].getWidth() / 2,
							levelImages[2].getHeight() / 2, spawn.x, spawn.y,
							14);
			}
		} else if (level == 2) {
			levelImages = new Image[3];
			levelImages[0] = Util.loadImage("/e10.png");
			levelImages[1] = Util.loadImage("/e14.png");
			levelImages[2] = Util.loadImage("/e12.png");
			for (int i = 0; i < enemies.length; i++) {
				spawn = (Spawn) stage.spawns.elementAt(i);
				if (spawn.kind == 0)
					enemies[i] = new Tile(boxImage, boxImage.getWidth() / 3,
							boxImage.getHeight(), spawn.x, spawn.y, 0);
				else if (spawn.kind == 1)
					enemies[i] = new Tile(boxImage, boxImage.getWidth() / 3,
							boxImage.getHeight(), spawn.x, spawn.y, 1);
				else if (spawn.kind == 2)
					enemies[i] = new Tile(boxImage, boxImage.getWidth() / 3,
							boxImage.getHeight(), spawn.x, spawn.y, 2);
				else if (spawn.kind == 4)
					enemies[i] = new Tile(levelImages[1],
							levelImages[1].getWidth() / 2,
							levelImages[1].getHeight() / 2, spawn.x, spawn.y,
							14);
				else if (spawn.kind == 5)
					enemies[i] = new Tile(levelImages[0],
							levelImages[0].getWidth() / 3,
							levelImages[0].getHeight(), spawn.x, spawn.y, 10);
				else if (spawn.kind == 6)
					enemies[i] = new Tile(levelImages[2],
							levelImages[2].getWidth() / 3,
							levelImages[2].getHeight() / 2, spawn.x, spawn.y,
							12);
			}
		} else if (level == 3) {
			levelImages = new Image[4];
			levelImages[0] = Util.loadImage("/e14.png");
			levelImages[1] = Util.loadImage("/e10.png");
			levelImages[2] = Util.loadImage("/e12.png");
			levelImages[3] = Util.loadImage("/e16.png");
			for (int i = 0; i < enemies.length; i++) {
				spawn = (Spawn) stage.spawns.elementAt(i);
				if (spawn.kind == 0)
					enemies[i] = new Tile(boxImage, boxImage.getWidth() / 3,
							boxImage.getHeight(), spawn.x, spawn.y, 0);
				else if (spawn.kind == 1)
					enemies[i] = new Tile(boxImage, boxImage.getWidth() / 3,
							boxImage.getHeight(), spawn.x, spawn.y, 1);
				else if (spawn.kind == 2)
					enemies[i] = new Tile(boxImage, boxImage.getWidth() / 3,
							boxImage.getHeight(), spawn.x, spawn.y, 2);
				else if (spawn.kind == 4)
					enemies[i] = new Tile(levelImages[1],
							levelImages[1].getWidth() / 3,
							levelImages[1].getHeight(), spawn.x, spawn.y, 10);
				else if (spawn.kind == 5)
					enemies[i] = new Tile(levelImages[0],
							levelImages[0].getWidth() / 2,
							levelImages[0].getHeight() / 2, spawn.x, spawn.y,
							14);
				else if (spawn.kind == 6)
					enemies[i] = new Tile(levelImages[2],
							levelImages[2].getWidth() / 3,
							levelImages[2].getHeight() / 2, spawn.x, spawn.y,
							12);
				else if (spawn.kind == 7) {
					enemies[i] = new Tile(levelImages[3],
							levelImages[3].getWidth() / 2,
							levelImages[3].getHeight() / 2, spawn.x, spawn.y,
							16);
				}
			}
		}
	}

	/**
	 * Runs each play frame before updateEnemies, so an enemy scrolled into range acts on the same
	 * frame.
	 */
	private void updateEnemyVisibility() {
		for (int i = 0; i < enemies.length; i++) {
			// Enemies wake while any part lies between -frameWidth and screenWidth + 32. Outside
			// that range they stop, except type 16, which keeps acting off screen. Type 13 wakes
			// only at exactly x = screenWidth / 2 + 16 (136).
			if ((enemies[i].getX() + enemies[i].frameWidth > 0)
					&& (enemies[i].getX() < screenWidth + 32)) {
				if (enemies[i].type == 13) {
					if (enemies[i].getX() == screenWidth / 2 + 16)
						enemies[i].wake();
				} else {
					enemies[i].wake();
				}
			} else if (enemies[i].type != 16) {
				enemies[i].moving = false;
			}
		}
	}

	/**
	 * Runs the behaviour of each awake enemy: gravity for non-flyers, then either clearing a hit
	 * lock or the type's moves, attacks and slash damage. Contact damage in every case needs the
	 * hero to be neither blinking nor shielded; it costs the enemy's damage value and sets
	 * blinking with hit frame 25 or 7.
	 */
	private void updateEnemies() {
		for (int i = 0; i < enemies.length; i++) {
			if (!enemies[i].moving)
				continue;
			// Enemies that are not flying fall 8 px, then climb 4 px at a time while overlapping
			// ground. Types 10 and 11 set flying, so they skip this.
			if (!enemies[i].flying) {
				enemies[i].move(0, 8);
				while (stage.collides(enemies[i], 1, 8, 1,
						enemies[i].frameWidth - 16, enemies[i].frameHeight - 2))
					enemies[i].move(0, -4);
			}
			// An enemy locked by a hit skips its behaviour on its next update and is then
			// unlocked.
			if (enemies[i].locked) {
				enemies[i].lockTimer += 1;
				if (enemies[i].type != 16) {
					enemies[i].lockTimer = 0;
					enemies[i].locked = false;
				} else if (enemies[i].type == 16) {
					enemies[i].lockTimer = 0;
					enemies[i].locked = false;
				}
			} else {
				switch (enemies[i].type) {
				case 0:
				case 1:
				case 2:
					// Boxes do nothing themselves. A slash landing at slashTimer 2 damages them,
					// and a broken box drops the pickup.
					if (hero.slashing) {
						damageEnemy(enemies[i]);
						if (enemies[i].points <= 0)
							dropPickup(enemies[i]);
					}
					break;
				// direction 1 means moving left. The heading flips only when the enemy is more than
				// 50 px right of the hero or 30 px left of him; in between it keeps its course.
				case 10:
					enemies[i].flying = true;
					if (enemies[i].getX() > hero.getX() + 50)
						enemies[i].direction = 1;
					else if (enemies[i].getX() + 30 < hero.getX())
						enemies[i].direction = -1;
					// Every other frame, speed counts 7 down to 1 and then wraps to 8. Above 4 the
					// enemy drops 4 px, and at 4 or below it rises 4 px. So it swoops 16 px down
					// and 16 px up every 16 frames while moving 6 px toward the hero per step.
					if (tick % 2 == 0) {
						enemies[i].speed -= 1;
						if (enemies[i].speed == 0) {
							enemies[i].speed = 8;
						}
						if (enemies[i].speed > 4) {
							enemies[i].move(-enemies[i].direction * 6, 4);
							if (enemies[i].direction == 1) {
								if (enemies[i].frame == 0)
									enemies[i].setFrame(1);
								else if (enemies[i].frame == 1)
									enemies[i].setFrame(2);
								else
									enemies[i].setFrame(0);
							} else if (enemies[i].frame == 3)
								enemies[i].setFrame(4);
							else if (enemies[i].frame == 4)
								enemies[i].setFrame(5);
							else
								enemies[i].setFrame(3);
						} else {
							enemies[i].move(-enemies[i].direction * 6, -4);
							if (enemies[i].direction == 1) {
								if (enemies[i].frame == 0)
									enemies[i].setFrame(1);
								else if (enemies[i].frame == 1)
									enemies[i].setFrame(2);
								else
									enemies[i].setFrame(0);
							} else if (enemies[i].frame == 3)
								enemies[i].setFrame(4);
							else if (enemies[i].frame == 4)
								enemies[i].setFrame(5);
							else
								enemies[i].setFrame(3);
						}
					}
					if (hero.slashing)
						damageEnemy(enemies[i]);
					else if ((!hero.blinking) && (!hero.shielded)
							&& (enemies[i].collidesWith(hero, 35, 10, 5, 32))) {
						hero.points -= enemies[i].damage;
						hero.blinking = true;
						if (hero.facingLeft)
							hero.setFrame(25);
						else
							hero.setFrame(7);
					}
					break;
				case 11:
					enemies[i].flying = true;
					// Turns like type 10 but with a 32 px band, and walks 4 px every frame with no
					// vertical motion.
					if (enemies[i].getX() > hero.getX() + 32)
						enemies[i].direction = 1;
					else if (enemies[i].getX() + 32 < hero.getX())
						enemies[i].direction = -1;
					if (enemies[i].direction == 1) {
						if (enemies[i].frame == 0)
							enemies[i].setFrame(1);
						else if (enemies[i].frame == 1)
							enemies[i].setFrame(2);
						else
							enemies[i].setFrame(0);
					} else if (enemies[i].frame == 3)
						enemies[i].setFrame(4);
					else if (enemies[i].frame == 4)
						enemies[i].setFrame(5);
					else
						enemies[i].setFrame(3);
					enemies[i].move(-enemies[i].direction * 4, 0);
					if (hero.slashing)
						damageEnemy(enemies[i]);
					else if ((!hero.blinking) && (!hero.shielded)
							&& (enemies[i].collidesWith(hero, 35, 10, 5, 32))) {
						hero.points -= enemies[i].damage;
						hero.blinking = true;
						if (hero.facingLeft)
							hero.setFrame(25);
						else
							hero.setFrame(7);
					}
					break;
				case 12:
					// Every other frame it turns toward the hero and walks 2 px. It has a 10%
					// chance to start a two-step attack: frames 4 then 5 facing left, 7 then 8
					// facing right.
					if (tick % 2 == 0) {
						if (enemies[i].getX() > hero.getX() + 32)
							enemies[i].direction = 1;
						else if (enemies[i].getX() + 32 < hero.getX())
							enemies[i].direction = -1;
						if (enemies[i].direction == 1) {
							if ((enemies[i].frame < 2)
									&& (enemies[i].frame >= 0))
								enemies[i].nextFrame();
							else
								enemies[i].setFrame(0);
							enemies[i].move(-enemies[i].direction * 2, 0);
						} else {
							if ((enemies[i].frame < 11)
									&& (enemies[i].frame >= 9))
								enemies[i].nextFrame();
							else
								enemies[i].setFrame(9);
							enemies[i].move(-enemies[i].direction * 2, 0);
						}
						if (Util.nextInt(100) < 10)
							enemies[i].phase = 1;
						if (enemies[i].phase == 1) {
							if (enemies[i].direction == 1)
								enemies[i].setFrame(4);
							else
								enemies[i].setFrame(7);
							enemies[i].phase = 2;
						} else if (enemies[i].phase == 2) {
							if (enemies[i].direction == 1)
								enemies[i].setFrame(5);
							else
								enemies[i].setFrame(8);
							enemies[i].phase = 0;
						}
					}
					if (hero.slashing) {
						damageEnemyInRange(enemies[i], 12, 0, 60, 40);
						if (enemies[i].locked) {
							if (enemies[i].direction == 1)
								enemies[i].setFrame(3);
							else
								enemies[i].setFrame(6);
						}
					} else if ((!hero.blinking) && (!hero.shielded)
							&& (enemies[i].collidesWith(hero, 35, 10, 5, 32))) {
						// Contact hurts only while an attack step is pending (phase above 0).
						if (enemies[i].phase > 0) {
							hero.points -= enemies[i].damage;
							hero.blinking = true;
							if (hero.facingLeft)
								hero.setFrame(25);
							else {
								hero.setFrame(7);
							}
						}
					}
					break;
				case 14:
					// 5% chance per frame to fire. If the shared enemy shot is idle, it launches
					// at 5 px per frame in the facing direction, and phase 1 then lasts 4 frames
					// before turning resumes. This type never moves sideways; it only turns and
					// changes frames.
					if (Util.nextInt(100) < 5) {
						enemies[i].phase = 1;
						if (enemyShots[0].idle) {
							if (enemies[i].direction == 1) {
								if (enemies[i].frame == 2)
									enemies[i].setFrame(3);
								else
									enemies[i].setFrame(2);
								enemyShots[0].respawn(
										enemies[i].getX() + 8,
										enemies[i].getY() + 10, -5, 0, 2);
							} else {
								enemies[i].setFrame(4);
								enemyShots[0].respawn(
										enemies[i].getX() + 28,
										enemies[i].getY() + 10, 5, 0, 2);
							}
						}
					}
					if (enemies[i].phase == 1) {
						enemies[i].timer++;
						if (enemies[i].timer == 4) {
							enemies[i].timer = 0;
							enemies[i].phase = 0;
						}
					} else if (tick % 2 == 0) {
						if (enemies[i].getX() > hero.getX() + 32)
							enemies[i].direction = 1;
						else if (enemies[i].getX() + 32 < hero.getX())
							enemies[i].direction = -1;
						if (enemies[i].direction == 1) {
							if (enemies[i].frame == 0)
								enemies[i].setFrame(1);
							else
								enemies[i].setFrame(0);
						} else if (enemies[i].frame == 6)
							enemies[i].setFrame(7);
						else
							enemies[i].setFrame(6);
					}
					if (hero.slashing) {
						damageEnemy(enemies[i]);
						if (enemies[i].locked)
							if (enemies[i].direction == 1)
								enemies[i].setFrame(3);
							else
								enemies[i].setFrame(5);
					}
					break;
				// The boss attacks in phase 1. At timer 6 it jumps to 80 px left of the hero when
				// direction is 1, or 60 px right otherwise. At timer 9 contact hurts, and at 13 it
				// fires bossShot and leaves the attack. It can only be damaged between attacks.
				case 16:
					// Direction 1 means the hero is left of the boss; the -1 side needs a 32 px
					// gap.
					if (enemies[i].getX() > hero.getX())
						enemies[i].direction = 1;
					else if (enemies[i].getX() + 32 < hero.getX())
						enemies[i].direction = -1;
					if (enemies[i].phase == 1) {
						if (enemies[i].direction == 1) {
							if (enemies[i].timer == 6) {
								enemies[i].setPosition(hero.getX() - 80,
										enemies[i].getY());
								enemies[i].setFrame(0);
							} else if (enemies[i].timer == 9) {
								enemies[i].setFrame(1);
								if ((!hero.blinking)
										&& (!hero.shielded)
										&& (enemies[i].collidesWith(hero, 35,
												10, 5, 32))) {
									hero.points -= enemies[i].damage;
									hero.blinking = true;
									if (hero.facingLeft)
										hero.setFrame(25);
									else
										hero.setFrame(7);
								}
							} else if (enemies[i].timer == 13) {
								enemies[i].setFrame(2);
								enemies[i].phase = 0;
								bossShot.respawn(enemies[i].getCenterX(),
										enemies[i].getY() + 30, -5, 0, 2);
								bossShot.setFrame(0);
							}
						} else if (enemies[i].timer == 6) {
							enemies[i].setPosition(hero.getX() + 60,
									enemies[i].getY());
							enemies[i].setFrame(6);
						} else if (enemies[i].timer == 9) {
							enemies[i].setFrame(7);
							if ((!hero.blinking)
									&& (!hero.shielded)
									&& (enemies[i].collidesWith(hero, 35, 10, 5,
											32))) {
								hero.points -= enemies[i].damage;
								hero.blinking = true;
								if (hero.facingLeft)
									hero.setFrame(25);
								else {
									hero.setFrame(7);
								}
							}
						} else if (enemies[i].timer == 13) {
							enemies[i].setFrame(4);
							enemies[i].phase = 0;
							bossShot.respawn(enemies[i].getCenterX() + 10,
									enemies[i].getY() + 30, 5, 0, 2);
							bossShot.setFrame(1);
						}

						// timer counts the frames of an attack and is reset between attacks, so
						// the jump beside the hero always comes 6 frames after the attack starts.
						enemies[i].timer += 1;
					} else {
						enemies[i].timer = 0;
						// Between attacks it starts a new one whenever tick is a multiple of 50,
						// about every 3.5 s.
						if (tick % 50 == 0)
							enemies[i].phase = 1;
						if (enemies[i].direction == 1)
							enemies[i].setFrame(0);
						else {
							enemies[i].setFrame(6);
						}
						if (hero.slashing) {
							damageEnemyInRange(enemies[i], 12, 0, 30, 40);
							if (enemies[i].locked)
								if (enemies[i].direction == 1)
									enemies[i].setFrame(3);
								else
									enemies[i].setFrame(5);
						}
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Moves the type-14 shot and, on level 3, the boss shot. Each stops when it leaves the screen
	 * sideways or touches the hero; a touch costs 2 points unless the hero is blinking or
	 * shielded, and the shot is stopped either way.
	 */
	private void updateShots() {
		if (enemyShots[0].idle != true) {
			enemyShots[0].move(enemyShots[0].speedX, enemyShots[0].speedY);
			enemyShots[0].update();
			if ((enemyShots[0].getX() < 0)
					|| (enemyShots[0].getX() > screenWidth))
				enemyShots[0].stop();
			if (enemyShots[0].collidesWith(hero, 35, 10, 5, 32)) {
				enemyShots[0].stop();
				if ((!hero.blinking) && (!hero.shielded)) {
					hero.points -= 2;
					hero.blinking = true;
					if (hero.facingLeft)
						hero.setFrame(25);
					else
						hero.setFrame(7);
				}
			}
		}
		if ((level == 3) && (bossShot.idle != true)) {
			bossShot.move(bossShot.speedX, bossShot.speedY);
			if ((bossShot.getX() < 0) || (bossShot.getX() > screenWidth))
				bossShot.stop();
			if (bossShot.collidesWith(hero, 35, 10, 5, 32)) {
				bossShot.stop();
				if ((!hero.blinking) && (!hero.shielded)) {
					hero.points -= 2;
					hero.blinking = true;
					if (hero.facingLeft)
						hero.setFrame(25);
					else
						hero.setFrame(7);
				}
			}
		}
	}

	/**
	 * Counts down the delay of killed enemies, which drawGame uses for death frames. When the
	 * type-16 enemy's delay reaches 0 the level is cleared: phase 20, the music stops, and the
	 * loop returns at once.
	 */
	private void updateTimers() {
		for (int i = 0; i < enemies.length; i++)
			if ((enemies[i].dead == true) && (enemies[i].delay > 0)) {
				enemies[i].delay -= 1;
				if ((enemies[i].type == 16) && (enemies[i].delay == 0)) {
					tick = 0;
					phase = 20;
					stopMusic();
					return;
				}
			}
	}

	/**
	 * Black screen with two centred lines and labels for the two soft keys that state 7 handles.
	 */
	private void drawMoreGames(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		g.setColor(0x00ffffff);					
		g.drawString("[更多游戏尽", screenWidth / 2, screenHeight / 2 - 2 * font.getHeight() - 2, Graphics.HCENTER | Graphics.TOP);	
		g.drawString("在游戏]", screenWidth / 2, screenHeight / 2 - 1 * font.getHeight() - 1, Graphics.HCENTER | Graphics.TOP);	

		g.drawString("访问", 5, screenHeight - 30, 0);
		g.drawString("返回", screenWidth - 5, screenHeight - 30, Graphics.RIGHT | Graphics.TOP);
	}
	
	/**
	 * Draws the screen for the current state. The in-game menu draws the game first and lays the
	 * menu box over it.
	 */
	public final synchronized void paint(Graphics g) {
		g.setFont(font);
		switch (state) {
		case 0:
			drawPressAnyKey(g);
			break;
		case 1:
			drawTitle(g);
			break;
		case 2:
			drawGame(g);
			drawGameMenu(g);
			break;
		case 3:
			drawOptions(g);
			break;
		case 4:
			drawHelp(g);
			break;
		case 5:
			drawGame(g);
			break;
		case 6:
			drawPause(g);
			return;
		case 7:
			drawMoreGames(g);
			return;
		}
	}

	private void drawPause(Graphics g) {
		drawOutlinedText("暂停", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP, g);
	}

	/**
	 * Draws one cell of a sheet. The clip limits drawing to w × h at (x, y), and the image is
	 * shifted so its (offsetX, offsetY) lands there. The clip is then reset to the full screen for
	 * the draws that follow.
	 */
	private static void drawImageClipped(int x, int y, int offsetX,
			int offsetY, int w, int h, Image img, Graphics g) {
		g.setClip(x, y, w, h);
		g.drawImage(img, x - offsetX, y - offsetY, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws the text in black one pixel off in each of four directions and then in white on top,
	 * which gives a black outline.
	 */
	private static void drawOutlinedText(String text, int x, int y, int anchor,
			Graphics g) {
		g.setColor(0);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(0x00ffffff);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * The same four-offset outline as drawOutlinedText, in other colours; used for the highlighted
	 * menu entry and the banners.
	 */
	private static void drawShadowText(String text, int x, int y, int anchor,
			Graphics g) {
		g.setColor(0x0fe1e9);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(0xe70d69);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * A black panel with a white border, a second border inset by 4 px, and 10 × 10 squares in the
	 * corners.
	 */
	private static void drawFrame(int x, int y, int w, int h, Graphics g) {
		g.setColor(0);
		g.fillRect(x, y, w, h);

		g.setColor(0x00ffffff);
		g.drawRect(x, y, w - 1, h - 1);
		g.drawRect(x + 4, y + 4, w - 9, h - 9);
		g.drawRect(x, y, 9, 9);
		g.drawRect(x, y + h - 10, 9, 9);
		g.drawRect(x + w - 10, y, 9, 9);
		g.drawRect(x + w - 10, y + h - 10, 9, 9);
	}

	/**
	 * Shows value from a strip of digit cells w px wide: the clip selects one cell, and the strip
	 * is shifted left by digit × w. Two-digit values draw the tens at x and the units at x + w +
	 * 1. For example, 23 with w 3 draws the strip at x - 6, then at x + 4 - 9.
	 */
	private static void drawDigits(int x, int y, int w, int h, int value,
			Image images, Graphics g) {
		if (value < 10) {
			g.setClip(x, y, w, h);
			g.drawImage(images, x - value * w, y, 0);
			g.setClip(0, 0, screenWidth, screenHeight);

		} else {
			g.setClip(x, y, w, h);
			g.drawImage(images, x - value / 10 * w, y, 0);

			g.setClip(x + w + 1, y, w, h);
			g.drawImage(images, x + w + 1 - value % 10 * w, y, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	private static void drawPressAnyKey(Graphics g) {
		g.setColor(0x00ffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.setColor(0xff, 0, 0);
		// Blinks: the text shows for 2 of every 4 frames.
		if (tick % 4 < 2)
			g.drawString("按任意键进入", screenWidth / 2, screenHeight - 24,
					Graphics.HCENTER | Graphics.TOP);
	}

	private void drawTitle(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(logoImage, screenWidth / 2,
				(screenHeight - logoImage.getHeight()) / 2, Graphics.HCENTER
						| Graphics.TOP);
		// menuImage holds one 13 px row per entry, and the clip shows row menuIndex; e.g. index 2
		// starts at y offset 26.
		drawImageClipped(screenWidth / 2 - menuImage.getWidth() / 2,
				screenHeight - 20, 0, menuIndex * 13, menuImage.getWidth(), 13,
				menuImage, g);

		blink = (!blink);
	}

	private void drawGameMenu(Graphics g) {
		// Blends the translucent 100 × 100 buffer centred on screen, at (70, 110) for 240 × 320,
		// and then outlines it in black.
		g.drawRGB(pixels, 0, 100, screenWidth / 2 - 50, screenHeight / 2 - 50, 100, 100, true);
		
		g.setColor(0);
		g.drawLine(screenWidth / 2 - 50, screenHeight / 2 - 50, screenWidth / 2 - 50 + 100, screenHeight / 2 - 50);
		g.drawLine(screenWidth / 2 - 50, screenHeight / 2 - 50 + 100, screenWidth / 2 - 50 + 100, screenHeight / 2 - 50 + 100);
		g.drawLine(screenWidth / 2 - 50, screenHeight / 2 - 50, screenWidth / 2 - 50, screenHeight / 2 - 50 + 100);
		g.drawLine(screenWidth / 2 - 50 + 100, screenHeight / 2 - 50, screenWidth / 2 - 50 + 100, screenHeight / 2 - 50 + 100);
		
		// Entries are 22 px apart starting at (320 - 88 + 5) / 2 = 118, so y is 118, 140, 162 and
		// 184. The selected entry uses the other colours.
		for (int i = 0; i < menuLabels.length; i++)
			if (i == menuIndex)
				drawShadowText(menuLabels[i], screenWidth / 2, (screenHeight
						- menuLabels.length * 22 + 5) / 2 + i * 22,
						Graphics.HCENTER | Graphics.TOP, g);
			else
				drawOutlinedText(menuLabels[i], screenWidth / 2,
						(screenHeight - menuLabels.length * 22 + 5) / 2 + i
								* 22, Graphics.HCENTER | Graphics.TOP, g);
	}

	private void drawOptions(Graphics g) {
		drawFrame(0, 0, screenWidth, screenHeight, g);

		drawOutlinedText("游戏设置", screenWidth / 2, 10, Graphics.HCENTER
				| Graphics.TOP, g);
		drawOutlinedText("声效", screenWidth / 2 + 20, screenHeight / 2 - 10,
				Graphics.HCENTER | Graphics.TOP, g);
		drawOutlinedText("确定", 10, screenHeight - 30, Graphics.LEFT
				| Graphics.TOP, g);
		drawOutlinedText("返回", screenWidth - 10, screenHeight - 30,
				Graphics.RIGHT | Graphics.TOP, g);

		g.setColor(0);
		// Check box at (90, 150): a black 12 × 12 square, a white one a pixel smaller, and a red 9
		// × 9 fill while sound is on.
		g.fillRect(screenWidth / 2 - 30, screenHeight / 2 - 10, 12, 12);
		g.setColor(0x00ffffff);
		g.fillRect(screenWidth / 2 - 30, screenHeight / 2 - 10, 11, 11);
		if (soundOn) {
			g.setColor(0xff0000);
			g.fillRect(screenWidth / 2 - 30 + 1, screenHeight / 2 - 10 + 1, 9,
					9);
		}
	}

	private void drawHelp(Graphics g) {
		drawFrame(0, 0, screenWidth, screenHeight, g);

		drawOutlinedText("游戏帮助", screenWidth / 2, 10, Graphics.HCENTER
				| Graphics.TOP, g);

		drawOutlinedText("返回", screenWidth - 10, screenHeight - 30, Graphics.RIGHT
				| Graphics.TOP, g);

		// Shows entries helpPage × 6 to helpPage × 6 + 5, 22 px apart starting at y 40.
		for (int i = 0; i < helpLinesPerPage; i++) {
			drawOutlinedText(helpLines[(i + helpPage * helpLinesPerPage)], 10,
					40 + i * 22, Graphics.LEFT | Graphics.TOP, g);
		}
	}

	private void drawGame(Graphics g) {
		if (phase == 0) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0x00ffffff);
			if (level < 4)
				g.drawString("第 " + level + " 关", screenWidth / 2,
						screenHeight / 2 - 20, Graphics.HCENTER | Graphics.TOP);
		} else if ((phase == 10) || (phase == 20)) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			stage.drawBackground(g);
			if (level != 3)
				stage.drawForeground(g);
			if (level == 3)
				stage.drawForeground(g);
			// A kind-2 pickup shows its countdown (delay - 8) / 10 as a digit while delay is above
			// 8; e.g. delay 38 shows 3. From delay 8 down it shows dieImage cell (8 - delay) / 2.
			if (pickup.finished != true)
				if (pickup.kind == 2) {
					if (pickup.delay <= 8) {
						drawImageClipped(pickup.getX() - 2, pickup.getY() - 10,
								(8 - pickup.delay) / 2 * 20, 0, 20, 18,
								dieImage, g);
					} else {
						pickup.paint(g);
						drawDigits(pickup.getX() + 7, pickup.getY() + 5, 3, 5,
								(pickup.delay - 8) / 10, numberImage, g);
					}
				} else {
					pickup.paint(g);
				}
			// Boxes are drawn before the other enemies, so the others appear on top. A dead box
			// still counting down shows frame 1 + (6 - delay) / 3: frame 1 at delay 6 to 4, frame
			// 2 at 3 to 1.
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].moving) {
					if (enemies[i].type <= 2) {
						enemies[i].paint(g);
					}
				} else if ((enemies[i].type <= 2) && (enemies[i].delay > 0)
						&& (enemies[i].dead)) {
					enemies[i].setFrame(1 + (6 - enemies[i].delay) / 3);
					enemies[i].paint(g);
				}
			}
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].moving) {
					if (enemies[i].type > 2) {
						// Locked enemies are always drawn. Otherwise the boss is hidden during an
						// attack until timer 6, when it reappears beside the hero.
						if (enemies[i].locked) {
							enemies[i].paint(g);
						} else if (enemies[i].type != 16)
							enemies[i].paint(g);
						else if ((enemies[i].phase != 1)
								|| (enemies[i].timer >= 6))
							enemies[i].paint(g);
					}
				} else if ((enemies[i].type > 2)
						&& (enemies[i].delay > 0)
						&& (enemies[i].dead)) {
					if (enemies[i].type == 13) {
						enemies[i].setFrame(1 + (8 - enemies[i].delay) / 3);
						enemies[i].paint(g);
					} else {
						// Other dead enemies show the 20 × 18 dieImage cell (8 - delay) / 2, drawn
						// 20 px right of the enemy.
						drawImageClipped(enemies[i].getX() + 20, enemies[i]
								.getY(), (8 - enemies[i].delay) / 2 * 20, 0,
								20, 18, dieImage, g);
					}
				}
			}
			for (int i = 0; i < shots.length; i++)
				if (shots[i].idle != true)
					shots[i].paint(g);
			// Each trail image is drawn while specialTimer is below its threshold, so all six
			// draws happen at timer 0 and only one at timer 5.
			if (hero.shielded) {
				if (hero.specialTimer < 1)
					g.drawImage(trailImages[0], hero.getX() - 15,
							hero.getY() - 30, Graphics.LEFT | Graphics.TOP);
				if (hero.specialTimer < 2)
					g.drawImage(trailImages[1], hero.getX(),
							hero.getY() - 20, Graphics.LEFT | Graphics.TOP);
				if (hero.specialTimer < 3)
					g.drawImage(trailImages[2], hero.getX(),
							hero.getY() - 20, Graphics.LEFT | Graphics.TOP);
				if (hero.specialTimer < 4)
					g.drawImage(trailImages[0], hero.getX() - 15,
							hero.getY() - 30, Graphics.LEFT | Graphics.TOP);
				if (hero.specialTimer < 5)
					g.drawImage(trailImages[2], hero.getX(),
							hero.getY() - 20, Graphics.LEFT | Graphics.TOP);
				if (hero.specialTimer < 6)
					g.drawImage(trailImages[0], hero.getX() - 15,
							hero.getY() - 30, Graphics.LEFT | Graphics.TOP);
			}

			// While blinking, the hero shows on 2 of every 4 frames.
			if ((!hero.blinking) || (tick % 4 < 2))
				hero.paint(g);
			if (shot.idle != true)
				shot.paint(g);
			if (enemyShots[0].idle != true)
				enemyShots[0].paint(g);
			if ((level == 3) && (bossShot.idle != true))
				bossShot.paint(g);
			g.drawImage(headIcon, 1, 1, Graphics.LEFT | Graphics.TOP);
			g.drawImage(weaponImage, screenWidth - 40, 1,
					Graphics.LEFT | Graphics.TOP);
			// The darts count is drawn in 3 × 5 digits beside the weapon icon.
			drawDigits(screenWidth - 20, 4, 3, 5, hero.darts, numberImage, g);

			g.setColor(200, 200, 200);
			for (int i = 0; i < 20; i++) {
				g.drawRect(25, 3, 94, 5);
				g.drawRect(25, 13, 94, 5);
			}

			g.setColor(230, 30, 80);
			// One 5 px segment per point, starting at x 19, so 20 points span 100 px.
			for (int i = 0; i < hero.points; i++)
				g.fillRect(19 + i * 5, 4, 5, 4);
			// The bar shows charge / 10 segments; a full bar (charge 200) blinks to show the
			// special is ready.
			if (hero.charge != 200) {
				g.setColor(30, 148, 255);
				for (int i = 0; i < hero.charge / 10; i++)
					g.fillRect(19 + i * 5, 14, 5, 4);
			} else {
				g.setColor(30, 148, 255);
				if (tick % 4 < 2) {
					for (int i = 0; i < hero.charge / 10; i++)
						g.fillRect(19 + i * 5, 14, 5, 4);
				}
			}
			g.drawImage(bloodBar, 19, 1, Graphics.LEFT | Graphics.TOP);
			g.drawImage(bloodBarBack, 19, 11, Graphics.LEFT | Graphics.TOP);
			// The death and clear banners are drawn over the running scene.
			if (hero.deathState == 1)
				drawShadowText("游戏失败", screenWidth / 2, screenHeight / 2 - 20,
						Graphics.HCENTER | Graphics.TOP, g);
			if ((phase == 20) && (level < 4))
				drawShadowText("恭喜过关", screenWidth / 2,
						screenHeight / 2 - 20, Graphics.HCENTER | Graphics.TOP, g);
		} else if (phase == 30) {
			// The ending text is drawn on black for phase 30.
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0x00ffffff);
			g.drawString("复苏的恶魔终于", screenWidth / 2, screenHeight / 2 - 60,
					Graphics.HCENTER | Graphics.TOP);
			g.drawString("被消灭了，然而", screenWidth / 2, screenHeight / 2 - 30,
					Graphics.HCENTER | Graphics.TOP);
			g.drawString("苏玛的冒险之路", screenWidth / 2, screenHeight / 2,
					Graphics.HCENTER | Graphics.TOP);
			g.drawString("还将继续......", screenWidth / 2, screenHeight / 2 + 30,
					Graphics.HCENTER | Graphics.TOP);
			g.drawString("恭喜通关", screenWidth / 2, screenHeight / 2 + 60,
					Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Each press also sets index 0.
	 */
	public final void keyPressed(int keyCode) {
		keyStates[0] = true;
		// Each index collects a number key and other codes. Keys 1 and 3 set up together with left
		// or right, so a single press gives a diagonal jump.
		if ((keyCode == KEY_NUM2) || (keyCode == -1))
			keyStates[1] = true;
		else if ((keyCode == KEY_NUM8) || (keyCode == -2))
			keyStates[2] = true;
		else if ((keyCode == KEY_NUM4) || (keyCode == -3))
			keyStates[3] = true;
		else if ((keyCode == KEY_NUM6) || (keyCode == -4))
			keyStates[4] = true;
		else if ((keyCode == KEY_NUM5) || (keyCode == -5) || (keyCode == 20))
			keyStates[5] = true;
		else if ((keyCode == -6) || (keyCode == 21) || (keyCode == -21))
			keyStates[6] = true;
		else if ((keyCode == -7) || (keyCode == 22) || (keyCode == -22))
			keyStates[7] = true;
		else if (keyCode == KEY_NUM0)
			keyStates[8] = true;
		else if (keyCode == KEY_NUM1) {
			keyStates[3] = true;
			keyStates[1] = true;
		} else if (keyCode == KEY_NUM3) {
			keyStates[4] = true;
			keyStates[1] = true;
		} else if (keyCode == KEY_POUND)
			keyStates[9] = true;
	}

	public final void keyReleased(int keyCode) {
		// Any release clears index 0, even while another key is still held, and clears the same
		// indices that keyPressed set for that code.
		keyStates[0] = false;
		if ((keyCode == KEY_NUM2) || (keyCode == -1))
			keyStates[1] = false;
		else if ((keyCode == KEY_NUM8) || (keyCode == -2))
			keyStates[2] = false;
		else if ((keyCode == KEY_NUM4) || (keyCode == -3))
			keyStates[3] = false;
		else if ((keyCode == KEY_NUM6) || (keyCode == -4))
			keyStates[4] = false;
		else if ((keyCode == KEY_NUM5) || (keyCode == -5) || (keyCode == 20))
			keyStates[5] = false;
		else if ((keyCode == -6) || (keyCode == 21) || (keyCode == -21))
			keyStates[6] = false;
		else if ((keyCode == -7) || (keyCode == 22) || (keyCode == -22))
			keyStates[7] = false;
		else if (keyCode == KEY_NUM0)
			keyStates[8] = false;
		else if (keyCode == KEY_NUM1) {
			keyStates[3] = false;
			keyStates[1] = false;
		} else if (keyCode == KEY_NUM3) {
			keyStates[4] = false;
			keyStates[1] = false;
		} else if (keyCode == KEY_POUND)
			keyStates[9] = false;
	}

	/**
	 * Used every frame on menu screens and on hide, so a held key acts only once there.
	 */
	private void clearKeys() {
		for (int i = 0; i < keyStates.length; i++)
			keyStates[i] = false;
	}

	/**
	 * Each call closes the last player and builds a new one from the MIDI resource, and loop
	 * count -1 repeats it until stopMusic closes it.
	 */
	private void playMusic() {
		if (!soundOn) {
			return;
		}
		stopMusic();
		try {
			midiStream = getClass().getResourceAsStream("/0.mid");
			player = Manager.createPlayer(midiStream, "audio/midi");
			player.realize();
			player.setLoopCount(-1);
			player.start();
		} catch (Exception ex) {
			System.out.println("playMusic " + ex);
		}
	}

	/**
	 * Later calls return at once, because player is set to null after closing.
	 */
	private void stopMusic() {
		try {
			if (player == null) {
				return;
			}
			player.stop();
			player.close();
			player = null;
		} catch (Exception ex) {
			System.out.println("stopMusic " + ex);
		}
	}

	public final void showNotify() {
		hidden = false;
	}

	/**
	 * Called when the canvas is hidden: clears keys so none stays stuck, moves a running game to
	 * the in-game menu and stops the music.
	 */
	public final synchronized void hideNotify() {
		hidden = true;
		clearKeys();
		if (state == 5)
			state = 2;
		if (state == 5)
			state = 6;
		stopMusic();
	}
}
