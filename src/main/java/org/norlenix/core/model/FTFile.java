package org.norlenix.core.model;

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
}
