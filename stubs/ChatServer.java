/*
 * STAND-IN for the network node and the room host, which cannot be had here. One small program
 * does their work on this machine, on loopback ports:
 *   node (default 7070): logs users in, answers a join with the room's join tags, keeps who is
 *     in which room, answers room info and stats (/STATS, /SU), keeps user modes (current room, status);
 *   room host (default 7071): keeps each room's members, relays room lines to the room and
 *     lines to one member, sends the room's setup data, <refresh> user lists and welcome text,
 *     says who left, answers /SERVER requests (701) and the status codes (ST, AT, UA).
 * Run: java stubs/ChatServer.java [nodePort [hostPort]]   (the client's settings garnono.node
 * and garnono.lanhost point at it).
 * Wire (as the client's Base, NodeClient and ChatClient): each message is a 4-byte length and
 * UTF-8 text of tokens joined by \u0001; a chat message is its header, a line break, its data.
 */

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class ChatServer {

    static final String SEP = "\u0001";
    static final String NODE_CODE = "LocalNode";
    static final String HOST_CODE = "LocalHost";
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    static final Date started = new Date();
    static final Map<String, Room> rooms = new ConcurrentHashMap<>();
    static final Map<String, Conn> online = new ConcurrentHashMap<>();    // node logins by nick
    static int hostPort;

    /** A room: its state and its members (by nick) with their modes. */
    static class Room {
        final String name;
        final String owner;
        String topic = "", mode = "li", welcome = "Welcome to #$channel, $nick!";
        final Map<String, Conn> members = new LinkedHashMap<>();
        final Map<String, String> modes = new ConcurrentHashMap<>();

        Room(String name, String owner) {
            this.name = name;
            this.owner = owner;
        }
    }

    /** One client connection, to the node or to the host. */
    static class Conn {
        final Socket socket;
        final DataOutputStream out;
        String nick = "", address, localAddress = "", serverPort = "0", currentRoom = "", status = "";

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            address = socket.getInetAddress().getHostAddress();
        }

        void send(Object... tokens) {
            byte[] data = join(tokens).getBytes(StandardCharsets.UTF_8);
            synchronized (out) {
                try {
                    out.writeInt(data.length);
                    out.write(data);
                    out.flush();
                } catch (IOException e) {
                    System.err.println("send to " + nick + ": " + e.getMessage());
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int nodePort = args.length > 0 ? Integer.parseInt(args[0]) : 7070;
        hostPort = args.length > 1 ? Integer.parseInt(args[1]) : 7071;
        ServerSocket node = new ServerSocket(nodePort, 50, LOOPBACK);
        ServerSocket host = new ServerSocket(hostPort, 50, LOOPBACK);
        new Thread(() -> serve(host, ChatServer::host, ChatServer::hostGone)).start();
        System.out.println("node on " + nodePort + ", room host on " + hostPort);
        serve(node, ChatServer::node, c -> online.remove(c.nick, c));
    }

    static void serve(ServerSocket server, BiConsumer<Conn, String> handler, Consumer<Conn> gone) {
        while (true) {
            try {
                Socket socket = server.accept();
                new Thread(() -> {
                    Conn c = null;
                    try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                        c = new Conn(socket);
                        while (true) {
                            byte[] data = new byte[in.readInt()];
                            in.readFully(data);
                            handler.accept(c, new String(data, StandardCharsets.UTF_8));
                        }
                    } catch (IOException e) {
                        if (c != null) gone.accept(c);
                    }
                }).start();
            } catch (IOException e) {
                System.err.println("accept: " + e.getMessage());
            }
        }
    }

    // ---- node

    static void node(Conn c, String frame) {
        List<String> t = split(frame);
        switch (t.get(0)) {
            case "LOGIN":
                if (online.putIfAbsent(t.get(1), c) != null) {
                    c.send("ERROR", "The nick " + t.get(1) + " is already in use.");
                    return;
                }
                c.nick = t.get(1);
                c.send("LOGGED", NODE_CODE);
                break;
            case "JOIN": {
                Room room = rooms.computeIfAbsent(t.get(1), name -> new Room(name, c.nick));
                c.send("JOINED", tags("Channel", room.name, "Pass", t.get(2), "Host", HOST_CODE,
                        "HostAddress", LOOPBACK.getHostAddress(), "HostPort", hostPort, "Mode", room.mode,
                        "Theme", "style", "Private", t.get(3), "DCC", false,
                        "OwnerStatus", room.owner.equals(c.nick), "OpStatus", false));
                break;
            }
            case "ROOMINFO": {
                Room room = rooms.get(t.get(1));
                c.send("ROOMINFO", t.get(1), room == null ? "" : tags("Channel", room.name, "Topic", room.topic,
                        "Mode", room.mode, "Users", room.members.size()));
                break;
            }
            case "STATS":
                c.send("nnWelcome", t.get(1), stats(t.get(2)));
                break;
            case "USERMODE":
                String mode = t.get(1);
                if (mode.startsWith("CR")) {
                    c.currentRoom = mode.substring(2);
                } else if (mode.startsWith("ST")) {
                    c.status = mode.substring(2);
                }
                break;
            default:
                System.err.println("node: unknown request " + t.get(0));
        }
    }

    static String stats(String cmd) {
        switch (cmd.trim().toUpperCase()) {
            case "STATS":
                return "Node " + NODE_CODE + ": " + online.size() + " users online, " + rooms.size()
                        + " rooms, up since " + started;
            case "USERS":
                return "Users online: " + String.join(", ", online.keySet());
            case "ROOMS":
                List<String> list = new ArrayList<>();
                rooms.values().forEach(r -> list.add("#" + r.name + " (" + r.members.size() + ")"));
                return "Rooms: " + String.join(", ", list);
            default:
                return "Unknown command: " + cmd + " (STATS, USERS, ROOMS)";
        }
    }

    // ---- room host

    static void host(Conn c, String frame) {
        List<String> t = split(frame);
        switch (t.get(0)) {
            case "LOGIN":
                c.nick = t.get(1);
                c.serverPort = t.get(2);
                c.localAddress = t.get(3);
                break;
            case "REQ":
                if (t.get(1).equals("303")) {
                    join(c, t.get(2));
                } else if (t.get(1).equals("701")) {
                    c.send("cnSystemMsg", t.get(3), serverCommand(t.get(3), t.get(4)));
                }
                break;
            case "REJOIN":
                join(c, t.get(1));
                break;
            case "LEAVE":
                leave(c, rooms.get(t.get(1)));
                break;
            case "REFRESH": {
                Room room = rooms.get(t.get(1));
                if (room != null) {
                    c.send("cnSetData", room.name, join(room.name, "<refresh>", false, users(room), "<end>"));
                }
                break;
            }
            case "OP":
                operator(c, t.get(1).substring(0, 2), t.get(1).substring(2), t);
                break;
            case "MSG": {
                // header (channel first), line break, data: to every other member
                String msg = frame.substring(frame.indexOf(SEP) + 1);
                Room room = rooms.get(t.get(1));
                if (room != null && room.members.get(c.nick) == c) {
                    for (Conn m : members(room)) {
                        if (m != c) m.send("cnChatMessage", msg);
                    }
                }
                break;
            }
            case "USER": {
                Room room = rooms.get(t.get(2));
                Conn m = room == null ? null : room.members.get(t.get(1));
                if (m != null) m.send("cnChatMessage", frame.substring(frame.indexOf(SEP, 5) + 1));
                break;
            }
            default:
                System.err.println("host: unknown request " + t.get(0));
        }
    }

    // code + channel, then separated fields: nick and the code's arguments
    static void operator(Conn c, String code, String channel, List<String> t) {
        Room room = rooms.get(channel);
        if (room == null) return;
        String mode = room.modes.getOrDefault(c.nick, "");
        switch (code) {
            case "WM":
                c.send("cnWelcomeInfo", channel, room.welcome);
                break;
            case "ST":
                room.modes.put(c.nick, mode.replaceAll("[ab]", "") + t.get(3));
                break;
            case "AT":
                room.modes.put(c.nick, mode.replace("u", ""));
                break;
            case "UA":
                room.modes.put(c.nick, mode.replace("u", "") + "u");
                break;
            default:
                System.err.println("host: operator code " + code + " not handled");
        }
    }

    static String serverCommand(String channel, String text) {
        Room room = rooms.get(channel);
        switch (text.trim().toLowerCase()) {
            case "users":
                return room == null ? "No such room" : "Users in #" + channel + ": " + String.join(", ", room.members.keySet());
            case "rooms":
                return "Rooms on " + HOST_CODE + ": " + String.join(", ", rooms.keySet());
            default:
                return "Unknown server command: " + text + " (users, rooms)";
        }
    }

    static void join(Conn c, String channel) {
        Room room = rooms.computeIfAbsent(channel, name -> new Room(name, c.nick));
        synchronized (room) {
            room.members.put(c.nick, c);
            room.modes.putIfAbsent(c.nick, room.owner.equals(c.nick) ? "ow" : "");
        }
        c.send("cnLogged", channel, "");
        c.send("cnSetData", channel, join(channel, room.topic, room.mode, 0, room.members.size(), false,
                users(room), "<end>"));
    }

    static void leave(Conn c, Room room) {
        if (room == null) return;
        synchronized (room) {
            if (!room.members.remove(c.nick, c)) return;
            if (room.members.isEmpty()) rooms.remove(room.name);
        }
        String mode = room.modes.remove(c.nick);
        for (Conn m : members(room)) {
            m.send("cnChatMessage", join(room.name, "BYE!", c.nick, mode, "") + "\n");
        }
    }

    static void hostGone(Conn c) {
        for (Room room : rooms.values()) leave(c, room);
    }

    static List<Conn> members(Room room) {
        synchronized (room) {
            return new ArrayList<>(room.members.values());
        }
    }

    // the user records of the setup data, in the client's TagValues text form
    static String users(Room room) {
        List<String> list = new ArrayList<>();
        for (Conn m : members(room)) {
            list.add(tags("name", m.nick, "mode", room.modes.getOrDefault(m.nick, ""), "Address", m.address,
                    "AddressLocal", m.localAddress, "ServerPort", m.serverPort));
        }
        return String.join(SEP, list);
    }

    // ---- tokens

    static String tags(Object... pairs) {
        List<String> list = new ArrayList<>();
        for (int n = 0; n < pairs.length; n += 2) {
            list.add(URLEncoder.encode(String.valueOf(pairs[n]), StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(String.valueOf(pairs[n + 1]), StandardCharsets.UTF_8));
        }
        return String.join("&", list);
    }

    static String join(Object... tokens) {
        List<String> list = new ArrayList<>();
        for (Object token : tokens) list.add(String.valueOf(token));
        return String.join(SEP, list);
    }

    // the tokens, with "" for missing ones up to the sixth
    static List<String> split(String text) {
        List<String> list = new ArrayList<>(List.of(text.split(SEP, -1)));
        while (list.size() < 6) list.add("");
        return list;
    }
}
