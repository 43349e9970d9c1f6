package org.norlenix.core.network;

import org.norlenix.core.model.Status;

/**
 * Peer connections of this client (requests such as "IV" invites to other users).
 */
public class ConnectionManager {

    private static final ConnectionManager instance = new ConnectionManager();

    public static ConnectionManager getInstance() {
        return instance;
    }

    // Sends a request with a 2-letter code to the user, through the node.
    public void sendRequest(String strNick, String strCode, String strData) {
        Status.getInstance().nodeClient.UserRequest(strNick, strCode, strData);
    }

    // Own connection flags token; empty until a connection has been tested.
    public String getFlags() {
        return "";
    }
}
