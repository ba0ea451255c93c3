package jp.ralrerel.majan3;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	public static GameCanvas canvas;
	private boolean autoDiscard;
	private int turnCount;
	private int hintTimer;
	private int selectedIndex;
	private ImageSprite backgroundImage;
	private int discardCount;
	private ImageSprite buttonDownSprite;
	private long lastFrameTime;
	private int phase;
	private ImageSprite buttonImage;
	private boolean isPaused;
	private Random random;
	private ImageSprite buttonUpSprite;
	private long lastFrameTime2;
	private int animFrame;
	private ImageSprite bgImage;
	private boolean alertActive;
	private int actionType;
	private boolean gameStarted;
	private ImageSprite buttonCancelSprite;
	private boolean dangerStarted;
	private boolean soundEnabled;
	private ImageSprite buttonHelpSprite;
	private volatile boolean threadRunning;
	private float scaleFactor;
	private ImageSprite buttonMenuSprite;
	private boolean alertVisible;
	private ImageSprite actionImage;
	private GameCanvas canvas2;
	private int dealerSeat2;
	private Majan3 activity;
	private int activePlayer;
	private int actionStep;
	private String statusText;
	private int offsetX;
	private String endLabel;
	private int offsetY;
	private int touchX;
	private int touchY;
	public int bestScore;
	private ImageSprite tileImage;
	private int frameCount;
	private int roundNumber;
	private ImageSprite cursorImage;
	private int messageIndex;
	private int waitCounter;
	private boolean backBlocked;
	private boolean boxColor;
	private boolean isLandscape = false;
	private boolean needsRedraw;
	private boolean menuOpen;
	private boolean touchActive;
	private ImageSprite panelImage;
	private boolean dialogVisible;
	private boolean helpVisible;
	private boolean resultShown;
	private int selectedButton;
	private boolean soundLoaded;
	private ImageSprite markerImage;
	private boolean inputLocked;
	private boolean canWin;
	private boolean configLoaded;
	private boolean blinkOn;
	private boolean discardedFlag;
	private boolean canRon2;
	private boolean canPon;
	private boolean gameOver;
	private ImageSprite frameImage;
	private boolean boardDirty2;
	private boolean flagChain;
	private boolean canUndo;
	private boolean surfaceReady;
	private boolean autoPlay;
	private boolean skipAnimation;
	private int messageTimer;
	private boolean adVisible;
	private boolean drawBorder;
	private boolean flagFirstDraw;
	private int currentMenuId;
	private boolean allowKan;
	private boolean autoDiscard2;
	private byte gameMode;
	private int deadWallIndex;
	private ImageSprite dialogF;
	private int screenWidth;
	private int screenHeight;
	private int cursorIndex;
	private boolean cursorVisible;
	private ImageSprite downImage;
	private int scrollOffset;
	private ImageSprite dialogG;
	private int yakuCount;
	private ImageSprite overlaySprite;
	private int animFrame2;
	private long startTime;
	private ImageSprite label2Image;
	private int animX;
	private long lastTouchTime;
	private ImageSprite dialogH;
	private int animY;
	private boolean touchHeld;
	private ImageSprite dialogI;
	private int dragStart;
	private int animFrame3;
	private ImageSprite buttonImage4;
	private boolean adLoaded2;
	private boolean dealerWin;
	private int cursorTimer;
	private int[] seatOrder = new int[6];
	private int screenState = -10341;
	private int[] countBuffer = new int[6];
	private int[][] playerHands;
	private int[] tileCounts;
	private int[] discards;
	private int[] buttonState;
	private int[] handSizes;
	private int[] meldCounts;
	private int[] discardCounts;
	private int[][] waitTiles;
	private int[] handCounts;
	private int[] handFlags;
	private String[] playerNames;
	private boolean[] claimFlags;
	private int[] scores;
	private int[] endPoints;
	private boolean[] buttonVisible;
	private int[] keyStates;
	private boolean dataLoaded;
	private boolean[] buttonEnabled;
	private boolean[] buttonPressed;
	private int[] pairCounts;
	private int[] playerCallCount;
	private int[] buttonWidth;
	private int[] buttonHeight;
	private int[] itemWidths;
	private int[] handSorted;
	private int[] labelWidths;
	private int[] buttonX2;
	private int[] buttonY2;
	private int[] buttonW;
	private int[] buttonH;
	private int[] buttonId;
	private int[] bonusTiles;
	private String[] buttonText;
	private String[] buttonHint;
	private long[] eventTimes;
	private boolean[] isRowReady;

	private void drawActionButtons() {
		// Places the box near the end of the player's hand. Example: 14 tiles gives 13*16-70 =
		// 138. Hands of 5 or fewer tiles would go off the left edge, so the value is clamped to 4.
		int left = (handSizes[0] - 1) * 16 - 70;
		if (left < 4) {
			left = 4;
		}
		if (actionType != 0) {
			boxColor = true;
			drawBox(left, 176, 92, 28);
			int labelType = 0;
			// Picks a 20-pixel row in frameImage. Values 6 and 7 use swapped rows, and unlisted
			// values use row 0.
			switch (actionType) {
			case 2:
				labelType = 1;
				break;
			case 3:
				labelType = 2;
				break;
			case 4:
				labelType = 3;
				break;
			case 5:
				labelType = 4;
				break;
			case 6:
				labelType = 6;
				break;
			case 7:
				labelType = 5;
				break;
			case 8:
				labelType = 7;
				break;
			default:
				break;
			}
			canvas2.drawRegion(frameImage, left + 20, 180, 0, labelType * 20, 60, 20);
			canvas2.drawRegion(actionImage, left + 6, 184, 0, 10, 8, 12);
			
		} else {
			// boxColor records that the box is on screen, so the table is redrawn only once after
			// it goes away.
			if (boxColor) {
				drawTable();
				boxColor = false;
			}
		}
	}

	private boolean playRound() {
		// Back is blocked for the whole time the dialog is open; it is unblocked only after the
		// status labels are restored.
		backBlocked = true;
		dealerWin = false;

		setPlayerName2(1, "");
		setPlayerName2(2, "");
		flushStatusActions();

		updateBlinkingCells();
		canvas.beginOverlay(12);

		redrawMessage();

		while (true) {
			if (pollHoldTimer() == 0) {
				break;
			}
			sleepQuietly(15);
		}

		// 2 で確定、0x10 / 0x20 で選択を切り替える
		while (true) {
			if ((pollHoldTimer() & 2) != 0) {
				break;
			}

			if ((pollHoldTimer() & 0x10) != 0 || (pollHoldTimer() & 0x20) != 0) {
				dealerWin = !dealerWin;
				redrawMessage();

				// After a toggle, wait for the release so one press flips the choice only once.
				while (true) {
					if (pollHoldTimer() == 0) {
						break;
					}
					sleepQuietly(15);
				}
			} else {
				sleepQuietly(15);
			}
		}

		resetFields();
		clearMarks();
		phase = 3;
		canPon = true;
		canvas.endOverlay(3);

		setPlayerName2(1, statusText);
		setPlayerName2(2, endLabel);
		flushStatusActions();

		backBlocked = false;
		
		// Download and save happen only when the dialog ends on the affirmative choice.
		if (dealerWin) {
			downloadMovie();
			saveConfig();			
		}
		return dealerWin;
	}

	private ImageSprite pickTileImage(int kind) {
		ImageSprite result = null;
		// 縦画面
		if (!isLandscape) {
			switch (kind) {
			case 0:
				result = backgroundImage;
				break;
			case 1:
				result = buttonDownSprite;
				break;
			case 2:
				result = buttonImage;
				break;
			case 3:
				result = buttonUpSprite;
				break;
			case 4:
				result = buttonCancelSprite;
				break;
			case 5:
			case 6:
				result = bgImage;
				break;
			case 7:
			case 8:
			case 9:
			case 10:
				result = dialogI;
				break;
			case 11:
			case 12:
				result = buttonCancelSprite;
				break;
			case 13:
				result = buttonHelpSprite;
			}
		}
        // 横画面
		else {
            switch (kind) {
			case 0:
				result = dialogF;
				break;
			case 1:
				result = downImage;
				break;
			case 2:
				result = dialogG;
				break;
			case 3:
				result = overlaySprite;
				break;
			case 4:
				result = buttonImage4;
				break;
			case 5:
			case 6:
				if (canWin) {
					result = dialogH;
				} else {
					result = label2Image;
				}
				// canRon2 overrides the canWin choice for kinds 5 and 6.
				if (canRon2) {
					result = dialogI;
				}
				break;
			case 7:
			case 8:
			case 9:
			case 10:
				result = dialogI;
				break;
			case 11:
			case 12:
				result = buttonCancelSprite;
				break;
			case 13:
				result = buttonHelpSprite;
			}
            // Kinds 22–30 map only in landscape; in portrait they return null.
            switch (kind) {
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            	result = buttonMenuSprite;
            	break;
            }
		}
		// flagFirstDraw forces kinds 0–4 to the portrait sprites in either orientation.
		if (flagFirstDraw) {
			switch (kind) {
			case 0:
				result = backgroundImage;
				break;
			case 1:
				result = buttonDownSprite;
				break;
			case 2:
				result = buttonImage;
				break;
			case 3:
				result = buttonUpSprite;
				break;
			case 4:
				result = buttonCancelSprite;
				break;
			}
		}
		if (result == null) {
			return result;
		}
		ImageSprite resized = selectImage(kind, result);
		if (resized != null) {
			// Kinds 0–3 keep the original sprite. For other kinds the stored height is half the
			// resized sprite's height.
			if (kind < 0 || kind > 3) {
				int slot = findPlayerSlot(kind);
				if (slot >= 0) {
					itemWidths[slot] = resized.getWidth();
					handSorted[slot] = resized.getHeight() / 2;
					buttonWidth[slot] = scaleByPercent(itemWidths[slot]);
					buttonHeight[slot] = scaleByPercent(handSorted[slot]);
				}
				result = resized;
			}
		}

		return result;

	}

	private int nextRandom(int n) {
		int rnd = random.nextInt() + deadWallIndex;
		// Dividing by 100 before masking the sign bit keeps the result in 0..n-1 even when the sum
		// wraps negative. n must be positive, or the modulo throws.
		return (rnd / 100 & 0x7FFFFFFF) % n;
	}

	private boolean tryDeclare(int seat, int tile) {
		// The candidate tile is written into the last hand slot. Every path that returns false
		// puts 0x800000 back there; only a successful claim leaves the tile in place.
		playerHands[seat][handSizes[seat] - 1] = tile;
		int request = handSizes[seat] == 14 ? 0 : 1;
		boolean isLast = dealerSeat2 == seat;
		setGameParams(request != 0, isLast, handFlags[seat], claimFlags[seat], false, false, false,
				handSizes[seat], countBuffer, getPanelHeight(), getSlotWidth(seat),
				playerHands[seat][handSizes[seat] - 1]);

		// A claim is considered only for the listed tile values, and only when the hand already
		// holds exactly two of that tile.
		if ((tile == getPanelHeight() && countAvailable(playerHands[seat], getPanelHeight(), handSizes[seat]) == 2)
				|| (tile == getSlotWidth(seat) && countAvailable(playerHands[seat], getSlotWidth(seat),
						handSizes[seat]) == 2)

				|| (tile == 1806 && countAvailable(playerHands[seat], 1806,
						handSizes[seat]) == 2)

				|| (tile == 2063 && countAvailable(playerHands[seat], 2063,
						handSizes[seat]) == 2)

				|| (tile == 2304 && countAvailable(playerHands[seat], 2304,
						handSizes[seat]) == 2)) {
			if (!allowKan) {
				return false;
			}
			// The discard scan masks off the high flag bits, so discards already marked as claimed
			// still count as visible copies.
			int waitCount = 0;
			for (int r = 0; r < 3; r++) {
				for (int c = 0; c < discardCounts[r]; c++) {
					if (((waitTiles[r][c]) & 0xFFFFF) == tile) {
						waitCount++;
					}
				}
			}
			if (countBuffer[0] == tile) {
				waitCount++;
			}
			int priority = 80;
			// With at most one copy visible and a 14-tile hand, the claim is declined 80 times in
			// 100.
			if (waitCount <= 1 && nextRandom(100) < priority
					&& handSizes[seat] == 14) {

				playerHands[seat][handSizes[seat] - 1] = 0x800000;
				return false;
			}

			int[][] pairIndex = new int[14][4];
			int pairCount = 0;

			// Pairs are looked up only when handFlags is zero and turnCount is positive. Otherwise
			// pairCount stays 0 and the claim is declined below.
			if (this.handFlags[seat] == 0 && this.turnCount > 0) {
				pairCount = findPairs(playerHands[seat], pairIndex);
			}
			// 手牌の対子と捨て牌で面子を作る
			if (pairCount > 0) {
				if (isLastPlayer(seat, actionStep)) {
					playerHands[seat][pairIndex[0][0]] |= handCounts[seat] | 0x402000;
					playerHands[seat][pairIndex[0][1]] |= handCounts[seat] | 0x202000;
					playerHands[seat][handSizes[seat] - 1] |= handCounts[seat] | 0x402000;
				} else if (isNextTurn(seat, actionStep)) {
					playerHands[seat][pairIndex[0][0]] |= handCounts[seat] | 0x102000;
					playerHands[seat][pairIndex[0][1]] |= handCounts[seat] | 0x202000;
					playerHands[seat][handSizes[seat] - 1] |= handCounts[seat] | 0x402000;
				} else if (this.checkSpecial(seat, actionStep)) {
					playerHands[seat][pairIndex[0][0]] |= handCounts[seat] | 0x102000;
					playerHands[seat][pairIndex[0][1]] |= handCounts[seat] | 0x202000;
					playerHands[seat][handSizes[seat] - 1] |= handCounts[seat] | 0x102000;
				}

				activePlayer = seat;
				// The meld moves three tiles out of the active hand, so the hand size shrinks by 3
				// and the high byte of handCounts steps down by one.
				handCounts[seat] -= 0x1000000;
				handSizes[seat] -= 3;
				autoDiscard2 = true;
				discardedFlag = true;
				claimFlags[0] = false;
				claimFlags[1] = false;
				claimFlags[2] = false;
				sortScores(playerHands[seat]);

				// Flags the claimed discard. discardCounts[actionStep] must be at least 1 here.
				waitTiles[actionStep][discardCounts[actionStep] - 1] |= 0x100000;
				drawMeldSet(actionStep);

				setPlayerFlags(false, seat);
				drawButton(6, seat);
				drawLabel(900);
				drawTable();

				return true;
			}
		}

		playerHands[seat][handSizes[seat] - 1] = 0x800000;
		return false;
	}

	private void updateTimerState() {
		if (findPlayerSlot(13) != -1 && screenState != -4) {
			if (lastFrameTime == 0) {
				lastFrameTime = System.currentTimeMillis();
			}
			// While slot 13 exists, isPaused flips and label 13 is reset every 60 seconds.
			if (System.currentTimeMillis() - lastFrameTime >= 1000 * 60) {
				isPaused = !isPaused;
				lastFrameTime = System.currentTimeMillis();
				setLabel(13, " Moco\nゲーム");
			}
		}

		if (screenState != -4 && !alertVisible && bestScore >= 3) {

			if (isSpecialState(screenState)) {
				if (!dangerStarted) {
					dangerStarted = true;
					lastFrameTime2 = System.currentTimeMillis();
				}
			} else {
				dangerStarted = false;
				alertActive = false;
			}
			if (buttonEnabled[0]) {
				dangerStarted = false;
				alertActive = false;
			}
			if (dangerStarted) {
				// The alert turns on only after the special state has lasted at least one second.
				// buttonEnabled[0] cancels it.
				if (System.currentTimeMillis() - lastFrameTime2 >= 1000) {
					alertActive = true;
				} else {
					alertActive = false;
				}
			} else {
				alertActive = false;
			}

			if (Majan3.alertEnabled) {
				activity.setAlertActive(alertActive);
			}
		}
	}

	private void addLogEntry(int x, int y, int type, boolean flag) {
		// Flagged items get 8 extra pixels of width, so those right of x 120 shift left by 8.
		if (flag && x > 120) {
			x -= 8;
		}

		String label;
		switch (type) {
		case 3:
			label = "←";
			break;
		case 4:
			label = "→";
			break;
		case 5:
			label = "↑";
			break;
		case 6:
			label = "↓";
			break;
		default:
			label = "";
		}

		buttonX2[currentMenuId] = x;
		buttonY2[currentMenuId] = y;
		buttonText[currentMenuId] = label;
		buttonHint[currentMenuId] = null;
		buttonW[currentMenuId] = canvas.stringWidth(label) + 8 + (flag ? 8 : 0);
		bonusTiles[currentMenuId] = canvas.fontHeight();
		buttonH[currentMenuId] = bonusTiles[currentMenuId] + 4 + (flag ? 4 : 0);
		buttonId[currentMenuId] = type;

		if (type == 3 || type == 4) {
			dragStart = screenState;
			adLoaded2 = true;
		}

		// currentMenuId is the next free slot, and every button array must be large enough to hold
		// it.
		currentMenuId++;

		drawItemById(
				type,
				findHitArea(pairCounts[0], playerCallCount[0], false) == type);
	}

	private void drawResults()
	{
		drawOutline(0, 0, 240, 240);
		drawBox(3, 3, 234, 234);
		canvas2.setColor(Color.rgb(255, 255, 255));
		canvas2.drawLine(2, 132, 237, 132);
		String text;
		int rgb;
		int hanCount = animFrame2;
		drawCenteredLabel("和了役一覧", 10, Color.rgb(175, 255, 255));

		int mangLinePrinted = 0;
		// The list stops at the first zero entry or at 14 entries. The first five are drawn in the
		// left column and later ones at x 140.
		for (int i = 0; i < 14 && discards[i] != 0; i++) {
			int y = 30 + (i % 5) * 15;
			int x = i >= 5 ? 140 : 12;
			// Entries whose bits 8–11 are 0xA or 0xB are drawn as limit hands at a fixed x of 40.
			// A value of 1 shows the single label and anything else the double label.
			if ((discards[i] & 0xF00) == 0xA00|| (discards[i] & 0xF00) == 0xB00) {
				drawTextWithColor(
						yakuName(discards[i]), 40, y, Color.rgb(255, 255, 255));
				text = buttonState[i] == 1 ? "役満" : "二倍役満";
				drawTextWithColor(
						text, 140, y, Color.rgb(255, 255, 255));
				mangLinePrinted = 1;
			} else {
				drawTextWithColor(
						yakuName(discards[i]), x, y, Color.rgb(255, 255, 255));
				text = buttonState[i] + "飜";
				drawTextWithColor(
						text, x + 72, y, Color.rgb(255, 255, 255));				
			}
		}
		if (mangLinePrinted != 0) {
			// The multiple is whole thirteens of han. Example: 26 shows "2倍役満".
			if (hanCount > 13) {
				text = hanCount / 13 + "倍役満 " + animFrame + "点";
			} else {
				text = "役満 " + animFrame + "点";
			}
			rgb = Color.rgb(106, 255, 143);
		} else {
			int tsumo = yakuCount;
			// Below the limit labels, fu and han are shown. 4 han with 40 fu or more, or 3 han
			// with 70 fu or more, is labelled as a limit hand instead. Example: 4 han 40 fu shows
			// "4飜 満貫".
			if (hanCount < 5
					&& (hanCount != 4 || tsumo < 40)
					&& (hanCount != 3 || tsumo < 70)) {
				text = tsumo + "符 " + hanCount + "飜  ";
			} else {
				text = hanCount
						+ "飜 "
						+ (hanCount >= 26 ? "二倍数え役満 "
								: hanCount >= 13 ? "数え役満 " :
									hanCount >= 11 ? "三倍満 " :
									(hanCount >= 	8 ? "倍満 " : hanCount >= 6 ? "跳満 " : "満貫 "));
			}
			text += animFrame + "点";
			rgb = Color.rgb(170, 255, 170);
		}
		drawCenteredLabel(text, 112, rgb);

		switch (getSlotWidth(activePlayer)) {
		case 1549:
			text = "北家の和了";
			break;
		case 1292:
			text = "西家の和了";
			break;
		case 1035:
			text = "南家の和了";
			break;
		case 778:
			text = "東家の和了";
			break;
		default:
			text = null;
		}
		if (text != null) {
			drawCenteredLabel(text, 138, Color.rgb(255, 255, 170));
		}
		drawRoundLabel(10, 138);

		int mangangCode = 1;
		int haneCode = 0;
		// At 36000 points or more, the codes passed to getHintText switch from 1/0 to 3/2.
		if (animFrame >= 36000) {
			mangangCode = 3;
			haneCode = 2;
		}
		if (!autoDiscard) {
			// On a discard win the discarding seat alone pays the full amount, including the
			// animY*200 part.
			endPoints[activePlayer] = animFrame + (animY * 200);
			endPoints[actionStep] = -(animFrame + (animY * 200));
			playerNames[activePlayer] = getHintText(activePlayer, haneCode);
			playerNames[actionStep] = getHintText(actionStep, mangangCode);
		} else {
			if (activePlayer == dealerSeat2) {
				// Dealer self-draw: half of the points is rounded up to 100 and then doubled, so
				// each of the two payers owes the same amount. Example: 7700 gives 3850, rounded
				// to 3900, total 7800, and each payer owes 3900.
				int value = animFrame / 2;
				int i = value % 100;
				if (i != 0)
					value += (100 - i);
				value *= 2;
				for (int seat = 0; seat < 3; seat++) {
					if (seat == activePlayer) {
						endPoints[seat] = value + (animY * 200);
						playerNames[seat] = getHintText(seat, haneCode);
					} else {
						// Each payer adds animY*100, so the winner's animY*200 is exactly covered
						// and the three entries sum to zero.
						endPoints[seat] = -(value / 2 + (animY * 100));
						playerNames[seat] = getHintText(seat, mangangCode);
					}
				}
			} else {
				// Non-dealer self-draw: the winner's points are split in thirds, each third
				// rounded up to 100 and then tripled. The dealer pays two thirds and the other
				// player one third. Example: 8000 gives 2666, rounded to 2700, total 8100; the
				// dealer pays 5400 and the other player 2700.
				int value = animFrame / 3;
				int i = value % 100;
				if (i != 0)
					value += (100 - i);
				value *= 3;
				for (int seat = 0; seat < 3; seat++) {
					if (seat == activePlayer) {
						endPoints[seat] = value + (animY * 200);
						playerNames[seat] = getHintText(seat, haneCode);
					} else if (seat == dealerSeat2) {
						endPoints[seat] = -(value / 3 * 2 + (animY * 100));
						playerNames[seat] = getHintText(seat, mangangCode);
					} else {
						endPoints[seat] = -(value / 3 + (animY * 100));
						playerNames[seat] = getHintText(seat, mangangCode);
					}
				}
			}
		}
		canUndo = false;
		drawBorder = false;
		flagChain = false;
		if (handFlags[activePlayer] > 0) {
			// The extra animX*1000 goes to endPoints only when handFlags is positive. At line 721
			// it goes to scores when animFrame3 is at least 6.
			endPoints[activePlayer] += animX * 1000;
			canUndo = true;
		}
		if (dealerSeat2 == activePlayer) {
			boardDirty2 = true;
		} else {
			drawBorder = true;
			boardDirty2 = false;
			flagChain = true;
		}
		if (animFrame3 >= 6) {
			scores[activePlayer] += animX * 1000;
			canUndo = true;
		}

		// ドラ
		drawTextWithColor("ドラ",
				11, 183, Color.rgb(255, 255, 255));
		drawTileRow(countBuffer, 39,
				178, 4, cursorTimer);
		drawTile(1549, cursorTimer * 16 + 42,
				178, 4, false, false);

		drawTextWithColor(
				meldCounts[activePlayer] == 0 ? "なし" : meldCounts[activePlayer]
						+ "個", cursorTimer * 16 + 60,
				183, Color.rgb(255, 255, 255));
		drawTextWithColor(autoDiscard ? "ツモ" : "ロン", 184,
				183, Color.rgb(255, 255, 255));
		// 和了牌
		drawTile(playerHands[activePlayer][handSizes[activePlayer] - 1],
				212, 178, 4, false, false);
		// 手牌
		drawHand(0, playerHands[activePlayer]);
	}

	private void initHand() {
		int rolledTenpaiCount = 0;
		for (int ri = 0; ri < 3; ri++) {
			discardCount = handSizes[ri] - 1;
			// The tenpai check leaves out the last slot of each hand. discardCount ends up holding
			// the value from the last seat.
			isRowReady[ri] = checkTenpai(playerHands[ri], handSizes[ri] - 1);
			if (isRowReady[ri]) {
				rolledTenpaiCount++;
			}
		}
		drawTable();
		drawTenpaiLabel(isRowReady[0], 90, 150);
		drawTenpaiLabel(isRowReady[1], 164, 86);
		drawTenpaiLabel(isRowReady[2], 14, 86);

		// 得点
		int okPoint = 0;
		int ngPoint = 0;
		// Tenpai settlement: one ready seat gets 2000 and the other two pay 1000 each. Two ready
		// seats get 1000 each and the third pays 2000. With zero or three ready seats, everyone
		// gets 0.
		switch (rolledTenpaiCount) {
		case 1:
			okPoint = 2000;
			ngPoint = 1000;
			break;
		case 2:
			okPoint = 1000;
			ngPoint = 2000;
			break;
		}
		for (int si = 0; si < 3; si++) {
			endPoints[si] = (isRowReady[si] ? okPoint : -ngPoint);
		}
		canUndo = false;
		drawBorder = false;
		if (!isRowReady[dealerSeat2] && getPanelHeight() == 778) {
			flagChain = true;
		} else {
			flagChain = false;
		}
		boardDirty2 = true;
	}

	private byte[] downloadPage(String url) {
		url = replaceAllText(url, "http://android.gamesite.example/",
				"https://gamesite.example/sp/android/");
		url = replaceAllText(url, "http://gamesite.example/", "https://gamesite.example/");
		// The flag is added only to URLs that already carry a query. nvl is added only if it is
		// not already present.
		if (url.indexOf("?") >= 0) {
			url += "&android=on";
		}
		if (url.indexOf("?") >= 0 && url.indexOf("nvl=") < 0) {
			url += "&nvl=" + buildLookupKey();
		}

		try {
			URL u = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.setRequestMethod("GET");
			conn.connect();
			InputStream in = conn.getInputStream();
			byte[] r = readStream(in);
			in.close();
			conn.disconnect();
			return r;
		} catch (Exception e) {
			return null;
		}
	}

	private String formatRemainingTime(int slot) {
		if (eventTimes[slot] == 0) {
			return "0分";
		}

		long diff = System.currentTimeMillis() - eventTimes[slot];
		diff = 60 * 1000 - diff;

		// A negative stored time is treated as a fixed duration in milliseconds. Otherwise the
		// value counts down one minute from the stored moment. Example: -5400000 gives 90 minutes,
		// shown as 1時間 followed by 30分.
		long min = eventTimes[slot] < 0 ? -eventTimes[slot] : diff;
		min /= 1000 * 60;

		long hour = min / 60;

		String result;
		if (hour >= 1) {
			result = hour + "時間";
		} else {
			result = "";
		}

		return result + padLeftZeros((int) (min % 60), 2) + "分";
	}

}
