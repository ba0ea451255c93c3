package jp.ralrerel.majan3;

import android.content.Context;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;

/**
 * Game screen drawn on a SurfaceView. running, pauseRequested and surfaceDestroyed are volatile so
 * that a change made on one thread is seen by the game thread.
 */
class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    static Context appContext;
    public static GameCanvas sharedGraphics;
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
    GameManager gameManager;
    private volatile boolean running;
    public int displaySetting;
    private float scaleX;
    private ImageSprite buttonImage;
    private boolean touchReleased;
    private ImageSprite titleImage;
    private int dragY;
    private GameCanvas graphics;
    public int speedSetting;
    private float scaleY;
    private ImageSprite cursorImage;
    private boolean longPress;
    private ImageSprite backgroundImage;
    private int dragDistance;
    private ImageSprite logoImage;
    public int ruleFlags;
    private boolean scaled;
    private ImageSprite dialogImage;
    private ImageSprite frameImage;
    private int dealerSeat;
    private Majan3 activity;
    public int cpuSetting;
    private ImageSprite arrowImage;
    private int actionCount;
    private ImageSprite panelImage;
    private int winnerSeat;
    private int viewWidth;
    private int animationFrame;
    private int resultPage;
    private ImageSprite menuImage;
    private int discardCount;
    private int viewHeight;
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
    private int keyRepeat;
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
    private boolean altLayout;
    private boolean ippatsuFlag;
    private int uraDoraCount;
    private int scoreChange;
    private int recordPage;
    private ImageSprite resultImage;
    private boolean drawFinished;
    private boolean layoutMirrored;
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
    private boolean addRepeatCounter;
    private boolean tileCalled;
    private boolean renhouFlag;
    private boolean fastMode;
    private int menuX;
    private int menuCursor;
    private int turnSeat;
    private boolean dealerRotates;
    private boolean kanDeclared;
    private boolean nagashiFlag;
    private boolean showHints;
    private int menuY;
    private boolean dialogOpen;
    private int drawSeat;
    private boolean clearDeposits;
    private boolean riichiDeclared;
    private boolean exhaustiveDraw;
    private boolean showGuide;
    private int menuWidth;
    private boolean exitRequested;
    private int ruleLevel;
    private boolean resetRepeatCount;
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
    private byte saveVersion;
    private boolean resumeAvailable;
    private boolean callDecided;
    private boolean playerTenpai;
    private long playTime;
    private int rankingCursor;
    private int[] seatOrder;
    private byte pointsVersion;
    private boolean soundEnabled;
    private boolean riichiPossible;
    private boolean opponentTenpai;
    private long totalPlayTime;
    private int rankingCount;
    private byte recordVersion;
    private boolean handChanged;
    private boolean playerFuriten;
    private boolean tileHighlighted;
    private long lastSaveTime;
    private boolean winnerRevealed;
    private byte settingsVersion;
    private boolean boardChanged;
    private boolean discardHighlighted;
    private boolean hintShown;
    private boolean adShown;
    private int currentScore;
    private int currentHan;
    private byte gameSpeed;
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
    private int bestYakumanScore;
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
    private int bestHan;
    private long lastDrawTime;
    private boolean backgroundChanged;
    private ImageSprite tsumoImage;
    private int adRetry;
    private int limitHan;
    private int depositCount;
    private long lastUpdateTime;
    private boolean menuChanged;
    private ImageSprite ronImage;
    private boolean rankingLoaded;
    private int reviewIndex;
    private boolean limitHand;
    private int repeatCount;
    private boolean scoreChanged;
    private ImageSprite ponImage;
    private int rankingScroll;
    private boolean dealerWin;
    private int roundNumber;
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
    private int[] playerScores = new int[4];
    private int[] handCounters = new int[6];
    private int[] bestYaku = new int[14];
    private int[] bestYakuValues = new int[14];
    /**
     * initGame replaces this initial value with -2.
     */
    private int state = -10341;
    private int[] windCounts = new int[6];
    private int[][] hands;
    private int[] discardCounts;
    private int[] meldCounts;
    private int[] wallTiles;
    private int[] handSizes;
    private int[] doraIndicators;
    private int[] riichiTurns;
    private int[][] discards;
    private int[][] melds;
    private int[] waitTiles;
    private int[] yakuList;
    private String[] yakuNames;
    private boolean[] riichiFlags;
    private boolean[] furitenFlags;
    private int[] scoreHistory;
    private int[] rankHistory;
    private int[] savedPoints;
    final String[] windNames;
    final String[] playerNames;
    final String[] menuLabels;
    private int frameCount;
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
    private boolean buttonPressed;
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
    private int[] slotX;
    private int[] slotY;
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
    private boolean[] menuItemEnabled;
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
    final int[][] scoreTable;
    private int[] effectX;
    private long[] effectTimes;
    private int[] reviewTiles;
    private boolean[] handRevealed;
    private int reviewCount;
    private String[] helpTexts;
    private SurfaceHolder surfaceHolder;
    private GameStorage gameStorage;

    /**
     * Stores the current state in menuReturnState before the menu takes over. All items start
     * enabled, and only the first three can be disabled through the flags. Flags for items past
     * menuItemCount are ignored. menuItemCount must not exceed the length of menuItemEnabled.
     */
    private void openMenu(int menuX, int menuY, int menuWidth, int menuHeight, int menuItemCount, boolean firstEnabled, boolean secondEnabled, boolean thirdEnabled) {
        menuReturnState = state;
        this.menuX = menuX;
        this.menuY = menuY;
        this.menuWidth = menuWidth;
        this.menuHeight = menuHeight;
        this.menuItemCount = menuItemCount;
        for (int i = 0; i < menuItemCount; i++) {
            menuItemEnabled[i] = true;
        }
        if (menuItemCount > 0) {
            menuItemEnabled[0] = firstEnabled;
        }
        if (1 < menuItemCount) {
            menuItemEnabled[1] = secondEnabled;
        }
        if (2 < menuItemCount) {
            menuItemEnabled[2] = thirdEnabled;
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
            if (winnerRevealed) {
                // The winner's hand size is used once the winner is revealed; otherwise seat 0's.
                sorted[handSizes[winnerSeat] - 1] = 268435456;
            } else {
                sorted[handSizes[0] - 1] = 268435456;
            }
            sortTiles(sorted);
            drawTiles(sorted, 18, 207, 4, 13);
        } else {
            // Other modes clear a 238×28 strip and draw all 14 entries. Mode 2 uses direction 4,
            // three pixels lower; any other mode uses direction 0.
            drawBackground(8, 208, 238, 28);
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
        drawFrame(x, y, 60, 20);
        drawText(tenpai ? " \u8074\u724c " : "\u4e0d\u8074\u724c", x + 12, y + 4,
                tenpai ? Color.rgb(128, 128, 255) : Color.rgb(255, 128, 128));
    }

    /**
     * Returns the y part of the slot position after getTileOffset; the x part is discarded.
     */
    private int getSlotTileY(int tile) {
        int slot = toSlotIndex(tile);
        return getTileOffset(tile, slotX[slot], slotY[slot])[1];
    }

    /**
     * Adds all four entries of playerScores, including index 3.
     */
    private int sumScoreUnits() {
        return scoreUnits(playerScores[0]) + scoreUnits(playerScores[1]) + scoreUnits(playerScores[2]) + scoreUnits(playerScores[3]);
    }

    /**
     * Rebuilds actionList from index 0. Standard layout gives 0,2,3,4,5,6 (count 6). Alternate
     * layout with riichi possible and flag 0x400 gives 1,2,3,4,5,6. Alternate layout without them
     * gives 2 to 6 (count 5).
     */
    private void buildActionList() {
        actionCount = 0;
        boolean alt = altLayout;
        if (!alt) {
            int[] list = actionList;
            actionCount = 1;
            list[0] = 0;
        }
        // Action 1 is offered only in the alternate layout, and action 0 only outside it.
        if (alt && riichiPossible && (ruleFlags & 0x400) != 0) {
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
        int score = (dealerWin ? 48000 : 32000) * count;
        // The comparison is strict, so a tie keeps the earlier set. bestYaku keeps the caller's
        // array itself, not a copy, so later writes to that array show up here.
        if (score > bestYakumanScore) {
            bestYakumanScore = score;
            this.bestYaku = yaku;
            bestYakuValues = values;
            bestHan = count * 13;
        }
    }

    /**
     * Returns the widest string's pixel width in the current font, or 0 for an empty array.
     */
    private int maxTextWidth(String[] texts) {
        int width = 0;
        for (int index = 0; index < texts.length; index++) {
            if (width <= graphics.stringWidth(texts[index])) {
                width = graphics.stringWidth(texts[index]);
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
                            if (winnerRevealed && winnerSeat == 2 || state == 31 && handRevealed[2]) {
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
                                    graphics.setClip(0, y - (sideways ? 4 : 0), 240, (sideways ? 4 : 0) + 12);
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
                                graphics.resetClip();
                                part++;
                                firstMeld = 0;
                            }
                            index--;
                        } else if (winnerRevealed && winnerSeat == 1 || state == 31 && handRevealed[1]) {
                            int handSize = handSizes[1];
                            if (index != handSize - 1 || showDrawnTile) {
                                if (index == --handSize) {
                                    drawTile(tile, x - 17, y - 2, 6, false, false);
                                } else {
                                    if (index > 0) {
                                        // Revealed tiles after the first use the same clipping.
                                        // resetClip after every draw keeps the band from affecting
                                        // later drawing.
                                        graphics.setClip(0, y, 240, 12);
                                    }
                                    drawTile(tiles[index], x - 17, y, 6, false, false);
                                }
                            }
                            graphics.resetClip();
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
                        if (state != 29) {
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
                        if (state != 29) {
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
                            graphics.setClip(0, tileY, 240, (sideways ? 4 : 0) + 13);
                        }
                        drawTile(tiles[index] & 0xfffff, x, tileY, 6, marked, sideways);
                        graphics.resetClip();
                        if (state != 29) {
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
        drawBackground(0, 0, 240, 240);
        fillRect(80, 80, 80, 70, Color.rgb(0, 0, 0));
        int currentState = this.state;
        // Round info is hidden in states 40 and 41.
        if (currentState != 40 && currentState != 41) {
            drawRoundInfo(20);
        }
        // Only seats 0 to 2 are drawn.
        drawPlayerInfo(80, 146, 0, "");
        drawPlayerInfo(160, 72, 1, "");
        drawPlayerInfo(0, 72, 2, "");
        int resultState = this.state;
        if (resultState == 33) {
            drawCenteredText(dealerRotates ? "\u89aa\u6d41\u308c\u307e\u3059" : "\u9023\u8358\u3067\u3059", 109, Color.rgb(255, 255, 255));
            // Each call in state 33 with dealerRotates set advances roundNumber. The dealer moves
            // to the next of three seats (0→1→2→0) only while the new roundNumber is below 6.
            // Going from 5 to 6 leaves the dealer in place.
            if (dealerRotates && ++roundNumber < 6) {
                dealerSeat = (dealerSeat + 1) % 3;
            }
        } else if (resultState == 40) {
            drawCenteredText("\u534a\u8358\u7d42\u4e86", 109, Color.rgb(255, 255, 255));
        } else if (resultState == 41) {
            drawCenteredText("\u3042\u306a\u305f\u306f\n" + playerRank + "\u4f4d\u3067\u3057\u305f!", 103, Color.rgb(255, 255, 255));
        } else {
            // Any other state applies these flags in order, so resetRepeatCount wins when
            // addRepeatCounter is also set.
            if (addRepeatCounter) {
                repeatCount++;
            }
            if (clearDeposits) {
                depositCount = 0;
            }
            if (resetRepeatCount) {
                repeatCount = 0;
            }
        }
    }

    // Returns the coordinate to use for a button; sets adjusted[0] when it was moved.
    private int adjustButtonPosition(int buttonId, int position, int buttonIndex, boolean[] adjusted) {
        // The alternate-layout branch applies only on the player's turn, with no call or riichi
        // menu open and flag 0x400 clear. The listed ids are flagged as adjusted even when flag
        // 0x80 is clear and the position comes back unchanged. All later rules are skipped.
        if (altLayout && !callMenuShown && !riichiMenuShown && (ruleFlags & 0x400) == 0 && isPlayerTurn()) {
            switch (buttonId) {
                case 5:
                case 6:
                    adjusted[0] = true;
                    return (ruleFlags & 0x80) != 0 ? position - 140 : position;
                case 7:
                case 8:
                case 9:
                case 10:
                    adjusted[0] = true;
                    return (ruleFlags & 0x80) != 0 ? position + 98 : position;
                default:
                    switch (buttonId) {
                        case 16:
                        case 17:
                        case 19:
                        case 20:
                            adjusted[0] = true;
                            return (ruleFlags & 0x80) != 0 ? position + 102 : position;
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
        if (buttonCount > 0 && buttonIndex <= buttonCount && (ruleFlags & 0x20) == 0 && !riichiMenuShown) {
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
        if (!callDecided && callMenuShown && (ruleFlags & 0x40) != 0) {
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
        setSoundVolume(0, 100, true);
        setSoundVolume(1, 50, true);
        loadSettings();
        // A saveVersion other than 3 triggers a full reset: the record is reinitialised, sound is
        // enabled, rule level and speed go to 3, and 25000 points go into each of the ten saved
        // slots. savedPoints needs at least ten entries.
        if (saveVersion != 3) {
            initRecord(0, 2200, 0);
            loadSettings();
            soundEnabled = true;
            ruleLevel = 3;
            gameSpeed = 3;
            startingPoints = 25000;
            for (int i = 0; i < 10; i++) {
                savedPoints[i] = 25000;
            }
            saveSettings();
            // Set after saving, so the points block below also runs and clears gamesPlayed.
            pointsVersion = -1;
        }
        if (pointsVersion != 1) {
            startingPoints = 25000;
            for (int i = 0; i < 10; i++) {
                savedPoints[i] = 25000;
            }
            gamesPlayed = 0;
            saveSettings();
        }
        // A settingsVersion other than 1 drops any resumable game.
        if (settingsVersion != 1) {
            resumeAvailable = false;
            saveSettings();
        }
        // gameSpeed is a byte; zero or a negative value falls back to 3.
        if (gameSpeed <= 0) {
            gameSpeed = 3;
        }
        random = new Random();
        state = -2;
        graphics.setFontSize(12);
    }

    /**
     * The drawn pad is placed with getTileOffset and scale. Touch areas 0 to 3 use x and y as
     * given, with no offset, scaling or mirroring.
     */
    private void showDirectionPad(int x, int y) {
        int[] offset = getTileOffset(-1, x, y);
        padVisible = true;
        padX = offset[0] + x;
        padY = offset[1] + y;
        padWidth = scale(88);
        padHeight = scale(88);
        // Mirrors across the 240-pixel width using a 94-pixel span; for example, padX 10 becomes
        // 136.
        if (altLayout && layoutMirrored) {
            padX = 240 - (padX + 94);
        }
        // The touch areas form a cross 88 pixels across. Area 0 is the top arm and area 1 the
        // bottom arm, each 20×38 and 50 pixels apart. Area 2 is the left arm and area 3 the right
        // arm, each 38×26 and starting 34 pixels down.
        int columnX = x + 34;
        setTouchArea(0, columnX, y, 20, 38, true, "");
        setTouchArea(1, columnX, y + 50, 20, 38, true, "");
        int rowY = y + 34;
        setTouchArea(2, x, rowY, 38, 26, true, "");
        setTouchArea(3, x + 50, rowY, 38, 26, true, "");
    }
}
