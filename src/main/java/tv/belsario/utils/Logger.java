package tv.belsario.utils;

import java.util.logging.Level;

/**
 * Log calls by tag, written through java.util.logging to a logger named by the tag.
 */
public class Logger {

    public static void v(String tag, String msg) {
        log(tag, Level.FINEST, msg);
    }

    public static void d(String tag, String msg) {
        log(tag, Level.FINE, msg);
    }

    public static void i(String tag, String msg) {
        log(tag, Level.INFO, msg);
    }

    public static void w(String tag, String msg) {
        log(tag, Level.WARNING, msg);
    }

    private static void log(String tag, Level level, String msg) {
        java.util.logging.Logger.getLogger(tag).log(level, msg);
    }
}
