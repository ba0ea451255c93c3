package jp.ralrerel.majan3;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static GameCanvas canvas;

    private static final int SCENE_TABLE = -10399;
    private static final int SCENE_MODE = -10341;

    private static final int YAKU_ALL_GREEN = 2570;
    private static final int YAKU_ALL_HONORS = 2571;
    private static final int YAKU_ALL_TERMINALS = 2572;

    private static final int FLAG_TOUCH = 0x100;
    private static final int FLAG_KEY = 0x200;

    private static final int SCREEN_CX = 240;

    private static final int PLAYER_SELF = 0;
    private static final int PLAYER_AI1 = 1;
    private static final int PLAYER_AI2 = 2;

    private static final int HAND_SIZE = 14;   // tiles in a full hand
    private static final int MAX_MELDS = 4;
    private static final int MAX_TURNS = 54;

    private boolean autoDiscard;
    private int turnCount;
    private int handCursor;
    private int bonusCount2;
    private long lastFrameTime2;
    private int bonusCount3;
    private boolean animating;
    private boolean flagRotate;
    public int displayMode;
    private boolean alertVisible;
    private int cursorX;
    private GameCanvas canvas2;
    public int currentMode;
    private boolean gameOver;
    private int candidateIndex;
    public int displayFlags;
    private int dealerSeat2;
    private int offsetY;
    private int dealerTarget;
    private int animTicks;
    private int cursorX2;
    private int meldCount;
    private int actionDelay;
    private int nextIndex;
    private int frameCount;
    private int lastDrawnTile;
    private int dialogX;
    private boolean autoMode;
    private int dialogY;
    private float scale2;
    private boolean backBlocked;
    private int delayMs;
    private int dialogHeight;
    private boolean canUndo;
    private boolean dialogShown;
    private boolean showHelp;
    private boolean dialogClosed;
    private boolean canWin;
    private boolean clearPending;
    private boolean drawBorder;
    private boolean isRowReady;
    private ImageSprite overlaySprite;
    private boolean discardedFlag;
    private boolean canRon2;
    private boolean allowKan;
    private boolean flagLoaded;
    private ImageSprite frameImage;
    private ImageSprite buttonImage;
    private boolean boardDirty;
    private boolean dealerRotated;
    private boolean canChiFlag;
    private long lastTick2;
    private int actionTimer;
    private ImageSprite backgroundSheet;
    private boolean fadeIn;
    private boolean labelsFlipped;
    private boolean chiFlag;
    private boolean bannerShown;
    private int fadeLevel;
    private ImageSprite dialogSprite;
    private boolean dealerTurn;
    private boolean exitPending;
    private boolean fadeOut;
    private boolean flagClosed;
    private int cursorY;
    private boolean flagFade;
    private boolean animating2;
    private boolean chiPending;
    private int gridY;
    private int cursorY2;
    private boolean flagChain;
    private boolean soundOn;
    private boolean flagPaused;
    private boolean flagCheck;
    private int actionStep;
    private boolean hasChi;
    private int boardX;
    private boolean discardFlag;
    private long lastTick;
    private boolean flagRotated;
    private boolean doraVisible;
    private boolean claimMenuOpen;
    private int currentMenuId;
    private int[] handTiles;
    private boolean isCallingMenuOpen;
    private int hitPhase;
    private boolean canPon;
    private byte difficulty;
    private int chipCount;
    private byte gameLevel;
    private int seatShift;
    private int messageId;
    private ImageSprite iconSprite;
    private long lastActionTime;
    private boolean flagSwipe;
    private int messageIndex;
    private boolean dealerFlag;
    private int dragStart;
    private boolean eastRound;
    private boolean adLoaded2;
    private boolean hasRon;
    private int[] cellFlags = new int[MAX_MELDS];
    private int[] handTiles2 = new int[HAND_SIZE];
    private int screenState = SCENE_MODE;
    private int[] countBuffer = new int[6];
    private int[][] playerHands;
    private int[] indexBuffer;
    private int[] handSizes;
    private int[] meldCounts;
    private int[] discardCounts;
    private int[][] waitTiles;
    private int[][] callSets;
    private int[] handFlags;
    private boolean[] claimFlags;
    private int[] scores;
    private int[] callValues;
    final String[] backLabels;
    private int[] cursorList;
    private boolean[] calledFlags;
    private StringBuffer textBuffer;
    private StringBuffer logBuffer;
    private boolean[] buttonEnabled;
    private int[] discardCounts2;
    private int[] pairCounts;
    private int[] playerCallCount;
    private int[] buttonIdMap;
    private boolean[] tileFlipped;
    private int[] buttonH;
    private int[] buttonX2;
    private int[] buttonY2;
    private int[] buttonW;
    private int[] buttonId;
    private int[] bonusTiles;
    private String[] buttonText;
    private String[] buttonHint;
    private long[] eventTimes;
    private boolean[] isRowReady2;
    private String[] labelTexts;
    private TouchTracker touchTracker;

    private boolean tryDiscard(int idx, int tile) {
        int[] hand = playerHands[idx];
        int[] sizes = handSizes;
        // The probe tile goes into the last slot, masked to its low 20 bits. Both return paths
        // write 8388608 back into that slot, so the tile never stays in the hand. Only a
        // successful probe updates lastDrawnTile.
        hand[sizes[idx] - 1] = 0xfffff & tile;
        int size = sizes[idx];
        setGameParams(size != HAND_SIZE, dealerSeat2 == idx, handFlags[idx], claimFlags[idx], false, false, false, size, countBuffer, getPanelHeight(), getSlotWidth(idx), playerHands[idx][handSizes[idx] - 1]);
        // && binds tighter than ||, so the tile is rejected when the hand is full (HAND_SIZE) with
        // handFlags[idx] <= 0 and isRowReady2[idx] unset, or when hasWinningHand fails. Either
        // case alone is enough.
        if (handFlags[idx] <= 0 && handSizes[idx] == HAND_SIZE && !isRowReady2[idx] || !hasWinningHand(playerHands[idx], waitTiles[idx])) {
            playerHands[idx][handSizes[idx] - 1] = 8388608;
            return false;
        }
        lastDrawnTile = tile;
        playerHands[idx][handSizes[idx] - 1] = 8388608;
        return true;
    }

    private void updateBlinkingCells() {
        // Only indices 14..20 do anything, and only when slotIndex returns a non-negative slot.
        for (int i = -1; i < 31; i++) {
            if (14 <= i && i <= 20) {
                int slot = slotIndex(i);
                if (slot >= 0) {
                    // A cell is redrawn only when its flipped state changes. Off the table scenes,
                    // or while backBlocked is set, cells are cleared. On the table they are set
                    // only if either text buffer holds text.
                    if (screenState != SCENE_TABLE && screenState != 0 || backBlocked) {
                        if (tileFlipped[slot]) {
                            tileFlipped[slot] = false;
                            // Drawing is wrapped in Locks.lock between beginDraw and endDraw, like
                            // every other draw from this thread.
                            synchronized (Locks.lock) {
                                canvas.beginDraw();
                                redrawItem(i, false);
                                canvas.endDraw();
                            }
                        }
                    } else if (!tileFlipped[slot] && (!textBuffer.toString().equals("") || !logBuffer.toString().equals(""))) {
                        tileFlipped[slot] = true;
                        synchronized (Locks.lock) {
                            canvas.beginDraw();
                            redrawItem(i, false);
                            canvas.endDraw();
                        }
                    }
                }
            }
        }
    }

    private void reset() {
        resetState(false);
    }

    private void drawTitleBanner() {
        if (lastTick != 0L) {
            // The text style is saved and restored so the banner does not change the caller's
            // style.
            int savedStyle = canvas.getTextStyle();
            canvas.setTextStyle(12);
            String label = getModeLabel(soundOn);
            // The label is padded by 18 px on each side. A 100-px label gives width 136 and x 52.
            int width = measureMaxWidth(label) + 36;
            int x = (SCREEN_CX - width) / 2;
            drawRect(x, 108, width, 24, Color.rgb(51, 51, 51));
            fillRectWithColor(x, 108, width, 24, Color.rgb(255, 255, 0));
            drawTextMain(label, x + 18, 114, Color.rgb(255, 255, 255));
            canvas.setTextStyle(savedStyle);
        }
    }

    private void resetRound3() {
        turnCount = -1;
        drawButton(0, 0);
        drawLabel(1500);
        screenState = 30;
        drawTable();
    }

    /**
     * A chiitoi hand is always 25 fu and a pinfu hand returns its base unrounded. Any other hand
     * is rounded up to a multiple of 10.
     */
    private int calculateFu(boolean isPinfu, boolean isChiitoi) {
        if (isChiitoi) {
            return 25;
        } else {
            int fu;
            if (dealerFlag && !autoDiscard) {
                fu = 30;
            } else {
                fu = 20;
            }

            if (isPinfu) {
                return fu;
            }

            // Example: base 20, one special tile (+2), one open terminal meld with only 32768 set
            // (+16) and a closed simple with only 4096 set (+16) gives 54, which rounds to 60.
            fu += countSpecialTiles(chipCount) * 2;
            if (autoDiscard) {
                fu += 2;
            }

            for (int i = 0; i < MAX_MELDS; i++) {
                // sequences (0x20000) add no fu
                if ((cellFlags[i] & 0x20000) == 0) {
                    // Each kind of meld adds a fixed amount, and a terminal doubles it: 8192 adds
                    // 2 or 4, 32768 adds 8 or 16, 4096 adds 16 or 32, and any other meld adds 4 or
                    // 8.
                    if ((cellFlags[i] & 8192) == 0) {
                        if ((cellFlags[i] & 32768) != 0) {
                            if (isTerminalTile(cellFlags[i])) {
                                fu += 16;
                            } else {
                                fu += 8;
                            }
                        } else {
                            boolean isTerminal = isTerminalTile(cellFlags[i]);
                            if ((cellFlags[i] & 4096) != 0) {
                                if (isTerminal) {
                                    fu += 32;
                                } else {
                                    fu += 16;
                                }
                            } else {
                                if (isTerminal) {
                                    fu += 8;
                                } else {
                                    fu += 4;
                                }
                            }
                        }
                    } else {
                        if (isTerminalTile(cellFlags[i])) {
                            fu += 4;
                        } else {
                            fu += 2;
                        }
                    }
                }
            }

            // Only one +2 is added even if several melds match bonusCount3.
            if (bonusCount3 == chipCount || isChowSequence(cellFlags[0], bonusCount3) || isChowSequence(cellFlags[1], bonusCount3) || isChowSequence(cellFlags[2], bonusCount3) || isChowSequence(cellFlags[3], bonusCount3)) {
                fu += 2;
            }

            if (fu % 10 != 0) {
                return fu + 10 - fu % 10;
            } else {
                return fu;
            }
        }
    }

    /**
     * A minute is added before integer division, so 59 minutes left reports 1 hour. Slots that are
     * not timed out report 0.
     */
    private int getRemainingHours(int slot) {
        return isTimedOut(slot) ? (int) ((eventTimes[slot] - System.currentTimeMillis() + 60000L) / 3600000L) : 0;
    }

    private boolean checkTileOption(int tag, int id) {
        return false;
    }

    private void updateTimer() {
        long currentTime = System.currentTimeMillis();

        // lastTick 0 means disarmed. Clearing it makes the timer fire once per arming.
        if (currentTime >= lastTick && lastTick != 0L) {
            lastTick = 0L;
            clearPending = true;
        }
    }

    private void resetState(boolean byMenu) {
        fadeLevel = 0;
        actionTimer = -1;
        currentMenuId = 0;
        // hitPhase keeps the scene that was active at reset time. flagSwipe is true only when
        // reset comes from the menu (resetAll).
        hitPhase = screenState;
        flagSwipe = byMenu;
        dragStart = -1;
        adLoaded2 = false;
    }

    private void drawOutlinedText(String str, int x, int y, int glow, int text) {
        drawTextMain(str, x, y + 1, glow);
        drawTextMain(str, x + 1, y, glow);
        drawTextMain(str, x, y - 1, glow);
        drawTextMain(str, x - 1, y, glow);
        // The four 1-px offset copies in the glow colour are drawn first, so the text colour ends
        // up on top.
        drawTextMain(str, x, y, text);
    }

    private void drawSeatButton(int idx, boolean selected) {
        switch (idx) {
            case PLAYER_SELF:
                drawPlayerCard(20, 162, PLAYER_SELF, selected);
                break;
            case PLAYER_AI1:
                drawPlayerCard(166, 10, PLAYER_AI1, selected);
                break;
            case PLAYER_AI2:
                drawPlayerCard(20, 10, PLAYER_AI2, selected);
                break;
            default:
                break;
        }
    }

    /**
     * hasWait is passed to calculateFu as isPinfu and openHand as isChiitoi. baseFu starts as the
     * capped value: 12000 when eastRound, otherwise 8000.
     */
    private int calculateScore(int[] usedSets, int[] pong, boolean hasWait, boolean openHand) {
        int han = sumCounts(usedSets, pong);
        int baseFu = eastRound ? 12000 : 8000;

        if (han == 0) {
            return 0;
        }

        if (han <= 4) {
            int fu = calculateFu(hasWait, openHand);
            // At 4 han with 40+ fu, or 3 han with 70+ fu, the cap is returned directly.
            if (fu >= 40 && han == 4 || fu >= 70 && han == 3) {
                return baseFu;
            }
            if (!hasWait && fu == 20) {
                fu = 30;
            }

            // Example with eastRound false, 30 fu and 2 han: 30*320/20 = 480, doubled twice gives
            // 1920, and rounding up to the next 100 gives 2000.
            baseFu = eastRound ? fu * 480 / 20 : fu * 320 / 20;
            while (han-- > 0) {
                baseFu *= 2;
            }
            if (baseFu % 100 != 0) {
                return baseFu - baseFu % 100 + 100;
            }
            return baseFu;
        } else if (han >= 13) {
            // Each full 13 han multiplies the cap by 4 again. For example, 26 han with the 8000
            // cap gives 2 * 8000 * 4 = 64000. Of the remaining branches, 5 han lands on the >= 4
            // one.
            return han / 13 * baseFu * 4;
        } else if (han >= 11) {
            return baseFu * 3;
        } else if (han >= 8) {
            return baseFu * 2;
        } else if (han >= 6) {
            return baseFu * 3 / 2;
        } else if (han >= 4) {
            return baseFu;
        }

        return 0;
    }

    private int parseLeadingInt(String str) {
        if (str.length() == 0) {
            return 0;
        } else {
            int numEnd = 0;

            // Sign characters are accepted anywhere in the prefix. A prefix such as "-" or "1+2",
            // or one outside int range, makes Integer.parseInt throw NumberFormatException. Text
            // with no leading digit or sign returns 0.
            while (numEnd < str.length() && ('0' <= str.charAt(numEnd) && str.charAt(numEnd) <= '9' || str.charAt(numEnd) == '-' || str.charAt(numEnd) == '+')) {
                numEnd++;
            }

            if (numEnd > 0) {
                return Integer.parseInt(str.substring(0, numEnd));
            } else {
                return 0;
            }
        }
    }

    /**
     * Needs at least three flagged melds, then tries each 3-of-4 combination of meld slots 0..3.
     */
    private boolean hasTripletCombo() {
        if (countFlagged2() < 3) {
            return false;
        } else if (isSequence(0, 1, 2)) {
            return true;
        } else if (isSequence(0, 1, 3)) {
            return true;
        } else if (isSequence(0, 2, 3)) {
            return true;
        } else {
            return isSequence(1, 2, 3);
        }
    }

    private void updateAutoPlay() {
        // The timer runs before the gameOver check, so an expiring lastTick still sets
        // clearPending after the game ends.
        updateTimer();
        if (gameOver) {
            return;
        }

        // An alert left open for 8 seconds is dismissed and ends the game.
        if (alertVisible && System.currentTimeMillis() - lastFrameTime2 >= 8000L) {
            alertVisible = false;
            gameOver = true;
            clearPending = true;
        }

        // Leaving the table scene closes the alert without setting clearPending.
        if (screenState != SCENE_TABLE && screenState != 0) {
            if (alertVisible) {
                alertVisible = false;
                gameOver = true;
            }
        } else {
            // Hit-tests the pointer against the dialog rectangle that showDialog stored.
            if (buttonEnabled[0] && alertVisible && isPointInRect(dialogX, dialogX + delayMs, dialogY, dialogY + dialogHeight, pairCounts[0], playerCallCount[0])) {
                showMessage(new String[]{labelTexts[messageIndex + 1]}[0]);
            }

            if ((screenState == SCENE_TABLE || showHelp) && (canWin || canRon2 || gridY <= 82)) {
                alertVisible = false;
                gameOver = true;
                clearPending = true;
            }
        }
    }

    private void resetAll() {
        resetState(true);
    }

    private void drawCenteredOutlined(String str, int y, int glow, int text) {
        drawOutlinedText(str, (SCREEN_CX - measureTextWidth(str)) / 2, y, glow, text);
    }

    private void drawPlayerCard(int x, int y, int slot, boolean isActive) {
        int color = pickMenuColor(slot, isActive);
        int wind = getSlotWidth(slot);
        String windStr = "";

        // Any code other than the four wind codes leaves the wind text empty.
        switch (wind) {
            case 778: {
                windStr = "\u6771"; // 東
                break;
            }
            case 1035: {
                windStr = "\u5357"; // 南
                break;
            }
            case 1292: {
                windStr = "\u897f"; // 西
                break;
            }
            case 1549: {
                windStr = "\u5317"; // 北
                break;
            }
            default: {
                break;
            }
        }

        drawBoardCell(x, y, 54, 42, Color.rgb(0, 0, 0));
        drawTextWithColor(windStr, x + 3, y + 2, color);
        // The score is shown mod 1000000 so it fits the card. A negative score keeps its sign.
        drawRightAlignedText(scores[slot] % 1000000 + "", x + 52, y + 3, Color.rgb(255, 255, 255));
        drawTile(1549, x + 4, y + 19, 3, false, false);
        drawTextWithColor(meldCounts[slot] == 0 ? "\u306a\u3057" : meldCounts[slot] + "\u500b", x + 24, y + 24, Color.rgb(255, 255, 255));
    }

    /**
     * counts must have at least HAND_SIZE entries.
     */
    private int sumCounts(int[] tiles, int[] counts) {
        int sum = 0;

        for (int i = 0; i < HAND_SIZE; i++) {
            sum += counts[i];
        }

        return sum;
    }

    private int countHonorPons() {
        int count = 0;

        for (int i = 0; i < 4; i++) {
            int v = cellFlags[i] & 4095;
            if (v == 1806 || v == 2063 || v == 2304) {
                count++;
            }
        }

        return count;
    }

    private boolean canKan() {
        // Only reachable with no special tiles, dealerFlag set and no flagged slots. Any other
        // state returns false before the melds are scanned.
        if (countSpecialTiles(chipCount) <= 0 && dealerFlag) {
            if (countFlaggedSlots() != 0) {
                return false;
            } else {
                for (int i = 0; i < MAX_MELDS; i++) {
                    if ((cellFlags[i] & 0x20000) != 0) {
                        int base = cellFlags[i] & 4095;
                        int top = base + 2;
                        // A sequence meld qualifies when bonusCount3 is its low tile and the top
                        // nibble is not 9, or its top tile and the low nibble is not 1. For
                        // example, base nibble 3 with bonusCount3 at base passes because 5 != 9.
                        if ((base == bonusCount3 && (top & 15) != 9) || (top == bonusCount3 && (cellFlags[i] & 15) != 1)) {
                            return true;
                        }
                    }
                }

                return false;
            }
        } else {
            return false;
        }
    }

    private void onIdle() {}

    private void addMessage(int id, int x, int y, int hue, int width, String str) {
        // The item id is width + 7. The item is drawn highlighted when the current pointer already
        // hits it.
        int styleMark = width + 7;
        // The entry is stored in parallel arrays at currentMenuId, which resetState sets back to
        // 0. The arrays must have room for every entry added after a reset.
        buttonH[currentMenuId] = id;
        buttonX2[currentMenuId] = x;
        buttonText[currentMenuId] = str;
        buttonHint[currentMenuId] = null;
        buttonY2[currentMenuId] = y;
        bonusTiles[currentMenuId] = canvas.getTextStyle();
        buttonW[currentMenuId] = hue;
        buttonId[currentMenuId] = styleMark;
        currentMenuId++;
        drawItemById(styleMark, findHitArea(pairCounts[0], playerCallCount[0], false) == styleMark);
    }

    private void countNewlines(String text) {
        int lineCount = 0;

        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '\n') {
                ++lineCount;
            }
        }

        // Uses the same height formula as drawMessageBox to centre the box vertically. Two
        // newlines give a height of 60 and y 90.
        drawMessageBox(text, (240 - (lineCount * 16 + 28)) / 2);
    }

    private void drawCursor() {
        // The strip is cleared before marking, so only the current cursor stays red.
        fillArea(8, 205, 224, 3);
        if (isSpecialMode()) {
            for (int i = 0; i < MAX_MELDS; i++) {
                if (candidateIndex == -1) {
                    break;
                }

                // Marks up to four tiles of the selected call set. A -1 entry or a candidateIndex
                // of -1 ends the list. Tiles are 16 px wide starting at x 8.
                if (callSets[candidateIndex][i] == -1) {
                    break;
                }

                drawBoardCell(8 + callSets[candidateIndex][i] * 16, 205, 16, 3, Color.rgb(255, 0, 0));
            }
        } else {
            drawBoardCell(8 + handCursor * 16, 205, 16, 3, Color.rgb(255, 0, 0));
        }
    }

    /**
     * Appends codes to yaku starting at count and returns the new count. yaku needs room for up to
     * four more entries.
     */
    private int collectYaku(int[] yaku, int count) {
        boolean allGreen = true;
        boolean allTerminals = true;
        boolean allHonors = true;

        for (int i = 0; i < HAND_SIZE; i++) {
            if ((handTiles[i] & 15) != 1 && (handTiles[i] & 15) != 9) {
                allTerminals = false;
            }

            if ((handTiles[i] & 3840) == 0) {
                allHonors = false;
            }

            switch (handTiles[i] & 4095) {
                case 50:
                case 51:
                case 52:
                case 54:
                case 56:
                case 2063:
                    break;
                default:
                    allGreen = false;
            }
        }

        if (allGreen) {
            yaku[count++] = YAKU_ALL_GREEN;
        }
        if (allTerminals) {
            yaku[count++] = YAKU_ALL_TERMINALS;
        }
        if (allHonors) {
            yaku[count++] = YAKU_ALL_HONORS;
        }

        if (!discardedFlag) {
            // The wind codes 778, 1035, 1292 and 1549 are 257 apart, so this gives 0..3. For
            // example, 1292 gives 2 and the turn threshold becomes 52.
            int roundOffset = (bonusCount2 - 778) / 257;
            if (turnCount >= MAX_TURNS - roundOffset) {
                boolean dealer = eastRound;
                // Exactly one of the three codes is added, chosen by eastRound and autoDiscard.
                if (dealer) {
                    yaku[count++] = 10768;
                }
                if (!dealer && !autoDiscard) {
                    yaku[count++] = 10766;
                }
                if (!dealer && autoDiscard) {
                    yaku[count++] = 10767;
                }
            }
        }

        return count;
    }

    private String formatPoints(int player) {
        return padLeftSpaces(callValues[player], 8) + "\u70b9";
    }

    private boolean canChi() {
        if (countFlagged2() < 3) {
            return false;
        } else if (isAllDistinctSuits(0, 1, 2)) {
            return true;
        } else if (isAllDistinctSuits(0, 1, 3)) {
            return true;
        } else if (isAllDistinctSuits(0, 2, 3)) {
            return true;
        } else {
            return isAllDistinctSuits(1, 2, 3);
        }
    }

    private int getPlayerCount() {
        return 1;
    }

    private void drawMessageBox(String str, int y) {
        int lineCount = 0;

        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '\n') {
                lineCount++;
            }
        }

        int width = measureTextWidth(str) + 24;
        int height = lineCount * 16 + 28;
        int x = (SCREEN_CX - width) / 2;
        drawGradientBox(x, y, width, height);
        fillRectWithColor(x, y, width, height, Color.rgb(255, 255, 0));
        drawTextMain(str, x + 12, y + 8, Color.rgb(255, 255, 255));
    }

    private void drawStartScreen(String playerName, String rightName, String leftName) {
        fillArea(0, 0, 240, 240);
        drawBoardCell(80, 80, 80, 70, Color.rgb(0, 0, 0));
        // The wind line is drawn only on screen state 4.
        if (this.screenState == 4) {
            int wind = getSlotWidth(0);
            String windStr = wind != 778 ? wind != 1035 ? wind != 1292 ? wind != 1549 ? "" : "\u5317" : "\u897f" : "\u5357" : "\u6771";
            drawCenteredLabel("\u3042\u306a\u305f\u306f\n" + windStr + "\u5bb6\u304b\u3089\n\u958b\u59cb\u3067\u3059\u3002", 97, Color.rgb(255, 255, 255));
        }

        this.drawPlayerPanel(80, 146, 0, playerName);
        this.drawPlayerPanel(160, 72, 1, rightName);
        this.drawPlayerPanel(0, 72, 2, leftName);
    }

    /**
     * Returns 1 or 2 only when every tile shares one suit and the hand reads 1,1,1,2..8,9,9,9 plus
     * one extra pair. It returns 2 when that pair equals bonusCount3. handTiles is compared
     * position by position, so it must be sorted ascending.
     */
    private int checkChinitsu() {
        int pairTile = 8388608;
        if ((this.handTiles[0] & 3840) == 0 && this.dealerFlag) {
            int suit = this.handTiles[0] & 240;

            for (int i = 0; i < 4; ++i) {
                // Any meld with 4096 set disqualifies the hand before the tiles are checked.
                if ((this.cellFlags[i] & 4096) != 0) {
                    return 0;
                }
            }

            int step = 0;
            boolean matches = false;

            for (int i = 0; i < 14; ++i) {
                if ((this.handTiles[i] & 240) != suit) {
                    return 0;
                }

                // A pair is only looked for at positions 2..10. It consumes both tiles, so the
                // step sequence skips it. A second pair rejects the hand.
                if (2 <= i && i <= 10 && this.handTiles[i] == this.handTiles[i + 1]) {
                    if (pairTile != 8388608) {
                        return 0;
                    }

                    pairTile = this.handTiles[i];
                    ++i;
                }

                switch (step) {
                    case 0:
                    case 1:
                    case 2:
                        matches = (this.handTiles[i] & 15) == 1;
                        break;
                    case 3:
                        matches = (this.handTiles[i] & 15) == 2;
                        break;
                    case 4:
                        matches = (this.handTiles[i] & 15) == 3;
                        break;
                    case 5:
                        matches = (this.handTiles[i] & 15) == 4;
                        break;
                    case 6:
                        matches = (this.handTiles[i] & 15) == 5;
                        break;
                    case 7:
                        matches = (this.handTiles[i] & 15) == 6;
                        break;
                    case 8:
                        matches = (this.handTiles[i] & 15) == 7;
                        break;
                    case 9:
                        matches = (this.handTiles[i] & 15) == 8;
                        break;
                    case 10:
                    case 11:
                    case 12:
                        matches = (this.handTiles[i] & 15) == 9;
                }

                if (!matches) {
                    return 0;
                }

                ++step;
            }

            if (pairTile == this.bonusCount3) {
                return 2;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    private boolean hasQuadSet() {
        if (countFlaggedSlots() < 3) {
            return false;
        } else if (isTriplet(0, 1, 2)) {
            return true;
        } else if (isTriplet(0, 1, 3)) {
            return true;
        } else if (isTriplet(0, 2, 3)) {
            return true;
        } else {
            return isTriplet(1, 2, 3);
        }
    }

    private void onDisplayChange(int oldMode) { }

    private void drawGradientBox(int x, int y, int w, int h) {
        drawRect(x, y, w, h, Color.rgb(0, 0, 0));

        for (int i = 0; i < h - 1; i++) {
            // The shade goes from 3200/50 = 64 at the top to 3200/85 = 37 at the bottom. h must be
            // at least 3, because h == 2 runs the loop once and divides by zero.
            int shade = 50 + 35 * i / (h - 2);
            shade = 3200 / shade;
            drawRect(x, y + i, w - 1, 1, Color.rgb(shade, shade, shade));
        }
    }

    private void showDialog(String msg, int y, int color) {
        dialogShown = true;
        // The name update and action flush run only while dialogClosed is false.
        if (!dialogClosed) {
            setPlayerName2(2, "\u7d42\u4e86");
            flushStatusActions();
        }

        int lineCount = 0;
        int i = 0;

        while (i < msg.length()) {
            if (msg.charAt(i) == '\n') {
                lineCount++;
            }

            i++;
        }

        // These fields hold the dialog rectangle for hit-testing in updateAutoPlay. The width is
        // symmetric about the screen: a 120-px message gives dialogX 48 and width 144.
        dialogX = (SCREEN_CX - measureMaxWidth(msg)) / 2 - 12;
        dialogY = 142;
        delayMs = SCREEN_CX - dialogX * 2;
        // One more line than the newline count, with each line the text style size plus 2 px.
        dialogHeight = (lineCount + 1) * (canvas2.getTextStyle() + 2) + 14;
        fillVerticalBars(dialogX, dialogY, delayMs, dialogHeight);

        drawCenteredLabel(msg, 150, Color.rgb(255, 255, 255));
    }

    /**
     * The soundOn parameter shadows the field, and only the parameter is read. Display modes other
     * than 1, 2, 4 and 6 give an empty label.
     */
    private String getModeLabel(boolean soundOn) {
        String label;
        if (soundOn) {
            switch (displayMode) {
                case 1:
                    label = "\u6a2a\u5411\u304d\u8868\u793a\u3067\u30d7\u30ec\u30a4"; // 横向き表示でプレイ
                    break;

                case 2:
                    if ((displayFlags & FLAG_KEY) == 0) {
                        label = "\u7e26\u5411\u304d\u8868\u793a\u3067\u30d7\u30ec\u30a4"; // 縦向き表示でプレイ
                    } else {
                        label = "\u7e26\u5411\u304d\u8868\u793a\uff08\u30ac\u30e9\u30b1\u30fc\u98a8\u64cd\u4f5c\uff09"; // 縦向き表示（ガラケー風操作）
                    }
                    break;

                case 4:
                    label = "\u7e26\u5411\u304d\u8868\u793a\uff08\u30ac\u30e9\u30b1\u30fc\u98a8\u64cd\u4f5c\uff09"; // 縦向き表示（ガラケー風操作）
                    break;

                case 6:
                    label = autoMode ? "\u5834\u9762\u306b\u5fdc\u3058\u3066\u81ea\u52d5\u56de\u8ee2\u8868\u793a" : "\u5834\u9762\u306b\u5fdc\u3058\u3066\u81ea\u52d5\u56de\u8ee2\u8868\u793a\uff08\u63a8\u5968\uff09";
                    break;

                default:
                    label = "";
            }
        } else {
            if ((displayFlags & FLAG_TOUCH) != 0 && !autoMode) {
                label = "\u30bf\u30c3\u30c1\u64cd\u4f5c\uff08\u63a8\u5968\uff09"; // タッチ操作（推奨）
            } else if ((displayFlags & FLAG_KEY) != 0 && autoMode) {
                label = "\u30ac\u30e9\u30b1\u30fc\u98a8\u64cd\u4f5c\uff08\u63a8\u5968\uff09"; // ガラケー風操作（推奨）
            } else {
                label = "\u30ad\u30fc/\u30bf\u30c3\u30c1\u64cd\u4f5c\u4f75\u7528"; // キー/タッチ操作併用
            }
        }
        return label;
    }

}
