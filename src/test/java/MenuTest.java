/*
 * Walks the menu from the first start: intro and language chooser, settings, about, a cancelled
 * exit and each game's submenu pages. Each lettered job starts where the previous one left the
 * cursor, on the main menu. The unlettered jobs sort after them and call the menu's and GMIDlet's
 * own methods on static state, putting back what the next ones rely on.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One MIDlet for the class: the jobs run in name order, each ending on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void startMidlet() throws Exception {
		Harness.start();
	}

	@Test
	public void a_startShowsTheIntroThenTheLanguageChooserThenTheMenuInTheChosenLanguage() {
		// start returns only with the menu ready, so the intro is over and the language chooser is
		// the first menu.
		assertTrue(Harness.canvas.introDone);
		assertNotNull("the intro logo loads from its package", Harness.get(GameCanvas.class, "cachedLogo"));
		assertTrue(Harness.menu.languageMenu);
		assertArrayEquals(new String[] { "English", "Deutsch" }, GMIDlet.languageNames);
		// languageIndex counts from 1: right moves to 2, the second name, and fire loads the
		// German texts.
		Harness.press(Harness.RIGHT);
		assertEquals(2, GMIDlet.languageIndex);
		Harness.press(Harness.FIRE);
		assertFalse(Harness.menu.languageMenu);
		assertEquals("de", GMIDlet.langCode);
		assertEquals("Hauptmenü", Harness.texts(20)[0]);
		assertEquals("Einstellungen", Harness.texts(0)[3]);
	}

	@Test
	public void b_settingsChangesTheLanguageAndTheStoreKeepsIt() throws Exception {
		// Three rights from 0 reach Settings at 3; its submenu opens on entry 2, where fire
		// switches back to English, index 1.
		Harness.press(Harness.RIGHT, Harness.RIGHT, Harness.RIGHT);
		assertEquals(3, Harness.menuIndex());
		Harness.press(Harness.FIRE);
		assertTrue(Harness.menu.inSubMenu);
		assertEquals(2, Harness.item());
		Harness.press(Harness.FIRE);
		assertEquals(1, GMIDlet.languageIndex);
		assertEquals("Main menu", Harness.texts(20)[0]);
		Harness.press(Harness.RIGHT);
		assertEquals(3, Harness.item());
		Harness.press(Harness.FIRE);
		assertFalse(Harness.menu.inSubMenu);

		// The store named with the prefix and "-1" holds one record; overwriting languageIndex
		// with 7 and loading shows the record kept 1.
		RecordStore rs = RecordStore.openRecordStore(GMIDlet.recordStorePrefix + "-1", false);
		assertEquals(1, rs.getNumRecords());
		rs.closeRecordStore();
		GMIDlet.languageIndex = 7;
		GMIDlet.loadRecord(1);
		assertEquals(1, GMIDlet.languageIndex);
	}

	@Test
	public void c_aboutShowsTheVersion() {
		Harness.press(Harness.RIGHT);
		assertEquals(4, Harness.menuIndex());
		Harness.press(Harness.FIRE);
		assertTrue(Harness.menu.aboutOpen);
		assertEquals("Three games in one. Version 1.0.0", Harness.page());
		Harness.press(Harness.SOFT2);
		assertFalse(Harness.menu.aboutOpen);
	}

	@Test
	public void d_exitCancelledStaysOnTheMenu() {
		// From 4, right passes 5, More games, to 6; right at 6 then wraps to 0.
		Harness.press(Harness.RIGHT, Harness.RIGHT);
		assertEquals(6, Harness.menuIndex());
		Harness.press(Harness.FIRE);
		assertTrue(Harness.menu.confirmDialog);
		Harness.press(Harness.SOFT2);
		assertFalse(Harness.menu.confirmDialog);
		assertFalse(Harness.loopEnded());
		Harness.press(Harness.RIGHT);
		assertEquals(0, Harness.menuIndex());
	}

	@Test
	public void e_eachGameSubmenuOpensWithHelpAndProgressPages() {
		// Per game: its help entry, its progress entry and the texts key of its help; each pass
		// leaves the submenu with two soft keys and steps right to the next game.
		int[] help = { 5, 6, 6 }, progress = { 3, 4, 4 }, helpText = { 8, 15, 16 };
		for (int game = 0; game < 3; game++) {
			assertEquals(game, Harness.menuIndex());
			Harness.press(Harness.FIRE);
			assertTrue(Harness.menu.inSubMenu);
			assertEquals(Harness.texts(17)[game], Harness.texts(17)[Harness.menuIndex()]);
			Harness.choose(help[game]);
			assertTrue(Harness.menu.messageOpen);
			// A page holds only the start of a long help text.
			assertTrue(Harness.texts(helpText[game])[0].startsWith(Harness.page()));
			Harness.press(Harness.SOFT2);
			Harness.choose(progress[game]);
			assertTrue(Harness.menu.showProgress);
			Harness.press(Harness.SOFT2, Harness.SOFT2);
			assertFalse(Harness.menu.inSubMenu);
			Harness.press(Harness.RIGHT);
		}
	}

	// the rules the menu rests on

	private static int next(int key, int index, int count) {
		// Keys 5 and 2 are MIDP's Canvas.RIGHT and Canvas.LEFT game actions, stepping forward and
		// back among count entries.
		return ((Integer) Harness.call(Harness.menu, "nextIndex", key, index, count)).intValue();
	}

	@Test
	public void nextIndexSkipsWhatIsNotAvailable() {
		String code = GMIDlet.langCode;
		int languages = GMIDlet.languageCount;
		try {
			// main menu: More games only with a language code, Settings only with two languages
			GMIDlet.langCode = "";
			// Without a language code 4 steps to 6 and 6 back to 4, passing 5; with one language 2
			// and 4 pass 3; with neither cut, 6 wraps to 0.
			assertEquals(6, next(5, 4, 7));
			assertEquals(4, next(2, 6, 7));
			GMIDlet.langCode = code;
			assertEquals(5, next(5, 4, 7));
			GMIDlet.languageCount = 1;
			assertEquals(4, next(5, 2, 7));
			assertEquals(2, next(2, 4, 7));
			GMIDlet.languageCount = languages;
			assertEquals(3, next(5, 2, 7));
			assertEquals(0, next(5, 6, 7));
		} finally {
			GMIDlet.langCode = code;
			GMIDlet.languageCount = languages;
		}
		{
			Harness.menu.inSubMenu = true;
			Harness.set(Harness.menu, "menuIndex", Integer.valueOf(2));
			try {
				// a locked Continue is passed over both ways; the demo entry always
				assertEquals(1, next(5, 7, 8));
				assertEquals(7, next(2, 1, 8));
				assertEquals(6, next(5, 4, 8));
				Harness.menu.itemUnlocked = true;
				assertEquals(0, next(5, 7, 8));
				// settings: only the language and Back
				Harness.set(Harness.menu, "menuIndex", Integer.valueOf(3));
				// Forward from 3 wraps past 0 and 1 to 2, and back from 2 passes them to 3.
				assertEquals(2, next(5, 3, 4));
				assertEquals(3, next(2, 2, 4));
			} finally {
				Harness.menu.itemUnlocked = false;
				Harness.menu.inSubMenu = false;
				Harness.set(Harness.menu, "menuIndex", Integer.valueOf(0));
			}
		}
	}

	@Test
	public void preferencesSurviveTheRecordStoreRoundTrip() {
		GMIDlet.soundEnabled = false;
		GMIDlet.slotScores[0] = 2;
		GMIDlet.slotScores[2] = 3;
		SudokuScreen.puzzleCounts[1] = 2;
		MahjongScreen.levelCounters[2] = 4;
		GMIDlet.slotSet[0] = true;
		GMIDlet.slotSet[1] = false;
		GMIDlet.slotSet[2] = true;
		GMIDlet.slotProgress[0] = 10;
		GMIDlet.slotProgress[2] = 30;
		// Saved, cleared and loaded, so each value comes back only through the record; slot 1,
		// saved unset, comes back reset to 50.
		GMIDlet.saveRecord(1);
		GMIDlet.soundEnabled = true;
		GMIDlet.slotScores[0] = GMIDlet.slotScores[2] = SudokuScreen.puzzleCounts[1] = MahjongScreen.levelCounters[2] = 0;
		GMIDlet.slotSet[2] = false;
		GMIDlet.slotProgress[0] = GMIDlet.slotProgress[2] = 0;
		GMIDlet.loadRecord(1);
		assertFalse(GMIDlet.soundEnabled);
		assertEquals(2, GMIDlet.slotScores[0]);
		assertEquals(3, GMIDlet.slotScores[2]);
		assertEquals(2, SudokuScreen.puzzleCounts[1]);
		assertEquals(4, MahjongScreen.levelCounters[2]);
		assertTrue(GMIDlet.slotSet[0]);
		assertFalse(GMIDlet.slotSet[1]);
		assertTrue(GMIDlet.slotSet[2]);
		assertEquals(10, GMIDlet.slotProgress[0]);
		assertEquals(50, GMIDlet.slotProgress[1]);
		assertEquals(30, GMIDlet.slotProgress[2]);
		// slot 1's reset during the load must not leave slot 2's old progress in the store
		GMIDlet.slotProgress[2] = 0;
		GMIDlet.loadRecord(1);
		assertEquals(30, GMIDlet.slotProgress[2]);
		GMIDlet.soundEnabled = true;
		GMIDlet.slotScores[0] = GMIDlet.slotScores[2] = 0;
	}

	@Test
	public void slotRatingsWeighWinsTimeAndMoves() {
		for (int slot = 0; slot < 3; slot++) {
			GMIDlet.resetSlot(slot);
			assertEquals(50, GMIDlet.slotProgress[slot]);
			assertFalse(GMIDlet.slotSet[slot]);
		}
		// a win in 4 minutes: win ratio 100, loss ratio still 50
		GMIDlet.updateSlot(0, true, 240000L);
		// The asserted ratings fit seven tenths of the win ratio plus three tenths of the loss
		// ratio, rounded down: 70 + 15 = 85 here, and 70 + 22.2 gives 92 below.
		assertEquals(85, GMIDlet.slotProgress[0]);
		assertTrue(GMIDlet.slotSet[0]);
		// then a loss in 4 minutes: loss ratio 74
		GMIDlet.updateSlot(0, false, 240000L);
		assertEquals(92, GMIDlet.slotProgress[0]);
		// Sudoku's loss table: 25 minutes adds 16
		GMIDlet.updateSlot(1, false, 1500000L);
		assertEquals(54, GMIDlet.slotProgress[1]);
		// Mahjong: an untimed win scores nothing for time
		MahjongScreen.mismatches = 3;
		GMIDlet.updateSlot(2, true, -1L);
		assertEquals(15, GMIDlet.slotProgress[2]);
		// a timed loss loses one point a move: 12 minutes and 10 moves adds 6 - 10
		MahjongScreen.mismatches = 10;
		GMIDlet.updateSlot(2, false, 720000L);
		assertEquals(13, GMIDlet.slotProgress[2]);
		MahjongScreen.mismatches = 0;
		GMIDlet.resetSlot(0);
		assertEquals(50, GMIDlet.slotProgress[0]);
		assertFalse(GMIDlet.slotSet[0]);
	}
}
