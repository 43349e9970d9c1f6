/*
 * Exercises the user menu's contact items and direct messages as alice in #lounge: a Peer is made
 * a member and selected, an item is fired, and the test checks the dialog on screen, the
 * properties files in the home folder and what the Peers receive. Data stays in the home folder
 * from run to run, so member() gives each run new nicks. notes() and notesDialog() find the
 * contact dialog by its #taNotes area among the showing windows; stored() reads a properties file
 * back so tests see what was really written.
 */
package garnono;

import static garnono.TestApp.SEP;
import static garnono.TestApp.fire;
import static garnono.TestApp.fx;
import static garnono.TestApp.item;
import static garnono.TestApp.node;
import static garnono.TestApp.select;
import static garnono.TestApp.userMenu;
import static garnono.TestApp.view;
import static garnono.TestApp.waitFor;
import static garnono.TestApp.waitForView;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garnono.TestApp.Peer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextArea;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norlenix.core.model.Contacts;
import org.norlenix.core.model.Message;
import org.norlenix.core.model.Status;
import org.norlenix.gui.WindowManager;

/**
 * The user menu's contact items (add, notes, ignore, ban) and messages between users through the
 * node, as alice in #lounge; what they keep survives in the data folder.
 */
class ContactsTest {

    @BeforeAll
    static void start() throws Exception {
        // Starts the shared program once; alice is then in #lounge for every test.
        TestApp.start();
    }

    // a member of #lounge, selected in alice's user list; a new nick each run, since the data
    // folder keeps contacts and flags
    private static Peer member(String name) throws Exception {
        // The suffix is the clock in milliseconds modulo 100000, for example a clock ending in
        // 12345 gives "addbob12345"; it keeps nicks apart between runs.
        Peer peer = new Peer(name + System.currentTimeMillis() % 100000, "lounge");
        // The Peer announces itself so that alice lists it, and selecting it aims the user menu at
        // it.
        peer.hello();
        select("lounge", peer.nick);
        return peer;
    }

    // the notes text of the contact dialog on screen, or null
    private static TextArea notes() {
        try {
            // Looks through the showing windows for one whose scene has #taNotes; any exception
            // counts as no dialog.
            return fx(() -> Window.getWindows().stream().filter(Window::isShowing)
                    .map(w -> (TextArea) w.getScene().getRoot().lookup("#taNotes")).filter(Objects::nonNull)
                    .findFirst().orElse(null));
        } catch (Exception e) {
            return null;
        }
    }

    private static TextArea notesDialog() {
        // The one-slot array lets the wait condition keep the area it found, which a local
        // variable in a lambda could not.
        TextArea[] found = {null};
        waitFor("the contact dialog", () -> (found[0] = notes()) != null);
        return found[0];
    }

    private static Properties stored(String file) throws IOException {
        Properties props = new Properties();
        // Reads the file as UTF-8 from the home folder; a missing file throws and fails the test.
        try (Reader in = new InputStreamReader(new FileInputStream(Status.getInstance().home + file), StandardCharsets.UTF_8)) {
            props.load(in);
        }
        return props;
    }

    @Test
    void addToContactsMakesAContactAndOpensIt() throws Exception {
        try (Peer bob = member("addbob")) {
            // The item adds the contact and opens its dialog.
            fire(item(userMenu("lounge"), "Add to Contacts"));
            TextArea notes = notesDialog();
            assertEquals(bob.nick, fx(() -> ((Labeled) notes.getScene().lookup("#lblContact")).getText()));
            // The contact is written under the key nick plus ".Added".
            assertTrue(stored("contacts.properties").containsKey(bob.nick + ".Added"));
            fx(() -> {
                notes.getScene().getWindow().hide();
                return null;
            });
            // Once the nick is a contact, the menu offers Edit Contact.
            assertNotNull(item(userMenu("lounge"), "Edit Contact"));
        }
    }

    @Test
    void notesAreSavedForTheContact() throws Exception {
        try (Peer bob = member("notebob")) {
            fire(item(userMenu("lounge"), "Edit Notes"));
            TextArea notes = notesDialog();
            fx(() -> {
                // The text has a newline and " = " to check that the saved value comes back
                // exactly from the properties file.
                notes.setText("met at the fair\nlikes tea = yes");
                ((Button) notes.getScene().lookup("#btnSave")).fire();
                return null;
            });
            // Saving closes the dialog; the file is only read after that.
            waitFor("the dialog closed", () -> notes() == null);
            assertEquals("met at the fair\nlikes tea = yes", stored("contacts.properties").getProperty(bob.nick + ".Notes"));
            assertTrue(Contacts.getInstance().getContacts().contains(bob.nick));
        }
    }

