/*
 * Every test shares the single MIDlet that toTitle starts. Each test therefore first steers from
 * wherever the previous one stopped, through titleTo and toPlay. The waits name the states: 1
 * title, 2 in-game menu, 3 options, 4 help, 5 play, 6 pause. Music is followed through the player
 * field, which the tests expect null while paused or in a menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** MoonWalkCanvas's title, options, help, in-game menu and pause, on a bought start. */
public class GameMenusTest {

	/**
	 * Set once before all tests; JUnit picks the order of the tests, so none relies on the state
	 * that a particular other test leaves.
	 */
	static Object game;

	@BeforeClass
	public static void toTitle() throws Exception {
		game = Phone.startBought();
	}

	static int state() throws Exception {
		return Phone.num(game, "state");
	}

	/** To the title, through the in-game menu from play, and to its item. */
	static void titleTo(int item) throws Exception {
		// From play, SOFT1 opens the in-game menu, whose item 3 leads back to the title. From any
		// state other than 5 or 2, the wait simply expects the title.
		if (state() == 5)
			Phone.press(Phone.SOFT1);
		if (state() == 2) {
			// DOWN steps the index, which wraps, so the loop reaches 3 from any item.
			while (Phone.num(game, "menuIndex") != 3)
				Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
		}
		Phone.waitFor("the title", 10, () -> state() == 1);
		// RIGHT steps the title's choice and wraps after 3, so the loop ends at any item from 0 to
		// 3.
		while (Phone.num(game, "menuIndex") != item)
			Phone.press(Phone.RIGHT);
	}

	@Test
	public void titleChoicesWrapBothWays() throws Exception {
		titleTo(0);
		// LEFT from item 0 wraps to 3 and RIGHT from 3 wraps back to 0, while the state stays at
		// the title.
		Phone.press(Phone.LEFT);
		assertEquals(3, Phone.num(game, "menuIndex"));
		Phone.press(Phone.RIGHT);
		assertEquals(0, Phone.num(game, "menuIndex"));
		Phone.press(Phone.RIGHT);
		assertEquals(1, Phone.num(game, "menuIndex"));
		assertEquals(1, state());
	}

	@Test
	public void optionsToggleSoundAndReturnToTheTitle() throws Exception {
		titleTo(1);
		Phone.press(Phone.SOFT1);
		assertEquals(3, state());
		// Within options, each SOFT1 flips soundOn, and SOFT2 returns to the title.
		Phone.press(Phone.SOFT1);
		assertEquals(Boolean.FALSE, Phone.get(game, "soundOn"));
		Phone.press(Phone.SOFT1);
		assertEquals(Boolean.TRUE, Phone.get(game, "soundOn"));
		Phone.press(Phone.SOFT2);
		assertEquals(1, state());
	}

	@Test
	public void helpPagesWrapAndReturn() throws Exception {
		titleTo(2);
		Phone.press(Phone.FIRE);
		assertEquals(4, state());
		// Help has pages 0 to 4: UP from page 0 wraps to 4, and DOWN from 4 wraps to 0.
		Phone.press(Phone.UP);
		assertEquals(4, Phone.num(game, "helpPage"));
		Phone.press(Phone.DOWN);
		assertEquals(0, Phone.num(game, "helpPage"));
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.num(game, "helpPage"));
		// Leaving help resets helpPage to 0, so the next visit opens on the first page.
		Phone.press(Phone.SOFT2);
		assertEquals(1, state());
		assertEquals(0, Phone.num(game, "helpPage"));
	}

	/** Into play: from the title it starts level 1, from the in-game menu it continues. */
	static void toPlay() throws Exception {
		if (state() == 2) {
			while (Phone.num(game, "menuIndex") != 0)
				Phone.press(Phone.UP);
			Phone.press(Phone.FIRE);
		} else if (state() != 5) {
			titleTo(0);
			Phone.press(Phone.FIRE);
		}
		// Phase 10 is play proper. A freshly started level begins in phase 0, its intro.
		Phone.waitFor("play", 10, () -> state() == 5 && Phone.num(game, "phase") == 10);
	}

	@Test
	public void pauseStopsTheMusicAndTheRightSoftKeyResumes() throws Exception {
		toPlay();
		assertNotNull(Phone.get(game, "player"));
		Phone.press(Phone.SOFT2);
		assertEquals(6, state());
		assertNull(Phone.get(game, "player"));
		Phone.press(Phone.SOFT2);
		assertEquals(5, state());
		assertNotNull(Phone.get(game, "player"));
	}

	@Test
	public void resumingInTheLevelIntroLeavesOneMusicPlayer() throws Exception {
		// Pauses and resumes during phase 0, before the intro ends, then checks that the move into
		// play leaves only one live player.
		titleTo(0);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the level intro", 10, () -> state() == 5);
		Phone.press(Phone.SOFT2);
		assertEquals(6, state());
		Phone.press(Phone.SOFT2);
		// The player made on resume must be closed and replaced when play begins, not left running
		// beside the new one.
		Player resumed = (Player) Phone.get(game, "player");
		assertEquals(0, Phone.num(game, "phase"));
		Phone.waitFor("play", 10, () -> Phone.num(game, "phase") == 10);
		assertNotSame(resumed, Phone.get(game, "player"));
		assertEquals(Player.CLOSED, resumed.getState());
	}

	@Test
	public void inGameMenuChoosesContinueOptionsHelpAndTitle() throws Exception {
		toPlay();
		Phone.press(Phone.SOFT1);
		assertEquals(2, state());
		assertNull(Phone.get(game, "player"));
		// In the in-game menu, UP from item 0 wraps to 3. Two DOWNs then pass through 0 to item 1,
		// options.
		Phone.press(Phone.UP);
		assertEquals(3, Phone.num(game, "menuIndex"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.num(game, "menuIndex"));
		// options return to the menu; with sound off, continuing starts no music player
		Phone.press(Phone.FIRE);
		assertEquals(3, state());
		// SOFT1 turns the sound off, and SOFT2 returns to the in-game menu, because options opened
		// from there go back to it.
		Phone.press(Phone.SOFT1);
		Phone.press(Phone.SOFT2);
		assertEquals(2, state());
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(5, state());
		assertNull(Phone.get(game, "player"));
		// with sound on again, continuing plays the music
		Phone.press(Phone.SOFT1);
		// The selection is 0 here, the Continue just chosen, so one DOWN reaches options again.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT1);
		Phone.press(Phone.SOFT2);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(5, state());
		assertNotNull(Phone.get(game, "player"));
		// help returns to the menu
		Phone.press(Phone.SOFT1);
		// From item 0, two DOWNs reach item 2, help.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(4, state());
		Phone.press(Phone.SOFT2);
		assertEquals(2, state());
		// back to the title, its images loaded again
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(1, state());
		assertNotNull(Phone.get(game, "logoImage"));
		assertNotNull(Phone.get(game, "menuImage"));
	}

	@Test
	public void leavingTheScreenDuringPlayOpensTheInGameMenu() throws Exception {
		toPlay();
		// Showing another Displayable hides the canvas, and the game answers by entering the
		// in-game menu and dropping the music player.
		Phone.display().setCurrent(new Form("away"));
		Phone.waitFor("the in-game menu", 5, () -> state() == 2);
		assertNull(Phone.get(game, "player"));
		Phone.display().setCurrent((Displayable) game);
		// Putting the canvas back does not resume play: the state stays at the in-game menu.
		Phone.waitFor("the game again", 5, () -> Phone.screen() == game);
		assertEquals(2, state());
	}
}
