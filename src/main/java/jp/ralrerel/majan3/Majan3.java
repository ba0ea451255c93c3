package jp.ralrerel.majan3;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

/**
 * ゲームのActivity
 *
 * Ads are a plain stand-in here, no ad SDK: the banner and the interstitial are only flags, and
 * the rewarded video "loads" at once when the view asks for it and "plays to its end" on the
 * touch that dismisses it, so the reward path of the game runs.
 */
public class Majan3 extends Activity {
    public static volatile boolean isRunning;           // true の間ゲームスレッドは休止
    public static volatile boolean orientationPending;  // 画面向きの適用待ち
    public static volatile boolean orientationFixed;
    public static volatile boolean isEmulator;
    public static volatile boolean ignoreKeyboard;
    public static volatile boolean interstitialShowing;
    public static volatile boolean eventMode;
    public static volatile boolean alertEnabled;
    public static volatile boolean skipKeyFilter;

    public final Handler handler = new Handler(Looper.getMainLooper());

    // リワード動画（ビューと受け渡し）
    public volatile boolean movieRequested;
    public volatile boolean movieReady;
    public volatile boolean movieFailed;
    public volatile boolean moviePlaying;
    public volatile boolean overlayShown;   // 全画面広告の表示中

    private MahjongView view;

    // 広告の代用品の状態
    private volatile boolean adFree;
    private volatile boolean bannerVisible = true;
    private volatile boolean alertActive;
    private volatile Thread adThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new MahjongView(this);
        view.setMainActivity(this);
        setContentView(view);
        // 保存された表示モード（初回は端末から決める）の画面向きで始める
        applyOrientation(view.updateOrientation());
        startAdStandIn();
    }

    /** The manifest declares configChanges, so the view and its thread stay; nothing to redo. */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isRunning = true;
        view.stopMusic();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isRunning = false;
        applyDisplayFlags();
        resumeMusic();
    }

    @Override
    protected void onDestroy() {
        adThread = null;
        super.onDestroy();
    }

    /** BGMが読み込み済みなら再開（音量0なら止めたまま） */
    private void resumeMusic() {
        if (view.musicPlayer != null) {
            view.startMusic(true);
        }
    }

    /** 画面向きを適用し、待っているゲームスレッドを再開させる */
    public void applyOrientation(int displayMode) {
        if (displayMode == 1 || displayMode == -1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        orientationPending = false;
    }

    /** 画面スリープ設定：displayFlags の 0x1000 で画面を点けたままにする */
    public void applyDisplayFlags() {
        if ((view.displayFlags & 0x1000) != 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // ---- 広告（代用品）

    /** @param adFree 広告非表示の特典が有効ならtrue（バナーを消す） */
    public void updateAds(boolean adFree) {
        this.adFree = adFree;
        if (adFree) {
            bannerVisible = false;
        }
    }

    public void setAdVisible(boolean visible) {
        bannerVisible = visible && !adFree;
    }

    /** The stand-in interstitial is shown and closed again as soon as the main thread runs. */
    public void showInterstitial() {
        // 広告非表示の特典中は出さない
        if (adFree) {
            return;
        }
        interstitialShowing = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                interstitialShowing = false;
            }
        });
    }

    public void setAlertActive(boolean active) {
        alertActive = active;
    }

    /** 全画面広告を閉じる。再生中のリワード動画は最後まで再生されたことになり、特典を与える */
    public synchronized void dismissOverlay() {
        overlayShown = false;
        if (moviePlaying) {
            view.startTimer();
            moviePlaying = false;
            resumeMusic();
        }
    }

    /**
     * The view only sets fields, so a small thread watches them: a requested video is ready at
     * once, and a playing one covers the screen until a touch dismisses it.
     */
    private void startAdStandIn() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (adThread == Thread.currentThread()) {
                    pollAds();
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "ad-stand-in");
        t.setDaemon(true);
        adThread = t;
        t.start();
    }

    private synchronized void pollAds() {
        if (movieRequested) {
            movieRequested = false;
            movieReady = true;
        }
        if (moviePlaying) {
            overlayShown = true;
        }
    }
}
