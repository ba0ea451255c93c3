package jp.ralrerel.majan3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs Majan3 under Robolectric and plays a script of what a person does, one step a line:
 * size W H (before the first other step; default 480 800), key CODE, press CODE, release CODE,
 * tap X Y, drag X1 Y1 X2 Y2, wait MS, shot NAME (the frame as target/shots/NAME.png), # comment.
 * After each step it prints the screen state. Run: mvn test -Dtest=StartRun -Dscript=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
    @Test
    public void run() throws Exception {
        String script = System.getProperty("script", "examples/title.txt");
        Device d = null;
        int w = 480, h = 800;
        try (BufferedReader in = new BufferedReader(new FileReader(script))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] a = line.trim().split("\\s+");
                if (a[0].isEmpty() || a[0].startsWith("#")) continue;
                if (a[0].equals("size")) { w = Integer.parseInt(a[1]); h = Integer.parseInt(a[2]); continue; }
                if (d == null) d = new Device(w, h);
                switch (a[0]) {
                    case "key": d.key(Integer.parseInt(a[1])); break;
                    case "press": d.press(Integer.parseInt(a[1])); d.waitMs(50); break;
                    case "release": d.release(Integer.parseInt(a[1])); d.waitMs(50); break;
                    case "tap": d.tap(Float.parseFloat(a[1]), Float.parseFloat(a[2])); break;
                    case "drag": d.drag(Float.parseFloat(a[1]), Float.parseFloat(a[2]), Float.parseFloat(a[3]), Float.parseFloat(a[4])); break;
                    case "wait": d.waitMs(Long.parseLong(a[1])); break;
                    case "shot": d.shot(new File("target/shots/" + a[1] + ".png")); break;
                    default: throw new IllegalArgumentException("unknown step: " + line);
                }
                System.out.println("> " + line.trim() + "  |  " + d.status() + (d.activity.isFinishing() ? " (activity finished)" : ""));
            }
        }
    }
}
