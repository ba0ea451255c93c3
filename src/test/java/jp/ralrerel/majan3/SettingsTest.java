package jp.ralrerel.majan3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.WindowManager;
import org.junit.Test;

/** The title's settings, the settings menu, screen position, touch calibration, music, and what is saved. */
public class SettingsTest extends GameTest {

    /** ♪N by its soft key, 背景色 by its button and *, 強さ&速度 by its button and #. */
    @Test
    public void titleSettings() {
        start();
        assertEquals(3, d.field("volumeLevel"));
        softKey1();
        assertEquals(4, d.field("volumeLevel"));
        // 背景色 緑 -> 青 by the button, -> 赤 by *
        tapAt(-82, 46);
        assertEquals(1, d.field("colorIndex"));
        d.key(KeyEvent.KEYCODE_STAR);
        assertEquals(2, d.field("colorIndex"));
        // 強3 -> 強4 by the button, -> 強5 by #, then round to 弱1
        tapAt(-34, 46);
        assertEquals((byte) 4, d.field("cpuSpeed"));
        d.key(KeyEvent.KEYCODE_POUND);
        assertEquals((byte) 5, d.field("cpuSpeed"));
        assertEquals(true, d.field("strongCpu"));
        d.key(KeyEvent.KEYCODE_POUND);
        assertEquals((byte) 1, d.field("cpuSpeed"));
        assertEquals(false, d.field("strongCpu"));
        // the new game's board is drawn in the chosen colour (赤)
        d.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(d.waitState(3000, 4));
        int c = pixelAt(d.frame(), 4, 4);
        assertTrue(Color.red(c) > Color.green(c) + 40 && Color.red(c) > Color.blue(c) + 40);
    }

