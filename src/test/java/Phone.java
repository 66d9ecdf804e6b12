import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless phone, in this JVM, and drives it
 * as the phone does, through the canvas's key events.
 */
class Phone {
	static PrjStart midlet;
	static SceneCanvas canvas;
	static GameManager manager;

	/** Starts the phone with an empty memory record store and waits for the menu and its music. */
	static void start() throws Exception {
		// The in-memory record store starts empty at each start. The system class loader lets the
		// tests reach the MIDlet's classes and fields directly.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "PrjStart"});
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof PrjStart
				&& ((PrjStart) MIDletBridge.getCurrentMIDlet()).currentDisplay != null);
		midlet = (PrjStart) MIDletBridge.getCurrentMIDlet();
		canvas = (SceneCanvas) midlet.currentDisplay;
		manager = midlet.gameManager;
		// The menu is shown once its music has loaded, which can take a while at first.
		waitFor(() -> (Byte) get(manager.music, "currentTrack") == 0);
		waitForScene(0);
	}

	/**
	 * Waits until the manager has settled on the given state with no transition pending, then for
	 * the frame that shows the scene.
	 */
	static void waitForScene(int state) throws Exception {
		waitFor(() -> manager.state == state && !manager.transitionPending);
		// One frame's time, so the new scene is drawn before it is checked.
		Thread.sleep(300);
	}

	/**
	 * From the main menu with its first item selected, starts a game through the loading scene and
	 * waits until the game waits for the player.
	 */
	static GameScene enterGame() throws Exception {
		// A game already running (state 1) is reused rather than started again.
		if (manager.state != 1) {
			press(-5);
			// State 3 is the loading scene, with its text visible.
			waitFor(() -> manager.state == 3 && canvas.textVisible[manager.loadingSprites[1]]);
			waitForScene(1);
		}
		GameScene game = manager.gameScene;
		waitFor(() -> (Integer) get(game, "state") == 1);
		return game;
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Fails after 20 seconds and polls every 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	static void press(int keyCode) {
		// Press and release come back to back, so only actions taken on the press happen. Held-key
		// actions need HighScoreTest.hold.
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	/** Sets the running game's score and runs its clock out at the next frame. */
	static void runClockOut(GameScene game, int score) throws Exception {
		set(game, "score", score);
		set(game, "timeLeft", 0);
		set(game, "moveTimer", 0L);
	}

	/** The frame of the HUD's message, or -1 while it is hidden. */
	static int messageFrame(GameScene game) throws Exception {
		int sprite = (Integer) get(get(game, "view"), "messageSprite");
		return canvas.spriteVisible[sprite] ? canvas.getSpriteFrame(sprite) : -1;
	}

	static Object get(Object target, String name) throws Exception {
		// getDeclaredField looks only in the object's own class, not its superclasses.
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		// A primitive field takes the unwrapped value, with only widening conversions allowed.
		f.set(target, value);
	}
}
