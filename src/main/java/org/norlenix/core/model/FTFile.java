package org.norlenix.core.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A file or folder entry of a shared list.
 */
public class FTFile {
    public String name = "";
    /** Folder of the entry inside the list. */
    public String path = "";
    public long size;
    /** Last modification, in milliseconds since the epoch. */
    public long date;
    public boolean isFolder;
    public String description = "";
    public String category = "";

    // extension -> category
    private static final Map<String, String> types = new HashMap<>();

    static {
        addType("sound", "mp3", "wav", "ogg", "flac", "m4a", "aac", "wma", "mid", "opus");
        addType("video", "avi", "mp4", "mkv", "mpg", "mpeg", "mov", "wmv", "flv", "webm");
        addType("image", "jpg", "jpeg", "png", "gif", "bmp", "svg", "webp");
        addType("archive", "zip", "rar", "7z", "gz", "tar", "bz2");
        addType("document", "txt", "pdf", "doc", "docx", "odt", "rtf", "htm", "html");
    }

    private static void addType(String strCategory, String... exts) {
        for (String ext : exts) {
            types.put(ext, strCategory);
        }
    }

    /** The category of the file name's type ("sound" for "a.mp3"), "" for other types. */
    public static String getCategory(String strFileName) {
        int n = strFileName.lastIndexOf('.');
        return types.getOrDefault(n < 0 ? "" : strFileName.substring(n + 1).toLowerCase(), "");
    }
}
