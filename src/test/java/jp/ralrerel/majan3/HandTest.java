package jp.ralrerel.majan3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/** Jobs 3–8: a new game, the deal and exchange, the turns, calls and riichi, played from the start. */
public class HandTest extends GameTest {
    static final int ENTER = 66, UP = 19, DOWN = 20, MENU = 82, BACK = 4;
    /** The action keys: D ペー, F リーチ (ポン on the call prompt), Z カン. */
    static final int KEY_PEI = 32, KEY_RIICHI = 34, KEY_KAN = 54;
    static final int EAST = 778, WEST = 1292, NORTH = 1549, RED = 2304;

    /** A tile of the suit (1 萬子, 2 筒子, 3 索子) and rank. */
    static int t(int suit, int rank) {
        return suit << 4 | rank;
    }

    /** From the title to the hand-start prompt (state 7) as a new game. */
    void toHandStart() {
        start();
        d.key(ENTER);
        assertEquals(4, d.state());
        d.key(ENTER);
        assertEquals(7, d.state());
    }

    /**
     * Starts a hand with the dealer and the given hands (at most 14 tiles each for
     * the player, 13 for the CPUs). Being dealer and a chosen deal are what a person reaches by
     * chance; they are set here on the start prompt and the exchange screen, both waiting for input.
     * A chosen wall (tileCounts) holds only the given tiles.
     */
    void deal(int dealer, int[] me, int[] cpu1, int[] cpu2, int... wall) {
        toHandStart();
        d.setField("dealerSeat2", dealer);
        d.key(ENTER);
        assertEquals(10, d.state());
        int[] counts = ints("tileCounts");
        Arrays.fill(counts, 0);
        placeHands(new int[][] { me, cpu1, cpu2 }, counts);
        for (int c : ints("countBuffer")) if (c != EMPTY) counts[kind(c)]++;
        if (wall.length > 0) {
            realWall = counts.clone();
            Arrays.fill(counts, 4);
            for (int c : wall) counts[kind(c)]--;
            chosenWall = counts.clone();
        }
        d.key(MENU);  // 確定 without marks
        toMyTurn();
    }

    /** Waits for the player's turn, passing (見送り) on call prompts that chance brings. */
    void toMyTurn() {
        while (true) {
            assertTrue(d.waitState(10000, 22, 24));
            if (d.state() == 22) return;
            d.key(ENTER);
        }
    }

    /** The wall's own counts while a chosen one is in place, and the chosen counts. */
    int[] realWall, chosenWall;

    /** Leaves only n copies of one tile in the wall (tileCounts), so the next draws are that tile. */
    void wallOnly(int code, int n) {
        wallOpen();
        int[] counts = ints("tileCounts");
        realWall = counts.clone();
        Arrays.fill(counts, 4);
        counts[kind(code)] = 4 - n;
        chosenWall = counts.clone();
    }

    /** Puts the wall back, less the tiles drawn meanwhile. */
    void wallOpen() {
        if (realWall == null) return;
        int[] counts = ints("tileCounts");
        for (int k = 0; k < counts.length; k++) counts[k] = realWall[k] + counts[k] - chosenWall[k];
        realWall = null;
    }

    /** Tiles that are not the empty marker in a row. */
    static int count(int[] row) {
        int n = 0;
        for (int c : row) if (c != EMPTY) n++;
        return n;
    }

    /** Screen x of the middle of hand slot i (board 240 px scaled 1.75 from x 190 on an 800x480 screen). */
    static float slotX(int i) {
        return 190 + 1.75f * (16 * i + 16);
    }

    static final float HAND_Y = 420;

    /**
     * Every tile taken from the wall is somewhere: in a hand, a river, the dora indicators or the
     * 北 set aside. A closed kan (0x1000) keeps three of its four tiles; a pon (0x2000) holds the
     * claimed tile that its river still shows.
     */
    void assertTilesAccountedFor() {
        int out = 0;
        int[] counts = ints("tileCounts");
        for (int k = 0; k < counts.length; k++) out += counts[k] + (realWall == null ? 0 : realWall[k] - chosenWall[k]);
        int seen = count(ints("countBuffer"));
        for (int s = 0; s < 3; s++) {
            int closedKan = 0, pon = 0;
            for (int c : hands()[s]) {
                if ((c & 0x1000) != 0) closedKan++;
                if ((c & 0x2000) != 0) pon++;
            }
            seen += count(hands()[s]) + ints("discardCounts")[s] + ints("meldCounts")[s] + closedKan / 3 - pon / 3;
        }
        assertEquals(out, seen);
    }

