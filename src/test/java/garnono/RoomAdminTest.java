/*
 * Tests room administration from alice's side of #lounge and the other rooms she joins. Slash
 * commands and the room's action and user menus drive her program, and Peer connections stand in
 * for other members, either in a room or at the node without one. Each test sends or fires
 * something, then waits for the frame a peer should get, for text in a room's view, or for a
 * setting kept in Rooms. invited() chains a node peer and a room peer into a member of the room
 * alice invites to, and the caller must close that member.
 */
package garnono;

import static garnono.TestApp.SEP;
import static garnono.TestApp.answer;
import static garnono.TestApp.fire;
import static garnono.TestApp.fx;
import static garnono.TestApp.item;
import static garnono.TestApp.node;
import static garnono.TestApp.say;
import static garnono.TestApp.select;
import static garnono.TestApp.userMenu;
import static garnono.TestApp.view;
import static garnono.TestApp.waitFor;
import static garnono.TestApp.waitForView;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garnono.TestApp.Peer;
import java.net.URI;
import java.util.List;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.web.WebView;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.network.RoomHost;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.gui.WindowManager;

/**
 * Room administration by alice, the owner of #lounge, and what reaches the others: topic and
 * welcome, operator actions, hidden posts, the current room, invites, private chats, profiles and
 * the wall counter. Peers play the other users, at the room host or at the node.
 */
class RoomAdminTest {

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    private static List<MenuItem> actions(String room) throws Exception {
        // The room's actions menu button, found by its id in that room's tab.
        return ((MenuButton) node(room, "actions")).getItems();
    }

    private static void enter(String room) throws Exception {
        // Joins by command from #lounge and waits until the room exists and lists alice, so later
        // lookups find its tab.
        say("lounge", "/JOIN " + room);
        waitFor("alice in #" + room, () -> Chat.allRooms.containsKey(room) && Chat.allRooms.get(room).isUser("alice"));
    }

    // the tokens of a frame, after the text
    private static StringParser after(String frame, String text) {
        // Tokens after the first occurrence of text. The text must be in the frame, since a -1
        // from indexOf would start the cut near the frame's start.
        return new StringParser(frame.substring(frame.indexOf(text) + text.length()));
    }

    @Test
    void topicChangesForEveryoneAndWelcomeShows() throws Exception {
        try (Peer bob = new Peer("topicbob", "lounge")) {
            say("lounge", "/TOPIC Tea at five");
            // The topic reaches bob as an OPMO line holding the text, and the topic label in
            // alice's tab follows it.
            assertTrue(bob.expect(SEP + "OPMO" + SEP).contains("Tea at five"));
            Label topic = (Label) node("lounge", "lblTopic");
            waitFor("the topic label", () -> text(topic).equals("Tea at five"));
            try (Peer carol = new Peer("topiccarol", "lounge")) {
                // carol joins after the change, so the topic has to be among the frames she
                // received on entering.
                assertTrue(carol.seen.stream().anyMatch(f -> f.contains("Tea at five")), "the new member's topic");
            }
            say("lounge", "/WELCOME");
            waitForView("lounge", "Welcome to #lounge, alice!");
        }
        // a password set on a room that had none
        enter("vault");
        try (Peer bob = new Peer("vaultbob", "vault")) {
            // bob's OPMO line with mode k and value sesame shows as a password change in alice's
            // view, and the room settings keep the password.
            bob.say(StringParser.Tokens("<sep>", "OPMO", "", "", "k", "sesame", ""));
            waitForView("vault", "vaultbob changes Password to : sesame");
            assertEquals("sesame", Rooms.getInstance().get("vault", "password"));
        }
    }

