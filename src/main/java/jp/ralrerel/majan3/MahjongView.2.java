package jp.ralrerel.majan3;
import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;

class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	private int turnCount;
	private boolean canKan;
	private int candidateIndex;
	private long lastAdTime;
	private boolean canChi;
	private int fontHeight;
	private int dealerSeat;
	private ImageSprite titleImage;
	private boolean canRon;
	private int boardWidth;
	private int phase;
	private int twoCanMode;
	private ImageSprite bgImage;
	private boolean animating2;
	private boolean canTsumo;
	private int savedState;
	private Random random;
	private boolean allowCancel;
	private ImageSprite textImage;
	private boolean canDraw;
	private int bonusPoints;
	private boolean allowed;
	private boolean canPass;
	private int actionType;
	private int gameSpeed;
	private long lastTickTime;
	public int displayMode;
	private int actionCount;
	private GameCanvas canvas;
	public int lastRewardFlags;
	private int handCursor;
	public int displayFlags;
	private int dealerSeat2;
	private int dragCursor;
	private int playerState;
	private int bonusCount1;
	private ImageSprite operatorImage;
	private ImageSprite buttonJSprite;
	private int bonusCount2;
	private ImageSprite buttonImage2;
	private ImageSprite panelSprite;
	public int bestScore;
	private ImageSprite buttonMSprite;
	private int bonusCount3;
	private int cursorPos2;
	private int bestMatches;
	private int boxBottom;
	private int bestRounds;
	private ImageSprite backImage;
	private int activePlayer;
	private ImageSprite buttonPSprite;
	private boolean dailyRewardReady;
	private ImageSprite buttonQSprite;
	private boolean barVisible;
	private boolean boxColor;
	private boolean isLandscape;
	private ImageSprite backBuffer;
	private boolean allowKan;
	private ImageSprite bgImage2;
	private boolean boardDirty;
	private ImageSprite backgroundSprite;
	private boolean clearPending;
	private ImageSprite buttonImage3;
	private ImageSprite dialogSprite;
	private boolean soundOn;
	private boolean flagQuit;
	private boolean bonusDone;
	private boolean bonusDone2;
	private boolean canDraw2;
	private int savedState3;
	private boolean canAct;
	private boolean flagOptional;
	private boolean canUndo;
	private boolean adHidden;
	private int currentMenuId;
	private int[] handTiles;
	private boolean bannerShown;
	private boolean backKeyDown;
	private boolean backBlocked;
	private int keyState;
	private ImageSprite backgroundAlt;
	private int depth;
	private int handTotal2;
	private int nextIndex;
	private boolean canDraw3;
	private int bestScore2;
	private int animCursor;
	private boolean boardDirty2;
	private int yakuStep;
	private int animFrame2;
	private int recordState;
	private boolean animating;
	private boolean canClose;
	private int[] seatOrder = new int[4];
	private int[] handTiles2 = new int[14];
	private int[] bestMelds = new int[14];
	private int screenState = -10341;
	private int[] countBuffer = new int[6];
	private int[][] playerHands;
	private int[] hintTiles1;
	private int[] handSizes;
	private int[] discardCounts;
	private int[][] waitTiles;
	private int[][] callSets;
	private int[] handFlags;
	private boolean[] claimFlags;
	private boolean[] dealFlags;
	private int[] scores;
	private int[] endPoints;
	final String[] backLabels;
	final String[] ruleNames;
	private int buttonIndex;
	private boolean[] buttonDown2;
	private int[] indexBuffer;
	private int recordState2;
	private boolean[] handMarked;
	private int playCursor;
	private boolean[] callEnabled;
	private int[] hintTiles2;
	private int[] hintTiles3;
	private int[] discardCounts2;
	private int[] buttonX2;
	private int[] buttonY2;
	private int[] buttonW;
	private int[] buttonH;
	private int[] buttonId;
	private long[] eventTimes;
	private int[] cursorFrames;

	private void waitMillis(int millis) {
		clearItemState(0);
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
		}
		clearItemState(0);
		saveItemState(0);
	}

	private void drawStatusLabels() {
		switch (screenState) {
		case 22: {
			String labelLeft = canTsumo ? "ペー" : "";
			String labelRight = canDraw ? "リーチ" : "";
			String labelAltLeft = canChi ? "カン" : "";
			String labelAltRight = canPass ? "ツモ" : "";
			setLabels(labelLeft, labelRight, labelAltLeft, labelAltRight);
			break;
		}
		case 0: {
			// Landscape shows the two settings labels in the last two slots instead of the first
			// two.
			if (isLandscape) {
				setLabels("", "", "背景色", "強さ&\n速度");
			} else {
				setLabels("背景色", "強さ&\n速度", "", "");
			}
			break;
		}
		case 24: {
			String labelLeft = canClose ? "チー" : "";
			String labelRight = canKan ? "ポン" : "";
			String labelAltLeft = canChi ? "カン" : "";
			String labelAltRight = canRon ? "ロン" : "";
			setLabels(labelLeft, labelRight, labelAltLeft, labelAltRight);
			break;
		}
		// Other states clear the call flags so that stale buttons are not offered again.
		default:
			canDraw = false;
			canPass = false;
			canClose = false;
			canKan = false;
			canChi = false;
			canRon = false;
			setLabels("", "", "", "");
			break;
		}
	}

	private void drawRemainingLabel() {
		if (screenState == 30 || screenState == 31) {
			drawTextBox("流局", 130, 70, Color.rgb(175, 255, 255), Color.rgb(0, 0, 0));
		} else {
			// A negative count is shown as 0, padded to two places.
			int n6 = turnCount < 0 ? 0 : turnCount;
			drawTextBox("残" + padLeftSpaces(n6, 2), 130, 70, Color.rgb(175, 255, 255), Color.rgb(0, 0, 0));
		}
	}

	private void drawPlayerPanel(int x, int y, int type, String label) {
		int playerPt = endPoints[type];
		int points = scores[type];
		drawBox(x, y, 80, 82);
		String scoreText = label;
		if (scoreText.compareTo("") == 0) {
			String change = "";
			if (playerPt != 0) {
				if (playerPt > 0) {
					change += "+";
				}
				change += playerPt + "点";
				drawRightAlignedText(change, x + 64, y + 55, playerPt > 0 ? Color.rgb(128, 192, 255) : Color.rgb(255, 192, 128));
			}
			change = points + "点";
			drawRightAlignedText(change, x + 64, y + 67, Color.rgb(255, 255, 255));
		} else {
			drawTextWithColor(scoreText, x + 10, y + 60, Color.rgb(255, 255, 255));
		}
		y += 4;
		drawTileAt(x + 13, y, type);
		scoreText = "";
		int textColor = pickMenuColor(type, false);
		// A value outside these four leaves the label empty.
		switch (getSlotWidth(type)) {
		case 778:
			scoreText = "東";
			break;
		case 1035:
			scoreText = "南";
			break;
		case 1292:
			scoreText = "西";
			break;
		case 1549:
			scoreText = "北";
			break;
		}

		drawTextWithColor(scoreText, x + 64, y, textColor);
		// The pending change is folded into the total once it has been drawn, so a second call
		// shows no change and adds nothing.
		scores[type] += endPoints[type];
		endPoints[type] = 0;
	}

	private int calcSeatOffset(int seat, int base) {
		int idx = getNoneIndex(seat);
		switch (idx) {
		case -3:
			return 190 - base;
		case -2:
		case -1:
			return base + 136;
		default:
			return base + getNoneIndex(seat);
		}
	}

	private void updateDailyState() {
		if (isTimedOut(0)) {
			displayFlags |= 0x10;
			Log.i("MyTrace", "isRewardValid(REWARD_ID_NOAD) is valid!");
		} else {
			// This clears only bit 0x10 and leaves the other flags unchanged.
			displayFlags &= 0xFFFFFFEF;
		}
		lastRewardFlags = displayMode;
		// This is whole days since the epoch in UTC. 86,400,000 ms per day fits in an int.
		int today = (int) (System.currentTimeMillis() / (24 * 3600 * 1000));
		int previousCount = this.bestScore;
		this.bestScore = previousCount + 1;
		// After more than three calls, a gap of five or more days since the stored day resets
		// bestRounds and makes the reward ready.
		if (this.bestScore > 3) {
			this.bestRounds++;
			if (today - this.bestMatches >= 5) {
				this.bestRounds = 0;
				dailyRewardReady = true;
			}
		} else {
			this.bestRounds = previousCount - 2;
		}
		// A stored day of 0 means no day has been recorded yet. This check must come before
		// bestMatches is overwritten below.
		if (this.bestMatches == 0) {
			dailyRewardReady = true;
		}
		this.bestMatches = today;
		checkRewardTimers();
		saveConfig();
	}

	private String wrapText(String text, int maxWidth) {
		int total = 0;
		String result = "";
		int lineStart = 0;
		while (total < text.length()) {
			// A single leading space at the start of each line is skipped, so a space left over
			// from the previous break does not indent the next line.
			if (text.charAt(lineStart) == ' ') {
				lineStart++;
				total++;
			}
			int lineEnd = text.indexOf('\n', lineStart);
			int newlineAt;
			// An explicit newline is used only when the text before it fits. Otherwise the line
			// grows one character at a time until the next character would pass maxWidth, and
			// newlineAt = -1 marks that no newline was consumed.
			if (lineEnd == -1 || canvas.textWidth(text.substring(lineStart, lineEnd)) > maxWidth) {
				// extend the line while it still fits into maxWidth
				while (total < text.length()) {
					if (canvas.textWidth(text.substring(lineStart, total + 1)) > maxWidth) {
						break;
					}
					total++;
				}
				lineEnd = total;
				newlineAt = -1;
			} else {
				newlineAt = lineEnd;
			}
			// The break is adjusted only when text remains after it. Punctuation and half-width
			// voiced marks are pulled onto the current line, and a number is pushed to the next
			// line.
			if (lineEnd < text.length()) {
				char next = text.charAt(lineEnd);
				if (next == '、' || next == '。') {
					// punctuation stays at the end of the line
					lineEnd++;
				} else {
					switch (next) {
					case '\uff9e':
					case '\uff9f':
						// half-width voiced sound marks stay with their kana
						lineEnd++;
						break;
					default:
						if (Character.isDigit(next)) {
							// move up to five digits of a split number to the next line
							int n = 5;
							while (true) {
								char previous = text.charAt(lineEnd - 1);
								if (n == 0 || !Character.isDigit(previous)) {
									break;
								}
								lineEnd--;
								n--;
							}
						}
						break;
					}
				}
			}
			result += text.substring(lineStart, lineEnd);
			// A break taken at an explicit newline skips that newline; the "\n" added below stands
			// in for it.
			if (newlineAt != -1) {
				lineEnd++;
			}
			total = lineEnd;
			lineStart = total;
			// A separator is added only between lines, never after the last. For example, "ab\ncd"
			// at a wide maxWidth returns "ab\ncd" unchanged.
			if (total < text.length()) {
				result += "\n";
			}
		}
		return result;
	}

	private boolean selectTile(int x, int y, boolean pressed) {
		if (!pressed)
			return false;
		// gameSpeed holds the touched index, or -1 when nothing was hit; onReleaseTile acts only
		// when it is not -1.
		gameSpeed = -1;
		switch (screenState) {
		case 10:
		case 22: {
			if (!isSpecialMode()) {
				int idx = getTouchedIndex(x, y);
				gameSpeed = idx;
				if (idx != -1) {
					candidateIndex = gameSpeed;
					clearPending = true;
				}
				return true;
			}
			// In special mode, states 10 and 22 fall through to the handCursor path below, which
			// state 24 also uses.
			break;
		}
		case 24:
			break;
		default:
			return false;
		}
		int h = getTouchedIndex(x, y);
		gameSpeed = h;
		if (h != -1) {
			handCursor = gameSpeed;
			clearPending = true;
		}
		return true;
	}

	// setRotation takes the canvas's rotation/flip mode; 0 restores normal drawing
	private void drawTile(int tileId, int x, int y, int type, boolean highlight, boolean mirror) {
		int srcX = 0;
		int srcY = 0;
		// -1 and 0x800000 are drawn without a face, so no sprite-sheet position is computed for
		// them.
		if (tileId != -1 && tileId != 0x800000) {
			int rawType = tileCodeToIndex(tileId);
			if (rawType >= 1)
				rawType += 7;
			// The sheet has nine faces per row. For example, index 3 becomes 10, which is column
			// 1, row 1.
			srcX = rawType % 9;
			srcY = rawType / 9;
		}
		switch (type) {
		case 0: {
			if (tileId == 0x800000) {
				drawBlankTile(x, y, 16, 28);
				break;
			}
			if (tileId == -1) {
				canvas.drawImage(buttonMSprite, x, y);
			} else {
				canvas.drawImage(panelSprite, x, y);
				canvas.drawImageRegion(buttonJSprite, x, y + 6, srcX * 16, srcY * 22, 16, 22);
			}
			break;
		}
		case 1: {
			if (tileId == 0x800000) {
				drawBlankTile(x, y, 17, 10);
				break;
			}
			canvas.drawImage(backImage, x, y);
			break;
		}
		case 2: {
			if (tileId == 0x800000) {
				drawBlankTile(x, y, 17, 10);
				break;
			}
			canvas.drawImage(buttonPSprite, x, y);
			break;
		}
		case 3: {
			if (tileId == -1) {
				canvas.drawImage(bgImage2, x, y);
			} else if (mirror) {
				canvas.drawImage(highlight ? dialogSprite : buttonImage3, x, y + 4);
				// The rotation is reset to 0 right after each rotated draw; otherwise every later
				// image would be rotated too.
				canvas.setRotation(4);
				canvas.drawImageRegion(buttonImage2, x, y + 4, srcX * 13, srcY * 17, 13, 17);
				canvas.setRotation(0);
			} else {
				canvas.drawImage(highlight ? backgroundSprite : backBuffer, x, y);
				canvas.drawImageRegion(buttonImage2, x, y, srcX * 13, srcY * 17, 13, 17);
			}
			break;
		}
		case 4: {
			if (tileId == 0x800000) {
				drawBlankTile(x, y, 16, 28);
				break;
			}
			if (tileId == -1) {
				canvas.drawImage(bgImage2, x, y);
			} else if (mirror) {
				canvas.drawImage(highlight ? dialogSprite : buttonImage3, x, y + 5);
				canvas.setRotation(4);
				canvas.drawImageRegion(buttonJSprite, x, y + 5, srcX * 13, srcY * 17, 13, 17);
				canvas.setRotation(0);
			} else {
				canvas.drawImage(buttonQSprite, x, y);
				canvas.drawImageRegion(buttonJSprite, x, y + 1, srcX * 16, srcY * 22, 15, 22);
			}
			break;
		}
		case 5: {
			if (mirror) {
				canvas.drawImage(highlight ? backgroundSprite : backBuffer, x, y);
				canvas.drawImageRegion(buttonImage2, x, y + 1, srcX * 13, srcY * 17, 13, 17);
			} else {
				canvas.drawImage(highlight ? dialogSprite : buttonImage3, x, y);
				canvas.setRotation(5);
				canvas.drawImageRegion(buttonImage2, x, y, srcX * 13, srcY * 17, 13, 17);
				canvas.setRotation(0);
			}
			break;
		}
		case 6: {
			if (mirror) {
				canvas.drawImage(highlight ? backgroundSprite : backBuffer, x + 4, y);
				canvas.setRotation(3);
				canvas.drawImageRegion(buttonImage2, x + 4, y + 1, srcX * 13, srcY * 17, 13, 17);
			} else {
				canvas.drawImage(highlight ? dialogSprite : buttonImage3, x, y);
				canvas.setRotation(4);
				canvas.drawImageRegion(buttonImage2, x, y, srcX * 13, srcY * 17, 13, 17);
			}
			// The reset covers both branches here, since each of them sets a rotation.
			canvas.setRotation(0);
			break;
		}
		}
	}

	private void playTurn() {
		playerState = 0;
		// The count drops before the label is drawn, so the label shows what remains after this
		// draw.
		turnCount -= 1;
		drawRemainingLabel();
		int n6 = pickDrawnTile();
		int[] hand = playerHands[0];
		// The drawn tile always takes the last slot of the hand.
		hand[handSizes[0] - 1] = n6;
		drawHand(1, hand);
		boolean ronOk = boardDirty;
		boolean canDrawFlag = (dealerSeat2 == 0);
		int reachLevel = handFlags[0];
		boolean boxOpen = claimFlags[0];
		boolean ronAllowed = true;
		boolean usedTile = false;
		boolean declareOk = false;
		int handSize = handSizes[0];
		setGameParams(ronOk, canDrawFlag, reachLevel, boxOpen, ronAllowed, usedTile, declareOk, handSize, countBuffer, getPanelHeight(), getSlotWidth(0), playerHands[0]
				[handSizes[0] - 1]);
		if (hasWinningHand(playerHands[0], waitTiles[0])) {
			actionType = 3;
			drawActionButtons();
		}

		// The state switches only after the win check, so that check runs before the play state
		// begins.
		screenState = 22;
		setNameAndRefresh(2, "");
		if (actionType == 0 && boxColor) {
			drawTable();
			drawCursor();
		}
		updateRonState();
	}

	private int hitHotspot(int mouseX, int mouseY) {

		for (int i = 0; i < currentMenuId; ++i) {
			// Each hotspot is accepted with a 12-pixel margin on every side. When margins overlap,
			// the earliest entry wins.
			if (mouseX >= buttonX2[i] - 12 && mouseX <= buttonX2[i] + buttonW[i] + 12 && mouseY >= buttonY2[i] - 12 && mouseY <= buttonY2[i] + buttonH[i]
					+ 12) {
				return buttonId[i];
			}
		}
		return -1;
	}

	private void checkRewardTimers() {
		for (int i = 0; i < 15; i++) {
			// An expiry lying more than cursorFrames[i] hours ahead is reset to 0. The long
			// literal keeps the hour product from overflowing int.
			if (eventTimes[i] - System.currentTimeMillis() > cursorFrames[i] * 3600000L) {
				Log.i("MyTrace", "Reward time limit error!");
				eventTimes[i] = 0;
			}
			// Entries of 0 are inactive, and an active entry whose time has passed is cleared.
			if (eventTimes[i] > 0) {
				if (eventTimes[i] - System.currentTimeMillis() <= 0) {
					Log.i("MyTrace", "Reward time limit over!");
					eventTimes[i] = 0;
				}
			}
		}
	}

	private void analyzeHand(int[] hand, int count) {
		depth = 0;
		bestScore2 = 0;

		// The analysis works on a 14-slot copy, so the caller's array is never written, and each
		// set bit in the masks below stands for one index, which fits in an int.
		int[] tile = new int[14];
		copyTiles(hand, tile);

		handTiles = tile;

		keyState = 0;
		yakuStep = 0;
		animFrame2 = 0;
		int myIdx;
		int bIdx1;
		int bIdx2;

		// runs of three
		for (myIdx = 0; myIdx < count; myIdx++) {
			if ((keyState & (1 << myIdx)) == 0) {
				// The low four bits hold the rank. Rank 0 is excluded, and a rank of at most 7
				// keeps rank + 2 within the suit.
				if (((tile[myIdx] & 0xF) != 0) && ((tile[myIdx] & 0xF) <= 7)) {
					bIdx1 = findTileIndex(tile[myIdx] + 1, myIdx);
					if (bIdx1 != -1) {
						bIdx2 = findTileIndex(tile[myIdx] + 2, bIdx1);
						if (bIdx2 != -1) {
							depth |= (1 << myIdx);
							depth |= (1 << bIdx1);
							depth |= (1 << bIdx2);
							// Complete sets go to bestMelds (count animFrame2); partial sets go to
							// handTiles2 (count yakuStep). The high bits tag the kind of set.
							bestMelds[animFrame2++] = tile[myIdx] | 0x20000;
						}
					}
				}
				keyState |= depth;
			}
		}

		// triplets
		for (myIdx = 0; myIdx < count; myIdx++) {
			if ((keyState & (1 << myIdx)) == 0) {
				bIdx1 = findTileIndex(tile[myIdx], myIdx);
				if (bIdx1 != -1) {
					bIdx2 = findTileIndex(tile[myIdx], bIdx1);
					if (bIdx2 != -1) {
						depth |= (1 << myIdx);
						depth |= (1 << bIdx1);
						depth |= (1 << bIdx2);
						bestMelds[animFrame2++] = tile[myIdx] | 0x10000;
					}
				}
				keyState |= depth;
			}
		}

		// pairs
		for (myIdx = 0; myIdx < count; myIdx++) {
			if ((keyState & (1 << myIdx)) == 0) {
				bIdx1 = findTileIndex(tile[myIdx], myIdx);
				if (bIdx1 != -1) {
					bestScore2 |= (1 << myIdx);
					bestScore2 |= (1 << bIdx1);
					handTiles2[yakuStep++] = tile[myIdx] | 0x100000;
				}
			}
			keyState |= bestScore2;
		}

		// neighbouring tiles; ends of a suit are marked apart
		for (myIdx = 0; myIdx < count; myIdx++) {
			if ((keyState & (1 << myIdx)) == 0) {
				// Neighbours need rank at most 8 so that rank + 1 exists.
				if (((tile[myIdx] & 0xF) != 0) && ((tile[myIdx] & 0xF) <= 8)) {
					bIdx1 = findTileIndex(tile[myIdx] + 1, myIdx);
					if (bIdx1 != -1) {
						bestScore2 |= (1 << myIdx);
						bestScore2 |= (1 << bIdx1);
						// Rank 1 and rank 8 pairs can be extended on one side only, which is why
						// they get their own tag.
						if (((tile[myIdx] & 0xF) == 1) || ((tile[myIdx] & 0xF) == 8)) {
							handTiles2[yakuStep++] = tile[myIdx] | 0x200000;
						} else {
							handTiles2[yakuStep++] = tile[myIdx] | 0x800000;
						}
					}
				}
				keyState |= bestScore2;
			}
		}

		// tiles with one gap between them
		for (myIdx = 0; myIdx < count; myIdx++) {
			if ((keyState & (1 << myIdx)) == 0) {
				if (((tile[myIdx] & 0xF) != 0) && ((tile[myIdx] & 0xF) <= 7)) {
					bIdx1 = findTileIndex(tile[myIdx] + 2, myIdx);
					if (bIdx1 != -1) {
						bestScore2 |= (1 << myIdx);
						bestScore2 |= (1 << bIdx1);
						handTiles2[yakuStep++] = tile[myIdx] | 0x400000;
					}
				}
				keyState |= bestScore2;
			}
		}
	}

	private void sleepQuietly(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {

		}
	}

	private boolean onClickTile(int mouseX, int mouseY, boolean pressed) {
		if (!pressed)
			return false;
		switch (screenState) {
		case 22:
		case 10:
		case 24:
			// While calls are disabled, the touch is still reported as handled in these states.
			if (callEnabled[0]) {
				return selectTile(mouseX, mouseY, true);
			}
			break;
		default:
			return false;
		}
		return true;
	}

	private void drawMeldSet(int type) {
		switch (type) {
		case 0:
			drawTileRow(waitTiles[0], 80, 128, 3, discardCounts[0]);
			break;
		case 1:
			drawTileRow(waitTiles[1], 166, 136, 6, discardCounts[1]);
			break;
		case 2:
			drawTileRow(waitTiles[2], 57, 58, 5, discardCounts[2]);
			break;
		}
	}

	private void clearFirstSelection() {
		drawScorePanel(0);
	}

	private int findHotspotIndex(int item) {
		for (int j = 0; j < currentMenuId; j++) {
			if (buttonId[j] == item)
				return j;
		}
		return -1;
	}

	private boolean canCallOrWin(int type, boolean getFlag) {
		boolean reachLevel = boardDirty;
		boolean reachFlag = (dealerSeat2 == 0);
		boolean furiLevel = claimFlags[0];
		boolean greenLevel = false;
		boolean declareOk = false;
		boolean usedTile = false;
		int handSize = handSizes[0];
		int n6 = playerHands[0][handSizes[0] - 1];

		setGameParams(reachLevel, reachFlag, handFlags[0], furiLevel, greenLevel, declareOk, usedTile, handSize, countBuffer, getPanelHeight(), getSlotWidth(0),
				n6);
		// A win is checked first; meld and pair candidates are searched only if no win is taken.
		handCursor = 0;
		if (hasWinningHand(playerHands[0], waitTiles[0]) && !flagOptional && !dealFlags[0]) {
			actionType = 4;
			return true;
		}
		markDiscardable(0);
		// Candidates are offered only when handFlags[0] is at most 0, turns remain and getFlag is
		// false. Melds are tried before pairs, and the first search that finds any decides.
		if (handFlags[0] <= 0 && turnCount > 0 && !getFlag) {
			actionCount = findMeldCandidates(playerHands[0], callSets, false);
			if (actionCount >= 1) {
				actionType = 1;
				return true;
			}
			actionCount = findPairs(playerHands[0], callSets);
			if (actionCount >= 1) {
				actionType = 1;
				return true;
			}
		}
		return false;
	}

	private void setSlotState(int index, int val, boolean flag) {
		indexBuffer[index] = val;
		buttonDown2[index] = flag;
	}

	private boolean onReleaseTile(int mouseX, int mouseY, boolean pressed) {
		if (!pressed)
			return false;
		switch (screenState) {
		case 10:
		case 22:
		case 24:
			if (gameSpeed != -1) {
				tapKey(1);
			}
			break;
		default:
			return false;
		}
		return true;
	}

}
