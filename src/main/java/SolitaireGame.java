/*
 * Runs a seven-column patience game with a stock, a waste and four foundations, stepped once per
 * frame by handleKey and painted by render. All 52 cards live in the static cards array as packed
 * ints, so a card's pile and slot are nothing but its x and y; piles are found by matching those
 * against columnX and rowY. After each move, updateTopCards and updateHighlights rebuild the
 * caches that drawBoard paints from. Player-started moves call saveState first so restoreState can
 * take back the latest one, and cards flying during the deal or to a foundation are queued in
 * animations and stepped by animateMoves. The state field selects the work: the deal in 3, play in
 * 4.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Board data sits in static fields, so it outlives any one instance; instance fields hold layout,
 * cursor, animation, timer and assets.
 */
public final class SolitaireGame implements SudokuView {

    /**
     * When true each stock press moves one card to the waste; when false up to three, and the
     * waste is painted as a fan. It also picks the flag recordResult passes to GMIDlet.updateSlot.
     */
    public static boolean drawOne;
    /*
     * Each card is packed into one int: bits 20-31 x, bits 8-19 y,
     * bits 4-7 rank, bits 1-3 suit, bit 0 face-up flag.
     */
    public static int cards[];
    /**
     * Waste pile as card indices in the order drawn, top at stackSize - 1. clearStack fills it
     * with -1 and pushStack skips -1.
     */
    public static byte stack[];
    public static int stackSize;
    /**
     * Cards placed per suit, which is also the rank the next card of that suit must have: 0
     * accepts rank 0, and 13 is a full suit, which checkWin tests.
     */
    public static int foundationCounts[];
    /**
     * One snapshot slot, filled by saveState and copied back by restoreState; each saveState
     * overwrites it, so only the latest state can be restored.
     */
    public static int savedCards[];
    public static byte savedStack[];
    public static int savedStackSize;
    public static int savedFoundationCounts[];
    /**
     * Play time in ms. syncStartTime rebases startTime on it, so a value set before start in mode
     * 0 carries on.
     */
    public static long elapsedMillis;
    /**
     * Reset to 0 by each stock press, set to 3 minus the cards drawn when a draw-three press finds
     * fewer than three, and raised by one whenever a card leaves the waste. drawBoard,
     * updateCursor, updateHighlights and moveToFoundation turn it into the x offset of the top
     * waste cards.
     */
    public static int fanGaps;
    public static int savedFanGaps;

    /**
     * Card index at each [column][row] tableau slot, or -1. updateHighlights rebuilds it and
     * leaves out the pile being dragged, so drawBoard does not paint that pile twice.
     */
    private int columnSlots[][];
    /**
     * Per suit, the highest-rank card resting on that suit's foundation spot, or -1; a card still
     * flying there is not counted until it lands.
     */
    private int foundationTops[];
    /**
     * Origin and card list of the dragged pile, filled by updateHighlights; drawBoard paints it
     * last, one cardSpacing per card.
     */
    private int stackX;
    private int stackY;
    private int stackedCards[];
    /**
     * Rectangle to repaint. markAllDirty sets the whole screen, and render redraws the board only
     * in that case; updateTimer narrows it to the timer strip.
     */
    public int dirtyX;
    public int dirtyY;
    public int dirtyW;
    public int dirtyH;
    public boolean dirty;

    private long startTime;
    private int width;
    private int height;
    /**
     * 0 and 1 while starting, 3 dealing, 4 playing, 5 after a confirmed win. isInteractive is false in
     * 0 and 3.
     */
    private int state;
    /**
     * False until animateDeal's first call, which only resets foundations, waste and flights and
     * then sets it.
     */
    private boolean dealing;
    /**
     * Set only by start mode 4: no shuffle, no timer, and handleKey ignores play input.
     */
    private boolean skipAnimation;
    private boolean won;
    /**
     * Raised by handleTimeCheat when a time threshold passes; play input then goes to
     * handleTimePageKey until dismissed.
     */
    private boolean timeUp;
    private boolean animationDone;
    /**
     * Index of the next time threshold: levels 0, 1 and 2 check 300000, 600000 and 900000 ms, and
     * higher levels have none. It also picks the text row for showTimePage.
     */
    private int timeLevel;
    /**
     * Frames spent on the time page; keys are ignored for the first five.
     */
    private int pageTicks;

    /**
     * rowY[0] is the top line at y 2 for stock, waste and foundations; rows 1 and up are tableau
     * rows from y 24, cardSpacing apart.
     */
    private int rowY[];
    /**
     * Column 0 also holds the stock, column 1 the waste, and columns 3 to 6 the foundations of
     * suits 0 to 3.
     */
    private int columnX[];
    /**
     * Vertical step between tableau rows, at most 8; rescaleLayout shrinks it when the deepest
     * pile would not fit.
     */
    private int cardSpacing;

    private BitmapFont numberFont;
    private BitmapFont suitFont;
    private Sprite faceSprite;
    private Sprite cursorSprite;

    /**
     * faceSprite frame used for face-down cards and for the stock when it is not waiting to
     * recycle.
     */
    private int emptyFrame;

    private int animCount;
    // Each row: card, fromX, fromY, toX, toY, frames left
    private int animations[][];

    /**
     * Next card index to deal; after the last card it keeps counting idle calls.
     */
    private int dealStep;

    private final String rankNames[];
    private final String suitNames[];

    /**
     * Drag state: pickedCard is the card at the head of the moved pile or -1, pickedFromWaste says
     * it came off the waste, and cursorCol and cursorRow index columnX and rowY.
     */
    private boolean dragging;
    private boolean cursorMoved;
    private int pickedCard;
    private int cursorCol;
    private int cursorRow;
    /**
     * Frames left of the auto-move sweep started by KEY_NUM0; while it is above 0, FIRE, STAR and
     * POUND are ignored.
     */
    private int cooldown;
    /**
     * True when the next stock press should turn the waste back into the stock; drawBoard then
     * paints the stock with frame 2.
     */
    private boolean recycling;
    private boolean pickedFromWaste;
    /**
     * Frames left in which another FIRE counts as a double press and sends the picked card to its
     * foundation.
     */
    private int repeatCount;

    private boolean paused;

    /**
     * Matcher for cheatCodeA: cheatPosA counts keys matched in a row, and lastKey stops a held key
     * from counting again on later frames.
     */
    private int cheatPosA;
    private int cheatCodeA[];
    private int cheatInputA[];
    private int lastKey;

    /**
     * Matcher for cheatCodeB, run from handleTimeCheat with its own last-key guard.
     */
    private int cheatPosB;
    private int cheatCodeB[];
    private int cheatInputB[];
    private int lastCheatKey;

    private int startMode;
    /**
     * Counts frames up to 6; at each wrap to 0 the periodic auto-move, flip, win and time checks
     * run.
     */
    private int frameCount;
	/**
	 * elapsedMillis before the latest updateTimer, used to spot jumps.
	 */
	private static long previousElapsed;

    public final int getState()
    {
        return state;
    }

    /**
     * Mode 0 resumes through GMIDlet.loadRecord(2); modes 1 and 2 record the previous game and
     * start a draw-one or draw-three game; mode 4 starts draw-one with skipAnimation set; any
     * other mode keeps drawOne. Assets load before setupBoard because its updateCursor call
     * positions cursorSprite.
     */
    public final void start(int width, int height, int mode)
    {
        state = 0;
        MenuScreen.setSoftKeys(-1, -1);
        state = 1;
        MenuScreen.flushCanvas();
        startMode = mode;
        this.width = width;
        this.height = height;
        for(int i = 0; i < foundationCounts.length; i++)
            foundationCounts[i] = 0;

        switch(mode)
        {
        case 0:
            GMIDlet.loadRecord(2);
            skipAnimation = false;
            break;

        case 1:
            // recordResult runs while won and elapsedMillis still describe the previous game,
            // since setupBoard only clears won later; an unfinished game is passed as -1.
            if(recordResult())
                GMIDlet.saveRecord(1);
            drawOne = true;
            skipAnimation = false;
            break;

        case 2:
            if(recordResult())
                GMIDlet.saveRecord(1);
            drawOne = false;
            skipAnimation = false;
            break;

        case 4:
            drawOne = true;
            skipAnimation = true;
            break;

        default:
            break;
        }
        MenuScreen.flushCanvas();
        paused = false;
        timeUp = false;
        pageTicks = 0;
        loadAssets();
        MenuScreen.flushCanvas();
        setupBoard();
        updateTopCards();
    }

