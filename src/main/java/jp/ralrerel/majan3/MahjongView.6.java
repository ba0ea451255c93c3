package jp.ralrerel.majan3;
import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private int handCursor;
    private int menuCursor;
    private int redrawCount;
    private int continueCursor;
    private long timerStart;
    private int confirmCursor;
    private long lastFrameTime;
    public int viewWidth;
    private int rankingPage;
    private GameCanvas graphics;
    private boolean surfaceReady;
    private ImageSprite titleImage;
    public int displayFlags;
    private ImageSprite tileImage;
    private ImageSprite backImage;
    private int calledMeldCount;
    private Majan3 activity;
    private int savedState;
    private String messageText;
    private ImageSprite boardImage;
    private int playerRank;
    private int waitCounter;
    private int configPosX;
    private int configPosY;
    private volatile boolean running;
    private int configScale;
    private volatile boolean configMode;
    private int remainingTiles;
    private ImageSprite buttonImage;
    private float touchScale;
    private float dispScale;
    private boolean adjustVertical;
    private boolean localRanking;
    private boolean soundEnabled;
    private int bannerType;
    private boolean bannerVisible;
    private boolean needsRedraw;
    private boolean autoPlay;
    private boolean showHelp;
    private boolean showDora;
    private int animationFrame;
    private boolean gameOver;
    private int colorSetting;
    private boolean inputLocked;
    private boolean hasSavedGame;
    private int[] checkHand;
    private boolean extraOption;
    private boolean touchActive;
    private boolean keyRepeat;
    private int helpPage;
    private byte volumeLevel;
    private int gameSpeed;
    private int turnPlayer;
    private ImageSprite numberImage;
    private boolean riichiDeclared;
    private int linkIndex;
    private boolean vibrationEnabled;
    private int roundNumber;
    private int[] exchangeMarks = new int[14];
    private int state = -10341;
    private int[] melds = new int[6];
    private int[][] hands;
    private int[] tileCounts;
    private int[] handLengths;
    private int[] scores;
    private int[] pointChanges;
    private boolean[] riichiFlags;
    private int[] discardCounts;
    private int[] discardTiles;
    private int[] waitTiles;
    private int[] doraTiles;
    private int[] yakuList;
    private boolean[] furitenFlags;
    private int[] handValues;
    private int[] hanCounts;
    private int helpPageCount;
    private String[] linkUrls;

    /** キー入力の反映 */
    private void handleKey(int key) {
        // Keys that come in while input is locked are dropped, and repeat is stopped so they don't
        // fire later.
        if (inputLocked) {
            keyRepeat = false;
            return;
        }
        String url;
        switch (state) {
            case -4:
                if (key == 1) {
                    closeNotice();
                    return;
                }
                if (key != 6) {
                    return;
                }
                // Cases that break rather than return open url after the switch.
                url = linkUrls[linkIndex + 1];
                break;
            case -3:
                handleErrorScreen();
                return;
            case 0:	// タイトル
                switch (key) {
                    case 1:
                        if (menuCursor == 0) {
                            confirmCursor = 0;
                            if (hasSavedGame) {
                                state = 1;
                                continueCursor = 1;
                                return;
                            }
                            startNewGame();
                            return;
                        }
                        if (menuCursor == 1) {
                            state = 3;
                            rankingPage = 0;
                            return;
                        }
                        if (menuCursor == 2) {
                            state = 2;
                            helpPage = 1;
                            return;
                        }
                        if (menuCursor != 3) {
                            return;
                        }
                        url = "http://apps.example/";
                        break;
                    case 2:
                        // Menu cursor wraps through 0..3; item 3 leaves the switch and opens the
                        // URL at the end.
                        menuCursor = menuCursor > 0 ? menuCursor - 1 : 3;
                        return;
                    case 3:
                        menuCursor = menuCursor < 3 ? menuCursor + 1 : 0;
                        return;
                    case 6:
                        colorSetting = colorSetting < 5 ? colorSetting + 1 : 0;
                        applySettings(true);
                        return;
                    case 7:
                        confirmExit();
                        return;
                    case 18:
                        gameSpeed = gameSpeed < 3 ? gameSpeed + 1 : 0;
                        saveSettings();
                        return;
                    case 19:
                        // Volume runs 1..5 and wraps back to 1; the extra option flips only on
                        // that wrap.
                        if (volumeLevel >= 5) {
                            extraOption ^= true;
                        }
                        volumeLevel = volumeLevel < 5 ? (byte) (volumeLevel + 1) : (byte) 1;
                        saveSettings();
                        return;
                    default:
                        return;
                }
                break;
            case 1:	// 続きから
                if (key == 1) {
                    if (continueCursor == 0) {
                        startNewGame();
                        return;
                    }
                    if (continueCursor != 1) {
                        return;
                    }
                    hasSavedGame = false;
                    saveSettings();
                    confirmCursor = 0;
                    state = 7;
                    return;
                }
                if (key == 2 || key == 3) {
                    // Keys 2 and 3 both toggle the cursor between 0 and 1.
                    continueCursor = continueCursor <= 0 ? 1 : continueCursor - 1;
                    return;
                }
                if (key != 7) {
                    return;
                }
                state = 0;
                return;
            case 2:	// ヘルプ
                switch (key) {
                    case 1:
                    case 5:
                        helpPage = helpPage >= helpPageCount ? 1 : helpPage + 1;
                        return;
                    case 4:
                        helpPage = helpPage <= 1 ? helpPageCount : helpPage - 1;
                        return;
                    case 6:
                        if (helpPage == helpPageCount) {
                            openUrl("http://apps.example/app/Majan.phtml");
                        }
                        return;
                    case 7:
                        state = 0;
                        return;
                    default:
                        return;
                }
            case 3:	// ランキング
                // Keys 1 and 7 both go back one page, and to the title from page 0.
                if (key != 1) {
                    if (key == 6) {
                        if (localRanking) {
                            // Local ranking pages cycle 0, 1, 2; otherwise the online ranking
                            // opens.
                            if (rankingPage == 0 || rankingPage == 1) {
                                rankingPage++;
                            } else if (rankingPage == 2) {
                                rankingPage = 0;
                            }
                            return;
                        }
                        openUrl("http://apps.example/app/Majan3/netbest.php?app=Majan3");
                        return;
                    }
                    if (key != 7) {
                        return;
                    }
                }
                if (rankingPage != 0) {
                    rankingPage = 0;
                    return;
                }
                state = 0;
                return;
            case 4:
                if (key != 1) {
                    return;
                }
                state = 7;
                return;
            case 7:	// 開始確認
                if (key == 1) {
                    if (confirmCursor == 0) {
                        resetRound();
                        // The cursor starts on the last slot, 13.
                        handCursor = 13;
                        state = 20;
                        sortHand(hands[0]);
                        return;
                    }
                    if (confirmCursor != 1) {
                        return;
                    }
                    menuCursor = 0;
                    hasSavedGame = true;
                    saveSettings();
                    state = 0;
                    return;
                }
                if (key == 2 || key == 3) {
                    // The cursor only ever holds 0 or 1, so XOR toggles it.
                    confirmCursor ^= 1;
                }
                return;
            case 10: {	// 配牌の交換選択
                // With a called meld the last selectable slot is 12, not 13.
                int maxCursor = calledMeldCount == 0 ? 13 : 12;
                switch (key) {
                    case 1:
                        // A slot holding -1 is marked for exchange; pressing again puts the tile
                        // back, which unmarks it.
                        exchangeMarks[handCursor] = exchangeMarks[handCursor] == -1 ? hands[0][handCursor] : -1;
                        return;
                    case 4:
                        handCursor = handCursor > 0 ? handCursor - 1 : maxCursor;
                        return;
                    case 5:
                        handCursor = handCursor < maxCursor ? handCursor + 1 : 0;
                        return;
                    case 6:
                        handCursor = 13;
                        state = 20;
                        for (int i = 0; i < 14; i++) {
                            // Only slots marked -1 are redrawn; empty slots are skipped so no tile
                            // is drawn into them.
                            if (exchangeMarks[i] == -1) {
                                int tile = hands[0][i];
                                // 8388608 は空きの印
                                if (tile != 8388608) {
                                    // The count for the old tile is lowered before the slot is
                                    // overwritten, and only when it has a valid index.
                                    if (tileIndex(tile) >= 0) {
                                        tileCounts[tileIndex(hands[0][i])]--;
                                    }
                                    hands[0][i] = drawTile();
                                }
                            }
                        }
                        // Redrawn tiles land in the old slots, so the hand is sorted again before
                        // play goes on.
                        sortHand(hands[0]);
                        return;
                    case 7:
                        // Refills every mark with its current tile, which clears all selections at
                        // once.
                        copyHand(hands[0], exchangeMarks);
                        return;
                    default:
                        return;
                }
            }
            case 22:
                handleDiscardKey(key);
                return;
            case 24:
                handleCallKey(key);
                return;
            case 27:
                confirmCursor = 0;
                state = 7;
                return;
            case 28:
            case 36:
                state = 32;
                return;
            case 29:
                state = 28;
                return;
            case 30:
                state = 31;
                return;
            case 31:
                // When no point changed, screen 32 is skipped.
                if (pointChanges[0] == 0 && pointChanges[1] == 0 && pointChanges[2] == 0) {
                    state = 33;
                } else {
                    state = 32;
                }
                return;
            case 32:
                state = 33;
                return;
            case 33:
                state = 34;
                return;
            case 34:	// 最終結果
                // After the sixth round the game ends and the bonus is given; otherwise play goes
                // back to the start confirmation.
                if (roundNumber >= 6) {
                    playerRank = 1;
                    int topPlayer = 0;
                    int topScore = 0;
                    for (int i = 0; i < 3; i++) {
                        // Rank counts the other seats scoring strictly more than seat 0, so a tie
                        // keeps the player the better rank.
                        if (i >= 1 && scores[i] > scores[0]) {
                            playerRank++;
                        }
                        int score = scores[i];
                        // Strict comparison from 0 gives a tie to the lowest seat; if no score is
                        // above 0, seat 0 still gets the 20000 bonus.
                        if (topScore < score) {
                            topPlayer = i;
                            topScore = score;
                        }
                    }
                    scores[topPlayer] += 20000;
                    state = 40;
                    return;
                }
                confirmCursor = 0;
                state = 7;
                return;
            case 40:
                // Only key 7 moves on from the result screens; other keys also stop key repeat.
                if (key != 7) {
                    keyRepeat = false;
                    return;
                }
                state = 41;
                return;
            case 41:
                if (key != 7) {
                    keyRepeat = false;
                    return;
                }
                state = 42;
                return;
            case 42:
            case 43:
                if (key != 7) {
                    keyRepeat = false;
                    return;
                }
                resetGame();
                state = 0;
                return;
            default:
                return;
        }
        openUrl(url);
    }

    /** 文字列置換 */
    private String replaceAll(String s, String target, String replacement) {
        int indexOf = s.indexOf(target);
        if (indexOf == -1) {
            return s;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(s.substring(0, indexOf) + replacement);
        // Recursion stops when the match ends the string, so nothing is appended after it.
        if (target.length() + indexOf < s.length()) {
            buffer.append(replaceAll(s.substring(indexOf + target.length(), s.length()), target, replacement));
        }
        return buffer.toString();
    }

    /**
     * A show request for a screen not in the list returns with the banner unchanged instead of
     * hiding it.
     */
    private void setBanner(int screen, int type, boolean visible) {
        if (visible) {
            switch (screen) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 31:
                case 32:
                case 33:
                case 34:
                    break;
                default:
                    return;
            }
            bannerVisible = true;
            bannerType = type;
        } else {
            bannerVisible = false;
        }
    }

    private void drawRoundName(int x, int y) {
        // Rounds 0..2 are East and 3 and up South; roundNumber % 3 picks the number, e.g. 4 gives
        // 南二局.
        int hand = roundNumber % 3;
        String nanround = hand != 0 ? hand != 1 ? hand != 2 ? "" : "三" : "二" : "一";
        drawText((roundNumber <= 2 ? "東" : "南") + nanround + "局", x, y,
                Color.rgb(223, 255, 143));
    }

    private void fillRect(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /** 国士無双の判定 (0:不成立 1:成立 2:雀頭一致) */
    private int checkThirteenOrphans() {
        int index = 0;
        int matched = 0;
        int pair = 8388608;
        for (int i = 0; i < 14; i++) {
            if (i < 13) {
                int tile = checkHand[i];
                int next = i + 1;
                // The first adjacent equal pair is taken as the pair and its second tile skipped;
                // a second pair fails the hand.
                if (tile == checkHand[next]) {
                    if (pair != 8388608) {
                        return 0;
                    }
                    pair = tile;
                    i = next;
                }
            }
            int tile = checkHand[i];
            switch (index) {
                case 0:
                    matched = tile == 17 ? 1 : 0;
                    break;
                case 1:
                    matched = tile == 25 ? 1 : 0;
                    break;
                case 2:
                    matched = tile == 33 ? 1 : 0;
                    break;
                case 3:
                    matched = tile == 41 ? 1 : 0;
                    break;
                case 4:
                    matched = tile == 49 ? 1 : 0;
                    break;
                case 5:
                    matched = tile == 57 ? 1 : 0;
                    break;
                case 6:
                    matched = tile == 778 ? 1 : 0;
                    break;
                case 7:
                    matched = tile == 1035 ? 1 : 0;
                    break;
                case 8:
                    matched = tile == 1292 ? 1 : 0;
                    break;
                case 9:
                    matched = tile == 1549 ? 1 : 0;
                    break;
                case 10:
                    matched = tile == 1806 ? 1 : 0;
                    break;
                case 11:
                    matched = tile == 2063 ? 1 : 0;
                    break;
                case 12:
                    matched = tile == 2304 ? 1 : 0;
                    break;
                default:
                    break;
            }
            if (matched == 0) {
                return 0;
            }
            index++;
        }
        if (pair == confirmCursor) {
            return 2;
        }
        return 1;
    }

    /** 暗槓しても待ちが変わらないかの判定 */
    private boolean isKanKeepingWaits(int tile) {
        if (handLengths[0] <= 3) {
            return false;
        }
        int[] hand = new int[14];
        boolean[] waitsBefore = new boolean[27];
        int[] work1 = new int[14];
        int[] work2 = new int[14];
        copyHand(hands[0], hand);
        // Each candidate goes into the last slot of the full hand and is kept when checkAgari
        // reports a win.
        for (int k = 0; k < 27; k++) {
            int code = tileCode(k);
            setHandContext(false, false, 1, false, true, false, false, handLengths[0], melds, roundWind(), seatWind(0), code);
            hand[handLengths[0] - 1] = code;
            if (checkAgari(hand, work1, work2) >= 0) {
                waitsBefore[k] = true;
            } else {
                waitsBefore[k] = false;
            }
        }
        // The last slot was overwritten by the candidates, so the hand is copied fresh before
        // marking.
        copyHand(hands[0], hand);
        int i = 0;
        int count = 0;
        int length;
        while (true) {
            length = handLengths[0];
            // The last slot is left out, so the three copies must all be among the held tiles.
            if (i >= length - 1) {
                break;
            }
            int current = hand[i];
            if (current == tile) {
                hand[i] = current | 0x1000;
                count++;
            }
            i++;
        }
        // Exactly three copies are required; two or four give false.
        if (count != 3) {
            return false;
        }
        length--;
        hand[length] = 2305;
        sortHand(hand);
        for (int k = 0; k < 27; k++) {
            int code = tileCode(k);
            // The three marked copies leave the concealed count, so the length drops by three and
            // the candidate goes into the last slot of the shorter hand.
            setHandContext(false, false, 1, false, true, false, false, handLengths[0] - 3, melds, roundWind(), seatWind(0), code);
            hand[handLengths[0] - 4] = code;
            if (checkAgari(hand, work1, work2) >= 0) {
                if (!waitsBefore[k]) {
                    return false;
                }
            } else if (waitsBefore[k]) {
                return false;
            }
        }
        return true;
    }

    /** 画面位置・サイズ設定のキー処理 */
    private boolean handleConfigKey(int key) {
        int scale = (int) dispScale;
        // Moves are in steps of twice the whole display scale, e.g. dispScale 2.5 gives step 4.
        int step = scale * 2;
        switch (key) {
            case 1:
                displayFlags ^= 0x1000;
                // The flag change is posted to the activity's handler so it runs on that thread,
                // not the caller's.
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MahjongView.this.activity.applyDisplayFlags();
                    }
                });
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // In vertical mode only Y moves; keys 4 and 5 do nothing there, and key 6 resets Y
                // alone.
                if (adjustVertical) {
                    if (key == 2) {
                        configPosY = configPosY - step;
                    } else if (key == 3) {
                        configPosY = configPosY + step;
                    } else if (key == 6) {
                        configPosY = 0;
                    }
                    break;
                }
                if (key == 2) {
                    configScale = configScale - 1;
                } else if (key == 3) {
                    configScale = configScale + 1;
                } else if (key == 4) {
                    configPosX = configPosX - step;
                } else if (key == 5) {
                    configPosX = configPosX + step;
                } else if (key == 6) {
                    // Reset clears scale and X but leaves Y alone.
                    configScale = 0;
                    configPosX = 0;
                }
                break;
            case 7:
                state = savedState;
                saveConfig();
                // Forces a few full redraws after leaving config mode.
                redrawCount = 3;
                configMode = false;
                needsRedraw = true;
                return true;
            default:
                return false;
        }
        // Scale is held to -12..12 and both positions to ±48 times the whole scale, e.g. scale 2
        // gives -96..96, before the relayout.
        if (configScale < -12) {
            configScale = -12;
        }
        if (configScale > 12) {
            configScale = 12;
        }
        int minPos = scale * -48;
        int maxPos = scale * 48;
        if (configPosX < minPos) {
            configPosX = minPos;
        }
        if (configPosX > maxPos) {
            configPosX = maxPos;
        }
        if (configPosY < minPos) {
            configPosY = minPos;
        }
        if (configPosY > maxPos) {
            configPosY = maxPos;
        }
        Log.i("MyTrace", "andConfigPosX = " + configPosX + " andConfigScale = " + configScale + " dispScale = " + dispScale + " step = " + step);
        layout(viewWidth);
        refreshScreen();
        return false;
    }
}
