package jp.ralrerel.majan3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.Test;

/** Jobs 9–12 and 18: wins, the exhaustive draw, the round result, the end of the game, 保存してタイトル. */
public class ResultTest extends GameTest {
    static final int ENTER = 66, DOWN = 20, MENU = 82, BACK = 4, KEY_PEI = 32, KEY_WIN = 52;
    static final int EAST = 778, SOUTH = 1035, WEST = 1292, NORTH = 1549, WHITE = 1806, GREEN = 2063, RED = 2304;
    /** 1萬 9萬, 1～9筒 (33～41), 1～9索 (49～57). */
    static final int M1 = 17, M9 = 25;
    /** Hands that are neither complete nor ready (no pair, no run). */
    static final int[] JUNK1 = { M1, p(2), p(4), p(6), p(8), s(2), s(4), s(6), s(8), SOUTH, WEST, WHITE, GREEN };
    static final int[] JUNK2 = { M9, p(1), p(3), p(5), p(7), p(9), s(1), s(3), s(5), s(7), s(9), EAST, SOUTH };

    static int p(int rank) { return 32 + rank; }

    static int s(int rank) { return 48 + rank; }

    int scoreSum() {
        int[] sc = ints("scores");
        return sc[0] + sc[1] + sc[2];
    }

    void key(int code, int... expect) {
        d.key(code);
        assertTrue("state " + d.state() + " after key " + code, d.waitState(8000, expect));
    }

    /** From the title to the hand-start prompt (state 7) of a new game. */
    void newGame() {
        start();
        key(ENTER, 4);
        key(ENTER, 7);
    }

    /**
     * 局を開始する, then on the exchange screen (the deal is random) the hands are set to chosen ones
     * and the wall counts to match, with 東 as the dora indicator (the dora 南 is in no hand);
     * then 確定 without marks. The hand-start prompt and the exchange screen both wait for input.
     */
    void deal(int[] me, int[] cpu1, int[] cpu2) {
        key(ENTER, 10);
        int[] counts = ints("tileCounts");
        int[] dora = ints("countBuffer");
        Arrays.fill(counts, 0);
        Arrays.fill(dora, EMPTY);
        dora[0] = dora[1] = EAST;
        counts[kind(EAST)] = 2;
        placeHands(new int[][] { me, cpu1, cpu2 }, counts);
        key(MENU, 22);
    }

    /** Moves the cursor onto the tile and discards it. */
    void discard(int tile) {
        int i = 0;
        while (hands()[0][i] != tile) i++;
        cursorTo(i);
        d.key(ENTER);
    }

    /** 白 triplet and a 中 single wait: ron on 中 is 役牌 1飜 50符 (1600 for a non-dealer). */
    static final int[] READY_ON_RED = { WHITE, WHITE, WHITE, p(7), p(8), p(9), s(1), s(2), s(3), s(4), s(5), s(6), RED };

    /**
     * The player deals single tiles with 北 and 中; CPU 1 is ready on 中 (as the deal reports for such
     * a hand). The player sets 北 aside (so the first go-round is broken: no 人和) and discards 中: CPU 1
     * wins by ron (state 29).
     */
    void ronOnPlayersRed() {
        d.setField("dealerSeat2", 0);
        deal(new int[] { M1, p(2), p(4), p(6), p(8), s(2), s(4), s(6), s(8), EAST, WEST, GREEN, NORTH, RED }, READY_ON_RED, JUNK2);
        ((boolean[]) d.field("isRowReady"))[1] = true;
        ints("tileCounts")[kind(RED)] = 4;  // no other 中 comes from the wall
        key(KEY_PEI, 22);
        discard(RED);
        assertTrue(d.waitState(8000, 29));
        assertEquals(1, d.field("activePlayer"));
        assertEquals(false, d.field("autoDiscard"));
    }

    /** Yaku codes (low 12 bits) on the win screen. */
    int[] yaku() {
        int[] y = ints("discards");
        int n = 0;
        while (n < 14 && y[n] != 0) n++;
        int[] r = new int[n];
        for (int i = 0; i < n; i++) r[i] = y[i] & 0xfff;
        Arrays.sort(r);
        return r;
    }

