import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	public Display display;
	private GameCanvas canvas;

	public GameMidlet() {
		canvas = new GameCanvas(this);
		display = Display.getDisplay(this);
		display.setCurrent(canvas);
	}

	protected void startApp() {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void shutdown() {
		try {

			System.gc();

			// set the canvas thread's exit flag so its loop stops
			canvas.exitFlag = 1;
			// then drop the canvas and terminate the midlet
			canvas = null;
			// The pause lets the canvas loop, which checks the flag once per frame, stop before
			// the midlet is destroyed.
			Thread.sleep(100);
			destroyApp(true);
			notifyDestroyed();
		} catch (Exception exception) {
		}
	}
}
