package jp.ralrerel.majan3;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the tests: the server stand-in of stubs/ on this machine, and the game started from Majan3. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    static Process server;
    static int port;
    Device d;

    @BeforeClass
    public static void startServer() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new ProcessBuilder("java", "stubs/RankingServer.java", String.valueOf(port)).inheritIO().start();
        for (int i = 0; i < 600; i++) {  // up to 30 s: the source launcher compiles it first
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    static final int EMPTY = 0x800000;

    /** Tile kind index (tileCounts) of a tile code: 1萬 9萬, 1～9筒 (33～41), 1～9索 (49～57), 東南西北白發中. */
    static int kind(int code) {
        switch (code) {
            case 17: return 0;
            case 25: return 1;
            case 778: return 20;
            case 1035: return 21;
            case 1292: return 22;
            case 1549: return 23;
            case 1806: return 24;
            case 2063: return 25;
            case 2304: return 26;
            default: return code < 48 ? code - 31 : code - 38;
        }
    }

    int[] ints(String name) { return (int[]) d.field(name); }

    int[][] hands() { return (int[][]) d.field("playerHands"); }

    /** Puts the given hands in place of the dealt ones (sorted, the rest empty), counts their tiles, and marks the player's for the exchange. */
    void placeHands(int[][] rows, int[] counts) {
        int[][] h = hands();
        for (int s = 0; s < 3; s++) {
            Arrays.fill(h[s], EMPTY);
            System.arraycopy(rows[s], 0, h[s], 0, rows[s].length);
            Arrays.sort(h[s]);
            for (int c : rows[s]) counts[kind(c)]++;
            ((boolean[]) d.field("isRowReady"))[s] = false;
        }
        System.arraycopy(h[0], 0, ints("handTiles2"), 0, 14);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Starts the game as a phone would (a new process: no canvas yet) and waits for the title. */
    Device start() {
        MahjongView.canvas = null;
        try {
            java.lang.reflect.Field f = MusicPlayer.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        d = new Device(480, 800);
        org.junit.Assert.assertTrue("title", d.waitState(15000, 0));
        return d;
    }

    /** Moves the hand cursor to slot i by LEFT and RIGHT, looking after each key (a press held up by a loaded machine may repeat). */
    void cursorTo(int i) {
        for (int n = 0; n < 28 && (Integer) d.field("handCursor") != i; n++) d.key((Integer) d.field("handCursor") > i ? 21 : 22);
        org.junit.Assert.assertEquals(i, d.field("handCursor"));
    }

    /** The music's MediaPlayer, or null while none plays. */
    static android.media.MediaPlayer music() throws Exception {
        java.lang.reflect.Field f = MusicPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        return (android.media.MediaPlayer) f.get(MusicPlayer.getInstance());
    }

    @After
    public void end() {
        if (d != null) d.close();
    }
}
