/*
 * With the SMS connection refusing sends, confirming a purchase shows the failure screen (state
 * 9), and nothing is counted or stored. From there FIRE returns to the purchase screen and SOFT2
 * to the menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class UnpaidPurchaseTest {

	@Test
	public void refusedSendShowsFailureAndStoresNothing() throws Exception {
		Phone.startToMenu();
		final Class main = Phone.type("MainCanvas");
		Object canvas = Phone.screen();
		Phone.press(Phone.FIRE);
		assertEquals(2, Phone.num(main, "state"));
		// up and down move the text a line at a time, within its length past the 160 px page
		Font font = (Font) Phone.get(main, "font");
		// The lowest offset is 160 minus the text's height, capped at 0; for example, 14 lines of
		// 16 px give 160 - 224 = -64.
		int bottom = Math.min(0, 160 - Phone.num(main, "lineCount") * font.getHeight());
		Phone.press(Phone.DOWN);
		// One DOWN moves one line, never past that bottom, and two UPs stop at 0.
		assertEquals(Math.max(bottom, -font.getHeight()), Phone.num(canvas, "textOffset"));
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals(0, Phone.num(canvas, "textOffset"));
		Phone.press(Phone.FIRE);
		assertEquals(9, Phone.num(main, "state"));
		assertEquals(0, Phone.num(main, "purchaseCount"));
		// listRecordStores returns null when no record store exists, so the refused send wrote
		// nothing.
		assertNull(RecordStore.listRecordStores());
		Phone.press(Phone.FIRE);
		assertEquals(2, Phone.num(main, "state"));
		Phone.press(Phone.SOFT2);
		assertEquals(1, Phone.num(main, "state"));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(9, Phone.num(main, "state"));
		Phone.press(Phone.SOFT2);
		assertEquals(1, Phone.num(main, "state"));
		assertNotNull(Phone.get(canvas, "menuBackground"));
	}
}
