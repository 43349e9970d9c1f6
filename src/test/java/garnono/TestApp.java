/*
 * Shared harness for the GUI tests. start runs only once per JVM: it launches a server process
 * from stubs/ChatServer.java on three free ports, points the program at them through system
 * properties, sets alice's options and #lounge as AutoJoin, then starts JavaFX and the main window
 * and waits until alice is in #lounge. The other helpers run work on the FX thread through fx,
 * which blocks the test thread up to 10 s for the result, and poll through waitFor every 100 ms
 * for up to 20 s. Peer opens a plain socket to the node or room host port, writes frames with
 * Base.writeFrame, and a reader thread queues each frame for expect and keeps it in seen.
 */
package garnono;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.List;
import javafx.application.Platform;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.network.Base;
import org.norlenix.core.util.StringParser;
import org.norlenix.gui.ChatUser;
import org.norlenix.gui.WindowManager;

/**
 * Starts the stand-in servers (stubs/ChatServer.java) and the program, once for all tests, as
 * user "alice", and waits until she is in #lounge, her AutoJoin room; Peer plays another member
 * of a room.
 */
final class TestApp {

    /**
     * StringParser's token separator as a string, used to split received frames and in failure
     * messages.
     */
    static final String SEP = StringParser.CH_SEP.toString();
    /**
     * Chosen by start; Peer connects to hostPort for a room member and to nodePort for a node
     * login.
     */
    static int nodePort, hostPort, wallPort;
    private static boolean started;

