// Stand-in for a logging library with plantable trees (obfuscated name a.a.a_2). Each call goes to
// every planted tree (a_2.a); with no tree planted nothing is logged. The app's LogTree hands the
// lines to android.util.Log.
package a.a;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class a_2 {

    private static final List<a> trees = new CopyOnWriteArrayList<>();

    private a_2() {
    }

    /** Plants a tree that receives every following log call. */
    public static void a(a tree) {
        trees.add(tree);
    }

    /** Debug. */
    public static void b(String message) {
        log(Log.DEBUG, null, message);
    }

    /** Debug with a throwable. */
    public static void b(Throwable t, String message) {
        log(Log.DEBUG, t, message);
    }

    /** Info. */
    public static void c(String message) {
        log(Log.INFO, null, message);
    }

    /** Info with a throwable. */
    public static void c(Throwable t, String message) {
        log(Log.INFO, t, message);
    }

    /** Warning. */
    public static void d(String message) {
        log(Log.WARN, null, message);
    }

    /** Error. */
    public static void e(String message) {
        log(Log.ERROR, null, message);
    }

    private static void log(int priority, Throwable t, String message) {
        for (a tree : trees) {
            tree.log(priority, String.valueOf(message), t);
        }
    }

    /** A log destination. */
    public abstract static class a {

        /**
         * Receives one log line. priority is an android.util.Log level (Log.DEBUG, Log.INFO,
         * Log.WARN, Log.ERROR); t is null unless the call passed a throwable.
         */
        protected abstract void log(int priority, String message, Throwable t);
    }
}
