package jp.ralrerel.majan3;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Game view on a SurfaceView that is its own surface callback and Runnable.
 */
class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	public static GameCanvas canvas;
	private boolean autoDiscard;
	private int turnCount;
	private boolean stopRequested;
	private ImageSprite clockBackground;
	private boolean drawing;
	private int handCursor;
	private Random random;
	private long lastTime;
	private int animFrame;
	private boolean loopRunning;
	private boolean abortFlag;
	private int selectedAction;
	private boolean isPaused2;
	MusicPlayer musicPlayer;
	public int displayMode;
	private ImageSprite actionImage;
	private int candidateCount;
	private GameCanvas canvas2;
	private float scale;
	private ImageSprite boardImage;
	private int keyHoldCount;
	public int displayFlags;
	private ImageSprite overlaySprite;
	private ImageSprite backSprite;
	private Majan3 activity;
	public int displayMode2;
	private int loadStep;
	private ImageSprite backgroundImage2;
	private int activePlayer;
	private int cursor;
	private int actionStep;
	private String statusText;
	private ImageSprite buttonHSprite;
	private int adOffsetX;
	private ImageSprite buttonISprite;
	private int pointTotal;
	private ImageSprite buttonJSprite;
	private int adTop;
	private int adOffsetY;
	private ImageSprite buttonImage2;
	private int queueIndex;
	private int actionDelay;
	private int deadWallCount;
	private ImageSprite temochiSprite;
	private int roundNumber;
	public int bestScore;
	private ImageSprite buttonMSprite;
	private int scoreDelta;
	private int bestMatches;
	private ImageSprite bufferBackR;
	private int lastDrawnTile;
	private int tileCount;
	private int bestRounds;
	private ImageSprite backImage;
	private int offsetX2;
	private ImageSprite buttonPSprite;
	private int offsetY2;
	private ImageSprite buttonQSprite;
	private float scaleX;
	private boolean isLandscape;
	private int effectFrame;
	private ImageSprite backBuffer;
	private ImageSprite bgImage2;
	private boolean flagRonOk;
	private ImageSprite backgroundSprite;
	private boolean downloading;
	private boolean multiChoice;
	private ImageSprite buttonImage3;
	private boolean redrawNeeded;
	private ImageSprite dialogSprite;
	private long startTime;
	private ImageSprite backgroundSheet;
	private boolean touchActive;
	private ImageSprite frameImage;
	private boolean keyLocked;
	private boolean menuOpen;
	private boolean initialized;
	private boolean surfaceReady;
	private boolean threadRunning;
	private boolean dirty;
	private int frameCounter;
	private boolean resumed;
	private long lastFrameTime;
	private boolean soundMode;
	private boolean vibrate;
	private long pauseTime;
	private boolean adVisible;
	private long elapsedTime;
	private int[] handTiles;
	private boolean canRon;
	private boolean canTsumo;
	private boolean flagDoubleDown;
	private int chipCount;
	private boolean riichiDeclared;
	private ImageSprite baseImage;
	private int keyState;
	private int colorIndex;
	private int retryCount;
	private int depth;
	private int tileIndex;
	private boolean paused;
	private ImageSprite dialogImage;
	private int viewWidth;
	private long lastTouchTime;
	private boolean touchDown;
	private ImageSprite labelImage;
	private int pageWidth;
	private int viewHeight;
	private long lastKeyTime;
	private boolean keyDown;
	private ImageSprite yakuImage;
	private boolean waiting;
	private boolean dealerFlag;
	private int scrollOffset;
	private int messageIndex;
	private boolean blinking;
	private ImageSprite dialogJ;
	private int[] cellFlags = new int[4];
	private int[] cellValues = new int[6];
	private int screenState = -10341;
	private int[][] playerHands;
	private int[] discardCounts2;
	private int[] discards;
	private int[] buttonState;
	private int[] handSizes;
	private int[] meldCounts;
	private int[] discardCounts;
	private int[][] waitTiles;
	private int[][] meldOptions;
	private String[] messages;
	private boolean[] claimFlags;
	private int[] scores;
	private int[] rankScores;
	private int[] bonuses;
	private int[] buttonIds;
	private boolean[] buttonEnabled;
	private boolean[] buttonHidden;
	private int[] buttonY;
	private int[] buttonH;
	private int[] itemXPos;
	private int[] itemYPos;
	private int[] itemWidth;
	private int[] bonusPoints;
	private int[] endPoints;
	private int[] pairCounts;
	private int[] meldCountsData;
	private String[] buttonLabels;
	private String[] buttonHints;
	private int[] actionList;
	private int[] activeSlots;
	private long[] eventTimes;
	private boolean[] isRowReady;
	private GameModule module;

	// Maps the choice keys 20-23 to the action of the current screen state
	private int handleActionKey(int key) {
		// Every choice key clears the hold count, even when the current state ignores it.
		switch (key) {
			case 20:
			case 21:
			case 22:
			case 23:
				keyHoldCount = 0;
				break;
		}

		if (screenState == 0) {
			switch (key) {
				case 20:
				case 22:
					key = 18;
					break;
				case 21:
				case 23:
					key = 19;
					break;
			}
			return key;
		}

		if (screenState == 22) {
			switch (key) {
				case 20:
					resetChoice();
					declareRon(playerHands[0], meldOptions);
					selectedAction = 8;
					break;
				case 21:
					if ((candidateCount = countChiOptions(playerHands[0], meldOptions)) <= 1) {
						resetChoice();
						selectedAction = 2;
						break;
					}
					multiChoice = true;
					if (selectedAction == 2) {
						selectedAction = 0;
						return -1;
					}
					// Cycles to the chi option. This ends only if advanceClaimAction eventually
					// sets selectedAction to 2. The method then returns -1 while cycling and 1
					// once an action is fixed.
					do {
						advanceClaimAction(2);
					} while (selectedAction != 2);
					return -1;
				case 22:
					if ((candidateCount = countMeldOptions(playerHands[0], meldOptions, false)) <= 1) {
						resetChoice();
						selectedAction = 5;
						break;
					}
					multiChoice = true;
					if (selectedAction == 5) {
						selectedAction = 0;
						return -1;
					}
					do {
						advanceClaimAction(2);
					} while (selectedAction != 5);
					return -1;
				case 23:
					resetChoice();
					selectedAction = 3;
					break;
				default:
					return key;
			}
			return 1;
		}

		if (screenState == 24) {
			switch (key) {
				case 20:
					if ((candidateCount = countKanOptions(playerHands[0], meldOptions)) <= 1) {
						resetChoice();
						selectedAction = 7;
						break;
					}
					multiChoice = true;
					// Pressing again while already on kan wraps back to 1. The claim screen wraps
					// to 0 instead.
					if (selectedAction == 7) {
						selectedAction = 1;
						return -1;
					}
					do {
						advanceSelfAction(2);
					} while (selectedAction != 7);
					return -1;
				case 21:
					resetChoice();
					declareTsumo(playerHands[0], meldOptions);
					selectedAction = 6;
					break;
				case 22:
					resetChoice();
					countMeldOptions(playerHands[0], meldOptions, false);
					selectedAction = 5;
					break;
				case 23:
					resetChoice();
					selectedAction = 4;
					break;
				default:
					return key;
			}
			return 1;
		}

		return key;
	}

	private void drawColorBase(int dx, int dy, int dw, int dh) {
		// Any colorIndex other than 1, 2 or 3 uses backSprite.
		ImageSprite img = backSprite;
		if(colorIndex == 1){ img = backgroundImage2; }
		if(colorIndex == 2){ img = buttonHSprite; }
		if(colorIndex == 3){ img = buttonISprite; }
		canvas2.drawSprite(img, dx, dy, dx, dy, dw, dh);
	}

	private void commitTile() {
		// The tile is copied to the discard list before its hand slot is overwritten with the
		// empty marker below. Reversing the two steps would record the marker.
		waitTiles[0][discardCounts[0]++] = playerHands[0][handCursor];

		if (claimFlags[0]) {
			// The riichi bit is set on the entry just appended, at index discardCounts[0] - 1.
			waitTiles[0][discardCounts[0] - 1] |= 0x200000;
			applyRiichi(0);
		}

		clearFirstSelection();

		// For example, handCursor 3 gives x = 56.
		int posX = handCursor*16+8;

		drawTile(8388608, posX, 208, 0, false, false);
		drawMeldSet(0);
		playerHands[0][handCursor] = 8388608;

		if (claimFlags[0]) {
			drawButton(2, 0);
		}

		drawLabel(claimFlags[0] ? 900 : 0);
		if ( claimFlags[0] )
			drawTable();

		// Sorting comes after the marker is written, so the marker is ordered together with the
		// real tiles.
		sortAscending(playerHands[0], handSizes[0]);
		drawHand(1, playerHands[0]);
		drawStatusLine();

		actionStep = 0;
		chooseAction(0);
	}

	private String fetchText(String aURL) {
		String response;
		String url;
		url = aURL;
		// The extra parameter is appended only to URLs that already have a query.
		if (url.indexOf("?") >= 0) { url += "&android=on"; }
		byte[] buf = downloadPage(url);
		// Any failure while decoding the page gives an empty string.
		try {
			response = new String(buf, 0, buf.length, "SJIS");
			response = replaceAll(response, "\r", "");
		} catch(Exception r) {
			response = "";
		}
		return response;
	}

	private void openLink(String aURL) {
		// An empty link opens nothing.
		if (aURL.length() <= 0) { return; }
		Intent intent = null;
		String url;

		url = replaceAllText(aURL, "//alpha.vendor.example/", "//beta.vendor.example/app/");

		if (url.equals("http://beta.vendor.example/") || url.equals("https://beta.vendor.example/")) {
			url = "https://vendor.example/";
		}

		Uri uriUrl = Uri.parse(url);
		intent = new Intent(Intent.ACTION_VIEW, uriUrl);
		activity.startActivity(intent);
	}

	/**
	 * Backtracking search over handTiles. keyState is a bit mask of slots already used, depth
	 * counts groups found so far, and four groups end the search. Only the first unused slot is
	 * tried at each level; the break makes every other group grow from it. A slot with any 0xf000
	 * bit ends the scan at that level.
	 */
	private void searchMelds() {
		if (abortFlag) {
			return;
		}

		if (depth >= 4) {
			if (isPaused2) {
				// Once abortFlag is set, every pending recursion level returns at its first check.
				abortFlag = true;
				return;
			}

			updateSelection();

			computeMeldOptions();
			return;
		}

		for (int cursor = 0; cursor < 12; cursor++) {
			int ihai = handTiles[cursor];

			if ((ihai & 0xf000) != 0) {
				return;
			}
			if ((keyState & (1 << cursor)) != 0) {
				continue;
			}

			// A run needs the next two ranks, so only ranks 1 to 7 in the low nibble may start
			// one. For example, 7 gives 7-8-9.
			if ( (ihai & 0x000F) != 0 && (ihai & 0x000F) <= 7)
			{
				int iValue = this.findTileIndex(handTiles[cursor] + 1, cursor);
				int iValue2;
				if (iValue != -1)
					iValue2 = this.findTileIndex(handTiles[cursor] + 2, iValue);
				else
					iValue2 = -1;
				if ((iValue != -1) && (iValue2 != -1)) {
					addMeld(handTiles[cursor], cursor, iValue, iValue2, true);

					searchMelds();

					// releaseSlot must undo exactly what addMeld took, so that the triplet attempt
					// below sees the same keyState.
					releaseSlot(cursor, iValue, iValue2);
				}
			}

			int iValue = this.findTileIndex(handTiles[cursor], cursor);
			int iValue2;
			if (iValue != -1)
				iValue2 = this.findTileIndex(handTiles[cursor], iValue);
			else
				iValue2 = -1;

			if ((iValue != -1) && (iValue2 != -1)) {
				addMeld(handTiles[cursor], cursor, iValue, iValue2, false);

				searchMelds();

				releaseSlot(cursor, iValue, iValue2);
			}
			break;
		}
	}
	private void clearLabels() {
		setLabels("", "", "", "");
	}

	private void drawSetting(int aIndex, int type) {
		String title, value = "\u8abf\u6574\u3059\u308b";
		switch (actionList[aIndex]) {
			case 3: title = "\u753b\u9762\u4f4d\u7f6e"; break;
			case 4: title = "\u30bf\u30c3\u30c1\u4f4d\u7f6e"; break;
			case 1: title = "\u30b5\u30d6\u30ad\u30fc\u4f4d\u7f6e"; value = getPositionLabel(); break;
			case 2: {
				title = "\u753b\u9762\u30b9\u30ea\u30fc\u30d7" + (flagRonOk ? "(#)" : "");
				value = getModeLabel();
				break;
			}
			case 0: title = "\u6642\u8a08\u8868\u793a"; value = kuitanLabel(); break;
			case 5: {
				if (getRemainingHours(0) > 20) { title = "\u5e83\u544a\u975e\u8868\u793a\u4e2d"; } else { title = "\u5e83\u544a\u975e\u8868\u793a"; }
				value = isTimedOut(0) ? ("\u5f8c" + formatRemainingTime(0)) : ("\u3059\u308b");
				break;
			}
			case 6: title = "\uff8c\uff9f\uff97\uff72\uff8a\uff9e\uff7c\uff70\uff8e\uff9f\uff98\uff7c\uff70"; value = "\u78ba\u8a8d\u3059\u308b"; break;
			default: title = ""; value = ""; break;
		}
		drawOutlinedText(title, 28, type + 6, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		addMessage(128, type, 80, 22, aIndex, value);
	}

	private void startChoice(boolean flag, int aPlayer) {
		activePlayer = aPlayer;

		flagDoubleDown = true;
		autoDiscard = flag;
		drawButton(flag ? 3 : 4, aPlayer);
		drawSeatBadge(false, aPlayer);

		if (!flag) {
			// When the draw did not come from the turn itself, lastDrawnTile is put into the last
			// hand slot before waits are counted.
			playerHands[aPlayer][handSizes[aPlayer] - 1] = lastDrawnTile;
		}

		animFrame = countWaits(playerHands[aPlayer], discards, buttonState);
		screenState = 29;

		if (flag) {
			actionStep = activePlayer;
		}

		drawLabel(1500);
		drawTable();
	}

	private byte[] readAll(InputStream stream) throws IOException {
		// At most 65535 bytes are kept. Once the buffer is full, the read length is 0, read
		// returns 0 and the loop ends.
		byte[] buf = new byte[65535];

		int ofs = 0;
		for ( ; ; ) {
			int size = stream.read(buf, ofs, buf.length - ofs);
			if (size <= 0) {
				break;
			}
			ofs += size;
		}

		byte[] result = new byte[ofs];
		System.arraycopy(buf, 0, result, 0, ofs);

		return result;
	}

	private int drawRandomCode() {
		int iRandam;
		// Draws until a code has fewer than 4 copies out. If all 27 counts are already 4, this
		// never returns.
		for ( ; ; ) {
			iRandam = nextRandom(27);
			if (discardCounts2[iRandam] < 4) {
				discardCounts2[iRandam]++;
				return indexToTileCode(iRandam);
			}
		}
	}

	private void loadConfig() {
		// Fields must be read in the order they were written. Any exception stops reading, and
		// fields not yet read keep their current values.
		try {
			DataInputStream dis = ConfigStore.openStream("config", 0);

			displayMode = dis.readInt();
			displayFlags = dis.readInt();
			displayMode2 = dis.readInt();
			bestScore = dis.readInt();
			bestMatches = dis.readInt();
			bestRounds = dis.readInt();

			for (int cnt = 0; cnt < 3; cnt++) {
				bonuses[cnt] = dis.readInt();
				buttonIds[cnt] = dis.readInt();
			}

			String kishu = dis.readUTF();

			for (int i = 0; i < 15; i++) {
				eventTimes[i] = dis.readLong();
			}

			for (int i = 0; i < 50; i++) {
				activeSlots[i] = dis.readInt();
			}

			adOffsetX = dis.readInt();
			adOffsetY = dis.readInt();
			deadWallCount = dis.readInt();
			dis.close();

			Log.i("MyTrace", "andConfigOrient = "+displayMode + " kishu = "+kishu + " getConfigKishu() = "+getDeviceName());
			// settings saved on another device model are reset
			if (!kishu.equals("")) {
				if (!kishu.equals(getDeviceName())) {
					Log.i("MyTrace", "Init Config!");
					displayMode = 0;
					for (int cnt = 0; cnt < 3; cnt++) {
						bonuses[cnt] = 0;
						buttonIds[cnt] = 0;
					}
					adOffsetX = 0;
					adOffsetY = 0;
					deadWallCount = 0;
				}
			}
		} catch (Exception e) { }

		// The mapping and clamping below run even when reading failed. Old modes 3, 4 and 5 become
		// 2 plus a flag bit, and 7 becomes 6.
		switch (displayMode) {
			case 3: {
				displayFlags |= 0x80;
				displayMode = 2;
				break;
			}
			case 4: {
				displayFlags |= 0x200;
				displayMode = 2;
				break;
			}
			case 5: {
				displayFlags |= 0x100;
				displayMode = 2;
				break;
			}
			case 7: {
				displayFlags |= 0x80;
				displayMode = 6;
				break;
			}
		}

		// displayMode is limited to 0..8 and displayMode2 to 0..1.
		displayMode = (displayMode >= 8 ? 8 : displayMode);
		displayMode = (displayMode <= 0 ? 0 : displayMode);
		displayMode2 = (displayMode2 >= 1 ? 1 : displayMode2);
		displayMode2 = (displayMode2 <= 0 ? 0 : displayMode2);

		for (int i = 0; i < 3; i++) {
			// A magnitude over 16 resets to 0. For example, -17 becomes 0 but -16 is kept.
			int bonus = (bonuses[i] > 0 ? bonuses[i] : -bonuses[i]);
			if (bonus > 16) { bonuses[i] = 0; }

			int buttonId = (buttonIds[i] > 0 ? buttonIds[i] : -buttonIds[i]);
			if (buttonId > 16) { buttonIds[i] = 0; }
		}
	}

	private void computeMeldOptions() {
		// Up to 14 codes are collected, ending at the first unused zero entry. aRestul2 holds a
		// value only beside codes that carry one (0x0102, 0x0106).
		int[] aRestul = new int[14];
		int[] aRestul2 = new int[14];

		if (checkYaku()) {
			return;
		}

		int iIndex = this.collectFlags(aRestul, aRestul2, 0);

		boolean makeSP = false;
		if (canKan()) {
			aRestul[iIndex] = 0x2105;
			iIndex++;
			makeSP = true;
		}

		int iPrip = sumLineValues();
		if (iPrip != 0) {

			aRestul2[iIndex] = iPrip;
			aRestul[iIndex] = 0x0106;

			iIndex++;
		}

		final int isAtamaUhenCount = countSameTiles();
		switch (isAtamaUhenCount)
		{
			case 1:
			{
				aRestul[iIndex] = 0x2107;
				iIndex++;
				break;
			}
			case 2:
			{
				aRestul[iIndex] = 0x2302;
				iIndex++;
				break;
			}
		}

		if (canChi()) {
			aRestul[iIndex] = 0x1201;
			iIndex++;
		}

		if (hasQuadSet()) {
			aRestul[iIndex] = 0x0202;
			iIndex++;
		}

		if (hasTripletCombo()) {
			aRestul[iIndex] = 0x1203;
			iIndex++;
		}

		// 0x0207 and the checkHandType codes exclude each other.
		if (allTilesTerminal())
		{
			aRestul[iIndex] = 0x0207;
			iIndex++;
		}
		else
		{
			int iSuartu = checkHandType();
			switch (iSuartu)
			{
				case 3:
					aRestul[iIndex] = 0x1300;
					iIndex++;
					break;
				case 2:
					aRestul[iIndex] = 0x1204;
					iIndex++;
					break;
			}
		}
		int iRikigewi = countFlaggedSlots();
		if (iRikigewi == 4)
		{
			aRestul[iIndex] = 0x0205;
			iIndex++;
		}
		final int isThreeSameYakamani = countFlagged();
		if (isThreeSameYakamani >= 3)
		{
			aRestul[iIndex] = 0x0206;
			iIndex++;
		}

		if (isSpecialLayout())
		{
			aRestul[iIndex] = 0x0208;
			iIndex++;
		}

		int iYakaChidi = countSpecialTiles();
		if (iYakaChidi >= 3)
		{
			aRestul[iIndex] = 0x0209;
			iIndex++;
		}

		// At most one of these two codes is added. It takes the last slot, so iIndex is not
		// advanced.
		if (isAllSuitsEqual())
		{
			aRestul[iIndex] = 0x1600;
		}
		else if (isSingleSuit())
		{
			aRestul[iIndex] = 0x1301;
		}

		evaluateHand(aRestul, aRestul2, makeSP, false);
	}

	private String identityLabel(int number, String string){ return string; }

	private void drawImageAt(int dx, int dy, int dw, int dh) {
		ImageSprite img;
		int destX = dx;
		int destY = dy;
		int srcX = dx;
		int srcY = dy;

		if ( isLandscape ) {
			// coordinates at or past 240 are taken 240 pixels back in the sheet
			if ( dy >= 240 ) {
				// Each half of the landscape area is drawn only while its size is positive.
				if ( actionDelay <= 0 ) {
					return;
				}
				// With dy = 250 and offsetY2 = 0, the sheet row is 10.
				destY = dy - offsetY2;
				srcY = dy - offsetY2 - 240;
			} else {
				if ( adTop <= 0 ) {
					return;
				}
				destY = dy - offsetY2;
			}
			img = baseImage;
		} else {
			if ( dx >= 240 ) {
				img = clockBackground;
				destX = dx - offsetX2;
				srcX = dx - offsetX2 - 240;
			} else {
				img = dialogJ;
				destX = dx - offsetX2;
			}
		}

		canvas.drawSprite(img, destX, destY, srcX, srcY, dw, dh);
	}

	private void drawSeatBadge(boolean aFlag, int player_number) {
		int iOfset = 0;

		if (aFlag) {
			sortScores(playerHands[player_number]);
		}

		// A player on turn, or a ready row on screen 31, is drawn as a full 12 tiles. Otherwise
		// each missing tile shifts the row by 2, so 9 tiles give an offset of 6.
		if ((screenState == 31 && isRowReady[player_number]) || (flagDoubleDown && this.activePlayer == player_number)) {
			iOfset = 12 * 2;
		} else {
			iOfset = (12 - handSizes[player_number]) * 2;
		}

		// Only players 1 and 2 are drawn here. Any other number draws nothing.
		switch (player_number)
		{
			case 1:
				drawColorBase(221, 10, 19, 190);
				drawTileRow(playerHands[1], 240, iOfset + 158, 2, 14);
				break;
			case 2:
				drawColorBase(0, 10, 19, 190);
				drawTileRow(playerHands[2], 0, 30 - iOfset, 1, 14);
				break;
		}
	}

	private int indexOfCode(int iCode) {
		// Only the first cursor entries of bonusPoints are searched. Returns -1 when the code is
		// absent.
		for (int i = 0; i < cursor; i++) {
			if (bonusPoints[i] == iCode) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns 0, 2 or 3. Cells with bit 0x20000 pass only with rank 1 or 7, and all others must
	 * pass isTerminalTile. The result is 3 only when chipCount and all four cells have no 0x0F00
	 * bits.
	 */
	private int checkHandType()	{
		if (!isTerminalTile(chipCount)) {
			return 0;
		}

		for (int i = 0; i < 4; i++) {
			int iSuji = cellFlags[i];
			if ((iSuji & 0x20000) != 0) {
				if ((iSuji & 0x000F) != 1 && (iSuji & 0x000F) != 7) {
					return 0;
				}
			} else {
				if (!isTerminalTile(iSuji)) {
					return 0;
				}
			}
		}

		if ((chipCount & 0x0F00) == 0) {
			if ((cellFlags[0] & 0x0F00) == 0 && (cellFlags[1] & 0x0F00) == 0 && (cellFlags[2] & 0x0F00) == 0 && (cellFlags[3] & 0x0F00) == 0) {
				return 3;
			}
		}

		return 2;
	}

	private void loadImages() {
		// The first failing load skips every later image and the music. saveItemState still runs.
		try {
			GifDecoder decoder = ImageLoader.loadImage("HaiAll.gif");
			decoder.parse();
			buttonJSprite = decoder.getSprite();

			decoder = ImageLoader.loadImage("HaiAllS.gif");
			decoder.parse();
			buttonImage2 = decoder.getSprite();

			decoder = ImageLoader.loadImage("HaiPut.gif");
			decoder.parse();
			buttonQSprite = decoder.getSprite();

			decoder = ImageLoader.loadImage("HaiPutNS.gif");
			decoder.parse();
			backgroundSprite = decoder.getSprite();

			decoder = ImageLoader.loadImage("HaiPutS.gif");
			decoder.parse();
			backBuffer = decoder.getSprite();

			decoder = ImageLoader.loadImage("HaiPutUS.gif");
			decoder.parse();
			bgImage2 = decoder.getSprite();

			decoder = ImageLoader.loadImage("HaiTemochi.gif");
			decoder.parse();
			temochiSprite = decoder.getSprite();

			decoder = ImageLoader.loadImage("HaiTemochiLS.gif");
			decoder.parse();
			backImage = decoder.getSprite();

			decoder = ImageLoader.loadImage("HaiTemochiRS.gif");
			decoder.parse();
			buttonPSprite = decoder.getSprite();

			decoder = ImageLoader.loadImage("HaiTemochiTS.gif");
			decoder.parse();
			bufferBackR = decoder.getSprite();

			decoder = ImageLoader.loadImage("HaiTemochiU.gif");
			decoder.parse();
			buttonMSprite = decoder.getSprite();

			decoder = ImageLoader.loadImage("HaiTurnNS.gif");
			decoder.parse();
			dialogSprite = decoder.getSprite();

			decoder = ImageLoader.loadImage("HaiTurnS.gif");
			decoder.parse();
			buttonImage3 = decoder.getSprite();

			decoder = ImageLoader.loadImage("Majans.gif");
			decoder.parse();
			actionImage = decoder.getSprite();

			decoder = ImageLoader.loadImage("String.gif");
			decoder.parse();
			frameImage = decoder.getSprite();

			decoder = ImageLoader.loadImage("Title.gif");
			decoder.parse();
			boardImage = decoder.getSprite();

			decoder = ImageLoader.loadImage("BaseG.gif");
			decoder.parse();
			backSprite = decoder.getSprite();

			decoder = ImageLoader.loadImage("BaseB.gif");
			decoder.parse();
			backgroundImage2 = decoder.getSprite();

			decoder = ImageLoader.loadImage("BaseR.gif");
			decoder.parse();
			buttonHSprite = decoder.getSprite();

			decoder = ImageLoader.loadImage("BaseH.gif");
			decoder.parse();
			buttonISprite = decoder.getSprite();

			decoder = ImageLoader.loadImage("Persons.gif");
			decoder.parse();
			backgroundSheet = decoder.getSprite();

			ResourceRef ref2 = ImageLoader.loadIndex("Main.mld");

			ref2.reset();

			musicPlayer = MusicPlayer.getInstance();
			musicPlayer.load(ref2);
			musicPlayer.setRepeat(true);
			startMusic(true);
		} catch (Exception e) { }

		saveItemState(0);
	}

	private int collectFlags(int[] aResult, int[] aResult2, int aIndex) {
		if (pageWidth == 1) {
			aResult[aIndex] = 0x0100;
			aIndex++;
		}
		if (pageWidth == 2) {
			aResult[aIndex] = 0x0200;
			aIndex++;
		}
		if (blinking) {
			aResult[aIndex] = 0x0101;
			aIndex++;
		}
		if (drawing) {
			aResult[aIndex] = 0x0109;
			aIndex++;
		}
		if (turnCount == 0) {
			aResult[aIndex] = 0x010A;
			aIndex++;
		}
		final int iAlbumRain = 6;
		final int kogeti = 0x060D;
		// iDC becomes 2 if any of the six cellValues is followed by code 0x060D. For example, a
		// tile count of 2 with iDC 2 and one meld gives 2 + 2*1 = 4.
		int iDC = 1;
		int iyotugeti = 0;
		for (int i = 0; i < iAlbumRain; i++) {

			iyotugeti += countTilesOfCode(cellValues[i]);
			if (kogeti == this.nextTileCode(cellValues[i])) { iDC = 2; }
		}
		iyotugeti = iyotugeti + iDC * meldCounts[activePlayer];
		if (iyotugeti != 0) {
			aResult[aIndex] = 0x0102;
			aResult2[aIndex] = (iyotugeti);
			aIndex++;
		}
		if (dealerFlag && autoDiscard)
			{ aResult[aIndex] = 0x2103; aIndex++; }
		if (isAllClear()) {
			aResult[aIndex] = 0x0104;
			aIndex++;
		}
		// Returns the index after the last code written, so the caller continues from there.
		return aIndex;
	}

	private int getEffectFrame() {
		// Returns -1 while the first button is disabled.
		if ( this.buttonEnabled[0]==true) {
			return effectFrame;
		}

		return - 1;
	}

}
