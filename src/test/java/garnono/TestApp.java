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
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javafx.application.Platform;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.network.Base;
import org.norlenix.core.util.StringParser;
import org.norlenix.gui.WindowManager;

/**
 * Starts the stand-in servers (stubs/ChatServer.java) and the program, once for all tests, as
 * user "alice", and waits until she is in #lounge, her AutoJoin room; Peer plays another member
 * of a room.
 */
final class TestApp {

    static final String SEP = StringParser.CH_SEP.toString();
    static int hostPort;
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        int nodePort = freePort();
        hostPort = freePort();
        Process server = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "stubs/ChatServer.java", "" + nodePort, "" + hostPort)
                .redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        waitFor("the stand-in servers", () -> {
            try (Socket socket = new Socket("localhost", hostPort)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        System.setProperty("garnono.node", "localhost:" + nodePort);
        Options.getInstance().User.Nick = "alice";
        Rooms.getInstance().put("lounge", "AutoJoin", true);
        CompletableFuture<Void> shown = new CompletableFuture<>();
        Platform.startup(() -> {
            try {
                new GarnoNo().start(new Stage());
                shown.complete(null);
            } catch (Exception e) {
                shown.completeExceptionally(e);
            }
        });
        shown.get(30, TimeUnit.SECONDS);
        waitFor("#lounge set up", () -> Chat.allRooms.containsKey("lounge") && Chat.allRooms.get("lounge").isUser("alice"));
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            sleep(100);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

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

    static WebView webView(String room, String id) throws Exception {
        return fx(() -> (WebView) WindowManager.getInstance().findTab("#" + room).getContent().lookup("#" + id));
    }

    /** The chat page of the room, as HTML. */
    static String view(String room) {
        try {
            WebView view = webView(room, "chatView");
            return fx(() -> (String) view.getEngine().executeScript("document.body.innerHTML"));
        } catch (Exception e) {
            return "";
        }
    }

    static void waitForView(String room, String text) {
        waitFor("'" + text + "' in #" + room + ", which shows: " + view(room).replaceAll("<[^>]*>", " "),
                () -> view(room).contains(text));
    }

    /** A line sent from the room's editor path; waits past the flood limit first. */
    static void say(String room, String line) throws Exception {
        sleep(1100);
        fx(() -> {
            Chat.allRooms.get(room).SendLine(line);
            return null;
        });
    }

    /** Another member of a room, speaking the room host's wire directly. */
    static class Peer implements AutoCloseable {

        final String nick, room;
        final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        private final Socket socket;
        private final DataOutputStream out;

        Peer(String nick, String room) throws IOException {
            this.nick = nick;
            this.room = room;
            socket = new Socket("localhost", hostPort);
            out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            new Thread(() -> {
                try {
                    while (true) frames.add(Base.readFrame(in));
                } catch (IOException e) {
                    // closed
                }
            }).start();
            send("LOGIN", nick, 0, "127.0.0.1");
            send("REQ", 303, room, "", false);
            expect("cnSetData");
        }

        void send(Object... tokens) throws IOException {
            Base.writeFrame(out, StringParser.Tokens(tokens));
        }

        /** Sends a room line (text, or SEP + control code ...) as the client does. */
        void say(String data) throws IOException {
            send("MSG", StringParser.Tokens(room, "127.0.0.1", 1, nick, "", "", 0) + SEP + "\n" + data);
        }

        /** Sends header-only or data messages to one member, e.g. HELO or a whisper. */
        void tell(String to, String header, String data) throws IOException {
            send("USER", to, header + "\n" + data);
        }

        /** The next frame that holds the text; fails after 20 s. */
        String expect(String text) {
            long end = System.currentTimeMillis() + 20000;
            try {
                for (String frame; (frame = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                    if (frame.contains(text)) return frame;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return fail(nick + " did not get " + text.replace(SEP, "|"));
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
