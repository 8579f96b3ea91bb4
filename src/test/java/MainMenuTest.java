/*
 * Drives MainCanvas's main menu on an unbought start, which both tests share. walkTo presses RIGHT
 * until the static menuIndex shows the item. One test checks that the four items wrap and scroll;
 * the other opens help and about.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuTest {

	static Class main;

	@BeforeClass
	public static void toMenu() throws Exception {
		Phone.startToMenu();
		main = Phone.type("MainCanvas");
	}

	static void walkTo(int item) throws Exception {
		while (Phone.num(main, "menuIndex") != item)
			Phone.press(Phone.RIGHT);
	}

	@Test
	public void leftAndRightWalkFourItemsAndWrap() throws Exception {
		walkTo(0);
		int[] right = { 1, 2, 3, 0 };
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.RIGHT);
			assertEquals(right[i], Phone.num(main, "menuIndex"));
			// menuOffset moves 13 px per item, so item 3 gives -39 and item 0 gives 0.
			assertEquals(-13 * right[i], Phone.num(Phone.screen(), "menuOffset"));
		}
		Phone.press(Phone.LEFT);
		assertEquals(3, Phone.num(main, "menuIndex"));
		Phone.press(Phone.LEFT);
		assertEquals(2, Phone.num(main, "menuIndex"));
		assertEquals(1, Phone.num(main, "state"));
	}

	@Test
	public void helpAndAboutWrapScrollAndGoBack() throws Exception {
		Object canvas = Phone.screen();
		Font font = (Font) Phone.get(main, "font");
		String[] texts = { "helpText", "contactText" };
		int[] backKeys = { Phone.SOFT2, '#' };
		for (int item = 1; item <= 2; item++) {
			walkTo(item);
			Phone.press(Phone.FIRE);
			// Help shows as state 4 and about as state 3. Each one drops the menu background until
			// the menu returns.
			assertEquals(item == 1 ? 4 : 3, Phone.num(main, "state"));
			assertNull(Phone.get(canvas, "menuBackground"));
			String[] lines = (String[]) Phone.get(main, "textLines");
			StringBuffer joined = new StringBuffer();
			for (int i = 0; i < lines.length; i++) {
				// Each wrapped line must fit within 220 px of the MainCanvas font. Joined, the
				// lines must equal the source text minus its newlines, so wrapping loses no
				// character.
				assertTrue(lines[i], font.stringWidth(lines[i]) <= 220);
				joined.append(lines[i]);
			}
			assertEquals(((String) Phone.get(canvas, texts[item - 1])).replace("\n", ""), joined.toString());
			int top = Phone.num(canvas, "textScroll");
			// Holding DOWN raises textScroll above its start, and holding UP twice as long takes
			// it below the start.
			Phone.hold(Phone.DOWN, 300);
			assertTrue(Phone.num(canvas, "textScroll") > top);
			Phone.hold(Phone.UP, 600);
			assertTrue(Phone.num(canvas, "textScroll") < top);
			Phone.press(backKeys[item - 1]);
			assertEquals(1, Phone.num(main, "state"));
			assertNotNull(Phone.get(canvas, "menuBackground"));
			assertNotNull(Phone.get(canvas, "menuPanel"));
		}
	}
}
