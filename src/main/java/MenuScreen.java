/*
 * Runs the title screen and its menus for a MIDP game, choosing what to draw and how to react to
 * each key. handleKeyPress sends each key to one handler by testing boolean mode flags in a fixed
 * order, and paint tests a matching chain to pick what to draw, so the two chains must stay in
 * step. Positions live in menuIndex (main menu), itemIndex (sub-menu) and gameMenuIndex (pause
 * menu), all moved by nextIndex, which skips entries hidden by language, lock or mode state. Text
 * pages are built by splitPages into static pageLines, stepped by scrollPage and drawn by
 * drawPageBox or drawPagePanel. start must run before keys or painting take effect, because it
 * sets the screen size and loads the fonts, images and arrow sprite the draw methods use.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Title screen and menu controller
public final class MenuScreen
{
    /**
     * Screen size set by start, used for every clip rectangle and for centering.
     */
    private static int screenWidth;
    private static int screenHeight;

    /**
     * Set when a game screen is launched from a sub-menu; while set, keys go to pause and
     * game-menu handling and the tiled background stops scrolling.
     */
    public static boolean inTransition;
    /**
     * Gates both handleKeyPress and paint; start clears it so nothing reacts while resources are
     * half loaded.
     */
    public boolean ready;
    /**
     * Highest-priority mode after ready and busy; left and right cycle GMIDlet.languageIndex until
     * a select key confirms.
     */
    public boolean languageMenu;
    public boolean soundMenu = true;
    /**
     * True while one of the four sub-menus chosen by menuIndex is open; nextIndex uses it to apply
     * sub-menu skipping rules instead of main-menu ones.
     */
    public boolean inSubMenu;
    /**
     * True when GMIDlet.slotScores for the current game is non-zero; while false, nextIndex skips
     * entry 0 of that game's sub-menu.
     */
    public boolean itemUnlocked;
    /**
     * Progress page of a game sub-menu; there the left soft key asks to reset that game's slot.
     */
    public boolean showProgress;
    /**
     * Help text page inside a game sub-menu; keys only scroll it until the right soft key closes
     * it.
     */
    public boolean messageOpen;
    /**
     * Marks a screen launched from the entry that is hidden outside demo or pause; while paused it
     * makes keys only resume, and it stops PHASE_DONE from moving itemIndex.
     */
    public boolean inGame;
    /**
     * When set, nextIndex stops skipping locked and hidden sub-menu entries.
     */
    public boolean demoMode;
    public boolean moreGamesOpen;
    public boolean aboutOpen;
    /**
     * Blocks all keys and makes paint draw only the spinner and soft keys.
     */
    public boolean busy;
    /**
     * Yes/no page whose meaning depends on inSubMenu: inside a sub-menu a yes resets the current
     * game's slot, on the main menu a yes calls canvas.stop.
     */
    public boolean confirmDialog;

    /**
     * Main-menu entry, 0 to 6; values 0 to 3 also select which sub-menu is open.
     */
    private int menuIndex;
    private int itemIndex;
    /**
     * Entry of the two-entry pause menu shown while a non-game screen is paused.
     */
    private int gameMenuIndex;

    private static GameCanvas canvas;
    private static Image background;
    /**
     * Left and right logo halves, drawn in the top corners by drawTitleBar.
     */
    private Image[] logoImages = new Image[2];

    /**
     * Scroll offsets advanced one pixel per paint and wrapped by the background image size;
     * bgPattern 0 to 7 picks the scroll direction.
     */
    private static int bgOffsetX;
    private static int bgOffsetY;
    private static int bgPattern;

    public static Font menuFont;
    public static Font smallFont;

    private static Sprite arrowSprite;
    private static Image rankArrowImage;
    private static Image rankBarImage;

    /**
     * Text split into pages of lines; null means no page is shown. pageIndex is the shown page and
     * is kept in 0 to length minus 1.
     */
    private static String[][] pageLines;
    private static int pageIndex;

    /**
     * Compared with PHASE_SPIN in paint to draw the spinner and with PHASE_DONE in handleKeyPress
     * to close the finished screen.
     */
    public int phase;
    /**
     * How many keys of cheatCode have been matched in a row so far.
     */
    private int keySeqIndex;
    // Key codes of '*' followed by '#'
    private int[] cheatCode = new int[] { 42, 35 };
    private int[] cheatInput = new int[cheatCode.length];
    /**
     * A key equal to the previous one is ignored by the sequence check, so a repeated key neither
     * advances nor restarts it.
     */
    private int lastKey;

    public static int MODE_A = 0;
    public static int MODE_B = 1;
    public static int MODE_C = 2;
    public static int MODE_D = 3;
    /**
     * Screen ids passed as the first argument to canvas.setScreen by the sub-menus of main-menu
     * entries 0, 1 and 2.
     */
    public static int SCREEN_SOLITAIRE = 1;
    public static int SCREEN_SUDOKU = 2;
    public static int SCREEN_MAHJONG = 3;
    public static int PHASE_SPIN = 1;
    public static int PHASE_DONE = 5;

    /**
     * Start angle of the spinner in degrees, advanced 40 per drawSpinner call.
     */
    private int angle = 0;

	/**
	 * Down and 2 are mapped to right and up and 2 to left first, so vertical keys page too; fire
	 * and 5 also go forward. The arrow sprite shows sequence 2 on the first page, 1 on the last
	 * and 0 in between. For example, with three pages on page 1, right moves to page 2, the last,
	 * and selects sequence 1. With one page, page 0 is both first and last and the first test
	 * wins, giving 2.
	 */
	public static void scrollPage(int key)
	{
		if(Canvas.DOWN == key || Canvas.KEY_NUM8 == key)
		{
			key = Canvas.RIGHT;
		}
		if(Canvas.UP == key || Canvas.KEY_NUM2 == key)
		{
			key = Canvas.LEFT;
		}

		if(null == pageLines)
		{
			return;
		}

		if(Canvas.RIGHT == key || Canvas.KEY_NUM6 == key || key == Canvas.FIRE || key == Canvas.KEY_NUM5)
		{
			if(pageIndex < pageLines.length - 1)
			{
				pageIndex++;
			}

			if(pageLines.length <= pageIndex)
			{
				pageIndex = pageLines.length - 1;
			}

			if (pageIndex == 0)
			{
				arrowSprite.setSequence(2, true);
			}
			else if (pageIndex == pageLines.length - 1)
			{
				arrowSprite.setSequence(1, true);
			}
			else
			{
				arrowSprite.setSequence(0, true);
			}
		}
		if(Canvas.LEFT == key || Canvas.KEY_NUM4 == key)
		{
			if(0 < pageIndex)
			{
				pageIndex--;
			}

			if(pageIndex < 0)
			{
				pageIndex = 0;
			}

			if (pageIndex == 0)
			{
				arrowSprite.setSequence(2, true);
			}
			else if (pageIndex == pageLines.length - 1)
			{
				arrowSprite.setSequence(1, true);
			}
			else
			{
				arrowSprite.setSequence(0, true);
			}
		}

		// This clamp runs for every key, including keys that neither go forward nor back.
		if(pageIndex < 0)
		{
			pageIndex = 0;
		}

		if(pageLines.length <= pageIndex)
		{
			pageIndex = pageLines.length - 1;
		}
	}

    /**
     * The canvas goes into a static field, so every instance and all static helpers such as
     * flushCanvas share it.
     */
    public MenuScreen(GameCanvas gameCanvas)
    {
        canvas = gameCanvas;
    }

    /**
     * ready is cleared first so keys and paint are ignored while loading. loadResources sets ready
     * and busy partway through so its repaints show the spinner, and busy is only cleared here
     * after the rank images are loaded. A paused canvas is resumed at the end.
     */
    public final void start(int width, int height)
    {
        ready = false;
        screenWidth = width;
        screenHeight = height;
        menuIndex = 0;
        randomizeBackground();
        loadResources();
        inTransition = false;
        inGame = false;
        ready = true;
        loadRankImages();
        soundMenu = false;
        busy = false;
        if(canvas.paused)
        {
            canvas.resume();
        }
    }

    private void reset()
    {
        randomizeBackground();
    }

    /**
     * Variant 0 loads the background image as is; other variants load the same file through
     * GMIDlet.loadImage with that row of the palettes table. In the shown code, menus 0, 1 and 2
     * use variants 3, 2 and 1. Any exception is swallowed and leaves the previous background in
     * place.
     */
    private static void loadBackground(int variant)
    {
        byte[][] palettes = new byte[][]{{-16, -16, -16, -28, -28, -28, -40, -40, -40, -14, -14, -14, -24, -24, -24, -12, -12, -12, -8, -100, 121, 53},
                {-1, -52, -52, -14, -63, -63, -27, -73, -73, -1, -47, -47, -11, -57, -57, -1, -39, -39, 9, -80, 121, -57},
                {-1, -22, -52, -20, -40, -67, -40, -58, -83, -1, -19, -45, -13, -32, -58, -1, -16, -39, 88, -123, 105, 56},
                {-36, -36, -1, -47, -47, -14, -58, -58, -27, -32, -32, -1, -42, -42, -11, -27, -27, -1, 74, -29, -16, 123}
            };

        try
        {
            if(0 == variant)
            {
                background = Image.createImage("/bg_pattern.png");
            }
            else
            {
				background = GMIDlet.loadImage("/bg_pattern.png", palettes[variant]);
            }
        }
        catch(Exception ignored)
        {
        }
    }

    /**
     * Memory is collected and the thread yields before loading. The flushCanvas calls between
     * steps repaint, and because busy is set each repaint draws the spinner one step further. An
     * exception stops the remaining loads silently.
     */
    private  void loadResources()
    {
        System.gc();
		Thread.yield();
        try
        {
            loadBackground(0);
            ready = true;
            busy = true;
            flushCanvas();
            logoImages[0] = Sprite.loadImage("/new_logo_left.png");
            logoImages[1] = Sprite.loadImage("/new_logo_right.png");
            flushCanvas();
            flushCanvas();
            flushCanvas();
            // MIDP constants: face proportional (64), style plain (0), size small (8); both fonts
            // are the same.
            menuFont = Font.getFont(64, 0, 8);
            smallFont = Font.getFont(64, 0, 8);
            flushCanvas();
            flushCanvas();
            flushCanvas();
            flushCanvas();
            arrowSprite = new Sprite("/sarrow.spr");
            // Sequence 1 is the arrow frame set scrollPage uses for the last page.
            arrowSprite.setSequence(1, true);
            flushCanvas();
			System.gc();
			Thread.yield();
            flushCanvas();
        }
        catch(Exception ignored)
        {
        }
    }

	 /**
	  * Loads the arrow and bar images drawn on the progress pages of the game sub-menus; failures
	  * are swallowed.
	  */
	 private static void loadRankImages()
	{
		System.gc();
		Thread.yield();
		flushCanvas();
		try
		{
			rankArrowImage = Sprite.loadImage("/ranking_arrow_down.png");
			rankBarImage = Sprite.loadImage("/ranking_bar.png");
			System.gc();
			flushCanvas();
			Thread.yield();
		}
		catch(Exception ignored)
		{
		}
	}

	/**
	 * Exactly one mode handles each key, tested in this order: not ready or busy (ignore),
	 * language, sound, paused outside a transition, confirm dialog, transition, sub-menu, more
	 * games, about, then the main menu.
	 */
	public final void handleKeyPress(int key)
	{
		if(!ready)
		{
			return;
		}
		if(busy)
		{
			return;
		}
		if(languageMenu)
		{
			handleLanguageInput(key);
			return;
		}
		if(soundMenu)
		{
			handleSoundInput(key);
			return;
		}
		if(canvas.paused && !inTransition)
		{
			handlePausedKey(key);
			return;
		}
		// mapKey also scrolls the dialog text, so arrows page through long questions.
		if(confirmDialog)
		{
			int choice = mapKey(key);
			// Inside a sub-menu the dialog came from the progress page. Yes resets the slot of
			// games 0 to 2, and both answers restore the progress page's soft keys and clear the
			// page text.
			if(inSubMenu)
			{
				switch(choice)
				{
					case 1:
					{
						switch(menuIndex)
						{
							case 0:
							{
								GMIDlet.resetSlot(0);
								break;
							}
							case 1:
							{
								GMIDlet.resetSlot(1);
								break;
							}
							case 2:
							{
								GMIDlet.resetSlot(2);
								break;
							}
						}

						setSoftKeys(10, 1);
						setPagesDefault(null);
						canvas.paused = false;
						confirmDialog = false;
						break;
					}
					case 2:
					{
						setSoftKeys(10, 1);
						setPagesDefault(null);
						confirmDialog = false;
						break;
					}
				}
			}
			else
			{
				// On the main menu the dialog is the exit question; yes stops the canvas.
				switch(choice)
				{
					case 1:
					{
						setSoftKeys(0, 3);
						canvas.stop();
						confirmDialog = false;
						break;
					}
					case 2:
					{
						setSoftKeys(0, 3);
						confirmDialog = false;
						break;
					}
				}
			}
			return;
		}
		// While paused in a transition, a screen launched as inGame can only be resumed; otherwise
		// the two-entry pause menu handles the key.
		if(inTransition)
		{
			if(canvas.paused)
			{
				if(inGame)
				{
					handlePausedKey(key);
					return;
				}
				else
				{
					handleGameMenu(key);
					return;
				}
			}
			if(false == inGame && canvas.isScreenReady())
			{
				// Outside a game the right soft key pauses the running screen and opens its menu
				// on entry 0.
				if(key == GameCanvas.softKeyRight)
				{
					canvas.pause();
					gameMenuIndex = 0;
					setSoftKeys(0, 1);
				}
			}
			// Any key ends a finished screen. The screen is closed, itemUnlocked is recomputed
			// from slotScores for the current game, and if it is still locked after a normal
			// launch, itemIndex moves off the hidden entry 0. For example, with menuIndex 2 and
			// slotScores[2] equal to 0, itemIndex becomes 3, as handleMainMenu does.
			if(PHASE_DONE == phase)
			{
				setSoftKeys(0, 1);
				inTransition = false;
				canvas.paused = false;
				canvas.closeScreen();
				boolean wasInGame = inGame;
				inGame = false;
				itemUnlocked = false;
				switch(menuIndex)
				{
					case 0:
					{
						if(GMIDlet.slotScores[0] != 0)
						{
							itemUnlocked = true;
						}
						break;
					}
					case 1:
					{
						if(GMIDlet.slotScores[1] != 0)
						{
							itemUnlocked = true;
						}
						break;
					}
					case 2:
					{
						if(GMIDlet.slotScores[2] != 0)
						{
							itemUnlocked = true;
						}
						break;
					}
				}
				if(false == itemUnlocked && !wasInGame)
				{
					itemIndex = 1;
					if(menuIndex == 2)
					{
						itemIndex = 3;
					}
				}
			}
		}
		else
		{
			if(inSubMenu)
			{
				handleSubMenu(key);
				return;
			}
			else
			{
				if(moreGamesOpen)
				{
					handleMoreGames(key);
					return;
				}
				else
				{
					if(aboutOpen)
					{
						handleAbout(key);
						return;
					}
					else
					{
						handleMainMenu(key);

						// Each new non-zero key is stored at keySeqIndex. A match advances the
						// sequence, and a full match calls reset to pick a new background pattern.
						// A mismatch restarts at 0 without retesting the key, so after star then
						// 5, a following hash is compared with star and fails.
						if(lastKey != key && 0 != key)
						{
							lastKey = key;
							cheatInput[keySeqIndex] = key;
							if(cheatInput[keySeqIndex] == cheatCode[keySeqIndex])
							{
								if(++keySeqIndex >= cheatCode.length)
								{
									reset();
									keySeqIndex = 0;
									return;
								}
							}
							else
							{
								keySeqIndex = 0;
								return;
							}
						}
					}
				}
			}
		}
	}

 /**
  * Asks the canvas to repaint now; used during loading so the spinner keeps moving between slow
  * steps.
  */
 public static void flushCanvas()
	{
		canvas.refresh();
	}

	/**
	 * Uses the same priority as handleKeyPress, but busy draws the spinner instead of blocking. In
	 * a transition it draws the spinner during PHASE_SPIN and overlays the pause message or pause
	 * menu when paused. Soft keys are drawn last in every ready state so they sit on top.
	 */
	public final void paint()
	{
		if(!ready)
		{
			return;
		}
		if(busy)
		{
			drawSpinner();
		}
		else if(languageMenu)
		{
			drawLanguageName();
		}
		else if(soundMenu)
		{
			drawSoundToggle();
		}
		else if(canvas.paused && !inTransition)
		{
			drawPausedMessage();
		}
		else if(confirmDialog)
		{
			drawConfirm();
		}
		else if(!inTransition)
		{
			if(inSubMenu)
			{
				drawSubMenu();
			}
			else
			{
				if(moreGamesOpen)
				{
					drawMoreGames();
				}
				else if(aboutOpen)
				{
					drawAbout();
				}
				else
				{
					drawMainMenu();
				}
			}
		}
		else
		{
			if(PHASE_SPIN == phase)
			{
				drawSpinner();
			}
			if(canvas.paused)
			{
				if(inGame)
				{
					drawPausedMessage();
				}
				else
				{
					drawGameMenu();
				}
			}
		}
		drawSoftKeys();
	}

	/**
	 * When canvas.canAcceptInput is true the labels swap sides, putting the right label
	 * bottom-left. Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT.
	 */
	private static void drawSoftKeys()
	{
		Graphics graphics = GameCanvas.currentGraphics;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if(canvas.canAcceptInput())
		{
			drawText(smallFont, canvas.rightSoftLabel, 1, screenHeight - 1, 36);
			drawText(smallFont, canvas.leftSoftLabel, screenWidth - 1, screenHeight - 1, 40);
		}
		else
		{
			drawText(smallFont, canvas.leftSoftLabel, 1, screenHeight - 1, 36);
			drawText(smallFont, canvas.rightSoftLabel, screenWidth - 1, screenHeight - 1, 40);
		}
	}

	/**
	 * The select handling runs before nextIndex with the same key, which is safe because nextIndex
	 * reacts only to left, right, 4 and 6. Entries 0 to 2 open game sub-menus with tinted
	 * backgrounds 3, 2 and 1, starting on entry 0 if unlocked and otherwise on the first visible
	 * entry. Entry 3 opens settings on entry 2, since nextIndex skips 0 and 1 there.
	 */
	private void handleMainMenu(int key)
	{
		if(key == Canvas.FIRE || key == Canvas.KEY_NUM5 || key == GameCanvas.softKeyLeft)
		{
			itemUnlocked = false;
			switch(menuIndex)
			{
				case 0:
				{
					if(GMIDlet.slotScores[0] != 0)
					{
						itemUnlocked = true;
					}
					itemIndex = 0;
					if(!itemUnlocked && menuIndex == 0 && 0 == itemIndex)
					{
						++itemIndex;
					}
					loadBackground(3);
					setSoftKeys(0, 1);
					inSubMenu = true;
					break;
				}
				case 1:
				{
					if(GMIDlet.slotScores[1] != 0)
					{
						itemUnlocked = true;
					}
					itemIndex = 0;
					if(!itemUnlocked && menuIndex == 1 && 0 == itemIndex)
					{
						++itemIndex;
					}
					loadBackground(2);
					setSoftKeys(0, 1);
					inSubMenu = true;
					break;
				}
				case 2:
				{
					if(GMIDlet.slotScores[2] != 0)
					{
						itemUnlocked = true;
					}
					itemIndex = 0;
					if(!itemUnlocked && menuIndex == 2 && 0 == itemIndex)
					{
						// Entries 1 and 2 of the third menu are passed over by handleMahjongMenu, so
						// a locked start jumps to 3.
						itemIndex += 3;
					}
					loadBackground(1);
					setSoftKeys(0, 1);
					inSubMenu = true;
					break;
				}
				case 3:
				{
					itemIndex = 0;
					if(menuIndex == 3 && 0 == itemIndex)
					{
						++itemIndex;
					}
					if(menuIndex == 3 && 1 == itemIndex)
					{
						++itemIndex;
					}
					setSoftKeys(0, 1);
					inSubMenu = true;
					break;
				}
				case 4:
				{
					// The about text is texts[12][0] with its first percent sign replaced by the
					// MIDlet-Version application property; the template must contain a percent
					// sign.
					setPagesDefault(replaceFirstPercent(GMIDlet.texts[12][0], GMIDlet.instance.getAppProperty("MIDlet-Version")));
					setSoftKeys(-1, 1);
					aboutOpen = true;
					break;
				}
				case 5:
				{
					setPagesDefault(GMIDlet.texts[6][0]);
					setSoftKeys(0, 1);
					moreGamesOpen = true;
					break;
				}
				case 6:
				{
					setSoftKeys(0, 1);
					setPagesDefault(GMIDlet.texts[18][0]);
					confirmDialog = true;
					break;
				}
			}
		}
		// The right soft key opens the exit question from any main-menu entry.
		if(key == GameCanvas.softKeyRight)
		{
			setSoftKeys(0, 1);
			setPagesDefault(GMIDlet.texts[18][0]);
			confirmDialog = true;
		}
		menuIndex = nextIndex(key, menuIndex, 7);
	}

	/**
	 * Routes the key to the handler of the sub-menu chosen by menuIndex 0 to 3.
	 */
	private void handleSubMenu(int key)
	{
		switch(menuIndex)
		{
			case 0:
			{
				handleSolitaireMenu(key);
				return;
			}
			case 1:
			{
				handleSudokuMenu(key);
				break;
			}
			case 2:
			{
				handleMahjongMenu(key);
				break;
			}
			case 3:
			{
				handleSettingsMenu(key);
				break;
			}
		}
	}

	/**
	 * Arguments index GMIDlet.texts[1]; -1 gives an empty label. Pairs used here include (0,1) in
	 * sub-menus, (0,3) on the main menu and (10,1) on progress pages.
	 */
	public static void setSoftKeys(int leftText, int rightText)
	{
		canvas.setSoftLabels((-1 == leftText ? "" : GMIDlet.texts[1][leftText]), (-1 == rightText ? "" : GMIDlet.texts[1][rightText]));
	}

	private static void setScreen(int screen, int option)
	{
		canvas.setScreen(screen, option);
	}

	/**
	 * Has three layers: help page, progress page, then the seven-entry list. Entries 1 and 2
	 * launch and write 1 or 2 into slotScores[0], making the game count as unlocked next time.
	 * Entry 3 shows progress, entry 4 launches as inGame, entry 5 opens help and entry 6 returns
	 * to the main menu.
	 */
	private void handleSolitaireMenu(int key)
	{
		if(messageOpen)
		{
			scrollPage(key);
			if(key == GameCanvas.softKeyRight)
			{
				setSoftKeys(0, 1);
				messageOpen = false;
				return;
			}
		}
		else
		{
			if(showProgress)
			{
				if(key == GameCanvas.softKeyLeft)
				{
					setSoftKeys(0, 1);
					setPagesDefault(GMIDlet.texts[19][0]);
					confirmDialog = true;
				}
				if(key == GameCanvas.softKeyRight)
				{
					setSoftKeys(0, 1);
					showProgress = false;
					return;
				}
			}
			else
			{
				if(key == Canvas.FIRE || key == Canvas.KEY_NUM5 || key == GameCanvas.softKeyLeft)
				{
					switch(itemIndex)
					{
						case 0:
						{
							inTransition = true;
							setScreen(SCREEN_SOLITAIRE, 0);
							break;
						}
						case 1:
						{
							inTransition = true;
							setScreen(SCREEN_SOLITAIRE, 1);
							GMIDlet.slotScores[0] = 1;
							break;
						}
						case 2:
						{
							inTransition = true;
							setScreen(SCREEN_SOLITAIRE, 2);
							GMIDlet.slotScores[0] = 2;
							break;
						}
						case 3:
						{
							setSoftKeys(10, 1);
							showProgress = true;
							setPagesDefault(null);
							break;
						}
						case 4:
						{
							inTransition = true;
							inGame = true;
							setScreen(SCREEN_SOLITAIRE, 4);
							break;
						}
						case 5:
						{
							setPagesDefault(GMIDlet.texts[8][0]);
							setSoftKeys(-1, 1);
							messageOpen = true;
							break;
						}
						case 6:
						{
							loadBackground(0);
							setSoftKeys(0, 3);
							inSubMenu = false;
							break;
						}
					}
				}
				// The right soft key also returns to the main menu and restores the untinted
				// background.
				itemIndex = nextIndex(key, itemIndex, 7);
				if(key != GameCanvas.softKeyRight)
				{
					return;
				}
				loadBackground(0);
				setSoftKeys(0, 3);
				inSubMenu = false;
			}
		}
	}

	/**
	 * Same structure as the first game menu with eight entries: entries 1 to 3 launch options 1 to
	 * 3 and store 3, 2 and 1 into slotScores[1]. Entry 4 shows progress, 5 launches as inGame, 6
	 * opens help and 7 leaves.
	 */
	private void handleSudokuMenu(int key)
	{
		if(messageOpen)
		{
			scrollPage(key);
			if(key == GameCanvas.softKeyRight)
			{
				setSoftKeys(0, 1);
				messageOpen = false;
				return;
			}
		}
		else
		{
			if(showProgress)
			{
				if(key == GameCanvas.softKeyLeft)
				{
					setSoftKeys(0, 1);
					setPagesDefault(GMIDlet.texts[19][0]);
					confirmDialog = true;
				}
				if(key == GameCanvas.softKeyRight)
				{
					setSoftKeys(0, 1);
					showProgress = false;
					return;
				}
			}
			else
			{
				if(key == Canvas.FIRE || key == Canvas.KEY_NUM5 || key == GameCanvas.softKeyLeft)
				{
					switch(itemIndex)
					{
						case 0:
						{
							inTransition = true;
							setScreen(SCREEN_SUDOKU, 0);
							break;
						}
						case 1:
						{
							inTransition = true;
							setScreen(SCREEN_SUDOKU, 1);
							GMIDlet.slotScores[1] = 3;
							break;
						}
						case 2:
						{
							inTransition = true;
							setScreen(SCREEN_SUDOKU, 2);
							GMIDlet.slotScores[1] = 2;
							break;
						}
						case 3:
						{
							inTransition = true;
							setScreen(SCREEN_SUDOKU, 3);
							GMIDlet.slotScores[1] = 1;
							break;
						}
						case 4:
						{
							showProgress = true;
							setSoftKeys(10, 1);
							setPagesDefault(null);
							break;
						}
						case 5:
						{
							inGame = true;
							inTransition = true;
							setScreen(SCREEN_SUDOKU, 5);
							break;
						}
						case 6:
						{
							setPagesDefault(GMIDlet.texts[15][0]);
							setSoftKeys(-1, 1);
							messageOpen = true;
							break;
						}
						case 7:
						{
							loadBackground(0);
							setSoftKeys(0, 3);
							inSubMenu = false;
							break;
						}
					}
				}
				itemIndex = nextIndex(key, itemIndex, 8);
				if(key != GameCanvas.softKeyRight)
				{
					return;
				}
				loadBackground(0);
				setSoftKeys(0, 3);
				inSubMenu = false;
			}
		}
	}

	/**
	 * Same structure as the second game menu, storing 1 to 3 into slotScores[2]. After nextIndex,
	 * entries 1 and 2 are jumped over. Locked and pressing left on 3: nextIndex gives 2, the jump
	 * gives 0, the lock rule gives -1, and the wrap gives 7. Locked and pressing right on 7:
	 * nextIndex wraps to 0, skips to 1, and the jump gives 3.
	 */
	private void handleMahjongMenu(int key)
	{
		if(messageOpen)
		{
			scrollPage(key);
			if(key == GameCanvas.softKeyRight)
			{
				setSoftKeys(0, 1);
				messageOpen = false;
				return;
			}
		}
		else
		{
			if(showProgress)
			{
				if(key == GameCanvas.softKeyLeft)
				{
					setSoftKeys(0, 1);
					setPagesDefault(GMIDlet.texts[19][0]);
					confirmDialog = true;
				}
				if(key == GameCanvas.softKeyRight)
				{
					setSoftKeys(0, 1);
					showProgress = false;
					return;
				}
			}
			else
			{
				if(key == Canvas.FIRE || key == Canvas.KEY_NUM5 || key == GameCanvas.softKeyLeft)
				{
					switch(itemIndex)
					{
						case 0:
						{
							inTransition = true;
							setScreen(SCREEN_MAHJONG, 0);
							break;
						}
						case 1:
						{
							inTransition = true;
							setScreen(SCREEN_MAHJONG, 1);
							GMIDlet.slotScores[2] = 1;
							break;
						}
						case 2:
						{
							inTransition = true;
							setScreen(SCREEN_MAHJONG, 2);
							GMIDlet.slotScores[2] = 2;
							break;
						}
						case 3:
						{
							inTransition = true;
							setScreen(SCREEN_MAHJONG, 3);
							GMIDlet.slotScores[2] = 3;
							break;
						}
						case 4:
						{
							showProgress = true;
							setSoftKeys(10, 1);
							setPagesDefault(null);
							break;
						}
						case 5:
						{
							inGame = true;
							inTransition = true;
							setScreen(SCREEN_MAHJONG, 5);
							break;
						}
						case 6:
						{
							setPagesDefault(GMIDlet.texts[16][0]);
							setSoftKeys(-1, 1);
							messageOpen = true;
							break;
						}
						case 7:
						{
							loadBackground(0);
							setSoftKeys(0, 3);
							inSubMenu = false;
							break;
						}
					}
				}
				itemIndex = nextIndex(key, itemIndex, 8);
				if(key != Canvas.RIGHT && key != Canvas.KEY_NUM6)
				{
					if(key == Canvas.LEFT || key == Canvas.KEY_NUM4)
					{
						if(inSubMenu && menuIndex == 2 && 2 == itemIndex)
						{
							itemIndex -= 2;
						}
						else
						{
							if(inSubMenu && menuIndex == 2 && 1 == itemIndex)
							{
								--itemIndex;
							}
						}
					}
				}
				else
				{
					if(inSubMenu && menuIndex == 2 && 1 == itemIndex)
					{
						itemIndex += 2;
					}
					else
					{
						if(inSubMenu && menuIndex == 2 && 2 == itemIndex)
						{
							++itemIndex;
						}
					}
				}
				// A locked start on entry 0 is pushed to -1 so the wrap below lands on the last
				// entry.
				if(!itemUnlocked && inSubMenu && !demoMode && !canvas.paused && inSubMenu && menuIndex == 2 && 0 == itemIndex)
				{
					--itemIndex;
				}
				if(itemIndex < 0)
				{
					itemIndex = 7;
				}
				if(key != GameCanvas.softKeyRight)
				{
					return;
				}
				loadBackground(0);
				setSoftKeys(0, 3);
				inSubMenu = false;
			}
		}
	}

	/**
	 * Entries toggle sound and music, cycle the language, or save and leave. nextIndex skips
	 * entries 0 and 1 in this menu, so navigation moves between 2 and 3, or stays on 3 when there
	 * is only one language. Leaving by entry 3 or the right soft key saves with
	 * GMIDlet.saveRecord(1).
	 */
	private void handleSettingsMenu(int key)
	{
		if(key == Canvas.FIRE || key == Canvas.KEY_NUM5 || key == GameCanvas.softKeyLeft)
		{
			switch(itemIndex)
			{
				case 0:
				{
					GMIDlet.soundEnabled = !GMIDlet.soundEnabled;
					break;
				}
				case 1:
				{
					GMIDlet.musicEnabled = !GMIDlet.musicEnabled;
					break;
				}
				case 2:
				{
					// Language numbers are 1-based and wrap from languageCount back to 1. The
					// texts are reloaded and the soft labels set again so they show in the new
					// language.
					++GMIDlet.languageIndex;
					if(GMIDlet.languageCount < GMIDlet.languageIndex)
					{
						GMIDlet.languageIndex = 1;
					}
					GMIDlet.loadTexts();
					setSoftKeys(0, 1);
					break;
				}
				case 3:
				{
					setSoftKeys(0, 3);
					GMIDlet.saveRecord(1);
					inSubMenu = false;
					break;
				}
			}
		}
		itemIndex = nextIndex(key, itemIndex, 4);
		if(key == GameCanvas.softKeyRight)
		{
			setSoftKeys(0, 3);
			GMIDlet.saveRecord(1);
			inSubMenu = false;
		}
	}

	// Moves a menu selection up or down, skipping entries that are not available
	private int nextIndex(int key, int index, int count)
	{
		if(key == Canvas.RIGHT || key == Canvas.KEY_NUM6)
		{
			++index;
			// Main-menu entry 5 is skipped when GMIDlet.langCode is null or empty.
			if((null == GMIDlet.langCode || GMIDlet.langCode.length() <= 0) && !inSubMenu && 5 == index)
			{
				++index;
			}
			// The wrap to 0 happens before the later skips, so a wrapped index can still be moved
			// past hidden entries.
			if(count <= index)
			{
				index = 0;
			}

			if(!inSubMenu && index == 3 && GMIDlet.languageCount <= 1)
			{
				++index;
			}
			if(inSubMenu && menuIndex == 3 && 0 == index)
			{
				++index;
			}
			if(inSubMenu && menuIndex == 3 && 1 == index)
			{
				++index;
			}
			if(GMIDlet.languageCount <= 1 && inSubMenu && menuIndex == 3 && 2 == index)
			{
				++index;
			}
			// The paused check keeps these skips off the two-entry pause menu, which also runs
			// through nextIndex while inSubMenu can still be set.
			if(!itemUnlocked && inSubMenu && !demoMode && !canvas.paused)
			{
				if(menuIndex == 0 && 0 == index)
				{
					++index;
				}
				if(menuIndex == 1 && 0 == index)
				{
					++index;
				}
				if(menuIndex == 2 && 0 == index)
				{
					++index;
				}
			}
			// The launch entries 4 (first game) and 5 (other two) are hidden unless in demo mode
			// or paused.
			if(inSubMenu && !demoMode && !canvas.paused)
			{
				if(menuIndex == 0 && 4 == index)
				{
					++index;
				}
				if(menuIndex == 1 && 5 == index)
				{
					++index;
				}
				if(menuIndex == 2 && 5 == index)
				{
					++index;
				}
			}
		}
		// Going left, the same skips are tested in reverse order and the wrap to count minus 1
		// comes last. For example, in a locked first-game menu on entry 1, left gives 0, the lock
		// skip gives -1, and the wrap gives 6.
		if(key == Canvas.LEFT || key == Canvas.KEY_NUM4)
		{
			--index;
			if((null == GMIDlet.langCode || GMIDlet.langCode.length() <= 0) && !inSubMenu && 5 == index)
			{
				--index;
			}
			if(!inSubMenu && index == 3 && GMIDlet.languageCount <= 1)
			{
				--index;
			}
			if(GMIDlet.languageCount <= 1 && inSubMenu && menuIndex == 3 && 2 == index)
			{
				--index;
			}
			if(inSubMenu && menuIndex == 3 && 1 == index)
			{
				--index;
			}
			if(inSubMenu && menuIndex == 3 && 0 == index)
			{
				--index;
			}
			if(!itemUnlocked && inSubMenu && !demoMode && !canvas.paused)
			{
				if(menuIndex == 0 && 0 == index)
				{
					--index;
				}
				if(menuIndex == 1 && 0 == index)
				{
					--index;
				}
				if(menuIndex == 2 && 0 == index)
				{
					--index;
				}
			}
			if(inSubMenu && !demoMode && !canvas.paused)
			{
				if(menuIndex == 0 && 4 == index)
				{
					--index;
				}
				if(menuIndex == 1 && 5 == index)
				{
					--index;
				}
				if(menuIndex == 2 && 5 == index)
				{
					--index;
				}
			}
			if(index < 0)
			{
				index = count - 1;
			}
		}
		return index;
	}

	/**
	 * Style 1 draws a white band with black lines from y 35 and then falls through to style 0, so
	 * both styles draw the logos. The arrow sprite is forced to sequence 0 and drawn 22 px below
	 * the centered label. Anchors 20, 24 and 17 are TOP|LEFT, TOP|RIGHT and TOP|HCENTER.
	 */
	private void drawTitleBar(int style, String title, String label)
	{
		Graphics graphics = GameCanvas.currentGraphics;
		switch(style)
		{
			case 1:
			{
				fillPanel(0, 35, screenWidth, 6 + menuFont.getHeight());
				graphics.setColor(0);
				graphics.drawLine(0, 35, screenWidth, 35);
				graphics.drawLine(0, 41 + menuFont.getHeight(), screenWidth, 41 + menuFont.getHeight());
			}
			case 0:
			{
				graphics.drawImage(logoImages[0], 0, 0, 20);
				graphics.drawImage(logoImages[1], screenWidth, 0, 24);
				break;
			}
		}

		if(title != null)
		{
			drawText(menuFont, title, screenWidth / 2, 38, 17);
		}
		if(0 != arrowSprite.sequence)
		{
			arrowSprite.setSequence(0, true);
		}
		arrowSprite.drawAt(screenWidth / 2, screenHeight / 2 + 4 + 0 + 22);
		arrowSprite.advance();
		if(label != null)
		{
			drawText(menuFont, label, screenWidth / 2, screenHeight / 2 + 4 + 0, 17);
		}
	}

	private void drawPausedMessage()
	{
		drawTitleBar(0, null, GMIDlet.texts[20][1]);
	}

	/**
	 * During a transition outside a game, resets the in-game menu to entry 0. In the sound menu it
	 * unpauses. Otherwise it clears the left soft label.
	 */
	public final void cancel()
	{
		if(inTransition)
		{
			if(!inGame)
			{
				gameMenuIndex = 0;
				setSoftKeys(0, 1);
				return;
			}
		}
		else
		{
			if(soundMenu)
			{
				canvas.paused = false;
				return;
			}
		}

		setSoftKeys(-1, 1);
	}

	/**
	 * Recomputes the soft labels from the flags, using the labels each state sets on entry. The
	 * exit question is tested before inSubMenu because both use (0,1) but mean different pages.
	 */
	public final void restoreSoftKeys()
	{
		if(messageOpen)
		{
			setSoftKeys(-1, 1);
			return;
		}
		if(showProgress)
		{
			setSoftKeys(10, 1);
			return;
		}
		if(confirmDialog && !inSubMenu)
		{
			setSoftKeys(0, 1);
			return;
		}
		if(inSubMenu)
		{
			setSoftKeys(0, 1);
			return;
		}
		if(aboutOpen)
		{
			setSoftKeys(-1, 1);
			return;
		}
		if(moreGamesOpen)
		{
			setSoftKeys(0, 1);
			return;
		}
		setSoftKeys(0, 3);
	}

	private static void handlePausedKey(int key)
	{
		if(key == GameCanvas.softKeyRight)
		{
			canvas.resume();
		}
	}

	private void drawGameMenu()
	{
		drawTitleBar(1, GMIDlet.texts[9][0], GMIDlet.texts[10][gameMenuIndex]);
	}

	/**
	 * Entry 0 resumes. Entry 1 quits the screen back to its sub-menu: it clears the transition
	 * flags, saves, marks the game unlocked and puts itemIndex on entry 0. The right soft key
	 * always resumes.
	 */
	private void handleGameMenu(int key)
	{
		if(key == Canvas.FIRE || key == Canvas.KEY_NUM5 || key == GameCanvas.softKeyLeft)
		{
			switch(gameMenuIndex)
			{
				case 0:
				{
					canvas.resume();
					break;
				}
				case 1:
				{
					inTransition = false;
					itemIndex = 0;
					inGame = false;
					canvas.paused = false;
					GMIDlet.saveRecord(1);
					itemUnlocked = true;
					canvas.closeScreen();
					break;
				}
			}
		}
		gameMenuIndex = nextIndex(key, gameMenuIndex, 2);
		if(key != GameCanvas.softKeyRight)
		{
			return;
		}
		canvas.resume();
	}

	private void drawMainMenu()
	{
		drawTitleBar(1, GMIDlet.texts[20][0], GMIDlet.texts[0][menuIndex]);
	}

	private void drawSubMenu()
	{
		switch(menuIndex)
		{
			case 0:
			{
				drawSolitaireMenu();
				return;
			}
			case 1:
			{
				drawSudokuMenu();
				break;
			}
			case 2:
			{
				drawMahjongMenu();
				break;
			}
			case 3:
			{
				drawSettings();
				break;
			}
		}
	}

	/**
	 * The progress arrow moves left as progress rises: filled = 86 * progress / 100 and x = 18 +
	 * 86 - filled. For example, progress 50 gives filled 43 and x 61, progress 0 gives 104 and 100
	 * gives 18.
	 */
	private void drawSolitaireMenu()
	{
		Graphics graphics = GameCanvas.currentGraphics;
		if(messageOpen)
		{
			drawPageBox();
			return;
		}
		if(showProgress)
		{
			drawPageBox();
			int filled = 86 * GMIDlet.slotProgress[0] / 100;
			graphics.drawImage(rankArrowImage, 18 + (86 - filled), 60, 20);
			drawText(smallFont, GMIDlet.texts[13][3], screenWidth / 2 - 54, 75, 20);
			drawText(smallFont, GMIDlet.texts[13][4], screenWidth / 2 + 54, 75, 24);
			graphics.drawImage(rankBarImage, screenWidth / 2, 63, 17);
			return;
		}
		String label = GMIDlet.texts[2][itemIndex];
		drawTitleBar(1, GMIDlet.texts[17][menuIndex], label);
	}

	private void drawSudokuMenu()
	{
		Graphics graphics = GameCanvas.currentGraphics;
		if(messageOpen)
		{
			drawPageBox();
			return;
		}
		if(showProgress)
		{
			drawPageBox();
			int filled = 86 * GMIDlet.slotProgress[1] / 100;
			graphics.drawImage(rankArrowImage, 18 + (86 - filled), 60, 20);
			drawText(smallFont, GMIDlet.texts[13][3], screenWidth / 2 - 54, 75, 20);
			drawText(smallFont, GMIDlet.texts[13][4], screenWidth / 2 + 54, 75, 24);
			graphics.drawImage(rankBarImage, screenWidth / 2, 63, 17);
			return;
		}
		String label = GMIDlet.texts[3][itemIndex];
		drawTitleBar(1, GMIDlet.texts[17][menuIndex], label);
	}

	private void drawMahjongMenu()
	{
		Graphics graphics = GameCanvas.currentGraphics;
		if(messageOpen)
		{
			drawPageBox();
			return;
		}
		if(showProgress)
		{
			drawPageBox();
			int filled = 86 * GMIDlet.slotProgress[2] / 100;
			graphics.drawImage(rankArrowImage, 18 + (86 - filled), 60, 20);
			drawText(smallFont, GMIDlet.texts[13][3], screenWidth / 2 - 54, 75, 20);
			drawText(smallFont, GMIDlet.texts[13][4], screenWidth / 2 + 54, 75, 24);
			graphics.drawImage(rankBarImage, screenWidth / 2, 63, 17);
			return;
		}
		String label = GMIDlet.texts[4][itemIndex];
		drawTitleBar(1, GMIDlet.texts[17][menuIndex], label);
	}

	/**
	 * Each of the first two entries owns two strings in texts[5] at itemIndex * 2, with offset 0
	 * when enabled. Sound uses 0 or 1 and music 2 or 3. Entry 3 uses texts[5][5], and entry 2
	 * shows the language name, with languageIndex 1-based.
	 */
	private void drawSettings()
	{
		String label = null;
		int textBase = itemIndex * 2;
		switch(itemIndex)
		{
			case 0:
			{
				int offset = 1;
				if(GMIDlet.soundEnabled)
				{
					offset = 0;
				}
				label = GMIDlet.texts[5][textBase + offset];
				break;
			}
			case 1:
			{
				int offset = 1;
				if(GMIDlet.musicEnabled)
				{
					offset = 0;
				}
				label = GMIDlet.texts[5][textBase + offset];
				break;
			}
			case 2:
			{
				label = GMIDlet.languageNames[GMIDlet.languageIndex - 1];
				break;
			}
			case 3:
			{
				label = GMIDlet.texts[5][textBase - 1];
				break;
			}
		}

		drawTitleBar(1, GMIDlet.texts[17][menuIndex], label);
	}

	private void handleAbout(int key)
	{
		scrollPage(key);
		if(key == GameCanvas.softKeyRight)
		{
			setSoftKeys(0, 3);
			aboutOpen = false;
		}
	}

	private void drawAbout()
	{
		drawPageBox();
	}

	/**
	 * Select resumes the canvas, closes the page and opens confirmDialog with the page text still
	 * loaded. The right soft key only closes the page.
	 */
	private void handleMoreGames(int key)
	{
		scrollPage(key);
		if(key == Canvas.FIRE || key == Canvas.KEY_NUM5 || key == GameCanvas.softKeyLeft)
		{
			// If resuming throws, the page stays open and no confirmation is shown.
			try
			{
				canvas.resume();
				moreGamesOpen = false;
				confirmDialog = true;
			}
			catch(Exception ignored)
			{
			}
		}
		if(key == GameCanvas.softKeyRight)
		{
			moreGamesOpen = false;
		}
	}

	private void drawMoreGames()
	{
		drawPageBox();
	}

	/**
	 * Select clears the labels, blocks keys while the rank images load and settings are saved,
	 * then shows the main menu and resumes a paused canvas. Left and right both flip the sound
	 * setting, since it has only two values.
	 */
	private void handleSoundInput(int key)
	{
		if(key == Canvas.FIRE || key == Canvas.KEY_NUM5 || key == GameCanvas.softKeyLeft)
		{
			setSoftKeys(-1, -1);
			busy = true;
			loadRankImages();
			GMIDlet.saveRecord(1);
			soundMenu = false;
			busy = false;
			setSoftKeys(0, 3);
			if(canvas.paused)
			{
				canvas.resume();
			}
		}
			if(key == Canvas.LEFT || key == Canvas.KEY_NUM4)
			{
				GMIDlet.soundEnabled = !GMIDlet.soundEnabled;
			}
			if(key != Canvas.RIGHT && key != Canvas.KEY_NUM6)
			{
				return;
			}
			GMIDlet.soundEnabled = !GMIDlet.soundEnabled;
	}

	/**
	 * texts[7][0] is the title; entry 1 is shown when sound is on and entry 2 when off.
	 */
	private void drawSoundToggle()
	{
		int option = 2;
		if(GMIDlet.soundEnabled)
		{
			option = 1;
		}
		drawTitleBar(1, GMIDlet.texts[7][0], GMIDlet.texts[7][option]);
	}

	/**
	 * Left and right cycle the 1-based languageIndex with wrap both ways. For example, with three
	 * languages, right on 3 gives 1 and left on 1 gives 3. Select loads the chosen texts and
	 * saves.
	 */
	private void handleLanguageInput(int key)
	{
		if(key == Canvas.FIRE || key == Canvas.KEY_NUM5 || key == GameCanvas.softKeyLeft)
		{
			languageMenu = false;
			GMIDlet.loadTexts();
			GMIDlet.saveRecord(1);
		}
		if(key == Canvas.RIGHT || key == Canvas.KEY_NUM6)
		{
			++GMIDlet.languageIndex;
			if(GMIDlet.languageCount < GMIDlet.languageIndex)
			{
				GMIDlet.languageIndex = 1;
			}
		}
		if(key != Canvas.LEFT && key != Canvas.KEY_NUM4)
		{
			return;
		}
		--GMIDlet.languageIndex;
		if(GMIDlet.languageIndex < 1)
		{
			GMIDlet.languageIndex = GMIDlet.languageCount;
		}
	}

	private void drawLanguageName()
	{
		drawTitleBar(0, null, GMIDlet.languageNames[GMIDlet.languageIndex - 1]);
	}

	private static void randomizeBackground()
	{
		Random random = new Random();
		// Even for Integer.MIN_VALUE, where Math.abs stays negative, the remainder is 0, so
		// bgPattern is always 0 to 7.
		bgPattern = Math.abs(random.nextInt()) % 8;
		bgOffsetX = 0;
		bgOffsetY = 0;
	}

	// Tiles the scrolling background pattern over the screen
	public static void drawTiledBackground()
	{
		Graphics graphics = GameCanvas.currentGraphics;
		int width = background.getWidth();
		int height = background.getHeight();
		if(background == null)
		{
			return;
		}
		if(!inTransition)
		{
			// Offsets grow by one pixel per paint and wrap at the image size, so each scrolls
			// through one tile and repeats.
			bgOffsetX = (bgOffsetX + 1) % width;
		}
		if(!inTransition)
		{
			bgOffsetY = (bgOffsetY + 1) % height;
		}
		int offsetX = 0;
		int offsetY = 0;
		// Each pattern moves the tiles in one direction: 0 up, 1 right and up, 2 right, 3 right
		// and down, 4 down, 5 left and down, 6 left, 7 left and up. Offsets stay between minus the
		// tile size and 0.
		switch(bgPattern)
		{
			case 0:
			{
				offsetY = -bgOffsetY;
				break;
			}
			case 1:
			{
				offsetX = -width + bgOffsetX;
				offsetY = -bgOffsetY;
				break;
			}
			case 2:
			{
				offsetX = -width + bgOffsetX;
				break;
			}
			case 3:
			{
				offsetX = -width + bgOffsetX;
				offsetY = -height + bgOffsetY;
				break;
			}
			case 4:
			{
				offsetY = -height + bgOffsetY;
				break;
			}
			case 5:
			{
				offsetX = -bgOffsetX;
				offsetY = -height + bgOffsetY;
				break;
			}
			case 6:
			{
				offsetX = -bgOffsetX;
				break;
			}
			case 7:
			{
				offsetX = -bgOffsetX;
				offsetY = -bgOffsetY;
			}
		}

		// Starting at an offset of up to one tile above and left, tiling to screen size plus one
		// tile covers the whole screen. For example, with a 16 px tile on a 128 px width, x runs 0
		// to 128 in nine columns.
		for(int y = 0; y < screenHeight + height; y += height)
		{
			for(int x = 0; x < screenWidth + width; x += width)
			{
				graphics.drawImage(background, x + offsetX, y + offsetY, 20);
			}
		}
	}

	/**
	 * Fills a white rectangle clipped to itself, then resets the clip to the full screen for later
	 * drawing.
	 */
	private static void fillPanel(int x, int y, int width, int height)
	{
		Graphics graphics = GameCanvas.currentGraphics;
		graphics.setClip(x, y, width, height);
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(x, y, width, height);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws a fixed 120 by 98 rounded box at (4,3) with the current page's lines from y 8, one
	 * line every font height plus 2 px. The page arrow is drawn only when there is more than one
	 * page.
	 */
	private static void drawPageBox()
	{
		Graphics graphics = GameCanvas.currentGraphics;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xFFFFFF);
		graphics.fillRoundRect(4, 3, 120, 98, 20, 20);
		graphics.setColor(0);
		graphics.drawRoundRect(4, 3, 120, 98, 20, 20);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int lineHeight = 2 + smallFont.getHeight();
		if(null == pageLines)
		{
			return;
		}
		for(int line = 0; line < pageLines[pageIndex].length; ++line)
		{
			drawText(smallFont, pageLines[pageIndex][line], 12, 8 + lineHeight * line, 20);
		}
		if(1 < pageLines.length)
		{
			arrowSprite.drawAt(screenWidth / 2, 109);
			arrowSprite.advance();
		}
	}

	/**
	 * Text is wrapped at 105 px. A page is either three font lines tall or 80 px, and splitPages
	 * fits one line more than that height holds. Null text clears the pages, and every call
	 * returns to page 0 with the first-page arrow.
	 */
	public static void setPages(String text, boolean threeLines)
	{
		if(threeLines)
		{
			pageLines = null == text ? null : splitPages(text, 105, smallFont.getHeight() * 3, smallFont);
		}
		else
		{
			pageLines = null == text ? null : splitPages(text, 105, 80, smallFont);
		}

		pageIndex = 0;
		arrowSprite.setSequence(2, true);
	}

	private static void setPagesDefault(String text)
	{
		setPages(text, false);
	}

	private static String replaceFirstPercent(String template, String value)
	{
		// 37 is the character code of '%'. For example, template "Ver %" with value "X" gives "Ver
		// X".
		int index = template.indexOf(37);
		StringBuffer buffer = new StringBuffer();
		buffer.append(template.substring(0, index)).append(value).append(template.substring(index + 1));
		return buffer.toString();
	}

	// Replaces spaces with '|' where a line has to wrap; '~' marks a forced page break
	private static char[] insertLineBreaks(String text, int maxWidth, Font font)
	{
		// A space becomes '|' when the line so far, the next word and the space would exceed
		// maxWidth. For example, a line of 90 with a 20 px word and a 3 px space gives 113 > 105,
		// so it breaks. The word is measured up to the next space, '|' or '~'. A word wider than
		// maxWidth is never split.
		int length = text.length();
		int lineWidth = 0;
		int spaceWidth = font.charWidth(' ');
		char[] chars = text.toCharArray();
		int index;
		for(index = 0; index < length; ++index)
		{
			if(chars[index] == ' ')
			{
				int next = index + 1;
				int wordWidth = 0;
				if(next < length)
				{
					do
					{
						if(chars[next] == ' ' || chars[next] == '|' || chars[next] == '~' || lineWidth + wordWidth > maxWidth)
						{
							break;
						}
						wordWidth += font.charWidth(chars[next]);
					}
					while(++next < length);
				}
				if(lineWidth + wordWidth + spaceWidth > maxWidth)
				{
					chars[index] = '|';
				}
				else
				{
					lineWidth += spaceWidth;
				}
			}
			// A new '|' or an existing '~' resets the line width; other characters except spaces
			// add their width, and spaces are counted above.
			if(chars[index] != '|' && chars[index] != '~' && chars[index] != ' ')
			{
				lineWidth += font.charWidth(chars[index]);
			}
			else if(chars[index] == '|' || chars[index] == '~')
			{
				lineWidth = 0;
			}
		}
		return chars;
	}

	private static String[][] splitPages(String text, int maxWidth, int pageHeight, Font font)
	{
		Vector pages = new Vector();
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		// Each '|' or '~' ends a line and counts linesLeft down, and a page is closed when it goes
		// below 0 or at '~'. So a page holds pageHeight / fontHeight + 1 lines: with N = 3, the
		// fourth break closes a four-line page.
		int linesLeft = pageHeight / font.getHeight();
		int index = 0;
		char[] chars = insertLineBreaks(text, maxWidth, font);
		int count = chars.length;
		while(index < count)
		{
			if(chars[index] == '|' || chars[index] == '~')
			{
				lines.addElement(line.toString());
				line = new StringBuffer();
				--linesLeft;
			}
			else
			{
				line.append(chars[index]);
			}

			if(linesLeft < 0 || chars[index] == '~')
			{
				pages.addElement(lines);
				lines = new Vector();
				linesLeft = pageHeight / font.getHeight();
			}
			++index;
		}
		// The text after the last break always becomes a final line, so text ending in '~' gives a
		// last page with one empty line.
		lines.addElement(line.toString());
		pages.addElement(lines);
		String[][] result = new String[pages.size()][];
		int page = 0;
		while(page < result.length)
		{
			Vector pageLineList = (Vector)pages.elementAt(page);
			result[page] = new String[pageLineList.size()];
			int lineIndex = 0;
			while(lineIndex < result[page].length)
			{
				result[page][lineIndex] = ((String)pageLineList.elementAt(lineIndex));
				++lineIndex;
			}
			++page;
		}
		return result;
	}

	/**
	 * The panel is sized for at least three lines: (font height + 2) * max(3, lines) + 10. Its top
	 * is bottom - panelHeight + 6, so it extends 6 px below bottom. For example, font height 12
	 * and 3 lines give 52, with the top at bottom - 46. pageLines must be set before calling.
	 */
	public static void drawPagePanel(int bottom)
	{
		Graphics graphics = GameCanvas.currentGraphics;
		int panelHeight;
		if(pageLines[pageIndex].length <= 3)
		{
			panelHeight = (smallFont.getHeight() + 2) * 3 + 10;
		}
		else
		{
			panelHeight = (smallFont.getHeight() + 2) * pageLines[pageIndex].length + 10;
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xFFFFFF);
		graphics.fillRoundRect((screenWidth - 120) / 2, bottom - (-6 + panelHeight), 120, panelHeight, 20, 20);
		graphics.setColor(0);
		graphics.drawRoundRect((screenWidth - 120) / 2, bottom - (-6 + panelHeight), 120, panelHeight, 20, 20);
		if(null == pageLines)
		{
			return;
		}
		for(int line = 0; line < pageLines[pageIndex].length; ++line)
		{
			drawText(smallFont, pageLines[pageIndex][line], 8, bottom - (-6 + panelHeight) + 5 + (2 + smallFont.getHeight()) * line, 20);
		}
		if(1 < pageLines.length)
		{
			arrowSprite.drawAt(screenWidth / 2 + 30, bottom - 5);
			arrowSprite.advance();
		}
	}

