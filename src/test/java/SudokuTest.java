/*
 * JUnit tests that drive one Sudoku MIDlet through Harness key presses and check its static board
 * state after each step. Cells are ints with a digit bit mask plus GIVEN, PEN or PENCIL flags.
 * Reference puzzles are read straight from the game's resource files and solved here by
 * backtracking. The tests share the static game and solution and run in name order. Each test
 * starts where the one before left the cursor, screen and cells, so the order must be kept.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One MIDlet for the class; the jobs run in name order on the games they start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SudokuTest {
	/**
	 * These flags sit above every digit bit, since mask(9) is 0x200, so a cell can hold flags and
	 * digits together.
	 */
	private static final int GIVEN = 0x0400, PEN = 0x0800, PENCIL = 0x1000;
	private static SudokuScreen game;
	private static int[] solution;

	@BeforeClass
	public static void startMidlet() throws Exception {
		Harness.start();
		Harness.press(Harness.FIRE, Harness.RIGHT, Harness.FIRE);
		assertEquals(1, Harness.menuIndex());
	}

	private static int mask(int digit) {
		// Digit 1 maps to bit 0 and every other digit d to bit d, so mask(3) is 8 and bit 1 is
		// never used.
		return digit == 1 ? 1 : 1 << digit;
	}

	/** Puzzle index of a file, read from its bytes as the game lays them out. */
	private static int[] puzzle(String file, int index) throws Exception {
		DataInputStream in = new DataInputStream(SudokuTest.class.getResourceAsStream(file));
		// The resource must start with the byte 3, or the test fails before it reads any puzzle.
		assertEquals(3, in.readByte());
		// Each puzzle packs 81 four-bit cells into 41 bytes, high nibble first, so puzzle 1 starts
		// at byte 42.
		in.skipBytes(index * 41);
		int[] cells = new int[81];
		for (int i = 0; i < 41; i++) {
			int b = in.readUnsignedByte();
			cells[2 * i] = b >> 4;
			// The 41st byte's low nibble would be cell 81, so it is dropped.
			if (2 * i + 1 < 81)
				cells[2 * i + 1] = b & 15;
		}
		in.close();
		return cells;
	}

	private static boolean fits(int[] g, int i, int d) {
		for (int k = 0; k < 9; k++)
			if (g[i / 9 * 9 + k] == d || g[k * 9 + i % 9] == d || g[(i / 27 * 3 + k / 3) * 9 + i % 9 / 3 * 3 + k % 3] == d)
				return false;
		return true;
	}

	private static boolean solve(int[] g) {
		for (int i = 0; i < 81; i++)
			if (g[i] == 0) {
				for (int d = 1; d <= 9; d++)
					if (fits(g, i, d)) {
						g[i] = d;
						if (solve(g))
							return true;
					}
				// The cell is cleared before backtracking, so a caller sees the grid as it was and
				// can try its next digit.
				g[i] = 0;
				return false;
			}
		return true;
	}

	private static void assertBoard(int[] givens) {
		for (int i = 0; i < 81; i++)
			assertEquals(givens[i] == 0 ? 0 : mask(givens[i]) | GIVEN, SudokuScreen.cells[i]);
	}

	private static int field(String name) {
		// Reads a private int of the screen by name and unboxes it.
		return ((Integer) Harness.get(game, name)).intValue();
	}

	private static void cursorTo(int cell) {
		// Only DOWN and RIGHT are pressed, so this depends on the cursor wrapping, which test b
		// checks.
		while (field("cursorRow") != cell / 9)
			Harness.press(Harness.DOWN);
		while (field("cursorCol") != cell % 9)
			Harness.press(Harness.RIGHT);
	}

	@Test
	public void a_easyStartsItsNextPuzzleWithItsGivens() throws Exception {
		Harness.press(Harness.FIRE);
		assertEquals(1, Harness.item());
		Harness.press(Harness.FIRE);
		game = (SudokuScreen) Harness.playing();
		int[] givens = puzzle("/easy.bin", 1);
		assertBoard(givens);
		// Loading puzzle 1 must leave the easy counter at 2, one past the puzzle in play.
		assertEquals(2, SudokuScreen.puzzleCounts[0]);
		solution = givens.clone();
		assertTrue(solve(solution));
	}

	@Test
	public void b_arrowsWrapDigitsWriteClashesFlashGivensStayZeroClearsStarUndoes() {
		// From the top-left cell, LEFT and UP wrap to column and row 8.
		Harness.press(Harness.LEFT, Harness.UP);
		assertEquals(8, field("cursorCol"));
		assertEquals(8, field("cursorRow"));
		Harness.press(Harness.RIGHT, Harness.DOWN);
		assertEquals(0, field("cursorCol"));
		assertEquals(0, field("cursorRow"));

		int empty = 0, given = 0;
		while (SudokuScreen.cells[empty] != 0)
			empty++;
		while ((SudokuScreen.cells[given] & GIVEN) == 0)
			given++;
		cursorTo(given);
		int before = SudokuScreen.cells[given];
		// The digit written over the given is the solution for the empty cell, so the rejection
		// cannot be due to a clash.
		Harness.press('0' + solution[empty]);
		assertEquals("a given stays", before, SudokuScreen.cells[given]);

		cursorTo(empty);
		int clash = 1;
		// Picks the smallest digit that already clashes at the empty cell, counting only given and
		// pen digits.
		while (fits(puzzleGrid(), empty, clash))
			clash++;
		Harness.pressWhen('0' + clash, () -> true);
		assertTrue("a clash flashes", field("flashCount") > 0);
		Harness.sleep(220);
		// The wait lets the flash run, and the cell must still be empty afterwards.
		assertEquals("and is refused", 0, SudokuScreen.cells[empty]);
		Harness.press('0' + solution[empty]);
		assertEquals(mask(solution[empty]) | PEN, SudokuScreen.cells[empty]);
		Harness.press('0');
		// Clearing a cell with 0 leaves the bare PENCIL flag, not 0.
		assertEquals(PENCIL, SudokuScreen.cells[empty]);
		Harness.press(Harness.STAR);
		assertEquals(mask(solution[empty]) | PEN, SudokuScreen.cells[empty]);
		// The cell is cleared again so test c starts on an empty cell.
		Harness.press('0');
	}

	private static int[] puzzleGrid() {
		int[] g = new int[81];
		for (int i = 0; i < 81; i++)
			for (int d = 1; d <= 9; d++)
				if ((SudokuScreen.cells[i] & (GIVEN | PEN)) != 0 && (SudokuScreen.cells[i] & mask(d)) != 0)
					g[i] = d;
		return g;
	}

	@Test
	public void c_theSoftKeySwitchesToPencilWhoseMarksToggleUpToSix() {
		int cell = field("cursorRow") * 9 + field("cursorCol");
		assertTrue(SudokuScreen.penMode);
		Harness.press(Harness.SOFT2);
		assertFalse("pencil", SudokuScreen.penMode);
		for (char d = '1'; d <= '7'; d++)
			Harness.press(d);
		// Seven presses leave only digits 1 to 6: the seventh mark is refused.
		assertEquals(PENCIL | 1 | 4 | 8 | 16 | 32 | 64, SudokuScreen.cells[cell]);
		Harness.press('3');
		assertEquals(PENCIL | 1 | 4 | 16 | 32 | 64, SudokuScreen.cells[cell]);
		Harness.press('0');
		Harness.press(Harness.SOFT2);
		assertTrue("pen", SudokuScreen.penMode);
	}

	@Test
	public void d_aSolvedBoardWinsAndUpdatesTheRating() {
		// The game is paused while cells are written directly, then one solution digit is left
		// empty to be entered by key.
		Harness.pause();
		int last = -1;
		for (int i = 0; i < 81; i++)
			if ((SudokuScreen.cells[i] & GIVEN) == 0) {
				SudokuScreen.cells[i] = mask(solution[i]) | PEN;
				last = i;
			}
		SudokuScreen.cells[last] = 0;
		Harness.resume();
		cursorTo(last);
		assertEquals(50, GMIDlet.slotProgress[1]);
		Harness.press('0' + solution[last]);
		assertTrue((Boolean) Harness.get(game, "solved"));
		assertEquals(Harness.texts(23)[0], Harness.page());
		Harness.press(Harness.FIRE);
		Harness.waitFor("the Sudoku menu", () -> Harness.screen() == null, 3000);
		assertTrue(Harness.menu.inSubMenu);
		// Winning raises progress in slot 1 from 50 to 85.
		assertEquals(85, GMIDlet.slotProgress[1]);
		Harness.choose(4);
		assertTrue(Harness.menu.showProgress);
		Harness.press(Harness.SOFT2);
	}

	@Test
	public void e_theTimePageShowsAtTenMinutesThenTwenty() throws Exception {
		Harness.choose(2);
		game = (SudokuScreen) Harness.playing();
		assertBoard(puzzle("/medium.bin", 0));
		Harness.type("*65*#");
		Harness.closePage(game, "timedOut", Harness.texts(26)[0], 3000);
		Harness.type("*65*#");
		Harness.closePage(game, "timedOut", Harness.texts(26)[1], 3000);
		// 1200000 ms is twenty minutes.
		assertTrue(SudokuScreen.elapsedMillis > 1200000L);
	}

	@Test
	public void f_quitSavesTheGameAndContinueRestoresIt() {
		// Switches to pencil and marks 4, so the saved game has pencil mode and a pencil cell.
		Harness.press(Harness.SOFT2, '4');
		Harness.pause();
		Harness.quit();
		int[] cells = SudokuScreen.cells.clone();
		long elapsed = SudokuScreen.elapsedMillis;
		// Statics are wiped so only the restore can bring them back; elapsed time may grow by less
		// than ten seconds.
		SudokuScreen.cells = new int[81];
		SudokuScreen.penMode = true;
		SudokuScreen.elapsedMillis = 0;
		game = (SudokuScreen) Harness.continueGame();
		assertArrayEquals(cells, SudokuScreen.cells);
		assertFalse(SudokuScreen.penMode);
		assertTrue(SudokuScreen.elapsedMillis >= elapsed && SudokuScreen.elapsedMillis < elapsed + 10000);
		Harness.resume();
	}

	// the rules the jobs rest on, checked on the paused game

	private static boolean valid(int col, int row, int digit) {
		// Arguments go column first, then row.
		return (Boolean) Harness.call(game, "isValidPlacement", col, row, digit);
	}

	@Test
	public void g_rowColumnAndBoxClashesAndAFullBoardWithAClashIsNotSolved() {
		Harness.pause();
		SudokuScreen.cells = new int[81];
		SudokuScreen.cells[0] = mask(5) | GIVEN;
		assertFalse(valid(8, 0, 5));
		// conflictCells holds the clashing cell per unit: slot 0 for the row, 1 for the column and
		// 2 for the box.
		assertEquals(0, ((int[]) Harness.get(game, "conflictCells"))[0]);
		assertFalse(valid(0, 8, 5));
		assertEquals(0, ((int[]) Harness.get(game, "conflictCells"))[1]);
		assertFalse(valid(2, 2, 5));
		assertEquals(0, ((int[]) Harness.get(game, "conflictCells"))[2]);
		assertTrue(valid(4, 4, 5));
		assertTrue(valid(8, 0, 6));

		for (int i = 0; i < 81; i++)
			SudokuScreen.cells[i] = mask((i / 9 * 3 + i / 27 + i % 9) % 9 + 1) | PEN;
		assertTrue((Boolean) Harness.call(game, "isBoardFull"));
		int a = SudokuScreen.cells[0];
		SudokuScreen.cells[0] = SudokuScreen.cells[1];
		// Copying cell 1 into cell 0 repeats a digit in row 0, and the board must then count as
		// not full.
		assertFalse((Boolean) Harness.call(game, "isBoardFull"));
		SudokuScreen.cells[0] = a;
		SudokuScreen.cells[40] = PENCIL | mask(4);
		assertFalse("a pencil cell is not filled", (Boolean) Harness.call(game, "isBoardFull"));
		Harness.quit();
	}

	@Test
	public void h_afterTheLastPuzzleTheNextGameWrapsToTheFirst() throws Exception {
		// Setting the difficult counter to 3 must make the next game wrap to puzzle 0 and leave
		// the counter at 1.
		SudokuScreen.puzzleCounts[2] = 3;
		Harness.choose(3);
		game = (SudokuScreen) Harness.playing();
		assertBoard(puzzle("/difficult.bin", 0));
		assertEquals(1, SudokuScreen.puzzleCounts[2]);
	}
}
