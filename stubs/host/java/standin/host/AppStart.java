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
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.StandInServer;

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
        // -Dstart.taps=a,b,...: what a passenger (or the crew) does, in order, each once the screen settled:
        // a view id name, text:<what the view reads>, type:<text>, back, or server:<admin method>[:<arg>,<arg>];
        // steps joined by + follow at once (a quick second tap)
        List<String> entries = new ArrayList<>(Arrays.asList(System.getProperty("start.taps", "").split(",")));
        while (!entries.isEmpty()) {
            String entry = entries.remove(0).trim();
            if (entry.isEmpty()) {
                continue;
            }
            System.out.println(Host.describe());
            List<String> done = new ArrayList<>();
            for (String step : entry.split("\\+")) {
                done.add(act(step.trim(), entries));
            }
            System.out.println("Did " + String.join("+", done));
            // the back key acts at once, and a second press must follow within 2 s to count as a double press
            Host.settle(entry.equals("back") ? 1000 : 3000, seconds * 1000);
        }
        System.out.println(Host.describe());
        File png = new File("target/screen.png");
        png.delete();
        if (Host.current() != null) {
            Host.screenshot(png);
            System.out.println("Screen saved to " + png.getAbsolutePath());
        } else {
            System.out.println("The app left the screen: no picture");
        }
    }

    /** Does one step; returns it as done. */
    private static String act(String step, List<String> entries) {
        if (step.startsWith("server:")) {
            return callServer(step.substring(7), entries);
        } else if (step.startsWith("text:")) {
            Host.tapText(step.substring(5));
        } else if (step.startsWith("type:")) {
            Host.type(step.substring(5));
        } else if (step.equals("back")) {
            Host.back();
        } else {
            Host.tap(step);
        }
        return step;
    }

    /**
     * Makes the public admin call of the stand-in server that "method[:arg]" names; the method's
     * further arguments are the entries that follow. Returns the call as made.
     */
    private static String callServer(String call, List<String> entries) {
        String name = call.contains(":") ? call.substring(0, call.indexOf(':')) : call;
        for (Method method : StandInServer.class.getMethods()) {
            if (method.getName().equals(name) && method.getDeclaringClass() == StandInServer.class) {
                List<String> args = new ArrayList<>();
                if (call.contains(":")) {
                    args.add(call.substring(name.length() + 1));
                }
                while (args.size() < method.getParameterCount() && !entries.isEmpty()) {
                    args.add(entries.remove(0).trim());
                }
                Object[] values = new Object[method.getParameterCount()];
                for (int i = 0; i < values.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    String arg = i < args.size() ? args.get(i) : "";
                    values[i] = type == boolean.class ? Boolean.parseBoolean(arg)
                            : type == int.class ? Integer.parseInt(arg)
                            : type == String[].class ? new String[] {arg} : arg;
                }
                try {
                    System.out.println("Server: " + name + args + " -> " + method.invoke(Host.server(), values));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return "server:" + name + ":" + String.join(",", args);
            }
        }
        throw new IllegalArgumentException("the stand-in server has no admin method " + name);
    }
}
