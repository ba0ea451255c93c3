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
import java.util.function.BooleanSupplier;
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
    void key(int code) { press(code); waitMs(80); release(code); settle(); }

    void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    void tap(float x, float y) { touch(MotionEvent.ACTION_DOWN, x, y); waitMs(80); touch(MotionEvent.ACTION_UP, x, y); settle(); }

    void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 5; i++) { waitMs(30); touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5); }
        touch(MotionEvent.ACTION_UP, x2, y2); settle();
    }

    /** Waits until the condition holds, at most ms. */
    boolean waitFor(long ms, BooleanSupplier c) {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            waitMs(50);
        }
        return true;
    }

    /** Waits until the screen state is one of the given ones (at most ms) and the game waits for input there. */
    boolean waitState(long ms, int... states) {
        if (!waitFor(ms, () -> java.util.stream.IntStream.of(states).anyMatch(s -> s == state()))) return false;
        settle();
        return true;
    }

    /**
     * Waits (at most 5 s) until the game waits for input, as a person waits to see it answer: seen twice,
     * 50 ms apart. Fixed waits are not enough: the game takes the keys in its own loop, drops them while
     * input is held back after a turn or a dialog, and a loaded machine slows it down.
     */
    void settle() {
        long end = System.currentTimeMillis() + 5000;
        for (int n = 0; n < 2 && System.currentTimeMillis() < end; n = idle() ? n + 1 : 0) waitMs(50);
    }

    /**
     * The game thread sleeps between polls (in its loop, or in a dialog that polls the held keys), every
     * key press and release is taken, and in the loop input is not held back (inputLocked, phase).
     */
    private boolean idle() {
        Thread t = (Thread) field("gameThread");
        if (t == null) return true;
        StackTraceElement[] s = t.getStackTrace();
        int i = 0;
        while (i + 1 < s.length && !s[i].getClassName().equals(MahjongView.class.getName())) i++;
        if (i + 1 >= s.length || !s[i].getMethodName().equals("sleepQuietly")) return false;
        boolean loop = s[i + 1].getMethodName().equals("run");
        boolean[] pressed = (boolean[]) field("handMarked"), released = (boolean[]) field("calledFlags");
        long[] releasing = (long[]) field("timestamps");
        for (int k = 1; k < 28; k++) if (releasing[k] != 0 || loop && (pressed[k] || released[k])) return false;
        return !loop || !(Boolean) field("inputLocked") && (Integer) field("phase") == 0;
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

    /**
     * The Activity goes away, and with it the game thread, as when the process ends: a thread still
     * waiting for input in a dialog is stopped, so it cannot draw into the next game's screen.
     */
    @SuppressWarnings("deprecation")
    void close() {
        Thread game = (Thread) field("gameThread");
        setField("gameThread", null);
        controller.pause().stop().destroy();
        if (game == null) return;
        // paused, it would wait in waitForThreadEnd and run on into the next test's screen when that Activity resumes
        game.stop();
        try {
            game.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    String status() {
        int[] scores = (int[]) field("scores");
        return "state=" + state() + " cursor=" + field("cursorIndex") + " scores=" + scores[0] + "/" + scores[1] + "/" + scores[2]
                + " round=" + field("animFrame3") + " dealer=" + field("dealerSeat2");
    }
}
