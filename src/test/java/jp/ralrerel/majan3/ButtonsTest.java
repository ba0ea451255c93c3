package jp.ralrerel.majan3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import java.util.function.BooleanSupplier;
import org.junit.Test;

/** Jobs 23 (on-screen buttons), 24 (portrait / landscape) and 26 (ads and the ad-free reward). */
public class ButtonsTest extends GameTest {

    static int idx(Device d, int id) {
        int[] ids = (int[]) d.field("itemIds");
        int n = (Integer) d.field("cursor");
        for (int i = 0; i < n; i++) if (ids[i] == id) return i;
        return -1;
    }

    /** The screen point in the middle of button id. */
    static float[] center(Device d, int id) {
        int i = idx(d, id);
        float cx = ((int[]) d.field("itemXs"))[i] + ((int[]) d.field("itemWidths"))[i] / 2f;
        float cy = ((int[]) d.field("itemYs"))[i] + ((int[]) d.field("itemHeights"))[i] / 2f;
        float s = (Float) d.field("scale");
        return new float[] { (Integer) d.field("offsetX") + cx * s, (Integer) d.field("offsetY") + (cy + 2) * s };
    }

    int idx(int id) { return idx(d, id); }

    boolean shown(int id) {
        int i = idx(id);
        return i >= 0 && ((boolean[]) d.field("tileFlipped"))[i];
    }

    String label(int id) {
        return ((StringBuffer[]) d.field("itemTexts"))[idx(id)].toString();
    }

    int x(int id) { return ((int[]) d.field("itemXs"))[idx(id)]; }

    int y(int id) { return ((int[]) d.field("itemYs"))[idx(id)]; }

    int flags() { return (Integer) d.field("displayFlags"); }

    /** The title, once its buttons are drawn. */
    void title() {
        waitFor("title buttons", () -> shown(20) && shown(5));
    }

    /** A finger on the middle of button id, as the screen shows it. */
    void tapButton(int id) {
        assertTrue("button " + id + " shown", shown(id));
        float[] c = center(d, id);
        d.tap(c[0], c[1]);
    }

    /** A finger on board point (x, y). */
    void tapBoard(int x, int y) {
        float s = (Float) d.field("scale");
        d.tap((Integer) d.field("offsetX") + (x + (Integer) d.field("offsetX2")) * s,
                (Integer) d.field("offsetY") + (y + (Integer) d.field("offsetY2") + 2) * s);
    }

    /** The settings menu row whose action is the given one (5 広告非表示). */
    void tapSetting(int action) {
        int[] list = (int[]) d.field("actionList");
        int[] ids = (int[]) d.field("buttonId");
        for (int i = 0; i < (Integer) d.field("actionCount"); i++) {
            if (list[i] != action) continue;
            for (int k = 0; k < (Integer) d.field("currentMenuId"); k++) {
                if (ids[k] == i + 7) {
                    tapBoard(((int[]) d.field("buttonX2"))[k] + 20, ((int[]) d.field("buttonY2"))[k] + 8);
                    return;
                }
            }
        }
        throw new AssertionError("no settings row " + action);
    }

    void waitFor(String what, BooleanSupplier c) { assertTrue(what, d.waitFor(8000, c)); }

    /** Waits for the re-layout that a button started (onOrientationChanged) to end. */
    void relayout(int id) {
        tapButton(id);
        waitFor("relayout", () -> !(Boolean) d.field("chiFlag") && !(Boolean) d.field("fadeOut"));
        d.waitMs(200);
        waitFor("relayout", () -> !(Boolean) d.field("fadeOut"));
    }

