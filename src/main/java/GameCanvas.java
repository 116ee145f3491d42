/*
 * Runs the game on its own thread as a full-screen canvas. run first shows the logo intro, then
 * builds the MenuScreen and loops at a target of 70 ms per frame, passing the latest key to the
 * active game screen and the menu and repainting. Painting happens only inside refresh, which
 * lifts suppressPaint for one synchronous repaint, and paint publishes its Graphics in
 * currentGraphics for drawing code such as BitmapFont. Key events only store a mapped code in
 * pendingKey for the loop to consume, setScreen and closeScreen swap the game screen, and
 * hideNotify pauses it.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
	private static final int FRAME_INTERVAL = 70;

	/**
	 * While true, paint ignores calls, so only repaints issued by refresh draw.
	 */
	private boolean suppressPaint = true;

	private boolean running;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Codes treated as soft keys; set in initialize and compared in key handling.
	 */
	public static int softKeyLeft;
	public static int softKeyRight;
	private static final int KEY_UP = -1;
	private static final int KEY_DOWN = -2;
	private static final int KEY_LEFT = -3;
	private static final int KEY_RIGHT = -4;
	private static final int KEY_FIRE = -5;
	private static final int KEY_SOFTKEY1 = -6;
	private static final int KEY_SOFTKEY2 = -7;
	private Graphics paintGraphics;
	private int pendingKey;
	public boolean paused;
	public boolean introDone;
	private MenuScreen scene;
	private SudokuView screen;
	private int variant;
	public String leftSoftLabel = "";
	public String rightSoftLabel = "";
	private Image logoImage;
	private Image[] images = new Image[2];
	private int introStage = 0;
	private long stageStartTime;
	/**
	 * Graphics of the paint in progress, assigned even when paint then draws nothing.
	 */
	public static Graphics currentGraphics;
	/**
	 * Static, so a logo kept from an earlier canvas is reused; the intro ends on its first draw
	 * only when this holds this canvas's own logo.
	 */
	private static Image cachedLogo;
	private boolean introDrawn;

	private void initialize() {
		introStage = 0;
		try {
			Thread.sleep(10L);
			Sprite.initResources();
			logoImage = Sprite.loadImage("/lm_logo0.png");
		} catch (Exception e) {
		}
		suppressPaint = true;
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Waits until the canvas reports a real size before anything uses it for layout.
		for (; screenWidth <= 0 || screenHeight <= 0;) {
			repaint();
			serviceRepaints();
			screenWidth = getWidth();
			screenHeight = getHeight();
		}
		softKeyLeft = KEY_SOFTKEY1;
		softKeyRight = KEY_SOFTKEY2;
		// Loops until paint has run with drawing enabled, which needs the canvas to be shown.
		for (; paintGraphics == null;) {
			refresh();
		}
		introStage = 1;
		refresh();
		refresh();
	}

	public final void paint(Graphics graphics) {
		currentGraphics = graphics;
		if (null == graphics) {
			return;
		}
		if (suppressPaint) {
			return;
		}
		paintGraphics = graphics;
		// When the screen has a dirty area, drawing is limited to that rectangle.
		if (screen != null && screen.isDirty()) {
			paintGraphics.setClip(screen.getDirtyX(), screen.getDirtyY(),
					screen.getDirtyWidth(), screen.getDirtyHeight());
		}
		if (running) {
			if (screen != null) {
				screen.render();
			} else {
				MenuScreen.drawTiledBackground();
			}
			if (scene != null) {
				scene.paint();
			}
		} else if (false == introDrawn || false == introDone) {
			drawIntro();
		}
	}

	/**
	 * Repaints synchronously with painting enabled; does nothing while the canvas is hidden.
	 */
	public final void refresh() {
		if (isShown()) {
			suppressPaint = false;
			repaint();
			serviceRepaints();
			suppressPaint = true;
		}
	}

	public final void run() {
		initialize();
		long ms;
		for (; false == introDrawn || false == introDone;) {
			ms = System.currentTimeMillis();
			refresh();
			long sleep;
			try {
				// Sleeps for what is left of 70 ms, e.g. a 25 ms frame sleeps 45 ms; a frame that
				// overran only yields.
				if ((sleep = FRAME_INTERVAL - (System.currentTimeMillis() - ms)) <= 0L) {
					Thread.yield();
					continue;
				}
				if (0L < sleep && sleep < FRAME_INTERVAL) {
					Thread.sleep(sleep);
					continue;
				}
				Thread.sleep(FRAME_INTERVAL);
			} catch (Exception ignored) {
				
			}
		}

		GMIDlet.loadRecord(1);
		scene = new MenuScreen(this);
		running = true;
		// Without a stored language the language menu opens first, and index 0 is replaced by 1.
		if (!GMIDlet.initLanguage()) {
			scene.languageMenu = true;
			if (GMIDlet.languageIndex == 0) {
				GMIDlet.languageIndex = 1;
			}
			GMIDlet.loadTexts();
		} else {
			GMIDlet.loadTexts();
		}
		scene.start(screenWidth, screenHeight);
		scene.busy = false;
		running = true;
		logoImage = null;
		images[0] = null;
		System.gc();
		if (scene != null) {
			MenuScreen.setSoftKeys(0, 3);
		}

		// pendingKey holds one key per frame and is taken at the start of the frame. Presses
		// arriving within one frame overwrite each other, so only the last is handled.
		for (; running;) {
			ms = System.currentTimeMillis();
			final int key = pendingKey;
			pendingKey = 0;
			if (screen != null) {
				screen.handleKey(key);
			}
			if (scene != null) {
				if (screen != null) {
					scene.phase = screen.getState();
				}
				scene.handleKeyPress(key);
			}
			// With a game screen open, repaints happen only when it marked itself dirty; the menu
			// alone repaints every frame.
			if (screen != null) {
				if (screen.isDirty()) {
					refresh();
					screen.clearDirty();
				}
			} else {
				refresh();
			}
			try {
				long sleep;
				if ((sleep = FRAME_INTERVAL - (System.currentTimeMillis() - ms)) <= 0L) {
					Thread.yield();
					continue;
				}
				if (0L < sleep && sleep < FRAME_INTERVAL) {
					Thread.sleep(sleep);
					continue;
				}
				Thread.sleep(FRAME_INTERVAL);
				continue;
			} catch (Exception exception) {
				
			}
		}
		// Reached once stop clears running.
		Sprite.releaseResources();
		GMIDlet.quit();
	}

	private void setSoftLabel(int keyID, String label) {
		if (keyID == softKeyLeft) {
			leftSoftLabel = label;
		}
		if (keyID == softKeyRight) {
			rightSoftLabel = label;
		}
	}

	public final void setSoftLabels(String left, String right) {
		setSoftLabel(softKeyLeft, left);
		setSoftLabel(softKeyRight, right);
	}

	/**
	 * Held keys repeat except the soft keys, 5, star, pound and fire, so those act once per press.
	 */
	public final void keyRepeated(int code) {
		try {
			if (code != softKeyLeft && code != softKeyRight
					&& code != KEY_NUM5 && code != KEY_STAR
					&& code != KEY_POUND && code != KEY_FIRE) {
				keyPressed(code);
			}
		} catch (Exception ignored) {
			
		}
	}

	public final void keyPressed(int keyCode) {
		int gameKey = 0;
		if (!paused) {
			// During a menu transition with no confirm dialog and a ready screen, the two soft
			// keys swap roles.
			if (MenuScreen.inTransition) {
				if (!scene.confirmDialog && isScreenReady()) {
					if (keyCode == KEY_SOFTKEY1) {
						keyCode = KEY_SOFTKEY2;
					} else if (keyCode == KEY_SOFTKEY2) {
						keyCode = KEY_SOFTKEY1;
					}
				}
			}
		}
		
		try {
			// Digit, star and pound keys pass through as their Canvas codes, and arrow and fire
			// keys become game actions; any other code stores 0, clearing a pending key.
			if (keyCode == softKeyLeft || keyCode == softKeyRight) {
				gameKey = keyCode;
			} else if (keyCode == KEY_NUM0) {
				gameKey = KEY_NUM0;
			} else if (keyCode == KEY_NUM1) {
				gameKey = KEY_NUM1;
			} else if (keyCode == KEY_NUM3) {
				gameKey = KEY_NUM3;
			} else if (keyCode == KEY_NUM7) {
				gameKey = KEY_NUM7;
			} else if (keyCode == KEY_NUM9) {
				gameKey = KEY_NUM9;
			} else if (keyCode == KEY_NUM2) {
				gameKey = KEY_NUM2;
			} else if (keyCode == KEY_NUM8) {
				gameKey = KEY_NUM8;
			} else if (keyCode == KEY_NUM4) {
				gameKey = KEY_NUM4;
			} else if (keyCode == KEY_NUM6) {
				gameKey = KEY_NUM6;
			} else if (keyCode == KEY_NUM5) {
				gameKey = KEY_NUM5;
			} else if (keyCode == KEY_STAR) {
				gameKey = KEY_STAR;
			} else if (keyCode == KEY_POUND) {
				gameKey = KEY_POUND;
			// Arrow and fire keys map to their game actions.
			} else if (keyCode == KEY_UP) {
				gameKey = UP;
			} else if (keyCode == KEY_DOWN) {
				gameKey = DOWN;
			} else if (keyCode == KEY_LEFT) {
				gameKey = LEFT;
			} else if (keyCode == KEY_RIGHT) {
				gameKey = RIGHT;
			} else if (keyCode == KEY_FIRE) {
				gameKey = FIRE;
			}
			pendingKey = gameKey;
		} catch (Exception ignored) {
			
		}
	}

	public final synchronized void hideNotify() {
		pause();
	}

	public final synchronized void showNotify() {
	}

	public final void stop() {
		running = false;
	}

	/**
	 * Screen state is read only when isScreenReady is false, which requires a non-null screen, so
	 * the short-circuit keeps a null screen from being read.
	 */
	public final boolean canAcceptInput() {
		return !paused && MenuScreen.inTransition && !scene.confirmDialog
				&& (isScreenReady() || screen.getState() == 3 || screen.getState() == 0);
	}

	public final boolean isScreenReady() {
		if (screen != null) {
			return screen.isInteractive();
		}
		return true;
	}

	public final void pause() {
		// Only the first pause while running notifies the screen and menu; later calls just keep
		// paused set.
		if (running) {
			if (!paused) {
				if (screen != null) {
					screen.pause();
				}
				scene.cancel();
			}
			paused = true;
		}
	}

	/**
	 * Only when paused, restores the screen, or the menu's soft keys when no screen is open.
	 */
	public final void resume() {
		if (paused) {
			if (screen != null) {
				screen.resume();
			} else {
				scene.restoreSoftKeys();
			}
		}
		paused = false;
	}

	/**
	 * Saves the game before dropping the screen.
	 */
	public final void closeScreen() {
		screen.saveGame();
		screen = null;
	}

	/**
	 * Ids 1 to 3 create a new screen; any other id leaves the current screen in place and starts
	 * it again if there is one. scene.phase shows PHASE_SPIN while the screen starts, then mirrors
	 * its state.
	 */
	public final void setScreen(int screenID, int variant) {
		switch (screenID) {
			case 1 :
				screen = new SolitaireGame();
				break;
			case 2 :
				screen = new SudokuScreen();
				break;
			case 3 :
				screen = new MahjongScreen();
				break;
		}
		this.variant = variant;
		if (screen != null) {
			scene.phase = MenuScreen.PHASE_SPIN;
			screen.start(screenWidth, screenHeight, this.variant);
			scene.phase = screen.getState();
		}
	}

	private void drawIntro() {
		// Stage 0 clears to white and starts the timer; stage 1 centers the logo and ends the
		// intro on its first draw when the cached logo is this canvas's own, otherwise after 1500
		// ms; stage 2 only marks it drawn.
		switch (introStage) {
			case 0 :
				currentGraphics.setColor(0xffffff);
				currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
				stageStartTime = System.currentTimeMillis();
				break;
			case 1 :
				if (cachedLogo == null) {
					cachedLogo = logoImage;
				}
				currentGraphics.setClip(0, 0, screenWidth, screenHeight);
				currentGraphics.setColor(0xffffff);
				currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
				currentGraphics.drawImage(cachedLogo, screenWidth / 2,
						screenHeight / 2, 3);
				if (cachedLogo == logoImage) {
					introDone = true;
					introDrawn = true;
				}
				if (1500L < System.currentTimeMillis() - stageStartTime) {
					stageStartTime = System.currentTimeMillis();
					introDone = true;
					introDrawn = true;
				}
				break;
			case 2 :
				stageStartTime = System.currentTimeMillis();
				introDrawn = true;
		}
	}

}