// Returns 1 for confirm, 2 for back, 0 otherwise
private static int mapKey(int key)
{
	// Scrolls the page text as a side effect, so confirmation pages can be paged with the arrows.
	scrollPage(key);
	if(key != GameCanvas.softKeyLeft && key != Canvas.FIRE && key != Canvas.KEY_NUM5)
	{
		if(key == GameCanvas.softKeyRight)
		{
			return 2;
		}
		return 0;
	}
	return 1;
}

	private void drawConfirm()
	{
		drawPageBox();
	}

	/**
	 * Nine 40-degree sectors in lighter shades fill a 64 px circle centered on screen. Each call
	 * moves the start 40 degrees further in the negative direction, so the shading turns. angle
	 * runs 0, 40, ..., 360 and then back to 0, where 360 and 0 draw the same frame.
	 */
	private void drawSpinner()
	{
		Graphics graphics = GameCanvas.currentGraphics;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int start = -angle;
		graphics.setColor(86, 112, 114);
		graphics.fillArc((screenWidth - 64) / 2, (screenHeight - 64) / 2, 64, 64, start, 40);
		graphics.setColor(86, 123, 126);
		graphics.fillArc((screenWidth - 64) / 2, (screenHeight - 64) / 2, 64, 64, start + 40, 40);
		graphics.setColor(96, 141, 144);
		graphics.fillArc((screenWidth - 64) / 2, (screenHeight - 64) / 2, 64, 64, start + 80, 40);
		graphics.setColor(112, 157, 160);
		graphics.fillArc((screenWidth - 64) / 2, (screenHeight - 64) / 2, 64, 64, start + 120, 40);
		graphics.setColor(132, 177, 180);
		graphics.fillArc((screenWidth - 64) / 2, (screenHeight - 64) / 2, 64, 64, start + 160, 40);
		graphics.setColor(156, 201, 204);
		graphics.fillArc((screenWidth - 64) / 2, (screenHeight - 64) / 2, 64, 64, start + 200, 40);
		graphics.setColor(169, 214, 217);
		graphics.fillArc((screenWidth - 64) / 2, (screenHeight - 64) / 2, 64, 64, start + 240, 40);
		graphics.setColor(185, 230, 233);
		graphics.fillArc((screenWidth - 64) / 2, (screenHeight - 64) / 2, 64, 64, start + 280, 40);
		graphics.setColor(210, 236, 238);
		graphics.fillArc((screenWidth - 64) / 2, (screenHeight - 64) / 2, 64, 64, start + 320, 40);
		angle += 40;
		angle = (360 < angle ? 0 : angle);
	}

	/**
	 * The box is sized from sizeText, not text, so a caller can keep the box steady while the
	 * shown text changes. Width is the string width + 6, height the font height + 2, and the top
	 * is 3 px above y. Anchor 6 is LEFT|VCENTER, handled by drawText.
	 */
	public static void drawLabel(String text, int x, int y, String sizeText, boolean centered)
	{
		Graphics graphics = GameCanvas.currentGraphics;
		int width = smallFont.stringWidth(sizeText);
		int top = y - 3;
		int height = smallFont.getHeight();
		width += 6;
		if(centered)
		{
			x -= width / 2;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xFFFFFF);
		graphics.fillRoundRect(x, top, width, height + 2, 8, 6);
		graphics.setColor(0xA0D0E0);
		graphics.drawRoundRect(x, top, width, height + 2, 8, 6);
		drawText(smallFont, text, x + 6, top + (height + 2) / 2, 6);
	}

	/**
	 * Text is drawn in dark blue (RGB 0, 0, 208) with the clip reset to the full screen.
	 */
	private static void drawText(Font font, String text, int x, int y, int anchor)
	{
		Graphics graphics = GameCanvas.currentGraphics;
		graphics.setFont(font);
		graphics.setColor(0xd0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Vertical centering is emulated with a top anchor
		if((anchor & 2) != 0)
		{
			// Clears VCENTER (2) and sets TOP (16), then moves y up by half the font height minus
			// 2. For example, font height 14 moves y up by 5.
			anchor &= -3;
			anchor |= 16;
			y -= (font.getHeight() / 2 - 2);
		}
		graphics.drawString(text, x, y, anchor);
	}
}