    private void setupBoard()
    {
        emptyFrame = Math.abs((new Random()).nextInt()) % 1;

        // A resumed game needs no deal: the timer restarts from elapsedMillis, timeLevel rises
        // once per threshold already passed (650000 ms passes two), and play begins at state 4.
        if(0 == startMode)
        {
            animCount = 0;
            dealing = false;
            animationDone = false;
            dragging = false;
            won = false;
            recycling = false;
            syncStartTime();
            if(300000L < elapsedMillis)
                timeLevel++;
            if(600000L < elapsedMillis)
                timeLevel++;
            if(900000L < elapsedMillis)
                timeLevel++;
            layoutGrid();
            resetCursor();
            // Fits cardSpacing to the deepest loaded pile and moves cards onto the new rows.
            rescaleLayout(height);
            state = 4;
            markAllDirty();
            updateCursor();
            if(false == skipAnimation)
                MenuScreen.setSoftKeys(8, 4);
        } else
        {
            // dealCards puts every card face-down at the stock in suit-rank order, then
            // shuffleCards permutes the packed ints. All positions and face flags are equal at
            // that moment, so only the suit and rank held by each index change, and animateDeal
            // deals by index.
            layoutGrid();
            if(!skipAnimation)
            {
                dealCards();
                shuffleCards(cards);
            }
            animCount = 0;
            dealing = false;
            animationDone = false;
            dragging = false;
            won = false;
            resetCursor();
            updateCursor();
            recycling = false;
            fanGaps = 0;
            state = 3;
            markAllDirty();
        }
        // The new board becomes the first restore point.
        saveState();
    }

    /**
     * With width 176 the column step is (176 - 6) / 7 = 24, giving x 6, 30, 54 up to 150; with
     * spacing 8 the rows are 2, 24, 32, 40 and on.
     */
    private void layoutGrid()
    {
        rowY[0] = 2;
        for(int i = 1; i < rowY.length; i++)
            rowY[i] = cardSpacing * (i - 1) + 24;

        for(int i = 0; i < columnX.length; i++)
            columnX[i] = ((width - 6) / columnX.length) * i + 6;

    }

    /**
     * index = suit * 13 + rank, so suit 2 rank 4 is card 30.
     */
    private void dealCards()
    {
        for(int suit = 0; suit < 4; suit++)
        {
            for(int rank = 0; rank < 13; rank++)
            {
                int index = suit * 13 + rank;
                setCardPosition(cards, index, columnX[0], rowY[0]);
                setFaceUp(cards, index, false);
                setSuit(cards, index, suit);
                setRank(cards, index, rank);
            }

        }

    }

    /**
     * Masking with 0xff keeps rank, suit and face flag and clears the old x and y; the new values
     * are cut to 12 bits, so coordinates above 4095 wrap.
     */
    private static void setCardPosition(int cardData[], int index, int x, int y)
    {
        cardData[index] &= 0xff;
        cardData[index] |= (x & 0xfff) << 20;
        cardData[index] |= (y & 0xfff) << 8;
    }

    /**
     * -2 clears bit 0 only.
     */
    private static void setFaceUp(int cardData[], int index, boolean faceUp)
    {
        cardData[index] &= -2;
        cardData[index] |= faceUp ? 1 : 0;
    }

    private static void setSuit(int cardData[], int index, int suit)
    {
        // -15 clears bits 1 to 3, the suit field.
        cardData[index] &= -15;
        cardData[index] |= (suit & 7) << 1;
    }

    private static void setRank(int cardData[], int index, int rank)
    {
        // -241 clears bits 4 to 7, the rank field.
        cardData[index] &= -241;
        cardData[index] |= (rank & 0xf) << 4;
    }

    /**
     * The mask after the arithmetic shift drops the sign bits, so x values of 2048 and up come
     * back positive.
     */
    private static int getCardX(int cardData[], int index)
    {
        return cardData[index] >> 20 & 0xfff;
    }

    private static int getCardY(int cardData[], int index)
    {
        return cardData[index] >> 8 & 0xfff;
    }

    private static boolean isFaceUp(int cardData[], int index)
    {
        if((cardData[index] & 1) == 0)
            return false;
        return true;
    }

    private static int getSuit(int cardData[], int index)
    {
        return cardData[index] >> 1 & 7;
    }

    /**
     * True for suit values 1 and 3. canPlaceCard only compares the results of two cards, so what
     * counts is that suits 1 and 3 form one group and 0 and 2 the other.
     */
    private boolean isRed(int cardData[], int index)
    {
        int suit = getSuit(cardData, index);
        if(3 != suit && 1 != suit)
            return false;
        return true;
    }

    private static int getRank(int cardData[], int index)
    {
        return cardData[index] >> 4 & 0xf;
    }

    /**
     * Deals one card per call, the card whose index is dealStep, flying from the stock to its
     * tableau slot.
     */
    private void animateDeal()
    {
        if(animationDone)
            return;
        if(!dealing)
        {
            dealing = true;
            for(int i = 0; i < foundationCounts.length; i++)
                foundationCounts[i] = 0;

            clearStack();
            for(int i = 0; i < animations.length; i++)
                animations[i][0] = -1;

            return;
        }
        // Column k of the three tables gives step k's column, its tableau row (plus 1, as rowY[0]
        // is the top line) and whether it lands face-up. Step 0 goes to column 6 row 1 face-down,
        // step 6 to column 0 face-up. Over the 28 steps column c gets c + 1 cards with only its
        // last one face-up.
        int dealTo[] = {
            6, 5, 4, 3, 2, 1, 0, 6, 5, 4, 
            3, 2, 1, 6, 5, 4, 3, 2, 6, 5, 
            4, 3, 6, 5, 4, 6, 5, 6
        };
        int dealRow[] = {
            0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 
            1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 
            3, 3, 4, 4, 4, 5, 5, 6
        };
        int dealFaceUp[] = {
            0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 
            0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 
            0, 1, 0, 0, 1, 0, 1, 1
        };
        if(dealStep < dealTo.length)
        {
            addAnimation(dealStep, columnX[dealTo[dealStep]], rowY[dealRow[dealStep] + 1], columnX[0], rowY[0]);
            if(dealFaceUp[dealStep] == 1)
                setFaceUp(cards, dealStep, true);
        } else
        if(dealTo.length + 6 < dealStep)
        {
            animationDone = true;
            dealStep = 0;
            state = 4;
            // The clock counts from the end of the deal.
            startTime = System.currentTimeMillis();
            if(false == skipAnimation)
                MenuScreen.setSoftKeys(8, 4);
            saveState();
        }
        dealStep++;
    }

    private static void pushStack(int card)
    {
        if(-1 != card)
        {
            stack[stackSize] = (byte)card;
            stackSize++;
        }
    }

    /**
     * Looks for card among the first stackSize entries; on a match it rewrites entries from there
     * and decrements stackSize, and the result tells onCardRemoved whether to widen the fan.
     */
    private static boolean removeFromStack(int card)
    {
        boolean removed = false;
        if(-1 != card)
        {
            for(int i = 0; i < stackSize; i++)
            {
                if(card != stack[i])
                    continue;
                for(int j = i; j < stackSize; j++)
                    stack[i] = stack[j + 1];

                stackSize--;
                removed = true;
            }

        }
        return removed;
    }

    private static void clearStack()
    {
        for(int i = 0; i < stack.length; i++)
            stack[i] = -1;

        stackSize = 0;
    }

    /**
     * A negative index gives -1, so topOfStack on an empty waste returns -1.
     */
    private static int stackAt(int index)
    {
        if(index < 0)
            return -1;
        return stack[index];
    }

    private int topOfStack()
    {
        return stackAt(stackSize - 1);
    }

    private static int getStackSize()
    {
        return stackSize;
    }