    @Test
    void operatorActionsReachTheMembersAndTheHost() throws Exception {
        try (Peer oscar = new Peer("oscar", "lounge"); Peer carol = new Peer("opcarol", "lounge")) {
            // Each step fires an actions item on the selected oscar and waits for the matching OP
            // line at his peer.
            oscar.hello();
            select("lounge", "oscar");
            fire(item(actions("lounge"), "Give Op status"));
            oscar.expect(SEP + "OPGO" + SEP + "oscar");
            waitForView("lounge", "oscar has now Operator status (alice)");
            assertEquals("oscar", Rooms.getInstance().get("lounge", "Operators"));
            // A REFRESH from carol returns the member records; oscar's record carries mode o while
            // he is an operator.
            carol.send("REFRESH", "lounge", "");
            assertTrue(carol.expect("<refresh>").contains("name=oscar&mode=o&"));
            fire(item(actions("lounge"), "Take Op status"));
            oscar.expect(SEP + "OPTO" + SEP + "oscar");
            waitFor("oscar no operator", () -> Rooms.getInstance().get("lounge", "Operators").isEmpty());

            fire(item(actions("lounge"), "Gag"));
            oscar.expect(SEP + "OPGA" + SEP + "oscar");
            oscar.say("gagged words");
            oscar.send("REFRESH", "lounge", "");
            oscar.expect("<refresh>");      // the host has taken the line before the ungag
            fire(item(actions("lounge"), "Ungag"));
            oscar.expect(SEP + "OPUG" + SEP + "oscar");
            oscar.say("free words");
            carol.expect("free words");
            // carol sees the line sent after the ungag, and none of the frames she saw hold the
            // line sent while gagged.
            assertFalse(carol.seen.toString().contains("gagged words"));

            fire(item(actions("lounge"), "Kick"));
            answer("spam", ButtonType.OK);
            // The kick dialog's reason spam ends the OPKI line, and a later REFRESH no longer
            // lists oscar.
            assertTrue(oscar.expect(SEP + "OPKI" + SEP + "oscar").endsWith("spam"));
            waitForView("lounge", "oscar was kicked from the channel by alice. spam");
            carol.send("REFRESH", "lounge", "");
            assertFalse(carol.expect("<refresh>").contains("name=oscar"));
        }
        // A fresh nick is used for the ban, since oscar has already been kicked; the ban lands in
        // the room's Banned setting.
        try (Peer oscar = new Peer("oscar2", "lounge")) {
            oscar.hello();
            select("lounge", "oscar2");
            fire(item(actions("lounge"), "Kick and Ban"));
            answer("again", ButtonType.OK);
            oscar.expect(SEP + "OPKB" + SEP + "oscar2");
            waitFor("the ban kept", () -> Rooms.getInstance().get("lounge", "Banned").contains("oscar2"));
        }
        // A node-level peer with the banned nick that asks to JOIN #lounge gets the banned message
        // back.
        try (Peer node = new Peer("oscar2")) {
            node.send("JOIN", "lounge", "", false, "");
            node.expect("You are banned from #lounge");
        }
    }

    @Test
    void closingTheRoomEndsItForEveryone() throws Exception {
        enter("attic");
        try (Peer bob = new Peer("atticbob", "attic")) {
            // Closing asks for confirmation first; bob then gets OPCR and cnClose, and alice's
            // #attic tab goes away.
            fire(item(actions("attic"), "Close Room"));
            answer(null, ButtonType.YES);
            bob.expect("OPCR");
            bob.expect("cnClose");
            waitFor("#attic closed", () -> !WindowManager.getInstance().contains("#attic"));
        }
    }

    @Test
    void moderatorHidesAPostForEveryone() throws Exception {
        try (Peer bob = new Peer("hidebob", "lounge"); Peer carol = new Peer("spammer", "lounge")) {
            carol.say("buy cheap stuff");
            waitForView("lounge", "buy cheap stuff");
            WebView chatView = TestApp.webView("lounge", "chatView");
            // Clicks the close link of spammer's post in the chat page, and bob gets a PURGE line
            // naming spammer.
            fx(() -> chatView.getEngine().executeScript("document.querySelector('.post.spammer a#close').click()"));
            assertTrue(bob.expect(SEP + "PURGE" + SEP + "spammer" + SEP).length() > 0);
            waitForView("lounge", "Message purged:  from spammer");
            carol.say("more spam");
            waitForView("lounge", "more spam");
            // A PURGE from bob with 0 replaces spammer's posts in alice's view, including the one
            // sent after the first purge.
            bob.say(SEP + "PURGE" + SEP + "spammer" + SEP + "0");
            waitFor("the posts replaced", () -> !view("lounge").contains("more spam"));
        }
    }

    @Test
    void roomShownToContactsIsMyCurrentRoom() throws Exception {
        // Show to Contacts marks #lounge as her current room, and /SU users then reports alice in
        // #lounge.
        fire(item(actions("lounge"), "Show to Contacts"));
        say("lounge", "/SU users");
        waitForView("lounge", "alice in #lounge");
    }

    // The user, at the node and in #lounge, gets alice's invite from her user menu's item; the
    // returned member has entered the room the invite names.
    private static Peer invited(String nick, String menuItem, String roomText, int serverPort) throws Exception {
        // user and inLounge close when this returns; member, opened on the port named in the
        // invite, is handed to the caller still open.
        try (Peer user = new Peer(nick); Peer inLounge = new Peer(nick, "lounge")) {
            inLounge.hello();
            select("lounge", nick);
            fire(item(userMenu("lounge"), menuItem));
            // After IV and the room text come the room name, two skipped tokens, and then the port
            // of the room's host.
            StringParser iv = after(user.expect(SEP + "IV" + SEP + roomText), SEP + "IV" + SEP);
            String room = iv.GetToken();
            iv.GetToken();
            iv.GetToken();
            Peer member = new Peer(nick, room, iv.GetTokenInt());
            // member logs in with serverPort as its own server port and asks to enter with 303 and
            // <invited>; cnSetData means the host admitted it.
            member.send("LOGIN", nick, serverPort, "127.0.0.1");
            member.send("REQ", 303, room, "<invited>", false);
            member.expect("cnSetData");
            return member;
        }
    }