    /** メニュー opens the settings; 時計表示, 画面スリープ, プライバシーポリシー, 広告非表示 act. */
    @Test
    public void settingsMenu() {
        start();
        int litBefore = litPixels(240, 0, 108, 14);
        openMenu();
        // landscape lists 時計表示 画面スリープ 画面位置 タッチ位置 広告非表示 プライバシーポリシー
        // (サブキー位置 only comes with the portrait sub keys)
        assertEquals(6, d.field("actionCount"));
        tapItem(0);
        assertEquals(1, (Integer) d.field("displayFlags") & 1);
        tapItem(2);
        assertEquals(0x1000, (Integer) d.field("displayFlags") & 0x1000);
        assertNotEquals(0, d.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        tapItem(6);
        Intent link = shadowOf(d.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://studio.example/privacy/", link.getDataString());
        // back closes the menu; the clock now shows in the right panel
        d.key(KeyEvent.KEYCODE_BACK);
        assertEquals(false, d.field("backBlocked2"));
        assertEquals(0, d.state());
        assertEquals(0, litBefore);
        assertTrue(d.waitFor(3000, () -> litPixels(240, 0, 108, 14) > 0));
        // 広告非表示 closes the menu and offers the video; いいえ (the default) returns
        openMenu();
        tapItem(5);
        assertEquals(false, d.field("backBlocked2"));
        assertEquals(true, d.field("playRoundPending"));
        d.key(KeyEvent.KEYCODE_ENTER);
        assertEquals(false, d.field("playRoundPending"));
        assertEquals(0, d.state());
    }

    /** 画面位置 opens state -10341; keys scale and move the board, 初期化 resets, 戻る returns. */
    @Test
    public void screenPosition() {
        start();
        float s0 = (Float) d.field("scale");
        int x0 = (Integer) d.field("offsetX");
        openMenu();
        tapItem(3);
        assertEquals(-10341, d.state());
        assertEquals(0, d.field("savedState"));
        d.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, d.field("configScale"));
        assertTrue((Float) d.field("scale") > s0);
        d.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        int step = 2 * (int) (float) (Float) d.field("scale");
        assertEquals(step, d.field("configPosX"));
        // the size is held to -12..12
        for (int i = 0; i < 14; i++) d.key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(-12, d.field("configScale"));
        // 初期化 puts size and left-right back
        softKey1();
        assertEquals(0, d.field("configScale"));
        assertEquals(0, d.field("configPosX"));
        assertEquals(s0, (Float) d.field("scale"), 0.0001f);
        d.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // 戻る: back on the title with the board moved
        softKey2();
        assertEquals(0, d.state());
        assertEquals(x0 + step, d.field("offsetX"));
    }

    /** タッチ位置 opens state -10340; nine taps make the correction, 決定 keeps it, 戻る does not. */
    @Test
    public void touchCalibration() {
        start();
        openMenu();
        tapItem(4);
        assertEquals(-10340, d.state());
        // a touch 40 off the target is not taken; 戻る leaves without a correction
        tapAt(80, 40);
        assertEquals(0, d.field("bonusCount"));
        tapAt(40, 40);
        assertEquals(1, d.field("bonusCount"));
        softKey2();
        assertEquals(0, d.state());
        assertArrayEquals(new int[3], (int[]) d.field("bonuses"));
        // all nine 20 left and 4 below their targets: x is held to 16
        openMenu();
        tapItem(4);
        assertEquals(0, d.field("bonusCount"));
        calibrate(-20, 4);
        assertEquals(9, d.field("bonusCount"));
        enterKey();
        assertEquals(0, d.state());
        assertArrayEquals(new int[] {-16, -16, -16}, (int[]) d.field("bonuses"));
        assertArrayEquals(new int[] {4, 4, 4}, (int[]) d.field("bonuses2"));
        // a touch 16 left of and 4 below (120, 40) now lands on it
        tapAt(120 - 16, 40 + 4);
        assertEquals(120, ((int[]) d.field("pairCounts"))[0]);
        assertEquals(40, ((int[]) d.field("playerCallCount"))[0]);
    }

    /** the music plays at the chosen volume, stops at ♪0, pauses with the Activity and stops on exit. */
    @Test
    public void musicFollowsVolumeAndStops() throws Exception {
        start();
        assertTrue(music().isPlaying());
        assertEquals(0.6f, shadowOf(music()).getLeftVolume(), 0.001f);
        softKey1();
        assertEquals(0.8f, shadowOf(music()).getLeftVolume(), 0.001f);
        softKey1();
        softKey1();
        assertEquals(0, d.field("volumeLevel"));
        assertNull(music());
        softKey1();
        assertTrue(music().isPlaying());
        assertEquals(0.2f, shadowOf(music()).getLeftVolume(), 0.001f);
        d.controller.pause();
        assertNull(music());
        d.controller.resume();
        assertTrue(music().isPlaying());
        // 終了: はい in the menu
        openMenu();
        tapAt(75, 209);
        assertTrue(d.waitState(2000, -4));
        assertNull(music());
    }

    /** a title setting, the screen position and the calibration are there after a restart. */
    @Test
    public void savedAfterRestart() {
        start();
        d.key(KeyEvent.KEYCODE_STAR);
        d.key(KeyEvent.KEYCODE_POUND);
        openMenu();
        tapItem(3);
        d.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        softKey2();
        int posX = (Integer) d.field("configPosX");
        assertNotEquals(0, posX);
        openMenu();
        tapItem(4);
        calibrate(-8, 4);
        enterKey();
        assertEquals(0, d.state());

        d.close();
        start();
        assertEquals(1, d.field("colorIndex"));
        assertEquals((byte) 4, d.field("cpuSpeed"));
        assertEquals(posX, d.field("configPosX"));
        assertArrayEquals(new int[] {-8, -8, -8}, (int[]) d.field("bonuses"));
        assertArrayEquals(new int[] {4, 4, 4}, (int[]) d.field("bonuses2"));
    }

    // ---- a person's touches, at the game's logical points (board 0..239, side panels left and right of it)

    private void tapAt(float x, float y) {
        float s = (Float) d.field("scale");
        float sx = (Integer) d.field("offsetX") + ((Integer) d.field("offsetX2") + x + 0.5f) * s;
        float sy = (Integer) d.field("offsetY") + ((Integer) d.field("offsetY2") + y + 2.5f) * s;
        d.tap(sx, sy);
    }

    private void softKey1() { tapAt(262, 72); }

    private void softKey2() { tapAt(262, 122); }

    private void enterKey() { tapAt(264, 182); }

    /** メニュー on the title: the settings above the exit question. */
    private void openMenu() {
        softKey2();
        assertEquals(true, d.field("backBlocked2"));
    }

    /** Taps the value button of the menu row that holds the given item. */
    private void tapItem(int action) {
        int[] list = (int[]) d.field("actionList");
        int row = 0;
        while (list[row] != action) row++;
        tapAt(168, 19 + 26 * row);
    }

    /** Touches each of the nine targets dx, dy away from its centre. */
    private void calibrate(int dx, int dy) {
        for (int[] t : (int[][]) d.field("buttonPositions")) tapAt(t[0] + dx, t[1] + dy);
    }

    /** The frame's pixel at the logical point. */
    private int pixelAt(Bitmap frame, float x, float y) {
        float s = (Float) d.field("scale");
        float sx = (Integer) d.field("offsetX") + ((Integer) d.field("offsetX2") + x) * s;
        float sy = (Integer) d.field("offsetY") + ((Integer) d.field("offsetY2") + y) * s;
        return frame.getPixel((int) sx, (int) sy);
    }

    /** Pixels brighter than 200 in all channels within the logical rectangle, looked at every half unit. */
    private int litPixels(int x, int y, int w, int h) {
        Bitmap frame = d.frame();
        int n = 0;
        for (float j = y; j < y + h; j += 0.5f) {
            for (float i = x; i < x + w; i += 0.5f) {
                int c = pixelAt(frame, i, j);
                if (Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200) n++;
            }
        }
        return n;
    }
}