    /**
     * A card is in the stock only while face-down at the stock spot; a face-up card there does not
     * count.
     */
    private boolean stockHasCards()
    {
        for(int i = 0; i < cards.length; i++)
        {
            if(!isFaceUp(cards, i) && getCardX(cards, i) == columnX[0] && getCardY(cards, i) == rowY[0])
                return true;
        }

        return false;
    }

    /**
     * Returns true only when the stock still holds cards after a draw; every other path leaves
     * recycling true, so the next press turns the waste over.
     */
    private boolean drawFromStock()
    {
        fanGaps = 0;
        int drawn = 0;
        if(false == stockHasCards())
            recycling = true;
        if(recycling)
        {
            // Only waste cards still at the waste spot go back, face-down; if that refills the
            // stock, recycling is cleared and nothing is drawn on this press.
            for(int i = 0; i < getStackSize(); i++)
            {
                int card;
                if((card = stackAt(i)) != -1 && getCardX(cards, card) == columnX[1] && getCardY(cards, card) == rowY[0])
                {
                    setCardPosition(cards, card, columnX[0], rowY[0]);
                    setFaceUp(cards, card, false);
                }
            }

            clearStack();
            if(false != stockHasCards())
            {
                recycling = false;
                return false;
            }
        } else
        {
            // Draws face-down stock cards in index order, one for draw-one and up to three for
            // draw-three, moving each face-up onto the waste.
            for(int i = 0; i < cards.length; i++)
            {
                if(isFaceUp(cards, i) || getCardX(cards, i) != columnX[0] || getCardY(cards, i) != rowY[0])
                    continue;
                setCardPosition(cards, i, columnX[1], rowY[0]);
                drawn++;
                setFaceUp(cards, i, true);
                pushStack(i);
                recycling = false;
                if(drawOne || drawn == 3)
                {
                    // After the last card of the press, the stock is scanned again; if it is
                    // empty, recycling is set so the next press recycles.
                    for(int j = 0; j < cards.length; j++)
                    {
                        if(!isFaceUp(cards, j) && getCardX(cards, j) == columnX[0] && getCardY(cards, j) == rowY[0])
                            return true;
                    }

                    recycling = true;
                    return false;
                }
            }

            // Example: two cards left in the stock during draw-three gives fanGaps 1.
            if(!drawOne && drawn != 3)
                fanGaps = 3 - drawn;
        }
        recycling = true;
        return false;
    }

    /**
     * A face-up card is frame 3 with the suit glyph at its top left and the rank glyph from x +
     * 14, using numberFont frame 0 for even suits and 1 for odd. A face-down card is painted only
     * when neither coordinate matches the stock spot, whose look drawBoard sets.
     */
    private void drawCard(int cardData[], int index, int x, int y)
    {
        if(isFaceUp(cardData, index))
        {
            faceSprite.drawFrame(3, x, y);
            suitFont.drawString(suitNames[getSuit(cardData, index)], x + 1, y + 1, 20);
            if(getSuit(cardData, index) % 2 == 0)
                numberFont.setFrame(0);
            else
                numberFont.setFrame(1);
            numberFont.drawString(rankNames[getRank(cardData, index)], (x + 13) + 1, y + 1, 24);
        } else
        if(x != columnX[0] && y != rowY[0])
            faceSprite.drawFrame(emptyFrame, x, y);
    }

    /**
     * Paints in layers: slot frames, foundation tops, waste, tableau from columnSlots, flying
     * cards, and the dragged pile last so it stays on top.
     */
    private void drawBoard()
    {
        if(recycling)
            faceSprite.drawFrame(2, columnX[0], rowY[0]);
        else
            faceSprite.drawFrame(emptyFrame, columnX[0], rowY[0]);
        faceSprite.drawFrame(1, columnX[1], rowY[0]);
        faceSprite.drawFrame(6, columnX[3], rowY[0]);
        faceSprite.drawFrame(7, columnX[4], rowY[0]);
        faceSprite.drawFrame(4, columnX[5], rowY[0]);
        faceSprite.drawFrame(5, columnX[6], rowY[0]);
        for(int i = 0; i < foundationTops.length; i++)
        {
            int card;
            if((card = foundationTops[i]) != -1)
                drawCard(cards, card, getCardX(cards, card), getCardY(cards, card));
        }

        if(drawOne)
        {
            int stackCount = getStackSize();
            // When the top waste card is being dragged it is left out here and painted with the
            // dragged pile.
            if(pickedFromWaste)
                stackCount--;
            for(int i = 0; i < stackCount; i++)
            {
                int card = stackAt(i);
                drawCard(cards, card, getCardX(cards, card), getCardY(cards, card));
            }

        } else
        {
            int stackCount = getStackSize();
            if(pickedFromWaste)
                stackCount--;
            for(int i = 0; i < stackCount; i++)
            {
                int offset = 0;
                // Draw-three fan: with fanGaps 0 and five waste cards, indices 4 and 3 are
                // shifted 12 and 6 px right, and index 2 stays at 0.
                if(fanGaps < 3 && getStackSize() - i < 3 - fanGaps)
                    offset = 6 * (3 - (getStackSize() - i + fanGaps));
                int card = stackAt(i);
                drawCard(cards, card, getCardX(cards, card) + offset, getCardY(cards, card));
            }

        }
        for(int i = 1; i < rowY.length; i++)
        {
            for(int col = 0; col < columnX.length; col++)
            {
                int card;
                if((card = columnSlots[col][i]) != -1)
                    drawCard(cards, card, getCardX(cards, card), getCardY(cards, card));
            }

        }

        for(int i = 0; i < animCount; i++)
        {
            drawCard(cards, animations[i][0], getCardX(cards, animations[i][0]), getCardY(cards, animations[i][0]));
        }

        int y = stackY;
        for(int i = 0; i < stackedCards.length; i++)
        {
            int card;
            if((card = stackedCards[i]) != -1)
            {
                drawCard(cards, card, stackX, y);
                y += cardSpacing;
            }
        }

    }

    /**
     * Turns face up any face-down card off the top line that has nothing below it in its column;
     * runs every sixth frame and on each frame of an auto-move sweep.
     */
    private void flipReadyCards()
    {
        for(int i = 0; i < cards.length; i++)
        {
            if(!isFaceUp(cards, i) && getCardY(cards, i) != rowY[0] && isAccessible(i))
            {
                setFaceUp(cards, i, true);
                markAllDirty();
            }
        }

    }

    /**
     * Every sixth frame of play, without a drag, sends ranks 0 and 1 to the foundations without
     * calling saveState.
     */
    private void autoPlay()
    {
        if(4 == state && !dragging)
            autoMoveLowCards(2);
    }

    /**
     * Does nothing unless the card's rank equals its suit's count. The count rises at once while
     * the card still flies, so the next rank can be accepted before this one lands. animate is
     * true for a card taken from the waste: its start point gets the fan offset and it leaves the
     * waste.
     */
    private void moveToFoundation(int index, boolean animate)
    {
        int suit = getSuit(cards, index);
        if(getRank(cards, index) == foundationCounts[suit])
        {
            if(animate)
            {
                // Shifts the start of the flight to where drawBoard draws the top of the draw-three
                // fan, e.g. 12 px with fanGaps 0.
                int offset = 0;
                if(!drawOne && fanGaps < 3 && 1 < 3 - fanGaps)
                    offset = 6 * (3 - (1 + fanGaps));
                setCardPosition(cards, index, getCardX(cards, index) + offset, getCardY(cards, index));
            }
            // addAnimation refuses a card already in flight, so a repeated request does not raise
            // the count twice.
            if(addAnimation(index, columnX[3 + getSuit(cards, index)], rowY[0], getCardX(cards, index), getCardY(cards, index)))
            {
                foundationCounts[suit]++;
                if(animate)
                    onCardRemoved(index);
                animateMoves();
                rescaleLayout(height);
                updateCursor();
                updateTopCards();
            }
        }
    }

