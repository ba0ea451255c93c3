package jp.ralrerel.majan3;
import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.util.Random;

class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	public static GameCanvas canvas;
	private boolean autoDiscard;
	private int turnCount;
	private int frameTimer;
	private int backCounter;
	private int blinkCounter;
	private long lastFrameTime;
	private int bonusCount1;
	private int bonusCount2;
	private Random random;
	private long lastFrameTime2;
	private int selectedRule;
	private boolean soundOn;
	private ImageSprite frameImage;
	private boolean fadeOut;
	private boolean abortFlag;
	private int actionType;
	private ImageSprite backButton;
	private boolean isPaused2;
	private int dealerDelta;
	MusicPlayer musicPlayer;
	private float scaleX;
	private GameCanvas canvas2;
	private ImageSprite boardImage;
	private ImageSprite buttonCancelSprite;
	private int dealerSeat2;
	private int activePlayer;
	private int menuOffset;
	private int pageWidth;
	private ImageSprite bgImage;
	private int actionStep;
	private int adHeight;
	private int cursorX;
	private int adTop;
	private volatile boolean running2;
	private int cursorX2;
	private int adHeight2;
	private int cursorW;
	private int adExtra;
	private boolean blinking;
	private int boardWidth;
	private int menuOffset2;
	private int baseX;
	private float touchX;
	private int animStep;
	private float touchY;
	private boolean backBlocked;
	private int cursorTimer;
	private boolean isLandscape;
	private boolean adVisible;
	private ImageSprite bgImage2;
	private ImageSprite dialogImage;
	private boolean flagClosed;
	private boolean clearPending;
	private boolean blinkOn;
	private boolean flagLoaded;
	private ImageSprite buttonHSprite;
	private boolean menuVisible;
	private int currentMode;
	private boolean resultShown;
	private int cursorX3;
	private boolean bonusDone;
	private boolean dealerRotated;
	private boolean flagNewRound;
	private boolean bannerPending;
	private int animTicks;
	private boolean bannerShown;
	private int frameCount;
	private boolean flagChain;
	private int dealerCounter;
	private boolean canUndo;
	private boolean animating2;
	private String rewardText;
	private byte dataMajor;		// アーカイブの大まかな一致チェック用(1)
	private boolean flagStart;
	private boolean flagNineTiles;
	private byte dataMinor;		// アーカイブの大まかな一致チェック用(2)
	private boolean chiPending;
	private boolean flagTurn;
	private long elapsedFrames;
	private int hitPhase;
	private byte dataPatch;		// バージョンチェック(3)
	private boolean allowKan;
	private byte dataBuild;		// バージョンチェック(4)
	private boolean canAct;
	private boolean callEnabled2;
	private int helpPage;
	private byte difficulty;			// CPUのワザレベル
	private boolean boardDirty2;
	private int colorIndex;
	private int discardTotal;
	private int menuOffset3;
	private int anchorX;
	private int savedState;
	private boolean allowed;
	private boolean flagTouch;
	private int extraA;
	private int extraB;
	private int animFrame;
	private int animX;
	private long downloadStartMillis;
	private boolean dealerFlag;
	private int animY;
	private int animFrame3;
	private boolean flagBlink;
	private ImageSprite buttonImage;
	private boolean awaitingAnswer;
	private boolean flagPoint;
	private int pointTotal;
	private boolean canDraw2;
	private ImageSprite overlayImage;
	private boolean fadeOut2;
	private int[] cellFlags = new int[4];
	private int[] handTiles2 = new int[14];
	/**
	 * drawScreen has no case for this initial value, so it draws nothing until screenState is
	 * changed.
	 */
	private int screenState = -10341;					// 場面を記憶
	private int[][] playerHands;
	private int[] handSorted;
	private int[] handSizes;
	private int[] discardCounts;
	private int[][] waitTiles;
	private int[][] callSets;
	private int[] handFlags;
	private String[] playerNames;
	private boolean[] claimFlags;
	private int[] scores;
	private int[] callValues;
	final String[] modeLabels;
	final String[] backLabels;
	final String[] ruleNames;
	private Thread gameThread;
	private boolean[] buttonDown2;
	private int[] buttonX2;
	private int[] buttonIds2;
	private StringBuffer logBuffer;
	private StringBuffer textBuffer;
	private boolean[] callEnabled;
	private int[] buttonIds;
	private int[] pendingTypes;
	private int[] indexBuffer;
	private boolean[] tileFlipped;
	private boolean[] checkedFlags;
	private int helpPageCount;
	private String[] labelTexts;				// Sysラベルの名称

	// 0:なし 1:一組 2:二組 の同じ値の組を数える
	private int countSameTiles(){
		// Pairs are counted only while dealerFlag is set. Otherwise the result is always 0.
		if (dealerFlag)
		{
			if (countFlagged2() <= 1) return 0;
			// Only cells with bit 0x20000 set can pair. A pair that uses cell 0, plus a pair of
			// the other two cells, gives 2. For example, {A,B,A,B} matches cell 0 with cell 2,
			// then cell 1 with cell 3.
			if ((cellFlags[0] & 0x20000)!=0)
			{
				if ((cellFlags[1] & 0x20000)!=0 && cellFlags[0]==cellFlags[1])
				{
					if ((cellFlags[2] & 0x20000)!=0 && (cellFlags[3] & 0x20000)!=0
								&& cellFlags[2] == cellFlags[3]) return 2;
					return 1;
				}
			}
			if ((cellFlags[0] & 0x20000)!=0)
			{
				if ((cellFlags[2] & 0x20000)!=0 && cellFlags[0] == cellFlags[2])
				{
					if ((cellFlags[1] & 0x20000)!=0 && (cellFlags[3] & 0x20000)!=0 &&
							cellFlags[1] == cellFlags[3]) return 2;
					return 1;
				}
			}
			if ((cellFlags[0] & 0x20000)!=0)
			{
				if ((cellFlags[3] & 0x20000)!=0 && cellFlags[0] == cellFlags[3])
				{
					if ((cellFlags[1] & 0x20000)!=0 && (cellFlags[2] & 0x20000)!=0 &&
							cellFlags[1] == cellFlags[2]) return 2;
					return 1;
				}
			}
			// Once cell 0 is unpaired, cells 1 to 3 can hold only one disjoint pair, so at most 1
			// is returned here.
			if ((cellFlags[1] & 0x20000)!=0 && (cellFlags[2] & 0x20000)!=0 &&
					cellFlags[1] == cellFlags[2]) return 1;
			if ((cellFlags[1] & 0x20000)!=0 && (cellFlags[3] & 0x20000)!=0 &&
					cellFlags[1] == cellFlags[3]) return 1;
			if ((cellFlags[2] & 0x20000)!=0 && (cellFlags[3] & 0x20000)!=0 &&
					cellFlags[2] == cellFlags[3]) return 1;
		}
		return 0;
	}

	private void loadSettings() {
		DataInputStream input= null;				// 読み込みストリーム

		try
		{
			// Fields are read in a fixed sequence, so the stored layout must match this order byte
			// for byte.
			input= ConfigStore.openInput("0",0);

			// プレイデータの読み込み
			dataMajor= input.readByte();
			dataMinor= input.readByte();
			dataPatch= input.readByte();
			dataBuild= input.readByte();

			// オプションデータの読み込み
			colorIndex		= input.readInt();
			frameTimer		= input.readInt();
			
			// callValues needs at least 10 slots, scores at least 3 and labelTexts at least 20.
			for (int i=0; i<10; i++) callValues[i]	= input.readInt();

			flagStart		= (input.readBoolean());
			allowKan	= (input.readBoolean());
			chiPending	= (input.readBoolean());

			difficulty	= (input.readByte());

			// ゲーム内データの読み込み
			for ( int i=0; i<3; i++ ) scores[i]		= (input.readInt());

			// その他のシステム情報
			animX		= input.readInt();
			animY		= input.readInt();
			animFrame3 = (input.readInt());
			dealerSeat2		= (input.readInt());
			frameCount		= (input.readInt());
			frameCount= (input.readInt());
			frameCount= (input.readInt());
			dealerCounter	= (input.readInt());
			extraA 			= (input.readInt());
			extraB 		    = (input.readInt());
			// システムメッセージの読み込み
			for ( int i=0;i<20;i++ ) labelTexts[i]	= (input.readUTF());
			input.close();
		}
		catch ( Exception e )	{
			try { input.close(); } catch ( Exception f2 ) {};
		}

	}

	private void setPlayerName2(int index, String value) {
		int idx;
		// A null result from localizeLabel leaves both labels untouched.
		String trimmed = localizeLabel(index, resolveText(index, value));
		if (trimmed == null) return;

		switch (index) {
			case 2:
				// Unchanged text returns early, so flagTurn is set only on a real change.
				if (textBuffer.toString().equals(trimmed)) return;
				textBuffer=new StringBuffer(trimmed);
				flagTurn = true;
				idx = findItemSlot(6);
				if (idx < 0) return;
				// An empty label hides item 6 instead of showing a blank name.
				if (!trimmed.equals("")) {
					setItemFlag(6, true);
					setPlayerName(6, trimmed);
				} else {
					setItemFlag(6, false);
				}
				break;

			case 1:
				if (logBuffer.toString().equals(trimmed)) return;
				logBuffer = new StringBuffer(trimmed);
				flagNineTiles = true;
				idx = findItemSlot(5);
				if (idx < 0) return;
				if (!trimmed.equals("")) {
					setItemFlag(5, true);
					setPlayerName(5, trimmed);
				} else {
					setItemFlag(5, false);
				}
				break;
		}
	}

	private void setSelectedValue(int value) {
		switch (screenState) {
			case 0:
				bonusCount1 = value;
				break;
			case 1:
				bonusCount2 = value;
				break;
			case 7:
				selectedRule = value;
				break;
		}
	}
		private void drawGetReward() {
			if (bannerShown)
			{
				Log.i("MyTrace","drawGetReward!");
				bannerShown = false;
				clearPending = true;
				// 景品を表示
				canvas.beginDraw();
				canvas.setFontSize(12);

				countNewlines(rewardText);
				canvas.endDraw();
				// --- 操作を受け付ける
				if(screenState != -4) waitForQueue();
			}
		}

	// 捨て牌への鳴きを順に確認し、誰も鳴かなければ次の手番へ進める
	private void processDiscardQueue(int mode, boolean skipCheck) {
		// Mode 1 checks seat 0's last discard and then seat 1's, and mode 2 checks only seat 1.
		// Any other mode goes straight to playTurn. The tile is -1 when skipCheck is set or that
		// seat has no discards.
		while (true) {
			boolean retry = false;
			if (mode == 1) {
				int tile = -1;
				if (!skipCheck && discardCounts[0] > 0) {
					tile = waitTiles[0][discardCounts[0] - 1];
					actionStep = 0;
				}
				boolean claimed = tryClaim(tile, 1);
				if (callEnabled2) {
					retry = true;
				} else if (claimed) {
					return;
				}
			} else if (mode != 2) {
				break;
			}
			if (!retry) {
				int tile = -1;
				if (!skipCheck && discardCounts[1] > 0) {
					tile = waitTiles[1][discardCounts[1] - 1];
				}
				boolean claimed = tryClaim(tile, 2);
				if (!callEnabled2) {
					if (claimed) return;
					break;
				}
			}
			// When callEnabled2 is set after a claim attempt, the loop runs again for the active
			// player with skipCheck, so no discard tile is offered.
			mode = activePlayer;
			skipCheck = true;
		}
		playTurn();
	}

	private int[] buildExtraScores(int yaku, int who, int score) {
		int[] extra = new int[2];
		if (yaku == -1) return extra;

		if (Majan3.eventMode && !isLandscape && yaku >= 7 && yaku <= 10) {
			if ((who == 4) || (who == 52)) extra[1] = 6;
		}

		// This overrides the event value: adExtra 40 gives 40*3/4 = 30.
		if (isLandscape && adExtra > 0 && score > adTop + 240) {
			extra[1] = adExtra * 3 / 4;
		}

		return extra;
	}

	private int countSpecialTiles(int tile) {
		int hit = 0;
		// Only the low 12 bits are compared, so flag bits such as 0x100000 do not change the
		// count. A tile can score up to 3 hits.
		tile &= 0x00000fff;
		if (tile == bonusCount1) hit++;
		if (tile == bonusCount2) hit++;
		if (tile == 1806 || tile == 2063 || tile == 2304) hit++;
		return hit;
	}

	private void updateIdle() 
	{

	}
	private void setNameAndRefresh(int id, String text) {
		setPlayerName2(id, text);
		flushStatusActions();
	}
