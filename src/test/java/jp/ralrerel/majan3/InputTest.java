package jp.ralrerel.majan3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.util.function.BooleanSupplier;
import org.junit.Test;

/** keys, gamepad, trackball and two fingers at once. */
public class InputTest extends GameTest {

    int cursor() { return (Integer) d.field("bonusCount1"); }

    int held() { return (Integer) d.field("backCounter"); }

    void waitFor(String what, BooleanSupplier c) { assertTrue(what, d.waitFor(5000, c)); }

    void title() {
        waitFor("title", () -> d.state() == 0 && ButtonsTest.idx(d, 5) >= 0 && !(Boolean) d.field("backBlocked"));
    }

    /** A key from a device of the given source, pressed and let go. */
    void key(int source, int code) {
        long t = SystemClock.uptimeMillis();
        d.view.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0, 0, 1, 0, 0, source));
        d.waitMs(80);
        d.view.dispatchKeyEvent(new KeyEvent(t, t + 80, KeyEvent.ACTION_UP, code, 0, 0, 1, 0, 0, source));
        d.settle();
    }

    void trackball(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        e.setSource(InputDevice.SOURCE_TRACKBALL);
        d.view.dispatchTrackballEvent(e);
        e.recycle();
        d.settle();
    }

    /** A touch event with the fingers ids at the screen points pts (action with its pointer index). */
    void fingers(int action, int[] ids, float[]... pts) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = ids[i];
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = pts[i][0];
            pc[i].y = pts[i][1];
        }
        MotionEvent e = MotionEvent.obtain(t, t, action, ids.length, pp, pc, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        d.view.dispatchTouchEvent(e);
        e.recycle();
        d.waitMs(100);
    }

    static int second(int action) { return action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT); }

    /**
     * the menu key (the ♪ soft key); a gamepad's cross keys, B (select) and A (back), its centre
     * key before any B and its other keys after one reach nothing; a trackball's roll moves, its press selects.
     * (The cross keys, enter and back of a keyboard: TitleTest.)
     */
    @Test
    public void menuKeyGamepadAndTrackball() {
        start();
        title();
        int volume = (Integer) d.field("volumeLevel");
        d.key(KeyEvent.KEYCODE_MENU);
        assertEquals(volume + 1, d.field("volumeLevel"));

        key(InputDevice.SOURCE_GAMEPAD, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, cursor());
        key(InputDevice.SOURCE_GAMEPAD, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(0, d.state());
        key(InputDevice.SOURCE_GAMEPAD, KeyEvent.KEYCODE_BUTTON_B);
        assertTrue(d.waitState(3000, 3));
        key(InputDevice.SOURCE_GAMEPAD, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(d.waitState(3000, 0));
        title();
        key(InputDevice.SOURCE_GAMEPAD, KeyEvent.KEYCODE_ENTER);
        assertEquals(0, d.state());
        key(InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_DPAD, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(2, cursor());

        trackball(MotionEvent.ACTION_MOVE, 0f, -1f);
        assertEquals(1, cursor());
        trackball(MotionEvent.ACTION_DOWN, 0f, 0f);
        trackball(MotionEvent.ACTION_UP, 0f, 0f);
        assertTrue(d.waitState(3000, 3));
    }

    /** Two fingers: each holds its own button; the second keeps working after the first is lifted. */
    @Test
    public void twoFingersHoldTwoButtons() {
        start();
        title();
        float[] down = ButtonsTest.center(d, 1), left = ButtonsTest.center(d, 2), right = ButtonsTest.center(d, 3);
        // finger 0 on 下 (key 3), finger 1 on 右 (key 5)
        fingers(MotionEvent.ACTION_DOWN, new int[] { 0 }, down);
        fingers(second(MotionEvent.ACTION_POINTER_DOWN), new int[] { 0, 1 }, down, right);
        assertEquals((1 << 3) | (1 << 5), held());
        // finger 0 lifts: only 右 stays held
        fingers(MotionEvent.ACTION_POINTER_UP, new int[] { 0, 1 }, down, right);
        assertEquals(1 << 5, held());
        // finger 1 slides from 右 to 左
        fingers(MotionEvent.ACTION_MOVE, new int[] { 1 }, left);
        assertEquals(1 << 4, held());
        fingers(MotionEvent.ACTION_UP, new int[] { 1 }, left);
        assertEquals(0, held());
    }
}
