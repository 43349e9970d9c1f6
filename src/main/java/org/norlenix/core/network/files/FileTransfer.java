package org.norlenix.core.network.files;

import org.norlenix.core.util.TagValues;

/**
 * One file (or list of files) transfer.
 */
public class FileTransfer {

    // Transfer details: "list" name, "partial", "isMeta".
    public final TagValues tags = new TagValues();
}
