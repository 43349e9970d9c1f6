/*
 * Builds small folders of files under target/lists-model, scans them into own FTLists, and checks
 * what survives a save and load: counts, entries, the shared folder an entry belongs to, its alias
 * and the author stamp. A FileLists index holding two lists and a multi-list is written, and a
 * second FileLists reads it back to check the multi-list's members and a rename.
 */
package org.norlenix.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * File lists on disk: a scanned list read back from its file, the shared folder and alias of an
 * entry, and the index of own lists (multi-lists, renames) read back by a fresh FileLists.
 */
class FTListTest {

    private static File folder(String name, String... files) throws IOException {
        // Each file holds "data of " plus its relative path, so its size is known. For example,
        // "data of song.mp3" is 16 bytes.
        File dir = new File("target/lists-model/" + name);
        for (String file : files) {
            File f = new File(dir, file);
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), "data of " + file);
        }
        // Returned absolute because the tests compare list paths against it.
        return dir.getAbsoluteFile();
    }

    private static FTList scanned(String name, File... folders) {
        FTList lst = new FTList(name);
        // The list is marked as one's own. Each folder is shared under the alias "alias <folder
        // name>", and renderList(false) then scans it.
        lst.setMine(true);
        Map<String, String> shared = new LinkedHashMap<>();
        for (File f : folders) shared.put(f.getPath(), "alias " + f.getName());
        lst.setFolders(shared);
        lst.renderList(false);
        return lst;
    }

    @Test
    void scannedListIsReadBackFromItsFile() throws IOException {
        File music = folder("music", "song.mp3", "live/concert.ogg");
        FTList lst = scanned("roundtrip", music);
        // The music folder holds two files and one subfolder, "live", which gives one folder.
        assertEquals(2, lst.nFiles);
        assertEquals(1, lst.nFolders);
        lst.save();

        FTList read = new FTList(lst.getListFileName());
        assertTrue(read.load());
        assertEquals(3, read.files.size());     // two files and the folder "live"
        assertEquals(2, read.nFiles);
        // directories holds the full paths of subfolders, not of the shared root.
        assertEquals(List.of(new File(music, "live").getPath()), read.directories);
        FTFile concert = read.files.stream().filter(f -> f.name.equals("concert.ogg")).findFirst().orElseThrow();
        // A file's path is the folder that directly holds it, not the shared root.
        assertEquals(new File(music, "live").getPath(), concert.path);
        assertEquals("sound", concert.category);
        // The size is the content length: "data of live/concert.ogg" is 24 bytes.
        assertEquals("data of live/concert.ogg".length(), concert.size);
        // the nested file belongs to the shared folder, shown by its alias
        assertEquals(music.getPath(), read.getFolder(concert));
        assertEquals("alias music", read.getAlias(read.getFolder(concert)));
        assertEquals(Status.getInstance().getNick(), read.metadata.get("Author"));    // signed when saved
    }

    @Test
    void folderOnlyClaimsItsOwnEntries() throws IOException {
        File a = folder("a", "x.txt");
        File ab = folder("ab", "y.txt");
        FTList lst = scanned("prefix", a);
        FTFile y = new FTFile();
        y.path = ab.getPath();
        // "ab" starts with "a" as a string, yet the entry in ab gets no folder. Matching is by
        // whole folder, not by text prefix.
        assertEquals("", lst.getFolder(y));
    }

    @Test
    void missingListFileDoesNotLoad() {
        FTList lst = new FTList("nobody's list");
        assertFalse(lst.exists());
        assertFalse(lst.load());
        // A failed load leaves a message in ListError.
        assertFalse(lst.ListError.isEmpty());
    }

    @Test
    void indexKeepsMultiListsAndRenames() throws IOException {
        FileLists index = new FileLists();
        FTList one = scanned("one", folder("one", "1.txt"));
        FTList two = scanned("two", folder("two", "2.txt", "3.txt"));
        one.metadata.set("cached", true);
        one.save();
        FTList meta = new FTList();
        meta.lists.add(one);
        meta.lists.add(two);
        meta.setName("both");
        meta.renderList(false);
        // The multi-list adds up its members: 1 + 2 = 3 files.
        assertEquals(3, meta.nFiles);
        index.addList(one);
        index.addList(two);
        index.addList(meta);
        index.renameList("one", "first");

        // A new FileLists reads the index written by the calls above.
        FileLists read = new FileLists();
        assertTrue(read.getItem("both").isMeta());
        assertEquals(List.of("first", "two"), read.getItem("both").lists.stream().map(FTList::getName).toList());
        assertTrue(read.getItem("first").exists());     // its cached file was renamed too
        // The old name is no longer in the index.
        assertEquals(null, read.getItem("one"));
    }
}
