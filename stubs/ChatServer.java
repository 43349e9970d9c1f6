/*
 * STAND-IN for the network node, its room host and the rooms' message wall, which cannot be had
 * here. One small program does their work on this machine, on loopback ports:
 *   node (default 7070): logs users in, answers a join with the room's join tags (refusing users
 *     banned from the room), opens private chats hosted by the asking user's program, keeps who
 *     is in which room and each user's modes (current room, status), answers room info, stats
 *     (/STATS, /SU) and profiles, passes requests (invites) from one user to another, and
 *     passes messages to a user, keeping them until that user logs in;
 *   room host (default 7071): the program's own RoomHost (org.norlenix.core.network), hosting
 *     the rooms that are not secure direct;
 *   wall (default 7072, http): per room, the wall page (wall/ROOM?nick=N; with &text=T it posts T,
 *     which the room hears as the MSG control line), the count of its messages
 *     (websvc/getMessageCount) and the room's operators (websvc/setAdmins).
 * Run after the build (mvn compile): java -cp target/classes stubs/ChatServer.java [nodePort [hostPort [wallPort]]]
 * (the client's settings garnono.node, garnono.lanhost and garnono.wall point at it).
 * Wire (as the client's Base and NodeClient): each message is a 4-byte length and UTF-8 text of
 * StringParser tokens.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.RoomHost;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;

public class ChatServer {

    static final String NODE_CODE = "LocalNode";
    static final String HOST_CODE = "LocalHost";
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    static final Date started = new Date();
    static final RoomHost host = new RoomHost(null);
    static final Map<String, Conn> online = new ConcurrentHashMap<>();    // node logins by nick
    static final Map<String, List<Object[]>> kept = new ConcurrentHashMap<>();    // messages by nick
    static final Map<String, List<String>> walls = new ConcurrentHashMap<>();    // posts by room
    static int hostPort;

    /** One user logged in to the node. */
    static class Conn {
        final DataOutputStream out;
        final Date since = new Date();
        String nick = "", address, serverPort = "0", currentRoom = "", status = "";

        Conn(Socket socket) throws IOException {
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            address = socket.getInetAddress().getHostAddress();
        }

        void send(Object... tokens) {
            try {
                Base.writeFrame(out, StringParser.Tokens(tokens));
            } catch (IOException e) {
                System.err.println("send to " + nick + ": " + e.getMessage());
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int nodePort = args.length > 0 ? Integer.parseInt(args[0]) : 7070;
        hostPort = args.length > 1 ? Integer.parseInt(args[1]) : 7071;
        int wallPort = args.length > 2 ? Integer.parseInt(args[2]) : 7072;
        ServerSocket node = new ServerSocket(nodePort, 50, LOOPBACK);
        host.start(hostPort);
        HttpServer wall = HttpServer.create(new InetSocketAddress(LOOPBACK, wallPort), 0);
        wall.createContext("/wall/index.php/", ChatServer::wall);
        wall.start();
        System.out.println("node on " + nodePort + ", room host on " + hostPort + ", wall on " + wallPort);
        while (true) {
            Socket socket = node.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        Conn c = null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            c = new Conn(socket);
            while (true) node(c, new StringParser(Base.readFrame(in)));
        } catch (IOException e) {
            if (c != null) online.remove(c.nick, c);
        }
    }

    // ---- node

    static void node(Conn c, StringParser sp) {
        String cmd = sp.GetToken();
        switch (cmd) {
            case "LOGIN":
                String nick = sp.GetToken();
                if (online.putIfAbsent(nick, c) != null) {
                    c.send("ERROR", "The nick " + nick + " is already in use.");
                    return;
                }
                c.nick = nick;
                c.serverPort = sp.GetToken();
                c.send("LOGGED", NODE_CODE, c.address);
                List<Object[]> messages = kept.remove(nick);
                if (messages != null) messages.forEach(c::send);
                break;
            case "JOIN": {
                String name = sp.GetToken();
                if (name.isEmpty()) {
                    c.send("ERROR", "A room needs a name.");
                    return;
                }
                RoomHost.Room room = host.rooms.computeIfAbsent(name, n -> new RoomHost.Room(n, c.nick));
                if (room.banned.contains(c.nick)) {
                    c.send("ERROR", "You are banned from #" + room.name);
                    return;
                }
                TagValues tags = new TagValues();
                tags.set("Channel", room.name);
                tags.set("Pass", sp.GetToken());
                tags.set("Host", HOST_CODE);
                tags.set("HostAddress", LOOPBACK.getHostAddress());
                tags.set("HostPort", hostPort);
                tags.set("Mode", room.mode);
                tags.set("Theme", "style");
                tags.set("Private", sp.GetToken());
                tags.set("DCC", false);
                tags.set("OwnerStatus", room.owner.equals(c.nick));
                tags.set("OpStatus", false);
                c.send("JOINED", tags.toString());
                break;
            }
            case "PRIVATE": {
                // a private chat, hosted by the program of the user who opens it
                String name = sp.GetToken();
                TagValues tags = new TagValues(sp.GetToken());
                tags.set("Channel", name);
                tags.set("Pass", "");
                tags.set("Host", c.nick);
                tags.set("HostAddress", c.address);
                tags.set("HostLocalAddress", c.address);
                tags.set("HostPort", c.serverPort);
                tags.set("DCC", true);
                tags.set("OwnerStatus", true);
                if (tags.get("Mode").isEmpty()) tags.set("Mode", "li");
                c.send("JOINED", tags.toString());
                break;
            }
            case "ROOMINFO": {
                RoomHost.Room room = host.rooms.get(sp.CopyToken());
                c.send("ROOMINFO", sp.GetToken(), room == null ? "" : "Topic=" + room.topic + "&Mode=" + room.mode
                        + "&Users=" + room.members.size());
                break;
            }
            case "STATS":
                c.send("nnWelcome", sp.GetToken(), stats(sp.GetToken()));
                break;
            case "USERMODE":
                String mode = sp.GetToken();
                if (mode.startsWith("CR")) {
                    c.currentRoom = mode.substring(2);
                } else if (mode.startsWith("ST")) {
                    c.status = mode.substring(2);
                }
                break;
            case "REQUEST": {
                // a request of one user to another, e.g. IV (an invite)
                Conn to = online.get(sp.GetToken());
                if (to == null) {
                    c.send("ERROR", "That user is not online.");
                } else {
                    to.send("REQUEST", c.nick, sp.toString());
                }
                break;
            }
            case "MESSAGE": {
                // a message to a user, stamped with its time; kept while that user is offline
                String to = sp.GetToken();
                Object[] message = {"MESSAGE", c.nick, System.currentTimeMillis(), sp.GetToken()};
                Conn u = online.get(to);
                if (u != null) {
                    u.send(message);
                } else {
                    kept.computeIfAbsent(to, k -> new ArrayList<>()).add(message);
                }
                break;
            }
            case "ASK": {
                // "PR" + nick: the user's profile
                Conn u = online.get(sp.GetToken().substring(2));
                if (u == null) {
                    c.send("ERROR", "That user is not online.");
                    return;
                }
                List<String> rooms = new ArrayList<>();
                host.rooms.values().forEach(r -> {
                    if (r.members.containsKey(u.nick)) rooms.add("#" + r.name);
                });
                c.send("PROFILE", u.nick, "Nick: " + u.nick,
                        "Status: " + (u.status.contains("a") ? "away" : u.status.contains("b") ? "busy" : "available"),
                        "Current room: " + (u.currentRoom.isEmpty() ? "-" : "#" + u.currentRoom),
                        "Rooms: " + String.join(", ", rooms), "Online since: " + u.since, "Node: " + NODE_CODE);
                break;
            }
            default:
                System.err.println("node: unknown request " + cmd);
        }
    }

    static String stats(String cmd) {
        switch (cmd.trim().toUpperCase()) {
            case "STATS":
                return "Node " + NODE_CODE + ": " + online.size() + " users online, " + host.rooms.size()
                        + " rooms, up since " + started;
            case "USERS":
                List<String> users = new ArrayList<>();
                online.values().forEach(u -> users.add(u.nick + (u.currentRoom.isEmpty() ? "" : " in #" + u.currentRoom)));
                return "Users online: " + String.join(", ", users);
            case "ROOMS":
                List<String> list = new ArrayList<>();
                host.rooms.values().forEach(r -> list.add("#" + r.name + " (" + r.members.size() + ")"));
                return "Rooms: " + String.join(", ", list);
            default:
                return "Unknown command: " + cmd + " (STATS, USERS, ROOMS)";
        }
    }

    // ---- wall: wall/<room>?nick=<nick>[&text=<text>], websvc/getMessageCount/<room>, websvc/setAdmins/<room>/<ops>

    static void wall(HttpExchange x) throws IOException {
        String[] p = x.getRequestURI().getRawPath().substring(x.getHttpContext().getPath().length()).split("/");
        for (int n = 0; n < p.length; n++) p[n] = URLDecoder.decode(p[n], StandardCharsets.UTF_8);
        Map<String, String> query = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        String answer = "";
        if (p[0].equals("websvc") && p[1].equals("getMessageCount")) {
            answer = "" + walls.getOrDefault(p[2], List.of()).size();
        } else if (p[0].equals("websvc") && p[1].equals("setAdmins")) {
            System.out.println("wall admins of #" + p[2] + ": " + (p.length > 3 ? p[3] : ""));
        } else if (p[0].equals("wall")) {
            List<String> posts = walls.computeIfAbsent(p[1], room -> new CopyOnWriteArrayList<>());
            String nick = query.getOrDefault("nick", "");
            String text = query.getOrDefault("text", "").trim();
            if (!text.isEmpty()) {
                posts.add("<p><b>" + html(nick) + ":</b> " + html(text) + " <small>" + new Date() + "</small></p>");
                RoomHost.Room room = host.rooms.get(p[1]);
                for (RoomHost.Member m : room == null ? List.<RoomHost.Member>of() : room.getMembers()) {
                    m.send("cnChatMessage", StringParser.Tokens(room.name, "CTRL", nick) + "\n"
                            + StringParser.Tokens("MSG", false, false));
                }
            }
            answer = "<html><body><h3>#" + html(p[1]) + "</h3>" + String.join("", posts)
                    + "<form><input type=hidden name=nick value=\"" + html(nick) + "\"><input name=text size=60>"
                    + " <input type=submit value=Post></form></body></html>";
        }
        byte[] data = answer.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", answer.startsWith("<html>") ? "text/html; charset=utf-8" : "text/plain");
        x.sendResponseHeaders(200, data.length);
        x.getResponseBody().write(data);
        x.close();
    }

    static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