    /** No two shown buttons cover the same place (the cross pad's arms meet at its corners). */
    void assertNoOverlap() {
        int n = (Integer) d.field("cursor");
        int[] ids = (int[]) d.field("itemIds");
        int[] xs = (int[]) d.field("itemXs"), ys = (int[]) d.field("itemYs");
        int[] ws = (int[]) d.field("itemWidths"), hs = (int[]) d.field("itemHeights");
        boolean[] on = (boolean[]) d.field("tileFlipped");
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                if (!on[i] || !on[j] || ids[i] < 4 && ids[j] < 4) continue;
                boolean apart = xs[i] + ws[i] <= xs[j] || xs[j] + ws[j] <= xs[i] || ys[i] + hs[i] <= ys[j] || ys[j] + hs[j] <= ys[i];
                assertTrue("buttons " + ids[i] + " and " + ids[j] + " overlap", apart);
            }
        }
    }

    /** Landscape's cross pad (AndYUp/Down/Left/Right): no arm's picture covers the middle of another, where its word sits. */
    void assertPadWordsShow() {
        ImageSprite[] arms = { (ImageSprite) d.field("backgroundImage"), (ImageSprite) d.field("buttonDownSprite"),
                (ImageSprite) d.field("buttonImage"), (ImageSprite) d.field("buttonUpSprite") };
        for (int a = 0; a < 4; a++) {
            int cx = x(a) + arms[a].getWidth() / 2, cy = y(a) + arms[a].getHeight() / 4;
            for (int b = 0; b < 4; b++) {
                boolean covered = b != a && x(b) <= cx && cx < x(b) + arms[b].getWidth() && y(b) <= cy && cy < y(b) + arms[b].getHeight() / 2;
                assertFalse("pad arm " + a + "'s word under arm " + b, covered);
            }
        }
    }

    /** the buttons of each layout are where they can be touched, and a tap reaches its handler. */
    @Test
    public void onScreenButtonsInEachLayout() {
        start();
        title();
        // 横画面：左の帯に 背景色・強さ&速度 と 画面向き、十字キー
        assertEquals("横画面\n 表示", label(20));
        assertEquals("背景色", label(7));
        assertNoOverlap();
        assertPadWordsShow();
        int strength = (Byte) d.field("cpuSpeed");
        tapButton(8);
        assertNotEquals(strength, (int) (Byte) d.field("cpuSpeed"));

        // 縦画面の1列配置：画面向き・ボタン配置・左右入替が 7～10 の場所に出る
        relayout(20);
        assertTrue((Boolean) d.field("isLandscape"));
        assertTrue(shown(19));
        assertTrue(shown(16));
        assertFalse(shown(9));
        assertNoOverlap();

        // ボタン配置：大きい十字キーの配置、そのボタンで操作できる
        relayout(19);
        assertEquals(0x400, flags() & 0x400);
        assertEquals(56, x(4));
        assertNoOverlap();
        tapButton(1);
        assertEquals(1, d.field("bonusCount1"));
        relayout(19);
        assertEquals(0, flags() & 0x400);

        // 左右入替：パッドとボタンが左右に入れ替わる
        int x5 = x(5);
        relayout(16);
        assertEquals(x5 - 140, x(5));
        assertNoOverlap();

        // 10キーのある機種（起動時に updateOrientation が決める）：ボタン配置の場所に「10キー操作へ」
        d.setField("autoMode", true);
        relayout(19);
        assertFalse(shown(19));
        assertEquals("10キー\n操作へ", label(18));
        // キー操作へ：キー操作の配置（盤面の下に 5・6 と行動ボタン）
        relayout(18);
        assertTrue((Boolean) d.field("flagRonOk"));
        assertEquals(" キー\n操作へ", label(18));
        assertTrue(shown(9));
        assertNoOverlap();
        relayout(18);
        assertFalse((Boolean) d.field("flagRonOk"));
    }

    /** A short portrait screen: the small layout, where button 15 swaps the two soft keys. */
    @Test
    public void smallPortraitLayoutSwapsSoftKeys() throws Exception {
        MahjongView.canvas = null;
        java.lang.reflect.Field music = MusicPlayer.class.getDeclaredField("instance");
        music.setAccessible(true);
        music.set(null, null);
        d = new Device(480, 720);
        assertTrue(d.waitState(8000, 0));
        title();
        relayout(20);
        assertTrue((Boolean) d.field("canWin"));
        assertFalse((Boolean) d.field("flagTwin"));
        assertNoOverlap();
        int left = x(5), right = x(6);
        assertTrue(left < right);
        relayout(15);
        assertEquals(0x40, flags() & 0x40);
        assertEquals(right, x(5));
        assertEquals(left, x(6));
    }

    /** the orientation button turns the screen (landscape → portrait → auto → landscape) and the game goes on. */
    @Test
    public void orientationButtonTurnsTheScreen() {
        start();
        title();
        assertTrue(d.landscape);
        relayout(20);
        assertEquals(2, d.field("displayMode"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, d.activity.getRequestedOrientation());
        assertFalse(d.landscape);
        assertEquals(480, d.frame().getWidth());
        assertEquals("縦画面\n 表示", label(20));
        // same screen, another mode: the Activity is asked (applyOrientation) and the thread goes on after it
        relayout(20);
        assertEquals(6, d.field("displayMode"));
        assertFalse(Majan3.orientationPending);
        assertEquals(" 自動\n 回転", label(20));
        relayout(20);
        assertEquals(1, d.field("displayMode"));
        assertTrue(d.landscape);
        assertEquals(800, d.frame().getWidth());
        assertFalse((Boolean) d.field("isLandscape"));
        // the title answers in the new layout
        d.key(KeyEvent.KEYCODE_ENTER);
        waitFor("game", () -> d.state() != 0);
    }

    /** the interstitial; 広告非表示: the video, the ad-free time and its message. (The clock: SettingsTest.) */
    @Test
    public void interstitialAndRewardedVideo() throws Exception {
        start();
        title();
        // the interstitial between the end of a game and the title (set: a whole game takes too long);
        // the stand-in closes it and the title follows
        d.setField("screenState", 42);
        d.key(KeyEvent.KEYCODE_BACK);
        assertTrue(d.waitState(3000, 0));
        assertTrue((Long) d.field("lastAdTime") > 0);
        assertFalse(Majan3.interstitialShowing);
        title();

        tapButton(6);
        waitFor("settings menu", () -> (Boolean) d.field("backBlocked2"));
        tapSetting(5);
        // 動画を見ますか？ → はい
        waitFor("question", () -> (Boolean) d.field("backBlocked") && !(Boolean) d.field("backBlocked2"));
        d.key(KeyEvent.KEYCODE_DPAD_LEFT);
        d.key(KeyEvent.KEYCODE_ENTER);
        waitFor("video plays", () -> d.activity.overlayShown);
        assertEquals(0, flags() & 0x10);
        // the touch that closes the video: it has played to its end
        d.tap(400, 240);
        waitFor("reward", () -> (flags() & 0x10) != 0);
        long left = ((long[]) d.field("eventTimes"))[0] - System.currentTimeMillis();
        assertTrue(left > 19 * 3600000L && left <= 20 * 3600000L);
        java.lang.reflect.Field banner = Majan3.class.getDeclaredField("bannerVisible");
        banner.setAccessible(true);
        assertFalse((Boolean) banner.get(d.activity));
        // 「20時間、広告が非表示になりました」を閉じてタイトルへ
        d.waitMs(500);
        assertEquals(false, d.field("adHidden"));
        d.key(KeyEvent.KEYCODE_ENTER);
        assertEquals(0, d.state());
    }
}