    /**
     * Checks every face-up bottom card off the top line, then the waste top, and returns whether
     * any moved. maxRank 2 lets only ranks 0 and 1 through; 13 lets any rank through.
     */
    private boolean autoMoveLowCards(int maxRank)
    {
        boolean moved = false;
        for(int i = 0; i < cards.length; i++)
        {
            if(getCardY(cards, i) != rowY[0] && isFaceUp(cards, i) && getRank(cards, i) < maxRank && getRank(cards, i) == foundationCounts[getSuit(cards, i)] && isAccessible(i))
            {
                moveToFoundation(i, false);
                moved = true;
            }
        }

        int top = topOfStack();
        if(-1 != top && isFaceUp(cards, top) && getRank(cards, top) < maxRank && getRank(cards, top) == foundationCounts[getSuit(cards, top)])
        {
            moveToFoundation(top, true);
            moved = true;
        }
        return moved;
    }

    private void onCardRemoved(int card)
    {
        if(removeFromStack(card))
            fanGaps++;
    }

    /**
     * Flights last 7 frames during play and 4 otherwise, which is the deal. A card already queued
     * is refused with false.
     */
    private boolean addAnimation(int card, int toX, int toY, int fromX, int fromY)
    {
        for(int i = 0; i < animCount; i++)
        {
            if(card == animations[i][0])
                return false;
        }

        animations[animCount][0] = card;
        animations[animCount][1] = fromX;
        animations[animCount][2] = fromY;
        animations[animCount][3] = toX;
        animations[animCount][4] = toY;
        if(4 == state)
            animations[animCount][5] = 7;
        else
            animations[animCount][5] = 4;
        animCount++;
        return true;
    }

    private void animateMoves()
    {
        int moved = 0;
        for(int i = 0; i < animCount; i++)
        {
            if(0 < animations[i][5])
            {
                if(animations[i][5] == 1)
                {
                    setCardPosition(cards, animations[i][0], animations[i][3], animations[i][4]);
                    moved = 1;
                } else
                {
                    // Steps are cut to whole pixels: from x 6 to 100 the step is 94 / 7 = 13, so
                    // with 7 frames left x is 6, with 6 it is 19, with 2 it is 71, and at 1 it
                    // snaps to 100. A deal flight starts at 4 left, so it first appears at 45.
                    int x = ((animations[i][3] - animations[i][1]) / 7) * (7 - animations[i][5]) + animations[i][1];
                    int y = ((animations[i][4] - animations[i][2]) / 7) * (7 - animations[i][5]) + animations[i][2];
                    setCardPosition(cards, animations[i][0], x, y);
                }
                animations[i][5]--;
                markAllDirty();
            }
        }

        // Finished flights are removed by shifting later rows down one place.
        for(int i = 0; i < animCount; i++)
        {
            if(animations[i][5] <= 0)
            {
                for(int j = i; j < animCount - 1; j++)
                {
                    for(int k = 0; k < 6; k++)
                        animations[j][k] = animations[j + 1][k];

                }

                animCount--;
            }
        }

        // Tops and cursor are refreshed only when some card reached its target.
        if(moved != 0)
        {
            updateTopCards();
            ensureCursorValid();
        }
    }

    /**
     * Returns the lowest-index card at exactly that position, or -1. Several waste cards share one
     * spot, so selectCard reads the waste through topOfStack.
     */
    private int findCardAt(int x, int y)
    {
        for(int i = 0; i < cards.length; i++)
        {
            if(x == getCardX(cards, i) && y == getCardY(cards, i))
                return i;
        }

        return -1;
    }

    /**
     * True when no card with the same x has a greater y, that is, the card is the lowest in its
     * column. Only x is compared, so any card lower in that column counts.
     */
    private boolean isAccessible(int card)
    {
        for(int i = 0; i < cards.length; i++)
        {
            if(getCardX(cards, card) == getCardX(cards, i) && getCardY(cards, card) < getCardY(cards, i))
                return false;
        }

        return true;
    }

    /**
     * True when no face-up card in the column sits above row; row 1 is always clear. pickUpCard
     * uses it to move the cursor to the top of a face-up run before picking.
     */
    private boolean isColumnClearTo(int col, int row)
    {
        if(row == 1)
            return true;
        for(int i = 0; i < cards.length; i++)
        {
            if(columnX[col] == getCardX(cards, i) && getCardY(cards, i) < rowY[row] && isFaceUp(cards, i))
                return false;
        }

        return true;
    }

    private boolean isSlotEmpty(int col, int row)
    {
        for(int i = 0; i < cards.length; i++)
        {
            if(columnX[col] == getCardX(cards, i) && rowY[row] == getCardY(cards, i))
                return false;
        }

        return true;
    }

    /**
     * faceUp carries the dragging flag. When true, the question is whether the picked card may be
     * dropped here: never onto the stock or a foundation, always back onto its own slot, never
     * onto the waste, rank 12 onto an empty row 1, otherwise onto an accessible card of the other
     * colour group one rank higher. When false, the question is whether the cursor may rest here:
     * stock and waste always, otherwise a slot holding a face-up or accessible card.
     */
    private boolean canPlaceCard(int col, int row, boolean faceUp, int card)
    {
        if(faceUp)
        {
            if(0 == col && 0 == row || 3 <= col && row == 0)
                return false;
            if(columnX[col] == getCardX(cards, card) && rowY[row] == getCardY(cards, card))
                return true;
            if(0 == row)
                return false;
            if(13 == getRank(cards, card) + 1 && 1 == row && isSlotEmpty(col, row))
                return true;
            for(int i = 0; i < cards.length; i++)
            {
                if(columnX[col] == getCardX(cards, i) && rowY[row] == getCardY(cards, i) && isRed(cards, card) != isRed(cards, i) && getRank(cards, card) + 1 == getRank(cards, i) && isAccessible(i))
                    return true;
            }

        } else
        {
            if((0 == col || 1 == col) && 0 == row)
                return true;
            for(int i = 0; i < cards.length; i++)
            {
                if(columnX[col] == getCardX(cards, i) && rowY[row] == getCardY(cards, i) && (isFaceUp(cards, i) || isAccessible(i)) && (3 > col || 0 != row))
                    return true;
            }

        }
        return false;
    }

    private void updateCursor()
    {
        // Soft keys follow the cursor: one pair on the stock, another elsewhere, no left key while
        // dragging, and (0, -1) on the win or time page; skipped in mode 4 and in state 1.
        if(false == skipAnimation && state != 1)
        {
            if(dragging)
                MenuScreen.setSoftKeys(-1, 4);
            else
            if(cursorCol == 0 && cursorRow == 0)
                MenuScreen.setSoftKeys(8, 4);
            else
                MenuScreen.setSoftKeys(7, 4);
            if(won || timeUp)
                MenuScreen.setSoftKeys(0, -1);
        }
        // The sprite sits 12 px right of the column and 6 px lower over the stock. While dragging
        // it moves 4 px further right and one cardSpacing down over another card's slot, matching
        // where moveSelected and updateHighlights put the pile.
        int offsetX = 12;
        int y = rowY[cursorRow];
        if(cursorCol == 0 && cursorRow == 0)
            y += 6;
        // The extra 12 or 6 px match the fan offset drawBoard gives the top waste card when
        // fanGaps is 0 or 1.
        if(cursorCol == 1 && cursorRow == 0 && !drawOne && getStackSize() != 0)
            if(0 == fanGaps)
                offsetX += 12;
            else
            if(1 == fanGaps)
                offsetX += 6;
        if(dragging)
        {
            if(pickedCard != findCardAt(columnX[cursorCol], rowY[cursorRow]) && cursorRow != 0 && !isSlotEmpty(cursorCol, cursorRow))
            {
                cursorSprite.setPosition(columnX[cursorCol] + offsetX + 4, y + cardSpacing);
                cursorMoved = true;
            } else
            {
                cursorSprite.setPosition(columnX[cursorCol] + offsetX + 4, y);
                cursorMoved = true;
            }
        } else
        {
            cursorSprite.setPosition(columnX[cursorCol] + offsetX, y);
            cursorMoved = true;
        }
    }

    private void resetCursor()
    {
        cursorCol = 0;
        cursorRow = 0;
    }

