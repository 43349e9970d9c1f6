/*
 * Drives the running program as the user alice: each test types into a room's editor, fires menu
 * items or calls room methods, then checks what Peers on the host's wire receive and what the
 * room's view shows, or feeds Peer frames in and waits for the view. All tests share one program
 * started in start() and the rooms it has joined, so membership and editor text carry over from
 * test to test. Tests that type into an editor end with setcurline('') so the next test starts
 * from an empty line. Peers opened in try-with-resources are closed when each test ends.
 */
package garnono;

import static garnono.TestApp.SEP;
import static garnono.TestApp.fx;
import static garnono.TestApp.mouse;
import static garnono.TestApp.say;
import static garnono.TestApp.view;
import static garnono.TestApp.waitFor;
import static garnono.TestApp.waitForView;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garnono.TestApp.Peer;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebView;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norlenix.core.model.Status;
import org.norlenix.core.util.StringParser;
import org.norlenix.gui.WindowManager;

/**
 * Talking in rooms against the stand-in node and room host (stubs/ChatServer.java): the program
 * is "alice", the other members are Peers on the host's wire.
 */
class ChatTest {

    /**
     * Runs once before any test of the class; loginJoinsTheAutoJoinRoom checks the state every
     * other test takes for granted: alice logged in and in #lounge.
     */
    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    // the HELO a joining client sends to each member it finds in the room
    private static void hello(Peer peer, String to) throws Exception {
        // The frame names the room, the HELO tag and the Peer's nick and has an empty trailing
        // part; tests send it before waiting on isUser, which is how the program gets to list the
        // Peer as a member.
        peer.tell(to, StringParser.Tokens(peer.room, "HELO", peer.nick, "127.0.0.1", "127.0.0.1", "", "PK", "", "FX", 0), "");
    }