    /**
     * synchronized together with started makes every later call return at once, even from several
     * test classes; started is set before any work is done.
     */
    static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        // freePort hands back a port the OS just gave out and released; the server process binds
        // it afterwards.
        nodePort = freePort();
        hostPort = freePort();
        wallPort = freePort();
        // Runs the same java command as the test JVM (or "java" when the process info lacks it) in
        // source-file mode, with target/classes on the classpath and the three ports as arguments;
        // all output goes to target/stub.log.
        Process server = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "-cp", "target/classes", "stubs/ChatServer.java", "" + nodePort, "" + hostPort, "" + wallPort)
                .redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
        // Nothing else stops the server process, so it is destroyed when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Ready once a connection to hostPort succeeds; try-with-resources closes that probe at
        // once. Only hostPort is tried.
        waitFor("the stand-in servers", () -> {
            try (Socket socket = new Socket("localhost", hostPort)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        // Set before the main window is built.
        System.setProperty("garnono.node", "localhost:" + nodePort);
        System.setProperty("garnono.wall", "http://localhost:" + wallPort + "/wall");
        // Nick, a free ServerPort and #lounge as AutoJoin are set before start; the final wait
        // relies on the AutoJoin entry.
        Options.getInstance().User.Nick = "alice";
        Options.getInstance().ServerPort = freePort();
        Rooms.getInstance().put("lounge", "AutoJoin", true);
        CompletableFuture<Void> shown = new CompletableFuture<>();
        // Platform.startup may run only once per JVM and throws IllegalStateException on a second
        // call, which the started flag keeps from happening.
        Platform.startup(() -> {
            try {
                // Any exception from building the window is carried in the future, so shown.get
                // rethrows it wrapped in an ExecutionException.
                new GarnoNo().start(new Stage());
                shown.complete(null);
            } catch (Exception e) {
                shown.completeExceptionally(e);
            }
        });
        shown.get(30, TimeUnit.SECONDS);
        // Both the room's entry in Chat.allRooms and alice's membership must hold; the room alone
        // is not enough.
        waitFor("#lounge set up", () -> Chat.allRooms.containsKey("lounge") && Chat.allRooms.get("lounge").isUser("alice"));
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // One deadline 20 s ahead; the condition is tested before any sleep, so a condition that
        // already holds returns at once. fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            sleep(100);
        }
    }

    /**
     * An interrupt is not thrown on: the flag is set again and the caller goes on.
     */
    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Must not be called on the FX thread itself: the job would queue behind the waiting caller
     * and get would time out after 10 s. An exception from the job arrives as an
     * ExecutionException.
     */
    static <T> T fx(Callable<T> job) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(job.call());
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    // a press or click of the main button, as the mouse gives it
    static void mouse(Node target, EventType<MouseEvent> type) throws Exception {
        fx(() -> {
            // All coordinates 0, primary button, one click, no modifier keys, primary held, marked
            // synthesized, no popup trigger, still since the press, no pick result.
            target.fireEvent(new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, true, null));
            return null;
        });
    }

    static Node node(String room, String id) throws Exception {
        // lookup searches the tab content by CSS id and gives the first match, or null when none
        // exists.
        return fx(() -> WindowManager.getInstance().findTab("#" + room).getContent().lookup("#" + id));
    }

    static WebView webView(String room, String id) throws Exception {
        return (WebView) node(room, id);
    }

    // the item with that text, in the menus and their submenus
    static MenuItem item(List<MenuItem> items, String text) {
        // Depth-first in menu order; the first item whose text matches wins, and null comes back
        // if none does.
        for (MenuItem item : items) {
            if (text.equals(item.getText())) return item;
            if (item instanceof Menu) {
                MenuItem found = item(((Menu) item).getItems(), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    // as a click does: a check item changes its state first
    static void fire(MenuItem item) throws Exception {
        fx(() -> {
            // The handler thus sees the new state; firing the same item twice toggles it back,
            // which is how VoiceTest restores the room's log item.
            if (item instanceof CheckMenuItem) ((CheckMenuItem) item).setSelected(!((CheckMenuItem) item).isSelected());
            item.fire();
            return null;
        });
    }

    /** Selects the member in the room's user list, as a click does. */
    static void select(String room, String nick) throws Exception {
        // Waits for the member before reading the table, since the row may not exist yet.
        waitFor(nick + " in #" + room, () -> Chat.allRooms.get(room).isUser(nick));
        TableView<?> users = (TableView<?>) node(room, "tbUsers");
        fx(() -> {
            Chat chat = Chat.allRooms.get(room);
            chat.fixHiding();
            chat.fixShowing();
            // The selection is cleared first so only rows whose name matches remain selected; if
            // none match, nothing is selected.
            users.getSelectionModel().clearSelection();
            for (int n = 0; n < users.getItems().size(); n++) {
                if (((ChatUser) users.getItems().get(n)).getName().equals(nick)) users.getSelectionModel().select(n);
            }
            return null;
        });
    }

    /** The user menu of the room's user list, filled as when it opens. */
    static List<MenuItem> userMenu(String room) throws Exception {
        TableView<?> users = (TableView<?>) node(room, "tbUsers");
        return fx(() -> {
            // Showing at 0,0 and hiding at once lets the menu's showing handlers run; the returned
            // list is the menu's own live list.
            ContextMenu menu = users.getContextMenu();
            menu.show(users, 0, 0);
            menu.hide();
            return menu.getItems();
        });
    }

    /** Answers the dialog on screen: the text (of a text dialog) and the button. */
    static void answer(String text, ButtonType button) throws Exception {
        // A timed-out or failing fx call counts as no dialog yet, so polling goes on.
        waitFor("a dialog", () -> {
            try {
                return fx(() -> dialog() != null);
            } catch (Exception e) {
                return false;
            }
        });
        fx(() -> {
            DialogPane pane = dialog();
            // A null text leaves the field as it is; otherwise the pane's first .text-field gets
            // it.
            if (text != null) ((TextField) pane.lookup(".text-field")).setText(text);
            ((Button) pane.lookupButton(button)).fire();
            return null;
        });
    }

    /**
     * Reads the open windows, so it runs only inside fx; the first window whose scene root is a
     * DialogPane wins, else null.
     */
    private static DialogPane dialog() {
        return Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null);
    }

    /** The chat page of the room, as HTML. */
    static String view(String room) {
        // Any failure, such as a missing tab or view, gives "" so a waiting caller simply polls
        // again.
        try {
            WebView view = webView(room, "chatView");
            return fx(() -> (String) view.getEngine().executeScript("document.body.innerHTML"));
        } catch (Exception e) {
            return "";
        }
    }

    static void waitForView(String room, String text) {
        // The failure message is built once, before polling, so on a timeout it shows the page as
        // it was when waiting began, with tags turned into spaces.
        waitFor("'" + text + "' in #" + room + ", which shows: " + view(room).replaceAll("<[^>]*>", " "),
                () -> view(room).contains(text));
    }

    /** A line sent from the room's editor path; waits past the flood limit first. */
    static void say(String room, String line) throws Exception {
        sleep(1100);
        fx(() -> {
            // SendLine runs on the FX thread, as it does when called from the room's editor.
            Chat.allRooms.get(room).SendLine(line);
            return null;
        });
    }

    /** Another member of a room, speaking the room host's wire directly. */
    static class Peer implements AutoCloseable {

        final String nick, room;
        /**
         * expect takes frames from here and drops those that don't match; seen keeps them all.
         */
        final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        final List<String> seen = new CopyOnWriteArrayList<>();    // every frame that arrived
        private final Socket socket;
        private final DataOutputStream out;

        /**
         * Room member: logs in to the host with the nick, then sends REQ 303 for the room; the
         * constructor returns only after a cnSetData frame, so the peer is set up when the test
         * goes on.
         */
        Peer(String nick, String room) throws IOException {
            this(nick, room, hostPort);
            send("LOGIN", nick, 0, "127.0.0.1");
            send("REQ", 303, room, "", false);
            expect("cnSetData");
        }

        /** A user logged in to the node. */
        Peer(String nick) throws IOException {
            // Node user: logs in and waits for LOGGED before returning.
            this(nick, "", nodePort);
            send("LOGIN", nick, 0);
            expect("LOGGED");
        }

        /** A connection to the port, which sends nothing yet. */
        Peer(String nick, String room, int port) throws IOException {
            this.nick = nick;
            this.room = room;
            socket = new Socket("localhost", port);
            out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The reader loops on Base.readFrame until it throws IOException, which happens once
            // either side closes the socket.
            new Thread(() -> {
                try {
                    while (true) {
                        String frame = Base.readFrame(in);
                        seen.add(frame);
                        frames.add(frame);
                    }
                } catch (IOException e) {
                    // closed
                }
            }).start();
        }

        void send(Object... tokens) throws IOException {
            // Tokens joins all arguments into one frame body, each as a token.
            Base.writeFrame(out, StringParser.Tokens(tokens));
        }

        /** Sends a room line (text, or SEP + control code ...) as the client does. */
        void say(String data) throws IOException {
            // The header tokens are room, address, 1, nick, two empty strings and 0; a separator
            // and a line break follow, then the data.
            send("MSG", StringParser.Tokens(room, "127.0.0.1", 1, nick, "", "", 0) + SEP + "\n" + data);
        }

        /** Says hello to alice, who lists me then. */
        void hello() throws IOException {
            // The HELO header goes as a header-only message: the data part is empty.
            tell("alice", StringParser.Tokens(room, "HELO", nick, "127.0.0.1", "127.0.0.1", "", "PK", "", "FX", 0), "");
        }

        /** Sends header-only or data messages to one member, e.g. HELO or a whisper. */
        void tell(String to, String header, String data) throws IOException {
            // A USER frame: the recipient, then header and data split by a line break.
            send("USER", to, header + "\n" + data);
        }

        /** The next frame that holds the text; fails after 20 s. */
        String expect(String text) {
            // One deadline for the whole call, so frames that don't match don't extend it; poll
            // returns null once the time is up, which ends the loop.
            long end = System.currentTimeMillis() + 20000;
            try {
                for (String frame; (frame = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                    if (frame.contains(text)) return frame;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // fail is generic in its return type, so it serves as this method's return value;
            // separators show as | in the message.
            return fail(nick + " did not get " + text.replace(SEP, "|"));
        }

        @Override
        public void close() throws IOException {
            // Closing the socket also ends the reader thread through its IOException.
            socket.close();
        }
    }
}