    /**
     * recycling is not in the snapshot, so it is derived again from the stock; the cursor is
     * checked last because the restored board may leave it on a slot canPlaceCard rejects.
     */
    private void clearSelection()
    {
        restoreState();
        // A flight that started after the snapshot is dropped, since the restored count no
        // longer includes its card.
        for(int i = 0; i < animCount; i++)
            if(foundationCounts[getSuit(cards, animations[i][0])] <= getRank(cards, animations[i][0]))
                animations[i][5] = 0;
        pickedCard = -1;
        dragging = false;
        pickedFromWaste = false;
        if(false == stockHasCards())
            recycling = true;
        else
            recycling = false;
        rescaleLayout(height);
        updateCursor();
        updateTopCards();
        ensureCursorValid();
    }

    /**
     * The POUND action: nothing on the top line; while dragging, it drops the pile like FIRE;
     * otherwise it picks the pile at the top of the face-up run.
     */
    private void pickUpCard()
    {
        if(0 != cursorRow)
        {
            if(dragging)
            {
                moveSelected();
                return;
            }
            if(!isColumnClearTo(cursorCol, cursorRow))
                moveCursorToFirstRow();
            selectCard();
        }
    }

    /**
     * Moves the cursor up, or to the waste, when its slot no longer passes canPlaceCard, e.g.
     * after the card under it flew away.
     */
    private void ensureCursorValid()
    {
        if(false == canPlaceCard(cursorCol, cursorRow, dragging, pickedCard))
        {
            moveCursorUp();
            updateCursor();
        }
    }

    /**
     * Returns true when it moved or the cursor is already in the tableau; false only at row 0 with
     * no slot below, which lets DOWN try left and then right.
     */
    private boolean moveCursorDown()
    {
        for(int i = cursorRow + 1; i < rowY.length; i++)
        {
            if(canPlaceCard(cursorCol, i, dragging, pickedCard))
            {
                cursorRow = i;
                return true;
            }
        }

        if(0 != cursorRow)
            return true;
        else
            return false;
    }

    /**
     * Searches from the deepest row up to the current one; always false on the top line.
     */
    private boolean moveCursorToLastRow()
    {
        if(cursorRow <= 0)
            return false;
        for(int i = rowY.length - 1; cursorRow <= i; i--)
        {
            if(canPlaceCard(cursorCol, i, dragging, pickedCard))
            {
                cursorRow = i;
                return true;
            }
        }

        return false;
    }

    /**
     * When no row above fits, the waste slot is tried; without a drag it always fits, so UP then
     * always lands somewhere.
     */
    private boolean moveCursorUp()
    {
        for(int i = cursorRow - 1; 0 <= i; i--)
        {
            if(canPlaceCard(cursorCol, i, dragging, pickedCard))
            {
                cursorRow = i;
                return true;
            }
        }

        if(canPlaceCard(1, 0, dragging, pickedCard))
        {
            cursorCol = 1;
            cursorRow = 0;
            return true;
        } else
        {
            return false;
        }
    }

    private boolean moveCursorToFirstRow()
    {
        for(int i = 1; i < cursorRow; i++)
        {
            if(canPlaceCard(cursorCol, i, dragging, pickedCard))
            {
                cursorRow = i;
                return true;
            }
        }

        return false;
    }

    /**
     * On the top line only top-line slots to the left count; in the tableau each column to the
     * left offers its deepest valid row. If none fits, it wraps, scanning from the rightmost
     * column including the current one: at column 0 row 3 without a drag, the cursor goes to the
     * deepest card of column 6.
     */
    private boolean moveCursorLeft()
    {
        for(int i = cursorCol - 1; 0 <= i; i--)
        {
            if(0 == cursorRow)
            {
                if(canPlaceCard(i, 0, dragging, pickedCard))
                {
                    cursorCol = i;
                    return true;
                }
                continue;
            }
            for(int row = rowY.length - 1; 1 <= row; row--)
            {
                if(canPlaceCard(i, row, dragging, pickedCard))
                {
                    cursorCol = i;
                    cursorRow = row;
                    return true;
                }
            }

        }

        for(int i = columnX.length - 1; 0 <= i; i--)
        {
            for(int row = rowY.length - 1; 1 <= row; row--)
            {
                if(canPlaceCard(i, row, dragging, pickedCard))
                {
                    cursorCol = i;
                    cursorRow = row;
                    return true;
                }
            }

        }

        return false;
    }

    /**
     * From the top line, after the top slots to the right, it tries tableau slots of columns to
     * the right, then wraps and scans from column 0.
     */
    private boolean moveCursorRight()
    {
        for(int i = cursorCol + 1; i < columnX.length; i++)
        {
            if(0 == cursorRow)
            {
                if(canPlaceCard(i, 0, dragging, pickedCard))
                {
                    cursorCol = i;
                    return true;
                }
                continue;
            }
            for(int row = rowY.length - 1; 1 <= row; row--)
            {
                if(canPlaceCard(i, row, dragging, pickedCard))
                {
                    cursorCol = i;
                    cursorRow = row;
                    return true;
                }
            }

        }

        if(0 == cursorRow)
        {
            for(int i = cursorCol + 1; i < columnX.length; i++)
            {
                for(int row = rowY.length - 1; 1 <= row; row--)
                {
                    if(canPlaceCard(i, row, dragging, pickedCard))
                    {
                        cursorCol = i;
                        cursorRow = row;
                        return true;
                    }
                }

            }

        }
        for(int i = 0; i < columnX.length; i++)
        {
            for(int row = rowY.length - 1; 1 <= row; row--)
            {
                if(canPlaceCard(i, row, dragging, pickedCard))
                {
                    cursorCol = i;
                    cursorRow = row;
                    return true;
                }
            }

        }

        return false;
    }

    /**
     * On the waste: an empty waste draws from the stock, otherwise the top waste card is picked.
     * Elsewhere a face-down card is only flipped; a face-up one starts a drag. Returns whether a
     * drag is on.
     */
    private boolean selectCard()
    {
        if(cursorCol == 1 && cursorRow == 0)
        {
            if(getStackSize() <= 0)
            {
                saveState();
                drawFromStock();
            } else
            if(-1 != (pickedCard = topOfStack()))
            {
                dragging = true;
                pickedFromWaste = true;
            }
        } else
        if((pickedCard = findCardAt(columnX[cursorCol], rowY[cursorRow])) != -1)
            if(!isFaceUp(cards, pickedCard))
            {
                setFaceUp(cards, pickedCard, true);
                pickedCard = -1;
                dragging = false;
            } else
            {
                dragging = true;
            }
        return dragging;
    }

    /**
     * Moves the picked card, or its whole pile from the tableau, to the cursor slot. No rules are
     * checked here: while dragging, the cursor movers stop only on slots canPlaceCard accepts.
     * Returns false when the target is the card's own slot.
     */
    private boolean moveSelected()
    {
        boolean moved = false;
        if(pickedCard != -1)
        {
            if(getCardX(cards, pickedCard) != columnX[cursorCol] || getCardY(cards, pickedCard) != rowY[cursorRow])
            {
                saveState();
                int x = columnX[cursorCol];
                int y = rowY[cursorRow];
                int fromX = getCardX(cards, pickedCard);
                int fromY = getCardY(cards, pickedCard);
                // Over another card's slot the pile goes one cardSpacing below it; an empty slot
                // takes it as it is.
                if(pickedCard != findCardAt(columnX[cursorCol], rowY[cursorRow]) && !isSlotEmpty(cursorCol, cursorRow))
                    y += cardSpacing;
                if(pickedFromWaste)
                {
                    setCardPosition(cards, pickedCard, x, y);
                    onCardRemoved(pickedCard);
                    moved = true;
                } else
                {
                    // Scanning rows top to bottom puts the pile down in its original order, one
                    // cardSpacing apart.
                    for(int i = 0; i < rowY.length; i++)
                    {
                        for(int col = 0; col < columnX.length; col++)
                        {
                            for(int card = 0; card < cards.length; card++)
                            {
                                if(columnX[col] != getCardX(cards, card) || rowY[i] != getCardY(cards, card))
                                    continue;
                                if(pickedCard != -1 && fromX == getCardX(cards, card) && fromY <= getCardY(cards, card))
                                {
                                    setCardPosition(cards, card, x, y);
                                    y += cardSpacing;
                                    moved = true;
                                }
                                break;
                            }

                        }

                    }

                }
            }
            pickedCard = -1;
            dragging = false;
            pickedFromWaste = false;
            if(moved)
            {
                rescaleLayout(height);
                updateCursor();
                updateTopCards();
            }
        }
        return moved;
    }

