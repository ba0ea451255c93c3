package jp.ralrerel.majan3;

import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.Test;

/** scratch probe (t4 helper), deleted after use */
public class HandProbe extends GameTest {
    static final int E = 0x800000, EAST = 778, SOUTH = 1035, WEST = 1292, NORTH = 1549, WHITE = 1806, GREEN = 2063, RED = 2304;
    static int t(int s, int r) { return s << 4 | r; }
    static int p(int r) { return t(2, r); }
    static int s(int r) { return t(3, r); }

    Object call(String name, Object... args) throws Exception {
        for (Method m : MahjongView.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(d.view, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int[] h(int... c) {
        int[] r = new int[14];
        Arrays.fill(r, E);
        System.arraycopy(c, 0, r, 0, c.length);
        return r;
    }

    void params(boolean open, int size, int last, boolean tsumo) throws Exception {
        call("setGameParams", open, true, 0, false, tsumo, false, false, size, new int[] { p(1), E, E, E, E, E }, EAST, EAST, last);
    }

    void tenpai(String label, int... c) throws Exception {
        int[] hand = h(c);
        Arrays.sort(hand, 0, c.length);
        params(false, 14, c[c.length - 1], true);
        System.out.println("TENPAI " + label + " = " + call("checkTenpai", hand, 13));
    }

    void win(String label, boolean tsumo, int[] disc, int... c) throws Exception {
        int[] hand = h(c);
        int last = c[c.length - 1];
        Arrays.sort(hand, 0, 13);
        hand[13] = last;
        params(false, 14, last, tsumo);
        System.out.println("WIN " + label + " = " + call("hasWinningHand", hand, disc));
    }

    @Test
    public void probe() throws Exception {
        start();
        int[] none = h();
        tenpai("ryanmen", p(1), p(2), p(3), p(4), p(5), p(6), p(7), p(8), p(9), EAST, EAST, s(2), s(3));
        tenpai("4 held wait", p(1), p(2), p(3), p(4), p(5), p(6), p(7), p(8), p(9), RED, RED, RED, RED);
        tenpai("chiitoi", p(1), p(1), p(2), p(2), p(3), p(3), s(4), s(4), s(5), s(5), s(6), s(6), EAST);
        tenpai("kokushi", t(1,1), t(1,9), p(1), p(9), s(1), s(9), EAST, SOUTH, WEST, NORTH, WHITE, GREEN, GREEN);
        tenpai("kokushi13", t(1,1), t(1,9), p(1), p(9), s(1), s(9), EAST, SOUTH, WEST, NORTH, WHITE, GREEN, RED);
        tenpai("far", p(2), p(4), p(6), p(8), s(1), s(3), s(5), s(7), s(9), EAST, SOUTH, WEST, GREEN);
        tenpai("penchan", p(1), p(2), p(3), p(4), p(5), p(6), p(7), p(8), p(9), EAST, EAST, s(1), s(2));
        tenpai("kanchan", p(1), p(2), p(3), p(4), p(5), p(6), p(7), p(8), p(9), EAST, EAST, s(7), s(9));
        tenpai("shanpon", p(1), p(2), p(3), p(4), p(5), p(6), p(7), p(8), p(9), EAST, EAST, s(9), s(9));
        tenpai("tanki9m", p(1), p(2), p(3), p(4), p(5), p(6), p(7), p(8), p(9), EAST, EAST, EAST, t(1,9));
        tenpai("nobetan", p(2), p(3), p(4), p(5), p(6), p(7), p(8), EAST, EAST, EAST, s(2), s(3), s(4));
        tenpai("1-shanten", p(1), p(2), p(3), p(4), p(5), p(6), p(7), p(8), EAST, EAST, s(2), s(3), GREEN);
        tenpai("nine gates", p(1), p(1), p(1), p(2), p(3), p(4), p(5), p(6), p(7), p(8), p(9), p(9), p(9));
        tenpai("north pair", p(1), p(2), p(3), p(4), p(5), p(6), p(7), p(8), p(9), NORTH, NORTH, s(2), s(3));
        win("tsumo pinfu-ish", true, none, p(1), p(2), p(3), p(4), p(5), p(6), p(7), p(8), p(9), s(5), s(5), s(2), s(3), s(4));
        win("tsumo not complete", true, none, p(1), p(2), p(3), p(4), p(5), p(6), p(7), p(8), p(9), s(5), s(5), s(2), s(3), s(6));
        win("chiitoi", true, none, p(1), p(1), p(2), p(2), p(3), p(3), s(4), s(4), s(5), s(5), s(6), s(6), EAST, EAST);
        win("kokushi", true, none, t(1,1), t(1,9), p(1), p(9), s(1), s(9), EAST, SOUTH, WEST, NORTH, WHITE, GREEN, GREEN, RED);
        win("ron ok", false, none, p(1), p(2), p(3), p(4), p(5), p(6), p(7), p(8), p(9), s(5), s(5), s(2), s(3), s(4));
        win("ron furiten", false, h(s(1)), p(1), p(2), p(3), p(4), p(5), p(6), p(7), p(8), p(9), s(5), s(5), s(2), s(3), s(4));
        win("ron furiten other", false, h(s(4)), p(1), p(2), p(3), p(4), p(5), p(6), p(7), p(8), p(9), s(5), s(5), s(2), s(3), s(4));
        win("ron north pair", false, none, p(1), p(2), p(3), p(4), p(5), p(6), p(7), p(8), p(9), NORTH, NORTH, s(2), s(3), s(4));
        win("ron 7 pairs with 4", false, none, p(1), p(1), p(1), p(1), p(3), p(3), s(4), s(4), s(5), s(5), s(6), s(6), EAST, EAST);

        int[][] out = new int[14][4];
        int[] hand;
        // pon: pair + discard in last slot
        hand = h(p(1), p(2), p(2), p(5), EAST, EAST, s(1), s(2), s(3), s(4), s(5), s(6), s(7));
        hand[13] = EAST;
        params(false, 14, EAST, false);
        System.out.println("PON = " + call("findPonCandidates", hand, out) + " " + Arrays.toString(out[0]));
        hand[13] = p(5);
        System.out.println("PON single = " + call("findPonCandidates", hand, out));
        // daiminkan: three + discard
        hand = h(p(1), p(2), EAST, EAST, EAST, s(1), s(2), s(3), s(4), s(5), s(6), s(7), s(8));
        hand[13] = EAST;
        params(false, 14, EAST, false);
        System.out.println("MINKAN = " + call("findMeldCandidates", hand, out, false) + " " + Arrays.toString(out[0]));
        System.out.println("PON with three = " + call("findPonCandidates", hand, out) + " " + Arrays.toString(out[0]));
        // closed kan, own turn: four in hand
        hand = h(p(1), p(2), EAST, EAST, EAST, EAST, s(1), s(2), s(3), s(4), s(5), s(6), s(7), s(8));
        params(false, 14, s(8), true);
        System.out.println("ANKAN4 = " + call("findMeldCandidates", hand, out, false) + " " + Arrays.toString(out[0]));
        // three in hand + drawn
        hand = h(p(1), p(2), EAST, EAST, EAST, s(1), s(2), s(3), s(4), s(5), s(6), s(7), s(8));
        hand[13] = EAST;
        params(false, 14, EAST, true);
        System.out.println("ANKAN3+1 = " + call("findMeldCandidates", hand, out, false) + " " + Arrays.toString(out[0]));
        System.out.println("ANKAN3+1 single = " + call("findMeldCandidates", hand, out, true) + " " + Arrays.toString(out[0]));
        // two closed kan candidates
        hand = h(p(1), p(1), p(1), p(1), EAST, EAST, EAST, EAST, s(3), s(4), s(5), s(6), s(7), s(8));
        params(false, 14, s(8), true);
        System.out.println("ANKAN x2 = " + call("findMeldCandidates", hand, out, false) + " " + Arrays.toString(out[0]) + Arrays.toString(out[1]));
        // kakan: pon of east + east in hand
        int pe = 0x08000000 | 0x2000 | EAST;
        hand = h(p(1), p(2), p(3), EAST, s(2), s(3), s(4), s(5), s(6), s(7), s(8), pe, pe, pe);
        Arrays.sort(hand);
        params(true, 11, s(8), true);
        System.out.println("KAKAN = " + call("findMeldCandidates", hand, out, false) + " " + Arrays.toString(out[0]) + " " + Arrays.toString(hand));
        hand = h(p(1), p(2), p(3), s(1), s(2), s(3), s(4), s(5), s(6), s(7), EAST, pe, pe, pe);
        params(true, 11, EAST, true);
        System.out.println("KAKAN drawn = " + call("findMeldCandidates", hand, out, false) + " " + Arrays.toString(out[0]) + " " + Arrays.toString(hand));
        // north
        hand = h(p(1), p(2), NORTH, NORTH, s(1), s(2), s(3), s(4), s(5), s(6), s(7), s(8), s(9), NORTH);
        System.out.println("NORTH = " + call("findSpecialTiles", hand, out) + " " + Arrays.toString(out[0]) + Arrays.toString(out[1]) + Arrays.toString(out[2]));
        // riichi candidates
        hand = h(p(1), p(2), p(3), p(4), p(5), p(6), p(7), p(8), p(9), EAST, EAST, s(2), s(3), WEST);
        Arrays.sort(hand);
        params(false, 14, WEST, true);
        System.out.println("RIICHI = " + call("countTriplets", hand, out) + " " + out[0][0] + " " + Arrays.toString(hand));
        hand = h(p(1), p(2), p(3), p(4), p(5), p(6), p(7), p(8), p(9), s(2), s(3), s(4), s(5), s(9));
        params(false, 14, s(9), true);
        System.out.println("RIICHI3 = " + call("countTriplets", hand, out) + " " + out[0][0] + "," + out[1][0] + "," + out[2][0]);
        params(true, 14, s(9), true);
        System.out.println("RIICHI open = " + call("countTriplets", hand, out));
        hand = h(p(2), p(4), p(6), p(8), s(1), s(3), s(5), s(7), s(9), EAST, SOUTH, WEST, GREEN, RED);
        params(false, 14, RED, true);
        System.out.println("RIICHI none = " + call("countTriplets", hand, out));
    }
}
