package org.norlenix.core.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;

/**
 * Host of chat rooms, the other end of ChatClient: keeps each room's members with their modes,
 * its topic, mode, welcome text, bans and gags; relays room lines and voice blocks to the room and
 * lines to one member; sends the setup data, user lists and welcome text; applies the operator
 * commands of ChatClient.Operator. Each program hosts its secure direct (DCC) rooms on its server
 * port; when its own user leaves such a room, the room moves to the next member with the HOST
 * control line.
 * There a connection whose first frame is a GET request is the program's file server
 * (DownloadManager.upload). The node's hosts run the same class for the other rooms.
 */
public class RoomHost {

    /** A room and its members (by nick). */
    public static class Room {
        public final String name, owner;
        public String topic = "", mode = "li", welcome = "Welcome to #$channel, $nick!";
        public final Map<String, Member> members = new LinkedHashMap<>();
        public final Map<String, String> modes = new ConcurrentHashMap<>();
        public final Set<String> banned = ConcurrentHashMap.newKeySet(), gagged = ConcurrentHashMap.newKeySet();

        public Room(String strName, String strOwner) {
            name = strName;
            owner = strOwner;
        }

        public List<Member> getMembers() {
            synchronized (this) {
                return new ArrayList<>(members.values());
            }
        }
    }

    /** A connected client: its LOGIN data. */
    public static class Member {
        private final DataOutputStream out;
        public String nick = "", address, localAddress = "", serverPort = "0";

        Member(Socket socket) throws IOException {
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            address = socket.getInetAddress().getHostAddress();
        }

        public void send(Object... tokens) {
            try {
                Base.writeFrame(out, StringParser.Tokens(tokens));
            } catch (IOException e) {
                Log.debug("RoomHost: cannot send to %s: %s", nick, e.getMessage());
            }
        }
    }

    public final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final String FHostNick;    // the user whose program hosts; null for a node's host

    public RoomHost(String strHostNick) {
        FHostNick = strHostNick;
    }

    /** Accepts clients on the port, each in a thread of its own. */
    public void start(int nPort) {
        Utils.RunInThread(() -> {
            try (ServerSocket server = new ServerSocket(nPort)) {
                while (true) {
                    Socket socket = server.accept();
                    Utils.RunInThread(() -> serve(socket));
                }
            } catch (IOException e) {
                Log.error("RoomHost: cannot host rooms on port %d: %s", nPort, e.getMessage());
            }
        });
    }

