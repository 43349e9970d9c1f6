package org.norlenix.core.model;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;

/**
 * A shared file list: own (indexed in FileLists) or received (a file s.home/list/name.ftlist).
 * A meta list (multi-list) holds other lists.
 * List file (UTF-8 text): the first line is the metadata, each further line one entry (file or
 * folder), both in the TagValues toString() form. An entry's path is the folder that holds it.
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
    /** Author, IP, LocalIP, Port, flags, tags, cached, nFiles, room, folders, description, ... */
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
    private volatile boolean rendering;
    private volatile boolean cancelled;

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
        return rendering;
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

    /** Shared folders (path -> alias), kept in the metadata "folders" as "path\talias" lines. */
    public Map<String, String> getFolders() {
        Map<String, String> folders = new LinkedHashMap<>();
        for (String line : metadata.get("folders").split("\n")) {
            String[] pair = line.split("\t", 2);
            if (!line.isEmpty())
                folders.put(pair[0], pair.length > 1 ? pair[1] : new File(pair[0]).getName());
        }
        return folders;
    }

    public void setFolders(Map<String, String> folders) {
        StringBuilder sb = new StringBuilder();
        folders.forEach((folder, alias) -> sb.append(sb.length() > 0 ? "\n" : "").append(folder).append('\t').append(alias));
        metadata.set("folders", sb);
    }

    /** Reads the list file: metadata and entries. False, with ListError, when it cannot. */
    public boolean load() {
        cancelled = false;
        try {
            List<String> lines = Files.readAllLines(new File(getListFileName()).toPath(), StandardCharsets.UTF_8);
            files.clear();
            directories.clear();
            metadata = new TagValues(lines.isEmpty() ? "" : lines.get(0));
            metaData = true;
            for (int n = 1; n < lines.size() && !cancelled; n++) {
                TagValues entry = new TagValues(lines.get(n));
                FTFile f = new FTFile();
                f.name = entry.get("name");
                f.path = entry.get("path");
                f.size = Long.parseLong("0" + entry.get("size"));
                f.date = Long.parseLong("0" + entry.get("date"));
                f.isFolder = entry.getBoolean("isFolder");
                f.category = entry.get("category");
                f.description = entry.get("description");
                add(f);
            }
            return !cancelled;
        } catch (IOException | RuntimeException e) {
            ListError = e.toString();
            return false;
        }
    }

    /** Reads the metadata (first line) of the list file; the flag is not used. */
    public boolean loadMetadata(boolean flag) {
        if (exists()) {
            try {
                metadata = new TagValues(Files.lines(new File(getListFileName()).toPath(), StandardCharsets.UTF_8).findFirst().orElse(""));
                metaData = true;
            } catch (IOException | RuntimeException e) {
                ListError = e.toString();
            }
        }
        return metaData;
    }

    // adds a scanned or loaded entry
    private void add(FTFile f) {
        files.add(f);
        if (f.isFolder)
            directories.add(new File(f.path, f.name).getPath());
        else
            nFiles = files.size() - directories.size();
        nFolders = directories.size();
    }

    /**
     * Scans the shared folders (with their sub-folders) into the entries; a meta list takes the
     * entries of its lists and counts their files. True: in a background thread; false: before
     * returning. The progress listener is told after each folder and at the end.
     */
    public void renderList(boolean bThread) {
        rendering = true;
        cancelled = false;
        if (bThread) {
            Utils.RunInThread(() -> renderList(false));
            return;
        }
        files.clear();
        directories.clear();
        nFiles = 0;
        nFolders = 0;
        if (isMeta()) {
            for (FTList lst : lists) {
                files.addAll(lst.getFiles());
                nFiles += lst.metadata.getInt("nFiles");
            }
        } else
            for (String folder : getFolders().keySet())
                scan(new File(folder));
        assignCategories();
        metadata.set("nFiles", nFiles);
        rendering = false;
        progress(true);
    }

    /** The entries: those in memory, else the list file's when cached, else scanned now. */
    public List<FTFile> getFiles() {
        if (!isLoaded() && !(isCached() && load()))
            renderList(false);
        return files;
    }

    private void scan(File folder) {
        File[] children = folder.listFiles();
        if (children == null || cancelled)
            return;
        List<File> folders = new ArrayList<>();
        for (File child : children) {
            FTFile f = new FTFile();
            f.name = child.getName();
            f.path = folder.getPath();
            f.isFolder = child.isDirectory();
            f.size = f.isFolder ? 0 : child.length();
            f.date = child.lastModified();
            add(f);
            if (f.isFolder)
                folders.add(child);
        }
        progress(false);
        for (File child : folders)
            scan(child);
    }

    private void progress(boolean bEnd) {
        if (onProgress != null)
            onProgress.onProgress(nFolders, nFiles, bEnd);
    }

    public void cancel() {
        cancelled = true;
    }

    /** Sets each file's category from its type (sound, video, image, archive, document). */
    public void assignCategories() {
        for (FTFile f : files)
            if (!f.isFolder)
                f.category = FTFile.getCategory(f.name);
    }

    /** Writes the list file. */
    public void save() {
        write(new File(getListFileName()), toText());
    }

    // writes the text to the file, making its folder; a failure is kept in ListError
    private void write(File file, CharSequence text) {
        try {
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            ListError = e.toString();
        }
    }

    /** The list as the text of its file; an own list is signed with my nick, address and file port. */
    public String toText() {
        if (mine) {
            metadata.set("Author", Status.getInstance().getNick());
            metadata.set("IP", Status.getInstance().FOwnIP);
            metadata.set("Port", Options.getInstance().ServerPort);
        }
        StringBuilder sb = new StringBuilder(metadata.toString()).append('\n');
        for (FTFile f : files) {
            TagValues entry = new TagValues();
            entry.set("name", f.name);
            entry.set("path", f.path);
            entry.set("size", f.size);
            entry.set("date", f.date);
            entry.set("isFolder", f.isFolder);
            entry.set("category", f.category);
            entry.set("description", f.description);
            sb.append(entry).append('\n');
        }
        return sb.toString();
    }

    public void saveMetadata() {
    }

    /**
     * Exports the list to a text file (s.home/export/name.txt): each folder, then its files with
     * size and date. Returns its path.
     */
    public String export() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        StringBuilder sb = new StringBuilder(name).append('\n');
        String strFolder = null;
        for (FTFile f : files) {
            if (f.isFolder)
                continue;
            if (!f.path.equals(strFolder))
                sb.append('\n').append(strFolder = f.path).append('\n');
            sb.append(String.format("    %-40s %10s  %s  %s%n", f.name, Utils.readableFileSize(f.size), fmt.format(f.date), f.category));
        }
        File file = new File(Status.getInstance().home + "export" + File.separator + name + ".txt");
        write(file, sb);
        return file.getPath();
    }

    /** Deletes the list file. The flag is not used. */
    public void delete(boolean flag) {
        new File(getListFileName()).delete();
    }

    /** Shared folder the file belongs to, "" if none. */
    public String getFolder(FTFile file) {
        for (String folder : getFolders().keySet())
            if (file.path.equals(folder) || file.path.startsWith(folder + File.separator))
                return folder;
        return "";
    }

    /** Public alias of a shared folder, "" if none. */
    public String getAlias(String folder) {
        return getFolders().getOrDefault(folder, "");
    }
}
