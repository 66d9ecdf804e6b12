/*
 * Drives a running game through the headless phone's key events and reads or sets GameScene fields
 * by reflection to check swaps, scoring, pause, level-up and refilling. Phone.enterGame reuses a
 * game that is already running, so the tests lay their own board and cursor instead of relying on
 * what an earlier test left. The assertions show the key codes: -1 up, -2 down, -3 left, -4 right,
 * -5 fire, and -7 toggles pause.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class GameTest {
	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
	}

	/**
	 * Lays CandyBoardTest's board with no line, where moving (3,3) right makes one, and puts the
	 * cursor on (3,3).
	 */
	static int[][] layMatchBoard(GameScene game) throws Exception {
		int[][] board = (int[][]) Phone.get(game, "board");
		int[][] laid = CandyBoardTest.noMatchBoard();
		laid[3][3] = 1;
		// Copies rows 1..7 from column 1 into the board array the scene already holds, leaving
		// index 0 untouched. cursor[0] is the position that keys move.
		for (int x = 1; x < 8; x++) System.arraycopy(laid[x], 1, board[x], 1, 7);
		int[][] cursor = (int[][]) Phone.get(game, "cursor");
		cursor[0][0] = 3;
		cursor[0][1] = 3;
		return laid;
	}

	@Test
	public void startGameFillsBoardAndPlaysGameTrack() throws Exception {
		GameScene game = Phone.enterGame();
		int[][] board = (int[][]) Phone.get(game, "board");
		for (int x = 1; x < 8; x++)
			for (int y = 1; y < 8; y++) assertTrue(board[x][y] > 0);
		MusicPlayer music = Phone.manager.music;
		Phone.waitFor(() -> (Byte) Phone.get(music, "currentTrack") == 1);
		assertEquals(Player.STARTED, ((Player) Phone.get(music, "player")).getState());
	}

	@Test
	public void moveThatMatchesScoresAndOneThatDoesNotIsUndone() throws Exception {
		GameScene game = Phone.enterGame();
		int[][] cursor = (int[][]) Phone.get(game, "cursor");
		cursor[0][0] = 3;
		cursor[0][1] = 3;
		// From (3,3), five rights stop at x=7 and three ups stop at y=1, so the cursor clamps at
		// the board edges instead of wrapping.
		for (int i = 0; i < 5; i++) Phone.press(-4);
		for (int i = 0; i < 3; i++) Phone.press(-1);
		assertArrayEquals(new int[] {7, 1}, cursor[0]);
		Phone.press(-3);
		Phone.press(-2);
		assertArrayEquals(new int[] {6, 2}, cursor[0]);

		int[][] laid = layMatchBoard(game);
		int[][] board = (int[][]) Phone.get(game, "board");
		int score = (Integer) Phone.get(game, "score");
		// Fire then down tries swapping (3,3) with (3,4). That makes no line, so the swap is
		// undone and the board and score return to the laid values.
		Phone.press(-5);
		Phone.press(-2);
		Phone.waitFor(() -> (Integer) Phone.get(game, "state") == 1);
		for (int x = 1; x < 8; x++)
			for (int y = 1; y < 8; y++) assertEquals(laid[x][y], board[x][y]);
		assertEquals(score, Phone.get(game, "score"));

		// Fire then right swaps (3,3) with (4,3), lining up 1s at x=4, y=2..4. Those three cells
		// read -1 while they are being cleared.
		Phone.press(-5);
		Phone.press(-4);
		Phone.waitFor(() -> board[4][2] == -1 && board[4][3] == -1 && board[4][4] == -1);
		Phone.waitFor(() -> (Integer) Phone.get(game, "state") == 1);
		int now = (Integer) Phone.get(game, "score");
		assertTrue(now >= score + 105);
		// Gives the HUD a frame to show the new score. Each visible digit sprite's frame is one
		// digit, read in order.
		Thread.sleep(300);
		int[] digits = (int[]) Phone.get(Phone.get(game, "view"), "scoreDigits");
		String shown = "";
		for (int d : digits) if (Phone.canvas.spriteVisible[d]) shown += Phone.canvas.getSpriteFrame(d);
		assertEquals(String.valueOf(now), shown);
	}

	@Test
	public void pauseStopsTheClockAndResumeQueuesTheGameTrack() throws Exception {
		GameScene game = Phone.enterGame();
		// Pause shows message frame 2. With moveTimer at 0 a running clock would tick on the next
		// frame, so an unchanged timeLeft after 400 ms shows the clock is stopped.
		Phone.press(-7);
		Phone.waitFor(() -> Phone.messageFrame(game) == 2);
		int timeLeft = (Integer) Phone.get(game, "timeLeft");
		Phone.set(game, "moveTimer", 0L);
		Thread.sleep(400);
		assertEquals(timeLeft, Phone.get(game, "timeLeft"));

		Player player = (Player) Phone.get(Phone.manager.music, "player");
		// Stopping the music first shows that resuming starts it again, on track 1.
		Phone.manager.music.stopPlayback();
		Phone.press(-7);
		Phone.waitFor(() -> player.getState() == Player.STARTED);
		assertEquals((byte) 1, Phone.get(Phone.manager.music, "currentTrack"));
		assertEquals(-1, Phone.messageFrame(game));
		Phone.waitFor(() -> (Integer) Phone.get(game, "timeLeft") < timeLeft);
	}

	@Test
	public void resumingTheAppKeepsTheRunningGame() throws Exception {
		GameScene game = Phone.enterGame();
		MIDletAccess access = MIDletBridge.getMIDletAccess(Phone.midlet);
		// Pausing and restarting the MIDlet must keep the same manager, canvas and game scene,
		// still in state 1, instead of building new ones.
		access.pauseApp();
		access.startApp();
		assertSame(Phone.manager, Phone.midlet.gameManager);
		assertSame(Phone.canvas, Phone.midlet.currentDisplay);
		assertSame(game, Phone.manager.gameScene);
		assertEquals(1, Phone.manager.state);
	}

	@Test
	public void levelUpRaisesMultiplierShortensTickAndCapsTime() throws Exception {
		GameScene game = Phone.enterGame();
		// A far-future moveTimer keeps the clock from ticking while the values are set, so
		// timeLeft changes only through the level-up.
		Phone.set(game, "moveTimer", Long.MAX_VALUE / 2);
		layMatchBoard(game);
		// With score 4990 at multiplier 1, the one-line move levels up: multiplier goes to 2,
		// timeLimit drops from 3000 to 2800, timeLeft rises from 100 to 107, and message frame 0
		// is shown.
		Phone.set(game, "score", 4990);
		Phone.set(game, "multiplier", 1);
		Phone.set(game, "timeLimit", 3000);
		Phone.set(game, "timeLeft", 100);
		Phone.press(-5);
		Phone.press(-4);
		Phone.waitFor(() -> (Integer) Phone.get(game, "multiplier") == 2);
		assertEquals(2800, Phone.get(game, "timeLimit"));
		assertEquals(107, Phone.get(game, "timeLeft"));
		Phone.waitFor(() -> Phone.messageFrame(game) == 0);
	}

	@Test
	public void boardWithNoMoveIsClearedAndRefilled() throws Exception {
		GameScene game = Phone.enterGame();
		int[][] board = (int[][]) Phone.get(game, "board");
		for (int x = 1; x < 8; x++)
			for (int y = 1; y < 8; y++) board[x][y] = (x + 3 * y) % 7 + 1;
		Phone.press(-5);
		Phone.press(-2);
		Phone.waitFor(() -> Phone.messageFrame(game) == 1);
		Phone.waitFor(() -> (Integer) Phone.get(game, "state") == 1);
		for (int x = 1; x < 8; x++)
			for (int y = 1; y < 8; y++) assertTrue(board[x][y] > 0);
	}
}