    /** a tsumo (嶺上開花 after 北) by the dealer, then a ron with one honba; yaku, han, points, payments, the stick. */
    @Test
    public void winByTsumoAndByRon() {
        newGame();
        // the player deals; a riichi stick from an earlier hand lies on the table (both come by chance)
        d.setField("dealerSeat2", 0);
        d.setField("animX", 1);
        // ready on 5索/8索 (234筒 567筒 345索 67索 88索) and a 北
        deal(new int[] { p(2), p(3), p(4), p(5), p(6), p(7), s(3), s(4), s(5), s(6), s(7), s(8), s(8), NORTH }, JUNK1, JUNK2);
        // the wall holds only 5索 now, so the replacement draw after 北 completes the hand
        int[] counts = ints("tileCounts");
        Arrays.fill(counts, 4);
        counts[kind(s(5))] = 2;
        key(KEY_PEI, 22);
        assertEquals(1, ints("meldCounts")[0]);
        assertEquals(s(5), hands()[0][13]);
        key(KEY_WIN, 29);
        key(ENTER, 28);
        // 北 (ドラ 1), 門前清自摸和, 断么九, 平和, 嶺上開花: 5飜 満貫, the dealer's 12000, 6000 from each
        assertArrayEquals(new int[] { 0x102, 0x103, 0x104, 0x105, 0x109 }, yaku());
        assertEquals(5, d.field("animFrame2"));
        assertEquals(12000, d.field("animFrame"));
        assertArrayEquals(new int[] { 12000, -6000, -6000 }, ints("endPoints"));
        key(ENTER, 32);
        assertArrayEquals(new int[] { 37000, 19000, 19000 }, ints("scores"));
        key(ENTER, 33);
        key(ENTER, 34);
        key(ENTER, 7);
        // the dealer won: the same hand again with one honba; no riichi, so the stick stays
        assertEquals(0, d.field("dealerSeat2"));
        assertEquals(0, d.field("animFrame3"));
        assertEquals(1, d.field("animY"));
        assertEquals(1, d.field("animX"));

        ronOnPlayersRed();
        key(ENTER, 28);
        assertArrayEquals(new int[] { 0x106 }, yaku());
        assertEquals(1, d.field("animFrame2"));
        assertEquals(50, d.field("yakuCount"));
        assertEquals(1600, d.field("animFrame"));
        // the discarder pays alone, with 200 for the honba
        assertArrayEquals(new int[] { -1800, 1800, 0 }, ints("endPoints"));
        key(ENTER, 32);
        assertArrayEquals(new int[] { 35200, 20800, 19000 }, ints("scores"));
        assertEquals(1, d.field("animX"));
    }

    /** Ready on 9筒 alone: 234筒 567筒 9筒 345索 678索. */
    static final int[] READY_ON_P9 = { p(2), p(3), p(4), p(5), p(6), p(7), p(9), s(3), s(4), s(5), s(6), s(7), s(8) };

    /** The player deals, the hands are set, the wall is used up (as at the end of a long hand) and the player discards 中. */
    void drawWithLastDiscard(int[] mine, int[] cpu1) {
        d.setField("dealerSeat2", 0);
        int[] me = Arrays.copyOf(mine, 14);
        me[13] = RED;
        deal(me, cpu1, JUNK2);
        d.setField("turnCount", 0);
        discard(RED);
        assertTrue(d.waitState(8000, 30));
        key(ENTER, 31);
    }

    /** the wall runs out: 流局 (30), tenpai/noten (31): the ready dealer gets 2000, each other seat pays 1000; 連荘 with a honba. */
    @Test
    public void exhaustiveDrawWithNotenPayments() {
        newGame();
        drawWithLastDiscard(READY_ON_P9, JUNK1);
        assertArrayEquals(new boolean[] { true, false, false }, (boolean[]) d.field("isRowReady"));
        assertArrayEquals(new int[] { 2000, -1000, -1000 }, ints("endPoints"));
        key(ENTER, 32);
        assertArrayEquals(new int[] { 27000, 24000, 24000 }, ints("scores"));
        key(ENTER, 33);
        assertEquals(0, d.field("dealerSeat2"));
        assertEquals(0, d.field("animFrame3"));
        assertEquals(1, d.field("animY"));
    }

    /** A repaint as the run loop does it when the screen comes back (overlay, menu, surface). */
    void repaint() {
        d.setField("boardDirty", true);
        assertTrue(d.waitFor(3000, () -> !(Boolean) d.field("boardDirty")));
        d.settle();
    }

