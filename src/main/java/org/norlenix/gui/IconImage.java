package org.norlenix.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.image.Image;

/**
 * File-type icons: the icon for a file name, chosen by its extension.
 */
public class IconImage {

    private static final String PATH = "/org/norlenix/gui/images/";

    // extension -> icon file; other extensions get 16file.png
    private static final Map<String, String> types = new HashMap<>();

    static {
        addType("16sound.png", "mp3", "wav", "ogg", "flac", "m4a", "aac", "wma", "mid", "opus");
        addType("16video.png", "avi", "mp4", "mkv", "mpg", "mpeg", "mov", "wmv", "flv", "webm");
        addType("16image.png", "jpg", "jpeg", "png", "gif", "bmp", "svg", "webp");
        addType("16archive.png", "zip", "rar", "7z", "gz", "tar", "bz2");
        addType("16document.png", "txt", "pdf", "doc", "docx", "odt", "rtf", "htm", "html");
    }

    private static final Map<String, Image> images = new ConcurrentHashMap<>();

    private static void addType(String strIcon, String... exts) {
        for (String ext : exts) {
            types.put(ext, strIcon);
        }
    }

    /**
     * The icon for the file name's type, e.g. "sound.mp3" gives the sound icon.
     */
    public static Image get(String strFileName) {
        int n = strFileName.lastIndexOf('.');
        String ext = n < 0 ? "" : strFileName.substring(n + 1).toLowerCase();
        String strIcon = types.getOrDefault(ext, "16file.png");
        return images.computeIfAbsent(strIcon, k -> new Image(IconImage.class.getResourceAsStream(PATH + k)));
    }
}
