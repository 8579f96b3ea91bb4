/*
 * With the SMS connection accepting sends, FIRE on the menu opens the purchase screen (state 2).
 * Each confirming FIRE sends one message and stores the count; after the second, state 8 leads on
 * to the game.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PaidPurchaseTest {

	@Test
	public void twoConfirmedSendsBuyTheGame() throws Exception {
		org.microemu.cldc.sms.Connection.paid = true;
		Phone.startToMenu();
		final Class main = Phone.type("MainCanvas");
		Object canvas = Phone.screen();
		Phone.press(Phone.FIRE);
		assertEquals(2, Phone.num(main, "state"));
		Phone.press(Phone.FIRE);
		assertEquals(2, Phone.num(main, "state"));
		assertEquals(1, Phone.num(main, "purchaseCount"));
		assertEquals(1, Phone.stored());
		assertEquals("sms://" + Phone.get(canvas, "activationKey") + " " + Phone.get(canvas, "activationCode"),
				org.microemu.cldc.sms.Connection.sent.elementAt(0));
		Phone.press(Phone.FIRE);
		assertEquals(8, Phone.num(main, "state"));
		assertEquals(2, Phone.stored());
		assertEquals(2, org.microemu.cldc.sms.Connection.sent.size());
		Phone.press(Phone.FIRE);
		Phone.waitFor("the game", 10, () -> Phone.showing("MoonWalkCanvas"));
	}
}