    @Test
    void inviteReachesTheUserWhoCanJoin() throws Exception {
        enter("cellar");
        try (Peer member = invited("invbob", "cellar", "cellar", 0)) {
            member.hello();
            waitFor("invbob in #cellar", () -> Chat.allRooms.get("cellar").isUser("invbob"));
        }
        try (Peer carol = new Peer("invcarol")) {
            TagValues tags = new TagValues();
            tags.set("Mode", "li");
            // carol invites alice to den on the test host, with Mode li in the tags; answering Yes
            // makes alice join den.
            carol.send("REQUEST", "alice", "IV", "den", "LocalHost", "127.0.0.1", TestApp.hostPort, "", false, false,
                    false, "", tags.export());
            answer(null, ButtonType.YES);
            waitFor("alice in #den", () -> Chat.allRooms.containsKey("den") && Chat.allRooms.get("den").isUser("alice"));
        }
    }

    @Test
    void privateChatIsHostedByMyProgramAndMovesWhenILeave() throws Exception {
        // The Private Chat invite names a room starting with Private::, hosted by alice's program,
        // and pcbob logs in with server port 4321.
        try (Peer member = invited("pcbob", "Private Chat", "Private::", 4321)) {
            member.say("psst");
            String room = member.room;
            waitForView(room, "psst");
            fx(() -> {
                WindowManager.getInstance().close("#" + room);
                return null;
            });
            assertTrue(member.expect("HOST" + SEP).endsWith("HOST" + SEP + "pcbob" + SEP + "127.0.0.1" + SEP + "4321" + SEP));
        }
    }

    @Test
    void hostLineMovesTheRoomToTheNewHost() throws Exception {
        enter("annex");
        int port = TestApp.freePort();
        // A host without a nick runs on a free port, and bob's HOST line tells alice to move annex
        // there.
        new RoomHost(null).start(port);
        try (Peer bob = new Peer("annexbob", "annex")) {
            bob.say(SEP + "HOST" + SEP + "NewHost" + SEP + "127.0.0.1" + SEP + port + SEP);
            waitForView("annex", "Transfering to new channel host: NewHost");
        }
        // carol enters annex at the new host; her line showing in alice's view shows that alice
        // moved with the room.
        try (Peer carol = new Peer("annexcarol", "annex", port)) {
            carol.send("LOGIN", "annexcarol", 0, "127.0.0.1");
            carol.send("REQ", 303, "annex", "", false);
            carol.expect("cnSetData");
            carol.say("on the new host");
            waitForView("annex", "on the new host");
        }
    }

    @Test
    void profileOfAUserOpensInItsTab() throws Exception {
        try (Peer bob = new Peer("profbob"); Peer inLounge = new Peer("profbob", "lounge")) {
            inLounge.hello();
            select("lounge", "profbob");
            fire(item(userMenu("lounge"), "Profile"));
            waitFor("the profile tab", () -> WindowManager.getInstance().contains("?profbob"));
            // All label texts of the profile tab are joined into one string for the checks.
            String text = fx(() -> WindowManager.getInstance().findTab("?profbob").getContent().lookupAll(".label")
                    .stream().map(l -> ((Label) l).getText()).reduce("", String::concat));
            assertTrue(text.contains("Nick: profbob") && text.contains("Status: available"), text);
        }
    }

    @Test
    void wallMessagesAreCountedOnTheMessagesButton() throws Exception {
        // Two wall posts made before alice enters give a count of 2 once she is in; a third post
        // while she is inside raises it to 3 and shows a notice.
        post("gallery");
        post("gallery");
        enter("gallery");
        Labeled messages = (Labeled) node("gallery", "btnMessages");
        waitFor("two messages", () -> text(messages).equals("Messages: 2"));
        post("gallery");
        waitForView("gallery", "wallcarol Posted a message to the room");
        assertEquals("Messages: 3", text(messages));

        fx(() -> {
            ((Button) messages).fire();
            return null;
        });
        WebView wall = fx(() -> (WebView) WindowManager.getInstance().findTab("%gallery").getContent());
        // The failure message of this wait carries the page's HTML and location, in case the post
        // never shows.
        waitFor("the wall page, not " + page(wall) + fx(() -> wall.getEngine().getLocation()), () -> page(wall).contains("wallcarol:"));
        // Submits the first form of the wall page with text from alice; the post is announced in
        // the room and then appears on the wall.
        fx(() -> wall.getEngine().executeScript("document.forms[0].text.value='from alice'; document.forms[0].submit()"));
        waitForView("gallery", "alice Posted a message to the room");
        waitFor("the post on the wall", () -> page(wall).contains("from alice"));
    }

    private static String page(WebView view) {
        try {
            // Empty while the page has no body or when the script fails, so the waits keep
            // polling.
            return fx(() -> (String) view.getEngine().executeScript("document.body ? document.body.innerHTML : ''"));
        } catch (Exception e) {
            return "";
        }
    }

    private static void post(String room) throws Exception {
        // Opening the stream makes the GET request that posts hello as wallcarol; the response
        // body is not read.
        URI.create("http://localhost:" + TestApp.wallPort + "/wall/index.php/wall/" + room + "?nick=wallcarol&text=hello")
                .toURL().openStream().close();
    }

    private static String text(Labeled labeled) {
        try {
            // Empty on failure, so a wait treats it as not yet.
            return fx(labeled::getText);
        } catch (Exception e) {
            return "";
        }
    }
}