    /** the dealer is not ready in 東場: 親流れます, the next hand with the next dealer; repaints apply the result once. */
    @Test
    public void roundResultAppliedOnceThenNextHand() {
        newGame();
        drawWithLastDiscard(JUNK1, READY_ON_P9);
        assertArrayEquals(new int[] { -1000, 2000, -1000 }, ints("endPoints"));
        repaint();
        key(ENTER, 32);
        repaint();
        assertArrayEquals(new int[] { 24000, 27000, 24000 }, ints("scores"));
        assertEquals(1, d.field("animY"));
        key(ENTER, 33);
        repaint();
        repaint();
        assertEquals(1, d.field("dealerSeat2"));
        assertEquals(1, d.field("animFrame3"));
        assertEquals(1, d.field("animY"));
        assertEquals(75000, scoreSum());
        key(ENTER, 34);
        key(ENTER, 7);
        // 東二局: CPU 1 deals and plays first, then the player's turn (or a call prompt)
        key(ENTER, 10);
        d.key(MENU);
        assertTrue(d.waitState(15000, 22, 24));
        assertEquals(1, ints("discardCounts")[1]);
        assertEquals(0, d.field("appliedResultState"));
    }

    /** 南三局 ends with a non-dealer's win: 半荘終了 (40), the rank (41), ありがと (42) keeps the record once, the title. */
    @Test
    public void endOfGameRankAndRecord() {
        newGame();
        // the last hand with the standings that five hands gave (set: a whole game takes too long)
        d.setField("animFrame3", 5);
        System.arraycopy(new int[] { 50000, 15000, 10000 }, 0, ints("scores"), 0, 3);
        ronOnPlayersRed();
        key(ENTER, 28);
        key(ENTER, 32);
        key(ENTER, 33);
        assertEquals(6, d.field("animFrame3"));
        key(ENTER, 34);
        key(ENTER, 40);
        // 半荘終了: the top seat gets 20000
        assertArrayEquals(new int[] { 68400, 16600, 10000 }, ints("scores"));
        key(BACK, 41);
        assertEquals(1, d.field("playerRank"));
        int[] record = ints("callValues").clone();
        key(BACK, 42);
        int[] expect = new int[10];
        expect[0] = 68400;
        System.arraycopy(record, 0, expect, 1, 9);
        assertArrayEquals(expect, ints("callValues"));
        // a key other than 次へ draws the screen again: the record is kept once
        key(ENTER, 42);
        assertArrayEquals(expect, ints("callValues"));
        key(BACK, 0);
        assertEquals(false, d.field("flagStart"));
    }

    /** 保存してタイトル in the middle of a game; after a restart 続きから brings back scores, hand, dealer, honba, sticks. */
    @Test
    public void saveToTitleAndResumeAfterRestart() {
        newGame();
        // the standings after some hands (set: playing them takes too long)
        System.arraycopy(new int[] { 31000, 21000, 22000 }, 0, ints("scores"), 0, 3);
        d.setField("animFrame3", 2);
        d.setField("dealerSeat2", 2);
        d.setField("animY", 1);
        d.setField("animX", 1);
        key(DOWN, 7);
        key(ENTER, 0);
        d.close();
        start();
        key(ENTER, 1);
        assertEquals(1, d.field("bonusCount2"));  // the cursor on 続きから
        key(ENTER, 7);
        assertArrayEquals(new int[] { 31000, 21000, 22000 }, ints("scores"));
        assertEquals(2, d.field("animFrame3"));
        assertEquals(2, d.field("dealerSeat2"));
        assertEquals(1, d.field("animY"));
        assertEquals(1, d.field("animX"));
        assertEquals(false, d.field("flagStart"));
        key(ENTER, 10);
    }

    // ---- the scoring rules the jobs rest on, through the game's own methods (the game waits on the title)

