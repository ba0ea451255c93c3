package jp.ralrerel.majan3;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * SurfaceView whose input callbacks run on the UI thread while run() drives the game on its own
 * thread. Key, touch and trackball input reach the game only through pressKey, releaseKey, tapKey,
 * handleTouch and dispatchDrawPoints.
 */
class MahjongView extends SurfaceView
  implements SurfaceHolder.Callback, Runnable {
  static Context appContext;
  public static GameCanvas canvas;
  // サーフェスが破棄されている間は true
  public static boolean surfaceLost;
  private ImageSprite backBuffer;
  private int backCounter;
  private int frameCounter;
  private long sessionStartTime;
  private int phase;
  // 押下中のキーコード（キーリピート抑止用）
  private int heldKeyCode;
  private boolean soundOn;
  private boolean backKeyDown;
  private boolean menuKeyDown;
  private boolean animating;
  private int dealerSeat;
  private boolean volumeUpDown;
  private ImageSprite buttonCancelSprite;
  private boolean volumeDownDown;
  private volatile boolean layoutFrozen;
  private float trackballX;
  private GameCanvas canvas2;
  private float trackballY;
  private ImageSprite baseImage;
  public int displayFlags;
  private boolean trackballDown;
  private Majan3 activity;
  public int bestScore;
  private int offsetX;
  private int offsetY;
  public int displayFlags2;
  private int offsetX2;
  private int lastKeyState;
  private int offsetY2;
  private int actionTimer;
  private int labelSlot;
  private float scale;
  private boolean backBlocked;
  private boolean backPending;
  private int hoverIndex;
  private ImageSprite backgroundSprite;
  private boolean firstRun;
  private boolean dealerRotated;
  private boolean boardDirty;
  private boolean bannerShown;
  private boolean clearPending;
  private boolean statusActionsPending;
  private int effectFrame;
  private boolean flagScroll;
  private boolean flagRotate;
  private boolean keyResetPending;
  private boolean gamepadButtonSeen;
  public int cursorIndex;
  private boolean resetPending;
  private boolean prevFire;
  private boolean frameRedrawn;
  private boolean joystickBackDown;
  private boolean dismissOnTouch;
  private boolean flagFade;
  private boolean chiFlag;
  private boolean keyRendering;
  private boolean flagHighlight;
  private int handTotal;
  private boolean flagReset;
  private long lastTouchTime;
  private boolean flagClosed;
  private boolean playRoundPending;
  private boolean allowed;
  private boolean fadeIn;
  private int pressIndex;
  private ImageSprite tileSprite;
  private boolean actionPending;
  private ImageSprite frameSprite;
  private boolean dealerTurn;
  private ImageSprite cursorSprite;
  private int actionType;
  private long lastRepeatTime;
  private long lastMoveTime;
  private ImageSprite bannerSprite;
  private ImageSprite resultSprite;
  private int cursorTimer;
  private ImageSprite iconSprite;
  private int[] playerPoints = new int[4];
  private int screenState = -10341;
  private int[][] playerHands;
  private int[] tileKindCounts;
  private int[] handTiles;
  private int[] handSorted;
  private int[] discardCounts;
  private int[] meldCounts;
  private int[] handSizes;
  private int[][] playerDiscards;
  private int[][] meldTiles;
  private int[] pairCounts;
  private int[] bonuses;
  private String[] playerNames;
  private boolean[] riichiFlags;
  private boolean[] callFlags;
  private int[] playerSeatIndex;
  private int[] bonusPoints;
  private int[] actionList;
  final String[] modeLabels;
  final String[] backLabels;
  final String[] ruleNames;
  private int fontHeight;
  private Thread gameThread;
  // タイマー（7本）: 有効フラグ・繰り返しフラグ・間隔・残り時間
  private boolean[] checkedFlags2;
  private boolean[] buttonDown2;
  private int[] indexBuffer;
  private int[] buttonWidths;
  private int lastTrackballDirection;
  private boolean[] menuSelected;
  private boolean[] menuFlagged;
  private long[] menuTimes;
  private int[] scoreRanks;
  private int[] playerScores;
  private boolean autoPlayFlag;
  private StringBuffer logBuffer;
  private StringBuffer textBuffer;
  private String lastMessage;
  private int cursorPos;
  private boolean[] buttonEnabled;
  private boolean[] buttonHidden;
  private boolean[] callEnabled;
  private boolean[] buttonPressed;
  private int[] buttonIdMap;
  private int[] pendingTypes;
  private int[] buttonX;
  private int[] buttonY;
  private int[] buttonWidth;
  private int[] buttonHeight;
  int[] keyMap;
  private int[] itemXs;
  private int[] itemYs;
  private int[] itemWidths;
  private int[] itemHeights;
  private int[] itemIds;
  private int[] itemTypes;
  private int[] itemValues;
  private int[] itemColors;
  private int[] itemStates;
  private boolean[] itemVisible;
  private boolean[] itemChecked;
  private StringBuffer[] itemTexts;
  private boolean[] buttonDown;
  private int[] buttonX2;
  private int[] buttonY2;
  private int[] buttonW;
  private int[] buttonH;
  private int[] buttonId;
  private int[] buttonColor;
  private String[] buttonText;
  private String[] buttonHint;
  private int[] timerKinds;
  private int[] calibrationDX;
  private int[] calibrationDY;
  final int[][] buttonPositions;
  private int[] eventQueue;
  private long[] eventTimes;
  private int[] cursorFrames;
  private boolean[] isRowReady;
  private int visibleRows;
  private String[] labelTexts;
  private SurfaceHolder surfaceHolder;
  private TouchTracker touchTracker;

  public MahjongView(Context context) {
    super(context);
    // Three players with up to 14 tiles each.
    playerHands = new int[3][14];
    tileKindCounts = new int[27];
    handTiles = new int[14];
    handSorted = new int[14];
    discardCounts = new int[3];
    meldCounts = new int[3];
    handSizes = new int[3];
    playerDiscards = new int[3][25];
    meldTiles = new int[14][4];
    pairCounts = new int[3];
    bonuses = new int[3];
    playerNames = new String[3];
    riichiFlags = new boolean[3];
    callFlags = new boolean[3];
    playerSeatIndex = new int[3];
    bonusPoints = new int[3];
    actionList = new int[10];
    modeLabels = new String[] { "ゲーム開始", "成績表示", "遊び方", "サイト" };
    backLabels = new String[] { "初めから", "続きから" };
    ruleNames = new String[] { "局を開始する", "保存してタイトル" };
    // Holds the platform API level. Level 5 and above takes the multi-touch path in onTouchEvent.
    fontHeight = Build.VERSION.SDK_INT;
    gameThread = null;
    checkedFlags2 = new boolean[7];
    buttonDown2 = new boolean[7];
    indexBuffer = new int[7];
    buttonWidths = new int[7];
    lastTrackballDirection = 0;
    menuSelected = new boolean[28];
    menuFlagged = new boolean[28];
    menuTimes = new long[28];
    scoreRanks = new int[3];
    playerScores = new int[3];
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
    buttonX = new int[4];
    buttonY = new int[4];
    buttonWidth = new int[4];
    buttonHeight = new int[4];
    keyMap = new int[] { 7, 1, 6, 20 };
    itemXs = new int[31];
    itemYs = new int[31];
    itemWidths = new int[31];
    itemHeights = new int[31];
    itemIds = new int[31];
    itemTypes = new int[31];
    itemValues = new int[31];
    itemColors = new int[31];
    itemStates = new int[31];
    itemVisible = new boolean[31];
    itemChecked = new boolean[31];
    itemTexts = new StringBuffer[31];
    buttonDown = new boolean[16];
    buttonX2 = new int[16];
    buttonY2 = new int[16];
    buttonW = new int[16];
    buttonH = new int[16];
    buttonId = new int[16];
    buttonColor = new int[16];
    buttonText = new String[16];
    buttonHint = new String[16];
    timerKinds = new int[7];
    calibrationDX = new int[9];
    calibrationDY = new int[9];
    // A 3x3 grid of points 80 apart.
    buttonPositions = new int[][] { { 40, 40 }, { 120, 40 }, { 200, 40 },
        { 40, 120 }, { 120, 120 }, { 200, 120 }, { 40, 200 }, { 120, 200 },
        { 200, 200 } };
    eventQueue = new int[50];
    eventTimes = new long[15];
    cursorFrames = new int[] { 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24 };
    isRowReady = new boolean[3];
    visibleRows = 8;
    labelTexts = new String[20];
    appContext = context;

    // SurfaceHolderの登録
    surfaceHolder = getHolder();
    surfaceHolder.addCallback(this);

    setFocusable(true);
    setFocusableInTouchMode(true);

    // マルチタッチ対応端末のみタッチ管理用インスタンスを生成
    if (fontHeight >= 5) {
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
    // Only gamepad and joystick key-ups are released to the game. Other sources rely on
    // heldKeyCode being cleared.
    if ((event.getSource() & 0x401) == 1025 || (event.getSource() & 0x1000010) == 16777232) {
      Log.i("MyTrace", "onKeyUp by Joystick key=" + keyCode);
      if (keyCode == 4) {
        joystickBackDown = false;
      }
      if (keyCode == 4 || keyCode == 23 && (event.getSource() & 0x401) == 1025) {
        keyCode = 97;
      }
      releaseKey(mapKeyToCommand(keyCode));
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
    if (fontHeight >= 5) {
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
        xs[i] = adjustForThresholdsA((int) xs[i]);
        ys[i] = adjustForThresholdsB((int) ys[i]);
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
    resetGame();
    buildActionList();
    if ((displayFlags & 0x10) != 0) {
      activity.applySetting(true);
    }
    loadImages();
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
      int selected = findSelectedMenuItem();
      if (selected != -1) {
        menuSelected[selected] = false;
        int slot = lookupSlot(selected);
        if (slot != -1 && phase == 0) {
          keyRendering = true;
          renderTile(0, slot);
          keyRendering = false;
        }
      }
      int flagged = findFlaggedMenuItem();
      if (flagged != -1) {
        menuFlagged[flagged] = false;
        keyRendering = true;
        renderTile(1, flagged);
        keyRendering = false;
      }

      if (backPending) {
        renderTile(3, 0);
        showExitScreen();
        backPending = false;
        boardDirty = true;
      }
      if (playRoundPending) {
        if (cursorIndex == 0) {
          renderTile(3, 0);
        }
        playRound();
        playRoundPending = false;
        boardDirty = true;
      }
      if (boardDirty || clearPending) {
        boardDirty = false;
        clearPending = false;
        renderTile(3, 0);
      }
      if (statusActionsPending) {
        statusActionsPending = false;
        flushStatusActions();
        flushMenuActions();
      }
      frameRedrawn = false;
      if (resetPending) {
        resetPending = false;
        resetAndSave();
      }
      if (keyResetPending) {
        keyResetPending = false;
        // The three key states change under the render lock inside one update.
        synchronized (Locks.render) {
          canvas.beginUpdate();
          setKeyState(4, false);
          setKeyState(5, false);
          setKeyState(6, false);
          canvas.endUpdate();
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
            renderTile(2, i);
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
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    Log.i("MyTrace", "surfaceDestroyed is called!");
    surfaceLost = true;
  }
}
