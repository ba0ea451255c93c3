package jp.ralrerel.majan3;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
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
        for (int i = 0; i < 200; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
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
        d.waitState(8000, 0);
        return d;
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
