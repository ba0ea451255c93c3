package jp.ralrerel.majan3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;

/** The title menu, the help pages, the links and the exit (jobs 2, 15, 16, 19). */
public class TitleTest extends GameTest {
    static final int UP = 19, DOWN = 20, LEFT = 21, RIGHT = 22, ENTER = 66, BACK = 4, MENU = 82;

    /** A point of the 240x240 board on the 480x800 phone, which shows the board 1.75 times at (190, 30). */
    void tapBoard(int x, int y) {
        d.tap(190 + x * 1.75f, 30 + y * 1.75f);
    }

    /** Soft key 2 (終了/メニュー/戻る) on the right-hand panel. */
    void tapSoftKey2() {
        d.tap(648, 240);
    }

    int menuCursor() {
        return (Integer) d.field("bonusCount1");
    }

    /** The address of the next page the game sent to the browser (waiting up to 3 s for it), or null. */
    String nextLink() {
        for (int t = 0; t < 60; t++) {
            Intent i = shadowOf(d.activity).getNextStartedActivity();
            if (i != null) {
                assertEquals(Intent.ACTION_VIEW, i.getAction());
                return i.getDataString();
            }
            d.waitMs(50);
        }
        return null;
    }

    /** No page was sent to the browser within half a second. */
    void assertNoLink() {
        d.waitMs(500);
        assertNull(shadowOf(d.activity).getNextStartedActivity());
    }

    /** A key held until the modal exit question (which reads held keys) has seen it. */
    void hold(int code, String field, Object value) {
        d.press(code);
        d.waitFor(3000, () -> value.equals(d.field(field)));
        d.release(code);
        d.settle();
    }

    /** the cursor moves and wraps by keys, and each of the four items is chosen by key or by tap. */
    @Test
    public void titleMenuMovesAndSelects() {
        start();
        assertEquals(0, menuCursor());
        d.key(DOWN);
        d.key(DOWN);
        d.key(DOWN);
        assertEquals(3, menuCursor());
        d.key(DOWN);
        assertEquals(0, menuCursor());
        d.key(UP);
        assertEquals(3, menuCursor());
        d.key(ENTER);                       // サイト
        assertEquals("http://apps.example/", nextLink());
        assertEquals(0, d.state());

        d.key(UP);
        d.key(ENTER);                       // 遊び方
        assertEquals(2, d.state());
        d.key(BACK);
        assertEquals(0, d.state());
        // back from the help's grey arrows the rows are drawn blue again, not grey
        int row = d.frame().getPixel(310, 256);
        assertTrue(Integer.toHexString(row), (row & 0xff) > ((row >> 16) & 0xff) + 40);

        tapBoard(120, 148);                 // 成績表示 by touch
        assertEquals(1, menuCursor());
        assertEquals(3, d.state());
        tapBoard(120, 100);                 // a tap on the records page goes back
        assertEquals(0, d.state());

        tapBoard(120, 130);                 // ゲーム開始: no saved game, so the new game starts
        assertEquals(4, d.state());
        assertNoLink();
    }

    /** all 8 pages forward and back, wrapping, by keys and by the arrows; the link only on the last page. */
    @Test
    public void helpPagesAndTheirLink() {
        start();
        d.key(DOWN);
        d.key(DOWN);
        d.key(ENTER);
        assertEquals(2, d.state());
        assertEquals(8, d.field("helpPageCount"));
        for (int page = 1; page < 8; page++) {
            assertEquals(page, d.field("helpPage"));
            d.key(page % 2 == 0 ? ENTER : RIGHT);
        }
        assertEquals(8, d.field("helpPage"));
        assertEquals("ｱｸｾｽ", d.field("logBuffer").toString());
        d.key(MENU);
        assertEquals("http://apps.example/app/Majan.phtml", nextLink());
        d.key(RIGHT);
        assertEquals(1, d.field("helpPage"));
        d.key(LEFT);
        assertEquals(8, d.field("helpPage"));
        d.key(LEFT);
        assertEquals(7, d.field("helpPage"));
        assertEquals("", d.field("logBuffer").toString());
        d.key(MENU);                        // no link before the last page
        assertNoLink();
        tapBoard(40, 17);                   // ← arrow
        assertEquals(6, d.field("helpPage"));
        tapBoard(200, 17);                  // → arrow
        assertEquals(7, d.field("helpPage"));
        d.key(BACK);
        assertEquals(0, d.state());
    }

    /** the site, the online ranking, the privacy policy and the notice open in the browser. */
    @Test
    public void linksOpenTheBrowser() {
        start();
        d.key(UP);
        d.key(ENTER);                       // サイト
        assertEquals("http://apps.example/", nextLink());

        d.key(UP);
        d.key(UP);
        d.key(ENTER);                       // 成績表示, then ｱｸｾｽ
        assertEquals(3, d.state());
        d.key(MENU);
        assertEquals("http://apps.example/app/Majan3/netbest.php?app=Majan3", nextLink());
        d.key(BACK);
        assertEquals(0, d.state());

        tapSoftKey2();                      // メニュー: the settings items above the exit question
        assertTrue((Boolean) d.field("backBlocked2"));
        d.tap(483, 288);                    // プライバシーポリシー 確認する
        assertEquals("https://studio.example/privacy/", nextLink());
        hold(BACK, "backBlocked", false);

        // The ミニお知らせ shows from the third launch on; two launches are skipped by the counter.
        d.setField("bestScore", 3);
        d.key(DOWN);
        assertTrue((Boolean) d.field("alertVisible"));
        String[] texts = (String[]) d.field("labelTexts");
        String link = texts[(Integer) d.field("messageIndex") + 1];
        assertNotEquals("", link);
        tapBoard(20, 12);
        assertEquals(link, nextLink());
        assertNoLink();                     // one tap opens it once, and the notice closes
        assertFalse((Boolean) d.field("alertVisible"));
        assertEquals(0, d.state());
    }

    /** back asks first (いいえ stays), メニュー asks with the settings, はい shows the notice, back ends the Activity. */
    @Test
    public void exitAsksShowsNoticeAndEnds() {
        start();
        hold(BACK, "backBlocked", true);
        assertFalse((Boolean) d.field("backBlocked2"));
        assertFalse((Boolean) d.field("yesSelected"));
        hold(ENTER, "backBlocked", false);  // いいえ is preselected
        assertEquals(0, d.state());
        assertFalse(d.activity.isFinishing());

        // the notice has a link from the 8th launch on (its text is chosen by the launch count)
        d.setField("bestRounds", 5);
        tapSoftKey2();                      // メニュー
        assertTrue((Boolean) d.field("backBlocked2"));
        hold(LEFT, "yesSelected", true);      // はい
        d.press(ENTER);
        assertTrue(d.waitState(3000, -4));
        d.release(ENTER);
        d.settle();
        assertEquals("終了", d.field("textBuffer").toString());
        assertEquals("ｱｸｾｽ", d.field("logBuffer").toString());
        d.key(MENU);                        // the notice's link
        assertEquals(((String[]) d.field("labelTexts"))[1], nextLink());
        assertFalse(d.activity.isFinishing());
        d.key(BACK);                        // 終了
        assertTrue(d.activity.isFinishing());
    }
}