    /** ゲーム開始 → the new-game screen → 局を開始する; saved, 続きから and 初めから. */
    @Test
    public void newGameContinueAndStart() {
        toHandStart();
        int[] scores = ints("scores");
        assertEquals("25000 each", 75000, scores[0] + scores[1] + scores[2]);
        assertEquals(25000, scores[0]);
        d.key(DOWN);
        d.key(ENTER);  // 保存してタイトル
        assertEquals(0, d.state());
        d.key(ENTER);  // ゲーム開始 with a saved game: the continue prompt, cursor on 続きから
        assertEquals(1, d.state());
        d.key(UP);
        d.key(ENTER);  // 初めから
        assertEquals(4, d.state());
        d.key(ENTER);
        d.key(DOWN);
        d.key(ENTER);
        d.key(ENTER);
        assertEquals(1, d.state());
        d.key(ENTER);  // 続きから
        assertEquals(7, d.state());
        d.key(ENTER);  // 局を開始する: the deal, then the exchange screen
        assertEquals(10, d.state());
        assertEquals(54, d.field("turnCount"));
    }

    /** the deal, marking tiles by key and touch, 全戻, and the exchange (確定). */
    @Test
    public void dealAndExchange() {
        toHandStart();
        d.key(ENTER);
        assertEquals(10, d.state());
        boolean dealer = (Integer) d.field("dealerSeat2") == 0;
        assertEquals(dealer ? 14 : 13, count(hands()[0]));
        assertEquals(13, count(hands()[1]));
        assertEquals(13, count(hands()[2]));
        assertTilesAccountedFor();
        int[] marks = ints("handTiles2");
        cursorTo(12);
        d.key(ENTER);  // mark slot 12
        cursorTo(11);
        d.key(ENTER);
        d.key(ENTER);  // slot 11 marked and unmarked again
        assertEquals(-1, marks[12]);
        assertTrue(marks[11] != -1);
        d.key(BACK);   // 全戻
        assertEquals(hands()[0][12], marks[12]);
        d.tap(slotX(2), HAND_Y);  // a tap marks the touched tile
        d.tap(slotX(5), HAND_Y);
        assertEquals(-1, marks[2]);
        assertEquals(-1, marks[5]);
        int[] kept = hands()[0].clone();
        kept[2] = kept[5] = EMPTY;
        d.key(MENU);   // 確定: the two marked tiles go back and two are drawn
        toMyTurn();
        int[] now = hands()[0].clone();
        for (int c : kept) {
            if (c == EMPTY) continue;
            boolean found = false;
            for (int i = 0; i < 14 && !found; i++) if (now[i] == c) { now[i] = -2; found = true; }
            assertTrue("kept tile " + c, found);
        }
        assertTilesAccountedFor();
    }

    static final int[] NO_PAIRS = { t(1, 1), t(1, 9), t(2, 1), t(2, 3), t(2, 5), t(2, 7), t(2, 9), t(3, 2), t(3, 4), t(3, 6), t(3, 8), EAST, 1035, 1806 };
    /** CPU hands far from ready, with no honor in common (so that no CPU pons the other's honor). */
    static final int[] FAR = { t(2, 2), t(2, 4), t(2, 6), t(2, 8), t(3, 1), t(3, 3), t(3, 5), t(3, 7), t(3, 9), EAST, 1035, WEST, 2063 };
    static final int[] FAR2 = { t(2, 2), t(2, 4), t(2, 6), t(2, 8), t(3, 1), t(3, 3), t(3, 5), t(3, 7), t(3, 9), t(1, 1), t(1, 9), 1806, RED };

