package jp.ralrerel.majan3;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the device's part for the start and the tests, and nothing more: starts Majan3, hands the
 * surface to the view with a screen size, delivers keys, taps, drags and waits (idling the main
 * looper meanwhile), and reads back what the game drew.
 */
class Device {
    final ActivityController<Majan3> controller;
    final Majan3 activity;
    final MahjongView view;

    final int shortSide, longSide;
    boolean landscape;

    /** A phone whose screen is width x height when held upright. */
    Device(int width, int height) {
        shortSide = Math.min(width, height);
        longSide = Math.max(width, height);
        // Robolectric plays no media; every data source is taken as a 60 s piece that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        setScreen(false);
        controller = Robolectric.buildActivity(Majan3.class).setup();
        activity = controller.get();
        view = (MahjongView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        followOrientation();
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, width(), height());
        }
    }

    int width() { return landscape ? longSide : shortSide; }

    int height() { return landscape ? shortSide : longSide; }

    private void setScreen(boolean land) {
        landscape = land;
        RuntimeEnvironment.setQualifiers("w" + width() + "dp-h" + height() + "dp-" + (land ? "land" : "port") + "-mdpi");
    }

    /** Turns the screen as the Activity asked, as a phone does: new configuration, new layout, new surface size. */
    void followOrientation() {
        int req = activity.getRequestedOrientation();
        boolean land = req == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        if (req == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED || land == landscape) return;
        setScreen(land);
        controller.configurationChange(activity.getResources().getConfiguration());
        view.getRootView().requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        if (view.getWidth() > 0) {
            for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
                c.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, width(), height());
            }
        }
    }

    void waitMs(long ms) {
        // Real time for the game thread; the main looper's clock is moved on by the same steps.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            followOrientation();
            try { Thread.sleep(5); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
    }

    void press(int code) { view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)); }

    void release(int code) { view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code)); }

    /** A key pressed and released, then time for the game to answer. */
    void key(int code) { press(code); waitMs(80); release(code); waitMs(300); }

    void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    void tap(float x, float y) { touch(MotionEvent.ACTION_DOWN, x, y); waitMs(80); touch(MotionEvent.ACTION_UP, x, y); waitMs(300); }

    void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 5; i++) { waitMs(30); touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5); }
        touch(MotionEvent.ACTION_UP, x2, y2); waitMs(300);
    }

    /** Waits until the screen state is one of the given ones, at most ms. */
    boolean waitState(long ms, int... states) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            int s = state();
            for (int st : states) if (s == st) return true;
            waitMs(50);
        }
        return false;
    }

    Object field(String name) {
        try {
            Field f = MahjongView.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(view);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    void setField(String name, Object value) {
        try {
            Field f = MahjongView.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(view, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    int state() { return (Integer) field("screenState"); }

    Bitmap frame() { return MahjongView.canvas == null ? null : MahjongView.canvas.getFrame(); }

    void shot(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The Activity goes away, and with it the game thread. */
    void close() {
        setField("gameThread", null);
        controller.pause().stop().destroy();
    }

    String status() {
        int[] scores = (int[]) field("scores");
        return "state=" + state() + " cursor=" + field("cursorIndex") + " scores=" + scores[0] + "/" + scores[1] + "/" + scores[2]
                + " round=" + field("animFrame3") + " dealer=" + field("dealerSeat2");
    }
}
