package jp.ralrerel.majan3;

import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
    private boolean autoDiscard;
    private int adCounter;
    private boolean drawing;
    private int backCounter;
    private long lastAdTime;
    private int discardCount;
    private int bonusCount1;
    private boolean stateIsRestore;
    private int bonusCount2;
    private long elapsedTime;
    private int bonusCount3;
    private boolean cancelled;
    private boolean childThread;
    private long lastKeyTime;
    public int displayMode;
    private float viewScale;
    private GameCanvas canvas2;
    public int displayFlags;
    private ImageSprite label2Image;
    private Majan3 activity;
    private int unmantenFlag;
    private int firstTouchX;
    private int firstTouchY;
    private ImageSprite baseImage;
    private ImageSprite downImage;
    private int bufferedMx;
    private int bufferedMy;
    private int nowUseState;
    private int cursorPos;
    private float viewWidth;
    private float viewHeight;
    private boolean autoMode;
    private boolean isLandscape;
    private int backtrackStart;
    private int compared;
    private boolean compactLayout;
    private boolean flagRonOk;
    private boolean violationFlag2;
    private boolean canRon2;
    private boolean flagOpenRiichi;
    private boolean discardFlag;
    public int cursorIndex;
    private int backtrackCount;
    private int menuTimerDisp;
    private boolean inForeground2;
    private int animFrame;
    private boolean violationFlag3;
    private boolean readyFlag;
    private boolean riichiFlag;
    private boolean flagRiichiPending;
    private int handFlag3;
    private boolean adHidden;
    private long timerInterval;
    private boolean playing;
    private int handFlag4;
    private int[] handTiles;
    private boolean bannerShown;
    private boolean replayMode;
    private boolean canUndo;
    private boolean allowKan;
    private int keyCodeKey;
    private ImageSprite dialogF;
    private int keyState;
    private ImageSprite backButton;
    private int depth;
    private ImageSprite buttonJSprite;
    private int bestScore2;
    private int offset;
    private int yakuCount;
    private int savedState;
    private int animFrame2;
    private ImageSprite buttonRSprite;
    private int pageWidth;
    private boolean dealerFlag;
    private boolean eastRound;
    private boolean blinking;
    private boolean firstRun;
    private int[] cellFlags = new int[4];
    private int[] cellValues = new int[6];
    private int[] handTiles2 = new int[14];
    private int[] bestMelds = new int[14];
    private int screenState = -10341;
    private boolean[] handMarked;
    private boolean[] calledFlags;
    private long[] eventTimes;
    private StringBuffer textBuffer;
    private int optCount;
    private int[] jiban;
    int[] opentehai;
    private int[] jiban2;
    private int[] opentehai2;
    private int[] nextItem;
    private int[] mori;
    private String[] playerItemsText;
    private int[] activeSlots;
    private long[] expireTimes;
    private TouchTracker gameState;

    /**
     * 槓の候補を得る
     *
     * @param me 手牌
     * @param out 候補の牌位置
     * @param bSingle 鳴いた面子に出会ったら打ち切る
     * @return 候補の数
     */
    public int findMeldCandidates(int [] me, int [][] out, boolean bSingle)
    {
        int M_no;
        int iMachi;
        int iCur;
        int iNext;

        iMachi = 0;
        if (autoDiscard) {
            iCur = 0;
            for (M_no = 0; M_no < 12; M_no++) {
                int cur = me[M_no];
                if ((cur & 0xf000) != 0) {
                    if (bSingle) {
                        return iMachi;
                    }
                    iNext = M_no + 1;
                    // 鳴いた刻子と同じ牌を手牌から探す
                    if ((cur & 0xffff) == (me[iNext] & 0xffff) && (me[iNext] & 0xffff) == (me[M_no + 2] & 0xffff)) {
                        for (int i = 0; (me[i] & 0xf000) == 0; i++) {
                            if (me[i] == (me[M_no] & 0xfff)) {
                                out[iCur][0] = i; out[iCur][1] = -1; out[iCur][2] = -1; out[iCur][3] = -1;
                                iCur++;
                                iMachi++;
                            }
                        }
                        // Together with the loop increment this moves two slots ahead.
                        M_no = iNext;
                    }
                } else if (M_no < 11) {
                    iNext = M_no + 1;
                    // With M_no below 11, M_no + 3 is at most 13, which stays inside the 14-slot
                    // hand. Four identical concealed tiles give a four-index candidate.
                    if (cur == me[iNext] && me[iNext] == me[M_no + 2] && me[M_no + 2] == me[M_no + 3]) {
                        out[iCur][0] = M_no;
                        out[iCur][1] = M_no + 1;
                        out[iCur][2] = M_no + 2;
                        out[iCur][3] = M_no + 3;
                        M_no += 3;
                    } else if (cur == me[iNext] && me[iNext] == me[M_no + 2]
                        && me[M_no + 2] == me[discardCount - 1] && M_no + 2 != discardCount - 1) {
                        out[iCur][0] = M_no;
                        out[iCur][1] = M_no + 1;
                        out[iCur][2] = M_no + 2;
                        out[iCur][3] = discardCount - 1;
                        M_no += 2;
                    } else {
                        continue;
                    }
                    ++iMachi;
                    ++iCur;
                }
            }
            return iMachi;
        }
        // Without autoDiscard, only the first three held tiles matching the last tile count, with
        // the fourth index left at -1. The search stops at the first called meld.
        for (M_no = 0; M_no < discardCount - 3; M_no++) {
            if ((me[M_no] & 0xf000) != 0 || M_no == discardCount - 1) {
                break;
            }
            if (me[M_no] == me[M_no + 1] && me[M_no + 1] == me[M_no + 2] && me[M_no + 2] == me[discardCount - 1]) {
                out[0][0] = M_no;
                out[0][1] = M_no + 1;
                out[0][2] = M_no + 2;
                out[0][3] = -1;
                return 1;
            }
        }
        return iMachi;
    }


    public int findSpecialTiles(int [] me, int [][] out)
    {
        int j, machi;

        machi = 0;
        for (j = 0; j < discardCount; j++) {
            // (6 << 8) + 13 is 0x60D, or 1549. Every slot holding exactly that value is returned,
            // with the other three indices set to -1.
            if (me[j] == (6 << 8) + 13) {
                out[machi][0] = j;
                out[machi][1] = -1;
                out[machi][2] = -1;
                out[machi][3] = -1;
                machi++;
            }
        }
        return machi;
    }

    /**
     * 和了確定チェック。
     *
     * @param ero 手牌
     * @param ttable 最後の牌の候補 (0x800000 で終わる)
     * @return 和了完成系ならtrue
     */
    public boolean isWinningWith(int [] ero, int [] ttable, int outside)
    {
        int [] opty = new int[14];
        int [] opty2 = new int[14];
        int i;
        int[] tmp = new int[14];

        cancelled = false;
        childThread = true;
        // Stops at the 0x800000 end marker or at the array end. Each candidate replaces the last
        // slot, discardCount - 1, of a fresh copy, so earlier tries leave no trace.
        for (i = 0; i < ttable.length && ttable[i] != 0x800000; i++) {
            copyTiles(ero, tmp);
            tmp[discardCount - 1] = ttable[i] & 0xfffff;
            // Returns true as soon as one candidate completes the hand, or once cancelled has been
            // set during the search.
            if (computeShanten(tmp, opty, opty2) != -1 || cancelled) return true;
        }
        return false;
    }

    /**
     * 手牌の対子と最後の牌で刻子になる候補を得る
     *
     * @return 候補の数
     */
    public int findPonCandidates(int [] me, int [][] out)
    {
        int i;

        // No candidates are offered while autoDiscard is set.
        if (autoDiscard) {
            return 0;
        }
        // Returns only the first pair matching the last tile. Scanning stops at the first
        // called-meld tile.
        for (i = 0; i < discardCount - 2; i++) {
            if ((me[i] & 0xf000) != 0 || i == discardCount - 1) {
                break;
            }
            if (me[i] == me[i + 1] && me[i + 1] == me[discardCount - 1]) {
                out[0][0] = i;
                out[0][1] = i + 1;
                out[0][2] = -1;
                return 1;
            }
        }
        return 0;
    }

    public void resetState() {
        setPaused(true);
        playing = false;
        setState(0);
        setSubState(0);
    }

    /**
     * 条件に合う牌の位置を得る
     *
     * @return 位置の数
     */
    public int countTriplets(int [] me, int [][] out)
    {
        int iKotsu;
        int iCur;

        // Clears the first slot even when nothing is found, so a caller reading out[0][0] with a
        // zero count sees 0.
        out[0][0] = 0; // zero-clear
        iCur = 0;
        for (iKotsu = 0; iKotsu < discardCount; iKotsu++) {
            if (autoDiscard && dealerFlag && isMocoGame_check(me, iKotsu)) {
                out[iCur][0] = iKotsu;
                out[iCur][1] = -1;
                iCur++;
            }
            // 同じ牌を読み飛ばす
            while (iKotsu < 13 && me[iKotsu] == me[iKotsu + 1]) {
                iKotsu++;
            }
        }

        return iCur;
    }

    /**
     * 手牌の形を評価する
     *
     * @param ero 手牌
     * @return 評価結果
     */
    public int evaluateHand(int [] ero, int[] mask0, int[] tenpaiKey)
    {
        int[] va0 = new int[14];

        // マスク
        maskTiles(ero, va0);

        cancelled = false;
        childThread = false;
        return computeShanten(va0, mask0, tenpaiKey);
    }

    public int computeShanten(int [] ero, int [] mask, int [] mask3)
    {
        int iNo, iNoNext;
        int i;
        sortScores(ero);

        keyState = 0;
        handTiles = ero;
        bestScore2 = -1;
        depth = 0;

        // 鳴いた面子を取り出す
        for (iNo = 0; iNo < 14; iNo++) {
            if ((handTiles[iNo] & 0xf000) != 0) {
                iNoNext = iNo + 1;
                // A called meld takes three slots. Bit 0x10000 marks it as a triplet when the next
                // slot matches in the low 16 bits; otherwise 0x20000 marks a run. cellFlags has
                // four entries, so at most four called melds fit.
                int e = handTiles[iNo] | (((handTiles[iNo] & 0xffff) == (handTiles[iNoNext] & 0xffff)) ? 65536 : 131072);
                cellFlags[depth] = e;
                keyState |= (1 << iNo) | (1 << iNoNext) | (1 << (iNo + 2));
                iNo += 2;
                depth++;
            }
        }
        // 対子を雀頭として残りを調べる
        for (iNo = 0; iNo < 13; iNo++) {
            if ((handTiles[iNo] & 0xf000) != 0) break;
            iNoNext = iNo + 1;
            // Each distinct pair is tried once as the head. Its two bits are set in keyState only
            // while refreshShantenValue runs and are cleared afterwards, then the run of identical
            // tiles is skipped.
            if (handTiles[iNo] == handTiles[iNoNext]) {
                keyState |= (1 << iNo) | (1 << iNoNext);
                keyCodeKey = handTiles[iNo];
                refreshShantenValue();
                keyState &= ~(1 << iNo) & ~(1 << iNoNext);
                while (iNo < 13 && handTiles[iNo] == handTiles[iNo + 1]) {
                    iNo++;
                }
            }
        }

        // Special forms are tried only when dealerFlag is set and no normal form was found.
        // setGameParams sets dealerFlag to !computerOnly. A result of -1 means no form at all.
        if (dealerFlag) {
            if (bestScore2 == -1) {
                evaluateSpecialForm();
            }
            if (bestScore2 == -1) {
                evaluateOtherSpecialForm();
            }
        }

        for (i = 0; i < 14; i++) {
            mask[i] = handTiles2[i];
            mask3[i] = bestMelds[i];
        }
        return bestScore2;
    }

    public void copyTiles(int[] pai_block, int[] tempPaiBlock)
    {
        for (int i = 0; i < 14; i++) {
            tempPaiBlock[i] = pai_block[i];
        }
    }

    public void maskTiles(int[] pai_block, int[] tempPaiBlock)
    {
        for (int i = 0; i < 14; i++) {
            // Keeps the low 20 bits, dropping flags at 0x100000 and above such as those tested in
            // scoreDiscard.
            tempPaiBlock[i] = pai_block[i] & 0xfffff;
        }
    }

    public boolean isNotRotated() {
        return ((Majan3.isEmulator && !isLandscape));
    }

    public void startTimer() {
        adHidden = true;
        if (screenState != -4) {
            // The duration is menuTimerDisp hours in milliseconds, so 2 gives 7,200,000. When
            // screenState is -4, the negative duration is stored instead of an absolute deadline.
            long num = 60L * 60L * 1000L * menuTimerDisp;
            expireTimes[cursorIndex] = System.currentTimeMillis() + num;
        } else {
            expireTimes[cursorIndex] = 60L * 60L * 1000L * menuTimerDisp * -1;
        }
        if (cursorIndex == 0) {
            displayFlags |= 0x10;
            activity.updateAds(true);
        }
        saveConfig();
    }

    void showAdIfDue() {
        boolean todisp;
        // Shows on the first call (adCounter 0) and then whenever the counter is even, so on calls
        // 1, 3, 5 and so on.
        if ((adCounter + 1 == 1) // 最初の１回と、以後は２回に１回
              || ((adCounter % 2) == 0)
        ) {
            Log.i("MyTrace", "System.currentTimeMillis() - andInterTimePrev = " + (System.currentTimeMillis() - lastAdTime));
            // 前回から10分以内なら表示しない
            if ((System.currentTimeMillis() - lastAdTime) < (10L * 60L * 1000L)) {
                return;
            }
            lastAdTime = System.currentTimeMillis();
            todisp = true;
        } else {
            todisp = false;
        }
        if (todisp) {
            activity.showInterstitial();
            canvas2.beginFrame();
            drawBoardCell(0, 0, 240, 240, Color.rgb(0, 0, 0));
            canvas2.endFrame();
            // Blocks the calling thread, polling every 30 ms, until the interstitial is gone. The
            // screen is cleared to black first.
            while (Majan3.interstitialShowing) {
                sleepQuietly(30L);
            }
        }
        adCounter++;
        Log.i("MyTrace", "adInterCnt = " + adCounter + " todisp = " + todisp);
    }

    public void setMainActivity(Majan3 activity) {
        this.activity = activity;
    }

    public int updateOrientation()
    {
        updateConfigFlags();
        Configuration config = getResources().getConfiguration();
        // True only when no mode was set on entry, so onIdle2 runs only on the first call.
        boolean flagProcessed = displayMode == 0;
        if (displayMode == 0 && Majan3.isEmulator && !Majan3.ignoreKeyboard) {
            Log.i("MyTrace" , "Orient: ORIENT_YOKO (Emulator)");
            displayMode = 1;
        }
        if ((config.keyboard == Configuration.KEYBOARD_QWERTY && !Majan3.ignoreKeyboard)
            || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BUTTON_START)) {

            if (displayMode == 0) {
                Log.i("MyTrace" , "Orient: ORIENT_YOKO (Key)");
                displayMode = 1;
            }
        } else {
            if (config.keyboard == Configuration.KEYBOARD_12KEY) {
                autoMode = true;
                if (displayMode == 0) {
                    displayMode = 1;
                    if (config.navigation == Configuration.NAVIGATION_DPAD) {
                        displayFlags |= 0x200;
                        displayMode = 2;
                    }
                    Log.i("MyTrace" , "Orient: ANDROID_SCREEN_MUKI (10-Key)");
                }
            } else {
                if (displayMode == 0) {
                    displayMode = 1;
                    Log.i("MyTrace" , "Orient: ANDROID_SCREEN_MUKI (Default)");
                }
            }
        }

        // The flag 0x200 survives only in autoMode, and 0x100 always clears it.
        if ((displayFlags & 0x200) != 0) {
            if (!autoMode) {
                displayFlags &= ~0x200;
            }
        }

        if ((displayFlags & 0x100) != 0) {
            displayFlags &= ~0x200;
        }

        onStop();

        if (flagProcessed) {

            onIdle2();

        }

        // Packs bits 0x0fe0 of displayFlags and displayMode shifted by 16 into the slot, so mode 2
        // adds 0x20000. Because this is an OR, earlier bits are never cleared.
        activeSlots[0] = activeSlots[0] | (displayFlags & 0x0fe0) | (displayMode << 16);

        Log.i("MyTrace" , "andConfigSts = " + displayFlags + " andConfigOrient = " + displayMode + " conteConfigOrient[0] = " + activeSlots[0]);

        updateDailyState();
        return displayMode;
    }

    public void setOrientationSize(int orientation, int width, int height) {
        Log.i("MyTrace" , "orient = " + orientation + " width = " + width + " height = " + height);


        {
            isLandscape = (orientation != Configuration.ORIENTATION_PORTRAIT);
            // The three layout flags exclude each other in order: flagRonOk wins over canRon2,
            // which wins over compactLayout.
            flagRonOk = (isLandscape &&
                        (displayFlags&0x200)!=0);
            canRon2 = (!flagRonOk && isLandscape &&
                        (displayFlags&0x100)!=0);
            compactLayout = (isLandscape && !canRon2 &&
                         (displayFlags&0x80)!=0);
            discardFlag = (!flagRonOk && ((orientation == Configuration.ORIENTATION_PORTRAIT) ||
                        canRon2 ||
                        (isLandscape && !canRon2 && (!flagOpenRiichi) && ((displayFlags&0x0400)==0)))
                       );

        }

        this.viewWidth = width;
        this.viewHeight = height;

    }

    public void setGameParams(boolean computerOnly, boolean firstGame,
                  int hands_per_go, boolean blinkNum, boolean autoDiscard,
                  boolean drawing, boolean openRiichi, int handCount, int[] tiles,
                  int show_map_lines, int historyLines, int score_diffs) {
        discardCount = handCount;
        dealerFlag = !computerOnly;
        this.eastRound = firstGame;
        this.pageWidth = hands_per_go;
        this.blinking = blinkNum;
        this.autoDiscard = autoDiscard;
        this.drawing = drawing;

        int k;
        int cnt = 0;
        int[] ai = cellValues;
        // Slot 1 gets the 0x800000 end marker when hands_per_go is not positive. The tiles array
        // must hold at least six entries.
        for (k = 0; k < 6; k++) {
            if (k == 1) {
                if (hands_per_go > 0) {
                    ai[cnt++] = tiles[k];
                }else{
                    ai[cnt++] = 0x800000;
                }
            }else{
                ai[cnt++] = tiles[k];
            }
        }
        bonusCount1 = show_map_lines;
        bonusCount2 = historyLines;
        bonusCount3 = score_diffs;
    }

    public void pressKey(int keyCode)
    {
        keyCode = mapKeyCode(keyCode);
        lastKeyTime = 0;
        if (keyCode == -1)
        {
            return;
        }
        // The mapped code must be below 32 to fit the backCounter bitmask. A -1 from mapKeyCode is
        // ignored.
        backCounter |= (1 << keyCode);
        handMarked[keyCode] = true;
    }

    public void releaseKey(int keyCode)
    {
        keyCode = mapKeyCode(keyCode);
        if (keyCode == -1)
        {
            return;
        }
        backCounter &= ~(1 << keyCode);
        // Clears the pressed bit, while calledFlags records that a release happened. That flag is
        // not reset here.
        calledFlags[keyCode] = true;
    }

    public void tapKey(int keyCode)
    {
        pressKey(keyCode);
        // setRepeatDeadline maps the raw code again, so both calls receive the same unmapped
        // value.
        setRepeatDeadline(keyCode);
    }

    public void setRepeatDeadline(int keyCode)
    {
        keyCode = mapKeyCode(keyCode);
        if (keyCode == -1)
        {
            return;
        }
        eventTimes[keyCode] = System.currentTimeMillis() + 100L;
    }

    /**
     * 手牌を評価して点数を返す。
     *
     * @param param 手牌
     * @param v_past 手牌の枚数
     */
    int scoreDiscard(int[] param, int v_past)
    {
        int harua = 0;
        int nowYaku;
        int forYaku;
        int rin;
        int i;
        int iPair_no;

        // 浮いている牌ごとのつながりを評価する
        for (iPair_no = 0; iPair_no < v_past - 1; iPair_no++) {
            // Positions whose bit is set in depth or bestScore2 are skipped, so both fields act as
            // position bitmasks here. The last tile, at index v_past - 1, is never scored by this
            // loop.
            if ((depth & (1 << iPair_no)) != 0 || (bestScore2 & (1 << iPair_no)) != 0) {
                continue;
            }
            if ((param[iPair_no] & 0x0f00) != 0) {
                // Tiles with bits 0x0f00 set get -30 when countSpecialTiles counts them and -50
                // otherwise. They get no neighbour bonus.
                if (countSpecialTiles(param[iPair_no]) == 0) {
                    harua -= 50;
                } else {
                    harua -= 30;
                }
                continue;
            }
            if (countAvailable(param, param[iPair_no], v_past) > 0) {
                harua += 5;
            }
            // Number tiles are scored by rank, with a bonus for each neighbour present. A 3 with
            // only its +1 neighbour scores -3 + 6 - 9 = -6. A 5 with both close neighbours scores
            // 6 + 6 - 8 = +4.
            switch (param[iPair_no] & 0x0F) {
                case 1 :
                    harua -= 23;
                    if (countAvailable(param, param[iPair_no]+1, v_past) > 0) {
                        harua += 4;
                    }
                    if (countAvailable(param, param[iPair_no]+2, v_past) > 0) {
                        harua += 4;
                    }
                    break;
                case 2 :
                    harua -= 15;
                    if (countAvailable(param, param[iPair_no]+1, v_past) > 0) {
                        harua += 4;
                    }
                    if (countAvailable(param, param[iPair_no]+2, v_past) > 0) {
                        harua += 4;
                    }
                    break;
                case 3 :
                    harua -= 3;
                    // fall through
                case 4 :
                    if (countAvailable(param, param[iPair_no]+1, v_past) > 0) {
                        harua += 6;
                    }
                    if (countAvailable(param, param[iPair_no]+2, v_past) > 0) {
                        harua += 4;
                    }
                    if (countAvailable(param, param[iPair_no]-1, v_past) > 0) {
                        harua += 5;
                    }
                    if (countAvailable(param, param[iPair_no]-2, v_past) > 0) {
                        harua += 3;
                    }
                    harua -= 9;
                    break;
                case 5 :
                    if (countAvailable(param, param[iPair_no]-1, v_past) > 0) {
                        harua += 6;
                    }
                    if (countAvailable(param, param[iPair_no]-2, v_past) > 0) {
                        harua += 4;
                    }
                    if (countAvailable(param, param[iPair_no]+1, v_past) > 0) {
                        harua += 6;
                    }
                    if (countAvailable(param, param[iPair_no]+2, v_past) > 0) {
                        harua += 4;
                    }
                    harua -= 8;
                    break;
                case 7 :
                    harua -= 3;
                    // fall through
                case 6 :
                    if (countAvailable(param, param[iPair_no]-1, v_past) > 0) {
                        harua += 6;
                    }
                    if (countAvailable(param, param[iPair_no]-2, v_past) > 0) {
                        harua += 4;
                    }
                    if (countAvailable(param, param[iPair_no]+1, v_past) > 0) {
                        harua += 5;
                    }
                    if (countAvailable(param, param[iPair_no]+2, v_past) > 0) {
                        harua += 3;
                    }
                    harua -= 9;
                    break;
                case 8 :
                    harua -= 15;
                    if (countAvailable(param, param[iPair_no]-1, v_past) > 0) {
                        harua += 4;
                    }
                    if (countAvailable(param, param[iPair_no]-2, v_past) > 0) {
                        harua += 4;
                    }
                    break;
                case 9 :
                    harua -= 23;
                    if (countAvailable(param, param[iPair_no]-1, v_past) > 0) {
                        harua += 4;
                    }
                    if (countAvailable(param, param[iPair_no]-2, v_past) > 0) {
                        harua += 4;
                    }
                    break;
                default :
                    harua -= 10;
                    break;
            }
        }

        // Without allowKan, the meld scoring is skipped whenever nextRandom(100) is below 60.
        if (!allowKan && nextRandom(100) < 60) {
            return harua;
        }

        // Each called meld takes three of the 14 slots, so v_past 8 gives 2.
        nowYaku = (14 - v_past) / 3;
        // forYaku is 1 only for a full 14-tile hand with no terminal tile among the positions
        // flagged in depth.
        forYaku = (v_past == 14) ? 1 : 0;
        for (i = 0; i < v_past - 1; i++) {
            if ((depth & (1 << i)) != 0 && isTerminalTile(param[i])) {
                forYaku = 0;
                break;
            }
        }
        for (i = 0; i < animFrame2; i++) {
            // Melds without bit 0x20000 add to nowYaku.
            if ((bestMelds[i] & 0x00020000) == 0) {
                nowYaku++;
            }
            if (countSpecialTiles(bestMelds[i]) != 0) {
                harua += 50;
            } else if ((bestMelds[i] & 0x0f00) != 0) {
                harua += 27; // 字牌
            } else switch (bestMelds[i] & 0x0F) {
                case 1:
                case 9:
                    harua += (forYaku == 0) ? 50 : 40;
                    break;
                case 7:
                    if (((bestMelds[i] & 0x00020000) == 0)
                        ? (forYaku == 0)
                        : (forYaku != 0)) {
                        harua += 40;
                    } else {
                        harua += 50;
                    }
                    break;
                default:
                    harua += (forYaku != 0) ? 50 : 40;
                    break;
            }
        }

        // The handTiles2 bonuses below apply only with allowKan.
        if (!allowKan) {
            return harua;
        }

        rin = 1;
        for (i = 0; i < yakuCount; i++) {
            if ((handTiles2[i] & 0x00100000) != 0) {
                if (nowYaku >= 3) {
                    harua += 20;
                } else {
                    // When fewer than three melds count, only the first 0x100000 entry gets 20 and
                    // later ones get 13.
                    harua += (rin != 0) ? 20 : 13;
                }
                rin = 0;
            } else if ((handTiles2[i] & 0x00200000) != 0) {
                harua += (forYaku != 0) ? -2 : 3;
            } else if ((handTiles2[i] & 0x00400000) != 0) {
                switch (handTiles2[i] & 0x0F) {
                    case 1:
                    case 7:
                        harua += 5;
                        break;
                    case 2:
                    case 6:
                        harua += 7;
                        break;
                    default:
                        harua += 9;
                        break;
                }
            } else {
                harua += 15;
            }
        }
        return harua;
    }

}
