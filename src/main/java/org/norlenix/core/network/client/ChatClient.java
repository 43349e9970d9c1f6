package org.norlenix.core.network.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.norlenix.core.model.Options;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.Base;
import org.norlenix.core.network.ConnectionManager;
import org.norlenix.core.network.files.DownloadManager;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.Utils;

/**
 * Connection to a room host, shared by the rooms on that host. Built by
 * FTNChatClient.GetChatClient (hosted rooms) or P2PChatClient.GetChatClient (secure direct).
 * Each message is a Base frame of StringParser tokens. The client sends LOGIN (nick, server port,
 * local address) on connecting, then requests such as REQ, OP, MSG and USER; the host sends
 * "event, channel, data", which goes to the channel's listener as that ChatNotify event. A chat
 * message (cnChatMessage) is its header, a line break, then its data; the header's first token
 * is the channel, gone when the listener gets it. A voice block (VOICE, then cnVoiceData) is its
 * header, a line break, then its Opus packets in Base64, one token each. A dropped connection is
 * tried again every few seconds (cnReconnecting, then cnReconnect).
 */
public abstract class ChatClient {

    /** Events reported to the room listeners. */
    public enum ChatNotify {
        cnDisconnect, cnReconnect, cnReconnecting, cnJoin, cnPrivateChatStarted, cnChatMessage,
        cnVarsData, cnSetData, cnLogged, cnVoiceData, cnSystemMsg, cnWelcomeInfo, cnRedirect,
        cnFirewallPassed, cnStatusChange, cnClose
    }

    /** Receiver of a room's events; called on a network thread. */
    public interface ChatListener {

        void onNotify(ChatNotify event, String strRequest);

        // One Opus packet of voice post nBlockId, after the block's cnVoiceData header; last marks
        // the end of the block.
        void onVoiceBlock(int nBlockId, ByteBuffer block, boolean last);
    }

    /** The live clients, so that one connection serves every room of its host. */
    protected static final List<ChatClient> clients = new CopyOnWriteArrayList<>();
    private static final int RETRY_MS = 3000;

    protected final String FHost;      // host code (nick)
    protected final String FIP;
    protected final int FPort;
    protected final Map<String, ChatListener> listeners = new ConcurrentHashMap<>();   // by channel

    private Socket socket;
    private DataOutputStream out;
    private DataInputStream in;
    private volatile boolean connected, closed;

    // The live client of that type to that address, or null.
    protected static ChatClient find(Class<?> type, String strIP, int nPort) {
        for (ChatClient client : clients) {
            if (type.isInstance(client) && client.FIP.equals(strIP) && client.FPort == nPort) {
                return client;
            }
        }
        return null;
    }

    protected ChatClient(String strHost, String strIP, int nPort) {
        FHost = strHost;
        FIP = strIP;
        FPort = nPort;
    }

    // Tells every room of every host my new status letters ("" = available).
    public static void statusChanged(String strStatus) {
        for (ChatClient client : clients) {
            client.notifyListeners(ChatNotify.cnStatusChange, strStatus);
        }
    }

    // Connects, waiting for the first attempt, then reads in a thread that also reconnects.
    protected void start() {
        clients.add(this);
        try {
            open();
        } catch (IOException e) {
            Log.error("ChatClient: cannot connect to %s:%d: %s", FIP, FPort, e.getMessage());
        }
        Utils.RunInThread(this::run);
    }

    private void open() throws IOException {
        Socket sock = new Socket();
        sock.connect(new InetSocketAddress(FIP, FPort), 5000);
        socket = sock;
        in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
        connected = true;
        send("LOGIN", Status.getInstance().getNick(), Options.getInstance().ServerPort,
                sock.getLocalAddress().getHostAddress());
    }

    private void run() {
        if (!connected) {
            Utils.sleep(1000);    // the rooms add their listeners first
            notifyListeners(ChatNotify.cnDisconnect, "");
        }
        while (!closed) {
            try {
                if (!connected) {
                    Utils.sleep(RETRY_MS);
                    open();
                    notifyListeners(ChatNotify.cnReconnect, "");
                }
                dispatch(Base.readFrame(in));
            } catch (IOException e) {
                if (connected && !closed) {
                    connected = false;
                    Log.error("ChatClient: connection to %s lost: %s", FHost, e.getMessage());
                    notifyListeners(ChatNotify.cnReconnecting, "");
                }
            }
        }
    }

    // "event, channel, data" from the host to the channel's listener
    private void dispatch(String strFrame) {
        StringParser sp = new StringParser(strFrame);
        ChatNotify event = ChatNotify.valueOf(sp.GetToken());
        ChatListener listener = listeners.get(sp.GetToken());
        if (listener != null && event == ChatNotify.cnVoiceData) {
            voiceArrived(listener, sp.toString());
        } else if (listener != null) {
            listener.onNotify(event, sp.toString());
        }
    }

