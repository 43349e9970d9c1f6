package org.norlenix.core.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * A room's log file: base path + ".ftlog", one HTML line per entry, appended.
 */
public class FTLog {

    private final File FFile;

    /** @param strBase path without extension, e.g. home/log/room/room */
    public FTLog(String strBase) {
        String name = strBase + ".ftlog";
        // As in Chat.handleViewLog: a drive prefix ("C:\") is kept, every later ':' becomes '_'
        if (name.length() > 3) name = name.substring(0, 3) + name.substring(3).replace(":", "_");
        FFile = new File(name);
    }

    /** Appends the line; the folders are made when missing */
    public void addLine(String strLine) {
        try {
            FFile.getAbsoluteFile().getParentFile().mkdirs();
            Files.writeString(FFile.toPath(), strLine + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            Log.error(e);
        }
    }
}
