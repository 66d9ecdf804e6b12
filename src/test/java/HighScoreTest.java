/*
 * Runs games out of time through the phone and checks the high-score scene. A score that does not
 * rank opens the TOP 5 list at once, while a ranking score goes to name entry, is written to the
 * BG_Evo_Rank store and is shown by the menu. The store holds five 12-character entries, each an
 * 8-character right-aligned score, a newline and a 3-letter name.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoreTest {
	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
	}

	/** Holds a key until the letter being edited changes, as a player holds it for one frame. */
	static void hold(HighScoreScene scores, int keyCode, char expected) throws Exception {
		int[] letters = (int[]) Phone.get(scores, "letters");
		int pointer = (Integer) Phone.get(scores, "letterPointer");
		// Waits on the edited letter instead of sleeping, since the scene changes the letter on
		// its own frame while the key is held.
		int before = letters[pointer];
		Phone.canvas.keyPressed(keyCode);
		Phone.waitFor(() -> letters[pointer] != before);
		Phone.canvas.keyReleased(keyCode);
		assertEquals(expected, (char) letters[pointer]);
	}

	static String rows(SceneCanvas canvas, int[] rowTexts) {
		String shown = "";
		for (int id : rowTexts) shown += canvas.texts[id] + "|";
		return shown;
	}

	static HighScoreScene playUntilHighScores(int score) throws Exception {
		// Setting the score just before the clock runs out makes it the score the high-score scene
		// receives.
		Phone.runClockOut(Phone.enterGame(), score);
		Phone.waitForScene(2);
		return Phone.manager.highScoreScene;
	}

	@Test
	public void timeUpPlaysGameOverThenOpensHighScoresWithTheScore() throws Exception {
		GameScene game = Phone.enterGame();
		Phone.runClockOut(game, 0);
		Phone.waitFor(() -> (Byte) Phone.get(Phone.manager.music, "currentTrack") == 4);
		Phone.waitFor(() -> Phone.messageFrame(game) == 3);
		Phone.waitForScene(2);
		HighScoreScene scores = Phone.manager.highScoreScene;
		assertEquals(0, Phone.get(scores, "newScore"));
		// 0 does not rank: the TOP 5 list shows at once.
		assertEquals(1, Phone.get(scores, "state"));
		int header = (Integer) Phone.get(scores, "headerSprite");
		assertEquals("TOP 5", Phone.canvas.texts[header]);
		assertTrue(Phone.canvas.textVisible[header]);
		int width = Font.getDefaultFont().stringWidth("TOP 5");
		// The header is centred: (screen width - text width) / 2, measured in the default font.
		assertEquals((Phone.canvas.getScreenWidth() - width) / 2, Phone.canvas.textX[header]);
		Phone.press(-5);
		Phone.waitForScene(0);
	}

	@Test
	public void nameEntrySavesTheRankAndTheMenuShowsIt() throws Exception {
		HighScoreScene scores = playUntilHighScores(1234);
		assertEquals(0, Phone.get(scores, "state"));
		// Down from the blank first letter gives 'A'. Up from 'A' gives '[', and up again gives
		// 'Z'.
		hold(scores, -2, 'A');
		hold(scores, -1, '[');
		hold(scores, -1, 'Z');
		// Right moves the pointer to the second letter, which is then set to 'A'.
		Phone.press(-4);
		hold(scores, -2, 'A');
		Phone.press(-3);
		assertEquals(0, Phone.get(scores, "letterPointer"));
		// Each fire confirms a letter and steps on. These two take the pointer from 0 to 2, and
		// the fire after the third letter saves the name ZAB.
		Phone.press(-5);
		Phone.press(-5);
		hold(scores, -2, 'A');
		hold(scores, -2, 'B');
		Phone.press(-5);
		assertEquals(1, Phone.get(scores, "state"));

		String record = Phone.canvas.loadFromStore("BG_Evo_Rank");
		// The entry is 1234 right-aligned in 8 characters, a newline, then ZAB; five 12-character
		// entries make 60.
		assertEquals("    1234\nZAB", record.substring(0, 12));
		assertEquals(60, record.length());
		int header = (Integer) Phone.get(scores, "headerSprite");
		assertEquals("TOP 5", Phone.canvas.texts[header]);
		// Score and name sit in alternate row sprites, joined here with '|'.
		assertTrue(rows(Phone.canvas, (int[]) Phone.get(scores, "rowSprites")).startsWith("    1234|ZAB|"));

		Phone.press(-5);
		Phone.waitForScene(0);
		MenuScreen menu = Phone.manager.menuScene;
		Phone.press(-2);
		Phone.press(-5);
		assertTrue(rows(Phone.canvas, (int[]) Phone.get(menu, "rankLayers")).startsWith("    1234|ZAB|"));
		// Back to the main page, with START selected for the next game.
		Phone.press(-5);
		Phone.press(-1);
	}

	@Test
	public void tiesRankBelowTheOlderEntryAndBlankNameIsSavedAsAAA() throws Exception {
		Phone.canvas.saveToStore("BG_Evo_Rank",
				"     500\nAAA     400\nBBB     300\nCCC     200\nDDD     100\nEEE");
		HighScoreScene scores = playUntilHighScores(300);
		// The second 300 ranks below the stored 300, at index 3 counting from 0, and 100 EEE falls
		// off the end.
		assertEquals(3, Phone.get(scores, "newRank"));
		// Fire past all three letters, leaving them blank.
		Phone.press(-5);
		Phone.press(-5);
		Phone.press(-5);
		// Three blank letters are saved as AAA, and the record is written on the third fire.
		assertEquals("     500\nAAA     400\nBBB     300\nCCC     300\nAAA     200\nDDD",
				Phone.canvas.loadFromStore("BG_Evo_Rank"));
		Phone.press(-5);
		Phone.waitForScene(0);
	}
}
