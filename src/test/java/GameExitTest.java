/*
 * On a bought start, LEFT then FIRE on the game's title destroys the MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameExitTest {

	@Test
	public void exitOnTheTitleDestroysTheMidlet() throws Exception {
		Phone.startBought();
		Phone.press(Phone.LEFT);
		Phone.display().keyPressed(Phone.FIRE);
		Phone.waitFor("the MIDlet destroyed", 5, () -> MIDletBridge.getCurrentMIDlet() != Phone.game);
	}
}
