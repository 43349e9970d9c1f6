package org.norlenix.core.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Application log, through java.util.logging ("garnono" logger).
 * The calls with arguments are printf-style (%s, %d, %f); the one-argument calls are not formatted.
 */
public class Log {

    private static final Logger LOG = Logger.getLogger("garnono");

    public static void debug(String msg) {
        LOG.fine(msg);
    }

    public static void debug(String fmt, Object... args) {
        // debug is off by default: format only when it will be written
        if (LOG.isLoggable(Level.FINE))
            LOG.fine(String.format(fmt, args));
    }

    public static void info(String msg) {
        LOG.info(msg);
    }

    public static void info(String fmt, Object... args) {
        LOG.info(String.format(fmt, args));
    }

    public static void warn(String msg) {
        LOG.warning(msg);
    }

    public static void warn(String fmt, Object... args) {
        LOG.warning(String.format(fmt, args));
    }

    public static void error(String msg) {
        LOG.severe(msg);
    }

    public static void error(String fmt, Object... args) {
        LOG.severe(String.format(fmt, args));
    }

    public static void error(Throwable ex) {
        LOG.log(Level.SEVERE, String.valueOf(ex.getMessage()), ex);
    }

    /** Notes that the chat log of a room (e.g. "#room") was switched on or off */
    public static void LogRoom(String strDest, Boolean on) {
        info("Chat log of %s %s", strDest, on ? "started" : "stopped");
    }
}
