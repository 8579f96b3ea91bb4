/*
 * MIDlet entry point: the constructor stores itself, its Display and a new MainCanvas in static
 * fields and shows the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {

	public Game() {
		instance = this;
		display = Display.getDisplay(this);
		screen = new MainCanvas();
		display.setCurrent(screen);
	}

	public void startApp() {}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {}

	public static Display display;

	public static MainCanvas screen;

	public static Game instance = null;

}
