package jp.ralrerel.majan3;
import android.graphics.Color;
import android.view.KeyCharacterMap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static GameCanvas canvas;
    private int turnCount;
    private boolean hasDora;
    private boolean canKan;
    private int handCursor;
    private int backCounter;
    private boolean canChi;
    private boolean canRon;
    private long lastFrameTime;
    private boolean canDraw;
    private int animFrame;
    private boolean blinking;
    private boolean canPass;
    private int actionType;
    public int displayMode;
    private int meldCount;
    private GameCanvas canvas2;
    private int candidateIndex;
    public int displayFlags;
    private int dealerSeat2;
    private int bestRounds;
    private int actionStep;
    private ImageSprite overlaySprite;
    private int bestMatches;
    private int boardX;
    private int cursorX;
    private int lastDrawnTile;
    public int bestScore;
    private boolean dealerTurn;
    private ImageSprite baseImage;
    private int actionDelay;
    private int lastKeyState;
    private int bonusCount;
    private int boardWidth;
    private ImageSprite backImage;
    private int cellHeight;
    private int depth;
    private int timerTicks;
    private ImageSprite buttonSprite;
    private int offsetX;
    private int cursorY;
    private float viewWidth;
    private boolean autoMode;
    private boolean backBlocked2;
    private boolean isLandscape;
    private int effectFrame;
    private boolean allowPon;
    private boolean boardDirty;
    private boolean allowChi;
    private boolean callBlocked;
    private boolean clearPending;
    private boolean discardedFlag;
    private boolean blinkOn;
    private boolean soundOn;
    private ImageSprite backgroundSheet;
    private boolean fadeOut;
    private int fadeLevel;
    private boolean chiFlag;
    private boolean flagBusy;
    private boolean soundEffect;
    private boolean awaitingAnswer;
    private boolean dealerRotated;
    private int clockWidth;
    private boolean dealerWin;
    private long lastTick;
    private boolean flagRotated;
    private int cursorFrame;
    private int menuSelection;
    private boolean flagOptional;
    private int dealerCounter;
    private boolean adHidden;
    private long lastKeyTime;
    private int labelSlot;
    private long lastFilterTime;
    private long elapsed;
    private boolean flagBlink;
    private ImageSprite dialogImage;
    private int animTicks;
    private ImageSprite menuSprite;
    private int offsetY;
    private boolean flagOpenRiichi;
    private ImageSprite frameSprite;
    private int cursorX2;
    private boolean canUndo;
    private int animX;
    private boolean bannerShown;
    private boolean dealerTurn2;
    private boolean eastRound;
    private int cursorTimer;
    private boolean flagZ;
    private boolean canClose;
    private int screenState = -10341;
    private int[] countBuffer = new int[6];
    private int[][] playerHands;
    private int[] discards;
    private int[] buttonState;
    private int[] handSizes;
    private int[] meldCounts;
    private int[][] openMelds;
    private int[][] callSets;
    private int[] handCounts;
    private int[] handFlags;
    private boolean[] claimFlags;
    private boolean[] callFlags;
    private int[] scores;
    private boolean[] activeMarks;
    private boolean[] purseMarks;
    private boolean[] clearMarks;
    private long[] markTimes;
    private StringBuffer logBuffer;
    private boolean[] buttonEnabled;
    private boolean[] buttonVisible;
    private int[] buttonIdMap;
    private int[] pendingTypes;
    private int[] slotValues;
    private int[] slotCounts;
    int[] keyMap;
    private int[] rankScores;
    private int[] rankIds;
    private int[] rankValues;
    private boolean[] tileFlipped;
    private StringBuffer[] itemTexts;
    private int[] tileOrder;
    private int[] workValues;
    private int[] workCounts;
    private long[] eventTimes;
    private int[] eventHours;

    /**
     * A mapping from getNoIndex wins over the fixed table, and -1 means the key is ignored.
     */
    private int mapKeyToCommand(int keyCode) {
        // volume keys are left to the system
        if (keyCode == 24 || keyCode == 25) return -1;
        int command = this.getNoIndex(keyCode);
        if (command != -1) return command;
        // Back (4) confirms with command 1 only on devices that have a Start button (108).
        // Otherwise it maps to 7 below.
        boolean hasStartButton = KeyCharacterMap.deviceHasKey(108);
        if (hasStartButton && keyCode == 4) return 1;

        // gamepad face buttons use the user's assignment
        switch (keyCode) {
            // For keys other than the four face buttons, command keeps the -1 from getNoIndex. It
            // is returned only by the cases at 195.
            case 96: command = keyMap[0]; break;
            case 97: command = keyMap[1]; break;
            case 99: command = keyMap[2]; break;
            case 100: command = keyMap[3]; break;
            default: break;
        }

        switch (keyCode) {
            case 1: return 6;
            case 2: case 4: case 27: return 7;
            case 32: return 20;
            case 34: return 21;
            case 47: return 7;
            case 50: return 18;
            case 52: return 23;
            case 54: return 22;
            case 62: return 1;
            case 82: case 29: return 6;
            case 30: return 19;
            case 44: return 5;
            case 45: return 4;
            case 65: return 6;
            case 66: return 1;
            case 108: return 19;
            case 109: return 18;
            case 7: return 8;
            case 8: return 9;
            case 9: return 10;
            case 10: return 11;
            case 11: return 12;
            case 12: return 13;
            case 13: return 14;
            case 14: return 15;
            case 15: return 16;
            case 16: return 17;
            case 17: return 18;
            case 18: return 19;
            case 19: return 2;
            case 20: return 3;
            case 21: return 4;
            case 22: return 5;
            case 23: return 1;
            case 37: return 2;
            case 38: return 4;
            case 39: case 40: return 5;
            case 41: return 3;
            case 94: return 6;
            case 95: return 7;
            case 96: case 97: case 99: case 100:
                return command;
            case 98: case 104:
                return 22;
            case 101: case 105:
                return 23;
            case 102: return 20;
            case 103: return 21;
            case 131: case 133:
                return 6;
            case 132: case 134:
                return 7;
            default: return -1;
        }
    }

    /**
     * Command 1 confirms actionType, 2 and 3 cycle actionType through 0..8, and 4 and 5 move the
     * cursor. setGameParams reads the last hand slot first, so handSizes[0] must be at least 1.
     */
    private void handleAction(int n) {
        setGameParams(boardDirty, (dealerSeat2 == 0), handFlags[0], claimFlags[0], true, blinkOn, false, handSizes[0], countBuffer, getPanelHeight(), getSlotWidth(0), playerHands[0][handSizes[0]-1]);
        switch (n) {
            case 1:
                // The old blinkOn is kept because case 2 uses it after it is cleared. Case 2 picks
                // handFlags[0] 1 when discardedFlag is set, turnCount is under 52 or blinkOn was
                // set; otherwise it picks 2. It also deducts 1000 from scores[0].
                boolean bl = this.blinkOn;
                this.blinkOn = false;
                claimFlags[0] = false;
                callFlags[0] = false;
                this.callBlocked = false;
                switch (this.actionType) {
                    case 0:
                        actionType = 0;
                        clearSelection();
                        screenState = 23;
                        return;
                    case 2: {
                        canvas2.beginDraw();
                        drawTable();
                        canvas2.endDraw();
                        this.claimFlags[0] = true;
                        if (this.discardedFlag || turnCount < 52 || bl) {
                            this.handFlags[0] = 1;
                        } else {
                            this.handFlags[0] = 2;
                        }
                        this.handCursor = this.callSets[this.candidateIndex][0];
                        this.screenState = 23;
                        ++this.animX;
                        this.scores[0] -= 1000;
                        this.clearSelection();
                        break;
                    }
                    case 3:
                        this.animFrame = this.evaluateHand(this.playerHands[0], this.discards, this.buttonState);
                        this.screenState = 29;
                        this.actionStep = 0;
                        break;
                    // Confirms a kan-type set from callSets[candidateIndex]. When a fourth slot is
                    // present, three slots are tagged with 0x1000 and handCounts[0], and the
                    // fourth becomes the 0x800000 marker. handCounts[0] then drops by 0x1000000
                    // and the hand shrinks by 3.
                    case 5: {
                        int[] candidate = this.callSets[this.candidateIndex];
                        if (candidate[3] != -1) {
                            this.playerHands[0][candidate[0]] |= 0x1000 | this.handCounts[0];
                            this.playerHands[0][candidate[1]] |= 0x1000 | this.handCounts[0];
                            this.playerHands[0][candidate[2]] |= 0x1000 | this.handCounts[0];
                            this.playerHands[0][candidate[3]] = 0x800000;
                            this.handCounts[0] -= 0x1000000;
                            this.handSizes[0] -= 3;
                        } else {
                            // With no fourth slot, every later slot up to index 13 whose low 12
                            // bits equal the whole value at candidate[0] gets 0x8000 set and
                            // 0x2000 cleared. The source slot becomes the marker.
                            int tile = this.playerHands[0][candidate[0]];
                            for (int k = candidate[0] + 1; 14 > k; ++k) {
                                if ((this.playerHands[0][k] & 0xFFF) == tile) {
                                    this.playerHands[0][k] = this.playerHands[0][k] & ~0x2000 | 0x8000 | tile;
                                }
                            }
                            this.playerHands[0][candidate[0]] = 0x800000;
                        }
                        this.blinkOn = true;
                        this.discardedFlag = true;
                        // countBuffer has 6 entries, so cursorTimer must stay below 6 across these
                        // draws.
                        this.countBuffer[this.cursorTimer++] = this.drawNextTile();
                        this.handCursor = this.handSizes[0] - 1;
                        // The sort runs before the draw, so the drawn tile always ends up in the
                        // last slot and is not moved by the sort.
                        this.sortScores(this.playerHands[0]);
                        this.playerHands[0][this.handSizes[0] - 1] = this.drawNextTile();
                        this.screenState = 21;
                        this.claimFlags[1] = false;
                        this.claimFlags[2] = false;
                        break;
                    }
                    case 8: {
                        int callSet = candidateIndex;
                        if (callSet != -1) {
                            blinkOn = true;
                            discardedFlag = true;
                            handCursor = handSizes[0] - 1;
                            // 8388608 is 0x800000, the same marker value written in case 5.
                            playerHands[0][callSets[callSet][0]] = 8388608;
                            sortScores(playerHands[0]);
                            playerHands[0][handSizes[0] - 1] = drawNextTile();
                            meldCounts[0]++;
                            screenState = 21;
                            claimFlags[1] = false;
                            claimFlags[2] = false;
                        }
                        break;
                    }
                    default:
                        break;
                }
                int n2 = actionType;
                // Confirms other than 1 and 2 redraw the table with the button and a label. Action
                // 3 also draws the hand and passes 1500; the others pass 400.
                if (n2 != 2 && n2 != 1) {
                    int n3;
                    canvas2.beginDraw();
                    drawTable();
                    drawButton(actionType, 0);

                    if (actionType == 3) {
                        drawHand(2, playerHands[0]);
                        n3 = 1500;
                    } else {
                        n3 = 400;
                    }
                    drawLabel(n3);

                    drawTable();
                    canvas2.endDraw();
                }

                actionType = 0;
                break;
            case 2:
            case 3: {
                // step through the actions until one is available in the current state
                int start = actionType;
                boolean available;
                do {
                    if (n == 2) {
                        if (++actionType >= 9) {
                            actionType = 0;
                        }
                    } else if (--actionType < 0) {
                        actionType = 8;
                    }
                    // Kan and special candidates start at the last collected set, meldCount - 1.
                    candidateIndex = 0;
                    if (handFlags[0] > 0) {
                        if (isCompleteHand(playerHands[0], openMelds[0])) {
                            available = actionType == 1 || actionType == 3;
                        } else if (actionType == 0) {
                            available = true;
                        } else if (actionType == 5) {
                            meldCount = collectKanSets(playerHands[0], callSets, true);
                            available = meldCount >= 1 && isKanTile(playerHands[0][handSizes[0] - 1]);
                            candidateIndex = meldCount - 1;
                        } else if (actionType == 8 && playerHands[0][handSizes[0] - 1] == 1549) {
                            meldCount = collectSpecialSets(playerHands[0], callSets);
                            available = meldCount >= 1;
                            candidateIndex = meldCount - 1;
                        } else {
                            available = false;
                        }
                    } else {
                        switch (actionType) {
                            case 0:
                                available = true;
                                break;
                            case 2:
                                // Short-circuit means meldCount keeps its old value when turnCount
                                // is under 4.
                                available = turnCount >= 4 && (meldCount = collectRiichiCandidates(playerHands[0], callSets)) >= 1;
                                break;
                            case 3:
                                available = (!callBlocked || blinkOn) && isCompleteHand(playerHands[0], openMelds[0]);
                                break;
                            case 5:
                                available = !callBlocked && turnCount > 0 && (meldCount = collectKanSets(playerHands[0], callSets, false)) >= 1;
                                break;
                            case 8:
                                available = !callBlocked && turnCount > 0 && (meldCount = collectSpecialSets(playerHands[0], callSets)) >= 1;
                                break;
                            default:
                                available = false;
                                break;
                        }
                    }
                } while (start != actionType && !available);
                break;
            }
            case 4:
                if (handFlags[0] <= 0) {
                    if (isSpecialMode()) {
                        // The cursor wraps at both ends. For example, with 14 tiles, moving left
                        // from 0 goes to 13. Cursor moves only apply while handFlags[0] is 0 or
                        // less.
                        candidateIndex = (candidateIndex <= 0 ? meldCount : candidateIndex) - 1;
                    } else {
                        handCursor = (handCursor <= 0 ? handSizes[0] : handCursor) - 1;
                    }
                }
                break;
            case 5:
                if (handFlags[0] <= 0) {
                    if (isSpecialMode()) {
                        candidateIndex = (candidateIndex >= meldCount - 1) ? 0 : candidateIndex + 1;
                    } else {
                        handCursor = (handCursor >= handSizes[0] - 1) ? 0 : handCursor + 1;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ids 31/33 and 32/34 release the same keys that onTouchDown pressed for them.
     */
    private void releaseAction(int key) {
        switch (key) {
            case 31:
            case 33:
                releaseKey(4);
                return;
            case 32:
            case 34:
                releaseKey(5);
                return;
        }
    }

    /**
     * The text is always stored, but a redraw under Locks.lock happens only when it changed and
     * the item is flipped. Unknown items are ignored.
     */
    private void setLabel(int item, String text) {
        int itemIndex = getItemIndex(item);
        if (itemIndex >= 0) {
            boolean isDiff = !itemTexts[itemIndex].toString().equals(text);
            itemTexts[itemIndex] = new StringBuffer(text);
            if (isDiff && tileFlipped[itemIndex]) {
                synchronized (Locks.lock) {
                    canvas.beginUpdate();
                    redrawItem(item, false);
                    canvas.endUpdate();
                }
            }
        }
    }

    /**
     * The black box drawn one pixel down and right goes first, so the white outline stays on top.
     */
    private void drawBox(int x, int y, int width, int height) {
        drawBoardCell(x + 1, y + 1, width, height, Color.rgb(0, 0, 0));
        canvas2.setColor(Color.rgb(255, 255, 255));
        canvas2.drawRect(x, y, width, height);
    }

    /**
     * The result depends only on (n - dealerSeat2) mod 3: a difference of 0 gives 778, 1 gives
     * 1035 and 2 gives 1292. For example, n=0 with dealerSeat2=2 gives 1035. Any n or dealerSeat2
     * outside 0..2 gives 778.
     */
    private int getSlotWidth(int n) {
        switch (n) {
            default:
                return 778;
            case 0:
                switch (dealerSeat2) {
                    default: return 778;
                    case 0: return 778;
                    case 1: return 1292;
                    case 2: return 1035;
                }
            case 1:
                switch (dealerSeat2) {
                    default: return 778;
                    case 0: return 1035;
                    case 1: return 778;
                    case 2: return 1292;
                }
            case 2:
                switch (dealerSeat2) {
                    default: return 778;
                    case 0: return 1292;
                    case 1: return 1035;
                    case 2: return 778;
                }
        }
    }

    /**
     * Both values must share the 0xF0 bits, and tile must carry 0x20000. The neighbor's low nibble
     * must then be one higher, or 3 when tile's is 1, or 7 when both are 7. For example, 0x20013
     * with 0x14 gives true.
     */
    private boolean isChowSequence(int tile, int neighbor) {
        if ((tile & 0xF0) != (neighbor & 0xF0)) return false;
        if ((tile & 0x20000) == 0) return false;
        int low = tile & 0x0F;
        int high = neighbor & 0x0F;
        if (low + 1 == high) return true;
        if ((low == 1) && (low + 2 == high)) return true;
        if ((low == 7) && (low == high)) return true;
        return false;
    }

    /**
     * A score of -1 adds getonly to the request. The response is split on '|' and must have at
     * least 9 fields, because indexes 0-3, 7 and 8 are read. Success is field 0 equal to "OK".
     */
    private boolean submitRanking(int score) {
        String url = "http://studio.example/app/Majan3/rankingreg.php?app=Majan3";
        url = url + "&score=" + this.generateCode(score);
        url = url + "&id=" + this.dealerCounter;
        url = url + "&ver=1";
        String call = (score == -1) ? (url + "&getonly=on") : url;
        this.fetchInfo(false);
        String response = this.httpGet(call);
        String[] fields = this.splitString('|', response);
        // These fields overwrite turnCount, flagOptional, actionType, dealerCounter and
        // menuSelection even when field 0 is not "OK".
        this.turnCount = this.parseLeadingInt(fields[1]);
        this.flagOptional = 1 == this.parseLeadingInt(fields[2]);
        this.actionType = this.parseLeadingInt(fields[3]);
        this.dealerCounter = this.parseLeadingInt(fields[7]);
        this.menuSelection = this.parseLeadingInt(fields[8]);
        // A returned id of 0 is replaced by the negated value of nextRandom, so the next request
        // does not send 0.
        if (this.dealerCounter == 0) {
            int max = 0x3FFFFFFF;
            this.dealerCounter = - this.nextRandom(max);
        }
        return fields[0].equals("OK");
    }

    private boolean tryCommand(int n, int n2, int action) {
        hitTestEnabled(n, n2, action);
        int n3 = buttonIdMap[action];
        return false;
    }

    private void resetHeldKeys() {
        canDraw = false;
        canChi = false;
        canPass = false;
        canClose = false;
        canKan = false;
        canRon = false;
    }

    /**
     * The sheet holds 48x48 tiles in one row. For example, n3=3 reads from x=144.
     */
    private void drawTileAt(int n, int n2, int n3) {
        canvas2.drawImage(backgroundSheet, n, n2, 48 * n3, 0, 48, 48);
    }

    private int getModeId() {
        return 2;
    }

    /**
     * Replaces every non-overlapping match left to right through recursion, one level per match.
     * For example, ("a-b-c", "-", "+") gives "a+b+c". from must be non-empty, since an empty match
     * at 0 never shortens the text.
     */
    private String replaceAllText(String text, String from, String to) {
        int index = text.indexOf(from);
        if (index == -1) return text;
        StringBuffer replaced = new StringBuffer();
        replaced.append(text.substring(0, index) + to);
        if (index + from.length() < text.length()) {
            replaced.append(replaceAllText(text.substring(index + from.length(), text.length()), from, to));
        }
        return replaced.toString();
    }

    /**
     * Touches are ignored during fadeOut or while flagZ is set. buttonIdMap and pendingTypes are
     * indexed by pointer.
     */
    private void onTouchDown(int n, int n2, int action) {
        if (flagZ) return;
        if (fadeOut) return;

        buttonIdMap[action] = -1;
        effectFrame = -1;
        labelSlot = -1;

        buttonIdMap[action] = hitTestEnabled(n, n2, action);
        if (buttonIdMap[action] != -1) {
            setActionPending(buttonIdMap[action], action, true);
            hasDora = true;
            canvas.beginUpdate();
            setKeyState(buttonIdMap[action], true);
            canvas.endUpdate();
            switch (buttonIdMap[action]) {
                case 13:
                case 14:
                case 15:
                case 16:
                    // Buttons 13-16, 18 and 20 get pending type 8 without a key press; their
                    // effect happens on release.
                    pendingTypes[action] = 8;
                    break;
                case 18:
                case 20:
                    pendingTypes[action] = 8;
                    break;
                default:
                    switch (buttonIdMap[action]) {
                        // Buttons 31-34 press 4 or 5 here and then also press their pending type 2
                        // or 3 below. releaseAction later releases 4 or 5 for the same ids.
                        case 31:
                            pressKey(4);
                            pendingTypes[action] = 2;
                            break;
                        case 32:
                            pressKey(5);
                            pendingTypes[action] = 2;
                            break;
                        case 33:
                            pressKey(4);
                            pendingTypes[action] = 3;
                            break;
                        case 34:
                            pressKey(5);
                            pendingTypes[action] = 3;
                            break;
                        default:
                            pendingTypes[action] = convertTileCode(buttonIdMap[action]);
                            break;
                    }
                    pressKey(pendingTypes[action]);
                    break;
            }
        }

        // Cells and label areas are hit-tested only for pointer 0. Slots 7..15 react on press as
        // well as on release.
        if (action != 0) return;

        int n4 = hitTestCell(n, n2);
        effectFrame = n4;
        if (n4 != -1) {
            setSelectedValue(n4);
            clearPending = true;
        }
        labelSlot = findHitArea(n, n2, true);
        if (labelSlot != -1) {
            canvas.beginUpdate();
            drawItemById(labelSlot, true);
            canvas.endUpdate();
            switch (labelSlot) {
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    onDisplayChange(labelSlot);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only indexes 1..27 are cleared, and index 0 is left as it is, so both arrays need at least
     * 28 entries.
     */
    private void clearMarks() {
        for (int tile = 1; tile < 28; tile++) {
            purseMarks[tile] = (false == true);
            clearMarks[tile] = (false == true);
        }
    }

    /**
     * Filters bursts of key events unless the view is landscape or Majan3.skipKeyFilter is set.
     * For 1200 ms after a key in 24..215, every key passes through unchanged, and neither
     * timestamp is updated.
     */
    private int filterKeyRepeat(int key) {
        if (isLandscape || Majan3.skipKeyFilter) return key;

        long now = System.currentTimeMillis();
        if (now - elapsed < 1200) {
            return key;
        }
        // bl holds the flags from the previous call, so a key can only be rewritten after an
        // earlier key in the same band set the flag. For example, a key 5 that arrives 300 ms
        // after a key in -128..-1 comes back as -8.
        boolean bl = this.dealerRotated || this.flagRotated;
        if (now - this.lastKeyTime < 600) {
            if (bl && 0 <= key && key < 20) {
                key = -8;
            }
            if (-128 <= key && key < 0) {
                this.dealerRotated = true;
            } else {
                this.dealerRotated = false;
            }
        } else {
            this.dealerRotated = false;
        }
        this.lastKeyTime = now;
        if (now - this.lastFilterTime < 600) {
            // The second band works the same way. Keys 220..239 become 248 when bl is set, and
            // keys 240..287 set flagRotated for the next call.
            if (bl && 220 <= key && key < 240) {
                key = 248;
            }
            if (240 <= key && key < 288) {
                this.flagRotated = true;
            } else {
                this.flagRotated = false;
            }
        } else {
            this.flagRotated = false;
        }
        this.lastFilterTime = now;
        // Only keys in 24..215 restart the 1200 ms pass-through window checked at the top.
        if (24 <= key && key < 216) {
            this.elapsed = now;
        }
        return key;
    }

    /**
     * True when eventTimes[n] is negative, or lies ahead by less than eventHours[n] hours. For
     * example, 2 hours gives a window of 7,200,000 ms.
     */
    private boolean isTimedOut(int n) {
        return this.eventTimes[n] - System.currentTimeMillis() >= 0L && this.eventTimes[n] - System.currentTimeMillis() < this.eventHours[n] * 3600000L && System.currentTimeMillis() != 0L || this.eventTimes[n] < 0L;
    }

    private void onTouchUp(int n, int n2, int action) {
        if (!buttonEnabled[action]) {
            return;
        }

        int code = 0;

        if (buttonIdMap[action] != -1) {
            setActionPending(buttonIdMap[action], action, false);
            canvas.beginUpdate();
            setKeyState(buttonIdMap[action], false);
            canvas.endUpdate();
            releaseAction(buttonIdMap[action]);

            if (buttonIdMap[action] == 13) {
                openUrl("https://studio.example/");
            }
            int button = buttonIdMap[action];
            if (button == 14) {
                chiFlag = true;
                this.displayFlags ^= 32;
            }
            if (button == 15) {
                chiFlag = true;
                this.displayFlags ^= 64;
            }
            if (button == 16) {
                chiFlag = true;
                this.displayFlags ^= 128;
            }
            if (button == 19) {
                chiFlag = true;
                this.displayFlags ^= 1024;
            }
            if (button == 18) {
                chiFlag = true;
                // Without autoMode this toggles bit 256. With autoMode, a set 512 clears both 256
                // and 512, a set 256 clears 256, and otherwise 512 is set. Starting from neither
                // bit, presses alternate between 512 and neither.
                this.displayFlags = (autoMode) ? ((this.displayFlags & 512) != 0 ? (this.displayFlags & ~(256 | 512)) : ((this.displayFlags & 256) != 0 ? (this.displayFlags & ~256) : this.displayFlags | 512)) : this.displayFlags ^ 256;
                this.soundEffect = false;
                this.lastTick = System.currentTimeMillis() + 2500;
            }
            if (buttonIdMap[action] == 20) {
                chiFlag = true;
                this.displayMode = nextValidValue(this.displayMode);
                this.soundEffect = true;
                this.lastTick = System.currentTimeMillis() + 4000;
            }
            buttonIdMap[action] = -1;
            // buttonIdMap is cleared first. The pending key stays held when canCallKan accepts its
            // type.
            if (!canCallKan(pendingTypes[action])) {
                releaseKey(pendingTypes[action]);
            }
            if (backCounter == 0) {
                hasDora = false;
            }
        }

        // Only pointer 0 handles cell and label taps; other pointers only release buttons.
        if (action != 0) return;

        if (effectFrame != -1) {
            int keyCode = getFixedValue(effectFrame);
            if (keyCode != 0) {
                effectFrame = -1;
                fadeLevel = -1;
                tapKey(keyCode);
            }
        }
        if (labelSlot != -1) {
            // While backBlocked2 is set, slots 7..15 map to handleMenuAction2(0..8) and send no
            // key. Otherwise they send getPlayerCount(). Slot 2 falls to the default and sends 1.
            if (backBlocked2) {
                switch (labelSlot) {
                    case 7: case 8: case 9: case 10: case 11: case 12: case 13: case 14: case 15:
                        handleMenuAction2(labelSlot - 7);
                        break;
                    default:
                        break;
                }
            }
            canvas.beginUpdate();
            drawItemById(labelSlot, false);
            canvas.endUpdate();
            switch (labelSlot) {
                case 0:
                    dealerTurn2 = true;
                    code = 1;
                    break;
                case 1:
                    dealerTurn2 = false;
                    code = 1;
                    break;
                case 3:
                    code = 4;
                    break;
                case 4:
                    code = 5;
                    break;
                case 5:
                    code = 2;
                    break;
                case 6:
                    code = 3;
                    break;
                case 7: case 8: case 9: case 10: case 11: case 12: case 13: case 14: case 15:
                    if (backBlocked2) {
                        break;
                    }
                    code = getPlayerCount();
                    break;
                default:
                    code = 1;
                    break;
            }
            labelSlot = -1;
            if (code != 0) {
                tapKey(code);
            }
        }
    }

    private void showRoundStatus() {
        String text = "";
        this.screenState = 27;
        drawTable();
        switch (this.getModeId()) {
            case 0: {
                text = "四風子連打";
                break;
            }
            case 1: {
                text = "四人立直";
                break;
            }
        }
        this.drawCenteredText(text, 166);
    }
}
