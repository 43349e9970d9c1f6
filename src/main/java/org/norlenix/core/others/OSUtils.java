package org.norlenix.core.others;

/**
 * Operating system checks.
 */
public class OSUtils {

    /** The OS name, e.g. "Linux", "Windows 11", "Mac OS X" */
    public static String getOS() {
        return System.getProperty("os.name");
    }

    public static boolean isWindows() {
        return getOS().toLowerCase().startsWith("windows");
    }
}