    /**
     * A double FIRE: the picked waste card, or a picked tableau card with nothing below it, is
     * offered to its foundation, and the drag ends whether or not it moved.
     */
    private void dropPicked()
    {
        if(dragging)
        {
            if(1 == cursorCol && 0 == cursorRow)
            {
                saveState();
                moveToFoundation(pickedCard, true);
            } else
            if(isAccessible(pickedCard))
            {
                saveState();
                moveToFoundation(pickedCard, false);
            }
            pickedCard = -1;
            dragging = false;
            pickedFromWaste = false;
        }
    }

    private boolean autoMoveAll()
    {
        return autoMoveLowCards(13);
    }

    private boolean handlePlayKey(int key)
    {
        boolean handled = false;
        // repeatCount drops on every frame. FIRE sets it to 3, so a second FIRE one or two frames
        // later sees 2 or 1 and counts as a double press; on the third frame it is 0.
        if(0 < repeatCount)
            repeatCount--;
        switch(key)
        {
        case Canvas.FIRE:
        case Canvas.KEY_NUM5:
            if(0 < cooldown)
            {
                handled = false;
                break;
            }
            handled = true;
            if(0 < repeatCount)
            {
                dropPicked();
                repeatCount = 0;
                break;
            }
            if(dragging)
            {
                // After a successful move handled is false, so handleKey does not add an
                // updateHighlights pass; moveSelected already ran updateTopCards.
                if(moveSelected())
                    handled = false;
                moveCursorToLastRow();
            } else
            if(cursorCol == 0 && cursorRow == 0)
            {
                saveState();
                drawFromStock();
            } else
            {
                selectCard();
            }
            repeatCount = 3;
            break;

        case Canvas.LEFT:
        case Canvas.KEY_NUM4:
            moveCursorLeft();
            repeatCount = 0;
            break;

        case Canvas.RIGHT:
        case Canvas.KEY_NUM6:
            moveCursorRight();
            repeatCount = 0;
            break;

        case Canvas.DOWN:
        case Canvas.KEY_NUM8:
            if(!moveCursorDown() && !moveCursorLeft())
                moveCursorRight();
            repeatCount = 0;
            break;

        case Canvas.UP:
        case Canvas.KEY_NUM2:
            moveCursorUp();
            repeatCount = 0;
            break;

        case Canvas.KEY_STAR:
            if(0 < cooldown)
            {
                handled = false;
                break;
            }
            // Restores the last saveState snapshot of cards, waste, foundations and fanGaps.
            // The cursor and timer are not part of it; flights the snapshot doesn't count stop.
            clearSelection();
            handled = true;
            repeatCount = 0;
            break;

        case Canvas.KEY_POUND:
            if(0 < cooldown)
            {
                handled = false;
                break;
            }
            pickUpCard();
            repeatCount = 0;
            handled = true;
            break;

        default:
            break;

        case Canvas.KEY_NUM0:
            saveState();
            // Snapshots first, so the STAR key can revert the whole sweep, then gives the sweep 10
            // frames; each successful auto move in handleKey resets it to 10.
            cooldown = 10;
            handled = true;
            repeatCount = 0;
            break;
        }
        // The left soft key, outside a drag, draws from the stock when the cursor is there, then
        // sends the cursor back to the stock.
        if(GameCanvas.softKeyLeft == key && !dragging)
        {
            if(cursorCol == 0 && cursorRow == 0)
            {
                saveState();
                drawFromStock();
            }
            resetCursor();
            handled = true;
            repeatCount = 0;
        }
        return handled;
    }

    /**
     * Copies cards, waste, its size, foundation counts and fanGaps; the cursor, timer and flights
     * are not included.
     */
    private static void saveState()
    {
        System.arraycopy(cards, 0, savedCards, 0, savedCards.length);
        System.arraycopy(stack, 0, savedStack, 0, savedStack.length);
        savedStackSize = stackSize;
        System.arraycopy(foundationCounts, 0, savedFoundationCounts, 0, savedFoundationCounts.length);
        savedFanGaps = fanGaps;
    }

    private static void restoreState()
    {
        System.arraycopy(savedCards, 0, cards, 0, cards.length);
        System.arraycopy(savedStack, 0, stack, 0, stack.length);
        stackSize = savedStackSize;
        System.arraycopy(savedFoundationCounts, 0, foundationCounts, 0, foundationCounts.length);
        fanGaps = savedFanGaps;
    }

    /**
     * Hours are not padded: 3725000 ms gives 1 h, 2 min and 5 s, shown as "1:02:05".
     */
    private static String formatElapsed()
    {
        long hours = elapsedMillis / 3600000L;
        long minutes = (elapsedMillis - hours * 3600000L) / 60000L;
        long seconds = (elapsedMillis - (hours * 3600000L + minutes * 60000L)) / 1000L;
        return (new StringBuffer()).append(hours).append(":").append(10L <= minutes ? String.valueOf(minutes) : (new StringBuffer()).append("0").append(minutes).toString()).append(":").append(10L <= seconds ? String.valueOf(seconds) : (new StringBuffer()).append("0").append(seconds).toString()).toString();
    }

    private void updateTimer()
    {
        previousElapsed = elapsedMillis;
        elapsedMillis = System.currentTimeMillis() - startTime;
        // A jump of more than a second (e.g. after suspension) is not counted
        if(elapsedMillis - previousElapsed > 1000L)
        {
            startTime += elapsedMillis - previousElapsed;
            elapsedMillis = previousElapsed;
        }
        // Marks only the strip around the timer at the screen bottom; a later markAllDirty on the
        // same frame widens it again.
        setDirty(width / 2 - MenuScreen.smallFont.stringWidth("X 0:00:00 X") / 2, (height - 16) - 3, MenuScreen.smallFont.stringWidth("X 0:00:00 X"), MenuScreen.smallFont.getHeight() + 3);
    }

    /**
     * Rebases startTime so the next updateTimer continues from elapsedMillis; used on load,
     * resume, after the time page and after cheat B.
     */
    private void syncStartTime()
    {
        startTime = System.currentTimeMillis() - elapsedMillis;
    }

    private static void showWinPage()
    {
        MenuScreen.setSoftKeys(0, -1);
        MenuScreen.setPages(GMIDlet.texts[21][0], true);
    }

    private static void forwardKey(int softKey)
    {
        MenuScreen.scrollPage(softKey);
    }

    private void drawWinPage()
    {
        MenuScreen.drawPagePanel(height - 29);
    }

    private void showTimePage()
    {
        MenuScreen.setPages(GMIDlet.texts[24][timeLevel], true);
        MenuScreen.setSoftKeys(0, -1);
    }

    /**
     * Runs every sixth frame, so cheat B only sees keys pressed on those frames. The sequence sets
     * elapsedMillis to the current level's threshold, e.g. 600000 at level 1; the check needs more
     * than that, so the page appears on a later check.
     */
    private void handleTimeCheat(int key)
    {
        if(lastCheatKey != key && 0 != key)
        {
            lastCheatKey = key;
            cheatInputB[cheatPosB] = key;
            if(cheatInputB[cheatPosB] == cheatCodeB[cheatPosB])
            {
                if(++cheatPosB >= cheatCodeB.length)
                {
                    cheatPosB = 0;
                    System.out.println((new StringBuffer()).append("cheat2 ").append(elapsedMillis).toString());
                    if(0 == timeLevel)
                        elapsedMillis = 300000L;
                    if(1 == timeLevel)
                        elapsedMillis = 600000L;
                    if(2 == timeLevel)
                        elapsedMillis = 900000L;
                    syncStartTime();
                }
            } else
            {
                cheatPosB = 0;
            }
        }
        if(0 == timeLevel && 300000L < elapsedMillis)
            timeUp = true;
        if(1 == timeLevel && 600000L < elapsedMillis)
            timeUp = true;
        if(2 == timeLevel && 900000L < elapsedMillis)
            timeUp = true;
        // timeLevel moves on, so each threshold shows its page once.
        if(timeUp)
        {
            showTimePage();
            timeLevel++;
        }
    }

