/*
 * Plays Solitaire through keys, reading or rewriting the static card table directly while the game
 * is paused. Each of the 52 cards is one int packing x, y, rank, suit and a face-up bit; a card's
 * place is found by matching x and y against the columnX and rowY tables, with row 0 holding the
 * stock in column 0, the waste in column 1 and one foundation per suit from column 3 on. stack
 * lists the waste's card indices, stackSize its length. Lettered jobs share one MIDlet in name
 * order, each resuming the game for the next.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One MIDlet for the class; the jobs run in name order on the games they start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SolitaireTest {
	private static SolitaireGame game;

	@BeforeClass
	public static void startMidlet() throws Exception {
		Harness.start();
		// Fire picks the first language and fire again opens the first game's submenu, whose
		// cursor starts on 1.
		Harness.press(Harness.FIRE, Harness.FIRE);
		assertEquals(1, Harness.item());
	}

	// packed card fields, as SolitaireGame stores them
	private static int x(int i) { return SolitaireGame.cards[i] >> 20 & 0xfff; }
	private static int y(int i) { return SolitaireGame.cards[i] >> 8 & 0xfff; }
	private static int rank(int i) { return SolitaireGame.cards[i] >> 4 & 0xf; }
	private static int suit(int i) { return SolitaireGame.cards[i] >> 1 & 7; }
	private static boolean up(int i) { return (SolitaireGame.cards[i] & 1) != 0; }
	private static int colX(int col) { return ((int[]) Harness.get(game, "columnX"))[col]; }
	private static int rowY(int row) { return ((int[]) Harness.get(game, "rowY"))[row]; }
	private static int field(String name) { return ((Integer) Harness.get(game, name)).intValue(); }

	private static int find(int suit, int rank) {
		for (int i = 0; i < 52; i++)
			if (suit(i) == suit && rank(i) == rank)
				return i;
		throw new AssertionError();
	}

	/**
	 * Face-down cards at the stock's place, column 0 of row 0.
	 */
	private static int stockCount() {
		int n = 0;
		for (int i = 0; i < 52; i++)
			if (!up(i) && x(i) == colX(0) && y(i) == rowY(0))
				n++;
		return n;
	}

	private static boolean inStock(int i) {
		return !up(i) && x(i) == colX(0) && y(i) == rowY(0);
	}

	private static void move(int card, int col, int row, boolean up) {
		// & 0xfe keeps only rank and suit; the position and face-up bit are then set anew from the
		// target's coordinates.
		SolitaireGame.cards[card] = SolitaireGame.cards[card] & 0xfe | colX(col) << 20 | rowY(row) << 8 | (up ? 1 : 0);
	}

	/** Gathers every card into the stock, face down, with an empty waste and foundations. */
	private static void clearTable() {
		for (int i = 0; i < 52; i++)
			move(i, 0, 0, false);
		// -1 marks an empty waste slot.
		Arrays.fill(SolitaireGame.stack, (byte) -1);
		SolitaireGame.stackSize = 0;
		Arrays.fill(SolitaireGame.foundationCounts, 0);
	}

	/** Lays the card face up on the tableau. */
	private static int place(int suit, int rank, int col, int row) {
		int card = find(suit, rank);
		move(card, col, row, true);
		return card;
	}

	private static void toFoundation(int suit, int rank) {
		move(find(suit, rank), 3 + suit, 0, true);
		// Sets the count to rank + 1 without checks, so cards go home in rank order: ace then two
		// leaves 2.
		SolitaireGame.foundationCounts[suit] = rank + 1;
	}

	/** Turns the first stock cards face up onto the waste. */
	private static void toWaste(int count) {
		// Takes stock cards by card index, not pile order, and records each on the waste stack.
		for (int i = 0; i < 52 && count > 0; i++)
			if (inStock(i)) {
				move(i, 1, 0, true);
				SolitaireGame.stack[SolitaireGame.stackSize++] = (byte) i;
				count--;
			}
	}

	/** Closes the in-game menu once the foundation tops match the cards a test set. */
	private static void resume() {
		Harness.call(game, "updateTopCards");
		Harness.resume();
	}

	private static void cursorTo(int col) {
		// From row 0 the cursor steps down first; after at most eight sideways presses the assert
		// reports a column it could not reach.
		if (field("cursorRow") == 0)
			Harness.press(Harness.DOWN);
		for (int i = 0; i < 8 && field("cursorCol") != col; i++)
			Harness.press(field("cursorCol") < col ? Harness.RIGHT : Harness.LEFT);
		assertEquals(col, field("cursorCol"));
	}

	/** Column c holds c + 1 dealt cards, the last one face up; aces and twos may have left already. */
	private static void assertDealt() {
		// Cards on row 0 from column 3 on sit on foundations and are counted, since auto-play may
		// send aces and twos home at once.
		int onFoundations = 0;
		for (int i = 0; i < 52; i++)
			if (y(i) == rowY(0) && x(i) >= colX(3))
				onFoundations++;
		int dealt = 0;
		for (int col = 0; col < 7; col++) {
			int deepest = -1, count = 0;
			for (int i = 0; i < 52; i++)
				if (x(i) == colX(col) && y(i) != rowY(0)) {
					count++;
					if (deepest == -1 || y(i) > y(deepest))
						deepest = i;
				}
			assertTrue(count <= col + 1);
			dealt += count;
			for (int i = 0; i < 52; i++)
				if (x(i) == colX(col) && y(i) != rowY(0))
					assertEquals(i == deepest, up(i));
		}
		// 1 + 2 + … + 7 = 28 cards are dealt, leaving 24 of the 52 in the stock.
		assertEquals(28, dealt + onFoundations);
		assertEquals(24, stockCount());
	}

	@Test
	public void a_drawOneDealsTheTableau() {
		Harness.press(Harness.FIRE);
		game = (SolitaireGame) Harness.playing();
		assertTrue(SolitaireGame.drawOne);
		Harness.pause();
		assertDealt();
		resume();
	}

	@Test
	public void b_fireOnTheStockDrawsOneAndTurnsTheEmptyStockOver() {
		assertEquals(0, field("cursorCol"));
		// Fire on the stock draws one, 24 to 23; the loop then draws the rest.
		Harness.press(Harness.FIRE);
		assertEquals(23, stockCount());
		while (stockCount() > 0)
			Harness.press(Harness.FIRE);
		// an ace or two on top of the waste leaves for its foundation first
		Harness.sleep(1500);
		int waste = SolitaireGame.stackSize;
		assertTrue(waste > 0);
		// Fire on the empty stock turns the waste back face down: the stack empties and the stock
		// holds its cards.
		Harness.press(Harness.FIRE);
		assertEquals(0, SolitaireGame.stackSize);
		assertEquals(waste, stockCount());
	}

	@Test
	public void c_fireAndPoundPickACardFireDropsItAndStarUndoes() {
		Harness.pause();
		clearTable();
		// A four of suit 0 on column 1 and a five of suit 1 on column 2, both in row 1.
		int red = place(0, 4, 1, 1), black = place(1, 5, 2, 1);
		resume();
		cursorTo(1);
		assertEquals(1, field("cursorRow"));
		Harness.press(Harness.FIRE);
		assertTrue((Boolean) Harness.get(game, "dragging"));
		Harness.press(Harness.RIGHT);
		assertEquals(2, field("cursorCol"));
		Harness.press(Harness.FIRE);
		assertEquals(colX(2), x(red));
		assertEquals(rowY(2), y(red));

		// Pound starts a drag with the five as pickedCard; star ends it and also undoes the
		// earlier drop, the four returning to column 1, row 1.
		Harness.press(Harness.POUND);
		assertTrue((Boolean) Harness.get(game, "dragging"));
		assertEquals(black, field("pickedCard"));
		Harness.press(Harness.STAR);
		assertFalse((Boolean) Harness.get(game, "dragging"));
		assertEquals(colX(1), x(red));
		assertEquals(rowY(1), y(red));
	}

	@Test
	public void d_doubleFireSendsTheCardToItsFoundationAndStarInFlightTakesItBack() {
		Harness.pause();
		clearTable();
		toFoundation(0, 0);
		toFoundation(0, 1);
		int three = place(0, 2, 4, 1);
		resume();
		cursorTo(4);
		// pressWhen skips press's pause, so these fires fall in back-to-back frames and count as a
		// double press; star while the card flies brings it back, still on column 4 after a second
		// with the count at 2.
		Harness.pressWhen(Harness.FIRE, () -> true);
		Harness.pressWhen(Harness.FIRE, () -> true);
		Harness.pressWhen(Harness.STAR, () -> true);
		Harness.sleep(1000);
		assertEquals(colX(4), x(three));
		assertEquals(rowY(1), y(three));
		assertEquals(2, SolitaireGame.foundationCounts[0]);

		cursorTo(4);
		Harness.pressWhen(Harness.FIRE, () -> true);
		Harness.pressWhen(Harness.FIRE, () -> true);
		// Without star the three lands on foundation column 3 and the count reaches 3.
		Harness.waitFor("the flight", () -> x(three) == colX(3) && y(three) == rowY(0), 3000);
		assertEquals(3, SolitaireGame.foundationCounts[0]);
	}

	@Test
	public void e_zeroSendsEveryPlayableCardHome() {
		Harness.pause();
		clearTable();
		toFoundation(1, 0);
		toFoundation(1, 1);
		int three = place(1, 2, 5, 1), four = place(1, 3, 6, 1);
		resume();
		// One key sends both the three and the four home.
		Harness.press('0');
		Harness.waitFor("both flights", () -> y(three) == rowY(0) && y(four) == rowY(0), 5000);
		assertTrue(SolitaireGame.foundationCounts[1] >= 4);
	}

	@Test
	public void e_autoPlaySendsAcesAndTwosHomeButNotAHeldOne() {
		Harness.pause();
		clearTable();
		int two = place(0, 1, 2, 1);
		resume();
		cursorTo(2);
		Harness.press(Harness.FIRE);
		// The two is held while the ace goes onto the waste; after 1.5 s it has not moved, and
		// once fire drops it both cards fly home.
		assertEquals(two, field("pickedCard"));
		Harness.pause();
		int ace = find(0, 0);
		move(ace, 1, 0, true);
		SolitaireGame.stack[SolitaireGame.stackSize++] = (byte) ace;
		resume();
		Harness.sleep(1500);
		assertEquals(colX(2), x(two));
		assertEquals(rowY(1), y(two));
		Harness.press(Harness.FIRE);
		Harness.waitFor("the ace's and the two's flights once dropped", () -> x(two) == colX(3) && y(two) == rowY(0)
				&& x(ace) == colX(3), 3000);
		assertEquals(2, SolitaireGame.foundationCounts[0]);
	}

	@Test
	public void f_theSoftKeyReturnsTheCursorToTheStock() {
		Harness.pause();
		place(2, 9, 3, 1);
		resume();
		cursorTo(3);
		Harness.press(Harness.SOFT2);
		assertEquals(0, field("cursorCol"));
		assertEquals(0, field("cursorRow"));
	}

	private static void cheat(String code) {
		for (int i = 0; i < code.length(); i++)
			Harness.pressWhen(code.charAt(i), () -> field("frameCount") == 5);
	}

	@Test
	public void g_theTimePageShowsAtFiveMinutesAndPlayGoesOnToTen() {
		cheat("*65*#");
		Harness.closePage(game, "timeUp", Harness.texts(24)[0], 3000);
		// At least 300000 ms, five minutes; typing the code again brings the second time page.
		assertTrue(SolitaireGame.elapsedMillis >= 300000L);
		cheat("*65*#");
		Harness.closePage(game, "timeUp", Harness.texts(24)[1], 3000);
	}

	@Test
	public void h_quitSavesTheGameAndContinueRestoresIt() {
		Harness.pause();
		// Gives the saved game a waste; after the quit the state is copied and wiped, so the
		// checks pass only if continue restores it, with up to 10 s of clock run meanwhile.
		toWaste(3);
		Harness.quit();
		int[] cards = SolitaireGame.cards.clone(), foundations = SolitaireGame.foundationCounts.clone();
		byte[] waste = SolitaireGame.stack.clone();
		int wasteSize = SolitaireGame.stackSize;
		long elapsed = SolitaireGame.elapsedMillis;
		assertTrue(wasteSize > 0);
		Arrays.fill(SolitaireGame.cards, 0);
		Arrays.fill(SolitaireGame.stack, (byte) -1);
		SolitaireGame.stackSize = 0;
		SolitaireGame.elapsedMillis = 0;

		game = (SolitaireGame) Harness.continueGame();
		assertArrayEquals(cards, SolitaireGame.cards);
		assertArrayEquals(waste, SolitaireGame.stack);
		assertArrayEquals(foundations, SolitaireGame.foundationCounts);
		assertEquals(wasteSize, SolitaireGame.stackSize);
		assertTrue(SolitaireGame.elapsedMillis >= elapsed && SolitaireGame.elapsedMillis < elapsed + 10000);
		resume();
	}

	@Test
	public void i_fullFoundationsWinAndTheRatingShowsUntilReset() {
		Harness.pause();
		for (int i = 0; i < 52; i++)
			SolitaireGame.cards[i] = SolitaireGame.cards[i] & 0xfe | colX(3 + suit(i)) << 20 | rowY(0) << 8 | 1;
		Arrays.fill(SolitaireGame.foundationCounts, 13);
		Arrays.fill(SolitaireGame.stack, (byte) -1);
		SolitaireGame.stackSize = 0;
		resume();
		Harness.waitFor("the win page", () -> (Boolean) Harness.get(game, "won"), 3000);
		assertEquals(Harness.texts(21)[0], Harness.page());
		// Still 50 while the win page shows; fire closes it and the rating reaches 85.
		assertEquals(50, GMIDlet.slotProgress[0]);
		Harness.press(Harness.FIRE);
		Harness.waitFor("the Solitaire menu", () -> Harness.screen() == null, 3000);
		assertTrue(Harness.menu.inSubMenu);
		assertEquals(0, Harness.menuIndex());
		assertEquals(85, GMIDlet.slotProgress[0]);

		Harness.choose(3);
		assertTrue(Harness.menu.showProgress);
		// On the progress page the first soft key asks to reset; fire confirms, closing the dialog
		// and putting the slot back to 50.
		Harness.press(Harness.SOFT1);
		assertEquals(Harness.texts(19)[0], Harness.page());
		Harness.press(Harness.FIRE);
		assertFalse(Harness.menu.confirmDialog);
		assertEquals(50, GMIDlet.slotProgress[0]);
		Harness.press(Harness.SOFT2);
		assertFalse(Harness.menu.showProgress);
	}

	@Test
	public void j_drawThreeDealsAndDrawsThree() {
		// Left from entry 3 reaches entry 2, which starts a draw-three game.
		Harness.press(Harness.LEFT);
		assertEquals(2, Harness.item());
		Harness.press(Harness.FIRE);
		game = (SolitaireGame) Harness.playing();
		assertFalse(SolitaireGame.drawOne);
		Harness.pause();
		assertDealt();
		resume();
		Harness.press(Harness.FIRE);
		// One fire draws three: 24 to 21.
		assertEquals(21, stockCount());
	}

	// the rules the jobs rest on, checked on the paused game

	private static boolean canDrop(int col, int row, int card) {
		return (Boolean) Harness.call(game, "canPlaceCard", col, row, true, card);
	}

	@Test
	public void k_cardsDropOnTheOtherColourOneRankHigherAndKingsOnEmptyColumns() {
		Harness.pause();
		clearTable();
		// Suits 0 and 2 share a colour group: the five of suit 1 takes the four, the five of suit
		// 2 and the six of suit 3 refuse it, and only the king may go on empty column 0.
		int red = place(0, 4, 1, 1);
		place(1, 5, 2, 1);
		place(2, 5, 3, 1);
		place(3, 6, 4, 1);
		int king = place(3, 12, 5, 1);
		assertTrue(canDrop(2, 1, red));
		assertFalse("same colour group", canDrop(3, 1, red));
		assertFalse("two ranks higher", canDrop(4, 1, red));
		assertTrue("a king onto an empty column", canDrop(0, 1, king));
		assertFalse(canDrop(0, 1, red));
		assertFalse("never onto a foundation", canDrop(3, 0, red));
		int waste = find(3, 5);
		move(waste, 1, 0, true);
		SolitaireGame.stack[SolitaireGame.stackSize++] = (byte) waste;
		move(red, 6, 1, true);
		assertFalse("never onto the waste", canDrop(1, 0, red));
		resume();
	}

	@Test
	public void l_drawThreeTakesWhatIsLeftAndTheWasteTurnsBackOver() {
		Harness.pause();
		// Leaves two cards in the stock; the draw-three takes both, returns false and sets fanGaps
		// to 1, and the next draw on the empty stock turns the waste back over.
		toWaste(stockCount() - 2);
		int waste = SolitaireGame.stackSize;
		assertEquals(2, stockCount());
		assertFalse((Boolean) Harness.call(game, "drawFromStock"));
		assertEquals(waste + 2, SolitaireGame.stackSize);
		assertEquals(1, SolitaireGame.fanGaps);
		assertEquals(0, stockCount());
		Harness.call(game, "drawFromStock");
		assertEquals(0, SolitaireGame.stackSize);
		assertEquals(waste + 2, stockCount());
		resume();
	}
}
