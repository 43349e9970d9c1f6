package org.norlenix.core.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Gravatar avatars. The service URL is the system property "garnono.gravatar".
 */
public class Gravatar {

    /** An <img> tag (no single quotes) showing the gravatar of the hash at the given size */
    public static String ImageFromHash(String strHash, int nSize) {
        String url = System.getProperty("garnono.gravatar", "https://www.gravatar.com/avatar/")
                + URLEncoder.encode(strHash, StandardCharsets.UTF_8) + "?s=" + nSize + "&d=identicon";
        return "<img src=\"" + url + "\" height=" + nSize + " width=" + nSize + " />";
    }
}