    /** the player discards by key (cursor, 決定) and by a tap on the hand; the next draw comes. */
    @Test
    public void playerDiscardsByKeyAndTouch() {
        deal(0, NO_PAIRS, FAR, FAR2);
        assertEquals(13, d.field("handCursor"));
        int tile = hands()[0][12];
        cursorTo(12);
        d.key(ENTER);
        assertEquals(tile, ((int[][]) d.field("waitTiles"))[0][0]);
        toMyTurn();
        assertEquals(14, count(hands()[0]));
        tile = hands()[0][2];
        d.tap(slotX(2), HAND_Y);
        assertEquals(2, ints("discardCounts")[0]);
        assertEquals(tile, ((int[][]) d.field("waitTiles"))[0][1]);
        toMyTurn();
        assertEquals(14, count(hands()[0]));
        assertTilesAccountedFor();
    }

    /**
     * A wall for the tests that count turns: two each of tiles that no CPU holds and the player holds one of at
     * most (and keeps: it lets go only its draws), no 北: no call, win or 北 can come by chance.
     */
    static final int[] QUIET_WALL = { t(2, 1), t(2, 1), t(2, 3), t(2, 3), t(2, 5), t(2, 5), t(2, 7), t(2, 7), t(2, 9), t(2, 9), t(3, 2), t(3, 2), t(3, 4), t(3, 4) };

    /** with a CPU dealer both CPU seats draw and discard by themselves before the player's draw. */
    @Test
    public void cpuSeatsDrawAndDiscard() {
        deal(1, Arrays.copyOf(NO_PAIRS, 13), FAR, FAR2, QUIET_WALL);
        for (int round = 1; round <= 2; round++) {
            int[] n = ints("discardCounts");
            assertEquals(round, n[1]);
            assertEquals(round, n[2]);
            assertEquals(13, count(hands()[1]));
            assertEquals(13, count(hands()[2]));
            assertTilesAccountedFor();
            d.key(ENTER);
            toMyTurn();
        }
    }

    /** 北 set aside with its replacement, closed kan, pon and kan on discards through the call prompt, added kan. */
    @Test
    public void callsPonKanAndNorth() {
        int[] me = { EAST, EAST, EAST, WEST, WEST, WEST, NORTH, RED, RED, RED, RED, t(2, 1), t(2, 2), t(2, 3) };
        int[] cpu = { t(2, 2), t(2, 3), t(2, 4), t(2, 6), t(2, 7), t(2, 8), t(3, 2), t(3, 3), t(3, 5), t(3, 6), t(3, 7), t(1, 1), t(1, 9) };
        deal(0, me, cpu, cpu);
        int[] h = hands()[0];
        int[] sizes = ints("handSizes");
        // The draws come from the wall (tileCounts); it is set to hold only the tile each step needs.
        wallOnly(t(1, 9), 4);
        d.key(KEY_PEI);                          // ペー: 北 aside, replacement draw
        assertTrue(d.waitState(3000, 22));
        assertEquals(1, ints("meldCounts")[0]);
        assertEquals(t(1, 9), h[13]);
        for (int c : h) assertTrue(c != NORTH);
        wallOnly(t(3, 5), 4);
        d.key(KEY_KAN);                          // カン: closed kan of 中
        assertTrue(d.waitState(3000, 22));
        assertEquals(11, sizes[0]);
        assertEquals(t(3, 5), h[10]);
        assertEquals(0x1000 | RED, h[13] & 0xffff);
        wallOnly(EAST, 1);                       // the next CPU draws the last 東 and lets it go
        d.key(ENTER);
        assertTrue(d.waitState(8000, 24));
        wallOpen();
        d.key(KEY_RIICHI);                       // ポン on the prompt
        assertTrue(d.waitState(3000, 22));
        assertEquals(8, sizes[0]);
        assertEquals(true, d.field("handOpened"));
        int pon = 0;
        for (int c : h) if ((c & 0xffff) == (0x2000 | EAST)) pon++;
        assertEquals(3, pon);
        wallOnly(WEST, 1);
        d.tap(slotX(3), HAND_Y);                 // discard 3筒 by touch; the CPU lets the last 西 go
        assertTrue(d.waitState(8000, 24));
        wallOnly(NORTH, 2);                      // the kan's dora indicator and its replacement are 北
        d.key(KEY_KAN);                          // カン on the prompt: open kan of 西
        assertTrue(d.waitState(3000, 22));
        assertEquals(5, sizes[0]);
        assertEquals(NORTH, h[4]);
        wallOpen();
        assertEquals("no ペー in the turn of a call", false, d.field("canPei"));
        d.key(KEY_PEI);
        assertEquals(NORTH, h[4]);
        assertEquals(1, ints("meldCounts")[0]);
        d.key(ENTER);
        toMyTurn();
        d.key(KEY_KAN);                          // カン: the 東 in hand added to the pon
        assertTrue(d.waitState(3000, 22));
        int added = 0;
        for (int c : h) if ((c & 0xffff) == (0x8000 | EAST)) added++;
        assertEquals(3, added);
        assertEquals(5, sizes[0]);
        assertEquals("one dora indicator per kan", 5, count(ints("countBuffer")));
    }

