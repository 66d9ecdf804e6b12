/**
 * Builds one scene (0 menu, 1 game, 2 high scores) on a separate thread and stores it in the
 * matching GameManager field. The constructor sleeps half a second on the calling thread before
 * starting the worker.
 */
public class SceneLoader implements Runnable {
	Thread loaderThread;
	boolean loaded;
	int sceneType;
	SceneCanvas canvas;
	GameManager manager;
	public SceneLoader(int scene, SceneCanvas canvas, GameManager manager) {
		loaded = false;
		sceneType = scene;
		this.canvas = canvas;
		this.manager = manager;

		loaderThread = new Thread(this);
		try {
			Thread.sleep(500);
		} catch(Exception e) {
		}
		loaderThread.start();
	}

	public void run() {
		switch(sceneType) {
			case 0 :
				manager.menuScene = new MenuScreen(canvas, manager);
				break;
			case 1 :

				manager.gameScene = new GameScene(canvas, manager);
				break;
			case 2 :
				manager.highScoreScene = new HighScoreScene(canvas, manager);
				break;
		}

	}
}
