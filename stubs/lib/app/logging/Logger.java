// Stand-in for the app's static logging facade (app.logging.Logger). Hands every line to the
// plantable-tree logger a.a.a_2, so it reaches the same trees (the app's LogTree).
package app.logging;

public final class Logger {

    private Logger() {
    }

    public static void debug(String message) {
        a.a.a_2.b(message);
    }

    public static void info(String message) {
        a.a.a_2.c(message);
    }

    public static void info(Throwable t, String message) {
        a.a.a_2.c(t, message);
    }

    public static void warn(String message) {
        a.a.a_2.d(message);
    }

    public static void error(String message) {
        a.a.a_2.e(message);
    }
}