    private void serve(Socket socket) {
        Member c = null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            c = new Member(socket);
            while (true) {
                String strFrame = Base.readFrame(in);
                if (strFrame.startsWith("GET") && FHostNick != null) {      // my program's file server
                    DownloadManager.getInstance().upload(strFrame, c.out);
                    return;
                }
                request(c, strFrame);
            }
        } catch (IOException e) {
            if (c != null) {
                for (Room room : rooms.values()) leave(c, room);
            }
        }
    }

    private void request(Member c, String strFrame) {
        StringParser sp = new StringParser(strFrame);
        switch (sp.GetToken()) {
            case "LOGIN":
                c.nick = sp.GetToken();
                c.serverPort = sp.GetToken();
                c.localAddress = sp.GetToken();
                break;
            case "REQ":
                int nCode = sp.GetTokenInt();
                if (nCode == 303) {
                    join(c, sp.GetToken());
                } else if (nCode == 701) {
                    sp.GetToken();
                    String strChannel = sp.GetToken();
                    c.send("cnSystemMsg", strChannel, serverCommand(strChannel, sp.GetToken()));
                }
                break;
            case "REJOIN":
                join(c, sp.GetToken());
                break;
            case "LEAVE":
                leave(c, rooms.get(sp.GetToken()));
                break;
            case "REFRESH": {
                Room room = rooms.get(sp.GetToken());
                if (room != null) {
                    c.send("cnSetData", room.name, StringParser.Tokens(room.name, "<refresh>", false, users(room), "<end>"));
                }
                break;
            }
            case "OP":
                String strCmd = sp.GetToken();
                operator(c, strCmd.substring(0, 2), rooms.get(strCmd.substring(2)), sp);
                break;
            case "MSG":
            case "VOICE": {
                // header (channel first), line break, data (a line, or voice packets): to every other member
                String strMsg = sp.toString();
                String strEvent = strFrame.startsWith("MSG") ? "cnChatMessage" : "cnVoiceData";
                Room room = rooms.get(sp.GetToken());
                if (room != null && room.members.get(c.nick) == c && !room.gagged.contains(c.nick)) {
                    for (Member m : room.getMembers()) {
                        if (m != c) m.send(strEvent, strMsg);
                    }
                }
                break;
            }
            case "USER": {
                String strNick = sp.GetToken();
                String strMsg = sp.toString();
                Room room = rooms.get(sp.GetToken());
                Member m = room == null ? null : room.members.get(strNick);
                if (m != null) m.send("cnChatMessage", strMsg);
                break;
            }
            default:
                Log.warn("RoomHost: unknown request " + strFrame);
        }
    }

    // Code + channel, then the nick (the sender, or the target of a moderation) and the code's
    // arguments. Moderation needs an operator; helpers may change the topic.
    private void operator(Member c, String strCode, Room room, StringParser sp) {
        if (room == null) return;
        String strMode = room.modes.getOrDefault(c.nick, "");
        String strNick = sp.GetToken();
        boolean blnOp = Base.isMode(strMode, "o") || strCode.equals("MO") && Base.isMode(strMode, "H");
        switch (strCode) {
            case "WM":
                c.send("cnWelcomeInfo", room.name, room.welcome);
                return;
            case "ST":
                room.modes.put(c.nick, Base.resetMode(strMode, "ab") + sp.GetToken());
                return;
            case "AT":
            case "UA":
                room.modes.put(c.nick, Base.resetMode(strMode, "u") + (strCode.equals("UA") ? "u" : ""));
                return;
            case "FW":
                return;
        }
        if (!blnOp) {
            Log.warn("RoomHost: %s is no operator of #%s for %s", c.nick, room.name, strCode);
            return;
        }
        String strOn = room.modes.getOrDefault(strNick, "");
        switch (strCode) {
            case "MO":
                room.topic = sp.GetToken();
                room.mode = sp.GetToken();
                break;
            case "GO":
            case "GH":
                room.modes.put(strNick, Base.setMode(strOn, strCode.equals("GO") ? "o" : "H"));
                break;
            case "TO":
                if (!strNick.equals(room.owner)) room.modes.put(strNick, Base.resetMode(strOn, "o"));
                break;
            case "TH":
                room.modes.put(strNick, Base.resetMode(strOn, "H"));
                break;
            case "GA":
                room.gagged.add(strNick);
                break;
            case "UG":
                room.gagged.remove(strNick);
                break;
            case "KB":
                if (!strNick.equals(room.owner)) room.banned.add(strNick);
                break;
            case "KI":
                // put out: the member gets nothing more of the room; its program closes the room
                synchronized (room) {
                    if (!strNick.equals(room.owner)) room.members.remove(strNick);
                }
                break;
            case "CR":
                rooms.remove(room.name);
                for (Member m : room.getMembers()) m.send("cnClose", room.name, "");
                break;
            default:
                Log.warn("RoomHost: operator code %s not handled", strCode);
        }
    }

    private String serverCommand(String strChannel, String strText) {
        Room room = rooms.get(strChannel);
        switch (strText.trim().toLowerCase()) {
            case "users":
                return room == null ? "No such room" : "Users in #" + strChannel + ": " + String.join(", ", room.members.keySet());
            case "rooms":
                return "Rooms: " + String.join(", ", rooms.keySet());
            default:
                return "Unknown server command: " + strText + " (users, rooms)";
        }
    }

    private void join(Member c, String strChannel) {
        Room room = rooms.computeIfAbsent(strChannel, name -> new Room(name, c.nick));
        if (room.banned.contains(c.nick)) {
            c.send("cnClose", strChannel, "");
            return;
        }
        synchronized (room) {
            room.members.put(c.nick, c);
            // the operators stay operators when they come back; the status comes again
            String strMode = room.modes.getOrDefault(c.nick, room.owner.equals(c.nick) ? "ow" : "");
            room.modes.put(c.nick, Base.resetMode(strMode, "abu"));
        }
        c.send("cnLogged", strChannel, "");
        c.send("cnSetData", strChannel, StringParser.Tokens(strChannel, room.topic, room.mode, 0, room.members.size(),
                false, users(room), "<end>"));
    }

    private void leave(Member c, Room room) {
        if (room == null) return;
        synchronized (room) {
            if (!room.members.remove(c.nick, c)) return;
        }
        String strMode = room.modes.getOrDefault(c.nick, "");
        List<Member> members = room.getMembers();
        for (Member m : members) {
            m.send("cnChatMessage", StringParser.Tokens(room.name, "BYE!", c.nick, strMode, "") + "\n");
        }
        if (c.nick.equals(FHostNick) && !members.isEmpty()) {
            // my user left the room I host: the next member hosts it from now on
            Member next = members.get(0);
            rooms.remove(room.name);
            for (Member m : members) {
                m.send("cnChatMessage", StringParser.Tokens(room.name, "CTRL", c.nick) + "\n"
                        + StringParser.Tokens("HOST", next.nick, next.address, next.serverPort, ""));
            }
        }
    }

    // the user records of the setup data, in the TagValues text form; exported in DCC rooms
    private String users(Room room) {
        List<String> list = new ArrayList<>();
        for (Member m : room.getMembers()) {
            TagValues user = new TagValues();
            user.set("name", m.nick);
            user.set("mode", room.modes.getOrDefault(m.nick, ""));
            user.set("Address", m.address);
            user.set("AddressLocal", m.localAddress);
            user.set("ServerPort", m.serverPort);
            list.add(FHostNick == null ? user.toString() : user.export());
        }
        return String.join(StringParser.CH_SEP.toString(), list);
    }
}
