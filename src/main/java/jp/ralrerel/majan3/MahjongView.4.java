package jp.ralrerel.majan3;
import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable // 盤面の表示・制御クラス
{
    public static GameGraphics canvas;
    private ImageSprite clockBackground;
    private ImageSprite frameImage;
    private long startTime;
    private int roundNumber;
    private int repeatCount;
    private int depositCount;
    private int gameMode;
    private boolean soundEnabled;
    private boolean vibrationEnabled;
    private boolean initialized;
    private int difficulty;
    private long elapsedTime;
    private boolean menuOpen;
    private ImageSprite cursorImage;
    private boolean calibrated;
    private volatile boolean running;
    public int displayMode;
    private ImageSprite markerImage;
    private boolean calibrationSaved;
    private ImageSprite backImage;
    private int turnCount;
    private ImageSprite buttonImage;
    public int displayFlags;
    private int dealerSeat2;
    private Majan3 activity;
    private int activePlayer;
    private int savedState;
    private int wallCount;
    private String statusMessage;
    private int adTop;
    private int actionDelay;
    private int selectedIndex;
    private boolean flagKan2;
    private volatile boolean paused;
    private boolean flagPon2;
    private boolean flagBusy;
    private int cursorY;
    private int bonusCount;
    private int clockWidth;
    private int offsetX2;
    private int scrollX;
    private int offsetY2;
    private boolean autoPlay;
    private int waitCounter;
    private boolean autoMode;
    private float scaleFactor;
    private boolean backBlocked;
    private int firstTouchX;
    private int frameCount;
    private boolean isLandscape;
    private int firstTouchY;
    private boolean needsRedraw;
    private int clickDelay;
    private boolean flagRonOk;
    private boolean resumePending;
    private int cellWidth;
    private boolean canWin;
    private boolean flagPaused;
    private boolean canRon2;
    private boolean canPon;
    private boolean canChiFlag;
    private ImageSprite titleImage;
    private long lastActionTime;
    private int actionTimer;
    private int fadeLevel;
    public int cursorIndex;
    private ImageSprite logoImage;
    private int gridSize;
    private int gridOffset;
    private int gridY;
    private boolean flagHighlight;
    private boolean soundLoaded;
    private boolean gameStarted;
    private boolean gameOver;
    private boolean keyLocked;
    private int animTicks;
    private boolean rewardShown;
    private int cellHeight;
    private boolean dailyRewardReady;
    private boolean flagFirstDraw;
    private String hintText;
    private int listCount;
    private String rewardText;
    private boolean flagTwin;
    private int[] handTiles;
    private boolean chiPending;
    private boolean isMocoGame;
    private boolean allowKan;
    private boolean showHints;
    private byte saveVersion;
    private ImageSprite baseImage;
    private int baseX;
    private ImageSprite overlayImage;
    private int phase;
    private int playerCount;
    private int anchorX;
    private boolean allowed;
    private boolean allowCancel;
    private boolean allowPon;
    private boolean allowChi;
    private int animX;
    private long lastTickTime;
    private boolean flagWall;
    private int animY;
    private boolean allowRon;
    private int dragStart;
    private int animFrame3;
    private boolean adShown;
    private ImageSprite dialogJ;
    private boolean adLoaded2;
    private int[] cellFlags = new int[4];
    private int[] handCodes = new int[14];
    private int[] handStates = new int[14];
    /**
     * Starts in -10341, the same state that saveStateAndReset switches to.
     */
    private int screenState = -10341;
    private int[][] tileTable;
    private int[] scores;
    private boolean[] seatActive;
    private long[] timestamps;
    private int[] slotCodes;
    private boolean[] buttonEnabled;
    private boolean[] buttonHidden;
    private boolean[] callEnabled;
    private boolean[] chiFlags;
    private int[] buttonIdMap;
    private int[] pairCounts;
    private int[] playerCallCount2;
    private int[] cursorList;
    private int[] playerSeatIndex;
    private boolean[] tileFlipped;
    private boolean[] buttonDown;
    private int[] calibrationDXs;
    private int[] calibrationDYs;
    final int[][] buttonPositions;
    private SurfaceHolder surfaceHolder;

    private void drawMenu() // メニュー表示
    {
        // 現在描画されているものを削除
        canvas.clear();
        flagFirstDraw = false;
        flagWall = true;

        // The layout branches are exclusive and are tested in this order; the landscape layout is
        // the fallback.
        if (flagRonOk)
        {
            addLayoutEntry(5, 8, 248, -1, -1, false, "");
            addLayoutEntry(6, 168, 248, -1, -1, false, "");
            if (!Majan3.orientationFixed && getOrientationLabel(displayMode) != null)
            {
                addLayoutEntry(20, 8, 292, 46, 29, false, getOrientationLabel(displayMode));
                addLayoutEntry(18, 186, 292, 46, 29, false, " \u30ad\u30fc\n\u64cd\u4f5c\u3078");
            }
            addLayoutEntry(7, 74, 251, -1, -1, false, "");
            addLayoutEntry(8, 120, 251, -1, -1, false, "");
            addLayoutEntry(9, 74, 292, -1, -1, false, "");
            addLayoutEntry(10, 120, 292, -1, -1, false, "");
            canvas.drawImage(baseImage, 0, 240, 0, 0, 240, 128);
        }
        else if (canWin)
        {
            addLayoutEntry(7, 4, 6, -1, -1, false, "");
            addLayoutEntry(8, 54, 6, -1, -1, false, "");
            addLayoutEntry(9, 4, 44, -1, -1, false, "");
            addLayoutEntry(10, 54, 44, -1, -1, false, "");
            addLayoutEntry(14, 8, 46, 46, 29, false, getButtonText());
            addLayoutEntry(20, 62, 46, 46, 29, false, getOrientationLabel(displayMode));
            if (flagTwin)
            {
                addLayoutEntry(5, 190, 6, -1, -1, false, "");
                addLayoutEntry(6, 190, 44, -1, -1, false, "");
            }
            else
            {
                addLayoutEntry(15, 64, adTop + 248, 46, 29, false, getButtonText());
                addLayoutEntry(13, 186, 42, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
                addLayoutEntry(5, 8, adTop + 246, -1, -1, false, "");
                addLayoutEntry(6, 186, adTop + 246, -1, -1, false, "");
            }
            // The baseImage strips are drawn only for positive heights: adTop at the top, and
            // actionDelay below y 240.
            if (adTop > 0)
            {
                canvas.drawImage(baseImage, 0, -offsetY2, 0, 0, 240, adTop);
            }
            if (actionDelay > 0)
            {
                canvas.drawImage(baseImage, 0, 240, 0, 0, 240, actionDelay);
            }
        }
        else if (canRon2)
        {
            addLayoutEntry(5, 2, adTop - 44, -1, -1, false, "");
            addLayoutEntry(8, 50, adTop - 44, -1, -1, false, "");
            addLayoutEntry(9, 98, adTop - 44, -1, -1, false, "");
            addLayoutEntry(10, 146, adTop - 44, -1, -1, false, "");
            addLayoutEntry(6, 194, adTop - 44, -1, -1, false, "");
            if (adTop > 0)
            {
                canvas.drawImage(baseImage, 0, -offsetY2, 0, 0, 240, adTop);
            }
            if (actionDelay > 0)
            {
                canvas.drawImage(baseImage, 0, 240, 0, 0, 240, actionDelay);
            }
        }
        else if (!isLandscape)
        {
            layoutButtons(4, 132);
            addLayoutEntry(20, 27, 90, 46, 29, false, getOrientationLabel(displayMode));
            addLayoutEntry(7, 4, 28, -1, -1, false, "");
            addLayoutEntry(8, 52, 28, -1, -1, false, "");
            addLayoutEntry(9, 4, 66, -1, -1, false, "");
            addLayoutEntry(10, 52, 66, -1, -1, false, "");
            if (isMocoGame)
            {
                addLayoutEntry(5, 348, 104, -1, -1, false, "");
                addLayoutEntry(6, 398, 104, -1, -1, false, "");
                addLayoutEntry(4, 372, 164, -1, -1, true, "");
                addLayoutEntry(13, 370, 18, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
            }
            else
            {
                addLayoutEntry(5, 348, 54, -1, -1, false, "");
                addLayoutEntry(6, 348, 104, -1, -1, false, "");
                addLayoutEntry(4, 348, 164, -1, -1, true, "");
            }
            addLayoutEntry(11, 9, 164, -1, -1, false, "");
            addLayoutEntry(12, isMocoGame ? 398 : 348, 164, -1, -1, false, "");
            canvas.drawImage(dialogJ, -offsetX2, 0, 0, 0, cursorY, 240);
            canvas.drawImage(clockBackground, 240, 0, 0, 0, clockWidth, 240);
        }
        else
        {
            addLayoutEntry(0, 56, adTop + 248, -1, -1, true, "");
            addLayoutEntry(1, 56, adTop + 328, -1, -1, true, "");
            addLayoutEntry(2, 4, adTop + 288, -1, -1, true, "");
            addLayoutEntry(3, 108, adTop + 288, -1, -1, true, "");
            addLayoutEntry(4, 56, adTop + 288, -1, -1, true, "");
            addLayoutEntry(20, 5, adTop + 328, 46, 29, false, getOrientationLabel(displayMode));
            addLayoutEntry(16, 109, adTop + 328, 46, 29, false, getButtonText());
            if (isSupported())
            {
                addLayoutEntry(19, 109, adTop + 248, 46, 29, false, "\u30dc\u30bf\u30f3\n \u914d\u7f6e");
            }
            if (autoMode)
            {
                addLayoutEntry(18, 109, adTop + 248, 46, 29, false, "10\u30ad\u30fc\n\u64cd\u4f5c\u3078");
            }
            // With isMocoGame set and bit 4 of displayFlags clear, buttons 7 to 10 move to the top
            // corner instead of following adTop.
            if (isMocoGame && (displayFlags & 4) == 0)
            {
                addLayoutEntry(7, 4, 6, -1, -1, false, "");
                addLayoutEntry(8, 54, 6, -1, -1, false, "");
                addLayoutEntry(9, 4, 44, -1, -1, false, "");
                addLayoutEntry(10, 54, 44, -1, -1, false, "");
                addLayoutEntry(14, 8, 8, 46, 29, false, getButtonText());
                addLayoutEntry(13, 186, 42, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
            }
            else
            {
                addLayoutEntry(7, 4, adTop + 248, -1, -1, false, "");
                addLayoutEntry(8, 108, adTop + 248, -1, -1, false, "");
                addLayoutEntry(9, 4, adTop + 328, -1, -1, false, "");
                addLayoutEntry(10, 108, adTop + 328, -1, -1, false, "");
                if (isMocoGame) addLayoutEntry(13, 186, 42, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
            }
            addLayoutEntry(11, 26, adTop + 284, -1, -1, false, "");
            addLayoutEntry(12, 108, adTop + 284, -1, -1, false, "");
            addLayoutEntry(5, 172, adTop + 258, -1, -1, false, "");
            addLayoutEntry(6, 172, adTop + 316, -1, -1, false, "");
            // Bit 0x400 of displayFlags suppresses the optional buttons.
            if ((displayFlags & 0x400) == 0) layoutOptionalButtons();
            if (adTop > 0)
            {
                canvas.drawImage(baseImage, 0, -offsetY2, 0, 0, 240, adTop);
            }
            if (actionDelay > 0)
            {
                canvas.drawImage(baseImage, 0, 240, 0, 0, 240, actionDelay);
            }
        }

        hasPendingAction();
        allowed = true;
        // After the layout is rebuilt, every touch and call flag is reset and keys 0 to 4 are
        // released, so no press survives the redraw.
        allowCancel = allowPon = allowChi = allowRon = false;
        dragStart = -1;
        adLoaded2 = false;
        adShown = false;
        setKeyState(0, false);
        setKeyState(1, false);
        setKeyState(2, false);
        setKeyState(3, false);
        setKeyState(4, false);
        // findSlot returns -1 when slot 13 is absent, and that is checked before tileFlipped is
        // indexed.
        if (findSlot(13) != -1 && tileFlipped[findSlot(13)]) setKeyState(13, false);
        hitTestButtons(-1, -1, 0);
        canvas.selectLayer(3);
        canvas.flush();
    }


    private int hitTestCell(int x, int y) // タッチされたボタンを調べる
    {
        // The range check rejects everything when fadeLevel or cellHeight is zero, so the division
        // below never runs with a zero divisor. The bottom edge is exclusive, unlike
        // isPointInRect.
        if (screenState == actionTimer && buttonEnabled[0] && gridSize <= x && x <= gridSize + animTicks && gridY <= y && y < gridY + fadeLevel * cellHeight)
        {
            // The row is (y - gridY) / cellHeight; for example gridY 100, cellHeight 20 and y 145
            // give row 2. A row whose buttonDown entry is false yields -1.
            return buttonDown[(y - gridY) / cellHeight] ? (y - gridY) / cellHeight : -1;
        }

        return -1;
    }


    private boolean isSpecialState(int state)
    {
        return state == -10399 || state == -10398 || state == 0 || state == 3;
    }


    private void saveStateAndReset() // 現在の状態を保存して状態を切り替える
    {
        // Calling this twice overwrites savedState, so the first saved state is lost.
        savedState = screenState;
        screenState = -10341;
        canPon = true;
    }


    private int scaleByPercent(int value) // 座標計算
    {
        // Multiplying before dividing keeps precision; for example, 51 at scale 150 gives 76 after
        // truncation.
        return value * getFrameDelay() / 100;
    }


    private void drawButtonLabel(int id, String text, int x, int y, int w, int h, boolean shadow) // ボタン上の文字の表示
    {
        if (text == null) return;

        if (isNotRotated()) canvas.setFontSize(10);
        measureTextWidth(text);
        canvas.getFontSize();
        ImageSprite bitmap_norm = pickTileImage(id);
        // 画像と縁取り文字の描画位置（ボタン0～3は拡大縮小時に再計算）
        int buttonY = y;

        if (flagFirstDraw) // 拡大縮小機能を使用しているとき
        {
            // Ids 0 to 3 are placed relative to baseX and anchorX, using percentages of the
            // current scale.
            if (id == 0)
            {
                x = baseX + scaleByPercent(14) - offsetX2;
                buttonY = anchorX + scaleByPercent(4) - offsetY2;
            }
            else if (id == 1)
            {
                x = baseX + scaleByPercent(14) - offsetX2;
                buttonY = anchorX + scaleByPercent(51) - offsetY2;
            }
            else if (id == 2)
            {
                x = baseX + scaleByPercent(4) - offsetX2;
                buttonY = anchorX + scaleByPercent(13) - offsetY2;
            }
            else if (id == 3)
            {
                x = baseX + scaleByPercent(51) - offsetX2;
                buttonY = anchorX + scaleByPercent(13) - offsetY2;
            }
        }

        // The sprite holds two frames stacked vertically. With shadow set, the lower half is drawn
        // and the text moves down one pixel.
        if (bitmap_norm != null) canvas.drawScaledImage(bitmap_norm, x, buttonY, 0, shadow ? bitmap_norm.getHeight() / 2 : 0, bitmap_norm.getWidth(), bitmap_norm.getHeight() / 2, getFrameDelay());
        else { drawRect(x, buttonY, w, h, shadow ? Color.rgb(0x33, 0x33, 0x33) : Color.rgb(0x00, 0x00, 0x00)); }
        if (shadow) ++buttonY;
        // Labels 14 to 20 get a font two points smaller before the per-id scale is applied. They
        // are drawn grey at y with no outline, ignoring the recomputed buttonY.
        if (14 <= id && id <= 20)
        {
            canvas.setFontSize(canvas.getFontSize() - 2); // 文字サイズ小
            measureTextWidth(text);
            canvas.getFontSize();
        }
        canvas.setFontSize(canvas.getFontSize() * getLabelScale(id) / 100); // 文字サイズ縮小
        int sw2 = measureTextWidth(text);
        int sh2 = canvas.getFontSize();
        if (sw2 + 2 > w)
        {
            // Shrinks the font so the text plus a 2-pixel margin fits the width. For example, w 46
            // and a 58-pixel text scale the size by 46/60.
            canvas.setFontSize(canvas.getFontSize() * w / (sw2 + 2)); // 文字サイズ縮小
            sw2 = measureTextWidth(text);
            sh2 = canvas.getFontSize();
        }

        if (text.indexOf("\n") >= 0) // ボタンの文字列に改行があるとき
        {
            // 2行に分けて表示
            int pos = text.indexOf("\n");
            int sh = sh2 + (canvas.getFontSize() + 1);
            String label_upper = text.substring(0, pos);
            String label_lower = text.substring(pos + 1);

            if (14 <= id && id <= 20)
            {
                drawTextMain(label_upper, x + (w - sw2) / 2, y + (h - sh) / 2, Color.rgb(0xaa, 0xaa, 0xaa));
                drawTextMain(label_lower, x + (w - sw2) / 2, y + (h - sh) / 2 + canvas.getFontSize(), Color.rgb(0xaa, 0xaa, 0xaa));
            }
            else
            {
                drawOutlinedText(label_upper, x + (w - sw2) / 2, buttonY + (h - sh) / 2 - 1, Color.rgb(0xff, 0xff, 0xff), Color.rgb(0x00, 0x00, 0x00));
                drawOutlinedText(label_lower, x + (w - sw2) / 2, buttonY + (h - sh) / 2 + canvas.getFontSize(), Color.rgb(0xff, 0xff, 0xff), Color.rgb(0x00, 0x00, 0x00));
            }
        }
        else
        {
            if (14 <= id && id <= 20)
            {
                drawTextMain(text, x + (w - sw2) / 2, y + (h - sh2) / 2 - 1, Color.rgb(0xaa, 0xaa, 0xaa));
            }
            else
            {
                drawOutlinedText(text, x + (w - sw2) / 2, buttonY + (h - sh2) / 2 - 2, Color.rgb(0xff, 0xff, 0xff), Color.rgb(0x00, 0x00, 0x00));
            }
        }

        // The size is reset to 12, so each label starts from the same base whatever this one
        // shrank to.
        canvas.setFontSize(12); // 文字サイズ中
    }


    private void setTimeLimit(int index, int hours, String text, String text2) // 時間制限を設定(時間)
    {
        int limit = hours;
        // In state -4 no extension is applied, and the two player names are cleared.
        if (screenState == -4)
        {
            setPlayerName2(1, "");
            setPlayerName2(2, "");
            flushStatusActions();
        }
        else
        {
            // When isTimedOut holds and getRemainingHours is 3 or less, the remaining hours are
            // added. For example, 2 remaining plus 6 gives a limit of 8, and the hour count in
            // both texts is rewritten from 6 to 8.
            if (isTimedOut(index) && getRemainingHours(index) <= 3) limit = getRemainingHours(index) + hours;
        }

        cursorIndex = index;
        gridOffset = limit;
        hintText = replaceAll(text, hours + "\u6642\u9593", limit + "\u6642\u9593"); // テキストの置換
        rewardText = replaceAll(text2, hours + "\u6642\u9593", limit + "\u6642\u9593");
        dailyRewardReady = true;
    }


    private int tileCodeToIndex(int code)
    {
        // Only the low 12 bits take part in the lookup.
        int a = (code & 0xfff);
        // 17 and 25 must be tested before the range checks, since both are also at most 41.
        if (a == 17) return 0;
        if (a == 25) return 1;
        // For example, 35 gives 4 and 50 gives 12. A code matched by no test returns 0, the same
        // index as 17.
        if (a <= 41) return a - 31;
        if (a <= 57) return a - 38;
        if (a == 778) return 20;
        if (a == 1035) return 21;
        if (a == 1292) return 22;
        if (a == 1549) return 23;
        if (a == 1806) return 24;
        if (a == 2063) return 25;
        if (a == 2304) return 26;
        return 0;
    }


    private boolean isPointInRect(int left, int right, int top, int bottom, int x, int y) // 長方形内ヒットテスト
    {
        // All four edges are inclusive.
        return left <= x && x <= right && top <= y && y <= bottom;
    }

    private void handlePointerDown(int rawX, int rawY, int idx) {
        int x = filterKeyRepeat(rawX);
        int y = filterTap(rawY);

        // In landscape x is clamped to 0 to 239, so the inside test below then depends only on y.
        if (isLandscape) {
            if (x >= 239) x = 239;
            if (x <= 0) x = 0;
        }

        pairCounts[idx] = x;
        playerCallCount2[idx] = y;

        // タッチ位置が画面内かどうか
        boolean inside = x >= 0 && x <= 240 && (!isLandscape || y >= 0 && y <= 240);

        // Coordinates are stored before this guard, so a repeated down still updates the current
        // position. The start point and drag flag are set only on the first down of each pointer.
        if (chiFlags[idx]) return;
        chiFlags[idx] = true;
        cursorList[idx] = pairCounts[idx];
        playerSeatIndex[idx] = playerCallCount2[idx];
        callEnabled[idx] = false;
        flagKan2 = false;
        flagPon2 = false;

        // Only the first pointer records the tap origin and time, and only it may set flagKan2.
        if (idx == 0) {
            firstTouchX = pairCounts[idx];
            firstTouchY = playerCallCount2[idx];
            lastActionTime = System.currentTimeMillis();
            clickDelay = cellWidth = 0;
            flagKan2 = inside;
        }

        // Handlers are tried in a fixed order: calibration, tile selection, touchable area, then
        // buttons. The first one that accepts ends the dispatch.
        if (handleCalibrationTouch(pairCounts[idx], playerCallCount2[idx], inside)) return;
        else if (!flagPaused && !canChiFlag && !backBlocked && idx == 0 && selectTile(pairCounts[idx], playerCallCount2[idx], inside)) return;
        else if (isTouchable(x, y) && inside) {
            tapKey(1);
            flagPon2 = true;
            return;
        }
        else {
            // In state -4 in portrait, touches outside x 0 to 239 are dropped before any button is
            // marked pressed.
            if (screenState == -4 && !isLandscape) {
                if (0 > x || x >= 240) return;
            }
            buttonHidden[idx] = false;
            buttonEnabled[idx] = true;
            onTouchDown(pairCounts[idx], playerCallCount2[idx], idx);
        }
    }


    private void startCalibration() // ボタン座標補正
    {
        activity.setAdVisible(false);
        bonusCount = 0;
        // Keeps the current state in savedState, as saveStateAndReset does, and restarts at the
        // first calibration target.
        savedState = screenState;
        flagBusy = false;
        screenState = -10340;
        canPon = true;
    }


    private void setKeyState(int key, boolean enabled) // キー状態変更
    {
        switch (key) {
            case 31:
                // Keys 31 to 34 each redraw two items: 31 redraws 0 and 2, 32 redraws 0 and 3, 33
                // redraws 1 and 2, and 34 redraws 1 and 3. Cases that use break fall through to
                // redrawItem(2).
                redrawItem(0, enabled);
                break;

            case 32:
                redrawItem(0, enabled);
                redrawItem(3, enabled);
                return;

            case 33:
                redrawItem(1, enabled);
                break;

            case 34:
                redrawItem(1, enabled);
                redrawItem(3, enabled);
                return;

            default:
                redrawItem(key, enabled);
                return;
        }

        redrawItem(2, enabled);
    }


    private void downloadMovie() // 動画取得処理
    {
        // All three flags are reset first, so a result left from an earlier request cannot end the
        // wait at once.
        activity.movieReady = false;
        activity.movieFailed = false;
        activity.movieRequested = true;
        canvas.beginDraw(); // 描画開始
        canvas.setFontSize(12);
        countNewlines("\u52d5\u753b\u53d6\u5f97\u4e2d\u2026"); // 動画取得中…
        canvas.endDraw(); // 描画終了
        while (!activity.movieReady && !activity.movieFailed) waitMillis(30); // 処理完了待ち
        if (activity.movieReady && !activity.movieFailed)
        {
            canvas.beginDraw();
            countNewlines("\u52d5\u753b\u6e96\u5099\u304c\u3067\u304d\u307e\u3057\u305f\n\u30bf\u30c3\u30c1\u3067\u52d5\u753b\u8996\u8074\u958b\u59cb"); // 動画準備ができました…
            canvas.endDraw();
            while (pollHoldTimer() != 0) waitMillis(15);
            flagHighlight = true; // 動画再生開始
            activity.moviePlaying = true;
            while (activity.moviePlaying && !activity.movieFailed) waitMillis(30);
        }
        else // 動画取得が出来なかった場合
        {
            canvas.beginDraw();
            countNewlines("\u52d5\u753b\u53d6\u5f97\u304c\u3067\u304d\u307e\u305b\u3093\n\u901a\u4fe1\u74b0\u5883\u7b49\u3092\u3054\u78ba\u8a8d\u304f\u3060\u3055\u3044\n\u307e\u305f\u306f\u8868\u793a\u3067\u304d\u308b\u5e83\u544a\u304c\u3042\u308a\u307e\u305b\u3093"); // 動画取得ができません…
            canvas.endDraw();
            waitForQueue();
        }
    }


    private int countSpecialTiles() // フラグ0x1000または0x8000を持つ要素の数
    {
        int nevent = 0;
        for (int i = 0; i < 4; i++)
        {
            // A cell with both bits set counts once.
            if ((cellFlags[i] & 0x1000) != 0 || (cellFlags[i] & 0x8000) != 0) ++nevent;
        }
        return nevent;
    }


    private void handlePointerMove(int rawX, int rawY, int idx) {
        int x = filterKeyRepeat(rawX);
        int y = filterTap(rawY);

        // The clamping matches pointer down, so drag distance is measured in clamped coordinates.
        if (isLandscape) {
            if (x >= 239) x = 239;
            if (x <= 0) x = 0;
        }

        pairCounts[idx] = x;
        playerCallCount2[idx] = y;
        int dx = cursorList[idx] - pairCounts[idx];
        if (dx <= 0) dx = -dx;

        // Movement of more than 12 pixels on either axis from the down point marks the pointer as
        // dragged; for example, start x 100 and current x 113 give dx 13. Only the next pointer
        // down clears the flag.
        if (dx > 12) callEnabled[idx] = true;
        else {
            int dy = playerSeatIndex[idx] - y;
            if (dy <= 0) dy = -dy;
            if (dy > 12) callEnabled[idx] = true;
        }

        if (idx == 0) updateSwipeVelocity();

        // The tile handler consumes the move only when buttonIdMap for this pointer is -1;
        // otherwise hover tracking still runs.
        if (!flagPaused
                && !canChiFlag
                && !backBlocked
                && idx == 0
                && onClickTile(pairCounts[idx], playerCallCount2[idx], flagKan2)
                && buttonIdMap[idx] == -1) {
            return;
        }
        buttonHidden[idx] = true;
        updateHover(pairCounts[idx], playerCallCount2[idx], idx);
    }

    private void resetTouchState() {
        // Sets all three scores to 25000 and makes the randomly chosen dealer the first active
        // player.
        scores[0] = 25000;
        scores[1] = 25000;
        scores[2] = 25000;
        animX = animY = animFrame3 = 0;
        allowKan = chiPending;
        activePlayer = dealerSeat2 = nextRandom(3);
    }

    private boolean handleCalibrationTouch(int x, int y, boolean inside) {
        if (!inside) return false;

        if (screenState != -10398) {
            if (screenState == -10340) {
                flagBusy = false;

                // After the ninth target, calibration stops consuming touches.
                if (bonusCount >= 9) return false;
                // Calibration walks buttonPositions rows 0 to 8 in order, and bonusCount is the
                // next target, so the table needs at least nine rows.
                int xzure = x - buttonPositions[bonusCount][0];
                int yzure = y - buttonPositions[bonusCount][1];
                Log.i("MyTrace", "andSetTPosTimes = " + bonusCount + " xzure = " + xzure + " yzure = " + yzure);
                // A touch counts only if it lands within 32 pixels of the target on both axes. For
                // example, target (56, 248) and touch (60, 240) store dx 4 and dy -8, then move on
                // to the next target. A miss returns false, and the touch falls through to the
                // other handlers.
                if (-32 <= xzure && xzure <= 32) {
                    if (-32 <= yzure && yzure <= 32) {
                        calibrationDXs[bonusCount] = xzure;
                        calibrationDYs[bonusCount] = yzure;
                        bonusCount = bonusCount + 1;
                        canPon = true;
                        return true;
                    }
                }

                return false;
            }
            if (screenState != 3) return false;
        }

        // In state 3 or -10398, a touch outside every hotspot acts as key 1, unless screenState
        // equals actionTimer.
        if (hitHotspot(x, y) == -1 && screenState != actionTimer) {
            tapKey(1);
            return true;
        }

        return false;
    }
}
