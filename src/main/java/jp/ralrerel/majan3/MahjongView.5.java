package jp.ralrerel.majan3;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	public static GameCanvas canvas;
	private int turnCount;
	private ImageSprite buttonBSprite;
	private boolean canKan;
	private int handCursor;
	private int backCounter;
	private boolean canChi;
	private int discardCount;
	private boolean canRon;
	private boolean flagRon;
	private boolean canTsumo;
	private long frameTime;
	private boolean canDraw;
	private int bonusCount3;
	private boolean adLoaded2;
	private boolean canPass;
	private int actionType;
	private int clockWidth;
	private long elapsedTime;
	private ImageSprite buttonFSprite;
	private volatile boolean running;
	public int displayMode;
	private float scale;
	private ImageSprite buttonHSprite;
	private boolean canMeld;
	private int boardX;
	private GameCanvas canvas2;
	public int displayMode2;
	private float scale2;
	private ImageSprite clockBackground;
	private boolean bannerShown;
	private ImageSprite backSprite;
	private int gridY;
	private ImageSprite buttonMenuSprite;
	public int displayFlags;
	private boolean flagBlink2;
	private ImageSprite buttonHelpSprite;
	private ImageSprite backButton;
	private int dealerSeat2;
	private Majan3 activity;
	public int displayMode3;
	private ImageSprite buttonImage2;
	private int meldCount;
	private ImageSprite backgroundImage2;
	private int activePlayer;
	private int clickCounter;
	private int cursor;
	private int dealerCounter;
	private ImageSprite backBuffer;
	private int candidateIndex;
	private int lastKeyState;
	private int dialogX;
	private volatile boolean gameOver;
	private ImageSprite boardImage;
	private boolean flagKan2;
	private int savedState;
	private boolean flagPon2;
	private int keyState;
	private int offsetX;
	private int offsetY;
	private int bestRounds;
	private int offsetX2;
	private int dealerDelta;
	private int offsetY2;
	private boolean adHidden;
	private float viewWidth;
	private int animOffset;
	private float viewHeight;
	private float zoom;
	private boolean backBlocked;
	private int firstTouchX;
	private boolean isLandscape;
	private boolean backPending;
	private int firstTouchY;
	private ImageSprite dialogG;
	private boolean adVisible;
	private boolean alertVisible;
	private int cellWidth;
	private int animTicks;
	private boolean boardDirty;
	private boolean soundOn;
	private int clickDelay;
	private boolean flagBlink;
	private boolean canWin;
	private boolean flagPaused;
	private boolean animating;
	private boolean discardedFlag;
	private boolean canRon2;
	private boolean canChiFlag;
	private boolean flagSettled;
	private ImageSprite dialogSprite;
	private boolean blinkOn;
	private long lastActionTime;
	private boolean fadeOut;
	private boolean doraVisible;
	private boolean exitPending;
	private int animFrame;
	private boolean chiPending;
	private boolean awaitingAnswer;
	private boolean canChi2;
	private boolean dailyRewardReady;
	private int adExtra;
	private boolean canUndo;
	private int bonusCount;
	private boolean flagOptional;
	private int bonusCount2;
	private boolean flagStart;
	private int currentMenuId;
	private int[] handTiles;
	private boolean flagBlink3;
	private boolean blinking;
	private boolean flagDoubleDown;
	private boolean canAct;
	private boolean autoDiscard2;
	private byte difficulty;
	private int deadWallIndex;
	private int depth;
	private boolean allowed;
	private int nextIndex;
	private boolean allowCancel;
	private ImageSprite boardView;
	private boolean allowPon;
	private boolean allowChi;
	private boolean flagSwipe;
	private int messageIndex;
	private boolean dealerFlag;
	private boolean allowRon;
	private int animFrame3;
	private boolean dealerRotated;
	private boolean dealerWin;
	private boolean animating2;
	private int cursorTimer;
	private boolean flagZ;
	private boolean canClose;
	private int[] handTiles2 = new int[14];
	private int[] bestMelds = new int[14];
	/**
	 * Starts at -10341, the state in which handleKeyEvent drives the help screen.
	 */
	private int screenState = -10341;
	private int[] countBuffer = new int[6];
	private int[][] playerHands;
	private int[] discardCounts2;
	private int[] buttonIds;
	private int[] handSizes;
	private int[] meldCounts;
	private int[] discardCounts;
	private int[][] waitTiles;
	private int[][] callSets;
	private int[] handCounts;
	private int[] handFlags;
	private String[] playerNames;
	private boolean[] claimFlags;
	private boolean[] dealFlags;
	private boolean[] checkedFlags2;
	private int[] indexBuffer;
	private int[] buttonWidths;
	private boolean[] handMarked;
	private boolean[] calledFlags;
	private int[] indexBuffer2;
	private int[] indexBuffer3;
	private StringBuffer logBuffer;
	private StringBuffer textBuffer;
	private boolean[] buttonEnabled;
	private boolean[] buttonHidden;
	private boolean[] waitingFlags;
	private boolean[] chiFlags;
	private int[] buttonIdMap;
	private int[] pairCounts;
	private int[] playerCallCount;
	private int[] buttonX;
	private int[] buttonY;
	private int[] buttonWidth;
	private int[] buttonHeight;
	private int[] bonusPoints;
	private boolean[] tileFlipped;
	private boolean[] checkedFlags;
	private StringBuffer[] itemTexts;
	private int[] buttonX2;
	private int[] buttonY2;
	private int[] buttonW;
	private int[] buttonH;
	private int[] bonusTiles;
	private String[] buttonText;
	private String[] buttonHint;
	private int[] values;
	private int[] buttonState;
	private boolean[] isRowReady;
	private String[] labelTexts;
	private TouchTracker gameState;

	private void redrawItem(int i, boolean flag) {
		int idx = findItemIndex(i);
		if (idx >= 0) {
			if (this.tileFlipped[idx]) {
				this.drawItemText(i, new String(this.itemTexts[idx]), this.buttonX[idx] - this.offsetX2, this.buttonY[idx] - this.offsetY2, this.buttonWidth[idx], this.buttonHeight[idx], flag);
				this.checkedFlags[idx] = flag;
			} else if (!this.doraVisible) {
				// Gated ids are not erased while their permission flag is off.
				if (i == 0x4 && !this.allowed) {
					return;
				}
				if (0x15 <= i && i <= 0x1e && !this.allowCancel) {
					return;
				}
				if (0xb <= i && i <= 0xc && (!this.allowChi && !this.allowPon)) {
					return;
				}
				if (i == 0xc && (!this.allowPon && !this.allowChi)) {
					return;
				}
				if (0x7 <= i && i <= 0xa && !this.allowRon) {
					return;
				}
				int x;
				int y;
				int w;
				int h;
				// The exact rectangle is erased only in landscape, with canWin and canRon2 false,
				// display flag 0x400 clear and an id outside 0xe to 0x14.
				if (this.isLandscape && !this.canWin && !this.canRon2 && (this.displayFlags & 0x400) == 0 && (0xe > i || i > 0x14)) {
					x = this.buttonX[idx];
					y = this.buttonY[idx];
					w = this.buttonWidth[idx];
					h = this.buttonHeight[idx];
				} else {
					// erase one pixel beyond the item on every side
					x = this.buttonX[idx] - 1;
					y = this.buttonY[idx] - 1;
					w = this.buttonWidth[idx] + 2;
					h = this.buttonHeight[idx] + 2;
				}
				eraseRect(x, y, w, h);
				// Records the item as unchecked so refreshItem redraws it that way.
				this.checkedFlags[idx] = false;
			}
		}
	}

	/**
	 * Runs under Locks.drawLock. Returns false without acting while the canvas is busy. Any other
	 * type is ignored but still returns true. Type 2 reads the first count entries of xs and ys;
	 * the other types read index slot.
	 */
	private boolean dispatchDrawPoints(int type, int slot, int count, float[] xs, float[] ys) {
		synchronized (Locks.drawLock) {
			boolean busy = canvas.isBusy();
			int i = 0;
			if (!busy) {
				switch (type) {
					case 0:
						this.handlePointerDown((int) xs[slot], (int) ys[slot], slot);
						break;
					case 1:
						this.setSlotPosition((int) xs[slot], (int) ys[slot], slot);
						break;
					case 2:
						for (; i < count; i++) {
							this.handlePointerMove((int) xs[i], (int) ys[i], i);
						}
						break;
				}
				return true;
			}
		}
		return false;
	}

	private int pickMenuColor(int i, boolean flag) {
		int color = Color.rgb(0xff, 0xaa, 0xaf);
		// Java's % keeps the sign, so a negative remainder is shifted into 0..3. Example:
		// dealerSeat2 0 and animFrame3 1 give -1, which becomes 3.
		int seat = (this.dealerSeat2 - this.animFrame3) % 4;
		if (seat < 0) {
			seat += 4;
		}

		if (seat == i) {
			color = Color.rgb(0xaa, 0xff, 0xaa);
		}

		if (flag) {
			color = Color.rgb(0xff, 0xff, 0);
		}

		return color;
	}

	/**
	 * False when the first tile has a bit in 0xf00. Otherwise all 14 tiles must share bits 0xf0,
	 * and later tiles are compared on those bits only.
	 */
	private boolean isAllSuitsEqual() {
		int first = this.handTiles[0];
		if ((first & 0xf00) != 0) {
			return false;
		}

		int suit = first & 240;
		for (int i = 0; i < 14; i++) {
			if ((this.handTiles[i] & 240) != suit) {
				return false;
			}
		}

		return true;
	}

	private void setSlotPosition(int x, int y, int slot) {
		int tx = this.filterKeyRepeat(x);
		int ty = this.filterTap(y);
		// In landscape, x is clamped to 0..239.
		if (this.isLandscape) {
			if (tx >= 239) {
				tx = 239;
			}

			if (tx <= 0) {
				tx = 0;
			}
		}

		this.pairCounts[slot] = tx;
		this.playerCallCount[slot] = ty;
		this.chiFlags[slot] = false;
		this.flagZ = false;
		if (slot == 0) {
			// Must run after the new position is stored, since the velocity reads pairCounts[0].
			this.updateSwipeVelocity();
		}

		// A release on slot 0 that onReleaseTile consumes, with no mapped button, ends here and
		// leaves buttonHidden and animating as they were.
		if (!this.flagPaused && !this.canChiFlag && !this.flagPon2 && !this.backBlocked && slot == 0 && (this.onReleaseTile(this.pairCounts[slot], this.playerCallCount[slot], this.flagKan2)) && this.buttonIdMap[slot] == -1) {
			this.buttonEnabled[slot] = false;
			return;
		}

		this.onTouchUp(this.pairCounts[slot], this.playerCallCount[slot], slot);
		this.buttonHidden[slot] = false;
		this.buttonEnabled[slot] = false;
		this.animating = false;
	}

	private void resetGameState() {
		this.flagStart = false;
		this.saveGameState();
		this.resetTouchState();
		this.bonusCount3 = 0;
		this.screenState = 4;
	}

	/**
	 * Velocity is displacement times (100 - elapsed ms), with elapsed floored to 1. Example: a 10
	 * px move after 40 ms gives 10 * 60 = 600. At 100 ms or more both components drop to 0. Moves
	 * of 2 px or less within 100 ms keep the previous velocity. The last sample is always updated.
	 */
	private void updateSwipeVelocity() {
		long elapsed = System.currentTimeMillis() - this.lastActionTime <= 1 ? 1 : System.currentTimeMillis() - this.lastActionTime;

		if (elapsed < 100) {
			int dx = this.pairCounts[0] - this.firstTouchX;
			if (dx <= 0) {
				dx = -dx;
			}

			int dy = this.playerCallCount[0] - this.firstTouchY;
			if (dy <= 0) {
				dy = -dy;
			}

			// only a move of more than two pixels counts as a swipe
			if (dx > 2 || dy > 2) {
				int weight = 100 - (int) elapsed;
				this.cellWidth = (this.pairCounts[0] - this.firstTouchX) * weight;
				this.clickDelay = (this.playerCallCount[0] - this.firstTouchY) * weight;
			}
		}
		else {
			this.cellWidth = 0;
			this.clickDelay = 0;
		}

		this.firstTouchX = this.pairCounts[0];
		this.firstTouchY = this.playerCallCount[0];
		this.lastActionTime = System.currentTimeMillis();
	}

	private void refreshItem(int id) {
		int idx = findItemIndex(id);
		if (idx >= 0) {
			redrawItem(id, checkedFlags[idx]);
		}
	}

	/**
	 * In screen states 0, 1 and -1 the exit only proceeds when runGameLoop returns true. Sleeps
	 * 100 ms after the first frame before saving, and leaves screenState at -4.
	 */
	private void showExitScreen() {
		dealerWin = false;
		exitPending = false;

		boolean shouldExit;
		if (screenState == 0 || screenState == 1 || screenState == -1) {
			shouldExit = true;
		} else {
			shouldExit = false;
		}

		if (shouldExit && !backPending) {
			exitPending = true;
		}

		if (shouldExit) {
			if (!runGameLoop()) {
				return;
			}
		}

		startMusic(false);
		canvas2.beginFrame();

		drawBoardCell(0, 0, 240, 240, Color.rgb(0, 0, 0));
		drawCenteredLabel("終了処理中...", 80, Color.rgb(255, 255, 255));

		canvas2.endFrame();
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}

		saveGameState();

		canvas2.beginFrame();

		// Picks an even index from 0 to 18 for non-negative bestRounds, so labelTexts needs at
		// least 19 entries. Example: bestRounds 7 gives ((7 + 5) % 10) * 2 = 4.
		messageIndex = ((bestRounds + 5) % 10) * 2;

		setPlayerName2(1, "ｱｸｾｽ");
		setPlayerName2(2, "");
		flushStatusActions();

		drawBoardCell(0, 0, 240, 240, Color.rgb(0, 0, 0));
		drawCenteredLabel("アプリを終了しました", 80, Color.rgb(255, 255, 255));
		drawCenteredLabel("ミニお知らせ", 120, Color.rgb(255, 255, 255));

		showDialog(labelTexts[messageIndex], 150, Color.rgb(255, 255, 255));

		canvas2.endFrame();
		screenState = -4;
		drawSidePanels();
	}

	/**
	 * Maps 0..3 to 2..5, 4 to 1, 5 and 6 to 6 and 7, 7..12 to 20..25, and 21..30 to 8..17. Every
	 * other value, including 13..20, gives -1, which callers must check.
	 */
	private int convertTileCode(int v) {
		int rv;
		switch(v) {
			case 12: {
				rv = 25;
				break;
			}
			case 11: {
				rv = 24;
				break;
			}
			case 10: {
				rv = 23;
				break;
			}
			case 9: {
				rv = 22;
				break;
			}
			case 8: {
				rv = 21;
				break;
			}
			case 7: {
				rv = 20;
				break;
			}
			case 6: {
				rv = 7;
				break;
			}
			case 5: {
				rv = 6;
				break;
			}
			case 4: {
				rv = 1;
				break;
			}
			case 3: {
				rv = 5;
				break;
			}
			case 2: {
				rv = 4;
				break;
			}
			case 1: {
				rv = 3;
				break;
			}
			case 0: {
				rv = 2;
				break;
			}
			default: {
				switch(v) {
					case 21: {
						rv = 8;
						break;
					}
					case 22: {
						rv = 9;
						break;
					}
					case 23: {
						rv = 10;
						break;
					}
					case 24: {
						rv = 11;
						break;
					}
					case 25: {
						rv = 12;
						break;
					}
					case 26: {
						rv = 13;
						break;
					}
					case 27: {
						rv = 14;
						break;
					}
					case 28: {
						rv = 15;
						break;
					}
					case 29: {
						rv = 16;
						break;
					}
					case 30: {
						rv = 17;
						break;
					}
					default: {
						rv = -1;
						break;
					}
				}
			}
		}

		return rv;
	}

	/**
	 * Needs dealerFlag and a first tile of 33, 34 or 35. Seven equal pairs must each rise by
	 * exactly one over the previous pair, for example 33,33,34,34,...,39,39.
	 */
	private boolean isSevenPairs() {
		if (!this.dealerFlag){
			return false;
		}
		int j;
		boolean isPair = false;
		switch (this.handTiles[0])
		{
		case 33:
		case 34:
		case 35: 
			for (j = 0; j < 7; j++){
				isPair = this.handTiles[(j * 2)] == this.handTiles[(j * 2 + 1)];
				if (!isPair)
					break;
				if (j != 6){
					isPair = this.handTiles[(j * 2 + 1)] + 1 == this.handTiles[((j + 1) * 2)];
					if (!isPair)
						break;
				}
			}
			if (isPair)
				return true;
			break;
		}
		return false;
	}

	/**
	 * The deal order is fixed: two countBuffer slots, 13 tiles each for players 1 and 2, then
	 * player 0. Reordering the nextTileValue calls changes every hand drawn from the same
	 * sequence.
	 */
	private void resetRound2() {
		for (int i = 0; i < 27; i++)
			discardCounts2[i] = 0;
		for (int i = 0; i < 6; i++)
			countBuffer[i] = 0x800000;
		for (int i = 0; i < 2; i++)
			countBuffer[i] = nextTileValue();
		for (int i = 1; i < 3; i++)
		{
			for (int j = 0; j < 13; j++)
				playerHands[i][j] = nextTileValue();
		}
		for (int i = 0; i < 13; i++)
			playerHands[0][i] = nextTileValue();
		// Only when dealerSeat2 is 0 does player 0 draw a fourteenth tile. Otherwise the slot
		// holds 0x800000 before sorting, yet handSizes[0] is still set to 14.
		playerHands[0][13] = dealerSeat2 == 0 ? nextTileValue() : 0x800000;
		sortScores(playerHands[0]);
		for (int i = 1; i < 3; i++){
			playerHands[i][13] = 0x800000;
			sortScores(playerHands[i]);
			handSizes[i] = 14;
			// Set to 14, so checkTenpai receives 13.
			discardCount = 13 + 1;
			isRowReady[i] = checkTenpai(playerHands[i], discardCount - 1);
		}
		for (int i = 0; i < 3; i++){
			claimFlags[i] = false;
			dealFlags[i] = false;
			handFlags[i] = 0;
			discardCounts[i] = 0;
			handCounts[i] = 0x09000000;
			meldCounts[i] = 0;
			for (int j = 0; j < 25; j++)
				waitTiles[i][j] = 0x800000;
			playerNames[i] = "　";
		}
		cursorTimer = 2;
		turnCount = 54;
		handSizes[0] = 14;
		handCursor = 13;
		autoDiscard2 = false;
		actionType = 0;
		boardDirty = false;
		blinkOn = false;
		flagOptional = false;
		nextIndex = 0;
		flagDoubleDown = false;
		flagBlink = false;
		adVisible = false;
		discardedFlag = false;
		activePlayer = dealerSeat2;
		deadWallIndex = nextRandom(27);
		bonusCount3 = 0;
	}

	/**
	 * Stops the game loop and waits up to 50 polls of 50 ms (about 2.5 s) for pollHoldTimer to
	 * return 0. It then either applies the new size directly or requests a new activity
	 * orientation. It blocks until running is set true again elsewhere, then clears the item slots
	 * and rebuilds the menu. fadeOut stays true for the whole change.
	 */
	private void onOrientationChanged(int orientation) {
	    Log.i("MyTrace", "orient = " + orientation + " andConfigOrient = " + displayMode);

	    fadeOut = true;

	    Configuration config = getResources().getConfiguration();

	    displayMode = orientation;
	    running = false;

	    if (!flagSettled) {
	        sleepQuietly(250);
	    }

	    int waitCount = 0;
	    while (pollHoldTimer() != 0 && waitCount < 50) {
	        sleepQuietly(50);
	        waitCount++;
	    }

	    sleepQuietly(50);

	    // modes 1 and -1 ask for landscape; the layout is already right when the configuration agrees
	    boolean landscapeRequested = displayMode == 1 || displayMode == -1;
	    boolean sameLayoutState = landscapeRequested
	            == (config.orientation == Configuration.ORIENTATION_LANDSCAPE);

	    if (sameLayoutState) {
	        setOrientationSize(displayMode, (int) viewWidth, (int) viewHeight);

	        if (flagSettled) {
	            Majan3.orientationPending = true;
	            activity.handler.post(new Runnable() {
	                @Override
	                public void run() {
	                    activity.applyOrientation(displayMode);
	                }
	            });

	            // Blocks this thread until Majan3.orientationPending is false again. The flag is
	            // set true just above and nothing in this method clears it.
	            while (Majan3.orientationPending) {
	                sleepQuietly(50);
	            }
	        }

	        setupLayout(getWidth(), getHeight());

	    } else {
	        displayMode = orientation;

	        if (orientation == 1 || orientation == -1) {
	            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        } else {
	            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        }

	        setOrientationSize(displayMode, (int) viewWidth, (int) viewHeight);
	    }

	    // Loops until another thread sets running back to true; nothing in this method does.
	    while (!running) {
	        sleepQuietly(50);
	    }

	    canAct = true;
	    logBuffer = null;
	    textBuffer = null;

	    logBuffer = new StringBuffer("");
	    textBuffer = new StringBuffer("");

	    cursor = 0;
	    backCounter = 0;
	    chiFlags[0] = false;
	    flagSettled = false;

	    buildActionList();

	    // bonusPoints, tileFlipped and checkedFlags need at least 31 entries.
	    for (int i = 0; i < 31; i++) {
	        bonusPoints[i] = 0;
	        tileFlipped[i] = false;
	        checkedFlags[i] = false;
	    }

	    drawMenu();
	    fadeOut = false;
	}

	/**
	 * An active panel is solid yellow. Otherwise a black rectangle is covered by h - 1 one-pixel
	 * lines, w - 1 wide, leaving a black edge on the right and bottom. A height of exactly 2
	 * divides by zero in the gradient.
	 */
	private void drawPanel(int x, int y, int w, int h, boolean flag) {
	    if (flagSwipe) {
	        if (flag) {
	            drawBoardCell(x, y, w, h, Color.rgb(0xff, 0xff, 0));
	            return;
	        }

	        drawBoardCell(x, y, w, h, Color.rgb(0, 0, 0));

	        for (int i = 0; i < h - 1; i++) {
	            int ww = x;
	            int dy = y + i;
	            int ww2 = w - 1;
	            int dh = 1;

	            // Gray runs from 50 on the top line to 65 at line h - 2, so each channel falls
	            // from 11900 / 50 = 238 to 11900 / 65 = 183.
	            int gray = (i * 15 / (h - 2)) + 50;
	            int color = Color.rgb(
	                11900 / gray,
	                11900 / gray,
	                11900 / gray
	            );

	            drawBoardCell(ww, dy, ww2, dh, color);
	        }

	        return;
	    }

	    if (flag) {
	        drawBoardCell(x, y, w, h, Color.rgb(0xff, 0xff, 0));
	        return;
	    }

	    drawBoardCell(x, y, w, h, Color.rgb(0, 0, 0));

	    for (int i = 0; i < h - 1; i++) {
	        int ww = x;
	        int dy = y + i;
	        int ww2 = w - 1;
	        int dh = 1;

	        // Gray runs from 50 to 85, so the top line is (80, 160, 255) and the last is about
	        // (47, 94, 150).
	        int gray = (i * 0x23 / (h - 2)) + 0x32;
	        int color = Color.rgb(
	            4000 / gray,
	            8000 / gray,
	            12750 / gray
	        );

	        drawBoardCell(ww, dy, ww2, dh, color);
	    }
	}

	private void onGameTick() {
		this.exitGame();
	}

	/**
	 * Slot 0 is never returned; -1 means no slot in 1..27 is marked.
	 */
	private int findSelectedMenuItem() {
		for(int i = 1; i < 28; ++i) {
			if(this.handMarked[i]) {
				return i;
			}
		}

		return 0xffffffff;
	}

	/**
	 * Any tile with a bit in 0xf00 counts as terminal; otherwise the low nibble must be 1 or 9.
	 */
	private boolean isTerminalTile(int tile) {
		if((tile & 0xf00) != 0) {
			return true;
		}

		tile &= 15;
		return tile == 1 || tile == 9;
	}

    /**
     * Type 0 and type 3 events act only in screen states -10341 and -10340, and type 3 always
     * redraws. Anything else returns false so the caller can handle it.
     */
    private boolean handleKeyEvent(int eventType, int keyCode) {
        if (eventType == 0) {
            if (screenState == -10341) {
                // While fadeOut is set during an orientation change, key events on this screen are
                // swallowed but still reported as handled.
                if (fadeOut || handleZoomPan(keyCode)) {
                    return true;
                }

                canvas2.beginFrame();
                drawHelpScreen();
                canvas2.endFrame();
                return true;
            }

            if (screenState == -10340) {
                if (handleInput2(keyCode)) {
                    return true;
                }

                canvas2.beginFrame();
                drawSettingsScreen();
                canvas2.endFrame();
                return true;
            }

            return false;
        }

        if (eventType == 3) {
            if (screenState == -10341) {
                canvas2.beginFrame();
                drawHelpScreen();
                canvas2.endFrame();
                return true;
            }

            if (screenState == -10340) {
                canvas2.beginFrame();
                drawSettingsScreen();
                canvas2.endFrame();
                return true;
            }

            return false;
        }

        return false;
    }

	/**
	 * clearItemState only drops the mark; the copied width stays in buttonWidths.
	 */
	private void saveItemState(int i) {
		this.checkedFlags2[i] = true;
		this.buttonWidths[i] = this.indexBuffer[i];
	}

    /**
     * Reads the last tile of player 0, so handSizes[0] must be at least 1. When handFlags[0] is
     * positive or no turns remain, only canRon is evaluated and the other flags stay false.
     */
    private void updateHandState() {
        canKan = false;
        canChi = false;
        canRon = false;
        canClose = false;

        setGameParams(
                boardDirty,
                dealerSeat2 == 0,
                handFlags[0],
                claimFlags[0],
                false,
                blinkOn,
                false,
                handSizes[0],
                countBuffer,
                getPanelHeight(),
                getSlotWidth(0),
                playerHands[0][handSizes[0] - 1]);

        if (handFlags[0] <= 0 && turnCount > 0) {
            canRon = hasWinningHand(playerHands[0], waitTiles[0]);

            boolean chiAvailable = findMeldCandidates(playerHands[0], callSets, false) >= 1;
            canChi = chiAvailable;

            boolean kanAvailable = findPairs(playerHands[0], callSets) >= 1;
            canKan = kanAvailable;

            // Closing is offered only while activePlayer is 2.
            if (computeScore(playerHands[0], callSets) >= 1 && activePlayer == 2) {
                canClose = true;
            } else {
                canClose = false;
            }
        } else {
            canRon = hasWinningHand(playerHands[0], waitTiles[0]);
        }
    }

	/**
	 * The previous font size is restored at the end, so callers see no change. With a null value
	 * the label is centered; otherwise the label and value sit 8 px inside the left and right
	 * edges.
	 */
	private void drawButtonLabel(String label, String value, int x, int y, int w, int h, int fontSize, boolean active) {
	    int fontId = canvas.getFontSize();
	    canvas.setFontSize(fontSize);

	    int labelWidth = measureTextWidth(label);
	    drawPanel(x, y, w, h, active);

	    if (value == null) {
	        int ty = y + ((h - fontSize) / 2);
	        int tx = x + ((w - labelWidth) / 2);

	        if (active) {
	            drawTextWithColor(label, tx, ty, Color.rgb(0, 0, 0));
	        } else {
	            drawOutlinedText(label, tx, ty, Color.rgb(0xff, 0xff, 0xff), Color.rgb(0, 0, 0));
	        }
	    } else if (active) {
	        int valueWidth = measureTextWidth(value);
	        int ty = y + ((h - fontSize) / 2);

	        drawTextWithColor(label, x + 8, ty, Color.rgb(0, 0, 0));
	        drawTextWithColor(value, x + w - valueWidth - 8, ty, Color.rgb(0, 0, 0));
	    } else {
	        int valueWidth = measureTextWidth(value);
	        int ty = y + ((h - fontSize) / 2);

	        drawOutlinedText(label, x + 8, ty, Color.rgb(0xff, 0xff, 0xff), Color.rgb(0, 0, 0));
	        drawOutlinedText(value, x + w - valueWidth - 8, ty, Color.rgb(0xff, 0xff, 0xff), Color.rgb(0, 0, 0));
	    }

	    canvas.setFontSize(fontId);
	}

	/**
	 * Appends 22 separators before splitting, so the result has one field per original separator
	 * plus 22. Text after the last original separator becomes a field. Example: "a,b" with ','
	 * gives 23 fields: "a", "b" and 21 empty strings. An empty source gives 22 empty fields.
	 */
	private String[] splitString(char separator, String source) {
		// pad with separators so that at least 22 fields come back
		for(int i = 0; i < 22; ++i) {
			source = source + separator;
		}

		int pos = source.indexOf(separator);
		int count = 0;
		while(pos >= 0) {
			++count;
			pos = source.indexOf(separator, pos + 1);
		}

		String[] parts = new String[count];
		pos = source.indexOf(separator);
		int start = 0;
		int index = 0;
		while(pos >= 0) {
			parts[index] = source.substring(start, pos);
			start = pos + 1;
			pos = source.indexOf(separator, start);
			++index;
		}

		return parts;
	}

	/**
	 * Slot 0 is never returned; -1 means no slot in 1..27 is flagged.
	 */
	private int findFlaggedMenuItem() {
		for(int i = 1; i < 28; ++i) {
			if(this.calledFlags[i]) {
				return i;
			}
		}

		return 0xffffffff;
	}

	/**
	 * Tiles with a bit in 0xf00 are skipped, so a hand made only of them returns true.
	 */
	private boolean isSingleSuit() {
		int suit = -1;
		for(int i = 0; i < 14; ++i) {
			if((this.handTiles[i] & 0xf00) == 0) {
				if(suit == -1) {
					suit = this.handTiles[i] & 240;
				}
				else if((this.handTiles[i] & 240) != suit) {
					return false;
				}
			}
		}

		return true;
	}

	private void clearItemState(int i) {
		this.checkedFlags2[i] = false;
	}

	/**
	 * Passes the same parameters as updateHandState except that the fifth argument is true. With
	 * handFlags[0] positive it checks only for a winning hand, then for melds when the last tile
	 * is a waiting tile.
	 */
	private void updateRonState() {
		this.canDraw = false;
		this.canChi = false;
		this.canPass = false;
		this.setGameParams(this.boardDirty, this.dealerSeat2 == 0, this.handFlags[0], this.claimFlags[0], true, this.blinkOn, false, this.handSizes[0], this.countBuffer, this.getPanelHeight(), this.getSlotWidth(0), this.playerHands[0][this.handSizes[0] - 1]);
		if(this.handFlags[0] > 0) {
			if(this.hasWinningHand(this.playerHands[0], this.waitTiles[0])) {
				this.canPass = true;
				return;
			}

			boolean close = this.findMeldCandidates(this.playerHands[0], this.callSets, true) >= 1 ? true : false;
			this.canChi = close;
			if(close && !this.isWaitingTile(this.playerHands[0][this.handSizes[0] - 1])) {
				this.canChi = false;
				return;
			}

			return;
		}

		this.canTsumo = this.handFlags[0] <= 0 || this.playerHands[0][this.handSizes[0] - 1] != 1549 ? this.findSpecialTiles(this.playerHands[0], this.callSets) >= 1 : true;
		// Needs at least two turns left and handFlags[0] exactly 0.
		this.canDraw = this.turnCount < 2 || this.handFlags[0] != 0 ? false : this.countTriplets(this.playerHands[0], this.callSets) >= 1;
		this.canPass = this.hasWinningHand(this.playerHands[0], this.waitTiles[0]);
		// A set flagBlink without blinkOn withholds canPass.
		if(this.flagBlink && !this.blinkOn) {
			this.canPass = false;
		}

		this.canChi = this.findMeldCandidates(this.playerHands[0], this.callSets, false) >= 1 ? true : false;
		if(this.flagBlink || this.turnCount <= 0) {
			this.canChi = false;
			this.canTsumo = false;
		}

		if(this.handFlags[0] > 0 && this.canChi && !this.isWaitingTile(this.playerHands[0][this.handSizes[0] - 1])) {
			this.canChi = false;
		}
	}

    /**
     * An unknown id is logged and nothing is drawn.
     */
    private void drawItemById(int id, boolean active) {
        int index = findHotspotIndex(id);
        if (index == -1) {
            Log.i("MyTrace", "id = " + id + " idiagEntry = " + currentMenuId);
            return;
        }

        drawButtonLabel(buttonText[index], buttonHint[index], buttonX2[index], buttonY2[index],
                buttonW[index], buttonH[index], bonusTiles[index], active);
    }

    private void drawRect(int x, int y, int w, int h, int color) {
        canvas.setColor(color);
        canvas.fillRect(x, y, w, h);
    }

    /**
     * Returns backCounter. The counter is cleared by the first poll at least 3 s after one that
     * found it nonzero while chiFlags[0] was false. An elapsedTime of 0 means the timer is not
     * running.
     */
    private int pollHoldTimer() {
        long now = System.currentTimeMillis();
        expireTimers(now);

        if (!chiFlags[0] && backCounter != 0) {
            if (elapsedTime == 0) {
                elapsedTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - elapsedTime >= 3000) {
                elapsedTime = 0;
                backCounter = 0;
            }
        }

        return backCounter;
    }

	/**
	 * Uses isTerminalTile, so tiles with a 0xf00 bit pass.
	 */
	private boolean allTilesTerminal() {
		for(int i = 0; i < 14; ++i) {
			if(!this.isTerminalTile(this.handTiles[i])) {
				return false;
			}
		}

		return true;
	}
}