    // The block's header (post id first) to onNotify, then each of its packets to onVoiceBlock.
    private static void voiceArrived(ChatListener listener, String strData) {
        int n = strData.indexOf('\n');
        listener.onNotify(ChatNotify.cnVoiceData, strData.substring(0, n));
        int nPostId = new StringParser(strData).GetTokenInt();
        StringParser sp = new StringParser(strData.substring(n + 1));
        while (sp.hasnext()) {
            ByteBuffer packet = ByteBuffer.wrap(Base64.getDecoder().decode(sp.GetToken()));
            listener.onVoiceBlock(nPostId, packet, !sp.hasnext());
        }
    }

    private void notifyListeners(ChatNotify event, String strData) {
        for (ChatListener listener : listeners.values()) {
            listener.onNotify(event, strData);
        }
    }

    protected void send(Object... tokens) {
        if (!connected) {
            return;
        }
        try {
            Base.writeFrame(out, StringParser.Tokens(tokens));
        } catch (IOException e) {
            Log.error("ChatClient: cannot send to %s: %s", FHost, e.getMessage());
        }
    }

    public boolean IsConnected() {
        return connected;
    }

    public String getHostCode() {
        return FHost;
    }

    public String getIP() {
        return FIP;
    }

    public int getPort() {
        return FPort;
    }

    // Routes the channel's events to the listener, replacing an earlier one.
    public void addListener(String strChannel, ChatListener listener) {
        listeners.put(strChannel, listener);
    }

    // Leaves the channel and drops its listener; the connection ends with its last channel.
    public void ReturnChatClient(String strChannel) {
        listeners.remove(strChannel);
        send("LEAVE", strChannel);
        if (listeners.isEmpty()) {
            closed = true;
            clients.remove(this);
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                Log.debug("ChatClient: close: " + e.getMessage());
            }
        }
    }

    // Joins again after a reconnection: channel and private flag.
    public void ReJoin(String strData) {
        send("REJOIN", strData);
    }

    // The answer comes as cnSetData with the "<refresh>" user list.
    public void RefreshList(String strChannel, String strMode) {
        send("REFRESH", strChannel, strMode);
    }

    // Numbered request to the host (303 join, 232 firewall passed, 701 /SERVER).
    public void SendRequest(int nCode, String strData) {
        send("REQ", nCode, strData);
    }

    // 2-letter operator command + room [+ separator + nick].
    public void Operator(String strCmd) {
        send("OP", strCmd);
    }

    // "PR" + nick asks for the user's profile, which the node keeps.
    public void AskUser(String strRequest) {
        Status.getInstance().nodeClient.AskUser(strRequest);
    }

    // To the whole room.
    public void SendChatMsg(String strHeader, String strData) {
        send("MSG", strHeader + "\n" + strData);
    }

    // To one member of the room named by the header's channel.
    public void SendUserMsg(String strNick, String strHeader, String strData) {
        send("USER", strNick, strHeader + "\n" + strData);
    }

    // Sends one block of voice packets to the room of the header's channel; the packets are not
    // consumed.
    public void SendVoice(List<ByteBuffer> packets, int nPostId, String strHeader) {
        List<String> data = new ArrayList<>();
        for (ByteBuffer packet : packets) {
            byte[] bytes = new byte[packet.remaining()];
            packet.duplicate().get(bytes);
            data.add(Base64.getEncoder().encodeToString(bytes));
        }
        send("VOICE", strHeader + "\n" + String.join(StringParser.CH_SEP.toString(), data));
    }

    // An IV request to the user, laid out as the private chat invites of Chat.setupPrivateChat:
    // room, host, address, port, flags, secure direct, false, private, local address, exported tags.
    public void InviteToChannel(String strUser, String strRoom, String strHost, String strIP, String strLocalIP,
            int nPort, String strMode, boolean blnPrivate, boolean blnDCC, String strTags) {
        ConnectionManager.getInstance().sendRequest(strUser, "IV",
                StringParser.Tokens(strRoom, strHost, strIP, nPort, "", blnDCC, false, blnPrivate, strLocalIP, strTags));
    }

    // Offers the files (path, size pairs) to the user.
    public void offerFiles(String strUser, StringParser offer) {
        DownloadManager.getInstance().offer(strUser, offer);
    }

    // The user's list for the room, from the user's file server into my received lists; it starts
    // when its future is set.
    public P2PFileClient AskForList(String strUser, String strMode, String strRoom, String strAddress,
            String strLocalAddress, int nPort, boolean blnList) {
        return new P2PFileClient(strUser, strAddress, nPort, "LIST", strRoom, new File(Status.getInstance().home + "list"));
    }
}
