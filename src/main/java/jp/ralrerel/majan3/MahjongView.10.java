package jp.ralrerel.majan3;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Calendar;
import java.util.Random;

class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static GameCanvas canvas;
    private boolean autoDiscard;
    private ImageSprite clockBackground;
    private int roundWind;
    private int handCursor;
    private int backCounter;
    private int discardCount;
    private ImageSprite buttonImage;
    private long lastFrameTime2;
    private int bonusCount3;
    private boolean alertShown;
    public int layoutMode;
    private boolean alertVisible;
    private int meldCount;
    private GameCanvas canvas2;
    private boolean gameOver;
    public int displayFlags;
    private boolean soundEnabled;
    private int dealerSeat2;
    private int menuCursor;
    private int currSide;
    private int menuPage;
    private int boardX;
    private int buttonTop;
    private int boardY;
    public int bestScore;
    private int scrollOffset;
    private int clockWidth;
    private int bestRounds;
    private int dialogX;
    private int dialogY;
    private float scale;
    private int delayMs;
    private boolean isLandscape;
    private boolean backPending;
    private int selectedIndex;
    private int dialogHeight;
    private boolean adVisible;
    private boolean adLoaded;
    private int pressedButton;
    private boolean boardDirty;
    private boolean flagBlink;
    private boolean dialogOpen;
    private ImageSprite dialogImage;
    private boolean discardedFlag;
    private boolean menuVisible;
    private ImageSprite buttonDownImage;
    private boolean paused;
    private boolean redrawAll;
    private int frameCounter;
    private boolean riichiDeclared;
    private boolean ippatsu;
    private boolean firstTurn;
    private boolean lastTileDrawn;
    private int waitFrames;
    private boolean flagPlayerSide;
    private boolean messagePending;
    private int touchX;
    private byte roundNumber;
    private boolean showHelp;
    private boolean showScores;
    private boolean showResult;
    private long startTime;
    private int touchY;
    private int[] handTiles;
    private byte dealerWind;
    private boolean touchDown;
    private boolean touchMoved;
    private boolean touchReleased;
    private long lastTouchTime;
    private int lastKey;
    private byte playerWind;
    private boolean keyPressed;
    private boolean keyRepeat;
    private boolean keyReleased;
    private long lastKeyTime;
    private byte gameLength;
    private boolean menuOpen;
    private boolean menuChanged;
    private boolean menuClosed;
    private int agariTile;
    private int honbaCount;
    private byte difficulty;
    private boolean saveRequested;
    private boolean loadRequested;
    private int keyState;
    private int riichiSticks;
    private int dealerIndex;
    private boolean autoPlay;
    private int messageId;
    private int actionCount;
    private int turnCount;
    private int drawCount;
    private boolean tsumoWin;
    private int bestScore2;
    private int scoreDelta;
    private int resultPage;
    private boolean ronWin;
    private ImageSprite dialogImage2;
    private int yakuCount;
    private int animFrame2;
    private long lastSaveTime;
    private int messageIndex;
    private boolean calledFlag;
    private int[] cellFlags = new int[4];
    private int[] handTiles2 = new int[14];
    private int[] bestMelds = new int[14];
    private int screenState = -10341;
    private int[] scoreTable = new int[6];
    private int[][] playerHands;
    private int[] handSizes;
    private int[][] callSets;
    private int[] handCounts;
    private boolean[] claimFlags;
    private boolean[] calledFlags;
    private long[] timestamps;
    private int[] bonuses;
    private int[] bonuses2;
    private StringBuffer inputBuffer;
    private int clockMinutes;
    private int[] doraIndicators;
    private StringBuffer[] buttonLabels;
    private int[] buttonIds;
    private int[] buttonXs;
    private int[] buttonYs;
    private int[] buttonWidths;
    private int[] buttonHeights;
    private String[] labelTexts;

    private void showNotice(int x, int y) {
        drawTitleBanner();
        if (!gameOver && bestScore >= 3) {
            if (backPending || flagPlayerSide) return;
            if (!alertShown) {
                alertShown = true;
                int rest = bestRounds % 10;
                // The remainder can be negative in Java, so it is made positive. The index is
                // always even, in 0..18, so labelTexts needs at least 19 entries. alertShown fixes
                // the choice for as long as it stays set.
                messageIndex = (rest <= 0 ? -rest : rest) * 2;
                lastFrameTime2 = System.currentTimeMillis();
            }
            int fontHeight = canvas.getFontHeight();
            // The font height is set to 12 for the notice and restored at the end so other drawing
            // keeps its size.
            canvas.setFontHeight(12);
            String string = labelTexts[messageIndex];
            int i3 = 0;
            for (int i4 = 0; i4 < string.length(); i4++) {
                if (string.charAt(i4) == '\n') {
                    i3++;
                }
            }
            int measureMaxWidth = measureMaxWidth(string) + 24;
            // For example, with a canvas2 font height of 14 and two newlines, the height is 16 * 3
            // + 32 = 80.
            int o2 = (canvas2.getFontHeight() + 2) * (i3 + 1) + 32;
            drawBoardCell(x, y, measureMaxWidth, o2, Color.argb(176, 0, 0, 0));
            dialogX = x;
            dialogY = y;
            delayMs = measureMaxWidth;
            dialogHeight = o2;
            drawTextMain("ミニお知らせ", x + 8, y + 6, Color.rgb(255, 255, 0));
            drawTextMain(labelTexts[messageIndex], x + 12, y + 24, Color.rgb(255, 255, 255));
            canvas.setFontHeight(fontHeight);
            alertVisible = true;
        }
    }

    private void drawLabel(String str, int i, int i2) {
        drawBox(i, i2, canvas2.stringWidth(str) + 24, 20);
        drawTextWithColor(str, i + 12, i2 + 5, Color.rgb(255, 255, 255));
    }

    private String kuitanLabel() {
        return (displayFlags & 1) != 0 ? "\u6709り" : "\u7121し";
    }

    private int getWaitType() {
        if (countFlagged() >= 4) {
            return bonusCount3 == agariTile ? 2 : 1;
        }
        return 0;
    }

    private boolean checkYaku() {
        int[] iArr = new int[14];
        int i = 0;
        switch (getWaitType()) {
            case 1:
                iArr[0] = 10752;
                i = 1;
                break;
            case 2:
                iArr[0] = 11009;
                i = 1;
                break;
            default:
                break;
        }
        // At most six entries are added here, so the 14-slot array cannot overflow. i is the
        // number filled, and collectYaku reads only that many.
        if (countSpecialTiles() >= 4) {
            iArr[i] = 2566;
            i++;
        }
        if (countHonorPons() == 3) {
            iArr[i] = 2567;
            i++;
        }
        switch (checkChinitsu()) {
            case 1:
                iArr[i] = 10756;
                i++;
                break;
            case 2:
                iArr[i] = 11013;
                i++;
                break;
        }
        if (isSevenPairs()) {
            iArr[i] = 10765;
            i++;
        }
        switch (countKanTiles()) {
            case 1:
                iArr[i] = 2568;
                i++;
                break;
            case 2:
                iArr[i] = 2825;
                i++;
                break;
        }
        int collectYaku = collectYaku(iArr, i);
        // chooseBestFormat runs only when collectYaku reports something positive. Otherwise the
        // method returns false and nothing else is touched.
        if (collectYaku <= 0) {
            return false;
        }
        chooseBestFormat(iArr);
        return true;
    }

    private void onIdle2() {

    }

    private boolean isFeatureEnabled() {
        return false;
    }

    private void onIdle3() {

    }

    private void drawWrappedText(String text, int x, int y) {
        // y is the top of the text, and the first baseline sits one font height minus the descent
        // below it. Character 10 is '\n', and lines are fontHeight + 2 apart.
        int lineY = y + (canvas2.getFontHeight() - canvas2.getDescent());
        int start = 0;
        while (true) {
            int end = text.indexOf(10, start);
            if (end == -1) {
                canvas2.drawString(text.substring(start), x, lineY);
                return;
            }
            canvas2.drawString(text.substring(start, end), x, lineY);
            start = end + 1;
            lineY += canvas2.getFontHeight() + 2;
        }
    }

    // Returns the tile that follows the given indicator tile
    private int getDoraTile(int indicator) {
        int dora;
        // Wraps each run back to its start, so indicator 41 gives 33 and 57 gives 49. 17 and 25
        // swap, 778 -> 1035 -> 1292 -> 1549 -> 778 in steps of 257, and 1806 -> 2063 -> 2304 ->
        // 1806. Every other code just gets +1, for example 34 -> 35.
        switch (indicator) {
            case 17:
                dora = 25;
                break;
            case 25:
                dora = 17;
                break;
            case 41:
                dora = 33;
                break;
            case 57:
                dora = 49;
                break;
            case 778:
            case 1035:
            case 1292:
                dora = indicator + 257;
                break;
            case 1549:
                dora = 778;
                break;
            case 1806:
                dora = 2063;
                break;
            case 2063:
                dora = 2304;
                break;
            case 2304:
                dora = 1806;
                break;
            default:
                dora = indicator + 1;
                break;
        }
        return dora;
    }

    private int countKanTiles() {
        int result = 0;
        int count = 0;
        for (int i = 0; i < 4; i++) {
            int meld = cellFlags[i];
            // The & 0xfff strips the 0x10000/0x20000 bits set by addMeld before the code is
            // compared.
            if ((meld & 0xfff) == 778 || (meld & 0xfff) == 1035 || (meld & 0xfff) == 1292 || (meld & 0xfff) == 1549) {
                count++;
            }
        }
        // Four such melds return 2. Exactly three return 1 only when agariTile is also one of the
        // four codes. checkYaku turns 2 into 2825 and 1 into 2568.
        if (count >= 4) {
            return 2;
        }
        if (count == 3) {
            int tile = agariTile;
            if ((tile & 0xfff) == 778 || (tile & 0xfff) == 1035 || (tile & 0xfff) == 1292 || (tile & 0xfff) == 1549) {
                result = 1;
            }
        }
        return result;
    }

    private void openMessage(int id) {
        messagePending = true;
        messageId = id + 100;
        changeScene(1);
        changeSubScene(1);
    }

    private void setButtonLabel(int id, String label) {
        int index = findButtonIndex(id);
        // An id with no button is silently ignored.
        if (index >= 0) {
            buttonLabels[index] = new StringBuffer(label);
        }
    }

    private void layoutButtons() {
        if (!hasOnScreenButtons()) {
            return;
        }
        placeButton(5, 146, buttonTop + 244, -1, -1, false, "");
        placeButton(6, 192, buttonTop + 244, -1, -1, false, "");
        placeButton(7, 4, buttonTop + 244, -1, -1, false, "");
        placeButton(8, 38, buttonTop + 244, -1, -1, false, "");
        placeButton(9, 72, buttonTop + 244, -1, -1, false, "");
        placeButton(10, 106, buttonTop + 244, -1, -1, false, "");
        placeButton(4, 170, buttonTop + 296, -1, -1, true, "");
        placeButton(20, 8, buttonTop + 244, 38, 26, false, modeLabel(layoutMode));
        placeButton(19, 48, buttonTop + 244, 38, 26, false, "\u30dc\u30bf\u30f3\n \u914d\u7f6e");
        placeButton(16, 88, buttonTop + 244, 38, 26, false, settingButtonLabel());
        placeButton(0, 60, buttonTop + 286, -1, -1, true, "");
        placeButton(1, 60, buttonTop + 326, -1, -1, true, "");
        placeButton(2, 14, buttonTop + 308, -1, -1, true, "");
        placeButton(3, 106, buttonTop + 308, -1, -1, true, "");
    }

    private void drawWrappedTextMain(String text, int x, int y) {
        int lineY = y + (canvas.getFontHeight() - canvas.getDescent());
        int start = 0;
        while (true) {
            int end = text.indexOf(10, start);
            if (end == -1) {
                canvas.drawString(text.substring(start), x, lineY);
                return;
            }
            canvas.drawString(text.substring(start, end), x, lineY);
            start = end + 1;
            // Lines here are a fixed 16 pixels apart, whatever font height is set on canvas.
            lineY += 16;
        }
    }

    private void drawTextWithColor(String str, int i, int i2, int i3) {
        canvas2.setColor(i3);
        drawWrappedText(str, i, i2);
    }

    private int countDora(int indicator) {
        // 8388608 is the out-of-range result of indexToTileCode, so an unused indicator slot
        // counts nothing.
        if (indicator == 8388608) {
            return 0;
        }
        int dora = getDoraTile(indicator);
        int count = 0;
        int marked = 0;
        for (int i = 0; i < 14; i++) {
            int tile = handTiles[i];
            // The low 12 bits are compared so the flag bits at 0x1000 and above do not stop a
            // match. For example, 4 matches with 3 of them flagged give 4 + 1 = 5.
            if ((tile & 0xfff) == dora) {
                count++;
                if ((tile & 0x1000) != 0 || (tile & 0x8000) != 0) {
                    marked++;
                }
            }
        }
        // every three marked tiles add one more
        return count + marked / 3;
    }

    private int getScalePercent() {
        if (isCompactMode()) {
            return 83;
        }
        return 100;
    }

    private int remapKey(int key) {
        if (screenState == -4) {
            // Only in state -4 are keys 7 and 20 turned into 1 and 6.
            if (key == 7) {
                return 1;
            }
            if (key == 20) {
                return 6;
            }
        }
        return identity(key);
    }

    private int getButtonScale(int id) {
        // The buttons shrink only in landscape with no dialog or menu open, flag 0x400 clear and
        // on-screen buttons shown. A single-line label 24 pixels wide or less keeps full size.
        if (isLandscape && !dialogOpen && !menuVisible && (displayFlags & 0x400) == 0 && hasOnScreenButtons()) {
            int index = findButtonIndex(id);
            if (index >= 0 && buttonLabels[index].indexOf("\n") < 0 && measureTextWidth(new String(buttonLabels[index])) <= 24) {
                return 100;
            }
            if (id != 5 && id != 6) {
                switch (id) {
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        return 75;
                    default:
                        break;
                }
            }
        }
        return 100;
    }

    private void drawTextMain(String text, int x, int y, int color) {
        canvas.setColor(color);
        drawWrappedTextMain(text, x, y);
    }

    private void drawTextBox(String message, int x, int y, int textColor, int boxColor) {
        canvas2.setColor(boxColor);
        canvas2.fillRect(x, y, measureMaxWidth(message), canvas2.getFontHeight());
        canvas2.setColor(textColor);
        drawWrappedText(message, x, y);
    }

    /**
     * Builds a code of random digits with a digit-sum check around it. For example, with minor 3,
     * patch 2, major 15, build 7 and id 5, value is (10 + 15) * 2 = 50 and str is "3250157". Its
     * digits sum to 23, so the result is "3DY3250157XU2". The check is only a digit sum while
     * value stays non-negative.
     */
    private String generateCode(int id) {
        Random r = new Random();
        // Java's % keeps the sign of the dividend, so these start out in -8..8, -89..89 and -9..9.
        // After the sign flips below, patch + 1 ends in 1..9 and major + 10 in 10..99, so patch is
        // never zero and major always has two digits.
        int patch = r.nextInt() / 10 % 9;
        int major = r.nextInt() / 10 % 90;
        int minor = r.nextInt() / 10 % 10;
        int build = r.nextInt() / 10 % 10;

        // Ensure positive values
        if (patch < 0) {
            patch = -patch;
        }
        if (major < 0) {
            major = -major;
        }
        if (build < 0) {
            build = -build;
        }
        patch++;
        major += 10;
        int value = (id * 2 + major) * patch;
        if (minor < 0) {
            minor = -minor;
        }

        String str = "" + minor + patch + value + major + build;

        int checksum = 0;
        for (int i = 0; i < str.length(); i++) {
            checksum += str.charAt(i) - '0';
        }

        return checksum % 10 + "DY" + str + "XU" + checksum / 10;
    }

    private int getDominantSuit() {
        int m = 0;
        int p = 0;
        int s = 0;

        for (int i = 0; i < 14; i++) {
            // Bits 4..7 group the 14 tiles. One group needs at least 10 tiles to be returned, and
            // 0 means none does.
            int kind = (playerHands[currSide][i] & 0xF0);
            switch (kind) {
                case 16:
                    m++;
                    break;
                case 32:
                    p++;
                    break;
                case 48:
                    s++;
                    break;
            }
        }

        if (m >= 10) return 16;
        if (p >= 10) return 32;
        if (s >= 10) return 48;
        return 0;
    }

    private void evaluateHand(int[] handTiles, int[] meldInfo, boolean isDealer, boolean isRinshan) {
        boolean allDiscard = true;

        for (int i = 0; i < 14; i++) {
            int tile = handTiles[i];
            // A 0x106 tile still clears allDiscard but leaves its meldInfo entry unset.
            if (tile == 0 || tile == 0x102) continue; // 無効牌は無視

            allDiscard = false;

            if (tile != 0x106) {
                // Bits 8..11 hold the count. When calledFlag is false, a tile with 0x1000 set
                // counts one less.
                int cnt = (tile & 0xF00) >> 8;

                meldInfo[i] = cnt;
                if (!calledFlag && ((handTiles[i] & 0x1000) != 0)) {
                    cnt--;
                    meldInfo[i] = cnt;
                }
            }
        }

        // 手牌の最大得点を計算
        int score = calculateScore(handTiles, meldInfo, isDealer, isRinshan);
        int sum = sumCounts(handTiles, meldInfo);
        if (allDiscard) score = 0;

        // A candidate replaces the stored best if either its score or its count sum is higher, not
        // both. The arrays are kept by reference, so later writes by the caller show up in
        // handTiles2 and bestMelds.
        if (score > bestScore2 || sum > animFrame2) {
            bestScore2 = score;
            handTiles2 = handTiles;
            bestMelds = meldInfo;
            animFrame2 = sum;
            yakuCount = calculateFu(isDealer, isRinshan);
        }
    }

    private int getNoneIndex(int index) {
        return -1;
    }

    private void drawCenteredMessage(String message, int y, int color) {
        canvas.setColor(color);
        drawWrappedTextMain(message, (240 - measureTextWidth(message)) / 2, y);
    }

    private void drawCenteredLabel(String text, int y, int color) {
        int x = (240 - measureMaxWidth(text)) / 2;
        drawTextWithColor(text, x, y, color);
    }

    private int findTileIndex(int target, int ignoreIndex) {
        // Pass -1 to search from index 0. The scan stops at the first tile carrying any 0xF000
        // bit, even if a match lies after it.
        for (int i = ignoreIndex + 1; i < 14; i++) {
            int tile = handTiles[i];

            // 上位ビット (0xF000) が立っていたら処理中断
            if ((tile & 0xF000) != 0) return -1;

            // 対象の牌で bit (1 << i) が立っていなければ返す
            if ((keyState & (1 << i)) == 0 && tile == target) {
                return i;
            }
        }
        return -1;
    }

    private String localizeLabel(int localeCode, String str) {
        // 入力が null の場合は空文字を返す
        if (str == null) return "";

        // 条件を満たす場合のみ「メニュー」表示へ変更
        if ((screenState == 0 || screenState == 1 || screenState == -1) && str.equals("終了")) {
            return backPending ? "" : "メニュー";
        }

        return str;
    }

    private void addMeld(int tile, int idx1, int idx2, int idx3, boolean fromDiscard) {
        int mask;

        if (fromDiscard) {
            mask = 0x20000;
        } else {
            mask = 0x10000;
        }

        int meldTile = tile | mask;
        // actionCount is the next free slot among the four in cellFlags, so a fifth call before it
        // is reset throws ArrayIndexOutOfBoundsException.
        cellFlags[actionCount] = meldTile;

        // 使用済みフラグを立てる
        keyState |= (1 << idx1);
        keyState |= (1 << idx2);
        keyState |= (1 << idx3);

        actionCount++;
    }

    private boolean canCallKan(int tile) {
        return false;
    }

    private void updateClock() {
        boolean showAd = (displayFlags & 1) != 0 || adLoaded;
        if ((!isLandscape && showAd || clockMinutes == 0) && screenState != -4) {
            Calendar now = Calendar.getInstance();
            int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            // clockMinutes 0 also means "not drawn yet", so throughout 00:00 the clock is redrawn
            // on every call.
            if (clockMinutes != minutes || clockMinutes == 0) {
                clockMinutes = minutes;
                drawClock(showAd);
            }
        }
    }

    private void drawTitleText(String text, int texture, int position) {
        int screenWidth = 240;
        drawCenteredColored(text, (screenWidth - position) / 2, texture, position);
    }

    /**
     * Index 0 maps to 17 and 1 to 25. Indices 2..10 map to 33..41, 11..19 to 49..57, and 20..26 to
     * the listed codes. Anything else gives 8388608, which countDora treats as "no indicator".
     */
    private int indexToTileCode(int index) {
        if (index == 0) return index + 17;

        if (index == 1) return 25;

        if (index <= 10) return index + 31;
        if (index <= 19) return index + 38;

        // 風牌・三元牌
        switch (index) {
            case 20:
                return 778;
            case 21:
                return 1035;
            case 22:
                return 1292;
            case 23:
                return 1549;
            case 24:
                return 1806;
            case 25:
                return 2063;
            case 26:
                return 2304;
            default:
                return 8388608; // 0x800000
        }
    }

    /**
     * Linear interpolation between bonuses[0] at 40, bonuses[1] at 120 and bonuses[2] at 200,
     * clamped outside that range. For example, value 80 with bonuses 10 and 30 gives (30*40 +
     * 10*40) / 80 = 20, so 60 is returned. Integer division truncates.
     */
    private int adjustForThresholdsA(int value) {
        int result;
        if (value < 40) {
            result = bonuses[0];
        } else if (value < 120) {
            result = (bonuses[1] * (value - 40) + bonuses[0] * (120 - value)) / 80;
        } else if (value < 200) {
            result = (bonuses[1] * (200 - value) + bonuses[2] * (value - 120)) / 80;
        } else {
            result = bonuses[2];
        }
        return value - result;
    }

    private void updateSelection() {
        if (autoDiscard) return;
        for (int i = 0; i < 4; i++) {
            int meld = cellFlags[i];
            // 副露済みまたは鳴き（スキップ対象）なら次へ
            if ((meld & 0x20000) != 0 || (meld & 0xF000) != 0) continue;

            int currentTile = bonusCount3;
            if (currentTile == (meld & 0xFFFF)) {
                int tileCode = currentTile & 0xF00;
                if (tileCode != 0) {
                    cellFlags[i] = meld | 0x2000;
                    return;
                }
                // 重複チェック
                boolean conflict = false;
                // A tile with zero in bits 8..11 is marked only if no discard meld starts at the
                // tile itself or one or two below it. For example, a meld code 33 blocks 33, 34
                // and 35.
                for (int j = 0; j < 4; j++) {
                    int m2 = cellFlags[j];
                    if ((m2 & 0x20000) != 0) {
                        int center = (m2 & 0xFFFF);
                        if (center == currentTile || center + 1 == currentTile || center + 2 == currentTile) {
                            conflict = true;
                            break;
                        }
                    }
                }
                if (!conflict) {
                    cellFlags[i] = meld | 0x2000;
                }
                return;
            }
        }
    }

    private int getNoIndex(int index) {
        return -1;
    }

    private void drawClock(boolean hasAd) {
        if (isLandscape) return;

        Calendar now = Calendar.getInstance();
        int h = now.get(Calendar.HOUR_OF_DAY);
        int m = now.get(Calendar.MINUTE);
        // The hour is padded with a space and the minutes with a zero. For example, 9:05 becomes "
        // 9:05".
        String timeStr = (h < 10 ? " " : "") + h + ":" + (m < 10 ? "0" : "") + m;

        // Drawing happens between beginDraw and endDraw under Locks.lock so it does not interleave
        // with other drawing on the shared canvas.
        synchronized (Locks.lock) {
            canvas.beginDraw();

            canvas.drawRegion(clockBackground, 240, 0, 0, 0, clockWidth, 14);

            if (hasAd) {
                String display = adLoaded ? "*LMW*" : timeStr;
                int startX = ((clockWidth - 30) / 2) + 240;
                drawOutlinedText(display, startX, 1, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            }

            canvas.endDraw();
        }
    }

    private void drawCenteredColored(String text, int x, int y, int width) {
        String wrapped = wrapText(text, width);
        drawWrappedText(wrapped, x, y);
    }

    private int countMatching(int[] values, int target) {
        int count = 0;
        boolean inSequence = false;

        // Counts only the first unbroken run of target among the first discardCount entries. For
        // example, [3,5,5,2,5] with target 5 gives 2.
        for (int i = 0; i < discardCount; i++) {
            if (values[i] == target) {
                count++;
                inSequence = true;
            } else if (inSequence) {
                // 連続区間を抜けたら即break
                break;
            }
        }

        return count;
    }

    /**
     * Same curve as adjustForThresholdsA but read from bonuses2, so the breakpoints 40, 120 and
     * 200 must be kept in step in both methods.
     */
    private int adjustForThresholdsB(int value) {
        int result;
        if (value < 40) {
            result = (bonuses2[0]);
        } else if (value < 120) {
            result = (bonuses2[1] * (value - 40) + bonuses2[0] * (120 - value)) / 80;
        } else if (value < 200) {
            result = (bonuses2[1] * (200 - value) + bonuses2[2] * (value - 120)) / 80;
        } else {
            result = (bonuses2[2]);
        }
        return (value - result);
    }

    private void resetRound4() {
        sortScores(this.playerHands[0]);
        // 16777216 is 1 << 24, so this takes one from the value held in the top byte.
        this.handCounts[0] -= 16777216;
        int oldSize = this.handSizes[0];
        this.handSizes[0] = oldSize - 3;
        // The hand shrinks by 3 and the cursor lands on the new last slot. For example, 14 becomes
        // 11 with the cursor at 10.
        this.handCursor = oldSize - 4;
        this.claimFlags[1] = false;
        this.claimFlags[2] = false;
        this.boardDirty = true;
        this.discardedFlag = true;
        adVisible = true;
        this.flagBlink = true;
        this.screenState = 21;
    }

    private int identity(int num) {
        return num;
    }

    private void showDialog(String content) {
        int lineCount = 0;
        for (int i = 0; i < content.length(); i++) {
            if (content.charAt(i) == '\n') lineCount++;
        }

        int w = measureTextWidth(content) + 32;
        // For example, two newlines give h = 2 * 16 + 68 = 100 and y = 70, so the two choices sit
        // at y 134. The box is centred in a 240-pixel area.
        int h = lineCount * 16 + 52 + 16;
        int x = (240 - w) / 2;
        int y = (240 - h) / 2;

        drawGradientBox(x, y, w, h);
        drawTextMain(content, x + 16, y + 8, Color.rgb(255, 255, 255));
        reset();

        int buttonY = y + h - 32 - 4;
        addChoice(40, buttonY, 70, 26, 0);
        addChoice(130, buttonY, 70, 26, 1);
    }

    private void drawRightAlignedText(String text, int x, int y, int color) {
        canvas2.setColor(color);
        int w = canvas2.stringWidth(text);
        drawWrappedText(text, x - w, y);
    }

    private int countAvailable(int[] values, int target, int limit) {
        int count = 0;

        // Index limit-1 is never examined. Entry i counts only while bit i of actionCount is
        // clear.
        for (int i = 0; i < limit - 1; i++) {
            if (values[i] == target && ((1 << i) & actionCount) == 0) {
                count++;
            }
        }

        return count;
    }

    private int getTouchedIndex(int x, int y) {
        int index = -1;

        // Only touches at y >= 205 hit the tile row, with 16-pixel columns from x = 8. For
        // example, x = 56 gives index 3.
        if (6 + 199 <= y) {
            index = ((x - 8) / 16);
        }

        if (index == -1) return -1;

        switch (screenState) {
            case 10:
                int maxIndex = (dealerSeat2 == 0) ? 13 : (14 - 2);
                if (index <= maxIndex) return index;
                break;

            case 22:
                // Outside special mode a touch past the hand is rejected. In special mode case 22
                // falls into case 24 and returns the call set containing the index.
                if (!isSpecialMode()) {
                    if (index > handSizes[0] - 1) {
                        break;
                    }
                    return index;
                }
                // fall through
            case 24:
                for (int i = 0; i < meldCount; i++) {
                    for (int j = 0; j < 4; j++) {
                        if (callSets[i][j] == index) {
                            return i;
                        }
                    }
                }

                break;

            default:
                return index;
        }

        return -1;
    }


    private void expireTimers(long now) {
        // Slot 0 is never checked, and at most one expired timer is handled per call because of
        // the break.
        for (int i = 1; i < 28; i++) {
            long timeAction = timestamps[i];
            if (timeAction != 0 && timeAction <= now) {
                calledFlags[i] = true;
                timestamps[i] = 0;
                backCounter &= ~(1 << i);
                break;
            }
        }
    }

    private void onIdle4() {

    }

}