    /**
     * Ignores keys for the first five frames on the page, then scrolls it; the left soft key, FIRE
     * or 5 closes it. syncStartTime keeps the time on the page out of the clock, since updateTimer
     * is not called while timeUp is set.
     */
    private void handleTimePageKey(int softKey)
    {
        pageTicks++;
        if(pageTicks < 6)
        {
            return;
        } else
        {
            MenuScreen.scrollPage(softKey);
            if(softKey == GameCanvas.softKeyLeft || Canvas.FIRE == softKey || Canvas.KEY_NUM5 == softKey)
            {
                timeUp = false;
                pageTicks = 0;
                if(cursorCol == 0 && cursorRow == 0)
                    MenuScreen.setSoftKeys(8, 4);
                else
                    MenuScreen.setSoftKeys(7, 4);
                syncStartTime();
            }
            return;
        }
    }

    private void drawTimePage()
    {
        // Drawn only while timeUp is set.
        if(timeUp)
            MenuScreen.drawPagePanel(height - 31);
    }

    private void drawTimer()
    {
        if(skipAnimation)
            return;
        MenuScreen.drawLabel(formatElapsed(), width / 2, height - 16, " 0:00:00", true);
    }

    private void loadAssets()
    {
        System.gc();
        Thread.yield();
        MenuScreen.flushCanvas();
        numberFont = new BitmapFont(new byte[][] {
            {
                -1, -1, -1, -1, 14, 0, 117, -39, -54, 29
            }, {
                54, -47, -34, 0, 0, 0, 5, 90, -59, 60
            }
        });
        numberFont.load("/cardNumbers.png", "/cardNumbers.txt");
        suitFont = new BitmapFont();
        suitFont.load("/cardMarks.png", "/cardMarks.txt");
        MenuScreen.flushCanvas();
        faceSprite = new Sprite("/cardFaces.fgm");
        cursorSprite = new Sprite("/card_cursor.spr");
        MenuScreen.flushCanvas();
        System.gc();
        Thread.yield();
        MenuScreen.flushCanvas();
    }

    /**
     * False during states 0 and 3 and while the win or time page is up.
     */
    public final boolean isInteractive()
    {
        if(!timeUp && !won && state != 3 && state != 0)
            return true;
        return false;
    }

    /*
     * Per-frame update: advances animations and timers and handles the pressed key.
     */
	public final void handleKey(int key)
	{
        if(paused)
        {
            markAllDirty();
            return;
        }
        switch(state)
        {
        case 0:
            markAllDirty();
            return;

        case 1:
            markAllDirty();
            return;

        case 2:
            return;

        case 3:
            // The first deal frame makes 28 calls: one for setup and 27 that queue cards 0 to 26;
            // after that it makes one call per frame.
            if(27 <= dealStep)
            {
                animateDeal();
            } else
            {
                for(int i = 0; i < 28; i++)
                    animateDeal();

            }
            animateMoves();
            break;

        case 4:
            if(skipAnimation)
                return;
            if(timeUp)
            {
                handleTimePageKey(key);
                updateTopCards();
                break;
            }
            // On the win page keys only scroll; a confirm moves to state 5, after which render
            // paints only the background.
            if(won)
            {
                animateMoves();
                forwardKey(key);
                updateTopCards();
                if(GameCanvas.softKeyLeft == key || Canvas.FIRE == key || Canvas.KEY_NUM5 == key)
                {
                    state = 5;
                    // recordResult must run before slotScores[0] is zeroed, because it does nothing
                    // once that is 0.
                    recordResult();
                    GMIDlet.slotScores[0] = 0;
                    GMIDlet.saveRecord(1);
                }
                markAllDirty();
                return;
            }
            updateTimer();
            animateMoves();
            frameCount++;
            if(5 < frameCount)
            {
                frameCount = 0;
                autoPlay();
                flipReadyCards();
            }
            boolean handled = handlePlayKey(key);
            // During a sweep, each frame tries all ranks; any success gives 10 more frames.
            if(0 < cooldown)
            {
                cooldown--;
                if(autoMoveAll())
                    cooldown = 10;
                flipReadyCards();
                if(key != 0)
                    updateCursor();
                updateTopCards();
            } else
            if(key != 0 && (dragging || pickedFromWaste || handled))
            {
                if(key != 0)
                {
                    updateCursor();
                    updateHighlights();
                }
            } else
            if(key != 0)
                updateCursor();
            // frameCount is 0 only on the frame it wrapped, so win and time checks run every sixth
            // frame.
            if(0 == frameCount)
            {
                checkWin();
                handleTimeCheat(key);
            }
            if(0 != key || cursorMoved)
            {
                cursorMoved = false;
                markAllDirty();
            }
            if(lastKey != key && 0 != key)
            {
                lastKey = key;
                cheatInputA[cheatPosA] = key;
                if(cheatInputA[cheatPosA] == cheatCodeA[cheatPosA])
                {
                    if(++cheatPosA >= cheatCodeA.length)
                    {
                        cheatPosA = 0;
                        won = true;
                        showWinPage();
                        MenuScreen.setSoftKeys(0, -1);
                        return;
                    }
                } else
                {
                    cheatPosA = 0;
                }
            }
            return;

        case 5:
            break;

        default:
            return;
        }
        markAllDirty();
    }

    /**
     * Returns false and records nothing when GMIDlet.slotScores[0] is 0; otherwise passes the draw
     * mode and the time, or -1 if not won, to GMIDlet.updateSlot.
     */
    private boolean recordResult()
    {
        if(GMIDlet.slotScores[0] == 0)
            return false;
        if(drawOne)
            GMIDlet.updateSlot(0, true, won ? elapsedMillis : -1L);
        else
            GMIDlet.updateSlot(0, false, won ? elapsedMillis : -1L);
        return true;
    }

    public final void render()
    {
        if(paused)
        {
            MenuScreen.drawTiledBackground();
            return;
        }
        if(state != 4)
            MenuScreen.drawTiledBackground();
        switch(state)
        {
        case 0:
        default:
            break;

        case 1:
            break;

        case 2:
            break;

        case 3:
            drawBoard();
            break;

        case 4:
            // The board is redrawn only under a full-screen dirty rectangle; otherwise just the
            // timer and cursor are repainted over the last frame.
            if(dirtyW == width && dirtyH == height)
                MenuScreen.drawTiledBackground();
            if(won)
            {
                drawTimer();
                drawBoard();
                drawWinPage();
                break;
            }
            if(timeUp)
            {
                drawTimer();
                drawBoard();
                drawTimePage();
                break;
            }
            drawTimer();
            if(dirtyW == width && dirtyH == height)
                drawBoard();
            cursorSprite.draw();
            break;
        }
    }

    public final void saveGame()
    {
        if(false == skipAnimation)
        {
            // With 5000 the computed spacing is far above 8 for every row index below 22, so
            // cardSpacing becomes 8 and cards are stored at the standard row pitch before
            // GMIDlet.saveRecord(2).
            rescaleLayout(5000);
            GMIDlet.saveRecord(2);
        }
    }

    public final void pause()
    {
        paused = true;
    }

    /**
     * The clock is rebased so paused time is not counted.
     */
    public final void resume()
    {
        markAllDirty();
        syncStartTime();
        if(skipAnimation)
            MenuScreen.setSoftKeys(0, 1);
        else
            updateCursor();
        paused = false;
    }

    /**
     * Walks from the last index down, swapping each entry with a random index anywhere in the
     * array.
     */
    private static void shuffleCards(int values[])
    {
        Random random = new Random();
        for(int i = values.length - 1; i >= 0; i--)
        {
            int j = Math.abs(random.nextInt()) % values.length;
            int tmp = values[i];
            values[i] = values[j];
            values[j] = tmp;
        }

    }

