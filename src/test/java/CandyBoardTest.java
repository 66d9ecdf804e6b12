/*
 * Checks CandyBoard's match finder on hand-built 8x8 grids that use only indices 1..7. Each test
 * starts from a board with no line and then plants a run, a bomb (8), a special (9) or empty cells
 * (0). It compares resolveMatches' total with the per-direction and bomb counts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CandyBoardTest {
	/** A 7x7 board with no line of three: values 1..4 in a pattern, [x][y] as the game holds it. */
	static int[][] noMatchBoard() {
		// Index 0 in each dimension stays 0 and is never read. Along x the value steps by 1 mod 4
		// and along y by 2 mod 4, so column x=1 reads 4,2,4,2,... and no three neighbours match.
		int[][] grid = new int[8][8];
		for (int x = 1; x < 8; x++)
			for (int y = 1; y < 8; y++) grid[x][y] = (x + 2 * y) % 4 + 1;
		return grid;
	}

	static CandyBoard finder(int[][] grid) {
		CandyBoard finder = new CandyBoard();
		finder.setGrid(grid);
		return finder;
	}

	@Test
	public void runsOfThreeAndFourAreFoundOnceInEachDirection() {
		int[][] grid = noMatchBoard();
		assertEquals(0, finder(grid).resolveMatches());
		// A run along y at x=4 is what CandyBoard counts as horizontal. 6 lies outside the board's
		// 1..4 pattern, so no neighbour extends the run.
		grid[4][1] = grid[4][2] = grid[4][3] = 6;
		CandyBoard finder = finder(grid);
		assertEquals(3, finder.resolveMatches());
		assertEquals(3, finder.getHorizontalCount());
		grid[4][4] = 6;
		// Extending to y=4 counts 4 cells, one run of four, not two overlapping threes.
		assertEquals(4, finder(grid).resolveMatches());

		grid = noMatchBoard();
		// A run along x, here at y=7, is counted as vertical.
		grid[2][7] = grid[3][7] = grid[4][7] = 7;
		finder = finder(grid);
		assertEquals(3, finder.resolveMatches());
		assertEquals(3, finder.getVerticalCount());
		assertEquals(7, finder.verticalMatches[0][0]);
	}

	@Test
	public void bombTakesItsBlockClippedToTheBoard() {
		int[][] grid = noMatchBoard();
		grid[1][1] = 8;
		CandyBoard finder = finder(grid);
		// A bomb at the corner (1,1) takes its 3x3 block clipped to 1..7, which leaves 2x2 = 4
		// cells.
		assertEquals(4, finder.resolveMatches());
		assertEquals(4, finder.getBombCount());
		// (1,1) was originally 4. Copying (1,2)'s value of 2 pairs only two cells, so the board
		// still has no line.
		grid[1][1] = grid[1][2];
		grid[4][4] = 8;
		// Away from the edges the bomb takes the full 3x3 block of 9 cells.
		assertEquals(9, finder(grid).resolveMatches());
	}

	@Test
	public void specialTakesEveryCellOfTheTypeBesideIt() {
		int[][] grid = noMatchBoard();
		grid[4][4] = 9;
		// grid[4][5] is 3, which fills 10 cells (one per odd y, two per even y), giving 11 with
		// the special itself. grid[4][4] was 1, so placing the special removes no 3.
		int type = grid[4][5], cells = 0;
		for (int x = 1; x < 8; x++)
			for (int y = 1; y < 8; y++) if (grid[x][y] == type) cells++;
		CandyBoard finder = finder(grid);
		assertEquals(cells + 1, finder.resolveMatches());
		assertEquals(cells + 1, finder.getVerticalCount());
	}

	@Test
	public void emptyCellsBesideASpecialOrABombAreNotCounted() {
		int[][] grid = noMatchBoard();
		grid[4][4] = 9;
		// (2,2) and (6,6) are zeroed as well, so a special that took every cell of its neighbour's
		// type would count 3, not 1.
		grid[4][5] = grid[2][2] = grid[6][6] = 0;
		assertEquals(1, finder(grid).resolveMatches());
		grid[4][4] = 8;
		// The bomb's block, x and y 3..5, holds the zeroed (4,5), so only 8 of its 9 cells count.
		assertEquals(8, finder(grid).resolveMatches());
	}

	@Test
	public void possibleMoveIsFoundOnlyWhereASwapMakesALine() {
		int[][] grid = noMatchBoard();
		// (3,3) becomes 1, and swapping it with (4,3) lines up 1s at x=4, y=2..4.
		grid[3][3] = 1;
		assertTrue(finder(grid).hasPossibleMove());
		for (int x = 1; x < 8; x++)
			for (int y = 1; y < 8; y++) grid[x][y] = (x + 3 * y) % 7 + 1;
		assertFalse(finder(grid).hasPossibleMove());
	}
}