    Object call(String name, Object... args) throws Exception {
        for (Method m : MahjongView.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(d.view, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Points of a complete hand (the last tile is the winning one), as the win screen gets them: yaku in
     * discards, han in animFrame2, fu in yakuCount. Seat 0, 東場, dora 南 (indicator 東), mid-hand.
     */
    int points(boolean open, boolean dealer, int riichi, boolean ippatsu, boolean tsumo, int... hand) throws Exception {
        d.setField("turnCount", 30);
        d.setField("discardedFlag", true);
        d.setField("activePlayer", 0);
        ints("meldCounts")[0] = 0;
        int[] dora = { EAST, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY };
        call("setGameParams", open, dealer, riichi, ippatsu, tsumo, false, false, 14, dora, EAST, dealer ? EAST : SOUTH, hand[13]);
        return (Integer) call("evaluateHand", hand.clone(), ints("discards"), ints("buttonState"));
    }

    void assertScore(String what, int han, int fu, int pts, int[] yaku, int got) {
        assertArrayEquals(what, yaku, yaku());
        assertEquals(what + " han", han, d.field("animFrame2"));
        if (fu > 0) assertEquals(what + " fu", fu, d.field("yakuCount"));
        assertEquals(what + " points", pts, got);
    }

    /** Yaku (riichi, tsumo, tanyao, pinfu, yakuhai, chanta, chiitoitsu, kokushi, 喰い断), fu, points and the limits. */
    @Test
    public void yakuFuAndPoints() throws Exception {
        start();
        int[] tanyaoPinfu = { p(2), p(3), p(4), p(5), p(6), p(7), s(3), s(4), s(5), s(6), s(7), s(8), s(8), s(5) };
        assertScore("tsumo tanyao pinfu", 3, 20, 2600, new int[] { 0x103, 0x104, 0x105 }, points(false, false, 0, false, true, tanyaoPinfu));
        assertScore("ron tanyao pinfu", 2, 30, 2000, new int[] { 0x104, 0x105 }, points(false, false, 0, false, false, tanyaoPinfu));
        assertScore("riichi ron", 3, 30, 3900, new int[] { 0x100, 0x104, 0x105 }, points(false, false, 1, false, false, tanyaoPinfu));
        assertScore("dealer riichi ron", 3, 30, 5800, new int[] { 0x100, 0x104, 0x105 }, points(false, true, 1, false, false, tanyaoPinfu));
        int[] white = { WHITE, WHITE, WHITE, p(7), p(8), p(9), s(1), s(2), s(3), s(4), s(5), s(6), RED, RED };
        // 30 + 白 concealed 8 + 中 pair 2 + single wait 2 = 42 → 50符
        assertScore("white ron", 1, 50, 1600, new int[] { 0x106 }, points(false, false, 0, false, false, white));
        // 20 + tsumo 2 + 8 + 2 + 2 = 34 → 40符
        assertScore("white tsumo", 2, 40, 2600, new int[] { 0x103, 0x106 }, points(false, false, 0, false, true, white));
        // 4飜 40符 is 満貫
        assertScore("riichi ippatsu tsumo white", 4, 40, 8000, new int[] { 0x100, 0x101, 0x103, 0x106 }, points(false, false, 1, true, true, white));
        int[] chanta = { M1, M1, M1, p(1), p(2), p(3), s(1), s(2), s(3), WHITE, WHITE, WHITE, GREEN, GREEN };
        assertScore("chanta white", 3, 50, 6400, new int[] { 0x106, 0x204 }, points(false, false, 0, false, false, chanta));
        int[] pairs = { p(1), p(1), p(3), p(3), p(6), p(6), s(2), s(2), s(6), s(6), EAST, EAST, RED, RED };
        assertScore("chiitoitsu", 2, 25, 1600, new int[] { 0x20A }, points(false, false, 0, false, false, pairs));
        int[] orphans = { M1, M9, p(1), p(9), s(1), s(9), EAST, SOUTH, WEST, NORTH, WHITE, WHITE, GREEN, RED };
        assertScore("kokushi", 13, 0, 32000, new int[] { 0xA02 }, points(false, false, 0, false, true, orphans));
        orphans[11] = RED;
        orphans[13] = WHITE;
        assertScore("kokushi on the pair: 13 waits", 26, 0, 64000, new int[] { 0xB03 }, points(false, false, 0, false, true, orphans));
        // 喰い断: 555筒 called (pon), single wait on 7索: 20 + 2 + 2 → 30符
        int pon = p(5) | 0x2000;
        int[] open = { p(2), p(3), p(4), p(6), p(7), p(8), s(3), s(4), s(5), s(7), pon, pon, pon, s(7) };
        assertScore("open tanyao", 1, 30, 1000, new int[] { 0x104 }, points(true, false, 0, false, false, open));
        // no yaku: nothing to score
        int[] none = { M1, M1, M1, p(2), p(3), p(4), s(3), s(4), s(5), s(6), s(7), s(8), p(9), p(9) };
        assertEquals(0, points(false, false, 0, false, false, none));
    }

    /** The payments on the win screen (drawResults): ron, tsumo by the dealer and by a child, honba, the sticks. */
    int[] pay(int winner, int from, int dealer, boolean tsumo, int value, int honba, int sticks, boolean riichi, int round) throws Exception {
        d.setField("activePlayer", winner);
        d.setField("actionStep", from);
        d.setField("dealerSeat2", dealer);
        d.setField("autoDiscard", tsumo);
        d.setField("animFrame", value);
        d.setField("animY", honba);
        d.setField("animX", sticks);
        d.setField("animFrame3", round);
        ints("handFlags")[winner] = riichi ? 1 : 0;
        Arrays.fill(ints("handSizes"), 14);
        Arrays.fill(ints("endPoints"), 0);
        call("drawResults");
        return ints("endPoints").clone();
    }

    /** Payments, honba and riichi sticks; the tenpai/noten payments and who deals next after a draw. */
    @Test
    public void paymentsSticksAndNoten() throws Exception {
        start();
        // ron: the discarder pays alone, 200 a honba
        assertArrayEquals(new int[] { 4300, 0, -4300 }, pay(0, 2, 1, false, 3900, 2, 0, false, 0));
        // the dealer's tsumo: half each, rounded up to 100 (7700 → 3900 each), 100 a honba from each
        assertArrayEquals(new int[] { -4000, 8000, -4000 }, pay(1, 1, 1, true, 7700, 1, 0, false, 0));
        // a child's tsumo: the dealer pays twice the other (8000 → 2700 and 5400)
        assertArrayEquals(new int[] { 8100, -2700, -5400 }, pay(0, 0, 2, true, 8000, 0, 0, false, 0));
        // riichi sticks go to a winner who declared riichi, and are then cleared
        assertArrayEquals(new int[] { 0, 3900, -1900 }, pay(1, 2, 0, false, 1900, 0, 2, true, 1));
        assertEquals(true, d.field("canUndo"));
        // without riichi they stay on the table ...
        assertArrayEquals(new int[] { 0, 1900, -1900 }, pay(1, 2, 0, false, 1900, 0, 2, false, 1));
        assertEquals(false, d.field("canUndo"));
        // ... except in the last hand (南三局), where the winner takes them with or without riichi, once
        assertArrayEquals(new int[] { 0, 3900, -1900 }, pay(1, 2, 0, false, 1900, 0, 2, false, 5));
        assertArrayEquals(new int[] { 0, 3900, -1900 }, pay(1, 2, 0, false, 1900, 0, 2, true, 5));
        // the scores change only when the point changes are shown (state 32)
        assertArrayEquals(new int[3], ints("scores"));

        // the exhaustive draw (settleExhaustiveDraw): 2000 in all from the noten seats to the ready ones
        int[][] h = hands();
        int[] sizes = ints("handSizes");
        boolean[][] cases = { { true, false, false }, { true, true, false }, { false, false, false }, { true, true, true } };
        int[][] expect = { { 2000, -1000, -1000 }, { 1000, 1000, -2000 }, { 0, 0, 0 }, { 0, 0, 0 } };
        d.setField("dealerSeat2", 0);
        d.setField("animFrame3", 0);
        for (int c = 0; c < cases.length; c++) {
            for (int i = 0; i < 3; i++) {
                Arrays.fill(h[i], EMPTY);
                System.arraycopy(cases[c][i] ? READY_ON_P9 : JUNK1, 0, h[i], 0, 13);
                sizes[i] = 14;
            }
            call("settleExhaustiveDraw");
            assertArrayEquals("tenpai " + Arrays.toString(cases[c]), expect[c], ints("endPoints"));
        }
        // the dealer (seat 0) is ready: 連荘; not ready in 東場: the deal passes; in 南場: 連荘
        assertEquals(false, d.field("flagChain"));
        System.arraycopy(JUNK1, 0, h[0], 0, 13);
        call("settleExhaustiveDraw");
        assertEquals(true, d.field("flagChain"));
        d.setField("animFrame3", 3);
        call("settleExhaustiveDraw");
        assertEquals(false, d.field("flagChain"));

        // nobody ready in 東場: no points change, so 33 follows 31 at once; the draw still adds its
        // honba, the deal passes, and each once however often the screen is drawn
        d.setField("animFrame3", 0);
        d.setField("animY", 0);
        d.setField("appliedResultState", 0);
        System.arraycopy(JUNK1, 0, h[1], 0, 13);
        System.arraycopy(JUNK1, 0, h[2], 0, 13);
        call("settleExhaustiveDraw");
        d.setField("screenState", 31);
        call("handleKey", 1);
        assertEquals(33, d.state());
        call("drawRoundResult");
        call("drawRoundResult");
        assertEquals(1, d.field("animY"));
        assertEquals(1, d.field("animFrame3"));
        assertEquals(1, d.field("dealerSeat2"));
    }
}