    // a key as the keyboard gives it: pressed, typed, released
    private static void key(WebView editor, KeyCode code, String character) {
        // All three phases are fired so that handlers on any of them see the key.
        editor.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
        // The typed event carries the character and KeyCode.UNDEFINED, as JavaFX gives KEY_TYPED
        // events; handlers that read the character, such as the Enter and Tab ones, look here.
        editor.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, character, "", KeyCode.UNDEFINED, false, false, false, false));
        editor.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", code, false, false, false, false));
    }

    private static Node tabHeader(String id) throws Exception {
        // Tab headers carry the style class .tab and the window's id, for example "#look1";
        // orElseThrow fails the test when no header has that id.
        return fx(() -> GarnoNo.stg.getScene().getRoot().lookupAll(".tab").stream().filter(n -> id.equals(n.getId())).findFirst().orElseThrow());
    }

    @Test
    void loginJoinsTheAutoJoinRoom() {
        assertTrue(Status.getInstance().nodeClient.isLogged());
        assertTrue(WindowManager.getInstance().contains("#lounge"));
        waitForView("lounge", "#lounge entered on");
        waitForView("lounge", "Welcome to #lounge, alice!");
    }

    @Test
    void joinCommandOpensTheRoom() throws Exception {
        // The room is opened by the slash command typed in #lounge, not by calling Main.EnterRoom.
        say("lounge", "/JOIN party");
        // containsKey is tested first so that get never returns null in the second half.
        waitFor("#party set up", () -> Chat.allRooms.containsKey("party") && Chat.allRooms.get("party").isUser("alice"));
        assertTrue(WindowManager.getInstance().contains("#party"));
    }

    @Test
    void enterSendsTheEditorLineToTheRoom() throws Exception {
        try (Peer bob = new Peer("bob", "lounge")) {
            WebView editor = TestApp.webView("lounge", "editView");
            TestApp.sleep(1100);
            fx(() -> {
                // The text is put in through the editor's own script, and Enter then sends it as
                // if typed.
                editor.getEngine().executeScript("setcurline('hello bob')");
                editor.requestFocus();
                key(editor, KeyCode.ENTER, "\r");
                return null;
            });
            // The line must both reach bob on the wire and show up in alice's view.
            bob.expect("hello bob");
            waitForView("lounge", "hello bob");
            bob.say("hi alice");
            waitForView("lounge", "hi alice");
            // Up recalls the sent line, Down gives back the one being typed
            Object line = fx(() -> {
                // The Java string "\\'" yields the script text \' inside a single-quoted literal,
                // so the editor line is don't go.
                editor.getEngine().executeScript("setcurline('don\\'t go')");
                // Only key presses are fired here: Up brings back "hello bob", and Down must
                // restore the line that was being typed before it.
                for (KeyCode code : new KeyCode[] {KeyCode.UP, KeyCode.DOWN})
                    editor.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
                return editor.getEngine().executeScript("getcurline()");
            });
            assertEquals("don't go", line);
            // Clears the editor for the tests that follow.
            fx(() -> editor.getEngine().executeScript("setcurline('')"));
        }
    }

    @Test
    void floodingLinesAreDropped() throws Exception {
        // The room is entered by a direct call, and the wait below holds until alice is listed in
        // it.
        Main.EnterRoom("rush");
        waitFor("#rush set up", () -> Chat.allRooms.containsKey("rush") && Chat.allRooms.get("rush").isUser("alice"));
        try (Peer ian = new Peer("ian", "rush")) {
            fx(() -> {
                // All five lines are sent in one call with no pause between them, which is what
                // makes the room refuse the later ones.
                for (int n = 1; n <= 5; n++) Chat.allRooms.get("rush").SendLine("line " + n);
                return null;
            });
            // The warning shows in alice's view once the rate is passed.
            waitForView("rush", "Please don't type so fast. That is flooding!");
            ian.expect("line 4");
            assertTrue(ian.frames.stream().noneMatch(frame -> frame.contains("line 5")));
            assertFalse(view("rush").contains("line 5"));
        }
    }

    @Test
    void membersJoinAndLeave() throws Exception {
        // Not in try-with-resources: closing carol is itself the step that makes her leave at the
        // end.
        Peer carol = new Peer("carol", "lounge");
        hello(carol, "alice");
        waitForView("lounge", "Joined: carol");
        assertTrue(Chat.allRooms.get("lounge").isUser("carol"));
        // Tab completes a member's nick in the editor
        WebView editor = TestApp.webView("lounge", "editView");
        Object line = fx(() -> {
            editor.requestFocus();
            // The cursor is placed after "ca" so that Tab completes the word before it.
            editor.getEngine().executeScript("setcurline('hi ca'); focusFix(); cursorAtEnd()");
            key(editor, KeyCode.TAB, "\t");
            return editor.getEngine().executeScript("getcurline()");
        });
        // "ca" is completed to the member nick "carol".
        assertEquals("hi carol", line);
        // the focus stays in the editor, and typing goes on after the nick
        TestApp.sleep(500);
        // The typed "!" is added after the nick only if the editor kept the focus after Tab.
        line = fx(() -> {
            key(editor, KeyCode.DIGIT1, "!");
            return editor.getEngine().executeScript("getcurline()");
        });
        assertEquals("hi carol!", line);
        fx(() -> editor.getEngine().executeScript("setcurline('')"));
        // Closing the Peer must show a leave line and take carol off the member list.
        carol.close();
        waitForView("lounge", "Left: carol");
        assertFalse(Chat.allRooms.get("lounge").isUser("carol"));
    }

    @Test
    void whisperReachesOnlyItsTarget() throws Exception {
        try (Peer dan = new Peer("dan", "lounge"); Peer eve = new Peer("eve", "lounge")) {
            hello(dan, "alice");
            hello(eve, "alice");
            // Both HELOs must have been handled before the whisper, otherwise the target nick
            // might not resolve.
            waitFor("dan and eve", () -> Chat.allRooms.get("lounge").isUser("eve") && Chat.allRooms.get("lounge").isUser("dan"));
            // The target is the nick before the comma; the rest, psst, is the text.
            say("lounge", "/WHISPER dan, psst");
            // The frame dan receives holds the WHISP tag on a new line, telling it apart from an
            // ordinary room line.
            assertTrue(dan.expect("psst").contains("\n" + SEP + "WHISP" + SEP));
            say("lounge", "after the whisper");
            // The next room line goes to eve as well; waiting for it and then checking every frame
            // proves psst was never sent to her.
            assertFalse(eve.expect("after the whisper").contains("psst"));
            assertTrue(eve.frames.stream().noneMatch(frame -> frame.contains("psst")));
            // dan whispers back: the first part names the room, an address, 0, his nick and an
            // empty part; the body starts with the WHISP tag.
            dan.tell("alice", StringParser.Tokens("lounge", "127.0.0.1", 0, "dan", "") + SEP, SEP + "WHISP" + SEP + "back to you");
            waitForView("lounge", "back to you");
            // The reply must appear in the view marked as a whisper.
            assertTrue(view("lounge").contains("whisper"));
            // Ctrl+Shift+W puts the selected member before the line
            TestApp.select("lounge", "dan");
            WebView editor = TestApp.webView("lounge", "editView");
            Object line = fx(() -> {
                editor.getEngine().executeScript("setcurline('divide it')");
                // The KeyEvent flags are shift, control, alt, meta, so this press is Ctrl+Shift+W.
                editor.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.W, true, true, false, false));
                return editor.getEngine().executeScript("document.body.textContent");
            });
            // The selected member's nick and a comma are put before the line, giving "dan, divide
            // it"; the message shows the whole text on failure.
            assertTrue(String.valueOf(line).endsWith("dan, divide it"), String.valueOf(line));
            fx(() -> editor.getEngine().executeScript("setcurline('')"));
        }
    }

    @Test
    void meLinesShowTheNick() throws Exception {
        try (Peer fred = new Peer("fred", "lounge")) {
            say("lounge", "/ME waves");
            // The sent frame ends with the ME tag and the text with alice's nick before it.
            assertTrue(fred.expect("waves").endsWith("\n" + SEP + "ME" + SEP + "alice waves"));
            waitForView("lounge", "alice waves");
            // A ME line received from a Peer already carries its own nick in the text.
            fred.say(SEP + "ME" + SEP + "fred bows");
            waitForView("lounge", "fred bows");
        }
    }

    @Test
    void commandsAnsweredByHostAndNode() throws Exception {
        // Each command is answered in the #lounge view; the test only waits for a known part of
        // each answer.
        say("lounge", "/HOST");
        waitForView("lounge", "This channel is hosted by:  LocalHost");
        say("lounge", "/NODE");
        waitForView("lounge", "LocalNode");
        say("lounge", "/STATS");
        waitForView("lounge", "users online");
        say("lounge", "/SU rooms");
        waitForView("lounge", "#lounge (");
        say("lounge", "/SERVER users");
        waitForView("lounge", "Users in #lounge: alice");
        try (Peer gus = new Peer("gus", "lounge")) {
            hello(gus, "alice");
            waitFor("gus", () -> Chat.allRooms.get("lounge").isUser("gus"));
            // /CHECK sends a PING to each member; gus answers with a PONG carrying 1.0, and the
            // view must report it.
            say("lounge", "/CHECK");
            gus.expect(SEP + "PING");
            gus.tell("alice", StringParser.Tokens("lounge", "127.0.0.1", 0, "gus", "") + SEP, SEP + "PONG" + SEP + "1.0");
            waitForView("lounge", "PING arrived from gus");
        }
    }

    @Test
    void awayAndBackReachTheRoom() throws Exception {
        try (Peer hal = new Peer("hal", "lounge")) {
            say("lounge", "/AWAY");
            // The AWAY status frame has a value starting with "a" after the tag.
            String away = hal.expect(SEP + "STATUS" + SEP + "a");
            say("lounge", "/BACK");
            String back = hal.expect(SEP + "STATUS" + SEP);
            // BACK sends the same tag with nothing after it.
            assertTrue(back.endsWith(SEP + "STATUS" + SEP));
            // the same lines from another member: the program sees hal come back
            for (String frame : new String[] {away, back})
                hal.send("MSG", frame.substring(frame.indexOf(SEP) + 1).replace(SEP + "alice" + SEP, SEP + "hal" + SEP));
            waitForView("lounge", "hal is Back");
            // A bare AWAY tag from a member must also show that member as away.
            hal.say(SEP + "AWAY" + SEP);
            waitForView("lounge", "hal is Away");
        }
    }

    @Test
    void turningToAnotherRoomUnattendsTheOthers() throws Exception {
        for (String room : new String[] {"look1", "look2"}) {
            say("lounge", "/JOIN " + room);
            waitFor("#" + room + " set up", () -> Chat.allRooms.containsKey(room) && Chat.allRooms.get(room).isUser("alice"));
        }
        try (Peer ivy = new Peer("ivy", "look1")) {
            // #look2 is the current tab: a press on #look1's tab gives it the attention, #look2's takes it back
            mouse(tabHeader("#look1"), MouseEvent.MOUSE_PRESSED);
            mouse(tabHeader("#look2"), MouseEvent.MOUSE_PRESSED);
            ivy.expect(SEP + "UNATTEND");
            // back through the sidebar
            fx(() -> {
                // Selecting #look1 in the sidebar and clicking the tree view must give #look1 the
                // attention again, which ivy sees as ATTEND.
                Windows.select("#look1");
                return null;
            });
            mouse(GarnoNo.stg.getScene().lookup("#tvWindows"), MouseEvent.MOUSE_CLICKED);
            ivy.expect(SEP + "ATTEND");
        }
    }
}
