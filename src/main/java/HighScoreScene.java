/*
 * Runs the high-score screen. reset loads the five saved scores from the record store and slots in
 * the manager's latest score, then either waits for a three-letter name (state 0) or saves and
 * shows the table at once (state 1). In state 0, updateLetter steps the selected letter each frame
 * while up or down is held, and the key handlers move between letters and commit. commitName
 * writes the table back as five 12-character entries and switches to the table view, where a
 * confirming key returns the manager to the menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

class HighScoreScene {
	protected SceneCanvas canvas;
	protected GameManager manager;
	protected int ownerId;  // Owner id of this scene's canvas rows
	private long lastTime;  // Last update time
	private long startTime; // Update time

	private boolean upHeld;
	private boolean downHeld;

	private int backgroundSprite;
	private int titleSprite;  // The name prompt label
	private int[] nameSprites = new int[3]; // The input name label
	private int headerSprite; //The score description label
	private int backSprite; // The return label

	private String title = "TOP 5"; // The high score title
	private String rankText = ""; // The high score record text

	/**
	 * Ten labels in two columns: scores at even indexes on the left, names at odd indexes on the
	 * right, and five rows spaced 15 pixels apart.
	 */
	private int[] rowSprites = new int[10];
	private int[] scores = new int[5];	// The high scores
	private String[] names = new String[5];	// The high score names

	private int newScore; // The new score
	private int newRank;  // The new rank

	private int state; // 0-need input name 1-done
	private boolean finished; // Whether update completed
	private int letterPointer; // The name input pointer
	/**
	 * Character codes from 65 to 91, where 91 marks an unset letter and is drawn as an underscore.
	 */
	private int[] letters = new int[3]; // The name letters
  
	/**
	 * Each saved entry spans 12 characters: a right-aligned score in positions 0 to 7, a separator
	 * at 8 and the name at 9 to 11, matching what commitName writes.
	 */
	private void loadScores() {
		String save = canvas.loadFromStore("BG_Evo_Rank");
		if(save == "") {
			for(int i = 0; i < 5; i++) {
				names[i] = "AAA";
				scores[i] = 0;
			}
		} else {
			// Get the saved score and data
			for(int i = 0; i < 5; i++) {
				scores[i] = Integer.parseInt(
					save.substring(i * 12, i * 12 + 8).trim(), 10
				);
				names[i] = save.substring(i * 12 + 9, i * 12 + 12);
			}
		}
	}

	private boolean insertScore() {
		// Is the score in here?
		int i = 4;
		boolean inserted = false;
		// Walks up from the bottom slot while the new score beats that slot, pushing each entry
		// down one and dropping the old fifth. For example, scores 500, 300, 200, 100, 0 with a
		// new score of 250 end as 500, 300, 250, 200, 100, with newRank 2. A tie ranks below the
		// existing entry, and when nothing is beaten newRank ends as 5.
		while(i > -1 && scores[i] < newScore) {
			// Move name/score
			if(i != 4) {
				names[i + 1] = names[i];
				scores[i + 1] = scores[i];
			}

			// Insert
			scores[i] = newScore;
			names[i] = "";
			i--;
			inserted = true;
		}

		// Set rank
		newRank = i + 1;

		return inserted;
	}

	private void refreshDisplay() {
		switch(state) {
		case 0:
			drawScores("", "", false);
			canvas.setTextVisible(titleSprite, true);
			for(int i = 0; i < 3; i++) canvas.setTextVisible(nameSprites[i], true);
			break;
		case 1:
			canvas.setTextVisible(titleSprite, false);
			for(int i = 0; i < 3; i++) canvas.setTextVisible(nameSprites[i], false);
			drawScores(title, rankText, true);
			break;
		}
	}

	private void commitName(boolean saveScores) {
		String highScores = "";

		if(saveScores) {
			for(int i = 0; i < 3; i++) {
				// Appends to the empty name that insertScore left at newRank. Name entry is
				// reached only in state 0, which reset sets only after an insertion.
				if(letters[i] == 91) {
					names[newRank] = names[newRank] + "_";
				} else {
					names[newRank] = names[newRank] + (char) letters[i];
				}
			}

			// A name left fully blank is saved as the default rather than as three underscores.
			if(letters[0] == 91 &&
				letters[1] == 91 &&
				letters[2] == 91) names[newRank] = "AAA";
		}

		for(int i = 0; i < 5; i++) {
			int residue = scores[i];
			int divisor = 1;
			String score = "";

			// Builds an 8-character right-aligned score. For k from 7 down to 1 it takes the digit
			// at 10^k, writing a space while no higher digit has appeared, and it always writes
			// the units digit. For example, 1234 becomes four spaces then 1234, and 0 becomes
			// seven spaces then 0. The fixed width that loadScores parses holds for scores below
			// 100000000.
			for(int k = 7; k > -1; k--) {
				if(k != 0) {
					divisor = 1;
					for(int j = 1; j <= k; j++) {
						divisor *= 10;
					}

					int number = residue / divisor;
					if(number == 0 && scores[i] / divisor == 0) {
						score = score + " ";
					} else {
						score = score + number;
					}

					residue -= number * divisor;

				} else {

					int number = residue;
					score = score + number;

				}
			}

			// Append high score text
			String entry = score + "\n" + names[i];
			// The newline fills separator position 8, and entries are joined with no delimiter.
			highScores = highScores + entry;

			// Append high score description
			rankText = rankText + entry + "\n";
		}

		canvas.saveToStore("BG_Evo_Rank", highScores);
		state = 1;
		refreshDisplay();
	}

	private void updateNameDisplay() {
		for(int i = 0; i < 3; i++) {
			if(letters[i] == 91) {
				canvas.setText(nameSprites[i], "_");
			} else {
				canvas.setText(nameSprites[i], String.valueOf((char) letters[i]));
			}
			canvas.setTextColor(nameSprites[i], 255, 255, 255);
		}
		// Every label is reset to white first, so only the letter under letterPointer stays red.
		canvas.setTextColor(nameSprites[letterPointer], 255, 0, 0);
	}

	public void drawScores(String sTitle, String sText, boolean visible) {
		String[] lines = new String[10];
		int sLength;

		for(int i = 0; i < 10; i++) {
			lines[i] = "";
		}

		int index = 0;
		// Each newline moves on to the next of the ten labels, so rankText's score and name lines
		// alternate between the columns.
		for(int i = 0; i < sText.length(); i++) {
			if(sText.charAt(i) == '\n') {
				index++;
			} else {
				lines[index] = lines[index] + sText.substring(i, i+1);
			}
		}

		// The default font's width centres the title horizontally at y 2.
		sLength = Font.getDefaultFont().stringWidth(sTitle);

		canvas.setText(headerSprite, sTitle);
		canvas.moveText(headerSprite, (canvas.getScreenWidth() - sLength) / 2, 2);
		canvas.setTextVisible(headerSprite, visible);
		for(int i = 0; i < 10; i++) {
			canvas.setText(rowSprites[i], lines[i]);
			canvas.setTextVisible(rowSprites[i], visible);
		}
	}
  

	public HighScoreScene(SceneCanvas canvas, GameManager manager) {
		
		// Set canvas and the manager
		this.manager = manager;
		this.canvas = canvas;
		canvas.setFrameDelay(100);

		// add a background
		backgroundSprite = canvas.addFillRect(
			0, 0, 
			canvas.getScreenWidth(), 
			canvas.getScreenHeight(), 0, 0, 0);

		// Score description
		headerSprite = canvas.addText(50, 2, "");				  
		canvas.setTextColor(headerSprite, 255, 255, 255);

		// High score labels
		for(int i = 0; i < 10; i++) {
			rowSprites[i] = canvas.addText(15 + (i % 2) * 80,                  
				30 + (i / 2) * 15, "");
			canvas.setTextColor(rowSprites[i], 255, 255, 255);
		}

		// Make the static (not getting updated) labels
		titleSprite = canvas.addText(10, canvas.getScreenHeight() / 3,
			"Enter You Name:");
		canvas.setTextColor(titleSprite, 255, 255, 255);

		// High name labels
		for(int i = 0; i < 3; i++) {
			
			nameSprites[i] = canvas.addText(45 + i * 15,
				canvas.getScreenHeight() / 2, "_");
			canvas.setTextColor(nameSprites[i], 255, 255, 255);
		}

		// Return label
		backSprite = canvas.addText(canvas.getScreenWidth() - 30, canvas.getScreenHeight() - 15, "Back");
		canvas.setTextColor(backSprite, 255, 255, 255);

		// Reset everything
		reset();
		ownerId = canvas.nextOwnerId();

		// Enter the high score loop
		this.manager.state = 2;
		this.manager.transitionPending = true;
	}

	public void reset() {
		letterPointer = 0;
		newRank = 0;
		finished = false;

		// Setup timing
		startTime = canvas.getTimeMillis();
		lastTime = startTime;

		// Get the new score
		newScore = manager.getScore();

		// Load/update scores
		loadScores();

		// Initialize letters
		for(int i = 0; i < 3; i++) {
			letters[i] = 91;
		}

		// High score or not?
		if(insertScore()) {
			state = 0;
		} else {
			state = 1;
			commitName(false);
		}
	}

	/**
	 * GameManager.update calls this each frame in state 2, so a held key steps the letter once per
	 * frame rather than once per press.
	 */
	public void updateLetter() {
		// Update timing
		lastTime = canvas.getTimeMillis();

		// Name entry?
		if(state == 0) {
			if(downHeld) {
				// Down counts up and wraps 91 to 65, and up counts down and wraps 65 to 91, so the
				// blank sits between the two ends of the cycle.
				if(letters[letterPointer] < 91) letters[letterPointer]++;
				else letters[letterPointer] = 65;
			}

			if(upHeld) {
				if(letters[letterPointer] > 65) letters[letterPointer]--;
				else letters[letterPointer] = 91;
			}

			updateNameDisplay();
		}
	}

	public void onKeyPressed(int keyPressed) {
		switch(state) {
		case 0: // Entering name
			switch(keyPressed) {
			// Digit keys, game-action constants and the negative codes are all accepted for each
			// direction.
			case Canvas.KEY_NUM2:
			case -1:
			case Canvas.UP: // Up
				upHeld = true;
				break;
			case Canvas.KEY_NUM8:
			case -2:
			case Canvas.DOWN: // Down
				downHeld = true;
				break;
			case Canvas.KEY_NUM4:
			case -3:
			case Canvas.LEFT: // Back
				if(letterPointer == 0) letterPointer = 0;
				else {
					letterPointer--;
				}
				break;
			case -4:
			case Canvas.RIGHT:
			case Canvas.KEY_NUM6: // Next
				if(letterPointer == 2) letterPointer = 2;
				else {
					letterPointer++;
				}
				break;
			case Canvas.FIRE:
			case Canvas.KEY_NUM5:
			case -5: // Done
				// Confirm advances to the next letter and commits only on the last one, while -7
				// commits from any position.
				if(letterPointer == 2) { // Done?
					commitName(true);
				} else {
					letterPointer++;
				}
				break;
			case -7:
				commitName(true);
				break;
			}
			break;
		case 1: // Showing scores
			// Return to menu
			if(keyPressed == -7 || keyPressed == -5 || keyPressed == Canvas.FIRE || keyPressed == Canvas.KEY_NUM5) {
				setVisible(false);
				exitToMenu();
			}
			break;
		}
	}

	public void onKeyReleased(int keyReleased) {
		switch(state) {
		case 0:
			// Held flags are cleared only during name entry, and updateLetter ignores them outside
			// state 0.
			switch(keyReleased) {
				case Canvas.KEY_NUM2:
				case -1:
				case Canvas.UP:
					upHeld = false;
					break;
				case Canvas.KEY_NUM8:
				case -2:
				case Canvas.DOWN:
					downHeld = false;
					break;
			}
		}
	}

	/**
	 * State 0 with transitionPending makes GameManager rebuild the menu through the loader when
	 * menuScene is null, which also drops this scene.
	 */
	public void exitToMenu() {
		this.manager.state = 0;
		this.manager.transitionPending = true;
      
		finished = false;
		canvas.releaseOwner(ownerId);

		setVisible(false);
	}

	/**
	 * Showing defers to refreshDisplay so that only the parts for the current state appear. Hiding
	 * clears the table text and hides the prompt and name labels.
	 */
	public void setVisible(boolean visible) {
		canvas.setFillVisible(backgroundSprite, visible);
		if(visible) {
			refreshDisplay();
		} else {
			drawScores("", "", visible);
			canvas.setTextVisible(titleSprite, visible);
			for(int i = 0; i < 3; i++) canvas.setTextVisible(nameSprites[i], visible);
		}

		canvas.setTextVisible(backSprite, visible);
	}
}
