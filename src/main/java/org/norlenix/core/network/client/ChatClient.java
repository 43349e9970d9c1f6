package org.norlenix.core.network.client;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import org.norlenix.core.util.StringParser;

/**
 * Connection to a room host, shared by the rooms on that host. Built by
 * FTNChatClient.GetChatClient (hosted rooms) or P2PChatClient.GetChatClient (secure direct).
 * The host protocol comes with the network issue: until then the client is never connected
 * and the send methods do nothing.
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

        // One Opus packet of voice post nBlockId; last marks the end of the post.
        void onVoiceBlock(int nBlockId, ByteBuffer block, boolean last);
    }

    protected final String FHost;      // host code (nick)
    protected final String FIP;
    protected final int FPort;
    protected final HashMap<String, ChatListener> listeners = new HashMap<>();   // by channel

    protected ChatClient(String strHost, String strIP, int nPort) {
        FHost = strHost;
        FIP = strIP;
        FPort = nPort;
    }

    public boolean IsConnected() {
        return false;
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

    // Leaves the channel and drops its listener.
    public void ReturnChatClient(String strChannel) {
        listeners.remove(strChannel);
    }

    public void ReJoin(String strData) {
    }

    public void RefreshList(String strChannel, String strMode) {
    }

    // Numbered request to the host (232 firewall passed, 701 /SERVER).
    public void SendRequest(int nCode, String strData) {
    }

    // 2-letter operator command + room [+ separator + nick].
    public void Operator(String strCmd) {
    }

    // "PR" + nick asks for the user's profile.
    public void AskUser(String strRequest) {
    }

    public void SendChatMsg(String strHeader, String strData) {
    }

    public void SendUserMsg(String strNick, String strHeader, String strData) {
    }

    // Sends one block of voice packets; the packets are not consumed.
    public void SendVoice(List<ByteBuffer> packets, int nPostId, String strHeader) {
    }

    public void InviteToChannel(String strUser, String strRoom, String strHost, String strIP, String strLocalIP,
            int nPort, String strMode, boolean blnPrivate, boolean blnDCC, String strTags) {
    }

    public void offerFiles(String strUser, StringParser offer) {
    }

    // Starts getting the user's list of files; null when it cannot (not connected).
    public P2PFileClient AskForList(String strUser, String strMode, String strRoom, String strAddress,
            String strLocalAddress, int nPort, boolean blnList) {
        return null;
    }
}
