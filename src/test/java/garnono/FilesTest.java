/*
 * Tests file sharing in #lounge against alice's running program. The static setup writes two files
 * into target/shares/roomshare and builds a cached own list over that folder. It registers the
 * list and makes it the default list to send, and every test reads from that shared state. Peers
 * stand in for other users: they send raw control lines that start with header() and read frames
 * that records() decodes. Two tests reach alice's file server directly, through a second RoomHost
 * or through a bare socket in get().
 */
package garnono;

import static garnono.TestApp.SEP;
import static garnono.TestApp.answer;
import static garnono.TestApp.fx;
import static garnono.TestApp.say;
import static garnono.TestApp.waitFor;
import static garnono.TestApp.waitForView;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garnono.TestApp.Peer;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.FTList;
import org.norlenix.core.model.FileLists;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.model.User;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.RoomHost;
import org.norlenix.core.network.client.ChatClient;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.gui.WindowManager;

/**
 * Files between users in #lounge: alice's shared list (her default list "roomshare") answers
 * searches and index requests, her file server gives it and offered files, and she searches,
 * indexes, gets lists and receives offered files.
 */
class FilesTest {

    static final WindowManager WM = WindowManager.getInstance();
    static File share;

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        // Absolute, so the folder key stored in the list equals the share.getPath() used later in
        // assertions and in index requests.
        share = new File("target/shares/roomshare").getAbsoluteFile();
        new File(share, "docs").mkdirs();
        Files.writeString(new File(share, "report.pdf").toPath(), "the report");
        Files.writeString(new File(share, "docs/notes-2024.txt").toPath(), "notes");
        // The list is scanned by renderList and saved before it is added, so it already holds the
        // two files when the tests search, index and transfer it.
        FTList lst = new FTList("roomshare");
        lst.setMine(true);
        lst.metadata.set("cached", true);
        lst.setFolders(Map.of(share.getPath(), "Shared"));
        lst.renderList(false);
        lst.save();
        FileLists.getInstance().addList(lst);
        Contacts.getInstance().put("#default", "ListToSend", "roomshare");
    }

    /** The header of a control line from the peer to alice. */
    private static String header(Peer peer) {
        // Five tokens (room, loopback address, 0, nick and an empty token) closed by SEP; tell()
        // puts this ahead of a line so alice reads it as coming from the peer.
        return StringParser.Tokens(peer.room, "127.0.0.1", 0, peer.nick, "") + SEP;
    }

    /** The records (TagValues exports) after the first n tokens of a frame's data. */
    private static List<TagValues> records(String frame, int skip) {
        // Drops everything up to the first newline; the loop then runs skip + 1 times, so
        // records(frame, 3) consumes four tokens and the fifth is the first record. Each remaining
        // token is imported as one TagValues.
        StringParser sp = new StringParser(frame.substring(frame.indexOf('\n') + 1));
        for (int n = 0; n <= skip; n++) sp.GetToken();
        List<TagValues> records = new java.util.ArrayList<>();
        while (sp.hasnext()) records.add(new TagValues(TagValues.Import(sp.GetToken())));
        return records;
    }

    @Test
    void roomSearchIsAnsweredAndItsResultsShown() throws Exception {
        try (Peer bob = new Peer("srbob", "lounge")) {
            bob.hello();
            // alice answers from her shared list, also for a term with a dot
            bob.say(SEP + "SR" + SEP + "report.pdf");
            // The answer starts with S1 and the term; its first record is alice's match, carrying
            // the alias Shared of her folder and the room it was found in.
            String frame = bob.expect(SEP + "S1" + SEP + "report.pdf");
            TagValues result = records(frame, 3).get(0);
            assertEquals("report.pdf", result.get("name"));
            assertEquals("Shared", result.get("alias"));
            assertEquals("lounge", result.get("room"));

            // her searches reach the room, and the answers show in a search tab
            say("lounge", "/SEARCH moby");
            bob.expect(SEP + "SR" + SEP + "moby");
            TagValues found = new TagValues();
            found.set("user", "srbob");
            found.set("name", "Moby Dick.epub");
            found.set("size", 2000);
            // bob answers with one S1 record for Moby Dick.epub, so the tab keyed $moby:lounge
            // should settle at exactly that row.
            bob.tell("alice", header(bob), StringParser.Tokens("<sep>", "S1", "moby", "", found.export()));
            waitFor("the search tab", () -> WM.contains("$moby:lounge"));
            TableView<TagValues> results = (TableView<TagValues>) fx(() -> WM.findTab("$moby:lounge").getContent());
            waitFor("bob's result", () -> results.getItems().size() == 1);
            assertEquals("Moby Dick.epub", results.getItems().get(0).get("name"));
            waitForView("lounge", "Search results arrived for");

            say("lounge", "/SEARCHALL whale");
            bob.expect(SEP + "SR" + SEP + "whale" + SEP + "@");        // with the id of the search in all rooms
        }
    }

    @Test
    void roomIndexShowsTheMembersListsAndFolders() throws Exception {
        try (Peer bob = new Peer("ixbob", "lounge")) {
            bob.hello();
            // alice tells her list, with its shared folders
            bob.say(SEP + "IX" + SEP + "false");
            // The I1 frame carries alice's list metadata as its first record after the leading
            // tokens; set on a fresh FTList, getFolders() decodes the folder map she shares.
            String frame = bob.expect(SEP + "I1" + SEP);
            FTList hers = new FTList("x");
            hers.metadata = records(frame, 5).get(0);
            assertEquals(Map.of(share.getPath(), "Shared"), hers.getFolders());
            // Asking for the folder by list name and path gives an I2 answer one level deep, so
            // the nested notes file is not among its entries.
            bob.say(SEP + "IN" + SEP + "false" + SEP + "roomshare" + SEP + share.getPath());
            List<TagValues> entries = records(bob.expect(SEP + "I2" + SEP), 5);
            assertEquals(2, entries.size());        // report.pdf and the folder docs

            // her index tab lists bob's list and its folder, and opening the folder asks bob
            say("lounge", "/INDEX");
            bob.expect(SEP + "IX" + SEP + "false");
            TagValues meta = new TagValues();
            meta.set("nFiles", 1);
            meta.set("folders", "/srv/music\tMusic");
            // bob's I1 reply advertises a list named tunes with one file and a folder map written
            // as path, tab, alias, here /srv/music shown as Music.
            bob.tell("alice", header(bob), StringParser.Tokens("<sep>", "IR", false, "I1", "lounge", "tunes", meta.export()));
            TreeView<String> tree = (TreeView<String>) fx(() -> WM.findTab("!lounge").getContent());
            waitFor("bob in the index", () -> find(tree.getRoot(), "ixbob") != null);
            TreeItem<String> folder = fx(() -> find(tree.getRoot(), "Music"));
            // The folder node hangs under a node labelled with the list name and file count, so
            // nFiles 1 reads as tunes  (1 Files).
            assertEquals("tunes  (1 Files)", folder.getParent().getValue());
            // Expanding the folder on the FX thread is what makes alice ask bob for its contents
            // with the IN line awaited next.
            fx(() -> {
                folder.setExpanded(true);
                return null;
            });
            bob.expect(StringParser.Tokens("IN", false, "tunes", "/srv/music"));
            TagValues song = new TagValues();
            song.set("name", "song.mp3");
            song.set("size", 4096);
            bob.tell("alice", header(bob), StringParser.Tokens("<sep>", "IR", false, "I2", "tunes", "/srv/music", song.export()));
            // The 4096-byte song appears with its size shown as 4 KB, and the search looks for
            // exactly that label.
            waitFor("bob's song", () -> find(tree.getRoot(), "song.mp3  4 KB") != null);
        }
    }

    /**
     * Depth-first from item, parent before children: returns the first node whose value equals
     * value, or null when none does.
     */
    private static TreeItem<String> find(TreeItem<String> item, String value) {
        if (value.equals(item.getValue())) return item;
        for (TreeItem<String> child : item.getChildren()) {
            TreeItem<String> found = find(child, value);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    void aUsersListIsTransferredAndOpened() throws Exception {
        // bob's program: a file server on its own port (serving the lists of this program)
        int port = TestApp.freePort();
        new RoomHost("glbob").start(port);
        try (Peer bob = new Peer("glbob", "lounge")) {
            // bob's HELO carries this port after FX; the wait below reads it back as the
            // ServerPort of alice's User record before the list is requested.
            bob.tell("alice", StringParser.Tokens("lounge", "HELO", "glbob", "127.0.0.1", "127.0.0.1", "", "PK", "", "FX", port), "");
            // getUser is private to Chat, so it is reached by reflection; the call runs on the FX
            // thread, and any exception while polling counts as not yet.
            java.lang.reflect.Method getUser = Chat.class.getDeclaredMethod("getUser", String.class);
            getUser.setAccessible(true);
            waitFor("glbob's hello", () -> {
                try {
                    User user = fx(() -> (User) getUser.invoke(Chat.allRooms.get("lounge"), "glbob"));
                    return user != null && user.ServerPort == port;
                } catch (Exception e) {
                    return false;
                }
            });
            // getList must return true at once; the list then arrives in a tab named after bob's
            // nick and list, and FTList("glbob roomshare").load() finds it with report.pdf inside.
            assertTrue(fx(() -> Chat.allRooms.get("lounge").getList("glbob")));
            waitFor("the list tab", () -> WM.contains("&glbob roomshare"));
            waitForView("lounge", "List arrived");
            FTList got = new FTList("glbob roomshare");
            assertTrue(got.load());
            assertTrue(got.files.stream().anyMatch(f -> f.name.equals("report.pdf")));
        }
    }

    @Test
    void offeredFilesArriveWhole() throws Exception {
        // Downloads go to target/downloads. big.bin holds 300000 random bytes from seed 7, so its
        // content is the same on every run and can be compared byte for byte.
        File downloads = new File("target/downloads").getAbsoluteFile();
        Options.getInstance().DownloadPath = downloads.getPath();
        byte[] big = new byte[300000];
        new Random(7).nextBytes(big);
        Files.write(new File(share, "big.bin").toPath(), big);
        // The offer alternates path and length tokens, one pair per file, which makes four tokens
        // for big.bin and report.pdf.
        StringParser offer = new StringParser();
        for (String name : List.of("big.bin", "report.pdf")) {
            offer.addToken(new File(share, name).getPath());
            offer.addToken(new File(share, name).length());
        }
        // alice offers them to herself: the room's client, as the user menu's Send Files does after its file dialog
        Field client = Chat.class.getDeclaredField("chatClient");
        client.setAccessible(true);
        ((ChatClient) client.get(Chat.allRooms.get("lounge"))).offerFiles("alice", offer);
        answer(null, ButtonType.YES);
        // The wait needs both files present; the binary must then match all 300000 bytes and the
        // text must read back unchanged.
        waitFor("both files", () -> new File(downloads, "report.pdf").exists() && new File(downloads, "big.bin").exists());
        assertArrayEquals(big, Files.readAllBytes(new File(downloads, "big.bin").toPath()));
        assertEquals("the report", Files.readString(new File(downloads, "report.pdf").toPath()));
    }

    @Test
    void fileServerRefusesBannedUsersAndFilesNotOffered() throws Exception {
        // After the ban, badguy's LIST gets ERR. A FILE request for report.pdf gets ERR too,
        // because the file lies in the share but was never offered. A LIST from an unbanned nick
        // gets OK, so the refusals are not a blanket failure.
        User.Ban("badguy");
        assertTrue(get("badguy", "LIST", "lounge").startsWith("ERR"));
        assertTrue(get("someone", "FILE", new File(share, "report.pdf").getPath()).startsWith("ERR"));
        assertTrue(get("someone", "LIST", "lounge").startsWith("OK"));
    }

    // the answer's first frame to a GET request at alice's file server
    private static String get(String nick, String kind, String arg) throws IOException {
        // Writes one GET frame with nick, kind and argument and reads only the first answer frame;
        // the socket closes when the block ends.
        try (Socket socket = new Socket("localhost", Options.getInstance().ServerPort)) {
            Base.writeFrame(new DataOutputStream(socket.getOutputStream()), StringParser.Tokens("GET", nick, kind, arg));
            return Base.readFrame(new DataInputStream(socket.getInputStream()));
        }
    }
}