    /** riichi on a tenpai hand: the stick is paid, the discard laid sideways, the later draws go out by themselves. */
    @Test
    public void riichi() {
        // waits 6索/8索, which no CPU holds or draws
        int[] me = { t(2, 1), t(2, 2), t(2, 3), t(2, 4), t(2, 5), t(2, 6), t(2, 7), t(2, 8), t(2, 9), t(3, 6), t(3, 6), t(3, 8), t(3, 8), WEST };
        deal(0, me, FAR, FAR2, QUIET_WALL);
        d.setField("turnCount", 7);  // a late riichi, so that the wall runs out soon
        d.key(KEY_RIICHI);           // one tile keeps the hand tenpai (西): riichi with it at once
        int[][] rivers = (int[][]) d.field("waitTiles");
        assertEquals(WEST | 0x200000, rivers[0][0]);
        assertTrue(ints("handFlags")[0] >= 1);
        assertEquals(24000, ints("scores")[0]);
        assertEquals(1, d.field("animX"));
        // no more input: the draws go out by themselves until the wall is empty
        assertTrue(d.waitState(15000, 30));
        assertEquals(3, ints("discardCounts")[0]);
        int[] kept = Arrays.copyOf(me, 13);
        Arrays.sort(kept);
        assertEquals(Arrays.toString(kept), Arrays.toString(Arrays.copyOf(hands()[0], 13)));
    }

    // ---- the rules these jobs rest on (the game's own methods, called at the title) ----