    /**
     * Wins once all four foundation counts reach 13.
     */
    private void checkWin()
    {
        if(13 <= foundationCounts[0] && 13 <= foundationCounts[1] && 13 <= foundationCounts[2] && 13 <= foundationCounts[3])
        {
            won = true;
            showWinPage();
        }
    }

    private void rescaleLayout(int available)
    {
        // Finds the deepest card and the row index whose y it matches, then sizes the spacing for
        // that depth.
        int maxY = 0;
        for(int i = 0; i < cards.length; i++)
            maxY = Math.max(maxY, getCardY(cards, i));

        for(int i = 0; i < rowY.length; i++)
        {
            if(maxY != rowY[i])
                continue;
            int spacing;
            // Spacing is the height left after 58 px of margins divided by the row index, capped
            // at 8: with 208 px and the deepest card in row 19, (208 - 58) / 19 = 7.
            if((spacing = (available - 24 - 24 - 10) / (0 == i ? 1 : i)) < 8)
                cardSpacing = spacing;
            else
                cardSpacing = 8;
            break;
        }

        // Cards are matched against the old rowY before rowY is rebuilt below; in the other order
        // the matches would fail once spacing changed.
        for(int i = 0; i < cards.length; i++)
        {
            for(int row = 1; row < rowY.length; row++)
            {
                if(getCardY(cards, i) != rowY[row])
                    continue;
                int y = cardSpacing * (row - 1) + 24;
                setCardPosition(cards, i, getCardX(cards, i), y);
                break;
            }

        }

        rowY[0] = 2;
        for(int i = 1; i < rowY.length; i++)
            rowY[i] = cardSpacing * (i - 1) + 24;

    }

    /**
     * Rebuilds columnSlots and the dragged-pile list from card positions.
     */
    private void updateHighlights()
    {
        for(int i = 0; i < columnSlots.length; i++)
        {
            for(int j = 0; j < columnSlots[i].length; j++)
                columnSlots[i][j] = -1;

        }

        for(int i = 0; i < cards.length; i++)
        {
            // When a tableau pile is picked, its cards (same column, at or below the picked card)
            // are left out of columnSlots; a waste pick or no pick keeps every tableau card.
            if(rowY[0] != getCardY(cards, i) && (pickedFromWaste || pickedCard == -1 || getCardX(cards, pickedCard) != getCardX(cards, i) || getCardY(cards, pickedCard) > getCardY(cards, i)))
            {
                findSlot:
                for(int row = 1; row < rowY.length; row++)
                {
                    for(int col = 0; col < columnX.length; col++)
                    {
                        if(columnX[col] != getCardX(cards, i) || rowY[row] != getCardY(cards, i))
                            continue;
                        columnSlots[col][row] = i;
                        break findSlot;
                    }

                }

            }
        }

        for(int i = 0; i < stackedCards.length; i++)
            stackedCards[i] = -1;

        if(dragging)
        {
            // The dragged pile is drawn 4 px right of the column and, over another card's slot,
            // one cardSpacing lower, as moveSelected will place it.
            int x = columnX[cursorCol] + 4;
            int y = rowY[cursorRow];
            if(pickedFromWaste)
            {
                if(drawOne)
                {
                    if(pickedCard != findCardAt(columnX[cursorCol], rowY[cursorRow]) && cursorRow != 0 && !isSlotEmpty(cursorCol, cursorRow))
                        y += cardSpacing;
                    stackX = x;
                    stackY = y;
                    stackedCards[0] = topOfStack();
                    return;
                }
                // In draw-three, a waste card hovering over the waste keeps the fan offset: 12 px
                // with fanGaps 0, 6 px with 1.
                if(cursorRow == 0)
                    if(0 == fanGaps)
                        x += 12;
                    else
                    if(1 == fanGaps)
                        x += 6;
                if(pickedCard != findCardAt(columnX[cursorCol], rowY[cursorRow]) && cursorRow != 0 && !isSlotEmpty(cursorCol, cursorRow))
                    y += cardSpacing;
                stackX = x;
                stackY = y;
                stackedCards[0] = topOfStack();
                return;
            }
            // For a tableau pile each card goes into stackedCards at its row minus the picked
            // card's row, so the picked card is at index 0.
            if(pickedCard != findCardAt(columnX[cursorCol], rowY[cursorRow]) && !isSlotEmpty(cursorCol, cursorRow))
                y += cardSpacing;
            int startIndex = 0;
            for(int row = 1; row < rowY.length; row++)
            {
                if(rowY[row] != getCardY(cards, pickedCard))
                    continue;
                startIndex = row;
                break;
            }

            for(int card = 0; card < cards.length; card++)
            {
                if(rowY[0] == getCardY(cards, card) || pickedCard == -1 || getCardX(cards, pickedCard) != getCardX(cards, card) || getCardY(cards, pickedCard) > getCardY(cards, card))
                    continue;
                int fromX = getCardX(cards, pickedCard);
                for(int row = startIndex; row < rowY.length; row++)
                {
                    if(fromX != getCardX(cards, card) || rowY[row] != getCardY(cards, card) || rowY[0] == getCardY(cards, card))
                        continue;
                    stackX = x;
                    stackY = y;
                    stackedCards[row - startIndex] = card;
                    break;
                }

            }

            return;
        }
    }

    /**
     * For each suit, keeps the highest-rank card at that suit's foundation spot, then rebuilds
     * highlights, so every board change calling it also refreshes columnSlots.
     */
    private void updateTopCards()
    {
        for(int i = 0; i < foundationTops.length; i++)
            foundationTops[i] = -1;

        for(int i = 0; i < cards.length; i++)
        {
            int suit = getSuit(cards, i);
            int top = foundationTops[suit];
            if(columnX[suit + 3] == getCardX(cards, i) && rowY[0] == getCardY(cards, i) && (top == -1 || getRank(cards, top) <= getRank(cards, i)))
                foundationTops[suit] = i;
        }

        updateHighlights();
    }

    public final boolean isDirty()
    {
        return dirty;
    }

    private void markAllDirty()
    {
        dirtyX = 0;
        dirtyY = 0;
        dirtyW = width;
        dirtyH = height;
        dirty = true;
    }

    /**
     * Replaces the dirty rectangle instead of growing it.
     */
    private void setDirty(int x, int y, int w, int h)
    {
        dirtyX = x;
        dirtyY = y;
        dirtyW = w;
        dirtyH = h;
        dirty = true;
    }

    public final void clearDirty()
    {
        dirty = false;
    }

    public final int getDirtyX()
    {
        return dirtyX;
    }

    public final int getDirtyY()
    {
        return dirtyY;
    }

    public final int getDirtyWidth()
    {
        return dirtyW;
    }

    public final int getDirtyHeight()
    {
        return dirtyH;
    }

    /**
     * Arrays are made once per class; the saved arrays match their live arrays in length, as
     * System.arraycopy in saveState and restoreState needs.
     */
    static 
    {
        drawOne = true;
        cards = new int[52];
        stack = new byte[52];
        foundationCounts = new int[4];
        savedCards = new int[cards.length];
        savedStack = new byte[stack.length];
        savedFoundationCounts = new int[foundationCounts.length];
    }

    /**
     * 22 rows give room for the top line plus 21 tableau rows; animations has one row more than
     * there are cards.
     */
    public SolitaireGame()
    {
    	columnSlots = new int[7][22];
        foundationTops = new int[4];
        stackedCards = new int[22];
        state = 0;
        rowY = new int[22];
        columnX = new int[7];
        cardSpacing = 8;
        emptyFrame = 0;
        animations = new int[53][6];
        dragging = false;
        cursorMoved = false;
        pickedCard = -1;
        cheatCodeA = new int[] {
            42, 53, 54, 42, 35
        };
        cheatInputA = new int[cheatCodeA.length];
        cheatCodeB = new int[] {
            42, 54, 53, 42, 35
        };
        cheatInputB = new int[cheatCodeB.length];
        rankNames = (new String[] {
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", 
            "j", "q", "k"
        });
        suitNames = (new String[] {
            "d", "c", "h", "s"
        });
    }
}
