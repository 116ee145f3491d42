/*
 * Runs a mahjong-solitaire board on a MIDP canvas. start loads a level, either from a .mah
 * resource or from stored record 4, and then the piece sheet. handleKey then drives a state
 * machine through the reveal phase (state 3) and play (state 4), and render draws according to the
 * same state. Every piece is a row of the static levelData array; the cursor, the match and
 * blocking checks, drawing and the one-step undo snapshot all read or write those rows. Elapsed
 * time is recomputed on play keys and checked against three limits. Each redraw request goes
 * through the dirty rectangle that the caller reads, and start must run first because it sets the
 * canvas size and allocates the undo buffer.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class MahjongScreen implements SudokuView {
    /**
     * Screen phase: 0 before start, 1 while loading, 3 while pieces are revealed, 4 during play, 5
     * once the win page has been dismissed.
     */
    private int state;
    /**
     * One row per piece: [0] x and [1] y in grid units, [2] layer, [3] tile type and sprite frame,
     * [4] 1 while the piece is on the board and 0 once hidden or removed.
     */
    public static byte[][] levelData;
    /**
     * During the reveal it counts pieces shown so far; during play it counts pieces still on the
     * board, dropping by 2 per match, and reaching 0 ends the game.
     */
    public static int remaining;
    private boolean paused;
    /**
     * Set by start from the mode (3 gives 0, 2 gives 1, 1 gives 2) and read by recordResult to
     * choose the updateSlot call.
     */
    public static int musicMode;
    /**
     * True while a first free piece, stored in pendingIndex, waits for its partner.
     */
    private boolean hasPending;
    private boolean practiceMode;
    private boolean cleared;
    private boolean timeUp;
    private boolean limitsPassed;
    /**
     * Next level index to read for difficulties 1, 2 and 3; loadLevel wraps each one back to 0
     * once it reaches 6.
     */
    public static int[] levelCounters = new int[3];
    /**
     * Subtracted from every drawn x: 5 in practice mode, -10 otherwise.
     */
    private int offsetX;
    public static int pieceCount;
    private int pendingIndex;
    /**
     * Index of the topmost visible piece under the cursor, or -1 when the cursor is over empty
     * space.
     */
    public static int selected;
    private int cursorX;
    private int cursorY;
    /**
     * Layer of the piece under the cursor, used only to offset the cursor sprite like the piece
     * beneath it.
     */
    private int cursorZ;
    /**
     * drawX to drawHeight form the dirty rectangle handed to the caller; updateTimer narrows it to
     * the timer strip and resetDrawRect widens it to the whole canvas.
     */
    public int drawX;
    public int drawY;
    public int drawWidth;
    public int drawHeight;
    public boolean dirty;
    /**
     * Wall-clock base kept so that the current time minus startTime equals elapsedMillis;
     * syncStartTime rebuilds it after loading, pausing or a time page.
     */
    private long startTime;
    public static long elapsedMillis;
    public static int difficulty;
    /**
     * Index of the next time limit to check (0 for 420000 ms, 1 for 900000 ms, 2 for 2700000 ms)
     * and of the time-page text; it reaches 3 after the last page.
     */
    private int timeLevel;
    /**
     * Counts hints given by findMatch.
     */
    public static int mismatches;
    /**
     * Key calls received while a time page is shown; the page ignores input until six have
     * arrived.
     */
    private int idleTicks;
    private Sprite pieceSheet;
    private int canvasWidth;
    private int canvasHeight;
    private int sequenceIndex;
    // Typing this sequence clears the board at once
    private int[] keySequence;
    private int[] keyInput;
    /**
     * Last key seen by the clear sequence, so holding or repeating one key advances the match at
     * most once.
     */
    private int lastKey;
    private int secretIndex;
    // Typing this sequence moves the timer to the next time limit
    private int[] secretSequence;
    private int[] secretInput;
    private int lastSecretKey;
    private int idleCounter;
    /**
     * The undo snapshot: board rows, counters and cursor as they were before the last match
     * attempt or at the start of play.
     */
    private byte[][] savedLevelData;
    private int savedRemaining;
    private int savedSelected;
    private int savedPending;
    private int savedCursorX;
    private int savedCursorY;
    private int savedCursorZ;
    private boolean savedHasPending;
    private static long previousElapsed;

    public MahjongScreen() {
        this.state = 0;
        this.offsetX = -10;
        this.pendingIndex = -1;
        this.cursorX = 0;
        this.cursorY = 0;
        this.cursorZ = 0;
        this.startTime = 0L;
        this.timeLevel = 0;
        this.idleTicks = 0;
        this.pieceSheet = null;
        // Both sequences are five key codes and are matched one entry per distinct key press; each
        // input array records the keys typed so far.
        this.keySequence = new int[] { 42, 53, 54, 42, 35 };
        this.keyInput = new int[this.keySequence.length];
        this.secretSequence = new int[] { 42, 54, 53, 42, 35 };
        this.secretInput = new int[this.secretSequence.length];
        this.idleCounter = 0;
    }

    public final int getState() {
        return this.state;
    }

    /**
     * Start the mahjong game with the specified configuration.
     *
     * @param canvasWidth width of the game canvas
     * @param canvasHeight height of the game canvas
     * @param mode game mode (0 continues a stored game, 1-3 pick a level file, 5 practice)
     */
    public final void start(int canvasWidth, int canvasHeight, int mode) {
        // The state passes through 0 and 1 while soft keys are cleared and the canvas is flushed,
        // so any input arriving during loading only requests a repaint.
        this.state = 0;
        MenuScreen.setSoftKeys(-1, -1);
        this.state = 1;
        MenuScreen.flushCanvas();
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        switch (mode) {
            case 0:
                this.practiceMode = false;
                break;
            case 3:
                this.practiceMode = false;
                // Record 1 is saved only when recordResult reports a nonzero slot score.
                if (this.recordResult()) {
                    GMIDlet.saveRecord(1);
                }
                musicMode = 0;
                break;
            case 2:
                this.practiceMode = false;
                if (this.recordResult()) {
                    GMIDlet.saveRecord(1);
                }
                musicMode = 1;
                break;
            case 1:
                this.practiceMode = false;
                if (this.recordResult()) {
                    GMIDlet.saveRecord(1);
                }
                musicMode = 2;
                break;
            case 5:
                this.practiceMode = true;
                break;
        }
        // The raw mode is kept as the difficulty; loadLevel reads it to pick the level file, and 0
        // marks a continued game.
        difficulty = mode;
        if (this.practiceMode) {
            this.offsetX = 5;
        } else {
            this.offsetX = -10;
        }
        MenuScreen.flushCanvas();
        this.paused = false;
        this.timeUp = false;
        this.idleTicks = 0;
        this.limitsPassed = false;
        this.hasPending = false;
        this.cleared = false;
        // Mode 0 loads a game stored in record 4 (written by saveGame) and goes straight to play.
        if (0 == difficulty) {
            this.state = 1;
            GMIDlet.saveRecord(1);
            GMIDlet.loadRecord(4);
            this.loadPieceSheet();
            this.state = 3;
            this.resetDrawRect();
            this.syncStartTime();
            // Each limit the stored time has already passed advances timeLevel, so later checks
            // use the next limit; for example, 1000000 ms passes the 420000 and 900000 limits and
            // gives timeLevel 2.
            if (420000L < elapsedMillis) {
                this.timeLevel++;
            }
            if (900000L < elapsedMillis) {
                this.timeLevel++;
            }
            if (2700000L < elapsedMillis) {
                this.timeLevel++;
            }
            this.state = 4;
            this.resetDrawRect();
        } else {
            // Practice mode skips loadLevel and keeps whatever board levelData already holds;
            // remaining is reset so revealPieces counts up from zero.
            this.state = 1;
            if (!this.practiceMode) {
                this.loadLevel();
            }
            this.loadPieceSheet();
            remaining = 0;
            this.state = 3;
            this.resetDrawRect();
        }
        // The undo buffer is sized to the current board with five bytes per row, matching
        // saveState's element-by-element copy.
        this.savedLevelData = new byte[levelData.length][5];
        this.saveState();
        if (false == this.practiceMode) {
            MenuScreen.setSoftKeys(9, 4);
        }
    }

    /**
     * Reveal pieces progressively during the intro animation.
     * Shows up to 200 more pieces per call and starts play once all are shown.
     */
    private void revealPieces() {
        // Shows up to 200 pieces per call. Once remaining reaches pieceCount it switches to play,
        // snapshots the board, places the cursor and starts the clock; for example, a 144-piece
        // board is fully shown and starts play in a single call.
        for (int i = 0; i < 200; ++i) {
            if (pieceCount <= remaining) {
                this.state = 4;
                this.saveState();
                remaining = pieceCount;
                this.moveCursor(1);
                this.startTime = System.currentTimeMillis();
                return;
            }
            levelData[remaining][4] = 1;
            ++remaining;
        }
    }

    /** Check if keyboard input is accepted. */
    public final boolean isInteractive() {
        // False while a win or time page is up, during the reveal, and before start.
        if (!this.timeUp && !this.cleared && this.state != 3 && this.state != 0) {
            return true;
        }
        return false;
    }

    /**
     * Handle keyboard input based on current state.
     * In play, direction keys move the cursor, fire selects pieces,
     * the left soft key shows a hint and * undoes the last move.
     */
    public final void handleKey(int keyCode) {
        // While paused, every key only asks for a full repaint.
        if (this.paused) {
            this.resetDrawRect();
            return;
        }
        switch (this.state) {
            case 0: {
                this.resetDrawRect();
                return;
            }
            case 1: {
                this.resetDrawRect();
                return;
            }
            case 2: {
                return;
            }
            case 3: {
                // Each key or tick during the reveal shows another batch of pieces.
                this.revealPieces();
                break;
            }
            case 4: {
                if (this.practiceMode) {
                    return;
                }
                if (this.timeUp) {
                    this.handleTimePageKey(keyCode);
                    break;
                }
                if (this.cleared) {
                    forwardKey(keyCode);
                    // Only the left soft key, FIRE or 5 dismiss the win page; other keys just
                    // scroll it.
                    if (GameCanvas.softKeyLeft == keyCode || Canvas.FIRE == keyCode || Canvas.KEY_NUM5 == keyCode) {
                        this.state = 5;
                        this.recordResult();
                        // Zeroing slot score 2 after recording makes later recordResult calls
                        // return false, so the same result is not recorded again by start.
                        GMIDlet.slotScores[2] = 0;
                        GMIDlet.saveRecord(1);
                    }
                    return;
                }
                // updateTimer narrows the dirty rectangle to the timer strip; the resetDrawRect
                // below widens it again for any nonzero key, so a call with key 0 repaints only
                // the clock.
                this.updateTimer();
                this.handlePlayKey(keyCode);
                if (GameCanvas.softKeyLeft == keyCode) {
                    // The hint runs after the key's own handling, so a hint pair replaces any
                    // selection made by the same key.
                    this.findMatch();
                }
                // Removing all pieces ends the game. The timer value is then recorded through
                // recordResult.
                if (remaining <= 0) {
                    this.cleared = true;
                    showWinPage();
                    MenuScreen.setSoftKeys(0, -1);
                }
                this.checkSecret(keyCode);
                if (0 != keyCode) {
                    this.resetDrawRect();
                }
                // A key that differs from the expected entry resets the sequence to its start,
                // even if that key is the sequence's first entry; matching the fifth entry empties
                // the board and shows the win page.
                if (this.lastKey != keyCode && 0 != keyCode) {
                    this.lastKey = keyCode;
                    this.keyInput[this.sequenceIndex] = keyCode;
                    if (this.keyInput[this.sequenceIndex] == this.keySequence[this.sequenceIndex]) {
                        if (++this.sequenceIndex >= this.keySequence.length) {
                            this.sequenceIndex = 0;
                            remaining = 0;
                            this.cleared = true;
                            showWinPage();
                            MenuScreen.setSoftKeys(0, -1);
                        }
                    } else {
                        this.sequenceIndex = 0;
                    }
                }
                return;
            }
            case 5: {
                break;
            }
            default: {
                return;
            }
        }
        this.resetDrawRect();
    }

    /**
     * Full repaint of the mahjong board.
     * Handles tiled background when layout needs full refresh.
     */
    public final void render() {
        if (this.paused) {
            MenuScreen.drawTiledBackground();
            return;
        }
        // In play the background is redrawn only when the dirty rectangle covers the whole canvas;
        // a timer-only update leaves the board pixels in place.
        if (this.state != 4) {
            MenuScreen.drawTiledBackground();
        }
        switch (this.state) {
            case 0: {
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                this.drawPieces();
                break;
            }
            case 4: {
                if (this.drawWidth == this.canvasWidth && this.drawHeight == this.canvasHeight) {
                    MenuScreen.drawTiledBackground();
                }
                if (this.cleared) {
                    this.drawTimer();
                    this.drawWinPage();
                    break;
                }
                if (this.timeUp) {
                    this.drawTimer();
                    this.drawPieces();
                    this.drawTimePage();
                    break;
                }
                this.drawTimer();
                // Pieces are redrawn only for a full-canvas update; a timer-strip update draws
                // just the clock.
                if (this.drawWidth == this.canvasWidth && this.drawHeight == this.canvasHeight) {
                    this.drawPieces();
                    break;
                }
                break;
            }
        }
    }

    /**
     * Record 4 is the one mode 0 reads back in start; practice games are never stored.
     */
    public final void saveGame() {
        if (false == this.practiceMode) {
            GMIDlet.saveRecord(1);
            GMIDlet.saveRecord(4);
        }
    }

    /** Pause the game. */
    public final void pause() {
        this.paused = true;
    }

    /** Resume after pause — restore soft keys based on game state. */
    public final void resume() {
        this.resetDrawRect();
        // Rebuilding startTime from elapsedMillis keeps the paused interval out of the game time.
        this.syncStartTime();
        this.paused = false;
        if (!this.cleared && !this.timeUp) {
            if (this.practiceMode) {
                MenuScreen.setSoftKeys(0, 1);
            } else {
                MenuScreen.setSoftKeys(9, 4);
            }
        } else {
            MenuScreen.setSoftKeys(0, -1);
        }
    }

    /**
     * Each piece covers a 2x2 block of grid cells from (x-1, y-1) to (x, y). Among visible pieces
     * covering the point, the one with the highest layer wins, and ties go to the later index. For
     * example, pieces at (3,4) on layers 0 and 1 both cover (2,4), and index of the layer-1 piece
     * is returned.
     */
    private static int findPieceAt(final int x, final int y) {
        int result = -1;
        for (int i = 0; i < pieceCount; ++i) {
            if (levelData[i][0] - 1 <= x && x <= levelData[i][0] && levelData[i][1] - 1 <= y && y <= levelData[i][1] && levelData[i][4] == 1) {
                result = ((result == -1 || levelData[i][2] >= levelData[result][2]) ? i : result);
            }
        }
        return result;
    }

    /**
     * Directions are 0 left, 1 right, 2 up and 3 down; any other value only reselects the piece
     * under the cursor.
     */
    private void moveCursor(final int dir) {
        int selectedIndex = 0;
        // The grid bounds come from the canvas size at 6 px per x unit and 7 px per y unit. For
        // example, a width of 176 gives halfWidth 14, so cursorX stays in -15..12 and wraps from
        // 12 to -15 and from -15 to 12.
        final int halfWidth = this.canvasWidth / 6 / 2;
        final int halfHeight = this.canvasHeight / 7 / 2;
        if (0 == dir) {
            --this.cursorX;
        } else if (1 == dir) {
            ++this.cursorX;
        } else if (2 == dir) {
            --this.cursorY;
        } else if (3 == dir) {
            ++this.cursorY;
        }
        if (halfWidth < this.cursorX + 2) {
            this.cursorX = -halfWidth - 1;
        }
        if (halfHeight < this.cursorY + 2) {
            this.cursorY = -halfHeight - 1;
        }
        if (this.cursorX + 1 < -halfWidth) {
            this.cursorX = halfWidth - 2;
        }
        if (this.cursorY + 1 < -halfHeight) {
            this.cursorY = halfHeight - 2;
        }
        this.cursorZ = 0;
        selected = -1;
        final int piece;
        if (0 <= (piece = findPieceAt(this.cursorX, this.cursorY))) {
            selected = piece;
            this.cursorZ = levelData[selected][2];
        }
    }

    /**
     * Check if a piece is blocked (covered or blocked on both sides).
     *
     * @param index the piece index to check
     * @return 0 = right blocked, 1 = left blocked, 2 = both free,
     *         3 = covered, 4 = both sides blocked
     */
    private static int pieceStatus(final int index) {
        // A visible piece on a higher layer within 1 unit in both x and y covers this one, and
        // status 3 is returned at once. Side neighbours must be on the same layer, within 1 in y
        // and 2 or 3 units away in x. A piece never counts against itself, because its layer is
        // not higher and its x distance is 0. Depending on scan order, a piece that is both
        // covered and blocked on both sides may report either 3 or 4.
        int rightBlocked = 0;
        int leftBlocked = 0;
        final int px = levelData[index][0];
        final int py = levelData[index][1];
        final int pz = levelData[index][2];
        for (int i = 0; i < pieceCount; ++i) {
            if (levelData[i][4] == 1) {
                if (Math.max(levelData[i][0], px) - Math.min(levelData[i][0], px) < 2 && Math.max(levelData[i][1], py) - Math.min(levelData[i][1], py) < 2 && pz < levelData[i][2]) {
                    return 3;
                }
                // Set when a neighbour lies 2 or 3 units toward smaller x.
                if (pz == levelData[i][2] && levelData[i][1] - 1 <= py && py <= levelData[i][1] + 1 && levelData[i][0] + 2 <= px && px <= levelData[i][0] + 3) {
                    rightBlocked = 1;
                }
                // Set when a neighbour lies 2 or 3 units toward larger x.
                if (pz == levelData[i][2] && levelData[i][1] - 1 <= py && py <= levelData[i][1] + 1 && levelData[i][0] - 3 <= px && px <= levelData[i][0] - 2) {
                    leftBlocked = 1;
                }
                if (leftBlocked != 0 && rightBlocked != 0) {
                    return 4;
                }
            }
        }
        if (leftBlocked != 0) {
            return 1;
        }
        if (rightBlocked != 0) {
            return 0;
        }
        return 2;
    }

    private boolean isBlocked(final int index) {
        final int status = pieceStatus(index);
        // One free side is enough: statuses 0, 1 and 2 all count as playable.
        if (4 == status || 3 == status) {
            return true;
        }
        return false;
    }

    private void tryMatch(final int a, final int b) {
        // Returns early, leaving pendingIndex untouched, if either index is missing or blocked.
        if (a < 0 || b < 0 || this.isBlocked(a) || this.isBlocked(b)) {
            return;
        }
        // Needs two distinct pieces of the same tile type; both are hidden, and moveCursor
        // reselects because the piece under the cursor may be gone (the cursor also steps one unit
        // right).
        if (a != b && levelData[a][3] == levelData[b][3]) {
            levelData[a][4] = 0;
            levelData[b][4] = 0;
            remaining -= 2;
            this.moveCursor(1);
        }
        this.pendingIndex = -1;
    }

    private void handlePlayKey(final int keyCode) {
        switch (keyCode) {
            case Canvas.UP:
            case Canvas.KEY_NUM2: {
                this.moveCursor(2);
                return;
            }
            case Canvas.LEFT:
            case Canvas.KEY_NUM4: {
                this.moveCursor(0);
                return;
            }
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6: {
                this.moveCursor(1);
                return;
            }
            case Canvas.DOWN:
            case Canvas.KEY_NUM8: {
                this.moveCursor(3);
                return;
            }
            case Canvas.FIRE:
            case Canvas.KEY_NUM5: {
                // A second FIRE always consumes the pending piece, whether or not the pair
                // matches. The snapshot is taken first, so undo returns to the board before this
                // attempt. A first FIRE is accepted only on a free piece.
                if (0 <= selected) {
                    if (this.hasPending) {
                        this.hasPending = false;
                        this.saveState();
                        this.tryMatch(this.pendingIndex, selected);
                        return;
                    }
                    if (!this.isBlocked(selected)) {
                        this.hasPending = true;
                        this.pendingIndex = selected;
                        return;
                    }
                }
                break;
            }
            case Canvas.KEY_STAR: {
                // Only one snapshot exists, so pressing * repeatedly keeps restoring the same
                // earlier board.
                this.restoreState();
                break;
            }
            case Canvas.KEY_NUM1: {
                // The corner keys move diagonally as two single steps, each of which wraps and
                // reselects on its own.
                this.moveCursor(0);
                this.moveCursor(2);
                return;
            }
            case Canvas.KEY_NUM3: {
                this.moveCursor(1);
                this.moveCursor(2);
                return;
            }
            case Canvas.KEY_NUM7: {
                this.moveCursor(0);
                this.moveCursor(3);
                return;
            }
            case Canvas.KEY_NUM9: {
                this.moveCursor(1);
                this.moveCursor(3);
                return;
            }
            default: {
                break;
            }
        }
    }

    private void drawTimer() {
        if (!this.practiceMode) {
            // The template string is passed along with the formatted time; practice mode shows no
            // clock.
            MenuScreen.drawLabel(formatTime(), this.canvasWidth / 2, this.canvasHeight - 16, " 0:00:00", true);
        }
    }

    private void drawPieces() {
        int x = 0;
        final int zOffset = 1;
        int y = 0;
        for (int i = 0; i < pieceCount; ++i) {
            if (levelData[i][4] == 1) {
                // Each x unit is 6 px and each y unit 7 px, and each layer shifts a piece 1 px
                // right and 1 px up. For example, on a 176x208 canvas a piece at (2,-1) on layer 1
                // is drawn at x 88+12+1+10 = 111 and y 104-7-1+10 = 106.
                x = this.canvasWidth / 2 + levelData[i][0] * 6 + levelData[i][2] * zOffset;
                y = this.canvasHeight / 2 + levelData[i][1] * 7 - levelData[i][2] * zOffset;
                this.pieceSheet.drawFrame(levelData[i][3], x - this.offsetX, y - -10);
                // In play, the selected and pending pieces are drawn again with sprite frame 18
                // over them.
                if ((selected == i || this.pendingIndex == i) && 4 == this.state) {
                    this.pieceSheet.drawFrame(levelData[i][3], x - this.offsetX, y - -10);
                    this.pieceSheet.drawFrame(18, x - this.offsetX, y - -10);
                }
            }
        }
        if (4 == this.state) {
            x = this.canvasWidth / 2 + this.cursorX * 6 + this.cursorZ * zOffset + 11;
            y = this.canvasHeight / 2 + this.cursorY * 7 - this.cursorZ * zOffset + 6;
            // Right of column 5 the cursor uses frame 20 placed 18 px further left; elsewhere it
            // uses frame 19.
            if (5 < this.cursorX) {
                this.pieceSheet.drawFrame(20, x - this.offsetX - 18, y - -10);
            } else {
                this.pieceSheet.drawFrame(19, x - this.offsetX, y - -10);
            }
        }
    }

    private void loadLevel() {
        try {
            final Random rng = new Random();
            // The random value, reduced modulo 5, picks one tile-assignment block of the level;
            // each difficulty has its own file and cycles through level indices 0 to 5.
            final int variant = Math.abs(rng.nextInt()) % 5;
            if (1 == difficulty) {
                if (6 <= levelCounters[0]) {
                    levelCounters[0] = 0;
                }
                levelData = this.readLevel("/144.mah", levelCounters[0], variant);
                ++levelCounters[0];
            } else if (2 == difficulty) {
                if (6 <= levelCounters[1]) {
                    levelCounters[1] = 0;
                }
                levelData = this.readLevel("/108.mah", levelCounters[1], variant);
                ++levelCounters[1];
            } else if (3 == difficulty) {
                if (6 <= levelCounters[2]) {
                    levelCounters[2] = 0;
                }
                levelData = this.readLevel("/72.mah", levelCounters[2], variant);
                ++levelCounters[2];
            }
        }catch (Exception ignored){}
    }

    private void loadPieceSheet() {
        try {
            // Collecting garbage and yielding before and after the load frees memory around the
            // sprite allocation; a failed load leaves pieceSheet as it was.
            System.gc();
            Thread.yield();
            MenuScreen.flushCanvas();
            this.pieceSheet = new Sprite("/pieces.fgm");
            System.gc();
            Thread.yield();
        }catch (Exception ignored){}
    }

    /**
     * Parse mahjong level data from a .mah binary file.
     * The file starts with a magic number and the piece count, followed by
     * piece positions (x, y, z) and tile type assignments.
     *
     * @param path resource path to the level file
     * @param levelIndex which level configuration to load
     * @param variant which tile set variant to use
     * @return parsed level data array, or null on error
     */
    private byte[][] readLevel(final String path, final int levelIndex, final int variant) {
        DataInputStream stream = null;
        byte[][] level = null;
        try {
            final Random rng = new Random();
            int tileOffset = Math.abs(rng.nextInt());
            if (this.practiceMode) {
                tileOffset = 0;
            }
            stream = new DataInputStream(this.getClass().getResourceAsStream(path));
            // After the header int comes a short piece count. Each level in the file takes count*3
            // position bytes followed by count*5 type bytes (five variants), so whole earlier
            // levels are skipped. For example, a count of 144 gives 1152 bytes per level, and
            // index 2 skips 2304 bytes.
            if (stream.readInt() == 1296123953) {
                final short levelCount = stream.readShort();
                stream.skip(levelIndex * (levelCount * 3 + levelCount * 5));
                remaining = levelCount;
                pieceCount = levelCount;
                level = new byte[pieceCount][5];
                for (int i = 0; i < pieceCount; ++i) {
                    level[i][0] = stream.readByte();
                    level[i][1] = stream.readByte();
                    level[i][2] = stream.readByte();
                    // Pieces start hidden; revealPieces sets the visible flag.
                    level[i][4] = 0;
                }
                // Skips to the chosen variant's block of count type bytes; later blocks are left
                // unread.
                stream.skip(variant * pieceCount);
                for (int i = 0; i < pieceCount; ++i) {
                    final byte tileType = stream.readByte();
                    // The random offset rotates tile types modulo 18, so the same layout gets
                    // different tiles each game; practice mode uses offset 0.
                    level[i][3] = (byte)((tileType + tileOffset) % 18);
                }
            }
            stream.close();
        }catch (Exception ignored){}
        return level;
    }

    private void findMatch() {
        // Scans a from the last index down and b from the first index up, and stops at the first
        // visible, free, same-type pair. It marks that pair as pending and selected and moves the
        // cursor onto b, so the next FIRE tries it. If no pair exists, nothing changes.
        for (int a = pieceCount - 1; 0 <= a; --a) {
            if (levelData[a][4] != 0) {
                for (int b = 0; b < pieceCount; ++b) {
                    if (levelData[b][4] != 0 && a != b && levelData[a][3] == levelData[b][3] && levelData[a][4] == 1 && levelData[b][4] == 1 && !this.isBlocked(a) && !this.isBlocked(b)) {
                        // The hint count rises only when neither the pending index nor the
                        // selection already points at the found pair.
                        if (this.pendingIndex != a && selected != b) {
                            ++mismatches;
                        }
                        this.pendingIndex = a;
                        selected = b;
                        this.hasPending = true;
                        this.cursorX = levelData[selected][0];
                        this.cursorY = levelData[selected][1];
                        this.cursorZ = levelData[selected][2];
                        return;
                    }
                }
            }
        }
    }

    /**
     * The full pair scan runs only on every 17th call, when idleCounter exceeds 16. It returns
     * true only when no visible, free, same-type pair remains.
     */
    private boolean checkStuck() {
        ++this.idleCounter;
        if (16 < this.idleCounter) {
            this.idleCounter = 0;
            if (this.cleared) {
                return false;
            }
            for (int a = pieceCount - 1; 0 <= a; --a) {
                if (levelData[a][4] != 0) {
                    for (int b = 0; b < pieceCount; ++b) {
                        if (levelData[b][4] != 0 && a != b && levelData[a][3] == levelData[b][3] && levelData[a][4] == 1 && levelData[b][4] == 1 && !this.isBlocked(a) && !this.isBlocked(b)) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Hours are not padded, while minutes and seconds are padded to two digits; for example,
     * 3725000 ms gives 1 h, 2 min and 5 s, shown as 1:02:05.
     */
    private static String formatTime() {
        final long hours = elapsedMillis / 3600000L;
        final long minutes = (elapsedMillis - hours * 3600000L) / 60000L;
        final long seconds = (elapsedMillis - (hours * 3600000L + minutes * 60000L)) / 1000L;
        return new StringBuffer().append(hours).append(":").append((10L <= minutes) ? String.valueOf(minutes) : new StringBuffer().append("0").append(minutes).toString()).append(":").append((10L <= seconds) ? String.valueOf(seconds) : new StringBuffer().append("0").append(seconds).toString()).toString();
    }

    private void updateTimer() {
        previousElapsed = elapsedMillis;
        elapsedMillis = System.currentTimeMillis() - this.startTime;
        // A jump of more than one second between calls is not counted: startTime moves forward by
        // the gap and elapsed keeps its previous value. For example, going from 10000 to 15000
        // leaves elapsedMillis at 10000.
        if (elapsedMillis - previousElapsed > 1000L) {
            this.startTime += elapsedMillis - previousElapsed;
            elapsedMillis = previousElapsed;
        }
        // The dirty rectangle is sized from the widest timer text plus 3 px above, centred on the
        // clock.
        this.setDrawRect(this.canvasWidth / 2 - MenuScreen.smallFont.stringWidth("X 0:00:00 X") / 2, this.canvasHeight - 16 - 3, MenuScreen.smallFont.stringWidth("X 0:00:00 X"), MenuScreen.smallFont.getHeight() + 3);
    }

    private void syncStartTime() {
        // Called wherever the clock resumes, so time spent paused, loading or on a page is
        // excluded.
        this.startTime = System.currentTimeMillis() - elapsedMillis;
    }

    private static void showWinPage() {
        MenuScreen.setSoftKeys(0, -1);
        // Win text lives at texts index 22.
        MenuScreen.setPages(GMIDlet.texts[22][0], true);
    }

    private static void forwardKey(final int keyCode) {
        MenuScreen.scrollPage(keyCode);
    }

    private void drawWinPage() {
        MenuScreen.drawPagePanel(this.canvasHeight - 26);
    }

    private void showTimePage() {
        MenuScreen.setSoftKeys(0, -1);
        // The page text is chosen by timeLevel before checkSecret increments it.
        MenuScreen.setPages(GMIDlet.texts[25][this.timeLevel], true);
    }

    private void checkSecret(final int keyCode) {
        // Once all three pages have been passed, neither the secret sequence, the limits nor the
        // stuck check apply again.
        if (this.limitsPassed) {
            return;
        }
        if (this.lastSecretKey != keyCode && 0 != keyCode) {
            this.lastSecretKey = keyCode;
            this.secretInput[this.secretIndex] = keyCode;
            if (this.secretInput[this.secretIndex] == this.secretSequence[this.secretIndex]) {
                if (++this.secretIndex >= this.secretSequence.length) {
                    this.secretIndex = 0;
                    if (0 == this.timeLevel) {
                        // The sequence sets elapsed exactly to the current limit; since the checks
                        // below need to exceed it, the page appears on a later key once
                        // updateTimer adds time.
                        elapsedMillis = 420000L;
                    }
                    if (1 == this.timeLevel) {
                        elapsedMillis = 900000L;
                    }
                    if (2 == this.timeLevel) {
                        elapsedMillis = 2700000L;
                    }
                    this.syncStartTime();
                }
            } else {
                this.secretIndex = 0;
            }
        }
        // Each limit applies only while timeLevel still points at it, so a page shows at most once
        // per limit.
        if (0 == this.timeLevel && 420000L < elapsedMillis) {
            this.timeUp = true;
        }
        if (1 == this.timeLevel && 900000L < elapsedMillis) {
            this.timeUp = true;
        }
        if (2 == this.timeLevel && 2700000L < elapsedMillis) {
            this.timeUp = true;
        }
        // A board with no moves left forces the last time page. The increment below then makes
        // timeLevel 3, which lets handleTimePageKey set limitsPassed.
        if (this.checkStuck()) {
            this.timeUp = true;
            this.timeLevel = 2;
        }
        if (this.timeUp) {
            this.showTimePage();
            ++this.timeLevel;
        }
    }

    private void handleTimePageKey(final int keyCode) {
        // The first five calls are ignored, so a held key cannot dismiss the page at once.
        ++this.idleTicks;
        if (this.idleTicks < 6) {
            return;
        }
        MenuScreen.scrollPage(keyCode);
        if (keyCode == GameCanvas.softKeyLeft || Canvas.FIRE == keyCode || Canvas.KEY_NUM5 == keyCode) {
            this.timeUp = false;
            // The stuck check sets timeLevel to 2 and checkSecret then raises it to 3, so
            // dismissing that page ends all further limit checks.
            if (3 <= this.timeLevel) {
                this.limitsPassed = true;
            }
            MenuScreen.setSoftKeys(9, 4);
            this.idleTicks = 0;
            // The clock restarts from the stored elapsed value, so time spent reading the page is
            // not counted.
            this.syncStartTime();
        }
    }

    private void drawTimePage() {
        if (this.timeUp) {
            MenuScreen.drawPagePanel(this.canvasHeight - 31);
        }
    }

    /**
     * Copies into the buffer allocated by start; that buffer must have the same number of rows as
     * levelData.
     */
    private void saveState() {
        this.savedRemaining = remaining;
        this.savedSelected = selected;
        this.savedPending = this.pendingIndex;
        this.savedHasPending = this.hasPending;
        this.savedCursorX = this.cursorX;
        this.savedCursorY = this.cursorY;
        this.savedCursorZ = this.cursorZ;
        for (int i = 0; i < levelData.length; ++i) {
            for (int j = 0; j < levelData[i].length; ++j) {
                this.savedLevelData[i][j] = levelData[i][j];
            }
        }
    }

    private void restoreState() {
        remaining = this.savedRemaining;
        selected = this.savedSelected;
        this.pendingIndex = this.savedPending;
        this.hasPending = this.savedHasPending;
        this.cursorX = this.savedCursorX;
        this.cursorY = this.savedCursorY;
        this.cursorZ = this.savedCursorZ;
        for (int i = 0; i < levelData.length; ++i) {
            for (int j = 0; j < levelData[i].length; ++j) {
                levelData[i][j] = this.savedLevelData[i][j];
            }
        }
    }

    /**
     * A full-canvas dirty rectangle makes render redraw the background and every piece in play.
     */
    private void resetDrawRect() {
        this.drawX = 0;
        this.drawY = 0;
        this.drawWidth = this.canvasWidth;
        this.drawHeight = this.canvasHeight;
        this.dirty = true;
    }

    private void setDrawRect(final int x, final int y, final int width, final int height) {
        this.drawX = x;
        this.drawY = y;
        this.drawWidth = width;
        this.drawHeight = height;
        this.dirty = true;
    }

    public final void clearDirty() {
        this.dirty = false;
    }

    public final int getDirtyX() {
        return this.drawX;
    }

    public final int getDirtyY() {
        return this.drawY;
    }

    public final int getDirtyWidth() {
        return this.drawWidth;
    }

    public final int getDirtyHeight() {
        return this.drawHeight;
    }

    private boolean recordResult() {
        // Nothing is recorded while slot score 2 is zero. Otherwise the slot is updated with the
        // elapsed time if the board was cleared, or -1 if not. True is returned whenever the slot
        // score was nonzero, even when musicMode matches no case.
        if (GMIDlet.slotScores[2] == 0) {
            return false;
        }
        switch (MahjongScreen.musicMode) {
            case 0: {
                GMIDlet.updateSlot(2, true, this.cleared ? elapsedMillis : -1L);
                break;
            }
            case 1: {
                GMIDlet.updateSlot(2, false, this.cleared ? elapsedMillis : -1L);
                break;
            }
            case 2: {
                GMIDlet.updateSlot(2, false, this.cleared ? elapsedMillis : -1L);
                break;
            }
        }
        return true;
    }

    public final boolean isDirty() {
        return this.dirty;
    }
}
