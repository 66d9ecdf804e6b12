/**
 * Drives a frame-based scene state machine: update and the key handlers dispatch on state (0 menu,
 * 1 game, 2 high scores, 3 loading, 4 pause), and update first runs changeScene whenever
 * transitionPending is set. A scene whose field is null is built by a SceneLoader thread while
 * state sits at 3 behind the loading overlay. HighScoreScene's constructor, for one, then sets
 * state 2 and transitionPending, and the next changeScene hides the overlay and shows the scene.
 * Building a scene clears another scene's field: the menu drops high scores, the game drops the
 * menu, and high scores drop the game.
 */
class GameManager {
	SceneCanvas canvas;
	public GameScene gameScene = null;
	SceneLoader loader = null;
	public HighScoreScene highScoreScene = null;
	int loadingSprites[] = new int[2];
	public int state;
	/**
	 * Set by callers, including scene constructors running on the loader thread, and cleared only
	 * in changeScene. The scene-building branches leave it set, so the next update runs the state
	 * 3 branch.
	 */
	public boolean transitionPending;
	public MenuScreen menuScene = null;
	Runtime runtime;
	public boolean paused;
	int pauseSprite;
	int pauseTextSprite;
	public MusicPlayer music;
	public boolean soundOn;
	int score;
	int ownerId;
	int loadingFrame;
	/**
	 * This stays true until the first menu becomes visible.
	 */
	boolean firstRun;

	public int getScore() {
		return score;
	}

	public void setScore(int newScore) {
		score = newScore;
	}

	public void setPauseVisible(boolean isVisible) {
		canvas.setFillVisible(pauseSprite, isVisible);
		canvas.setImageVisible(pauseTextSprite, isVisible);
	}

	public void setLoadingVisible(boolean isVisible) {
		canvas.setFillVisible(loadingSprites[0], isVisible);
		canvas.setTextVisible(loadingSprites[1], isVisible);
	}
	
	public GameManager() {
		soundOn = true;
		paused = false;
		firstRun = true;
	}
	
	public void initialize(SceneCanvas canvas) {
		this.canvas = canvas;
		this.canvas.setFrameDelay(100);
		runtime = Runtime.getRuntime();
		
		music = new MusicPlayer();

		loadingSprites[0] = canvas.addFillRect(
			0, 0, 
			canvas.getScreenWidth(), 
			canvas.getScreenHeight(), 0, 0, 0);
		loadingSprites[1] = canvas.addText(
			40, 70, "Loading.....");

		canvas.setTextColor(loadingSprites[1], 255, 255, 255);
						
		ownerId = canvas.nextOwnerId();
					 
		// With menuScene still null, the first update starts loading the menu.
		state = 0;
		transitionPending = true;
		loadingFrame = 1; 
	}

	public void update() {
		if(transitionPending) changeScene();
		switch(state) {
			case 0: // Menu Scene
				if(menuScene != null) menuScene.drawMenu();
				break;
			case 1: // Game Scene
				if(gameScene != null) gameScene.update();
				break;
			case 2: // HighScore Scene
				if(highScoreScene != null) highScoreScene.updateLetter();
				break;
			case 3: // Loading Scene
				// Brightness is divided by loadingFrame, so frames 1 to 5 give 255, 127, 85, 63
				// and 51, then wrap back to full white.
				canvas.setTextColor(loadingSprites[1], 
					255/loadingFrame, 255/loadingFrame, 255/loadingFrame
				);
				
				loadingFrame++;
				if (loadingFrame > 5)
				  loadingFrame = 1; 									
					
				canvas.setText(loadingSprites[1], "Loading.....");					
			  
				canvas.setTextVisible(loadingSprites[1], true);
				
				break;
		}
	}

	/**
	 * Keys go nowhere while loading or paused, or while the current scene's field is still null.
	 */
	public void keyPressed(int keyCode) {
		switch(state) {
			case 0: // MenuScene
				if(menuScene != null) menuScene.handleKey(keyCode);
				break;
			case 1: // GameScene
				if(gameScene != null) gameScene.onKeyDown(keyCode);
				break;
			case 2: // HighScoreScene
				if(highScoreScene != null) {
					highScoreScene.onKeyPressed(keyCode);
				}
				break;
		}
	}

	public void keyReleased(int keyCode) {
		switch(state) {
			case 0: // MenuScene
				if(menuScene != null) menuScene.keyReleased(keyCode);
				break;
			case 1: // GameScene
				if(gameScene != null) gameScene.onKeyUp(keyCode);
				break;
			case 2: //HighScoreScene
				if(highScoreScene != null)
					highScoreScene.onKeyReleased(keyCode);
				break;
		}
	}

	public void changeScene() {
		switch(state) {
			case 0: // MenuScene
				if(menuScene == null) {
					// Create scene. The state goes to loading first, so the loader thread's own
					// state change is not overwritten.
		        state = 3; //Goto Loading Scene
					loader = new SceneLoader(0, canvas, this);
					highScoreScene = null;
				} else {
					// Every entry, the first one included, comes through state 3, so the loading
					// overlay is hidden here.
					firstRun = false;
					setLoadingVisible(false);

					loader = null;
					transitionPending = false;
					menuScene.setVisible(true);
				}
				break;
			case 1: // GameScene
				if(gameScene == null) {
		      state = 3; //Goto Loading Scene
					loader = new SceneLoader(1, canvas, this);
					menuScene = null;
		      System.out.println("BBBBBBBBBBBBBBBB");  
				} else {
					loader = null;
					System.out.println("AAAAAAAAAAAAAAAAA");
					setLoadingVisible(false);
					// A game scene that is already built is reset and reused rather than rebuilt.
					gameScene.resetGame();
					gameScene.setBackground(true);
					transitionPending = false;
				}
				break;
			case 2: // HighScoreScene
				if(highScoreScene == null) {
					//Goto Loading Scene
					state = 3;
					// Create scene
					loader = new SceneLoader(2, canvas, this);
					gameScene = null;
				} else {
					setLoadingVisible(false);
					loader = null;
					transitionPending = false;
					highScoreScene.setVisible(true);
				}
				break;
			case 3: // LoadingScene
				// Only shows the overlay; state stays 3 until a newly built scene changes it.
				setLoadingVisible(true);
				transitionPending = false;
				break;
			case 4: // PauseScene
				setPauseVisible(true);
				transitionPending = false;
				break;
		}
	}
}
