package jp.ralrerel.majan3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import org.junit.Test;

public class StartUpTest extends GameTest {
    /** splash, images, settings, the update info from the server, then the title. */
    @Test
    public void startReachesTitleWithUpdateInfo() throws Exception {
        start();
        assertEquals(0, d.state());
        String[] notices = (String[]) d.field("labelTexts");
        assertNotNull(notices[0]);
        assertNotEquals("", notices[0]);
        Bitmap frame = d.frame();
        assertNotNull(frame);
        // the title image covers the board: the board's middle is not black
        assertNotEquals(0xff000000, frame.getPixel(240, 100));
    }

    /** Without the server the start shows the error screen. */
    @Test
    public void startWithoutServerShowsError() {
        System.clearProperty("http.proxyHost");
        try {
            MahjongView.canvas = null;
            d = new Device(480, 800);
            assertEquals(true, d.waitState(15000, -3));
        } finally {
            System.setProperty("http.proxyHost", "127.0.0.1");
        }
    }
}
