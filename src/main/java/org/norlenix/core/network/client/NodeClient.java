package org.norlenix.core.network.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Rooms;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.Base;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Utils;

/**
 * Connection to the network node (login, rooms, users), at the address of the setting
 * garnono.node ("host:port"). Messages are Base frames of StringParser tokens. The client sends
 * LOGIN, JOIN, PRIVATE, STATS, USERMODE, ROOMINFO, ASK, REQUEST and MESSAGE (to another user);
 * the node answers LOGGED (node code, my address), JOINED (the room's join tags), ROOMINFO, PROFILE
 * (nick, lines), REQUEST (from, code, data), MESSAGE (from, time in ms, text), ERROR (a text for
 * the user), or a NodeNotify event for one room ("event, channel, data"). A dropped connection is
 * tried again every few seconds and logs in again.
 */
public class NodeClient {

    /** Events reported to the room listeners. */
    public enum NodeNotify {
        nnTick, nnFocusEditor, nnChatAttention, nnClose, nnWelcome, nnRedoCustomMessages
    }

    /** Receiver of node events for one room. */
    public interface NodeListener {

        void onNotify(NodeNotify event, String strRequest);
    }

    // Rooms waiting to be joined by checkAutoJoin.
    public static final List<String> autojoinRooms = new ArrayList<>();
    private static final int RETRY_MS = 3000;
    private static final long TICK_MS = 4000;     // 15 ticks: the minute of the rooms' user refresh

    public String FCode = "";      // code of the node we are on
    /** Opens the room the node let us join, with its join tags (called on the network thread). */
    public Consumer<TagValues> onJoin = tags -> { };
    /** Shows a refusal of the node (called on the network thread). */
    public Consumer<String> onError = text -> { };
    /** Shows a user's profile: nick, then its lines (called on the network thread). */
    public Consumer<StringParser> onProfile = sp -> { };
    /** Takes another user's request: from, code, data (called on the network thread). */
    public Consumer<StringParser> onRequest = sp -> { };
    /** Takes a message of another user: from, time in ms, text (called on the network thread). */
    public Consumer<StringParser> onMessage = sp -> { };

    private final Map<String, NodeListener> listeners = new ConcurrentHashMap<>();   // by channel
    private DataInputStream in;
    private DataOutputStream out;
    private volatile boolean connected, logged;

    // Own status mode from the mode the host gives; kept as given until the node protocol maps it.
    public static String getStatusModeString(String strMode) {
        return strMode;
    }

    public boolean isLogged() {
        return logged;
    }

    // Connects to the node and logs in with my nick; the rooms marked AutoJoin are joined then.
    public void login() {
        Utils.RunInThread(this::run);
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                notifyListeners(NodeNotify.nnTick, "");
            }
        }, TICK_MS, TICK_MS);
    }

    private void run() {
        String[] address = System.getProperty("garnono.node", "localhost:7070").split(":");
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 5000);
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                connected = true;
                send("LOGIN", Status.getInstance().getNick(), Options.getInstance().ServerPort);
                while (true) {
                    dispatch(Base.readFrame(in));
                }
            } catch (IOException e) {
                Log.error("NodeClient: no connection to the node: " + e.getMessage());
            }
            connected = false;
            logged = false;
            Utils.sleep(RETRY_MS);
        }
    }

    private void dispatch(String strFrame) {
        StringParser sp = new StringParser(strFrame);
        String strCmd = sp.GetToken();
        switch (strCmd) {
            case "LOGGED":
                boolean first = FCode.isEmpty();
                FCode = sp.GetToken();
                Status.getInstance().FOwnIP = sp.GetToken();
                logged = true;
                if (first) {
                    Rooms rooms = Rooms.getInstance();
                    for (String room : rooms.getRooms()) {
                        if (rooms.getBoolean(room, "AutoJoin") && !autojoinRooms.contains(room)) {
                            autojoinRooms.add(room);
                        }
                    }
                }
                checkAutoJoin();
                break;
            case "JOINED":
                onJoin.accept(new TagValues(sp.GetToken()));
                break;
            case "ERROR":
                onError.accept(sp.GetToken());
                checkAutoJoin();
                break;
            case "PROFILE":
                onProfile.accept(sp);
                break;
            case "REQUEST":
                onRequest.accept(sp);
                break;
            case "MESSAGE":
                onMessage.accept(sp);
                break;
            case "ROOMINFO":
                Log.debug("NodeClient: room info " + sp.toPrint());
                break;
            default:
                NodeListener listener = listeners.get(sp.GetToken());
                if (listener != null) {
                    listener.onNotify(NodeNotify.valueOf(strCmd), sp.toString());
                }
        }
    }

    // Tells every room of the event.
    public void notifyListeners(NodeNotify event, String strData) {
        for (NodeListener listener : listeners.values()) {
            listener.onNotify(event, strData);
        }
    }

    private void send(Object... tokens) {
        if (!connected) {
            return;
        }
        try {
            Base.writeFrame(out, StringParser.Tokens(tokens));
        } catch (IOException e) {
            Log.error("NodeClient: cannot send: " + e.getMessage());
        }
    }

    // Routes the channel's events to the listener, replacing an earlier one.
    public void addListener(String strChannel, NodeListener listener) {
        listeners.put(strChannel, listener);
    }

    // Joins the next room of autojoinRooms; each room that opens calls it again for the next.
    public synchronized void checkAutoJoin() {
        if (!logged || autojoinRooms.isEmpty()) {
            return;
        }
        String room = autojoinRooms.remove(0);
        Rooms rooms = Rooms.getInstance();
        join(room, rooms.get(room, "password"), rooms.getBoolean(room, "Private"), "", false);
    }

    public void join(String strRoom, String strPassword, boolean blnPrivate, String strData, boolean blnFlag) {
        send("JOIN", strRoom, strPassword, blnPrivate, strData);
    }

    // The node answers with the join tags of a private chat that my program hosts.
    public void openPrivateRoom(String strRoom, String strTags) {
        send("PRIVATE", strRoom, strTags);
    }

    // "PR" + nick asks for the user's profile.
    public void AskUser(String strRequest) {
        send("ASK", strRequest);
    }

    // A request with a 2-letter code (e.g. IV, an invite) to another user.
    public void UserRequest(String strNick, String strCode, String strData) {
        send("REQUEST", strNick, strCode, strData);
    }

    // A message to another user; the node keeps it until that user logs in.
    public void SendMessage(String strNick, String strText) {
        send("MESSAGE", strNick, strText);
    }

    // Channel + command (STATS, or a /SU command); the answer shows in that room.
    public void RequestStats(String strRequest) {
        send("STATS", strRequest);
    }

    public void RoomInfo(String strRoom) {
        send("ROOMINFO", strRoom);
    }

    // "CR" + room publishes the current room, "ST" + letters my status.
    public void UserMode(String strMode) {
        send("USERMODE", strMode);
    }

    // The room now has the user's attention; every room hears which one.
    public void ChatAttention(String strChannel) {
        notifyListeners(NodeNotify.nnChatAttention, strChannel);
    }

    public void resetIdleTime() {
    }
}
