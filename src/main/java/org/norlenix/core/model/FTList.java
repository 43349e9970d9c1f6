package org.norlenix.core.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.norlenix.core.util.TagValues;

/**
 * A shared file list: own (indexed in FileLists) or received (a file s.home/list/name.ftlist).
 * A meta list (multi-list) holds other lists. Scanning, loading and saving the file entries are
 * not done yet: those methods leave the list empty.
 */
public class FTList {

    /** Progress of renderList: folders and files found so far; bEnd on the last call. */
    public interface ProgressListener {
        boolean onProgress(int nFolders, int nFiles, boolean bEnd);
    }

    /** Lists of a meta list. */
    public final List<FTList> lists = new ArrayList<>();
    public final List<FTFile> files = new ArrayList<>();
    public final List<String> directories = new ArrayList<>();
    /** Author, IP, LocalIP, Port, flags, tags, cached, nFiles, room, ... */
    public TagValues metadata = new TagValues();
    /** Last load error. */
    public String ListError = "";
    public Integer nFiles = 0;
    public Integer nFolders = 0;
    public boolean hasChecksum;

    private String name = "";
    /** List file given as a path, or null for the default place. */
    private String path;
    private boolean mine;
    private boolean metaData;
    private ProgressListener onProgress;

    /** An empty list, filled as a meta list. */
    public FTList() {
    }

    /** A list by name, or by the path of its .ftlist/.ftmeta file. Nothing is loaded. */
    public FTList(String nameOrPath) {
        if (nameOrPath.endsWith(".ftlist") || nameOrPath.endsWith(".ftmeta")) {
            path = nameOrPath;
            String file = new File(nameOrPath).getName();
            name = file.substring(0, file.lastIndexOf('.'));
        } else
            name = nameOrPath;
    }

    /** An own list of the index, with its metadata. */
    FTList(String name, TagValues metadata) {
        this.name = name;
        this.metadata = metadata;
        mine = true;
        metaData = true;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMine(boolean mine) {
        this.mine = mine;
    }

    public void setOnProgress(ProgressListener listener) {
        onProgress = listener;
    }

    public boolean isMeta() {
        return !lists.isEmpty() || (path != null && path.endsWith(".ftmeta"));
    }

    /** The metadata is in memory. */
    public boolean isMetaData() {
        return metaData;
    }

    /** The file entries are in memory. */
    public boolean isLoaded() {
        return !files.isEmpty();
    }

    public boolean isCached() {
        return metadata.getBoolean("cached");
    }

    public boolean isRendering() {
        return false;
    }

    /** Path of the list file: received lists in s.home/list/, own cached copies in s.home/cache/. */
    public String getListFileName() {
        if (path != null)
            return path;
        return Status.getInstance().home + (mine ? "cache" : "list") + File.separator + name + ".ftlist";
    }

    /** The list file is on disk. */
    public boolean exists() {
        return new File(getListFileName()).exists();
    }

    /** Loads the file entries; not done yet, so false. */
    public boolean load() {
        return false;
    }

    /** Whether the metadata is in memory; reading it from a list file is not done yet. */
    public boolean loadMetadata(boolean flag) {
        return metaData;
    }

    /** Scans the shared folders into the file entries; not done yet. */
    public void renderList(boolean bRecursive) {
    }

    public void cancel() {
    }

    public void assignCategories() {
    }

    public void save() {
    }

    public void saveMetadata() {
    }

    /** Exports the list to a text file and returns its path; not done yet, so "". */
    public String export() {
        return "";
    }

    /** Deletes the list file. The flag is not used. */
    public void delete(boolean flag) {
        new File(getListFileName()).delete();
    }

    /** Shared folder the file belongs to; "" while folders are not known. */
    public String getFolder(FTFile file) {
        return "";
    }

    /** Public alias of a shared folder; "" while folders are not known. */
    public String getAlias(String folder) {
        return "";
    }
}
