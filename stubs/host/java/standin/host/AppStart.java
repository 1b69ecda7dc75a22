// Stand-in for starting the app on a device: the README's start command runs this class in
// Robolectric. It launches the app against the stand-in server, lets the screen settle, prints what
// is on screen and saves target/screen.png. It is not a test of the app.
package standin.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() {
        System.out.println("Stand-in server: " + Host.server().baseUrl());
        Host.launch();
        long seconds = Long.getLong("start.seconds", 40);
        Host.settle(3000, seconds * 1000);
        // -Dstart.taps=a,b,...: what a passenger taps, in order, each once the screen settled: a view
        // id name, or text:<what the view reads>
        for (String tap : System.getProperty("start.taps", "").split(",")) {
            if (!tap.trim().isEmpty()) {
                System.out.println(Host.describe());
                System.out.println("Tap " + tap.trim());
                if (tap.trim().startsWith("text:")) {
                    Host.tapText(tap.trim().substring(5));
                } else {
                    Host.tap(tap.trim());
                }
                Host.settle(3000, seconds * 1000);
            }
        }
        System.out.println(Host.describe());
        File png = new File("target/screen.png");
        Host.screenshot(png);
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }
}
