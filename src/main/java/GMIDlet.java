import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GMIDlet extends MIDlet
{
	// game
	public static GMIDlet instance;
	private static GameCanvas gameCanvas;
	private static Display display;
	
	// preferences
	public static String langCode = "";
	public static String recordStorePrefix = "Disney_3n1_Pack";
	public static boolean soundEnabled = true;
	public static boolean musicEnabled = true;
	
	// per-game state
	public static boolean[] slotSet = new boolean[3];
	public static int[] slotScores = new int[3];
	public static int[] slotProgress = new int[3];
	
	// other
	public static String[][] texts;
	/**
	 * texts[i] holds the values for textKeys[i], so reordering or inserting keys shifts what each
	 * texts index yields.
	 */
	private static final String[] textKeys = { "menu", "softkey", "solitaire-menu", "sudoku-menu",
		"mahjong-menu", "main-options", "more-games", "select-sound", "solitaire-help", "in-game", "in-game-pause",
		"infomation-in-game", "about", "highscores", "solitaire-tutorial", "sudoku-help",
		"mahjong-help", "sub-menu-title", "exit-message", "reset-message", "menu-title", "solitaire-win",
		"mahjong-win", "sudoku-win", "solitaire-lost", "mahjong-lost", "sudoku-lost", "mahjong-tutorial", "sudoku-tutorial" };
	public static int languageIndex;
	public static int languageCount;
	public static String[] languageCodes;
	public static String[] languageNames;

	// statistics counters
	private static int[] statCounters = new int[24];

	/**
	 * Midlet-app start method.
	 */
	public final void startApp() throws MIDletStateChangeException
	{
		// startApp runs again after every resume from pauseApp; the guard keeps a single canvas
		// and a single game thread.
		if (instance == null)
		{
			// create references

			instance = this;

			gameCanvas = new GameCanvas();

			display = Display.getDisplay(this);

			// begin game

			display.setCurrent(gameCanvas);

			// run the game loop on its own thread
			Thread thread = new Thread(gameCanvas);

			thread.start();
		}
	}

	/**
	 * Midlet-app pause method (currently unused).
	 */
	public final void pauseApp()
	{}

	/**
	 * Midlet-app destroy method (currently unused).
	 */
	public final void destroyApp(boolean unconditional)
	{}

	/**
	 * Kills the midlet and ends execution.
	 */
	public static void quit()
	{
		// notifyDestroyed does not call destroyApp, so it is called first.
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	/**
	 * Loads the game state and preferences.
	 */
	public static void loadRecord(int index)
	{
		try
		{
			byte[] rmsData = null;
			RecordStore rms = null;

			// whether this is a clean record
			boolean clean = false;

			try
			{
				// try to acquire it
				rms = RecordStore.openRecordStore(recordStorePrefix + "-" + index, true);

				// get the first record (the only record there is)
				try
				{
					// A store with no record 1 makes getRecord throw, and an empty record may come
					// back null; both take the clean path.
					if ((rmsData = rms.getRecord(1)) == null || rmsData.length == 0)
						throw new IllegalStateException();
				}
				catch (final Exception e)
				{
					// A zero-filled buffer is read in place of the record, so each case loads
					// zeros: languageIndex 0, slot flags false, pieceCount 0. A layout longer than
					// 2048 bytes would throw partway and keep the remaining values.
					rmsData = new byte[2048];
					clean = true;
				}

				// cleanup
				rms.closeRecordStore();
				System.gc();
			}
			catch (final Exception e)
			{
				// failed to load the record store
				// use the default preferences
			}

			// If the store could not be opened, rmsData is still null and this block fails into
			// its catch; fields read before any failure keep their new values.
			try
			{
				// create the data stream
				final DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(rmsData));

				// read preferences
				switch (index)
				{
					// Field order in every case must match saveRecord byte for byte; the stream
					// carries no tags or lengths.
					case 1:
						// read language code
						languageIndex = dataStream.readInt();

						// sound and music
						if (clean)
						{
							soundEnabled = true;
							musicEnabled = true;
						}
						else
						{
							soundEnabled = dataStream.readBoolean();
							musicEnabled = dataStream.readBoolean();
						}

						// scores
						for (int s = 0; s < slotScores.length; s++)
							slotScores[s] = dataStream.readInt();

						// Sudoku statistics
						for (int s = 0; s < SudokuScreen.puzzleCounts.length; s++)
							SudokuScreen.puzzleCounts[s] = dataStream.readInt();

						// mahjong level counters
						for (int s = 0; s < MahjongScreen.levelCounters.length; s++)
							MahjongScreen.levelCounters[s] = dataStream.readInt();

						// statistics counters
						for (int s = 0; s < statCounters.length; s++)
							statCounters[s] = dataStream.readInt();

						// slot booleans, in the order they are written
						slotSet[0] = dataStream.readBoolean();
						// Read order is 0, 2, 1 to match the write order in saveRecord; changing
						// one side without the other swaps the flags of slots 1 and 2.
						slotSet[2] = dataStream.readBoolean();
						slotSet[1] = dataStream.readBoolean();

						// slot progress
						if (slotSet[0])
							slotProgress[0] = dataStream.readInt();
						else
						{
							slotProgress[0] = 50;
							resetSlot(0);
							// resetSlot also calls saveRecord(1), so each unset slot writes store
							// 1 while loading is still under way; this readInt skips the stored
							// progress so the next field stays aligned.
							dataStream.readInt();
						}

						if (slotSet[1])
							slotProgress[1] = dataStream.readInt();
						else
						{
							slotProgress[1] = 50;
							resetSlot(1);
							dataStream.readInt();
						}

						if (slotSet[2])
							slotProgress[2] = dataStream.readInt();
						else
						{
							slotProgress[2] = 50;
							resetSlot(2);
							dataStream.readInt();
						}

						// a reset of slot 0 or 1 above wrote the later slots' progress before it
						// was read, so store 1 is written again with the values read
						if (!slotSet[0] || !slotSet[1])
							saveRecord(1);
						break;

					case 2:
						// draw mode and stack size
						SolitaireGame.drawOne = dataStream.readBoolean();
						SolitaireGame.stackSize = dataStream.readInt();
						SolitaireGame.fanGaps = dataStream.readInt();

						// elapsed time
						SolitaireGame.elapsedMillis = dataStream.readLong();

						// card power and suit data
						for (int i = 0; i < SolitaireGame.cards.length; i++)
							SolitaireGame.cards[i] = dataStream.readInt();

						// current stack and pile count
						for (int i = 0; i < SolitaireGame.stack.length; i++)
							SolitaireGame.stack[i] = dataStream.readByte();
						for (int i = 0; i < SolitaireGame.foundationCounts.length; i++)
							SolitaireGame.foundationCounts[i] = dataStream.readInt();
						break;

					case 3:
						// mode and difficulty
						SudokuScreen.mode = dataStream.readInt();
						SudokuScreen.difficulty = dataStream.readInt();

						// pen or pencil entry
						SudokuScreen.penMode = dataStream.readBoolean();

						// elapsed time
						SudokuScreen.elapsedMillis = dataStream.readLong();

						// cell set
						SudokuScreen.cells = new int[81];
						for (int i = 0; i < SudokuScreen.cells.length; i++)
							SudokuScreen.cells[i] = dataStream.readInt();
						break;

					case 4:
						// difficulty and music mode
						MahjongScreen.difficulty = dataStream.readInt();
						MahjongScreen.musicMode = dataStream.readInt();

						// level data stuff
						MahjongScreen.remaining = dataStream.readInt();
						MahjongScreen.pieceCount = dataStream.readInt();
						MahjongScreen.selected = dataStream.readInt();
						MahjongScreen.mismatches = dataStream.readInt();
						MahjongScreen.elapsedMillis = dataStream.readLong();

						// piece data
						MahjongScreen.levelData = new byte[MahjongScreen.pieceCount][5];
						for (int i = 0; i < MahjongScreen.levelData.length; i++)
							for (int j = 0; j < MahjongScreen.levelData[i].length; j++)
								MahjongScreen.levelData[i][j] = dataStream.readByte();
						break;
				}

				// cleanup
				dataStream.close();
				System.gc();
			}
			catch (final Exception e)
			{
				// failed to load something from the data stream
				// use the defaults
			}
		}
		catch (final Exception e)
		{}
	}

	/**
	 * Slot 0 keeps its stats in counters 0-7, slot 1 in 16-23 with the 20/60-minute tables, slot 2
	 * in 8-15 scoring MahjongScreen.mismatches as moves; resetSlot must clear the same ranges. Any
	 * negative elapsed time counts as untimed.
	 */
	public static void updateSlot(int index, boolean won, long elapsedMillis)
	{
		// update the statistics of the given game and store its overall rating

		switch (index)
		{
			case 0:
				slotProgress[index] = updateFirstStats(won, (int) elapsedMillis);
				slotSet[index] = true;
				break;

			case 1:
				slotProgress[index] = updateSecondStats(won, (int) elapsedMillis);
				slotSet[index] = true;
				break;

			case 2:
				slotProgress[index] = updateThirdStats(won, (int) elapsedMillis, MahjongScreen.mismatches);
				slotSet[index] = true;
				break;
		}
	}

	/**
	 * index must be 0-2; other values skip the switch and then throw on slotProgress. Both ratios
	 * restart at 50, so weightedScore gives 50 for a reset slot.
	 */
	public static void resetSlot(int index)
	{
		// reset the statistics of the given game

		switch (index)
		{
			case 0:
				// 1st game type
				statCounters[0] = 0;
				statCounters[1] = 0;
				statCounters[2] = 50;
				statCounters[3] = 50;
				statCounters[4] = 0;
				statCounters[5] = 0;
				statCounters[6] = 0;
				statCounters[7] = 0;
				break;

			case 1:
				// 2nd game type
				statCounters[16] = 0;
				statCounters[17] = 0;
				statCounters[18] = 50;
				statCounters[19] = 50;
				statCounters[20] = 0;
				statCounters[21] = 0;
				statCounters[22] = 0;
				statCounters[23] = 0;
				break;

			case 2:
				// 3rd game type
				statCounters[8] = 0;
				statCounters[9] = 0;
				statCounters[10] = 50;
				statCounters[11] = 50;
				statCounters[12] = 0;
				statCounters[13] = 0;
				statCounters[14] = 0;
				statCounters[15] = 0;
				break;
		}

		slotProgress[index] = 50;
		slotSet[index] = false;

		// persist the reset preferences
		saveRecord(1);
	}

	/**
	 * Saves the game state and preferences.
	 */
	public static void saveRecord(int index)
	{
		try
		{
			// open the record store with the given index, creating it if needed
			RecordStore rms = RecordStore.openRecordStore(recordStorePrefix + "-" + index, true);

			// create data stream
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);

			// data array
			byte[] data = null;

			try
			{
				// write preferences
				switch (index)
				{
					case 1:
						// write language id
						dataStream.writeInt(languageIndex);

						// sound and music
						dataStream.writeBoolean(soundEnabled);
						dataStream.writeBoolean(musicEnabled);

						// highest scores
						dataStream.writeInt(slotScores[0]);
						dataStream.writeInt(slotScores[1]);
						dataStream.writeInt(slotScores[2]);

						// Sudoku statistics
						for (int i = 0; i < SudokuScreen.puzzleCounts.length; i++)
							dataStream.writeInt(SudokuScreen.puzzleCounts[i]);

						// mahjong level counters
						for (int i = 0; i < MahjongScreen.levelCounters.length; i++)
							dataStream.writeInt(MahjongScreen.levelCounters[i]);

						// statistics counters
						for (int i = 0; i < statCounters.length; i++)
							dataStream.writeInt(statCounters[i]);

						// slot booleans
						dataStream.writeBoolean(slotSet[0]);
						// Slot flags are written 0, 2, 1 and loadRecord reads them back in that
						// order, while the progress values below go 0, 1, 2.
						dataStream.writeBoolean(slotSet[2]);
						dataStream.writeBoolean(slotSet[1]);

						// slot progress
						dataStream.writeInt(slotProgress[0]);
						dataStream.writeInt(slotProgress[1]);
						dataStream.writeInt(slotProgress[2]);
						break;

					case 2:
						// write game-core settings

						// draw mode and stack size
						dataStream.writeBoolean(SolitaireGame.drawOne);
						dataStream.writeInt(SolitaireGame.stackSize);
						dataStream.writeInt(SolitaireGame.fanGaps);

						// elapsed time
						dataStream.writeLong(SolitaireGame.elapsedMillis);

						// card power and suit data
						for (int i = 0; i < SolitaireGame.cards.length; i++)
							dataStream.writeInt(SolitaireGame.cards[i]);

						// current stack and pile count
						for (int i = 0; i < SolitaireGame.stack.length; i++)
							dataStream.writeByte(SolitaireGame.stack[i]);
						for (int i = 0; i < SolitaireGame.foundationCounts.length; i++)
							dataStream.writeInt(SolitaireGame.foundationCounts[i]);
						break;

					case 3:
						// write Sudoku settings

						// mode and difficulty
						dataStream.writeInt(SudokuScreen.mode);
						dataStream.writeInt(SudokuScreen.difficulty);

						// pen or pencil entry
						dataStream.writeBoolean(SudokuScreen.penMode);

						// elapsed time
						dataStream.writeLong(SudokuScreen.elapsedMillis);

						// cell set
						for (int i = 0; i < SudokuScreen.cells.length; i++)
							dataStream.writeInt(SudokuScreen.cells[i]);
						break;

					case 4:
						// mahjong details
						dataStream.writeInt(MahjongScreen.difficulty);
						dataStream.writeInt(MahjongScreen.musicMode);

						// level data stuff
						dataStream.writeInt(MahjongScreen.remaining);
						dataStream.writeInt(MahjongScreen.pieceCount);
						dataStream.writeInt(MahjongScreen.selected);
						dataStream.writeInt(MahjongScreen.mismatches);
						dataStream.writeLong(MahjongScreen.elapsedMillis);

						// piece data
						for (int i = 0; i < MahjongScreen.levelData.length; i++)
							for (int j = 0; j < MahjongScreen.levelData[i].length; j++)
								dataStream.writeByte(MahjongScreen.levelData[i][j]);
						break;
				}

				// convert the data stream to byte data stored in the record store
				dataStream.flush();

				data = byteStream.toByteArray();

				// this is the first and only record, its ID is "1"
				rms.setRecord(1, data, 0, data.length);
			}
			catch (final InvalidRecordIDException e)
			{
				// the record doesn't exist yet, so add it; it gets the ID "1"
				rms.addRecord(data, 0, data.length);
			}
			finally
			{
				// cleanup, also when writing fails
				rms.closeRecordStore();
			}

			dataStream.close();
			byteStream.close();
			System.gc();
		}
		catch (final Exception e)
		{}
	}

	/**
	 * Loads the text from the currently chosen language file.
	 */
	public static void loadTexts()
	{
		try
		{
			// get the current language code
			langCode = languageCodes[languageIndex - 1];

			// load the config file
			final ConfigFile configFile = new ConfigFile("/text__" + langCode + ".txt");

			// create a new set of text values
			texts = new String[textKeys.length][];

			// get the value for each key
			for (int i = 0; i < texts.length; i++)
				texts[i] = configFile.getValues(textKeys[i]);

			// cleanup
			configFile.clear();
		}
		catch (final Exception e)
		{
			// something minor happened
			// abort loading texts
		}
	}

	public static boolean initLanguage()
	{
		// try to load the language list
		loadLanguages();

		// if there's only one or less languages
		if (languageCount <= 1)
		{
			languageIndex = 1;
			// content will be loaded
			return true;
		}

		// if this is the first launch, try to auto-detect the default language
		if (languageIndex == 0)
		{
			detectLocaleLanguage();

			// won't be loaded
			return false;
		}

		// it's known that something is ready to be loaded
		return true;
	}

	private static void loadLanguages()
	{
		try
		{
			// load the language metadata
			ConfigFile configFile = null;
			try
			{
				configFile = new ConfigFile("lang.txt");
			}
			catch (final Exception e)
			{}
			// If lang.txt failed to load, configFile is null and this throws into the outer catch,
			// leaving languageCount unchanged.
			String[] langs = configFile.getValues("lang");

			// cleanup it right away
			configFile.clear();
			System.gc();

			// create a list of language codes and their names
			languageCodes = new String[langs.length];
			languageNames = new String[langs.length];

			// verify the existance of each language
			int l = 0;
			Vector validNames = new Vector();
			for (int i = 0; i < langs.length; i++)
			{
				// assume each part is correct
				int commaIndex = langs[i].indexOf(",");

				languageCodes[l] = langs[i].substring(0, commaIndex);
				languageNames[l] = langs[i].substring(commaIndex + 1, langs[i].length());

				// try to open the file for reading
				try
				{
					// getResourceAsStream returns null for a missing file, so close() throws and
					// the entry is skipped; l is not advanced, so the next entry overwrites this
					// position.
					DataInputStream textFile = new DataInputStream(instance.getClass().getResourceAsStream(
							"/text__" + languageCodes[l] + ".txt"));

					// cleanup
					textFile.close();
					System.gc();
				}
				catch (final Exception e)
				{
					// not found, skip it
					System.out.println("/text__" + languageCodes[l] + ".txt NOT FOUND");
					continue;
				}
				System.out.println("/text__" + languageCodes[l] + ".txt FOUND");

				// add it to the list
				validNames.addElement(languageNames[l]);
				l++;
			}

			// languageCodes keeps its full length; only its first languageCount entries are valid,
			// in the same order as languageNames.
			languageCount = l;
			// cut off any invalid ones
			languageNames = new String[languageCount];
			l = 0;
			for (Enumeration e = validNames.elements(); e.hasMoreElements(); l++)
				languageNames[l] = (String) e.nextElement();

			// finalize
			System.gc();
		}
		catch (final Exception e)
		{
			// something minor happened
			// can't use language selection
		}
	}

	private static void detectLocaleLanguage()
	{
		// get the system locale
		String locale = System.getProperty("microedition.locale");

		if (locale == null)
		{
			// none could be found
			languageIndex = 1;
			return;
		}

		// add 1 for comparison
		languageIndex = 1;
		// Picks the first code that is a prefix of the locale, so order in lang.txt matters; codes
		// {"de", "en"} with locale "en-GB" give languageIndex 2.
		for (; languageIndex <= languageCount && !locale.startsWith(languageCodes[languageIndex - 1]); languageIndex++);

		if (languageIndex >= languageCount + 1)
		{
			// none could be found
			languageIndex = 1;
		}
	}

	/**
	 * Loads a PNG image and replaces its palette with the given data.
	 */
	public static Image loadImage(String path, byte[] data)
	{
		try
		{
			return buildImage(readResource(path), data);
		}
		catch (final Exception e)
		{
			return null;
		}
	}

	/**
	 * Builds a PNG with the given data written over its palette.
	 */
	private static Image buildImage(byte[] baseData, byte[] data)
	{
		try
		{
			// search for the "PLTE" chunk type
			// the palette data starts right after it
			int baseOffset = 0;
			// Matches the chunk type ending at i, so the first letter is checked from offset 13,
			// past the 8-byte PNG signature. If it is never found, baseOffset stays 0 and data is
			// copied over the start of the file.
			for (int i = 0x10; i < baseData.length; i++)
				if (baseData[i - 3] == 0x50 && baseData[i - 2] == 0x4C
						&& baseData[i - 1] == 0x54 && baseData[i - 0] == 0x45)
				{
					// found "PLTE"
					baseOffset = i + 1;
					break;
				}

			// create an array the size of the unmodified PNG
			byte[] compoundData = new byte[baseData.length];

			// copy the data into the new array
			System.arraycopy(baseData, 0, compoundData, 0, baseData.length);

			// overwrite the palette with the given data
			System.arraycopy(data, 0, compoundData, baseOffset, data.length);

			// create an image from the modified data
			return Image.createImage(compoundData, 0, compoundData.length);
		}
		catch (final Exception e)
		{
			// something minor happened, abort loading the image
			return null;
		}
	}

	/**
	 * Reads a resource file into a byte array.
	 */
	private static byte[] readResource(String path) throws IOException
	{
		// read the data file
		final InputStream inputStream = instance.getClass().getResourceAsStream(path);
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		final byte[] buffer = new byte[2048];

		int length = 0;
		// A missing resource gives a null stream, so the read throws and loadImage returns null.
		while ((length = inputStream.read(buffer)) != -1)
			outputStream.write(buffer, 0, length);

		// cleanup
		inputStream.close();
		return outputStream.toByteArray();
	}

	private static int applyTimeBonus(int totalValue, int timeSpent)
	{
		// A negative timeSpent marks an untimed game; thresholds are milliseconds, 300000 being 5
		// minutes.
		if (timeSpent > -1)
		{
			// there was a time limit set
			if (timeSpent < 300000)
				totalValue += 8; // less than 5 minutes
			else
				if (timeSpent < 600000)
					totalValue += 4; // less than 10 minutes
				else
					if (timeSpent < 900000)
						totalValue += 0; // less than 15 minutes
					else
						totalValue -= 3; // 15 minutes or more
		}
		else
			totalValue--; // sandbox

		return totalValue;
	}

	/**
	 * Shorter lost games add more: one loss under 5 minutes adds 24, which clampFromHalf turns
	 * into a loss ratio of 74.
	 */
	private static int applyTimePenalty(int totalValue, int timeSpent)
	{
		if (timeSpent > -1)
		{
			// there was a time limit set
			if (timeSpent < 300000)
				totalValue += 24; // less than 5 minutes
			else
				if (timeSpent < 600000)
					totalValue += 12; // less than 10 minutes
				else
					if (timeSpent < 900000)
						totalValue += 6; // less than 15 minutes
					else
						totalValue += 1; // 15 minutes or more
		}
		else
			totalValue -= 2; // sandbox

		return totalValue;
	}

	/**
	 * A slightly modified version of "applyTimeBonus" for 2nd game type.
	 */
	private static int applyTimeBonusSudoku(int totalValue, int timeSpent)
	{
		if (timeSpent > -1)
		{
			// there was a time limit set
			if (timeSpent < 300000)
				totalValue += 8; // less than 5 minutes
			else
				if (timeSpent < 600000)
					totalValue += 4; // less than 10 minutes
				else
					if (timeSpent < 1200000)
						totalValue += 2; // less than 20 minutes
					else
						if (timeSpent < 1800000)
							totalValue += 0; // less than 30 minutes
						else
							totalValue -= 3; // 30 minutes or more
		}
		else
			totalValue--; // sandbox

		return totalValue;
	}

	/**
	 * A slightly modified version of "applyTimePenalty" for 2nd game type.
	 */
	private static int applyTimePenaltySudoku(int totalValue, int timeSpent)
	{
		if (timeSpent > -1)
		{
			// there was a time limit set
			if (timeSpent < 1200000)
				totalValue += 24; // less than 20 minutes
			else
				if (timeSpent < 1800000)
					totalValue += 16; // less than 30 minutes
				else
					if (timeSpent < 3000000)
						totalValue += 8; // less than 50 minutes
					else
						if (timeSpent < 3600000)
							totalValue += 4; // less than 60 minutes
						else
							totalValue += 1; // 60 minutes or more
		}
		else
			totalValue -= 2; // sandbox

		return totalValue;
	}

	/**
	 * Time and move based bonus for 3rd game type.
	 */
	private static int applyMovesBonus(int totalValue, int timeSpent, int movesMade)
	{
		if (timeSpent > -1)
		{
			// there was a time limit set
			if (timeSpent < 300000)
				totalValue += 8; // less than 5 minutes
			else
				if (timeSpent < 600000)
					totalValue += 4; // less than 10 minutes
				else
					if (timeSpent < 900000)
						totalValue += 2; // less than 15 minutes
					else
						totalValue -= 3; // 15 minutes or more

			// Example: a win in 4 minutes with 3 moves adds 8 - 6 = 2.
			totalValue -= 2 * movesMade; // lose 2 points per move
		}
		else
			totalValue--; // sandbox

		return totalValue;
	}

	/**
	 * Time and move based penalty for 3rd game type.
	 */
	private static int applyMovesPenalty(int totalValue, int timeSpent, int movesMade)
	{
		if (timeSpent > -1)
		{
			// there was a time limit set
			if (timeSpent < 300000)
				totalValue += 24; // less than 5 minutes
			else
				if (timeSpent < 600000)
					totalValue += 12; // less than 10 minutes
				else
					if (timeSpent < 900000)
						totalValue += 6; // less than 15 minutes
					else
						totalValue += 1; // 15 minutes or more

			// Example: a loss after 12 minutes with 10 moves adds 6 - 10 = -4.
			totalValue -= movesMade; // lose 1 point per move
		}
		else
			totalValue -= 2; // sandbox

		return totalValue;
	}

	/**
	 * Construct a percent value of win ratio.
	 */
	private static int computePercent(int currentValue, int winCount, int gameCount)
	{
		// Callers pass timed wins as gameCount. Example: 1 timed win out of 3 with a running score
		// of 5 gives 100 / 3 = 33, plus 5 = 38.
		return Math.max(0, Math.min(100, gameCount * 100 / winCount + currentValue));
	}

	/**
	 * Construct a percent value of performance.
	 */
	private static int clampFromHalf(int currentValue)
	{
		// Example: a running loss score of 24, one loss under 5 minutes, gives 74; the running
		// scores themselves are never clamped.
		return Math.max(0, Math.min(100, 50 + currentValue));
	}

	/**
	 * Compose overall score.
	 */
	private static int weightedScore(int ratio, int timeRatio)
	{
		// Integer division: ratios 100 and 74 give (7000 + 2220) / 100 = 92.
		return Math.max(0, Math.min(100, (70 * ratio + 30 * timeRatio) / 100));
	}

	/**
	 * Updates statistics for 1st game and returns overall rating.
	 */
	private static int updateFirstStats(boolean winLoss, int timeSpent)
	{
		// extract all current values
		int totalValue = statCounters[0];
		int totalLoss = statCounters[1];

		int winRatio = statCounters[2];
		int lossRatio = statCounters[3];

		int winCount = statCounters[4];
		int winTimed = statCounters[5];
		int gameCount = statCounters[6];
		int gameTimed = statCounters[7];

		if (winLoss)
		{
			// win
			winCount++;

			if (timeSpent > -1)
				winTimed++;

			// apply bonus and save the ratio
			totalValue = applyTimeBonus(totalValue, timeSpent);
			// winCount was just incremented, so the divisor is at least 1. A first win in 4
			// minutes gives totalValue 8 and 100 * 1 / 1 + 8 = 108, clamped to 100; a first
			// untimed win gives 0 - 1, clamped to 0.
			winRatio = computePercent(totalValue, winCount, winTimed);
		}
		else
		{
			// loss
			gameCount++;

			if (timeSpent > -1)
				gameTimed++;

			// apply penalty and save the ratio
			totalLoss = applyTimePenalty(totalLoss, timeSpent);
			lossRatio = clampFromHalf(totalLoss);
		}

		// save values back into the int array
		statCounters[0] = totalValue;
		statCounters[1] = totalLoss;

		statCounters[2] = winRatio;
		statCounters[3] = lossRatio;

		statCounters[4] = winCount;
		statCounters[5] = winTimed;
		statCounters[6] = gameCount;
		statCounters[7] = gameTimed;

		// update overall rating
		return weightedScore(winRatio, lossRatio);
	}

	/**
	 * Updates statistics for 2nd game and returns overall rating.
	 */
	private static int updateSecondStats(boolean winLoss, int timeSpent)
	{
		// extract all current values
		int totalValue = statCounters[16];
		int totalLoss = statCounters[17];

		int winRatio = statCounters[18];
		int lossRatio = statCounters[19];

		int winCount = statCounters[20];
		int winTimed = statCounters[21];
		int gameCount = statCounters[22];
		int gameTimed = statCounters[23];

		if (winLoss)
		{
			// win
			winCount++;

			if (timeSpent > -1)
				winTimed++;

			// apply bonus and save ratio
			totalValue = applyTimeBonusSudoku(totalValue, timeSpent);
			winRatio = computePercent(totalValue, winCount, winTimed);
		}
		else
		{
			// loss
			gameCount++;

			if (timeSpent > -1)
				gameTimed++;

			// apply penalty and save ratio
			totalLoss = applyTimePenaltySudoku(totalLoss, timeSpent);
			lossRatio = clampFromHalf(totalLoss);
		}

		// save values back into the int array
		statCounters[16] = totalValue;
		statCounters[17] = totalLoss;

		statCounters[18] = winRatio;
		statCounters[19] = lossRatio;

		statCounters[20] = winCount;
		statCounters[21] = winTimed;
		statCounters[22] = gameCount;
		statCounters[23] = gameTimed;

		// update overall rating
		return weightedScore(winRatio, lossRatio);
	}

	/**
	 * Updates statistics for 3rd game and returns overall rating.
	 */
	private static int updateThirdStats(boolean winLoss, int timeSpent, int movesMade)
	{
		// extract all current values
		int totalValue = statCounters[8];
		int totalLoss = statCounters[9];

		int winRatio = statCounters[10];
		int lossRatio = statCounters[11];

		int winCount = statCounters[12];
		int winTimed = statCounters[13];
		int gameCount = statCounters[14];
		int gameTimed = statCounters[15];

		if (winLoss)
		{
			// win
			winCount++;

			if (timeSpent > -1)
				winTimed++;

			// apply bonus and save ratio
			totalValue = applyMovesBonus(totalValue, timeSpent, movesMade);
			winRatio = computePercent(totalValue, winCount, winTimed);
		}
		else
		{
			// loss
			gameCount++;

			if (timeSpent > -1)
				gameTimed++;

			// apply penalty and save ratio
			totalLoss = applyMovesPenalty(totalLoss, timeSpent, movesMade);
			lossRatio = clampFromHalf(totalLoss);
		}

		// save values back into the int array
		statCounters[8] = totalValue;
		statCounters[9] = totalLoss;

		statCounters[10] = winRatio;
		statCounters[11] = lossRatio;

		statCounters[12] = winCount;
		statCounters[13] = winTimed;
		statCounters[14] = gameCount;
		statCounters[15] = gameTimed;

		// update overall rating
		return weightedScore(winRatio, lossRatio);
	}
}
