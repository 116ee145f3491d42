/*
 * Runs one Sudoku game screen. start picks the mode and difficulty, then either restores a saved
 * game or reads a puzzle from a packed resource file, loads the fonts and moves state to 4
 * (playing). While playing, each handleKey call advances the play timer, moves the cursor, enters
 * pen or pencil digits with row, column and box checks, keeps a one-step undo copy and runs the
 * time-limit pages. render draws the timer, the board and any win or time page. The board, timer,
 * pen mode and difficulty sit in public static fields; the dirty fields tell the caller which
 * rectangle to repaint.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SudokuScreen implements SudokuView {
    /**
     * Rectangle to repaint, set by setFullDirtyRect (whole screen) or setDirtyRect (timer strip)
     * and read through the getters; render compares it with the screen size to decide whether to
     * redraw the board.
     */
    public int dirtyX, dirtyY, dirtyWidth, dirtyHeight;
    public boolean dirty;
    /**
     * One int per cell, index row * 9 + col. Low bits come from digitMasks; 0x0400 marks a given,
     * 0x0800 a pen entry and 0x1000 pencil marks. A cell holding 0x1000 with no digit bits is a
     * cleared cell.
     */
    public static int[] cells;
    /**
     * Play time in milliseconds; startTime is kept equal to now minus this value, so the two stay
     * in step across pauses and resumes.
     */
    public static long elapsedMillis = 0;
    /**
     * True means pen entry and false means pencil marks; it also selects soft key pair 5/4 or 6/4.
     */
    public static boolean penMode = true;
    private boolean savedPenMode = true;
    /**
     * Index 0 to 2 into puzzleFiles and puzzleCounts.
     */
    public static int difficulty = 0;
    public static int mode = 0;
    /**
     * Per difficulty, the index of the next puzzle to read from its file; it wraps to 0 when
     * readPuzzle runs past the file's count.
     */
    public static int[] puzzleCounts = new int[3];
    private final String[] puzzleFiles = {
            "/easy.bin",
            "/medium.bin",
            "/difficult.bin"};
    private int cursorCol = 0, cursorRow = 0;
    private int savedCursorCol, savedCursorRow;
    /**
     * Counts down once per handled key or tick while positive; odd values draw the red highlight.
     * Set to 4 on a refused entry, it is 3 after that same call, then 2, 1, 0, so the red shows
     * twice. It can go below zero; every check uses 0 < flashCount.
     */
    private int flashCount = 0;
    /**
     * Slot 0 is the row, 1 the column and 2 the box; each holds the index of the clashing cell, or
     * -1.
     */
    private int[] conflictCells = new int[3];
    /**
     * One bit per digit, indexed by the digit itself. None of these bits overlap the 0x1c00 flag
     * bits, so masking with ~0x1c00 leaves only digit bits.
     */
    private final int[] digitMasks = {
            0x0000, // 0: unused
            0x0001, // 1
            0x0004, // 2
            0x0008, // 3
            0x0010, // 4
            0x0020, // 5
            0x0040, // 6
            0x0080, // 7
            0x0100, // 8
            0x0200 // 9
    };
    private boolean paused;
    private boolean timerHidden;
    private boolean solved;
    private boolean timedOut;
    /**
     * Undo copy of cells, written by saveState before each change and copied back by restoreState.
     */
    private int[] savedCells;
    private BitmapFont penFont;
    private BitmapFont pencilFont;
    private long startTime;
    private int screenWidth, screenHeight;
    /**
     * Time-limit tier; tier 0 ends at 10 minutes, 1 at 20 and 2 at 30, and higher tiers have no
     * limit.
     */
    private int timeLevel;
    /**
     * Key events seen since the time page appeared; the first five are ignored.
     */
    private int pageTicks;
    private int unlockIndex;
    /**
     * Progress through a fixed key sequence; finishing it marks the puzzle solved.
     */
    private int[] unlockSequence = {42, 53, 54, 42, 35};
    private int[] unlockInput = new int[unlockSequence.length];
    /**
     * Last key fed to the unlock check, so a repeated key counts only once.
     */
    private int lastKey;
    /**
     * Set to 0 and 1 while starting, 3 and then 4 once playing, and 5 after the win page is
     * confirmed.
     */
    private int state = 0;
    private int timeIndex;
    /**
     * A second fixed key sequence; finishing it moves the clock up to the current tier's limit.
     */
    private int[] timeSequence = {42, 54, 53, 42, 35};
    private int[] timeInput = new int[timeSequence.length];
    private int lastTimeKey;
    /**
     * Raised on every moveCursor call and reset to 0 by each key that moves or edits.
     */
    private int idleTicks;
    /**
     * Per-digit counts used by the row, column and box checks in duplicate mode; each check zeroes
     * them before scanning.
     */
    private int[] unitCounts = new int[9];
    /**
     * Plain digit grid (0 for empty) rebuilt by buildValueGrid and reused by every check.
     */
    private int[] valueGrid = new int[81];

    public final int getState() {
        return this.state;
    }

    /**
     * Mode 0 resumes a saved game; modes 1, 2 and 3 record any pending result and start a new
     * puzzle at difficulty 0, 1 or 2; mode 5 hides the timer at difficulty 0 and loads no puzzle.
     * Other modes keep the current difficulty and timer setting.
     */
    public final void start(int screenWidth, int screenHeight, int mode) {
        this.state = 0;
        // initialize after starting screen
        MenuScreen.setSoftKeys(-1, -1);
        // show loading
        this.state = 1;
        MenuScreen.flushCanvas();
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        switch (mode) {
        case 0:
            this.timerHidden = false;
            break;
        case 1:
            this.timerHidden = false;
            // recordResult returns false when slot 1 holds no score, so the record is saved only
            // if a result was written.
            if (recordResult()) {
                GMIDlet.saveRecord(1);
            }
            difficulty = 0;
            break;
        case 2:
            this.timerHidden = false;
            if (recordResult()) {
                GMIDlet.saveRecord(1);
            }
            difficulty = 1;
            break;
        case 3:
            this.timerHidden = false;
            if (recordResult()) {
                GMIDlet.saveRecord(1);
            }
            difficulty = 2;
            break;
        case 5:
            difficulty = 0;
            this.timerHidden = true;
            break;
        }
        SudokuScreen.mode = mode;

        MenuScreen.flushCanvas();

        this.paused = false;
        this.timedOut = false;
        this.pageTicks = 0;
        // Saves record 1, then restores record 3 to bring back the board and clock.
        if (0 == mode) {
            // show loading
            this.state = 1;
            // restore game
            GMIDlet.saveRecord(1);
            GMIDlet.loadRecord(3);
            // load fonts
            this.loadFonts();
            // resume game
            this.state = 3;
            this.syncStartTime();
            // timeLevel gains one for each 10-minute mark already passed; with 25 minutes elapsed
            // it gains 2, so the next limit checked is the 30-minute one.
            if (10 * 60 * 1000 < elapsedMillis) {
                timeLevel++;
            }
            if (20 * 60 * 1000 < elapsedMillis) {
                timeLevel++;
            }
            if (30 * 60 * 1000 < elapsedMillis) {
                timeLevel++;
            }
            // init game
            this.state = 4;
            this.setFullDirtyRect();
        } else {
            // show loading
            this.state = 1;
            if (false == timerHidden) {
                this.loadPuzzle();
            }
            // load fonts
            this.loadFonts();
            // resume game
            this.state = 3;
            // A new puzzle's clock counts from now.
            this.startTime = System.currentTimeMillis();
            // init game
            this.state = 4;
            this.setFullDirtyRect();
        }

        // The undo buffer is sized after cells is set, and saveState fills it with the starting
        // board so an early undo has something to restore.
        this.savedCells = new int[SudokuScreen.cells.length];
        this.saveState();
        if (false == timerHidden) {
            if (!SudokuScreen.penMode) {
                MenuScreen.setSoftKeys(6, 4);
            } else {
                MenuScreen.setSoftKeys(5, 4);
            }
        }
    }

    /**
     * False while starting or resuming (states 0 and 3), after a win and while the time page is
     * shown.
     */
    public final boolean isInteractive() {
        return !this.timedOut && !this.solved &&
               3 != this.state &&
               0 != this.state;
    }

    /**
     * Keys only request a full redraw while paused or outside state 4. In state 4 a hidden timer
     * ignores keys, the time page and win page take keys first, and otherwise the key drives play.
     */
    public final void handleKey(int key) {
        if (this.paused) {
            this.setFullDirtyRect();
            return;
        }
        switch (this.state) {
        case 0:
            this.setFullDirtyRect();
            return;
        case 1:
            this.setFullDirtyRect();
            return;
        case 2:
            return;
        case 3:
            this.setFullDirtyRect();
            return;
        case 4:
            if (this.timerHidden) {
                return;
            }
            // While the time page is up, keys go only to it; the clock is not advanced.
            if (this.timedOut) {
                this.handleTimePageKey(key);
                this.setFullDirtyRect();
                return;
            } else {
                if (this.solved) {
                    // The win page scrolls with the key; the left soft key, FIRE or 5 confirm it
                    // and move state to 5.
                    SudokuScreen.forwardKey(key);
                    if (GameCanvas.softKeyLeft == key || Canvas.FIRE == key || Canvas.KEY_NUM5 == key) {
                        // show idle
                        this.state = 5;
                        // The slot is zeroed right after, so later recordResult calls return
                        // false without updating it.
                        this.recordResult();
                        GMIDlet.slotScores[1] = 0;
                        GMIDlet.saveRecord(1);
                    }
                    this.setFullDirtyRect();
                    return;
                }

                // updateTimer runs first and sets the dirty rectangle to the timer strip; later
                // steps can widen it to the whole screen.
                this.updateTimer();

                // Both handlers see every key: moveCursor reacts to arrows and FIRE, applyKey to
                // digits, 0 and star.
                this.moveCursor(key);
                this.applyKey(key);

                // penMode picks pen (true) or pencil (false) entry in enterDigit, and it
                // selects the soft key labels.
                if (GameCanvas.softKeyLeft == key) {
                    this.idleTicks = 0;
                    if (SudokuScreen.penMode) {
                        SudokuScreen.penMode = false;
                        MenuScreen.setSoftKeys(6, 4);
                    } else {
                        SudokuScreen.penMode = true;
                        MenuScreen.setSoftKeys(5, 4);
                    }
                }

                // handle time limit
                this.handleTimeLimit(key);

                // A real key, or a flash still running, forces a full redraw and steps the flash
                // down. A zero key with no flash leaves only the timer strip dirty, so render
                // redraws the timer but not the board.
                if (0 != key || 0 < this.flashCount) {
                    --this.flashCount;
                    this.setFullDirtyRect();
                }

                // Each new key is compared with the element at unlockIndex; a match advances, a
                // mismatch resets to 0 without checking the key against the first element again.
                if (this.lastKey != key && 0 != key) {
                    this.lastKey = key;
                    this.unlockInput[this.unlockIndex] = key;
                    if (this.unlockInput[this.unlockIndex] == this.unlockSequence[this.unlockIndex]) {
                        ++this.unlockIndex;
                        if (this.unlockIndex >= this.unlockSequence.length) {
                            this.unlockIndex = 0;
                            this.solved = true;
                            SudokuScreen.showWinPage();
                            MenuScreen.setSoftKeys(0, -1);
                        }
                    } else {
                        this.unlockIndex = 0;
                    }
                }
                return;
            }
        case 5:
            this.setFullDirtyRect();
            return;
        }
    }

    /**
     * While paused or in states 0 to 3 only the background is drawn. In state 4 the timer is drawn
     * on every call, but the background and board only when the dirty rectangle covers the whole
     * screen; the win and time pages draw the board every time.
     */
    public final void render() {
        if (this.paused) {
            MenuScreen.drawTiledBackground();
            return;
        }
        if (this.state != 4) {
            MenuScreen.drawTiledBackground();
        }
        if (this.paused) {
            return;
        }
        switch (this.state) {
        case 0:
        case 1:
        case 2:
        case 3:
            return;
        case 4:
            if (this.dirtyWidth == this.screenWidth &&
                this.dirtyHeight == this.screenHeight) {
                MenuScreen.drawTiledBackground();
            }
            if (this.solved) {
                this.drawTimer();
                this.drawBoard();
                this.drawWinPage();
                return;
            }
            if (this.timedOut) {
                this.drawTimer();
                this.drawBoard();
                this.drawTimePage();
                return;
            }

            this.drawTimer();

            if (this.dirtyWidth == this.screenWidth &&
                this.dirtyHeight == this.screenHeight) {
                this.drawBoard();
            }
            return;
        }
    }

    /**
     * Nothing is saved while the timer is hidden; otherwise records 1 and 3 are written, in that
     * order.
     */
    public final void saveGame() {
        if (false == this.timerHidden) {
            GMIDlet.saveRecord(1);
            GMIDlet.saveRecord(3);
        }
    }

    public final void pause() {
        this.paused = true;
    }

    /**
     * Resyncing startTime keeps the paused span out of play time, since elapsedMillis only moves
     * inside updateTimer. Soft keys are set again to match whichever page or mode is showing.
     */
    public final void resume() {
        this.setFullDirtyRect();
        this.syncStartTime();
        this.paused = false;
        if (this.solved || this.timedOut) {
            MenuScreen.setSoftKeys(0, -1);
        } else if (this.timerHidden) {
            MenuScreen.setSoftKeys(0, 1);
        } else if (!SudokuScreen.penMode) {
            MenuScreen.setSoftKeys(6, 4);
        } else {
            MenuScreen.setSoftKeys(5, 4);
        }
    }

    /**
     * Reads puzzle puzzleCounts[difficulty] and advances that count. For easy puzzles a count of 0
     * becomes 1, so puzzle 0 is read only after a wrap: when the read fails past the file's end,
     * the count is reset to 0, puzzle 0 is read and the count becomes 1.
     */
    private void loadPuzzle () {
        if (0 == SudokuScreen.difficulty) {
            if (0 == SudokuScreen.puzzleCounts[SudokuScreen.difficulty]) {
                ++SudokuScreen.puzzleCounts[SudokuScreen.difficulty];
            }
        }
        byte[] initials = readPuzzle(puzzleFiles[SudokuScreen.difficulty], SudokuScreen.puzzleCounts[SudokuScreen.difficulty]);
        if (null == initials) {
            SudokuScreen.puzzleCounts[SudokuScreen.difficulty] = 0;
            initials = readPuzzle(puzzleFiles[SudokuScreen.difficulty], SudokuScreen.puzzleCounts[SudokuScreen.difficulty]);
        }
        ++SudokuScreen.puzzleCounts[SudokuScreen.difficulty];
        // Givens are set from the 81 read values; a zero value leaves its cell at 0 (empty).
        SudokuScreen.cells = new int[initials.length];
        for (int i = 0; i < 81; ++i) {
            setGiven(i, initials[i]);
        }
    }

    /**
     * Memory is freed before and after loading, and any exception is swallowed, so a failed load
     * leaves the font fields as far as they were set.
     */
    private void loadFonts() {
        try {
            System.gc();
            Thread.yield();
            MenuScreen.flushCanvas();
            // pen-font
            byte[][] data = {
                    {
                            (byte) 0xff, (byte) 0xff, (byte) 0xff,
                            (byte) 0x00, (byte) 0x00, (byte) 0x00,
                            (byte) 0x55, (byte) 0xc2, (byte) 0xd3, (byte) 0x7e},
                    {
                            (byte) 0xff, (byte) 0xff, (byte) 0xff,
                            (byte) 0x00, (byte) 0x99, (byte) 0x00,
                            (byte) 0xf5, (byte) 0x41, (byte) 0xe2, (byte) 0x2d},
                    {
                            (byte) 0xff, (byte) 0xff, (byte) 0xff,
                            (byte) 0x00, (byte) 0x00, (byte) 0xff,
                            (byte) 0x78, (byte) 0xc0, (byte) 0x3c, (byte) 0xf3},
                    {
                            (byte) 0xff, (byte) 0xff, (byte) 0xff,
                            (byte) 0xff, (byte) 0x00, (byte) 0x00,
                            (byte) 0xeb, (byte) 0x5a, (byte) 0xe7, (byte) 0x93}};
            // The pen font is built from four rows of bytes; drawCellValues picks frames 0 to 3
            // from it.
            penFont = new BitmapFont(data);
            this.penFont.load("/pen-font.png", "/pen-font.txt");
            // pencil-font
            this.pencilFont = new BitmapFont();
            this.pencilFont.load("/pencil-font.png", "/pencil-font.txt");
            MenuScreen.flushCanvas();
            MenuScreen.flushCanvas();
            System.gc();
            Thread.yield();
        } catch (Exception e) {
        }
    }

    // cell manipulation
    private void setGiven(int index, int digit) {
        // Zero means an empty square and is skipped; a given gets its digit bit plus 0x0400, which
        // every edit checks before changing the cell.
        if (0 != digit) {
            cells[index] = digitMasks[digit] | 0x0400;
        }
    }

    /**
     * Returns false for a given. Otherwise the cell becomes 0x1000: nonzero, yet counted empty by
     * isBoardFull and buildValueGrid because neither the given nor the pen flag is set.
     */
    private boolean clearCell(int index) {
        // cannot modify a given
        if ((cells[index] & 0x0400) != 0) {
            return false;
        }

        // save current state before modifying
        this.saveState();

        cells[index] = 0x1000;

        return true;
    }

    /**
     * Returns false when the entry is refused. Pen mode rejects givens and placements that clash
     * with a given or pen digit; pencil mode rejects givens and a seventh mark. An accepted change
     * is preceded by saveState, so star undoes it, and is followed by a win check.
     */
    private boolean enterDigit(int index, int digit) {
        if (SudokuScreen.penMode) {
            // normal drawing a pen. (validation, given protection)

            // cannot modify a given
            if ((cells[index] & 0x0400) != 0) {
                return false;
            }

            // check no conflict exists
            if (!isValidPlacement(index % 9, index / 9, digit)) {
                // The four-step flash shows both the cursor cell and the clashing cells recorded
                // in conflictCells.
                this.flashCount = 4;
                return false;
            }

            // save current state before modifying
            this.saveState();

            // toggle: if same digit pressed again, clear the cell
            if (0 != (cells[index] & digitMasks[digit]) &&
                0 != (cells[index] & 0x0800)) {
                // Pressing the cell's own pen digit again empties it; any other digit replaces the
                // whole cell, dropping pencil marks.
                cells[index] = 0x1000;
            } else {
                cells[index] = digitMasks[digit] | 0x0800;
            }
        } else {
            // pencil mode. (no validation)

            // cannot modify a given
            if ((cells[index] & 0x0400) != 0) {
                this.flashCount = 4;
                return false;
            }

            // count the other pencil marks already in the cell
            int count = 0;
            // If the pressed digit is already marked, count is reset to 0 so removing a mark is
            // never blocked. With marks 1 to 6 present, pressing 7 gives count 6 and is refused,
            // while pressing 3 gives 0 and removes it.
            for (int i = 1; i <= 9; i++) {
                // check any digit
                if ((cells[index] & ~0x1c00 & digitMasks[i]) != 0) {
                    if (i == digit) {
                        count = 0;
                        break;
                    }
                    ++count;
                }
            }
            if (6 <= count) {
                return false;
            }

            // save current state before modifying
            this.saveState();

            // toggle: if same digit pressed again, remove the mark
            if (0 != (cells[index] & digitMasks[digit])) {
                cells[index] &= ~digitMasks[digit];
                cells[index] &= ~0x0800;
                cells[index] |= 0x1000;
            } else {
                cells[index] |= digitMasks[digit];
                cells[index] &= ~0x0800;
                cells[index] |= 0x1000;
            }
        }

        // Runs after each accepted edit, in pencil mode too; a win needs every cell given or
        // pen-filled and no repeated digit in any unit.
        if (this.isBoardFull()) {
            this.solved = true;
            SudokuScreen.showWinPage();
            MenuScreen.setSoftKeys(0, -1);
        }

        return true;
    }

    /**
     * Givens use pen frame 2, pen digits frame 0, or frame 1 under the cursor; on odd flash steps
     * a cell listed in conflictCells uses frame 3. Pencil marks fill a 3 by 3 layout in digit
     * order: the 5th mark sits at column 1, row 1, drawn at left + 6, top + 9.
     */
    private void drawCellValues(int index, int left, int top, int col, int row) {
        int count = 0;
        if (cells[index] != 0) {
            for (int i = 1; i <= 9; i++) {
                // check any digit
                if ((cells[index] & ~0x1c00 & digitMasks[i]) != 0) {
                    if ((cells[index] & 0x0400) != 0) {
                        if (0 < this.flashCount && this.flashCount % 2 == 1) {
                            if (conflictCells[0] == index ||
                                conflictCells[1] == index ||
                                conflictCells[2] == index) {
                                this.penFont.setFrame(3);
                            } else {
                                this.penFont.setFrame(2);
                            }
                        } else {
                            this.penFont.setFrame(2);
                        }
                        penFont.drawString(String.valueOf(i), left + 5 + 1, top + 5 + 1, Graphics.HCENTER | Graphics.VCENTER);
                    } else if ((cells[index] & 0x0800) != 0) {
                        if (0 < this.flashCount && this.flashCount % 2 == 1) {
                            if (conflictCells[0] == index ||
                                conflictCells[1] == index ||
                                conflictCells[2] == index) {
                                this.penFont.setFrame(3);
                            } else {
                                this.penFont.setFrame(0);
                            }
                        } else if (this.cursorCol == col && this.cursorRow == row) {
                            this.penFont.setFrame(1);
                        } else {
                            this.penFont.setFrame(0);
                        }
                        penFont.drawString(String.valueOf(i), left + 5 + 1, top + 5 + 1, Graphics.HCENTER | Graphics.VCENTER);
                    } else if ((cells[index] & 0x1000) != 0) {
                        ++count;
                        pencilFont.drawString(String.valueOf(i), left + ((count - 1) % 3) * 4 + 2, top + 1 + ((count - 1) / 3) * 6 + 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
        }
    }

    /**
     * Clipped to the 11 by 11 cell. The cursor cell alternates red and the highlight color while
     * flashing; cells sharing the cursor's row, column or 3 by 3 box get the highlight colors, all
     * others the plain colors.
     */
    private void drawCellBackground(int left, int top, int col, int row) {
        Graphics g = GameCanvas.currentGraphics;
        g.setClip(left, top, 10 + 1, 10 + 1);
        if (0 < this.flashCount && this.cursorCol == col && this.cursorRow == row) {
            if (this.flashCount % 2 == 1) {
                g.setColor(0x00ff0000);
                g.fillRoundRect(left, top, 10 + 1,
                                10 + 1, 3, 3);
            } else {
                g.setColor(0x00ffc5ff);
                g.fillRoundRect(left, top, 10 + 1,
                                10 + 1, 3, 3);
                g.setColor(0x00d0a8d0);
                g.drawRect(left, top, 10, 10);
            }
        } else if (this.cursorCol == col || this.cursorRow == row) {
            g.setColor(0x00ffc5ff);
            g.fillRoundRect(left, top, 10 + 1, 10 + 1, 3, 3);
            g.setColor(0x00d0a8d0);
            g.drawRect(left, top, 10, 10);
        } else if (this.cursorCol / 3 == col / 3 &&
                   this.cursorRow / 3 == row / 3) {
            g.setColor(0x00ffc5ff);
            g.fillRoundRect(left, top, 10 + 1, 10 + 1, 3, 3);
            g.setColor(0x00d0a8d0);
            g.drawRect(left, top, 10, 10);
        } else {
            g.setColor(0x00c2e2f3);
            g.fillRoundRect(left, top, 10 + 1, 10 + 1, 3, 3);
            g.setColor(0x0096adb9);
            g.drawRect(left, top, 10, 10);
        }
    }

    /**
     * Cells step 11 pixels, with 1 extra pixel after every third column and row as box gaps;
     * backgrounds are drawn before digits and the cursor last, so the cursor sits on top.
     */
    private void drawBoard() {
        int left, top;
        left = 13;
        top = 2;
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                // draw cell background
                drawCellBackground(left, top, col, row);

                // draw digit values
                drawCellValues(row * 9 + col, left, top, col, row);

                left += 10 + 1;
                if ((col + 1) % 3 == 0) {
                    ++left;
                }
            }

            // reset for next line
            left = 13;
            top += 10 + 1;
            if ((row + 1) % 3 == 0) {
                ++top;
            }
        }

        // draw cursor
        int cursorLeft = 13 + cursorCol * 11 + cursorCol / 3 * 1;
        int cursorTop = 2 + cursorRow * 11 + cursorRow / 3 * 1;

        GameCanvas.currentGraphics.setClip(cursorLeft - 1, cursorTop - 1,
                        20, 20);
        GameCanvas.currentGraphics.setColor(0x00ff49ff);
        GameCanvas.currentGraphics.drawRect(cursorLeft - 1, cursorTop - 1,
                        10 + 1 + 1, 10 + 1 + 1);
        GameCanvas.currentGraphics.drawRect(cursorLeft, cursorTop,
                        10, 10);
    }

    private void drawTimer() {
        if (!this.timerHidden) {
            MenuScreen.drawLabel(SudokuScreen.formatTime(), this.screenWidth / 2, this.screenHeight - 16, " 0:00:00", true);
        }
    }

    /**
     * File layout: one count byte, then 41 bytes per puzzle, each byte holding two 4-bit cell
     * values. Read errors are caught here and give null.
     */
    private byte[] readPuzzle(String path, int index) {
        byte[] initials = null;
        InputStream resource = null;
        DataInputStream dataInput = null;
        try {
            initials = new byte[81];
            resource = this.getClass().getResourceAsStream(path);
            dataInput = new DataInputStream(resource);
            // get total puzzles number
            byte count = dataInput.readByte();
            if (count <= index) {
                throw new Exception("too much index");
            }
            // Skips whole 41-byte puzzles after the count byte to reach the requested one.
            dataInput.skip(index * 41);
            for (int i = 0; i < 41; ++i) {
                // every byte holds two 4-bit cell values
                byte values = dataInput.readByte();
                initials[i * 2] = (byte) ((values >> 4) & 0x000f);
                // 41 bytes hold 82 nibbles; for i = 40 the high nibble fills cell 80 and the low
                // nibble is dropped.
                if (i * 2 + 1 < 81) {
                    initials[i * 2 + 1] = (byte) (values & 0x000f);
                }
            }
        } catch(Exception e) {
            initials = null;
        } finally {
            try {
                if(resource != null) {
                    resource.close();
                }

                if(dataInput != null) {
                    dataInput.close();
                }
            } catch(Exception e) {
            }
        }
        return initials;
    }

    /**
     * Returns false as soon as a cell lacks both the given and pen flags; only a fully filled
     * board is checked against the rules.
     */
    private boolean isBoardFull() {
        for (int i = 0; i < cells.length; i++) {
            if (0 == (cells[i] & (0x0400 | 0x0800))) {
                return false;
            }
        }
        return isSolved();
    }

    /**
     * With skipIndex -1 it returns false when any digit repeats in the row. Otherwise it returns
     * false when a cell other than skipIndex holds digit, storing that cell in conflictCells[0].
     * Zeros are empty and never counted.
     */
    private boolean isRowValid(int[] grid, int row, int skipIndex, int digit) {
        this.conflictCells[0] = -1;
        if (skipIndex == -1) {
            // Reset the seen array
            for (int i = 0; i < 9; i++) {
                this.unitCounts[i] = 0;
            }
        }

        for (int col = 0; col < 9; col++) {
            int index = row * 9 + col;
            if (grid[index] > 0 && 10 > grid[index]) {
                if (skipIndex == -1) {
                    // Check for duplicates
                    ++this.unitCounts[grid[index] - 1];
                    if (2 <= this.unitCounts[grid[index] - 1]) {
                        return false;
                    }
                } else {
                    if (skipIndex != index) {
                        if (digit == grid[index]) {
                            this.conflictCells[0] = index;
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Same two modes as isRowValid, scanning one column and using conflictCells[1].
     */
    private boolean isColumnValid(int[] grid, int col, int skipIndex, int digit) {
        this.conflictCells[1] = -1;
        if (skipIndex == -1) {
            // Reset the seen array
            for (int i = 0; i < 9; i++) {
                this.unitCounts[i] = 0;
            }
        }

        for (int row = 0; row < 9; row++) {
            int index = row * 9 + col;
            if (grid[index] > 0 && 10 > grid[index]) {
                if (skipIndex == -1) {
                    // Check for duplicates
                    ++this.unitCounts[grid[index] - 1];
                    if (2 <= this.unitCounts[grid[index] - 1]) {
                        return false;
                    }
                } else {
                    if (skipIndex != index) {
                        if (digit == grid[index]) {
                            this.conflictCells[1] = index;
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Same two modes as isRowValid over one 3 by 3 box, using conflictCells[2]; startCol and
     * startRow count boxes, so box (1, 2) begins at index 6 * 9 + 3 = 57.
     */
    private boolean isBoxValid(int[] grid, int startCol, int startRow, int skipIndex, int digit) {
        this.conflictCells[2] = -1;
        if (skipIndex == -1) {
            // Reset the seen array
            for (int i = 0; i < 9; i++) {
                this.unitCounts[i] = 0;
            }
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                int index = (startRow * 3 + row) * 9 + (startCol * 3 + col);
                if (grid[index] > 0 && 10 > grid[index]) {
                    if (skipIndex == -1) {
                        // Check for duplicates
                        ++this.unitCounts[grid[index] - 1];
                        if (2 <= this.unitCounts[grid[index] - 1]) {
                            return false;
                        }
                    } else {
                        if (skipIndex != index) {
                            if (digit == grid[index]) {
                                this.conflictCells[2] = index;
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Given and pen cells map to their lowest set digit; pencil-only and empty cells map to 0, so
     * pencil marks never cause conflicts. The returned array is the shared valueGrid field.
     */
    private int[] buildValueGrid() {
        for (int i = 0; i < 81; i++) {
            if ((cells[i] & (0x0400 | 0x0800)) != 0) {
                for (int j = 1; j <= 9; j++) {
                    if ((cells[i] & ~0x1c00 & digitMasks[j]) != 0) {
                        this.valueGrid[i] = j;
                        break;
                    }
                }
            } else {
                this.valueGrid[i] = 0;
            }
        }
        return this.valueGrid;
    }

    /**
     * All three checks run even after one fails, so each conflictCells slot is refreshed to the
     * clashing cell or -1.
     */
    private boolean isValidPlacement(int col, int row, int digit) {
        boolean valid = true;
        int[] grid = this.buildValueGrid();
        // temporarily place the digit for validation
        int index = row * 9 + col;
        grid[index] = digit;

        if (!this.isBoxValid(grid, col / 3, row / 3, index, digit)) {
            valid = false;
        }
        if (!this.isColumnValid(grid, col, index, digit)) {
            valid = false;
        }
        if (!this.isRowValid(grid, row, index, digit)) {
            valid = false;
        }
        return valid;
    }

    /**
     * Returns false on the first box, column or row with a repeated digit; empty cells are
     * ignored, so completeness comes from isBoardFull's fill check.
     */
    private boolean isSolved() {
        int[] grid = this.buildValueGrid();
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                if (!this.isBoxValid(grid, col / 3, row / 3, -1, -1)) {
                    return false;
                }
                if (!this.isColumnValid(grid, col, -1, -1)) {
                    return false;
                }
                if (!this.isRowValid(grid, row, -1, -1)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Arrow keys move the cursor one cell and wrap around the edges, for example LEFT at column 0
     * goes to column 8.
     */
    private void moveCursor(int key) {
        this.idleTicks += 1;
        switch(key) {
        case Canvas.LEFT:
            this.idleTicks = 0;
            --this.cursorCol;
            if (this.cursorCol < 0) {
                this.cursorCol = 8;
            }
            return;
        case Canvas.RIGHT:
            this.idleTicks = 0;
            ++this.cursorCol;
            if (9 <= this.cursorCol) {
                this.cursorCol = 0;
            }
            return;
        case Canvas.UP:
            this.idleTicks = 0;
            --this.cursorRow;
            if (this.cursorRow < 0) {
                this.cursorRow = 8;
            }
            return;
        case Canvas.DOWN:
            this.idleTicks = 0;
            ++this.cursorRow;
            if (9 <= this.cursorRow) {
                this.cursorRow = 0;
            }
            return;
        case Canvas.FIRE:
            this.idleTicks = 0;
            return;
        }
    }

    /**
     * Digits 1 to 9 enter at the cursor, 0 clears the cell and star restores the undo copy; the
     * results of enterDigit and clearCell are not used.
     */
    private void applyKey(int key) {
        int index = this.cursorRow * 9 + this.cursorCol;
        switch(key) {
        case Canvas.KEY_NUM1:
            this.idleTicks = 0;
            this.enterDigit(index, 1);
            return;
        case Canvas.KEY_NUM2:
            this.idleTicks = 0;
            this.enterDigit(index, 2);
            return;
        case Canvas.KEY_NUM3:
            this.idleTicks = 0;
            this.enterDigit(index, 3);
            return;
        case Canvas.KEY_NUM4:
            this.idleTicks = 0;
            this.enterDigit(index, 4);
            return;
        case Canvas.KEY_NUM5:
            this.idleTicks = 0;
            this.enterDigit(index, 5);
            return;
        case Canvas.KEY_NUM6:
            this.idleTicks = 0;
            this.enterDigit(index, 6);
            return;
        case Canvas.KEY_NUM7:
            this.idleTicks = 0;
            this.enterDigit(index, 7);
            return;
        case Canvas.KEY_NUM8:
            this.idleTicks = 0;
            this.enterDigit(index, 8);
            return;
        case Canvas.KEY_NUM9:
            this.idleTicks = 0;
            this.enterDigit(index, 9);
            return;
        case Canvas.KEY_NUM0:
            this.idleTicks = 0;
            this.clearCell(index);
            return;
        case Canvas.KEY_STAR:
            this.idleTicks = 0;
            this.restoreState();
            return;
        }
    }

    /**
     * Hours are not padded, minutes and seconds are: 3,725,000 ms gives 1 hour, 2 minutes and 5
     * seconds, shown as 1:02:05.
     */
    private static String formatTime() {
        // convert millisecond to hour, minute, second
        long hour = SudokuScreen.elapsedMillis / (60 * 60 * 1000);
        long minute = (SudokuScreen.elapsedMillis - (60 * 60 * 1000) * hour) / (60 * 1000);
        long second = (SudokuScreen.elapsedMillis - ((60 * 60 * 1000) * hour + (60 * 1000) * minute)) / 1000;

        return new StringBuffer()
                   .append(hour).append(":")
                   .append(10 <= minute ? String.valueOf(minute) : new StringBuffer().append("0").append(minute).toString()).append(":")
                   .append(10 <= second ? String.valueOf(second) : new StringBuffer().append("0").append(second).toString()).toString();
    }

    private static long previousElapsed;
    private void updateTimer() {
        SudokuScreen.previousElapsed = SudokuScreen.elapsedMillis;
        SudokuScreen.elapsedMillis = System.currentTimeMillis() - this.startTime;
        // For example, with 5000 ms before and 9000 ms now, startTime moves forward 4000 ms and
        // elapsedMillis stays at 5000.
        if (SudokuScreen.elapsedMillis - SudokuScreen.previousElapsed > 1000) {
            // a jump of more than a second is not counted as play time
            this.startTime += SudokuScreen.elapsedMillis - SudokuScreen.previousElapsed;
            SudokuScreen.elapsedMillis = SudokuScreen.previousElapsed;
        }
        // adjust dirty rect to timer position
        setDirtyRect(this.screenWidth / 2 - MenuScreen.smallFont.stringWidth("X 0:00:00 X") / 2,
                     this.screenHeight - 16 - 3,
                     MenuScreen.smallFont.stringWidth("X 0:00:00 X"),
                     MenuScreen.smallFont.getHeight() + 3);
    }

    private void syncStartTime() {
        this.startTime = System.currentTimeMillis() - SudokuScreen.elapsedMillis;
    }

    private static void showWinPage() {
        MenuScreen.setSoftKeys(0, -1);
        MenuScreen.setPages(GMIDlet.texts[23][0], true);
    }

    private static void forwardKey(int key) {
        MenuScreen.scrollPage(key);
    }

    private void drawWinPage() {
        MenuScreen.drawPagePanel(this.screenHeight - (31 + 1));
    }

    private void showTimePage() {
        MenuScreen.setSoftKeys(0, -1);
        MenuScreen.setPages(GMIDlet.texts[26][this.timeLevel], true);
    }

    /**
     * Feeds each new key into the time sequence, then sets timedOut once elapsedMillis passes the
     * current tier's limit. On time-out it shows the current tier's page and then raises
     * timeLevel, so the next limit is 10 minutes later.
     */
    private void handleTimeLimit(int key) {
        // check and update time limit state
        if (this.lastTimeKey != key && 0 != key) {
            this.lastTimeKey = key;
            this.timeInput[this.timeIndex] = key;
            if (this.timeInput[this.timeIndex] == this.timeSequence[this.timeIndex]) {
                ++this.timeIndex;
                if (this.timeIndex >= this.timeSequence.length) {
                    this.timeIndex = 0;
                    // The clock is set to exactly the limit, so the strict comparison below does
                    // not fire until more time has passed.
                    if (0 == this.timeLevel) {
                        SudokuScreen.elapsedMillis = 10 * 60 * 1000;
                    }
                    if (1 == this.timeLevel) {
                        SudokuScreen.elapsedMillis = 20 * 60 * 1000;
                    }
                    if (2 == this.timeLevel) {
                        SudokuScreen.elapsedMillis = 30 * 60 * 1000;
                    }
                    this.syncStartTime();
                }
            } else {
                this.timeIndex = 0;
            }
        }
        // time limit
        if (0 == this.timeLevel &&
            10 * 60 * 1000 < SudokuScreen.elapsedMillis) {
            this.timedOut = true;
        }
        if (1 == this.timeLevel &&
            20 * 60 * 1000 < SudokuScreen.elapsedMillis) {
            this.timedOut = true;
        }
        if (2 == this.timeLevel &&
            30 * 60 * 1000 < SudokuScreen.elapsedMillis) {
            this.timedOut = true;
        }
        if (this.timedOut) {
            this.showTimePage();
            ++this.timeLevel;
        }
    }

    /**
     * The first five key events after the page appears are ignored, so a key arriving just after
     * the time-out does not dismiss it. Then the left soft key, FIRE or 5 close the page and
     * restart the clock from the frozen elapsedMillis.
     */
    private void handleTimePageKey(int key) {
        ++this.pageTicks;
        if (this.pageTicks < 6) {
            return;
        }
        MenuScreen.scrollPage(key);
        if (key == GameCanvas.softKeyLeft || Canvas.FIRE == key || Canvas.KEY_NUM5 == key) {
            this.timedOut = false;
            this.pageTicks = 0;
            if (!SudokuScreen.penMode) {
                MenuScreen.setSoftKeys(6, 4);
            } else {
                MenuScreen.setSoftKeys(5, 4);
            }
            this.syncStartTime();
        }
    }

    private void drawTimePage() {
        if (this.timedOut) {
            MenuScreen.drawPagePanel(this.screenHeight - 33);
        }
    }

    /**
     * Single-level undo: pen mode, cursor and every cell are copied before each change.
     */
    private void saveState() {
        this.savedPenMode = SudokuScreen.penMode;
        this.savedCursorCol = this.cursorCol;
        this.savedCursorRow = this.cursorRow;
        for (int i = 0; i < SudokuScreen.cells.length; i++) {
            this.savedCells[i] = SudokuScreen.cells[i];
        }
    }

    /**
     * Restores the snapshot without saving a new one, so pressing star twice restores the same
     * state again instead of redoing.
     */
    private void restoreState() {
        SudokuScreen.penMode = this.savedPenMode;
        if (!SudokuScreen.penMode) {
            MenuScreen.setSoftKeys(6, 4);
        } else {
            MenuScreen.setSoftKeys(5, 4);
        }
        this.cursorCol = this.savedCursorCol;
        this.cursorRow = this.savedCursorRow;
        for (int i = 0; i < SudokuScreen.cells.length; i++) {
            SudokuScreen.cells[i] = this.savedCells[i];
        }
    }

    /**
     * Returns false and changes nothing when slot 1 holds no score. Otherwise it updates slot 1,
     * passing false for difficulty 2 and true for 0 and 1, with the elapsed time if solved or -1
     * if not.
     */
    private boolean recordResult() {
        if (GMIDlet.slotScores[1] == 0) {
            return false;
        }
        switch (SudokuScreen.difficulty) {
        case 0:
            GMIDlet.updateSlot(1, true, this.solved ? SudokuScreen.elapsedMillis : -1);
            break;
        case 1:
            GMIDlet.updateSlot(1, true, this.solved ? SudokuScreen.elapsedMillis : -1);
            break;
        case 2:
            GMIDlet.updateSlot(1, false, this.solved ? SudokuScreen.elapsedMillis : -1);
            break;
        }
        return true;
    }

    public final boolean isDirty() {
        return this.dirty;
    }

    /**
     * A rectangle equal to the screen size is what makes render redraw the background and board.
     */
    private void setFullDirtyRect() {
        this.dirtyX = 0;
        this.dirtyY = 0;
        this.dirtyWidth = this.screenWidth;
        this.dirtyHeight = this.screenHeight;
        this.dirty = true;
    }

    private void setDirtyRect(int x, int y, int width, int height) {
        this.dirtyX = x;
        this.dirtyY = y;
        this.dirtyWidth = width;
        this.dirtyHeight = height;
        this.dirty = true;
    }

    public final void clearDirty() {
        this.dirty = false;
    }

    public final int getDirtyX() {
        return this.dirtyX;
    }

    public final int getDirtyY() {
        return this.dirtyY;
    }

    public final int getDirtyWidth() {
        return this.dirtyWidth;
    }

    public final int getDirtyHeight() {
        return this.dirtyHeight;
    }
}
