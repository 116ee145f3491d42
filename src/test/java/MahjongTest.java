/*
 * Plays Mahjong through the real menu and keys, then checks the tile rules by calling the game's
 * methods. One MIDlet serves the class, and the static game is shared: a and h start games that
 * later jobs use, and each job leaves the game running for the next. Each row of levelData holds a
 * tile's x, y and layer, then its type and a flag that is 1 while the tile is on the board.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One MIDlet for the class; the jobs run in name order on the games they start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MahjongTest {
	private static MahjongScreen game;

	@BeforeClass
	public static void startMidlet() throws Exception {
		Harness.start();
		// Fire picks the first language, two rights reach main-menu entry 2 and fire opens its
		// submenu.
		Harness.press(Harness.FIRE, Harness.RIGHT, Harness.RIGHT, Harness.FIRE);
		assertEquals(2, Harness.menuIndex());
	}

	private static byte[][] pieces() {
		return MahjongScreen.levelData;
	}

	private static int field(String name) {
		return ((Integer) Harness.get(game, name)).intValue();
	}

	/**
	 * The codes, as the last job lays them out: 3 covered, 4 blocked on both sides, 2 free, 1 and
	 * 0 touched on one side.
	 */
	private static int status(int piece) {
		return ((Integer) Harness.call(MahjongScreen.class, "pieceStatus", piece)).intValue();
	}

	/**
	 * A tile touched on one side only still counts as free.
	 */
	private static boolean free(int piece) {
		return pieces()[piece][4] == 1 && status(piece) != 3 && status(piece) != 4;
	}

	/** Two free tiles of one type, or null. */
	private static int[] freePair() {
		for (int a = 0; a < 72; a++)
			for (int b = a + 1; b < 72; b++)
				if (free(a) && free(b) && pieces()[a][3] == pieces()[b][3])
					return new int[] { a, b };
		return null;
	}

	/**
	 * Moves x first, then y, one press at a time; the check on selected means that cell must
	 * select this very tile.
	 */
	private static void cursorTo(int piece) {
		while (field("cursorX") != pieces()[piece][0])
			Harness.press(field("cursorX") < pieces()[piece][0] ? Harness.RIGHT : Harness.LEFT);
		while (field("cursorY") != pieces()[piece][1])
			Harness.press(field("cursorY") < pieces()[piece][1] ? Harness.DOWN : Harness.UP);
		assertEquals(piece, MahjongScreen.selected);
	}

	@Test
	public void a_newGameRevealsTheLevelsBoardAndStartsTheClock() throws Exception {
		assertEquals(3, Harness.item());
		Harness.press(Harness.FIRE);
		game = (MahjongScreen) Harness.playing();
		assertEquals(72, MahjongScreen.remaining);
		DataInputStream in = new DataInputStream(MahjongTest.class.getResourceAsStream("/72.mah"));
		assertEquals(0x4D414831, in.readInt());
		assertEquals(72, in.readShort());
		// Skips the earlier levels at 72 × 8 bytes each, so a counter of 3 skips 1152 bytes; the
		// following bytes are read three per tile in tile order and compared with x, y and layer.
		in.skipBytes((MahjongScreen.levelCounters[2] - 1) * 72 * 8);
		int[] perType = new int[18];
		for (int i = 0; i < 72; i++) {
			assertArrayEquals(new byte[] { in.readByte(), in.readByte(), in.readByte() },
					new byte[] { pieces()[i][0], pieces()[i][1], pieces()[i][2] });
			assertEquals(1, pieces()[i][4]);
			perType[pieces()[i][3]]++;
		}
		in.close();
		for (int n : perType)
			assertEquals(4, n);
		long start = MahjongScreen.elapsedMillis;
		Harness.sleep(1200);
		assertTrue(MahjongScreen.elapsedMillis > start);
	}

	@Test
	public void b_theCursorMovesStraightAndDiagonallyAndWraps() {
		int x = field("cursorX"), y = field("cursorY");
		// The arrows and the keypad's 4, 6, 2 and 8 move alike, so each pair adds two.
		Harness.press(Harness.RIGHT, '6', Harness.DOWN, '8');
		assertEquals(x + 2, field("cursorX"));
		assertEquals(y + 2, field("cursorY"));
		Harness.press(Harness.LEFT, '4', Harness.UP, '2');
		assertEquals(x, field("cursorX"));
		assertEquals(y, field("cursorY"));
		Harness.press('3');
		assertEquals(x + 1, field("cursorX"));
		assertEquals(y - 1, field("cursorY"));
		// The corner keys follow the keypad: from (x + 1, y − 1), 7 goes to (x, y), 9 to (x + 1, y
		// + 1) and 1 back to (x, y).
		Harness.press('7', '9', '1');
		assertEquals(x, field("cursorX"));
		assertEquals(y, field("cursorY"));
		// a 128 x 128 screen gives x from -11 to 8 and y from -10 to 7
		while (field("cursorY") > -10)
			Harness.press(Harness.UP);
		Harness.press(Harness.UP);
		assertEquals(7, field("cursorY"));
		Harness.press(Harness.DOWN);
		assertEquals(-10, field("cursorY"));
	}

	@Test
	public void c_aFreePairIsRemovedABlockedTileRefusedAndStarUndoes() {
		int blocked = 0;
		// The first tile on the board blocked on both sides; the dealt board must hold one, and
		// fire on it must leave nothing pending.
		while (pieces()[blocked][4] != 1 || status(blocked) != 4)
			blocked++;
		cursorTo(blocked);
		Harness.press(Harness.FIRE);
		assertFalse((Boolean) Harness.get(game, "hasPending"));

		int[] pair = freePair();
		cursorTo(pair[0]);
		Harness.press(Harness.FIRE);
		assertEquals(pair[0], field("pendingIndex"));
		cursorTo(pair[1]);
		Harness.press(Harness.FIRE);
		// The second fire takes both tiles, 72 to 70, and star puts both back.
		assertEquals(0, pieces()[pair[0]][4]);
		assertEquals(0, pieces()[pair[1]][4]);
		assertEquals(70, MahjongScreen.remaining);
		Harness.press(Harness.STAR);
		assertEquals(1, pieces()[pair[0]][4]);
		assertEquals(1, pieces()[pair[1]][4]);
		assertEquals(72, MahjongScreen.remaining);
	}

	@Test
	public void d_theSoftKeyHintsAFreePairThatFireRemoves() {
		int hints = MahjongScreen.mismatches;
		// The hint leaves one tile pending with the cursor on its partner and adds one to
		// mismatches; fire takes the pair, 72 to 70 again after the undo.
		Harness.press(Harness.SOFT2);
		assertTrue((Boolean) Harness.get(game, "hasPending"));
		int a = field("pendingIndex"), b = MahjongScreen.selected;
		assertTrue(free(a) && free(b) && a != b);
		assertEquals(pieces()[a][3], pieces()[b][3]);
		assertEquals(hints + 1, MahjongScreen.mismatches);
		Harness.press(Harness.FIRE);
		assertEquals(0, pieces()[a][4]);
		assertEquals(0, pieces()[b][4]);
		assertEquals(70, MahjongScreen.remaining);
	}

	@Test
	public void e_theTimePageShowsAtSevenMinutes() {
		Harness.type("*65*#");
		Harness.closePage(game, "timeUp", Harness.texts(25)[0], 3000);
		// At least 420000 ms, seven minutes, once the page has closed.
		assertTrue(MahjongScreen.elapsedMillis >= 420000L);
	}

	@Test
	public void f_quitSavesTheGameAndContinueRestoresIt() {
		Harness.pause();
		Harness.quit();
		byte[][] board = new byte[72][];
		for (int i = 0; i < 72; i++)
			board[i] = pieces()[i].clone();
		int remaining = MahjongScreen.remaining;
		long elapsed = MahjongScreen.elapsedMillis;
		// Wiped after the quit, so the checks pass only if continue reads the saved game back; the
		// clock may run up to 10 s meanwhile.
		MahjongScreen.levelData = new byte[72][5];
		MahjongScreen.remaining = 0;
		MahjongScreen.elapsedMillis = 0;
		game = (MahjongScreen) Harness.continueGame();
		for (int i = 0; i < 72; i++)
			assertArrayEquals(board[i], pieces()[i]);
		assertEquals(remaining, MahjongScreen.remaining);
		assertTrue(MahjongScreen.elapsedMillis >= elapsed && MahjongScreen.elapsedMillis < elapsed + 10000);
		Harness.resume();
	}

	@Test
	public void g_clearingTheBoardWinsAndUpdatesTheRating() {
		Harness.pause();
		int[] pair = freePair();
		// Only one free pair stays on the board, so the hint and fire that follow clear it.
		for (int i = 0; i < 72; i++)
			pieces()[i][4] = (byte) (i == pair[0] || i == pair[1] ? 1 : 0);
		MahjongScreen.remaining = 2;
		MahjongScreen.mismatches = 0;
		Harness.resume();
		Harness.press(Harness.SOFT2, Harness.FIRE);
		assertEquals(0, MahjongScreen.remaining);
		assertEquals(Harness.texts(22)[0], Harness.page());
		// Still 50 while the win page shows; the rating changes once fire closes it.
		assertEquals(50, GMIDlet.slotProgress[2]);
		Harness.press(Harness.FIRE);
		Harness.waitFor("the Mahjong menu", () -> Harness.screen() == null, 3000);
		assertTrue(Harness.menu.inSubMenu);
		// a timed win past 7 minutes with one hint: 100 + 2 - 2, weighed with the untouched 50
		assertEquals(85, GMIDlet.slotProgress[2]);
		// Right from entry 3 reaches the progress entry 4; soft key and left bring the cursor back
		// to 3, where the next job expects it.
		Harness.press(Harness.RIGHT);
		assertEquals(4, Harness.item());
		Harness.press(Harness.FIRE);
		assertTrue(Harness.menu.showProgress);
		Harness.press(Harness.SOFT2);
		Harness.press(Harness.LEFT);
	}

	@Test
	public void h_aBoardWithNoFreePairShowsTheLastPage() {
		assertEquals(3, Harness.item());
		Harness.press(Harness.FIRE);
		game = (MahjongScreen) Harness.playing();
		Harness.pause();
		for (int i = 0; i < 72; i++)
			pieces()[i][4] = (byte) (pieces()[i][3] == pieces()[0][3] ? 0 : 1);
		pieces()[0][4] = 1;
		MahjongScreen.remaining = 72 - 3;
		Harness.resume();
		assertFalse((Boolean) Harness.get(game, "timeUp"));
		while (freePair() != null)
			Harness.press(Harness.SOFT2, Harness.FIRE);
		Harness.closePage(game, "timeUp", Harness.texts(25)[2], 5000);
	}

	// the rules the jobs rest on, checked on the paused game

	private static void lay(int piece, int x, int y, int layer, int type) {
		pieces()[piece] = new byte[] { (byte) x, (byte) y, (byte) layer, (byte) type, 1 };
	}

	@Test
	public void i_coveredAndSideBlockedTilesDifferentTypesUndoAndTheStuckCheck() {
		Harness.pause();
		for (int i = 0; i < 72; i++)
			pieces()[i][4] = 0;
		// Tile 1 sits one layer up over tile 0, and tile 3 lies between 2 and 4 one row lower,
		// which gives each status asserted below.
		lay(0, 0, 0, 0, 0);
		lay(1, 1, 1, 1, 1);
		lay(2, -2, 4, 0, 2);
		lay(3, 0, 5, 0, 3);
		lay(4, 3, 4, 0, 4);
		MahjongScreen.remaining = 5;
		assertEquals("covered", 3, status(0));
		assertEquals("free", 2, status(1));
		assertEquals("both sides", 4, status(3));
		assertEquals("neighbour on the right", 1, status(2));
		assertEquals("neighbour on the left", 0, status(4));

		Harness.call(game, "tryMatch", 2, 4);
		assertEquals("different types stay", 1, pieces()[2][4]);
		assertEquals(5, MahjongScreen.remaining);
		// No two free tiles match, and checkStuck answers true only on its 17th call in a row, so
		// it keeps a count between calls.
		for (int i = 0; i < 17; i++)
			assertEquals(i == 16, (Boolean) Harness.call(game, "checkStuck"));

		// Retyping tile 4 pairs it with tile 2; the state saved before the match lets restoreState
		// bring both back with 5 remaining, and checkStuck then stays false.
		pieces()[4][3] = 2;
		Harness.call(game, "saveState");
		Harness.call(game, "tryMatch", 2, 4);
		assertEquals(0, pieces()[2][4]);
		assertEquals(3, MahjongScreen.remaining);
		Harness.call(game, "restoreState");
		assertEquals(1, pieces()[2][4]);
		assertEquals(1, pieces()[4][4]);
		assertEquals(5, MahjongScreen.remaining);
		for (int i = 0; i < 17; i++)
			assertFalse((Boolean) Harness.call(game, "checkStuck"));
		Harness.resume();
	}
}