    Object call(String name, Object... args) {
        try {
            for (java.lang.reflect.Method m : MahjongView.class.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(d.view, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException(name);
    }

    /** A 14-slot hand: the tiles sorted, the last one (the draw or the discard) in the last used slot. */
    static int[] row(int... c) {
        int[] r = new int[14];
        Arrays.fill(r, EMPTY);
        System.arraycopy(c, 0, r, 0, c.length);
        Arrays.sort(r, 0, c.length - 1);
        return r;
    }

    /** The evaluation context as the game sets it for seat 0 (open hand or not, own draw or a discard). */
    void context(boolean open, int size, boolean ownDraw) {
        call("setGameParams", open, true, 0, false, ownDraw, false, false, size, ints("countBuffer"), EAST, EAST, 0);
    }

    boolean tenpai(int... c) {
        context(false, 14, true);
        return (Boolean) call("checkTenpai", row(c), c.length - 1);
    }

    boolean wins(boolean ownDraw, int[] river, int... c) {
        context(false, 14, ownDraw);
        return (Boolean) call("hasWinningHand", row(c), river);
    }

    static final int[] PIN_RUNS = { t(2, 1), t(2, 2), t(2, 3), t(2, 4), t(2, 5), t(2, 6), t(2, 7), t(2, 8), t(2, 9) };

    static int[] with(int[] a, int... b) {
        int[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Tenpai and wait detection, complete hands, furiten, riichi candidates. */
    @Test
    public void waitsAndCompleteHands() {
        start();
        // 13 tiles and the slot the wait goes into
        assertTrue("ryanmen", tenpai(with(PIN_RUNS, EAST, EAST, t(3, 2), t(3, 3), EMPTY)));
        assertTrue("penchan", tenpai(with(PIN_RUNS, EAST, EAST, t(3, 1), t(3, 2), EMPTY)));
        assertTrue("kanchan", tenpai(with(PIN_RUNS, EAST, EAST, t(3, 7), t(3, 9), EMPTY)));
        assertTrue("tanki on 9萬", tenpai(with(PIN_RUNS, EAST, EAST, EAST, t(1, 9), EMPTY)));
        assertTrue("北 as a plain pair", tenpai(with(PIN_RUNS, NORTH, NORTH, t(3, 2), t(3, 3), EMPTY)));
        assertTrue("seven pairs", tenpai(t(2, 1), t(2, 1), t(2, 2), t(2, 2), t(2, 3), t(2, 3), t(3, 4), t(3, 4), t(3, 5), t(3, 5), t(3, 6), t(3, 6), EAST, EMPTY));
        assertTrue("thirteen orphans", tenpai(t(1, 1), t(1, 9), t(2, 1), t(2, 9), t(3, 1), t(3, 9), EAST, 1035, WEST, NORTH, 1806, 2063, RED, EMPTY));
        assertTrue("not tenpai: waiting on a fifth 中", !tenpai(with(PIN_RUNS, RED, RED, RED, RED, EMPTY)));
        assertTrue("not tenpai: one away", !tenpai(with(PIN_RUNS, EAST, EAST, t(3, 2), t(3, 5), EMPTY)));
        int[] none = row(EMPTY);
        int[] complete = with(PIN_RUNS, t(3, 5), t(3, 5), t(3, 2), t(3, 3), t(3, 4));
        assertTrue("tsumo", wins(true, none, complete));
        assertTrue("ron", wins(false, none, complete));
        assertTrue("one tile short", !wins(true, none, with(PIN_RUNS, t(3, 5), t(3, 5), t(3, 2), t(3, 3), t(3, 6))));
        assertTrue("furiten: the other wait (1索) is in the own river", !wins(false, row(t(3, 1), EMPTY), complete));
        assertTrue("four of a kind are not two pairs", !wins(true, none, t(2, 1), t(2, 1), t(2, 1), t(3, 3), t(3, 3), t(3, 4), t(3, 4), t(3, 5), t(3, 5), EAST, EAST, WEST, WEST, t(2, 1)));
        // riichi candidates: the discards that keep the closed hand tenpai
        int[][] out = new int[14][4];
        context(false, 14, true);
        assertEquals(3, call("findRiichiDiscards", row(with(PIN_RUNS, t(3, 2), t(3, 3), t(3, 4), t(3, 5), t(3, 9))), out));
        context(true, 14, true);
        assertEquals("no riichi on an open hand", 0, call("findRiichiDiscards", row(with(PIN_RUNS, t(3, 2), t(3, 3), t(3, 4), t(3, 5), t(3, 9))), out));
    }

    /** The finders behind the call prompt and the action keys: pon, the three kinds of kan, 北. */
    @Test
    public void meldCandidates() {
        start();
        int[][] out = new int[14][4];
        int[] hand = row(t(2, 1), t(2, 2), EAST, EAST, t(3, 1), t(3, 2), t(3, 3), t(3, 4), t(3, 5), t(3, 6), t(3, 7), t(3, 8), t(3, 9), EAST);
        context(false, 14, false);
        assertEquals("pon on a discard", 1, call("findPonCandidates", hand, out));
        assertEquals(EAST, hand[out[0][0]]);
        assertEquals(EAST, hand[out[0][1]]);
        assertEquals("no kan with a pair", 0, call("findMeldCandidates", hand, out, false));
        hand[13] = t(2, 5);
        assertEquals("no pon on a single", 0, call("findPonCandidates", hand, out));
        hand = row(t(2, 1), EAST, EAST, EAST, t(3, 1), t(3, 2), t(3, 3), t(3, 4), t(3, 5), t(3, 6), t(3, 7), t(3, 8), t(3, 9), EAST);
        assertEquals("open kan on a discard", 1, call("findMeldCandidates", hand, out, false));
        assertEquals(-1, out[0][3]);
        context(false, 14, true);
        assertEquals("closed kan with the draw", 1, call("findMeldCandidates", hand, out, true));
        assertEquals(13, out[0][3]);
        hand = row(t(2, 1), t(2, 1), t(2, 1), t(2, 1), EAST, EAST, EAST, EAST, t(3, 3), t(3, 4), t(3, 5), t(3, 6), t(3, 7), t(3, 8));
        assertEquals("two closed kans", 2, call("findMeldCandidates", hand, out, false));
        int pon = 0x08000000 | 0x2000 | EAST;
        hand = new int[] { t(2, 1), t(2, 2), t(2, 3), t(3, 1), t(3, 2), t(3, 3), t(3, 4), t(3, 5), t(3, 6), t(3, 7), EAST, pon, pon, pon };
        context(true, 11, true);
        assertEquals("added kan", 1, call("findMeldCandidates", hand, out, false));
        assertEquals(10, out[0][0]);
        hand = row(t(2, 1), NORTH, NORTH, t(3, 1), t(3, 2), t(3, 3), t(3, 4), t(3, 5), t(3, 6), t(3, 7), t(3, 8), t(3, 9), EAST, NORTH);
        context(false, 14, true);
        assertEquals("every 北 can be set aside", 3, call("findNorthTiles", hand, out));
        // a weak CPU (弱) lets a pon on its pair of 白 go, and the last slot of its hand is empty again
        d.setField("allowKan", false);
        System.arraycopy(row(with(Arrays.copyOf(FAR, 11), 1806, 1806, EMPTY)), 0, hands()[2], 0, 14);
        ints("handSizes")[2] = 14;
        assertEquals(false, call("tryCpuPon", 2, 1806));
        assertEquals(EMPTY, hands()[2][13]);
    }

    /** 北 after riichi is offered only when it is the draw; not after a pon. */
    @Test
    public void northAfterRiichiAndCalls() {
        start();
        int[][] h = hands();
        int[] riichiHand = row(with(PIN_RUNS, EAST, EAST, t(3, 2), t(3, 3), NORTH));
        System.arraycopy(riichiHand, 0, h[0], 0, 14);
        ints("handSizes")[0] = 14;
        ints("handFlags")[0] = 1;
        d.setField("turnCount", 30);
        call("updateRonState");
        assertEquals("riichi, 北 drawn: ペー", true, d.field("canPei"));
        h[0][13] = t(3, 9);
        call("updateRonState");
        assertEquals("riichi, another draw: no ペー", false, d.field("canPei"));
        ints("handFlags")[0] = 0;
        h[0][13] = NORTH;
        call("updateRonState");
        assertEquals(true, d.field("canPei"));
        d.setField("flagBlink", true);  // just called
        call("updateRonState");
        assertEquals("no ペー in the turn of a call", false, d.field("canPei"));
    }

    /** A ron let go on the prompt leaves the player furiten until the own next discard. */
    @Test
    public void passedRonIsFuritenUntilOwnDiscard() {
        int[] me = with(PIN_RUNS, t(3, 2), t(3, 3), t(3, 4), RED, t(1, 9));
        int[] cpu1 = { t(2, 1), t(2, 2), t(2, 3), t(2, 4), t(2, 5), t(2, 6), t(3, 2), t(3, 3), t(3, 4), t(3, 6), t(3, 7), 1035, 1035 };
        int[] cpu2 = { t(2, 1), t(2, 2), t(2, 3), t(2, 4), t(2, 5), t(2, 6), t(3, 2), t(3, 3), t(3, 4), t(3, 6), t(3, 7), WEST, RED };
        deal(0, me, cpu1, cpu2);
        wallOnly(RED, 1);             // the next CPU draws 中 and lets it go (the player waits on 中)
        d.tap(slotX(0), HAND_Y);      // discard 9萬
        assertTrue(d.waitState(8000, 24));
        assertEquals(true, d.field("canRon"));
        wallOnly(WEST, 2);            // the other CPU draws 西 and lets its 中 go too
        d.key(UP);                    // from ロン to 見送り
        d.key(ENTER);
        assertTrue(d.waitState(8000, 22, 24));
        assertEquals(RED, ((int[][]) d.field("waitTiles"))[2][0] & 0xfffff);
        assertEquals("no second ron prompt for 中", 22, d.state());
    }
}
