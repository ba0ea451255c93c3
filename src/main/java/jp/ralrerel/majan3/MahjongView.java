package jp.ralrerel.majan3;

import android.content.Context;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;
import android.util.Log;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.KeyCharacterMap;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import android.content.Intent;
import android.net.Uri;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import android.view.KeyEvent;
import android.os.Build;
import android.view.MotionEvent;

/**
 * Game screen drawn on a SurfaceView. running, pauseRequested and surfaceDestroyed are volatile so
 * that a change made on one thread is seen by the game thread.
 */
class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    static Context appContext;
    public static GameCanvas canvas;
    public static boolean foreground;
    private boolean showDrawnTile;
    private int scrollX;
    private int startingPoints;
    private boolean autoDiscard;
    private ImageSprite scoreBoardImage;
    private int messageTimer;
    private boolean messageShown;
    private boolean inputEnabled;
    private int touchStartX;
    private int selectedTile;
    private ImageSprite tableImage;
    private long lastTouchTime;
    private boolean menuVisible;
    private int screenWidth;
    private int touchStartY;
    private ImageSprite tileFaceImage;
    private long lastKeyTime;
    private boolean confirmShown;
    private int screenHeight;
    private int discardIndex;
    private int callType;
    private ImageSprite tileBackImage;
    private boolean timerRunning;
    private boolean helpShown;
    private int offsetX;
    private Random random;
    private boolean callAvailable;
    private ImageSprite tileSideImage;
    private long turnStartTime;
    private boolean recordShown;
    private int offsetY;
    private int touchX;
    private boolean ponAvailable;
    private ImageSprite smallTileImage;
    private boolean waitingInput;
    private boolean settingsShown;
    private boolean surfaceReady;
    private int touchY;
    private boolean kanAvailable;
    private ImageSprite windImage;
    private boolean keyPressed;
    private int settingsCursor;
    private boolean threadStarted;
    private int dragX;
    private long frameStartTime;
    private boolean ronAvailable;
    private ImageSprite digitImage;
    private boolean touchPressed;
    private volatile boolean running;
    public int displaySetting;
    private float scaleX;
    private ImageSprite buttonImage;
    private boolean touchReleased;
    private ImageSprite titleImage;
    private int dragY;
    public int speedSetting;
    private float scaleY;
    private ImageSprite cursorImage;
    private boolean longPress;
    private ImageSprite backgroundImage;
    private int dragDistance;
    private ImageSprite logoImage;
    public int displayFlags;
    private boolean scaled;
    private ImageSprite dialogImage;
    private ImageSprite frameImage;
    private int dealerSeat2;
    private Majan3 activity;
    public int cpuSetting;
    private ImageSprite arrowImage;
    private int actionCount;
    private ImageSprite panelImage;
    private int activePlayer;
    private float viewWidth;
    private int animationFrame;
    private int resultPage;
    private ImageSprite menuImage;
    private int discardCount;
    private float viewHeight;
    private String titleText;
    private ImageSprite iconImage;
    private int playerRank;
    private int viewLeft;
    private int callSeat;
    private String statusText;
    private ImageSprite riichiStickImage;
    private int markerX;
    private int activeButtonCount;
    private int callTile;
    private volatile boolean pauseRequested;
    private ImageSprite pointStickImage;
    private int markerY;
    private int viewTop;
    private int callTarget;
    private boolean agariShown;
    private volatile boolean surfaceDestroyed;
    private ImageSprite dealerMarkImage;
    private int markerWidth;
    private int touchAreaWidth;
    public int colorSetting;
    private boolean yakuShown;
    private boolean resumeGame;
    private ImageSprite doraImage;
    private int markerHeight;
    private int touchAreaHeight;
    private int waitTile;
    private int helpPage;
    private ImageSprite numberImage;
    private int wallCount;
    private int bonusCount;
    private int waitCount;
    private ImageSprite lampImage;
    private int keyCode;
    private int fuCount;
    private ImageSprite bubbleImage;
    private boolean keyRepeat;
    private boolean furitenFlag;
    private ImageSprite shadowImage;
    private float touchScale;
    private int yakuCount;
    private float touchOffsetX;
    private boolean menzenFlag;
    private int yakuPage;
    private float touchOffsetY;
    private boolean tsumoFlag;
    private int doraCount;
    private int yakuScroll;
    private boolean firstTurn;
    private boolean isLandscape;
    private boolean ippatsuFlag;
    private int uraDoraCount;
    private int scoreChange;
    private int recordPage;
    private ImageSprite resultImage;
    private boolean drawFinished;
    private boolean compactLayout;
    private boolean haiteiFlag;
    private int kanCount;
    private int paymentAmount;
    private boolean recordLoaded;
    private ImageSprite yakuImage;
    private boolean roundStarted;
    private boolean houteiFlag;
    private boolean rinshanFlag;
    private int northCount;
    private boolean scoreAnimating;
    private boolean vibrationEnabled;
    private ImageSprite rankImage;
    private boolean roundEnded;
    private boolean callMenuShown;
    private boolean chankanFlag;
    private boolean autoSort;
    private boolean scoreShown;
    private ImageSprite ribbonImage;
    private boolean handDealt;
    private boolean riichiMenuShown;
    private boolean doubleRiichiFlag;
    private boolean autoWin;
    private ImageSprite overlayImage;
    private boolean tutorialShown;
    private ImageSprite markImage;
    private boolean turnEnded;
    private boolean tileDrawn;
    private boolean tenhouFlag;
    private long animationStartTime;
    private int menuReturnState;
    private ImageSprite labelImage;
    private boolean discardDone;
    private boolean tileDiscarded;
    private boolean chihouFlag;
    private boolean autoPass;
    private int menuItemCount;
    public int selectedMenu;
    private ImageSprite badgeImage;
    private boolean boardDirty2;
    private boolean tileCalled;
    private boolean renhouFlag;
    private boolean fastMode;
    private int menuX;
    private int menuCursor;
    private int turnSeat;
    private boolean flagChain;
    private boolean kanDeclared;
    private boolean nagashiFlag;
    private boolean showHints;
    private int menuY;
    private boolean dialogOpen;
    private int drawSeat;
    private boolean canUndo;
    private boolean riichiDeclared;
    private boolean exhaustiveDraw;
    private boolean showGuide;
    private int menuWidth;
    private boolean exitRequested;
    private boolean drawBorder;
    private long roundStartTime;
    private boolean abortiveDraw;
    private boolean soundLoaded;
    private int menuHeight;
    private boolean exitConfirmed;
    private int discardSeat;
    private boolean dealerWon;
    private boolean padVisible;
    private boolean bgmPlaying;
    private String messageText;
    private int callerSeat;
    private boolean gameOver;
    private boolean padPressed;
    private long bgmStartTime;
    private int rankingPage;
    private String subMessageText;
    private byte dataMajor;
    private boolean flagStart;
    private boolean callDecided;
    private boolean playerTenpai;
    private long playTime;
    private int rankingCursor;
    private int[] seatOrder;
    private byte dataMinor;
    private boolean strongCpu;
    private boolean riichiPossible;
    private boolean opponentTenpai;
    private long totalPlayTime;
    private int rankingCount;
    private byte recordVersion;
    private boolean handChanged;
    private boolean playerFuriten;
    private boolean tileHighlighted;
    private long lastSaveTime;
    private boolean flagDoubleDown;
    private byte dataBuild;
    private boolean boardChanged;
    private boolean discardHighlighted;
    private boolean hintShown;
    private boolean adShown;
    private int currentScore;
    private int currentHan;
    private byte cpuSpeed;
    private boolean messageChanged;
    private boolean cursorShown;
    private ImageSprite eastImage;
    private int adHeight;
    private int currentFu;
    private int gamesWon;
    private int padX;
    private boolean resultChanged;
    private ImageSprite southImage;
    private int adWidth;
    private int currentYakuCount;
    private int gamesPlayed;
    private int padY;
    private boolean layoutChanged;
    private ImageSprite westImage;
    private int bestScore2;
    private int highScore;
    private int padWidth;
    private boolean paletteChanged;
    private ImageSprite northImage;
    private boolean adLoaded;
    private int scoreLimit;
    private int padHeight;
    private boolean fontChanged;
    private ImageSprite riichiImage;
    private int adTimer;
    private int animFrame2;
    private long lastDrawTime;
    private boolean backgroundChanged;
    private ImageSprite tsumoImage;
    private int adRetry;
    private int limitHan;
    private int animX;
    private long lastUpdateTime;
    private boolean menuChanged;
    private ImageSprite ronImage;
    private boolean rankingLoaded;
    private int reviewIndex;
    private boolean limitHand;
    private int animY;
    private boolean scoreChanged;
    private ImageSprite ponImage;
    private int rankingScroll;
    private boolean eastRound;
    private int animFrame3;
    private boolean seatChanged;
    private ImageSprite kanImage;
    private boolean rankingShown;
    private boolean reviewMode;
    private boolean yakumanHand;
    private int remainingTiles;
    private boolean wallChanged;
    private ImageSprite chiImage;
    private boolean rankingUpdated;
    private boolean reviewPaused;
    private int[] cellFlags = new int[4];
    private int[] handCounters = new int[6];
    private int[] handTiles2 = new int[14];
    private int[] bestMelds = new int[14];
    /**
     * initGame replaces this initial value with -2.
     */
    private int screenState = -10341;
    private int[] windCounts = new int[6];
    private int[] discardCounts;
    private int[] meldCounts;
    private int[] wallTiles;
    private int[] handSizes;
    private int[] doraIndicators;
    private int[] riichiTurns;
    private int[] discards;
    private int[][] waitTiles;
    private int[] yakuList;
    private String[] yakuNames;
    private boolean[] riichiFlags;
    private boolean[] furitenFlags;
    private int[] scoreHistory;
    private int[] rankHistory;
    private int[] callValues;
    final String[] playerNames;
    private int volumeLevel;
    private Thread gameThread;
    private boolean[] seatActive;
    private boolean[] seatCalled;
    private int[] cpuLevels;
    private int[] cpuStyles;
    private int cpuThinkTime;
    private boolean[] keyStates;
    private boolean[] keyTriggered;
    private long[] keyTimes;
    private int[] buttonX;
    private int[] buttonY;
    private boolean[] buttonPressed;
    private StringBuffer messageBuffer;
    private StringBuffer scoreBuffer;
    private String resultText;
    private int resultScore;
    private boolean[] ponFlags;
    private boolean[] chiFlags;
    private boolean[] kanFlags;
    private boolean[] ronFlags;
    private int[] touchAreaX;
    private int[] touchAreaY;
    private int[] touchAreaWidths;
    private int[] touchAreaHeights;
    private int[] touchAreaIds;
    private int[] touchAreaStates;
    int[] recordData;
    private int[] itemXs;
    private int[] itemYs;
    private int[] slotWidth;
    private int[] slotHeight;
    private int[] slotTile;
    private int[] slotSeat;
    private int[] slotType;
    private int[] slotState;
    private int[] slotTimer;
    private boolean[] slotVisible;
    private boolean[] slotEnabled;
    private StringBuffer[] lineBuffers;
    private boolean[] buttonDown;
    private int[] rankingScores;
    private int[] rankingDates;
    private int[] rankingGames;
    private int[] rankingWins;
    private int[] rankingRanks;
    private int[] rankingPoints;
    private String[] rankingNames;
    private String[] rankingLabels;
    private int[] actionList;
    private int[] yakuHan;
    private int[] yakuIds;
    private int[] effectX;
    private long[] effectTimes;
    private int[] reviewTiles;
    private boolean[] isRowReady;
    private int reviewCount;
    private String[] helpTexts;
    private SurfaceHolder surfaceHolder;

    /**
     * Stores the current state in menuReturnState before the menu takes over. All items start
     * enabled, and only the first three can be disabled through the flags. Flags for items past
     * menuItemCount are ignored. menuItemCount must not exceed the length of menuItemEnabled.
     */
    private void openMenu(int menuX, int menuY, int menuWidth, int menuHeight, int menuItemCount, boolean firstEnabled, boolean secondEnabled, boolean thirdEnabled) {
        menuReturnState = screenState;
        this.menuX = menuX;
        this.menuY = menuY;
        this.menuWidth = menuWidth;
        this.menuHeight = menuHeight;
        this.menuItemCount = menuItemCount;
        for (int i = 0; i < menuItemCount; i++) {
            buttonDown[i] = true;
        }
        if (menuItemCount > 0) {
            buttonDown[0] = firstEnabled;
        }
        if (1 < menuItemCount) {
            buttonDown[1] = secondEnabled;
        }
        if (2 < menuItemCount) {
            buttonDown[2] = thirdEnabled;
        }
        initMenuCursor();
    }

    /**
     * Mode 0 copies the hand into a 14-slot buffer and overwrites its last held slot with
     * 268435456. It then sorts the buffer and draws only the first 13 slots. A hand size of 0
     * would index -1 and throw.
     */
    private void drawPlayerHand(int mode, int[] tiles) {
        if (mode == 0) {
            int[] sorted = new int[14];
            copyTiles(tiles, sorted);
            if (flagDoubleDown) {
                // The winner's hand size is used once the winner is revealed; otherwise seat 0's.
                sorted[handSizes[activePlayer] - 1] = 268435456;
            } else {
                sorted[handSizes[0] - 1] = 268435456;
            }
            sortScores(sorted);
            drawTiles(sorted, 18, 207, 4, 13);
        } else {
            // Other modes clear a 238×28 strip and draw all 14 entries. Mode 2 uses direction 4,
            // three pixels lower; any other mode uses direction 0.
            drawColorBase(8, 208, 238, 28);
            if (mode == 2) {
                drawTiles(tiles, 8, 211, 4, 14);
            } else {
                drawTiles(tiles, 8, 208, 0, 14);
            }
        }
    }

    /**
     * Draws a 60×20 frame with the text inset by 12 and 4. The text is bluish when tenpai and
     * reddish otherwise.
     */
    private void drawTenpaiLabel(boolean tenpai, int x, int y) {
        drawBox(x, y, 60, 20);
        drawTextWithColor(tenpai ? " \u8074\u724c " : "\u4e0d\u8074\u724c", x + 12, y + 4,
                tenpai ? Color.rgb(128, 128, 255) : Color.rgb(255, 128, 128));
    }

    /**
     * Returns the y part of the slot position after getTileOffset; the x part is discarded.
     */
    private int getSlotTileY(int tile) {
        int slot = indexOfCode(tile);
        return getButtonOffset(tile, itemXs[slot], itemYs[slot])[1];
    }

    /**
     * Adds all four entries of playerScores, including index 3.
     */
    private int countMeldYakuhai() {
        return countYakuhai(cellFlags[0]) + countYakuhai(cellFlags[1]) + countYakuhai(cellFlags[2]) + countYakuhai(cellFlags[3]);
    }

    /**
     * Rebuilds actionList from index 0. Standard layout gives 0,2,3,4,5,6 (count 6). Alternate
     * layout with riichi possible and flag 0x400 gives 1,2,3,4,5,6. Alternate layout without them
     * gives 2 to 6 (count 5).
     */
    private void buildActionList() {
        actionCount = 0;
        boolean alt = isLandscape;
        if (!alt) {
            int[] list = actionList;
            actionCount = 1;
            list[0] = 0;
        }
        // Action 1 is offered only in the alternate layout, and action 0 only outside it.
        if (alt && riichiPossible && (displayFlags & 0x400) != 0) {
            actionList[actionCount++] = 1;
        }
        int[] list = actionList;
        int count = actionCount;
        list[count] = 2;
        list[count + 1] = 3;
        list[count + 2] = 4;
        list[count + 3] = 5;
        actionCount = count + 5;
        list[count + 4] = 6;
    }

    // Keeps the yakuman set worth the most points: 0xa00 counts once, 0xb00 counts double.
    private void updateBestYakuman(int[] yaku) {
        // Only the first 14 entries are read, so yaku needs at least 14.
        int[] values = new int[14];
        int count = 0;
        for (int index = 0; index < 14; index++) {
            int kind = yaku[index] & 0xf00;
            if (kind != 2560) {
                if (kind == 2816) {
                    count += 2;
                    values[index] = 2;
                }
            } else {
                count++;
                values[index] = 1;
            }
        }
        // Each unit is worth 48000 on a dealer win and 32000 otherwise. For example, one 0xa00
        // entry and one 0xb00 entry give count 3: 96000 for a non-dealer, and bestHan 39.
        int score = (eastRound ? 48000 : 32000) * count;
        // The comparison is strict, so a tie keeps the earlier set. bestYaku keeps the caller's
        // array itself, not a copy, so later writes to that array show up here.
        if (score > bestScore2) {
            bestScore2 = score;
            this.handTiles2 = yaku;
            bestMelds = values;
            animFrame2 = count * 13;
        }
    }

    /**
     * Returns the widest string's pixel width in the current font, or 0 for an empty array.
     */
    private int maxTextWidth(String[] texts) {
        int width = 0;
        for (int index = 0; index < texts.length; index++) {
            if (width <= canvas.stringWidth(texts[index])) {
                width = canvas.stringWidth(texts[index]);
            }
        }
        return width;
    }

    /**
     * Draws tiles in one of several layouts. Directions 0 and 4 draw a horizontal hand with melds.
     * Directions 1 and 2 draw the side hands as columns and always read 14 entries, ignoring
     * count. Directions 3, 5 and 6 draw grids and move the marker. Any other direction draws
     * nothing.
     */
    private void drawTiles(int[] tiles, int x, int y, int direction, int count) {
        int tileDirection = 4;
        switch (direction) {
            case 0:
            case 4:
                {
                    if (direction == 0) {
                        tileDirection = 0;
                    }
                    int meldY = y + (direction == 0 ? 9 : 7);
                    for (int index = 0; index < count; index++) {
                        int tile = tiles[index];
                        // An entry with any of bits 0xf000 set starts a meld made of it and the
                        // next two entries. The inner loop uses up all three, and the trailing
                        // index-- undoes the outer loop's step. A meld entry must be followed by
                        // two more entries in the array. -1 is never taken as a meld.
                        if (tile != -1 && (tile & 0xf000) != 0) {
                            int spacing;
                            // Bit 0x8000 packs the meld at 9 pixels per tile instead of 13.
                            if ((0x8000 & tile) != 0) {
                                spacing = 9;
                            } else {
                                spacing = 13;
                            }
                            // Leaves a 6-pixel gap before each meld.
                            x += 6;
                            for (int part = 0; part < 3; part++) {
                                int meldTile = tiles[index];
                                boolean sideways;
                                if ((meldTile & 0x200000) != 0) {
                                    sideways = true;
                                } else {
                                    sideways = false;
                                }
                                boolean drawSideways;
                                // With bit 0x1000, the first and third tiles are drawn as -1, the
                                // value the side hands use for backs, so only the middle tile
                                // shows its face.
                                if ((meldTile & 0x1000) != 0 && (part == 0 || part == 2)) {
                                    meldTile = -1;
                                    drawSideways = sideways;
                                } else if ((0x8000 & meldTile) != 0 && part == 2) {
                                    drawSideways = false;
                                    drawTile(meldTile, x, meldY, 3, false, false);
                                    x += spacing;
                                    if (sideways) {
                                        meldTile = tiles[index];
                                        drawSideways = true;
                                    } else {
                                        meldTile = tiles[index];
                                    }
                                } else {
                                    drawSideways = sideways;
                                }
                                drawTile(meldTile, x, meldY, 3, false, drawSideways);
                                x += spacing;
                                // A sideways tile takes 4 pixels more than the spacing.
                                if (sideways) {
                                    x += 4;
                                }
                                index++;
                            }
                            index--;
                        } else {
                            drawTile(tile, x, y, tileDirection, false, false);
                            x += 16;
                        }
                    }
                    break;
                }
            case 1:
                {
                    int firstMeld = 1;
                    for (int index = 0; index < 14; index++) {
                        int tile = tiles[index];
                        // An 8388608 entry draws nothing but still moves y by 10, leaving a gap.
                        if (tile != 8388608) {
                            if (tile != -1 && (tile & 0xf000) != 0) {
                                y += firstMeld != 0 ? 4 : 0;
                                for (int part = 0; part < 3; part++) {
                                    int meldTile = tiles[index];
                                    boolean sideways;
                                    if ((meldTile & 0x200000) != 0) {
                                        sideways = true;
                                    } else {
                                        sideways = false;
                                    }
                                    drawTile(meldTile, x, y, 5, false, sideways);
                                    int nextY = y + 13;
                                    if (sideways) {
                                        y += 17;
                                    } else {
                                        y = nextY;
                                    }
                                    index++;
                                }
                                firstMeld = 0;
                                index--;
                                continue;
                            }
                            // Seat 2 shows faces only when it is the revealed winner, or in state
                            // 31 when its hand is flagged revealed. Otherwise each entry is a
                            // back, drawn as -1 with a 10-pixel step.
                            if (flagDoubleDown && activePlayer == 2 || screenState == 31 && isRowReady[2]) {
                                int handSize = handSizes[2];
                                // The hand's last tile (index handSizes[2] - 1) is skipped unless
                                // showDrawnTile is set.
                                if (index != handSize - 1 || showDrawnTile) {
                                    // After the pre-decrement, handSize holds that same last
                                    // index, so the last tile is drawn 2 pixels lower than the
                                    // rest.
                                    drawTile(tile, x, index == --handSize ? y + 2 : y, 5, false, false);
                                }
                                y += 13;
                                continue;
                            }
                            drawTile(-1, x, y, 1, false, false);
                        }
                        y += 10;
                    }
                    break;
                }
            case 2:
                {
                    int firstMeld = 1;
                    for (int index = 0; index < 14; index++) {
                        int tile = tiles[index];
                        // This column grows upward: every step subtracts from y. An 8388608 entry
                        // only leaves a 10-pixel gap.
                        if (tile == 8388608) {
                            y -= 10;
                        } else if (tile != -1 && (tile & 0xf000) != 0) {
                            y -= firstMeld != 0 ? 7 : 0;
                            int part = 0;
                            while (part < 3) {
                                boolean sideways;
                                if ((tiles[index] & 0x200000) != 0) {
                                    sideways = true;
                                } else {
                                    sideways = false;
                                }
                                // Tiles after the first are clipped to a band starting at their
                                // own y. This keeps each tile from painting over the one drawn
                                // just below it.
                                if (firstMeld == 0) {
                                    canvas.setClip(0, y - (sideways ? 4 : 0), 240, (sideways ? 4 : 0) + 12);
                                }
                                int meldTile;
                                int meldX;
                                if (sideways) {
                                    y -= 4;
                                    meldTile = tiles[index];
                                    meldX = x - 17;
                                } else {
                                    meldTile = tiles[index];
                                    meldX = x - 17;
                                }
                                drawTile(meldTile, meldX, y, 6, false, sideways);
                                y -= 13;
                                index++;
                                canvas.resetClip();
                                part++;
                                firstMeld = 0;
                            }
                            index--;
                        } else if (flagDoubleDown && activePlayer == 1 || screenState == 31 && isRowReady[1]) {
                            int handSize = handSizes[1];
                            if (index != handSize - 1 || showDrawnTile) {
                                if (index == --handSize) {
                                    drawTile(tile, x - 17, y - 2, 6, false, false);
                                } else {
                                    if (index > 0) {
                                        // Revealed tiles after the first use the same clipping.
                                        // resetClip after every draw keeps the band from affecting
                                        // later drawing.
                                        canvas.setClip(0, y, 240, 12);
                                    }
                                    drawTile(tiles[index], x - 17, y, 6, false, false);
                                }
                            }
                            canvas.resetClip();
                            y -= 13;
                        } else {
                            drawTile(-1, x - 7, y, 2, false, false);
                            y -= 10;
                        }
                    }
                    break;
                }
            case 3:
                {
                    int tileX = x;
                    for (int index = 0; index < count; index++) {
                        int tile = tiles[index];
                        // Bits 0x100000 (marked) and 0x200000 (sideways) are flags. Masking with
                        // 0xfffff strips them before the tile value is drawn.
                        boolean marked = (tile & 0x100000) != 0;
                        boolean sideways;
                        if ((tile & 0x200000) != 0) {
                            sideways = true;
                        } else {
                            sideways = false;
                        }
                        drawTile(tile & 0xfffff, tileX, y, 3, marked, sideways);
                        // Outside state 29, the marker follows every tile, so it ends up under the
                        // last one drawn.
                        if (screenState != 29) {
                            markerX = tileX;
                            markerY = y + 19;
                            markerWidth = sideways ? 17 : 13;
                            markerHeight = 2;
                        }
                        int nextX = tileX + 13;
                        if ((tiles[index] & 0x200000) != 0) {
                            nextX = tileX + 17;
                        }
                        // Rows hold six tiles. After indices 5, 11 and 17, the next tile starts a
                        // new row 18 pixels lower, back at the original x.
                        if (index != 5 && index != 11 && index != 17) {
                            tileX = nextX;
                        } else {
                            y += 18;
                            tileX = x;
                        }
                    }
                    break;
                }
            case 5:
                {
                    int tileY = y;
                    for (int index = 0; index < count; index++) {
                        int tile = tiles[index];
                        boolean sideways;
                        if ((tile & 0x200000) != 0) {
                            sideways = true;
                        } else {
                            sideways = false;
                        }
                        drawTile(tile & 0xfffff, x, tileY, 5, (tile & 0x100000) != 0, sideways);
                        if (screenState != 29) {
                            markerX = x - 2;
                            markerY = tileY;
                            markerWidth = 2;
                            markerHeight = sideways ? 17 : 13;
                        }
                        if ((tiles[index] & 0x200000) != 0) {
                            tileY += 4;
                        }
                        tileY += 13;
                        // Columns hold seven tiles. After indices 6 and 13, the next column starts
                        // 17 pixels to the left, back at the original y.
                        if (index == 6 || index == 13) {
                            x -= 17;
                            tileY = y;
                        }
                    }
                    break;
                }
            case 6:
                {
                    int tileY = y;
                    for (int index = 0; index < count; index++) {
                        int tile = tiles[index];
                        boolean sideways;
                        if ((tile & 0x200000) != 0) {
                            // A sideways tile moves up 4 pixels before drawing, because this
                            // column grows upward.
                            tileY -= 4;
                            sideways = true;
                        } else {
                            sideways = false;
                        }
                        boolean marked = (tile & 0x100000) != 0;
                        // The first tile of each column (indices 0, 7 and 14) is drawn unclipped.
                        // Later tiles are clipped so they do not cover the tile below.
                        if (index != 0 && index != 7 && index != 14) {
                            canvas.setClip(0, tileY, 240, (sideways ? 4 : 0) + 13);
                        }
                        drawTile(tiles[index] & 0xfffff, x, tileY, 6, marked, sideways);
                        canvas.resetClip();
                        if (screenState != 29) {
                            markerX = x + 17;
                            markerY = tileY;
                            markerWidth = 2;
                            markerHeight = sideways ? 17 : 13;
                        }
                        tileY -= 13;
                        // Columns in this direction advance to the right.
                        if (index == 6 || index == 13) {
                            x += 17;
                            tileY = y;
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Draws the end-of-round screen. Depending on state, it also changes the round, dealer and
     * counters, so every call has effects.
     */
    private void drawRoundResult() {
        drawColorBase(0, 0, 240, 240);
        fillRect(80, 80, 80, 70, Color.rgb(0, 0, 0));
        int currentState = this.screenState;
        // Round info is hidden in states 40 and 41.
        if (currentState != 40 && currentState != 41) {
            drawScorePanel(20);
        }
        // Only seats 0 to 2 are drawn.
        drawPlayerPanel(80, 146, 0, "");
        drawPlayerPanel(160, 72, 1, "");
        drawPlayerPanel(0, 72, 2, "");
        int resultState = this.screenState;
        // 本場・供託がまだなら反映する（32、または点数の変化が無く 32 を飛ばした 33 の最初の描画）
        boolean applyCounters = appliedResultState == 0;
        if (resultState == 33) {
            drawCenteredLabel(flagChain ? "\u89aa\u6d41\u308c\u307e\u3059" : "\u9023\u8358\u3067\u3059", 109, Color.rgb(255, 255, 255));
            // Each call in state 33 with dealerRotates set advances roundNumber. The dealer moves
            // to the next of three seats (0→1→2→0) only while the new roundNumber is below 6.
            // Going from 5 to 6 leaves the dealer in place.
            // 局の結果（局・親・本場・供託）は再描画しても一度だけ反映する
            boolean apply = appliedResultState != 33;
            appliedResultState = 33;
            if (apply && flagChain && ++animFrame3 < 6) {
                dealerSeat2 = (dealerSeat2 + 1) % 3;
            }
        } else if (resultState == 40) {
            drawCenteredLabel("\u534a\u8358\u7d42\u4e86", 109, Color.rgb(255, 255, 255));
        } else if (resultState == 41) {
            drawCenteredLabel("\u3042\u306a\u305f\u306f\n" + playerRank + "\u4f4d\u3067\u3057\u305f!", 103, Color.rgb(255, 255, 255));
        }
        if (applyCounters) {
            // Any other state applies these flags in order, so resetRepeatCount wins when
            // addRepeatCounter is also set.
            if (appliedResultState == 0) appliedResultState = 32;
            if (boardDirty2) {
                animY++;
            }
            if (canUndo) {
                animX = 0;
            }
            if (drawBorder) {
                animY = 0;
            }
        }
    }

    // Returns the coordinate to use for a button; sets adjusted[0] when it was moved.
    private int adjustButtonPosition(int buttonId, int position, int buttonIndex, boolean[] adjusted) {
        // The alternate-layout branch applies only on the player's turn, with no call or riichi
        // menu open and flag 0x400 clear. The listed ids are flagged as adjusted even when flag
        // 0x80 is clear and the position comes back unchanged. All later rules are skipped.
        if (isLandscape && !canWin && !canRon2 && (displayFlags & 0x400) == 0 && hasOnScreenButtons()) {
            switch (buttonId) {
                case 5:
                case 6:
                    adjusted[0] = true;
                    return (displayFlags & 0x80) != 0 ? position - 140 : position;
                case 7:
                case 8:
                case 9:
                case 10:
                    adjusted[0] = true;
                    return (displayFlags & 0x80) != 0 ? position + 98 : position;
                default:
                    switch (buttonId) {
                        case 16:
                        case 17:
                        case 19:
                        case 20:
                            adjusted[0] = true;
                            return (displayFlags & 0x80) != 0 ? position + 102 : position;
                        default:
                            return position;
                    }
            }
        }
        // result holds 8 only for id 6 in the call-menu rule below; in every other case it ends up
        // as position.
        int buttonCount = activeButtonCount;
        int result = 8;
        // This rule needs buttons to be active, buttonIndex up to and including activeButtonCount,
        // flag 0x20 clear and no riichi menu. Ids then move to fixed spots: 5 and 6 to 4, 13 to 8,
        // 14 and 18 to 186, and 20 to 132. Ids 21–30 shift by 64, and 7–10 go through
        // adjustSideButton. Any other id keeps its position but is still flagged as adjusted.
        if (buttonCount > 0 && buttonIndex <= buttonCount && (displayFlags & 0x20) == 0 && !canRon2) {
            if (buttonId != 5 && buttonId != 6) {
                if (buttonId != 13) {
                    if (buttonId != 14 && buttonId != 18) {
                        if (buttonId != 20) {
                            if (7 <= buttonId && buttonId <= 10) {
                                position = adjustSideButton(buttonId, position);
                            } else if (21 <= buttonId && buttonId <= 30) {
                                position += 64;
                            }
                        } else {
                            position = 132;
                        }
                    } else {
                        position = 186;
                    }
                } else {
                    position = 8;
                }
            } else {
                position = 4;
            }
            adjusted[0] = true;
        }
        // An undecided call menu with flag 0x40 overrides the rule above: id 5 goes to 186 and id
        // 6 to 8.
        if (!flagTwin && canWin && (displayFlags & 0x40) != 0) {
            if (buttonId == 5) {
                adjusted[0] = true;
                return 186;
            }
            if (buttonId == 6) {
                adjusted[0] = true;
                return result;
            }
        }
        // adjusted[0] is only ever set to true here, never cleared, so the caller must reset it
        // beforehand.
        result = position;
        return result;
    }

    private void initGame() {
        setTimerConfig(0, 100, true);
        setTimerConfig(1, 50, true);
        loadSettings();
        // A saveVersion other than 3 triggers a full reset: the record is reinitialised, sound is
        // enabled, rule level and speed go to 3, and 25000 points go into each of the ten saved
        // slots. savedPoints needs at least ten entries.
        if (dataMajor != 3) {
            initRecord(0, 2200, 0);
            loadSettings();
            strongCpu = true;
            volumeLevel = 3;
            cpuSpeed = 3;
            startingPoints = 25000;
            for (int i = 0; i < 10; i++) {
                callValues[i] = 25000;
            }
            saveSettings();
            // Set after saving, so the points block below also runs and clears gamesPlayed.
            dataMinor = -1;
        }
        if (dataMinor != 1) {
            startingPoints = 25000;
            for (int i = 0; i < 10; i++) {
                callValues[i] = 25000;
            }
            gamesPlayed = 0;
            saveSettings();
        }
        // A settingsVersion other than 1 drops any resumable game.
        if (dataBuild != 1) {
            flagStart = false;
            saveSettings();
        }
        // gameSpeed is a byte; zero or a negative value falls back to 3.
        if (cpuSpeed <= 0) {
            cpuSpeed = 3;
        }
        random = new Random();
        screenState = -2;
        canvas.setFontSize(12);
    }

    /**
     * The drawn pad is placed with getTileOffset and scale. Touch areas 0 to 3 use x and y as
     * given, with no offset, scaling or mirroring.
     */
    private void showDirectionPad(int x, int y) {
        int[] offset = getButtonOffset(-1, x, y);
        padVisible = true;
        padX = offset[0] + x;
        padY = offset[1] + y;
        padWidth = scaleByPercent(88);
        padHeight = scaleByPercent(88);
        // Mirrors across the 240-pixel width using a 94-pixel span; for example, padX 10 becomes
        // 136.
        if (isLandscape && compactLayout) {
            padX = 240 - (padX + 94);
        }
        // The touch areas form a cross 88 pixels across. Area 0 is the top arm and area 1 the
        // bottom arm, each 20×38 and 50 pixels apart. Area 2 is the left arm and area 3 the right
        // arm, each 38×26 and starting 34 pixels down.
        int columnX = x + 34;
        addLayoutEntry(0, columnX, y, 20, 38, true, "");
        addLayoutEntry(1, columnX, y + 50, 20, 38, true, "");
        int rowY = y + 34;
        addLayoutEntry(2, x, rowY, 38, 26, true, "");
        addLayoutEntry(3, x + 50, rowY, 38, 26, true, "");
    }

	private int turnCount;

	private boolean canPon;

	private int handCursor;

	private long lastAdTime;

	private boolean canKan;

	private int sdkVersion;

	private int dealerSeat;

	private boolean canRon;

	private int boardWidth;

	private int phase;

	private int twoCanMode;

	private ImageSprite bgImage;

	private boolean animating2;

	private boolean canPei;

	private int savedState;

	private boolean allowCancel;

	private ImageSprite textImage;

	private boolean canRiichi;

	private int bonusPoints;

	private boolean allowed;

	private boolean canTsumo;

	private int actionType;

	private int touchedTile;

	private long lastTickTime;

	public int displayMode;

	private int meldCount;

	public int lastRewardFlags;

	private int candidateIndex;

	private int dragCursor;

	private int playerState;

	private int bonusCount1;

	private ImageSprite operatorImage;

	private ImageSprite buttonJSprite;

	private int bonusCount2;

	private ImageSprite buttonImage2;

	private ImageSprite temochiSprite;

	public int bestScore;

	private ImageSprite buttonMSprite;

	private int bonusCount3;

	private int cursorPos2;

	private int bestMatches;

	private int boxBottom;

	private int bestRounds;

	private ImageSprite backImage;

	private ImageSprite buttonPSprite;

	private boolean dailyRewardReady;

	private ImageSprite buttonQSprite;

	private boolean barVisible;

	private boolean boxColor;

	private ImageSprite backBuffer;

	private boolean allowKan;

	private ImageSprite bgImage2;

	private boolean handOpened;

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

	private int animCursor;

	private int yakuStep;

	private int recordState;

	private boolean animating;

	private boolean canChi;

	private int[] countBuffer = new int[6];

	private int[][] playerHands;

	private int[] hintTiles1;

	private int[][] callSets;

	private int[] handFlags;

	private boolean[] claimFlags;

	private boolean[] callFlags;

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
		disarmTimer(0);
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
		}
		disarmTimer(0);
		armTimer(0);
	}


	private void drawStatusLabels() {
		switch (screenState) {
		case 22: {
			String labelLeft = canPei ? "ペー" : "";
			String labelRight = canRiichi ? "リーチ" : "";
			String labelAltLeft = canKan ? "カン" : "";
			String labelAltRight = canTsumo ? "ツモ" : "";
			setLabels(labelLeft, labelRight, labelAltLeft, labelAltRight);
			break;
		}
		case 0: {
			// Landscape shows the two settings labels in the last two slots instead of the first
			// two.
			if (flagRonOk) {
				setLabels("", "", "背景色", "強さ&\n速度");
			} else if (isLandscape) {
				// 縦長の画面のボタン配置では同じ場所に画面向きなどのボタン(14～20)が出るので出さない（*と#キーで変えられる）
				setLabels("", "", "", "");
			} else {
				setLabels("背景色", "強さ&\n速度", "", "");
			}
			break;
		}
		case 24: {
			String labelLeft = canChi ? "チー" : "";
			String labelRight = canPon ? "ポン" : "";
			String labelAltLeft = canKan ? "カン" : "";
			String labelAltRight = canRon ? "ロン" : "";
			setLabels(labelLeft, labelRight, labelAltLeft, labelAltRight);
			break;
		}
		// Other states clear the call flags so that stale buttons are not offered again.
		default:
			canRiichi = false;
			canTsumo = false;
			canChi = false;
			canPon = false;
			canKan = false;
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
		drawPortrait(x + 13, y, type);
		scoreText = "";
		int textColor = pickMenuColor(type, false);
		// A value outside these four leaves the label empty.
		switch (getSeatWindTile(type)) {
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


	private int adjustSideButton(int seat, int base) {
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
			if (lineEnd == -1 || canvas.stringWidth(text.substring(lineStart, lineEnd)) > maxWidth) {
				// extend the line while it still fits into maxWidth
				while (total < text.length()) {
					if (canvas.stringWidth(text.substring(lineStart, total + 1)) > maxWidth) {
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
							// move up to five digits of a split number to the next line, keeping
							// at least one character on this one
							int n = 5;
							while (lineEnd > lineStart + 1) {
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
		touchedTile = -1;
		switch (screenState) {
		case 10:
		case 22: {
			if (!isSpecialMode()) {
				int idx = getTouchedIndex(x, y);
				touchedTile = idx;
				if (idx != -1) {
					handCursor = touchedTile;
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
		touchedTile = h;
		if (h != -1) {
			candidateIndex = touchedTile;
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
				drawColorBase(x, y, 16, 28);
				break;
			}
			if (tileId == -1) {
				canvas.drawImage(buttonMSprite, x, y);
			} else {
				canvas.drawImage(temochiSprite, x, y);
				canvas.drawImageRegion(buttonJSprite, x, y + 6, srcX * 16, srcY * 22, 16, 22);
			}
			break;
		}
		case 1: {
			if (tileId == 0x800000) {
				drawColorBase(x, y, 17, 10);
				break;
			}
			canvas.drawImage(backImage, x, y);
			break;
		}
		case 2: {
			if (tileId == 0x800000) {
				drawColorBase(x, y, 17, 10);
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
				drawColorBase(x, y, 16, 28);
				break;
			}
			if (tileId == -1) {
				canvas.drawImage(bgImage2, x, y);
			} else if (mirror) {
				canvas.drawImage(highlight ? dialogSprite : buttonImage3, x, y + 5);
				canvas.setRotation(4);
				canvas.drawImageRegion(buttonImage2, x, y + 5, srcX * 13, srcY * 17, 13, 17);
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
		if (turnCount <= 0) {
			declareExhaustiveDraw();
			return;
		}
		activePlayer = 0;
		playerState = 0;
		// The count drops before the label is drawn, so the label shows what remains after this
		// draw.
		turnCount -= 1;
		drawRemainingLabel();
		int n6 = drawRandomCode();
		int[] hand = playerHands[0];
		// The drawn tile always takes the last slot of the hand.
		hand[handSizes[0] - 1] = n6;
		drawPlayerHand(1, hand);
		boolean ronOk = handOpened;
		boolean canDrawFlag = (dealerSeat2 == 0);
		int reachLevel = handFlags[0];
		boolean boxOpen = claimFlags[0];
		boolean ronAllowed = true;
		boolean usedTile = false;
		boolean declareOk = false;
		int handSize = handSizes[0];
		setGameParams(ronOk, canDrawFlag, reachLevel, boxOpen, ronAllowed, usedTile, declareOk, handSize, countBuffer, getRoundWindTile(), getSeatWindTile(0), playerHands[0]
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


	private boolean onDragTile(int mouseX, int mouseY, boolean pressed) {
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


	private void drawDiscards(int type) {
		switch (type) {
		case 0:
			drawTiles(waitTiles[0], 80, 128, 3, discardCounts[0]);
			break;
		case 1:
			drawTiles(waitTiles[1], 166, 136, 6, discardCounts[1]);
			break;
		case 2:
			drawTiles(waitTiles[2], 57, 58, 5, discardCounts[2]);
			break;
		}
	}


	private void redrawScorePanel() {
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
		boolean reachLevel = handOpened;
		boolean reachFlag = (dealerSeat2 == 0);
		boolean furiLevel = claimFlags[0];
		boolean greenLevel = false;
		boolean declareOk = false;
		boolean usedTile = false;
		int handSize = handSizes[0];
		int n6 = playerHands[0][handSizes[0] - 1];

		setGameParams(reachLevel, reachFlag, handFlags[0], furiLevel, greenLevel, declareOk, usedTile, handSize, countBuffer, getRoundWindTile(), getSeatWindTile(0),
				n6);
		// A win is checked first; meld and pair candidates are searched only if no win is taken.
		candidateIndex = 0;
		if (hasWinningHand(playerHands[0], waitTiles[0]) && !flagOptional && !callFlags[0]) {
			actionType = 4;
			return true;
		}
		markFuriten(0);
		// Candidates are offered only when handFlags[0] is at most 0, turns remain and getFlag is
		// false. Melds are tried before pairs, and the first search that finds any decides.
		if (handFlags[0] <= 0 && turnCount > 0 && !getFlag) {
			meldCount = findMeldCandidates(playerHands[0], callSets, false);
			if (meldCount >= 1) {
				actionType = 1;
				return true;
			}
			meldCount = findPonCandidates(playerHands[0], callSets);
			if (meldCount >= 1) {
				actionType = 1;
				return true;
			}
		}
		return false;
	}


	private void setTimerConfig(int index, int val, boolean flag) {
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
			if (touchedTile != -1) {
				tapKey(1);
			}
			break;
		default:
			return false;
		}
		return true;
	}


	private int colorIndex;

	private int rank;

	private boolean rollback;

	private ImageSprite actionImage;

	private int action;

	private int action0;

	private boolean ai;

	private boolean hora;

	private int uiHit;

	private int hitPhase;

	private boolean skip;

	private int promptTimer;

	private int loadTimer;

	private ImageSprite downImage;

	private int cursorTimer;

	private boolean[] playerFlags;


	// タッチ領域（ボタン）情報
	private boolean[] buttonEnabled;

	private int helpPageCount;


	private void drawHelp() {
		fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
		resetAll();

		drawPageArrow(40, 17, Color.rgb(255, 255, 0), 0);
		drawPageArrow(200, 17, Color.rgb(255, 255, 0), 1);

		drawCenteredLabel("遊び方" + helpPage + "/" + helpPageCount, 12, Color.rgb(255, 255, 255));

		String dispStr3 = "";

		// Only pages 1 to 8 have text; any other page draws just the header.
		switch (helpPage) {
		case 1:
			dispStr3 += ("モバイル3人打ち麻雀は、萬子の2\u301c8を用いない3人打ちの麻雀で、スタンダードな部類の3人打ちの麻雀です。\n\n");

			dispStr3 += "■この麻雀でのルール\n";

			dispStr3 += "●喰い断、後付、自摸平和ありです。\n";

			dispStr3 += "●25000点持ちの30000点返しです。\n";

			dispStr3 += "●ドラは表示牌の次牌です。\n";

			dispStr3 += "●裏ドラあり、槓ドラあり、槓裏なしです リーチかけなくても和了り画面で裏ドラは表示されますが、のりません。\n";
			break;
		case 2:
			dispStr3 += "●東場は親不聴は親流れ、南場は連荘です。\n";

			dispStr3 += "●二翻縛り、九種九牌、流し満貫、十三不塔、八連荘、責任払いはなし、大車輪、\u767c無し緑一色はありです。\n";

			dispStr3 += "●三連刻、四連刻はなしです。\n";

			dispStr3 += "●形式聴牌あり、振聴リーチ可能です。\n";

			dispStr3 += "●四暗刻単騎、国士無双13面、九連宝灯9面待ち、大四喜はダブル役満です。\n";

			dispStr3 += "●喰い替え可能、リーチの一発は鳴かれた時点でなくなります。\n";
			break;
		case 3:
			dispStr3 += "●場のリーチ棒は、リーチをかけて和了った場合のみもらえます。ただし、半荘最終局の場合は、かけなくてももらえます。\n";

			dispStr3 += "●西入はなしです。\n";

			dispStr3 += "●ダブロンはなし、近い方のあがりになります。\n";
			break;
		case 4:
			dispStr3 += "■3人打ち麻雀特有のルール\n";

			dispStr3 += "●萬子の2\u301c8はありません。\n";

			dispStr3 += "●北は単独1枚で場にさらすことが出来、さらにドラになります。場にさらした時は嶺上牌から1枚ツモります。\n";

			dispStr3 += "●この時、嶺上牌であがると、嶺上開花になります。\n";

			dispStr3 += "●北は通常の手持ち牌として用いることも可能ですが、その場合はドラになりません。\n";

			dispStr3 += "●北をさらしたときに、その北で手持ちの北に組み合わせて(チャカンのように)あがることは出来ません。\n";
			break;
		case 5:
			dispStr3 += "●リーチ後に北をツモったときに、その北をさらすことが可能です。\n";

			dispStr3 += "●ポン、チー、ミンカン時には北をさらすことはできません（ミンカンで北を引いた場合を含む）。\n";

			dispStr3 += "●西がドラ表示牌となった場合は手持ちの北もドラとなり、さらに場にさらした北のドラは2倍になります。\n";

			dispStr3 += "●点数は、親がツモった場合は子は半分ずつ、子がツモった場合は親が子の倍になるように近似計算した点数を支払います。\n";

			dispStr3 += "●ノーテン罰符は場に2000点で計算されます。\n";
			break;
		case 6:
			dispStr3 += "●1萬がドラ表示牌の場合、ドラは9萬になります。\n";

			dispStr3 += "●チーはできません。\n";
			break;
		case 7:
			dispStr3 += "■CPUの強さと思考速度\n" + "タイトル画面で＃キーを押すことにより、CPUの強さと思考速度を調整可能です。\n\n";

			dispStr3 += "CPUの強さが「強」でもそこまで強くありませんが、もっと自分があがりたい場合は「弱」に設定してください。\n\n";

			dispStr3 += "ただし「弱」にした場合には、成績は残りません。\n\n";
			break;
		case 8:
			dispStr3 += "■麻雀シリーズついて\n" + "Lumoゲームでは、牌交換機能や券機能がある他にはあまりない麻雀ゲームを多く公開しています。\n\n";

			dispStr3 += "興味のある方は、ｱｸｾｽキーでアクセスしてください。\n\n";
			break;
		default:
			break;
		}

		drawTitleText(dispStr3, 36, 216);
	}


	private void drawScorePanel(int baseY) {
		fillRect(83, baseY + 67, 74, 52, Color.rgb(0, 0, 0));

		// The tile row, remaining label and seat buttons are skipped in screen states 7, 32, 33,
		// 40 and 41.
		if (screenState != 7 && screenState != 32 && screenState != 33
				&& screenState != 40 && screenState != 41) {
			for (int i = 0; i < 5; i++) {
				if (i == 0) {
					drawTile(countBuffer[i], 88 + 13 * i,
							baseY + 85, 3, false,
							false);
				} else {
					// Slots are 13 px apart from x=88. Slot i shows countBuffer[i + 1] only when i
					// <= cursorTimer - 2, otherwise -1 is passed. With cursorTimer=3, only slot 1
					// is filled.
					drawTile(
							i > cursorTimer - 2 ? -1
									: countBuffer[i + 1],
							88 + 13 * i, baseY + 85, 3, false, false);
				}
			}

			drawRemainingLabel();

			drawSeatButton(0, false);
			drawSeatButton(1, false);
			drawSeatButton(2, false);
		}

		drawRoundName(
				88, baseY + 70);

		canvas.drawImageRegion(actionImage, 88, baseY + 111, 22, 10, 23, 5);
		canvas.drawImageRegion(actionImage, 124, baseY + 111, 22, 15, 23, 5);
		drawTextWithColor("" + animY, 114, baseY + 107, Color.rgb(255, 255, 255));
		drawTextWithColor("" + animX, 150, baseY + 107, Color.rgb(255, 255, 255));
	}


	// 座標に該当するボタンIDを返す（該当なしは -1）。wide 指定時は判定範囲を広げて再検索する
	private int hitTest(int x, int y, boolean wide) {
		// Buttons are only hit-tested while screenState equals hitPhase and buttonEnabled[0] is
		// set; otherwise every touch returns -1. Only the first currentMenuId entries are checked,
		// and on overlap the lowest index wins.
		if (screenState == hitPhase && buttonEnabled[0]) {
			for (int i = 0; i < currentMenuId; ++i) {
				// Tight pass: 4 px slack left and right, none above, 2 px below. A button at
				// x=100, w=20 accepts x from 96 to 124.
				if ((buttonX2[i] - 4 <= x && (buttonW[i] + buttonX2[i] + 4) >= x)
						&& (buttonY2[i] <= y && (buttonH[i] + buttonY2[i] + 2) >= y)) {
					return buttonId[i];
				}
			}

			// The wide pass runs only after the tight pass misses, so a direct hit on one button
			// is never taken by a neighbour's wider margin. Here the slack is 12 px on each side,
			// 4 px above and 6 px below; the same button accepts x from 88 to 132.
			if (wide) {
				for (int i = 0; i < currentMenuId; ++i) {
					if ((buttonX2[i] - 0xc <= x && (buttonW[i] + buttonX2[i] + 0xc) >= x)
							&& (buttonY2[i] - 0x4 <= y && (buttonH[i] + buttonY2[i] + 0x6) >= y)) {
						return buttonId[i];
					}
				}
			}
		}
		return -1;
	}


	private boolean handleTouch(int type, float touchX, float touchY, int index) {
		return false;
	}

    private ImageSprite clockBackground;

    private long startTime;

    private int roundNumber;

    private int repeatCount;

    private int depositCount;

    private int gameMode;

    private boolean soundEnabled;

    private boolean initialized;

    private long elapsedTime;

    private boolean menuOpen;

    private boolean calibrated;

    private ImageSprite markerImage;

    private boolean calibrationSaved;

    private String statusMessage;

    private int adTop;

    private int actionDelay;

    private int selectedIndex;

    private boolean flagKan2;

    private volatile boolean paused;

    private boolean flagPon2;

    private boolean flagBusy;

    private int cursorY;

    private int clockWidth;

    private int offsetX2;

    private int offsetY2;

    private boolean autoPlay;

    private int waitCounter;

    private boolean autoMode;

    private float scaleFactor;

    private int firstTouchX;

    private int firstTouchY;

    private boolean needsRedraw;

    private int clickDelay;

    private boolean flagRonOk;

    private boolean resumePending;

    private int cellWidth;

    private boolean canWin;

    private boolean flagPaused;

    private boolean canRon2;

    private boolean discardFlag;

    private long lastActionTime;

    public int cursorIndex;

    private int gridOffset;

    private boolean flagHighlight;

    private boolean gameStarted;

    private boolean keyLocked;

    private boolean rewardShown;

    private boolean flagFirstDraw;

    private String hintText;

    private int listCount;

    private String rewardText;

    private boolean flagTwin;

    private boolean isMocoGame;

    private byte saveVersion;

    private ImageSprite baseImage;

    private int playerCount;

    private boolean allowPon;

    private boolean allowChi;

    private boolean flagWall;

    private boolean allowRon;

    private int dragStart;

    private ImageSprite dialogJ;

    private boolean adLoaded2;

    private int[] handCodes = new int[14];

    private int[] handStates = new int[14];

    private int[][] tileTable;

    private long[] timestamps;

    private int[] slotCodes;

    private boolean[] buttonHidden;

    private int[] buttonIdMap;

    private int[] pairCounts;

    private int[] playerCallCount;

    private int[] cursorList;

    private int[] pointerStartY;

    private boolean[] tileFlipped;

    private int[] calibrationDX;

    private int[] calibrationDY;

    final int[][] buttonPositions;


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
            canvas.drawImageRegion(baseImage, 0, 240, 0, 0, 240, 128);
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
                canvas.drawImageRegion(baseImage, 0, -offsetY2, 0, 0, 240, adTop);
            }
            if (actionDelay > 0)
            {
                canvas.drawImageRegion(baseImage, 0, 240, 0, 0, 240, actionDelay);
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
                canvas.drawImageRegion(baseImage, 0, -offsetY2, 0, 0, 240, adTop);
            }
            if (actionDelay > 0)
            {
                canvas.drawImageRegion(baseImage, 0, 240, 0, 0, 240, actionDelay);
            }
        }
        else if (!isLandscape)
        {
            showDirectionPad(4, 132);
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
            canvas.drawImageRegion(dialogJ, -offsetX2, 0, 0, 0, cursorY, 240);
            canvas.drawImageRegion(clockBackground, 240, 0, 0, 0, clockWidth, 240);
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
            if ((displayFlags & 0x400) == 0) layoutButtons();
            if (adTop > 0)
            {
                canvas.drawImageRegion(baseImage, 0, -offsetY2, 0, 0, 240, adTop);
            }
            if (actionDelay > 0)
            {
                canvas.drawImageRegion(baseImage, 0, 240, 0, 0, 240, actionDelay);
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
        if (indexOfCode(13) != -1 && tileFlipped[indexOfCode(13)]) setKeyState(13, false);
        updateHover(-1, -1, 0);
        canvas.selectLayer(3);
        canvas.flush();
    }



    private int hitTestCell(int x, int y) // タッチされたボタンを調べる
    {
        // The range check rejects everything when fadeLevel or cellHeight is zero, so the division
        // below never runs with a zero divisor. The bottom edge is exclusive, unlike
        // isPointInRect.
        if (screenState == menuReturnState && buttonEnabled[0] && menuX <= x && x <= menuX + menuWidth && menuY <= y && y < menuY + menuItemCount * menuHeight)
        {
            // The row is (y - gridY) / cellHeight; for example gridY 100, cellHeight 20 and y 145
            // give row 2. A row whose buttonDown entry is false yields -1.
            return buttonDown[(y - menuY) / menuHeight] ? (y - menuY) / menuHeight : -1;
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
        boardDirty = true;
    }



    private int scaleByPercent(int value) // 座標計算
    {
        // Multiplying before dividing keeps precision; for example, 51 at scale 150 gives 76 after
        // truncation.
        return value * getScalePercent() / 100;
    }



    private void drawButtonLabel(int id, String text, int x, int y, int w, int h, boolean shadow) // ボタン上の文字の表示
    {
        if (text == null) return;

        if (isNotRotated()) canvas.setFontSize(10);
        measureTextWidth(text);
        canvas.getFontSize();
        ImageSprite bitmap_norm = pickButtonImage(id);
        // 画像と縁取り文字の描画位置（ボタン0～3は拡大縮小時に再計算）
        int buttonY = y;

        if (flagFirstDraw) // 拡大縮小機能を使用しているとき
        {
            // Ids 0 to 3 are placed relative to baseX and anchorX, using percentages of the
            // current scale.
            if (id == 0)
            {
                x = padX + scaleByPercent(14) - offsetX2;
                buttonY = padY + scaleByPercent(4) - offsetY2;
            }
            else if (id == 1)
            {
                x = padX + scaleByPercent(14) - offsetX2;
                buttonY = padY + scaleByPercent(51) - offsetY2;
            }
            else if (id == 2)
            {
                x = padX + scaleByPercent(4) - offsetX2;
                buttonY = padY + scaleByPercent(13) - offsetY2;
            }
            else if (id == 3)
            {
                x = padX + scaleByPercent(51) - offsetX2;
                buttonY = padY + scaleByPercent(13) - offsetY2;
            }
        }

        // The sprite holds two frames stacked vertically. With shadow set, the lower half is drawn
        // and the text moves down one pixel.
        if (bitmap_norm != null) canvas.drawScaledImage(bitmap_norm, x, buttonY, 0, shadow ? bitmap_norm.getHeight() / 2 : 0, bitmap_norm.getWidth(), bitmap_norm.getHeight() / 2, getScalePercent());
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
        canvas.setFontSize(canvas.getFontSize() * getButtonScale(id) / 100); // 文字サイズ縮小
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
        playerCallCount[idx] = y;

        // タッチ位置が画面内かどうか
        boolean inside = x >= 0 && x <= 240 && (!isLandscape || y >= 0 && y <= 240);

        // Coordinates are stored before this guard, so a repeated down still updates the current
        // position. The start point and drag flag are set only on the first down of each pointer.
        if (buttonPressed[idx]) return;
        buttonPressed[idx] = true;
        cursorList[idx] = pairCounts[idx];
        pointerStartY[idx] = playerCallCount[idx];
        callEnabled[idx] = false;
        flagKan2 = false;
        flagPon2 = false;

        // Only the first pointer records the tap origin and time, and only it may set flagKan2.
        if (idx == 0) {
            firstTouchX = pairCounts[idx];
            firstTouchY = playerCallCount[idx];
            lastActionTime = System.currentTimeMillis();
            clickDelay = cellWidth = 0;
            flagKan2 = inside;
        }

        // Handlers are tried in a fixed order: calibration, tile selection, touchable area, then
        // buttons. The first one that accepts ends the dispatch.
        if (handleCalibrationTouch(pairCounts[idx], playerCallCount[idx], inside)) return;
        else if (!flagPaused && !discardFlag && !backBlocked && idx == 0 && selectTile(pairCounts[idx], playerCallCount[idx], inside)) return;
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
            onTouchDown(pairCounts[idx], playerCallCount[idx], idx);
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
        boardDirty = true;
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
        drawCenteredMessageBox("\u52d5\u753b\u53d6\u5f97\u4e2d\u2026"); // 動画取得中…
        canvas.endDraw(); // 描画終了
        while (!activity.movieReady && !activity.movieFailed) waitMillis(30); // 処理完了待ち
        if (activity.movieReady && !activity.movieFailed)
        {
            canvas.beginDraw();
            drawCenteredMessageBox("\u52d5\u753b\u6e96\u5099\u304c\u3067\u304d\u307e\u3057\u305f\n\u30bf\u30c3\u30c1\u3067\u52d5\u753b\u8996\u8074\u958b\u59cb"); // 動画準備ができました…
            canvas.endDraw();
            while (pollHoldTimer() != 0) waitMillis(15);
            dismissOnTouch = true; // 動画再生開始
            activity.moviePlaying = true;
            while (activity.moviePlaying && !activity.movieFailed) waitMillis(30);
        }
        else // 動画取得が出来なかった場合
        {
            canvas.beginDraw();
            drawCenteredMessageBox("\u52d5\u753b\u53d6\u5f97\u304c\u3067\u304d\u307e\u305b\u3093\n\u901a\u4fe1\u74b0\u5883\u7b49\u3092\u3054\u78ba\u8a8d\u304f\u3060\u3055\u3044\n\u307e\u305f\u306f\u8868\u793a\u3067\u304d\u308b\u5e83\u544a\u304c\u3042\u308a\u307e\u305b\u3093"); // 動画取得ができません…
            canvas.endDraw();
            waitForKeyPress();
        }
    }



    private int countKanMelds() // フラグ0x1000または0x8000を持つ要素の数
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
        playerCallCount[idx] = y;
        int dx = cursorList[idx] - pairCounts[idx];
        if (dx <= 0) dx = -dx;

        // Movement of more than 12 pixels on either axis from the down point marks the pointer as
        // dragged; for example, start x 100 and current x 113 give dx 13. Only the next pointer
        // down clears the flag.
        if (dx > 12) callEnabled[idx] = true;
        else {
            int dy = pointerStartY[idx] - y;
            if (dy <= 0) dy = -dy;
            if (dy > 12) callEnabled[idx] = true;
        }

        if (idx == 0) updateSwipeVelocity();

        // The tile handler consumes the move only when buttonIdMap for this pointer is -1;
        // otherwise hover tracking still runs.
        if (!flagPaused
                && !discardFlag
                && !backBlocked
                && idx == 0
                && onDragTile(pairCounts[idx], playerCallCount[idx], flagKan2)
                && buttonIdMap[idx] == -1) {
            return;
        }
        buttonHidden[idx] = true;
        updateHover(pairCounts[idx], playerCallCount[idx], idx);
    }


    private void resetMatchScores() {
        // Sets all three scores to 25000 and makes the randomly chosen dealer the first active
        // player.
        scores[0] = 25000;
        scores[1] = 25000;
        scores[2] = 25000;
        animX = animY = animFrame3 = 0;
        allowKan = strongCpu;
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
                        calibrationDX[bonusCount] = xzure;
                        calibrationDY[bonusCount] = yzure;
                        bonusCount = bonusCount + 1;
                        boardDirty = true;
                        return true;
                    }
                }

                return false;
            }
            if (screenState != 3) return false;
        }

        // In state 3 or -10398, a touch outside every hotspot acts as key 1, unless screenState
        // equals actionTimer.
        if (hitHotspot(x, y) == -1 && screenState != menuReturnState) {
            tapKey(1);
            return true;
        }

        return false;
    }

	private ImageSprite buttonBSprite;

	private int backCounter;

	private boolean flagRon;

	private long frameTime;

	private ImageSprite buttonFSprite;

	private float scale;

	private ImageSprite buttonHSprite;

	private boolean canMeld;

	private int boardX;

	public int displayMode2;

	private float scale2;

	private ImageSprite backSprite;

	private int gridY;

	private ImageSprite buttonMenuSprite;

	private boolean flagBlink2;

	private ImageSprite buttonHelpSprite;

	private ImageSprite backButton;

	public int displayMode3;

	private ImageSprite backgroundImage2;

	private int clickCounter;

	private int cursor;

	private int dealerCounter;

	private int lastKeyState;

	private int dialogX;

	private ImageSprite boardImage;

	private int dealerDelta;

	private int animOffset;

	private float zoom;

	private boolean backPending;

	private ImageSprite dialogG;

	private boolean adVisible;

	private boolean alertVisible;

	private int animTicks;

	private boolean flagBlink;

	private boolean discardedFlag;

	private boolean flagSettled;

	private boolean blinkOn;

	private boolean fadeOut;

	private boolean doraVisible;

	private boolean exitPending;

	private int animFrame;

	private boolean awaitingAnswer;

	private boolean canChi2;

	private int adExtra;

	private boolean flagBlink3;

	private boolean ippatsuWin;

	private boolean autoDiscard2;

	private int deadWallIndex;

	private ImageSprite boardView;

	private boolean flagSwipe;

	private int messageIndex;

	private boolean dealerFlag;

	private boolean dealerRotated;

	private boolean yesSelected;

	private boolean flagZ;

	private int[] tileCounts;

	private int[] buttonIds;

	private int[] handCounts;

	private boolean[] checkedFlags2;

	private int[] buttonWidths;

	private boolean[] calledFlags;

	private int[] indexBuffer2;

	private int[] indexBuffer3;

	private StringBuffer logBuffer;

	private StringBuffer textBuffer;

	private boolean[] waitingFlags;

	private int[] itemWidths;

	private int[] itemHeights;

	private int[] itemIds;

	private boolean[] checkedFlags;

	private StringBuffer[] itemTexts;

	private int[] bonusTiles;

	private String[] buttonText;

	private String[] buttonHint;

	private int[] values;

	private int[] buttonState;

	private String[] labelTexts;

	private TouchTracker gameState;


	private void redrawItem(int i, boolean flag) {
		int idx = indexOfCode(i);
		if (idx >= 0) {
			if (this.tileFlipped[idx]) {
				this.drawButtonLabel(i, new String(this.itemTexts[idx]), this.itemXs[idx] - this.offsetX2, this.itemYs[idx] - this.offsetY2, this.itemWidths[idx], this.itemHeights[idx], flag);
				this.checkedFlags[idx] = flag;
			} else if (!this.doraVisible) {
				// Gated ids are not erased while their permission flag is off.
				if (i == 0x4 && !this.allowed) {
					return;
				}
				if (0x15 <= i && i <= 0x1e && !this.allowCancel) {
					return;
				}
				if (0xb <= i && i <= 0xc && (!this.allowChi && !this.allowPon)) {
					return;
				}
				if (i == 0xc && (!this.allowPon && !this.allowChi)) {
					return;
				}
				if (0x7 <= i && i <= 0xa && !this.allowRon) {
					return;
				}
				int x;
				int y;
				int w;
				int h;
				// The exact rectangle is erased only in landscape, with canWin and canRon2 false,
				// display flag 0x400 clear and an id outside 0xe to 0x14.
				if (this.isLandscape && !this.canWin && !this.canRon2 && (this.displayFlags & 0x400) == 0 && (0xe > i || i > 0x14)) {
					x = this.itemXs[idx];
					y = this.itemYs[idx];
					w = this.itemWidths[idx];
					h = this.itemHeights[idx];
				} else {
					// erase one pixel beyond the item on every side
					x = this.itemXs[idx] - 1;
					y = this.itemYs[idx] - 1;
					w = this.itemWidths[idx] + 2;
					h = this.itemHeights[idx] + 2;
				}
				drawImageAt(x, y, w, h);
				// Records the item as unchecked so refreshItem redraws it that way.
				this.checkedFlags[idx] = false;
			}
		}
	}


	/**
	 * Runs under Locks.lock. Returns false without acting while the canvas is busy. Any other
	 * type is ignored but still returns true. Type 2 reads the first count entries of xs and ys;
	 * the other types read index slot.
	 */
	private boolean dispatchDrawPoints(int type, int slot, int count, float[] xs, float[] ys) {
		synchronized (Locks.lock) {
			boolean busy = canvas.isLocked();
			int i = 0;
			if (!busy) {
				switch (type) {
					case 0:
						this.handlePointerDown((int) xs[slot], (int) ys[slot], slot);
						break;
					case 1:
						this.handlePointerUp((int) xs[slot], (int) ys[slot], slot);
						break;
					case 2:
						for (; i < count; i++) {
							// 先に指が離れて空いた枠は動かさない
							if (this.buttonPressed[i]) {
								this.handlePointerMove((int) xs[i], (int) ys[i], i);
							}
						}
						break;
				}
				return true;
			}
		}
		return false;
	}


	private int pickMenuColor(int i, boolean flag) {
		int color = Color.rgb(0xff, 0xaa, 0xaf);
		// Java's % keeps the sign, so a negative remainder is shifted into 0..3. Example:
		// dealerSeat2 0 and animFrame3 1 give -1, which becomes 3.
		int seat = (this.dealerSeat2 - this.animFrame3) % 4;
		if (seat < 0) {
			seat += 4;
		}

		if (seat == i) {
			color = Color.rgb(0xaa, 0xff, 0xaa);
		}

		if (flag) {
			color = Color.rgb(0xff, 0xff, 0);
		}

		return color;
	}


	/**
	 * False when the first tile has a bit in 0xf00. Otherwise all 14 tiles must share bits 0xf0,
	 * and later tiles are compared on those bits only.
	 */
	private boolean isAllSuitsEqual() {
		int first = this.handTiles[0];
		if ((first & 0xf00) != 0) {
			return false;
		}

		int suit = first & 240;
		for (int i = 0; i < 14; i++) {
			if ((this.handTiles[i] & 240) != suit) {
				return false;
			}
		}

		return true;
	}


	private void handlePointerUp(int x, int y, int slot) {
		int tx = this.filterKeyRepeat(x);
		int ty = this.filterTap(y);
		// In landscape, x is clamped to 0..239.
		if (this.isLandscape) {
			if (tx >= 239) {
				tx = 239;
			}

			if (tx <= 0) {
				tx = 0;
			}
		}

		this.pairCounts[slot] = tx;
		this.playerCallCount[slot] = ty;
		this.buttonPressed[slot] = false;
		this.flagZ = false;
		if (slot == 0) {
			// Must run after the new position is stored, since the velocity reads pairCounts[0].
			this.updateSwipeVelocity();
		}

		// A release on slot 0 that onReleaseTile consumes, with no mapped button, ends here and
		// leaves buttonHidden and animating as they were.
		if (!this.flagPaused && !this.discardFlag && !this.flagPon2 && !this.backBlocked && slot == 0 && (this.onReleaseTile(this.pairCounts[slot], this.playerCallCount[slot], this.flagKan2)) && this.buttonIdMap[slot] == -1) {
			this.buttonEnabled[slot] = false;
			return;
		}

		this.onTouchUp(this.pairCounts[slot], this.playerCallCount[slot], slot);
		this.buttonHidden[slot] = false;
		this.buttonEnabled[slot] = false;
		this.animating = false;
	}


	private void resetGameState() {
		this.flagStart = false;
		this.saveSettings();
		this.resetMatchScores();
		this.bonusCount3 = 0;
		this.screenState = 4;
	}


	/**
	 * Velocity is displacement times (100 - elapsed ms), with elapsed floored to 1. Example: a 10
	 * px move after 40 ms gives 10 * 60 = 600. At 100 ms or more both components drop to 0. Moves
	 * of 2 px or less within 100 ms keep the previous velocity. The last sample is always updated.
	 */
	private void updateSwipeVelocity() {
		long elapsed = System.currentTimeMillis() - this.lastActionTime <= 1 ? 1 : System.currentTimeMillis() - this.lastActionTime;

		if (elapsed < 100) {
			int dx = this.pairCounts[0] - this.firstTouchX;
			if (dx <= 0) {
				dx = -dx;
			}

			int dy = this.playerCallCount[0] - this.firstTouchY;
			if (dy <= 0) {
				dy = -dy;
			}

			// only a move of more than two pixels counts as a swipe
			if (dx > 2 || dy > 2) {
				int weight = 100 - (int) elapsed;
				this.cellWidth = (this.pairCounts[0] - this.firstTouchX) * weight;
				this.clickDelay = (this.playerCallCount[0] - this.firstTouchY) * weight;
			}
		}
		else {
			this.cellWidth = 0;
			this.clickDelay = 0;
		}

		this.firstTouchX = this.pairCounts[0];
		this.firstTouchY = this.playerCallCount[0];
		this.lastActionTime = System.currentTimeMillis();
	}


	private void refreshItem(int id) {
		int idx = indexOfCode(id);
		if (idx >= 0) {
			redrawItem(id, checkedFlags[idx]);
		}
	}


	/**
	 * In screen states 0, 1 and -1 the exit only proceeds when runExitConfirm returns true. Sleeps
	 * 100 ms after the first frame before saving, and leaves screenState at -4.
	 */
	private void showExitScreen() {
		yesSelected = false;
		exitPending = false;

		boolean shouldExit;
		if (screenState == 0 || screenState == 1 || screenState == -1) {
			shouldExit = true;
		} else {
			shouldExit = false;
		}

		if (shouldExit && !backPending) {
			exitPending = true;
		}

		if (shouldExit) {
			if (!runExitConfirm()) {
				return;
			}
		}

		startMusic(false);
		canvas.beginDraw();

		fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
		drawCenteredLabel("終了処理中...", 80, Color.rgb(255, 255, 255));

		canvas.endDraw();
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}

		saveSettings();
		// 終了のお知らせは -4 として描く（ソフトキー2 を「メニュー」でなく「終了」と出すため）
		screenState = -4;

		canvas.beginDraw();

		// Picks an even index from 0 to 18 for non-negative bestRounds, so labelTexts needs at
		// least 19 entries. Example: bestRounds 7 gives ((7 + 5) % 10) * 2 = 4.
		messageIndex = ((bestRounds + 5) % 10) * 2;

		setPlayerName2(1, "ｱｸｾｽ");
		setPlayerName2(2, "");
		flushStatusActions();

		fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
		drawCenteredLabel("アプリを終了しました", 80, Color.rgb(255, 255, 255));
		drawCenteredLabel("ミニお知らせ", 120, Color.rgb(255, 255, 255));

		showDialog(labelTexts[messageIndex], 150, Color.rgb(255, 255, 255));

		canvas.endDraw();
		screenState = -4;
		drawSidePanels();
	}


	/**
	 * Maps 0..3 to 2..5, 4 to 1, 5 and 6 to 6 and 7, 7..12 to 20..25, and 21..30 to 8..17. Every
	 * other value, including 13..20, gives -1, which callers must check.
	 */
	private int buttonToCommand(int v) {
		int rv;
		switch(v) {
			case 12: {
				rv = 25;
				break;
			}
			case 11: {
				rv = 24;
				break;
			}
			case 10: {
				rv = 23;
				break;
			}
			case 9: {
				rv = 22;
				break;
			}
			case 8: {
				rv = 21;
				break;
			}
			case 7: {
				rv = 20;
				break;
			}
			case 6: {
				rv = 7;
				break;
			}
			case 5: {
				rv = 6;
				break;
			}
			case 4: {
				rv = 1;
				break;
			}
			case 3: {
				rv = 5;
				break;
			}
			case 2: {
				rv = 4;
				break;
			}
			case 1: {
				rv = 3;
				break;
			}
			case 0: {
				rv = 2;
				break;
			}
			default: {
				switch(v) {
					case 21: {
						rv = 8;
						break;
					}
					case 22: {
						rv = 9;
						break;
					}
					case 23: {
						rv = 10;
						break;
					}
					case 24: {
						rv = 11;
						break;
					}
					case 25: {
						rv = 12;
						break;
					}
					case 26: {
						rv = 13;
						break;
					}
					case 27: {
						rv = 14;
						break;
					}
					case 28: {
						rv = 15;
						break;
					}
					case 29: {
						rv = 16;
						break;
					}
					case 30: {
						rv = 17;
						break;
					}
					default: {
						rv = -1;
						break;
					}
				}
			}
		}

		return rv;
	}


	/**
	 * Needs dealerFlag and a first tile of 33, 34 or 35. Seven equal pairs must each rise by
	 * exactly one over the previous pair, for example 33,33,34,34,...,39,39.
	 */
	private boolean isBigWheels() {
		if (!this.dealerFlag){
			return false;
		}
		int j;
		boolean isPair = false;
		switch (this.handTiles[0])
		{
		case 33:
		case 34:
		case 35: 
			for (j = 0; j < 7; j++){
				isPair = this.handTiles[(j * 2)] == this.handTiles[(j * 2 + 1)];
				if (!isPair)
					break;
				if (j != 6){
					isPair = this.handTiles[(j * 2 + 1)] + 1 == this.handTiles[((j + 1) * 2)];
					if (!isPair)
						break;
				}
			}
			if (isPair)
				return true;
			break;
		}
		return false;
	}


	/**
	 * The deal order is fixed: two countBuffer slots, 13 tiles each for players 1 and 2, then
	 * player 0. Reordering the nextTileValue calls changes every hand drawn from the same
	 * sequence.
	 */
	private void dealNewRound() {
		for (int i = 0; i < 27; i++)
			tileCounts[i] = 0;
		for (int i = 0; i < 6; i++)
			countBuffer[i] = 0x800000;
		for (int i = 0; i < 2; i++)
			countBuffer[i] = drawRandomCode();
		for (int i = 1; i < 3; i++)
		{
			for (int j = 0; j < 13; j++)
				playerHands[i][j] = drawRandomCode();
		}
		for (int i = 0; i < 13; i++)
			playerHands[0][i] = drawRandomCode();
		// Only when dealerSeat2 is 0 does player 0 draw a fourteenth tile. Otherwise the slot
		// holds 0x800000 before sorting, yet handSizes[0] is still set to 14.
		playerHands[0][13] = dealerSeat2 == 0 ? drawRandomCode() : 0x800000;
		sortScores(playerHands[0]);
		for (int i = 1; i < 3; i++){
			playerHands[i][13] = 0x800000;
			sortScores(playerHands[i]);
			handSizes[i] = 14;
			// Set to 14, so checkTenpai receives 13.
			discardCount = 13 + 1;
			isRowReady[i] = checkTenpai(playerHands[i], discardCount - 1);
		}
		for (int i = 0; i < 3; i++){
			claimFlags[i] = false;
			callFlags[i] = false;
			handFlags[i] = 0;
			discardCounts[i] = 0;
			handCounts[i] = 0x09000000;
			meldCounts[i] = 0;
			for (int j = 0; j < 25; j++)
				waitTiles[i][j] = 0x800000;
			playerNames[i] = "　";
		}
		cursorTimer = 2;
		turnCount = 54;
		handSizes[0] = 14;
		handCursor = 13;
		autoDiscard2 = false;
		actionType = 0;
		handOpened = false;
		blinkOn = false;
		flagOptional = false;
		nextIndex = 0;
		flagDoubleDown = false;
		flagBlink = false;
		adVisible = false;
		discardedFlag = false;
		activePlayer = dealerSeat2;
		deadWallIndex = nextRandom(27);
		bonusCount3 = 0;
		appliedResultState = 0;
	}


	/**
	 * Stops the game loop and waits up to 50 polls of 50 ms (about 2.5 s) for pollHoldTimer to
	 * return 0. It then either applies the new size directly or requests a new activity
	 * orientation. It blocks until running is set true again elsewhere, then clears the item slots
	 * and rebuilds the menu. fadeOut stays true for the whole change.
	 */
	private void onOrientationChanged(int orientation) {
	    Log.i("MyTrace", "orient = " + orientation + " andConfigOrient = " + displayMode);

	    fadeOut = true;

	    Configuration config = getResources().getConfiguration();

	    displayMode = orientation;
	    running = false;

	    if (!flagSettled) {
	        sleepQuietly(250);
	    }

	    int waitCount = 0;
	    while (pollHoldTimer() != 0 && waitCount < 50) {
	        sleepQuietly(50);
	        waitCount++;
	    }

	    sleepQuietly(50);

	    // modes 1 and -1 ask for landscape; the layout is already right when the configuration agrees
	    boolean landscapeRequested = displayMode == 1 || displayMode == -1;
	    boolean sameLayoutState = landscapeRequested
	            == (config.orientation == Configuration.ORIENTATION_LANDSCAPE);

	    if (sameLayoutState) {
	        setOrientationSize(displayMode, (int) viewWidth, (int) viewHeight);

	        if (flagSettled) {
	            Majan3.orientationPending = true;
	            activity.handler.post(new Runnable() {
	                @Override
	                public void run() {
	                    activity.applyOrientation(displayMode);
	                }
	            });

	            // Blocks this thread until Majan3.orientationPending is false again. The flag is
	            // set true just above and nothing in this method clears it.
	            while (Majan3.orientationPending) {
	                sleepQuietly(50);
	            }
	        }

	        setupLayout(getWidth(), getHeight());

	    } else {
	        displayMode = orientation;

	        if (orientation == 1 || orientation == -1) {
	            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        } else {
	            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        }

	        setOrientationSize(displayMode, (int) viewWidth, (int) viewHeight);
	    }

	    // Loops until another thread sets running back to true; nothing in this method does.
	    while (!running) {
	        sleepQuietly(50);
	    }

	    canAct = true;
	    logBuffer = null;
	    textBuffer = null;

	    logBuffer = new StringBuffer("");
	    textBuffer = new StringBuffer("");

	    cursor = 0;
	    backCounter = 0;
	    buttonPressed[0] = false;
	    flagSettled = false;

	    buildActionList();

	    // bonusPoints, tileFlipped and checkedFlags need at least 31 entries.
	    for (int i = 0; i < 31; i++) {
	        itemIds[i] = 0;
	        tileFlipped[i] = false;
	        checkedFlags[i] = false;
	    }

	    drawMenu();
	    fadeOut = false;
	}


	/**
	 * An active panel is solid yellow. Otherwise a black rectangle is covered by h - 1 one-pixel
	 * lines, w - 1 wide, leaving a black edge on the right and bottom. A height of exactly 2
	 * divides by zero in the gradient.
	 */
	private void drawPanel(int x, int y, int w, int h, boolean flag) {
	    if (flagSwipe) {
	        if (flag) {
	            fillRect(x, y, w, h, Color.rgb(0xff, 0xff, 0));
	            return;
	        }

	        fillRect(x, y, w, h, Color.rgb(0, 0, 0));

	        for (int i = 0; i < h - 1; i++) {
	            int ww = x;
	            int dy = y + i;
	            int ww2 = w - 1;
	            int dh = 1;

	            // Gray runs from 50 on the top line to 65 at line h - 2, so each channel falls
	            // from 11900 / 50 = 238 to 11900 / 65 = 183.
	            int gray = (i * 15 / (h - 2)) + 50;
	            int color = Color.rgb(
	                11900 / gray,
	                11900 / gray,
	                11900 / gray
	            );

	            fillRect(ww, dy, ww2, dh, color);
	        }

	        return;
	    }

	    if (flag) {
	        fillRect(x, y, w, h, Color.rgb(0xff, 0xff, 0));
	        return;
	    }

	    fillRect(x, y, w, h, Color.rgb(0, 0, 0));

	    for (int i = 0; i < h - 1; i++) {
	        int ww = x;
	        int dy = y + i;
	        int ww2 = w - 1;
	        int dh = 1;

	        // Gray runs from 50 to 85, so the top line is (80, 160, 255) and the last is about
	        // (47, 94, 150).
	        int gray = (i * 0x23 / (h - 2)) + 0x32;
	        int color = Color.rgb(
	            4000 / gray,
	            8000 / gray,
	            12750 / gray
	        );

	        fillRect(ww, dy, ww2, dh, color);
	    }
	}


	private void onGameTick() {
		this.exitGame();
	}


	/**
	 * Slot 0 is never returned; -1 means no slot in 1..27 is marked.
	 */
	private int findPressedKey() {
		for(int i = 1; i < 28; ++i) {
			if(this.handMarked[i]) {
				return i;
			}
		}

		return 0xffffffff;
	}


	/**
	 * Any tile with a bit in 0xf00 counts as terminal; otherwise the low nibble must be 1 or 9.
	 */
	private boolean isTerminalTile(int tile) {
		if((tile & 0xf00) != 0) {
			return true;
		}

		tile &= 15;
		return tile == 1 || tile == 9;
	}


    /**
     * Type 0 and type 3 events act only in screen states -10341 and -10340, and type 3 always
     * redraws. Anything else returns false so the caller can handle it.
     */
    private boolean handleKeyEvent(int eventType, int keyCode) {
        if (eventType == 0) {
            if (screenState == -10341) {
                // While fadeOut is set during an orientation change, key events on this screen are
                // swallowed but still reported as handled.
                if (fadeOut || handleConfigKey(keyCode)) {
                    return true;
                }

                canvas.beginDraw();
                drawAdjustScreen();
                canvas.endDraw();
                return true;
            }

            if (screenState == -10340) {
                if (handleCalibrationKey(keyCode)) {
                    return true;
                }

                canvas.beginDraw();
                drawCalibrationScreen();
                canvas.endDraw();
                return true;
            }

            return false;
        }

        if (eventType == 3) {
            if (screenState == -10341) {
                canvas.beginDraw();
                drawAdjustScreen();
                canvas.endDraw();
                return true;
            }

            if (screenState == -10340) {
                canvas.beginDraw();
                drawCalibrationScreen();
                canvas.endDraw();
                return true;
            }

            return false;
        }

        return false;
    }


	/**
	 * disarmTimer only drops the mark; the copied width stays in buttonWidths.
	 */
	private void armTimer(int i) {
		this.checkedFlags2[i] = true;
		this.buttonWidths[i] = this.indexBuffer[i];
	}


    /**
     * Reads the last tile of player 0, so handSizes[0] must be at least 1. When handFlags[0] is
     * positive or no turns remain, only canRon is evaluated and the other flags stay false.
     */
    private void updateHandState() {
        canPon = false;
        canKan = false;
        canRon = false;
        canChi = false;

        setGameParams(
                handOpened,
                dealerSeat2 == 0,
                handFlags[0],
                claimFlags[0],
                false,
                blinkOn,
                false,
                handSizes[0],
                countBuffer,
                getRoundWindTile(),
                getSeatWindTile(0),
                playerHands[0][handSizes[0] - 1]);

        if (handFlags[0] <= 0 && turnCount > 0) {
            canRon = hasWinningHand(playerHands[0], waitTiles[0]);

            canKan = findMeldCandidates(playerHands[0], callSets, false) >= 1;

            canPon = findPonCandidates(playerHands[0], callSets) >= 1;

            // Chi is offered only on a discard of seat 2, the left neighbour.
            if (computeScore(playerHands[0], callSets) >= 1 && activePlayer == 2) {
                canChi = true;
            } else {
                canChi = false;
            }
        } else {
            canRon = hasWinningHand(playerHands[0], waitTiles[0]);
        }
    }


	/**
	 * The previous font size is restored at the end, so callers see no change. With a null value
	 * the label is centered; otherwise the label and value sit 8 px inside the left and right
	 * edges.
	 */
	private void drawButtonLabel(String label, String value, int x, int y, int w, int h, int fontSize, boolean active) {
	    int fontId = canvas.getFontSize();
	    canvas.setFontSize(fontSize);

	    int labelWidth = measureTextWidth(label);
	    drawPanel(x, y, w, h, active);

	    if (value == null) {
	        int ty = y + ((h - fontSize) / 2);
	        int tx = x + ((w - labelWidth) / 2);

	        if (active) {
	            drawTextWithColor(label, tx, ty, Color.rgb(0, 0, 0));
	        } else {
	            drawOutlinedText(label, tx, ty, Color.rgb(0xff, 0xff, 0xff), Color.rgb(0, 0, 0));
	        }
	    } else if (active) {
	        int valueWidth = measureTextWidth(value);
	        int ty = y + ((h - fontSize) / 2);

	        drawTextWithColor(label, x + 8, ty, Color.rgb(0, 0, 0));
	        drawTextWithColor(value, x + w - valueWidth - 8, ty, Color.rgb(0, 0, 0));
	    } else {
	        int valueWidth = measureTextWidth(value);
	        int ty = y + ((h - fontSize) / 2);

	        drawOutlinedText(label, x + 8, ty, Color.rgb(0xff, 0xff, 0xff), Color.rgb(0, 0, 0));
	        drawOutlinedText(value, x + w - valueWidth - 8, ty, Color.rgb(0xff, 0xff, 0xff), Color.rgb(0, 0, 0));
	    }

	    canvas.setFontSize(fontId);
	}


	/**
	 * Appends 22 separators before splitting, so the result has one field per original separator
	 * plus 22. Text after the last original separator becomes a field. Example: "a,b" with ','
	 * gives 23 fields: "a", "b" and 21 empty strings. An empty source gives 22 empty fields.
	 */
	private String[] splitString(char separator, String source) {
		// pad with separators so that at least 22 fields come back
		for(int i = 0; i < 22; ++i) {
			source = source + separator;
		}

		int pos = source.indexOf(separator);
		int count = 0;
		while(pos >= 0) {
			++count;
			pos = source.indexOf(separator, pos + 1);
		}

		String[] parts = new String[count];
		pos = source.indexOf(separator);
		int start = 0;
		int index = 0;
		while(pos >= 0) {
			parts[index] = source.substring(start, pos);
			start = pos + 1;
			pos = source.indexOf(separator, start);
			++index;
		}

		return parts;
	}


	/**
	 * Slot 0 is never returned; -1 means no slot in 1..27 is flagged.
	 */
	private int findReleasedKey() {
		for(int i = 1; i < 28; ++i) {
			if(this.calledFlags[i]) {
				return i;
			}
		}

		return 0xffffffff;
	}


	/**
	 * Tiles with a bit in 0xf00 are skipped, so a hand made only of them returns true.
	 */
	private boolean isHalfFlush() {
		int suit = -1;
		for(int i = 0; i < 14; ++i) {
			if((this.handTiles[i] & 0xf00) == 0) {
				if(suit == -1) {
					suit = this.handTiles[i] & 240;
				}
				else if((this.handTiles[i] & 240) != suit) {
					return false;
				}
			}
		}

		return true;
	}


	private void disarmTimer(int i) {
		this.checkedFlags2[i] = false;
	}


	/**
	 * Passes the same parameters as updateHandState except that the fifth argument is true. With
	 * handFlags[0] positive it checks only for a winning hand, then for melds when the last tile
	 * is a waiting tile.
	 */
	private void updateRonState() {
		this.canRiichi = false;
		this.canKan = false;
		this.canTsumo = false;
		this.setGameParams(this.handOpened, this.dealerSeat2 == 0, this.handFlags[0], this.claimFlags[0], true, this.blinkOn, false, this.handSizes[0], this.countBuffer, this.getRoundWindTile(), this.getSeatWindTile(0), this.playerHands[0][this.handSizes[0] - 1]);
		if(this.handFlags[0] > 0) {
			// リーチ中はツモった北だけをさらせる
			this.canPei = this.turnCount > 0 && this.playerHands[0][this.handSizes[0] - 1] == 1549;
			if(this.hasWinningHand(this.playerHands[0], this.waitTiles[0])) {
				this.canTsumo = true;
				return;
			}

			boolean close = this.findMeldCandidates(this.playerHands[0], this.callSets, true) >= 1 ? true : false;
			this.canKan = close;
			if(close && !this.isKanKeepingWaits(this.playerHands[0][this.handSizes[0] - 1])) {
				this.canKan = false;
				return;
			}

			return;
		}

		this.canPei = this.handFlags[0] <= 0 || this.playerHands[0][this.handSizes[0] - 1] != 1549 ? this.findNorthTiles(this.playerHands[0], this.callSets) >= 1 : true;
		// Needs at least two turns left and handFlags[0] exactly 0.
		this.canRiichi = this.turnCount < 2 || this.handFlags[0] != 0 ? false : this.findRiichiDiscards(this.playerHands[0], this.callSets) >= 1;
		this.canTsumo = this.hasWinningHand(this.playerHands[0], this.waitTiles[0]);
		// A set flagBlink without blinkOn withholds canTsumo.
		if(this.flagBlink && !this.blinkOn) {
			this.canTsumo = false;
		}

		this.canKan = this.findMeldCandidates(this.playerHands[0], this.callSets, false) >= 1;
		if(this.flagBlink || this.turnCount <= 0) {
			this.canKan = false;
			this.canPei = false;
		}

		if(this.handFlags[0] > 0 && this.canKan && !this.isKanKeepingWaits(this.playerHands[0][this.handSizes[0] - 1])) {
			this.canKan = false;
		}
	}


    /**
     * An unknown id is logged and nothing is drawn.
     */
    private void drawItemById(int id, boolean active) {
        int index = findHotspotIndex(id);
        if (index == -1) {
            Log.i("MyTrace", "id = " + id + " idiagEntry = " + currentMenuId);
            return;
        }

        drawButtonLabel(buttonText[index], buttonHint[index], buttonX2[index], buttonY2[index],
                buttonW[index], buttonH[index], bonusTiles[index], active);
    }


    private void drawRect(int x, int y, int w, int h, int color) {
        canvas.setColor(color);
        canvas.fillRect(x, y, w, h);
    }


    /**
     * Returns backCounter. The counter is cleared by the first poll at least 3 s after one that
     * found it nonzero while chiFlags[0] was false. An elapsedTime of 0 means the timer is not
     * running.
     */
    private int pollHoldTimer() {
        long now = System.currentTimeMillis();
        expireTimers(now);

        if (!buttonPressed[0] && backCounter != 0) {
            if (lastKeyTime == 0) {
                lastKeyTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - lastKeyTime >= 3000) {
                lastKeyTime = 0;
                backCounter = 0;
            }
        }

        return backCounter;
    }


	/**
	 * Uses isTerminalTile, so tiles with a 0xf00 bit pass.
	 */
	private boolean isAllTerminalsAndHonors() {
		for(int i = 0; i < 14; ++i) {
			if(!this.isTerminalTile(this.handTiles[i])) {
				return false;
			}
		}

		return true;
	}

    private int redrawCount;

    private long timerStart;

    private int selectedRule;

    private long lastFrameTime;

    private ImageSprite tileImage;

    private int configPosX;

    private int configPosY;

    private int configScale;

    private volatile boolean configMode;

    private boolean adjustVertical;

    private boolean localRanking;

    private int bannerType;

    private boolean bannerVisible;

    private boolean showHelp;

    private boolean showDora;

    private boolean inputLocked;

    private boolean touchActive;

    private int turnPlayer;

    private int[] discardTiles;

    private int[] doraTiles;

    private int[] handValues;

    private int[] hanCounts;


    /** キー入力の反映 */
    private void handleKey(int key) {
        // Keys that come in while input is locked are dropped, and repeat is stopped so they don't
        // fire later.
        if (inputLocked) {
            keyRepeat = false;
            return;
        }
        String url;
        switch (screenState) {
            case -4:
                if (key == 1) {
                    exitGame();
                    return;
                }
                if (key != 6) {
                    return;
                }
                // Cases that break rather than return open url after the switch.
                url = labelTexts[messageIndex + 1];
                break;
            case -3:
                handleErrorScreen();
                return;
            case 0:	// タイトル
                switch (key) {
                    case 1:
                        if (bonusCount1 == 0) {
                            selectedRule = 0;
                            if (flagStart) {
                                screenState = 1;
                                bonusCount2 = 1;
                                return;
                            }
                            resetGameState();
                            return;
                        }
                        if (bonusCount1 == 1) {
                            // ネット順位を問い合わせる（繋がらないときはローカルの成績ページを次へで送る）
                            localRanking = !submitRanking(-1);
                            saveSettings();
                            screenState = 3;
                            rankingPage = 0;
                            return;
                        }
                        if (bonusCount1 == 2) {
                            screenState = 2;
                            helpPage = 1;
                            return;
                        }
                        if (bonusCount1 != 3) {
                            return;
                        }
                        url = "http://apps.example/";
                        break;
                    case 2:
                        // Menu cursor wraps through 0..3; item 3 leaves the switch and opens the
                        // URL at the end.
                        bonusCount1 = bonusCount1 > 0 ? bonusCount1 - 1 : 3;
                        return;
                    case 3:
                        bonusCount1 = bonusCount1 < 3 ? bonusCount1 + 1 : 0;
                        return;
                    case 6:
                        volumeLevel = volumeLevel < 5 ? volumeLevel + 1 : 0;
                        applySettings(true);
                        return;
                    case 7:
                        showExitScreen();
                        return;
                    case 18:
                        colorIndex = colorIndex < 3 ? colorIndex + 1 : 0;
                        saveSettings();
                        return;
                    case 19:
                        // The speed runs 1..5 and wraps back to 1; the strength flips only on
                        // that wrap.
                        if (cpuSpeed >= 5) {
                            strongCpu ^= true;
                        }
                        cpuSpeed = cpuSpeed < 5 ? (byte) (cpuSpeed + 1) : 1;
                        saveSettings();
                        return;
                    default:
                        return;
                }
                break;
            case 1:	// 続きから
                if (key == 1) {
                    if (bonusCount2 == 0) {
                        resetGameState();
                        return;
                    }
                    if (bonusCount2 != 1) {
                        return;
                    }
                    flagStart = false;
                    saveSettings();
                    selectedRule = 0;
                    screenState = 7;
                    return;
                }
                if (key == 2 || key == 3) {
                    // Keys 2 and 3 both toggle the cursor between 0 and 1.
                    bonusCount2 = bonusCount2 <= 0 ? 1 : bonusCount2 - 1;
                    return;
                }
                if (key != 7) {
                    return;
                }
                screenState = 0;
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
                            openLink("http://apps.example/app/Majan.phtml");
                        }
                        return;
                    case 7:
                        screenState = 0;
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
                        openLink("http://apps.example/app/Majan3/netbest.php?app=Majan3");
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
                screenState = 0;
                return;
            case 4:
                if (key != 1) {
                    return;
                }
                screenState = 7;
                return;
            case 7:	// 開始確認
                if (key == 1) {
                    if (selectedRule == 0) {
                        dealNewRound();
                        // The cursor starts on the last slot, 13.
                        handCursor = 13;
                        screenState = 9;
                        sortScores(playerHands[0]);
                        // 配牌交換の印は今の手牌から始める（-1 が交換する牌）
                        copyTiles(playerHands[0], handTiles2);
                        return;
                    }
                    if (selectedRule != 1) {
                        return;
                    }
                    bonusCount1 = 0;
                    flagStart = true;
                    saveSettings();
                    screenState = 0;
                    return;
                }
                if (key == 2 || key == 3) {
                    // The cursor only ever holds 0 or 1, so XOR toggles it.
                    selectedRule ^= 1;
                }
                return;
            case 10: {	// 配牌の交換選択
                // With a called meld the last selectable slot is 12, not 13.
                int maxCursor = dealerSeat2 == 0 ? 13 : 12;
                switch (key) {
                    case 1:
                        // A slot holding -1 is marked for exchange; pressing again puts the tile
                        // back, which unmarks it.
                        handTiles2[handCursor] = handTiles2[handCursor] == -1 ? playerHands[0][handCursor] : -1;
                        return;
                    case 4:
                        handCursor = handCursor > 0 ? handCursor - 1 : maxCursor;
                        return;
                    case 5:
                        handCursor = handCursor < maxCursor ? handCursor + 1 : 0;
                        return;
                    case 6:
                        handCursor = 13;
                        screenState = 20;
                        for (int i = 0; i < 14; i++) {
                            // Only slots marked -1 are redrawn; empty slots are skipped so no tile
                            // is drawn into them.
                            if (handTiles2[i] == -1) {
                                int tile = playerHands[0][i];
                                // 8388608 は空きの印
                                if (tile != 8388608) {
                                    // The count for the old tile is lowered before the slot is
                                    // overwritten, and only when it has a valid index.
                                    if (tileCodeToIndex(tile) >= 0) {
                                        tileCounts[tileCodeToIndex(playerHands[0][i])]--;
                                    }
                                    playerHands[0][i] = drawRandomCode();
                                }
                            }
                        }
                        // Redrawn tiles land in the old slots, so the hand is sorted again before
                        // play goes on.
                        sortScores(playerHands[0]);
                        return;
                    case 7:
                        // Refills every mark with its current tile, which clears all selections at
                        // once.
                        copyTiles(playerHands[0], handTiles2);
                        return;
                    default:
                        return;
                }
            }
            case 22:
                handleAction(key);
                return;
            case 24:
                handleCallKey(key);
                return;
            case 27:
                selectedRule = 0;
                screenState = 7;
                return;
            case 28:
            case 36:
                screenState = 32;
                return;
            case 29:
                screenState = 28;
                return;
            case 30:
                screenState = 31;
                return;
            case 31:
                // When no point changed, screen 32 is skipped.
                if (endPoints[0] == 0 && endPoints[1] == 0 && endPoints[2] == 0) {
                    screenState = 33;
                } else {
                    screenState = 32;
                }
                return;
            case 32:
                screenState = 33;
                return;
            case 33:
                screenState = 34;
                return;
            case 34:	// 最終結果
                // After the sixth round the game ends and the bonus is given; otherwise play goes
                // back to the start confirmation.
                if (animFrame3 >= 6) {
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
                    screenState = 40;
                    return;
                }
                selectedRule = 0;
                screenState = 7;
                return;
            case 40:
                // Only key 7 moves on from the result screens; other keys also stop key repeat.
                if (key != 7) {
                    keyRepeat = false;
                    return;
                }
                screenState = 41;
                return;
            case 41:
                if (key != 7) {
                    keyRepeat = false;
                    return;
                }
                screenState = 42;
                return;
            case 42:
            case 43:
                if (key != 7) {
                    keyRepeat = false;
                    return;
                }
                // タイトルへ戻る前に全画面広告（間隔は showAdIfDue が決める）
                showAdIfDue();
                initGame();
                screenState = 0;
                return;
            default:
                return;
        }
        openLink(url);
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
        int hand = animFrame3 % 3;
        String nanround = hand != 0 ? hand != 1 ? hand != 2 ? "" : "三" : "二" : "一";
        drawTextWithColor((animFrame3 <= 2 ? "東" : "南") + nanround + "局", x, y,
                Color.rgb(223, 255, 143));
    }


    private void fillRect(int x, int y, int width, int height, int color) {
        canvas.setColor(color);
        canvas.fillRect(x, y, width, height);
    }


    /** 国士無双の判定 (0:不成立 1:成立 2:雀頭一致) */
    private int checkThirteenOrphans() {
        int index = 0;
        int matched = 0;
        int pair = 8388608;
        for (int i = 0; i < 14; i++) {
            if (i < 13) {
                int tile = handTiles[i];
                int next = i + 1;
                // The first adjacent equal pair is taken as the pair and its second tile skipped;
                // a second pair fails the hand.
                if (tile == handTiles[next]) {
                    if (pair != 8388608) {
                        return 0;
                    }
                    pair = tile;
                    i = next;
                }
            }
            int tile = handTiles[i];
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
        if (pair == bonusCount3) {
            return 2;
        }
        return 1;
    }


    /** 暗槓しても待ちが変わらないかの判定 */
    private boolean isKanKeepingWaits(int tile) {
        if (handSizes[0] <= 3) {
            return false;
        }
        int[] hand = new int[14];
        boolean[] waitsBefore = new boolean[27];
        int[] work1 = new int[14];
        int[] work2 = new int[14];
        copyTiles(playerHands[0], hand);
        // Each candidate goes into the last slot of the full hand and is kept when checkAgari
        // reports a win.
        for (int k = 0; k < 27; k++) {
            int code = indexToTileCode(k);
            setGameParams(false, false, 1, false, true, false, false, handSizes[0], countBuffer, getRoundWindTile(), getSeatWindTile(0), code);
            hand[handSizes[0] - 1] = code;
            if (evaluateHand(hand, work1, work2) >= 0) {
                waitsBefore[k] = true;
            } else {
                waitsBefore[k] = false;
            }
        }
        // The last slot was overwritten by the candidates, so the hand is copied fresh before
        // marking.
        copyTiles(playerHands[0], hand);
        int i = 0;
        int count = 0;
        int length;
        while (true) {
            length = handSizes[0];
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
        sortScores(hand);
        for (int k = 0; k < 27; k++) {
            int code = indexToTileCode(k);
            // The three marked copies leave the concealed count, so the length drops by three and
            // the candidate goes into the last slot of the shorter hand.
            setGameParams(false, false, 1, false, true, false, false, handSizes[0] - 3, countBuffer, getRoundWindTile(), getSeatWindTile(0), code);
            hand[handSizes[0] - 4] = code;
            if (evaluateHand(hand, work1, work2) >= 0) {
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
        int scale = (int) this.scale;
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
                screenState = savedState;
                saveConfig();
                // Forces a few full redraws after leaving config mode.
                redrawCount = 3;
                configMode = false;
                boardDirty = true;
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
        Log.i("MyTrace", "andConfigPosX = " + configPosX + " andConfigScale = " + configScale + " dispScale = " + scale + " step = " + step);
        setupLayout(getWidth(), getHeight());
        refreshScreen();
        return false;
    }

    private boolean hasDora;

    private int actionStep;

    private ImageSprite overlaySprite;

    private int cursorX;

    private int lastDrawnTile;

    private boolean dealerTurn;

    private int timerTicks;

    private ImageSprite buttonSprite;

    private boolean backBlocked2;

    private int effectFrame;

    private boolean boardDirty;

    private ImageSprite backgroundSheet;

    private boolean chiFlag;

    private boolean soundEffect;

    private long lastTick;

    private boolean flagRotated;

    private int cursorFrame;

    private int menuSelection;

    private long keyFilterTime;

    private int labelSlot;

    private long lastFilterTime;

    private long elapsed;

    private ImageSprite menuSprite;

    private boolean flagOpenRiichi;

    private ImageSprite frameSprite;

    private int cursorX2;

    private boolean[] activeMarks;

    private long[] markTimes;

    private boolean[] buttonVisible;

    private int[] pendingTypes;

    private int[] slotValues;

    private int[] slotCounts;

    int[] keyMap;

    private int[] rankScores;

    private int[] rankIds;

    private int[] rankValues;

    private int[] tileOrder;

    private int[] workValues;

    private int[] workCounts;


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
        setGameParams(handOpened, (dealerSeat2 == 0), handFlags[0], claimFlags[0], true, blinkOn, false, handSizes[0], countBuffer, getRoundWindTile(), getSeatWindTile(0), playerHands[0][handSizes[0]-1]);
        switch (n) {
            case 1:
                // The old blinkOn is kept because case 2 uses it after it is cleared. Case 2 picks
                // handFlags[0] 1 when discardedFlag is set, turnCount is under 52 or blinkOn was
                // set; otherwise it picks 2. It also deducts 1000 from scores[0].
                boolean bl = this.blinkOn;
                this.blinkOn = false;
                claimFlags[0] = false;
                callFlags[0] = false;
                this.flagBlink = false;
                switch (this.actionType) {
                    case 0:
                        actionType = 0;
                        resetChoice();
                        screenState = 23;
                        return;
                    case 2: {
                        canvas.beginDraw();
                        drawTable();
                        canvas.endDraw();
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
                        this.resetChoice();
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
                        this.countBuffer[this.cursorTimer++] = this.drawRandomCode();
                        this.handCursor = this.handSizes[0] - 1;
                        // The sort runs before the draw, so the drawn tile always ends up in the
                        // last slot and is not moved by the sort.
                        this.sortScores(this.playerHands[0]);
                        this.playerHands[0][this.handSizes[0] - 1] = this.drawRandomCode();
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
                            playerHands[0][handSizes[0] - 1] = drawRandomCode();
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
                    canvas.beginDraw();
                    drawTable();
                    drawButton(actionType, 0);

                    if (actionType == 3) {
                        drawPlayerHand(2, playerHands[0]);
                        n3 = 1500;
                    } else {
                        n3 = 400;
                    }
                    waitMillis(n3);

                    drawTable();
                    canvas.endDraw();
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
                        if (hasWinningHand(playerHands[0], waitTiles[0])) {
                            available = actionType == 1 || actionType == 3;
                        } else if (actionType == 0) {
                            available = true;
                        } else if (actionType == 5) {
                            meldCount = findMeldCandidates(playerHands[0], callSets, true);
                            available = meldCount >= 1 && isKanKeepingWaits(playerHands[0][handSizes[0] - 1]);
                            candidateIndex = meldCount - 1;
                        } else if (actionType == 8 && playerHands[0][handSizes[0] - 1] == 1549) {
                            meldCount = findNorthTiles(playerHands[0], callSets);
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
                                available = turnCount >= 4 && (meldCount = findRiichiDiscards(playerHands[0], callSets)) >= 1;
                                break;
                            case 3:
                                available = (!flagBlink || blinkOn) && hasWinningHand(playerHands[0], waitTiles[0]);
                                break;
                            case 5:
                                available = !flagBlink && turnCount > 0 && (meldCount = findMeldCandidates(playerHands[0], callSets, false)) >= 1;
                                break;
                            case 8:
                                available = !flagBlink && turnCount > 0 && (meldCount = findNorthTiles(playerHands[0], callSets)) >= 1;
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
        int itemIndex = indexOfCode(item);
        if (itemIndex >= 0) {
            boolean isDiff = !itemTexts[itemIndex].toString().equals(text);
            itemTexts[itemIndex] = new StringBuffer(text);
            if (isDiff && tileFlipped[itemIndex]) {
                synchronized (Locks.lock) {
                    canvas.beginDraw();
                    redrawItem(item, false);
                    canvas.endDraw();
                }
            }
        }
    }


    /**
     * The black box drawn one pixel down and right goes first, so the white outline stays on top.
     */
    private void drawBox(int x, int y, int width, int height) {
        fillRect(x + 1, y + 1, width, height, Color.rgb(0, 0, 0));
        canvas.setColor(Color.rgb(255, 255, 255));
        canvas.drawRect(x, y, width, height);
    }


    /**
     * The result depends only on (n - dealerSeat2) mod 3: a difference of 0 gives 778, 1 gives
     * 1035 and 2 gives 1292. For example, n=0 with dealerSeat2=2 gives 1035. Any n or dealerSeat2
     * outside 0..2 gives 778.
     */
    private int getSeatWindTile(int n) {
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
        String response = this.fetchText(call);
        String[] fields = this.splitString('|', response);
        // Only an "OK" reply overwrites netRank, netRegistered, netCount, dealerCounter and
        // netBest, so a failed request keeps the saved ranking id.
        if (!fields[0].equals("OK")) {
            return false;
        }
        this.netRank = this.parseLeadingInt(fields[1]);
        this.netRegistered = 1 == this.parseLeadingInt(fields[2]);
        this.netCount = this.parseLeadingInt(fields[3]);
        this.dealerCounter = this.parseLeadingInt(fields[7]);
        this.netBest = this.parseLeadingInt(fields[8]);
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
        canRiichi = false;
        canKan = false;
        canTsumo = false;
        canChi = false;
        canPon = false;
        canRon = false;
    }


    /**
     * The sheet holds 48x48 tiles in one row. For example, n3=3 reads from x=144.
     */
    private void drawPortrait(int n, int n2, int n3) {
        canvas.drawImageRegion(backgroundSheet, n, n2, 48 * n3, 0, 48, 48);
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
            canvas.beginDraw();
            setKeyState(buttonIdMap[action], true);
            canvas.endDraw();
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
                            pendingTypes[action] = buttonToCommand(buttonIdMap[action]);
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
        labelSlot = hitTest(n, n2, true);
        if (labelSlot != -1) {
            canvas.beginDraw();
            drawItemById(labelSlot, true);
            canvas.endDraw();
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
            handMarked[tile] = false;
            calledFlags[tile] = false;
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
        if (now - this.keyFilterTime < 600) {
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
        this.keyFilterTime = now;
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
        return this.eventTimes[n] - System.currentTimeMillis() >= 0L && this.eventTimes[n] - System.currentTimeMillis() < this.cursorFrames[n] * 3600000L && System.currentTimeMillis() != 0L || this.eventTimes[n] < 0L;
    }


    private void onTouchUp(int n, int n2, int action) {
        if (!buttonEnabled[action]) {
            return;
        }

        int code = 0;

        if (buttonIdMap[action] != -1) {
            setActionPending(buttonIdMap[action], action, false);
            canvas.beginDraw();
            setKeyState(buttonIdMap[action], false);
            canvas.endDraw();
            releaseAction(buttonIdMap[action]);

            if (buttonIdMap[action] == 13) {
                openLink("https://studio.example/");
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
                // 表示モードが変わった：onOrientationChanged で Activity に画面向きを適用させる
                flagSettled = true;
                this.displayMode = nextDisplayMode(this.displayMode);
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
                menuItemCount = -1;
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
            canvas.beginDraw();
            drawItemById(labelSlot, false);
            canvas.endDraw();
            switch (labelSlot) {
                case 0:
                    yesSelected = true;
                    code = 1;
                    break;
                case 1:
                    yesSelected = false;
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
        this.drawMessageBox(text, 166);
    }

	private int hintTimer;

	private ImageSprite buttonDownSprite;

	private boolean isPaused;

	private ImageSprite buttonUpSprite;

	private long lastFrameTime2;

	private boolean alertActive;

	private ImageSprite buttonCancelSprite;

	private boolean dangerStarted;

	private volatile boolean threadRunning;

	private String endLabel;

	private boolean dialogVisible;

	private boolean helpVisible;

	private boolean resultShown;

	private int selectedButton;

	private boolean configLoaded;

	private boolean skipAnimation;

	private ImageSprite dialogF;

	private boolean cursorVisible;

	private int scrollOffset;

	private ImageSprite label2Image;

	private ImageSprite dialogH;

	private boolean touchHeld;

	private ImageSprite dialogI;

	private ImageSprite buttonImage4;

	private boolean dataLoaded;

	private int[] itemBaseWidths;

	private int[] itemBaseHeights;

	private int[] labelWidths;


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
			canvas.drawImageRegion(frameImage, left + 20, 180, 0, labelType * 20, 60, 20);
			canvas.drawImageRegion(actionImage, left + 6, 184, 0, 10, 8, 12);
			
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
		yesSelected = false;

		// 閉じたあとに戻すソフトキーの表示
		statusText = logBuffer.toString();
		endLabel = textBuffer.toString();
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
				yesSelected = !yesSelected;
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

		reset();
		clearMarks();
		phase = 3;
		boardDirty = true;
		canvas.endOverlay(3);

		setPlayerName2(1, statusText);
		setPlayerName2(2, endLabel);
		flushStatusActions();

		backBlocked = false;
		
		// Download and save happen only when the dialog ends on the affirmative choice.
		if (yesSelected) {
			downloadMovie();
			saveConfig();			
		}
		return yesSelected;
	}


	private ImageSprite pickButtonImage(int kind) {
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
				int slot = indexOfCode(kind);
				if (slot >= 0) {
					itemBaseWidths[slot] = resized.getWidth();
					itemBaseHeights[slot] = resized.getHeight() / 2;
					itemWidths[slot] = scaleByPercent(itemBaseWidths[slot]);
					itemHeights[slot] = scaleByPercent(itemBaseHeights[slot]);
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


	private boolean tryCpuPon(int seat, int tile) {
		// The candidate tile is written into the last hand slot. Every path that returns false
		// puts 0x800000 back there; only a successful claim leaves the tile in place.
		playerHands[seat][handSizes[seat] - 1] = tile;
		int request = handSizes[seat] == 14 ? 0 : 1;
		boolean isLast = dealerSeat2 == seat;
		setGameParams(request != 0, isLast, handFlags[seat], claimFlags[seat], false, false, false,
				handSizes[seat], countBuffer, getRoundWindTile(), getSeatWindTile(seat),
				playerHands[seat][handSizes[seat] - 1]);

		// A claim is considered only for the listed tile values, and only when the hand already
		// holds exactly two of that tile.
		if ((tile == getRoundWindTile() && countAvailable(playerHands[seat], getRoundWindTile(), handSizes[seat]) == 2)
				|| (tile == getSeatWindTile(seat) && countAvailable(playerHands[seat], getSeatWindTile(seat),
						handSizes[seat]) == 2)

				|| (tile == 1806 && countAvailable(playerHands[seat], 1806,
						handSizes[seat]) == 2)

				|| (tile == 2063 && countAvailable(playerHands[seat], 2063,
						handSizes[seat]) == 2)

				|| (tile == 2304 && countAvailable(playerHands[seat], 2304,
						handSizes[seat]) == 2)) {
			if (!allowKan) {
				playerHands[seat][handSizes[seat] - 1] = 0x800000;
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
				pairCount = findPonCandidates(playerHands[seat], pairIndex);
			}
			// 手牌の対子と捨て牌で面子を作る
			if (pairCount > 0) {
				if (isFromLeft(seat, actionStep)) {
					playerHands[seat][pairIndex[0][0]] |= handCounts[seat] | 0x402000;
					playerHands[seat][pairIndex[0][1]] |= handCounts[seat] | 0x202000;
					playerHands[seat][handSizes[seat] - 1] |= handCounts[seat] | 0x402000;
				} else if (isFromOpposite(seat, actionStep)) {
					playerHands[seat][pairIndex[0][0]] |= handCounts[seat] | 0x102000;
					playerHands[seat][pairIndex[0][1]] |= handCounts[seat] | 0x202000;
					playerHands[seat][handSizes[seat] - 1] |= handCounts[seat] | 0x402000;
				} else if (this.isFromRight(seat, actionStep)) {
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
				drawDiscards(actionStep);

				drawOpponentHands(false, seat);
				drawButton(6, seat);
				waitMillis(900);
				drawTable();

				return true;
			}
		}

		playerHands[seat][handSizes[seat] - 1] = 0x800000;
		return false;
	}


	private void updateTimerState() {
		if (indexOfCode(13) != -1 && screenState != -4) {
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


	private void addArrowButton(int x, int y, int type, boolean flag) {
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
		bonusTiles[currentMenuId] = canvas.getFontSize();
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
				hitTest(pairCounts[0], playerCallCount[0], false) == type);
	}


	private void drawResults()
	{
		drawColorBase(0, 0, 240, 240);
		drawBox(3, 3, 234, 234);
		canvas.setColor(Color.rgb(255, 255, 255));
		canvas.drawLine(2, 132, 237, 132);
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

		switch (getSeatWindTile(activePlayer)) {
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
		drawRoundName(10, 138);

		int mangangCode = 1;
		int haneCode = 0;
		// At 36000 points or more, the codes passed to getSettlementQuote switch from 1/0 to 3/2.
		if (animFrame >= 36000) {
			mangangCode = 3;
			haneCode = 2;
		}
		if (!autoDiscard) {
			// On a discard win the discarding seat alone pays the full amount, including the
			// animY*200 part.
			endPoints[activePlayer] = animFrame + (animY * 200);
			endPoints[actionStep] = -(animFrame + (animY * 200));
			playerNames[activePlayer] = getSettlementQuote(activePlayer, haneCode);
			playerNames[actionStep] = getSettlementQuote(actionStep, mangangCode);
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
						playerNames[seat] = getSettlementQuote(seat, haneCode);
					} else {
						// Each payer adds animY*100, so the winner's animY*200 is exactly covered
						// and the three entries sum to zero.
						endPoints[seat] = -(value / 2 + (animY * 100));
						playerNames[seat] = getSettlementQuote(seat, mangangCode);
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
						playerNames[seat] = getSettlementQuote(seat, haneCode);
					} else if (seat == dealerSeat2) {
						endPoints[seat] = -(value / 3 * 2 + (animY * 100));
						playerNames[seat] = getSettlementQuote(seat, mangangCode);
					} else {
						endPoints[seat] = -(value / 3 + (animY * 100));
						playerNames[seat] = getSettlementQuote(seat, mangangCode);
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
		// 半荘最終局（南三局）はリーチしていなくても場のリーチ棒をもらう（リーチ者は上で受け取り済み）
		if (animFrame3 >= 5 && handFlags[activePlayer] <= 0) {
			endPoints[activePlayer] += animX * 1000;
			canUndo = true;
		}

		// ドラ
		drawTextWithColor("ドラ",
				11, 183, Color.rgb(255, 255, 255));
		drawTiles(countBuffer, 39,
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
		drawPlayerHand(0, playerHands[activePlayer]);
	}


	private void settleExhaustiveDraw() {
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
		if (!isRowReady[dealerSeat2] && getRoundWindTile() == 778) {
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
			byte[] r = readAll(in);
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


    private static final int HAND_SIZE = 14;
   // tiles in a full hand
    private static final int MAX_MELDS = 4;

    private static final int MAX_TURNS = 54;

    private boolean flagRotate;

    public int currentMode;

    private int dealerTarget;

    private int dialogY;

    private int delayMs;

    private int dialogHeight;

    private boolean dialogShown;

    private boolean dialogClosed;

    private boolean flagLoaded;

    private boolean canChiFlag;

    private long lastTick2;

    private boolean fadeIn;

    private boolean labelsFlipped;

    private boolean flagClosed;

    private boolean flagFade;

    private int cursorY2;

    private boolean flagCheck;

    private boolean hasChi;

    private boolean claimMenuOpen;

    private boolean isCallingMenuOpen;

    private int chipCount;

    private byte gameLevel;

    private int seatShift;

    private int messageId;

    private ImageSprite iconSprite;

    private boolean hasRon;

    private TouchTracker touchTracker;


    private boolean tryCpuRon(int idx, int tile) {
        int[] hand = playerHands[idx];
        int[] sizes = handSizes;
        // The probe tile goes into the last slot, masked to its low 20 bits. Both return paths
        // write 8388608 back into that slot, so the tile never stays in the hand. Only a
        // successful probe updates lastDrawnTile.
        hand[sizes[idx] - 1] = 0xfffff & tile;
        int size = sizes[idx];
        setGameParams(size != HAND_SIZE, dealerSeat2 == idx, handFlags[idx], claimFlags[idx], false, false, false, size, countBuffer, getRoundWindTile(), getSeatWindTile(idx), playerHands[idx][handSizes[idx] - 1]);
        // && binds tighter than ||, so the tile is rejected when the hand is full (HAND_SIZE) with
        // handFlags[idx] <= 0 and isRowReady2[idx] unset, or when hasWinningHand fails. Either
        // case alone is enough.
        if (handFlags[idx] <= 0 && handSizes[idx] == HAND_SIZE && !isRowReady[idx] || !hasWinningHand(playerHands[idx], waitTiles[idx])) {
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
                int slot = indexOfCode(i);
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


    private void drawModeBanner() {
        if (lastTick != 0L) {
            // The text style is saved and restored so the banner does not change the caller's
            // style.
            int savedStyle = canvas.getFontSize();
            canvas.setFontSize(12);
            String label = getModeLabel(soundEffect);
            // The label is padded by 18 px on each side. A 100-px label gives width 136 and x 52.
            int width = measureTextWidth(label) + 36;
            int x = (SCREEN_CX - width) / 2;
            drawRect(x, 108, width, 24, Color.rgb(51, 51, 51));
            drawRectOutline(x, 108, width, 24, Color.rgb(255, 255, 0));
            drawTextMain(label, x + 18, 114, Color.rgb(255, 255, 255));
            canvas.setFontSize(savedStyle);
        }
    }


    private void declareExhaustiveDraw() {
        turnCount = -1;
        drawButton(0, 0);
        waitMillis(1500);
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
            fu += countYakuhai(chipCount) * 2;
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
        menuItemCount = 0;
        menuReturnState = -1;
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
    private boolean hasPureStraight() {
        if (countSequences() < 3) {
            return false;
        } else if (isPureStraight(0, 1, 2)) {
            return true;
        } else if (isPureStraight(0, 1, 3)) {
            return true;
        } else if (isPureStraight(0, 2, 3)) {
            return true;
        } else {
            return isPureStraight(1, 2, 3);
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
                openLink(labelTexts[messageIndex + 1]);
                // 押している間ずっと開き直さないよう、開いたらお知らせを閉じる
                alertVisible = false;
                gameOver = true;
                clearPending = true;
            }

            if ((screenState == SCENE_TABLE || showHelp) && (canWin || canRon2 || menuY <= 82)) {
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
        int wind = getSeatWindTile(slot);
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

        fillRect(x, y, 54, 42, Color.rgb(0, 0, 0));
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


    private int countDragonPons() {
        int count = 0;

        for (int i = 0; i < 4; i++) {
            int v = cellFlags[i] & 4095;
            if (v == 1806 || v == 2063 || v == 2304) {
                count++;
            }
        }

        return count;
    }


    private boolean hasPinfu() {
        // Only reachable with no special tiles, dealerFlag set and no flagged slots. Any other
        // state returns false before the melds are scanned.
        if (countYakuhai(chipCount) <= 0 && dealerFlag) {
            if (countTripletMelds() != 0) {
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
        buttonX2[currentMenuId] = id;
        buttonY2[currentMenuId] = x;
        buttonText[currentMenuId] = str;
        buttonHint[currentMenuId] = null;
        buttonW[currentMenuId] = y;
        bonusTiles[currentMenuId] = canvas.getFontSize();
        buttonH[currentMenuId] = hue;
        buttonId[currentMenuId] = styleMark;
        currentMenuId++;
        drawItemById(styleMark, hitTest(pairCounts[0], playerCallCount[0], false) == styleMark);
    }


    private void drawCenteredMessageBox(String text) {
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
        drawColorBase(8, 205, 224, 3);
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

                fillRect(8 + callSets[candidateIndex][i] * 16, 205, 16, 3, Color.rgb(255, 0, 0));
            }
        } else {
            fillRect(8 + handCursor * 16, 205, 16, 3, Color.rgb(255, 0, 0));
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


    private boolean hasMixedTripleSequence() {
        if (countSequences() < 3) {
            return false;
        } else if (isMixedTripleSequence(0, 1, 2)) {
            return true;
        } else if (isMixedTripleSequence(0, 1, 3)) {
            return true;
        } else if (isMixedTripleSequence(0, 2, 3)) {
            return true;
        } else {
            return isMixedTripleSequence(1, 2, 3);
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
        drawRectOutline(x, y, width, height, Color.rgb(255, 255, 0));
        drawTextMain(str, x + 12, y + 8, Color.rgb(255, 255, 255));
    }


    private void drawStartScreen(String playerName, String rightName, String leftName) {
        drawColorBase(0, 0, 240, 240);
        fillRect(80, 80, 80, 70, Color.rgb(0, 0, 0));
        // The wind line is drawn only on screen state 4.
        if (this.screenState == 4) {
            int wind = getSeatWindTile(0);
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
    private int checkNineGates() {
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


    private boolean hasTripleTriplets() {
        if (countTripletMelds() < 3) {
            return false;
        } else if (isTripleTriplets(0, 1, 2)) {
            return true;
        } else if (isTripleTriplets(0, 1, 3)) {
            return true;
        } else if (isTripleTriplets(0, 2, 3)) {
            return true;
        } else {
            return isTripleTriplets(1, 2, 3);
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
        dialogX = (SCREEN_CX - measureTextWidth(msg)) / 2 - 12;
        dialogY = 142;
        delayMs = SCREEN_CX - dialogX * 2;
        // One more line than the newline count, with each line the text style size plus 2 px.
        dialogHeight = (lineCount + 1) * (canvas.getFontSize() + 2) + 14;
        fillVerticalBars(dialogX, dialogY, delayMs, dialogHeight);

        drawCenteredLabel(msg, 150, Color.rgb(255, 255, 255));
    }


    /**
     * The soundOn parameter shadows the field, and only the parameter is read. Display modes other
     * than 1, 2, 4 and 6 give an empty label.
     */
    private String getModeLabel(boolean soundEffect) {
        String label;
        if (soundEffect) {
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

    private int roundWind;

    private boolean alertShown;

    private int menuPage;

    private int boardY;

    private int pressedButton;

    private ImageSprite buttonDownImage;

    private boolean redrawAll;

    private int frameCounter;

    private boolean ippatsu;

    private boolean lastTileDrawn;

    private int waitFrames;

    private boolean flagPlayerSide;

    private boolean messagePending;

    private boolean showScores;

    private boolean showResult;

    private byte dealerWind;

    private boolean touchDown;

    private boolean touchMoved;

    private int lastKey;

    private byte playerWind;

    private boolean keyReleased;

    private byte gameLength;

    private boolean menuClosed;

    private int honbaCount;

    private boolean saveRequested;

    private boolean loadRequested;

    private int riichiSticks;

    private int dealerIndex;

    private int drawCount;

    private boolean tsumoWin;

    private int scoreDelta;

    private boolean ronWin;

    private ImageSprite dialogImage2;

    private int[] bonuses;

    private int[] bonuses2;

    private StringBuffer inputBuffer;

    private int clockMinutes;

    private int[] buttonXs;

    private int[] buttonYs;

    private int[] buttonHeights;


    private void showNotice(int x, int y) {
        drawModeBanner();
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
            int fontHeight = canvas.getFontSize();
            // The font height is set to 12 for the notice and restored at the end so other drawing
            // keeps its size.
            canvas.setFontSize(12);
            String string = labelTexts[messageIndex];
            int i3 = 0;
            for (int i4 = 0; i4 < string.length(); i4++) {
                if (string.charAt(i4) == '\n') {
                    i3++;
                }
            }
            int measureMaxWidth = measureTextWidth(string) + 24;
            // For example, with a canvas2 font height of 14 and two newlines, the height is 16 * 3
            // + 32 = 80.
            int o2 = (canvas.getFontSize() + 2) * (i3 + 1) + 32;
            fillRect(x, y, measureMaxWidth, o2, Color.argb(176, 0, 0, 0));
            dialogX = x;
            dialogY = y;
            delayMs = measureMaxWidth;
            dialogHeight = o2;
            drawTextMain("ミニお知らせ", x + 8, y + 6, Color.rgb(255, 255, 0));
            drawTextMain(labelTexts[messageIndex], x + 12, y + 24, Color.rgb(255, 255, 255));
            canvas.setFontSize(fontHeight);
            alertVisible = true;
        }
    }


    private void drawLabel(String str, int i, int i2) {
        drawBox(i, i2, canvas.stringWidth(str) + 24, 20);
        drawTextWithColor(str, i + 12, i2 + 5, Color.rgb(255, 255, 255));
    }


    private String clockSettingLabel() {
        return (displayFlags & 1) != 0 ? "\u6709り" : "\u7121し";
    }


    private int checkFourConcealedTriplets() {
        if (countConcealedTriplets() >= 4) {
            return bonusCount3 == chipCount ? 2 : 1;
        }
        return 0;
    }


    private boolean checkYaku() {
        int[] iArr = new int[14];
        int i = 0;
        switch (checkFourConcealedTriplets()) {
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
        if (countKanMelds() >= 4) {
            iArr[i] = 2566;
            i++;
        }
        if (countDragonPons() == 3) {
            iArr[i] = 2567;
            i++;
        }
        switch (checkNineGates()) {
            case 1:
                iArr[i] = 10756;
                i++;
                break;
            case 2:
                iArr[i] = 11013;
                i++;
                break;
        }
        if (isBigWheels()) {
            iArr[i] = 10765;
            i++;
        }
        switch (checkFourWinds()) {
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
        updateBestYakuman(iArr);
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
        int lineY = y + (canvas.getFontSize() - canvas.getDescent());
        int start = 0;
        while (true) {
            int end = text.indexOf(10, start);
            if (end == -1) {
                canvas.drawString(text.substring(start), x, lineY);
                return;
            }
            canvas.drawString(text.substring(start, end), x, lineY);
            start = end + 1;
            lineY += canvas.getFontSize() + 2;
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


    private int checkFourWinds() {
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
            int tile = chipCount;
            if ((tile & 0xfff) == 778 || (tile & 0xfff) == 1035 || (tile & 0xfff) == 1292 || (tile & 0xfff) == 1549) {
                result = 1;
            }
        }
        return result;
    }


    private void openMessage(int id) {
        messagePending = true;
        messageId = id + 100;
        setState(1);
        setSubState(1);
    }


    private void setButtonLabel(int id, String label) {
        int index = indexOfCode(id);
        // An id with no button is silently ignored.
        if (index >= 0) {
            itemTexts[index] = new StringBuffer(label);
        }
    }


    private void layoutButtons() {
        if (!hasOnScreenButtons()) {
            return;
        }
        addLayoutEntry(5, 146, adTop + 244, -1, -1, false, "");
        addLayoutEntry(6, 192, adTop + 244, -1, -1, false, "");
        addLayoutEntry(7, 4, adTop + 244, -1, -1, false, "");
        addLayoutEntry(8, 38, adTop + 244, -1, -1, false, "");
        addLayoutEntry(9, 72, adTop + 244, -1, -1, false, "");
        addLayoutEntry(10, 106, adTop + 244, -1, -1, false, "");
        addLayoutEntry(4, 170, adTop + 296, -1, -1, true, "");
        addLayoutEntry(20, 8, adTop + 244, 38, 26, false, getOrientationLabel(displayMode));
        addLayoutEntry(19, 48, adTop + 244, 38, 26, false, "\u30dc\u30bf\u30f3\n \u914d\u7f6e");
        addLayoutEntry(16, 88, adTop + 244, 38, 26, false, getButtonText());
        addLayoutEntry(0, 60, adTop + 286, -1, -1, true, "");
        addLayoutEntry(1, 60, adTop + 326, -1, -1, true, "");
        addLayoutEntry(2, 14, adTop + 308, -1, -1, true, "");
        addLayoutEntry(3, 106, adTop + 308, -1, -1, true, "");
    }


    private void drawWrappedTextMain(String text, int x, int y) {
        int lineY = y + (canvas.getFontSize() - canvas.getDescent());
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
        canvas.setColor(i3);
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
        if (isLandscape && !canWin && !canRon2 && (displayFlags & 0x400) == 0 && hasOnScreenButtons()) {
            int index = indexOfCode(id);
            if (index >= 0 && itemTexts[index].indexOf("\n") < 0 && measureTextWidth(new String(itemTexts[index])) <= 24) {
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
        canvas.setColor(boxColor);
        canvas.fillRect(x, y, measureTextWidth(message), canvas.getFontSize());
        canvas.setColor(textColor);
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
            int kind = (playerHands[activePlayer][i] & 0xF0);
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
                if (!dealerFlag && ((handTiles[i] & 0x1000) != 0)) {
                    cnt--;
                    meldInfo[i] = cnt;
                }
            }
        }

        // 手牌の最大得点を計算
        int score = calculateScore(handTiles, meldInfo, isDealer, isRinshan);
        int sum = sumCounts(handTiles, meldInfo);
        if (allDiscard) score = 0;

        // A candidate replaces the stored best if its score is higher, or equal with a higher count
        // sum. The arrays are kept by reference, so later writes by the caller show up in
        // handTiles2 and bestMelds.
        if (score > bestScore2 || score == bestScore2 && sum > animFrame2) {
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
        int x = (SCREEN_CX - measureTextWidth(text)) / 2;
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
        cellFlags[depth] = meldTile;

        // 使用済みフラグを立てる
        keyState |= (1 << idx1);
        keyState |= (1 << idx2);
        keyState |= (1 << idx3);

        depth++;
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
    private int calibrateTouchX(int value) {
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


    private void markRonTriplet() {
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

            canvas.drawImageRegion(clockBackground, 240, 0, 0, 0, clockWidth, 14);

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
     * Same curve as calibrateTouchX but read from bonuses2, so the breakpoints 40, 120 and
     * 200 must be kept in step in both methods.
     */
    private int calibrateTouchY(int value) {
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


    private void finishPon() {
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
        this.handOpened = true;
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
        canvas.setColor(color);
        int w = canvas.stringWidth(text);
        drawWrappedText(text, x - w, y);
    }


    private int countAvailable(int[] values, int target, int limit) {
        int count = 0;

        // Index limit-1 is never examined. Entry i counts only while bit i of actionCount is
        // clear.
        for (int i = 0; i < limit - 1; i++) {
            if (values[i] == target && ((1 << i) & depth) == 0) {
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

	private boolean stopRequested;

	private boolean rinshanWin;

	private long lastTime;

	private boolean loopRunning;

	private boolean abortFlag;

	private int selectedAction;

	private boolean isPaused2;

	MusicPlayer musicPlayer;

	private int keyHoldCount;

	private int loadStep;

	private int adOffsetX;

	private ImageSprite buttonISprite;

	private int pointTotal;

	private int adOffsetY;

	private int queueIndex;

	private int deadWallCount;

	private ImageSprite bufferBackR;

	private int tileCount;

	private boolean downloading;

	private boolean multiChoice;

	private boolean redrawNeeded;

	private boolean dirty;

	private boolean resumed;

	private boolean soundMode;

	private boolean vibrate;

	private long pauseTime;

	private int retryCount;

	private int tileIndex;

	private int riichiKind;

	private boolean keyDown;

	private boolean waiting;

	private int[] cellValues = new int[6];

	private String[] messages;

	private int[] itemXPos;

	private int[] itemYPos;

	private int[] itemWidth;

	private int[] meldCountsData;

	private String[] buttonHints;

	private int[] activeSlots;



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

		// A choice key whose button shows no label (the action is not offered now) does nothing.
		if (screenState == 22 && (key == 20 && !canPei || key == 21 && !canRiichi || key == 22 && !canKan || key == 23 && !canTsumo)
				|| screenState == 24 && (key == 20 && !canChi || key == 21 && !canPon || key == 22 && !canKan || key == 23 && !canRon)) {
			return -1;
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
					findNorthTiles(playerHands[0], callSets);
					actionType = 8;
					break;
				case 21:
					if ((meldCount = findRiichiDiscards(playerHands[0], callSets)) <= 1) {
						resetChoice();
						actionType = 2;
						break;
					}
					multiChoice = true;
					if (actionType == 2) {
						actionType = 0;
						return -1;
					}
					// Cycles to the chi option. This ends only if advanceClaimAction eventually
					// sets actionType to 2. The method then returns -1 while cycling and 1
					// once an action is fixed.
					do {
						handleAction(2);
					} while (actionType != 2 && actionType != 0);
					return -1;
				case 22:
					if ((meldCount = findMeldCandidates(playerHands[0], callSets, false)) <= 1) {
						resetChoice();
						actionType = 5;
						break;
					}
					multiChoice = true;
					if (actionType == 5) {
						actionType = 0;
						return -1;
					}
					do {
						handleAction(2);
					} while (actionType != 5 && actionType != 0);
					return -1;
				case 23:
					resetChoice();
					actionType = 3;
					break;
				default:
					return key;
			}
			return 1;
		}

		if (screenState == 24) {
			switch (key) {
				case 20:
					if ((meldCount = computeScore(playerHands[0], callSets)) <= 1) {
						resetChoice();
						actionType = 7;
						break;
					}
					multiChoice = true;
					// Pressing again while already on kan wraps back to 1. The claim screen wraps
					// to 0 instead.
					if (actionType == 7) {
						actionType = 1;
						return -1;
					}
					do {
						handleCallKey(2);
					} while (actionType != 7 && actionType != 1);
					return -1;
				case 21:
					resetChoice();
					findPonCandidates(playerHands[0], callSets);
					actionType = 6;
					break;
				case 22:
					resetChoice();
					findMeldCandidates(playerHands[0], callSets, false);
					actionType = 5;
					break;
				case 23:
					resetChoice();
					actionType = 4;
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
		canvas.drawImageRegion(img, dx, dy, dx, dy, dw, dh);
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

		redrawScorePanel();

		// For example, handCursor 3 gives x = 56.
		int posX = handCursor*16+8;

		drawTile(8388608, posX, 208, 0, false, false);
		drawDiscards(0);
		playerHands[0][handCursor] = 8388608;

		if (claimFlags[0]) {
			drawButton(2, 0);
		}

		waitMillis(claimFlags[0] ? 900 : 0);
		if ( claimFlags[0] )
			drawTable();

		// Sorting comes after the marker is written, so the marker is ordered together with the
		// real tiles.
		sortAscending(playerHands[0], handSizes[0]);
		drawPlayerHand(1, playerHands[0]);
		clearHandCursor();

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

			markRonTriplet();

			evaluateRegularForm();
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
				value = (displayFlags & 0x1000) != 0 ? "\u3057\u306a\u3044" : "\u3059\u308b";
				break;
			}
			case 0: title = "\u6642\u8a08\u8868\u793a"; value = clockSettingLabel(); break;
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


	private void declareWin(boolean flag, int aPlayer) {
		activePlayer = aPlayer;

		flagDoubleDown = true;
		autoDiscard = flag;
		drawButton(flag ? 3 : 4, aPlayer);
		drawOpponentHands(false, aPlayer);

		if (!flag) {
			// When the draw did not come from the turn itself, lastDrawnTile is put into the last
			// hand slot before waits are counted.
			playerHands[aPlayer][handSizes[aPlayer] - 1] = lastDrawnTile;
		}

		animFrame = evaluateHand(playerHands[aPlayer], discards, buttonState);
		screenState = 29;

		if (flag) {
			actionStep = activePlayer;
		}

		waitMillis(1500);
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
			if (tileCounts[iRandam] < 4) {
				tileCounts[iRandam]++;
				return indexToTileCode(iRandam);
			}
		}
	}


	private void loadConfig() {
		// Fields must be read in the order they were written. Any exception stops reading, and
		// fields not yet read keep their current values.
		DataInputStream dis = null;
		try {
			dis = ConfigStore.openInput("config", 0);

			displayMode = dis.readInt();
			displayFlags = dis.readInt();
			displayMode2 = dis.readInt();
			bestScore = dis.readInt();
			bestMatches = dis.readInt();
			bestRounds = dis.readInt();

			for (int cnt = 0; cnt < 3; cnt++) {
				bonuses[cnt] = dis.readInt();
				bonuses2[cnt] = dis.readInt();
			}

			String kishu = dis.readUTF();

			for (int i = 0; i < 15; i++) {
				eventTimes[i] = dis.readLong();
			}

			for (int i = 0; i < 50; i++) {
				activeSlots[i] = dis.readInt();
			}

			configPosX = dis.readInt();
			configPosY = dis.readInt();
			configScale = dis.readInt();
			dis.close();

			Log.i("MyTrace", "andConfigOrient = "+displayMode + " kishu = "+kishu + " getConfigKishu() = "+getDeviceName());
			// settings saved on another device model are reset
			if (!kishu.equals("")) {
				if (!kishu.equals(getDeviceName())) {
					Log.i("MyTrace", "Init Config!");
					displayMode = 0;
					for (int cnt = 0; cnt < 3; cnt++) {
						bonuses[cnt] = 0;
						bonuses2[cnt] = 0;
					}
					configPosX = 0;
					configPosY = 0;
					configScale = 0;
				}
			}
		} catch (Exception e) {
			try { dis.close(); } catch (Exception f2) {}
		}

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

			int buttonId = (bonuses2[i] > 0 ? bonuses2[i] : -bonuses2[i]);
			if (buttonId > 16) { bonuses2[i] = 0; }
		}
	}


	private void evaluateRegularForm() {
		// Up to 14 codes are collected, ending at the first unused zero entry. aRestul2 holds a
		// value only beside codes that carry one (0x0102, 0x0106).
		int[] aRestul = new int[14];
		int[] aRestul2 = new int[14];

		if (checkYaku()) {
			return;
		}

		int iIndex = this.collectFlags(aRestul, aRestul2, 0);

		boolean pinfu = false;
		if (hasPinfu()) {
			aRestul[iIndex] = 0x2105;
			iIndex++;
			pinfu = true;
		}

		int yakuhaiHan = countMeldYakuhai();
		if (yakuhaiHan != 0) {

			aRestul2[iIndex] = yakuhaiHan;
			aRestul[iIndex] = 0x0106;

			iIndex++;
		}

		switch (countIdenticalSequences())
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

		if (hasMixedTripleSequence()) {
			aRestul[iIndex] = 0x1201;
			iIndex++;
		}

		if (hasTripleTriplets()) {
			aRestul[iIndex] = 0x0202;
			iIndex++;
		}

		if (hasPureStraight()) {
			aRestul[iIndex] = 0x1203;
			iIndex++;
		}

		// 0x0207 and the checkHandType codes exclude each other.
		if (isAllTerminalsAndHonors())
		{
			aRestul[iIndex] = 0x0207;
			iIndex++;
		}
		else
		{
			switch (checkHandType())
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
		if (countTripletMelds() == 4)
		{
			aRestul[iIndex] = 0x0205;
			iIndex++;
		}
		if (countConcealedTriplets() >= 3)
		{
			aRestul[iIndex] = 0x0206;
			iIndex++;
		}

		if (isLittleThreeDragons())
		{
			aRestul[iIndex] = 0x0208;
			iIndex++;
		}

		if (countKanMelds() >= 3)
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
		else if (isHalfFlush())
		{
			aRestul[iIndex] = 0x1301;
		}

		evaluateHand(aRestul, aRestul2, pinfu, false);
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

		canvas.drawImageRegion(img, destX, destY, srcX, srcY, dw, dh);
	}


	private void drawOpponentHands(boolean aFlag, int player_number) {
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
				drawTiles(playerHands[1], 240, iOfset + 158, 2, 14);
				break;
			case 2:
				drawColorBase(0, 10, 19, 190);
				drawTiles(playerHands[2], 0, 30 - iOfset, 1, 14);
				break;
		}
	}


	private int indexOfCode(int iCode) {
		// Only the first cursor entries of bonusPoints are searched. Returns -1 when the code is
		// absent.
		for (int i = 0; i < cursor; i++) {
			if (itemIds[i] == iCode) {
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
		// The first failing load skips every later image and the music. armTimer still runs.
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

		armTimer(0);
	}


	private int collectFlags(int[] aResult, int[] aResult2, int aIndex) {
		if (riichiKind == 1) {
			aResult[aIndex] = 0x0100;
			aIndex++;
		}
		if (riichiKind == 2) {
			aResult[aIndex] = 0x0200;
			aIndex++;
		}
		if (ippatsuWin) {
			aResult[aIndex] = 0x0101;
			aIndex++;
		}
		if (rinshanWin) {
			aResult[aIndex] = 0x0109;
			aIndex++;
		}
		if (turnCount == 0) {
			aResult[aIndex] = 0x010A;
			aIndex++;
		}
		final int indicatorSlots = 6;
		final int northTile = 0x060D;
		// northDoraFactor becomes 2 if any of the six cellValues is followed by code 0x060D. For
		// example, a tile count of 2 with northDoraFactor 2 and one meld gives 2 + 2*1 = 4.
		int northDoraFactor = 1;
		int doraHan = 0;
		for (int i = 0; i < indicatorSlots; i++) {

			doraHan += countDora(cellValues[i]);
			if (northTile == this.getDoraTile(cellValues[i])) { northDoraFactor = 2; }
		}
		doraHan = doraHan + northDoraFactor * meldCounts[activePlayer];
		if (doraHan != 0) {
			aResult[aIndex] = 0x0102;
			aResult2[aIndex] = (doraHan);
			aIndex++;
		}
		if (dealerFlag && autoDiscard)
			{ aResult[aIndex] = 0x2103; aIndex++; }
		if (isAllSimples()) {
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

	private int frameTimer;

	private int blinkCounter;

	private int menuOffset;

	private volatile boolean running2;

	private int adHeight2;

	private int menuOffset2;

	private int baseX;

	private int animStep;

	private int cursorX3;

	private boolean flagNewRound;

	private boolean bannerPending;

	private boolean flagNineTiles;

	private boolean flagTurn;

	private long elapsedFrames;

	private byte dataPatch;

	private boolean callEnabled2;

	private int discardTotal;

	private int menuOffset3;

	private int anchorX;

	private boolean infoFetchFailed;

	private int infoFetchDay;

	private int infoFetchInterval;

	private long downloadStartMillis;

	private boolean flagPoint;

	private boolean fadeOut2;

	private int[] handSorted;

	final String[] modeLabels;

	private int[] buttonIds2;
				// Sysラベルの名称

	// 0:なし 1:一組 2:二組 の同じ値の組を数える
	private int countIdenticalSequences(){
		// Pairs are counted only while dealerFlag is set. Otherwise the result is always 0.
		if (dealerFlag)
		{
			if (countSequences() <= 1) return 0;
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
			strongCpu	= (input.readBoolean());

			cpuSpeed	= (input.readByte());

			// ゲーム内データの読み込み
			for ( int i=0; i<3; i++ ) scores[i]		= (input.readInt());

			// その他のシステム情報
			animX		= input.readInt();
			animY		= input.readInt();
			animFrame3 = (input.readInt());
			dealerSeat2		= (input.readInt());
			volumeLevel		= (input.readInt());
			volumeLevel= (input.readInt());
			volumeLevel= (input.readInt());
			dealerCounter	= (input.readInt());
			infoFetchDay 			= (input.readInt());
			infoFetchInterval 		    = (input.readInt());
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
		String trimmed = localizeLabel(index, identityLabel(index, value));
		if (trimmed == null) return;

		switch (index) {
			case 2:
				// Unchanged text returns early, so flagTurn is set only on a real change.
				if (textBuffer.toString().equals(trimmed)) return;
				textBuffer=new StringBuffer(trimmed);
				flagTurn = true;
				idx = indexOfCode(6);
				if (idx < 0) return;
				// An empty label hides item 6 instead of showing a blank name.
				if (!trimmed.equals("")) {
					setItemFlag(6, true);
					setLabel(6, trimmed);
				} else {
					setItemFlag(6, false);
				}
				break;

			case 1:
				if (logBuffer.toString().equals(trimmed)) return;
				logBuffer = new StringBuffer(trimmed);
				flagNineTiles = true;
				idx = indexOfCode(5);
				if (idx < 0) return;
				if (!trimmed.equals("")) {
					setItemFlag(5, true);
					setLabel(5, trimmed);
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
			if (adHidden)
			{
				Log.i("MyTrace","drawGetReward!");
				adHidden = false;
				clearPending = true;
				// 景品を表示
				canvas.beginDraw();
				canvas.setFontSize(12);

				drawCenteredMessageBox(rewardText);
				canvas.endDraw();
				// --- 操作を受け付ける
				if(screenState != -4) waitForKeyPress();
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


	private int[] getButtonOffset(int id, int x, int y) {
		int[] offset = new int[2];
		if (id == -1) return offset;

		if (Majan3.eventMode && !isLandscape && id >= 7 && id <= 10) {
			if ((x == 4) || (x == 52)) offset[1] = 6;
		}

		// This overrides the event value: adExtra 40 gives 40*3/4 = 30.
		if (isLandscape && adExtra > 0 && y > adTop + 240) {
			offset[1] = adExtra * 3 / 4;
		}

		return offset;
	}


	private int countYakuhai(int tile) {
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
			return evaluateHand(hand, new int[14], new int[14]) > 0;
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
		canvas.beginDraw();
		canvas.setFontSize(12);
		String seat = "";
		switch ( screenState )
		{
		case -2:
			fillRect(0, 0, 240, 240, Color.rgb(0x00, 0x00, 0x00));
			if (!fetchInfo(true)&&infoFetchFailed)
			{
				fillRect(0, 0, 240, 240, Color.rgb(0x00, 0x00, 0x00));
				drawTextWithColor("通信に失敗しました。\n" +
						"更新情報取得の為、通信を許可して\n" +
						"下さい。この通信は数ヶ月に1回のみ\n" +
						"発生します。",
						15, 76, Color.rgb(0xff, 0xff, 0xff));
				screenState = -3;
				break;
			}
			fillRect(0, 0, 240, 240, Color.rgb(0x00, 0x00, 0x00));
			onStart();
			// Ending and restarting the draw shows the cleared start frame before the title is
			// drawn on top.
			canvas.endDraw();canvas.beginDraw();
			screenState = 0;
			// fall through: タイトルを描く

		case 0:
			setPlayerName2(1, "♪" + volumeLevel);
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
			canvas.drawImage(boardImage,0, 0);

			drawCenteredLabel("* 背景色   "+levelText,198,Color.rgb(0xdf, 0xff, 0xdf));

			String levelText2 = strongCpu ? "強":"弱";
			levelText2 += cpuSpeed;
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
			drawColorBase(0,0,240,240);

			// 自風の牌コードから家を決める
			switch(getSeatWindTile(0))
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
			redrawScorePanel();
			drawMenuList(ruleNames,48,170,144,selectedRule);
			drawMessageBox(("あなたは"+seat+"家です"),24) ;
			break;

		case 9:
			setPlayerName2(1, "確定");
			setNameAndRefresh(2, "全戻");
			drawColorBase(0,0,240,240);
			redrawScorePanel();
			for (int i = 1; i < 3; i++)
			{
				if (dealerSeat2 == i)
				{
					// 14枚目を一時的に隠して描く
					playerHands[i][13] = 0;
					drawOpponentHands(false, i);
					// Puts back 8388608, which is 1<<23, the same value checkTenpai writes into a
					// hand slot.
					playerHands[i][13] = 8388608;
				}
				else
				{
					drawOpponentHands(false, i);
				}
			}
			screenState = 10;
			// fall through
		case 10:
			drawPlayerHand(1,handTiles2);
			drawCursor();
			break;

		case 20:
			setPlayerName2(1, "");
			setNameAndRefresh(2, "");
			drawColorBase(0,0,240,240);
			redrawScorePanel();
			for (int i=1; i<3; i++) drawOpponentHands(true,i);
			if (dealerSeat2 != 0)
			{
				turnCount++;
				drawPlayerHand(1,playerHands[0]);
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
				waitMillis(  400);
				drawTable();
			}
			drawPlayerHand(1,playerHands[0]);
			redrawScorePanel();
			resetHandView();
			screenState = 22;
			// fall through
		case 22:
			setPlayerName2(1, "");
			setNameAndRefresh(2, "");
			// fall through
		case 24:
			drawActionButtons();
			drawCursor();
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
				// リーチ後に打つのはツモった牌（宣言の打牌は選んだ牌のまま）
				if (handFlags[0] > 0 && !claimFlags[0]) handCursor = handSizes[0] - 1;
				updateRonState();
				// 打牌を確定し、CPU の手番を経て次のツモまで進める（和了の評価の設定をこのあと変えない）
				commitTile();
				result = screenState == 22 && handFlags[0] > 0 && actionType==0
								&& turnCount >= 0;
				if ( result )
				{
					claimFlags[0] = false;
					clearHandCursor();
					int callType = findMeldCandidates(playerHands[0],callSets,true);

					if ((callType >= 1) &&
						((callSets[0][3] == handSizes[0]-1)||
								(callSets[1][3] == handSizes[0]-1)) &&
								isKanKeepingWaits(playerHands[0][handSizes[0]-1]))
						break;
                    if (playerHands[0][handSizes[0]-1] == 1549)
						break;
					// リーチ中はツモった牌を見せてから打つ
					canvas.flush();
					waitMillis(500);
				}
			}
			while (result);
			lockInputFor(50);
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
			settleExhaustiveDraw();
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
			drawRoundResult();
			break;

		case 42:
			drawStartScreen("ありがと！","またね〜！"," ガァ〜！") ;
			flagStart = false;
			bonusCount1 = 0;
			saveSettings();
			// 成績とネットランキングへの登録は、キーで描き直しても一度だけ
			if(allowKan && appliedResultState != 42) 
			{
				// A rank entry is added only when allowKan is on.
				insertRank(scores[0]);
			}
			appliedResultState = 42;
			// Settings are reloaded right after saving, replacing the fields with whatever
			// loadSettings reads back.
			loadSettings();
			break;
		}
		canvas.endDraw();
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
            copyTiles(hand, test);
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
                copyTiles(hand, test);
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
				// dealerFlag is forced on only for scoreWinningHand and restored afterwards, so the
				// caller's value is unchanged.
				boolean fCtrl= dealerFlag;
				dealerFlag = true;
                final int n = scoreWinningHand(test,extra,extra2);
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
		if (volumeLevel > 0&&activeOnly) {
			// Volume scales with volumeLevel: 3 gives 60.
			musicPlayer.setVolume(volumeLevel*20);
			musicPlayer.play();
		} else {
			musicPlayer.stop();
		}
	}


	// ------------------------------
	// タッチ対応
	// ------------------------------
	public void onGameEvent(final int event, final int index) {
		// canAct is cleared on every call, and only the paths that set it again cause a redraw.
		canAct = false;
		switch (event)
		{
		case 0:
			canAct = true;
			cursorX3 = 0;
			currentMode = index;
			handleKey(index);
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
					canvas.beginDraw();
					// blinkCounter&4 switches every 4 ticks: on for 4, off for 4.
					drawSeatButton(actionStep,(blinkCounter&4)!=0);
					if (screenState == 24
							|| !autoDiscard)
						if ((blinkCounter&4)!=0)
							fillRect(markerX, markerY, markerWidth, markerHeight, Color.rgb(0xff,0,0));
						else
								drawColorBase(markerX, markerY, markerWidth, markerHeight);
					canvas.endDraw();
					break;
				case 10:
				case 22:
					{
					if  (currentMode==2||currentMode==3||currentMode==4||currentMode==5)
					{
						int flag = pollHoldTimer();
						// 離したキーの解放待ち（setRepeatDeadline の 100 ms）は押し続けに数えない
						if ((flag&(1<<currentMode))!=0 && timestamps[currentMode] == 0)
						{
							// Holding a button fires once when cursorX3 reaches 3, skips 4, then
							// fires on every tick from 5 on: ticks 3, 5, 6, 7 and so on.
							if (++cursorX3==3 || cursorX3>=5)
							{
								canAct = true;
								handleKey(currentMode);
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
				disarmTimer(1);
				inputLocked = false;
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

    private int adCounter;

    private boolean stateIsRestore;

    private float viewScale;

    private int unmantenFlag;

    private int bufferedMx;

    private int bufferedMy;

    private int nowUseState;

    private int cursorPos;

    private int backtrackStart;

    private int compared;

    private boolean violationFlag2;

    private int backtrackCount;

    private boolean inForeground2;

    private boolean violationFlag3;

    private boolean readyFlag;

    private boolean riichiFlag;

    private boolean flagRiichiPending;

    private int handFlag3;

    private long timerInterval;

    private boolean playing;

    private int handFlag4;

    private boolean replayMode;

    private int offset;

    private ImageSprite buttonRSprite;

    private boolean firstRun;

    private int optCount;

    private int[] jiban;

    int[] opentehai;

    private int[] jiban2;

    private int[] opentehai2;

    private int[] nextItem;

    private int[] mori;

    private String[] playerItemsText;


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



    public int findNorthTiles(int [] me, int [][] out)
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

        abortFlag = false;
        isPaused2 = true;
        // Stops at the 0x800000 end marker or at the array end. Each candidate replaces the last
        // slot, discardCount - 1, of a fresh copy, so earlier tries leave no trace.
        for (i = 0; i < ttable.length && ttable[i] != 0x800000; i++) {
            copyTiles(ero, tmp);
            tmp[discardCount - 1] = ttable[i] & 0xfffff;
            // Returns true as soon as one candidate completes the hand, or once cancelled has been
            // set during the search.
            if (scoreWinningHand(tmp, opty, opty2) != -1 || abortFlag) return true;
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
    public int findRiichiDiscards(int [] me, int [][] out)
    {
        int iKotsu;
        int iCur;

        // Clears the first slot even when nothing is found, so a caller reading out[0][0] with a
        // zero count sees 0.
        out[0][0] = 0; // zero-clear
        iCur = 0;
        for (iKotsu = 0; iKotsu < discardCount; iKotsu++) {
            if (autoDiscard && dealerFlag && checkTenpai(me, iKotsu)) {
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

        abortFlag = false;
        isPaused2 = false;
        return scoreWinningHand(va0, mask0, tenpaiKey);
    }


    public int scoreWinningHand(int [] ero, int [] mask, int [] mask3)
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
                chipCount = handTiles[iNo];
                searchMelds();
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
                evaluateSevenPairs();
            }
            if (bestScore2 == -1) {
                evaluateThirteenOrphans();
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
            long num = 60L * 60L * 1000L * gridOffset;
            eventTimes[cursorIndex] = System.currentTimeMillis() + num;
        } else {
            eventTimes[cursorIndex] = 60L * 60L * 1000L * gridOffset * -1;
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
            canvas.beginDraw();
            fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
            canvas.endDraw();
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
        loadConfig();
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
            compactLayout = (!flagRonOk && isLandscape && !canRon2 &&
                         (displayFlags&0x80)!=0);
            onScreenButtons = (!flagRonOk && ((orientation == Configuration.ORIENTATION_PORTRAIT) ||
                        canRon2 ||
                        (isLandscape && !canRon2 && (!canWin) && ((displayFlags&0x0400)==0)))
                       );

        }

        this.viewWidth = width;
        this.viewHeight = height;

    }


    public void setGameParams(boolean isOpen, boolean asDealer,
                  int riichiKind, boolean ippatsuWin, boolean autoDiscard,
                  boolean rinshanWin, boolean openRiichi, int handCount, int[] tiles,
                  int roundWindTile, int seatWindTile, int winningTile) {
        discardCount = handCount;
        dealerFlag = !isOpen;
        this.eastRound = asDealer;
        this.riichiKind = riichiKind;
        this.ippatsuWin = ippatsuWin;
        this.autoDiscard = autoDiscard;
        this.rinshanWin = rinshanWin;

        int k;
        int cnt = 0;
        int[] ai = cellValues;
        // Slot 1 gets the 0x800000 end marker when riichiKind is not positive. The tiles array
        // must hold at least six entries.
        for (k = 0; k < 6; k++) {
            if (k == 1) {
                if (riichiKind > 0) {
                    ai[cnt++] = tiles[k];
                }else{
                    ai[cnt++] = 0x800000;
                }
            }else{
                ai[cnt++] = tiles[k];
            }
        }
        bonusCount1 = roundWindTile;
        bonusCount2 = seatWindTile;
        bonusCount3 = winningTile;
    }


    public void pressKey(int keyCode)
    {
        keyCode = remapKey(keyCode);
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
        keyCode = remapKey(keyCode);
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
        keyCode = remapKey(keyCode);
        if (keyCode == -1)
        {
            return;
        }
        timestamps[keyCode] = System.currentTimeMillis() + 100L;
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
                // Tiles with bits 0x0f00 set get -30 when countYakuhai counts them and -50
                // otherwise. They get no neighbour bonus.
                if (countYakuhai(param[iPair_no]) == 0) {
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
            if (countYakuhai(bestMelds[i]) != 0) {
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
        for (i = 0; i < yakuStep; i++) {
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

  // サーフェスが破棄されている間は true
  public static boolean surfaceLost;

  private long sessionStartTime;

  // 押下中のキーコード（キーリピート抑止用）
  private int heldKeyCode;

  private boolean menuKeyDown;

  private boolean volumeUpDown;

  private boolean volumeDownDown;

  private volatile boolean layoutFrozen;

  private float trackballX;

  private float trackballY;

  private boolean trackballDown;

  public int displayFlags2;

  private int actionTimer;

  private int hoverIndex;

  private boolean statusActionsPending;

  private boolean flagScroll;

  private boolean keyResetPending;

  private boolean gamepadButtonSeen;

  private boolean resetPending;

  private boolean prevFire;

  private boolean frameRedrawn;

  private boolean joystickBackDown;

  private boolean dismissOnTouch;

  private boolean keyRendering;

  private int handTotal;

  private boolean flagReset;

  private boolean playRoundPending;

  private int pressIndex;

  private ImageSprite tileSprite;

  private boolean actionPending;

  private ImageSprite cursorSprite;

  private long lastRepeatTime;

  private long lastMoveTime;

  private ImageSprite bannerSprite;

  private ImageSprite resultSprite;

  private int lastTrackballDirection;

  private boolean autoPlayFlag;

  private String lastMessage;

  private int[] itemColors;

  private int[] itemStates;


  public MahjongView(Context context) {
    super(context);
    // Three players with up to 14 tiles each.
    playerHands = new int[3][14];
    tileCounts = new int[27];
    discards = new int[14];
    buttonState = new int[14];
    discardCounts = new int[3];
    meldCounts = new int[3];
    handSizes = new int[3];
    waitTiles = new int[3][25];
    callSets = new int[14][4];
    handCounts = new int[3];
    handFlags = new int[3];
    playerNames = new String[3];
    claimFlags = new boolean[3];
    callFlags = new boolean[3];
    scores = new int[3];
    endPoints = new int[3];
    callValues = new int[10];
    modeLabels = new String[] { "ゲーム開始", "成績表示", "遊び方", "サイト" };
    backLabels = new String[] { "初めから", "続きから" };
    ruleNames = new String[] { "局を開始する", "保存してタイトル" };
    // Holds the platform API level. Level 5 and above takes the multi-touch path in onTouchEvent.
    sdkVersion = Build.VERSION.SDK_INT;
    gameThread = null;
    checkedFlags2 = new boolean[7];
    buttonDown2 = new boolean[7];
    indexBuffer = new int[7];
    buttonWidths = new int[7];
    lastTrackballDirection = 0;
    handMarked = new boolean[28];
    calledFlags = new boolean[28];
    timestamps = new long[28];
    bonuses = new int[3];
    bonuses2 = new int[3];
    autoPlayFlag = false;
    logBuffer = new StringBuffer("");
    textBuffer = new StringBuffer("");
    lastMessage = "";
    cursorPos = 0;
    buttonEnabled = new boolean[4];
    buttonHidden = new boolean[4];
    callEnabled = new boolean[4];
    buttonPressed = new boolean[4];
    buttonIdMap = new int[4];
    pendingTypes = new int[4];
    pairCounts = new int[4];
    playerCallCount = new int[4];
    cursorList = new int[4];
    pointerStartY = new int[4];
    keyMap = new int[] { 7, 1, 6, 20 };
    itemXs = new int[31];
    itemYs = new int[31];
    itemWidths = new int[31];
    itemHeights = new int[31];
    itemIds = new int[31];
    itemBaseWidths = new int[31];
    itemBaseHeights = new int[31];
    itemColors = new int[31];
    itemStates = new int[31];
    tileFlipped = new boolean[31];
    checkedFlags = new boolean[31];
    itemTexts = new StringBuffer[31];
    buttonDown = new boolean[16];
    buttonX2 = new int[16];
    buttonY2 = new int[16];
    buttonW = new int[16];
    buttonH = new int[16];
    buttonId = new int[16];
    bonusTiles = new int[16];
    buttonText = new String[16];
    buttonHint = new String[16];
    actionList = new int[7];
    calibrationDX = new int[9];
    calibrationDY = new int[9];
    // A 3x3 grid of points 80 apart.
    buttonPositions = new int[][] { { 40, 40 }, { 120, 40 }, { 200, 40 },
        { 40, 120 }, { 120, 120 }, { 200, 120 }, { 40, 200 }, { 120, 200 },
        { 200, 200 } };
    activeSlots = new int[50];
    eventTimes = new long[15];
    cursorFrames = new int[] { 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24 };
    isRowReady = new boolean[3];
    helpPageCount = 8;
    labelTexts = new String[20];
    appContext = context;

    // SurfaceHolderの登録
    surfaceHolder = getHolder();
    surfaceHolder.addCallback(this);

    setFocusable(true);
    setFocusableInTouchMode(true);

    // マルチタッチ対応端末のみタッチ管理用インスタンスを生成
    if (sdkVersion >= 5) {
      touchTracker = new TouchTracker();
    }
  }


  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == 4) {
      backKeyDown = true;
    }
    if (keyCode == 82) {
      menuKeyDown = true;
    }
    if (keyCode == 24) {
      volumeUpDown = true;
    }
    if (keyCode == 25) {
      volumeDownDown = true;
    }
    // タイトル・ドロー時に通常の戻るキーが押されたら終了確認へ
    if ((screenState == -10399 || screenState == 0) && (event.getSource() & 0x401) != 1025
        && (event.getSource() & 0x1000010) != 16777232 && keyCode == 4 && !backBlocked) {
      backPending = true;
    }
    // heldKeyCode blocks auto-repeat of the same key until any key-up resets it to -1. Nothing
    // reaches the game while an exit prompt is pending.
    if (!backPending && heldKeyCode != keyCode) {
      // ゲームパッド・ジョイスティックからの入力
      if ((event.getSource() & 0x401) == 1025 || (event.getSource() & 0x1000010) == 16777232) {
        Log.i("MyTrace", "onKeyDown by Joystick key=" + keyCode + ",isPrevFire=" + prevFire);
        if (keyCode == 4) {
          joystickBackDown = true;
        }
        if (joystickBackDown && keyCode == 4) {
          // A back press from a gamepad or joystick is consumed here. Only its key-up reaches the
          // game, as releaseKey of the code mapped from 97.
          return true;
        }
        // Gamepad DPAD_CENTER counts only when the previous handled key was 97. Otherwise it is
        // dropped without updating heldKeyCode.
        if (!prevFire && keyCode == 23 && (event.getSource() & 0x401) == 1025) {
          return true;
        }
        // Back, and gamepad DPAD_CENTER, are treated as BUTTON_B (97) from here on.
        if (keyCode == 4 || keyCode == 23 && (event.getSource() & 0x401) == 1025) {
          keyCode = 97;
        }
        switch (keyCode) {
        case 96:
        case 97:
        case 99:
        case 100:
          gamepadButtonSeen = true;
          break;
        default:
          break;
        }
        prevFire = keyCode == 97;
        // ゲームパッドのボタンを一度でも使ったら方向キーとL/Rボタン以外は無視
        if (gamepadButtonSeen && keyCode != 96 && keyCode != 97 && keyCode != 99 && keyCode != 100) {
          switch (keyCode) {
          case 19:
          case 20:
          case 21:
          case 22:
            break;
          default:
            switch (keyCode) {
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
              break;
            default:
              return true;
            }
            break;
          }
        }
      }
      heldKeyCode = keyCode;
      pressKey(mapKeyToCommand(keyCode));
    }
    // Back and menu are always consumed. Other keys, including volume, still go to the default
    // handling.
    if (keyCode != 4 && keyCode != 82) {
      return super.onKeyDown(keyCode, event);
    }
    return true;
  }


  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == 4) {
      backKeyDown = false;
    }
    if (keyCode == 82) {
      menuKeyDown = false;
    }
    if (keyCode == 24) {
      volumeUpDown = false;
    }
    if (keyCode == 25) {
      volumeDownDown = false;
    }
    heldKeyCode = -1;
    // Gamepad and joystick key-ups are released as the code their key-down used. Other keys are
    // released 100 ms after they are let go (as a tap is), so a held key stops repeating and a
    // short press is still seen by the loops that poll the held keys.
    if ((event.getSource() & 0x401) == 1025 || (event.getSource() & 0x1000010) == 16777232) {
      Log.i("MyTrace", "onKeyUp by Joystick key=" + keyCode);
      if (keyCode == 4) {
        joystickBackDown = false;
      }
      if (keyCode == 4 || keyCode == 23 && (event.getSource() & 0x401) == 1025) {
        keyCode = 97;
      }
      releaseKey(mapKeyToCommand(keyCode));
    } else {
      setRepeatDeadline(mapKeyToCommand(keyCode));
    }
    hoverIndex = -1;
    pressIndex = -1;
    if (keyCode == 4) {
      backCounter = 0;
    }
    if (keyCode != 4 && keyCode != 82) {
      return super.onKeyUp(keyCode, event);
    }
    return true;
  }


  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int action = event.getAction();
    int retry = 0;
    // && binds first, so an open overlay swallows every touch. dismissOnTouch swallows any touch
    // except ACTION_UP.
    if (action != 1 && dismissOnTouch || activity.overlayShown) {
      dismissOnTouch = false;
      stopMusic();
      activity.dismissOverlay();
      return true;
    }
    // Touches are ignored until the canvas exists.
    if (canvas == null) {
      return true;
    }
    // Only refreshed once it is nonzero. Nothing here starts it from 0.
    if (lastTouchTime != 0L) {
      lastTouchTime = System.currentTimeMillis();
    }
    // At most four pointers fit, so the tracker's pointer count must not exceed 4.
    float[] xs = new float[4];
    float[] ys = new float[4];
    int touchAction = event.getAction();
    xs[0] = event.getX();
    ys[0] = event.getY();
    int count;
    int slot;
    if (sdkVersion >= 5) {
      touchAction = touchTracker.onTouchEvent(event);
      if (touchAction == 3) {
        return true;
      }
      count = touchTracker.getPointerCount();
      slot = touchTracker.getActiveSlot();
      touchTracker.getPointerCoords(xs, ys);
    } else {
      slot = 0;
      count = 1;
    }
    // 画面座標をゲーム座標に変換
    for (int i = 0; i < count; i++) {
      // Screen to game coordinates. With offsetX 10, offsetX2 20 and scale 2, a raw x of 250
      // becomes (250-10-40)/2 = 100. y is also shifted up by 2.
      xs[i] = (xs[i] - offsetX - offsetX2 * scale) / scale;
      ys[i] = (ys[i] - offsetY - offsetY2 * scale) / scale - 2.0F;
      if (screenState != -10340) {
        xs[i] = calibrateTouchX((int) xs[i]);
        ys[i] = calibrateTouchY((int) ys[i]);
      }
    }
    // 描画中はロック解除を待つ
    int spins = 0;
    // Waits in 5 ms steps. After 180 steps, about 0.9 s, it forces the lock open on every further
    // step.
    while (canvas.isLocked()) {
      sleepQuietly(5L);
      if (spins++ > 180) {
        Log.i("MyTrace", "Force unlock!!!");
        canvas.forceUnlock();
      }
    }
    // Dispatch is tried up to four times, 25 ms apart, then the touch is dropped.
    while (!dispatchDrawPoints(touchAction, slot, count, xs, ys)) {
      sleepQuietly(25L);
      if (retry++ > 2) {
        break;
      }
    }
    return true;
  }


  @Override
  public boolean onTrackballEvent(MotionEvent event) {
    trackballX = event.getX();
    trackballY = event.getY();
    int action = event.getAction();
    if (action == 0) {
      trackballDown = true;
      pressKey(1);
    } else if (action == 1) {
      trackballDown = false;
      releaseKey(1);
    } else if (action == 2) {
      // 移動量の大きい軸から方向を決定
      int direction = 0;
      // The larger axis wins. A tie goes to the vertical axis, and no movement gives direction 0.
      float absX = trackballX > 0.0F ? trackballX : -trackballX;
      float absY = trackballY > 0.0F ? trackballY : -trackballY;
      if (absX > absY) {
        if (trackballX > 0.0F) {
          direction = 5;
        } else if (trackballX < 0.0F) {
          direction = 4;
        }
      } else if (trackballY > 0.0F) {
        direction = 3;
      } else if (trackballY < 0.0F) {
        direction = 2;
      }
      long now = System.currentTimeMillis();
      int elapsed;
      if (direction == lastTrackballDirection) {
        elapsed = (int) (now - lastMoveTime);
      } else {
        elapsed = 1000;
      }
      // Repeat rate from the time since the last move in the same direction: 50 ms gives 100/50+1
      // = 3, 25 ms or less gives 5, and a new direction gives 1.
      int rate = 100 / (elapsed <= 25 ? 25 : elapsed) + 1;
      if (handleTouch(direction, trackballX, trackballY, rate)) {
        lastTrackballDirection = direction;
        lastMoveTime = now;
      } else {
        lastMoveTime = now;
        // When handleTouch declines the move, it falls back to a discrete tap at most once per 100
        // ms.
        if (now - lastRepeatTime > 100L) {
          tapKey(direction);
          lastTrackballDirection = direction;
          lastRepeatTime = now;
        }
      }
    }
    return true;
  }


  @Override
  public void run() {
    // スレッドを保持する変数が設定されるまで待機
    while (gameThread == null) {
      sleepQuietly(50L);
    }

    // 開始処理
    drawSplash();
    ConfigStore.load("0", 2200);
    initGame();
    buildActionList();
    if ((displayFlags & 0x10) != 0) {
      activity.updateAds(true);
    }
    loadImages();
    loadButtonImages();
    initSession();
    updateIdle();
    drawMenu();
    drawScreen();

    int waitMs = 35;
    while (gameThread != null) {
      long startTime = System.currentTimeMillis();

      // 待機処理
      sleepQuietly(waitMs);

      waitForThreadEnd();

      // 画面状態の変化に応じて再描画指定
      if (lastKeyState != screenState) {
        lastKeyState = screenState;
        canvas.requestRedraw(1);
      }

      updateClock();
      updateTimerState();
      updateAutoPlay();
      drawGetReward();

      // In states 0 and -10399 the blinking cells update after the status labels, and in all other
      // states before them.
      if (screenState != 0 && screenState != -10399) {
        updateBlinkingCells();
      }
      drawStatusLabels();
      if (screenState == 0 || screenState == -10399) {
        updateBlinkingCells();
      }

      if (phase > 0) {
        phase--;
      }

      // The selection flag is cleared even while phase is above 0, so a selection made during the
      // countdown is dropped.
      int selected = findPressedKey();
      if (selected != -1) {
        handMarked[selected] = false;
        int slot = handleActionKey(selected);
        if (slot != -1 && phase == 0) {
          keyRendering = true;
          dispatchGameEvent(0, slot);
          keyRendering = false;
        }
      }
      int flagged = findReleasedKey();
      if (flagged != -1) {
        calledFlags[flagged] = false;
        keyRendering = true;
        dispatchGameEvent(1, flagged);
        keyRendering = false;
      }

      if (backPending) {
        dispatchGameEvent(3, 0);
        showExitScreen();
        backPending = false;
        boardDirty = true;
      }
      if (playRoundPending) {
        if (cursorIndex == 0) {
          dispatchGameEvent(3, 0);
        }
        playRound();
        playRoundPending = false;
        boardDirty = true;
      }
      if (boardDirty || clearPending) {
        boardDirty = false;
        clearPending = false;
        dispatchGameEvent(3, 0);
      }
      if (statusActionsPending) {
        statusActionsPending = false;
        flushStatusActions();
        flushMenuActions();
      }
      frameRedrawn = false;
      if (chiFlag) {
        chiFlag = false;
        resetAndSave();
      }
      if (keyResetPending) {
        keyResetPending = false;
        // The three key states change under the render lock inside one update.
        synchronized (Locks.lock) {
          canvas.beginDraw();
          setKeyState(4, false);
          setKeyState(5, false);
          setKeyState(6, false);
          canvas.endDraw();
        }
      }

      long endTime = System.currentTimeMillis();
      long waitTime = endTime - startTime;

      // 経過時間の適用と次の待機時間の算出
      int nextWait = 35;
      // Timer pass. A timer fires once its remaining time drops below 15 ms. A repeating timer
      // gets its interval added back, and an overdue one is first clamped to -100 so it catches up
      // at most once. For example, -300 with interval 100 becomes 0, not -200. A one-shot timer is
      // disabled instead.
      for (int i = 0; i < 7; i++) {
        if (checkedFlags2[i]) {
          int remaining = (int) (buttonWidths[i] - waitTime);
          buttonWidths[i] = remaining;
          if (remaining < 15) {
            if (buttonDown2[i]) {
              if (remaining < -100) {
                buttonWidths[i] = -100;
              }
              buttonWidths[i] += indexBuffer[i];
            } else {
              checkedFlags2[i] = false;
            }
            flagClosed = true;
            dispatchGameEvent(2, i);
            flagClosed = false;
          }
          if (nextWait > buttonWidths[i]) {
            nextWait = buttonWidths[i];
          }
        }
      }
      // Sleep until the nearest timer is due, but never less than 15 ms and at most 35 ms. A timer
      // 8 ms from due still gives a 15 ms sleep.
      waitMs = nextWait < 15 ? 15 : nextWait;

      // 経過時間の適用
      long now = System.currentTimeMillis();
      long waitTime2 = now - endTime;
      for (int i = 0; i < 7; i++) {
        if (checkedFlags2[i]) {
          buttonWidths[i] = (int) (buttonWidths[i] - waitTime2);
        }
      }
      expireTimers(now);
    }
  }


  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    Log.i("MyTrace", "surfaceChanged is called!");

    // ゲーム画面解像度を設定
    if (!layoutFrozen) {
      setupLayout(w, h);
    }
  }


  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    Log.i("MyTrace", "surfaceCreated is called!");
    surfaceLost = false;
    // Only the first creation lays out and starts the game thread, with a 1 MB stack. Later
    // recreations just restore the canvas's surface.
    if (gameThread == null) {
      setupLayout(getWidth(), getHeight());
      gameThread = new Thread(new ThreadGroup("main"), this, "name", 1024 * 1024);
      gameThread.start();
    } else {
      canvas.restoreSurface();
      // 表示が戻ったら、ソフトキーと表示切替ボタンを描き直し、離されないまま消えた押下の表示を戻す
      statusActionsPending = true;
      keyResetPending = true;
    }
  }


  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    Log.i("MyTrace", "surfaceDestroyed is called!");
    surfaceLost = true;
  }

    // 起動時のスプラッシュ画像（AndSplash）を黒地の中央に描く
    private void drawSplash() {
        try {
            GifDecoder decoder = ImageLoader.loadImage("AndSplash.png");
            decoder.parse();
            ImageSprite splash = decoder.getSprite();
            canvas.beginDraw();
            fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
            canvas.drawImage(splash, (240 - splash.getWidth()) / 2, (240 - splash.getHeight()) / 2);
            canvas.endDraw();
        } catch (Exception e) { }
    }

    // 局の途中の卓全体（背景・ドラ/残り/点数・捨て牌・相手の手牌・自分の手牌）を描き直す。フレームは呼び出し側
    private void drawTable() {
        drawColorBase(0, 0, 240, 240);
        redrawScorePanel();
        drawDiscards(0);
        drawDiscards(1);
        drawDiscards(2);
        drawOpponentHands(false, 1);
        drawOpponentHands(false, 2);
        drawPlayerHand(1, playerHands[0]);
    }

    // リーチ/ツモ/ロン/ポン/カン/北/流局の発声を seat の席の近くに出し、すぐ画面に表示する
    private void drawButton(int code, int seat) {
        // 行は drawActionButtons と同じ並び
        int row;
        switch (code) {
            case 2: row = 1; break;
            case 3: row = 2; break;
            case 4: row = 3; break;
            case 5: row = 4; break;
            case 6: row = 6; break;
            case 7: row = 5; break;
            case 8: row = 7; break;
            default: row = 0; break;
        }
        int x;
        int y;
        switch (seat) {
            case 1: x = 160; y = 88; break;
            case 2: x = 8; y = 88; break;
            default: x = 84; y = 172; break;
        }
        // 描画中のフレームの内側から呼ばれても、このあとの待ち時間に見えるように表示する
        boolean inFrame = canvas.isLocked();
        if (!inFrame) canvas.beginDraw();
        drawBox(x, y, 72, 28);
        canvas.drawImageRegion(frameImage, x + 6, y + 4, 0, row * 20, 60, 20);
        canvas.endDraw();
        if (inFrame) canvas.beginDraw();
    }

    // 縦に並ぶ選択肢（18px 間隔、選択中は黄色）を描き、タッチ用のメニュー範囲を登録する
    private void drawMenuList(String[] labels, int x, int y, int width, int selected) {
        // 前の画面（遊び方の灰色の矢印など）のタッチ範囲と枠の色を消してから並べる
        reset();
        for (int i = 0; i < labels.length; i++) {
            drawButtonLabel(labels[i], null, x, y + i * 18, width, 16, 12, i == selected);
        }
        openMenu(x, y, width, 18, labels.length, true, true, true);
    }

    // 画面位置・サイズ調整画面（状態 -10341）：盤面の外枠、操作説明と今の設定値
    private void drawAdjustScreen() {
        setPlayerName2(1, "初期化");
        setNameAndRefresh(2, "戻る");
        fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
        // 盤面 240×240 の端が分かるように枠を描く
        canvas.setColor(Color.rgb(255, 255, 0));
        canvas.drawRect(0, 0, 239, 239);
        drawCenteredLabel("画面位置・サイズ調整", 24, Color.rgb(255, 255, 255));
        String text;
        if (adjustVertical) {
            text = "上下: 位置(上下)  " + configPosY + "\n";
        } else {
            text = "上下: サイズ  " + configScale + "\n"
                    + "左右: 位置(左右)  " + configPosX + "\n";
        }
        text += "決定: 画面スリープ  " + ((displayFlags & 0x1000) != 0 ? "しない" : "する") + "\n"
                + "初期化: 初期値に戻す\n"
                + "戻る: 保存して終了";
        drawTextWithColor(text, 24, 64, Color.rgb(255, 255, 255));
    }

    // タッチ位置補正画面（状態 -10340）：9か所の目標を順に示し、測り終えた所はずれた位置も描く
    private void drawCalibrationScreen() {
        setPlayerName2(1, "");
        setNameAndRefresh(2, "戻る");
        fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
        drawCenteredLabel("タッチ位置補正", 4, Color.rgb(255, 255, 255));
        for (int i = 0; i < 9; i++) {
            int tx = buttonPositions[i][0];
            int ty = buttonPositions[i][1];
            // 次の目標は黄色、測定済みは灰色、まだの目標は描かない
            if (i < bonusCount) {
                canvas.setColor(Color.rgb(96, 96, 96));
            } else if (i == bonusCount) {
                canvas.setColor(Color.rgb(255, 255, 0));
            } else {
                continue;
            }
            canvas.drawLine(tx - 8, ty, tx + 8, ty);
            canvas.drawLine(tx, ty - 8, tx, ty + 8);
            if (i < bonusCount) {
                // 実際にタッチされた位置
                fillRect(tx + calibrationDX[i] - 1, ty + calibrationDY[i] - 1, 3, 3, Color.rgb(0, 255, 0));
            }
        }
        if (bonusCount < 9) {
            drawCenteredLabel("＋の中心をタッチしてください\n(" + (bonusCount + 1) + "/9)", 146, Color.rgb(255, 255, 255));
        } else {
            drawCenteredLabel("補正が完了しました\n決定キーで終了", 146, Color.rgb(255, 255, 255));
        }
    }

    // 盤面の外のボタン帯を描き直し、登録済みのボタンを今の状態（表示/非表示）で描く
    private void drawSidePanels() {
        synchronized (Locks.lock) {
            canvas.beginDraw();
            if (isLandscape) {
                drawImageAt(0, 0, 240, adTop);
                drawImageAt(0, 240 + offsetY2, 240, flagRonOk ? 128 : actionDelay);
            } else {
                drawImageAt(0, 0, cursorY, 240);
                drawImageAt(240 + offsetX2, 0, clockWidth, 240);
            }
            for (int i = 0; i < cursor; i++) {
                refreshItem(itemIds[i]);
            }
            canvas.endDraw();
        }
    }

    // 手牌の下の選択カーソル（赤線）を消す
    private void clearHandCursor() {
        drawColorBase(8, 205, 224, 3);
    }

    // ヘルプのページ送り矢印（dir 0:前 1:次）を (x,y) を中心に置き、タッチでキー4/5になるよう登録する
    private void drawPageArrow(int x, int y, int color, int dir) {
        String arrow = dir == 0 ? "←" : "→";
        int left = x - (canvas.stringWidth(arrow) + 8) / 2;
        int top = y - (canvas.getFontSize() + 4) / 2;
        addArrowButton(left, top, dir == 0 ? 3 : 4, false);
        // 矢印を指定の色で描き直す（位置は drawButtonLabel の中央寄せと同じ）
        drawOutlinedText(arrow, left + 4, top + 2, Color.rgb(0, 0, 0), color);
    }

    // 枠の上に重ねる色付きの枠線（塗らない）
    private void drawRectOutline(int x, int y, int w, int h, int color) {
        canvas.setColor(color);
        canvas.drawRect(x, y, w - 1, h - 1);
    }

    // 1列おきに黒い縦線を引いて、下の絵を暗くする
    private void fillVerticalBars(int x, int y, int w, int h) {
        for (int i = 0; i < w; i += 2) {
            fillRect(x + i, y, 1, h, Color.rgb(0, 0, 0));
        }
    }

    // 動画視聴の確認ダイアログ（hintText と はい/いいえ）を描き、選んでいる方を黄色にする
    private void redrawMessage() {
        synchronized (Locks.lock) {
            canvas.beginDraw();
            canvas.setFontSize(12);
            showDialog(hintText);
            drawItemById(0, yesSelected);
            drawItemById(1, !yesSelected);
            canvas.endDraw();
        }
    }

    // 画面位置・拡大率の変更後に、ボタンを登録し直して盤面外を描き直す
    private void refreshScreen() {
        logBuffer = new StringBuffer("");
        textBuffer = new StringBuffer("");
        cursor = 0;
        for (int i = 0; i < 31; i++) {
            itemIds[i] = 0;
            tileFlipped[i] = false;
            checkedFlags[i] = false;
        }
        drawMenu();
    }

    // 鳴き・カン・北のあと、打牌の手番に入る前に選択を打牌に戻し、行動の可否を今の手牌に合わせる
    private void resetHandView() {
        actionType = 0;
        updateRonState();
        // 嶺上牌で和了形ならツモを選んでおく（playTurn と同じ）
        if (canTsumo) {
            actionType = 3;
        }
    }

    // 文字列の幅（改行を含むときは一番長い行の幅）
    private int measureTextWidth(String text) {
        return maxTextWidth(splitString('\n', text));
    }

    // 数値を width 桁まで左を半角空白で埋める（切り詰めない）
    private String padLeftSpaces(int value, int width) {
        String s = "" + value;
        while (s.length() < width) {
            s = " " + s;
        }
        return s;
    }

    // 数値を width 桁まで左を 0 で埋める（切り詰めない）
    private String padLeftZeros(int value, int width) {
        String s = "" + value;
        while (s.length() < width) {
            s = "0" + s;
        }
        return s;
    }

    // 画面向きボタン(20)の2行の表示。今の表示モードを示し、ボタンを出さないモードは null
    private String getOrientationLabel(int mode) {
        switch (mode) {
            case 1:
                return "横画面\n 表示";
            case 2:
                return (displayFlags & FLAG_KEY) != 0 ? "ｶﾞﾗｹｰ\n 風" : "縦画面\n 表示";
            case 4:
                return "ｶﾞﾗｹｰ\n 風";
            case 6:
                return " 自動\n 回転";
            default:
                return null;
        }
    }

    // ボタン位置を入れ替えるボタン(14/15/16)の表示
    private String getButtonText() {
        return "左右\n入替";
    }

    // 設定「サブキー位置」の値：displayFlags の 4 が立っていなければ上の角、立っていれば下の帯
    private String getPositionLabel() {
        return (displayFlags & 4) != 0 ? "下" : "上";
    }

    // 精算のときのキャラクターのひとこと（seat 0:自分 1:右 2:左、code 0:和了 1:支払 2:大きく和了 3:大きく支払）
    private String getSettlementQuote(int seat, int code) {
        String[][] lines = {
            { "やった〜！", "くやしい！", "最高〜！", "うそ〜！" },
            { "やったわ！", "もう〜！", "最高だわ！", "ひどいわ…" },
            { " ガオ〜！", " ガウ…", " ガオオ〜！", " ガァ…" },
        };
        return lines[seat][code];
    }

    // 設定を保存した機種の判定に使う機種名
    private String getDeviceName() {
        return android.os.Build.MODEL;
    }

	/** ネットランキングの最後の応答: 順位、登録済みか、登録人数、登録点 */
	private int netRank;

	private boolean netRegistered;

	private int netCount;

	private int netBest;

	/** 設定・中断データ・成績・お知らせをレコード "0" に保存（loadSettings と同じ順序と型） */
	private void saveSettings() {
		DataOutputStream output = null;				// 書き込みストリーム

		// 今の形式で書くので版数も今のものにする（initGame が確かめる値）
		dataMajor = 3;
		dataMinor = 1;
		dataBuild = 1;
		try
		{
			output = ConfigStore.openOutput("0", 0);

			// プレイデータ
			output.writeByte(dataMajor);
			output.writeByte(dataMinor);
			output.writeByte(dataPatch);
			output.writeByte(dataBuild);

			// オプションデータ
			output.writeInt(colorIndex);
			output.writeInt(frameTimer);
			for (int i=0; i<10; i++) output.writeInt(callValues[i]);
			output.writeBoolean(flagStart);
			output.writeBoolean(allowKan);
			output.writeBoolean(strongCpu);
			output.writeByte(cpuSpeed);

			// ゲーム内データ
			for (int i=0; i<3; i++) output.writeInt(scores[i]);

			// その他のシステム情報（loadSettings は 3 つとも volumeLevel に読む）
			output.writeInt(animX);
			output.writeInt(animY);
			output.writeInt(animFrame3);
			output.writeInt(dealerSeat2);
			output.writeInt(volumeLevel);
			output.writeInt(volumeLevel);
			output.writeInt(volumeLevel);
			output.writeInt(dealerCounter);
			output.writeInt(infoFetchDay);
			output.writeInt(infoFetchInterval);

			// システムメッセージ
			for (int i=0; i<20; i++) output.writeUTF(labelTexts[i]);
			output.close();
		}
		catch (Exception e) {
			try { output.close(); } catch (Exception f2) {};
		}
	}

	/** 画面設定・日数・補正値・報酬期限をレコード "config" に保存（loadConfig と同じ順序と型） */
	private void saveConfig() {
		try {
			DataOutputStream dos = ConfigStore.openOutput("config", 0);

			dos.writeInt(displayMode);
			dos.writeInt(displayFlags);
			dos.writeInt(displayMode2);
			dos.writeInt(bestScore);
			dos.writeInt(bestMatches);
			dos.writeInt(bestRounds);

			for (int cnt = 0; cnt < 3; cnt++) {
				dos.writeInt(bonuses[cnt]);
				dos.writeInt(bonuses2[cnt]);
			}

			dos.writeUTF(getDeviceName());

			for (int i = 0; i < 15; i++) {
				dos.writeLong(eventTimes[i]);
			}

			for (int i = 0; i < 50; i++) {
				dos.writeInt(activeSlots[i]);
			}

			dos.writeInt(configPosX);
			dos.writeInt(configPosY);
			dos.writeInt(configScale);
			dos.close();
		} catch (Exception e) { }
	}

    /** レコードを size バイトの fill で初期化する（レコード名は番号） */
    private void initRecord(int record, int size, int fill) {
        try {
            DataOutputStream out = ConfigStore.openOutput("" + record, 0);
            for (int i = 0; i < size; i++) {
                out.writeByte(fill);
            }
            out.close();
        } catch (Exception e) { }
    }

    /** 「強」で終えた対局の点数をベスト10（callValues、降順）に入れ、ネットランキングに登録して保存 */
    private void insertRank(int score) {
        for (int i = 0; i < 10; i++) {
            if (score > callValues[i]) {
                for (int j = 9; j > i; j--) {
                    callValues[j] = callValues[j - 1];
                }
                callValues[i] = score;
                break;
            }
        }
        submitRanking(score);
        // 返ってきたランキング ID も保存する
        saveSettings();
    }

    /**
     * 更新情報（ミニお知らせとそのリンク）の取得。前回の取得日 infoFetchDay から infoFetchInterval 日の間は通信しない。
     * 応答は "OK|次の取得までの日数|文章0|リンク0|...|文章9|リンク9"。startup の確認で失敗したら infoFetchFailed を立てる。
     */
    private boolean fetchInfo(boolean startup) {
        int today = (int) (System.currentTimeMillis() / (24 * 3600 * 1000));
        if (infoFetchDay > 0 && today - infoFetchDay < infoFetchInterval) {
            return true;
        }
        String[] fields = splitString('|', fetchText("http://studio.example/app/Majan3/info.php?app=Majan3"));
        if (!fields[0].equals("OK")) {
            infoFetchFailed = startup;
            return false;
        }
        infoFetchDay = today;
        infoFetchInterval = parseLeadingInt(fields[1]);
        for (int i = 0; i < 20; i++) {
            labelTexts[i] = fields[i + 2];
        }
        saveSettings();
        return true;
    }

    /**
     * 成績表示（state 3）。0 ページはベスト10 とネット順位（ｱｸｾｽでネットランキング）。
     * ネットに繋がらなかったとき（localRanking）は次へで 前回の対局・ネットランキング のページを送る。
     */
    private void drawRegisterScreen() {
        setPlayerName2(1, localRanking ? "次へ" : "ｱｸｾｽ");
        setNameAndRefresh(2, "戻る");

        int white = Color.rgb(255, 255, 255);
        int yellow = Color.rgb(255, 255, 0);
        drawColorBase(0, 0, 240, 240);
        drawBox(20, 4, 198, 230);
        switch (rankingPage) {
        case 1:
            drawCenteredLabel(flagStart ? "中断中の対局" : "前回の対局", 12, yellow);
            String[] seats = { "あなた", "下家", "上家" };
            for (int i = 0; i < 3; i++) {
                drawTextWithColor(seats[i], 48, 48 + i * 24, white);
                drawTextWithColor(padLeftSpaces(scores[i], 8) + "点", 104, 48 + i * 24, white);
            }
            break;
        case 2:
            drawCenteredLabel("ネットランキング", 12, yellow);
            drawCenteredLabel(netRegistered ? netRank + "位 / " + netCount + "人中" : "未登録", 56, white);
            if (netRegistered) {
                drawCenteredLabel("登録点 " + netBest + "点", 80, white);
            }
            drawCenteredLabel("ID " + dealerCounter, 104, white);
            drawCenteredLabel("通信できませんでした", 152, white);
            break;
        default:
            drawCenteredLabel("成績", 12, yellow);
            for (int i = 0; i < 10; i++) {
                drawTextWithColor(padLeftSpaces(i + 1, 2) + "位 " + formatPoints(i), 56, 34 + i * 16, white);
            }
            if (!localRanking) {
                drawCenteredLabel("ネット " + (netRegistered ? netRank + "位 / " + netCount + "人中" : "未登録"), 204, white);
            }
            break;
        }
    }

    /** 通信に付ける端末の識別（機種名を URL 用に符号化したもの） */
    private String buildLookupKey() {
        return Uri.encode(getDeviceName());
    }

    // 画面にボタンがある配置か（setOrientationSize が向きと表示設定から決める）
    private boolean onScreenButtons;

    // 画面上のボタンを登録する（幅・高さが-1ならボタン画像の大きさ）。同じidは登録し直す
    private void addLayoutEntry(int id, int x, int y, int w, int h, boolean visible, String label) {
        int idx = indexOfCode(id);
        if (idx < 0) {
            idx = cursor++;
            itemIds[idx] = id;
        }
        int[] offset = getButtonOffset(id, x, y);
        boolean[] adjusted = { false };
        itemXs[idx] = adjustButtonPosition(id, x + offset[0], idx, adjusted);
        itemYs[idx] = y + offset[1];
        // 文字が無い（null）ボタンは空の文字で登録する
        itemTexts[idx] = new StringBuffer(label == null ? "" : label);
        tileFlipped[idx] = visible;
        checkedFlags[idx] = false;
        if (w < 0 || h < 0) {
            // 画像は2コマ縦並び（通常・押下）なので高さは半分
            ImageSprite img = pickButtonImage(id);
            w = 0;
            h = 0;
            if (img != null) {
                itemBaseWidths[idx] = img.getWidth();
                itemBaseHeights[idx] = img.getHeight() / 2;
                w = scaleByPercent(itemBaseWidths[idx]);
                h = scaleByPercent(itemBaseHeights[idx]);
            }
        }
        itemWidths[idx] = w;
        itemHeights[idx] = h;
    }

    // 座標(x,y)（盤面が原点）にある表示中のボタンのid。十字キーの斜め（上下の腕と左右の腕の交わる角）は31～34、無ければ-1
    private int hitTestEnabled(int x, int y, int pointer) {
        int lx = x + offsetX2;
        int ly = y + offsetY2;
        for (int i = 0; i < cursor; i++) {
            if (tileFlipped[i] && itemXs[i] <= lx && lx < itemXs[i] + itemWidths[i] && itemYs[i] <= ly && ly < itemYs[i] + itemHeights[i]) {
                return itemIds[i];
            }
        }
        int up = indexOfCode(0);
        int down = indexOfCode(1);
        int left = indexOfCode(2);
        int right = indexOfCode(3);
        if (up < 0 || down < 0 || left < 0 || right < 0 || !tileFlipped[up] || !tileFlipped[down] || !tileFlipped[left] || !tileFlipped[right]) {
            return -1;
        }
        boolean inUp = itemYs[up] <= ly && ly < itemYs[up] + itemHeights[up];
        boolean inDown = itemYs[down] <= ly && ly < itemYs[down] + itemHeights[down];
        boolean inLeft = itemXs[left] <= lx && lx < itemXs[left] + itemWidths[left];
        boolean inRight = itemXs[right] <= lx && lx < itemXs[right] + itemWidths[right];
        if (inUp && inLeft) return 31;
        if (inUp && inRight) return 32;
        if (inDown && inLeft) return 33;
        if (inDown && inRight) return 34;
        return -1;
    }

    // 指の移動：押していたボタンから外れたら離し、キーを送るボタンに入ったら押す（切り替えボタンと斜めは直接タッチしたときだけ）
    private void updateHover(int x, int y, int pointer) {
        int id = hitTestEnabled(x, y, pointer);
        int held = buttonIdMap[pointer];
        if (id == held) return;
        if (held != -1) {
            setActionPending(held, pointer, false);
            canvas.beginDraw();
            setKeyState(held, false);
            canvas.endDraw();
            releaseAction(held);
            releaseKey(pendingTypes[pointer]);
            buttonIdMap[pointer] = -1;
        }
        if (id != -1 && buttonEnabled[pointer] && buttonToCommand(id) != -1) {
            buttonIdMap[pointer] = id;
            pendingTypes[pointer] = buttonToCommand(id);
            setActionPending(id, pointer, true);
            canvas.beginDraw();
            setKeyState(id, true);
            canvas.endDraw();
            pressKey(pendingTypes[pointer]);
        }
    }

    // 「タッチで次へ」の画面で、ダイアログのボタンやメニューの行でない所か
    private boolean isTouchable(int x, int y) {
        switch (screenState) {
            case 4:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 36:
                return hitTest(x, y, false) == -1 && hitTestCell(x, y) == -1;
            default:
                return false;
        }
    }

    // ボタンを押した・離した（押したときに触覚フィードバック）
    private void setActionPending(int id, int pointer, boolean pressed) {
        if (pressed) {
            performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    // ボタンの表示・非表示を切り替え、変わったときだけ描き直す（非表示にしたボタンは消す）
    private void setItemFlag(int id, boolean visible) {
        int idx = indexOfCode(id);
        if (idx < 0 || tileFlipped[idx] == visible) return;
        tileFlipped[idx] = visible;
        // 描いたボタンは非表示にするとき消す（redrawItem はこの印が無いボタンを消さない）
        if (visible) {
            if (id == 4) allowed = true;
            if (7 <= id && id <= 10) allowRon = true;
            if (id == 11) allowChi = true;
            if (id == 12) allowPon = true;
            if (21 <= id && id <= 30) allowCancel = true;
        }
        synchronized (Locks.lock) {
            canvas.beginDraw();
            redrawItem(id, false);
            canvas.endDraw();
        }
    }

    // 4つの行動ボタン（7～10）の文字。空の文字のボタンは隠す
    private void setLabels(String label7, String label8, String label9, String label10) {
        String[] labels = { label7, label8, label9, label10 };
        for (int i = 0; i < 4; i++) {
            if (labels[i].equals("")) {
                setItemFlag(7 + i, false);
            } else {
                setLabel(7 + i, labels[i]);
                setItemFlag(7 + i, true);
            }
        }
    }

    // 画面にボタンがある配置か
    private boolean hasOnScreenButtons() {
        return onScreenButtons;
    }

    // 縦長画面でボタン帯の高さが足りないときの縮小配置か（ボタンは83%）
    private boolean isCompactMode() {
        return canWin;
    }

    // 小三元：三元牌の刻子が2つで、雀頭が三元牌
    private boolean isLittleThreeDragons() {
        int head = chipCount & 0xfff;
        return countDragonPons() == 2 && (head == 1806 || head == 2063 || head == 2304);
    }

    // 「ボタン配置」ボタンを出すか（その場所に「10キー操作へ」が出るときは出さない）
    private boolean isSupported() {
        return !autoMode;
    }

    // 画面の大きさから拡大率・表示位置と盤面外の帯・パネルの大きさを決め、ゲームスレッドを動かす
    private void setupLayout(int width, int height) {
        boolean resized = canvas == null || width != (int) viewWidth || height != (int) viewHeight;
        // 向きと表示設定から縦長・横長とキー操作などの配置を決め、画面の大きさを記録する
        setOrientationSize(displayMode, width, height);
        if (resized) {
            canvas = new GameCanvas(surfaceHolder, width, height);
        }
        adjustVertical = isLandscape;
        canWin = false;
        flagTwin = false;
        activeButtonCount = 0;
        adExtra = 0;
        adTop = 0;
        actionDelay = 0;
        cursorY = 0;
        clockWidth = 0;
        offsetX2 = 0;
        offsetY2 = 0;
        float s;
        if (isLandscape) {
            // 縦長の画面：盤面の上に adTop、下に actionDelay の帯。横幅に合わせる
            s = width / 240f;
            int spare = (int) (height / s) - 240;
            if (flagRonOk) {
                // キー操作：盤面の下に128の帯（ボタンは y 248～）
                actionDelay = 128;
            } else if (canRon2) {
                // 10キー操作：盤面のすぐ上（adTop-44）に1列
                adTop = 48;
                actionDelay = Math.max(0, spare - adTop);
            } else if (spare >= 128) {
                // 下の帯にパッドとボタン（adTop+248～+368）。余りの3/4だけボタンを下げる
                actionDelay = spare;
                adExtra = spare - 128;
            } else {
                // 高さが足りないときは縮小配置：ボタン7～10などを上の帯（高さ80）に置き、
                // 下に40なければボタン5・6も上に置く。先頭8個（7～10,14,20と5・6または15・13）は0x20で左右反転
                canWin = true;
                activeButtonCount = 7;
                adTop = 80;
                flagTwin = spare < 120;
                actionDelay = Math.max(0, spare - adTop);
            }
            int logicalHeight = adTop + 240 + actionDelay;
            if (logicalHeight * s > height) {
                s = height / (float) logicalHeight;
            }
            offsetY2 = adTop;
            offsetX = (int) ((width - 240 * s) / 2);
            offsetY = (int) ((height - logicalHeight * s) / 2) + configPosY;
        } else {
            // 横長の画面：盤面の左に幅 cursorY、右に幅 clockWidth のパネル（ボタンは左 x 4～、右 x 348～）
            cursorY = 108;
            clockWidth = 108;
            offsetX2 = cursorY;
            s = Math.min(height / 240f, width / 456f) * (100 + configScale * 2) / 100;
            offsetX = (int) ((width - 456 * s) / 2) + configPosX;
            offsetY = (int) ((height - 240 * s) / 2);
        }
        scale = s;
        canvas.setTransform(scale, offsetX + Math.round(offsetX2 * scale), offsetY + Math.round(offsetY2 * scale));
        running = true;
    }

    // ボタン・十字キー・盤面外の帯とパネルの画像（PNG）の読み込み
    private void loadButtonImages() {
        try {
            GifDecoder decoder = ImageLoader.loadImage("AndBase.png");
            decoder.parse();
            baseImage = decoder.getSprite();

            decoder = ImageLoader.loadImage("AndYBase1.png");
            decoder.parse();
            dialogJ = decoder.getSprite();

            decoder = ImageLoader.loadImage("AndYBase2.png");
            decoder.parse();
            clockBackground = decoder.getSprite();

            decoder = ImageLoader.loadImage("AndUp.png");
            decoder.parse();
            dialogF = decoder.getSprite();

            decoder = ImageLoader.loadImage("AndDown.png");
            decoder.parse();
            downImage = decoder.getSprite();

            decoder = ImageLoader.loadImage("AndLeft.png");
            decoder.parse();
            dialogG = decoder.getSprite();

            decoder = ImageLoader.loadImage("AndRight.png");
            decoder.parse();
            overlaySprite = decoder.getSprite();

            decoder = ImageLoader.loadImage("AndLabel2.png");
            decoder.parse();
            label2Image = decoder.getSprite();

            decoder = ImageLoader.loadImage("AndLabel3.png");
            decoder.parse();
            dialogH = decoder.getSprite();

            decoder = ImageLoader.loadImage("AndLabel4.png");
            decoder.parse();
            dialogI = decoder.getSprite();

            decoder = ImageLoader.loadImage("AndEnter.png");
            decoder.parse();
            buttonImage4 = decoder.getSprite();

            decoder = ImageLoader.loadImage("AndYUp.png");
            decoder.parse();
            backgroundImage = decoder.getSprite();

            decoder = ImageLoader.loadImage("AndYDown.png");
            decoder.parse();
            buttonDownSprite = decoder.getSprite();

            decoder = ImageLoader.loadImage("AndYLeft.png");
            decoder.parse();
            buttonImage = decoder.getSprite();

            decoder = ImageLoader.loadImage("AndYRight.png");
            decoder.parse();
            buttonUpSprite = decoder.getSprite();

            decoder = ImageLoader.loadImage("AndYLabel2.png");
            decoder.parse();
            bgImage = decoder.getSprite();

            decoder = ImageLoader.loadImage("AndYEnter.png");
            decoder.parse();
            buttonCancelSprite = decoder.getSprite();

            decoder = ImageLoader.loadImage("AndYMini.png");
            decoder.parse();
            buttonHelpSprite = decoder.getSprite();

            decoder = ImageLoader.loadImage("AndType21.png");
            decoder.parse();
            buttonMenuSprite = decoder.getSprite();
        } catch (Exception e) { }
    }
    // ボタンの大きさを取る画像：1列のボタン配置（表示設定0x400が0）では行動ボタン7～10を75%に縮めた画像、ほかは選んだ画像そのもの
    private ImageSprite selectImage(int kind, ImageSprite image) {
        if (kind < 7 || kind > 10 || !isLandscape || canWin || canRon2 || (displayFlags & 0x400) != 0 || !hasOnScreenButtons() || image.bitmap == null) {
            return image;
        }
        if (smallButtonSource != image) {
            smallButtonImage = new ImageSprite(android.graphics.Bitmap.createScaledBitmap(image.bitmap, image.bitmap.getWidth() * 3 / 4, image.bitmap.getHeight() * 3 / 4, true));
            smallButtonImage.doubleSize = image.doubleSize;
            smallButtonSource = image;
        }
        return smallButtonImage;
    }


    /** ゲームスレッドのイベント処理（0:キー押下 1:キー離し 2:タイマー 3:再描画） */
    private void dispatchGameEvent(int kind, int param) {
        // 画面位置調整(-10341)とタッチ位置補正(-10340)はそれぞれのキー処理と描画で終わる
        if (handleKeyEvent(kind, param)) {
            return;
        }
        onGameEvent(kind, param);
    }

    /** 鳴きの確認（状態 24）のキー処理。1 で決定、2/3 で行動の切り替え、4/5 で組の選択 */
    private void handleCallKey(int key) {
        switch (key) {
            case 1: {
                int last = handSizes[0] - 1;
                int[] set = callSets[candidateIndex];
                switch (actionType) {
                    case 4:
                        // ロン：捨て牌を和了牌にする
                        lastDrawnTile = playerHands[0][last];
                        canvas.beginDraw();
                        declareWin(false, 0);
                        canvas.endDraw();
                        break;
                    case 6: {
                        // ポン：対子と捨て牌に鳴いた印（横にする牌は捨てた人の位置で決まる）
                        int hc = handCounts[0];
                        if (isFromLeft(0, actionStep)) {
                            playerHands[0][set[0]] |= hc | 0x402000;
                            playerHands[0][set[1]] |= hc | 0x202000;
                            playerHands[0][last] |= hc | 0x402000;
                        } else if (isFromOpposite(0, actionStep)) {
                            playerHands[0][set[0]] |= hc | 0x102000;
                            playerHands[0][set[1]] |= hc | 0x202000;
                            playerHands[0][last] |= hc | 0x402000;
                        } else if (isFromRight(0, actionStep)) {
                            playerHands[0][set[0]] |= hc | 0x102000;
                            playerHands[0][set[1]] |= hc | 0x202000;
                            playerHands[0][last] |= hc | 0x102000;
                        }
                        activePlayer = 0;
                        claimFlags[0] = false;
                        dealerDelta = 6;
                        // 手牌を詰めて状態 21（捨て牌の印と発声のあと打牌へ）
                        finishPon();
                        break;
                    }
                    case 5: {
                        // 大明槓：手の3枚に鳴いた槓の印、捨て牌の枠は空きにして嶺上牌を引く
                        int hc = handCounts[0];
                        playerHands[0][set[0]] |= 0x8000 | hc;
                        playerHands[0][set[1]] |= 0x8000 | hc;
                        playerHands[0][set[2]] |= 0x8000 | hc;
                        playerHands[0][last] = 0x800000;
                        handCounts[0] -= 0x1000000;
                        handSizes[0] -= 3;
                        activePlayer = 0;
                        blinkOn = true;
                        discardedFlag = true;
                        countBuffer[cursorTimer++] = drawRandomCode();
                        handCursor = handSizes[0] - 1;
                        sortScores(playerHands[0]);
                        playerHands[0][handSizes[0] - 1] = drawRandomCode();
                        claimFlags[0] = false;
                        claimFlags[1] = false;
                        claimFlags[2] = false;
                        // 鳴いた手番（ミンカンの嶺上牌を含む）では北をさらせない
                        flagBlink = true;
                        adVisible = true;
                        dealerDelta = 5;
                        screenState = 21;
                        break;
                    }
                    default:
                        // 見送り：捨て牌を手から外し、捨てた人の次の手番へ（自分なら自摸 25、相手なら 26）
                        playerHands[0][last] = 0x800000;
                        // ロンを見送ったら自分の次の打牌まで振聴
                        if (canRon) {
                            callFlags[0] = true;
                        }
                        if (actionStep == 2) {
                            screenState = 25;
                        } else {
                            activePlayer = actionStep + 1;
                            screenState = 26;
                        }
                        break;
                }
                actionType = 1;
                break;
            }
            case 2:
            case 3: {
                // 見送り(1)・ロン(4)・カン(5)・ポン(6)・チー(7) のうちできるものを順に選ぶ
                int[] order = { 1, 4, 5, 6, 7 };
                int pos = 0;
                for (int i = 0; i < order.length; i++) {
                    if (order[i] == actionType) {
                        pos = i;
                    }
                }
                // 確認を開いたときのロンの可否はそのまま、鳴きの可否と候補を今の手牌で求め直す
                boolean ron = canRon;
                updateHandState();
                canRon = ron;
                for (int n = 0; n < order.length; n++) {
                    pos = (pos + (key == 2 ? 1 : order.length - 1)) % order.length;
                    int a = order[pos];
                    if (a == 1 || a == 4 && canRon || a == 5 && canKan || a == 6 && canPon || a == 7 && canChi) {
                        actionType = a;
                        break;
                    }
                }
                candidateIndex = 0;
                if (actionType == 5) {
                    meldCount = findMeldCandidates(playerHands[0], callSets, false);
                } else if (actionType == 6) {
                    meldCount = findPonCandidates(playerHands[0], callSets);
                } else if (actionType == 7) {
                    meldCount = computeScore(playerHands[0], callSets);
                }
                break;
            }
            case 4:
                if (isSpecialMode()) {
                    candidateIndex = (candidateIndex <= 0 ? meldCount : candidateIndex) - 1;
                }
                break;
            case 5:
                if (isSpecialMode()) {
                    candidateIndex = candidateIndex >= meldCount - 1 ? 0 : candidateIndex + 1;
                }
                break;
            default:
                break;
        }
    }


    /** タッチ位置補正（状態 -10340）のキー処理。補正を終えて元の画面に戻ったら true */
    private boolean handleCalibrationKey(int key) {
        if (key == 1 && bonusCount >= 9) {
            // 9か所のずれを列ごと（x）・行ごと（y）に平均して補正値にする（loadConfig が受け付ける ±16 まで）
            for (int i = 0; i < 3; i++) {
                int dx = (calibrationDX[i] + calibrationDX[i + 3] + calibrationDX[i + 6]) / 3;
                int dy = (calibrationDY[i * 3] + calibrationDY[i * 3 + 1] + calibrationDY[i * 3 + 2]) / 3;
                bonuses[i] = dx < -16 ? -16 : (dx > 16 ? 16 : dx);
                bonuses2[i] = dy < -16 ? -16 : (dy > 16 ? 16 : dy);
            }
            saveConfig();
        } else if (key != 7) {
            return false;
        }
        // 決定で補正を保存して、戻るでは補正を変えずに元の画面へ
        screenState = savedState;
        activity.setAdVisible(true);
        boardDirty = true;
        return true;
    }

    /** 設定メニューの項目 index（actionList の並び）を実行する。タッチ（UIスレッド）から呼ばれる */
    private void handleMenuAction2(int index) {
        if (index >= actionCount) {
            return;
        }
        switch (actionList[index]) {
            case 0:
                // 時計表示
                displayFlags ^= 1;
                chiFlag = true;
                break;
            case 1:
                // サブキー位置
                displayFlags ^= 4;
                chiFlag = true;
                break;
            case 2:
                // 画面スリープ
                displayFlags ^= 0x1000;
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MahjongView.this.activity.applyDisplayFlags();
                    }
                });
                chiFlag = true;
                break;
            case 3:
                // 画面位置
                saveStateAndReset();
                break;
            case 4:
                // タッチ位置
                startCalibration();
                break;
            case 5:
                // 広告非表示：非表示中でなければ動画広告の確認へ
                if (getRemainingHours(0) > 20) {
                    break;
                }
                setTimeLimit(0, 20, "動画広告を最後まで見ると\n20時間、広告が非表示に\nなります。動画を見ますか？",
                        "20時間、広告が\n非表示になりました");
                playRoundPending = true;
                break;
            case 6:
                // プライバシーポリシー
                openLink("https://studio.example/privacy/");
                break;
            default:
                break;
        }
    }

    /** 通信エラー画面（状態 -3）：キーで更新情報の取得をやり直す */
    private void handleErrorScreen() {
        screenState = -2;
    }

    /**
     * 終了確認のループ。タイトルのメニューキーから来たとき（exitPending）は設定の項目も並べる。
     * 終了を選んだら true
     */
    private boolean runExitConfirm() {
        int state = screenState;
        String label1 = logBuffer.toString();
        String label2 = textBuffer.toString();
        backBlocked = true;
        backBlocked2 = exitPending;
        // 戻るキーで開いたときも、開いている間のキーを受け付ける（戻るキーは backBlocked で止まる）
        backPending = false;

        setPlayerName2(1, "");
        setPlayerName2(2, "");
        flushStatusActions();

        updateBlinkingCells();
        canvas.beginOverlay(12);
        drawExitMenu();
        int flags = displayFlags;

        while (pollHoldTimer() != 0) {
            sleepQuietly(15);
        }
        // 2 で確定、0x10 / 0x20 で選択を切り替え、0x80（戻る）で閉じる
        while (true) {
            int keys = pollHoldTimer();
            // 設定の項目で別の画面や動画広告へ進むときはメニューを閉じる
            if (screenState != state || playRoundPending) {
                yesSelected = false;
                break;
            }
            if ((keys & 2) != 0) {
                break;
            }
            if ((keys & 0x80) != 0) {
                yesSelected = false;
                break;
            }
            if ((keys & 0x30) != 0) {
                yesSelected = !yesSelected;
                drawExitMenu();
                while (pollHoldTimer() != 0) {
                    sleepQuietly(15);
                }
            } else if (flags != displayFlags) {
                // 設定の値が変わった
                flags = displayFlags;
                drawExitMenu();
            } else {
                sleepQuietly(15);
            }
        }

        backBlocked2 = false;
        reset();
        clearMarks();
        phase = 3;
        boardDirty = true;
        canvas.endOverlay(3);

        setPlayerName2(1, label1);
        setPlayerName2(2, label2);
        flushStatusActions();

        backBlocked = false;
        return yesSelected;
    }


    /** 終了確認（はい/いいえ）を描く。backBlocked2 のときは設定の項目を上に並べる */
    private void drawExitMenu() {
        synchronized (Locks.lock) {
            canvas.beginDraw();
            canvas.setFontSize(12);
            if (backBlocked2) {
                drawGradientBox(4, 2, 232, 236);
                reset();
                for (int i = 0; i < actionCount; i++) {
                    drawSetting(i, 8 + i * 26);
                }
                drawCenteredLabel("アプリを終了しますか？", 172, Color.rgb(255, 255, 255));
                addChoice(40, 196, 70, 26, 0);
                addChoice(130, 196, 70, 26, 1);
            } else {
                showDialog("アプリを終了しますか？");
            }
            drawItemById(0, yesSelected);
            drawItemById(1, !yesSelected);
            canvas.endDraw();
        }
    }

    /** ゲームスレッドを止めて Activity を閉じる */
    private void exitGame() {
        gameThread = null;
        stopMusic();
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                MahjongView.this.activity.finish();
            }
        });
    }

    /** キーかタッチで確認されるまでゲームスレッドを止める */
    private void waitForKeyPress() {
        while (pollHoldTimer() != 0) {
            sleepQuietly(15);
        }
        while (pollHoldTimer() == 0) {
            sleepQuietly(15);
        }
        while (pollHoldTimer() != 0) {
            sleepQuietly(15);
        }
        // 確認に使ったキーがゲームに届かないようにする
        clearMarks();
    }

    /** 画面向きボタンで次に切り替える表示モード（横 1 → 縦 2 → 自動回転 6 → 横 1） */
    private int nextDisplayMode(int mode) {
        switch (mode) {
            case 1:
                return 2;
            case 2:
                return 6;
            default:
                return 1;
        }
    }

    /** 起動時の更新情報の取得のあと、タイトルを描く前に呼ばれる（ここでする処理はない） */
    private void onStart() {
    }

    /** updateOrientation で表示モードが決まったあとに呼ばれる（ここでする処理はない） */
    private void onStop() {
    }

    /** メッセージ表示のシーン番号 */
    private int nowUseSubState;

    /** シーンを設定 */
    private void setState(int state) {
        nowUseState = state;
    }

    /** シーン内の段階を設定 */
    private void setSubState(int subState) {
        nowUseSubState = subState;
    }

    /** シーンの一時停止 */
    private void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** 表示設定（ボタンの配置・向き・時計など）の変更を、レイアウトし直して反映し保存する */
    private void resetAndSave() {
        onOrientationChanged(displayMode);
        saveConfig();
        boardDirty = true;
        // 並べ直したパネルに時計を描き直す
        clockMinutes = 0;
    }

    /** 入力を止め、タイマー1で ms ミリ秒後に再開する（打牌後の処理中に押したキーを捨てる） */
    private void lockInputFor(int ms) {
        inputLocked = true;
        menuOffset3 = ms;
        armTimer(1);
    }

    /** 行動の対象を手牌の1枚でなく候補の組（callSets）から選んでいる間 true */
    private boolean isSpecialMode() {
        if (screenState == 22) {
            // リーチ・カン・北
            return actionType == 2 || actionType == 5 || actionType == 8;
        }
        if (screenState == 24) {
            // カン・ポン・チー
            return actionType == 5 || actionType == 6 || actionType == 7;
        }
        return false;
    }

    /** 音量の変更を反映して保存する（play が true なら音量 0 以外で BGM を鳴らす） */
    private void applySettings(boolean play) {
        if (musicPlayer != null) {
            startMusic(play);
        }
        saveSettings();
    }

    /** 起動時、画像と BGM を読み込んだあとの開始処理（ここでする処理はない） */
    private void initSession() {
    }

    /** タッチ y 座標の補正：上下のボタン帯から盤面の端へ指がずれても帯の中として扱う */
    private long tapPassTime;

    private long tapTopTime;

    private long tapBottomTime;

    private boolean tapTop;

    private boolean tapBottom;

    /**
     * filterKeyRepeat の y 版。上下にボタン帯がある横画面のときだけ働く。盤面の中央(24..215)に
     * 触れてから 1200 ms はそのまま。上の帯(-128..-1)に触れた直後の 0..19 は -8、下の帯(240..287)に
     * 触れた直後の 220..239 は 248 にする。
     */
    private int filterTap(int y) {
        if (!isLandscape || Majan3.skipKeyFilter) return y;

        long now = System.currentTimeMillis();
        if (now - tapPassTime < 1200) {
            return y;
        }
        boolean bl = tapTop || tapBottom;
        if (now - tapTopTime < 600) {
            if (bl && 0 <= y && y < 20) {
                y = -8;
            }
            tapTop = -128 <= y && y < 0;
        } else {
            tapTop = false;
        }
        tapTopTime = now;
        if (now - tapBottomTime < 600) {
            if (bl && 220 <= y && y < 240) {
                y = 248;
            }
            tapBottom = 240 <= y && y < 288;
        } else {
            tapBottom = false;
        }
        tapBottomTime = now;
        if (24 <= y && y < 216) {
            tapPassTime = now;
        }
        return y;
    }

    /** ボタンを押したままのポインタがあるか。あればレイアウトし直す前のその押下を取り消す */
    private boolean hasPendingAction() {
        boolean pending = false;
        for (int p = 0; p < 4; p++) {
            int id = buttonIdMap[p];
            if (id != -1) {
                pending = true;
                setActionPending(id, p, false);
                releaseAction(id);
                releaseKey(pendingTypes[p]);
                buttonIdMap[p] = -1;
            }
        }
        return pending;
    }

    /** 変わったソフトキー(5/6)の表示を描き直す */
    private void flushStatusActions() {
        synchronized (Locks.lock) {
            boolean inFrame = canvas.isLocked();
            if (!inFrame) canvas.beginDraw();
            if (flagNineTiles) {
                flagNineTiles = false;
                refreshItem(5);
            }
            if (flagTurn) {
                flagTurn = false;
                refreshItem(6);
            }
            if (!inFrame) canvas.endDraw();
        }
    }

    /** 表示切替などのボタン(14～20)を今の状態で描き直す */
    private void flushMenuActions() {
        synchronized (Locks.lock) {
            canvas.beginDraw();
            for (int id = 14; id <= 20; id++) {
                refreshItem(id);
            }
            canvas.endDraw();
        }
    }

    /** 選択中の行が選べない行なら、最初の選べる行に移す（選べる行ならそのまま） */
    private void initMenuCursor() {
        int row = screenState == 0 ? bonusCount1 : (screenState == 1 ? bonusCount2 : selectedRule);
        if (row >= 0 && row < menuItemCount && buttonDown[row]) {
            return;
        }
        for (int i = 0; i < menuItemCount; i++) {
            if (buttonDown[i]) {
                setSelectedValue(i);
                return;
            }
        }
    }

    /** 画面に反映済みの局の結果の状態（32 本場・供託、33 局・親、42 成績の記録）。局の開始で 0 */
    private int appliedResultState;

    // 場風の牌（東場 0～2 局は東 778、南場は南 1035。西入はなし）
    private int getRoundWindTile() {
        return animFrame3 <= 2 ? 778 : 1035;
    }

    // 候補を選ぶ状態をやめ、候補の選択を先頭に戻す
    private void resetChoice() {
        multiChoice = false;
        candidateIndex = 0;
    }

    // 4面子のうち暗刻の数（順子でなく、ポン 0x2000・加槓 0x8000 でないもの。暗槓 0x1000 を含む）
    private int countConcealedTriplets() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if ((cellFlags[i] & 0x20000) == 0 && (cellFlags[i] & (0x2000 | 0x8000)) == 0) {
                count++;
            }
        }
        return count;
    }

    // 4面子のうち順子の数
    private int countSequences() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if ((cellFlags[i] & 0x20000) != 0) {
                count++;
            }
        }
        return count;
    }

    // 4面子のうち刻子・槓子の数（鳴いたものも含む）
    private int countTripletMelds() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if ((cellFlags[i] & 0x20000) == 0) {
                count++;
            }
        }
        return count;
    }

    // 面子 i, j, k が同じ色の 123・456・789 の順子か（一気通貫）
    private boolean isPureStraight(int i, int j, int k) {
        int a = cellFlags[i];
        int b = cellFlags[j];
        int c = cellFlags[k];
        if ((a & b & c & 0x20000) == 0 || ((a | b | c) & 0xF00) != 0) {
            return false;
        }
        if ((a & 0xF0) != (b & 0xF0) || (a & 0xF0) != (c & 0xF0)) {
            return false;
        }
        int ranks = (1 << (a & 0xF)) | (1 << (b & 0xF)) | (1 << (c & 0xF));
        return ranks == ((1 << 1) | (1 << 4) | (1 << 7));
    }

    // 面子 i, j, k が同じ数で色違いの順子か（三色同順）
    private boolean isMixedTripleSequence(int i, int j, int k) {
        int a = cellFlags[i];
        int b = cellFlags[j];
        int c = cellFlags[k];
        if ((a & b & c & 0x20000) == 0 || ((a | b | c) & 0xF00) != 0) {
            return false;
        }
        if ((a & 0xF) != (b & 0xF) || (a & 0xF) != (c & 0xF)) {
            return false;
        }
        return (a & 0xF0) != (b & 0xF0) && (a & 0xF0) != (c & 0xF0) && (b & 0xF0) != (c & 0xF0);
    }

    // 面子 i, j, k が同じ数で色違いの刻子・槓子か（三色同刻）
    private boolean isTripleTriplets(int i, int j, int k) {
        int a = cellFlags[i];
        int b = cellFlags[j];
        int c = cellFlags[k];
        if (((a | b | c) & 0x20000) != 0 || ((a | b | c) & 0xF00) != 0) {
            return false;
        }
        if ((a & 0xF) != (b & 0xF) || (a & 0xF) != (c & 0xF)) {
            return false;
        }
        return (a & 0xF0) != (b & 0xF0) && (a & 0xF0) != (c & 0xF0) && (b & 0xF0) != (c & 0xF0);
    }

    // 14枚に么九牌（字牌を含む）が無いか（断么九）
    private boolean isAllSimples() {
        for (int i = 0; i < 14; i++) {
            if (isTerminalTile(handTiles[i])) {
                return false;
            }
        }
        return true;
    }

    // addMeld で取った面子を戻す（使用済みの印と面子の数）
    private void releaseSlot(int idx1, int idx2, int idx3) {
        keyState &= ~((1 << idx1) | (1 << idx2) | (1 << idx3));
        depth--;
    }

    // 七対子の判定。成立なら役を集めて評価する（聴牌の判定中は見つかった印だけ立てる）
    private void evaluateSevenPairs() {
        for (int i = 0; i < HAND_SIZE; i += 2) {
            // 鳴いた牌が無く、2枚ずつ組になり、同じ牌の組が2つ無いこと
            if ((handTiles[i] & 0xf000) != 0 || handTiles[i] != handTiles[i + 1]
                    || (i > 0 && handTiles[i] == handTiles[i - 1])) {
                return;
            }
        }
        if (isPaused2) {
            abortFlag = true;
            return;
        }
        int[] yaku = new int[14];
        int[] values = new int[14];
        int count = collectFlags(yaku, values, 0);
        // 七対子 2飜（門前のみ）
        yaku[count++] = 0x220A;
        if (isAllTerminalsAndHonors()) {
            yaku[count++] = 0x0207;
        }
        if (isAllSuitsEqual()) {
            yaku[count] = 0x1600;
        } else if (isHalfFlush()) {
            yaku[count] = 0x1301;
        }
        evaluateHand(yaku, values, false, true);
    }

    // 国士無双の判定。成立なら役満（雀頭で和了った13面待ちは二倍役満）として評価する
    private void evaluateThirteenOrphans() {
        int form = checkThirteenOrphans();
        if (form == 0) {
            return;
        }
        if (isPaused2) {
            abortFlag = true;
            return;
        }
        int[] yaku = new int[14];
        yaku[0] = form == 2 ? 0x2B03 : 0x2A02;
        updateBestYakuman(yaku);
    }

    // 役のコード（下位12ビット: 飜数 0xF00 と番号）から役名を返す
    private String yakuName(int code) {
        switch (code & 0xfff) {
            case 0x100: return "リーチ";
            case 0x200: return "ダブルリーチ";
            case 0x101: return "一発";
            case 0x102: return "ドラ";
            case 0x103: return "門前清自摸和";
            case 0x104: return "断么九";
            case 0x105: return "平和";
            case 0x106: return "役牌";
            case 0x107: return "一盃口";
            case 0x109: return "嶺上開花";
            case 0x10A: return autoDiscard ? "海底摸月" : "河底撈魚";
            case 0x201: return "三色同順";
            case 0x202: return "三色同刻";
            case 0x203: return "一気通貫";
            case 0x204: return "混全帯么九";
            case 0x205: return "対々和";
            case 0x206: return "三暗刻";
            case 0x207: return "混老頭";
            case 0x208: return "小三元";
            case 0x209: return "三槓子";
            case 0x20A: return "七対子";
            case 0x300: return "純全帯么九";
            case 0x301: return "混一色";
            case 0x302: return "二盃口";
            case 0x600: return "清一色";
            case 0xA00: return "四暗刻";
            case 0xB01: return "四暗刻単騎";
            case 0xA02: return "国士無双";
            case 0xB03: return "国士無双13面";
            case 0xA04: return "九蓮宝燈";
            case 0xB05: return "純正九蓮宝燈";
            case 0xA06: return "四槓子";
            case 0xA07: return "大三元";
            case 0xA08: return "小四喜";
            case 0xB09: return "大四喜";
            case YAKU_ALL_GREEN: return "緑一色";
            case YAKU_ALL_HONORS: return "字一色";
            case YAKU_ALL_TERMINALS: return "清老頭";
            case 0xA0D: return "大車輪";
            case 0xA0E: return "人和";
            case 0xA0F: return "地和";
            case 0xA10: return "天和";
            default: return "";
        }
    }

    // 鳴いた席から見た打った席: from が seat の上家（左、左の牌を横にする）か。卓は 0 が下、1 が右、2 が左で上は空き
    private boolean isFromLeft(int seat, int from) {
        return (seat == 0 && from == 2) || (seat == 1 && from == 0);
    }

    // from が seat の対面（真ん中の牌を横にする）か
    private boolean isFromOpposite(int seat, int from) {
        return (seat == 1 && from == 2) || (seat == 2 && from == 1);
    }

    // from が seat の下家（右、右の牌を横にする）か
    private boolean isFromRight(int seat, int from) {
        return (seat == 0 && from == 1) || (seat == 2 && from == 0);
    }

    // 一覧の行を離したとき、押した行の上で離したなら決定（キー1）、外れたら 0
    private int getFixedValue(int row) {
        return hitTestCell(pairCounts[0], playerCallCount[0]) == row ? 1 : 0;
    }

    // はい(0)/いいえ(1) の選択肢を (x,y,w,h) に登録して描く
    private void addChoice(int x, int y, int w, int h, int id) {
        buttonX2[currentMenuId] = x;
        buttonY2[currentMenuId] = y;
        buttonW[currentMenuId] = w;
        buttonH[currentMenuId] = h;
        buttonId[currentMenuId] = id;
        buttonText[currentMenuId] = id == 0 ? "はい" : "いいえ";
        buttonHint[currentMenuId] = null;
        bonusTiles[currentMenuId] = canvas.getFontSize();
        currentMenuId++;
        drawItemById(id, hitTest(pairCounts[0], playerCallCount[0], false) == id);
    }

    // 和了れる牌を見送った席は、自分の次の打牌まで振聴（同巡内振聴）
    private void markFuriten(int seat) {
        if (!callFlags[seat] && hasWinningHand(playerHands[seat], waitTiles[seat])) {
            callFlags[seat] = true;
        }
    }

    // リーチの宣言牌が通った: その席は聴牌（CPU のロンの判定と流局の手牌公開が読む）
    private void applyRiichi(int seat) {
        isRowReady[seat] = true;
    }

    // seat の打牌のあと、CPU の手番と鳴きの確認を進めて自分のツモまで（seat が CPU ならその席の手番から）
    private void chooseAction(int seat) {
        processDiscardQueue(seat == 0 ? 1 : seat, seat != 0);
    }

    // 自分の打牌 tile（-1 はなし）を他の席に確かめ、誰も取らなければ CPU の席 seat がツモって打つ。
    // 手番の流れを抜けるとき（和了・流局・自分の鳴きの確認）は true。CPU が鳴いたら callEnabled2
    private boolean tryClaim(int tile, int seat) {
        callEnabled2 = false;
        // CPU の打牌は打ったときに確かめてあるので、ここで確かめるのは自分の打牌
        if (tile != -1 && actionStep == 0 && offerDiscard(tile)) {
            return true;
        }
        activePlayer = seat;
        int[] hand = playerHands[seat];
        if (autoDiscard2) {
            // ポンした直後はツモらずに打つ
            autoDiscard2 = false;
        } else {
            if (turnCount <= 0) {
                declareExhaustiveDraw();
                return true;
            }
            turnCount--;
            drawRemainingLabel();
            hand[handSizes[seat] - 1] = drawRandomCode();
            boolean rinshan = false;
            while (true) {
                int last = handSizes[seat] - 1;
                setGameParams(handSizes[seat] != HAND_SIZE, dealerSeat2 == seat, handFlags[seat], claimFlags[seat], true, rinshan, false,
                        handSizes[seat], countBuffer, getRoundWindTile(), getSeatWindTile(seat), hand[last]);
                if (hasWinningHand(hand, waitTiles[seat])) {
                    showDrawnTile = true;
                    declareWin(true, seat);
                    return true;
                }
                if (turnCount <= 0) {
                    break;
                }
                int code;
                if (findNorthTiles(hand, callSets) >= 1 && (handFlags[seat] <= 0 || hand[last] == 1549)) {
                    // 北を抜いてドラにし、嶺上牌をツモる（リーチ中はツモった北だけ）
                    hand[handFlags[seat] > 0 ? last : callSets[0][0]] = 0x800000;
                    meldCounts[seat]++;
                    code = 8;
                } else if (allowKan && handFlags[seat] <= 0 && cursorTimer < 6
                        && findMeldCandidates(hand, callSets, false) >= 1) {
                    // 槓（強のときだけ）。暗槓は3枚を伏せて残し4枚目を除く、加槓はポンの3枚を槓の印に替える
                    int[] c = callSets[0];
                    if (c[3] != -1) {
                        hand[c[0]] |= 0x1000 | handCounts[seat];
                        hand[c[1]] |= 0x1000 | handCounts[seat];
                        hand[c[2]] |= 0x1000 | handCounts[seat];
                        hand[c[3]] = 0x800000;
                        handCounts[seat] -= 0x1000000;
                        handSizes[seat] -= 3;
                    } else {
                        int t = hand[c[0]];
                        for (int k = c[0] + 1; k < HAND_SIZE; k++) {
                            if ((hand[k] & 0xFFF) == t) {
                                hand[k] = hand[k] & ~0x2000 | 0x8000 | t;
                            }
                        }
                        hand[c[0]] = 0x800000;
                    }
                    countBuffer[cursorTimer++] = drawRandomCode();
                    code = 5;
                } else {
                    break;
                }
                discardedFlag = true;
                claimFlags[(seat + 1) % 3] = false;
                claimFlags[(seat + 2) % 3] = false;
                sortScores(hand);
                hand[handSizes[seat] - 1] = drawRandomCode();
                rinshan = true;
                drawOpponentHands(false, seat);
                drawButton(code, seat);
                waitMillis(400);
                drawTable();
            }
        }

        // 打牌を選ぶ。リーチ中はツモ切り、それ以外は残る手の評価（analyzeHand と scoreDiscard）が一番よい牌
        int size = handSizes[seat];
        int best = size - 1;
        boolean riichi = false;
        if (handFlags[seat] <= 0) {
            int candidates = 0;
            if (size == HAND_SIZE && turnCount >= 4 && scores[seat] >= 1000) {
                // 門前で聴牌を保てる打牌があればリーチ
                candidates = findRiichiDiscards(hand, callSets);
            }
            int[] rest = new int[HAND_SIZE];
            int bestValue = Integer.MIN_VALUE;
            for (int i = 0; i < size; i++) {
                boolean allowed = candidates == 0;
                for (int k = 0; k < candidates; k++) {
                    if (hand[callSets[k][0]] == hand[i]) {
                        allowed = true;
                    }
                }
                if (!allowed) {
                    continue;
                }
                copyTiles(hand, rest);
                rest[i] = 0x800000;
                sortAscending(rest, size);
                analyzeHand(rest, size - 1);
                int value = scoreDiscard(rest, size);
                if (value > bestValue) {
                    bestValue = value;
                    best = i;
                }
            }
            riichi = candidates > 0;
            // analyzeHand の使用済みの印を countAvailable（CPU のポンの判定）に残さない
            depth = 0;
        }
        if (riichi) {
            // 一巡目で鳴きが無ければダブルリーチ
            handFlags[seat] = discardCounts[seat] == 0 && !discardedFlag ? 2 : 1;
            scores[seat] -= 1000;
            ++animX;
        }
        // 一発は宣言の打牌から次の打牌まで
        claimFlags[seat] = riichi;
        int discard = hand[best];
        waitTiles[seat][discardCounts[seat]++] = riichi ? discard | 0x200000 : discard;
        hand[best] = 0x800000;
        sortScores(hand);
        drawDiscards(seat);
        drawOpponentHands(false, seat);
        if (riichi) {
            applyRiichi(seat);
            drawButton(2, seat);
            waitMillis(900);
            drawTable();
        } else if (handFlags[seat] <= 0) {
            isRowReady[seat] = checkTenpai(hand, size - 1);
        }
        // 思考速度（1～5、大きいほど速い）に合わせて打牌を見せる
        canvas.flush();
        waitMillis((6 - cpuSpeed) * 100);

        actionStep = seat;
        return offerDiscard(discard);
    }

    // 打牌 tile（打った席は actionStep）を他の席に確かめる。ロンは打った席に近い順（頭ハネ）、
    // 次に自分のポン・カン（確認画面 24 を開く）、CPU のポン。手番の流れを抜けるか鳴きがあれば true
    private boolean offerDiscard(int tile) {
        int from = actionStep;
        tile &= 0xfffff;
        for (int i = 1; i < 3; i++) {
            int s = (from + i) % 3;
            if (s == 0) {
                if (openCallPrompt(tile, true)) {
                    return true;
                }
            } else if (tryCpuRon(s, tile)) {
                showDrawnTile = false;
                declareWin(false, s);
                return true;
            }
        }
        if (from != 0 && openCallPrompt(tile, false)) {
            return true;
        }
        for (int i = 1; i < 3; i++) {
            int s = (from + i) % 3;
            if (s != 0 && tryCpuPon(s, tile)) {
                callEnabled2 = true;
                return true;
            }
        }
        return false;
    }

    // CPU の打牌 tile（打った席は actionStep）で自分がロン（ronOnly）またはポン・カンできるなら確認画面 24 を開く。
    // 牌は手牌の最後に置いたまま。見送ったら次は (actionStep+1)%3 の席（0 なら自分のツモ 25、ほかは CPU の手番 26）
    private boolean openCallPrompt(int tile, boolean ronOnly) {
        playerHands[0][handSizes[0] - 1] = tile;
        if (canCallOrWin(actionStep, ronOnly)) {
            updateHandState();
            canRon = actionType == 4;
            lastDrawnTile = tile;
            activePlayer = 0;
            screenState = 24;
            clearPending = true;
            return true;
        }
        playerHands[0][handSizes[0] - 1] = 0x800000;
        return false;
    }

    // 縮めた行動ボタンの画像と、その元の画像
    private ImageSprite smallButtonImage;

    private ImageSprite smallButtonSource;
}