/*---------------------------
 * 待機処理
 * ----------------------------*/
	public void waitForThreadEnd() {
		int count= 0;
		while (Majan3.isRunning) {
			// 0x2a300 is 172800 polls of 500 ms each, so exitGame is forced after 86400 seconds
			// (24 hours) if Majan3.isRunning stays true.
			if (count >= 0x2a300) {
				exitGame();
				break;
			}

			try { Thread.sleep(500); } catch ( Exception e ) {}
			count++;
		}
	}

	public void sortScores(final int[] scoreList) {
		sortAscending(scoreList, 14);
	}

	/**
	 * This is a bubble sort over the first size entries only. size must not exceed the array
	 * length, and sortScores uses 14.
	 */
	public void sortAscending(final int[] scoreList, final int size) {
		for (int left= 0; left < size - 1; left++) {
			for (int right= size - 1; right > left; right--) {
				if (scoreList[right - 1] > scoreList[right]) {
					int temp= scoreList[right];
					scoreList[right]= scoreList[right - 1];
					scoreList[right - 1]= temp;

				}
			}
		}
	}

		public boolean hasWinningHand(final int[] hand, final int[] melds) {
			if (!autoDiscard && isWinningWith(hand, melds, 25)) return false;
			return countWinningForms(hand, new int[14], new int[14]) > 0;
		}

	public void resetRound() {
		if (buttonDown2[0])
		{
			canvas.playEffect(3);

			// On screen -4 the effect plays, but backCounter and flagLoaded are left unchanged.
			if (screenState == -4) return;

			resetState();
		}
		backCounter = 0;
        flagLoaded = (screenState != -4)&&allowed;
	}
	
	public void drawScreen() 
	{
		canvas2.beginDraw();
		canvas2.setFontSize(12);
		String seat = "";
		switch ( screenState )
		{
		case -2:
			drawBoardCell(0, 0, 240, 240, Color.rgb(0x00, 0x00, 0x00));
			if (!fetchInfo(true)&&flagTouch)
			{
				drawBoardCell(0, 0, 240, 240, Color.rgb(0x00, 0x00, 0x00));
				drawTextWithColor("通信に失敗しました。\n" +
						"更新情報取得の為、通信を許可して\n" +
						"下さい。この通信は数ヶ月に1回のみ\n" +
						"発生します。",
						15, 76, Color.rgb(0xff, 0xff, 0xff));
				screenState = -3;
				break;
			}
			drawBoardCell(0, 0, 240, 240, Color.rgb(0x00, 0x00, 0x00));
			onStart();
			// Ending and restarting the draw shows the cleared start frame before the title is
			// drawn on top.
			canvas2.endDraw();canvas2.beginDraw();
			screenState = 0;
			// fall through: タイトルを描く

		case 0:
			setPlayerName2(1, "♪" + frameCount);
			setNameAndRefresh(2, "終了");

			// --- 色の選択
			String levelText;
			switch(colorIndex)
			{
			case 1: levelText = "　青";break;
			case 2: levelText = "　赤";break;
			case 3: levelText = "　灰";break;
			default: levelText = "　緑";break;
			}
			canvas2.drawImage(boardImage,0, 0);

			drawCenteredLabel("* 背景色   "+levelText,198,Color.rgb(0xdf, 0xff, 0xdf));

			String levelText2 = chiPending ? "強":"弱";
			levelText2 += difficulty;
			drawCenteredLabel("# 強さ&速度 "+levelText2,212,Color.rgb(0xdf, 0xff, 0xdf));

			drawCenteredLabel("(C)Example Studio Ver.2.5",226,Color.rgb(0xff, 0xff, 0xff));

			drawMenuList(modeLabels, 65,123,110,bonusCount1);
			showNotice(4,4);
			break;

		case 1:
			setPlayerName2(1, "");
			setNameAndRefresh(2, "戻る");
			drawMenuList(backLabels,72,140,96,bonusCount2);
			break;

		case 2:		// 遊び方
			setPlayerName2(    1, (helpPage == helpPageCount) ? "ｱｸｾｽ" : seat);
			setNameAndRefresh(    2, "戻る");
			drawHelp();
			break;

		case 3:
			drawRegisterScreen();
			break;

		case 4:
			setPlayerName2(    1, "");
			setNameAndRefresh(    2, "");
			drawStartScreen("やるぞ〜！","絶対勝つわ"," ガオ〜！");
			break;

		case 7:
			setNameAndRefresh(2, "");
			fillRect(0,0,240,240);

			// 自風の牌コードから家を決める
			switch(getSlotWidth(0))
			{
			case 778:
				seat = "東";
				break;
			case 1035:
				seat = "南";
				break;
			case 1292:
				seat = "西";
				break;
			case 1549:
				seat = "北";
				break;
			}
			clearFirstSelection();
			drawMenuList(ruleNames,48,170,144,selectedRule);
			drawCenteredText(("あなたは"+seat+"家です"),24) ;
			break;

		case 9:
			setPlayerName2(1, "確定");
			setNameAndRefresh(2, "全戻");
			fillRect(0,0,240,240);
			clearFirstSelection();
			for (int i = 1; i < 3; i++)
			{
				if (dealerSeat2 == i)
				{
					// 14枚目を一時的に隠して描く
					playerHands[i][13] = 0;
					drawSeatTiles(false, i);
					// Puts back 8388608, which is 1<<23, the same value checkTenpai writes into a
					// hand slot.
					playerHands[i][13] = 8388608;
				}
				else
				{
					drawSeatTiles(false, i);
				}
			}
			screenState = 10;
			// fall through
		case 10:
			drawHand(1,handTiles2);
			drawMenuPanel();
			break;

		case 20:
			setPlayerName2(1, "");
			setNameAndRefresh(2, "");
			fillRect(0,0,240,240);
			clearFirstSelection();
			for (int i=1; i<3; i++) drawSeatTiles(true,i);
			if (dealerSeat2 != 0)
			{
				turnCount++;
				drawHand(1,playerHands[0]);
				chooseAction(activePlayer);
				break;
			}
			screenState = 22;
			// fall through
		case 21:
			if ( adVisible )
			{
				adVisible = false;
				// Marks the last discard of seat actionStep with 0x100000. The tile code in the
				// low bits is kept.
				waitTiles[actionStep][discardCounts[actionStep]-1] |= 0x100000;
				drawTable();
				drawButton(dealerDelta, 0);
				drawLabel(  400);
				drawTable();
			}
			drawHand(1,playerHands[0]);
			clearFirstSelection();
			resetHandView();
			screenState = 22;
			// fall through
		case 22:
			setPlayerName2(1, "");
			setNameAndRefresh(2, "");
			// fall through
		case 24:
			drawActionButtons();
			drawMenuPanel();
			break;

		case 23:
		{
			setNameAndRefresh(2,"");
			boolean result;
			// updateRonState repeats while the player can still act. It stops early when a meld
			// candidate ends at the last tile and that tile is a wait, or when the last tile code
			// is 1549.
			do
			{
				updateRonState();
				result = screenState == 22 && handFlags[0] > 0 && actionType==0
								&& turnCount >= 0;
				if ( result )
				{
					claimFlags[0] = false;
					drawStatusLine();
					int callType = findMeldCandidates(playerHands[0],callSets,true);

					if ((callType >= 1) &&
						((callSets[0][3] == handSizes[0]-1)||
								(callSets[1][3] == handSizes[0]-1)) &&
								isWaitingTile(playerHands[0][handSizes[0]-1]))
						break;
                    if (playerHands[0][handSizes[0]-1] == 1549)
						break;
				}
			}
			while (result);
			startAnimation(50);
			break;
		}

		case 25:
			setNameAndRefresh(2,"");
			playTurn();
			break;

		case 26:
			setNameAndRefresh(2,"");
			chooseAction(activePlayer);
			break;

		case 28:
			setPlayerName2(1, "");
			setNameAndRefresh(2, "");
			drawResults();
			break;

		case 31:
			setPlayerName2(1, "");
			setNameAndRefresh(2, "");
			initHand();
			break;

		case 34:
			drawStartScreen(playerNames[0],playerNames[1],playerNames[2]);
			break;

		case 40:
		case 41:
			setPlayerName2(    1, "");
			setNameAndRefresh(    2, "次へ");
			// fall through
		case 32:
		case 33:
			drawStatusPanel();
			break;

		case 42:
			drawStartScreen("ありがと！","またね〜！"," ガァ〜！") ;
			flagStart = false;
			bonusCount1 = 0;
			saveGameState();
			if(allowKan) 
			{
				// A rank entry is added only when allowKan is on.
				insertRank(scores[0]);
			}
			// Settings are reloaded right after saving, replacing the fields with whatever
			// loadSettings reads back.
			loadSettings();
			break;
		}
		canvas2.endDraw();
	}

	public void stopMusic() {
		if (musicPlayer != null) 
		{
			musicPlayer.stop();
		}
	}

	public boolean checkTenpai(final int[] hand, final int tile) {
            final int[] extra = new int[14];
			final int[] extra2 = new int[14];
            final int[] hand2 = new int[27];
            int [] test = new int[14];
            copyHand(hand, test);
            // The slot at index tile is replaced by 1<<23, so the 27 kind counts below exclude
            // that tile.
            test[tile] = 1<<23;
            for (int j = 0; j < 27; j++)
            {
            	hand2[j] = countMatching(test,indexToTileCode(j));
            }
            abortFlag = false;
            isPaused2 = true;
            for (int j = 0; j < 27; j++)
            {
                copyHand(hand, test);
				int juTile = indexToTileCode(j);
                // A kind the hand already holds four of cannot be a fifth copy and is skipped.
                if (hand2[j] >= 4) continue;
                // 前後とも持たない数牌は待ちにならないので飛ばす
                if (2<=(juTile&15) && (juTile&15)<=8 && 
					hand2[j-1] == 0&&hand2[j] == 0&&hand2[j+1] == 0)
				{
					continue;
				}

				test[tile] = juTile;
				// dealerFlag is forced on only for computeShanten and restored afterwards, so the
				// caller's value is unchanged.
				boolean fCtrl= dealerFlag;
				dealerFlag = true;
                final int n = computeShanten(test,extra,extra2);
				dealerFlag = fCtrl;
                // Returns true for the first candidate where the result is not -1, or where
                // abortFlag was raised during the call.
                if (n ==-1&&!abortFlag) continue;
                return true;  
            }
            return false;
	}
	public void startMusic(boolean activeOnly) 
	{
		if (frameCount > 0&&activeOnly) {
			// Volume scales with frameCount: 3 gives 60.
			musicPlayer.setVolume(frameCount*20);
			musicPlayer.play();
		} else {
			musicPlayer.stop();
		}
	}

	// ------------------------------
	// タッチ対応
	// ------------------------------
	public void onTouch(final int event, final int index) {
		// canAct is cleared on every call, and only the paths that set it again cause a redraw.
		canAct = false;
		switch (event)
		{
		case 0:
			canAct = true;
			cursorX3 = 0;
			currentMode = index;
			handleInput(index);
			break;
		case 3:
			canAct = true;
			break;
		case 2:
			if (index == 0)
			{
				switch (screenState)
				{
				case 24:
				case 29:
					blinkCounter++;
					canvas2.beginDraw();
					// blinkCounter&4 switches every 4 ticks: on for 4, off for 4.
					drawSeatButton(actionStep,(blinkCounter&4)!=0);
					if (screenState == 24
							|| !autoDiscard)
						if ((blinkCounter&4)!=0)
							drawBoardCell(cursorX, cursorX2, cursorW, boardWidth, Color.rgb(0xff,0,0));
						else
								fillRect(cursorX, cursorX2, cursorW, boardWidth);
					canvas2.endDraw();
					break;
				case 10:
				case 22:
					{
					if  (currentMode==2||currentMode==3||currentMode==4||currentMode==5)
					{
						int flag = pollHoldTimer();
						if ((flag&(1<<currentMode))!=0)
						{
							// Holding a button fires once when cursorX3 reaches 3, skips 4, then
							// fires on every tick from 5 on: ticks 3, 5, 6, 7 and so on.
							if (++cursorX3==3 || cursorX3>=5)
							{
								canAct = true;
								handleInput(currentMode);
							}
						}
	                    else
							cursorX3 = 0; 
					}
					break;
					}
				}
			}
			else if (index == 1 && (menuOffset3-=50)<=0)
			{
				clearItemState(1);
				canUndo = false;
			}
			break;
		}
		if (canAct)
		{
			drawScreen();
			clearPending = false;
		}
	}

	public int computeScore(final int[] hands, final int [][] naki) {
		return 0;
	}

	// --- 入力を受け付ける
	public boolean isWaitingInput() {
		// Screen -4 always accepts input. Otherwise input is accepted only when backBlocked is off
		// on screen -10399 or 0, because && binds before ||.
		return screenState==-4||!backBlocked&&
				(screenState==-10399||screenState==0);
	}
}
