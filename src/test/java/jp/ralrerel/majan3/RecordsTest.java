package jp.ralrerel.majan3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The records screen 成績表示 and the online ranking through the server stand-in (jobs 13, 14). */
public class RecordsTest extends GameTest {
    static final int DOWN = 20, ENTER = 66, BACK = 4, MENU = 82;

    int page() {
        return (Integer) d.field("rankingPage");
    }

    /** online, page 0 (best 10 and the net rank) with ｱｸｾｽ; offline, 次へ turns the pages 0, 1, 2, 0 and 戻る goes back. */
    @Test
    public void recordsPages() {
        start();
        d.key(DOWN);
        d.key(ENTER);
        assertEquals(3, d.state());
        assertFalse((Boolean) d.field("localRanking"));
        assertEquals("ｱｸｾｽ", d.field("logBuffer").toString());
        assertEquals(0, page());
        d.key(BACK);
        assertEquals(0, d.state());

        // the net is gone: the records keep to this phone and page on with 次へ
        System.clearProperty("http.proxyHost");
        try {
            d.key(ENTER);
            assertEquals(3, d.state());
            assertTrue((Boolean) d.field("localRanking"));
            assertEquals("次へ", d.field("logBuffer").toString());
            d.key(MENU);
            assertEquals(1, page());
            d.key(MENU);
            assertEquals(2, page());
            d.key(MENU);
            assertEquals(0, page());
            d.key(MENU);
            d.key(BACK);                    // 戻る from a later page goes to page 0 first
            assertEquals(0, page());
            assertEquals(3, d.state());
            d.key(BACK);
            assertEquals(0, d.state());
        } finally {
            System.setProperty("http.proxyHost", "127.0.0.1");
        }
    }

    /** a game ended on 強 registers its score at the server; 成績表示 then reads the rank back. */
    @Test
    public void scoreRegisteredAndRankRead() {
        start();
        d.key(ENTER);                       // ゲーム開始 (強 by default)
        assertEquals(4, d.state());
        // Playing the six hands takes too long: the last hand's standings are set as a person reaches them.
        d.setField("scores", new int[] {40000, 20000, 15000});
        d.setField("animFrame3", 6);
        d.setField("screenState", 34);
        d.key(ENTER);                       // 半荘終了, the top gets 20000
        assertEquals(40, d.state());
        d.key(BACK);
        assertEquals(41, d.state());
        d.key(BACK);                        // ありがと！: the record is kept and the score registered
        assertEquals(42, d.state());
        d.waitMs(500);
        d.key(ENTER);                       // a key other than 次へ only redraws the screen
        int[] best = (int[]) d.field("callValues");
        assertEquals(60000, best[0]);
        assertEquals(25000, best[1]);       // registered once, not once per redraw
        assertTrue((Integer) d.field("dealerCounter") > 0);
        d.key(BACK);
        assertEquals(0, d.state());

        d.key(DOWN);
        d.key(ENTER);                       // 成績表示 asks the server for the rank
        assertEquals(3, d.state());
        assertFalse((Boolean) d.field("localRanking"));
        assertTrue((Boolean) d.field("netRegistered"));
        assertEquals(1, d.field("netRank"));
        assertEquals(1, d.field("netCount"));
        assertEquals(60000, d.field("netBest"));
    }
}
