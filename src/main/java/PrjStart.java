import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point; the constructor records this instance in a static field, and startApp builds the
 * manager and canvas and shows the canvas.
 */
public class PrjStart extends MIDlet {
	Displayable currentDisplay;
	GameManager gameManager;
	private static PrjStart instance = null;

	public PrjStart() {
		instance = this;
	}

	protected void destroyApp(boolean arg0) {}
	protected void pauseApp() {}

	protected void startApp() {
		gameManager = new GameManager();
		// The canvas receives the manager, which is created first so it exists when the canvas is
		// built.
		currentDisplay = new SceneCanvas(this, gameManager);   
		Display.getDisplay(this).setCurrent(currentDisplay);
	}
}
