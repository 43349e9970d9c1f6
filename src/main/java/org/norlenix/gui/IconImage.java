package org.norlenix.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.image.Image;

import org.norlenix.core.model.FTFile;

/**
 * File-type icons: the icon for a file name, chosen by its category (16<category>.png, 16file.png
 * for other types).
 */
public class IconImage {

    private static final String PATH = "/org/norlenix/gui/images/";

    private static final Map<String, Image> images = new ConcurrentHashMap<>();

    /**
     * The icon for the file name's type, e.g. "sound.mp3" gives the sound icon.
     */
    public static Image get(String strFileName) {
        String strCategory = FTFile.getCategory(strFileName);
        String strIcon = "16" + (strCategory.isEmpty() ? "file" : strCategory) + ".png";
        return images.computeIfAbsent(strIcon, k -> new Image(IconImage.class.getResourceAsStream(PATH + k)));
    }
}
