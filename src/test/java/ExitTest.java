/*
 * From the unbought main menu, LEFT selects item 3 and FIRE on it destroys the MIDlet. The
 * destruction is seen as the emulator's current MIDlet changing.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitItemDestroysTheMidlet() throws Exception {
		Phone.startToMenu();
		final Class main = Phone.type("MainCanvas");
		Phone.press(Phone.LEFT);
		assertEquals(3, Phone.num(main, "menuIndex"));
		Phone.display().keyPressed(Phone.FIRE);
		Phone.waitFor("the MIDlet destroyed", 5, () -> MIDletBridge.getCurrentMIDlet() != Phone.game);
	}
}
