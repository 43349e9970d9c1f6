package org.norlenix.core.network.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Connection to the network node (login, rooms, users). The node login comes with the
 * network issue: until then the client is not logged and the requests do nothing.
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

    public String FCode = "";      // code of the node we are on

    private final HashMap<String, NodeListener> listeners = new HashMap<>();   // by channel

    // Own status mode from the mode the host gives; kept as given until the node protocol maps it.
    public static String getStatusModeString(String strMode) {
        return strMode;
    }

    public boolean isLogged() {
        return false;
    }

    // Routes the channel's events to the listener, replacing an earlier one.
    public void addListener(String strChannel, NodeListener listener) {
        listeners.put(strChannel, listener);
    }

    // Joins the next rooms of autojoinRooms; needs a login.
    public void checkAutoJoin() {
    }

    public void join(String strRoom, String strPassword, boolean blnPrivate, String strData, boolean blnFlag) {
    }

    public void openPrivateRoom(String strRoom, String strTags) {
    }

    // "PR" + nick asks for the user's profile.
    public void AskUser(String strRequest) {
    }

    public void RequestStats(String strRequest) {
    }

    public void RoomInfo(String strRoom) {
    }

    // "CR" + room publishes the current room.
    public void UserMode(String strMode) {
    }

    public void ChatAttention(String strChannel) {
    }

    public void resetIdleTime() {
    }
}