    @Test
    void ignoredUserIsNotHeard() throws Exception {
        try (Peer bob = member("ignbob"); Peer carol = new Peer("igncarol", "lounge")) {
            fire(item(userMenu("lounge"), "Ignore user"));
            // An ignored nick is kept in users.properties with the value Ignore.
            assertEquals("Ignore", stored("users.properties").getProperty(bob.nick));
            bob.say("ignored words");
            // carol receiving bob's words shows they were sent; alice's view must still not show
            // them.
            carol.expect("ignored words");
            carol.say("heard words");
            // Waiting for carol's later line makes sure bob's line would have arrived by then.
            waitForView("lounge", "heard words");
            assertFalse(view("lounge").contains("ignored words"));
        }
    }

    @Test
    void bannedUserIsKeptAndShownInContacts() throws Exception {
        try (Peer bob = member("banbob")) {
            fire(item(userMenu("lounge"), "Ban User"));
            // A banned nick is kept with the value Ban.
            assertEquals("Ban", stored("users.properties").getProperty(bob.nick));
            fx(() -> {
                Main.me.ShowMessages();
                return null;
            });
            // The contacts list must show the nick followed by two spaces and [Banned].
            waitFor("the ban in the contacts window", () -> contactsWindowText().contains(bob.nick + "  [Banned]"));
        }
    }

    private static String contactsWindowText() {
        try {
            // Joins the text of every list cell, one per line; a cell without text counts as an
            // empty string and any failure as no text.
            return fx(() -> WindowManager.getInstance().findTab(ContactsList.ID).getContent().lookupAll(".list-cell")
                    .stream().map(c -> Objects.toString(((Labeled) c).getText(), "")).reduce("", (a, b) -> a + b + "\n"));
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    void messageFromAliceReachesTheUser() throws Exception {
        // Both Peers use the nick msgbob: one only receives messages, the other is the member
        // selected in #lounge.
        try (Peer user = new Peer("msgbob"); Peer inLounge = new Peer("msgbob", "lounge")) {
            inLounge.hello();
            select("lounge", "msgbob");
            fire(item(userMenu("lounge"), "Send Message"));
            // The message window's id is the nick twice, joined by "*".
            waitFor("the message window", () -> WindowManager.getInstance().contains("msgbob*msgbob"));
            Node window = fx(() -> WindowManager.getInstance().findTab("msgbob*msgbob").getContent());
            fx(() -> {
                ((TextArea) window.lookup(".text-area")).setText("see you at five");
                ((Button) window.lookup(".button")).fire();
                return null;
            });
            // The frame starts with the MESSAGE tag and alice's nick as sender.
            assertTrue(user.expect("see you at five").startsWith("MESSAGE" + SEP + "alice" + SEP));
            // A new Message reads the kept lines, and its last one must be alice's.
            List<Message.Line> lines = new Message("msgbob").lines;
            assertEquals("alice: see you at five", lines.get(lines.size() - 1).from + ": " + lines.get(lines.size() - 1).text);
        }
    }

    @Test
    void messageFromAUserReachesMyMessages() throws Exception {
        try (Peer carol = new Peer("msgcarol")) {
            // The text holds a newline, a colon and "=", which must all survive storage.
            carol.send("MESSAGE", "alice", "hello alice\nsecond line: = ok");
            waitFor("the message window", () -> WindowManager.getInstance().contains("msgcarol*msgcarol"));
            // read again from the data folder, as after a restart (kept right after the window opens)
            waitFor("the message kept", () -> !new Message("msgcarol").lines.isEmpty());
            List<Message.Line> lines = new Message("msgcarol").lines;
            assertEquals("hello alice\nsecond line: = ok", lines.get(lines.size() - 1).text);
            assertEquals("msgcarol", lines.get(lines.size() - 1).from);
            // The message list's entry for msgcarol must carry a timestamp.
            assertNotNull(Messages.getList().getItem("msgcarol").timestamp);
        }
    }

    @Test
    void contactNamesWithDotsAreKept() {
        Contacts contacts = Contacts.getInstance();
        // A contact name with a dot must be kept whole.
        contacts.put("dot.nick", "Notes", "x");
        assertTrue(contacts.getContacts().contains("dot.nick"));
        // The part before the dot must not count as a contact.
        assertFalse(contacts.exist("dot"));
    }
}
