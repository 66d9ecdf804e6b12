import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point; the constructor records this instance in a static field, and the first startApp
 * builds the manager and canvas; every startApp shows the canvas.
 */
public class PrjStart extends MIDlet {
	Displayable currentDisplay;
	GameManager gameManager;
	private static PrjStart instance = null;

	public PrjStart() {
		instance = this;
	}

	protected void destroyApp(boolean unconditional) {}
	protected void pauseApp() {}

	protected void startApp() {
		// A resume after pauseApp calls this again; the running manager and canvas are kept.
		if(gameManager == null) {
			gameManager = new GameManager();
			// The canvas receives the manager, which is created first so it exists when the canvas
			// is built.
			currentDisplay = new SceneCanvas(this, gameManager);   
		}
		Display.getDisplay(this).setCurrent(currentDisplay);
	}
}
