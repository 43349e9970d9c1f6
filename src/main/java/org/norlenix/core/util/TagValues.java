package org.norlenix.core.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A key/value record.
 * toString() form: URL-encoded "key=value" pairs joined by '&' (one line, no CH_SEP), read back
 * with new TagValues(String). export() form: the toString() form in Base64, read back with
 * new TagValues(TagValues.Import(String)).
 */
public class TagValues {

    private final Map<String, String> FTags = new LinkedHashMap<>();

    public TagValues() {
    }

    /** Parses the toString() form */
    public TagValues(String strTags) {
        append(strTags);
    }

    public TagValues(TagValues tags) {
        FTags.putAll(tags.FTags);
    }

    /** Value of the tag, "" if missing */
    public String get(String strTag) {
        return FTags.getOrDefault(strTag, "");
    }

    /** Value as int, 0 if missing or not a number */
    public int getInt(String strTag) {
        try {
            return Integer.parseInt(get(strTag).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** True only for "true" (any case) */
    public boolean getBoolean(String strTag) {
        return Boolean.parseBoolean(get(strTag));
    }

    /** Sets or replaces the tag; the value is kept as String.valueOf(value) */
    public void set(String strTag, Object value) {
        FTags.put(strTag, String.valueOf(value));
    }

    /** Same as set */
    public void add(String strTag, Object value) {
        set(strTag, value);
    }

    public void remove(String strTag) {
        FTags.remove(strTag);
    }

    public boolean tagExists(String strTag) {
        return FTags.containsKey(strTag);
    }

    /** Adds (or replaces) the tags of a toString() form */
    public void append(String strTags) {
        for (String pair : strTags.split("&")) {
            if (pair.isEmpty()) continue;
            int n = pair.indexOf('=');
            String key = n < 0 ? pair : pair.substring(0, n);
            String value = n < 0 ? "" : pair.substring(n + 1);
            FTags.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Logs every tag */
    public void debug() {
        FTags.forEach((k, v) -> Log.debug("TagValues  %s = %s", k, v));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : FTags.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
              .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /** The record as one token for the wire (no CH_SEP, no line break) */
    public String export() {
        return Base64.getUrlEncoder().encodeToString(toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Turns an export() form back into the toString() form */
    public static String Import(String strExported) {
        return new String(Base64.getUrlDecoder().decode(strExported.trim()), StandardCharsets.UTF_8);
    }
}
