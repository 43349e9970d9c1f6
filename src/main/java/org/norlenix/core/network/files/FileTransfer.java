package org.norlenix.core.network.files;

import java.io.File;
import org.norlenix.core.util.TagValues;

/**
 * One file (or list of files) transfer.
 */
public class FileTransfer {

    // Transfer details: "list" or "file" name, "partial", "isMeta", "error".
    public final TagValues tags = new TagValues();
    // Where the transfer was saved.
    public File file;
}
